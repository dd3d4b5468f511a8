/*
 * Runs one Bluetooth LE link to a peripheral that exposes a framed data service, and turns it into
 * a pair of byte streams for the rest of the app. Scan results go into the device stores, and
 * connectGatt starts a chain of GATT callbacks: an MTU request, service discovery, a read of the
 * server version/config characteristic, enabling indication and then notification, and finally a
 * write of the client config that marks the data channel as up. Incoming data is written into
 * rxDataInputStream's pipe and announced with local broadcasts. Outgoing bytes from writeData are
 * drained by a 15 ms timer in sequenced packets, with optional acknowledgements. All state is
 * static and shared; most callbacks serialize on lock, and initStatus decides what each descriptor
 * write completion does next.
 */
package jp.co.talvito.BLE;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.talvito.CenterManager;
import jp.co.talvito.Log;

/**
 * Singleton whose members are almost all static, so every caller and every GATT connection shares
 * one set of state. It also implements the pre-API-21 scan callback, which startLegacyScan
 * registers.
 */
public final class FCLBluetoothLE implements BluetoothAdapter.LeScanCallback {

    /**
     * Main monitor held by the GATT callbacks, the transmit pump, the ack sender, the retry
     * schedulers and readData, so connection state and sequence counters are not changed by two of
     * these at once.
     */
    private static final Object lock = new Object();

    /**
     * Status codes compared in onConnectionStateChange; both lead to closing the GATT object and
     * up to ten delayed reconnects while a connect is in progress.
     */
    private final static int CONN_ERROR = 133;
    private final static int GATT_CONN_TERMINATE_LOCAL_HOST = 22;

    /**
     * Compared with BluetoothGattService/Characteristic UUID.toString(), which produces lower-case
     * text, so these strings must stay lower case to match.
     */
    private final static String FCL_FDC_SERVICE_UUID_STR = "0000fc00-b8a4-4078-874c-14efbd4b510a";
    private final static String FCL_FDC_VERSION_CONFIG_CLIENT_CHAR_UUID_STR = "0000fc11-b8a4-4078-874c-14efbd4b510a";
    private final static String FCL_FDC_VERSION_CONFIG_SERVER_CHAR_UUID_STR = "0000fc10-b8a4-4078-874c-14efbd4b510a";
    private final static String FCL_FDC_RX_NOTIFICATION_CHAR_UUID_STR = "0000fc12-b8a4-4078-874c-14efbd4b510a";
    private final static String FCL_FDC_RX_INDICATION_CHAR_UUID_STR = "0000fc13-b8a4-4078-874c-14efbd4b510a";
    private final static String FCL_FDC_TX_WRITE_CHAR_UUID_STR = "0000fc14-b8a4-4078-874c-14efbd4b510a";

    /**
     * Standard client characteristic configuration descriptor; the code writes enable-indication,
     * enable-notification or disable values to it to switch the peer's pushes on or off.
     */
    private final static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Sequence numbers on the wire occupy only the low 4 bits, so they cycle 0..15.
     */
    private final static int FDC_SEQ_NO_MASK = 0x0f;
    /**
     * Receive modes, taken from the low nibble of byte 3 of the server config read; they select
     * how onCharacteristicChanged parses incoming packets.
     */
    private final static int FDC_RX_CONFIG_INDICATION          = 0;
    private final static int FDC_RX_CONFIG_NOTIFICATION        = 1;
    private final static int FDC_RX_CONFIG_NOTIFICATION_ACK    = 2;
    /**
     * Requested about 1.5 s after connecting; onMtuChanged then sets pktSize to the granted MTU
     * minus 3.
     */
    public static final int REQUEST_MTU_SIZE = 512;

    /**
     * Transmit modes, taken from the high nibble of byte 3 of the server config read; they select
     * how sendTxDataToPeerDevice frames and paces packets.
     */
    private final static int FDC_TX_CONFIG_WRITE_REQUEST       = 0;
    private final static int FDC_TX_CONFIG_WRITE_CMD           = 1;
    private final static int FDC_TX_CONFIG_WRITE_CMD_ACK       = 2;

    /**
     * Values of initStatus during connect and teardown. Byte 6 of the server config read is also
     * compared with INIT_STATUS_BONDING, and the bond-state receiver ignores events while the
     * value is INIT_STATUS_BONDED.
     */
    private final static int INIT_STATUS_INIT                                            = 0;
    private final static int INIT_STATUS_BONDING                                         = 1;
    private final static int INIT_STATUS_BONDED                                          = 2;
    private final static int INIT_STATUS_WAIT_RX_INDICATION_COMPLETE                     = 3;
    private final static int INIT_STATUS_WAIT_RX_NOTIFICATION_COMPLETE                   = 4;
    private final static int INIT_STATUS_WAIT_READ_VERSION_CONFIG_SERVER_CHAR_COMPLETE   = 5;
    private final static int INIT_STATUS_WAIT_WRITE_VERSION_CONFIG_CLIENT_CHAR_COMPLETE  = 6;
    private final static int INIT_STATUS_WAIT_DISCONNECT1                                = 7;
    private final static int INIT_STATUS_WAIT_DISCONNECT2                                = 8;
    private final static int INIT_STATUS_FDC_CONNECTED     	                             = 100;

    /**
     * A failed read or write is retried every 100 ms up to 20 times, so one operation gets roughly
     * 2 s of retries before the task gives up.
     */
    private static final long CHAR_RETRY_DELAY = 100;
    private static final int MAX_CHAR_RETRY_COUNT = 20;

    /**
     * Capacity of each pipe (1 MiB); a write to a full PipedInputStream buffer waits until the
     * reading side takes bytes out.
     */
    private final static int BUF_SIZE = 1024 * 1024;

    /**
     * Started by connectGatt; cancelled once the client config write succeeds or the link drops,
     * otherwise it fires the connect-timeout teardown.
     */
    private static Timer connectTimeoutTimer;

    /**
     * Flags in the first byte read back from the TX characteristic in ACK mode: ACK marks a valid
     * acknowledgement whose low nibble is a sequence number, PAUSE tells the sender to stop until
     * a later read clears it.
     */
    private final static int FDC_PAUSE_BIT             = 0x20;
    private final static int FDC_ACK_BIT               = 0x10;

    /**
     * Monitors used only by getInstance, connectGatt and disconnect; the GATT callbacks
     * synchronize on lock, not on these.
     */
    final private static Object lockContext = new Object();
    final private static Object lockPeerDevice = new Object();
    final private static Object lockReadCharTimer = new Object();
    final private static Object lockWriteCharTimer = new Object();
    final private static Object lockRequestMtuTimeoutTimer = new Object();
    final private static Object lockBluetoothGatt = new Object();

    /**
     * Retry and MTU-fallback timers; each is cancelled and set to null on success, on disconnect
     * and on connect timeout, so no pending task touches a closed GATT object.
     */
    private static volatile Timer readCharTimer;
    private static volatile Timer writeCharTimer;
    private static volatile Timer requestMtuTimeoutTimer;
    private static Timer sendTxDataToPeerDeviceTimer;
    /**
     * Created eagerly, but getInstance() returns null until getInstance(Context) has stored a
     * context.
     */
    private static FCLBluetoothLE instance = new FCLBluetoothLE();
    private static BluetoothManager mBluetoothManager;
    private static BluetoothAdapter mBluetoothAdapter;
    private static Context context;

    /**
     * True from connectGatt until a connect attempt fails for good; it gates the reconnect retries
     * and the single FDC_FAIL_TO_CONNECT broadcast.
     */
    private static boolean BLEConnectStatus = false;
    /**
     * Reset when the matching counter restarts; sendRxAckToPeerDevice and writeCharWithRetry log
     * the current count when more than 5000 ms have passed since these times.
     */
    public static long startTimeForRxCountForAck = 0L;
    public static long startTimeForWriteCharRetry = 0L;
    /**
     * Set by checkBluetoothConnectPermission when BLUETOOTH_CONNECT is denied; the shown code
     * never sets it back to false, and once set most entry points return immediately.
     */
    public static boolean isBLEMissingPermission = false;

    private static BluetoothDevice peerDevice;

    public static final String FDC_INTENT_STR_DISCOVER_PERIPHERAL       = "FDCNotificationDiscoverPeripheral";

    public static final String FDC_INTENT_STR_BLE_CONNECTED             = "FDCNotificationStringBLEConnected";
    public static final String FDC_INTENT_STR_BLE_DISCONNECTED          = "FDCNotificationStringBLEDisconnected";
    public static final String FDC_INTENT_STR_BLE_FAIL_TO_CONNECT       = "FDCNotificationStringBLEFailToConnect";
    public static final String FDC_INTENT_STR_BLE_MISSING_PERMISSION    = "FDCNotificationStringBLEMissingPermission";

