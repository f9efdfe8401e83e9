/*
 * Wraps every join point picked by a subclass's methodsOfInterest pointcut and logs its declaring
 * class, method name and wall-clock time in milliseconds at debug level.
 */
package com.jaldeza.delivery.aspect;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes the time an around method took to run
 *
 */
public abstract class AbstractGaugeAspect {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractGaugeAspect.class);

    public abstract void methodsOfInterest();

    @Around("methodsOfInterest()")
    public Object gauge(ProceedingJoinPoint joinPoint) throws Throwable {
        long start = System.currentTimeMillis();
        try {
            return joinPoint.proceed();
        } finally {
            // This runs in finally, so the time is logged whether the call returns or throws, and
            // the result or exception passes through unchanged.
            long ms = System.currentTimeMillis() - start;
            Signature sig = joinPoint.getSignature();
            LOG.debug("(metric) gaugeClass={} gaugeMethod={} gaugeElapsed={}", sig.getDeclaringTypeName(), sig.getName(), ms);
        }
    }
}
