/*
 * Edits handheld reader settings: read interval, frequency, volume, sound, vibration, RFID and
 * barcode trigger behavior, and device model, all stored in the "SECTION_RFID" preferences.
 * onCreateView inflates the layout, and initSpinner fills every spinner through initSpin except
 * frequency, whose choices depend on the model and are rebuilt by setDataSpinnerFrequency. The
 * chosen model is copied into the hosting SettingsActivity's valueReadMode, which both the
 * frequency list and checkValue read. Changing the model also tells several other settings pages
 * in the activity's adapter to refresh their output power choices. A test button plays the chosen
 * sound at the chosen volume, and saveValue writes everything back.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;

public class SettingHandyFragment extends SettingBaseFragment {

    /**
     * Every view field is null until onCreateView runs, and saveValue takes a null mSpinInterval
     * to mean the page was never shown.
     */
    protected Spinner mSpinInterval = null;
    protected Spinner mSpinFrequence = null;
    protected Spinner mSpinVolume = null;
    protected Spinner mSpinSound = null;
    protected Switch mSwitchVibration = null;
    protected Button mBtnTest = null;
    protected Spinner mSpinRfidTriggerMode = null;
    protected Spinner mSpinBarcodeTriggerMode = null;
    protected Spinner mSpinModel = null;
    /**
     * Holds the frequency choices for the current model; it starts empty and is replaced whenever
     * a recognized model is selected.
     */
    private List<String> listSpinFrequency = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logOutput(getContext(), 2, "onCreateView処理開始");

        mView = inflater.inflate(R.layout.settings_handy, container, false);

        this.initView(mView);

        LogUtil.logOutput(getContext(), 2, "onCreateView処理終了");
        return mView;
    }

    // 画面初期処理
    private void initView(View view) {
        LogUtil.logOutput(getContext(), 2, "画面初期処理開始");

        // スピナー初期化
        this.initSpinner();

        // テスト再生ボタン取得
        mBtnTest = view.findViewById(R.id.btn_test_sound);
        // If the layout has no test button, no test playback is wired.
        if (mBtnTest != null) {
            mBtnTest.setOnClickListener(v -> {
                LogUtil.logOutput(getContext(), 2, "テスト再生ボタンクリック");

                try {
                    // Sound entries start at one, so sound "1" maps to index 0, which is
                    // readsound1.
                    int iSound = Integer.parseInt((String) mSpinSound.getSelectedItem()) - 1;
                    int[] iSoundID = {
                            R.raw.readsound1, R.raw.readsound2, R.raw.readsound3, R.raw.readsound4,
                            R.raw.readsound5, R.raw.readsound6, R.raw.readsound7, R.raw.readsound8,
                            R.raw.readsound9, R.raw.readsound10
                    };
                    // Volume entries are divided by 5 to get the playback volume, so "3" gives
                    // 0.6f.
                    float fVolume = Integer.parseInt((String) mSpinVolume.getSelectedItem()) / (float) 5;
                    ((SettingsActivity) getActivity()).mSoundUtil.play(iSoundID[iSound], fVolume, false);
                } catch (Exception ex) {
                    // Any failure, such as an entry that is not a number or a sound number outside
                    // 1 to 10, is only printed, and playback is skipped.
                    ex.printStackTrace();
                }
            });
        }

        // 設定値を取得して表示
        this.setInitValue();

        LogUtil.logOutput(getContext(), 2, "画面初期処理終了");
    }

    private void initSpinner() {
        LogUtil.logOutput(getContext(), 2, "スピナー初期化処理開始");

        // 間隔(RFID)
        //スピナーの値を取得
        Spinner spinnerInterval = mView.findViewById(R.id.spin_interval);
        mSpinInterval = spinnerInterval;
        initSpin(mSpinInterval, R.array.interval, R.string.dft_value_interval, "KEY_INTERVAL");

        // 周波数
        //スピナーの値を取得
        Spinner spin_frequence = mView.findViewById(R.id.spin_frequence);
        // Frequency does not go through initSpin, because its adapter depends on the model;
        // setDataSpinnerFrequency builds it further down.
        mSpinFrequence = spin_frequence;

        // 音量
        Spinner spin_volume = mView.findViewById(R.id.spin_volume);
        mSpinVolume = spin_volume;
        initSpin(mSpinVolume, R.array.volume, R.string.dft_value_volume, "KEY_VOLUME");

        // サウンド
        Spinner spin_sound = mView.findViewById(R.id.spin_sound);
        mSpinSound = spin_sound;
        initSpin(mSpinSound, R.array.sound, R.string.dft_value_sound, "KEY_SOUND");

        // RFIDトリガーボタン動作
        Spinner spin_rfid_trigger = mView.findViewById(R.id.spin_rfid_trigger_mode);
        mSpinRfidTriggerMode = spin_rfid_trigger;
        // The RFID and barcode trigger spinners share the trigger_mode entries but have separate
        // defaults and separate preference keys.
        initSpin(mSpinRfidTriggerMode, R.array.trigger_mode,
                R.string.dft_value_rfid_trigger_mode, "KEY_RFID_TRIGGER_MODE");

        // バーコードトリガーボタン動作
        mSpinBarcodeTriggerMode = mView.findViewById(R.id.spin_barcode_trigger_mode);
        initSpin(mSpinBarcodeTriggerMode, R.array.trigger_mode,
                R.string.dft_value_barcode_trigger_mode, "KEY_BARCODE_TRIGGER_MODE");

        // モデル選択
        Spinner spin_model = mView.findViewById(R.id.spin_model_choice);
        mSpinModel = spin_model;
        ((SettingsActivity) getActivity()).valueReadMode = (String) mSpinModel.getSelectedItem();
        initSpin(mSpinModel, R.array.model, R.string.dft_value_model, "KEY_DEVICE_NAME");

        // 周波数初期化
        setDataSpinnerFrequency();

        // モデル変更時に周波数と出力の選択肢を更新
        mSpinModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // This listener takes the place of the one initSpin set on the model spinner.
            @Override
            public void onItemSelected(AdapterView<?> spinner2, View view, int i, long l) {
                ((SettingsActivity) getActivity()).valueReadMode = (String) mSpinModel.getSelectedItem();
                // Rebuilds the frequency choices for the new model and reselects the stored
                // frequency. Then the pages at adapter positions 3 to 8 refresh their output power
                // choices, and the search page also refreshes its end power. The casts require
                // each of those positions to hold exactly the fragment type named.
                setDataSpinnerFrequency();

                ((SettingInventoryFragment) ((SettingsActivity) getActivity()).mAdapter.getItem(3)).setDataOutPower();
                ((SettingInventoryFragment2) ((SettingsActivity) getActivity()).mAdapter.getItem(4)).setDataOutPower();
                ((SettingSearchFragment) ((SettingsActivity) getActivity()).mAdapter.getItem(8)).setDataOutPower();
                ((SettingSearchFragment) ((SettingsActivity) getActivity()).mAdapter.getItem(8)).setDataOutPowerEnd();
                ((SettingShippingFragment) ((SettingsActivity) getActivity()).mAdapter.getItem(6)).setDataOutPower();
                ((SettingWritingWorkFragment) ((SettingsActivity) getActivity()).mAdapter.getItem(7)).setDataOutPower();
                ((SettingArrivalFragment) ((SettingsActivity) getActivity()).mAdapter.getItem(5)).setDataOutPower();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        LogUtil.logOutput(getContext(), 2, "スピナー初期化処理終了");
    }

    private void setDataSpinnerFrequency() {
        // Model names fall into three groups, which use frequency_4, frequency_6 or frequency. Any
        // other name keeps the previous list, which is the empty starting list if none was set
        // yet.
        switch (((SettingsActivity) getActivity()).valueReadMode) {
            case "UF-3000-HRQ-S":
            case "UF-3000-HR-S":
            case "UF-2200-HR-R":
            case "UF-2200-HRB-R":
                listSpinFrequency = Arrays.asList(getResources().getStringArray(R.array.frequency_4));
                break;

            case "UF-3000-HLQ-S":
            case "UF-3000-HL-S":
            case "UF-2200-HL-R":
            case "UF-2200-HLB-R":
                listSpinFrequency = Arrays.asList(getResources().getStringArray(R.array.frequency_6));
                break;

            case "UF-3000-HMQ-S":
            case "UF-3000-HM-S":
            case "UF-2200-HM-R":
            case "UF-2200-HMB-R":
                listSpinFrequency = Arrays.asList(getResources().getStringArray(R.array.frequency));
                break;

            default:
                break;
        }
        // A plain ArrayAdapter is built anew on every call rather than a SpinnerArrayAdapter, and
        // no selection listener is attached to the frequency spinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, listSpinFrequency);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinFrequence.setAdapter(adapter);
        // indexOf returns -1 when the stored frequency is not in the new list, for example after
        // switching to a model with fewer choices, and then the last choice is selected.
        int iFreq = listSpinFrequency.indexOf(Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_FREQUENCY", getString(R.string.dft_value_frequency)));
        mSpinFrequence.setSelection(iFreq >= 0 ? iFreq : listSpinFrequency.size() - 1);
    }

    @Override
    public boolean checkValue() {
        // A null spinner means the page was never built, so there is nothing to check and the
        // check passes.
        if (mSpinFrequence == null) {
            return true;
        }

        boolean isCheck = true;
        int CHECK_MODEL = -1;

        // frequency_value is indexed by the spinner's selected position in whichever frequency
        // list is showing.
        int[] selectValue = getResources().getIntArray(R.array.frequency_value);
        // Each recognized model gets a code from 0 to 11. Only codes 0 to 7 are range-checked
        // below, and unrecognized models get -1 and pass.
        switch (((SettingsActivity) getActivity()).valueReadMode) {
            case "UF-3000-HRQ-S":
                CHECK_MODEL = 2;
                break;
            case "UF-2200-HR-R":
                CHECK_MODEL = 1;
                break;
            case "UF-2200-HRB-R":
                CHECK_MODEL = 0;
                break;
            case "UF-3000-HR-S":
                CHECK_MODEL = 3;
                break;
            case "UF-3000-HLQ-S":
                CHECK_MODEL = 6;
                break;
            case "UF-2200-HL-R":
                CHECK_MODEL = 5;
                break;
            case "UF-2200-HLB-R":
                CHECK_MODEL = 4;
                break;
            case "UF-3000-HL-S":
                CHECK_MODEL = 7;
                break;
            case "UF-3000-HMQ-S":
                CHECK_MODEL = 10;
                break;
            case "UF-2200-HM-R":
                CHECK_MODEL = 9;
                break;
            case "UF-2200-HMB-R":
                CHECK_MODEL = 8;
                break;
            case "UF-3000-HM-S":
                CHECK_MODEL = 11;
                break;
            default:
                CHECK_MODEL = -1;
                break;
        }

        switch (CHECK_MODEL) {
            // Codes 0 to 3 accept values up to 4, so a selected value of 5 fails the check.
            case 3:
            case 2:
            case 1:
            case 0:
                // 0-4
                if (selectValue[mSpinFrequence.getSelectedItemPosition()] <= 4) {
                } else {
                    isCheck = false;
                }
                break;
            // Codes 4 to 7 accept values up to 6, or exactly 1001. Codes 8 to 11 fall through to
            // default and are not checked.
            case 4:
            case 5:
            case 6:
            case 7:
                // 0-6
                if (selectValue[mSpinFrequence.getSelectedItemPosition()] <= 6
                        || selectValue[mSpinFrequence.getSelectedItemPosition()] == 1001) {
                } else {
                    isCheck = false;
                }
                break;
            default:
                break;
        }

        if (!isCheck) {
            // On failure an error dialog is shown and the message is logged at level 1, not the
            // level 2 used for the progress logs.
            String mesTitle = getString(R.string.title_error);
            String mesContent = "エラーコード：943\n周波数値は設定範囲内の値を選択してください。\n確認コード：0-0";
            Util.showCustomAlertDialog(getContext(), mesTitle, mesContent, null, null);
            LogUtil.logOutput(getContext(), 1, mesContent);
        }

        return isCheck;
    }

    // 設定値をセット
    private void setInitValue() {
        LogUtil.logOutput(getContext(), 2, "初期値設定処理開始");

        // バイブレーション有効
        mSwitchVibration = mView.findViewById(R.id.switch_vibration);
        // The vibration default comes from a boolean resource and is used only when nothing is
        // stored under KEY_VIBRATION.
        boolean bDftVal = getContext().getResources().getBoolean(R.bool.dft_value_vibration);
        boolean bRet = Util.getBooleanSharedPreferences(getContext(), "SECTION_RFID", "KEY_VIBRATION", bDftVal);
        mSwitchVibration.setChecked(bRet);

        LogUtil.logOutput(getContext(), 2, "初期値設定処理終了");
    }

    @Override
    public void saveValue() {
        String sVal;
        boolean bChecked;

        LogUtil.logOutput(getContext(), 2, "設定値保存処理開始");

        // nullチェック
        if (mSpinInterval == null) {
            // Only mSpinInterval is checked, because every view field is bound during the same
            // onCreateView, so the others are set whenever it is.
            LogUtil.logOutput(getContext(), 2,
                    "画面が未表示された場合、項目がnullになり、保存操作はしない");
            return;
        }

        // 間隔(RFID)
        sVal = (String) mSpinInterval.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_INTERVAL", sVal);
        // 周波数
        sVal = (String) mSpinFrequence.getSelectedItem();
        // Frequency is saved as the displayed entry text, the same form that
        // setDataSpinnerFrequency later looks up with indexOf.
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_FREQUENCY", sVal);
        // 音量
        sVal = (String) mSpinVolume.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_VOLUME", sVal);
        // サウンド
        sVal = (String) mSpinSound.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_SOUND", sVal);
        // バイブレーション有効
        bChecked = mSwitchVibration.isChecked();
        Util.setBooLeanSharedPreferences(getContext(), "SECTION_RFID", "KEY_VIBRATION", bChecked);

        // RFIDトリガー動作
        sVal = (String) mSpinRfidTriggerMode.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_RFID_TRIGGER_MODE", sVal);
        // バーコードトリガー動作
        sVal = (String) mSpinBarcodeTriggerMode.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_BARCODE_TRIGGER_MODE", sVal);

        // モデル選択
        sVal = (String) mSpinModel.getSelectedItem();
        ((SettingsActivity) getActivity()).valueReadMode = (String) mSpinModel.getSelectedItem();
        // Saving also refreshes valueReadMode from the model spinner, so later reads through the
        // activity see the saved model.
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_DEVICE_NAME", sVal);

        LogUtil.logOutput(getContext(), 2, "設定値保存処理終了");
    }
}
