/*
 * Callback for a finished frequency configuration read, reporting the frequency index, its channel
 * list and the two result codes.
 */
package jp.co.talvito;

import java.util.ArrayList;

/**
 * 周波数コンフィグレーション読み込み完了.
 */
interface ConfigurationReadFrequencyListener {
    void onReadConfigurationFrequency(int frequencyIndex, ArrayList<Integer> channelList, int resultCode, int resultCodeExtended);
}
