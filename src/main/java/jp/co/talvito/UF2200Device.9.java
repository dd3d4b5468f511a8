package jp.co.talvito;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.ResultCallback;

class UF2200Device extends AbstractDevice {

    private final ExecutorService mSingleExecutorService;
    private Semaphore mSemaphore;
    /** コールバックが実行されたか否か trueは実行されたことを表す。*/
    private boolean mCallbackOccurred;

    private int selectTagSingleProc(final int indexer,
                                    final String filter, int offset, int size, int condition,
                                    final ResultCallback callback, final int multiFilterEnsure) {
        Log.debug("selectTagSingleProc start");
        int resultCode = 0;

        if(mSingleExecutorService == null){
            Log.error("mSingleExecutorService.submit failed:mSingleExecutorService is null.");
            resultCode = 106;
            return Util.resultCodeSetter(resultCode, 0);
        }

        try{
            mSingleExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    int resultCode = 0;
                    int resultDetail = 0;
                    boolean isTimeout = false;

                    Log.debug("[async]selectTagSingleProc start");
                    int readTimeoutValue = CenterManager.getOptionValue("Timeout");
                    if (readTimeoutValue < 0) {
                        readTimeoutValue = 6000;
                    }
                    readTimeoutValue += 1000;

                    //タイマー当たった際にコールバックが二重実行されないようにするフラグ（コールバックが実行されたときはtrue）
                    //重要：mCalbackOccurredのtrue化はコールバックを更新する箇所でのみ行う。
                    mCallbackOccurred = false;

                    //****** S11〜S81の設定 ********
                    Log.debug("S11～S81 write");
                    int wV = 0x04000000 | (offset << 8) | size;
                    wV |= condition<<24;
                    String writeAddress = "S" + ((indexer + 1)*10 + 1);

                    final CountDownLatch countDownLatchS = new CountDownLatch(1);
                    resultCode = configurationWrite(false, writeAddress, wV, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int resultDetail) {
                            Log.debug("S11～S81 write callback");

                            long count = countDownLatchS.getCount();
                            if(count > 0){
                                //まだカウントダウンされていない場合
                                if(resultCode != 0 && callback != null){
                                    mCallbackOccurred = true;
                                }
                            }

                            countDownLatchS.countDown();

                            if(resultCode != 0 && callback != null && count > 0){
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultDetail);
                                Log.info("callback end");
                                return;
                            }
                        }
                    });

                    if(resultCode != 0){
                        Log.error("S11～S81 write failed");
                        countDownLatchS.countDown();
                    }

                    try {
                        Log.debug("countDownLatch wait start.");
                        isTimeout = countDownLatchS.await(readTimeoutValue, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException ignore) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }

                    if(!isTimeout){
                        Log.error("countDownLatch timeout");
                        countDownLatchS.countDown();
                        resultCode = 112;
                        resultDetail = 0;
                    }

                    if(mCallbackOccurred){
                        //リスナー側でエラーのコールバックを実行済みの場合
                        return;
                    }

                    if(resultCode != 0){
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(resultCode, resultDetail);
                            Log.info("callback end");
                        }
                        return;
                    }

                    //****** T11〜T81の設定 ********
                    Log.debug("T11～T81 write");
                    int wV2 = indexer * multiFilterEnsure;
                    String writeAddress2 = "T" + ((indexer + 1)*10 + 1);

                    final CountDownLatch countDownLatchT = new CountDownLatch(1);
                    resultCode = configurationWrite(false, writeAddress2, wV2, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int resultDetail) {
                            Log.debug("T11～T81 write callback");

                            long count = countDownLatchT.getCount();
                            if(count > 0){
                                //まだカウントダウンされていない場合
                                if(resultCode != 0 && callback != null){
                                    mCallbackOccurred = true;
                                }
                            }

                            countDownLatchT.countDown();

                            if(resultCode != 0 && callback != null && count > 0){
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultDetail);
                                Log.info("callback end");
                                return;
                            }
                        }
                    });

                    if(resultCode != 0){
                        Log.error("T11～T81 write failed");
                        countDownLatchT.countDown();
                    }

                    try {
                        Log.debug("countDownLatch wait start.");
                        isTimeout = countDownLatchT.await(readTimeoutValue, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException ignore) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }

                    if(!isTimeout){
                        Log.error("countDownLatch timeout");
                        countDownLatchT.countDown();
                        resultCode = 112;
                        resultDetail = 0;
                    }

                    if(mCallbackOccurred){
                        //リスナー側でエラーのコールバックを実行済みの場合
                        return;
                    }

                    if(resultCode != 0) {
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(resultCode, resultDetail);
                            Log.info("callback end");
                        }
                        return;
                    }


                    if(indexer != 0) {
                        // 2個目移行の選択時（タグコンディションの設定後（事後設定））
                        // MSS設定
                        Log.debug("MSS read");
                        final CountDownLatch countDownLatchMss = new CountDownLatch(1);
                        resultCode = configurationRead(false, "MSS", new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int mss, final int resultCode, int resultDetail) {
                                Log.debug("MSS read callback");
                                if(resultCode != 0){
                                    long count = countDownLatchMss.getCount();
                                    if(count > 0) {
                                        //まだカウントダウンされていない場合

                                        if(callback != null) {
                                            mCallbackOccurred = true;
                                        }
                                    }

                                    countDownLatchMss.countDown();

                                    if(callback != null && count > 0) {
                                        Log.info("callback start");
                                        callback.onCallback(resultCode, resultDetail);
                                        Log.info("callback end");
                                    }
                                } else {
                                    //setting bits here
                                    //例）1個目指定の状態で第2選択を指定状態にする場合、0x03に変換
                                    int targetBit = 1 << indexer;
                                    mss |= targetBit;

                                    Log.debug("MSS write");
                                    int writeResultCode = configurationWrite(true, "MSS", mss, new ConfigurationWriteListener() {
                                        @Override
                                        public void onWriteConfiguration(int writeResultCode, int writeResultDetail) {
                                            Log.debug("MSS write callback");

                                            long count = countDownLatchMss.getCount();
                                            if(count > 0){
                                                //まだカウントダウンされていない場合

                                                if(writeResultCode != 0 && callback != null){
                                                    mCallbackOccurred = true;
                                                }
                                            }

                                            countDownLatchMss.countDown();

                                            if(writeResultCode != 0 && callback != null && count > 0){
                                                Log.info("callback start");
                                                callback.onCallback(writeResultCode, writeResultDetail);
                                                Log.info("callback end");
                                                return;
                                            }
                                        }
                                    });

                                    if(writeResultCode != 0){
                                        Log.error("MSS write failed");

                                        long count = countDownLatchMss.getCount();
                                        if(count > 0){
                                            //まだカウントダウンされていない場合

                                            if(writeResultCode != 0 && callback != null){
                                                mCallbackOccurred = true;
                                            }
                                        }

                                        countDownLatchMss.countDown();

                                        if(writeResultCode != 0 && callback != null && count > 0){
                                            Log.info("callback start");
                                            callback.onCallback(writeResultCode, 0);
                                            Log.info("callback end");
                                            return;
                                        }
                                    }
                                }
                            }
                        });

                        if(resultCode != 0){
                            Log.error("MSS setting failed");
                            countDownLatchMss.countDown();
                        }

                        try {
                            Log.debug("countDownLatch wait start.");
                            isTimeout = countDownLatchMss.await(readTimeoutValue * 2, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException ignore) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }

                        if(!isTimeout){
                            Log.error("countDownLatch timeout");
                            countDownLatchMss.countDown();
                            resultCode = 112;
                            resultDetail = 0;
                        }

                        if(mCallbackOccurred){
                            //リスナー側でエラーのコールバックを実行済みの場合
                            return;
                        }

                        if(resultCode != 0){
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultDetail);
                                Log.info("callback end");
                            }
                            return;
                        }

                    }

                    if(indexer != 0) {
                        // MS1-MS8の設定（上書き）
                        String readAddress = "MS" + (indexer + 1);
                        Log.debug("MS1〜MS8 read");
                        final CountDownLatch countDownLatchMs = new CountDownLatch(1);
                        resultCode = configurationRead(false, readAddress, new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int ms, final int resultCode, int resultDetail) {
                                Log.debug("MS1〜MS8 read callback");
                                if(resultCode != 0){
                                    long count = countDownLatchMs.getCount();
                                    if(count > 0) {
                                        //まだカウントダウンされていない場合

                                        if(callback != null) {
                                            mCallbackOccurred = true;
                                        }
                                    }

                                    countDownLatchMs.countDown();

                                    if(callback != null && count > 0) {
                                        Log.info("callback start");
                                        callback.onCallback(resultCode, resultDetail);
                                        Log.info("callback end");
                                    }
                                } else {
                                    ms = ms | (((indexer + 1) << 12) & ~0x0000f000);

                                    Log.debug("MS1〜MS8 write");
                                    int writeResultCode2 = configurationWrite(true, readAddress, ms, new ConfigurationWriteListener() {
                                        @Override
                                        public void onWriteConfiguration(int writeResultCode2, int writeResultDetail2) {
                                            Log.debug("MS1〜MS8 write callback");

                                            long count = countDownLatchMs.getCount();
                                            if(count > 0){
                                                //まだカウントダウンされていない場合

                                                if(writeResultCode2 != 0 && callback != null){
                                                    mCallbackOccurred = true;
                                                }
                                            }

                                            countDownLatchMs.countDown();

                                            if(writeResultCode2 != 0 && callback != null && count > 0){
                                                Log.info("callback start");
                                                callback.onCallback(writeResultCode2, writeResultDetail2);
                                                Log.info("callback end");
                                                return;
                                            }
                                        }
                                    });

                                    if(writeResultCode2 != 0){
                                        mSemaphore.release();

                                        Log.error("MS1〜MS8 write failed");

                                        long count = countDownLatchMs.getCount();
                                        if(count > 0){
                                            //まだカウントダウンされていない場合

                                            if(writeResultCode2 != 0 && callback != null){
                                                mCallbackOccurred = true;
                                            }
                                        }

                                        countDownLatchMs.countDown();

                                        if(writeResultCode2 != 0 && callback != null && count > 0){
                                            Log.info("callback start");
                                            callback.onCallback(writeResultCode2, 0);
                                            Log.info("callback end");
                                            return;
                                        }
                                    }
                                }
                            }
                        });

                        if(resultCode != 0){
                            Log.error("MS1〜MS8 setting failed");
                            countDownLatchMs.countDown();
                        }

                        try {
                            Log.debug("countDownLatch wait start.");
                            isTimeout = countDownLatchMs.await(readTimeoutValue * 2, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException ignore) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }

                        if(!isTimeout){
                            Log.error("countDownLatch timeout");
                            countDownLatchMs.countDown();
                            resultCode = 112;
                            resultDetail = 0;
                        }

                        if(mCallbackOccurred){
                            //リスナー側でエラーのコールバックを実行済みの場合
                            return;
                        }

                        if(resultCode != 0){
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultDetail);
                                Log.info("callback end");
                            }
                            return;
                        }

                    }

                    //PI1-PI8の設定（上書き）
                    String readAddress3 = "PI" + (indexer + 1);
                    Log.debug("PI read start");
                    final CountDownLatch countDownLatchPi = new CountDownLatch(1);
                    resultCode = configurationRead(false, readAddress3, new ConfigurationReadListener() {
                        @Override
                        public void onReadConfiguration(final int pi, final int resultCode, final int resultDetail) {
                            Log.debug("PI read callback");
                            if(resultCode != 0){
                                long count = countDownLatchPi.getCount();
                                if(count > 0) {
                                    //まだカウントダウンされていない場合

                                    if(callback != null) {
                                        mCallbackOccurred = true;
                                    }
                                }

                                countDownLatchPi.countDown();

                                if(callback != null && count > 0) {
                                    Log.info("callback start");
                                    callback.onCallback(resultCode, resultDetail);
                                    Log.info("callback end");
                                }
                            } else {
                                int pV = 0x40000000 | pi;

                                Log.debug("PI write");
                                int writeResultCode3 = configurationWrite(true, readAddress3, pV, new ConfigurationWriteListener() {
                                    @Override
                                    public void onWriteConfiguration(int writeResultCode3, int writeResultDetail3) {
                                        Log.debug("PI write callback");

                                        long count = countDownLatchPi.getCount();
                                        if(count > 0){
                                            //まだカウントダウンされていない場合

                                            if(writeResultCode3 != 0 && callback != null){
                                                mCallbackOccurred = true;
                                            }
                                        }

                                        countDownLatchPi.countDown();

                                        if(writeResultCode3 != 0 && callback != null && count > 0){
                                            Log.info("callback start");
                                            callback.onCallback(writeResultCode3, writeResultDetail3);
                                            Log.info("callback end");
                                            return;
                                        }
                                    }
                                });

                                if(writeResultCode3 != 0){
                                    Log.error("PI write failed");

                                    long count = countDownLatchPi.getCount();
                                    if(count > 0){
                                        //まだカウントダウンされていない場合

                                        if(writeResultCode3 != 0 && callback != null){
                                            mCallbackOccurred = true;
                                        }
                                    }

                                    countDownLatchPi.countDown();

                                    if(writeResultCode3 != 0 && callback != null && count > 0){
                                        Log.info("callback start");
                                        callback.onCallback(writeResultCode3, 0);
                                        Log.info("callback end");
                                        return;
                                    }
                                }
                            }
                        }
                    });

                    if(resultCode != 0){
                        Log.error("PI setting failed");
                        countDownLatchPi.countDown();
                    }

                    try {
                        Log.debug("countDownLatch wait start.");
                        isTimeout = countDownLatchPi.await(readTimeoutValue * 2, TimeUnit.MILLISECONDS);
                        Log.debug("countDownLatch wait end.");
                    } catch (InterruptedException ignore) {
                        Log.error("Exception caught while countDownLatch waiting.");
                    }

                    if(!isTimeout){
                        Log.error("countDownLatch timeout");
                        countDownLatchPi.countDown();
                        resultCode = 112;
                        resultDetail = 0;
                    }

                    if(mCallbackOccurred){
                        //リスナー側でエラーのコールバックを実行済みの場合
                        return;
                    }

                    if(resultCode != 0){
                        if (callback != null) {
                            Log.info("callback start");
                            callback.onCallback(resultCode, resultDetail);
                            Log.info("callback end");
                        }
                        return;
                    }

                    //P20～P2Gの設定（追記）
                    int index = 32 + indexer * (multiFilterEnsure/32);
                    int leftFilterPartLen = size;
                    int param2 = 0;
                    do {
                        String ps = null;
                        int writeFilterLen;
                        if(leftFilterPartLen > 32) {
                            writeFilterLen = 32;
                        } else {
                            writeFilterLen = leftFilterPartLen;
                        }
                        int byteLength = writeFilterLen / 8 + (writeFilterLen%8 != 0 ? 1 : 0);

                        if(index != 48) {
                            ps = "P"+String.format("%X", index); //16進IDに変換
                        } else {
                            ps = "P2G"; //48番はG
                        }

                        StringBuilder sb = new StringBuilder("00000000");
                        sb.replace(0,byteLength*2,filter.substring(param2/4,(param2/4)+byteLength*2));
                        int pV3 = (int)Long.parseLong(sb.toString(), 16);

                        Log.debug("P20～P2G write ");
                        final CountDownLatch countDownLatchPData = new CountDownLatch(1);
                        resultCode = configurationWrite(false, ps, pV3, new ConfigurationWriteListener() {
                            @Override
                            public void onWriteConfiguration(int writeResultCode3, int writeResultDetail3) {
                                Log.debug("P20～P2G write callback");

                                long count = countDownLatchPData.getCount();
                                if(count > 0){
                                    //まだカウントダウンされていない場合

                                    if(writeResultCode3 != 0 && callback != null){
                                        mCallbackOccurred = true;
                                    }
                                }

                                countDownLatchPData.countDown();

                                if(writeResultCode3 != 0 && callback != null && count > 0){
                                    Log.info("callback start");
                                    callback.onCallback(writeResultCode3, writeResultDetail3);
                                    Log.info("callback end");
                                    return;
                                }
                            }
                        });

                        if(resultCode != 0){
                            Log.error("P20～P2G write failed");
                            countDownLatchPData.countDown();
                        }

                        try {
                            Log.debug("countDownLatch wait start.");
                            isTimeout = countDownLatchPData.await(readTimeoutValue, TimeUnit.MILLISECONDS);
                            Log.debug("countDownLatch wait end.");
                        } catch (InterruptedException ignore) {
                            Log.error("Exception caught while countDownLatch waiting.");
                        }

                        if(!isTimeout){
                            Log.error("countDownLatch timeout");
                            countDownLatchPData.countDown();
                            resultCode = 112;
                            resultDetail = 0;
                        }


                        if(mCallbackOccurred){
                            //リスナー側でエラーのコールバックを実行済みの場合
                            return;
                        }

                        if(resultCode != 0){
                            if (callback != null) {
                                Log.info("callback start");
                                callback.onCallback(resultCode, resultDetail);
                                Log.info("callback end");
                            }
                            return;
                        }

                        leftFilterPartLen = leftFilterPartLen - writeFilterLen;
                        param2 = param2 + writeFilterLen;
                        index++;
                    } while(leftFilterPartLen > 0);


                    //最終的な返答の送信
                    if (callback != null) {
                        Log.info("callback start");
                        callback.onCallback(resultCode, resultDetail);
                        Log.info("callback end");
                    }

                    Log.debug("[async]selectTagSingleProc end");
                }
            });
        } catch (RejectedExecutionException e) {
            Log.error("mSingleExecutorService.submit(reject) failed:"+e.getMessage());
            resultCode = 106;
        }

        Log.debug("selectTagSingleProc end");
        return resultCode;
    }

}
