/*
 * Listener that reports the filter's epc, memtype, offset and length, then ret and error.
 */
package jp.co.talvito.callback;

public interface FilterInfoCallback {
    void onCallback(String epc, int memtype, int offset, int length, int ret, int error);
}
