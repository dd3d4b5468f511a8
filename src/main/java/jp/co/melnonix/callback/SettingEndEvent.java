/*
 * Callback with no arguments, signaling that a settings operation has ended.
 */
package jp.co.melnonix.callback;

public interface SettingEndEvent {
    void settingEndEvent();
}
