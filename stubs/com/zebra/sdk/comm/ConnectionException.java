package com.zebra.sdk.comm;

/**
 * Stand-in for the printer SDK's connection error (the SDK is not served). Unchecked, because the
 * tree's ConnectionFactory implementations throw it from openConnection(), which declares nothing.
 */
public class ConnectionException extends RuntimeException {
    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
