/*
 * Listener that reports ret, err and a double-read mode integer.
 */
package jp.co.talvito.callback;

public interface DoubleReadModeCallback {
    void onCallback(int ret, int err, int mode);
}
