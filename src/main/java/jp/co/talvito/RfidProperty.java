/*
 * Holds the RFID scanner's properties in static fields, so the whole process shares one set of
 * values that callers read and write without an instance. Most setters store their argument as
 * given. setDataEventEnabled, setDeviceEnabled and setReadTimerInterval first check the device
 * state, the claim flag and the continuous-read flags; they return 0 on success, or log a reason
 * and return a nonzero code. setUpToDefault puts every field back to the value its initializer
 * gives. UF3000Connection's link listener clears the claim flag and sets state to 2 when the link
 * drops.
 */
package jp.co.talvito;

/**
 * RFIDスキャナーのプロパティクラス
 */
class RfidProperty {
	private static boolean claimed = false;							// claim
	private static boolean dataEventEnabled = false;				// データイベントの可否
	private static boolean deviceEnabled = false;					// デバイスイネーブル
	private static int openResult = 0;								// オープン処理の結果
	/**
	 * Starts at 101, the same code the guarded setters return while state is 1, so a result read
	 * before anything else sets it matches that not-open case.
	 */
	private static int resultCode = 101;							// エラーコード
	private static int resultCodeExtended = 0;						// 拡張エラーコード
	/**
	 * Starts at 1, the value the guarded setters treat as not open, so they refuse work until
	 * setState stores another value.
	 */
	private static int state = 1;									// デバイス状態
	private static int connectionState = 0;							// 接続状態
	private static boolean continuousReadMode = false;				// 連続読み取りモード
	private static int readTimerInterval = 0;						// 連続読み取りモード時のデータイベントタイマー
	/**
	 * Copied from DefaultProperty when the class initializes; setUpToDefault copies it again, so a
	 * reset takes whatever DefaultProperty holds at that moment.
	 */
	private static int isAvailableScanner =
			DefaultProperty.isAvailableScanner;						// RFIDタグ・バーコードスキャナータイプ
	private static int isAvailableTagReadMode =
			DefaultProperty.isAvailableTagReadMode;					// RFIDタグ読み取りモードタイプ
	private static int isAvailableTruncate =
			DefaultProperty.isAvailableTruncate;					// タグ情報の切り捨て桁数の利用可否
	private static boolean powerAutomaticAdjustmentContinuousReadMode =
			false;													// 電波出力自動調整連続読取モード
	private static int communicationMode =
			DefaultProperty.communicationMode;						// 通信方式
	private static boolean continuousReadModeEx = false;			// 拡張連続読取モード

	/**
	 * プロパティを初期値に設定する。
	 */
	public static void setUpToDefault(){
		// Each assignment mirrors a field initializer above, so a new field needs its default in
		// both places or a reset leaves its old value behind.
		claimed = false;
		dataEventEnabled = false;
		deviceEnabled = false;
		openResult = 0;
		resultCode = 101;
		resultCodeExtended = 0;
		state = 1;
		connectionState = 0;
		continuousReadMode = false;
		readTimerInterval = 0;
		isAvailableScanner = DefaultProperty.isAvailableScanner;
		isAvailableTagReadMode =
				DefaultProperty.isAvailableTagReadMode;
		isAvailableTruncate = DefaultProperty.isAvailableTruncate;
		powerAutomaticAdjustmentContinuousReadMode = false;
		communicationMode = DefaultProperty.communicationMode;
		continuousReadModeEx = false;
	}

	/**
	 * claimフラグを取得
	 * @return claimフラグ
	 */
	public static boolean isClaimed() {
		return claimed;
	}

	/**
	 * claimフラグを設定
	 * @param claimed
	 */
	public static void setClaimed(boolean claimed) {
		// Only enabling the device reads this flag; clearing it does not change deviceEnabled.
		RfidProperty.claimed = claimed;
	}

	/**
	 * データイベントフラグを取得
	 * @return データイベントフラグ
	 */
	public static boolean isDataEventEnabled() {
		return dataEventEnabled;
	}

	/**
	 * データイベントフラグを設定
	 * @param dataEventEnabled データイベントフラグ
	 * @return エラーコード
	 */
	public static int setDataEventEnabled(boolean dataEventEnabled) {
		// Only state 1 blocks this; in any other state the flag can be set either way, with no
		// check of the claim or device-enabled flags.
		if(state == 1){
			Log.error("オープンされていません");
			return 101;
		}
		RfidProperty.dataEventEnabled = dataEventEnabled;
		return 0;
	}

