package com.jaldeza.delivery.spring.configuration;

import com.jaldeza.delivery.aspect.ServiceControllerAspect;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * The AOP specific bean configuration
 */
@Configuration
@ConditionalOnProperty("aspect.enable")   // Enable AOP only when this property is set
// Class proxies: the pointcut bean(*Controller) also matches beans that are injected by their class.
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class AspectBeanConfiguration {

    /**
     * The aspect is only registered when this configuration is active, so controllers are never
     * proxied otherwise.
     */
    @Bean
    public ServiceControllerAspect getControllerAspect() {
        return new ServiceControllerAspect();
    }

}
