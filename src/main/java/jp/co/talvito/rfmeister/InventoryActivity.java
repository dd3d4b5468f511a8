/*
 * Runs a stock-count screen over a pre-filtered list of book stock. Tags are read through the
 * reader library, and barcodes too when mixed mode is on, and each accepted read is added to
 * per-item InventoryData records. Three shared structures hold the counts: an EPC-to-item-code
 * table, an item-code-to-data table and the display list. All three are published to the
 * application object, so the item detail screen works on the same instances. onCreate loads the
 * filtered stock and any temporary save, and onStart connects the reader, writes its settings and
 * picks a trigger mode that starts reading. Suspend writes temporary files, and confirm writes
 * send files and can upload them one by one.
 */
package jp.co.talvito.rfmeister;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.model.TagPack;
import jp.co.talvito.rfmeister.adapter.InventoryItemListAdapter;
import jp.co.talvito.rfmeister.common.AsyncHttpPostGetTimeServer;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.RFIDCommonUtil;
import jp.co.talvito.rfmeister.common.RFIDConnectedCallBack;
import jp.co.talvito.rfmeister.common.SoundQueue;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.BarcodeInfo;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;
import jp.co.talvito.rfmeister.data.InventoryBarcodeItems;
import jp.co.talvito.rfmeister.data.InventoryData;
import jp.co.talvito.rfmeister.data.InventoryEpcItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 棚卸（指定棚卸）画面<br>
 * 棚卸フィルター画面で絞り込んだ帳簿在庫に対してRFID（混在設定時はバーコードも）で実数を数え、
 * 一時保存（Inventory/）、確定（Data/ の送信ファイル）、自動送信を行う。
 */
public class InventoryActivity extends RFIDBaseActivity implements NotifyForActivityInterface {

    //非トリガー用ボタン
    private ImageButton mBtnReadStart;
    /**
     * The start and stop buttons are only enabled in non-trigger mode (triggerModeType 3); trigger
     * modes disable them and read through the reader's switch.
     */
    private ImageButton mBtnReadStop;
    private ImageButton mBtnChoose;//リスト選択ボタン
    private ImageButton mBtnShiboriKaijyo;//絞込解除ボタン
    private ImageButton mBtnShowAll;
    private ImageButton mBtnConfirm;
    private ImageButton mBtnSuspand;
    private TextView mTvTotalReadCount = null;
    /**
     * Filled by the data event handler with one entry per newly accepted EPC, drained by
     * SoundThread, and cleared whenever reading stops or a new batch arrives.
     */
    private ConcurrentLinkedDeque<SoundQueue> mSoundQueues;
    private SoundThread mSoundThread;
    /**
     * Set by checkTriggerMode from the reader: 3 means button-driven reading, 2 means toggle
     * trigger, and any other reported value becomes 1; it starts at 3 until the reader answers.
     */
    protected volatile int triggerModeType = 3;
    /**
     * Flipped on every trigger press event; in mode 2 it decides whether reading counts as active
     * for the animation and the detail-screen guard.
     */
    protected volatile boolean isTriggerToggle = false;
    private volatile boolean isTriggerOn = false;
    /**
     * Loop flag for SoundThread; onStop sets it and waits for the thread, and onStart clears it
     * again.
     */
    private volatile boolean isShutdownThread = false;
    private EpcConverter epcConverter;
    private int mInventoryIndexNum;
    private String mSubLocationCode;
    private final int mListActivityReqId = 1;
    /**
     * These three collections are the shared state: an EPC is counted once only when it is absent
     * from mReadEpcHash, and mReadDataTable and mInventoryDataList must hold the same
     * InventoryData instances.
     */
    private final Hashtable<String, String> mReadEpcHash = new Hashtable<>();//読取済みEPC→品番
    private final Hashtable<String, InventoryData> mReadDataTable = new Hashtable<>();//品番→棚卸データ
    private final List<InventoryData> mInventoryDataList = new CopyOnWriteArrayList<>();//ListViewに設定したいInventoryData
    /**
     * Item codes in this list are rejected by isInventoryTarget before any other filter is
     * checked.
     */
    private ArrayList<String> mHiddenItems;//非表示アイテム
    private InventoryItemListAdapter mListAdapter = null;
    /**
     * Items ticked in choice mode, replaced by the adapter callback; a non-empty selection
     * restricts reads to exactly these item codes.
     */
    List<InventoryData> filterListRead = new ArrayList<>();
    private boolean mIsShowAll = true;//フィルター
    private boolean mIsChoiceMode = false;//リスト選択モード
    /**
     * True only when the intent carried a CategoryNumCode; the filter-release button clears it,
     * which affects later reads but does not refresh the list.
     */
    private volatile boolean mIsLogicalStockOnly = false;//カテゴリで絞り込み中
    private int mCategoryCode;
    private int mCategoryNumCode;
    /**
     * Governs the temporary save in onPause; onResume turns it back on, and every intentional exit
     * or screen change turns it off first.
     */
    private volatile boolean mIsAutoSave = true;
    /**
     * A server time formatted as yyyyMMddHHmmss; it replaces the device clock in file names when
     * time sync is on and a time was obtained.
     */
    private String formatTimeServerSaveInventoryData = "";
    /**
     * Paths of the confirmed files. writeToFile fills the list during a confirm save and
     * sendDataFiles walks it by index.
     */
    private final ArrayList<String> mSendFileList = new ArrayList<>();//確定した送信ファイル
    boolean autoSend = false;
    boolean checkTheoryPercent = false;
    boolean mIsMixBarcode = false;//RFID/バーコード混在
    private String mCheckJanCode;//販売済チェック対象のJANコード
    /**
     * A value of -1 disables the sold check; it changes only when the preference string is purely
     * numeric.
     */
    private int mSoldCheckBit = -1;//販売済チェックビット（EPCシリアル先頭からのビット位置）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: preferences and intent values are read first, the book stock is indexed
        // before the temporary data is merged into it, and the views are built before refreshList
        // uses the adapter.
        super.onCreate(savedInstanceState);
        LogUtil.logOutput(this, 2, "onCreate処理開始");

        mSoundQueues = new ConcurrentLinkedDeque<>();
        setContentView(R.layout.activity_inventory);

