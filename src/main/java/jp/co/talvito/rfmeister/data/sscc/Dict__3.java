/*
 * Fourth level of the mapping, holding only the JSON dict array as a list of Dict__4 objects.
 */
package jp.co.talvito.rfmeister.data.sscc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Dict__3 {

    @SerializedName("dict")
    @Expose
    private List<Dict__4> dict;

    public List<Dict__4> getDict() {
        return dict;
    }

}
