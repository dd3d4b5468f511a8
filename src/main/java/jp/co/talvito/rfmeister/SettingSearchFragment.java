/*
 * Shows and saves the RFID search settings: two output-power spinners, a Q-value spinner, a sound
 * spinner and four text fields. onCreateView inflates the layout. initView then builds the
 * spinners and fills the text fields from SECTION_RFID preferences, falling back to
 * string-resource defaults. The output-power spinners take their choice list from the reader mode
 * held by the hosting SettingsActivity, so the fragment must be attached to that activity.
 * saveValue writes every widget back under the same keys used for loading, and does nothing until
 * the view has been created.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;

public class SettingSearchFragment extends SettingBaseFragment {

    /**
     * Assigned in initSpinner and null before that. saveValue and setDataOutPower treat null as a
     * sign that the screen is not built yet.
     */
    protected Spinner mSpinStartOutPower = null;
    protected Spinner mSpinEndOutPower = null;
    protected Spinner mSpinQValue = null;
    protected Spinner mSpinDiscoverySound = null;
    /**
     * The text fields are read and stored as plain strings, and no numeric check is made here or
     * in saveValue.
     */
    protected EditText mTextContinuousSuccess = null;
    protected EditText mTextContinuousFailure = null;
    protected EditText mTextDiscoveryCount = null;
    protected EditText mTextIncrement = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "onCreateView開始");
        // レイアウトからViewにする
        mView = inflater.inflate(R.layout.settings_search, container, false);
        // 画面制御を行う
        initView(mView);
        LogUtil.logOutput(getContext(), Log.VERBOSE, "onCreateView終了");
        return mView;
    }

    /**
     * 画面初期処理
     */
    private void initView(View view) {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "画面初期処理開始");
        // スピナー初期化
        initSpinner(view);
        // 各値の初期値を設定
        setInitValue();
        LogUtil.logOutput(getContext(), Log.VERBOSE, "画面初期処理終了");
    }

    /**
     * スピナーの初期化処理
     */
    private void initSpinner(View view) {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "スピナー初期化処理開始");
        // 開始アウトパワー
        mSpinStartOutPower = (Spinner) mView.findViewById(R.id.spin_start_out_power);
        setDataOutPower();
        // 終了アウトパワー
        mSpinEndOutPower = (Spinner) mView.findViewById(R.id.spin_end_out_power);
        setDataOutPowerEnd();
        // タグ検出Q値
        mSpinQValue = (Spinner) mView.findViewById(R.id.spin_q_value);
        // initSpin, from the base class, receives the choice array, the default-value string
        // resource and the preference key that saveValue later writes.
        initSpin(mSpinQValue, R.array.q_value, R.string.dft_value_search_q_value, "KEY_SEARCH_Q_VALUE");
        // 検出音
        mSpinDiscoverySound = (Spinner) mView.findViewById(R.id.spin_discovery_sound);
        initSpin(mSpinDiscoverySound, R.array.sound, R.string.dft_value_search_discovery_sound, "KEY_SEARCH_DISCOVERY_SOUND");
        LogUtil.logOutput(getContext(), Log.VERBOSE, "スピナー初期化処理終了");
    }

    /**
     * 各値の初期値を設定する
     */
    private void setInitValue() {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "初期値設定処理開始");
        // 連続成功回数
        mTextContinuousSuccess = (EditText) mView.findViewById(R.id.edit_continuous_success);
        // Each text field follows the same pattern: it reads the resource default and passes it as
        // the fallback for the stored SECTION_RFID value.
        String strDefault = getContext().getResources().getString(R.string.dft_value_search_continuous_success);
        String value = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_SEARCH_CONTINUOUS_SUCCESS", strDefault);
        mTextContinuousSuccess.setText(value);
        // 連続失敗回数
        mTextContinuousFailure = (EditText) mView.findViewById(R.id.edit_continuous_failure);
        strDefault = getContext().getResources().getString(R.string.dft_value_search_continuous_failure);
        // The failure count lives under KEY_SEARCH_NO_CONTINUOUS_FAILURE. saveValue uses the same
        // key, and both must stay in step or the value will not round-trip.
        value = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_SEARCH_NO_CONTINUOUS_FAILURE", strDefault);
        mTextContinuousFailure.setText(value);
        // 見つける回数
        mTextDiscoveryCount = (EditText) mView.findViewById(R.id.edit_discovery_count);
        strDefault = getContext().getResources().getString(R.string.dft_value_search_discovery_count);
        value = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_SEARCH_DISCOVERY_COUNT", strDefault);
        mTextDiscoveryCount.setText(value);
        // 増分
        mTextIncrement = (EditText) mView.findViewById(R.id.edit_increment);
        strDefault = getContext().getResources().getString(R.string.dft_value_search_increment);
        value = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_SEARCH_INCREMENT", strDefault);
        mTextIncrement.setText(value);
        LogUtil.logOutput(getContext(), Log.VERBOSE, "初期値設定処理終了");
    }

    /**
     * 開始アウトパワー
     */
    public void setDataOutPower() {
        // This guard makes a call before initSpinner has looked up the spinner do nothing.
        if (mSpinStartOutPower == null) {
            return;
        }
        // The cast to SettingsActivity throws ClassCastException if the fragment is hosted by any
        // other activity.
        String valueReadMode = ((SettingsActivity) getActivity()).valueReadMode;
        // Each group of mode strings selects its own choice array. A mode that matches no case
        // leaves the spinner without any data from this method.
        switch (valueReadMode) {
            case "UF-2200-HL-R":
            case "UF-2200-HR-R":
                initSpin(mSpinStartOutPower, R.array.out_power_26, R.string.dft_value_inventory_out_power, "KEY_SEARCH_START_OUT_POWER");
                break;

            case "UF-2200-HM-R":
            case "UF-2200-HMB-R":
                initSpin(mSpinStartOutPower, R.array.out_power_19, R.string.dft_value_inventory_out_power, "KEY_SEARCH_START_OUT_POWER");
                break;

            case "UF-2200-HLB-R":
            case "UF-2200-HRB-R":
            case "UF-3000-HR-S":
            case "UF-3000-HRQ-S":
            case "UF-3000-HLQ-S":
                initSpin(mSpinStartOutPower, R.array.out_power, R.string.dft_value_inventory_out_power, "KEY_SEARCH_START_OUT_POWER");
                break;
            // This mode shares the out_power array with the group above but uses
            // dft_value_inventory_out_power_new as its default, which is why it has its own case.
            case "UF-3000-HL-S":
                initSpin(mSpinStartOutPower, R.array.out_power, R.string.dft_value_inventory_out_power_new, "KEY_SEARCH_START_OUT_POWER");
                break;
            case "UF-3000-HM-S":
                initSpin(mSpinStartOutPower, R.array.out_power_21, R.string.dft_value_inventory_out_power, "KEY_SEARCH_START_OUT_POWER");
                break;

            case "UF-3000-HMQ-S":
                initSpin(mSpinStartOutPower, R.array.out_power_19, R.string.dft_value_inventory_out_power, "KEY_SEARCH_START_OUT_POWER");
                break;
        }
    }
    
    /**
     * Uses the same mode-to-array mapping as setDataOutPower, but for the end spinner, with
     * dft_value_search_end_out_power as the default for every mode. That is why the mode given its
     * own default in setDataOutPower is grouped with the out_power modes here.
     */
    public void setDataOutPowerEnd() {
        if (mSpinEndOutPower == null) {
            return;
        }
        String valueReadMode = ((SettingsActivity) getActivity()).valueReadMode;
        switch (valueReadMode) {
            case "UF-2200-HL-R":
            case "UF-2200-HR-R":
                initSpin(mSpinEndOutPower, R.array.out_power_26, R.string.dft_value_search_end_out_power, "KEY_SEARCH_END_OUT_POWER");
                break;

            case "UF-2200-HM-R":
            case "UF-2200-HMB-R":
                initSpin(mSpinEndOutPower, R.array.out_power_19, R.string.dft_value_search_end_out_power, "KEY_SEARCH_END_OUT_POWER");
                break;

            case "UF-2200-HLB-R":
            case "UF-2200-HRB-R":
            case "UF-3000-HR-S":
            case "UF-3000-HRQ-S":
            case "UF-3000-HLQ-S":
            case "UF-3000-HL-S":
                initSpin(mSpinEndOutPower, R.array.out_power, R.string.dft_value_search_end_out_power, "KEY_SEARCH_END_OUT_POWER");
                break;

            case "UF-3000-HM-S":
                initSpin(mSpinEndOutPower, R.array.out_power_21, R.string.dft_value_search_end_out_power, "KEY_SEARCH_END_OUT_POWER");
                break;
            case "UF-3000-HMQ-S":
                initSpin(mSpinEndOutPower, R.array.out_power_19, R.string.dft_value_search_end_out_power, "KEY_SEARCH_END_OUT_POWER");
                break;
        }
    }
    /**
     * 設定値保存
     */
    @Override
    public void saveValue() {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "設定値保存処理開始");
        // All widget fields are assigned together during onCreateView, so a null start spinner
        // means none of them exist and nothing is saved.
        if (mSpinStartOutPower == null) {
            LogUtil.logOutput(getContext(), Log.VERBOSE, "画面が未表示された場合、項目がnullになり、保存操作はしない");
            return;
        }
        // 開始アウトパワー
        String startOutPower = (String) mSpinStartOutPower.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_SEARCH_START_OUT_POWER", startOutPower);
        // 終了アウトパワー
        String endOutPower = (String) mSpinEndOutPower.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_SEARCH_END_OUT_POWER", endOutPower);
        // タグ検出Q値
        String qValue = (String) mSpinQValue.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_SEARCH_Q_VALUE", qValue);
        // 検出音
        String discoverySound = (String) mSpinDiscoverySound.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_SEARCH_DISCOVERY_SOUND", discoverySound);
        // 連続成功回数
        String continuousSuccess = mTextContinuousSuccess.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_SEARCH_CONTINUOUS_SUCCESS", continuousSuccess);
        // 連続失敗回数
        String continuousFailure = mTextContinuousFailure.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_SEARCH_NO_CONTINUOUS_FAILURE", continuousFailure);
        // 見つける回数
        String discoveryCount = mTextDiscoveryCount.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_SEARCH_DISCOVERY_COUNT", discoveryCount);
        // 増分
        String increment = mTextIncrement.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_SEARCH_INCREMENT", increment);
        LogUtil.logOutput(getContext(), Log.VERBOSE, "設定値保存処理終了");
    }

}
