/*
 * Holds one command's outcome for delivery to its caller. It copies the callback object and
 * callback type from the CommandBean and keeps a result code pair. Of the typed payload fields,
 * only those relevant to the command get set. The result code starts as the failure value 107, so
 * a bean passed on without setResultCode reports failure. The fields are plain and unsynchronized.
 */
package jp.co.talvito;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.talvito.model.TagPack;

/**
 * コマンドの処理結果 (CommandAnalyzerの解析結果、タイムアウト、送信失敗)
 */
class AplResultBean {
    private final Object callback;
    private final CommandBean.CallBackType callbackType;

    /** 結果コード。応答を解析するまでは失敗(107)とする */
    private int resultCode = 107;
    private int resultCodeExtended = 0;

    /**
     * Payload fields default to 0 or null; which one holds data is known only from callbackType
     * and the command.
     */
    private int intData;
    private String stringData;
    private HashMap<String, Integer> mapData;
    private HashMap<String, TagPack> tagList;
    private HashMap<String, String> barcodeData;
    private ArrayList<Integer> frequencyChannelList;
    private int individualIndex;
    private int memoryData;
    private long memoryDataLong;
    private int triggerSwStateNow;
    /**
     * Starts at -1, apart from the 0/1 trigger states, and stays -1 when no change value was set.
     */
    private int triggerSwStateChange = -1;

    /**
     * Keeps only the callback and its type; the command text, filters and timeout are not copied.
     */
    AplResultBean(CommandBean commandBean) {
        this.callback = commandBean.getCallback();
        this.callbackType = commandBean.getCallBackType();
    }

    /**
     * Both codes are replaced together, so the extended code never outlives its main code.
     */
    void setResultCode(int resultCode, int resultCodeExtended) {
        this.resultCode = resultCode;
        this.resultCodeExtended = resultCodeExtended;
    }

    int getResultCode() {
        return resultCode;
    }

    int getResultCodeExtended() {
        return resultCodeExtended;
    }

    Object getCallback() {
        return callback;
    }

    CommandBean.CallBackType getCallbackType() {
        return callbackType;
    }

    int getIntData() {
        return intData;
    }

    void setIntData(int intData) {
        this.intData = intData;
    }

    String getStringData() {
        return stringData;
    }

    void setStringData(String stringData) {
        this.stringData = stringData;
    }

    HashMap<String, Integer> getMapData() {
        return mapData;
    }

    void setMapData(HashMap<String, Integer> mapData) {
        this.mapData = mapData;
    }

    HashMap<String, TagPack> getTagList() {
        return tagList;
    }

    void setTagList(HashMap<String, TagPack> tagList) {
        this.tagList = tagList;
    }

    HashMap<String, String> getBarcodeData() {
        return barcodeData;
    }

    void setBarcodeData(HashMap<String, String> barcodeData) {
        this.barcodeData = barcodeData;
    }

    ArrayList<Integer> getFrequencyChannelList() {
        return frequencyChannelList;
    }

    void setFrequencyChannelList(ArrayList<Integer> frequencyChannelList) {
        this.frequencyChannelList = frequencyChannelList;
    }

    int getIndividualIndex() {
        return individualIndex;
    }

    void setIndividualIndex(int individualIndex) {
        this.individualIndex = individualIndex;
    }

    int getMemoryData() {
        return memoryData;
    }

    void setMemoryData(int memoryData) {
        this.memoryData = memoryData;
    }

    long getMemoryDataLong() {
        return memoryDataLong;
    }

    void setMemoryDataLong(long memoryDataLong) {
        this.memoryDataLong = memoryDataLong;
    }

    int getTriggerSwStateNow() {
        return triggerSwStateNow;
    }

    void setTriggerSwStateNow(int triggerSwStateNow) {
        this.triggerSwStateNow = triggerSwStateNow;
    }

    int getTriggerSwStateChange() {
        return triggerSwStateChange;
    }

    void setTriggerSwStateChange(int triggerSwStateChange) {
        this.triggerSwStateChange = triggerSwStateChange;
    }
}
