/*
 * Pairs two index numbers with a location entry and a sub-location entry. The constructor fills
 * every field, so the getters return non-null objects on a new instance, though the setters accept
 * null.
 */
package jp.co.talvito.rfmeister.data;

public class InventoryLocation
{
	public int inventoryIndexNum;
	public int logicalStockIndexNum;
	/**
	 * These two fields have no access modifier, so other classes in this package can read and
	 * replace them directly as well as through the setters.
	 */
	LocationMasterItems locationMasterItems;
	SubLocationMasterItems subLocationMasterItems;
	
	
	public InventoryLocation()
	{
		inventoryIndexNum = 0;
		logicalStockIndexNum = 0;
		locationMasterItems = new LocationMasterItems();
		subLocationMasterItems = new SubLocationMasterItems();
	
	}

	public int getInventoryIndexNum()
	{
		return inventoryIndexNum;
	}

	public void setInventoryIndexNum(int inventoryIndexNum)
	{
		this.inventoryIndexNum = inventoryIndexNum;
	}

	public int getLogicalStockIndexNum()
	{
		return logicalStockIndexNum;
	}

	public void setLogicalStockIndexNum(int logicalStockIndexNum)
	{
		this.logicalStockIndexNum = logicalStockIndexNum;
	}

	public LocationMasterItems getLocationMasterItems()
	{
		return locationMasterItems;
	}

	public void setLocationMasterItems(LocationMasterItems locationMasterItems)
	{
		this.locationMasterItems = locationMasterItems;
	}

	public SubLocationMasterItems getSubLocationMasterItems()
	{
		return subLocationMasterItems;
	}

	public void setSubLocationMasterItems(SubLocationMasterItems subLocationMasterItems)
	{
		this.subLocationMasterItems = subLocationMasterItems;
	}
	
	
}
