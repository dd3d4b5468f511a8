/*
 * Runs the app's main menu screen. On create it prepares folders, copies bundled setting files out
 * of the assets, starts the log upload and decides which work buttons to enable; each button then
 * opens its own screen. Button state comes from stored preferences, and in cloud mode it waits
 * until a license check, posted as a SOAP request by AsyncHttpPostCheckLicense, comes back with an
 * update date. A thread started in onStart connects the RFID reader through mLib and keeps polling
 * its battery level until onStop or onDestroy clears mGetBatteryThreadStarting; mBatteryCallback
 * draws each reading. Reader addresses picked from a list or read from a QR code are claimed on a
 * worker thread by AsyncClaimDeviceTask and saved to preferences. The checkStartLocationScreen
 * flag decides whether the next onResume stays here or sends the user to LocationTeach.
 */
package jp.co.talvito.rfmeister;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.rfmeister.common.DBHelper;
import jp.co.talvito.rfmeister.common.DataBaseContext;
import jp.co.talvito.rfmeister.common.FtpUtil;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.RFIDConnectedCallBack;
import jp.co.talvito.rfmeister.common.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Uses mLib, mContext, mApp, mDeviceName and the connect helpers inherited from RFIDBaseActivity.
 * The button fields are only looked up once initView has run initButton, so no code may touch them
 * before that point.
 */
public class MainActivity extends RFIDBaseActivity implements NotifyForActivityInterface {

//region Param

    protected ImageButton mBtnInventory = null;
    /**
     * Each button field stays null until initButton assigns it. onCreate only enables or disables
     * buttons after initView, which calls initButton, has returned.
     */
    protected ImageButton mBtnRead = null;
    protected ImageButton mBtnArrival = null;
    protected ImageButton mBtnShipment = null;
    protected ImageButton mBtnSearch = null;
    protected ImageButton mBtnWrite = null;
    protected ImageButton mBtnSendReceive = null;
    protected ImageButton mBtnSetting = null;
    protected ImageButton mBtnInventorySimple = null;
    protected TextView mTvVersion = null;
    protected TextView mTvBattery = null;

    /**
     * True while the battery thread should keep running. onStart checks and sets it on the UI
     * thread before starting the thread, so a second onStart does not start a second thread.
     * onStop and onDestroy clear it, and the polling loop then exits after its current sleep.
     */
    protected boolean mGetBatteryThreadStarting = false;
    /**
     * Drawn by mBatteryCallback as a bar whose filled width is proportional to the reported
     * percentage. Tapping it picks a reader address from a list; a long press scans the address
     * from a QR code.
     */
    protected BatteryView mBatteryView = null;

    protected TextView mTvShopName = null;
    protected TextView mTvShopID = null;
    /**
     * Display size in pixels, filled by getScreenSize. initView scales its margins from these two
     * values, and while they are still 0 every margin it computes stays 0.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    public float dpi = 0;
    /**
     * Guards onResume. When true, the next onResume only resets it to false and stays here. When
     * false, onResume opens LocationTeach and finishes this screen. It starts true so the first
     * resume after onCreate is let through, and it is set again before sub-screens, the permission
     * request and the QR scanner, so that coming back from them is not redirected.
     */
    boolean checkStartLocationScreen = true;

    /**
     * Last known license update time, read from KEY_DATA_TIME_CHECK_AUTHEN and updated when a
     * license check succeeds. When the send/receive screen returns, the stored value is compared
     * with this one, and a difference recreates the activity so the menu is rebuilt.
     */
    private String checkDateTime = "";

//endregion Param

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The order matters here. getScreenSize must come before initView because initView
        // computes margins from screenWidth and screenHeight. initView must come before the enable
        // checks because its last step, initButton, is what looks the buttons up.
        try
        {
            // 処理開始のログを出力する。
            LogUtil.logOutput(this, Log.VERBOSE, "onCreate処理開始");

            // heapメモリを確認する
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            int largeHeapMem = activityManager.getLargeMemoryClass();
            LogUtil.logOutput(this, Log.VERBOSE, "largeHeapMem[MB]=" + largeHeapMem);

            // ====================
            // 画面初期処理
            // ====================
            LogUtil.logOutput(this, Log.VERBOSE, "画面初期処理開始");

            // Get device resolution
            getScreenSize();

            // Format screen
            initView();

            //チェック日時を保管
            checkDateTime = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DATA_TIME_CHECK_AUTHEN", "");

            //能動メニュー
            boolean enableInventory = Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_INVENTORY", true);
            if(!enableInventory) {
                mBtnInventory.setEnabled(false);
            }
            boolean enableSearch = Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_SEARCH", true);
            if(!enableSearch) {
                mBtnSearch.setEnabled(false);
            }
            boolean enableRead = Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_READ", true);
            if(!enableRead) {
                mBtnRead.setEnabled(false);
            }
            boolean enableWrite = Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_WRITE", true);
            if(!enableWrite) {
                mBtnWrite.setEnabled(false);
            }
            boolean enableShipping = Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_SHIPPING", true);
            if(!enableShipping) {
                mBtnShipment.setEnabled(false);
            }
            boolean enableArrival = Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_ARRIVAL", true);
            if(!enableArrival) {
                mBtnArrival.setEnabled(false);
            }
            boolean enableInventorySimple = Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_INVENTORY_SIMPLE", true);
            if(!enableInventorySimple) {
                mBtnInventorySimple.setEnabled(false);
            }
            // メニューを無効にする
            setDisableAllMenu();

            // クラウドモードの場合は、データ取得成功まで無効のままとする
            boolean cloudMode = Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID",
                    "KEY_CLOUD_MODE",
                    getResources().getBoolean(R.bool.dft_value_cloud_mode));
            LogUtil.logOutput(mContext, Log.VERBOSE, "クラウドモード = " + cloudMode);

            // Outside cloud mode each work button is switched back on from its own preference,
            // defaulting to true. In cloud mode they stay disabled until getLicenseInfo gets a
            // usable reply. The Setting and send/receive buttons are not touched here in either
            // mode.
            if(!cloudMode){
                //能動メニュー
                enableInventory = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_INVENTORY", true);
                if(enableInventory) {
                    mBtnInventory.setEnabled(true);
                }
                enableSearch = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_SEARCH", true);
                if(enableSearch) {
                    mBtnSearch.setEnabled(true);
                }
                enableRead = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_READ", true);
                if(enableRead) {
                    mBtnRead.setEnabled(true);
                }
                enableWrite = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_WRITE", true);
                if(enableWrite) {
                    mBtnWrite.setEnabled(true);
                }
                enableShipping = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_SHIPPING", true);
                if(enableShipping) {
                    mBtnShipment.setEnabled(true);
                }
                enableArrival = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_ARRIVAL", true);
                if(enableArrival) {
                    mBtnArrival.setEnabled(true);
                }
                enableInventorySimple = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_INVENTORY_SIMPLE", true);
                if(enableInventorySimple) {
                    mBtnInventorySimple.setEnabled(true);
                }
            }else{
                // This check runs asynchronously, so onCreate carries on with permissions, folders
                // and files while the request is still in flight.
                getLicenseInfo();
            }

            // ====================
            // SDカードのアクセス権限要求
            // ====================
            LogUtil.logOutput(this, Log.VERBOSE, "SDへアクセス要求開始");

            // Folder and file creation below run right after this request, without waiting for the
            // user's answer. onRequestPermissionsResult therefore repeats the asset file copies
            // once storage write access is granted.
            checkPermission();

            // ====================
            // フォルダ作成
            // ====================
            // フォルダ作成
            LogUtil.logOutput(this, Log.VERBOSE, "フォルダ作成開始");
            // Each folder is attempted on its own; a failure is only logged and the next folder is
            // still tried.
            createFolder();

            // ファイル作成
            createGcpPrefixFormatFile();
            createSettingFile();

            // ====================
            // DB作成
            // ====================
            // DB作成
            LogUtil.logOutput(this, Log.VERBOSE, "DB作成開始");

            DataBaseContext context = new DataBaseContext(this);
            DBHelper dbHelper = new DBHelper(context);

            // ====================
            // ログ送信処理
            // ====================
            LogUtil.logOutput(this, Log.VERBOSE, "ログ送信処理開始");
            // Starts the FTP log upload on a background task. onCreate does not wait for it, and
            // its outcome is only logged.
            logManagement();

