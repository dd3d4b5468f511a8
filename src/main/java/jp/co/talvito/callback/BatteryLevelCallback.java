/*
 * Listener that reports ret, err and a battery level integer.
 */
package jp.co.talvito.callback;

public interface BatteryLevelCallback {
    void onCallback(int ret, int err, int level);
}
