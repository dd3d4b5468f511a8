/*
 * Listener that reports ret, err and a thermal control mode integer.
 */
package jp.co.talvito.callback;

public interface ThermalControlCallback {
    void onCallback(int ret, int err, int mode);
}
