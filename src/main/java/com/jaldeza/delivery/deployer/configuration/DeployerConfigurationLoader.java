/*
 * Loads the deployer XML configuration once at bean initialisation and exposes it in two parsed
 * forms for the other configuration beans. New-style XML is taken from a file path, which the
 * deployer.config system property overrides, or else from deployer-conf.xml on the classpath. When
 * neither yields content, the legacy cd_deployer_conf.xml on the classpath is converted with XSLT.
 * The converted deployer-conf.xml is written next to it, and tcdl-conf.xml is generated there when
 * that file is not on the classpath. Schema validation failures only log warnings. The final XML
 * text is parsed by both the new and the legacy reader.
 */
package com.jaldeza.delivery.deployer.configuration;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.XSLTProcessor;
import com.jaldeza.delivery.configuration.xml.XMLConfigurationReaderImpl;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;

@Component
public class DeployerConfigurationLoader {
    private static final Logger LOG = LoggerFactory.getLogger(DeployerConfigurationLoader.class);

    private static final String DEPLOYER_CONFIG_FILE = "deployer.config";

    private static final String DEPLOYER_CONF_XML = "deployer-conf.xml";

    private static final String DEPLOYER_CONF_SCHEMA = "schemas/deployer-conf.xsd";

    private static final String DEPLOYER_STYLESHEET_FILE = "xsl/deployer-conf.xsl";

    private static final String LEGACY_DEPLOYER_CONFIG_XML = "cd_deployer_conf.xml";
    private static final String LEGACY_DEPLOYER_SCHEMA = "schemas/cd_deployer_conf.xsd";
    private static final String STORAGE_CONFIG_XML = "cd_storage_conf.xml";
    private static final String STORAGE_CONFIG_XML_URI_PARAM = "CD_STORAGE_CONF_URI";
    private static final String TCDL_CONFIG_FILE_NAME = "tcdl-conf.xml";
    private static final String TCDL_SCHEMA_FILE_NAME = "schemas/tcdl-conf.xsd";
    private static final String TCDL_STYLESHEET_FILE_NAME = "xsl/tcdl-conf.xsl";

    /**
     * External file path; set through setConfigFilePath or replaced by the deployer.config system
     * property, and only read when configure runs.
     */
    private String configFilePath;

    private Configuration configuration;
    private com.telmerex.configuration.Configuration legacyConfiguration;
    /**
     * Path recorded for the configuration actually used; it becomes the system id of both parser
     * inputs, against which the XML parser resolves relative references.
     */
    private String finalConfigFilePath;

    @PostConstruct
    public void configure() throws ConfigurationException {
        // Loaded before anything else, so a missing schema resource aborts initialisation even
        // when the configuration itself exists.
        String targetSchema = loadResourceFile(DEPLOYER_CONF_SCHEMA);

        // check if new style configuration exists
        String config = loadDeployerConfig();

        // Empty covers both a configured external file that does not exist and a missing classpath
        // resource; either case falls through to legacy conversion.
        if (!StringUtils.isNotEmpty(config)) {
            LOG.warn("Falling back to legacy configuration loading.");

            //check and get legacy configuration
            URL url = getClass().getClassLoader().getResource(LEGACY_DEPLOYER_CONFIG_XML);
            if (url != null) {
                Path configPath;
                try {
                    // Converting the URL to a Path requires the legacy file to resolve to a
                    // file-system location, since converted files are written beside it.
                    configPath = Paths.get(url.toURI());
                    //use existing legacy config path as target
                    finalConfigFilePath = configPath.resolveSibling(DEPLOYER_CONF_XML).toString();
                    config = new String(Files.readAllBytes(configPath), StandardCharsets.UTF_8);
                } catch (IOException | URISyntaxException e) {
                    throw new ConfigurationException("Could not read configuration file " + LEGACY_DEPLOYER_CONFIG_XML, e);
                }
                // An invalid legacy file only produces a warning; conversion still goes ahead.
                if (!XSLTProcessor.isValid(config, loadResourceFile(LEGACY_DEPLOYER_SCHEMA))) {
                    LOG.warn("Legacy configuration is not valid.");
                }
                String tcdlSchema = loadResourceFile(TCDL_SCHEMA_FILE_NAME);
                URL tcdl = getClass().getClassLoader().getResource(TCDL_CONFIG_FILE_NAME);
                // tcdl-conf.xml is generated from the legacy configuration only when the classpath
                // has none; an existing one is just validated.
                if (tcdl == null) {
                    // process deployer conf to get tcdl part
                    String convertedTCDLConfig = XSLTProcessor.processXML(config, loadResourceFile(TCDL_STYLESHEET_FILE_NAME));
                    // validate and save
                    if (!XSLTProcessor.isValid(convertedTCDLConfig, tcdlSchema)) {
                        LOG.warn("Transformed TCDL configuration is not valid");
                    }
                    // save TCDL configuration next to the legacy configuration file
                    saveSourceConfig(configPath.resolveSibling(TCDL_CONFIG_FILE_NAME), convertedTCDLConfig);
                } else {
                    // validate
                    String tcdlConfig = loadResourceFile(TCDL_CONFIG_FILE_NAME);
                    // Blank content skips validation rather than reporting it invalid.
                    if (StringUtils.isNotEmpty(tcdlConfig) && !XSLTProcessor.isValid(tcdlConfig, tcdlSchema)) {
                        LOG.warn("TCDL Configuration is not valid");
                    }
                }

                // get new style configuration by converting the old one
                String convertedConfig = XSLTProcessor.processXML(config, loadResourceFile(DEPLOYER_STYLESHEET_FILE), getStorageConfUrlParam());
                if (!XSLTProcessor.isValid(convertedConfig, targetSchema)) {
                    LOG.warn("Transformed configuration is not valid.");
                }

                // From here the converted text replaces the legacy text, so both readers below
                // parse the new-style format.
                config = convertedConfig;
                //save converted
                saveSourceConfig(configPath.resolveSibling(DEPLOYER_CONF_XML), config);
            } else {
                throw new ConfigurationException("Error loading legacy configuration.");
            }
        } else {
            if (!XSLTProcessor.isValid(config, targetSchema)) {
                LOG.warn("New configuration is not valid.");
            }
        }

        //load configuration with new style reader
        InputSource inputSource = new InputSource(new StringReader(config));
        inputSource.setSystemId(finalConfigFilePath);
        configuration = new XMLConfigurationReaderImpl().readConfiguration(inputSource);

        //also load legacy configuration
        try {
            inputSource = new InputSource(new StringReader(config));
            inputSource.setSystemId(finalConfigFilePath);
            legacyConfiguration = new XMLConfigurationReader().readConfiguration(inputSource);
        } catch (com.telmerex.configuration.ConfigurationException e) {
            throw new ConfigurationException("Could not load legacy configuration", e);
        }
    }

