package com.zebra.sdk.printer;

import com.zebra.sdk.settings.AlertCondition;
import com.zebra.sdk.settings.AlertDestination;

/**
 * Stand-in for the printer SDK's configured-alert record: one entry of alerts.configured.
 */
public class PrinterAlert {
    /**
     * These are public fields with no getters, unlike the SDK's PrinterAlert, which exposes them
     * through getters such as getCondition().
     */
    public final AlertCondition condition;
    public final AlertDestination destination;
    public final String message;
    public final boolean sendOnce;
    public final boolean audibleAlarm;
    public final String licensePlate;
    public final int interval;
    public final boolean enabled;

    public PrinterAlert(AlertCondition condition, AlertDestination destination, String message, boolean sendOnce,
                        boolean audibleAlarm, String licensePlate, int interval, boolean enabled) {
        this.condition = condition;
        this.destination = destination;
        this.message = message;
        this.sendOnce = sendOnce;
        this.audibleAlarm = audibleAlarm;
        this.licensePlate = licensePlate;
        this.interval = interval;
        this.enabled = enabled;
    }
}
