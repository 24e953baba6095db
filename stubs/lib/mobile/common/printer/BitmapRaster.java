package lib.mobile.common.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the private printing library (not served): a bitmap as an ESC/POS raster image,
 * GS v 0 m xL xH yL yH followed by one bit a dot, eight dots a byte, most significant first.
 */
public final class BitmapRaster {
    private BitmapRaster() {
    }

    /**
     * The bitmap is scaled to widthPx dots wide (keeping its aspect); a dot is black when its
     * luminance is below half and it is not transparent. mode is the GS v 0 m byte (0 normal,
     * 1 double width, 2 double height, 3 quadruple).
     */
    public static byte[] toRasterBytes(Bitmap bitmap, int widthPx, int mode) {
        Bitmap src = bitmap;
        if (bitmap.getWidth() != widthPx) {
            int height = Math.max(1, Math.round(bitmap.getHeight() * (float) widthPx / bitmap.getWidth()));
            src = Bitmap.createScaledBitmap(bitmap, widthPx, height, true);
        }
        int width = src.getWidth();
        int height = src.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] out = new byte[8 + rowBytes * height];
        byte[] head = {0x1D, 0x76, 0x30, (byte) mode, (byte) (rowBytes & 0xFF), (byte) (rowBytes >> 8),
                (byte) (height & 0xFF), (byte) (height >> 8)};
        System.arraycopy(head, 0, out, 0, 8);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            src.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (isBlack(row[x])) out[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return out;
    }

    static boolean isBlack(int pixel) {
        if (Color.alpha(pixel) < 128) return false;
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return luminance < 128;
    }
}
