/*
 * Holds an item code with either an EPC or a barcode read count, depending on which constructor
 * builds it.
 */
package jp.co.talvito.rfmeister.data;

/**
 * 棚卸商品リスト用情報
 */

public class InventoryDataDownload
{
    public  String itemEPC;
    public  String itemCode;
    public  int  itemCount;
    public InventoryBarcodeItems barcodeItem;
    /**
     * Leaves itemCount at 0 and barcodeItem null.
     */
    public InventoryDataDownload(String tempItemEPC,String tempItemCode)
   {
	   itemEPC=tempItemEPC;
	   itemCode=tempItemCode;
   }
    
    public String getItemEPC() {
		return itemEPC;
	}

	public void setItemEPC(String itemEPC) {
		this.itemEPC = itemEPC;
	}

	public String getItemCode() {
		return itemCode;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public InventoryBarcodeItems getBarcodeItem() {
		return barcodeItem;
	}

	public void setBarcodeItem(InventoryBarcodeItems barcodeItem) {
		this.barcodeItem = barcodeItem;
	}

	/**
	 * Leaves itemEPC null; the count and barcode item are stored as given.
	 */
	public InventoryDataDownload(String tempItemCode,int count,InventoryBarcodeItems tempBarcodeItem)
    {
 	   itemCode=tempItemCode;
 	   itemCount=count;
 	   barcodeItem=tempBarcodeItem;
    }
}
