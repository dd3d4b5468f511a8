package jp.co.talvito;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.ReadBarcodeCallback;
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

}
