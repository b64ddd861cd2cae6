package com.privenex.taflib.types;

/**
 * Unchecked "stop here" signal: thrown to leave a block early, caught by the code around it.
 */
public class BreakException extends RuntimeException {

    /**
     * Unchecked, so it passes through methods without throws clauses.
     */
    public BreakException(String msg) {
        super(msg);
    }
}
