/*
 * Second level of the Gson mapping: the JSON string field as a list of strings, plus a nested dict
 * mapped to Dict__2.
 */
package jp.co.talvito.rfmeister.data.sscc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Dict__1 {

    @SerializedName("string")
    @Expose
    private List<String> string;
    @SerializedName("dict")
    @Expose
    private Dict__2 dict;

    public List<String> getString() {
        return string;
    }

    public Dict__2 getDict() {
        return dict;
    }

}
