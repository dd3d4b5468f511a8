package jp.co.talvito;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.BatteryReadCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.callback.RssiCallback;
import jp.co.talvito.callback.TriggerEventResultHandler;
import jp.co.talvito.model.TagPack;

class UF2200Device extends AbstractDevice {

    static final Object mLock = new Object();

    /** Bluetoothインスタンス */
    private BluetoothConnection bluetoothConnection = null;
    /** 実行コマンドの待ち行列 */
    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();

    private HashMap<String, TagPack> dataEventBuffar = new HashMap<String, TagPack>();
    protected HashMap<String, Date> twiceDuplicateBuffar = new HashMap<String, Date>();
    protected boolean startReadTagsExStartingFlag;
    protected boolean requestBreak;

    /** ErrorEventタイマー */
    protected Timer timeoutTimer;
    /** タイムアウト間隔 */
    protected int startReadTagsExTimeout;
    /** ErrorEventHandler */
    protected ErrorEventHandler errorEventHandler;
    private MonitoringTriggerSwStateTask monitoringTriggerSwStateTask;
    private Timer monitoringTriggerSwStateTimer;
    protected boolean monitoringTriggerSwStateMode;
    private int triggerSwState;

    protected String connectAddress;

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
}
