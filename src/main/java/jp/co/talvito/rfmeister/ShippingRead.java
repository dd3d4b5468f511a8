/*
 * Collects RFID tag reads for a shipment transfer and then saves the result to a file, sending it
 * to a server when auto-send is on. onStart connects to the reader on a background thread, writes
 * reader settings and asks for the trigger mode; in volume and toggle mode reading starts at once,
 * while in non-trigger mode the start and stop buttons control it. Each new EPC is converted to a
 * JAN code and grouped per JAN in mReadDataTable, which the application also holds so the detail
 * screen works on the same records. Confirming writes every EPC to a text file named after the
 * terminal and target location. With auto-send, the file is read back and posted as SOAP requests
 * of up to 1000 EPCs each.
 */
package jp.co.talvito.rfmeister;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.model.TagPack;
import jp.co.talvito.rfmeister.adapter.ShippingItemListAdapter;
import jp.co.talvito.rfmeister.common.AsyncHttpPostGetTimeServer;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.RFIDCommonUtil;
import jp.co.talvito.rfmeister.common.RFIDConnectedCallBack;
import jp.co.talvito.rfmeister.common.SoundQueue;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;
import jp.co.talvito.rfmeister.data.ItemMasterItems;
import jp.co.talvito.rfmeister.data.LocationMasterItems;
import jp.co.talvito.rfmeister.data.ShipmentEpcItems;
import jp.co.talvito.rfmeister.data.ShipmentSSCC;
import jp.co.talvito.rfmeister.data.ShipmentShijiItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 移動出荷指示リーダー RFIDを読み取るアクティビティークラス
 */

public class ShippingRead extends RFIDBaseActivity implements NotifyForActivityInterface {

    /** XMLフォーマット */
    public static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

    /**
     * Screen density in dots per inch, assigned by getScreenSize during onCreate.
     */
    public float dpi;

    /** トリガーモードタイプ 0:未接続 1:ボリューム 2:トグル 3:非トリガー*/
    protected volatile int triggerModeType = 3;

    /** トリガーモードがトグルの場合にタグの読取中かどうか表す。 */
    protected volatile boolean isTriggerToggle = false;

    //Callback
    public interface ListChangedCallback{
        /**
         * Implemented in initView and handed to the list adapter; the name argument is forwarded
         * unchanged as the ItemCode extra of the item detail screen.
         */
        void sendItemDetail(Context context, String name);
    }

    /**
     * Taken from the "serial" intent extra and may be null; when present, its serial reference is
     * shown in the title bar, otherwise the title gets an empty suffix.
     */
    private ShipmentSSCC dataSSCC;
    /**
     * Taken from the "data" intent extra. Its location name labels the shipment target, and its
     * location code becomes the fourth underscore-separated field of the saved file name that
     * sendData later splits.
     */
    LocationMasterItems dataLocation;
    LocationMasterItems dataArena;

    /**
     * Owns the rows shown in the list; mDataEvent appends new JAN rows to it or moves an existing
     * row to the top, and onActivityResult clears and refills it.
     */
    private ShippingItemListAdapter mListAdapter;

    /** 商品マスタ存在チェックを行うかどうか */
    boolean itemMasterCheck;

    /** 端末識別番号 */
    long mBaseCode;

    /** 自動送信設定 */
    boolean autoSend = false;

    /** タグ最大読取件数 */
    private final int MAX_COUNT_SHIPPING = 1000;

    /** 品番明細へ遷移時パラメータ */
    private final int mListActivityReqId = 1;

    /** 読み取ったタグを管理するhashtable  <EPC, JAN>  */
    private final Hashtable<String, String> mReadEpcHash = new Hashtable<>();

    /**
     * Only one of start and stop is visible at a time (updateReadBtnState), and both are enabled
     * only in non-trigger mode (enableStartStopBtn).
     */
    private ImageButton mBtnReadStart;
    private ImageButton mBtnReadStop;
    private ImageButton mBtnOutPut;
    private ImageButton mBtnConfirm;

    /** 移動出荷一覧用データ */
    private final List<ShipmentShijiItems> mShipmentDataList= new ArrayList<>();

    /** 合計読取数 */
    private TextView mTvTotalReadCount = null;
    /**
     * Number of EPCs accepted since creation; the back button asks for confirmation when it is
     * non-zero. onActivityResult rebuilds the totals and list but leaves this counter as it was.
     */
    private int mReadCount = 0;

    /**
     * トリガーON状態を表す。<br>
     * true  : 押下中<br>
     * false : 押下解除<br>
     */
    private volatile boolean isTriggerOn = false;

    /**
     * 読取り処理<br>
     * true  : 最大読取件数をオーバーした<br>
     * false : 最大読取件数をオーバーしていない<br>
     */
    private boolean isOverMax = false;

    /**
     * 品番明細へ遷移時に読取中だったかどうか<br>
     * true  : 読取中に品番明細へ遷移した<br>
     * false : それ以外<br>
     */
    private boolean checkStartDetail = false ;

    /** 出力設定ダイアログとロケーション表示ダイアログ */
    private AlertDialog exitDlgTriggerMode=null;
    /**
     * Location-name popup opened by tapping the target label; updateRadioWaveAnim dismisses and
     * clears it when the reading animation is shown.
     */
    private AlertDialog exitDlg = null;

    /** トリガーモードのイベントハンドラ */
    protected final TriggerEventHandler getmTriggerEventHandler = triggerSwState -> {
        //※ボタンの押下状態が変わるタイミングでコールされる
        //triggerSwState値は 1:ON（押下） 、0:OFF（押下解除）
        LogUtil.logOutput(mContext, Log.VERBOSE, "TriggerEventHandler onEvent triggerSwState="+triggerSwState);

        // The trigger handler only updates flags and the animation; reading itself keeps running,
        // and whether the icon shows depends on the mode checks in updateRadioWaveAnim.
        Log.e("onEvent", "TriggerEventHandler "+triggerSwState);
        // Each press flips isTriggerToggle, so in toggle mode press one shows the animation (false
        // to true) and press two hides it again; volume mode looks only at isTriggerOn.
        if(triggerSwState==1){
            // トリガーON時処理
            //アニメ開始
            isTriggerOn = true;
            // 読取中反転
            isTriggerToggle = !isTriggerToggle;
            updateRadioWaveAnim();

        } else {
            // Release clears only isTriggerOn, so in toggle mode releasing the button leaves the
            // toggle state and the animation unchanged.
            isTriggerOn = false;
        }
    };

    /** トリガーモードでエラーイベントが発生した場合にコールされるハンドラ */
    protected final ErrorEventHandler mErrorEventInventory = (resultCode, resultCodeExtended) -> {
        // In either trigger mode an error clears both press flags, which makes updateRadioWaveAnim
        // hide the icon and re-enable the back and output buttons.
        if (triggerModeType == 1 || triggerModeType == 2) {
            isTriggerOn = false;
            isTriggerToggle = false;
            updateRadioWaveAnim();
        }
        // Result 0 and the extended codes 19, 21 and 65 are deliberately silent; any other
        // combination is written to the log at level 1.
        if(resultCode == 0){
            //正常
        } else if(resultCodeExtended == 19){
            //ライブラリのレスポンス待ちを続けます。
        } else if(resultCodeExtended == 21){
            //コマンド実行待ちのためレスポンス待ちを続けます。
        } else if(resultCodeExtended == 65){
            //ライブラリのレスポンス待ちを続けます。
        } else {
            LogUtil.logOutput(mContext, 1, "ErrorEvent resultCode="+resultCode+", resultCodeExtended="+resultCodeExtended);
        }
    };
    /**
     * JAN code to aggregated record. Registered with the application in onCreate and replaced by
     * the application's table in onActivityResult, which is why the field is volatile rather than
     * final.
     */
    private volatile Hashtable<String, ShipmentShijiItems> mReadDataTable = new Hashtable<>();
    /**
     * Sum of read counts over all records, shown in the total label; incremented once per accepted
     * EPC inside runOnUiThread and recomputed from the table after the detail screen returns.
     */
    private Integer totalReadLogicalStock = 0;
    /**
     * This and the next counter are added to by startReadTags on every call, summing items whose
     * logical stock count is positive.
     */
    private Integer totalCountLogicalStockCheck = 0;
    private Integer totalReadLogicalStockCheck = 0;

    /**
     * Turns an EPC string into a JAN code; a null result makes mDataEvent skip that tag without
     * recording it.
     */
    private EpcConverter epcConverter;


    /** 送信処理でファイルパスを保持。送信終了後に該当ファイルの削除を行う  */
    private String filePathEPC = "";
    /**
     * Loop condition of SoundThread; onStart sets it to false after starting the thread and onStop
     * sets it to true before joining.
     */
    private volatile boolean isShutdownThread = false;

    /**
     * A new thread is created in every onStart; onStop waits at most one second for it to finish.
     */
    private SoundThread mSoundThread;
    /**
     * Created in onCreate before any other use, because stopReadTags and mDataEvent read its size.
     * Each accepted EPC adds one entry, and the deque is cleared at the start of every data event
     * and on stop.
     */
    private ConcurrentLinkedDeque<SoundQueue> mSoundQueues;

    /**
     * Server time as yyyyMMddHHmmss for the saved file name; stays empty until a time fetch parses
     * successfully, and empty means the device clock is used.
     */
    private String formatTimeServerSaveShippingData = "";

    /**
     * Server time with a literal trailing Z for the UpdateDate and ReadDate elements of the SOAP
     * request; empty means the device clock is used.
     */
    private String formatTimeServerSendData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logOutput(this, Log.VERBOSE, "onCreate処理開始");

        // The sound queue must exist before onStart starts SoundThread and before any stopReadTags
        // call, since both touch it.
        mSoundQueues = new ConcurrentLinkedDeque<>();

        setContentView(R.layout.activity_shipping_read);
        // Only the density is kept from the display metrics.
        getScreenSize();

        // Decides in sendData whether confirming only saves the file or saves and then posts it to
        // the server.
        autoSend = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_AUTO_SEND", false);

        epcConverter = new EpcConverter(mContext);

