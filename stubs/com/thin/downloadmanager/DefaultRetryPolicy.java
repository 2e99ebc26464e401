/*
 * Stand-in for com.thin.downloadmanager.DefaultRetryPolicy (Thin DownloadManager), which Maven Central doesn't
 * serve. A connect/read timeout and how many times a download that timed out or lost its connection is tried again;
 * each retry waits longer by the backoff multiplier.
 */
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final int DEFAULT_MAX_RETRIES = 1;
    private static final float DEFAULT_BACKOFF_MULT = 1f;

    private int currentTimeoutMs;
    private int retriesLeft;
    private final float backoffMultiplier;

    public DefaultRetryPolicy() {
        currentTimeoutMs = DEFAULT_TIMEOUT_MS;
        retriesLeft = DEFAULT_MAX_RETRIES;
        backoffMultiplier = DEFAULT_BACKOFF_MULT;
    }

    int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    /** Returns false when no retry is left; otherwise lengthens the timeout for the next try. */
    boolean retry() {
        if (retriesLeft <= 0) {
            return false;
        }
        retriesLeft--;
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        return true;
    }
}
