/*
 * Serializable per-item record for arrival inspection: item name and codes, read count, logical
 * stock count and the item's EPC entries. The fields are public, but only the logical stock count
 * has a setter.
 */
package jp.co.talvito.rfmeister.data;

import java.io.Serializable;
import java.util.List;

// 入荷検品の商品別データ
public class ArrivalDataItems implements Serializable {
    public int id;
    public String itemName;
    public String itemCode;
    public String manageCode;
    public int readCount;
    public int logicalStockCount;
    /**
     * Serializing this object also serializes this list and its elements.
     */
    public List<ArrivalEpcItems> epcItemsList;

    public int getId() {
        return id;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getManageCode() {
        return manageCode;
    }

    public int getReadCount() {
        return readCount;
    }

    public int getLogicalStockCount() {
        return logicalStockCount;
    }

    public void setLogicalStockCount(int logicalStockCount) {
        this.logicalStockCount = logicalStockCount;
    }

    public List<ArrivalEpcItems> getEpcItemsList() {
        return epcItemsList;
    }
}
