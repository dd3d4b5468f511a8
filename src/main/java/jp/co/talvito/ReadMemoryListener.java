/*
 * Declares a callback that receives an int value together with two result codes.
 */
package jp.co.talvito;

/**
 * リソース読み込み完了.
 */
interface ReadMemoryListener {
    void onReadMemory(int value, int resultCode, int resultCodeExtended);
}
