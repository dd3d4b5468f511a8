/*
 * Drives a UF-3000 RFID reader by specializing UF2200Device: every write in this class goes
 * through one UF3000Connection, which connect() opens over USB first and over BLE otherwise. Most
 * public operations do not talk to the device directly. They validate their arguments, build a
 * command string with CommandGenerator, wrap it in a CommandBean and offer it to the inherited
 * inputQueue, then return a result code, mostly without waiting. sendMessage and sendData,
 * overridden from the parent, write through that same connection. Flags such as
 * m_isStopReadBarcode and startReadTagsExStartingFlag are read and set under mLock, and
 * clearOutput, stopReadBarcode and dissconnect interrupt pending receives or timers.
 */
package jp.co.talvito;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.model.TagPack;

/**
 * RFIDデバイスを操作するクラス
 *
 */

public class UF3000Device extends UF2200Device {
    /**
     * Created once in the constructor and used by every connect, write, abort and USB query in
     * this class; several methods still null-check it before use.
     */
    private UF3000Connection uf3000Connection;

    /**
     * コンストラクタ
     * @param context Context
     * @param listener リスナー
     */

    public UF3000Device(Context context, DeviceListener listener) {

        // The parent constructor runs first, so inherited members such as
        // bluetoothConnectionListener, inputQueue and currentExecCommandQueue are available to the
        // lines below.
        super(context,listener);

        // The connection reports link events to the inherited bluetoothConnectionListener, so
        // state changes from both USB and BLE reach the parent's handling.
        uf3000Connection = new UF3000Connection(context,bluetoothConnectionListener);
        this.listener = listener;

        // 全バッファのクリア
        inputQueue.clear();
        // Both queues are emptied so no command queued during parent construction is waiting when
        // the first real command is offered.
        currentExecCommandQueue.clear();

        // Must stay in the constructor, after super, so the UF-3000 firmware layout values are
        // assigned before any firmware-file operation reads them.
        setFWDownLoadParam();
    }

    /**
     * デバイスに接続します。
     * USBデバイスを開けない場合はBLEで接続する。
     *
     * @param connectAddress 接続先のアドレス
     * 		USB接続の場合は"USB"、それ以外は接続先のアドレス
     * @return true : 成功 , false : 失敗
     */
    @Override
    public boolean connect(String connectAddress) {
        Log.info("Start address = " + connectAddress);

        // The address is stored before the USB check, so it is recorded even when the method
        // returns early because USB is already connected.
        this.connectAddress = connectAddress;
        if (this.uf3000Connection.isUSBConnected()) {
            Log.info("already connected to USB");
            return true;
        }

        // USB is always tried first, even when a BLE address is given; only a failed open leads to
        // the BLE path below.
        boolean result = this.uf3000Connection.usbOpen();
        Log.info("usbConnection.usbOpen() = " + result);
        if (!result) {
            // An explicit "USB" address means BLE is not an acceptable fallback, so a failed open
            // ends the attempt with false.
            if (connectAddress.equalsIgnoreCase("USB")) {
                Log.error("Failed to open USB device...error end");
                return false;
            } else {
                // BLE接続へ
                Log.error("Failed to open USB device...Try BLE connection");
                return uf3000Connection.connect(connectAddress);
            }
        } else {
            Log.info("Successful opening of USB device");
            Log.info("CommunicationMode = " + RfidProperty.getCommunicationMode());
            // The mode, claimed flag, state notification 11 and connection state 1 are set only on
            // a switch into USB mode; when USB mode is already recorded, these steps are skipped.
            if (RfidProperty.getCommunicationMode() != TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()) {
                RfidProperty.setCommunicationMode(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt());
                RfidProperty.setClaimed(true);
                listener.onStateChanged(11);
                RfidProperty.setConnectionState(1);
            }

            // The literal "USB" is passed rather than connectAddress, so the connection is told to
            // use the opened USB device whatever address the caller gave.
            return this.uf3000Connection.connect("USB");
        }
    }

