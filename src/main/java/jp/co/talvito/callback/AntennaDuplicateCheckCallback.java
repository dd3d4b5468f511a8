/*
 * Listener that receives the ret, err and info integers for an antenna duplicate check.
 */
package jp.co.talvito.callback;

public interface AntennaDuplicateCheckCallback {
    void onCallback(int ret, int err, int info);
}
