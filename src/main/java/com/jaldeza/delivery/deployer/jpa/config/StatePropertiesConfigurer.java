package com.jaldeza.delivery.deployer.jpa.config;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.XPathConfigurationPath;
import com.jaldeza.delivery.deployer.configuration.DeployerConfigurationLoader;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generates {@link Properties} from delivery configuration for the JPA State Storage provider.
 *
 */
@Component
public class StatePropertiesConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(StatePropertiesConfigurer.class);
    private static final String HOST_CONFIG_PROPERTY = "host";
    private static final String PORT_CONFIG_PROPERTY = "port";
    private static final String DATABASE_CONFIG_PROPERTY = "database";
    private static final String PASSWORD_PROPERTY = "password";
    private static final String USER_PROPERTY = "user";

    private static final String URL = "url";
    private static final String DRIVER = "driver";
    private static final String DIALECT = "hibernate.dialect";
    private static final String EXTENDED_PROPERTIES = "ExtendedProperties";

    private static final String[] REQUIRED_PROPERTIES = {HOST_CONFIG_PROPERTY, PORT_CONFIG_PROPERTY,
                                                         DATABASE_CONFIG_PROPERTY, PASSWORD_PROPERTY, USER_PROPERTY};

    @Autowired
    private DeployerConfigurationLoader loader;

    private Configuration stateConfiguration;

    /**
     * Retrieves the State Properties configuration and builds the required {@link Properties} Object.
     * The basic properties required for all DB vendors are: {@value REQUIRED_PROPERTIES}
     * Any other property is considered as extended properties.
     *
     * @return a constructed {@link Properties} Object with the required properties to connect to the State Store.
     * @throws ConfigurationException if there is a problem retrieving an specific state property or configuration is missing.
     */
    public Properties getStateProperties() throws ConfigurationException {
        LOG.debug("Loading State configuration");
        // The loaded section is kept in a field because generateStateProperties reads it, so this
        // assignment must happen before that call. A missing State/Storage section fails here.
        stateConfiguration = loader.getConfiguration().getConfiguration(new XPathConfigurationPath("State/Storage"));
        if (stateConfiguration == null) {
            throw new ConfigurationException("State Configuration cannot be null");
        }
        Properties inlineProps = new Properties();
        List<Configuration> configurations = stateConfiguration.getConfigurations();
        for (Configuration conf : configurations) {
            if ("Property".equals(conf.getName())) {
                //loading properties
                String propertyName = conf.getValue("Name").asString();
                // Only host, port, database, password and user become top-level entries. Every
                // other Property name goes into the joined ExtendedProperties string.
                if (Arrays.asList(REQUIRED_PROPERTIES).contains(propertyName)) {
                    String propertyValue = conf.getValue("Value").asString();
                    // Any "$" in a required value is rejected. Extended property values are not
                    // checked for it.
                    if (propertyValue.contains("$")) {
                        throw new ConfigurationException("Placeholder value is found. Please specify valid configuration for State Store database");
                    }
                    inlineProps.put(propertyName, propertyValue);
                } else {
                    LOG.debug("Extended property found: {}.", propertyName);
                    // Each extended property is appended to the string built so far, so
                    // configuration order is kept. For example, a=1 then b=2 gives "a=1&b=2". A
                    // repeated name is appended again, not replaced.
                    inlineProps.put(EXTENDED_PROPERTIES, buildExtendedProperties(inlineProps, conf));
                }
            }
        }
        // The driver comes from the Storage element's own value, not from a Property child.
        // Properties rejects a null value with a NullPointerException.
        inlineProps.put(DRIVER, stateConfiguration.getValue(DRIVER).asString());
        Properties properties = generateStateProperties(inlineProps);
        // Schema update is switched on only when generateDDL is present and true. If it is absent,
        // no hbm2ddl setting is added.
        if (stateConfiguration.hasValue("generateDDL") && stateConfiguration.getValue("generateDDL").asBoolean()) {
            properties.put("hibernate.hbm2ddl.auto","update");
        }
        return properties;
    }

    /**
     * Builds a string representation of extended properties with the following form:
     * 'propertyName1'=&lt;value1>&'propertyName2'=&lt;value2>...
     *
     * @param conf the current Property configuration to be added as extended property
     * @return the extended properties in the required format.
     */
    private String buildExtendedProperties(Properties properties, Configuration conf) throws ConfigurationException {
        // Null on the first extended property, which is then returned without a leading "&".
        String existingValue = properties.getProperty(EXTENDED_PROPERTIES);
        String newValue = conf.getValue("Name").asString() + "=" + conf.getValue("Value").asString();

        if (existingValue != null) {
            StringJoiner sb = new StringJoiner("&");
            sb.add(existingValue);
            sb.add(newValue);
            return sb.toString();
        }
        return newValue;
    }

    /**
     * Builds the {@link Properties} for the State Database.
     *
     * @param inlineProps The intermediate {@link Properties} with all the information retrieved from configuration.
     * @return the instance of {@link Properties} required to configure the State Storage provider.
     * @throws ConfigurationException if it is not possible to build the state properties
     */
    private Properties generateStateProperties(Properties inlineProps) throws ConfigurationException {
        Properties properties = new Properties();
        // Requires getStateProperties to have loaded stateConfiguration first.
        Objects.requireNonNull(stateConfiguration, "State Configuration is not initialized properly");
        try {
            // A required property missing from configuration makes get return null, and
            // Properties.put then throws a NullPointerException rather than a
            // ConfigurationException.
            properties.put(USER_PROPERTY, inlineProps.get(USER_PROPERTY));
            properties.put(PASSWORD_PROPERTY, inlineProps.get(PASSWORD_PROPERTY));
            resolveSpecificDB(properties, inlineProps, stateConfiguration.getValue("Adapter").asString());
        } catch (ConfigurationException e) {
            throw new ConfigurationException("Unable to load state storage properties", e);
        }
        return properties;
    }

    /**
     * Checks the relational database provided and the corresponding properties to build and stores all the required properties
     * to access the database.
     *
     * @param properties the state context properties instance to be used to build the storage service properties.
     * @param inlineProps the intermediate {@link Properties} instance with all the information retrieved from inlineProps.
     * @param adapter the type of the JPA database.
     * @throws ConfigurationException if it is not possible to determine the provider or the properties are missing.
     */
    private void resolveSpecificDB(Properties properties, Properties inlineProps, String adapter) throws ConfigurationException {
        LOG.debug("Resolving {} adapter for the state store", adapter);
        // Adapter names are matched case-insensitively, so "MySQL" and "mysql" are the same. Any
        // other value is a ConfigurationException.
        switch (adapter.toLowerCase()) {
        case "mssql":
            buildMSSQLSettings(properties, inlineProps);
            break;
        case "mysql":
            buildMySQLSettings(properties, inlineProps);
            break;
        case "oracle":
            buildOracleSQLSettings(properties, inlineProps);
            break;
        case "hsqldb":
            buildHSQLDBSetting(properties, inlineProps);
            break;
        default:
            throw new ConfigurationException("No supported providers (f.e. mysql, mssql, oracle) were specified.");
        }
    }

    /**
     * Sets all the required properties to configure the State Store for HyperSQL.
     *
     * @param properties the state context properties instance to be used to build the storage service properties.
     * @param inlineProps the intermediate {@link Properties} instance with all the information retrieved from inlineProps.
     * @throws ConfigurationException if it is not possible to build the required properties.
     */
    private void buildHSQLDBSetting(Properties properties, Properties inlineProps) throws ConfigurationException {
        LOG.trace("Building state storage datasource for HSQL");
        properties.put(DRIVER, inlineProps.get(DRIVER));
        properties.put(DIALECT, "org.hibernate.dialect.HSQLDialect");
        StringBuilder sb = new StringBuilder();
        sb.append("jdbc:hsqldb:mem://").append(resolveHost(inlineProps.get(HOST_CONFIG_PROPERTY))[0]).append(":")
          .append(inlineProps.get(PORT_CONFIG_PROPERTY)).append("/").append(inlineProps.get("database"));
        if (inlineProps.get(EXTENDED_PROPERTIES) != null) {
            sb.append("?").append((String) inlineProps.get(EXTENDED_PROPERTIES));
        }
        properties.put(URL, sb.toString());
    }

    /**
     * Sets all the required properties to configure the State Store for MySQL.
     *
     * @param properties the state context properties instance to be used to build the storage service properties.
     * @param inlineProps the intermediate {@link Properties} instance with all the information retrieved from inlineProps.
     * @throws ConfigurationException if it is not possible to build the required properties.
     */
    private void buildMySQLSettings(Properties properties, Properties inlineProps) throws ConfigurationException {
        LOG.trace("Building state storage datasource for MySQL");
        properties.put(DRIVER, inlineProps.get(DRIVER));
        properties.put(DIALECT, "org.hibernate.dialect.MySQLDialect");
        StringBuilder sb = new StringBuilder();
        sb.append("jdbc:mysql://").append(resolveHost(inlineProps.get(HOST_CONFIG_PROPERTY))[0]).append(":")
          .append(inlineProps.get(PORT_CONFIG_PROPERTY)).append("/").append(inlineProps.get("database"));
        String extendedProperties = (String) inlineProps.get(EXTENDED_PROPERTIES);
        if (extendedProperties != null) {
            sb.append("?").append(extendedProperties);
        }

        properties.put(URL, sb.toString());
    }

    /**
     * Sets all the required properties to configure the State Store for Microsoft SQL Server.
     *
     * @param properties the state context properties instance to be used to build the storage service properties.
     * @param inlineProps the intermediate {@link Properties} instance with all the information retrieved from inlineProps.
     * @throws ConfigurationException if it is not possible to build the required properties.
     */
    private void buildMSSQLSettings(Properties properties, Properties inlineProps) throws ConfigurationException {
        LOG.trace("Building state storage properties for MSSQL Database");
        properties.put(DRIVER, inlineProps.get(DRIVER));
        properties.put(DIALECT, "org.hibernate.dialect.SQLServer2012Dialect");
        StringBuilder sb = new StringBuilder();
        String[] hostProps = resolveHost(inlineProps.get(HOST_CONFIG_PROPERTY));
        sb.append("jdbc:sqlserver://").append(hostProps[0]);
        if (hostProps.length > 1) {
            sb.append("\\").append(hostProps[1]);
        } else {
            sb.append(":").append(inlineProps.get(PORT_CONFIG_PROPERTY));
        }
        sb.append(";databaseName=").append(inlineProps.get(DATABASE_CONFIG_PROPERTY));
        if (inlineProps.get(EXTENDED_PROPERTIES) != null) {
            // SQL Server URLs separate options with ";", so the "&" joins are rewritten. For
            // example, a=1&b=2 becomes ;a=1;b=2.
            sb.append(";").append(((String) inlineProps.get(EXTENDED_PROPERTIES)).replace("&", ";"));
        }
        properties.put(URL, sb.toString());
    }

    /**
     * Sets all the required properties to configure the State Store for Oracle SQL.
     *
     * @param properties the state context properties instance to be used to build the storage service properties.
     * @param inlineProps the intermediate {@link Properties} instance with all the information retrieved from inlineProps.
     * @throws ConfigurationException if it is not possible to build the required properties.
     */
    private void buildOracleSQLSettings(Properties properties, Properties inlineProps) throws ConfigurationException {
        LOG.trace("Building state storage properties for Oracle SQL Database");
        properties.put(DRIVER, inlineProps.get(DRIVER));
        properties.put(DIALECT, "org.hibernate.dialect.Oracle10gDialect");
        StringBuilder sb = new StringBuilder();
        sb.append("jdbc:oracle:thin:@").append(resolveHost(inlineProps.get(HOST_CONFIG_PROPERTY))[0]).append(":")
          .append(inlineProps.get(PORT_CONFIG_PROPERTY)).append(":").append(inlineProps.get(DATABASE_CONFIG_PROPERTY));
        properties.put(URL, sb.toString());
    }

    /**
     * Resolves the host address from a {@link Object} provided. It also is responsible
     * for retrieving the name of the server instance if exists.
     *
     * @param propertyValue the host value retrieved from configuration.
     * @return the host address and database instance information if available.
     * @throws ConfigurationException if the host is not reachable via name.
     */
    private String[] resolveHost(Object propertyValue) throws ConfigurationException {
        String instanceSeparator = "\\";
        // "/" is turned into "\" so either character marks a SQL Server instance name.
        String normalizedHost = propertyValue.toString().replace("/", "\\");
        try {
            if (normalizedHost.contains(instanceSeparator)) {
                // The regex "\\\\" matches one backslash. Only element 0 is resolved. Extra parts
                // after the second separator are returned but only element 1 is read.
                String[] hostProps = normalizedHost.split("\\" + instanceSeparator);
                //verifies the host address
                hostProps[0] = InetAddress.getByName(hostProps[0]).getHostAddress();
                return hostProps;
            }
            return new String[]{InetAddress.getByName(propertyValue.toString()).getHostAddress()};
        } catch (UnknownHostException e) {
            throw new ConfigurationException("It was unable to resolve the host name", e);
        }
    }
}
