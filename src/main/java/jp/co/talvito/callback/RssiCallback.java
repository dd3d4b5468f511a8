/*
 * Listener that receives an rssiMap from string keys to Integer, plus ret and err.
 */
package jp.co.talvito.callback;

import java.util.HashMap;

public interface RssiCallback {
    void onCallback(HashMap<String, Integer> rssiMap, int ret, int err);
}
