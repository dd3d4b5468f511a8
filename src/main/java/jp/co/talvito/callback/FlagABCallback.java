/*
 * Listener that reports ret, err and a flagAB integer value.
 */
package jp.co.talvito.callback;

public interface FlagABCallback {
    void onCallback(int ret, int err, int flagAB);
}