        autoSend = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_AUTO_SEND", false);
        checkTheoryPercent = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_THEORY_PERCENT", false);
        mIsMixBarcode = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_INVENORY_MIX_RFID_BARCODE",
                getResources().getBoolean(R.bool.dft_value_inventory_mix_rfid_barcode));
        mCheckJanCode = Util.getSharedPreferences(this, "SECTION_RFID", "INVENTORY_CONFIG_ITEM_CHECK_JANCODE", "");
        String soldCheckBit = Util.getSharedPreferences(this, "SECTION_RFID", "INVENTORY_CONFIG_ITEM_SOLD_CHECK_BIT", "");
        // A value such as "3" is parsed to 3; an empty or non-numeric string leaves mSoldCheckBit
        // at -1.
        if (!Util.isNotNumber(soldCheckBit)) {//数字のみの場合
            mSoldCheckBit = Integer.parseInt(soldCheckBit);
        }
        epcConverter = new EpcConverter(this.mContext);

        Intent intent = getIntent();
        mInventoryIndexNum = intent.getIntExtra("InventoryIndexNum", -1);
        mSubLocationCode = intent.getStringExtra("SubLocationCode");
        // Falls back to the lower-case extra name when the capitalised one is absent.
        if (mSubLocationCode == null) {
            mSubLocationCode = intent.getStringExtra("subLocationCode");
        }
        // Integer.MIN_VALUE marks an absent extra, and only the presence of CategoryNumCode
        // switches the category filter on.
        mCategoryCode = intent.getIntExtra("CategoryCode", Integer.MIN_VALUE);
        mCategoryNumCode = intent.getIntExtra("CategoryNumCode", Integer.MIN_VALUE);
        mIsLogicalStockOnly = mCategoryNumCode != Integer.MIN_VALUE;
        mHiddenItems = intent.getStringArrayListExtra("arrHiddenItem");
        if (mHiddenItems == null) {
            mHiddenItems = new ArrayList<>();
        }
        LogUtil.logOutput(this, 2, "Received intent data sublocationCode=" + mSubLocationCode
                + ", categoryCode=" + mCategoryCode + ", categoryNumCode=" + mCategoryNumCode
                + ", locationCode=" + intent.getIntExtra("CategoryCodeLocation", -1));

        // 帳簿在庫データを表示用リストにコピー
        if (mApp.getInventoryDataListFillter() != null) {
            // The entries are copied into this screen's own list, so removals from it do not
            // change the application's filtered list.
            mInventoryDataList.addAll(mApp.getInventoryDataListFillter());
        }
        for (InventoryData data : mInventoryDataList) {
            // Book stock is indexed by item code; if two entries share a code, the later one wins
            // in the table while both stay in the list.
            mReadDataTable.put(data.getItemCode(), data);
        }
        // 一時保存データの読込
        getPrevInventoryData();

        // 品番明細画面・探索画面と読取データを共有
        mApp.setInventoryEpcHash(mReadEpcHash);
        mApp.setInventoryDataHash(mReadDataTable);
        mApp.setInventoryDataList(mInventoryDataList);

        // 画面初期表示
        initView();
        refreshList();

        LogUtil.logOutput(this, 2, "onCreate処理終了");
    }

    /**
     * 一時保存データ（Inventory/、InventoryBC/）を読み込む
     */
    private void getPrevInventoryData() {
        // Temporary files belong to this screen when the name split on "_" has fewer than five
        // parts and its first two parts equal the terminal location and the sub-location. For
        // example, "L1_S1_<time>_Inventory.txt" gives four parts.
        String location = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        boolean isFound = false;
        File[] fileArray = new File(mApp.getSaveFileInventory()).listFiles();
        if (fileArray != null) {
            for (File file : fileArray) {
                String[] temp = file.getName().split("_");
                if (temp.length < 5 && temp[0].equals(location) && temp[1].equals(mSubLocationCode)) {
                    isFound = true;
                    // readFromFile joins lines with the same separator used inside the file, so
                    // the split yields one EPC per token. EPCs repeated across several temporary
                    // files are counted once, and EPCs that do not convert to an item code are
                    // dropped.
                    for (String epc : readFromFile(file.getPath()).split("HASNOH")) {
                        String itemCode = epcConverter.epc2JanCode(epc);
                        if (itemCode != null && !mReadEpcHash.containsKey(epc)) {
                            addEpc(epc, itemCode);
                        }
                    }
                }
            }
        }
        // Barcode files are read only if an EPC file matched; a temporary save always writes the
        // EPC file whenever it writes anything, so the EPC file marks a saved session.
        if (!isFound) {
            return;
        }
        fileArray = new File(mApp.getSaveFileInventoryBC()).listFiles();
        if (fileArray != null) {
            for (File file : fileArray) {
                String[] temp = file.getName().split("_");
                if (temp.length < 5 && temp[0].equals(location) && temp[1].equals(mSubLocationCode)) {
                    for (String record : readFromFile(file.getPath()).split("HASNOH")) {
                        // Each barcode record is "itemCode_count"; a record that does not split
                        // into exactly two parts is ignored.
                        String[] parts = record.split("_");
                        if (parts.length == 2) {
                            addBarcode(parts[0], Integer.parseInt(parts[1]));
                        }
                    }
                }
            }
        }
        LogUtil.logOutput(mContext, 2, "getPrevInventoryData epc count=" + mReadEpcHash.size() + ", barcode count=" + getBarcodeCount());
    }

    /**
     * 品番の棚卸データを取得する（帳簿在庫にない品番は追加する）
     */
    private InventoryData getInventoryData(String itemCode) {
        // An item missing from book stock gets a new entry, with its name and manage code taken
        // from the master, and is appended to the display list so it appears there.
        InventoryData data = mReadDataTable.get(itemCode);
        if (data == null) {
            data = new InventoryData();
            data.itemCode = itemCode;
            data.itemName = DAOMasterUpdate.getItemName(mContext, itemCode);
            data.manageCode = DAOMasterUpdate.getManageCode(mContext, itemCode);
            mReadDataTable.put(itemCode, data);
            mInventoryDataList.add(data);
        }
        return data;
    }

    /**
     * Callers must check mReadEpcHash first, because this method appends and increments without
     * checking for duplicates.
     */
    private InventoryData addEpc(String epc, String itemCode) {
        InventoryData data = getInventoryData(itemCode);
        InventoryEpcItems eItems = new InventoryEpcItems();
        eItems.setItemCode(itemCode);
        eItems.setEpcCode(epc);
        eItems.setManageCode(data.getManageCode());
        eItems.setSendFlag(false);
        data.epcItemsList.add(eItems);
        data.readCount = data.getReadCount() + 1;
        mReadEpcHash.put(epc, itemCode);
        return data;
    }

    /**
     * Counts accumulate in the first unsent barcode entry, so repeated scans of one code grow a
     * single entry. For example, three scans give one entry with readCount 3, and the item's total
     * rises by 3 as well.
     */
    private InventoryData addBarcode(String itemCode, int count) {
        InventoryData data = getInventoryData(itemCode);
        InventoryBarcodeItems bItems = null;
        for (InventoryBarcodeItems items : data.barcodeItemList) {
            if (!items.sendFlag) {
                bItems = items;
                break;
            }
        }
        if (bItems == null) {
            bItems = new InventoryBarcodeItems();
            bItems.setItemCode(itemCode);
            data.barcodeItemList.add(bItems);
        }
        bItems.readCount = bItems.getReadCount() + count;
        data.readCount = data.getReadCount() + count;
        return data;
    }

    /**
     * 未送信のバーコード読取数
     */
    private int getBarcodeCount() {
        // Entries already marked as sent are excluded, so only counts that still need saving are
        // summed.
        int count = 0;
        for (InventoryData data : mInventoryDataList) {
            for (InventoryBarcodeItems items : data.barcodeItemList) {
                if (!items.sendFlag) {
                    count += items.getReadCount();
                }
            }
        }
        return count;
    }

    private boolean hasReadData() {
        return mReadEpcHash.size() > 0 || getBarcodeCount() > 0;
    }

    /**
     * 棚卸対象の品番か（非表示アイテム、リスト選択、カテゴリ絞り込み）
     */
    private boolean isInventoryTarget(String itemCode) {
        // The checks run in order: hidden items are always rejected. In choice mode a non-empty
        // selection alone decides. An empty selection falls through to the category check.
        if (mHiddenItems.contains(itemCode)) {
            return false;
        }
        if (filterListRead.size() > 0 && mIsChoiceMode) {
            for (InventoryData inventoryData : filterListRead) {
                if (inventoryData.getItemCode().equals(itemCode)) {
                    return true;
                }
            }
            return false;
        }
        // Accepts when no category filter is active, or when the master lookup returns false for
        // this item code and category.
        return !mIsLogicalStockOnly
                || !DAOMasterUpdate.notMatchCategoryCodeFromItemMasterWhere(mContext, itemCode, mCategoryCode + "", mCategoryNumCode);
    }

    /**
     * 販売済チェック：チェック対象JANコード（前方一致、未設定は全品番）のタグで、
     * EPCシリアルの販売済チェックビットが1の場合は販売済とする
     */
    private boolean isSold(String epc, String itemCode) {
        // The check only applies when a bit is configured and the item code starts with the
        // configured JAN prefix.
        if (mSoldCheckBit < 0 || !itemCode.startsWith(mCheckJanCode)) {
            return false;
        }
        String binStr = epcConverter.hex2Bin(epc);
        // The bit is read from the binary form of the EPC at offset 58 plus the configured bit.
        // For example, bit 3 checks character 61, and a string of 61 characters or fewer counts as
        // not sold.
        return binStr.length() > 58 + mSoldCheckBit && binStr.charAt(58 + mSoldCheckBit) == '1';
    }

    /**
     * 画面の初期表示を行う
     */
    private void initView() {
        try {
            LogUtil.logOutput(this, 2, "画面初期処理開始");
            mTvTotalReadCount = (TextView) findViewById(R.id.txt_inventory_total);

            // The adapter reports selection changes and detail requests through this callback,
            // which ties list choices to reading and navigation.
            mListAdapter = new InventoryItemListAdapter(this, new ListChangedCallback() {
                @Override
                public void resultCheck(List<InventoryData> list) {
                    filterListRead = list;
                    // Start and stop are enabled only for a non-empty selection in non-trigger
                    // mode with the device enabled. An empty selection disables them only while
                    // not reading, and every other case leaves them unchanged.
                    if (list.size() > 0 && triggerModeType == 3 && mLib.isDeviceEnabled()) {
                        mBtnReadStart.setEnabled(true);
                        mBtnReadStop.setEnabled(true);
                    } else if (list.size() == 0 && !mIsStartReadTags) {
                        mBtnReadStart.setEnabled(false);
                        mBtnReadStop.setEnabled(false);
                    }
                }

                @Override
                public void sendItemDetail(Context context, String itemCode) {
                    LogUtil.logOutput(context, 2, "品番明細画面遷移");
                    Intent intent = new Intent(context, InventoryItemDetailActivity.class);
                    // Only the non-trigger branch returns while reading; in trigger modes the
                    // guard only logs, and the code goes on to stop reading and open the detail
                    // screen.
                    if (triggerModeType == 1 && isTriggerOn) {
                        LogUtil.logOutput(mContext, 2, "読取中のため画面遷移不可(トリガーモード)");
                    } else if (triggerModeType == 2 && isTriggerToggle) {
                        LogUtil.logOutput(mContext, 2, "読取中のため画面遷移不可(トリガーモード)");
                    } else if (triggerModeType == 3 && mIsStartReadTags) {
                        LogUtil.logOutput(mContext, 2, "読取中のため画面遷移不可(非トリガーモード)");
                        return;
                    }
                    // Turning off autosave keeps onPause from writing temporary files while the
                    // detail screen edits the shared data; onResume turns it on again.
                    mIsAutoSave = false;
                    InventoryActivity.this.stopReadTags(false, null);
                    disableStartStopBtn();//常時ボタンdisable
                    intent.putExtra("InventoryIndexNum", mInventoryIndexNum);
                    intent.putExtra("ItemCode", itemCode);
                    InventoryActivity.this.startActivityForResult(intent, mListActivityReqId);
                }
            });

            ListView lv = findViewById(R.id.list_records);
            lv.setAdapter(mListAdapter);

            // タイトルバーのセット
            setTitleBar(R.color.colorTitleBarBgInventory, getString(R.string.title_inventory));

            TextView tvLevel = (TextView) findViewById(R.id.txt_level);
            String level = "場所：" + getIntent().getStringExtra("CategoryLocation")
                    + "　カテゴリ：" + getIntent().getStringExtra("CategoryLevel");
            tvLevel.setText(level);

            mImgRfid = findViewById(R.id.img_rfid);
            // The radio-wave image doubles as the reading indicator: the back button ignores taps
            // while it is visible.
            mImgRfid.setVisibility(View.INVISIBLE);//RfidImg非表示
            //開始、終了、一覧、絞り込み解除、一覧＿選択、中断、確定
            mBtnReadStart = (ImageButton) findViewById(R.id.btn_read_start);
            mBtnReadStop = (ImageButton) findViewById(R.id.btn_read_stop);
            mBtnShowAll = (ImageButton) findViewById(R.id.btn_show_all);
            mBtnShiboriKaijyo = (ImageButton) findViewById(R.id.btn_shiborikaijyo);
            mBtnShiboriKaijyo.setVisibility(mIsLogicalStockOnly ? View.VISIBLE : View.GONE);
            mBtnChoose = (ImageButton) findViewById(R.id.btn_choose);
            mBtnSuspand = (ImageButton) findViewById(R.id.btn_suspand);
            mBtnConfirm = (ImageButton) findViewById(R.id.btn_confirm);
            initButton();
            LogUtil.logOutput(this, 2, "画面初期処理終了");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 0, "画面初期処理エラー");
            LogUtil.logOutput(mContext, 0, e.getMessage());
        }
    }

    private void initButton() {
        LogUtil.logOutput(mContext, 2, "initButton start");

        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        // With no counted data, the screen closes without asking. Otherwise it asks first. Either
        // way reading stops before finishWithoutSave, so onPause does not write a temporary save.
        // Existing temporary files are kept.
        mBtnReturn.setOnClickListener(v -> {
            if (isFastDoubleClick()) {
                return;
            }
            if (mImgRfid.getVisibility() == View.VISIBLE) {
                return;
            }
            if (!hasReadData()) {// 0件の場合、確認せず直接画面を戻る
                LogUtil.logOutput(mContext, 2, "戻るボタン");
                stopReadTags(false, this::finishWithoutSave);
            } else {// 0件以外の場合、確認ダイアログを表示する
                Util.showCustomAlertDialog(mContext,
                        getResources().getString(R.string.msg_confirm),
                        getResources().getString(R.string.info_inventory_msg_001),
                        getString(R.string.msg_jpn_yes),
                        v1 -> {
                            LogUtil.logOutput(mContext, 2, "戻るボタン");
                            stopReadTags(false, this::finishWithoutSave);
                        },
                        getString(R.string.msg_jpn_no),
                        v1 -> {
                        });
            }
        });

        mBtnReadStart.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "読取開始ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            if (mIsChoiceMode) {
                // In choice mode the check boxes are locked while reading, so the selection cannot
                // change mid-read.
                mListAdapter.disableCheckboxVisible(true);
            }
            startReadTags();
        });

        mBtnReadStop.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "読取停止ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            // Blocks a second tap for 500 ms, and the progress dialog shown next is dismissed from
            // the stop paths in stopReadTags.
            mBtnReadStop.setClickable(false);
            new android.os.Handler().postDelayed(() -> mBtnReadStop.setClickable(true), 500);

            showProgress2("処理中", "しばらくおまちください");
            // Once tags stop, check boxes are unlocked and barcode reading resumes;
            // startReadBarcode does nothing unless mixed mode is on.
            stopReadTags(true, () -> {
                runOnUiThread(() -> {
                    if (mIsChoiceMode) {
                        mListAdapter.disableCheckboxVisible(false);
                    }
                });
                startReadBarcode();
            });
        });

        mBtnChoose.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "リスト画面ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            // Entering choice mode disables Start until an item is ticked, and resultCheck then
            // enables it.
            mIsChoiceMode = !mIsChoiceMode;
            mBtnReadStart.setEnabled(!mIsChoiceMode);//選択モード中は品番選択後に読取可
            mListAdapter.setCheckboxVisible(mIsChoiceMode);
            mBtnChoose.setImageResource(mIsChoiceMode ? R.drawable.new_btn_unchoose_stat : R.drawable.new_btn_choose_stat);
        });

        mBtnShowAll.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "理論在庫ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            // false shows only unread book-stock items and true shows all; refreshList rebuilds
            // the adapter from the whole list under the new flag.
            mIsShowAll = !mIsShowAll;//false:未読の理論在庫アイテムを表示 true:リストをすべて表示
            mBtnShowAll.setImageResource(mIsShowAll ? R.drawable.new_btn_unread_stat : R.drawable.new_btn_all_stat);
            refreshList();
            LogUtil.logOutput(mContext, 2, "show all flag changed " + mIsShowAll);
        });

        mBtnShiboriKaijyo.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "絞込解除ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            mIsLogicalStockOnly = false;
            mBtnShiboriKaijyo.setVisibility(View.GONE);
            LogUtil.logOutput(mContext, 2, "LogicalStockOnly flag changed " + mIsLogicalStockOnly);
        });

        mBtnSuspand.setOnClickListener(v -> {
            if (isFastDoubleClick()) {
                return;
            }
            LogUtil.logOutput(mContext, 2, "中断ボタンClick");
            // Both readers are stopped before the dialog. Yes syncs time, writes temporary files
            // and returns to the menu. No resumes reading.
            stopReadBarcode();
            stopReadTags(false, () -> Util.showCustomAlertDialog(mContext, "", "棚卸を一時保存します。\nよろしいですか?",
                    getString(R.string.msg_jpn_yes),
                    v1 -> getTimeServer(() -> saveInventoryData(false, this::finishToMenu)),
                    getString(R.string.msg_jpn_no),
                    v12 -> restartRead()));
        });

        mBtnConfirm.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "読取終了ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            stopReadBarcode();
            // confirmData runs only after the tag reader has acknowledged the stop, or straight
            // away if it was not reading.
            stopReadTags(false, this::confirmData);
        });
        LogUtil.logOutput(mContext, 2, "initButton end");
    }

    /**
     * 確定：送信ファイルを保存し、自動送信の場合はサーバーへ送信する
     */
    private void confirmData() {
        // With nothing read, the user is told so and reading resumes, without any file being
        // written.
        if (!hasReadData()) {
            Util.showCustomAlertDialog(this, "", getString(R.string.msg_no_read_tag), v -> restartRead(), null);
            return;
        }
        String msg = autoSend ? "棚卸データを送信します。\nよろしいですか？" : "棚卸データを保存します。\nよろしいですか？";
        Util.showCustomAlertDialog(this, "", msg, getString(R.string.msg_jpn_yes),
                v -> getTimeServer(() -> saveInventoryData(true, () -> {
                    if (autoSend) {
                        sendDataFiles(0, true);
                    } else {
                        Util.showCustomAlertDialog(mContext, "", "保存しました。", view -> finishToMenu(), null);
                    }
                })),
                getString(R.string.msg_jpn_no), v -> restartRead());
    }

    /**
     * 確定した送信ファイルを順に送信し、送信できたファイルを削除する
     */
    private void sendDataFiles(int index, boolean isSuccess) {
        // Sends files one at a time: each upload's postExecute calls the next index, and success
        // is ANDed across files. For example, if the first of two uploads fails, the second is
        // still sent, but the failure message is shown at the end.
        if (index >= mSendFileList.size()) {
            dismissProgress();
            if (isSuccess) {
                Util.showCustomAlertDialog(mContext, "", getString(R.string.msg_senddata_success), v -> finishToMenu(), null);
            } else {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.msg_senddata_failure), v -> finishToMenu(), null);
            }
            return;
        }
        final File file = new File(mSendFileList.get(index));
        // Confirmed names split into location, sub-location, timestamp, kind and "0.txt"; the kind
        // in part 3 picks the upload, and parts 1 and 2 are passed to it.
        String[] fileNmParts = file.getName().split("_");
        List<String> dataList = new ArrayList<>();
        // The file is newline-separated, and readFromFile rejoins its lines with HASNOH, so this
        // split gives one record per line; empty records are dropped.
        for (String record : readFromFile(file.getPath()).split("HASNOH")) {
            if (record.length() > 0) {
                dataList.add(record);
            }
        }
        boolean isBarcode = fileNmParts[3].equals("InventoryBC");
        String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
        SendDataActivity.AsyncCallback callback = new SendDataActivity.AsyncCallback() {
            @Override
            public void preExecute() {
                showProgress(getString(R.string.msg_sending_to_server), getString(R.string.msg_please_wait));
            }

            @Override
            public void postCancel() {
                dismissProgress();
            }

            @Override
            public void postExecute(boolean result) {
                LogUtil.logOutput(mContext, 2, "HttpSendDataTask Return Result:" + result);
                if (result) {
                    // Only files that uploaded are deleted, so failed ones stay in the Data/
                    // folder.
                    Util.deleteFile(file.getPath());
                }
                sendDataFiles(index + 1, isSuccess && result);
            }
        };
        if (isBarcode) {
            new SendDataActivity.AsyncHttpPostTaskSendBarcodeList(mContext, "AddBCInventoryDetailRecords", url,
                    fileNmParts[1], dataList, fileNmParts[2], callback).execute();
        } else {
            new SendDataActivity.AsyncHttpPostTaskSendEpcList(mContext, "AddOrgEpcRecords", url,
                    fileNmParts[1], dataList, fileNmParts[2], "2", callback).execute();
        }
    }

    private void finishToMenu() {
        mIsAutoSave = false;
        // Result code 1001 is returned to the calling screen, and autosave is turned off so
        // finishing does not also write a temporary save.
        setResult(1001);
        finish();
    }

    private void finishWithoutSave() {
        mIsAutoSave = false;
        finish();
    }

    private void restartRead() {
        // Trigger modes resume tag reading; non-trigger mode resumes only barcode reading, which
        // does nothing unless mixed mode is on.
        if (triggerModeType == 1 || triggerModeType == 2) {
            startReadTags();
        } else {
            startReadBarcode();
        }
    }

    private void refreshList() {
        mListAdapter.clear();
        for (InventoryData data : mInventoryDataList) {//ListViewのitemをインックリメンタルにセット
            mListAdapter.addInventoryData(data, mIsShowAll, false);
        }
        updateTotal();
    }

    /**
     * 読み取った品番をリストの最上段に表示する
     */
    private void showReadData(InventoryData data) {
        // An item not yet in the adapter is added. An existing item is moved to the top. When only
        // unread items are shown, removeData is called first and the item is looked up again,
        // since its position may have changed.
        int index = mListAdapter.getListSwap().indexOf(data);
        if (index < 0) {
            mListAdapter.addInventoryData(data, mIsShowAll, true);
        } else {
            if (!mIsShowAll) {
                mListAdapter.removeData();
                index = mListAdapter.getListSwap().indexOf(data);
            }
            if (index > 0) {//読取済み品番はItemListの最上段に移動させる。
                Collections.swap(mListAdapter.getListSwap(), index, 0);
            }
            mListAdapter.notifyDataSetChanged();
        }
        updateTotal();
    }

    /**
     * The count shows all reads against the summed book stock. The percentage uses only items with
     * book stock above zero. For example, item A with stock 10 and 5 reads plus unlisted item B
     * with 3 reads gives "8/10", or "50%".
     */
    private void updateTotal() {
        int totalRead = 0;
        double total = 0;
        double totalAll = 0;
        for (InventoryData data : mInventoryDataList) {
            totalRead += data.getReadCount();
            if (data.getLogicalStockCount() > 0) {
                total += data.getReadCount();
                totalAll += data.getLogicalStockCount();
            }
        }
        if (!checkTheoryPercent) {
            String count = totalRead + "/" + (int) totalAll;
            mTvTotalReadCount.setText(count);
        } else if (totalAll > 0) {
            DecimalFormat df2 = new DecimalFormat("#.#");
            mTvTotalReadCount.setText(df2.format((total / totalAll) * 100) + "%");
        } else {
            mTvTotalReadCount.setText("0%");
        }
    }

    @Override
    protected void onStart() {
        // Buttons start disabled until checkTriggerMode decides the mode. deviceConnect works on a
        // background thread, and the sound thread is started for this visible period.
        LogUtil.logOutput(mContext, 2, "onStart開始");
        super.onStart();
        setListener(this);
        disableStartStopBtn();//常時ボタンdisable
        updateReadBtnState();
        deviceConnect();
        mSoundThread = new SoundThread();
        mSoundThread.start();
        isShutdownThread = false;
        LogUtil.logOutput(mContext, 2, "onStart終了");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsAutoSave = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A temporary save runs on every pause unless an intentional exit turned autosave off;
        // with time sync on it first waits for the server time.
        if (mIsAutoSave) {
            getTimeServer(() -> saveInventoryData(false, null));
        }
    }

    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, 2, "onStop処理開始");
        // Both readers are stopped before the sound thread is told to end, and the wait for it is
        // capped at one second.
        stopReadTags(false, null);
        stopReadBarcode();
        try {
            isShutdownThread = true;
            if (mSoundThread != null) {
                mSoundThread.join(1000);
            }
        } catch (InterruptedException e) {
            // do nothing.
        }
        super.onStop();
        LogUtil.logOutput(mContext, 2, "onStop処理終了");
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the same checks and confirmation as the on-screen back
        // button.
        mBtnReturn.callOnClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail screen may remove items or clear their EPCs. Entries that are gone from the
        // table are dropped, and the EPC table is rebuilt from the remaining EPC items, so cleared
        // tags can be counted again.
        if (requestCode == mListActivityReqId && resultCode == RESULT_FIRST_USER) {
            // 品番明細でのリセット・探索を反映して再描画する
            mInventoryDataList.removeIf(inventoryData -> !mReadDataTable.containsKey(inventoryData.getItemCode()));
            mReadEpcHash.clear();
            for (InventoryData inventoryData : mInventoryDataList) {
                for (InventoryEpcItems items : inventoryData.getEpcItemsList()) {
                    mReadEpcHash.put(items.getEpcCode(), inventoryData.getItemCode());
                }
            }
            refreshList();
        }
    }

    @Override
    public void disconnectDevice(String title, String msg, String code) {
        // The earlier reading state is kept so that the disconnect dialog appears only if reading
        // was in progress; all reading and trigger flags are reset before the base class handles
        // the disconnect.
        boolean lastStartReadingState = mIsStartReadTags;
        mIsStartReadTags = false;
        mIsStartReadBarcode = false;
        isTriggerOn = false;
        isTriggerToggle = false;
        disableStartStopBtn();
        updateRadioWaveAnim();
        updateReadBtnState();
        super.deviceDisConnect(lastStartReadingState);
        if (lastStartReadingState) {
            Util.showCustomAlertDialog(mContext, title, msg, null, null);
        }
        dismissProgress2();
        LogUtil.logOutput(mContext, 2, "RFID切断処理");
    }

    @Override
    public void connectOnline() {
        // Reconnects only when the library reports USB mode and the device is not already claimed.
        LogUtil.logOutput(mContext, 2, "connectOnline communicationMode=" + mLib.getCommunicationMode() + ", isClaimed=" + mLib.isClaimed());
        if ((mLib.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()) && !mLib.isClaimed()) {
            LogUtil.logOutput(mContext, 2, "try to connect USB");
            deviceConnect("USB", mRFIDConnectedCallback);
        }
    }

    private interface MyCallback {
        void done();
    }

    private ResultCallback logCallback(String name) {
        return (resultCode, resultCodeExtended) ->
                LogUtil.logOutput(mContext, 2, name + " onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
    }

    /**
     * Any nonzero return from the library counts as failure, and the value is logged either way.
     */
    private boolean isFailed(String name, int result) {
        LogUtil.logOutput(mContext, 2, name + " result=" + result);
        return result != 0;
    }

    /**
     * 棚卸の設定値（出力・Q値・読取モード）と共通設定をRFIDリーダーに書き込む
     */
    private void writeConfigToDevice() {
        // Settings are written in a fixed order: power, Q value, interval, frequency, session,
        // flag, polarization and read mode. The first failing step stops the sequence, so later
        // settings keep their previous device values.
        try {
            LogUtil.logOutput(mContext, 2, "棚卸業務RFIDリーダーに設定値を書き込み開始");
            // 読取PWR設定値書込み
            String outPower = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_INVENORY_OUT_POWER",
                    getString(R.string.dft_value_inventory_out_power));
            if (isFailed("setPower", mLib.setPower(RFIDCommonUtil.getOutPowerValue(mContext, outPower), logCallback("setPower")))) {
                return;
            }
            // Q値設定値書込み
            String qValue = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_INVENORY_Q_VALUE",
                    getString(R.string.dft_value_inventory_q_value));
            if (isFailed("setQValue", mLib.setQValue(RFIDCommonUtil.getQValue(mContext, qValue), logCallback("setQValue")))) {
                return;
            }
            // インターバル設定値書込み
            int interval = Integer.parseInt(Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_INTERVAL",
                    getString(R.string.dft_value_interval)));
            if (isFailed("setReadTimerInterval", mLib.setReadTimerInterval(interval))) {
                return;
            }
            // 周波数設定値書込み
            String strFreq = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_FREQUENCY", getString(R.string.dft_value_frequency));
            if (isFailed("setFrequency", mLib.setFrequency(RFIDCommonUtil.getFrequencyValue(mContext, strFreq),
                    RFIDCommonUtil.getFrequencyList(mContext), logCallback("setFrequency")))) {
                return;
            }
            // SessionID、FlagAB設定値書込み
            if (isFailed("setSessionID", mLib.setSessionID(0, logCallback("setSessionID")))
                    || isFailed("setFlagAB", mLib.setFlagAB(1, logCallback("setFlagAB")))) {
                return;
            }
            //UF-3000の場合のみ
            String deviceName = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_NAME", "UF-3000");
            // The device name defaults to "UF-3000" when unset, so polarization is written unless
            // another name is stored.
            if (deviceName.startsWith("UF-3000")
                    && isFailed("setAntennaPolarization", mLib.setAntennaPolarization(0, logCallback("setAntennaPolarization")))) {
                return;
            }
            // 読取モード設定値書込み
            String mode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_MODE_INVENTORY", getString(R.string.dft_value_mode_read));
            int modeValue = RFIDCommonUtil.getReadModeValue(mContext, mode);
            // Mode 0 writes nothing. Otherwise the ones digit and tens digit are passed
            // separately, and only when the library reports value 2. For example, 25 becomes
            // setTagReadMode(5, 2).
            if (modeValue != 0) {
                int availableOtherTagReadMode = mLib.getIsAvailableTagReadMode();
                Log.d("", "writeConfigToDevice:getIsAvailableTagReadMode available:" + availableOtherTagReadMode);
                if (availableOtherTagReadMode == 2
                        && isFailed("setTagReadMode", mLib.setTagReadMode((modeValue % 10), (modeValue / 10), logCallback("setTagReadMode")))) {
                    return;
                }
            }
            LogUtil.logOutput(mContext, 2, "棚卸業務RFIDリーダーに設定値を書き込み終了");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "棚卸業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /**
     * Pending sounds are dropped first. If tags are not being read, the callback runs at once.
     * Otherwise trigger monitoring stops in trigger modes, and the callback runs from the
     * library's stop callback, or directly when the stop call itself returns nonzero.
     */
    private void stopReadTags(boolean isShowErrMsg, MyCallback callback) {
        LogUtil.logOutput(mContext, 2, "リード停止処理開始");
        if (mSoundQueues.size() > 0) {
            mSoundQueues.clear();
        }
        if (!mIsStartReadTags) {
            LogUtil.logOutput(mContext, 2, "already stop reading.");
            if (callback != null) {
                callback.done();
            }
            return;
        }

        if (triggerModeType == 1 || triggerModeType == 2) {
            mLib.stopMonitoringTriggerSwState(() -> {
                LogUtil.logOutput(mContext, 2, "stopMonitoringTriggerSwState callback");
                isTriggerOn = false;
                updateRadioWaveAnim();
            });
        }
        int result = mLib.stopReadTags((resultCode, resultCodeExtended) -> {
            LogUtil.logOutput(mContext, 2, "stopReadTags callback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            if (resultCode != 0 && isShowErrMsg) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                        getString(R.string.message_processfailed_stopReadTags), null, null);
            }
            // The reading flag is cleared before the callback, so code run by the callback, such
            // as startReadBarcode or restartRead, sees reading as stopped.
            mIsStartReadTags = false;
            if (callback != null) {
                callback.done();
            }
            dismissProgress2();
            updateRadioWaveAnim();
            updateReadBtnState();
        });
        LogUtil.logOutput(mContext, 2, "stopReadTags result=" + result);
        if (result != 0) {
            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_stopReadTags));
            if (isShowErrMsg) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                        getString(R.string.message_processfailed_stopReadTags), null, null);
            }
            if (callback != null) {
                callback.done();
            }
            dismissProgress2();
        }
    }

    private void startReadTags() {
        LogUtil.logOutput(mContext, 2, "RFID継続読取モード処理開始");
        // Barcode reading is stopped first, since startReadBarcode refuses to run while tags are
        // read and the two are kept apart.
        stopReadBarcode();
        String accessPassword = "00000000";
        String killPassword = "00000000";
        int timeout = -1;
        int result = mLib.startReadTags(accessPassword, killPassword, timeout, mDataEvent, mErrorEventInventory);
        LogUtil.logOutput(mContext, 2, "startReadTags result=" + result);
        // A return of 151 is accepted like success; any other failure is retried once, and a
        // second failure shows an error and leaves reading off.
        if ((result != 0) && (result != 151)) {
            result = mLib.startReadTags(accessPassword, killPassword, timeout, mDataEvent, mErrorEventInventory);
            if (result != 0) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                        getString(R.string.message_processfailed_startReadTags), null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_startReadTags));
                return;
            }
        }
        // Data events must be enabled for tag batches to arrive, and the data handler re-enables
        // them after each batch.
        result = mLib.setDataEventEnabled(true);
        LogUtil.logOutput(mContext, 2, "setDataEventEnabled result=" + result);
        if (result != 0) {
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                    getString(R.string.message_processfailed_setDataEventEnabled), null, null);
            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDataEventEnabled));
            return;
        }
        mIsStartReadTags = true;
        LogUtil.logOutput(mContext, 2, "RFID読取モード読取開始成功");
        // In trigger modes the trigger switch is polled with a 200 interval, and its presses drive
        // isTriggerOn and isTriggerToggle.
        if (triggerModeType == 1 || triggerModeType == 2) {
            mLib.startMonitoringTriggerSwState(200, getmTriggerEventHandler,
                    (resultCode, resultCodeExtended) ->
                            LogUtil.logOutput(mContext, 0, "Trigger ErrorEventHandler onEvent resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
        }
        updateRadioWaveAnim();
        updateReadBtnState();
    }

    /**
     * RFID/バーコード混在の場合、RFIDを読取っていない間バーコードを読み取る
     */
    private void startReadBarcode() {
        // The guard keeps barcode reading to mixed mode and to times when neither reader is
        // active; the reader setup runs off the calling thread.
        if (!mIsMixBarcode || mIsStartReadBarcode || mIsStartReadTags) {
            return;
        }
        LogUtil.logOutput(mContext, 2, "バーコード継続読取モード処理開始");
        new Thread(() -> initBarcodeReader(mReadBarcodeCallback)).start();
    }

    private void stopReadBarcode() {
        if (!mIsStartReadBarcode) {
            return;
        }
        // The flag is cleared before the stop call, so a second call returns early even if the
        // stop is still pending.
        mIsStartReadBarcode = false;
        int result = mLib.stopReadBarcode((data, resultCode, resultCodeExtended) ->
                LogUtil.logOutput(mContext, 2, "stopReadBarcode callback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
        LogUtil.logOutput(mContext, 2, "stopReadBarcode result=" + result);
    }

    private void updateReadBtnState() {
        runOnUiThread(() -> {
            mBtnReadStart.setVisibility(mIsStartReadTags ? View.GONE : View.VISIBLE);
            mBtnReadStop.setVisibility(mIsStartReadTags ? View.VISIBLE : View.GONE);
        });
    }

    private void updateRadioWaveAnim() {
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "updateRadioWaveAnim start");
            // Reading counts as active only if tags were started and the trigger condition for the
            // mode holds. For example, in mode 1 it needs the trigger held, and in mode 2 it needs
            // the toggle on.
            boolean isReading = mIsStartReadTags && (triggerModeType == 3
                    || (triggerModeType == 2 && isTriggerToggle) || (triggerModeType == 1 && isTriggerOn));
            if (isReading) {
                mImgRfid.setVisibility(View.VISIBLE);
                mBtnReturn.setEnabled(false);
                mBtnReturn.setAlpha(0.5f);
                mIntervalHander.postDelayed(mIntervalRunn, 500);
                mBtnChoose.setEnabled(false);
                if (mIsChoiceMode) {
                    //トリガーモードで品番未選択の場合、選択モードを解除する
                    if (triggerModeType != 3 && filterListRead.size() == 0) {
                        mIsChoiceMode = false;
                        mListAdapter.setCheckboxVisible(false);
                        mBtnChoose.setImageResource(R.drawable.new_btn_choose_stat);
                    }
                    mListAdapter.disableCheckboxVisible(true);
                }
            } else {
                mIntervalHander.removeCallbacks(mIntervalRunn);
                mAnimFlag = 1;
                mImgRfid.setVisibility(View.GONE);
                mBtnReturn.setEnabled(true);
                mBtnReturn.setAlpha(1.0f);
                mBtnChoose.setEnabled(true);
                if (mIsChoiceMode) {
                    mListAdapter.disableCheckboxVisible(false);
                }
            }
        });
    }

    private void enableStartStopBtn() {
        runOnUiThread(() -> {
            mBtnReadStart.setEnabled(true);
            mBtnReadStop.setEnabled(true);
        });
    }

    private void disableStartStopBtn() {
        runOnUiThread(() -> {
            mBtnReadStart.setEnabled(false);
            mBtnReadStop.setEnabled(false);
        });
    }

    /**
     * サウンド再生スレッド
     */
    private class SoundThread extends Thread {
        @Override
        public void run() {
            LogUtil.logOutput(mContext, 2, "SoundThread start");
            // Polls every 100 ms until shutdown, playing one sound per queued entry. Entries taken
            // while tag reading is off cause the whole queue to be discarded.
            while (!isShutdownThread) {
                if (mSoundQueues.size() > 0) {
                    SoundQueue sound = mSoundQueues.poll();
                    if (sound != null) {
                        if (!mIsStartReadTags) {
                            mSoundQueues.clear();
                        } else if (!sound.isError()) {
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

    /**
     * トリガーモードを取得し、非トリガーモードはボタンを有効化（混在の場合はバーコード読取開始）、
     * トリガーモードは読取を開始する
     */
    private void checkTriggerMode() {
        // The reader's switch mode decides the flow: 3 enables the buttons and starts barcodes, 2
        // resets the toggle and starts reading, and any other value is treated as mode 1 and
        // starts reading.
        mLib.getTriggerSwMode((triggerSwMode, resultCode, resultCodeExtended) -> {
            if (triggerSwMode == 3) {
                triggerModeType = 3;
                enableStartStopBtn();
                startReadBarcode();
            } else if (triggerSwMode == 2) {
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

    private void deviceConnect() {
        // Waits up to 10 × 500 ms while neither the connection state nor the state is 1. Then it
        // either configures an existing connection or connects over USB or Bluetooth; the
        // connected callback finishes the setup.
        new Thread(() -> {
            try {
                int maxRetry = 10;
                while ((mLib.getConnectionState() != 1)
                        && (mLib.getState() != 1) && maxRetry > 0) {
                    LogUtil.logOutput(mContext, 2, "device already opened. so retry:" + maxRetry);
                    maxRetry--;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mLib.getConnectionState() == 1) {
                    if (mLib.isDeviceEnabled()) {
                        writeConfigToDevice();
                        checkTriggerMode();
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
                        if (mLib.getBluetoothList(mAdressArray) != 0) {
                            Util.showCustomAlertDialog(mContext, "エラー",
                                    getString(R.string.message_processfailed_getBluetoothList), null, null);
                            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_getBluetoothList));
                            // The bare exceptions only end the thread after the error dialog; the
                            // catch below logs them.
                            throw new Exception();
                        }
                        if (mAdressArray.size() <= 0) {
                            Util.showCustomAlertDialog(mContext, "エラー",
                                    getString(R.string.msg_not_pairing), null, null);
                            LogUtil.logOutput(mContext, 1, getString(R.string.msg_not_pairing));
                            throw new Exception();
                        }
                        // The first address in the list is used as the Bluetooth target.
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

    private final DataEventHandler mDataEvent = new DataEventHandler() {
        @Override
        public void onEvent(HashMap<String, TagPack> hashMap) {
            // The queue is cleared on each batch so sounds follow only the latest reads. Each EPC
            // is then skipped if it is already counted, unconvertible, not a target, sold or
            // refused by isReadAvailiable; otherwise it is counted, shown and queued for a sound.
            if (mSoundQueues.size() > 0) {
                mSoundQueues.clear();
            }
            for (Map.Entry<String, TagPack> map : hashMap.entrySet()) {
                String epc = map.getKey();
                if (mReadEpcHash.containsKey(epc)) {
                    continue;
                }
                String itemCode = epcConverter.epc2JanCode(epc);
                if (itemCode == null || !isInventoryTarget(itemCode)) {
                    continue;
                }
                if (isSold(epc, itemCode)) {
                    LogUtil.logOutput(mContext, 2, "販売済のため読取対象外 EPC:" + epc);
                    continue;
                }
                if (!isReadAvailiable(true, itemCode, "INVENTORY", null, getBarcodeCount())) {
                    LogUtil.logOutput(mContext, 1, "isReadAvailiable is false , janCode=" + itemCode);
                    continue;
                }
                InventoryData data = addEpc(epc, itemCode);
                runOnUiThread(() -> showReadData(data));

                // サウンド再生制御に対してキューイングを行う。
                if (!mSoundQueues.offer(new SoundQueue())) {
                    LogUtil.logOutput(mContext, 0, "sound queuing failed.");
                }
            }
            // Data events are enabled again after each batch so that the next batch is delivered.
            mLib.setDataEventEnabled(true);
        }
    };

    /**
     * バーコード読み込みコールバック（読み取ったコードを品番として数量1を加算）
     */
    private final ReadBarcodeCallback mReadBarcodeCallback = (barcodedata, resultCode, resultCodeExtended) -> {
        LogUtil.logOutput(mContext, 2, "ReadBarcodeCallback resultCode =" + resultCode);
        // The barcode data is used directly as the item code, and each accepted scan adds a count
        // of 1 to that item.
        if (resultCode == 0 && barcodedata != null) {
            BarcodeInfo barcode = new BarcodeInfo(barcodedata.get("Type"), barcodedata.get("Length"), barcodedata.get("Barcode"));
            String itemCode = barcode.getData();
            if (isInventoryTarget(itemCode)
                    && isReadAvailiable(false, itemCode, "INVENTORY", new ArrayList<>(mReadEpcHash.keySet()), 0)) {
                LogUtil.logOutput(mContext, 2, "[BARCODE] itemCode=" + itemCode);
                InventoryData data = addBarcode(itemCode, 1);
                runOnUiThread(() -> showReadData(data));
            } else {
                LogUtil.logOutput(mContext, 1, "読取対象外のバーコード:" + itemCode);
            }
        }
        int result = mLib.setDataEventEnabled(true);
        if (result != 0) {
            LogUtil.logOutput(mContext, 0, "setDataEventEnabled error return code=" + result);
        }
    };

    protected final TriggerEventHandler getmTriggerEventHandler = triggerSwState -> {
        LogUtil.logOutput(mContext, 2, "TriggerEventHandler onEvent triggerSwState=" + triggerSwState);
        // Only a press (state 1) flips the toggle and refreshes the animation; any other state
        // only clears isTriggerOn.
        if (triggerSwState == 1) {
            isTriggerOn = true;
            isTriggerToggle = !isTriggerToggle;
            updateRadioWaveAnim();
        } else {
            isTriggerOn = false;
        }
    };

    protected final ErrorEventHandler mErrorEventInventory = (resultCode, resultCodeExtended) -> {
        // In trigger modes an error ends the current press and toggle, so the reading indicator
        // switches off.
        if (triggerModeType == 1 || triggerModeType == 2) {
            isTriggerOn = false;
            isTriggerToggle = false;
            updateRadioWaveAnim();
        }
        // Nonzero errors are logged except for the three extended codes compared here.
        if (resultCode != 0
                && resultCodeExtended != CARRIERSENSEERROR
                && resultCodeExtended != WAVEOUTPUTBLOCKERROR
                && resultCodeExtended != TAGDATAFULLBUFFERERROR) {
            LogUtil.logOutput(mContext, 1, "ErrorEvent resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
        }
    };

    /**
     * RFIDデバイスが接続された時に呼び出される。
     */
    final RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {
        @Override
        public void onConnected() {
            LogUtil.logOutput(mContext, 2, "デバイス接続完了");
            // Runs the same setup as the connected branch of deviceConnect once a new connection
            // completes.
            writeConfigToDevice();
            checkTriggerMode();
        }
    };

    /**
     * 時刻同期の設定の場合、サーバー日時を取得してから処理を行う
     */
    private void getTimeServer(Runnable next) {
        // With time sync off, next runs at once. With it on, next runs after the server reply. A
        // missing reply shows an error and skips next, so that save does not happen.
        if (!Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
            next.run();
            return;
        }
        String strUrl = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
        new AsyncHttpPostGetTimeServer(mContext, "GetServerCurrentTime", strUrl, null, new MasterDataActivity.AsyncCallback() {
            @Override
            public void preExecute() {
                showProgress("処理中", "しばらくおまちください");
            }

            @Override
            public void postExecute(File file) {
                dismissProgress();
                if (file == null) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "現在のシステム時刻を取得できません。", null, null);
                    return;
                }
                String data = "";
                try {
                    FileInputStream streamResult = new FileInputStream(file.getPath());
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // Entity references in the reply are not expanded during parsing.
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(new InputSource(streamResult));
                    doc.getDocumentElement().normalize();
                    NodeList nodeList = doc.getElementsByTagName("GetServerCurrentTimeResponse");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            // If several response elements are present, the last one's result is
                            // used.
                            data = getValue("GetServerCurrentTimeResult", (Element) node);
                        }
                    }
                    if (data.length() > 0) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        // Converts the server's "yyyy-MM-dd'T'HH:mm:ss" text into the 14-digit
                        // file-name form. If parsing fails, the earlier value stays and next still
                        // runs.
                        formatTimeServerSaveInventoryData = sdf2.format(sdf.parse(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                next.run();
            }

            @Override
            public void postCancel() {
            }
        }).execute();
    }

    /**
     * 棚卸データを保存する（false:一時保存 true:確定）
     */
    private void saveInventoryData(boolean isConfirm, Runnable done) {
        // The done callback runs only on success; a failed write shows an error and leaves the
        // user on this screen.
        new AsyncSaveInventoryDataTask(mContext, isConfirm ? "棚卸データ確定" : "棚卸データ保存", isConfirm, new AsyncCallback() {
            @Override
            public void preExecute() {
                InventoryActivity.this.showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
            }

            @Override
            public void postCancel() {
                dismissProgress();
            }

            @Override
            public void postExecute(boolean result) {
                dismissProgress();
                if (!result) {
                    Util.showCustomAlertDialog(InventoryActivity.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011), null, null);
                    return;
                }
                if (done != null) {
                    done.run();
                }
            }
        }).execute();
    }

    /**
     * 棚卸データをファイルに保存するAsyncTask。<br>
     * 一時保存：Inventory/&lt;場所&gt;_&lt;詳細場所&gt;_&lt;日時&gt;_Inventory.txt（EPC）と
     * InventoryBC/…_InventoryBC.txt（品番_数量）、区切りは"HASNOH"<br>
     * 確定：Data/…_Inventory_0.txt（1行1EPC）と Data/…_InventoryBC_0.txt（1行「品番_数量」）
     */
    public class AsyncSaveInventoryDataTask extends AsyncTask<Void, Void, Boolean> {
        private final Context mContext;
        private final AsyncCallback mCallback;
        private final String mProcName;
        private final boolean mIsConfirm;

        public AsyncSaveInventoryDataTask(Context context, String procName, boolean isConfirm, AsyncCallback callback) {
            mContext = context;
            mCallback = callback;
            mProcName = procName;
            mIsConfirm = isConfirm;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPreExecute start");
            if (mCallback != null) {
                mCallback.preExecute();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] doInBackground start");
            // This screen's temporary files are deleted before the new files are written, in both
            // modes, so a confirm also clears the temporary save.
            deleteFileSaveTemp();

            ArrayList<String> epcList = new ArrayList<>();
            ArrayList<String> barcodeList = new ArrayList<>();
            for (InventoryData data : mInventoryDataList) {
                for (InventoryEpcItems items : data.getEpcItemsList()) {
                    if (!items.sendFlag) {
                        // Only unsent EPCs are written, and confirmed files get them in upper
                        // case.
                        epcList.add(mIsConfirm ? items.getEpcCode().toUpperCase() : items.getEpcCode());
                    }
                }
                int count = 0;
                for (InventoryBarcodeItems items : data.getBarcodeItemList()) {
                    if (!items.sendFlag) {
                        count += items.getReadCount();
                    }
                }
                if (count > 0) {
                    barcodeList.add(data.getItemCode() + "_" + count);
                }
            }
            // With nothing unsent, the method reports success without writing, after the temporary
            // files have already been deleted.
            if (epcList.isEmpty() && barcodeList.isEmpty()) {
                return true;
            }
            String location = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
            String strDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
            if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)
                    && formatTimeServerSaveInventoryData.length() > 0) {
                strDate = formatTimeServerSaveInventoryData;
            }
            String fileName = location + "_" + mSubLocationCode + "_" + strDate + "_";

            boolean result;
            if (mIsConfirm) {
                // The send list is reset so it holds only this confirm's files. The barcode file
                // is written only when the EPC step succeeded or had nothing to write.
                mSendFileList.clear();
                result = (epcList.isEmpty() || writeToFile(new File(mApp.getDataPath(), fileName + "Inventory_0.txt"), epcList, "\n"))
                        && (barcodeList.isEmpty() || writeToFile(new File(mApp.getDataPath(), fileName + "InventoryBC_0.txt"), barcodeList, "\n"));
            } else {
                // The temporary EPC file is written even when empty, which is what lets
                // getPrevInventoryData find the barcode file later.
                result = writeToFile(new File(mApp.getSaveFileInventory(), fileName + "Inventory.txt"), epcList, "HASNOH")
                        && (barcodeList.isEmpty() || writeToFile(new File(mApp.getSaveFileInventoryBC(), fileName + "InventoryBC.txt"), barcodeList, "HASNOH"));
            }
            if (!result) {
                LogUtil.logOutput(mContext, 0, "failed saving inventory data");
            }
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] doInBackground end");
            return result;
        }

        @Override
        protected void onCancelled() {
            // postCancel is reached only when a callback was given, and super.onCancelled is
            // called only in that case.
            if (mCallback != null) {
                mCallback.postCancel();
                super.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPostExecute start");
            if (mCallback != null) {
                mCallback.postExecute(result);
            }
        }

        /**
         * 一覧をファイルに書き込む（確定ファイルは送信対象に登録する）
         */
        private boolean writeToFile(File file, List<String> records, String separator) {
            // Opens in append mode. HASNOH follows every record, while newline goes only between
            // records. For example, ["A","B"] becomes "AHASNOHBHASNOH" or "A", newline, "B".
            try {
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
                for (int i = 0; i < records.size(); i++) {
                    bw.write(records.get(i));
                    if (separator.equals("HASNOH") || i != records.size() - 1) {
                        bw.write(separator);
                    }
                }
                bw.flush();
                bw.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Registered for sending only after a write without exceptions, and only during a
            // confirm save.
            if (mIsConfirm) {
                mSendFileList.add(file.getPath());
            }
            return true;
        }
    }

    /**
     * 一時保存ファイル消去
     */
    private void deleteFileSaveTemp() {
        // Uses the same name rule as getPrevInventoryData, so exactly the files that would be
        // restored are removed, in both temporary folders.
        String location = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        for (String folder : new String[]{mApp.getSaveFileInventory(), mApp.getSaveFileInventoryBC()}) {
            File[] fileSaveList = new File(folder).listFiles();
            if (fileSaveList == null) {
                continue;
            }
            for (File file : fileSaveList) {
                String[] temp = file.getName().split("_");
                if (temp.length < 5 && temp[0].equals(location) && temp[1].equals(mSubLocationCode)) {
                    if (file.delete()) {
                        LogUtil.logOutput(mContext, 2, "delete " + file.getName());
                    }
                }
            }
        }
    }

    /**
     * ファイルを読み込む（"HASNOH"区切りは一時保存ファイル、改行区切りは送信ファイル）
     */
    private String readFromFile(String path) {
        // Lines are rejoined with HASNOH, so newline files and HASNOH files split the same way. A
        // read error is logged and whatever was read so far is returned, possibly an empty string.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String receiveString;
            while ((receiveString = bufferedReader.readLine()) != null) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("HASNOH");
                }
                stringBuilder.append(receiveString);
            }
            bufferedReader.close();
        } catch (IOException e) {
            Log.e("InventoryActivity", "Can not read file: " + e);
        }
        return stringBuilder.toString();
    }

    /**
     * Implemented in initView, where it links the adapter's selections and detail taps to this
     * screen.
     */
    public interface ListChangedCallback {
        void resultCheck(List<InventoryData> list);

        void sendItemDetail(Context context, String ItemCode);
    }

    /**
     * Used by saveInventoryData and sendDataFiles to show progress and to run the next step after
     * each background task.
     */
    public interface AsyncCallback {
        void preExecute();

        void postCancel();

        void postExecute(boolean result);
    }
}
