/*
 * Listener that reports ret, err and tag data keyed by string to TagPack.
 */
package jp.co.talvito.callback;

import java.util.HashMap;

import jp.co.talvito.model.TagPack;

public interface ResultTagCallback {
    void onCallback(int ret, int err, HashMap<String, TagPack> tag_data);
}
