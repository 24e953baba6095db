package com.zebra.sdk.printer;

/**
 * Stand-in for the printer SDK's printer command languages.
 */
public enum PrinterLanguage {
    ZPL,
    CPCL,
    LINE_PRINT
}
