/*
 * Listener that receives the ret and err integers when an error event fires.
 */
package jp.co.talvito.callback;

public interface ErrorEventHandler {
    void onEvent(int ret, int err);
}