        // Without an intent, only an error dialog is shown and the location fields stay null.
        if(getIntent()==null){
            LogUtil.logOutput(this,0,"intent data does not exist.");
            Util.showCustomAlertDialog(ShippingRead.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_001), null, null);
        } else {
            // The three extras are cast directly to their model types; an extra of another type
            // would throw ClassCastException here.
            dataLocation = (LocationMasterItems) getIntent().getSerializableExtra("data");
            dataArena = (LocationMasterItems) getIntent().getSerializableExtra("data_arena");
            dataSSCC = (ShipmentSSCC) getIntent().getSerializableExtra("serial");
        }

        // When true, mDataEvent accepts only tags whose JAN exists in the item master; the default
        // comes from a boolean resource.
        itemMasterCheck = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_SHIPMENT_CHECK_ITEM_MASTER", this.getResources().getBoolean(R.bool.dft_value_inventory_check_item_master));

        // Passed with every JAN to DAOItemMaster.getItemMaster when a tag is read.
        mBaseCode = getBaseCode();

        ((MainApplication)getApplication()).setmShipmentDataHash(mReadDataTable);

        // initView runs after the intent extras are read, because it uses dataSSCC for the title
        // and dataLocation for the target label.
        initView();
        updateView();

        LogUtil.logOutput(this, Log.VERBOSE, "onCreate処理終了");

    }

    /**
     * 画面の状態を初期化する
     */
    private void initView(){
        // Any exception while binding views is logged and stops the remaining setup, so views
        // after the failing step stay unbound.
        try {
            LogUtil.logOutput(this, Log.VERBOSE, "画面初期処理開始");

            // ListView
            ListView mListTotalRead = findViewById(R.id.list_records);

            // 合計読取 総件数
            TextView mTotalRead = findViewById(R.id.txt_inventory_total);
            // Kept in a field so mDataEvent and onActivityResult can update the total later.
            mTvTotalReadCount = mTotalRead;

            // The callback is the only way the list starts the detail screen; it stops reading,
            // disables the buttons and waits for the result with request code mListActivityReqId.
            mListAdapter = new ShippingItemListAdapter(this, new ListChangedCallback() {
                @Override
                public void sendItemDetail(Context context, String name) {
                    LogUtil.logOutput(context, Log.VERBOSE, "品番明細画面遷移");
                    // The intent is prepared before the guards so extras can be added to it as the
                    // checks run.
                    Intent i = new Intent(ShippingRead.this, ShippingItemDetailActivity.class);
                        if(triggerModeType==1 && isTriggerOn){
                            LogUtil.logOutput(ShippingRead.this.mContext, Log.VERBOSE, "読取中のため画面遷移不可(トリガーモード)");
                        } else if(triggerModeType==2 && isTriggerToggle){
                            LogUtil.logOutput(ShippingRead.this.mContext, Log.VERBOSE, "読取中のため画面遷移不可(トリガーモード)");
                        } else if(triggerModeType==3 && mIsStartReadTags){
                            LogUtil.logOutput(ShippingRead.this.mContext, Log.VERBOSE, "読取中のため画面遷移不可(非トリガーモード)");
                            // In non-trigger mode a running read blocks opening the detail screen;
                            // the tap is simply ignored.
                            return;
                        }

                        // Either press flag set means the user was reading; RESUME_TRIGGER makes
                        // onActivityResult restart reading, and checkStartDetail keeps the toggle
                        // branch of deviceConnect from starting it a second time.
                        if(isTriggerOn||isTriggerToggle){
                            i.putExtra("RESUME_TRIGGER", "RESUME_TRIGGER");
                            checkStartDetail = true;
                        }

                    // Reading is stopped without an error dialog before leaving, and the buttons
                    // are disabled until onStart works out the trigger mode again.
                    stopReadTags(false,null);
                    disableStartStopBtn();

                    i.putExtra("ItemCode",name);

                    // Request code 1; a result code of 1 from the detail screen makes
                    // onActivityResult rebuild the list from the shared table.
                    startActivityForResult(i,mListActivityReqId);
                }
            });

            mListTotalRead.setAdapter(mListAdapter);
            // The serial reference appears in the title only when a ShipmentSSCC was passed in.
            if(dataSSCC != null){
                setTitleBarShipment(R.color.colorTitleBarBgShipment,getString(R.string.title_shipment),dataSSCC.getSerialReference());
            } else {
                setTitleBarShipment(R.color.colorTitleBarBgShipment,getString(R.string.title_shipment),"");
            }

            TextView tvTarget = findViewById(R.id.txt_target);
            TextView tvTargetTitle = findViewById(R.id.lbl_target);

            tvTargetTitle.setText(getString(R.string.label_shipment_target));
            tvTarget.setText(dataLocation.getLocationName());
            // The popup repeats the full location name, which may not fit the label; it opens only
            // while the reading icon is hidden, meaning no reading is in progress.
            tvTarget.setOnClickListener(view -> {
                try {
                    if (mImgRfid.getVisibility() != View.VISIBLE) {
                        exitDlg = new AlertDialog.Builder(this).create();
                        exitDlg.setCanceledOnTouchOutside(false);
                        exitDlg.getWindow().setBackgroundDrawableResource(R.color.transparent);
                        exitDlg.show();
                        // Returning true consumes back and search keys, so the OK button is the
                        // only way to close this popup.
                        exitDlg.setOnKeyListener((dialogInterface, i, keyEvent) -> {
                            // 機器の戻るボタンまたは検索ボタンを無効化する。
                            return i == KeyEvent.KEYCODE_BACK ||
                                    i == KeyEvent.KEYCODE_SEARCH;
                        });

                        final Window window = exitDlg.getWindow();
                        window.setContentView(R.layout.pop_diaglog);
                        //タイトル
                        TextView txt_title = window.findViewById(R.id.txt_title);
                        txt_title.setText("");
                        //メッセージ
                        TextView txtMessage = window.findViewById(R.id.txt_msg);
                        txtMessage.setText(dataLocation.getLocationName());
                        //OK
                        Button ok = window.findViewById(R.id.btn_ok);
                        ok.setOnClickListener(v -> {
                            exitDlg.dismiss();//ダイアログを消す
                        });
                        //CANCEL
                        Button cancel = window.findViewById(R.id.btn_cancel);
                        // The shared dialog layout has a cancel button, hidden here because the
                        // popup only shows information.
                        cancel.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // 読取アイコン
            mImgRfid = findViewById(R.id.img_rfid);
            // The icon starts hidden; several handlers use its visibility to tell whether reading
            // is in progress.
            mImgRfid.setVisibility(View.INVISIBLE);

            // 「再開」ボタン
            mBtnReadStart = findViewById(R.id.btn_read_start);
            // 「中断」ボタン
            mBtnReadStop = findViewById(R.id.btn_read_stop);
            //出力ボタン
            mBtnOutPut = findViewById(R.id.btn_output);
            //コンファームボタン
            mBtnConfirm = findViewById(R.id.btn_confirm);

            // Listeners are attached only after all four buttons are found, since initButton
            // dereferences them.
            initButton();
            LogUtil.logOutput(this, Log.VERBOSE, "画面初期処理終了");

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 0, "画面初期処理エラー");
            LogUtil.logOutput(mContext, 0, e.getMessage());
        }

    }

    /**
     * 各ボタンのタップ時の動作
     */
    private void initButton(){

        LogUtil.logOutput(mContext, Log.VERBOSE, "initButton start");

        //戻るボタン
        mBtnReturn = findViewById(R.id.btn_back);
        // The back button is optional in the layout; onBackPressed still calls it, so it must
        // exist for the hardware back key.
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                if (isFastDoubleClick()) {
                    return;
                }

                // While the reading icon is visible the back button does nothing, so the user must
                // stop reading first.
                if (mImgRfid.getVisibility() == View.VISIBLE) {
                    return;
                }
                // With no accepted reads the screen closes at once; otherwise a yes/no dialog asks
                // first.
                if (mReadCount == 0){
                    LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタン");
                    if (mIsStartReadTags) {
                        // finish is deferred to the stop callback so the reader is idle before the
                        // activity goes away.
                        stopReadTags(false, () -> finish());
                    } else {
                        finish();
                    }
                } else {
                    //確認メッセージ
                    Util.showCustomAlertDialog(mContext, getResources().getString(R.string.msg_confirm), getResources().getString(R.string.info_inventory_msg_001), getString(R.string.msg_jpn_yes),
                            view -> {
                                LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタン");

                                if (mIsStartReadTags) {
                                    stopReadTags(false, () -> finish());
                                } else {
                                    finish();
                                }
                            }
                            , getString(R.string.msg_jpn_no),
                            view -> {
                                //いいえの場合は何もしない
                            }
                    );
                }
            });
        }

        mBtnReadStart.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "読取開始ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            // Once the 1000-EPC limit was hit, restarting only shows an error; nothing in this
            // class sets isOverMax back to false.
            if (isOverMax) {
                Util.showCustomAlertDialog(this, getString(R.string.title_error), getString(R.string.err_shipment_msg_005), null, null);
            } else{
                startReadTags();
            }
        });

        mBtnReadStop.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "読取停止ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }

            // The stop button is made unclickable for 500 ms to absorb repeated taps while the
            // stop request is pending.
            mBtnReadStop.setClickable(false);

            // 0.5秒後にボタンをEnable
            new Handler().postDelayed(() -> mBtnReadStop.setClickable(true),500);

            // The progress dialog is closed by dismissProgress2, which stopReadTags calls both on
            // completion and on immediate failure.
            showProgress2("処理中", "しばらくおまちください");
            stopReadTags(true,() -> {});

        });

        mBtnOutPut.setOnClickListener(v -> {
            if (isFastDoubleClick()) {
                return;
            }
            //出力設定ダイアログ
            showCustomInputDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    writeConfigToDevice();
                }
            });
            LogUtil.logOutput(mContext, Log.VERBOSE, "中断ボタンClick");
        });

        mBtnConfirm.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "読取終了ボタンClick");

            if (isFastDoubleClick()) {
                return;
            }
            // Confirm stays unclickable until a dialog or callback on the chosen path re-enables
            // it, preventing two saves at once.
            mBtnConfirm.setClickable(false);
            // When reading, the send path runs only after the reader confirms it has stopped; both
            // time-sync variants fetch server time and then call sendData.
            if (mIsStartReadTags) {
                stopReadTags(false, () -> {
                    //時刻同期がONの場合はサーバー時刻を取得してから送信する
                    if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                        getTimeServerSendData();
                    } else {
                        sendData();
                    }
                });
            } else {
                //時刻同期がONの場合はサーバー時刻を取得してから送信する
                if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                    getTimeServer();
                } else {
                    sendData();
                }
            }

        });

        LogUtil.logOutput(mContext, Log.VERBOSE, "initButton end");

    }


    /**
     * サーバーの時間取得処理
     * 取得した時刻を保存・送信用に保持してから送信処理を行う。
     */
    private void getTimeServer() {

        // The service URL comes from preferences, with an empty string as default.
        String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
        // AsyncHttpPostGetTimeServer hands the response back as a file; a null file means no
        // usable response.
        new AsyncHttpPostGetTimeServer(mContext, "GetServerCurrentTime", url, null, new MasterDataActivity.AsyncCallback() {
            @Override
            public void preExecute() {
                showProgress("処理中", "しばらくおまちください");
            }

            @Override
            public void postExecute(File file) {
                dismissProgress();
                // Without a response the send is abandoned and confirm is made clickable again so
                // the user can retry.
                if (file == null){
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "現在のシステム時刻を取得できません。", null, null);
                    mBtnConfirm.setClickable(true);
                } else {
                    String serverTime = "";
                    try {
                        // The response is parsed as XML; if several GetServerCurrentTimeResponse
                        // elements exist the last one wins, and any parse error leaves serverTime
                        // empty.
                        InputStream inputStream = new FileInputStream(file.getPath());
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        InputSource inputSource = new InputSource(inputStream);
                        Document doc = dBuilder.parse(inputSource);
                        doc.getDocumentElement().normalize();
                        NodeList nodeList = doc.getElementsByTagName("GetServerCurrentTimeResponse");
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node node = nodeList.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) node;
                                serverTime = getValue("GetServerCurrentTimeResult", element);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An empty or unparsable server time keeps the previous formatted values,
                    // which start empty, so the save and send tasks fall back to the device clock.
                    if (serverTime.length() > 0) {
                        SimpleDateFormat inSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat outSdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        // The Z is a quoted literal, so parsing and formatting in the same default
                        // zone yield the same wall-clock time with a Z appended and no time-zone
                        // conversion.
                        SimpleDateFormat outSdfSendData = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        try {
                            Date date = inSdf.parse(serverTime);
                            // The save format drops all separators, so yyyy-MM-dd'T'HH:mm:ss input
                            // becomes a fourteen-digit yyyyMMddHHmmss stamp for the file name.
                            formatTimeServerSaveShippingData = outSdf.format(date);
                            formatTimeServerSendData = outSdfSendData.format(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // sendData runs whenever a response file arrived, even if no time could be
                    // taken from it.
                    sendData();
                }
            }

            @Override
            public void postCancel() {

            }
        }).execute();

    }

    /**
     * Called from the confirm handler after reading has stopped; it fetches the server time the
     * same way as getTimeServer and then continues to sendData.
     */
    private void getTimeServerSendData(){

        String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
        new AsyncHttpPostGetTimeServer(mContext, "GetServerCurrentTime", url, null, new MasterDataActivity.AsyncCallback() {
            @Override
            public void preExecute() {
                showProgress("処理中", "しばらくおまちください");
            }

            @Override
            public void postExecute(File file) {
                dismissProgress();
                // A missing response ends the send here and re-enables confirm.
                if (file == null){
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "現在のシステム時刻を取得できません。", null, null);
                    mBtnConfirm.setClickable(true);
                } else {
                    String serverTime = "";
                    // Same XML lookup as getTimeServer; failures leave serverTime empty.
                    try {
                        InputStream inputStream = new FileInputStream(file.getPath());
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        InputSource inputSource = new InputSource(inputStream);
                        Document doc = dBuilder.parse(inputSource);
                        doc.getDocumentElement().normalize();
                        NodeList nodeList = doc.getElementsByTagName("GetServerCurrentTimeResponse");
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node node = nodeList.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) node;
                                serverTime = getValue("GetServerCurrentTimeResult", element);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both stored formats are updated together, so the file name stamp and the
                    // SOAP dates come from one parsed server time.
                    if (serverTime.length() > 0) {
                        SimpleDateFormat inSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat outSdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        SimpleDateFormat outSdfSendData = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        try {
                            Date date = inSdf.parse(serverTime);
                            formatTimeServerSaveShippingData = outSdf.format(date);
                            formatTimeServerSendData = outSdfSendData.format(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // Continues to the confirmation dialog in sendData.
                    sendData();
                }
            }

            @Override
            public void postCancel() {

            }
        }).execute();

    }
    /**
     * Asks for confirmation and then either saves the EPC file only or saves it, reads it back and
     * posts it; every cancel or failure path re-enables confirm, and "no" restarts reading in
     * trigger modes.
     */
    private void sendData(){

        // 読み取りデータがない場合は送信処理を行わない
        if(mReadEpcHash.size()==0){
            Util.showCustomAlertDialog(this, "", getString(R.string.msg_no_read_tag),
                    view -> {
                        if(triggerModeType==1||triggerModeType==2){
                            startReadTags();
                        }
                        mBtnConfirm.setClickable(true);
                    } ,null);
            return;
        }

        // Auto-send path: save to file, then split the file name and post the EPCs it contains.
        if(autoSend){
            //移動出荷を確定し、\nデータを送信します。

            Util.showCustomAlertDialog(this, "",
                    "移動出荷を確定し、\nデータを送信します。\nよろしいですか？", getString(R.string.msg_jpn_yes),
                    view -> {
                        // Reading is stopped again in case a trigger restarted it while the dialog
                        // was open.
                        if(mIsStartReadTags){
                            stopReadTags(true,null);
                        }

                        //送信データをファイルに保存
                        new AsyncSaveInventoryDataSend(mContext, "移動出荷をデータ保存", new AsyncCallback(){
                            @Override
                            public void preExecute() {
                                showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                                // Confirm is re-enabled as soon as saving begins.
                                mBtnConfirm.setClickable(true);
                            }

                            @Override
                            public void postExecute(boolean result) {
                                File file;
                                // A false result means writeToFileSend failed; the user sees an
                                // error and nothing is sent.
                                if(!result){
                                    dismissProgress();
                                    Util.showCustomAlertDialog(ShippingRead.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011), null, null);
                                } else {
                                    // filePathEPC is set by writeToFileSend; when the save task
                                    // had nothing to write it stays empty and no request is made.
                                    if(filePathEPC.length()>0){
                                        file = new File(filePathEPC);
                                        String fileName = file.getName();

                                        //0:端末ロケーション, 1:サブロケーション, 2:日時, 3:ロケーションコード, 4:種別
                                        String[] splitFileName = fileName.split("_");
                                        String subLocationCode = splitFileName[1];
                                        String locationCodeSend = splitFileName[3];
                                        String type = splitFileName[4];

                                        // Only files tagged Shipping in the fifth field are sent.
                                        if(type.equals("Shipping")){
                                            //出荷データ送信
                                            ArrayList<String> sendBackUpEpc = new ArrayList<>();
                                            // The EPCs are read back from the saved file rather
                                            // than taken from memory, so the request carries
                                            // exactly what was stored.
                                            readFromFileSend(file.getPath(),sendBackUpEpc);

                                            String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
                                            // Posts to the AddShipmentRecords operation with the
                                            // sub-location and the target location code taken from
                                            // the file name.
                                            new AsyncHttpPostTaskSendEpcList(ShippingRead.this,"AddShipmentRecords", url, subLocationCode, sendBackUpEpc,locationCodeSend, new AsyncCallback() {
                                                @Override
                                                public void preExecute() {
                                                    showProgress(getResources().getString(R.string.msg_sending_to_server), getResources().getString(R.string.msg_please_wait));
                                                }

                                                @Override
                                                public void postExecute(boolean result) {
                                                    LogUtil.logOutput(mContext, Log.VERBOSE, "HttpSendDataTask Return Result:" + result);
                                                    dismissProgress();
                                                    if (result) {
                                                        // The file is deleted only after a successful send;
                                                        // on failure it stays on disk.
                                                        Util.deleteFile(file.getPath());
                                                        String resultDialog = getResources().getString(R.string.msg_senddata_success);
                                                        Util.showCustomAlertDialog(mContext, "", resultDialog,view1 -> {
                                                            //  送信成功
                                                            setResult(1001);
                                                            if (mIsStartReadTags) {
                                                                stopReadTags(false, () -> finish());
                                                            } else {
                                                                finish();
                                                            }
                                                        } , null);
                                                    } else {
                                                        String errorDialog = getResources().getString(R.string.msg_senddata_failure);
                                                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), errorDialog,view1 -> {
                                                            // 送信失敗
                                                            setResult(1001);
                                                            if (mIsStartReadTags) {
                                                                stopReadTags(false, () -> finish());
                                                            } else {
                                                                finish();
                                                            }
                                                        },null);
                                                    }
                                                }
                                                @Override
                                                public void postCancel() {
                                                }
                                            }).execute();
                                        }
                                    }
                                }
                            }
                            @Override
                            public void postCancel() {
                                dismissProgress();
                            }
                        }).execute();
                    },
                    getString(R.string.msg_jpn_no),
                    view -> {
                        mBtnConfirm.setClickable(true);
                        // 継続
                        if(triggerModeType==1||triggerModeType==2){
                            startReadTags();
                        }
                    }
            );

        } else {
            //移動出荷を確定し、\nデータを保存します。\nよろしいですか？
            Util.showCustomAlertDialog(this, "",
                    "移動出荷を確定し、\nデータを保存します。\nよろしいですか？", getString(R.string.msg_jpn_yes),
                    view ->
                            new AsyncSaveInventoryDataTask(mContext, "移動出荷をデータ保存", new AsyncCallback(){
                                @Override
                                public void preExecute() {
                                    showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                                }
                                @Override
                                public void postExecute(boolean result) {

                                    dismissProgress();
                                    // After a failed save the screen stays open and confirm is
                                    // usable again.
                                    if(!result){
                                        Util.showCustomAlertDialog(ShippingRead.this, getString(R.string.title_error), "移動出荷をデータの保存に失敗しました。", null, null);
                                        mBtnConfirm.setClickable(true);
                                    } else {
                                        // After a successful save the screen closes with result
                                        // 1001, stopping the reader first if it is still reading.
                                        Util.showCustomAlertDialog(ShippingRead.this, "", "保存しました。",view1 -> {
                                            //保存完了
                                            setResult(1001);
                                            if (mIsStartReadTags) {
                                                stopReadTags(false,()-> finish());
                                            } else {
                                                finish();
                                            }
                                        } , null);
                                    }
                                }
                                @Override
                                public void postCancel() {
                                    dismissProgress();
                                }
                            }).execute(), getString(R.string.msg_jpn_no),
                    view -> {
                        // Choosing no keeps the data and, in trigger modes, resumes reading
                        // stopped by the confirm handler.
                        mBtnConfirm.setClickable(true);
                        // 継続
                        if(triggerModeType==1||triggerModeType==2){
                            startReadTags();
                        }
                    }
            );
        }
    }


    @Override
    protected void onStart() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStart開始");
        super.onStart();
        // Registers this activity for reader connect and disconnect notifications.
        setListener(this);

        // Buttons stay disabled until the trigger mode is known; only non-trigger mode enables
        // them again.
        disableStartStopBtn();
        updateReadBtnState();
        // The connection work runs on its own thread; its outcome arrives through the trigger-mode
        // callback.
        deviceConnect();
        // A fresh SoundThread is started for each visible period because onStop ends the previous
        // one.
        mSoundThread = new SoundThread();
        mSoundThread.start();
        isShutdownThread = false;
        updateView();
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStart終了");
    }

    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStop処理開始");
        // Stopping without a dialog since the screen is going to the background.
        stopReadTags(false,null);

        try {
            // The flag ends the sound loop within one 100 ms sleep; join gives up after one
            // second.
            isShutdownThread = true;
            if(mSoundThread != null){
                mSoundThread.join(1000);
            }
        } catch (InterruptedException ignored) {
        }

        super.onStop();
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStop処理終了");
    }

    /**
     * 機器の戻るボタンが押されたときに呼び出される。
     */
    @Override
    public void onBackPressed() {
        // 戻るボタン
        mBtnReturn.callOnClick();
    }


    /**
     * Activityから戻った場合に呼び出される
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The detail screen edits the shared table in the application, so result code 1 means the
        // local view must be rebuilt from it.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1) {
            // 品番明細を削除して戻ってきた場合、画面にその内容を反映して、画面を更新する

            //背景テーブルを取得して反映させる
            mReadDataTable = ((MainApplication) getApplication()).getmShipmentDataHash();

            // Everything derived from the table is cleared before rebuilding, so removed items and
            // EPCs disappear.
            mShipmentDataList.clear();
            mListAdapter.clear();
            mReadEpcHash.clear();
            totalReadLogicalStock = 0;

            // Records that are null or have a read count of zero are left out of the list and the
            // total.
            for (String key : mReadDataTable.keySet()) {

                // 空または読取数0はスキップ
                if (mReadDataTable.get(key) == null || Objects.requireNonNull(mReadDataTable.get(key)).getReadCount() == 0) {
                    continue;
                }

                mShipmentDataList.add(mReadDataTable.get(key));
                totalReadLogicalStock += Objects.requireNonNull(mReadDataTable.get(key)).getReadCount();

                mListAdapter.addData(mReadDataTable.get(key),false);

                //EPC
                List<ShipmentEpcItems> epcItems = Objects.requireNonNull(mReadDataTable.get(key)).getEpcItemsList();
                for (ShipmentEpcItems item: epcItems){
                    // EPCs whose send flag is false are registered again so later reads of them
                    // count as duplicates.
                    if (!mReadEpcHash.contains(item.getEpcCode()) && !item.sendFlag){
                        mReadEpcHash.put(item.getEpcCode(), item.getItemCode());
                    }
                }
            }

            // The total shown is the sum of read counts over the kept records.
            String readCount = totalReadLogicalStock + "";
            mTvTotalReadCount.setText(readCount);

            // Reading restarts only if the user was reading when the detail screen opened and the
            // reader uses a trigger mode.
            if (data != null && ((data.getStringExtra("RESUME_TRIGGER") != null) && (triggerModeType == 1 || triggerModeType == 2))) {
                startReadTags();
            }

        }
    }


    @Override
    public void disconnectDevice(String title, String message, String detail) {
        //---- 切断された場合、タグ読取を中止する
        boolean isStartReadTags = mIsStartReadTags;
        // The reading state is captured before being cleared so the dialog below appears only when
        // reading was interrupted.
        mIsStartReadTags = false;
        isTriggerOn = false;
        isTriggerToggle = false;

        disableStartStopBtn();
        updateRadioWaveAnim();
        updateReadBtnState();

        // Receives whether reading was active when the link dropped.
        deviceDisConnect(isStartReadTags);

        //読取中に切断された場合のみダイアログを表示する
        if(isStartReadTags){
            // A disconnect while idle is silent; only one during reading shows the dialog.
            Util.showCustomAlertDialog(mContext, title,message, null, null);
        }
        dismissProgress2();
        LogUtil.logOutput(mContext, Log.VERBOSE, "RFID切断処理");
    }

    @Override
    public void connectOnline() {
        //--- 再接続時の処理

        LogUtil.logOutput(mContext, Log.VERBOSE, "connectOnline communicationMode=" +mLib.getCommunicationMode()+", isClaimed="+mLib.isClaimed());

        // Reconnects only in USB mode while the USB device is not claimed, using the same callback
        // as the first connection.
        if(
                mLib.getCommunicationMode()==TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()
                        && !mLib.isClaimed()) {
            LogUtil.logOutput(mContext, Log.VERBOSE, "try to connect USB");

            //----- USB接続処理 -----//
            deviceConnect("USB", mRFIDConnectedCallback);
        }

    }

    /**
     * Writes power, frequency, the settings of writeConfigToDevice2 and the read mode in that
     * order; a non-zero result from power, frequency or read mode stops the remaining writes, and
     * exceptions are only logged.
     */
    private void writeConfigToDevice(){
        try{
            LogUtil.logOutput(mContext, Log.VERBOSE, "棚卸業務RFIDリーダーに設定値を書き込み開始");
            int result;
            LogUtil.logOutput(mContext, Log.VERBOSE, "読取PWR設定値書込み");

            //値
            String pwr = mContext.getResources().getString(R.string.dft_value_shipment_out_power);
            String setPower = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_OUT_POWER", pwr);
            // The power picked in the output dialog (KEY_SHIPMENT_SET_OUT_POWER) wins; otherwise
            // the configured shipment power or its resource default is used.
            String setPowerValue = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_SET_OUT_POWER", "").length() > 0 ?
                    Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_SET_OUT_POWER", "") : setPower;

            // The stored text is converted to the value the reader expects before sending.
            int powerVal = RFIDCommonUtil.getOutPowerValue(mContext,  setPowerValue);
            result = mLib.setPower( powerVal,  (code_1, code_2) -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "setPower onCallback resultCode="+code_1 +", resultCodeExtended="+code_2);
            });
            LogUtil.logOutput(mContext, Log.VERBOSE, "setPower result="+result);
            if(!(result == 0)){
                return;
            }

            LogUtil.logOutput(mContext, Log.VERBOSE, "周波数設定値書込み");

            //値
            String frequency = mContext.getResources().getString(R.string.dft_value_frequency);
            frequency = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_FREQUENCY", frequency);

            // The frequency setting goes with the list of channels from
            // RFIDCommonUtil.getFrequencyList.
            int frequencyValue = RFIDCommonUtil.getFrequencyValue(mContext, frequency);
            ArrayList<Integer> doubleArrayList = RFIDCommonUtil.getFrequencyList(mContext);
            result = mLib.setFrequency( frequencyValue, doubleArrayList,  (code_1, code_2) -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "setFrequency onCallback resultCode="+code_1 +", resultCodeExtended="+code_2);
            });
            LogUtil.logOutput(mContext, Log.VERBOSE, "setFrequency result="+result);
            if(!(result == 0)){
                return;
            }

            //SessionID・FlagAB・アンテナ偏波・Q値を設定
            writeConfigToDevice2();

            LogUtil.logOutput(mContext, Log.VERBOSE, "読取モード設定値書込み");
            //値

            String readMode = mContext.getResources().getString(R.string.dft_value_mode_read);
            readMode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_MODE_SHIPMENT", readMode);

            // A read mode value of 0 skips the call; other values are written only if the reader
            // reports availability 2.
            int readModeValue = RFIDCommonUtil.getReadModeValue(mContext, readMode);
            //Fit機能：なし 以外
            if(readModeValue!=0){
                int availableTagReadMode = mLib.getIsAvailableTagReadMode();
                Log.d("","writeConfigToDevice:getIsAvailableTagReadMode available:"+availableTagReadMode);
                if(availableTagReadMode == 2){
                    // The value packs two digits: the ones digit is the first argument and the
                    // tens digit the second, so 21 sends 1 and 2.
                    result = mLib.setTagReadMode(readModeValue % 10,readModeValue/10, (code_1, code_2) -> {
                        LogUtil.logOutput(mContext, Log.VERBOSE, "setTagReadMode onCallback resultCode="+code_1 +", resultCodeExtended="+code_2);
                    });
                    LogUtil.logOutput(mContext, Log.VERBOSE, "setTagReadMode result="+result);
                    if(!(result == 0)){
                        return;
                    }
                }
            }

            LogUtil.logOutput(mContext, Log.VERBOSE, "読取業務RFIDリーダーに設定値を書き込み終了");

        }catch (Exception e){
            e.printStackTrace();
            //読取業務RFIDリーダー設定値書き込みエラー
            LogUtil.logOutput(mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /**
     * RFIDリーダーにSessionID・FlagAB・アンテナ偏波・Q値の設定を行う
     */
    private void writeConfigToDevice2(){
        // Writes session 0 and flag 1, then antenna polarization 0 for device names with the
        // checked prefix, then the Q value; a failing step ends the method and exceptions are only
        // logged.
        try{
            /*
            ・setSessionID
            ・setFlagAB
            ・setAntennaPolarization ※UF-3000シリーズのみ
            ・setQValue
             */

            LogUtil.logOutput(mContext, Log.VERBOSE, "棚卸差異詰めモード");

            LogUtil.logOutput(mContext, Log.VERBOSE, "SessionID設定値書込み");
            int result;

            //値
            LogUtil.logOutput(mContext, Log.VERBOSE, "sessionID val=" + 0);
            // Session ID is fixed at 0 here rather than read from preferences.
            result = mLib.setSessionID(0, (code_1, code_2) -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "setSessionID onCallback resultCode=" + code_1 + ", resultCodeExtended=" + code_2);
            });
            LogUtil.logOutput(mContext, Log.VERBOSE, "setSessionID result=" + result);
            //設定値確認
            if (!(result == 0)) {
                return;
            }
            // Flag AB is fixed at 1.
            result = mLib.setFlagAB(1, (code_1, code_2) -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "setFlagAB onCallback resultCode=" + code_1 + ", resultCodeExtended=" + code_2);
            });
            LogUtil.logOutput(mContext, Log.VERBOSE, "setFlagAB result="+result);

            //設定値確認
            if(!(result == 0)){
                return;
            }

            //------ UF-3000シリーズのみAntennaPolarizationの設定値を行う ------//
            if(Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_NAME", "UF-3000").startsWith("UF-3000")) {
                //値
                LogUtil.logOutput(mContext, Log.VERBOSE, "antennaPolarization val=" + 0);
                // Polarization is written only for device names matching the prefix check; other
                // readers skip this step.
                result = mLib.setAntennaPolarization(0, (code_1, code_2) -> {
                    LogUtil.logOutput(mContext, Log.VERBOSE, "setAntennaPolarization onCallback resultCode=" + code_1 + ", resultCodeExtended=" + code_2);
                });
                LogUtil.logOutput(mContext, Log.VERBOSE, "setAntennaPolarization result=" +result);
                //設定値確認
                if (!(result == 0)) {
                    return;
                }
            }

            LogUtil.logOutput(mContext, Log.VERBOSE, "Q値設定値書込み");

            //値
            String qValue = Objects.requireNonNull(mContext).getResources().getString(R.string.dft_value_shipment_q_value);
            qValue= Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_Q_VALUE", qValue);
            int qValueValue = RFIDCommonUtil.getQValue(mContext, qValue);
            LogUtil.logOutput(mContext, Log.VERBOSE, "qValue="+qValueValue);

            result = mLib.setQValue( qValueValue,  (code_1, code_2) -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "setQValue onCallback resultCode="+code_1 +", resultCodeExtended="+code_2);
            });
            LogUtil.logOutput(mContext, Log.VERBOSE, "setPower result="+result);

        }catch (Exception e){
            e.printStackTrace();
            //読取業務RFIDリーダー設定値書き込みエラー
            LogUtil.logOutput(mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    //Callback
    private interface MyCallback{
        /**
         * Run when stopping has finished or failed, letting callers chain finish() or a send after
         * the reader is idle.
         */
        void done();
    }

    /**
     * タグの読み取りを停止する
     * @param isShowErrorDialog エラー時処理エラーダイアログを表示するかどうか。onPauseなどのダイアログを表示したくない場合はfalse を指定する
     * @param callback  実行結果に関わらず必ずコールバック
     */
    private void stopReadTags(boolean isShowErrorDialog, MyCallback callback){
        // Stops reading and calls the callback exactly once when already stopped; when the stop is
        // requested, the flag, progress and buttons are reset in the completion callback.
        LogUtil.logOutput(mContext, Log.VERBOSE, "リード停止処理開始");

        // Pending beeps are dropped so no sound plays after the user stops.
        if (mSoundQueues.size() > 0) {
            mSoundQueues.clear();
        }

        // Already stopped: the callback runs at once so callers can always rely on it.
        if(!mIsStartReadTags){
            LogUtil.logOutput(mContext,Log.VERBOSE,"already stop reading.");
            if(callback!=null)callback.done();
            return;
        }

        LogUtil.logOutput(mContext, Log.VERBOSE, "check trigger mode and remove trigger callback start");
        // Trigger monitoring is stopped first so a press arriving during the stop cannot bring the
        // animation back.
        if(triggerModeType==1 || triggerModeType==2){
            //トリガー状態解除
            mLib.stopMonitoringTriggerSwState(() -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "stopMonitoringTriggerSwState callback");

                isTriggerOn = false;

                updateRadioWaveAnim();
            });
        }
        LogUtil.logOutput(mContext, Log.VERBOSE, "check trigger mode and remove trigger callback end");

        // mIsStartReadTags is cleared only inside the completion callback, after the reader
        // reports back.
        int result = mLib.stopReadTags((resultCode, resultCodeExtended) -> {
            LogUtil.logOutput(mContext,Log.VERBOSE,"stopReadTags callback resultCode="+resultCode+", resultCodeExtended="+resultCodeExtended);
            if(resultCode != 0 && isShowErrorDialog){
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error),getString(R.string.message_processfailed_stopReadTags),null,null);
            }

            mIsStartReadTags = false;

            if(callback!=null)callback.done();

            dismissProgress2();
            updateRadioWaveAnim();
            updateReadBtnState();
        });
        LogUtil.logOutput(mContext, Log.VERBOSE, "stopReadTags result="+result);


        // A non-zero immediate result means the request was refused; the callback runs here and
        // mIsStartReadTags keeps its value.
        if(result!=0){
            LogUtil.logOutput(mContext,1,getString(R.string.message_processfailed_stopReadTags));

            if(isShowErrorDialog){
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_stopReadTags),null,null);
            }
            if(callback!=null)callback.done();
            dismissProgress2();
        }

    }

    /** DataEvent イベント */
    private final DataEventHandler mDataEvent = new DataEventHandler() {
        // Processes each batch of tags from the reader: skips known EPCs, enforces the 1000-EPC
        // limit, converts to JAN, applies the master check, merges into the JAN records and queues
        // one sound per accepted EPC.
        @Override
        public void onEvent(HashMap<String, TagPack> data) {

            // Sounds still queued from the previous batch are discarded so beeps follow the newest
            // reads.
            if (mSoundQueues.size() > 0) {
                mSoundQueues.clear();
            }

            for (Map.Entry<String, TagPack> e : data.entrySet()){
                String key = e.getKey();

                //Epcが読み取り済みの場合はスキップ
                //無い場合は処理実施
                if (!mReadEpcHash.containsKey(key)){

                    // The check runs before adding, so 1000 EPCs are accepted; the next unseen EPC
                    // sets isOverMax, stops reading, shows the error and ends the batch.
                    if (MAX_COUNT_SHIPPING <= mReadEpcHash.size()) {
                        isOverMax = true;
                    }

                    if(isOverMax){
                        //読み取り停止処理
                        stopReadTags(false, null);
                        Util.showCustomAlertDialog(ShippingRead.this, getString(R.string.title_error), getString(R.string.err_shipment_msg_006), null, null);
                        break;
                    }

                    String epcCd = key;
                    // Tags that do not convert are skipped and not recorded, so they are examined
                    // again on every later read.
                    String janCode = epcConverter.epc2JanCode(epcCd);
                    if(janCode == null) continue;

                    //読取一覧のEPCアイテムを作成
                    ShipmentEpcItems epcItem = new ShipmentEpcItems();
                    epcItem.setItemCode(janCode);
                    epcItem.setEpcCode(epcCd);
                    epcItem.setSendFlag(false);

                    //マスター転記
                    ItemMasterItems itemMaster = DAOItemMaster.getItemMaster(mContext, mBaseCode, janCode);
                    if(itemMaster!=null && (itemMaster.getManageCode() != null)){
                        epcItem.setManageCode(itemMaster.getManageCode());
                    } else {
                        epcItem.setManageCode("JAN: "+ janCode);
                    }

                    ShipmentShijiItems recordsItems;

                    //マスタチェックなし、またはマスタに存在する場合のみ追加する
                    if(!itemMasterCheck || itemMaster!=null){
                        //EPCを読取済みに追加
                        mReadEpcHash.put(key, janCode);

                        // An existing record for this JAN gets the EPC appended and its count
                        // raised; otherwise a new record is created.
                        if(mReadDataTable.containsKey(janCode)){
                            //読み取り済みの場合
                            recordsItems = mReadDataTable.get(janCode);

                            if(recordsItems==null){
                                continue;
                            }

                            List<ShipmentEpcItems> epcList = recordsItems.getEpcItemsList();

                            boolean containList = false;
                            //EPC一覧を検索
                            for(int i = 0; i<=epcList.size()-1;i++) {
                                if(epcList.get(i).getEpcCode().equalsIgnoreCase(epcItem.epcCode)){
                                    containList = true;
                                    break;
                                }
                            }
                            //すでに読み取った内容だったらスキップ
                            if(containList){continue;}

                            recordsItems.getEpcItemsList().add(epcItem);
                            // The record's count grows by one per new EPC; the total label is
                            // updated on the UI thread below.
                            recordsItems.readCount=recordsItems.getReadCount()+1;

                            // The read JAN's row is swapped to position 0 so the latest item
                            // appears at the top of the list.
                            runOnUiThread(() -> {
                                String tmp;
                                //読み取った品番をリストの先頭へ移動
                                for(int i = 0; i< mListAdapter.getListSwap().size();i++){
                                    if(mListAdapter.getListSwap().get(i).getItemCode().equals(janCode)){
                                        Collections.swap(mListAdapter.getListSwap(),i,0);
                                        break;
                                    }
                                }
                                mListAdapter.notifyDataSetChanged();

                                totalReadLogicalStock++;
                                tmp = totalReadLogicalStock + "";
                                mTvTotalReadCount.setText(tmp);
                            });


                        } else {
                            //新規で読み取り場合
                            recordsItems = new ShipmentShijiItems();

                            // A final copy of the new record for use inside the UI-thread lambda.
                            final ShipmentShijiItems tempData = recordsItems;
                            // The item name is looked up from the master data by JAN code.
                            recordsItems.setItemName(DAOMasterUpdate.getItemName
                                    (ShippingRead.this, epcItem.getItemCode()));
                            recordsItems.setItemCode(epcItem.getItemCode());
                            recordsItems.setManageCode(epcItem.getManageCode());


                            recordsItems.epcItemsList = new ArrayList<>();
                            recordsItems.epcItemsList.add(epcItem);
                            recordsItems.setReadCount(1);

                            // Entering the record in the shared table makes it visible to the
                            // detail screen through the application.
                            mReadDataTable.put(janCode,recordsItems);

                            mShipmentDataList.add(recordsItems);
                            runOnUiThread(() -> {

                                mListAdapter.addData(tempData, true);

                                totalReadLogicalStock++;

                                String tmp = totalReadLogicalStock + "";
                                mTvTotalReadCount.setText(tmp);
                            });
                        }
                        // Counts accepted EPCs only, including ones whose JAN already had a
                        // record.
                        mReadCount++;

                        // One queue entry per accepted EPC; SoundThread plays at most one sound
                        // per 100 ms.
                        if (!mSoundQueues.offer(new SoundQueue())) {
                            LogUtil.logOutput(mContext, 0, "sound queuing failed.");
                        }
                        updateView();
                    }
                }
            }

            // Data events are enabled again after each batch so the next batch is delivered.
            RFIDBaseActivity.mLib.setDataEventEnabled(true);
        }
    };


    /** RFIDリーダー接続後のコールバック */
    final RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {

        // Runs after a connection started by connectUsb or deviceConnect(String, ...) succeeds:
        // settings are written first, then the trigger mode chooses manual or automatic reading.
        @Override
        public void onConnected() {
            LogUtil.logOutput(mContext, Log.VERBOSE, "デバイス接続完了");

            //設定値を書き込み
            writeConfigToDevice();

            //トリガーモードによる分岐
            final int[] triggerMode = new int[1];
            // The one-element array lets the lambda store the mode in a local variable.
            mLib.getTriggerSwMode((mode, resultCode, resultCodeExtended) -> {
                //mode 3:コマンド（非トリガー） 2:トグル 1:ボリューム 0:未サポート

                triggerMode[0] = mode;

                // Mode 3 enables the buttons for manual start and stop; mode 2 resets the toggle
                // and starts reading; any other value, 0 included, is handled as volume mode.
                if(triggerMode[0] ==3){
                    //トリガーモード未サポート(非トリガーモード)
                    triggerModeType = 3;
                    enableStartStopBtn();

                } else if(triggerMode[0] ==2){
                    //TOGGLEモードの場合
                    isTriggerToggle = false;
                    triggerModeType = 2;
                    disableStartStopBtn();
                    startReadTags();

                } else {
                    //VOLUMEモードの場合
                    triggerModeType = 1;
                    disableStartStopBtn();
                    startReadTags();
                }

            });
        }
    };


    /** 読取開始処理を開始します。 */
    private void startReadTags() {
        // Adds the read and logical stock counts of items with positive logical stock to the check
        // totals on every start.
        for (int i=0;i<mShipmentDataList.size();i++){
            if (mShipmentDataList.get(i).getLogicalStockCount()>0){
                totalReadLogicalStockCheck += mShipmentDataList.get(i).getReadCount();
                totalCountLogicalStockCheck += mShipmentDataList.get(i).getLogicalStockCount();
            }
        }

        //------ 設定値を書き込み ------//
        writeConfigToDevice2();

        LogUtil.logOutput(mContext, Log.VERBOSE, "RFID継続読取モード処理開始");

        //-------- 読取処理開始、読取のためのコマンド(メッセージ)
        if (mIsStartReadTags) {
            LogUtil.logOutput(mContext,Log.VERBOSE,"already start read tag..");
        }

        // A first result of 0 or 151 counts as success; any other code leads to exactly one retry,
        // which must return 0.
        int result = mLib.startReadTags("00000000", "00000000", -1, mDataEvent, mErrorEventInventory);
        LogUtil.logOutput(mContext, Log.VERBOSE, "startReadTags result="+result);

        if (!(result==0 || result == 151)) {
            //失敗した場合は一度リトライする
            result = mLib.startReadTags("00000000", "00000000", -1, mDataEvent, mErrorEventInventory);

            if(result!=0){
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_startReadTags),null,null);
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_startReadTags));
                return;
            }
        }

        //-------- Event設定
        result = mLib.setDataEventEnabled(true);
        LogUtil.logOutput(mContext, Log.VERBOSE, "setDataEventEnabled result="+result);
        if(result!=0){
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_setDataEventEnabled),null,null);
            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDataEventEnabled));
            return;
        }

        // The reading flag is set only after both startReadTags and event enabling succeeded; the
        // failure paths return before this.
        mIsStartReadTags = true;

        LogUtil.logOutput(mContext, Log.VERBOSE, "RFID読取モード読取開始成功");

        // In trigger modes the button state is polled with interval 200 and reported to
        // getmTriggerEventHandler.
        if(triggerModeType==1 || triggerModeType==2){
            //~トリガーモードの処理~//
            //ボリューム・トグル(トリガーボタンの状態を監視する)
            mLib.startMonitoringTriggerSwState(200, getmTriggerEventHandler, (code_1, code_2) -> {
                LogUtil.logOutput(mContext, 0, "Trigger ErrorEventHandler onEvent resultCode="+code_1+", resultCodeExtended="+code_2);
            });
        }

        //ステータス更新
        updateRadioWaveAnim();
        updateReadBtnState();
    }

    /** 読取中は停止ボタンを、停止中は再開ボタンを表示する。 */
    private void updateReadBtnState() {
        // Posted to the UI thread because reader callbacks also call this method.
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "updateReadBtnState start");
             if (mIsStartReadTags) {
                mBtnReadStart.setVisibility(View.GONE);
                mBtnReadStop.setVisibility(View.VISIBLE);
            } else {
                mBtnReadStart.setVisibility(View.VISIBLE);
                mBtnReadStop.setVisibility(View.GONE);
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "updateReadBtnState end");
        });
    }
    /** 電波アニメを状況に応じて表示/非表示にする。(表示の場合は明るさも変更) */

    private void updateRadioWaveAnim() {
        // The icon is shown when reading in non-trigger mode, when reading with the toggle on in
        // toggle mode, or when reading with the trigger held in volume mode; in every other case,
        // including no connection, it is hidden.
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "updateRadioWaveAnim start");

                if(triggerModeType==3){
                    if (mIsStartReadTags) {
                        mImgRfid.setVisibility(View.VISIBLE);
                        mBtnOutPut.setEnabled(false);
                        mBtnReturn.setEnabled(false);
                        mBtnReturn.setAlpha(0.5f);
                        // Starting the animation closes the power and location dialogs so they
                        // cannot be changed during reading.
                        if(exitDlgTriggerMode!=null){
                            exitDlgTriggerMode.dismiss();//ダイアログを消す
                            exitDlgTriggerMode = null;
                        }
                        if(exitDlg !=null){
                            exitDlg.dismiss();
                            exitDlg = null;
                        }
                        // The blinking step is scheduled 500 ms later on the shared interval
                        // handler.
                        mIntervalHander.postDelayed(mIntervalRunn, 500);
                    } else {
                        //アニメーションフラグを初期化
                        if(mIntervalHander!=null && mIntervalRunn!=null){
                            // Hiding cancels the pending blink step and resets the animation flag
                            // to 1, so the next start begins from the same frame.
                            mIntervalHander.removeCallbacks(mIntervalRunn);
                        }
                        mAnimFlag = 1;
                        mImgRfid.setVisibility(View.GONE);
                        mBtnOutPut.setEnabled(true);
                        mBtnReturn.setEnabled(true);
                        mBtnReturn.setAlpha(1f);
                    }
                } else if(triggerModeType==2){
                    //トリガーモード(トグルタイプ)
                    if (isTriggerToggle && mIsStartReadTags) {
                        mImgRfid.setVisibility(View.VISIBLE);
                        mBtnOutPut.setEnabled(false);
                        mBtnReturn.setEnabled(false);
                        mBtnReturn.setAlpha(0.5f);
                        if(exitDlgTriggerMode!=null){
                            exitDlgTriggerMode.dismiss();//ダイアログを消す
                            exitDlgTriggerMode = null;
                        }
                        if(exitDlg !=null){
                            exitDlg.dismiss();
                            exitDlg = null;
                        }
                        mIntervalHander.postDelayed(mIntervalRunn, 500);
                    } else {
                        //アニメーションフラグを初期化
                        if(mIntervalHander!=null && mIntervalRunn!=null){
                            mIntervalHander.removeCallbacks(mIntervalRunn);
                        }
                        mAnimFlag = 1;
                        mImgRfid.setVisibility(View.GONE);
                        mBtnOutPut.setEnabled(true);
                        mBtnReturn.setEnabled(true);
                        mBtnReturn.setAlpha(1f);
                    }
                } else if(triggerModeType==1){
                    //トリガーモード(ボリュームタイプ)
                    if(isTriggerOn && mIsStartReadTags){
                        mImgRfid.setVisibility(View.VISIBLE);
                        mBtnOutPut.setEnabled(false);
                        mBtnReturn.setEnabled(false);
                        mBtnReturn.setAlpha(0.5f);

                        if(exitDlgTriggerMode!=null){
                            //ダイアログを消す
                            exitDlgTriggerMode.dismiss();
                            exitDlgTriggerMode = null;
                        }

                        if(exitDlg !=null){
                            exitDlg.dismiss();
                            exitDlg = null;
                        }

                        mIntervalHander.postDelayed(mIntervalRunn, 500);
                    } else {
                        //アニメーションフラグを初期化
                        if(mIntervalHander!=null && mIntervalRunn!=null){
                            mIntervalHander.removeCallbacks(mIntervalRunn);
                        }
                        mAnimFlag = 1;
                        mImgRfid.setVisibility(View.GONE);
                        mBtnOutPut.setEnabled(true);
                        mBtnReturn.setEnabled(true);
                        mBtnReturn.setAlpha(1f);
                    }
                }else{
                    //未接続の場合
                    //アニメーションフラグを初期化
                    if(mIntervalHander!=null && mIntervalRunn!=null){
                        mIntervalHander.removeCallbacks(mIntervalRunn);
                    }
                    mAnimFlag = 1;

                    mImgRfid.setVisibility(View.GONE);
                    mBtnReturn.setEnabled(true);
                    mBtnReturn.setAlpha(1f);
                    mBtnOutPut.setEnabled(true);
                }

            LogUtil.logOutput(mContext, Log.VERBOSE, "updateRadioWaveAnim end");
        });
    }

    /**
     * 再開ボタンと中断ボタンを有効化する。
     */
    private void enableStartStopBtn(){
        // Used only in non-trigger mode, where the user controls reading with these buttons.
        this.runOnUiThread(() -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "enableStartStopBtn start");
            //読取再開ボタン
            mBtnReadStart.setEnabled(true);
            //読取停止ボタン
            mBtnReadStop.setEnabled(true);
            LogUtil.logOutput(mContext, Log.VERBOSE, "enableStartStopBtn stop");
        });
    }

    /**
     * 再開ボタンと中断ボタンを無効化する。
     */
    private void disableStartStopBtn(){
        // Applied in trigger modes and while the connection state is being decided.
        this.runOnUiThread(() -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "disableStartStopBtn start");
            //読取再開ボタン
            mBtnReadStart.setEnabled(false);
            //読取停止ボタン
            mBtnReadStop.setEnabled(false);
            LogUtil.logOutput(mContext, Log.VERBOSE, "disableStartStopBtn stop");
        });
    }

    /**
     * RFIDリーダーへの接続処理を行う
     */
    private void deviceConnect() {

        // 接続処理は別スレッドで行う
        new Thread(() -> {
            // Runs on a worker thread; any failure, including the deliberate throws below, ends in
            // the catch and is logged.
            try{

                // Waits up to 10 times 500 ms, about five seconds, for either state to become 1
                // before deciding how to connect.
                int retryCount = 10;
                while (!(mLib.getConnectionState() == 1 ||
                        mLib.getState() == 1 )){
                    //接続状態ではない。
                    if(retryCount>0){
                        LogUtil.logOutput(mContext,Log.VERBOSE,"device already opened. so retry:"+retryCount);
                        //遅延させてリトライする。
                        retryCount--;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    break;
                }

                // An already connected and enabled reader gets settings and a trigger-mode query
                // directly, without a new connection.
                if(mLib.getConnectionState() == 1){
                    if(mLib.isDeviceEnabled()){
                        //------ 設定値を書き込み ------//
                        writeConfigToDevice();

                        //トリガータイプの判定および処理を実施
                        final int[] triggerMode = new int[1];
                        mLib.getTriggerSwMode((mode, resultCode, resultCodeExtended) -> {
                            //mode 3:コマンド（非トリガー） 2:トグル 1:ボリューム 0:未サポート

                            triggerMode[0] = mode;

                            if(triggerMode[0] ==3){
                                //トリガーモード未サポート(非トリガーモード)
                                triggerModeType = 3;
                                enableStartStopBtn();
                            } else if(triggerMode[0] ==2){
                                //TOGGLEモードの場合
                                //checkStartDetail は読取中に品番明細へ遷移した場合にtrueになる。
                                if (!checkStartDetail) {
                                    isTriggerToggle = false;
                                    triggerModeType = 2;
                                    disableStartStopBtn();
                                    startReadTags();
                                }
                                checkStartDetail = false;

                            } else {
                                //VOLUMEモードの場合
                                triggerModeType = 1;
                                disableStartStopBtn();
                                startReadTags();
                            }
                        });
                    }
                }
                else if (mDeviceName.startsWith("UF-3000") && existsUsbDevice()) {
                    //usb接続の場合はUSB接続
                    connectUsb(mRFIDConnectedCallback);
                } else {
                    // Device names with the checked prefix and no USB device report error 304;
                    // other devices connect to the first paired Bluetooth address.
                    if(mDeviceName.startsWith("UF-3000")){
                        mConnectedString = null;
                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード:304\nリーダーに接続できませんでした\n確認コード: 0-0", null, null);

                    } else {
                        if(mLib.getBluetoothList(mAdressArray)!=0){
                            Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.message_processfailed_getBluetoothList),null,null);
                            LogUtil.logOutput(mContext,1,getString(R.string.message_processfailed_getBluetoothList));
                            // The throw skips the connect call and goes to the catch, which logs
                            // the failure.
                            throw new Exception();
                        }

                        if (mAdressArray.size() > 0) {
                            mConnectedString = mAdressArray.get(0);
                        } else {
                            Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.msg_not_pairing ),null,null);
                            LogUtil.logOutput(mContext,1,getString(R.string.msg_not_pairing));
                            throw new Exception();
                        }
                    }

                    //接続先へ接続する
                    deviceConnect(mConnectedString, mRFIDConnectedCallback);
                }

            }catch (Exception e){
                LogUtil.logOutput(mContext, 0, "deviceConnectエラー");
                LogUtil.logOutput(mContext, 0, e.getMessage());
            }
        }).start();

    }
    /**
     * デバイスの縦横幅を取得する
     */
    private void getScreenSize() {
        // Width and height are read into locals; only the density is kept in dpi.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        dpi = this.getResources().getDisplayMetrics().densityDpi;
    }

    //送信データファイル
    private boolean writeToFileSend(String filename, ArrayList<String> epcCodes) {
        //epcCodes 送信データを保存するリスト
        //filename　ファイル名

        File file = new File(mApp.getDataPath(), filename);

        // The file is opened in append mode, so a second save under the same name adds to the
        // existing content.
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

            for (int i = 0; i < epcCodes.size(); i++) {
                // EPCs are written in upper case, one per line with no newline after the last; a
                // list a1, b2 becomes "A1\nB2".
                bufferedWriter.write(epcCodes.get(i).toUpperCase());

                if (i != epcCodes.size() - 1) {
                    bufferedWriter.newLine();
                }
            }

            // The path is recorded for the send step in sendData, which splits its name and
            // deletes the file after a successful post.
            filePathEPC = file.getPath();

            bufferedWriter.flush();
            fileOutputStream.flush();
            bufferedWriter.close();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Appends each line of the file to epcList; a missing or unreadable file is logged and leaves
     * the list with whatever was read so far.
     */
    private void readFromFileSend(String pathFileName, List<String> epcList) {

        try {
            InputStream inputStream = new FileInputStream(pathFileName);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = bufferedReader.readLine();

            while ( receiveString != null ) {
                epcList.add(receiveString);
                receiveString = bufferedReader.readLine();
            }

            inputStream.close();
        }
        catch (FileNotFoundException e) {
            Log.e("activity", "File not found: " + e);
        }
        catch (IOException e) {
            Log.e("activity", "Can not read file: " + e);
        }
    }

    /**
     * Builds the low, middle and high power choice dialog on the main thread; picking an option
     * saves it to preferences at once, and OK passes the chosen label to the listener.
     */
    private void showCustomInputDialog(Context context, View.OnClickListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // 読取開始時に閉じられるようにフィールドに保持する
            exitDlgTriggerMode = builder.create();
            exitDlgTriggerMode.setCanceledOnTouchOutside(false);
            exitDlgTriggerMode.setCancelable(false);
            exitDlgTriggerMode.getWindow().setBackgroundDrawableResource(R.color.transparent);
            exitDlgTriggerMode.show();
            final Window window = exitDlgTriggerMode.getWindow();
            window.setContentView(R.layout.custom_dialog_select_shipping);

            RadioButton radioLow = window.findViewById(R.id.btn_item_min);
            RadioButton radioMid = window.findViewById(R.id.btn_item_current);
            RadioButton radioHigh = window.findViewById(R.id.btn_item_max);

            TextView tvLow = window.findViewById(R.id.tvMin);
            TextView tvMid = window.findViewById(R.id.tvCurrent);
            TextView tvHigh = window.findViewById(R.id.tvMax);

            String pwrLow = "";
            String pwrMid = "";
            String pwrHigh = "";
            String deviceName = Util.getSharedPreferences(
                    context,
                    "SECTION_RFID",
                    "KEY_DEVICE_NAME",
                    "UF-3000"
            );

            // The device name chooses the resource defaults for low and high power; middle always
            // uses the shipment power setting. An unlisted name leaves all three as empty strings.
            switch (deviceName) {
                //out:19
                case "UF-2200-HMB-R":
                case "UF-3000-HMQ-S":
                case "UF-2200-HM-R":

                    pwrLow = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MIN_POWER",
                            getString(R.string.dft_value_shipment_min_out_power19)
                    );
                    pwrHigh = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MAX_POWER",
                            getString(R.string.dft_value_shipment_max_out_power19)
                    );
                    pwrMid = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_OUT_POWER",
                            getString(R.string.dft_value_shipment_out_power)
                    );

                    break;
                case "UF-3000-HLQ-S":
                case "UF-3000-HRQ-S":
                case "UF-3000-HR-S":
                case "UF-2200-HLB-R":
                case "UF-2200-HRB-R":

                    pwrLow = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MIN_POWER",
                            getString(R.string.dft_value_shipment_min_out_power)
                    );
                    pwrHigh = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MAX_POWER",
                            getString(R.string.dft_value_shipment_max_out_power)
                    );
                    pwrMid = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_OUT_POWER",
                            getString(R.string.dft_value_shipment_out_power)
                    );

                    break;

                case "UF-3000-HL-S":

                    pwrLow = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MIN_POWER",
                            getString(R.string.dft_value_shipment_min_out_power)
                    );
                    pwrHigh = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MAX_POWER",
                            getString(R.string.dft_value_shipment_max_out_power)
                    );
                    pwrMid = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_OUT_POWER",
                            getString(R.string.dft_value_shipment_out_power)
                    );
                    break;

                case "UF-3000-HM-S":

                    pwrLow = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MIN_POWER",
                            getString(R.string.dft_value_shipment_min_out_power21)
                    );
                    pwrHigh = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MAX_POWER",
                            getString(R.string.dft_value_shipment_max_out_power21)
                    );
                    pwrMid = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_OUT_POWER",
                            getString(R.string.dft_value_shipment_out_power)
                    );
                    break;

                case "UF-2200-HL-R":
                case "UF-2200-HR-R":

                    pwrLow = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MIN_POWER",
                            getString(R.string.dft_value_shipment_min_out_power26)
                    );
                    pwrHigh = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MAX_POWER",
                            getString(R.string.dft_value_shipment_max_out_power26)
                    );
                    pwrMid = Util.getSharedPreferences(
                            context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_OUT_POWER",
                            getString(R.string.dft_value_shipment_out_power)
                    );
                    break;
            }

            final AlertDialog dlg = exitDlgTriggerMode;

            tvLow.setText("低\n" + pwrLow);
            tvMid.setText("中\n" + pwrMid);
            tvHigh.setText("高\n" + pwrHigh);

            // Low is checked first as a baseline; the checks below then select the final option.
            radioLow.setChecked(true);
            radioMid.setChecked(false);
            radioHigh.setChecked(false);
            // 設定済みの出力値があればそれを、なければ既定の出力値を選択状態にする
            if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_SET_OUT_POWER", "").length() > 0) {
                if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_SET_OUT_POWER", "").equals(pwrLow)) {
                    radioLow.setChecked(true);
                    radioMid.setChecked(false);
                    radioHigh.setChecked(false);
                } else if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_SET_OUT_POWER", "").equals(pwrMid)) {
                    radioLow.setChecked(false);
                    radioMid.setChecked(true);
                    radioHigh.setChecked(false);
                } else if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_SET_OUT_POWER", "").equals(pwrHigh)) {
                    radioLow.setChecked(false);
                    radioMid.setChecked(false);
                    radioHigh.setChecked(true);
                } else {
                    radioLow.setChecked(false);
                    radioMid.setChecked(true);
                    radioHigh.setChecked(false);
                }
            } else {
                if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_OUT_POWER", "").equals(pwrLow)) {
                    radioLow.setChecked(true);
                    radioMid.setChecked(false);
                    radioHigh.setChecked(false);
                } else if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_OUT_POWER", "").equals(pwrMid)) {
                    radioLow.setChecked(false);
                    radioMid.setChecked(true);
                    radioHigh.setChecked(false);
                } else if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_OUT_POWER", "").equals(pwrHigh)) {
                    radioLow.setChecked(false);
                    radioMid.setChecked(false);
                    radioHigh.setChecked(true);
                } else {
                    radioLow.setChecked(false);
                    radioMid.setChecked(true);
                    radioHigh.setChecked(false);
                }
            }

            // Final copies for the listeners, which are attached only after the initial selection
            // so it writes nothing.
            final String setPwrLow = pwrLow;
            final String setPwrMid = pwrMid;
            final String setPwrHigh = pwrHigh;

            // Each listener keeps exactly one button checked: checking one clears the others and
            // saves its value, and unchecking the last checked one checks it again.
            radioLow.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    radioMid.setChecked(false);
                    radioHigh.setChecked(false);
                    Util.setSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_SET_OUT_POWER", setPwrLow);
                } else {
                    if (!radioMid.isChecked() && !radioHigh.isChecked()) {
                        radioLow.setChecked(true);
                    }
                }
            });

            radioMid.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    radioLow.setChecked(false);
                    radioHigh.setChecked(false);
                    Util.setSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_SET_OUT_POWER", setPwrMid);
                } else {
                    if (!radioLow.isChecked() && !radioHigh.isChecked()) {
                        radioMid.setChecked(true);
                    }
                }
            });

            radioHigh.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    radioLow.setChecked(false);
                    radioMid.setChecked(false);
                    Util.setSharedPreferences(mContext, "SECTION_RFID", "KEY_SHIPMENT_SET_OUT_POWER", setPwrHigh);
                } else {
                    if (!radioLow.isChecked() && !radioMid.isChecked()) {
                        radioHigh.setChecked(true);
                    }
                }
            });

            // OK clears the field before dismissing so updateRadioWaveAnim does not dismiss the
            // dialog again.
            Button ok = window.findViewById(R.id.btn_ok);
            ok.setOnClickListener(v -> {

                exitDlgTriggerMode = null;
                dlg.dismiss();

                // The chosen label, such as "低\n" plus its value, is put in the view's tag; the
                // listener from initButton ignores the view and reads the saved preference.
                if (radioLow.isChecked()) {
                    v.setTag(tvLow.getText().toString());
                } else if (radioMid.isChecked()) {
                    v.setTag(tvMid.getText().toString());
                } else {
                    v.setTag(tvHigh.getText().toString());
                }
                listener.onClick(v);
            });
        });
    }

    public void updateView() {
    }

    /**
     * Polls the queue every 100 ms and plays one sound per entry while reading; when reading has
     * stopped, it discards the rest of the queue instead.
     */
    private class SoundThread extends Thread{
        @Override
        public void run() {
            LogUtil.logOutput(mContext, Log.VERBOSE, "SoundThread start");
            while (!isShutdownThread) {
                if (mSoundQueues.size() > 0) {
                    SoundQueue soundQueue = mSoundQueues.poll();
                    if (soundQueue != null) {
                        if (mIsStartReadTags) {
                            // Entries flagged as errors play the error sound; mDataEvent only
                            // queues plain entries.
                            if (!soundQueue.isError()) {
                                mSoundUtil.playReadSound();
                            } else {
                                mSoundUtil.playReadErrorSound();
                            }
                        } else {
                            mSoundQueues.clear();
                        }
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "SoundThread end");
        }
    }

    /**
     * Posts the EPC list in SOAP requests of at most 1000 EPCs each, on a background thread, and
     * reports one boolean through AsyncCallback.
     */
    private class AsyncHttpPostTaskSendEpcList extends AsyncTask<Void, Void, Boolean> {

        private final Context mContext;
        private final String mUrl;
        private final String mSubLocationCode;
        private final AsyncCallback mCallback;
        private final String mApiName;
        private final List<String> mEpcList;
        private final String mLocationCodeSend;

        /**
         * proc names the SOAP operation and becomes both the body element name and the prefix of
         * log messages.
         */
        public AsyncHttpPostTaskSendEpcList(Context context, String proc, String url, String subLocationCode, List<String> mEpcList, String locationCodeSend, AsyncCallback callBack) {
            mContext = context;
            mUrl = url;
            mSubLocationCode = subLocationCode;
            mCallback = callBack;
            mApiName = proc;
            this.mEpcList = mEpcList;
            this.mLocationCodeSend = locationCodeSend;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPreExecute start");
            if (mCallback != null) {
                mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPreExecute end");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground start");

            //データ作成

            //テナントコード
            String TenantCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
            //端末ロケーション
            String TerminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");

            //現在時刻を取得
            Date nowDate = new Date();
            //UpdateDate　ReadDate
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            // The device clock is the default; with time sync on and a parsed server time, that
            // value replaces it for both dates.
            String sDate = simpleDateFormat.format(nowDate);
            if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                if(formatTimeServerSendData.length() > 0){
                    sDate = formatTimeServerSendData;
                }
            }

            //DeviceCode
            String sDeviceIssuancePlace = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_PLACE", "0");
            String sDeviceIssuanceTerminal = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0");
            // Issuance place and terminal are joined with a hyphen; both default to "0", giving
            // "0-0".
            String deviceCode = sDeviceIssuancePlace + "-" + sDeviceIssuanceTerminal;


            // 1000件ごとに分割して送信する
            List<List<String>> epcBundleList = IntStream.range(0, mEpcList.size())
                    .boxed()
                    .collect(Collectors.groupingBy(i -> i / 1000, Collectors.mapping(mEpcList::get, Collectors.toList())))
                    .values()
                    .stream()
                    .collect(Collectors.toList());

            // Indexes are grouped by i / 1000, so 2500 EPCs form groups 0, 1 and 2 of 1000, 1000
            // and 500; counter reaches 0 on the last group.
            int counter = epcBundleList.size();
            for (List<String> epcSplitByThousand : epcBundleList) {

                counter--;

                try {
                    //SubLocation テナントロケーション
                    //DataCount 明細数

                    //header部分
                    String recordsInfo = "<bizStepItems><UpdateDate>" + sDate +
                            "</UpdateDate><ReadDate>" + sDate +
                            "</ReadDate><DeviceCode>" + deviceCode +
                            "</DeviceCode><SubLocationCode>" + mSubLocationCode +
                            "</SubLocationCode><TenantCode>" + TenantCode +
                            "</TenantCode><DeleteFlag>0</DeleteFlag><LocationCode>" + TerminalLocation +
                            "</LocationCode></bizStepItems>" +
                            "<epcRecords><Result>" +
                            "<ResultDetailMessage></ResultDetailMessage><ResultCode>true</ResultCode><ResultMessage></ResultMessage><DataCount>" +
                            epcSplitByThousand.size() +
                            "</DataCount></Result>" +
                            "<EpcList>";

                    //明細部分
                    StringBuilder sbRecords = new StringBuilder();
                    for (String data : epcSplitByThousand) {
                        sbRecords.append("<EpcItems>")
                                .append("<EPCCode>").append(data).append("</EPCCode>")
                                .append("<TenantCode>").append(TenantCode).append("</TenantCode>")
                                .append("</EpcItems>");

                    }

                    // The EPC items are appended after the header and the list element is closed.
                    recordsInfo += sbRecords + "</EpcList></epcRecords>";

                    //SOAPエンベロープ部分
                    String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                            "<soap:Body>" +
                            "<" + mApiName + " xmlns=\"http://tempuri.org/\" >" +
                            recordsInfo +
                            "<shipmentTargetLocationCode>" + mLocationCodeSend + "</shipmentTargetLocationCode>" +
                            "<shipmentTargetTenantCode>" + TenantCode + "</shipmentTargetTenantCode>" +
                            "</" + mApiName + ">" +
                            "</soap:Body>" +
                            "</soap:Envelope>";

                    //OkHttpClientオブジェクトを生成 - 送信処理
                    OkHttpClient client = new OkHttpClient();


                    // The body uses the UTF-8 XML media type declared at the top of the class.
                    RequestBody body = RequestBody.create(XML, xml);

                    Request request = new Request.Builder()
                            .url(mUrl)
                            .addHeader("Content-Type", "text/xml; charset=utf-8")
                            .addHeader("Accept", "application/xml; charset=utf-8")
                            .post(body)
                            .build();

                    // A blocking call, possible here because doInBackground runs off the UI
                    // thread.
                    Response response = client.newCall(request).execute();

                    LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground end");

                    // The task ends with true only when the last batch succeeds; the first
                    // unsuccessful response ends it with false and later batches are not sent.
                    if (counter == 0 || !response.isSuccessful()) {
                        return response.isSuccessful();
                    }
                } catch (Exception e) {
                    // Any exception while building or sending a batch makes the whole task report
                    // false.
                    LogUtil.logOutput(mContext, 0, e.toString());
                    return false;
                }
            }

            // Reached only when the list is empty, so an empty list reports false.
            return false;
        }

        @Override
        protected void onCancelled() {
            // postCancel runs only when a callback was supplied, and super.onCancelled is called
            // inside the same check.
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onCancelled start");
            if (mCallback != null) {
                mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onCancelled end");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute start");
            if (mCallback != null) {
                mCallback.postExecute(result);
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute end");
        }
    }

    /**
     * Shared by the save tasks and the send task; postExecute receives the task's boolean result
     * on the UI thread.
     */
    public interface AsyncCallback {
        void preExecute();

        void postExecute(boolean result);

        void postCancel();
    }

    // データ保存のみ
    public class AsyncSaveInventoryDataTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The constructor stores the context, the caller's callback and a name used only to prefix
         * log lines.
         */
        private final Context mContext;
        private final AsyncCallback mCallback;
        private final String mProcName;

        public AsyncSaveInventoryDataTask(Context context, String procName, AsyncCallback callback) {
            mContext = context;
            mCallback = callback;
            mProcName = procName;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] onPreExecute start");
            if(mCallback!=null)mCallback.preExecute();

            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] onPreExecute end");
        }

        /**
         * Copies the EPC keys of mReadEpcHash and writes them to the file via writeToFileSend;
         * with no EPCs nothing is written and the result is still true.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] doInBackground start");

            Boolean bln = true;

            //移動出荷のListを作成
            ArrayList<String> epcs = new ArrayList<>(mReadEpcHash.keySet());
            int sendCount = epcs.size();

            if(sendCount>0){
                String loc = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");

                Date dt = new Date();
                // The device clock gives the stamp unless time sync is on and a server time was
                // parsed.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String date = sdf.format(dt);

                //時刻同期時はサーバー時刻を使用
                if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                    // The server stamp keeps the file name consistent with the server clock when
                    // time sync is on.
                    if(formatTimeServerSaveShippingData.length()>0){
                        date = formatTimeServerSaveShippingData;
                    }
                }

                //fileをテキストで保存
                // ファイル名: 端末ロケーション_-1_日時_ロケーションコード_Shipping_0.txt
                if(!writeToFileSend(loc + "_-1" +
                        "_" + date  + "_" +
                        dataLocation.getLocationCode() + "_Shipping_0.txt",
                        epcs))
                {
                    // A write failure is logged and reported as false, which the caller shows as a
                    // save error.
                    LogUtil.logOutput(mContext, 0, "failed saving send epc data");
                    bln = false;
                }
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] doInBackground end");
            // True also covers the case where nothing was written because no EPCs were read.
            return bln;
        }

        @Override
        protected void onCancelled() {
            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] onCancelled start");

            // Cancellation reaches the caller only through postCancel, which dismisses the
            // progress dialog.
            if(mCallback!=null){
                mCallback.postCancel();
                super.onCancelled();
            }

            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] onCancelled end");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] onPostExecute start");

            if(mCallback!=null){
                mCallback.postExecute(result);
            }

            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] onPostExecute end");
        }
    }

    // データ保存のみ
    public class AsyncSaveInventoryDataSend extends AsyncTask<Void, Void, Boolean> {

        /**
         * Same fields as the save-only task; this variant is used on the auto-send path.
         */
        private final Context mContext;
        private final AsyncCallback mCallback;
        private final String mProcName;

        public AsyncSaveInventoryDataSend(Context context, String procName, AsyncCallback callback) {
            mContext = context;
            mCallback = callback;
            mProcName = procName;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] onPreExecute start");
            if(mCallback!=null)mCallback.preExecute();

            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] onPreExecute end");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Writes the same file as AsyncSaveInventoryDataTask; sendData then finds it through
            // filePathEPC and sends it.
            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] doInBackground start");

            Boolean bln = true;

            //移動出荷のListを作成
            ArrayList<String> epcs = new ArrayList<>(mReadEpcHash.keySet());
            // The copy is taken from the keys at this moment, so reads arriving later are not
            // included.
            int sendCount = epcs.size();

            if(sendCount>0){
                String loc = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");

                Date dt = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String date = sdf.format(dt);

                //時刻同期時はサーバー時刻を使用
                if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                    // The same stamp choice as the save-only task, so both paths name files alike.
                    if(formatTimeServerSaveShippingData.length()>0){
                        date = formatTimeServerSaveShippingData;
                    }
                }

                //fileをテキストで保存
                // ファイル名: 端末ロケーション_-1_日時_ロケーションコード_Shipping_0.txt
                if(!writeToFileSend(loc + "_-1" +
                        "_" + date  + "_" +
                        dataLocation.getLocationCode() + "_Shipping_0.txt",
                        epcs))
                {
                    LogUtil.logOutput(mContext, 0, "failed saving send epc data");
                    // A false result stops the auto-send path before any request is made.
                    bln = false;
                }
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] doInBackground end");
            return bln;
        }

        @Override
        protected void onCancelled() {
            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] onCancelled start");

            if(mCallback!=null){
                // Only a supplied callback is notified, and super.onCancelled is called inside
                // that check.
                mCallback.postCancel();
                super.onCancelled();
            }

            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] onCancelled end");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] onPostExecute start");

            if(mCallback!=null){
                // The caller receives the boolean from doInBackground and decides whether to send.
                mCallback.postExecute(result);
            }

            LogUtil.logOutput(mContext, Log.VERBOSE, "["+mProcName+"] onPostExecute end");
        }
    }

}
