/*
 * Keeps a static, class-wide registry that maps names to FCLBluetoothLEDeviceStore instances, each
 * of which carries one BluetoothDevice in thisDevice.
 */
package jp.co.talvito.BLE;

import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class FCLBluetoothLEDeviceStore {

    /**
     * The map iterates in insertion order, and putting an existing name again replaces the value
     * but keeps its original slot.
     */
    private static Map<String, FCLBluetoothLEDeviceStore> deviceStoreMap = new LinkedHashMap<String, FCLBluetoothLEDeviceStore>(16,0.75f,false);
    private static volatile BluetoothDevice selectedDevice = null;

    public volatile BluetoothDevice thisDevice = null;

    public static Map<String, FCLBluetoothLEDeviceStore> getDeviceStoreMap(){
        return deviceStoreMap;
    }

    public static BluetoothDevice getSelectedDevice(){
        return selectedDevice;
    }

    /**
     * Stores the store passed in rather than this, and replaces any entry that already has that
     * name.
     */
    public void addDevice(String name, FCLBluetoothLEDeviceStore store){
        deviceStoreMap.put(name,store);
    }

}
