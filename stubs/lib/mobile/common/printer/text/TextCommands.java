package lib.mobile.common.printer.text;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the private printing library (not served): ESC/POS text output commands.
 */
public final class TextCommands {
    /** Style bits of POS_S_TextOut. */
    public static final int BOLD = 0x08;
    public static final int UNDERLINE = 0x80;

    private TextCommands() {
    }

    /** ESC SP n: space to the right of each character, in dots. */
    public static byte[] POS_SetRightSpacing(int dots) {
        return new byte[]{0x1B, 0x20, (byte) dots};
    }

    /**
     * ESC $ x (absolute start in dots), GS ! size, ESC M font, ESC E and ESC - from the style
     * bits, then the UTF-8 text.
     */
    public static byte[] POS_S_TextOut(String text, int x, int widthTimes, int heightTimes,
                                       int fontType, int style) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = {0x1B, 0x24, (byte) (x & 0xFF), (byte) ((x >> 8) & 0xFF),
                0x1D, 0x21, (byte) (((widthTimes & 7) << 4) | (heightTimes & 7)),
                0x1B, 0x4D, (byte) fontType,
                0x1B, 0x45, (byte) ((style & BOLD) != 0 ? 1 : 0),
                0x1B, 0x2D, (byte) ((style & UNDERLINE) != 0 ? 1 : 0)};
        out.write(head, 0, head.length);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    /** LF. */
    public static byte[] POS_FeedLine() {
        return new byte[]{0x0A};
    }
}
