/*
 * Holds the outcome of a call: a data count, an error code, a success flag and two messages.
 */
package jp.co.talvito.rfmeister.data;

public class Result {
    public final int DataCount;
    public final int ErrorCode;
    public boolean ResultCode;
    public String ResultMessage;
    public String ResultDetailMessage;

    /**
     * The defaults read as a failed result with zero count and empty messages. DataCount and
     * ErrorCode are final, so Java code cannot assign them after construction.
     */
    public Result() {
        DataCount = 0;
        ErrorCode = 0;
        ResultCode = false;
        ResultMessage = "";
        ResultDetailMessage = "";
    }

    public String toString() {
        return "Result{" +
                "DataCount=" + DataCount +
                ", ErrorCode=" + ErrorCode +
                ", ResultCode=" + ResultCode +
                ", ResultMessage=\"" + ResultMessage + '\"' +
                ", ResultDetailMessage=\"" + ResultDetailMessage + '\"' +
                '}';
    }
}
