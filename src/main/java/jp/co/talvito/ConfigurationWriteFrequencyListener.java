/*
 * Callback for a finished frequency configuration write, reporting the frequency index concerned
 * and the two result codes.
 */
package jp.co.talvito;

/**
 * 周波数コンフィグレーション書き込み完了.
 */
interface ConfigurationWriteFrequencyListener {
    void onWriteConfigurationFrequency(int frequencyIndex, int resultCode, int resultCodeExtended);
}
