/*
 * Spring configuration for the queue module. It turns on auto-configuration but leaves out
 * DataSource, JDBC transaction manager and Hibernate JPA setup. It imports the JMS configuration
 * and scans the deployer api, configuration and queue packages for components, skipping
 * @Configuration classes. Scanned beans are created lazily.
 */
package com.jaldeza.delivery.spring.configuration;

import com.jaldeza.delivery.spring.configuration.jms.JMSQueueConfiguration;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
@EnableAutoConfiguration(exclude = {
        HibernateJpaAutoConfiguration.class,
        DataSourceAutoConfiguration.class,
        DataSourceTransactionManagerAutoConfiguration.class
})
@Import(JMSQueueConfiguration.class)
@ComponentScan(basePackages = {
        "com.jaldeza.delivery.deployer.api",
        "com.jaldeza.delivery.deployer.configuration",
        "com.jaldeza.delivery.deployer.queue",
        "com.jaldeza.delivery.deployer.queue.filesystem"
},
        excludeFilters = @ComponentScan.Filter(Configuration.class),
        lazyInit = true)
public class QueueConfiguration {

    // Static because PropertySourcesPlaceholderConfigurer is a BeanFactoryPostProcessor: a static
    // factory method lets Spring create it before this class is instantiated, so ${...}
    // placeholders in other beans are resolved.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }
}
