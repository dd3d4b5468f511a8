/*
 * Shared activity base that opens, claims, enables and tears down a reader through the
 * process-wide TecRfidSuite singleton mLib, for Bluetooth addresses or the literal "USB".
 * deviceConnect and deviceConnectBarCode call open on the caller's thread, pick an address, then
 * run claimDevice, setDeviceEnabled and getFirmwareVer on a new thread; mConnectionEventCallback
 * and mFirmwareVerCallback then report link changes and model mismatches. connectUsb first obtains
 * USB permission, either directly or through mUsbReceiver, and only then calls deviceConnect with
 * "USB". The class also holds the read-icon animation loop, a rule for accepting RFID versus
 * barcode reads per mode, and barcode reader start-up.
 */
package jp.co.talvito.rfmeister;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.ConnectionEventHandler;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.RFIDCommonUtil;
import jp.co.talvito.rfmeister.common.RFIDConnectedCallBack;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.DAOItemMaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RFIDBaseActivity extends BaseActivity {
    /**
     * Vendor and product id pair that marks the reader among attached USB devices. It is checked
     * in existsUsbDevice, connectUsb and the device-attached broadcast, so all three accept the
     * same device.
     */
    private static final int USB_VENDOR_ID = 2214;
    private static final int USB_PRODUCT_ID = 100;
    /**
     * Action string shared by the permission PendingIntent and the receiver's IntentFilter. The
     * two must stay equal, or the permission result never reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "RFLOGISPERT.USB_PERMISSION";
    public static final int CARRIERSENSEERROR = 19;
    public static final int TAGDATAFULLBUFFERERROR = 65;
    public static final int WAVEOUTPUTBLOCKERROR = 21;
    /**RFID本体*/
    public static final TecRfidSuite mLib = TecRfidSuite.getInstance();

    /**RFIDアイコンアニメーションのフラグ*/
    protected final int ANIM_1 =1;
    protected final int ANIM_2 =2;
    protected final int ANIM_3 =3;
    /**
     * Current icon frame. mIntervalRunn advances it 1→2→3→1 each time it runs; it is never reset
     * when reading stops, so the next read resumes from the last frame.
     */
    protected int mAnimFlag = ANIM_1;
    /**イメージ置換ハンドラ*/
    protected final Handler mIntervalHander = new Handler(Looper.getMainLooper());
    /**イメージ置換間隔(ミリ秒)*/
    protected static final int REPLACEINTERVAL = 500;

    /**BDアドレス*/
    protected String mBDAddress = null;
    /**リーダ機種名*/
    protected String mDeviceName = null;
    /**デバイス接続時のデバイスアドレス*/
    protected String mConnectedString = null;
    /**接続するスレッド*/
    protected Thread mClaimDeviceThread = null;
    /**接続するRunnable*/
    protected Runnable mClaimDeviceRunnable = null;
    /**アドレスリスト保持用*/
    protected final ArrayList<String> mAdressArray = new ArrayList<>();
    /**Activity間でやりとりするリスナ*/
    public static NotifyForActivityInterface mNotifyForActivityInterface = null;
    /**読み取り開始しているか*/
    protected volatile boolean mIsStartReadTags = false;
    /**バーコード読み取り開始しているか*/
    protected boolean mIsStartReadBarcode = false;
    /**読み取り済みデータ格納用*/
    protected Hashtable<String, String> mReadData = new Hashtable<>();
    /**バーコード読み取りコールバック*/
    protected ReadBarcodeCallback mReadBarcodeCallBack = null;
    /**ダイアログの表示フラグ(trueの場合ダイアログを表示する)*/
    protected boolean mDispDiaglogFlag = true;

    /**
     * Held so that mUsbReceiver, which runs after the permission dialog returns, can hand the same
     * callback to deviceConnect that connectUsb received.
     */
    public RFIDConnectedCallBack mConnectedCallback;

    /** 通信を開始する時のデバイスイベント処理 */
    protected final ConnectionEventHandler mConnectionEventCallback = state -> {
        // Passed to every claimDevice call, so it receives link state changes for both the RFID
        // and the barcode connection paths.
        LogUtil.logOutput(mContext, 2, "onEvent state=" + state);

        // Only state 1 counts as connected. Any other value clears mConnectedString, so the stored
        // address is null after any link loss.
        if (state != 1) {
            mConnectedString = null;
            mRunnable = () -> {
                // 不要
            };
            mHandler.post(mRunnable);

            /** デバイスと切断理由のメッセージ */
            String msg;
            // State 2 selects the offline message. Every other value except 1 falls back to the
            // generic no-connection message.
            if (state == 2) {
                // オフラインの場合
                msg = getString(R.string.message_connectstate_offline);
            } else{
                // それ以外の場合
                msg = getString(R.string.message_connectstate_none);
            }
            LogUtil.logOutput(mContext, 1, msg);

            // When a listener is registered, it owns the disconnect UI and no dialog is shown
            // here. Only without a listener does this class show the error dialog itself.
            if (null != mNotifyForActivityInterface) {
                mNotifyForActivityInterface.disconnectDevice(getString(R.string.title_error), msg, getString(R.string.btn_txt_ok));
            }
            else {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), msg, null, null);
            }

        }
        else {
            // A connected event only notifies the listener. Without a listener, nothing happens
            // and nothing is logged.
            if (null != mNotifyForActivityInterface) {
                mNotifyForActivityInterface.connectOnline();
            }
        }
    };

    /**ファームウェアバージョン取得処理のコールバック*/
    protected final FirmwareVerCallback mFirmwareVerCallback = (firmware_ver, softversionsize, mcversionsize) -> {
        // 接続したリーダの機種がアプリで選択された機種と合っているかを確認する
        if (firmware_ver == null) {
            // ファームバージョン情報取得エラーの場合
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_rfid_msg_003), null, null);
            return;
        }

        // firmwareVer stays empty when the response is shorter than 55 characters. Then neither
        // firmware prefix matches, and the device is accepted only if mDeviceName starts with
        // "UF-2200"; otherwise the unsupported-reader dialog appears.
        String firmwareVer = "";
        if (firmware_ver.length() >= 55) {
            // The two substrings together keep characters 16 to 35 of the raw response (3+13 = 16,
            // 3+33 = 36 exclusive), 20 characters in all.
            firmwareVer = firmware_ver.substring(3, 55);
            firmwareVer = firmwareVer.substring(13, 33); // ファームバージョン情報を取得
        }

        // Decision table: firmware "UF-3000" with a configured name other than "UF-3000" gives an
        // error. Firmware or configured name "UF-2200" is accepted. Any other firmware string
        // gives an error, even when the configured name is "UF-3000".
        if (firmwareVer.startsWith("UF-3000")) {
            if (!mDeviceName.startsWith("UF-3000")) {
                // アプリ対象外のリーダ接続
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_rfid_msg_001), null, null);
            }
        } else if (firmwareVer.startsWith("UF-2200") || mDeviceName.startsWith("UF-2200")) {
            // UF-2200 は許容する
        } else {
            // アプリ対象外のリーダ接続
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_rfid_msg_001), null, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The UsbManager fetched here is what connectUsb uses. existsUsbDevice fetches it again on
        // each call.
        super.onCreate(savedInstanceState);
        /**USB接続確認用*/
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    @Override
    protected void onStart(){
        super.onStart();

        /**RFID機種名取得*/
        String defaultModel = mContext.getResources().getString(R.string.dft_value_model);
        // Reloaded on every onStart, so a model chosen in settings takes effect the next time the
        // activity becomes visible. The resource default applies when no value is stored.
        mDeviceName = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_NAME", defaultModel);

        /**BDアドレス取得*/
        String bdAddress = null;
        // With no stored value, null is passed as the default, so mBDAddress stays null.
        // deviceConnect and deviceConnectBarCode reject a UF-3000 non-USB connection in that case.
        bdAddress = Util.getSharedPreferences(mContext, "SECTION_RFID", "BDSelectVal", bdAddress);
        mBDAddress = bdAddress;
    }

    /**
     * リスナ設定処理
     * @param significance リスナ
     */
    public static void setListener(NotifyForActivityInterface significance){
        // The field is static, so the last activity to call this wins for every instance. Passing
        // null makes the event handler show dialogs itself again.
        mNotifyForActivityInterface = significance;
    }

    /**
     * 基地局接続処理<br>
     * @param bdAddress 基地局アドレス
     */
    protected void deviceConnect(String bdAddress, RFIDConnectedCallBack connectedCallback) {
        // Steps: open the library if getState reports 1, resolve the address, then claim and
        // enable on a worker thread. connectedCallback runs only after a successful enable.
        LogUtil.logOutput(mContext, 2, "デバイス接続 処理開始");
        // Stays 0 when the library is not in state 1 and the model is UF-2200. In that case open
        // is skipped but the claim thread still starts.
        int resultCode = 0;

        /**ステータスの確認 デバイスが開いていない場合、open処理を行う。*/
        if (1 == mLib.getState()) {
            /** リーダーを起動する */
            if (mDeviceName.startsWith("UF-3000")) {
                // UF-3000
                resultCode = mLib.open("UF-3000", mContext);
            } else if (mDeviceName.startsWith("UF-2200")) {
                // UF-2200
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // API31 以降
                    resultCode = mLib.open("UF-2200", mContext);
                }
                else {
                    // Below API 31 (Build.VERSION_CODES.S), the open overload without a Context is
                    // used for UF-2200 and for other models. UF-3000 always passes the Context.
                    resultCode = mLib.open("UF-2200");
                }
            } else {
                // その他の機種
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // API31 以降
                    resultCode = mLib.open(mDeviceName, mContext);
                }
                else {
                    resultCode = mLib.open(mDeviceName);
                }
            }

            // Result 109 gets the model-specific detection message; any other nonzero code gets
            // the generic open failure. Either way the address checks below still run, but
            // resultCode is nonzero so no claim thread starts.
            if (109 == resultCode) {
                // USB通信のUSBデバイス検出エラー対応
                String err = getString(R.string.err_rfid_msg_002, mDeviceName);
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), err,  null, null);
                LogUtil.logOutput(mContext, 0, err);
            }
            else if (0 != resultCode) {
                // リーダーオープン処理エラーの場合のみエラーダイアログ表示
                String openErrorMsg = getString(R.string.message_processfailed_open);
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), openErrorMsg,  null, null);
            }
        } else {
            // UF-2200は既にオープンされていても接続処理を実行する
            if (!mDeviceName.startsWith("UF-2200")) {
                // 既にオープンされている場合は何もしない
                LogUtil.logOutput(mContext, 2, "already open.");
                // When the library is not in state 1, only UF-2200 goes on to claim. Every other
                // model stops here without a dialog.
                return;
            }
        }

        // For UF-3000 over anything but USB, the saved address from onStart replaces the bdAddress
        // argument. The argument is then used only to tell USB apart.
        if (mDeviceName.startsWith("UF-3000") && !"USB".equals(bdAddress)) {
            // UF-3000 かつ USB 接続でない場合
            if (mBDAddress == null) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_main_msg_006), null, null);
                return;
            }

            // checkBDAddress returns true when the saved address was not found among the listed
            // devices after all retries.
            if (checkBDAddress()) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_main_msg_005), null, null);
                return;
            }
            bdAddress = mBDAddress;
        }

        if (resultCode == 0) {
            // A final copy is needed because bdAddress is reassigned above, so the lambda cannot
            // capture the parameter itself. It is also the value later stored in mConnectedString.
            final String connectRequestAddress = bdAddress;
            mClaimDeviceRunnable = () -> {
                /**BDへの接続とRFIDSuiteとの接続を確立*/
                int claimDeviceResult;
                claimDeviceResult = mLib.claimDevice(connectRequestAddress, mConnectionEventCallback);
                // A failed claim shows a dialog from this worker thread and skips enabling. The
                // close at the end of the runnable then runs.
                if (claimDeviceResult != 0) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_claimDevice), null, null);
                    LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_claimDevice));
                }

                /**デバイスの有効化*/
                if (claimDeviceResult == 0) {
                    int commMode = mLib.getCommunicationMode();
                    if(commMode == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_BLE.getInt()) {
                        LogUtil.logOutput(mContext, 2, "claimDevice success(BLE mode)");
                    } else if(commMode == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()){
                        LogUtil.logOutput(mContext, 2, "claimDevice success(USB mode)");
                    } else if(commMode == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_SPP.getInt()){
                        LogUtil.logOutput(mContext, 2, "claimDevice success(SPP mode)");
                    } else {
                        LogUtil.logOutput(mContext, 2, "claimDevice success(unknown mode)");
                    }

                    // Enabling is attempted only after a successful claim. A nonzero result shows
                    // the enable error and leaves the device claimed and open, because close runs
                    // only for claim failures.
                    int result = mLib.setDeviceEnabled(true);
                    if (result == 0) {
                        // ファームウェア取得
                        result = mLib.getFirmwareVer(mFirmwareVerCallback);
                        if (result != 0) {
                            // エラー処理 (実行管理ログへの書き込みは無しとする)
                            Util.showCustomAlertDialog(mContext, getString(R.string.title_error),  getString(R.string.err_rfid_msg_003), null, null);
                        }

                        // The address is recorded once enabling succeeds, whether or not the
                        // firmware request was accepted.
                        mConnectedString = connectRequestAddress;

                        // Only the indefinite scanner state triggers enableModelCheckProperty. Its
                        // result is ignored on this RFID path.
                        int is_scanner = mLib.getIsAvailableScanner();
                        if (is_scanner == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt()) {
                            // 機種チェック
                            mLib.enableModelCheckProperty((resultCode12, errorCode) -> {
                                // 処理無し
                            });
                        }

                        // Skipped when null. It is never called on any failure branch, so callers
                        // cannot rely on it to learn that a connection failed.
                        if(connectedCallback != null) {
                            connectedCallback.onConnected();
                        }
                    } else {
                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_setDevaiceEnabled), null, null);
                        LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDevaiceEnabled));
                    }
                }
                // Resources are closed only when the claim failed. The close result is logged but
                // not shown.
                if (claimDeviceResult != 0) {
                    /**接続処理失敗時、リソースをクローズ*/
                    if (mLib.close() != 0) {
                        LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_close));
                    }
                }
            };
            // Each call replaces the stored thread and runnable, and the previous thread is not
            // joined.
            mClaimDeviceThread = new Thread(mClaimDeviceRunnable);
            mClaimDeviceThread.start();
        }
        // Logged as soon as the thread is started, before claimDevice has returned.
        LogUtil.logOutput(mContext, 2, "デバイス接続 処理終了");
    }

    /**
     * 基地局の切断処理<br>
     */
    protected void deviceDisConnect(){
        // Tears down in reverse order of setup: disable, release, close. Each step runs only if
        // the library reports it applies, and a failing step does not stop the later ones.
        LogUtil.logOutput(mContext, 2, "デバイス切断処理開始");

        /**デバイスの無効化*/
        if (mLib.isDeviceEnabled()) {
            if (mLib.setDeviceEnabled(false)!= 0) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_setDevaiceEnabled), null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDevaiceEnabled));
            }
        }

        /**BDと切断*/
        if (mLib.isClaimed()) {
            if (mLib.releaseDevice() != 0) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_releaseDevice), null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_releaseDevice));
            }
        }

        /**RFIDSuiteをcloseの処理*/
        if(1 != mLib.getState()){
            if(mLib.close()!= 0) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_close), null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_close));
            }
        }

        /**デバイスアドレス初期化*/
        mConnectedString = null;

        // mConnectedString is cleared above even if a step failed, so it no longer shows the
        // connected address.
        LogUtil.logOutput(mContext, 2, "デバイス切断処理終了");
    }

    /**
     * 基地局の切断処理<br>
     * @param showErrorMessage trueの場合エラーダイアログを表示する
     */
    protected void deviceDisConnect(boolean showErrorMessage){

        // Same sequence as the no-argument overload. With showErrorMessage false, failures are
        // only logged.
        LogUtil.logOutput(mContext, 2, "デバイス切断処理開始");

        /**デバイスの無効化*/
        if (mLib.isDeviceEnabled()) {
            if (mLib.setDeviceEnabled(false)!= 0) {
                if (showErrorMessage) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_setDevaiceEnabled), null, null);
                }
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDevaiceEnabled));
            }
        }

        /**BDと切断*/
        if (mLib.isClaimed()) {
            if (mLib.releaseDevice() != 0) {
                if (showErrorMessage) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_releaseDevice), null, null);
                }
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_releaseDevice));
            }
        }

        /**RFIDSuiteをcloseの処理*/
        if(1 != mLib.getState()){
            if(mLib.close()!= 0) {
                if (showErrorMessage) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_close), null, null);
                }
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_close));
            }
        }

        /**デバイスアドレス初期化*/
        mConnectedString = null;

        LogUtil.logOutput(mContext, 2, "デバイス切断処理終了");
    }

    /**
     * 背景をアニメーションさせる<br>
     * 500ms周期で背景アニメーションを切り替えるためにmIntervalRunnを呼び出す。
     */
    protected void imageReplaceHandler(){
        // Schedules the next frame only while mIsStartReadTags is true. Clearing the flag ends the
        // loop after at most one more frame. Each frame lasts 500 ms, so a full 1→2→3 cycle takes
        // 1.5 s.
        if (mIsStartReadTags) {
            mIntervalHander.postDelayed(mIntervalRunn, REPLACEINTERVAL);
        }
    }

    /**イメージ置き換え用Runnable*/
    protected final Runnable mIntervalRunn = () -> {
        // Each run shows the image for the current flag and moves the flag on. Values other than 1
        // and 2 fall into the third branch and reset to 1.
        if (ANIM_1 == mAnimFlag) {
            mImgRfid.setImageResource(R.drawable.ico_rfid1);
            mAnimFlag = ANIM_2;
        }
        else if (ANIM_2 == mAnimFlag) {
            mImgRfid.setImageResource(R.drawable.ico_rfid2);
            mAnimFlag = ANIM_3;
        }
        else {
            mImgRfid.setImageResource(R.drawable.ico_rfid3);
            mAnimFlag = ANIM_1;
        }
        // Re-arms itself through imageReplaceHandler, which keeps the loop going without a
        // separate timer.
        imageReplaceHandler();
    };

    /**
     * 読み取り条件の判定メソッド
     * @param isRfid RFIDデータが読み込まれたらTrue、バーコードデータが読み込まれたらFalse
     * @param itemCode 読み取りデータ
     * @param dataCategory 入力モード
     * @param dataList 読み取り済みリスト(バーコード読み取り時のみ)
     * @param tagCount 読み取りタグ数(RFID読み取り時のみ)
     * @return boolean:読み取り可否
     */
    protected boolean isReadAvailiable(boolean isRfid, String itemCode, String dataCategory, List<String> dataList, int tagCount) {
        //アイテムマスタ読み込み
        boolean isCheckItemMaster = false;
        //混在読み込み
        boolean isMixReading = false;

        //動作モードを判定
        if (dataCategory != null && dataCategory.equals("SHIPMENT")) {
            //出荷の場合
            //アイテムマスタチェック
            isCheckItemMaster = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_SHIPMENT_CHECK_ITEM_MASTER", getResources().getBoolean(R.bool.dft_value_shipment_check_item_master));
            // Only SHIPMENT and INVENTORY read a mix setting. In READ mode isMixReading stays
            // false, so the non-mixed rule below always applies there.
            isMixReading = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_SHIPMENT_MIX_RFID_BARCODE", getResources().getBoolean(R.bool.dft_value_shipment_mix_rfid_barcode));
        } else if (dataCategory != null && dataCategory.equals("READ")) {
            //読み取りの場合
            isCheckItemMaster = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_READ_DATA_CHECK_ITEM_MASTER", getResources().getBoolean(R.bool.dft_value_read_data_check_item_master));
        } else if (dataCategory != null && dataCategory.equals("INVENTORY")) {
            //棚卸の場合
            //アイテムマスタチェック
            isCheckItemMaster = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_INVENORY_CHECK_ITEM_MASTER", getResources().getBoolean(R.bool.dft_value_inventory_check_item_master));
            // A null or unknown dataCategory returns false before any preference is read, so such
            // reads are always rejected.
            isMixReading = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_INVENORY_MIX_RFID_BARCODE", getResources().getBoolean(R.bool.dft_value_inventory_mix_rfid_barcode));
        } else {
            //それ以外(出荷/読み取り/棚卸以外の場合)
            return false;
        }

        //アイテムマスタのチェック
        if (isCheckItemMaster) {
            // The lookup uses the current base code and the item code. A null result rejects the
            // read; when the check is off, the master is never consulted.
            if (DAOItemMaster.getItemMaster(this, getBaseCode(), itemCode) == null) {
                //itemマスタにデータなし
                return false;
            }
        }

        //混在読み込みチェック
        if (!isMixReading) {
            //非混在の場合

            if (isRfid) {
                //RFID読み取りの場合
                if (tagCount > 0) {
                    //バーコードデータが存在する場合、読み取り無効
                    LogUtil.logOutput(mContext, 1, "非混在  RFID読取　バーコードがすでに存在する場合、読取無効");
                    // In non-mixed mode, an RFID read is rejected when tagCount is above 0, and a
                    // barcode read when dataList is non-empty. Example: isRfid=true, tagCount=2
                    // gives false; isRfid=false with an empty or null list gives true.
                    return false;
                }
            } else {
                //バーコード読み取りの場合
                if (dataList != null && dataList.size() > 0) {
                    //RFIDデータが存在する場合、読み取り無効
                    LogUtil.logOutput(mContext, 1, "非混在   バーコード読取　EPCデータがすでに存在する場合、読取無効");
                    return false;
                }
            }
        }

        // Reached when every check enabled for the mode passed, or when mixing is on.
        return true;
    }

    /**
     * Reads the stored barcode trigger mode, converts it with RFIDCommonUtil, and sends it to the
     * reader. Failures are logged only; nothing is thrown to initBarcodeReader.
     */
    private void writeBarcodeTriggerConfigToDevice() {
        try {

            LogUtil.logOutput(mContext, 2, " バーコードトリガーモード設定値を書き込み開始");

            //設定値の取得
            LogUtil.logOutput(mContext, 2, "バーコードトリガーモード 書込み");
            String defaultKey = mContext.getResources().getString(R.string.dft_value_barcode_trigger_mode);
            String settenTriggerMode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_BARCODE_TRIGGER_MODE", defaultKey);
            int triggerMode = RFIDCommonUtil.getTriggerModeValue(mContext, settenTriggerMode);
            // The callback only logs the device's answer. The return value is whether the request
            // was accepted, and a nonzero value ends the method early.
            int resultCodeTrigger = mLib.setTriggerSwModeBarcode(triggerMode, (resultCode, errorCode) -> {
                Log.d("", "writeConfigToDevice.setTriggerSwMode:triggerMode i=" + resultCode + ", i1=" + errorCode);
                LogUtil.logOutput(mContext, 2, " バーコードトリガーモード 書込み結果:" + "i=" + resultCode + ", i1=" + errorCode);
            });
            if (resultCodeTrigger != 0) {
                Log.e("", "writeConfigToDevice.setTriggerSwMode result:" + resultCodeTrigger);
                LogUtil.logOutput(mContext, 1, " バーコードトリガーモード 書込みエラー");
                return;
            }
            LogUtil.logOutput(mContext, 2, " バーコードトリガーモード設定値を書き込み終了");
        }
        catch (Exception ex) {
            // Any exception while reading the setting or sending it is caught here, so barcode
            // start-up continues afterward.
            ex.printStackTrace();
            LogUtil.logOutput(mContext, 2, " バーコードトリガーモード設定値を書き込みエラー");
        }

    }

    /**
     * アドレスチェック処理<br>
     * 取得されたペアリング済みBDから登録されているBDAddressが含まれるかをチェックする。
     * @return 取得されたBDリストに設定値が含まれていない場合 true
     */
    private boolean checkBDAddress() {
        // Up to 50 attempts with a 10 ms sleep between them, so a missing address costs at least
        // about 0.5 s of sleep.
        int maxRetCount = 50;
        boolean rtn = false;
        for (int retry = 0; retry < maxRetCount; retry++) {
            LogUtil.logOutput(mContext, 2, "getBluetoothList retry=" + retry);
            ArrayList<String> aList = new ArrayList<>();
            mLib.getBluetoothList(aList);
            boolean isCheck = false;

            for (String address : aList) {
                LogUtil.logOutput(mContext, 2, "getBluetoothList[" + retry + "] = " + address);
                // Exact, case-sensitive string match against the saved address.
                if (address.equals(mBDAddress)) {
                    // 合致するbdaddressがあった場合はループから抜ける
                    isCheck = true;
                    break;
                }
            }
            if (isCheck) {
                rtn = true;
                break;
            }
            try {
                // リトライは10ms間隔でリトライする
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is printed and the loop keeps retrying.
                e.printStackTrace();
            }
        }

        // Inverted result: true means not found, which matches how callers treat true as an error.
        return !rtn;
    }

    /**USBマネージャー*/
    private UsbManager mUsbManager;
    /**USBデバイスがついているか*/
    protected boolean existsUsbDevice() {
        // Refreshes mUsbManager on each call before scanning the attached devices.
        boolean exists = false;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        Iterator<UsbDevice> iter = deviceList.values().iterator();
        while (iter.hasNext()) {
            UsbDevice device = iter.next();
            // The first device matching both ids ends the scan. An empty device list returns
            // false.
            if (device.getVendorId() == USB_VENDOR_ID &&
                    device.getProductId() == USB_PRODUCT_ID) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     *  USBのBROADCAST受信するレシーバー登録
     */
    protected void registerBroadCastReceiver() {
        LogUtil.logOutput(mContext, 2, "registerBroadCastReceiver");
        // One receiver is registered with two filters. A single unregisterReceiver call removes
        // both.
        mContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    /**
     * USBのBROADCAST受信するレシーバー解除
     */
    protected void unregisterBroadCastReceiver() {
        LogUtil.logOutput(mContext, 2, "unregisterBroadCastReceiver");
        // Android throws IllegalArgumentException for a receiver that is not registered, so each
        // call must follow a registerBroadCastReceiver.
        mContext.unregisterReceiver(mUsbReceiver);
    }

    /**
     * USBにて接続処理
     */
    protected void connectUsb(RFIDConnectedCallBack connectedCallback) {

        // Stored before registering, because the permission broadcast may arrive later and read
        // this field.
        this.mConnectedCallback = connectedCallback;

        // Registered before any permission request, so the result broadcast cannot be missed.
        registerBroadCastReceiver();

        //USBアクセス許可要求用のPendingIntent
        PendingIntent permissionIntent
                = PendingIntent.getBroadcast
                (mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);

        // Every connected device matching the ids is handled. If none is attached, the receiver
        // stays registered and the attach broadcast starts the permission request later.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> iter = deviceList.values().iterator();
        while (iter.hasNext()) {
            UsbDevice device = iter.next();
            if (device.getVendorId() == USB_VENDOR_ID && device.getProductId() == USB_PRODUCT_ID) {
                // With permission already granted, it connects at once and unregisters. Otherwise
                // the system asks the user, and the answer comes back as ACTION_USB_PERMISSION.
                if (mUsbManager.hasPermission(device)) {
                    // 既にアクセス許可済みの場合
                    LogUtil.logOutput(mContext, 2,"USB device already permission is granted " +
                            "(VID=" + device.getVendorId() + ", PID=" + device.getProductId() + ")");
                    deviceConnect("USB", mConnectedCallback);
                    unregisterBroadCastReceiver();
                } else {
                    LogUtil.logOutput(mContext, 2, "request USB device permission " +
                            "(VID=" + device.getVendorId() + ", PID=" + device.getProductId() + ")");
                    mUsbManager.requestPermission(device, permissionIntent);
                }
            }
        }

    }

    /** USB接続する処理のbroadcastReceiver */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            LogUtil.logOutput(mContext, 2, "onReceive action:" + action);

            // Permission results and device attach are the two actions the filters admit. Any
            // other action is logged and ignored.
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object, so overlapping permission results are handled one
                // at a time.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(usbDevice == null) {
                        LogUtil.logOutput(mContext, 0, "usbDevice is null");
                        return;
                    }
                    // A missing grant extra reads as false, so it is treated as a refusal and only
                    // logged.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        LogUtil.logOutput(mContext, 2,"USB device permission is granted " +
                                "(VID=" + usbDevice.getVendorId() + ", PID=" + usbDevice.getProductId() + ")");

                        // The connection starts and the receiver is removed, so later permission
                        // or attach broadcasts are no longer handled.
                        deviceConnect("USB", mConnectedCallback);
                        unregisterBroadCastReceiver();

                    }
                    else {
                        LogUtil.logOutput(mContext, 0, "USB device permission is not granted " +
                                "(VID=" + usbDevice.getVendorId() + ", PID=" + usbDevice.getProductId() + ")");

                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // USBデバイスが接続されたときのイベント
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(usbDevice == null) {
                    LogUtil.logOutput(mContext, 0, "usbDevice is null");
                    return;
                }
                LogUtil.logOutput(mContext, 2, "USB device attached " +
                        "(VID=" + usbDevice.getVendorId() + ", PID=" + usbDevice.getProductId() + ")");
                // An attach only requests permission. The connection starts in the
                // ACTION_USB_PERMISSION branch once the grant arrives.
                if ( (usbDevice.getVendorId() == USB_VENDOR_ID && usbDevice.getProductId() == USB_PRODUCT_ID) ) {

                    // 接続要求 ... USB_PERMISSIONの後deviceConnectが呼ばれる
                    PendingIntent permissionIntent
                            = PendingIntent.getBroadcast
                            (mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    mUsbManager.requestPermission(usbDevice, permissionIntent);
                }
            }
        }
    };


    /**
     * Returns the value of the first child node of the first element named tag, or "" when that
     * element has no children. The element must contain at least one such tag.
     */
    @Override
    protected String getValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node value = nodes.item(0);
        return value == null ? "" : value.getNodeValue();
    }

    /**
     * 基地局接続処理<br>
     * @param bdAddress 基地局アドレス
     */
    protected void deviceConnectBarCode(String bdAddress, ReadBarcodeCallback readBarcodeCallBack) {
        // Stored so that callbacks fired later from the worker thread or the model check use the
        // same barcode callback.
        this.mReadBarcodeCallBack = readBarcodeCallBack;
        LogUtil.logOutput(mContext, 2, "バーコードデバイス接続");
        int resultCode;
        /**ステータスの確認 デバイスが開いていない場合、open処理を行う。*/
        if (1 == mLib.getState()) {
            /** リーダーを起動する */
            if (mDeviceName.equals("UF-3000")) {
                // UF-3000
                resultCode = mLib.open(mDeviceName, mContext);
            } else {
                // UF-3000以外
                resultCode = mLib.open(mDeviceName, mContext);
            }

            // As in deviceConnect, a failed open still reaches the address checks. A nonzero
            // resultCode then keeps the claim thread from starting.
            if (109 == resultCode) {
                // USB通信のUSBデバイス検出エラー対応
                String err = getString(R.string.err_rfid_msg_002, mDeviceName);
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), err,  null, null);
                LogUtil.logOutput(mContext, 0, err);
            }
            else if (resultCode != 0) {
                /**接続処理失敗*/
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error),  getString(R.string.message_processfailed_open), null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_open));
            }
            // デバイス名により分岐
            if (mDeviceName.startsWith("UF-3000") && !"USB".equals(bdAddress)) {
                // UF-3000 かつ USB 接続でない場合
                if (mBDAddress == null) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_main_msg_006), null, null);
                    return;
                }

                if (checkBDAddress()) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_main_msg_005), null, null);
                    return;
                }
                bdAddress = mBDAddress;
            }
            else if (mDeviceName.startsWith("UF-2200")) {
                // UF-2200 の場合はペアリング済みリストの先頭を取得する
                ArrayList<String> aList = new ArrayList<>();
                // For UF-2200 the first paired address in list order is used, and the bdAddress
                // argument is ignored.
                int ret = mLib.getBluetoothList(aList);
                if(ret != 0) {
                    Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.message_processfailed_getBluetoothList), null, null);
                    LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_getBluetoothList));
                    return;
                }

                // An empty list means no paired device, so the method stops before any claim.
                if (aList.size() <= 0) {
                    Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.msg_not_pairing), null, null);
                    LogUtil.logOutput(mContext, 1, getString(R.string.msg_not_pairing));
                    return;
                }
                bdAddress = aList.get(0);
            }

        } else {
            // When the library is not in state 1, no open or claim happens. Only barcode reader
            // start-up is attempted, based on scanner availability.
            int isAvailavleScanner = mLib.getIsAvailableScanner();

            if(isAvailavleScanner == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt()) {
                // With an undetermined scanner state, start-up waits for the model check. It runs
                // only if the check returns 0 and the scanner is then reported available.
                mLib.enableModelCheckProperty((resultCode14, errorCode) -> {
                    if(resultCode14 == 0) {
                        if (mLib.getIsAvailableScanner() == TecRfidSuite.ScannerDecision.AVAILABLE_SCANNER.getInt()) {
                            initBarcodeReader(mReadBarcodeCallBack);
                            LogUtil.logOutput(mContext, 2, "バーコードリーダー初期化処理");
                        }
                    }
                });
            } else if(isAvailavleScanner == TecRfidSuite.ScannerDecision.AVAILABLE_SCANNER.getInt()) {
                initBarcodeReader(mReadBarcodeCallBack);
                LogUtil.logOutput(mContext, 2, "バーコードリーダー初期化処理");
            }
            // Leaving here keeps resultCode unread, because it is assigned only in the other
            // branch.
            return;
        }

        // Claim and enable follow the same order as in deviceConnect. On success, barcode start-up
        // replaces the connected callback.
        if (resultCode == 0) {
            final String connectRequestAddress = bdAddress;
            mClaimDeviceRunnable = new Runnable() {
                @Override
                public void run() {
                    /**BDへの接続とRFIDSuiteとの接続を確立*/
                    int claimDeviceResult;
                    claimDeviceResult = mLib.claimDevice(connectRequestAddress, mConnectionEventCallback);

                    if (claimDeviceResult != 0) {
                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_claimDevice), null, null);
                        LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_claimDevice));
                    }

                    /**デバイスの有効化*/
                    if (claimDeviceResult == 0) {
                        int commMode = mLib.getCommunicationMode();
                        if(commMode == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_BLE.getInt()) {
                            LogUtil.logOutput(mContext, 2, "claimDevice success(BLE mode)");
                        } else if(commMode == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()){
                            LogUtil.logOutput(mContext, 2, "claimDevice success(USB mode)");
                        } else if(commMode == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_SPP.getInt()){
                            LogUtil.logOutput(mContext, 2, "claimDevice success(SPP mode)");
                        } else {
                            LogUtil.logOutput(mContext, 2, "claimDevice success(unknown mode)");
                        }

                        int result = mLib.setDeviceEnabled(true);
                        if (result == 0) {

                            // ファームウェア取得
                            result = mLib.getFirmwareVer(mFirmwareVerCallback);
                            if (result != 0) {
                                // エラー処理 (ダイアログは表示しない)
                                LogUtil.logOutput(mContext, 0, getString(R.string.err_rfid_msg_003));
                            }

                            // Set after a successful enable, as in deviceConnect, so the
                            // connection event handler can clear it later.
                            mConnectedString = connectRequestAddress;

                            /**
                             *  スキャナが利用可能かどうかの状態を取得
                             */
                            // 状態取得前に待機する
                            try {
                                // Waits 1.5 s on the worker thread before asking for scanner
                                // availability. Interruptions are ignored.
                                Thread.sleep(1500);
                            } catch (Exception ie) {
                            }

                            int is_scanner = mLib.getIsAvailableScanner();
                            if(is_scanner == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt()) {
                                // 機種チェック
                                mLib.enableModelCheckProperty(new ResultCallback() {
                                    @Override
                                    public void onCallback(final int resultCode12, int errorCode) {
                                        if (resultCode12 == 0) {
                                            if (mLib.getIsAvailableScanner() == TecRfidSuite.ScannerDecision.AVAILABLE_SCANNER.getInt()) {
                                                // Reads the field through the outer instance, which
                                                // was set at the start of deviceConnectBarCode.
                                                initBarcodeReader(RFIDBaseActivity.this.mReadBarcodeCallBack);
                                                LogUtil.logOutput(mContext, 2, "バーコードリーダー初期化処理");
                                            }
                                        }

                                    }
                                });
                            } else  if(is_scanner == TecRfidSuite.ScannerDecision.AVAILABLE_SCANNER.getInt()) {
                                initBarcodeReader(mReadBarcodeCallBack);
                                LogUtil.logOutput(mContext, 2, "バーコードリーダー初期化処理");
                            }
                        } else {
                            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_setDevaiceEnabled), null, null);
                            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDevaiceEnabled));
                        }
                    }
                    // As in deviceConnect, only a failed claim closes the library. An enable
                    // failure leaves it open and claimed.
                    if (claimDeviceResult != 0) {
                        /**接続処理失敗時、リソースをクローズ*/
                        if (mLib.close() != 0) {
                            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_close));
                        }
                    }
                }
            };
            mClaimDeviceThread = new Thread(mClaimDeviceRunnable);
            mClaimDeviceThread.start();
        }
    }

    /**
     * Runs on whichever thread calls it, the worker thread or the model-check callback, and blocks
     * for at least 500 ms.
     */
    protected void initBarcodeReader(ReadBarcodeCallback readBarcodeCallBack) {


        LogUtil.logOutput(mContext, 2, "バーコードリーダー初期化処理");

        //設定値の書き込み(デバイス側)
        writeBarcodeTriggerConfigToDevice();

        try {
            Thread.sleep(500);
        } catch (Exception ie) {ie.printStackTrace();}

        /** デバイスのバーコード読み取り開始をする */
        int resultCode = mLib.startReadBarcode(readBarcodeCallBack, mContext);

        // A failed start shows a dialog only when mDispDiaglogFlag is true. The failure is always
        // logged with the result code.
        if(resultCode != 0) {

            mIsStartReadBarcode = true;
            // 読取開始処理エラーの場合
            if(mDispDiaglogFlag){
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_barcode_startRead_error), null, null);
            }
            LogUtil.logOutput(mContext, 1, getString(R.string.message_barcode_startRead_error) + " resultCode=" + resultCode);
            return;
        }

        mIsStartReadBarcode = true;
    }
}
