/*
 * Declares a callback that receives a long value together with two result codes.
 */
package jp.co.talvito;

/**
 * リソース読み込み完了 (拡張).
 */
interface ReadMemoryLongListener {
    void onReadMemory(long value, int resultCode, int resultCodeExtended);
}
