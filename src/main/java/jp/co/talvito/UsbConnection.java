/*
 * Manages one USB device picked by vendor and product id: it registers a broadcast receiver for
 * permission, attach and detach events, asks for permission, and wraps a UsbSerialDriver for open,
 * write, read and close. init() runs from both constructors, so permission may already be granted
 * or still pending before open() is called, and open() refuses to proceed until
 * mUsbPermissionGranted is true. The receiver updates mDevice, mUsbPermissionGranted and
 * mIsConnected and reports through the listener. A write that sends bytes with a timeout other
 * than -1 re-arms a one-shot Timer whose task calls listener.onTimeout unless timeoutTaskCancel or
 * another such write comes first.
 */
package jp.co.talvito;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * UsbConnection class
 * <p>
 * Class of RFID device connection with USB
 */
class UsbConnection {

    /**
     * Shared instance handed out by getInstance; the constructors are public too, so other
     * instances can still be built directly.
     */
    private static UsbConnection instance;

    /**
     * Values passed to listener.onStateChanged by the receiver; close() passes a third value, 0,
     * through setState.
     */
    public static final int STATE_USB_CONNECTED = 0x03;
    public static final int STATE_USB_DISCONNECTED = 0x04;

    /**
     * Used both as the action of the PendingIntent given to requestPermission and as a receiver
     * filter, so the permission result comes back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "jp.co.talvito.tecrfidsuite.USB_PERMISSION";
    /**
     * Static, so one lock guards timeoutTask and timeoutTimer for every instance; it is separate
     * from the instance monitor, so timeoutTaskCancel does not wait for a synchronized read or
     * write to finish.
     */
    final static Object mTimerLock = new Object();  // lock timerTask

    /**
     * Set true at the end of init(); unregister() returns at once while it is false.
     */
    private boolean isRegistered;
    private volatile Context mContext;
    private int mVenderId;
    private int mProductId;
    private volatile UsbManager mUsbManager;
    private boolean mUsbPermissionGranted;
    /**
     * True only after a successful open(); cleared by init(), close() and every detach broadcast.
     */
    private volatile boolean mIsConnected;  // connection status(with USB communication status)
    /**
     * Written by each TimeOutTask constructor and read in run(); startTimeoutTask is only called
     * with false for it, so it stays false.
     */
    private boolean isCheckSumErrorTimeOut = false;  // Timeout flags to occur on checksum error
    private TimeOutTask timeoutTask = null;
    private Timer timeoutTimer = null;
    /**
     * Set by each TimeOutTask constructor; write() passes true.
     */
    private boolean isFWTimeout = false;  //timeout occurred by DeviceService
    private ConnectionListener listener;  //for FW timeout and change DeviceService status
    /**
     * Starts at 0 and is changed only by setState, which notifies the listener only when the value
     * differs.
     */
    private int mState;

    /**
     * USB device
     */
    private volatile UsbDevice mDevice;

    /**
     * USB serial driver
     */
    private volatile UsbSerialDriver mUsbSerialDriver;

    /**
     * Leaves listener null until setListener, so receiver events and timeouts reach no one. init()
     * registers the receivers and scans attached devices here.
     */
    public UsbConnection(Context context, int venderId, int productId) {
        isRegistered = false;
        mContext = context;
        mVenderId = venderId;
        mProductId = productId;
        init();
    }

    public UsbConnection(Context context, int venderId, int productId, ConnectionListener listener){
        isRegistered = false;
        mContext = context;
        mVenderId = venderId;
        mProductId = productId;
        this.listener = listener;
        init();
    }

    /**
     * The first call builds the instance; later calls ignore context and ids and only replace the
     * listener. If construction throws, the error is logged, null is returned and the next call
     * tries again.
     */
    public static synchronized UsbConnection getInstance(Context context, int venderId, int productId, ConnectionListener listener) {
        if (instance == null) {
            try {
                instance = new UsbConnection(context, venderId, productId, listener);
            } catch (Exception e) {
                e.printStackTrace();
                Log.error("Failed to create  UsbConnection");
            }
        }
        else{
            instance.setListener(listener);
        }
        return instance;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }


