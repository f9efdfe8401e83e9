package com.jaldeza.delivery.util;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.jdbc.lock.LockRepository;

/**
 * Holds an execution back while another process holds a named lock, e.g. while a search index is
 * rebuilt.
 */
public final class ExecutionPostponingUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ExecutionPostponingUtil.class);

    private ExecutionPostponingUtil() {
    }

    /**
     * Returns once the lock is free, checking it every checkIntervalSeconds. isAcquired sees only
     * this deployer's own hold, so another process's hold is seen by a failed acquire; a successful
     * one is given up at once. Returns at once without a repository, or when the thread is
     * interrupted (keeping its interrupt flag).
     */
    public static void blockExecution(LockRepository lockRepository, String lockName, long checkIntervalSeconds) {
        if (lockRepository == null) {
            return;
        }
        while (lockRepository.isAcquired(lockName) || !lockRepository.acquire(lockName)) {
            LOG.info("Lock {} is held, execution postponed for {} s", lockName, checkIntervalSeconds);
            try {
                TimeUnit.SECONDS.sleep(checkIntervalSeconds);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        lockRepository.delete(lockName);
    }
}
