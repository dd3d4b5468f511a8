/*
 * Arrival settings page: four output-power spinners and one Q-value spinner, each tied to a
 * preference key under "SECTION_RFID". The Q-value spinner always uses one fixed array, while the
 * power spinners get an array chosen from the reader model string held by SettingsActivity.
 * saveValue writes each spinner's selected text back under the same keys.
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

public class SettingArrivalFragment extends SettingBaseFragment {

    /**
     * Set in initSpinner; saveValue treats a null start-power spinner as the page never having
     * been shown.
     */
    protected Spinner mSpinStartOutPower    = null;
    protected Spinner mSpinQValue           = null;
    protected Spinner mSpinSSCC             = null;
    protected Spinner mSpinMin              = null;
    protected Spinner mSpinMax              = null;

    /**
     * onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "onCreateView開始");

        // mView must be set before initView, because initSpinner and setDataOutPower read views
        // through it.
        mView = inflater.inflate(R.layout.settings_arrival, container, false);
        initView(mView);

        LogUtil.logOutput(getContext(), Log.VERBOSE, "onCreateView終了");
        return mView;
    }

    /**
     * 画面初期処理
     */
    private void initView(View settingArrivalFragment)
    {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "画面初期処理開始");

        // スピナー初期化
        initSpinner(settingArrivalFragment);

        LogUtil.logOutput(getContext(), Log.VERBOSE, "画面初期処理終了");
    }

    /**
     * スピナー初期化
     */
    private void initSpinner(View view)
    {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "スピナー初期化処理開始");

        // Here mView and the view parameter are the same inflated layout, so either lookup finds
        // the same spinners.
        mSpinStartOutPower = (Spinner)mView.findViewById(R.id.spin_start_out_power);
        mSpinSSCC          = (Spinner)mView.findViewById(R.id.spin_sscc_value);
        mSpinMin           = (Spinner)view.findViewById(R.id.spinMinPower);
        mSpinMax           = (Spinner)view.findViewById(R.id.spinMaxPower);
        //スピナーにQ値を設定
        mSpinQValue = (Spinner) mView.findViewById(R.id.spin_q_value);
        // Q value does not depend on the model, so it is set up before the model switch.
        initSpin(mSpinQValue, R.array.q_value, R.string.dft_value_arrival_q_value, "KEY_ARRIVAL_Q_VALUE");

        // 機種に応じて設定可能なデータ：型を変更
        setDataOutPower();

        LogUtil.logOutput(getContext(), Log.VERBOSE, "スピナー初期化処理終了");
    }

    /**
     * ArrayAdapter初期化
     */
    public void setDataOutPower()
    {
        // Public and guarded, so a call before the page has been shown does nothing.
        if (null == mSpinStartOutPower) {
            return;
        }

        // The model string comes from the hosting SettingsActivity, so this fragment must be
        // attached to one.
        String strDevice = ((SettingsActivity)getActivity()).valueReadMode;

        // Each model group gives all four power spinners the same array; a model string in no case
        // leaves those four spinners without initSpin setup.
        switch (strDevice) {
            case "UF-3000-HMQ-S":
            case "UF-2200-HM-R":
            case "UF-2200-HMB-R":
                initSpin(mSpinStartOutPower,R.array.out_power_19,R.string.dft_value_arrival_out_power,"KEY_ARRIVAL_OUT_POWER");
                initSpin(mSpinMin,R.array.out_power_19,R.string.dft_value_arrival_min_out_power,"KEY_ARRIVAL_MIN_OUT_POWER");
                initSpin(mSpinMax,R.array.out_power_19,R.string.dft_value_arrival_max_out_power,"KEY_ARRIVAL_MAX_OUT_POWER");
                initSpin(mSpinSSCC,R.array.out_power_19,R.string.dft_value_arrival_sscc_out_power,"KEY_ARRIVAL_SSCC_OUT_POWER");
                break;
            case "UF-3000-HLQ-S":
            case "UF-3000-HRQ-S":
            case "UF-2200-HLB-R":
            case "UF-2200-HRB-R":
            case "UF-3000-HL-S":
            case "UF-3000-HR-S":
                initSpin(mSpinStartOutPower,R.array.out_power,R.string.dft_value_arrival_out_power,"KEY_ARRIVAL_OUT_POWER");
                initSpin(mSpinMin,R.array.out_power,R.string.dft_value_arrival_min_out_power,"KEY_ARRIVAL_MIN_OUT_POWER");
                initSpin(mSpinMax,R.array.out_power,R.string.dft_value_arrival_max_out_power,"KEY_ARRIVAL_MAX_OUT_POWER");
                initSpin(mSpinSSCC,R.array.out_power,R.string.dft_value_arrival_sscc_out_power,"KEY_ARRIVAL_SSCC_OUT_POWER");
                break;
            case "UF-2200-HL-R":
            case "UF-2200-HR-R":
                initSpin(mSpinStartOutPower,R.array.out_power_26,R.string.dft_value_arrival_out_power,"KEY_ARRIVAL_OUT_POWER");
                initSpin(mSpinMin,R.array.out_power_26,R.string.dft_value_arrival_min_out_power,"KEY_ARRIVAL_MIN_OUT_POWER");
                initSpin(mSpinMax,R.array.out_power_26,R.string.dft_value_arrival_max_out_power,"KEY_ARRIVAL_MAX_OUT_POWER");
                initSpin(mSpinSSCC,R.array.out_power_26,R.string.dft_value_arrival_sscc_out_power,"KEY_ARRIVAL_SSCC_OUT_POWER");
                break;
            case "UF-3000-HM-S":
                initSpin(mSpinStartOutPower,R.array.out_power_21,R.string.dft_value_arrival_out_power,"KEY_ARRIVAL_OUT_POWER");
                initSpin(mSpinMin,R.array.out_power_21,R.string.dft_value_arrival_min_out_power,"KEY_ARRIVAL_MIN_OUT_POWER");
                initSpin(mSpinMax,R.array.out_power_21,R.string.dft_value_arrival_max_out_power,"KEY_ARRIVAL_MAX_OUT_POWER");
                initSpin(mSpinSSCC,R.array.out_power_21,R.string.dft_value_arrival_sscc_out_power,"KEY_ARRIVAL_SSCC_OUT_POWER");
                break;
        }
    }

    /**
     * 設定値保存処理
     */
    @Override
    public void saveValue()
    {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "設定値保存処理開始");

        //画面が未表示された場合、項目がnullになり、保存操作はしない
        if ( null == mSpinStartOutPower ) {
            LogUtil.logOutput(getContext(), Log.VERBOSE, "画面が未表示された場合、項目がnullになり、保存操作はしない");
            return;
        }

        // Each selected item is cast to String, so the spinner arrays must hold strings.
        String value = (String) mSpinStartOutPower.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_ARRIVAL_OUT_POWER", value);

        value = (String) mSpinMin.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_ARRIVAL_MIN_OUT_POWER", value);
        value = (String) mSpinMax.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_ARRIVAL_MAX_OUT_POWER", value);
        value = (String) mSpinSSCC.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_ARRIVAL_SSCC_OUT_POWER", value);

        // Q value is saved last, under the same key initSpinner read it from.
        value = (String) mSpinQValue.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_ARRIVAL_Q_VALUE", value);

        LogUtil.logOutput(getContext(), Log.VERBOSE, "設定値保存処理終了");
    }

}
