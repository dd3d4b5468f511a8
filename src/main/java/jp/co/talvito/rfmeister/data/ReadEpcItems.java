/*
 * Records one EPC read with its base code, item code, manage code and read time.
 */
package jp.co.talvito.rfmeister.data;

public class ReadEpcItems{

    public long BaseCode=0;
    public String EpcCode="";
    public String ItemCode= "";
    public String ManageCode = null;
    /**
     * ReadDate is a long that stays 0 until set. ManageCode starts as null, while EpcCode and
     * ItemCode start as "".
     */
    public long ReadDate = 0;

    public long getBaseCode() {
        return BaseCode;
    }

    public void setBaseCode(long baseCode) {
        BaseCode = baseCode;
    }

    public String getEpcCode() {
        return EpcCode;
    }

    public void setEpcCode(String epcCode) {
        EpcCode = epcCode;
    }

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

    public long getReadDate() {
        return ReadDate;
    }

    public void setReadDate(long readDate) {
        ReadDate = readDate;
    }
}
