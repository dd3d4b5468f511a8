/*
 * Innermost level of the mapping, holding the JSON string array as a list of strings.
 */
package jp.co.talvito.rfmeister.data.sscc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Dict__4 {

    @SerializedName("string")
    @Expose
    private List<String> string;

    public List<String> getString() {
        return string;
    }

}
