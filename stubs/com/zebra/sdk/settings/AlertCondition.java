package com.zebra.sdk.settings;

import java.util.Locale;

/**
 * Stand-in for the printer SDK's alert conditions, read from the printer's alerts.configured
 * entries ("PAPER OUT", "HEAD OPEN", ...); a name not listed here is UNKNOWN.
 */
public enum AlertCondition {
    PAPER_OUT,
    RIBBON_OUT,
    HEAD_TOO_HOT,
    HEAD_COLD,
    HEAD_OPEN,
    PRINTER_PAUSED,
    UNKNOWN;

    public static AlertCondition createAlertCondition(String name) {
        String key = name.trim().toUpperCase(Locale.US).replace(' ', '_').replace('-', '_');
        for (AlertCondition condition : values()) {
            if (condition.name().equals(key)) {
                return condition;
            }
        }
        return UNKNOWN;
    }
}
