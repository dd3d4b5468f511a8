/*
 * Gson model for a progress response: the JSON key Result fills result and BaseData fills
 * baseData, whose four counters come from LogicalStockCount, EpcReadCount, BarcodeReadCount and
 * TermCount.
 */
package jp.co.talvito.rfmeister.data;

import com.google.gson.annotations.SerializedName;

public class InventoryProgressRecords
{
	/**
	 * If the key is absent from the JSON, result stays null.
	 */
	@SerializedName("Result")
	public Result result;
	
	@SerializedName("BaseData")
	public ProgressData baseData;
	
	public Result getResult()
	{
		return result;
	}
	
	public void setResult(Result result)
	{
		this.result = result;
	}
	
	public ProgressData getBaseData()
	{
		return baseData;
	}
	
	public void setBaseData(ProgressData baseData)
	{
		this.baseData = baseData;
	}
	
	/**
	 * Static nested, so Gson can create it without an outer InventoryProgressRecords instance; any
	 * counter absent from the JSON stays 0.
	 */
	public static class ProgressData
	{
		@SerializedName("LogicalStockCount")
		public int logicalStockCount;
		
		@SerializedName("EpcReadCount")
		public int epcReadCount;
		
		@SerializedName("BarcodeReadCount")
		public int barcodeReadCount;
		
		@SerializedName("TermCount")
		public int termCount;
		
		public int getLogicalStockCount()
		{
			return logicalStockCount;
		}
		
		public void setLogicalStockCount(int logicalStockCount)
		{
			this.logicalStockCount = logicalStockCount;
		}
		
		public int getEpcReadCount()
		{
			return epcReadCount;
		}
		
		public void setEpcReadCount(int epcReadCount)
		{
			this.epcReadCount = epcReadCount;
		}
		
		public int getBarcodeReadCount()
		{
			return barcodeReadCount;
		}
		
		public void setBarcodeReadCount(int barcodeReadCount)
		{
			this.barcodeReadCount = barcodeReadCount;
		}
		
		public int getTermCount()
		{
			return termCount;
		}
		
		public void setTermCount(int termCount)
		{
			this.termCount = termCount;
		}
	}
}
