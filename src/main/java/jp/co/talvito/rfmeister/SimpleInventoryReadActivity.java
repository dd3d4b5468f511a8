/*
 * Runs a simple stock count on an RFID reader. It loads the expected EPC list for the terminal
 * location and sublocation from a stock file and groups it by item code into rows. It then
 * restores reads kept in an earlier temp save and counts tags as the reader reports them, showing
 * progress against the expected stock. The trigger mode the reader reports after connecting
 * decides whether reading is driven by the on-screen start/stop buttons or by the reader trigger,
 * and reader settings are written before reading. Counted EPCs sit in hash tables shared with
 * MainApplication; an AsyncTask writes them to a temp file on suspend or pause, and a background
 * thread plays one sound per newly counted tag.
 */
package jp.co.talvito.rfmeister;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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
import java.text.DecimalFormat;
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

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.model.TagPack;
import jp.co.talvito.rfmeister.adapter.SimpleInventoryItemListAdapter;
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
import jp.co.talvito.rfmeister.data.InventoryDataDownload;
import jp.co.talvito.rfmeister.data.InventoryEpcItems;
import jp.co.talvito.rfmeister.data.ItemMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SimpleInventoryReadActivity extends RFIDBaseActivity implements NotifyForActivityInterface {
    /**
     * Media type for UTF-8 XML bodies, parsed once when the class is loaded.
     */
    public static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");
    /**
     * Screen density in dots per inch, filled by getScreenSize during onCreate.
     */
    public float dpi = 0;


    //非トリガー用ボタン
    private ImageButton mBtnReadStart;
    private ImageButton mBtnReadStop;
    private ImageButton mBtnChoose;//リスト選択ボタン
    private ImageButton mBtnShiboriKaijyo;
    private ImageButton mBtnShowAll;
    private ImageButton mBtnConfirm;
    private ImageButton mBtnSuspand;
    /**
     * The data handler queues one entry per newly counted EPC and SoundThread consumes them. The
     * queue is cleared when a new batch arrives and when reading stops, so beeps from earlier
     * batches are dropped rather than played late.
     */
    private ConcurrentLinkedDeque<SoundQueue> mSoundQueues;
    private SoundThread mSoundThread;
    /**
     * Number of EPCs counted on this screen. The back button skips its confirmation dialog only
     * when this is 0, and onStart reloads it from MainApplication.
     */
    private int mReadCount = 0;
    /**
     * Trigger mode taken from getTriggerSwMode. Mode 3 keeps the on-screen start/stop buttons
     * active, mode 2 follows isTriggerToggle, and any other reported value is stored as 1, which
     * follows isTriggerOn. It is volatile because reader callbacks and the UI thread both read and
     * write it.
     */
    protected volatile int triggerModeType = 3;
    /**
     * isTriggerToggle flips on every trigger press, and isTriggerOn is true only while the latest
     * trigger event was 1. Both are cleared on disconnect and, in trigger modes, on reader error
     * events.
     */
    protected volatile boolean isTriggerToggle = false;
    private volatile boolean isTriggerOn = false;
    private EpcConverter epcConverter;
    /**
     * Index from the launching intent, -1 when the extra is absent, forwarded unchanged to the
     * detail screen.
     */
    private int mInventoryIndexNum;
    /**
     * Second underscore-separated part of every stock and temp file name this screen reads, writes
     * or deletes.
     */
    private int mSublocationCode;
    long mBaseCode;
    private TextView mTvTotalReadCount = null;
    /**
     * Request code for the detail screen; onActivityResult reacts to the result code, not to this
     * value.
     */
    private final int mListActivityReqId = 1;
    /**
     * Cleared by the filter-release button, which also hides itself.
     */
    private volatile boolean mIsLogicalStockOnly = false;
    private boolean mIsInventoryDiffMode;//棚卸差異モードかどうか
    /**
     * EPC to item code for the expected (logical) stock loaded from file. The data handler ignores
     * any EPC that is not a key here, so only expected tags can change the totals.
     */
    private final Hashtable<String, String> mEpcLogicalStock = new Hashtable<>();//理論在庫EPC
    /**
     * EPC to item code for every counted EPC. Its keys keep a tag from being counted twice and are
     * what the save task writes out, and its size decides whether sendData asks for confirmation.
     * Shared with MainApplication in onCreate.
     */
    private final Hashtable<String, String> mReadEpcHash = new Hashtable<>();
    /**
     * Item code to its InventoryData row. readDataSave and the data handler use it to choose
     * between creating a new row and raising an existing one.
     */
    private final Hashtable<String, InventoryData> mReadDataTable = new Hashtable<>();
    /**
     * The totals, countTotal and the show-all filter are all computed by scanning this list.
     */
    private final List<InventoryData> mInventoryDataList = new ArrayList<>();//ListViewに設定したいInventoryDataをadd
    /**
     * Expected EPCs paired with their item codes, in file order, before appendDownloadList groups
     * them.
     */
    final ArrayList<InventoryDataDownload> saveEpcListdownload = new ArrayList<>();
    /**
     * Entries already grouped by appendDownloadList. Its contains() check skips repeats, so the
     * equality of InventoryDataDownload decides what counts as a duplicate.
     */
    final ArrayList<InventoryDataDownload> downloadDataDictContainer = new ArrayList<>();
    private SimpleInventoryItemListAdapter mListAdapter = null;
    /**
     * Server time as 14 digits in yyyyMMddHHmmss form once fetched. While it is empty, the save
     * task stamps file names with the device clock.
     */
    private String formatTimeServerSaveInventoryData = "";
    /**
     * totalReadLogicalStock sums readCount over all rows, and totalCountLogicalStock sums
     * logicalStockCount over rows with expected stock; together they make the read/count label.
     * For example, rows (expected 3, read 1) and (expected 2, read 2) show "3/5".
     */
    private Integer totalCountLogicalStock = 0;
    private Integer totalReadLogicalStock = 0;

    /**
     * Both of these include only rows with logicalStockCount above 0, and startReadTags adds onto
     * them every time reading starts.
     */
    private Integer totalCountLogicalStockCheck = 0;//theoryに表示の台数
    private Integer totalReadLogicalStockCheck = 0;//theoryに表示の台数
    /**
     * true lists every row; false lists only rows that have expected stock and are still short of
     * it.
     */
    private boolean mIsShowAll = true;//フィルター
    /**
     * When this is on and filterListRead is non-empty, the data handler counts only EPCs whose
     * item code is in filterListRead.
     */
    private boolean mIsChoiceMode = false;//リスト選択モード
    /**
     * Last list handed to resultCheck by the adapter; in choice mode it acts as the item filter
     * for counting.
     */
    List<InventoryData> filterListRead = new ArrayList<>();
    /**
     * onPause saves a temp file only while this is true. Every path that finishes the screen or
     * opens the detail screen clears it first, and onResume sets it again.
     */
    private volatile boolean mIsAutoSave = true;
    /**
     * Set at the end of getFoundInventoryEPCList. Until then the data handler drops incoming
     * batches, so reads cannot mix with the loading of stock and saved data.
     */
    private volatile boolean mInitializedDoneFlag = false;
    boolean itemMasterCheck;
    /**
     * Set when the detail screen is opened during a trigger session. The next toggle-mode result
     * in deviceConnect then skips the automatic start and resets this flag.
     */
    boolean checkStartDetail = false;
    boolean autoSend = false;
    boolean mAutoSelectsw = false;
    boolean checkTheoryPercent = false;
    /**
     * Stop signal for SoundThread, which checks it at the top of each 100 ms loop. onStop sets it
     * and onStart clears it.
     */
    private volatile boolean isShutdownThread = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logOutput(this, 2, "onCreate処理開始");

        // Created before the view and device code that read it.
        mSoundQueues = new ConcurrentLinkedDeque();

        setContentView(R.layout.activity_simple_inventory_read);
        getScreenSize();

        autoSend = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_AUTO_SEND", false);
        mAutoSelectsw = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "INVENTORY_CONFIG_ITEM_AUTO_SELECT", false);
        epcConverter = new EpcConverter(this.mContext);
        Intent intent = getIntent();
        // With no intent only an error dialog is shown. mInventoryIndexNum and mSublocationCode
        // keep their default 0, and loading still runs.
        if (intent == null) {
            LogUtil.logOutput(this, 0, "intent data does not exist.");
            Util.showCustomAlertDialog(this, getString(R.string.title_error), getString(R.string.err_inventory_msg_001), null, null);
        } else {
            // A missing or non-numeric SubLocationCode extra makes Integer.parseInt throw
            // NumberFormatException, which ends onCreate.
            mInventoryIndexNum = intent.getIntExtra("InventoryIndexNum", -1);
            int locationCode = intent.getIntExtra("LocationCode", -1);
            mSublocationCode = Integer.parseInt(intent.getStringExtra("SubLocationCode"));
            LogUtil.logOutput(this, 2, "Received intent data inventoryIndexNum=" + mInventoryIndexNum + ", locationCode=" + locationCode + ", sublocationCode=" + mSublocationCode);
        }
        //理論比率表示設定
        checkTheoryPercent = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_THEORY_PERCENT", false);
        // When the preference is unset, the default comes from a boolean resource.
        itemMasterCheck = Util.getBooleanSharedPreferences(this,
                "SECTION_RFID", "KEY_INVENORY_CHECK_ITEM_MASTER",
                getResources().getBoolean(R.bool.dft_value_inventory_check_item_master));

        // Base code used for every item-master lookup when building EPC entries.
        mBaseCode = getBaseCode();
        ((MainApplication) this.getApplication()).setSimpleInventoryEpcHash(mReadEpcHash);
        ((MainApplication) this.getApplication()).setSimpleInventoryDataHash(mReadDataTable);
        ((MainApplication) this.getApplication()).setSimpleInventoryDataList(mInventoryDataList);

        // 画面初期表示
        initView();
        // initView must run before getFoundInventoryEPCList, because loading writes into
        // mListAdapter and mTvTotalReadCount. updateView has an empty body.
        updateView();
        getFoundInventoryEPCList();

        LogUtil.logOutput(this, 2, "onCreate処理終了");
    }

    /**
     * Restores EPCs from a temp save into the read state. Each EPC with a non-null epc2JanCode
     * result becomes an InventoryEpcItems with sendFlag true and is recorded in mReadEpcHash. Its
     * manage code comes from the item master, or is "JAN: " plus the code when there is none. A
     * known item code gets the EPC appended to its row in the app's filter list with readCount +
     * 1. An unknown one gets a new row with readCount 1 in mReadDataTable and the filter list. The
     * theoretical map entry is replaced only when that key already exists.
     */
    private void readDataSave(ArrayList<String> founds) {
        String itemCode;

        for (int index = 0; index < founds.size(); index++) {
            String epc = founds.get(index);
            itemCode = epcConverter.epc2JanCode(epc);
            if (itemCode == null) {
                continue;
            }

            InventoryEpcItems eItems = new InventoryEpcItems();
            eItems.setItemCode(itemCode);
            eItems.setEpcCode(epc);
            eItems.setSendFlag(true);

            ItemMasterItems itemMaster = DAOItemMaster.getItemMaster(mContext, mBaseCode, itemCode);
            if (itemMaster != null && itemMaster.getManageCode() != null) {
                eItems.setManageCode(itemMaster.getManageCode());
            } else {
                eItems.setManageCode("JAN: " + itemCode);
            }

            mReadEpcHash.put(epc, itemCode);

            // For a known item the row is found by a linear scan of the filter list, not through
            // mReadDataTable. If no row matches, the EPC stays in mReadEpcHash but no count
            // changes.
            if (mReadDataTable.containsKey(itemCode)) {
                InventoryData inventoryData = null;
                for (InventoryData dt : mApp.getSimpleInventoryDataListFillter()) {
                    if (dt.getItemCode().equals(itemCode)) {
                        inventoryData = dt;
                        break;
                    }
                }
                if (inventoryData == null) {
                    continue;
                }
                inventoryData.epcItemsList.add(eItems);
                inventoryData.readCount = inventoryData.getReadCount() + 1;

                if (mApp.getSimpleInventoryDataListTheoretical().containsKey(itemCode)) {
                    mApp.getSimpleInventoryDataListTheoretical().put(itemCode, inventoryData);
                }
            } else {
                InventoryData data = new InventoryData();
                data.itemName = DAOMasterUpdate.getItemName(SimpleInventoryReadActivity.this, itemCode);
                data.itemCode = itemCode;
                data.manageCode = eItems.manageCode;
                data.epcItemsList = new ArrayList<>();
                data.epcItemsList.add(eItems);
                data.readCount = 1;

                mReadDataTable.put(itemCode, data);
                mApp.getSimpleInventoryDataListFillter().add(data);

                if (mApp.getSimpleInventoryDataListTheoretical().containsKey(itemCode)) {
                    mApp.getSimpleInventoryDataListTheoretical().put(itemCode, data);
                }
            }
        }
    }


    /**
     * Builds the whole starting state in order. It reads the expected EPCs from the stock folder,
     * groups them into rows, then fills the list and totals. Next it restores reads from the temp
     * folder, sets the label and mInitializedDoneFlag, and writes session settings through
     * writeConfigToDevice2. Files are matched by splitting their names on underscores and
     * comparing the first two parts with the terminal location preference and the sublocation.
     */
    private void getFoundInventoryEPCList() {
        File folder = new File(mApp.getSaveFileSimpleInventory());
        File[] fileArray = folder.listFiles();
        String terminalLocationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        String sublocationCode = mSublocationCode + "";


        ArrayList<String> founds = new ArrayList<>();
        // Because of the break, only the first matching stock file is read. readFromFile joins
        // lines without breaks, so EPCs must be separated by "HASNOH". For example,
        // "E1HASNOHE2HASNOH" splits into [E1, E2], since String.split drops trailing empty
        // strings.
        for (File file : fileArray) {
            String fileName = file.getName();
            String[] temp = fileName.split("_");
            // Names with more than five underscore-separated parts are skipped.
            if (temp.length <= 5) {
                String locationTemp = temp[0];
                String sublocationTemp = temp[1];
                if (locationTemp.equals(terminalLocationCode) && sublocationTemp.equals(sublocationCode)) {
                    founds.addAll(Arrays.asList(readFromFile(file.getPath()).split("HASNOH")));
                    break;
                }
            }
        }


        // EPCs for which epc2JanCode returns null are dropped here. They never enter
        // mEpcLogicalStock, so they are neither expected nor counted later.
        for (int index = 0; index <= founds.size() - 1; index++) {
            String itemCode = epcConverter.epc2JanCode(founds.get(index));
            if (itemCode != null) {
                InventoryDataDownload inventoryData = new InventoryDataDownload(founds.get(index), itemCode);
                saveEpcListdownload.add(inventoryData);
                mEpcLogicalStock.put(founds.get(index), itemCode);
            }
        }

        // Grouping and copying run only when at least one EPC converted. Otherwise the list stays
        // empty and the label shows 0/0, or "0%" in percent mode.
        if (saveEpcListdownload.size() > 0) {
            appendDownloadList();//データーリを理論在庫にする
            // 理論在庫データを表示用リストにコピー
            mInventoryDataList.addAll(mApp.getSimpleInventoryDataListFillter());
        }
        // Each row is added to the adapter and indexed by item code in mReadDataTable, so later
        // reads of an expected item raise this same row.
        for (int i = 0; i < mInventoryDataList.size(); i++) {

            totalReadLogicalStock = totalReadLogicalStock + mInventoryDataList.get(i).getReadCount();
            if (mInventoryDataList.get(i).getLogicalStockCount() > 0) {
                totalCountLogicalStock = totalCountLogicalStock + mInventoryDataList.get(i).getLogicalStockCount();
                totalReadLogicalStockCheck = totalReadLogicalStockCheck + mInventoryDataList.get(i).getReadCount();
                totalCountLogicalStockCheck = totalCountLogicalStockCheck + mInventoryDataList.get(i).getLogicalStockCount();
            }
            mListAdapter.addInventoryData(mInventoryDataList.get(i), mIsShowAll, false);
            mReadDataTable.put(mInventoryDataList.get(i).getItemCode(), mInventoryDataList.get(i));
        }

        // Second pass, over the temp-save folder. Names with fewer than five parts that match
        // location and sublocation are read, and only those whose fourth part is
        // "Simpl-Inventory.txt" are restored. For example, "A1_7_stamp_Simpl-Inventory.txt" splits
        // into exactly four parts.
        File folderSaveList = new File(mApp.getSaveFileSimpleInventoryRead());
        File[] fileSaveList = folderSaveList.listFiles();
        for (File fileTxt : fileSaveList) {
            String fileName = fileTxt.getName();
            String[] temp = fileName.split("_");
            ArrayList<String> found = new ArrayList<>();
            if (temp.length < 5) {
                String locationTemp = temp[0];
                String sublocationTemp = temp[1];
                if (locationTemp.equals(terminalLocationCode) && sublocationTemp.equals(sublocationCode)) {
                    found.addAll(Arrays.asList(readFromFile(fileTxt.getPath()).split("HASNOH")));
                    if (temp[3].equals("Simpl-Inventory.txt")) {
                        readDataSave(found);
                        // After restoring, all four totals are zeroed and recomputed from
                        // mInventoryDataList, so the restored reads appear in the label.
                        totalReadLogicalStock = 0;
                        totalCountLogicalStock = 0;
                        totalReadLogicalStockCheck = 0;
                        totalCountLogicalStockCheck = 0;
                        for (int i = 0; i < mInventoryDataList.size(); i++) {
                            totalReadLogicalStock = totalReadLogicalStock + mInventoryDataList.get(i).getReadCount();
                            if (mInventoryDataList.get(i).getLogicalStockCount() > 0) {
                                totalCountLogicalStock = totalCountLogicalStock + mInventoryDataList.get(i).getLogicalStockCount();
                                totalReadLogicalStockCheck = totalReadLogicalStockCheck + mInventoryDataList.get(i).getReadCount();
                                totalCountLogicalStockCheck = totalCountLogicalStockCheck + mInventoryDataList.get(i).getLogicalStockCount();
                            }
                        }
                    }
                }
            }
        }

        // The label shows either a percentage from countTotal or read/count from the running
        // totals, depending on the theory-percent preference.
        if(checkTheoryPercent){
            countTotal();
        }else {
            String count = totalReadLogicalStock + "/" + totalCountLogicalStock;
            mTvTotalReadCount.setText(count);
        }

        // From here on the data handler processes batches instead of dropping them.
        mInitializedDoneFlag = true;
        writeConfigToDevice2();
    }

    /**
     * Groups the expected EPCs by item code into a new list that replaces the app's filter list.
     * The first EPC of an item creates a row with logicalStockCount 1, readCount 0, and name and
     * manage code from DAOMasterUpdate. Each later EPC of the same item adds 1 to
     * logicalStockCount and appends an EPC entry with sendFlag false. For EPCs e1 and e2 of item A
     * and e3 of item B, this gives A expected 2 and B expected 1, both read 0.
     */
    private void appendDownloadList() {
        ArrayList<InventoryData> list_InventoryData = new ArrayList<>();
        for (InventoryDataDownload inventoryDataDownload : saveEpcListdownload) {
            // An entry equal to one already grouped is skipped, so a repeated EPC in the stock
            // file does not raise the expected count.
            if (downloadDataDictContainer.contains(inventoryDataDownload)) {
                continue;
            }
            downloadDataDictContainer.add(inventoryDataDownload);
            boolean mValueExistsKey = false;
            // Linear search for an existing row of the same item; it stops at the first match.
            for (int index = 0; index <= list_InventoryData.size() - 1; index++) {
                if (list_InventoryData.get(index).getItemCode().equals(inventoryDataDownload.getItemCode())) {
                    list_InventoryData.get(index).setLogicalStockCount(list_InventoryData.get(index).getLogicalStockCount() + 1);
                    mValueExistsKey = true;
                    // The null branch creates the EPC list first so that the append has a target.
                    if (list_InventoryData.get(index).getEpcItemsList() != null) {
                        InventoryEpcItems epc_items = new InventoryEpcItems();
                        epc_items.itemCode = inventoryDataDownload.getItemCode();
                        epc_items.epcCode = inventoryDataDownload.getItemEPC();
                        epc_items.sendFlag = false;
                        list_InventoryData.get(index).getEpcItemsList().add(epc_items);
                    } else {
                        list_InventoryData.get(index).setEpcItemsList(new ArrayList<InventoryEpcItems>());
                        InventoryEpcItems epc_items = new InventoryEpcItems();
                        epc_items.itemCode = inventoryDataDownload.getItemCode();
                        epc_items.epcCode = inventoryDataDownload.getItemEPC();
                        epc_items.sendFlag = false;
                        list_InventoryData.get(index).getEpcItemsList().add(epc_items);
                    }


                    break;
                }

            }
            if (!mValueExistsKey) {
                InventoryData inventoryData_temp = new InventoryData();
                inventoryData_temp.itemCode = inventoryDataDownload.getItemCode();
                inventoryData_temp.manageCode = DAOMasterUpdate.getManageCode(SimpleInventoryReadActivity.this, inventoryDataDownload.getItemCode());
                inventoryData_temp.epcItemsList = new ArrayList<>();
                InventoryEpcItems epc_items = new InventoryEpcItems();
                epc_items.itemCode = inventoryDataDownload.getItemCode();
                epc_items.epcCode = inventoryDataDownload.getItemEPC();
                epc_items.sendFlag = false;
                inventoryData_temp.epcItemsList.add(epc_items);
                inventoryData_temp.readCount = 0;
                inventoryData_temp.logicalStockCount = 1;
                inventoryData_temp.itemName = DAOMasterUpdate.getItemName(SimpleInventoryReadActivity.this, inventoryDataDownload.getItemCode());
                list_InventoryData.add(inventoryData_temp);
            }
        }
        mApp.setSimpleInventoryDataListFillter(list_InventoryData);
    }


    /**
     * 画面の初期表示を行う
     */
    private void initView() {
        // Setup errors are caught and logged rather than ending onCreate.
        try {
            LogUtil.logOutput(this, 2, "画面初期処理開始");
            mTvTotalReadCount = (TextView) findViewById(R.id.txt_inventory_total);

            // The adapter reports the current list back through resultCheck and asks for the
            // detail screen through sendItemDetail.
            mListAdapter = new SimpleInventoryItemListAdapter(this, new ListChangedCallback() {
                @Override
                public void resultCheck(List<InventoryData> list) {
                    filterListRead = list;
                    // Start and stop are enabled only in button mode 3 with a non-empty list and
                    // an enabled device. An empty list disables them unless reading is already
                    // running, and any other case leaves them unchanged.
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
                    Intent intent = new Intent(context, SimpleInventoryItemDetailReadActivity.class);
                    // The RESUME_TRIGGER extra and checkStartDetail record that a trigger session
                    // was active when the detail screen opened.
                    if (isTriggerOn || isTriggerToggle) {
                        intent.putExtra("RESUME_TRIGGER","RESUME_TRIGGER");
                        checkStartDetail = true;
                    }
                    // Only the mode 3 branch returns. In modes 1 and 2 the branches log, and the
                    // transition continues with reading stopped below.
                    if (triggerModeType == 1 && isTriggerOn) {
                        LogUtil.logOutput(mContext, 2, "読取中のため画面遷移不可(トリガーモード)");
                    } else if (triggerModeType == 2 && isTriggerToggle) {
                        LogUtil.logOutput(mContext, 2, "読取中のため画面遷移不可(トリガーモード)");
                    } else if (triggerModeType == 3 && mIsStartReadTags) {
                        LogUtil.logOutput(mContext, 2, "読取中のため画面遷移不可(非トリガーモード)");
                        return;
                    }
                    // Clearing mIsAutoSave keeps onPause from saving and finishing this screen
                    // when the detail screen comes to the front.
                    mIsAutoSave = false;
                    SimpleInventoryReadActivity.this.stopReadTags(false, null);
                    disableStartStopBtn();//常時ボタンdisable
                    intent.putExtra("InventoryIndexNum", mInventoryIndexNum);
                    intent.putExtra("ItemCode", itemCode);
                    SimpleInventoryReadActivity.this.startActivityForResult(intent, mListActivityReqId);

                }
            });


            ListView lv = findViewById(R.id.list_records);
            lv.setAdapter(mListAdapter);

            // タイトルバーのセット
            setTitleBar(R.color.colorTitleBarBgSimpleInventory, "簡易棚卸");

            TextView mTvTittle = (TextView) findViewById(R.id.txt_title);//タイトル　横スクロールに
            mTvTittle.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
            mTvTittle.setHorizontallyScrolling(true);

            TextView tvLevel = (TextView) findViewById(R.id.txt_level);
            // The text comes straight from the CategoryLocation extra; a missing extra shows as
            // "null" after the prefix, because of string concatenation.
            String location = "場所：" + getIntent().getStringExtra("CategoryLocation");
            tvLevel.setText(location);

            mImgRfid = (ImageView) findViewById(R.id.img_rfid);
            mImgRfid.setVisibility(View.INVISIBLE);//RfidImg非表示
            //開始、終了、一覧、絞り込み解除、一覧＿選択、中断、確定
            mBtnReadStart = (ImageButton) findViewById(R.id.btn_read_start);
            mBtnReadStop = (ImageButton) findViewById(R.id.btn_read_stop);
            mBtnShowAll = (ImageButton) findViewById(R.id.btn_show_all);
            mBtnShiboriKaijyo = (ImageButton) findViewById(R.id.btn_shiborikaijyo);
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

    /**
     * Wires every button. Each handler first checks isFastDoubleClick, so quick repeated taps are
     * ignored.
     */
    private void initButton() {
        LogUtil.logOutput(mContext, 2, "initButton start");

        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {

                if (isFastDoubleClick()) {
                    return;
                }
                // The RFID image is visible only while the reading animation runs, so back is
                // ignored during active reading.
                if (mImgRfid.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (mReadCount == 0) {// 0件の場合、確認せず直接画面を戻る
                    LogUtil.logOutput(mContext, 2, "戻るボタン");
                    // While reading, the screen finishes only after the reader reports the stop,
                    // through the stopReadTags callback.
                    if (mIsStartReadTags) {
                        stopReadTags(false, () -> {
                            mIsAutoSave = false;
                            finish();
                        });
                    } else {
                        mIsAutoSave = false;
                        finish();
                    }
                } else {// 0件以外の場合、確認ダイアログを表示する
                    Util.showCustomAlertDialog(mContext,
                            getResources().getString(R.string.msg_confirm),
                            getResources().getString(R.string.info_inventory_msg_001),
                            getString(R.string.msg_jpn_yes),
                            v1 -> {
                                LogUtil.logOutput(mContext, 2, "戻るボタン");
                                if (mIsStartReadTags) {
                                    stopReadTags(false, () -> {
                                        mIsAutoSave = false;
                                        finish();
                                    });
                                } else {
                                    mIsAutoSave = false;
                                    finish();
                                }
                            },
                            getString(R.string.msg_jpn_no),
                            v1 -> {
                            });
                }
            });
        }
        // In choice mode the checkboxes are disabled while reading runs.
        mBtnReadStart.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "読取開始ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            runOnUiThread(() -> {
                if (mIsChoiceMode) {
                    mListAdapter.disableCheckboxVisible(true);
                }
            });
            startReadTags();
        });

        mBtnReadStop.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "読取停止ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }

            // The stop button stays unclickable for 500 ms after a tap, so a second stop cannot be
            // sent while the first is pending.
            mBtnReadStop.setClickable(false);
            new android.os.Handler().postDelayed(() -> mBtnReadStop.setClickable(true),
                    500);

            // stopReadTags dismisses this progress dialog once the reader reports the stop or the
            // request fails.
            showProgress2("処理中", "しばらくおまちください");
            stopReadTags(true, () -> runOnUiThread(() -> {
                if (mIsChoiceMode) {
                    mListAdapter.disableCheckboxVisible(false);
                }
            }));
        });

        mBtnChoose.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "リスト画面ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            if (!mIsChoiceMode) {//選択モードにする
                // Start is disabled while choosing, so reading cannot begin in the middle of a
                // selection; leaving choice mode enables it again.
                mBtnReadStart.setEnabled(false);
                mIsChoiceMode = true;
                mListAdapter.setCheckboxVisible(true);
                mListAdapter.notifyDataSetChanged();
                mBtnChoose.setImageResource(R.drawable.new_btn_unchoose_stat);
            } else {//選択モードを解除する
                mBtnReadStart.setEnabled(true);
                mIsChoiceMode = false;
                mListAdapter.setCheckboxVisible(false);
                mListAdapter.notifyDataSetChanged();
                mBtnChoose.setImageResource(R.drawable.new_btn_choose_stat);
            }
        });

        mBtnShowAll.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "理論在庫ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            if (mIsShowAll) {//未読の理論在庫アイテムを表示
                mIsShowAll = false;
                mBtnShowAll.setImageResource(R.drawable.new_btn_all_stat);
                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();
                for (int i = 0; i < mInventoryDataList.size(); i++) {//ListViewのitemをインックリメンタルにセット
                    // A row stays visible when it has expected stock and is still short. For
                    // example, expected 3 read 2 is shown, while expected 3 read 3 and expected 0
                    // are hidden.
                    if (mInventoryDataList.get(i).getLogicalStockCount() > 0 && (mInventoryDataList.get(i).getReadCount() < mInventoryDataList.get(i).getLogicalStockCount())) {
                        mListAdapter.addInventoryData(mInventoryDataList.get(i), mIsShowAll, false);
                    }
                }
            } else {//リストをすべて表示
                mIsShowAll = true;
                mBtnShowAll.setImageResource(R.drawable.new_btn_unread_stat);
                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();
                for (int i = 0; i < mInventoryDataList.size(); i++) {//ListViewのitemをインックリメンタルにセット
                    mListAdapter.addInventoryData(mInventoryDataList.get(i), mIsShowAll, false);
                }
            }
            LogUtil.logOutput(mContext, 2, "show all flag changed " + mIsShowAll);
        });

        mBtnShiboriKaijyo.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "絞込解除ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            // Only the flag and the button visibility change; the list is not rebuilt here.
            mIsLogicalStockOnly = false;
            mBtnShiboriKaijyo.setVisibility(View.GONE);
            LogUtil.logOutput(mContext, 2, "LogicalStockOnly flag changed " + mIsLogicalStockOnly);
        });

        mBtnSuspand.setOnClickListener(v -> {
            if (isFastDoubleClick()) {
                return;
            }
            LogUtil.logOutput(mContext, 2, "中断ボタンClick");

            // Suspending while reading stops first, then asks. Yes deletes the old temp files and
            // saves again, through a server-time fetch when KEY_TIME_SYNC is on. No restarts
            // reading only in trigger modes 1 and 2.
            if (mIsStartReadTags) {
                stopReadTags(false, () -> {
                    String msg = getResources().getString(R.string.info_simple_inventory_msg_003);
                    Util.showCustomAlertDialog(mContext, "", msg, getString(R.string.msg_jpn_yes), v1 -> {
                        deleteFileSaveTemp();
                        if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                            getTimeServer();
                        } else {
                            // 簡易棚卸データをファイルに保存するTaskを実行する
                            AsyncSaveInventoryDataTask saveInventoryTask = new AsyncSaveInventoryDataTask(mContext, "棚卸データ保存", new AsyncCallback() {
                                @Override
                                public void preExecute() {
                                    SimpleInventoryReadActivity.this.showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                                }

                                @Override
                                public void postCancel() {
                                    dismissProgress();
                                }

                                @Override
                                public void postExecute(boolean result) {
                                    dismissProgress();
                                    // If the save fails, an error dialog is shown and the screen
                                    // stays open.
                                    if (!result) {
                                        Util.showCustomAlertDialog(SimpleInventoryReadActivity.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011), null, null);
                                        return;
                                    }
                                    if (mIsStartReadTags) {
                                        stopReadTags(false, () -> {
                                            mIsAutoSave = false;
                                            // Result code 1001 is set on the suspend and end
                                            // paths, not on back or pause.
                                            setResult(1001);
                                            finish();
                                        });
                                    } else {
                                        mIsAutoSave = false;
                                        setResult(1001);
                                        finish();
                                    }
                                }
                            });
                            saveInventoryTask.execute();
                        }
                    }, getString(R.string.msg_jpn_no), v12 -> {
                        if (triggerModeType == 1 || triggerModeType == 2) {
                            startReadTags();
                        }
                    });
                });
            } else {
                // When not reading the same save flow runs, but no server time is fetched on this
                // path. The stamp therefore uses any earlier server value, or the device clock.
                Util.showCustomAlertDialog(mContext, "", "簡易棚卸を一時保存します。\nよろしいですか?", getString(R.string.msg_jpn_yes), v1 -> {
                    deleteFileSaveTemp();

                    // 簡易棚卸データをファイルに保存するTaskを実行する
                    AsyncSaveInventoryDataTask saveInventoryTask = new AsyncSaveInventoryDataTask(mContext, "棚卸データ保存", new AsyncCallback() {
                        @Override
                        public void preExecute() {
                            SimpleInventoryReadActivity.this.showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                        }

                        @Override
                        public void postCancel() {
                            dismissProgress();
                        }

                        @Override
                        public void postExecute(boolean result) {
                            dismissProgress();
                            if (!result) {
                                Util.showCustomAlertDialog(SimpleInventoryReadActivity.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011), null, null);
                                return;
                            }

                            if (mIsStartReadTags) {
                                stopReadTags(false, () -> {
                                    mIsAutoSave = false;
                                    setResult(1001);
                                    finish();
                                });
                            } else {
                                mIsAutoSave = false;
                                setResult(1001);
                                finish();
                            }
                        }
                    });
                    saveInventoryTask.execute();
                }, getString(R.string.msg_jpn_no), v12 -> {
                    if (triggerModeType == 1 || triggerModeType == 2) {
                        startReadTags();
                    }
                });
            }
        });

        mBtnConfirm.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "読取終了ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            // Confirm stays unclickable until a sendData dialog button or a failed time fetch
            // makes it clickable again.
            mBtnConfirm.setClickable(false);
            if (mIsStartReadTags) {
                showProgress("処理中", "しばらくおまちください");
                stopReadTags(false, () -> {
                    // With KEY_TIME_SYNC on, sendData runs only after the server time has been
                    // fetched.
                    if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                        getTimeServerSendData();
                    } else {
                        sendData();
                    }
                });
            } else {
                if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                    getTimeServerSendData();
                } else {
                    sendData();
                }
            }
        });
        LogUtil.logOutput(mContext, 2, "initButton end");
    }

    /**
     * Percentage of expected units read, counting only rows with logicalStockCount above 0, so
     * reads of rows without expected stock are left out. Reads 2 and 4 against expected 3 and 5
     * give 6/8 = 75, shown as "75%". Two of three gives 66.66…, which "#.#" formats as "66.7%".
     * With no expected stock it shows "0%" instead of dividing by zero.
     */
    private void countTotal(){
        double totalAll = 0;
        double total = 0;
        for (int i = 0; i < mInventoryDataList.size(); i++) {
            if(mInventoryDataList.get(i).getLogicalStockCount() > 0){
                total +=mInventoryDataList.get(i).getReadCount();
                totalAll +=mInventoryDataList.get(i).getLogicalStockCount();
            }
        }
        if(totalAll > 0) {
           DecimalFormat df2 = new DecimalFormat("#.#");
           double result = (total/totalAll) * 100;
           mTvTotalReadCount.setText(df2.format(result) + "%");
        } else {
            mTvTotalReadCount.setText("0%");
        }
    }

    /**
     * Fetches the server clock with a GetServerCurrentTime call to the KEY_SERVICE_URL preference,
     * then saves the temp file. The response file is parsed as XML with entity expansion off, and
     * the text of GetServerCurrentTimeResult in the last GetServerCurrentTimeResponse element is
     * taken. A value matching yyyy-MM-dd'T'HH:mm:ss is rewritten into
     * formatTimeServerSaveInventoryData as yyyyMMddHHmmss. A parse failure leaves that field
     * unchanged, but the save still runs. A null response file shows an error and nothing is
     * saved.
     */
    private void getTimeServer() {
        String strUrl = Util.getSharedPreferences(mContext, "SECTION_RFID"
                , "KEY_SERVICE_URL", "");
        AsyncHttpPostGetTimeServer asyncHttpPost =
                new AsyncHttpPostGetTimeServer(mContext, "GetServerCurrentTime", strUrl, null,
                        new MasterDataActivity.AsyncCallback() {
                            @Override
                            public void preExecute() {
                                // 処理中アラートを表示する
                                SimpleInventoryReadActivity.this.showProgress("処理中", "しばらくおまちください");

                            }

                            @Override
                            public void postExecute(File file) {
                                // 処理中アラートを非表示にする
                                SimpleInventoryReadActivity.this.dismissProgress();
                                if (file != null) {
                                    String data = "";
                                    try {
                                        FileInputStream streamResult = new FileInputStream(file.getPath());
                                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                        dbf.setExpandEntityReferences(false);
                                        DocumentBuilder db = dbf.newDocumentBuilder();
                                        InputSource is = new InputSource(streamResult);
                                        Document doc = db.parse(is);
                                        doc.getDocumentElement().normalize();
                                        NodeList nodeList = doc.getElementsByTagName("GetServerCurrentTimeResponse");
                                        for (int i = 0; i < nodeList.getLength(); i++) {
                                            Node node = nodeList.item(i);
                                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                                Element fstElmnt = (Element) node;
                                                data = getValue("GetServerCurrentTimeResult", fstElmnt);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Empty data means no result element was found or parsing
                                    // failed, so the date conversion is skipped.
                                    if (data.length() > 0) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                                        try {
                                            Date date = sdf.parse(data);
                                            data = sdf2.format(date);
                                            formatTimeServerSaveInventoryData = data;
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    AsyncSaveInventoryDataTask saveInventoryTask = new AsyncSaveInventoryDataTask(mContext, "棚卸データ保存", new AsyncCallback() {
                                        @Override
                                        public void preExecute() {
                                            SimpleInventoryReadActivity.this.showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                                        }

                                        @Override
                                        public void postCancel() {
                                            dismissProgress();
                                        }

                                        @Override
                                        public void postExecute(boolean result) {
                                            dismissProgress();
                                            if (!result) {
                                                Util.showCustomAlertDialog(SimpleInventoryReadActivity.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011), null, null);
                                                return;
                                            }
                                            // On success the screen finishes, stopping the reader
                                            // first if it is still running.
                                            if (mIsStartReadTags) {
                                                stopReadTags(false, () -> {
                                                    mIsAutoSave = false;
                                                    setResult(1001);
                                                    finish();
                                                });
                                            } else {
                                                mIsAutoSave = false;
                                                setResult(1001);
                                                finish();
                                            }
                                        }
                                    });
                                    saveInventoryTask.execute();
                                } else {
                                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "現在のシステム時刻を取得できません。", null, null);
                                }

                            }

                            @Override
                            public void postCancel() {

                            }

                        });
        asyncHttpPost.execute();
    }

    /**
     * Same server-time fetch as getTimeServer, but it continues with sendData instead of saving. A
     * null response shows an error and makes confirm clickable again.
     */
    private void getTimeServerSendData() {
        String strUrl = Util.getSharedPreferences(mContext, "SECTION_RFID"
                , "KEY_SERVICE_URL", "");
        AsyncHttpPostGetTimeServer asyncHttpPost =
                new AsyncHttpPostGetTimeServer(mContext, "GetServerCurrentTime", strUrl, null,
                        new MasterDataActivity.AsyncCallback() {
                            @Override
                            public void preExecute() {
                                // 処理中アラートを表示する
                                SimpleInventoryReadActivity.this.showProgress("処理中", "しばらくおまちください");

                            }

                            @Override
                            public void postExecute(File file) {
                                // 処理中アラートを非表示にする
                                SimpleInventoryReadActivity.this.dismissProgress();
                                if (file != null) {
                                    String data = "";
                                    try {
                                        FileInputStream streamResult = new FileInputStream(file.getPath());
                                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                        dbf.setExpandEntityReferences(false);
                                        DocumentBuilder db = dbf.newDocumentBuilder();
                                        InputSource is = new InputSource(streamResult);
                                        Document doc = db.parse(is);
                                        doc.getDocumentElement().normalize();
                                        NodeList nodeList = doc.getElementsByTagName("GetServerCurrentTimeResponse");
                                        for (int i = 0; i < nodeList.getLength(); i++) {
                                            Node node = nodeList.item(i);
                                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                                Element fstElmnt = (Element) node;
                                                data = getValue("GetServerCurrentTimeResult", fstElmnt);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (data.length() > 0) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                                        try {
                                            Date date = sdf.parse(data);
                                            data = sdf2.format(date);
                                            formatTimeServerSaveInventoryData = data;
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

                        });
        asyncHttpPost.execute();
    }

    /**
     * Ends the count. With no counted EPCs it shows a message; once that is dismissed, confirm
     * becomes clickable and reading restarts in trigger modes. Otherwise it asks for confirmation.
     * Yes stops reading, deletes this location's temp files, sets result 1001 and finishes without
     * writing a new file. No makes confirm clickable and restarts reading in trigger modes.
     */
    private void sendData() {
        if (mReadEpcHash.size() == 0) {
            String Message = getString(R.string.msg_no_read_tag);
            Util.showCustomAlertDialog(this, "", Message, v -> {
                dismissProgress();
                mBtnConfirm.setClickable(true);
                if (triggerModeType == 1 || triggerModeType == 2) {
                    startReadTags();
                }
            }, null);
        } else {
            String msg = "簡易棚卸を終了します。\nデータは保存されません。";
            Util.showCustomAlertDialog(this, "", msg, getString(R.string.msg_jpn_yes), v -> {
                if (mIsStartReadTags) {
                    // No callback is passed, so finish does not wait for the reader to report the
                    // stop.
                    stopReadTags(true, null);
                }
                deleteFileSaveTemp();
                mIsAutoSave = false;
                setResult(1001);
                finish();
            }, getString(R.string.msg_jpn_no), v -> {
                dismissProgress();
                mBtnConfirm.setClickable(true);
                if (triggerModeType == 1 || triggerModeType == 2) {
                    startReadTags();
                }
            });
        }
    }

    /**
     * Runs each time the screen becomes visible. Start and stop stay disabled until the reader
     * reports its trigger mode, connection runs on a background thread, and a new SoundThread is
     * started.
     */
    @Override
    protected void onStart() {
        LogUtil.logOutput(mContext, 2, "onStart開始");

        super.onStart();
        setListener(this);
        disableStartStopBtn();//常時ボタンdisable
        updateReadBtnState();
        deviceConnect();
        mSoundThread = new SoundThread();
        mSoundThread.start();
        isShutdownThread = false;
        mReadCount = ((MainApplication) this.getApplication()).getReadCount();
        updateView();
        LogUtil.logOutput(mContext, 2, "onStart終了");
    }

    @Override
    public void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Arms the pause-time auto save again whenever the screen returns to the front.
        mIsAutoSave = true;
    }

    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, 2, "onStop処理開始");

        // Reading is stopped before the sound thread is told to end; join waits at most one second
        // for it.
        stopReadTags(false, null);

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

    /**
     * When auto save is armed, pausing deletes the old temp files and saves the current reads,
     * through a server-time fetch when KEY_TIME_SYNC is on. A successful save on this path also
     * finishes the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mIsAutoSave) {
            deleteFileSaveTemp();
            if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                getTimeServer();
            } else {
                AsyncSaveInventoryDataTask saveInventoryTask = new AsyncSaveInventoryDataTask(mContext, "棚卸データ保存", new AsyncCallback() {
                    @Override
                    public void preExecute() {
                        SimpleInventoryReadActivity.this.showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                    }

                    @Override
                    public void postCancel() {
                        dismissProgress();
                    }

                    @Override
                    public void postExecute(boolean result) {
                        dismissProgress();
                        if (!result) {
                            Util.showCustomAlertDialog(SimpleInventoryReadActivity.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011), null, null);
                            return;
                        }
                        if (mIsStartReadTags) {
                            stopReadTags(false, () -> {
                                mIsAutoSave = false;
                                finish();
                            });
                        } else {
                            mIsAutoSave = false;
                            finish();
                        }
                    }
                });
                saveInventoryTask.execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the return button's listener, so the same confirmation and stop logic
        // apply.
        mBtnReturn.callOnClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reading restarts in trigger modes only when the returning screen set result code 1,
        // whatever the request code.
        if (resultCode == 1) {
            if (triggerModeType == 1 || triggerModeType == 2) {
                startReadTags();
            }
        }
    }

    /**
     * Resets all reading and trigger state before the base class handles the disconnect. The alert
     * is shown only when reading was active at that moment.
     */
    @Override
    public void disconnectDevice(String title, String msg, String code) {
        boolean lastStartReadingState = mIsStartReadTags;
        mIsStartReadTags = false;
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
        LogUtil.logOutput(mContext, 2, "connectOnline communicationMode=" + mLib.getCommunicationMode() + ", isClaimed=" + mLib.isClaimed());
        // Only a USB reader that is not yet claimed is reconnected here.
        if ((mLib.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()) && !mLib.isClaimed()) {
            LogUtil.logOutput(mContext, 2, "try to connect USB");
            deviceConnect("USB", mRFIDConnectedCallback);
        }
    }

    /**
     * Empty hook, called from onCreate, from onStart and after each counted tag.
     */
    public void updateView() {

    }

    /**
     * Completion callback for stopReadTags. done() runs once reading is known to be stopped, or
     * when the stop request failed.
     */
    private interface MyCallback {
        void done();
    }

    /**
     * Writes reader settings from preferences in a fixed order: output power, read interval,
     * frequency, the session settings from writeConfigToDevice2, then tag read mode. A non-zero
     * library result ends the sequence, so the later settings are not written. Exceptions,
     * including non-numeric interval preferences, are caught and logged.
     */
    private void writeConfigToDevice() {
        try {
            LogUtil.logOutput(mContext, 2, "棚卸業務RFIDリーダーに設定値を書き込み開始");
            // 初期設定
            // 読取PWR設定値書込み
            LogUtil.logOutput(mContext, 2, "読取PWR設定値書込み");
            String strDefOutPower = mContext.getResources().getString(R.string.dft_value_inventory_out_power);
            String outPower = Util.getSharedPreferences(mContext, "SECTION_RFID", "INVENTORY_SIMPLE_OUT_POWER", strDefOutPower);
            int outPowerValue = RFIDCommonUtil.getOutPowerValue(mContext, outPower);
            int result = mLib.setPower(outPowerValue, (resultCode, resultCodeExtended) ->
                    LogUtil.logOutput(mContext, 2, "setPower onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
            LogUtil.logOutput(mContext, 2, "setPower result=" + result);
            if (result != 0) {
                return;
            }

            // インターバル設定値書込み
            LogUtil.logOutput(mContext, 2, "インターバル設定値書込み");
            String strDefInterval = mContext.getResources().getString(R.string.dft_value_interval);
            int interval = Integer.parseInt(Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_INTERVAL", strDefInterval));
            result = mLib.setReadTimerInterval(interval);
            LogUtil.logOutput(mContext, 2, "setReadTimerInterval result=" + result);
            if (result != 0) {
                return;
            }

            // 周波数設定値書込み
            LogUtil.logOutput(mContext, 2, "周波数設定値書込み");
            String strDefFreq = mContext.getResources().getString(R.string.dft_value_frequency);
            String strFreq = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_FREQUENCY", strDefFreq);
            int frequency = RFIDCommonUtil.getFrequencyValue(mContext, strFreq);
            ArrayList frequencyList = RFIDCommonUtil.getFrequencyList(mContext);
            result = mLib.setFrequency(frequency, frequencyList, (resultCode, resultCodeExtended) ->
                    LogUtil.logOutput(mContext, 2, "setFrequency onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
            LogUtil.logOutput(mContext, 2, "setFrequency result=" + result);
            if (result != 0) {
                return;
            }
            writeConfigToDevice2();
            // 読取モード設定値書込み
            LogUtil.logOutput(mContext, 2, "読取モード設定値書込み");
            String strDefMode = mContext.getResources().getString(R.string.dft_value_mode_read);
            String mode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_MODE_INVENTORY", strDefMode);
            int modeValue = RFIDCommonUtil.getReadModeValue(mContext, mode);
            // A mode value of 0 writes nothing. Otherwise, when getIsAvailableTagReadMode returns
            // 2, the value is split into its ones and tens digits; for example 21 gives
            // setTagReadMode(1, 2).
            if (modeValue != 0) {
                int availableOtherTagReadMode = mLib.getIsAvailableTagReadMode();
                Log.d("", "writeConfigToDevice:getIsAvailableTagReadMode available:" + availableOtherTagReadMode);
                if (availableOtherTagReadMode == 2) {
                    result = mLib.setTagReadMode((modeValue % 10), (modeValue / 10), (resultCode, resultCodeExtended) ->
                            LogUtil.logOutput(mContext, 2, "setTagReadMode onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
                    LogUtil.logOutput(mContext, 2, "setTagReadMode result=" + result);
                    if (result != 0) {
                        return;
                    }
                }
            }
            LogUtil.logOutput(mContext, 2, "読取業務RFIDリーダーに設定値を書き込み終了");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /**
     * Writes the session ID, the A/B flag, the antenna polarization (only for device names
     * starting with UF-3000) and the Q value, stopping at the first non-zero result. The normal
     * branch takes the session ID from KEY_INVENTORY_DIFF_SESSION_VALUE, default 0. The
     * difference-mode branch always uses session 0 and takes its Q default from a different
     * resource. It runs after loading, before every read start and inside writeConfigToDevice.
     */
    private void writeConfigToDevice2() {
        try {
            int result;
            if (!mIsInventoryDiffMode) {
                LogUtil.logOutput(mContext, 2, "通常棚卸モード");
                LogUtil.logOutput(mContext, 2, "SessionID設定値書込み");
                // A non-numeric preference makes parseInt throw; the catch logs it and no settings
                // are written.
                int sessionID = Integer.parseInt(Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_INVENTORY_DIFF_SESSION_VALUE", "0"));
                LogUtil.logOutput(mContext, 2, "sessionID val=" + sessionID);
                result = mLib.setSessionID(sessionID, (resultCode, resultCodeExtended) ->
                        LogUtil.logOutput(mContext, 2, "setSessionID onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
                LogUtil.logOutput(mContext, 2, "setSessionID result=" + result);
                if (result != 0) {
                    return;
                }
                int flag = 1;
                LogUtil.logOutput(mContext, 2, "flag val=" + flag);
                result = mLib.setFlagAB(flag, (resultCode, resultCodeExtended) ->
                        LogUtil.logOutput(mContext, 2, "setFlagAB onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
                LogUtil.logOutput(mContext, 2, "setFlagAB result=" + result);
                if (result != 0) {
                    return;
                }
                //UF-3000の場合のみ
                String deviceName = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_NAME", "UF-3000");
                if (deviceName.startsWith("UF-3000")) {
                    int antennaPolarization = 0;
                    LogUtil.logOutput(mContext, 2, "antennaPolarization val=" + antennaPolarization);
                    result = mLib.setAntennaPolarization(antennaPolarization, (resultCode, resultCodeExtended) ->
                            LogUtil.logOutput(mContext, 2, "setAntennaPolarization onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
                    LogUtil.logOutput(mContext, 2, "setAntennaPolarization result=" + result);
                    if (result != 0) {
                        return;
                    }
                }

                LogUtil.logOutput(mContext, 2, "Q値設定値書込み");
                String strDefQValue = mContext.getResources().getString(R.string.dft_value_inventory_q_value);
                String qValue = Util.getSharedPreferences(mContext, "SECTION_RFID", "INVENTORY_SIMPLE_Q_VALUE", strDefQValue);
                int qValueInt = RFIDCommonUtil.getQValue(mContext, qValue);
                LogUtil.logOutput(mContext, 2, "qValue=" + qValueInt);
                result = mLib.setQValue(qValueInt, (resultCode, resultCodeExtended) ->
                        LogUtil.logOutput(mContext, 2, "setQValue onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
            } else {
                LogUtil.logOutput(mContext, 2, "棚卸差異詰めモード");

                // 初期設定
                // SessionID設定値書込み
                LogUtil.logOutput(mContext, 2, "SessionID設定値書込み");
                int sessionID = 0;
                LogUtil.logOutput(mContext, 2, "sessionID val=" + sessionID);
                result = mLib.setSessionID(sessionID, (resultCode, resultCodeExtended) ->
                        LogUtil.logOutput(mContext, 2, "setSessionID onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
                LogUtil.logOutput(mContext, 2, "setSessionID result=" + result);
                if (result != 0) {
                    return;
                }

                int flag = 1;
                LogUtil.logOutput(mContext, 2, "flag val=" + flag);
                result = mLib.setFlagAB(flag, (resultCode, resultCodeExtended) ->
                        LogUtil.logOutput(mContext, 2, "setFlagAB onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
                LogUtil.logOutput(mContext, 2, "setFlagAB result=" + result);
                if (result != 0) {
                    return;
                }
                //UF-3000の場合のみ
                String deviceName = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_NAME", "UF-3000");
                if (deviceName.startsWith("UF-3000")) {
                    int antennaPolarization = 0;
                    LogUtil.logOutput(mContext, 2, "antennaPolarization val=" + antennaPolarization);
                    result = mLib.setAntennaPolarization(antennaPolarization, (resultCode, resultCodeExtended) ->
                            LogUtil.logOutput(mContext, 2, "setAntennaPolarization onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
                    LogUtil.logOutput(mContext, 2, "setAntennaPolarization result=" + result);
                    if (result != 0) {
                        return;
                    }
                }

                LogUtil.logOutput(mContext, 2, "Q値設定値書込み");
                String strDefQValue = mContext.getResources().getString(R.string.dft_value_inventory_q_value2);
                String qValue = Util.getSharedPreferences(mContext, "SECTION_RFID", "INVENTORY_SIMPLE_Q_VALUE", strDefQValue);
                int qValueInt = RFIDCommonUtil.getQValue(mContext, qValue);
                LogUtil.logOutput(mContext, 2, "qValue=" + qValueInt);
                result = mLib.setQValue(qValueInt, (resultCode, resultCodeExtended) ->
                        LogUtil.logOutput(mContext, 2, "setQValue onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
            }
            LogUtil.logOutput(mContext, 2, "setPower result=" + result);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /**
     * Stops reading and reports completion through the optional callback. If reading is not
     * active, the callback runs at once. Otherwise trigger monitoring is stopped in trigger modes,
     * and the library's stop callback clears mIsStartReadTags, runs the callback and refreshes the
     * animation and buttons. If the stop request itself returns non-zero, the callback runs
     * immediately and mIsStartReadTags is left as it was. isShowErrMsg only controls whether
     * failures show a dialog.
     */
    private void stopReadTags(boolean isShowErrMsg, MyCallback callback) {
        LogUtil.logOutput(mContext, 2, "リード停止処理開始");
        // Pending beeps are dropped as soon as a stop is requested.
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

        LogUtil.logOutput(mContext, 2, "check trigger mode and remove trigger callback start");
        if (triggerModeType == 1 || triggerModeType == 2) {
            mLib.stopMonitoringTriggerSwState(() -> {
                LogUtil.logOutput(mContext, 2, "stopMonitoringTriggerSwState callback");
                isTriggerOn = false;
                updateRadioWaveAnim();
            });
        }
        LogUtil.logOutput(mContext, 2, "check trigger mode and remove trigger callback end");
        int result = mLib.stopReadTags((resultCode, resultCodeExtended) -> {
            LogUtil.logOutput(mContext, 2, "stopReadTags callback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            if (resultCode != 0 && isShowErrMsg) {
                Util.showCustomAlertDialog(mContext,
                        getString(R.string.title_error),
                        getString(R.string.message_processfailed_stopReadTags),
                        null, null);
            }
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
                Util.showCustomAlertDialog(mContext,
                        getString(R.string.title_error),
                        getString(R.string.message_processfailed_stopReadTags),
                        null, null);
            }
            if (callback != null) {
                callback.done();
            }
            dismissProgress2();
        }
    }

    /**
     * Writes the session settings, then starts continuous reading with the data and error
     * handlers. A result other than 0 or 151 gets exactly one retry, and a second failure shows an
     * error and returns without marking reading active. Data events are enabled next. Only after
     * both succeed is reading marked active, trigger monitoring started in trigger modes and the
     * UI refreshed.
     */
    private void startReadTags() {
        // Adds the current per-row sums onto the two Check totals every time reading starts.
        for (int i = 0; i < mInventoryDataList.size(); i++) {
            if (mInventoryDataList.get(i).getLogicalStockCount() > 0) {
                totalReadLogicalStockCheck = totalReadLogicalStockCheck + mInventoryDataList.get(i).getReadCount();
                totalCountLogicalStockCheck = totalCountLogicalStockCheck + mInventoryDataList.get(i).getLogicalStockCount();
            }
        }
        writeConfigToDevice2();
        LogUtil.logOutput(mContext, 2, "RFID継続読取モード処理開始");
        // If reading is already active this only logs; the start request is still sent.
        if (mIsStartReadTags) {
            LogUtil.logOutput(mContext, 2, "already start read tag..");
        }

        String accessPassword = "00000000";
        String killPassword = "00000000";
        int memoryBank = -1;

        int result = mLib.startReadTags(
                accessPassword,
                killPassword,
                memoryBank,
                mDataEvent,
                mErrorEventInventory);

        LogUtil.logOutput(mContext, 2, "startReadTags result=" + result);
        // A first result of 151 is handled like success, so no retry is made.
        if ((result != 0) && (result != 151)) {
            result = mLib.startReadTags(accessPassword, killPassword, memoryBank, mDataEvent, mErrorEventInventory);
            if (result != 0) {
                Util.showCustomAlertDialog(mContext,
                        getString(R.string.title_error),
                        getString(R.string.message_processfailed_startReadTags),
                        null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_startReadTags));
                return;
            }
        }
        result = mLib.setDataEventEnabled(true);
        LogUtil.logOutput(mContext, 2, "setDataEventEnabled result=" + result);
        if (result != 0) {
            Util.showCustomAlertDialog(mContext,
                    getString(R.string.title_error),
                    getString(R.string.message_processfailed_setDataEventEnabled),
                    null, null);
            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDataEventEnabled));
            return;
        }

        mIsStartReadTags = true;
        LogUtil.logOutput(mContext, 2, "RFID読取モード読取開始成功");
        if (triggerModeType == 1 || triggerModeType == 2) {
            mLib.startMonitoringTriggerSwState(200, getmTriggerEventHandler,
                    (resultCode, resultCodeExtended) ->
                            LogUtil.logOutput(mContext, 0, "Trigger ErrorEventHandler onEvent resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended));
        }

        updateRadioWaveAnim();
        updateReadBtnState();

    }

    /**
     * Shows the stop button while reading and the start button otherwise. It is posted to the UI
     * thread because reader callbacks call it.
     */
    private void updateReadBtnState() {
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
     * Switches the reading animation and locked state on or off. The animation shows, back is
     * dimmed and disabled, and choose is disabled when reading in mode 3, when reading with the
     * toggle on in mode 2, or when reading with the trigger held in mode 1. Otherwise the pending
     * animation runnable is removed, mAnimFlag is reset to 1 and the buttons are restored. In the
     * trigger modes, an active choice mode is dropped when filterListRead is empty.
     */
    private void updateRadioWaveAnim() {
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "updateRadioWaveAnim start");
            if (triggerModeType == 3) {
                if (mIsStartReadTags) {
                    mImgRfid.setVisibility(View.VISIBLE);
                    mBtnReturn.setEnabled(false);
                    mBtnReturn.setAlpha(0.5f);
                    // The animation runnable is posted after 500 ms; the branches that end the
                    // animation remove it.
                    mIntervalHander.postDelayed(mIntervalRunn, 500);
                    mBtnChoose.setEnabled(false);
                    if (mIsChoiceMode) {
                        mListAdapter.disableCheckboxVisible(true);
                    }
                } else {
                    if ((mIntervalHander != null) && (mIntervalRunn != null)) {
                        mIntervalHander.removeCallbacks(mIntervalRunn);
                    }
                    mAnimFlag = 1;
                    mImgRfid.setVisibility(View.GONE);
                    mBtnReturn.setEnabled(true);
                    mBtnReturn.setAlpha(1.0f);
                    mBtnChoose.setEnabled(true);
                    if (mIsChoiceMode) {
                        mListAdapter.disableCheckboxVisible(false);
                    }
                }
            } else if (triggerModeType == 2 && isTriggerToggle && mIsStartReadTags) {
                mImgRfid.setVisibility(View.VISIBLE);
                mBtnReturn.setEnabled(false);
                mBtnReturn.setAlpha(0.5f);
                mIntervalHander.postDelayed(mIntervalRunn, 500);
                mBtnChoose.setEnabled(false);
                //選択モードを解除する
                if (mIsChoiceMode) {
                    if (filterListRead.size() == 0) {
                        mIsChoiceMode = false;
                        mListAdapter.setCheckboxVisible(false);
                        mListAdapter.notifyDataSetChanged();
                        mBtnChoose.setImageResource(R.drawable.new_btn_choose_stat);
                    }
                    mListAdapter.disableCheckboxVisible(true);
                }
            } else if (triggerModeType == 1 && isTriggerOn && mIsStartReadTags) {
                mImgRfid.setVisibility(View.VISIBLE);
                mBtnReturn.setEnabled(false);
                mBtnReturn.setAlpha(0.5f);
                mIntervalHander.postDelayed(mIntervalRunn, 500);
                mBtnChoose.setEnabled(false);
                //選択モードを解除する
                if (mIsChoiceMode) {
                    if (filterListRead.size() == 0) {
                        mIsChoiceMode = false;
                        mListAdapter.setCheckboxVisible(false);
                        mListAdapter.notifyDataSetChanged();
                        mBtnChoose.setImageResource(R.drawable.new_btn_choose_stat);
                    }
                    mListAdapter.disableCheckboxVisible(true);
                }
            } else {
                if ((mIntervalHander != null) && (mIntervalRunn != null)) {
                    mIntervalHander.removeCallbacks(mIntervalRunn);
                }
                mAnimFlag = 1;
                mImgRfid.setVisibility(View.GONE);
                mBtnReturn.setEnabled(true);
                mBtnReturn.setAlpha(1.0f);
                mBtnChoose.setEnabled(true);
                if (mIsChoiceMode) {
                    mListAdapter.disableCheckboxVisible(false);
                }
            }
            LogUtil.logOutput(mContext, 2, "updateRadioWaveAnim end");
        });
    }

    /**
     * Posted to the UI thread because the trigger-mode callback on the reader side calls it.
     */
    private void enableStartStopBtn() {
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "enableStartStopBtn start");
            mBtnReadStart.setEnabled(true);
            mBtnReadStop.setEnabled(true);
            LogUtil.logOutput(mContext, 2, "enableStartStopBtn stop");
        });
    }

    /**
     * Changes only the enabled state, not visibility; it is called from onStart, from device
     * callbacks and before opening the detail screen.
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
     * サウンド再生スレッド
     */
    private class SoundThread extends Thread {
        /**
         * スレッド実行
         */
        @Override
        public void run() {
            // Polls the queue every 100 ms until isShutdownThread is set, playing at most one
            // sound per poll; an error entry plays the error sound. If reading has stopped, the
            // whole queue is cleared instead of playing.
            LogUtil.logOutput(mContext, 2, "SoundThread start");
            while (!isShutdownThread) {
                if (mSoundQueues.size() > 0) {
                    SoundQueue sound = mSoundQueues.poll();
                    if (sound != null) {
                        if (!mIsStartReadTags) {
                            mSoundQueues.clear();
                        } else {
                            if (!sound.isError()) {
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
                    // do nothing.
                    e.printStackTrace();
                }
            }
            LogUtil.logOutput(mContext, 2, "SoundThread end");
        }
    }

    /**
     * Connects to or configures the reader on a new thread so the UI thread is not blocked. It
     * first waits up to 10 × 500 ms = 5 s while neither getConnectionState nor getState returns 1.
     * If the reader is connected and enabled, settings are written and the trigger mode is
     * requested. Otherwise a UF-3000 with a USB device connects over USB, a UF-3000 without one
     * shows error 204, and any other device connects to a paired Bluetooth address. A failure to
     * list or find paired devices throws to the catch, which only logs.
     */
    private void deviceConnect() {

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
                        int[] triggerSwStateMut = new int[1];
                        // Mode 3 enables the buttons. Mode 2 clears the toggle and starts reading
                        // unless the detail screen was opened during a trigger session, and resets
                        // checkStartDetail either way. Any other value becomes mode 1 and starts
                        // reading.
                        mLib.getTriggerSwMode((triggerSwMode, resultCode, resultCodeExtended) ->{
                            triggerSwStateMut[0] = triggerSwMode;
                            if (triggerSwStateMut[0] == 3) {
                                triggerModeType = 3;
                                enableStartStopBtn();
                            } else if (triggerSwStateMut[0] == 2) {
                                if (!checkStartDetail){
                                    isTriggerToggle = false;
                                    triggerModeType = 2;
                                    disableStartStopBtn();
                                    startReadTags();
                                }
                                checkStartDetail =false;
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
                        // Only the first paired address in the list is used.
                        mConnectedString = mAdressArray.get(0);
                    }
                    deviceConnect(mConnectedString, mRFIDConnectedCallback);
                }
            } catch (Exception e) {
                LogUtil.logOutput(mContext, 0, "deviceConnectエラー");
                LogUtil.logOutput(mContext, 0, e.getMessage());
            }
        }
        ).start();
    }

    /**
     * Handles one batch of tag reports keyed by EPC. A tag counts only if it is expected, not yet
     * counted and has an item code. In choice mode with a non-empty filterListRead it must also
     * match a selected item, and non-matching tags stay uncounted so they can count later. A new
     * item gets a row with readCount 1 in mInventoryDataList and the list. A known item gets the
     * EPC appended, its readCount raised and its row swapped to the top. Each counted tag raises
     * totalReadLogicalStock and mReadCount by one and queues one sound.
     */
    private final DataEventHandler mDataEvent = new DataEventHandler() {
        @Override
        public void onEvent(HashMap<String, TagPack> hashMap) {
            if (mSoundQueues.size() > 0) {
                mSoundQueues.clear();
            }
            // Batches that arrive before loading finishes are dropped, but data events are still
            // re-enabled, as on the normal exit.
            if (!mInitializedDoneFlag) {
                LogUtil.logOutput(mContext, 2, "initializing now, so ignore reading epc.");
                mLib.setDataEventEnabled(true);
                return;
            }
            for (Map.Entry<String, TagPack> map : hashMap.entrySet()) {
                String epc = map.getKey();
                // Tags outside mEpcLogicalStock are never counted here, so only expected EPCs
                // change the totals.
                if (mEpcLogicalStock.containsKey(epc) && !mReadEpcHash.containsKey(epc)) {
                    String itemCode = epcConverter.epc2JanCode(epc);
                    if (itemCode == null) {
                        continue;
                    }
                    InventoryEpcItems eItems = new InventoryEpcItems();
                    eItems.setItemCode(itemCode);
                    eItems.setEpcCode(epc);
                    eItems.setSendFlag(true);
                   ItemMasterItems itemMaster = DAOItemMaster.getItemMaster(mContext, mBaseCode, itemCode);
                    if (itemMaster != null && itemMaster.getManageCode() != null) {
                        eItems.setManageCode(itemMaster.getManageCode());
                    } else {
                        eItems.setManageCode("JAN: " + itemCode);
                    }

                    boolean mValueExistsKey = false;

                    if (filterListRead.size() > 0 && mIsChoiceMode) {
                        for (InventoryData inventoryData : filterListRead) {
                            if (inventoryData.getItemCode().equals(itemCode)) {
                                mValueExistsKey = true;
                                break;
                            }
                        }
                        if (!mValueExistsKey) {
                            continue;
                        }
                    }
                    // The EPC is marked as read before the row update, so the same tag in a later
                    // batch is skipped.
                    mReadEpcHash.put(epc, itemCode);

                    if (!mReadDataTable.containsKey(itemCode)) {
                        InventoryData data = new InventoryData();
                        data.itemName = DAOMasterUpdate.getItemName(SimpleInventoryReadActivity.this, itemCode);
                        data.itemCode = itemCode;
                        data.manageCode = eItems.manageCode;
                        data.epcItemsList = new ArrayList<>();
                        data.epcItemsList.add(eItems);
                        data.readCount = 1;

                        mReadDataTable.put(itemCode, data);

                        mInventoryDataList.add(data);
                        if (mApp.getSimpleInventoryDataListTheoretical().containsKey(itemCode)) {
                            mApp.getSimpleInventoryDataListTheoretical().put(itemCode, data);
                        }

                        // The list and label updates, including the counter increment, run in a
                        // posted UI-thread runnable, while the row objects are changed on the
                        // calling thread.
                        runOnUiThread(() -> {
                            mListAdapter.addInventoryData(data, mIsShowAll, true);
                            totalReadLogicalStock=totalReadLogicalStock+1;
                                if(checkTheoryPercent){
                                    countTotal();
                                } else{
                                    String text =   totalReadLogicalStock + "/" + totalCountLogicalStock;
                                    mTvTotalReadCount.setText(text);
                                }
                        });

                    } else {
                        InventoryData inventoryData = mReadDataTable.get(itemCode);
                        if (inventoryData == null) {//読取済みの品番が表示リストにない場合、次のepcを処理する
                            continue;
                        }
                        inventoryData.epcItemsList.add(eItems);
                        inventoryData.readCount = inventoryData.getReadCount() + 1;

                        runOnUiThread(() -> {
                            if (!mIsShowAll)
                                mListAdapter.removeData();
                            // The read item is swapped with position 0 of the adapter's list, so
                            // the former top row takes its place. For example, rows [A, B, C] with
                            // C read become [C, B, A].
                            for (int index = 0; index < mListAdapter.getListSwap().size(); index++) {
                                if (mListAdapter.getListSwap().get(index).getItemCode().equals(itemCode)) {//読取済み品番はItemListの最上段に移動させる。
                                    Collections.swap(mListAdapter.getListSwap(), index, 0);
                                    break;
                                }
                            }
                            mListAdapter.notifyDataSetChanged();
                            totalReadLogicalStock=totalReadLogicalStock+1;
                           if(checkTheoryPercent){
                               countTotal();
                           } else{
                               String text =   totalReadLogicalStock + "/" + totalCountLogicalStock;
                               mTvTotalReadCount.setText(text);
                           }
                        });
                        if (mApp.getSimpleInventoryDataListTheoretical().containsKey(itemCode)) {
                            mApp.getSimpleInventoryDataListTheoretical().put(itemCode, inventoryData);
                        }
                    }


                    mReadCount++;

                    // サウンド再生制御に対してキューイングを行う。
                    if (!mSoundQueues.offer(new SoundQueue())) {
                        LogUtil.logOutput(mContext, 0, "sound queuing failed.");
                    }

                    updateView();

                }
            }
            mLib.setDataEventEnabled(true);
        }
    };

    /**
     * Stores densityDpi in dpi; the pixel width and height are read into locals only.
     */
    private void getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        dpi = getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * State 1 marks the trigger as pressed and flips isTriggerToggle, so two presses in mode 2 go
     * false → true → false. Any other state only clears isTriggerOn and does not refresh the
     * animation.
     */
    protected final TriggerEventHandler getmTriggerEventHandler = triggerSwState -> {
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
     * In trigger modes an error clears both trigger flags and refreshes the animation. Errors with
     * resultCode 0, or with extended code 19, 21 or 65, are not logged.
     */
    protected final ErrorEventHandler mErrorEventInventory = (resultCode, resultCodeExtended) -> {
        if (triggerModeType == 1 || triggerModeType == 2) {
            isTriggerOn = false;
            isTriggerToggle = false;

            updateRadioWaveAnim();
        }
        if (resultCode != 0
                && resultCodeExtended != 19
                && resultCodeExtended != 21
                && resultCodeExtended != 65) {
            LogUtil.logOutput(mContext, 1, "ErrorEvent resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
        }
    };

    /**
     * RFIDデバイスが接続された時に呼び出される。
     */
    final RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {
        // After a new connection, writes the settings and applies the reported trigger mode as
        // deviceConnect does, except that mode 2 always starts reading here without checking
        // checkStartDetail.
        @Override
        public void onConnected() {
            LogUtil.logOutput(mContext, 2, "デバイス接続完了");
            writeConfigToDevice();
            int[] triggerSwStateMut = new int[1];
            mLib.getTriggerSwMode((triggerSwMode, resultCode, resultCodeExtended) ->{
                triggerSwStateMut[0] = triggerSwMode;
                if (triggerSwStateMut[0] == 3) {
                    triggerModeType = 3;
                    // トリガーボタンは押されていないので、ボタンを有効化する。
                    enableStartStopBtn();
                } else if (triggerSwStateMut[0] == 2) {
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
     * Runs the save on a worker thread and reports to an AsyncCallback: preExecute before,
     * postExecute with the success flag after, and postCancel on cancellation. AsyncTask runs
     * these pre and post hooks on the UI thread.
     */
    public class AsyncSaveInventoryDataTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * 簡易棚卸データをファイルに保存するAsyncTask。
         */
        private final Context mContext;
        private final AsyncCallback mCallback;
        private final String mProcName;

        public AsyncSaveInventoryDataTask(Context context,
                                          String procName,
                                          AsyncCallback callback){
            mContext = context;
            mCallback = callback;
            mProcName = procName;
        }
        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onPreExecute start");
            if (mCallback != null) {
                mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onPreExecute end");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] doInBackground start");

            // Old temp files for this location and sublocation are removed first, so only the new
            // file remains.
            deleteFileSaveTemp();

            //一時保存
            StringBuilder inventoryList = new StringBuilder();
            // Every counted EPC is followed by "HASNOH"; for example, keys e1 and e2 give
            // "e1HASNOHe2HASNOH" in Hashtable iteration order. readFromFile and split undo this on
            // load.
            for (String s : mReadEpcHash.keySet()) {
                if (inventoryList.toString().equals("")) {
                    inventoryList = new StringBuilder(s + "HASNOH");
                } else
                    inventoryList.append(s).append("HASNOH");
            }
            // result becomes true only when writing fails, because writeToFile returns true on
            // failure, and the task returns its negation. With no counted EPCs no file is written
            // and success is still reported.
            boolean result = false;
            if (!inventoryList.toString().equals("")) {
                String location = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
                Date date = new Date();
                SimpleDateFormat d = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String strDate = d.format(date);
                // The server stamp is used only when time sync is on and a value was fetched;
                // otherwise the device clock stamps the name.
                if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)
                        && formatTimeServerSaveInventoryData.length() > 0) {
                    strDate = formatTimeServerSaveInventoryData;
                }

                if (writeToFile(location + "_" + mSublocationCode + "_" + strDate + "_Simpl-Inventory.txt", inventoryList.toString())) {
                    LogUtil.logOutput(mContext, 0, "failed saving epc data");
                    result = true;
                }
            }
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] doInBackground end");
            return !result;
        }

        @Override
        protected void onCancelled() {
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onCancelled start");
            if (mCallback != null) {
                mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onCancelled end");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onPostExecute start");
            if (mCallback != null) {
                mCallback.postExecute(result);
            }
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onPostExecute end");
        }
    }
    /**
     * Deletes files in the temp folder whose names have fewer than five underscore-separated parts
     * and start with this location and sublocation. Objects.requireNonNull throws
     * NullPointerException if listFiles returns null, as it does for a missing folder.
     */
    private void deleteFileSaveTemp() {
        //一時保存ファイル消去
        File[] fileSaveList = new File(mApp.getSaveFileSimpleInventoryRead()).listFiles();
        String location = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        for (int i = 0; i < Objects.requireNonNull(fileSaveList).length; i++) {
            String fileName = fileSaveList[i].getName();
            String[] temp = fileName.split("_");
            if (temp.length < 5) {
                if (temp[0].equals(location)&&temp[1].equals(""+mSublocationCode)) {
                    File file = new File(fileSaveList[i].getPath());

                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    }
    /**
     * Returns true when writing failed and false on success. The file is opened in append mode;
     * doInBackground deletes matching files first, so the write starts a new file.
     */
    private boolean writeToFile(String fileName, String data) {
        File file = new File(mApp.getSaveFileSimpleInventoryRead(), fileName);
        try {
            file.createNewFile();
            FileOutputStream fileOut = new FileOutputStream(file, true);
            fileOut.write(data.getBytes());
            fileOut.flush();
            fileOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Reads the file at the given path and returns its lines joined without separators, or "" when
     * the file is missing or cannot be read.
     */
    private String readFromFile(String data) {

        String ret;
        try {
            InputStream inputStream = new FileInputStream(data);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;
            StringBuilder stringBuilder = new StringBuilder();
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            inputStream.close();
            ret = stringBuilder.toString();

            return ret;

        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e);
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e);
        }

        return "";
    }
    /**
     * Implemented in initView and handed to the adapter. resultCheck receives the list that
     * becomes filterListRead, and sendItemDetail opens the detail screen for an item code.
     */
    public interface ListChangedCallback {
        void resultCheck(List<InventoryData> list);

        void sendItemDetail(Context context, String ItemCode);
    }
    /**
     * Callbacks for AsyncSaveInventoryDataTask; postExecute receives true when the save succeeded.
     */
    public interface AsyncCallback {
        void preExecute();

        void postCancel();

        void postExecute(boolean result);
    }
}
