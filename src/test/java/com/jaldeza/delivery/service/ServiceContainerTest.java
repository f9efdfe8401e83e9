/*
 * Boots the service container with Spring Boot on a random HTTPS port. Properties switch on CORS,
 * SSRF restrictions, the timing aspect at DEBUG, tracing and a post size limit of 100, and
 * FormEcho is added as an extra controller. A keystore made with the JDK keytool before the
 * context starts gives the HTTPS connector its key, and the tests call the container through
 * OkHttp. This class is named as the tracing agent class, and the static flag shows whether the
 * container called getLTTngAgent. clearRestrictions removes the keystore property and the
 * UriRestrictions singleton afterwards, so other test classes don't inherit them.
 */
package com.jaldeza.delivery.service;

import com.jaldeza.delivery.security.uri.processor.SecureUriCreatorAndVerifier;
import com.jaldeza.delivery.security.uri.processor.UriRestrictions;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the container on a random HTTPS port with its CORS, SSRF, aspect, tracing and post size settings on.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = {ServiceContainer.class, ServiceContainerTest.FormEcho.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "https.enabled=true", "max-postsize=100", "https.keystore-passwd=changeit", "https.truststore-passwd=changeit",
        "aspect.enable=true", "logging.level.com.jaldeza.delivery.aspect=DEBUG",
        "cors.constraints.enabled=true", "cors.allowedOriginPatterns=https://allowed.example",
        "ssrf.constraints.enabled=true", "ssrf.process.unknown.uri=PROCESS", "ssrf.prohibited.patterns=.*//internal\\.example/.*",
        "enable.lttng.tracing=true", "lttng.agent.class=com.jaldeza.delivery.service.ServiceContainerTest"})
@DirtiesContext
public class ServiceContainerTest {

    // Static because the container calls the static getLTTngAgent on this class, not on an
    // instance. It is never reset.
    private static boolean agentStarted;

    // Collects console output. Expectations registered with output.expect are checked after the
    // test method ends.
    @Rule
    public OutputCapture output = new OutputCapture();

    // The port Spring Boot picked for RANDOM_PORT, used to build every request URL.
    @LocalServerPort
    private int port;

    /**
     * Answers the form field "text" as the container parsed it.
     */
    @RestController
    public static class FormEcho {
        /**
         * With defaultValue "", the endpoint answers an empty body when the container did not
         * parse the form field. That is how the size test tells a dropped form from a parsed one.
         */
        @PostMapping("/form-echo")
        String echo(@RequestParam(name = "text", defaultValue = "") String text) {
            return text;
        }
    }

    /**
     * The tracing agent entry points that TracingConfigComponent calls.
     */
    public static void getLTTngAgent() {
        // Only records the call, so answersOverHttpsWithTimingAndTracing can check that tracing
        // was started.
        agentStarted = true;
    }

    // Nothing to release, since getLTTngAgent only sets a flag.
    public static void dispose() {
    }

    /**
     * The keystore also serves as truststore, so it holds the key and its certificate as a trusted entry.
     */
    @BeforeClass
    public static void createKeystore() throws Exception {
        // A new temporary directory on every run, so keytool never finds an existing store or
        // alias.
        File dir = Files.createTempDirectory("keystore").toFile();
        String keystore = new File(dir, "keystore.jks").getPath();
        String cert = new File(dir, "tomcat.cer").getPath();
        // CN=localhost matches the host used in request(). The key password equals the store
        // password given in the properties.
        keytool("-genkeypair", "-alias", "tomcat", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "JKS", "-keystore", keystore, "-storepass", "changeit", "-keypass", "changeit");
        // The export must come before the import, because the import reads the certificate file
        // written here.
        keytool("-exportcert", "-alias", "tomcat", "-file", cert, "-keystore", keystore, "-storepass", "changeit");
        keytool("-importcert", "-noprompt", "-alias", "trusted", "-file", cert, "-keystore", keystore, "-storepass", "changeit");
        // @BeforeClass runs before SpringRunner builds the context, so the container sees this
        // path when it sets up HTTPS.
        System.setProperty("https.keystore-path", keystore);
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        // Uses the keytool of the running JVM, put before the arguments as the command.
        command.add(0, new File(System.getProperty("java.home"), "bin/keytool").getPath());
        // inheritIO shows keytool's output in the test log. Any non-zero exit fails the class
        // setup.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @AfterClass
    public static void clearRestrictions() {
        System.clearProperty("https.keystore-path");
        // Clears the global restrictions that the container set from the ssrf properties.
        UriRestrictions.setInstance(null);
    }

    @Test
    public void answersOverHttpsWithTimingAndTracing() throws Exception {
        try (Response response = client().newCall(request("/").build()).execute()) {
            // The body is the root text from EchoController. The expectation on the next line
            // requires the timing aspect to have logged that controller's home method.
            assertEquals("CD Service Container up and running", response.body().string());
        }
        output.expect(containsString("gaugeClass=com.jaldeza.delivery.controller.EchoController gaugeMethod=home"));
        assertTrue(agentStarted);
    }

    @Test
    public void formLargerThanMaxPostSizeIsNotParsed() throws Exception {
        assertEquals("small", postForm("small"));
        // new String(new char[200]).replace('\0', 'x') builds 200 x characters, which is over the
        // limit of 100. The field is then not parsed and FormEcho answers its default "".
        assertEquals("", postForm(new String(new char[200]).replace('\0', 'x')));
    }

    private String postForm(String text) throws Exception {
        // FormBody sends the text URL-encoded as form field "text".
        try (Response response = client().newCall(request("/form-echo").post(new FormBody.Builder().add("text", text).build()).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void corsAnswersAllowedOriginOnly() throws Exception {
        try (Response allowed = client().newCall(preflight("https://allowed.example")).execute();
             Response refused = client().newCall(preflight("https://other.example")).execute()) {
            // The allowed origin gets 200 with its origin echoed back. Any other origin gets 403
            // and no Access-Control-Allow-Origin header.
            assertEquals(200, allowed.code());
            assertEquals("https://allowed.example", allowed.header("Access-Control-Allow-Origin"));
            assertEquals(403, refused.code());
            assertNull(refused.header("Access-Control-Allow-Origin"));
        }
    }

    // The first URI matches no prohibited pattern and unknown URIs are processed, so it comes back
    // unchanged. The second matches the internal-host pattern and must throw.
    @Test(expected = IllegalArgumentException.class)
    public void ssrfRuleRefusesProhibitedUri() {
        assertEquals("https://public.example/a", new SecureUriCreatorAndVerifier().createUri("https://public.example/a").toString());
        new SecureUriCreatorAndVerifier().createUri("http://internal.example/secrets");
    }

    // A CORS preflight: OPTIONS with no body, plus Origin and Access-Control-Request-Method
    // headers.
    private Request preflight(String origin) {
        return request("/").method("OPTIONS", null).header("Origin", origin)
                .header("Access-Control-Request-Method", "GET").build();
    }

    private Request.Builder request(String path) {
        return new Request.Builder().url("https://localhost:" + port + path);
    }

    // Built anew for every request, so no client or connection pool is shared between calls.
    private static OkHttpClient client() throws Exception {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{trustAll}, new SecureRandom());
        return new OkHttpClient.Builder().sslSocketFactory(ssl.getSocketFactory(), trustAll)
                .hostnameVerifier((host, session) -> true).build();
    }
}
