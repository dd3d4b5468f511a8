/*
 * Trigger listener that receives the readerResult, bleResult and state integers together.
 */
package jp.co.talvito.callback;

public interface TriggerEventResultHandler {
    void onEvent(int readerResult, int bleResult, int state);
}
