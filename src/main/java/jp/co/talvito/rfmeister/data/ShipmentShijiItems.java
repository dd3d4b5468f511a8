/*
 * Per-item shipment record holding item name, item code, manage code, read count, logical stock
 * count and the item's EPC entries. Unlike ArrivalDataItems, it is not Serializable, and it has
 * setters for every field except id and logicalStockCount.
 */
package jp.co.talvito.rfmeister.data;

import java.util.List;

// 出荷の商品別データ
public class ShipmentShijiItems {
    /**
     * The fields are public, so id and logicalStockCount can still be assigned directly even
     * though they have no setters.
     */
    public int id;
    public String itemName;
    public String itemCode;
    public String manageCode;
    public int readCount;
    public int logicalStockCount;
    public List<ShipmentEpcItems> epcItemsList;

    public int getId() {
        return id;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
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

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public int getLogicalStockCount() {
        return logicalStockCount;
    }

    public List<ShipmentEpcItems> getEpcItemsList() {
        return epcItemsList;
    }

    /**
     * Stores the given list itself, so later changes to that list show up here.
     */
    public void setEpcItemsList(List<ShipmentEpcItems> epcItemsList) {
        this.epcItemsList = epcItemsList;
    }
}
