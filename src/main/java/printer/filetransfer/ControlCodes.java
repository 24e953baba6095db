/*
 * Holds fixed printer control strings as shared static constants: an array of short code names,
 * and byte sequences turned into Strings with the platform default charset.
 */
package printer.filetransfer;

/**
 * Control code constants sent to the printer.
 */
public class ControlCodes {

    public static final String[] codes = { "SH", "H8", "C" };

    public static final String escapeSequence = new String(
                new byte[] { (byte) 0x1B, (byte) 0x68 });

    private static final String v2SwitchSequence = new String(
                new byte[] { (byte) 0x1B, (byte) 0x56 });

    private static final String formFeed = new String(new byte[] { 0x0c });

}
