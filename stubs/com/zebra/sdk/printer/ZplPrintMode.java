package com.zebra.sdk.printer;

/**
 * Stand-in for the printer SDK's ZPL print modes, as the ~HS reply's print-mode field gives them.
 */
public enum ZplPrintMode {
    UNKNOWN,
    REWIND,
    PEEL_OFF,
    TEAR_OFF,
    CUTTER,
    APPLICATOR,
    DELAYED_CUT,
    LINERLESS_PEEL,
    LINERLESS_REWIND,
    PARTIAL_CUTTER,
    RFID,
    KIOSK
}
