/*
 * Shows and saves the server settings: four switches, the web service URL and a tenant code.
 * setInitValue loads each widget from SECTION_RFID preferences, using resource defaults as
 * fallbacks, and then wires the cloud-mode switch to enable or reset the tenant code field.
 * saveValue writes everything back. When the entered tenant code differs from the stored one, it
 * first clears the terminal location settings, deletes four data folders under the app base folder
 * and removes item master and master-update records. Only after that does it store the new code.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import java.io.File;
import java.util.Objects;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;

public class SettingServerFragment extends SettingBaseFragment {
    /**
     * Null until onCreateView runs. saveValue checks mEdtWebURL as the marker that the screen was
     * built.
     */
    protected Switch mSwitchAutoSend = null;
    protected EditText mEdtWebURL = null;
    protected EditText mEdtTenantCode = null;
    protected Switch mSwitchCloudMode = null;
    protected Switch mSwitchTheoryPercent = null;

    protected Switch mSwitchCategoryCodeDisplay = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "onCreateView処理開始");
        mView = inflater.inflate(R.layout.settings_server, container, false);
        initView(mView);
        LogUtil.logOutput(getContext(), Log.VERBOSE, "onCreateView処理終了");
        return mView;
    }

    /**
     * 画面初期処理
     */
    private void initView(View view) {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "画面初期処理開始");
        // 各値の初期値を設定
        setInitValue();
        LogUtil.logOutput(getContext(), Log.VERBOSE, "画面初期処理終了");
    }

    /**
     * 各値の初期値を設定する
     */
    private void setInitValue() {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "初期値設定処理開始");
        // オートセンド
        mSwitchAutoSend = (Switch) mView.findViewById(R.id.switch_auto_send);
        // Each switch default comes from a boolean resource and is passed as the fallback to the
        // stored-flag lookup.
        boolean isDftValAuto = getContext().getResources().getBoolean(R.bool.dft_value_auto_send);
        boolean autoSend = Util.getBooleanSharedPreferences(getContext(), "SECTION_RFID", "KEY_AUTO_SEND", isDftValAuto);
        mSwitchAutoSend.setChecked(autoSend);

        // クラウドモード
        mSwitchCloudMode = (Switch) mView.findViewById(R.id.switch_cloud_mode);
        boolean isDftValCloud = getContext().getResources().getBoolean(R.bool.dft_value_cloud_mode);
        boolean cloudMode = Util.getBooleanSharedPreferences(getContext(), "SECTION_RFID", "KEY_CLOUD_MODE", isDftValCloud);
        mSwitchCloudMode.setChecked(cloudMode);

        //　理論在庫算出方法
        mSwitchTheoryPercent = (Switch) mView.findViewById(R.id.switch_theory_percent);
        boolean isDftTheoryFlg = getContext().getResources().getBoolean(R.bool.dft_value_theory_percent);
        boolean theoryPercent = Util.getBooleanSharedPreferences(getContext(), "SECTION_RFID", "KEY_THEORY_PERCENT", isDftTheoryFlg);
        mSwitchTheoryPercent.setChecked(theoryPercent);

        //カテゴリ選択による在庫カウントの初期表示
        mSwitchCategoryCodeDisplay = (Switch) mView.findViewById(R.id.switch_category_code_display);
        boolean isDftCategoryCodeDisplayFlg = getContext().getResources().getBoolean(R.bool.dft_value_category_code_display);
        boolean CategoryCodeDisplay = Util.getBooleanSharedPreferences(getContext(), "SECTION_RFID", "KEY_CATEGORY_CODE_DISPLAY", isDftCategoryCodeDisplayFlg);
        mSwitchCategoryCodeDisplay.setChecked(CategoryCodeDisplay);


        // ウェブサービスURL
        mEdtWebURL = (EditText) mView.findViewById(R.id.edt_service_url);
        String strDefault = getContext().getResources().getString(R.string.dft_value_service_url);
        String value = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_SERVICE_URL", strDefault);
        mEdtWebURL.setText(value);

        // The tenant code default and editability follow the cloud-mode switch loaded just above.
        // With cloud mode on, the field is editable and defaults to empty. With it off, the field
        // is locked and defaults to 99999.
        mEdtTenantCode = (EditText) mView.findViewById(R.id.edt_tenant_code);
        // 値を設定する
        if (mSwitchCloudMode.isChecked()) {
            strDefault = "";
            mEdtTenantCode.setEnabled(true);
        } else {
            strDefault = "99999";
            mEdtTenantCode.setEnabled(false);
        }
        value = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_TENANT_CODE", strDefault);
        mEdtTenantCode.setText(value);

        // The listener is attached only after the switch has been set from preferences, so loading
        // does not fire it and overwrite the stored code. A later toggle by the user replaces
        // whatever is in the field with either empty or 99999.
        mSwitchCloudMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mEdtTenantCode.setEnabled(true);
                mEdtTenantCode.setText("");
            } else {
                mEdtTenantCode.setEnabled(false);
                mEdtTenantCode.setText("99999");
            }
        });
        LogUtil.logOutput(getContext(), Log.VERBOSE, "初期値設定処理終了");
    }

    /**
     * 設定値保存
     */
    @Override
    public void saveValue() {
        LogUtil.logOutput(getContext(), Log.VERBOSE, "設定値保存処理開始");
        // All widgets are assigned together in setInitValue, so a null URL field means the screen
        // was never shown and nothing is saved.
        if (mEdtWebURL == null) {
            LogUtil.logOutput(getContext(), Log.VERBOSE, "画面が未表示された場合、項目がnullになり、保存操作はしない");
            return;
        }
        // オートセンド
        boolean autoSend = mSwitchAutoSend.isChecked();
        Util.setBooLeanSharedPreferences(getContext(), "SECTION_RFID", "KEY_AUTO_SEND", autoSend);
        // クラウドモード
        boolean cloudMode = mSwitchCloudMode.isChecked();
        Util.setBooLeanSharedPreferences(getContext(), "SECTION_RFID", "KEY_CLOUD_MODE", cloudMode);
        // 理論在庫算出方法
        boolean theoryMode = mSwitchTheoryPercent.isChecked();
        Util.setBooLeanSharedPreferences(getContext(), "SECTION_RFID", "KEY_THEORY_PERCENT", theoryMode);
        //カテゴリ選択による在庫カウントの初期表示
        boolean categoryCodeDisplayFlg = mSwitchCategoryCodeDisplay.isChecked();
        Util.setBooLeanSharedPreferences(getContext(), "SECTION_RFID", "KEY_CATEGORY_CODE_DISPLAY", categoryCodeDisplayFlg);
        // ウェブサービスURL
        String url = mEdtWebURL.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_SERVICE_URL", url);
        // テナントコード
        String inCodeText = mEdtTenantCode.getText().toString();
        // The stored code is read with an empty fallback. On a first save with nothing stored, any
        // non-empty entry such as 99999 therefore counts as a change and triggers the clearing.
        // The comparison is exact, so a case difference or a trailing space also counts as a
        // change.
        String strDefault = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_TENANT_CODE", "");
        if (!inCodeText.equals(strDefault)) {
            // 端末ロケーション削除
            Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
            Util.setSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_TERMINALLOCATION", "");
            // テナントコードが変わる場合、dataフォルダ配下全ファイルを削除
            File inputDir = new File(((BaseActivity) Objects.requireNonNull(getContext())).mApp.getAppBaseFolder() + "/Data");
            deleteAllFileData(inputDir);
            // Masterフォルダ配下全ファイルを削除
            inputDir = new File(((BaseActivity) Objects.requireNonNull(getContext())).mApp.getAppBaseFolder() + "/Master");
            deleteAllFileData(inputDir);
            // Inventoryフォルダ配下全ファイルを削除
            inputDir = new File(((BaseActivity) Objects.requireNonNull(getContext())).mApp.getAppBaseFolder() + "/Inventory");
            deleteAllFileData(inputDir);
            // InventoryBCフォルダ配下全ファイルを削除
            inputDir = new File(((BaseActivity) Objects.requireNonNull(getContext())).mApp.getAppBaseFolder() + "/InventoryBC");
            deleteAllFileData(inputDir);
            // Item master rows are deleted with null selection arguments. After that, the
            // master-update records for the item table and each named master are removed one by
            // one.
            DAOItemMaster.delete(getContext(), null, null);
            // マスタデータ更新日
            DAOMasterUpdate.deleteSelect(getContext(), "TB_ITEM_MASTER");
            // エリア
            DAOMasterUpdate.deleteSelect(getContext(), "エリア");
            // 理論在庫
            DAOMasterUpdate.deleteSelect(getContext(), "理論在庫");
            // 店舗
            DAOMasterUpdate.deleteSelect(getContext(), "店舗");
            // 詳細場所
            DAOMasterUpdate.deleteSelect(getContext(), "詳細場所");
            // カテゴリ
            DAOMasterUpdate.deleteSelect(getContext(), "カテゴリ");
            // システムデータ
            DAOMasterUpdate.deleteSelect(getContext(), "システムデータ");
        }
        // Written even when the code is unchanged. It is written after the clearing, so if the
        // clearing throws partway, the old code stays stored.
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_TENANT_CODE", inCodeText);

        LogUtil.logOutput(getContext(), Log.VERBOSE, "設定値保存処理終了");
    }

    /**
     * Deletes depth-first: recursion empties each subdirectory before its own delete, because
     * File.delete cannot remove a non-empty directory. For a plain file only the final delete
     * runs. For a missing path, isDirectory is false and delete just returns false. All delete
     * results are ignored, so a failed removal goes unnoticed.
     */
    private void deleteAllFileData(File file) {
        if (file.isDirectory()) {
            for (String child : file.list()) {
                File childFile = new File(file, child);
                if (childFile.isDirectory()) {
                    deleteAllFileData(childFile);
                } else {
                    childFile.delete();
                }
            }
        }
        file.delete();
    }
}
