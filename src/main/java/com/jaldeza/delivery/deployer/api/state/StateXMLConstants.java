package com.jaldeza.delivery.deployer.api.state;

/**
 * StateXMLConstant class define the constants used for the telmerex property file XML.
 */
public class StateXMLConstants {

    /**
     * Holds constants only and is not meant to be instantiated.
     */
    private StateXMLConstants() {
    }

    //Result of execution
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String STARTED = "started";
    public static final String FAILED = "failed";
    public static final String COMPLETED = "completed";

    //Default attributes of steps
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    /**
     * These use the same strings as the step data keys UnzipLocation and TransactionLog, so state
     * XML and step data share names.
     */
    public static final String UNZIP_LOCATION = "UnzipLocation";
    public static final String TRANSACTION_LOG = "TransactionLog";
    //if aPackage is not created or locked and notification is false then it will send the notification
    public static final String NOTIFICATION = "Notification";
    public static final String STATUS = "status";

    //Steps
    public static final String PREPARE_STEP = "PrepareStep";
    public static final String PROCESSING_STEP = "ProcessingStep";
    public static final String PRE_FINALIZE_STEP = "PreFinalizeStep";
    public static final String FINALIZE_STEP = "FinalizeStep";
}
