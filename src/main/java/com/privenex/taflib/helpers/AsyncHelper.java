package com.privenex.taflib.helpers;

/**
 * Timeouts in ms for waiting on asynchronous answers.
 */
public class AsyncHelper {
    public static final long TIMEOUT_SLOW = 5000;
    public static final long TIMEOUT_SLOWEST = 10000;
    public static final long TIMEOUT_Extra_SLOW = 20000;
}
