package com.privenex.taflib.types;

/**
 * An exception whose message is meant for the user.
 */
public class StrException extends Exception {

    public StrException(String userMsg) {
        super(userMsg);
    }

    /**
     * The same text as getMessage(), named for its role.
     */
    public String userMsg() {
        return getMessage();
    }
}
