/*
 * Builds the shipping settings screen of the settings activity by inflating a layout and binding
 * several controls: spinners for start, minimum, maximum and SSCC antenna output power, a Q value
 * spinner, two switches and a company-prefix text field. It fills each control from
 * SharedPreferences under section "SECTION_RFID". The power spinners take their choices from a
 * different array resource depending on the reader model string held by the host SettingsActivity.
 * checkValue rejects a prefix of one to five characters, and saveValue writes every control back
 * to the key it was loaded from. Both return early on null controls, so they do nothing when the
 * view was never created.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;

public class SettingShippingFragment extends SettingBaseFragment {
    /**
     * These fields stay null until onCreateView runs; checkValue, saveValue and setDataOutPower
     * test them to detect a view that was never built.
     */
    protected Spinner mSpinStartOutPower = null;
    protected Spinner mSpinQValue = null;
    protected Spinner mSpinMinPower = null;
    protected Spinner mSpinMaxPower = null;
    protected Spinner mSpinSSCCValue;
    protected Switch mSwitchCheckItemMaster = null;
    protected Switch mSwitchSearchType = null;
    protected EditText mEdtCompanyPrefix;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.logOutput(getContext(), 2, "onCreateView開始");
        // mView must be assigned before initView, because initSpinner and setInitValue look up
        // their views through mView rather than the parameter.
        mView = inflater.inflate(R.layout.settings_shipping, container, false);
        // 画面初期処理
        this.initView(mView);
        LogUtil.logOutput(getContext(), 2, "onCreateView終了");
        return mView;
    }

    // 画面初期処理
    private void initView(View v) {
        // The text field and the search switch are bound here, before initSpinner and
        // setInitValue, because setInitValue writes into both.
        this.mEdtCompanyPrefix = (EditText) v.findViewById(R.id.edt_company_prefix_sscc);
        mSwitchSearchType = (Switch) v.findViewById(R.id.switch_search_type);
        LogUtil.logOutput(getContext(), 2, "SettingShippingFragment 画面初期処理開始");
        // スピナー初期化
        this.initSpinner(v);
        // 初期値設定
        this.setInitValue();
        LogUtil.logOutput(getContext(), 2, "SettingShippingFragment 画面初期処理終了");
    }

    // スピナー初期化
    private void initSpinner(View v) {
        LogUtil.logOutput(getContext(), 2, "スピナー初期化処理開始");
        mSpinSSCCValue = (Spinner) mView.findViewById(R.id.spin_sscc_value);
        // 出力初期化
        mSpinStartOutPower = (Spinner) mView.findViewById(R.id.spin_start_out_power);
        mSpinMinPower = (Spinner) mView.findViewById(R.id.spinMinPower);
        mSpinMaxPower = (Spinner) mView.findViewById(R.id.spinMaxPower);
        // All four power spinners, including the SSCC spinner found above, must be bound before
        // this call or initSpin would receive null spinners.
        this.setDataOutPower();
        // Ｑ値設定
        mSpinQValue = (Spinner) mView.findViewById(R.id.spin_q_value);
        // The Q value spinner does not depend on the reader model, so it always uses one fixed
        // array and default resource.
        this.initSpin(mSpinQValue, R.array.q_value, R.string.dft_value_shipment_q_value, "KEY_SHIPMENT_Q_VALUE");
        LogUtil.logOutput(getContext(), 2, "スピナー初期化処理終了");
    }

    // 設定値設定
    private void setInitValue() {
        LogUtil.logOutput(getContext(), 2, "初期値設定処理開始");
        // 検索種別初期化
        // デフォルト値取得
        boolean dftValueSearchType = getContext().getResources().getBoolean(R.bool.dft_value_search_type_shipping);
        // 検索種別
        boolean boolSearchType = Util.getBooleanSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_SEARCH_TYPE_SHIPPING", dftValueSearchType);
        mSwitchSearchType.setChecked(boolSearchType);
        // マスタ未登録判定初期設定
        this.mSwitchCheckItemMaster = (Switch) mView.findViewById(R.id.switch_check_item_master);
        boolean dftCheckItemMaster = getContext().getResources().getBoolean(R.bool.dft_value_shipment_check_item_master);
        boolean CheckItemMaster = Util.getBooleanSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_SHIPMENT_CHECK_ITEM_MASTER", dftCheckItemMaster);
        this.mSwitchCheckItemMaster.setChecked(CheckItemMaster);
        // SSCC企業コード
        String prefix = Util.getSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_SHIPMENT_COMPANY_PREFIX", "");
        mEdtCompanyPrefix.setText(prefix);
        LogUtil.logOutput(getContext(), 2, "初期値設定処理終了");
    }

    // 出力値初期化
    public void setDataOutPower() {
        // Returns early when the view has not been built, so a call before onCreateView does
        // nothing.
        if (mSpinStartOutPower == null) {
            return;
        }
        // Assumes the host activity is a SettingsActivity; its valueReadMode string picks which
        // power array the spinners offer.
        SettingsActivity activity = (SettingsActivity) getActivity();
        // 製品名
        switch (activity.valueReadMode) {
            // These three cases have no body and fall through into the next group, so all six
            // model strings share the out_power array.
            case "UF-3000-HL-S":
            case "UF-3000-HLQ-S":
            case "UF-2200-HLB-R":

            case "UF-3000-HR-S":
            case "UF-3000-HRQ-S":
            case "UF-2200-HRB-R":
                // Within every group each spinner keeps the same preference key; only the array
                // and the min/max default resources change. The start spinner uses the same
                // default resource in all groups, and the SSCC spinner reuses the minimum-power
                // default. A model string that matches no case leaves all four spinners unfilled
                // by this method.
                this.initSpin(mSpinStartOutPower, R.array.out_power, R.string.dft_value_shipment_out_power, "KEY_SHIPMENT_OUT_POWER");
                this.initSpin(mSpinMinPower, R.array.out_power, R.string.dft_value_shipment_min_out_power, "KEY_SHIPMENT_MIN_POWER");
                this.initSpin(mSpinMaxPower, R.array.out_power, R.string.dft_value_shipment_max_out_power, "KEY_SHIPMENT_MAX_POWER");
                this.initSpin(mSpinSSCCValue, R.array.out_power, R.string.dft_value_shipment_min_out_power, "KEY_SHIPMENT_SSCC_POWER");
                break;
            case "UF-2200-HM-R":
            case "UF-3000-HMQ-S":
            case "UF-2200-HMB-R":
                this.initSpin(mSpinStartOutPower, R.array.out_power_19, R.string.dft_value_shipment_out_power, "KEY_SHIPMENT_OUT_POWER");
                this.initSpin(mSpinMinPower, R.array.out_power_19, R.string.dft_value_shipment_min_out_power19, "KEY_SHIPMENT_MIN_POWER");
                this.initSpin(mSpinMaxPower, R.array.out_power_19, R.string.dft_value_shipment_max_out_power19, "KEY_SHIPMENT_MAX_POWER");
                this.initSpin(mSpinSSCCValue, R.array.out_power_19, R.string.dft_value_shipment_min_out_power19, "KEY_SHIPMENT_SSCC_POWER");
                break;
            case "UF-2200-HL-R":
            case "UF-2200-HR-R":
                this.initSpin(mSpinStartOutPower, R.array.out_power_26, R.string.dft_value_shipment_out_power, "KEY_SHIPMENT_OUT_POWER");
                this.initSpin(mSpinMinPower, R.array.out_power_26, R.string.dft_value_shipment_min_out_power26, "KEY_SHIPMENT_MIN_POWER");
                this.initSpin(mSpinMaxPower, R.array.out_power_26, R.string.dft_value_shipment_max_out_power26, "KEY_SHIPMENT_MAX_POWER");
                this.initSpin(mSpinSSCCValue, R.array.out_power_26, R.string.dft_value_shipment_min_out_power26, "KEY_SHIPMENT_SSCC_POWER");
                break;
            case "UF-3000-HM-S":
                this.initSpin(mSpinStartOutPower, R.array.out_power_21, R.string.dft_value_shipment_out_power, "KEY_SHIPMENT_OUT_POWER");
                this.initSpin(mSpinMinPower, R.array.out_power_21, R.string.dft_value_shipment_min_out_power21, "KEY_SHIPMENT_MIN_POWER");
                this.initSpin(mSpinMaxPower, R.array.out_power_21, R.string.dft_value_shipment_max_out_power21, "KEY_SHIPMENT_MAX_POWER");
                this.initSpin(mSpinSSCCValue, R.array.out_power_21, R.string.dft_value_shipment_min_out_power21, "KEY_SHIPMENT_SSCC_POWER");
                break;
        }
    }

    // 画面入力値チェック
    @Override
    public boolean checkValue() {
        // Without a built view there is nothing to validate, so the check passes.
        if (mSpinStartOutPower == null) {
            return true;
        }
        // Only the length is tested: an empty prefix passes, "12345" (length 5) fails, and
        // "123456" (length 6) passes.
        if ((this.mEdtCompanyPrefix.getText().toString().length() > 0)
                && (this.mEdtCompanyPrefix.getText().toString().length() < 6))
        {
            // The error is shown in a dialog and also logged at level 1 before false is returned.
            Util.showCustomAlertDialog(getContext(), getString(R.string.title_error), "エラーコード：943\n「SSCC企業コード」は設定範囲内の数値を入力してください\n確認コード：0-0", null, null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：943\n「SSCC企業コード」は設定範囲内の数値を入力してください\n確認コード：0-0");
            return false;
        }
        return true;
    }

    // 設定値保存処理
    @Override
    public void saveValue() {
        LogUtil.logOutput(getContext(), 2, "設定値保存処理開始");
        // A null mSwitchSearchType means the view was never inflated, so the preferences already
        // stored are left untouched.
        if ( mSwitchSearchType == null ){
            LogUtil.logOutput(getContext(), 2, "画面が未表示された場合、項目がnullになり、保存操作はしない");
            return;
        }
        // 検索種別
        boolean boolSearchType = mSwitchSearchType.isChecked();
        Util.setBooLeanSharedPreferences(this.getContext(), "SECTION_RFID",
                "KEY_SEARCH_TYPE_SHIPPING", boolSearchType);
        // マスタ未登録判定
        boolean CheckItemMaster = mSwitchCheckItemMaster.isChecked();
        Util.setBooLeanSharedPreferences(this.getContext(), "SECTION_RFID",
                "KEY_SHIPMENT_CHECK_ITEM_MASTER", CheckItemMaster);
        // 出力初期化
        String startOutPower = (String) mSpinStartOutPower.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_SHIPMENT_OUT_POWER", startOutPower);
        // 最小
        String minPower = (String) mSpinMinPower.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_SHIPMENT_MIN_POWER", minPower);
        // 最大
        String maxPower = (String) mSpinMaxPower.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_SHIPMENT_MAX_POWER", maxPower);
        // Ｑ値設定
        String q_value = (String) mSpinQValue.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_SHIPMENT_Q_VALUE", q_value);
        //　SSCC用アンテナ出力設定
        String sscc_value = (String) mSpinSSCCValue.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_SHIPMENT_SSCC_POWER", sscc_value);
        //　SSCC企業コード
        String prefix = mEdtCompanyPrefix.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_SHIPMENT_COMPANY_PREFIX", prefix);
        LogUtil.logOutput(getContext(), 2, "設定値保存処理終了");
    }
}
