/*
 * Callback that reports a device state change as a single integer state code.
 */
package jp.co.talvito;

/**
 * デバイスの状態変化の通知.
 */
interface DeviceListener {
    void onStateChanged(int state);
}
