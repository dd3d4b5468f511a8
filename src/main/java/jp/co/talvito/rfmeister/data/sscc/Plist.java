/*
 * Gson model for an object with a "_version" string and a "dict" object; @SerializedName maps
 * these JSON keys to the fields, and @Expose keeps them when Gson excludes unexposed fields.
 */
package jp.co.talvito.rfmeister.data.sscc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Plist {

    @SerializedName("_version")
    @Expose
    private String version;
    @SerializedName("dict")
    @Expose
    private Dict dict;

    public Dict getDict() {
        return dict;
    }

    public void setDict(Dict dict) {
        this.dict = dict;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