    /**
     * デバイスとの接続を切断します。
     */
    @Override
    public void dissconnect() {
        Log.info("Start");
        // コネクションが存在する場合は切断する
        if (uf3000Connection != null) {
            uf3000Connection.dissconnect();
        }
        // Connection state 2 is recorded even when no connection object exists.
        RfidProperty.setConnectionState(2);

        // Timeout時間タイマーが起動していたらキャンセルする
        if (timeoutTimer != null) {
            // The timer is cancelled and the field nulled so that no timeout fires for a link that
            // is already closed, and a later null check sees no timer.
            timeoutTimer.cancel();
            timeoutTimer = null;
            Log.debug("Cancel T+ Timeout.");
        }
    }

    /**
     * すべてのデータをクリアします。
     *
     * @return リザルトコード
     */
    @Override
    public int clearOutput() {
        Log.info("Start");

        // 受信待ちから復帰させるため、中断コマンドを投入する
        requestBreak = true;
        CommandBean commandBean = new CommandBean("", CommandBean.CommandType.CommandTypeBreakEnd, null,null, 0);
        if (!inputQueue.offer(commandBean)) {
            // When the queue refuses the break command, the flag is lowered again so no break is
            // left pending without a command to match it.
            requestBreak = false;
            return Util.resultCodeSetter(106, 0);
        }

        // 通信中の受信待ちを中断する
        if(uf3000Connection != null) {
            uf3000Connection.abort();
        }

        return Util.resultCodeSetter(0,0);
    }

    /**
     *  各コマンドの送信処理
     *	コマンドをデバイスに送信する
     *
     * @param command 送信するコマンド
     * @param timeOut タイムアウト
     * @return  true : 成功 , false : 失敗
     */

    @Override
    protected boolean sendMessage(String command, int timeOut) {
        Log.info("Start");
        // An empty command is rejected without touching the connection and returns false.
        if (command.length() > 0) {
            Log.info("Send command = " + command);
            // Commands are ASCII-style strings, so they are encoded as UTF-8 bytes before being
            // written with the given timeout.
            byte[] dataBuf = command.getBytes(Charset.forName("UTF-8"));
            return uf3000Connection.write(dataBuf,timeOut);
        } else {
            return false;
        }
    }

    /**
     * 	MCUへ送信処理
     *
     * @param transmitData 送信データ
     * @param timeOut 送信タイムアウト
     * @return true : 送信成功  false : 送信失敗
     */
    @Override
    protected boolean sendData(byte transmitData[], int timeOut){

        // Raw bytes are written as they are, with no length or content check, unlike sendMessage.
        return uf3000Connection.write(transmitData,timeOut);
    }

    /**
     * 接続コネクションのUSBが許可済みかの判断
     *
     * @return true:許可済み false:未許可
     */
    @Override
    public boolean isUSBPermission(){

        return uf3000Connection.isUSBPermission();
    }


