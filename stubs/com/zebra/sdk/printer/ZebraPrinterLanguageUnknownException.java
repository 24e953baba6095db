package com.zebra.sdk.printer;

/**
 * Stand-in for the printer SDK's error when the printer's command language cannot be read.
 */
public class ZebraPrinterLanguageUnknownException extends Exception {
    public ZebraPrinterLanguageUnknownException(String message) {
        super(message);
    }
}