    public static final String FDC_INTENT_STR_FDC_CONNECTED             = "FDCNotificationStringFDCConnected";
    public static final String FDC_INTENT_STR_FDC_DISCONNECTED          = "FDCNotificationStringFDCDisonnected";
    public static final String FDC_INTENT_STR_FDC_FAIL_TO_CONNECT       = "FDCNotificationStringFDCFailToConnect";

    public static final String FDC_INTENT_STR_FDC_DATA_RECEIVED         = "FDCNotificationStringFDCDataReceived";

    public static final String FDC_INTENT_STR_UPDATESTATE               = "FDCNotificationUpdateState";

    /**
     * Characteristic handles found by onServicesDiscovered; volatile because timer threads read
     * them, and all are set to null when the link goes down.
     */
    private volatile static BluetoothGattCharacteristic FCLFDCVersionConfigClientChar = null;
    private volatile static BluetoothGattCharacteristic FCLFDCVersionConfigServerChar = null;
    private volatile static BluetoothGattCharacteristic FCLFDCRxNotifChar = null;
    private volatile static BluetoothGattCharacteristic FCLFDCRxIndicationChar = null;
    private volatile static BluetoothGattCharacteristic FCLFDCTxWriteChar = null;
    private volatile static byte initStatus = INIT_STATUS_INIT;
    /**
     * Eight bytes written to the client config characteristic as the last handshake step; byte 7
     * becomes 0x10 when remote mode is enabled, otherwise 0x00.
     */
    private static byte [] versionConfigClient = {0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Counts TX-characteristic reads that came back empty while waiting for an ack; after 10 of
     * them a single zero byte is written to the peer.
     */
    private volatile static int ackWaitCount = 0;
    /**
     * Retry budget for each enable-descriptor step; `retryCount++ < 2` allows two extra attempts
     * before falling back to bonding.
     */
    private volatile static byte retryCount = 0;
    /**
     * One-byte receive acknowledgement: the last accepted sequence number with FDC_ACK_BIT set,
     * written to the RX notification characteristic.
     */
    private static byte [] rxAck = {0};

    /**
     * Counts reconnects after a failed connection status; reset to 0 once STATE_CONNECTED arrives
     * with a GATT object.
     */
    private volatile static byte bleConnRetryCount = 0;
    private volatile static boolean isOldFw = false;

    /**
     * Largest write payload in bytes: 20 by default, then granted MTU minus 3; in
     * write-command-with-ACK mode one of these bytes carries the sequence number.
     */
    private volatile static int pktSize = 20;

    /**
     * Public connection flags: BLE connected after STATE_CONNECTED, FDC connected after the client
     * config write completes; all are cleared on STATE_DISCONNECTED.
     */
    public volatile static boolean isFDCConnected = false;
    public volatile static boolean isBLEConnected = false;
    public volatile static boolean isRemoteEnabled = false;

    /**
     * Human-readable copies of the server config fields, filled in by onCharacteristicRead and
     * cleared on disconnect.
     */
    public volatile static String fdcServerVersionString = "";
    public volatile static String fdcServerTxConfigString = "";
    public volatile static String fdcServerRxConfigString = "";

    /**
     * 24-bit peer version made from bytes 0..2 of the server config; it decides remote-mode
     * eligibility and the accepted ack formats.
     */
    private volatile static long remote_version;

    private static boolean isRemoteModeRequested = false;

    /**
     * Fields decoded from bytes 3 and 4 of the server config: receive and transmit modes, and how
     * many packets may pass in each direction before an ack is due.
     */
    private volatile static byte fdcRxConfig;
    private volatile static byte fdcTxConfig;
    private volatile static byte maxRxPktCountPerAck;
    private volatile static byte maxTxPktCountPerAck;

    private static BluetoothGatt mBluetoothGatt;
    private  static int writeCharRetryCount = 0;
    private  static int readCharRetryCount = 0;

    /**
     * Receive pipe: GATT callbacks write into rxDataOutputStream, and callers read the public
     * input end, normally through readData.
     */
    public static final PipedInputStream rxDataInputStream = new PipedInputStream(BUF_SIZE);
    private static final PipedOutputStream rxDataOutputStream = new PipedOutputStream();

    /**
     * Transmit pipe: writeData writes into txDataOutputStream, and sendTxDataToPeerDevice reads
     * the input end in packet-sized chunks.
     */
    public static final PipedInputStream txDataInputStream = new PipedInputStream(BUF_SIZE);
    private static final PipedOutputStream txDataOutputStream = new PipedOutputStream();

    /**
     * Kept as bytes and masked to 4 bits when used; when the byte overflows from 127 to -128 the
     * low nibble goes 15 to 0, so the 0..15 cycle is unbroken.
     */
    private volatile static byte txSeqNo;
    private volatile static byte rxSeqNo;
    private volatile static byte rxCountForAck;

    private volatile static byte txCountForAck;
    /**
     * Gate for the transmit pump: TXOK lets the next packet go, BUSY waits for the write or ack
     * result, STOP means the peer set the pause bit. Written under lock from callbacks and retry
     * tasks.
     */
    private volatile static byte txStatus;
    private static final Object txStLock = new Object();
    /**
     * Set once the transmit pump timer has been started; nothing in the shown code clears it, so
     * the pump runs for the life of the process.
     */
    private static volatile boolean writeDataFlag = false;

    private final static int TX_STATUS_TXOK                            = 1;
    private final static int TX_STATUS_BUSY                            = 2;
    private final static int TX_STATUS_STOP                            = 3;

    /**
     * Period of the transmit pump and of the delayed retry in sendRxAckToPeerDevice, in
     * milliseconds.
     */
    private final static long TX_TIMER_DELAY    = 15;

    /**
     * Scan filters applied to both scan paths: results weaker than filter_rssi dBm are dropped,
     * and when filter_name is true so are devices with no name.
     */
    private static boolean filter_name = false;
    private static int filter_rssi = -100;

    /**
     * Single callback object passed to every connectGatt call, so all connections and reconnects
     * report into the same static state.
     */
    private final static BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.debug("status =  " + status + " newState = " + newState);
            synchronized (lock) {
                // These error statuses close the current GATT object and, while a connect is in
                // progress, reconnect 250 ms later. With bleConnRetryCount starting at 0, the
                // check passes for counts 0..9, so there are ten reconnects; the eleventh failure
                // broadcasts BLE_DISCONNECTED and stops.
                if (status == CONN_ERROR) {
                    if (checkBluetoothConnectPermission() == false) {
                        return;
                    }
                    Log.debug("CONN_ERROR : mBluetoothGatt.close();");
                    mBluetoothGatt.close();
                    if (BLEConnectStatus == true) {
                        if (bleConnRetryCount++ < 10) {
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (checkBluetoothConnectPermission() == false) {
                                        return;
                                    }
                                    // Replaces mBluetoothGatt with the new connection handle; its
                                    // state changes come back into this same callback.
                                    mBluetoothGatt = peerDevice.connectGatt(context, false, mGattCallback);
                                }
                            }, 250);
                        } else {
                            BLEConnectStatus = false;
                            Intent intent = new Intent(FDC_INTENT_STR_BLE_DISCONNECTED);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                    return;
                }
                if (status == 257) {
                    // Reconnect after a short delay; the new state is still handled below.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (checkBluetoothConnectPermission() == false) {
                                return;
                            }
                            mBluetoothGatt = peerDevice.connectGatt(context, false, mGattCallback);
                        }
                    }, 250);
                } else if (status == GATT_CONN_TERMINATE_LOCAL_HOST) {
                    Log.debug("GATT_CONN_TERMINATE_LOCAL_HOST : mBluetoothGatt.close();");
                    mBluetoothGatt.close();
                    if (BLEConnectStatus == true) {
                        if (bleConnRetryCount++ < 10) {
                            System.out.println("retry connectGatt RetryCount = " + bleConnRetryCount);
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    mBluetoothGatt = peerDevice.connectGatt(context, false, mGattCallback);
                                }
                            }, 250);
                        } else {
                            BLEConnectStatus = false;
                            Intent intent = new Intent(FDC_INTENT_STR_BLE_DISCONNECTED);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                    return;
                }
                // Error statuses have already returned, so this switch handles a plain state
                // change or the status-257 case.
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED: {
                        System.out.println("status =  " + "STATE_CONNECTED");
                        mBluetoothGatt = gatt;
                        // With no GATT object, a timer checks again after 250 ms and either
                        // reconnects or, if a handle has appeared meanwhile, runs the same
                        // MTU-then-discovery sequence as the normal branch.
                        if (mBluetoothGatt == null) {
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (mBluetoothGatt == null) {
                                        if (checkBluetoothConnectPermission() == false) {
                                            return;
                                        }
                                        mBluetoothGatt = peerDevice.connectGatt(context, false, mGattCallback);
                                    } else {
                                        pktSize = 20;
                                        isBLEConnected = true;
                                        // On API 21+ the MTU request is sent 1.5 s after
                                        // connecting. If the request cannot be queued, services
                                        // are discovered at once; otherwise a fallback timer
                                        // discovers them unless onMtuChanged cancels it first and
                                        // discovers them itself.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                            new Timer().schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    if (mBluetoothGatt != null) {
                                                        if (checkBluetoothConnectPermission() == false) {
                                                            return;
                                                        }
                                                        if (mBluetoothGatt.requestMtu(REQUEST_MTU_SIZE) == false) {
                                                            android.util.Log.d("requestMtu", "false");
                                                            mBluetoothGatt.discoverServices();
                                                        } else {
                                                            android.util.Log.d("requestMtu", "true");
                                                            requestMtuTimeoutTimer = new Timer();
                                                            requestMtuTimeoutTimer.schedule(new TimerTask() {
                                                                @Override
                                                                public void run() {
                                                                    if (checkBluetoothConnectPermission() == false) {
                                                                        return;
                                                                    }
                                                                    mBluetoothGatt.discoverServices();
                                                                }
                                                            }, 6500);
                                                        }
                                                    }
                                                }
                                            }, 1500);
                                        } else {
                                            mBluetoothGatt.discoverServices();
                                        }
                                    }
                                }
                            }, 250);
                        } else {
                            System.out.println("STATE_CONNECTED");
                            // The link is up, so the reconnect budget starts again from zero for
                            // the next failure.
                            bleConnRetryCount = 0;
                            pktSize = 20;
                            isBLEConnected = true;
                            // Same sequence as the null-handle branch, but the fallback waits 10 s
                            // and checks for a null handle before discovering.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (mBluetoothGatt != null) {
                                            if (checkBluetoothConnectPermission() == false) {
                                                return;
                                            }
                                            if (mBluetoothGatt.requestMtu(REQUEST_MTU_SIZE) == false) {
                                                mBluetoothGatt.discoverServices();
                                            } else {
                                                requestMtuTimeoutTimer = new Timer();
                                                requestMtuTimeoutTimer.schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        if (checkBluetoothConnectPermission() == false) {
                                                            return;
                                                        }
                                                        if (mBluetoothGatt != null)
                                                            mBluetoothGatt.discoverServices();
                                                    }
                                                }, 10000);
                                            }
                                        }
                                    }
                                }, 1500);
                            } else {
                                mBluetoothGatt.discoverServices();
                            }
                        }
                        break;
                    }
                    case BluetoothProfile.STATE_DISCONNECTED: {
                        System.out.println("STATE_DISCONNECTED");
                        // Pending retry and timeout tasks are cancelled first so none of them runs
                        // against the GATT object about to be closed.
                        if (readCharTimer != null) {
                            readCharTimer.cancel();
                            readCharTimer = null;
                        }
                        if (writeCharTimer != null) {
                            writeCharTimer.cancel();
                            writeCharTimer = null;
                        }

                        if (requestMtuTimeoutTimer != null) {
                            requestMtuTimeoutTimer.cancel();
                            requestMtuTimeoutTimer = null;
                        }

                        if (connectTimeoutTimer != null) {
                            connectTimeoutTimer.cancel();
                            connectTimeoutTimer = null;
                        }

                        // Teardown and broadcasts happen only while a GATT object is held; if
                        // mBluetoothGatt is already null, this event leaves the flags and handles
                        // as they are.
                        if (mBluetoothGatt != null) {
                            // The service cache is cleared before close so the next connection
                            // discovers services again instead of reusing stale handles.
                            refreshDeviceCache(mBluetoothGatt);
                            Log.debug("STATE_DISCONNECTED : mBluetoothGatt.close();");
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                            // Up to three broadcasts, each chosen by the flags before they are
                            // cleared: BLE_DISCONNECTED if the link had come up,
                            // FDC_FAIL_TO_CONNECT if a connect was in progress but the handshake
                            // never finished, and FDC_DISCONNECTED if it had finished.
                            if (isBLEConnected == true) {
                                Intent intent = new Intent(FDC_INTENT_STR_BLE_DISCONNECTED);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                            if (isFDCConnected == false && BLEConnectStatus == true) {
                                Intent intent = new Intent(FDC_INTENT_STR_FDC_FAIL_TO_CONNECT);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                BLEConnectStatus = false;
                            }
                            if (isFDCConnected == true) {
                                Intent intent = new Intent(FDC_INTENT_STR_FDC_DISCONNECTED);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                            // Everything learned on this connection is dropped, so a later connect
                            // has to repeat discovery and the handshake.
                            isFDCConnected = false;
                            isBLEConnected = false;
                            isRemoteEnabled = false;
                            fdcServerVersionString = "";
                            fdcServerTxConfigString = "";
                            fdcServerRxConfigString = "";
                            FCLFDCVersionConfigClientChar = null;
                            FCLFDCVersionConfigServerChar = null;
                            FCLFDCRxNotifChar = null;
                            FCLFDCRxIndicationChar = null;
                            FCLFDCTxWriteChar = null;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            System.out.println("onServicesDiscovered status = " + status);
            synchronized (lock) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Cleared first so an indication handle from an earlier connection is not
                    // reused when this discovery does not find one.
                    FCLFDCRxIndicationChar = null;
                    for (BluetoothGattService gattService : gatt.getServices()) {
                        // Only characteristics inside the data service are captured; matching
                        // characteristics of other services are ignored.
                        if (gattService.getUuid().toString().equals(FCL_FDC_SERVICE_UUID_STR)) {
                            for (BluetoothGattCharacteristic bleGattChar : gattService.getCharacteristics()) {
                                System.out.println(bleGattChar.getUuid().toString());
                                if (bleGattChar.getUuid().toString().equals(FCL_FDC_VERSION_CONFIG_SERVER_CHAR_UUID_STR)) {
                                    FCLFDCVersionConfigServerChar = bleGattChar;
                                    android.util.Log.d("Server Config", FCLFDCVersionConfigServerChar.toString());
                                } else if (bleGattChar.getUuid().toString().equals(FCL_FDC_VERSION_CONFIG_CLIENT_CHAR_UUID_STR)) {
                                    FCLFDCVersionConfigClientChar = bleGattChar;
                                } else if (bleGattChar.getUuid().toString().equals(FCL_FDC_RX_NOTIFICATION_CHAR_UUID_STR)) {
                                    FCLFDCRxNotifChar = bleGattChar;
                                } else if (bleGattChar.getUuid().toString().equals(FCL_FDC_RX_INDICATION_CHAR_UUID_STR)) {
                                    FCLFDCRxIndicationChar = bleGattChar;
                                } else if (bleGattChar.getUuid().toString().equals(FCL_FDC_TX_WRITE_CHAR_UUID_STR)) {
                                    FCLFDCTxWriteChar = bleGattChar;
                                }
                            }
                        }
                    }
                }
                // With no server config characteristic the handshake does not go on from here, and
                // nothing else is started.
                if (FCLFDCVersionConfigServerChar != null) {
                    if (checkBluetoothConnectPermission() == false) {
                        return;
                    }
                    // In old-firmware mode an unbonded peer is bonded first: initStatus becomes
                    // INIT_STATUS_BONDING and createBond runs 1 s later. The bond-state receiver
                    // then calls connectGatt once the bond exists, and the new connection comes
                    // back here already bonded.
                    if (isOldFw) {
                        if (peerDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            initStatus = INIT_STATUS_WAIT_READ_VERSION_CONFIG_SERVER_CHAR_COMPLETE;
                            readCharWithRetry(FCLFDCVersionConfigServerChar);
                        } else {
                            initStatus = INIT_STATUS_BONDING;
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (checkBluetoothConnectPermission() == false) {
                                        return;
                                    }
                                    peerDevice.createBond();
                                }
                            }, 1000);
                        }
                    } else {
                        initStatus = INIT_STATUS_WAIT_READ_VERSION_CONFIG_SERVER_CHAR_COMPLETE;
                        readCharWithRetry(FCLFDCVersionConfigServerChar);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            super.onCharacteristicRead(gatt, characteristic, value, status);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                FCLBluetoothLE.onCharacteristicRead(gatt, characteristic, value, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            super.onCharacteristicChanged(gatt, characteristic, value);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                FCLBluetoothLE.onCharacteristicChanged(gatt, characteristic, value);
            }
        }

        @Override
        @Deprecated
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                FCLBluetoothLE.onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
            }
        }

        @Override
        @Deprecated
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                FCLBluetoothLE.onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            synchronized (lock) {
                 // Writing the client config is the last handshake step: retry state and the
                 // connect timeout are cleared, both sequence counters and ack counts start at
                 // zero, transmission is allowed, and FDC_CONNECTED is broadcast.
                 if (characteristic.equals(FCLFDCVersionConfigClientChar)) {
                     System.out.println("FDC CONNECT!!!");
                     writeCharRetryCount = 0;
                     Log.info("writeCharRetryCount Measurement Start");
                     startTimeForWriteCharRetry = System.currentTimeMillis();
                     if (writeCharTimer != null) {
                         writeCharTimer.cancel();
                         writeCharTimer = null;
                     }
                     if (connectTimeoutTimer != null) {
                         connectTimeoutTimer.cancel();
                         connectTimeoutTimer = null;
                     }
                     isFDCConnected = true;
                     txSeqNo = 0;
                     txCountForAck = 0;
                     txStatus = TX_STATUS_TXOK;
                     rxSeqNo = 0;
                     rxCountForAck = 0;
                     Log.info("rxCountForAck Measurement Start");
                     startTimeForRxCountForAck = System.currentTimeMillis();
                     initStatus = INIT_STATUS_FDC_CONNECTED;
                     Intent intent = new Intent(FDC_INTENT_STR_FDC_CONNECTED);
                     LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                 } else if(characteristic.equals(FCLFDCTxWriteChar)){
                     writeCharRetryCount = 0;
                     Log.info("writeCharRetryCount Measurement Start");
                     startTimeForWriteCharRetry = System.currentTimeMillis();
                     if (writeCharTimer != null) {
                         writeCharTimer.cancel();
                         writeCharTimer = null;
                     }
                     if (fdcTxConfig == FDC_TX_CONFIG_WRITE_CMD_ACK) {
                         txCountForAck++;
                         if (txCountForAck >= maxTxPktCountPerAck) {
                             txStatus = TX_STATUS_BUSY;
                             txCountForAck = 0;
                             if (checkBluetoothConnectPermission() == false) {
                                 return;
                             }
                             Log.debug("onCharacteristicWrite : readChar:TxWrite");
                             if (mBluetoothGatt.readCharacteristic(FCLFDCTxWriteChar) == false) {
                                 readCharWithRetry(FCLFDCTxWriteChar);
                             }
                         } else {
                             txStatus = TX_STATUS_TXOK;
                         }
                     } else {
                         txStatus = TX_STATUS_TXOK;
                     }
                 } else if(characteristic.equals(FCLFDCRxNotifChar)){
                     writeCharRetryCount = 0;
                     Log.info("writeCharRetryCount Measurement Start");
                     startTimeForWriteCharRetry = System.currentTimeMillis();
                     if (writeCharTimer != null) {
                         writeCharTimer.cancel();
                         writeCharTimer = null;
                     }
                     txStatus = TX_STATUS_TXOK;
                 }
             }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            synchronized (lock) {
                // Step one of the handshake: once indication is enabled, notification is enabled
                // on the RX notification characteristic with a fresh retry budget.
                if (initStatus == INIT_STATUS_WAIT_RX_INDICATION_COMPLETE) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        initStatus = INIT_STATUS_WAIT_RX_NOTIFICATION_COMPLETE;
                        retryCount = 0;
                        if (checkBluetoothConnectPermission() == false) {
                            return;
                        }
                        gatt.setCharacteristicNotification(FCLFDCRxNotifChar, true);
                        writeDescriptor(gatt, FCLFDCRxNotifChar.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else if (status == CONN_ERROR) {
                        initStatus = INIT_STATUS_BONDED;
                        peerDevice.createBond();
                    } else {
                        // Other failures repeat the same descriptor write; after two repeats the
                        // code falls back to bonding.
                        if (retryCount++ < 2) {
                            initStatus = INIT_STATUS_WAIT_RX_INDICATION_COMPLETE;
                            gatt.setCharacteristicNotification(FCLFDCRxIndicationChar, true);
                            writeDescriptor(gatt, FCLFDCRxIndicationChar.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        } else {
                            initStatus = INIT_STATUS_BONDED;
                            peerDevice.createBond();
                        }
                    }
                } else if (initStatus == INIT_STATUS_WAIT_RX_NOTIFICATION_COMPLETE) {
                    // Notification is enabled, so the client config is written with a write
                    // request; its completion in onCharacteristicWrite marks the channel
                    // connected.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        initStatus = INIT_STATUS_WAIT_WRITE_VERSION_CONFIG_CLIENT_CHAR_COMPLETE;
                        writeCharacteristic(gatt, FCLFDCVersionConfigClientChar, versionConfigClient, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        if (retryCount++ < 2) {
                            initStatus = INIT_STATUS_WAIT_RX_NOTIFICATION_COMPLETE;
                            gatt.setCharacteristicNotification(FCLFDCRxNotifChar, true);
                            writeDescriptor(gatt, FCLFDCRxNotifChar.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else {
                            // When notification cannot be enabled, initStatus becomes
                            // INIT_STATUS_BONDING so the bond-state receiver will reconnect once
                            // bonding finishes; the handle is dropped here first.
                            initStatus = INIT_STATUS_BONDING;
                            mBluetoothGatt = null;
                            peerDevice.createBond();
                        }
                    }
                } else if (initStatus == INIT_STATUS_WAIT_DISCONNECT1) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (FCLFDCRxIndicationChar != null) {
                            initStatus = INIT_STATUS_WAIT_DISCONNECT2;
                            mBluetoothGatt.setCharacteristicNotification(FCLFDCRxIndicationChar, false);
                            writeDescriptor(gatt, FCLFDCRxIndicationChar.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        }
                    } else {
                        if (FCLFDCRxNotifChar != null) {
                            initStatus = INIT_STATUS_WAIT_DISCONNECT1;
                            mBluetoothGatt.setCharacteristicNotification(FCLFDCRxNotifChar, false);
                            writeDescriptor(gatt, FCLFDCRxNotifChar.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                       }
                    }
                } else if (initStatus == INIT_STATUS_WAIT_DISCONNECT2) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mBluetoothGatt.disconnect();
                    } else {
                        if (FCLFDCRxIndicationChar != null) {
                            initStatus = INIT_STATUS_WAIT_DISCONNECT2;
                            mBluetoothGatt.setCharacteristicNotification(FCLFDCRxIndicationChar, false);
                            writeDescriptor(gatt, FCLFDCRxIndicationChar.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        }
                    }
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (requestMtuTimeoutTimer != null) {
                requestMtuTimeoutTimer.cancel();
                requestMtuTimeoutTimer = null;
            }
            if (isFDCConnected == false) {
                pktSize = mtu - 3;
                if (checkBluetoothConnectPermission() == false) {
                    return;
                }
                gatt.discoverServices();
            } else {
                Log.info("Mtu changed during FDC connection! Skipped discoverServices().");
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt,
                int status) {
            super.onReliableWriteCompleted(gatt, status);
        }
    };

    /**
     * Guard the scan result stores: when relock is free a result updates the main store, and when
     * another thread holds it the result goes into the Sub store under relock2, so the scan
     * callback never waits on relock.
     */
    public Lock relock = new ReentrantLock();
    public Lock relock2 = new ReentrantLock();

    /**
     * Default Constructor
     */

    private FCLBluetoothLE() {

    }

    /**
     * Singleton pattern implementation
     *
     * @return instance of FCLBluetoothLE
     */
    public static FCLBluetoothLE getInstance(Context context) {
        synchronized (lockContext) {
            if (FCLBluetoothLE.context == null) {
                FCLBluetoothLE.context = context;
                mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Reconnects after bonding only while a connect is pending and initStatus
                        // is not INIT_STATUS_BONDED; connectGatt sets that state, so ordinary bond
                        // changes during a plain connect are ignored.
                        if (initStatus == INIT_STATUS_BONDED) {
                            return;
                        }
                        if (peerDevice == null) {
                            return;
                        }
                        final String action = intent.getAction();
                        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                            if (checkBluetoothConnectPermission() == false) {
                                return;
                            }
                            if (peerDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                                mBluetoothGatt = peerDevice.connectGatt(context, false, mGattCallback);
                            }
                        }

                    }
                };
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), 0x4);
                } else {
                    context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                }
                // Each pipe may be connected only once; this runs inside the first-call branch, so
                // it is not repeated.
                try {
                    rxDataInputStream.connect(rxDataOutputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    txDataInputStream.connect(txDataOutputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Receive callbacks broadcast only above 250 or 100 buffered bytes, so this poll
                // makes sure smaller leftovers are announced too.
                new Timer().scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (readBytesAvailableStatic() != 0) {
                            Intent intent = new Intent(FDC_INTENT_STR_FDC_DATA_RECEIVED);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                }, 0, 500);
            }
        }

        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run, because the broadcasts and permission
     * checks need the stored context.
     */
    public static FCLBluetoothLE getInstance() {
        if (context == null) {
            return null;
        }
        return instance;
    }

    public static void setFilterName(boolean flag) {
        filter_name = flag;

    }

    public static void setFilterRssi(int rssi) {
        filter_rssi = rssi;

    }

    /**
     * Appends received payload to the receive pipe; flush wakes a reader waiting on
     * rxDataInputStream. Dropped entirely once the permission flag is set.
     */
    private static void writeRxData(byte[] data) {
        if (isBLEMissingPermission == true) {
            return;
        }
        try {
            rxDataOutputStream.write(data, 0, data.length);
            rxDataOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeRxData(byte[] data, int off, int len) {
        if (isBLEMissingPermission == true) {
            return;
        }
        try {
            rxDataOutputStream.write(data, off, len);
            rxDataOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Before API 31 there is no runtime BLUETOOTH_CONNECT permission, so the check passes. Each
     * failed check sets the flag and sends a MISSING_PERMISSION broadcast, so callers should stop
     * at the first false.
     */
    public static boolean checkBluetoothConnectPermission() {
        boolean isPermitted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            isPermitted = (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
            if (isPermitted == false) {
                isBLEMissingPermission = true;
                Intent intent = new Intent(FDC_INTENT_STR_BLE_MISSING_PERMISSION);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
        return isPermitted;
    }

    /**
     * API 33 passes the value in the call; older versions store it on the descriptor first. The
     * result is not returned, so callers find out only through onDescriptorWrite.
     */
    public static void writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkBluetoothConnectPermission() == false) {
                return;
            }
            gatt.writeDescriptor(descriptor, value);
        } else {
            descriptor.setValue(value);
            gatt.writeDescriptor(descriptor);
        }
    }
    /**
     * True means the write was queued: on API 33+ the int status must equal GATT_SUCCESS, on older
     * versions the boolean is passed through. Callers use false to start writeCharWithRetry.
     */
    public static boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkBluetoothConnectPermission() == false) {
                return false;
            }
            return (gatt.writeCharacteristic(characteristic, value, writeType) == BluetoothGatt.GATT_SUCCESS);
        } else {
            characteristic.setWriteType(writeType);
            characteristic.setValue(value);
            return gatt.writeCharacteristic(characteristic);
        }
    }

    public static void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        synchronized (lock) {
            // A failed read of the server config ends the attempt with a disconnect if the link is
            // up; failed reads of other characteristics are not acted on here.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.equals(FCLFDCVersionConfigServerChar)) {
                    readCharRetryCount = 0;
                    if (readCharTimer != null) {
                        readCharTimer.cancel();
                        readCharTimer = null;
                    }
                    if (isBLEConnected == true)
                        getInstance().disconnect();
                }
            } else if (characteristic.equals(FCLFDCVersionConfigServerChar)) {
                readCharRetryCount = 0;
                if (readCharTimer != null) {
                    readCharTimer.cancel();
                    readCharTimer = null;
                }
                // The config record needs at least 8 bytes; a shorter one returns without
                // advancing initStatus.
                if (value.length < 8) {
                    return;
                }
                // Bytes 0..2 form the version, e.g. 01 00 04 gives 0x010004; the same bytes give
                // "01.00.04" in fdcServerVersionString.
                remote_version = ((int) value[0] << 16) + ((int) value[1] << 8) + (int) value[2];
                // Byte 3 0x21 gives receive mode 1 (notification) and transmit mode 2 (write
                // command with ACK); byte 4 0x44 allows 4 packets per ack in each direction.
                fdcRxConfig = (byte) (value[3] & 0x0f);
                fdcTxConfig = (byte) (value[3] >> 4);
                maxRxPktCountPerAck = (byte) (value[4] & 0x0f);
                maxTxPktCountPerAck = (byte) (value[4] >> 4);

                // Byte 6 of the peer's record is compared with INIT_STATUS_BONDING below to decide
                // whether to enable indication without checking the local bond state.
                final byte initStatusBak = value[6];

                fdcServerVersionString = String.format("%02x.%02x.%02x", value[0], value[1], value[2]);
                switch (fdcTxConfig) {
                    case FDC_TX_CONFIG_WRITE_REQUEST:
                        fdcServerTxConfigString = String.format("%d [Write Request]", fdcTxConfig);
                        break;
                    case FDC_TX_CONFIG_WRITE_CMD:
                        fdcServerTxConfigString = String.format("%d [Write Command]", fdcTxConfig);
                        break;
                    case FDC_TX_CONFIG_WRITE_CMD_ACK:
                        fdcServerTxConfigString = String.format("%d [Write Command (ACK)]", fdcTxConfig);
                        break;
                    default:
                        fdcServerTxConfigString = "";
                }

                switch (fdcRxConfig) {
                    case FDC_RX_CONFIG_INDICATION:
                        fdcServerRxConfigString = String.format("%d [Indication]", fdcRxConfig);
                        break;
                    case FDC_RX_CONFIG_NOTIFICATION:
                        fdcServerRxConfigString = String.format("%d [Notification]", fdcRxConfig);
                        break;
                    case FDC_RX_CONFIG_NOTIFICATION_ACK:
                        fdcServerRxConfigString = String.format("%d [Notification (ACK)]", fdcRxConfig);
                        break;
                    default:
                        fdcServerRxConfigString = "";
                }

                // Remote mode needs both a peer version of at least 0x010001 and a request for it;
                // the result is sent to the peer in byte 7 of the client config.
                if ((remote_version < 0x10001) || (isRemoteModeRequested == false)){
                    isRemoteEnabled = false;
                    versionConfigClient[7] = 0x00;
                } else {
                    isRemoteEnabled = true;
                    versionConfigClient[7] = (byte) 0x10;
                }

                // When the peer reports 1 in byte 6, indication is enabled at once. Otherwise it
                // is enabled only if the device is already bonded; if not, createBond runs, and
                // the receiver reconnects after bonding, because initStatus is no longer
                // INIT_STATUS_BONDED.
                if (initStatusBak == INIT_STATUS_BONDING) {
                    initStatus = INIT_STATUS_WAIT_RX_INDICATION_COMPLETE;
                    retryCount = 0;
                    if (checkBluetoothConnectPermission() == false) {
                        return;
                    }
                    gatt.setCharacteristicNotification(FCLFDCRxIndicationChar, true);
                    writeDescriptor(gatt, FCLFDCRxIndicationChar.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else if (FCLFDCRxIndicationChar != null) {
                    initStatus = INIT_STATUS_WAIT_RX_INDICATION_COMPLETE;
                    retryCount = 0;
                    if (peerDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        gatt.setCharacteristicNotification(FCLFDCRxIndicationChar, true);
                        writeDescriptor(gatt, FCLFDCRxIndicationChar.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    } else {
                        peerDevice.createBond();
                    }
                }
            } else if (characteristic.equals(FCLFDCTxWriteChar)) {
                readCharRetryCount = 0;
                if (readCharTimer != null) {
                    readCharTimer.cancel();
                    readCharTimer = null;
                }
                if (value.length > 0) {
                    // While paused, the characteristic is read again until a read shows the pause
                    // bit cleared; then transmission resumes.
                    if (txStatus == TX_STATUS_STOP) {
                        if ((value[0] & FDC_PAUSE_BIT) != 0) {
                            Log.info("PAUSE!!!!!");
                            if (mBluetoothGatt.readCharacteristic(FCLFDCTxWriteChar) == false) {
                                readCharWithRetry(FCLFDCTxWriteChar);
                            }
                        } else {
                            txStatus = TX_STATUS_TXOK;
                        }
                    } else {
                        if ((value[0] & FDC_ACK_BIT) != 0) {
                            // The ack should name the sequence before txSeqNo. E.g. after packets
                            // 0..3 txSeqNo is 4; an ack byte 0x13 gives (0x13 + 1) & 0x0f = 4 and
                            // is accepted. Peers older than 0x010004 may also send 0x14 (equal to
                            // txSeqNo). Any other value disconnects.
                            if ((((value[0] + 0x01) & 0x0f) != (txSeqNo & 0x0f))
                                    && ((remote_version >= 0x00010004) || (((value[0] + 0x00) & 0x0f) != (txSeqNo & 0x0f)))) {
                                mBluetoothGatt.disconnect();
                            } else {
                                ackWaitCount = 0;
                            }
                            if ((value[0] & FDC_PAUSE_BIT) != 0) {
                                System.out.println("PAUSE!!!!!");
                                txStatus = TX_STATUS_STOP;
                                if (mBluetoothGatt.readCharacteristic(FCLFDCTxWriteChar) == false) {
                                    readCharWithRetry(FCLFDCTxWriteChar);
                                }
                            } else {
                                txStatus = TX_STATUS_TXOK;
                            }
                        } else {
                            // A read without the ACK bit means the peer has not acked yet, so
                            // polling goes on.
                            if (mBluetoothGatt.readCharacteristic(FCLFDCTxWriteChar) == false) {
                                readCharWithRetry(FCLFDCTxWriteChar);
                            }
                        }
                    }
                } else {
                    ackWaitCount++;
                    Log.info("onCharRead : " + ackWaitCount);
                    if (ackWaitCount >= 10) {
                        byte[] ackByteData= {0};
                        ackWaitCount = 0;
                        if (writeCharacteristic(mBluetoothGatt, FCLFDCTxWriteChar, ackByteData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == false) {
                            writeCharWithRetry(FCLFDCTxWriteChar, ackByteData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        }
                    } else {
                        if (mBluetoothGatt.readCharacteristic(FCLFDCTxWriteChar) == false) {
                            readCharWithRetry(FCLFDCTxWriteChar);
                        }
                    }
                }
            }
        }
    }

    public static void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        synchronized (lock) {
            if (characteristic.equals(FCLFDCRxNotifChar)) {
                switch (fdcRxConfig) {
                    // In plain notification mode the whole value is payload; a broadcast goes out
                    // once more than 250 bytes are waiting.
                    case FDC_RX_CONFIG_NOTIFICATION: {
                        if (value.length > 0) {
                            writeRxData(value);
                            if (readBytesAvailableStatic() > 250) {
                                Intent intent = new Intent(FDC_INTENT_STR_FDC_DATA_RECEIVED);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                        break;
                    }
                    // In ACK mode byte 0 holds the sequence number and the rest is payload; a
                    // one-byte packet carries no payload and is ignored. A packet whose sequence
                    // differs from rxSeqNo is dropped with no ack, so the peer sees no progress.
                    case FDC_RX_CONFIG_NOTIFICATION_ACK: {
                        if (value.length == 0) {
                            break;
                        }
                        if (value.length > 1) {
                            int rxSno = (int) value[0];
                            Log.debug("SeqNo:" + rxSno);
                            rxSno = rxSno & FDC_SEQ_NO_MASK;
                            if (rxSno == (rxSeqNo & FDC_SEQ_NO_MASK)) {
                                writeRxData(value, 1, value.length - 1);
                                if (readBytesAvailableStatic() > 250) {
                                    Intent intent = new Intent(FDC_INTENT_STR_FDC_DATA_RECEIVED);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }
                                rxSeqNo++;
                                rxCountForAck++;
                                // After maxRxPktCountPerAck accepted packets an ack naming the
                                // last one is sent; e.g. with a limit of 4, after packet 3 the ack
                                // byte is 0x13. sendRxAckToPeerDevice resets the count.
                                if (rxCountForAck >= maxRxPktCountPerAck) {
                                    rxAck[0] = (byte) ((byte) rxSno | FDC_ACK_BIT);
                                    sendRxAckToPeerDevice();
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (characteristic.equals(FCLFDCRxIndicationChar)) {
                if (value.length > 0) {
                    writeRxData(value);
                    if (readBytesAvailableStatic() > 100) {
                        Intent intent = new Intent(FDC_INTENT_STR_FDC_DATA_RECEIVED);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * Bytes waiting in the transmit pipe, checked under txStLock so it agrees with writeData and
     * the pump; returns 0 if the pipe reports an error.
     */
    private static int readTxBytesAvailableStatic() {
        int readTxBytesAvailable = 0;
        synchronized (txStLock) {
            try {
                readTxBytesAvailable = txDataInputStream.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTxBytesAvailable;
    }

    /**
     * Transmit pump, called every 15 ms by the writeData timer. Each tick sends at most one
     * packet, and only while txStatus allows it; the status changes to TXOK happen in the write,
     * read and retry callbacks.
     */
    private static void sendTxDataToPeerDevice() {
        if (isBLEMissingPermission == true) {
            return;
        }
        synchronized (lock) {
            synchronized (txStLock) {
                switch (fdcTxConfig) {
                    // With write requests the pump stays BUSY until onCharacteristicWrite reports
                    // the packet written.
                    case FDC_TX_CONFIG_WRITE_REQUEST: {
                        if (txStatus == TX_STATUS_BUSY) {
                            break;
                        }
                        int readTxBytesAvailable = readTxBytesAvailableStatic();
                        if (readTxBytesAvailable == 0) {
                            break;
                        }
                        // A packet carries at most pktSize bytes; e.g. with 50 bytes waiting and
                        // pktSize 20, this tick sends 20 and later ticks send 20 and then 10.
                        if (readTxBytesAvailable > pktSize) {
                            readTxBytesAvailable = pktSize;
                        }
                        final byte[] sendData = new byte[readTxBytesAvailable];
                        try {
                            int ret;
                            ret = txDataInputStream.read(sendData, 0, readTxBytesAvailable);
                            if (ret < 0) {
                                android.util.Log.d("FDC_TX_CONFIG_WRITE_REQ", "read ret:" + Integer.toString(ret));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        txStatus = TX_STATUS_BUSY;
                        if (FCLFDCTxWriteChar != null) {
                            if (writeCharacteristic(mBluetoothGatt, FCLFDCTxWriteChar, sendData, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == false) {
                                writeCharWithRetry(FCLFDCTxWriteChar, sendData, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            }
                        }
                        break;
                    }
                    // Same chunking with write-without-response; txStatus goes back to TXOK in
                    // onCharacteristicWrite.
                    case FDC_TX_CONFIG_WRITE_CMD: {
                        if (txStatus == TX_STATUS_BUSY) {
                            break;
                        }
                        int readTxBytesAvailable = readTxBytesAvailableStatic();
                        if (readTxBytesAvailable == 0) {
                            break;
                        }
                        if (readTxBytesAvailable > pktSize) {
                            readTxBytesAvailable = pktSize;
                        }
                        final byte[] sendData = new byte[readTxBytesAvailable];
                        try {
                            int ret;
                            ret = txDataInputStream.read(sendData, 0, readTxBytesAvailable);
                            if (ret < 0) {
                                android.util.Log.d("FDC_TX_CONFIG_WRITE_CMD", "read ret:" + Integer.toString(ret));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        txStatus = TX_STATUS_BUSY;
                        if (writeCharacteristic(mBluetoothGatt, FCLFDCTxWriteChar, sendData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == false) {
                            writeCharWithRetry(FCLFDCTxWriteChar, sendData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        }
                        break;
                    }
                    // ACK mode also holds back while the peer has paused transmission.
                    case FDC_TX_CONFIG_WRITE_CMD_ACK: {
                        if ((txStatus == TX_STATUS_BUSY) || (txStatus == TX_STATUS_STOP)) {
                            break;
                        }
                        int readTxBytesAvailable = readTxBytesAvailableStatic();
                        if (readTxBytesAvailable == 0) {
                            break;
                        }
                        // One byte is kept for the sequence number, so with pktSize 20 a packet is
                        // 1 sequence byte plus up to 19 payload bytes.
                        if (readTxBytesAvailable > (pktSize - 1)) {
                            readTxBytesAvailable = pktSize - 1;
                        }
                        final byte[] sendData = new byte[readTxBytesAvailable + 1];
                        // The packet's sequence is the low nibble of txSeqNo, which then moves on;
                        // the ack check compares against the incremented value.
                        sendData[0] = (byte) (txSeqNo++ & 0x0f);
                        try {
                            int ret;
                            ret = txDataInputStream.read(sendData, 1, readTxBytesAvailable);
                            if (ret < 0) {
                                android.util.Log.d("FDC_TX_CONF_WT_CMD_ACK", "read ret:" + Integer.toString(ret));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        txStatus = TX_STATUS_BUSY;
                        if (writeCharacteristic(mBluetoothGatt, FCLFDCTxWriteChar, sendData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == false) {
                            writeCharWithRetry(FCLFDCTxWriteChar, sendData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends the receive ack only when the link is idle; if a transmit is busy or paused it tries
     * again every 15 ms on a new timer. Sending resets the ack count and restarts its timestamp.
     */
    private static void sendRxAckToPeerDevice() {
        if (isBLEMissingPermission == true) {
            return;
        }
        synchronized (lock) {
            // A log entry appears if more than 5000 ms have passed since the ack count last
            // restarted.
            if ((System.currentTimeMillis() - startTimeForRxCountForAck) > 5000) {
                Log.info("FDC:sendRxAckToPeerDevice : RetryCount = " + rxCountForAck);
            }
            if ((txStatus == TX_STATUS_BUSY) || (txStatus == TX_STATUS_STOP)) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendRxAckToPeerDevice();
                    }
                }, TX_TIMER_DELAY);
            } else {
                txStatus = TX_STATUS_BUSY;
                rxCountForAck = 0;
                Log.info("rxCountForAck Measurement Start");
                startTimeForRxCountForAck = System.currentTimeMillis();
                if (writeCharacteristic(mBluetoothGatt, FCLFDCRxNotifChar, rxAck, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == false) {
                    writeCharWithRetry(FCLFDCRxNotifChar, rxAck, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
            }
        }
    }

    /**
     * Schedules one more write attempt 100 ms later; the task schedules the next attempt itself on
     * failure, until writeCharRetryCount reaches MAX_CHAR_RETRY_COUNT.
     */
    private static void writeCharWithRetry(BluetoothGattCharacteristic execChar, byte[] value, int writeType) {
        if (isBLEMissingPermission == true) {
            return;
        }
        synchronized (lock) {
            if ((System.currentTimeMillis() - startTimeForWriteCharRetry) > 5000) {
                Log.info("FDC:writeCharWithRetry : RetryCount = " + writeCharRetryCount);
            }
            writeCharTimer = new Timer();
            WriteCharTimerTask scheduleTask = new WriteCharTimerTask();
            scheduleTask.execChar = execChar;
            scheduleTask.value = value;
            scheduleTask.writeType = writeType;
            writeCharTimer.schedule(scheduleTask, CHAR_RETRY_DELAY);
        }
    }

    /**
     * Read counterpart of writeCharWithRetry, counted by readCharRetryCount.
     */
    private static void readCharWithRetry(BluetoothGattCharacteristic execChar) {
        synchronized (lock) {
            readCharTimer = new Timer();
            ReadCharTimerTask scheduleTask = new ReadCharTimerTask();
            scheduleTask.execChar = execChar;
            readCharTimer.schedule(scheduleTask, CHAR_RETRY_DELAY);
        }
    }

    public BluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Replaced with a new object by each startLeScanner call; stopLeScanner stops whichever object
     * is current, so a stop must follow the start it belongs to.
     */
    ScanCallback mScanCallback;

    public void scanCallBackFunc() {
        mScanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                System.out.println("FDC:onBatchScanResult");
            }

            @Override
            public void onScanFailed(int errorCode) {
                System.out.println("FDC:onScanFailed : " + errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult thisResult) {
                if (isBLEMissingPermission == true) {
                    return;
                }
                boolean isFound = false;
                // tryLock never waits: if relock is held elsewhere the result goes into the Sub
                // store under relock2 instead.
                if (relock.tryLock()) {
                    for (String deviceMacAddress : FCLBluetoothLEScanResultStore.getDeviceStoreMap().keySet()) {
                        FCLBluetoothLEScanResultStore storeObj = (FCLBluetoothLEScanResultStore) FCLBluetoothLEScanResultStore.getDeviceStoreMap().get(deviceMacAddress);
                        if (storeObj == null)
                            continue;
                        // An existing entry is matched by device address; its stored ScanResult is
                        // replaced so RSSI and record stay current.
                        if (thisResult.getDevice().getAddress().equals(storeObj.thisScanResult.getDevice().getAddress())) {
                            // Results with RSSI below filter_rssi (default -100 dBm) are dropped;
                            // unnamed devices are dropped only when filter_name is true.
                            if (thisResult.getRssi() >= filter_rssi) {
                                if (checkBluetoothConnectPermission() == false) {
                                    return;
                                }
                                if ((thisResult.getDevice().getName() != null) || (filter_name == false)) {
                                    storeObj.thisScanResult = thisResult;
                                    storeObj.addDevice(deviceMacAddress, storeObj);
                                    isFound = true;
                                    break;
                                }
                            }
                        }
                    }
                    // An address not yet in the store gets a new entry if it passes the same
                    // filters.
                    if (isFound == false) {
                        if (thisResult.getRssi() >= filter_rssi) {
                            if ((thisResult.getDevice().getName() != null) || (filter_name == false)) {
                                FCLBluetoothLEScanResultStore scanResultStoreObject = new FCLBluetoothLEScanResultStore();
                                scanResultStoreObject.thisScanResult = thisResult;
                                scanResultStoreObject.addDevice(thisResult.getDevice().getAddress(), scanResultStoreObject);
                            }
                        }
                    }
                    relock.unlock();
                }
                else {
                    relock2.lock();
                    for (String deviceMacAddress : FCLBluetoothLEScanResultStoreSub.getDeviceStoreMap().keySet()) {
                        FCLBluetoothLEScanResultStoreSub storeObj = (FCLBluetoothLEScanResultStoreSub) FCLBluetoothLEScanResultStoreSub.getDeviceStoreMap().get(deviceMacAddress);
                        if (thisResult.getDevice().getAddress().equals(deviceMacAddress)) {
                            if (thisResult.getRssi() >= filter_rssi) {
                                if ((thisResult.getDevice().getName() != null) || (filter_name == false)) {
                                    storeObj.addDevice(deviceMacAddress);
                                    isFound = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (isFound == false) {
                        if (thisResult.getRssi() >= filter_rssi) {
                            if ((thisResult.getDevice().getName() != null) || (filter_name == false)) {
                                FCLBluetoothLEScanResultStoreSub scanResultStoreObject = new  FCLBluetoothLEScanResultStoreSub();
                                scanResultStoreObject.addDevice(thisResult.getDevice().getAddress());
                            }
                        }
                    }
                    relock2.unlock();
                }
            }
        };
    }

    /**
     * An empty filter list reports every advertiser; low-latency mode favours quick discovery over
     * power use.
     */
    public void startLeScanner() {
        if (isBLEMissingPermission == true) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            scanCallBackFunc();
            List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
            ScanSettings.Builder scanSettingsBuilder;
            scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            ScanSettings scanSettings = scanSettingsBuilder.build();
            mBluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, mScanCallback);
        }
    }

    public void startLegacyScan() {
        if (android.os.Build.VERSION.SDK_INT < 21) {
            mBluetoothAdapter.startLeScan(this);
        }
    }

    /**
     * Picks the API 21 scanner or the legacy adapter scan by SDK level; both feed the same filters
     * and stores.
     */
    public void startLeScan() {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            startLeScanner();
        } else {
            startLegacyScan();
        }
    }

    public void stopLeScanner() {
        if (isBLEMissingPermission == true) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
    }

    public void stopLegacyScan() {
        if (android.os.Build.VERSION.SDK_INT < 21) {
            mBluetoothAdapter.stopLeScan(this);
        }
    }

    public void stopLeScan() {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            stopLeScanner();
        } else {
            stopLegacyScan();
        }
    }

    /**
     * Takes the selected device from the store that matches the scan path in use. initStatus is
     * set to INIT_STATUS_BONDED so the bond receiver ignores bond changes until the handshake
     * moves on, the timeout is armed, and then the connection starts without auto-connect.
     */
    public static void connectGatt() {
        if (isBLEMissingPermission == true) {
            return;
        }
        synchronized (lockPeerDevice) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                peerDevice = FCLBluetoothLEScanResultStore.getSelectedDevice().getDevice();
            } else {
                peerDevice = FCLBluetoothLEDeviceStore.getSelectedDevice();
            }
            if (peerDevice != null) {
                initStatus = INIT_STATUS_BONDED;
                connectTimeoutTimer = new Timer();
                // Fires ConnectTimeout minus 2000 ms after connecting, e.g. 10000 gives 8000 ms.
                // It cancels retry timers, then tears down by the step that fits: the
                // descriptor-disable sequence if the channel is up, disconnect if only the link is
                // up, otherwise close with a fail broadcast.
                connectTimeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.error("Connect timed out.");
                        if (readCharTimer != null) {
                            readCharTimer.cancel();
                            readCharTimer = null;
                        }
                        if (writeCharTimer != null) {
                            writeCharTimer.cancel();
                            writeCharTimer = null;
                        }

                        if (requestMtuTimeoutTimer != null) {
                            requestMtuTimeoutTimer.cancel();
                            requestMtuTimeoutTimer = null;
                        }
                        if (mBluetoothGatt == null) {
                            return;
                        }
                        if ((FCLFDCRxNotifChar != null) && (isBLEConnected == true) && (isFDCConnected == true)) {
                            initStatus = INIT_STATUS_WAIT_DISCONNECT1;
                            if (checkBluetoothConnectPermission() == false) {
                                return;
                            }
                            mBluetoothGatt.setCharacteristicNotification(FCLFDCRxNotifChar, false);
                            BluetoothGattDescriptor descriptor = FCLFDCRxNotifChar.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                            writeDescriptor(mBluetoothGatt, descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        } else if (isBLEConnected == true) {
                            mBluetoothGatt.disconnect();
                        } else {
                            Log.debug("connectTimeoutTimer : mBluetoothGatt.close();");
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                            if (isFDCConnected == false && BLEConnectStatus == true) {
                                Intent intent = new Intent(FDC_INTENT_STR_FDC_FAIL_TO_CONNECT);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                BLEConnectStatus = false;
                            }
                        }
                    }
                }, CenterManager.getOptionValue("ConnectTimeout") - 2000);
                mBluetoothGatt = peerDevice.connectGatt(context, false, (BluetoothGattCallback) mGattCallback);
                BLEConnectStatus = true;
            }
        }
    }

    /**
     * Needs a live connection, since it calls mBluetoothGatt directly.
     */
    public void requestMtu(int mtu) {
        android.util.Log.d("connectGatt() ", "requestMtu(" + Integer.toString(mtu) + ")");
        mBluetoothGatt.requestMtu(mtu);
    }

    /**
     * True selects the bond-before-handshake path in onServicesDiscovered.
     */
    public static void setFwVersionMode(boolean old_or_not) {
        isOldFw = old_or_not;
    }

    /**
     * Cancels pending retries, then starts the descriptor-disable sequence whose completions in
     * onDescriptorWrite end with disconnect. With no GATT object or RX notification handle nothing
     * is started.
     */
    public static void disconnect() {
        if (isBLEMissingPermission == true) {
            return;
        }
        synchronized (lockReadCharTimer) {
            if (readCharTimer != null) {
                readCharTimer.cancel();
                readCharTimer = null;
            }
        }

        synchronized (lockWriteCharTimer) {
            if (writeCharTimer != null) {
                writeCharTimer.cancel();
                writeCharTimer = null;
            }
        }

        synchronized (lockRequestMtuTimeoutTimer) {
            if (requestMtuTimeoutTimer != null) {
                requestMtuTimeoutTimer.cancel();
                requestMtuTimeoutTimer = null;
            }
        }

        synchronized (lockBluetoothGatt) {
            if ((mBluetoothGatt != null) && (FCLFDCRxNotifChar != null)) {
                if (checkBluetoothConnectPermission() == false) {
                    return;
                }
                initStatus = INIT_STATUS_WAIT_DISCONNECT1;
                mBluetoothGatt.setCharacteristicNotification(FCLFDCRxNotifChar, false);
                BluetoothGattDescriptor descriptor = FCLFDCRxNotifChar.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                writeDescriptor(mBluetoothGatt, descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
        }
    }

    /**
     * This method called from bluetooth adapter for each peripheral.
     *
     * @param thisDevice the thisDevice
     * @param rssi       the rssi
     * @param scanRecord the scanRecord
     */
    @Override
    public void onLeScan(final BluetoothDevice thisDevice, final int rssi, final byte[] scanRecord) {
        boolean isFound = false;
        try {
            // As with the newer callback, a busy relock sends the result to the Sub store instead
            // of blocking the scan thread.
            if (relock.tryLock()) {
                for (String deviceMacAddress : FCLBluetoothLEDeviceStore.getDeviceStoreMap().keySet()) {
                    FCLBluetoothLEDeviceStore storObj = (FCLBluetoothLEDeviceStore) FCLBluetoothLEDeviceStore.getDeviceStoreMap().get(deviceMacAddress);
                    if (thisDevice.getAddress().equals(storObj.thisDevice)) {
                        if (rssi >= filter_rssi) {
                            if ((thisDevice.getName() != null) || (filter_name == false)) {
                                storObj.thisDevice = thisDevice;
                                storObj.addDevice(thisDevice.getAddress(), storObj);
                                isFound = true;
                                break;
                            }
                        }
                    }
                }
                if (isFound == false) {
                    if (rssi >= filter_rssi) {
                        if ((thisDevice.getName() != null) || (filter_name == false)) {
                            FCLBluetoothLEDeviceStore deviceStoreObject = new FCLBluetoothLEDeviceStore();
                            deviceStoreObject.thisDevice = thisDevice;
                            deviceStoreObject.addDevice(thisDevice.getAddress(), deviceStoreObject);
                        }
                    }
                }
                relock.unlock();
            }
            else {
                relock2.lock();
                for (String deviceMacAddress : FCLBluetoothLEDeviceStoreSub.getDeviceStoreMap().keySet()) {
                    FCLBluetoothLEDeviceStoreSub storeObj = (FCLBluetoothLEDeviceStoreSub) FCLBluetoothLEDeviceStoreSub.getDeviceStoreMap().get(deviceMacAddress);
                    if (thisDevice.getAddress().equals(storeObj.thisDevice)) {
                        if (rssi >= filter_rssi) {
                            if ((thisDevice.getName() != null) || (filter_name == false)) {
                                FCLBluetoothLEDeviceStoreSub newStoreObj = new FCLBluetoothLEDeviceStoreSub();
                                newStoreObj.thisDevice = thisDevice;
                                newStoreObj.addDevice(thisDevice.getAddress());
                                isFound = true;
                                break;
                            }
                        }
                    }
                }
                if (isFound == false) {
                    if (rssi >= filter_rssi) {
                        if ((thisDevice.getName() != null) || (filter_name == false)) {
                            FCLBluetoothLEDeviceStoreSub deviceStoreObject = new FCLBluetoothLEDeviceStoreSub();
                            deviceStoreObject.thisDevice = thisDevice;
                            deviceStoreObject.addDevice(thisDevice.getAddress());
                        }
                    }
                }
                relock2.unlock();
            }
        } finally {
            if (((ReentrantLock) relock2).isHeldByCurrentThread()) {
                relock2.unlock();
            }
        }
    }

    /**
     * Static copy of readBytesAvailable for the static callbacks and timer; returns 0 on a pipe
     * error.
     */
    private static int readBytesAvailableStatic() {
        int readBytesAvailable = 0;
        try {
            readBytesAvailable = rxDataInputStream.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readBytesAvailable;
    }

    public int readBytesAvailable() {
        int readBytesAvailable = 0;
        try {
            readBytesAvailable = rxDataInputStream.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readBytesAvailable;
    }

    /**
     * Copies at most size bytes into data and returns that count. If bytes remain, it broadcasts
     * again so the consumer keeps reading; e.g. 300 waiting with size 256 reads 256 and broadcasts
     * for the remaining 44. An empty pipe returns 0 at once.
     */
    public int readData(byte [] data, int size) {
        synchronized (lock) {
            int readBytesAvailable = readBytesAvailable();
            if (readBytesAvailable == 0) {
                return 0;
            }
            if (readBytesAvailable > size) {
                readBytesAvailable = size;
            }
            try {
                int ret;
                ret = rxDataInputStream.read(data, 0, readBytesAvailable);
                if (ret < 0) {
                    android.util.Log.d("readData", "read ret:" + Integer.toString(ret));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (readBytesAvailable() != 0) {
                Intent intent = new Intent(FDC_INTENT_STR_FDC_DATA_RECEIVED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            return readBytesAvailable;
        }
    }
    /**
     * Appends bytes to the transmit pipe, logging them as US-ASCII text. The first time data is
     * waiting it starts a daemon timer running sendTxDataToPeerDevice, which keeps running and
     * drains the pipe in packets.
     */
    public static void writeData(byte[] data, int off, int len) {
        if (isBLEMissingPermission == true) {
            return;
        }
        synchronized (lock) {
            synchronized (txStLock) {
                try {
                    android.util.Log.d("コマンド書き込み", new String(data, off, len, "US-ASCII"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    txDataOutputStream.write(data, off, len);
                    txDataOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (readTxBytesAvailableStatic() != 0) {
                    if (writeDataFlag == false) {
                        writeDataFlag = true;
                        sendTxDataToPeerDeviceTimer  = new Timer(true);
                        sendTxDataToPeerDeviceTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    sendTxDataToPeerDevice();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, TX_TIMER_DELAY - 5, TX_TIMER_DELAY);
                    }
                }
            }
        }
    }

    /**
     * Looks up the refresh method by name through reflection, since it is not part of the public
     * BluetoothGatt API, and returns its result; any lookup or call failure returns false.
     */
    private static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
                return bool;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * One delayed write attempt. On failure it schedules the next one; after MAX_CHAR_RETRY_COUNT
     * attempts it stops, resets the counter and sets txStatus to TXOK so the pump can move on
     * without that packet.
     */
    static class WriteCharTimerTask extends java.util.TimerTask
    {
        BluetoothGattCharacteristic execChar = null;
        byte[] value = null;
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        @Override
        public void run() {
            if (isBLEMissingPermission == true) {
                return;
            }
            if (writeCharRetryCount < MAX_CHAR_RETRY_COUNT) {
                writeCharRetryCount++;
                if(mBluetoothGatt != null) {
                    if (writeCharacteristic(mBluetoothGatt, execChar, value, writeType) == false) {
                        writeCharWithRetry(execChar, value, writeType);
                    }
                }
            } else {
                Log.info("FDC:writeCharWithRetry : Write Char Fail");
                Log.info("writeCharRetryCount Measurement Start");
                startTimeForWriteCharRetry = System.currentTimeMillis();
                writeCharRetryCount = 0;
                txStatus = TX_STATUS_TXOK;
            }
        }
    }
    /**
     * One delayed read attempt with the same limit; after 20 tries it resets the counter and sets
     * txStatus to TXOK so an ack wait does not block transmission.
     */
    static class ReadCharTimerTask extends java.util.TimerTask
    {
        BluetoothGattCharacteristic execChar = null;
        @Override
        public void run() {
            if (isBLEMissingPermission == true) {
                return;
            }
            if (readCharRetryCount < MAX_CHAR_RETRY_COUNT) {
                readCharRetryCount++;
                if (mBluetoothGatt != null) {
                    if (checkBluetoothConnectPermission() == false) {
                        return;
                    }
                    if (mBluetoothGatt.readCharacteristic(execChar) == false) {
                        readCharWithRetry(execChar);
                    }
                }
            } else {
                readCharRetryCount = 0;
                txStatus = TX_STATUS_TXOK;
            }
        }
    }
}
