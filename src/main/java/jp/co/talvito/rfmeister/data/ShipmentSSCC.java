/*
 * Pairs a read EPC with the SSCC code made from it and a serial reference, all given to the single
 * constructor. The class is Serializable and has no no-arg constructor, so every instance is built
 * with all three values supplied.
 */
package jp.co.talvito.rfmeister.data;

import java.io.Serializable;

public class ShipmentSSCC implements Serializable {

    public String epcCode; //元のEPCコード
    public String urn; //SSCCコード
    /**
     * serialReference is stored as given; nothing here checks it against the urn.
     */
    public String serialReference;

    public ShipmentSSCC(String epcCode, String urn, String serialReference) {
        this.epcCode = epcCode;
        this.urn = urn;
        this.serialReference = serialReference;
    }


    public String getSerialReference() {
        return serialReference;
    }

    public void setSerialReference(String serialReference) {
        this.serialReference = serialReference;
    }

    public String getEpcCode() {
        return epcCode;
    }

    public void setEpcCode(String epcCode) {
        this.epcCode = epcCode;
    }

    public String getUrn() {
        return urn;
    }

    public void setUrn(String urn) {
        this.urn = urn;
    }

}
