package jp.co.talvito;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.EndCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.RssiCallback;
import jp.co.talvito.callback.SavingEnergyCallback;
import jp.co.talvito.callback.SessionIDCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.model.TagPack;

class UF2200Device extends AbstractDevice {
    public String mStoragePath;

    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<>();

    static final Object mLock = new Object();
    private HashMap<String, TagPack> dataEventBuffar = new HashMap<>();
    protected DataEventHandler dataEventHandler=null;

    protected boolean monitoringTriggerSwStateMode;
    private Timer monitoringTriggerSwStateTimer;
    private MonitoringTriggerSwStateTask monitoringTriggerSwStateTask;
    static final Object mTriggerLock = new Object();

    private String m_soundfile1;
    private String m_soundfile2;
    private int m_soundmode;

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
}
