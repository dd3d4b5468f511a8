/*
 * Listener that reports ret, err and a power integer.
 */
package jp.co.talvito.callback;

public interface PowerCallback {
    void onCallback(int ret, int err, int power);
}
