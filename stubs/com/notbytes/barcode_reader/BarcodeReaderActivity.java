// Stand-in for the barcode-reader library (com.notbytes.barcode_reader), which no served registry
// has. The page's BARCODE_READER action opens it; it has no camera decoder (a host part), so a run
// hands back the decoded code under KEY_CAPTURED_RAW_BARCODE as the library would.
package com.notbytes.barcode_reader;

import androidx.appcompat.app.AppCompatActivity;

public class BarcodeReaderActivity extends AppCompatActivity {
    public static final String KEY_CAPTURED_RAW_BARCODE = "key_captured_raw_barcode";
}