    /**
     * Returns the new-style XML text, or an empty string when there is none to use. An external
     * file that exists but cannot be read throws instead of falling back to the legacy
     * configuration.
     */
    private String loadDeployerConfig() throws ConfigurationException {
        // get from deployer.config system property
        final String fileName = System.getProperty(DEPLOYER_CONFIG_FILE);
        // A non-empty system property overrides any path given through setConfigFilePath.
        if (fileName != null && !fileName.isEmpty()) {
            configFilePath = fileName;
        }

        if (configFilePath != null && !configFilePath.isEmpty()) {
            //read external file
            Path configPath = Paths.get(configFilePath);
            if (Files.exists(configPath)) {
                try {
                    finalConfigFilePath = configPath.toString();
                    return new String(Files.readAllBytes(configPath), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    LOG.warn("Couldn't read {} configuration file.", configPath.toAbsolutePath(), e);
                    throw new ConfigurationException("Configuration file '" + configPath.toAbsolutePath() + "' could not be read.");
                }
            } else {
                //file doesn't exist
                return "";
            }
        } else {
            //try to read from class path, if not present, try to do legacy conversions
            try {
                // Set before the load, so the bare resource name becomes the system id when the
                // resource is found.
                finalConfigFilePath = DEPLOYER_CONF_XML;
                return loadResourceFile(DEPLOYER_CONF_XML);
            } catch (ConfigurationException e) {

                // A missing classpath resource is expected here and is turned into the empty
                // result that triggers legacy loading.
                LOG.warn("New style deployer-configuration not detected.");
                return "";
            }
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }


    public com.telmerex.configuration.Configuration getLegacyConfiguration() {
        return legacyConfiguration;
    }

    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    /**
     * Reads a classpath resource as UTF-8 and joins its lines with no separator, so line breaks
     * are dropped: "<a>" and "<b/>" on two lines become "<a><b/>". A missing resource throws,
     * which callers use as the "not found" signal.
     */
    private String loadResourceFile(String filePath) throws ConfigurationException {
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream(filePath);

        if (inputStream == null) {
            throw new ConfigurationException("Error loading resource '" + filePath + "'.");
        }

        try (InputStreamReader isReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isReader);) {
            return reader.lines().collect(Collectors.joining(""));
        } catch (IOException e) {
            throw new ConfigurationException("Error loading internal resource '" + filePath + "'.", e);
        }
    }

    /**
     * Write failures are only logged, so configure continues with the converted text held in
     * memory even if it could not be saved.
     */
    private void saveSourceConfig(Path path, String config) {
        if (path != null) {
            try {
                Files.write(path, config.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE);
            } catch (IOException e) {
                LOG.warn("Could not save converted file.", e);
            }
        } else {
            LOG.warn("Could not save converted configuration: could not detect output path.");
            // With no output path, the converted XML is only logged at trace level.
            LOG.trace(config);
        }
    }

    /**
     * Builds the single stylesheet parameter mapping CD_STORAGE_CONF_URI to the URL of
     * cd_storage_conf.xml found on the classpath.
     */
    private Optional<Map<String, Object>> getStorageConfUrlParam() {
        URL storageConfigUrl = getClass().getClassLoader().getResource(STORAGE_CONFIG_XML);
        if (storageConfigUrl == null) {
            LOG.warn("{} not found.", STORAGE_CONFIG_XML);
            return Optional.empty();
        }
        return Optional.of(Collections.singletonMap(STORAGE_CONFIG_XML_URI_PARAM, storageConfigUrl.toString()));
    }
}