    /**
     * バーコード読み取り動作の中止
     *
     * @param callback バーコード読み取り動作の中止通知Callback
     * @return リザルトコード
     */
    @Override
    public int stopReadBarcode(ReadBarcodeCallback callback) {

        // The whole stop sequence runs under mLock, so it cannot interleave with startReadTagsEx
        // or stopReadTagsEx, which use the same lock.
        synchronized (mLock) {

            Log.info("Start callback = " + callback);

            // callback 未指定（Null）の場合
            if (callback == null) {
                Log.error("callback is null");
                return Util.resultCodeSetter(153, 0);
            }

            // m_isStopReadBarcode being true means no barcode read is active, so a stop request in
            // that state is refused.
            if (m_isStopReadBarcode) {
                // バーコード読み取り中ではない場合
                Log.error("No startReadBarcode");
                return Util.resultCodeSetter(106, 1);
            } else {
                // The flag is set before queuing the stop command, and inputQueue is cleared so
                // commands still waiting do not run ahead of the stop.
                m_isStopReadBarcode = true;
                inputQueue.clear();

                // 通信中の受信待ちを中断する
                if (this.uf3000Connection != null) {
                    this.uf3000Connection.abort();
                }

                String command = CommandGenerator.genStopReadBarcodeCommand();

                int timeoutValue = CenterManager.getOptionValue("Timeout");

                if(this.uf3000Connection != null && this.uf3000Connection.isUSBConnected()) {
                    // Over USB the stop command uses a fixed 200 ms timeout instead of the
                    // "Timeout" option value.
                    timeoutValue = 200;         // USB接続の場合、Timeoutを200msecとする
                }

                // コマンドで構造体を生成する
                CommandBean commandBean =
                        new CommandBean(
                                command,
                                CommandBean.CommandType.CommandTypeStopReadBarcode,
                                callback,
                                CommandBean.CallBackType.CallBackTypeStopReadBarcodeCallback,
                                timeoutValue);

                // 送信データをinputQueueにオファーする(入れれなかった場合はエラーを返す)
                if (!inputQueue.offer(commandBean)) {
                    Log.error("failed to offer to inputQueue");
                    return Util.resultCodeSetter(106, 0);
                }

                if(this.uf3000Connection != null && this.uf3000Connection.isUSBConnected()) {
                    try {
                        // wait() releases mLock while it blocks, for up to 1000 ms, so another
                        // thread holding the lock can notify. An interrupt only gets logged, and
                        // the method still returns success.
                        mLock.wait(1000);
                    } catch (InterruptedException e) {
                        Log.error("failed to Thread.sleep" + e.getMessage());
                    }
                }
                Log.info("End");
                return Util.resultCodeSetter(0, 0);
            }
        }
    }

    /** タグの読み取り速度タイプを判定する
     *
     * @param tagReadMode タグの読み取り速度タイプ
     * @return true: 適正値の場合   false: タグの読み取り速度タイプが間違っている場合
     */
    @Override
    protected boolean checkTagReadMode(final int tagReadMode) {

        boolean result = true;

        // Accepts tagReadMode only within the inclusive range from FM0_TYPE to FM0_300K; values
        // below or above that range give false.
        if(tagReadMode > TecRfidSuite.TagReadSpeedType.FM0_300K.getInt() ||
                tagReadMode < TecRfidSuite.TagReadSpeedType.FM0_TYPE.getInt()) {

            result = false;
        }
        return result;
    }

    /**
     * Classifies a battery status word by its bits into 1, 2 or 3. Example: 0x8032 has bit 15 set,
     * bits 8 and 7 clear and low seven bits 0x32, so it gives 1. A word of 0x4032 gives 2, but
     * only when continuous reading is off and no barcode read is active. Any other pattern gives
     * 3.
     */
    @Override
    protected int analyzeBatteryData(int batteryLevel){

        int result;

        Log.info("Start. value:" + String.format("%08x", batteryLevel));

        int bit15= batteryLevel&0x8000;
        int bit14= batteryLevel&0x4000;
        int bit8= batteryLevel&0x0100;
        int bit7= batteryLevel&0x0080;
        int bit0_6= batteryLevel&0x007f;

        // All four conditions must hold for result 1; a low seven-bit value of exactly 0x64, or
        // bit 7 or bit 8 set, drops through to the later checks.
        if (bit15!=0 && bit7==0 && bit0_6!=0x64 && bit8==0){

            // 100%以下
            result=1;
            Log.info("End");
            return result;
        }
        try{
            // 動作不能状態の判定（連続読み取り・バーコード読み取りを行っていない場合）
            if(bit15 ==0 && bit14 !=0 && bit7==0 && bit0_6!=0x64 && bit8==0 && !RfidProperty.isContinuousReadMode() &&  m_isStopReadBarcode){
                result=2;
            }else {
                // アラーム
                result=3;
            }
        } finally {
            Log.info("End");
        }
        return result;
    }

