/*
 * Runs one container-shipment reading screen. It connects an RFID reader, configures it, and turns
 * each newly seen tag EPC into an item code. Accepted EPCs are grouped per item in a list with a
 * running total. On confirmation it writes the EPCs to a text file and, when automatic sending is
 * on, posts that file's contents to a SOAP service in batches of up to 1000. Tag events update
 * mReadEpcHash (EPC to item code), mReadDataTable (item code to row, also handed to the
 * application so the item detail screen works on the same table) and mShipmentDataList; the same
 * events fill a queue that a sound thread drains. onStart starts the sound thread and a background
 * connect, and the trigger mode the reader reports decides whether reading starts at once (modes 1
 * and 2) or waits for the start button (mode 3); confirming stops reading, optionally fetches
 * server time, then saves, and sending rereads the file that the save task has just written.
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
import java.util.Collection;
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
 * Screen activity built on RFIDBaseActivity, whose static reader handle mLib receives every reader
 * call made here; disconnectDevice and connectOnline are the entry points through which connection
 * changes reach this screen.
 */
public class ShippingReadContainer extends RFIDBaseActivity implements NotifyForActivityInterface {
    private ImageButton mBtnReadStart;
    private ImageButton mBtnReadStop;
    private ImageButton mBtnOutPut;
    private ImageButton mBtnConfirm;
    private EpcConverter epcConverter;
    /**
     * Filled by the tag data handler with one entry per newly accepted EPC and drained by
     * SoundThread; the handler clears it at the start of each batch and stopReadTags clears it
     * too, so only sounds for the latest batch are pending.
     */
    private ConcurrentLinkedDeque<SoundQueue> mSoundQueues;
    private SoundThread mSoundThread;
    /**
     * Upper bound on distinct accepted EPCs: once mReadEpcHash holds 1000 keys, the next new EPC
     * sets isOverMax, stops reading and shows an error instead of being added, so at most 1000
     * EPCs are kept.
     */
    private final int MAX_COUNT_SHIPPING = 1000;
    /**
     * Request code for the item detail screen; onActivityResult does not compare it and reacts
     * only to result code 1.
     */
    private final int mListActivityReqId = 1;
    /**
     * Maps every accepted EPC to its item code; the tag handler uses its keys to skip EPCs already
     * seen, and both save tasks write exactly these keys (plus the SSCC EPC) to the file.
     */
    private final Hashtable<String, String> mReadEpcHash = new Hashtable<>();
    /**
     * Item rows in the order they were first read; onActivityResult rebuilds it from the shared
     * table, and startReadTags walks it to total rows with logical stock.
     */
    private final List<ShipmentShijiItems> mShipmentDataList = new ArrayList<>();
    /**
     * Screen density in dpi, filled by getScreenSize during onCreate.
     */
    public float dpi = 0;

    LocationMasterItems dataLocation;
    LocationMasterItems dataArena;
    private ShipmentSSCC dataSSCC;

    /**
     * Trigger mode reported by the reader's getTriggerSwMode callback: 3 keeps the on-screen start
     * and stop buttons, while 1 and 2 start reading immediately and watch the trigger switch. It
     * is volatile because reader callbacks and the connect thread write it while the UI thread
     * reads it; it stays 3 until the reader answers.
     */
    protected volatile int triggerModeType = 3;
    /**
     * Flipped on every trigger press; in mode 2 the reading animation and the navigation guard
     * follow this flag rather than whether the trigger is held.
     */
    protected volatile boolean isTriggerToggle = false;
    /**
     * Base code passed to the item master lookup for every decoded item code.
     */
    long mBaseCode;

    /**
     * Preference KEY_AUTO_SEND; sendData takes the save-and-send path when true and the save-only
     * path when false.
     */
    boolean autoSend = false;
    /**
     * When true, an EPC whose item code has no item master record is ignored by the tag handler;
     * when false it is accepted with a "JAN: " manage code.
     */
    boolean itemMasterCheck;

    private TextView mTvTotalReadCount = null;
    /**
     * Number of EPCs accepted in this session; the back button leaves without a confirmation
     * dialog only while it is zero.
     */
    private int mReadCount = 0;
    /**
     * True while the trigger switch reports state 1 (pressed); mode 1 shows the reading animation
     * only while this and mIsStartReadTags are both true.
     */
    private volatile boolean isTriggerOn = false;
    /**
     * Set by the tag handler when the EPC cap is reached and never cleared in this class, so after
     * that the start button keeps showing the over-limit error for the rest of this activity's
     * life.
     */
    private boolean isOverMax = false;
    /**
     * Set when leaving for the detail screen while the trigger was active; in mode 2 the next
     * deviceConnect skips its own automatic start once and clears the flag, leaving the restart to
     * onActivityResult's RESUME_TRIGGER check.
     */
    private boolean checkStartDetail = false;

    /**
     * Power selection dialog; updateRadioWaveAnim dismisses it and sets it to null when reading
     * becomes active, and its OK button clears it.
     */
    private AlertDialog exitDlgTriggerMode = null;
    /**
     * Location name popup, dismissed the same way as the power dialog when reading becomes active.
     */
    private AlertDialog exitDlg = null;
    /**
     * Media type of the SOAP request body built in the send task.
     */
    public static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

    /**
     * Trigger switch listener passed to startMonitoringTriggerSwState. State 1 means pressed:
     * every press flips isTriggerToggle and refreshes the animation, so in mode 2 one press starts
     * the visible reading and the next press ends it. Any other state only clears isTriggerOn.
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
     * Error listener for the read session. In trigger modes it clears both trigger flags and
     * refreshes the animation so the screen stops showing active reading. A non-zero result is
     * logged unless its extended code is one of the three listed values, which are not logged.
     */
    protected final ErrorEventHandler mErrorEventInventory = (resultCode, resultCodeExtended) -> {
        if (triggerModeType == 1
                || triggerModeType == 2) {
            isTriggerOn = false;
            isTriggerToggle = false;
            updateRadioWaveAnim();
        }
        // check ERROR EVENT
        if (resultCode != 0) {
            if (resultCodeExtended != 0x13 && resultCodeExtended != 0x15 && resultCodeExtended != 0x41) {
                LogUtil.logOutput(mContext, 1, "ErrorEvent resultCode=" + resultCode
                        + ", resultCodeExtended=" + resultCodeExtended);
            }
        }
    };

    /**
     * Item code to aggregated row; volatile because onActivityResult replaces the reference with
     * the application's copy while tag events read it from the library's callback.
     */
    private volatile Hashtable<String, ShipmentShijiItems> mReadDataTable = new Hashtable<>();
    /**
     * Adapter backing the item list; the tag handler adds new rows to it and moves updated rows to
     * the top.
     */
    private ShippingItemListAdapter mListAdapter = null;
    /**
     * Server time as yyyyMMddHHmmss, used in the saved file name when time sync is on; empty until
     * a time server call parses successfully, and an empty value makes the save tasks use the
     * device clock.
     */
    private String formatTimeServerSaveShippingData = "";
    /**
     * Server time with a literal Z suffix, used for UpdateDate and ReadDate in the SOAP request;
     * when empty the send task formats the device clock the same way.
     */
    private String formatTimeServerSendData = "";
    /**
     * Total shown in the count label: incremented once per accepted EPC on the UI thread and
     * recomputed as the sum of row read counts in onActivityResult.
     */
    private Integer totalReadLogicalStock = 0;
    private Integer totalCountLogicalStockCheck = 0;
    private Integer totalReadLogicalStockCheck = 0;

    /**
     * Path of the last file written by writeToFileSend; the send path in sendData reads it after
     * the save task succeeds to find the file to parse and upload.
     */
    private String filePathEPC = "";

    /**
     * Stop flag for SoundThread's loop; onStop sets it before joining the thread and onStart
     * clears it after starting a new thread.
     */
    private volatile boolean isShutdownThread = false;

    /**
     * Continuation run by stopReadTags once reading has stopped, or at once when nothing was
     * reading or the stop request failed.
     */
    private interface MyCallback {
        void done();
    }
    /**
     * Hooks for the three AsyncTasks in this class; AsyncTask calls preExecute, postExecute and
     * postCancel on the UI thread, so they may touch views directly.
     */
    public interface AsyncCallback {
        void preExecute();
        void postExecute(boolean result);
        void postCancel();
    }

