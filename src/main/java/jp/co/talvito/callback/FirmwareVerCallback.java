/*
 * Listener that delivers the firmware ver string along with ret and err.
 */
package jp.co.talvito.callback;

public interface FirmwareVerCallback {
    void onCallback(String ver, int ret, int err);
}
