/*
 * Runs the tag-finding screen. It connects to an RFID reader on a background thread, writes reader
 * settings from shared preferences, configures the melnoNix finder, and then starts a filtered
 * search whose RSSI, position and compass callbacks drive a radar view. A search targets one of
 * three things: one item code (optionally with one serial), a list of item codes in multi-search
 * mode, or an inventory item whose already-read EPCs are excluded. searchStart builds the bit
 * patterns and the exclusion list and registers data, finish and trigger callbacks. searchStop and
 * searchNext end the search and then run a completion callback, which the buttons use to close the
 * screen or to restart on the next serial or item. The mIsStartReadTags flag, the trigger flags
 * and the search-list counters held by MainApplication are shared between UI handlers and library
 * callbacks, so the order in which these flags are updated matters.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import jp.co.melnonix.DeviceSensorListener;
import jp.co.melnonix.MelnoNix;
import jp.co.melnonix.PickRadarView;
import jp.co.melnonix.PositionMoveEventListener;
import jp.co.melnonix.RssiEventListener;
import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.RFIDCommonUtil;
import jp.co.talvito.rfmeister.common.RFIDConnectedCallBack;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.InventoryData;
import jp.co.talvito.rfmeister.data.InventoryEpcItems;
import jp.co.talvito.rfmeister.data.ItemMasterItems;

/**
 * 探索業務Activityクラスです.
 */
public class SearchActivity extends RFIDBaseActivity implements PositionMoveEventListener, DeviceSensorListener, RssiEventListener, NotifyForActivityInterface {

    /**
     * Filter geometry handed to searchStartWithReadingTagCallback: patterns start at bit offset 43
     * and are 47 bits long when searching by item code, or 85 bits when a serial is given. 47
     * equals EPC bits 11 to 57, which generateFilterValues keeps, and 85 equals a 96-bit EPC minus
     * its first 11 bits, as produced by generateFilterValues2.
     */
    public static final int OFFSET_SIZE = 43;
    public static final int SELECT_SIZE = 47;
    public static final int SELECT_SIZE_SPECIFY_EPC = 85;

    protected ImageButton mBtnSearchList = null;      //探索リストボタン
    protected ImageButton mBtnSearchStart = null;     //探索開始ボタン
    protected ImageButton mBtnSearchStop = null;      //探索停止ボタン
    protected ImageButton mBtnClose = null;           //終了ボタン
    protected ImageButton mBtnNextNumber = null;      //次の品番へボタン
    protected ImageButton mBtnNextSerial = null;      //次のシリアルへボタン

    protected TextView mTvItemCode = null;            //品番
    protected TextView mTvSerialNo = null;            //シリアルNo

    /**
     * Target item code, after conversion to 13 digits. Every later use is guarded by a null check.
     */
    protected String mSearchItemCode = null;
    /**
     * Target serial; -1 means none was given. Every later check uses > 0, so a serial of 0 also
     * searches by item code only, while the < 0 test that enables inventory search mode still
     * fails for it.
     */
    protected long mSerialNo = -1;

    /**
     * Trigger switch mode reported by the reader. Mode 3 enables the on-screen start and stop
     * buttons, while modes 1 and 2 start the search automatically and drive it from the trigger.
     * Mode 3 is assumed until getTriggerSwMode answers; the field is volatile because callbacks
     * and the UI thread both read it.
     */
    protected volatile int triggerModeType = 3; //トリガーモード
    // トグルのON/OFFを保持
    protected volatile boolean isTriggerToggle = false;     // ON の場合は true
    /**
     * Whether the trigger is treated as pressed. updateRadioWaveAnim checks this in mode 1, while
     * mode 2 checks isTriggerToggle, which flips on each accepted press.
     */
    volatile boolean isTriggerOn = false;      //ON lebalを保持

    private PickRadarView mPickRadarView = null;

    /**
     * Pending action for runnableTrigger: 1 applies a press, 2 applies a release, and -1 means no
     * trigger event has arrived yet.
     */
    protected int checkOnOffTrigger = -1;

    /**
     * Map from EPC to item code, taken from MainApplication in onCreate together with the per-item
     * read table and list below. The dataEvent callback adds to all three in inventory search
     * mode.
     */
    private volatile Hashtable<String, String> mReadEpcHash;           //Readed EPC
    private volatile Hashtable<String, InventoryData> mReadDataTable = new Hashtable<>();  //Readed EPC data
    private volatile List<InventoryData> mInventoryDataList;           //Readed EPC data list

    //FixFinderパラメータ
    private MelnoNix melnoNix;
    /**
     * Start and end antenna output passed to each search. settingFixFinderLibrary replaces these
     * defaults with the preference values before any search can start.
     */
    private int handyPower = 19;
    private int findPower = 9;

    // setPositionMoveListener
    private float absoluteAngle = 0.0f;
    /**
     * Latest absolute angle and segment length from positionMoveEvent, kept so deviceSensorEvent
     * can redraw the radar with a new compass angle. startPositionMoveEvent holds those redraws
     * back until the first position event has filled these values.
     */
    private float power = 0.0f;
    private boolean startPositionMoveEvent = false;

    /**
     * True only when an item code was given without a serial and the screen came from inventory.
     * In that mode found EPCs are recorded as inventory reads, and earlier reads of the item are
     * excluded from the search.
     */
    public boolean mIsInventorySearchMode = false;

    /**
     * Read counters copied from MainApplication in onCreate and written back in onStop. Each new
     * inventory read increments all three by one.
     */
    private int mReadCount = 0;
    private int mTotalReadCount = 0;
    private int mBaseReadCount = 0;

    //シリアル除外リスト
    ArrayList<String> exclusionListSerial = new ArrayList<>();

    /**
     * Launch flags from the intent. checkItemExists is set by rssiEvent once a signal is seen with
     * a serial shown; it lets the next-serial or next-item button count the displayed item once in
     * the search list, after which it is cleared. finCallbackTime records, in milliseconds, when
     * the finder ended with an error during a search.
     */
    boolean searchOneItem = false;
    boolean fromInventory = false;
    boolean checkItemExists = false;
    long finCallbackTime = 0;


    //次のシリアル
    private boolean mCheckSearchSerial = false;

    //複数探索
    private boolean mMultiSearchMode = false;
    /**
     * Targets of a multi-search, built in onCreate. Entries whose EPC encoding failed are left
     * out, so the list can be shorter than the intent's code list.
     */
    private final ArrayList<MultiSearchItem> mMultiSearchItemList = new ArrayList<MultiSearchItem>();

    // 複数アイテム検索情報用のクラスです
    private static class MultiSearchItem {
        /**
         * itemCode is the 13-digit code and epcCodeNoSerial its EPC encoded with serial 0, which
         * is used for the filter pattern. epcCode is the first EPC found for the entry (null while
         * not found). exclusionEnabled marks a found EPC to be excluded when the search restarts.
         */
        public String itemCode = null;
        public String epcCodeNoSerial = null;
        public String epcCode = null;
        public boolean exclusionEnabled = false;
    }

    /**
     * Delays trigger handling. It is bound to the looper of the thread that constructs the
     * activity, so runnableTrigger runs there.
     */
    private Handler handlerTrigger = new Handler();
    /**
     * 2 once a press has been applied by runnableTrigger, -1 otherwise. The trigger callbacks use
     * it to ignore repeated presses and to apply a release without delay.
     */
    private int firstTrigger = -1;

    /**
     * Trigger コントロール用 runnable
     */
    final Runnable runnableTrigger = () -> {

        // Applies the pending trigger state after the delay set by the trigger callbacks in
        // searchStart. Example: a press posts this run with checkOnOffTrigger = 1, due after 1000
        // ms. If the release arrives at 400 ms, firstTrigger is still -1, so the release cancels
        // the pending run and reposts it with 2, again due after 1000 ms, and the press is never
        // applied. A press held past 1000 ms runs the first branch and sets firstTrigger = 2, and
        // the later release then runs the second branch at once.
        if(checkOnOffTrigger == 1) {

            isTriggerOn = true;
            isTriggerToggle = !isTriggerToggle;

            // 無線動作時のみボタン無効化
            //　読み取りが開始されている場合のみケースの終了を防止
            if(mIsStartReadTags) {
                runOnUiThread(() -> {
                    mBtnClose.setEnabled(false);
                    mBtnSearchList.setEnabled(false);
                    mBtnReturn.setEnabled(false);
                    mBtnReturn.setAlpha(0.5f); });
            }

            updateRadioWaveAnim();

            // Marks the press as applied, so further press events are ignored and the release is
            // applied with no delay.
            firstTrigger = 2;

        } else if (checkOnOffTrigger == 2){
            isTriggerOn = false;
            isTriggerToggle = false;

            updateRadioWaveAnim();

            runOnUiThread(() -> {
                mBtnClose.setEnabled(true);
                mBtnSearchList.setEnabled(true);
                mBtnReturn.setEnabled(true);
                mBtnReturn.setAlpha(1f); });

            firstTrigger = -1;

        }

    };

    // EPC桁設定を考慮
    public EpcConverter mEpcConverter;

