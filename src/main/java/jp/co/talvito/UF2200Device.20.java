package jp.co.talvito;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.DoubleReadModeCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.callback.TriggerEventResultHandler;

class UF2200Device extends AbstractDevice {
    final static Object mTriggerLock = new Object();

    protected boolean monitoringTriggerSwStateMode;

    private Semaphore mSemaphoreFWDownLoad;
    private int mAsyncProcResultCode;
    private int mAsyncProcResultCodeExtended;

    protected static int FWVER_ADDR = 0x100;
    protected static int FWVER_SIZE = 0x34;
    protected static int TEXT_MAXSIZE = 0x65000;
    protected static int WRTENDFLG_SIZE = 0x02;
    protected static int CSUMDATA_SIZE = 0x02;
    protected static int SIZEINFO_SIZE = 4;
    protected static int SIZEINFO_ADDR = 0x134;
    protected static int WRTENDFLG_ADDR = 0x138;
    //プログラムアドレス
    long m_ulPGM_START;
    long m_ulPGM_END_ADD;
    protected static int HardwareNameSize = 13;
    //ファームバージョンアドレス
    protected static int FWVersionNameOffset = 3;
    protected static int ModelNameSize = 20;
    protected static int RegionNameSize = 4;
    protected static int FWVersionSize = 5;
    protected static int FWVersionDateSize = 10;

    protected static int CompareModelNameSize = 20;
    private FWUpdateEventHandler updateEventHandler;
    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();

    private byte[] convertData;

    protected static int WRTENDFLG_DATA1 = 0x5A;
    protected static int WRTENDFLG_DATA2 = 0xA5;
    protected String connectAddress;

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
}
