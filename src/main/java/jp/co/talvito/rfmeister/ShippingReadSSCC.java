/*
 * Runs an RFID shipping screen that reads tags, converts each new EPC to a URN and lists the SSCC
 * part, playing a read sound for each new tag. onStart connects the reader on a background thread,
 * writes power, frequency, filter and session settings, then asks the reader for its trigger
 * switch mode. In mode 3 the user starts and stops reading with the on-screen buttons; in the
 * other modes reading starts at once and trigger events drive the radio-wave icon. startReadTags
 * and stopReadTags keep mIsStartReadTags, the button pair and the icon in step, and mImgRfid's
 * visibility serves as the "reading" gate for leaving the screen, the target label and row taps.
 * Tag batches arrive in mDataEvent, are de-duplicated through mReadEpcHash and queued as sounds
 * that SoundThread plays until onStop shuts it down.
 */
package jp.co.talvito.rfmeister;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.model.TagPack;
import jp.co.talvito.rfmeister.adapter.ShippingItemSSCCListAdapter;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.RFIDCommonUtil;
import jp.co.talvito.rfmeister.common.RFIDConnectedCallBack;
import jp.co.talvito.rfmeister.common.SoundQueue;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.LocationMasterItems;
import jp.co.talvito.rfmeister.data.ShipmentSSCC;

public class ShippingReadSSCC extends RFIDBaseActivity implements NotifyForActivityInterface {


    /**
     * Used in both directions: toEPC builds the company-prefix filter in writeConfigToDevice2, and
     * toUrn turns each read EPC key into the URN that is listed in mDataEvent.
     */
    private EpcConverter epcConverter;

    private ImageButton mBtnReadStart;
    private ImageButton mBtnReadStop;
    long mBaseCode;

