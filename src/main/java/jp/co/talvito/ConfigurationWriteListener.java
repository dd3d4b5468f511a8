/*
 * Callback for a finished single configuration write, reporting only the two result codes.
 */
package jp.co.talvito;

/**
 * コンフィグレーション書き込み完了.
 */
interface ConfigurationWriteListener {
    void onWriteConfiguration(int resultCode, int resultCodeExtended);
}
