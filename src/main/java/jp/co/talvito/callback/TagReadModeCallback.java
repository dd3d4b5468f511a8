/*
 * Listener that reports ret, err, a read mode and a length.
 */
package jp.co.talvito.callback;

public interface TagReadModeCallback {
    void onCallback(int ret, int err, int mode ,int length);
}
