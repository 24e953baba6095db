package com.zebra.sdk.device;

/**
 * Stand-in for the printer SDK's error for a malformed argument or printer reply.
 */
public class ZebraIllegalArgumentException extends Exception {
    public ZebraIllegalArgumentException(String message) {
        super(message);
    }
}
