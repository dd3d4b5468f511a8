/*
 * Callback with no parameters, so it carries no result, error or data values.
 */
package jp.co.talvito.callback;

public interface EndCallback {
    void onCallback();
}
