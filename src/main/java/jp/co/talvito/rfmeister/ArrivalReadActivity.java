/*
 * Runs the arrival-reading screen. It takes a selected shipment, its expected rows and an expected
 * EPC map from the launching intent, connects to the RFID reader, writes reader settings and
 * starts continuous reads. Each data event turns EPCs into JAN-keyed rows in mReadDataTable and
 * mArrivalDataList and records accepted EPCs in mReadEpcHash. It then updates the list adapter and
 * counter on the UI thread and queues a beep for SoundThread. On confirm it may first fetch server
 * time, then writes mReadEpcHash's keys to a text file and, with auto-send on, posts them as SOAP
 * in chunks of 1000. Reading is stopped before leaving, sending or opening the detail screen.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import jp.co.talvito.rfmeister.adapter.ArrivalReadItemListAdapter;
import jp.co.talvito.rfmeister.common.AsyncHttpPostGetTimeServer;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.RFIDCommonUtil;
import jp.co.talvito.rfmeister.common.RFIDConnectedCallBack;
import jp.co.talvito.rfmeister.common.SoundQueue;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.ArrivalDataItems;
import jp.co.talvito.rfmeister.data.ArrivalDataSelect;
import jp.co.talvito.rfmeister.data.ArrivalEpcItems;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;
import jp.co.talvito.rfmeister.data.ItemMasterItems;
import jp.co.talvito.rfmeister.data.LocationMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Screen activity that also acts as the listener for device disconnect and online-reconnect
 * notices; it owns the read state of one arrival session, kept only in this instance's fields.
 */
public class ArrivalReadActivity extends RFIDBaseActivity implements NotifyForActivityInterface {

    /**
     * Media type of the SOAP envelope body built in AsyncHttpPostTaskSendEpcList; the same text is
     * also sent there as the Content-Type header.
     */
    public static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

    /**
     * Base code fetched once in onCreate and passed to every DAOItemMaster.getItemMaster lookup
     * made while tags are being read.
     */
    long mBaseCode;

    /*------------------------------------------------------------------*/
    // ローカル変数
    /*------------------------------------------------------------------*/
    ArrivalDataSelect dataArrivalSelect;
    /**
     * Target location from the intent extra "data"; only its name is shown, and when it is absent
     * the target label reads データなし instead.
     */
    LocationMasterItems dataLocation;

    /**
     * Created in onCreate before initView, which already uses it to build the title from the
     * container string; the data event uses it to turn each EPC into a JAN code.
     */
    private EpcConverter epcConverter;
    private ImageButton mBtnReadStart; // 読取開始ボタン
    private ImageButton mBtnReadStop; // 読取停止ボタン
    private ImageButton mBtnOutPut; // 中断ボタン
    private ImageButton mBtnConfirm; // 読取終了ボタン
    /**
     * Beep requests shared between the reader's data event, which adds them, and SoundThread,
     * which takes them; a concurrent deque because the two run on different threads. It is emptied
     * at the start of each data event and in stopReadTags, so stale requests are not played.
     */
    private ConcurrentLinkedDeque<SoundQueue> mSoundQueues; // サウンドキュー
    private SoundThread mSoundThread; // サウンド制御スレッド
    /**
     * Stop signal for SoundThread: onStop sets it and joins, onStart sets it back to false after
     * starting a new thread; volatile so the loop sees a write made on the UI thread.
     */
    private volatile boolean isShutdownThread = false;
    /**
     * Request code for the item detail screen; onActivityResult checks only the result code, not
     * this value.
     */
    private final int mListActivityReqId = 1;
    /**
     * Every EPC accepted in this session mapped to its JAN code. Its key set is exactly what the
     * save tasks write to the file and what sendData tests for emptiness; in container mode the
     * container string is also stored here, with an empty value.
     */
    private final Hashtable<String, String> mReadEpcHash = new Hashtable<>();   // 読取タグを保持
    /**
     * Expected EPCs mapped to JAN codes, replaced from the intent when a shipment was selected.
     * The plain EPC path looks keys up with epc.toUpperCase(), so keys are expected in upper case;
     * container mode walks through all of them.
     */
    private HashMap<String, String> epcCheckRead = new HashMap<>();
    /**
     * Rows handed in by the intent; initView sums their stock and read counts and indexes them in
     * mReadDataTable, and rows for JAN codes first seen while reading are appended here.
     */
    private List<ArrivalDataItems> mArrivalDataList = new ArrayList<>();
    public float dpi = 0;
    /**
     * Reader trigger mode as reported by getTriggerSwMode: 1 is trigger, 2 is toggle, 3 is the
     * mode in which the on-screen start and stop buttons drive reading. It starts at 3 and is
     * rewritten from reader callbacks, hence volatile.
     */
    protected volatile int triggerModeType = 3;
    /**
     * Flipped on every trigger press, so in toggle mode it is true between one press and the next;
     * cleared on error events in trigger modes and on disconnect.
     */
    protected volatile boolean isTriggerToggle = false;
    /**
     * Read once in onCreate; decides whether sendData saves and then sends, or only saves the EPC
     * file.
     */
    boolean autoSend = false;
    /**
     * Set when the detail screen is opened while the trigger is active; deviceConnect then skips
     * its automatic start in toggle mode once and clears it, so returning does not flip the
     * reading state.
     */
    boolean checkStartDetail = false;

    /*------------------------------------------------------------------*/
    // onCreate
    /*------------------------------------------------------------------*/
    // アプリ起動の最初に１度だけ動作する処理、初期画面はここで展開
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        LogUtil.logOutput(this, 2, "onCreate処理開始");

        // Created before anything else, so the queue exists by the time onStart starts SoundThread
        // and the reader begins delivering data events.
        mSoundQueues = new ConcurrentLinkedDeque<>();

        // 画面表示
        setContentView(R.layout.activity_arrival_read);

        // get screen size
        // 画面上の横、縦の解像度を取得
        getScreenSize();
        // Auto-send defaults to false when the preference has never been set.
        autoSend = Util.getBooleanSharedPreferences(ArrivalReadActivity.this,
                "SECTION_RFID", "KEY_AUTO_SEND", false);
        // convert epc
        epcConverter = new EpcConverter(mContext);

        if (getIntent() == null)
        {
            LogUtil.logOutput(this, 0, "intent data does not exist.");
            Util.showCustomAlertDialog(this,
                    getString(R.string.title_error),
                    getString(R.string.err_inventory_msg_001),
                    null, null);
        } else {
            dataArrivalSelect = (ArrivalDataSelect) getIntent().getSerializableExtra("data_arrival_select");
            // The other extras are read only when a selection is present. Without one,
            // mArrivalDataList and epcCheckRead stay empty, totalCountLogicalStock stays 0, and
            // reading runs in the mode that accepts any EPC convertible to a JAN code and saves a
            // NoArrival file.
            if(dataArrivalSelect != null)
            {
                dataLocation = (LocationMasterItems) getIntent().getSerializableExtra("data");
                mArrivalDataList = (List<ArrivalDataItems>) getIntent().getSerializableExtra("data_list_epc");
                epcCheckRead = (HashMap<String, String>) getIntent().getSerializableExtra("data_epc_check");
            }
        }

        // Must be set before any data event, because the item master lookup in mDataEvent uses it;
        // reading only begins after onStart connects the reader.
        mBaseCode = getBaseCode();

        ((MainApplication)getApplication()).setArrivalDataHash(mReadDataTable);

        // 画面部品初期化
        initView();

        updateView();

