/*
 * Callback that receives one EPC string per data event.
 */
package jp.co.melnonix.callback;

public interface EPCDataEvent {
    void dataEvent(String epc);
}
