/*
 * Has the fields of Result plus four flags for item, category, location and sub-location master
 * updates. Every field is final, and the constructor sets them all to false, 0 or "".
 */
package jp.co.talvito.rfmeister.data;

public class ResultMasterUpdate {
    public final int DataCount;
    public final int ErrorCode;
    public final boolean ResultCode;
    public final String ResultMessage;
    public final String ResultDetailMessage;
    public final boolean ItemFlag;
    public final boolean CategoryFlag;
    public final boolean LocationFlag;
    public final boolean SubLocationFlag;

    public ResultMasterUpdate() {
        DataCount = 0;
        ErrorCode = 0;
        ResultCode = false;
        ResultMessage = "";
        ResultDetailMessage = "";
        ItemFlag = false;
        CategoryFlag = false;
        LocationFlag = false;
        SubLocationFlag = false;
    }

    /**
     * The printed label is "Result{", the same as Result's, so a log line does not by itself tell
     * the two types apart.
     */
    public String toString() {
        return "Result{" +
                "DataCount=" + DataCount +
                ", ErrorCode=" + ErrorCode +
                ", ResultCode=" + ResultCode +
                ", ResultMessage=\"" + ResultMessage + '\"' +
                ", ResultDetailMessage=\"" + ResultDetailMessage + '\"' +
                ", ItemFlag=" + ItemFlag +
                ", CategoryFlag=" + CategoryFlag +
                ", LocationFlag=" + LocationFlag +
                ", SubLocationFlag=" + SubLocationFlag +
                '}';
    }

}
