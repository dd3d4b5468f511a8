/*
 * Holds one item master record as public fields with matching accessors, plus two selection fields
 * used outside the master data. The create and update dates are kept as "/Date(ms)/" strings. The
 * Timestamp getters parse the millisecond count out of that text, and the Timestamp setters write
 * it back in the same shape, so the two forms round-trip.
 */
package jp.co.talvito.rfmeister.data;

import java.sql.Timestamp;

public class ItemMasterItems {
    /**
     * modeChoice and positionSelectChoice start as false and -1 and are left out of toString.
     */
    public boolean modeChoice = false;
    public int positionSelectChoice = -1;

    /**
     * BaseCode has no initializer, so it is 0 until set; the other strings start as "", the five
     * categories as 0, and the date and flag strings as null.
     */
    public long BaseCode;
    public String ItemCode = "";
    public String ManageCode = "";
    public String ItemName = "";
    public int Category1 = 0;
    public int Category2 = 0;
    public int Category3 = 0;
    public int Category4 = 0;
    public int Category5 = 0;
    // "/Date(ミリ秒)/" 形式
    public String UpdateDate;
    public String CreateDate;
    public String DeleteFlag;

    /**
     * Prints the codes, name and the five categories only; BaseCode, the selection fields, dates
     * and DeleteFlag are left out.
     */
    public String toString(){
        return "ItemMasterItems{" +
                "ItemCode=\"" + ItemCode + '\"' +
                ", ManageCode=\"" + ManageCode + '\"' +
                ", ItemName=\"" + ItemName + '\"' +
                ", Category1=" + Category1 +
                ", Category2=" + Category2 +
                ", Category3=" + Category3 +
                ", Category4=" + Category4 +
                ", Category5=" + Category5 +
                '}';
    }

    public long getBaseCode() {
        return BaseCode;
    }

    public void setBaseCode(long baseCode) {
        BaseCode = baseCode;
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

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public int getCategory1() {
        return Category1;
    }

    public void setCategory1(int category1) {
        Category1 = category1;
    }

    public int getCategory2() {
        return Category2;
    }

    public void setCategory2(int category2) {
        Category2 = category2;
    }

    public int getCategory3() {
        return Category3;
    }

    public void setCategory3(int category3) {
        Category3 = category3;
    }

    public int getCategory4() {
        return Category4;
    }

    public void setCategory4(int category4) {
        Category4 = category4;
    }

    public int getCategory5() {
        return Category5;
    }

    public void setCategory5(int category5) {
        Category5 = category5;
    }

    public void setUpdateDate(String updateDate) {
        UpdateDate = updateDate;
    }

    public boolean isModeChoice() {
        return modeChoice;
    }

    public void setModeChoice(boolean modeChoice) {
        this.modeChoice = modeChoice;
    }

    public int getPositionSelectChoice() {
        return positionSelectChoice;
    }

    public void setPositionSelectChoice(int positionSelectChoice) {
        this.positionSelectChoice = positionSelectChoice;
    }

    /**
     * Returns null when UpdateDate is null or lacks "/Date(". Otherwise it drops the six-character
     * "/Date(" prefix and the two-character ")/" suffix and parses the rest as epoch milliseconds:
     * "/Date(1500)/" has length 12, so substring(6, 10) gives "1500" and the result is a Timestamp
     * at 1500 ms. Any other text between the markers makes Long.parseLong throw
     * NumberFormatException.
     */
    public Timestamp getUpdateDate(){
        if (UpdateDate != null && UpdateDate.contains("/Date(")) {
            Timestamp ts = new Timestamp(0);
            long msec = Long.parseLong(UpdateDate.substring(6, UpdateDate.length() - 2));
            ts.setTime(msec);
            return ts;
        }
        return null;
    }

    /**
     * ts must not be null; its millisecond value is wrapped as "/Date(" + ms + ")/", the exact
     * shape getUpdateDate parses back.
     */
    public void setUpdateDate(Timestamp ts) {
        UpdateDate = "/Date(" + ts.getTime() + ")/";
    }

    public void setCreateDate(String updateDate) {
        CreateDate = updateDate;
    }

    /**
     * Stores the raw string in CreateDate exactly as setCreateDate(String) does, with no parsing
     * or checking.
     */
    public void  setCreate(String updateDate) {
        CreateDate = updateDate;
    }

    /**
     * Same slicing and parsing as getUpdateDate, applied to CreateDate, with null returned when
     * the field is null or has no "/Date(" marker.
     */
    public Timestamp getCreateDate(){
        if (CreateDate != null && CreateDate.contains("/Date(")) {
            Timestamp ts = new Timestamp(0);
            long msec = Long.parseLong(CreateDate.substring(6, CreateDate.length() - 2));
            ts.setTime(msec);
            return ts;
        }
        return null;
    }

    /**
     * ts must not be null; writes CreateDate in the form getCreateDate reads.
     */
    public void setCreateDate(Timestamp ts) {
        CreateDate = "/Date(" + ts.getTime() + ")/";
    }

    public String getDeleteFlag(){
        return DeleteFlag;
    }

    public void setDeleteFlag(String deleteFlag){
        DeleteFlag = deleteFlag;
    }
}
