/*
 * Callback with no arguments, signaling a trigger-off event.
 */
package jp.co.melnonix.callback;

public interface TriggerOffEvent {
    void triggerOffEvent();
}
