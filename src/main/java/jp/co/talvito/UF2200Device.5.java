package jp.co.talvito;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.model.TagPack;

// 【UF2200機能】class

class UF2200Device extends AbstractDevice {

    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<CommandBean>();                      // コマンドキュー
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue =  new ConcurrentLinkedQueue<CommandBean>();        // 実行コマンドキュー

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
}
