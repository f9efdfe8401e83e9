package com.jaldeza.delivery.spring.configuration;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.jpa.config.StatePropertiesConfigurer;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The state store on JPA: data source, entity manager factory, transaction manager and
 * repositories, all built from the State/Storage section of the deployer configuration.
 */
@Configuration
@EnableTransactionManagement
@EnableJpaRepositories("com.jaldeza.delivery.deployer.jpa.dao")
@ComponentScan(basePackages = {
        "com.jaldeza.delivery.deployer.state",
        "com.jaldeza.delivery.deployer.jpa.config"
}, excludeFilters = @ComponentScan.Filter(Configuration.class))
public class StateStoreDBConfiguration {
    private static final String DIALECT = "hibernate.dialect";
    private static final String HBM2DDL = "hibernate.hbm2ddl.auto";

    @Bean
    public DataSource dataSource(StatePropertiesConfigurer statePropertiesConfigurer) throws ConfigurationException {
        Properties properties = statePropertiesConfigurer.getStateProperties();
        return DataSourceBuilder.create()
                .driverClassName(properties.getProperty("driver"))
                .url(properties.getProperty("url"))
                .username(properties.getProperty("user"))
                .password(properties.getProperty("password"))
                .build();
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource,
            StatePropertiesConfigurer statePropertiesConfigurer) throws ConfigurationException {
        Properties properties = statePropertiesConfigurer.getStateProperties();
        Properties jpaProperties = new Properties();
        jpaProperties.put(DIALECT, properties.getProperty(DIALECT));
        if (properties.containsKey(HBM2DDL)) {
            jpaProperties.put(HBM2DDL, properties.getProperty(HBM2DDL));
        }
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        factory.setPackagesToScan("com.jaldeza.delivery.deployer.jpa.domain");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        factory.setJpaProperties(jpaProperties);
        return factory;
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }
}