    /**
     * Sets up state in an order initView depends on: the sound queue and layout first, then
     * preferences and intent extras, because initView reads dataSSCC for the title and
     * dataLocation for the target label.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logOutput(this, 2, "onCreate処理開始");

        mSoundQueues = new ConcurrentLinkedDeque<>();

        setContentView(R.layout.activity_shipping_read);

        getScreenSize();
        autoSend = Util.getBooleanSharedPreferences(this,
                "SECTION_RFID",
                "KEY_AUTO_SEND",
                false);
        // Converter used by the tag handler to turn EPCs into item codes and by the send task to
        // turn the SSCC into its URN form.
        epcConverter = new EpcConverter(mContext);

        if (getIntent() == null) {
            LogUtil.logOutput(this, 0, "intent data does not exist.");
            Util.showCustomAlertDialog(this,
                    getString(R.string.title_error),
                    getString(R.string.err_inventory_msg_001),
                    null, null);
        } else {
            // Target location (its code goes into the file name), arena and SSCC come from the
            // starting intent; dataSSCC may be null, in which case no SSCC EPC is prepended to the
            // saved list.
            dataLocation = (LocationMasterItems) getIntent().getSerializableExtra("data");
            dataArena = (LocationMasterItems) getIntent().getSerializableExtra("data_arena");
            dataSSCC = (ShipmentSSCC) getIntent().getSerializableExtra("serial");
        }
        // The default comes from a boolean resource and applies only when the preference has never
        // been stored.
        itemMasterCheck = Util.getBooleanSharedPreferences(this,
                "SECTION_RFID",
                "KEY_SHIPMENT_CHECK_ITEM_MASTER",
                getResources().getBoolean(R.bool.dft_value_inventory_check_item_master));
        // After the base code is loaded, the read table is registered with the application so the
        // detail screen edits the same object that onActivityResult later reads back.
        mBaseCode = getBaseCode();

        ((MainApplication) getApplication()).setmShipmentDataHash(mReadDataTable);

        initView();
        updateView();

        LogUtil.logOutput(this, 2, "onCreate処理終了");
    }

    /**
     * Builds the list adapter with its navigation callback, the title bar, the target label and
     * its popup, and the button references, then wires the buttons. Any exception is caught and
     * only logged, so the screen may come up partly initialised.
     */
    private void initView() {
        try {
            LogUtil.logOutput(this, 2, "画面初期処理開始");
            mTvTotalReadCount = findViewById(R.id.txt_inventory_total);
            ListView mListView = (ListView) findViewById(R.id.list_records);
            // Row tap handler: opens the item detail screen for the tapped item code after
            // stopping the reader and disabling start and stop.
            mListAdapter = new ShippingItemListAdapter(this, new ShippingRead.ListChangedCallback() {
                @Override
                public void sendItemDetail(Context context, String args) {
                    LogUtil.logOutput(context, 2, "品番明細画面遷移");
                    Intent intent = new Intent(ShippingReadContainer.this, ShippingItemDetailActivity.class);
                    if (triggerModeType == 1 && isTriggerOn) {
                        LogUtil.logOutput(mContext, 2, "読取中のため画面遷移不可(トリガーモード)");
                    } else if (triggerModeType == 2 && isTriggerToggle) {
                        LogUtil.logOutput(mContext, 2, "読取中のため画面遷移不可(トリガーモード)");
                    } else if (triggerModeType == 3 && mIsStartReadTags) {
                        LogUtil.logOutput(mContext, 2, "読取中のため画面遷移不可(非トリガーモード)");
                        // In button mode (3) the tap is refused outright while a read is running.
                        return;
                    }
                    // If the trigger was held or toggled on, the detail screen gets RESUME_TRIGGER
                    // so that onActivityResult can restart reading on return, and checkStartDetail
                    // stops deviceConnect from also starting a read in mode 2.
                    if (isTriggerOn || isTriggerToggle) {
                        intent.putExtra("RESUME_TRIGGER", "RESUME_TRIGGER");
                        checkStartDetail = true;
                    }

                    // Stopping first means no more tag events reach the shared table while the
                    // detail screen is open.
                    stopReadTags(false, null);
                    disableStartStopBtn();

                    intent.putExtra("ItemCode", args);
                    // The detail screen's result comes back to onActivityResult, which rebuilds
                    // everything from the shared table when the result code is 1.
                    startActivityForResult(intent, mListActivityReqId);
                }
            });
            mListView.setAdapter(mListAdapter);

            // The title bar suffix is the SSCC serial reference when an SSCC was passed in,
            // otherwise empty.
            if (dataSSCC != null) {
                setTitleBarShipment(R.color.colorTitleBarBgShipment, getString(R.string.title_shipment), dataSSCC.getSerialReference());
            } else {
                setTitleBarShipment(R.color.colorTitleBarBgShipment, getString(R.string.title_shipment), "");
            }

            TextView textTitle = (TextView) findViewById(R.id.txt_target);
            textTitle.setText(dataLocation.getLocationName());

            TextView lblTarget = (TextView) findViewById(R.id.lbl_target);
            lblTarget.setText(getString(R.string.label_shipment_target));
            // Tapping the target label shows the full location name in a popup; taps are ignored
            // while the reading animation is visible.
            textTitle.setOnClickListener(view -> {
                if (mImgRfid.getVisibility() == View.VISIBLE) {
                    return;
                }
                try {
                    exitDlg = new AlertDialog.Builder(this).create();
                    exitDlg.setCanceledOnTouchOutside(false);
                    exitDlg.getWindow().setBackgroundDrawableResource(R.color.transparent);
                    exitDlg.show();
                    // Returning true for BACK and SEARCH consumes those keys, so only the OK
                    // button closes the popup.
                    exitDlg.setOnKeyListener((dialog, keyCode, event) -> keyCode ==
                            KeyEvent.KEYCODE_BACK ||
                            keyCode == KeyEvent.KEYCODE_SEARCH);

                    Window window = exitDlg.getWindow();
                    window.setContentView(R.layout.pop_diaglog);
                    TextView title = (TextView) window.findViewById(R.id.txt_title);
                    TextView msg = (TextView) window.findViewById(R.id.txt_msg);
                    title.setText("");
                    msg.setText(dataLocation.getLocationName());

                    Button btnOK = (Button) window.findViewById(R.id.btn_ok);
                    btnOK.setOnClickListener(v -> exitDlg.dismiss());

                    Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
                    // Only the OK button is shown; the shared dialog layout also has a cancel
                    // button, which is hidden here.
                    btnCancel.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // The animation image starts hidden; several click handlers treat it being visible as
            // "reading in progress" and ignore input.
            mImgRfid = findViewById(R.id.img_rfid);
            mImgRfid.setVisibility(View.INVISIBLE);

            mBtnReadStart = (ImageButton) findViewById(R.id.btn_read_start);
            mBtnReadStop = (ImageButton) findViewById(R.id.btn_read_stop);
            mBtnOutPut = findViewById(R.id.btn_output);
            mBtnConfirm = findViewById(R.id.btn_confirm);

            // initButton must run after the button fields above are assigned, since it attaches
            // listeners to each of them.
            initButton();

            LogUtil.logOutput(this, 2, "画面初期処理終了");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 0, "画面初期処理エラー");
            LogUtil.logOutput(mContext, 0, e.getMessage());
        }
    }

    /**
     * Wires back, start, stop, output power and confirm. Each handler first drops rapid repeat
     * taps through isFastDoubleClick.
     */
    private void initButton() {
        LogUtil.logOutput(mContext, 2, "initButton start");
        mBtnReturn = findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            // Back is ignored while the animation shows. With no accepted EPCs it leaves directly;
            // otherwise a yes/no dialog asks first, and the no button does nothing.
            mBtnReturn.setOnClickListener(view -> {
                //クイックタップの判定
                if (isFastDoubleClick()) {
                    return;
                }
                if (mImgRfid.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (mReadCount == 0) {
                    LogUtil.logOutput(mContext, 2, "戻るボタン");
                    if (mIsStartReadTags) {
                        // finish runs from the stop callback so the reader is stopped before the
                        // activity goes away.
                        stopReadTags(false, () -> finish());
                    } else {
                        finish();
                    }
                    return;
                }
                String title = getResources().getString(R.string.msg_confirm);
                String msg = getResources().getString(R.string.info_inventory_msg_001);
                String strPositiveButton = getString(R.string.msg_jpn_yes);
                String strNegativeButton = getString(R.string.msg_jpn_no);
                Util.showCustomAlertDialog(mContext, title, msg, strPositiveButton, view1 -> {
                    LogUtil.logOutput(mContext, 2, "戻るボタン");
                    if (mIsStartReadTags) {
                        stopReadTags(false, () -> finish());
                    } else {
                        finish();
                    }
                }, strNegativeButton, view1 -> {

                });
            });
        }

        // Start is refused with an error dialog once the EPC cap has been hit; otherwise a new
        // read session begins.
        mBtnReadStart.setOnClickListener(view -> {
            LogUtil.logOutput(mContext, 2, "読取開始ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            if (isOverMax) {
                String title = getString(R.string.title_error);
                String msg = getString(R.string.err_shipment_msg_005);
                Util.showCustomAlertDialog(this, title, msg, null, null);
                return;
            }
            startReadTags();
        });

        // Stop blocks further clicks for 500 ms and shows a second progress dialog, which
        // stopReadTags dismisses when the stop finishes or fails; errors are shown because
        // displayErrorMessage is true.
        mBtnReadStop.setOnClickListener(view -> {
            LogUtil.logOutput(mContext, 2, "読取停止ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            // 0.5s以内の再クリック防止
            mBtnReadStop.setClickable(false);
            new Handler().postDelayed(() -> mBtnReadStop.setClickable(true), 500);
            showProgress2("処理中", "しばらくおまちください");
            stopReadTags(true, () -> {

            });
        });

        // Opens the three-level power dialog; the dialog's radio buttons have already saved the
        // chosen value by the time OK runs writeConfigToDevice, which reads it back from
        // preferences.
        mBtnOutPut.setOnClickListener(view -> {
            if (isFastDoubleClick()) {
                return;
            }
            showCustomInputDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeConfigToDevice();
                }
            });
            LogUtil.logOutput(mContext, 2, "中断ボタンClick");
        });

        // Confirm disables itself so repeated taps cannot start two saves; it is made clickable
        // again on every cancel, error or save-started path.
        mBtnConfirm.setOnClickListener(view -> {
            LogUtil.logOutput(mContext, 2, "読取終了ボタンClick");
            if (isFastDoubleClick()) {
                return;
            }
            mBtnConfirm.setClickable(false);
            // While reading, the reader is stopped first and the next step runs from the stop
            // callback; both time methods fetch server time and then call sendData, and without
            // time sync sendData runs straight away.
            if (mIsStartReadTags) {
                stopReadTags(false, () -> {
                    if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID",
                                "KEY_TIME_SYNC", false)) {
                        getTimeServerSendData();
                    } else {
                        sendData();
                    }
                });
            } else {
                if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID",
                        "KEY_TIME_SYNC", false)) {
                    getTimeServer();
                } else {
                    sendData();
                }
            }
        });

        LogUtil.logOutput(mContext, 2, "initButton end");
    }

    /**
     * Calls the GetServerCurrentTime service at the KEY_SERVICE_URL address and reads the response
     * file. On a parsed time it fills both server time strings and continues to sendData. If no
     * file comes back, the confirm button is re-enabled and an error is shown, and nothing is
     * saved.
     */
    private void getTimeServer() {
        String wsUrl = Util.getSharedPreferences(
                mContext,
                "SECTION_RFID",
                "KEY_SERVICE_URL",
                "");

        AsyncHttpPostGetTimeServer asyncTaskGetTimeServer = new AsyncHttpPostGetTimeServer(
                mContext,
                "GetServerCurrentTime",
                wsUrl,
                null,
                new MasterDataActivity.AsyncCallback() {
                    @Override
                    public void preExecute() {
                        showProgress("処理中",
                                "しばらくおまちください");
                    }

                    @Override
                    public void postExecute(File filePath) {
                        dismissProgress();
                        if (filePath != null) {
                            String result = "";
                            try {
                                // Entity reference expansion is turned off before parsing the
                                // downloaded response.
                                FileInputStream fstream = new FileInputStream(filePath.getPath());
                                DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
                                fac.setExpandEntityReferences(false);
                                DocumentBuilder builder = fac.newDocumentBuilder();
                                Document doc = builder.parse(new InputSource(fstream));
                                doc.getDocumentElement().normalize();
                                //get root node
                                NodeList nList = doc.getElementsByTagName("GetServerCurrentTimeResponse");
                                //each root's child node
                                for (int i = 0; i < nList.getLength(); i++) {
                                    //get each child
                                    Node nNode = nList.item(i);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        // If several response elements exist, the value from the
                                        // last one is kept.
                                        result = getValue("GetServerCurrentTimeResult", eElement);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A result such as text in the form yyyy-MM-ddTHH:mm:ss becomes 14
                            // digits yyyyMMddHHmmss for the file name and the same fields with a
                            // literal Z for the request; the Z is only text, no time zone
                            // conversion takes place, and SimpleDateFormat.parse ignores any
                            // trailing characters after the seconds.
                            if (result.length() > 0) {
                                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                                SimpleDateFormat outputFormatSave = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                                SimpleDateFormat outputFormatSend = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                                try {
                                    Date date = inputFormat.parse(result);
                                    formatTimeServerSaveShippingData = outputFormatSave.format(date);
                                    formatTimeServerSendData = outputFormatSend.format(date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // sendData runs even when the value was empty or unparsable; the time
                            // strings then keep their earlier values, which are empty at first,
                            // and the save tasks fall back to the device clock.
                            sendData();
                        } else {
                            // The flow ends here, so confirm is made clickable again for another
                            // attempt.
                            mBtnConfirm.setClickable(true);
                            Util.showCustomAlertDialog(
                                    mContext,
                                    getString(R.string.title_error),
                                    "現在のシステム時刻を取得できません。",
                                    null,
                                    null);
                        }
                    }

                    @Override
                    public void postCancel() {
                        ;
                    }
                });

        asyncTaskGetTimeServer.execute();
    }

    /**
     * Does the same fetch, parse and hand-off to sendData as getTimeServer; the confirm handler
     * uses this one when the tap arrives while reading.
     */
    private void getTimeServerSendData() {
        String wsUrl = Util.getSharedPreferences(
                mContext,
                "SECTION_RFID",
                "KEY_SERVICE_URL",
                "");

        AsyncHttpPostGetTimeServer asyncTaskGetTimeServer = new AsyncHttpPostGetTimeServer(
                mContext,
                "GetServerCurrentTime",
                wsUrl,
                null,
                new MasterDataActivity.AsyncCallback() {
                    @Override
                    public void preExecute() {
                        showProgress("処理中",
                                "しばらくおまちください");
                    }

                    @Override
                    public void postExecute(File filePath) {
                        dismissProgress();
                        if (filePath != null) {
                            String result = "";
                            try {
                                FileInputStream fstream = new FileInputStream(filePath.getPath());
                                DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
                                fac.setExpandEntityReferences(false);
                                DocumentBuilder builder = fac.newDocumentBuilder();
                                Document doc = builder.parse(new InputSource(fstream));
                                doc.getDocumentElement().normalize();
                                //get root node
                                NodeList nList = doc.getElementsByTagName("GetServerCurrentTimeResponse");
                                //each root's child node
                                for (int i = 0; i < nList.getLength(); i++) {
                                    //get each child
                                    Node nNode = nList.item(i);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        result = getValue("GetServerCurrentTimeResult", eElement);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (result.length() > 0) {
                                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                                SimpleDateFormat outputFormatSave = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                                SimpleDateFormat outputFormatSend = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                                try {
                                    Date date = inputFormat.parse(result);
                                    formatTimeServerSaveShippingData = outputFormatSave.format(date);
                                    formatTimeServerSendData = outputFormatSend.format(date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Server time strings are filled before sendData, so both the saved
                            // file name and later request dates use the server clock.
                            sendData();
                        } else {
                            mBtnConfirm.setClickable(true);
                            Util.showCustomAlertDialog(
                                    mContext,
                                    getString(R.string.title_error),
                                    "現在のシステム時刻を取得できません。",
                                    null,
                                    null);
                        }
                    }

                    @Override
                    public void postCancel() {
                        ;
                    }
                });

        asyncTaskGetTimeServer.execute();
    }

    /**
     * Decides what confirm does. With no accepted EPCs it only reports that nothing was read. With
     * autoSend it saves the EPC file and then uploads it. Otherwise it only saves the file. Each
     * branch asks for confirmation first and restarts reading in trigger modes when the user backs
     * out.
     */
    private void sendData() {
        String strPositiveButton;
        String strNegativeButton;
        // The check uses only accepted EPCs, so an SSCC alone is never saved.
        if (mReadEpcHash.size() == 0) {
            String title = "";
            String msg = getString(R.string.msg_no_read_tag);
            Util.showCustomAlertDialog(this, title, msg, view -> {
                // In trigger modes confirm stopped the reader, so acknowledging the message
                // resumes reading.
                if (triggerModeType == 1
                        || triggerModeType == 2) {
                    startReadTags();
                }
                mBtnConfirm.setClickable(true);
            }, null);
            return;
        } else {
            if (autoSend) {
                String title = "";
                String msg = "移動出荷を確定し、\nデータを送信します。\nよろしいですか？";
                strPositiveButton = getString(R.string.msg_jpn_yes);
                strNegativeButton = getString(R.string.msg_jpn_no);
                Util.showCustomAlertDialog(this, title, msg, strPositiveButton, view -> {
                    // Reading is stopped again in case a trigger mode resumed it while the dialog
                    // was open.
                    if (mIsStartReadTags) {
                        stopReadTags(true, null);
                    }
                    AsyncSaveInventoryDataSend asyncDataTask = new AsyncSaveInventoryDataSend(
                            mContext, "移動出荷をデータ保存", new AsyncCallback() {
                                @Override
                                public void preExecute() {
                                    showProgress(getString(R.string.msg_processing),
                                            getString(R.string.msg_please_wait));
                                    // Confirm becomes clickable again as soon as the save starts.
                                    mBtnConfirm.setClickable(true);
                                }

                                @Override
                                public void postExecute(boolean result) {
                                    if (!result) {
                                        dismissProgress();
                                        Util.showCustomAlertDialog(
                                                ShippingReadContainer.this,
                                                getString(R.string.title_error),
                                                getString(R.string.err_inventory_msg_011),
                                                null, null);
                                    } else {
                                        // Continues only if writeToFileSend recorded a path;
                                        // sending rereads the file rather than using the in-memory
                                        // hash, so what is uploaded is exactly what was saved.
                                        if (filePathEPC.length() > 0) {
                                            File fileSend = new File(filePathEPC);
                                            // output : [端末ID0]_[入出庫番号1]_[読取時間2]_[ロケーションCD3]_ContShip_[送信区分4].txt
                                            String[] fileName = fileSend.getName().split("_");
                                            if (fileName[4].equals("ContShip")) {
                                                List<String> epcList = new ArrayList<>();
                                                // Lines come back in file order, uppercased by the
                                                // writer, with the SSCC EPC first when one was
                                                // given.
                                                readFromFileSend(fileSend.getPath(), epcList);
                                                String wsUrl = Util.getSharedPreferences(
                                                        mContext,
                                                        "SECTION_RFID",
                                                        "KEY_SERVICE_URL",
                                                        "");
                                                // Part 1 is the fixed -1 written by the save task
                                                // and is sent as SubLocationCode; part 3 is the
                                                // target location code sent as
                                                // shipmentTargetLocationCode.
                                                String subLocationCode = fileName[1];
                                                String locationCodeSend = fileName[3];

                                                AsyncCallback postCallback = new AsyncCallback() {
                                                    @Override
                                                    public void preExecute() {
                                                        showProgress(getResources().
                                                                        getString(R.string.msg_sending_to_server),
                                                                getResources().getString(R.string.msg_please_wait));
                                                    }

                                                    @Override
                                                    public void postExecute(boolean result) {
                                                        LogUtil.logOutput(mContext, 2, "HttpSendDataTask Return Result:" + result);
                                                        dismissProgress();

                                                        // Only a successful upload deletes the file; after a
                                                        // failure it stays in the data folder. Either way
                                                        // the dialog sets result 1001 and closes the screen.
                                                        if (result) {
                                                            Util.deleteFile(fileSend.getPath());
                                                            String msgSendSuccess = getResources().getString(R.string.msg_senddata_success);
                                                            Util.showCustomAlertDialog(
                                                                    mContext,
                                                                    "",
                                                                    msgSendSuccess,
                                                                    view1 -> {
                                                                        ShippingReadContainer.this.setResult(1001);
                                                                        if (mIsStartReadTags) {
                                                                            stopReadTags(false, () -> finish());
                                                                        } else {
                                                                            finish();
                                                                        }
                                                                    },
                                                                    null);

                                                        } else {
                                                            String msgSendFailure = getResources().getString(R.string.msg_senddata_failure);
                                                            Util.showCustomAlertDialog(
                                                                    mContext,
                                                                    getString(R.string.title_error),
                                                                    msgSendFailure,
                                                                    view1 -> {
                                                                        ShippingReadContainer.this.setResult(1001);
                                                                        if (mIsStartReadTags) {
                                                                            stopReadTags(false, () -> finish());
                                                                        } else {
                                                                            finish();
                                                                        }
                                                                    },
                                                                    null);
                                                        }

                                                    }

                                                    @Override
                                                    public void postCancel() {
                                                        ;
                                                    }
                                                };

                                                AsyncHttpPostTaskSendEpcShipmentContainerList asyncHttpPostTaskSendEpcList = new AsyncHttpPostTaskSendEpcShipmentContainerList(ShippingReadContainer.this,
                                                        "AddShipmentWithContainerRecords",
                                                        wsUrl,
                                                        subLocationCode,
                                                        epcList,
                                                        locationCodeSend,
                                                        postCallback);
                                                // The task removes the first list element as the
                                                // SSCC and posts the remaining EPCs in chunks of up
                                                // to 1000.
                                                asyncHttpPostTaskSendEpcList.execute();
                                            } else {
                                                // Reached when the saved name does not have ContShip
                                                // at index 4.
                                                dismissProgress();
                                                Util.showCustomAlertDialog(
                                                        ShippingReadContainer.this,
                                                        getString(R.string.title_error),
                                                        getString(R.string.err_shipment_msg_004),
                                                        null, null);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void postCancel() {
                                    dismissProgress();
                                }
                            });
                    asyncDataTask.execute();
                }, strNegativeButton, view -> {
                    mBtnConfirm.setClickable(true);
                    if (triggerModeType == 1
                            || triggerModeType == 2) {
                        startReadTags();
                    }
                });
            } else {
                // Save-only path: the file stays in the app data folder, and the screen closes
                // with result 1001 after the success dialog.
                String title = "";
                String msg = "移動出荷を確定し、\nデータを保存します。\nよろしいですか？";
                strPositiveButton = getString(R.string.msg_jpn_yes);
                strNegativeButton = getString(R.string.msg_jpn_no);
                Util.showCustomAlertDialog(this, title, msg, strPositiveButton,
                        view -> {
                            AsyncSaveInventoryDataTask asyncDataTask = new AsyncSaveInventoryDataTask(mContext, "移動出荷をデータ保存", new AsyncCallback() {
                                @Override
                                public void preExecute() {
                                    showProgress(getString(R.string.msg_processing),
                                            getString(R.string.msg_please_wait));
                                }

                                @Override
                                public void postExecute(boolean result) {
                                    dismissProgress();
                                    if (!result) {
                                        // On a failed save confirm becomes clickable again so the
                                        // user can retry.
                                        String msg = "移動出荷をデータの保存に失敗しました。";
                                        mBtnConfirm.setClickable(true);
                                        Util.showCustomAlertDialog(
                                                ShippingReadContainer.this,
                                                getString(R.string.title_error),
                                                msg,
                                                null, null);
                                    } else {
                                        String msg = "保存しました。";
                                        Util.showCustomAlertDialog(
                                                ShippingReadContainer.this,
                                                "",
                                                msg,
                                                view1 -> {
                                                    ShippingReadContainer.this.setResult(1001);
                                                    if (mIsStartReadTags) {
                                                        stopReadTags(false, () -> finish());
                                                    } else {
                                                        finish();
                                                    }
                                                },
                                                null);
                                    }
                                }

                                @Override
                                public void postCancel() {
                                    dismissProgress();
                                }
                            });
                            asyncDataTask.execute();
                        }, strNegativeButton, view -> {
                    mBtnConfirm.setClickable(true);
                    if (triggerModeType == 1
                            || triggerModeType == 2) {
                        startReadTags();
                    }
                });
            }
        }
    }

    /**
     * Disables start and stop until the reader reports its trigger mode, begins connecting on a
     * background thread, and starts a fresh sound thread. A new SoundThread is needed on each
     * start because onStop ends the previous one.
     */
    @Override
    protected void onStart() {
        LogUtil.logOutput(mContext, 2, "onStart開始");
        super.onStart();
        setListener(this);

        disableStartStopBtn();

        this.updateReadBtnState();

        deviceConnect();

        mSoundThread = new SoundThread();
        mSoundThread.start();
        isShutdownThread = false;

        updateView();
        LogUtil.logOutput(mContext, 2, "onStart終了");
    }

    /**
     * Stops any read without error dialogs, then signals the sound thread and waits up to one
     * second for it to finish before the normal stop.
     */
    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, 2, "onStop処理開始");
        stopReadTags(false, null);
        try {
            isShutdownThread = true;
            if (mSoundThread != null) {
                mSoundThread.join(1000);
            }
        } catch (InterruptedException e) {
            // nop
        }
        super.onStop();

        LogUtil.logOutput(mContext, 2, "onStop処理終了");
    }

    /**
     * Hardware back follows exactly the back button's rules, including the confirmation dialog
     * when EPCs were read.
     */
    @Override
    public void onBackPressed() {
        mBtnReturn.callOnClick();
    }

    /**
     * On result code 1, rebuilds the list, the EPC hash and the total from the application's
     * shared table, which the detail screen may have changed. Rows whose read count and logical
     * stock count are both zero are dropped; the total is the sum of the remaining read counts.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1) {
            mReadDataTable = ((MainApplication) getApplication()).getmShipmentDataHash();
            mShipmentDataList.clear();
            mListAdapter.clear();
            mReadEpcHash.clear();
            totalReadLogicalStock = 0;
            for (String itemCode : mReadDataTable.keySet()) {
                if (mReadDataTable.get(itemCode) != null &&
                        (Objects.requireNonNull(mReadDataTable.get(itemCode)).getReadCount() != 0 ||
                                Objects.requireNonNull(mReadDataTable.get(itemCode)).getLogicalStockCount() != 0)) {

                    mShipmentDataList.add(mReadDataTable.get(itemCode));
                    totalReadLogicalStock = totalReadLogicalStock +
                            Objects.requireNonNull(mReadDataTable.get(itemCode)).getReadCount();
                    mListAdapter.addData(mReadDataTable.get(itemCode), false);
                    for (ShipmentEpcItems itemEpc : Objects.requireNonNull(mReadDataTable.get(itemCode)).getEpcItemsList()) {
                        if (!mReadEpcHash.contains(itemEpc.epcCode)) {
                            // EPCs flagged as sent are left out of the hash, so the next save does
                            // not write them.
                            if (!itemEpc.sendFlag) {
                                mReadEpcHash.put(itemEpc.epcCode, itemEpc.getItemCode());
                            }
                        }
                    }
                }
            }
            String strTemp = "" + totalReadLogicalStock;
            mTvTotalReadCount.setText(strTemp);

            // Restarts reading only when the detail screen echoed RESUME_TRIGGER and the reader is
            // in a trigger mode.
            if (data != null && data.getStringExtra("RESUME_TRIGGER") != null) {
                if (triggerModeType == 1
                        || triggerModeType == 2) {
                    startReadTags();
                }
            }
        }
    }

    /**
     * Called when the reader goes away. wasReading is captured before the flag is cleared, so the
     * disconnect dialog appears only if a read was interrupted; flags, animation and buttons are
     * reset before the base class handles the disconnect.
     */
    @Override
    public void disconnectDevice(String title, String message, String extra) {
        boolean wasReading = mIsStartReadTags;
        mIsStartReadTags = false;
        isTriggerOn = false;
        isTriggerToggle = false;
        disableStartStopBtn();
        updateRadioWaveAnim();
        updateReadBtnState();
        deviceDisConnect(wasReading);
        if (wasReading) {
            Util.showCustomAlertDialog(mContext, title, message, null, null);
        }
        dismissProgress2();
        LogUtil.logOutput(mContext, 2, "RFID切断処理");
    }

    /**
     * Reconnects only when the library is in USB mode and has not claimed the device.
     */
    @Override
    public void connectOnline() {
        LogUtil.logOutput(mContext, 2,
                "connectOnline communicationMode=" + mLib.getCommunicationMode() + ", isClaimed=" + mLib.isClaimed());
        if (mLib.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()
                && !mLib.isClaimed()) {
            LogUtil.logOutput(mContext, 2, "try to connect USB");
            deviceConnect("USB", mRFIDConnectedCallback);
        }
    }

    /**
     * Runs after any successful connect: writes the reader settings, then asks for the trigger
     * mode. Mode 3 enables the start and stop buttons; mode 2 clears the toggle and starts
     * reading; any other value is treated as mode 1 and also starts reading.
     */
    final RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {
        @Override
        public void onConnected() {
            LogUtil.logOutput(mContext, 2, "デバイス接続完了");
            writeConfigToDevice();
            int[] trigger = new int[1];
            mLib.getTriggerSwMode((modeType, resultCode, resultCodeExtended) -> {
                trigger[0] = modeType;
                if (trigger[0] == 3) {
                    triggerModeType = 3;
                    enableStartStopBtn();
                } else if (trigger[0] == 2) {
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

    public void updateView() {

    }

    /**
     * Background save used by the save-only path: writes the accepted EPCs, with the SSCC EPC
     * first when present, to a new text file and reports success to the callback.
     */
    public class AsyncSaveInventoryDataTask extends AsyncTask<Void, Void, Boolean> {
        private final Context mContext;
        private final AsyncCallback mCallback;
        private final String mProcName;

        public AsyncSaveInventoryDataTask(Context context, String methodName, AsyncCallback taskEnded) {
            this.mContext = context;
            this.mCallback = taskEnded;
            this.mProcName = methodName;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onPreExecute start");
            if (this.mCallback != null) {
                this.mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onPreExecute end");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] doInBackground start");
            boolean isSuccess = true;
            // Hashtable key order is unspecified, so EPC lines are not in read order; the SSCC
            // goes to index 0 because the send task takes the first line as the SSCC.
            List<String> mListEpc = new ArrayList<>(mReadEpcHash.keySet());
            if (dataSSCC != null) {
                mListEpc.add(0, dataSSCC.getEpcCode());
            }
            if (mListEpc.size() > 0) {
                String terminalId = Util.getSharedPreferences(
                        mContext,
                        "SECTION_RFID",
                        "KEY_TERMINAL_LOCATION",
                        "");
                // output : [端末ID0]_[入出庫番号1]_[読取時間2]_[ロケーションCD3]_ContShip_[送信区分4].txt
                Date date = new Date();
                SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String formatTimeDevice = fileFormat.format(date);
                String formatTime = "";
                if (Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID",
                        "KEY_TIME_SYNC", false)) {

                    // With time sync on, a parsed server time is preferred; an empty server string
                    // falls back to the device time.
                    if (formatTimeServerSaveShippingData.length() > 0) {
                        formatTime = formatTimeServerSaveShippingData;
                    } else {
                        formatTime = formatTimeDevice;
                    }
                } else {
                    formatTime = formatTimeDevice;
                }
                // Example: terminal ID T01 and location L001 give T01_-1_<14-digit
                // time>_L001_ContShip_0.txt; the fixed ContShip part is what the send path checks
                // after splitting on underscores.
                String filenameEPC = terminalId + "_"
                        + "-1" + "_"
                        + formatTime + "_"
                        + dataLocation.getLocationCode() + "_"
                        + "ContShip" + "_"
                        + "0" + ".txt";
                // A write failure makes the task report false, which the caller shows as a save
                // error.
                if (!writeToFileSend(filenameEPC, mListEpc)) {
                    LogUtil.logOutput(mContext, 0, "failed saving send epc data");
                    isSuccess = false;
                }
            }
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] doInBackground end");

            return isSuccess;
        }

        @Override
        protected void onCancelled() {
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onCancelled start");
            if (this.mCallback != null) {
                this.mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onCancelled end");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onPostExecute start");
            if (this.mCallback != null) {
                this.mCallback.postExecute(result);
            }
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onPostExecute end");
        }
    }

    /**
     * Same file writing as the save-only task, used by the save-and-send path; its success leads
     * sendData to reread the file and upload it.
     */
    public class AsyncSaveInventoryDataSend extends AsyncTask<Void, Void, Boolean> {
        private final Context mContext;
        private final AsyncCallback mCallback;
        private final String mProcName;

        public AsyncSaveInventoryDataSend(Context context, String methodName, AsyncCallback taskEnded) {
            this.mContext = context;
            this.mCallback = taskEnded;
            this.mProcName = methodName;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onPreExecute start");
            if (this.mCallback != null) {
                this.mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onPreExecute end");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] doInBackground start");
            boolean isSuccess = true;
            // The list starts with the SSCC EPC when one was passed in, matching what the upload
            // expects at index 0.
            List<String> mListEpc = new ArrayList<>(mReadEpcHash.keySet());
            if (dataSSCC != null) {
                mListEpc.add(0, dataSSCC.getEpcCode());
            }
            if (mListEpc.size() > 0) {
                String terminalId = Util.getSharedPreferences(
                        mContext,
                        "SECTION_RFID",
                        "KEY_TERMINAL_LOCATION",
                        "");
                // output : [端末ID0]_[入出庫番号1]_[読取時間2]_[ロケーションCD3]_ContShip_[送信区分4].txt
                Date date = new Date();
                SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String formatTimeDevice = fileFormat.format(date);
                String formatTime = "";
                if (Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID",
                        "KEY_TIME_SYNC", false)) {

                    if (formatTimeServerSaveShippingData.length() > 0) {
                        formatTime = formatTimeServerSaveShippingData;
                    } else {
                        formatTime = formatTimeDevice;
                    }
                } else {
                    formatTime = formatTimeDevice;
                }

                String filenameEPC = terminalId + "_"
                        + "-1" + "_"
                        + formatTime + "_"
                        + dataLocation.getLocationCode() + "_"
                        + "ContShip" + "_"
                        + "0" + ".txt";
                // filePathEPC is set inside writeToFileSend, so after a true result the caller can
                // locate the file.
                if (!writeToFileSend(filenameEPC, mListEpc)) {
                    LogUtil.logOutput(mContext, 0, "failed saving send epc data");
                    isSuccess = false;
                }
            }
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] doInBackground end");

            return isSuccess;
        }

        @Override
        protected void onCancelled() {
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onCancelled start");
            if (this.mCallback != null) {
                this.mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onCancelled end");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onPostExecute start");
            if (this.mCallback != null) {
                this.mCallback.postExecute(result);
            }
            LogUtil.logOutput(mContext, 2, "["+mProcName+"] onPostExecute end");
        }
    }


    /**
     * Posts the EPC list to the SOAP operation named by apiName, one request per chunk of up to
     * 1000 EPCs, and reports true only when every request succeeded.
     */
    private class AsyncHttpPostTaskSendEpcShipmentContainerList extends AsyncTask<Void, Void, Boolean> {
        private final Context mContext;
        private final String mUrl;
        private final String mSubLocationCode;
        private final AsyncCallback mCallback;
        private final String mApiName;
        private final List<String> mEpcList;
        private final String mLocationCodeSend;

        public AsyncHttpPostTaskSendEpcShipmentContainerList(Context context, String apiName,
                                                             String url, String subLocationCode,
                                                             List<String> epcList, String locationCodeSend, AsyncCallback taskEnded) {
            this.mContext = context;
            this.mUrl = url;
            this.mSubLocationCode = subLocationCode;
            this.mCallback = taskEnded;
            this.mApiName = apiName;
            this.mEpcList = epcList;
            this.mLocationCodeSend = locationCodeSend;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, 2, "["+mApiName+"] onPreExecute start");
            if (this.mCallback != null) {
                this.mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, 2, "["+mApiName+"] onPreExecute end");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            LogUtil.logOutput(mContext, 2, "["+mApiName+"] doInBackground start");
            String tenantCode = Util.getSharedPreferences(
                    mContext,
                    "SECTION_RFID",
                    "KEY_TENANT_CODE",
                    "");
            // LocationCode in the request comes from KEY_TERMINAL_LOCATION, the same preference
            // the save tasks use as the terminal ID in the file name.
            String locationCode = Util.getSharedPreferences(
                    mContext,
                    "SECTION_RFID",
                    "KEY_TERMINAL_LOCATION",
                    "");
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            String formatTimeSendDevice = dateFormat.format(date);
            String updateDate = "";
            if (Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID",
                    "KEY_TIME_SYNC",
                    false)) {

                // With time sync on, the server time string is used when present; otherwise the
                // device clock formatted with a literal Z.
                if (formatTimeServerSendData.length() > 0) {
                    updateDate = formatTimeServerSendData;
                } else {
                    updateDate = formatTimeSendDevice;
                }

            } else {
                updateDate = formatTimeSendDevice;
            }
            // The first element is taken as the SSCC and removed from the caller's list, so every
            // chunk holds only item EPCs.
            String sscc = this.mEpcList.get(0);
            this.mEpcList.remove(0);
            // Device code is issuance place and terminal joined by a hyphen, each defaulting to 0,
            // e.g. 0-0 when neither is set.
            String deviceCode = Util.getSharedPreferences(
                    mContext,
                    "SECTION_RFID",
                    "KEY_ISSUANCE_PLACE", "0")
                    + "-"
                    + Util.getSharedPreferences(
                    mContext,
                    "SECTION_RFID",
                    "KEY_ISSUANCE_TERMINAL",
                    "0");
            String URL = this.mUrl;

            // send the EPCs in chunks of 1000
            final Collection<List<String>> values;
            // Index i goes to group i / 1000, so 2500 EPCs form groups 0, 1 and 2 with 1000, 1000
            // and 500 entries.
            values = IntStream.range(0, mEpcList.size()).boxed().collect(
                    Collectors.groupingBy(i -> i / 1000, Collectors.mapping(mEpcList::get, Collectors.toList()))).values();
            // Counts down the chunks still to send; with three chunks it reaches 0 on the third
            // request.
            int counterLoop = values.size();
            for (List<String> epcList : values) {
                counterLoop--;
                try {
                    // Values are concatenated into the XML as they are, so they must not contain
                    // XML markup characters; DataCount is the size of the current chunk, not of
                    // the whole list.
                    String epcRecords = "<bizStepItems>" +
                            "<UpdateDate>" + updateDate + "</UpdateDate>" +
                            "<ReadDate>" + updateDate + "</ReadDate>" +
                            "<DeviceCode>" + deviceCode + "</DeviceCode>" +
                            "<SubLocationCode>" + this.mSubLocationCode + "</SubLocationCode>" +
                            "<TenantCode>" + tenantCode + "</TenantCode>" +
                            "<DeleteFlag>0</DeleteFlag>" +
                            "<LocationCode>" + locationCode + "</LocationCode>" +
                            "</bizStepItems><epcRecords><Result><ResultDetailMessage></ResultDetailMessage>" +
                            "<ResultCode>true</ResultCode>" +
                            "<ResultMessage></ResultMessage>" +
                            "<DataCount>" + epcList.size() + "</DataCount>" +
                            "</Result>" +
                            "<EpcList>";
                    StringBuilder stringBuilderEpc = new StringBuilder();
                    for (String epc : epcList) {
                        stringBuilderEpc.append("<EpcItems><EPCCode>").append(epc).append("</EPCCode>");
                        stringBuilderEpc.append("<TenantCode>").append(tenantCode).append("</TenantCode>");
                        stringBuilderEpc.append("</EpcItems>");
                    }
                    epcRecords += stringBuilderEpc;
                    epcRecords += "</EpcList></epcRecords>";

                    // The SSCC is sent both as the hex EPC and in URN form from the EPC converter,
                    // inside a SOAP 1.1 envelope whose operation element is named by apiName.
                    String soapXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
                            "<" + mApiName + " xmlns=\"http://tempuri.org/\" >" +
                            epcRecords +
                            "<shipmentTargetLocationCode>" + mLocationCodeSend + "</shipmentTargetLocationCode>" +
                            "<hexstrSSCC>" + sscc + "</hexstrSSCC>" +
                            "<urnSSCC>" + epcConverter.toUrn(sscc) + "</urnSSCC>" +
                            "<shipmentTargetTenantCode>" + tenantCode + "</shipmentTargetTenantCode>" +
                            "</" + mApiName + "></soap:Body></soap:Envelope>";

                    // A new client per chunk; execute runs synchronously on this background
                    // thread.
                    OkHttpClient clientPost = new OkHttpClient();
                    RequestBody requestBodyPost = RequestBody.create(XML, soapXML);

                    Request requestPost = new Request.Builder()
                                        .url(URL)
                                        .addHeader("Content-Type", "text/xml; charset=utf-8")
                            .addHeader("Accept", "application/xml; charset=utf-8")
                            .post(requestBodyPost)
                            .build();
                    Response responsePost = clientPost.newCall(requestPost).execute();
                    LogUtil.logOutput(mContext, 2, "["+mApiName+"] doInBackground end");
                    // Returns after the last chunk with its status, or at the first failing chunk
                    // with false; earlier chunks that succeeded are not rolled back.
                    if (counterLoop == 0 || !responsePost.isSuccessful()) {
                        return responsePost.isSuccessful();
                    }
                } catch (Exception e) {
                    // Any exception, such as a network error, ends sending and reports false.
                    LogUtil.logOutput(mContext, 0, e.toString());
                    return false;
                }
            }
            // Reached only when there are no chunks, i.e. the list held nothing but the SSCC, so
            // no request is made and false is reported.
            return false;
        }

        @Override
        protected void onCancelled() {
            LogUtil.logOutput(mContext, 2, "["+mApiName+"] onCancelled start");
            if (this.mCallback != null) {
                this.mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, 2, "["+mApiName+"] onCancelled end");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.logOutput(mContext, 2, "["+mApiName+"] onPostExecute start");
            if (this.mCallback != null) {
                this.mCallback.postExecute(result);
            }
            LogUtil.logOutput(mContext, 2, "["+mApiName+"] onPostExecute end");
        }
    }

    /**
     * Stops reading and then runs callback. If not reading, callback runs at once. In trigger
     * modes, trigger monitoring is stopped first. The stop callback clears mIsStartReadTags, runs
     * callback and refreshes the UI. If the stop request itself returns non-zero, callback still
     * runs and the progress dialog is dismissed here.
     */
    private void stopReadTags(boolean displayErrorMessage, MyCallback callback) {
        LogUtil.logOutput(mContext, 2, "リード停止処理開始");

        // Pending sounds are dropped immediately so no beeps play after the stop.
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

        // when use trigger
        LogUtil.logOutput(mContext, 2, "check trigger mode and remove trigger callback start");
        if (triggerModeType == 1
                || triggerModeType == 2) {
            mLib.stopMonitoringTriggerSwState(() -> {
                LogUtil.logOutput(mContext, 2, "stopMonitoringTriggerSwState callback");
                isTriggerOn = false;
                updateRadioWaveAnim();
            });
        }
        LogUtil.logOutput(mContext, 2, "check trigger mode and remove trigger callback end");
        int result = mLib.stopReadTags((i, i1) -> {
            LogUtil.logOutput(mContext, 2, "stopReadTags callback resultCode=" + i
                    + ", resultCodeExtended=" + i1);
            // Errors reported later by the stop callback are shown only when the caller asked for
            // dialogs.
            if (i != 0
                    && displayErrorMessage) {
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
            if (displayErrorMessage) {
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
     * Starts a read session: reapplies session, flag and Q settings, starts reading with the fixed
     * arguments, enables data events, and in trigger modes starts watching the trigger switch. Any
     * failure shows a dialog and leaves mIsStartReadTags unchanged.
     */
    private void startReadTags() {
        // Sum the read counts and logical stock counts of items that have logical stock
        for (int i = 0; i < mShipmentDataList.size(); i++) {
            if (mShipmentDataList.get(i).getLogicalStockCount() > 0) {
                totalReadLogicalStockCheck = totalReadLogicalStockCheck + mShipmentDataList.get(i).getReadCount();
                totalCountLogicalStockCheck = totalCountLogicalStockCheck + mShipmentDataList.get(i).getLogicalStockCount();
            }
        }
        writeConfigToDevice2();
        LogUtil.logOutput(mContext, 2, "RFID継続読取モード処理開始");
        // Only logs; startReadTags is still called again even if a read is running.
        if (mIsStartReadTags) {
            LogUtil.logOutput(mContext, 2, "already start read tag..");
        }

        int result = mLib.startReadTags("00000000",
                "00000000", -1, mDataEvent, mErrorEventInventory);

        LogUtil.logOutput(mContext, 2, "startReadTags result=" + result);
        // A result of 0 or 151 counts as started; any other code gets one more attempt, and a
        // second failure ends with an error dialog.
        if (result != 0
                && result != 151) {
            result = mLib.startReadTags("00000000",
                    "00000000", -1, mDataEvent, mErrorEventInventory);
            if (result != 0) {
                Util.showCustomAlertDialog(mContext,
                        getString(R.string.title_error),
                        getString(R.string.message_processfailed_startReadTags),
                        null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_startReadTags));
                return;
            }
        }

        // Data events must be enabled for the tag handler to receive batches; the handler enables
        // them again after each batch.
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

        // Trigger monitoring is started with an argument of 200 and uses getmTriggerEventHandler,
        // which updates the trigger flags and the animation.
        if (triggerModeType == 1
                || triggerModeType == 2) {
            mLib.startMonitoringTriggerSwState(200, getmTriggerEventHandler, (resultCode, resultCodeExtended)
                    -> LogUtil.logOutput(mContext, 0, "Trigger ErrorEventHandler onEvent resultCode=" + resultCode
                    + ", resultCodeExtended=" + resultCodeExtended));
        }
        updateRadioWaveAnim();
        updateReadBtnState();
    }

    /**
     * Shows the start button while idle and the stop button while reading; it posts to the UI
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
     * Decides whether the screen shows active reading. Mode 3 follows mIsStartReadTags, mode 2
     * needs toggle and reading, mode 1 needs trigger held and reading. Active shows the animation,
     * disables output and back, closes open dialogs, and schedules the animation runnable after
     * 500 ms. Inactive cancels it, resets mAnimFlag to 1 and restores the buttons; any other mode
     * value changes nothing.
     */
    private void updateRadioWaveAnim() {
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "updateRadioWaveAnim start");
            if (triggerModeType == 3) {
                if (mIsStartReadTags) {
                    mImgRfid.setVisibility(View.VISIBLE);
                    mBtnOutPut.setEnabled(false);
                    mBtnReturn.setEnabled(false);
                    mBtnReturn.setAlpha(0.5f);
                    if (exitDlgTriggerMode != null) {
                        exitDlgTriggerMode.dismiss();
                        exitDlgTriggerMode = null;
                    }
                    if (exitDlg != null) {
                        exitDlg.dismiss();
                        exitDlg = null;
                    }
                    mIntervalHander.postDelayed(mIntervalRunn, 500L);

                } else {
                    if ((mIntervalHander != null) && (mIntervalRunn != null)) {
                        mIntervalHander.removeCallbacks(mIntervalRunn);
                    }
                    mAnimFlag = 1;
                    mImgRfid.setVisibility(View.GONE);
                    mBtnOutPut.setEnabled(true);
                    mBtnReturn.setEnabled(true);
                    mBtnReturn.setAlpha(1f);
                }
            } else {
                // In toggle mode a started session alone does not show activity; the toggle must
                // also be on after an odd number of presses.
                if (triggerModeType == 2) {
                    if (isTriggerToggle && mIsStartReadTags) {
                        mImgRfid.setVisibility(View.VISIBLE);

                        mBtnOutPut.setEnabled(false);
                        mBtnReturn.setEnabled(false);
                        mBtnReturn.setAlpha(0.5f);
                        if (exitDlgTriggerMode != null) {
                            exitDlgTriggerMode.dismiss();
                            exitDlgTriggerMode = null;
                        }
                        if (exitDlg != null) {
                            exitDlg.dismiss();
                            exitDlg = null;
                        }
                        mIntervalHander.postDelayed(mIntervalRunn, 500L);
                    } else {
                        if ((mIntervalHander != null) && (mIntervalRunn != null)) {
                            mIntervalHander.removeCallbacks(mIntervalRunn);
                        }
                        mAnimFlag = 1;
                        mImgRfid.setVisibility(View.GONE);

                        mBtnOutPut.setEnabled(true);
                        mBtnReturn.setEnabled(true);
                        mBtnReturn.setAlpha(1f);
                    }
                } else if (triggerModeType == 1) {
                    // In hold mode activity is shown only while the trigger is physically pressed.
                    if (isTriggerOn && mIsStartReadTags) {
                        mImgRfid.setVisibility(View.VISIBLE);

                        mBtnOutPut.setEnabled(false);
                        mBtnReturn.setEnabled(false);
                        mBtnReturn.setAlpha(0.5f);

                        if (exitDlgTriggerMode != null) {
                            exitDlgTriggerMode.dismiss();
                            exitDlgTriggerMode = null;
                        }
                        if (exitDlg != null) {
                            exitDlg.dismiss();
                            exitDlg = null;
                        }

                        mIntervalHander.postDelayed(mIntervalRunn, 500L);
                    } else {
                        if ((mIntervalHander != null) && (mIntervalRunn != null)) {
                            mIntervalHander.removeCallbacks(mIntervalRunn);
                        }
                        mAnimFlag = 1;
                        mImgRfid.setVisibility(View.GONE);

                        mBtnOutPut.setEnabled(true);
                        mBtnReturn.setEnabled(true);
                        mBtnReturn.setAlpha(1f);
                    }
                }
            }
            LogUtil.logOutput(mContext, 2, "updateRadioWaveAnim end");
        });
    }


    /**
     * Enabled only in button mode; trigger modes keep both buttons disabled because the trigger
     * controls reading.
     */
    private void enableStartStopBtn() {
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "enableStartStopBtn start");
            mBtnReadStart.setEnabled(true);
            mBtnReadStop.setEnabled(true);
            LogUtil.logOutput(mContext, 2, "enableStartStopBtn stop");
        });
    }

    private void disableStartStopBtn() {
        runOnUiThread(() -> {
            LogUtil.logOutput(mContext, 2, "disableStartStopBtn start");
            mBtnReadStart.setEnabled(false);
            mBtnReadStop.setEnabled(false);
            LogUtil.logOutput(mContext, 2, "disableStartStopBtn stop");
        });
    }

    /**
     * Connects on a new thread. It waits up to 10 tries, 500 ms apart, while neither state reads
     * 1. If connected and enabled, it applies settings and the trigger mode. Otherwise it tries
     * USB for names with the USB reader prefix when a USB device exists; without one it shows an
     * error. Other names use the first paired Bluetooth address.
     */
    private void deviceConnect() {
        new Thread(() -> {
            try {
                int count = 10;
                // The loop ends as soon as either the connection state or the library state
                // becomes 1, or after about five seconds.
                while ((mLib.getConnectionState() != 1)
                        && (mLib.getState() != 1)) {
                    if (count <= 0) {
                        break;
                    }
                    LogUtil.logOutput(mContext, 2, "device already opened. so retry:" + count);
                    count--;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (mLib.getConnectionState() == 1) {
                    if (mLib.isDeviceEnabled()) {
                        writeConfigToDevice();
                        int[] trigger = new int[1];
                        mLib.getTriggerSwMode((modeType, resultCode, resultCodeExtended) -> {
                            trigger[0] = modeType;
                            if (trigger[0] == 3) {
                                triggerModeType = 3;
                                enableStartStopBtn();
                            } else if (trigger[0] == 2) {
                                // In toggle mode, returning from the detail screen skips this
                                // automatic start once, since onActivityResult restarts reading
                                // itself; the flag is cleared either way.
                                if(!checkStartDetail) {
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
                } else {
                    String connectedDeviceName = mDeviceName;
                    if (connectedDeviceName.startsWith("UF-3000") && existsUsbDevice()) {
                        connectUsb(mRFIDConnectedCallback);
                    } else {
                        // For the USB reader prefix without a USB device, the stored connection
                        // string is cleared and an error dialog shown, and the connect attempt
                        // still follows with the cleared value.
                        if (connectedDeviceName.startsWith("UF-3000")) {
                            mConnectedString = null;
                            Util.showCustomAlertDialog(mContext,
                                    getString(R.string.title_error),
                                    "エラーコード:304\nリーダーに接続できませんでした\n確認コード: 0-0",
                                    null, null);
                        } else {
                            if (mLib.getBluetoothList(mAdressArray) != 0) {
                                Util.showCustomAlertDialog(mContext,
                                        "エラー",
                                        getString(R.string.message_processfailed_getBluetoothList),
                                        null, null);
                                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_getBluetoothList));
                                // Thrown only to jump to the catch block after the dialog, so no
                                // connect is attempted.
                                throw new Exception();
                            }
                            if (mAdressArray.size() <= 0) {
                                Util.showCustomAlertDialog(mContext,
                                        "エラー",
                                        getString(R.string.msg_not_pairing),
                                        null, null);
                                LogUtil.logOutput(mContext, 1, getString(R.string.msg_not_pairing));
                                throw new Exception();
                            }
                            // With several paired devices, the first entry in the list is used.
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

    private void getScreenSize() {
        Display mdisp = getWindowManager().getDefaultDisplay();
        DisplayMetrics mdispMetrics = new DisplayMetrics();
        mdisp.getMetrics(mdispMetrics);

        int mScreenWidth = mdispMetrics.widthPixels;
        int mScreenHeight = mdispMetrics.heightPixels;

        // Only the density is kept; it becomes the public dpi field.
        dpi = this.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Plays one sound per queued entry, polling every 100 ms until isShutdownThread is set.
     * Entries found while not reading are discarded along with the rest of the queue, so sounds
     * never play after reading stops.
     */
    private class SoundThread extends Thread {

        @Override
        public void run() {
            LogUtil.logOutput(mContext, 2, "SoundThread start");
            while (!isShutdownThread) {
                if (mSoundQueues.size() > 0) {
                    SoundQueue soundQueue = mSoundQueues.poll();
                    if (soundQueue != null) {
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

    // Writes the shipment read settings to the RFID reader
    private void writeConfigToDevice() {
        // Applies, in order, output power, frequency, the fixed settings from writeConfigToDevice2
        // and the tag read mode; a non-zero synchronous result from any step returns early and
        // skips the rest. Exceptions are logged, not rethrown.
        try {
            LogUtil.logOutput(this.mContext, 2, "棚卸業務RFIDリーダーに設定値を書き込み開始");

            LogUtil.logOutput(this.mContext, 2, "読取PWR設定値書込み");

            int power = 0;
            String minOutPower = this.mContext.getResources().getString(R.string.dft_value_shipment_out_power);
            String currentOutPower = Util.getSharedPreferences(this.mContext,
                    "SECTION_RFID",
                    "KEY_SHIPMENT_OUT_POWER",
                    minOutPower);
            // The level picked in the power dialog (KEY_SHIPMENT_SET_OUT_POWER) wins when not
            // empty; otherwise KEY_SHIPMENT_OUT_POWER or the resource default is converted to the
            // reader value.
            String setOutPower = Util.getSharedPreferences(this.mContext,
                    "SECTION_RFID",
                    "KEY_SHIPMENT_SET_OUT_POWER",
                    "").length() > 0 ? Util.getSharedPreferences(
                    this.mContext,
                    "SECTION_RFID",
                    "KEY_SHIPMENT_SET_OUT_POWER",
                    "") : currentOutPower;
            power = RFIDCommonUtil.getOutPowerValue(this.mContext, setOutPower);

            int result = mLib.setPower(power, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(this.mContext, 2,
                        "setPower onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            });

            LogUtil.logOutput(this.mContext, 2, "setPower result=" + result);
            if (result != 0) {
                return;
            }

            LogUtil.logOutput(this.mContext, 2, "周波数設定値書込み");

            String frequencyStr = this.mContext.getResources().getString(R.string.dft_value_frequency);
            frequencyStr = Util.getSharedPreferences(this.mContext,
                    "SECTION_RFID",
                    "KEY_FREQUENCY",
                    frequencyStr);
            int frequency = RFIDCommonUtil.getFrequencyValue(mContext, frequencyStr);

            ArrayList<Integer> frequencyList = RFIDCommonUtil.getFrequencyList(this.mContext);

            result = mLib.setFrequency(frequency, frequencyList, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(this.mContext, 2,
                        "setFrequency onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            });

            LogUtil.logOutput(this.mContext, 2, "setFrequency result=" + result);
            if (result != 0) {
                return;
            }

            writeConfigToDevice2();

            LogUtil.logOutput(this.mContext, 2, "読取モード設定値書込み");

            String readModeStr = this.mContext.getResources().getString(R.string.dft_value_mode_read);
            readModeStr = Util.getSharedPreferences(this.mContext,
                    "SECTION_RFID",
                    "KEY_MODE_SHIPMENT",
                    readModeStr);
            int readMode = RFIDCommonUtil.getReadModeValue(this.mContext, readModeStr);
            // Read mode 0 leaves the reader's tag read mode untouched.
            if (readMode != 0) {

                int available = mLib.getIsAvailableTagReadMode();
                Log.d("","writeConfigToDevice:getIsAvailableTagReadMode available:" + available);

                // The mode is written only when the library reports availability 2.
                if (available == 2) {

                    // The setting packs two digits: e.g. 12 gives memory bank 2 and address-read
                    // flag 1, and 3 gives bank 3 and flag 0.
                    int memoryBank = readMode % 10;
                    int isAddressRead = readMode / 10;

                    result = mLib.setTagReadMode(memoryBank, isAddressRead, (resultCode, resultCodeExtended) -> {
                        LogUtil.logOutput(this.mContext, 2,
                                "setTagReadMode onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
                    });

                    LogUtil.logOutput(this.mContext, 2, "setTagReadMode result=" + result);
                    if (result != 0) {
                        return;
                    }
                }
            }

            LogUtil.logOutput(this.mContext, 2, "読取業務RFIDリーダーに設定値を書き込み終了");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(this.mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /**
     * Writes fixed session ID 0 and flag 1, antenna polarization 0 only for device names with the
     * USB reader prefix, and the Q value from preferences. It stops at the first non-zero result
     * except for the Q value, whose result is only logged.
     */
    private void writeConfigToDevice2() {
        try {
            LogUtil.logOutput(this.mContext, 2, "棚卸差異詰めモード");

            int result;

            LogUtil.logOutput(this.mContext, 2, "SessionID設定値書込み");

            int sessionID = 0;
            LogUtil.logOutput(this.mContext, 2, "sessionID val=" + sessionID);

            result = mLib.setSessionID(sessionID, (a, b) -> {
                LogUtil.logOutput(this.mContext, 2,
                        "setSessionID onCallback resultCode=" + a + ", resultCodeExtended=" + b);
            });

            LogUtil.logOutput(this.mContext, 2, "setSessionID result=" + result);
            if (result != 0) {
                return;
            }

            int flagAB = 1;
            result = mLib.setFlagAB(flagAB, (a, b) -> {
                LogUtil.logOutput(this.mContext, 2,
                        "setFlagAB onCallback resultCode=" + a + ", resultCodeExtended=" + b);
            });

            LogUtil.logOutput(this.mContext, 2, "setFlagAB result=" + result);
            if (result != 0) {
                return;
            }

            String rfidDeviceName = Util.getSharedPreferences(this.mContext,
                    "SECTION_RFID",
                    "KEY_DEVICE_NAME",
                    "UF-3000");

            if (rfidDeviceName.startsWith("UF-3000")) {
                int antennaPolarization = 0;
                LogUtil.logOutput(this.mContext, 2, "antennaPolarization val=" + antennaPolarization);

                result = mLib.setAntennaPolarization(antennaPolarization, (a, b) -> {
                    LogUtil.logOutput(this.mContext, 2,
                            "setAntennaPolarization onCallback resultCode=" + a + ", resultCodeExtended=" + b);
                });

                LogUtil.logOutput(this.mContext, 2, "setAntennaPolarization result=" + result);
                if (result != 0) {
                    return;
                }
            }

            LogUtil.logOutput(this.mContext, 2, "Q値設定値書込み");

            String qValueStr = this.mContext.getResources().getString(R.string.dft_value_shipment_q_value);
            qValueStr = Util.getSharedPreferences(this.mContext,
                    "SECTION_RFID",
                    "KEY_SHIPMENT_Q_VALUE",
                    qValueStr);

            int qValue = RFIDCommonUtil.getQValue(this.mContext, qValueStr);

            LogUtil.logOutput(this.mContext, 2, "qValue=" + qValue);
            result = mLib.setQValue(qValue, (a, b) -> {
                LogUtil.logOutput(this.mContext, 2,
                        "setQValue onCallback resultCode=" + a + ", resultCodeExtended=" + b);
            });

            LogUtil.logOutput(this.mContext, 2, "setPower result=" + result);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(this.mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
        }
    }

    /**
     * Appends to the named file in the app data folder, writing each EPC uppercased with line
     * breaks between entries and none after the last. It records the path in filePathEPC and
     * returns false on any exception.
     */
    private boolean writeToFileSend(String fileName, List<String> lstEpc) {

        String appDataPath = mApp.getDataPath();
        // output : [端末ID0]_[入出庫番号1]_[読取時間2]_[ロケーションCD3]_ContShip_[送信区分4].txt
        File file = new File(appDataPath, fileName);

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

            for (int i = 0; i < lstEpc.size(); i++) {
                buf.write(lstEpc.get(i).toUpperCase());
                if (i != lstEpc.size() - 1) {
                    buf.newLine();
                }
            }

            // The path is recorded before flushing, so filePathEPC is already set even if a later
            // close throws and false is returned.
            filePathEPC = file.getPath();

            buf.flush();
            fileOutputStream.flush();

            buf.close();
            fileOutputStream.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Appends each line of the file to epcList in order; a missing or unreadable file is only
     * logged, leaving the list empty or partly filled.
     */
    private void readFromFileSend(String fileName, List<String> epcList) {
        try {
            InputStream inputStream = new FileInputStream(fileName);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";

            while ((receiveString = bufferedReader.readLine()) != null) {
                epcList.add(receiveString);
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            Log.e("activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("activity", "Can not read file: " + e.toString());
        }
    }

    private String readFromFile(String fileName) {

        String ret = "";
        try {
            InputStream inputStream = new FileInputStream(fileName);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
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

    public interface ListChangedCallback {
        void sendItemDetail(Context context, String args);
    }

    /**
     * Handles each batch of tags from the reader. For every EPC not yet accepted it enforces the
     * 1000 cap, decodes the item code, and applies the item master check. It then adds the EPC to
     * a new or existing row and queues one read sound. Data events are switched back on after the
     * loop.
     */
    private final DataEventHandler mDataEvent = new DataEventHandler() {
        @Override
        public void onEvent(HashMap<String, TagPack> tagDataHash) {
            if (mSoundQueues.size() > 0) {
                mSoundQueues.clear();
            }
            for (Map.Entry<String, TagPack> entrySet : tagDataHash.entrySet()) {
                String epcCode = entrySet.getKey();

                if (mReadEpcHash.containsKey(epcCode)) {
                    continue;
                }
                // With 1000 EPCs already accepted, the next unseen EPC triggers the limit even if
                // it would later be skipped.
                if (MAX_COUNT_SHIPPING <= mReadEpcHash.size()) {
                    isOverMax = true;
                }
                if (isOverMax) {
                    stopReadTags(false, null);
                    Util.showCustomAlertDialog(ShippingReadContainer.this,
                            getString(R.string.title_error),
                            getString(R.string.err_shipment_msg_006),
                            null,
                            null);
                    // The rest of the batch is dropped once the limit is hit.
                    break;
                }
                // EPCs the converter cannot map return null and are skipped without being
                // recorded, so they are checked again in every later batch.
                final String items = epcConverter.epc2JanCode(epcCode);
                if (items == null) {
                    continue;
                }

                ShipmentEpcItems itemsShipmentContainer = new ShipmentEpcItems();
                itemsShipmentContainer.setItemCode(items);
                itemsShipmentContainer.setEpcCode(epcCode);
                itemsShipmentContainer.setSendFlag(false);

                ItemMasterItems master = DAOItemMaster.getItemMaster(mContext, mBaseCode, items);
                // Manage code comes from the item master when available, otherwise "JAN: " plus
                // the item code. The EPC is recorded as accepted before its row is updated, so a
                // null row below still keeps it out of later batches.
                if (master != null && master.getManageCode() != null) {
                    itemsShipmentContainer.setManageCode(master.getManageCode());
                } else {
                    itemsShipmentContainer.setManageCode("JAN: " + items);
                }

                // 品番チェックが無効ならば、item_masterのマスタ無しでも追加する
                if (!itemMasterCheck || master != null) {
                    // 検知したEPCを検知済みとする
                    mReadEpcHash.put(epcCode, items);

                    ShipmentShijiItems data;
                    if (mReadDataTable.containsKey(items)) {
                        data = mReadDataTable.get(items);
                        // A key mapped to null skips the EPC; it was already put in mReadEpcHash,
                        // so it is not added to any row or counted.
                        if (data == null) {
                            continue;
                        }

                        boolean hasAdd = false;
                        // Duplicates within a row are matched case-insensitively, so an EPC
                        // already stored in different letter case is not added twice.
                        for (int idx = 0; idx <= data.getEpcItemsList().size() - 1; idx++) {
                            if (data.getEpcItemsList().get(idx).getEpcCode().equalsIgnoreCase(itemsShipmentContainer.getEpcCode())) {
                                hasAdd = true;
                                break;
                            }
                        }
                        if (hasAdd) {
                            //すでに同じEPCは指定された品番に存在
                            continue;
                        }

                        data.epcItemsList.add(itemsShipmentContainer);
                        data.readCount = data.getReadCount() + 1;
                        // Moves the updated item's row to the top of the adapter list and bumps
                        // the total; this runs on the UI thread because the event arrives from the
                        // reader library.
                        runOnUiThread(() -> {
                            for (int i = 0; i < mListAdapter.getListSwap().size(); i++) {
                                if (mListAdapter.getListSwap().get(i).getItemCode().equals(items)) {
                                    Collections.swap(mListAdapter.getListSwap(), i, 0);
                                    break;
                                }
                            }
                            mListAdapter.notifyDataSetChanged();

                            totalReadLogicalStock = totalReadLogicalStock + 1;
                            String strTemp = "" + String.valueOf(totalReadLogicalStock);
                            mTvTotalReadCount.setText(strTemp);
                        });

                    } else {
                        // New row: item name from the master update data, manage code from the
                        // first EPC, read count 1; it is stored in both the table and the ordered
                        // list before the adapter sees it.
                        data = new ShipmentShijiItems();
                        data.itemName = DAOMasterUpdate.getItemName(ShippingReadContainer.this, items);
                        data.itemCode = items;
                        data.manageCode = itemsShipmentContainer.manageCode;
                        data.epcItemsList = new ArrayList<>();
                        data.epcItemsList.add(itemsShipmentContainer);
                        data.readCount = 1;

                        mReadDataTable.put(items, data);
                        mShipmentDataList.add(data);
                        runOnUiThread(() -> {
                            mListAdapter.addData(data, true);
                            totalReadLogicalStock = totalReadLogicalStock + 1;
                            String strTemp = "" + String.valueOf(totalReadLogicalStock);
                            mTvTotalReadCount.setText(strTemp);
                        });
                    }
                    // Counts every accepted EPC whether it started a new row or joined an existing
                    // one; each also queues one read sound.
                    mReadCount++;
                    if (!mSoundQueues.offer(new SoundQueue())) {
                        LogUtil.logOutput(mContext, 0, "sound queuing failed.");
                    }
                    updateView();
                }
            }
            // Re-enable data events
            RFIDBaseActivity.mLib.setDataEventEnabled(true);
        }
    };

    /**
     * Builds the low, middle and high power dialog on the main thread. The values come from
     * preferences with defaults chosen by device-name group; names outside the listed groups leave
     * all three as empty text. The dialog is stored in exitDlgTriggerMode so starting a read
     * closes it.
     */
    private void showCustomInputDialog(Context context, View.OnClickListener callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AlertDialog dlg = new AlertDialog.Builder(context).create();
            exitDlgTriggerMode = dlg;
            dlg.setCanceledOnTouchOutside(false);
            dlg.setCancelable(false);
            dlg.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dlg.show();

            Window window = dlg.getWindow();
            window.setContentView(R.layout.custom_dialog_select_shipping);
            RadioButton btnItemMin = (RadioButton) window.findViewById(R.id.btn_item_min);
            RadioButton btnItemCurrent = (RadioButton) window.findViewById(R.id.btn_item_current);
            RadioButton btnItemMax = (RadioButton) window.findViewById(R.id.btn_item_max);
            TextView tvMin = (TextView) window.findViewById(R.id.tvMin);
            TextView tvCurrent = (TextView) window.findViewById(R.id.tvCurrent);
            TextView tvMax = (TextView) window.findViewById(R.id.tvMax);

            String PACKAGE_NAME = Util.getSharedPreferences(context,
                    "SECTION_RFID",
                    "KEY_DEVICE_NAME",
                    "UF-3000");

            String minOut = "";
            String maxOut = "";
            String currentOut = "";

            switch (PACKAGE_NAME) {
                case "UF-3000-HLQ-S":
                case "UF-3000-HRQ-S":
                case "UF-2200-HLB-R":
                case "UF-2200-HRB-R":
                case "UF-3000-HR-S":
                    minOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MIN_POWER",
                            getString(R.string.dft_value_shipment_min_out_power));
                    maxOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MAX_POWER",
                            getString(R.string.dft_value_shipment_max_out_power));
                    currentOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_OUT_POWER",
                            getString(R.string.dft_value_shipment_out_power));
                    break;
                case "UF-3000-HMQ-S":
                case "UF-2200-HM-R":
                case "UF-2200-HMB-R":
                    minOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MIN_POWER",
                            getString(R.string.dft_value_shipment_min_out_power19));
                    maxOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MAX_POWER",
                            getString(R.string.dft_value_shipment_max_out_power19));
                    currentOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_OUT_POWER",
                            getString(R.string.dft_value_shipment_out_power));
                    break;
                case "UF-2200-HL-R":
                case "UF-2200-HR-R":
                    minOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MIN_POWER",
                            getString(R.string.dft_value_shipment_min_out_power26));
                    maxOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MAX_POWER",
                            getString(R.string.dft_value_shipment_max_out_power26));
                    currentOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_OUT_POWER",
                            getString(R.string.dft_value_shipment_out_power));
                    break;
                case "UF-3000-HL-S":
                    minOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MIN_POWER",
                            getString(R.string.dft_value_shipment_min_out_power));
                    maxOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MAX_POWER",
                            getString(R.string.dft_value_shipment_max_out_power));
                    currentOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_OUT_POWER",
                            getString(R.string.dft_value_shipment_out_power));
                    break;
                case "UF-3000-HM-S":
                    minOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MIN_POWER",
                            getString(R.string.dft_value_shipment_min_out_power21));
                    maxOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_MAX_POWER",
                            getString(R.string.dft_value_shipment_max_out_power21));
                    currentOut = Util.getSharedPreferences(context,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_OUT_POWER",
                            getString(R.string.dft_value_shipment_out_power));
                    break;
            }
            // Each option shows a one-character level label over its value; the OK handler passes
            // this full label text as the button's tag.
            tvMin.setText("低\n" + minOut);
            tvCurrent.setText("中\n" + currentOut);
            tvMax.setText("高\n" + maxOut);

            // Preselection: a saved dialog choice is compared with low, middle and high in that
            // order, otherwise the current out power is. No match selects middle, and equal values
            // pick the first match, e.g. low equal to middle checks low.
            btnItemMin.setChecked(true);
            btnItemCurrent.setChecked(false);
            btnItemMax.setChecked(false);
            String setOutPower = Util.getSharedPreferences(mContext,
                    "SECTION_RFID",
                    "KEY_SHIPMENT_SET_OUT_POWER",
                    "");
            if (setOutPower.length() > 0) {
                if (Util.getSharedPreferences(mContext,
                        "SECTION_RFID",
                        "KEY_SHIPMENT_SET_OUT_POWER",
                        "").equals(minOut)) { //Check if setOutPower == saveOutPower
                    btnItemMin.setChecked(true);
                    btnItemCurrent.setChecked(false);
                    btnItemMax.setChecked(false);
                } else if (Util.getSharedPreferences(mContext,
                        "SECTION_RFID",
                        "KEY_SHIPMENT_SET_OUT_POWER",
                        "").equals(currentOut)) { //Check if setOutPower == saveOutPower
                    btnItemMin.setChecked(false);
                    btnItemCurrent.setChecked(true);
                    btnItemMax.setChecked(false);
                } else if (Util.getSharedPreferences(mContext,
                        "SECTION_RFID",
                        "KEY_SHIPMENT_SET_OUT_POWER",
                        "").equals(maxOut)) { //Check if setOutPower == saveOutPower
                    btnItemMin.setChecked(false);
                    btnItemCurrent.setChecked(false);
                    btnItemMax.setChecked(true);
                } else {
                    btnItemMin.setChecked(false);
                    btnItemCurrent.setChecked(true);
                    btnItemMax.setChecked(false);
                }
            } else {
                if (Util.getSharedPreferences(mContext,
                        "SECTION_RFID",
                        "KEY_SHIPMENT_OUT_POWER", "").equals(minOut)) {
                    btnItemMin.setChecked(true);
                    btnItemCurrent.setChecked(false);
                    btnItemMax.setChecked(false);
                } else if (Util.getSharedPreferences(mContext,
                        "SECTION_RFID",
                        "KEY_SHIPMENT_OUT_POWER", "").equals(currentOut)) {
                    btnItemMin.setChecked(false);
                    btnItemCurrent.setChecked(true);
                    btnItemMax.setChecked(false);
                } else if (Util.getSharedPreferences(mContext,
                        "SECTION_RFID",
                        "KEY_SHIPMENT_OUT_POWER", "").equals(maxOut)) {
                    btnItemMin.setChecked(false);
                    btnItemCurrent.setChecked(false);
                    btnItemMax.setChecked(true);
                } else {
                    btnItemMin.setChecked(false);
                    btnItemCurrent.setChecked(true);
                    btnItemMax.setChecked(false);
                }
            }

            String finalMinOut = minOut;
            // Listeners are attached after preselection, so the initial checks save nothing.
            // Checking an option saves its value at once, even before OK, and unchecks the other
            // two. Unchecking the only selected one re-checks it, so exactly one option stays
            // selected.
            btnItemMin.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    btnItemCurrent.setChecked(false);
                    btnItemMax.setChecked(false);
                    Util.setSharedPreferences(mContext,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_SET_OUT_POWER",
                            finalMinOut);
                } else {
                    if (!btnItemCurrent.isChecked() && !btnItemMax.isChecked()) {
                        btnItemMin.setChecked(true);
                    }
                }
            });

            String finalCurrentOut = currentOut;
            btnItemCurrent.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    btnItemMin.setChecked(false);
                    btnItemMax.setChecked(false);
                    Util.setSharedPreferences(mContext,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_SET_OUT_POWER",
                            finalCurrentOut);
                } else {
                    if (!btnItemMin.isChecked() && !btnItemMax.isChecked()) {
                        btnItemCurrent.setChecked(true);
                    }
                }
            });

            String finalMaxOut = maxOut;
            btnItemMax.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    btnItemMin.setChecked(false);
                    btnItemCurrent.setChecked(false);
                    Util.setSharedPreferences(mContext,
                            "SECTION_RFID",
                            "KEY_SHIPMENT_SET_OUT_POWER",
                            finalMaxOut);
                } else {
                    if (!btnItemMin.isChecked() && !btnItemCurrent.isChecked()) {
                        btnItemMax.setChecked(true);
                    }
                }
            });

            Button btnOK = (Button) window.findViewById(R.id.btn_ok);
            // OK clears the dialog reference, closes it, tags the view with the chosen label text
            // and calls the caller's listener; the listener from initButton ignores the tag and
            // rereads the saved preference through writeConfigToDevice.
            btnOK.setOnClickListener(view -> {
                exitDlgTriggerMode = null;
                dlg.dismiss();
                if (btnItemMin.isChecked()) {
                    view.setTag(tvMin.getText().toString());
                } else if (btnItemCurrent.isChecked()) {
                    view.setTag(tvCurrent.getText().toString());
                } else {
                    view.setTag(tvMax.getText().toString());
                }
                callback.onClick(view);
            });
        });
    }
}
