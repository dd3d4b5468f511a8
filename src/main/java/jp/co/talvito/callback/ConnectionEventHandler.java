/*
 * Single-method listener that passes one state integer with each connection event.
 */
package jp.co.talvito.callback;

public interface ConnectionEventHandler {
    void onEvent(int state);
}
