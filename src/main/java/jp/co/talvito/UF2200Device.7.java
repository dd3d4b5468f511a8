package jp.co.talvito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.FrequencyCallback;
import jp.co.talvito.callback.PowerCallback;
import jp.co.talvito.callback.QValueCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.RssiCallback;
import jp.co.talvito.callback.TriggerSwModeCallback;
import jp.co.talvito.model.TagPack;

class UF2200Device extends AbstractDevice {

    static final Object mLock = new Object();

    // 全ての入力待ちのコマンド
    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();

    // 送信中のコマンド
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<>();

    /** データイベントバッファ */
    private HashMap<String, TagPack> dataEventBuffar = new HashMap<>();

    /**
     * バッファに溜まっているタグ情報を取得し、バッファをクリアする。
     */
    @Override
    public int takeContinuousTag(Map<String, TagPack> tagList) {
        if (tagList == null) {
            Log.error("パラメータ tagListがnull");
            return Util.resultCodeSetter(153, 0);
        }

        /** タグ無しの判定 */
        if (0 == dataEventBuffar.size()) {
            Log.debug("タグ無しとして応答");
            return Util.resultCodeSetter(152, 0);
        }

        // タグ取得
        tagList.clear();
        synchronized (mLock) {
            tagList.putAll(dataEventBuffar);
            // 更新バッファをクリア
            dataEventBuffar.clear();
        }

        return Util.resultCodeSetter(0, 0);
    }

