/*
 * Single-method listener that passes a connection_state integer with each event.
 */
package jp.co.talvito.callback;

public interface ConnectionEvent {
    public abstract void onEvent(int connection_state);
}
