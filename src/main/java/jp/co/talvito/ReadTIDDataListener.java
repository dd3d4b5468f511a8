/*
 * Declares a callback that receives a TID string together with two result codes.
 */
package jp.co.talvito;

/**
 * TIDデータ読み込み完了.
 */
interface ReadTIDDataListener {
    void onReadTIDData(String tidData, int resultCode, int resultCodeExtended);
}