    /**
     * バッテリー残量取得
     *
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int getBatteryLevel(BatteryLevelCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        String command = CommandGenerator.genGetBatteryLevelCommand();
        CommandBean bean = new CommandBean(command, CommandBean.CommandType.CommandTypeGetBatteryLevel, callback,
                CommandBean.CallBackType.CallBackTypeBatteryLevelCallback, CenterManager.getOptionValue("Timeout"));
        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);

    }

    /**
     * TriggerSwMode取得
     *
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int getTriggerSwMode(final TriggerSwModeCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "GCW", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int resultCode, int commandError) {
                // トリガーモード取得
                int trigMode = (value & 0x30000) >> 16;

                // 0 の場合は 3 として扱う
                if (trigMode == 0) {
                    trigMode = 3;
                }

                // コールバック
                Log.info("コールバック 開始");
                callback.onCallback(trigMode, resultCode, commandError);
                Log.info("コールバック 終了");
            }
        });
    }

    private int configurationRead(boolean isCurrentExecCommandQueue, final String memoryName, ConfigurationReadListener configurationReadListener) {

        String command = CommandGenerator.genConfigurationReadCommand(memoryName);

        CommandBean bean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeReadConfiguration,
                    configurationReadListener,
                CommandBean.CallBackType.CallBackTypeConfigurationRead,
                CenterManager.getOptionValue("Timeout"));

        if (isCurrentExecCommandQueue) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * TriggerSwMode設定
     * @param trigMode トリガーモード
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int setTriggerSwMode(final int trigMode, final ResultCallback callback) {
        // パラメータ範囲チェック
        if (trigMode != 1
                && trigMode != 2
                && trigMode != 3) {
            Log.error("パラメータ trigModeが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "GCW", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int resultCode, int commandError) {
                if (resultCode != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, commandError);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // 変更したいトリガモードを設定 (他のコンフィグは読み出した値のまま)
                int setValue = (value & ~0x30000) | ((trigMode << 16) & 0x30000);

                configurationWrite(true, "GCW", setValue, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration(int resultCode, int commandError) {
                        // コールバック
                        if (callback != null) {
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, commandError);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });
    }

    private int configurationWrite(boolean isCurrentExecCommandQueue, String memoryName, int value, ConfigurationWriteListener listener) {
        String command = CommandGenerator.genConfigurationWriteCommand(memoryName, value);

        CommandBean bean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeWriteConfiguration,
                listener,
                CommandBean.CallBackType.CallBackTypeConfigurationWrite,
                CenterManager.getOptionValue("Timeout"));

        if (isCurrentExecCommandQueue) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }

    private int configurationMultiRead(boolean isCurrentExecCommandQueue, List<String> memoryNames, ConfigurationMultiReadListener configurationMultiReadListener) {
        Log.debug("configurationMultiRead start");

        String command = CommandGenerator.genConfigurationMultiReadCommand(memoryNames);
        CommandBean bean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeMultiReadConfiguration,
                configurationMultiReadListener,
                CommandBean.CallBackType.CallBackTypeConfigurationMultiRead,
                CenterManager.getOptionValue("Timeout"));
        if (isCurrentExecCommandQueue) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueue offer failed");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueue offer failed");
                return Util.resultCodeSetter(106, 0);
            }
        }

        Log.debug("configurationMultiRead end");
        return Util.resultCodeSetter(0, 0);
    }

    private int configurationMultiWrite(boolean isCurrentExecCommandQueue, HashMap<String, Integer> shortConfigs, ConfigurationMultiWriteListener listener) {
        Log.debug("configurationMultiWrite start");

        String command = CommandGenerator.genConfigurationMultiWriteCommand(shortConfigs);

        CommandBean bean = new CommandBean(command,
                CommandBean.CommandType.CommandTypeMultiWriteConfiguration,
                listener,
                CommandBean.CallBackType.CallBackTypeConfigurationMultiWrite,
                CenterManager.getOptionValue("Timeout"));

        if (isCurrentExecCommandQueue) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueue offer failed");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueue offer failed");
                return Util.resultCodeSetter(106, 0);
            }
        }

        Log.debug("configurationMultiWrite end");
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * Power取得
     *
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int getPower(PowerCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "PWR", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int resultCode, int commandError) {
                int powerLevel = value;

                // 128 より大きい値は負の Power 値を表す
                if (powerLevel > 128) {
                    if (powerLevel == 131) {
                       powerLevel = 130;
                    }
                    powerLevel = -(powerLevel - 128);
                }

                // コールバック
                Log.info("コールバック 開始");
                callback.onCallback(powerLevel, resultCode, commandError);
                Log.info("コールバック 終了");
            }
        });
    }

    /**
     * Power設定
     *
     * @param powerLevel Power値
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int setPower(int powerLevel, final ResultCallback callback) {
        // 引数チェック
        if (!checkPowerRange(powerLevel)) {
            Log.error("パラメータ powerLevelが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        if (powerLevel < 0) {
            powerLevel = 128 - powerLevel;
        }

        return configurationWrite(false, "PWR", powerLevel, new ConfigurationWriteListener() {
            @Override
            public void onWriteConfiguration(int resultCode, int commandError) {
                // コールバック
                Log.info("コールバック 開始");
                callback.onCallback(resultCode, commandError);
                Log.info("コールバック 終了");
            }
        });
    }

    /**
     * QValue取得
     *
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int getQValue(final QValueCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "PI1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int resultCode, int commandError) {
                // QValue取得
                int qValue = (value & 0xf0) >> 4;

                // コールバック
                Log.info("コールバック 開始");
                callback.onCallback(qValue, resultCode, commandError);
                Log.info("コールバック 終了");
            }
        });
    }

    /**
     * QValue設定
     *
     * @param qValue Q値
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int setQValue(final int qValue, final ResultCallback callback) {
        if (qValue < 0 || qValue > 15) {
            Log.error("パラメータ qValueが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        return configurationRead(false, "PI1", new ConfigurationReadListener() {
            @Override
            public void onReadConfiguration(int value, int resultCode, int commandError) {
                if (resultCode != 0) {
                    if (callback != null) {
                        Log.info("コールバック 開始");
                        callback.onCallback(resultCode, commandError);
                        Log.info("コールバック 終了");
                    }
                    return;
                }

                // 変更したいQValueを設定 (他のコンフィグは読み出した値のまま)
                int setValue = (value & ~0xf0) | ((qValue << 4) & 0xf0);

                configurationWrite(true, "PI1", setValue, new ConfigurationWriteListener() {
                    @Override
                    public void onWriteConfiguration(int resultCode, int commandError) {
                        // コールバック
                        if (callback != null) {
                            Log.info("コールバック 開始");
                            callback.onCallback(resultCode, commandError);
                            Log.info("コールバック 終了");
                        }
                    }
                });
            }
        });
    }

    /**
     * 周波数取得
     *
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int getFrequency(final FrequencyCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        // 各読み出しで得たチャンネルを集めるリスト
        final ArrayList<Integer> frequencyList = new ArrayList<>();

        return getIndividualFrequency(false, 1, new ConfigurationReadFrequencyListener() {
            @Override
            public void onReadConfigurationFrequency(int frequencyIndex, ArrayList<Integer> channelList, int resultCode, int commandError) {

                if (resultCode != 0) {
                    // コールバック
                    Log.info("コールバック 開始");
                    callback.onCallback(0, null, resultCode, commandError);
                    Log.info("コールバック 終了");
                    return;
                }

                if (channelList != null) {
                    frequencyList.addAll(channelList);
                }

                // 次のループ
                int nextFrequencyIndex = frequencyIndex + 1;
                if (nextFrequencyIndex < 4) {
                    int result = getIndividualFrequency(true, nextFrequencyIndex, this);
                    if (result != 0) {
                        Log.info("コールバック 開始");
                        callback.onCallback(0, null, result, 0);
                        Log.info("コールバック 終了");
                    }
                } else {

                    if (frequencyList.size() == 0) {
                        Log.error("選択が一つもありません。");
                        Log.info("コールバック 開始");
                        callback.onCallback(0, null, 109, 0);
                        Log.info("コールバック 終了");

                    } else if (frequencyList.size() == 1) {
                        // コールバック
                        Log.info("コールバック 開始");
                        callback.onCallback(frequencyList.get(0), null, 0, 0);
                        Log.info("コールバック 終了");

                    } else {
                        // コールバック
                        Log.info("コールバック 開始");
                        callback.onCallback(1001, frequencyList, 0, 0);
                        Log.info("コールバック 終了");
                    }
                }
            }
        });
    }

    private int getIndividualFrequency(boolean isCurrentExecCommandQueue, int frequencyIndex, ConfigurationReadFrequencyListener listener) {
        String command = CommandGenerator.genConfigurationReadFrequencyCommand(frequencyIndex);

        CommandBean bean = new CommandBean(command,
                frequencyIndex,
                CommandBean.CommandType.CommandTypeReadConfigurationForFrequency,
                listener,
                CommandBean.CallBackType.CallBackTypeConfigurationReadForFrequency,
                CenterManager.getOptionValue("Timeout"));

        if (isCurrentExecCommandQueue) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }


    /**
     * 周波数設定
     *
     * @param frequencyChannel チャンネル
     * @param autoFrequencyList　自動周波数リスト
     * @param callback コールバック
     * @return エラーコード
     */
    @Override
    public int setFrequency(int frequencyChannel, ArrayList<Integer> autoFrequencyList, final ResultCallback callback) {
        // パラメータ範囲チェック
        if (frequencyChannel != 1001
                 && (1 > frequencyChannel || frequencyChannel > 6)
                 && (1 > frequencyChannel || frequencyChannel > 18)) {
            Log.error("パラメータfrequencyChannelが範囲外");
            return Util.resultCodeSetter(153, 0);
        }

        if (frequencyChannel == 1001) {
            if (autoFrequencyList == null || autoFrequencyList.size() == 0) {
                Log.error("FrequencyChannelTypeAutoの時はautoFrequencyListが必須");
                return Util.resultCodeSetter(153, 1);
            }
            if (autoFrequencyList.size() > 12) {
                Log.error("autoFrequencyListのサイズは12以下でなければならない");
                return Util.resultCodeSetter(153, 1);
            }

            for (Integer ch : autoFrequencyList) {
                Log.debug("ch = " + ch);
                if (1 <= ch && ch <= 4 || 1 <= ch && ch <= 6 || 1 <= ch && ch <= 18) {
                    continue;
                }
                Log.error("autoFrequencyList内の値が範囲外");
                return Util.resultCodeSetter(153, 1);
            }
        }

        // 12チャンネル分のリスト
        final ArrayList<Integer> freqChannelList = new ArrayList<>(12);
        for (int i = 0; i < 12; i++) {
            freqChannelList.add(-1);
        }

        if (frequencyChannel == 1001) {
            for (int i = 0; i < autoFrequencyList.size(); i++) {
                freqChannelList.set(i, autoFrequencyList.get(i));
            }
        } else {
            // 単一周波数指定の場合リストの先頭のみ有効
            freqChannelList.set(0, frequencyChannel);
        }

        // ４チャンネル毎の分割されたコマンドを実行
        return setIndividualFrequency(false, 1, new ArrayList<>(freqChannelList.subList(0, 4)), new ConfigurationWriteFrequencyListener() {
            @Override
            public void onWriteConfigurationFrequency(int frequencyIndex, int resultCode, int commandError) {

                if (resultCode != 0) {
                    // コールバック
                    Log.info("コールバック 開始");
                    callback.onCallback(resultCode, commandError);
                    Log.info("コールバック 終了");
                    return;
                }

                // 次のループ
                int nextFrequencyIndex = frequencyIndex + 1;
                if (nextFrequencyIndex < 4) {
                    int startPos = (nextFrequencyIndex-1) * 4;
                    int endPos = nextFrequencyIndex * 4;
                    ArrayList<Integer> nextList = new ArrayList<>(freqChannelList.subList(startPos, endPos));
                    int result = setIndividualFrequency(true, nextFrequencyIndex, nextList, this);
                    if (result != 0) {
                        Log.info("コールバック 開始");
                        callback.onCallback(result, 0);
                        Log.info("コールバック 終了");
                    }
                } else {
                    // コールバック
                    Log.info("コールバック 開始");
                    callback.onCallback(resultCode, resultCode);
                    Log.info("コールバック 終了");
                }
            }
        });
    }