    /**
     * 画面生成時処理を実施します.
     *
     * @param savedInstanceState 保存インスタンス
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loads the shared read data, decodes the intent and builds the search targets before
        // initView runs, because initView reads mSearchItemCode, mSerialNo and searchOneItem.
        // melnoNix is created before settingFixFinderLibrary, which writes its fields.
        LogUtil.logOutput(mContext, 2, "onCreate処理開始");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // アプリケーションクラスから読取EPCリストを読込
        mReadEpcHash = ((MainApplication) getApplication()).getInventoryEpcHash();
        mReadDataTable = ((MainApplication) getApplication()).getInventoryDataHash();
        mInventoryDataList = ((MainApplication) getApplication()).getInventoryDataList();
        mReadCount = ((MainApplication) getApplication()).getReadCount();
        mTotalReadCount = ((MainApplication) getApplication()).getTotalInventoryReadCount();
        mBaseReadCount = ((MainApplication) getApplication()).getTotalBaseReadCount();
        // EPC桁設定
        mEpcConverter = new EpcConverter(mContext);

        Intent intent = getIntent();
        if(intent != null){
            LogUtil.logOutput(mContext, 2, "Intentからデータ取得");
            mSearchItemCode  = intent.getStringExtra("itemCode");
            // EPC桁設定
            if (mSearchItemCode != null) mSearchItemCode =
                    mEpcConverter.convertTo13Digits(mSearchItemCode);

            String serialNoStr = intent.getStringExtra("serialNo");
            // A missing or non-numeric serial leaves mSerialNo at -1; a parse error is only
            // logged.
            if(serialNoStr != null) {
                try {
                    mSerialNo = Long.parseLong(serialNoStr);
                } catch (Exception e) {
                    LogUtil.logOutput(this, 2, "serialNo parse error:" + e);
                }
            }
            LogUtil.logOutput(SearchActivity.this, 2, "intent itemCode=" + mSearchItemCode + ", serialNo=" + mSerialNo);

            //呼び出し用データ抽出

            fromInventory = intent.getBooleanExtra("inventory", false);
            searchOneItem = intent.getBooleanExtra("oneItem", false);

            // Coming from inventory, a single-entry search list replaces the one in
            // MainApplication. Its manageCode holds the 13-digit code (from the item master when
            // one is found), and its itemCode holds a found-count string starting at "0", which
            // the next buttons increment.
            if(fromInventory) {
                List<ItemMasterItems> searchItemList = new ArrayList<>();

                ItemMasterItems item = new ItemMasterItems();
                searchItemList.add(item);

                ItemMasterItems master = DAOItemMaster.getItemMaster(mContext, 0, mSearchItemCode);
                if (master != null) {
                    item.setItemName(master.getItemName());

                    // EPC桁設定
                    item.setManageCode(mEpcConverter.convertTo13Digits(master.getItemCode()));

                } else {

                    // EPC桁設定
                    item.setManageCode(mSearchItemCode);
                }
                item.setItemCode("0");
                ((MainApplication) getApplication()).setSearchItemListRead(searchItemList);
            }

            mMultiSearchMode = intent.getBooleanExtra("multiSearchFlag", false);
            // Inventory search mode needs all three conditions: an item code, no serial (mSerialNo
            // still negative) and the inventory flag.
            if(mSearchItemCode != null && mSerialNo < 0 && fromInventory) {
                mIsInventorySearchMode = true;
            }
            LogUtil.logOutput(SearchActivity.this, 2, "mIsInventorySearchMode=" + mIsInventorySearchMode);
            // Each code is converted to 13 digits and encoded with serial 0. Codes whose encoding
            // throws are left out of the list, and a single error dialog is shown after the loop
            // if any of them failed.
            if (mMultiSearchMode) {
                ArrayList<String> itemCodeList = intent.getStringArrayListExtra("itemCodeList");
                if (itemCodeList != null) {
                    boolean isShowMsg = false;
                    for (int i = 0; i < itemCodeList.size(); i++) {
                        MultiSearchItem data = new MultiSearchItem();
                        // EPC桁設定
                        data.itemCode = mEpcConverter.convertTo13Digits(itemCodeList.get(i));
                        try {
                            // EPC桁設定
                            data.epcCodeNoSerial = mEpcConverter.encodeStdEpc(data.itemCode, 0);
                        } catch (Exception e) {
                            LogUtil.logOutput(mContext, 0, "EPC encode error =" + e );
                            isShowMsg = true;
                            continue;
                        }
                        mMultiSearchItemList.add(data);
                    }
                    if (isShowMsg) {
                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_search_msg_007), null, null);
                    }
                }
            }
        }

        melnoNix = new MelnoNix(getApplicationContext());
        // 項目のParams設定
        initView();
        // FixFinder設定値を設定
        settingFixFinderLibrary();
        LogUtil.logOutput(mContext, 2, "onCreate処理終了");
    }

    @Override
    public void onBackPressed() {
        // Hardware back follows the on-screen back button only while that button is enabled, so
        // back is ignored while the search has it disabled.
        if (mBtnReturn.isEnabled()) {
            mBtnReturn.callOnClick();
        }
        LogUtil.logOutput(mContext, 2, "onBackPressed");
    }

    /**
     * 画面表示項目を初期化します.
     */
    private void initView() {
        LogUtil.logOutput(mContext, 2, "画面初期処理開始");

        // タイトルバーの色を変更
        setTitleBar(R.color.colorTitleBarBgSearch, getString(R.string.title_search));

        mImgRfid = (ImageView) findViewById(R.id.img_rfid);
        mImgRfid.setVisibility(View.INVISIBLE);

        mTvItemCode = (TextView) findViewById(R.id.search_item_code);
        mTvSerialNo = (TextView) findViewById(R.id.search_serial_no);

        // Start stays disabled until the reader reports trigger mode 3. The next buttons stay
        // disabled until rssiEvent sees a signal or an EPC is found from inventory.
        initButton();

        mBtnSearchStart.setEnabled(false);
        mBtnNextSerial.setEnabled(false);
        mBtnNextNumber.setEnabled(false);

        // A one-item search hides the list button and both next buttons.
        if (searchOneItem) {

            mBtnNextSerial.setVisibility(View.INVISIBLE);
            mBtnNextNumber.setVisibility(View.INVISIBLE);
            mBtnSearchList.setVisibility(View.INVISIBLE);
        }


        if(mSearchItemCode != null) mTvItemCode.setText(mSearchItemCode);
        // The serial is shown only when positive, which matches the > 0 test that searchStart uses
        // to choose the exact-EPC filter.
        if(mSerialNo > 0L) mTvSerialNo.setText("" + mSerialNo);

        //レーダーS
        Object view0 = findViewById(R.id.radar_surfaceView);
        SurfaceView surfaceView = null;
        if (view0 instanceof SurfaceView) {
            surfaceView = (SurfaceView) view0;
        }
        if (surfaceView != null) {
            mPickRadarView = new PickRadarView(this, surfaceView,
                    R.drawable.img_radar, R.drawable.img_me, R.drawable.img_target);
        }
        //レーダーE
        LogUtil.logOutput(mContext, 2, "画面初期処理終了");
    }

    @Override
    protected void onStart() {

        // Registers this activity as the listener, resets the start and stop buttons to disabled
        // and their visibility to match mIsStartReadTags, then starts connecting. The buttons are
        // enabled again only when the reader reports trigger mode 3.
        LogUtil.logOutput(mContext, 2, "onStart開始");
        super.onStart();

        setListener(this);

        disableStartStopBtn();
        updateSearchBtnState();

        deviceConnect();

        LogUtil.logOutput(mContext, 2, "onStart終了");
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Stops any running search without error dialogs, then writes the three read counters back
        // to MainApplication so the next screen sees the reads made here.
        LogUtil.logOutput(mContext, 2, "onStop開始");

        // 探索停止処理
        searchStop(false, null);

        // アプリケーションクラスへ読込EPCリストを保持
        ((MainApplication)getApplication()).setReadCount(mReadCount);
        ((MainApplication)getApplication()).setTotalInventoryReadCount(mTotalReadCount);
        ((MainApplication)getApplication()).setTotalBaseReadCount(mBaseReadCount);

        LogUtil.logOutput(mContext, 2, "onStop終了");
    }

