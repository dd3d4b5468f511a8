package jp.co.talvito;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ResultCallback;

/**
 * Smart RFID Platform Device Interface
 *
 * RFIDデバイスインタフェースのUF2200の実装
 *
 */
class UF2200Device extends AbstractDevice {
    static final Object mLock = new Object();

    //処理待ちの一次コマンドキュー
    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();

    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<>();   //現在処理中のメインコマンドキュー

    protected HashMap<String, Date> twiceDuplicateBuffar = new HashMap<>();    //二度読重複防止バッファ(Tag)

    protected DataEventHandler dataEventHandler = null;        //データ受信イベントハンドラ(startReadTagsにセットされる)

    private ResultCallback stopCallback = null;                //停止完了コールバック(stopReadTagsでセットされる)
    private boolean stopReqFlg;
    private boolean modeChangingFlag;
    protected boolean m_isStopReadBarcode;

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

}
