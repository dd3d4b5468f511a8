/*
 * Top level of a Gson mapping that nests Dict, Dict__1, Dict__2, Dict__3 and Dict__4, following
 * the JSON's key, dict and string fields; getters return null when a field is absent.
 */
package jp.co.talvito.rfmeister.data.sscc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Dict {

    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("dict")
    @Expose
    private Dict__1 dict;

    public String getKey() {
        return key;
    }

    public Dict__1 getDict() {
        return dict;
    }

}
