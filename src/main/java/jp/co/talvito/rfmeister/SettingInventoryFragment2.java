package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;

/**
 * Second inventory settings page: session, packing threshold percent, and output power and Q value
 * for read data and for simple inventory. Fields are null until onCreateView, and saveValue uses a
 * null mSpinSession as "page never shown".
 */
public class SettingInventoryFragment2 extends SettingBaseFragment {
    /*Form information class*/
    protected Spinner mSpinSession = null;            //"Session"Spinner
    protected EditText mEdtPercent = null;            //"%"EditText
    protected Spinner mSpinOutPowerReding = null;      //"Output power" Spinner (read data)
    protected Spinner mSpinQValueReding = null;        //"Q value" Spinner (read data)
    protected Spinner mSpinOutPowerInventorySimple = null;      //"Output power" Spinner (simple inventory)
    protected Spinner mSpinQValueInventorySimple = null;        //"Q value" Spinner (simple inventory)

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        LogUtil.logOutput(getContext(), 2, "onCreateView開始");

        // mView must be set before initView, because initSpinner takes the view but looks up every
        // spinner through mView.
        mView = inflater.inflate(R.layout.settings_inventory2, container, false);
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
        initSpinner(view);

        //Initial value setting processing
        setInitValue();

        LogUtil.logOutput(getContext(), 2, "画面初期処理終了");
    }

    /**
     *Item initialization process of spinner
     *
     * @return nothing
     */
    private void initSpinner(View view) {
        LogUtil.logOutput(getContext(), 2, "スピナー初期化処理開始");

        //Spinner initialization of "Session"
        mSpinSession = (Spinner) mView.findViewById(R.id.spin_session);
        initSpin(mSpinSession, R.array.session_value,
                R.string.dft_value_inventory_session, "KEY_INVENTORY_DIFF_SESSION_VALUE");

        //Spinner initialization of "Output power" and "Q value" for reading data
        mSpinOutPowerReding = (Spinner) mView.findViewById(R.id.spin_out_power_reading);
        // Seeds the read-data spinner with the out_power list. setDataOutPower below replaces it
        // for every listed model. For an unlisted model, this list stays while the
        // simple-inventory spinner remains empty.
        initSpin(mSpinOutPowerReding, R.array.out_power, R.string.dft_value_inventory_out_power,
                "KEY_READ_DATA_OUT_POWER");

        mSpinQValueReding = (Spinner) mView.findViewById(R.id.spin_q_value_reading);
        initSpin(mSpinQValueReding, R.array.q_value, R.string.dft_value_inventory_q_value,
                "KEY_READ_DATA_Q_VALUE");

        //Spinner initialization of "Output power" and "Q value" for simple inventory
        mSpinOutPowerInventorySimple = (Spinner) mView.findViewById(R.id.spin_out_power_inventory_simple);
        // Must run after both output power spinners are assigned. The guard checks only
        // mSpinOutPowerReding, so an earlier call would pass a null spinner to initSpin.
        setDataOutPower();

        mSpinQValueInventorySimple = (Spinner) mView.findViewById(R.id.spin_q_value_inventory_simple);
        initSpin(mSpinQValueInventorySimple, R.array.q_value, R.string.dft_value_inventory_q_value,
                "INVENTORY_SIMPLE_Q_VALUE");

        LogUtil.logOutput(getContext(), 2, "スピナー初期化処理終了");
    }
    //Sets the output power choices according to the selected reader model
    public void setDataOutPower() {
        // Only the read-data spinner is checked. The simple-inventory spinner is assigned in the
        // same initSpinner call just before this method runs.
        if(mSpinOutPowerReding == null) {return;}
        // The host activity must be a SettingsActivity and valueReadMode must be non-null, because
        // a switch on a null String throws NullPointerException.
        switch (((SettingsActivity) getActivity()).valueReadMode) {
            // Both spinners always get the same list and default. Only their preference keys
            // differ.
            case "UF-3000-HL-S":
                initSpin(mSpinOutPowerReding, R.array.out_power,
                        R.string.dft_value_inventory_out_power_new, "KEY_READ_DATA_OUT_POWER");
                initSpin(mSpinOutPowerInventorySimple, R.array.out_power,
                        R.string.dft_value_inventory_out_power_new, "INVENTORY_SIMPLE_OUT_POWER");
                break;
            case "UF-3000-HM-S":
                initSpin(mSpinOutPowerReding, R.array.out_power_21,
                        R.string.dft_value_inventory_out_power, "KEY_READ_DATA_OUT_POWER");
                initSpin(mSpinOutPowerInventorySimple, R.array.out_power_21,
                        R.string.dft_value_inventory_out_power, "INVENTORY_SIMPLE_OUT_POWER");
                break;
            case "UF-3000-HMQ-S":
            case "UF-2200-HM-R":
            case "UF-2200-HMB-R":
                initSpin(mSpinOutPowerReding, R.array.out_power_19,
                        R.string.dft_value_inventory_out_power, "KEY_READ_DATA_OUT_POWER");
                initSpin(mSpinOutPowerInventorySimple, R.array.out_power_19,
                        R.string.dft_value_inventory_out_power, "INVENTORY_SIMPLE_OUT_POWER");
                break;
            case "UF-3000-HLQ-S":
            case "UF-3000-HRQ-S":
            case "UF-2200-HLB-R":
            case "UF-2200-HRB-R":
            case "UF-3000-HR-S":
                initSpin(mSpinOutPowerReding, R.array.out_power,
                        R.string.dft_value_inventory_out_power, "KEY_READ_DATA_OUT_POWER");
                initSpin(mSpinOutPowerInventorySimple, R.array.out_power,
                        R.string.dft_value_inventory_out_power, "INVENTORY_SIMPLE_OUT_POWER");
                break;
            case "UF-2200-HL-R":
            case "UF-2200-HR-R":
                initSpin(mSpinOutPowerReding, R.array.out_power_26,
                        R.string.dft_value_inventory_out_power, "KEY_READ_DATA_OUT_POWER");
                initSpin(mSpinOutPowerInventorySimple, R.array.out_power_26,
                        R.string.dft_value_inventory_out_power, "INVENTORY_SIMPLE_OUT_POWER");
                break;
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

        //Form instance acquisition and value setting of "%"EditText
        mEdtPercent = (EditText) mView.findViewById(R.id.edt_percent);
        // Shown as "80" when no threshold is stored. The text is saved back unchanged, with no
        // range or numeric check.
        String wkEdtPercent = Util.getSharedPreferences(getContext(),
                "SECTION_RFID",
                "INVENTORY_CONFIG_ITEM_RFID_PACKINGTHRESHOLD",
                "80");
        mEdtPercent.setText(wkEdtPercent);

        LogUtil.logOutput(getContext(), 2, "初期値設定処理終了");
    }

    /**
     *Storage process of setting value of each item
     * storage processing of "Session" and "%"
     * storage processing of "Output power" and "Q value" for reading data
     * storage processing of "Output power" and "Q value" for simple inventory
     *
     * @return nothing
     */
    @Override
    public void saveValue(){
        //Confirm if the screen is displayed.
        //If the screen has not been shown, the items are null and nothing is saved
        if(mSpinSession == null) {
            LogUtil.logOutput(getContext(), 2,
                    "画面が未表示された場合、項目がnullになり、保存操作はしない");
            // Returning here leaves every stored value unchanged. Logging starts only after this
            // check.
            return;
        }

        LogUtil.logOutput(getContext(), 2,"設定値保存処理開始");

        String strSelectedItem;

        /*Session*/
        strSelectedItem = (String) mSpinSession.getSelectedItem();
        Util.setSharedPreferences(getContext(),
                "SECTION_RFID",
                "KEY_INVENTORY_DIFF_SESSION_VALUE",
                strSelectedItem);

        /*%EditText*/
        String wkEdtPercent = mEdtPercent.getText().toString();
        Util.setSharedPreferences(getContext(),
                "SECTION_RFID",
                "INVENTORY_CONFIG_ITEM_RFID_PACKINGTHRESHOLD",
                wkEdtPercent);

        /*Output power (read data)*/
        strSelectedItem = (String) mSpinOutPowerReding.getSelectedItem();
        // The read-data value is stored under a key separate from the first page's output power,
        // so each keeps its own setting.
        Util.setSharedPreferences(getContext(),
                "SECTION_RFID",
                "KEY_READ_DATA_OUT_POWER",
                strSelectedItem);

        /*Q value (read data)*/
        strSelectedItem = (String) mSpinQValueReding.getSelectedItem();
        Util.setSharedPreferences(getContext(),
                "SECTION_RFID",
                "KEY_READ_DATA_Q_VALUE",
                strSelectedItem);

        /*Output power (simple inventory)*/
        strSelectedItem = (String) mSpinOutPowerInventorySimple.getSelectedItem();
        // For an unlisted model this spinner has no choices, so null is passed to the preference
        // store.
        Util.setSharedPreferences(getContext(),
                "SECTION_RFID",
                "INVENTORY_SIMPLE_OUT_POWER",
                strSelectedItem);

        /*Q value (simple inventory)*/
        strSelectedItem = (String) mSpinQValueInventorySimple.getSelectedItem();
        Util.setSharedPreferences(getContext(),
                "SECTION_RFID",
                "INVENTORY_SIMPLE_Q_VALUE",
                strSelectedItem);

        LogUtil.logOutput(getContext(), 2, "設定値保存処理終了");
    }
}
