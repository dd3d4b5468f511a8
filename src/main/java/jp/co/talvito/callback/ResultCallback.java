/*
 * Minimal listener that carries only the ret and err integers.
 */
package jp.co.talvito.callback;

public interface ResultCallback {
    void onCallback(int ret, int err);
}
