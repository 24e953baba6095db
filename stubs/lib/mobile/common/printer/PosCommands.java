package lib.mobile.common.printer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the private printing library (not served): ESC/POS text and format commands.
 */
public final class PosCommands {
    private PosCommands() {
    }

    /**
     * ESC t codepage, GS ! character size (width and height multiples 0-7, 0 being normal),
     * ESC M font, then the text in the given charset.
     */
    public static byte[] POS_Print_Text(String text, String charset, int codepage, int widthTimes,
                                        int heightTimes, int fontType) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 0x74, (byte) codepage}, 0, 3);
        out.write(characterSize(widthTimes, heightTimes), 0, 3);
        out.write(new byte[]{0x1B, 0x4D, (byte) fontType}, 0, 3);
        try {
            byte[] bytes = text.getBytes(charset);
            out.write(bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(charset, e);
        }
        return out.toByteArray();
    }

    static byte[] characterSize(int widthTimes, int heightTimes) {
        return new byte[]{0x1D, 0x21, (byte) (((widthTimes & 7) << 4) | (heightTimes & 7))};
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public static byte[] POS_S_Align(int align) {
        return new byte[]{0x1B, 0x61, (byte) align};
    }

    /** GS L nL nH: left margin in dots. */
    public static byte[] POS_Set_LeftSP(int dots) {
        return new byte[]{0x1D, 0x4C, (byte) (dots & 0xFF), (byte) ((dots >> 8) & 0xFF)};
    }

    /** ESC @. */
    public static byte[] POS_Set_PrtInit() {
        return EscPosCommands.initPrinter();
    }

    /** ESC E n: bold on (1) or off (0). */
    public static byte[] POS_Set_Bold(int on) {
        return new byte[]{0x1B, 0x45, (byte) on};
    }

    /** ESC - n: underline off (0), one dot (1) or two dots (2). */
    public static byte[] POS_Set_UnderLine(int dots) {
        return new byte[]{0x1B, 0x2D, (byte) dots};
    }

    /** LF: prints the line and feeds one line. */
    public static byte[] POS_Set_LF() {
        return new byte[]{0x0A};
    }
}