        LogUtil.logOutput(this, 2, "onCreate処理終了");
    }

    /**
     * Shows read/expected, for example 1/5, when expected stock is above zero, and only the read
     * count otherwise.
     */
    private TextView mTvTotalReadCount = null; // 総read数
    /**
     * Counts EPCs accepted into new or updated rows in this session; the back button finishes
     * without asking only while it is 0. Rows seeded from the intent do not add to it.
     */
    private int mReadCount = 0; // read数

    /**
     * True while the trigger switch reports state 1; trigger mode 1 uses it to show the reading
     * animation, and the detail callback checks it before leaving.
     */
    private volatile boolean isTriggerOn = false;

    /**
     * Trigger switch events from the monitoring started in startReadTags. A press sets isTriggerOn
     * and flips isTriggerToggle, then refreshes the animation and back button; a release only
     * clears isTriggerOn and leaves the display for the next refresh.
     */
    protected final TriggerEventHandler getmTriggerEventHandler = new TriggerEventHandler() {
        @Override
        public void onEvent(int triggerSwState) {
            LogUtil.logOutput(mContext, 2, "TriggerEventHandler onEvent triggerSwState=" + triggerSwState);
            Log.e("onEvent", "TriggerEventHandler " + triggerSwState);
            if (triggerSwState == 1) {
                isTriggerOn = true;
                // トグル状態を反転する
                isTriggerToggle ^= true;
                updateRadioWaveAnim();
            } else {
                isTriggerOn = false;
            }
        }
    };
    /**
     * Set once the container tag has been seen in container mode; afterwards every data event in
     * that mode only logs, so the expected EPC list is marked read a single time.
     */
    boolean firstSSCC = false;

    /**
     * Error events during reading. In trigger modes any event first resets both trigger flags and
     * hides the animation; for a non-zero result, extended codes 19, 21 and 65 return without
     * logging and every other code is written to the log.
     */
    protected final ErrorEventHandler mErrorEventInventory = (resultCode, resultCodeExtended) -> {
        if (triggerModeType == 1 || triggerModeType == 2) {
            isTriggerOn = false;
            isTriggerToggle = false;
            updateRadioWaveAnim();
        }
        if (resultCode != 0) {
            if (resultCodeExtended == 19
                    || resultCodeExtended == 21
                    || resultCodeExtended == 65)
                return;
            LogUtil.logOutput(mContext, 1, "ErrorEvent resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
        }
    };

    /**
     * JAN code to aggregated row; seeded by initView with the intent's rows, so a read of a known
     * JAN updates that row instead of adding a second one.
     */
    private volatile Hashtable<String, ArrivalDataItems> mReadDataTable = new Hashtable<>();// 読み取り集計済みのデータを格納
    /*------------------------------------------------------------------*/
    // データ受信処理
    /*------------------------------------------------------------------*/
    private ArrivalReadItemListAdapter mListAdapter = null; // アダプタ
    /**
     * Server time in yyyyMMddHHmmss form, set by the time fetch; the save tasks put it in the file
     * name only when time sync is on and it is not empty, and use the device clock otherwise.
     */
    private String formatTimeServerSaveData = "";
    /**
     * Server time in the send format, used as UpdateDate and ReadDate of every chunk when time
     * sync is on and the value is not empty.
     */
    private String formatTimeServerSendData = "";
    /**
     * Read total shown in the counter; starts as the sum of the intent rows' read counts and is
     * incremented only inside the UI-thread runnables, once per accepted EPC.
     */
    private Integer totalReadLogicalStock = 0;
    /**
     * Sum of expected stock over the intent rows. Above zero the screen works against
     * expectations: only EPCs in epcCheckRead are accepted, matching EPC entries are flagged
     * checked, and the file is tagged Arrival. At zero any JAN-convertible EPC is accepted,
     * repeats within a row are skipped, and the file is tagged NoArrival.
     */
    private Integer totalCountLogicalStock = 0;
    /**
     * Path of the last file written by writeToFileSend; the auto-send path reads its name back to
     * choose the API and its parameters.
     */
    private String filePathEPC = "";

    /**
     * Reader data event, called with a batch of tags keyed by EPC. With a container string it
     * waits for that container tag and then marks every expected EPC as read; without one it
     * handles each new EPC itself. Row objects change on this thread, while screen changes are
     * posted to the UI thread.
     */
    private final DataEventHandler mDataEvent = new DataEventHandler() {
        // タグ読取時に呼び出される
        @Override
        public void onEvent(HashMap<String, jp.co.talvito.model.TagPack> tagMap) {
            // Drops beeps still queued from earlier batches, so at most the current batch's
            // requests are played.
            if (mSoundQueues.size() > 0) {
                mSoundQueues.clear();
            }

            // SSCC + EPC
            if (dataArrivalSelect != null && dataArrivalSelect.getContainerHexstr() != null && dataArrivalSelect.getContainerHexstr().length() > 0) {
                if (firstSSCC)
                    Log.e("firstSSCC", "firstSSCC");
                else if (tagMap.containsKey(dataArrivalSelect.getContainerHexstr().toLowerCase(Locale.ROOT))) {
                    firstSSCC = true;
                    // The container goes into mReadEpcHash with an empty JAN, so it counts toward
                    // the emptiness check in sendData and is written out with the other EPCs.
                    mReadEpcHash.put(dataArrivalSelect.getContainerHexstr(), "");
                    // Marks every expected EPC as read without its own tag being seen. Example:
                    // epcCheckRead {E1→J1, E2→J1, E3→J2} with J1 already a row: E1 and E2 update
                    // J1 (readCount +2), E3 creates a J2 row with readCount 1, and the counter
                    // rises by 3.
                    for (Map.Entry<String, String> entry : epcCheckRead.entrySet()) {
                        String epc = entry.getKey();
                        String jan = entry.getValue();
                        boolean isTagAlreadyRead = mReadEpcHash.containsKey(epc);

                        // EPCs already recorded and entries with no JAN code are skipped.
                        if (!isTagAlreadyRead && jan != null) {
                            ArrivalEpcItems epcItems = new ArrivalEpcItems();
                            epcItems.setItemCode(jan);
                            epcItems.setEpcCode(epc);
                            epcItems.setSendFlag(false);
                            // Read MasterItem
                            ItemMasterItems itemMasterReturn = DAOItemMaster.getItemMaster(mContext, mBaseCode, jan);
                            if (itemMasterReturn != null && itemMasterReturn.getManageCode() != null) {
                                epcItems.setManageCode(itemMasterReturn.getManageCode());
                            } else {
                                epcItems.setManageCode("JAN: " + jan);
                            }

                            // Recorded before the row is touched, so an EPC later skipped by the
                            // repeat check below still stays in mReadEpcHash and in the saved
                            // file.
                            mReadEpcHash.put(epc, jan);

                            // A new JAN gets a row whose EPC list holds this one EPC and whose
                            // readCount starts at 1; it is added to the table, to mArrivalDataList
                            // and, on the UI thread, to the adapter.
                            if (!mReadDataTable.containsKey(jan)) {
                                ArrivalDataItems tableData = new ArrivalDataItems();
                                tableData.itemName = DAOMasterUpdate.getItemName(ArrivalReadActivity.this, jan);
                                tableData.itemCode = jan;
                                tableData.manageCode = epcItems.manageCode;
                                tableData.epcItemsList = new ArrayList<>();
                                tableData.epcItemsList.add(epcItems);
                                tableData.readCount = 1;

                                mReadDataTable.put(jan, tableData);

                                mArrivalDataList.add(tableData);

                                // Adapter and counter are UI objects, so they change only in
                                // posted runnables; totalReadLogicalStock is also changed only in
                                // these runnables, which keeps its updates on one thread.
                                runOnUiThread(() -> {
                                    // 追加
                                    mListAdapter.addArrivalData(tableData, true); // エントリの追加

                                    totalReadLogicalStock++;
                                    String totalStock = totalReadLogicalStock + "/" + totalCountLogicalStock;
                                    if (totalCountLogicalStock > 0) {
                                        mTvTotalReadCount.setText(totalStock);
                                    } else {
                                        mTvTotalReadCount.setText("" + totalReadLogicalStock);
                                    }
                                });
                            } else {
                                ArrivalDataItems tableData = mReadDataTable.get(jan);
                                // A null row skips this EPC without counting it or queueing a
                                // sound.
                                if (tableData == null) {
                                    continue;
                                }

                                // Without expectations, an EPC already in the row's list is
                                // skipped through continue, with no count or screen update, and a
                                // new one is appended. With expectations the matching EPC entry is
                                // flagged checkRead; if none matches nothing is flagged, but
                                // readCount still rises.
                                if (totalCountLogicalStock <= 0) {
                                    boolean check = false;
                                    for (int i = 0; i <= tableData.getEpcItemsList().size() - 1; i++) {
                                        if (tableData.getEpcItemsList().get(i).getEpcCode().equalsIgnoreCase(epcItems.getEpcCode())) {
                                            check = true;
                                            break;
                                        }
                                    }
                                    if (check) {
                                        continue;
                                    }
                                    tableData.epcItemsList.add(epcItems);
                                } else {
                                    for (int i = 0; i <= tableData.getEpcItemsList().size() - 1; i++) {
                                        if (tableData.getEpcItemsList().get(i).getEpcCode().equalsIgnoreCase(epcItems.getEpcCode())) {
                                            tableData.getEpcItemsList().get(i).setCheckRead(true);
                                            break;
                                        }
                                    }
                                }
                                // readCount is changed here on the reader thread; the posted
                                // runnable only reorders and redraws.
                                tableData.readCount = tableData.getReadCount() + 1;

                                // Moves the row for this JAN to position 0 of the adapter's list
                                // and redraws; if the JAN is not in that list nothing moves, but
                                // the list is still refreshed and the counter still rises.
                                runOnUiThread(() -> {
                                    // 更新
                                    for (int i = 0; i < mListAdapter.getListSwap().size(); i++) {
                                        if (mListAdapter.getListSwap().get(i).getItemCode().equals(jan)) {
                                            mListAdapter.getListSwap().remove(i);
                                            mListAdapter.getListSwap().add(0, tableData); // 一番上に移動する
                                            break;
                                        }
                                    }
                                    mListAdapter.notifyDataSetChanged(); // リスト更新を通知

                                    totalReadLogicalStock++;
                                    String totalStock = totalReadLogicalStock + "/" + totalCountLogicalStock;
                                    if (totalCountLogicalStock > 0) {
                                        mTvTotalReadCount.setText(totalStock);
                                    } else {
                                        mTvTotalReadCount.setText("" + totalReadLogicalStock);
                                    }

                                });
                            }
                            // Counted once per expected EPC taken over, after either the new-row
                            // or the update path.
                            mReadCount += 1;
                        }
                    }
                    // One beep request for the whole container event, not one per EPC; a failed
                    // offer is only logged.
                    if (!mSoundQueues.offer(new SoundQueue())) {
                        LogUtil.logOutput(ArrivalReadActivity.this.mContext, 0, "sound queuing failed.");
                    }

                    updateView();
                }
            }
            // EPC
            else {
                // Plain EPC mode: every tag in the batch not yet in mReadEpcHash is examined, so
                // repeated reads of an accepted tag never change counts.
                for (Map.Entry<String, TagPack> entry : tagMap.entrySet()) {
                    String epc = entry.getKey();
                    boolean isTagAlreadyRead = mReadEpcHash.containsKey(epc);

                    if (!isTagAlreadyRead) {
                        if(!firstSSCC && dataArrivalSelect != null && dataArrivalSelect.getContainerHexstr() != null && dataArrivalSelect.getContainerHexstr().length() > 0)
                        {
                            if(dataArrivalSelect.getContainerHexstr().equalsIgnoreCase(epc))
                                firstSSCC = true;
                            if (!firstSSCC)
                                continue;
                        }
                        // EPCs the converter cannot map to a JAN code (null) are dropped and not
                        // remembered, so they are converted again in later batches.
                        String jan = epcConverter.epc2JanCode(epc);
                        if (jan != null) {
                            // Acceptance rule: any JAN-convertible EPC when nothing is expected;
                            // otherwise only EPCs whose upper-case form is a key of epcCheckRead.
                            // Example: with expected stock 5, tag abc1 is accepted only if ABC1 is
                            // in the map; a rejected tag is not stored and is tested again in the
                            // next batch.
                            if (totalCountLogicalStock <= 0 || epcCheckRead.containsKey(epc.toUpperCase())) {
                                ArrivalEpcItems epcItems = new ArrivalEpcItems();
                                epcItems.setItemCode(jan);
                                epcItems.setEpcCode(epc);
                                epcItems.setSendFlag(false);
                                // Read MasterItem
                                ItemMasterItems itemMasterReturn = DAOItemMaster.getItemMaster(mContext, mBaseCode, jan);
                                if (itemMasterReturn != null && itemMasterReturn.getManageCode() != null) {
                                    epcItems.setManageCode(itemMasterReturn.getManageCode());
                                } else {
                                    epcItems.setManageCode("JAN: " + jan);
                                }

                                // Check is contain SSCC
                                if(dataArrivalSelect == null || dataArrivalSelect.getContainerHexstr() == null
                                        || dataArrivalSelect.getContainerHexstr().length() <= 0
                                        || !dataArrivalSelect.getContainerHexstr().equalsIgnoreCase(epc))
                                    mReadEpcHash.put(epc, jan);

                                if (!mReadDataTable.containsKey(jan)) {
                                    ArrivalDataItems tableData = new ArrivalDataItems();
                                    tableData.itemName = DAOMasterUpdate.getItemName(ArrivalReadActivity.this, jan);
                                    tableData.itemCode = jan;
                                    tableData.manageCode = epcItems.manageCode;
                                    tableData.epcItemsList = new ArrayList<>();
                                    tableData.epcItemsList.add(epcItems);
                                    tableData.readCount = 1;

                                    mReadDataTable.put(jan, tableData);

                                    mArrivalDataList.add(tableData);

                                    runOnUiThread(() -> {
                                        // 追加
                                        mListAdapter.addArrivalData(tableData, true); // エントリの追加

                                        totalReadLogicalStock++;
                                        String totalStock = totalReadLogicalStock + "/" + totalCountLogicalStock;
                                        if (totalCountLogicalStock > 0) {
                                            mTvTotalReadCount.setText(totalStock);
                                        } else {
                                            mTvTotalReadCount.setText("" + totalReadLogicalStock);
                                        }
                                    });
                                } else {
                                    ArrivalDataItems tableData = mReadDataTable.get(jan);
                                    if (tableData == null) {
                                        continue;
                                    }

                                    // Same row rules as container mode: repeats skipped when
                                    // nothing is expected, the matching entry flagged checkRead
                                    // otherwise; continue also skips the sound, count and screen
                                    // update for that EPC.
                                    if(totalCountLogicalStock <= 0)
                                    {
                                        boolean check = false;
                                        for(int i = 0; i <= tableData.getEpcItemsList().size() - 1; i++)
                                        {
                                            if(tableData.getEpcItemsList().get(i).getEpcCode().equalsIgnoreCase(epcItems.getEpcCode()))
                                            {
                                                check = true;
                                                break;
                                            }
                                        }

                                        if(check) {
                                            continue;
                                        }
                                        tableData.epcItemsList.add(epcItems);
                                    }
                                    else
                                    {
                                        for(int i = 0; i <= tableData.getEpcItemsList().size() - 1; i++)
                                        {
                                            if(tableData.getEpcItemsList().get(i).getEpcCode().equalsIgnoreCase(epcItems.getEpcCode()))
                                            {
                                                tableData.getEpcItemsList().get(i).setCheckRead(true);
                                                break;
                                            }
                                        }
                                    }
                                    tableData.readCount = tableData.getReadCount() + 1;

                                    // Row reorder and counter text follow the same steps as in
                                    // container mode.
                                    runOnUiThread(() -> {
                                        // 更新
                                        for (int i = 0; i < mListAdapter.getListSwap().size(); i++) {
                                            if (mListAdapter.getListSwap().get(i).getItemCode().equals(jan)) {
                                                mListAdapter.getListSwap().remove(i);
                                                mListAdapter.getListSwap().add(0, tableData); // 一番上に移動する
                                                break;
                                            }
                                        }
                                        mListAdapter.notifyDataSetChanged(); // リスト更新を通知

                                        totalReadLogicalStock++;
                                        String totalStock = totalReadLogicalStock + "/" + totalCountLogicalStock;
                                        if (totalCountLogicalStock > 0) {
                                            mTvTotalReadCount.setText(totalStock);
                                        } else {
                                            mTvTotalReadCount.setText("" + totalReadLogicalStock);
                                        }
                                    });
                                }
                                // In this mode each accepted EPC counts once and queues its own
                                // beep, so a batch with three new tags queues three requests.
                                mReadCount += 1;
                                if (!mSoundQueues.offer(new SoundQueue())) {
                                    LogUtil.logOutput(ArrivalReadActivity.this.mContext, 0, "sound queuing failed.");
                                }

                                updateView();
                            }
                        }
                    }
                }
            }
            // Every path through the handler, including batches that accept nothing, ends here and
            // sets data events enabled again.
            mLib.setDataEventEnabled(true);
        }
    };

    /*------------------------------------------------------------------*/
    /* 画面部品初期化メソッド                                                     */
    /*------------------------------------------------------------------*/
    private void initView() {
        // Builds the counter, list, title, target label and buttons in that order; any exception
        // is caught and logged rather than thrown.
        try {
            LogUtil.logOutput(this, 2, "画面初期処理開始");
            // 総read数
            mTvTotalReadCount = (TextView) findViewById(R.id.txt_inventory_total);
            // Called by the adapter with the chosen item code. In mode 3 while reading it refuses
            // to open the detail screen; in modes 1 and 2 the check only logs, and the transition
            // goes ahead after reading is stopped.
            ArrivalReadActivity.ListChangedCallback callback = (context, cd) -> {
                LogUtil.logOutput(context, 2, "品番明細画面遷移");

                Intent intent = new Intent(ArrivalReadActivity.this, ArrivalItemDetailActivity.class);
                if(triggerModeType == 1 && isTriggerOn){
                    LogUtil.logOutput(mContext, 2, "読取中のため画面遷移不可(トリガーモード)");
                }else if(triggerModeType == 2 && isTriggerToggle){
                    LogUtil.logOutput(mContext, 2, "読取中のため画面遷移不可(トリガーモード)");
                }
                else if(triggerModeType == 3 && mIsStartReadTags){
                    LogUtil.logOutput(mContext, 2, "読取中のため画面遷移不可(非トリガーモード)");
                    return;
                }

                // If the trigger was active, the detail screen is told to resume and
                // checkStartDetail is set, so the toggle-mode branch in deviceConnect does not
                // start reading on its own.
                if(isTriggerOn || isTriggerToggle){
                    intent.putExtra("RESUME_TRIGGER", "RESUME_TRIGGER");
                    checkStartDetail = true;
                }
                // Reading is stopped without an error dialog and the start/stop buttons are
                // disabled before leaving; they are enabled again only once the reader reports
                // mode 3.
                stopReadTags(false, null);
                disableStartStopBtn();
                intent.putExtra("ItemCode", cd);
                // no_data tells the detail screen that there are no expected quantities.
                if(totalCountLogicalStock <= 0){
                    intent.putExtra("no_data", "no_data");
                }
                // A result code of 1 from the detail screen restarts reading in trigger modes
                // through onActivityResult.
                startActivityForResult(intent, mListActivityReqId);
            };
            // リストビュー初期化
            mListAdapter = new ArrivalReadItemListAdapter(this, callback);
            ListView lv = (ListView) findViewById(R.id.list_records);
            lv.setAdapter(mListAdapter);
            // Seeds totals and the table from the intent rows. Example: rows with stock 3/read 1
            // and stock 2/read 0 give totals of 1 read and 5 expected, so the counter shows 1/5.
            for(int i = 0; i <= mArrivalDataList.size() - 1; i++)
            {
                totalCountLogicalStock += mArrivalDataList.get(i).getLogicalStockCount();
                totalReadLogicalStock += mArrivalDataList.get(i).getReadCount();
                mListAdapter.addArrivalData(mArrivalDataList.get(i), false);
                // Keyed by item code; later reads of these codes update the same row objects the
                // adapter shows.
                mReadDataTable.put(mArrivalDataList.get(i).getItemCode(), mArrivalDataList.get(i));
            }

            String totalStock = totalReadLogicalStock + "/" + totalCountLogicalStock;
            if(totalCountLogicalStock > 0)
                mTvTotalReadCount.setText(totalStock);
            else
                mTvTotalReadCount.setText(""+totalReadLogicalStock);
            if(dataArrivalSelect != null && dataArrivalSelect.getContainerHexstr() != null && dataArrivalSelect.getContainerHexstr().length() > 0)
            {
                // The title shows the last dot-separated segment of the container string's URN
                // form; for a URN a.b.c it shows c.
                String[] ssccArrays = epcConverter.toUrn(dataArrivalSelect.getContainerHexstr()).split("\\.");
                setTitleBarShipment(R.color.colorTitleBarBgArrival, "移動入荷", ssccArrays[ssccArrays.length - 1]);
            }else{
                setTitleBarShipment(R.color.colorTitleBarBgArrival, "移動入荷", "");
            }
            TextView txtTarget = (TextView) findViewById(R.id.txt_target);
            TextView labelTarget = (TextView) findViewById(R.id.lbl_target);
            labelTarget.setText(getString(R.string.label_shipment_target3));
            if(dataLocation != null)
                txtTarget.setText(dataLocation.getLocationName());
            else
                txtTarget.setText("データなし");

            mImgRfid = (ImageView) findViewById(R.id.img_rfid);
            // Starts hidden; the back button ignores presses while it is visible, which is how an
            // active read blocks leaving.
            mImgRfid.setVisibility(View.INVISIBLE);
            mBtnReadStart = (ImageButton) findViewById(R.id.btn_read_start);
            mBtnReadStop = (ImageButton) findViewById(R.id.btn_read_stop);
            mBtnOutPut = (ImageButton) findViewById(R.id.btn_output);
            mBtnConfirm = (ImageButton) findViewById(R.id.btn_confirm);
            // Listeners are attached only after all four buttons have been looked up.
            initButton();

            LogUtil.logOutput(this, 2, "画面初期処理終了");

        }catch(Exception e){
            e.printStackTrace();
            LogUtil.logOutput(mContext, 0, "画面初期処理エラー");
            LogUtil.logOutput(mContext, 0, e.getMessage());
        }
    }

    /*------------------------------------------------------------------*/
    /*                        ボタンイベント処理                           */
    /*------------------------------------------------------------------*/
    private void initButton() {
        LogUtil.logOutput(mContext, 2, "initButton start");
        // 戻る
        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            // Back: ignored on fast repeats and while the reading animation shows. With nothing
            // read it finishes straight away, stopping the reader first if needed; otherwise a
            // yes/no dialog asks before doing the same.
            mBtnReturn.setOnClickListener(v -> {
                if(isFastDoubleClick()){
                    return;
                }
                if(mImgRfid.getVisibility() == View.VISIBLE){
                    return;
                }

                if(mReadCount == 0) {
                    LogUtil.logOutput(mContext, 2, "戻るボタン");

                    if (mIsStartReadTags) {
                        // finish runs from the stop callback, after the reader confirms the stop
                        // or at once when the stop call fails.
                        stopReadTags(false, () -> finish());
                    } else {
                        finish();
                    }
                } else {
                    Util.showCustomAlertDialog(mContext,
                            getResources().getString(R.string.msg_confirm),
                            getResources().getString(R.string.info_inventory_msg_001),
                            getString(R.string.msg_jpn_yes), view -> {
                                LogUtil.logOutput(mContext, 2, "戻るボタン");

                                if (mIsStartReadTags) {
                                    stopReadTags(false, () -> finish());
                                } else {
                                    finish();
                                }
                            },
                            getString(R.string.msg_jpn_no), view -> {});
                }
            });
        }

        // 読取開始ボタン
        mBtnReadStart.setOnClickListener(view -> {
            // Start button: fast repeats are ignored; startReadTags rewrites session settings and
            // starts continuous reading.
            LogUtil.logOutput(mContext, 2, "読取開始ボタンClick");
            if(isFastDoubleClick()){
                return;
            }
            startReadTags();
        });
        // 読取停止ボタン
        mBtnReadStop.setOnClickListener(view -> {
            LogUtil.logOutput(mContext, 2, "読取停止ボタンClick");
            if(isFastDoubleClick()){
                return;
            }
            // The stop button is made unclickable for 500 ms to absorb repeated taps; the progress
            // dialog opened here is closed by stopReadTags through dismissProgress2.
            mBtnReadStop.setClickable(false);
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            mBtnReadStop.setClickable(true);
                        }
                    },
                    500);
            showProgress2("処理中", "しばらくおまちください");
            // true turns stop failures into an error dialog; the empty callback means nothing else
            // runs after stopping.
            stopReadTags(true, () -> {});
        });
        // 中断
        mBtnOutPut.setOnClickListener(view -> {

            if(isFastDoubleClick()){
                return;
            }

            // Interrupt button: opens the output power dialog and, on OK, writes all reader
            // settings again so the saved power choice takes effect.
            showCustomInputDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeConfigToDevice();
                }
            });
            LogUtil.logOutput(mContext, 2, "中断ボタンClick");
        });
        // 読取終了ボタン
        mBtnConfirm.setOnClickListener(view -> {
            LogUtil.logOutput(mContext, 2, "読取終了ボタンClick");
            if(isFastDoubleClick()){
                return;
            }
            // Stays unclickable until one of sendData's dialogs, the save task or a failed time
            // fetch makes it clickable again.
            mBtnConfirm.setClickable(false);

            // Reading must stop before confirming; the time fetch or sendData then runs from the
            // stop callback. With time sync on, the server time is fetched first so the file name
            // and send timestamps can use it.
            if (mIsStartReadTags) {
                stopReadTags(false, () -> {
                    if (Util.getBooleanSharedPreferences(mContext,
                            "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                        getTimeServerSendData();
                    } else {
                        sendData();
                    }
                });
            } else {
                if (Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_TIME_SYNC", false)) {
                    getTimeServer();
                } else {
                    sendData();
                }
            }

        });
        LogUtil.logOutput(mContext, 2, "initButton end");
    }

    /**
     * Fetches the server time through the GetServerCurrentTime call, stores it in the two
     * formatted fields and then calls sendData. A null result file shows an error and makes
     * confirm clickable again without saving.
     */
    private void getTimeServer() {
        String webServiceUrl = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_SERVICE_URL", "");

        AsyncHttpPostGetTimeServer mAsyncHttpPostTask =
                new AsyncHttpPostGetTimeServer(mContext, "GetServerCurrentTime", webServiceUrl, null,
                        new MasterDataActivity.AsyncCallback() {
                            @Override
                            public void preExecute() {
                                showProgress("処理中", "しばらくおまちください");
                            }

                            /*
                             * HTTP通信完了
                             * */
                            @Override
                            public void postExecute(File result) {
                                dismissProgress();
                                if (result != null) {
                                    String resultXml = "";
                                    try {
                                        // Reads the response file as DOM and takes the
                                        // GetServerCurrentTimeResult text of each
                                        // GetServerCurrentTimeResponse element; with several, the
                                        // last one wins. Any parse error leaves resultXml empty.
                                        FileInputStream fis = new FileInputStream(result.getPath());
                                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                        DocumentBuilder db = dbf.newDocumentBuilder();
                                        Document doc = db.parse(new InputSource(fis));
                                        doc.getDocumentElement().normalize();
                                        NodeList nList = doc.getElementsByTagName("GetServerCurrentTimeResponse");
                                        for (int temp = 0; temp < nList.getLength(); temp++) {
                                            Node nNode = nList.item(temp);
                                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                                Element eElement = (Element) nNode;
                                                resultXml = getValue("GetServerCurrentTimeResult", eElement);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // An empty or unparseable time leaves both fields as they
                                    // were, so the save falls back to the device clock; sendData
                                    // runs either way.
                                    if (resultXml.length() > 0) {
                                        // The same instant is formatted twice: digits only for the
                                        // file name, and date-time text ending in a literal Z for
                                        // the SOAP body.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                                        SimpleDateFormat sdfSaveData = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                                        SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                                        Date strDate = null;
                                        try {
                                            strDate = sdf.parse(resultXml);
                                            formatTimeServerSaveData = sdfSaveData.format(strDate);
                                            formatTimeServerSendData = sdfSend.format(strDate);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    sendData();
                                } else {
                                    mBtnConfirm.setClickable(true);
                                    Util.showCustomAlertDialog(mContext,
                                            getString(R.string.title_error),
                                            "現在のシステム時刻を取得できません。",
                                            null, null);
                                }
                            }

                            /*
                             * HTTP通信キャンセル
                             * */
                            @Override
                            public void postCancel() {
                            }
                        });
        mAsyncHttpPostTask.execute();
    }

    /**
     * Same fetch, parse and sendData sequence as getTimeServer; confirm calls this one when
     * reading had to be stopped first.
     */
    private void getTimeServerSendData() {
        String webServiceUrl = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_SERVICE_URL", "");

        AsyncHttpPostGetTimeServer mAsyncHttpPostGetTimeServer =
                new AsyncHttpPostGetTimeServer(mContext, "GetServerCurrentTime", webServiceUrl, null,
                        new MasterDataActivity.AsyncCallback() {
                            @Override
                            public void preExecute() {
                                showProgress("処理中", "しばらくおまちください");
                            }

                            /*
                             * HTTP通信完了
                             * */
                            @Override
                            public void postExecute(File result) {
                                // Progress closes before the result is examined; a null file ends
                                // here with an error and the confirm button clickable again.
                                dismissProgress();
                                if (result != null) {
                                    String resultXml = "";
                                    try {
                                        FileInputStream fis = new FileInputStream(result.getPath());
                                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                        DocumentBuilder db = dbf.newDocumentBuilder();
                                        Document doc = db.parse(new InputSource(fis));
                                        doc.getDocumentElement().normalize();
                                        NodeList nList = doc.getElementsByTagName("GetServerCurrentTimeResponse");
                                        for (int temp = 0; temp < nList.getLength(); temp++) {
                                            Node nNode = nList.item(temp);
                                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                                Element eElement = (Element) nNode;
                                                resultXml = getValue("GetServerCurrentTimeResult", eElement);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // As in getTimeServer, only a non-empty, parseable time
                                    // updates the two fields.
                                    if (resultXml.length() > 0) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                                        SimpleDateFormat sdfSaveData = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                                        SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                                        Date strDate = null;
                                        try {
                                            strDate = sdf.parse(resultXml);
                                            formatTimeServerSaveData = sdfSaveData.format(strDate);
                                            formatTimeServerSendData = sdfSend.format(strDate);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    sendData();
                                } else {
                                    mBtnConfirm.setClickable(true);
                                    Util.showCustomAlertDialog(mContext,
                                            getString(R.string.title_error),
                                            "現在のシステム時刻を取得できません。",
                                            null, null);
                                }
                            }

                            /*
                             * HTTP通信キャンセル
                             * */
                            @Override
                            public void postCancel() {
                            }
                        });
        mAsyncHttpPostGetTimeServer.execute();
    }

    /**
     * Final step of confirm. With nothing read it shows a message and, in trigger modes, restarts
     * reading after OK. Otherwise it asks for confirmation and then either saves and sends
     * (autoSend) or only saves; answering No makes confirm clickable and restarts reading in
     * trigger modes.
     */
    private void sendData() {
        if(mReadEpcHash.size() == 0)
        {
            Util.showCustomAlertDialog(ArrivalReadActivity.this, "", getString(R.string.msg_no_read_tag), view -> {
                if(triggerModeType == 1 || triggerModeType == 2) {
                    startReadTags();
                }
                mBtnConfirm.setClickable(true);
            }, null);
        }
        else {
            if(autoSend) {
                Util.showCustomAlertDialog(ArrivalReadActivity.this, "",
                        "移動入荷を確定し、\nデータを送信します。\nよろしいですか？", getString(R.string.msg_jpn_yes), view -> {
                            // Stops again in case reading is still on; the save task starts right
                            // after, without waiting for the stop callback.
                            if (mIsStartReadTags) {
                                stopReadTags(true, null);
                            }

                            // Writes the EPC file in the background; its callback then decides
                            // from the file name which server API to call.
                            AsyncSaveArrivalDataSend asyncSaveArrivalDataSend = new AsyncSaveArrivalDataSend(mContext,
                                    "移動出荷をデータ保存", new ArrivalReadActivity.AsyncCallback() {
                                @Override
                                public void preExecute() {
                                    showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                                    // Confirm becomes clickable again as soon as saving starts.
                                    mBtnConfirm.setClickable(true);
                                }

                                @Override
                                public void postExecute(boolean result) {
                                    if (!result) {
                                        dismissProgress();
                                        Util.showCustomAlertDialog(ArrivalReadActivity.this,
                                                getString(R.string.title_error), getString(R.string.err_shipment_msg_009),
                                                null, null);
                                    } else {
                                        // The save task sets filePathEPC through writeToFileSend,
                                        // so an empty path means no file was written and nothing
                                        // is sent.
                                        if (filePathEPC.length() > 0) {
                                            File fileEPC = new File(filePathEPC);
                                            // File name fields split on underscores: index 1 is
                                            // the sub-location, 3 the biz step index and 5 Arrival
                                            // or NoArrival. Example: L1_-1_S_7_L2_Arrival_0.txt
                                            // gives [L1, -1, S, 7, L2, Arrival, 0.txt]. These
                                            // indexes hold only while none of the joined codes
                                            // contains an underscore.
                                            String[] arrayEpcXml = fileEPC.getName().split("_");
                                            if (arrayEpcXml[5].equals("Arrival")) {
                                                ArrayList<String> items = new ArrayList<String>();
                                                // EPCs are read back from the file rather than taken
                                                // from mReadEpcHash, so what is sent is exactly what
                                                // was saved.
                                                readFromFileSend(fileEPC.getPath(), items);

                                                // Arrival files go to
                                                // AddArrivalRecordsWithAlreadyHappen, with the biz
                                                // step index taken from the file name.
                                                String webServiceUrl = Util.getSharedPreferences(mContext,
                                                        "SECTION_RFID", "KEY_SERVICE_URL", "");
                                                // EPCコード送信
                                                new AsyncHttpPostTaskSendEpcList(ArrivalReadActivity.this, "AddArrivalRecordsWithAlreadyHappen", webServiceUrl, arrayEpcXml[1], items, arrayEpcXml[3],
                                                        new AsyncCallback2() {
                                                            /*
                                                             * HTTP通信開始
                                                             * */
                                                            @Override
                                                            public void preExecute() {
                                                                showProgress(getResources().getString(R.string.msg_sending_to_server),
                                                                        getResources().getString(R.string.msg_please_wait));
                                                            }

                                                            /*
                                                             * HTTP通信完了
                                                             *
                                                             * result 1 正常
                                                             * result -1 送信済み
                                                             * それ以外 異常
                                                             * */
                                                            @Override
                                                            public void postExecute(int result) {
                                                                // 1 and -1 both delete the file and report success
                                                                // or already-sent; any other result keeps the file
                                                                // and shows a failure. All three set result 1001 and
                                                                // finish after OK, stopping the reader first if it
                                                                // is still on.
                                                                LogUtil.logOutput(mContext, 2, "HttpSendDataTask Return Result:" + result);
                                                                dismissProgress();
                                                                if (result == 1) {
                                                                    Util.deleteFile(fileEPC.getPath());
                                                                    String strMessage = getResources().getString(R.string.msg_senddata_success);
                                                                    Util.showCustomAlertDialog(mContext, "", strMessage, view -> {
                                                                        ArrivalReadActivity.this.setResult(1001);
                                                                        if (mIsStartReadTags) {
                                                                            stopReadTags(false, () -> finish());
                                                                        } else {
                                                                            finish();
                                                                        }
                                                                    }, null);
                                                                } else if (result == -1) {
                                                                    Util.deleteFile(fileEPC.getPath());
                                                                    String strMessage = getResources().getString(R.string.err_arrival_msg_006);
                                                                    Util.showCustomAlertDialog(mContext, "", strMessage, view -> {
                                                                        ArrivalReadActivity.this.setResult(1001);
                                                                        if (mIsStartReadTags) {
                                                                            stopReadTags(false, () -> finish());
                                                                        } else {
                                                                            finish();
                                                                        }
                                                                    }, null);
                                                                } else {
                                                                    String strMessage = getResources().getString(R.string.msg_senddata_failure);
                                                                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), strMessage, view -> {
                                                                        ArrivalReadActivity.this.setResult(1001);
                                                                        if (mIsStartReadTags) {
                                                                            stopReadTags(false, () -> finish());
                                                                        } else {
                                                                            finish();
                                                                        }
                                                                    }, null);
                                                                }
                                                            }

                                                            /*
                                                             * HTTP通信キャンセル
                                                             * */
                                                            @Override
                                                            public void postCancel() {
                                                            }
                                                        }).execute();
                                            } else if (arrayEpcXml[5].equals("NoArrival")) {
                                                ArrayList<String> items = new ArrayList<String>();
                                                readFromFileSend(fileEPC.getPath(), items);

                                                // NoArrival files go to
                                                // AddArrivalRecordsNoShipmentData with the fixed biz
                                                // step value 3064, the same value written into that
                                                // file's name.
                                                String webServiceUrl = Util.getSharedPreferences(mContext,
                                                        "SECTION_RFID", "KEY_SERVICE_URL", "");
                                                // EPCコード送信
                                                new AsyncHttpPostTaskSendEpcList(ArrivalReadActivity.this, "AddArrivalRecordsNoShipmentData", webServiceUrl, arrayEpcXml[1], items, "3064",
                                                        new AsyncCallback2() {
                                                            /*
                                                             * HTTP通信開始
                                                             * */
                                                            @Override
                                                            public void preExecute() {
                                                                showProgress(getResources().getString(R.string.msg_sending_to_server),
                                                                        getResources().getString(R.string.msg_please_wait));
                                                            }

                                                            /*
                                                             * HTTP通信完了
                                                             *
                                                             * result 1 正常
                                                             * result -1 送信済み
                                                             * それ以外 異常
                                                             * */
                                                            @Override
                                                            public void postExecute(int result) {
                                                                // Same result handling as the Arrival branch.
                                                                LogUtil.logOutput(mContext, 2, "HttpSendDataTask Return Result:" + result);
                                                                dismissProgress();
                                                                if (result == 1) {
                                                                    Util.deleteFile(fileEPC.getPath());
                                                                    String strMessage = getResources().getString(R.string.msg_senddata_success);
                                                                    Util.showCustomAlertDialog(mContext, "", strMessage, view -> {
                                                                        ArrivalReadActivity.this.setResult(1001);
                                                                        if (mIsStartReadTags) {
                                                                            stopReadTags(false, () -> finish());
                                                                        } else {
                                                                            finish();
                                                                        }
                                                                    }, null);
                                                                } else if (result == -1) {
                                                                    Util.deleteFile(fileEPC.getPath());
                                                                    String strMessage = getResources().getString(R.string.err_arrival_msg_006);
                                                                    Util.showCustomAlertDialog(mContext, "", strMessage, view -> {
                                                                        ArrivalReadActivity.this.setResult(1001);
                                                                        if (mIsStartReadTags) {
                                                                            stopReadTags(false, () -> finish());
                                                                        } else {
                                                                            finish();
                                                                        }
                                                                    }, null);
                                                                } else {
                                                                    String strMessage = getResources().getString(R.string.msg_senddata_failure);
                                                                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), strMessage, view -> {
                                                                        ArrivalReadActivity.this.setResult(1001);
                                                                        if (mIsStartReadTags) {
                                                                            stopReadTags(false, () -> finish());
                                                                        } else {
                                                                            finish();
                                                                        }
                                                                    }, null);
                                                                }
                                                            }

                                                            /*
                                                             * HTTP通信キャンセル
                                                             * */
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
                                    // A cancelled save only closes the progress dialog; confirm
                                    // was already made clickable in preExecute.
                                    dismissProgress();
                                }
                            });
                            asyncSaveArrivalDataSend.execute();
                        }, getString(R.string.msg_jpn_no),
                        view -> {
                            // No keeps the session going: confirm is usable again and trigger
                            // modes resume reading.
                            mBtnConfirm.setClickable(true);
                            if(triggerModeType == 1 || triggerModeType == 2) {
                                startReadTags();
                            }
                        });
            }else{
                // Save-only path: the file is written and left on disk; nothing is sent from this
                // screen.
                Util.showCustomAlertDialog(ArrivalReadActivity.this, "",
                        "移動入荷を確定し、\nデータを保存します。\nよろしいですか？", getString(R.string.msg_jpn_yes),
                        view -> {
                            AsyncSaveArrivalDataTask mAsyncSaveArrivalDataTask =
                                    new AsyncSaveArrivalDataTask(mContext, "移動出荷をデータ保存", new ArrivalReadActivity.AsyncCallback() {
                                        @Override
                                        public void preExecute() {
                                            showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
                                        }

                                        @Override
                                        public void postExecute(boolean result) {
                                            // A failed save shows an error and keeps the screen
                                            // open; a success sets result 1001 and finishes after
                                            // OK.
                                            dismissProgress();
                                            if (!result) {
                                                Util.showCustomAlertDialog(ArrivalReadActivity.this,
                                                        getString(R.string.title_error), "移動出荷をデータの保存に失敗しました。",
                                                        null, null);
                                            } else {
                                                Util.showCustomAlertDialog(ArrivalReadActivity.this, "", "保存しました。", view -> {
                                                    ArrivalReadActivity.this.setResult(1001);
                                                    if (mIsStartReadTags) {
                                                        stopReadTags(false, () -> finish());
                                                    } else {
                                                        finish();
                                                    }
                                                }, null);
                                            }
                                        }

                                        @Override
                                        public void postCancel() {
                                            dismissProgress();
                                        }
                                    });
                            mAsyncSaveArrivalDataTask.execute();
                        }, getString(R.string.msg_jpn_no),
                        view -> {
                            mBtnConfirm.setClickable(true);
                            if(triggerModeType == 1 || triggerModeType == 2) {
                                startReadTags();
                            }
                        });
            }
        }
    }

    @Override
    protected void onStart() {
        // Order matters: the listener is registered, the start/stop buttons are disabled until the
        // reader reports its trigger mode, then the connection runs on a background thread and a
        // fresh SoundThread is started.
        LogUtil.logOutput(mContext, 2, "onStart開始");
        super.onStart();
        // 他画面制御用リスナ設定
        setListener(this);
        // 読取ボタン無効化
        disableStartStopBtn();
        // 読取ボタンの有効無効を更新
        updateReadBtnState();
        //デバイス接続処理
        deviceConnect();

        // 送信音制御スレッド
        mSoundThread = new SoundThread();
        // A new thread each time, because onStop signals the previous one to end.
        mSoundThread.start();
        isShutdownThread = false;
        updateView();
        LogUtil.logOutput(mContext, 2, "onStart終了");
    }

    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, 2, "onStop処理開始");
        // Reading stops without a dialog before the sound thread is told to end; join waits at
        // most 1000 ms, and an interrupt while waiting is ignored.
        stopReadTags(false, null);

        try {
            isShutdownThread = true;
            if (mSoundThread != null) {
                mSoundThread.join(1000);
            }
        } catch(InterruptedException ex) {
            ;
        }
        super.onStop();
        LogUtil.logOutput(mContext, 2, "onStop処理終了");
    }

    /**
     * The hardware back key goes through the back button's listener, so the same fast-click,
     * animation and confirmation guards apply.
     */
    @Override
    public void onBackPressed() {
        // 戻るボタンの処理を実行
        mBtnReturn.callOnClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request returning result code 1 restarts reading in trigger modes, since reading was
        // stopped before the detail screen opened; mode 3 waits for the start button.
        if ((triggerModeType == 1
                || triggerModeType == 2) && resultCode == 1) {
            startReadTags();
        }
    }

    /*------------------------------------------------------------------*/
    /* 他画面制御用リスナI/F                                                */
    /*------------------------------------------------------------------*/
    @Override
    public void disconnectDevice(String title, String msg, String btnLabel) {
        //「ボタンを無効化」「読取中の場合は、メッセージを表示し」「切断を行う」
        boolean isStartRead = mIsStartReadTags;
        // The flags are cleared after isStartRead captured the old value, and before the UI
        // refreshes, so the animation and buttons show the idle state; the dialog appears only if
        // reading was interrupted.
        mIsStartReadTags = false;
        isTriggerOn = false;
        isTriggerToggle = false;
        disableStartStopBtn();
        updateRadioWaveAnim();
        updateReadBtnState();
        deviceDisConnect(isStartRead);
        if(isStartRead){
            Util.showCustomAlertDialog(mContext,title,msg,null,null);
        }
        dismissProgress2();
        LogUtil.logOutput(mContext, 2, "RFID切断処理");
    }

    @Override
    public void connectOnline() {
        // USB接続モードで切断されていたら再接続する
        LogUtil.logOutput(mContext, 2, "connectOnline communicationMode=" + mLib.getCommunicationMode()
                + ", isClaimed=" + mLib.isClaimed());
        // Only the USB mode reconnects here, and only when the device is no longer claimed.
        if(mLib.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()){
            if(!mLib.isClaimed()) {
                LogUtil.logOutput(mContext, 2, "try to connect USB");
                deviceConnect("USB", mRFIDConnectedCallback);
            }
        }
    }
    /*------------------------------------------------------------------*/
    /* RFID制御関連メソッド                                               */
    /*------------------------------------------------------------------*/
    /*
     * RFIDデバイスに設定値をコマンドで書き込む のSetメソッドで設定する
     * */
    private void writeConfigToDevice() {
        // Steps run in a fixed order: container filter, power, frequency, session settings, read
        // mode. The first non-zero return ends the method with only a log entry, leaving the later
        // settings unwritten.
        try {
            LogUtil.logOutput(mContext, 2, "棚卸業務RFIDリーダーに設定値を書き込み開始");
            // EPCフィルター設定
            if(dataArrivalSelect != null && dataArrivalSelect.getContainerHexstr() != null
                    && dataArrivalSelect.getContainerHexstr().length() > 0) {
                // With a container string the reader is limited to tags matching it; the call gets
                // the hex string, 32 as the second argument and the hex length times 4, so 24
                // digits give 96.
                int selectTagEnableRet = mLib.selectTagEnable(dataArrivalSelect.getContainerHexstr(), 32,
                        dataArrivalSelect.getContainerHexstr().length() * 4, (resultCode, resultCodeExtended) -> {
                        });
                LogUtil.logOutput(mContext, 2, "selectTagEnable result=" + selectTagEnableRet);
                if (selectTagEnableRet != 0) {
                    return;
                }
            }
            // 読取PWR設定値書込み
            LogUtil.logOutput(mContext, 2, "読取PWR設定値書込み");
            String dftValueTemp = mContext.getResources().getString(R.string.dft_value_arrival_out_power);
            String outPowerTemp = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_OUT_POWER", dftValueTemp);
            // A power chosen in the output power dialog (KEY_ARRIVAL_SET_OUT_POWER) overrides the
            // stored arrival power whenever it is non-empty.
            if(Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_SET_OUT_POWER", "").length() > 0)
                outPowerTemp = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_SET_OUT_POWER", "");
            int outPowerValue = RFIDCommonUtil.getOutPowerValue(mContext, outPowerTemp);
            int setPowerRet = mLib.setPower(outPowerValue, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setPower onCallback resultCode=" + resultCode
                        + ", resultCodeExtended=" + resultCodeExtended);
            });
            LogUtil.logOutput(mContext, 2, "setPower result=" + setPowerRet);
            if (setPowerRet != 0) {
                return;
            }
            // 周波数設定値書込み
            LogUtil.logOutput(mContext, 2, "周波数設定値書込み");
            String dftValue = mContext.getResources().getString(R.string.dft_value_frequency);
            String inputValue = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_FREQUENCY", dftValue);
            // The frequency preference is turned into an index that is passed together with the
            // full list of frequency indexes.
            int indexNumder = RFIDCommonUtil.getFrequencyValue(mContext, inputValue);
            ArrayList<Integer> indexArray = RFIDCommonUtil.getFrequencyList(mContext);
            int setFrequencyRet = mLib.setFrequency(indexNumder, indexArray, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setFrequency onCallback resultCode=" + resultCode
                        + ", resultCodeExtended=" + resultCodeExtended);
            });
            LogUtil.logOutput(mContext, 2, "setFrequency result=" + setFrequencyRet);
            if (setFrequencyRet != 0) {
                return;
            }

            // Session, flag, polarization and Q are written through writeConfigToDevice2; a
            // failure there ends only that method, so this one goes on to the read mode.
            writeConfigToDevice2();

            // 読取モード設定値書込み
            LogUtil.logOutput(mContext, 2, "読取モード設定値書込み");
            String dftValueTemp2 = mContext.getResources().getString(R.string.dft_value_mode_read);
            String mRfidTagRWMode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_MODE_ARRIVAL", dftValueTemp2);
            int mRfidTagRWModeValue = RFIDCommonUtil.getReadModeValue(mContext, mRfidTagRWMode);
            // Read mode 0 skips this step; otherwise it is written only when
            // getIsAvailableTagReadMode returns 2. The value is split as value % 10 and value /
            // 10, so 21 passes 1 and 2.
            if (mRfidTagRWModeValue != 0) {
                int getIsAvailableTagReadModeRet = mLib.getIsAvailableTagReadMode();
                Log.d("", "writeConfigToDevice:getIsAvailableTagReadMode available:"+getIsAvailableTagReadModeRet);
                if (getIsAvailableTagReadModeRet == 2) {
                    int setTagReadModeRet = mLib.setTagReadMode(mRfidTagRWModeValue%10,mRfidTagRWModeValue/10, (resultCode, resultCodeExtended) -> {
                        LogUtil.logOutput(mContext, 2, "setTagReadMode onCallback resultCode=" + resultCode
                                + ", resultCodeExtended=" + resultCodeExtended);
                    });
                    LogUtil.logOutput(mContext, 2, "setTagReadMode result=" + setTagReadModeRet);
                    if (setTagReadModeRet != 0) {
                        return;
                    }
                }
            }
            LogUtil.logOutput(mContext, 2, "読取業務RFIDリーダーに設定値を書き込み終了");
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /**
     * Writes session 0, flag 1 and, for devices whose stored name starts with the same text as the
     * default name, polarization 0, then the Q value from preferences. It also runs at the start
     * of every startReadTags, so these settings are rewritten before each read.
     */
    private void writeConfigToDevice2() {
        try {
            LogUtil.logOutput(mContext, 2, "棚卸差異詰めモード");
            // Session設定値書込み
            LogUtil.logOutput(mContext, 2, "SessionID設定値書込み");
            int paramVal = 0;
            LogUtil.logOutput(mContext, 2, "sessionID val=" + paramVal);
            int setSessionIDRet = mLib.setSessionID(paramVal, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setSessionID onCallback resultCode=" + resultCode
                        + ", resultCodeExtended=" + resultCodeExtended);
            });
            LogUtil.logOutput(mContext, 2, "setSessionID result=" + setSessionIDRet);
            if (setSessionIDRet != 0) {
                return;
            }

            int setFlagABRet = mLib.setFlagAB(1, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setFlagAB onCallback resultCode=" + resultCode
                        + ", resultCodeExtended=" + resultCodeExtended);
            });
            LogUtil.logOutput(mContext, 2, "setFlagAB result=" + setFlagABRet);
            if (setFlagABRet != 0) {
                return;
            }

            // UF-3000の場合、polarizationを設定
            String strDeviceName = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_NAME", "UF-3000");
            if (strDeviceName.startsWith("UF-3000")) {
                LogUtil.logOutput(mContext, 2, "antennaPolarization val=" + paramVal);
                int setAntennaPolarizationRet = mLib.setAntennaPolarization(paramVal, (resultCode, resultCodeExtended) -> {
                    LogUtil.logOutput(mContext, 2, "setAntennaPolarization onCallback resultCode=" + resultCode
                            + ", resultCodeExtended=" + resultCodeExtended);
                });
                LogUtil.logOutput(mContext, 2, "setAntennaPolarization result=" + setAntennaPolarizationRet);
                if (setAntennaPolarizationRet != 0) {
                    return;
                }
            }

            LogUtil.logOutput(mContext, 2, "Q値設定値書込み");
            String dftValueTemp = mContext.getResources().getString(R.string.dft_value_shipment_q_value);
            String qValueTemp = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_Q_VALUE", dftValueTemp);
            // When the Q preference is unset the shipment default string is used; getQValue turns
            // the text into the number written to the reader.
            int qValue = RFIDCommonUtil.getQValue(mContext, qValueTemp);
            LogUtil.logOutput(mContext, 2, "qValue=" + qValue);
            int setPowerRet = mLib.setQValue(qValue, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, 2, "setQValue onCallback resultCode=" + resultCode
                        + ", resultCodeExtended=" + resultCodeExtended);
            });
            LogUtil.logOutput(mContext, 2, "setPower result=" + setPowerRet);
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /*
    リーダー読み取り停止メソッド
    * */
    private interface MyCallback {
        /**
         * Runs once stopping has finished, whether the reader confirmed it or the stop call
         * failed, and also at once when reading was not on.
         */
        void done();
    }

    /**
     * Stops continuous reading. The callback normally runs from the reader's stop callback, where
     * mIsStartReadTags is cleared and the UI refreshed; when the stop call itself returns non-zero
     * the callback runs at once and mIsStartReadTags keeps its value. clickStopButton true turns
     * failures into error dialogs.
     */
    private void stopReadTags(final boolean clickStopButton, final MyCallback callback) {
        LogUtil.logOutput(mContext, 2, "リード停止処理開始");

        // サウンドキューのクリア
        if (mSoundQueues.size() > 0) {
            mSoundQueues.clear();
        }

        // Already stopped: the callback also runs straight away here.
        if (!mIsStartReadTags) {
            LogUtil.logOutput(mContext, 2, "already stop reading.");
            if(callback != null){
                callback.done();
            }
            return;
        }

        // Tag selection is cleared first; a failure is only logged and stopping continues.
        int ret = mLib.selectMultipleTagAllDisable((resultCode, resultCodeExtended) -> { });
        if(ret != 0){
            LogUtil.logOutput(mContext, 1, "selectMultipleTagAllDisable" + " stopread error");
        }

        LogUtil.logOutput(mContext, 2, "check trigger mode and remove trigger callback start");
        // Trigger monitoring exists only in modes 1 and 2, where startReadTags started it.
        if(triggerModeType == 1 || triggerModeType == 2){
            mLib.stopMonitoringTriggerSwState(() -> {
                LogUtil.logOutput(mContext, 2, "stopMonitoringTriggerSwState callback");
                isTriggerOn = false;
                updateRadioWaveAnim();
            });
        }
        LogUtil.logOutput(mContext, 2, "check trigger mode and remove trigger callback end");
        ret = mLib.stopReadTags((resultCode, resultCodeExtended) -> {
            LogUtil.logOutput(mContext, 2, "stopReadTags callback resultCode=" + resultCode
                    + ", resultCodeExtended=" + resultCodeExtended);
            if (resultCode != 0 && clickStopButton == true) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_stopReadTags), null, null);
            }
            // The flag is cleared before the callback, so a callback that checks mIsStartReadTags
            // sees reading as stopped.
            mIsStartReadTags = false;
            if(callback != null){
                callback.done();
            }
            dismissProgress2();
            updateRadioWaveAnim();
            updateReadBtnState();
        });
        LogUtil.logOutput(mContext, 2, "stopReadTags result=" + ret);
        if(ret != 0){
            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_stopReadTags));
            if (clickStopButton == true) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                        getString(R.string.message_processfailed_stopReadTags),
                        null, null);
            }
            if(callback != null){
                callback.done();
            }
            dismissProgress2();
        }
    }

    /*
     * RFID連続読取モード
     * */
    private void startReadTags(){
        // Session settings are rewritten before every start. Starting while already reading is
        // only logged, and the start is attempted anyway.
        writeConfigToDevice2();

        LogUtil.logOutput(mContext, 2, "RFID継続読取モード処理開始");

        if (mIsStartReadTags) {
            LogUtil.logOutput(mContext, 2, "already start read tag..");
        }
        //RSSIフィルターはサポートしない
        int ret = mLib.startReadTags(/*startRssi*/"00000000",/*endRssi*/"00000000",
                /*dataMode*/-1, mDataEvent, mErrorEventInventory);
        // All-zero RSSI bounds and dataMode -1 are the start parameters. A non-zero result other
        // than 151 gets one retry; a second failure shows an error and leaves mIsStartReadTags
        // unchanged.
        LogUtil.logOutput(mContext, 2, "startReadTags result=" + ret);
        if ( ret != 0
                && ret != 151 ){
            // 失敗時は再度読取開始を試みる
            ret = mLib.startReadTags(/*startRssi*/"00000000",/*endRssi*/"00000000",
                    /*dataMode*/-1, mDataEvent, mErrorEventInventory);
            if(ret != 0){
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                        getString(R.string.message_processfailed_startReadTags),
                        null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_startReadTags));
                return;
            }
        }
        // Data events are enabled only after the start call succeeded; on failure the method
        // returns before reading is marked on.
        ret = mLib.setDataEventEnabled(true);
        LogUtil.logOutput(mContext, 2, "setDataEventEnabled result=" + ret);
        if(ret != 0){
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                    getString(R.string.message_processfailed_setDataEventEnabled),
                    null, null);
            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDataEventEnabled));
            return;
        }
        // Reading is marked on only here, after both calls succeeded.
        mIsStartReadTags = true;
        LogUtil.logOutput(mContext, 2, "RFID読取モード読取開始成功");

        // Trigger modes monitor the switch with 200 as the interval argument; events go to
        // getmTriggerEventHandler.
        if(triggerModeType == 1 || triggerModeType == 2) {
            mLib.startMonitoringTriggerSwState(200, getmTriggerEventHandler, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, 0, "Trigger ErrorEventHandler onEvent resultCode=" + resultCode
                        + ", resultCodeExtended=" + resultCodeExtended);
            });
        }
        updateRadioWaveAnim();

        updateReadBtnState();
    }

    /**
     * Posted to the UI thread because reader callbacks call it; shows exactly one of the start and
     * stop buttons according to mIsStartReadTags.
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

    // 読取中アニメーションと戻る・中断ボタンの状態を更新
    private void updateRadioWaveAnim() {
        // Reading is shown (animation visible, back and interrupt buttons disabled, interval
        // runnable posted after 500 ms) when mode 2 has the toggle on, mode 1 has the trigger
        // held, or mode 3 is active, each only while mIsStartReadTags. Otherwise the runnable is
        // removed, mAnimFlag reset to 1 and both buttons enabled.
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "updateRadioWaveAnim start");
            if (triggerModeType != 3) {
                if (triggerModeType == 2 && isTriggerToggle && mIsStartReadTags) {
                    mImgRfid.setVisibility(View.VISIBLE);
                    mBtnReturn.setEnabled(false);
                    mBtnReturn.setAlpha(0.5f);
                    mIntervalHander.postDelayed(mIntervalRunn, 500);
                    mBtnOutPut.setEnabled(false);
                } else if (triggerModeType == 1 && isTriggerOn && mIsStartReadTags) {
                    mImgRfid.setVisibility(View.VISIBLE);
                    mBtnReturn.setEnabled(false);
                    mBtnReturn.setAlpha(0.5f);
                    mIntervalHander.postDelayed(mIntervalRunn, 500);
                    mBtnOutPut.setEnabled(false);
                } else {
                    if (mIntervalHander != null && mIntervalRunn != null) {
                        mIntervalHander.removeCallbacks(mIntervalRunn);
                    }
                    mBtnOutPut.setEnabled(true);
                    mAnimFlag = 1;
                    mImgRfid.setVisibility(View.GONE);
                    mBtnReturn.setEnabled(true);
                    mBtnReturn.setAlpha(1.0f);
                }
            } else if (mIsStartReadTags) {
                mImgRfid.setVisibility(View.VISIBLE);
                mBtnReturn.setEnabled(false);
                mBtnReturn.setAlpha(0.5f);
                mIntervalHander.postDelayed(mIntervalRunn, 500);
                mBtnOutPut.setEnabled(false);
            } else {
                if (mIntervalHander != null && mIntervalRunn != null) {
                    mIntervalHander.removeCallbacks(mIntervalRunn);
                }
                mBtnOutPut.setEnabled(true);
                mAnimFlag = 1;
                mImgRfid.setVisibility(View.GONE);
                mBtnReturn.setEnabled(true);
                mBtnReturn.setAlpha(1.0f);
            }
            LogUtil.logOutput(mContext, 2, "updateRadioWaveAnim end");
        });
    }

    /**
     * Enables both buttons together, posted to the UI thread since reader callbacks call it.
     */
    private void enableStartStopBtn(){
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "enableStartStopBtn start");
            mBtnReadStart.setEnabled(true);
            mBtnReadStop.setEnabled(true);
            LogUtil.logOutput(mContext, 2, "enableStartStopBtn stop");
        });
    }
    /**
     * Disables both buttons while the trigger mode is unknown or the detail screen is opening.
     */
    private void disableStartStopBtn(){
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "disableStartStopBtn start");
            mBtnReadStart.setEnabled(false);
            mBtnReadStop.setEnabled(false);
            LogUtil.logOutput(mContext, 2, "disableStartStopBtn stop");
        });
    }

    /**
     * Runs on its own thread. It waits up to 10 × 500 ms = 5 s while neither the connection state
     * nor the state is 1, then either reconfigures an already connected reader or opens a new
     * connection.
     */
    private void deviceConnect() {
        new Thread(() -> {
            try {
                int retryCnt = 10;
                while (mLib.getConnectionState() != 1
                        && mLib.getState() != 1
                        && retryCnt > 0) {
                    LogUtil.logOutput(mContext, 2, "device already opened. so retry:" + retryCnt);
                    retryCnt--;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Connected: settings are written first, then the trigger mode reply decides how
                // reading starts.
                if (mLib.getConnectionState() == 1) {
                    //RFID復帰処理
                    if(mLib.isDeviceEnabled()) {
                        writeConfigToDevice();
                        // 設定値をリーダーに書き込んだ後に実行
                        int[] mode = new int[1];
                        mLib.getTriggerSwMode((mTriggerMode, resultCode, resultCodeExtended) -> {
                            mode[0] = mTriggerMode;
                            // Mode 3 waits for the start button; mode 2 starts reading at once
                            // unless returning from the detail screen, clearing that mark either
                            // way; any other value is treated as mode 1 and starts reading.
                            if (mode[0] == 3) {
                                //リーダーがRapid commandsモード
                                triggerModeType = 3;
                                enableStartStopBtn();
                            } else if(mode[0] == 2){
                                //リーダーがトリガースイッチ状態通知モード(toggle)
                                if(!checkStartDetail) {
                                    isTriggerToggle = false;
                                    triggerModeType = 2;
                                    //リーダーがトリガースイッチ状態通知モードへ変更されている可能性あり
                                    //リーダーからのイベントまで操作できないようにする
                                    disableStartStopBtn();
                                    startReadTags();
                                }
                                checkStartDetail = false;
                            } else {
                                //リーダーがトリガースイッチ状態通知モード(trigger)
                                triggerModeType = 1;
                                //リーダーがトリガースイッチ状態通知モードへ変更されている可能性あり
                                //リーダーからのイベントまで操作できないようにする
                                disableStartStopBtn();
                                startReadTags();
                            }
                        });
                    }
                } else {
                    // Not connected: a device whose name starts with the default name's text
                    // connects over USB when a USB device exists; without one an error is shown
                    // and mConnectedString is set to null before the connect call. Other devices
                    // use the first paired Bluetooth address.
                    if(mDeviceName.startsWith("UF-3000") && existsUsbDevice()){
                        connectUsb(mRFIDConnectedCallback);
                    }else{
                        if(mDeviceName.startsWith("UF-3000")) {
                            // 接続先がusbで，接続失敗の場合
                            mConnectedString = null;
                            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード:404\nリーダーに接続できませんでした\n確認コード: 0-0", null, null );
                        }else {
                            //RFID接続処理
                            if ( mLib.getBluetoothList(mAdressArray) != 0 ){
                                Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.message_processfailed_getBluetoothList), null, null);
                                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_getBluetoothList));
                                // Throwing ends the thread's work through the catch below, which
                                // only logs.
                                throw new Exception();
                            }
                            if(mAdressArray.size() <= 0){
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
        }).start();
    }

    /*------------------------------------------------------------------*/
    /* 送信サウンド処理                                                    */
    /*------------------------------------------------------------------*/
    private class SoundThread extends Thread {
        /**
         * Polls every 100 ms and plays at most one sound per poll. When reading is off it discards
         * the whole queue instead; the error flag of a request picks the error sound.
         */
        @Override
        public void run() {
            LogUtil.logOutput(ArrivalReadActivity.this.mContext, 2, "SoundThread start");
            while(!isShutdownThread){
                if(mSoundQueues.size() > 0) {
                    SoundQueue soundQueue = mSoundQueues.poll();
                    if (soundQueue != null) {
                        if(!mIsStartReadTags){
                            mSoundQueues.clear();
                        }else if(!soundQueue.isError()) {
                            mSoundUtil.playReadSound();
                        }else{
                            mSoundUtil.playReadErrorSound();
                        }
                    }
                }
                try {
                    Thread.sleep(100);
                }catch(InterruptedException ex){
                    ex.printStackTrace();
                }
            }
            LogUtil.logOutput(ArrivalReadActivity.this.mContext, 2, "SoundThread end");
        }
    }

    /**
     * Called once a new connection is made: writes settings, then applies the reported trigger
     * mode as deviceConnect does, except that toggle mode here starts reading whatever
     * checkStartDetail says.
     */
    final RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {
        @Override
        public void onConnected() {
            LogUtil.logOutput(mContext, 2, "デバイス接続完了");
            writeConfigToDevice();

            final int[] mode = new int[1];
            mLib.getTriggerSwMode((TriggerMode, resultCode, resultCodeExtended) -> {
                mode[0] = TriggerMode;
                if (mode[0] == 3) {
                    //リーダーがRapid commandsモード
                    triggerModeType = 3;
                    enableStartStopBtn();
                }  else if (mode[0] == 2) {
                        //リーダーがトリガースイッチ状態通知モード(toggle)
                        isTriggerToggle = false;
                        triggerModeType = 2;
                        // リーダーがトリガースイッチ状態通知モードへ変更されている可能性あり
                        // リーダーからのイベントまで操作できないようにする
                        disableStartStopBtn();
                        startReadTags();
                } else {
                    //リーダーがトリガースイッチ状態通知モード(trigger)
                    triggerModeType = 1;
                    // リーダーがトリガースイッチ状態通知モードへ変更されている可能性あり
                    // リーダーからのイベントまで操作できないようにする
                    disableStartStopBtn();
                    startReadTags();
                }
            });
        }
    };

    /**
     * Appends items to a file under the app's data path, one per line with no trailing newline, so
     * [A, B] becomes A, a newline, B. The path is stored in filePathEPC before flushing; any
     * exception returns false.
     */
    private boolean writeToFileSend(String fileName, ArrayList<String> items) {
        File file = new File(mApp.getDataPath(), fileName);
        FileOutputStream fos;
        BufferedWriter writer;
        try {
            fos = new FileOutputStream(file, true);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            for (int i = 0; i < items.size(); i++) {
                writer.write(items.get(i));
                if (i != items.size() - 1) {
                    writer.newLine();
                }
            }
            filePathEPC = file.getPath();
            writer.flush();
            fos.flush();
            writer.close();
            fos.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Adds each line of the file to items in order; a missing or unreadable file is only logged,
     * leaving items empty or partly filled.
     */
    private void readFromFileSend(String fileName, List<String> items) {
        try {
            InputStream inputStream = new FileInputStream(fileName);
            InputStreamReader InputRead = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(InputRead);
            String temp = reader.readLine();

            //reading the content of file
            while (temp != null) {
                items.add(temp);
                temp = reader.readLine();
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            Log.e("activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("activity", "Can not read file: " + e.toString());
        }
    }

    public void updateView() {}

    /**
     * Row selection hook handed to the adapter; cd is the item code of the chosen row.
     */
    public interface ListChangedCallback {
        void sendItemDetail(Context context, String cd);
    }

    /**
     * Save-only task: on a background thread it writes the keys of mReadEpcHash to a file, while
     * preExecute and postExecute are forwarded to the callback on the UI thread.
     */
    public class AsyncSaveArrivalDataTask extends AsyncTask<Void, Void, Boolean> {
        private final Context mContext;
        private final String mProcName;
        private final AsyncCallback mCallback;

        public AsyncSaveArrivalDataTask(Context context, String procName, AsyncCallback callback){
            this.mContext = context;
            this.mCallback = callback;
            this.mProcName = procName;
        }

        /*
         * 保存処理開始
         * */
        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPreExecute start");
            if (mCallback != null) {
                mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPreExecute end");
        }

        /*
         * 非同期処理
         * */
        @Override
        protected Boolean doInBackground(Void... voids) {
            LogUtil.logOutput(this.mContext, 2, "[" + mProcName + "] doInBackground start");
            boolean success = true;

            // Snapshot of accepted EPCs taken when the task runs; with none, no file is written
            // and the task still reports success.
            ArrayList<String> items = new ArrayList<>(mReadEpcHash.keySet());

            if (items.size() > 0) {
                String mFileTitle;

                String mLocationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");

                Date currentTime = new Date();

                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String strDate = sdfDate.format(currentTime);

                // Server time replaces the device time only when sync is on and a time was
                // fetched.
                if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)
                        && formatTimeServerSaveData.length() > 0) {
                    strDate = formatTimeServerSaveData;
                }

                // Name parts: terminal location, -1, timestamp, biz step index, location code,
                // Arrival, 0. Example: L1, stamp S, step 7 and location L2 give
                // L1_-1_S_7_L2_Arrival_0.txt; without expectations the name is
                // L1_-1_S_3064_-1_NoArrival_0.txt.
                if(totalCountLogicalStock > 0) {
                    mFileTitle = mLocationCode + "_-1_" + strDate + "_" + dataArrivalSelect.getBizStepIndexNum() + "_" + dataArrivalSelect.getLocationCode() + "_Arrival" + "_" + "0" + ".txt";
                    if (!writeToFileSend(mFileTitle, items)) {
                        LogUtil.logOutput(mContext, 0, "failed saving send epc data");
                        success = false;
                    }
                }else{
                    mFileTitle = mLocationCode + "_-1_" + strDate + "_3064_-1" + "_NoArrival" + "_" + "0" + ".txt";
                    if (!writeToFileSend(mFileTitle, items)) {
                        LogUtil.logOutput(mContext, 0, "failed saving send epc data");
                        success = false;
                    }
                }
            }

            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] doInBackground end");
            return success;
        }

        /*
         * 保存処理キャンセル
         * */
        @Override
        protected void onCancelled() {
            // postCancel and the superclass call run only when a callback was given.
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onCancelled start");
            if (mCallback != null) {
                mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onCancelled end");
        }

        /*
         * 保存処理完了
         * */
        @Override
        protected void onPostExecute(Boolean success) {
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPostExecute start");
            if (mCallback != null) {
                mCallback.postExecute(success);
            }
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPostExecute end");
        }
    }

    /**
     * Callbacks for the save tasks; postExecute receives whether the file write succeeded.
     */
    public interface AsyncCallback {
        public void preExecute();
        public void postExecute(boolean result);
        public void postCancel();
    }

    /**
     * Same file writing as AsyncSaveArrivalDataTask, used by the auto-send path, whose callback
     * then reads filePathEPC to send the file.
     */
    public class AsyncSaveArrivalDataSend extends AsyncTask<Void, Void, Boolean> {
        private final Context mContext;
        private final String mProcName;
        private final AsyncCallback mCallback;

        public AsyncSaveArrivalDataSend(Context context, String procName, AsyncCallback callback){
            this.mContext = context;
            this.mCallback = callback;
            this.mProcName = procName;
        }

        /*
         * 保存処理開始
         * */
        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPreExecute start");
            if (mCallback != null) {
                mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPreExecute end");
        }

        /*
         * 非同期処理
         * */
        @Override
        protected Boolean doInBackground(Void... voids) {
            LogUtil.logOutput(this.mContext, 2, "[" + mProcName + "] doInBackground start");
            boolean success = true;

            // Same snapshot and naming rules as the save-only task.
            ArrayList<String> items = new ArrayList<>(mReadEpcHash.keySet());
            if (items.size() > 0) {
                String mFileTitle;

                String mLocationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");

                Date currentTime = new Date();
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String strDate = sdfDate.format(currentTime);

                if (Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_TIME_SYNC", false)
                        && formatTimeServerSaveData.length() > 0) {
                    strDate = formatTimeServerSaveData;
                }
                if(totalCountLogicalStock > 0) {
                    mFileTitle = mLocationCode + "_-1_" + strDate + "_" + dataArrivalSelect.getBizStepIndexNum() + "_" + dataArrivalSelect.getLocationCode() + "_Arrival" + "_" + "0" + ".txt";
                    if (!writeToFileSend(mFileTitle, items)) {
                        LogUtil.logOutput(mContext, 0, "failed saving send epc data");
                        success = false;
                    }
                }else{
                    mFileTitle = mLocationCode + "_-1_" + strDate + "_3064_-1" + "_NoArrival" + "_" + "0" + ".txt";
                    if (!writeToFileSend(mFileTitle, items)) {
                        LogUtil.logOutput(mContext, 0, "failed saving send epc data");
                        success = false;
                    }
                }
            }

            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] doInBackground end");
            return success;
        }

        /*
         * 保存処理キャンセル
         * */
        @Override
        protected void onCancelled() {
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onCancelled start");
            if (mCallback != null) {
                mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onCancelled end");
        }

        /*
         * 保存処理完了
         * */
        @Override
        protected void onPostExecute(Boolean success) {
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPostExecute start");
            if (mCallback != null) {
                mCallback.postExecute(success);
            }
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPostExecute end");
        }
    }

    /**
     * Sends a list of EPCs to one SOAP API in chunks of 1000. It returns 0 if any chunk failed or
     * threw, or if the list is empty; otherwise it returns the last chunk's result, 1 for success
     * or -1 for already sent.
     */
    private class AsyncHttpPostTaskSendEpcList extends AsyncTask<Void, Void, Integer> {
        private final AsyncCallback2 mCallback;
        private final String mUrl;
        private final String mApiName;
        private final String mSubLocationCode;
        private final Context mContext;
        private final List<String> mEpcList;
        private final String mShipmentBizStepIndexNum;
        public AsyncHttpPostTaskSendEpcList(Context context, String apiName, String url, String subLocationCode, List<String> epcList,
                                             String shipmentBizStepIndexNum, AsyncCallback2 callback) {
            this.mContext = context;
            this.mUrl = url;
            this.mSubLocationCode = subLocationCode;
            this.mCallback = callback;
            this.mApiName = apiName;
            this.mEpcList = epcList;
            this.mShipmentBizStepIndexNum = shipmentBizStepIndexNum;
        }
        /*
         * HTTP通信開始
         * */
        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] onPreExecute start");
            if (mCallback != null) {
                mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] onPreExecute end");
        }
        /*
         * 非同期処理
         * */
        @Override
        protected Integer doInBackground(Void... voids) {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] doInBackground start");

            // Tenant and terminal location preferences go into every chunk's header part, and the
            // tenant code into each EPC item.
            String mTenantCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
            String mLocationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");

            Date currentTime = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            String strUtcTemp = sdf.format(currentTime);
            // One timestamp for all chunks: the fetched server time when sync is on and it is set,
            // otherwise the device clock in the same format.
            String strUtcTime = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)
                    && formatTimeServerSendData.length() > 0 ? formatTimeServerSendData : strUtcTemp;

            // 発行場所
            String mIssuancePlace = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_PLACE", "0");
            // 発行端末
            String mIssuanceTerminal = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0");
            // 発行場所＋発行端末
            String mDeviceCode = mIssuancePlace + "-" + mIssuanceTerminal;

            // 1000件ずつに分割して送信
            Map<Integer, List<String>> splitedList = IntStream.range(0, mEpcList.size()).boxed()
                    .collect(Collectors.groupingBy(index -> index / 1000,
                            Collectors.mapping(mEpcList::get, Collectors.toList())));
            // Indexes are grouped by index / 1000, so 2500 EPCs give groups 0, 1 and 2 of 1000,
            // 1000 and 500. i counts the groups left, so the last pass can return.
            int i = splitedList.size();
            boolean failed = false;
            for (List<String> value: splitedList.values()) {
                i -= 1;
                try {
                    /*-----------------*/
                    /* xml文字列作成 */
                    /*-----------------*/
                    String strXml = "<bizStepItems><UpdateDate>" + strUtcTime + "</UpdateDate><ReadDate>" + strUtcTime
                            + "</ReadDate><DeviceCode>" + mDeviceCode+ "</DeviceCode><SubLocationCode>" + mSubLocationCode
                            + "</SubLocationCode><TenantCode>" + mTenantCode
                            + "</TenantCode><DeleteFlag>0</DeleteFlag><LocationCode>" + mLocationCode + "</LocationCode></bizStepItems><epcRecords>"
                            + "<Result><ResultDetailMessage></ResultDetailMessage><ResultCode>true</ResultCode><ResultMessage></ResultMessage><DataCount>"
                            + value.size() + "</DataCount></Result>"
                            + "<EpcList>";
                    // Each EPC becomes an EpcItems element with the tenant code; DataCount carries
                    // this chunk's size.
                    StringBuilder strEPCItem = new StringBuilder();
                    for (String strEpc : value) {
                        strEPCItem.append("<EpcItems>")
                                .append("<EPCCode>").append(strEpc).append("</EPCCode>")
                                .append("<TenantCode>").append(mTenantCode).append("</TenantCode>")
                                .append("</EpcItems>");
                    }
                    strXml += strEPCItem + "</EpcList></epcRecords>";

                    // SOAP形式でパラメータを送信
                    String msgSOAP = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                            "<soap:Body>" +
                            "<" + mApiName + " xmlns=\"http://tempuri.org/\" >" +
                            strXml +
                            "<shipmentBizStepIndexNum>" + mShipmentBizStepIndexNum + "</shipmentBizStepIndexNum>" +
                            "</" + mApiName + ">" +
                            "</soap:Body>" +
                            "</soap:Envelope>";
                    // A new client per chunk; execute blocks this background thread until the
                    // response arrives.
                    OkHttpClient client = new OkHttpClient();
                    RequestBody body = RequestBody.create(XML, msgSOAP);
                    Request request = new Request.Builder()
                            .url(mUrl)
                            .addHeader("Content-Type", "text/xml; charset=utf-8")
                            .addHeader("Accept", "application/xml; charset=utf-8")
                            .post(body)
                            .build();

                    Response response = client.newCall(request).execute();
                    LogUtil.logOutput(mContext, 2, "[" + mApiName + "] doInBackground end");
                    int result = 0;
                    // A non-successful response leaves result 0. Otherwise ResultCode true gives
                    // 1, and a false code whose ResultDetailMessage equals the err_arrival_msg_006
                    // string gives -1.
                    if (response.isSuccessful()) {
                        XmlPullParserFactory pullParserFactory;
                        pullParserFactory = XmlPullParserFactory.newInstance();
                        pullParserFactory.setNamespaceAware(true);
                        XmlPullParser parser = pullParserFactory.newPullParser();

                        parser.setInput(new StringReader(response.body().string()));

                        int eventType = parser.getEventType();
                        boolean resultCode = false;
                        String errMsg = "";

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_DOCUMENT:
                                    System.out.println("Start document");
                                    break;

                                case XmlPullParser.START_TAG:
                                    if (parser.getName().equals("ResultCode")) {
                                        resultCode = Boolean.parseBoolean(parser.nextText());
                                    } else if (parser.getName().equals("ResultDetailMessage")) {
                                        errMsg = String.valueOf(parser.nextText());
                                    }
                                    break;
                            }
                            eventType = parser.next();
                        }

                        if (resultCode) {
                            result = 1;
                        }else {
                            if(errMsg.equals(getString(R.string.err_arrival_msg_006)))
                                result = -1;
                        }
                    }
                    if (result == 0) {
                        failed = true;
                    }
                    // After the last chunk, any earlier failure takes precedence over that chunk's
                    // result.
                    if (i == 0) {
                        return failed ? 0 : result;
                    }

                } catch (Exception e) {
                    // A chunk that throws marks the batch failed and the loop moves on; if it was
                    // the last one, the loop ends and 0 is returned below.
                    LogUtil.logOutput(mContext, 0, e.toString());
                    failed = true;
                }
            }
            return 0;
        }
        /*
         * HTTP通信キャンセル
         * */
        @Override
        protected void onCancelled() {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] onCancelled start");
            if (mCallback != null) {
                mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] onCancelled end");
        }

        /*
         * HTTP通信完了
         * */
        @Override
        protected void onPostExecute(Integer result) {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] onPostExecute start");
            if (mCallback != null) {
                mCallback.postExecute(result);
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] onPostExecute end");
        }
    }

    /**
     * Callbacks for the send task; postExecute receives the 1, -1 or 0 returned by doInBackground.
     */
    public interface AsyncCallback2 {
        public void preExecute();
        public void postExecute(int result);
        public void postCancel();
    }

    /*------------------------------------------------------------------*/
    /* 画面サイズを取得                                                  */
    /*------------------------------------------------------------------*/
    private void getScreenSize() {
        // 画面上の横、縦の解像度を取得
        Display disp = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // densityDpiはdpiの値から算出される表示密度のカテゴリを戻します。
        dpi = (float) getResources().getDisplayMetrics().densityDpi;
    }

    /*------------------------------------------------------------------*/
    /*                     読取出力選択ダイアログ                          */
    /*------------------------------------------------------------------*/
    /**
     * 読取出力選択ダイアログ
     *
     * @param context
     *            コンテキスト
     * @param okListener
     *            OKリスナー
     */
    private void showCustomInputDialog(final Context context, final View.OnClickListener okListener) {
        // カスタムダイアログ
        new Handler(Looper.getMainLooper()).post(() -> {
            // Built on the main looper so it can be called from any thread; it cannot be dismissed
            // by back or an outside touch, only by OK.
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dialog.show();

            Window window = dialog.getWindow();
            window.setContentView(R.layout.custom_dialog_select_shipping);
            final RadioButton buttonOutPowerMin = (RadioButton) window.findViewById(R.id.btn_item_min);
            final RadioButton buttonOutPowerMedium = (RadioButton) window.findViewById(R.id.btn_item_current);
            final RadioButton buttonOutPowerMax = (RadioButton) window.findViewById(R.id.btn_item_max);
            String strOutPowerMinTmp = "";
            String strOutPowerMediumTmp = "";
            String strOutPowerMaxTmp = "";
            final TextView textViewOutPowerMin = (TextView) window.findViewById(R.id.tvMin);
            final TextView textViewOutPowerMedium = (TextView) window.findViewById(R.id.tvCurrent);
            final TextView textViewOutPowerMax = (TextView) window.findViewById(R.id.tvMax);
            String deviceName = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_DEVICE_NAME", "UF-3000");

            // The default power labels depend on the model group of the stored device name; a name
            // in no group leaves all three labels empty.
            switch (deviceName)
            {
                case "UF-3000-HM-S":
                    strOutPowerMinTmp = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ARRIVAL_MIN_OUT_POWER", getString(R.string.dft_value_shipment_min_out_power21));
                    strOutPowerMaxTmp = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ARRIVAL_MAX_OUT_POWER", getString(R.string.dft_value_shipment_max_out_power21));
                    strOutPowerMediumTmp = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ARRIVAL_OUT_POWER", getString(R.string.dft_value_shipment_out_power));
                    break;
                case "UF-2200-HM-R":
                case "UF-3000-HMQ-S":
                case "UF-2200-HMB-R":
                    strOutPowerMinTmp = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ARRIVAL_MIN_OUT_POWER", getString(R.string.dft_value_shipment_min_out_power19));
                    strOutPowerMaxTmp = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ARRIVAL_MAX_OUT_POWER", getString(R.string.dft_value_shipment_max_out_power19));
                    strOutPowerMediumTmp = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ARRIVAL_OUT_POWER", getString(R.string.dft_value_shipment_out_power));
                    break;
                case "UF-2200-HL-R":
                case "UF-2200-HR-R":
                    strOutPowerMinTmp = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ARRIVAL_MIN_OUT_POWER", getString(R.string.dft_value_shipment_min_out_power26));
                    strOutPowerMaxTmp = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ARRIVAL_MAX_OUT_POWER", getString(R.string.dft_value_shipment_max_out_power26));
                    strOutPowerMediumTmp = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ARRIVAL_OUT_POWER", getString(R.string.dft_value_shipment_out_power));
                    break;
                case "UF-3000-HLQ-S":
                case "UF-3000-HRQ-S":
                case "UF-2200-HLB-R":
                case "UF-2200-HRB-R":
                case "UF-3000-HR-S":
                case "UF-3000-HL-S":
                    strOutPowerMinTmp = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ARRIVAL_MIN_OUT_POWER", getString(R.string.dft_value_shipment_min_out_power));
                    strOutPowerMaxTmp = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ARRIVAL_MAX_OUT_POWER", getString(R.string.dft_value_shipment_max_out_power));
                    strOutPowerMediumTmp = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ARRIVAL_OUT_POWER", getString(R.string.dft_value_shipment_out_power));
                    break;
                default:
                    break;
            }

            final String strOutPowerMin = strOutPowerMinTmp;
            final String strOutPowerMax = strOutPowerMaxTmp;
            final String strOutPowerMedium = strOutPowerMediumTmp;

            textViewOutPowerMin.setText("低\n" + strOutPowerMinTmp);
            textViewOutPowerMedium.setText("中\n" + strOutPowerMediumTmp);
            textViewOutPowerMax.setText("高\n" + strOutPowerMaxTmp);

            // Low is checked first, then replaced by the saved choice: a saved dialog choice
            // (KEY_ARRIVAL_SET_OUT_POWER) is matched against low, medium and high, and without one
            // the stored arrival power is matched. No match selects medium. Listeners are attached
            // afterwards, so this setup saves nothing.
            buttonOutPowerMin.setChecked(true);
            buttonOutPowerMedium.setChecked(false);
            buttonOutPowerMax.setChecked(false);
            // init value
            if(Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_SET_OUT_POWER", "").length() > 0) {
                if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_SET_OUT_POWER", "").equals(strOutPowerMinTmp)) {
                    buttonOutPowerMin.setChecked(true);
                    buttonOutPowerMedium.setChecked(false);
                    buttonOutPowerMax.setChecked(false);
                } else if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_SET_OUT_POWER", "").equals(strOutPowerMediumTmp)) {
                    buttonOutPowerMin.setChecked(false);
                    buttonOutPowerMedium.setChecked(true);
                    buttonOutPowerMax.setChecked(false);
                } else if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_SET_OUT_POWER", "").equals(strOutPowerMaxTmp)) {
                    buttonOutPowerMin.setChecked(false);
                    buttonOutPowerMedium.setChecked(false);
                    buttonOutPowerMax.setChecked(true);
                }else{
                    buttonOutPowerMin.setChecked(false);
                    buttonOutPowerMedium.setChecked(true);
                    buttonOutPowerMax.setChecked(false);
                }
            }else{
                if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_OUT_POWER", "").equals(strOutPowerMinTmp)) {
                    buttonOutPowerMin.setChecked(true);
                    buttonOutPowerMedium.setChecked(false);
                    buttonOutPowerMax.setChecked(false);
                } else if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_OUT_POWER", "").equals(strOutPowerMediumTmp)) {
                    buttonOutPowerMin.setChecked(false);
                    buttonOutPowerMedium.setChecked(true);
                    buttonOutPowerMax.setChecked(false);
                } else if (Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_OUT_POWER", "").equals(strOutPowerMaxTmp)) {
                    buttonOutPowerMin.setChecked(false);
                    buttonOutPowerMedium.setChecked(false);
                    buttonOutPowerMax.setChecked(true);
                }else{
                    buttonOutPowerMin.setChecked(false);
                    buttonOutPowerMedium.setChecked(true);
                    buttonOutPowerMax.setChecked(false);
                }
            }

            // The three radios act as one group: checking one unchecks the others and saves its
            // value at once; unchecking the last checked one checks it again, so one stays
            // selected.
            buttonOutPowerMin.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    buttonOutPowerMedium.setChecked(false);
                    buttonOutPowerMax.setChecked(false);
                    Util.setSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_SET_OUT_POWER", strOutPowerMin);
                } else {
                    if (!buttonOutPowerMedium.isChecked() && !buttonOutPowerMax.isChecked()) {
                        buttonOutPowerMin.setChecked(true);
                    }
                }
            });
            buttonOutPowerMedium.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    buttonOutPowerMin.setChecked(false);
                    buttonOutPowerMax.setChecked(false);
                    Util.setSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_SET_OUT_POWER", strOutPowerMedium);
                } else {
                    if (!buttonOutPowerMin.isChecked() && !buttonOutPowerMax.isChecked()) {
                        buttonOutPowerMedium.setChecked(true);
                    }
                }
            });
            buttonOutPowerMax.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    buttonOutPowerMin.setChecked(false);
                    buttonOutPowerMedium.setChecked(false);
                    Util.setSharedPreferences(mContext, "SECTION_RFID", "KEY_ARRIVAL_SET_OUT_POWER", strOutPowerMax);
                } else {
                    if (!buttonOutPowerMin.isChecked() && !buttonOutPowerMedium.isChecked()) {
                        buttonOutPowerMax.setChecked(true);
                    }
                }
            });
            Button button = (Button) window.findViewById(R.id.btn_ok);
            // OK tags the view with the chosen label text, for example 低 and the value on two
            // lines, before calling okListener; the listener from initButton ignores the tag and
            // writes settings from the saved preference.
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if(buttonOutPowerMin.isChecked())
                    v.setTag(textViewOutPowerMin.getText().toString());
                else if(buttonOutPowerMedium.isChecked())
                    v.setTag(textViewOutPowerMedium.getText().toString());
                else
                    v.setTag(textViewOutPowerMax.getText().toString());
                okListener.onClick(v);
            });
        });
    }
}
