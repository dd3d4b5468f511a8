/*
 * Shows seven on/off switches that enable or disable business features, each tied to one boolean
 * key in the "SECTION_RFID" preferences. onCreateView inflates the layout and goes through
 * initView to setInitValue, which binds each switch field and sets it from its key, defaulting to
 * enabled when nothing is stored. saveValue writes every switch state back under the same key, so
 * the key strings in the two methods must stay paired. None of the base class spinner helpers are
 * used here.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import java.util.Objects;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;

public class SettingBusinessValidFragment extends SettingBaseFragment {

    /**
     * These switch fields stay null until setInitValue binds them, and saveValue uses the first
     * one to tell whether the view was built.
     */
    protected Switch mSwitchEnableInventory = null;
    protected Switch mSwitchEnableSearch = null;
    protected Switch mSwitchEnableRead = null;
    protected Switch mSwitchEnableWrite = null;
    protected Switch mSwitchEnableShipping = null;
    protected Switch mSwitchEnableArrival = null;
    protected Switch mSwitchEnableInventorySimple = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logOutput(getContext(), 2, "onCreateView処理開始");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.settings_business_valid, container, false);

        this.initView();

        LogUtil.logOutput(getContext(), 2, "onCreateView処理終了");
        return mView;
    }

    // 画面初期処理
    private void initView() {
        LogUtil.logOutput(getContext(), 2, "画面初期処理開始");

        // 初期値設定処理
        this.setInitValue();

        LogUtil.logOutput(getContext(), 2, "画面初期処理終了");
    }

    /**
     * 初期値設定
     */
    private void setInitValue() {
        LogUtil.logOutput(getContext(), 2, "初期値設定処理開始");

        // 棚卸有効／無効取得
        mSwitchEnableInventory = mView.findViewById(R.id.sw_enable_inventory);
        // requireNonNull fails at once if the fragment has no context, and the later calls in this
        // method reuse getContext without repeating the check.
        boolean bValue = Util.getBooleanSharedPreferences(Objects.requireNonNull(getContext()),
                "SECTION_RFID", "KEY_ENABLE_INVENTORY", true);
        // Every feature defaults to true, so with no stored values all switches show as on.
        mSwitchEnableInventory.setChecked(bValue);

        // サーチ有効／無効取得
        mSwitchEnableSearch = mView.findViewById(R.id.sw_enable_search);
        bValue = Util.getBooleanSharedPreferences(getContext(),
                "SECTION_RFID", "KEY_ENABLE_SEARCH", true);
        mSwitchEnableSearch.setChecked(bValue);

        // 読取有効／無効取得
        mSwitchEnableRead = mView.findViewById(R.id.sw_enable_read);
        bValue = Util.getBooleanSharedPreferences(getContext(),
                "SECTION_RFID", "KEY_ENABLE_READ", true);
        mSwitchEnableRead.setChecked(bValue);

        // 書き込み有効／無効取得
        mSwitchEnableWrite = mView.findViewById(R.id.sw_enable_write);
        bValue = Util.getBooleanSharedPreferences(getContext(),
                "SECTION_RFID", "KEY_ENABLE_WRITE", true);
        mSwitchEnableWrite.setChecked(bValue);

        // 出荷有効／無効取得
        mSwitchEnableShipping = mView.findViewById(R.id.sw_enable_shipping);
        bValue = Util.getBooleanSharedPreferences(getContext(),
                "SECTION_RFID", "KEY_ENABLE_SHIPPING", true);
        mSwitchEnableShipping.setChecked(bValue);

        // 入荷有効／無効取得
        mSwitchEnableArrival = mView.findViewById(R.id.switch_arrival);
        bValue = Util.getBooleanSharedPreferences(getContext(),
                "SECTION_RFID", "KEY_ENABLE_ARRIVAL", true);
        mSwitchEnableArrival.setChecked(bValue);

        // 簡易棚卸有効／無効取得
        mSwitchEnableInventorySimple = mView.findViewById(R.id.sw_enable_inventory_simple);
        bValue = Util.getBooleanSharedPreferences(getContext(),
                "SECTION_RFID", "KEY_ENABLE_INVENTORY_SIMPLE", true);
        mSwitchEnableInventorySimple.setChecked(bValue);

        LogUtil.logOutput(getContext(), 2, "初期値設定処理終了");
    }

    @Override
    public void saveValue() {
        boolean bChecked;

        LogUtil.logOutput(getContext(), 2, "設定値保存処理開始");

        // nullチェック
        if (mSwitchEnableInventory == null) {
            // This branch runs when the page was never shown, so onCreateView has not run and
            // every switch is still null; returning early leaves the stored values as they were
            // instead of failing on a null switch.
            LogUtil.logOutput(getContext(), 2,
                    "画面が未表示された場合、項目がnullになり、保存操作はしない");
            return;
        }

        // 棚卸有効／無効保存
        bChecked = mSwitchEnableInventory.isChecked();
        // Only the first switch is null-checked, because setInitValue binds all seven together, so
        // the rest are set whenever this one is.
        Util.setBooLeanSharedPreferences(Objects.requireNonNull(getContext()), "SECTION_RFID",
                "KEY_ENABLE_INVENTORY", bChecked);

        // サーチ有効／無効保存
        bChecked = mSwitchEnableSearch.isChecked();
        Util.setBooLeanSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_ENABLE_SEARCH", bChecked);

        // 読取有効／無効保存
        bChecked = mSwitchEnableRead.isChecked();
        Util.setBooLeanSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_ENABLE_READ", bChecked);

        // 書き込み有効／無効保存
        bChecked = mSwitchEnableWrite.isChecked();
        Util.setBooLeanSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_ENABLE_WRITE", bChecked);

        // 出荷有効／無効保存
        bChecked = mSwitchEnableShipping.isChecked();
        Util.setBooLeanSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_ENABLE_SHIPPING", bChecked);

        // 入荷有効／無効保存
        bChecked = mSwitchEnableArrival.isChecked();
        Util.setBooLeanSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_ENABLE_ARRIVAL", bChecked);

        // 簡易棚卸有効／無効保存
        bChecked = mSwitchEnableInventorySimple.isChecked();
        Util.setBooLeanSharedPreferences(getContext(), "SECTION_RFID",
                "KEY_ENABLE_INVENTORY_SIMPLE", bChecked);

        LogUtil.logOutput(getContext(), 2, "設定値保存処理終了");
    }
}
