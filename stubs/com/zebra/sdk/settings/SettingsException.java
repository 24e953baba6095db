package com.zebra.sdk.settings;

/**
 * Stand-in for the printer SDK's error for an unknown, read-only or out-of-range setting.
 */
public class SettingsException extends Exception {
    public SettingsException(String message) {
        super(message);
    }
}