            // 処理終了のログを出力する。
            LogUtil.logOutput(this, Log.VERBOSE, "onCreate処理終了");
        }
        catch (Exception e)
        {
            // Any exception skips the remaining setup steps. It is printed and logged, and the
            // activity stays open in whatever state it had reached.
            e.printStackTrace();

            // エラーのログを出力する。
            LogUtil.logOutput(this, Log.VERBOSE, "onCreate処理エラー");
            LogUtil.logOutput(this, 0, e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only one battery thread may run at a time. The flag is tested and set here on the UI
        // thread before the thread is started.
        if (!mGetBatteryThreadStarting)
        {
            mGetBatteryThreadStarting = true;
            // Pause in milliseconds between battery polls, because Thread.sleep takes
            // milliseconds. It is read once and captured by the thread.
            final int interval = getResources().getInteger(R.integer.battery_get_interval);
            new Thread(() ->
            {
                try
                {
                    // The first pass connects when mLib does not report connection state 1. When
                    // the state is 1 it asks for the battery level straight away instead.
                    if (mLib.getConnectionState() != 1) {
                        // Devices with this model prefix use USB when a USB device is present and
                        // Bluetooth otherwise. The Bluetooth path passes a null address and gets
                        // the battery through mRFIDConnectedCallback once the connection is made.
                        if (mDeviceName.startsWith("UF-3000") == true) //UF-3000系だった場合の処理
                        {
                            // USBかBluetoothか判定
                            if (existsUsbDevice() == true) {
                                // USB
                                connectUsb(mRFIDConnectedCallback);
                            } else {
                                // Bluetooth
                                deviceConnect(null, mRFIDConnectedCallback);
                                LogUtil.logOutput(mContext, Log.VERBOSE, "デバイスへ接続");
                            }
                        }
                        else {
                            //UF-2200としてライブラリを初期化する。
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // From API 31 the library is opened through the overload that also
                                // takes a Context.
                                mLib.open("UF-2200", mContext);
                            } else {
                                mLib.open("UF-2200");
                            }
                            //UHFリーダーがペアリングしたBlutoothアドレスを取得
                            int result = mLib.getBluetoothList(mAdressArray);

                            if (result == 0)
                            {
                                if (mAdressArray.size() > 0) {
                                    //取得したBlutoothアドレスの先頭を接続候補とする
                                    mConnectedString = mAdressArray.get(0);
                                    //UHFリーダーへ接続
                                    deviceConnect(mConnectedString, new RFIDConnectedCallBack() {
                                        @Override
                                        public void onConnected() {

                                            // Once connected, the battery level is requested right
                                            // away, so the gauge appears without waiting for the
                                            // first loop interval.
                                            mLib.getBatteryLevel(mBatteryCallback);
                                            LogUtil.logOutput(mContext, Log.VERBOSE, " バッテリー残量を取得");
                                        }
                                    });
                                    LogUtil.logOutput(mContext, Log.VERBOSE, "デバイスへ接続");
                                    }
                                else
                                {
                                    //取得したBlutoothアドレスが無ければ終了
                                    Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.msg_not_pairing),null, null);
                                    LogUtil.logOutput(mContext, 1, getString(R.string.msg_not_pairing));

                                }
                            }
                            else{
                                if (mDeviceName.startsWith("UF-3000") == true) //UF-3000系だった場合の処理
                                {
                                    Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.message_processfailed_getBluetoothList), null, null);
                                    LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_getBluetoothList));
                                }
                            }
                        }
                    }
                    else {
                        mLib.getBatteryLevel(mBatteryCallback);
                        LogUtil.logOutput(mContext, Log.VERBOSE, " バッテリー残量を取得");
                    }
                    // The first pass sleeps one interval before the loop starts, so the loop's
                    // first poll does not follow the connect attempt immediately.
                    Thread.sleep(interval);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    LogUtil.logOutput(mContext, 1, "デバイスへ接続エラー");
                }

                // Asks for the battery level once per interval, but only while mLib reports the
                // device as enabled. Exceptions inside the loop are logged and the loop goes on.
                // It stops only after the flag turns false and the current sleep ends.
                while (mGetBatteryThreadStarting)
                {
                    try
                    {
                        if (mLib.isDeviceEnabled()) {
                            mLib.getBatteryLevel(mBatteryCallback);
                            LogUtil.logOutput(mContext, Log.VERBOSE, "バッテリー残量を取得");
                        }
                        Thread.sleep(interval);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        LogUtil.logOutput(mContext, 1,"onStart処理エラー");
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStop処理開始");
        super.onStop();
        // Clearing the flag stops the polling thread within one interval. The reader stays
        // connected; it is only disconnected in onDestroy.
        mGetBatteryThreadStarting = false;

        // 処理終了のログを出力する。
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStop処理終了");
    }

    @Override
    protected void onDestroy() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onDestroy処理開始");
        super.onDestroy();
        mGetBatteryThreadStarting = false;
        // Runs after the flag is cleared, so the polling loop will not try to read the battery
        // again once the reader is disconnected.
        deviceDisConnect();

        // 処理終了のログを出力する。
        LogUtil.logOutput(mContext, Log.VERBOSE, "onDestroy処理終了");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the shop ID and name from preferences, so values stored while another screen was
        // open show up on return.
        if(mTvShopID!=null && mTvShopName!=null) {
            mTvShopID.setText(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_TERMINAL_LOCATION", ""));
            mTvShopName.setText(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_TERMINALLOCATION", ""));
        }
        // Example: the user returns from a work screen whose click set the flag to true, so this
        // call resets it to false and stays here. If the app is then left and resumed again with
        // the flag still false, LocationTeach is opened and this screen finishes.
        if(checkStartLocationScreen) {
            checkStartLocationScreen = false;
        }else {
            Intent loginIntent = new Intent(this, LocationTeach.class);
            startActivity(loginIntent);
            finish();
        }
    }

//region Event Click

    private void initView(){
        // 処理開始のログを出力する。
        LogUtil.logOutput(mContext, Log.VERBOSE, "画面初期処理開始");

        mTvBattery = findViewById(R.id.txt_battery);
        mBatteryView = findViewById(R.id.view_bt);

        mTvVersion = findViewById(R.id.txt_version);
        // Shows the app version text returned by getVersionName. That text is empty if the package
        // info could not be read.
        mTvVersion.setText(getVersionName());

        mTvShopID = findViewById(R.id.txt_shop_id);
        mTvShopName = findViewById(R.id.txt_shop_name);

        mTvShopID.setText(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_TERMINAL_LOCATION", ""));
        mTvShopName.setText(Util.getSharedPreferences(this,"SECTION_RFID","CONFIG_ITEM_TERMINALLOCATION",""));

        // Margins are scaled against a reference screen 1776 pixels wide and 1080 high. Example:
        // with screenWidth 1280, marginBattery = 171 * 1280 / 1776 = 123 after integer division.
        int marginBattery = 0;
        if(screenWidth>0) {
            marginBattery = 171 * screenWidth / 1776;
        }
        int marginShopLeft = 0;
        if(screenWidth>0) {
            // Two computed results are swapped for fixed values, 33 becoming 44 and 35 becoming
            // 60. Example: a width of 2200 gives 27 * 2200 / 1776 = 33, which is replaced by 44.
            marginShopLeft = 27 * screenWidth / 1776;
            if(marginShopLeft==33){
                marginShopLeft = 44;
            }
            if(marginShopLeft==35){
                marginShopLeft = 60;
            }
        }
        int marginShopBottom = 0;
        if(screenHeight>0) {
            // Example: a height of 1080 gives a bottom margin of 24 and a top margin of 27. A
            // smaller height scales both down proportionally.
            marginShopBottom = 24 * screenHeight / 1080;
        }
        int marginShopTop = 0;
        if(screenHeight>0) {
            marginShopTop = 27 * screenHeight / 1080;
        }
        ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) mBatteryView.getLayoutParams();
        // setMargins takes left, top, right, bottom in that order. The battery view therefore gets
        // marginBattery on the left and marginShopLeft on its right side.
        mParams.setMargins(marginBattery, marginShopTop, marginShopLeft, marginShopBottom);
        mBatteryView.setLayoutParams(mParams);

        int marginTxtBattery = 0;
        if(screenWidth>0) {
            marginTxtBattery = 141 * screenWidth / 1776;
        }
        ViewGroup.MarginLayoutParams mParamsTxtBattery = (ViewGroup.MarginLayoutParams) mTvBattery.getLayoutParams();
        // Only the left margin of the battery text changes; its top, right and bottom margins are
        // kept as they were.
        mParamsTxtBattery.setMargins(marginTxtBattery, mParamsTxtBattery.topMargin, mParamsTxtBattery.rightMargin, mParamsTxtBattery.bottomMargin);
        mTvBattery.setLayoutParams(mParamsTxtBattery);

        // Tapping the shop ID or the shop name opens LocationTeach and closes this screen, so this
        // activity is not resumed from there.
        mTvShopID.setOnClickListener(view -> {
            //Go to service selection screen.
            checkStartLocationScreen = true;
            Intent loginIntent = new Intent(this, LocationTeach.class);
            startActivity(loginIntent);
            finish();
        });

        mTvShopName.setOnClickListener(view -> {
            //Go to service selection screen.
            checkStartLocationScreen = true;
            Intent loginIntent = new Intent(this, LocationTeach.class);
            startActivity(loginIntent);
            finish();
        });

        // Reads the device name again on each tap, so a model changed in settings takes effect
        // without restarting the screen.
        mBatteryView.setOnClickListener(view -> {
            mDeviceName = Util.getSharedPreferences(mContext,"SECTION_RFID","KEY_DEVICE_NAME",getString(R.string.dft_value_model));
            // Devices without this model prefix cannot pick a Bluetooth address; the tap is only
            // logged.
            if (mDeviceName == null || mDeviceName.startsWith("UF-3000") == false) {
                // UF-3000以外のため、BDアドレス選択不可
                LogUtil.logOutput(mContext, Log.VERBOSE, "UF-3000以外のため、BDアドレス選択不可 deviceName=" + mDeviceName);
                return;
            }

            int rc;
            // When mLib reports state 1, the library is opened for this model first. A nonzero
            // result code shows an error dialog and stops the flow.
            int state = mLib.getState();
            if (state == 1) {
                // ライブラリを初期化
                rc = mLib.open("UF-3000", mContext);
                if (rc != 0) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_main_msg_003), null, null);
                    return;
                }
            }

            // ペアリング済みBDアドレス一覧を取得
            ArrayList<String> addressList = new ArrayList<>();
            // Gets the paired addresses for the dialog. A nonzero result code shows an error and
            // no dialog is opened.
            rc = mLib.getBluetoothList(addressList);
            if (rc != 0) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_main_msg_004), null, null);
                return;
            }

            // BDアドレス選択ダイアログ
            BDSelectDialog dialog = new BDSelectDialog(mContext, addressList, selectedAddress -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "BD選択値=" + selectedAddress);

                // 選択したBDアドレスを紐づけ
                if (mLib.isClaimed() == true) {
                    int releaseResult = mLib.releaseDevice();
                    if (releaseResult != 0) {
                        LogUtil.logOutput(mContext, 0, "releaseDevice failed resultCode=" + releaseResult);
                    }
                }

                // claimDevice runs on a worker thread and its result code comes back on the UI
                // thread. Only code 0 goes on to save the address and read the battery.
                AsyncClaimDeviceTask claimDeviceTask = new AsyncClaimDeviceTask(selectedAddress, result -> {
                    if (result != 0) {
                        // BDアドレスの紐づけ失敗
                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_main_msg_005), null, null);
                        return;
                    }

                    // BDアドレス保存
                    Util.setSharedPreferences(mContext, "SECTION_RFID", "BDSelectVal", selectedAddress);
                    LogUtil.logOutput(mContext, Log.VERBOSE, "BD保存=" + selectedAddress);

                    // バッテリー状態を取得
                    int retDeviceValue = mLib.setDeviceEnabled(true);
                    if (retDeviceValue == 0) {
                        if (mLib.getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt()) {
                            //モデルチェックを有効にする。
                            mLib.enableModelCheckProperty((result1, checkResult) -> { /* nop */ });
                        }
                    }
                    mLib.getBatteryLevel(mBatteryCallback);
                });
                claimDeviceTask.execute();
            });
            dialog.show();
        });
        // A long press scans the reader address from a QR code. The result comes back in
        // onActivityResult, and the flag is set first so that coming back from the scanner does
        // not redirect to LocationTeach.
        mBatteryView.setOnLongClickListener(view -> {
            mDeviceName = Util.getSharedPreferences(mContext,"SECTION_RFID","KEY_DEVICE_NAME",getString(R.string.dft_value_model));
            if (mDeviceName == null || mDeviceName.startsWith("UF-3000") == false) {
                // UF-3000以外のため、QRコード読み出し不可
                return false;
            }

            checkStartLocationScreen = true;
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setPrompt("QRコードを画面の読取り範囲内に写すとスキャンします。");
            // QRコードの読み取り画面の向きを固定する
            integrator.setOrientationLocked(true);
            integrator.initiateScan();
            return false;
        });

        // Runs last, so the button fields are only set once everything else in initView is done.
        initButton();

        // 処理終了のログを出力する。
        LogUtil.logOutput(mContext, Log.VERBOSE, "画面初期処理終了");
    }
    private void initButton() {
        mBtnInventory = findViewById(R.id.btn_inventory);
        mBtnRead = findViewById(R.id.btn_read);
        mBtnArrival = findViewById(R.id.btn_arrival);
        mBtnShipment = findViewById(R.id.btn_shipment);
        mBtnSearch = findViewById(R.id.btn_search);
        mBtnWrite = findViewById(R.id.btn_write);
        mBtnSendReceive = findViewById(R.id.btn_sendreceive);
        mBtnSetting = findViewById(R.id.btn_setting);
        mBtnInventorySimple = findViewById(R.id.btn_inventory_simple);

        // 能動検索ボタンクリック
        mBtnInventory.setOnClickListener(view -> {
            // Every menu click sets the flag before the double-click check, so it is set even when
            // the click itself is ignored.
            checkStartLocationScreen = true;
            // 2重クリックチェック
            if (isFastDoubleClick()) {
                return;
            }

            // 能動検索画面へ遷移する。
            Intent moveInventory = new Intent(this, InventoryFilterActivity.class);
            startActivity(moveInventory);
        });

        // 読取ボタンクリック
        mBtnRead.setOnClickListener(view -> {
            checkStartLocationScreen = true;
            // 2重クリックチェック
            if (isFastDoubleClick()) {
                return;
            }

            // 読取画面(読取/書込選択画面)へ遷移する。
            Intent moveRead = new Intent(this, ReadSelectActivity.class);
            startActivity(moveRead);
        });

        // 入荷検品ボタンクリック
        mBtnArrival.setOnClickListener(view -> {
            checkStartLocationScreen = true;
            // 2重クリックチェック
            if (isFastDoubleClick()) {
                return;
            }
            boolean checkData = false;
            // Looks in the data folder for unsent arrival files of the current location. Example:
            // the name S01_Arrival_0_a_b_c_d splits on underscores into 7 parts whose first part
            // is S01, so it matches when the location is S01.
            final File[] Files = new File(mApp.getDataPath()).listFiles();
            String locationName = Util.getSharedPreferences(mContext,"SECTION_RFID", "KEY_TERMINAL_LOCATION","");
            // The null check covers a data folder that is missing or cannot be listed; in that
            // case nothing matches and the arrival screen opens directly.
            for (int i = 0; Files != null && i < Files.length; i++) {
                String fileName = Files[i].getName();
                String[] files_no_extension = fileName.split("_");
                if(fileName.contains("Arrival_0") || fileName.contains("NoArrival_0")){
                    if(files_no_extension.length==7){
                        if(files_no_extension[0].equals(locationName)){
                            checkData = true;
                            break;
                        }
                    }
                }
            }
            if(checkData) {
                // Show dialog title and content
                String message = "未送信データがあります。\nよろしいですか？";

                // Show dialog
                Util.showCustomAlertDialog(mContext, "", message, "はい", view1 -> {
                    // 入荷検品画面へ遷移する。
                    Intent moveArrival = new Intent(this, ArrivalSelectActivity.class);
                    startActivity(moveArrival);

                    // 処理終了のログを出力する。
                    LogUtil.logOutput(mContext, Log.VERBOSE, "入荷クリック処理");
                }, "いいえ", view1 -> {
                    Intent moveSendRecv = new Intent(mContext, SendDataActivity.class);
                    startActivity(moveSendRecv);
                    LogUtil.logOutput(mContext, Log.VERBOSE, "データ送信画面へ遷移");
                });
            }else{
                // 入荷検品画面へ遷移する。
                Intent moveArrival = new Intent(this, ArrivalSelectActivity.class);
                startActivity(moveArrival);

                // 処理終了のログを出力する。
                LogUtil.logOutput(mContext, Log.VERBOSE, "入荷クリック処理");
            }
        });

        // 探索ボタンクリック
        mBtnSearch.setOnClickListener(view -> {
            checkStartLocationScreen = true;
            // 2重クリックチェック
            if (isFastDoubleClick()) {
                return;
            }

            // 探索画面へ遷移する。
            Intent moveSearch = new Intent(this, SearchCondActivity.class);
            startActivity(moveSearch);

            LogUtil.logOutput(mContext, Log.VERBOSE, "探索画面へ遷移");
        });

        // 送受信ボタンクリック
        mBtnSendReceive.setOnClickListener(view -> {
            checkStartLocationScreen = true;
            // 2重クリックチェック
            if (isFastDoubleClick()) {
                return;
            }

            // 送受信画面(送受信選択画面)へ遷移する。
            Intent moveSendRecv = new Intent(this, MasterDataSelectActivity.class);
            // Uses request code 1002 so that onActivityResult can check, on return, whether the
            // stored license date has changed.
            startActivityForResult(moveSendRecv, 1002);
        });

        // 設定ボタンクリック
        mBtnSetting.setOnClickListener(view -> {
            // 2重クリックチェック
            if (isFastDoubleClick()) {
                return;
            }

            // The entered text is read from the dialog view's tag, trimmed, and compared with a
            // fixed code. Only a match opens the settings screen, using request code 1001; any
            // other text shows an error dialog.
            Util.showCustomInputDialog(mContext, "パスワードを入力してください", view1 -> {
                if (view1.getTag().toString().trim().equals("4946")) {
                    // 設定画面へ遷移する。
                    checkStartLocationScreen = true;
                    Intent moveSetting = new Intent(this, SettingsActivity.class);
                    startActivityForResult(moveSetting, 1001);

                    LogUtil.logOutput(mContext, Log.VERBOSE, "パスワード入力画面へ遷移");
                }
                else {
                    Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.err_main_msg_002), null, null);

                    LogUtil.logOutput(mContext, 1, "パスワード不一致");
                    return;
                }
            });
        });

        // タグ書込ボタンクリック
        mBtnWrite.setOnClickListener(view -> {
            checkStartLocationScreen = true;
            // 2重クリックチェック
            if (isFastDoubleClick()) {
                return;
            }

            // タグ書込画面へ遷移する。
            Intent moveWrite = new Intent(this, WriteChoicerActivity.class);
            startActivity(moveWrite);

            LogUtil.logOutput(mContext, Log.VERBOSE, "タグ書込画面へ遷移");
        });

        // 出荷ボタンクリック
        mBtnShipment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkStartLocationScreen = true;
                // 2重クリックチェック
                if (isFastDoubleClick()) {
                    return;
                }
                boolean checkData = false;
                final File[] Files = new File(mApp.getDataPath()).listFiles();
                String locationName = Util.getSharedPreferences(mContext,"SECTION_RFID", "KEY_TERMINAL_LOCATION","");
                for (int i = 0; Files != null && i < Files.length; i++) {
                    String fileName = Files[i].getName();
                    String[] files_no_extension = fileName.split("_");
                    // Shipping files match when the name contains Shipping_0, splits into exactly
                    // 6 parts and starts with the current location.
                    if(fileName.contains("Shipping_0")){
                        if(files_no_extension.length==6){
                            if(files_no_extension[0].equals(locationName)){
                                checkData = true;
                                break;
                            }
                        }
                    }
                }
                if(checkData) {
                    // Show dialog title and content
                    String message = "未送信データがあります。\nよろしいですか？";
                    // Show dialog
                    Util.showCustomAlertDialog(mContext, "", message, "はい", view1 -> {
                        Intent moveDoc = new Intent(MainActivity.this, ShippingEncloseActivity.class);
                        startActivity(moveDoc);

                        LogUtil.logOutput(mContext, Log.VERBOSE, "出荷画面へ遷移");
                    }, "いいえ", view1 -> {
                        Intent moveSendRecv = new Intent(mContext, SendDataActivity.class);
                        startActivity(moveSendRecv);
                        LogUtil.logOutput(mContext, Log.VERBOSE, "データ送信画面へ遷移");
                    });
                }else{
                    // 荷物同梱画面へ遷移する。
                    Intent moveDoc = new Intent(MainActivity.this, ShippingEncloseActivity.class);
                    startActivity(moveDoc);

                    LogUtil.logOutput(mContext, Log.VERBOSE, "出荷画面へ遷移");
                }
            }
        });

        mBtnInventorySimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkStartLocationScreen = true;
                // 簡易棚卸画面へ遷移する。
                Intent moveInventorySimple = new Intent(MainActivity.this, SimpleInventoryMenuActivity.class);
                startActivity(moveInventorySimple);

                LogUtil.logOutput(mContext, Log.VERBOSE, "簡易棚卸画面へ遷移");
            }
        });
    }

