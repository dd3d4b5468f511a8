/*
 * Single-method listener that receives one trigger state integer with each event.
 */
package jp.co.talvito.callback;

public interface TriggerEventHandler {
    void onEvent(int state);
}
