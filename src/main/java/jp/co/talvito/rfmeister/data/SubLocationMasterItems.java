/*
 * Record of a sub-location under a base and location, with a name, create and update dates and a
 * delete flag kept as text. Dates are held as strings of the form /Date(milliseconds)/ and
 * converted to and from Timestamp by paired getters and setters, while the string setters store
 * raw text as given.
 */
package jp.co.talvito.rfmeister.data;

import java.sql.Timestamp;

public class SubLocationMasterItems {
    public long BaseCode = 0;
    public int LocationCode = 0;
    public int SubLocationCode = 0;
    public String SubLocationName = "";
    public String CreateDate = "";
    public String UpdateDate = "";
    /**
     * Kept as a string, defaulting to "false", and passed through unchanged by its getter and
     * setter.
     */
    public String DeleteFlag = "false";

    public String toString() {
        return "SubLocationMasterItems{" +
                "BaseCode=" + BaseCode +
                ", ItemCode=" + LocationCode +
                ", ManageCode=" + SubLocationCode +
                ", ItemName=\"" + SubLocationName + "\"" +
                ", CreateDate=\"" + CreateDate + "\"" +
                ", UpdateDate=\"" + UpdateDate + "\"" +
                ", DeleteFlag=" + DeleteFlag +
                '}';
    }

    public long getBaseCode() { return BaseCode; }
    public void setBaseCode(long baseCode) { BaseCode = baseCode; }

    public int getLocationCode() { return LocationCode; }
    public void setLocationCode(int locationCode) { LocationCode = locationCode; }

    public int getSubLocationCode() { return SubLocationCode; }
    public void setSubLocationCode(int subLocationCode) { SubLocationCode = subLocationCode; }

    public String getSubLocationName() { return SubLocationName; }
    public void setSubLocationName(String subLocationName) { SubLocationName = subLocationName; }

    public void setUpdateDate(String updateDate) { UpdateDate = updateDate; }

    /**
     * Returns null when the text lacks the /Date( marker, including the empty default; otherwise
     * it drops the first six and last two characters, so "/Date(1500)/" yields 1500 ms. Non-digit
     * text between them makes parseLong throw NumberFormatException.
     */
    public Timestamp getUpdateDate(){
        if(UpdateDate.contains("/Date(")){
            Timestamp ts = new Timestamp(0);
            // msec を取り出す。
            long msec = Long.parseLong(UpdateDate.substring(6,UpdateDate.length() - 2));
            // タイムスタンプに設定
            ts.setTime(msec);
            return ts;
        } else {
            return null;
        }
    }
    public void setUpdateDate(Timestamp date){
        // Writes the form the Timestamp getters parse back.
        this.UpdateDate = "/Date(" + date.getTime() + ")/";
    }

    public void setCreateDate(String create) { CreateDate = create; }
    /**
     * Same effect as setCreateDate(String).
     */
    public void setCreate(String create) { CreateDate = create; }

    public Timestamp getCreateDate(){
        if(CreateDate.contains("/Date(")){
            Timestamp ts = new Timestamp(0);
            // msec を取り出す。
            long msec = Long.parseLong(CreateDate.substring(6,CreateDate.length() - 2));
            // タイムスタンプに設定
            ts.setTime(msec);
            return ts;
        } else {
            return null;
        }
    }

    public void setCreateDate(Timestamp date){
        this.CreateDate = "/Date(" + date.getTime() + ")/";
    }

    public String getDeleteFlag() { return DeleteFlag; }
    public void setDeleteFlag(String deleteFlag) { DeleteFlag = deleteFlag; }
}
