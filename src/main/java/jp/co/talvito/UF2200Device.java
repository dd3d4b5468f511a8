package jp.co.talvito;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.AntennaDuplicateCheckCallback;
import jp.co.talvito.callback.AntennaPolarizationCallback;
import jp.co.talvito.callback.BatteryExtendedDataCallback;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.BatteryReadCallback;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.DoubleReadModeCallback;
import jp.co.talvito.callback.EndCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ExtendedEPCCallback;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import jp.co.talvito.callback.FilterInfoCallback;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.FlagABCallback;
import jp.co.talvito.callback.FrequencyCallback;
import jp.co.talvito.callback.MisreadingPreventionSettingsCallback;
import jp.co.talvito.callback.PowerCallback;
import jp.co.talvito.callback.QValueCallback;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.callback.RssiCallback;
import jp.co.talvito.callback.SavingEnergyCallback;
import jp.co.talvito.callback.SessionIDCallback;
import jp.co.talvito.callback.TagReadModeCallback;
import jp.co.talvito.callback.ThermalControlCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.callback.TriggerEventResultHandler;
import jp.co.talvito.callback.TriggerSwModeCallback;
import jp.co.talvito.callback.USBChargingCallback;
import jp.co.talvito.model.TagPack;

/*
 *   UF2200デバイス処理
 */
class UF2200Device extends AbstractDevice {
    // ファームウェアバージョン文字列の各項目サイズ
    protected static int FWVersionDateSize = 10;
    protected static int FWVersionNameOffset = 3;
    protected static int FWVersionSize = 5;
    protected static int HardwareNameSize = 13;
    protected static int ModelNameSize = 20;
    protected static int RegionNameSize = 4;

    private int mAsyncProcResultCode;
    private int mAsyncProcResultCodeExtended;
    public String mFirmwareVer;
    private FWUpdateResultCallbackHandler resultCallbackHandler;
    CommandBean saveCommand;
    private String strFWfile;

    // デバイス通信用
    private BluetoothConnection bluetoothConnection = null;

    protected DeviceListener listener = null;

    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>(); // コマンド入力用Queue
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<>(); // コマンド実行用Queue

    private HashMap<String, TagPack> dataEventBuffar = new HashMap<String, TagPack>();
    protected HashMap<String, Date> twiceDuplicateBuffar = new HashMap<String, Date>();
    private boolean stopReqFlg = false;

    protected DataEventHandler dataEventHandler = null;
    protected int startReadTagsExTimeout = 600000; // 600sec
    protected Timer timeoutTimer = null;
    protected ErrorEventHandler errorEventHandler = null;

    protected boolean startReadTagsExStartingFlag = false;
    protected int readKind = 0;
    protected int offsetOfBlockData = 0;
    protected int lengthOfBlockData = 0;
    protected int offsetOfCmd = 0;
    AplResultBean masterTDRet = null;
    protected boolean requestBreak = false;

    public int mPhaseReport = 0;    // Startプロファイルのレポートフラグ管理
    public int mRssiReport = 0;    // Startプロファイルのレポートフラグ管理
    public int mAntennaReport = 0;    // Startプロファイルのレポートフラグ管理
    public int mDuplicationCheck = 0;    // Startプロファイルのレポートフラグ管理
    private Semaphore mPhaseSemaphore = new Semaphore(1);

    private Boolean mOldFWVersion = false;
    private Boolean mReportFRCrssi = false;
    private Boolean mReportSW0rssi = false;
    static final Object mLock = new Object();

    private boolean modeChangingFlag = false;  // モード変更中フラグ

    public String mStoragePath = Environment.getExternalStorageDirectory() + "";

    private final ExecutorService mSingleExecutorService = Executors.newSingleThreadExecutor();

    public UF2200Device(Context context, DeviceListener listener) {
        if (context != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
            mStoragePath = context.getExternalFilesDir(null) + "";
        }

        bluetoothConnection = new BluetoothConnection(context, bluetoothConnectionListener);
        bluetoothConnection.setStoragePath(mStoragePath);
        this.listener = listener;
        this.inputQueue.clear();
        this.currentExecCommandQueue.clear();

        setFWDownLoadParam();
    }

    private Timer monitoringTriggerSwStateTimer = null;
    private MonitoringTriggerSwStateTask monitoringTriggerSwStateTask = null;
    protected boolean monitoringTriggerSwStateMode = false;

    private int triggerSwState = -1;

    private boolean sendCommandRunnableAbortFlag = false;

    // コマンド送信用スレッド
    private Runnable sendCommandRunnable = new Runnable() {
        @Override
        public void run() {
            Log.info("送信スレッド開始");

            CommandBean currentCommandBean = null;
            while (!sendCommandRunnableAbortFlag) {
                // オンライン以外になったら停止
                if (RfidProperty.getConnectionState() != 1) {
                    Log.info("ConnectStateOfflineによる、送信スレッド停止");
                    return;
                }
                if (currentExecCommandQueue.isEmpty()) {
                    currentCommandBean = inputQueue.poll();
                    if (currentCommandBean != null) {
                        if (currentCommandBean.getCommandType() == CommandBean.CommandType.CommandTypeBreakEnd) {
                            Log.debug("中断フラグを落として中断終了");
                            requestBreak = false;
                            continue;
                        }
                        if (requestBreak) {
                            AplResultBean retBean = new AplResultBean(currentCommandBean);
                            retBean.setResultCode(155, 0);
                            fireCallback(retBean);
                            continue;
                        }

                        // コマンドタイムアウト時間(ms)
                        int timeout = currentCommandBean.getTimeout();

                        if (!sendCommandEx(currentCommandBean, timeout)) {
                            AplResultBean retBean = new AplResultBean(currentCommandBean);
                            fireCallback(retBean);
                            continue;
                        }
                        // ファームウェア再起動コマンドは実行中キューに積まない
                        if (currentCommandBean.getCommandType() != CommandBean.CommandType.CommandTypeRestartFirmWare) {
                            currentExecCommandQueue.offer(currentCommandBean);
                        }
                    }
                } else if (currentCommandBean != null) {
                    CommandBean newCommandBean = currentExecCommandQueue.peek();
                    if (!currentCommandBean.equals(newCommandBean)) {
                        if (newCommandBean != null) {
                            // 新しいコマンドを送信
                            int timeout = newCommandBean.getTimeout();

                            if (!sendCommandEx(newCommandBean, timeout)) {
                                Log.error("コマンド送信失敗");
                                AplResultBean retBean = new AplResultBean(newCommandBean);

                                fireCallback(retBean);
                                currentExecCommandQueue.remove(newCommandBean);
                            }
                        }
                        currentCommandBean = newCommandBean;
                    }
                }
            }
            Log.info("sendCommandRunnableAbortFlagによる、送信スレッド停止");
        }
    };

    // 接続状態に変化があった場合の処理を定義する。
    // BluetoothConnectionのインスタンス生成時に使う
    protected ConnectionListener bluetoothConnectionListener = new ConnectionListener() {
        @Override
        public void onStateChanged(int state) {
            if (state == 2) {
                Log.info("STATE_CONNECTED");

                RfidProperty.setConnectionState(1);
                sendCommandRunnableAbortFlag = false;
                (new Thread(sendCommandRunnable)).start();

                // 初回接続時のバージョン確認のためコマンド送信
                FirmwareVerCallback callback = new FirmwareVerCallback() {
                    @Override
                    public void onCallback(String firmwareVer, int resultCode, int resultCodeExtended) {
                        if (resultCode != 0) {
                            Log.error("getFirmwareVer error resultCode = " + resultCode + ",resultCodeExtended" + resultCodeExtended);
                        }
                        String monitorVersion;
                        try {
                            monitorVersion = firmwareVer.substring(41, 45);
                            monitorVersion = monitorVersion.trim();
                            mFirmwareVer = monitorVersion;
                            Log.info("getFirmwareVer versionName =" + mFirmwareVer);
                        } catch (Exception e) {
                            Log.error("getFirmwareVer failed " + e.getMessage());
                        }
                    }
                };

                getFirmwareVer(callback);
            } else if (state == 0) {
                Log.info("STATE_NONE");

                sendCommandRunnableAbortFlag = true;
                stopContinuousTask();

                inputQueue.clear();
                currentExecCommandQueue.clear();
                RfidProperty.setConnectionState(2);

                synchronized (mLock) {
                    m_isStopReadBarcode = true;
                }

            } else if (state == 4) {
                Log.info("STATE_USB_DISCONNECTED");

                // USB communication mode
                if (RfidProperty.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()) {
                    sendCommandRunnableAbortFlag = true;
                    stopContinuousTask();

                    inputQueue.clear();
                    currentExecCommandQueue.clear();
                    RfidProperty.setConnectionState(2);

                    synchronized (mLock) {
                        m_isStopReadBarcode = true;
                    }
                }
            } else if (state == 3) {
                Log.info("STATE_USB_CONNECTED");
            }

            if (listener != null) {
                listener.onStateChanged(state);
            }
        }

        // データ受信時の処理を定義する。
        @Override
        public void onReceivePacket(final byte[] receivePacket) {
            if (!startReadTagsExStartingFlag && !RfidProperty.isContinuousReadModeEx()) {
                // T+以外の処理
                CommandBean currentCommand = currentExecCommandQueue.peek();
                if (currentCommand != null) {
                    CommandBean.CommandType currentCommandType = currentCommand.getCommandType();
                    if ((currentCommandType == CommandBean.CommandType.CommandTypeReadTagID)
                            || (currentCommandType == CommandBean.CommandType.CommandTypeReadTagContinius)) {
                        try {
                            Log.debug("Start waiting");
                            mPhaseSemaphore.acquire();
                            Log.debug("Stop waiting");
                            // 応答受信した場合に解析する。レスポンスの解析メッセージを生成する。

                            final byte[] TD_COMPLETE = {0x54, 0x44};
                            final byte[] TD_IS_USER_MSG = {0x54, 0x44, 0x2C, 0x65, 0x3A};

                            int cntTmp = 0;
                            if (Arrays.equals(TD_COMPLETE, receivePacket)) {
                                cntTmp = 1;
                            }

                            boolean isUserDefAplCommand = Util.startsWith(receivePacket, 0, TD_IS_USER_MSG);


                            CommandAnalyzer analyze = null;
                            synchronized (mLock) {
                                analyze = new CommandAnalyzer(currentCommand, receivePacket, dataEventBuffar, mPhaseReport, mRssiReport, mAntennaReport, mDuplicationCheck);

                            }
                            AplResultBean ret = analyze.analyze();

                            if (ret != null) {

                                if (masterTDRet == null) {
                                    // 最初の応答をマスターとして保持
                                    masterTDRet = ret;

                                } else if (isUserDefAplCommand) {
                                    masterTDRet.setResultCode(ret.getResultCode(), ret.getResultCodeExtended());
                                } else {
                                    // タグ配列のマージ
                                    HashMap<String, TagPack> tagListM = masterTDRet.getTagList();
                                    HashMap<String, TagPack> tagListR = ret.getTagList();

                                    if (tagListR != null) {
                                        tagListM.putAll(tagListR);
                                    }
                                    masterTDRet.setTagList(tagListM);
                                    // エラーの場合は結果コードを上書きして保持する
                                    if (ret.getResultCode() != 0) {
                                        masterTDRet.setResultCode(ret.getResultCode(), ret.getResultCodeExtended());
                                    }
                                }
                                // 最終応答（TD）が来たか、エラーが発生した場合に保持結果を通知する
                                if (cntTmp != 0 || masterTDRet.getResultCode() != 0) {
                                    fireCallback(masterTDRet);
                                    masterTDRet = null;
                                    currentExecCommandQueue.poll();
                                }

                            }
                            mPhaseSemaphore.release();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.error(e.getMessage());
                        }
                    } else if ((currentCommandType == CommandBean.CommandType.CommandTypeStartTecBoot)
                            || (currentCommandType == CommandBean.CommandType.CommandTypeEraseFirmwareProgram)
                            || (currentCommandType == CommandBean.CommandType.CommandTypeSendText)
                            || (currentCommandType == CommandBean.CommandType.CommandTypeWriteProgramData)
                            || (currentCommandType == CommandBean.CommandType.CommandTypeCompleteDLFirmware)
                    ) {
                        if (receivePacket.length == 1) {
                            String responseData = String.format("%02X", receivePacket[0]);
                            CommandAnalyzer analyze = new CommandAnalyzer(currentCommand, responseData);
                            AplResultBean ret = analyze.analyze(); // 1バイトで取得した場合
                            // これ以下の処理は、共通処理とする
                            if (ret != null) {
                                fireCallback(ret);
                                currentExecCommandQueue.poll();
                            }
                        } else {
                            Log.error("received invalid response. commandType:" + currentCommandType);
                        }

                    } else {
                        String data = "";
                        try {
                            data = new String(receivePacket, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            Log.error("受信データ文字列変換失敗 " + e.getMessage());
                        }

                        // 応答受信した場合に解析する。レスポンスの解析メッセージを生成する。
                        CommandAnalyzer analyze = new CommandAnalyzer(currentCommand, data, receivePacket);
                        AplResultBean ret = analyze.analyze();

                        // これ以下の処理は、共通処理とする
                        if (ret != null) {
                            fireCallback(ret);
                            currentExecCommandQueue.poll();
                        }
                    }
                }
            } else {
                onReceivePacketForContinuousReadModeEx(receivePacket);
            }
        }

        private void onReceivePacketForContinuousReadModeEx(final byte[] receivePacket) {

            final String DATA = new String(receivePacket, Charset.forName("UTF-8"));
            Log.debug("onReceivePacketForContinuousReadModeEx packet=" + DATA);

            // バッファリングされるT+コマンドは逐次応答がくる
            CommandBean currentCommand = currentExecCommandQueue.peek();

            // レスポンスデータが「T+」で始まっているかを確認
            final byte[] TD_IS_USER_MSG = {0x54, 0x2B};
            boolean isUserDefAplCommand = Util.startsWith(receivePacket, 0, TD_IS_USER_MSG);
            if (isUserDefAplCommand) {
                // タイムアウトタイマー起動
                // レスポンスが逐次的に到着するため、起動からの時間が経過した場合タイムアウトとする
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;

                    Log.debug("Cancel T+ Timeout.");
                }
                timeoutTimer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Log.debug("T+ Timeout occurred.");

                        if (RfidProperty.isClaimed()) {
                            // ErrorEventHandler呼び出し
                            if (errorEventHandler != null) {
                                Log.error("ErrorEvent callback start [ResultCode=112, ResultCodeExtended=0]");

                                errorEventHandler.onEvent(112, 0);

                                Log.error("ErrorEvent callback end");
                            }
                        } else {
                            // 未クレームの場合はタイマー解除
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                                timeoutTimer = null;

                                Log.debug("Cancel T+ Timeout.");
                            }
                        }
                    }
                };

                timeoutTimer.schedule(task, startReadTagsExTimeout, startReadTagsExTimeout);

