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

/**
 * Settings page for inventory reading. Every value is read from and written to the "SECTION_RFID"
 * preference section. The view fields stay null until onCreateView runs, and checkValue and
 * saveValue treat a null mSpinOutPower as "page never shown".
 */
public class SettingInventoryFragment extends SettingBaseFragment {
    /*Form information class*/
    protected Spinner mSpinOutPower = null;      //"Output power"Spinner
    protected Spinner mSpinQValue = null;        //"Q value"Spinner
    protected Switch mSwitchCheckItemMaster = null;  //"Check against product master"Switch
    protected Switch mSwitchMixRfidBarcode = null;   //"Mix RFID and bar code"Switch
    protected Switch mSwitchAutoSelectsw = null;   //"Auto select"ON/OFF Switch
    protected EditText mEdtCheckJancode = null;  //"Check JAN code"EditText
    protected EditText mEdtSoldChackBit = null;  //"Sold check bit"EditText
    protected EditText mEdtAutoSelectLine = null;  //"Auto select line"EditText

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.logOutput(getContext(), 2, "onCreateView開始");

        // mView must be set before initView, because initSpinner and setInitValue look up their
        // views through mView rather than the passed view.
        mView = inflater.inflate(R.layout.settings_inventory, container, false);
        initView(mView);

        LogUtil.logOutput(getContext(), 2,"onCreateView終了");

