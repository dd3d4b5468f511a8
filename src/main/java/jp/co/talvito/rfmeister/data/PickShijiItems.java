/*
 * Holds one pick instruction line, Gson-mapped for the annotated fields, plus read progress kept
 * alongside. The counts combine the line's EPC list and barcode count with what has been read so
 * far. For example, barcodeCount 2, readBarcodeCount 1, three codes in epcCodeList and two in
 * readEpcList give getWorkCount 8 and getReadCount 3. The undo fields and id are only stored and
 * feed none of the totals.
 */
package jp.co.talvito.rfmeister.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PickShijiItems {

    @SerializedName("BaseCode")
    private long baseCode;
    @SerializedName("PickSlipNum")
    private String pickSlipNum;
    @SerializedName("PickScheduleDate")
    private String pickScheduleDate;
    @SerializedName("InspectionStatus")
    private int inspectionStatus;
    @SerializedName("PickBizStepIndexNum")
    private int pickBizStepIndexNum;
    @SerializedName("OperatorCode")
    private String operatorCode;
    @SerializedName("OutputFileState")
    private int outputFileState;
    @SerializedName("ItemCode")
    private String itemCode;
    @SerializedName("LocationAddress")
    private String locationAddress;
    @SerializedName("PickPlanCount")
    private int pickPlanCount;
    @SerializedName("BarcodeCount")
    private int barcodeCount = 0;
    @SerializedName("ManageCode")
    private String manageCode;

    /**
     * The lists start empty so the size-based counts return 0 on a new object; a null passed to a
     * list setter makes those counts throw NullPointerException.
     */
    @SerializedName("EpcCodeList")
    private List<String> epcCodeList = new ArrayList<>();
    private List<String> readEpcList = new ArrayList<>();
    private int undoBarcodeCount = 0;
    private int readBarcodeCount = 0;
    private int id;
    private List<String> undoEpcList = new ArrayList<>();

    public long getBaseCode() {
        return baseCode;
    }

    public void setBaseCode(long baseCode) {
        this.baseCode = baseCode;
    }

    public String getPickSlipNum() {
        return pickSlipNum;
    }

    public void setPickSlipNum(String pickSlipNum) {
        this.pickSlipNum = pickSlipNum;
    }

    public String getPickScheduleDate() {
        return pickScheduleDate;
    }

    public void setPickScheduleDate(String pickScheduleDate) {
        this.pickScheduleDate = pickScheduleDate;
    }

    public int getInspectionStatus() {
        return inspectionStatus;
    }

    public void setInspectionStatus(int inspectionStatus) {
        this.inspectionStatus = inspectionStatus;
    }

    public int getPickBizStepIndexNum() {
        return pickBizStepIndexNum;
    }

    public void setPickBizStepIndexNum(int pickBizStepIndexNum) {
        this.pickBizStepIndexNum = pickBizStepIndexNum;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public int getOutputFileState() {
        return outputFileState;
    }

    public void setOutputFileState(int outputFileState) {
        this.outputFileState = outputFileState;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    public int getPickPlanCount() {
        return pickPlanCount;
    }

    public void setPickPlanCount(int pickPlanCount) {
        this.pickPlanCount = pickPlanCount;
    }

    public int getBarcodeCount() {
        return barcodeCount;
    }

    public void setBarcodeCount(int barcodeCount) {
        this.barcodeCount = barcodeCount;
    }

    /**
     * Returns the list itself, not a copy, so adding or removing codes through it changes
     * getWorkEpcCount and getWorkCount at once.
     */
    public List<String> getEpcCodeList() {
        return epcCodeList;
    }

    public void setEpcCodeList(List<String> epcCodeList) {
        this.epcCodeList = epcCodeList;
    }

    public List<String> getReadEpcList() {
        return readEpcList;
    }

    public void setReadEpcList(List<String> readEpcList) {
        this.readEpcList = readEpcList;
    }

    public int getReadBarcodeCount() {
        return readBarcodeCount;
    }

    public void setReadBarcodeCount(int readBarcodeCount) {
        this.readBarcodeCount = readBarcodeCount;
    }

    /**
     * Sums the sizes of both lists, so a code present in both counts twice; sizes 2 and 3 give 5.
     */
    public int getWorkEpcCount() {
        return readEpcList.size() + epcCodeList.size();
    }

    public int getReadEpcCount() {
        return readEpcList.size();
    }

    /**
     * readBarcodeCount plus the line's barcodeCount, so 1 and 2 give 3.
     */
    public int getWorkBarcodeCount() {
        return readBarcodeCount + getBarcodeCount();
    }

    /**
     * Counts only what has been read: read barcodes plus the size of readEpcList, so 1 and 2 give
     * 3.
     */
    public int getReadCount() {
        return getReadBarcodeCount() + getReadEpcCount();
    }

    /**
     * Adds the barcode and EPC totals, so 3 and 5 give 8; undoBarcodeCount and undoEpcList are not
     * subtracted.
     */
    public int getWorkCount() {
        return getWorkBarcodeCount() + getWorkEpcCount();
    }

    public String getManageCode() {
        return manageCode;
    }

    public void setManageCode(String manageCode) {
        this.manageCode = manageCode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The undo values are only stored; no count in this class reads them.
     */
    public int getUndoBarcodeCount() {
        return undoBarcodeCount;
    }

    public void setUndoBarcodeCount(int undoBarcodeCount) {
        this.undoBarcodeCount = undoBarcodeCount;
    }

    public List<String> getUndoEpcList() {
        return undoEpcList;
    }

    public void setUndoEpcList(List<String> undoEpcList) {
        this.undoEpcList = undoEpcList;
    }
}