    /**
     * オプション値の取得
     *
     * @param options オプションの値
     * @return リザルトコード
     */
    @Override
    public int getSdkOptions(HashMap<String, String> options){
        // Adds no UF-3000 handling; the parent's option handling is used as it is.
        return super.getSdkOptions(options);
    }

    /**
     * オプション値の設定
     *
     * @param sdkOptions オプション値
     * @return リザルトコード
     */
    @Override
    public int setSdkOptions(HashMap<String, String> sdkOptions){
        // Adds no UF-3000 handling; option validation and storage are left to the parent.
        return super.setSdkOptions(sdkOptions);
    }

    /**
     *
     *  周波数帯の設定
     *
     * @param concurrentNumberForInventory 並行動作の同時処理数
     * @param frequency 周波数帯（チャンネル）
     * @param resultCallback 完了通知コールバック
     * @return リザルトコード
     */
    @Override
    public int setFrequency( int concurrentNumberForInventory,  ArrayList<Integer>frequency, ResultCallback resultCallback){

        // Frequency validation and queuing are left entirely to the parent implementation.
        return super.setFrequency(concurrentNumberForInventory,frequency,resultCallback);
    }

    /**
     * RFタグ読み取り動作実行中の受信
     *
     * @param tagPackList 読み取ったタグの情報
     * @return リザルトコード
     */
    @Override
    public int takeContinuousTag(Map<String,TagPack>tagPackList){

        // Tags collected during continuous reading are handed over by the parent implementation
        // unchanged.
        return super.takeContinuousTag(tagPackList);
    }

    /**
     * 指定したファームウェアファイルに含まれるファームウェアバージョンを取得する
     *
     * @param firmwareFilePath ファームウェアファイルパス
     * @param firmwareVersion ファームウェアバージョン
     * @return リザルトコード
     */
    @Override
    public int getFWFileVersion(String firmwareFilePath, ArrayList<String> firmwareVersion) {
        // Reads the version through the parent, which uses the firmware layout values that
        // setFWDownLoadParam assigned.
        return super.getFWFileVersion(firmwareFilePath,firmwareVersion);
    }

    /**
     * Maps a reader barcode type code to the single-letter type returned by this class. Type "A"
     * is further split by data length strVal and by whether Prefix starts with "0". For example,
     * length 13 with prefix "4" gives "B", while length 13 with prefix "0" gives "C".
     */
    @Override
    protected String convertUF2200BarcodeType(String strBarcodeType, int strVal, String Prefix){

        String scanbarcodetype = "X";  // 不明

        if(strBarcodeType.equals("A")){
            Boolean startBytePrefix0;
            startBytePrefix0 = Prefix.startsWith("0");
            // The checks are ordered: length 12 always gives "C" and lengths 7 and 6 always give
            // "D", whatever the prefix. Lengths 8 and 13 depend on the leading "0", and 14 or more
            // gives "M".
            if(strVal == 12){
                scanbarcodetype= "C";	// UPC-A
            } else if(strVal == 13 && startBytePrefix0){
                scanbarcodetype= "C";	// UPC-A
            } else if(strVal == 8 && startBytePrefix0){
                scanbarcodetype= "D";	// UPC-E
            } else if(strVal == 7){
                scanbarcodetype= "D";	// UPC-E
            } else if(strVal == 6){
                scanbarcodetype= "D";	// UPC-E
            } else if(strVal == 8 && !startBytePrefix0){
                scanbarcodetype= "A"; //EAN-8
            } else if(strVal == 13 && !startBytePrefix0){
                scanbarcodetype= "B"; //EAN-13
            } else if(strVal >= 14){
                scanbarcodetype= "M";
            } else{
                scanbarcodetype= "X"; // 不明
            }
        } else if(strBarcodeType.equals("B")){
            scanbarcodetype= "V";
        } else if(strBarcodeType.equals("C")){
            scanbarcodetype= "R";
        } else if(strBarcodeType.equals("D")){
            scanbarcodetype= "T";
        } else if(strBarcodeType.equals("E")){
            scanbarcodetype= "U";
        } else if(strBarcodeType.equals("F")){
            scanbarcodetype= "N";
        } else if(strBarcodeType.equals("G")){
            scanbarcodetype= "O";
        } else if(strBarcodeType.equals("K")){
            // "K" maps to "T", the same result as "D", so callers cannot tell those two reader
            // types apart from the converted value alone.
            scanbarcodetype= "T"; // GS1-128
        } else if(strBarcodeType.equals("R")){
            scanbarcodetype= "y";
        } else if(strBarcodeType.equals("T")){
            scanbarcodetype= "m";
        } else if(strBarcodeType.equals("X")){
            scanbarcodetype= "r";
        } else if(strBarcodeType.equals("P00")){
            scanbarcodetype= "t";
        } else if(strBarcodeType.equals("P01")){
            scanbarcodetype= "u";
        } else if(strBarcodeType.equals("P02")){
            scanbarcodetype= "v";
        } else{
            // Any code not listed, including an unmatched "P" code, falls back to "X".
            scanbarcodetype= "X"; // 不明
        }

        return scanbarcodetype;
    }