//endregion Event Click

    /**
     * デバイス切断処理
     */
    @Override
    public void disconnectDevice(String errorTitle, String errorMsg, String disconnectMode) {

        // The barcode reading flag is cleared before the disconnect is posted, so the posted check
        // and the dialog check below both see it as false.
        mIsStartReadBarcode = false;

        // プログレスダイアログが表示されている場合は非表示にする。
        dismissProgress();
        LogUtil.logOutput(mContext, Log.VERBOSE, "RFID切断処理");

        // メイン画面に表示されている文字列を削除する。
        Handler mHandler = new Handler(Looper.getMainLooper());
        // Posted to the main looper so that the disconnect and the view changes run on the main
        // thread, whichever thread calls this method. Hiding the battery view and clearing its
        // text shows that no reader is attached.
        mHandler.post(() -> {
            deviceDisConnect(mIsStartReadTags || mIsStartReadBarcode);

            // バッテリー
            mTvBattery.setText("");
            mBatteryView.setVisibility(View.INVISIBLE);
        });

        // ダイアログを表示する。
        if (mIsStartReadTags || mIsStartReadBarcode) {
            Util.showCustomAlertDialog(mContext, errorTitle, errorMsg, null, null);
        }
    }

    /**
     * デバイス接続処理(USB前回接続要求)
     */
    @Override
    public void connectOnline() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "connectOnline communicationMode=" + mLib.getCommunicationMode() + ", isClaimed=" + mLib.isClaimed());
        // Reconnects over USB only when the library is in USB mode and no device is claimed. "USB"
        // is passed in place of a Bluetooth address.
        if (mLib.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt() &&
                mLib.isClaimed() == false)
        {
            LogUtil.logOutput(mContext, Log.VERBOSE, "try to connect USB");
            deviceConnect("USB", mRFIDConnectedCallback);
        }
    }

    /**
     * Runtime permission check
     */
    public void checkPermission(){
        // Collects only the permissions that are not yet granted, so an empty list means nothing
        // is requested.
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        //Androidのバージョンを判定する。
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        String[] permissionsArray = permissions.toArray(new String[0]);

        // The system permission dialog pauses and resumes this activity, so the flag is set first
        // to keep onResume from redirecting to LocationTeach.
        if(permissions.size()>0){
            checkStartLocationScreen = true;
            requestPermissions(permissionsArray, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

//region Controls

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

//endregion Controls

//region Activity Results

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for request codes that do not belong to the scanner.
        // getContents is null when the scan was cancelled, and both cases fall through to the
        // branches below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            String qrResultStr = result.getContents();
            LogUtil.logOutput(mContext, Log.VERBOSE, "QR code = " + qrResultStr);

            // QRコードのアドレス文字列抜き出し
            StringBuilder resultBuilder = new StringBuilder();
            // Only a code of exactly 12 letters or digits is accepted; any other content shows the
            // error dialog and returns without claiming a device.
            if (qrResultStr.matches("[a-zA-Z0-9]+") == true) //英数字のみ
            {
                if(qrResultStr.length()==12){
                    // Puts a colon after each odd index except the last one. Example: 0123456789AB
                    // becomes 01:23:45:67:89:AB.
                    for (int i = 0; i < qrResultStr.length(); i++)
                    {
                        //Bluetoothアドレスの書式文字（「：」）を引数のアドレス文字列に追加
                        if (i > 0 && i % 2 != 0 && i != qrResultStr.length() - 1)
                        {
                            resultBuilder.append(qrResultStr.charAt(i)).append(":");
                        }
                        else
                        {
                            resultBuilder.append(qrResultStr.charAt(i));
                        }
                    }
                }else {
                    LogUtil.logOutput(mContext, Log.VERBOSE, "不正 QR-F読取)乙左");
                    Util.showCustomAlertDialog(mContext, "", "不正 QR-F読取)乙左",view1 -> LogUtil.logOutput(mContext, Log.VERBOSE, "出荷検品画面へ遷移"), null);
                    return;
                }
            }else {
                LogUtil.logOutput(mContext, Log.VERBOSE, "不正 QR-F読取)乙左");
                Util.showCustomAlertDialog(mContext, "", "不正 QR-F読取)乙左",view1 -> LogUtil.logOutput(mContext, Log.VERBOSE, "出荷検品画面へ遷移"), null);
                return;
            }

            LogUtil.logOutput(mContext, Log.VERBOSE, "BD選択値=" + resultBuilder);

            // 選択したBDアドレスを紐づけ
            if (mLib.isClaimed() == true) {
                int rc = mLib.releaseDevice();
                if (rc != 0) {
                    LogUtil.logOutput(mContext, 0, "releaseDevice failed resultCode=" + rc);
                }
            }
            // The built address is copied into a local variable so the callback lambda can save
            // it.
            String finalResultBuilder = resultBuilder.toString();
            AsyncClaimDeviceTask claimDeviceTask = new AsyncClaimDeviceTask(resultBuilder.toString(), result1 -> {
                if (result1 != 0) {
                    // BDアドレスの紐づけ失敗
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_main_msg_005), null, null);
                    return;
                }

                // BDアドレス保存
                Util.setSharedPreferences(mContext, "SECTION_RFID", "BDSelectVal", finalResultBuilder);
                LogUtil.logOutput(mContext, Log.VERBOSE, "BD保存=" + finalResultBuilder);

                // バッテリー状態を取得
                int retDeviceValue = mLib.setDeviceEnabled(true);
                if (retDeviceValue == 0) {
                    if (mLib.getIsAvailableScanner() == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt()) {
                        //モデルチェックを有効にする。
                        mLib.enableModelCheckProperty((result11, checkResult) -> { /* nop */ });
                    }
                }
                mLib.getBatteryLevel(mBatteryCallback);
            });
            claimDeviceTask.execute();
        }else if (resultCode == 1001) {
            // 能動・受動メニュー
            boolean cloudMode = Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID",
                    "KEY_CLOUD_MODE",
                    getResources().getBoolean(R.bool.dft_value_cloud_mode));
            if(!cloudMode) {
                //能動メニュー
                boolean enableInventory = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_INVENTORY", true);
                mBtnInventory.setEnabled(enableInventory);

                boolean enableSearch = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_SEARCH", true);
                mBtnSearch.setEnabled(enableSearch);

                boolean enableRead = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_READ", true);
                mBtnRead.setEnabled(enableRead);

                boolean enableWrite = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_WRITE", true);
                mBtnWrite.setEnabled(enableWrite);

                boolean enableShipping = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_SHIPPING", true);
                mBtnShipment.setEnabled(enableShipping);

                boolean enableArrival = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_ARRIVAL", true);
                mBtnArrival.setEnabled(enableArrival);

                boolean enableInventorySimple = Util.getBooleanSharedPreferences(mContext,
                        "SECTION_RFID", "KEY_ENABLE_INVENTORY_SIMPLE", true);
                mBtnInventorySimple.setEnabled(enableInventorySimple);

            }else{
                getLicenseInfo();
            }
            // On the first pass, while KEY_NEW_INSTALL is still false, the flag is stored as true
            // and the activity is recreated. Later passes skip this, so the recreate happens once
            // until that preference is cleared.
            if(!Util.getBooleanSharedPreferences(MainActivity.this,
                    "SECTION_RFID", "KEY_NEW_INSTALL", false)){
                Util.setBooLeanSharedPreferences(
                        MainActivity.this,
                        "SECTION_RFID",
                        "KEY_NEW_INSTALL",
                        true);
                recreate();

                if(mTvShopID!=null && mTvShopName!=null) {
                    mTvShopID.setText(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_TERMINAL_LOCATION", ""));
                    mTvShopName.setText(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_TERMINALLOCATION", ""));
                }
            }
        } else if (requestCode == 1002) {
            // A changed license date recreates the activity so that onCreate rebuilds the menu
            // state from it; an unchanged date leaves the screen as it is.
            String newdateTime = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DATA_TIME_CHECK_AUTHEN", "");
            if (!checkDateTime.equals(newdateTime)) {
                checkDateTime = newdateTime;
                recreate();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers to this screen's own request code are handled; answers to any other request
        // code are ignored.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            for (int i = 0; i < permissions.length; i++) {
                checkStartLocationScreen = true;
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                    // When storage write access is granted, the asset files are copied again,
                    // because the copies attempted in onCreate ran before the user had answered.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // 処理終了のログを出力する。
                        LogUtil.logOutput(mContext, Log.VERBOSE, "WRITER_EXTERNAL_STORAGE permission granted");

                        // ファイル作成
                        createGcpPrefixFormatFile();
                        createSettingFile();
                    }
                }
            }
        }
    }

