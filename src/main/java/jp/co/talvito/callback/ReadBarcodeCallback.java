/*
 * Listener that receives barcodes as a map from string to string, followed by ret and err.
 */
package jp.co.talvito.callback;

import java.util.HashMap;

public interface ReadBarcodeCallback {
    void onCallback(HashMap<String, String> barcodes, int ret, int err);
}
