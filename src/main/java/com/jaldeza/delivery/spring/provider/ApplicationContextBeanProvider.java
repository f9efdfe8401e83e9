package com.jaldeza.delivery.spring.provider;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code that Spring does not create (the legacy deployer modules) the beans of the running
 * application context.
 */
@Component
public class ApplicationContextBeanProvider implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /**
     * The single bean of the given type, or the given default when there is no context or no such
     * bean.
     */
    public static <T> T getBean(Class<T> type, T defaultBean) {
        if (applicationContext == null || applicationContext.getBeanNamesForType(type).length != 1) {
            return defaultBean;
        }
        return applicationContext.getBean(type);
    }
}
