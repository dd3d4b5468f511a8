/*
 * Carries the fields of one stock-record submission as a plain bean that Gson turns into JSON or
 * builds from it. The fields are a base code, a location, item, manage, operator and device codes,
 * a read-time string, a barcode read count and a set of EPC records. Callers fill it through the
 * setters, and nothing here checks or derives any value.
 */
package jp.co.talvito.rfmeister.data;

import com.google.gson.annotations.SerializedName;

public class AddStockDataRecordsInput {

    @SerializedName("baseCode")
    private long baseCode;

    @SerializedName("locationAddress")
    private String locationAddress;

    @SerializedName("itemCode")
    private String itemCode;

    @SerializedName("manageCode")
    private String manageCode;

    @SerializedName("operatorCode")
    private String operatorCode;

    @SerializedName("deviceCode")
    private String deviceCode;

    @SerializedName("readTime")
    private String readTime;

    @SerializedName("barcodeReadCount")
    private int barcodeReadCount;

    @SerializedName("epcRecords")
    private EpcRecords epcRecords;

    public AddStockDataRecordsInput()
    {
        // Gives getEpcRecords a non-null object from the start. Gson also runs this no-argument
        // constructor, so JSON that lacks the epcRecords key keeps this instance.
        epcRecords = new EpcRecords();
    }

    public long getBaseCode() {
        return baseCode;
    }

    public void setBaseCode(long baseCode) {
        this.baseCode = baseCode;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getReadTime() {
        return readTime;
    }

    public void setReadTime(String readTime) {
        this.readTime = readTime;
    }

    public int getBarcodeReadCount() {
        return barcodeReadCount;
    }

    public void setBarcodeReadCount(int barcodeReadCount) {
        this.barcodeReadCount = barcodeReadCount;
    }

    public EpcRecords getEpcRecords() {
        return epcRecords;
    }

    public void setEpcRecords(EpcRecords epcRecords) {
        this.epcRecords = epcRecords;
    }

    public String getManageCode() {
        return manageCode;
    }

    public void setManageCode(String manageCode) {
        this.manageCode = manageCode;
    }
}
