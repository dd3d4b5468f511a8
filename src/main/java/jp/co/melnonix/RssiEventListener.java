/*
 * Declares a callback that receives one integer RSSI value per event.
 */
package jp.co.melnonix;

public interface RssiEventListener {
    void rssiEvent(int rssi);
}
