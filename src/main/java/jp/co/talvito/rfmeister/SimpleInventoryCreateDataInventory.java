/*
 * Runs a screen that reads RFID tags continuously, turns each new EPC into an item code, groups
 * the tags per item in a list, and saves the EPC set to text files named for the terminal location
 * and sublocation. On create it reloads any earlier autosave file for that location pair. On start
 * it connects the reader in a background thread, writes reader settings and, based on the trigger
 * mode the reader reports, either enables the start and stop buttons or starts reading at once.
 * Tags arrive through mDataEvent, which fills mReadEpcHash and mReadDataTable, updates the adapter
 * on the UI thread and queues sounds that SoundThread plays. Every exit stops reading through
 * stopReadTags first and carries the next step in its callback, while onPause autosaves unless
 * mIsAutoSave was cleared.
 */
package jp.co.talvito.rfmeister;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.model.TagPack;
import jp.co.talvito.rfmeister.adapter.SimpleInventoryCreateDataItemListAdapter;
import jp.co.talvito.rfmeister.common.AsyncHttpPostGetTimeServer;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.RFIDCommonUtil;
import jp.co.talvito.rfmeister.common.RFIDConnectedCallBack;
import jp.co.talvito.rfmeister.common.SoundQueue;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;
import jp.co.talvito.rfmeister.data.InventoryData;
import jp.co.talvito.rfmeister.data.InventoryEpcItems;
import jp.co.talvito.rfmeister.data.ItemMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 在庫データ作成画面
 */
