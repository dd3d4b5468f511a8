package jp.co.melnonix;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.co.melnonix.callback.EPCDataEvent;
import jp.co.melnonix.callback.ErrorEvent;
import jp.co.melnonix.callback.FinCallback;
import jp.co.melnonix.callback.SettingEndEvent;
import jp.co.melnonix.callback.TriggerOffEvent;
import jp.co.melnonix.callback.TriggerOnEvent;
import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.BatteryExtendedDataCallback;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ExtendedEPCCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.model.TagEX;
import jp.co.talvito.model.TagPack;

/**
 * One instance runs at most one search at a time: each start method returns 113 unless searchState
 * is SEARCH_STATE_STOP, and the stop method returns 113 when the state is already STOP or
 * STOPPING, so every start must be paired with a stop before the next one.
 */
public class MelnoNix {
	// 入力パラメータ
	public TecRfidSuite tecRfidSuite;
	/**
	 * Bit offset for the part-number filters and for the fixed-EPC filter in searchSetting; once a
	 * tag has been picked in the reading-tag flow, searchSetting uses offset 32 instead.
	 */
	private int offset; // 探索位置[bit]
	private int selectSize; // フィルタをかけるEPCサイズ[bit]
	/**
	 * Sent to the SDK as the MultiFilterEnsure option by selectEnabFilter, while the filters
	 * themselves are given the unrounded selectSize.
	 */
	private int filterLength; // selectSizeを32bit単位で丸め込んだ値
	/**
	 * initSetting copies this into powRangeMax, powCurrent and powNearest, and writeConfigToDevice
	 * sends it to the reader before reading starts, so the search always begins at this power.
	 */
	private int handyPower; // 探索開始時のパワー
	/**
	 * initSetting copies this into powRangeMin; fiderAlgo stops changing power once powCurrent is
	 * at or below it and clamps firmware-reported power to it.
	 */
	private int findPower; // タグを発見したと判断するパワー
	// 角度不正フィルタ用変数
	private ArrayList<Float> arraySens = new ArrayList<Float>();
	/**
	 * With the default 5, each heading is the average of the last five samples that passed
	 * checkHithPass.
	 */
	public int sensAveCount = 5;
	/**
	 * checkHithPass rejects a sample when any accelerometer axis moved by more than this since the
	 * previous sample; for example a previous x of 9.70 and a new x of 10.10 differ by 0.40 > 0.3,
	 * so no heading is computed from that sample.
	 */
	public float highPassAccelerometer = 0.3f;
	/**
	 * Same per-axis limit for the magnetometer values; a single axis above it rejects the whole
	 * sample, even when the accelerometer passed.
	 */
	public float highPassMagneticField = 0.4f;
	/**
	 * The sensor listener starts a new instance only when this one is no longer alive, so only one
	 * heading computation runs at a time and samples that arrive meanwhile only update fAccell and
	 * fMagnetic.
	 */
	private multiSensThread threadSens = new multiSensThread();//角度取得用スレッド
	/**
	 * Previous samples for checkHithPass; each start sets both to null, so the first sample after
	 * a start is accepted without comparison and only seeds them.
	 */
	private float[] fArrBeforeAccell = null;
	private float[] fArrBeforeMagnetic = null;
	
	// アプリケーション側で設定する変数
	public  int logLevel = 2;
	public  boolean logEnableConsol = false;
	public  boolean logEnableFile = true;
	/**
	 * Passed to setReadTimerInterval just before each read start, in both the plain and the
	 * power-adjusting read modes.
	 */
	public  int readTimerInterval = 100; // タグリード情報取得間隔[ms]
	/**
	 * Also sent as the read timeout of the plain read; timeOut, used for every semaphore wait, is
	 * the larger of this and the SDK's Timeout option plus 3000 ms.
	 */
	public  int rwTimeOut = 10000; // コマンド処理時間[ms]
	/**
	 * Passed unchanged to SoundManager.setVolume in initSetting at each start.
	 */
	public  float volume = -1.0f; // 音量
	/**
	 * Written to the reader by writeConfigToDevice at start; searchSetting then sets Q to 0, and
	 * the stop path writes this value back only when it lies in 0..15 and a tag was selected.
	 */
	public  int handyQValuey = 4; // Q値
	public  int handySessionID = -1; // セッション設定, -1のときは処理なし
	public  int handyFrequency = -1; // 周波数, -1のときは処理なし
	/**
	 * The constructor sets this to null, so setFrequency receives null with handyFrequency unless
	 * the application assigns a list first.
	 */
	public ArrayList<Integer> handyFrequencyAutoList = new ArrayList<Integer>();
	public  boolean useVibration = false; // true=振動を使用, false=使用しない
	/**
	 * judgePresenceTag requires this many newest history entries to be readable before power is
	 * lowered; with the default 1 a single readable read is enough.
	 */
	public  int continuitySuccessCount = 1; // 連続発見成功条件
	/**
	 * judgeEndPresenceTag requires this many newest readable entries while at minimum power before
	 * isDiscovery is set.
	 */
	public  int continuityEndSuccessCount = 3; // 連続継続成功条件終了判定値
	/**
	 * judgeLostTag requires this many newest entries at -1 or below before power is raised.
	 */
	public  int continuityLostCount = 3; // 連続ロスト条件
	/**
	 * fiderAlgo raises power only while powCurrent is below powNearest plus this; with powNearest
	 * 10 and 3, a raise is tried while powCurrent is 12 or less, so the power can climb back to at
	 * most 13.
	 */
	public  int limitRiseIncrement = 3; // 最小パワーから出力レベルを上げられる上限値
	
	
	// 定数
	private static final int SEARCH_STATE_STOP = 0;
	private static final int SEARCH_STATE_STOPPING = 1;
	private static final int SEARCH_STATE_START = 2;
	private static final int SEARCH_STATE_STARTING = 3;
	/**
	 * Set on every failure path; in this state stopSearchWithCallback skips waiting on
	 * mSearchingSemaphore, and the start methods refuse to run until a stop has set STOP again.
	 */
	private static final int SEARCH_STATE_START_FAILE = 4;
	/**
	 * Any fwMode above -1 selects the extended path (power-adjusting reads, extended report
	 * settings), and fiderAlgo also adds the fwMode value to powCurrent on each reading that
	 * reports tag power.
	 */
	private static final int INITIAL_FW_MODE = 1;
	private static final int INITIAL_SENSOR_MODE = 1;
	private static final int SOUND_FILE_MAX_VALUE = 16;//サウンドファイルの数
	/**
	 * A start aborts with error event 155 when the reported level is at or below this and the
	 * battery state is not 1.
	 */
	private static final int CHECK_BATTERY_LEVEL = 5;
	/**
	 * Both are compared with resultCodeExtended in the error handlers: LOW_BATTERY together with
	 * result 301 ends the search, while WAVE_OFF with any non-zero result only ends the triggered
	 * state.
	 */
	private static final int LOW_BATTERY = 22;
	private static final int WAVE_OFF = 21;
	/**
	 * fwMode is always compared with this using '>'. writeConfigToDevice drops fwMode to -1 when
	 * the extended report command answers 156, and nothing in this class sets it back, so later
	 * searches on this instance keep the -1 path.
	 */
	private static final int FW_BEHAVIOR_OLD = -1;
	private static final int SETTING_NO_CHANGE = -1;
	/**
	 * arrayDirection is trimmed only when its size exceeds this, so with 1 it holds at most the
	 * two most recent headings from readable reads.
	 */
	private static final int MOVING_AVERAGE_DIRECTION = 1; // 動いている向きの移動平均
	private static final String SUITE_NAME = "探索ライブラリ for Android Version ";
	// 角度関連情報
	private static final float ANGLE_NO_SETTING = -1f;
	
	// スレッドセーフ用のオブジェクト
	static final Object mLock = new Object();
	
	// 探索開始設定値　メンバ変数
	private int searchState = SEARCH_STATE_STOP;
	/**
	 * In the reading-tag variants it is set to null after the filters are written and then filled
	 * with the first non-excluded EPC read. searchSetting filters on it with a length of
	 * epccode.length() * 4 bits, for example 24 hex digits give 96 bits.
	 */
	private String epccode = null; // 探索したいEPC
	/**
	 * Each entry becomes one multi-filter slot numbered by its list index in selectEnabFilter.
	 */
	private ArrayList<String> partNumberList = null; // フィルタ条件品番
	/**
	 * powCurrent is kept within powRangeMin..powRangeMax, and fiderAlgo maps that span to a 0..1
	 * power percentage.
	 */
	private int powRangeMax = 0; // 探索範囲のMAXパワー値
	private int powRangeMin = 0; // 探索範囲のMINパワー値
	/**
	 * Changed by the upPower and downPower callbacks on success and, on the extended path, set
	 * from the firmware-reported tag power.
	 */
	private int powCurrent = 0; // 現在の電波強度保持用変数
	/**
	 * Lets the extended path skip setPower when the stepped level equals the last one sent;
	 * initSetting leaves it unchanged, so it carries over between searches.
	 */
	private int prepowCurrent = 0; // 前回設定した電波強度保持用変数
	/**
	 * Lowest power reached in this search; with limitRiseIncrement it caps how far a run of lost
	 * reads may raise the power again.
	 */
	private int powNearest = 0; // 最小パワー値保管用
	/**
	 * Written by setAngle only while not discovered and read by fiderAlgo through getMagnetMotion,
	 * so after discovery the heading the algorithm sees stays at its last value.
	 */
	private float realAngle = 0f; //キープ角度
	
	// アプリ内のフラグ管理
	private boolean triggerOn = false;
	/**
	 * Set once judgeEndPresenceTag succeeds at minimum power. From then on fiderAlgo only plays
	 * sound by RSSI and forwards RSSI events, and the stop path calls stopSound instead of
	 * stopAudioTrack.
	 */
	private boolean isDiscovery = false; 
	/**
	 * The fixed-EPC starts set it true after initSetting, while the reading-tag starts leave it
	 * false until a non-excluded tag is picked. The stop path restores the Q value only when it is
	 * true, and mDataSearchEvent ignores data while it is false.
	 */
	private boolean tagSelected;
	/**
	 * Each holds a clone of the latest event values for its sensor; either stays null until that
	 * sensor first reports, and setAngle returns without a heading while one is null.
	 */
	private float fAccell[] = null;
	private float fMagnetic[] = null;

	/**
	 * Shared result slot for the blocking commands: a caller zeroes it, issues the command and
	 * waits, and the command's callback stores the result before releasing the matching semaphore.
	 * Because one field serves every command, these commands have to run one after another.
	 */
	private int callbackResult=0;
	
	// 探索アルゴリズム用配列
	private ArrayList<Integer> arrayContinuityRssi;
	/**
	 * Newest-first headings, added only for readable reads and fed to calcDisplacement.
	 */
	private ArrayList<Float> arrayDirection;
	/**
	 * Newest-first power percentages, capped at (continuitySuccessCount + continuityLostCount) * 2
	 * entries, which is (1 + 3) * 2 = 8 with the defaults.
	 */
	private ArrayList<Float> arrayPower;
	
	// その他変数
	private Common mCommon = new Common();
	private Context mContext = null;
	private SoundManager mSoundManager = null;
	/**
	 * Set by setSoundFile and handed to SoundManager.setMediaPlayer at each start; stays null
	 * unless the application sets it.
	 */
	private ArrayList<Uri> mSoundfile = null;
	/**
	 * Snapshot of the SDK options taken by initSetting before ZeroFire is forced to 1;
	 * resetSetting writes back ZeroFire, LogLevel and MultiFilterEnsure from it.
	 */
	private HashMap<String, Integer> options = new HashMap<String, Integer>(); // optionsを保存する変数を定義
	/**
	 * Each of these semaphores is created with zero permits just before its command, released by
	 * the command's callback, or released at once when the command call itself returns non-zero,
	 * and then waited on with tryAcquire(timeOut); a timed-out wait is only logged and the caller
	 * goes on to read callbackResult.
	 */
	private Semaphore mSemaphore = null; // 継続リード停止・changeContinuousReadMode用
	private Semaphore mSetPowerSemaphore = null; // SetPower用
	private Semaphore mChangePowerSemaphore = null; // changePowerLevel用
	private Semaphore mWriteConfigSemaphore = null; // writeConfigToDevice用
	private Semaphore mWriteFilterSemaphore = null; // selectMultipleTagEnable用
	/**
	 * Released once when a start succeeds or fails in its configuration steps; the stop path
	 * blocks on it with no timeout unless the state is START_FAILE.
	 */
	private Semaphore mSearchingSemaphore = null; // 探索開始処理の完了待ち用
	private PositionMoveEventListener positionMoveEventListener = null;
	private DeviceSensorListener deviceSensorListener = null;
	private RssiEventListener rssiEventListener = null;
	private SensorManager mSensorManager = null;
	private SensorEventListener mSensorEventListener = null; // motionSensorのEventを受け取るためのListener
	// 距離算出に必要なキュー変数
	private LinkedList<Integer> rssiQueue = new LinkedList<Integer>();
	/**
	 * Passes the head of each queue to fiderAlgo without removing it. The queues stay non-empty
	 * until fiderAlgo clears them, and the data handlers enqueue and start a thread only when both
	 * are empty, so while a pass holds a value later readings are skipped.
	 */
	private Runnable mFiderAlgoRunnable = new Runnable() {
		public void run() { fiderAlgo(rssiQueue.peek(), powerQueue.peek()); }
	};
	// 条件絞り込みを行っているかフラグ
	private boolean isSpecified = false; // 読み取ったタグのepcを特定済みか
	// 最初に取得したRSSIの保持変数
	private float firstRSSI = ANGLE_NO_SETTING;
	// コールバック
	private FinCallback mCallback;
	// イベント
	private TriggerOnEvent mTriggerOnEvent;
	/**
	 * These stored events, mCallback and mSearchErrorEvent let the shared handlers
	 * mDataSearchEvent and mErrorEvent reach the caller's callbacks in the reading-tag flow; both
	 * handlers check each one for null before calling it.
	 */
	private TriggerOffEvent mTriggerOffEvent;
	private ErrorEvent mSearchErrorEvent;
	// fw用
	public int fwMode = INITIAL_FW_MODE; // -1:旧型ファーム
	/**
	 * Marks the three report fields as not captured; the stop path restores the report settings
	 * only when all three differ from it.
	 */
	public int NO_REPORT_SETTING = -1; // レポート設定未取得を表す値
	private int mPhaseReport = -1;
	private int mRssiReport = -1;
	private int mAntennaReport = -1;
	private LinkedList<Integer> powerQueue = new LinkedList<Integer>();//rssiと対応するpower値を保持するキュー
	// コマンド完了待ちの最大時間[ms]
	private static long timeOut;
	// ログファイルパス
	private String mStoragePath = "" + Environment.getExternalStorageDirectory();
	// 0:SENSOR_DELAY_FASTEST それ以外:SENSOR_DELAY_GAME(API31以上)
	public int sensorMode = INITIAL_SENSOR_MODE;
	
