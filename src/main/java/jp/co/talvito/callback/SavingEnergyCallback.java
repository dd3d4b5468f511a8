/*
 * Listener that reports ret, err and a saving-energy setting passed as val.
 */
package jp.co.talvito.callback;

public interface SavingEnergyCallback {
    void onCallback(int ret, int err, int val);
}
