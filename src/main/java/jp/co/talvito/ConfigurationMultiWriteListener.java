/*
 * Callback for a finished write of several configuration values, carrying only the two result
 * codes.
 */
package jp.co.talvito;

/**
 * 複数コンフィグレーション書き込み完了.
 */
interface ConfigurationMultiWriteListener {
    void onWriteConfiguration(int resultCode, int resultCodeExtended);
}
