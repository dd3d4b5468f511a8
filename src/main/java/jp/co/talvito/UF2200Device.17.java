package jp.co.talvito;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.AntennaPolarizationCallback;
import jp.co.talvito.callback.BatteryExtendedDataCallback;
import jp.co.talvito.callback.BatteryReadCallback;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ThermalControlCallback;
import jp.co.talvito.callback.USBChargingCallback;

class UF2200Device extends AbstractDevice {
    private Semaphore mSemaphore;
    private FWUpdateResultCallbackHandler resultCallbackHandler;
    private String strFWfile;
    private FWUpdateEventHandler updateEventHandler;
    private String mRegName;
    private int mResultCode;
    private Runnable updateFWRunnable;
    private String openDeviceName;

    private void isPowerAutomaticAdjustmentModeVersion(final ResultCallback callback) {
        getFirmwareVer(new FirmwareVerCallback() {
            @Override
            public void onCallback(String data, int resultCode, int detail) {
                if(resultCode != 0) {
                    if(callback != null) {
                        callback.onCallback(resultCode, detail);
                    }
                    return;
                }

                try {
                    String DeviceModel = data.substring(16, 36).trim();
                    String ROMVersion = data.substring(36, 39).trim();
                    String RevisionCode = data.substring(41, 45).trim();

                    if(isAvailableUF3000() == true) {
                        callback.onCallback(0, 0);
                        return;
                    }

                    // 以下のバージョンは非対応
                    boolean isVersionOK = true;

                    if(DeviceModel.equals("UF-2200-HxB") && (ROMVersion.equals("JP4") || ROMVersion.equals("JP5") || ROMVersion.equals("JP6")) && (RevisionCode.equals("#00A") || RevisionCode.equals("#00B"))) {
                        isVersionOK = false;
                    } else if(DeviceModel.equals("UF-2200") && (ROMVersion.equals("JP1") || ROMVersion.equals("JP2") || ROMVersion.equals("JP3")) && (RevisionCode.equals("#00A") || RevisionCode.equals("#00B") || RevisionCode.equals("#00C") || RevisionCode.equals("#00D") || RevisionCode.equals("#00E"))) {
                        isVersionOK = false;
                    }

                    if(isVersionOK) {
                        callback.onCallback(0, 0);
                    } else {
                        callback.onCallback(156, 0);
                    }
                } catch(IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Log.error(e.getMessage());

                    if(callback != null) {
                        callback.onCallback(106, 0);
                    }
                }
            }
        });
    }

