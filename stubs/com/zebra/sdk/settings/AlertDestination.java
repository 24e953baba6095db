package com.zebra.sdk.settings;

import java.util.Locale;

/**
 * Stand-in for the printer SDK's alert destinations, read from the printer's alerts.configured
 * entries ("SNMP", "E-MAIL", ...); a name not listed here is UNKNOWN.
 */
public enum AlertDestination {
    SERIAL,
    PARALLEL,
    EMAIL,
    TCP,
    UDP,
    SNMP,
    USB,
    BLUETOOTH,
    UNKNOWN;

    public static AlertDestination createAlertDestination(String name) {
        String key = name.trim().toUpperCase(Locale.US).replace("-", "").replace(' ', '_');
        for (AlertDestination destination : values()) {
            if (destination.name().equals(key)) {
                return destination;
            }
        }
        return UNKNOWN;
    }
}
