/*
 * Callback that receives a result code and its extended code when an error occurs.
 */
package jp.co.melnonix.callback;

public interface ErrorEvent {
    void errorEvent(int resultCode, int resultCodeExtended);
}
