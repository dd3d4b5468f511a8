/*
 * Mutable holder for one tag's data. It holds an ID, user, TID and reserved-memory strings, the
 * PC, the CRC and an extended EPC, an RSSI int, and an optional list of TagEX records.
 */
package jp.co.talvito.model;

import java.util.ArrayList;

public class TagPack {
    /**
     * The string fields start empty rather than null, so their getters return non-null values
     * until a setter stores null.
     */
    private String tagID = "";
    private String tagUserData = "";
    private String tagPC = "";
    /**
     * RSSI starts at 0, which cannot be told apart from a real reading of 0.
     */
    private int tagRSSI = 0;
    private String tagCRC = "";
    private String tagEpcEx = "";
    /**
     * Unlike the strings, this list starts as null, so callers must null-check the result of
     * getTagEXData.
     */
    private ArrayList<TagEX> tagEXData = null;
    private String tagTIDData = "";
    private String tagReservedData = "";

    public String getTagID() {
        return tagID;
    }

    public void setTagID(String tagID) {
        this.tagID = tagID;
    }

    public String getTagUserData() {
        return tagUserData;
    }

    public void setTagUserData(String tagUserData) {
        this.tagUserData = tagUserData;
    }

    public String getTagPC() {
        return tagPC;
    }

    public void setTagPC(String tagPC) {
        this.tagPC = tagPC;
    }

    public int getTagRSSI() {
        return tagRSSI;
    }

    public void setTagRSSI(int tagRSSI) {
        this.tagRSSI = tagRSSI;
    }

    public String getTagCRC() {
        return tagCRC;
    }

    public void setTagCRC(String tagCRC) {
        this.tagCRC = tagCRC;
    }

    public String getTagEpcEx() {
        return tagEpcEx;
    }

    public void setTagEpcEx(String tagEpcEx) {
        this.tagEpcEx = tagEpcEx;
    }

    public ArrayList<TagEX> getTagEXData() {
        return tagEXData;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through here.
     */
    public void setTagEXData(ArrayList<TagEX> tagEXData) {
        this.tagEXData = tagEXData;
    }

    public String getTagTIDData(){return tagTIDData;}

    public void setTagTIDData(String tagTIDData){this.tagTIDData = tagTIDData;}

    public String getTagReservedData(){return tagReservedData;}

    public void setTagReservedData(String tagReservedData){this.tagReservedData = tagReservedData;}

}
