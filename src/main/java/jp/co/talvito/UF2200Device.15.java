package jp.co.talvito;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import jp.co.talvito.callback.ExtendedEPCCallback;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.ResultCallback;

class UF2200Device extends AbstractDevice{

    private Boolean mOldFWVersion;

    public int mPhaseReport; // 位相レポート設定。 （[0-1]で保持する）
    private Boolean mReportFRCrssi; // 受信信号強度レポート設定。（FRCコンフィグレーションのビット）
    private Boolean mReportSW0rssi; // 受信信号強度レポート設定。（SW0のビット）
    public int mRssiReport; // 受信信号強度レポート設定。 （FRCとSW0のビットから [0-1] に変換して保持する）
    public int mAntennaReport; // アンテナ番号レポート設定。  （[0-1]で保持する）

    private Semaphore mPhaseSemaphore;

    private void checkPhaseVersion(final FirmwareVerCallback callback) {
        getFirmwareVer(new FirmwareVerCallback() {
            @Override
            public void onCallback(String version, int resultCode, int resultCodeExtended) {
                if (resultCode != 0) {
                    // コールバック(位相レポート設定取得)
                    if (callback != null)
                        callback.onCallback(null, resultCode, resultCodeExtended);
                    return;
                }

                try {
                    // ファームウェアバージョン文字列の取得
                    String model = version.substring(16, 36).trim();
                    String area = version.substring(36, 39).trim();
                    String revision = version.substring(41, 45).trim();

                    if (isAvailableUF3000()) {
                        // UF-3000は旧FW扱いにしない。
                        mOldFWVersion = false;

                        // コールバック(位相レポート設定取得)
                        callback.onCallback(revision, 0, 0);
                        return;
                    }

                    if (model.equals("UF-2200-HxB") && (area.equals("JP4") || area.equals("JP5") || area.equals("JP6"))
                            && (revision.equals("#00A") || revision.equals("#00B"))) {
                        mOldFWVersion = true;
                    } else if (model.equals("UF-2200") && (area.equals("JP1") || area.equals("JP2") || area.equals("JP3"))
                            && (revision.equals("#00A") || revision.equals("#00B") || revision.equals("#00C")
                                                        || revision.equals("#00D") || revision.equals("#00E"))) {
                        mOldFWVersion = true;
                    } else {
                        mOldFWVersion = false;
                    }

                    // コールバック(位相サポート有無確認)
                    callback.onCallback(revision, 0, 0);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Log.error(e.getMessage());
                    // コールバック(位相サポート有無確認)
                    if (callback != null) {
                        callback.onCallback(null, 106, 0);
                    }
                }
            }
        });
    }