	/**
	 *コンストラクタ
	 * @param context Contextインスタンス
	 */
	public MelnoNix(Context context) {
		// From API 30 with a non-null context, logs go to the app-specific external files
		// directory instead of the shared external storage root.
		this.mContext = context;
		if ((context != null) && (Build.VERSION.SDK_INT >= 30)) {
			this.mStoragePath = "" + context.getExternalFilesDir(null);
		}
		Log.setStoragePath(this.mStoragePath); //　logのファイルパスを指定
		handyFrequencyAutoList = null;
		// Applies the default log fields once at construction; later changes to logLevel,
		// logEnableConsol or logEnableFile need another setLog call.
		setLog();
	}
	
	/**
	 *バッテリー取得
	 * @param listener バッテリー情報を受け取るコールバック
	 * @return 0 : 正常終了	0以外 : エラーコード	
	 */
	protected int getBatteryExtendedData(BatteryExtendedDataCallback listener) {
		return this.tecRfidSuite.getBatteryExtendedData(listener);
	}
	
	/**
	 *タグ検出設定を行う（コールバック型）
	 *@param tecRfidSuite TecRfidSuiteインスタンス
	 *@param offset 探索位置[bit]
	 *@param epccode 探す EPC
	 *@param handyPower　現行の出力値
	 *@param findPower　タグを発見したと判断する出力値
	 *@param callback コマンド完了通知を行うコールバック
	 *@param triggerOnEvent 発見状態開始時にコールバックされるイベントメソッド
	 *@param triggerOffEvent 発見状態終了時にコールバックされるイベントメソッド
	 *@param errorEvent エラー発生時にコールバックされるイベントメソッド
	 *@return 0 : 正常終了	0以外 : エラーコード
	 */
	public int searchStartWithCallback(TecRfidSuite tecRfidSuite, int offset, String epccode, int handyPower, int findPower, FinCallback callback, TriggerOnEvent triggerOnEvent, TriggerOffEvent triggerOffEvent, ErrorEvent errorEvent) {
		// The lock covers only validation, the state change, initSetting and issuing the battery
		// query. Validation runs in the order null, claimed, enabled, state and returns 153, 103,
		// 105 or 113 for the first failure. A return of 0 only means the start was accepted: the
		// outcome arrives later through callback or errorEvent.
		synchronized (mLock) {
			Log.info("Start");
			// Android情報表示
			Log.info("Android SDKVersion " + android.os.Build.VERSION.SDK_INT);
			Log.info(SUITE_NAME + "2.0.6, VersionCode 11");
			// Cleared so searchSetting filters at the caller's offset rather than the fixed 32
			// used after a reading-tag selection.
			isSpecified = false; //条件絞り込み初期化
			// 入力値チェック(入力必須)
			if ((tecRfidSuite == null) || (epccode == null)) {
				Log.error("パラメタepccodeもしくはSDKインスタンスが不正。");
				return 153;
			}
			// SDKインスタンス占有チェック
			if (!tecRfidSuite.isClaimed()) {
				Log.error("デバイスは占有されていません。");
				return 103;
			}
			// SDKインスタンス使用可能チェック
			if (!tecRfidSuite.isDeviceEnabled()) {
				Log.error("デバイスが使用可能になっていません。");
				return 105;
			}
			// 探索状態チェック
			if (searchState != SEARCH_STATE_STOP) {
				Log.error("探索が停止されていません。");
				return 113;
			}
	        //角度配列を初期化
	        arraySens.clear();
	        try {
		        fArrBeforeAccell = null;
		        fArrBeforeMagnetic = null;
			}  catch (Exception e) {
				Log.error(e.getMessage());
			}
	        // STARTING makes a second start return 113; a stop is accepted in this state and then
	        // waits on mSearchingSemaphore until this start finishes.
	        searchState = SEARCH_STATE_STARTING;
	        Log.debug("SEARCH_STATE_STARTING");
			this.tecRfidSuite = tecRfidSuite;
			this.epccode = epccode;
			this.offset = offset;
			this.handyPower = handyPower;
			// The parameters are stored before initSetting because initSetting copies handyPower
			// and findPower into the power range and reads the options of the new tecRfidSuite.
			this.findPower =findPower;
			// 初期設定
			initSetting();
			// The target EPC is known in this variant, so the tag counts as selected from the
			// start and the stop path will restore the Q value.
			tagSelected = true;
			// Created before any worker thread starts, so every release from this start lands on
			// this instance.
			mSearchingSemaphore = new Semaphore(0);
			// バッテリー確認
			int batteryResult = this.tecRfidSuite.getBatteryExtendedData(new BatteryExtendedDataCallback(){
				@Override
				public void onCallback(int mBatteryLevel, int mBatteryState, int resultCode, int resultCodeExtended) {
					// A failure reported here, or the low-battery case below, calls errorEvent and
					// sets START_FAILE, which makes a later stop skip the semaphore wait; callback
					// is not called on these paths.
					if (resultCode != 0) {
						Log.error("getBatteryExtendedData failed");
						errorEvent.errorEvent(resultCode, resultCodeExtended);
						searchState = SEARCH_STATE_START_FAILE;
						return;
					}
					// For example level 5 with state 0 aborts with 155, level 5 with state 1
					// continues, and level 6 continues whatever the state.
					Log.info ("getBatteryExtendedData mBatteryState:" + mBatteryState + " mBatteryLevel:" + mBatteryLevel);
					// 充電中ではなく、電池残量がCHECK_BATTERY_LEVEL以下の場合処理を終了する。
					if ((mBatteryState != 1) && (mBatteryLevel <= CHECK_BATTERY_LEVEL)) {
						Log.error("LOW_BATTERY");
						errorEvent.errorEvent(155, resultCodeExtended);
						searchState = SEARCH_STATE_START_FAILE;
						return;
					}
					// The blocking configuration runs on its own thread so the battery callback
					// returns at once; writeConfigToDevice and searchSetting each take mLock, so
					// they wait until the start method has left its synchronized block.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 共通設定
							int resultCode = writeConfigToDevice();
							Log.debug("writeConfigToDevice resultCode=" + resultCode);
							if (resultCode != 0) {
								searchState = SEARCH_STATE_START_FAILE;
								// アラームセマフォ解放
								mSearchingSemaphore.release();
								Log.error("writeConfigToDevice failed.resultCode=" + resultCode);
								callback.finCallback(resultCode, new Error("writeConfigToDevice failed."));
								return;
							}
							// searchSetting（フィルタ、Q値0）
							resultCode = searchSetting();
							if (resultCode != 0) {
								searchState = SEARCH_STATE_START_FAILE;
								// searchSetting registered the sensor listener as its first step,
								// so for result 107 it is unregistered here as well.
								if (resultCode == 107) {
									stopDeviceMotion();
								}
								// アラームセマフォ解放
								mSearchingSemaphore.release();
								Log.error("searchSetting failed.resultCode=" + resultCode);
								callback.finCallback(resultCode, new Error("searchSetting failed."));
								return;
							}
							// リード開始
							resultCode = startContinuousReadTags(new ResultCallback(){
								// On the extended path the SDK reports the read start through this
								// callback; on the old-firmware path startContinuousReadTags calls
								// it directly with 0 after the plain read has started.
								@Override
								public void onCallback(int result, int resultExtended) {
									// A failed read start is reported through callback with the
									// SDK's result; only the success branch below moves the state
									// to START, and until then fiderAlgo discards queued readings.
									if (result != 0) {
										Log.error("startContinuousReadTags failed.");
										searchState = SEARCH_STATE_START_FAILE;
										if (result == 107) {
											stopDeviceMotion();
										}
										callback.finCallback(result, new Error("startContinuousReadTags failed."));
										// アラームセマフォ解放
										mSearchingSemaphore.release();
										return;
									}
									// 探索状態へ
									searchState = SEARCH_STATE_START;
									Log.debug("SEARCH_STATE_START");
									// アラームセマフォ解放
									mSearchingSemaphore.release();
									callback.finCallback(0, null);
								}
							}, new DataEventHandler() {
								@Override
								public void onEvent(HashMap<String, TagPack> arg0) {
									// イベントを再開する
									tecRfidSuite.setDataEventEnabled(true);
									// 発見状態開始時
									if (triggerOn == false) {
										// triggerOnEvent fires for the first batch after a start
										// and fires again only after a WAVE_OFF error event has
										// cleared triggerOn.
										triggerOn = true;
										triggerOnEvent.triggerOnEvent();
										Log.info("triggerOnEvent");
									}
									int rssi = -1;
									int keepPower = -1;//fwMode用キープパワー
									// For each tag, rssi comes from its TagPack and keepPower from
									// its first extended record, or stays -1 when there is none;
									// only a pair offered while both queues are empty reaches
									// fiderAlgo.
									int tagSize = arg0.size();
									if (tagSize > 0) {
										for (Map.Entry<String, TagPack> entry : arg0.entrySet()){ 
											TagPack tagPack = entry.getValue();
											rssi = tagPack.getTagRSSI();
											ArrayList<TagEX> exTag = tagPack.getTagEXData();
											if ((exTag != null) && (exTag.size() > 0)) {
												TagEX exEpc = exTag.get(0);
												if (exEpc != null) {
													keepPower = exEpc.getTagPower();
												}
											}
											// キューが空だった場合のみキューを更新し、アルゴリズムスレッドを起動する
											if (rssiQueue.isEmpty() && powerQueue.isEmpty()) {
												// The empty-queue check is what throttles the
												// algorithm: while a pass still holds a value, the
												// remaining tags of this batch and later batches are
												// skipped.
												rssiQueue.offer(rssi);
												powerQueue.offer(keepPower);
												new Thread(mFiderAlgoRunnable).start();
											}
										}
									} else {
										// 読み取れていないときは -1を与える
										if (rssiQueue.isEmpty() && powerQueue.isEmpty()) {
											// An empty batch is passed on as rssi -1 with power
											// -1, which the judge methods count as a missed read.
											rssiQueue.offer(rssi);
											powerQueue.offer(-1);
											new Thread(mFiderAlgoRunnable).start();
										}
									}
								}
							}, new ErrorEventHandler(){
								@Override
								public void onEvent(int resultCode, int resultCodeExtended) {
									Log.info("ErrorEventHandler resultCode:" + resultCode + " resultCodeExtended:" + resultCodeExtended);
									// WAVE_OFF with a non-zero result ends the triggered state and
									// stops vibration and sound but keeps the search running; 107,
									// and 301 with LOW_BATTERY, end the search by setting
									// START_FAILE.
									if ((resultCode != 0) && (resultCodeExtended == WAVE_OFF)) {
										// 発見状態終了時 
										if (triggerOn == true) {
											triggerOn = false;
											if (useVibration) {
												mCommon.stopVib();
											}
											mSoundManager.stopAudioTrack();
											mSoundManager.stopSound();
											triggerOffEvent.triggerOffEvent();
											Log.info("triggerOffEvent");
										}
									} else if (resultCode == 107) { // デバイスのDisconnected時
										Log.info("NOHARDWARE");
										if (useVibration) {
											mCommon.stopVib();
										}
										mSoundManager.stopAudioTrack();
										mSoundManager.stopSound();
										stopDeviceMotion();
										// The application's position, angle and RSSI listeners are
										// cleared here, so they must be set again before the next
										// search.
										removeListener();
										// The caller still has to call searchStopWithCallback to
										// restore the settings and return the state to STOP; in
										// this state the stop does not wait for the start
										// semaphore.
										searchState = SEARCH_STATE_START_FAILE;
										callback.finCallback(107, new Error("deviceStartReadTags failed."));
									} else if ((resultCode == 301) && (resultCodeExtended == LOW_BATTERY)) { // 低バッテリー状態
										Log.error("LOW_BATTERY");
										if (useVibration) {
											mCommon.stopVib();
										}
										mSoundManager.stopAudioTrack();
										mSoundManager.stopSound();
										stopDeviceMotion();
										removeListener();
										searchState = SEARCH_STATE_START_FAILE;
										errorEvent.errorEvent(resultCode, resultCodeExtended);
									}
								}
							});
							// A non-zero return means the read start was not accepted, so no
							// ResultCallback will release mSearchingSemaphore; it is released here
							// instead so a stop does not block.
							if( resultCode != 0 ){
								// ERROR
								Log.error("deviceStartReadTags failed.");
								searchState = SEARCH_STATE_START_FAILE;
								if (resultCode == 107) {
									stopDeviceMotion();
								}
								callback.finCallback(resultCode, new Error("deviceStartReadTags failed."));
								// アラームセマフォ解放
								mSearchingSemaphore.release();
							}
						}
					}).start();
				}
			});
			// Only a battery query rejected at once undoes initSetting's option changes here and
			// returns the state to STOP; failures reported inside the callback leave START_FAILE
			// instead.
			if (batteryResult != 0) {
				Log.error("getBatteryExtendedData failed.resultCode=" + batteryResult);
				resetSetting();
				searchState = SEARCH_STATE_STOP;
				return batteryResult;
			}
			Log.info("End");
	        return 0;
		}
	}

	/**
	 *タグ検出設定を行う（コールバック型）
	 *@param tecRfidSuite TecRfidSuiteインスタンス
	 *@param offset 探索位置[bit]
	 *@param epccode 探す EPC
	 *@param handyPower　現行の出力値
	 *@param findPower　タグを発見したと判断する出力値
	 *@param callback コマンド完了通知を行うコールバック
	 *@param triggerOnEvent 発見状態開始時にコールバックされるイベントメソッド
	 *@param triggerOffEvent 発見状態終了時にコールバックされるイベントメソッド
	 *@return 0 : 正常終了	0以外 : エラーコード	
	 */
	public int searchStartWithCallback(TecRfidSuite tecRfidSuite, int offset, String epccode, int handyPower, int findPower, FinCallback callback, TriggerOnEvent triggerOnEvent, TriggerOffEvent triggerOffEvent) {
		// Same sequence as the variant with errorEvent, but without the battery check:
		// configuration starts on a worker thread at once, and its error handler has no
		// low-battery branch.
		synchronized (mLock) {
			Log.info("Start");
			// Android情報表示
			Log.info("Android SDKVersion " + android.os.Build.VERSION.SDK_INT);
			Log.info(SUITE_NAME + "2.0.6, VersionCode 11");
			isSpecified = false; //条件絞り込み初期化
			// 入力値チェック(入力必須)
			if ((tecRfidSuite == null) || (epccode == null)) {
				Log.error("パラメタepccodeもしくはSDKインスタンスが不正。");
				return 153;
			}
			// SDKインスタンス占有チェック
			if (!tecRfidSuite.isClaimed()) {
				Log.error("デバイスは占有されていません。");
				return 103;
			}
			// SDKインスタンス使用可能チェック
			if (!tecRfidSuite.isDeviceEnabled()) {
				Log.error("デバイスが使用可能になっていません。");
				return 105;
			}
			// 探索状態チェック
			if (searchState != SEARCH_STATE_STOP) {
				Log.error("探索が停止されていません。");
				return 113;
			}
	        //角度配列を初期化
	        arraySens.clear();
	        try {
		        fArrBeforeAccell = null;
		        fArrBeforeMagnetic = null;
			}  catch (Exception e) {
				Log.error(e.getMessage());
			}
	        searchState = SEARCH_STATE_STARTING;
	        Log.debug("SEARCH_STATE_STARTING");
			this.tecRfidSuite = tecRfidSuite;
			this.epccode = epccode;
			this.offset = offset;
			this.handyPower = handyPower;
			this.findPower =findPower;
			// 初期設定
			initSetting();
			tagSelected = true;
			mSearchingSemaphore = new Semaphore(0);
			// 共通設定
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Failures in this variant are reported only through callback, since there is
					// no errorEvent to call.
					int resultCode;
					resultCode = writeConfigToDevice();
					Log.debug("writeConfigToDevice resultCode=" + resultCode);
					if (resultCode != 0) {
						searchState = SEARCH_STATE_START_FAILE;
						// アラームセマフォ解放
						mSearchingSemaphore.release();
						Log.error("writeConfigToDevice failed.resultCode=" + resultCode);
						callback.finCallback(resultCode, new Error("writeConfigToDevice failed."));
						return;
					}
					// searchSetting（フィルタ、Q値0）
					resultCode = searchSetting();
					if (resultCode != 0) {
						searchState = SEARCH_STATE_START_FAILE;
						if (resultCode == 107) {
							stopDeviceMotion();
						}
						// アラームセマフォ解放
						mSearchingSemaphore.release();
						Log.error("searchSetting failed.resultCode=" + resultCode);
						callback.finCallback(resultCode, new Error("searchSetting failed."));
						return;
					}
					// リード開始
					resultCode = startContinuousReadTags(new ResultCallback(){
						@Override
						public void onCallback(int result, int resultExtended) {
							if (result != 0) {
								Log.error("startContinuousReadTags failed.");
								searchState = SEARCH_STATE_START_FAILE;
								if (result == 107) {
									stopDeviceMotion();
								}
								callback.finCallback(result, new Error("startContinuousReadTags failed."));
								// アラームセマフォ解放
								mSearchingSemaphore.release();
								return;
							}
							// 探索状態へ
							searchState = SEARCH_STATE_START;
							Log.debug("SEARCH_STATE_START");
							// アラームセマフォ解放
							mSearchingSemaphore.release();
							callback.finCallback(0, null);
						}
					}, new DataEventHandler() {
						@Override
						public void onEvent(HashMap<String, TagPack> arg0) {
							// イベントを再開する
							tecRfidSuite.setDataEventEnabled(true);
							// 発見状態開始時
							if (triggerOn == false) {
								triggerOn = true;
								triggerOnEvent.triggerOnEvent();
								Log.info("triggerOnEvent");
							}
							int rssi = -1;
							int keepPower = -1;//fwMode用キープパワー
							int tagSize = arg0.size();
							if (tagSize > 0) {
								for (Map.Entry<String, TagPack> entry : arg0.entrySet()){ 
									TagPack tagPack = entry.getValue();
									rssi = tagPack.getTagRSSI();
									ArrayList<TagEX> exTag = tagPack.getTagEXData();
									if ((exTag != null) && (exTag.size() > 0)) {
										TagEX exEpc = exTag.get(0);
										if (exEpc != null) {
											keepPower = exEpc.getTagPower();
										}
									}
									// キューが空だった場合のみキューを更新し、アルゴリズムスレッドを起動する
									if (rssiQueue.isEmpty() && powerQueue.isEmpty()) {
										rssiQueue.offer(rssi);
										powerQueue.offer(keepPower);
										new Thread(mFiderAlgoRunnable).start();
									}
								}
							} else {
								// 読み取れていないときは -1を与える
								if (rssiQueue.isEmpty() && powerQueue.isEmpty()) {
									rssiQueue.offer(rssi);
									powerQueue.offer(-1);
									new Thread(mFiderAlgoRunnable).start();
								}
							}
						}
					}, new ErrorEventHandler(){
						@Override
						public void onEvent(int resultCode, int resultCodeExtended) {
							if ((resultCode != 0) && (resultCodeExtended == WAVE_OFF)) {
								// 発見状態終了時 
								if (triggerOn == true) {
									triggerOn = false;
									if (useVibration) {
										mCommon.stopVib();
									}
									mSoundManager.stopAudioTrack();
									mSoundManager.stopSound();
									triggerOffEvent.triggerOffEvent();
									Log.info("triggerOffEvent");
								}
							} else if (resultCode == 107) { // デバイスのDisconnected時
								Log.info("NOHARDWARE");
								if (useVibration) {
									mCommon.stopVib();
								}
								mSoundManager.stopAudioTrack();
								mSoundManager.stopSound();
								stopDeviceMotion();
								removeListener();
								searchState = SEARCH_STATE_START_FAILE;
								callback.finCallback(107, new Error("deviceStartReadTags failed."));
							}
						}
					});
					if( resultCode != 0 ){
						// ERROR
						Log.error("deviceStartReadTags failed.");
						searchState = SEARCH_STATE_START_FAILE;
						if (resultCode == 107) {
							stopDeviceMotion();
						}
						callback.finCallback(resultCode, new Error("deviceStartReadTags failed."));
						// アラームセマフォ解放
						mSearchingSemaphore.release();
					}
				}
			}).start();
			Log.info("End");
	        return 0;
		}
	}
	
	
	/**
	 *タグ選択を行う（コールバック型）
	 *@param tecRfidSuite TecRfidSuiteインスタンス
	 *@param partNumberList  フィルタ条件品番
	 *@param offset 探索位置[bit]
	 *@param selectSize　フィルタをかけるEPCサイズ[bit]
	 *@param exclusionList　除外EPCリスト
	 *@param handyPower　現行の出力値
	 *@param findPower　タグを発見したと判断する出力値
	 *@param settingEndEvent タグ選択完了時にコールバックされるイベントメソッド
	 *@param dataEvent タグ選択時にコールバックされるイベントメソッド
	 *@param callback コマンド完了通知を行うコールバック
	 *@param triggerOnEvent 発見状態開始時にコールバックされるイベントメソッド
	 *@param triggerOffEvent 発見状態終了時にコールバックされるイベントメソッド
	 *@param errorEvent エラー発生時にコールバックされるイベントメソッド
	 *@return 0 : 正常終了	0以外 : エラーコード
	 */
	public int searchStartWithReadingTagCallback(TecRfidSuite tecRfidSuite, ArrayList<String> partNumberList, int offset, int selectSize, ArrayList<String> exclusionList, int handyPower, int findPower, SettingEndEvent settingEndEvent, EPCDataEvent dataEvent, FinCallback callback, TriggerOnEvent triggerOnEvent ,TriggerOffEvent triggerOffEvent, ErrorEvent errorEvent) {

		// Two-stage start: read all tags through the part-number filters, pick the first EPC that
		// is not in exclusionList, then stop that read and restart it filtered on the chosen EPC
		// with the power-stepping algorithm.
		synchronized (mLock) {
			Log.info("Start");
			// Android情報表示
			Log.info("Android SDKVersion " + android.os.Build.VERSION.SDK_INT);
			Log.info(SUITE_NAME + "2.0.6, VersionCode 11");
			// Only tecRfidSuite and partNumberList are checked; exclusionList is iterated by the
			// data handler, so callers must pass a non-null list.
			isSpecified = false; //条件絞り込み初期化
			// 入力値チェック(入力必須)
			if ((tecRfidSuite == null) || (partNumberList == null)) {
				Log.error("フィルタ条件もしくはSDKインスタンスが不正。");
				return 153;
			}
			// SDKインスタンス占有のチェック
			if (!tecRfidSuite.isClaimed()) {
				Log.error("デバイスは占有されていません。");
				return 103;
			}
			// SDKインスタンス使用可能チェック
			if (!tecRfidSuite.isDeviceEnabled()) {
				Log.error("デバイスが使用可能になっていません。");
				return 105;
			}
			// 探索状態チェック
			if (searchState != SEARCH_STATE_STOP) {
				Log.error("既に別の処理が実行中です。");
				return 113;
			}
	        //角度配列を初期化
	        arraySens.clear();
	        try {
		        fArrBeforeAccell = null;
		        fArrBeforeMagnetic = null;
			}  catch (Exception e) {
				Log.error(e.getMessage());
			}
	        searchState = SEARCH_STATE_STARTING;
	        Log.debug("SEARCH_STATE_STARTING");
			this.tecRfidSuite = tecRfidSuite;
			this.partNumberList = partNumberList;
			this.selectSize = selectSize;
			this.offset = offset;
			// Rounds selectSize up to a multiple of 32: 40 gives ((40 / 32) + 1) * 32 = 64, 64
			// stays 64, and 0 stays 0.
			if ((selectSize % 32) > 0) {
				filterLength = ((selectSize / 32) + 1) * 32;
			} else {
				filterLength = selectSize;
			}
			this.handyPower = handyPower;
			this.findPower =findPower;
			// 初期設定
			initSetting();
			// initSetting has left tagSelected false, and it stays false until a tag is picked,
			// unlike the fixed-EPC start.
			mSearchingSemaphore = new Semaphore(0);
			// バッテリー確認
			int batteryResult = this.tecRfidSuite.getBatteryExtendedData(new BatteryExtendedDataCallback(){
				@Override
				public void onCallback(int mBatteryLevel, int mBatteryState, int resultCode, int resultCodeExtended) {
					if (resultCode != 0) {
						Log.error("getBatteryExtendedData failed");
						errorEvent.errorEvent(resultCode, resultCodeExtended);
						searchState = SEARCH_STATE_START_FAILE;
						return;
					}
					// 充電中ではなく、電池残量がCHECK_BATTERY_LEVEL以下の場合処理を終了する。
					if ((mBatteryState != 1) && (mBatteryLevel <= CHECK_BATTERY_LEVEL)) {
						Log.error("LOW_BATTERY");
						errorEvent.errorEvent(155, resultCodeExtended);
						searchState = SEARCH_STATE_START_FAILE;
						return;
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 共通設定
							int resultCode = writeConfigToDevice();
							// The filter step follows the common configuration, so the power and Q
							// value are already set when the part-number filters go in;
							// selectEnabFilter installs one filter per part number.
							if (resultCode != 0) {
								searchState = SEARCH_STATE_START_FAILE;
								// アラームセマフォ解放
								mSearchingSemaphore.release();
								Log.error("writeConfigToDevice failed.resultCode=" + resultCode);
								callback.finCallback(resultCode, new Error("writeConfigToDevice failed."));
								return;
							}
							// フィルタの設定
							resultCode = selectEnabFilter();
							if (resultCode != 0) {
								searchState = SEARCH_STATE_START_FAILE;
								// アラームセマフォ解放
								mSearchingSemaphore.release();
								Log.error("selectEnabFilter failed.resultCode=" + resultCode);
								callback.finCallback(resultCode, new Error("selectEnabFilter failed."));
								return;
							}
							// タグ選択完了イベント
							settingEndEvent.settingEndEvent();
							// settingEndEvent has already fired once all filters were accepted;
							// epccode is cleared so the null test in the data handler tells
							// whether a tag was picked in the current batch.
							epccode = null;
							// イベントとコールバックをバックアップ
							mTriggerOnEvent = triggerOnEvent;
							// Stored in fields because the second-stage handlers mDataSearchEvent
							// and mErrorEvent are shared members that cannot see these parameters.
							mTriggerOffEvent = triggerOffEvent;
							mCallback = callback;
							mSearchErrorEvent = errorEvent;
							// リード開始
							resultCode = deviceStartReadTags(new DataEventHandler() {
								// The first stage uses a plain read with mErrorEvent as its error
								// handler, so WAVE_OFF, disconnect and low-battery events are
								// handled through the stored events.
								@Override
								public void onEvent(HashMap<String, TagPack> arg0) {
									// 発見状態開始時
									if (triggerOn == false) {
										triggerOn = true;
										triggerOnEvent.triggerOnEvent();
										Log.info("triggerOnEvent");
									}
									if (tagSelected == false) {
										//除外リストに含まれないタグを選択
										if ( arg0.size() > 0 ) {
											// This selection only runs while tagSelected is false;
											// once a tag is picked, later batches of the
											// first-stage read do nothing here.
											for (Map.Entry<String, TagPack> entry : arg0.entrySet()){ 
												TagPack tagPack = entry.getValue();
												String readEpc = tagPack.getTagID();
												if (readEpc != null) {
													boolean maskEpc = false;
													for (int i = 0; i < exclusionList.size(); i++) {
														// The comparison ignores case, so an exclusion entry
														// written in lowercase hex still excludes the same
														// EPC read in uppercase.
														if (readEpc.toUpperCase().equals(exclusionList.get(i).toUpperCase())) {
															maskEpc = true;
															break;
														}
													}
													// The first non-excluded EPC in map iteration order
													// is taken; HashMap order is unspecified, so with
													// several candidate tags in one batch which one wins
													// is not fixed.
													if (maskEpc == false) {
														epccode = readEpc;
														tagSelected = true;
														Log.info("タグ選択済み");
														dataEvent.dataEvent(readEpc);
														break;
													}
													// Reached only when this EPC matched an exclusion
													// entry.
													tecRfidSuite.setDataEventEnabled(true);
												}
											}
											// No acceptable EPC was found in this batch, so the
											// read keeps running and the next batch is examined.
											if (epccode == null) {
												return;
											}
											// Here this is the anonymous handler, so the block
											// serialises calls of this handler only; isSpecified
											// is set to true by the worker started from the stop
											// callback, and after that later calls return at once.
											synchronized(this) {
												// 条件絞り込み済みだったらreturn 
												 if (isSpecified) { return ;}
												// 全タグ読みのリードを一度停止する
												int stopResult = deviceStopReadTags(new ResultCallback(){
													// The first-stage read is stopped before the filters
													// change; the restart runs on a new thread started
													// from this stop callback, so searchSetting can
													// block on its semaphores.
													@Override
													public void onCallback(int result, int resultExtended) {
														new Thread(new Runnable() {
															@Override
															public void run() {
																// アラームセマフォ新規で使うため
																mSearchingSemaphore = new Semaphore(0);
																// A fresh semaphore replaces the one already
																// released when the first stage started, so a stop
																// now waits for the second stage; isSpecified makes
																// searchSetting filter at bit 32.
																isSpecified = true;
																// searchSetting（フィルタ、Q値0）
																int settingResult = searchSetting();
																if (settingResult != 0) {
																	searchState = SEARCH_STATE_START_FAILE;
																	if (settingResult == 107) {
																		stopDeviceMotion();
																	}
																	// アラームセマフォ解放
																	mSearchingSemaphore.release();
																	Log.error("searchSetting failed.resultCode=" + settingResult);
																	callback.finCallback(settingResult, new Error("searchSetting failed."));
																	return;
																}
																// リード開始
																int startResult = startContinuousReadTags(new ResultCallback(){
																	@Override
																	public void onCallback(int result, int resultExtended) {
																		if (result != 0) {
																			Log.error("startContinuousReadTags failed.");
																			searchState = SEARCH_STATE_START_FAILE;
																			if (result == 107) {
																				stopDeviceMotion();
																			}
																			// アラームセマフォ解放
																			mSearchingSemaphore.release();
																			callback.finCallback(result, new Error("startContinuousReadTags failed."));
																			return;
																		}
																		// The state was already set to START when the
																		// first-stage read began, so success only reports to
																		// callback and re-enables data events.
																		callback.finCallback(0, null);
																		// イベントを再開する
																		tecRfidSuite.setDataEventEnabled(true);
																		// アラームセマフォ解放
																		mSearchingSemaphore.release();
																	}
																},mDataSearchEvent, mErrorEvent);
																if( startResult != 0 ){
																	// ERROR
																	Log.error("startContinuousReadTags failed.");
																	// アラームセマフォ解放
																	mSearchingSemaphore.release();
																	searchState = SEARCH_STATE_START_FAILE;
																	callback.finCallback(startResult, new Error("deviceStopReadTags failed."));
																}
															}
														}).start();
													}
												});
												// deviceStopReadTagsのエラー処理
												if( stopResult != 0 ){
													// ERROR
													Log.error("deviceStopReadTags failed.");
													searchState = SEARCH_STATE_START_FAILE;
													callback.finCallback(stopResult, new Error("deviceStopReadTags failed."));
													return;
												}
												return;
											}
										}
										// Reached for empty batches while no tag is selected.
										tecRfidSuite.setDataEventEnabled(true);
									}
								}
							},mErrorEvent);
							// deviceStartReadTagsのエラー処理
							if( resultCode != 0 ){
								// ERROR
								Log.error("deviceStartReadTags failed.");
								searchState = SEARCH_STATE_START_FAILE;
								callback.finCallback(resultCode, new Error("deviceStartReadTags failed."));
								// アラームセマフォ解放
								mSearchingSemaphore.release();
								return;
							}
							// 探索状態へ
							searchState = SEARCH_STATE_START;
							// START here means the first-stage read is running; fiderAlgo only
							// gets readings later through mDataSearchEvent in the second stage.
							Log.debug("SEARCH_STATE_START");
							// アラームセマフォ解放
							mSearchingSemaphore.release();
						}
					}).start();
				}
			});
			if (batteryResult != 0) {
				Log.error("getBatteryExtendedData failed.resultCode=" + batteryResult);
				resetSetting();
				searchState = SEARCH_STATE_STOP;
				return batteryResult;
			}
			Log.info("End");
			return 0;
		}
	}
	
	/**
	 *タグ選択を行う（コールバック型）
	 *@param tecRfidSuite TecRfidSuiteインスタンス
	 *@param partNumberList  フィルタ条件品番
	 *@param offset 探索位置[bit]
	 *@param selectSize　フィルタをかけるEPCサイズ[bit]
	 *@param exclusionList　除外EPCリスト
	 *@param handyPower　現行の出力値
	 *@param findPower　タグを発見したと判断する出力値
	 *@param settingEndEvent タグ選択完了時にコールバックされるイベントメソッド
	 *@param dataEvent タグ選択時にコールバックされるイベントメソッド
	 *@param callback コマンド完了通知を行うコールバック
	 *@param triggerOnEvent 発見状態開始時にコールバックされるイベントメソッド
	 *@param triggerOffEvent 発見状態終了時にコールバックされるイベントメソッド
	 *@return 0 : 正常終了	0以外 : エラーコード
	 */
	public int searchStartWithReadingTagCallback(TecRfidSuite tecRfidSuite, ArrayList<String> partNumberList, int offset, int selectSize, ArrayList<String> exclusionList, int handyPower, int findPower, SettingEndEvent settingEndEvent, EPCDataEvent dataEvent, FinCallback callback, TriggerOnEvent triggerOnEvent ,TriggerOffEvent triggerOffEvent) {

		// Same two-stage start without the battery check and without an errorEvent.
		synchronized (mLock) {
			Log.info("Start");
			// Cleared so mErrorEvent, which checks it for null, does not report low battery to an
			// errorEvent left from an earlier search.
			mSearchErrorEvent = null;
			// Android情報表示
			Log.info("Android SDKVersion " + android.os.Build.VERSION.SDK_INT);
			Log.info(SUITE_NAME + "2.0.6, VersionCode 11");
			isSpecified = false; //条件絞り込み初期化
			// 入力値チェック(入力必須)
			if ((tecRfidSuite == null) || (partNumberList == null)) {
				Log.error("フィルタ条件もしくはSDKインスタンスが不正。");
				return 153;
			}
			// SDKインスタンス占有のチェック
			if (!tecRfidSuite.isClaimed()) {
				Log.error("デバイスは占有されていません。");
				return 103;
			}
			// SDKインスタンス使用可能チェック
			if (!tecRfidSuite.isDeviceEnabled()) {
				Log.error("デバイスが使用可能になっていません。");
				return 105;
			}
			// 探索状態チェック
			if (searchState != SEARCH_STATE_STOP) {
				Log.error("既に別の処理が実行中です。");
				return 113;
			}
	        //角度配列を初期化
	        arraySens.clear();
	        try {
		        fArrBeforeAccell = null;
		        fArrBeforeMagnetic = null;
			}  catch (Exception e) {
				Log.error(e.getMessage());
			}
	        searchState = SEARCH_STATE_STARTING;
	        Log.debug("SEARCH_STATE_STARTING");
			this.tecRfidSuite = tecRfidSuite;
			this.partNumberList = partNumberList;
			this.selectSize = selectSize;
			this.offset = offset;
			if ((selectSize % 32) > 0) {
				filterLength = ((selectSize / 32) + 1) * 32;
			} else {
				filterLength = selectSize;
			}
			this.handyPower = handyPower;
			this.findPower =findPower;
			// 初期設定
			initSetting();
			mSearchingSemaphore = new Semaphore(0);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 共通設定
					int resultCode = writeConfigToDevice();
					if (resultCode != 0) {
						searchState = SEARCH_STATE_START_FAILE;
						// アラームセマフォ解放
						mSearchingSemaphore.release();
						Log.error("writeConfigToDevice failed.resultCode=" + resultCode);
						callback.finCallback(resultCode, new Error("writeConfigToDevice failed."));
						return;
					}
					// フィルタの設定
					resultCode = selectEnabFilter();
					if (resultCode != 0) {
						searchState = SEARCH_STATE_START_FAILE;
						// アラームセマフォ解放
						mSearchingSemaphore.release();
						Log.error("selectEnabFilter failed.resultCode=" + resultCode);
						callback.finCallback(resultCode, new Error("selectEnabFilter failed."));
						return;
					}
					// タグ選択完了イベント
					settingEndEvent.settingEndEvent();
					epccode = null;
					// イベントとコールバックをバックアップ
					mTriggerOnEvent = triggerOnEvent;
					mTriggerOffEvent = triggerOffEvent;
					mCallback = callback;
					// リード開始
					resultCode = deviceStartReadTags(new DataEventHandler() {
						@Override
						public void onEvent(HashMap<String, TagPack> arg0) {
							// 発見状態開始時
							if (triggerOn == false) {
								triggerOn = true;
								triggerOnEvent.triggerOnEvent();
								Log.info("triggerOnEvent");
							}
							if (tagSelected == false) {
								//除外リストに含まれないタグを選択
								if ( arg0.size() > 0 ) {
									for (Map.Entry<String, TagPack> entry : arg0.entrySet()){ 
										TagPack tagPack = entry.getValue();
										String readEpc = tagPack.getTagID();
										if (readEpc != null) {
											boolean maskEpc = false;
											for (int i = 0; i < exclusionList.size(); i++) {
												if (readEpc.toUpperCase().equals(exclusionList.get(i).toUpperCase())) {
													maskEpc = true;
													break;
												}
											}
											if (maskEpc == false) {
												epccode = readEpc;
												tagSelected = true;
												Log.info("タグ選択済み");
												dataEvent.dataEvent(readEpc);
												break;
											}
											tecRfidSuite.setDataEventEnabled(true);
										}
									}
									if (epccode == null) {
										return;
									}
									synchronized(this) {
										// 条件絞り込み済みだったらreturn 
										 if (isSpecified) { return ;}
										// 全タグ読みのリードを一度停止する
										int stopResult = deviceStopReadTags(new ResultCallback(){
											@Override
											public void onCallback(int result, int resultExtended) {
												new Thread(new Runnable() {
													@Override
													public void run() {
														// アラームセマフォ新規で使うため
														mSearchingSemaphore = new Semaphore(0);
														isSpecified = true;
														// searchSetting（フィルタ、Q値0）
														int settingResult = searchSetting();
														if (settingResult != 0) {
															searchState = SEARCH_STATE_START_FAILE;
															if (settingResult == 107) {
																stopDeviceMotion();
															}
															// アラームセマフォ解放
															mSearchingSemaphore.release();
															Log.error("searchSetting failed.resultCode=" + settingResult);
															callback.finCallback(settingResult, new Error("searchSetting failed."));
															return;
														}
														// リード開始
														int startResult = startContinuousReadTags(new ResultCallback(){
															@Override
															public void onCallback(int result, int resultExtended) {
																if (result != 0) {
																	Log.error("startContinuousReadTags failed.");
																	searchState = SEARCH_STATE_START_FAILE;
																	if (result == 107) {
																		stopDeviceMotion();
																	}
																	// アラームセマフォ解放
																	mSearchingSemaphore.release();
																	callback.finCallback(result, new Error("startContinuousReadTags failed."));
																	return;
																}
																callback.finCallback(0, null);
																// イベントを再開する
																tecRfidSuite.setDataEventEnabled(true);
																// アラームセマフォ解放
																mSearchingSemaphore.release();
															}
														},mDataSearchEvent, mErrorEvent);
														if( startResult != 0 ){
															// ERROR
															Log.error("startContinuousReadTags failed.");
															// アラームセマフォ解放
															mSearchingSemaphore.release();
															searchState = SEARCH_STATE_START_FAILE;
															callback.finCallback(startResult, new Error("deviceStopReadTags failed."));
														}
													}
												}).start();
											}
										});
										// deviceStopReadTagsのエラー処理
										if( stopResult != 0 ){
											// ERROR
											Log.error("deviceStopReadTags failed.");
											searchState = SEARCH_STATE_START_FAILE;
											callback.finCallback(stopResult, new Error("deviceStopReadTags failed."));
											return;
										}
										return;
									}
								}
								tecRfidSuite.setDataEventEnabled(true);
							}
						}
					},mErrorEvent);
					// deviceStartReadTagsのエラー処理
					if( resultCode != 0 ){
						// ERROR
						Log.error("deviceStartReadTags failed.");
						searchState = SEARCH_STATE_START_FAILE;
						callback.finCallback(resultCode, new Error("deviceStartReadTags failed."));
						// アラームセマフォ解放
						mSearchingSemaphore.release();
						return;
					}
					// 探索状態へ
					searchState = SEARCH_STATE_START;
					Log.debug("SEARCH_STATE_START");
					// アラームセマフォ解放
					mSearchingSemaphore.release();
				}
			}).start();
			Log.info("End");
			return 0;
		}
	}
	
	/**
	 *タグ検出停止処理を行う（コールバック型）
	 *@param callback コマンド完了通知を行うコールバック
	 *@return 0 : 正常終了	0以外 : エラーコード
	 */
	public int searchStopWithCallback(FinCallback callback) {
		// Returns 0 once the stop worker is launched and reports the outcome through callback. The
		// state returns to STOP whether or not the stop succeeded, and the saved options are
		// restored through resetSetting only on success.
		synchronized (mLock) {
			Log.info("Start");
	        if ((searchState == SEARCH_STATE_STOPPING) || (searchState ==SEARCH_STATE_STOP)) {
	            	Log.info("停止済みか停止処理中です。");
	        	return 113;
	        }
			new Thread(new Runnable() {
				@Override
				public void run() {
		        	// 停止処理
		        	int resultCode = stopSearchWithCallback();
					if (resultCode != 0) {
						searchState = SEARCH_STATE_STOP;
						Log.error("stopSearchWithCallback failed.resultCode=" + resultCode);
						callback.finCallback(resultCode, new Error("searchStopWithCallback failed."));
					} else {
	        			searchState = SEARCH_STATE_STOP;
	        			Log.debug("SEARCH_STATE_STOP");
	        			resetSetting();
						// Success is reported with result 0 together with an Error carrying an
						// empty message, not null.
						callback.finCallback(resultCode, new Error(""));
					}
				}
			}).start();
			Log.info("End");
			return 0;
		}
	}
	
	/**
	 *タグ検出停止処理を行う
	 *@return 0 : 正常終了	0以外 : エラーコード
	 */
	private int stopSearchWithCallback() {
			// Runs on the stop worker: wait for the start to finish, then under mLock stop sensors
			// and feedback, end continuous reading, restore the extended report settings and the Q
			// value, and disable all filters. Every step runs even after an earlier failure; a
			// non-zero issue code is returned before any callback code, and within each kind a
			// later failure overwrites an earlier one.
			Log.info("Start");
			// 探索開始が失敗していた場合は開始処理の完了を待たない
			if (searchState == SEARCH_STATE_START_FAILE) { mSearchingSemaphore = null; }
			// 探索開始処理の完了を待つ
			if (mSearchingSemaphore != null) { 
				try {
					mSearchingSemaphore.acquire();
				} catch (InterruptedException e) {
					Log.error(e.getMessage());
				}
			}
		// 開始処理の完了はロックの外で待つ(開始処理のスレッドがロックを取れるように)
		synchronized (mLock) {
			Log.debug("センサ、バイブ、音停止開始");
			stopDeviceMotion();
			removeListener();
			if (useVibration) {
				mCommon.stopVib();
			}
			// After discovery the sound comes from playSound, before it from the audio track, so
			// only the source fiderAlgo used is stopped.
			if (isDiscovery) {
				mSoundManager.stopSound();
			} else {
				mSoundManager.stopAudioTrack();
			}
			Log.debug("センサ、バイブ、音停止完了");
			Log.debug("継続リード停止開始");
			searchState = SEARCH_STATE_STOPPING;
			Log.debug("SEARCH_STATE_STOPPING");
			// Zeroed before the stop command so a wait that times out reads 0 rather than an older
			// result.
			callbackResult = 0;
			// resultCode:コマンド発行時のエラー, callbackCode:コールバックで返されたエラー
			int resultCode;
			int callbackCode;
			// No stop command is sent when the SDK reports neither continuous mode; both codes
			// then stay 0.
			if (tecRfidSuite.isContinuousReadMode() || tecRfidSuite.isPowerAutomaticAdjustmentContinuousReadMode()) {
				mSemaphore = new Semaphore(0);
				resultCode = stopContinuousReadTags(new ResultCallback(){
					@Override
					public void onCallback(int result, int resultExtended) {
						callbackResult = result;
						mSemaphore.release();
					}
				});
				if (resultCode != 0) {
					Log.error("deviceStopReadTags failed.resultCode=" + resultCode);
					// Released by hand so the wait below returns at once instead of running for
					// timeOut.
					mSemaphore.release();
				}
				try {
					if (!mSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)){
						Log.debug("mSemaphore.tryAcquire returns false");
					}
				} catch(InterruptedException e){
					Log.error(e.getMessage());
				}
				callbackCode = callbackResult;
				if( callbackCode != 0 ) {
					Log.error("deviceStopReadTags failed.resultCode=" + callbackResult);
				}
			} else {
				resultCode = 0;
				callbackCode = 0;
			}
			Log.debug("継続リード停止完了");
			// fwModeが-1(旧型ファーム)の時は拡張型ではないため処理を飛ばす
			if (fwMode > FW_BEHAVIOR_OLD) {
				// 探索開始時に取得したレポート設定値
				int reportPhase = NO_REPORT_SETTING;
				int reportRssi = NO_REPORT_SETTING;
				int reportAntenna = NO_REPORT_SETTING;
				synchronized (this) {
					// Reads the three settings that writeConfigToDevice captured at start, before
					// it switched all extended reports on.
					reportPhase = mPhaseReport;
					reportRssi = mRssiReport;
					reportAntenna = mAntennaReport;
				}
				// 取得が成功していた時のみ復元する
				if ((reportPhase != NO_REPORT_SETTING) && (reportRssi != NO_REPORT_SETTING) && (reportAntenna != NO_REPORT_SETTING)) {
					Log.debug("拡張EPC設定復元開始");
					mWriteConfigSemaphore = new Semaphore(0);
					int resultCode2 = setReportExtendedEPC(reportPhase, reportRssi, reportAntenna, mSetReportExtendedEPCResultCallback);
					if (resultCode2 != 0) {
						Log.error("setReportExtendedEPC failed.resultCode=" + resultCode2);
						mWriteConfigSemaphore.release();// 作成したセマフォは無駄にしない
						resultCode = resultCode2;
					}
					try {
						if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
							Log.debug("mWriteConfigSemaphore.tryAcquire returns false");
						}
					} catch(InterruptedException e) {
						Log.error(e.getMessage());
					}
					if (callbackResult != 0) {
						Log.error("setReportExtendedEPC failed.callbackResult=" + callbackResult);
						callbackCode = callbackResult;
					}
					Log.debug("拡張EPC設定復元完了");
				}
			}
			// Q値設定復元
			if (tagSelected == true) {
				// Q is restored only for searches that selected a tag, which are the searches in
				// which searchSetting set Q to 0.
				Log.debug("Q値復元開始");
				// Values outside 0..15 are skipped, so with -1 or 16 the reader keeps the Q value
				// of 0 set by searchSetting.
				if ((handyQValuey >= 0) && (handyQValuey <= 15)) {
					mWriteConfigSemaphore = new Semaphore(0);
					int resultCode2 = setQValue(handyQValuey, mSetQValueResultCallback);
					if (resultCode2 != 0) {
						Log.error("setQValue failed.resultCode=" + resultCode2);
						mWriteConfigSemaphore.release();// 作成したセマフォは無駄にしない
						resultCode = resultCode2;
					}
					try {
						if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
							Log.debug("mWriteConfigSemaphore.tryAcquire returns false");
						}
					} catch(InterruptedException e) {
						Log.error(e.getMessage());
					}
					if (callbackResult != 0) {
						Log.error("setQValue failed.callbackResult=" + callbackResult);
						callbackCode = callbackResult;
					}
				}
			}
			Log.debug("Q値復元停止");
			// フィルタ全無効設定
			Log.debug("フィルタ全無効設定開始");
			// All filters are disabled in every case, including the part-number filters of a
			// search that never selected a tag.
			mWriteFilterSemaphore = new Semaphore(0);
			int resultCode3 = selectMultipleTagAllDisable(mSelectMultipleTagAllDisableCallback);
			if (resultCode3 != 0) {
				Log.error("selectMultipleTagAllDisable failed.resultCode=" + resultCode3);
				mWriteFilterSemaphore.release();// 作成したセマフォは無駄にしない
				resultCode = resultCode3;
			}
			try {
				if (!mWriteFilterSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
					Log.debug("mWriteFilterSemaphore.tryAcquire returns false");
				}
			} catch(InterruptedException e) {
				Log.error(e.getMessage());
			}
			if( callbackResult != 0 ) {
				Log.error("selectMultipleTagAllDisable failed.resultCode=" + callbackResult);
				callbackCode = callbackResult;
			}
			Log.debug("フィルタ全無効設定完了");
			// resultCode3 is always 0 when reached here, because a non-zero value was already
			// copied into resultCode.
			if (resultCode != 0) { return resultCode; }
			if (callbackCode != 0) { return callbackCode; }
			Log.info("End");
			return resultCode3;
		}
	}
	
	/**
	 * Pushes the three public log fields into Common; call it again after changing any of them.
	 */
	public void setLog(){
		Common.setLog(logEnableConsol,logEnableFile,logLevel);
	}
	
	// 初期化処理
	private void initSetting() {
		// Called under mLock by each start after the search parameters are stored. It resets the
		// algorithm state, creates a new SoundManager, snapshots the SDK options, forces ZeroFire
		// to 1 and derives timeOut.
		Log.info("Start");
		// New queue objects replace any left from a previous search; mFiderAlgoRunnable reads the
		// fields, so it sees these new queues.
		rssiQueue = new LinkedList<Integer>();
		// フラグでtriggerEvent判別
		triggerOn = false;
		isDiscovery = false;
		arrayPower = new ArrayList<Float>();
		arrayDirection = new ArrayList<Float>();
		arrayContinuityRssi = new ArrayList<Integer>();
		tagSelected = false;
		// パワーの範囲を合わせる
		powRangeMax = handyPower;
		// With handyPower 20 and findPower 5, the search starts at power 20, may step down to 5,
		// and powNearest starts at 20.
		powRangeMin = findPower;
		powCurrent = handyPower;
		powNearest = handyPower;
		if (useVibration) {
			mCommon.setVibrator(mContext);
		}
    	// センサ取得開始
    	setSensorManager();
		// サウンド設定
		mSoundManager = new SoundManager();
		mSoundManager.setVolume(mContext, volume);
		mSoundManager.setMediaPlayer(mContext, mSoundfile);
		mSoundManager.setAudioTrack();
		
		// 復元用に現在のoptionsを保持する
		int zeroFire;
		HashMap<String, Integer> _options = new HashMap<String, Integer>();
		// options keeps the values from before ZeroFire is forced, so resetSetting can write the
		// original value back.
		tecRfidSuite.getOptions(_options);
		options = new HashMap<String, Integer>(_options);
		// The SDK must report both ZeroFire and Timeout; unboxing a missing key throws
		// NullPointerException.
		zeroFire = _options.get("ZeroFire");
		Log.debug("zeroFire=" + zeroFire);
		//ZeroFireを1に設定
		if (zeroFire != 1) {
			_options.put("ZeroFire", 1);
			tecRfidSuite.setOptions(_options);
		}
		// タイムアウト時の設定,SDKのタイムアウトとrwTimeOutの大きい方+3秒
		int _timeout = _options.get("Timeout");
		// An SDK Timeout of 5000 with rwTimeOut 10000 gives 13000 ms, and 12000 with 10000 gives
		// 15000 ms.
		timeOut = (_timeout > rwTimeOut ? (long)_timeout : rwTimeOut) + 3000L;
		// RSSIの初期値を-1と置く
		firstRSSI = ANGLE_NO_SETTING;
		// レポート設定値を未取得にする
		synchronized (this) {
			// Cleared so the stop path restores report settings only when this search captured
			// them.
			mPhaseReport = NO_REPORT_SETTING;
			mRssiReport = NO_REPORT_SETTING;
			mAntennaReport = NO_REPORT_SETTING;
		}
		powerQueue = new LinkedList<Integer>();
		Log.info("End");
	}
	
	// 初期化処理（復元用）
	private void resetSetting() {
		// Writes back only ZeroFire, LogLevel and MultiFilterEnsure from the start snapshot;
		// Timeout and other options are left as they are.
		Log.info("Start");
		// initSettingで保持した'options'を使って復元する
		HashMap<String, Integer> _optionsList = new HashMap<String, Integer>();
		_optionsList.put("ZeroFire", options.get("ZeroFire"));
		_optionsList.put("LogLevel", options.get("LogLevel"));
		// multiFilter最大限数復元
		_optionsList.put("MultiFilterEnsure", options.get("MultiFilterEnsure"));
		tecRfidSuite.setOptions(_optionsList);
		Log.info("End");
	}
	
	// 探索設定処理（センサ開始、フィルタ、Q値0）
	private int searchSetting() {
		// Starts the sensor listener first, so headings begin only when the filtered search
		// begins, not during tag selection. It then runs three blocking commands in order (disable
		// all filters, enable one filter on epccode, set Q to 0) and returns the first non-zero
		// issue or callback code.
		synchronized (mLock) {
			Log.info("Start");
			// センサ取得開始
			startDeviceMotion();
			// フィルタ全無効
			mWriteFilterSemaphore = new Semaphore(0);
			callbackResult = 0;
			int resultCode = selectMultipleTagAllDisable(mSelectMultipleTagAllDisableCallback);
			if (resultCode != 0) {
				Log.error("selectMultipleTagAllDisable failed.resultCode=" + resultCode);
				mWriteFilterSemaphore.release();// 作成したセマフォは無駄にしない
				return resultCode;
			}
			// 実行結果を確認
			try {
				if (!mWriteFilterSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
					Log.debug("mWriteFilterSemaphore.tryAcquire returns false");
				}
			} catch(InterruptedException e) {
				Log.error(e.getMessage());
			}
			if (callbackResult != 0) {
				Log.error("selectMultipleTagAllDisable failed.resultCode=" + callbackResult);
				return callbackResult;
			}
			
			// フィルタしぼり
			mWriteFilterSemaphore = new Semaphore(0);
			callbackResult = 0;
			// For a 24-digit EPC the filter is 96 bits long; after a reading-tag selection it
			// starts at bit 32, in the fixed-EPC start at the caller's offset.
			if (isSpecified) {
				resultCode = selectTagEnable(epccode, 32, epccode.length() * 4, mSelectTagEnableCallback);
			} else {
				resultCode = selectTagEnable(epccode, offset, epccode.length() * 4, mSelectTagEnableCallback);
			}
			if (resultCode != 0) {
				Log.error("selectTagEnable failed.resultCode=" + resultCode);
				mWriteFilterSemaphore.release();// 作成したセマフォは無駄にしない
				return resultCode;
			}
			// 実行結果を確認
			try {
				if (!mWriteFilterSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
					Log.debug("mWriteFilterSemaphore.tryAcquire returns false");
				}
			} catch(InterruptedException e) {
				Log.error(e.getMessage());
			}
			if (callbackResult != 0) {
				Log.error("selectTagEnable failed.resultCode=" + callbackResult);
				return callbackResult;
			}
			// Q値0設定
			mWriteConfigSemaphore = new Semaphore(0);
			callbackResult = 0;
			resultCode = setQValue(0, mSetQValueResultCallback);
			if (resultCode != 0) {
				Log.error("setQValue failed.resultCode=" + resultCode);
				mWriteConfigSemaphore.release();// 作成したセマフォは無駄にしない
				return resultCode;
			}
			try {
				if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
					Log.debug("mWriteConfigSemaphore.tryAcquire returns false");
				}
			} catch(InterruptedException e){
				Log.error(e.getMessage());
			}
			if (callbackResult != 0) {
				Log.error("setQValue failed.resultCode=" + callbackResult);
				return callbackResult;
			}
			Log.info("End");
	        return 0;
		}
	}
	
	/**
	 * One pass per queued reading, run on its own thread under mLock. It records the reading,
	 * takes power from the firmware-reported value when present, emits position events, then
	 * either checks for discovery at minimum power, steps power by fwMode on the extended path,
	 * lowers power by one after a run of reads, or raises it by one after a run of misses. Every
	 * exit clears both queues, which lets the data handlers queue the next reading.
	 */
	private void fiderAlgo(int rssi, int power) {
		synchronized (mLock) {
			Log.debug("Start");
	        // Readings that arrive while the state is not START, such as during start or after a
	        // failure, are dropped.
	        if (searchState != SEARCH_STATE_START) {
		    	rssiQueue.clear();
		    	powerQueue.clear();
		    	return ;
	        }
	    	// 個別探索の最初に来るRssiを保持
	    	if (firstRSSI <= ANGLE_NO_SETTING) {
	    		// Failed reads pass -1 and leave firstRSSI at -1, so it is fixed by the first
	    		// reading above -1; until then no position or angle events are sent.
	    		firstRSSI = rssi;
	    	}
	    	// 発見状態以降の処理
	    	if (isDiscovery) {
	    		// After discovery the audio track gives way to playSound, which takes the raw
	    		// RSSI, and the power is no longer changed.
	    		if (mSoundManager.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) { 
	    			mSoundManager.stopAudioTrack();
	    		}
	    		if ((rssi > -1) && useVibration) { mCommon.invocationVib(); }
	    		mSoundManager.playSound(rssi);
	    		rssiEvent(rssi);
	    		
	    		rssiQueue.clear();
	    		powerQueue.clear();
	    		return ;
	    	}
	    	// 先に配列を減らしておく
	    	if (arrayContinuityRssi.size() >= Math.max(continuitySuccessCount, Math.max(continuityEndSuccessCount, continuityLostCount))) {
	    		// With the defaults 1, 3 and 3, this keeps arrayContinuityRssi at no more than
	    		// three entries once the new one is added; it also drops the last arrayPower entry
	    		// on top of that list's own cap.
	    		arrayPower.remove(arrayPower.size() - 1);
	    		arrayContinuityRssi.remove(arrayContinuityRssi.size() -1);
	    	}
	    	// rssi配列にデータ追加
	    	arrayContinuityRssi.add(0, rssi);
	    	// 角度データを取得
	    	float angle = getMagnetMotion();
	    	// タグが読めたときだけ移動方向配列にデータ追加
			if (rssi > -1) {
	    		// The heading is realAngle, last written by the sensor thread, and it is recorded
	    		// only for readable reads.
	    		if (arrayDirection.size() > MOVING_AVERAGE_DIRECTION) {
		    		arrayDirection.remove(arrayDirection.size() - 1); 
		    	}
	    		arrayDirection.add(0, angle);
			}
	    	// 拡張型ファームでTagPowerが取れた場合はそのパワーをcurrentにする
	    	if (fwMode > FW_BEHAVIOR_OLD && power > -1) {
	    		// Firmware power is mapped to a level and clamped: with range 5..20, level 3 gives
	    		// 5, 12 gives 12 and 25 gives 20, and an unknown power maps to -1, which is
	    		// clamped to 5.
	    		int tmpPow = convertFwPowerToPowerLevel(power);
	    		if ( tmpPow < powRangeMin) {
	    			powCurrent = powRangeMin;
	    		} else if ( tmpPow > powRangeMax) {
	    			powCurrent = powRangeMax;
	    		} else {
	    			powCurrent = tmpPow;
	    		}
				Log.debug("ConvertPower:keepPower = " + power + " -> powCurrent = " + powCurrent);
	    	}
	    	// 現在の電波強度を割合に変換
	    	float powerPercent=((float)powRangeMax - powRangeMin - (powRangeMax - powCurrent))/((float)powRangeMax - powRangeMin);
	    	// 現在の電波強度配列にデータ追加
	    	if ( arrayPower.size() >= ((continuitySuccessCount + continuityLostCount) * 2)) {
	    		arrayPower.remove(arrayPower.size() - 1);
	    	}
	    	arrayPower.add(0, powerPercent);
	    	Log.debug("powerPercent=" + powerPercent + "arrayPower=" + arrayPower);
	    	// 電波強度の平均値算出
	    	float powAve = getPowerAverage(arrayPower);
	    	// 角度の変化量を取得
	    	float displacement = calcDisplacement(arrayDirection);
	    	if (rssi > -1) {
	    		// 発見状態であることを伝えるバイブ振動を発動
	    		if (useVibration) { mCommon.invocationVib(); }
	    		// The audio track plays only when a heading exists, and a heading exists only
	    		// after a readable read has been recorded in arrayDirection.
	    		if (displacement != ANGLE_NO_SETTING) {
	    			mSoundManager.playAudioTrack(powAve);
	    		}
	    	}
	    	// 角度が成立していて初期rssiが-1でない場合は座標を移動させる
	    	if ((displacement != ANGLE_NO_SETTING) && (firstRSSI > ANGLE_NO_SETTING)) {
	    		// The listener receives displacement, average power and heading in the order posX,
	    		// posY, powPre.
	    		positionMoveEvent(displacement, powAve, angle);
	    	}
	    	// 最小パワーに到達している場合は発見判定
	    	if (powCurrent <= powRangeMin) {
	    		// At or below the range minimum, the pass only checks for discovery and never
	    		// changes power.
	    		if (judgeEndPresenceTag(arrayContinuityRssi)) {
		    		if (!isDiscovery) {
 		    			// When the reader is in power-adjusting mode, discovery calls
 		    			// changeContinuousReadMode(0) and then pins the power at powRangeMin;
 		    			// neither return value is checked.
 		    			if (tecRfidSuite.isPowerAutomaticAdjustmentContinuousReadMode()) {
			    			changeContinuousReadMode(0);
			    			changePowerLevel(powRangeMin);
 		    			}
		    		}
		    		// 目標値まで到着フラグを発動
					isDiscovery = true;
		    		Log.info("isDiscovery");
	    		}
	    		rssiQueue.clear();
	    		powerQueue.clear();
	    		return ;
	    	}
    		// 拡張型ファームでTagPowerが取れた場合はパワーをfwMode分上げる
	    	if (fwMode > FW_BEHAVIOR_OLD && power > -1) {
	    		// With fwMode 1, a reported level of 10 and max 20, powCurrent becomes 11 and
	    		// setPower is sent unless 11 was the last level sent; at or above max no change is
	    		// made. The history is cleared either way, so the lower/raise judgments below are
	    		// skipped on this path.
	    		Log.debug("fwMode:" + fwMode);
	    		Log.debug("powCurrent+α=" + (powCurrent + fwMode) + " powRamgeMax=" + powRangeMax);
	    		if (powCurrent + fwMode < powRangeMax) {
					powCurrent += fwMode;
					if (prepowCurrent != powCurrent) {
						prepowCurrent = powCurrent;
						changePowerLevel(powCurrent);
					}
			    	if (powCurrent < powNearest) { powNearest = powCurrent; }
	    		}
		    	arrayContinuityRssi.clear();
		    	rssiQueue.clear();
		    	powerQueue.clear();
		    	return ;
	    	}
			// down処理
			if (judgePresenceTag(arrayContinuityRssi)) {
				mChangePowerSemaphore = new Semaphore(0);
				// downPower asks for one level lower and this thread waits for its callback, which
				// decrements powCurrent only on success.
				downPower(powCurrent - 1);
				try {
					if (!mChangePowerSemaphore.tryAcquire(timeOut,TimeUnit.MILLISECONDS)){
						Log.debug("mChangePowerSemaphore.tryAcquire returns false");
					}
				} catch(InterruptedException e){
					Log.error(e.getMessage());
				}
		    	arrayContinuityRssi.clear();
		    	rssiQueue.clear();
		    	powerQueue.clear();
		    	return ;
			}
			// up処理, 最小パワー+limitRiseIncrementまでしか上げない
			if (judgeLostTag(arrayContinuityRssi)) {
				// A raise whose command fails still clears the queues and returns, but the history
				// is kept, so the next pass may try the raise again.
				if (powNearest + limitRiseIncrement > powCurrent) {
					if (powCurrent + 1 <= powRangeMax) {
						mChangePowerSemaphore = new Semaphore(0);
						upPower(powCurrent + 1);
						try {
							if (!mChangePowerSemaphore.tryAcquire(timeOut,TimeUnit.MILLISECONDS)){
								Log.debug("mChangePowerSemaphore.tryAcquire returns false");
							}
						} catch(InterruptedException e){
							Log.error(e.getMessage());
						}
				    	rssiQueue.clear();
				    	powerQueue.clear();
				    	return ;
					} else {
						Log.info("レベルを上げたいが、既にMAXだから何もしない");
					}
				} else {
					Log.info("もう、最大で上昇できるパワーに到達しているので、これ以げることはできません");
				}
			}
	    	// Reached when neither judgment fired or when a raise was refused at the limit.
	    	rssiQueue.clear();
	    	powerQueue.clear();
			Log.debug("End");
			return ;
		}
	}
	
	/**
	 * Sends setPower with the given level but decrements powCurrent itself in the callback, so the
	 * caller must pass powCurrent - 1 for the two to agree; mChangePowerSemaphore is released on
	 * every outcome, including a rejected command.
	 */
	private void downPower(int _powCurrent) {
		Log.debug("Start");
		ResultCallback rc = new ResultCallback(){
        	@Override
        	public void onCallback(int result, int resultExtended) {
        		if( result == 0 ){
	        		powCurrent--;
	        		Log.debug("PowerDown= " + powCurrent);
			    	arrayContinuityRssi.clear();
			    	if(powCurrent<powNearest) {
			    		powNearest = powCurrent;
			    	}
	        	}
        		mChangePowerSemaphore.release();
        	}
		};
    	if( setPower(_powCurrent,rc) != 0 ){
    		mChangePowerSemaphore.release();
    	}
		Log.debug("End");
	}
	
	/**
	 * Mirror of downPower: the callback increments powCurrent and clears the history only on
	 * success, so the caller must pass powCurrent + 1.
	 */
	private void upPower(int _powCurrent) {
		Log.debug("Start");
		ResultCallback rc = new ResultCallback(){
        	@Override
        	public void onCallback(int result, int resultExtended) {
        		if( result == 0 ){
	        		Log.debug("PowerUp= " + powCurrent);
			    	arrayContinuityRssi.clear();
	        		powCurrent++;
	        	}
        		mChangePowerSemaphore.release();
        	}
		};
    	if( setPower(_powCurrent,rc) != 0 ){
    		mChangePowerSemaphore.release();
    	}
		Log.debug("End");
	}

	// 電波強度の平均値算出
	private float getPowerAverage(ArrayList<Float> array) {
		// Plain mean of the entries; an empty list would give 0/0, which is NaN in float
		// arithmetic, but fiderAlgo always adds an entry before calling.
		float ret = 0;
		int size = array.size();
		for(float temp : array){
			ret += temp;
		}
		ret = ret / size;
		return ret;
	}
	
	/**
	 * 変位を計算(degree)
	 * @param array 算出元の角度配列
	 * @return float -180 ～0～ 180 -1=未設定
	 */
	private float calcDisplacement(ArrayList<Float> array) {
		// Starts from the newest heading and adds each older-minus-newer step, scaled by a weight
		// that starts at 1/1.5 and shrinks by 0.9 per step, wrapping with
		// Common.convertArc360to180 each time. Ignoring the wrap, [10, 40] gives 10 + 30 / 1.5 =
		// 30; an empty list returns ANGLE_NO_SETTING.
		float ret;
		float currentWeight = 1.0f;
		float riskWeight = 1.5f;
		if (array.size() == 0) {
			return ANGLE_NO_SETTING;
		}
		ret = array.get(0).floatValue();
		for (int j = 1; j < array.size(); j++) {
			float currentDiff = Common.convertArc360to180(array.get(j).floatValue() - array.get(j - 1).floatValue());
			ret = Common.convertArc360to180(ret + currentDiff * currentWeight / riskWeight);
			currentWeight *= 0.9f;
		}
		return ret;
	}
	
	// 角度の平均値算出
	private float calcAngleAve(ArrayList<Float> array) {
		// Averages around the last entry: it sums the wrapped differences of the other entries
		// from the last, divides by the full size and adds the result to the last. Ignoring the
		// wrap, [30, 10, 20] gives differences -10 and 10, so 20 + 0 / 3 = 20; for arraySens the
		// last entry is the newest heading.
		float ret = 0.0f;
		// 円の接続点を考慮して差分を足し合わせる
		float hedgeDiff = 0.0f;
		if (array.size() == 0) {
			return ret;
		} else if (array.size() == 1) {
			ret += array.get(0).floatValue();
		} else {
			ret = array.get(array.size() - 1).floatValue();
			for (int j = array.size() - 2; j >= 0; j--) {
				hedgeDiff += Common.convertArc360to180(array.get(j).floatValue() - ret);
			}
			ret += Common.convertArc360to180(hedgeDiff / array.size());
			ret = Common.convertArc360to180(ret);
		}
		return ret;
	}
	
	// 発見成功条件をかなえているか判断する関数
   	private boolean judgeEndPresenceTag(ArrayList<Integer> arrayRssi) {
        // Only the newest continuityEndSuccessCount entries count, and a shorter history is never
        // enough; with 3, [50, 48, -1] gives false and [50, 48, 52] gives true. Any value of -1 or
        // below counts as a miss.
        if (arrayRssi.size() < continuityEndSuccessCount) { return false; }
        for (int i = 0; i < continuityEndSuccessCount; i++) {
        	// タグが読めなかった場合
        	if (arrayRssi.get(i).intValue() <= -1) { return false; }
        }
        return true;
   	}  
	// 連続成功条件をかなえているか判断する関数
   	private boolean judgePresenceTag(ArrayList<Integer> arrayRssi) {
        // With the default 1 only the newest entry matters, so one readable reading is enough to
        // lower the power.
        if (arrayRssi.size() < continuitySuccessCount) { return false; }
        for (int i = 0; i < continuitySuccessCount; i++) {
        	// タグが読めなかった場合
        	if (arrayRssi.get(i).intValue() <= -1) { return false; }
        }
        return true;
   	}  
	// 連続ロスト条件かなえているか判断する関数
   	private boolean judgeLostTag(ArrayList<Integer> arrayRssi) {
        // All of the newest continuityLostCount entries must be -1 or below; one readable entry
        // among them returns false.
        if (arrayRssi.size() < continuityLostCount) { return false; }
        for (int i = 0; i < continuityLostCount; i++) {
        	// タグが読めた場合
        	if (arrayRssi.get(i).intValue() > -1) {return false; }
        }
        return true;
   	}
   	
	// 以下モーションセンサー関連
	private void startDeviceMotion() {
    	// Registers one new listener for both the accelerometer and the magnetometer; each event
    	// replaces the stored reading for its sensor and may start a heading thread with the
    	// latest pair.
    	mSensorEventListener = new SensorEventListener(){
			@Override 
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				return ;
			}
			@Override
			public void onSensorChanged(SensorEvent event) {
				switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					fAccell = event.values.clone();
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					fMagnetic = event.values.clone();
					break;
				default:
				}
				// 角度計算スレッドが動いていなければ起動する
				if (!threadSens.isAlive()) {
					// While the previous heading thread is still running, this event only updates
					// fAccell or fMagnetic; the first event after it ends starts a new thread with
					// the latest pair.
					threadSens = new multiSensThread();
					threadSens.startWithParam(fAccell, fMagnetic);
				}
			}
    	};		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sensorMode != 0) {
			Log.info("samplingPeriodUs = SENSOR_DELAY_GAME");
			mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		} else {
			Log.info("samplingPeriodUs = SENSOR_DELAY_FASTEST");
			mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_FASTEST);
			mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	// 前回値からの変化が閾値以内かを判定し、今回値を保持する
	private boolean checkHithPass(float[] accel, float[] magnetic){
		// Compares each axis with the stored previous sample, up to the shorter length. The
		// finally block stores the new sample in every case, including rejection, so after a
		// rejected jump the next sample is compared with the rejected one.
		try{
	        // With no previous pair, as after a start, the sample is accepted.
	        if(fArrBeforeAccell != null && fArrBeforeMagnetic != null){
	            for(int fs=0; fs<accel.length; fs++){
	            	if(fs >= fArrBeforeAccell.length)
	            		break;
	                float _fV = Math.abs(accel[fs] - fArrBeforeAccell[fs]);
	                if(_fV > this.highPassAccelerometer){
	                    return false;
	                }
	            }

	            for(int ms=0; ms<magnetic.length; ms++){
	            	if(ms >= fArrBeforeMagnetic.length)
	            		break;
	            	float _fV = Math.abs(magnetic[ms] - fArrBeforeMagnetic[ms]);
	                if(_fV > this.highPassMagneticField){
	                    return false;
	                }
	            }
	        }
	        return true;
		} catch(Exception e){
				Log.error(e.getMessage());
				return false;
		} finally{
			//値の保持
			try{
				fArrBeforeAccell = accel.clone();
				fArrBeforeMagnetic = magnetic.clone();
			} catch(Exception e){
				Log.error(e.getMessage());
			}
		}
	}
	
	private void setAngle(float[] local_fAccell, float[] local_Magnetic) {
		synchronized (mLock) {
			// Runs on the heading thread under mLock, so it waits while fiderAlgo or a
			// configuration step holds the lock.
			if (local_fAccell == null || local_Magnetic == null) { return ;}
			
			if(!this.checkHithPass(local_fAccell, local_Magnetic))
				return;
			
			float[] fR = new float[9];
			// The rotation matrix built from gravity and field is remapped with X and Y unchanged
			// before getOrientation; results[0] is the azimuth in radians, converted to degrees
			// below.
			SensorManager.getRotationMatrix(fR, null, local_fAccell, local_Magnetic);
			float[] values = new float[9];
			SensorManager.remapCoordinateSystem(fR, SensorManager.AXIS_X, SensorManager.AXIS_Y, values);
			float[] results = new float[3];
	        SensorManager.getOrientation(values, results);
			// 方位角の移動平均を取る
            if (arraySens.size() >= this.sensAveCount) { arraySens.remove(0); }
			// The window is trimmed from the front and appended at the end, so calcAngleAve
			// averages around the newest heading.
			arraySens.add(Common.convertArc360to180(this.rad2deg(results[0])));
		    float calcAngle = calcAngleAve(arraySens);
            // Once discovered, realAngle and the angle events keep their last values, although the
            // window still updates.
            if (!isDiscovery) {
            	realAngle = calcAngle;
            	// Angle events start only after the first readable RSSI of the search has been
            	// seen.
            	if (firstRSSI > ANGLE_NO_SETTING) {
            		deviceSensorEvent(calcAngle);
            	}
            }
		}
	}

	// センサのリスナー登録解除
	private void stopDeviceMotion() {
		// Does nothing when no listener was ever created; mSensorManager must already be set by
		// initSetting.
		if (mSensorEventListener != null)
			mSensorManager.unregisterListener(mSensorEventListener);
	}

	private float getMagnetMotion() {
		return realAngle;
	}

	//モーションセンサーで取得した位置発信メソッド
	private void positionMoveEvent(float posX, float posY, float powPre) {
		// Events are dropped when no listener is set or after removeListener has cleared it; the
		// same holds for the angle and RSSI events below.
		if (null != positionMoveEventListener) {
			positionMoveEventListener.positionMoveEvent(posX, posY, powPre);
		}
	}
	// 角度発信メソッド
	private void deviceSensorEvent(float angle) {
		if (null != deviceSensorListener) {
			deviceSensorListener.deviceSensorEvent(angle);
		}
	}
	
	private void rssiEvent(int getRssi) {
		if (null != rssiEventListener) {
			rssiEventListener.rssiEvent(getRssi);
		}
	}

	
	private int selectEnabFilter() {
		// Sets MultiFilterEnsure to filterLength first, then installs filters 0..n-1 in list order
		// and stops at the first failure, returning its code; an empty list returns 0 with only
		// the option set.
		synchronized (mLock) {
			Log.info("Start");
			int resultCode = 0;
			HashMap<String, Integer> _optionsList = new HashMap<String, Integer>();
			_optionsList.put("MultiFilterEnsure", filterLength);
			tecRfidSuite.setOptions(_optionsList);  
			for (int i=0; i < partNumberList.size(); i++) {
				resultCode = setMultipleFilter(i);
				if (resultCode != 0) { break; }
			}
			Log.info("End");
			return resultCode;
		}
	}

	/**
	 * Uses the list index as the filter number, with offset, the unrounded selectSize and
	 * filterStrict 0, and blocks until the callback or timeOut.
	 */
	private int setMultipleFilter(int index) {
		mWriteFilterSemaphore = new Semaphore(0);
		callbackResult = 0;
		int resultCode = selectMultipleTagEnable(index, partNumberList.get(index), offset, selectSize, 0, new ResultCallback() {
			@Override
			public void onCallback(int result, int resultExtended) {
				callbackResult = result;
				mWriteFilterSemaphore.release();
			}
		});
		if (resultCode != 0) {
			Log.error("selectMultipleTagEnable failed. resultCode=" + resultCode);
			mWriteFilterSemaphore.release();// 作成したセマフォは無駄にしない
			return resultCode;
		}
		try {
			if (!mWriteFilterSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
				Log.debug("mWriteFilterSemaphore.tryAcquire returns false");
			}
		} catch(InterruptedException e) {
			Log.error(e.getMessage());
		}
		if (callbackResult != 0) {
			Log.error("selectMultipleTagEnable failed.resultCode=" + callbackResult);
			return callbackResult;
		}
		return 0;
	}
	
	private int writeConfigToDevice() {
		// Blocking configuration run on a start worker: cap the SDK log level, capture the
		// extended report settings, enable supplementary reports, set power to handyPower, set Q,
		// optionally set frequency and session, then switch all extended EPC reports on. It
		// returns the first non-zero issue or callback code.
		synchronized (mLock) {
			Log.info("Start");
			HashMap<String, Integer> _optionsList = new HashMap<String, Integer>();
			tecRfidSuite.getOptions(_optionsList);
			int loglevel = _optionsList.get("LogLevel");
			// Only levels above 2 are lowered; the original level is written back by resetSetting
			// from the start snapshot.
			if (loglevel > 2) {
				_optionsList.put("LogLevel", 2);
				tecRfidSuite.setOptions(_optionsList);
				Log.debug("SDKLoglevel=" + 2);
			} else {
				Log.debug("SDKLoglevel=" + loglevel);
			}
			// 拡張型ファームの場合、復元用に現在のレポート設定を取得する
			if (fwMode > FW_BEHAVIOR_OLD) {
				// The current settings are captured before setReportExtendedEPC(1, 1, 1) below
				// overwrites them, so the stop path can put them back.
				mWriteConfigSemaphore = new Semaphore(0);
				callbackResult = 0;
				int resultCode = getReportExtendedEPC(extendedEPCCallback);
				if (resultCode != 0) {
					Log.error("getReportExtendedEPC failed.resultCode=" + resultCode);
					mWriteConfigSemaphore.release();// 作成したセマフォは無駄にしない
					return resultCode;
				}
				try {
					if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
						Log.debug("mWriteConfigSemaphore.tryAcquire return false");
					}
				} catch(InterruptedException e) {
					Log.error(e.getMessage());
				}
				if( callbackResult != 0 ) {
					Log.error("getReportExtendedEPC failed.resultCode=" + callbackResult);
					return callbackResult; 
				}
				Log.debug("getReportExtendedEPC success");
			}
			// レポート設定
			mWriteConfigSemaphore = new Semaphore(0);
			callbackResult = 0;
			int resultCode = setReportSuppliment(1, setReportSupplimentResultCallback);
			if (resultCode != 0) {
				Log.error("setReportSuppliment failed.resultCode=" + resultCode);
				mWriteConfigSemaphore.release();
				return resultCode;
			}
			try {
				if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
					Log.debug("mWriteConfigSemaphore.tryAcquire returns false");
				}
			} catch(InterruptedException e) {
				Log.error(e.getMessage());
			}
			if (callbackResult != 0) {
				Log.error("setReportSuppliment failed.resultCode=" + callbackResult);
				return callbackResult;
			}
			// Power値設定
			mSetPowerSemaphore = new Semaphore(0);
			callbackResult = 0;// 先に0を入力して後結果を入れる 
			resultCode = setPower(handyPower, mSetPowerResultCallback);
			if (resultCode != 0) {
				Log.error("setPower failed.resultCode=" + resultCode);
				mSetPowerSemaphore.release();// 作成したセマフォは無駄にしない
				return resultCode;
			}
			try {
				if (!mSetPowerSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
					Log.debug("mSetPowerSemaphore.tryAcquire return false");
				}
			} catch(InterruptedException e){
				Log.error(e.getMessage());
			}
			if (callbackResult != 0) {
				Log.error("setPower failed.resultCode=" + callbackResult);
				return callbackResult;
			}
			mWriteConfigSemaphore = new Semaphore(0);
			callbackResult = 0;// 先に0を入力して後結果を入れる 
			resultCode = setQValue(handyQValuey, mSetQValueResultCallback);
			if (resultCode != 0) {
				Log.error("setQValue failed.resultCode=" + resultCode);
				mWriteConfigSemaphore.release();// 作成したセマフォは無駄にしない
				return resultCode;
			}
			try {
				if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
					Log.debug("mWriteConfigSemaphore.tryAcquire returns false");
				}
			} catch(InterruptedException e){
				Log.error(e.getMessage());
			}
			if (callbackResult != 0) {
				Log.error("setQValue failed.resultCode=" + callbackResult);
				return callbackResult;
			}
			Log.debug("setQValue success.handyQValuey=" + handyQValuey);
			if (handyFrequency != -1) {
				mWriteConfigSemaphore = new Semaphore(0);
				callbackResult = 0;// 先に0を入力して後結果を入れる 
				resultCode = setFrequency(handyFrequency, handyFrequencyAutoList, mSetFrequencyResultCallback);
				if (resultCode != 0) {
					Log.error("setFrequency failed.resultCode=" + resultCode);
					mWriteConfigSemaphore.release();// 作成したセマフォは無駄にしない
					return resultCode;
				}
				try {
					if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
						Log.debug("mWriteConfigSemaphore.tryAcquire returns false");
					}
				} catch(InterruptedException e){
					Log.error(e.getMessage());
				}
				if (callbackResult != 0) {
					Log.error("setFrequency failed.resultCode=" + callbackResult);
					return callbackResult;
				}
				Log.debug("setFrequency success.handyFrequency=" + handyFrequency);
			}
			if (handySessionID != -1) {
				mWriteConfigSemaphore = new Semaphore(0);
				callbackResult = 0;// 先に0を入れて後結果を入れる 
				resultCode = setSessionID(handySessionID, mSetSessionIDResultCallback);
				if (resultCode != 0) {
					Log.error("setSessionID failed.resultCode=" + resultCode);
					mWriteConfigSemaphore.release();// 作成したセマフォは無駄にしない
					return resultCode;
				}
				try {
					if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
						Log.debug("mWriteConfigSemaphore.tryAcquire return false");
					}
				} catch(InterruptedException e){
					Log.error(e.getMessage());
				}
				if (callbackResult != 0) {
					Log.error("setSessionID failed.resultCode=" + callbackResult);
					return callbackResult;
				}
				Log.debug("setSessionID success.handySessionID=" + handySessionID);
			}
			Log.info("End");
			// 拡張型ファームの場合、拡張EPC報告を全てONにする
			if (fwMode > FW_BEHAVIOR_OLD) {
				// A reader that answers 156 is switched to fwMode -1 and the start continues with
				// plain reads; any other callback error fails the start.
				mWriteConfigSemaphore = new Semaphore(0);
				callbackResult = 0;// 先に0を入力して後結果を入れる 
				resultCode = setReportExtendedEPC(1, 1, 1, mSetReportExtendedEPCResultCallback);
				if (resultCode != 0) {
					Log.error("setReportExtendedEPC failed.resultCode=" + resultCode);
					mWriteConfigSemaphore.release();// 作成したセマフォは無駄にしない
					return resultCode;
				}
				try {
					if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
						Log.debug("mWriteConfigSemaphore.tryAcquire return false");
					}
				} catch(InterruptedException e){
					Log.error(e.getMessage());
				}
				if (callbackResult != 0) {
					Log.error("setReportExtendedEPC failed.resultCode=" + callbackResult);
					// 156の場合は旧型ファームとして扱う
					if (callbackResult == 156) { fwMode = -1; } else { return callbackResult; }
				}
				Log.debug("setReportExtendedEPC success");
			}
			return 0;
		}
	}

	/**
	 * These protected wrappers return the SDK's issue code at once, while the ResultCallback
	 * reports the command's own result later; the callers treat a non-zero issue code as meaning
	 * no callback will come.
	 */
	protected int setPower(int power, ResultCallback resultCallback) {
		return this.tecRfidSuite.setPower(power, resultCallback);

	}

	protected int setQValue(int qValue, ResultCallback resultCallback) {
		return this.tecRfidSuite.setQValue(qValue, resultCallback);
	}

	protected int setSessionID(int sessionID, ResultCallback resultCallback) {
		return this.tecRfidSuite.setSessionID(sessionID, resultCallback);
	}

	protected int setFrequency(int frequency, ArrayList<Integer> frequencyAutoList, ResultCallback resultCallback) {
		return this.tecRfidSuite.setFrequency(frequency, frequencyAutoList, resultCallback);
	}

	protected int setReportSuppliment(int sWitch, ResultCallback resultCallback) {
		return this.tecRfidSuite.setReportSuppliment(sWitch, resultCallback);
	}
	
	protected int selectMultipleTagEnable(int filterNumber, String data, int offset, int dataLength, int filterStrict, ResultCallback resultCallback) {
		return this.tecRfidSuite.selectMultipleTagEnable(filterNumber, data, offset, dataLength, filterStrict, resultCallback);
	}
	
	protected int selectTagEnable(String data, int offset, int dataLength, ResultCallback resultCallback) {
		return this.tecRfidSuite.selectTagEnable(data, offset, dataLength, resultCallback);
	}
	
	protected int selectMultipleTagAllDisable(ResultCallback resultCallback) {
		return this.tecRfidSuite.selectMultipleTagAllDisable(resultCallback);
	}
	
	/**
	 * Sets the read interval and enables data events before starting a plain read with rwTimeOut,
	 * and wraps the error handler so every error event is logged before it is passed on.
	 */
	protected int deviceStartReadTags(final DataEventHandler dataEventHandler, final ErrorEventHandler errorEventHandler) {
		this.tecRfidSuite.setReadTimerInterval(readTimerInterval);
		this.tecRfidSuite.setDataEventEnabled(true);
		return this.tecRfidSuite.startReadTags(null, null, rwTimeOut, new DataEventHandler() {

			@Override
			public void onEvent(HashMap<String, TagPack> tag) {
				dataEventHandler.onEvent(tag);
			}

		}, new ErrorEventHandler() {

			@Override
			public void onEvent(int resultCode, int resultCodeExtended) {
				Log.debug("ErrorEventHandler resultCode=" + resultCode + "resultCodeExtended=" + resultCodeExtended);
				errorEventHandler.onEvent(resultCode, resultCodeExtended);
			}

		});
	}
	
	protected int deviceStopReadTags(final ResultCallback resultCallback) {
		return this.tecRfidSuite.stopReadTags(resultCallback);
	}
	/**
	 * Listeners may be set at any time, but the stop path and the disconnect and low-battery paths
	 * clear all three, so they have to be set again before the next search.
	 */
	public void setPositionMoveListener(PositionMoveEventListener listener) {
		Log.info("Start");
		positionMoveEventListener = listener;
		Log.info("End");
	}
	public void setDeviceSensorListener(DeviceSensorListener listener) {
		Log.info("Start");
		deviceSensorListener = listener;
		Log.info("End");
	}
	public void setRssiListener(RssiEventListener listener) {
		Log.info("Start");
		rssiEventListener = listener;
		Log.info("End");
	}
	/**
	 * Needs a non-null Context; with the null context the constructor accepts, the start fails
	 * here with NullPointerException.
	 */
	private void setSensorManager() {
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
	}
	/**
	 * A list longer than 16 is rejected and the previous list is kept; the accepted list takes
	 * effect at the next start.
	 */
	public boolean setSoundFile(ArrayList<Uri> soundfile) {
		Log.info("Start");
		if (soundfile.size() > SOUND_FILE_MAX_VALUE) {
			Log.error("setSoundFile failed.");
			return false;
		}
		mSoundfile = soundfile;
		Log.info("End");
		return true;
	}
	
	// 位置・角度・RSSIの各リスナーを解除する
	private void removeListener(){
		Log.info("Start");
		positionMoveEventListener = null;
		deviceSensorListener = null;
		rssiEventListener = null;
		Log.info("End");
	}
	
	private int getReportExtendedEPC(ExtendedEPCCallback extendCallback) {
		return this.tecRfidSuite.getReportExtendedEPC(extendCallback);
	}
	
	private int setReportExtendedEPC(int sWitchPhase,int sWitchRssi,int sWitchAntenna, ResultCallback resultCallback) {
		return this.tecRfidSuite.setReportExtendedEPC(sWitchPhase, sWitchRssi, sWitchAntenna, resultCallback);
	}
	
	private int startContinuousReadTags(ResultCallback resultCallback, final DataEventHandler dataEventHandler, final ErrorEventHandler errorEventHandler) {
		// fwModeが-1(旧型ファーム)の時は通常のリードを行う
		int retConnectContinureRead;
		// fwMode above -1 starts the power-adjusting read, which reports through resultCallback;
		// otherwise a plain read starts and resultCallback is called here with (0, 0), on this
		// thread, before the method returns.
		if (fwMode > -1) {
			retConnectContinureRead = deviceStartPowerAutomaticAdjustmentContinuousReadMode(resultCallback, dataEventHandler, errorEventHandler);
		} else {
			retConnectContinureRead = deviceStartReadTags(dataEventHandler, errorEventHandler);
			// 通常のリードではコールバックが来ないためここで実行
			if (retConnectContinureRead == 0) { resultCallback.onCallback(0, 0); }
		}
		return retConnectContinureRead;
	}

	/**
	 * The stop command is chosen from the SDK's current mode, not from fwMode.
	 */
	private int stopContinuousReadTags(ResultCallback disConnectContinureReadCallback) { 
		return tecRfidSuite.isPowerAutomaticAdjustmentContinuousReadMode() ? deviceStopPowerAutomaticAdjustmentContinuousReadMode(disConnectContinureReadCallback) : deviceStopReadTags(disConnectContinureReadCallback);
	}
	
	// 拡張型ファーム専用
	private int deviceStartPowerAutomaticAdjustmentContinuousReadMode(ResultCallback resultCallback, final DataEventHandler dataEventHandler, final ErrorEventHandler errorEventHandler) {
		this.tecRfidSuite.setReadTimerInterval(readTimerInterval);
		this.tecRfidSuite.setDataEventEnabled(true);
		return this.tecRfidSuite.startPowerAutomaticAdjustmentContinuousReadMode(rwTimeOut, resultCallback, new DataEventHandler() {
			@Override
			public void onEvent(HashMap<String, TagPack> tags) {
				dataEventHandler.onEvent(tags);
			}
		}, new ErrorEventHandler() {
			@Override
			public void onEvent(int resultCode, int resultCodeExtended) {		
				Log.debug("ErrorEventHandler resultCode=" + resultCode + "resultCodeExtended=" + resultCodeExtended);
				errorEventHandler.onEvent(resultCode, resultCodeExtended);
			}
		});
	}
	
	private int deviceStopPowerAutomaticAdjustmentContinuousReadMode(ResultCallback resultCallback) {
		return this.tecRfidSuite.stopPowerAutomaticAdjustmentContinuousReadMode(resultCallback);
	}
	
	// ファームのパワー値をパワーレベルに変換する(該当なしは-1)
	private int convertFwPowerToPowerLevel(int fwPower) {
		// Looks up the decimal text of fwPower in the list and returns its position: 5 gives 2, 75
		// gives 31 and 6 gives -1, so levels range over 0..31.
		return Arrays.asList(new String[] {"0", "2", "5", "8", "11", "13", "16", "19", "22", "24", "27", "30", "33", "35", "38", "41", "44", "47", "49", "52", "54", "56", "58", "61", "63", "65", "67", "69", "70", "72", "73", "75"}).indexOf(String.valueOf(fwPower));
	}

	private void changePowerLevel(int level) {
		// Blocks up to timeOut for the setPower callback but ignores its result, so callers do not
		// learn whether the level changed.
		mChangePowerSemaphore = new Semaphore(0);
		if (setPower(level, new ResultCallback() {
			@Override
			public void onCallback(int result, int resultExtended) {
				mChangePowerSemaphore.release();
			}
		}) != 0) {
			mChangePowerSemaphore.release();
		}
		// 設定完了を待つ
		try {
			if (!mChangePowerSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
				Log.debug("changePowerLevel timeOut");
			}
		} catch (InterruptedException e) {
			Log.error(e.getMessage());
		}
	}
	
	private int changeContinuousReadMode(int mode) {
		Log.debug("Start");
		// Uses mSemaphore, as the stop path does, and returns the issue code, replaced by the
		// callback result when that is non-zero.
		mSemaphore = new Semaphore(0);
		callbackResult = 0;
		int resultCode = tecRfidSuite.changeContinuousReadMode(mode, new ResultCallback(){
			@Override
			public void onCallback(int result, int resultExtended) {
				callbackResult = result;
				mSemaphore.release();
			}
		});
		if( resultCode != 0 ) {
			mSemaphore.release();
			Log.error("changeContinuousReadMode failed.  resultCode=" + resultCode);
		}
		try {
			if (!mSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)){
				Log.debug("changeContinuousReadMode timeout");
			}
		} catch(InterruptedException e){
			Log.error(e.getMessage());
		}
		if( callbackResult != 0 ) {
			Log.error("changeContinuousReadMode failed. callbackResult=" + callbackResult);
			resultCode = callbackResult;
		}
		Log.debug("End");
		return resultCode;
	}
	
	private float rad2deg(float rad) {
		// π radians give 180 degrees and -π/2 gives -90.
		return rad * 180.0f / 3.1415927f;
	}
	
	// 先に発生したエラーを優先して保持する
	private ResultCallback mSelectMultipleTagAllDisableCallback = new ResultCallback() {
		@Override
		public void onCallback(int result, int resultExtended) {
			if (callbackResult == 0) { 
				callbackResult = result;
			}
			mWriteFilterSemaphore.release();
		}
	};
	
	/**
	 * This callback and the ones below overwrite callbackResult, unlike the two that keep the
	 * first error.
	 */
	private ResultCallback mSelectTagEnableCallback = new ResultCallback() {
		@Override
		public void onCallback(int result, int resultExtended) {
			callbackResult = result;
			mWriteFilterSemaphore.release();
		}
	};
	
	/**
	 * Only writeConfigToDevice waits on mSetPowerSemaphore; power changes during the search use
	 * their own callbacks and mChangePowerSemaphore.
	 */
	private ResultCallback mSetPowerResultCallback = new ResultCallback() {
		@Override
		public void onCallback(int result, int resultExtended) {
			callbackResult = result;
			mSetPowerSemaphore.release();
		}
	};
	
	// 先に発生したエラーを優先して保持する
	private ResultCallback mSetQValueResultCallback = new ResultCallback() {
		@Override
		public void onCallback(int result, int resultExtended) {
			if (callbackResult == 0) { callbackResult = result; }
			mWriteConfigSemaphore.release();
		}
	};
	
	private ResultCallback mSetFrequencyResultCallback = new ResultCallback() {
		@Override
		public void onCallback(int result, int resultExtended) {
			callbackResult = result;
			mWriteConfigSemaphore.release();
		}
	};
	
	private ResultCallback mSetSessionIDResultCallback = new ResultCallback() {
		@Override
		public void onCallback(int result, int resultExtended) {
			callbackResult = result;
			mWriteConfigSemaphore.release();
		}
	};
	
	private ResultCallback setReportSupplimentResultCallback = new ResultCallback() {
		@Override
		public void onCallback(int result, int resultExtended) {
			callbackResult = result;
			mWriteConfigSemaphore.release();
		}
	};
	
	// 現在のレポート設定を取得し、成功時に保持する
	private ExtendedEPCCallback extendedEPCCallback = new ExtendedEPCCallback() {
		@Override
		public void onCallback(int reportPhase, int reportRssi, int reportAntenna, int result, int resultExtended) {
			callbackResult = result;
			mWriteConfigSemaphore.release();
			Log.debug("ExtendedEPCCallback phase = " + reportPhase +
					", rssi = " + reportRssi +
					", antenna = " + reportAntenna +
					", resultCode = " + result + 
					", resultCodeExtended = " + resultExtended);
			// The settings are kept only on success; otherwise they stay NO_REPORT_SETTING and the
			// stop path skips the restore.
			if (result == 0) {
				synchronized(this) {
					mPhaseReport = reportPhase;
					mRssiReport = reportRssi;
					mAntennaReport = reportAntenna;
				}
			}
		}
	};
	
	private ResultCallback mSetReportExtendedEPCResultCallback = new ResultCallback() {
		@Override
		public void onCallback(int result, int resultExtended) {
			callbackResult = result;
			mWriteConfigSemaphore.release();
		}
	};
	
	// タグ特定後の探索用データイベント
	private DataEventHandler mDataSearchEvent = new DataEventHandler() {
		// Second-stage handler of the reading-tag flow: it queues readings as the fixed-EPC
		// handlers do, but only once tagSelected is true, and it re-enables data events after
		// queuing instead of before.
		@Override
		public void onEvent(HashMap<String, TagPack> arg0) {
			// 発見状態開始時
			if (triggerOn == false) {
				triggerOn = true;
				if (mTriggerOnEvent != null) {
					mTriggerOnEvent.triggerOnEvent();
				}
				Log.info("triggerOnEvent");
			}
			if (tagSelected == true) {
				int rssi = -1;
				int keepPower = -1;//fwMode用キープパワー
				int tagSize = arg0.size();
				if (tagSize > 0) {
					for (Map.Entry<String, TagPack> entry : arg0.entrySet()){ 
						TagPack tagPack = entry.getValue();
						rssi = tagPack.getTagRSSI();
						ArrayList<TagEX> exTag = tagPack.getTagEXData();
						if ((exTag != null) && (exTag.size() > 0)) {
							TagEX exEpc = exTag.get(0);
							if (exEpc != null) {
								keepPower = exEpc.getTagPower();
							}
						}
						// キューが空だった場合のみキューを更新し、アルゴリズムスレッドを起動する
						if (rssiQueue.isEmpty() && powerQueue.isEmpty()) {
							rssiQueue.offer(rssi);
							powerQueue.offer(keepPower);
							new Thread(mFiderAlgoRunnable).start();
						}
					}
				} else {
					// 読み取れていないときは -1を与える
					if (rssiQueue.isEmpty() && powerQueue.isEmpty()) {
						rssiQueue.offer(rssi);
						powerQueue.offer(-1);
						new Thread(mFiderAlgoRunnable).start();
					}
				}
				// イベントを再開する
				tecRfidSuite.setDataEventEnabled(true);
			}
		}
	};
	
	/**
	 * Shared error handler of the reading-tag flow with the same three cases as the inline
	 * handlers, but every stored callback is checked for null and the low-battery case applies
	 * only when an errorEvent was given.
	 */
	private ErrorEventHandler mErrorEvent = new ErrorEventHandler(){
		@Override
		public void onEvent(int resultCode, int resultCodeExtended) {
			if ((resultCode != 0) && (resultCodeExtended == WAVE_OFF)) {
				// 発見状態終了時 
				if (triggerOn == true) {
					triggerOn = false;
					if (useVibration) {
						mCommon.stopVib();
					}
					mSoundManager.stopAudioTrack();
					mSoundManager.stopSound();
					if (mTriggerOffEvent != null) {
						mTriggerOffEvent.triggerOffEvent();
					}
					Log.info("triggerOffEvent");
				}
			// デバイスのDisconnected時
			} else if (resultCode == 107) { 
				Log.info("NOHARDWARE");
				if (useVibration) {
					mCommon.stopVib();
				}
				mSoundManager.stopAudioTrack();
				mSoundManager.stopSound();
				stopDeviceMotion();
				removeListener();
				searchState = SEARCH_STATE_START_FAILE;
				if (mCallback != null) {
					mCallback.finCallback(107, new Error("deviceStartReadTags failed."));
				}
			// 低バッテリー状態
			} else if ((resultCode == 301) && (resultCodeExtended == LOW_BATTERY) && (mSearchErrorEvent != null)) {
				Log.error("LOW_BATTERY");
				if (useVibration) {
					mCommon.stopVib();
				}
				mSoundManager.stopAudioTrack();
				mSoundManager.stopSound();
				stopDeviceMotion();
				removeListener();
				searchState = SEARCH_STATE_START_FAILE;
				mSearchErrorEvent.errorEvent(resultCode, resultCodeExtended);
			}
		}
	};
	
	/**
	 * センサ値から角度を算出するスレッド
	 */
	private class multiSensThread extends Thread {
		// 角度データ取得用の変数
		private float fArrAccell[] = null;
		/**
		 * Set from clones at start, so later sensor events cannot change the pair while setAngle
		 * runs; a null input leaves its field null and setAngle then returns without a heading.
		 */
		private float fArrMagnetic[] = null;

		/**
		 * Each instance is started once, since a finished Thread cannot be restarted; the listener
		 * makes a new instance for every heading.
		 */
		public void startWithParam(float[] fAccell, float[] fMagnetic) {
			if(fAccell != null){
				fArrAccell = fAccell.clone();
			}

			if(fMagnetic != null){
				fArrMagnetic = fMagnetic.clone();
			}

			setPriority(MIN_PRIORITY);
			start();
		}

		@Override
		public void run() {
			// An exception from setAngle is logged and ends the thread, and the next sensor event
			// starts a new one.
			try {
				setAngle(fArrAccell, fArrMagnetic);
			} catch (Exception e) {
				Log.error(e.getMessage());
			}
		}
	}
}
