/*
 * Listener that receives firmware update progress as a long percent value.
 */
package jp.co.talvito.callback;

public interface FWUpdateEventHandler {
    void onCallback(long percent);
}
