/*
 * Keeps a static registry of FCLBluetoothLEScanResultStore instances keyed by name, each wrapping
 * one ScanResult, plus one selected ScanResult for the whole class. addDevice and getDevice are
 * instance methods, yet both read and write the same shared map.
 */
package jp.co.talvito.BLE;

import android.bluetooth.le.ScanResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class FCLBluetoothLEScanResultStore {

    private static Map<String, FCLBluetoothLEScanResultStore> deviceStoreMap = new LinkedHashMap<String, FCLBluetoothLEScanResultStore>(16,0.75f,false);
    private static volatile ScanResult selectedDevice = null;

    public volatile ScanResult thisScanResult = null;

    public static Map<String, FCLBluetoothLEScanResultStore> getDeviceStoreMap(){
        return deviceStoreMap;
    }

    public static ScanResult getSelectedDevice(){
        return selectedDevice;
    }

    /**
     * A null input is dropped, and the previous selection stays in place.
     */
    public static void setSelectedDevice(ScanResult device){
        if(device != null)
            selectedDevice = device;
    }

    public void addDevice(String name, FCLBluetoothLEScanResultStore store){
        deviceStoreMap.put(name,store);
    }

    /**
     * Returns null when no entry has this name.
     */
    public FCLBluetoothLEScanResultStore getDevice(String name){
        return deviceStoreMap.get(name);
    }

}