    /**
     * EPC keys already handled on this screen. A key is added the first time it is seen, with an
     * empty value if toUrn gave nothing, and nothing in this class removes keys. Each tag is
     * therefore listed and sounded at most once while the activity lives.
     */
    private final Hashtable<String, String> mReadEpcHash = new Hashtable<String, String>();
    /**
     * Trigger switch mode as applied from getTriggerSwMode: 3 is press_release (buttons), 2 is
     * toggle and 1 is press_hold. It stays 3 until a connection reports otherwise, so the
     * button-driven behaviour applies first.
     */
    protected volatile int triggerModeType = 3;
    /**
     * トリガーモード起動中ボタン押下→停止時のフラグ
     */
    protected volatile boolean isTriggerToggle = false;
    /**
     * True only between a trigger event of state 1 and the next event of any other state. The
     * press_hold branch of updateRadioWaveAnim shows the wave only while this is set.
     */
    private volatile boolean isTriggerOn = false;
    /**
     * The target-info dialog opened from the label tap. It is kept so that any "start" branch of
     * updateRadioWaveAnim can dismiss it and set it back to null when reading becomes active.
     */
    private AlertDialog exitDlg = null;
    /**
     * A press (state 1) marks the trigger as held and flips isTriggerToggle, so in toggle mode
     * successive presses give true, false, true and so on, each followed by an icon refresh. Any
     * other state only clears isTriggerOn and does not refresh the icon. The handler never calls
     * startReadTags or stopReadTags.
     */
    protected final TriggerEventHandler getmTriggerEventHandler =
        triggerSwState -> {
            LogUtil.logOutput(mContext, 2, "TriggerEventHandler onEvent triggerSwState=" + triggerSwState);
            Log.e("onEvent", "TriggerEventHandler " + triggerSwState);
            if (triggerSwState == 1) {
                isTriggerOn = true;
                isTriggerToggle = !isTriggerToggle;

                updateRadioWaveAnim();
            } else {
                isTriggerOn = false;
            }
        };
    /**
     * Registered with startReadTags. In toggle or press_hold mode, any error event resets both
     * trigger flags and refreshes the icon, which hides the wave even though mIsStartReadTags is
     * not changed here. Only nonzero results whose extended code is not 19, 21 or 65 are logged;
     * those three pass without a log entry.
     */
    protected final ErrorEventHandler mErrorEventInventory =
        (resultCode, resultCodeExtended) -> {
            // トリガーモード(press_hold、toggle)の場合、エラーが発生するとトリガー停止
            if (triggerModeType == 1 || triggerModeType == 2) {
                isTriggerOn = false;
                isTriggerToggle = false;
                updateRadioWaveAnim();
            }
            if (resultCode != 0 && resultCodeExtended != 19 && resultCodeExtended != 21 && resultCodeExtended != 65) {
                LogUtil.logOutput(mContext, 1, "ErrorEvent resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            }
        };
    /**
     * Continuation for stopReadTags. It runs once stopping has completed, once it has failed at
     * the call, or at once if reading was already off. The back-button paths use it to call
     * finish() only after the reader has been told to stop.
     */
    private interface MyCallback {
        void done();
    }



    /**
     * Creates the sound queue before anything can offer to it, then reads the location and arena
     * passed by the previous screen and builds the views. The reader itself is connected later, in
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LogUtil.logOutput(this, 2, "onCreate処理開始");

        mSoundQueues = new ConcurrentLinkedDeque<SoundQueue>();
        setContentView(R.layout.activity_shipping_read_sscc);

        epcConverter = new EpcConverter(mContext);
        // Without an intent, an error alert is shown but setup continues with dataLocation and
        // dataArena left null. initView's call to getLocationName then throws, and initView's
        // catch logs the exception.
        if (this.getIntent() == null) {
            LogUtil.logOutput(this, 0, "intent data does not exist.");
            Util.showCustomAlertDialog(
                this,
                getString(R.string.title_error),
                getString(R.string.err_inventory_msg_001),
                null,
                null
            );
        } else {
            // Both extras are passed on unchanged to the detail screen when a row is tapped.
            dataLocation = (LocationMasterItems) getIntent().getSerializableExtra("data");
            dataArena = (LocationMasterItems) getIntent().getSerializableExtra("data_arena");
        }

        mBaseCode = getBaseCode();

        initView();
        updateView();
        LogUtil.logOutput(this, 2, "onCreate処理終了");
    }

    LocationMasterItems dataArena;
    LocationMasterItems dataLocation;
    private ShippingItemSSCCListAdapter mListAdapter = null;


    private void initView() {
        try {
            LogUtil.logOutput(this, 2, "画面初期処理開始");
            ListView lv_records = findViewById(R.id.list_records);
            // A row tap opens the detail screen only when mImgRfid is GONE, and only the "stop"
            // branches of updateRadioWaveAnim set that value. The INVISIBLE value set further down
            // does not pass this check, so taps are ignored until the icon has been updated to its
            // stopped state at least once. The detail screen receives the location, the arena, the
            // tapped SSCC and the screen value "box", and its result comes back through
            // onActivityResult.
            mListAdapter = new ShippingItemSSCCListAdapter(this, (context, sscc) -> {
                LogUtil.logOutput(context, 2, "品番明細画面遷移");
                if (mImgRfid.getVisibility() == View.GONE) {
                    Intent intent = new Intent(this, ShippingReadContainer.class);
                    intent.putExtra("data_arena", dataArena);
                    intent.putExtra("data", dataLocation);
                    intent.putExtra("serial", sscc);
                    intent.putExtra("screen", "box");
                    startActivityForResult(intent, 1001);
                }
            });
            lv_records.setAdapter(mListAdapter);
            this.setTitleBar(R.color.colorTitleBarBgShipment, "移動出荷");
            TextView txt_container = findViewById(R.id.txt_target);

            TextView lbl_container = findViewById(R.id.lbl_target);
            txt_container.setText(dataLocation.getLocationName());
            lbl_container.setText(getString(R.string.label_shipment_target));

            // The tap is ignored while the wave icon is visible. Otherwise the full location name
            // is shown in a dialog with a single button.
            txt_container.setOnClickListener(v -> {
                if (mImgRfid.getVisibility() == View.VISIBLE) {
                    return;
                }
                try {
                    // 確認ポップアップ表示
                    exitDlg = new AlertDialog.Builder(ShippingReadSSCC.this).create();
                    exitDlg.setCanceledOnTouchOutside(false);
                    final Window window = exitDlg.getWindow();
                    window.setBackgroundDrawableResource(R.color.transparent);
                    exitDlg.show();
                    // Back and search keys are consumed, so the dialog closes only through OK or
                    // through the dismissal in updateRadioWaveAnim.
                    exitDlg.setOnKeyListener((dialog, keyCode, event) -> {
                        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
                    });
                    window.setContentView(R.layout.pop_diaglog);
                    TextView txt_title = window.findViewById(R.id.txt_title);
                    TextView txt_msg = window.findViewById(R.id.txt_msg);
                    txt_title.setText("");
                    txt_msg.setText(dataLocation.getLocationName());
                    // OK情報を押下時
                    Button btn_ok = window.findViewById(R.id.btn_ok);
                    btn_ok.setOnClickListener(v1 -> {
                        exitDlg.dismiss();
                    });
                    Button btn_cancel = window.findViewById(R.id.btn_cancel);
                    // With Cancel hidden, OK is the only button on the dialog.
                    btn_cancel.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            mImgRfid = (ImageView) findViewById(R.id.img_rfid);
            // Starts as INVISIBLE rather than GONE, which matters for the row-tap check above.
            mImgRfid.setVisibility(View.INVISIBLE);

            // 読取開始ボタン
            mBtnReadStart = (ImageButton) findViewById(R.id.btn_read_start);
            // 読取停止ボタン
            mBtnReadStop = (ImageButton) findViewById(R.id.btn_read_stop);

            // ボタンの初期設定
            initButton();

            LogUtil.logOutput(this, 2, "画面初期処理終了");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 0, "画面初期処理エラー");
            LogUtil.logOutput(mContext, 0, e.getMessage());
        }
    }


    /**
     * Wires the back, start and stop buttons. It must run after mBtnReadStart, mBtnReadStop and
     * mImgRfid have been looked up, because the listeners use all three.
     */
    private void initButton() {
        LogUtil.logOutput(mContext, 2, "initButton start");
        // onBackPressed forwards to this button, so the hardware back key goes through the same
        // double-tap, reading and confirmation checks.
        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            // 戻るボタンのタップイベント
            mBtnReturn.setOnClickListener(view -> {
                // ダブルクリックの場合は処理させない
                if (isFastDoubleClick()) {
                    return;
                }
                // While the wave icon is visible, leaving the screen is blocked.
                // updateRadioWaveAnim also disables and dims this button in that state.
                if (mImgRfid.getVisibility() == View.VISIBLE) {
                    return;
                }
                LogUtil.logOutput(mContext, 2, "戻るボタン");
                // Confirmation is asked only when at least one SSCC is listed. With an empty list,
                // the screen leaves without asking.
                if (null != mListAdapter && mListAdapter.getCount() > 0) {
                    Util.showCustomAlertDialog(
                        mContext,
                        getResources().getString(R.string.msg_confirm),
                        getResources().getString(R.string.info_shipment_msg_003),
                        getString(R.string.msg_jpn_yes),
                        v -> {
                            // If reading is on, finish is deferred to stopReadTags' continuation,
                            // so the reader is told to stop (with no error dialog) before the
                            // activity closes.
                            if (mIsStartReadTags) {
                                ShippingReadSSCC sscc = this;
                                ShippingReadSSCC.this.stopReadTags(false, () -> sscc.finish());
                            } else {
                                finish();
                            }
                        },
                        getString(R.string.msg_jpn_no),
                        vCancel -> {
                        }
                    );
                } else {
                    // Same as the confirmed path: stop reading first, then finish from the
                    // continuation.
                    if (mIsStartReadTags) {
                        ShippingReadSSCC sscc = this;
                        ShippingReadSSCC.this.stopReadTags(false, () -> sscc.finish());
                    } else {
                        finish();
                    }
                }
            });
        }

        // 読取開始ボタンのタップイベント
        mBtnReadStart.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "読取開始ボタンClick");
            // 連続実行防止処理
            if (isFastDoubleClick()) {
                return;
            }
            // RFID読取開始処理
            startReadTags();
        });
        // 読取停止ボタンのタップイベント
        mBtnReadStop.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "読取停止ボタンClick");
            // 連続実行防止処理
            if (isFastDoubleClick()) {
                return;
            }
            // The button stays unclickable for 500 ms as a second guard against repeated taps, and
            // a progress dialog covers the wait. stopReadTags dismisses that dialog in both its
            // async completion and its synchronous failure path. This is the only caller that
            // passes true, so only here does a failed stop show an error dialog.
            mBtnReadStop.setClickable(false);
            final Handler handler = new Handler();
            handler.postDelayed(() -> mBtnReadStop.setClickable(true), 500);
            showProgress2("処理中", "しばらくおまちください");
            // RFID読取停止処理
            ShippingReadSSCC.this.stopReadTags(true, () -> {

            });
        });
        LogUtil.logOutput(mContext, 2, "initButton end");

    }

    /**
     * RFID接続完了コールバッククラス
     */
    final RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {

        // Runs after a connection completes. The configuration is written before the trigger mode
        // is queried, so any reading started from the reply uses the new settings.
        @Override
        public void onConnected() {

            LogUtil.logOutput(mContext, 2, "デバイス接続完了");
            // 端末に設定値を書き込み
            writeConfigToDevice();
            final int[] triggerSwMode = new int[1];
            // The one-element array only holds the value the lambda writes. Mode 3 enables the
            // on-screen buttons and leaves starting to the user. Mode 2, and any value other than
            // 2 or 3, disables the buttons and starts reading immediately; such other values are
            // treated as press_hold. Toggle mode first resets isTriggerToggle, so the first
            // trigger press turns the icon on.
            mLib.getTriggerSwMode((triggerSwModeType, resultCode, resultCodeExtended) -> {
                triggerSwMode[0] = triggerSwModeType;
                // press_releaseモードの場合
                if (triggerSwMode[0] == 3) {
                    triggerModeType = 3;
                    enableStartStopBtn();
                }
                // toggleモードの場合
                else if (triggerSwMode[0] == 2) {
                    isTriggerToggle = false;
                    triggerModeType = 2;
                    disableStartStopBtn();
                    startReadTags();
                }
                // press_holdモードの場合
                else {
                    triggerModeType = 1;
                    disableStartStopBtn();
                    startReadTags();
                }
            });
        }
    };

    /**
     * Buttons are disabled until the trigger mode is known, and the reader is connected on a
     * background thread. A new SoundThread is started on each onStart, because onStop ends the
     * previous one.
     */
    @Override
    protected void onStart() {

        LogUtil.logOutput(mContext, 2, "onStart開始");
        super.onStart();
        setListener(this);
        disableStartStopBtn();
        updateReadBtnState();
        // RFIDデバイス接続
        deviceConnect();
        mSoundThread = new SoundThread();
        mSoundThread.start();
        isShutdownThread = false;
        updateView();

        LogUtil.logOutput(mContext, 2, "onStart終了");

    }

    @Override
    protected void onStop() {

        // Stops reading with no dialog and no continuation, then signals SoundThread to exit and
        // waits at most one second for it. An interrupt during the wait is ignored.
        LogUtil.logOutput(mContext, 2, "onStop処理開始");
        this.stopReadTags(false,null);
        try {
            isShutdownThread = true;
            if (mSoundThread != null) {
                mSoundThread.join(1000);
            }
        } catch (InterruptedException e) {
        }
        super.onStop();
        LogUtil.logOutput(mContext, 2, "onStop処理終了");

    }

    @Override
    public void onBackPressed() {

        mBtnReturn.callOnClick();
    }

    /**
     * When the detail screen returns result 1001, this screen passes the same result back and
     * closes as well, so the chain of screens unwinds. requestCode is not checked, and any other
     * result leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1001) {
            setResult(1001);
            finish();
        }
    }

    /**
     * The read flag is captured before it is cleared, so deviceDisConnect and the alert know
     * whether reading was on. The alert, with retryNo as its title, appears only in that case. All
     * trigger state is reset so that the icon and buttons show the idle, disabled state.
     */
    @Override
    public void disconnectDevice(String retryNo, String msg, String subMsg) {

        boolean isStart = mIsStartReadTags;
        mIsStartReadTags = false;
        isTriggerOn = false;
        isTriggerToggle = false;
        disableStartStopBtn();
        updateRadioWaveAnim();
        updateReadBtnState();
        deviceDisConnect(isStart);
        if(isStart) {
            Util.showCustomAlertDialog(mContext, retryNo, msg, null, null);
        }
        dismissProgress2();
        LogUtil.logOutput(mContext, 2, "RFID切断処理");
    }

    /**
     * Reconnects only when the reader is in USB mode and not yet claimed; in any other case the
     * method only logs.
     */
    @Override
    public void connectOnline() {

        LogUtil.logOutput(mContext, 2, "connectOnline communicationMode=" + mLib.getCommunicationMode() + ", isClaimed=" + mLib.isClaimed());
        if (mLib.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt() && !mLib.isClaimed()) {
            LogUtil.logOutput(mContext, 2, "try to connect USB");
            deviceConnect("USB", mRFIDConnectedCallback);
        }
    }

    /**
     * 読取音再生スレッド
     */
    private class SoundThread extends Thread {
        /**
         * Polls the queue every 100 ms and plays at most one sound per pass, so ten queued sounds
         * take about a second to play. Once reading has stopped, the whole queue is dropped
         * instead of played.
         */
        @Override
        public void run() {

            LogUtil.logOutput(mContext, 2, "SoundThread start");
            while (!isShutdownThread) {
                if (mSoundQueues.size() > 0) {
                    SoundQueue soundQueue = mSoundQueues.poll();
                    if (soundQueue != null) {
                        // RFIDの読み取りが停止したらSoundキューの残りは処理しない
                        if (!mIsStartReadTags) {
                            mSoundQueues.clear();
                        } else if (!soundQueue.isError()) {
                            mSoundUtil.playReadSound();
                        } else {
                            mSoundUtil.playReadErrorSound();
                        }
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.logOutput(mContext, 2, "SoundThread end");
        }
    }

    public interface ListChangedCallback {
        void sendItemDetail(Context context, ShipmentSSCC detail);
    }

    public void updateView() {
    }

    public static final MediaType XML
        = MediaType.parse("text/xml; charset=utf-8");

    public interface AsyncCallback {
        void preExecute();

        void postExecute(boolean result);

        void postCancel();
    }


    /**
     * 端末に設定値を書き込み
     */
    private void writeConfigToDevice() {
        // Settings are written in a fixed order: output power, frequency, the filter and session
        // group in writeConfigToDevice2, then read mode. A nonzero synchronous result at any step
        // ends the method, so a failed power write leaves frequency and every later setting
        // unwritten. The lambdas only log the later async result.
        try {
            LogUtil.logOutput(mContext, 2, "出荷業務RFIDリーダーに設定値を書き込み開始");
            // 出力の設定値書込み
            LogUtil.logOutput(mContext, 2, "出荷PWR設定値書込み");
            // 端末のデフォルト値取得
            final String DEFAULT = mContext.getResources().getString(R.string.dft_value_shipment_out_power);
            // A non-empty out-power preference takes priority. Otherwise the SSCC power preference
            // is used, falling back to the resource default; for example, an empty out-power and
            // no SSCC entry give the default string, which getOutPowerValue then converts.
            String sscc_power = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_SSCC_POWER", DEFAULT);
            String power = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_SET_OUT_POWER", "");
            if (power.length() > 0) {
                power = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_SET_OUT_POWER", "");
            } else {
                power = sscc_power;
            }
            // 端末に出力の設定値を設定
            int outPowerVal = RFIDCommonUtil.getOutPowerValue(mContext, power);
            int result = mLib.setPower(outPowerVal, ((resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setPower onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            }));
            LogUtil.logOutput(mContext, 2, "setPower result=" + result);
            if (result != 0) {
                return;
            }
            LogUtil.logOutput(mContext, 2, "周波数設定値書込み");
            // 端末のデフォルト値を取得
            final String DEFAULT_FREQUENCY = mContext.getResources().getString(R.string.dft_value_frequency);
            String frequency_val = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_FREQUENCY", DEFAULT_FREQUENCY);
            int frequency = RFIDCommonUtil.getFrequencyValue(mContext, frequency_val);
            ArrayList<Integer> freq_list = RFIDCommonUtil.getFrequencyList(mContext);
            result = mLib.setFrequency(frequency, freq_list, ((resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setFrequency onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            }));
            LogUtil.logOutput(mContext, 2, "setFrequency result=" + result);
            if (result != 0) {
                return;
            }
            // 業務の設定値書込み
            writeConfigToDevice2();
            LogUtil.logOutput(mContext, 2, "読取モード設定値書込み");
            final String DEFAULT_MODE = mContext.getResources().getString(R.string.dft_value_mode_read);
            String mode_val = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_MODE_SHIPMENT", DEFAULT_MODE);
            // A read-mode value of 0 skips this write. Otherwise the value is written only when
            // the reader reports availability 2, split into its last digit and the rest: for
            // example, 23 gives 3 (val % 10) as the first argument and 2 (val / 10) as the second.
            int val = RFIDCommonUtil.getReadModeValue(mContext, mode_val);
            if (val != 0) {
                int readModeAvailable = mLib.getIsAvailableTagReadMode();
                Log.d("", "writeConfigToDevice:getIsAvailableTagReadMode available:" + readModeAvailable);
                if (readModeAvailable == 2) {
                    result = mLib.setTagReadMode(val % 10, val / 10, ((resultCode, resultCodeExtended) -> {
                        LogUtil.logOutput(mContext, 2, "setTagReadMode onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
                    }));
                    LogUtil.logOutput(mContext, 2, "setTagReadMode result=" + result);
                    if (result != 0) {
                        return;
                    }
                }
            }

            LogUtil.logOutput(mContext, 2, "出荷業務RFIDリーダーに設定値を書き込み終了");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "出荷業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /**
     * 端末に設定値を書き込み（絞り込み、セッション、FlagAB、偏波、Q値）
     */
    private void writeConfigToDevice2() {
        // Also called at every startReadTags, so the tag selection that stopReadTags clears with
        // selectMultipleTagAllDisable is set again before each read. As in writeConfigToDevice, a
        // nonzero synchronous result ends the method, and an exception skips all remaining
        // settings.
        try {
            String EPC_FILTER;
            int EPC_FILTER_LENGTH;
            // SSCCの企業コードを設定し、絞り込む
            String company_code = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_COMPANY_PREFIX", "");
            // With a company prefix set, toEPC's result is split at the first comma into a filter
            // and a bit length, so a result "F,NN" gives filter F and length NN. Both parts must
            // be longer than one character, so a one-digit length such as "ABCD,8" sets no filter.
            // A result without a comma throws here and is caught below, which skips the session,
            // flag, polarization and Q settings.
            if (company_code.length() > 0) {
                // 企業プレフィックスのURIを作成
                String epcs = epcConverter.toEPC(0x31, 0x0, company_code, 0);
                String[] arrHex = epcs.split(",", 2);
                if (arrHex[1].length() > 1 && arrHex[0].length() > 1) {
                    EPC_FILTER_LENGTH = Integer.parseInt(arrHex[1]);
                    EPC_FILTER = arrHex[0];
                    int result = mLib.selectTagEnable(EPC_FILTER, 32, EPC_FILTER_LENGTH, ((resultCode, resultCodeExtended) -> {
                    }));
                    if (result != 0) {
                        return;
                    }
                }
            } else {
                // Without a company prefix, the selection falls back to the header value passed
                // below, as the log text describes.
                LogUtil.logOutput(mContext, 2, "SSCCの企業コードが設定されていないので、SSCC96のヘッダをもつタグを対象とします。");
                int result = mLib.selectMultipleTagEnable(0, "31", 32, 8, 0, ((resultCode, resultCodeExtended) -> {
                }));
                if (result != 0) {
                    return;
                }
            }

            // 端末に読取の設定値を設定
            LogUtil.logOutput(mContext, 2, "SessionID設定値書込み");
            // Session 0, flag 1 and Q value 0 are fixed values, not read from preferences.
            int w_intVal = 0;
            LogUtil.logOutput(mContext, 2, "sessionID val=" + w_intVal);
            int result = mLib.setSessionID(w_intVal, ((resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setSessionID onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            }));
            LogUtil.logOutput(mContext, 2, "setSessionID result=" + result);
            if (result != 0) {
                return;
            }
            result = mLib.setFlagAB(1, ((resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setFlagAB onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            }));
            LogUtil.logOutput(mContext, 2, "setFlagAB result=" + result);
            if (result != 0) {
                return;
            }
            // Polarization is written only when the stored device name starts with the same prefix
            // that deviceConnect uses to choose USB. When no name is stored, the default name
            // takes this path.
            String Anntena_Type = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_NAME", "UF-3000");
            if (Anntena_Type.startsWith("UF-3000")) {
                LogUtil.logOutput(mContext, 2, "antennaPolarization val=0");
                result = mLib.setAntennaPolarization(0, ((resultCode, resultCodeExtended) -> {
                    LogUtil.logOutput(mContext, 2, "setAntennaPolarization onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
                }));
                LogUtil.logOutput(mContext, 2, "setAntennaPolarization result=" + result);
                if (result != 0) {
                    return;
                }
            }
            // 固定値０
            LogUtil.logOutput(mContext, 2, "Q値設定値書込み");
            LogUtil.logOutput(mContext, 2, "qValue=0");
            // The Q value result is only logged and does not end the method.
            result = mLib.setQValue(0, ((resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setQValue onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            }));
            LogUtil.logOutput(mContext, 2, "setPower result=" + result);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /**
     * 読取処理停止
     */
    private void stopReadTags(boolean showErrorOnFailure, MyCallback callback) {
        // Pending sounds are dropped first in every case. If reading is already off, the
        // continuation runs at once and nothing is sent to the reader. Otherwise the tag selection
        // is cleared, trigger monitoring is stopped in toggle and press_hold modes, and the stop
        // command is sent. A failure to clear the selection is only logged.
        LogUtil.logOutput(mContext, 2, "リード停止処理開始");
        if (mSoundQueues.size() > 0) {
            mSoundQueues.clear();
        }

        if (!mIsStartReadTags) {
            LogUtil.logOutput(mContext, 2, "already stop reading.");
            if (callback != null) callback.done();
            return;
        }
        // 選択タグ解除
        int result = mLib.selectMultipleTagAllDisable(((resultCode, resultCodeExtended) -> {
        }));
        if (result != 0) {
            LogUtil.logOutput(mContext, 1, "selectMultipleTagAllDisable stopread error");
        }

        // press_hold、toggleモードの場合は、トリガースイッチのモニタを停止する。
        LogUtil.logOutput(mContext, 2, "check trigger mode and remove trigger callback start");
        if (triggerModeType == 1 || triggerModeType == 2) {
            mLib.stopMonitoringTriggerSwState(() -> {
                LogUtil.logOutput(mContext, 2, "stopMonitoringTriggerSwState callback");
                isTriggerOn = false;
                updateRadioWaveAnim();
            });
        }
        LogUtil.logOutput(mContext, 2, "check trigger mode and remove trigger callback end");

        // 読取停止処理 どのモードでもstopReadTags()を呼ぶ。
        result = mLib.stopReadTags(
            (resultCode, resultCodeExtended) -> {
                // Async completion: mIsStartReadTags is cleared even when resultCode is nonzero.
                // The continuation then runs before the progress dialog closes and the icon and
                // buttons refresh, so a back-button finish() is requested before the UI updates.
                LogUtil.logOutput(mContext, 2, "stopReadTags callback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
                if (resultCode != 0 && showErrorOnFailure) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_stopReadTags), null, null);
                }
                mIsStartReadTags = false;
                if (callback != null) callback.done();
                dismissProgress2();
                updateRadioWaveAnim();
                updateReadBtnState();
            });
        LogUtil.logOutput(mContext, 2, "stopReadTags result=" + result);
        // Synchronous failure: the continuation still runs and the progress dialog closes, but
        // mIsStartReadTags stays true and the icon and buttons are not refreshed.
        if (result != 0) {
            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_stopReadTags));
            if (showErrorOnFailure) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_stopReadTags), null, null);
            }
            if (callback != null) callback.done();
            dismissProgress2();
            return;
        }
    }

    /**
     * 読取処理開始
     */
    private void startReadTags() {
        // Re-applies the filter and session settings first. The "already start" log does not end
        // the method; the reader is asked to start in any case.
        writeConfigToDevice2();
        LogUtil.logOutput(mContext, 2, "RFID継続読取モード処理開始");
        if (mIsStartReadTags) {
            LogUtil.logOutput(mContext, 2, "already start read tag..");
        }

        // Two attempts are made. A nonzero result other than 151 is retried once, and a second
        // failure shows an error and returns with mIsStartReadTags unchanged. A result of 151
        // skips the retry and goes on to enable data events.
        int result = mLib.startReadTags("00000000", "00000000", -1, mDataEvent, mErrorEventInventory);
        LogUtil.logOutput(mContext, 2, "startReadTags result=" + result);
        if (result != 0) {
            // 151は読取開始済みのため再試行しない
            if (result != 151) {
                result = mLib.startReadTags("00000000", "00000000", -1, mDataEvent, mErrorEventInventory);
                if (result != 0) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_startReadTags), null, null);
                    LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_startReadTags));
                    return;
                }
            }
        }
        // データイベントを有効化
        result = mLib.setDataEventEnabled(true);
        LogUtil.logOutput(mContext, 2, "setDataEventEnabled result=" + result);
        if (result != 0) {
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_setDataEventEnabled), null, null);
            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDataEventEnabled));
            return;
        }

        // Set only after both the start call and the data-event call succeed. From this point the
        // icon, the buttons and SoundThread treat reading as active.
        mIsStartReadTags = true;

        LogUtil.logOutput(mContext, 2, "RFID読取モード読取開始成功");

        // press_hold、toggleモードの場合、トリガースイッチのコールバックを登録
        if (triggerModeType == 1 || triggerModeType == 2) {
            //トリガースイッチのモニタリングを設定
            mLib.startMonitoringTriggerSwState(200, getmTriggerEventHandler, ((resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, 0, "Trigger ErrorEventHandler onEvent resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            }));
        }
        // Runs after monitoring is registered. In press_hold mode the wave stays hidden until the
        // first press sets isTriggerOn; in toggle mode it stays hidden until isTriggerToggle
        // becomes true.
        updateRadioWaveAnim();
        updateReadBtnState();
    }

    /**
     * 継続読み取りのアイコン更新
     */
    private void updateReadBtnState() {
        // Posted to the UI thread so that it can be called from any thread. Exactly one of the
        // start and stop buttons is visible, chosen by mIsStartReadTags.
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "updateReadBtnState start");
            if (mIsStartReadTags) {
                mBtnReadStart.setVisibility(View.GONE);
                mBtnReadStop.setVisibility(View.VISIBLE);
            } else {
                mBtnReadStart.setVisibility(View.VISIBLE);
                mBtnReadStop.setVisibility(View.GONE);
            }
            LogUtil.logOutput(mContext, 2, "updateReadBtnState end");
        });
    }

    /**
     * 電波マークの表示設定
     */
    private void updateRadioWaveAnim() {
        // Each mode has its own condition for showing the wave. press_release needs only
        // mIsStartReadTags, toggle also needs isTriggerToggle, and press_hold also needs
        // isTriggerOn. Showing the wave disables and dims the back button, schedules mIntervalRunn
        // after 500 ms and closes the target dialog. Hiding it cancels that runnable, sets
        // mAnimFlag to 1 and re-enables the back button.
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "updateRadioWaveAnim start");
            // press_releaseモードの場合
            if (triggerModeType == 3) {
                if (mIsStartReadTags) {
                    // 電波アニメーション開始
                    mImgRfid.setVisibility(View.VISIBLE);
                    mBtnReturn.setEnabled(false);
                    mBtnReturn.setAlpha((float) 0.5);
                    mIntervalHander.postDelayed(mIntervalRunn, 500);
                    // 起動中ポップアップを閉じる
                    if (null != exitDlg) {
                        exitDlg.dismiss();
                        exitDlg = null;
                    }
                } else {
                    // 電波アニメーション停止
                    if (mIntervalHander != null && mIntervalRunn != null) {
                        mIntervalHander.removeCallbacks(mIntervalRunn);
                    }
                    mAnimFlag = 1;
                    mImgRfid.setVisibility(View.GONE);
                    mBtnReturn.setEnabled(true);
                    mBtnReturn.setAlpha(1);
                }
            }
            // toggleモードの場合
            else if (triggerModeType == 2) {
                if (isTriggerToggle && mIsStartReadTags) {
                    // 電波アニメーション開始
                    mImgRfid.setVisibility(View.VISIBLE);
                    mBtnReturn.setEnabled(false);
                    mBtnReturn.setAlpha((float) 0.5);
                    mIntervalHander.postDelayed(mIntervalRunn, 500);
                    // 起動中ポップアップを閉じる
                    if (null != exitDlg) {
                        exitDlg.dismiss();
                        exitDlg = null;
                    }
                } else {
                    if (mIntervalHander != null && mIntervalRunn != null) {
                        mIntervalHander.removeCallbacks(mIntervalRunn);
                    }
                    mAnimFlag = 1;
                    mImgRfid.setVisibility(View.GONE);
                    mBtnReturn.setEnabled(true);
                    mBtnReturn.setAlpha(1);
                }
            }
            // press_holdモードの場合
            else {
                // This else branch also receives any mode value other than 2 or 3, but the
                // triggerModeType == 1 check keeps the wave hidden for such values.
                if (triggerModeType == 1 && isTriggerOn && mIsStartReadTags) {
                    // 電波アニメーション開始
                    mImgRfid.setVisibility(View.VISIBLE);
                    mBtnReturn.setEnabled(false);
                    mBtnReturn.setAlpha((float) 0.5);
                    mIntervalHander.postDelayed(mIntervalRunn, 500);
                    // 起動中ポップアップを閉じる
                    if (null != exitDlg) {
                        exitDlg.dismiss();
                        exitDlg = null;
                    }
                } else {
                    // 電波アニメーション停止
                    if (mIntervalHander != null && mIntervalRunn != null) {
                        mIntervalHander.removeCallbacks(mIntervalRunn);
                    }
                    mAnimFlag = 1;
                    mImgRfid.setVisibility(View.GONE);
                    mBtnReturn.setEnabled(true);
                    mBtnReturn.setAlpha(1);
                }
            }
            LogUtil.logOutput(mContext, 2, "updateRadioWaveAnim end");
        });
    }

    /**
     * 読取開始ボタン、読取停止ボタン押下可能の設定
     */
    private void enableStartStopBtn() {
        // Only the press_release branch of the trigger-mode reply calls this. The other modes keep
        // the buttons disabled from onStart onward.
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "enableStartStopBtn start");
            mBtnReadStart.setEnabled(true);
            mBtnReadStop.setEnabled(true);
            LogUtil.logOutput(mContext, 2, "enableStartStopBtn stop");
        });
    }

    /**
     * 読取開始ボタン、読取停止ボタン押下不可能の設定
     */
    private void disableStartStopBtn() {
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "disableStartStopBtn start");
            mBtnReadStart.setEnabled(false);
            mBtnReadStop.setEnabled(false);
            LogUtil.logOutput(mContext, 2, "disableStartStopBtn stop");
        });
    }

    /**
     * デバイス接続処理
     */
    private void deviceConnect() {
        // Runs on a new thread because it sleeps between checks. It waits while neither
        // getConnectionState nor getState returns 1, checking up to 10 times at 500 ms intervals
        // (about 5 s), then branches on whether the reader is connected.
        final Thread thread = new Thread(() -> {
            try {
                int retryConnect = 10;
                while ((mLib.getConnectionState() != 1 && mLib.getState() != 1)) {
                    if (retryConnect <= 0) {
                        break;
                    }
                    LogUtil.logOutput(mContext, 2, "device already opened. so retry:" + retryConnect);
                    retryConnect--;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Not connected: a device name with the prefix connects over USB if a USB device
                // exists. If none exists, an error alert is shown and deviceConnect is called with
                // mConnectedString just set to null. Other names use the first paired Bluetooth
                // address; a failed lookup or an empty list shows an alert and throws, and the
                // catch below logs it.
                if (mLib.getConnectionState() != 1) {
                    if (mDeviceName.startsWith("UF-3000")) {
                        if (existsUsbDevice()) {
                            connectUsb(mRFIDConnectedCallback);
                        } else {
                            // ＵＳＢデバイスが接続できない場合
                            mConnectedString = null;
                            Util.showCustomAlertDialog(
                                mContext,
                                getString(R.string.title_error),
                                "エラーコード:304" +
                                    "\nリーダーに接続できませんでした" +
                                    "\n確認コード: 0-0",
                                null,
                                null
                            );
                            deviceConnect(mConnectedString, mRFIDConnectedCallback);
                        }
                    } else {
                        int result = mLib.getBluetoothList(mAdressArray);
                        if (result != 0) {
                            Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.message_processfailed_getBluetoothList), null, null);
                            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_getBluetoothList));
                            throw new Exception();
                        }
                        if (mAdressArray.size() > 0) {
                            mConnectedString = mAdressArray.get(0);
                        } else {
                            Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.msg_not_pairing), null, null);
                            LogUtil.logOutput(mContext, 1, getString(R.string.msg_not_pairing));
                            throw new Exception();
                        }
                        deviceConnect(mConnectedString, mRFIDConnectedCallback);
                    }
                } else {
                    // Already connected and enabled: repeats what mRFIDConnectedCallback does, so
                    // an existing connection still gets the configuration written and the trigger
                    // mode applied.
                    if (mLib.isDeviceEnabled()) {
                        writeConfigToDevice();
                        final int[] triggerSwMode = new int[1];
                        mLib.getTriggerSwMode((triggerSwModeType, resultCode, resultCodeExtended) -> {
                            triggerSwMode[0] = triggerSwModeType;
                            // press_releaseモードの場合
                            if (triggerSwMode[0] == 3) {
                                triggerModeType = 3;
                                enableStartStopBtn();
                            }
                            // toggleモードの場合
                            else if (triggerSwMode[0] == 2) {
                                isTriggerToggle = false;
                                triggerModeType = 2;
                                disableStartStopBtn();
                                startReadTags();
                            }
                            // press_holdモードの場合
                            else {
                                triggerModeType = 1;
                                disableStartStopBtn();
                                startReadTags();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                LogUtil.logOutput(mContext, 0, "deviceConnectエラー");
                LogUtil.logOutput(mContext, 0, e.getMessage());
            }
        });
        // スレッド開始
        thread.start();
    }

    // リーダーパラメータ
    private ConcurrentLinkedDeque<SoundQueue> mSoundQueues;
    private SoundThread mSoundThread;

    // その他
    private volatile boolean isShutdownThread = false;

    /**
     * タグデータ受信イベントハンドラ
     */
    private final DataEventHandler mDataEvent = new DataEventHandler() {

        /**
         * データイベント処理
         */
        @Override
        public void onEvent(HashMap<String, TagPack> tagPackHash) {
            // Clears the sound queue at the start of every batch. Sounds still waiting from the
            // previous batch are dropped, leaving only sounds for the new tags in this batch.
            if (mSoundQueues.size() > 0) {
                mSoundQueues.clear();
            }

            // Each entry key is a raw EPC, and the TagPack values are not read. After the loop,
            // data events are enabled again, as startReadTags does once before the first batch.
            final Set set = tagPackHash.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                final Map.Entry entry = (Map.Entry) iterator.next();
                final String key = (String) entry.getKey();
                // Keys already in mReadEpcHash are skipped. This includes keys that toUrn could
                // not convert, which are stored with an empty value so they are not converted
                // again.
                if (!mReadEpcHash.containsKey(key)) {
                    String value = epcConverter.toUrn(key);
                    if (value.length() == 0) {
                        mReadEpcHash.put(key, "");
                        continue;
                    }
                    mReadEpcHash.put(key, value);
                    // The SSCC shown is the last dot-separated part of the URN: "a.b.c" gives "c",
                    // and a URN with no dot is used whole.
                    String[] arr = value.split("\\.");
                    // URNの最後の要素を取得
                    String sscc18 = arr[arr.length - 1];
                    ShipmentSSCC sscc = new ShipmentSSCC(key, value, sscc18);
                    // The adapter is changed only on the UI thread. The ShipmentSSCC is built
                    // here, before the hand-over.
                    ShippingReadSSCC.this.runOnUiThread(() -> {
                        mListAdapter.addData(sscc, true);
                    });
                    // 読み取りのサウンドを鳴らす
                    if (!mSoundQueues.offer(new SoundQueue())) {
                        LogUtil.logOutput(mContext, 0, "sound queuing failed.");
                    }
                    updateView();
                }
            }
            // データイベントを再度有効化
            mLib.setDataEventEnabled(true);
        }
    };
}
