/*
 * Holds one category master row, with its dates kept as strings. The Timestamp accessors convert
 * between those strings and the /Date(milliseconds)/ form. The String setters store values
 * unchanged, so a date set as plain text reads back as null through its Timestamp getter.
 */
package jp.co.talvito.rfmeister.data;

import java.sql.Timestamp;

public class CategoryMasterItems {


    public long   BaseCode       = 0;
    public int    CategoryLevel  = 0;
    public int    CategoryCode   = 0;
    public String CategoryName   = "";
    public String UpdateDate     = "";
    public String CreateDate     = "";
    /**
     * DeleteFlag starts as the text false; the category queries keep only rows whose upper-cased
     * flag equals FALSE.
     */
    public String DeleteFlag     = "false";

    @Override
    public String toString() {
        return "CategoryMasterItems{" +
                "BaseCode=" + BaseCode +
                ", CategoryLevel=" + CategoryLevel +
                ", CategoryCode=" + CategoryCode +
                ", CategoryName=\"" + CategoryName + "\"" +
                ", CreateDate=\"" + CreateDate  + "\"" +
                ", UpdateDate=\"" + UpdateDate + "\"" +
                ", DeleteFlag=" + DeleteFlag +
                '}';
    }

    public long getBaseCode() {
        return BaseCode;
    }

    public void setBaseCode(long baseCode) {
        BaseCode = baseCode;
    }

    public int getCategoryLevel() {
        return CategoryLevel;
    }

    public void setCategoryLevel(int categoryLevel) {
        CategoryLevel = categoryLevel;
    }

    public int getCategoryCode() {
        return CategoryCode;
    }

    public void setCategoryCode(int categoryCode) {
        CategoryCode = categoryCode;
    }

    public String getCategoryName() {
        return CategoryName;
    }

    public void setCategoryName(String categoryName) {
        CategoryName = categoryName;
    }

    public void setUpdateDate(String updateDate) {
        UpdateDate = updateDate;
    }

    /**
     * Same as setUpdateDate(String); setCreate mirrors it for CreateDate.
     */
    public void setUpdate(String updateDate) {
        UpdateDate = updateDate;
    }

    /**
     * Removes the 6-character /Date( prefix and the 2-character )/ suffix and parses what remains,
     * so /Date(1000)/ gives 1000 ms. Text without /Date(, such as the default empty string,
     * returns null. Text that has the prefix but no plain number between the markers throws
     * NumberFormatException.
     */
    public Timestamp getUpdateDate() {
        if (UpdateDate.contains("/Date(")) {
            Timestamp ts = new Timestamp(0);
            ts.setTime(Long.parseLong(UpdateDate.substring(6, UpdateDate.length() - 2)));
            return ts;
        } else {
            return null;
        }
    }

    /**
     * Writes the /Date(ms)/ form that getUpdateDate parses; a null argument throws
     * NullPointerException.
     */
    public void setUpdateDate(Timestamp updateDate) {
        long t = updateDate.getTime();
        UpdateDate = "/Date(" + t + ")/";
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public void setCreate(String createDate) {
        CreateDate = createDate;
    }

    /**
     * Parses the same way as getUpdateDate.
     */
    public Timestamp getCreateDate() {
        if (CreateDate.contains("/Date(")) {
            Timestamp ts = new Timestamp(0);
            ts.setTime(Long.parseLong(CreateDate.substring(6, CreateDate.length() - 2)));
            return ts;
        } else {
            return null;
        }
    }
    public void setCreateDate(Timestamp createDate) {
        long t = createDate.getTime();
        CreateDate = "/Date(" + t + ")/";
    }

    public String getDeleteFlag() {
        return DeleteFlag;
    }

    public void setDeleteFlag(String deleteFlag) {
        DeleteFlag = deleteFlag;
    }
}
