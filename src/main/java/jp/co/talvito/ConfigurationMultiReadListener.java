/*
 * Callback for a finished read of several configuration values, delivered as a string-to-integer
 * map with two result codes.
 */
package jp.co.talvito;

import java.util.HashMap;

/**
 * 複数コンフィグレーション読み込み完了.
 */
interface ConfigurationMultiReadListener {
    void onReadConfiguration(HashMap<String, Integer> values, int resultCode, int resultCodeExtended);
}
