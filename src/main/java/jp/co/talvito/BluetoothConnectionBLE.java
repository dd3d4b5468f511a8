/*
 * Manages one BLE link through the static FCLBluetoothLE API. connect selects a device found by an
 * earlier scan and registers a local broadcast receiver for its FDC intents; connectGatt then
 * opens the connection. The receiver reports the connected state, or on disconnect or failure
 * unregisters itself and notifies both listeners. The expected order is connect, connectGatt, then
 * write. write returns false unless FCLBluetoothLE reports FDC connected.
 */
package jp.co.talvito;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.talvito.BLE.FCLBluetoothLE;
import jp.co.talvito.BLE.FCLBluetoothLEScanResultStore;

/**
 * UF-3000とのBLE(FDC)通信。通信処理はFCLBluetoothLEが行う。
 */
class BluetoothConnectionBLE {
    private final Context context;
    private final ConnectionListener connectionListener;
    private final DeviceListener deviceListener;
    private boolean isReceiverRegistered = false;

    /**
     * FCLBluetoothLEのFDC接続状態の通知を受けて、接続状態をDeviceListenerへ通知する
     */
    private final BroadcastReceiver fdcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.info("FDC通知 " + action);
            // A connected intent only updates the state and keeps the receiver registered, so a
            // later disconnect is still heard.
            if (FCLBluetoothLE.FDC_INTENT_STR_FDC_CONNECTED.equals(action)) {
                deviceListener.onStateChanged(BluetoothProfile.STATE_CONNECTED);
                return;
            }
            // Every other action ends the session, so the receiver is removed first. Only the
            // disconnected action counts as a lost link; any other action is reported as a failed
            // connection.
            unregisterReceiver();
            if (FCLBluetoothLE.FDC_INTENT_STR_FDC_DISCONNECTED.equals(action)) {
                connectionListener.onConnectionLost();
            } else {
                connectionListener.onConnectionFailed();
            }
            deviceListener.onStateChanged(BluetoothProfile.STATE_DISCONNECTED);
        }
    };

    BluetoothConnectionBLE(Context context, ConnectionListener connectionListener, DeviceListener deviceListener) {
        this.context = context;
        this.connectionListener = connectionListener;
        this.deviceListener = deviceListener;
    }

    /**
     * 接続先を選択する。BLE探索で見つかったデバイスのみ接続できる。
     *
     * @param mac 接続先のアドレス
     * @return 接続先が見つかればtrue
     */
    boolean connect(String mac) {
        // Only addresses present in the scan result store can be selected; an address known by
        // other means returns false.
        FCLBluetoothLEScanResultStore store = FCLBluetoothLEScanResultStore.getDeviceStoreMap().get(mac);
        if (store == null || store.thisScanResult == null) {
            Log.error("BLE探索で見つかっていないデバイス " + mac);
            return false;
        }
        FCLBluetoothLEScanResultStore.setSelectedDevice(store.thisScanResult);

        // Drops the receiver from any earlier connect, so the receiver is never registered twice.
        unregisterReceiver();
        IntentFilter filter = new IntentFilter(FCLBluetoothLE.FDC_INTENT_STR_FDC_CONNECTED);
        filter.addAction(FCLBluetoothLE.FDC_INTENT_STR_FDC_DISCONNECTED);
        filter.addAction(FCLBluetoothLE.FDC_INTENT_STR_FDC_FAIL_TO_CONNECT);
        LocalBroadcastManager.getInstance(context).registerReceiver(fdcReceiver, filter);
        isReceiverRegistered = true;
        // True means only that the device was selected; the link itself opens with connectGatt.
        return true;
    }

    /**
     * 選択したデバイスへGATT接続する
     */
    void connectGatt() {
        FCLBluetoothLE.connectGatt();
    }

    void dissconnect() {
        // 自ら切断する場合は切断通知を受けない(遅れて届く通知が次の接続の状態を変えないように)
        unregisterReceiver();
        FCLBluetoothLE.disconnect();
    }

    /**
     * データを送信する
     *
     * @param data 送信データ
     * @return FDC接続中ならtrue
     */
    boolean write(byte[] data) {
        if (!FCLBluetoothLE.isFDCConnected) {
            Log.error("FDC未接続");
            return false;
        }
        // Sends the whole array from offset 0. The result of writeData is not checked, so true
        // says only that the link was up.
        FCLBluetoothLE.writeData(data, 0, data.length);
        return true;
    }

    /**
     * The flag makes repeated calls harmless. The method is synchronized because the receiver and
     * the public methods both call it.
     */
    private synchronized void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(fdcReceiver);
            isReceiverRegistered = false;
        }
    }
}
