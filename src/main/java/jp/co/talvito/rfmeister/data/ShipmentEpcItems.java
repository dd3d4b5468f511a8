/*
 * Holds one EPC read for shipment, Serializable, with its item code, manage code, read time, and
 * send and delete flags. Only epcCode and itemCode are mapped to capitalized JSON keys; the other
 * fields go by their Java names.
 */
package jp.co.talvito.rfmeister.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShipmentEpcItems implements Serializable {

    /**
     * inventoryIndexNum has no annotation, so its JSON key is "inventoryIndexNum".
     */
    public int inventoryIndexNum;

    @SerializedName("EpcCode")
    public String epcCode;

    @SerializedName("ItemCode")
    public String itemCode;
    public String manageCode;
    public long readDate;
    /**
     * sendFlag is a boolean, false until set, while deleteFlag is a String that starts as null.
     */
    public boolean sendFlag;
    public String deleteFlag;

    public int getInventoryIndexNum() {
        return inventoryIndexNum;
    }

    public void setInventoryIndexNum(int inventoryIndexNum) {
        this.inventoryIndexNum = inventoryIndexNum;
    }

    public String getEpcCode() {
        return epcCode;
    }

    public void setEpcCode(String epcCode) {
        this.epcCode = epcCode;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getManageCode() {
        return manageCode;
    }

    public void setManageCode(String manageCode) {
        this.manageCode = manageCode;
    }

    public long getReadDate() {
        return readDate;
    }

    public void setReadDate(long readDate) {
        this.readDate = readDate;
    }

    public boolean isSendFlag() {
        return sendFlag;
    }

    public void setSendFlag(boolean sendFlag) {
        this.sendFlag = sendFlag;
    }

    public String getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(String deleteFlag) {
        this.deleteFlag = deleteFlag;
    }
}