public class SimpleInventoryCreateDataInventory extends RFIDBaseActivity implements
        NotifyForActivityInterface {
    /**
     * Maps each EPC already taken in to its item code. containsKey on it is the duplicate check
     * for both restored and live reads, and its key set is exactly what both save tasks write out.
     */
    private final Hashtable<String, String> mReadEpcHash = new Hashtable<>();
    /**
     * Every InventoryData row created, in creation order, kept alongside mReadDataTable; here it
     * is only added to and cleared.
     */
    private final List<InventoryData> mInventoryDataList = new ArrayList<>();
    /**
     * Screen density in dots per inch, filled by getScreenSize during onCreate.
     */
    public float dpi = 0f;
    public static final MediaType XML = MediaType
            .parse("text/xml; charset=utf-8");
    /**
     * Trigger mode reported by the reader. In mode 3 reading is driven by the start and stop
     * buttons; in mode 2 each trigger press flips isTriggerToggle; in mode 1 the reading animation
     * follows isTriggerOn while the trigger is held, as the checks in updateRadioWaveAnim show.
     * Volatile because reader callbacks and the connect thread set it.
     */
    protected volatile int triggerModeType = 3;

    /**
     * Flipped on every trigger press; in mode 2 it decides whether the screen counts as reading.
     */
    protected volatile boolean isTriggerToggle = false;
    private SoundThread mSoundThread;
    /**
     * Inventory index and sublocation code from the starting intent. The sublocation code is part
     * of every save file name and is matched when files are reloaded or deleted.
     */
    private int mInventoryIndexNum;
    private int mSublocationCode;
    /**
     * When true, live reads whose item code has no item master record are dropped in mDataEvent.
     */
    boolean itemMasterCheck;
    long mBaseCode;
    /**
     * Set when the detail screen is opened while a trigger was active, so that the next connect in
     * mode 2 skips one automatic start; deviceConnect resets it afterwards.
     */
    boolean checkStartDetail = false;
    private ImageButton mBtnReadStart;
    private ImageButton mBtnReadStop;
    private ImageButton mBtnSuspand;
    private ImageButton mBtnConfirm;
    private ImageView mBtnClearIv = null;
    private TextView mTvTotalReadCount = null;
    /**
     * Number of tags shown in the total label; the clear button resets it to zero.
     */
    private int mTotalReadCount = 0;
    /**
     * Number of new tags accepted by mDataEvent in this session; while it is zero the back button
     * closes without asking for confirmation.
     */
    private int mReadCount = 0;
    private volatile boolean isTriggerOn = false;
    /**
     * Item code to its grouped InventoryData, used to decide whether a tag starts a new row or
     * joins an existing one. The same instance is handed to the application object in onCreate.
     */
    private final Hashtable<String, InventoryData> mReadDataTable = new Hashtable<>();
    private EpcConverter epcConverter;
    private ConcurrentLinkedDeque<SoundQueue> mSoundQueues;
    private SimpleInventoryCreateDataItemListAdapter mListAdapter = null;
    private final int mListActivityReqId = 1;
    /**
     * Server time formatted as yyyyMMddHHmmss after a successful time lookup. While it is empty,
     * the save tasks stamp file names with the device clock instead.
     */
    private String formatTimeServerSaveInventoryData = "";
    /**
     * When true, onPause writes an autosave file. onResume sets it, and every path that finishes
     * the screen or opens the detail screen clears it first, so leaving on purpose does not
     * trigger an autosave.
     */
    private volatile boolean mIsAutoSave = true;

    /**
     * Called by the reader's trigger monitoring. State 1 marks the trigger as pressed and flips
     * the toggle, any other state marks it released; only a press refreshes the reading animation.
     */
    protected final TriggerEventHandler getmTriggerEventHandler = triggerSwState -> {
        LogUtil.logOutput(mContext, Log.VERBOSE, "TriggerEventHandler onEvent triggerSwState=" + triggerSwState);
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
     * Error handler passed to startReadTags. In trigger modes it clears both trigger flags and
     * refreshes the animation, so the screen stops showing itself as reading after a reader error.
     */
    protected final ErrorEventHandler mErrorEventInventory = (resultCode, resultCodeExtended) -> {
        if (triggerModeType == 1 ||
                triggerModeType == 2) {
            isTriggerOn = false;
            isTriggerToggle = false;
            updateRadioWaveAnim();
        }
        // 一部の拡張コードはログに出さない
        if (resultCode != 0 && resultCodeExtended != 19 && resultCodeExtended != 21 && resultCodeExtended != 65) {
            LogUtil.logOutput(mContext, 1, "ErrorEvent " + "resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
        }
    };

    /**
     * Left empty; onCreate, onStart and the data handler still call it, so any refresh logic
     * placed here runs once per accepted tag.
     */
    public void updateView() {

    }

    /**
     * Step run by stopReadTags once reading is known to be stopped, or at once when it was not
     * running.
     */
    private interface MyCallback {
        void done();
    }

    /**
     * Sets up the screen, reads the intent extras and settings, then rebuilds the read state from
     * autosave files so an interrupted session resumes with its earlier tags already listed and
     * counted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logOutput(this, Log.VERBOSE, "onCreate処理開始");

        mSoundQueues = new ConcurrentLinkedDeque<>();
        setContentView(R.layout.activity_simple_inventory_create_data_inventory);
        getScreenSize();
        epcConverter = new EpcConverter(mContext);
        // 受信したintent情報を取得する。
        Intent intent = getIntent();
        // Without an intent only an error dialog is shown, and mSublocationCode keeps its default
        // of zero for the file matching below.
        if (intent == null) {
            LogUtil.logOutput(this, 0, "intent data does not exist.");
            Util.showCustomAlertDialog(this, getString(R.string.title_error), getString(R.string.err_inventory_msg_001), null, null);
        } else {
            // 在庫件名コード、ロケーション名コード
            mInventoryIndexNum = intent.getIntExtra("InventoryIndexNum", -1); //指定しない場合-1
            int locationCode = intent.getIntExtra("LocationCode", -1); //指定しない場合-1
            String sublocationCodeStr = intent.getStringExtra("SubLocationCode");
            // SubLocationCode arrives as a string and is parsed here; a missing or non-numeric
            // value throws NumberFormatException from onCreate.
            mSublocationCode = Integer.parseInt(sublocationCodeStr);
            LogUtil.logOutput(this, Log.VERBOSE, "Received intent data inventoryIndexNum="
                    + mInventoryIndexNum + ", locationCode=" + locationCode + ", sublocationCode=" + mSublocationCode);
        }

        // Default comes from a boolean resource; the key is used exactly as stored in preferences.
        itemMasterCheck = Util.getBooleanSharedPreferences(this, "SECTION_RFID",
                "KEY_INVENORY_CHECK_ITEM_MASTER", getResources().getBoolean(R.bool.dft_value_inventory_check_item_master));
        // Base code used for item master lookups in both readDataSave and mDataEvent.
        mBaseCode = getBaseCode();
        ((MainApplication) getApplication()).setInventorySimpleDataHash(mReadDataTable);
        initView();
        updateView();

        File direct = new File(mApp.getSaveFileSimpleInventory());
        File[] sites = direct.listFiles();
        String location = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        for (File site : sites) {
            String[] file = site.getName().split("_");

            ArrayList<String> readData = new ArrayList<>();
            // Example: with terminal location A and sublocation 3, the autosave name
            // A_3_<stamp>_Stock-Read.txt splits on underscores into four parts and passes this
            // check, while A_3_<stamp>_Stock-Read_0.txt splits into five and is skipped.
            if (file.length < 5) {
                if (file[0].equals(location) && file[1].equals("" + mSublocationCode)) {
                    // File content is the EPCs joined by the HASNOH separator as the save tasks
                    // write it, so splitting yields one EPC per element; the trailing separator
                    // leaves no empty last element because String.split drops trailing empty
                    // strings.
                    readData.addAll(Arrays.asList(readFromFile(site.getPath()).split("HASNOH")));
                    // Only the four-part autosave name whose last part is Stock-Read.txt is
                    // replayed into the read state.
                    if (file[3].equals("Stock-Read.txt")) {
                        readDataSave(readData);
                    }
                }
            }
        }
        LogUtil.logOutput(this, Log.VERBOSE, "onCreate処理終了");
    }

    /**
     * Replays saved EPCs through the same grouping as mDataEvent: each new EPC is converted to an
     * item code, gets a manage code from the item master or a JAN: prefix fallback, and either
     * starts a new row or joins the row for its item. UI changes are posted with runOnUiThread.
     * EPCs the converter cannot map are skipped and not remembered.
     */
    private void readDataSave(ArrayList<String> data) {
        for (int i = 0; i < data.size(); i++) {
            String tagData = data.get(i).toString();
            // Repeated EPCs in the saved data are counted once.
            if (!mReadEpcHash.containsKey(tagData)) {
                String itemCode = epcConverter.epc2JanCode(tagData);
                if (itemCode != null) {
                    InventoryEpcItems epcData = new InventoryEpcItems();
                    epcData.setItemCode(itemCode);
                    epcData.setEpcCode(tagData);
                    epcData.setSendFlag(false);

                    ItemMasterItems itemMaster = DAOItemMaster.getItemMaster(mContext, mBaseCode, itemCode);
                    if (itemMaster != null && itemMaster.getManageCode() != null) {
                        epcData.setManageCode(itemMaster.getManageCode());
                    } else {
                        epcData.setManageCode("JAN: " + itemCode);
                    }
                    // Recorded before grouping, so a repeat of this EPC later in the same list is
                    // skipped by the check above.
                    mReadEpcHash.put(tagData, itemCode);
                    if (!mReadDataTable.containsKey(itemCode)) {
                        final InventoryData inventoryData = new InventoryData();
                        inventoryData.setItemName(DAOMasterUpdate.getItemName(this, itemCode));
                        inventoryData.setItemCode(itemCode);
                        inventoryData.setManageCode(epcData.getManageCode());
                        inventoryData.setEpcItemsList(new ArrayList<InventoryEpcItems>());
                        inventoryData.getEpcItemsList().add(epcData);
                        inventoryData.setReadCount(1);

                        mInventoryDataList.add(inventoryData);
                        mReadDataTable.put(itemCode, inventoryData);
                        // Counter and label change on the UI thread; each new EPC adds one to the
                        // total whether it opens a row or joins one.
                        runOnUiThread(() -> {
                            mListAdapter.addInventoryData(inventoryData, true);
                            mTotalReadCount += 1;
                            String totalReadCount = "" + mTotalReadCount;
                            mTvTotalReadCount.setText(totalReadCount);
                        });
                    } else {
                        final InventoryData inventoryData = mReadDataTable.get(itemCode);
                        if (inventoryData != null) {
                            // Appends only when the stored row belongs to this item code, raising
                            // that row's read count by one.
                            if (inventoryData.getItemCode().equals(itemCode)) {
                                inventoryData.getEpcItemsList().add(epcData);
                                inventoryData.setReadCount(inventoryData.getReadCount() + 1);
                            }
                        }
                        runOnUiThread(() -> {
                            mTotalReadCount += 1;
                            String totalReadCount = "" + mTotalReadCount;
                            mTvTotalReadCount.setText(totalReadCount);
                            mListAdapter.notifyDataSetChanged();
                        });
                    }
                }
            }
        }
    }

    /**
     * Binds the views, builds the list adapter with a callback that opens the item detail screen,
     * sets the title bar and location label, and wires the buttons. Any exception is logged and
     * not rethrown.
     */
    private void initView() {
        try {
            LogUtil.logOutput(this, Log.VERBOSE, "画面初期処理開始");
            mTvTotalReadCount = (TextView) findViewById(R.id.txt_inventory_total);
            ListView listView = findViewById(R.id.list_records);
            mListAdapter = new SimpleInventoryCreateDataItemListAdapter(this, new ListChangedCallback() {
                @Override
                public void sendItemDetail(Context context, String itemCode) {
                    LogUtil.logOutput(context, Log.VERBOSE, "品番明細画面遷移");
                    Intent intent = new Intent(context, SimpleInventoryItemDetailActivity.class);
                    // Only mode 3 returns here when reading is on; in modes 1 and 2 the busy case
                    // is logged and the code carries on, stopping reading before the detail screen
                    // opens.
                    if (triggerModeType == 1
                            && isTriggerOn) {
                        LogUtil.logOutput(mContext, Log.VERBOSE, "読取中のため画面遷移不可(トリガーモード)");
                    } else if (triggerModeType == 2
                            && isTriggerToggle) {
                        LogUtil.logOutput(mContext, Log.VERBOSE, "読取中のため画面遷移不可(トリガーモード)");
                    } else if (triggerModeType == 3
                            && mIsStartReadTags) {
                        LogUtil.logOutput(mContext, Log.VERBOSE, "読取中のため画面遷移不可(非トリガーモード)");
                        return;
                    }
                    // If a trigger was active, the detail screen gets RESUME_TRIGGER and
                    // checkStartDetail makes the next mode-2 connect skip its automatic start.
                    if (isTriggerOn || isTriggerToggle) {
                        intent.putExtra("RESUME_TRIGGER", "RESUME_TRIGGER");
                        checkStartDetail = true;
                    }
                    // Opening detail is not an autosave case, so the flag is cleared before
                    // onPause runs for this screen.
                    mIsAutoSave = false;
                    // Reading is stopped without waiting for its callback, and the start and stop
                    // buttons stay disabled until the next connect sets them by trigger mode.
                    stopReadTags(false, null);
                    disableStartStopBtn();
                    intent.putExtra("InventoryIndexNum", mInventoryIndexNum);
                    intent.putExtra("ItemCode", itemCode);
                    // The outcome comes back through onActivityResult, where a result code of 1
                    // restarts reading in trigger modes.
                    startActivityForResult(intent, mListActivityReqId);
                }

                @Override
                public void resultCheck(List<InventoryData> dataList) {
                }
            });
            listView.setAdapter(mListAdapter);
            setTitleBar(R.color.colorTitleBarBgSimpleInventory, "在庫データ作成");
            TextView txtTitle = (TextView) findViewById(R.id.txt_title);//タイトル部分
            txtTitle.setEllipsize(TextUtils.TruncateAt.END);
            txtTitle.setHorizontallyScrolling(true);
            TextView txLevel = (TextView) findViewById(R.id.txt_level);//場所
            txLevel.setText("場所：" + getIntent().getStringExtra("CategoryLocation"));
            mImgRfid = (ImageView) findViewById(R.id.img_rfid);
            mImgRfid.setVisibility(View.INVISIBLE);
            mBtnReadStart = (ImageButton) findViewById(R.id.btn_read_start);
            mBtnReadStop = (ImageButton) findViewById(R.id.btn_read_stop);
            mBtnSuspand = (ImageButton) findViewById(R.id.btn_suspand);
            mBtnConfirm = (ImageButton) findViewById(R.id.btn_confirm);
            mBtnClearIv = (ImageView) findViewById(R.id.btn_clear);
            initButton();
            LogUtil.logOutput(this, Log.VERBOSE, "画面初期処理終了");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 0, "画面初期処理エラー");
            LogUtil.logOutput(mContext, 0, e.getMessage());
        }
    }

    /**
     * Wires back, start, stop, suspend, confirm and clear. Each handler except clear first drops
     * fast repeated taps through isFastDoubleClick.
     */
    private void initButton(){
        LogUtil.logOutput(mContext, Log.VERBOSE, "initButton start");
        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(view -> {
                if (isFastDoubleClick()) {
                    return;
                }
                // Back is ignored while the reading animation is visible, the same condition under
                // which updateRadioWaveAnim disables the back button.
                if (mImgRfid.getVisibility() == View.VISIBLE) {
                    return;
                }
                // With no tags accepted in this session the screen closes without confirmation;
                // otherwise the user confirms first. Either way a running read is stopped and
                // finish runs in the stop callback, so the reader is idle before the screen goes.
                if (mReadCount == 0) {
                    LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタン");
                    if (mIsStartReadTags) {
                        showProgress("処理中", "しばらくおまちください");
                        stopReadTags(false, ()-> {
                            mIsAutoSave = false;
                            finish();
                        });
                    } else {
                        mIsAutoSave = false;
                        finish();
                    }
                    return;
                }
                Util.showCustomAlertDialog(mContext, getResources().getString(R.string.msg_confirm),
                        getResources().getString(R.string.info_inventory_msg_001), view1 -> {
                            LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタン");
                            if(mIsStartReadTags) {
                                showProgress("処理中", "しばらくおまちください");
                                stopReadTags(false, ()-> {
                                    mIsAutoSave = false;
                                    finish();
                                });
                            }else {
                                mIsAutoSave = false;
                                finish();
                            }
                        }, v -> {
                        });
            });
        }
        // Start only begins reading; the start and stop buttons are enabled only after the reader
        // reports mode 3.
        mBtnReadStart.setOnClickListener(view -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "読取開始ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            startReadTags();
        });

        mBtnReadStop.setOnClickListener(view -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "読取停止ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            // The stop button is locked for 500 ms to block repeated taps while the stop request
            // is in flight.
            mBtnReadStop.setClickable(false);
            Handler mockTimerHandler = new Handler();
            mockTimerHandler.postDelayed(() -> mBtnReadStop.setClickable(true), 500);
            //全画面共通の停止処理を入れる前に処理中ダイアログを表示しておく。
            showProgress2("処理中", "しばらくおまちください");
            // Passing true makes stopReadTags show an error dialog on failure; the progress dialog
            // opened above is closed there through dismissProgress2.
            stopReadTags(true, ()-> {

            });
        });

        // Suspend: after confirmation the current EPC set is saved as an autosave Stock-Read.txt
        // file, directly or after a server time lookup when KEY_TIME_SYNC is on, and the screen
        // finishes with result 1001. Declining restarts reading in trigger modes.
        mBtnSuspand.setOnClickListener(view -> {
            if (isFastDoubleClick()) {
                return;
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "中断ボタンClick");

            if (mIsStartReadTags) {
                showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                stopReadTags(false, ()-> {
                    String msgInfo = getResources().getString(R.string.info_simple_inventory_msg_001);
                    Util.showCustomAlertDialog(mContext, "", msgInfo, getString(R.string.msg_jpn_yes), view1 -> {
                        // Existing files for this location pair are deleted before the new
                        // autosave is written, leaving one file for the pair.
                        deleteFileSaveTemp();
                        // With time sync on, getTimeServer does the save and the finish itself
                        // after fetching the server time.
                        if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                            getTimeServer();
                        } else {
                            new AsyncSaveInventoryDataTask(mContext, "(Simple)棚卸データ保存", new AsyncCallback() {
                                @Override
                                public void preExecute() {
                                    showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                                }

                                @Override
                                public void postExecute(boolean isSuccessful) {
                                    dismissProgress();
                                    if (!isSuccessful) {
                                        Util.showCustomAlertDialog(SimpleInventoryCreateDataInventory.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011), null, null);
                                    } else {
                                        if (mIsStartReadTags) {
                                            stopReadTags(false, ()-> {
                                                mIsAutoSave = false;
                                                setResult(1001, null);
                                                finish();
                                            });
                                        } else {
                                            mIsAutoSave = false;
                                            setResult(1001, null);
                                            finish();
                                        }
                                    }
                                }

                                @Override
                                public void postCancel() {
                                    dismissProgress();
                                }
                            }).execute();

                        }
                    }, getString(R.string.msg_jpn_no), view12 -> {
                        // Reading was stopped before this dialog, so choosing No resumes it in
                        // trigger modes; in mode 3 the user presses start again.
                        dismissProgress();
                        if (triggerModeType == 1
                                || triggerModeType == 2) {
                            startReadTags();
                        }
                    });
                });
            } else {
                // Same dialog as above for the case where reading was not running, so no stop is
                // needed first.
                String msgInfo = getResources().getString(R.string.info_simple_inventory_msg_001);
                Util.showCustomAlertDialog(mContext, "", msgInfo, getString(R.string.msg_jpn_yes), view12 -> {
                    deleteFileSaveTemp();
                    if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                        getTimeServer();
                    } else {
                        new AsyncSaveInventoryDataTask(mContext, "(Simple)棚卸データ保存", new AsyncCallback() {
                            @Override
                            public void preExecute() {
                                showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                            }

                            @Override
                            public void postExecute(boolean isSuccessful) {
                                dismissProgress();
                                if (!isSuccessful) {
                                    Util.showCustomAlertDialog(SimpleInventoryCreateDataInventory.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011), null, null);
                                } else {
                                    if (mIsStartReadTags) {
                                        stopReadTags(false, ()-> {
                                            mIsAutoSave = false;
                                            setResult(1001, null);
                                            finish();
                                        });
                                    } else {
                                        mIsAutoSave = false;
                                        setResult(1001, null);
                                        finish();
                                    }
                                }
                            }

                            @Override
                            public void postCancel() {
                                dismissProgress();
                            }
                        }).execute();

                    }
                }, getString(R.string.msg_jpn_no), view12 -> {
                    if (triggerModeType == 1
                            || triggerModeType == 2) {
                        startReadTags();
                    }
                });
            }
        });

        // Confirm: stops reading if needed, then sends the data, first fetching the server time
        // when KEY_TIME_SYNC is on. The button stays unclickable until sendData, or a failed time
        // lookup, makes it clickable again.
        mBtnConfirm.setOnClickListener(view -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "読取終了ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            mBtnConfirm.setClickable(false);
            showProgress("処理中", "しばらくおまちください");
            if (mIsStartReadTags) {
                stopReadTags(false, ()-> {
                    if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)
                    ) {
                        getTimeServerSendData();
                    } else {
                        sendData();
                    }
                });
            } else {
                if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)
                ) {
                    getTimeServerSendData();
                } else {
                    sendData();
                }
            }
        });

        // Clear resets every read collection and counter, including the inherited mReadData, so
        // the same tags can be read again; files on disk are left as they are.
        mBtnClearIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logOutput(mContext, Log.VERBOSE, "クリアボタンClick");
                mTotalReadCount = 0;
                mReadCount = 0;
                mListAdapter.clear();
                mTvTotalReadCount.setText("0");
                mInventoryDataList.clear();
                mReadDataTable.clear();
                mReadData.clear();

                mReadEpcHash.clear();
            }
        });
        LogUtil.logOutput(mContext, Log.VERBOSE, "initButton end");
    }

    /**
     * Fetches the server time through AsyncHttpPostGetTimeServer, parses the response file as XML,
     * stores the time in formatTimeServerSaveInventoryData and then runs the autosave task and
     * finishes. A null file shows an error and saves nothing; a parse or format failure leaves the
     * stamp unchanged and still saves.
     */
    private void getTimeServer() {
        String serviceUrl = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
        new AsyncHttpPostGetTimeServer(mContext, "GetServerCurrentTime",
                serviceUrl, null, new MasterDataActivity.AsyncCallback() {
            @Override
            public void preExecute() {
                showProgress("処理中", "しばらくおまちください");
            }

            @Override
            public void postExecute(File f) {
                dismissProgress();
                if (f != null) {
                    String strDateResult = "";
                    try {

                        InputStream inputStream = new FileInputStream(f.getPath());

                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        // 外部エンティティを無効にする
                        try {
                            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException ignored) {
                        }
                        dbf.setExpandEntityReferences(false);
                        DocumentBuilder db = dbf.newDocumentBuilder();

                        Document doc = db.parse(new InputSource(inputStream));
                        doc.getDocumentElement().normalize();
                        // Reads GetServerCurrentTimeResult through getValue from each
                        // GetServerCurrentTimeResponse element; with several elements the last one
                        // wins, and any exception leaves the string empty.
                        NodeList nl = doc.getElementsByTagName("GetServerCurrentTimeResponse");

                        for (int i = 0; i < nl.getLength(); i++) {
                            Node node = nl.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) node;
                                strDateResult = getValue("GetServerCurrentTimeResult", element);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Example: a result of the form yyyy-MM-ddTHH:mm:ss is parsed and rewritten as
                    // the same fourteen digits with no separators, the stamp format used in save
                    // file names.
                    if (strDateResult.length() > 0) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat formatTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        try {
                            Date dateTime = format.parse(strDateResult);
                            formatTimeServerSaveInventoryData = formatTime.format(dateTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // Save and finish match the suspend path; a failed write shows an error and
                    // keeps the screen open.
                    new AsyncSaveInventoryDataTask(mContext, "(Simple)棚卸データ保存", new AsyncCallback() {
                        @Override
                        public void preExecute() {
                            showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                        }

                        @Override
                        public void postExecute(boolean isSuccessful) {
                            dismissProgress();
                            if (!isSuccessful) {
                                Util.showCustomAlertDialog(SimpleInventoryCreateDataInventory.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011), null, null);
                            } else {
                                if (mIsStartReadTags) {
                                    stopReadTags(false, ()-> {
                                        mIsAutoSave = false;
                                        setResult(1001, null);
                                        finish();
                                    });
                                } else {
                                    mIsAutoSave = false;
                                    setResult(1001, null);
                                    finish();
                                }
                            }
                        }

                        @Override
                        public void postCancel() {
                            dismissProgress();
                        }
                    }).execute();
                } else {
                    // Without a response file nothing is saved and the screen stays open.
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "現在のシステム時刻を取得できません。", null, null);
                }
            }

            @Override
            public void postCancel() {

            }
        }).execute();
    }

    /**
     * Same time lookup as getTimeServer, but on success it calls sendData instead of the autosave
     * task; on a null file it makes the confirm button clickable again and shows an error.
     */
    private void getTimeServerSendData() {
        String serviceUrl = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
        new AsyncHttpPostGetTimeServer(mContext, "GetServerCurrentTime",
                serviceUrl, null, new MasterDataActivity.AsyncCallback() {
            @Override
            public void preExecute() {
                showProgress("処理中", "しばらくおまちください");
            }

            @Override
            public void postExecute(File f) {
                dismissProgress();
                if (f != null) {
                    String strDateResult = "";
                    try {

                        InputStream inputStream = new FileInputStream(f.getPath());

                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        // 外部エンティティを無効にする
                        try {
                            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException ignored) {
                        }
                        dbf.setExpandEntityReferences(false);
                        DocumentBuilder db = dbf.newDocumentBuilder();

                        Document doc = db.parse(new InputSource(inputStream));
                        doc.getDocumentElement().normalize();
                        NodeList nl = doc.getElementsByTagName("GetServerCurrentTimeResponse");

                        for (int i = 0; i < nl.getLength(); i++) {
                            Node node = nl.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) node;
                                strDateResult = getValue("GetServerCurrentTimeResult", element);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (strDateResult.length() > 0) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat formatTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        try {
                            Date dateTime = format.parse(strDateResult);
                            formatTimeServerSaveInventoryData = formatTime.format(dateTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    sendData();
                } else {
                    mBtnConfirm.setClickable(true);
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "現在のシステム時刻を取得できません。", null, null);
                }

            }

            @Override
            public void postCancel() {

            }
        }).execute();
    }

    /**
     * Saves the final data. With no EPCs it only shows a notice and resumes reading in trigger
     * modes; otherwise it deletes the existing files for this location pair, runs
     * AsyncSaveInventoryDataSend and finishes with result 1001 after the user closes the saved
     * message.
     */
    private void sendData() {
        if (mReadEpcHash.size() == 0) {
            dismissProgress();
            Util.showCustomAlertDialog(SimpleInventoryCreateDataInventory.this, "", getString(R.string.msg_no_read_tag), view -> {
                dismissProgress();
                if (triggerModeType == 1
                        || triggerModeType == 2) {
                    startReadTags();
                }
            }, null);
            mBtnConfirm.setClickable(true);
        } else {
            // deleteFileSaveTemp already removes both the autosave and any earlier _0 file for
            // this pair, since both names split into at most five parts.
            deleteFileSaveTemp();
            deleteFileSave();
            new AsyncSaveInventoryDataSend(mContext, "棚卸データ保存", new AsyncCallback() {
                @Override
                public void preExecute() {
                    showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                    // The confirm button becomes clickable again as soon as the save starts.
                    mBtnConfirm.setClickable(true);
                }

                @Override
                public void postExecute(boolean isSuccessful) {
                    dismissProgress();
                    if (!isSuccessful) {
                        Util.showCustomAlertDialog(SimpleInventoryCreateDataInventory.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011), null, null);
                    } else {
                        // Cleared before the dialog so that the screen pausing under it does not
                        // autosave the data just sent.
                        mIsAutoSave = false;
                        Util.showCustomAlertDialog(SimpleInventoryCreateDataInventory.this, "", "保存しました。", view -> {
                            if (mIsStartReadTags) {
                                stopReadTags(false, ()-> {
                                    mIsAutoSave = false;
                                    setResult(1001, null);
                                    finish();
                                });
                            } else {
                                mIsAutoSave = false;
                                setResult(1001, null);
                                finish();
                            }
                        }, null);
                    }
                }

                @Override
                public void postCancel() {
                    dismissProgress();
                }
            }).execute();

        }
    }

    /**
     * Registers this screen for reader notifications, disables the buttons until the trigger mode
     * is known, starts the reader connection in the background and starts a fresh sound thread.
     */
    @Override
    protected void onStart() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStart開始");
        super.onStart();
        setListener(this);
        disableStartStopBtn();
        updateReadBtnState();
        deviceConnect();
        mSoundThread = new SoundThread();
        mSoundThread.start();
        // Clears the stop flag that onStop set, so the new SoundThread keeps looping.
        isShutdownThread = false;

        updateView();
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStart終了");
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms autosave each time the screen returns to the foreground.
        mIsAutoSave = true;

    }

    /**
     * Stops reading without waiting for the callback and asks the sound thread to end, waiting at
     * most one second for it.
     */
    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStop処理開始");
        stopReadTags(false, null);
        try {
            isShutdownThread = true;
            if (mSoundThread != null) {
                mSoundThread.join(1000);
            }
        } catch (InterruptedException ignored) {
        }
        super.onStop();
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStop処理終了");
    }

    /**
     * Autosaves the current EPC set while mIsAutoSave is set, like suspend but with no
     * confirmation and no result code; on a successful save it also finishes the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("mIsAutoSave", mIsAutoSave + "---");
        if (mIsAutoSave) {
            deleteFileSaveTemp();
            if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                getTimeServer();
            } else {
                new AsyncSaveInventoryDataTask(mContext, "(Simple)棚卸データ保存", new AsyncCallback() {
                    @Override
                    public void preExecute() {
                        showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                    }

                    @Override
                    public void postExecute(boolean isSuccessful) {
                        dismissProgress();
                        if (!isSuccessful) {
                            Util.showCustomAlertDialog(SimpleInventoryCreateDataInventory.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011), null, null);
                        } else {
                            if (mIsStartReadTags) {
                                stopReadTags(false, ()-> {
                                    mIsAutoSave = false;
                                    finish();
                                });
                            } else {
                                mIsAutoSave = false;
                                finish();
                            }
                        }
                    }

                    @Override
                    public void postCancel() {
                        dismissProgress();
                    }
                }).execute();
            }
        }
    }

    /**
     * Stop flag read by SoundThread on every loop; set by onStop and cleared in onStart.
     */
    private volatile boolean isShutdownThread = false;

    /**
     * 読取音を再生するスレッド
     */
    private class SoundThread extends Thread {
        /**
         * Every 100 ms takes one queued entry and plays the read or error sound, so at most about
         * ten sounds per second; when reading has stopped it drops the whole queue instead.
         */
        @Override
        public void run() {
            LogUtil.logOutput(mContext, Log.VERBOSE, "SoundThread start");
            while (!isShutdownThread) {
                if (mSoundQueues.size() > 0) {
                    SoundQueue queue = mSoundQueues.poll();
                    if (queue != null) {

                        // Entries queued just before a stop are discarded rather than played.
                        if(!mIsStartReadTags) {
                            mSoundQueues.clear();
                        } else {
                            if (!queue.isError()) {
                                mSoundUtil.playReadSound();
                            } else {
                                mSoundUtil.playReadErrorSound();
                            }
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

    @Override
    public void onBackPressed() {
        // Hardware back goes through the same checks as the on-screen back button.
        mBtnReturn.callOnClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 from the detail screen restarts reading in trigger modes; mode 3
        // waits for the start button.
        if (resultCode == 1) {
            if ((triggerModeType == 1
                    || triggerModeType == 2)) {
                startReadTags();
            }
        }
    }

    /**
     * Resets reading and trigger state when the reader disconnects, updates the buttons and
     * animation, then shows the supplied message only if reading was in progress.
     */
    @Override
    public void disconnectDevice(String title, String message, String tag) {
        //RFID切断メッセージを表示
        boolean readTags = mIsStartReadTags;
        // The previous value was captured first so deviceDisConnect and the alert know whether
        // reading was running.
        mIsStartReadTags = false;
        isTriggerOn = false;
        isTriggerToggle = false;
        disableStartStopBtn();
        updateRadioWaveAnim();
        updateReadBtnState();

        //読取中のタイミングでRFIDを切断された場合はアラート表示する。
        deviceDisConnect(readTags);
        if (readTags) {
            Util.showCustomAlertDialog(mContext, title, message, null, null);
        }
        dismissProgress2();
        LogUtil.logOutput(mContext, Log.VERBOSE, "RFID切断処理");
    }

    /**
     * For a USB link whose claim has been lost, reconnects over USB and then runs
     * mRFIDConnectedCallback.
     */
    @Override
    public void connectOnline() {
        LogUtil.logOutput(mContext,
                Log.VERBOSE,
                "connectOnline "
                        + "communicationMode=" + mLib.getCommunicationMode()
                        + ", " + "isClaimed=" + mLib.isClaimed()
        );
        if (mLib.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()) {
            //USBならクレームが外れているかチェックする。
            if (!mLib.isClaimed()) {
                LogUtil.logOutput(mContext, Log.VERBOSE, "try to connect USB");
                deviceConnect("USB", mRFIDConnectedCallback);
            }
        }
    }

    /**
     * After a connection completes it writes reader settings and asks the reader for its trigger
     * mode: mode 3 enables the buttons, while mode 2 and every other value disable them and start
     * reading immediately, any value other than 2 or 3 being handled as mode 1.
     */
    final RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {

        @Override
        public void onConnected() {
            LogUtil.logOutput(mContext, Log.VERBOSE, "デバイス接続完了");
            writeConfigToDevice();
            final int[] triggerSwMode = new int[1];
            mLib.getTriggerSwMode((triggerSwMode1, resultCode, resultCodeExtended) -> {
                triggerSwMode[0] = triggerSwMode1;
                if (triggerSwMode[0] == 3) {
                    triggerModeType = 3;
                    enableStartStopBtn();
                } else if (triggerSwMode[0] == 2) {
                    isTriggerToggle = false;
                    triggerModeType = 2;
                    disableStartStopBtn();
                    startReadTags();
                } else {
                    triggerModeType = 1;
                    disableStartStopBtn();
                    startReadTags();
                }
            });
        }
    };

    /**
     * Writes power, read interval, frequency, the session settings of writeConfigToDevice2 and the
     * tag read mode, in that order, from preferences with resource defaults. A non-zero result
     * from the power, interval, frequency or read-mode step ends the method, and any exception is
     * logged.
     */
    private void writeConfigToDevice() {
        try {
            LogUtil.logOutput(mContext, Log.VERBOSE, "棚卸業務RFIDリーダーに設定値を書き込み開始");
            //PWR値を書き込む
            LogUtil.logOutput(mContext, Log.VERBOSE, "読取PWR設定値書込み");
            String defPower = mContext.getResources().getString(R.string.dft_value_inventory_out_power);
            String sPower = Util.getSharedPreferences(mContext, "SECTION_RFID", "INVENTORY_SIMPLE_OUT_POWER", defPower);
            int iPower = RFIDCommonUtil.getOutPowerValue(mContext, sPower);
            int setPowerResult = mLib.setPower(iPower,
                    (resultCode, resultCodeExtended) -> {
                        LogUtil.logOutput(mContext, Log.VERBOSE, "setPower onCallback "
                                + "resultCode=" + resultCode + ", " + "resultCodeExtended=" + resultCodeExtended
                        );
                    });
            LogUtil.logOutput(mContext, Log.VERBOSE, "setPower result=" + setPowerResult);
            if (setPowerResult != 0) return;

            //Interval値を書き込む
            LogUtil.logOutput(mContext, Log.VERBOSE, "インターバル設定値書込み");
            String defInterval = mContext.getResources().getString(R.string.dft_value_interval);
            // A non-numeric interval preference throws here and ends the whole write in the catch
            // below.
            int sInterval = Integer.parseInt(Util.getSharedPreferences(mContext, "SECTION_RFID",
                    "KEY_INTERVAL", defInterval));
            int resultIntervalSetting = mLib.setReadTimerInterval(sInterval);
            LogUtil.logOutput(mContext, Log.VERBOSE, "setReadTimerInterval result=" + resultIntervalSetting);
            if (resultIntervalSetting != 0) return;

            //周波数設定を書き込む
            LogUtil.logOutput(mContext, Log.VERBOSE, "周波数設定値書込み");
            String defFrequency = mContext.getResources().getString(R.string.dft_value_frequency);
            String frequency = Util.getSharedPreferences(mContext, "SECTION_RFID",
                    "KEY_FREQUENCY", defFrequency);
            int iFrequency = RFIDCommonUtil.getFrequencyValue(mContext, frequency);
            ArrayList<Integer> region = RFIDCommonUtil.getFrequencyList(mContext);
            int resultFrequencySetting = mLib.setFrequency(iFrequency, region, (resultCode, resultCodeExtended) -> LogUtil.logOutput(mContext, Log.VERBOSE,
                    "setFrequency onCallback "
                            + "resultCode=" + resultCode + ", "
                            + "resultCodeExtended=" + resultCodeExtended
            ));
            LogUtil.logOutput(mContext, Log.VERBOSE, "setFrequency result=" + resultFrequencySetting);
            if (resultFrequencySetting != 0) return;

            writeConfigToDevice2();

            //読取モードを設定する
            LogUtil.logOutput(mContext, Log.VERBOSE, "読取モード設定値書込み");
            String defReadMode = mContext.getResources().getString(R.string.dft_value_mode_read);
            String readMode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_MODE_INVENTORY", defReadMode);
            int irMode = RFIDCommonUtil.getReadModeValue(mContext, readMode);
            // Example: a read mode value of 21 gives 1 from the ones digit and 2 from the tens
            // digit as the two arguments of setTagReadMode.
            int inventorySearchMode = irMode % 10;
            int inventorySearchMode2 = irMode / 10;

            //取得可能な場合のみ書き込むようにする。
            if (irMode != 0) {
                int getIsAvailableTagReadMode = mLib.getIsAvailableTagReadMode();
                Log.d("", "writeConfigToDevice:getIsAvailableTagReadMode available:" + getIsAvailableTagReadMode);
                // Written only when the reader reports 2 from getIsAvailableTagReadMode; a read
                // mode of 0 skips the step entirely.
                if (getIsAvailableTagReadMode == 2) {
                    int resultResultMode = mLib.setTagReadMode(inventorySearchMode, inventorySearchMode2, (resultCode, resultCodeExtended) ->
                            LogUtil.logOutput(mContext,
                                    Log.VERBOSE,
                                    "setTagReadMode onCallback "
                                            + "resultCode=" + resultCode + ", "
                                            + "resultCodeExtended=" + resultCodeExtended));
                    LogUtil.logOutput(mContext, Log.VERBOSE, "setTagReadMode result=" + resultResultMode);
                    if (resultResultMode != 0) return;
                }
            }

            LogUtil.logOutput(mContext, Log.VERBOSE, "読取業務RFIDリーダーに設定値を書き込み終了");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /**
     * Writes session ID, flag, antenna polarization for device names with the checked prefix, and
     * Q value. The first call uses the session ID preference and then sets mIsInventoryDiffMode;
     * every later call, including the one at each startReadTags, writes session 0. Both branches
     * write flag 1, polarization 0 and the Q value preference.
     */
    private void writeConfigToDevice2() {
        try {
            int result;
            int qVal;
            String defQValue;
            int sessionIDVal;
            int flagVal;
            String antennevalue;
            int antennaVal;
            if (!mIsInventoryDiffMode) {
                LogUtil.logOutput(mContext, Log.VERBOSE, "通常棚卸モード");
                //SessionID設定値書込み
                LogUtil.logOutput(mContext, Log.VERBOSE, "SessionID設定値書込み");
                String sessionIDstr = Util.getSharedPreferences(
                        mContext,
                        "SECTION_RFID",
                        "KEY_INVENTORY_DIFF_SESSION_VALUE",
                        "0"
                );
                sessionIDVal = Integer.parseInt(sessionIDstr);
                LogUtil.logOutput(mContext, Log.VERBOSE, "sessionID val=" + sessionIDVal);
                result = mLib.setSessionID(sessionIDVal, (resultCode, resultCodeExtended) ->
                        LogUtil.logOutput(mContext,
                                Log.VERBOSE,
                                "setSessionID onCallback resultCode=" + resultCode
                                        + ", resultCodeExtended=" + resultCodeExtended
                        )
                );
                LogUtil.logOutput(mContext, Log.VERBOSE, "setSessionID result=" + result);
                if (result != 0) return;

                //FlagAB設定値書込み
                flagVal = 1;
                LogUtil.logOutput(mContext, Log.VERBOSE, "flag val=" + flagVal);
                result = mLib.setFlagAB(flagVal, (resultCode, resultCodeExtended) ->
                        LogUtil.logOutput(mContext,
                                Log.VERBOSE,
                                "setFlagAB onCallback resultCode=" + resultCode
                                        + ", resultCodeExtended=" + resultCodeExtended
                        )
                );
                LogUtil.logOutput(mContext, Log.VERBOSE, "setFlagAB result=" + result);
                if (result != 0) return;

                //UF-3000系の場合は偏波を設定する
                antennevalue = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_NAME", "UF-3000");
                // Device name defaults to a value that passes this prefix check, so polarization
                // is written unless another device name is stored.
                if (antennevalue.startsWith("UF-3000")) {
                    antennaVal = 0;
                    LogUtil.logOutput(mContext, Log.VERBOSE, "antennaPolarization val=" + antennaVal);
                    result = mLib.setAntennaPolarization(antennaVal, (resultCode, resultCodeExtended) ->
                            LogUtil.logOutput(mContext,
                                    Log.VERBOSE,
                                    "setAntennaPolarization onCallback resultCode=" + resultCode
                                            + ", resultCodeExtended=" + resultCodeExtended
                            )
                    );
                    LogUtil.logOutput(mContext, Log.VERBOSE, "setAntennaPolarization result=" + result);
                    if (result != 0) return;
                }

                //Q値設定値書込み
                LogUtil.logOutput(mContext, Log.VERBOSE, "Q値設定値書込み");
                defQValue = mContext.getResources().getString(R.string.dft_value_inventory_q_value);
                String q = Util.getSharedPreferences(mContext, "SECTION_RFID", "INVENTORY_SIMPLE_Q_VALUE", defQValue);
                qVal = RFIDCommonUtil.getQValue(mContext, q);
                LogUtil.logOutput(mContext, Log.VERBOSE, "qValue=" + qVal);
                result = mLib.setQValue(qVal, (resultCode, resultCodeExtended) ->
                        LogUtil.logOutput(mContext,
                                Log.VERBOSE,
                                "setQValue onCallback resultCode=" + resultCode
                                        + ", resultCodeExtended=" + resultCodeExtended
                        )
                );
                // From here on every call takes the other branch; the flag is only ever set to
                // true in this class.
                mIsInventoryDiffMode = true;
            } else {
                LogUtil.logOutput(mContext, Log.VERBOSE, "棚卸差異詰めモード");
                //SessionID設定値書込み
                LogUtil.logOutput(mContext, Log.VERBOSE, "SessionID設定値書込み");
                sessionIDVal = 0;
                LogUtil.logOutput(mContext, Log.VERBOSE, "sessionID val=" + sessionIDVal);
                result = mLib.setSessionID(sessionIDVal, (resultCode, resultCodeExtended) ->
                        LogUtil.logOutput(mContext,
                                Log.VERBOSE,
                                "setSessionID onCallback resultCode=" + resultCode
                                        + ", resultCodeExtended=" + resultCodeExtended
                        )
                );
                LogUtil.logOutput(mContext, Log.VERBOSE, "setSessionID result=" + result);
                if (result != 0) return;

                //SessionFlag設定値書込み
                flagVal = 1;
                LogUtil.logOutput(mContext, Log.VERBOSE, "flag val=" + flagVal);
                result = mLib.setFlagAB(flagVal, (resultCode, resultCodeExtended) ->
                        LogUtil.logOutput(mContext,
                                Log.VERBOSE,
                                "setFlagAB onCallback resultCode=" + resultCode
                                        + ", resultCodeExtended=" + resultCodeExtended
                        )
                );
                LogUtil.logOutput(mContext, Log.VERBOSE, "setFlagAB result=" + result);
                if (result != 0) return;

                //UF-3000系の場合は偏波を設定する
                antennevalue = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_NAME", "UF-3000");
                if (antennevalue.startsWith("UF-3000")) {
                    antennaVal = 0;
                    LogUtil.logOutput(mContext, Log.VERBOSE, "antennaPolarization val=" + antennaVal);
                    result = mLib.setAntennaPolarization(antennaVal, (resultCode, resultCodeExtended) ->
                            LogUtil.logOutput(mContext,
                                    Log.VERBOSE,
                                    "setAntennaPolarization onCallback resultCode=" + resultCode
                                            + ", resultCodeExtended=" + resultCodeExtended
                            )
                    );
                    LogUtil.logOutput(mContext, Log.VERBOSE, "setAntennaPolarization result=" + result);
                    if (result != 0) return;
                }

                //Q値設定値書込み
                LogUtil.logOutput(mContext, Log.VERBOSE, "Q値設定値書込み");
                defQValue = mContext.getResources().getString(R.string.dft_value_inventory_q_value);
                String q = Util.getSharedPreferences(mContext, "SECTION_RFID", "INVENTORY_SIMPLE_Q_VALUE", defQValue);
                qVal = RFIDCommonUtil.getQValue(mContext, q);
                LogUtil.logOutput(mContext, Log.VERBOSE, "qValue=" + qVal);
                result = mLib.setQValue(qVal, (resultCode, resultCodeExtended) ->
                        LogUtil.logOutput(mContext,
                                Log.VERBOSE,
                                "setQValue onCallback resultCode=" + resultCode
                                        + ", resultCodeExtended=" + resultCodeExtended
                        )
                );
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "setPower result=" + result);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /**
     * Stops reading and then runs callback. If not reading, the callback runs at once. Otherwise
     * trigger monitoring is removed in trigger modes and the reader stop is requested; on success
     * the reader callback clears mIsStartReadTags, runs callback and refreshes the UI. If the
     * request itself fails, callback runs right away and mIsStartReadTags stays true.
     * isBtnReadStop only decides whether failures show a dialog.
     */
    private void stopReadTags(boolean isBtnReadStop, MyCallback callback) {
        LogUtil.logOutput(mContext, Log.VERBOSE, "リード停止処理開始");
        // Pending sounds are dropped so nothing plays after the stop.
        if (mSoundQueues.size() > 0) {
            mSoundQueues.clear();
        }
        if (!mIsStartReadTags) {
            LogUtil.logOutput(mContext, Log.VERBOSE, "already stop reading.");
            if (callback != null) {
                callback.done();
            }
            return;
        }
        //トリガーモードの場合はトリガー状態の監視を解除しておく
        LogUtil.logOutput(mContext, Log.VERBOSE, "check trigger mode and remove trigger callback start");
        if (triggerModeType == 1
                || triggerModeType == 2) {
            mLib.stopMonitoringTriggerSwState(() -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "stopMonitoringTriggerSwState callback");
                isTriggerOn = false;
                updateRadioWaveAnim();
            });
        }
        LogUtil.logOutput(mContext, Log.VERBOSE, "check trigger mode and remove trigger callback end");

        int result = mLib.stopReadTags((resultCode, resultCodeExtended) -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "stopReadTags callback "
                    + "resultCode=" + resultCode + ", " + "resultCodeExtended=" + resultCodeExtended
            );
            if (resultCode != 0 && isBtnReadStop) {
                Util.showCustomAlertDialog(mContext,
                        getString(R.string.title_error), getString(R.string.message_processfailed_stopReadTags),
                        null, null);
            }
            // Cleared before callback so steps that check mIsStartReadTags see reading as stopped.
            mIsStartReadTags = false;
            if (callback != null) {
                callback.done();
            }
            dismissProgress2();
            updateRadioWaveAnim();
            updateReadBtnState();
        });
        LogUtil.logOutput(mContext, Log.VERBOSE, "stopReadTags result=" + result);
        if (result != 0) {
            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_stopReadTags));
            if (isBtnReadStop) {
                Util.showCustomAlertDialog(mContext,
                        getString(R.string.title_error), getString(R.string.message_processfailed_stopReadTags),
                        null, null);
            }
            if (callback != null) {
                callback.done();
            }
            dismissProgress2();
        }
    }

    /**
     * False until the first writeConfigToDevice2 call; selects which set of session settings that
     * method writes.
     */
    private boolean mIsInventoryDiffMode = false;

    /**
     * Rewrites the session settings, starts continuous reading with mDataEvent and
     * mErrorEventInventory, enables data events and marks reading as started, then starts trigger
     * monitoring with an interval argument of 200 in trigger modes and refreshes the UI. A second
     * start failure or a data-event failure shows an error and returns with mIsStartReadTags
     * unchanged.
     */
    private void startReadTags() {
        writeConfigToDevice2();

        LogUtil.logOutput(mContext, Log.VERBOSE, "RFID継続読取モード処理開始");
        // Only logged; the start is attempted again even when reading is already on.
        if (mIsStartReadTags) {
            LogUtil.logOutput(mContext, Log.VERBOSE, "already start read tag..");
        }
        //成功しなかった場合は再度試す。
        int result = mLib.startReadTags("00000000", "00000000", -1, mDataEvent, mErrorEventInventory);
        LogUtil.logOutput(mContext, Log.VERBOSE, "startReadTags result=" + result);
        // A result of 151 is accepted like success and skips the retry; any other failure is
        // retried once.
        if (result != 0 && result != 151) {
            result = mLib.startReadTags("00000000", "00000000", -1, mDataEvent, mErrorEventInventory);
            if (result != 0) {
                Util.showCustomAlertDialog(mContext,
                        getString(R.string.title_error), getString(R.string.message_processfailed_startReadTags),
                        null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_startReadTags));
                return;
            }
        }
        // mDataEvent only receives tags while data events are enabled, which is why the handler
        // enables them again after each batch.
        result = mLib.setDataEventEnabled(true);
        LogUtil.logOutput(mContext, Log.VERBOSE, "setDataEventEnabled result=" + result);
        if (result != 0) {
            Util.showCustomAlertDialog(mContext,
                    getString(R.string.title_error), getString(R.string.message_processfailed_setDataEventEnabled),
                    null, null);
            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDataEventEnabled));
            return;
        }
        mIsStartReadTags = true;
        LogUtil.logOutput(mContext, Log.VERBOSE, "RFID読取モード読取開始成功");

        //トリガーモードの場合はトリガー状態の監視を開始
        if (
                triggerModeType == 1
                        || triggerModeType == 2
        ) {
            mLib.startMonitoringTriggerSwState(200, getmTriggerEventHandler,
                    (resultCode, resultCodeExtended) -> LogUtil.logOutput(mContext,
                            0,
                            "Trigger ErrorEventHandler onEvent "
                                    + "resultCode=" + resultCode + ", "
                                    + "resultCodeExtended=" + resultCodeExtended
                    )
            );
        }
        updateRadioWaveAnim();
        updateReadBtnState();
    }

    /**
     * 読取ボタン状態を更新
     */
    private void updateReadBtnState() {
        // Posted to the UI thread because reader callbacks and the connect thread reach this
        // through startReadTags and stopReadTags.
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

    /**
     * RFID Wave UIの表示非表示を切り替える
     */
    private void updateRadioWaveAnim() {
        // Shows the reading animation and locks back and clear when the screen counts as reading
        // for its mode: mode 3 uses mIsStartReadTags alone, mode 2 also needs isTriggerToggle and
        // mode 1 also needs isTriggerOn. Otherwise it removes the pending animation runnable,
        // resets mAnimFlag to 1, hides the image and unlocks the buttons.
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "updateRadioWaveAnim start");
            if (triggerModeType == 3) {
                if (mIsStartReadTags) {
                    mImgRfid.setVisibility(View.VISIBLE);
                    mBtnReturn.setEnabled(false);
                    mBtnReturn.setAlpha(0.5f);
                    // Schedules the inherited animation runnable after 500 ms.
                    mIntervalHander.postDelayed(mIntervalRunn, 500L);
                    mBtnClearIv.setEnabled(false);
                } else {
                    if (mIntervalHander != null && mIntervalRunn != null) {
                        mIntervalHander.removeCallbacks(mIntervalRunn);
                    }
                    mBtnClearIv.setEnabled(true);
                    mAnimFlag = 1;
                    mImgRfid.setVisibility(View.GONE);
                    mBtnReturn.setEnabled(true);
                    mBtnReturn.setAlpha(1.0f);
                }
            } else if (triggerModeType == 2
                    && isTriggerToggle && mIsStartReadTags) {
                mImgRfid.setVisibility(View.VISIBLE);
                mBtnReturn.setEnabled(false);
                mBtnReturn.setAlpha(0.5f);
                mIntervalHander.postDelayed(mIntervalRunn, 500L);
                mBtnClearIv.setEnabled(false);
            } else if (triggerModeType == 1
                    && isTriggerOn && mIsStartReadTags) {
                mImgRfid.setVisibility(View.VISIBLE);
                mBtnReturn.setEnabled(false);
                mBtnReturn.setAlpha(0.5f);
                mIntervalHander.postDelayed(mIntervalRunn, 500L);
                mBtnClearIv.setEnabled(false);
            } else {
                if (mIntervalHander != null && mIntervalRunn != null) {
                    mIntervalHander.removeCallbacks(mIntervalRunn);
                }
                mBtnClearIv.setEnabled(true);
                mAnimFlag = 1;
                mImgRfid.setVisibility(View.GONE);
                mBtnReturn.setEnabled(true);
                mBtnReturn.setAlpha(1.0f);
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "updateRadioWaveAnim end");
        });

    }

    /**
     * 開始、停止ボタンの状態を有効に変更
     */
    private void enableStartStopBtn() {
        // Posted to the UI thread; used only when the reader reports mode 3.
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "enableStartStopBtn start");
            mBtnReadStart.setEnabled(true);
            mBtnReadStop.setEnabled(true);
            LogUtil.logOutput(mContext, Log.VERBOSE, "enableStartStopBtn stop");
        });
    }

    /**
     * 開始、停止ボタンの状態を無効に変更
     */
    private void disableStartStopBtn() {
        // Posted to the UI thread; used while the trigger mode is unknown and in trigger modes,
        // where the trigger drives reading.
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, Log.VERBOSE, "disableStartStopBtn start");
            mBtnReadStart.setEnabled(false);
            mBtnReadStop.setEnabled(false);
            LogUtil.logOutput(mContext, Log.VERBOSE, "disableStartStopBtn stop");
        });
    }

    /**
     * Handles each batch of tags from the reader: each new, convertible and, when checked,
     * mastered EPC is recorded, grouped into its item row, counted and given one sound entry, and
     * data events are enabled again at the end so the next batch arrives.
     */
    private final DataEventHandler mDataEvent = new DataEventHandler() {
        @Override
        public void onEvent(HashMap<String, TagPack> item) {

            // Clearing first leaves only the sounds for this batch, one per accepted tag.
            if (mSoundQueues.size() > 0) {
                mSoundQueues.clear();
            }
            for (Map.Entry<String, TagPack> entry : item.entrySet()) {

                String tagData = entry.getKey();

                // Tags already taken in are skipped before any lookup.
                if (mReadEpcHash.containsKey(tagData)) {
                    continue;
                }
                final String itemCode = epcConverter.epc2JanCode(tagData);
                if (itemCode == null) {
                    continue;
                }
                final InventoryEpcItems epcData = new InventoryEpcItems();
                epcData.setItemCode(itemCode);
                epcData.setEpcCode(tagData);
                epcData.setSendFlag(false);
                // Manage code comes from the item master when it has one; otherwise it is JAN:
                // followed by the item code.
                ItemMasterItems itemMaster = DAOItemMaster.getItemMaster(mContext, mBaseCode, itemCode);
                if (itemMaster != null && itemMaster.getManageCode() != null) {
                    epcData.setManageCode(itemMaster.getManageCode());
                } else {
                    epcData.setManageCode("JAN: " + itemCode);
                }

                //設定で未達時に取り込まないにした場合は取り込まない
                if (itemMasterCheck && itemMaster == null) {
                    continue;
                }
                // Recorded only after the master check, so a tag dropped by that check is
                // converted and looked up again on each later read.
                mReadEpcHash.put(tagData, itemCode);
                if (mReadDataTable.containsKey(itemCode)) {
                    final InventoryData inventoryData = mReadDataTable.get(itemCode);
                    if (inventoryData == null) {
                        continue;
                    }
                    boolean isExist = false;
                    // Case-insensitive EPC match within the row; a match skips the tag.
                    for (int i = 0; i <= inventoryData.getEpcItemsList().size() - 1; i++) {
                        if (inventoryData.getEpcItemsList().get(i).getEpcCode().equalsIgnoreCase(epcData.getEpcCode())) {
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist) {
                        continue;
                    }
                    inventoryData.getEpcItemsList().add(epcData);
                    inventoryData.setReadCount(inventoryData.getReadCount() + 1);
                    if (inventoryData.getLogicalStockCount() > 0) {
                        mTotalReadCount += 1;
                    }
                    runOnUiThread(() -> {
                        // Moves the row for this item to the top by swapping it with the first
                        // row. Example: rows X, Y, Z and a new tag for Z give Z, Y, X, so Y keeps
                        // its place.
                        for (int i = 0; i < mListAdapter.getListSwap().size(); i++) {
                            if (mListAdapter.getListSwap().get(i).getItemCode().equals(itemCode)) {
                                Collections.swap(mListAdapter.getListSwap(), i, 0);
                                break;
                            }
                        }
                        mListAdapter.notifyDataSetChanged();
                        mTotalReadCount += 1;
                        String totalReadCount = "" + mTotalReadCount;
                        mTvTotalReadCount.setText(totalReadCount);
                    });
                } else {
                    // The first tag for an item creates its row with a read count of 1 and an item
                    // name from DAOMasterUpdate.
                    final InventoryData inventoryData = new InventoryData();
                    inventoryData.setItemName(DAOMasterUpdate.getItemName(SimpleInventoryCreateDataInventory.this, itemCode));
                    inventoryData.setItemCode(itemCode);
                    inventoryData.setManageCode(epcData.getManageCode());
                    inventoryData.setEpcItemsList(new ArrayList<>());
                    inventoryData.getEpcItemsList().add(epcData);
                    inventoryData.setReadCount(1);

                    mReadDataTable.put(itemCode, inventoryData);
                    mInventoryDataList.add(inventoryData);
                    runOnUiThread(() -> {
                        mListAdapter.addInventoryData(inventoryData, true);
                        mTotalReadCount += 1;
                        String totalReadCount = "" + mTotalReadCount;
                        mTvTotalReadCount.setText(totalReadCount);
                    });
                }

                // Counts only accepted new tags; a non-zero value makes the back button ask for
                // confirmation.
                mReadCount++;
                //音を追加する。
                if (!mSoundQueues.offer(new SoundQueue())) {
                    // An entry that cannot be queued is only logged, so that tag plays no sound.
                    LogUtil.logOutput(mContext, 0, "sound queuing failed.");
                }
                updateView();

            }
            // 次のデータイベントを受け取れるよう再度有効にする
            mLib.setDataEventEnabled(true);
        }
    };

    /**
     * In a new thread, waits for the reader to be free, then either reuses an open connection or
     * connects over USB or Bluetooth. With an open, enabled connection it writes settings and
     * applies the trigger mode like mRFIDConnectedCallback, except that a pending checkStartDetail
     * skips one mode-2 automatic start. Errors, including the exceptions thrown below, end in the
     * catch and are only logged.
     */
    private void deviceConnect() {
        new Thread(() -> {
            try {
                int retryCount = 10;
                // Polls up to 10 times, 500 ms apart, so about 5 seconds at most, while neither
                // the connection state nor the state is 1.
                while (mLib.getConnectionState() != 1 && mLib.getState() != 1 && retryCount > 0) {
                    LogUtil.logOutput(mContext, Log.VERBOSE, "device already opened. so retry:" + retryCount);
                    retryCount--;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mLib.getConnectionState() == 1) {
                    if (mLib.isDeviceEnabled()) {
                        writeConfigToDevice();
                        final int[] triggerSwMode = new int[1];
                        mLib.getTriggerSwMode((triggerSwMode1, resultCode, resultCodeExtended) -> {
                            triggerSwMode[0] = triggerSwMode1;
                            if (triggerSwMode[0] == 3) {
                                triggerModeType = 3;
                                enableStartStopBtn();
                            } else if (triggerSwMode[0] == 2) {
                                // Mode 2 after returning from detail skips this one automatic
                                // start; the flag is cleared either way.
                                if (!checkStartDetail) {
                                    isTriggerToggle = false;
                                    triggerModeType = 2;
                                    disableStartStopBtn();
                                    startReadTags();
                                }
                                checkStartDetail = false;
                            } else {
                                triggerModeType = 1;
                                disableStartStopBtn();
                                startReadTags();
                            }
                        });
                    }
                } else if (mDeviceName.startsWith("UF-3000") && existsUsbDevice()) {
                    connectUsb(mRFIDConnectedCallback);
                } else {
                    if (mDeviceName.startsWith("UF-3000")) {
                        mConnectedString = null;
                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                                "エラーコード:204\nリーダーに接続できませんでした\n確認コード: 0-0",
                                null, null);
                    } else {
                        // Other devices use Bluetooth: a failed or empty paired-device list shows
                        // an error and ends the attempt, otherwise the first listed address is
                        // used.
                        if (mLib.getBluetoothList(mAdressArray) != 0) {
                            Util.showCustomAlertDialog(mContext, "エラー",
                                    getString(R.string.message_processfailed_getBluetoothList), null, null);
                            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_getBluetoothList));
                            throw new Exception();
                        }
                        if (mAdressArray.size() <= 0) {
                            Util.showCustomAlertDialog(mContext, "エラー",
                                    getString(R.string.msg_not_pairing), null, null);
                            LogUtil.logOutput(mContext, 1, getString(R.string.msg_not_pairing));
                            throw new Exception();
                        }
                        mConnectedString = mAdressArray.get(0);
                    }
                    deviceConnect(mConnectedString, mRFIDConnectedCallback);
                }
            } catch (Exception e) {
                LogUtil.logOutput(mContext, 0, "deviceConnectエラー");
                LogUtil.logOutput(mContext, 0, e.getMessage());
            }
        }).start();
    }

    /**
     * Stores the density from the resources' display metrics in dpi.
     */
    private void getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        dpi = dm.densityDpi;
    }

    /**
     * Deletes every file in the save directory whose name splits on underscores into at most five
     * parts and starts with this terminal location and sublocation, which covers both
     * Stock-Read.txt and Stock-Read_0.txt names. requireNonNull throws NullPointerException when
     * the directory cannot be listed.
     */
    private void deleteFileSaveTemp() {
        File directoryTemp = new File(mApp.getSaveFileSimpleInventory());
        File[] filesTemp = directoryTemp.listFiles();
        String locationTemp = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        for (int i = 0; i < Objects.requireNonNull(filesTemp).length; i++) {
            String[] file = filesTemp[i].getName().split("_");
            if (file.length <= 5) {
                if (file[0].equals(locationTemp) && file[1].equals("" + mSublocationCode)) {
                    File file2 = new File(filesTemp[i].getPath());
                    if (file2.exists()) {
                        file2.delete();
                    }
                }
            }
        }
    }

    /**
     * Same match as deleteFileSaveTemp, limited to names containing Stock-Read_0.
     */
    private void deleteFileSave() {
        File directory = new File(mApp.getSaveFileSimpleInventory());
        File[] files = directory.listFiles();
        String location = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        for (int i = 0; i < Objects.requireNonNull(files).length; i++) {
            String fileName = files[i].getName();
            String[] file = fileName.split("_");
            if (file.length <= 5) {
                if (file[0].equals(location) && file[1].equals("" + mSublocationCode) && fileName.contains("Stock-Read_0")) {
                    File file2 = new File(files[i].getPath());
                    if (file2.exists()) {
                        file2.delete();
                    }
                }
            }
        }
    }

    /**
     * Appends data to the named file in the save directory, creating it when needed. Returns true
     * on failure and false on success, which is why both save tasks treat a true result as an
     * error.
     */
    private boolean writeToFile(String name, String data) {

        File file = new File(mApp.getSaveFileSimpleInventory(), name);
        try {
            file.createNewFile();
            // Opened in append mode, so writing to an existing name adds to its content.
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write(data.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Returns the file's lines joined with no separator, or an empty string when the file is
     * missing or unreadable.
     */
    private String readFromFile(String path) {

        String ret = "";

        try {
            InputStream inputStream = new FileInputStream(path);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            inputStream.close();
            ret = stringBuilder.toString();
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Hooks the list adapter calls: sendItemDetail opens detail for an item code, and resultCheck
     * is left empty by this screen.
     */
    public interface ListChangedCallback {
        void sendItemDetail(Context context, String itemCode);

        void resultCheck(List<InventoryData> listData);
    }

    /**
     * Writes the final file in the background: all EPCs from mReadEpcHash joined with HASNOH,
     * named location_sublocation_stamp_Stock-Read_0.txt, then reports to the callback on the UI
     * thread. With no EPCs nothing is written and the result is still success.
     */
    public class AsyncSaveInventoryDataSend extends AsyncTask<Void, Void, Boolean> {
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
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPreExecute start");
            if (mCallback != null) {
                mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPreExecute end");
        }

        @Override
        protected Boolean doInBackground(Void... voidx) {
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] doInBackground start");
            boolean isError = false;
            StringBuilder data = new StringBuilder();
            // Each EPC is followed by the separator, the last one included. Example: EPCs E1 and
            // E2 give E1HASNOHE2HASNOH, in the table's iteration order.
            for (String key : mReadEpcHash.keySet()) {
                if (data.toString().equals("")) {
                    data = new StringBuilder(key + "HASNOH");
                } else {
                    data.append(key).append("HASNOH");
                }
            }
            if (!data.toString().equals("")) {
                String senderQuater = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                Date date = new Date();
                String formatNow = format.format(date);
                // The server time stamp replaces the device clock only when time sync is on and a
                // stamp was fetched.
                if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false) && formatTimeServerSaveInventoryData.length() > 0) {
                    formatNow = formatTimeServerSaveInventoryData;
                }
                if (writeToFile(senderQuater + "_" + mSublocationCode + "_" + formatNow + "_Stock-Read_0.txt", data.toString())) {
                    LogUtil.logOutput(mContext, 0, "failed saving epc data");
                    isError = true;
                }
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] doInBackground end");
            return !isError;
        }

        @Override
        protected void onCancelled() {
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onCancelled start");
            if (mCallback != null) {
                // postCancel and the base method run only when a callback was given.
                mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onCancelled end");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPostExecute start");
            if (mCallback != null) {
                mCallback.postExecute(result);
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPostExecute end");
        }
    }

    /**
     * Autosave version: deletes the existing files for the location pair, then writes the EPCs as
     * location_sublocation_stamp_Stock-Read.txt, the four-part name that onCreate reloads. Used by
     * suspend, onPause and getTimeServer.
     */
    public class AsyncSaveInventoryDataTask extends AsyncTask<Void, Void, Boolean> {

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
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPreExecute start");
            if (mCallback != null) {
                mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPreExecute end");
        }

        @Override
        protected Boolean doInBackground(Void... voidx) {
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] doInBackground start");

            boolean isError = false;
            // The delete runs on the background thread, so callers that already deleted simply
            // repeat it.
            deleteFileSaveTemp();
            StringBuilder data = new StringBuilder();
            // Iterates a snapshot of the key set, so tags added by the reader during the write do
            // not disturb this loop.
            for (String key : new ArrayList<>(mReadEpcHash.keySet())) {
                if (data.toString().equals("")) {
                    data = new StringBuilder(key + "HASNOH");
                } else {
                    data.append(key).append("HASNOH");
                }
            }

            if (!data.toString().equals("")) {
                String senderQuater = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                Date date = new Date();
                String formatNow = format.format(date);
                if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false) && formatTimeServerSaveInventoryData.length() > 0) {
                    formatNow = formatTimeServerSaveInventoryData;
                }

                // With no EPCs nothing is written, so after the delete above the pair has no file
                // left.
                if (writeToFile(senderQuater + "_" + mSublocationCode + "_" + formatNow + "_Stock-Read.txt", data.toString())) {
                    LogUtil.logOutput(mContext, 0, "failed saving epc data");
                    isError = true;
                }
            }

            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] doInBackground end");
            return !isError;
        }

        @Override
        protected void onCancelled() {
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onCancelled start");
            if (mCallback != null) {
                mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onCancelled end");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPostExecute start");
            if (mCallback != null) {
                mCallback.postExecute(result);
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPostExecute end");
        }
    }

    /**
     * Hooks for the two save tasks: preExecute before the work, postExecute with the success flag
     * and postCancel on cancellation, each called from the task's AsyncTask callbacks.
     */
    public interface AsyncCallback {
        void preExecute();

        void postExecute(final boolean isSuccessful);

        void postCancel();
    }
}
