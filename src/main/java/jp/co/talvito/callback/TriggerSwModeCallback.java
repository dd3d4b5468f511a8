package jp.co.talvito.callback;

public interface TriggerSwModeCallback {
    void onCallback(int ret, int err, int swMode);
}