    /**
     * Changes data only for type "K". When the "GS1-128DataType" option equals 1, "]C1" is
     * prepended, so "0123" becomes "]C10123"; every other type or option value returns the data
     * unchanged.
     */
    @Override
    protected String convertUF2200BarcodeData(String strBarcodeType, int strVal, String scanDatatmp){

        String scanDataTmp = scanDatatmp;

        // GS1-128判定
        if(strBarcodeType.equals("K")) {
            int localdataType = CenterManager.getOptionValue("GS1-128DataType");
            if (localdataType == 1) {
                scanDataTmp = "]C1" + scanDatatmp;
            }
        }
        return scanDataTmp;
    }

    /**
     * 定数を定義(UF-3000内部で使用する。必ずコンストラクタで呼び出すこと）
     */
    private void setFWDownLoadParam() {
        // Assigns firmware-layout fields that are not declared in this class. The five name sizes
        // below, 13 + 20 + 4 + 5 + 10, add up to 52, the same as this version display size.
        FWVER_SIZE = 52;            // ファームウェアバージョン表示サイズ
        FWVER_ADDR = 0x100;        // ファームウェアバージョンアドレス
        TEXT_MAXSIZE = 0xE0000;    // TEXT領域最大サイズ
        WRTENDFLG_SIZE = 2;        // WRTENDFLGサイズ
        CSUMDATA_SIZE = 2;            // CSUMDATAサイズ
        SIZEINFO_SIZE = 4;            // TEXT領域サイズ(4バイト)
        // SIZEINFO_ADDR and WRTENDFLG_ADDR are derived from earlier assignments, so those sizes
        // and addresses must be set first; they evaluate to 0x134 and 0x138.
        SIZEINFO_ADDR = FWVER_ADDR + FWVER_SIZE;            // TEXT領域サイズアドレス(0x100 + 0x34)
        WRTENDFLG_ADDR = SIZEINFO_ADDR + SIZEINFO_SIZE;        // WRTENDFLGアドレス(0x134 + 0x04)
        WRTENDFLG_DATA1 = 0x5A;    // WRTENDFLGデータ1(5A)
        WRTENDFLG_DATA2 = 0xA5;    // WRTENDFLGデータ2(A5)

        FWVersionNameOffset = 3;                        // ファームウェアバージョン名のオフセット(3バイト)
        HardwareNameSize = 13;                            // ファームウェアバージョンのHW名サイズ(13バイト)
        ModelNameSize = 20;                                // ファームウェアバージョンのMODEL名サイズ(20バイト)
        RegionNameSize = 4;                                // ファームウェアバージョンのリージョン名サイズ(4バイト)
        FWVersionSize = 5;                                // ファームウェアバージョンのファームウェアバージョンサイズ(5バイト)
        FWVersionDateSize = 10;                            // ファームウェアバージョンのファームウェア作成日サイズ(10バイト)
        CompareModelNameSize = 9;                        // ホスト保持・新旧ファームウェアのMODEL名を比較し同じか比較するサイズ
    }

