/*
 * Carries a read-only error flag for one queued sound playback.
 */
package jp.co.talvito.rfmeister.common;

// サウンド再生キューの要素
public class SoundQueue {
    private boolean isError = false;

    public boolean isError() {
        return isError;
    }
}