//endregion Activity Results

//region Method

    /**
     * フォルダを作成する。
     */
    private void createFolder() {
        // 処理開始のログを出力する。
        LogUtil.logOutput(mContext, Log.VERBOSE, "フォルダ作成開始");

        // ベースフォルダ作成
        if (!Util.createFolder(mApp.getAppBaseFolder())) {
            Log.e("MainActivity", "ベースフォルダ作成エラー");
            LogUtil.logOutput(mContext, 0, "ベースフォルダ作成エラー");
        }

        // Tempフォルダ作成
        String folderPath = mApp.getAppBaseFolder() + "/Temp";
        if (!Util.createFolder(folderPath)) {
            Log.e("MainActivity", "Tempフォルダ作成エラー");
            LogUtil.logOutput(mContext, 0, "Tempフォルダ作成エラー");
        }

        // 出荷検品ファイル用フォルダ作成
        folderPath = mApp.getAppBaseFolder() + "/Shipping";
        if (!Util.createFolder(folderPath)) {
            Log.e("MainActivity", "出荷検品ファイル用フォルダ作成エラー");
            LogUtil.logOutput(mContext, 0, "出荷検品ファイル用フォルダ作成エラー");
        }

        // Logファイル用フォルダ作成
        folderPath = mApp.getLogPath();
        if (!Util.createFolder(folderPath)) {
            Log.e("MainActivity", "Logファイル用フォルダ作成エラー");
            LogUtil.logOutput(mContext, 0, "Logファイル用フォルダ作成エラー");
        }

        // 未送信Logファイル用フォルダ作成
        folderPath = mApp.getUnsentLogPath();
        if (!Util.createFolder(folderPath)) {
            Log.e("MainActivity", "未送信Logファイル用フォルダ作成エラー");
            LogUtil.logOutput(mContext, 0,"未送信Logファイル用フォルダ作成エラー");
        }

        // 送信済Logファイル用フォルダ作成
        folderPath = mApp.getSentLogPath();
        if (!Util.createFolder(folderPath)) {
            Log.e("MainActivity", "送信済Logファイル用フォルダ作成エラー");
            LogUtil.logOutput(mContext, 0, "送信済Logファイル用フォルダ作成エラー");
        }

        // 処理終了のログを出力する。
        LogUtil.logOutput(mContext, Log.VERBOSE, "フォルダ作成終了");
    }

    /**
     * ログ送信処理
     */
    private void logManagement() {
        // ログ送信処理
        FtpSendLogsTask ftpTask = new FtpSendLogsTask(this);
        // The empty string argument is passed on to doInBackground, which does not read it.
        ftpTask.execute("");

        return;
    }

    /**
     * VersionName取得
     */
    public String getVersionName() {

        // 変数定義
        String versionName = "";

        // パッケージマネージャの取得
        PackageManager packageManager = getPackageManager();

        try {
            LogUtil.logOutput(mContext, Log.VERBOSE, "VersionName取得開始");

            // バージョン名の取得
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // Example: a package versionName of 1.2.3 gives V1.2.3. When the package lookup fails,
            // an empty string is returned.
            versionName = "V" + packageInfo.versionName;

            LogUtil.logOutput(mContext, Log.VERBOSE, "VersionName取得終了");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 0, "VersionName取得エラー");
        }

        return versionName;
    }

    private void getLicenseInfo() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "getLicenseInfo start");

        // ライセンス期限チェック処理を行う。
        String dateTimeCheckAuthen = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DATA_TIME_CHECK_AUTHEN", "");

        // A license check is made only when an update date has already been stored. With no date,
        // the menu is limited to Setting and send/receive.
        if (dateTimeCheckAuthen != null && dateTimeCheckAuthen.length() > 0) {
            // UUIDを取得
            String mUUID = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_ID", "");

            // webServiceのパラメータ整理
            LogUtil.logOutput(mContext, Log.VERBOSE, "call webserviceCheckTerminalAuthentication");
            // Sends the stored device ID, the tenant code and the last stored update date. Each
            // value becomes its own element in the SOAP body.
            HashMap<String, String> param = new HashMap<>();
            param.put("udidCode", mUUID);
            param.put("tenantCode", Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", ""));
            param.put("updateDateTime", dateTimeCheckAuthen);
            String serviceUrl = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
            // The callbacks run on the UI thread. A progress dialog is shown when the request
            // starts and dismissed when its result arrives.
            AsyncHttpPostCheckLicense asyncHttpPostCheckLicense = new AsyncHttpPostCheckLicense(this, "CheckTerminalAuthentication", serviceUrl, param, new AsyncCallbackCheckLicense() {
                @Override
                public void preExecute() {
                    // 処理中
                    showProgress("処理中", "しばらくおまちください");
                }

                @Override
                public void postExecute(File _file) {
                    LogUtil.logOutput(mContext, Log.VERBOSE, "getLicenseInfo end");
                    dismissProgress();
                    boolean isCheckSucess = false;
                    // A null file, meaning the request failed before any file was created or the
                    // activity was finishing, counts as a failed check.
                    if (_file != null) {
                        try {
                            FileInputStream is = new FileInputStream(_file.getPath());
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder builder = factory.newDocumentBuilder();
                            Document document = builder.parse(new InputSource(is));
                            document.getDocumentElement().normalize();
                            // Each TerminalMasterItems element with an UpdateDate that is neither
                            // empty nor the literal text null marks the check as passed. That date
                            // is stored and copied into checkDateTime; when several elements
                            // qualify, the last one wins.
                            NodeList nodeList = document.getElementsByTagName("TerminalMasterItems");
                            for (int i = 0; i < nodeList.getLength(); i++) {
                                Node node = nodeList.item(i);
                                if (node.getNodeType() != Node.ELEMENT_NODE) {
                                    continue;
                                }
                                Element element = (Element) node;
                                String updDate = getValue("UpdateDate", element);
                                if (updDate != null && updDate.length() > 0) {
                                    if (!updDate.equals("null")) {
                                        isCheckSucess = true;
                                        Util.setSharedPreferences(MainActivity.this.mContext,
                                                "SECTION_RFID",
                                                "KEY_DATA_TIME_CHECK_AUTHEN",
                                                updDate);
                                        checkDateTime = updDate;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // On failure, the dialog's button sends the task to the back and ends the
                    // process. On success, each work button is enabled according to its
                    // preference.
                    if(!isCheckSucess){
                        Util.showCustomAlertDialog(
                                MainActivity.this.mContext,
                                MainActivity.this.getString(R.string.title_error),
                                MainActivity.this.getString(R.string.msg_receivedata_check_license_failure), view -> {
                                    moveTaskToBack(true);
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit(1);
                                }, null);
                    }else{
                        setEnableAllMenu();
                    }
                }
                @Override
                public void postCancel() {
                    // NOP
                }
            });
            asyncHttpPostCheckLicense.execute();
        }else {
            // With no stored date there is no update time to send, so every work button is
            // disabled and only Setting and send/receive are enabled.
            LogUtil.logOutput(mContext, Log.VERBOSE, "dateTimeCheckAuthen = null");

            // ライセンス期限が未設定の場合、更新日付が取得できていないため、メニューを無効にする
            setDisableAllMenu();
            // 設定・送受信のみ有効にする
            setEnableMenu("Setting");
            setEnableMenu("SendRecvData");
        }
    }

    private void setEnableMenu(final String menu) {
        // The menu name is matched case-insensitively against the fixed names below, spelling
        // included. Any other name changes nothing. The work runs through runOnUiThread, so
        // callers may be on any thread.
        runOnUiThread(()->{
            if (menu.equalsIgnoreCase("Inventory"))
            {
                mBtnInventory.setEnabled(true);
            }
            else if (menu.equalsIgnoreCase("ArrivalInspection"))
            {
                mBtnArrival.setEnabled(true);
            }
            else if (menu.equalsIgnoreCase("ShippmentInspection"))
            {
                mBtnShipment.setEnabled(true);
            }
            else if (menu.equalsIgnoreCase("Pickking"))
            {
                mBtnInventorySimple.setEnabled(true);
            }
            else if (menu.equalsIgnoreCase("Explore"))
            {
                mBtnSearch.setEnabled(true);
            }
            else if (menu.equalsIgnoreCase("ReadData"))
            {
                mBtnRead.setEnabled(true);
            }
            else if (menu.equalsIgnoreCase("WriteTag"))
            {
                mBtnWrite.setEnabled(true);
            }
            else if (menu.equalsIgnoreCase("SendRecvData"))
            {
                mBtnSendReceive.setEnabled(true);
            }
            else if (menu.equalsIgnoreCase("Setting"))
            {
                mBtnSetting.setEnabled(true);
            }
        });
    }

    private void setDisableAllMenu(){
        // Disables the seven work buttons and leaves Setting and send/receive as they are, so the
        // user can still reach settings and data exchange.
        runOnUiThread(() -> {
            mBtnInventory.setEnabled(false);
            mBtnArrival.setEnabled(false);
            mBtnShipment.setEnabled(false);
            mBtnInventorySimple.setEnabled(false);
            mBtnSearch.setEnabled(false);
            mBtnRead.setEnabled(false);
            mBtnWrite.setEnabled(false);
        });
    }

    private void setEnableAllMenu(){
        // Sets each work button from its own preference, defaulting to true, so a menu turned off
        // in settings stays disabled even after a passed license check.
        runOnUiThread(() -> {
            mBtnInventory.setEnabled(Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_INVENTORY", true));
            mBtnSearch.setEnabled(Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_SEARCH", true));
            mBtnRead.setEnabled(Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_READ", true));
            mBtnWrite.setEnabled(Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_WRITE", true));
            mBtnShipment.setEnabled(Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_SHIPPING", true));
            mBtnArrival.setEnabled(Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_ARRIVAL", true));
            mBtnInventorySimple.setEnabled(Util.getBooleanSharedPreferences(mContext,
                    "SECTION_RFID", "KEY_ENABLE_INVENTORY_SIMPLE", true));
        });
    }

//endregion Method

    // Battery
    final RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {
        // Called once the reader is connected. It asks for the battery level, and the answer
        // arrives in mBatteryCallback.
        @Override
        public void onConnected() {
            // 処理開始のログを出力する。
            LogUtil.logOutput(mContext, Log.VERBOSE, "デバイス接続完了");

            mLib.getBatteryLevel(mBatteryCallback);
            // 処理終了のログを出力する。
            LogUtil.logOutput(mContext, Log.VERBOSE, " バッテリー残量を取得");
        }
    };
    /**
     * Draws the battery bar and the percentage text. The work is posted to the main looper so the
     * views are only changed on the main thread.
     */
    final BatteryLevelCallback mBatteryCallback = (battery, result, errorCode) -> {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(() -> {
            mBatteryView.setVisibility(View.VISIBLE);
            mBatteryView.setBackgroundResource(R.color.colorBatteryOrginBg);
            // The filled width is the percentage times the view width divided by 100, in integer
            // math. Example: 75 percent on a 240 pixel wide view fills 180 pixels.
            mBatteryView.fill((battery * mBatteryView.getWidth()) / 100);
            mTvBattery.setText(battery + "%");
        });
    };

    private void getScreenSize() {
        // Reads the metrics of the default display. widthPixels and heightPixels describe the
        // display as currently oriented.
        Display dp = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        dp.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        dpi = getResources().getDisplayMetrics().densityDpi;
    }

    public void createGcpPrefixFormatFile() {

        // 処理開始のログを出力する。
        LogUtil.logOutput(mContext, Log.VERBOSE, "createGcpPrefixFormatFile start");

        // gcpprefixformatlist.jsonファイルが無い場合、assetsフォルダから作成する
        String gcpprefixformatlistFilePath = mApp.getSettingPath() + "/gcpprefixformatlist.json";
        File gcpprefixformatlistFile = new File(gcpprefixformatlistFilePath);
        // The asset is copied only when the file is missing, so an existing copy is never
        // overwritten here.
        if (!gcpprefixformatlistFile.exists()) {
            File settingFolder = new File(mApp.getSettingPath());
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                if (!settingFolder.exists()) {
                    // フォルダーを作成する。
                    boolean result = settingFolder.mkdirs();
                    // If the settings folder cannot be created, the method returns at once, which
                    // also skips creating the data folder below.
                    if (!result) {
                        LogUtil.logOutput(mContext, 0, "create directory failed:" + settingFolder.getAbsolutePath());
                        return;
                    }
                }

                // assetsフォルダのファイルを読み込む。
                inputStream = mContext.getAssets().open("gcpprefixformatlist.json");

                // ファイルを作成する。
                fileOutputStream = new FileOutputStream(gcpprefixformatlistFile, false);
                byte[] buf = new byte[1024];
                int len;
                // Copies the asset in 1 KB chunks until read returns -1 at end of stream.
                while ((len = inputStream.read(buf)) >= 0) {
                    fileOutputStream.write(buf, 0, len);
                }
                fileOutputStream.close();
                inputStream.close();
                LogUtil.logOutput(mContext, Log.VERBOSE, gcpprefixformatlistFilePath + " file created");
            } catch (Exception exception) {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception e) {
                        // 再スローはしない。
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        // 再スローはしない。
                    }
                }
            }
        }

        // mkdir creates only the last level of the path, so the data folder is created only when
        // its parent already exists.
        File dataFolder = new File(mApp.getDataPath());
        if (!dataFolder.exists()) {
            if (dataFolder.mkdir()) {
                LogUtil.logOutput(this, Log.VERBOSE, "Folder data create");
            }
        }
    }

    public void createSettingFile() {
        // 処理開始のログを出力する。
        LogUtil.logOutput(mContext, Log.VERBOSE, "createSettingFile start");

        // Follows the same copy-if-missing pattern as createGcpPrefixFormatFile, applied to two
        // files in turn.
        String settingFilePath = mApp.getSettingPath() + "/setting.json";
        File settingFile = new File(settingFilePath);
        if (!settingFile.exists()) {
            File settingFolder = new File(mApp.getSettingPath());
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                if (!settingFolder.exists()) {
                    // フォルダーを作成する。
                    boolean result = settingFolder.mkdirs();
                    if (!result) {
                        LogUtil.logOutput(mContext, 0, "create directory failed:" + settingFolder.getAbsolutePath());
                        // Returning here also skips the second file, because both copies share one
                        // method.
                        return;
                    }
                }

                // assetsフォルダのファイルを読み込む。
                inputStream = mContext.getAssets().open("setting.json");

                // ファイルを作成する。
                fileOutputStream = new FileOutputStream(settingFile, false);
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) >= 0) {
                    fileOutputStream.write(buf, 0, len);
                }
                fileOutputStream.close();
                inputStream.close();
                LogUtil.logOutput(mContext, Log.VERBOSE, settingFilePath + " file created");
            } catch (Exception exception) {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception e) {
                        // 再スローはしない。
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        // 再スローはしない。
                    }
                }
            }
        }

        // The second file is copied under the same rules: only when missing, with errors
        // swallowed.
        String ssccFilePath = mApp.getSettingPath() + "/ssccpartitioninfo.json";
        File ssccFile = new File(ssccFilePath);
        if (!ssccFile.exists()) {
            File settingFolder = new File(mApp.getSettingPath());
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                if (!settingFolder.exists()) {
                    // フォルダーを作成する。
                    boolean result = settingFolder.mkdirs();
                    if (!result) {
                        LogUtil.logOutput(mContext, 0, "create directory failed:" + settingFolder.getAbsolutePath());
                        return;
                    }
                }

                // assetsフォルダのファイルを読み込む。
                inputStream = mContext.getAssets().open("ssccpartitioninfo.json");

                // ファイルを作成する。
                fileOutputStream = new FileOutputStream(ssccFile, false);
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) >= 0) {
                    fileOutputStream.write(buf, 0, len);
                }
                fileOutputStream.close();
                inputStream.close();
                LogUtil.logOutput(mContext, Log.VERBOSE, ssccFile + " file created");
            } catch (Exception exception) {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception e) {
                        // 再スローはしない。
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        // 再スローはしない。
                    }
                }
            }
        }
    }

    /**
     * ログ送信処理
     */
    static class FtpSendLogsTask extends AsyncTask<String, String, Long> {
        /**
         * The connection fields are filled by makeParams on the background thread just before the
         * upload. The port is always 21 and passive mode is always off.
         */
        protected String mRemoteServer = null;
        protected int mRemoteport = 21;
        protected String mRemotePath;
        protected boolean mPassive = false;
        protected String mUserId;
        protected String mPassword;
        protected String[] mFileNames;
        /**
         * Holds the activity weakly so it can be collected while the upload runs. Each phase
         * re-reads the reference and stops if the activity is gone or finishing.
         */
        private final WeakReference<MainActivity> activityReference;

        // only retain a weak reference to the activity
        public FtpSendLogsTask(Context _context) {
            // The context passed in must be a MainActivity; any other Context type fails this
            // cast.
            activityReference = new WeakReference<>((MainActivity) _context);
        }


        @Override
        protected void onPreExecute() {
            Log.d("FtpSendLogsTask", "onPreExecute");
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            // get a reference to the activity if it is still there
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            // doInBackground returns 0 for success and 1 when an exception was thrown, and only
            // these two codes produce a message.
            if (aLong == 1) {
                // エラー
                String errMsg = activity.getResources().getString(R.string.msg_send_log_error);
                Log.e("FtpSendLogsTask", errMsg);
                LogUtil.logOutput(activity, 0, errMsg);
            } else if (aLong == 0) {
                // 成功
                String msg = activity.getResources().getString(R.string.msg_send_log_success);
                Log.d("FtpSendLogsTask", msg);
                LogUtil.logOutput(activity, Log.VERBOSE, msg);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected Long doInBackground(String... strings) {
            MainActivity activity = activityReference.get();
            // Returns null without uploading when the activity is already gone or finishing.
            if (activity == null || activity.isFinishing()) return null;

            try {
                // When makeSendLogFiles returns null, nothing is uploaded, but old logs are still
                // deleted below.
                mFileNames = activity.makeSendLogFiles();
                if (mFileNames != null) {
                    // FTP接続パラメータを取得
                    makeParams();

                    String rfilePath, lfilePath, srfilePath;
                    LogUtil.logOutput(activity, Log.VERBOSE, "FTPファイル送信");

                    FtpUtil ftpUtil = new FtpUtil(activity);
                    // Each file is uploaded from the unsent folder to the remote path. Only files
                    // that uploaded successfully are renamed into the sent folder; the rest stay
                    // in the unsent folder for the next run.
                    for (String fileName : mFileNames) {
                        lfilePath = activity.mApp.getUnsentLogPath() + "/" + fileName;
                        rfilePath = this.mRemotePath + "/" + fileName;
                        srfilePath = activity.mApp.getSentLogPath() + "/" + fileName;

                        if (ftpUtil.putData(this.mRemoteServer, this.mRemoteport, this.mUserId, this.mPassword,
                                this.mPassive, lfilePath, rfilePath)) {
                            LogUtil.logOutput(activity, Log.VERBOSE, "send log 未送信フォルダから送信フォルダへ移動開始");
                            File srcLFile = new File(lfilePath);
                            File dstLFile = new File(srfilePath);
                            // 送信済ファイルに移動
                            boolean result = srcLFile.renameTo(dstLFile);
                            if (result) LogUtil.logOutput(activity, Log.VERBOSE, "Create file success");

                            LogUtil.logOutput(activity, Log.VERBOSE, "send log 未送信フォルダから送信フォルダへ移動終了");
                        }
                    }
                }

                // 過去ログ削除
                LogUtil.deletePastLosgs(activity);
                return (long) 0;

            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtil.logOutput(activity, 0, "FTPファイル送信エラー");
                return (long) 1;
            }
        }

        private void makeParams() {
            // get a reference to the activity if it is still there
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            // アドレス
            mRemoteServer = Util.getSharedPreferences(activity, "SECTION_RFID", "KEY_LOG_FTP_ADDRESS", activity.getResources().getString(R.string.dft_value_log_ftp_address));
            if (mRemoteServer.startsWith("ftp://")) {
                mRemoteServer = mRemoteServer.substring("ftp://".length());
            }
            mRemotePath = "/";
            if (mRemoteServer.contains("/")) {
                int pos = mRemoteServer.indexOf("/");
                mRemotePath += mRemoteServer.substring(pos + 1);
                mRemoteServer = mRemoteServer.substring(0, pos);
            }
            mRemoteport = 21;
            // ユーザーID
            mUserId = Util.getSharedPreferences(activity, "SECTION_RFID", "KEY_LOG_FTP_USERID", activity.getResources().getString(R.string.dft_value_log_ftp_user_id));
            // パスワード
            mPassword = Util.getSharedPreferences(activity, "SECTION_RFID", "KEY_LOG_FTP_PASSWORD", activity.getResources().getString(R.string.dft_value_log_ftp_password));
            // パッシブフラグ
            mPassive = false;
        }
    }

    // Download *.xml file asyntask
    static class AsyncHttpPostCheckLicense extends AsyncTask<Void, Void, File> {
        /**
         * The media type given to the request body; the same content type is also added as an
         * explicit header.
         */
        public final MediaType XML = MediaType.parse("text/xml; charset=utf-8");
        private final AsyncCallbackCheckLicense mCallback;
        private final HashMap<String, String> mParam;
        private final String mApiName;
        private final WeakReference<MainActivity> activityReference;
        private final String mUrl;

        public AsyncHttpPostCheckLicense(Context mContext, String apiName, String url, HashMap<String, String> mParam, AsyncCallbackCheckLicense callback) {
            this.mUrl = url;
            this.mParam = mParam;
            this.mCallback = callback;
            this.mApiName = apiName;
            activityReference = new WeakReference<>((MainActivity) mContext);
        }

        @Override
        protected void onPreExecute() {
            MainActivity activity = activityReference.get();
            // Skips the preExecute callback, and with it the progress dialog, when the activity is
            // gone or finishing.
            if (activity == null || activity.isFinishing()) return;

            LogUtil.logOutput(activity, Log.VERBOSE, "[" + mApiName + "]" + " onPreExecute start");
            if (mCallback != null) mCallback.preExecute();
            LogUtil.logOutput(activity, Log.VERBOSE, "[" + mApiName + "]" + " onPreExecute end");
        }

        protected File doInBackground(Void... unused) {
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return null;

            LogUtil.logOutput(activity, Log.VERBOSE, "[" + mApiName + "]" + " doInBackground start");
            final int BUFFER_SIZE = 4096;
            // set up the Stringbuilder

            InputStream inputStream = null;
            FileOutputStream output = null;
            File file = null;

            try {
                StringBuilder sb = new StringBuilder();
                // Each parameter becomes an element named after its key, with its value escaped by
                // htmlEncode. Example: tenantCode A&B becomes <tenantCode>A&amp;B</tenantCode>.
                // The element order follows HashMap iteration order.
                for (Map.Entry<String, String> entry : this.mParam.entrySet()) {
                    if (sb.length() == 0) {
                        sb = new StringBuilder("<" + entry.getKey() + ">" + TextUtils.htmlEncode(String.valueOf(entry.getValue())) + "</" + entry.getKey() + ">");
                    } else {
                        sb.append("<").append(entry.getKey()).append(">").append(TextUtils.htmlEncode(String.valueOf(entry.getValue()))).append("</").append(entry.getKey()).append(">");
                    }
                }

                // Wraps the parameter elements in a SOAP envelope whose body element is named
                // after the API, in the namespace written in this string.
                String webserviceUrl = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                        "<soap:Body>" +
                        "<" + this.mApiName + " xmlns=\"http://tempuri.org/\" >" +
                        sb +
                        "</" + this.mApiName + ">" +
                        "</soap:Body>" +
                        "</soap:Envelope>";

                OkHttpClient client = new OkHttpClient();
                RequestBody postBody = RequestBody.create(XML, webserviceUrl); // xmlString に対応したPOSTXMLデータを挿入します

                Request request = new Request.Builder().url(mUrl)
                        .addHeader("Content-Type", "text/xml; charset=utf-8")
                        .addHeader("Accept", "application/xml; charset=utf-8")
                        .post(postBody)
                        .build();
                // Runs the call synchronously on this worker thread. The HTTP status is not
                // examined, so whatever body arrives is saved.
                Response response = client.newCall(request).execute();

                List<String> encodeHeaders = response.headers("Content-Encoding"); // ResponseBodyのHeader取得

                // Only the first Content-Encoding header is checked. When it is gzip, the body is
                // unzipped as it is read.
                if (encodeHeaders != null && encodeHeaders.size() > 0 && encodeHeaders.get(0).equalsIgnoreCase("gzip")) { // GZIP圧縮で送信されてきた場合、GZIPInputStreamで読み込む。
                    inputStream = new GZIPInputStream(response.body().byteStream());
                } else {
                    inputStream = response.body().byteStream();
                }

                // Writes the response into a new temporary file in the cache folder. The file is
                // returned to the callback and is not deleted here.
                file = File.createTempFile("RFMeister_", ".xml", activity.getCacheDir());
                output = new FileOutputStream(file);

                int bytesRead;
                byte[] buffer = new byte[BUFFER_SIZE];
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                output.flush();
            } catch (Exception e) {
                LogUtil.logOutput(activity, 0, e.toString());
            } finally {
                // Both streams are closed in finally, on success and on failure alike.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e) {
                    LogUtil.logOutput(activity, 0, e.toString());
                }
            }
            LogUtil.logOutput(activity, Log.VERBOSE, "[" + mApiName + "]" + " doInBackground end");
            return file;
        }

        @Override
        protected void onCancelled() {
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            LogUtil.logOutput(activity, Log.VERBOSE, "[" + mApiName + "]" + " onCancelled start");
            // postCancel is called only when a callback was given; the super call sits inside the
            // same check.
            if (mCallback != null) {
                mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(activity, Log.VERBOSE, "[" + mApiName + "]" + " onCancelled end");
        }

        @Override
        protected void onPostExecute(File xml) {
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            LogUtil.logOutput(activity, Log.VERBOSE, "[" + mApiName + "]" + " onPostExecute start");
            // The callback receives the file on the UI thread, or null if the download failed.
            if (mCallback != null) mCallback.postExecute(xml);
            LogUtil.logOutput(activity, Log.VERBOSE, "[" + mApiName + "]" + " onPostExecute end");
        }
    }

    /**
     * A non-static inner class, so it can read mContext and the base class's
     * mConnectionEventCallback. Its result code is handed to the callback on the UI thread.
     */
    public class AsyncClaimDeviceTask extends AsyncTask<Void, Void, Integer> {
        /** claimDeviceに渡すbdAddr */
        private final String bdAddr;
        /** 完了時のコールバック */
        private final AsyncCallback mCallback;

        /**
         * claimDeviceメソッドを別スレッドで実行する。
         * @param bdAddr
         * @param _asyncCallback
         */
        private AsyncClaimDeviceTask(String bdAddr, AsyncCallback _asyncCallback) {
            mCallback = _asyncCallback;
            this.bdAddr = bdAddr;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // 選択したBDアドレスを紐づけ
            int result = RFIDBaseActivity.mLib.claimDevice(bdAddr, mConnectionEventCallback);
            LogUtil.logOutput(mContext, Log.VERBOSE, "[AsyncTask] claimDevice resultCode=" + result);
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // No callback means the result is only logged.
            if (mCallback != null) {
                mCallback.postExecute(result);
            }
        }
    }

    // Download *.xml file async callback
    public interface AsyncCallbackCheckLicense {
        // Async start callback
        void preExecute();

        // Async complete callback
        void postExecute(File _file);

        // Async cancel callback
        void postCancel();
    }

    // Asyncタスク完了のコールバック
    public interface AsyncCallback {
        /**
         * Receives the claimDevice result code on the UI thread; the callers in this class treat 0
         * as success and anything else as a failure.
         */
        void postExecute(int result);
    }
}
