/*
 * Builds the embedded Tomcat container from properties. It switches the connector to NIO2 and
 * optionally adds customizers for HTTPS setup and a POST size cap. The customizers run on the
 * connector when the container is created and read the @Value fields injected into this
 * configuration.
 */
package com.jaldeza.delivery.spring.configuration;

import com.telmerex.crypto.Crypto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.Http11Nio2Protocol;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.embedded.EmbeddedServletContainerFactory;
import org.springframework.boot.context.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;

/**
 * Tomcat specific configuration
 */
@Configuration
public class TomcatConfiguration {
    private static final String HTTPS_SCHEME = "https";

    /**
     * Held as a String and parsed with Boolean.parseBoolean, so only "true" in any letter case
     * turns HTTPS on; a value such as "yes" leaves it off.
     */
    @Value("${https.enabled:false}")
    private String httpsModeFlag;

    @Value("${https.port:8443}")
    private String httpsPort;

    @Value("${server.port:}")
    private String serverPort;

    @Value("${https.keystore-passwd:}")
    private String keystorePasswd;

    @Value("${https.keystore-path:}")
    private String keystorePath;

    @Value("${https.truststore-passwd:}")
    private String truststorePasswd;

    @Value("${https.key-alias:tomcat}")
    private String keyAlias;

    @Value("${max-postsize:}")
    private String maxPostSize;

    @Bean
    public EmbeddedServletContainerFactory servletContainer() {
        TomcatEmbeddedServletContainerFactory tomcat = new TomcatEmbeddedServletContainerFactory();

        // Add NIO2 protocol
        tomcat.setProtocol("org.apache.coyote.http11.Http11Nio2Protocol");

        // The NIO2 protocol set above is required here because sslConnectorCustomizer casts the
        // protocol handler to Http11Nio2Protocol.
        if (Boolean.parseBoolean(httpsModeFlag)) {
            tomcat.addConnectorCustomizers(this::sslConnectorCustomizer);
        }

        // An empty, zero or negative value leaves Tomcat's limit unchanged, and a non-numeric
        // value fails bean creation with NumberFormatException; 1048576 caps POST bodies at 1 MiB.
        if (!maxPostSize.isEmpty()) {
            int size = Integer.parseInt(maxPostSize);
            if (size > 0) {
                tomcat.addConnectorCustomizers((Connector conn) -> {
                    conn.setMaxPostSize(size);
                });
            }
        }
        return tomcat;
    }

    @Bean
    public static PropertySourcesPlaceholderConfigurer propertyConfigurer() {
        PropertySourcesPlaceholderConfigurer placeholder = new PropertySourcesPlaceholderConfigurer();
        placeholder.setIgnoreUnresolvablePlaceholders(true);
        placeholder.setOrder(1);
        return placeholder;
    }

    /* Customizing the Connector */
    private Connector sslConnectorCustomizer(Connector connector) {
        final Http11Nio2Protocol protocol = (Http11Nio2Protocol) connector.getProtocolHandler();

        try {
            // A decryption failure stops startup with IllegalStateException rather than starting
            // HTTPS without the password.
            protocol.setKeystorePass(Crypto.decryptIfNecessary(keystorePasswd));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt keystore password.", e);
        }
        try {
            protocol.setTruststorePass(Crypto.decryptIfNecessary(truststorePasswd));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt truststore password.", e);
        }

        connector.setScheme(HTTPS_SCHEME);
        connector.setSecure(true);
        // server.port wins when set: with it empty and https.port at its default the port is 8443,
        // and with server.port 9000 it is 9000; a value of 0 or less keeps the connector's
        // existing port.
        final int port = serverPort.isEmpty() ? Integer.parseInt(httpsPort) : Integer.parseInt(serverPort);
        if(port > 0){
            connector.setPort(port);
        }
        protocol.setSSLEnabled(true);
        final String keyStoreFile = getKeyStorePath(keystorePath);
        protocol.setKeystoreFile(keyStoreFile);
        // The one resolved file serves as both keystore and truststore; only their passwords
        // differ.
        protocol.setTruststoreFile(keyStoreFile);
        protocol.setKeyAlias(keyAlias);

        return connector;
    }

    private String getKeyStorePath(String resource) {
        Path path = Paths.get(resource);
        try {
            // A file system path is preferred; otherwise the classpath resource is used, whose
            // getFile throws IOException when it is absent or not a plain file.
            return Files.exists(path) ? path.toFile().getAbsolutePath() : new ClassPathResource(resource).getFile().getAbsolutePath();
        } catch (IOException e) {
            throw new IllegalStateException("Could not access keystore or truststore at '" + resource + "']", e);
        }
    }
}
