package lib.mobile.common.printer.zebra;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the private printing library (not served): a bitmap as a ZPL graphic field,
 * ^FOx,y^GFA,total,total,bytesPerRow,data^FS, data in hex, optionally with ZPL's ASCII
 * compression.
 */
public final class ZplImage {
    private static final String HEX = "0123456789ABCDEF";

    private ZplImage() {
    }

    /**
     * A dot is black when the sum of its red, green and blue is at most blacknessPercentage of
     * the brightest (3 x 255); transparent dots are white.
     */
    public static String getZplCode(Bitmap bitmap, String position, boolean compress, int blacknessPercentage) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        int limit = 765 * blacknessPercentage / 100;
        int[] pixels = new int[width];
        StringBuilder data = new StringBuilder();
        String previous = null;
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            byte[] row = new byte[rowBytes];
            for (int x = 0; x < width; x++) {
                int p = pixels[x];
                if (Color.alpha(p) >= 128 && Color.red(p) + Color.green(p) + Color.blue(p) <= limit) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            StringBuilder hex = new StringBuilder(rowBytes * 2);
            for (byte b : row) hex.append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
            String line = hex.toString();
            if (!compress) data.append(line);
            else if (line.equals(previous)) data.append(':');
            else data.append(compressRow(line));
            previous = line;
        }
        int total = rowBytes * height;
        return "^FO" + position + "^GFA," + total + "," + total + "," + rowBytes + "," + data + "^FS";
    }

    /**
     * ASCII compression of one row: ',' for a row of zeros to its end, '!' for ones to its end,
     * else runs of one digit as a count (G-Y for 1-19, g-z for 20-400 in steps of 20) before it.
     */
    private static String compressRow(String line) {
        String trimmed = line.replaceAll("0+$", "");
        if (trimmed.isEmpty()) return ",";
        String rest = line.substring(trimmed.length());
        if (trimmed.replace("F", "").isEmpty() && rest.isEmpty()) return "!";
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < trimmed.length()) {
            char c = trimmed.charAt(i);
            int run = 1;
            while (i + run < trimmed.length() && trimmed.charAt(i + run) == c) run++;
            i += run;
            if (run > 1) {
                int count = run;
                while (count >= 20) {
                    int twenties = Math.min(count / 20, 20);
                    out.append((char) ('g' + twenties - 1));
                    count -= twenties * 20;
                }
                if (count > 0) out.append((char) ('G' + count - 1));
            }
            out.append(c);
        }
        return rest.isEmpty() ? out.toString() : out.append(',').toString();
    }
}
