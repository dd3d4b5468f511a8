/*
 * Listener that receives the ret, err and info integers for antenna polarization.
 */
package jp.co.talvito.callback;

public interface AntennaPolarizationCallback {
    void onCallback(int ret, int err, int info);
}
