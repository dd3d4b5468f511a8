package jp.co.talvito;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.ResultCallback;

/**
 * UF2200モデル専用のデバイスクラス。<br>
 * AbstractDeviceを継承して実装する。<br>
 */
class UF2200Device extends AbstractDevice {

    String mTarget;

    private final ExecutorService mSingleExecutorService;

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

}
