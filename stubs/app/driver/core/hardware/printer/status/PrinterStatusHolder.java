package app.driver.core.hardware.printer.status;

/**
 * Stand-in for the Sunmi built-in printer's status (a device, not served): the printer reports
 * ready.
 */
public final class PrinterStatusHolder {
    private static final PrinterStatusHolder INSTANCE = new PrinterStatusHolder();

    public static PrinterStatusHolder getInstance() {
        return INSTANCE;
    }

    public boolean isReady() {
        return true;
    }
}
