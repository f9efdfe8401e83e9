/*
 * Stand-in for the maker's legacy deployer transaction document (a JAXB class, not available). It binds the
 * state XML that LegacyStateXMLRenderer writes: root deployerTransaction with its status attributes, the
 * stateFile child and the four step elements.
 */
package com.telmerex.distribution.deployer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "deployerTransaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeployerTransaction extends StatusAttributes {
    @XmlAttribute
    private String processorId;
    @XmlAttribute
    private String transactionId;
    @XmlAttribute
    private String currentStep;
    @XmlElement
    private String stateFile;
    @XmlElement(name = "PrepareStep")
    private Step prepareStep;
    @XmlElement(name = "ProcessingStep")
    private Step processingStep;
    @XmlElement(name = "PreFinalizeStep")
    private Step preFinalizeStep;
    @XmlElement(name = "FinalizeStep")
    private Step finalizeStep;

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Step extends StatusAttributes {
        @XmlAttribute
        private String id;
        @XmlAttribute
        private Boolean waitForCommit;
        @XmlElement(name = "UnzipLocation")
        private String unzipLocation;
        @XmlElement(name = "TransactionLog")
        private String transactionLog;
        @XmlElement(name = "Notification")
        private Notification notification;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Notification {
        @XmlAttribute
        private String status;
        @XmlValue
        private String message;
    }
}

/**
 * The status attributes the transaction and each of its steps carry.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
abstract class StatusAttributes {
    @XmlAttribute
    private Boolean started;
    @XmlAttribute
    private String startTime;
    @XmlAttribute
    private Boolean failed;
    @XmlAttribute
    private String endTime;
    @XmlAttribute
    private Boolean completed;
}
