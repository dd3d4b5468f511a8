/*
 * Pairs one command string for the reader/writer with the handling of its reply. The command type
 * selects how the response is parsed, and the callback object with its callback type selects how
 * the result is delivered. Two constructors add either tag filter bytes or an individual index.
 * The multi-read value map is the only field that changes after construction. checkGeneralCommand
 * classifies the type to choose the result code when no reply arrives.
 */
package jp.co.talvito;

import java.util.HashMap;

/**
 * リーダライタへ送信するコマンドと、その応答を通知するコールバックの組
 */
class CommandBean {

    /** コマンド種別 (応答の解析方法を決める) */
    enum CommandType {
        /**
         * Several types can share one command string; for example, ReadMemory and ReadMemoryLong
         * both send MR and differ only in how the reply is parsed.
         */
        CommandTypeBatteryRead,
        CommandTypeBreakEnd,
        CommandTypeCompleteDLFirmware,
        CommandTypeDisableTag,
        CommandTypeEraseFirmwareProgram,
        CommandTypeFirmwareDLModeIn,
        CommandTypeGetBatteryLevel,
        CommandTypeGetBatteryLevelUF3000,
        CommandTypeGetCarrierSenseLevel,
        CommandTypeGetFirmwareVer,
        CommandTypeGetRssi,
        CommandTypeGetRssiCS2,
        CommandTypeLockTag,
        CommandTypeMultiReadConfiguration,
        CommandTypeMultiWriteConfiguration,
        CommandTypeReadConfiguration,
        CommandTypeReadConfigurationForFrequency,
        CommandTypeReadDataTagEx,
        CommandTypeReadMemory,
        CommandTypeReadMemoryLong,
        CommandTypeReadTIDDataTag,
        CommandTypeReadTagContinius,
        CommandTypeReadTagID,
        CommandTypeReadUserDataTag,
        CommandTypeRestartFirmWare,
        CommandTypeSaveMemory,
        CommandTypeSendText,
        CommandTypeStartMonitoringTriggerSwState,
        CommandTypeStartReadBarcode,
        CommandTypeStartReadTagEx,
        CommandTypeStartTecBoot,
        CommandTypeStopReadBarcode,
        CommandTypeStopReadTagEx,
        CommandTypeUnlockTag,
        CommandTypeWriteConfiguration,
        CommandTypeWriteConfigurationForFrequency,
        CommandTypeWriteMemory,
        CommandTypeWriteMemoryLong,
        CommandTypeWriteProgramData,
        CommandTypeWriteTagAccessPassword,
        CommandTypeWriteTagData,
        CommandTypeWriteTagID,
        CommandTypeWriteTagKillPassword
    }

    /** コールバック種別 (callbackの型を決める) */
    enum CallBackType {
        /**
         * There are fewer callback types than command types, so several commands deliver through
         * the same callback shape.
         */
        CallBackTypeBatteryLevelCallback,
        CallBackTypeBatteryReadCallback,
        CallBackTypeConfigurationMultiRead,
        CallBackTypeConfigurationMultiWrite,
        CallBackTypeConfigurationRead,
        CallBackTypeConfigurationReadForFrequency,
        CallBackTypeConfigurationWrite,
        CallBackTypeConfigurationWriteForFrequency,
        CallBackTypeFirmwareVerCallback,
        CallBackTypeReadMemory,
        CallBackTypeReadMemoryLong,
        CallBackTypeReadTIDData,
        CallBackTypeReadUserData,
        CallBackTypeResultCallbackHandler,
        CallBackTypeResultTagCallbackHandler,
        CallBackTypeRssiCallback,
        CallBackTypeStartReadBarcodeCallback,
        CallBackTypeStartReadTagsEx,
        CallBackTypeStopReadBarcodeCallback,
        CallBackTypeTriggerSwStateCallback,
        CallBackTypeWriteMemory,
        CallBackTypeWriteMemoryLong
    }

    private final String command;
    private final CommandType commandType;
    /**
     * Held as Object; its real interface is fixed by callBackType, and consumers cast according to
     * it.
     */
    private final Object callback;
    private final CallBackType callBackType;
    /** 応答待ちタイムアウト(ms) -1はタイムアウトなし */
    private final int timeout;
    /**
     * Null unless the filter constructor is used.
     */
    private byte[] filterID = null;
    private byte[] filterMask = null;
    /**
     * Zero unless the index constructor is used.
     */
    private int individualIndex = 0;
    /** 複数コンフィグレーション読み込みで受信済みの値 */
    private HashMap<String, Integer> readValue = null;

    /**
     * Base constructor; the other two call it first, so every final field is set before the extra
     * fields.
     */
    CommandBean(String command, CommandType commandType, Object callback, CallBackType callBackType, int timeout) {
        this.command = command;
        this.commandType = commandType;
        this.callback = callback;
        this.callBackType = callBackType;
        this.timeout = timeout;
    }

    CommandBean(String command, CommandType commandType, Object callback, CallBackType callBackType,
                byte[] filterID, byte[] filterMask, int timeout) {
        this(command, commandType, callback, callBackType, timeout);
        this.filterID = filterID;
        this.filterMask = filterMask;
    }

    /**
     * Unlike the other constructors, individualIndex comes second, before commandType.
     */
    CommandBean(String command, int individualIndex, CommandType commandType, Object callback,
                CallBackType callBackType, int timeout) {
        this(command, commandType, callback, callBackType, timeout);
        this.individualIndex = individualIndex;
    }

    String getCommand() {
        return command;
    }

    CommandType getCommandType() {
        return commandType;
    }

    Object getCallback() {
        return callback;
    }

    CallBackType getCallBackType() {
        return callBackType;
    }

    int getTimeout() {
        return timeout;
    }

    byte[] getFilterID() {
        return filterID;
    }

    byte[] getFilterMask() {
        return filterMask;
    }

    int getIndividualIndex() {
        return individualIndex;
    }

    HashMap<String, Integer> getReadValue() {
        return readValue;
    }

    void setReadValue(HashMap<String, Integer> readValue) {
        this.readValue = readValue;
    }

    /**
     * タグを介さないコマンドか判定する。<br>
     * このコマンドの応答が来ない場合はリーダライタが応答しないものとして致命的エラー(107)とし、
     * タグアクセスのコマンドはタイムアウト(112)とする。
     *
     * @return タグを介さないコマンドならtrue
     */
    boolean checkGeneralCommand() {
        // Tag-access types, plus barcode start, return false and time out with 112. For example,
        // ReadTagID gives false, while GetBatteryLevel gives true and 107. Any type not listed
        // falls to default, including ones added to the enum later, and counts as general.
        switch (commandType) {
            case CommandTypeReadTagID:
            case CommandTypeReadTagContinius:
            case CommandTypeReadUserDataTag:
            case CommandTypeReadTIDDataTag:
            case CommandTypeReadDataTagEx:
            case CommandTypeWriteTagID:
            case CommandTypeWriteTagData:
            case CommandTypeWriteTagAccessPassword:
            case CommandTypeWriteTagKillPassword:
            case CommandTypeLockTag:
            case CommandTypeUnlockTag:
            case CommandTypeDisableTag:
            case CommandTypeStartReadTagEx:
            case CommandTypeStartReadBarcode:
                return false;
            default:
                return true;
        }
    }
}
