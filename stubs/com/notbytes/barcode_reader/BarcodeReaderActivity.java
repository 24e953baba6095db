// Stand-in for the barcode-reader library (com.notbytes.barcode_reader), which no served registry
// has. The app never launches this screen; it only reads the result extra's key from it.
package com.notbytes.barcode_reader;

import androidx.appcompat.app.AppCompatActivity;

public class BarcodeReaderActivity extends AppCompatActivity {
    public static final String KEY_CAPTURED_RAW_BARCODE = "key_captured_raw_barcode";
}
