package lib.mobile.common.device.sunmi.service;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Sunmi built-in printer service (a device, not served): it prints nothing and
 * records each call, one line per call, in calls.
 */
public final class PrintHelper {
    private static final PrintHelper INSTANCE = new PrintHelper();

    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public static PrintHelper getInstance() {
        return INSTANCE;
    }

    public void printText(String text, int align, float size, boolean bold, boolean underline) {
        calls.add("text " + align + " " + size + " " + bold + " " + underline + " " + text);
    }

    public void printBitmap(Bitmap bitmap) {
        calls.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void printBarCode(String value, int symbology, int height, int width, int textPosition) {
        calls.add("barcode " + symbology + " " + height + " " + width + " " + textPosition + " " + value);
    }

    public void lineWrap(int lines) {
        calls.add("feed " + lines);
    }
}
