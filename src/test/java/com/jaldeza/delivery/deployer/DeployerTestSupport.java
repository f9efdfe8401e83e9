package com.jaldeza.delivery.deployer;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StateStore;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.impl.model.step.BasicExecutableStepResult;
import com.jaldeza.delivery.deployer.impl.model.step.StepRetryPoint;
import com.jaldeza.delivery.service.ServiceContainer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the service container on a test deployer configuration, with the test step below.
 */
final class DeployerTestSupport {

    private DeployerTestSupport() {
    }

    /**
     * The step of the test pipelines: records where it ran; in the bootstrap pipeline it switches
     * the action to Deploy and adds the verb Process, as the unzip step does. Commands with the
     * verb Fail or Retry make it fail.
     */
    @Step("RecordingStep")
    public static class RecordingStep implements ExecutableStep {
        static final List<String> RUNS = new CopyOnWriteArrayList<>();

        @Override
        public void configure(Configuration config) {
        }

        @Override
        public ExecutableStepResult process(ProcessingContext context, StepDataProvider dataProvider) throws ProcessingException {
            RUNS.add(context.getExecutionId() + "/" + context.currentPipeline().get().getId());
            // "Fail" fails every time; "Retry" fails the first time only, with a retry point
            if (context.getVerbs().contains("Fail")
                    || (context.getVerbs().contains("Retry") && RUNS.stream().filter(run -> run.startsWith(context.getExecutionId() + "/")).count() == 1)) {
                throw new ProcessingException("boom");
            }
            Map<String, Object> stepData = new HashMap<>();
            if ("TelmerexBootstrap".equals(context.getAction())) {
                stepData.put("Action", "Deploy");
                stepData.put("Verbs", "Process");
            }
            return new BasicExecutableStepResult(stepData);
        }

        @Override
        public Optional<RetryPoint> retryPoint(ProcessingContext context) {
            return context.getVerbs().contains("Retry")
                    ? Optional.of(new StepRetryPoint(context.currentPipeline().get().getId(), context.currentStep().get().getId()))
                    : Optional.empty();
        }
    }

    /**
     * @param config the test configuration under src/test/resources/deployer
     * @param properties system properties the configuration reads, as name, value pairs
     */
    static ConfigurableApplicationContext start(String config, String... properties) throws Exception {
        System.setProperty("deployer.config",
                new File(DeployerTestSupport.class.getResource("/deployer/" + config).toURI()).getPath());
        for (int i = 0; i < properties.length; i += 2) {
            System.setProperty(properties[i], properties[i + 1]);
        }
        try {
            return new SpringApplicationBuilder(ServiceContainer.class, RecordingStep.class).run("--server.port=0");
        } finally {
            System.clearProperty("deployer.config");
        }
    }

    static ExecutionState awaitExecution(StateStore stateStore, String executionId) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Optional<ExecutionState> state = stateStore.findExecutionState(executionId);
            if (state.isPresent() && (state.get().getStatus() == Status.SUCCESS || state.get().getStatus() == Status.FAILED)) {
                return state.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Execution " + executionId + " did not finish");
    }
}
