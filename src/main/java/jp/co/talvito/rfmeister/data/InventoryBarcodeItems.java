/*
 * Describes one barcode read in an inventory, with public fields and matching getters and setters.
 * Gson reads itemCode from the JSON key ItemCode and readCount from readCount, and the unannotated
 * fields use their own names under Gson's default naming.
 */
package jp.co.talvito.rfmeister.data;

import com.google.gson.annotations.SerializedName;

public class InventoryBarcodeItems
{
	public int inventoryIndexNum;
	
	@SerializedName("ItemCode")
	public String itemCode;
	
	@SerializedName("readCount")
	public int readCount;
	public long readDate;
	public boolean sendFlag;
	/**
	 * Held as a String, unlike sendFlag, so it defaults to null rather than false.
	 */
	public String deleteFlag;
	public int getInventoryIndexNum()
	{
		return inventoryIndexNum;
	}
	
	public void setInventoryIndexNum(int inventoryIndexNum)
	{
		this.inventoryIndexNum = inventoryIndexNum;
	}
	
	public String getItemCode()
	{
		return itemCode;
	}
	
	public void setItemCode(String itemCode)
	{
		this.itemCode = itemCode;
	}
	
	public int getReadCount()
	{
		return readCount;
	}
	
	public void setReadCount(int readCount)
	{
		this.readCount = readCount;
	}
	
	public long getReadDate()
	{
		return readDate;
	}
	
	public void setReadDate(long readDate)
	{
		this.readDate = readDate;
	}
	
	public boolean isSendFlag()
	{
		return sendFlag;
	}
	
	public void setSendFlag(boolean sendFlag)
	{
		this.sendFlag = sendFlag;
	}
	
	public String getDeleteFlag()
	{
		return deleteFlag;
	}
	
	public void setDeleteFlag(String deleteFlag)
	{
		this.deleteFlag = deleteFlag;
	}
}
