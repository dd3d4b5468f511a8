/*
 * Callback with no arguments, signaling a trigger-on event.
 */
package jp.co.melnonix.callback;

public interface TriggerOnEvent {
    void triggerOnEvent();
}
