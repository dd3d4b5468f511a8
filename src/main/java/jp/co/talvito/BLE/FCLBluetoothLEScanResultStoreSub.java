/*
 * Keeps a static registry, keyed by name, of instances that register themselves, plus one shared
 * selected ScanResult; the instances hold no data of their own.
 */
package jp.co.talvito.BLE;

import android.bluetooth.le.ScanResult;

import java.util.LinkedHashMap;
import java.util.Map;

//ScanResultを利用する
public class FCLBluetoothLEScanResultStoreSub {

    private static Map<String, FCLBluetoothLEScanResultStoreSub> deviceStoreMap = new LinkedHashMap<String, FCLBluetoothLEScanResultStoreSub>(16,0.75f,false);
    private static volatile ScanResult selectedDevice = null;

    public static Map<String, FCLBluetoothLEScanResultStoreSub> getDeviceStoreMap(){
        return deviceStoreMap;
    }

    public static ScanResult getSelectedDevice(){
        return selectedDevice;
    }

    /**
     * A null argument leaves the current selection unchanged.
     */
    public static void setSelectedDevice(ScanResult device){
        if(device != null)
        selectedDevice = device;
    }

    /**
     * Puts this under the key and overwrites any earlier instance stored with the same key.
     */
    public void addDevice(String key){
        deviceStoreMap.put(key,this);
    }

}