    /**
     * ボタンを初期化します.
     */
    private void initButton() {

        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        // Ignored while the reading animation image is visible. Otherwise it stops the search and
        // finishes with RESULT_OK inside the stop callback, first clearing the shared search list
        // when the screen was opened from inventory.
        mBtnReturn.setOnClickListener(v -> {
            if (isFastDoubleClick()) return;
            if (mImgRfid.getVisibility() == View.VISIBLE) return;
            LogUtil.logOutput(mContext, 2, "戻るボタンクリック");
            searchStop(true, () -> {
                Intent intent = new Intent();

                if(fromInventory) {
                    ((MainApplication) getApplication()).setSearchItemListRead(null);
                }
                setResult(RESULT_OK, intent);
                finish();
            });
        });

        mBtnSearchList = (ImageButton) findViewById(R.id.btn_search_list);
        mBtnSearchList.setOnClickListener(v -> {

            LogUtil.logOutput(mContext, 2, "search_list Click");
            if (isFastDoubleClick()) return;
            Intent intent = new Intent(SearchActivity.this, SearchListReadActivity.class);
            startActivity(intent);
        });

        mBtnSearchStart = findViewById(R.id.btn_search_start);
        mBtnSearchStart.setOnClickListener(v -> {

            LogUtil.logOutput(mContext, 2, "探索開始ボタンClick");
            if (isFastDoubleClick()) return;
            // Stop is made unclickable for one second so a quick double tap cannot stop the search
            // that is being started. The progress dialog is dismissed by updateRadioWaveAnim once
            // reading is shown, or by the error paths in searchStart.
            mBtnSearchStop.setClickable(false);
            Handler handler = new Handler();
            handler.postDelayed(() -> mBtnSearchStop.setClickable(true), 1000);
            showProgress("処理中", "しばらくおまちください");

            mBtnClose.setEnabled(false);
            mBtnSearchList.setEnabled(false);
            mBtnReturn.setEnabled(false);
            mBtnReturn.setAlpha(0.5f);

            // When an item code is displayed (text longer than one character), the multi-search
            // pattern is restricted to that item.
            searchStart(mTvItemCode.getText().toString().length() > 1, false);
        });

        mBtnSearchStop = findViewById(R.id.btn_search_stop);
        mBtnSearchStop.setOnClickListener(v -> {

            LogUtil.logOutput(mContext, 2, "探索停止ボタンClick");
            if (isFastDoubleClick()) return;
            // Start is not blocked the same way; the buttons are re-enabled before the stop
            // finishes, and the progress dialog is dismissed from searchStop's callback or its
            // error path.
            mBtnSearchStop.setClickable(false);
            Handler handler = new Handler();
            handler.postDelayed(() -> mBtnSearchStop.setClickable(true), 1000);
            showProgress("処理中", "しばらくおまちください");

            mBtnClose.setEnabled(true);
            mBtnSearchList.setEnabled(true);
            mBtnReturn.setEnabled(true);
            mBtnReturn.setAlpha(1f);

            searchStop( true, () -> {
            });
        });

        // 終了ボタン
        mBtnClose = findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(v -> {

            LogUtil.logOutput(mContext, 2, "終了ボタンクリック");
            if (isFastDoubleClick()) return;
            Intent intent = new Intent();
            // Finishes through searchStop's callback. From inventory it returns RESULT_OK after
            // clearing the shared search list; otherwise it returns result code 1002 with the
            // extra finish=finish.
            searchStop(true, () -> {

                if (fromInventory) {
                    ((MainApplication) getApplication()).setSearchItemListRead(null);
                    setResult(RESULT_OK, intent);
                } else {
                    intent.putExtra("finish", "finish");
                    setResult(1002, intent);
                }
                finish();
            });
        });

        mBtnNextSerial = findViewById(R.id.btn_nextserial);
        mBtnNextSerial.setOnClickListener(v -> {

            // Set before anything else so the restart keeps the accumulated exclusion list, and
            // the serial just found is not found again. The button then counts the displayed item
            // once, clears the serial and the radar, stops, and restarts a search restricted to
            // the displayed item code.
            mCheckSearchSerial = true;


            LogUtil.logOutput(mContext, 2, "「next serial」ボタンクリック");
            if (isFastDoubleClick()) return;
            mBtnNextSerial.setClickable(false);
            Handler handler = new Handler();
            handler.postDelayed(() -> {
            }, 1000);

            // Increments the found count of every search-list entry whose manageCode equals the
            // displayed item code. checkItemExists is cleared first, so one sighting is counted
            // once; a non-numeric itemCode in that entry would throw NumberFormatException.
            if (((MainApplication) getApplication()).getSearchItemListRead() != null) {
                if (checkItemExists) {
                    checkItemExists = false;
                    for (int i = 0; i <= ((MainApplication) getApplication()).getSearchItemListRead().size() - 1; i++) {
                        if (((MainApplication) getApplication()).getSearchItemListRead().get(i).getManageCode().equals(mTvItemCode.getText().toString())) {
                            int incrementCount = Integer.parseInt(((MainApplication) getApplication()).getSearchItemListRead().get(i).getItemCode()) + 1;
                            ((MainApplication) getApplication()).getSearchItemListRead().get(i).setItemCode("" + incrementCount);
                        }
                    }
                }
            }
            mTvSerialNo.setText("");
            mPickRadarView.clearRadar();

            mBtnNextSerial.setEnabled(false);

            // トリガー状態を解除
            if (triggerModeType != 3) {
                isTriggerOn = false;
                isTriggerToggle = false;

            }

            searchNext(true, () -> {

                // In multi-search, the displayed item's entry is marked for exclusion so its found
                // EPC is skipped when the search restarts.
                if (mMultiSearchMode) {
                    for (MultiSearchItem data : mMultiSearchItemList) {
                        if (data.itemCode.equals(mTvItemCode.getText().toString())) {
                            if (!data.exclusionEnabled) data.exclusionEnabled = true;
                        }
                    }
                }

                // Clickability is restored here rather than by the timer above, so the button
                // stays blocked until the stop has completed.
                mBtnNextSerial.setClickable(true);
                searchStart( true, false);
            });

        });

        mBtnNextNumber = findViewById(R.id.btn_nextnumber);
        mBtnNextNumber.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "「次の品番へ」ボタンクリック");
            if (isFastDoubleClick()) return;
            mBtnNextNumber.setClickable(false);
            Handler handler = new Handler();
            handler.postDelayed(() -> mBtnNextNumber.setClickable(true), 1000);
            if (((MainApplication) getApplication()).getSearchItemListRead() != null) {
                if (checkItemExists) {
                    checkItemExists = false;
                    for (int i = 0; i <= ((MainApplication) getApplication()).getSearchItemListRead().size() - 1; i++) {
                        if (((MainApplication) getApplication()).getSearchItemListRead().get(i).getManageCode().equals(mTvItemCode.getText().toString())) {
                            int incrementCount = Integer.parseInt(((MainApplication) getApplication()).getSearchItemListRead().get(i).getItemCode()) + 1;
                            ((MainApplication) getApplication()).getSearchItemListRead().get(i).setItemCode("" + incrementCount);
                        }
                    }
                }
            }

