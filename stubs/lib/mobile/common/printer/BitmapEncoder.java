package lib.mobile.common.printer;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Stand-in for the private printing library (not served): a bitmap placed in the page-mode
 * buffer. ESC W sets the print area (x, y, width, height in dots), then the bitmap follows as a
 * GS v 0 raster clipped to that area. Sent between EscPosCommands.setPageMode and PM_setStdMode.
 */
public final class BitmapEncoder {
    private BitmapEncoder() {
    }

    public static byte[] printBitmap(int x, int y, Bitmap bitmap) {
        return printBitmapArea(x, y, bitmap.getWidth(), bitmap.getHeight(), bitmap);
    }

    public static byte[] printBitmapArea(int x, int y, int width, int height, Bitmap bitmap) {
        Bitmap clipped = bitmap;
        if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
            clipped = Bitmap.createBitmap(bitmap, 0, 0, Math.min(width, bitmap.getWidth()),
                    Math.min(height, bitmap.getHeight()));
        }
        byte[] area = {0x1B, 0x57, (byte) (x & 0xFF), (byte) (x >> 8), (byte) (y & 0xFF), (byte) (y >> 8),
                (byte) (width & 0xFF), (byte) (width >> 8), (byte) (height & 0xFF), (byte) (height >> 8)};
        byte[] raster = BitmapRaster.toRasterBytes(clipped, clipped.getWidth(), 0);
        byte[] out = Arrays.copyOf(area, area.length + raster.length);
        System.arraycopy(raster, 0, out, area.length, raster.length);
        return out;
    }
}
