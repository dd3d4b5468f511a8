/*
 * Exposes the reader API as one shared facade object that callers reach through getInstance.
 * Property getters and setters read and write RfidProperty directly and pass their outcome to
 * Util.resultCodeSetter. Every operation on the reader, tags, barcode scanner, Bluetooth discovery
 * and firmware goes to the single CenterManager built in the private constructor. Each of these
 * calls is wrapped in a Start log line and an End log line, with passwords written as ***. Each
 * returns the manager's int status, and values fetched from the device go to the callback objects
 * the caller passes in. The second half of the class declares the status codes, index tables,
 * option keys and enums that callers pass in or compare against.
 */
package jp.co.talvito;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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

/**
 * TecRfidSuiteクラスです。
 */
public class TecRfidSuite {
	// =================================================================================
	// Field
	// =================================================================================
    /**
     * バージョン情報
     */
	public static final String suite_Name = "UF-2200 SDK for Android Version";

	/**
	 * Manager群
	 */
	private CenterManager centerManager = null;

	// =================================================================================
	// Static Factory
	// =================================================================================
	/**
	 * Instance生成
	 * @return
	 */
	public static TecRfidSuite getInstance() {
	    // The holder class is loaded the first time this line runs, so the suite and its
	    // CenterManager are built lazily and only once. Every caller in the process then shares
	    // that one object and whatever state its manager holds.
	    return TecRfidSuiteHolder.INSTANCE;
	}
	// Holder
	private static class TecRfidSuiteHolder {
	    /**
	     * The JVM runs a class's static initialization only once and under its own lock. Two
	     * threads racing on the first getInstance call therefore both receive this same instance,
	     * without any locking in this class.
	     */
	    private static final TecRfidSuite INSTANCE = new TecRfidSuite();
	}

	// =================================================================================
	// Constructor
	// =================================================================================
    /**
     * コンストラクタ 初期化処理
     */
	private TecRfidSuite() {
		// This is the only assignment of centerManager. Every device-facing method below
		// dereferences it without a null check and relies on this constructor having run. Because
		// the constructor is private, this class cannot create a second manager.
		centerManager = new CenterManager();
	}