    /**
     * バッテリー残量の取得
     * @param callback  バッテリー残量のコールバック
     * @return リザルトコード
     */
    @Override
    public int getBatteryLevel(BatteryLevelCallback callback) {

        // A missing callback is rejected before any command is built, because the result could not
        // be delivered.
        if(callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        String cmd = CommandGenerator.genGetBatteryLevelCommand();

        // コマンドで構造体を生成する
        CommandBean commandBean =
                new CommandBean(
                        cmd,
                        CommandBean.CommandType.CommandTypeGetBatteryLevelUF3000,
                        callback,
                        CommandBean.CallBackType.CallBackTypeBatteryLevelCallback,
                        CenterManager.getOptionValue("Timeout"));

        // 送信データをinputQueueにオファーする(入れれなかった場合はエラーを返す)
        if (!inputQueue.offer(commandBean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0,0);
    }

    /**
     * タグの拡張読み取りを開始する
     *
     * @param cmd                コマンド(1, 4, 6, 7)
     * @param filterID           フィルターID（HEX文字列）
     * @param filterMask         フィルターマスク（HEX文字列）
     * @param globalOffset       読み取り開始位置
     * @param globalLength       読み取り長
     * @param startReadTagsExTimeout タイムアウト値（ms、-1は最大値）
     * @param password           パスワード(8文字)
     * @param dataEvent          データ通知コールバック
     * @param errorEvent         エラーコールバック
     * @return リザルトコード
     */
    @Override
    public int startReadTagsEx(int cmd, String filterID, String filterMask, int globalOffset, int globalLength,
                               int startReadTagsExTimeout, String password, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {

        // All validation, state updates and queuing happen under mLock, so two concurrent starts
        // cannot both pass the startReadTagsExStartingFlag check.
        synchronized (mLock) {
            // 対応外のファームウェアの場合は実行不可
            if(!isAvailableUF3000() || (mFirmwareVer!=null && mFirmwareVer.compareToIgnoreCase("#00H")<0)){
                Log.error("A function is running on a reader with an unsupported FWVersion.FWVersion:" + mFirmwareVer);
                return Util.resultCodeSetter(106, 0);
            }
            // The flag is set at the end of a successful start, so a second start before the read
            // is stopped is refused.
            if (startReadTagsExStartingFlag) {
                Log.error("ContinuousReadModeEx is starting");
                return Util.resultCodeSetter(151, 4);
            }
            // バーコード読み取り中の起動は不可
            if (!m_isStopReadBarcode) {
                Log.error("reading barcode is running");
                return Util.resultCodeSetter(151, 1);
            }
            if(monitoringTriggerSwStateMode == true){
                Log.error("monitoring Trigger is running");
                return Util.resultCodeSetter(151, 5);
            }

            // errorEvent nullはエラー
            if(errorEvent == null) {
                Log.error("errorEvent parameter is null");
                return Util.resultCodeSetter(153, 8);
            }

            // 開始位置の範囲チェック
            if(globalOffset < 0 || 0x1fffe < globalOffset) {
                Log.error("start parameter out of range.");
                return Util.resultCodeSetter(153, 4);
            }
            // The caller's offset and length are kept in these fields before they are rewritten
            // below for the device command.
            offsetOfBlockData = globalOffset;
            lengthOfBlockData = globalLength;

            if(cmd == 1) {
                if(globalLength < 0 || 0x1fe < globalLength) {
                    Log.error("length parameter out of range.");
                    return Util.resultCodeSetter(153, 5);
                }

                // For cmd 1, a length of 0 reads 4 units from offset 0. A nonzero length reads
                // from 0 up to offset + length; for example, offset 10 and length 6 request 0 to
                // 16, while offsetOfBlockData stays 10 and lengthOfBlockData stays 6.
                if(globalLength == 0) {
                    // 長さ0の場合は先頭から4バイトを読み取る
                    readKind = 0;
                    globalOffset = 0;
                    globalLength = 4;
                    offsetOfBlockData = 0;
                    lengthOfBlockData = 4;
                } else {
                    // 先頭から開始位置+指定長までを読み取る
                    readKind = 1;
                    globalLength = globalOffset + globalLength;
                    globalOffset = 0;
                }
            } else if (cmd == 6 ||
                cmd == 4 ||
                cmd == 7) {
                // cmds 6, 4 and 7 need at least 2 units of length, where cmd 1 allows 0, and they
                // keep the caller's offset instead of rewinding it to 0.
                if(globalLength < 2 || 0x1fe < globalLength) {
                    Log.error("length parameter out of range.");
                    return Util.resultCodeSetter(153, 5);
                }

                if(cmd == 6) {
                    readKind = 2;

                } else if(cmd == 4) {
                    readKind = 3;

                } else if(cmd == 7) {
                    readKind = 4;
                }
            } else {
                Log.error("Invalid parameter cmd.");
                return Util.resultCodeSetter(153, 1);
            }

            // mcu値の変換
            int [] transmitOffset = new int [1];
            transmitOffset[0] = 0;
            int [] transmitLen = new int [1];
            transmitLen[0] = 0;
            int unit = 2;
            int flag = 0;
            int [] writeUnit = new int [1];
            writeUnit[0] = 0;
            int [] writerLen = new int [1];
            writerLen[0] = 0;

            userScaleToDeviceScale(globalOffset, globalLength, unit, flag, transmitOffset, transmitLen, writeUnit, writerLen);
            globalOffset = transmitOffset[0];
            globalLength = transmitLen[0];

            // 異常値判定
            if(globalOffset > 65535) { // 0xffff
                Log.error("Offset is greater than 0xFFFF in words.");
                return Util.resultCodeSetter(153, 4);
            }

            // 異常値判定
            if(globalLength > 255) { // 0xff
                Log.error("length is greater than 0xFF in words.");
                return Util.resultCodeSetter(153, 5);

            }

            // コマンドのオフセット（バイト単位）
            offsetOfCmd = globalOffset * 2 ;

            // タイムアウト値判定
            if(startReadTagsExTimeout == -1) {
                // -1は最大値にマッピング
                startReadTagsExTimeout = 600000;		// 10分 * 60秒 * 1000ms
            } else if(startReadTagsExTimeout < 6000 || 600000 < startReadTagsExTimeout) {
                Log.error("timeout parameter out of range.");
                return Util.resultCodeSetter(153, 6);
            } // 他はそのまま値格納

            // filterIDチェック
            byte [] filterIDByte = null;
            // A null or empty filter means no filter. A non-empty filter must be hexadecimal with
            // an even number of characters, so "A1B" is rejected; the mask below follows the same
            // rules with its own error detail.
            if(filterID != null) {
                if(filterID.length() > 0) {
                    if(Util.isHexString(filterID) != true) {
                        Log.error("A value other than HEX ASCII is specified in the parameter filterID.");
                        return Util.resultCodeSetter(153, 2);
                    }
                    if(filterID.length() % 2 != 0) {
                        Log.error("The filterID contains a character string other than HEX ASCII." + filterID);
                        return Util.resultCodeSetter(153, 2);
                    }
                    filterIDByte = Util.asByteArray(filterID);
                }
            }
            // mask値チェック
            byte [] filterMaskByte = null;
            if(filterMask != null) {
                if(filterMask.length() > 0){
                    if(Util.isHexString(filterMask) != true) {
                        Log.error("A value other than HEX ASCII is specified in the parameter filtermask.");
                        return Util.resultCodeSetter(153, 3);
                    }
                    if(filterMask.length() % 2 != 0) {
                        Log.error("The filterID contains a character string other than HEX ASCII." + filterMask);
                        return Util.resultCodeSetter(153, 3);
                    }
                    filterMaskByte = Util.asByteArray(filterMask);
                }
            }
            // password値チェック（空文字の場合はパスワードなし）
            String passwordData = null;
            // A null or empty password sends no password. Any other value must be exactly 8
            // characters, and its content is not checked here.
            if(password != null) {
                if(!password.isEmpty()){
                    if(password.length() != 8) {
                        Log.error("Invalid parameter password length.");
                        return Util.resultCodeSetter(153, 7);
                    }
                    passwordData = password;
                }
            }

            // コールバック情報保存
            this.startReadTagsExTimeout = startReadTagsExTimeout;
            this.dataEventHandler = dataEvent;
            this.errorEventHandler = errorEvent;

            // 送信前にバッファをクリアしてフラグをリセットする
            clearInput();

            // 重複判定用バッファをクリアする
            twiceDuplicateBuffar.clear();

            // コマンド生成(COMMAND GENERATION)
            String command = CommandGenerator.genStartReadTagsExCommand(cmd, globalOffset, globalLength, passwordData);

            // コマンドで構造体を生成する
            CommandBean commandBean =
                    new CommandBean(
                            command,
                            CommandBean.CommandType.CommandTypeStartReadTagEx,
                            this.errorEventHandler,
                            CommandBean.CallBackType.CallBackTypeStartReadTagsEx,
                            filterIDByte,
                            filterMaskByte,
                            startReadTagsExTimeout);

            // 送信データをinputQueueにオファーする(入れれなかった場合はエラーを返す)
            if (!inputQueue.offer(commandBean)) {
                Log.error("failed to offer to inputQueue");
                return Util.resultCodeSetter(106, 0);
            }

            Log.debug("Set startReadTagsExStartingFlag = true.");
            // The flag is raised only after the command was accepted by the queue, so a refused
            // offer leaves a new start possible.
            startReadTagsExStartingFlag = true;

        }

        return Util.resultCodeSetter(0,0);
    }

    /**
     * タグの拡張読み取りを停止する
     *
     * @param resultCallback 停止完了時のコールバック
     * @return リザルトコード
     */
    @Override
    public int stopReadTagsEx(ResultCallback resultCallback) {

        synchronized (mLock) {

            // The stop is refused without a callback, since completion is reported through it.
            if(resultCallback == null) {
                Log.error("callback parameter is null");
                return Util.resultCodeSetter(153, 0);
            }

            // Unlike stopReadBarcode, pending input is not cleared and no receive is aborted; the
            // stop command waits its turn in inputQueue.
            String cmd = CommandGenerator.genStopReadTagExCommand();

            // コマンドで構造体を生成する
            CommandBean commandBean =
                    new CommandBean(
                            cmd,
                            CommandBean.CommandType.CommandTypeStopReadTagEx,
                            resultCallback,
                            CommandBean.CallBackType.CallBackTypeResultCallbackHandler,
                            CenterManager.getOptionValue("Timeout"));

            // 送信データをinputQueueにオファーする(入れれなかった場合はエラーを返す)
            if (!inputQueue.offer(commandBean)) {
                Log.error("failed to offer to inputQueue");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }



    @Override
    protected boolean checkPowerRange(int power) {
        // Accepts any power from -2 through 31 inclusive; for example, 25 gives true and 32 or -3
        // gives false.
        if((-2 <= power && power <= 21)
                || ((-2 <= power && power <= 31)
        )){
            return true;
        }
        return false;
    }

    @Override
    protected boolean isAvailableUF3000(){
        // Always true for this device, so the firmware check in startReadTagsEx depends only on
        // mFirmwareVer.
        return true;
    }

}
