/*
 * Holds one result set: a Result plus a list of ShipmentShijiItems. Both start non-null, so
 * callers can read them before any setter runs, and toString prints both.
 */
package jp.co.talvito.rfmeister.data;

import java.util.ArrayList;

public class ShipmentShijiRecords {
    private Result Result = new Result();
    private ArrayList<ShipmentShijiItems> ShipmentShijiList = new ArrayList<ShipmentShijiItems>();

    public Result getResult(){
        return Result;
    }
    public void setResult(Result result){
        this.Result = result;
    }

    public ArrayList<ShipmentShijiItems> getShipmentShijiList(){
        return ShipmentShijiList;
    }
    public void setShipmentShijiList(ArrayList<ShipmentShijiItems> shipmentShijiList){
        this.ShipmentShijiList = shipmentShijiList;
    }

    /**
     * Calls toString on both fields, so neither may have been set to null.
     */
    public String toString() {
        return "ShipmentShijiRecords{" +
        "Result=" + Result.toString() +
        ", ShipmentShijiList=\"" + ShipmentShijiList.toString() + "\"" +
        '}';
    }
}
