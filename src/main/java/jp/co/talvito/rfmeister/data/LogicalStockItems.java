/*
 * Holds one logical stock row mapped through Gson. Each annotated field maps to the capitalized
 * JSON key named in its @SerializedName, while inventoryIndexNum and count carry no annotation and
 * so map by their Java names. The class has no logic beyond accessors, and dataCreateTime stays as
 * text that is not parsed here.
 */
package jp.co.talvito.rfmeister.data;

import com.google.gson.annotations.SerializedName;

public class LogicalStockItems {

    /**
     * Java names here are camel case but the JSON keys are capitalized. Renaming a Java field
     * keeps the mapping, while changing an annotation value changes which key is read and written.
     */
    @SerializedName("LogicalStockIndexNum")
    public int logicalStockIndexNum;
    @SerializedName("BaseCode")
    public long baseCode;
    @SerializedName("LocationCode")
    public int locationCode;
    @SerializedName("SubLocationCode")
    public int sublocationCode;
    @SerializedName("LocationAddress")
    public String locationAddress;
    @SerializedName("ItemCode")
    public String itemCode;
    @SerializedName("ItemName")
    public String itemName;
    @SerializedName("ManageCode")
    public String manageCode;
    @SerializedName("StockCount")
    public int stockCount;
    @SerializedName("DataCreateTime")
    public String dataCreateTime;
    /**
     * deleteFlag is a boolean here, while the master record classes keep their delete flag as a
     * String.
     */
    @SerializedName("DeleteFlag")
    public boolean deleteFlag;
    public int inventoryIndexNum;
    public int count = 0;

    public int getLogicalStockIndexNum() {
        return logicalStockIndexNum;
    }

    public void setLogicalStockIndexNum(int logicalStockIndexNum) {
        this.logicalStockIndexNum = logicalStockIndexNum;
    }

    public long getBaseCode() {
        return baseCode;
    }

    public void setBaseCode(long baseCode) {
        this.baseCode = baseCode;
    }

    public int getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(int locationCode) {
        this.locationCode = locationCode;
    }

    public int getSublocationCode() {
        return sublocationCode;
    }

    public void setSublocationCode(int sublocationCode) {
        this.sublocationCode = sublocationCode;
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

    public int getStockCount() {
        return stockCount;
    }

    public void setStockCount(int stockCount) {
        this.stockCount = stockCount;
    }

    public String getDataCreateTime() {
        return dataCreateTime;
    }

    public void setDataCreateTime(String dataCreateTime) {
        this.dataCreateTime = dataCreateTime;
    }

    public boolean isDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public int getInventoryIndexNum() {
        return inventoryIndexNum;
    }

    public void setInventoryIndexNum(int inventoryIndexNum) {
        this.inventoryIndexNum = inventoryIndexNum;
    }

    public String getManageCode() {
        return manageCode;
    }

    public void setManageCode(String manageCode) {
        this.manageCode = manageCode;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
