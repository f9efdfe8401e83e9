package com.jaldeza.delivery.spring.configuration;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.integration.jdbc.lock.DefaultLockRepository;
import org.springframework.integration.jdbc.lock.JdbcLockRegistry;
import org.springframework.integration.jdbc.lock.LockRepository;
import org.springframework.integration.support.locks.LockRegistry;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

/**
 * Locks shared by the deployers of one state store (e.g. the blue-green reindexing lock the unzip
 * step waits for), kept in its table INT_LOCK. The table is created at start from the schema
 * script of spring-integration-jdbc for the store's database, where it does not exist yet.
 */
@Configuration
public class DeployerLockRegistryConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(DeployerLockRegistryConfiguration.class);

    @Bean
    public LockRepository lockRepository(DataSource dataSource,
                                         @Value("${lock.ttl.millis:120000}") int timeToLive) throws MetaDataAccessException {
        createLockTable(dataSource);
        DefaultLockRepository lockRepository = new DefaultLockRepository(dataSource);
        lockRepository.setTimeToLive(timeToLive);
        return lockRepository;
    }

    @Bean
    public LockRegistry lockRegistry(LockRepository lockRepository) {
        return new JdbcLockRegistry(lockRepository);
    }

    private void createLockTable(DataSource dataSource) throws MetaDataAccessException {
        String url = (String) JdbcUtils.extractDatabaseMetaData(dataSource, "getURL");
        String platform = DatabaseDriver.fromJdbcUrl(url).getId();
        ClassPathResource script = new ClassPathResource("org/springframework/integration/jdbc/schema-"
                + ("oracle".equals(platform) ? "oracle10g" : platform) + ".sql");
        if (!script.exists()) {
            LOG.warn("No lock table script for {}: table INT_LOCK must exist in the state store", url);
            return;
        }
        // The script also creates the message store tables; on a store that has them, each
        // statement fails and is skipped.
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator(script);
        populator.setContinueOnError(true);
        DatabasePopulatorUtils.execute(populator, dataSource);
    }
}
