/*
 * Listener that reports ret, err and a misreads setting integer.
 */
package jp.co.talvito.callback;

public interface MisreadingPreventionSettingsCallback {
    void onCallback(int ret, int err, int misreads);
}
