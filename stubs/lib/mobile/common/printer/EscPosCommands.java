package lib.mobile.common.printer;

/**
 * Stand-in for the private printing library (not served): printer mode commands as ESC/POS bytes.
 */
public final class EscPosCommands {
    private EscPosCommands() {
    }

    /** ESC @: clears the buffer and resets the printer settings. */
    public static byte[] initPrinter() {
        return new byte[]{0x1B, 0x40};
    }

    /** ESC L: page mode; what follows is laid out in the page buffer. */
    public static byte[] setPageMode() {
        return new byte[]{0x1B, 0x4C};
    }

    /** ESC S: back to standard mode; the page buffer is printed first. */
    public static byte[] PM_setStdMode() {
        return new byte[]{0x1B, 0x53};
    }
}
