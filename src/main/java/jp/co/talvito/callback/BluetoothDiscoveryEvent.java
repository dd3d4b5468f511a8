/*
 * Discovery listener with one callback for each found BluetoothDevice and one for completion.
 */
package jp.co.talvito.callback;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDiscoveryEvent {
    void onFindDevice(BluetoothDevice bluetoothDevice);
    void onDiscoveryFinished();
}