    private int setIndividualFrequency(boolean isCurrentExecCommandQueue, int frequencyIndex, ArrayList<Integer> channelList, ConfigurationWriteFrequencyListener listener) {
        String command = CommandGenerator.genConfigurationWriteFrequencyCommand(frequencyIndex, channelList);

        CommandBean bean = new CommandBean(command,
                frequencyIndex,
                CommandBean.CommandType.CommandTypeWriteConfigurationForFrequency,
                listener,
                CommandBean.CallBackType.CallBackTypeConfigurationWriteForFrequency,
                CenterManager.getOptionValue("Timeout"));

        if (isCurrentExecCommandQueue) {
            if (!currentExecCommandQueue.offer(bean)) {
                Log.error("currentExecCommandQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        } else {
            if (!inputQueue.offer(bean)) {
                Log.error("inputQueueへのofferに失敗");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }



    /**
     * Rssi取得
     * @param callback コールバック
     */
    @Override
    public int getRssi(RssiCallback callback) {
        if (callback == null) {
            Log.error("パラメータ callbackが無い");
            return Util.resultCodeSetter(153, 0);
        }

        String command = CommandGenerator.genGetRssiCommand();
        CommandBean bean = new CommandBean(command, CommandBean.CommandType.CommandTypeGetRssi, callback,
                CommandBean.CallBackType.CallBackTypeRssiCallback, CenterManager.getOptionValue("Timeout"));
        if (!inputQueue.offer(bean)) {
            Log.error("inputQueueへのofferに失敗");
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);

    }

    /**
     * RSSI取得拡張関数
     *
     * @param callback コールバック
     */
    @Override
    public int getRssiEx(RssiCallback callback) {
        // param check
        if (callback == null) {
            Log.error("callback is null");
            return Util.resultCodeSetter(153, 0);
        }

        // UF-3000のときは拡張RSSIのコマンド
        if (isAvailableUF3000()) {
            String command = CommandGenerator.genGetRssiCommandCS2();
            CommandBean bean = new CommandBean(command, CommandBean.CommandType.CommandTypeGetRssiCS2, callback,
                    CommandBean.CallBackType.CallBackTypeRssiCallback, CenterManager.getOptionValue("Timeout"));
            if (!inputQueue.offer(bean)) {
                Log.error("Failed to offer to inputQueue");
                return Util.resultCodeSetter(106, 0);
            }
        // UF-3000以外は拡張前RSSIのコマンド
        } else {
            String command = CommandGenerator.genGetRssiCommand();
            CommandBean bean = new CommandBean(command, CommandBean.CommandType.CommandTypeGetRssi, callback,
                    CommandBean.CallBackType.CallBackTypeRssiCallback, CenterManager.getOptionValue("Timeout"));
            if (!inputQueue.offer(bean)) {
                Log.error("Failed to offer to inputQueue");
                return Util.resultCodeSetter(106, 0);
            }
        }

        return Util.resultCodeSetter(0, 0);
    }

}