    @Override
    public int setReportExtendedEPC(final int phase, final int rssi, final int antenna, final ResultCallback callback) {
        // パラメータの範囲チェック
        if (((phase != 0) && (phase != 1)) || ((rssi != 0) && (rssi != 1)) || ((antenna != 0) && (antenna != 1))) {
            Log.error("パラメータ checkedが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        ExecutorService es = Executors.newSingleThreadExecutor();
        try {
            es.execute(new Runnable() {
                @Override
                public void run() {
                try {
                    // セマフォ取得
                    Log.debug("Start waiting");
                    mPhaseSemaphore.acquire();
                    Log.debug("Stop waiting");

                    // 関係するフラグを初期化。
                    mOldFWVersion = false;
                    mReportFRCrssi = false;
                    mReportSW0rssi = false;

                    checkPhaseVersion(new FirmwareVerCallback() {
                        @Override
                        public void onCallback(String version, int resultCode, int resultCodeExtended) {
                            if (resultCode != 0) {
                                Log.error("getFirmwareVerコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                // コールバック(位相レポート設定)
                                if (callback != null) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(resultCode, resultCodeExtended);
                                    Log.info("コールバック 終了");
                                }
                                mPhaseSemaphore.release();
                                return;
                            }

                            // 旧FWでは位相レポートは未対応
                            if ((phase == 1) && mOldFWVersion) {
                                Log.error("対応されていないFWバージョンのリーダで機能を実行しています。FWバージョン:" + version);
                                // コールバック(位相レポート設定)
                                if (callback != null) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(156, 0);
                                    Log.info("コールバック 終了");
                                }
                                mPhaseSemaphore.release();
                                return;
                            }


                            // 現在のPCWを読み出す。

                            final String configName = "PCW"; // 無線コンフィグレーション(PCW)。
                            configurationRead(false, configName, new ConfigurationReadListener() {
                                @Override
                                public void onReadConfiguration(int configValue, int resultCode, int resultCodeExtended) {
                                    if (resultCode != 0) {
                                        Log.error("onReadConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                        // コールバック(位相レポート設定)
                                        if (callback != null) {
                                            Log.info("コールバック 開始");
                                            callback.onCallback(resultCode, resultCodeExtended);
                                            Log.info("コールバック 終了");
                                        }
                                        mPhaseSemaphore.release();
                                        return;
                                    }

                                    int pcw = configValue;
                                    // 位相レポートとアンテナ番号レポートのビットをクリア。
                                    pcw &=0xFEC2FFFF;
                                    // # 位相レポート設定
                                    if (phase==1) {
                                        pcw |= 0x012D_0000;
                                    }
                                    // # アンテナ番号レポート設定
                                    if (antenna==1) pcw |= 0x0010_0000;
                                    // 無線コンフィグレーション(PCW)を書き込み。

                                    configurationWrite(true, configName, pcw, new ConfigurationWriteListener() {
                                        @Override
                                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                            if (resultCode != 0) {
                                                Log.error("onWriteConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                // コールバック(位相レポート設定)
                                                if (callback != null) {
                                                    Log.info("コールバック 開始");
                                                    callback.onCallback(resultCode, resultCodeExtended);
                                                    Log.info("コールバック 終了");
                                                }
                                                mPhaseSemaphore.release();
                                                return;
                                            }

                                            mPhaseReport = phase;
                                            mAntennaReport = antenna;

                                            final String configName = "FRC";
                                            configurationRead(false, configName, new ConfigurationReadListener() {
                                                @Override
                                                public void onReadConfiguration(int configValue, int resultCode, int resultCodeExtended) {
                                                    if (resultCode != 0) {
                                                        Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                        // コールバック(位相レポート設定)
                                                        if (callback != null) {
                                                            Log.info("コールバック 開始");
                                                            callback.onCallback(resultCode, resultCodeExtended);
                                                            Log.info("コールバック 終了");
                                                        }
                                                        mPhaseSemaphore.release();
                                                        return;
                                                    }

                                                    // 変換後の値
                                                    int frc = configValue;
                                                    // FRCのbit[0]の値だけ書き換え。
                                                    frc &= 0xFFFFFFFE;
                                                    if (rssi == 1) frc |= 0x01; // RSSIレポート有

                                                    configurationWrite(true, configName, frc, new ConfigurationWriteListener() {
                                                        @Override
                                                        public void onWriteConfiguration(int resultCode, int resultCodeExtended) {
                                                            if (resultCode != 0) {
                                                                Log.error("onWriteConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                                // コールバック(位相レポート設定)
                                                                if (callback != null) {
                                                                    Log.info("コールバック 開始");
                                                                    callback.onCallback(resultCode, resultCodeExtended);
                                                                    Log.info("コールバック 終了");
                                                                }
                                                                mPhaseSemaphore.release();
                                                                return;
                                                            }

                                                            // FRCの設定値を内部に保持する。
                                                            mReportFRCrssi = rssi == 1;

                                                            if (mOldFWVersion) {
                                                                // 旧FWバージョンの場合はSW0も設定する。
                                                                final String memName = "SW0"; // SW0情報。
                                                                readMemory(false, memName, new ReadMemoryListener() {
                                                                    @Override
                                                                    public void onReadMemory(int sw0Value, int resultCode, int resultCodeExtended) {
                                                                        if (resultCode != 0) {
                                                                            Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                                            // コールバック(位相レポート設定)
                                                                            if (callback != null) {
                                                                                Log.info("コールバック 開始");
                                                                                callback.onCallback(resultCode, resultCodeExtended);
                                                                                Log.info("コールバック 終了");
                                                                            }
                                                                            mPhaseSemaphore.release();
                                                                            return;
                                                                        }

                                                                        // 変換後の値 (bit[1]をクリア後)
                                                                        int sw0 = sw0Value & 0xFFFFFFFD;
                                                                        if (rssi==1) sw0 |= 0x02; // RSSIレポート有
                                                                        String sw0Word = String.format("%08X", sw0);

                                                                        writeMemory(false, memName, sw0Word, new WriteMemoryListener() {
                                                                            @Override
                                                                            public void onWriteMemory(int resultCode, int resultCodeExtended) {
                                                                                if (resultCode != 0) {
                                                                                    Log.error("onWriteConfiguration resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                                                } else {
                                                                                    // SW0の設定値を内部に保持する。
                                                                                    mReportSW0rssi = rssi == 1;

                                                                                    // 両方ONの場合に、総合的にONとみなす。
                                                                                    if ((mReportFRCrssi == false) || (mReportSW0rssi == false))
                                                                                        mRssiReport = 0;
                                                                                    else
                                                                                        mRssiReport = 1;
                                                                                    Log.debug("位相レポート設定=" + mPhaseReport +
                                                                                            " アンテナ番号レポート設定=" + mAntennaReport +
                                                                                            " AGCレポート設定=" + mRssiReport);
                                                                                }

                                                                                // コールバック(位相レポート設定)
                                                                                if (callback != null) {
                                                                                    Log.info("コールバック 開始");
                                                                                    callback.onCallback(0, 0);
                                                                                    Log.info("コールバック 終了");
                                                                                }
                                                                                mPhaseSemaphore.release();
                                                                            }
                                                                        });


                                                                    }
                                                                });

                                                            } else {
                                                                mRssiReport = mReportFRCrssi ? 1 : 0;
                                                                Log.debug("位相レポート設定=" + mPhaseReport +
                                                                        " アンテナ番号レポート設定=" + mAntennaReport +
                                                                        " AGCレポート設定=" + mRssiReport);
                                                                // コールバック(位相レポート設定)
                                                                if (callback != null) {
                                                                    Log.info("コールバック 開始");
                                                                    callback.onCallback(0, 0);
                                                                    Log.info("コールバック 終了");
                                                                }
                                                                mPhaseSemaphore.release();
                                                            }
                                                        }
                                                    });
                                                }
                                            });

                                        }
                                    });
                                }
                            });
                        }
                    });
                } catch (InterruptedException e) {
                    // コールバックエラー
                    e.printStackTrace();
                    Log.error(e.getMessage());
                    // コールバック(位相レポート設定)
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(106, 0);
                        Log.info("コールバック 終了");
                    }
                }
                }
            });

            es.shutdown();
            return 0;
        } catch (RejectedExecutionException e) {
            // 処理失敗
            e.printStackTrace();
            Log.error(e.getMessage());
            return 106;
        }
    }

    @Override
    public int getReportExtendedEPC(final ExtendedEPCCallback callback) {
        // パラメータの範囲チェック
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        ExecutorService es = Executors.newSingleThreadExecutor();
        try {
            es.execute(new Runnable() {
                @Override
                public void run() {
                try {
                    // セマフォ取得
                    Log.debug("Start waiting");
                    mPhaseSemaphore.acquire();
                    Log.debug("Stop waiting");

                    // 関係するフラグを初期化。
                    mOldFWVersion = false;
                    mReportFRCrssi = false;
                    mReportSW0rssi = false;

                    checkPhaseVersion(new FirmwareVerCallback() {
                        @Override
                        public void onCallback(String version, int resultCode, int resultCodeExtended) {
                            if (resultCode != 0) {
                                Log.error("getFirmwareVerコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                // コールバック(位相レポート設定取得)
                                if (callback != null) {
                                    Log.info("コールバック 開始");
                                    callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);
                                    Log.info("コールバック 終了");
                                }
                                mPhaseSemaphore.release();
                                return;
                            }

                            // 現在のPCWを読み出す。

                            final String configName = "PCW"; // 無線コンフィグレーション(PCW)。
                            configurationRead(false, configName, new ConfigurationReadListener() {
                                @Override
                                public void onReadConfiguration(int configValue, int resultCode, int resultCodeExtended) {
                                    if (resultCode != 0) {
                                        Log.error("onReadConfigurationコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                        // コールバック(位相レポート設定取得)
                                        if (callback != null) {
                                            Log.info("コールバック 開始");
                                            callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);
                                            Log.info("コールバック 終了");
                                        }
                                        mPhaseSemaphore.release();
                                        return;
                                    }

                                    // 位相レポート設定を取得して内部変数に格納。
                                    if ((configValue & 0x012D_0000) == 0x012D_0000) mPhaseReport = 1; else mPhaseReport = 0;
                                    // # アンテナ番号レポート設定
                                    if ((configValue & 0x0010_0000) == 0x0010_0000) mAntennaReport=1; else mAntennaReport=0;

                                    final String configName = "FRC";
                                    configurationRead(false, configName, new ConfigurationReadListener() {
                                        @Override
                                        public void onReadConfiguration(int configValue, int resultCode, int resultCodeExtended) {
                                            if (resultCode != 0) {
                                                Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                Log.info("コールバック 開始");
                                                callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);
                                                Log.info("コールバック 終了");
                                                mPhaseSemaphore.release();
                                                return;
                                            }

                                            // FRCのbit[0]の値を調べる。
                                            mReportFRCrssi = (configValue & 0x0000_0001) == 0x0000_0001;

                                            if (mOldFWVersion) {
                                                // 旧FWバージョンの場合はSW0も調べる。
                                                final String memName = "SW0"; // SW0情報。
                                                readMemory(false, memName, new ReadMemoryListener() {
                                                    @Override
                                                    public void onReadMemory(int sw0, int resultCode, int resultCodeExtended) {
                                                        if (resultCode != 0) {
                                                            Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                                                            Log.info("コールバック 開始");
                                                            callback.onCallback(0, 0, 0, resultCode, resultCodeExtended);
                                                            Log.info("コールバック 終了");
                                                            mPhaseSemaphore.release();
                                                            return;
                                                        }

                                                        // SW0のbit[1]の値を調べる。
                                                        mReportSW0rssi = (sw0 & 0x0000_0002) == 0x0000_0002;

                                                        // 両方ONの場合に、総合的にONとみなす。
                                                        if ((mReportFRCrssi == false) || (mReportSW0rssi == false))
                                                            mRssiReport = 0;
                                                        else
                                                            mRssiReport = 1;
                                                        Log.debug("位相レポート設定=" + mPhaseReport +
                                                                " アンテナ番号レポート設定=" + mAntennaReport +
                                                                " AGCレポート設定=" + mRssiReport);
                                                        // コールバック(位相レポート設定取得)
                                                        if (callback != null) {
                                                            Log.info("コールバック 開始");
                                                            callback.onCallback(mPhaseReport, mRssiReport, mAntennaReport, 0, 0);
                                                            Log.info("コールバック 終了");
                                                        }
                                                        mPhaseSemaphore.release();
                                                    }
                                                });
                                            }
                                            else {
                                                // 新FWの場合はFRCのみで判定する。
                                                mRssiReport = mReportFRCrssi?1:0;
                                                Log.debug("位相レポート設定=" + mPhaseReport +
                                                        " アンテナ番号レポート設定=" + mAntennaReport +
                                                        " AGCレポート設定=" + mRssiReport);
                                                // コールバック(位相レポート設定取得)
                                                if (callback != null) {
                                                    Log.info("コールバック 開始");
                                                    callback.onCallback(mPhaseReport, mRssiReport, mAntennaReport, 0, 0);
                                                    Log.info("コールバック 終了");
                                                }
                                                mPhaseSemaphore.release();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                } catch (InterruptedException e) {
                    // コールバックエラー
                    e.printStackTrace();
                    Log.error(e.getMessage());
                    Log.info("コールバック 開始");
                    callback.onCallback(0, 0, 0, 106, 0);
                    Log.info("コールバック 終了");
                }
                }
            });

            es.shutdown();
            return 0;

        } catch (RejectedExecutionException e) {
            // 処理失敗
            e.printStackTrace();
            Log.error(e.getMessage());
            return 106;
        }
    }
}
