/*
 * Groups one item's inventory state: item and manage codes, a name, a read count, logical stock
 * totals and the EPC and barcode reads behind them, plus checked and send flags. The fields are
 * public and also reachable through getters and setters. None of these check or derive values, so
 * counts and lists change only when a caller sets them.
 */
package jp.co.talvito.rfmeister.data;

import java.util.ArrayList;
import java.util.List;

public class InventoryData
{
	public int id;
	public String itemCode;
	public String itemName;
	public String manageCode;
	public int readCount;
	/**
	 * logicalStockCount and its positive and negative parts are independent fields, and nothing
	 * here keeps them in step.
	 */
	public int logicalStockCount;
	public int logicalStockPositiveCount;
	public int logicalStockNegativeCount;
	
	public List<InventoryEpcItems> epcItemsList;
	public List<InventoryBarcodeItems> barcodeItemList;
	
	public boolean checked;
	
	//Server   送信データが含まれるかのフラグ（true：含まれる,false:新規で追加）
	public boolean isIncludeSnedData;
	/**
	 * Separate from the sendFlag held on each InventoryEpcItems and InventoryBarcodeItems entry.
	 */
	public boolean sendflag = false;
	/**
	 * Starts both lists empty rather than null so callers can add reads at once; id, itemName, the
	 * positive and negative counts and the other flags keep Java defaults (0, null, false).
	 */
	public InventoryData()
	{
		itemCode = null;
		manageCode = null;
		readCount = 0;
		logicalStockCount = 0;
		epcItemsList = new ArrayList<InventoryEpcItems> ();
		barcodeItemList = new ArrayList<InventoryBarcodeItems> ();
		
	}
	
	public String getItemCode()
	{
		return itemCode;
	}
	
	public void setItemCode(String itemCode)
	{
		this.itemCode = itemCode;
	}
	
	public String getManageCode()
	{
		return manageCode;
	}
	
	public void setManageCode(String manageCode)
	{
		this.manageCode = manageCode;
	}
	
	public int getReadCount()
	{
		return readCount;
	}
	
	public void setReadCount(int readCount)
	{
		this.readCount = readCount;
	}
	
	public List<InventoryEpcItems> getEpcItemsList()
	{
		return epcItemsList;
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list show up here, and a null
	 * argument replaces the empty default.
	 */
	public void setEpcItemsList(List<InventoryEpcItems> epcItemsList)
	{
		this.epcItemsList = epcItemsList;
	}
	
	public int getLogicalStockCount()
	{
		return logicalStockCount;
	}
	
	public void setLogicalStockCount(int logicalStockCount)
	{
		this.logicalStockCount = logicalStockCount;
	}
	
	public int getId()
	{
		return id;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public boolean isChecked()
	{
		return checked;
	}
	
	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}
	
	public boolean isIncludeSnedData()
	{
		return isIncludeSnedData;
	}
	
	public void setIncludeSnedData(boolean includeSnedData)
	{
		isIncludeSnedData = includeSnedData;
	}
	
	public List<InventoryBarcodeItems> getBarcodeItemList()
	{
		return barcodeItemList;
	}
	
	public void setBarcodeItemList(List<InventoryBarcodeItems> barcodeItemList)
	{
		this.barcodeItemList = barcodeItemList;
	}
	
	public int getLogicalStockNegativeCount()
	{
		return logicalStockNegativeCount;
	}
	
	public void setLogicalStockNegativeCount(int logicalStockNegativeCount)
	{
		this.logicalStockNegativeCount = logicalStockNegativeCount;
	}
	
	public int getLogicalStockPositiveCount()
	{
		return logicalStockPositiveCount;
	}
	
	public void setLogicalStockPositiveCount(int logicalStockPositiveCount)
	{
		this.logicalStockPositiveCount = logicalStockPositiveCount;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public boolean isSendflag() {
		return sendflag;
	}

	public void setSendflag(boolean sendflag) {
		this.sendflag = sendflag;
	}
}