	/**
	 * デバイスイネーブルフラグを取得
	 * @return デバイスイネーブルフラグ
	 */
	public static boolean isDeviceEnabled() {
		return deviceEnabled;
	}

	/**
	 * デバイスイネーブルフラグを設定
	 * @param deviceEnabled デバイスイネーブルフラグ
	 * @return エラーコード
	 */
	public static int setDeviceEnabled(boolean deviceEnabled) {
		// Checks run in order and the first match wins, so enabling while state is 1 and unclaimed
		// returns 101, not 103. The open and claim checks apply only when enabling, but the three
		// continuous-read checks apply to disabling too: with continuousReadMode true,
		// setDeviceEnabled(false) returns 151 and leaves the flag as it was.
		if(deviceEnabled && state == 1){
			Log.error("オープンされていません");
			return 101;
		}else if(deviceEnabled && !claimed){
			Log.error("Claimされていません");
			return 103;
		}else if(continuousReadMode){
			Log.error("継続リード中です。");
			return 151;
		}else if(powerAutomaticAdjustmentContinuousReadMode){
			Log.error("電波出力自動調整連続読取モード中です。");
			return 151;
		}else if(continuousReadModeEx){
			Log.error("Continued reading for expansion.");
			return 151;
		}
		// Reached only when no guard matched; for example, disabling with state 1, unclaimed and
		// no read mode active still stores false and returns 0.
		RfidProperty.deviceEnabled = deviceEnabled;
		return 0;
	}

	/**
	 * オープン処理の結果を取得
	 * @return オープン処理の結果
	 */
	public static int getOpenResult() {
		return openResult;
	}

	/**
	 * オープン処理の結果を設定
	 * @param openResult オープン処理の結果
	 */
	public static void setOpenResult(int openResult) {
		RfidProperty.openResult = openResult;
	}

	/**
	 * エラーコードを取得
	 * @return エラーコード
	 */
	public static int getResultCode() {
		return resultCode;
	}

	/**
	 * エラーコードを設定
	 * @param resultCode エラーコード
	 */
	public static void setResultCode(int resultCode) {
		RfidProperty.resultCode = resultCode;
	}

	/**
	 * 拡張エラーコードを取得
	 * @return 拡張エラーコード
	 */
	public static int getResultCodeExtended() {
		return resultCodeExtended;
	}

	/**
	 * 拡張エラーコードを設定
	 * @param resultCodeExtended 拡張エラーコード
	 */
	public static void setResultCodeExtended(int resultCodeExtended) {
		RfidProperty.resultCodeExtended = resultCodeExtended;
	}

	/**
	 * デバイス状態を取得
	 * @return デバイス状態
	 */
	public static int getState() {
		return state;
	}

	/**
	 * デバイス状態を設定
	 * @param state デバイス状態
	 */
	public static void setState(int state) {
		// Stores any int; the guarded setters compare it only against 1.
		RfidProperty.state = state;
	}

	/**
	 * 接続状態を取得
	 * @return 接続状態
	 */
	public static int getConnectionState() {
		return connectionState;
	}

	/**
	 * 接続状態を設定
	 * @param connectionState
	 */
	public static void setConnectionState(int connectionState) {
		RfidProperty.connectionState = connectionState;
	}

	/**
	 * 連続読み取りモードフラグを取得
	 * @return 連続読み取りモードフラグ
	 */
	public static boolean isContinuousReadMode() {
		return continuousReadMode;
	}

	/**
	 * 連続読み取りモードフラグを設定
	 * @param continuousReadMode 連続読み取りモードフラグ
	 */
	public static void setContinuousReadMode(boolean continuousReadMode) {
		// Setting this true makes setDeviceEnabled and setReadTimerInterval return 151 until it is
		// cleared.
		RfidProperty.continuousReadMode = continuousReadMode;
	}

	/**
	 * 連続読み取りモード時のデータイベントタイマーを取得
	 * @return readTimerInterval データイベントタイマー
	 */
	public static int getReadTimerInterval() {
		return readTimerInterval;
	}

