/*
 * Inflates the stock settings layout and returns it, while every other method is empty, so this
 * screen loads and saves no settings.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.talvito.rfmeister.common.LogUtil;

public class SettingStockFragment extends SettingBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.logOutput(getContext(),2, "onCreateView開始");
        mView = inflater.inflate(R.layout.settings_stock, container, false);
        // 画面初期処理
        this.initView(mView);
        LogUtil.logOutput(getContext(),2, "onCreateView終了");
        return mView;
    }

    private void initSpinner(View v) {

    }

    private void initView(View v) {

    }

    private void setInitValue() {

    }

    /**
     * Left empty, so saving the stock screen writes no preferences; checkValue is not overridden
     * here.
     */
    @Override
    public void saveValue() {

    }

    /**
     * Both output-power methods are empty, so calls to them have no effect on this screen.
     */
    public void setDataOutPower() {

    }

    public void setDataOutPowerEnd() {

    }
}
