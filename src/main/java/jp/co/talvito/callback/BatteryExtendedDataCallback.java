/*
 * Listener that reports ret and err together with volt and temp battery values.
 */
package jp.co.talvito.callback;

public interface BatteryExtendedDataCallback {
    void onCallback(int ret, int err, int volt, int temp);
}
