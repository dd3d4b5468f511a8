/*
 * Listener that reports ret, err and a Q value passed as val.
 */
package jp.co.talvito.callback;

public interface QValueCallback {
    void onCallback(int ret, int err, int val);
}
