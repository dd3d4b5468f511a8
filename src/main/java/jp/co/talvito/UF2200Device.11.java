package jp.co.talvito;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.FilterInfoCallback;

/**
 * UF2200デバイスクラス
 */
class UF2200Device extends AbstractDevice {
    // スレッド用サービス
    private final ExecutorService mSingleExecutorService;
    // Configuration読み取り対象データ
    private int readFilterSetVal;
    private int readMaskOffsetVal;
    private int readSizeVal;
    private int condition;
    // 非同期用戻り値
    private int iRtn;
    // 非同期処理用セマフォ
    private Semaphore mSemaphore;

    // フィルタ解析用変数
    private int readMSSVal;
    private int readMSVal;
    private int readPVal;
    private int readOffsetVal;
    private int dataOffsetVal;
    private boolean adjustData;
    private int putSize;
    private int putByteSize;
    private int offset;
    private boolean bitshift;
    private String filterAll;
    private boolean filterDisable;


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
}
