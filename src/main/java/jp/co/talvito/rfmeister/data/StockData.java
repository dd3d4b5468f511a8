/*
 * Mutable holder for one stock entry. It pairs a tanaban, item code and manage code with the EPC
 * items gathered for it and a barcode read count. Fields are public as well as reachable through
 * getters and setters.
 */
package jp.co.talvito.rfmeister.data;

import java.util.ArrayList;
import java.util.List;

public class StockData {
    public String tanaban = null;
    public String itemCode = null;
    public String manageCode = null;
    /**
     * Starts as an empty ArrayList so callers can add without a null check; the setter stores the
     * caller's list reference itself.
     */
    public List<EpcItems> epcItemsList = new ArrayList<EpcItems>();
    // Number of barcode reads
    public int barcodeReadCount = 0;

    public StockData() {
    }

    // Getters and Setters Below

    public String getTanaban() { return tanaban; }
    public void   setTanaban(String tanaban) { this.tanaban = tanaban; }

    public String getItemCode() { return itemCode; }
    public void   setItemCode(String itemCode) { this.itemCode = itemCode; }

    public String getManageCode() { return manageCode; }
    public void   setManageCode(String manageCode) { this.manageCode = manageCode; }

    public List<EpcItems> getEpcItemsList() { return epcItemsList; }
    public void  setEpcItemsList(List<EpcItems> epcItemsList) { this.epcItemsList = epcItemsList; }

    public int getBarcodeReadCount() { return barcodeReadCount; }
    public void setBarcodeReadCount(int barcodeReadCount) { this.barcodeReadCount = barcodeReadCount; }
}
