/*
 * Singleton over the system adapter for classic Bluetooth. It resolves addresses, lists bonded
 * devices and runs discovery, forwarding each found device and the finish event to a
 * BluetoothDiscoveryEvent through a broadcast receiver. getInstance returns null when no adapter
 * exists. Start and stop share the receiver field, so each start replaces the previous receiver.
 */
package jp.co.talvito;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

import jp.co.talvito.callback.BluetoothDiscoveryEvent;

/**
 * Bluetooth(SPP)のデバイス管理クラス
 */
class BluetoothManager {
    /**
     * Rebuilt whenever getInstance is called with a context whose application context is a
     * different object.
     */
    private static BluetoothManager instance = null;

    private final Context context;
    private final BluetoothAdapter adapter;

    /** デバイス探索の受信レシーバー */
    private BroadcastReceiver discoveryReceiver = null;

    private BluetoothManager(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    /**
     * インスタンス取得
     *
     * @param context コンテキスト
     * @return インスタンス。Bluetoothが使えない場合はnull
     */
    static synchronized BluetoothManager getInstance(Context context) {
        // A null context returns the existing instance, which may be null. Contexts are compared
        // by reference.
        if (context != null && (instance == null || instance.context != context.getApplicationContext())) {
            android.bluetooth.BluetoothManager manager =
                    (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // With no adapter the method returns null and leaves any existing instance in place.
            if (manager == null || manager.getAdapter() == null) {
                Log.error("Bluetoothアダプタが無い");
                return null;
            }
            instance = new BluetoothManager(context.getApplicationContext(), manager.getAdapter());
        }
        return instance;
    }

    /**
     * 指定したアドレスのBluetoothデバイスを返す
     *
     * @param address Bluetoothアドレス
     * @return Bluetoothデバイス
     * @throws IllegalArgumentException アドレスが不正
     */
    BluetoothDevice getBluetoothDevice(String address) {
        return adapter.getRemoteDevice(address);
    }

    /**
     * ペアリング済みデバイスのアドレス一覧を取得する
     *
     * @param addressArray アドレスの格納先
     * @return 結果コード
     */
    int getBluetoothList(ArrayList<String> addressArray) {
        addressArray.clear();
        // Refills the caller's list in place; the returned code is the success value from
        // Util.resultCodeSetter(0, 0).
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            addressArray.add(device.getAddress());
        }
        Log.info("ペアリング済みデバイス " + addressArray);
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * デバイス探索を開始する
     *
     * @param context           コンテキスト
     * @param discoveryListener 発見したデバイスの通知先
     * @return 探索開始できればtrue
     */
    synchronized boolean startBluetoothDiscovery(Context context, final BluetoothDiscoveryEvent discoveryListener) {
        // Stopping first unregisters any earlier receiver and cancels a running discovery, so at
        // most one receiver is registered.
        stopBluetoothDiscovery();

        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With a null listener the receiver stays registered but ignores every broadcast.
                if (discoveryListener == null) {
                    return;
                }
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    discoveryListener.onFindDevice(device);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    discoveryListener.onDiscoveryFinished();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registers on the stored application context, the same one stopBluetoothDiscovery
        // unregisters from.
        this.context.registerReceiver(discoveryReceiver, filter);

        // Returns the adapter's start result; if that is false, the receiver stays registered
        // until the next stop.
        return adapter.startDiscovery();
    }

    /**
     * デバイス探索を停止する
     *
     * @return 停止できればtrue
     */
    synchronized boolean stopBluetoothDiscovery() {
        if (discoveryReceiver != null) {
            context.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }
        // Returns true when no discovery was running, and the cancel result otherwise.
        if (adapter.isDiscovering()) {
            return adapter.cancelDiscovery();
        }
        return true;
    }
}
