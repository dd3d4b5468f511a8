/*
 * Gson root model whose single "plist" key maps to a Plist, which carries the version and dict.
 */
package jp.co.talvito.rfmeister.data.sscc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReadDataSSCC {

    @SerializedName("plist")
    @Expose
    private Plist plist;

    public Plist getPlist() {
        return plist;
    }

    public void setPlist(Plist plist) {
        this.plist = plist;
    }

}
