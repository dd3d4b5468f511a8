/*
 * Listener that receives a filePath, a fileType and a result integer for a firmware update.
 */
package jp.co.talvito.callback;

public interface FWUpdateResultCallbackHandler {
    void onCallback(String filePath, int fileType, int result);
}
