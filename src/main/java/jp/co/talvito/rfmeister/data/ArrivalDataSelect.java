/*
 * Holds one arrival row as a value object. It carries business-step and slip index numbers, tenant
 * and location codes, a location name, an update date string, a count, the container's hex-string
 * and URN forms, and an arrival status flag. It implements Serializable, so instances can be
 * written with Java object serialization, which covers all ten fields because none is transient.
 */
package jp.co.talvito.rfmeister.data;

import java.io.Serializable;

public class ArrivalDataSelect implements Serializable {
    /**
     * Fields are package-private, so classes in this package can read or change them directly
     * without going through the setters.
     */
    int BizStepIndexNum;
    int TenantCode;
    String LocationName;
    int LocationCode;
    String UpdateDate;
    int Count;
    String ContainerHexstr;
    String ContainerUrn;
    int SlipIndexNum;
    boolean ArrivalStatus;

    /**
     * This is the only constructor: all ten values must be given in this order, and there is no
     * no-argument form. Each setter below only replaces one of these values afterwards.
     */
    public ArrivalDataSelect(int bizStepIndexNum, int tenantCode, String locationName, int locationCode, String updateDate, int count, String containerHexstr, String containerUrn, int slipIndexNum, boolean arrivalStatus) {
        BizStepIndexNum = bizStepIndexNum;
        TenantCode = tenantCode;
        LocationName = locationName;
        LocationCode = locationCode;
        UpdateDate = updateDate;
        Count = count;
        ContainerHexstr = containerHexstr;
        ContainerUrn = containerUrn;
        SlipIndexNum = slipIndexNum;
        ArrivalStatus = arrivalStatus;
    }

    public int getBizStepIndexNum() {
        return BizStepIndexNum;
    }

    public void setBizStepIndexNum(int bizStepIndexNum) {
        BizStepIndexNum = bizStepIndexNum;
    }

    public int getTenantCode() {
        return TenantCode;
    }

    public void setTenantCode(int tenantCode) {
        TenantCode = tenantCode;
    }

    public String getLocationName() {
        return LocationName;
    }

    public void setLocationName(String locationName) {
        LocationName = locationName;
    }

    public int getLocationCode() {
        return LocationCode;
    }

    public void setLocationCode(int locationCode) {
        LocationCode = locationCode;
    }

    public String getUpdateDate() {
        return UpdateDate;
    }

    public void setUpdateDate(String updateDate) {
        UpdateDate = updateDate;
    }

    public int getCount() {
        return Count;
    }

    public void setCount(int count) {
        Count = count;
    }

    public String getContainerHexstr() {
        return ContainerHexstr;
    }

    public void setContainerHexstr(String containerHexstr) {
        ContainerHexstr = containerHexstr;
    }

    public String getContainerUrn() {
        return ContainerUrn;
    }

    public void setContainerUrn(String containerUrn) {
        ContainerUrn = containerUrn;
    }

    public int getSlipIndexNum() {
        return SlipIndexNum;
    }

    public void setSlipIndexNum(int slipIndexNum) {
        SlipIndexNum = slipIndexNum;
    }

    /**
     * The boolean uses the is- prefix for its getter, following the bean naming convention.
     */
    public boolean isArrivalStatus() {
        return ArrivalStatus;
    }

    public void setArrivalStatus(boolean arrivalStatus) {
        ArrivalStatus = arrivalStatus;
    }
}