                // T+コマンドの場合はコマンドデータを保持(readtagsEx)
                if (currentCommand != null && currentCommand.getCommandType() == CommandBean.CommandType.CommandTypeStartReadTagEx) {
                    saveCommand = currentCommand;
                }
                try {
                    Log.debug("Start waiting");
                    mPhaseSemaphore.acquire();
                    Log.debug("Stop waiting");

                    CommandAnalyzer analyze = null;
                    synchronized (mLock) {
                        analyze = new CommandAnalyzer(saveCommand, receivePacket, readKind, offsetOfBlockData, lengthOfBlockData, offsetOfCmd);
                    }
                    AplResultBean ret = analyze.analyze();

                    if (ret != null) {

                        if (currentCommand != null && currentCommand.getCommandType() == CommandBean.CommandType.CommandTypeStartReadTagEx) {
                            currentExecCommandQueue.poll();
                            Log.debug("Set ContinuousReadModeEx = true.");
                            RfidProperty.setContinuousReadModeEx(true);

                            Log.debug("Set startReadTagsExStartingFlag = false.");
                            startReadTagsExStartingFlag = false;
                        }

                        int duplicateEnable = CenterManager.getOptionValue("TwiceDuplicateEnable");
                        Map<String, TagPack> currentReadTagList = null;
                        // 二重読みON/OFF判定
                        if (duplicateEnable != 0) {
                            if (ret.getTagList() != null) {
                                currentReadTagList = new HashMap<>(ret.getTagList());
                            }
                        } else {
                            // 判定しない場合は、タグリストがあれば判定せず保持
                            if (ret.getTagList() != null) {
                                currentReadTagList = new HashMap<>(ret.getTagList());
                            }
                        }

                        // 二重読みON/OFF判定
                        if (duplicateEnable != 0) {
                            if (currentReadTagList != null) {
                                Map<String, TagPack> checkData = new HashMap<String, TagPack>();
                                for (Map.Entry<String, TagPack> entry : currentReadTagList.entrySet()) {
                                    if (!twiceDuplicateBuffar.containsKey(entry.getKey())) {
                                        twiceDuplicateBuffar.put(entry.getKey(), new Date());
                                    } else {
                                        checkData.put(entry.getKey(), currentReadTagList.get(entry.getKey()));
                                        twiceDuplicateBuffar.remove(entry.getKey());
                                    }
                                }
                                currentReadTagList = new HashMap<>(checkData); // 二重読み判定後のTagList上書き
                            }
                            optimizeBuffar();
                        }

                        synchronized (mLock) {
                            if (currentReadTagList != null) {
                                // バッファリングタグ数が3000超えるか否かの分岐
                                if (dataEventBuffar.size() + currentReadTagList.size() >= 3000) {
                                    for (Map.Entry<String, TagPack> entry : currentReadTagList.entrySet()) {
                                        dataEventBuffar.put(entry.getKey(), entry.getValue());
                                        if (dataEventBuffar.size() > 3000) {
                                            Log.info("More than 3000 tags are buffering.");
                                            break;
                                        }
                                    }
                                } else {
                                    // 3000未満の場合は、すべて追加する。
                                    Log.debug("Number of Read tags = " + currentReadTagList.size());
                                    Log.debug("current dataEventBuffer size = " + dataEventBuffar.size());
                                    dataEventBuffar.putAll(currentReadTagList); // 追加
                                }
                            }

                            if (RfidProperty.isDataEventEnabled()) {
                                if (dataEventHandler != null) {
                                    // バッファに0件のときのイベント通知はオプション設定に従う
                                    if (dataEventBuffar.size() == 0 && CenterManager.getOptionValue("ZeroFire") == 0) {
                                        Log.debug("The event is not notified because the data event during buffering is 0 and zeroFire is 0.");
                                    } else {
                                        RfidProperty.setDataEventEnabled(false);
                                        HashMap<String, TagPack> tmpDataEventBuffar = new HashMap<>(dataEventBuffar);
                                        dataEventBuffar.clear();
                                        Log.info("DataEvent callback start [count=" + tmpDataEventBuffar.size() + "]");
                                        dataEventHandler.onEvent(tmpDataEventBuffar);

                                        Log.info("DataEvent callback end");
                                    }
                                }
                            }
                        }
                        // ErrorEventHandler呼び出し
                        if (ret.getResultCode() != 0) {
                            if (errorEventHandler != null) {
                                Log.error("ErrorEvent callback start [ResultCode=" + ret.getResultCode() + ", ResultCodeExtended=" + ret.getResultCodeExtended() + "]");

                                errorEventHandler.onEvent(ret.getResultCode(), ret.getResultCodeExtended());

                                Log.error("ErrorEvent callback end");
                            }
                        }

                    }
                    mPhaseSemaphore.release();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.error(e.getMessage());
                }
            } else {
                if (currentCommand != null) {
                    CommandBean.CommandType currentCommandType = currentCommand.getCommandType();

                    String data = "";
                    try {
                        data = new String(receivePacket, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Log.error("Reception data string conversion failure." + e.getMessage());
                    }
                    // 応答受信した場合に解析する。レスポンスの解析メッセージを生成する。
                    CommandAnalyzer analyze = new CommandAnalyzer(currentCommand, data, receivePacket);
                    AplResultBean ret = analyze.analyze();


                    // これ以下の処理は、共通処理とする
                    if (ret != null) {
                        if ((currentCommandType == CommandBean.CommandType.CommandTypeStopReadTagEx)
                                && (ret.getResultCode() == 0)) {
                            if (timeoutTimer != null) {
                                // T+停止完了時にタイマー破棄
                                timeoutTimer.cancel();
                                timeoutTimer = null;

                                Log.debug("Cancel T+ Timeout");
                            }

                            dataEventHandler = null;
                            errorEventHandler = null;

                            Log.debug("Set ContinuousReadModeEx = false.");
                            RfidProperty.setContinuousReadModeEx(false);
                        }

                        fireCallback(ret);
                        currentExecCommandQueue.poll();
                    }

                }
            }
        }

        @Override
        public void onTimeout(boolean isTimeout, boolean isGeneralError) {
            // タイムアウト通知
            CommandBean currentCommand = currentExecCommandQueue.poll();
            if (currentCommand != null) {
                AplResultBean retBean = new AplResultBean(currentCommand);
                if (requestBreak) {
                    retBean.setResultCode(155, 0);
                } else {
                    if (isTimeout) {
                        retBean.setResultCode(154, 0);
                    } else {
                        if (isGeneralError) {
                            if (currentCommand.checkGeneralCommand()) {
                                // 特定のコマンドに対しては致命的なエラーとする
                                retBean.setResultCode(107, 0);
                            } else {
                                retBean.setResultCode(112, 0);
                            }
                        } else {
                            retBean.setResultCode(112, 0);
                        }
                    }
                }

                fireCallback(retBean);
            }
            if (RfidProperty.isContinuousReadModeEx()) {
                AplResultBean retBean = new AplResultBean(saveCommand);
                if (isTimeout) {
                    retBean.setResultCode(154, 0);
                } else if (!isGeneralError) {
                    retBean.setResultCode(112, 0);
                }
                fireCallback(retBean);
            }
        }

        @Override
        public void onConnected(String connectedDevice) {
        }

        @Override
        public void onConnectionFailed() {
        }

        @Override
        public void onConnectionLost() {
            // 通信エラーによる切断通知
            CommandBean currentCommand = currentExecCommandQueue.poll();
            if (currentCommand != null) {
                AplResultBean retBean = new AplResultBean(currentCommand);
                if (requestBreak) {
                    retBean.setResultCode(155, 0);
                } else {
                    retBean.setResultCode(107, 0);
                }
                fireCallback(retBean);
            }
        }
    };

    private int iRtn = -1;
    private ReadBarcodeCallback m_ReadBarcodeCallback = null;
    protected boolean m_isStopReadBarcode = true;
    MediaPlayer mp = null;

    private int readValPCW = 0;
    private HashMap<String, Integer> mapWriteValue = null;
    private int setPCWD70ResultCode = 0;
    private String mRegName = "";

    private int mResultCode = 0;

    // ファームウェア更新処理
    private Runnable updateFWRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                String currentVersion = getFirmwareVerPrivateMethod();
                if (currentVersion == null) {
                    Log.error("getFirmwareVerPrivateMethod() error");
                    resultCallbackHandler.onCallback("", mAsyncProcResultCode, mAsyncProcResultCodeExtended);
                    return;
                }

                Log.info("currentVersion:" + currentVersion);

                int rtn = compareOpenDevice(openDeviceName, currentVersion);
                if (rtn != 0) {
                    Log.error("compareOpenDevice() error");
                    resultCallbackHandler.onCallback("", rtn, 0);
                    return;
                }

                rtn = fwCheckSum(strFWfile);
                if (rtn != 0) {
                    Log.error("fwCheckSum() error");
                    resultCallbackHandler.onCallback("", rtn, 1);
                    return;
                }

                ArrayList<String> arrayFileFWVersion = new ArrayList<String>();
                rtn = fileConvert(strFWfile, arrayFileFWVersion, false);
                if (rtn != 0) {
                    Log.error("fileConvert() error");
                    resultCallbackHandler.onCallback("", rtn, 2);
                    return;
                }
                Log.info("arrayFileFWVersion = " + arrayFileFWVersion);
                Log.info("convertData.length = " + convertData.length);

                // 設定値チェック
                rtn = compareFWFileDevice(arrayFileFWVersion.get(0), currentVersion);
                if (rtn != 0) {
                    Log.error("compareFWFileDevice() error");
                    resultCallbackHandler.onCallback("", rtn, 3);
                    return;
                }

                // 昇降比較
                rtn = hiLowVersion(arrayFileFWVersion.get(0), currentVersion, false);
                if (rtn != 0) {
                    Log.info("no rewriting required.");
                    resultCallbackHandler.onCallback("", 0, 0);
                    return;
                }

                HashMap<String, Integer> mapBackUpData = new HashMap<String, Integer>();

                rtn = backupFWRegister(mapBackUpData);
                if (rtn != 0) {
                    Log.error("backupFWRegister error");
                    resultCallbackHandler.onCallback("", rtn, 0);
                    return;
                }

                rtn = writeFWRegisterFile(mapBackUpData);
                if (rtn != 0) {
                    Log.error("writeFWRegisterFile error");
                    resultCallbackHandler.onCallback("", rtn, 0);
                    return;
                }
                rtn = programDll();
                if (rtn != 0) {
                    Log.error("programDll error");
                    resultCallbackHandler.onCallback("", rtn, mAsyncProcResultCodeExtended);
                    restartFirmware();
                    return;
                }
                rtn = waitRebootComplete();
                if (rtn != 0) {
                    Log.error("waitRebootComplete error");
                    resultCallbackHandler.onCallback("", rtn, 0);
                    restartFirmware();
                    return;
                }
                currentVersion = getFirmwareVerPrivateMethod();
                if (currentVersion == null) {
                    Log.error("getFirmwareVerSync() error");
                    resultCallbackHandler.onCallback("", mAsyncProcResultCode, mAsyncProcResultCodeExtended);
                    return;
                }
                Log.info("currentVersion:" + currentVersion);

                rtn = hiLowVersion(arrayFileFWVersion.get(0), currentVersion, true);
                if (rtn != 0) {
                    Log.error("Unexpected version. currentVersion:" + currentVersion);
                    resultCallbackHandler.onCallback("", rtn, 0);
                    return;
                }

                rtn = restoreDeviceResisterSettings(mapBackUpData);
                if (rtn != 0) {
                    Log.error("restoreDeviceResisterSettings error");
                    resultCallbackHandler.onCallback("", rtn, 0);
                    return;
                }
                int startPos = FWVersionNameOffset;
                int endPos = FWVersionNameOffset + HardwareNameSize + ModelNameSize + RegionNameSize
                        + FWVersionSize + FWVersionDateSize;
                String endversionName = currentVersion.substring(startPos, endPos);
                resultCallbackHandler.onCallback(endversionName, 0, 0);

            } catch (IOException e) {
                Log.error(e.getMessage());
                resultCallbackHandler.onCallback("", 201, 0);
            } finally {
                BluetoothConnection.mFWUpdateBootMode = false;
                Log.debug("mFWUpdateBootMode = false");
                Log.info("End");
            }
        }
    };

    private String openDeviceName = "";
    long m_ulPGM_START = 0L;
    private byte[] convertData = null;
    private int onReadConfigurationResultCode = -1;
    protected String connectAddress = "";

    private static final String SDK_SETTING_FILENAME = "settings.txt";

    private static final String SDK_SETTING_PATH = "/TEC/SDK/";
    private static final String KEY_SDK_SOUNDMODE = "SoundMode";
    private static final String KEY_SDK_SOUNDFILE1 = "SoundFile1";
    private static final String KEY_SDK_SOUNDFILE2 = "SoundFile2";
    private static final String KEY_DEFAULT_SOUNDFILE_DIRECTORY = "raw";
    private static final String KEY_DEFAULT_SOUNDMODE = "0";
    private static final String KEY_DEFAULT_SOUNDFILE1_NAME = "default1";
    private static final String KEY_DEFAULT_SOUNDFILE2_NAME = "default2";

    private static final String SOUND_PATH = "/TEC/sound/";

    private static final String COMMA = ",";
    private static final String NEWLINE = "\n";

    private static final String KEY_DEFAULT_SOUNDFILE1 =
            KEY_DEFAULT_SOUNDFILE1_NAME + ".mp3";
    private static final String KEY_DEFAULT_SOUNDFILE2 =
            KEY_DEFAULT_SOUNDFILE2_NAME + ".mp3";

    protected static int CSUMDATA_SIZE = 2;
    protected static int CompareModelNameSize = 20;
    protected static int FWVER_ADDR = 256;
    protected static int FWVER_SIZE = 52;
    protected static int SIZEINFO_ADDR = 308;
    protected static int SIZEINFO_SIZE = 4;
    protected static int TEXT_MAXSIZE = 413696;
    protected static int WRTENDFLG_ADDR = 312;
    protected static int WRTENDFLG_DATA1 = 90;
    protected static int WRTENDFLG_DATA2 = 165;
    protected static int WRTENDFLG_SIZE = 2;

    private Semaphore mSemaphoreUpdateFW;
    private Semaphore mSemaphoreGetFWSettings;

    static final Object mTriggerLock = new Object();

    private String mFirmVer;

    private boolean mCallbackOccurred;

    private int readPVal;
    private int readMSSVal;
    private int readMSVal;
    private int readOffsetVal;
    private int readSizeVal;
    private int dataOffsetVal = 0;
    private boolean adjustData;
    private boolean bitshift;
    private int isSameBarcode;
    private String preBarcodeData;
    private String filterAll;
    private int readFilterSetVal;
    private int readMaskOffsetVal;
    private int condition;
    private boolean filterDisable;
    private int putSize;
    private int putByteSize;
    private int offset;
    public static final int MASK_TAG_READMODE = 0x00030700;
    public static final int MASK_TAG_SPEED = 0x00000700;
    public static final int MOVE_TAG_SPEED = 8;

    public static final int MASK_MILLER_SUBCARRIER = 0x00030000;
    /**
     * シフト量
     */
    public static final int MOVE_MILLER_SUBCARRIER = 16;

    private String m_soundfile1;
    private String m_soundfile2;
    private int m_soundmode;

    private Semaphore mSemaphoreFWDownLoad;
    private FWUpdateEventHandler updateEventHandler;
    long m_ulPGM_END_ADD;

    private Semaphore mSemaphore;

    String mTarget;

    private static final int PW_LEN = 4;

    private ResultCallback stopCallback = null;

    /**
     * MonitoringTriggerSw停止
     */
    private void monitoringTriggerSwTaskCancel() {
        if (monitoringTriggerSwStateTask != null) {
            monitoringTriggerSwStateTask.cancel();
            monitoringTriggerSwStateTask = null;
        }
        if (monitoringTriggerSwStateTimer != null) {
            monitoringTriggerSwStateTimer.cancel();
            monitoringTriggerSwStateTimer = null;
        }
        monitoringTriggerSwStateMode = false;
        triggerSwState = -1;
        Log.debug("トリガ監視停止");
    }

    /**
     * Bluetooth送信メソッド
     *
     * @param command         送信コマンド
     * @param timeoutInSecond タイムアウト時間
     * @return true:成功 false:失敗
     */
    private boolean sendCommandEx(CommandBean command, int timeoutInSecond) {

        String message = null;
        switch (command.getCommandType()) {
            case CommandTypeStartTecBoot:
            case CommandTypeEraseFirmwareProgram:
            case CommandTypeCompleteDLFirmware:
            case CommandTypeWriteProgramData:
            case CommandTypeRestartFirmWare:
                message = command.getCommand();
                break;
            case CommandTypeSendText:
                byte[] bmessage = new byte[(command.getCommand().length() / 2)];
                Asc_Hex_Byte_Data(command.getCommand().toCharArray(), bmessage, 0L);
                return sendData(bmessage, timeoutInSecond);
            default:
                message = "\02" + command.getCommand() + checksum("\02" + command.getCommand()) + "\03";
        }

        return sendMessage(message, timeoutInSecond);
    }

    protected boolean sendMessage(String message, int timeoutInSecond) {

        if (message.length() > 0) {
            Log.info("送信コマンド = " + message);
        }

        if (message.length() > 0) {
            byte[] data = message.getBytes(Charset.forName("UTF-8"));
            return bluetoothConnection.write(data, timeoutInSecond);
        }

        return false;
    }

    protected boolean sendData(byte[] data, int timeoutInSecond) {
        return bluetoothConnection.write(data, timeoutInSecond);
    }

    private String checksum(String text) {

        int sum = 0x00;

        for (int i = 0; i < text.length(); i++) {
            sum = sum + text.charAt(i);
        }

        String str = Integer.toHexString(sum % 256);

        if (str.length() == 1) {
            str = "0" + str;
        }

        return str;
    }

    private void fireCallback(AplResultBean result) {
        Log.debug("fireCallback コールバック発行");

        int resultCode = result.getResultCode();
        RfidProperty.setResultCode(resultCode);
        int extendedResultCode = result.getResultCodeExtended();
        RfidProperty.setResultCodeExtended(extendedResultCode);

        if (requestBreak) {
            result.setResultCode(155, 0);
        }

        if (result.getResultCode() != 0) {
            Log.error("ResultCode = " + result.getResultCode() + ", ResultCodeExtended = " + result.getResultCodeExtended());
        }

        switch (result.getCallbackType()) {
            case CallBackTypeStartReadBarcodeCallback: { // バーコード
                Log.debug("CallBackTypeStartReadBarcodeCallback");
                ReadBarcodeCallback callback = (ReadBarcodeCallback) result.getCallback();
                if (callback != null) {
                    HashMap<String, String> barcodeData = result.getBarcodeData();
                    if (barcodeData != null) {
                        String type = barcodeData.get("Type");
                        String length = barcodeData.get("Length");
                        String barcode = barcodeData.get("Barcode");
                        if (type != null && length != null && barcode != null) {
                            // バーコードデータ補正
                            String compBarcode = convertUF2200BarcodeData(type, Integer.parseInt(length), barcode);

                            // 補正でデータが変わった場合は反映する
                            if (!barcode.equals(compBarcode)) {
                                barcodeData.put("Length", Integer.valueOf(compBarcode.length()).toString());
                                barcodeData.put("Barcode", compBarcode);
                                barcodeData.put("BarcodeHex", Util.asHex(compBarcode.getBytes()));
                                barcode = compBarcode;
                            }
                            String compType = convertUF2200BarcodeType(type, Integer.parseInt(length), barcode);
                            barcodeData.put("Type", compType);
                        }
                    }
                    Log.info("コールバック 開始");
                    callback.onCallback(barcodeData, resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            }
            case CallBackTypeStopReadBarcodeCallback: { // バーコード
                Log.debug("CallBackTypeStopReadBarcodeCallback");
                ReadBarcodeCallback callback = (ReadBarcodeCallback) result.getCallback();
                if (callback != null) {
                    HashMap<String, String> barcodeData = result.getBarcodeData();
                    Log.info("コールバック 開始");
                    callback.onCallback(barcodeData, resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            }
            case CallBackTypeResultCallbackHandler: { // コントロール
                ResultCallback callback = (ResultCallback) result.getCallback();
                if (callback != null) {
                    Log.info("コールバック 開始");
                    callback.onCallback(resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            }
            case CallBackTypeResultTagCallbackHandler: { // コントロール
                ResultTagCallback callback = (ResultTagCallback) result.getCallback();
                if (callback != null) {
                    Log.info("コールバック 開始");
                    callback.onCallback(resultCode, extendedResultCode, result.getTagList());
                    Log.info("コールバック 終了");
                }
                break;
            }
            case CallBackTypeReadUserData: // コントロール
                ReadUserDataListener readUserDataListner = (ReadUserDataListener) result.getCallback();
                if (readUserDataListner != null) {
                    Log.info("コールバック 開始");
                    readUserDataListner.onReadUserData(result.getStringData(), resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            case CallBackTypeReadTIDData:
                ReadTIDDataListener readIDDataListener = (ReadTIDDataListener) result.getCallback();
                if (readIDDataListener != null) {
                    Log.info("Callback Start.");
                    readIDDataListener.onReadTIDData(result.getStringData(), resultCode, extendedResultCode);
                    Log.info("Callback Ended.");
                }
                break;


            case CallBackTypeConfigurationRead:
                ConfigurationReadListener configurationReadListener = (ConfigurationReadListener) result.getCallback();
                if (configurationReadListener != null) {
                    Log.info("コールバック 開始");
                    configurationReadListener.onReadConfiguration(result.getIntData(), resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            case CallBackTypeConfigurationWrite:
                ConfigurationWriteListener configurationWriteListener = (ConfigurationWriteListener) result.getCallback();
                if (configurationWriteListener != null) {
                    Log.info("コールバック 開始");
                    configurationWriteListener.onWriteConfiguration(resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            case CallBackTypeConfigurationReadForFrequency:
                ConfigurationReadFrequencyListener configReadFrequencyListener = (ConfigurationReadFrequencyListener) result.getCallback();
                if (configReadFrequencyListener != null) {
                    Log.info("コールバック 開始");
                    configReadFrequencyListener.onReadConfigurationFrequency(result.getIndividualIndex(),
                            result.getFrequencyChannelList(), resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            case CallBackTypeConfigurationWriteForFrequency:
                ConfigurationWriteFrequencyListener configWriteFrequencyListener = (ConfigurationWriteFrequencyListener) result.getCallback();
                if (configWriteFrequencyListener != null) {
                    Log.info("コールバック 開始");
                    configWriteFrequencyListener.onWriteConfigurationFrequency(result.getIndividualIndex(), resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            case CallBackTypeRssiCallback:
                RssiCallback rssiCallback = (RssiCallback) result.getCallback();
                if (rssiCallback != null) {
                    HashMap data = result.getMapData();
                    HashMap rssiData = ((data != null) ? new HashMap(data) : new HashMap());
                    Log.info("コールバック 開始");
                    rssiCallback.onCallback(rssiData, resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;

            case CallBackTypeFirmwareVerCallback:
                FirmwareVerCallback firmwareVerCallback = (FirmwareVerCallback) result.getCallback();
                if (firmwareVerCallback != null) {
                    Log.info("コールバック 開始");
                    firmwareVerCallback.onCallback(result.getStringData(), resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            case CallBackTypeWriteMemory:
                WriteMemoryListener writeMemoryListener = (WriteMemoryListener) result.getCallback();
                if (writeMemoryListener != null) {
                    Log.info("コールバック 開始");
                    writeMemoryListener.onWriteMemory(resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            case CallBackTypeReadMemory:
                ReadMemoryListener readMemoryListener = (ReadMemoryListener) result.getCallback();
                if (readMemoryListener != null) {
                    Log.info("コールバック 開始");
                    readMemoryListener.onReadMemory(result.getMemoryData(), resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            case CallBackTypeBatteryLevelCallback:
                BatteryLevelCallback BSCallback = (BatteryLevelCallback) result.getCallback();
                if (BSCallback != null) {
                    Log.info("コールバック 開始");
                    BSCallback.onCallback(result.getIntData(), resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            case CallBackTypeTriggerSwStateCallback: {
                TriggerEventResultHandler tsCallBack = (TriggerEventResultHandler) result.getCallback();
                if (tsCallBack != null) {

                    if (resultCode != 0) {
                        Log.info("コールバック 開始");
                        tsCallBack.onEvent(0, resultCode, extendedResultCode);
                        Log.info("コールバック 終了");
                        return;
                    }

                    int trgValueA = result.getTriggerSwStateNow();

                    // 初回は現在の状態を記録して通知する
                    if (triggerSwState == -1) {
                        Log.debug("初回トリガ状態");

                        triggerSwState = trgValueA;
                        Log.info("コールバック 開始");
                        tsCallBack.onEvent(trgValueA, resultCode, extendedResultCode);
                        Log.info("コールバック 終了");
                        break;
                    }

                    // bとaを比較し前回イベントと変化があるか
                    int trgValueB = result.getTriggerSwStateChange();
                    if (trgValueB != -1 && triggerSwState != trgValueB) {
                        Log.debug("bがある前回イベントとaを比較し変化がある場合");

                        triggerSwState = trgValueB;
                        Log.info("コールバック 開始");
                        tsCallBack.onEvent(trgValueB, resultCode, extendedResultCode);
                        Log.info("コールバック 終了");
                    }

                    // aと前の前回イベント状態を比較し変化があるか
                    if (triggerSwState != trgValueA) {
                        Log.debug("bがない前回イベントとaを比較し変化がある場合");

                        triggerSwState = trgValueA;
                        Log.info("コールバック 開始");
                        tsCallBack.onEvent(trgValueA, resultCode, extendedResultCode);
                        Log.info("コールバック 終了");
                    }
                }
            }
            break;

            case CallBackTypeBatteryReadCallback:
                BatteryReadCallback BRCallback = (BatteryReadCallback) result.getCallback();
                if (BRCallback != null) {
                    Log.info("Callback Start.");
                    BRCallback.onCallback(result.getIntData(), resultCode, extendedResultCode);
                    Log.info("Callback Ended.");
                }
                break;
            case CallBackTypeReadMemoryLong:
                ReadMemoryLongListener readMemoryLongListener = (ReadMemoryLongListener) result.getCallback();
                if (readMemoryLongListener != null) {
                    Log.info("コールバック 開始");
                    readMemoryLongListener.onReadMemory(result.getMemoryDataLong(), resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            case CallBackTypeWriteMemoryLong:
                WriteMemoryLongListener writeMemoryLongListener = (WriteMemoryLongListener) result.getCallback();
                if (writeMemoryLongListener != null) {
                    Log.info("コールバック 開始");
                    writeMemoryLongListener.onWriteMemory(resultCode, extendedResultCode);
                    Log.info("コールバック 終了");
                }
                break;
            case CallBackTypeConfigurationMultiRead:
                ConfigurationMultiReadListener configurationMultiReadListener = (ConfigurationMultiReadListener) result.getCallback();
                if (configurationMultiReadListener != null) {
                    Log.info("callback start");
                    configurationMultiReadListener.onReadConfiguration(
                            result.getMapData(), result.getResultCode(), result.getResultCodeExtended());
                    Log.info("callback end");
                }
                break;
            case CallBackTypeConfigurationMultiWrite:
                ConfigurationMultiWriteListener configurationMultiWriterListener = (ConfigurationMultiWriteListener) result.getCallback();
                if (configurationMultiWriterListener != null) {
                    Log.info("callback start");
                    configurationMultiWriterListener.onWriteConfiguration(result.getResultCode(), result.getResultCodeExtended());
                    Log.info("callback end");
                }
                break;
            case CallBackTypeStartReadTagsEx:
                ErrorEventHandler startReadTagsExHandler = (ErrorEventHandler) result.getCallback();
                if (startReadTagsExHandler != null) {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                        Log.debug("Cancel T+ Timeout.");
                    }
                    timeoutTimer = new java.util.Timer();
                    timeoutTimer.schedule(new java.util.TimerTask() {
                        public void run() {
                            Log.debug("T+ Timeout occurred.");
                            if (RfidProperty.isClaimed()) {
                                if (errorEventHandler != null) {
                                    Log.error("ErrorEvent callback start [ResultCode=112, ResultCodeExtended=0]");
                                    errorEventHandler.onEvent(112, 0);
                                    Log.error("ErrorEvent callback end");
                                }
                            } else {
                                if (timeoutTimer != null) {
                                    timeoutTimer.cancel();
                                    timeoutTimer = null;
                                    Log.debug("Cancel T+ Timeout.");
                                }
                            }
                        }
                    }, startReadTagsExTimeout, startReadTagsExTimeout);
                    Log.error("ErrorEvent callback start [ResultCode=" + result.getResultCode() + ", ResultCodeExtended=" + result.getResultCodeExtended() + "]");
                    startReadTagsExHandler.onEvent(result.getResultCode(), result.getResultCodeExtended());
                    Log.error("ErrorEvent callback end");
                }
                break;

            default:
                break;
        }
    }

    private void optimizeBuffar() {
        // 二重読み抑止バッファ
        int duptime = CenterManager.getOptionValue("TwiceDuplicateTime");
        Date now = new Date();
        for (Map.Entry<String, Date> entry : new HashMap<String, Date>(twiceDuplicateBuffar).entrySet()) {
            if (entry.getValue().getTime() - now.getTime() > duptime) {
                twiceDuplicateBuffar.remove(entry.getKey());
            }
        }
        int maxbuf = CenterManager.getOptionValue("TwiceDuplicateBufLen");
        if (twiceDuplicateBuffar.size() > maxbuf) {
            twiceDuplicateBuffar.clear();
        }
    }

    /**
     * Bluetooth接続
     *
     * @param btAddress Bluetoothアドレス
     * @return true:成功 false:失敗
     */
    @Override
    public boolean connect(String btAddress) {
        connectAddress = btAddress;
        startReadTagsExStartingFlag = false;
        return bluetoothConnection.connect(btAddress);
    }

    /**
     * Bluetooth切断
     */
    @Override
    public void dissconnect() {
        bluetoothConnection.dissconnect();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
            Log.debug("Cancel T+ Timeout.");
        }
    }

    /**
     * バッファクリア
     *
     * @return rfidLibraryからのリザルトコード
     */
    @Override
    public int clearInput() {
        synchronized (mLock) {
            dataEventBuffar.clear();
        }
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * コマンドクリア
     *
     * @return rfidLibraryからのリザルトコード
     */
    @Override
    public int clearOutput() {
        // 以降のタグイベント通知停止要求
        requestBreak = true;

        // 中断コマンドを実行キューに追加を要求
        CommandBean command = new CommandBean("", CommandBean.CommandType.CommandTypeBreakEnd, null, null, 0);
        boolean result = inputQueue.offer(command);
        if (!result) {
            requestBreak = false;
            return Util.resultCodeSetter(106, 0);
        }
        if (bluetoothConnection != null) {
            bluetoothConnection.abort();
        }

        return Util.resultCodeSetter(0, 0);
    }

    @Override
    public int disableTag(String tagID, int timeout, String killPassword,
            ResultCallback callback) {

        // tagID
        if (tagID == null || tagID.length() <= 0) {
            Log.error("パラメータ tagIDが無い");
            return Util.resultCodeSetter(153, 0);
        }
        if (!Util.isHexString(tagID)) {
            Log.error("パラメータ tagIDがHEX文字列でない");
            return Util.resultCodeSetter(153, 0);
        }
        // timeout
        if (timeout != -1 &&
                (timeout < 6000 || timeout > 600000)) {
            Log.error("タイムアウトのパラメータ異常 =" + timeout);
            return Util.resultCodeSetter(153, 1);
        }
        // killPassword
        if (killPassword == null || killPassword.length() <= 0) {
            Log.error("パラメータ killpasswordが無い");
            return Util.resultCodeSetter(153, 2);
        }
        if (killPassword.length() != 8) {
            Log.error("パスワードkillPasswordの長さは8バイト固定です。" + killPassword.length());
            return Util.resultCodeSetter(153, 2);
        }
        if (!Util.isHexString(killPassword)) {
            Log.error("パラメータ killPasswordがHEX文字列でない");
            return Util.resultCodeSetter(153, 2);
        }
        if (killPassword.replace("0", "").length() == 0) {
            Log.error("パラメータ killPasswordにALL0は許されません killPassword="
                    + killPassword);
            return Util.resultCodeSetter(153, 2);
        }
        String disableTagCommand = CommandGenerator.genDisableTagCommand(tagID,
                killPassword);

        // キューに追加
        CommandBean commandBean = new CommandBean(disableTagCommand,
                CommandBean.CommandType.CommandTypeDisableTag, callback,
                CommandBean.CallBackType.CallBackTypeResultCallbackHandler,
                timeout);

        if (!inputQueue.offer(commandBean)) {
            Log.error("キューへの追加に失敗");
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);
    }

    @Override
    public int lockTag(String tagID, int timeout, String accessPassword,
            int lockFieldType, ResultCallback callback) {

        // tagID
        if (tagID != null && tagID.length() > 0) {
            if (!Util.isHexString(tagID)) {
                Log.error("パラメータ tagIDが不正 tagID=" + tagID);
                return Util.resultCodeSetter(153, 0);
            }
        }
        // timeout
        if (timeout != -1 &&
                (timeout < 6000 || timeout > 600000)) {
            Log.error("タイムアウトのパラメータ異常 =" + timeout);
            return Util.resultCodeSetter(153, 1);
        }
        // accessPassword
        if (accessPassword == null || accessPassword.length() <= 0) {
            Log.error("パラメータ accessPasswordが無い");
            return Util.resultCodeSetter(153, 2);
        }
        if (accessPassword.length() != 8) {
            Log.error("パスワードaccessPasswordの長さは8バイト固定です。"
                    + accessPassword.length());
            return Util.resultCodeSetter(153, 2);
        }
        if (!Util.isHexString(accessPassword)) {
            Log.error("パラメータ accessPasswordが不正 accessPassword="
                    + accessPassword);
            return Util.resultCodeSetter(153, 2);
        }
        if (accessPassword.replace("0", "").length() == 0) {
            Log.error("パラメータ accessPasswordにALL0は許されません accessPassword="
                    + accessPassword);
            return Util.resultCodeSetter(153, 2);
        }
        // lockFieldType
        if ((lockFieldType & 7) == 0) {
            Log.error("パラメータ lockFieldTypeが異常。一つも該当無し lockFieldType="
                    + lockFieldType);
            return Util.resultCodeSetter(153, 3);
        }

        String lockTagCommand = CommandGenerator.genLockTagCommand(tagID,
                accessPassword, lockFieldType);

        // キューに追加
        CommandBean commandBean = new CommandBean(lockTagCommand,
                CommandBean.CommandType.CommandTypeLockTag, callback,
                CommandBean.CallBackType.CallBackTypeResultCallbackHandler,
                timeout);

        if (!inputQueue.offer(commandBean)) {
            Log.error("キューへの追加に失敗");
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);

    }

    @Override
    public int unlockTag(String tagID, int timeout, String accessPassword,
            int lockFieldType, ResultCallback callback) {

        // tagID
        if (tagID != null && tagID.length() > 0) {
            if (!Util.isHexString(tagID)) {
                Log.error("パラメータ tagIDが不正 tagID=" + tagID);
                return Util.resultCodeSetter(153, 0);
            }
        }
        // timeout
        if (timeout != -1 &&
                (timeout < 6000 || timeout > 600000)) {
            Log.error("タイムアウトのパラメータ異常 =" + timeout);
            return Util.resultCodeSetter(153, 1);
        }
        // accessPassword
        if (accessPassword == null || accessPassword.length() <= 0) {
            Log.error("パラメータ accessPasswordが無い");
            return Util.resultCodeSetter(153, 2);
        }
        if (accessPassword.length() != 8) {
            Log.error("パスワードaccessPasswordの長さは8バイト固定です。"
                    + accessPassword.length());
            return Util.resultCodeSetter(153, 2);
        }
        if (!Util.isHexString(accessPassword)) {
            Log.error("パラメータ accessPasswordが不正 accessPassword="
                    + accessPassword);
            return Util.resultCodeSetter(153, 2);
        }
        if (accessPassword.replace("0", "").length() == 0) {
            Log.error("パラメータ accessPasswordにALL0は許されません accessPassword="
                    + accessPassword);
            return Util.resultCodeSetter(153, 2);
        }
        // lockFieldType
        if ((lockFieldType & 7) == 0) {
            Log.error("パラメータ lockFieldTypeが異常。一つも該当無し lockFieldType="
                    + lockFieldType);
            return Util.resultCodeSetter(153, 3);
        }
        String unlockTagCommand = CommandGenerator.genUnlockTagCommand(tagID,
                accessPassword, lockFieldType);

        // キューに追加
        CommandBean commandBean = new CommandBean(unlockTagCommand,
                CommandBean.CommandType.CommandTypeUnlockTag, callback,
                CommandBean.CallBackType.CallBackTypeResultCallbackHandler,
                timeout);

        if (!inputQueue.offer(commandBean)) {
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);

    }

    /**
     * タグIDに対して指定サイズ分のデータを読み取る(再帰非対応)<br>
     * @param cmd 読取り種別
     * @param epcPattern タグID
     * @param position 読取り開始位置（バイト単位)
     * @param length データ長(バイト単位)
     * @param FilterID
     * @param FilterMask
     * @param timeout タイムアウト時間
     * @param callback コールバック
     * @return コマンドキュー追加成功/失敗
     */
    @Override
    public int readTags(int cmd, String epcPattern, int position, int length, String FilterID, String FilterMask, int timeout, ResultTagCallback callback){
        if(callback == null){
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 1);
        }
        if(cmd != 1 && cmd != 2 && cmd != 3 && cmd != 4 && cmd != 5 && cmd != 6){
            Log.error("パラメータ 読み取り種別が範囲外");
            return Util.resultCodeSetter(153, 5);
        }
        if(timeout != -1 && (timeout < 6000 || timeout > 600000)){
            Log.error("パラメータ タイムアウトが範囲外");
            return Util.resultCodeSetter(153, 8);
        }
        if( epcPattern != null && epcPattern.length() > 0 && !Util.isHexString(epcPattern) ){
            Log.error("パラメータ tagIDにHEXアスキー以外が指定されています");
            return Util.resultCodeSetter(153, 4);
        }
        byte[] pbFilterID = null;
        if( FilterID != null && FilterID.length() > 0 ){
            if(!Util.isHexString(FilterID)){
                Log.error("パラメータ filterIDにHEXアスキー以外が指定されています");
                return Util.resultCodeSetter(153, 2);
            }
            if((FilterID.length() % 2) != 0){
                Log.error("filterIDにHEXアスキー意外の文字列が含まれています " + FilterID);
                return Util.resultCodeSetter(153, 2);
            }
            pbFilterID = Util.asByteArray(FilterID);
        }
        byte[] pbFilterMask = null;
        if( FilterMask != null && FilterMask.length() > 0 ){
            if(!Util.isHexString(FilterMask)){
                Log.error("パラメータ filterMaskにHEXアスキー以外が指定されています");
                return Util.resultCodeSetter(153, 3);
            }
            if((FilterMask.length() % 2) != 0){
                Log.error("filterMaskにHEXアスキー意外の文字列が含まれています " + FilterMask);
                return Util.resultCodeSetter(153, 3);
            }
            pbFilterMask = Util.asByteArray(FilterMask);
        }
        if(cmd == 6){
            if(length<=0){
                String msg = "The length parameter must be specyfiled for RFID_RT_TID command.";
                Log.error(msg);
                return Util.resultCodeSetter(153, 7);
            }
        }
        //読取りサイズと開始位置の調整値
        int LogicAddress    = 0;
        int ReadSize        = 0;
        if (cmd == 2 || cmd == 3) {
            //指定したIDの全UserData読み取り
            ReadSize = CenterManager.getOptionValue("FullUserDataSize");
            LogicAddress = 0;
        } else if(cmd == 4 || cmd == 5 || cmd == 1 || cmd == 6){
            //UserData読取り
            LogicAddress = position;
            ReadSize = length;
        }
        //モジュール単位に調整
        int[] startPos = new int[1];
        int[] readSize = new int[1];
        int startRem[] = new int[1];
        int endRem[] = new int[1];
        if(cmd == 2 || cmd == 3 || cmd == 4 || cmd == 5 || cmd == 1 || cmd == 6) {
            UF2200Device.userScaleToDeviceScale(LogicAddress, ReadSize, 2, 0, startPos, readSize, startRem, endRem);
            Log.debug("ユーザデータ読み込み開始ポイントWord="+startPos[0] + " サイズWord=" + readSize[0]);
            if (startPos[0] > 0xFF) {
                Log.error("オフセットがワードで0xFFを超えている");
                return Util.resultCodeSetter(153, 6);
            }
            if (readSize[0] > 0xFF) {
                Log.error("サイズがワードで0xFFを超えている");
                return Util.resultCodeSetter(153, 7);
            }
        }
        //読取り開始ポイント
        int Position = startPos[0];
        //読取りサイズ
        int Length = readSize[0];
        //読取り先頭までのバイトオフセット
        int StartOffsetBytes = startRem[0];
        //読取りデータ長(バイト)
        int LengthBytes = ReadSize;
        //連続読取りフラグ 連続読み取り1、単発読取り0
        int ContinuousFlag = (RfidProperty.isContinuousReadMode() == true ? 1 : 0);

        //RFID_RT_TAGID_FILTER // EPCを取得（TID参照のみも含む）
        if(cmd == 1){
            return readTagIDs(false, ContinuousFlag, pbFilterID, pbFilterMask, timeout, new ResultTagCallback(){
                @Override
                public void onCallback(int errorCode, int extendedErrorCode, HashMap<String,TagPack> tagList){
                    do {
                        if(errorCode != 0){
                            Log.info("コールバック 開始");
                            callback.onCallback(errorCode, extendedErrorCode, new HashMap<String,TagPack>(0));
                            Log.info("コールバック 終了");
                            break;
                        }
                        if(tagList == null || tagList.size()<=0){
                            // 正常終了(タグ1件も無し)
                            Log.info("コールバック 開始");
                            callback.onCallback(errorCode, extendedErrorCode, tagList);
                            Log.info("コールバック 終了");
                            break;
                        }

                        final HashMap<String,TagPack> finalTagList = tagList;
                        int totalTagCount = finalTagList.size();
                        if(totalTagCount <= 0){
                            // 正常終了(タグ1件も無し)
                            Log.info("コールバック 開始");
                            callback.onCallback(errorCode, extendedErrorCode, finalTagList);
                            Log.info("コールバック 終了");
                            break;
                        }

                        final int finalCount = totalTagCount;

                        // 読み取り指定サイズチェック
                        TagPack firstTag = new TagPack();
                        for(Map.Entry<String,TagPack> entry : tagList.entrySet()){
                            firstTag = entry.getValue();
                            if(firstTag != null){
                                break;
                            }
                        }
                        int firstTagSize = (firstTag.getTagCRC().length() + firstTag.getTagPC().length() + firstTag.getTagID().length()) / 2;

                        if((position + length) > firstTagSize){
                            int index = 0;
                            for(Map.Entry<String,TagPack> entry : tagList.entrySet()){
                                final int finalIndex = ++index;
                                final int finalFirstPos = Position;
                                final int finalFirstLength = Length;
                                final int finalStartOffsetBytes = StartOffsetBytes;
                                final int finalLengthBytes = LengthBytes;
                                int result = readTagDataEx(true, 1, entry.getKey(), finalFirstPos, finalFirstLength, timeout, new ReadUserDataListener() {
                                    @Override
                                    public void onReadUserData(String userData, int errorCode, int extendedErrorCode) {
                                        if(errorCode == 0 &&
                                                userData != null &&
                                                userData.length() >= (finalStartOffsetBytes * 2 + finalLengthBytes * 2)){
                                            String epc = userData.substring(finalStartOffsetBytes * 2, finalStartOffsetBytes * 2 + finalLengthBytes * 2);
                                            entry.getValue().setTagEpcEx(epc);
                                        }
                                        if (finalIndex >= finalCount) {
                                            // コールバックを返す
                                            Log.info("コールバック 開始");
                                            callback.onCallback(0, 0, finalTagList);
                                            Log.info("コールバック 終了");
                                        }
                                    }
                                });
                                if (result != 0) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(result, 0, finalTagList);
                                    Log.info("コールバック 終了");
                                    currentExecCommandQueue.clear();
                                    break;
                                }
                            }
                        }else{
                            // 正常終了
                            Log.info("コールバック 開始");
                            callback.onCallback(errorCode, extendedErrorCode, finalTagList);
                            Log.info("コールバック 終了");
                        }
                    } while(false);
                }
            });
        }

        // メソッド区分がユーザーデータ読み出しTID読み出し
        if(epcPattern != null && epcPattern.length() > 0){
            if(cmd == 6) {
                // TIDの読み取り
                return readTagTIDData(false, epcPattern, Position, Length, timeout, new ReadTIDDataListener() {
                    @Override
                    public void onReadTIDData(String TIDDataHexString, int errorCode, int extendedErrorCode) {
                        do {
                            if(errorCode != 0){
                                // コールバックを返す
                                Log.info("Callback Start.");
                                callback.onCallback(errorCode, extendedErrorCode, new HashMap<String,TagPack>(0));
                                Log.info("Callback Ended.");
                                break; // 異常終了
                            }

                            // タグリストを作成
                            final HashMap<String,TagPack> finalTagList = new HashMap<String,TagPack>(1);
                            TagPack tagPack = new TagPack();
                            tagPack.setTagID(epcPattern);
                            if(TIDDataHexString != null) {
                                if (TIDDataHexString.length() >= (StartOffsetBytes * 2 + LengthBytes * 2)) {
                                    tagPack.setTagTIDData(TIDDataHexString.substring(StartOffsetBytes * 2, StartOffsetBytes * 2 + LengthBytes * 2));
                                }
                            }
                            finalTagList.put(epcPattern, tagPack);

                            // コールバックを返す
                            Log.info("Callback Start.");
                            callback.onCallback(errorCode, extendedErrorCode, finalTagList);
                            Log.info("Callback Ended.");
                        } while(false);
                    }
                });
            }else{
                // ユーザーデータの読み取り
                return readTagUserData(false, epcPattern, Position, Length, timeout, new ReadUserDataListener(){
                    @Override
                    public void onReadUserData(String UserDataHexString, int errorCode, int extendedErrorCode) {
                        do {
                            if(errorCode != 0){
                                // コールバックを返す
                                Log.info("コールバック 開始");
                                callback.onCallback(errorCode, extendedErrorCode, new HashMap<String,TagPack>(0));
                                Log.info("コールバック 終了");
                                break; // 異常終了
                            }

                            // タグリストを作成
                            final HashMap<String,TagPack> finalTagList = new HashMap<String,TagPack>(1);
                            TagPack tagPack = new TagPack();
                            tagPack.setTagID(epcPattern);
                            if(UserDataHexString != null) {
                                if (UserDataHexString.length() >= (StartOffsetBytes * 2 + LengthBytes * 2)) {
                                    tagPack.setTagUserData(UserDataHexString.substring(StartOffsetBytes * 2, StartOffsetBytes * 2 + LengthBytes * 2));
                                }
                            }
                            finalTagList.put(epcPattern, tagPack);

                            // コールバックを返す
                            Log.info("コールバック 開始");
                            callback.onCallback(errorCode, extendedErrorCode, finalTagList);
                            Log.info("コールバック 終了");
                        } while(false);
                    }
                });
            }
        }

        return readTagIDs(false, ContinuousFlag,pbFilterID, pbFilterMask, timeout, new ResultTagCallback(){
            // メソッド区分が"EPC,EPC+UserData読み出し"
            private int readUserDataTagCount;
            @Override
            public void onCallback(int errorCode, int extendedErrorCode, HashMap<String,TagPack> tagList) {
                do {
                    Log.debug("readTags onCallback tagList = " + tagList);
                    if(errorCode != 0){
                        // コールバックを返す
                        Log.info("コールバック 開始");
                        callback.onCallback(errorCode, extendedErrorCode, tagList);
                        Log.info("コールバック 終了");
                        break; // 異常終了
                    }
                    if(tagList == null || tagList.size()<=0){
                        // コールバックを返す
                        Log.info("コールバック 開始");
                        callback.onCallback(errorCode, extendedErrorCode, tagList);
                        Log.info("コールバック 終了");
                        break; // 正常終了(タグ1件も無し)
                    }

                    // コールバックで受け取ったタグ毎のユーザーデータを読み出し
                    final HashMap<String,TagPack> finalTagList = tagList;

                    // ユーザーデータを読み取りするタグの個数
                    readUserDataTagCount = finalTagList.size();

                    if(cmd == 6) {
                        // TIDデータを読み出す
                        for(Map.Entry<String,TagPack> entry : tagList.entrySet()){

                            // ユーザーデータの読み出し処理
                            final int finalPosition = Position;
                            final int finalLength = Length;
                            final int finalStartOffsetBytes = StartOffsetBytes;
                            final int finalLengthBytes = LengthBytes;
                            int result = readTagTIDData(true, entry.getKey(), finalPosition, finalLength, timeout, new ReadTIDDataListener(){
                                @Override
                                public void onReadTIDData(String TIDDataHexString, int errorCode, int extendedErrorCode) {
                                readUserDataTagCount--;
                                if(errorCode == 0 &&
                                        TIDDataHexString != null &&
                                        TIDDataHexString.length() >= (finalStartOffsetBytes * 2 + finalLengthBytes * 2)) {
                                    String userData = TIDDataHexString.substring(finalStartOffsetBytes * 2, finalStartOffsetBytes * 2 + finalLengthBytes * 2);
                                    entry.getValue().setTagTIDData(userData);
                                }
                                if(readUserDataTagCount == 0){
                                    // コールバックを返す
                                    Log.info("Callback Start.");
                                    callback.onCallback(0, 0, finalTagList);
                                    Log.info("Callback Ended.");
                                    }
                                }
                            });
                            if (result != 0) {
                                // 異常終了時はcallbackを引数に呼び出し
                                Log.info("Callback Start.");
                                callback.onCallback(result, 0, finalTagList);
                                Log.info("Callback Ended.");
                                currentExecCommandQueue.clear();
                                break;
                            }
                        }
                    }else {
                        for (Map.Entry<String, TagPack> entry : tagList.entrySet()) {
                            // ユーザーデータの読み出し処理
                            final int finalPosition = Position;
                            final int finalLength = Length;
                            final int finalStartOffsetBytes = StartOffsetBytes;
                            final int finalLengthBytes = LengthBytes;
                            int result = readTagUserData(true, entry.getKey(), finalPosition, finalLength, timeout, new ReadUserDataListener() {
                                @Override
                                public void onReadUserData(String userData, int errorCode, int extendedErrorCode) {
                                    readUserDataTagCount--;
                                    if (errorCode == 0 &&
                                            userData != null &&
                                            userData.length() >= (finalStartOffsetBytes * 2 + finalLengthBytes * 2)) {
                                        String subUserData = userData.substring(finalStartOffsetBytes * 2, finalStartOffsetBytes * 2 + finalLengthBytes * 2);
                                        entry.getValue().setTagUserData(subUserData);
                                    }
                                    if (readUserDataTagCount == 0) {
                                        // コールバックを返す
                                        Log.info("コールバック 開始");
                                        callback.onCallback(0, 0, finalTagList);
                                        Log.info("コールバック 終了");
                                    }
                                }
                            });
                            if (result != 0) {
                                // 異常終了時はcallbackを引数に呼び出し
                                Log.info("コールバック 開始");
                                callback.onCallback(result, 0, finalTagList);
                                Log.info("コールバック 終了");
                                currentExecCommandQueue.clear();
                                break;
                            }
                        }
                    }
                } while(false);
            }
        } );
    }

    /**
     * タグIDを読み取る(再帰対応)<br>
     * @param recursion 再帰フラグ
     * @param readMode
     * @param filterID
     * @param filterMask
     * @param timeout
     * @param callback
     * @return コマンドキュー追加成功/失敗
     */
    private int readTagIDs(boolean recursion, int readMode, byte[] filterID, byte[] filterMask, int timeout,ResultTagCallback callback)
    {
        String cmd = CommandGenerator.genReadTagCommand(readMode);

        // キューに追加 //
        CommandBean command = new CommandBean(cmd, CommandBean.CommandType.CommandTypeReadTagID,callback, CommandBean.CallBackType.CallBackTypeResultTagCallbackHandler, filterID, filterMask, timeout);
        if(recursion){
            if(currentExecCommandQueue.offer(command) == false){
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }else{
            if(inputQueue.offer(command) == false){
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * 次のモジュールデータワード単位へ
     * ※ユーザ指定のポジション・サイズはすべて0からの指定
     * @param lArg1
     * @param lArg2
     * @param lInUnit
     * @param lInBase
     * @param lpdwPos
     * @param lpdwSize
     * @param lpdwStartRem
     * @param lpdwEndRem
     */
    protected static void userScaleToDeviceScale(int lArg1, int lArg2, int lInUnit, int lInBase, int[] lpdwPos, int[] lpdwSize,int[] lpdwStartRem,int[] lpdwEndRem)
    {
        Log.debug("ユーザ指定のposition=" + lArg1 + ", バイト数=" + lArg2);
        int lStartRem;
        int lEndRem;
        int lSize;

        lStartRem = (lArg1 % lInUnit);
        lSize = lArg2;
        if (lStartRem != 0) {
            lSize = (lArg2 - (int)(lInUnit - lStartRem));
        }

        if(lArg2 == 0){
            lSize = 0;
            lEndRem =0;
        } else if(lSize <= 0){
            lSize = 1;
            lEndRem = 0;
        }else{
            lEndRem = lSize % lInUnit;
            lSize = lSize / lInUnit;
            if(lEndRem != 0){
                lSize = lSize + 1;
            }
            if(lStartRem != 0){
                lSize = lSize + 1;
            }
        }

        lpdwPos[0] = (int)(lArg1 / lInUnit) + lInBase;
        lpdwSize[0] = lSize;
        lpdwStartRem[0] = lStartRem;
        lpdwEndRem[0] = lEndRem;
        Log.debug("デバイス上のposition=" + lpdwPos[0] + ", ブロック数=" + lpdwSize[0]);

        Log.debug("startRem=" + lpdwStartRem[0] + ", lpdwEndRem=" + lpdwEndRem[0]);
    }
    /**
     * UserDataを取得する
     * @param recursion     再帰フラグ
     * @param epcPattern    対象タグのTagID
     * @param position      読み出し開始ポジション
     * @param size          サイズ
     * @param timeout
     * @param callback
     * @return
     */
    private int readTagUserData(boolean recursion, String epcPattern, int position, int size, int timeout, ReadUserDataListener callback)
    {
        Log.debug("readTagUserData start.");
        String cmd = CommandGenerator.genReadUserDataTagCommand(epcPattern,position,size);

        // キューに追加 //
        CommandBean command = new CommandBean(cmd, CommandBean.CommandType.CommandTypeReadUserDataTag,callback, CommandBean.CallBackType.CallBackTypeReadUserData, timeout);
        if(recursion){
            if(currentExecCommandQueue.offer(command) == false){
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }else{
            if(inputQueue.offer(command) == false){
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }


    /**
     * TIDdataを取得する
     * @param recursion     再帰フラグ
     * @param epcPattern    対象タグのTagID
     * @param position      読み出し開始ポジション
     * @param size          サイズ
     * @param timeout
     * @param callback
     * @return
     */
    private int readTagTIDData(boolean recursion, String epcPattern, int position, int size, int timeout, ReadTIDDataListener callback)
    {
        Log.debug("readTagTIDData start.");
        String cmd = CommandGenerator.getReadTIDDataTagCommand(epcPattern,position,size);

        // キューに追加 //
        CommandBean command = new CommandBean(cmd, CommandBean.CommandType.CommandTypeReadTIDDataTag,callback, CommandBean.CallBackType.CallBackTypeReadTIDData, timeout);
        if(recursion){
            if(currentExecCommandQueue.offer(command) == false){
                Log.error("Failed to add queue");
                return Util.resultCodeSetter(106, 0);
            }
        }else{
            if(inputQueue.offer(command) == false){
                Log.error("Failed to add queue");
                return Util.resultCodeSetter(106, 0);
            }
        }
        return Util.resultCodeSetter(0, 0);
    }

    //==========================================================================
    // public methods
    //==========================================================================

    /**
     * 連続読み取りを開始します。<br><br>
     * stopReadTagsで停止するまで、TAGデータの読み取りを行います。<br>
     *
     * @param filterID       読み取り対象となるIDの一部または全部を指定する文字列を指定します。<br>
     *                       空文字ならフィルタを使用しません。
     * @param filterMask     フィルターID(filterID)のマスク文字列を記述します。
     * @param timeout        タイムアウトまでの時間長を6000-600000、または-1を指定します。
     * @param dataEventHandler  読み取り中に取得したTAGのデータを引渡します。
     * @param errorHandler      読み取り中のエラー通知用のイベントハンドラです。
     * @return ResultCode(Int型)  <br> <br>
     */
    @Override
    public int startReadTags(String filterID, String filterMask, int timeout, DataEventHandler dataEventHandler, ErrorEventHandler errorHandler) {
        synchronized (mLock) {
            Log.info("startReadTags start");
            if (m_isStopReadBarcode == false) {
                Log.error("既にバーコード継続リード実行中");
                return Util.resultCodeSetter(151, 1);
            }
            if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() ||
                    modeChangingFlag) {
                Log.error("電波出力自動調整連続読取モード中");
                return Util.resultCodeSetter(151, 3);
            }

            //二度読重複防止バッファの再初期化
            this.stopReqFlg = false;
            this.twiceDuplicateBuffar.clear();

            byte[] byIDData = null;
            byte[] byMaskData = null;

            //パラメータチェック
            if(filterID != null && filterID.length() > 0) {
                if(!Util.isHexString(filterID)) {
                    Log.error("filterIDにHEXアスキー意外の文字列が含まれています " + filterID);
                    return Util.resultCodeSetter(153, 1);
                }
                else if((filterID.length() % 2) != 0) {
                    Log.error("filterIDの長さが2の倍数ではありません。 " + filterID);
                    return Util.resultCodeSetter(153, 1);
                }
                byIDData = Util.asByteArray(filterID);
            }

            if((filterMask != null && filterMask.length() > 0))
            {
                if(!Util.isHexString(filterMask)) {
                    Log.error("filtermaskにHEXアスキー意外の文字列が含まれています " + filterMask);
                    return Util.resultCodeSetter(153, 2);
                }
                else if((filterMask.length() % 2) != 0) {
                    Log.error("filtermaskの長さが2の倍数ではありません。 " + filterMask);
                    return Util.resultCodeSetter(153, 2);
                }
                byMaskData = Util.asByteArray(filterMask);
            }

            if(timeout != -1 &&
                    (timeout < 6000 || timeout > 600000))
            {
                Log.error("タイムアウトのパラメータ異常 = " + timeout);
                return Util.resultCodeSetter(153, 3);

            }

            this.dataEventHandler = dataEventHandler;

            //連続読取タスク開始
            new Timer().schedule(new ContinuousReadTask(timeout, byIDData, byMaskData, errorHandler), 1);

            RfidProperty.setContinuousReadMode(true);

            Log.info("startReadTags end");
            return Util.resultCodeSetter(0, 0);
        }
    }

    /**
     * startReadTagsで開始した連続読取を停止要求します。<br>
     * 停止要求が完了すると、stopCallbackにより、stopを通知します。<br>
     *
     * @param stopCallback      停止完了通知用のインターフェース
     * @return ResultCode(Int型)  <br> <br>
     */
    @Override
    public int stopReadTags(ResultCallback stopCallback) {
        synchronized (mLock) {
            Log.info("stopReadTags start");

            if(this.stopReqFlg) {
                //既に停止中の場合はエラーを返して終了
                Log.error("今継続リードを止めている途中");
                return Util.resultCodeSetter(106, 0);
            }

            this.stopReqFlg = true;
            this.stopCallback = stopCallback;

            Log.info("stopReadTags end");

            return 0;
        }
    }

    /**
     * 連続読み取りを停止します。
     */
    private void stopContinuousTask() {
        synchronized (mLock) {
            this.dataEventHandler = null;
            RfidProperty.setContinuousReadMode(false);
            stopReqFlg = false;
            RfidProperty.setPowerAutomaticAdjustmentContinuousReadMode(false);
            modeChangingFlag = false;
        }
    }

    /**
     * 指定したTagにuserDataを書き込みます。
     *
     * @param tagID タグIDの一部または全部をHEXアスキーで指定します。
     * @param userData タグのユーザデータ領域に書き込むデータをHEXアスキーで指定します。
     * @param startPosition ユーザデータ書き込み開始位置(バイト単位)を指定します。<br>
     * @param timeout  タイムアウトまでの時間長を6000-600000、または-1を指定します。
     * @param accessPassword accessPasswordをHEXアスキーで指定します。
     * @param callback 処理結果を通知するインターフェースです。
     * @return ResultCode(Int型)  <br> <br>
     */
    @Override
    public int writeTagData(String tagID, String userData,  int startPosition, int timeout, String accessPassword, ResultCallback callback) {
        if(tagID!= null && tagID.length()>0 && !Util.isHexString(tagID)) {
            Log.error("パラメータ tagIDにHEXアスキー以外の文字が含まれています " + tagID);
            return Util.resultCodeSetter(153, 0);
        }

        if(userData== null || userData.length()<=0) {
            Log.error("パラメータ userDataが無い");
            return Util.resultCodeSetter(153, 1);
        }
        else if(userData.length() %2 != 0) {
            Log.error("パラメータ userDataはHEXアスキーなので、長さが2の倍数でないとおかしい "+ userData);
            return Util.resultCodeSetter(153, 1);
        }
        else if(!Util.isHexString(userData)) {
            Log.error("パラメータ userDataにHEXアスキー以外の文字が含まれています " + userData);
            return Util.resultCodeSetter(153, 1);
        }

        if(timeout != -1 &&
                (timeout < 6000 || timeout > 600000))
        {
            Log.error("タイムアウトのパラメータ異常 = " + timeout);
            return Util.resultCodeSetter(153, 3);
        }

        if(accessPassword!= null && accessPassword.length()>0 && !Util.isHexString(accessPassword)) {
            Log.error("パラメータ passwordにHEXアスキー以外の文字が含まれています ");
            return Util.resultCodeSetter(153, 4);
        }

        if(startPosition < 0 || startPosition >= 255) {
                Log.error("パラメータ start不正 " + startPosition);
                return Util.resultCodeSetter(153, 2);
        }

        int[] devicePosition = {0};
        int[] deviceBlocks = {0};
        int[] preReadStartPosition = {0};
        int[] preReadBytes = {0};

        userScaleToDeviceScale(startPosition, userData.length() / 2, 2, 0, devicePosition, deviceBlocks, preReadStartPosition, preReadBytes);
        Log.debug("ユーザデータ読み込み開始ポイントWord=" + devicePosition[0] + " サイズWord=" + deviceBlocks[0]);
        if(devicePosition[0] > 127) {
            Log.error("オフセットが最大を超えています");
            return Util.resultCodeSetter(153, 2);
        }
        if(deviceBlocks[0] > 255) {
            Log.error("書き込みサイズが最大を超えています");
            return Util.resultCodeSetter(153, 1);
        }

        int devicePos = devicePosition[0];
        int deviceBlk = deviceBlocks[0];
        int preReadStart = preReadStartPosition[0];
        if(preReadStart > 0 || preReadBytes[0] > 0) {
            //先に読み込み
            final int remStart = preReadStart;
            final String reqUseData = userData;
            final String reqAccessPaswd = accessPassword;
            final int writeStart = devicePos;
            final int writeBlock = deviceBlk;
            final int reqTimeout = timeout;
            final ResultCallback reqCallback = callback;
            return readTagUserData(false, tagID, writeStart, writeBlock, timeout, new ReadUserDataListener() {
                @Override
                public void onReadUserData(String data, int resultCode, int errorCodeDetail) {
                    if(resultCode != 0) {
                        if(reqCallback != null) {
                            Log.info("コールバック 開始");
                            reqCallback.onCallback(resultCode, errorCodeDetail);
                            Log.info("コールバック 終了");
                        }
                        return;
                    }
                    StringBuilder sb = new StringBuilder(data);
                    sb.replace(remStart * 2, remStart * 2 + reqUseData.length(), reqUseData);//置換

                    String prepareUserData = sb.toString();

                    String deviceCommand = CommandGenerator.genWriteTagCommand(tagID, writeStart, writeBlock, prepareUserData, reqAccessPaswd);
                    CommandBean cb = new CommandBean(
                            deviceCommand, CommandBean.CommandType.CommandTypeWriteTagData, reqCallback,
                            CommandBean.CallBackType.CallBackTypeResultCallbackHandler, reqTimeout);
                    if(!currentExecCommandQueue.offer(cb)) {
                        if(reqCallback != null) {
                            Log.info("コールバック 開始");
                            reqCallback.onCallback(106, 0);
                            Log.info("コールバック 終了");
                        }
                    }
                }
            });
        }

        String deviceCommand = CommandGenerator.genWriteTagCommand(tagID, devicePos, deviceBlk, userData, accessPassword);
        CommandBean commandBean = new CommandBean(
                deviceCommand, CommandBean.CommandType.CommandTypeWriteTagData, callback,
                CommandBean.CallBackType.CallBackTypeResultCallbackHandler, timeout);
        if (!inputQueue.offer(commandBean)) {
            Log.error("キュー追加に失敗");
            return Util.resultCodeSetter(106, 0);
        }
        return Util.resultCodeSetter(0, 0);

    }

    /**
     * 指定したTagIDを書き込みます。
     *
     * @param TagID      タグIDの一部または全部をHEXアスキーで指定します。
     * @param DestID    書き込むTagIDをを指定します。
     * @param start     TagIDの書き込み開始位置を指定します。
     * @param timeout   タイムアウトまでの時間長を6000-600000、または-1を指定します。
     * @param password  accessPasswordをHEXアスキーで指定します。
     * @param callback 処理結果を通知するインターフェースです。
     * @return ResultCode(Int型)  <br> <br>
     */
    @Override
    public int writeTagID(String TagID, String DestID,  int start, int timeout, String password, ResultCallback callback) {
        //パラメータチェック
        if(TagID!= null && TagID.length()>0 && !Util.isHexString(TagID)) {
            Log.error("パラメータ sourceIDにHEXアスキー以外の文字が含まれています " + TagID);
            return Util.resultCodeSetter(153, 0);
        }
        if(DestID!= null && DestID.length()>0) {
            if((DestID.length() % 4) != 0) {
                Log.error("パラメータ destIDがワード境界でない " + DestID);
                return Util.resultCodeSetter(153, 1);
            }
            else if(!Util.isHexString(DestID)) {
                Log.error("パラメータ destIDにHEXアスキー以外の文字が含まれています " + DestID);
                return Util.resultCodeSetter(153, 1);
            }
            else if((start % 2) != 0) {
                Log.error("パラメータ startがワード境界でない " + start);
                return Util.resultCodeSetter(153, 2);
            }
        }
        else {
            Log.error("パラメータ destIDが無い");
            return Util.resultCodeSetter(153, 1);
        }

        if(timeout != -1 &&
                (timeout < 6000 || timeout > 600000))
        {
            Log.error("タイムアウトのパラメータ異常 = " + timeout);
            return Util.resultCodeSetter(153, 3);
        }

        if(password != null && password.length()>0 && !Util.isHexString(password)) {
            Log.error("パラメータ passwordにHEXアスキー以外の文字が含まれています ");
            return Util.resultCodeSetter(153, 4);
        }

        String deviceCommand = CommandGenerator.genWriteTagIDCommand(TagID, start, DestID, password);
        CommandBean commandBean = new CommandBean(
                deviceCommand, CommandBean.CommandType.CommandTypeWriteTagID, callback,
                CommandBean.CallBackType.CallBackTypeResultCallbackHandler, timeout);
        if (!inputQueue.offer(commandBean)) {
            Log.error("キュー追加に失敗");
            return Util.resultCodeSetter(106, 0);
        }
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * 指定したTagAccessPasswordを書き込みます。
     *
     * @param TagID      タグIDの一部または全部をHEXアスキーで指定します。
     * @param accessPassword   書き込むaccessPasswordを8桁のHEXアスキーで指定します。
     * @param timeout   タイムアウトまでの時間長を6000-600000、または-1を指定します。
     * @param password oldPasswordを8桁のHEXアスキーで指定します。<br>
     *                 accessPasswordとoldPasswordのどちらかは指定が必要です。
     * @param callback 処理結果を通知するインターフェースです。
     * @return ResultCode(Int型)  <br> <br>
     */
    @Override
    public int writeTagAccessPassword(String TagID,  String accessPassword, int timeout, String password, ResultCallback callback) {
        //パラメータチェック
        if (TagID != null && TagID.length() > 0 && !Util.isHexString(TagID)) {
            Log.error("パラメータ tagIDにHEXアスキー以外の文字が含まれています " + TagID);
            return Util.resultCodeSetter(153, 0);
        }
        if (accessPassword != null && accessPassword.length() > 0) {
            if (accessPassword.length() != 8) {
                Log.error("パラメータ accessPasswordの長さは8固定です " + accessPassword.length());
                return Util.resultCodeSetter(153, 1);
            } else if (accessPassword.replace("0", "").length() == 0) {
                Log.error("パラメータ accessPasswordに全部0は指定できません " + accessPassword);
                return Util.resultCodeSetter(153, 1);
            } else if (!Util.isHexString(accessPassword)) {
                Log.error("パラメータ accessPasswordにHEXアスキー以外が指定されています ");
                return Util.resultCodeSetter(153, 1);
            }
        }
        if (timeout != -1 &&
                (timeout < 6000 || timeout > 600000)) {
            Log.error("タイムアウトのパラメータ異常 = " + timeout);
            return Util.resultCodeSetter(153, 2);
        }
        if (password != null && password.length() > 0) {
            if (password.length() != 8) {
                Log.error("パラメータ oldPasswordの長さは8固定です " + password.length());
                return Util.resultCodeSetter(153, 3);
            } else if (!Util.isHexString(password)) {
                Log.error("パラメータ oldPasswordにHEXアスキー以外が指定されています ");
                return Util.resultCodeSetter(153, 3);
            }
        }
        if (accessPassword != null && accessPassword.length() > 0 &&
                (password == null || password.length() == 0)) {
            //新しくSET
            Log.debug("パスワードを新しくSETする");
        } else if (accessPassword != null && accessPassword.length() > 0 &&
                (password != null && password.length() > 0)) {
            //変更
            Log.debug("パスワードの変更");
        } else if ((accessPassword == null || accessPassword.length() == 0) &&
                (password != null && password.length() > 0)) {
            //削除
            Log.debug("パスワードの削除");
        } else {
            Log.error("accessPasswordまたはoldPasswordのどちらかは設定されている必要があります");
            return Util.resultCodeSetter(153, 11);
        }

        String deviceCommand = CommandGenerator.genWriteTagAccessPasswordCommand(TagID, accessPassword, password);
        CommandBean commandBean = new CommandBean(
                deviceCommand, CommandBean.CommandType.CommandTypeWriteTagAccessPassword, callback,
                CommandBean.CallBackType.CallBackTypeResultCallbackHandler, timeout);
        if (!inputQueue.offer(commandBean)) {
            Log.error("キュー追加に失敗");
            return Util.resultCodeSetter(106, 0);
        }
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * 指定したTagKillPasswordを書き込みます。
     *
     * @param TagID      タグIDの一部または全部をHEXアスキーで指定します。
     * @param killPassword 書き込むKillPasswordを8桁で指定します。<br>
     *                     空の場合はKillPasswordを削除します。
     * @param timeout   タイムアウトまでの時間長を6000-600000、または-1を指定します。
     * @param password accessPasswordを8桁で指定します。
     * @param callback 処理結果を通知するインターフェースです。
     * @return ResultCode(Int型)  <br> <br>
     */
    @Override
    public int writeTagKillPassword(String TagID,  String killPassword, int timeout, String password, ResultCallback callback) {
        //パラメータチェック
        if (TagID != null && TagID.length() > 0 && !Util.isHexString(TagID)) {
            Log.error("パラメータ tagIDにHEXアスキー以外の文字が含まれています " + TagID);
            return Util.resultCodeSetter(153, 0);
        }
        if (killPassword != null && killPassword.length() > 0) {
            if (killPassword.length() != 8) {
                Log.error("パラメータ killPasswordの長さは8固定です " + killPassword.length());
                return Util.resultCodeSetter(153, 1);
            } else if (killPassword.replace("0", "").length() == 0) {
                Log.error("パラメータ killPasswordに全部0は指定できません " + killPassword);
                return Util.resultCodeSetter(153, 1);
            } else if (!Util.isHexString(killPassword)) {
                Log.error("パラメータ killPasswordにHEXアスキー以外が指定されています ");
                return Util.resultCodeSetter(153, 1);
            }
        }
        if (timeout != -1 &&
                (timeout < 6000 || timeout > 600000)) {
            Log.error("タイムアウトのパラメータ異常 = " + timeout);
            return Util.resultCodeSetter(153, 2);
        }
        if (password != null && password.length() > 0) {
            if (password.length() != 8) {
                Log.error("パラメータ accessPasswordの長さは8固定です " + password.length());
                return Util.resultCodeSetter(153, 3);
            } else if (!Util.isHexString(password)) {
                Log.error("パラメータ accessPasswordにHEXアスキー以外が指定されています ");
                return Util.resultCodeSetter(153, 3);
            }
        }
        if (killPassword != null && killPassword.length() > 0) {
            //新しくSET
            Log.debug("Killパスワードを新しくSETする");
        } else {
            //KillPasswordの削除
            Log.debug("Killパスワードの削除");
        }
        if (password != null && password.length() > 0) {
            Log.debug("アクセスパスワードは存在します");
        }

        String deviceCommand = CommandGenerator.genWriteTagKillPasswordCommand(TagID, killPassword, password);
        CommandBean commandBean = new CommandBean(
                deviceCommand, CommandBean.CommandType.CommandTypeWriteTagKillPassword, callback,
                CommandBean.CallBackType.CallBackTypeResultCallbackHandler, timeout);
        if (!inputQueue.offer(commandBean)) {
            Log.error("キュー追加に失敗");
            return Util.resultCodeSetter(106, 0);
        }
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * バッファに溜まっているタグ情報を取得し、バッファをクリアする。
     */
    @Override
    public int takeContinuousTag(Map<String, TagPack> tagList) {
        if (tagList == null) {
            Log.error("パラメータ tagListがnull");
            return Util.resultCodeSetter(153, 0);
        }

        /** タグ無しの判定 */
        if (0 == dataEventBuffar.size()) {
            Log.debug("タグ無しとして応答");
            return Util.resultCodeSetter(152, 0);
        }

        // タグ取得
        tagList.clear();
        synchronized (mLock) {
            tagList.putAll(dataEventBuffar);
            // 更新バッファをクリア
            dataEventBuffar.clear();
        }

        return Util.resultCodeSetter(0, 0);
    }

    /**
     * バッテリー残量取得
     *
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int getBatteryLevel(BatteryLevelCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        String command = CommandGenerator.genGetBatteryLevelCommand();
        CommandBean bean = new CommandBean(command, CommandBean.CommandType.CommandTypeGetBatteryLevel, callback,
                CommandBean.CallBackType.CallBackTypeBatteryLevelCallback, CenterManager.getOptionValue("Timeout"));
        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);

    }

    /**
     * TriggerSwMode取得
     *
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int getTriggerSwMode(final TriggerSwModeCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "GCW", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int resultCode, int commandError) {
                // トリガーモード取得
                int trigMode = (value & 0x30000) >> 16;

                // 0 の場合は 3 として扱う
                if (trigMode == 0) {
                    trigMode = 3;
                }

                // コールバック
                Log.info("コールバック 開始");
                callback.onCallback(trigMode, resultCode, commandError);
                Log.info("コールバック 終了");
            }
        });
    }

    private int configurationRead(boolean isCurrentExecCommandQueue, final String memoryName, ConfigurationReadListener configurationReadListener) {

        String command = CommandGenerator.genConfigurationReadCommand(memoryName);

        CommandBean bean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeReadConfiguration,
                    configurationReadListener,
                CommandBean.CallBackType.CallBackTypeConfigurationRead,
                CenterManager.getOptionValue("Timeout"));

        if (isCurrentExecCommandQueue) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * TriggerSwMode設定
     * @param trigMode トリガーモード
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int setTriggerSwMode(final int trigMode, final ResultCallback callback) {
        // パラメータ範囲チェック
        if (trigMode != 1
                && trigMode != 2
                && trigMode != 3) {
            Log.error("パラメータ trigModeが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "GCW", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int resultCode, int commandError) {
                if (resultCode != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, commandError);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // 変更したいトリガモードを設定 (他のコンフィグは読み出した値のまま)
                int setValue = (value & ~0x30000) | ((trigMode << 16) & 0x30000);

                configurationWrite(true, "GCW", setValue, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration(int resultCode, int commandError) {
                        // コールバック
                        if (callback != null) {
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, commandError);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });
    }

    private int configurationWrite(boolean isCurrentExecCommandQueue, String memoryName, int value, ConfigurationWriteListener listener) {
        String command = CommandGenerator.genConfigurationWriteCommand(memoryName, value);

        CommandBean bean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeWriteConfiguration,
                listener,
                CommandBean.CallBackType.CallBackTypeConfigurationWrite,
                CenterManager.getOptionValue("Timeout"));

        if (isCurrentExecCommandQueue) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }

    private int configurationMultiRead(boolean isCurrentExecCommandQueue, List<String> memoryNames, ConfigurationMultiReadListener configurationMultiReadListener) {
        Log.debug("configurationMultiRead start");

        String command = CommandGenerator.genConfigurationMultiReadCommand(memoryNames);
        CommandBean bean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeMultiReadConfiguration,
                configurationMultiReadListener,
                CommandBean.CallBackType.CallBackTypeConfigurationMultiRead,
                CenterManager.getOptionValue("Timeout"));
        if (isCurrentExecCommandQueue) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueue offer failed");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueue offer failed");
                return Util.resultCodeSetter(106, 0);
            }
        }

        Log.debug("configurationMultiRead end");
        return Util.resultCodeSetter(0, 0);
    }

    private int configurationMultiWrite(boolean isCurrentExecCommandQueue, HashMap<String, Integer> shortConfigs, ConfigurationMultiWriteListener listener) {
        Log.debug("configurationMultiWrite start");

        String command = CommandGenerator.genConfigurationMultiWriteCommand(shortConfigs);

        CommandBean bean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeMultiWriteConfiguration,
                listener,
                CommandBean.CallBackType.CallBackTypeConfigurationMultiWrite,
                CenterManager.getOptionValue("Timeout"));

        if (isCurrentExecCommandQueue) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueue offer failed");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueue offer failed");
                return Util.resultCodeSetter(106, 0);
            }
        }

        Log.debug("configurationMultiWrite end");
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * Power取得
     *
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int getPower(PowerCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "PWR", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int resultCode, int commandError) {
                int powerLevel = value;

                // 128 より大きい値は負の Power 値を表す
                if (powerLevel > 128) {
                    if (powerLevel == 131) {
                       powerLevel = 130;
                    }
                    powerLevel = -(powerLevel - 128);
                }

                // コールバック
                Log.info("コールバック 開始");
                callback.onCallback(powerLevel, resultCode, commandError);
                Log.info("コールバック 終了");
            }
        });
    }

    /**
     * Power設定
     *
     * @param powerLevel Power値
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int setPower(int powerLevel, final ResultCallback callback) {
        // 引数チェック
        if (!checkPowerRange(powerLevel)) {
            Log.error("パラメータ powerLevelが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        if (powerLevel < 0) {
            powerLevel = 128 - powerLevel;
        }

        return configurationWrite(false, "PWR", powerLevel, new ConfigurationWriteListener() {
            @Override
            public void onWriteConfiguration(int resultCode, int commandError) {
                // コールバック
                Log.info("コールバック 開始");
                callback.onCallback(resultCode, commandError);
                Log.info("コールバック 終了");
            }
        });
    }

    /**
     * QValue取得
     *
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int getQValue(final QValueCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "PI1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int resultCode, int commandError) {
                // QValue取得
                int qValue = (value & 0xf0) >> 4;

                // コールバック
                Log.info("コールバック 開始");
                callback.onCallback(qValue, resultCode, commandError);
                Log.info("コールバック 終了");
            }
        });
    }

    /**
     * QValue設定
     *
     * @param qValue Q値
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int setQValue(final int qValue, final ResultCallback callback) {
        if (qValue < 0 || qValue > 15) {
            Log.error("パラメータ qValueが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "PI1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int resultCode, int commandError) {
                if (resultCode != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, commandError);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // 変更したいQValueを設定 (他のコンフィグは読み出した値のまま)
                int setValue = (value & ~0xf0) | ((qValue << 4) & 0xf0);

                configurationWrite(true, "PI1", setValue, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration(int resultCode, int commandError) {
                        // コールバック
                        if (callback != null) {
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, commandError);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });
    }

    /**
     * 周波数取得
     *
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int getFrequency(final FrequencyCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        // 各読み出しで得たチャンネルを集めるリスト
        final ArrayList<Integer> frequencyList = new ArrayList<>();

        return getIndividualFrequency(false, 1, new ConfigurationReadFrequencyListener() {
            @Override
            public void onReadConfigurationFrequency(int frequencyIndex, ArrayList<Integer> channelList, int resultCode, int commandError) {

                if (resultCode != 0) {
                    // コールバック
                    Log.info("コールバック 開始");
                    callback.onCallback(0, null, resultCode, commandError);
                    Log.info("コールバック 終了");
                    return;
                }

                if (channelList != null) {
                    frequencyList.addAll(channelList);
                }

                // 次のループ
                int nextFrequencyIndex = frequencyIndex + 1;
                if (nextFrequencyIndex < 4) {
                    int result = getIndividualFrequency(true, nextFrequencyIndex, this);
                    if (result != 0) {
                        Log.info("コールバック 開始");
                        callback.onCallback(0, null, result, 0);
                        Log.info("コールバック 終了");
                    }
                } else {

                    if (frequencyList.size() == 0) {
                        Log.error("選択が一つもありません。");
                        Log.info("コールバック 開始");
                        callback.onCallback(0, null, 109, 0);
                        Log.info("コールバック 終了");

                    } else if (frequencyList.size() == 1) {
                        // コールバック
                        Log.info("コールバック 開始");
                        callback.onCallback(frequencyList.get(0), null, 0, 0);
                        Log.info("コールバック 終了");

                    } else {
                        // コールバック
                        Log.info("コールバック 開始");
                        callback.onCallback(1001, frequencyList, 0, 0);
                        Log.info("コールバック 終了");
                    }
                }
            }
        });
    }

    private int getIndividualFrequency(boolean isCurrentExecCommandQueue, int frequencyIndex, ConfigurationReadFrequencyListener listener) {
        String command = CommandGenerator.genConfigurationReadFrequencyCommand(frequencyIndex);

        CommandBean bean = new CommandBean(command,
                frequencyIndex,
                CommandBean.CommandType.CommandTypeReadConfigurationForFrequency,
                listener,
                CommandBean.CallBackType.CallBackTypeConfigurationReadForFrequency,
                CenterManager.getOptionValue("Timeout"));

        if (isCurrentExecCommandQueue) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }


    /**
     * 周波数設定
     *
     * @param frequencyChannel チャンネル
     * @param autoFrequencyList　自動周波数リスト
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int setFrequency(int frequencyChannel, ArrayList<Integer> autoFrequencyList, final ResultCallback callback) {
        // パラメータ範囲チェック
        if (frequencyChannel != 1001
                 && (1 > frequencyChannel || frequencyChannel > 6)
                 && (1 > frequencyChannel || frequencyChannel > 18)) {
            Log.error("パラメータfrequencyChannelが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        if (frequencyChannel == 1001) {
            if (autoFrequencyList == null || autoFrequencyList.size() == 0) {
                Log.error("FrequencyChannelTypeAutoの時はautoFrequencyListが必須");
                return Util.resultCodeSetter(153, 1);
            }
            if (autoFrequencyList.size() > 12) {
                Log.error("autoFrequencyListのサイズは12以下でなければならない");
                return Util.resultCodeSetter(153, 1);
            }

            for (Integer ch : autoFrequencyList) {
                Log.debug("ch = " + ch);
                if (1 <= ch && ch <= 4 || 1 <= ch && ch <= 6 || 1 <= ch && ch <= 18) {
                    continue;
                }
                Log.error("autoFrequencyList内の値が範囲外");
                return Util.resultCodeSetter(153, 1);
            }
        }

        // 12チャンネル分のリスト
        final ArrayList<Integer> freqChannelList = new ArrayList<>(12);
        for (int i = 0; i < 12; i++) {
            freqChannelList.add(-1);
        }

        if (frequencyChannel == 1001) {
            for (int i = 0; i < autoFrequencyList.size(); i++) {
                freqChannelList.set(i, autoFrequencyList.get(i));
            }
        } else {
            // 単一周波数指定の場合リストの先頭のみ有効
            freqChannelList.set(0, frequencyChannel);
        }

        // ４チャンネル毎の分割されたコマンドを実行
        return setIndividualFrequency(false, 1, new ArrayList<>(freqChannelList.subList(0, 4)), new ConfigurationWriteFrequencyListener() {
            @Override
            public void onWriteConfigurationFrequency(int frequencyIndex, int resultCode, int commandError) {

                if (resultCode != 0) {
                    // コールバック
                    Log.info("コールバック 開始");
                    callback.onCallback(resultCode, commandError);
                    Log.info("コールバック 終了");
                    return;
                }

                // 次のループ
                int nextFrequencyIndex = frequencyIndex + 1;
                if (nextFrequencyIndex < 4) {
                    int startPos = (nextFrequencyIndex-1) * 4;
                    int endPos = nextFrequencyIndex * 4;
                    ArrayList<Integer> nextList = new ArrayList<>(freqChannelList.subList(startPos, endPos));
                    int result = setIndividualFrequency(true, nextFrequencyIndex, nextList, this);
                    if (result != 0) {
                        Log.info("コールバック 開始");
                        callback.onCallback(result, 0);
                        Log.info("コールバック 終了");
                    }
                } else {
                    // コールバック
                    Log.info("コールバック 開始");
                    callback.onCallback(resultCode, resultCode);
                    Log.info("コールバック 終了");
                }
            }
        });
    }

    private int setIndividualFrequency(boolean isCurrentExecCommandQueue, int frequencyIndex, ArrayList<Integer> channelList, ConfigurationWriteFrequencyListener listener) {
        String command = CommandGenerator.genConfigurationWriteFrequencyCommand(frequencyIndex, channelList);

        CommandBean bean = new CommandBean(command,
                frequencyIndex,
                CommandBean.CommandType.CommandTypeWriteConfigurationForFrequency,
                listener,
                CommandBean.CallBackType.CallBackTypeConfigurationWriteForFrequency,
                CenterManager.getOptionValue("Timeout"));

        if (isCurrentExecCommandQueue) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }



    /**
     * Rssi取得
     * @param callback コールバック
     */
    @Override
    public int getRssi(RssiCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        String command = CommandGenerator.genGetRssiCommand();
        CommandBean bean = new CommandBean(command, CommandBean.CommandType.CommandTypeGetRssi, callback,
                CommandBean.CallBackType.CallBackTypeRssiCallback, CenterManager.getOptionValue("Timeout"));
        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);

    }

    /**
     * RSSI取得拡張関数
     *
     * @param callback コールバック
     */
    @Override
    public int getRssiEx(RssiCallback callback) {
        // param check
        if (callback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(153, 0);
        }

        // UF-3000のときは拡張RSSIのコマンド
        if (isAvailableUF3000()) {
            String command = CommandGenerator.genGetRssiCommandCS2();
            CommandBean bean = new CommandBean(command, CommandBean.CommandType.CommandTypeGetRssiCS2, callback,
                    CommandBean.CallBackType.CallBackTypeRssiCallback, CenterManager.getOptionValue("Timeout"));
            if (!inputQueue.offer(bean)) {
                Log.error("Failed to offer to inputQueue");
                return Util.resultCodeSetter(106, 0);
            }
        // UF-3000以外は拡張前RSSIのコマンド
        } else {
            String command = CommandGenerator.genGetRssiCommand();
            CommandBean bean = new CommandBean(command, CommandBean.CommandType.CommandTypeGetRssi, callback,
                    CommandBean.CallBackType.CallBackTypeRssiCallback, CenterManager.getOptionValue("Timeout"));
            if (!inputQueue.offer(bean)) {
                Log.error("Failed to offer to inputQueue");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }

    @Override
    public int getFirmwareVer(FirmwareVerCallback callback) {

        int ret;

        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            ret = Util.resultCodeSetter(153, 0);
            return ret;
        }

        String commandStr = CommandGenerator.genGetFirmwareVerCommand();

        CommandBean commandBean = new CommandBean(commandStr, CommandBean.CommandType.CommandTypeGetFirmwareVer, callback,
                CommandBean.CallBackType.CallBackTypeFirmwareVerCallback, CenterManager.getOptionValue("Timeout"));
        if (!this.inputQueue.offer(commandBean)) {
            Log.error("inputQueueへのofferに失敗");
            ret = Util.resultCodeSetter(106, 0);
            return ret;
        }

        return Util.resultCodeSetter(0, 0);
    }

    @Override
    public int selectTagEnable(String filter, int offset, int size, ResultCallback callback) {
        Log.debug("selectTagEnable start");
        int rc = 0;

        // 入力パラメータチェック
        if (filter == null || filter.length() == 0) {
            Log.error("パラメタfilterは必須");
            return Util.resultCodeSetter(153, 0);
        }
        if (filter.length() % 2 != 0) {
            Log.error("パラメタfilterが不正。値はバイト単位で指定。");
            return Util.resultCodeSetter(153, 0);
        }
        if (!Util.isHexString(filter)) {
            Log.error("パラメタfilterはHEXアスキー意外の文字列が含まれています");
            return Util.resultCodeSetter(153, 0);
        }
        if (offset > 0xFFFF) {
            Log.error("パラメタoffsetは大きすぎる");
            return Util.resultCodeSetter(153, 1);
        }
        if (size > 0xFF) {
            Log.error("パラメタsizeは大きすぎる");
            return Util.resultCodeSetter(153, 2);
        }

        int byteSize = (int) (size / 8 + ((size % 8 == 0) ? 0 : 1));

        if (filter.length() / 2 < byteSize) {
            Log.error("パラメタfilter長はsizeで指定した長さより小さいです");
            return Util.resultCodeSetter(153, 11);
        }

        ExecutorService exec = this.mSingleExecutorService;
        if (exec == null) {
            String strError = "mSingleExecutorService is null.";
            Log.error("mSingleExecutorService.submit failed:" + strError);
            return Util.resultCodeSetter(106, 0);
        }

        try {
            exec.submit(new Runnable() {
                @Override
                public void run() {
                    int result = 0;
                    boolean bSyncResult = false;
                    Log.debug("[async]selectTagEnable start");

                    // タイムアウト設定取得
                    int timeout = 6000;
                    int timeoutTmp = CenterManager.getOptionValue("Timeout");
                    if (timeoutTmp >= 0) {
                        timeout = timeoutTmp;
                    }
                    // タイムアウト時間を延ばす
                    timeout += 1000;

                    // コールバック重複発生フラグOFF
                    mCallbackOccurred = false;

                    // レジスターS11書き込み
                    int s11RegValue = 0;
                    s11RegValue |= 0x04000000;
                    // dataOffset
                    s11RegValue |= offset << 8;
                    // dataSize
                    s11RegValue |= size;
                    final CountDownLatch countDownLatch1 = new CountDownLatch(1);
                    result = configurationWrite(false, "S11", s11RegValue, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int functionResult, int status) {
                            long latchCount = countDownLatch1.getCount();
                            if (functionResult != 0 && callback != null && latchCount > 0) {
                                // コールバック重複発生フラグON
                                mCallbackOccurred = true;
                            }
                            countDownLatch1.countDown();

                            if (functionResult != 0) {
                                // コマンドキューのクリア
                                currentExecCommandQueue.clear();
                                if (callback != null && latchCount > 0) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(functionResult, status);
                                    Log.info("コールバック 終了");
                                }
                            }
                        }
                    });
                    if (result != 0) {
                        Log.error("configurationWriteに失敗");
                        countDownLatch1.countDown();
                    }

                    try {
                        Log.debug("countDownLatch wait start.");
                        bSyncResult = countDownLatch1.await(timeout, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException e) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }
                    if (!bSyncResult) {
                        Log.error("countDownLatch timeout");
                        countDownLatch1.countDown();
                        result = 112;
                    }
                    // 既にコールバック発生済みの場合は終了
                    if (mCallbackOccurred) {
                        return;
                    }

                    // 処理失敗の場合
                    if (result != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(result, 0);
                            Log.info("callback end");
                        }
                        return;
                    }

                    // レジスタT11書き込み
                    final CountDownLatch countDownLatch2 = new CountDownLatch(1);
                    result = configurationWrite(false, "T11", 0, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int functionResult, int status) {
                            long latchCount = countDownLatch2.getCount();
                            if (functionResult != 0 && callback != null && latchCount > 0) {
                                // コールバック重複発生フラグON
                                mCallbackOccurred = true;
                            }
                            countDownLatch2.countDown();

                            if (functionResult != 0) {
                                // コマンドキューのクリア
                                currentExecCommandQueue.clear();
                                if (callback != null && latchCount > 0) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(functionResult, status);
                                    Log.info("コールバック 終了");
                                }
                            }
                        }
                    });
                    if (result != 0) {
                        countDownLatch2.countDown();
                    }

                    try {
                        Log.debug("countDownLatch wait start.");
                        bSyncResult = countDownLatch2.await(timeout, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException e) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }
                    if (!bSyncResult) {
                        Log.error("countDownLatch timeout");
                        countDownLatch2.countDown();
                        result = 112;
                    }
                    // 既にコールバック発生済みの場合は終了
                    if (mCallbackOccurred) {
                        return;
                    }

                    // 処理失敗の場合
                    if (result != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(result, 0);
                            Log.info("callback end");
                        }
                        return;
                    }

                    // レジスタP20～書き込み
                    int remainSize = size;
                    int tempSize;
                    int idx = 0;
                    int bitStringIdx = 0;
                    do {
                        // 一度の書き込み量を32bit以内に制限
                        tempSize = (remainSize <= 32) ? remainSize : 32;

                        // filterから書き込むByte数を求める
                        int tempRemainder = (tempSize % 8 == 0) ? 0 : 1;
                        int tempByteSize = (int) (tempSize / 8 + tempRemainder);

                        // レジスタ名生成
                        String register = "P" + (idx + 20);

                        // filter→数値変換
                        StringBuilder emptyStr = new StringBuilder("00000000");
                        String bitString = filter.substring(bitStringIdx / 4, bitStringIdx / 4 + tempByteSize * 2);
                        emptyStr.replace(0, tempByteSize * 2, bitString);
                        int value = (int) Long.parseLong(emptyStr.toString(), 16);

                        // 書き込み
                        final CountDownLatch countDownLatch3 = new CountDownLatch(1);
                        result = configurationWrite(false, register, value, new ConfigurationWriteListener() {
                            @Override
                            public void onWriteConfiguration(int functionResult, int status) {
                                long latchCount = countDownLatch3.getCount();
                                if (functionResult != 0 && callback != null && latchCount > 0) {
                                    // コールバック重複発生フラグON
                                    mCallbackOccurred = true;
                                }
                                countDownLatch3.countDown();

                                if (functionResult != 0) {
                                    // コマンドキューのクリア
                                    currentExecCommandQueue.clear();
                                    if (callback != null && latchCount > 0) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback(functionResult, status);
                                        Log.info("コールバック 終了");
                                    }
                                }
                            }
                        });

                        if (result != 0) {
                            Log.error("configurationWriteに失敗");
                            countDownLatch3.countDown();
                        }

                        try {
                            Log.debug("countDownLatch wait start.");
                            bSyncResult = countDownLatch3.await(timeout, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException e) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }
                        if (!bSyncResult) {
                            Log.error("countDownLatch timeout");
                            countDownLatch3.countDown();
                            result = 112;
                        }
                        // 既にコールバック発生済みの場合は終了
                        if (mCallbackOccurred) {
                            return;
                        }

                        // 処理失敗の場合
                        if (result != 0) {
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(result, 0);
                                Log.info("callback end");
                            }
                            return;
                        }

                        remainSize -= tempSize;
                        bitStringIdx += tempSize;
                        idx++;
                    } while (remainSize > 0);

                    // レジスタPI1読み込み
                    final CountDownLatch countDownLatch4 = new CountDownLatch(1);
                    result = configurationRead(false, "PI1", new ConfigurationReadListener() {
                        @Override
                        public void onReadConfiguration(int value, int functionResult, int status) {
                            if (functionResult != 0) {
                                long latchCount = countDownLatch4.getCount();
                                if (callback != null && latchCount > 0) {
                                    // コールバック重複発生フラグON
                                    mCallbackOccurred = true;
                                }
                                countDownLatch4.countDown();
                                // コマンドキューのクリア
                                currentExecCommandQueue.clear();
                                // 上位に通知
                                if (callback != null && latchCount > 0) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(functionResult, status);
                                    Log.info("コールバック 終了");
                                }
                                return;
                            }

                            int pi1RegValue = value;
                            // bit30をonにする
                            pi1RegValue = pi1RegValue | 0x40000000;

                            // レジスタPI1書き込み
                            int resultTmp = configurationWrite(true, "PI1", pi1RegValue, new ConfigurationWriteListener() {
                                @Override
                                public void onWriteConfiguration(int functionResult, int status) {
                                    long latchCount = countDownLatch4.getCount();
                                    if (callback != null && latchCount > 0) {
                                        // コールバック重複発生フラグON
                                        mCallbackOccurred = true;
                                    }
                                    countDownLatch4.countDown();
                                    if (callback != null && latchCount > 0) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback(functionResult, status);
                                        Log.info("コールバック 終了");
                                    }
                                }
                            });
                            if (resultTmp != 0) {
                                long latchCount = countDownLatch4.getCount();
                                if (callback != null && latchCount > 0) {
                                    // コールバック重複発生フラグON
                                    mCallbackOccurred = true;
                                }
                                countDownLatch4.countDown();
                                if (callback != null && latchCount > 0) {
                                    Log.info("callback start");
                                    callback.onCallback(resultTmp, 0);
                                    Log.info("callback end");
                                }
                            }
                        }
                    });
                    if (result != 0) {
                        countDownLatch4.countDown();
                    }

                    try {
                        Log.debug("countDownLatch wait start.");
                        bSyncResult = countDownLatch4.await(2 * timeout, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException e) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }
                    if (!bSyncResult) {
                        Log.error("countDownLatch timeout");
                        countDownLatch4.countDown();
                        result = 112;
                    }
                    // 既にコールバック発生済みの場合は終了
                    if (mCallbackOccurred) {
                        return;
                    }

                    // 処理失敗の場合
                    if (result != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(result, 0);
                            Log.info("callback end");
                        }
                    }

                    Log.debug("[async]selectTagEnable end");
                }
            });
        } catch (RejectedExecutionException e) {
            String msg = e.getMessage();
            Log.error("mSingleExecutorService.submit(reject) failed:" + msg);
            rc = 106;
        }

        Log.debug("selectTagEnable end");
        return Util.resultCodeSetter(rc, 0);
    }

    @Override
    public int selectTagDisable(ResultCallback callback) {
        Log.debug("selectTagDisable start");
        int rc = 0;

        ExecutorService exec = this.mSingleExecutorService;
        if (exec == null) {
            String strError = "mSingleExecutorService is null.";
            Log.error("mSingleExecutorService.submit failed:" + strError);
            return Util.resultCodeSetter(106, 0);
        }

        try {
            exec.submit(new Runnable() {
                @Override
                public void run() {
                    int result = 0;
                    boolean bSyncResult = false;
                    Log.debug("[async]selectTagDisable start");

                    // タイムアウト設定取得
                    int timeout = 6000;
                    int timeoutTmp = CenterManager.getOptionValue("Timeout");
                    if (timeoutTmp >= 0) {
                        timeout = timeoutTmp;
                    }
                    // タイムアウト時間を延ばす
                    timeout += 1000;

                    // コールバック重複発生フラグOFF
                    mCallbackOccurred = false;

                    // レジスタPI1読み込み
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    result = configurationRead(false, "PI1", new ConfigurationReadListener() {
                        @Override
                        public void onReadConfiguration(int value, int functionResult, int status) {
                            if (functionResult != 0) {
                                long latchCount = countDownLatch.getCount();
                                if (callback != null && latchCount > 0) {
                                    // コールバック重複発生フラグON
                                    mCallbackOccurred = true;
                                }
                                countDownLatch.countDown();
                                // 上位に通知
                                if (callback != null && latchCount > 0) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(functionResult, status);
                                    Log.info("コールバック 終了");
                                }
                                return;
                            }

                            int pi1RegValue = value;
                            // bit30をoffにする
                            pi1RegValue = pi1RegValue & 0xBFFFFFFF;

                            // レジスタPI1書き込み
                            int resultTmp = configurationWrite(true, "PI1", pi1RegValue, new ConfigurationWriteListener() {
                                @Override
                                public void onWriteConfiguration(int functionResult, int status) {
                                    long latchCount = countDownLatch.getCount();
                                    if (callback != null && latchCount > 0) {
                                        // コールバック重複発生フラグON
                                        mCallbackOccurred = true;
                                    }
                                    countDownLatch.countDown();
                                    if (callback != null && latchCount > 0) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback(functionResult, status);
                                        Log.info("コールバック 終了");
                                    }
                                }
                            });
                            if (resultTmp != 0) {
                                Log.error("PI1 write failed");
                                long latchCount = countDownLatch.getCount();
                                if (callback != null && latchCount > 0) {
                                    // コールバック重複発生フラグON
                                    mCallbackOccurred = true;
                                }
                                countDownLatch.countDown();
                                if (callback != null && latchCount > 0) {
                                    Log.info("callback start");
                                    callback.onCallback(resultTmp, 0);
                                    Log.info("callback end");
                                }
                            }
                        }
                    });
                    if (result != 0) {
                        Log.error("PI1 read failed");
                        countDownLatch.countDown();
                    }

                    try {
                        Log.debug("countDownLatch wait start.");
                        bSyncResult = countDownLatch.await(2 * timeout, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException e) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }
                    if (!bSyncResult) {
                        Log.error("countDownLatch timeout");
                        countDownLatch.countDown();
                        result = 112;
                    }
                    // 既にコールバック発生済みの場合は終了
                    if (mCallbackOccurred) {
                        return;
                    }

                    // 処理失敗の場合
                    if (result != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(result, 0);
                            Log.info("callback end");
                        }
                    }

                    Log.debug("[async]selectTagDisable end");
                }
            });
        } catch (RejectedExecutionException e) {
            String msg = e.getMessage();
            Log.error("mSingleExecutorService.submit(reject) failed:" + msg);
            rc = 106;
        }

        Log.debug("selectTagDisable end");
        return Util.resultCodeSetter(rc, 0);
    }

    @Override
    public int selectMultipleTagEnable(int indexer, String filter,  int offset, int size, int condition, ResultCallback callback) {

        // 入力パラメータチェック
        int multiFilterEnsure = CenterManager.getOptionValue("MultiFilterEnsure");
        int maxIndexer = calcMaxIndexer(multiFilterEnsure);
        if (indexer < 0 || indexer > maxIndexer) {
            Log.error("パラメタindexerが不正");
            return Util.resultCodeSetter(153, 3);
        }
        if (offset < 0) {
            Log.error("パラメタoffsetが不正");
            return Util.resultCodeSetter(153, 1);
        }
        if (size < 1 || size > multiFilterEnsure) {
            Log.error("パラメタsizeが不正");
            return Util.resultCodeSetter(153, 2);
        }
        if (condition != 0 && condition != 2) {
            Log.error("パラメタconditionが不正");
            return Util.resultCodeSetter(153, 0);
        }
        if (filter == null || filter.length() == 0) {
            Log.error("パラメタfilterは必須");
            return Util.resultCodeSetter(153, 0);
        }
        if (filter.length() % 2 != 0) {
            Log.error("パラメタfilterが不正。値はバイト単位で指定。");
            return Util.resultCodeSetter(153, 0);
        }
        if (!Util.isHexString(filter)) {
            Log.error("パラメタfilterはHEXアスキー以外の文字列が含まれています");
            return Util.resultCodeSetter(153, 0);
        }
        if (offset > 0xFFFF) {
            Log.error("パラメタoffsetは大きすぎる");
            return Util.resultCodeSetter(153, 1);
        }
        if (size > 0xFF) {
            Log.error("パラメタsizeは大きすぎる");
            return Util.resultCodeSetter(153, 2);
        }

        int byteSize = (int) (size / 8 + ((size % 8 == 0) ? 0 : 1));

        if (filter.length() / 2 < byteSize) {
            Log.error("パラメタfilter長はsizeで指定した長さより小さいです");
            return Util.resultCodeSetter(153, 11);
        }

        // UF3000対応かつファームバージョン#00D以降の場合はselectTagMultiProcを呼び出す
        int rc = 0;
        String firmwareVer;
        if (isAvailableUF3000() && (firmwareVer = this.mFirmwareVer) != null && firmwareVer.compareToIgnoreCase("#00D") >= 0) {
            rc = selectTagMultiProc(indexer, filter, offset, size, condition, callback, multiFilterEnsure);
            if (rc != 0) {
                Log.error("selectTagMultiProc failed");
            }
        } else {
            rc = selectTagSingleProc(indexer, filter, offset, size, condition, callback, multiFilterEnsure);
            if (rc != 0) {
                Log.error("selectTagSingleProc failed");
            }
        }
        return Util.resultCodeSetter(rc, 0);
    }

    private int selectTagSingleProc(final int indexer,
                                    final String filter, int offset, int size, int condition,
                                    final ResultCallback callback, final int multiFilterEnsure) {
        Log.debug("selectTagSingleProc start");
        int resultCode = 0;

        if(mSingleExecutorService == null){
            Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
            resultCode = 106;
            return Util.resultCodeSetter(resultCode, 0);
        }

        try{
            mSingleExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    int resultCode = 0;
                    int resultDetail = 0;
                    boolean isTimeout = false;

                    Log.debug("[async]selectTagSingleProc start");
                    int readTimeoutValue = CenterManager.getOptionValue("Timeout");
                    if (readTimeoutValue < 0) {
                        readTimeoutValue = 6000;
                    }
                    readTimeoutValue += 1000;

                    //タイマー当たった際にコールバックが二重実行されないようにするフラグ（コールバックが実行されたときはtrue）
                    //重要：mCalbackOccurredのtrue化はコールバックを更新する箇所でのみ行う。
                    mCallbackOccurred = false;

                    //****** S11〜S81の設定 ********
                    Log.debug("S11～S81 write");
                    int wV = 0x04000000 | (offset << 8) | size;
                    wV |= condition<<24;
                    String writeAddress = "S" + ((indexer + 1)*10 + 1);

                    final CountDownLatch countDownLatchS = new CountDownLatch(1);
                    resultCode = configurationWrite(false, writeAddress, wV, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int resultDetail) {
                            Log.debug("S11～S81 write callback");

                            long count = countDownLatchS.getCount();
                            if(count > 0){
                                //まだカウントダウンされていない場合
                                if(resultCode != 0 && callback != null){
                                    mCallbackOccurred = true;
                                }
                            }

                            countDownLatchS.countDown();

                            if(resultCode != 0 && callback != null && count > 0){
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultDetail);
                                Log.info("callback end");
                                return;
                            }
                        }
                    });

                    if(resultCode != 0){
                        Log.error("S11～S81 write failed");
                        countDownLatchS.countDown();
                    }

                    try {
                        Log.debug("countDownLatch wait start.");
                        isTimeout = countDownLatchS.await(readTimeoutValue, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException ignore) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }

                    if(!isTimeout){
                        Log.error("countDownLatch timeout");
                        countDownLatchS.countDown();
                        resultCode = 112;
                        resultDetail = 0;
                    }

                    if(mCallbackOccurred){
                        //リスナー側でエラーのコールバックを実行済みの場合
                        return;
                    }

                    if(resultCode != 0){
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(resultCode, resultDetail);
                            Log.info("callback end");
                        }
                        return;
                    }

                    //****** T11〜T81の設定 ********
                    Log.debug("T11～T81 write");
                    int wV2 = indexer * multiFilterEnsure;
                    String writeAddress2 = "T" + ((indexer + 1)*10 + 1);

                    final CountDownLatch countDownLatchT = new CountDownLatch(1);
                    resultCode = configurationWrite(false, writeAddress2, wV2, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int resultDetail) {
                            Log.debug("T11～T81 write callback");

                            long count = countDownLatchT.getCount();
                            if(count > 0){
                                //まだカウントダウンされていない場合
                                if(resultCode != 0 && callback != null){
                                    mCallbackOccurred = true;
                                }
                            }

                            countDownLatchT.countDown();

                            if(resultCode != 0 && callback != null && count > 0){
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultDetail);
                                Log.info("callback end");
                                return;
                            }
                        }
                    });

                    if(resultCode != 0){
                        Log.error("T11～T81 write failed");
                        countDownLatchT.countDown();
                    }

                    try {
                        Log.debug("countDownLatch wait start.");
                        isTimeout = countDownLatchT.await(readTimeoutValue, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException ignore) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }

                    if(!isTimeout){
                        Log.error("countDownLatch timeout");
                        countDownLatchT.countDown();
                        resultCode = 112;
                        resultDetail = 0;
                    }

                    if(mCallbackOccurred){
                        //リスナー側でエラーのコールバックを実行済みの場合
                        return;
                    }

                    if(resultCode != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(resultCode, resultDetail);
                            Log.info("callback end");
                        }
                        return;
                    }


                    if(indexer != 0) {
                        // 2個目移行の選択時（タグコンディションの設定後（事後設定））
                        // MSS設定
                        Log.debug("MSS read");
                        final CountDownLatch countDownLatchMss = new CountDownLatch(1);
                        resultCode = configurationRead(false, "MSS", new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int mss, final int resultCode, int resultDetail) {
                                Log.debug("MSS read callback");
                                if(resultCode != 0){
                                    long count = countDownLatchMss.getCount();
                                    if(count > 0) {
                                        //まだカウントダウンされていない場合

                                        if(callback != null) {
                                            mCallbackOccurred = true;
                                        }
                                    }

                                    countDownLatchMss.countDown();

                                    if(callback != null && count > 0) {
                                        Log.info("callback start");
                                        callback.onCallback(resultCode, resultDetail);
                                        Log.info("callback end");
                                    }
                                } else {
                                    //setting bits here
                                    //例）1個目指定の状態で第2選択を指定状態にする場合、0x03に変換
                                    int targetBit = 1 << indexer;
                                    mss |= targetBit;

                                    Log.debug("MSS write");
                                    int writeResultCode = configurationWrite(true, "MSS", mss, new ConfigurationWriteListener() {
                                        @Override
                                        public void onWriteConfiguration(int writeResultCode, int writeResultDetail) {
                                            Log.debug("MSS write callback");

                                            long count = countDownLatchMss.getCount();
                                            if(count > 0){
                                                //まだカウントダウンされていない場合

                                                if(writeResultCode != 0 && callback != null){
                                                    mCallbackOccurred = true;
                                                }
                                            }

                                            countDownLatchMss.countDown();

                                            if(writeResultCode != 0 && callback != null && count > 0){
                                                Log.info("callback start");
                                                callback.onCallback(writeResultCode, writeResultDetail);
                                                Log.info("callback end");
                                                return;
                                            }
                                        }
                                    });

                                    if(writeResultCode != 0){
                                        Log.error("MSS write failed");

                                        long count = countDownLatchMss.getCount();
                                        if(count > 0){
                                            //まだカウントダウンされていない場合

                                            if(writeResultCode != 0 && callback != null){
                                                mCallbackOccurred = true;
                                            }
                                        }

                                        countDownLatchMss.countDown();

                                        if(writeResultCode != 0 && callback != null && count > 0){
                                            Log.info("callback start");
                                            callback.onCallback(writeResultCode, 0);
                                            Log.info("callback end");
                                            return;
                                        }
                                    }
                                }
                            }
                        });

                        if(resultCode != 0){
                            Log.error("MSS setting failed");
                            countDownLatchMss.countDown();
                        }

                        try {
                            Log.debug("countDownLatch wait start.");
                            isTimeout = countDownLatchMss.await(readTimeoutValue * 2, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException ignore) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }

                        if(!isTimeout){
                            Log.error("countDownLatch timeout");
                            countDownLatchMss.countDown();
                            resultCode = 112;
                            resultDetail = 0;
                        }

                        if(mCallbackOccurred){
                            //リスナー側でエラーのコールバックを実行済みの場合
                            return;
                        }

                        if(resultCode != 0){
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultDetail);
                                Log.info("callback end");
                            }
                            return;
                        }

                    }

                    if(indexer != 0) {
                        // MS1-MS8の設定（上書き）
                        String readAddress = "MS" + (indexer + 1);
                        Log.debug("MS1〜MS8 read");
                        final CountDownLatch countDownLatchMs = new CountDownLatch(1);
                        resultCode = configurationRead(false, readAddress, new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int ms, final int resultCode, int resultDetail) {
                                Log.debug("MS1〜MS8 read callback");
                                if(resultCode != 0){
                                    long count = countDownLatchMs.getCount();
                                    if(count > 0) {
                                        //まだカウントダウンされていない場合

                                        if(callback != null) {
                                            mCallbackOccurred = true;
                                        }
                                    }

                                    countDownLatchMs.countDown();

                                    if(callback != null && count > 0) {
                                        Log.info("callback start");
                                        callback.onCallback(resultCode, resultDetail);
                                        Log.info("callback end");
                                    }
                                } else {
                                    ms = ms | (((indexer + 1) << 12) & ~0x0000f000);

                                    Log.debug("MS1〜MS8 write");
                                    int writeResultCode2 = configurationWrite(true, readAddress, ms, new ConfigurationWriteListener() {
                                        @Override
                                        public void onWriteConfiguration(int writeResultCode2, int writeResultDetail2) {
                                            Log.debug("MS1〜MS8 write callback");

                                            long count = countDownLatchMs.getCount();
                                            if(count > 0){
                                                //まだカウントダウンされていない場合

                                                if(writeResultCode2 != 0 && callback != null){
                                                    mCallbackOccurred = true;
                                                }
                                            }

                                            countDownLatchMs.countDown();

                                            if(writeResultCode2 != 0 && callback != null && count > 0){
                                                Log.info("callback start");
                                                callback.onCallback(writeResultCode2, writeResultDetail2);
                                                Log.info("callback end");
                                                return;
                                            }
                                        }
                                    });

                                    if(writeResultCode2 != 0){
                                        mSemaphore.release();

                                        Log.error("MS1〜MS8 write failed");

                                        long count = countDownLatchMs.getCount();
                                        if(count > 0){
                                            //まだカウントダウンされていない場合

                                            if(writeResultCode2 != 0 && callback != null){
                                                mCallbackOccurred = true;
                                            }
                                        }

                                        countDownLatchMs.countDown();

                                        if(writeResultCode2 != 0 && callback != null && count > 0){
                                            Log.info("callback start");
                                            callback.onCallback(writeResultCode2, 0);
                                            Log.info("callback end");
                                            return;
                                        }
                                    }
                                }
                            }
                        });

                        if(resultCode != 0){
                            Log.error("MS1〜MS8 setting failed");
                            countDownLatchMs.countDown();
                        }

                        try {
                            Log.debug("countDownLatch wait start.");
                            isTimeout = countDownLatchMs.await(readTimeoutValue * 2, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException ignore) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }

                        if(!isTimeout){
                            Log.error("countDownLatch timeout");
                            countDownLatchMs.countDown();
                            resultCode = 112;
                            resultDetail = 0;
                        }

                        if(mCallbackOccurred){
                            //リスナー側でエラーのコールバックを実行済みの場合
                            return;
                        }

                        if(resultCode != 0){
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultDetail);
                                Log.info("callback end");
                            }
                            return;
                        }

                    }

                    //PI1-PI8の設定（上書き）
                    String readAddress3 = "PI" + (indexer + 1);
                    Log.debug("PI read start");
                    final CountDownLatch countDownLatchPi = new CountDownLatch(1);
                    resultCode = configurationRead(false, readAddress3, new ConfigurationReadListener() {
                        @Override
                        public void onReadConfiguration(final int pi, final int resultCode, final int resultDetail) {
                            Log.debug("PI read callback");
                            if(resultCode != 0){
                                long count = countDownLatchPi.getCount();
                                if(count > 0) {
                                    //まだカウントダウンされていない場合

                                    if(callback != null) {
                                        mCallbackOccurred = true;
                                    }
                                }

                                countDownLatchPi.countDown();

                                if(callback != null && count > 0) {
                                    Log.info("callback start");
                                    callback.onCallback(resultCode, resultDetail);
                                    Log.info("callback end");
                                }
                            } else {
                                int pV = 0x40000000 | pi;

                                Log.debug("PI write");
                                int writeResultCode3 = configurationWrite(true, readAddress3, pV, new ConfigurationWriteListener() {
                                    @Override
                                    public void onWriteConfiguration(int writeResultCode3, int writeResultDetail3) {
                                        Log.debug("PI write callback");

                                        long count = countDownLatchPi.getCount();
                                        if(count > 0){
                                            //まだカウントダウンされていない場合

                                            if(writeResultCode3 != 0 && callback != null){
                                                mCallbackOccurred = true;
                                            }
                                        }

                                        countDownLatchPi.countDown();

                                        if(writeResultCode3 != 0 && callback != null && count > 0){
                                            Log.info("callback start");
                                            callback.onCallback(writeResultCode3, writeResultDetail3);
                                            Log.info("callback end");
                                            return;
                                        }
                                    }
                                });

                                if(writeResultCode3 != 0){
                                    Log.error("PI write failed");

                                    long count = countDownLatchPi.getCount();
                                    if(count > 0){
                                        //まだカウントダウンされていない場合

                                        if(writeResultCode3 != 0 && callback != null){
                                            mCallbackOccurred = true;
                                        }
                                    }

                                    countDownLatchPi.countDown();

                                    if(writeResultCode3 != 0 && callback != null && count > 0){
                                        Log.info("callback start");
                                        callback.onCallback(writeResultCode3, 0);
                                        Log.info("callback end");
                                        return;
                                    }
                                }
                            }
                        }
                    });

                    if(resultCode != 0){
                        Log.error("PI setting failed");
                        countDownLatchPi.countDown();
                    }

                    try {
                        Log.debug("countDownLatch wait start.");
                        isTimeout = countDownLatchPi.await(readTimeoutValue * 2, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException ignore) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }

                    if(!isTimeout){
                        Log.error("countDownLatch timeout");
                        countDownLatchPi.countDown();
                        resultCode = 112;
                        resultDetail = 0;
                    }

                    if(mCallbackOccurred){
                        //リスナー側でエラーのコールバックを実行済みの場合
                        return;
                    }

                    if(resultCode != 0){
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(resultCode, resultDetail);
                            Log.info("callback end");
                        }
                        return;
                    }

                    //P20～P2Gの設定（追記）
                    int index = 32 + indexer * (multiFilterEnsure/32);
                    int leftFilterPartLen = size;
                    int param2 = 0;
                    do {
                        String ps = null;
                        int writeFilterLen;
                        if(leftFilterPartLen > 32) {
                            writeFilterLen = 32;
                        } else {
                            writeFilterLen = leftFilterPartLen;
                        }
                        int byteLength = writeFilterLen / 8 + (writeFilterLen%8 != 0 ? 1 : 0);

                        if(index != 48) {
                            ps = "P"+String.format("%X", index); //16進IDに変換
                        } else {
                            ps = "P2G"; //48番はG
                        }

                        StringBuilder sb = new StringBuilder("00000000");
                        sb.replace(0,byteLength*2,filter.substring(param2/4,(param2/4)+byteLength*2));
                        int pV3 = (int)Long.parseLong(sb.toString(), 16);

                        Log.debug("P20～P2G write ");
                        final CountDownLatch countDownLatchPData = new CountDownLatch(1);
                        resultCode = configurationWrite(false, ps, pV3, new ConfigurationWriteListener() {
                            @Override
                            public void onWriteConfiguration(int writeResultCode3, int writeResultDetail3) {
                                Log.debug("P20～P2G write callback");

                                long count = countDownLatchPData.getCount();
                                if(count > 0){
                                    //まだカウントダウンされていない場合

                                    if(writeResultCode3 != 0 && callback != null){
                                        mCallbackOccurred = true;
                                    }
                                }

                                countDownLatchPData.countDown();

                                if(writeResultCode3 != 0 && callback != null && count > 0){
                                    Log.info("callback start");
                                    callback.onCallback(writeResultCode3, writeResultDetail3);
                                    Log.info("callback end");
                                    return;
                                }
                            }
                        });

                        if(resultCode != 0){
                            Log.error("P20～P2G write failed");
                            countDownLatchPData.countDown();
                        }

                        try {
                            Log.debug("countDownLatch wait start.");
                            isTimeout = countDownLatchPData.await(readTimeoutValue, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException ignore) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }

                        if(!isTimeout){
                            Log.error("countDownLatch timeout");
                            countDownLatchPData.countDown();
                            resultCode = 112;
                            resultDetail = 0;
                        }


                        if(mCallbackOccurred){
                            //リスナー側でエラーのコールバックを実行済みの場合
                            return;
                        }

                        if(resultCode != 0){
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultDetail);
                                Log.info("callback end");
                            }
                            return;
                        }

                        leftFilterPartLen = leftFilterPartLen - writeFilterLen;
                        param2 = param2 + writeFilterLen;
                        index++;
                    } while(leftFilterPartLen > 0);


                    //最終的な返答の送信
                    if (callback != null) {
                        Log.info("callback start");
                        callback.onCallback(resultCode, resultDetail);
                        Log.info("callback end");
                    }

                    Log.debug("[async]selectTagSingleProc end");
                }
            });
        } catch (RejectedExecutionException e) {
            Log.error("mSingleExecutorService.submit(reject) failed:"+e.getMessage());
            resultCode = 106;
        }

        Log.debug("selectTagSingleProc end");
        return resultCode;
    }

    /**
     * 複数タグ選択の設定を非同期で書き込むメソッド。<br>
     *
     * @param indexer           MCのインデクサ
     * @param filter            フィルタ値(16進文字列)
     * @param offset            フィルタの開始位置
     * @param size              フィルタのビットサイズ
     * @param condition         選択条件
     * @param callback          結果コールバック
     * @param multiFilterEnsure MC毎に確保するフィルタサイズ
     * @return レスポンス
     */
    private int selectTagMultiProc(int indexer, String filter, int offset, int size, int condition,
                                  ResultCallback callback, int multiFilterEnsure) {
        Log.debug("selectTagMultiProc start");
        ExecutorService executorService = this.mSingleExecutorService;
        int result = 106;
        if (executorService == null) {
            Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
            return Util.resultCodeSetter(106, 0);
        }
        try {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    Log.debug("[async]selectTagMultiProc start");

                    // 書き込み完了までの待ち合わせ
                    final CountDownLatch countDownLatch = new CountDownLatch(1);

                    // 読み取るレジスタ
                    List<String> registerList = new ArrayList<>();
                    if (indexer != 0) {
                        registerList.add("MSS");
                        registerList.add("MS" + (indexer + 1));
                    }
                    registerList.add("PI" + (indexer + 1));

                    int readResult = UF2200Device.this.configurationMultiRead(false, registerList,
                            new ConfigurationMultiReadListener() {
                        @Override
                        public void onReadConfiguration(HashMap<String, Integer> registerValueMap, int resultCode,
                                                        int replyType) {
                            Log.debug("read callback");
                            if (resultCode != 0) {
                                long count = countDownLatch.getCount();
                                countDownLatch.countDown();
                                if (callback != null && count > 0L) {
                                    Log.info("callback start");
                                    callback.onCallback(resultCode, replyType);
                                    Log.info("callback end");
                                }
                                return;
                            }
                            if (registerValueMap == null) {
                                long count = countDownLatch.getCount();
                                countDownLatch.countDown();
                                if (callback != null && count > 0L) {
                                    Log.error("configurationMultiRead readValue null");
                                    callback.onCallback(154, 0);
                                }
                                return;
                            }
                            HashMap<String, Integer> writeValueMap = new HashMap<>();
                            if (indexer != 0) {
                                if (!registerValueMap.containsKey("MSS")) {
                                    long count = countDownLatch.getCount();
                                    countDownLatch.countDown();
                                    if (callback != null && count > 0L) {
                                        Log.error("MSS no data");
                                        callback.onCallback(154, 0);
                                    }
                                    return;
                                }
                                // MSSの既値と対象ビットのORを取る
                                writeValueMap.put("MSS", 1 << indexer | registerValueMap.get("MSS").intValue());
                                Log.debug("MS1\u301cMS8 write data");
                                String msKey = "MS" + (indexer + 1);
                                if (!registerValueMap.containsKey(msKey)) {
                                    long count = countDownLatch.getCount();
                                    countDownLatch.countDown();
                                    if (callback != null && count > 0L) {
                                        Log.error(msKey + " no data");
                                        callback.onCallback(154, 0);
                                    }
                                    return;
                                }
                                // ビット12-15にチャンネル番号を設定する
                                writeValueMap.put(msKey,
                                        indexer + 1 << 12 | registerValueMap.get(msKey).intValue() & ~0xf000);
                            }
                            Log.debug("PI1\u301cPI8 write data");
                            String piKey = "PI" + (indexer + 1);
                            if (registerValueMap.containsKey(piKey)) {
                                writeValueMap.put(piKey, registerValueMap.get(piKey).intValue() | 0x40000000);
                                Log.debug("S11\u301cS18 write data");
                                writeValueMap.put("S" + ((indexer + 1) * 10 + 1),
                                        0x4000000 | offset << 8 | size | condition << 24);
                                Log.debug("T11\u301cT18 write data");
                                writeValueMap.put("T" + ((indexer + 1) * 10 + 1), indexer * multiFilterEnsure);
                                Log.debug("P20\u301cP2G write data");

                                // フィルタ値を32ビットずつPレジスタに分けて書き込む
                                int registerNo = indexer * (multiFilterEnsure / 32) + 32;
                                int remainBits = size;
                                int doneBits = 0;
                                do {
                                    int partBits;
                                    if (remainBits > 32) {
                                        partBits = 32;
                                    } else {
                                        partBits = remainBits;
                                    }
                                    int partBytes = partBits / 8 + (partBits % 8 != 0 ? 1 : 0);
                                    // 0x30番目のレジスタはP2Gとなる
                                    String regName = registerNo != 48
                                            ? "P" + String.format("%X", Integer.valueOf(registerNo)) : "P2G";
                                    StringBuilder buff = new StringBuilder("00000000");
                                    int hexStart = doneBits / 4;
                                    int hexLength = partBytes * 2;
                                    buff.replace(0, hexLength, filter.substring(hexStart, hexStart + hexLength));
                                    writeValueMap.put(regName, (int) Long.parseLong(buff.toString(), 16));
                                    remainBits -= partBits;
                                    doneBits += partBits;
                                    registerNo++;
                                } while (remainBits > 0);

                                int writeResult = UF2200Device.this.configurationMultiWrite(true, writeValueMap,
                                        new ConfigurationMultiWriteListener() {
                                    @Override
                                    public void onWriteConfiguration(int result, int replyType) {
                                        Log.debug("write callback");
                                        long count = countDownLatch.getCount();
                                        countDownLatch.countDown();
                                        if (callback != null && count > 0L) {
                                            Log.info("callback start");
                                            callback.onCallback(result, replyType);
                                            Log.info("callback end");
                                        }
                                    }
                                });
                                if (writeResult != 0) {
                                    long count = countDownLatch.getCount();
                                    countDownLatch.countDown();
                                    if (callback != null && count > 0L) {
                                        Log.info("callback start");
                                        callback.onCallback(writeResult, 0);
                                        Log.info("callback end");
                                    }
                                }
                                return;
                            }
                            long count = countDownLatch.getCount();
                            countDownLatch.countDown();
                            if (callback != null && count > 0L) {
                                Log.error(piKey + " no data");
                                callback.onCallback(154, 0);
                            }
                        }
                    });
                    if (readResult != 0) {
                        countDownLatch.countDown();
                    }

                    // タイムアウト値を算出
                    int scanTimeout = CenterManager.getOptionValue("Timeout") * 2;
                    if (scanTimeout < 0) {
                        scanTimeout = 12000;
                    }
                    scanTimeout += 2000;

                    boolean wait = false;
                    try {
                        Log.debug("countDownLatch wait start.");
                        wait = countDownLatch.await(scanTimeout, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException e) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }
                    if (!wait) {
                        Log.error("countDownLatch timeout");
                        readResult = 112;
                        countDownLatch.countDown();
                    }
                    if (readResult != 0 && callback != null) {
                        Log.info("callback start");
                        callback.onCallback(readResult, 0);
                        Log.info("callback end");
                    }
                    Log.debug("[async]selectTagMultiProc end");
                }
            });
            result = 0;
        } catch (RejectedExecutionException ex) {
            Log.error("mSingleExecutorService.submit(reject) failed:" + ex.getMessage());
        }
        Log.debug("selectTagMultiProc end");
        return result;
    }

    /**
     * 複数タグ指定無効化メソッド。
     *
     * @param indexer  MCのインデクサ（0-7）
     * @param callback 結果コールバック
     * @return レスポンス
     */
    @Override
    public int selectMultipleTagDisable(int indexer, ResultCallback callback) {
        Log.debug("selectMultipleTagDisable start");

        // パラメタの範囲外(0-7)
        if (indexer >= 0 && indexer <= 7) {
            ExecutorService executorService = this.mSingleExecutorService;
            int result = 106;
            if (executorService == null) {
                Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
                return Util.resultCodeSetter(106, 0);
            }
            try {
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        Log.debug("[async]selectMultipleTagDisable start");

                        // タイムアウト値
                        int scanTimeout = CenterManager.getOptionValue("Timeout");
                        if (scanTimeout < 0) {
                            scanTimeout = 6000;
                        }
                        scanTimeout += 1000;

                        final CountDownLatch countDownLatch = new CountDownLatch(1);
                        int waitResult = 112;
                        if (indexer != 0) {
                            Log.debug("MSS読込");
                            int nowResult = UF2200Device.this.configurationRead(false, "MSS",
                                    new ConfigurationReadListener() {
                                @Override
                                public void onReadConfiguration(int value, int resultCode, int replyType) {
                                    Log.debug("MSS読込コールバック");
                                    if (resultCode != 0) {
                                        long count = countDownLatch.getCount();
                                        countDownLatch.countDown();
                                        if (callback != null && count > 0L) {
                                            callback.onCallback(resultCode, replyType);
                                        }
                                        return;
                                    }
                                    // 対象チャンネルのビットを落とす
                                    int valueTmp = value & ~(1 << indexer);
                                    Log.debug("MSS書込み");
                                    int writeResult = UF2200Device.this.configurationWrite(true, "MSS", valueTmp,
                                            new ConfigurationWriteListener() {
                                        @Override
                                        public void onWriteConfiguration(int result, int replyType) {
                                            Log.debug("MSS書込みコールバック");
                                            long count = countDownLatch.getCount();
                                            countDownLatch.countDown();
                                            if (callback != null && count > 0L) {
                                                callback.onCallback(result, replyType);
                                            }
                                        }
                                    });
                                    if (writeResult != 0) {
                                        long count = countDownLatch.getCount();
                                        countDownLatch.countDown();
                                        if (callback != null && count > 0L) {
                                            callback.onCallback(writeResult, 0);
                                        }
                                    }
                                }
                            });
                            if (nowResult != 0) {
                                countDownLatch.countDown();
                            }
                            boolean waitRegs = false;
                            try {
                                Log.debug("countDownLatch wait start.");
                                waitRegs = countDownLatch.await(scanTimeout * 2, TimeUnit.MILLISECONDS);
                                Log.debug("countDownLatch wait end.");
                            } catch (InterruptedException e) {
                                Log.error("Exception caught while countDownLatch waiting.");
                            }
                            if (!waitRegs) {
                                Log.error("countDownLatch timeout");
                                countDownLatch.countDown();
                            } else {
                                waitResult = nowResult;
                            }
                            if (waitResult != 0) {
                                if (callback != null) {
                                    Log.info("callback start");
                                    callback.onCallback(waitResult, 0);
                                    Log.info("callback end");
                                }
                                return;
                            }
                        } else {
                            Log.debug("MS1読込");
                            int nowResult = UF2200Device.this.configurationRead(false, "MS1",
                                    new ConfigurationReadListener() {
                                @Override
                                public void onReadConfiguration(int value, int resultCode, int replyType) {
                                    Log.debug("MS1読込コールバック");
                                    if (resultCode != 0) {
                                        long count = countDownLatch.getCount();
                                        countDownLatch.countDown();
                                        if (callback != null && count > 0L) {
                                            Log.info("コールバック 開始");
                                            callback.onCallback(resultCode, replyType);
                                            Log.info("コールバック 終了");
                                        }
                                        return;
                                    }
                                    // ビット12-15がチャンネル番号、0の場合はチャンネル1とみなす
                                    if (value != 0) {
                                        int channelNo = (value & 0xf000) >> 12;
                                        int target = channelNo == 0 ? 1 : channelNo;
                                        UF2200Device.this.mTarget = "PI" + target;
                                    } else {
                                        UF2200Device.this.mTarget = "PI1";
                                    }
                                    Log.debug("PI読込");
                                    int readResult = UF2200Device.this.configurationRead(false,
                                            UF2200Device.this.mTarget, new ConfigurationReadListener() {
                                        @Override
                                        public void onReadConfiguration(int value, int resultCode, int replyType) {
                                            Log.debug("PI読込コールバック ");
                                            if (resultCode != 0) {
                                                long count = countDownLatch.getCount();
                                                countDownLatch.countDown();
                                                if (callback != null && count > 0L) {
                                                    Log.info("コールバック 開始");
                                                    callback.onCallback(resultCode, replyType);
                                                    Log.info("コールバック 終了");
                                                }
                                                return;
                                            }
                                            Log.debug("PI書込");
                                            // ビット30を落とす
                                            int writeResult = UF2200Device.this.configurationWrite(true,
                                                    UF2200Device.this.mTarget, value & 0xbfffffff,
                                                    new ConfigurationWriteListener() {
                                                @Override
                                                public void onWriteConfiguration(int result, int replyType) {
                                                    Log.debug("PI書込コールバック ");
                                                    long count = countDownLatch.getCount();
                                                    countDownLatch.countDown();
                                                    if (callback != null && count > 0L) {
                                                        Log.info("コールバック 開始");
                                                        callback.onCallback(result, replyType);
                                                        Log.info("コールバック 終了");
                                                    }
                                                }
                                            });
                                            if (writeResult != 0) {
                                                long count = countDownLatch.getCount();
                                                countDownLatch.countDown();
                                                if (callback != null && count > 0L) {
                                                    callback.onCallback(writeResult, 0);
                                                }
                                            }
                                        }
                                    });
                                    if (readResult != 0) {
                                        long count = countDownLatch.getCount();
                                        countDownLatch.countDown();
                                        if (callback != null && count > 0L) {
                                            callback.onCallback(readResult, 0);
                                        }
                                    }
                                }
                            });
                            if (nowResult != 0) {
                                countDownLatch.countDown();
                            }
                            boolean waitRegs = false;
                            try {
                                Log.debug("countDownLatch wait start.");
                                waitRegs = countDownLatch.await(scanTimeout * 3, TimeUnit.MILLISECONDS);
                                Log.debug("countDownLatch wait end.");
                            } catch (InterruptedException e) {
                                Log.error("Exception caught while countDownLatch waiting.");
                            }
                            if (!waitRegs) {
                                Log.error("countDownLatch timeout");
                                countDownLatch.countDown();
                            } else {
                                waitResult = nowResult;
                            }
                            if (waitResult != 0) {
                                if (callback != null) {
                                    Log.info("callback start");
                                    callback.onCallback(waitResult, 0);
                                    Log.info("callback end");
                                }
                                return;
                            }
                        }
                        Log.debug("[async]selectMultipleTagDisable end");
                    }
                });
                result = 0;
            } catch (RejectedExecutionException ex) {
                Log.error("mSingleExecutorService.submit(reject) failed:" + ex.getMessage());
            }
            Log.debug("selectMultipleTagDisable end");
            return Util.resultCodeSetter(result, 0);
        }
        Log.error("パラメタindexerが不正");
        return Util.resultCodeSetter(153, 0);
    }

    /**
     * 複数タグ指定解除。
     *
     * @param callback 非同期応答を受け取るコールバック用インタフェース
     * @return レスポンス
     */
    @Override
    public int selectMultipleTagAllDisable(ResultCallback callback) {
        Log.debug("selectMultipleTagAllDisable start");
        ExecutorService executorService = this.mSingleExecutorService;
        int result = 106;
        if (executorService == null) {
            Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
            return Util.resultCodeSetter(106, 0);
        }
        try {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    Log.debug("[async]selectMultipleTagAllDisable start");

                    // タイムアウト値
                    int scanTimeout = CenterManager.getOptionValue("Timeout");
                    // タイムアウト値が取得できなかった場合の値
                    if (scanTimeout < 0) {
                        scanTimeout = 6000;
                    }
                    // 応答待ちのマージンをとる
                    scanTimeout += 1000;

                    Log.debug("MS1レジスタ読込");
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    int nowResult = UF2200Device.this.configurationRead(false, "MS1",
                            new ConfigurationReadListener() {
                        @Override
                        public void onReadConfiguration(int value, int resultCode, int replyType) {
                            Log.debug("MS1レジスタ読込コールバック");
                            if (resultCode != 0) {
                                long count = countDownLatch.getCount();
                                countDownLatch.countDown();
                                if (callback != null && count > 0L) {
                                    callback.onCallback(resultCode, replyType);
                                }
                                return;
                            }
                            // ビット12-15がチャンネル番号、0の場合はチャンネル1とみなす
                            if (value != 0) {
                                int channelNo = (value & 0xf000) >> 12;
                                int target = channelNo == 0 ? 1 : channelNo;
                                UF2200Device.this.mTarget = "PI" + target;
                            } else {
                                UF2200Device.this.mTarget = "PI1";
                            }
                            Log.debug("PIレジスタ読込");
                            int readResult = UF2200Device.this.configurationRead(false, UF2200Device.this.mTarget,
                                    new ConfigurationReadListener() {
                                @Override
                                public void onReadConfiguration(int value, int resultCode, int replyType) {
                                    Log.debug("PIレジスタ読込コールバック");
                                    if (resultCode != 0) {
                                        long count = countDownLatch.getCount();
                                        countDownLatch.countDown();
                                        if (callback != null && count > 0L) {
                                            callback.onCallback(resultCode, replyType);
                                        }
                                        return;
                                    }
                                    Log.debug("PIレジスタ書込み");
                                    // ビット30を落とす、成功時は続けてMSSを書き込む
                                    int writeResult = UF2200Device.this.configurationWrite(true,
                                            UF2200Device.this.mTarget, value & 0xbfffffff,
                                            new ConfigurationWriteListener() {
                                        @Override
                                        public void onWriteConfiguration(int result, int replyType) {
                                            if (result != 0) {
                                                long count = countDownLatch.getCount();
                                                countDownLatch.countDown();
                                                if (callback != null && count > 0L) {
                                                    callback.onCallback(result, replyType);
                                                }
                                            }
                                        }
                                    });
                                    if (writeResult != 0) {
                                        long count = countDownLatch.getCount();
                                        countDownLatch.countDown();
                                        if (callback != null && count > 0L) {
                                            callback.onCallback(writeResult, 0);
                                        }
                                        return;
                                    }
                                    Log.debug("MSSレジスタ書込み");
                                    int writeResult2 = UF2200Device.this.configurationWrite(true, "MSS", 1,
                                            new ConfigurationWriteListener() {
                                        @Override
                                        public void onWriteConfiguration(int result, int replyType) {
                                            Log.debug("MSSレジスタ書込みコールバック");
                                            long count = countDownLatch.getCount();
                                            countDownLatch.countDown();
                                            if (callback != null && count > 0L) {
                                                callback.onCallback(result, replyType);
                                            }
                                        }
                                    });
                                    if (writeResult2 != 0) {
                                        long count = countDownLatch.getCount();
                                        countDownLatch.countDown();
                                        if (callback != null && count > 0L) {
                                            callback.onCallback(writeResult2, 0);
                                        }
                                    }
                                }
                            });
                            if (readResult != 0) {
                                long count = countDownLatch.getCount();
                                countDownLatch.countDown();
                                if (callback != null && count > 0L) {
                                    callback.onCallback(readResult, 0);
                                }
                            }
                        }
                    });
                    if (nowResult != 0) {
                        countDownLatch.countDown();
                    }

                    // countDownLatchでスレッドを待機
                    boolean waitRegs = false;
                    try {
                        Log.debug("countDownLatch wait start.");
                        waitRegs = countDownLatch.await(scanTimeout * 3, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException e) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }
                    if (!waitRegs) {
                        Log.error("countDownLatch timeout");
                        nowResult = 112;
                        countDownLatch.countDown();
                    }
                    if (nowResult != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(nowResult, 0);
                            Log.info("callback end");
                        }
                        return;
                    }
                    Log.debug("[async]selectMultipleTagAllDisable end");
                }
            });
            result = 0;
        } catch (RejectedExecutionException ex) {
            Log.error("mSingleExecutorService.submit(reject) failed:" + ex.getMessage());
        }
        Log.debug("selectMultipleTagAllDisable end");
        return Util.resultCodeSetter(result, 0);
    }


    /**
     * フィルタ情報の取得処理
     *
     * @param indexer      要求フィルタNo
     * @param callback     コールバック
     * @return 処理結果
     */
    @Override
    public int getFilterInfo(final int indexer, final FilterInfoCallback callback) {

        Log.debug("getFilterInfo start");
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        // indexer範囲チェック(0-7)
        if (!((indexer >= 0) && (indexer <= 7))) {
            Log.error("パラメータindexerが不正");
            return Util.resultCodeSetter(153, 0);
        }

        int resultCode = 106;

        // 非同期実行
        if (mSingleExecutorService == null) {
            Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
            return Util.resultCodeSetter(106, 0);
        } else {
            try {
                mSingleExecutorService.submit(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.debug("[async]getFilterInfo start");

                            readMSSVal = 0;
                            readMSVal = 0;
                            readPVal = 0;
                            readOffsetVal = 0;
                            readMaskOffsetVal = 0;
                            readSizeVal = 0;
                            readFilterSetVal = 0;
                            dataOffsetVal = 0;
                            adjustData = false;
                            putSize = 0;
                            putByteSize = 0;
                            offset = 0;
                            filterAll = "";
                            filterDisable = false;
                            int timeOut = CenterManager.getOptionValue("Timeout") + 3000;

                            // MSS読み込み
                            if (indexer != 0) {
                                mSemaphore = new Semaphore(0);
                                iRtn = configurationRead(false, "MSS", new ConfigurationReadListener() {
                                    @Override
                                    public void onReadConfiguration(int val, int result, int resultCodeExtended) {
                                        if (result != 0) {
                                            Log.info("コールバック 開始");
                                            callback.onCallback("", 0, 0, 0, result, resultCodeExtended);
                                            Log.info("コールバック 終了");
                                            iRtn = result;
                                            mSemaphore.release();
                                            return;
                                        }

                                        readMSSVal = ((val & (1 << indexer)) >> indexer);
                                        if (readMSSVal != 1) {
                                            Log.info("MS" + (indexer + 1) + "無効");
                                            Log.info("コールバック 開始");
                                            callback.onCallback("", 0, 0, 0, result, resultCodeExtended);
                                            Log.info("コールバック 終了");
                                            filterDisable = true;
                                            mSemaphore.release();
                                            return;
                                        }
                                        mSemaphore.release();
                                    }
                                });

                                if (iRtn != 0) {
                                    mSemaphore.release();
                                }

                                try {
                                    if (!mSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
                                        Log.debug("mSemaphore.tryAcquire returns false");
                                    }
                                } catch (InterruptedException e) {
                                    Log.error(e.getMessage());
                                }

                                if (iRtn != 0) {
                                    Util.resultCodeSetter(iRtn, 0);
                                    return;
                                }
                                if (filterDisable) {
                                    Util.resultCodeSetter(iRtn, 0);
                                    return;
                                }
                            }

                            // MS読み込み
                            String targetMS = "MS" + (indexer+1);
                            mSemaphore = new Semaphore(0);
                            iRtn = configurationRead(false, targetMS, new ConfigurationReadListener() {
                                @Override
                                public void onReadConfiguration(int val, int result, int resultCodeExtended) {
                                    if (result != 0) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback("", 0, 0, 0, result, resultCodeExtended);
                                        Log.info("コールバック 終了");
                                        iRtn = result;
                                        mSemaphore.release();
                                        return;
                                    }

                                    readMSVal = (val >> 12);
                                    mSemaphore.release();
                                }
                            });

                            if (iRtn != 0) {
                                mSemaphore.release();
                                Log.info("callback start");
                                callback.onCallback("", 0, 0, 0, iRtn, 0);
                                Log.info("callback end");
                                return;
                            }

                            try {
                                if (!mSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
                                    Log.debug("mSemaphore.tryAcquire returns false");
                                }
                            } catch (InterruptedException e) {
                                Log.error(e.getMessage());
                            }

                            if (iRtn != 0) {
                                Util.resultCodeSetter(iRtn, 0);
                                return;
                            }

                            // P読み込み
                            String targetP;
                            if (readMSVal != 0) {
                                targetP = "PI" + readMSVal;
                            } else {
                                targetP = "PI1";
                            }
                            mSemaphore = new Semaphore(0);
                            iRtn = configurationRead(false, targetP, new ConfigurationReadListener() {
                                @Override
                                public void onReadConfiguration(int val, int result, int resultCodeExtended) {
                                    if (result != 0) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback("", 0, 0, 0, result, resultCodeExtended);
                                        Log.info("コールバック 終了");
                                        iRtn = result;
                                        mSemaphore.release();
                                        return;
                                    }

                                    readPVal = ((val & 0x40000000) >> 30);
                                    if (readPVal != 1) {
                                        Log.info(targetP + "フィルタ機能無効");
                                        Log.info("コールバック 開始");
                                        callback.onCallback("", 0, 0, 0, result, resultCodeExtended);
                                        Log.info("コールバック 終了");
                                        filterDisable = true;
                                        mSemaphore.release();
                                        return;
                                    }
                                    mSemaphore.release();
                                }
                            });

                            if (iRtn != 0) {
                                mSemaphore.release();
                            }

                            try {
                                if (!mSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
                                    Log.debug("mSemaphore.tryAcquire returns false");
                                }
                            } catch (InterruptedException e) {
                                Log.error(e.getMessage());
                            }

                            if (iRtn != 0) {
                                Util.resultCodeSetter(iRtn, 0);
                                return;
                            }
                            if (filterDisable) {
                                Util.resultCodeSetter(iRtn, 0);
                                return;
                            }


                            // S読み込み
                            String targetS;
                            if (readMSVal != 0) {
                                targetS = "S" + (readMSVal * 10 + 1);
                            } else {
                                targetS = "S11";
                            }
                            mSemaphore = new Semaphore(0);
                            iRtn = configurationRead(false, targetS, new ConfigurationReadListener() {
                                @Override
                                public void onReadConfiguration(int val, int result, int resultCodeExtended) {
                                    if (result != 0) {
                                        Log.info("コールバック 開始");
                                        callback.onCallback("", 0, 0, 0, result, resultCodeExtended);
                                        Log.info("コールバック 終了");
                                        iRtn = result;
                                        mSemaphore.release();
                                        return;
                                    }
                                    readFilterSetVal = ((val & 0x80000000) >> 31);
                                    readOffsetVal = (((val & 0x4000000) >> 26));
                                    readMaskOffsetVal = ((val & 0x00FFFF00) >> 8);
                                    readSizeVal = (val & 0x000000FF);
                                    condition = ((val & 0x2000000) >> 24);

                                    if (readFilterSetVal != 0) {
                                        Log.info(targetS + "選択無効");
                                        Log.info("コールバック 開始");
                                        callback.onCallback("", 0, 0, 0, result, resultCodeExtended);
                                        Log.info("コールバック 終了");
                                        filterDisable = true;
                                        mSemaphore.release();
                                        return;
                                    }
                                    mSemaphore.release();
                                }
                            });

                            if (iRtn != 0) {
                                mSemaphore.release();
                            }

                            try {
                                if (!mSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
                                    Log.debug("mSemaphore.tryAcquire returns false");
                                }
                            } catch (InterruptedException e) {
                                Log.error(e.getMessage());
                            }

                            if (iRtn != 0) {
                                Util.resultCodeSetter(iRtn, 0);
                                return;
                            }
                            if (filterDisable) {
                                Util.resultCodeSetter(iRtn, 0);
                                return;
                            }

                            // T読み込み
                            if (readOffsetVal != 0) {
                                String targetT;
                                if (readMSVal != 0) {
                                    targetT = "T" + (readMSVal * 10 + 1);
                                } else {
                                    targetT = "T11";
                                }
                                mSemaphore = new Semaphore(0);
                                iRtn = configurationRead(false, targetT, new ConfigurationReadListener() {
                                    @Override
                                    public void onReadConfiguration(int val, int result, int resultCodeExtended) {
                                        if (result != 0) {
                                            Log.info("コールバック 開始");
                                            callback.onCallback("", 0, 0, 0, result, resultCodeExtended);
                                            Log.info("コールバック 終了");
                                            iRtn = result;
                                            mSemaphore.release();
                                            return;
                                        }
                                        dataOffsetVal = (val & 0x00FFFFFF);
                                        mSemaphore.release();
                                    }
                                });

                                if (iRtn != 0) {
                                    mSemaphore.release();
                                    Log.info("callback start");
                                    callback.onCallback("", 0, 0, 0, iRtn, 0);
                                    Log.info("callback end");
                                    return;
                                }

                                try {
                                    if (!mSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
                                        Log.debug("mSemaphore.tryAcquire returns false");
                                    }
                                } catch (InterruptedException e) {
                                    Log.error(e.getMessage());
                                }

                                if (iRtn != 0) {
                                    Util.resultCodeSetter(iRtn, 0);
                                    return;
                                }
                            }

                            // データ解析
                            int addr = 0;
                            int paraLen = 0;
                            if (readOffsetVal == 0) {
                                addr = (readMaskOffsetVal / 32 + 32);
                                if ((readMaskOffsetVal % 32) == 0) {
                                    paraLen = readSizeVal;
                                    adjustData = false;
                                } else {
                                    offset = (readMaskOffsetVal % 32);
                                    paraLen = readSizeVal + offset;
                                    adjustData = true;
                                    bitshift = true;
                                }
                            } else {
                                addr = (dataOffsetVal / 32 + 32);
                                if ((dataOffsetVal % 32) == 0) {
                                    paraLen = readSizeVal;
                                    adjustData = false;
                                } else {
                                    offset = (dataOffsetVal % 32);
                                    paraLen = readSizeVal + offset;
                                    adjustData = true;
                                    bitshift = true;
                                }
                            }

                            while (true) {
                                if (paraLen > 32) {
                                    putSize = 32;
                                } else {
                                    putSize = paraLen;
                                }
                                putByteSize = putSize / 8 + (((putSize % 8) != 0) ? 1 : 0);

                                if (addr > 48) {
                                    Log.info("callback start");
                                    callback.onCallback("", 0, 0, 0, 153, 0);
                                    Log.info("callback end");
                                    return;
                                }

                                String targetAddr = "P" + String.format("%X", addr);

                                mSemaphore = new Semaphore(0);
                                iRtn = configurationRead(false, targetAddr, new ConfigurationReadListener() {
                                    @Override
                                    public void onReadConfiguration(int val, int result, int resultCodeExtended) {
                                        if (result != 0) {
                                            Log.info("コールバック 開始");
                                            callback.onCallback("", 0, 0, 0, result, resultCodeExtended);
                                            Log.info("コールバック 終了");
                                            iRtn = result;
                                            mSemaphore.release();
                                            return;
                                        }
                                        StringBuffer strTemp = new StringBuffer();
                                        String strval;

                                        if (adjustData == true) {
                                            adjustData = false;
                                            int calc = 32 - offset;
                                            int calcByte = calc / 8 + ((calc % 8 != 0) ? 1 : 0);

                                            for (int i = 0; i < calcByte; i++) {
                                                strTemp.append("00");
                                            }
                                            String strInit = strTemp.toString();

                                            String targetVal = String.format("%08X", (val & ((1 << (32 - offset)) - 1)));
                                            strval = targetVal.substring(calcByte * 2, strInit.length() + (calcByte * 2));

                                            StringBuilder outputVal = new StringBuilder(strInit);
                                            outputVal.replace(0, strInit.length(), strval);
                                            strval = outputVal.toString();

                                        } else {
                                            for (int i = 0; i < putByteSize; i++) {
                                                strTemp.append("00");
                                            }
                                            String strInit = strTemp.toString();

                                            strval = String.format("%08X", (val & GetBitAnd(putSize)));
                                            strval = strval.substring(0, strInit.length());

                                            StringBuilder outputVal = new StringBuilder(strInit);
                                            outputVal.replace(0, strInit.length(), strval);
                                            strval = outputVal.toString();
                                        }

                                        if (bitshift == true) {
                                            int iCal = Integer.parseInt(strval, 16) << offset;
                                            strval = String.format("%X", iCal);

                                            if (!filterAll.equals("")) {
                                                String target = filterAll.substring(filterAll.length() - 1);
                                                strTemp = new StringBuffer();
                                                strTemp.append(target);

                                                for (int i = 0; i < strval.length() - 1; i++) {
                                                    strTemp.append("0");
                                                }

                                                iCal += Integer.parseInt(strTemp.toString(), 16);
                                                filterAll = filterAll.substring(0, filterAll.length() - 1);
                                            }

                                            strval = String.format("%X", iCal);
                                        }

                                        filterAll += strval;

                                        mSemaphore.release();
                                    }
                                });

                                if (iRtn != 0) {
                                    mSemaphore.release();
                                    Log.info("callback start");
                                    callback.onCallback("", 0, 0, 0, iRtn, 0);
                                    Log.info("callback end");
                                    return;
                                }

                                try {
                                    if (!mSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
                                        Log.debug("mSemaphore.tryAcquire returns false");
                                    }
                                } catch (InterruptedException e) {
                                    Log.error(e.getMessage());
                                }

                                if (iRtn != 0) {
                                    Util.resultCodeSetter(iRtn, 0);
                                    return;
                                }

                                paraLen -= putSize;
                                addr += 1;

                                if (paraLen <= 0) {
                                    if ((filterAll.length() % 2 != 0) && (bitshift == true)) {
                                        filterAll += "0";
                                    }

                                    String filterVal = filterAll;
                                    Log.info("コールバック 開始");
                                    Log.debug("filterVal=" + filterVal + "readMaskOffsetVal=" + readMaskOffsetVal + "readSizeVal=" + readSizeVal + "condition=" + condition);
                                    callback.onCallback(filterVal, readMaskOffsetVal, readSizeVal, condition, 0, 0);
                                    Log.info("コールバック 終了");
                                    Log.debug("[async]getFilterInfo end");
                                    return;
                                }
                            }
                        }
                    }
                );
                resultCode = 0;
            } catch (RejectedExecutionException e) {
                Log.error("mSingleExecutorService.submit(reject) failed:" + e.getMessage());
            }

            Log.debug("getFilterInfo end");
            return Util.resultCodeSetter(resultCode, 0);
        }
    }

    /**
     * 最大読み取り要求フィルターNoを算出する。
     * @param bottomLine 最低限必要なバイト数
     * @return 上位側フィルターNo
     */
    private int calcMaxIndexer(int bottomLine) {
        int indexer = ((540+4) / bottomLine) - 1;
        if (indexer > 7) {
            indexer = 7;
        }
        return indexer;
    }

    /**
     * 省エネ設定の取得
     * @param callback コールバック
     * @return 結果コード
     */
    @Override
    public int getSavingEnergy(SavingEnergyCallback callback) {
        // アプリに渡すcallbackがnullではないかのチェック
        if (callback == null) {
            // nullだった場合（パラメータ例外）、戻り値にエラーコードをセット
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        // RFIDコンフィギュレーションコマンド読み込みを行う
        return configurationRead(false, "GCW", new ConfigurationReadListener(){
            @Override
            public void onReadConfiguration(int configurationData, int result, int detailCode) {
                // 読み込みが失敗(タイムアウト,ハンドルしていない異常コマンド受心)した場合
                if(result !=  0){
                    Log.info("コールバック 開始");
                    callback.onCallback(0,result,detailCode);
                    Log.info("コールバック 終了");
                }
                else {
                    // RFIDコンフィギュレーションコマンド結果内から省エネ設定情報を取り出す
                    Log.info("コールバック 開始");
                    callback.onCallback((configurationData & 1), result, detailCode);
                    Log.info("コールバック 終了");
                }
            }
        });
    }

    /**
     * 省エネ設定の読み込み・書き込みを順序立てて行う
     * @param energy 省エネ設定
     * @param callback コールバック
     */
    @Override
    public int setSavingEnergy(final int energy, final ResultCallback callback) {
        // パラメータ値の範囲内チェック
        if (energy != 0 && energy != 1) {
            Log.error("パラメータ energyが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        // RFIDコンフィギュレーションコマンド読み込みを行う
        return configurationRead(false,"GCW"  ,new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int configurationData, int result, int detailCode) {
                // 読み込みが失敗(タイムアウト,ハンドルしていない異常コマンド受心)した場合
                if(result !=  0){
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(result, detailCode);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // RFIDコンフィギュレーションコマンド結果内に省エネ設定情報を設定する
                configurationData &= ~(1); // 省エネ設定ビットクリア
                configurationData |= energy & 1; // 省エネ設定ビットセット

                // RFIDコンフィギュレーションコマンド書き込みを行う
                configurationWrite(true, "GCW"  , configurationData, new ConfigurationWriteListener(){
                    @Override
                    public void onWriteConfiguration(int result, int detailCode){
                        if (callback != null){
                            Log.info("コールバック 開始");
                            callback.onCallback(result, detailCode);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });
    }

    @Override
    public int saveMemory(final ResultCallback callback) {
        CommandBean bean;

        bean = new CommandBean(
                CommandGenerator.genSaveMemoryCommand(),
                CommandBean.CommandType.CommandTypeSaveMemory,
                callback,
                CommandBean.CallBackType.CallBackTypeResultCallbackHandler,
                CenterManager.getOptionValue("Timeout"));

        if (!inputQueue.offer(bean)){
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(106,0);
        }
        return Util.resultCodeSetter(0,0);
    }

    /**
     * メモリマップの設定・レポートフラグの設定を順序立てて行う
     * @param reportSuppleType 応答強制フラグ
     * @param callback コールバック
     */
    @Override
    public int setReportSuppliment(final int reportSuppleType, final ResultCallback callback) {
        // パラメータ値の範囲内チェック
        if (reportSuppleType != 0 && reportSuppleType != 1) {
            Log.error("パラメータ reportSuppleTypeの設定異常");
            return Util.resultCodeSetter(153,0);
        }

        String writeData = "00000000";
        if (reportSuppleType == 1){
            writeData = "00000002";
        }

        writeMemory(false,"SW0",writeData,
                new WriteMemoryListener(){
                    @Override
                    public void onWriteMemory(int result,int detailCode){
                        // 書き込みが失敗(タイムアウト,ハンドルしていない異常コマンド受心)した場合
                        if (result !=  0){
                            Log.info("コールバック 開始");
                            callback.onCallback(result,detailCode);
                            Log.info("コールバック 終了");
                        } else {
                            int rptFlg = 0;
                            if (reportSuppleType == 1){
                                rptFlg = 1;
                            }
                            configurationWrite(true, "FRC", rptFlg,
                                    new ConfigurationWriteListener(){
                                        @Override
                                        public void onWriteConfiguration(int result,int detailCode) {
                                            Log.info("コールバック 開始");
                                            callback.onCallback(result,detailCode);
                                            Log.info("コールバック 終了");
                                        }
                                    }
                            );
                        }
                    }
                }
        );
        return 0;
    }

    /**
     * 指定したアドレスに対してメモリの書き込みコマンドを送信するためのキューイングを行う
     * @param immediateData 優先コマンドキューに入れるならtrue ユーザー発行コマンドキューに入れるならfalse
     * @param offset アドレス
     * @param data 書き込むデータ
     * @param listener リスナ
     * @return エラーコード
     */
    private int writeMemory(boolean immediateData, String offset, String data, WriteMemoryListener listener) {
        String command = CommandGenerator.genWriteMemoryCommand(offset,data);

        CommandBean bean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeWriteMemory,
                listener,
                CommandBean.CallBackType.CallBackTypeWriteMemory,
                CenterManager.getOptionValue("Timeout"));
        if (immediateData) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106,0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106,0);
            }
        }
        return Util.resultCodeSetter(0,0);
    }


    /**
     * 指定したアドレスに対してメモリの読み出しコマンドを送信するためのキューイングを行う
     * データはlistenerのコールバックとして返される
     * @param immediateData 優先コマンドキューに積むならtrue
     * @param offset アドレス
     * @param listener リスナ
     * @return エラーコード
     */
    private int readMemory(boolean immediateData, String offset, ReadMemoryListener listener) {
        String command = CommandGenerator.genReadMemoryCommand(offset);
        CommandBean bean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeReadMemory,
                listener,
                CommandBean.CallBackType.CallBackTypeReadMemory,
                CenterManager.getOptionValue("Timeout"));

        if (immediateData) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106,0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106,0);
            }
        }
        return Util.resultCodeSetter(0,0);
    }


    @Override
    public int setSessionID(final int sessionID, final ResultCallback callback) {
        if ((sessionID > 3) || (sessionID < 0)){
            Log.error("パラメータ sessionIDは0以上3以下");
            return Util.resultCodeSetter(153,0);
        }

        return configurationRead(false,"PI1",  new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int configurationData, int result, int detailCode) {
                // 読み込みが失敗(タイムアウト,ハンドルしていない異常コマンド受心)した場合
                if(result !=  0){
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(result, detailCode);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // RFIDコンフィギュレーションコマンド結果内にセッション設定情報を設定する
                configurationData &= ~(3); // セッション設定ビットクリア
                configurationData |= sessionID & (3); // セッション設定ビットセット

                // RFIDコンフィギュレーションコマンド書き込みを行う
                configurationWrite(true, "PI1", configurationData, new ConfigurationWriteListener(){
                    @Override
                    public void onWriteConfiguration(int result,int detailCode) {
                        if (callback != null) {
                            Log.info("コールバック 開始");
                            callback.onCallback(result, detailCode);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });
    }

    @Override
    public int getSessionID(final SessionIDCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153,0);
        }

        return configurationRead(false, "PI1", new ConfigurationReadListener(){
            @Override
            public void onReadConfiguration(int configurationData, int result, int detailCode){
                    // RFIDコンフィギュレーションコマンド結果内からセッション設定情報を取り出す
                    Log.info("コールバック 開始");
                    callback.onCallback((configurationData & 3), result, detailCode);
                    Log.info("コールバック 終了");
            }
        });
    }


    @Override
    public int getCarrierSenseLevel(final RssiCallback callback) {
        // アプリに渡すcallbackがnullではないかのチェック
        if (callback == null) {
            // nullだった場合（パラメータ例外）、戻り値にエラーコードをセット
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        String command = CommandGenerator.genGetCarrierSenseLevelCommand();
        CommandBean bean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeGetCarrierSenseLevel,
                callback,
                CommandBean.CallBackType.CallBackTypeRssiCallback,
                CenterManager.getOptionValue("Timeout"));

        // inputQueueに積む
        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(106, 0);
        }
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * DataEvent用のデータがあったらコールバックを呼び出す
     */
    @Override
    public void fireDataEvntIfNeed()
    {
        new Thread(new Runnable(){
            @Override
            public void run(){
                fireDataEvntIfNeedCore();
            }
        }).start();
    }

    public void fireDataEvntIfNeedCore(){
        synchronized (mLock) {
            if (dataEventBuffar.size() > 0) {
                if (dataEventHandler != null) {
                    RfidProperty.setDataEventEnabled(false);
                    // ハンドラの参照保持用の変数にコピーをして、オリジナルをクリア
                    HashMap<String, TagPack> readTags = new HashMap<>(dataEventBuffar);
                    Log.info("コールバック 開始");
                    dataEventHandler.onEvent(readTags);
                    Log.info("コールバック 終了");
                }
                dataEventBuffar.clear();
            }
        }
    }

    /**
     * 指定された監視間隔でトリガー状態の定期取得を行う。
     * @param interval 監視間隔[ms]
     * @param handler 監視ハンドラ
     * @param errorhandler エラー通知ハンドラ
     * @return 結果コード
     */
    @Override
    public int startMonitoringTriggerSwState(int interval, TriggerEventHandler handler, ErrorEventHandler errorhandler){

        synchronized (mTriggerLock) {
            Log.info("startMonitoringTriggerSwState start");

            if (monitoringTriggerSwStateMode) {
                Log.error("既にトリガ状態の監視中");
                return Util.resultCodeSetter(113, 0);
            }

            monitoringTriggerSwStateMode = true;

            monitoringTriggerSwStateTimer = new Timer();
            monitoringTriggerSwStateTask = new MonitoringTriggerSwStateTask(handler, errorhandler);
            monitoringTriggerSwStateTimer.schedule(monitoringTriggerSwStateTask,0,interval);

            Log.debug("監視間隔設定" + interval);
            Log.info("startMonitoringTriggerSwState end");
            return Util.resultCodeSetter(0, 0);
        }
    }

    /**
     * startMonitoringTriggerSwState(タグ読み取りトリガ押下状態の定時取得)を終了する
     * @param callback コールバック
     */
    @Override
    public void stopMonitoringTriggerSwState(EndCallback callback){
        synchronized (mTriggerLock) {
            Log.info("stopMonitoringTriggerSwState start");

            if (monitoringTriggerSwStateMode) {
                monitoringTriggerSwTaskCancel();
                int inputQueueSize = inputQueue.size();

                for (int i = 0; i < inputQueueSize; i++) {
                    if (inputQueue.peek().getCommandType() == CommandBean.CommandType.CommandTypeStartMonitoringTriggerSwState) {
                        inputQueue.poll();
                    }
                }
            }

            // 正常系CallBack
            Log.info("コールバック 開始");
            callback.onCallback();
            Log.info("コールバック 終了");
            Log.info("stopMonitoringTriggerSwState end");
        }
    }

    /**
     * 指定したアドレスに対してユーザーメモリーの読み込みコマンドを送信するためのキューイングを行う
     * データはlistenerのコールバックとして返される
     * @param immediateData 優先コマンドキューに積むならtrue
     * @param bank メモリバンク
     * @param wordOffset WORDアドレス
     * @param wordSize WORDサイズ
     * @param sameNumberRetryCount 再試行回数
     * @param timeout タイムアウト
     * @param listener リスナ
     * @return エラーコード
     */
    private int readTagDataEx(boolean immediateData, int bank ,String wordOffset, int wordSize, int sameNumberRetryCount,int timeout, final ReadUserDataListener listener) {
        Log.debug("readTagUserData start.");

        String command = CommandGenerator.genReadDataTagExCommand(bank,wordOffset,wordSize,sameNumberRetryCount);
        CommandBean bean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeReadDataTagEx,
                listener,
                CommandBean.CallBackType.CallBackTypeReadUserData,
                timeout);

        if (immediateData) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(106,0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("キュー追加に失敗");
                return Util.resultCodeSetter(106,0);
            }
        }

        return Util.resultCodeSetter(0,0);
    }

    /**
     * バーコード読取音の設定情報を取り出す
     */
    private void getReadBarcodeConfig(Context context) {

        HashMap<String, String> barcodeOption = new HashMap<>();

        // リソースから値を取得する
        if (getSdkOptions(barcodeOption) != 0) {

            m_soundfile1 = "default1.mp3";
            m_soundfile2 = "default2.mp3";
            m_soundmode = Integer.parseInt("0");
        }
        else {
            m_soundfile1 = barcodeOption.get("SoundFile1");
            m_soundfile2 = barcodeOption.get("SoundFile2");

            try {
                m_soundmode = Integer.parseInt(barcodeOption.get("SoundMode"));
            } catch (Exception e) {
                //失敗したら0設定
                m_soundmode = Integer.parseInt("0");
            }

            if ((0 != m_soundmode) && (1 != m_soundmode) && (2 != m_soundmode)) {
                //失敗ハンドリング
                m_soundmode = Integer.parseInt("0");
            }
        }

        setBarcodeReadSoundFile(context);

    }

    /**
     * バーコード読取音ファイルの設定状態を見る
     * 無ければ作成する
     */
    private void setBarcodeReadSoundFile(Context context){

        String tmp_path;
        String tmp_path2;
        String folder_path;

        //設定情報取得
        tmp_path = mStoragePath + "/TEC/SDK/settings.txt";

        File file = new File(tmp_path);

        //フォルダ
        folder_path = mStoragePath + "/TEC/SDK/";
        File folder = new File(folder_path);

        if ((!folder.exists()) && (!folder.mkdirs())) {
            if (folder.exists() == false) {
                Log.error("バーコード読取音設定情報ファイル格納場所のディレクトリがない");
                return;
            }
        }

        //存在しないなら作成するだけ
        if (!file.exists()) {
            Log.error("バーコード読取音設定ファイルが無い");
            createBarcodeSoundSettingFIle(tmp_path);
        }

        //音ファイルを持っているかチェック
        tmp_path = mStoragePath + "/TEC/sound/" + m_soundfile1;
        tmp_path2 = mStoragePath + "/TEC/sound/" + m_soundfile2;

        file = new File(tmp_path);
        File file2 = new File(tmp_path2);
        if ((!file.exists()) || (!file2.exists())) {
            Log.error("設定したバーコード読取音ファイルが無い");
            tmp_path = mStoragePath + "/TEC/sound/" + "default1.mp3";
            tmp_path2 = mStoragePath + "/TEC/sound/" + "default2.mp3";

            // リソースからコピーする。
            file = new File(tmp_path);
            if (!file.exists()) {
                Log.error("バーコード読取音デフォルトファイルがない");
                createBarcodeSoundFIle(file, "default1", context);
            }

            file2 = new File(tmp_path2);
            if (!file2.exists()) {
                Log.error("バーコード読取音デフォルトファイルがない");
                createBarcodeSoundFIle(file2, "default2", context);
            }

            m_soundfile1 = "default1.mp3";
            m_soundfile2 = "default2.mp3";
            m_soundmode = Integer.parseInt("0");
        }
    }

    /**
     * バーコード読取音ファイル作成
     * リソースから指定ファイルへコピーする
     */
    private void createBarcodeSoundFIle(File file, String resource, Context context) {

        InputStream input = null;
        OutputStream output = null;

        try {
            String filepath = mStoragePath + "/TEC/sound/";
            File folder = new File(filepath);
            if ((!folder.exists()) && (!folder.mkdirs())) {
                if (folder.exists() == false) {
                    Log.error("バーコード読取音デフォルト格納場所のディレクトリがない");
                    return;
                }
            }

            if(context != null) {
                int id = context.getResources().getIdentifier(resource, "raw", context.getPackageName());
                input = context.getResources().openRawResource(id);
            }
            else
            {
                Log.error("コンテキストがnullの時はバーコード読取音ファイルコピーできない");
                return;
            }
            output = new FileOutputStream(file);

            byte[] buf = new byte[1024 * 4];
            for (;;) {
                int len = input.read(buf);
                if (-1 == len) {
                    break;
                }

                output.write(buf, 0, len);
            }
            input.close();
            output.close();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	// サウンド設定ファイルにデフォルト設定を追記する
	private void createBarcodeSoundSettingFIle(String guidancePath) {
		FileOutputStream  fileOut = null;
		OutputStreamWriter oSWriterOut = null;
		BufferedWriter bw = null;
		try {
			// ファイル出力流作成
			fileOut  = new FileOutputStream(guidancePath, true);
			// OutputStreamReader作成
			oSWriterOut = new OutputStreamWriter(fileOut, "UTF-8");
			// BufferedWriter作成
			bw = new BufferedWriter(oSWriterOut);

			bw.write("SoundFile1,default1.mp3" + "\n" + "SoundFile2,default2.mp3" + "\n" + "SoundMode,0");

			bw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (oSWriterOut != null) {
				try {
					oSWriterOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}	

	@Override
	public int startReadBarcode(ReadBarcodeCallback callback, Context context) {

		synchronized (mLock) {
			Log.info("startReadBarcode start");

			//パラメータチェック
			if (callback == null) {
				String errorDetail = "パラメータ callbackが無い";
				Log.error(errorDetail);
				return Util.resultCodeSetter(153, 0);
			}
			// すでに実行中かチェック
			if (m_isStopReadBarcode == false) {
				String errorDetail = "既にバーコード継続リード実行中";
				Log.error(errorDetail);
				return Util.resultCodeSetter(151, 1);
			}
			// RFIDがで継続リード開始中はエラー
			if (RfidProperty.isContinuousReadMode() ) {
				String errorDetail = "既に継続リード実行中";
				Log.error(errorDetail);
				return Util.resultCodeSetter(151, 0);
			}
			// RFID電波出力自動調整中はエラーとする
			if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() || modeChangingFlag == true) {
				String errorDetail = "電波出力自動調整連続読取モード中";
				Log.error(errorDetail);
				return Util.resultCodeSetter(151, 3);
			}
			
			getReadBarcodeConfig(context);
			preBarcodeData = "";
			m_isStopReadBarcode = false;
			m_ReadBarcodeCallback = callback;
			Log.info("startReadBarcode Timer start");
			(new Timer()).schedule(new ContinuousReadBarcode(), 1L);
			Log.info("startReadBarcode Timer end");
			Log.info("startReadBarcode end");
			return Util.resultCodeSetter(0, 0);
		}
	}

	public int ReadBarcode(ReadBarcodeCallback callback)
	{
		Log.info("ReadBarcode start");

		//パラメータチェック
		if (callback == null) {
			String errorDetail = "パラメータ callbackが無い";
			Log.error(errorDetail);
			return Util.resultCodeSetter(153, 0);
		}

		//コマンド生成とキューイング
		String command = CommandGenerator.genStartReadBarcodeCommand();
		CommandBean commandBean = new CommandBean(command, CommandBean.CommandType.CommandTypeStartReadBarcode, callback, CommandBean.CallBackType.CallBackTypeStartReadBarcodeCallback, -1);
		//入力キューにコマンドを登録
		if(!inputQueue.offer(commandBean)){
			String errorDetail = "inputQueueへのofferに失敗";
			Log.error(errorDetail);
			return Util.resultCodeSetter(106, 0);
		}


		Log.info("ReadBarcode end");
		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int stopReadBarcode(ReadBarcodeCallback callback)
	{
		synchronized (mLock) {
			Log.info("stopReadBarcode start");
				//パラメータチェック
			if (callback == null) {
				String errorDetail = "パラメータ callbackが無い";
				Log.error(errorDetail);
				return Util.resultCodeSetter(153, 0);
			}
			//実行中かチェック
			if (m_isStopReadBarcode){
				String errorDetail = "バーコード連続読取モードではありません";
				Log.error(errorDetail);
				return Util.resultCodeSetter(106, 1);
			}
			m_isStopReadBarcode = true;
				//キューの中身は全部破棄
			inputQueue.clear();
			if (bluetoothConnection != null) {
					bluetoothConnection.abort();
			}
				//コマンド生成とキューイング
			String command = CommandGenerator.genStopReadBarcodeCommand();
				CommandBean commandBean = new CommandBean(command, CommandBean.CommandType.CommandTypeStopReadBarcode, callback, CommandBean.CallBackType.CallBackTypeStopReadBarcodeCallback, CenterManager.getOptionValue("Timeout"));
				//入力キューにコマンドを登録
			if(!inputQueue.offer(commandBean)){
				String errorDetail = "inputQueueへのofferに失敗";
				Log.error(errorDetail);
				return Util.resultCodeSetter(106, 0);
			}

			Log.info("stopReadBarcode end");
			return Util.resultCodeSetter(0, 0);
		}
	}

	@Override
	public int getTriggerSwModeBarcode(final TriggerSwModeCallback callback) {
		//パラメータチェック
		if (callback == null) {
			String errorDetail = "パラメータ callbackが無い";
			Log.error(errorDetail);
			return Util.resultCodeSetter(153, 0);
		}
		
		return configurationReadBarcode(false, "GCW", new ConfigurationReadListener() {
			@Override
			public void onReadConfiguration(int statusInformationFlags, int resultCode, int detailCode) {
				// トリガースイッチモードはビット18-19に格納されている
				int triggersw = (statusInformationFlags & 0xc0000) >> 18;
				if (triggersw == 0) {
					triggersw = 3;
				}
				Log.info("コールバック 開始");
				callback.onCallback(triggersw, resultCode, detailCode);
				Log.info("コールバック 終了");
			}
			
		});
	}

	private int configurationReadBarcode(boolean isCurrent, String condition, ConfigurationReadListener listener) {
		String command = CommandGenerator.genConfigurationReadCommand(condition);
		CommandBean commandBean = new CommandBean(
				command,
				CommandBean.CommandType.CommandTypeReadConfiguration,
				listener,
				CommandBean.CallBackType.CallBackTypeConfigurationRead,
				CenterManager.getOptionValue("Timeout"));
		
		if (isCurrent) {
			if (!currentExecCommandQueue.offer(commandBean)) {
				String errorDetail = "currentExecCommandQueueへのofferに失敗";
				Log.error(errorDetail);
				return Util.resultCodeSetter(106, 0);
			}
		} else {
			if (!inputQueue.offer(commandBean)) {
				String errorDetail = "inputQueueへのofferに失敗";
				Log.error(errorDetail);
				return Util.resultCodeSetter(106, 0);
			}
		}
		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int setTriggerSwModeBarcode(final int trigMode, final ResultCallback callback) {
		//パラメータチェック
		if (trigMode != 1 && trigMode != 2 && trigMode != 3) {
			String errorDetail = "パラメータ trigModeが範囲外";
			Log.error(errorDetail);
			return Util.resultCodeSetter(153, 0);
		}
		synchronized (mLock) {
			if (m_isStopReadBarcode == false) {
				String errorDetail = "既にバーコード継続リード実行中";
				Log.error(errorDetail);
				return Util.resultCodeSetter(151, 0);
			}
		}
		
		return configurationReadBarcode(false, "GCW", new ConfigurationReadListener() {
			@Override
			public void onReadConfiguration(int statusInformationFlags, int resultCode, int detailCode) {
				if (resultCode != 0) {
					// エラーなのでコールバックで返す
					if (callback != null) {
						Log.info("コールバック 開始");
						callback.onCallback(resultCode, detailCode);
						Log.info("コールバック 終了");
					}
					return;
				}
				
				// トリガースイッチモードのビット(18-19)のみを書き換える
				int sw_mode_bits = trigMode << 18;
				statusInformationFlags = (statusInformationFlags & ~0xc0000) | (0xc0000 & sw_mode_bits);
				configurationWriteBarcode(true, "GCW",
						statusInformationFlags, new ConfigurationWriteListener() {
							@Override
							public void onWriteConfiguration(int resultCode, int detailCode) {
								if (callback != null) {
									Log.info("コールバック 開始");
									callback.onCallback(resultCode, detailCode);
									Log.info("コールバック 終了");
								}
							}
				});
			}
		});
	}
	
	private int configurationWriteBarcode(boolean isCurrent, String condition, int statusInformationFlags, ConfigurationWriteListener listener) {
		String command = CommandGenerator.genConfigurationWriteCommand(condition, statusInformationFlags);
		CommandBean commandBean = new CommandBean(
				command,
				CommandBean.CommandType.CommandTypeWriteConfiguration,
				listener,
				CommandBean.CallBackType.CallBackTypeConfigurationWrite,
				CenterManager.getOptionValue("Timeout"));
		if (isCurrent) {
			if (!currentExecCommandQueue.offer(commandBean)) {
				String errorDetail = "currentExecCommandQueueへのofferに失敗";
				Log.error(errorDetail);
				return Util.resultCodeSetter(106, 0);
			}
		} else {
			if (!inputQueue.offer(commandBean)) {
				String errorDetail = "inputQueueへのofferに失敗";
				Log.error(errorDetail);
				return Util.resultCodeSetter(106, 0);
			}
		}
		return Util.resultCodeSetter(0, 0);
	}
	

	@Override
	public int getSdkOptions(HashMap<String, String> sdkoptions) {
		int ret = 501;
		BufferedReader bufferedReader = null;
		InputStreamReader inputStreamReader = null;
		FileInputStream mFin = null;

		Log.info("getSdkOptions() enter");
		HashMap<String, String> hashmap = new HashMap<String, String>();
		if (sdkoptions == null) {
			Log.error("sdkoptionsがnull");
			Log.info("getSdkOptions() leave");
			return Util.resultCodeSetter(153, 0);
		}

		// 設定ファイルがあるかチェック。無ければ終了
		String settingPath = mStoragePath + "/TEC/SDK/settings.txt";
		File file = new File(settingPath);
		if (!file.exists()) {
			String errorDetail = "SDK用設定ファイルがない："+settingPath;
			Log.error(errorDetail);
			Log.info("getSdkOptions() leave");
			return Util.resultCodeSetter(501, 0);
		}

		// 標準キーHashMap作成
		HashMap<String, String> defaultHashMap = new HashMap<String, String>();
		createDefaultHashMap(defaultHashMap);
		String read_data;
		try {
			mFin = new FileInputStream(file);
			inputStreamReader = new InputStreamReader(mFin, "UTF-8");
			bufferedReader = new BufferedReader(inputStreamReader);

			// 設定ファイルを全件読み込む
			while(bufferedReader.ready()) {
				read_data = bufferedReader.readLine();
				if (read_data == null) {
					continue;
				}
				// 標準キーHashMapのキーに一致したら読み込んで保持
				for (Map.Entry<String, String> entry: defaultHashMap.entrySet()) {
					String strkey = entry.getKey();
					Log.debug("key  " + strkey);

					// strkeyを含む行を設定値として保存
					if (read_data.indexOf(strkey + ",") != -1) {
						String value = read_data.substring(
								read_data.indexOf(strkey + ",") + (strkey + ",").length());
						Log.debug("value" + value);
						hashmap.put(strkey, value);
						break;
					}
				}
			}
			if (defaultHashMap.size() != hashmap.size()) {
				String errorDetail = "必要使用可能キー数：" + defaultHashMap.size() + " 使用可能キー指定数：" + hashmap.size();
				Log.error(errorDetail);
				Log.info("getSdkOptions() leave");
				return Util.resultCodeSetter(501, 0);
			}

			for (Map.Entry<String, String> entry: hashmap.entrySet()) {
				sdkoptions.put(entry.getKey(), entry.getValue());
			}

			ret = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.error(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.error(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.error(e.getMessage());
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (mFin != null) {
					mFin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Log.info("getSdkOptions() leave ret:" + ret);
		return Util.resultCodeSetter(ret, 0);
	}

    /** sdkオプション設定値の初期値を設定する */
    private void createDefaultHashMap(HashMap<String, String> map) {
        if (map != null) {
            map.put("SoundFile1", "default1.mp3");
            map.put("SoundFile2", "default2.mp3");
            map.put("SoundMode", "0");
        }
    }

    /** SDKオプションを設定ファイルに書き込む */
    @Override
    public int setSdkOptions(HashMap<String, String> sdkoptions) {
        Log.info("setSdkOptions() enter");

        ArrayList<String> lines = new ArrayList<String>();
        HashMap<String, String> map = new HashMap<String, String>();

        if (sdkoptions ==null){
            Log.error("sdkoptionsがnull");
            Log.info("getSdkOptions() leave");
            return Util.resultCodeSetter(153, 0);
        }
        BufferedReader reader =null;
        InputStreamReader isReader = null;
        FileInputStream fisStream = null;
        File sdkOptionFile = new File(mStoragePath + "/TEC/SDK/settings.txt");
        createDefaultHashMap(map);
        // クローズ失敗の有無
        boolean closeFailed = false;

        // ファイル存在チェック
        if (sdkOptionFile.exists()) {
            // ファイルの読み込み
            try {
                fisStream = new FileInputStream(sdkOptionFile);
                isReader = new InputStreamReader(fisStream, "UTF-8");
                reader = new BufferedReader(isReader);
                while(reader.ready()){
                    String line = reader.readLine();
                    //キーに続く値を取り出す
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        String parameter = entry.getKey()+",";
                        if (line.indexOf(parameter) != -1){
                            String value = line.substring(line.indexOf(parameter) + parameter.length());
                            Log.debug("value"+value);
                            map.put(entry.getKey(), value);
                            break;
                        }
                    };
                    lines.add(line);
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage());
                return Util.resultCodeSetter(502, 0);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage());
                return Util.resultCodeSetter(502, 0);
            } catch(IOException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage());
                return Util.resultCodeSetter(502, 0);
            } finally {
                try {
                    if(reader != null)reader.close();
                    if(isReader != null)isReader.close();
                    if(fisStream != null)fisStream.close();

                } catch (IOException ex) {
                    ex.printStackTrace();
                    Log.error(ex.getMessage());
                    closeFailed = true;
                }
            }
            if (closeFailed) {
                return Util.resultCodeSetter(502, 0);
            }
        } else {
            lines.add("SoundFile1,"+map.get("SoundFile1"));
            lines.add("SoundFile2,"+map.get("SoundFile2"));
            lines.add("SoundMode,"+map.get("SoundMode"));
        }

        //書き込み値を設定
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String value = sdkoptions.get(entry.getKey());
            if (value != null) {
                map.put(entry.getKey(), value);
            }
        };
        FileOutputStream fosStream = null;
        OutputStreamWriter osWriter = null;
        BufferedWriter writer = null;

        // ファイルの書き込み
        try {
            fosStream = new FileOutputStream(sdkOptionFile);
            osWriter = new OutputStreamWriter(fosStream, "UTF-8");
            writer = new BufferedWriter(osWriter);

            for(String line : lines){
                //キーに一致する行を設定値で置き換える
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String parameter = entry.getKey()+",";
                    if (line.indexOf(parameter) != -1){
                        line = parameter + entry.getValue();
                        break;
                    }
                };
                writer.write( line + "\n" );
                writer.flush();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.error(ex.getMessage());
            return Util.resultCodeSetter(502, 0);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            Log.error(ex.getMessage());
            return Util.resultCodeSetter(502, 0);
        } catch(IOException ex) {
            ex.printStackTrace();
            Log.error(ex.getMessage());
            return Util.resultCodeSetter(502, 0);
        } finally {
            try {
                if(writer != null)writer.close();
                if(osWriter != null)osWriter.close();
                if(fosStream != null)fosStream.close();

            } catch (IOException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage());
                closeFailed = true;
            }
        }
        if (closeFailed) {
            return Util.resultCodeSetter(502, 0);
        }
        return Util.resultCodeSetter(0, 0);
    }

    /** タグ読み取りモードを取得する */
    @Override
    public int getTagReadMode(final TagReadModeCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }
        return configurationRead(false, "PP1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int result, int tid) {
                int tagSpeed = (value & 0x00000700) >> 8;
                int millerSubCarrier = (value & 0x00030000) >> 16;
                Log.info("コールバック 開始");
                callback.onCallback(tagSpeed, millerSubCarrier, result, tid);
                Log.info("コールバック 終了");
            }
        });
    }

    @Override
    public int setTagReadMode(final int tagSpeed, final int millerSubCarrier, final ResultCallback callback) {
        if (checkTagReadMode(tagSpeed) == false) {
            Log.error("tagSpeed is invalid. tagSpeed:" + tagSpeed);
            return Util.resultCodeSetter(153, 0);
        }
        if (RfidProperty.getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt()) {
            Log.debug("available truncate");
        } else {
            if (tagSpeed == TecRfidSuite.TagReadSpeedType.LOW_SPEED_TYPE.getInt()
                    || tagSpeed == TecRfidSuite.TagReadSpeedType.FM0_MEDIUM_SPEED_TYPE.getInt()) {
                Log.error("パラメータ 3or4は誤読防止機能未対応のため指定不可");
                return Util.resultCodeSetter(156, 0);
            } else if (tagSpeed > TecRfidSuite.TagReadSpeedType.HIGH_SPEED_TYPE.getInt()
                    || tagSpeed < TecRfidSuite.TagReadSpeedType.FM0_TYPE.getInt()) {
                Log.error("パラメータ tagSpeedは0以上2以下");
                return Util.resultCodeSetter(153, 0);
            }
        }
        if (millerSubCarrier > TecRfidSuite.TagReadMillerType.MILLER8_TYPE.getInt()
                || millerSubCarrier < TecRfidSuite.TagReadMillerType.MILLER2_TYPE.getInt()) {
            Log.error("パラメータ millerSubCarrierは1以上3以下");
            return Util.resultCodeSetter(153, 1);
        }
        // 現在の設定値を読込
        return configurationRead(false, "PP1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int result, int tid) {
                if (result != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(result, tid);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // tagSpeed、millerSubCarrierの設定
                value = (value & 0xfffcf8ff) | // 0xfffcf8ffで8から10ビット目、16から17ビット目を0にする
                        ((tagSpeed << 8) & 0x00000700) | // 0x00000700で8から10ビット目以外を0にする
                        ((millerSubCarrier << 16) & 0x00030000); // 0x00030000で16から17ビット目以外を0にする

                // Configurationの書き込み
                configurationWrite(true, "PP1", value, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration(int result, int tid) {
                        int availableTruncate = RfidProperty.getIsAvailableTruncate();
                        if (availableTruncate == TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt()) {
                            // 誤読防止機能有効の場合
                            int diff = setPCWD70(0, callback);
                            if (diff != 0) {
                                Log.error("setPCWD70 error:" + diff);
                                if (callback != null) {
                                    Log.info("callback start");
                                    callback.onCallback(diff, 0);
                                    Log.info("callback end");
                                }
                            }
                        } else {
                            if (callback != null) {
                                Log.info("コールバック 開始");
                                callback.onCallback(result, tid);
                                Log.info("コールバック 終了");
                            }
                        }
                    }
                });
            }
        });
    }

    /** 電波強度のstageを設定する。*/
    @Override
    public int setWaveStrengthStage(final int stage, final ResultCallback callback) {
        // stageの設定値をチェック
        if (stage != 0 && stage != 1) {
            Log.error("パラメータ stagesの設定異常");
            return Util.resultCodeSetter(153, 0);
        }

        return readMemory(false, "SW0", new ReadMemoryListener() {
            @Override
            public void onReadMemory(int value, int result, int tid) {
                if (result != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(result, tid);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // bit5にstageを設定する
                int stageValue = value & ~(1 << 5);
                if (stage == 1) {
                    stageValue |= 1 << 5;
                }
                String wstageMemory = String.format("%08X", stageValue);

                // メモリの書き込み
                writeMemory(false, "SW0", wstageMemory, new WriteMemoryListener() {
                    @Override
                    public void onWriteMemory(int res, int status) {
                        if (callback != null) {
                            Log.info("コールバック 開始");
                            callback.onCallback(res, status);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });
    }

    /** RFIDタグ通信のFlag A/Bを設定する。*/
    @Override
    public int setFlagAB(final  int flag, final  ResultCallback callback) {
        // flagの設定値をチェック
        if (flag != 1 && flag != 2 && flag != 0) {
            Log.error("パラメータ flagが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "PI1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int result, int tid) {
                if (result != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(result, tid);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                int flagBits = 0x00000000;
                switch (flag) {
                case  1:
                    flagBits = 0x00800000;
                    break;
                case  2:
                    flagBits = 0x10800000;
                    break;
                }
                int newValue = (value & 0xEF7FFFFF) | (flagBits & 0x10800000);

                // コンフィグレーションを書き込み
                configurationWrite(true, "PI1", newValue, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration(int result, int tid) {
                        if (callback != null) {
                            Log.info("コールバック 開始");
                            callback.onCallback(result, tid);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });
    }

    /** RFIDタグ通信のFlag A/Bを取得する。*/
    @Override
    public int getFlagAB(final FlagABCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "PI1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int result, int tid) {
                int flag;
                switch (value & 0x10800000) {
                    case 0x00000000:
                        flag = 0;
                        break;
                    case 0x00800000:
                        flag = 1;
                        break;
                    case 0x10800000:
                        flag = 2;
                        break;
                    default:
                        // 該当しない場合はビット値をそのまま返す
                        flag = value & 0x10800000;
                        break;
                }

                Log.info("コールバック 開始");
                callback.onCallback(flag, result, tid);
                Log.info("コールバック 終了");
            }
        });
    }

    @Override
    public void initExtendedEPCSetting() {
        // 各フラグをOff状態で初期化
        mPhaseReport = 0;
        mRssiReport = 0;
        mAntennaReport = 0;
        mDuplicationCheck = 0;
    }

    private void checkPhaseVersion(final FirmwareVerCallback callback) {
        getFirmwareVer(new FirmwareVerCallback() {
            @Override
            public void onCallback(String version, int resultCode, int resultCodeExtended) {
                if (resultCode != 0) {
                    // コールバック(位相レポート設定取得)
                    if (callback != null)
                        callback.onCallback(null, resultCode, resultCodeExtended);
                    return;
                }

                try {
                    // ファームウェアバージョン文字列の取得
                    String model = version.substring(16, 36).trim();
                    String area = version.substring(36, 39).trim();
                    String revision = version.substring(41, 45).trim();

                    if (isAvailableUF3000()) {
                        // UF-3000は旧FW扱いにしない。
                        mOldFWVersion = false;

                        // コールバック(位相レポート設定取得)
                        callback.onCallback(revision, 0, 0);
                        return;
                    }

                    if (model.equals("UF-2200-HxB") && (area.equals("JP4") || area.equals("JP5") || area.equals("JP6"))
                            && (revision.equals("#00A") || revision.equals("#00B"))) {
                        mOldFWVersion = true;
                    } else if (model.equals("UF-2200") && (area.equals("JP1") || area.equals("JP2") || area.equals("JP3"))
                            && (revision.equals("#00A") || revision.equals("#00B") || revision.equals("#00C")
                                                        || revision.equals("#00D") || revision.equals("#00E"))) {
                        mOldFWVersion = true;
                    } else {
                        mOldFWVersion = false;
                    }

                    // コールバック(位相サポート有無確認)
                    callback.onCallback(revision, 0, 0);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Log.error(e.getMessage());
                    // コールバック(位相サポート有無確認)
                    if (callback != null) {
                        callback.onCallback(null, 106, 0);
                    }
                }
            }
        });
    }


    @Override
    public int setReportExtendedEPC(final int phase, final int rssi, final int antenna, final ResultCallback callback) {
        // パラメータの範囲チェック
        if (((phase != 0) && (phase != 1)) || ((rssi != 0) && (rssi != 1)) || ((antenna != 0) && (antenna != 1))) {
            Log.error("パラメータ checkedが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        ExecutorService es = Executors.newSingleThreadExecutor();
        try {
            es.execute(new Runnable() {
                @Override
                public void run() {
                try {
                    // セマフォ取得
                    Log.debug("Start waiting");
                    mPhaseSemaphore.acquire();
                    Log.debug("Stop waiting");

                    // 関係するフラグを初期化。
                    mOldFWVersion = false;
                    mReportFRCrssi = false;
                    mReportSW0rssi = false;

                    checkPhaseVersion(new FirmwareVerCallback() {
                        @Override
                        public void onCallback(String version, int resultCode, int resultCodeExtended) {
                            if (resultCode != 0) {
                                Log.error("getFirmwareVerコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                // コールバック(位相レポート設定)
                                if (callback != null) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(resultCode, resultCodeExtended);
                                    Log.info("コールバック 終了");
                                }
                                mPhaseSemaphore.release();
                                return;
                            }

                            // 旧FWでは位相レポートは未対応
                            if ((phase == 1) && mOldFWVersion) {
                                Log.error("対応されていないFWバージョンのリーダで機能を実行しています。FWバージョン:" + version);
                                // コールバック(位相レポート設定)
                                if (callback != null) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(156, 0);
                                    Log.info("コールバック 終了");
                                }
                                mPhaseSemaphore.release();
                                return;
                            }


                            // 現在のPCWを読み出す。

                            final String configName = "PCW"; // 無線コンフィグレーション(PCW)。
                            configurationRead(false, configName, new ConfigurationReadListener() {
                                @Override
                                public void onReadConfiguration(int configValue, int resultCode, int resultCodeExtended) {
                                    if (resultCode != 0) {
                                        Log.error("onReadConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                        // コールバック(位相レポート設定)
                                        if (callback != null) {
                                            Log.info("コールバック 開始");
                                            callback.onCallback(resultCode, resultCodeExtended);
                                            Log.info("コールバック 終了");
                                        }
                                        mPhaseSemaphore.release();
                                        return;
                                    }

                                    int pcw = configValue;
                                    // 位相レポートとアンテナ番号レポートのビットをクリア。
                                    pcw &=0xFEC2FFFF;
                                    // # 位相レポート設定
                                    if (phase==1) {
                                        pcw |= 0x012D_0000;
                                    }
                                    // # アンテナ番号レポート設定
                                    if (antenna==1) pcw |= 0x0010_0000;
                                    // 無線コンフィグレーション(PCW)を書き込み。

                                    configurationWrite(true, configName, pcw, new ConfigurationWriteListener() {
                                        @Override
                                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                            if (resultCode != 0) {
                                                Log.error("onWriteConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                // コールバック(位相レポート設定)
                                                if (callback != null) {
                                                    Log.info("コールバック 開始");
                                                    callback.onCallback(resultCode, resultCodeExtended);
                                                    Log.info("コールバック 終了");
                                                }
                                                mPhaseSemaphore.release();
                                                return;
                                            }

                                            mPhaseReport = phase;
                                            mAntennaReport = antenna;

                                            final String configName = "FRC";
                                            configurationRead(false, configName, new ConfigurationReadListener() {
                                                @Override
                                                public void onReadConfiguration(int configValue, int resultCode, int resultCodeExtended) {
                                                    if (resultCode != 0) {
                                                        Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                        // コールバック(位相レポート設定)
                                                        if (callback != null) {
                                                            Log.info("コールバック 開始");
                                                            callback.onCallback(resultCode, resultCodeExtended);
                                                            Log.info("コールバック 終了");
                                                        }
                                                        mPhaseSemaphore.release();
                                                        return;
                                                    }

                                                    // 変換後の値
                                                    int frc = configValue;
                                                    // FRCのbit[0]の値だけ書き換え。
                                                    frc &= 0xFFFFFFFE;
                                                    if (rssi == 1) frc |= 0x01; // RSSIレポート有

                                                    configurationWrite(true, configName, frc, new ConfigurationWriteListener() {
                                                        @Override
                                                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                                            if (resultCode != 0) {
                                                                Log.error("onWriteConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                                // コールバック(位相レポート設定)
                                                                if (callback != null) {
                                                                    Log.info("コールバック 開始");
                                                                    callback.onCallback(resultCode, resultCodeExtended);
                                                                    Log.info("コールバック 終了");
                                                                }
                                                                mPhaseSemaphore.release();
                                                                return;
                                                            }

                                                            // FRCの設定値を内部に保持する。
                                                            mReportFRCrssi = rssi == 1;

                                                            if (mOldFWVersion) {
                                                                // 旧FWバージョンの場合はSW0も設定する。
                                                                final String memName = "SW0"; // SW0情報。
                                                                readMemory(false, memName, new ReadMemoryListener() {
                                                                    @Override
                                                                    public void onReadMemory(int sw0Value, int resultCode, int resultCodeExtended) {
                                                                        if (resultCode != 0) {
                                                                            Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                                            // コールバック(位相レポート設定)
                                                                            if (callback != null) {
                                                                                Log.info("コールバック 開始");
                                                                                callback.onCallback(resultCode, resultCodeExtended);
                                                                                Log.info("コールバック 終了");
                                                                            }
                                                                            mPhaseSemaphore.release();
                                                                            return;
                                                                        }

                                                                        // 変換後の値 (bit[1]をクリア後)
                                                                        int sw0 = sw0Value & 0xFFFFFFFD;
                                                                        if (rssi==1) sw0 |= 0x02; // RSSIレポート有
                                                                        String sw0Word = String.format("%08X", sw0);

                                                                        writeMemory(false, memName, sw0Word, new WriteMemoryListener() {
                                                                            @Override
                                                                            public void onWriteMemory(int resultCode, int resultCodeExtended) {
                                                                                if (resultCode != 0) {
                                                                                    Log.error("onWriteConfiguration resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                                                } else {
                                                                                    // SW0の設定値を内部に保持する。
                                                                                    mReportSW0rssi = rssi == 1;

                                                                                    // 両方ONの場合に、総合的にONとみなす。
                                                                                    if ((mReportFRCrssi == false) || (mReportSW0rssi == false))
                                                                                        mRssiReport = 0;
                                                                                    else
                                                                                        mRssiReport = 1;
                                                                                    Log.debug("位相レポート設定=" + mPhaseReport +
                                                                                            " アンテナ番号レポート設定=" + mAntennaReport +
                                                                                            " AGCレポート設定=" + mRssiReport);
                                                                                }

                                                                                // コールバック(位相レポート設定)
                                                                                if (callback != null) {
                                                                                    Log.info("コールバック 開始");
                                                                                    callback.onCallback(0, 0);
                                                                                    Log.info("コールバック 終了");
                                                                                }
                                                                                mPhaseSemaphore.release();
                                                                            }
                                                                        });


                                                                    }
                                                                });

                                                            } else {
                                                                mRssiReport = mReportFRCrssi ? 1 : 0;
                                                                Log.debug("位相レポート設定=" + mPhaseReport +
                                                                        " アンテナ番号レポート設定=" + mAntennaReport +
                                                                        " AGCレポート設定=" + mRssiReport);
                                                                // コールバック(位相レポート設定)
                                                                if (callback != null) {
                                                                    Log.info("コールバック 開始");
                                                                    callback.onCallback(0, 0);
                                                                    Log.info("コールバック 終了");
                                                                }
                                                                mPhaseSemaphore.release();
                                                            }
                                                        }
                                                    });
                                                }
                                            });

                                        }
                                    });
                                }
                            });
                        }
                    });
                } catch (InterruptedException e) {
                    // コールバックエラー
                    e.printStackTrace();
                    Log.error(e.getMessage());
                    // コールバック(位相レポート設定)
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(106, 0);
                        Log.info("コールバック 終了");
                    }
                }
                }
            });

            es.shutdown();
            return 0;
        } catch (RejectedExecutionException e) {
            // 処理失敗
            e.printStackTrace();
            Log.error(e.getMessage());
            return 106;
        }
    }

    @Override
    public int getReportExtendedEPC(final ExtendedEPCCallback callback) {
        // パラメータの範囲チェック
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        ExecutorService es = Executors.newSingleThreadExecutor();
        try {
            es.execute(new Runnable() {
                @Override
                public void run() {
                try {
                    // セマフォ取得
                    Log.debug("Start waiting");
                    mPhaseSemaphore.acquire();
                    Log.debug("Stop waiting");

                    // 関係するフラグを初期化。
                    mOldFWVersion = false;
                    mReportFRCrssi = false;
                    mReportSW0rssi = false;

                    checkPhaseVersion(new FirmwareVerCallback() {
                        @Override
                        public void onCallback(String version, int resultCode, int resultCodeExtended) {
                            if (resultCode != 0) {
                                Log.error("getFirmwareVerコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                // コールバック(位相レポート設定取得)
                                if (callback != null) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);
                                    Log.info("コールバック 終了");
                                }
                                mPhaseSemaphore.release();
                                return;
                            }

                            // 現在のPCWを読み出す。

                            final String configName = "PCW"; // 無線コンフィグレーション(PCW)。
                            configurationRead(false, configName, new ConfigurationReadListener() {
                                @Override
                                public void onReadConfiguration(int configValue, int resultCode, int resultCodeExtended) {
                                    if (resultCode != 0) {
                                        Log.error("onReadConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                        // コールバック(位相レポート設定取得)
                                        if (callback != null) {
                                            Log.info("コールバック 開始");
                                            callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);
                                            Log.info("コールバック 終了");
                                        }
                                        mPhaseSemaphore.release();
                                        return;
                                    }

                                    // 位相レポート設定を取得して内部変数に格納。
                                    if ((configValue & 0x012D_0000) == 0x012D_0000) mPhaseReport = 1; else mPhaseReport = 0;
                                    // # アンテナ番号レポート設定
                                    if ((configValue & 0x0010_0000) == 0x0010_0000) mAntennaReport=1; else mAntennaReport=0;

                                    final String configName = "FRC";
                                    configurationRead(false, configName, new ConfigurationReadListener() {
                                        @Override
                                        public void onReadConfiguration(int configValue, int resultCode, int resultCodeExtended) {
                                            if (resultCode != 0) {
                                                Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                Log.info("コールバック 開始");
                                                callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);
                                                Log.info("コールバック 終了");
                                                mPhaseSemaphore.release();
                                                return;
                                            }

                                            // FRCのbit[0]の値を調べる。
                                            mReportFRCrssi = (configValue & 0x0000_0001) == 0x0000_0001;

                                            if (mOldFWVersion) {
                                                // 旧FWバージョンの場合はSW0も調べる。
                                                final String memName = "SW0"; // SW0情報。
                                                readMemory(false, memName, new ReadMemoryListener() {
                                                    @Override
                                                    public void onReadMemory(int sw0, int resultCode, int resultCodeExtended) {
                                                        if (resultCode != 0) {
                                                            Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                            Log.info("コールバック 開始");
                                                            callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);
                                                            Log.info("コールバック 終了");
                                                            mPhaseSemaphore.release();
                                                            return;
                                                        }

                                                        // SW0のbit[1]の値を調べる。
                                                        mReportSW0rssi = (sw0 & 0x0000_0002) == 0x0000_0002;

                                                        // 両方ONの場合に、総合的にONとみなす。
                                                        if ((mReportFRCrssi == false) || (mReportSW0rssi == false))
                                                            mRssiReport = 0;
                                                        else
                                                            mRssiReport = 1;
                                                        Log.debug("位相レポート設定=" + mPhaseReport +
                                                                " アンテナ番号レポート設定=" + mAntennaReport +
                                                                " AGCレポート設定=" + mRssiReport);
                                                        // コールバック(位相レポート設定取得)
                                                        if (callback != null) {
                                                            Log.info("コールバック 開始");
                                                            callback.onCallback(mPhaseReport, mRssiReport, mAntennaReport, 0, 0);
                                                            Log.info("コールバック 終了");
                                                        }
                                                        mPhaseSemaphore.release();
                                                    }
                                                });
                                            }
                                            else {
                                                // 新FWの場合はFRCのみで判定する。
                                                mRssiReport = mReportFRCrssi?1:0;
                                                Log.debug("位相レポート設定=" + mPhaseReport +
                                                        " アンテナ番号レポート設定=" + mAntennaReport +
                                                        " AGCレポート設定=" + mRssiReport);
                                                // コールバック(位相レポート設定取得)
                                                if (callback != null) {
                                                    Log.info("コールバック 開始");
                                                    callback.onCallback(mPhaseReport, mRssiReport, mAntennaReport, 0, 0);
                                                    Log.info("コールバック 終了");
                                                }
                                                mPhaseSemaphore.release();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                } catch (InterruptedException e) {
                    // コールバックエラー
                    e.printStackTrace();
                    Log.error(e.getMessage());
                    Log.info("コールバック 開始");
                    callback.onCallback(0, 0, 0, 106, 0);
                    Log.info("コールバック 終了");
                }
                }
            });

            es.shutdown();
            return 0;

        } catch (RejectedExecutionException e) {
            // 処理失敗
            e.printStackTrace();
            Log.error(e.getMessage());
            return 106;
        }
    }
	
	@Override
	public int setAntennaDuplicateCheck(final int checked, final ResultCallback callback) {

		if (checked != 0 && checked != 1) {
			Log.error("パラメータ checkedが範囲外");
			return Util.resultCodeSetter(153, 0);
		}

        // 別スレッドでの処理
        ExecutorService service = Executors.newSingleThreadExecutor();
        try {
            service.execute(new Runnable() {
                public void run() {
					try {
						Log.debug("Start waiting");
						mPhaseSemaphore.acquire();
						Log.debug("Stop waiting");

						configurationRead(false, "PCW", new ConfigurationReadListener(){
							@Override
							public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
								if (resultCode != 0) {
									Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
									if(callback != null){
										Log.info("コールバック 開始");
										callback.onCallback(resultCode, resultCodeExtended);
										Log.info("コールバック 終了");
									}
									mPhaseSemaphore.release();
									return;
								}

								int setValue = (readValue & 0xffbfffff) | (checked == 1 ? 0x00400000 : 0x00000000);
								configurationWrite(true, "PCW", setValue, new ConfigurationWriteListener(){
									@Override
									public void onWriteConfiguration(int resultCode, int resultCodeExtended){
										if (resultCode != 0) {
											Log.error("onWriteConfiguration resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
										} else {
											mDuplicationCheck = checked;
											Log.debug("アンテナ重複チェック設定=" + mDuplicationCheck);
										}
										if(callback != null){
											Log.info("コールバック 開始");
											callback.onCallback(resultCode, resultCodeExtended);
											Log.info("コールバック 終了");
										}
										mPhaseSemaphore.release();
									}
								});
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.error(e.getMessage());

						if (callback != null) {
							Log.info("コールバック 開始");
							callback.onCallback(106, 0);
							Log.info("コールバック 終了");
						}
					}
                }
            });
            // ここでserviceにタスクを投げるのが完了している
            service.shutdown();
            return 0;
        } catch (RejectedExecutionException e) {
			e.printStackTrace();
			Log.error(e.getMessage());
			return 106;
        }
	}
	
	@Override
	public int getAntennaDuplicateCheck(final AntennaDuplicateCheckCallback callback) {

		if (callback == null) {
			Log.error("パラメータ callbackが無い");
			return Util.resultCodeSetter(153, 0);
		}

        // 別スレッドでの処理
        ExecutorService service = Executors.newSingleThreadExecutor();
        try {
            service.execute(new Runnable() {
                public void run() {
					try {
						Log.debug("Start waiting");
						mPhaseSemaphore.acquire();
						Log.debug("Stop waiting");

						configurationRead(false, "PCW", new ConfigurationReadListener(){
							@Override
							public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
								if (resultCode == 0){
									mDuplicationCheck = (readValue & 0x00400000) == 0x00400000 ? 1 : 0;
									Log.debug("アンテナ重複チェック設定=" + mDuplicationCheck);
									Log.info("コールバック 開始");
									callback.onCallback(mDuplicationCheck, resultCode, resultCodeExtended);
									Log.info("コールバック 終了");

								} else {
									Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);

									Log.info("コールバック 開始");
									callback.onCallback(0, resultCode, resultCodeExtended);
									Log.info("コールバック 終了");

								}
								mPhaseSemaphore.release();
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.error(e.getMessage());

						Log.info("コールバック 開始");
						callback.onCallback(0, 106, 0);
						Log.info("コールバック 終了");

					}
                }
            });
            // ここでserviceにタスクを投げるのが完了している
            service.shutdown();
            return 0;
        } catch (RejectedExecutionException e) {
			e.printStackTrace();
			Log.error(e.getMessage());
			return 106;
        }
	}
	@Override
	public int getMisreadingPreventionSettings(final MisreadingPreventionSettingsCallback callback) {

		if(callback == null){
			Log.error("パラメータ callbackが無い");
			return Util.resultCodeSetter(153, 0);
		}
		readValPCW = 0;

		return configurationRead(false, "PCW", new ConfigurationReadListener(){
			@Override
			public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
				if (resultCode != 0) {
					Log.info("コールバック 開始");
					callback.onCallback(0, resultCode, resultCodeExtended);
					Log.info("コールバック 終了");

				} else {
					Log.debug("PCWの内容:=0x" + Integer.toHexString(readValue));
					readValPCW = readValue;
					int pcwD70 = readValue & 0x000000FF;
					Log.debug("pcwD70    =0x" + Integer.toHexString(pcwD70));

					if(pcwD70 == 0x00){
						Log.debug("D7-0が0の場合、読取識別番号=0で終了");
						Log.info("コールバック 開始");
						callback.onCallback(0, 0, 0);
						Log.info("コールバック 終了");
					} else {
						configurationRead(false, "PP1", new ConfigurationReadListener(){
							@Override
							public void onReadConfiguration(int readValPP1, int resultCode, int resultCodeExtended) {
								if(resultCode == 0){
									Log.debug("readValPP1=0x" + Integer.toHexString(readValPP1));
									int id = Util.getIdFromMisreadingPreventionSettingsTable(readValPP1, (readValPCW & 0x000000FF));
									if(id < 0) {
										Log.info("コールバック 開始 resulcode = 106");
										callback.onCallback(0, 106, 0);
										Log.info("コールバック 終了");
									} else {
										Log.info("コールバック 開始 id = " + id);
										callback.onCallback(id, 0, 0);
										Log.info("コールバック 終了");
									}

								} else {
									Log.info("コールバック 開始");
									callback.onCallback(0, resultCode, resultCodeExtended);
									Log.info("コールバック 終了");
								}
							}
						});
					}
				}
			}
		});
	}
	@Override
	public int setMisreadingPreventionSettings(final int id, final ResultCallback callback) {

		Log.debug("setMisreadingPreventionSettings enter id=" + id);

		mapWriteValue = Util.getMisreadingPreventionSettingsTableValue(id);
		if (mapWriteValue == null) {
			Log.error("パラメータ 読取識別番号不正:" + id);
			return Util.resultCodeSetter(153, 0);
		}
		
		return configurationRead(false, "PCW", new ConfigurationReadListener(){
			@Override
			public void onReadConfiguration(int readValuePCW, int resultCode, int resultCodeExtended) {
				if (resultCode != 0) {
					if(callback != null){
						Log.info("コールバック 開始");
						callback.onCallback(resultCode, resultCodeExtended);
						Log.info("コールバック 終了");
					}
					return;
				}
					
				Log.debug("読み込んだPCWの値：0x" + Integer.toHexString(readValuePCW));
				int pCWD70Value = mapWriteValue.get("PCWD70");
				Log.debug("取得したPCWD7-0の値：0x" + pCWD70Value);
				int writeValuePCW = (readValuePCW & 0xFFFFFF00) | pCWD70Value;
				Log.debug("作成したPCWの値：0x" + Integer.toHexString(writeValuePCW));
				final int fPCWD70Value = pCWD70Value;
				configurationWrite(true, "PCW", writeValuePCW, new ConfigurationWriteListener(){
					@Override
					public void onWriteConfiguration(int resultCode, int resultCodeExtended){
						if (resultCode != 0) {
							if(callback != null){
								Log.info("コールバック 開始");
								callback.onCallback(resultCode, resultCodeExtended);
								Log.info("コールバック 終了");
							}
							return;
						}
						
						if (fPCWD70Value == 0 ) {
							Log.info("PCWD7-0が0なのでPP1レジスタは書き込まずに終了");
							if(callback != null){
								Log.info("コールバック 開始");
								callback.onCallback(resultCode, resultCodeExtended);
								Log.info("コールバック 終了");
							}
							return;
						}

						int writeValuePP1 = mapWriteValue.get("PP1");
						configurationWrite(true, "PP1", writeValuePP1, new ConfigurationWriteListener(){
							@Override
							public void onWriteConfiguration(int resultCode, int resultCodeExtended){
								if(callback != null){
									Log.info("コールバック 開始");
									callback.onCallback(resultCode, resultCodeExtended);
									Log.info("コールバック 終了");
								}
							}
						});
					}
				});
			}
		});
	}
	private int setPCWD70(final int value, final ResultCallback callback) {
		Log.debug("setPCWD70 enter value:" + value);
		
		int ret = 0;

		if (value < 0 || value > 255 ) {
			Log.error("setPCWD70 引数不正:" + value);
			return Util.resultCodeSetter(153, 0);
		}

		// まずPCWの値を読み込む
		ret = configurationRead(false, "PCW", new ConfigurationReadListener(){
			@Override
			public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
				Log.debug("onReadConfiguration enter");
				// コールバックエラーが起きたら終了する
				if (resultCode != 0) {
					Log.error("configurationReadがエラー終了 resultCode:" + resultCode);
					if (callback != null) {
						Log.info("callback start");
						callback.onCallback(resultCode,resultCodeExtended);
						Log.info("callback end");
					}
					return;
				}
				Log.debug("readValue：0x" + Integer.toHexString(readValue));

				// D7-0に引数で受け取ったvalue(0～255)の値を埋め込む
				int newPCW = (readValue & 0xFFFFFF00) | value;
				Log.debug("newPCW   ：0x" + Integer.toHexString(newPCW));
				int ret = configurationWrite(true, "PCW", newPCW, new ConfigurationWriteListener(){
					@Override
					public void onWriteConfiguration(int resultCode, int resultCodeExtended){
						Log.debug("onWriteConfiguration enter");
						setPCWD70ResultCode = resultCode;
						if (callback != null) {
							Log.info("callback start");
							// resultsCodeは起動を受け取ったresultCodeを使う
							callback.onCallback(resultCode,resultCodeExtended);
							Log.info("callback end");
						}
					}
				});
				// 起動時のエラー処理
				if (ret != 0) {
					// newPCWの値を書き込む時の対象
					setPCWD70ResultCode = ret;
					if (callback != null) {
						Log.info("callback start");
						// resultCodeは起動時の戻り値を使う
						callback.onCallback(ret,0);
						Log.info("callback end");
					}
				}
			}
		});
		if (ret != 0) {
			// configurationReadを起動したときのエラー処理
			setPCWD70ResultCode = ret;
		}
		Log.debug("setPCWD70 leave ret:" + setPCWD70ResultCode);
		
		return setPCWD70ResultCode;
	}

	@Override
	public int startPowerAutomaticAdjustmentContinuousReadMode(final int timeOut, final ResultCallback callback,
			final DataEventHandler dataEventHandler, final ErrorEventHandler errorEventHandler) {
		Log.info("startPowerAutomaticAdjustmentContinuousReadMode start");

		// バーコードリード中エラー
		if(!m_isStopReadBarcode){
			Log.error("既にバーコード継続リード実行中");
			return Util.resultCodeSetter(151, 1);
		}

		// 引数チェック
		// タイムアウト 範囲外
		if(timeOut != -1 && (timeOut < 6000 || 600000 < timeOut)){
			Log.error("タイムアウトのパラメータ異常 = " + timeOut);
			return Util.resultCodeSetter(153, 3);
		}

		synchronized (mLock) {

			// 連続リード中エラー
			if(RfidProperty.isContinuousReadMode()){
				Log.error("継続リード中");
				if(callback != null){
					callback.onCallback(151, 0);
				}
			}
			// バーコードリード中エラー
			else if(!m_isStopReadBarcode){
				Log.error("既にバーコード継続リード実行中");
				if(callback != null){
					callback.onCallback(151, 1);
				}
			}
			// 電波出力自動調整連続読取モード中エラー
			else if(RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() || modeChangingFlag){
				Log.error("電波出力自動調整連続読取モード中");
				if(callback != null){
					callback.onCallback(151, 3);
				}
			}
			// 連読モード開始処理
			else {
				// 連読待ち受け状態に遷移
				modeChangingFlag = true;

				isPowerAutomaticAdjustmentModeVersion(new ResultCallback() {
					@Override
					public void onCallback(int resultCode, int resultCodeExtended) {
						modeChangingFlag = false;

						if(resultCode != 0){
							if(callback != null){
								callback.onCallback(resultCode, resultCodeExtended);
							}
							return;
						}

						if(callback != null){
							callback.onCallback(0, 0);
						}

						stopReqFlg = false;
						twiceDuplicateBuffar.clear();
						UF2200Device.this.dataEventHandler = dataEventHandler;

						// 電波出力自動調整連続読取モードに遷移
						RfidProperty.setPowerAutomaticAdjustmentContinuousReadMode(true);

						// 非同期処理開始
						new Timer().schedule(new ContinuousReadTask(timeOut, null, null, errorEventHandler), 1L);
					}
				});
			}
			Log.info("startPowerAutomaticAdjustmentContinuousReadMode end");
		}

		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int stopPowerAutomaticAdjustmentContinuousReadMode(ResultCallback stopCallback) {
		synchronized (mLock) {
			Log.info("stopPowerAutomaticAdjustmentContinuousReadMode start");

			if(stopReqFlg){
				Log.error("電波出力自動調整連続読取モード停止中です");
				stopCallback.onCallback(106, 3);
			}
			stopReqFlg = true;

			this.stopCallback = stopCallback;
			Log.info("stopPowerAutomaticAdjustmentContinuousReadMode end");
		}

		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int changeContinuousReadMode(int readMode, final ResultCallback callback) {
		synchronized (mLock) {
			Log.info("changeContinuousReadMode start readMode=" + readMode);

			if ((!RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() && !RfidProperty.isContinuousReadMode()) || stopReqFlg) {
				Log.error("連続読取モード中でないと変更できません");
				callback.onCallback(106, 4);
			}
			// 通常連読からRFID自動調整連読へ
			if (readMode == 1) {
				modeChangingFlag = true;
				isPowerAutomaticAdjustmentModeVersion(new ResultCallback() {
					@Override
					public void onCallback(int resultCode, int resultCodeExtended) {
						modeChangingFlag = false;
						
						if(resultCode != 0){
							if(callback != null){
								callback.onCallback(resultCode, resultCodeExtended);
							}
							return;
						}
 
						callback.onCallback(0, 0);

						RfidProperty.setPowerAutomaticAdjustmentContinuousReadMode(true);

						RfidProperty.setContinuousReadMode(false);
					}
				});
			}
			// RFID自動調整連読から通常連読へ
			else {
				// 連読のモードだけ変える
				RfidProperty.setContinuousReadMode(true);

				RfidProperty.setPowerAutomaticAdjustmentContinuousReadMode(false);

				callback.onCallback(0, 0);
			}

			Log.info("changeContinuousReadMode end");
		}

		return Util.resultCodeSetter(0, 0);
	}

    private void isPowerAutomaticAdjustmentModeVersion(final ResultCallback callback) {
        getFirmwareVer(new FirmwareVerCallback() {
            @Override
            public void onCallback(String data, int resultCode, int detail) {
                if(resultCode != 0) {
                    if(callback != null) {
                        callback.onCallback(resultCode, detail);
                    }
                    return;
                }

                try {
                    String DeviceModel = data.substring(16, 36).trim();
                    String ROMVersion = data.substring(36, 39).trim();
                    String RevisionCode = data.substring(41, 45).trim();

                    if(isAvailableUF3000() == true) {
                        callback.onCallback(0, 0);
                        return;
                    }

                    // 以下のバージョンは非対応
                    boolean isVersionOK = true;

                    if(DeviceModel.equals("UF-2200-HxB") && (ROMVersion.equals("JP4") || ROMVersion.equals("JP5") || ROMVersion.equals("JP6")) && (RevisionCode.equals("#00A") || RevisionCode.equals("#00B"))) {
                        isVersionOK = false;
                    } else if(DeviceModel.equals("UF-2200") && (ROMVersion.equals("JP1") || ROMVersion.equals("JP2") || ROMVersion.equals("JP3")) && (RevisionCode.equals("#00A") || RevisionCode.equals("#00B") || RevisionCode.equals("#00C") || RevisionCode.equals("#00D") || RevisionCode.equals("#00E"))) {
                        isVersionOK = false;
                    }

                    if(isVersionOK) {
                        callback.onCallback(0, 0);
                    } else {
                        callback.onCallback(156, 0);
                    }
                } catch(IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Log.error(e.getMessage());

                    if(callback != null) {
                        callback.onCallback(106, 0);
                    }
                }
            }
        });
    }

    @Override
    public int getUSBCharging(final USBChargingCallback callback) {
        Log.info("start");
        try {
            if(callback == null) {
                Log.error("callback is null");
                return Util.resultCodeSetter(153, 0);
            }
            if(isAvailableUF3000() == false) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(156, 0);
            }
            int ret = configurationRead(false, "GCW", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int data, int resultCode, int detail) {
                    int resultData = 0;

                    if((data & 0x00000004) != 0x00000000) {
                        resultData = 1;
                    }

                    String logString = "callback start";
                    Log.info(logString);
                    callback.onCallback(resultData, resultCode, detail);
                    logString = "callback end";
                    Log.info(logString);
                }
            });

            return ret;
        } finally {
            String logString = "end";
            Log.info(logString);
        }
    }

    @Override
    public int setUSBCharging(final int charging, final ResultCallback callback) {
        String logString = "start. charging:" + charging;
        Log.info(logString);

        // 引数チェック
        if((charging != 0) && (charging != 1)) {
            logString = "charging is invalid:" + charging;
            Log.error(logString);
            return Util.resultCodeSetter(153, 0);
        }
        if(isAvailableUF3000() == false) {
            logString = "Device is not UF-3000";
            Log.error(logString);
            return Util.resultCodeSetter(156, 0);
        }

        try {
            // GCWの値を取得
            int ret = configurationRead(false, "GCW", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int data, int resultCode, int detail) {
                    if(resultCode != 0) {
                        if(callback != null) {
                            String logString = "callback start";
                            Log.info(logString);
                            callback.onCallback(resultCode, detail);
                            logString = "callback end";
                            Log.info(logString);
                        }
                        return;
                    }

                    int writeData = (charging == 1) ? 0x00000004 : 0x00000000;
                    data = (data & 0xFFFFFFFB) | writeData;

                    // GCWに値を設定
                    configurationWrite(true, "GCW", data, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int detail) {
                            if(callback != null) {
                                String logString = "callback start";
                                Log.info(logString);
                                callback.onCallback(resultCode, detail);
                                logString = "callback end";
                                Log.info(logString);
                            }
                        }
                    });
                }

            });

            return ret;
        } finally {
            logString = "end";
            Log.info(logString);
        }
    }

    @Override
    public int getAntennaPolarization(final AntennaPolarizationCallback callback) {
        String logString = "start";
        Log.info(logString);

        try {
            if(callback == null) {
                Log.error("callback is null");
                return Util.resultCodeSetter(153, 0);
            }

            if(isAvailableUF3000() == false) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(156, 0);
            }

            int ret = configurationRead(false, "MS1", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int data, int resultCode, int detail) {
                    String logString = "callback start";
                    Log.info(logString);
                    callback.onCallback((data & 0x0000000003), resultCode, detail);
                    logString = "callback end";
                    Log.info(logString);
                }
            });

            return ret;
        } finally {
            logString = "end";
            Log.info(logString);
        }
    }

    @Override
    public int setAntennaPolarization(final int polarization, final ResultCallback callback) {
        String logString = "start";
        Log.info(logString);

        try {
            if(isAvailableUF3000() == false) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(156, 0);
            }

            boolean isOK = false;
            if(!(polarization < 0) && !(polarization > 2)) {
                isOK = true;
            }

            if(isOK == false) {
                logString = "polarization is invalid. polarization:" + polarization;
                Log.error(logString);
                return Util.resultCodeSetter(153, 0);
            }

            try {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new Runnable() { @Override public void run() {
                    String logString;
                    int i;
                    // MS1～MS8の偏波設定を順に書き換える
                    for(i=1; i<=8; i++) {
                        mSemaphore = new Semaphore(0);

                        mRegName = String.format("MS%d", i);

                        ConfigurationReadListener readListener = new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int data, int resultCode, int detail) {
                                String logString;
                                mResultCode = resultCode;

                                if(resultCode != 0) {
                                    logString = "onReadConfiguration returns error. resultCode:" + resultCode;
                                    Log.error(logString);

                                    logString = "callback start";
                                    Log.info(logString);
                                    callback.onCallback(resultCode, detail);
                                    logString = "callback end";
                                    Log.info(logString);

                                    mSemaphore.release();
                                    return;
                                }

                                data = (data & 0xFFFFFFFC) | polarization;

                                ConfigurationWriteListener writeListener = new ConfigurationWriteListener() {
                                    @Override
                                    public void onWriteConfiguration(int resultCode, int detail) {
                                        String logString;
                                        mResultCode = resultCode;

                                        if(resultCode != 0) {
                                            logString = "onWriteConfiguration returns error. resultCode:" + resultCode;
                                            Log.error(logString);

                                            logString = "callback start";
                                            Log.info(logString);
                                            callback.onCallback(resultCode, detail);
                                            logString = "callback end";
                                            Log.info(logString);

                                            mSemaphore.release();
                                            return;
                                        }

                                        mSemaphore.release();
                                    }
                                };

                                int ret = configurationWrite(false, mRegName, data, writeListener);
                                if(ret != 0) {
                                    logString = "configurationWrite error. ret:" + ret;
                                    Log.error(logString);

                                    logString = "callback start";
                                    Log.info(logString);
                                    callback.onCallback(155, 0);
                                    logString = "callback end";
                                    Log.info(logString);

                                    mSemaphore.release();
                                    return;
                                }
                            }
                        };

                        int ret = configurationRead(false, mRegName, readListener);
                        if(ret != 0) {
                            logString = "configurationRead error. ret:" + ret;
                            Log.error(logString);

                            logString = "callback start";
                            Log.info(logString);
                            callback.onCallback(155, 0);
                            logString = "callback end";
                            Log.info(logString);

                            mSemaphore.release();
                            return;
                        }

                        try {
                            int timeout = CenterManager.getOptionValue("Timeout") + 3000;
                            if(!mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                                Log.error("timeout has occurred");
                                logString = "callback start";
                                Log.info(logString);
                                callback.onCallback(112, 0);
                                logString = "callback end";
                                Log.info(logString);
                                return;
                            }
                        } catch(InterruptedException e) {
                            Log.error(e.getMessage());

                            logString = "callback start";
                            Log.info(logString);
                            callback.onCallback(155, 0);
                            logString = "callback end";
                            Log.info(logString);
                            return;
                        }

                        if(mResultCode != 0) {
                            logString = "Error is occurred. resultCode:" + mResultCode;
                            Log.error(logString);
                            return;
                        }
                    }

                    logString = "callback start";
                    Log.info(logString);
                    callback.onCallback(0, 0);
                    logString = "callback end";
                    Log.info(logString);
                }});

                executorService.shutdown();
            } catch(RejectedExecutionException e) {
                e.printStackTrace();
                Log.error(e.getMessage());
                return Util.resultCodeSetter(106, 0);
            }

            return Util.resultCodeSetter(0, 0);
        } finally {
            logString = "end";
            Log.info(logString);
        }
    }

    @Override
    public int getThermalControl(final ThermalControlCallback callback) {
        String logString = "start";
        Log.info(logString);

        try {
            // 引数チェック
            if(callback == null) {
                Log.error("callback is null");
                return Util.resultCodeSetter(153, 0);
            }

            if(isAvailableUF3000() == false) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(156, 0);
            }

            //SW0コマンドを送信
            int ret = readMemoryLong(false, "SW0", new ReadMemoryLongListener() {
                @Override
                public void onReadMemory(long data, int resultCode, int detail) {
                    if(resultCode != 0) {
                        if(callback != null) {
                            String logString = "コールバック 開始";
                            Log.info(logString);
                            callback.onCallback((int)data, resultCode, detail);
                            logString = "コールバック 終了";
                            Log.info(logString);
                        }
                        return;
                    }

                    int thermalControlFlag = ((data & 0x80000000) != 0x00000000) ? 1 : 0;

                    String logString = "callback start";
                    Log.info(logString);
                    callback.onCallback(thermalControlFlag, resultCode, detail);
                    logString = "callback end";
                    Log.info(logString);
                }
            });

            return ret;
        } finally {
            logString = "end";
            Log.info(logString);
        }
    }

    @Override
    public int setThermalControl(final int control, final ResultCallback callback) {
        String logString = "start. control:" + control;
        Log.info(logString);

        // 引数チェック
        if((control != 0) && (control != 1)) {
            logString = "control is invalid:" + control;
            Log.error(logString);
            return Util.resultCodeSetter(153, 0);
        }
        if(isAvailableUF3000() == false) {
            logString = "Device is not UF-3000";
            Log.error(logString);
            return Util.resultCodeSetter(156, 0);
        }

        try {
            //SW0コマンドを送信
            int ret = readMemoryLong(false, "SW0", new ReadMemoryLongListener() {
                @Override
                public void onReadMemory(long data, int resultCode, int detail) {
                    if(resultCode != 0) {
                        if(callback != null) {
                            String logString = "callback start";
                            Log.info(logString);
                            callback.onCallback(resultCode, detail);
                            logString = "callback end";
                            Log.info(logString);
                        }
                        return;
                    }

                    long writeData = (control == 1) ? 0x80000000L : 0x00000000L;
                    data = (data & 0x7FFFFFFFL) | writeData;
                    String dataString = String.format("%08X", Math.abs(data));

                    //SW0コマンドを送信
                    writeMemoryLong(false, "SW0", dataString, new WriteMemoryLongListener() {
                        @Override
                        public void onWriteMemory(int resultCode, int detail) {
                            String logString = "callback start";
                            Log.info(logString);
                            callback.onCallback(resultCode, detail);
                            logString = "callback end";
                            Log.info(logString);
                        }
                    });
                }
            });
            return ret;
        } finally {
            logString = "end";
            Log.info(logString);
        }
    }

    @Override
    public int getBatteryExtendedData(final BatteryExtendedDataCallback callback) {
        String logString = "";
        if(callback == null) {
            logString = "パラメータ callbackが無い";
            Log.error(logString);
            return Util.resultCodeSetter(153, 0);
        }

        batteryRead(new BatteryReadCallback() {
            @Override
            public void onCallback(int data, int resultCode, int detail) {
                if(resultCode != 0) {
                    String logString = "callback start";
                    Log.info(logString);
                    callback.onCallback(0, 0, resultCode, detail);
                    logString = "callback end";
                    Log.info(logString);
                    return;
                }

                int battery = data & 0x7f;
                int condition = analyzeBatteryData(data);

                String logString = "callback start";
                Log.info(logString);
                callback.onCallback(battery, condition, 0, 0);
                logString = "callback start";
                Log.info(logString);
            }
        });

        return Util.resultCodeSetter(0, 0);
    }

    /**
     * タグ読み取りモードが範囲内か判定する．
     */
    protected boolean checkTagReadMode(final int readMode) {
        // 範囲判定
        if(readMode <= TecRfidSuite.TagReadSpeedType.FM0_MEDIUM_SPEED_TYPE.getInt() && readMode >= TecRfidSuite.TagReadSpeedType.FM0_TYPE.getInt()) {
            return true;
        }
        return false;
    }

    /**
     * バッテリのデータを読み出す(内部処理用)
     */
    protected int batteryRead(BatteryReadCallback callback) {
        String command = CommandGenerator.genGetBatteryExtendedDataCommand();
        CommandBean commandBean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeBatteryRead,
                callback,
                CommandBean.CallBackType.CallBackTypeBatteryReadCallback,
                CenterManager.getOptionValue("Timeout"));
        if(inputQueue.offer(commandBean) == false) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);
    }

    /**
     * 指定したメモリの内容を読み出す．
     */
    private int readMemoryLong(boolean isCurrentExecution, final String regName, ReadMemoryLongListener readMemoryLongListener) {
        String command = CommandGenerator.genReadMemoryCommand(regName);
        CommandBean commandBean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeReadMemoryLong,
                readMemoryLongListener,
                CommandBean.CallBackType.CallBackTypeReadMemoryLong,
                CenterManager.getOptionValue("Timeout"));
        if(isCurrentExecution == true) {
            if(currentExecCommandQueue.offer(commandBean) == false) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if(inputQueue.offer(commandBean) == false) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }

    /**
     * 指定したデータをメモリに書き込む．
     */
    private int writeMemoryLong(boolean isCurrentExecution, final String regName, final String data, WriteMemoryLongListener writeMemoryLongListener) {
        String command = CommandGenerator.genWriteMemoryCommand(regName, data);
        CommandBean commandBean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeWriteMemoryLong,
                writeMemoryLongListener,
                CommandBean.CallBackType.CallBackTypeWriteMemoryLong,
                CenterManager.getOptionValue("Timeout"));
        if(isCurrentExecution == true) {
            if(currentExecCommandQueue.offer(commandBean) == false) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if(inputQueue.offer(commandBean) == false) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }

    @Override
    public int getFWFileVersion(String fwFile,
                                ArrayList<String> fwVersion) {
        Log.info("Start");
        try {
            if (null != fwVersion) {
                fwVersion.clear();
            }

            int reSum = fwCheckSum(fwFile);
            if (0 != reSum) {
                Log.error("fwCheckSum() error");
                return reSum;
            }

            int reFWVersion = fileConvert(fwFile, fwVersion, true);
            return reFWVersion;
        } catch (IOException e) {
            Log.error(e.getMessage());
        } finally {
            Log.info("End version:" + fwVersion);
        }
        return 201;
    }

    //RFIDデバイス本体のファームウェア更新に関するコマンド
    @Override
    public int updateFW(
            final String strFWfile,
            final FWUpdateResultCallbackHandler resultCallbackHandler,
            final FWUpdateEventHandler updateEventHandler) {

        try {
            Log.info("Start");

            // PARAM-CHK
            if (null == strFWfile) {
                Log.error("FWfile is null");
                return Util.resultCodeSetter(153, 0);
            }
            if (null == resultCallbackHandler || null == updateEventHandler) {
                Log.error("callback is null");
                return Util.resultCodeSetter(153, 0);
            }

            // STATUS-CHK
            if (RfidProperty.isContinuousReadMode()) {
                Log.error("isContinuousReadMode is true");
                return Util.resultCodeSetter(151, 0);
            }
            if (m_isStopReadBarcode == false) {
                Log.error("reading barcode is running");
                return Util.resultCodeSetter(151, 1);
            }
            if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
                Log.error("isPowerAutomaticAdjustmentContinuousReadMode is true");
                return Util.resultCodeSetter(151, 2);
            }
            if (RfidProperty.isContinuousReadModeEx()) {
                Log.error("ContinuousReadModeEx is true.");
                return Util.resultCodeSetter(151, 4);
            }

            this.strFWfile = strFWfile;
            this.resultCallbackHandler = resultCallbackHandler;
            this.updateEventHandler = updateEventHandler;

            new Thread(updateFWRunnable).start();

            return Util.resultCodeSetter(0, 0);
        } finally {
            Log.info("End");
        }
    }

    @Override
    public void setOpenDeviceName(String openDeviceName) {
        this.openDeviceName = openDeviceName;
    }

	/*******************************************************************************
	 function Name	: fileConvert
	 Parameters	: String fileName
	 ArrayList<String> firmwareVersions
	 boolean verifyOnly
	 Return		: resultCode
	 Description	: This function converts the S-record text file into binary data (convertData).
	 : If firmwareVersions is not null, the firmware version in the data is added to it.
	 : If verifyOnly is true, no binary data is built.
	 *******************************************************************************/
	private int fileConvert(String fileName, ArrayList<String> firmwareVersions, boolean verifyOnly) throws IOException {
		int resultCode = 0;

		Log.info("Start");

		/* parameter check */
		if((fileName != null) && (!fileName.isEmpty())) {
			File file = new File(mStoragePath + "/TEC/SDK/" + fileName);
			if(!file.exists()) {
				/* Specified file is not exist */
				Log.error("specified file is not exist:" + mStoragePath + "/TEC/SDK/" + fileName);
				resultCode = Util.resultCodeSetter(153, 0);
				Log.info("End");
				return resultCode;
			}
		} else {
			/* Specified fileName is not exist */
			Log.error("fileName is invalid:" + fileName);
			resultCode = Util.resultCodeSetter(153, 0);
			Log.info("End");
			return resultCode;
		}

		int _convertSize;
		int read_max;
		int simplemode;
		long nTypeNo;

		char[] _convertData;
		long nDataAdd;
		long nLastAdd;

		boolean bPGMEgEnd;

		long nRetSize;
		long n;

		InputStreamReader fin = null;
		BufferedReader br = null;
		FileInputStream is = null;

		try {

			is = new FileInputStream(mStoragePath + "/TEC/SDK/" + fileName);
			fin = new InputStreamReader(is, "UTF-8");
			br = new BufferedReader(fin);

			_convertSize = TEXT_MAXSIZE;
			_convertData = new char[_convertSize];

			// 0xFFのデータを準備する。
			char NullData = 0xFF;
			for(int i = 0; i < _convertSize; i++)
			{
				_convertData[i] = NullData;
			}

			read_max = 2;

			simplemode = 0;

			nTypeNo = 0;

			nDataAdd = 0;
			nLastAdd = 0;

			bPGMEgEnd = false;

			int readCharNum = 0;

			// simplemode 1..4: S1 record, 129..131: S2 record, 5..6: S0/S8/S9 record
			while (true) {

				switch (simplemode) {
					case 129:
					case 0:
					case 1:
					case 5:
						read_max = 2;			//S
						break;
					case 2:
					case 4:
						read_max = 4;
						break;
					case 6:
						read_max = (int) (nTypeNo * 2 + 2);
						break;
					case 131:
					case 3:
						read_max = (int) ((nTypeNo * 2) - read_max - 2);
						break;
					case 130:
						read_max = 6;
						break;
					default:
						break;
				}
				char[] buf = new char[1024];
				if (read_max < 0 || read_max > buf.length) {
					resultCode = -1;
					break;
				}
				if ((readCharNum = br.read(buf, 0, read_max)) != -1) {

					if (readCharNum != read_max) {
						resultCode = -1;
						break;
					}

					switch (simplemode) {
						case 0:

							if (buf[0] != 'S') {
								buf[1] = 0;
								resultCode = -2;
							}
							if (buf[1] == '1')
								simplemode = 1; //S1
							else
							if (buf[1] == '2')
								simplemode = 129;//S2
							else
							if (buf[1] == '8')
								simplemode = 5;//S8
							else
							if (buf[1] == '9')
								simplemode = 5;//S9
							else
							if (buf[1] == '0')
								simplemode = 5;//S0
							else
								simplemode = -1;
							break;

						case 1: //BYTE COUNT READ
						case 129:
							nTypeNo = Asc_Hex(buf);
							simplemode++;
							break;

						case 2: //ADD READ
						case 130:
							nDataAdd = Asc_Hex(buf);
							//最初のアドレスを開始アドレスとして保持
							if(bPGMEgEnd == false)
							{
								bPGMEgEnd = true;
								m_ulPGM_START = nDataAdd;
							}
							nDataAdd = nDataAdd - m_ulPGM_START;
							simplemode++;
							break;

						case 3: //DATA READ
						case 131:
							if ((nDataAdd >= 0) && ((nDataAdd + read_max / 2 - 1) < _convertSize)) {
								//読込み終端アドレス取得(開始アドレス+読込みバイト数-1)
								if ((nDataAdd < (_convertSize - 3)) && ((nDataAdd + read_max / 2 - 1) > nLastAdd)) {
									nLastAdd = nDataAdd + read_max / 2 - 1;
								}
								Asc_Hex_Data(buf, _convertData, nDataAdd);
							}
							simplemode = 4;
							break;

						case 4: //CR-LF READ
							//Res Data delete !!
							if(buf[2] == '\r' && buf[3] == '\n')
								simplemode = 0;
							else {
								resultCode = -3;
								simplemode = 0;
							}
							break;

						case 5: //BYTE DATA READ
							nTypeNo = Asc_Hex(buf);
							simplemode++;
							break;

						case 6: //Res Data delete !!
							simplemode = 0;
							break;

						default:
							break;
					}

					if (resultCode != 0)
						break;
				}
				else {
					//EOF reached
					break;
				}
			}

			// 取得したファームウェアバージョンを返す
			if(firmwareVersions != null) {
				char[] firmver;
				firmver = new char[FWVER_SIZE];
				for (int i = 0; i < FWVER_SIZE; i++) {
					firmver[i] = _convertData[FWVER_ADDR + i];
				}
				firmwareVersions.add(new String(firmver));
			}
			// verifyOnlyモードの場合、後続処理はしない
			if (verifyOnly)
			{
				return 0;
			}

			if(resultCode != 0)
			{
				//readデータ確認でエラー発生している場合、後続処理はしない
				return resultCode;
			}

			/* 終端部PADDING・更新情報のセット */
			nRetSize = nLastAdd + WRTENDFLG_SIZE + CSUMDATA_SIZE;

			m_ulPGM_END_ADD = nRetSize;
			n = (nRetSize + 1) & 3;	//Align My binary size
			if( n != 0 )
			{
				n = (4-n);
				m_ulPGM_END_ADD = nRetSize&0xfffffffc;
				m_ulPGM_END_ADD = m_ulPGM_END_ADD + 4 - 1;
				for( int j = ((int)nLastAdd + 1) ; j < n ; j++ ){
					_convertData[j] = NullData;
				}
				nLastAdd = nLastAdd+n;
			}

			if( m_ulPGM_END_ADD < _convertSize )
			{

				//-----------------------------------------------------------------------
				// チェックサムをセットする
				//-----------------------------------------------------------------------
				long particular = m_ulPGM_END_ADD - CSUMDATA_SIZE + 1;
				long nCsumAdd = particular + 1;

				byte[] bfd = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt((int)m_ulPGM_START + (int)m_ulPGM_END_ADD + 1).array();
				for (int k = 0; k < bfd.length; k++) {
					_convertData[SIZEINFO_ADDR + k] = (char)bfd[ bfd.length -1 - k];
				}

				bfd = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt((int)m_ulPGM_START + (int)nLastAdd+ 1).array();
				for (int k = 0; k < bfd.length; k++) {
					_convertData[WRTENDFLG_ADDR + k] = (char)bfd[ bfd.length -1 - k];
				}

				_convertData[(int)nLastAdd+1] = (char)WRTENDFLG_DATA1;
				_convertData[(int)nLastAdd+2] = (char)WRTENDFLG_DATA2;
				_convertData[(int)particular] = 0xFF;	//データを格納

				_convertData[(int)nCsumAdd] = 0;

				int nCSum = 0;
				for (int i = 0; i < m_ulPGM_END_ADD; i++) {
					nCSum += _convertData[i];
				}
				_convertData[(int)nCsumAdd] = (char) (0xFF - nCSum);

				//-----------------------------------------------------------------------
				// ファイルコンバート処理
				//-----------------------------------------------------------------------
				convertData = new byte[TEXT_MAXSIZE];

				for (int i = 0, j = 0; i < _convertSize; i++, j++) {
					convertData[j] = (byte)_convertData[i];
				}
				return resultCode;
			}
			return -4;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(br != null) br.close();
			if(fin != null) fin.close();
			if(is != null) is.close();
			Log.info("End");
		}

		return resultCode;
	}

	/** hex char array to long */
	private long  Asc_Hex(char[] token){

		StringBuilder gskStr = new StringBuilder();
		gskStr.append("0x");
		for (char c : token) {
			if (c == 0) break;
			gskStr.append(c);
		}
		return  Long.decode(gskStr.toString());
	}

	private void Asc_Hex_Data(char[] token, char[] data,long Add) {
		String gskStr;
		gskStr = "0x";
		for (char c : token) {
			if (c == 0) break;
			gskStr =  gskStr + c;
			if(gskStr.length() == 4){
				data[(int) Add] = (char) Long.decode(gskStr).byteValue();
				Add++;
				gskStr = "0x";
			}
		}
	}

	private void Asc_Hex_Byte_Data(char[] token, byte[] data, long Add) {
		String gskStr;
		gskStr = "0x";
		for (char c : token) {
			if (c == 0) break;
			gskStr =  gskStr + c;
			if(gskStr.length() == 4){
				data[(int) Add] = Long.decode(gskStr).byteValue();
				Add++;
				gskStr = "0x";
			}
		}
	}

	/***
	 * function Name	: getFirmwareVerPrivateMethod
	 * Parameters	:
	 * Return		: firmVer
	 * Description	: This func gets the firmware version from the device and waits for the callback.
	 */
	private String getFirmwareVerPrivateMethod() {
		Log.info("start");

		mFirmVer = null;
		int processingTimeTimeout = CenterManager.getOptionValue("Timeout");

		mSemaphoreUpdateFW = new Semaphore(0);
		getFirmwareVer(new FirmwareVerCallback() {
			public void onCallback(String firmVer, int resultCode, int resultCodeExtended) {
				Log.info("onCallback firmVer:" + firmVer);
				Log.info("onCallback resultCode:" + resultCode);
				Log.info("onCallback resultCodeExtended:" + resultCodeExtended);
				mFirmVer = firmVer;
				mAsyncProcResultCode = resultCode;
				mAsyncProcResultCodeExtended = resultCodeExtended;
				mSemaphoreUpdateFW.release();
			}
		});
		try
		{
			if(!mSemaphoreUpdateFW.tryAcquire(processingTimeTimeout, TimeUnit.MILLISECONDS))
			{
				Log.error("mSemaphoreUpdateFW.tryAcquire returns false");
				mAsyncProcResultCode = 112;
				mAsyncProcResultCodeExtended = 0;
			}
		} catch (InterruptedException ex)
		{
			Log.error(ex.getMessage());
		}

		Log.info("end");
		return mFirmVer;
	}

	/*******************************************************************************
	 function Name	: backupFWRegister
	 Parameters	: HashMap<String, Integer> registerList
	 Return		: resultCode
	 Description	: Reads the registers of Def.FW_SETTINGS_BACKUP_REGISTER_LIST into the map.
	 *******************************************************************************/
	private int backupFWRegister(HashMap<String, Integer> registers) {
		Log.info("Start");

		int processingTimeTimeout = CenterManager.getOptionValue("Timeout");

		/* Check parameters */
		if(registers == null) {

			/* Invalid argument */
			Log.error("Invalid argument");
			return 153;
		}

		registers.clear();
		for(String RegisterName: Def.FW_SETTINGS_BACKUP_REGISTER_LIST) {

			mSemaphoreGetFWSettings = new Semaphore(0);

			/* Get configuration */
			if(configurationRead(false,RegisterName, new ConfigurationReadListener() {
				@Override
				public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

					onReadConfigurationResultCode = resultCode;

					Log.info("onReadConfiguration is called RegisterName = " + RegisterName);
					if(resultCode != 0) {
						Log.error("configurationRead error!!! resultCode:" + resultCode);
					} else {

						Log.info("readValue：0x" + Integer.toHexString(readValue));
						registers.put(RegisterName, readValue);
					}

					mSemaphoreGetFWSettings.release();
				}
			}) != 0) {

				mSemaphoreGetFWSettings.release();
			}
			try
			{
				if(!mSemaphoreGetFWSettings.tryAcquire(
						processingTimeTimeout, TimeUnit.MILLISECONDS))
				{
					Log.error("mSemaphoreGetFWSettings.tryAcquire returns false");
					onReadConfigurationResultCode = 112;
					break;
				}
			} catch (InterruptedException ex)
			{
				Log.error(ex.getMessage());
			}

		}

		// 1件でも取得できていれば正常終了とする
		Log.info("hm.size():" + registers.size());
		if(registers.size() > 0){
			onReadConfigurationResultCode = 0;
		}

		Log.info("End return:" + onReadConfigurationResultCode);
		return onReadConfigurationResultCode;
	}

	/**
	 * function Name	: saveMemoryPrivateMethod
	 * Parameters	:
	 * Return		: mAsyncProcResultCode
	 * Description	: メモリへ保存。コールバックを同期で待つ
	 */
	private int saveMemoryPrivateMethod() {
		Log.info("start");

		mFirmVer = null;
		int processingTimeTimeout = CenterManager.getOptionValue("Timeout");

		mSemaphore = new Semaphore(0);
		saveMemory(new ResultCallback() {
			public void onCallback(int resultCode, int resultCodeExtended) {
				Log.info("onCallback resultCode:" + resultCode);
				Log.info("onCallback resultCodeExtended:" + resultCodeExtended);

				mAsyncProcResultCode = resultCode;
				mAsyncProcResultCodeExtended = resultCodeExtended;
				mSemaphore.release();
			}
		});
		try
		{
			if(!mSemaphore.tryAcquire(processingTimeTimeout, TimeUnit.MILLISECONDS))
			{
				Log.error("mSemaphoreUpdateFW.tryAcquire returns false");
				mAsyncProcResultCode = 112;
				mAsyncProcResultCodeExtended = 0;
			}
		} catch (InterruptedException ex)
		{
			Log.error(ex.getMessage());
		}

		Log.info("end");
		return mAsyncProcResultCode;
	}

	private int restoreDeviceResisterSettings(HashMap<String, Integer> mapBackupSettings) {
		Log.info("Start");
		final int timeout = CenterManager.getOptionValue("Timeout");

		if (mapBackupSettings == null) {
			Log.error("Invalid argument");
			return 153;
		}

		for (String key : Def.FW_SETTINGS_BACKUP_REGISTER_LIST) {
			if (null == mapBackupSettings.get(key)) {
				Log.info("skipped:" + key);
				continue;
			}

			// Released by the write callback, or directly when the write request itself fails
			mSemaphoreGetFWSettings = new Semaphore(0);

			int retValue = configurationWrite(false, key, mapBackupSettings.get(key),
                new ConfigurationWriteListener() {
                @Override
                public void onWriteConfiguration(int resultCode, int stateCode) {
                    onReadConfigurationResultCode = resultCode;
                    if (onReadConfigurationResultCode != 0) {
                        Log.error("configurationWrite error!!! resultCode:" + resultCode);
                    }
                    mSemaphoreGetFWSettings.release();
                }
            });
			if (retValue != 0) {
				mSemaphoreGetFWSettings.release();
			}
			try {
				if (!mSemaphoreGetFWSettings.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
					Log.error("mSemaphoreGetFWSettings.tryAcquire returns false");
					break;
				}
			} catch (InterruptedException e) {
				Log.error(e.getMessage());
			}
		}

		onReadConfigurationResultCode = saveMemoryPrivateMethod();
		if (onReadConfigurationResultCode != 0) {
			Log.error("saveMemoryPrivateMethod Error ret:" + onReadConfigurationResultCode);
		}
		Log.info("End return:" + onReadConfigurationResultCode);
		return onReadConfigurationResultCode;
	}

	private int fwCheckSum(String fileName) throws java.io.IOException {
		Log.info("Start");

		int retValue = 153;
		FileInputStream inputStream = null;
		InputStreamReader reader = null;
		BufferedReader bufferedReader = null;
		try {
			String fwImagePath = mStoragePath + "/TEC/SDK/" + fileName;
			String strLine;
			String strBuffer;
			int nBufferLen;
			char[] caData;
			int nHexCheckSum;

			File fwImageFileObject = new File(fwImagePath);
			if (!fwImageFileObject.exists()) {
				Log.error("FW File does not exist:" + fwImagePath);
				retValue = 153;
			} else if (fwImageFileObject.length() < 1) {
				Log.error("FW File size is 0");
				retValue = 153;
			} else {
				inputStream = new FileInputStream(fwImageFileObject);
				reader = new InputStreamReader(inputStream, "UTF-8");
				bufferedReader = new BufferedReader(reader);

				while (true) {
					if (!bufferedReader.ready()) {
						retValue = 0;
						break;
					}
					strLine = bufferedReader.readLine();
					if (strLine != null) {
						if (!strLine.substring(0, 1).equals("S")) {
							Log.error("FW file format error line:" + strLine);
							retValue = 153;
							break;
						}

						strBuffer = strLine.substring(2);
						nBufferLen = strBuffer.length() / 2;
						caData = new char[nBufferLen];
						Asc_Hex_Data(strBuffer.toCharArray(), caData, 0);
						nHexCheckSum = 0;

						// The bytes of every record line must add up to 0xFF (mod 256)
						for(int i = 0; i < nBufferLen; i++) {
							nHexCheckSum += caData[i];
						}
						if((nHexCheckSum % 256) != 0xFF ) {
							Log.error("FW file checkSum error line:" + strLine);
							retValue = 153;
							break;
						}
					}
				}
			}
		} catch(java.io.UnsupportedEncodingException e) {
			Log.error(e.getMessage());
		} catch(java.io.FileNotFoundException e) {
			Log.error(e.getMessage());
		} catch(java.io.IOException e) {
			Log.error(e.getMessage());
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (reader != null) {
				reader.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			Log.info("End");
		}

		return retValue;
	}

	private int compareOpenDevice(String versionName, String openModelName) {

		if (openModelName.length() < (FWVersionNameOffset + HardwareNameSize + ModelNameSize)) {
			return 153;
		}

		openModelName = openModelName.substring((FWVersionNameOffset + HardwareNameSize), (FWVersionNameOffset + HardwareNameSize + ModelNameSize));
		if (openModelName.length() > versionName.length()) {
			openModelName = openModelName.substring(0, versionName.length());
		}
		if(!versionName.equalsIgnoreCase(openModelName)) {
			return 153;
		}
		return 0;
	}

	private int compareFWFileDevice(String deviceModelName, String fwFileModelName) {
		if (fwFileModelName.length() < (FWVersionNameOffset + HardwareNameSize + ModelNameSize)) {
			return 153;
		}

		fwFileModelName = fwFileModelName.substring(FWVersionNameOffset, (FWVersionNameOffset + HardwareNameSize + CompareModelNameSize));
		deviceModelName = deviceModelName.substring(0, fwFileModelName.length());
		if(!deviceModelName.equalsIgnoreCase(fwFileModelName)) {
			return 153;
		}
		return 0;
	}

	private int hiLowVersion(String deviceModelName, String fwFileModelName, boolean sleepFalseIsMsr) {
		int nRet = 106;
		Log.info("Start");
		try {
			int nModeConfig = CenterManager.getOptionValue("FWRewriteMode");
			int nOffset = HardwareNameSize + ModelNameSize + RegionNameSize + 2;
			String deviceVersion = deviceModelName.substring(nOffset, (nOffset + 3));
			deviceVersion = "0x" + deviceVersion;
			Log.info(deviceVersion);
			nOffset = FWVersionNameOffset + HardwareNameSize + ModelNameSize + RegionNameSize + 2;
			String strFWFileVersion = fwFileModelName.substring(nOffset, (nOffset + 3));
			strFWFileVersion = "0x" + strFWFileVersion;
			Log.info(strFWFileVersion);

			if(sleepFalseIsMsr)
			{
				if(deviceVersion.equals(strFWFileVersion))
				{
					nRet = 0;
				}
			}
			else
			{
				switch(nModeConfig)
				{
					default:
					case 0:
						if(strFWFileVersion.compareTo(deviceVersion) < 0)
						{
							nRet = 0;
						}
						break;
					case 1:
						nRet = 0;
						break;
					case 2:
						if(!deviceVersion.equals(strFWFileVersion))
						{
							nRet = 0;
						}
						break;
				}
			}
		} catch(Exception e) {
			Log.error(e.getMessage());
			nRet = 153;
		} finally {
			Log.info("End nRet = " + nRet);
		}
		return nRet;
	}

	private int writeFWRegisterFile(HashMap<String, Integer> mapBackupSettings)
	{
		Log.info("Start");
		int retValue = 106;
		FileOutputStream outputStream = null;
		OutputStreamWriter writer = null;
		BufferedWriter bufferedWriter = null;
		try {
			do {
				String strPath = mStoragePath + "/TEC/LowLevelConfigration/";
				File fileObject = new File(strPath);
				if (!fileObject.exists()) {
					if (fileObject.mkdirs() == false) {
						if (fileObject.exists() == false) {
							Log.error("Failed to create folder:" + strPath);
							retValue = Util.resultCodeSetter(106, 0);
							break;
						}
					}
				}
				ArrayList<String> list = new ArrayList<String>();
				File dir = new File(strPath);
				File[] files = dir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if(files[i].isFile()){
							final String fileName = files[i].getName();
							if (fileName.matches("\\A" + "LowLevelConfigration_" + "\\d{14}" + "\\.dat")) {
								list.add(fileName);
							}
						}
					}
				}
				int nLength = list.size();
				if (nLength > 2) {
					// Delete the oldest files so that only the two newest remain
					Collections.sort(list);
					for (int i = 0; i < nLength - 2; i++) {
						String fileName = strPath + list.get(i);
						fileObject = new File(fileName);
						if (!fileObject.delete()) {
							Log.error("Failed to delete file:" + fileName);
							return Util.resultCodeSetter(106, 0);
						}
					}
				}
				SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				Date date = new Date(System.currentTimeMillis());
				strPath = strPath + "LowLevelConfigration_" + simpleDataFormat.format(date) + ".dat";
				outputStream = new FileOutputStream(strPath,false);
				writer = new OutputStreamWriter(outputStream, "UTF-8");
				bufferedWriter = new BufferedWriter(writer);
				bufferedWriter.write("[VendorConfig]\n");
				for (String key : Def.FW_SETTINGS_BACKUP_REGISTER_LIST) {
					if (null != mapBackupSettings.get(key)) {
						String insertData =  key + "=" + String.format("%08X", mapBackupSettings.get(key)) + "\n";
						bufferedWriter.write(insertData);
					}
				}
				retValue = Util.resultCodeSetter(0, 0);
			}while(false);
		} catch(java.io.FileNotFoundException e) {
			Log.error(e.getMessage());
			retValue = Util.resultCodeSetter(106, 0);
		} catch(java.io.UnsupportedEncodingException e) {
			Log.error(e.getMessage());
			retValue = Util.resultCodeSetter(106, 0);
		} catch(java.io.IOException e) {
			Log.error(e.getMessage());
			retValue = Util.resultCodeSetter(106, 0);
		} finally {
			try {
				if (bufferedWriter != null) {
					bufferedWriter.close();
				}
				if (writer != null) {
					writer.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch(IOException e) {
				Log.error(e.getMessage());
			}
			Log.info("End");
		}
		return retValue;
	}

    private int programDll() {
        try {
            Log.info("Start");
            int retryCount = CenterManager.getOptionValue("FWRetryCount");

            if (RfidProperty.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()) {
                connectAddress = "USB";
            }

            if (0 != commonFWDownloadCommand(CommandGenerator.genFirmwareDLModeInCommand(), CommandBean.CommandType.CommandTypeFirmwareDLModeIn, retryCount)) {
                Log.error("Failed to commonFWDownloadCommand(genFirmwareDLModeInCommand)");
                return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
            }

            //８秒スリープ
            try {
                Thread.sleep(8000);
            } catch (InterruptedException e) {
            }

            if (isAvailableUF3000() && connectAddress.equalsIgnoreCase("USB")) {
                int reCode = waitRebootComplete();
                if (0 != reCode) {
                    Log.error("Failed to waitReboot");
                    return Util.resultCodeSetter(reCode, 0);
                }
            }

            BluetoothConnection.mFWUpdateBootMode = true;
            Log.debug("mFWUpdateBootMode = true");
            if (0 != commonFWDownloadCommand(CommandGenerator.genStartTecBootCommand(), CommandBean.CommandType.CommandTypeStartTecBoot, 0)) {
                Log.error("Failed to commonFWDownloadCommand(startTecBoot)");
            }

            if (0 != commonFWDownloadCommand(CommandGenerator.genEraseFirmwareProgramCommand(), CommandBean.CommandType.CommandTypeEraseFirmwareProgram, 5)) {
                Log.error("Failed to commonFWDownloadCommand(eraseFirmwareProgram)");
                return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
            }

            long count = 0;
            for (long dwAddress = m_ulPGM_START; dwAddress < m_ulPGM_START + m_ulPGM_END_ADD; dwAddress += 0x100) {
                count += 1;
                int reCode = sendText(dwAddress, retryCount);
                if (0 != reCode) {
                    Log.error("sendText error");
                    return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
                }

                long count2 = 0x06400 * count / m_ulPGM_END_ADD;
                if (updateEventHandler != null) {
                    updateEventHandler.onCallback(count2);
                }
            }
            if (0 != commonFWDownloadCommand(CommandGenerator.genCompleteDLFirmwareCommand(), CommandBean.CommandType.CommandTypeCompleteDLFirmware, retryCount)) {
                Log.error("Failed to commonFWDownloadCommand(CompleteDLFirmware)");
                return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
            }

            return Util.resultCodeSetter(0, 0);
        } finally {
            Log.info("End");
        }
    }

    private int commonFWDownloadCommand(String command, CommandBean.CommandType commandType, int retryCount) {
        int i = 0;
        try {
            Log.info("start com:" + command + " retry:" + retryCount);
            //コマンドタイムアウト設定
            int timeOut = 7000;
            if (commandType == CommandBean.CommandType.CommandTypeSendText) {
                timeOut = 20000;
            }

            //コマンド送信
            for (i = 0; i < retryCount + 1; i++) {
                Log.debug("loop count i=" + i);
                mSemaphoreFWDownLoad = new Semaphore(0);

                CommandBean commandBean = new CommandBean(command, commandType, new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        Log.info("onCallback resultCode:" + resultCode + " resultCodeExtended:" + resultCodeExtended);
                        //コマンドコンプリート取得
                        mAsyncProcResultCode = resultCode;
                        mAsyncProcResultCodeExtended = resultCodeExtended;
                        mSemaphoreFWDownLoad.release();
                    }
                }, CommandBean.CallBackType.CallBackTypeResultCallbackHandler, timeOut);

                if (!inputQueue.offer(commandBean)) {
                    Log.error("failed to offer to inputQueue");
                    mSemaphoreFWDownLoad.release();
                    return Util.resultCodeSetter(106, 0);
                }

                try {
                    mSemaphoreFWDownLoad.acquire();
                } catch (InterruptedException e) {
                    Log.error(e.getMessage());
                }

                if (mAsyncProcResultCode != 0) {
                    continue;
                } else {
                    Log.debug("commonFWDownloadCommand is success");
                    break;
                }
            }

            return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
        } finally {
            Log.info("end i=" + i);
        }
    }

    /****************************************************************************
     *	@function	テキストセンド
     *	@param		dwAddress アドレス
     *	@param		n_RetryCount リトライカウント
     *	@return		結果コード
     ****************************************************************************/
    private int sendText(long dwAddress, int n_RetryCount) {
        long dwMAX = 0x100;
        long dwStartPos = dwAddress - m_ulPGM_START;
        int n_RetoStatus;
        // 先頭8バイトのヘッダ + データ部
        int n_SendCharCol = (int) dwMAX + 8;
        byte[] bSendCommand = new byte[n_SendCharCol];
        int i = 0;
        byte bCSum = 0x00;
        long dwPos = dwStartPos;

        try {
            Log.info("Start");
            while (dwMAX != 0) {
                bSendCommand[i + 8] = convertData[(int) dwPos];
                bCSum ^= bSendCommand[i + 8];
                dwPos++;
                dwMAX--;
                i++;
            }
            bSendCommand[0] = 0x73;
            bSendCommand[1] = 0x73;
            bSendCommand[2] = (byte) (0xFF & (dwAddress));
            bSendCommand[3] = (byte) ((0xFF00 & (dwAddress)) >> 8);
            bSendCommand[4] = (byte) ((0xFF0000 & (dwAddress)) >> 16);
            bSendCommand[5] = bCSum;
            bSendCommand[6] = (byte) (0xFF & i);
            bSendCommand[7] = (byte) ((0xFF00 & i) >> 8);

            StringBuilder commandBuilder = new StringBuilder();
            for (int j = 0; j < n_SendCharCol; j++) {
                commandBuilder.append(String.format("%02X", bSendCommand[j]));
            }

            n_RetoStatus = commonFWDownloadCommand(commandBuilder.toString(), CommandBean.CommandType.CommandTypeSendText, n_RetryCount);

            if (0 != n_RetoStatus) {
                Log.error("Failed to commonFWDownloadCommand(SendText)");
                return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
            }

            n_RetoStatus = commonFWDownloadCommand(CommandGenerator.genWriteProgramDataCommand(), CommandBean.CommandType.CommandTypeWriteProgramData, n_RetryCount);
            if (0 != n_RetoStatus) {
                Log.error("Failed to commonFWDownloadCommand(writeProgramData)");
                return Util.resultCodeSetter(mAsyncProcResultCode, mAsyncProcResultCodeExtended);
            }

            return Util.resultCodeSetter(0, 0);
        } finally {
            Log.info("End");
        }
    }

    /**
     * *************************************************************************
     *
     * @function 再起動完了待ち
     * *************************************************************************
     */
    private int waitRebootComplete() {
        boolean connectFlg = false;
        try {
            Log.info("Start isClaimed:" + RfidProperty.isClaimed());

            // 接続状態確認
            int i;
            if (RfidProperty.isClaimed()) {
                // disconnect完了まで待つ
                for (i = 0; i <= 20; i++) {
                    if (!RfidProperty.isClaimed()) {
                        Log.info("isClaimed() true -> false");
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.error("failed to Thread.sleep" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            if (isAvailableUF3000() && connectAddress.equalsIgnoreCase("USB")) {
                for (i = 0; i <= 20; i++) {
                    if (isUSBPermission()) {
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.error("failed to Thread.sleep" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                Log.info("USBPermission:" + isUSBPermission());
            }

            connect(connectAddress);

            Log.info("isClaimed:" + RfidProperty.isClaimed());
            for (i = 0; i <= 20; i++) {
                if (!RfidProperty.isClaimed()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.error("failed to Thread.sleep" + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    Log.info("isClaimed() false -> true");
                    break;
                }
            }
            Log.info("isClaimed:" + RfidProperty.isClaimed());

            connectFlg = RfidProperty.isClaimed();

            if (!connectFlg) {
                //待っても再接続できなかった場合
                return 107;
            }

            return 0;

        } finally {
            Log.info("End");
        }
    }

    private void restartFirmware() {
        Log.info("start");
        try {
            CommandBean commandBean = new CommandBean(CommandGenerator.genRestartFirmWareCommand(), CommandBean.CommandType.CommandTypeRestartFirmWare, new ResultCallback() {
                @Override
                public void onCallback(int resultCode, int resultCodeExtended) {
                    Log.info("onCallback resultCode:" + resultCode + " resultCodeExtended:" + resultCodeExtended);
                }
            }, CommandBean.CallBackType.CallBackTypeResultCallbackHandler, 7000);

            if (!inputQueue.offer(commandBean)) {
                Log.error("failed to offer to inputQueue");
            }
            waitRebootComplete();
        } finally {
            Log.info("end");
        }
    }

    private void setFWDownLoadParam() {
        FWVER_SIZE = 0x34;
        FWVER_ADDR = 0x100;
        TEXT_MAXSIZE = 0x65000;
        WRTENDFLG_SIZE = 0x02;
        CSUMDATA_SIZE = 0x02;
        SIZEINFO_SIZE = 4;
        SIZEINFO_ADDR = 0x134;
        WRTENDFLG_ADDR = 0x138;
        WRTENDFLG_DATA1 = 0x5A;
        WRTENDFLG_DATA2 = 0xA5;

        FWVersionNameOffset = 3;
        HardwareNameSize = 13;
        ModelNameSize = 20;
        RegionNameSize = 4;
        FWVersionSize = 5;
        FWVersionDateSize = 10;

        CompareModelNameSize = 20;

    }

    @Override
    public int getDoubleReadMode(final DoubleReadModeCallback callback) {
        Log.info("Start");
        try {

            if (callback == null) {
                Log.error("callback is null");
                return Util.resultCodeSetter(153, 0);
            }

            int reCode = configurationRead(false, "PCW", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int flag, int resultCode, int resultCodeExtended) {
                    int doubleReadMode = ((flag & 0x00020000) != 0) ? 1 : 0;
                    Log.info("callback start");
                    callback.onCallback(doubleReadMode, resultCode, resultCodeExtended);
                    Log.info("callback end");
                }
            });

            return reCode;
        } finally {
            Log.info("end");
        }
    }

    @Override
    public int setDoubleReadMode(final int mode, final ResultCallback callback) {
        Log.info("Start");

        try {
            if (mode != 0 && mode != 1) {
                Log.error("mode is not0and1");
                return Util.resultCodeSetter(153, 0);
            }

            int readRet = configurationRead(false, "PCW", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int flag, int resultCode, int resultCodeExtended) {
                    if (resultCode == 0 || callback == null) {
                        //ConfigurationWrite
                        flag = (flag & 0xFFFDFFFF) | ((mode == 1) ? (1 << 17) : 0);
                        configurationWrite(false, "PCW", flag, new ConfigurationWriteListener() {
                            @Override
                            public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                if (callback != null) {
                                    Log.info("callback start");
                                    callback.onCallback(resultCode, resultCodeExtended);
                                    Log.info("callback end");
                                }
                            }
                        });
                        return;
                    }

                    Log.info("callback start");
                    callback.onCallback(resultCode, resultCodeExtended);
                    Log.info("callback end");
                }
            });

            return readRet;
        } finally {
            Log.info("End");
        }
    }

    @Override
    public int startReadTagsEx(int mode, String areaName, String pc, int timeout, int lockinventory, int epc, String accesspassvar,
                               DataEventHandler dataListener, ErrorEventHandler finisheHandler) {
        //未サポート
        Log.error("Not supported on UF-2200 devices.");
        return Util.resultCodeSetter(106, 0);
    }

    @Override
    public int stopReadTagsEx(ResultCallback readTagsExStopListener) {
        //未サポート
        Log.error("Not supported on UF-2200 devices.");
        return Util.resultCodeSetter(106, 0);
    }

    private class MonitoringTriggerSwStateTask extends TimerTask {
        private TriggerEventHandler triggerEvent = null;
        private ErrorEventHandler errorEvent = null;

        private MonitoringTriggerSwStateTask(TriggerEventHandler triggerEvent,
                                             ErrorEventHandler errorEvent) {
            Log.debug("トリガ監視開始");
            this.triggerEvent = triggerEvent;
            this.errorEvent = errorEvent;
        }

        @Override
        public void run() {
            synchronized (mTriggerLock) {
                if (!monitoringTriggerSwStateMode) {
                    return;
                }
                Log.debug("トリガ監視中");

                // トリガボタンの状態を取得コールバック
                if (triggerEvent != null) {
                    String command = CommandGenerator.startMonitoringTriggerSwStateCommand();
                    CommandBean commandBean = new CommandBean(command,
                            CommandBean.CommandType.CommandTypeStartMonitoringTriggerSwState,
                            new TriggerEventResultHandler() {
                                @Override
                                public void onEvent(int state, int resultCode, int resultCodeExtended) {

                                    // errorハンドラ登録済みはerrorハンドラをコールする
                                    if ((errorEvent != null) && (resultCode != 0)) {
                                        Log.info("コールバック 開始");
                                        errorEvent.onEvent(resultCode, resultCodeExtended);
                                        Log.info("コールバック 終了");
                                        return;
                                    }
                                    if (triggerEvent != null) {
                                        Log.info("コールバック 開始");
                                        triggerEvent.onEvent(state);
                                        Log.info("コールバック 終了");
                                    }
                                }
                            },
                            CommandBean.CallBackType.CallBackTypeTriggerSwStateCallback, CenterManager.getOptionValue("Timeout"));

                    if (!inputQueue.offer(commandBean)) {
                        Log.error("inputQueueへのofferに失敗");
                    }
                }
            }
        }
    }

    private int GetBitAnd(int nBit) {
        long iMask = 0;
        iMask = ((long) 1 << (32 - nBit)) - 1;
        iMask = (~iMask) & 0xFFFFFFFF;
        return (int) iMask;
    }

    protected boolean checkPowerRange(int power) {
        return (power >= 0 && power <= 19) ||
               (power >= 0 && power <= 26) ||
                (power >= 0 && power <= 31);
    }

    protected int analyzeBatteryData(int sts_here) { return 0; }
    protected boolean isAvailableUF3000() { return false; }
    public boolean isUSBPermission() { return true; }

    protected String convertUF2200BarcodeType(String originalData, int size, String barcodeType) {
        String barcodeID = originalData;
        return barcodeID;
    }

    protected String convertUF2200BarcodeData(String barcodeTypeIn, int barcodeDataSize, String deviceBarcode) {
        String barcodeData = deviceBarcode;
        return barcodeData;
    }

	private class ContinuousReadTask extends TimerTask {

		private int timeout = -1;
		private byte[] filterID = null;
		private byte[] filterMask = null;
		private ErrorEventHandler errorEventHandler = null;

		public ContinuousReadTask(int timeout, byte[] filterID, byte[] filterMask, ErrorEventHandler errorEventHandler) {
			if (timeout == -1) {
				this.timeout = 600000;
			} else {
				this.timeout = timeout;
			}
			this.filterID = filterID;
			this.filterMask = filterMask;
			this.errorEventHandler = errorEventHandler;
		}

		@Override
		public void run() {
			Log.debug("ContinuousReadTask run!");
			final boolean powerAutomaticAdjustmentContinuousReadMode;
			boolean continuousReadMode;
			final boolean isOK;
			synchronized (mLock) {
				powerAutomaticAdjustmentContinuousReadMode = RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode();
				continuousReadMode = RfidProperty.isContinuousReadMode();
				isOK = stopReqFlg;
			}
			if (!isOK && !continuousReadMode && !powerAutomaticAdjustmentContinuousReadMode)
				return;
			if (!isOK) {
				int tid = powerAutomaticAdjustmentContinuousReadMode ? 5 : 1;
				final int readTagIDs_ret = readTagIDs(false, tid, filterID, filterMask, timeout,
						new ResultTagCallback(){
					@Override
					public void onCallback(final int result, final int error_code, final
							HashMap<String, TagPack> tagPack) {

						HashMap<String, TagPack> tagPack_	= (tagPack == null) ? null
								: new HashMap<String, TagPack>(tagPack);

						if (CenterManager.getOptionValue("TwiceDuplicateEnable") != 0) {

							if (tagPack_ != null) {
								HashMap<String, TagPack> _tagPack = new HashMap<String, TagPack>();

								for (Map.Entry<String, TagPack> entry : tagPack_.entrySet()) {
								    if (twiceDuplicateBuffar.containsKey(entry.getKey()) == false) {
									    twiceDuplicateBuffar.put(entry.getKey(), new Date());
								    } else {
								    	_tagPack.put(entry.getKey(), tagPack_.get(entry.getKey()));
								    	twiceDuplicateBuffar.remove(entry.getKey());
								    }
								}
								tagPack_ = new HashMap<String, TagPack>(_tagPack);
							}

							optimizeBuffar();
						}

						synchronized (mLock) {
							// データイベントバッファリング
							if (tagPack_ != null) {
								if ((dataEventBuffar.size() + tagPack_.size()) >= 3000) {
									for (Map.Entry<String, TagPack> entry : tagPack_.entrySet()) {
										dataEventBuffar.put(entry.getKey(), entry.getValue());
										if (dataEventBuffar.size() > 3000) {
											Log.info("バッファリング中のタグ数が3000を超えています。");
											break;
										}
									}
								} else {
									Log.debug("取得したタグの数 = " + tagPack_.size());
									Log.debug("現在のdataEventBuffar = " + dataEventBuffar.size());
									dataEventBuffar.putAll(tagPack_);
								}
							}
							if (RfidProperty.isDataEventEnabled() && dataEventHandler != null) {
								if (dataEventBuffar.size() == 0
										&& CenterManager.getOptionValue("ZeroFire") == 0) {
									Log.debug("バッファリング中のデータイベントが0でzeroFireが0なのでイベント通知しない");

								} else {
									RfidProperty.setDataEventEnabled(false);
									HashMap<String, TagPack> dataEventBuffar_ = new HashMap<String, TagPack>(dataEventBuffar);
									Log.info("コールバック 開始");
									dataEventHandler.onEvent(dataEventBuffar_);
									Log.info("コールバック 終了");
									dataEventBuffar.clear();
								}
							}
						}

						if (result != 0 && errorEventHandler != null) {
							errorEventHandler.onEvent(result, error_code);
						}

						// 結果が107の場合、または中断された場合は再読取りしない
						if (result != 107 && (!sendCommandRunnableAbortFlag)) {
							Timer timer = new Timer();
							long intervalTimer = RfidProperty.getReadTimerInterval();
							if (intervalTimer <= 0) {
								intervalTimer = 1;
							}
							Log.debug("インターバル = " + intervalTimer);
							timer.schedule(new ContinuousReadTask(timeout, filterID, filterMask, errorEventHandler),
									intervalTimer);
						}
					}
				});
				if (readTagIDs_ret != 0) {
					stopContinuousTask();
					if (errorEventHandler != null) {
						Log.info("コールバック 開始");
						errorEventHandler.onEvent(readTagIDs_ret, 0);
						Log.info("コールバック 終了");
					}

				}
			} else {
				final int readTagIDs_ret = readTagIDs(false, 2, filterID, filterMask, timeout,
						new ResultTagCallback(){
					@Override
					public void onCallback(final int result, final int error_code, final
							HashMap<String, TagPack> tagPack) {
						if (result != 0) {
							synchronized (mLock) {
								if (stopCallback != null) {
									Log.info("コールバック 開始");
									stopCallback.onCallback(result, error_code);
									Log.info("コールバック 終了");
									stopCallback = null;
								}
							}
						} else {
							synchronized (mLock) {
								// データイベントバッファリング
								if (tagPack != null) {
									if ((dataEventBuffar.size() + tagPack.size()) >= 3000) {
										for (Map.Entry<String, TagPack> entry : tagPack.entrySet()) {
										    dataEventBuffar.put(entry.getKey(), entry.getValue());
										    if (dataEventBuffar.size() > 3000) {
										    	Log.info("バッファリング中のタグ数が3000を超えています。");
										    	break;
										    }
										}
									} else {
										Log.debug("取得したタグの数 = " + tagPack.size());
										Log.debug("現在のdataEventBuffar = " + dataEventBuffar.size());
										dataEventBuffar.putAll(tagPack);
									}
								}
							}
							synchronized (mLock) {
								// 停止コールバックを通知する
								if (stopCallback != null) {
									Log.info("コールバック 開始");
									stopCallback.onCallback(result, error_code);
									Log.info("コールバック 終了");
									stopCallback = null;
								}
							}
						}
					}
				});
				if (readTagIDs_ret != 0) {
					// 読取り開始でエラーが発生した場合
					stopContinuousTask();
					synchronized (mLock) {
						if (stopCallback != null) {
							Log.info("コールバック 開始");
							stopCallback.onCallback(readTagIDs_ret, 0);
							Log.info("コールバック 終了");
							stopCallback = null;
						}
					}
				} else {
					stopContinuousTask();
				}
			}
		}
	}

	private class ContinuousReadBarcode extends TimerTask {

		@Override
		public void run() {
			// Barcode連読停止フラグがセットされた場合、処理を終了する
			Log.info("ContinuousReadBarcode run start");
			synchronized (mLock) {
				if (m_isStopReadBarcode) {
					Log.info("ContinuousReadBarcode run end");
					return;
				}
			}
			// BarcodeRead
			ReadBarcode(new ReadBarcodeCallback() {
				@Override
				public void onCallback(HashMap<String, String> barcodeData, int result, int error_code) {
					// 正常にBarcodeデータが読めた場合のみ実行する
					if (result == 0 && barcodeData != null && barcodeData.get("Barcode") != null) {

						if (m_soundmode == 0 || m_soundmode == 1) {
							if (m_soundmode == 1) {
								// 前回の読取りバーコードと比較
								if (barcodeData.get("Barcode").equals(preBarcodeData)) {
									switch (isSameBarcode) {
									case 0:
										isSameBarcode = 1;
										break;
									case 1:
										isSameBarcode = 2;
										break;
									case 2:
										isSameBarcode = 2;
										break;
									}
								} else {
									isSameBarcode = 0;
								}
							} else {
								isSameBarcode = 0;
							}

							// サウンド出力
							if (isSameBarcode == 1) {
								startBarcodeReadSound(1);
							} else {
								startBarcodeReadSound(0);
							}
						}
						preBarcodeData = barcodeData.get("Barcode");

						Log.info("ReadBarcodeコールバック 開始");
						m_ReadBarcodeCallback.onCallback(barcodeData, result, error_code);
						Log.info("ReadBarcodeコールバック 終了");
					} else {
						synchronized (mLock) {
							// Barcode連読停止フラグがセットされ、結果が112の場合、
							// コールバックを返さない
							if (!(m_isStopReadBarcode && result == 112)) {
								m_ReadBarcodeCallback.onCallback(null, result, error_code);
							} else {
								Log.info("not return callback");
							}
						}
					}
					// Reading again.
					new Timer().schedule(new ContinuousReadBarcode(), (long)1);

				}
			});
			Log.info("ContinuousReadBarcode run end");
		}

		private void  startBarcodeReadSound(int soundtype){

			try {
				if (mp!=null)
				{
					mp.release();
					mp=null;
				}

				String soundfile = "";
				switch (soundtype) {
				case 0:
					soundfile = mStoragePath + "/TEC/sound/" + m_soundfile1;
				break;
				case 1:
					soundfile = mStoragePath + "/TEC/sound/" + m_soundfile2;
				break;
				default:
					soundfile = mStoragePath + "/TEC/sound/" + m_soundfile1;

				}

				mp = new MediaPlayer();
				mp.setDataSource(soundfile);
				mp.prepare();
				mp.start();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
