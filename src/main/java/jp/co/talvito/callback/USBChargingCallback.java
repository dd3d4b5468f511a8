/*
 * Listener that reports ret, err and a USB charging mode integer.
 */
package jp.co.talvito.callback;

public interface USBChargingCallback {
    void onCallback(int ret, int err, int mode);
}
