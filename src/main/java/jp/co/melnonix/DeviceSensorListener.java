/*
 * Callback that receives one float angle per device sensor event.
 */
package jp.co.melnonix;

public interface DeviceSensorListener {
    void deviceSensorEvent(float angle);
}
