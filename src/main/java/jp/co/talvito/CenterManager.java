/*
 * Serves as the single entry point an app uses to drive an RFID reader. It opens one of two device
 * classes, UF2200Device or UF3000Device, where the latter talks over BLE. It connects and releases
 * the reader over Bluetooth, BLE or USB, and forwards reader commands to the chosen
 * AbstractDevice. Shared status lives in the static RfidProperty: state 1 closed, 2 open, 3
 * connecting, plus claimed, enabled and continuous-read flags. The public methods check that
 * status in a fixed order and return a packed Util.resultCodeSetter code when a check fails. The
 * expected call order is preOpen, then open, then connectToDevice, with the device enabled before
 * tag commands are accepted.
 */
package jp.co.talvito;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.talvito.BLE.FCLBluetoothLE;
import jp.co.talvito.callback.AntennaDuplicateCheckCallback;
import jp.co.talvito.callback.AntennaPolarizationCallback;
import jp.co.talvito.callback.BatteryExtendedDataCallback;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.BluetoothDiscoveryEvent;
import jp.co.talvito.callback.ConnectionEventHandler;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.DoubleReadModeCallback;
import jp.co.talvito.callback.EndCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ExtendedEPCCallback;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import jp.co.talvito.callback.FilterInfoCallback;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.FlagABCallback;
import jp.co.talvito.callback.FrequencyCallback;
import jp.co.talvito.callback.MisreadingPreventionSettingsCallback;
import jp.co.talvito.callback.PowerCallback;
import jp.co.talvito.callback.QValueCallback;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.callback.RssiCallback;
import jp.co.talvito.callback.SavingEnergyCallback;
import jp.co.talvito.callback.SessionIDCallback;
import jp.co.talvito.callback.TagReadModeCallback;
import jp.co.talvito.callback.ThermalControlCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.callback.TriggerSwModeCallback;
import jp.co.talvito.callback.USBChargingCallback;
import jp.co.talvito.model.TagPack;

public class CenterManager {
    /**
     * The model-specific implementation built by open. It stays null until open succeeds, so the
     * methods that reach it depend on the state checks placed ahead of the call.
     */
    private AbstractDevice device = null;

    /**
     * Set by a TimerTask on the timer's own thread and polled by the wait loops in connectToDevice
     * and releaseDevice. Each loop resets it to false before arming its timer.
     */
    private boolean isConnectiongTimeout = false;

    /**
     * Receives onEvent(1) when a connection is detected and onEvent(2) when it drops.
     * connectToDevice stores it; releaseDevice clears it before disconnecting, so a deliberate
     * release is not relayed back to the caller.
     */
    private ConnectionEventHandler claimingListener = null;

    /**
     * Turns the device's numeric state events into RfidProperty updates. The only values it tests
     * are 2, 0, 3 and 4, and any other value changes nothing.
     */
    private DeviceListener deviceListener = new DeviceListener() {

        @Override
        public void onStateChanged(int event) {

            // claimed
            if (event == 2) {
                // The claimed flag is what the polling loop in connectToDevice waits for, unless
                // the BLE connected flag is seen first.
                RfidProperty.setClaimed(true);
                if (claimingListener != null) {
                    Log.info("コールバック 実行");
                    claimingListener.onEvent(1);
                    Log.info("コールバック 終了");
                }
            }

            // released
            if (event == 0) {
                // A release returns the reader to state 2, open but not connected, and clears the
                // transport, so a later connectToDevice can start from scratch.
                RfidProperty.setClaimed(false);
                RfidProperty.setState(2);
                RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_NONE.getInt());

                if (claimingListener != null) {
                    Log.info("コールバック 実行");
                    claimingListener.onEvent(2);
                    Log.info("コールバック 終了");
                }
            }

            // USB connected
            if (event == 3) {
                Log.info("USB connection detection. CommunicationMode = " + RfidProperty.getCommunicationMode());
                // Only a USB attach while no transport is in use switches the mode to USB. If a
                // Bluetooth link is already active, the event is ignored and no callback fires.
                if (RfidProperty.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_NONE.getInt()) {
                    RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt());
                    if (claimingListener != null) {
                        Log.info("callback start");
                        claimingListener.onEvent(1);
                        Log.info("callback end");
                    }
                }
            }