        return mView;
    }

    /*
     *Screen initialization processing
     *
     * @return nothing
     */
    private void initView(View view) {
        LogUtil.logOutput(getContext(), 2, "画面初期処理開始");

        //Initialization processing of items of spinner
        initSpinner();
        //Initial value setting processing
        setInitValue();

        LogUtil.logOutput(getContext(), 2, "画面初期処理終了");
    }

    /**
     *Item initialization process of spinner
     *
     * @return nothing
     */
    private void initSpinner() {
        LogUtil.logOutput(getContext(), 2, "スピナー初期化処理開始");

        //Spinner initialization of "Output power"
        mSpinOutPower = (Spinner)mView.findViewById(R.id.spin_out_power);
        // mSpinOutPower must be assigned first, otherwise setDataOutPower returns at its null
        // guard and the spinner gets no choices.
        setDataOutPower();

        //Spinner initialization of "Q value"
        mSpinQValue = (Spinner)mView.findViewById(R.id.spin_q_value);
        initSpin(mSpinQValue, R.array.q_value, R.string.dft_value_inventory_q_value,
                        "KEY_INVENORY_Q_VALUE");

        LogUtil.logOutput(getContext(), 2, "スピナー初期化処理終了");
    }

    //Sets the output power choices according to the selected reader model
    public void setDataOutPower() {
        if(mSpinOutPower == null) {return;}
        // The host activity must be a SettingsActivity and valueReadMode must be non-null, because
        // a switch on a null String throws NullPointerException.
        switch (((SettingsActivity) getActivity()).valueReadMode) {
            // This model shares the out_power list with the later group but starts from the _new
            // default string.
            case "UF-3000-HL-S":
                initSpin(mSpinOutPower, R.array.out_power,
                        R.string.dft_value_inventory_out_power_new, "KEY_INVENORY_OUT_POWER");
                break;
            case "UF-3000-HM-S":
                initSpin(mSpinOutPower, R.array.out_power_21,
                        R.string.dft_value_inventory_out_power, "KEY_INVENORY_OUT_POWER");
                break;
            case "UF-3000-HMQ-S":
            case "UF-2200-HM-R":
            case "UF-2200-HMB-R":
                initSpin(mSpinOutPower, R.array.out_power_19,
                        R.string.dft_value_inventory_out_power, "KEY_INVENORY_OUT_POWER");
                break;
            case "UF-3000-HLQ-S":
            case "UF-3000-HRQ-S":
            case "UF-2200-HLB-R":
            case "UF-2200-HRB-R":
            case "UF-3000-HR-S":
                initSpin(mSpinOutPower, R.array.out_power,
                        R.string.dft_value_inventory_out_power, "KEY_INVENORY_OUT_POWER");
                break;
            case "UF-2200-HL-R":
            case "UF-2200-HR-R":
                initSpin(mSpinOutPower, R.array.out_power_26,
                        R.string.dft_value_inventory_out_power, "KEY_INVENORY_OUT_POWER");
                break;
            // An unlisted model leaves the spinner without choices, so saveValue would read a null
            // selection.
            default:
                break;
        }
    }
    /**
     *Initial value setting process
     *
     * @return nothing
     */
    private void setInitValue() {
        LogUtil.logOutput(getContext(), 2, "初期値設定処理開始");

        //Form instance acquisition and value setting of "Check against product master"Switch
        mSwitchCheckItemMaster = (Switch)mView.findViewById(R.id.switch_check_item_master);
        // The resource default applies only when no value is stored yet.
        boolean wkDftSwitchCheckItemMaster =
                    getContext().getResources().
                            getBoolean(R.bool.dft_value_inventory_check_item_master);
        // The stored flag has the inverse sense of the switch, and the resource default is in the
        // stored sense. A default of true therefore shows the switch OFF. saveValue negates the
        // switch state to keep this pairing.
        boolean wkSwitchCheckItemMaster =
                    Util.getBooleanSharedPreferences(getContext(),
                            "SECTION_RFID",
                            "KEY_INVENORY_CHECK_ITEM_MASTER",
                            wkDftSwitchCheckItemMaster);
        //The stored value is the inverse of the switch state
        mSwitchCheckItemMaster.setChecked(!wkSwitchCheckItemMaster);

        //Form instance acquisition and value setting of "Mix RFID and bar code"Switch
        mSwitchMixRfidBarcode = (Switch)mView.findViewById(R.id.switch_mix_rfid_barcode);
        boolean wkDftSwitchMixRfidBarcode =
                getContext().getResources().
                        getBoolean(R.bool.dft_value_inventory_mix_rfid_barcode);
        boolean wkSwitchMixRfidBarcode =
                Util.getBooleanSharedPreferences(getContext(),
                        "SECTION_RFID",
                        "KEY_INVENORY_MIX_RFID_BARCODE",
                        wkDftSwitchMixRfidBarcode);
        mSwitchMixRfidBarcode.setChecked(wkSwitchMixRfidBarcode);

        //Form instance acquisition and ON/OFF setting of "Auto select"Switch
        mSwitchAutoSelectsw = (Switch)mView.findViewById(R.id.switch_auto_select_sw);
        // There is no resource default here, so a missing key means the switch is OFF. This key
        // has no KEY_ prefix, unlike the two switches above.
        boolean wkswitchactivity =
                Util.getBooleanSharedPreferences(getContext(),
                        "SECTION_RFID",
                        "INVENTORY_CONFIG_ITEM_AUTO_SELECT",
                        false);
        mSwitchAutoSelectsw.setChecked(wkswitchactivity);

        //Form instance acquisition and value setting of "Check JAN code"EditText
        mEdtCheckJancode = (EditText)mView.findViewById(R.id.edt_check_jancode);
        // An empty string is shown when no JAN code is stored.
        String wkEdtCheckJancode = Util.getSharedPreferences(getContext(),
                "SECTION_RFID",
                "INVENTORY_CONFIG_ITEM_CHECK_JANCODE",
                "");
        mEdtCheckJancode.setText(wkEdtCheckJancode);

        //Form instance acquisition and value setting of "Sold check bit"EditText
        mEdtSoldChackBit = (EditText)mView.findViewById(R.id.edt_sold_check_bit);
        String wkProductSold = Util.getSharedPreferences(getContext(),
                "SECTION_RFID",
                "INVENTORY_CONFIG_ITEM_SOLD_CHECK_BIT",
                "");
        mEdtSoldChackBit.setText(wkProductSold);

        //Form instance acquisition and value setting of "Auto select line"EditText
        mEdtAutoSelectLine = (EditText) mView.findViewById(R.id.edt_auto_select_line);
        // Shown as "8" when nothing is stored. The text is saved back as typed, with no numeric
        // check.
        String wkAutoSelectLine = Util.getSharedPreferences(getContext(),
                "SECTION_RFID",
                "INVENTORY_CONFIG_ITEM_AUTO_SELECT_LINE",
                "8");
        mEdtAutoSelectLine.setText(wkAutoSelectLine);

        LogUtil.logOutput(getContext(), 2, "初期値設定処理終了");
    }

    /**
     *Check processing of each item
     *"Mix RFID and bar code" is only allowed for models with a bar code reader
     *
     * @return "true": OK "false": Error
     */
    @Override
    public boolean checkValue() {

        //Confirm if the screen is displayed
        //If the screen has not been shown, the items are null and nothing is checked
        if(mSpinOutPower == null) {
            LogUtil.logOutput(getContext(), 2,
                    "画面が未表示された場合、項目がnullになり、保存操作はしない");
            // Returning true lets an unshown page pass validation without touching any field.
            return true;
        }
        //Normal value
        boolean retBoolean = true;

        /*Check of "Mix RFID and bar code"*/
        if(mSwitchMixRfidBarcode.isChecked()) {
            // Mixing is allowed only for the six models listed here. Any other model, including
            // one handled by setDataOutPower, fails with error 912. The edit texts are not
            // validated at all.
            if (!((SettingsActivity)getActivity()).valueReadMode.equals("UF-2200-HRB-R")
                    && !((SettingsActivity)getActivity()).valueReadMode.equals("UF-2200-HMB-R")
                    && !((SettingsActivity)getActivity()).valueReadMode.equals("UF-2200-HLB-R")
                    && !((SettingsActivity)getActivity()).valueReadMode.equals("UF-3000-HRQ-S")
                    && !((SettingsActivity)getActivity()).valueReadMode.equals("UF-3000-HLQ-S")
                    && !((SettingsActivity)getActivity()).valueReadMode.equals("UF-3000-HMQ-S")){
                /* Error processing */
                //Error dialog display
                Util.showCustomAlertDialog(getContext(),
                        getString(R.string.title_error),                            //title
                        "エラーコード：912\n" +
                        "バーコードリーダーが付いた機種が選択されていないため、BC棚卸はできません。",        //Error code and message
                        null,
                        null);
                // Level 1 logs the same error text the dialog shows.
                LogUtil.logOutput(getContext(), 1, "エラーコード：912\n" +
                        "バーコードリーダーが付いた機種が選択されていないため、BC棚卸はできません。");

                //Unusual Value
                retBoolean = false;
            }
        }
        // The result is false only when the mix switch is ON for a model outside the list above.
        return retBoolean;
    }

    /**
     *Setting value storage processing of each item
     * storage processing of "Output power" and "Q value"
     * storage processing of "Check JAN code", "Sold check bit" and "Auto select line"
     * storage processing of "Check against product master", "Auto select" and "Mix RFID and bar code"
     *
     * @return nothing
     */
    @Override
    public void saveValue() {
        LogUtil.logOutput(getContext(), 2, "設定値保存処理開始");

        //Confirm if the screen is displayed
        //If the screen has not been shown, the items are null and nothing is saved
        if(mSpinOutPower == null) {
            LogUtil.logOutput(getContext(), 2,
                    "画面が未表示された場合、項目がnullになり、保存操作はしない");
            // Returning here leaves every stored value unchanged.
            return;
        }

        String strSelectedItem;

        /*"Output power"*/
        strSelectedItem = (String)mSpinOutPower.getSelectedItem();
        // The cast assumes the spinner adapter holds Strings. A spinner with no choices yields
        // null here.
        Util.setSharedPreferences(getContext(),
                "SECTION_RFID",
                "KEY_INVENORY_OUT_POWER",
                strSelectedItem);

        /*"Q value"*/
        strSelectedItem = (String)mSpinQValue.getSelectedItem();
        Util.setSharedPreferences(getContext(),
                "SECTION_RFID",
                "KEY_INVENORY_Q_VALUE",
                strSelectedItem);

        /*"Check JAN code"*/
        String wkEdtValue = mEdtCheckJancode.getText().toString();
        Util.setSharedPreferences(getContext(),
                "SECTION_RFID",
                "INVENTORY_CONFIG_ITEM_CHECK_JANCODE",
                wkEdtValue);

        /*"Sold check bit"*/
        wkEdtValue = mEdtSoldChackBit.getText().toString();
        Util.setSharedPreferences(getContext(),
                "SECTION_RFID",
                "INVENTORY_CONFIG_ITEM_SOLD_CHECK_BIT",
                wkEdtValue);

        /*"Auto select line"*/
        wkEdtValue = mEdtAutoSelectLine.getText().toString();
        Util.setSharedPreferences(getContext(),
                "SECTION_RFID",
                "INVENTORY_CONFIG_ITEM_AUTO_SELECT_LINE",
                wkEdtValue);

        /*- Switch "Check against product master" -*/
        boolean blnSwitchFlg;
        //ON=false, OFF=true
        blnSwitchFlg = mSwitchCheckItemMaster.isChecked();
        // The negation mirrors setInitValue, so switch ON is stored as false. Dropping either
        // negation flips the setting on every save.
        Util.setBooLeanSharedPreferences(getContext(),
                "SECTION_RFID",
                "KEY_INVENORY_CHECK_ITEM_MASTER",
                !blnSwitchFlg);

        /*- Switch "Auto select" -*/
        blnSwitchFlg = mSwitchAutoSelectsw.isChecked();
        // Unlike "Check against product master", this flag is stored in the same sense as the
        // switch.
        Util.setBooLeanSharedPreferences(getContext(),
                "SECTION_RFID",
                "INVENTORY_CONFIG_ITEM_AUTO_SELECT",
                blnSwitchFlg);

        /*- Switch "Mix RFID and bar code" -*/
        //ON=true, OFF=false
        blnSwitchFlg = mSwitchMixRfidBarcode.isChecked();
        Util.setBooLeanSharedPreferences(getContext(),
                "SECTION_RFID",
                "KEY_INVENORY_MIX_RFID_BARCODE",
                blnSwitchFlg);
        LogUtil.logOutput(getContext(), 2, "設定値保存処理終了");
    }
}
