/*
 * Callback for a finished single configuration read, reporting the value read and the two result
 * codes.
 */
package jp.co.talvito;

/**
 * コンフィグレーション読み込み完了.
 */
interface ConfigurationReadListener {
    void onReadConfiguration(int value, int resultCode, int resultCodeExtended);
}
