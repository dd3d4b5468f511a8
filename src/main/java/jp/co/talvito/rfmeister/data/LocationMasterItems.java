/*
 * Holds one location master record, Serializable, with the same "/Date(ms)/" string convention for
 * create and update dates as the item master. Its Timestamp getters parse those strings and its
 * Timestamp setters rebuild them. The String setters and setCreate store the text unchanged.
 */
package jp.co.talvito.rfmeister.data;

import java.io.Serializable;
import java.sql.Timestamp;

public class LocationMasterItems implements Serializable {

    /**
     * Dates start as "" and DeleteFlag as the text "false" rather than a boolean; LocationArea and
     * NameArea have no initializer, so they start as 0 and null.
     */
    public long BaseCode = 0;
    public int LocationCode = 0;
    public int LocationArea;
    public String LocationName = "";
    public String NameArea;
    public String CreateDate = "";
    public String UpdateDate = "";
    public String DeleteFlag = "false";

    /**
     * LocationArea and NameArea are not printed.
     */
    public String toString() {
        return "LocationMasterItems{" +
                "BaseCode=" + BaseCode +
                ", LocationCode=" + LocationCode +
                ", LocationName=\"" + LocationName + '\"' +
                ", CreateDate=\"" + CreateDate + '\"' +
                ", UpdateDate=\"" + UpdateDate + '\"' +
                ", DeleteFlag=" + DeleteFlag +
                '}';
    }

    public long getBaseCode() {
        return BaseCode;
    }

    public void setBaseCode(long baseCode) {
        BaseCode = baseCode;
    }

    public int getLocationCode() {
        return LocationCode;
    }

    public void setLocationCode(int baseCode) {
        LocationCode = baseCode;
    }

    public String getLocationName(){
        return LocationName;
    }

    public void setLocationName(String locationName){
        LocationName = locationName;
    }

    public void setUpdateDate(String updateDate) {
        UpdateDate = updateDate;
    }

    /**
     * UpdateDate must not be null, since contains is called on it with no check; the "" default
     * makes a fresh object return null. A value like "/Date(1500)/" is sliced to "1500" and parsed
     * as epoch milliseconds.
     */
    public Timestamp getUpdateDate() {
        if (UpdateDate.contains("/Date(")) {
            Timestamp ts = new Timestamp(0);
            long msec = Long.parseLong(UpdateDate.substring(6, UpdateDate.length() - 2));
            ts.setTime(msec);
            return ts;
        }
        return null;
    }

    /**
     * ts must not be null; the result is the "/Date(ms)/" text getUpdateDate reads.
     */
    public void setUpdateDate(Timestamp ts) {
        UpdateDate = "/Date(" + ts.getTime() + ")/";
    }

    public void setCreateDate(String updateDate) {
        CreateDate = updateDate;
    }

    public void setCreate(String updateDate) {
        CreateDate = updateDate;
    }

    /**
     * Same rules as getUpdateDate, applied to CreateDate: it must not be null, and "" gives null.
     */
    public Timestamp getCreateDate() {
        if (CreateDate.contains("/Date(")) {
            Timestamp ts = new Timestamp(0);
            long msec = Long.parseLong(CreateDate.substring(6, CreateDate.length() - 2));
            ts.setTime(msec);
            return ts;
        }
        return null;
    }

    public void setCreateDate(Timestamp ts) {
        CreateDate = "/Date(" + ts.getTime() + ")/";
    }

    public String getDeleteFlag(){
        return DeleteFlag;
    }

    public void setDeleteFlag(String deleteFlag){
        DeleteFlag = deleteFlag;
    }
    public int getLocationArea() {
        return LocationArea;
    }

    public void setLocationArea(int baseCode) {
        LocationArea = baseCode;
    }

    public String getNameArea(){
        return NameArea;
    }

    public void setNameArea(String nameArea){
        NameArea = nameArea;
    }

}
