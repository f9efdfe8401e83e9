package com.jaldeza.delivery.deployer.api.queue;

import com.jaldeza.delivery.deployer.api.model.Command;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for queue operations.
 */
public class QueueUtil {

    private static final Logger LOG = LoggerFactory.getLogger(QueueUtil.class);

    /**
     * Private constructor.
     */
    private QueueUtil() {
        // Prevent instantiation
    }

    /**
     * Enqueue the {@link Command} in the {@link DeployerQueue} configured for the first (main) verb in the command.
     *
     * @param queueProvider queueProvider which knows the queues and verb mapping
     * @param command command to enqueue
     * @return result from enqueue as returned by the DeployerQueue
     */
    public static boolean enqueue(QueueProvider<DeployerQueue> queueProvider, Command command) {

        // Only the first verb picks the queue. A command without verbs looks up the empty string
        // as its verb.
        String verb = command.getVerbs().stream().findFirst().orElse("");

        LOG.debug("Enqueue command for verb: {}", verb);

        Optional<DeployerQueue> queue = queueProvider.getForVerb(verb);

        if (queue.isPresent()) {
            LOG.debug("Using queue: {} for verb: {} for command: {} ", queue.get().getId(), verb, command);
            return queue.get().enqueue(command);
        }

        // An unknown verb is not rejected. The command goes to the default queue, and the result
        // of that enqueue is returned.
        LOG.warn("We do not know this verb: {} for command: {} using default queue: {}", verb, command,
                queueProvider.getDefault().getId());
        return queueProvider.getDefault().enqueue(command);
    }

}
