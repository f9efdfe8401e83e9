/*
 * Runnable polling task whose loop runs only while it is active.
 */
package com.jaldeza.delivery.deployer.queue.filesystem;

public interface LocationPoller extends Runnable {

    void start();

    void stop();

    boolean isActive();
}