            // moreSearchData returns true when no multi-search item is still unfound, which
            // includes the empty list used outside multi-search mode. In that case the warning is
            // shown and the button is disabled.
            if (moreSearchData()) {
                mBtnNextNumber.setEnabled(false);
                Util.showCustomAlertDialog(SearchActivity.this, getString(R.string.title_warn), getString(R.string.err_search_msg_011), null, null);
                return;

            } else if (mTvItemCode.getText() == "") {
                Util.showCustomAlertDialog(SearchActivity.this, getString(R.string.title_warn), getString(R.string.err_search_msg_012), null, null);
                return;

            } else {

                // Every found item is marked for exclusion and the display is cleared. The search
                // then restarts over all items with isSearchFromListButton false, which also
                // resets epcCode for any found item that was not marked.
                if (mMultiSearchMode) {
                    for (MultiSearchItem data : mMultiSearchItemList) {
                        if (data.epcCode != null) {
                            data.exclusionEnabled = true;
                        }
                    }
                }

                mTvItemCode.setText("");
                mTvSerialNo.setText("");
                mPickRadarView.clearRadar();

                mBtnNextSerial.setEnabled(false);
                mBtnNextNumber.setEnabled(false);

                if (moreSearchData()) {
                    Util.showCustomAlertDialog(SearchActivity.this, getString(R.string.title_warn), getString(R.string.err_search_msg_011), null, null);
                    return;
                } else {

                    // トリガー状態を解除
                    if (triggerModeType != 3) {
                        isTriggerOn = false;
                        isTriggerToggle = false;
                    }

                    // The restart runs only after the finder has stopped, through searchNext's
                    // callback.
                    searchNext( true, () -> searchStart( false, false));
                }
            }
        });

    }

    /**
     * Returns false at the first item whose EPC has not been found, and true otherwise. Example:
     * three items where the second has no epcCode gives false; an empty list gives true.
     */
    private boolean moreSearchData() {
        for (int i = 0; i < mMultiSearchItemList.size(); i++) {
            if (mMultiSearchItemList.get(i).epcCode == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void disconnectDevice(String title, String message, String number) {

        // The finCallback error path clears mIsStartReadTags and records the time. A disconnect
        // reported within 2000 ms of that therefore still counts as interrupting a search, and the
        // dialog below is shown.
        boolean isStartSearch = mIsStartReadTags;
        if (finCallbackTime + 2000 >= System.currentTimeMillis()) {
            isStartSearch = true;
        }

        disableStartStopBtn();

        // 共通ベースの探索停止処理
        mIsStartReadTags = false;

        // Copied into an effectively final local for the posted lambda. The UI updates and
        // deviceDisConnect run later on the main looper.
        boolean finalIsStartSearch = isStartSearch;
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            updateRadioWaveAnim();
            updateSearchBtnState();
            deviceDisConnect(finalIsStartSearch);
        });

        if( isStartSearch){
            Util.showCustomAlertDialog(mContext, title, message, null, null);
        }
        dismissProgress();

        LogUtil.logOutput(mContext, 2, "RFID切断処理");
    }

    @Override
    public void connectOnline() {

        LogUtil.logOutput(mContext, 2, "connectOnline communicationMode=" + mLib.getCommunicationMode() + ", isClaimed=" + mLib.isClaimed());
        // Reconnects only in USB communication mode when the device is not already claimed; other
        // modes are left alone.
        if (mLib.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt() && mLib.isClaimed() == false) {

            LogUtil.logOutput(mContext, 2, "try to connect USB");
            deviceConnect("USB", mRFIDConnectedCallback);
        }
    }

    /**
     * RFIDデバイス接続完了時のCallBackです.
     */
    final RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {
        @Override
        public void onConnected() {

            // Follows the same sequence as the online branch of deviceConnect: write settings,
            // configure the finder, then ask the reader for its trigger mode. Mode 3 enables the
            // buttons. Modes 1 and 2 start a search at once with isAfterRebootedSearch true, which
            // leaves the close, list and back buttons enabled. Any other value shows an error.
            LogUtil.logOutput(mContext, 2, "デバイス接続完了");

            writeConfigToDevice();
            settingFixFinderLibrary();
            int[] triggerModeTypem = new int[1];
            mLib.getTriggerSwMode((mode, resultCode, resultCodeExtended) -> {

                triggerModeTypem[0] = mode;
                if (triggerModeTypem[0] == 3) {
                    triggerModeType = 3;
                    enableStartStopBtn();

                } else if (triggerModeTypem[0] == 2) {
                    triggerModeType = 2;
                    disableStartStopBtn();
                    searchStart(false, true);
                } else if (triggerModeTypem[0] == 1) {
                    triggerModeType = 1;
                    disableStartStopBtn();
                    searchStart(false, true);
                } else {
                    Util.showCustomAlertDialog(mContext, "エラー", "トリガーモードの取得に失敗しました", null, null);
                }
            });

        }
    };

    /**
     * RFIDデバイスへ設定値を書き込みます.
     */
    private void writeConfigToDevice(){
        try{
            // Writes each setting in a fixed order and returns at the first non-zero result. For
            // example, a failed Q value write also skips interval, frequency, session, flag,
            // polarization and read mode. Any exception, such as a non-numeric stored interval, is
            // caught and logged, leaving the remaining settings unwritten.
            LogUtil.logOutput(mContext, 2, "探索業務RFIDリーダーに設定値を書き込み開始");
            // RFIDデバイス設定
            int result;

            // Q値
            LogUtil.logOutput(mContext, 2, "Q値設定値書込み");
            String dftQValue = mContext.getResources().getString(R.string.dft_value_search_q_value);
            String qValue = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SEARCH_Q_VALUE", dftQValue);
            int intQValue = RFIDCommonUtil.getQValue(mContext, qValue);
            LogUtil.logOutput(mContext, 2, "setQValue qValue=" + qValue + ", intQValue=" + intQValue);
            result = mLib.setQValue(intQValue, (innerResultCode, innerResultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setQValue onCallback resultCode=" + innerResultCode + ", resultCodeExtended=" + innerResultCodeExtended);
            });
            LogUtil.logOutput(mContext, 2, "setQValue result=" + result);
            if (result != 0) {
                return;
            }

            //インターバル
            LogUtil.logOutput(mContext, 2, "インターバル設定値書込み");
            String dftInterval = mContext.getResources().getString(R.string.dft_value_interval);
            String interval = Util.getSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_INTERVAL", dftInterval);
            int intInterval = Integer.parseInt(interval);
            result = mLib.setReadTimerInterval(intInterval);
            LogUtil.logOutput(mContext, 2, "setReadTimerInterval interval=" + intInterval);
            LogUtil.logOutput(mContext, 2, "setReadTimerInterval result=" + result);
            if (result != 0) {
                return;
            }

            //周波数
            LogUtil.logOutput(mContext, 2, "周波数設定値書込み");
            String dftFrequency = mContext.getResources().getString(R.string.dft_value_frequency);
            String frequency = Util.getSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_FREQUENCY", dftFrequency);
            int frequencyValue = RFIDCommonUtil.getFrequencyValue(mContext, frequency);
            ArrayList<Integer> channelList = RFIDCommonUtil.getFrequencyList(mContext);
            LogUtil.logOutput(mContext, 2, "setFrequency frequency=" + frequency + ", frequencyValue=" + frequencyValue);
            result = mLib.setFrequency(frequencyValue, channelList, (innerResultCode, innerResultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setFrequency onCallback resultCode=" + innerResultCode + ", resultCodeExtended=" + innerResultCodeExtended);
            });
            LogUtil.logOutput(mContext, 2, "setFrequency result=" + result);
            if (result != 0) {
                return;
            }
            //ハンディ機の周波数オート選択した場合
            if (frequencyValue == 1001) {
                // With auto frequency (1001), the finder gets every value from the frequency
                // resource array except 1001 itself, in array order.
                int[] frequencyAutoList = mContext.getResources().getIntArray(R.array.frequency_value);
                ArrayList<Integer> frequencyAuto = new ArrayList<>();

                if (frequencyAutoList != null) {
                    for (int i : frequencyAutoList) {
                        if (i != 1001) {
                            frequencyAuto.add(i);
                        }
                    }
                }
                melnoNix.handyFrequencyAutoList = frequencyAuto;
            }

            //SessionID
            LogUtil.logOutput(mContext, 2, "SessionID設定値書込み");
            // The reader gets a fixed session 0 and flag value 1 here, while
            // settingFixFinderLibrary hands the finder the session ID from preferences.
            int sessionIDVal = 0;
            LogUtil.logOutput(mContext, 2, "sessionID val=" + sessionIDVal);
            result = mLib.setSessionID(sessionIDVal, (innerResultCode, innerResultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setSessionID onCallback resultCode=" + innerResultCode + ", resultCodeExtended=" + innerResultCodeExtended);
            });
            LogUtil.logOutput(mContext, 2, "setSessionID result=" + result);
            if (result != 0) {
                return;
            }

            //フラグAB
            int flagVal = 1;
            LogUtil.logOutput(mContext, 2, "flag val=" + flagVal);
            result = mLib.setFlagAB(flagVal, (innerResultCode, innerResultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setFlagAB onCallback resultCode=" + innerResultCode + ", resultCodeExtended=" + innerResultCodeExtended);
            });
            LogUtil.logOutput(mContext, 2, "setFlagAB result=" + result);
            if (result != 0) {
                return;
            }

            //偏波
            String dftDeviceName = "UF-3000";
            String device_name = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_NAME", dftDeviceName);
            // Antenna polarization is written only when the stored device name starts with the
            // same prefix as its default; for other devices this step is skipped.
            if (device_name.startsWith("UF-3000")) {
                //UF-3000の場合のみ
                int antennaPolarizationval = 0;
                LogUtil.logOutput(mContext, 2, "antennaPolarization val=" + antennaPolarizationval);
                result = mLib.setAntennaPolarization(antennaPolarizationval, (innerResultCode, innerResultCodeExtended) -> {
                    LogUtil.logOutput(mContext, 2, "setAntennaPolarization onCallback resultCode=" + innerResultCode + ", resultCodeExtended=" + innerResultCodeExtended);
                });
                LogUtil.logOutput(mContext, 2, "setAntennaPolarization result=" + result);
                if (result != 0) {
                    return;
                }
            }

            //読取モード
            LogUtil.logOutput(mContext, 2, "読取モード設定値書込み");
            String dftReadModeStr = mContext.getResources().getString(R.string.dft_value_mode_search);
            String readModeStr = Util.getSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_MODE_SEARCH", dftReadModeStr);
            int readModeValue = RFIDCommonUtil.getReadModeValue(mContext, readModeStr);
            LogUtil.logOutput(mContext, 2, "setTagReadMode readModeStr=" + readModeStr + ", readModeValue=" + readModeValue);

            //読取モード設定が必要な場合のみ
            if (readModeValue != 0) {

                //タグ読み取りモード対応可否情報の取得
                result = mLib.getIsAvailableTagReadMode();
                // A read mode value of 0 skips this step entirely; otherwise the mode is written
                // only when getIsAvailableTagReadMode returns 2. The value is split into decimal
                // digits, ones digit first: 21 becomes setTagReadMode(1, 2).
                Log.d("", "writeConfigToDevice:getIsAvailableTagReadMode available:" + result);
                if (result == 2) {
                    result = mLib.setTagReadMode(
                            readModeValue % 10, readModeValue / 10,
                            (innerResultCode, innerResultCodeExtended) ->
                                    LogUtil.logOutput(mContext, 2,
                                            "setTagReadMode onCallback resultCode=" + innerResultCode
                                                    + ", resultCodeExtended=" + innerResultCodeExtended)
                    );
                    LogUtil.logOutput(mContext, 2, "setTagReadMode result=" + result);
                    if (result != 0) {
                        return;
                    }
                }
            }

            //トリガーモード
            LogUtil.logOutput(mContext, 2, "RFIDトリガーモード設定値書込み");
            String dftTriggerMode = mContext.getResources().getString(R.string.dft_value_rfid_trigger_mode);
            String triggerMode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_RFID_TRIGGER_MODE", dftTriggerMode);
            int triggerModeValue = RFIDCommonUtil.getTriggerModeValue(mContext, triggerMode);
            LogUtil.logOutput(mContext, 2, "setTriggerSwMode triggerMode=" + triggerMode + ", triggerModeValue=" + triggerModeValue);
            LogUtil.logOutput(mContext, 2, "探索業務RFIDリーダーに設定値を書き込み終了");


        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "探索業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /**
     * FixFinder設定値を設定します.
     */
    private void settingFixFinderLibrary(){

        // Copies preference values, falling back to resource defaults, into the melnoNix fields
        // and the two power fields used by searchStart. It runs in onCreate and again on each
        // connection. Integer.parseInt and Float.parseFloat throw NumberFormatException out of
        // this method on a non-numeric stored value.
        LogUtil.logOutput(mContext, 2, "settingFixFinderLibrary start");

        //Log設定
        melnoNix.logLevel = Log.VERBOSE;
        melnoNix.logEnableConsol = true;
        melnoNix.logEnableFile = true;
        melnoNix.setLog();

        //FixFinder設定値を設定

        //連続成功回数
        String cntSuccess = mContext.getResources().getString(R.string.dft_value_search_continuous_success);
        cntSuccess = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_SEARCH_CONTINUOUS_SUCCESS", cntSuccess);
        int continuitySuccessCount = Integer.parseInt(cntSuccess);
        LogUtil.logOutput(mContext, 2, "setcontinuitySuccessCount value=" + continuitySuccessCount);
        melnoNix.continuitySuccessCount = continuitySuccessCount;

        //連続成功探知回数
        String succesDetect = mContext.getResources().getString(R.string.dft_value_search_discovery_count);
        succesDetect = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_SEARCH_DISCOVERY_COUNT", succesDetect);
        int continuityEndSuccessCount = Integer.parseInt(succesDetect);
        LogUtil.logOutput(mContext, 2, "setcontinuityEndSuccessCount value=" + continuityEndSuccessCount);
        melnoNix.continuityEndSuccessCount = continuityEndSuccessCount;

        //連続失敗許容回数
        String lsySuccess = mContext.getResources().getString(R.string.dft_value_search_continuous_failure);
        lsySuccess = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_SEARCH_NO_CONTINUOUS_FAILURE", lsySuccess);
        int continuityLostCount = Integer.parseInt(lsySuccess);
        LogUtil.logOutput(mContext, 2, "setcontinuityLostCount value=" + continuityLostCount);
        melnoNix.continuityLostCount = continuityLostCount;

        //Q値
        String dftQValue = mContext.getResources().getString(R.string.dft_value_search_q_value);
        String qValue = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_SEARCH_Q_VALUE", dftQValue);
        int intQValue = RFIDCommonUtil.getQValue(mContext, qValue);
        LogUtil.logOutput(mContext, 2, "sethandyQValuey qValue=" + qValue + ", intQValue=" + intQValue);
        melnoNix.handyQValuey = intQValue;

        //Q値上げ増分
        String dftIncrement = mContext.getResources().getString(R.string.dft_value_search_increment);
        dftIncrement = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_SEARCH_INCREMENT", dftIncrement);
        int limitRiseIncrement = Integer.parseInt(dftIncrement);
        LogUtil.logOutput(mContext, 2, "setlimitRiseIncrement value=" + limitRiseIncrement);
        melnoNix.limitRiseIncrement = limitRiseIncrement;

        //検索時アンテナ出力
        String startOutPower = mContext.getResources().getString(R.string.dft_value_search_start_out_power);
        startOutPower = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_SEARCH_START_OUT_POWER", startOutPower);
        int outPwrValue = RFIDCommonUtil.getOutPowerValue(mContext, startOutPower);
        LogUtil.logOutput(mContext, 2, "sethandyPower startOutPower=" + startOutPower + ", outPwrValue=" + outPwrValue);
        handyPower = outPwrValue;

        //検索時最終アンテナ出力
        String endOutPower = mContext.getResources().getString(R.string.dft_value_search_end_out_power);
        endOutPower = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_SEARCH_END_OUT_POWER", endOutPower);
        outPwrValue = RFIDCommonUtil.getOutPowerValue(mContext, endOutPower);
        LogUtil.logOutput(mContext, 2, "setfindPower endOutPower=" + endOutPower + ", outPwrValue=" + outPwrValue);
        findPower = outPwrValue;

        //インターバル
        String dftInterval = mContext.getResources().getString(R.string.dft_value_interval);
        String interval = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_INTERVAL", dftInterval);
        int intInterval = Integer.parseInt(interval);
        LogUtil.logOutput(mContext, 2, "setreadTimerInterval interval=" + intInterval);
        melnoNix.readTimerInterval = intInterval;

        //SesionId
        String dftSesionId = mContext.getResources().getString(R.string.dft_value_shipment_session_id);
        dftSesionId = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_SESSION_ID", dftSesionId);
        int setSessionIDValue = Integer.parseInt(dftSesionId);
        LogUtil.logOutput(mContext, 2, "sethandySessionID sessionId=" + dftSesionId + ", setSessionIDValue=" + setSessionIDValue);
        melnoNix.handySessionID = setSessionIDValue;

        //周波数
        String dftFrequency = mContext.getResources().getString(R.string.dft_value_frequency);
        String frequency = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_FREQUENCY", dftFrequency);
        int frequencyValue = RFIDCommonUtil.getFrequencyValue(mContext, frequency);
        LogUtil.logOutput(mContext, 2, "sethandyFrequency frequency=" + frequency + ", frequencyValue=" + frequencyValue);
        melnoNix.handyFrequency = frequencyValue;

        //バイブ
        boolean vibration = Util.getBooleanSharedPreferences(mContext,
                "SECTION_RFID", "KEY_VIBRATION", false);
        LogUtil.logOutput(mContext, 2, "setuseVibration vibration=" + vibration);
        melnoNix.useVibration = vibration;

        //音量
        String dftVolume = mContext.getResources().getString(R.string.dft_value_volume);
        String volume = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_VOLUME", dftVolume);
        float volumeVal = Float.parseFloat(volume);
        LogUtil.logOutput(mContext, 2, "setvolume volume=" + volume + ", volumeVal=" + volumeVal);
        // The stored volume is scaled by 1/5: "5" gives 1.0 and "2" gives 0.4.
        melnoNix.volume = volumeVal / 5.0f;

        String pathPkg = "android.resource://" + this.getPackageName() + "/";

        //サウンドセット
        ArrayList<Uri> soundList = new ArrayList<>();
        // Three sound resources are passed by list position as android.resource URIs built from
        // the package name and fixed resource IDs. A rejected list is only logged, and
        // configuration continues.
        soundList.add(0, Uri.parse(pathPkg + "2131689490"));
        soundList.add(1, Uri.parse(pathPkg + "2131689488"));
        soundList.add(2, Uri.parse(pathPkg + "2131689486"));

        if (!melnoNix.setSoundFile(soundList)) {
            // エラーの場合はログを出して処理スキップ
            LogUtil.logOutput(mContext, 0, "setSoundFile error");
        }

        LogUtil.logOutput(mContext, 2, "settingFixFinderLibrary end");
    }

    /**
     * RSSI Listener
     * @param rssi RSSI
     */
    @Override
    public void rssiEvent(int rssi) {
        // Ignored unless the connection state is 1. Draws the RSSI on the radar, then on the UI
        // thread enables the next buttons and sets checkItemExists when rssi > -1 and a serial is
        // displayed. For example, rssi 0 with a serial shown enables them, while rssi -1 does not.
        LogUtil.logOutput(mContext, 2, "rssiEvent rssi=" + rssi);

        boolean isPower = (mLib.getConnectionState() == 1);
        if (!isPower) return;

        //レーダー表示
        mPickRadarView.drawRssi(rssi);

        runOnUiThread(()->{
            if(rssi > -1 && mTvSerialNo.getText().toString().length() > 0) {
                mBtnNextSerial.setEnabled(true);
                mBtnNextNumber.setEnabled(true);
                checkItemExists = true;
            }
        });
    }

    /**
     * Device sensor Listener
     * @param absoluteAngle 絶対角度
     */
    @Override
    public void deviceSensorEvent(float absoluteAngle) {
        boolean isPower = (mLib.getConnectionState() == 1);
        if (!isPower) return;

        // Skipped until positionMoveEvent has supplied an angle and a length; after that, each
        // compass reading redraws with the stored values and the new angle.
        if (startPositionMoveEvent) {
            mPickRadarView.drawRadar(this.absoluteAngle, power, absoluteAngle);
        }
    }

    /**
     * drawRadar
     * @param absoluteAngle 最新サンプリング点の絶対角度
     * @param power  生成した線分の長さ
     * @param angle  2つの点が成す角度
     */
    @Override
    public void positionMoveEvent(float absoluteAngle, float power, float angle) {
        boolean isPower = (mLib.getConnectionState() == 1);
        if (!isPower) return;

        // Stored before drawing so later compass events redraw from this point.
        this.absoluteAngle = absoluteAngle;
        this.power = power;

        if (startPositionMoveEvent == false) {
            startPositionMoveEvent = true;
        }
        mPickRadarView.drawRadar(absoluteAngle, power, angle);
    }

    /**
     * 探索を開始します.
     * @param isSearchFromListButton 表示中の品番に絞って探索するか否かを設定します
     * @param isAfterRebootedSearch 接続時の自動探索か否かを設定します
     */
    public void searchStart(boolean isSearchFromListButton, boolean isAfterRebootedSearch) {

        // Builds the patterns and the exclusion list, then starts the finder with its callbacks.
        // It returns at once if a search is already running. An encoding failure or an empty
        // pattern list shows a dialog and returns without setting mIsStartReadTags.
        LogUtil.logOutput(mContext, 2, "searchStart start");
        if (mIsStartReadTags) {
            LogUtil.logOutput(mContext, 2, "already searching.");
            return;
        }

        int filterStartOffset = OFFSET_SIZE; //ビットスタート
        int filterLeng1st = SELECT_SIZE; //パターンsize
        int filterLeng2nd = SELECT_SIZE_SPECIFY_EPC; //パターンsize

        ArrayList<String> patternList = new ArrayList<>();
        ArrayList<String> exclusionList = new ArrayList<>();

        // Example: mSerialNo 5 gives length 85 for the exact-EPC pattern; mSerialNo -1 or 0 gives
        // 47.
        int filterLength = filterLeng1st;

        if (mSerialNo > 0L) {
            filterLength = filterLeng2nd;
        }

        LogUtil.logOutput(mContext, 2, "search selectSize=" + filterLength);

        // Found entries marked for exclusion add their EPC to the exclusion list and, when
        // restricted to the displayed code, also add their pattern. The other entries add a
        // pattern only when found and matching the displayed code while restricted. Without
        // restriction they are reset to unfound and always add their pattern.
        if (mMultiSearchMode) {
            for (MultiSearchItem data : mMultiSearchItemList) {
                if (data.epcCode != null && data.exclusionEnabled) {
                    exclusionList.add(data.epcCode);
                    if (isSearchFromListButton) {
                        if (mTvItemCode.getText().toString().equals(data.itemCode)) {

                            String pattern = generateFilterValues(data.epcCodeNoSerial);
                            if (pattern != null) patternList.add(pattern);
                        }
                    }
                } else {
                    if (isSearchFromListButton) {

                        if (data.epcCode != null && mTvItemCode.getText().toString().equals(data.itemCode)) {

                            String pattern = generateFilterValues(data.epcCodeNoSerial);
                            if (pattern != null) patternList.add(pattern);
                        }
                    } else {

                        // A full restart forgets found EPCs that are not marked for exclusion, so
                        // those items can be found again.
                        data.epcCode = null;
                        String pattern = generateFilterValues(data.epcCodeNoSerial);
                        if (pattern != null) patternList.add(pattern);
                    }
                }
            }
        } else {
            // For a single target with a serial, the exact EPC is encoded and matched over 85 bits
            // by generateFilterValues2. Without a serial, serial 0 is encoded and the 47-bit item
            // pattern from generateFilterValues is used.
            String epcCode = null;
            if(mSerialNo > 0L) {
                try {
                    // EPC桁設定
                    epcCode = mEpcConverter.encodeStdEpc(mSearchItemCode, mSerialNo);
                } catch (Exception e) {
                    LogUtil.logOutput(mContext, 2, e.toString());
                    epcCode = null;
                }
            } else {
                //探索用除外リストに済みリストを入れる
                if (mIsInventorySearchMode && mReadDataTable.containsKey(mSearchItemCode)) {
                    InventoryData inventoryData = mReadDataTable.get(mSearchItemCode);
                    if (inventoryData != null) {
                        for (InventoryEpcItems epcItems : inventoryData.epcItemsList) {
                            LogUtil.logOutput(mContext, 2, "exclude epcCode=" + epcItems.getEpcCode());
                            exclusionList.add(epcItems.getEpcCode());
                        }
                    }
                }
                try {
                    // EPC桁設定
                    epcCode = mEpcConverter.encodeStdEpc(mSearchItemCode, 0);
                } catch (Exception e) {
                    LogUtil.logOutput(mContext, 2, e.toString());
                    epcCode = null;
                }
            }
            if(epcCode == null) {
                final String errmsg = getResources().getString(R.string.err_search_msg_007);
                // メッセージダイアログ表示
                //探索失敗
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                        errmsg,
                        null, null);

                // The start button disabled these buttons and opened a progress dialog, so this
                // failure path restores both.
                runOnUiThread(() -> {
                    mBtnClose.setEnabled(true);
                    mBtnSearchList.setEnabled(true);
                    mBtnReturn.setEnabled(true);
                    mBtnReturn.setAlpha(1f); });
                dismissProgress();
                return;
            }

            String pattern;
            if(mSerialNo > 0L) {
                pattern = generateFilterValues2(epcCode);
            } else {
                pattern = generateFilterValues(epcCode);
            }
            if (pattern != null) patternList.add(pattern);
        }
        // The list can be empty in multi-search, for example when restricting to a displayed code
        // that no entry matches.
        if (patternList.size() == 0) {
            // メッセージダイアログ表示
            //探索失敗
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                    getString(R.string.err_search_msg_009),
                    null, null);

            return;
        }

        //一部のボタン動作許可
        if (isAfterRebootedSearch == true) {
        } else {
            // A search started automatically after connecting (isAfterRebootedSearch) leaves the
            // close, list and back buttons enabled; a manual start disables them.
            mBtnClose.setEnabled(false);

            mBtnSearchList.setEnabled(false);
            mBtnReturn.setEnabled(false);
            mBtnReturn.setAlpha(0.5f);
        }

        // Set before the finder starts so callbacks arriving during the start see a running
        // search; it is cleared again below if the start call fails.
        mIsStartReadTags = true;
        updateSearchBtnState();

        melnoNix.setPositionMoveListener(this);
        melnoNix.setDeviceSensorListener(this);
        melnoNix.setRssiListener(this);

        // A normal start replaces the exclusion list with the one just built. A next-serial start
        // keeps the previous list, which already holds every EPC found so far, and then clears the
        // flag.
        if(mCheckSearchSerial == false) {
            exclusionListSerial = exclusionList;
        } else {
            mCheckSearchSerial = false;
        }

        int ret = -1;
        // Arguments in order: reader library, patterns, bit offset, pattern length, exclusion
        // list, start and end power. These are followed by callbacks for setting end, each found
        // EPC, finish, trigger press and trigger release.
        ret = melnoNix.searchStartWithReadingTagCallback(mLib, patternList,filterStartOffset, filterLength, exclusionListSerial,
                handyPower, findPower,
                () -> LogUtil.logOutput(mContext, 2, "settingEndEvent callback"),

                /* dataEvent */
                epcCode -> {



                    // Each found EPC joins exclusionListSerial, which a next-serial restart
                    // reuses, so that EPC is skipped after the restart.
                    exclusionListSerial.add(epcCode);
                    LogUtil.logOutput(mContext, 2, "EPC発見" + epcCode);

                    LogUtil.logOutput(mContext, 2, "dataEvent callback resultEpcCode=" + epcCode);
                    // JANコード変換処理を共通関数に置換
                    String itemCode = mEpcConverter.epc2JanCode(epcCode);
                    // A failed conversion is only logged, and processing continues with a null
                    // item code; in multi-search a null code matches no entry.
                    if(itemCode == null) {
                        LogUtil.logOutput(mContext, 1, "JANコードへ変換エラー" );
                    }
                    LogUtil.logOutput(mContext, 2, "detect janCode=" + itemCode);
                    long serialNo = 0;

                    if (mMultiSearchMode) {
                        for (int i =0 ; i < mMultiSearchItemList.size(); i++) {
                            // The EPC is recorded against the first unfound entry with the same
                            // item code, so two entries sharing one code receive two different
                            // EPCs in turn.
                            if (mMultiSearchItemList.get(i).itemCode.equals(itemCode) && mMultiSearchItemList.get(i).epcCode == null) {
                                mMultiSearchItemList.get(i).epcCode = epcCode;
                                break;
                            }
                        }
                        runOnUiThread(() -> {
                            mTvItemCode.setText(itemCode);

                        });
                    }

                    runOnUiThread(() -> {
                        mTvItemCode.setText(itemCode);

                    });

                    // Normal searches show the serial only when positive. One-item and inventory
                    // searches always show it, and from inventory they also enable the next
                    // buttons.
                    if (searchOneItem == false && fromInventory == false) {

                        // シリアル変換処理を共通関数に置換
                        serialNo = mEpcConverter.getEPCSerialNo(epcCode);

                        LogUtil.logOutput(mContext, 2, "detect serialNo=" + serialNo);
                        if(serialNo > 0L) {
                            long finalSerialNo = serialNo;
                            runOnUiThread(() -> {
                                mTvSerialNo.setText("" + finalSerialNo);
                                // 音を再生
                                mSoundUtil.playSearchReadSound();
                            });
                        }
                    } else {

                        // シリアル変換処理を共通関数に置換
                        serialNo = mEpcConverter.getEPCSerialNo(epcCode);

                        LogUtil.logOutput(mContext, 2, "detect serialNo=" + serialNo);
                        long finalSerialNo1 = serialNo;
                        runOnUiThread(() -> {
                            mTvSerialNo.setText("" + finalSerialNo1);
                            if (fromInventory) {
                                mBtnNextSerial.setEnabled(true);
                                mBtnNextNumber.setEnabled(true);
                            }
                            // 音を再生
                            mSoundUtil.playSearchReadSound();
                        });
                    }

                    // Records the read only in inventory search mode and only for an EPC not
                    // already in the read map. A missing map or a failed isReadAvailiable check
                    // drops the EPC without recording it.
                    if (mIsInventorySearchMode) {
                        if (mReadEpcHash == null) {
                            LogUtil.logOutput(mContext, 2, "mReadEpcHash is null.");
                            return;
                        }

                        //読み取り済みEPC一覧に含まれない場合のみ
                        if (!mReadEpcHash.containsKey(epcCode)) {
                            InventoryEpcItems epcItems = new InventoryEpcItems();
                            epcItems.setItemCode(itemCode);
                            epcItems.setEpcCode(epcCode);
                            epcItems.setSendFlag(false);
                            //固定値のため取引先IDは"INVENTORY"のままになる
                            if (!isReadAvailiable(true, itemCode, "INVENTORY", null, 0)) {
                                LogUtil.logOutput(mContext, 1, "isReadAvailiable is false , janCode=" + itemCode);
                                return;
                            }

                            // The management code comes from the item master when present;
                            // otherwise it is "JAN:" followed by the item code, e.g.
                            // "JAN:4901234567894".
                            ItemMasterItems master = DAOItemMaster.getItemMaster(mContext, getBaseCode(), itemCode);
                            if (master != null && master.getManageCode() != null) {
                                epcItems.setManageCode(master.getManageCode());
                            } else {
                                epcItems.setManageCode("JAN:" + itemCode);
                                LogUtil.logOutput(mContext, 2, "商品マスタにない管理コード:" + itemCode);
                            }

                            mReadEpcHash.put(epcCode, itemCode);

                            //アイテム単位のデータ
                            if (!mReadDataTable.containsKey(itemCode)) {
                                LogUtil.logOutput(mContext, 2, "mReadDataTable does not contain item:" + itemCode);
                                InventoryData data = new InventoryData();
                                data.itemCode = itemCode;
                                data.manageCode = epcItems.manageCode;
                                data.epcItemsList = new ArrayList<>();
                                data.epcItemsList.add(epcItems);
                                data.readCount = 1;
                                mReadDataTable.put(itemCode, data);
                                mInventoryDataList.add(data);
                            } else {
                                LogUtil.logOutput(mContext, 2, "mReadDataTable contains item:" + itemCode);
                                InventoryData data = mReadDataTable.get(itemCode);
                                if (data != null) {
                                    data.epcItemsList.add(epcItems);
                                    data.readCount = data.getReadCount() + 1;
                                }
                            }

                            //全体データ
                            LogUtil.logOutput(mContext, 2, "before read count update mReadCount=" + mReadCount + " mTotalReadCount=" + mTotalReadCount + ", mBaseReadCount=" + mBaseReadCount);
                            mReadCount++;
                            mTotalReadCount++;
                            mBaseReadCount++;
                            LogUtil.logOutput(mContext, 2, "after read count update mReadCount=" + mReadCount + " mTotalReadCount=" + mTotalReadCount + ", mBaseReadCount=" + mBaseReadCount);
                            // 音を再生
                            mSoundUtil.playSearchReadSound();
                            LogUtil.logOutput(mContext, 2, "棚卸 EPC:" + epcCode + ", Jan:" + itemCode);
                        } else {
                            LogUtil.logOutput(mContext, 2, epcCode + "is already inventoried.");
                        }
                    }
                },

                /* finCallback */
                (resultCode, error) -> {

                    // A result of 0 refreshes the buttons and the animation. A non-zero result
                    // during a search records the time before clearing mIsStartReadTags, which is
                    // the window disconnectDevice checks.
                    LogUtil.logOutput(mContext, 2, "finCallback callback resultCode=" + resultCode);
                    if (error != null) {
                        LogUtil.logOutput(mContext, 2, "finCallback callback error=" + error.getMessage());
                    }
                    if(resultCode == 0) {
                        updateSearchBtnState();
                        updateRadioWaveAnim();
                    } else {
                        if (mIsStartReadTags) finCallbackTime = System.currentTimeMillis();
                        mIsStartReadTags = false;
                    }
                },
                () -> {
                    // In modes 1 and 2 a press goes through runnableTrigger after 1000 ms, and
                    // presses are ignored once one has been applied (firstTrigger 2). In other
                    // modes the press is applied immediately, and isTriggerToggle flips on each
                    // press.
                    if (triggerModeType == 1 || triggerModeType == 2 ) {
                        LogUtil.logOutput(mContext, 2, "triggerOnEvent callback");

                        if (firstTrigger == 2) return;

                        checkOnOffTrigger = 1;

                        if (handlerTrigger != null) handlerTrigger.removeCallbacks(runnableTrigger);

                        if (handlerTrigger == null) handlerTrigger = new Handler();

                        handlerTrigger.postDelayed(runnableTrigger, 1000);

                    } else {

                        LogUtil.logOutput(mContext, 2, "triggerOnEvent callback");

                        isTriggerOn = true;
                        isTriggerToggle = !isTriggerToggle;

                        // 無線動作時のみボタン無効化
                        //　読み取りが開始されている場合のみケースの終了を防止
                        if(mIsStartReadTags) {
                            runOnUiThread(() -> {
                                mBtnClose.setEnabled(false);
                                mBtnSearchList.setEnabled(false);
                                mBtnReturn.setEnabled(false);
                                mBtnReturn.setAlpha(0.5f); });
                        }

                        updateRadioWaveAnim();
                    }
                },

            () -> {
            // In modes 1 and 2 a release after an applied press is applied at once. A release
            // before that reposts the runnable with the off state after 1000 ms, replacing the
            // pending press. Other modes only clear isTriggerOn.
            if (triggerModeType == 1 || triggerModeType == 2) {

                LogUtil.logOutput(mContext, 2, "triggerOffEvent callback");

                if (firstTrigger == 2) {
                    checkOnOffTrigger = 2;

                    if (handlerTrigger != null) handlerTrigger.removeCallbacks(runnableTrigger);

                    if (handlerTrigger == null) handlerTrigger = new Handler();

                    handlerTrigger.postDelayed(runnableTrigger, 0);


                } else {
                    checkOnOffTrigger = 2;

                    if (handlerTrigger != null) handlerTrigger.removeCallbacks(runnableTrigger);

                    if (handlerTrigger == null) handlerTrigger = new Handler();

                    handlerTrigger.postDelayed(runnableTrigger, 1000);

                }
            } else {
                LogUtil.logOutput(mContext, 2, "triggerOffEvent callback");

                isTriggerOn = false;
                updateRadioWaveAnim();
            }
        }
    );
        LogUtil.logOutput(mContext, 2, "searchStartWithReadingTagCallback ret=" + ret);
        if(ret != 0) {
            // A failed start clears the flag set above and shows an error dialog.
            mIsStartReadTags = false;

            final String errmsg = getResources().getString(R.string.err_search_msg_005);
            // メッセージダイアログ表示
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                    errmsg,
                    null, null);
        }
        mPickRadarView.startRadar();
        LogUtil.logOutput(mContext, 2, "searchStart end");
    }

    /**
     * 探索を停止します.
     * @param showErrors エラーがある場合にダイアログを表示するか否かを設定します
     * @param callback 探索成功後にコールバックを受け取るためのインターフェイスを設定します
     */
    public void searchStop(boolean showErrors, MyCallback callback ){

        // With no search running, the callback runs at once on the calling thread and the progress
        // dialog is dismissed. Otherwise the flag is cleared and the UI updated before the finder
        // is asked to stop. The callback then runs from the finder's stop callback, or directly if
        // the stop request itself returns non-zero.
        LogUtil.logOutput(mContext, 2, "searchStart start");
        if (!mIsStartReadTags) {
            LogUtil.logOutput(mContext, 2, "already search stopped.");

            //完成通知
            if(callback != null) {
                callback.done();
            }

            dismissProgress();

            return;
        }

        //共通ベースの探索停止処理
        mIsStartReadTags = false;
        updateRadioWaveAnim();
        updateSearchBtnState();

        mPickRadarView.stopRadar();

        int ret = melnoNix.searchStopWithCallback(
                (resultCode, error) -> {
                    LogUtil.logOutput(mContext, 2, "searchStopWithCallback callback resultCode="+resultCode + ", error=" + (error != null ? error.getMessage() : null));
                    if(resultCode != 0 && showErrors) {
                        final String errmsg = getResources().getString(R.string.err_search_msg_006);
                        // メッセージダイアログ表示
                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                                errmsg,
                                null, null);
                    }

                    //完成通知
                    if(callback != null) {
                        callback.done();
                    }

                    dismissProgress();
                }
        );
        LogUtil.logOutput(mContext, 2, "searchStopWithCallback ret=" + ret);
        if(ret != 0) {
            if(showErrors) {
                final String errmsg = getResources().getString(R.string.err_search_msg_006);
                // メッセージダイアログ表示
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                        errmsg,
                        null, null);
            }

            //完成通知
            if(callback != null) {
                callback.done();
            }

            dismissProgress();
        }

        LogUtil.logOutput(mContext, 2, "searchStart end");
    }

    /**
     * 探索を停止します.
     * @param showErrors エラーがある場合にダイアログを表示するか否かを設定します
     * @param callback 探索成功後にコールバックを受け取るためのインターフェイスを設定します
     */
    public void searchNext( boolean showErrors, MyCallback callback ){

        // Follows the same stop sequence as searchStop but skips updateSearchBtnState, so the stop
        // button stays in place while the caller restarts the search in the callback.
        LogUtil.logOutput(mContext, 2, "searchStart start");
        if (!mIsStartReadTags) {
            LogUtil.logOutput(mContext, 2, "already search stopped.");

            //完成通知
            if(callback != null) {
                callback.done();
            }

            dismissProgress();

            return;
        }

        //共通ベースの探索停止処理
        mIsStartReadTags = false;
        updateRadioWaveAnim();
        mPickRadarView.stopRadar();

        int ret = melnoNix.searchStopWithCallback(
                (resultCode, error) -> {
                    LogUtil.logOutput(mContext, 2, "searchStopWithCallback callback resultCode="+resultCode + ", error=" + (error != null ? error.getMessage() : null));
                    if(resultCode != 0 && showErrors) {
                        final String errmsg = getResources().getString(R.string.err_search_msg_006);
                        // メッセージダイアログ表示
                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                                errmsg,
                                null, null);
                    }

                    //完成通知
                    if(callback != null) {
                        callback.done();
                    }

                    dismissProgress();

                }
        );
        LogUtil.logOutput(mContext, 2, "searchStopWithCallback ret=" + ret);
        if(ret != 0) {
            if(showErrors) {
                final String errmsg = getResources().getString(R.string.err_search_msg_006);
                // メッセージダイアログ表示
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                        errmsg,
                        null, null);
            }

            //完成通知
            if(callback != null) {
                callback.done();
            }

            dismissProgress();

        }
        LogUtil.logOutput(mContext, 2, "searchStart end");
    }

    /**
     * コールバックを受け取るためクラスです.
     */
    public interface MyCallback{

        /**
         * コールバック先にて実行する処理です.
         */
        void done();
    }

    /**
     * 探索ボタンの状態をON/OFFに設定します.
     */
    public void updateSearchBtnState(){

        // Posts to the UI thread because callers include library callbacks. Exactly one of start
        // and stop is visible, chosen by mIsStartReadTags.
        runOnUiThread(() -> {

            LogUtil.logOutput(mContext, 2, "updateSearchBtnState start");
            if (mIsStartReadTags) {
                mBtnSearchStart.setVisibility(View.GONE);
                mBtnSearchStop.setVisibility(View.VISIBLE);
            } else {
                mBtnSearchStart.setVisibility(View.VISIBLE);
                mBtnSearchStop.setVisibility(View.GONE);
            }
            LogUtil.logOutput(mContext, 2, "updateSearchBtnState end");
        });

    }

    /**
     * RFIDアニメーション処理状態をON/OFFに設定します.
     */
    public void updateRadioWaveAnim(){

        // Shows the RFID image and schedules the interval animation 500 ms later when reading is
        // active for the current mode. That means mode 3 whenever mIsStartReadTags is set, mode 2
        // while the toggle is on, and mode 1 while the trigger is held. Otherwise it cancels the
        // animation, resets mAnimFlag to 1 and hides the image. Showing the image also dismisses
        // the progress dialog opened by the start button.
        runOnUiThread(() -> {

            LogUtil.logOutput(mContext, 2, "updateRadioWaveAnim start");

            if (triggerModeType == 3) {
                if (mIsStartReadTags) {
                    mImgRfid.setVisibility(View.VISIBLE);
                    dismissProgress();
                    mIntervalHander.postDelayed(mIntervalRunn, 500);
                } else {
                    if (null != mIntervalHander && null != mIntervalRunn) {
                        mIntervalHander.removeCallbacks(mIntervalRunn);
                    }
                    mAnimFlag = 1;
                    mImgRfid.setVisibility(View.GONE);
                }
            } else if (triggerModeType == 2 && isTriggerToggle && mIsStartReadTags) {
                mImgRfid.setVisibility(View.VISIBLE);
                dismissProgress();
                mIntervalHander.postDelayed(mIntervalRunn, 500);
            } else if (triggerModeType == 1 && isTriggerOn && mIsStartReadTags) {

                mImgRfid.setVisibility(View.VISIBLE);
                dismissProgress();
                mIntervalHander.postDelayed(mIntervalRunn, 500);

            } else {
                if (null != mIntervalHander && null != mIntervalRunn) {
                    mIntervalHander.removeCallbacks(mIntervalRunn);
                }
                mAnimFlag = 1;
                mImgRfid.setVisibility(View.GONE);
            }

            LogUtil.logOutput(mContext, 2, "updateRadioWaveAnim end");
        });
    }

    /**
     * 探索制御用のボタンを有効にします.
     */
    public void enableStartStopBtn() {
        runOnUiThread(() -> {

            LogUtil.logOutput(mContext, 2, "enableStartStopBtn start");
            mBtnSearchStart.setEnabled(true);
            mBtnSearchStop.setEnabled(true);
            LogUtil.logOutput(mContext, 2, "enableStartStopBtn stop");

        });
    }

    /**
     * 探索制御用のボタンを無効にします.
     */
    public void disableStartStopBtn() {
        runOnUiThread(() -> {

            LogUtil.logOutput(mContext, 2, "disableStartStopBtn start");
            mBtnSearchStart.setEnabled(false);
            mBtnSearchStop.setEnabled(false);
            LogUtil.logOutput(mContext, 2, "disableStartStopBtn stop");

        });
    }

    /**
     * RFIDへの接続処理を行います.
     */
    protected void deviceConnect() {

        // Runs on a new thread so the retry sleeps do not block the UI. Any exception, including
        // the ones thrown below after a dialog, ends the attempt and is only logged.
        Thread thread = new Thread(() -> {
            try {
                int retry = 10;
                // Waits up to 10 × 500 ms = 5 s while neither the connection state nor the library
                // state is 1. An interrupt only shortens one wait.
                while (!(mLib.getConnectionState() == 1) && (mLib.getState() != 1)) {
                    if(retry <= 0) break;
                    LogUtil.logOutput(mContext, 2, "device already opened. so retry:" + retry);
                    retry--;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                //接続ステータスが更新されていたら
                if (mLib.getConnectionState() == 1) {

                    LogUtil.logOutput(mContext, 2, "ConnectionState = ConnectStateOnline");
                    //RFIDデバイスに設定値を書き込む
                    writeConfigToDevice();

                    //FixFinder設定値を設定
                    settingFixFinderLibrary();

                    int[] triggerModeTypem = new int[1];
                    mLib.getTriggerSwMode((mode, resultCode, resultCodeExtended) -> {

                        triggerModeTypem[0] = mode;

                        if (triggerModeTypem[0] == 3) {
                            triggerModeType = 3;
                            enableStartStopBtn();
                        } else if (triggerModeTypem[0] == 2) {
                            triggerModeType = 2;
                            disableStartStopBtn();
                            searchStart(false, true);
                        } else if (triggerModeTypem[0] == 1) {
                            triggerModeType = 1;
                            disableStartStopBtn();
                            searchStart(false, true);
                        } else {
                            Util.showCustomAlertDialog(mContext, "エラー", "トリガーモードの取得に失敗しました", null, null);
                        }
                    });
                } else {
                    // ハンディ本体内蔵のUSBデータを優先して接続する
                    LogUtil.logOutput(mContext, 2, "ConnectionState = Not ConnectStateOnline");
                    // Devices whose name has the default prefix connect to the built-in USB reader
                    // when it exists; otherwise they connect with a null address string. Other
                    // devices use the first paired Bluetooth address.
                    if (mDeviceName.startsWith("UF-3000") && existsUsbDevice()) {
                        // ハンディ本体内蔵のUSBデバイスに直接接続する
                        connectUsb(mRFIDConnectedCallback);
                    } else {
                        // ハンディ本体内蔵以外のUSBデータにも接続可能とする
                        if (mDeviceName.startsWith("UF-3000")) {
                            mConnectedString = null;
                        } else {
                            if (mLib.getBluetoothList(mAdressArray) != 0) {
                                Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.message_processfailed_getBluetoothList), null, null);
                                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_getBluetoothList));
                                throw new Exception();
                            }

                            if (mAdressArray.size() <= 0) {
                                Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.msg_not_pairing), null, null);
                                LogUtil.logOutput(mContext, 1, getString(R.string.msg_not_pairing));
                                throw new Exception();
                            }
                            mConnectedString = mAdressArray.get(0);
                        }
                        deviceConnect(mConnectedString, mRFIDConnectedCallback);
                    }
                }
            } catch (Exception e) {
                LogUtil.logOutput(mContext, 0, "deviceConnectエラー");
                LogUtil.logOutput(mContext, 0, e.getMessage());
            }
        });

        thread.start();
    }

    /**
     * マスクパラメータを生成します.
     * @param epc 製品EPC
     * @return マスクパラメータ
     */
    private String generateFilterValues(String epc) {

        // Keeps EPC bits 11 to 57, which is 47 bits. It takes bytes 1 to 7, masks byte 1 to its
        // low 5 bits and byte 7 to its top 2 bits, and places them in an 8-byte buffer whose last
        // byte stays zero. Shifting left by 3 moves bit 11 to the top, leaving 47 pattern bits
        // followed by 17 zeros. Example: byte 1 = 0xFF with the rest zero gives 0x1F00000000000000
        // << 3 = "F800000000000000".
        byte[] arrayBytes = Arrays.copyOfRange(asByteArray(epc), 1, 8);

        arrayBytes[0] &= 0x1F;
        arrayBytes[6] &= 0xC0;

        byte[] bytesFilterValue = new byte[8];
        for (int idx = 0; idx < arrayBytes.length; idx++) {
            bytesFilterValue[idx] = arrayBytes[idx];
        }
        // 3ビット左シフトした値を16進数16桁の文字列にする
        String base64Value = String.format("%016X", (ByteBuffer.wrap(bytesFilterValue).getLong() << 3));
        LogUtil.logOutput(mContext, 3, "探索用のフィルタ値=" + base64Value);
        return  base64Value;
    }

    /**
     * マスクパラメータを生成します(製品・管理コードとシリアルコード用）
     * @param epc 製品EPC
     * @return マスクパラメータ
     */
    private String generateFilterValues2(String epc) {

        // Drops the first 11 bits of the EPC and appends three zero bits. BigInteger drops leading
        // zeros, so both conversions pad back to full width. Example: 24 hex digits are 96 bits;
        // dropping 11 leaves 85 bits (matching SELECT_SIZE_SPECIFY_EPC), and the 3 zeros make 88
        // bits, returned as 22 uppercase hex digits. Non-hex input throws NumberFormatException.
        BigInteger fltrSampl = new BigInteger(epc, 16);
        StringBuilder binFltrSampl = new StringBuilder(fltrSampl.toString(2));
        for (; binFltrSampl.length() < epc.length() * 4; )
            binFltrSampl.insert(0, "0");
        String binFltrVal = binFltrSampl.substring(11) + "000";
        fltrSampl = new BigInteger(binFltrVal, 2);
        StringBuilder hexFltrSampl = new StringBuilder(fltrSampl.toString(16).toUpperCase());
        for (; hexFltrSampl.length() < binFltrVal.length() / 4; )
            hexFltrSampl.insert(0, "0");
        String hexFiltrVal = hexFltrSampl.toString();

        return hexFiltrVal;
    }

    /**
     * 16進数文字列をバイト配列に変換します.
     * @param hexStr 16進数文字列
     * @return バイト配列
     */
    public static byte[] asByteArray(String hexStr) {

        // Two hex digits per byte; an odd trailing digit is ignored, so "A1F" gives {0xA1}. Null
        // gives an empty array, and a non-hex pair throws NumberFormatException. Values above 0x7F
        // wrap through the cast, so "FF" becomes -1.
        String hexStr1 = hexStr;
        if(hexStr1 == null) return new byte[0];

        byte[] bs = new byte[hexStr1.length() / 2];

        for(int i=0; i<bs.length; ++i) {
            bs[i] = (byte)Integer.parseInt(hexStr1.substring(i * 2, (i+1) * 2), 16);
        }
        return bs;
    }

}