    /**
     * Returns the first device in UsbManager's current list matching both ids, or null; on API 34
     * and above the receiver uses it in place of the intent's device extra.
     */
    private UsbDevice getConnectedUsbDevice() {
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (device.getVendorId() == mVenderId && device.getProductId() == mProductId) {
                return device;
            }
        }
        return null;
    }

    // USB ダイナミック・レシーバー
    // USB Dynamic receiver
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.debug("onReceive action:" + action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the anonymous receiver object, not the UsbConnection, so it does not
                // exclude the synchronized open, write or close.
                synchronized (this) {
                    UsbDevice device = null;
                    // API 34 and up reads the device from UsbManager's list; 33 uses the typed
                    // getParcelableExtra added in that level; older levels use the untyped form.
                    if (Build.VERSION.SDK_INT >= 34) {
                        device = getConnectedUsbDevice();
                    } else if (Build.VERSION.SDK_INT == 33) {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                    } else {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }

                    // get USB device permission
                    if (device != null && device.getVendorId() == mVenderId && device.getProductId() == mProductId
                            && mUsbManager.hasPermission(device)) {
                        Log.info("Permissions on USB devices are fine (VendorId:" + device.getVendorId() + ", ProductId:" + device.getProductId() + ")");
                        // Kept so open() can skip its own device search.
                        mDevice = device;
                        mUsbPermissionGranted = true;
                        if(listener != null) {
                            listener.onStateChanged(STATE_USB_CONNECTED);
                        }

                    } else {
                        // Also reached for a null device or one with other ids, which clears a
                        // grant given earlier.
                        Log.error("No permission for USB device");
                        mUsbPermissionGranted = false;
                    }
                }

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Attach only asks for permission for a matching device; the grant arrives later
                // as ACTION_USB_PERMISSION in this same receiver.
                UsbDevice device = null;
                if (Build.VERSION.SDK_INT >= 34) {
                    device = getConnectedUsbDevice();
                } else if (Build.VERSION.SDK_INT == 33) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                } else {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }
                if (device != null) {
                    Log.info("USB device connection detected (VendorId=" + device.getVendorId() + ", ProductId=" + device.getProductId() + ")");
                } else {
                    Log.info("USB device connection detected (VendorId=Unknown, ProductId=Unknown)");
                }
                if (device != null && device.getVendorId() == mVenderId && device.getProductId() == mProductId) {
                    PendingIntent permissionIntent = null;
                    // setPackage makes the broadcast explicit, delivered only to this app.
                    Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
                    // A FLAG_MUTABLE PendingIntent lets the system add EXTRA_DEVICE to the result,
                    // which the below-34 permission branch reads; with FLAG_IMMUTABLE on 34 and up
                    // the extra cannot be added, so that branch looks the device up instead.
                    if (Build.VERSION.SDK_INT >= 34) {
                        permissionIntent = PendingIntent.getBroadcast(mContext, 0, usbPermissionIntent, PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        permissionIntent = PendingIntent.getBroadcast(mContext, 0, usbPermissionIntent, PendingIntent.FLAG_MUTABLE);
                    }
                    mUsbManager.requestPermission(device, permissionIntent);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Cleared for any detach broadcast, before the ids are checked.
                mIsConnected = false;

                UsbDevice device = null;
                if (Build.VERSION.SDK_INT >= 34) {
                    device = getConnectedUsbDevice();
                } else if (Build.VERSION.SDK_INT == 33) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                } else {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }

                // On API 34 and above, disconnection is assumed when no matching device remains in
                // the list; below 34, the detached device's ids must match. The listener then gets
                // onConnectionLost followed by STATE_USB_DISCONNECTED.
                if ((Build.VERSION.SDK_INT >= 34 && device == null) ||
                        (Build.VERSION.SDK_INT < 34 && device.getVendorId() == mVenderId && device.getProductId() == mProductId) ) {
                    if (Build.VERSION.SDK_INT >= 34 && device == null) {
                        Log.info("USB device disconnection detected");
                    } else {
                        Log.info("USB device disconnection detected (VendorId=" + device.getVendorId() + ", ProductId=" + device.getProductId() + ")");
                    }
                    // Makes the next open() fail until a new grant arrives.
                    mUsbPermissionGranted = false;
                    if(listener != null) {
                        listener.onConnectionLost();
                        listener.onStateChanged(STATE_USB_DISCONNECTED);
                    }
                }


            }
        }
    };

    /**
     * At first called
     */
    private synchronized void init() {
        // Called once from each constructor. It resets both flags, registers the receiver, then
        // handles a device that was attached before the app started.
        Log.info("init");
        mUsbPermissionGranted = false;
        mIsConnected = false;

        // リソース取得
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        // register broadcast receiver
        if (Build.VERSION.SDK_INT >= 34) {
            // The same receiver is registered three times with one action each; the permission
            // action is not exported, so other apps cannot send it, while attach and detach are
            // registered exported.
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED), Context.RECEIVER_EXPORTED);
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        }
        isRegistered = true;

        // Searching the USB connection device(already connected)
        PendingIntent mPermissionIntent = null;
        // Built the same way as in the attach branch, so the result comes back as
        // ACTION_USB_PERMISSION.
        Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        if (Build.VERSION.SDK_INT >= 34) {
            mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, usbPermissionIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, usbPermissionIntent, PendingIntent.FLAG_MUTABLE);
        }
        // Only the first matching device is used. If permission is already held the flag is set
        // with no listener callback; otherwise the result arrives later through the receiver.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if(device.getVendorId() == mVenderId && device.getProductId() == mProductId) {
                mDevice = device;
                if (mUsbManager.hasPermission(mDevice)) {
                    Log.info("Permissions on the USB device is ready");
                    mUsbPermissionGranted = true;

                } else {
                    Log.info("Request permission for USB device");
                    mUsbManager.requestPermission(mDevice, mPermissionIntent);
                }
                break;
            }
        }
    }

    /**
     * Open
     */
    public synchronized boolean open() {
        // Fails fast without permission. If mDevice was never set it scans the device list once
        // more; each call builds a new UsbSerialDriver and replaces mUsbSerialDriver.
        Log.debug("open start");
        // check already getting authorized
        if (!mUsbPermissionGranted) {
            Log.error("No permission for USB device");
            return false;
        }
        Log.debug("mDevice:" + mDevice);
        // check null of USBDevice
        if (mDevice == null) {
            Log.debug("Search for devices with UsbManager");
            for (UsbDevice device : mUsbManager.getDeviceList().values()) {
                if(device.getVendorId() == mVenderId && device.getProductId() == mProductId) {
                    Log.info("USB device detected by UsbManager");
                    mDevice = device;
                    break;
                }
            }
            if (mDevice == null) {
                Log.error("USB device does not exist");
                return false;
            }
        }

        // device type check
        int vendorId = mDevice.getVendorId();
        int productId = mDevice.getProductId();
        // Guards against mDevice holding ids other than the configured pair.
        if (vendorId != mVenderId || productId != mProductId) {
            // Device type check failure
            Log.error("Wrong VendorID or ProductID of USB device (VernderId:" + vendorId + ",ProductId:" + productId);
            return false;
        }

        // Create a UsbSerialDriver instance and open communication
        mUsbSerialDriver = new UsbSerialDriver(mUsbManager, mDevice);
        // mIsConnected becomes true only when the driver opens; on failure it keeps its earlier
        // value.
        boolean ret = mUsbSerialDriver.open();
        if (ret) {
            mIsConnected = true;
        }
        return ret;
    }


    /**
     * データ送信
     * Data transmission
     */
    public synchronized int write(byte[] data, int timeout, int type) {
        // Returns the driver's byte count, or -1 with no driver. The timer is armed only if ret >
        // 0 and timeout is not -1: a 200-byte write with timeout 3000 schedules onTimeout(false,
        // true) after 3000 ms unless cancelled or re-armed first.
        Log.debug("write");
        if (mUsbSerialDriver == null) {
            Log.error("UsbSerialDriver is not initialized");
            return -1;
        }
        int ret = mUsbSerialDriver.write(data, timeout, type);
        // start timer
        if(ret>0 && timeout != -1) {
            startTimeoutTask(false,true,timeout, "Set timeout");
        }
        return ret;
    }

    /**
     * データ受信
     * Data receive
     */
    public synchronized byte[] read(int type) throws Exception{
        // Throws IOException when open() never created a driver; otherwise returns the driver's
        // result, an empty array when nothing arrived, and rethrows its exceptions unchanged.
        if (mUsbSerialDriver == null){
            throw (new IOException("USB device is not initialized"));
        }
        else{
            try {
                return mUsbSerialDriver.read(type);
            }
            catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Close
     */
    public synchronized boolean close() {
        // mIsConnected is cleared even when there is no driver to close. setState(0) reaches the
        // listener only if mState was not already 0.
        Log.debug("close");
        mIsConnected = false;
        if (mUsbSerialDriver == null) {
            Log.error("UsbSerialDriver is not initialized");
            return false;
        }
        boolean ret = mUsbSerialDriver.close();
        setState(0);
        return ret;
    }

    /**
     * register解除
     * Unregister
     */
    public synchronized boolean unregister(){
        // One unregisterReceiver call removes all three filters because the same receiver object
        // was registered. Returns true when already unregistered; on failure it returns false and
        // isRegistered stays true.
        Log.debug("unregister");
        if(!isRegistered){
            return true;
        }
        try{
            mContext.unregisterReceiver(mUsbReceiver);
            isRegistered = false;
            Log.debug("BroadcastReceiver is unregister");
        }catch(Exception e){
            Log.error("An error occurred when unregistered BroadcastReceiver" + e.getLocalizedMessage());
            return false;
        }
        return true;

    }

    /**
     * 接続中か？
     * Is it connecting with Reader?
     */
    public synchronized boolean isConnected() {
        // Reflects mIsConnected only, which a detach broadcast also clears.
        if (!mIsConnected) {
            return false;
        }
        return true;
    }
    /**
     * USB Permission
     */
    public synchronized boolean isUSBPermission(){
        return mUsbPermissionGranted;
    }

    /**
     * 状態セット.
     * ステータスを保存してステータス変更リスナーコールバック.
     * Set State
     * save status and callback Status change listener
     */
    private synchronized void setState(int state){
        // Notifies only on a change, so setting the same state twice produces one callback.
        if(mState != state){
            mState = state;

            // callback StatusChanged
            if(listener != null){
                listener.onStateChanged(state);
            }

        }
    }

    /**
     * for DeviceService timeout event
     **/
    private void startTimeoutTask(boolean isCheckSumTimeOunt,  boolean isFWTimeout,int timeout, String msg){
        // Cancels the previous task and Timer before scheduling, so at most one timeout is
        // pending; each call starts a new Timer and therefore a new timer thread.
        synchronized (mTimerLock) {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            Log.debug("Reset timeout");
            timeoutTimer = new Timer();
            timeoutTask = new TimeOutTask(isCheckSumTimeOunt, isFWTimeout);
            timeoutTimer.schedule(timeoutTask, timeout);
            Log.debug(msg + timeout);
        }
    }
    /**
     * キャンセル.
     * cancel
     */
    public void timeoutTaskCancel(){
        // Locks only mTimerLock, not the instance, so it can run while write or read holds the
        // instance lock; it is harmless when nothing is scheduled.
        synchronized (mTimerLock) {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            Log.debug("cancel timeout");
        }
    }

    /**
     * Timeoutクラス
     * Timeout class
     */
    private class TimeOutTask extends TimerTask {
        /**
         * Writes the outer flags rather than its own fields, so run() reports the values set by
         * the most recently created task.
         */
        private TimeOutTask(boolean isCheckSumTimeOunt,  boolean isFWTimeOut){
            isCheckSumErrorTimeOut = isCheckSumTimeOunt;
            isFWTimeout = isFWTimeOut;
        }
        @Override
        public synchronized void run(){

            // Runs on the Timer's own thread and reads listener when it fires, so a listener set
            // after scheduling receives the callback.
            Log.debug("Timed out");
            // send TimeOut to DeviceService
            if(listener != null){
                listener.onTimeout(isCheckSumErrorTimeOut, isFWTimeout);
            }

        }
    }




}
