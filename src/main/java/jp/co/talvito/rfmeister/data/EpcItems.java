/*
 * Holds one EPC record as a mutable bean: each private field has a plain getter and setter with no
 * checks, and toString prints every field for logging. No constructor sets values, so the ints
 * start at 0, the booleans at false, and the String and Timestamp fields at null until they are
 * assigned.
 */
package jp.co.talvito.rfmeister.data;

import java.sql.Timestamp;

public class EpcItems
{
	
	private int EPCIndexNum;
	private String EPCBinary;
	private String EPCCode;
	private String ItemCode;
	/**
	 * Declared as a short, so setCurrentStatus accepts only values from -32768 to 32767.
	 */
	private short CurrentStatus;
	private int CurrentLocation;
	private int CurrentSubLocation;
	private boolean SoldFlag;
	/**
	 * SoldDate, RejectDate and UpdateDate are java.sql.Timestamp values, which keep nanosecond
	 * precision, and each stays null when unset.
	 */
	private Timestamp SoldDate;
	private boolean RejectFlag;
	private Timestamp RejectDate;
	private Timestamp UpdateDate;
	private boolean DeleteFlag;

	public int getEPCIndexNum() {
		return EPCIndexNum;
	}
	public void setEPCIndexNum(int ePCIndexNum) {
		EPCIndexNum = ePCIndexNum;
	}
	public String getEPCBinary() {
		return EPCBinary;
	}
	public void setEPCBinary(String ePCBinary) {
		EPCBinary = ePCBinary;
	}
	public String getEPCCode() {
		return EPCCode;
	}
	public void setEPCCode(String ePCCode) {
		EPCCode = ePCCode;
	}
	public String getItemCode() {
		return ItemCode;
	}
	public void setItemCode(String itemCode) {
		ItemCode = itemCode;
	}
	public short getCurrentStatus() {
		return CurrentStatus;
	}
	public void setCurrentStatus(short Status) {
		CurrentStatus = Status;
	}
	public int getCurrentLocation() {
		return CurrentLocation;
	}
	public void setCurrentLocation(int currentLocation) {
		CurrentLocation = currentLocation;
	}
	public int getCurrentSubLocation() {
		return CurrentSubLocation;
	}
	public void setCurrentSubLocation(int currentSubLocation) {
		CurrentSubLocation = currentSubLocation;
	}
	public boolean isSoldFlag() {
		return SoldFlag;
	}
	public void setSoldFlag(boolean soldFlag) {
		SoldFlag = soldFlag;
	}
	public Timestamp getSoldDate() {
		return SoldDate;
	}
	public void setSoldDate(Timestamp soldDate) {
		SoldDate = soldDate;
	}
	public boolean isRejectFlag() {
		return RejectFlag;
	}
	public void setRejectFlag(boolean rejectFlag) {
		RejectFlag = rejectFlag;
	}
	public Timestamp getRejectDate() {
		return RejectDate;
	}
	public void setRejectDate(Timestamp rejectDate) {
		RejectDate = rejectDate;
	}
	public Timestamp getUpdateDate() {
		return UpdateDate;
	}
	public void setUpdateDate(Timestamp updateDate) {
		UpdateDate = updateDate;
	}
	public boolean isDeleteFlag() {
		return DeleteFlag;
	}
	public void setDeleteFlag(boolean deleteFlag) {
		DeleteFlag = deleteFlag;
	}
	
	@Override
	public String toString()
	{
		// String and Timestamp values are wrapped in double quotes, while numbers and flags are
		// not; an unset date prints as null inside the quotes, for example SoldDate="null".
		return "EpcItems{" +
				"EPCIndexNum=" + EPCIndexNum +
				", EPCBinary=\"" + EPCBinary + '\"' +
				", EPCCode=\"" + EPCCode + '\"' +
				", ItemCode=\"" + ItemCode + '\"' +
				", CurrentStatus=" + CurrentStatus +
				", CurrentLocation=" + CurrentLocation +
				", CurrentSubLocation=" + CurrentSubLocation +
				", SoldFlag=" + SoldFlag +
				", SoldDate=\"" + SoldDate + '\"' +
				", RejectFlag=" + RejectFlag +
				", RejectDate=\"" + RejectDate + '\"' +
				", UpdateDate=\"" + UpdateDate + '\"' +
				", DeleteFlag=" + DeleteFlag +
				'}';
	}
}
