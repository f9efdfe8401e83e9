package com.jaldeza.delivery.deployer.api.processing.pipeline.data;

public final class StepDataConstants {
    /**
     * TransactionLog is also the prefix StepDataKeyUtil uses when it builds per-step transaction
     * keys.
     */
    public final static String PACKAGE_ZIP_LOCATION = "ZipLocation";
    public final static String PACKAGE_UNZIP_LOCATION = "UnzipLocation";
    public final static String PACKAGE_WAIT_LOCATION = "WaitLocation";
    public final static String TRANSACTION_LOG = "TransactionLog";
    public final static String COMMAND_VERBS = "Verbs";
    public final static String COMMAND_ACTION = "Action";
    public final static String PACKAGE_IN_WAIT = "InWait"; /* set to true if the command is handled in the wait queue (condition package not deployed yet) */

}