	/**
	 * 連続読み取りモード時のデータイベントタイマーを設定
	 * @param readTimerInterval データイベントタイマー
	 */
	public static int setReadTimerInterval(int readTimerInterval) {
		// Only the ordinary and extended continuous-read flags block a change here; the
		// power-adjusting read mode, which setDeviceEnabled checks, does not.
		if(state == 1){
			Log.error("オープンされていません");
			return 101;
		}else if(continuousReadMode){
			Log.error("継続リード実行中に値変更できません");
			return 151;
		}else if(continuousReadModeEx){
			Log.error("Value cannot be changed during extended continuous read execution.");
			return 151;
		}
		// The interval is kept exactly as passed, including zero or negative values.
		RfidProperty.readTimerInterval = readTimerInterval;
		return 0;
	}

	/**
	 * RFIDタグ・バーコードスキャナータイプを取得
	 * @return RFIDタグ・バーコードスキャナータイプ
	 */
	public static int getIsAvailableScanner() {
		return isAvailableScanner;
	}

	/**
	 * RFIDタグ・バーコードスキャナータイプを設定
	 * @param isAvailableScanner RFIDタグ・バーコードスキャナータイプ
	 */
	public static void setIsAvailableScanner(int isAvailableScanner) {
		RfidProperty.isAvailableScanner = isAvailableScanner;
	}

	/**
	 * RFIDタグ読み取りモードタイプを取得
	 * @return RFIDタグ読み取りモードタイプ
	 */
	public static int getIsAvailableTagReadMode() {
		return isAvailableTagReadMode;
	}

	/**
	 * RFIDタグ読み取りモードタイプを設定
	 * @param isAvailableTagReadMode RFIDタグ読み取りモードタイプ
	 */
	public static void setIsAvailableTagReadMode(int isAvailableTagReadMode) {
		RfidProperty.isAvailableTagReadMode = isAvailableTagReadMode;
	}

	/**
	 * タグ情報の切り捨て桁数の利用可否を取得
	 * @return タグ情報の切り捨て桁数の利用可否
	 */
	public static int getIsAvailableTruncate() {
		return isAvailableTruncate;
	}

	/**
	 * タグ情報の切り捨て桁数の利用可否を設定
	 * @param isAvailableTruncate タグ情報の切り捨て桁数の利用可否
	 */
	public static void setIsAvailableTruncate(int isAvailableTruncate) {
		RfidProperty.isAvailableTruncate = isAvailableTruncate;
	}

	/**
	 * 電波出力自動調整連続読取モードフラグの取得
	 * @return 設定フラグ
	 */
	public static boolean isPowerAutomaticAdjustmentContinuousReadMode(){
		return powerAutomaticAdjustmentContinuousReadMode;
	}

	/**
	 * 電波出力自動調整連続読取モードフラグの設定
	 * @param power_automatic_adjustment_continuous_read_mode 設定する電波出力自動調整連続読取フラグ
	 */
	public static void setPowerAutomaticAdjustmentContinuousReadMode(boolean power_automatic_adjustment_continuous_read_mode){
		// Setting this true makes setDeviceEnabled return 151 but leaves setReadTimerInterval
		// usable.
		powerAutomaticAdjustmentContinuousReadMode = power_automatic_adjustment_continuous_read_mode;
	}

	/**
	 * 通信方式の取得
	 * @return 通信方式
	 */
	public static int getCommunicationMode(){
		return communicationMode;
	}

	/**
	 * 通信方式の設定
	 * @param communication_mode 設定する通信方式
	 */
	public static void setCommunicationMode(int communication_mode){
		communicationMode = communication_mode;
	}

	/**
	 * 拡張連続読取モードフラグの取得
	 * @return 拡張連続読取モードフラグ
	 */
	public static boolean isContinuousReadModeEx(){
		return continuousReadModeEx;
	}

	/**
	 * 拡張連続読取モードフラグの設定
	 * @param continuous_read_mode_ex 設定する拡張連続読取モードフラグ
	 */
	public static void setContinuousReadModeEx(boolean continuous_read_mode_ex){
		// Setting this true makes both setDeviceEnabled and setReadTimerInterval return 151.
		continuousReadModeEx = continuous_read_mode_ex;
	}
}
