/*
 * Keeps a static registry, keyed by name, of instances that register themselves, plus one selected
 * device that all callers share.
 */
package jp.co.talvito.BLE;

import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class FCLBluetoothLEDeviceStoreSub {

    private static Map<String, FCLBluetoothLEDeviceStoreSub> deviceStoreMap = new LinkedHashMap<String, FCLBluetoothLEDeviceStoreSub>(16,0.75f,false);
    private static volatile BluetoothDevice selectedDevice = null;

    public volatile BluetoothDevice thisDevice = null;

    public static Map<String, FCLBluetoothLEDeviceStoreSub> getDeviceStoreMap(){
        return deviceStoreMap;
    }

    public static BluetoothDevice getSelectedDevice(){
        return selectedDevice;
    }

    /**
     * A null argument is ignored, so a selected device can be replaced but never cleared through
     * this method.
     */
    public static void setSelectedDevice(BluetoothDevice device){
        if(device != null)
        selectedDevice = device;
    }

    /**
     * Registers this under the name, and a repeated name overwrites the earlier instance in place.
     */
    public void addDevice(String name){
        deviceStoreMap.put(name,this);
    }

}
