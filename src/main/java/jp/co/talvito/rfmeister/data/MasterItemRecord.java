/*
 * Pairs a master name with its update date text. The no-arg constructor sets the name to "" but
 * leaves updateDate null, while the two-argument one stores both values as given.
 */
package jp.co.talvito.rfmeister.data;

public class MasterItemRecord {

    private String masterName;
    private String updateDate;

    public MasterItemRecord() {
        this.masterName = "";
    }

    public MasterItemRecord(String masterName, String updateDate) {
        this.masterName = masterName;
        this.updateDate = updateDate;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public String getUpdateDate() { return updateDate; }

    public void setUpdateDate(String updateDate) {this.updateDate = updateDate; }
}
