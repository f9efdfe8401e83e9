/*
 * Runs one bootstrap command through the JMS deployer queue twice: once on an ActiveMQ broker
 * inside the JVM and once on an embedded ElasticMQ server that speaks the SQS protocol. Each test
 * passes a connection-factory builder class name and a broker URI to deployThrough. That helper
 * starts the container on deployer-jms.xml with those values as system properties, enqueues the
 * command, starts the queue handler and polls the state store for the outcome. The two tests use
 * different execution ids, so their entries in the static run list of the recording step, which is
 * never cleared, stay apart.
 */
package com.jaldeza.delivery.deployer;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StateStore;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.queue.QueueHandler;
import com.jaldeza.delivery.deployer.api.queue.QueueProvider;
import com.jaldeza.delivery.deployer.api.queue.QueueUtil;
import com.jaldeza.delivery.deployer.impl.model.JSONCommand;

import java.util.Collections;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The JMS deployer queue on an embedded ActiveMQ broker and on ElasticMQ for Amazon SQS: a
 * command enqueued goes through the broker to the worker and the engine.
 */
public class JmsQueueTest {

    /**
     * Each test gets a fresh folder as DEPLOYER_DATA, so nothing the deployer writes there carries
     * over into the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * DeployerTestSupport.start sets these three properties but clears only deployer.config, so
     * they are removed here. Otherwise they would still be set for later tests in the same JVM.
     */
    @After
    public void clearProperties() {
        System.clearProperty("DEPLOYER_DATA");
        System.clearProperty("JMS_BUILDER");
        System.clearProperty("JMS_URI");
    }

    @Test
    public void activeMqQueueHandsCommandToTheEngine() throws Exception {
        deployThrough("com.jaldeza.delivery.spring.configuration.jms.ActiveMQConnectionFactoryBuilder",
                "vm://deployer-test?broker.persistent=false&broker.useJmx=false", "tcm:0-4-66560");
    }

    @Test
    public void sqsQueueHandsCommandToTheEngine() throws Exception {
        // withDynamicPort binds a free port; the port actually used is only known after
        // waitUntilStarted, which is why the URI is built from its local address.
        SQSRestServer server = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start();
        try {
            String uri = "http://127.0.0.1:" + server.waitUntilStarted().localAddress().getPort();
            AmazonSQS sqs = AmazonSQSClientBuilder.standard()
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(uri, "elasticmq"))
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test"))).build();
            // The queue is created with a plain SDK client before the container starts, so it
            // already exists when the deployer connects through the SQS builder.
            sqs.createQueue("TestQueue");
            deployThrough("com.jaldeza.delivery.spring.configuration.jms.AmazonSQSConnectionFactoryBuilder", uri, "tcm:0-5-66560");
        } finally {
            // Runs in finally, so the server is stopped even when the deploy assertions fail.
            server.stopAndWait();
        }
    }

    /**
     * The try-with-resources closes the container after each run, so the next test can start its
     * own container.
     */
    private void deployThrough(String builder, String uri, String executionId) throws Exception {
        try (ConfigurableApplicationContext context = DeployerTestSupport.start("deployer-jms.xml",
                "DEPLOYER_DATA", folder.getRoot().getPath(), "JMS_BUILDER", builder, "JMS_URI", uri)) {
            // enqueue reports whether the command was placed on the queue. The command carries the
            // bootstrap action, which the recording step turns into Deploy with the verb Process.
            assertTrue(QueueUtil.enqueue(context.getBean(QueueProvider.class), new JSONCommand(executionId,
                    Collections.singleton("Content"), "TelmerexBootstrap", Collections.singleton("binary"))));

            // what the licence verifier would run
            context.getBean(QueueHandler.class).start();

            // awaitExecution returns on SUCCESS or FAILED and throws after 300 polls of 100 ms
            // (about 30 s), so a command that never arrives fails the test instead of hanging it.
            assertEquals(Status.SUCCESS,
                    DeployerTestSupport.awaitExecution(context.getBean(StateStore.class), executionId).getStatus());
            // The recording step stores executionId/pipelineId on every run, so this entry shows
            // the command crossed the broker and reached the engine's bootstrap pipeline.
            assertTrue(DeployerTestSupport.RecordingStep.RUNS.contains(executionId + "/Test-Bootstrap"));
        }
    }
}
