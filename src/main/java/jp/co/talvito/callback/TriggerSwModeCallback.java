/*
 * Listener that reports swMode first, followed by ret and err.
 */
package jp.co.talvito.callback;

public interface TriggerSwModeCallback {
    void onCallback(int swMode, int ret, int err);
}
