package jp.co.talvito;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import jp.co.talvito.callback.FlagABCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.TagReadModeCallback;

/**
 * <pre>
 * UF2200Device
 *
 * UF2200デバイス処理クラス
 * </pre>
 */
class UF2200Device extends AbstractDevice {

    /** ストレージのパス */
    public String mStoragePath;

    /** duplicationCheckフラグ */
    public int mDuplicationCheck;

    /** phaseReportフラグ */
    public int mPhaseReport;

    /** rssiReportフラグ */
    public int mRssiReport;

    /** antennaReportフラグ */
    public int mAntennaReport;

    /** sdkオプション設定値の初期値を設定する */
    private void createDefaultHashMap(HashMap<String, String> map) {
        if (map != null) {
            map.put("SoundFile1", "default1.mp3");
            map.put("SoundFile2", "default2.mp3");
            map.put("SoundMode", "0");
        }
    }

    /** SDKオプションを設定ファイルに書き込む */
    @Override
    public int setSdkOptions(HashMap<String, String> sdkoptions) {
        Log.info("setSdkOptions() enter");

        ArrayList<String> lines = new ArrayList<String>();
        HashMap<String, String> map = new HashMap<String, String>();

        if (sdkoptions ==null){
            Log.error("sdkoptionsがnull");
            Log.info("getSdkOptions() leave");
            return Util.resultCodeSetter(153, 0);
        }
        BufferedReader reader =null;
        InputStreamReader isReader = null;
        FileInputStream fisStream = null;
        File sdkOptionFile = new File(mStoragePath + "/TEC/SDK/settings.txt");
        createDefaultHashMap(map);
        // クローズ失敗の有無
        boolean closeFailed = false;

        // ファイル存在チェック
        if (sdkOptionFile.exists()) {
            // ファイルの読み込み
            try {
                fisStream = new FileInputStream(sdkOptionFile);
                isReader = new InputStreamReader(fisStream, "UTF-8");
                reader = new BufferedReader(isReader);
                while(reader.ready()){
                    String line = reader.readLine();
                    //キーに続く値を取り出す
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        String parameter = entry.getKey()+",";
                        if (line.indexOf(parameter) != -1){
                            String value = line.substring(line.indexOf(parameter) + parameter.length());
                            Log.debug("value"+value);
                            map.put(entry.getKey(), value);
                            break;
                        }
                    };
                    lines.add(line);
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage());
                return Util.resultCodeSetter(502, 0);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage());
                return Util.resultCodeSetter(502, 0);
            } catch(IOException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage());
                return Util.resultCodeSetter(502, 0);
            } finally {
                try {
                    if(reader != null)reader.close();
                    if(isReader != null)isReader.close();
                    if(fisStream != null)fisStream.close();

                } catch (IOException ex) {
                    ex.printStackTrace();
                    Log.error(ex.getMessage());
                    closeFailed = true;
                }
            }
            if (closeFailed) {
                return Util.resultCodeSetter(502, 0);
            }
        } else {
            lines.add("SoundFile1,"+map.get("SoundFile1"));
            lines.add("SoundFile2,"+map.get("SoundFile2"));
            lines.add("SoundMode,"+map.get("SoundMode"));
        }

        //書き込み値を設定
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String value = sdkoptions.get(entry.getKey());
            if (value != null) {
                map.put(entry.getKey(), value);
            }
        };
        FileOutputStream fosStream = null;
        OutputStreamWriter osWriter = null;
        BufferedWriter writer = null;

        // ファイルの書き込み
        try {
            fosStream = new FileOutputStream(sdkOptionFile);
            osWriter = new OutputStreamWriter(fosStream, "UTF-8");
            writer = new BufferedWriter(osWriter);

            for(String line : lines){
                //キーに一致する行を設定値で置き換える
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String parameter = entry.getKey()+",";
                    if (line.indexOf(parameter) != -1){
                        line = parameter + entry.getValue();
                        break;
                    }
                };
                writer.write( line + "\n" );
                writer.flush();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.error(ex.getMessage());
            return Util.resultCodeSetter(502, 0);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            Log.error(ex.getMessage());
            return Util.resultCodeSetter(502, 0);
        } catch(IOException ex) {
            ex.printStackTrace();
            Log.error(ex.getMessage());
            return Util.resultCodeSetter(502, 0);
        } finally {
            try {
                if(writer != null)writer.close();
                if(osWriter != null)osWriter.close();
                if(fosStream != null)fosStream.close();

            } catch (IOException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage());
                closeFailed = true;
            }
        }
        if (closeFailed) {
            return Util.resultCodeSetter(502, 0);
        }
        return Util.resultCodeSetter(0, 0);
    }

    /** タグ読み取りモードを取得する */
    @Override
    public int getTagReadMode(final TagReadModeCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }
        return configurationRead(false, "PP1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int result, int tid) {
                int tagSpeed = (value & 0x00000700) >> 8;
                int millerSubCarrier = (value & 0x00030000) >> 16;
                Log.info("コールバック 開始");
                callback.onCallback(tagSpeed, millerSubCarrier, result, tid);
                Log.info("コールバック 終了");
            }
        });
    }

    @Override
    public int setTagReadMode(final int tagSpeed, final int millerSubCarrier, final ResultCallback callback) {
        if (checkTagReadMode(tagSpeed) == false) {
            Log.error("tagSpeed is invalid. tagSpeed:" + tagSpeed);
            return Util.resultCodeSetter(153, 0);
        }
        if (RfidProperty.getIsAvailableTruncate() == TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt()) {
            Log.debug("available truncate");
        } else {
            if (tagSpeed == TecRfidSuite.TagReadSpeedType.LOW_SPEED_TYPE.getInt()
                    || tagSpeed == TecRfidSuite.TagReadSpeedType.FM0_MEDIUM_SPEED_TYPE.getInt()) {
                Log.error("パラメータ 3or4は誤読防止機能未対応のため指定不可");
                return Util.resultCodeSetter(156, 0);
            } else if (tagSpeed > TecRfidSuite.TagReadSpeedType.HIGH_SPEED_TYPE.getInt()
                    || tagSpeed < TecRfidSuite.TagReadSpeedType.FM0_TYPE.getInt()) {
                Log.error("パラメータ tagSpeedは0以上2以下");
                return Util.resultCodeSetter(153, 0);
            }
        }
        if (millerSubCarrier > TecRfidSuite.TagReadMillerType.MILLER8_TYPE.getInt()
                || millerSubCarrier < TecRfidSuite.TagReadMillerType.MILLER2_TYPE.getInt()) {
            Log.error("パラメータ millerSubCarrierは1以上3以下");
            return Util.resultCodeSetter(153, 1);
        }
        // 現在の設定値を読込
        return configurationRead(false, "PP1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int result, int tid) {
                if (result != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(result, tid);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // tagSpeed、millerSubCarrierの設定
                value = (value & 0xfffcf8ff) | // 0xfffcf8ffで8から10ビット目、16から17ビット目を0にする
                        ((tagSpeed << 8) & 0x00000700) | // 0x00000700で8から10ビット目以外を0にする
                        ((millerSubCarrier << 16) & 0x00030000); // 0x00030000で16から17ビット目以外を0にする

                // Configurationの書き込み
                configurationWrite(true, "PP1", value, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration(int result, int tid) {
                        int availableTruncate = RfidProperty.getIsAvailableTruncate();
                        if (availableTruncate == TecRfidSuite.TruncateDecision.AVAILABLE_TRUNCATE_STATE.getInt()) {
                            // 誤読防止機能有効の場合
                            int diff = setPCWD70(0, callback);
                            if (diff != 0) {
                                Log.error("setPCWD70 error:" + diff);
                                if (callback != null) {
                                    Log.info("callback start");
                                    callback.onCallback(diff, 0);
                                    Log.info("callback end");
                                }
                            }
                        } else {
                            if (callback != null) {
                                Log.info("コールバック 開始");
                                callback.onCallback(result, tid);
                                Log.info("コールバック 終了");
                            }
                        }
                    }
                });
            }
        });
    }

    /** 電波強度のstageを設定する。*/
    @Override
    public int setWaveStrengthStage(final int stage, final ResultCallback callback) {
        // stageの設定値をチェック
        if (stage != 0 && stage != 1) {
            Log.error("パラメータ stagesの設定異常");
            return Util.resultCodeSetter(153, 0);
        }

        return readMemory(false, "SW0", new ReadMemoryListener() {
            @Override
            public void onReadMemory(int value, int result, int tid) {
                if (result != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(result, tid);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // bit5にstageを設定する
                int stageValue = value & ~(1 << 5);
                if (stage == 1) {
                    stageValue |= 1 << 5;
                }
                String wstageMemory = String.format("%08X", stageValue);

                // メモリの書き込み
                writeMemory(false, "SW0", wstageMemory, new WriteMemoryListener() {
                    @Override
                    public void onWriteMemory(int res, int status) {
                        if (callback != null) {
                            Log.info("コールバック 開始");
                            callback.onCallback(res, status);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });
    }

    /** RFIDタグ通信のFlag A/Bを設定する。*/
    @Override
    public int setFlagAB(final  int flag, final  ResultCallback callback) {
        // flagの設定値をチェック
        if (flag != 1 && flag != 2 && flag != 0) {
            Log.error("パラメータ flagが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "PI1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int result, int tid) {
                if (result != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(result, tid);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                int flagBits = 0x00000000;
                switch (flag) {
                case  1:
                    flagBits = 0x00800000;
                    break;
                case  2:
                    flagBits = 0x10800000;
                    break;
                }
                int newValue = (value & 0xEF7FFFFF) | (flagBits & 0x10800000);

                // コンフィグレーションを書き込み
                configurationWrite(true, "PI1", newValue, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration(int result, int tid) {
                        if (callback != null) {
                            Log.info("コールバック 開始");
                            callback.onCallback(result, tid);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });
    }

    /** RFIDタグ通信のFlag A/Bを取得する。*/
    @Override
    public int getFlagAB(final FlagABCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "PI1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int result, int tid) {
                int flag;
                switch (value & 0x10800000) {
                    case 0x00000000:
                        flag = 0;
                        break;
                    case 0x00800000:
                        flag = 1;
                        break;
                    case 0x10800000:
                        flag = 2;
                        break;
                    default:
                        // 該当しない場合はビット値をそのまま返す
                        flag = value & 0x10800000;
                        break;
                }

                Log.info("コールバック 開始");
                callback.onCallback(flag, result, tid);
                Log.info("コールバック 終了");
            }
        });
    }

    @Override
    public void initExtendedEPCSetting() {
        // 各フラグをOff状態で初期化
        mPhaseReport = 0;
        mRssiReport = 0;
        mAntennaReport = 0;
        mDuplicationCheck = 0;
    }
}
