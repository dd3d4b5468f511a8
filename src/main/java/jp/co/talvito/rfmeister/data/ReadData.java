/*
 * Collects the EPC reads for one item code and manage code, with the item name. ReadCount is a
 * separate stored number, not derived from epcItemsList, so code that adds to the list must keep
 * it in step.
 */
package jp.co.talvito.rfmeister.data;

import java.util.ArrayList;
import java.util.List;

public class ReadData {

    /**
     * The codes and the name start as null here, unlike the "" defaults of the master records.
     */
    public String ItemCode = null;
    public String ManageCode = null;
    public int ReadCount = 0;
    public String ItemName = null;

    public List<ReadEpcItems> epcItemsList = new ArrayList<>();


    public String getItemCode() {
        return ItemCode;
    }

    public void setItemCode(String itemCode) {
        ItemCode = itemCode;
    }

    public String getManageCode() {
        return ManageCode;
    }

    public void setManageCode(String manageCode) {
        ManageCode = manageCode;
    }

    public int getReadCount() {
        return ReadCount;
    }

    public void setReadCount(int readCount) {
        ReadCount = readCount;
    }

    /**
     * Returns the live list, not a copy, so changes through it are seen by every holder of this
     * object.
     */
    public List<ReadEpcItems> getEpcItemsList() {
        return epcItemsList;
    }

    public void setEpcItemsList(List<ReadEpcItems> epcItemsList) {
        this.epcItemsList = epcItemsList;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }
}
