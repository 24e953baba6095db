package com.zebra.sdk.comm;

/**
 * Stand-in for the printer SDK's channel choice: the Bluetooth service a link opens.
 */
public enum ConnectionChannel {
    PRINTING_CHANNEL,
    STATUS_CHANNEL
}
