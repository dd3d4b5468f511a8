/*
 * Third level of the mapping: the JSON key and dict fields, both arrays, mapped to a string list
 * and a list of Dict__3 objects.
 */
package jp.co.talvito.rfmeister.data.sscc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Dict__2 {

    @SerializedName("key")
    @Expose
    private List<String> key;
    @SerializedName("dict")
    @Expose
    private List<Dict__3> dict;

    public List<String> getKey() {
        return key;
    }

    public List<Dict__3> getDict() {
        return dict;
    }

}