	// =================================================================================
	// Public Method
	// =================================================================================
	public boolean isClaimed() {
		// Both resultCodeSetter arguments are OPOS_SUCCESS because a plain property read has no
		// failure path here. The claimed flag itself is held by RfidProperty, not by this object.
		Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, TecRfidSuite.OPOS_SUCCESS);
		return RfidProperty.isClaimed();
	}

	/**
	 * Follows the same pattern as isClaimed. It returns the RfidProperty flag that
	 * setDataEventEnabled below changes.
	 */
	public boolean isDataEventEnabled() {
		Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, TecRfidSuite.OPOS_SUCCESS);
		return RfidProperty.isDataEventEnabled();
	}

	/**
	 * RfidProperty decides whether the new flag is accepted and returns an OPOS code. On
	 * OPOS_SUCCESS the manager is also asked to fireDataEvntIfNeed. On any other code nothing is
	 * fired, and the code is recorded and returned as it came back.
	 */
	public int setDataEventEnabled(boolean enabled) {
		Log.info("Start" + " enabled = " + enabled);

		int result = RfidProperty.setDataEventEnabled(enabled);
		if (result == TecRfidSuite.OPOS_SUCCESS) {
			// This is reached only when the property call returned OPOS_SUCCESS, and only after
			// that call. The manager is therefore asked to fire only once the change has been
			// accepted.
			centerManager.fireDataEvntIfNeed();
		}
        // The extended slot always gets OPOS_SUCCESS here, even when result is an error code such
        // as OPOS_E_ILLEGAL. The cause is carried only by the first argument and by the return
        // value.
        Util.resultCodeSetter(result, TecRfidSuite.OPOS_SUCCESS);

		Log.info("End" + " return = " + result);
		return result;
	}

	public boolean isDeviceEnabled() {
		Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, TecRfidSuite.OPOS_SUCCESS);
		return RfidProperty.isDeviceEnabled();
	}

	/**
	 * Unlike setDataEventEnabled, this setter makes no follow-up manager call. The outcome rests
	 * entirely on RfidProperty.setDeviceEnabled, whose code is recorded and returned unchanged.
	 */
	public int setDeviceEnabled(boolean deviceEnabled) {
		Log.info("Start" + " deviceEnabled = " + deviceEnabled);

		int result = RfidProperty.setDeviceEnabled(deviceEnabled);
        Util.resultCodeSetter(result, TecRfidSuite.OPOS_SUCCESS);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * Returns the stored outcome of an earlier open without running open again. resultCodeSetter
	 * is told success because the read itself succeeded, whatever the stored open result says.
	 */
	public int getOpenResult() {
		Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, TecRfidSuite.OPOS_SUCCESS);
		return RfidProperty.getOpenResult();
	}

	/**
	 * getResultCode and getResultCodeExtended are the only property readers in this class that
	 * skip the resultCodeSetter call. Reading them does not go through that setter the way the
	 * other getters do.
	 */
	public int getResultCode() {
		return RfidProperty.getResultCode();
	}

	public int getResultCodeExtended() {
		return RfidProperty.getResultCodeExtended();
	}

	public int getState() {
		Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, TecRfidSuite.OPOS_SUCCESS);
		return RfidProperty.getState();
	}

	/**
	 * Reads the connection state from RfidProperty. The ConnectStateNone, ConnectStateOnline and
	 * ConnectStateOffline constants declare the values 0 to 2 under that name.
	 */
	public int getConnectionState() {
	    Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, TecRfidSuite.OPOS_SUCCESS);
	    return RfidProperty.getConnectionState();
	}

	/**
	 * This flag is separate from isContinuousReadModeEx and from
	 * isPowerAutomaticAdjustmentContinuousReadMode. Each of the three is read from its own source.
	 */
	public boolean isContinuousReadMode(){
        Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, TecRfidSuite.OPOS_SUCCESS);
        return RfidProperty.isContinuousReadMode();
	}

	public int getReadTimerInterval() {
		Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, TecRfidSuite.OPOS_SUCCESS);
		return RfidProperty.getReadTimerInterval();
	}

	/**
	 * The interval is handed to RfidProperty as given, and this layer checks no range. A rejected
	 * value shows up only as the returned code, which is also what resultCodeSetter receives.
	 */
	public int setReadTimerInterval(int readTimerInterval) {
		Log.info("Start" + " timerInterval = " + readTimerInterval);

		int result = RfidProperty.setReadTimerInterval(readTimerInterval);
        Util.resultCodeSetter(result, TecRfidSuite.OPOS_SUCCESS);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * This availability query goes through the manager, not RfidProperty, and makes no
	 * resultCodeSetter call here. Any result recording for it is left to the manager.
	 */
	public int getIsAvailableScanner() {
		Log.info("Start" + " getIsAvailableScanner");

	    int result = centerManager.getIsAvailableScanner();

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * Follows the same path as getIsAvailableScanner. It logs the query name on entry and the
	 * manager's int on exit.
	 */
	public int getIsAvailableTagReadMode() {
		Log.info("Start" + " getIsAvailableTagReadMode");

		int result = centerManager.getIsAvailableTagReadMode();

		Log.info("End" + " return = " + result);
		return result;
	}

    public int getIsAvailableTruncate() {
        Log.info("Start" + " getIsAvailableTruncate");

        int result = centerManager.getIsAvailableTruncate();

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * A plain property read. The CommunicationMode enum below lists ids 0 to 3 under the same
     * name.
     */
    public int getCommunicationMode() {
        Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, TecRfidSuite.OPOS_SUCCESS);
        return RfidProperty.getCommunicationMode();
    }

	/**
	 * This single-argument form goes straight to manager.open and never calls preOpen. The Context
	 * overload below is the one that prepares with the context first.
	 */
	public int open(String deviceName) {
		Log.info("Start" + " deviceName = " + deviceName);

		int result = centerManager.open(deviceName);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * preOpen(context) runs before the Start log line and before the open call itself. Whatever it
	 * prepares is therefore in place when open(deviceName, context) runs, and the same context
	 * object reaches both calls.
	 */
	public int open(String deviceName, Context context) {
		centerManager.preOpen(context);

		Log.info("Start" + " deviceName = " + deviceName);

        int result = centerManager.open(deviceName, context);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * This is the counterpart of open on the same shared manager. The manager's code is returned
	 * unchanged.
	 */
	public int close() {
	    Log.info("Start");

        int result = centerManager.close();

	    Log.info("End" + " return = " + result);
	    return result;
	}


	/**
	 * The connection string and the handler are forwarded to connectToDevice. The handler object
	 * is what the manager is given for connection events, and the int returned is only the status
	 * of the request.
	 */
	public int claimDevice(String connectionString,ConnectionEventHandler connectionEventIf){
        Log.info("Start" + " connectionString = " + connectionString + ", callback = " + connectionEventIf);

        int result = centerManager.connectToDevice(connectionString, connectionEventIf);

        Log.info("End" + " return = " + result);
        return result;
	}

	/**
	 * This is the counterpart of claimDevice. Because the suite is a singleton, releasing here
	 * affects every caller that shares it.
	 */
	public int releaseDevice() {
	    Log.info("Start");

	    int result = centerManager.releaseDevice();

	    Log.info("End" + " return = " + result);
	    return result;
	}

	/**
	 * clearInput and clearOutput both delegate to the manager and add only the log lines.
	 */
	public int clearInput() {
		Log.info("Start");

		int result = centerManager.clearInput();

		Log.info("End" + " return = " + result);
		return result;
	}

	public int clearOutput() {
		Log.info("Start");

		int result = centerManager.clearOutput();

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The kill password is logged only as ***, while the tag ID and timeout are logged in clear.
	 * The listener is passed through for the manager to report the outcome of the tag operation.
	 */
	public int disableTag(String tag, int timeout, String killPassword, ResultCallback listener) {
		Log.info("Start" + " tagID = " + tag + ", timeout = " + timeout + ", killPassword = ***" + ", callback = " + listener);

		int result = centerManager.disableTag(tag, timeout, killPassword, listener);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * targetField is logged under the label lockFieldType. The LockFieldType constants below are
	 * the named values of that label.
	 */
	public int lockTag(String tag, int timeout, String accessPassword, int targetField, ResultCallback listener) {
		Log.info("Start" + " tagID = " + tag + ", timeout = " + timeout + ", accessPassword = ***" + ", lockFieldType = " + targetField + ", callback = " + listener);

		int result = centerManager.lockTag(tag, timeout, accessPassword, targetField, listener);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The arguments mirror lockTag. This log line leaves targetField out, although the value is
	 * still passed on to the manager.
	 */
	public int unlockTag(String tag, int timeout, String accessPassword, int targetField, ResultCallback listener) {
		Log.info("Start" + " tagID = " + tag + ", timeout = " + timeout + ", accessPassword = ***" + ", callback = " + listener);

		int result = centerManager.unlockTag(tag, timeout, accessPassword, targetField, listener);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * All eight arguments reach the manager unchanged and in the order they arrive. The
	 * ResultTagCallback is the only channel handed over for the tag data, and the int is the
	 * request status.
	 */
	public int readTags(int targetField, String password, String mask, String tag, int start, int length, int timeout, ResultTagCallback callback) {
	    Log.info("Start" + " cmd = " + targetField + ", tagID = " + password + ", filterID = " + mask + ", filtermask = " + tag
                + ", start = " + start + ", length = " + length + ", timeout = " + timeout + ", callback = " + callback);

		int result = centerManager.readTags(targetField, password, mask, tag, start, length, timeout, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The data handler and the error handler are both given to the manager at start. stopReadTags
	 * below is the stop call on the same manager and takes its own ResultCallback.
	 */
	public int startReadTags(String password, String mask, int timeout, DataEventHandler dataEventIf, ErrorEventHandler errorEventIf) {
		Log.info("Start" + " filterID = " + password + ", filtermask = " + mask + ", timeout = " + timeout + ", dataEvent = " + dataEventIf
                + ", errorEvent = " + errorEventIf);

		int result = centerManager.startReadTags(password, mask, timeout, dataEventIf, errorEventIf);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * Returns the manager's status for the stop request. The callback passed here is separate from
	 * the handlers registered in startReadTags.
	 */
	public int stopReadTags(ResultCallback callback) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.stopReadTags(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The password argument appears only as *** in the log, while the write data and start block
	 * are logged as given. All six values reach writeTagData unchanged.
	 */
	public int writeTagData(String mask, String writeData, int startBlock, int timeout, String killPassword, ResultCallback callback) {
	    Log.info("Start" + " tagID = " + mask + ", userData = " + writeData + ", start = " + startBlock + ", timeout = " + timeout
                + ", password = ***" + ", callback = " + callback);

	    int result = centerManager.writeTagData(mask, writeData, startBlock, timeout, killPassword, callback);

	    Log.info("End" + " return = " + result);
	    return result;
	}

	/**
	 * The source and destination IDs are both logged in clear and the password is masked. The
	 * arguments keep the same order as writeTagData.
	 */
	public int writeTagID(String mask, String newID, int startBlock, int timeout, String killPassword, ResultCallback callback) {
		Log.info("Start" + " sourceID = " + mask + ", destID = " + newID + ", start = " + startBlock + ", timeout = " + timeout
		        + ", password = ***" + ", callback = " + callback);

		int result = centerManager.writeTagID(mask, newID, startBlock, timeout, killPassword, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * Both the new value in writeData and the current accessPassword are logged as ***. Neither
	 * password value is written to the log by this layer.
	 */
	public int writeTagAccessPassword(String mask, String writeData, int timeout, String accessPassword, ResultCallback callback) {
		Log.info("Start" + " tagID = " + mask + ", accessPassword = ***" + ", timeout = " + timeout + ", oldPassword = ***"
		        + ", callback = " + callback);

		int result = centerManager.writeTagAccessPassword(mask, writeData, timeout, accessPassword, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * Follows the same masking as writeTagAccessPassword. The new kill password and the access
	 * password both appear only as ***.
	 */
	public int writeTagKillPassword(String mask, String writeData, int timeout, String accessPassword, ResultCallback callback) {
        Log.info("Start" + " tagID = " + mask + ", killPassword = ***" + ", timeout = " + timeout + ", accessPassword = ***"
                + ", callback = " + callback);

		int result = centerManager.writeTagKillPassword(mask, writeData, timeout, accessPassword, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The caller's map object itself is handed to the manager. The Start line prints the whole map
	 * through its toString, so that log line grows with the number of tags held.
	 */
	public int takeContinuousTag(Map<String, TagPack> list){
		Log.info("Start" + " tagList = " + list);

		int result = centerManager.takeContinuousTag(list);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * Like every get method here that takes a callback, the value is not in the return. The int is
	 * the manager's status for the request, and the callback object is what receives the data.
	 */
	public int getBatteryLevel(BatteryLevelCallback callback ) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.getBatteryLevel(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	public int getTriggerSwMode(TriggerSwModeCallback callback ) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.getTriggerSwMode(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The mode is forwarded unchanged, and this layer checks no range. The TrigModeType constants
	 * below (1 to 3) are the named values declared for trigger modes.
	 */
	public int setTriggerSwMode(int mode,ResultCallback listener ) {
		Log.info("Start" + " trigMode = " + mode + ", callback = " + listener);

		int result = centerManager.setTriggerSwMode(mode, listener);

		Log.info("End" + " return = " + result);
		return result;
	}

	public int getPower(PowerCallback callback ) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.getPower(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * powerLevel is passed through without a check here, so any limit is applied further down. The
	 * Power tables below hold step indices, and the milliwatt figure appears only in each name.
	 * For example, HighRangePower500mW passes 26.
	 */
	public int setPower(int powerLevel,ResultCallback callback ) {
	    Log.info("Start" + " powerLevel = " + powerLevel + ", callback = " + callback);

		int result = centerManager.setPower(powerLevel, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	public int getQValue(QValueCallback callback) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.getQValue(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * Another pass-through setter. The Q value is logged and forwarded, and the ResultCallback is
	 * handed on unchanged.
	 */
	public int setQValue(int value,ResultCallback callback ) {
	    Log.info("Start" + " qValue = " + value + ", callback = " + callback);

		int result = centerManager.setQValue(value, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	public int getFrequency(FrequencyCallback callback) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.getFrequency(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The autoHopList object is passed by reference exactly as received, so null and empty lists
	 * reach the manager as they are. FrequencyChannelTypeAuto is 1001 and lies outside the 1-to-19
	 * range of the channel-type constants.
	 */
	public int setFrequency(int frequency,ArrayList<Integer> autoHopList,ResultCallback callback ) {
        Log.info("Start" + " frequencyChannel = " + frequency + ", autoFrequencyList = " + autoHopList + ", callback = " + callback);
		int result = centerManager.setFrequency(frequency, autoHopList, callback);
        Log.info("End" + " return = " + result);
		return result;
	}

	public int getRssi(RssiCallback callback) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.getRssi(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * getRssi, getRssiEx and getCarrierSenseLevel all take the same RssiCallback type but call
	 * different manager methods.
	 */
	public int getRssiEx(RssiCallback callback) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.getRssiEx(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The caller's list object is what the manager receives. This layer neither creates nor clears
	 * it.
	 */
	public int getBluetoothList(ArrayList<String> addressArray) {
	    Log.info("Start" + " adressArray = " + addressArray);

		int result = centerManager.getBluetoothList(addressArray);

		Log.info("End" + " return = " + result);
		return result;
	}

    /**
     * Takes a Context as its first argument, like the open overload, and logs both argument
     * objects through their toString.
     */
    public int startBluetoothDiscovery(Context context,BluetoothDiscoveryEvent event){
        Log.info("Start" + " context = " + context + ", event = " + event);
        int result = centerManager.startBluetoothDiscovery(context,event);
        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * Stops discovery on the shared manager. It takes no handler, unlike startBluetoothDiscovery.
     */
    public int stopBluetoothDiscovery() {
        Log.info("Start");
        int result = centerManager.stopBluetoothDiscovery();
        Log.info("End" + " return = " + result);
        return result;
    }

	public int getFirmwareVer(FirmwareVerCallback callback) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.getFirmwareVer(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * getOptions and setOptions take a map with String keys and Integer values, passed by
	 * reference. getSdkOptions and setSdkOptions below use String values instead.
	 */
	public int getOptions(HashMap<String, Integer> options) {
		Log.info("Start" + " options = " + options);

		int result = centerManager.getOptions(options);

		Log.info("End" + " return = " + result);
		return result;
	}

	public int setOptions(HashMap<String, Integer> options) {
		Log.info("Start" + " options = " + options);

		int result = centerManager.setOptions(options);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * filterBank is logged under the label size and filterOffset under offset. All four arguments
	 * reach the manager unchanged.
	 */
	public int selectTagEnable(String filterData, int filterOffset, int filterBank, ResultCallback callback) {
        Log.info("Start" + " filter = " + filterData + ", offset = " + filterOffset + ", size = " + filterBank + ", callback = " + callback);

		int result = centerManager.selectTagEnable(filterData, filterOffset, filterBank, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	public int selectTagDisable(ResultCallback callback) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.selectTagDisable(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The index is not checked here against SELECT_INDEXER_MAX, which is 7. It is forwarded as
	 * given, together with the filter data and filterKind.
	 */
	public int selectMultipleTagEnable(int index,String filterData, int filterOffset, int filterBank, int filterKind, ResultCallback callback) {
        Log.info("Start" + " indexer = " + index + "filter = " + filterData + ", offset = " + filterOffset + ", size = " + filterBank
                + ", condition = " + filterKind + ", callback = " + callback);

		int result = centerManager.selectMultipleTagEnable(index, filterData, filterOffset, filterBank, filterKind, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The log line shows only the callback. The index is passed on without being logged.
	 */
	public int selectMultipleTagDisable(int index,ResultCallback callback) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.selectMultipleTagDisable(index, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * This call takes no index, unlike selectMultipleTagDisable. It delegates to a separate
	 * manager method.
	 */
	public int selectMultipleTagAllDisable(ResultCallback callback) {
        Log.info("Start" + " callback = " + callback);

		int result = centerManager.selectMultipleTagAllDisable(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * filterId is forwarded but left out of the log line. The callback is what receives the filter
	 * information.
	 */
	public int getFilterInfo(int filterId,FilterInfoCallback callback ) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.getFilterInfo(filterId, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	public int getSavingEnergy(SavingEnergyCallback callback){
		Log.info("Start" + " callback = " + callback);

		int result=centerManager.getSavingEnergy(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The ENG_NON and ENG_SAV constants (0 and 1) are declared below under SleepMode. energyId is
	 * forwarded as given.
	 */
	public int setSavingEnergy(int energyId,ResultCallback callback ){
		Log.info("Start" + " energy = " + energyId + ", callback = " + callback);

		int result=centerManager.setSavingEnergy(energyId, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * Delegates to the manager with only the callback. It takes no arguments that select what is
	 * saved.
	 */
	public int saveMemory(ResultCallback callback) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.saveMemory(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The ReportSuppleType constants below declare 0 and 1. The type argument is logged as
	 * modeType and forwarded unchanged.
	 */
	public int setReportSuppliment(int type,ResultCallback callback) {
		Log.info("Start" + " modeType = " + type + ", callback = " + callback);

		int result = centerManager.setReportSuppliment(type, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	public int setSessionID(int sessionID, ResultCallback callback) {
		Log.info("Start" + " sessionID = " + sessionID + ", callback = " + callback);

		int result = centerManager.setSessionID(sessionID, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	public int getSessionID(SessionIDCallback callback) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.getSessionID(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	public int getCarrierSenseLevel(RssiCallback callback ) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.getCarrierSenseLevel(callback);

		Log.info("End" + " return = " + result);
		return result;
	}

	/**
	 * The polling interval is forwarded but not logged. The trigger handler and the error handler
	 * are both given to the manager at start.
	 */
	public int startMonitoringTriggerSwState(int interval,TriggerEventHandler triggerEventIf,ErrorEventHandler errorEventIf){
        Log.info("Start" + " startMonitoringTriggerSwState");

        int result=centerManager.startMonitoringTriggerSwState(interval,triggerEventIf,errorEventIf);

        Log.info("End" + " return = " + result);
        return result;
	}

	/**
	 * This method returns void, so this layer gives the caller no status for the stop. The
	 * EndCallback is the only object handed back to report through.
	 */
	public void stopMonitoringTriggerSwState(EndCallback callback){
        Log.info("Start" + " stopMonitoringTriggerSwState");

        centerManager.stopMonitoringTriggerSwState(callback);

        Log.info("End");
	}

	/**
	 * The callback comes first and the context second here, which is the reverse of
	 * startBluetoothDiscovery. The manager method takes the same order.
	 */
	public int startReadBarcode(ReadBarcodeCallback callback,Context context){
	    Log.info("Start" + " startReadBarcode");

	    int result=centerManager.startReadBarcode(callback,context);

	    Log.info("End" + " return = " + result);
	    return result;
	}

	/**
	 * Takes a ReadBarcodeCallback, the same type used to start the read, and returns the manager's
	 * status.
	 */
	public int stopReadBarcode(ReadBarcodeCallback callback){
	    Log.info("Start" + " stopReadBarcode");

	    int result=centerManager.stopReadBarcode(callback);

	    Log.info("End" + " return = " + result);
	    return result;
	}

	/**
	 * This is the barcode counterpart of getTriggerSwMode. It uses the same TriggerSwModeCallback
	 * type but calls a separate manager method.
	 */
	public int getTriggerSwModeBarcode(TriggerSwModeCallback callback) {
		Log.info("Start" + " callback = " + callback);

		int result = centerManager.getTriggerSwModeBarcode(callback);

		Log.info("End" +  " return = " + result);
		return result;
	}

	public int setTriggerSwModeBarcode(int mode,ResultCallback callback) {
		Log.info("Start" + " trigMode = " + mode + ", callback = " + callback);

		int result = centerManager.setTriggerSwModeBarcode(mode, callback);

		Log.info("End" + " return = " + result);
		return result;
	}

    /**
     * The map's values are Strings, unlike the Integer map of getOptions. The caller's map is
     * passed by reference.
     */
    public int getSdkOptions(HashMap<String, String> sdkoptions) {
        Log.info("Start" + " sdkoptions = " + sdkoptions);

        int result = centerManager.getSdkOptions(sdkoptions);

        Log.info("End" + " return = " + result);
        return result;
    }

    public int setSdkOptions(HashMap<String, String> sdkoptions) {
        Log.info("Start" + " sdkoptions = " + sdkoptions);

        int result = centerManager.setSdkOptions(sdkoptions);

        Log.info("End" + " return = " + result);
        return result;
    }

    public int getTagReadMode(TagReadModeCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.getTagReadMode(callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * Both ints are forwarded. The TagReadSpeedType and TagReadMillerType enums below declare
     * values of each kind through getInt.
     */
    public int setTagReadMode(int tagReadMode, int millerType, ResultCallback callback) {
        Log.info("Start" + " tagSpeed = " + tagReadMode + ", tagSpeed = " + millerType + ", callback = " + callback);

        int result = centerManager.setTagReadMode(tagReadMode, millerType, callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    public int enableModelCheckProperty(ResultCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.enableModelCheckProperty(callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    public int setWaveStrengthStage(int stage, ResultCallback callback) {
        Log.info("Start" + " stage = " + stage + ", callback = " + callback);

        int result = centerManager.setWaveStrengthStage(stage, callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * The FlagAB constants below declare 0, 1 and 2. The flag is forwarded without a check in this
     * layer.
     */
    public int setFlagAB(int flag, ResultCallback callback) {
        Log.info("Start" + " setFlagAB = " + flag + ", callback = " + callback);

        int result = centerManager.setFlagAB(flag, callback);

        Log.info("End" + " return = " + result);
        return result;
    }


    public int getFlagAB(FlagABCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.getFlagAB(callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * phase, rssi and antenna are three separate ints, each logged and forwarded unchanged.
     */
    public int setReportExtendedEPC(int phase, int rssi, int antenna, ResultCallback callback) {
        Log.info("Start" + " setReportExtendedEPC phase = " + phase
                + ", rssi = " + rssi + ", antenna = " + antenna + ", callback = " + callback);

        int result = centerManager.setReportExtendedEPC(phase, rssi, antenna, callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    public int getReportExtendedEPC(ExtendedEPCCallback callback) {
        Log.info("Start" + " getReportExtendedEPC callback = " + callback);

        int result = centerManager.getReportExtendedEPC(callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * DUPLICATE_CHECK is 0 and NO_DUPLICATE_CHECK is 1. Here 0 selects the check, the reverse of
     * the settings where 0 means disabled.
     */
    public int setAntennaDuplicateCheck(int checked, ResultCallback callback) {
        Log.info("Start" + " setAntennaDuplicateCheck  checked = " + checked + ", callback = " + callback);

        int result = centerManager.setAntennaDuplicateCheck(checked, callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    public int getAntennaDuplicateCheck(AntennaDuplicateCheckCallback callback) {
        Log.info("Start" + " getAntennaDuplicateCheck callback = " + callback);

        int result = centerManager.getAntennaDuplicateCheck(callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    public int getMisreadingPreventionSettings(MisreadingPreventionSettingsCallback callback) {
        Log.info("Start" + " getMisreadingPreventionSettings callback = " + callback);

        int result = centerManager.getMisreadingPreventionSettings(callback);

        Log.info("End" + " getMisreadingPrevantionSettings return = " + result);
        return result;
    }

    /**
     * type is logged under the label id and forwarded unchanged.
     */
    public int setMisreadingPreventionSettings(int type, ResultCallback callback) {
        Log.info("Start" + " setMisreadingPreventionSettings id = " + type + ", callback = " + callback);

        int result = centerManager.setMisreadingPreventionSettings(type, callback);

        Log.info("End" + " setMisreadingPreventionSettings return = " + result);
        return result;
    }

    /**
     * This flag is read from the manager, not from RfidProperty, and without a resultCodeSetter
     * call, unlike isContinuousReadMode and isContinuousReadModeEx.
     */
    public boolean isPowerAutomaticAdjustmentContinuousReadMode() {
        Log.info("Start" + " isPowerAutomaticAdjustmentContinuousReadMode");

        boolean result = centerManager.isPowerAutomaticAdjustmentContinuousReadMode();

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * This call takes a ResultCallback for the request as well as the data and error handlers for
     * the read. All three objects reach the manager together with the timeout.
     */
    public int startPowerAutomaticAdjustmentContinuousReadMode(int timeout, ResultCallback callback, DataEventHandler dataEventIf, ErrorEventHandler errorEventIf) {
        Log.info("Start" + " timeout = " + timeout + ", callback = " + callback + ", dataEvent = " + dataEventIf
                + ", errorEvent = " + errorEventIf);

        int result = centerManager.startPowerAutomaticAdjustmentContinuousReadMode(timeout, callback, dataEventIf, errorEventIf);

        Log.info("End" + " return = " + result);
        return result;
    }

    public int stopPowerAutomaticAdjustmentContinuousReadMode(ResultCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.stopPowerAutomaticAdjustmentContinuousReadMode(callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * The log line shows only the callback. The polarization value is forwarded without being
     * logged.
     */
    public int changeContinuousReadMode(int polarization, ResultCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.changeContinuousReadMode(polarization, callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    public int getUSBCharging(USBChargingCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.getUSBCharging(callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * mode is not logged. USBChargingDisable (0) and USBChargingEnable (1) are declared below.
     */
    public int setUSBCharging(int mode, ResultCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.setUSBCharging(mode, callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    public int getAntennaPolarization(AntennaPolarizationCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.getAntennaPolarization(callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * The polarization value is not logged. The Polarization constants below put BothPolarization
     * at 0 and the single polarizations at 1 and 2.
     */
    public int setAntennaPolarization(int polarization, ResultCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.setAntennaPolarization(polarization, callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    public int getThermalControl(ThermalControlCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.getThermalControl(callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * ThermalControlON is 0 and ThermalControlOFF is 1, so here 0 turns the feature on.
     */
    public int setThermalControl(int thermal, ResultCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.setThermalControl(thermal, callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    public int getBatteryExtendedData(BatteryExtendedDataCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.getBatteryExtendedData(callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * Neither the file name nor the result is logged. The caller's versionArray object goes to the
     * manager as received.
     */
    public int getFWFileVersion(String fileName, ArrayList<String> versionArray) {
        Log.info("Start");

        int result = centerManager.getFWFileVersion(fileName, versionArray);

        Log.info("End");
        return result;
    }

    /**
     * Takes two handlers, one for the update result and one for update events. Both are passed
     * unchanged together with the file name.
     */
    public int updateFW(String fileName,FWUpdateResultCallbackHandler resultCallbackIf,FWUpdateEventHandler eventHandlerIf){
        Log.info("Start");

        int result = centerManager.updateFW(fileName, resultCallbackIf, eventHandlerIf);

        Log.info("End");
        return result;
	}

	public int getDoubleReadMode(DoubleReadModeCallback callback) {
        Log.info("Start");

        int result = centerManager.getDoubleReadMode(callback);

        Log.info("End");
        return result;
	}

	/**
	 * mode is forwarded unchanged. DoubleReadModeDisable is 0 and DoubleReadModeEnable is 1.
	 */
	public int setDoubleReadMode(int mode, ResultCallback callback) {
        Log.info("Start");

        int result = centerManager.setDoubleReadMode(mode, callback);

        Log.info("End");
        return result;
	}

    /**
     * bearerTag is forwarded but not written to the log, and all nine arguments reach
     * startReadTagsEx in their original order. The data and error handlers are registered at
     * start, as in startReadTags.
     */
    public int startReadTagsEx(int targetField, String password, String mask, int start, int length, int timeout, String bearerTag, DataEventHandler dataEventIf, ErrorEventHandler errorEventIf) {
        Log.info("Start" + " cmd = "+ targetField + ", filterID = " + password + ", filtermask = " + mask + ", start = " + start + ", length = " + length
                 + ", timeout = " + timeout + ", password = ***" + ", dataEvent = " + dataEventIf + ", errorEvent = " + errorEventIf);

        int result = centerManager.startReadTagsEx(targetField, password, mask, start, length, timeout, bearerTag, dataEventIf, errorEventIf);

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * This is the stop call for startReadTagsEx and is separate from stopReadTags.
     */
    public int stopReadTagsEx(ResultCallback callback) {
        Log.info("Start" + " callback = " + callback);

        int result = centerManager.stopReadTagsEx(callback);

        Log.info("End" + " return = " + result);
        return result;
    }

    /**
     * This flag is read from RfidProperty separately from isContinuousReadMode, with the same
     * success recording as the other property getters.
     */
    public boolean isContinuousReadModeEx() {
        Util.resultCodeSetter(TecRfidSuite.OPOS_SUCCESS, TecRfidSuite.OPOS_SUCCESS);
        return RfidProperty.isContinuousReadModeEx();
    }

	// =================================================================================
	// Constance
	// =================================================================================

	/**
	 * OposConst
	 */
	public static final int OPOS_FOREVER = -1;
	
	/**
	 * This is the code that every property getter above passes to resultCodeSetter. It is also the
	 * only code that makes setDataEventEnabled call the manager.
	 */
	public static final int OPOS_SUCCESS = 0;
	
	/**
	 * The base error codes run consecutively from 101 to 114.
	 */
	public static final int OPOS_E_CLOSED = 101;
	public static final int OPOS_E_CLAIMED = 102;
	public static final int OPOS_E_NOTCLAIMED = 103;
	public static final int OPOS_E_NOSERVICE = 104;
	public static final int OPOS_E_DISABLED = 105;
	public static final int OPOS_E_ILLEGAL = 106;
	public static final int OPOS_E_NOHARDWARE = 107;
	public static final int OPOS_E_OFFLINE = 108;
	public static final int OPOS_E_NOEXIST = 109;
	public static final int OPOS_E_EXISTS = 110;
	public static final int OPOS_E_FAILURE = 111;
	public static final int OPOS_E_TIMEOUT = 112;
	public static final int OPOS_E_BUSY = 113;
	public static final int OPOS_E_EXTENDED = 114;
	
	/**
	 * Result Code Extended
	 */
	public static final int OPOS_E_ARG = 153;
	/**
	 * The extended codes 151 to 156 are declared out of numeric order, with 153 and 155 first. No
	 * two of them share a value.
	 */
	public static final int OPOS_E_BREAK = 155;
	
	public static final int OPOS_E_RUNNING = 151;
	public static final int OPOS_E_NOTAG = 152;
	public static final int OPOS_E_NEGO = 154;
	public static final int OPOS_E_UNAVAILABLE = 156;
	
	/**
	 * These codes are spaced by hundreds (201, 301, 401), and only the file codes 501 and 502 are
	 * adjacent.
	 */
	public static final int OPOS_E_EXCEPTION = 201;
	public static final int OPOS_E_RES = 301;
	public static final int OPOS_E_OPT = 401;
	public static final int OPOS_E_READFILE = 501;
	public static final int OPOS_E_WRITEFILE = 502;
	
	/**
	 * State
	 */
	public static final int OPOS_S_CLOSED = 1;
	/**
	 * The states run 1 to 3, with OPOS_S_CLOSED at 1, so no state uses 0.
	 */
	public static final int OPOS_S_IDLE = 2;
	public static final int OPOS_S_BUSY = 3;

    /**
     * Parameter
     */
    public static final int LOG_LEVEL_NONE = 0;
    /**
     * Log levels run 0 to 3 with no gaps.
     */
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_DEBUG = 3;

    /**
     * AutomaticReadingMode
     */
    public static final int TrigModeTypeRealtime = 1;
    /**
     * Trigger mode values start at 1, and none of them is 0.
     */
    public static final int TrigModeTypeHold     = 2;
    public static final int TrigModeTypeNone     = 3;

	/**
	 * ReportSuppleType
	 */
	public static final int ReportSuppleTypeNone = 0;
	/**
	 * ReportSuppleTypeNone is 0 and ReportSuppleTypeAgc is 1.
	 */
	public static final int ReportSuppleTypeAgc  = 1;

	/**
	 * LockFieldType
	 */
	public static final int LockFieldTypeEPC = 1;
	/**
	 * The three lock field values 1, 2 and 4 are each a distinct single bit, so any OR of them can
	 * be split back into its parts. For example, 1 | 4 = 5 holds EPC and KillPW.
	 */
	public static final int LockFieldTypeUser = 2;
	public static final int LockFieldTypeKillPW = 4;
	
	/**
	 * Power
	 */
	public static final int HighRangePower1mW = 0;
	/**
	 * Each power value is a step index counting from 0, and the milliwatt figure is only in the
	 * name. The High table runs to 26 (500mW), so it has 27 entries.
	 */
	public static final int HighRangePower1_3mW = 1;
	public static final int HighRangePower1_7mW = 2;

	public static final int HighRangePower2_1mW = 3;
	public static final int HighRangePower2_8mW = 4;
	public static final int HighRangePower3_6mW = 5;
	public static final int HighRangePower4_6mW = 6;
	public static final int HighRangePower5_9mW = 7;
	public static final int HighRangePower7_6mW = 8;
	public static final int HighRangePower9_8mW = 9;
	public static final int HighRangePower13mW = 10;
	public static final int HighRangePower16mW = 11;
	public static final int HighRangePower21mW = 12;
	public static final int HighRangePower27mW = 13;
	public static final int HighRangePower35mW = 14;
	public static final int HighRangePower45mW = 15;
	public static final int HighRangePower58mW = 16;
	public static final int HighRangePower75mW = 17;
	public static final int HighRangePower97mW = 18;
	public static final int HighRangePower125mW = 19;
	public static final int HighRangePower152mW = 20;
	public static final int HighRangePower186mW = 21;
	public static final int HighRangePower226mW = 22;
	public static final int HighRangePower276mW = 23;
	public static final int HighRangePower336mW = 24;
	public static final int HighRangePower410mW = 25;
	public static final int HighRangePower500mW = 26;
	
	/**
	 * The Low table uses the same indices as the High table but stops at 19 (125mW), so indices 20
	 * to 26 have no Low name.
	 */
	public static final int LowRangePower1mW = 0;
	public static final int LowRangePower1_3mW = 1;
	public static final int LowRangePower1_7mW = 2;
	public static final int LowRangePower2_1mW = 3;
	public static final int LowRangePower2_8mW = 4;
	public static final int LowRangePower3_6mW = 5;
	public static final int LowRangePower4_6mW = 6;
	public static final int LowRangePower5_9mW = 7;
	public static final int LowRangePower7_6mW = 8;
	public static final int LowRangePower9_8mW = 9;
	public static final int LowRangePower13mW = 10;
	public static final int LowRangePower16mW = 11;
	public static final int LowRangePower21mW = 12;
	public static final int LowRangePower27mW = 13;
	public static final int LowRangePower35mW = 14;
	public static final int LowRangePower45mW = 15;
	public static final int LowRangePower58mW = 16;
	public static final int LowRangePower75mW = 17;
	public static final int LowRangePower97mW = 18;
	public static final int LowRangePower125mW = 19;

	/**
	 * The License table has the same 0 to 26 range as the High table, and each step carries the
	 * same milliwatt figure.
	 */
	public static final int LicenseRangePower1mW = 0;
	public static final int LicenseRangePower1_3mW = 1;
	public static final int LicenseRangePower1_7mW = 2;
	public static final int LicenseRangePower2_1mW = 3;
	public static final int LicenseRangePower2_8mW = 4;
	public static final int LicenseRangePower3_6mW = 5;
	public static final int LicenseRangePower4_6mW = 6;
	public static final int LicenseRangePower5_9mW = 7;
	public static final int LicenseRangePower7_6mW = 8;
	public static final int LicenseRangePower9_8mW = 9;
	public static final int LicenseRangePower13mW = 10;
	public static final int LicenseRangePower16mW = 11;
	public static final int LicenseRangePower21mW = 12;
	public static final int LicenseRangePower27mW = 13;
	public static final int LicenseRangePower35mW = 14;
	public static final int LicenseRangePower45mW = 15;
	public static final int LicenseRangePower58mW = 16;
	public static final int LicenseRangePower75mW = 17;
	public static final int LicenseRangePower97mW = 18;
	public static final int LicenseRangePower125mW = 19;
	public static final int LicenseRangePower152mW = 20;
	public static final int LicenseRangePower186mW = 21;
	public static final int LicenseRangePower226mW = 22;
	public static final int LicenseRangePowerr276mW = 23;
	public static final int LicenseRangePower336mW = 24;
	public static final int LicenseRangePower410mW = 25;
	public static final int LicenseRangePower500mW = 26;

	/**
	 * Scan Power
	 */
	public static final int ScanHighRangePower1mW = 0;
	/**
	 * The Scan tables go beyond the others, up to index 31 (1000mW), and so have 32 entries.
	 */
	public static final int ScanHighRangePower1_3mW = 1;
	public static final int ScanHighRangePower1_7mW = 2;
	public static final int ScanHighRangePower2_1mW = 3;
	public static final int ScanHighRangePower2_8mW = 4;
	public static final int ScanHighRangePower3_6mW = 5;
	public static final int ScanHighRangePower4_6mW = 6;
	public static final int ScanHighRangePower5_9mW = 7;
	public static final int ScanHighRangePower7_6mW = 8;
	public static final int ScanHighRangePower9_8mW = 9;
	public static final int ScanHighRangePower13mW = 10;
	public static final int ScanHighRangePower16mW = 11;
	public static final int ScanHighRangePower21mW = 12;
	public static final int ScanHighRangePower27mW = 13;
	public static final int ScanHighRangePower35mW = 14;
	public static final int ScanHighRangePower45mW = 15;
	public static final int ScanHighRangePower58mW = 16;
	public static final int ScanHighRangePower75mW = 17;
	public static final int ScanHighRangePower97mW = 18;
	public static final int ScanHighRangePower125mW = 19;
	public static final int ScanHighRangePower152mW = 20;
	public static final int ScanHighRangePower186mW = 21;
	public static final int ScanHighRangePower226mW = 22;
	public static final int ScanHighRangePower276mW = 23;
	public static final int ScanHighRangePower336mW = 24;
	public static final int ScanHighRangePower410mW = 25;
	public static final int ScanHighRangePower500mW = 26;
	public static final int ScanHighRangePower600mW = 27;
	public static final int ScanHighRangePower700mW = 28;
	public static final int ScanHighRangePower800mW = 29;
	public static final int ScanHighRangePower900mW = 30;
	public static final int ScanHighRangePower1000mW = 31;

	/**
	 * The Scan License table mirrors the Scan High table at every index from 0 to 31.
	 */
	public static final int ScanLicenseRangePower1mW = 0;
	public static final int ScanLicenseRangePower1_3mW = 1;
	public static final int ScanLicenseRangePower1_7mW = 2;
	public static final int ScanLicenseRangePower2_1mW = 3;
	public static final int ScanLicenseRangePower2_8mW = 4;
	public static final int ScanLicenseRangePower3_6mW = 5;
	public static final int ScanLicenseRangePower4_6mW = 6;
	public static final int ScanLicenseRangePower5_9mW = 7;
	public static final int ScanLicenseRangePower7_6mW = 8;
	public static final int ScanLicenseRangePower9_8mW = 9;
	public static final int ScanLicenseRangePower13mW = 10;
	public static final int ScanLicenseRangePower16mW = 11;
	public static final int ScanLicenseRangePower21mW = 12;
	public static final int ScanLicenseRangePower27mW = 13;
	public static final int ScanLicenseRangePower35mW = 14;
	public static final int ScanLicenseRangePower45mW = 15;
	public static final int ScanLicenseRangePower58mW = 16;
	public static final int ScanLicenseRangePower75mW = 17;
	public static final int ScanLicenseRangePower97mW = 18;
	public static final int ScanLicenseRangePower125mW = 19;
	public static final int ScanLicenseRangePower152mW = 20;
	public static final int ScanLicenseRangePower186mW = 21;
	public static final int ScanLicenseRangePower226mW = 22;
	public static final int ScanLicenseRangePower276mW = 23;
	public static final int ScanLicenseRangePower336mW = 24;
	public static final int ScanLicenseRangePower410mW = 25;
	public static final int ScanLicenseRangePower500mW = 26;
	public static final int ScanLicenseRangePower600mW = 27;
	public static final int ScanLicenseRangePower700mW = 28;
	public static final int ScanLicenseRangePower800mW = 29;
	public static final int ScanLicenseRangePower900mW = 30;
	public static final int ScanLicenseRangePower1000mW = 31;

	/**
	 * The Scan Low table stops at 19 (125mW), like the non-scan Low table.
	 */
	public static final int ScanLowRangePower1mW = 0;
	public static final int ScanLowRangePower1_3mW = 1;
	public static final int ScanLowRangePower1_7mW = 2;
	public static final int ScanLowRangePower2_1mW = 3;
	public static final int ScanLowRangePower2_8mW = 4;
	public static final int ScanLowRangePower3_6mW = 5;
	public static final int ScanLowRangePower4_6mW = 6;
	public static final int ScanLowRangePower5_9mW = 7;
	public static final int ScanLowRangePower7_6mW = 8;
	public static final int ScanLowRangePower9_8mW = 9;
	public static final int ScanLowRangePower13mW = 10;
	public static final int ScanLowRangePower16mW = 11;
	public static final int ScanLowRangePower21mW = 12;
	public static final int ScanLowRangePower27mW = 13;
	public static final int ScanLowRangePower35mW = 14;
	public static final int ScanLowRangePower45mW = 15;
	public static final int ScanLowRangePower58mW = 16;
	public static final int ScanLowRangePower75mW = 17;
	public static final int ScanLowRangePower97mW = 18;
	public static final int ScanLowRangePower125mW = 19;

	/**
	 * UF3000 Power
	 */
	public static final int UF3000HighRangePower0_50mW = -3;
	/**
	 * The UF3000 tables add three negative indices (-3 to -1) for sub-milliwatt steps, so 1.0mW
	 * stays at index 0. Every index from 0 up carries the same figure as in the tables above; for
	 * example, 500mW is 26 in both.
	 */
	public static final int UF3000HighRangePower0_5mW = -2;
	public static final int UF3000HighRangePower0_7mW = -1;
	public static final int UF3000HighRangePower1_0mW = 0;
	public static final int UF3000HighRangePower1_3mW = 1;
	public static final int UF3000HighRangePower1_7mW = 2;
	public static final int UF3000HighRangePower2_1mW = 3;
	public static final int UF3000HighRangePower2_8mW = 4;
	public static final int UF3000HighRangePower3_6mW = 5;
	public static final int UF3000HighRangePower4_6mW = 6;
	public static final int UF3000HighRangePower5_9mW = 7;
	public static final int UF3000HighRangePower7_6mW = 8;
	public static final int UF3000HighRangePower9_8mW = 9;
	public static final int UF3000HighRangePower13mW = 10;
	public static final int UF3000HighRangePower16mW = 11;
	public static final int UF3000HighRangePower21mW = 12;
	public static final int UF3000HighRangePower27mW = 13;
	public static final int UF3000HighRangePower35mW = 14;
	public static final int UF3000HighRangePower45mW = 15;
	public static final int UF3000HighRangePower58mW = 16;
	public static final int UF3000HighRangePower75mW = 17;
	public static final int UF3000HighRangePower97mW = 18;
	public static final int UF3000HighRangePower125mW = 19;
	public static final int UF3000HighRangePower152mW = 20;
	public static final int UF3000HighRangePower186mW = 21;
	public static final int UF3000HighRangePower226mW = 22;
	public static final int UF3000HighRangePower276mW = 23;
	public static final int UF3000HighRangePower336mW = 24;
	public static final int UF3000HighRangePower410mW = 25;
	public static final int UF3000HighRangePower500mW = 26;
	public static final int UF3000HighRangePower600mW = 27;
	public static final int UF3000HighRangePower700mW = 28;
	public static final int UF3000HighRangePower800mW = 29;
	public static final int UF3000HighRangePower900mW = 30;
	public static final int UF3000HighRangePower1000mW = 31;

	/**
	 * The UF3000 License table matches the UF3000 High table across -3 to 31.
	 */
	public static final int UF3000LicenseRangePower0_50mW = -3;
	public static final int UF3000LicenseRangePower0_5mW = -2;
	public static final int UF3000LicenseRangePower0_7mW = -1;
	public static final int UF3000LicenseRangePower1_0mW = 0;
	public static final int UF3000LicenseRangePower1_3mW = 1;
	public static final int UF3000LicenseRangePower1_7mW = 2;
	public static final int UF3000LicenseRangePower2_1mW = 3;
	public static final int UF3000LicenseRangePower2_8mW = 4;
	public static final int UF3000LicenseRangePower3_6mW = 5;
	public static final int UF3000LicenseRangePower4_6mW = 6;
	public static final int UF3000LicenseRangePower5_9mW = 7;
	public static final int UF3000LicenseRangePower7_6mW = 8;
	public static final int UF3000LicenseRangePower9_8mW = 9;
	public static final int UF3000LicenseRangePower13mW = 10;
	public static final int UF3000LicenseRangePower16mW = 11;
	public static final int UF3000LicenseRangePower21mW = 12;
	public static final int UF3000LicenseRangePower27mW = 13;
	public static final int UF3000LicenseRangePower35mW = 14;
	public static final int UF3000LicenseRangePower45mW = 15;
	public static final int UF3000LicenseRangePower58mW = 16;
	public static final int UF3000LicenseRangePower75mW = 17;
	public static final int UF3000LicenseRangePower97mW = 18;
	public static final int UF3000LicenseRangePower125mW = 19;
	public static final int UF3000LicenseRangePower152mW = 20;
	public static final int UF3000LicenseRangePower186mW = 21;
	public static final int UF3000LicenseRangePower226mW = 22;
	public static final int UF3000LicenseRangePower276mW = 23;
	public static final int UF3000LicenseRangePower336mW = 24;
	public static final int UF3000LicenseRangePower410mW = 25;
	public static final int UF3000LicenseRangePower500mW = 26;
	public static final int UF3000LicenseRangePower600mW = 27;
	public static final int UF3000LicenseRangePower700mW = 28;
	public static final int UF3000LicenseRangePower800mW = 29;
	public static final int UF3000LicenseRangePower900mW = 30;
	public static final int UF3000LicenseRangePower1000mW = 31;

	/**
	 * The UF3000 Low table also starts at -3 but ends at 21, well short of 31.
	 */
	public static final int UF3000LowRangePower0_50mW = -3;
	public static final int UF3000LowRangePower0_5mW = -2;
	public static final int UF3000LowRangePower0_7mW = -1;
	public static final int UF3000LowRangePower1_0mW = 0;
	public static final int UF3000LowRangePower1_3mW = 1;
	public static final int UF3000LowRangePower1_7mW = 2;
	public static final int UF3000LowRangePower2_1mW = 3;
	public static final int UF3000LowRangePower2_8mW = 4;
	public static final int UF3000LowRangePower3_6mW = 5;
	public static final int UF3000LowRangePower4_6mW = 6;
	public static final int UF3000LowRangePower5_9mW = 7;
	public static final int UF3000HLowRangePower7_6mW = 8;
	public static final int UF3000HLowRangePower9_8mW = 9;
	public static final int UF3000LowRangePower13mW = 10;
	public static final int UF3000LowRangePower16mW = 11;
	public static final int UF3000LowRangePower21mW = 12;
	public static final int UF3000LowRangePower27mW = 13;
	public static final int UF3000LowRangePower35mW = 14;
	public static final int UF3000LowRangePower45mW = 15;
	public static final int UF3000LowRangePower58mW = 16;
	public static final int UF3000LowRangePower75mW = 17;
	public static final int UF3000LowRangePower97mW = 18;
	public static final int UF3000LowRangePower125mW = 19;
	public static final int UF3000LowRangePower152mW = 20;
	public static final int UF3000LowRangePower157mW = 21;
	public static final int UF3000LowRangePower186mW = 21;
	
	/**
	 * Frequency
	 */
	public static final int FrequencyLowChannelTypeCh05 = 1;
	/**
	 * Channel-type constants are ordinals starting at 1, not channel numbers. For example,
	 * FrequencyLowChannelTypeCh05 is 1 while ChannelNumber05 is 5. The Low list has 19 entries.
	 */
	public static final int FrequencyLowChannelTypeCh11 = 2;
	public static final int FrequencyLowChannelTypeCh17 = 3;
	public static final int FrequencyLowChannelTypeCh23 = 4;
	public static final int FrequencyLowChannelTypeCh24 = 5;
	public static final int FrequencyLowChannelTypeCh25 = 6;
	public static final int FrequencyLowChannelTypeCh26 = 7;
	public static final int FrequencyLowChannelTypeCh27 = 8;
	public static final int FrequencyLowChannelTypeCh28 = 9;
	public static final int FrequencyLowChannelTypeCh29 = 10;
	public static final int FrequencyLowChannelTypeCh30 = 11;
	public static final int FrequencyLowChannelTypeCh31 = 12;
	public static final int FrequencyLowChannelTypeCh32 = 13;
	public static final int FrequencyLowChannelTypeCh33 = 14;
	public static final int FrequencyLowChannelTypeCh34 = 15;
	public static final int FrequencyLowChannelTypeCh35 = 16;
	public static final int FrequencyLowChannelTypeCh36 = 17;
	public static final int FrequencyLowChannelTypeCh37 = 18;
	public static final int FrequencyLowChannelTypeCh38 = 19;
	
	/**
	 * The High list reuses the Low ordinals for the same channels but stops at Ch25, which is 6.
	 */
	public static final int FrequencyHighChannelTypeCh05 = 1;
	public static final int FrequencyHighChannelTypeCh11 = 2;
	public static final int FrequencyHighChannelTypeCh17 = 3;
	public static final int FrequencyHighChannelTypeCh23 = 4;
	public static final int FrequencyHighChannelTypeCh24 = 5;
	public static final int FrequencyHighChannelTypeCh25 = 6;
	
	/**
	 * The License list stops at Ch23, which is 4.
	 */
	public static final int FrequencyLicenseChannelTypeCh05 = 1;
	public static final int FrequencyLicenseChannelTypeCh11 = 2;
	public static final int FrequencyLicenseChannelTypeCh17 = 3;
	public static final int FrequencyLicenseChannelTypeCh23 = 4;
	
	/**
	 * At 1001, this value lies outside every channel-type range (1 to 19), so it cannot collide
	 * with a single-channel ordinal.
	 */
	public static final int FrequencyChannelTypeAuto = 1001;
	
	/**
	 * Unlike the ChannelType ordinals, each ChannelNumber value equals the channel number in its
	 * name.
	 */
	public static final int ChannelNumber05 = 5;
	public static final int ChannelNumber11 = 11;
	public static final int ChannelNumber17 = 17;
	public static final int ChannelNumber23 = 23;

	public static final int ChannelNumber24 = 24;
	public static final int ChannelNumber25 = 25;
	public static final int ChannelNumber26 = 26;
	public static final int ChannelNumber27 = 27;
	public static final int ChannelNumber28 = 28;
	public static final int ChannelNumber29 = 29;
	public static final int ChannelNumber30 = 30;
	public static final int ChannelNumber31 = 31;
	public static final int ChannelNumber32 = 32;
	public static final int ChannelNumber33 = 33;
	public static final int ChannelNumber34 = 34;
	public static final int ChannelNumber35 = 35;
	public static final int ChannelNumber36 = 36;
	public static final int ChannelNumber37 = 37;
	public static final int ChannelNumber38 = 38;
    
    /**
     * Options
     */
    public static final String OptionPackKeyFWRetryCount = "FWRetryCount";
    /**
     * Each key string matches its constant's suffix, except GS1-128DataType, which contains a
     * hyphen the identifier cannot hold.
     */
    public static final String OptionPackKeyFullUserDataSize = "FullUserDataSize";
    public static final String OptionPackKeyGS1_128DataType = "GS1-128DataType";
    public static final String OptionPackKeyMultiFilterEnsure = "MultiFilterEnsure";
    public static final String OptionPackKeyTimeout = "Timeout";
    public static final String OptionPackKeyZeroFire = "ZeroFire";
    public static final String OptionPackKeyLogLevel = "LogLevel";
    public static final String OptionPackKeyLogFileSize = "LogFileSize";
    public static final String OptionPackKeyLogOutput = "LogOutput";

    /**
     * These three keys share the TwiceDuplicate prefix, like the two keys that follow.
     */
    public static final String OptionPackKeyTwiceDuplicateEnable = "TwiceDuplicateEnable";
    public static final String OptionPackKeyTwiceDuplicateTime = "TwiceDuplicateTime";
    public static final String OptionPackKeyTwiceDuplicateBufLen = "TwiceDuplicateBufLen";

    /**
     * These last option keys follow the same pattern, with each literal equal to the name suffix.
     */
    public static final String OptionPackKeyFWRewriteMode = "FWRewriteMode";
    public static final String OptionPackKeyConnectTimeout = "ConnectTimeout";

    /**
     * SelectMultiple
     */
    public static final int SELECT_INDEXER_MAX = 7;

    /**
     * FilterMask
     */
	public static final int FILTER_MASK_TOTAL_SIZE = 544;
	/**
	 * These sizes are fixed ints, and FILTER_SIZE and FILTER_JUST are declared final static rather
	 * than static final, which means the same in Java.
	 */
	public final static int FILTER_SIZE = 224;
	public final static int FILTER_JUST = 32;


	/**
	 * Disable 
	 */
	public static final int INDEFINITE_TRUNCATE_ERROR = 0;
	/**
	 * The six disable codes come in pairs, one pair for each of truncate, scanner and tag read
	 * mode, with the indefinite code first. They run 0 to 5.
	 */
	public static final int NON_AVAILABLE_TRUNCATE_ERROR = 1;
	public static final int INDEFINITE_SCANNER_ERROR = 2;
	public static final int NON_AVAILABLE_SCANNER_ERROR = 3;
	public static final int INDEFINITE_TAGREADMODE_ERROR = 4;
	public static final int NON_AVAILABLE_TAGREADMODE_ERROR = 5;

    /**
     * Duplicate
     */
    public static final int NO_REPORT = 0;
    /**
     * NO_REPORT is 0 and REPORT is 1.
     */
    public static final int REPORT    = 1;

    /**
     * SleepMode
     */
    public static final int ENG_NON = 0;
    /**
     * ENG_NON is 0 and ENG_SAV is 1.
     */
    public static final int ENG_SAV = 1;

    /**
     *  Charging
     */
    public static final int NoChargingStatus      = 0;
    /**
     * The charging status values run 0 to 3, with 0 named NoChargingStatus and 3 named
     * NotCharging.
     */
    public static final int ChargingACAdaper      = 1;
    public static final int ChargingUSB           = 2;
    public static final int NotCharging           = 3;


    /**
     * FlagAB
     */
    public static final int FlagAB = 0;
    /**
     * FlagAB is 0, and FlagA and FlagB follow as 1 and 2.
     */
    public static final int FlagA = 1;
    public static final int FlagB = 2;

    /**
     * Duplicate
     */
    public static final int DUPLICATE_CHECK    = 0;
    /**
     * Here 0 selects the check and 1 turns it off, the reverse of the USBCharging and DoubleRead
     * pairs.
     */
    public static final int NO_DUPLICATE_CHECK = 1;

    /**
     * WaveStrengthState
     */
    public static final int WaveStrengthStage16 = 0;
    /**
     * The two wave strength stages are 0 and 1.
     */
    public static final int WaveStrengthStage256 = 1;

    /**
     * USBCharging
     */
    public static final int USBChargingDisable = 0;
    /**
     * USBChargingDisable is 0 and USBChargingEnable is 1.
     */
    public static final int USBChargingEnable = 1;

    /**
     * DoubleRead
     */
    public static final int DoubleReadModeDisable = 0;
    /**
     * DoubleReadModeDisable is 0 and DoubleReadModeEnable is 1.
     */
    public static final int DoubleReadModeEnable = 1;

    /**
     * AutomaticGetMode is 0 and PowerAutomaticAdjustmentMode is 1, and NotSpecified below is 3,
     * leaving 2 unused in this group.
     */
    public static final int AutomaticGetMode = 0;
    public static final int PowerAutomaticAdjustmentMode = 1;

    public static final int NotSpecified = 3;

    /**
     * ConnectionState
     */
    public static final int ConnectStateNone = 0;
    /**
     * The connection states run 0 to 2, matching the range read by getConnectionState.
     */
    public static final int ConnectStateOnline = 1;
    public static final int ConnectStateOffline = 2;


    /**
     * Polarization
     */
    public static final int VerticalPolarization = 1 ;
    public static final int HorizontalPolarization = 2 ;
    /**
     * The combined setting is 0 while the single polarizations are 1 and 2.
     */
    public static final int BothPolarization = 0 ;

    /**
     * Thermal Control
     */
    public static final int ThermalControlON = 0;
    /**
     * ON is 0 and OFF is 1, the reverse of the Disable = 0 convention used for USBCharging and
     * DoubleRead.
     */
    public static final int ThermalControlOFF = 1;

    /**
     *  Barcode key
     */
    public static final String BarcodePackKeyBarcode = "Barcode";
    /**
     * The barcode key strings each match the suffix of their constant name.
     */
    public static final String BarcodePackKeyBarcodeHex = "BarcodeHex";
    public static final String BarcodePackKeyType = "Type";
   public static final String BarcodePackKeyLength = "Length";

    /**
     *  Rssi The back key
     */
    public static final String RssiPackKeyCh05 = "RssiCh05";
    /**
     * There are 19 RSSI keys covering channels 5, 11, 17 and 23 to 38. These are the same channels
     * as the ChannelNumber constants and the 19-entry Low channel-type list.
     */
    public static final String RssiPackKeyCh11 = "RssiCh11";
    public static final String RssiPackKeyCh17 = "RssiCh17";
    public static final String RssiPackKeyCh23 = "RssiCh23";
    public static final String RssiPackKeyCh24 = "RssiCh24";
    public static final String RssiPackKeyCh25 = "RssiCh25";
    public static final String RssiPackKeyCh26 = "RssiCh26";
    public static final String RssiPackKeyCh27 = "RssiCh27";
    public static final String RssiPackKeyCh28 = "RssiCh28";
    public static final String RssiPackKeyCh29 = "RssiCh29";
    public static final String RssiPackKeyCh30 = "RssiCh30";
    public static final String RssiPackKeyCh31 = "RssiCh31";
    public static final String RssiPackKeyCh32 = "RssiCh32";
    public static final String RssiPackKeyCh33 = "RssiCh33";
    public static final String RssiPackKeyCh34 = "RssiCh34";
    public static final String RssiPackKeyCh35 = "RssiCh35";
    public static final String RssiPackKeyCh36 = "RssiCh36";
    public static final String RssiPackKeyCh37 = "RssiCh37";
    public static final String RssiPackKeyCh38 = "RssiCh38";

    /**
     * Communication Mode
     */
    public enum CommunicationMode {

            /**
             * getInt returns this explicit id rather than ordinal(), so reordering the constants
             * would not change the numbers they report. The ids run 0 to 3.
             */
            COMMUNICATION_MODE_NONE(0),
            COMMUNICATION_MODE_SPP(1),
            COMMUNICATION_MODE_USB(2),
            COMMUNICATION_MODE_BLE(3);

            /**
             * The id is fixed at construction and is the only state of each constant.
             */
            private final int id;

            CommunicationMode(int id){
                this.id = id;
            }
            public int getInt(){
                return id;
            }
    };

    /**
     *  TagReadSpeedType
     */
    public enum TagReadSpeedType {
        /**
         * Speed type ids run 0x00 to 0x06. Each constant has its own id, read back through getInt.
         */
        FM0_TYPE(0x00),
        MEDIUM_SPEED_TYPE(0x01),
        HIGH_SPEED_TYPE(0x02),
        LOW_SPEED_TYPE(0x03),
        FM0_MEDIUM_SPEED_TYPE(0x04),
        FM0_250K(0x05),
        FM0_300K(0x06);

        private final int id;

        TagReadSpeedType(int id){
            this.id = id;
        }
        public int getInt(){
            return id;
        }
    }

    /**
     *  TagReadMillerType
     */
    public enum TagReadMillerType {
        /**
         * Miller ids start at 0x01, so no Miller constant reports 0.
         */
        MILLER2_TYPE(0x01),
        MILLER4_TYPE(0x02),
        MILLER8_TYPE(0x03);

        private final int id;

        TagReadMillerType(int id){
            this.id = id;
        }
        public int getInt(){
            return id;
        }
    }

    /**
     *  Judge the results of the Modulation type utility program
     */
    public enum ScannerDecision {
        /**
         * ScannerDecision ids run 0 to 2. TagReadModeDecision and TruncateDecision follow the same
         * pattern: indefinite, non-available, then available.
         */
        INDEFINITE_SCANNER_STATE(0),
        NON_AVAILABLE_SCANNER(1),
        AVAILABLE_SCANNER(2);

        private final int id;

        ScannerDecision(int id){
            this.id = id;
        }
        public int getInt(){
            return id;
        }
    }

    /**
     *  Judge the results of the Tag Read Mode utility program
     */
    public enum TagReadModeDecision {
        /**
         * This enum has the same 0 to 2 layout as ScannerDecision, with each id returned by
         * getInt.
         */
        INDEFINITE_TAGREADMODE_STATE(0),
        NON_AVAILABLE_TAGREADMODE_STATE(1),
        AVAILABLE_TAGREADMODE_STATE(2);

        private final int id;

        TagReadModeDecision(int id){
            this.id = id;
        }
        public int getInt(){
            return id;
        }
    }

    /**
     *  Judge the results of the Truncate utility program
     */
    public enum TruncateDecision {
        /**
         * This enum has the same three-state layout again, with AVAILABLE_TRUNCATE_STATE at 2.
         */
        INDEFINITE_TRUNCATE_STATE(0),
        NON_AVAILABLE_TRUNCATE_STATE(1),
        AVAILABLE_TRUNCATE_STATE(2);

        private final int id;

        TruncateDecision(int id){
            this.id = id;
        }
        public int getInt(){
            return id;
        }
    }

    /**
     * RFID Response Type
     */
    public static final int RFID_RT_ID                   = 1;
    /**
     * Response types run 1 to 7. RFID_RT_USERDATA and RFID_RT_PARTIALUSERDATA share the value 4,
     * so a value of 4 cannot tell them apart, and a switch cannot list both as separate cases.
     */
    public static final int RFID_RT_FULLUSERDATA         = 2;
    public static final int RFID_RT_ID_FULLUSERDATA      = 3;
    public static final int RFID_RT_USERDATA             = 4;
    public static final int RFID_RT_PARTIALUSERDATA      = 4;
    public static final int RFID_RT_ID_PARTIALUSERDATA   = 5;
    public static final int RFID_RT_TID                  = 6;
    public static final int RFID_RT_RESERVED             = 7;
}
