/*
 * Settings screen with one read-mode spinner per business task: read, inventory, shipment,
 * arrival, search and write. Three parallel arrays hold, at the same index, the spinner view ID,
 * the preference key and the default string resource. initSpinner builds the spinners from these
 * arrays, and saveValue stores each selected item under its key in SECTION_RFID.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;

public class SettingReadModeFragment extends SettingBaseFragment {

    // 業務ごとの読取モードのスピナーID・設定キー・デフォルト値
    private static final int[] SPIN_IDS = {R.id.spin_mode_read, R.id.spin_mode_inventory, R.id.spin_mode_shipment,
            R.id.spin_mode_arrival, R.id.spin_mode_search, R.id.spin_mode_write};
    private static final String[] KEYS = {"KEY_MODE_READ", "KEY_MODE_INVENTORY", "KEY_MODE_SHIPMENT",
            "KEY_MODE_ARRIVAL", "KEY_MODE_SEARCH", "KEY_MODE_WRITE"};
    /**
     * Only search has its own default; the other five share the read default. All three arrays
     * must keep the same length and order.
     */
    private static final int[] DFT_IDS = {R.string.dft_value_mode_read, R.string.dft_value_mode_read, R.string.dft_value_mode_read,
            R.string.dft_value_mode_read, R.string.dft_value_mode_search, R.string.dft_value_mode_read};

    protected Spinner[] mSpinMode = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "onCreateView開始");
        mView = inflater.inflate(R.layout.settings_read_mode, container, false);
        initSpinner();
        LogUtil.logOutput(getContext(), Log.VERBOSE, "onCreateView終了");
        return mView;
    }

    /**
     * スピナーの初期化処理
     */
    private void initSpinner() {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "スピナー初期化処理開始");
        mSpinMode = new Spinner[SPIN_IDS.length];
        for (int i = 0; i < SPIN_IDS.length; i++) {
            mSpinMode[i] = (Spinner) mView.findViewById(SPIN_IDS[i]);
            // initSpin is inherited from SettingBaseFragment, and every spinner uses the read_mode
            // entries.
            initSpin(mSpinMode[i], R.array.read_mode, DFT_IDS[i], KEYS[i]);
        }
        LogUtil.logOutput(getContext(), Log.VERBOSE, "スピナー初期化処理終了");
    }

    /**
     * 設定値保存
     */
    @Override
    public void saveValue() {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "設定値保存処理開始");
        // mSpinMode stays null until onCreateView runs, so a screen that was never shown saves
        // nothing.
        if (mSpinMode == null) {
            LogUtil.logOutput(getContext(), Log.VERBOSE, "画面が未表示された場合、項目がnullになり、保存操作はしない");
            return;
        }
        for (int i = 0; i < KEYS.length; i++) {
            // Stores the selected item cast to String, so the read_mode entries must be strings.
            Util.setSharedPreferences(getContext(), "SECTION_RFID", KEYS[i], (String) mSpinMode[i].getSelectedItem());
        }
        LogUtil.logOutput(getContext(), Log.VERBOSE, "設定値保存処理終了");
    }
}
