/*
 * Listener that receives tag data as a map from string keys to TagPack.
 */
package jp.co.talvito.callback;

import java.util.HashMap;

import jp.co.talvito.model.TagPack;

public interface DataEventHandler {
    void onEvent(HashMap<String, TagPack> tag_data);
}
