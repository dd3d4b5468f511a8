/*
 * Provides the shared spinner handling for settings pages. A subclass inflates its layout into
 * mView and then calls initSpin once per spinner. initSpin attaches a SpinnerArrayAdapter built
 * from a string-array resource, adds a listener that records each selection in that adapter, and
 * selects the value stored in the "SECTION_RFID" preferences. Subclasses must implement saveValue
 * and may override checkValue, which here accepts everything.
 */
package jp.co.talvito.rfmeister;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import jp.co.talvito.rfmeister.adapter.SpinnerArrayAdapter;
import jp.co.talvito.rfmeister.common.Util;

public abstract class SettingBaseFragment extends Fragment {

    /**
     * Root view inflated by the subclass; it stays null until that subclass's onCreateView has
     * run.
     */
    protected View mView = null;

    //スピナー生成
    protected void makeSpinner(Spinner objSpinner, int iSpnItem) {
        SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(
                getContext(), R.layout.spinner_item, iSpnItem, R.layout.spinner_dropdown_item, R.color.colorSpinnerDropListSelected);
        objSpinner.setAdapter(adapter);
    }

    //スピナーリスナー設定
    protected void setSpinnerLisener(Spinner objSpinner) {
        objSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0,
                                       View arg1,
                                       int arg2, long arg3) {
                Spinner spinner2 = (Spinner) arg0;
                SpinnerArrayAdapter adapter2 = (SpinnerArrayAdapter) spinner2.getAdapter();
                // Keeps the adapter's recorded selected position in step with the spinner each
                // time an item is selected.
                adapter2.setSelectedPosition(arg2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    // スピナー初期化
    protected void initSpin(Spinner objSpinner, int iSpnItem, int iDftId, String sKey) {
        int i, j;

        // スピナー生成
        makeSpinner(objSpinner, iSpnItem);
        // スピナーリスナー設定
        setSpinnerLisener(objSpinner);

        String sDftVal = Objects.requireNonNull(getContext()).getResources().getString(iDftId);
        String sVal = Util.getSharedPreferences(getContext(), "SECTION_RFID", sKey, sDftVal);
        if (sVal != null) {
            String[] sSpnArray = getContext().getResources().getStringArray(iSpnItem);
            // i and j advance together, so after the loop j is the index of the first entry equal
            // to the stored value, or the array length if no entry matches.
            for (i = 0, j = 0; i < sSpnArray.length; i++, j++) {
                if (sSpnArray[i].equals(sVal))
                    break;
            }
            // 設定値が対象スピナーにない場合は最後を選択する
            if (j >= sSpnArray.length) {
                // Example: with entries {"1","2","3"} and a stored "9", the loop leaves j at 3, so
                // j becomes 2 and the last entry is selected.
                j = sSpnArray.length - 1;
            }

            // 値を対象スピナーに格納
            objSpinner.setSelection(j);

        }
    }

    /**
     * 値を保存
     */
    public abstract void saveValue();

    /**
     * 値をチェック
     *
     * @return boolean true: 正常, false: 異常
     */
    public boolean checkValue() { return true; }
}
