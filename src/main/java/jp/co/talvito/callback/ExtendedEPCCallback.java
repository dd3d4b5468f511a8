/*
 * Listener that reports ret and err plus memType, offset and wordCount for an extended EPC.
 */
package jp.co.talvito.callback;

public interface ExtendedEPCCallback {
    void onCallback(int ret, int err, int memType, int offset, int wordCount);
}
