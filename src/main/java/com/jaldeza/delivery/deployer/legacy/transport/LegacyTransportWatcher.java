package com.jaldeza.delivery.deployer.legacy.transport;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for watching transport triggered via folder.
 */
class LegacyTransportWatcher implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(LegacyTransportWatcher.class);
    /**
     * Only names starting with "tcm_" and ending in ".zip", in any case, are offered.
     */
    private static final Pattern REGEX = Pattern.compile("tcm_.+?\\.zip", Pattern.CASE_INSENSITIVE);
    private final Consumer<File> handler;
    private final File directory;
    private final long interval;
    /**
     * Zero, so the first scan picks up every matching file already present.
     */
    private long previousRun = 0;
    /**
     * Only files modified after the last scan that found something are passed on.
     */
    private final FileFilter fileFilter = f -> previousRun < f.lastModified() && REGEX.matcher(f.getName()).matches();
    /**
     * Volatile, so stop() called from another thread is seen by the loop.
     */
    private volatile boolean running = false;

    /**
     * Constructor for the watcher.
     *
     * @param dirToWatch    directory which should be watched for new files.
     * @param consumer      handler.
     * @param checkInterval interval.
     */
    LegacyTransportWatcher(File dirToWatch, Consumer<File> consumer, long checkInterval) throws IOException {
        Preconditions.checkArgument(dirToWatch != null && dirToWatch.exists(), "Directory to be watched is not provided");
        Preconditions.checkArgument(consumer != null, "Consumer must not be null.");
        Preconditions.checkArgument(checkInterval > 0, "Check interval must be greater than 0.");
        this.directory = dirToWatch;
        this.handler = consumer;
        this.interval = checkInterval;

    }

    @Override
    public void run() {
        LOG.debug("LegacyTransport: watching directory '{}'", directory);
        // Running is only set once the thread starts, so isRunning() is false until then.
        setRunning(true);
        try {
            while (isRunning() && !Thread.currentThread().isInterrupted()) {
                checkDirectoryForNewOrChangedFiles();
                // Skips the sleep when stopped during a scan.
                if (isRunning()) {
                    LOG.trace("Will sleep for {} milliseconds", interval);
                    Thread.sleep(interval);
                }
            }
        } catch (InterruptedException x) {
            if (isRunning()) {
                LOG.debug("LegacyTransport: interrupted.", x);
            }
            // An interrupt ends the watcher for good. Running again needs a fresh submit.
            stop();
            // Restore interrupted state...
            Thread.currentThread().interrupt();
        }
        LOG.info("LegacyTransport: watcher stopped.");
    }

    /**
     * Checks directory for new files
     */
    private void checkDirectoryForNewOrChangedFiles() throws InterruptedException {
        LOG.trace("LegacyTransport: checking if directory {} has packages to process.", directory);
        long scanStart = System.currentTimeMillis();
        File[] files = directory.listFiles(fileFilter);
        if (files != null && files.length > 0) {
            // Taken before listing, and only applied when something matched. Empty scans keep the old mark.
            previousRun = scanStart;
            LOG.trace("{} files to be processed.", files.length);
            for (File f : files) {
                handler.accept(f);
            }
        }
        LOG.trace("LegacyTransport: iteration finished.");
    }

    /**
     * Sets the watcher to stop.
     */
    void stop() {
        running = false;
    }

    boolean isRunning() {
        return this.running;
    }

    /**
     * Set watcher running status.
     *
     * @param running true if running, false otherwise.
     */
    void setRunning(boolean running) {
        this.running = running;
    }
}