    @Override
    public int getUSBCharging(final USBChargingCallback callback) {
        Log.info("start");
        try {
            if(callback == null) {
                Log.error("callback is null");
                return Util.resultCodeSetter(153, 0);
            }
            if(isAvailableUF3000() == false) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(156, 0);
            }
            int ret = configurationRead(false, "GCW", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int data, int resultCode, int detail) {
                    int resultData = 0;

                    if((data & 0x00000004) != 0x00000000) {
                        resultData = 1;
                    }

                    String logString = "callback start";
                    Log.info(logString);
                    callback.onCallback(resultData, resultCode, detail);
                    logString = "callback end";
                    Log.info(logString);
                }
            });

            return ret;
        } finally {
            String logString = "end";
            Log.info(logString);
        }
    }

    @Override
    public int setUSBCharging(final int charging, final ResultCallback callback) {
        String logString = "start. charging:" + charging;
        Log.info(logString);

        // 引数チェック
        if((charging != 0) && (charging != 1)) {
            logString = "charging is invalid:" + charging;
            Log.error(logString);
            return Util.resultCodeSetter(153, 0);
        }
        if(isAvailableUF3000() == false) {
            logString = "Device is not UF-3000";
            Log.error(logString);
            return Util.resultCodeSetter(156, 0);
        }

        try {
            // GCWの値を取得
            int ret = configurationRead(false, "GCW", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int data, int resultCode, int detail) {
                    if(resultCode != 0) {
                        if(callback != null) {
                            String logString = "callback start";
                            Log.info(logString);
                            callback.onCallback(resultCode, detail);
                            logString = "callback end";
                            Log.info(logString);
                        }
                        return;
                    }

                    int writeData = (charging == 1) ? 0x00000004 : 0x00000000;
                    data = (data & 0xFFFFFFFB) | writeData;

                    // GCWに値を設定
                    configurationWrite(true, "GCW", data, new ConfigurationWriteListener() {
                        @Override
                        public void onWriteConfiguration(int resultCode, int detail) {
                            if(callback != null) {
                                String logString = "callback start";
                                Log.info(logString);
                                callback.onCallback(resultCode, detail);
                                logString = "callback end";
                                Log.info(logString);
                            }
                        }
                    });
                }

            });

            return ret;
        } finally {
            logString = "end";
            Log.info(logString);
        }
    }

    @Override
    public int getAntennaPolarization(final AntennaPolarizationCallback callback) {
        String logString = "start";
        Log.info(logString);

        try {
            if(callback == null) {
                Log.error("callback is null");
                return Util.resultCodeSetter(153, 0);
            }

            if(isAvailableUF3000() == false) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(156, 0);
            }

            int ret = configurationRead(false, "MS1", new ConfigurationReadListener() {
                @Override
                public void onReadConfiguration(int data, int resultCode, int detail) {
                    String logString = "callback start";
                    Log.info(logString);
                    callback.onCallback((data & 0x0000000003), resultCode, detail);
                    logString = "callback end";
                    Log.info(logString);
                }
            });

            return ret;
        } finally {
            logString = "end";
            Log.info(logString);
        }
    }

    @Override
    public int setAntennaPolarization(final int polarization, final ResultCallback callback) {
        String logString = "start";
        Log.info(logString);

        try {
            if(isAvailableUF3000() == false) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(156, 0);
            }

            boolean isOK = false;
            if(!(polarization < 0) && !(polarization > 2)) {
                isOK = true;
            }

            if(isOK == false) {
                logString = "polarization is invalid. polarization:" + polarization;
                Log.error(logString);
                return Util.resultCodeSetter(153, 0);
            }

            try {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new Runnable() { @Override public void run() {
                    String logString;
                    int i;
                    // MS1～MS8の偏波設定を順に書き換える
                    for(i=1; i<=8; i++) {
                        mSemaphore = new Semaphore(0);

                        mRegName = String.format("MS%d", i);

                        ConfigurationReadListener readListener = new ConfigurationReadListener() {
                            @Override
                            public void onReadConfiguration(int data, int resultCode, int detail) {
                                String logString;
                                mResultCode = resultCode;

                                if(resultCode != 0) {
                                    logString = "onReadConfiguration returns error. resultCode:" + resultCode;
                                    Log.error(logString);

                                    logString = "callback start";
                                    Log.info(logString);
                                    callback.onCallback(resultCode, detail);
                                    logString = "callback end";
                                    Log.info(logString);

                                    mSemaphore.release();
                                    return;
                                }

                                data = (data & 0xFFFFFFFC) | polarization;

                                ConfigurationWriteListener writeListener = new ConfigurationWriteListener() {
                                    @Override
                                    public void onWriteConfiguration(int resultCode, int detail) {
                                        String logString;
                                        mResultCode = resultCode;

                                        if(resultCode != 0) {
                                            logString = "onWriteConfiguration returns error. resultCode:" + resultCode;
                                            Log.error(logString);

                                            logString = "callback start";
                                            Log.info(logString);
                                            callback.onCallback(resultCode, detail);
                                            logString = "callback end";
                                            Log.info(logString);

                                            mSemaphore.release();
                                            return;
                                        }

                                        mSemaphore.release();
                                    }
                                };

                                int ret = configurationWrite(false, mRegName, data, writeListener);
                                if(ret != 0) {
                                    logString = "configurationWrite error. ret:" + ret;
                                    Log.error(logString);

                                    logString = "callback start";
                                    Log.info(logString);
                                    callback.onCallback(155, 0);
                                    logString = "callback end";
                                    Log.info(logString);

                                    mSemaphore.release();
                                    return;
                                }
                            }
                        };

                        int ret = configurationRead(false, mRegName, readListener);
                        if(ret != 0) {
                            logString = "configurationRead error. ret:" + ret;
                            Log.error(logString);

                            logString = "callback start";
                            Log.info(logString);
                            callback.onCallback(155, 0);
                            logString = "callback end";
                            Log.info(logString);

                            mSemaphore.release();
                            return;
                        }

                        try {
                            int timeout = CenterManager.getOptionValue("Timeout") + 3000;
                            if(!mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                                Log.error("timeout has occurred");
                                logString = "callback start";
                                Log.info(logString);
                                callback.onCallback(112, 0);
                                logString = "callback end";
                                Log.info(logString);
                                return;
                            }
                        } catch(InterruptedException e) {
                            Log.error(e.getMessage());

                            logString = "callback start";
                            Log.info(logString);
                            callback.onCallback(155, 0);
                            logString = "callback end";
                            Log.info(logString);
                            return;
                        }

                        if(mResultCode != 0) {
                            logString = "Error is occurred. resultCode:" + mResultCode;
                            Log.error(logString);
                            return;
                        }
                    }

                    logString = "callback start";
                    Log.info(logString);
                    callback.onCallback(0, 0);
                    logString = "callback end";
                    Log.info(logString);
                }});

                executorService.shutdown();
            } catch(RejectedExecutionException e) {
                e.printStackTrace();
                Log.error(e.getMessage());
                return Util.resultCodeSetter(106, 0);
            }

            return Util.resultCodeSetter(0, 0);
        } finally {
            logString = "end";
            Log.info(logString);
        }
    }

    @Override
    public int getThermalControl(final ThermalControlCallback callback) {
        String logString = "start";
        Log.info(logString);

        try {
            // 引数チェック
            if(callback == null) {
                Log.error("callback is null");
                return Util.resultCodeSetter(153, 0);
            }

            if(isAvailableUF3000() == false) {
                Log.error("Device is not UF-3000");
                return Util.resultCodeSetter(156, 0);
            }

            //SW0コマンドを送信
            int ret = readMemoryLong(false, "SW0", new ReadMemoryLongListener() {
                @Override
                public void onReadMemory(long data, int resultCode, int detail) {
                    if(resultCode != 0) {
                        if(callback != null) {
                            String logString = "コールバック 開始";
                            Log.info(logString);
                            callback.onCallback((int)data, resultCode, detail);
                            logString = "コールバック 終了";
                            Log.info(logString);
                        }
                        return;
                    }

                    int thermalControlFlag = ((data & 0x80000000) != 0x00000000) ? 1 : 0;

                    String logString = "callback start";
                    Log.info(logString);
                    callback.onCallback(thermalControlFlag, resultCode, detail);
                    logString = "callback end";
                    Log.info(logString);
                }
            });

            return ret;
        } finally {
            logString = "end";
            Log.info(logString);
        }
    }

    @Override
    public int setThermalControl(final int control, final ResultCallback callback) {
        String logString = "start. control:" + control;
        Log.info(logString);

        // 引数チェック
        if((control != 0) && (control != 1)) {
            logString = "control is invalid:" + control;
            Log.error(logString);
            return Util.resultCodeSetter(153, 0);
        }
        if(isAvailableUF3000() == false) {
            logString = "Device is not UF-3000";
            Log.error(logString);
            return Util.resultCodeSetter(156, 0);
        }

        try {
            //SW0コマンドを送信
            int ret = readMemoryLong(false, "SW0", new ReadMemoryLongListener() {
                @Override
                public void onReadMemory(long data, int resultCode, int detail) {
                    if(resultCode != 0) {
                        if(callback != null) {
                            String logString = "callback start";
                            Log.info(logString);
                            callback.onCallback(resultCode, detail);
                            logString = "callback end";
                            Log.info(logString);
                        }
                        return;
                    }

                    long writeData = (control == 1) ? 0x80000000L : 0x00000000L;
                    data = (data & 0x7FFFFFFFL) | writeData;
                    String dataString = String.format("%08X", Math.abs(data));

                    //SW0コマンドを送信
                    writeMemoryLong(false, "SW0", dataString, new WriteMemoryLongListener() {
                        @Override
                        public void onWriteMemory(int resultCode, int detail) {
                            String logString = "callback start";
                            Log.info(logString);
                            callback.onCallback(resultCode, detail);
                            logString = "callback end";
                            Log.info(logString);
                        }
                    });
                }
            });
            return ret;
        } finally {
            logString = "end";
            Log.info(logString);
        }
    }

    @Override
    public int getBatteryExtendedData(final BatteryExtendedDataCallback callback) {
        String logString = "";
        if(callback == null) {
            logString = "パラメータ callbackが無い";
            Log.error(logString);
            return Util.resultCodeSetter(153, 0);
        }

        batteryRead(new BatteryReadCallback() {
            @Override
            public void onCallback(int data, int resultCode, int detail) {
                if(resultCode != 0) {
                    String logString = "callback start";
                    Log.info(logString);
                    callback.onCallback(0, 0, resultCode, detail);
                    logString = "callback end";
                    Log.info(logString);
                    return;
                }

                int battery = data & 0x7f;
                int condition = analyzeBatteryData(data);

                String logString = "callback start";
                Log.info(logString);
                callback.onCallback(battery, condition, 0, 0);
                logString = "callback start";
                Log.info(logString);
            }
        });

        return Util.resultCodeSetter(0, 0);
    }

    /**
     * タグ読み取りモードが範囲内か判定する．
     */
    protected boolean checkTagReadMode(final int readMode) {
        // 範囲判定
        if(readMode <= TecRfidSuite.TagReadSpeedType.FM0_MEDIUM_SPEED_TYPE.getInt() && readMode >= TecRfidSuite.TagReadSpeedType.FM0_TYPE.getInt()) {
            return true;
        }
        return false;
    }

    /**
     * バッテリのデータを読み出す(内部処理用)
     */
    protected int batteryRead(BatteryReadCallback callback) {
        String command = CommandGenerator.genGetBatteryExtendedDataCommand();
        CommandBean commandBean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeBatteryRead,
                callback,
                CommandBean.CallBackType.CallBackTypeBatteryReadCallback,
                CenterManager.getOptionValue("Timeout"));
        if(inputQueue.offer(commandBean) == false) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);
    }

    /**
     * 指定したメモリの内容を読み出す．
     */
    private int readMemoryLong(boolean isCurrentExecution, final String regName, ReadMemoryLongListener readMemoryLongListener) {
        String command = CommandGenerator.genReadMemoryCommand(regName);
        CommandBean commandBean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeReadMemoryLong,
                readMemoryLongListener,
                CommandBean.CallBackType.CallBackTypeReadMemoryLong,
                CenterManager.getOptionValue("Timeout"));
        if(isCurrentExecution == true) {
            if(currentExecCommandQueue.offer(commandBean) == false) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if(inputQueue.offer(commandBean) == false) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }

    /**
     * 指定したデータをメモリに書き込む．
     */
    private int writeMemoryLong(boolean isCurrentExecution, final String regName, final String data, WriteMemoryLongListener writeMemoryLongListener) {
        String command = CommandGenerator.genWriteMemoryCommand(regName, data);
        CommandBean commandBean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeWriteMemoryLong,
                writeMemoryLongListener,
                CommandBean.CallBackType.CallBackTypeWriteMemoryLong,
                CenterManager.getOptionValue("Timeout"));
        if(isCurrentExecution == true) {
            if(currentExecCommandQueue.offer(commandBean) == false) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if(inputQueue.offer(commandBean) == false) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }

    //******************************************************************************
    // protected変数
    //******************************************************************************
    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<CommandBean>();
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<CommandBean>();
    protected boolean m_isStopReadBarcode;

    @Override
    public int getFWFileVersion(String fwFile,
                                ArrayList<String> fwVersion) {
        Log.info("Start");
        try {
            if (null != fwVersion) {
                fwVersion.clear();
            }

            int reSum = fwCheckSum(fwFile);
            if (0 != reSum) {
                Log.error("fwCheckSum() error");
                return reSum;
            }

            int reFWVersion = fileConvert(fwFile, fwVersion, true);
            return reFWVersion;
        } catch (IOException e) {
            Log.error(e.getMessage());
        } finally {
            Log.info("End version:" + fwVersion);
        }
        return 201;
    }

    //RFIDデバイス本体のファームウェア更新に関するコマンド
    @Override
    public int updateFW(
            final String strFWfile,
            final FWUpdateResultCallbackHandler resultCallbackHandler,
            final FWUpdateEventHandler updateEventHandler) {

        try {
            Log.info("Start");

            // PARAM-CHK
            if (null == strFWfile) {
                Log.error("FWfile is null");
                return Util.resultCodeSetter(153, 0);
            }
            if (null == resultCallbackHandler || null == updateEventHandler) {
                Log.error("callback is null");
                return Util.resultCodeSetter(153, 0);
            }

            // STATUS-CHK
            if (RfidProperty.isContinuousReadMode()) {
                Log.error("isContinuousReadMode is true");
                return Util.resultCodeSetter(151, 0);
            }
            if (m_isStopReadBarcode == false) {
                Log.error("reading barcode is running");
                return Util.resultCodeSetter(151, 1);
            }
            if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode()) {
                Log.error("isPowerAutomaticAdjustmentContinuousReadMode is true");
                return Util.resultCodeSetter(151, 2);
            }
            if (RfidProperty.isContinuousReadModeEx()) {
                Log.error("ContinuousReadModeEx is true.");
                return Util.resultCodeSetter(151, 4);
            }

            this.strFWfile = strFWfile;
            this.resultCallbackHandler = resultCallbackHandler;
            this.updateEventHandler = updateEventHandler;

            new Thread(updateFWRunnable).start();

            return Util.resultCodeSetter(0, 0);
        } finally {
            Log.info("End");
        }
    }

    @Override
    public void setOpenDeviceName(String openDeviceName) {
        this.openDeviceName = openDeviceName;
    }

}
