package com.jaldeza.delivery.aspect;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Service Controller Aspect
 *
 * Computes the time REST calls took to run
 */
@Aspect
public class ServiceControllerAspect extends AbstractGaugeAspect {

    @Override
    @Pointcut("bean(*Controller) || bean(OAuth2AccessTokenHandler)")
    public void methodsOfInterest() {
        // Nothing to do
    }
}
