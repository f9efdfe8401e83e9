package com.jaldeza.delivery.spring.configuration.jms;

import javax.jms.ConnectionFactory;

/**
 * Builder for JMS connection factory.
 */
public interface JMSConnectionFactoryBuilder {
    /**
     * Builds JMS connection factory object.
     * @return JMS connection factory
     */
    ConnectionFactory build();
}
