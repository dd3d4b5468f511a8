/*
 * Groups the pick instruction lines of one slip under its base code and slip number, with
 * slip-level totals, id and inspection status. totalReadCount and totalPlanCount are plain stored
 * fields, and nothing here recomputes them from pickShijiItemList. Code that changes the list or a
 * line's counts must set them again to keep them in step.
 */
package jp.co.talvito.rfmeister.data;

import java.util.ArrayList;
import java.util.List;

public class PickShijiNoData {

    private long baseCode;
    private String pickSlipNum;
    /**
     * Starts as an empty list, and the getter hands out that same list, so callers add lines to it
     * directly.
     */
    private List<PickShijiItems> pickShijiItemList = new ArrayList<>();
    private int totalReadCount;
    private int totalPlanCount;
    private int id;
    private int inspectionStatus;

    public long getBaseCode() {
        return baseCode;
    }

    public void setBaseCode(long baseCode) {
        this.baseCode = baseCode;
    }

    public String getPickSlipNum() {
        return pickSlipNum;
    }

    public void setPickSlipNum(String pickSlipNum) {
        this.pickSlipNum = pickSlipNum;
    }

    public List<PickShijiItems> getPickShijiItemList() {
        return pickShijiItemList;
    }

    public void setPickShijiItemList(List<PickShijiItems> pickShijiItemList) {
        this.pickShijiItemList = pickShijiItemList;
    }

    public int getTotalReadCount() {
        return totalReadCount;
    }

    public void setTotalReadCount(int totalReadCount) {
        this.totalReadCount = totalReadCount;
    }

    public int getTotalPlanCount() {
        return totalPlanCount;
    }

    public void setTotalPlanCount(int totalPlanCount) {
        this.totalPlanCount = totalPlanCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getInspectionStatus() {
        return inspectionStatus;
    }

    public void setInspectionStatus(int inspectionStatus) {
        this.inspectionStatus = inspectionStatus;
    }

}
