/*
 * Settings screen for the FTP address, user ID and password used to send logs. onCreateView
 * inflates the layout and fills the three fields from shared preferences in section SECTION_RFID,
 * falling back to string-resource defaults. saveValue writes the current field text back under the
 * same keys. The fields stay null until the view is created, and saveValue relies on this to skip
 * saving for a screen that was never shown.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;

public class SettingLogManagementFragment extends SettingBaseFragment {

    /**
     * Assigned in setInitValue; null until onCreateView has run.
     */
    protected EditText mEdtFtpAddress = null;
    protected EditText mEdtFtpUserId = null;
    protected EditText mEdtFtpPassword = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "onCreateView開始");
        // mView must be set before setInitValue, which looks the fields up in it.
        mView = inflater.inflate(R.layout.settings_log_management, container, false);
        setInitValue();
        LogUtil.logOutput(getContext(), Log.VERBOSE, "onCreateView終了");
        return mView;
    }

    /**
     * 各値の初期値を設定する
     */
    private void setInitValue() {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "初期値設定処理開始");
        // ログ送信先FTPアドレス
        mEdtFtpAddress = (EditText) mView.findViewById(R.id.edt_log_ftp_address);
        String strDefault = getContext().getResources().getString(R.string.dft_value_log_ftp_address);
        mEdtFtpAddress.setText(Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_LOG_FTP_ADDRESS", strDefault));
        // ユーザーID
        mEdtFtpUserId = (EditText) mView.findViewById(R.id.edt_log_ftp_user_id);
        strDefault = getContext().getResources().getString(R.string.dft_value_log_ftp_user_id);
        mEdtFtpUserId.setText(Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_LOG_FTP_USERID", strDefault));
        // パスワード
        mEdtFtpPassword = (EditText) mView.findViewById(R.id.edt_log_ftp_password);
        strDefault = getContext().getResources().getString(R.string.dft_value_log_ftp_password);
        mEdtFtpPassword.setText(Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_LOG_FTP_PASSWORD", strDefault));
        LogUtil.logOutput(getContext(), Log.VERBOSE, "初期値設定処理終了");
    }

    /**
     * 設定値保存
     */
    @Override
    public void saveValue() {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "設定値保存処理開始");
        // Checking only the address is enough because setInitValue assigns all three fields
        // together.
        if (mEdtFtpAddress == null) {
            LogUtil.logOutput(getContext(), Log.VERBOSE, "画面が未表示された場合、項目がnullになり、保存操作はしない");
            return;
        }
        // These keys must match the ones read in setInitValue, or saved values will not appear the
        // next time the screen opens.
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_LOG_FTP_ADDRESS", mEdtFtpAddress.getText().toString());
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_LOG_FTP_USERID", mEdtFtpUserId.getText().toString());
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_LOG_FTP_PASSWORD", mEdtFtpPassword.getText().toString());
        LogUtil.logOutput(getContext(), Log.VERBOSE, "設定値保存処理終了");
    }
}
