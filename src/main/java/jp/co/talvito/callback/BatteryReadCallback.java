/*
 * Listener that reports ret, err and a level read from the battery.
 */
package jp.co.talvito.callback;

public interface BatteryReadCallback {
    void onCallback(int ret, int err, int level);
}
