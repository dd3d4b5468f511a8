/*
 * Singleton that offers BLE scanning through the same calls as the classic manager. start begins
 * an FCLBluetoothLE scan and keeps the listener. stop ends the scan and then reports every stored
 * scan result, followed by the finish event. The address list comes from the shared scan result
 * store's keys.
 */
package jp.co.talvito;

import android.content.Context;

import java.util.ArrayList;

import jp.co.talvito.BLE.FCLBluetoothLE;
import jp.co.talvito.BLE.FCLBluetoothLEScanResultStore;
import jp.co.talvito.callback.BluetoothDiscoveryEvent;

/**
 * BLE(UF-3000)のデバイス管理クラス。探索はFCLBluetoothLEのスキャンを使う。
 */
class BluetoothManagerBLE {
    private static BluetoothManagerBLE instance = null;

    private final FCLBluetoothLE fclBluetoothLE;
    private BluetoothDiscoveryEvent discoveryListener = null;

    private BluetoothManagerBLE(FCLBluetoothLE fclBluetoothLE) {
        this.fclBluetoothLE = fclBluetoothLE;
    }

    static synchronized BluetoothManagerBLE getInstance(Context context) {
        // Created once, from the first non-null context; later contexts are ignored.
        if (instance == null && context != null) {
            instance = new BluetoothManagerBLE(FCLBluetoothLE.getInstance(context));
        }
        return instance;
    }

    /**
     * BLE探索で見つかったデバイスのアドレス一覧を取得する
     *
     * @param addressArray アドレスの格納先
     * @return 結果コード
     */
    int getBluetoothList(ArrayList<String> addressArray) {
        addressArray.clear();
        addressArray.addAll(FCLBluetoothLEScanResultStore.getDeviceStoreMap().keySet());
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * BLE探索を開始する。見つかったデバイスは探索停止時に通知する。
     */
    boolean startBluetoothDiscovery(Context context, BluetoothDiscoveryEvent discoveryListener) {
        // Replaces any earlier listener without notifying it.
        this.discoveryListener = discoveryListener;
        fclBluetoothLE.startLeScan();
        return true;
    }

    boolean stopBluetoothDiscovery() {
        fclBluetoothLE.stopLeScan();
        // Results arrive in one batch at stop rather than during the scan. The listener is then
        // cleared, so a second stop reports nothing.
        if (discoveryListener != null) {
            for (FCLBluetoothLEScanResultStore store : FCLBluetoothLEScanResultStore.getDeviceStoreMap().values()) {
                discoveryListener.onFindDevice(store.thisScanResult.getDevice());
            }
            discoveryListener.onDiscoveryFinished();
            discoveryListener = null;
        }
        return true;
    }
}
