/*
 * Stand-in for the maker's content client library: only the retry settings holder that the UGC
 * client uses.
 */
package com.jaldeza.web.content.client.impl;

public final class ContentClient {

    private ContentClient() {
    }

    public static class RetryConnectionVariables {
        private final int delayBetweenRetries;
        private final int maximumAttempts;

        public RetryConnectionVariables(int delayBetweenRetries, int maximumAttempts) {
            this.delayBetweenRetries = delayBetweenRetries;
            this.maximumAttempts = maximumAttempts;
        }

        public int getDelayBetweenRetries() {
            return delayBetweenRetries;
        }

        public int getMaximumAttempts() {
            return maximumAttempts;
        }
    }
}