            // USB disconnected
            if (event == 4) {
                Log.info("USB切断検知");
                // A USB detach matters only when USB is the active transport. A detach while on
                // Bluetooth leaves every flag as it was.
                if (RfidProperty.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()) {
                    RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_NONE.getInt());
                    RfidProperty.setClaimed(false);
                    // State 1 is kept as is, so a detach that arrives after close does not bring
                    // the reader back to open. Any other state falls back to 2.
                    if (RfidProperty.getState() != 1) {
                        RfidProperty.setState(2);
                    }

                    if (claimingListener != null) {
                        Log.info("コールバック 実行");
                        claimingListener.onEvent(2);
                        Log.info("コールバック 終了");
                    }
                }
            }
        }
    };

    /**
     * The name chosen by open after resolving the caller's name. Later methods compare it
     * case-insensitively to choose the BLE or the classic Bluetooth path.
     */
    private String OpenDeviceName = "";

    /**
     * The context handed to the discovery managers. open stores it only when it is non-null, so a
     * context from an earlier call survives a later open without one.
     */
    private Context OpenContext = null;

    /**
     * True after the one-argument open, and reset by close. While it is set,
     * startBluetoothDiscovery lets a newly passed context replace OpenContext even for the BLE
     * model.
     */
    private boolean isUsedOldOpen = false;

    /**
     * Makes preOpen apply the default log level only on its first call on this instance.
     */
    private boolean isFirst = true;

    /**
     * Static, so every CenterManager instance reads and overwrites the same option values. Each
     * constructor call and each successful open resets them to defaults.
     */
    private static HashMap<String, Integer> optionPack = new HashMap<String, Integer>();
    /**
     * Default log and configuration directory. preOpen replaces it with the app-specific external
     * files directory on API 30 and above, and open reads the device-type file from it.
     */
    private String mStoragePath = "" + Environment.getExternalStorageDirectory().getPath();

    public String getOpenDeviceName() {
        return OpenDeviceName;
    }

    public void setOpenDeviceName(String openDeviceName) {
        OpenDeviceName = openDeviceName;
    }

    public Context getOpenContext() {
        return OpenContext;
    }

    public void setOpenContext(Context openContext) {
        OpenContext = openContext;
    }

    /**
     * Version strings compared with the trimmed field at FIRMWARE_VERSION_LOCATION. The capability
     * checks treat the listed versions as lacking some features.
     */
    public final static String FIRMWARE_VERSION_A = "#00A";
    public final static String FIRMWARE_VERSION_B = "#00B";
    public final static String FIRMWARE_VERSION_C = "#00C";
    public final static String FIRMWARE_VERSION_D = "#00D";
    public final static String FIRMWARE_VERSION_E = "#00E";

    /**
     * Three-character region codes compared with the trimmed field at REGION_LOCATION. The
     * capability checks test the first three and the last three codes as two separate groups.
     */
    public final static String REGION_HMR_JP1 = "JP1";
    public final static String REGION_HRB_JP2 = "JP2";
    public final static String REGION_HLB_JP3 = "JP3";
    public final static String REGION_HMB_JP4 = "JP4";
    public final static String REGION_HRB_JP5 = "JP5";
    public final static String REGION_HLB_JP6 = "JP6";
    /**
     * Model names compared with the trimmed MODELNAME_LENGTH-character field that starts at
     * MODELNAME_LOCATION.
     */
    public final static String MODELNAME_STRING = "UF-2200";
    public final static String MODELNAME_HXB_STRING = "UF-2200-HxB";
    public final static String MODELNAME_UF3000_HX_STRING = "UF-3000-Hx";


    /**
     * Offsets and widths into the full firmware string returned by getFirmwareVer. For example,
     * the region field spans indexes 36 to 38, the version field 41 to 44, and the model field 16
     * to 35.
     */
    public final static int REGION_LENGHT = 3;
    public final static int REGION_LOCATION = 36;
    public final static int FIRMWARE_VERSION_LENGHT = 4;
    public final static int FIRMWARE_VERSION_LOCATION = 41;
    public final static int MODELNAME_LENGTH = 20;
    public final static int MODELNAME_LOCATION = 16;

    /**
     * Each new instance resets the shared option map to its defaults.
     */
    public CenterManager() {
        optionPackSetupToDefault();
    }

    /**
     * Puts the default value for each listed option and pushes log output and maximum log file
     * size into Log. LogLevel is not put here, so a value set by preOpen or setOptions survives a
     * reset.
     */
    private void optionPackSetupToDefault() {
        optionPack.put("Timeout", 8000);
        optionPack.put("ConnectTimeout", 36000);
        optionPack.put("ZeroFire", 0);
        optionPack.put("LogOutput", 0);
        optionPack.put("FullUserDataSize", 32);
        optionPack.put("LogFileSize", 10240);
        optionPack.put("MultiFilterEnsure", 64);
        //各種別設定をSDKに反映
        Log.setLogOutPut(optionPack.get("LogOutput"));
        Log.setMaxFileSize(optionPack.get("LogFileSize"));
        // Entries put after the Log calls are still defaults. setOptions accepts only keys already
        // present in this map, so a new option has to be added here before callers can set it.
        optionPack.put("TwiceDuplicateEnable", 0);
        optionPack.put("TwiceDuplicateTime", 60000);
        optionPack.put("TwiceDuplicateBufLen", 10000);
        optionPack.put("FWRetryCount", 3);
        optionPack.put("FWRewriteMode", 0);
        optionPack.put("GS1-128DataType", 0);
    }

    /**
     * Unboxes the stored Integer, so the key must be one this class has put in the map.
     * connectToDevice and releaseDevice read ConnectTimeout through it.
     */
    public static int getOptionValue(String key) {
        int value = optionPack.get(key);
        return value;
    }

    /**
     * Legacy entry that reuses the context saved earlier, which may be null. Marking isUsedOldOpen
     * lets a later startBluetoothDiscovery supply the context instead.
     */
    public int open(String deviceName) {
        isUsedOldOpen = true;
        return open(deviceName, this.getOpenContext());
    }

    /**
     * Intended to run before open. It sets the default log level once, primes the BLE singleton
     * with the context, and points Log at the storage path, which open also uses to find the
     * device-type file.
     */
    public void preOpen(Context context) {
        if (isFirst) {
            optionPack.put("LogLevel", 2);
            Log.setNowLevel(optionPack.get("LogLevel"));
            isFirst = false;
        }
        if (context != null) {
            FCLBluetoothLE.getInstance(context);
            // On API 30 and above, the app-specific directory replaces the shared external storage
            // root. With a null context the earlier path is kept.
            if (Build.VERSION.SDK_INT >= 30) {
                mStoragePath = "" + context.getExternalFilesDir(null);
            }
        }

        Log.setStoragePath(mStoragePath);
    }

    /**
     * Resolves the requested name to one of two device classes, builds that class with the shared
     * listener, and moves the reader from state 1 to state 2. The name that maps to UF2200Device
     * can be redirected to UF3000Device by a DeviceType entry in deviceType.txt under the storage
     * path, but only when a context is given.
     */
    public int open(String deviceName, Context context) {
        // Open is allowed only from state 1. Any other state counts as already open and returns
        // 106.
        if (RfidProperty.getState() != 1) {
            Log.error("Already open");
            RfidProperty.setOpenResult(106);
            return Util.resultCodeSetter(106, 0);
        }

        String newDeviceName = "";

		if (deviceName != null && deviceName.length() != 0) {
            // The requested name is matched ignoring case, but the configuration value must match
            // exactly. A missing file, an empty map or any other value keeps the requested model.
            if (deviceName.equalsIgnoreCase("UF-2200")) {
                if (context != null) {
                    String deviceTypePath = mStoragePath + "/TEC/SDK/deviceType.txt";
                    HashMap<String, String> deviceNameMap = new HashMap<>();
                    int result = Util.readConfigFile(deviceTypePath, deviceNameMap);
                    if (result == 0) {
                        if (deviceNameMap.size() > 0) {
                            String tempDeviceName = deviceNameMap.get("DeviceType");
                            if (tempDeviceName != null && tempDeviceName.equals("UF-3000")) {
                                newDeviceName = "UF-3000";
                            } else {
                                newDeviceName = "UF-2200";
                            }
                        } else {
                            newDeviceName = "UF-2200";
                        }
                    } else {
                        newDeviceName = "UF-2200";
                    }
                } else {
                    newDeviceName = "UF-2200";
                }
            }else if (deviceName.equalsIgnoreCase("UF-3000")) {
                newDeviceName = "UF-3000";
            } else {
                // Any other non-empty name is rejected with 109, and no device is created.
                Log.error("No matching device deviceName = " + deviceName);
                RfidProperty.setOpenResult(109);
                return Util.resultCodeSetter(109, 0);
            }
		} else {
            Log.error("deviceName is invalid");
            RfidProperty.setOpenResult(109);
            return Util.resultCodeSetter(153, 0);
        }

        Log.info("newDeviceName=" + newDeviceName);

        // Only the two resolved names reach this switch, so device is assigned here unless the BLE
        // model has no context.
        switch(newDeviceName){
            case "UF-2200":
                device = new UF2200Device(context, deviceListener);
                break;
            case "UF-3000":
                // The BLE model cannot be built without a context. A null context fails with 153
                // while the reader is still in state 1.
                if (context == null){
                    Log.error("deviceName is UF-3000, but context is null");
                    RfidProperty.setOpenResult(153);
                    return Util.resultCodeSetter(153, 0);
                }
                device = new UF3000Device(context, deviceListener);
                break;
        }

        setOpenDeviceName(newDeviceName);
        // Properties and options are reset on every successful open, so values passed to
        // setOptions in an earlier session are discarded.
        RfidProperty.setUpToDefault();
        RfidProperty.setState(2);
        RfidProperty.setOpenResult(0);

        optionPackSetupToDefault();

        // Scanning starts here with no listener. connectToDevice and close stop it again, and
        // releaseDevice restarts it.
        if (getOpenDeviceName().equalsIgnoreCase("UF-3000") && context != null) {
            Log.info("Start BLE device search");
            startBluetoothDiscovery(context, null);
        }

        if (context != null) {
            this.setOpenContext(context);
        }

        return Util.resultCodeSetter(0, 0);
    }

    /**
     * Releases a claimed connection first, then stops BLE discovery and resets the shared
     * properties. Calling it in state 1 returns 101. The device object is kept.
     */
    public int close() {
        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        // The release has to come before setUpToDefault, because releaseDevice needs the current
        // state and claimed flag to pass its own checks.
        if (RfidProperty.isClaimed()) {
            this.releaseDevice();
        }

        isUsedOldOpen = false;

        // Discovery is stopped only when a context was kept, which matches open, where it was
        // started only with a context.
        if (getOpenDeviceName().equalsIgnoreCase("UF-3000") && !(getOpenContext() == null)) {//deviceNameがUF-3000の場合
            Log.info("Stop BLE device search");
            stopBluetoothDiscovery();
        }

        RfidProperty.setUpToDefault();

        return Util.resultCodeSetter(0, 0);
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until one of four things happens: the
     * device reports a claim, the BLE link comes up, the state drops back to 2, or the
     * ConnectTimeout timer fires. The address must be a valid Bluetooth MAC address or the literal
     * USB. Anything else, including null, returns 153.
     */
    public int connectToDevice(String address, ConnectionEventHandler claimingListener) {

        Log.info("Android SDKVersion " + Build.VERSION.SDK_INT);
        Log.info("UF-2200 SDK for Android Version2.0.6.1, VersionCode 12");
        Log.info("address = " + address);

		if (address != null && (BluetoothAdapter.checkBluetoothAddress(address) || address.equals("USB"))) {

            // The address is validated before this check, so a bad address in state 1 reports 153
            // rather than 101.
            if (RfidProperty.getState() == 1) {
                Log.error("状態がClose");
                return Util.resultCodeSetter(101, 0);
            }

            if (RfidProperty.isClaimed()) {
                return Util.resultCodeSetter(102, 0);
            }

            // State 3 marks a connection in progress. A drop back to 2 during the loop, which the
            // listener causes on a release event, is read as failure.
            RfidProperty.setState(3);

            // Stored before connect, so the listener can relay events that arrive while the loop
            // below is still waiting.
            this.claimingListener = claimingListener;

            // A false return from the device's connect fails at once with 107, before the timer is
            // created.
            if (!device.connect(address)) {
                Log.error("デバイス接続失敗");
                return Util.resultCodeSetter(107, 0);
            }

            // The capability flags go back to undetermined. Only enableModelCheckProperty sets
            // them again, after reading the firmware.
            RfidProperty.setIsAvailableScanner(TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt());
            RfidProperty.setIsAvailableTagReadMode(TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt());

            isConnectiongTimeout = false;
            // The timer only flips isConnectiongTimeout, and the loop notices within about 100 ms.
            // With the default of 36000, the wait ends after roughly 36 seconds.
            Timer timer = new Timer();
            if (getOptionValue("ConnectTimeout") != -1) {
                timer.schedule(new TimerTask() {

                    public void run() {
                        Log.debug("接続タイム発生！！");
                        isConnectiongTimeout = true;
                    }
                }, getOptionValue("ConnectTimeout"));
            }
            // Checks run in this order: BLE link, claimed flag, fallback to state 2, then timeout.
            // A claim that lands in the same pass as the timeout therefore still succeeds.
            while (true) {

                try {
                    // An interrupt is only logged. The loop keeps waiting rather than ending.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.error("Thread.sleep失敗 " + e.getMessage());
                    e.printStackTrace();
                }

                // For the BLE model, success is read from the BLE singleton's connected flag
                // rather than from a listener event, so claimed is set here directly.
                if (getOpenDeviceName().equalsIgnoreCase("UF-3000")){
                    if (FCLBluetoothLE.getInstance().isFDCConnected){
                        RfidProperty.setClaimed(true);
                        timer.cancel();
                        this.claimingListener = claimingListener;
                        // initExtendedEPCSetting runs on each success path, after the claim and
                        // before the caller receives 0.
                        device.initExtendedEPCSetting();
                        RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_BLE.getInt());

                        if (getOpenContext() != null) {  //deviceNameがUF-3000の場合
                            Log.info("Stop BLE device search");
                            stopBluetoothDiscovery();
                        }

                        return Util.resultCodeSetter(0, 0);
                    }
                }

                if (RfidProperty.isClaimed()) {
                    timer.cancel();
                    this.claimingListener = claimingListener;
                    device.initExtendedEPCSetting();
                    // A claim reached while USB is already the transport keeps USB. Any other
                    // claim records the mode as SPP.
                    if (RfidProperty.getCommunicationMode() != TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()){
                        RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_SPP.getInt());
                    }
                    if (getOpenDeviceName().equalsIgnoreCase("UF-3000") && !(getOpenContext() == null)) {//deviceNameがUF-3000の場合
                        Log.info("Stop BLE device search");
                        stopBluetoothDiscovery();
                    }

                    return Util.resultCodeSetter(0, 0);
                }

                // State 2 during the wait comes from a release event seen by the listener, so the
                // attempt ends with 107.
                if (RfidProperty.getState() == 2) {
                    timer.cancel();
                    Log.error("デバイス接続失敗");
                    return Util.resultCodeSetter(107, 0);
                }

                // On timeout the pending link is torn down before 112 is returned.
                if (isConnectiongTimeout) {
                    timer.cancel();
                    device.dissconnect();
                    Log.error("デバイス接続タイムアウト");
                    return Util.resultCodeSetter(112, 0);
                }
            }
		} else {
            Log.error("BluetoothのMACアドレス文字列不正");
            return Util.resultCodeSetter(153, 0);
        }
    }

    /**
     * Drops the listener first, so the release event caused by dissconnect is not relayed. For the
     * BLE model it then waits, within ConnectTimeout, for the link flag to clear. Only after that
     * are the claimed, enabled and capability flags reset and the transport cleared. A BLE timeout
     * returns 112 before that reset runs.
     */
    public int releaseDevice() {
        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        claimingListener = null;
        device.dissconnect();

        if (getOpenDeviceName().equalsIgnoreCase("UF-3000")){
            // Same timer pattern as connectToDevice, but this loop waits for the BLE connected
            // flag to turn false.
            isConnectiongTimeout = false;

            Timer timer = new Timer();
            if (getOptionValue("ConnectTimeout") != -1) {
                timer.schedule(new TimerTask() {

                    public void run() {
                        isConnectiongTimeout = true;
                    }
                }, getOptionValue("ConnectTimeout"));
            }

            while(true){

                // The flag is checked before the first sleep, so a link that is already down
                // returns at once.
                if (!FCLBluetoothLE.getInstance().isFDCConnected){
                    timer.cancel();
                    Log.info("BLE disconnection detection");
                    break;
                }

                if (isConnectiongTimeout) {
                    timer.cancel();
                    Log.error("Device disconnect timeout");
                    return Util.resultCodeSetter(112, 0);
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            }
        }

        // Discovery is restarted here, mirroring open, and connectToDevice stops it again on
        // success.
        if (getOpenDeviceName().equalsIgnoreCase("UF-3000") && !(getOpenContext() == null)) {//deviceNameがUF-3000の場合
            Log.info("Start BLE device search");
            startBluetoothDiscovery(getOpenContext(), null);
        }

        // The capability flags return to undetermined, so enableModelCheckProperty has to run
        // again after the next connection.
        RfidProperty.setDeviceEnabled(false);
        RfidProperty.setClaimed(false);
        RfidProperty.setIsAvailableScanner(TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt());
        RfidProperty.setIsAvailableTagReadMode(TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt());
        RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_NONE.getInt());
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * Needs only an open reader, not a claimed one.
     */
    public int clearInput() {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        return device.clearInput();
    }

    /**
     * Like clearInput, requires only that the reader is open.
     */
    public int clearOutput() {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        return device.clearOutput();
    }

    /**
     * Three guards shared by most commands run in a fixed order: a closed reader reports 101
     * before the not-claimed 103 and the not-enabled 105. The device call then does the work and
     * reports through the callback.
     */
    public int disableTag(String epcID, int bank, String password,ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.disableTag(epcID, bank, password,callback);
    }

    /**
     * Guarded the same way as disableTag. lockLevel is passed through without a check.
     */
    public int lockTag(String epcID, int bank, String password, int lockLevel, ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.lockTag(epcID, bank, password, lockLevel, callback);
    }

    /**
     * Same guards and arguments as lockTag, sent to the device's unlock command.
     */
    public int unlockTag(String epcID, int bank, String password, int lockLevel, ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.unlockTag(epcID,bank,password,lockLevel, callback);
    }

    /**
     * The argument order changes on the way to the device: maskStartAddress and maskLength move
     * ahead of tagId and tagIdMask.
     */
    public int readTags(int bank, String password, String tagId, String tagIdMask, int maskStartAddress, int maskLength, int option, ResultTagCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.readTags(bank, password, maskStartAddress, maskLength, tagId, tagIdMask, option, callback);
    }

    /**
     * Continuous reading is exclusive. After the connection guards, the plain mode returns 151/0,
     * the power-adjusting mode 151/3 and the extended mode 151/4, checked in that order.
     */
    public int startReadTags(String tagId, String tagIdMask, int start, DataEventHandler dataListener, ErrorEventHandler errorListener) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isContinuousReadMode()) {
            Log.error("既に継続リード実行中");
            return Util.resultCodeSetter(151, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.startReadTags(tagId, tagIdMask, start, dataListener, errorListener);
    }

    /**
     * Stops only the plain continuous mode. If that mode is not running, the call returns 106
     * without reaching the device. The extended mode has its own stop.
     */
    public int stopReadTags(ResultCallback callback) {
        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (!RfidProperty.isContinuousReadMode()) {
            Log.error("継続リード中ではない");
            return Util.resultCodeSetter(106, 0);
        }

        return device.stopReadTags(callback);
    }

    /**
     * bank, pointer and data are not validated here and go to the device as given.
     */
    public int writeTagData(String tagId, String password, int bank, int pointer, String data,ResultCallback callback) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.writeTagData(tagId, password, bank, pointer, data,callback);
    }

    /**
     * pointer, length and data pass through unchanged after the common guards.
     */
    public int writeTagID(String tagId, String password, int pointer, int length, String data, ResultCallback callBack) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.writeTagID(tagId, password, pointer, length,data,callBack);
    }

    /**
     * Same guards as writeTagData. bank and both passwords are forwarded unchanged.
     */
    public int writeTagAccessPassword(String tagId, String newPassword, int bank, String password,ResultCallback callback) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.writeTagAccessPassword(tagId, newPassword, bank, password,callback);
    }

    /**
     * Mirrors writeTagAccessPassword and calls the device's kill-password write.
     */
    public int writeTagKillPassword(String tagId, String newPassword, int bank, String password,ResultCallback callback) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.writeTagKillPassword(tagId, newPassword, bank, password,callback);
    }

    /**
     * Only the open state is checked, so this works without a claimed connection. The caller's map
     * is handed straight to the device.
     */
    public int takeContinuousTag(Map<String, TagPack> tags) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        return device.takeContinuousTag(tags);
    }

    /**
     * Queries like this one skip the continuous-read checks that the setters apply, so they can be
     * called while any reading mode runs.
     */
    public int getBatteryLevel(BatteryLevelCallback callback) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getBatteryLevel(callback);
    }

    public int getTriggerSwMode(TriggerSwModeCallback callback) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getTriggerSwMode(callback);
    }

    /**
     * Setters that change reading behaviour refuse while the power-adjusting or extended
     * continuous modes run. Unlike startReadTags, they allow the plain continuous mode.
     */
    public int setTriggerSwMode(int triggerSwMode,ResultCallback callback) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.setTriggerSwMode(triggerSwMode, callback);
    }

    /**
     * Read-only, so no continuous-read checks apply.
     */
    public int getPower(PowerCallback callback) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getPower(callback);
    }

    /**
     * Unlike setQValue and setFrequency, setPower has no continuous-read check and can run during
     * any reading mode.
     */
    public int setPower(int power, ResultCallback callback) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.setPower(power, callback);
    }

    public int getQValue(QValueCallback callback) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getQValue(callback);
    }

    /**
     * Blocked with 151/3 or 151/4 during the power-adjusting or extended modes. Plain continuous
     * reading does not block it.
     */
    public int setQValue(int inputQValue, ResultCallback callback) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.setQValue(inputQValue, callback);
    }

    public int getFrequency(FrequencyCallback callback) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getFrequency(callback);
    }

    /**
     * The caller's ArrayList of channels is forwarded as is. Neither mode nor the list contents
     * are checked here.
     */
    public int setFrequency(int mode, ArrayList<Integer> arrayList, ResultCallback callback) {

        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.setFrequency(mode, arrayList, callback);
    }

    public int getRssi(RssiCallback callback) {
        int state = RfidProperty.getState();

        if (state == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getRssi(callback);
    }

    /**
     * Same guards as getRssi. It calls the device's extended RSSI query with the same callback
     * type.
     */
    public int getRssiEx(RssiCallback rssiCallback){

        if (RfidProperty.getState() == 1) {
            Log.error("not open");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("not claimed");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getRssiEx(rssiCallback);
    }

    /**
     * Lists reader addresses through the manager that matches the opened model. It needs an open
     * reader but no connection. A null list is refused with 153 before the state is checked.
     */
    public int getBluetoothList(ArrayList<String> addressArray) {

        if (addressArray == null) {
            Log.error("addressArrayがnull");
            return Util.resultCodeSetter(153, 0);
        }

        if (RfidProperty.getState() == 1) {
            Log.error("State is Close");
            return Util.resultCodeSetter(101,0);
        }

        // The manager follows the resolved name: the BLE manager for the BLE model, the classic
        // manager otherwise. Either one returned as null gives 111/0.
        if (getOpenDeviceName().equalsIgnoreCase("UF-3000")) {
            BluetoothManagerBLE manager = BluetoothManagerBLE.getInstance(getOpenContext());
            if (manager == null) {
                Log.error("BluetoothManagerBLE is null");
                return Util.resultCodeSetter(111,0);
            } else {
                return manager.getBluetoothList(addressArray);
            }
        } else {
            BluetoothManager manager = BluetoothManager.getInstance(getOpenContext());
            if (manager == null) {
                Log.error("BluetoothManager is null");
                return Util.resultCodeSetter(111,0);
            } else {
                return manager.getBluetoothList(addressArray);
            }
        }
    }

    /**
     * Starts a scan with the manager for the opened model. It returns 111 with extension 0 when
     * the manager is missing, 1 when the start returns false, and 2 when an exception is thrown,
     * which is caught only on the BLE path. open calls it with a null listener.
     */
    public int startBluetoothDiscovery(Context context,BluetoothDiscoveryEvent discoveryListener) {

        if (context == null) {
            Log.error("contextがnull");
            return Util.resultCodeSetter(153, 0);
        }

        if (RfidProperty.getState() == 1) {
            Log.error("State is Close");
            return Util.resultCodeSetter(101,0);
        }

		boolean result;

        Log.info("Start");

        // The passed context replaces OpenContext every time for the non-BLE model. For the BLE
        // model it does so only after the one-argument open, which supplies no context of its own.
        if (getOpenDeviceName().equalsIgnoreCase("UF-2200") || (getOpenDeviceName().equalsIgnoreCase("UF-3000") && isUsedOldOpen)) {
            Log.info("setOpenContext context = " + context);
            this.setOpenContext(context);
        }

        if (getOpenDeviceName().equalsIgnoreCase("UF-3000")) {
            BluetoothManagerBLE manager = BluetoothManagerBLE.getInstance(context);
            if (manager == null) {
                Log.error("BluetoothManagerBLE is null");
                return Util.resultCodeSetter(111,0);
            } else{
                try {
                    result = manager.startBluetoothDiscovery(context,discoveryListener);

                    if (!result){
                        Log.error("Failed to startBluetoothDiscovery");
                        return Util.resultCodeSetter(111,1);
                    }
                } catch (Exception e) {
                    Log.error("startBluetoothDiscovery Exception");
                    Log.error(e.getMessage());
                    return Util.resultCodeSetter(111,2);
                }
            }
        } else {
            // On the classic path, no exception from the manager is caught here.
            BluetoothManager manager = BluetoothManager.getInstance(context);
            if (manager == null) {
                Log.error("BluetoothManager is null");
                return Util.resultCodeSetter(111,0);
            } else {
                if (!manager.startBluetoothDiscovery(context,discoveryListener)) {
                    Log.error("Failed to startBluetoothDiscovery");
                    return Util.resultCodeSetter(111,1);
                }
            }
        }

        return Util.resultCodeSetter(0, 0);
    }

    /**
     * Stops the scan on the manager matching the opened model, using the saved OpenContext, and
     * needs an open reader. connectToDevice, releaseDevice's counterpart close, and this class's
     * own flows call it for the BLE model.
     */
    public int stopBluetoothDiscovery() {

        boolean result;

        if (RfidProperty.getState() == 1) {
            Log.error("State is Close");
            return Util.resultCodeSetter(101, 0);
        }

        Log.info("start");

        if (getOpenDeviceName().equalsIgnoreCase("UF-3000")) {
            Log.info("UF-3000");
            BluetoothManagerBLE manager = BluetoothManagerBLE.getInstance(getOpenContext());
            if (manager == null) {
                Log.error("BluetoothManagerBLE is null");
                return Util.resultCodeSetter(111,0);
            } else {
                // A false return from either manager maps to 111/1, the same code a failed start
                // gives.
                result = manager.stopBluetoothDiscovery();
                if (!result){
                    Log.error("stopBluetoothDiscovery error");
                    return Util.resultCodeSetter(111,1);
                }
            }
        } else {
            Log.info("not UF-3000");
            BluetoothManager manager = BluetoothManager.getInstance(getOpenContext());
            if (manager == null) {
                Log.error("BluetoothManager is null");
                return Util.resultCodeSetter(111,0);
            } else {
                if (!manager.stopBluetoothDiscovery()) {
                    Log.error("Failed to stopBluetoothDiscovery");
                    return Util.resultCodeSetter(111,1);
                }
            }
        }
        Log.info("end");
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * The full firmware string it returns through the callback is the one the capability checks
     * slice at fixed offsets.
     */
    public int getFirmwareVer(FirmwareVerCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getFirmwareVer(callback);
    }

    /**
     * Copies every stored option into the caller's map, including LogLevel once preOpen has put
     * it. Entries in the map under other keys stay in place.
     */
    public int getOptions(HashMap<String, Integer> map) {

        if (map == null) {

            Log.error("パラメータ optionsが無い");
            return Util.resultCodeSetter(153, 0);
        }

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        map.putAll(optionPack);
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * Validates every entry before storing any, so one bad key or value leaves all options
     * unchanged. An unknown key gives 401/1, and each key with a range rule has its own extension
     * code. Keys with no rule below, such as LogFileSize or FullUserDataSize, are stored as given.
     */
    public int setOptions(HashMap<String, Integer> map) {

        int timeOut;
        int zeroFire;
        int logOutput;
        int multiFilterEnsure;
        int twiceDuplicateEnable;
        int twiceDuplicateTime;
        int twiceDuplicateBufLen;
        int fwRetryCount;
        int fwReWriteMode;
        int gs1Type;

        if (map == null) {

            Log.error("パラメータ optionsが無い");
            return Util.resultCodeSetter(153, 0);
        }

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        // A HashMap has no defined iteration order, so when several entries are bad, which error
        // comes back can vary.
        for (Map.Entry<String, Integer> entry : map.entrySet()) {

            if (!optionPack.containsKey(entry.getKey())) {
                Log.error("不正なキー");
                return Util.resultCodeSetter(401, 1);
            }

            if (entry.getKey().equals("Timeout")) {

                timeOut = entry.getValue();

				// Accepts -1, or 6000 to 600000. For example, 5000 fails with 401/101 and -1
				// passes.
				if ((timeOut != -1 && timeOut < 6000) || 600000 < timeOut) {

                    Log.error("タイムアウト値不正 timeout = " + timeOut);

                    return Util.resultCodeSetter(401, 101);
                }
            }

			if (entry.getKey().equals("ConnectTimeout")) {

                timeOut = entry.getValue();

				// Accepts 12000 to 60000 inclusive. For example, 11999 fails with 401/102.
				if (12000 > timeOut || 60000 < timeOut) {

                    Log.error("ConnectTimeout Value Out of range. timeout = " + timeOut);

                    return Util.resultCodeSetter(401, 102);
                }
            }

            if (entry.getKey().equals("ZeroFire")) {

                zeroFire = entry.getValue();

                if (zeroFire != 0 && zeroFire != 1) {

                    Log.error("zeroFire値不正 zeroFire = " + zeroFire);

                    return Util.resultCodeSetter(401, 201);
                }
            }

            if (entry.getKey().equals("LogOutput")) {

                logOutput = entry.getValue();

                if (logOutput != 0 && logOutput != 1 && logOutput != 2) {

                    Log.error("logOutput値不正 logOutput = " + logOutput);

                    return Util.resultCodeSetter(401, 301);
                }
            }

            if (entry.getKey().equals("MultiFilterEnsure")) {

                multiFilterEnsure = entry.getValue();

                // The value must lie between 32 and 224 and be a multiple of 32, so only 32, 64,
                // 96, 128, 160, 192 and 224 pass. For example, 256 fails the range with 401/501,
                // and 100 fails the step with 401/502.
                if (multiFilterEnsure < 32 || multiFilterEnsure > 224) {

                    Log.error("multiFilterEnsure値不正 multiFilterEnsure = " + multiFilterEnsure);

                    return Util.resultCodeSetter(401, 501);
                }

                if (multiFilterEnsure % 32 != 0) {
                    Log.error("multiFilterEnsure値不正 multiFilterEnsure = " + multiFilterEnsure);
                    return Util.resultCodeSetter(401, 502);
                }
            }

            if (entry.getKey().equals("TwiceDuplicateEnable")) {
                twiceDuplicateEnable = entry.getValue();
                if (twiceDuplicateEnable != 0 && twiceDuplicateEnable != 1) {
                    Log.error("twiceDuplicateEnable値不正 twiceDuplicateEnable = " + twiceDuplicateEnable);
                    return Util.resultCodeSetter(401, 601);
                }
            }

            if (entry.getKey().equals("TwiceDuplicateTime")) {
                twiceDuplicateTime = entry.getValue();
                // Only negative values are refused, so 0 is accepted for both the time and the
                // buffer length.
                if (twiceDuplicateTime < 0) {
                    Log.error("twiceDuplicateTime値不正 twiceDuplicateTime = " + twiceDuplicateTime);
                    return Util.resultCodeSetter(401, 611);
                }
            }

            if (entry.getKey().equals("TwiceDuplicateBufLen")) {
                twiceDuplicateBufLen = entry.getValue();
                if (twiceDuplicateBufLen < 0) {
                    Log.error("twiceDuplicateBufLen値不正 twiceDuplicateBufLen = " + twiceDuplicateBufLen);
                    return Util.resultCodeSetter(401, 621);
                }
            }

            if (entry.getKey().equals("FWRetryCount")) {
                fwRetryCount = entry.getValue();
                // The retry count must be 0 to 99 inclusive, and the rewrite mode below must be 0
                // to 2.
                if (fwRetryCount < 0 || fwRetryCount > 99) {
                    Log.error("FWRetryCount is incorrect. FWRetryCount = " + fwRetryCount);
                    return Util.resultCodeSetter(401, 701);
                }
            }

            if (entry.getKey().equals("FWRewriteMode")) {
                fwReWriteMode = entry.getValue();
                if (fwReWriteMode < 0 || fwReWriteMode > 2) {
                    Log.error("FWRewriteMode is incorrect. FWRewriteMode = " + fwReWriteMode);
                    return Util.resultCodeSetter(401, 702);
                }
            }

            if (entry.getKey().equals("GS1-128DataType")) {
                gs1Type = entry.getValue();
                if (gs1Type < 0 || gs1Type > 1) {
                    Log.error("GS1-128DataType is incorrect. GS1-128DataType = " + gs1Type);
                    return Util.resultCodeSetter(401, 801);
                }
            }
        }

        // Written only after the whole loop has passed, so each call applies all of its options or
        // none.
        optionPack.putAll(map);

        //各種別設定をSDKに反映
        Log.setLogOutPut(optionPack.get("LogOutput"));
        Log.setMaxFileSize(optionPack.get("LogFileSize"));
        // The new values take effect in Log at once. LogLevel is read back from the map, so this
        // relies on preOpen having put it there.
        Log.setNowLevel(optionPack.get("LogLevel"));

        return Util.resultCodeSetter(0, 0);
    }

    /**
     * Sets a single selection filter on the device. epcID, bank and pointer pass through
     * unchanged.
     */
    public int selectTagEnable(String epcID, int bank, int pointer,ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.selectTagEnable(epcID, bank, pointer,callback);
    }

    /**
     * Takes only a callback and is guarded like selectTagEnable.
     */
    public int selectTagDisable(ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.selectTagDisable(callback);
    }

    /**
     * filterNo passes through without a range check. The same number is what
     * selectMultipleTagDisable and getFilterInfo take.
     */
    public int selectMultipleTagEnable(int mode, String epcID, int bank, int pointer, int filterNo,ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101,0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.selectMultipleTagEnable(mode, epcID, bank, pointer, filterNo,callback);
    }

    public int selectMultipleTagDisable(int filterNo,ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.selectMultipleTagDisable(filterNo,callback);
    }

    public int selectMultipleTagAllDisable(ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.selectMultipleTagAllDisable(callback);
    }

    public int getFilterInfo(int filterNo, FilterInfoCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getFilterInfo(filterNo, callback);
    }

    public int getSavingEnergy(SavingEnergyCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getSavingEnergy(callback);
    }

    /**
     * time goes to the device unchecked. The call is blocked during power-adjusting or extended
     * continuous reading.
     */
    public int setSavingEnergy(int time, ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.setSavingEnergy(time, callback);
    }

    /**
     * Has the same continuous-read guards as the setters, so saving is refused while
     * power-adjusting or extended reading runs.
     */
    public int saveMemory(ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.saveMemory(callback);
    }

    public int setReportSuppliment(int supplementMode, ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.setReportSuppliment(supplementMode, callback);
    }

    /**
     * Blocked in the same two modes as setQValue.
     */
    public int setSessionID(int sessionID, ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.setSessionID(sessionID, callback);
    }

    public int getSessionID(SessionIDCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getSessionID(callback);
    }

    /**
     * Reports through RssiCallback, the same callback type that getRssi uses.
     */
    public int getCarrierSenseLevel(RssiCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getCarrierSenseLevel(callback);
    }

    /**
     * Returns nothing, so the closed-state code built by resultCodeSetter is discarded. In any
     * other state it defers to the device.
     */
    public void fireDataEvntIfNeed() {
        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            Util.resultCodeSetter(101, 0);
            return;
        }
        device.fireDataEvntIfNeed();
    }

    /**
     * Unlike the setters, only the extended continuous mode blocks it. Plain and power-adjusting
     * reads may run alongside.
     */
    public int startMonitoringTriggerSwState(int interval, TriggerEventHandler callback, ErrorEventHandler errorListener) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.startMonitoringTriggerSwState(interval, callback, errorListener);
    }

    /**
     * With a closed reader, the callback is invoked at once in place of the device. Otherwise the
     * device invokes it.
     */
    public void stopMonitoringTriggerSwState(EndCallback callback) {
        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            callback.onCallback();
            return;
        }
        device.stopMonitoringTriggerSwState(callback);
    }

    /**
     * Beyond the connection and continuous-read guards, the scanner capability must already be
     * decided. Undetermined gives 106/2 and unsupported 106/3, so enableModelCheckProperty must
     * have succeeded first.
     */
    public int startReadBarcode(ReadBarcodeCallback callback, Context context) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isContinuousReadMode()) {
            Log.error("既に継続リード実行中");
            return Util.resultCodeSetter(151, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        // getIsAvailableScanner repeats the connection checks and logs on each call, and its
        // result is read up to twice here.
        if (getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt()) {
            Log.error("バーコードスキャナ搭載機種未判定状態です");
            return Util.resultCodeSetter(106, 2);
        }

        if (getIsAvailableScanner() == TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt()) {
            Log.error("スキャナ未対応");
            return Util.resultCodeSetter(106, 3);
        }

        return device.startReadBarcode(callback,context);
    }

    /**
     * Stopping needs the scanner guards but not the continuous-read ones.
     */
    public int stopReadBarcode(ReadBarcodeCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt()) {
            Log.error("バーコードスキャナ搭載機種未判定状態です");
            return Util.resultCodeSetter(106, 2);
        }

        if (getIsAvailableScanner() == TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt()) {
            Log.error("スキャナ未対応");
            return Util.resultCodeSetter(106, 3);
        }

        return device.stopReadBarcode(callback);
    }

    /**
     * Same scanner guards as stopReadBarcode, with no continuous-read checks.
     */
    public int getTriggerSwModeBarcode(TriggerSwModeCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt()) {
            Log.error("バーコードスキャナ搭載機種未判定状態です");
            return Util.resultCodeSetter(106, 2);
        }

        if (getIsAvailableScanner() == TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt()) {
            Log.error("スキャナ未対応");
            return Util.resultCodeSetter(106, 3);
        }

        return device.getTriggerSwModeBarcode(callback);
    }

    /**
     * Combines the setter continuous-read guards with the scanner guards, checking the read modes
     * first.
     */
    public int setTriggerSwModeBarcode(int triggerSwMode,ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        if (getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt()) {
            Log.error("バーコードスキャナ搭載機種未判定状態です");
            return Util.resultCodeSetter(106, 2);
        }

        if (getIsAvailableScanner() == TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt()) {
            Log.error("スキャナ未対応");
            return Util.resultCodeSetter(106, 3);
        }

        return device.setTriggerSwModeBarcode(triggerSwMode, callback);
    }

    /**
     * Scanner options travel as string pairs. The scanner guards apply even though only a map is
     * passed.
     */
    public int getSdkOptions(HashMap<String, String> optionsValue) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt()) {
            Log.error("バーコードスキャナ搭載機種未判定状態です");
            return Util.resultCodeSetter(106, 2);
        }

        if (getIsAvailableScanner() == TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt()) {
            Log.error("スキャナ未対応");
            return Util.resultCodeSetter(106, 3);
        }

        return device.getSdkOptions(optionsValue);
    }

    public int setSdkOptions(HashMap<String, String> options) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt()) {
            Log.error("バーコードスキャナ搭載機種未判定状態です");
            return Util.resultCodeSetter(106, 2);
        }

        if (getIsAvailableScanner() == TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt()) {
            Log.error("スキャナ未対応");
            return Util.resultCodeSetter(106, 3);
        }

        return device.setSdkOptions(options);
    }

    /**
     * Returns the undetermined value rather than an error code when the reader is closed, not
     * claimed or not enabled. Callers comparing against the scanner states therefore see
     * undetermined in those cases.
     */
    public int getIsAvailableScanner() {
        Log.info("Start getIsAvailableScanner");
        int ret;

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            ret = TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt();
            return ret;
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            ret = TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt();
            return ret;
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            ret = TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt();
            return ret;
        }

        ret = RfidProperty.getIsAvailableScanner();
        Log.info("End return = " + ret);

        return ret;
    }

    /**
     * Same pattern as getIsAvailableScanner, applied to the tag-read-mode capability.
     */
    public int getIsAvailableTagReadMode() {
        Log.info("Start getIsAvailableTagReadMode");
        int ret;

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            ret = TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt();
            return ret;
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            ret = TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt();
            return ret;
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            ret = TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt();
            return ret;
        }

        ret = RfidProperty.getIsAvailableTagReadMode();
        Log.info("End return = " + ret);

        return ret;
    }

    /**
     * Same pattern again, for the truncate capability that the misreading-prevention methods
     * consult.
     */
    public int getIsAvailableTruncate() {
        Log.info("Start getIsAvailableTruncate");
        int ret;

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            ret = TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt();
            return ret;
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            ret = TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt();
            return ret;
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            ret = TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt();
            return ret;
        }

        ret = RfidProperty.getIsAvailableTruncate();
        Log.info("End return = " + ret);

        return ret;
    }

    public int getTagReadMode(TagReadModeCallback callback) {
        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        // Undetermined gives 106/4 and unsupported gives 106/5.
        if (getIsAvailableTagReadMode() == TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt()) {
            Log.error("タグ読取モード設定機能対応未判定状態です");
            return Util.resultCodeSetter(106, 4);
        }

        if (getIsAvailableTagReadMode() == TecRfidSuite.TagReadModeDecision.NON_AVAILABLE_TAGREADMODE_STATE.getInt()) {
            Log.error("タグ読取モード未対応");
            return Util.resultCodeSetter(106, 5);
        }

        return device.getTagReadMode(callback);
    }

    public int setTagReadMode(int readMode, int timeOut, ResultCallback callback) {
        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101,0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (getIsAvailableTagReadMode() == TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt()) {
            Log.error("タグ読取モード設定機能対応未判定状態です");
            return Util.resultCodeSetter(106, 4);
        }

        if (getIsAvailableTagReadMode() == TecRfidSuite.TagReadModeDecision.NON_AVAILABLE_TAGREADMODE_STATE.getInt()) {
            Log.error("タグ読取モード未対応");
            return Util.resultCodeSetter(106, 5);
        }

        // The capability is checked before the continuous-read guards, so an undetermined
        // capability reports 106/4 even while continuous reading runs.
        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.setTagReadMode(readMode, timeOut, callback);
    }

    /**
     * Reads the firmware and derives the scanner, tag-read-mode and truncate capabilities from it.
     * The gating methods return 106 or 156 until this has completed successfully. A null callback
     * is refused with 153 because the outcome is reported only through it.
     */
    public int enableModelCheckProperty(ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        return checkModelVersion(callback);
    }

    /**
     * Wraps the caller's callback. On a good firmware read it stores all three capability flags
     * before calling back; on a failed read it leaves them as they were. The caller is called back
     * in both cases, while the returned code covers only sending the request.
     */
    private int checkModelVersion(ResultCallback originalCallback) {

        int resultCode = device.getFirmwareVer(new FirmwareVerCallback() {

            @Override
            public void onCallback(String firmFullVer, int resultCode, int resultCodeExtended) {

                if (resultCode != 0) {
                    Log.error("getFirmwareVer callback error.resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                } else {
                    RfidProperty.setIsAvailableScanner(checkIsAvailableScanner(firmFullVer));
                    RfidProperty.setIsAvailableTagReadMode(checkIsAvailableTagReadMode(firmFullVer));
                    RfidProperty.setIsAvailableTruncate((checkIsAvailableTruncate(firmFullVer)));
                }

                // The flags are stored before the caller is told, so code inside the callback
                // already sees the new capabilities.
                originalCallback.onCallback(resultCode, resultCodeExtended);

            }
        });
        // A non-zero code here means the request was not sent, so whether the wrapped callback
        // still runs depends on the device.
        if (resultCode != 0) {
            Log.error("getFirmwareVer error.resultCode=" + resultCode);
        }

        return resultCode;
    }

    /**
     * For the BLE model, the character at index 10 of the model field, which is index 26 of the
     * full string, decides scanner support. Otherwise the region code at REGION_LOCATION decides,
     * and a string of 39 characters or fewer leaves the result undetermined.
     */
    private int checkIsAvailableScanner(String firmFullVer) {
        int ret = TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt();
        Log.debug("checkIsAvailableScanner() enter");
        Log.debug("firmFullVer:" + firmFullVer);

        if (getOpenDeviceName().equalsIgnoreCase("UF-3000")) {
            // Expects at least 36 characters in firmFullVer, since the model field ends at index
            // 35.
            String modelname = firmFullVer.substring(16,(16+20));
            Log.debug("modelname;"+ modelname);
            int index = 10;
            if (modelname.substring(index,index + 1).equals("Q")) {
                ret = TecRfidSuite.ScannerDecision.AVAILABLE_SCANNER.getInt();
            } else {
                ret = TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt();
            }
            Log.debug("checkIsAvailableScanner() leave ret:" + ret);
            return ret;
        }
        else {
            // A length over 39 keeps substring(36, 39) in range. For example, a region of
            // REGION_HRB_JP5 marks the scanner available, while REGION_HRB_JP2 marks it not
            // available.
            if (firmFullVer.length() > (36+3)) {
                String type = firmFullVer.substring(36,36+3).trim();
                Log.debug("type   :" + type);
                if (type.equals(REGION_HMB_JP4) || type.equals(REGION_HRB_JP5)
                        || type.equals(REGION_HLB_JP6)) {
                    ret = TecRfidSuite.ScannerDecision.AVAILABLE_SCANNER.getInt();
                } else {
                    ret = TecRfidSuite.ScannerDecision.NON_AVAILABLE_SCANNER.getInt();
                }
            }
            Log.debug("checkIsAvailableScanner() leave ret:" + ret);
            return ret;
        }
    }

    /**
     * The BLE model always supports the tag read mode. Otherwise, for strings over 45 characters,
     * the last three region codes mean supported. The first three mean supported unless the
     * version is one of versions A to C. Any other region stays undetermined.
     */
    private int checkIsAvailableTagReadMode(String firmFullVer) {

        int ret = TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt();
        Log.debug("checkIsAvailableTagReadMode() enter");
        Log.debug("firmFullVer:"+ firmFullVer);

        if (getOpenDeviceName().equalsIgnoreCase("UF-3000")) {
            ret = TecRfidSuite.TagReadModeDecision.AVAILABLE_TAGREADMODE_STATE.getInt();
            Log.debug("checkIsAvailableTagReadMode() leave ret:" + ret);
            return ret;
        }
        else {
            // A length over 45 leaves room for the version field at indexes 41 to 44.
            if (firmFullVer.length() > 45) {
                String type = firmFullVer.substring(36,36+3).trim();
                Log.debug("type   :" + type);
                if (type.equals(REGION_HMB_JP4) || type.equals(REGION_HRB_JP5)
                        || type.equals(REGION_HLB_JP6)) {
                    ret = TecRfidSuite.TagReadModeDecision.AVAILABLE_TAGREADMODE_STATE.getInt();
                } else if (type.equals(REGION_HMR_JP1) || type.equals(REGION_HRB_JP2)
                        || type.equals(REGION_HLB_JP3)) {
                    // For example, region REGION_HMR_JP1 with version #00B gives not available,
                    // while #00D gives available.
                    String firmWareVer = firmFullVer.substring(41, 41 + 4).trim();
                    Log.debug("firmWareVer   :" + firmWareVer);
                    if (firmWareVer.equals(FIRMWARE_VERSION_A) || firmWareVer.equals(FIRMWARE_VERSION_B)
                            || firmWareVer.equals(FIRMWARE_VERSION_C)) {
                        ret = TecRfidSuite.TagReadModeDecision.NON_AVAILABLE_TAGREADMODE_STATE.getInt();
                    } else {
                        ret = TecRfidSuite.TagReadModeDecision.AVAILABLE_TAGREADMODE_STATE.getInt();
                    }
                }
            }
            Log.debug("checkIsAvailableTagReadMode() leave ret:" + ret);
            return ret;
        }
    }

    /**
     * The BLE model always supports truncation. For the other model, a string over 45 characters
     * is split into the trimmed model name and version. The HxB model lacks the feature on
     * versions A and B, the base model on versions A to E, and any other model name lacks it
     * entirely. A shorter string stays undetermined.
     */
    private int checkIsAvailableTruncate(String firmFullVer) {

        int ret = TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt();
        Log.debug("checkIsAvailableTruncate() enter");
        Log.debug("firmFullVer:" + firmFullVer);

        if (getOpenDeviceName().equalsIgnoreCase("UF-3000")) {
            ret = TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt();
            Log.debug("checkIsAvailableTruncate() leave ret:" + ret);
            return ret;
        }
        else {
            if (firmFullVer.length() > 45) {
                // The 20-character field is trimmed first, so a name padded with spaces still
                // matches MODELNAME_STRING or MODELNAME_HXB_STRING exactly.
                String modelName  = firmFullVer.substring(MODELNAME_LOCATION,MODELNAME_LOCATION+20).trim();
                String firmWareVer = firmFullVer.substring(FIRMWARE_VERSION_LOCATION,FIRMWARE_VERSION_LOCATION+4).trim();
                Log.debug("modelname  :" + modelName);
                Log.debug("firmWareVer:" + firmWareVer);
                // For example, MODELNAME_HXB_STRING with version #00C is supported, but
                // MODELNAME_STRING with #00C is not.
                if(modelName.equals(MODELNAME_HXB_STRING)) {// UF-2200-HxB の場合
                    if(firmWareVer.equals(FIRMWARE_VERSION_A) || firmWareVer.equals(FIRMWARE_VERSION_B)) {
                        Log.debug("UF-2200-HxB 誤読防止機能未対応");
                        ret = TecRfidSuite.TruncateDecision.NON_AVAILABLE_TRUNCATE_STATE.getInt();
                    }
                    else {
                        Log.debug("UF-2200-HxB 誤読防止機能対応");
                        ret = TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt();
                    }
                }
                else if(modelName.equals(MODELNAME_STRING)) {// UF-2200 の場合
                    if(firmWareVer.equals(FIRMWARE_VERSION_A) || firmWareVer.equals(FIRMWARE_VERSION_B)
                            || firmWareVer.equals(FIRMWARE_VERSION_C) || firmWareVer.equals(FIRMWARE_VERSION_D)
                            || firmWareVer.equals(FIRMWARE_VERSION_E)) {
                        Log.debug("UF-2200 誤読防止機能未対応");
                        ret = TecRfidSuite.TruncateDecision.NON_AVAILABLE_TRUNCATE_STATE.getInt();
                    }
                    else {
                        Log.debug("UF-2200 誤読防止機能対応");
                        ret = TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt();
                    }
                }
                else {
                    Log.debug("UF-2200以外のFW 誤読防止機能未対応");
                    ret = TecRfidSuite.TruncateDecision.NON_AVAILABLE_TRUNCATE_STATE.getInt();
                }
            }
            Log.debug("checkIsAvailableTruncate() leave ret:" + ret);
            return ret;
        }
    }

    /**
     * Same guards as the other radio setters: power-adjusting and extended continuous reading
     * block it.
     */
    public int setWaveStrengthStage(int powerSetting, ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.setWaveStrengthStage(powerSetting,callback);
    }

    /**
     * Blocked in the same two modes as setWaveStrengthStage. flagType passes through unchecked.
     */
    public int setFlagAB(int flagType, ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.setFlagAB(flagType,callback);
    }

    public int getFlagAB(FlagABCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getFlagAB(callback);
    }

    /**
     * Extended EPC reporting cannot change during any continuous mode. Plain reading is also
     * refused here, with 151/0.
     */
    public int setReportExtendedEPC(int extendedUse, int bank, int length, ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isContinuousReadMode()) {
            Log.error("継続リード実行中につき設定変更できません");
            return Util.resultCodeSetter(151, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.setReportExtendedEPC(extendedUse, bank, length, callback);
    }

    public int getReportExtendedEPC(ExtendedEPCCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getReportExtendedEPC(callback);
    }

    /**
     * Like setReportExtendedEPC, it is blocked in all three continuous modes.
     */
    public int setAntennaDuplicateCheck(int antennaDuplicateCheck, ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isContinuousReadMode()) {
            Log.error("継続リード実行中につき設定変更できません");
            return Util.resultCodeSetter(151, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.setAntennaDuplicateCheck(antennaDuplicateCheck, callback);
    }

    public int getAntennaDuplicateCheck(AntennaDuplicateCheckCallback callback) {
        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        return device.getAntennaDuplicateCheck(callback);
    }

    /**
     * Gated by the truncate capability: undetermined gives 156/0 and unsupported gives 156/1.
     */
    public int getMisreadingPreventionSettings(MisreadingPreventionSettingsCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt()) {
            Log.error("誤読防止機能対応未判定状態です");
            return Util.resultCodeSetter(156, 0);
        }

        if (getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.NON_AVAILABLE_TRUNCATE_STATE.getInt()) {
            Log.error("誤読防止機能未対応");
            return Util.resultCodeSetter(156, 1);
        }

        return device.getMisreadingPreventionSettings(callback);
    }

    /**
     * Checks the capability first, then the plain and extended continuous modes. The
     * power-adjusting mode is not checked here.
     */
    public int setMisreadingPreventionSettings(int misreadingPreventionSettings, ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt()) {
            Log.error("誤読防止機能対応未判定状態です");
            return Util.resultCodeSetter(156, 0);
        }

        if (getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.NON_AVAILABLE_TRUNCATE_STATE.getInt()) {
            Log.error("誤読防止機能未対応");
            return Util.resultCodeSetter(156, 1);
        }

        if (RfidProperty.isContinuousReadMode()) {
            Log.error("継続リード実行中につき設定変更できません");
            return Util.resultCodeSetter(151, 0);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.setMisreadingPreventionSettings(misreadingPreventionSettings, callback);
    }

    /**
     * Reads the flag with no state checks, so it answers in any state.
     */
    public boolean isPowerAutomaticAdjustmentContinuousReadMode(){
        Log.info("Start isPowerAutomaticAdjustmentContinuousReadMode");
        boolean isPower = RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode();
        Log.info("End return = " + isPower );

        return isPower;
    }

    /**
     * Refused while any continuous mode is active, including its own, which gives 151/3.
     */
    public int startPowerAutomaticAdjustmentContinuousReadMode(int interval, ResultCallback callback, DataEventHandler onData, ErrorEventHandler error) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isContinuousReadMode()) {
            Log.error("継続リード中");
            return Util.resultCodeSetter(151, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モード中");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.startPowerAutomaticAdjustmentContinuousReadMode(interval,callback,onData,error);
    }

    /**
     * Requires the mode to be running, returning 106/3 otherwise, and then a non-null callback,
     * returning 153/1 otherwise, checked in that order.
     */
    public int stopPowerAutomaticAdjustmentContinuousReadMode(ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (!RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("電波出力自動調整連続読取モードを開始していません。");
            return Util.resultCodeSetter(106, 3);
        }

        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 1);
        }

        return device.stopPowerAutomaticAdjustmentContinuousReadMode(callback);
    }

    /**
     * Allowed only while plain or power-adjusting continuous reading runs. The extended mode alone
     * does not satisfy this check, and a null callback gives 153/1.
     */
    public int changeContinuousReadMode(int changeContinuousReadMode, ResultCallback resultCallback) {

        if (RfidProperty.getState() == 1) {
            Log.error("状態がClose");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("まだデバイスと未接続");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabledがtrueではない");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() == false && RfidProperty.isContinuousReadMode() == false) {
            Log.error("連続読取モード中でないと変更できません");
            return Util.resultCodeSetter(106, 4);
        }

        if (resultCallback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 1);
        }

        return device.changeContinuousReadMode(changeContinuousReadMode,resultCallback);
    }

    /**
     * Like the other getters for antenna polarization, thermal control and extended battery data,
     * it refuses a null callback with 153/0. The matching setters pass the callback through
     * unchecked.
     */
    public int getUSBCharging(USBChargingCallback callback){

        if (RfidProperty.getState() == 1) {
            Log.error("Not open");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(105, 0);
        }

        if (callback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(153, 0);
        }

        return device.getUSBCharging(callback);
    }

    public int setUSBCharging(int usbSetting, ResultCallback callback){

        if (RfidProperty.getState() == 1) {
            Log.error("Not open");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(105, 0);
        }

        return device.setUSBCharging(usbSetting, callback);
    }

    public int getAntennaPolarization(AntennaPolarizationCallback callback){

        if (RfidProperty.getState() == 1) {
            Log.error("Not open");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(105, 0);
        }

        if (callback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(153, 0);
        }

        return device.getAntennaPolarization(callback);
    }

    public int setAntennaPolarization(int antennaPolarization, ResultCallback callback){

        if (RfidProperty.getState() == 1) {
            Log.error("Not open");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(105, 0);
        }

        return device.setAntennaPolarization(antennaPolarization, callback);
    }

    public int getThermalControl(ThermalControlCallback callback){

        if (RfidProperty.getState() == 1) {
            Log.error("Not open");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(105, 0);
        }

        if (callback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(153, 0);
        }

        return device.getThermalControl(callback);
    }

    public int setThermalControl(int thermalControl, ResultCallback callback){

        if (RfidProperty.getState() == 1) {
            Log.error("Not open");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(105, 0);
        }

        return device.setThermalControl(thermalControl, callback);
    }

    /**
     * Same guards as getBatteryLevel, plus the null-callback check.
     */
    public int getBatteryExtendedData(BatteryExtendedDataCallback callback){

        if (RfidProperty.getState() == 1) {
            Log.error("Not open");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("Not claim");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(105, 0);
        }

        if (callback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(153, 0);
        }

        return device.getBatteryExtendedData(callback);
    }

    /**
     * Needs only an open reader. The path and the caller's list are passed to the device. The
     * finally block logs End on every exit, including the early 101 return.
     */
    public int getFWFileVersion(String filePath, ArrayList<String> array) {
        int ret;

        try {
            Log.info("Start Fwfile = " + filePath);

            if (RfidProperty.getState() == 1) {
                Log.error("not open");
                return Util.resultCodeSetter(101, 0);
            }
            ret = device.getFWFileVersion(filePath, array);
            return ret;

        }finally{
            Log.info("End");
        }

    }

    /**
     * The full connection guards apply. Progress and the final result go to the two handlers, and
     * finally logs End on every exit.
     */
    public int updateFW(String filePath, FWUpdateResultCallbackHandler fwUpdateResultCallbackHandler, FWUpdateEventHandler fwUpdateEventHandler) {
        int ret;

        try {
            Log.info("Start");

            if (RfidProperty.getState() == 1) {
                Log.error("not open");
                return Util.resultCodeSetter(101, 0);
            }

            if (!RfidProperty.isClaimed()) {
                Log.error("not claimed");
                return Util.resultCodeSetter(103, 0);
            }

            if (!RfidProperty.isDeviceEnabled()) {
                Log.error("DeviceEnabled is not true");
                return Util.resultCodeSetter(105, 0);
            }
            ret = device.updateFW(filePath, fwUpdateResultCallbackHandler, fwUpdateEventHandler);

            return ret;

        }finally{
            Log.info("End");
        }

    }

    /**
     * End is logged before the device call, so it marks that the guards passed rather than that
     * the query finished.
     */
    public int getDoubleReadMode(DoubleReadModeCallback doubleReadModeCallback){
        Log.info("Start");
        if (RfidProperty.getState() == 1) {
            Log.error("not open");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("not claimed");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(105, 0);
        }

        if (doubleReadModeCallback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(153, 0);
        }

        Log.info("End");
        return device.getDoubleReadMode(doubleReadModeCallback);
    }

    public int setDoubleReadMode(int doubleReadMode, ResultCallback callback){
        Log.info("Start");
        if (RfidProperty.getState() == 1) {
            Log.error("not open");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("not claimed");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true");
            return Util.resultCodeSetter(105, 0);
        }

        Log.info("End");
        return device.setDoubleReadMode(doubleReadMode, callback);
    }

    /**
     * Exclusive like startReadTags: a running continuous mode returns 151 with extension 0, 3 or
     * 4. reportType is passed through as a string.
     */
    public int startReadTagsEx(int bank, String password, String tagid, int pointer, int length, int option, String reportType, DataEventHandler dataListener, ErrorEventHandler errorListener) {

        if (RfidProperty.getState() == 1) {
            Log.error("State is Close.");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("Not connected to device.");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true.");
            return Util.resultCodeSetter(105, 0);
        }

        if (RfidProperty.isContinuousReadMode()) {
            Log.error("ContinuousReadMode is true.");
            return Util.resultCodeSetter(151, 0);
        }

        if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
            Log.error("PowerAutomaticAdjustmentContinuousReadMode is true.");
            return Util.resultCodeSetter(151, 3);
        }

        if (RfidProperty.isContinuousReadModeEx()){
            Log.error("ContinuousReadModeEx is true.");
            return Util.resultCodeSetter(151, 4);
        }

        return device.startReadTagsEx(bank, password, tagid, pointer, length, option, reportType, dataListener, errorListener);
    }

    /**
     * Stops only the extended mode. If it is not running, the call returns 106/0, matching
     * stopReadTags for the plain mode.
     */
    public int stopReadTagsEx(ResultCallback callback) {

        if (RfidProperty.getState() == 1) {
            Log.error("State is Close.");
            return Util.resultCodeSetter(101, 0);
        }

        if (!RfidProperty.isClaimed()) {
            Log.error("Not connected to device.");
            return Util.resultCodeSetter(103, 0);
        }

        if (!RfidProperty.isDeviceEnabled()) {
            Log.error("DeviceEnabled is not true.");
            return Util.resultCodeSetter(105, 0);
        }

        if (!RfidProperty.isContinuousReadModeEx()) {
            Log.error("ContinuousReadModeEx is not true.");
            return Util.resultCodeSetter(106, 0);
        }

        return device.stopReadTagsEx(callback);
    }

}
