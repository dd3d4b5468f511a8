/*
 * Completion callback that carries a result code and an Error object.
 */
package jp.co.melnonix.callback;

public interface FinCallback {
    void finCallback(int resultCode, Error error);
}
