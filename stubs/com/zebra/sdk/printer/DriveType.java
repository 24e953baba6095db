package com.zebra.sdk.printer;

/**
 * Stand-in for the printer SDK's kinds of printer storage drive.
 */
public enum DriveType {
    UNKNOWN,
    RAM,
    READ_ONLY,
    FLASH,
    MASS_STORAGE
}
