/*
 * Listener that reports ret, err and a sessionID integer.
 */
package jp.co.talvito.callback;

public interface SessionIDCallback {
    void onCallback(int ret, int err, int sessionID);
}
