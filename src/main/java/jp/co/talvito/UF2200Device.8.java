package jp.co.talvito;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.ResultCallback;

class UF2200Device extends AbstractDevice {

    private boolean mCallbackOccurred;
    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<>();
    public String mFirmwareVer;

    private final ExecutorService mSingleExecutorService;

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


}
