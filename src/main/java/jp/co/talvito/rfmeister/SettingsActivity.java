/*
 * Settings screen that hosts a tabbed pager of setting fragments, validates every page on confirm
 * and writes the pages' values to preferences. onCreate builds the title bar, then the pager and
 * its adapter, then the buttons; the buttons need the adapter, since confirm walks its pages to
 * check and save. When a save changes the stored cloud-mode flag, the confirm handler wipes the
 * RFID preference section, the files under the app base folder, the item master table and its
 * master-update rows, then saves the pages again, because clearing the section also dropped the
 * values just written.
 */
package jp.co.talvito.rfmeister;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;

import jp.co.talvito.rfmeister.adapter.SettingPageAdapter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;

/**
 * 設定画面<br>
 * 設定画面の入力チェック<br>
 */
public class SettingsActivity extends BaseActivity {
    // fragment用
    public SettingPageAdapter mAdapter;

    public String valueReadMode = "";

    // CONFIRMボタン
    protected Button mBtnConfirm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logOutput(this, Log.VERBOSE, "onCreate処理開始");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initView();

        LogUtil.logOutput(this, Log.VERBOSE, "onCreate処理終了");
    }

    /**
     * 画面部品初期化
     */
    private void initView() {
        LogUtil.logOutput(this, Log.VERBOSE, "画面初期処理開始");

        setTitleBar(R.color.colorTitleBarBgSettings, getString(R.string.title_settings));
        setHolding(R.color.colorTitleBarTextReserved, getString(R.string.label_holding), false);
        initFragment();
        initBtn();

        LogUtil.logOutput(this, Log.VERBOSE, "画面初期処理終了");
    }

    /**
     * ボタン初期化
     */
    private void initBtn() {
        // 戻るボタン
        mBtnReturn = findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                // Ignores a tap that comes too soon after the previous one, so a double tap cannot
                // run the handler twice.
                if (isFastDoubleClick()) return;//ボタンの無効化

                // 画面を閉じる
                finish();

                LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタンクリック");

            });
        }

        // 確認ボタン
        mBtnConfirm = findViewById(R.id.btn_confirm);
        mBtnConfirm.setOnClickListener(v -> {
            if (isFastDoubleClick()) return;//ボタンの無効化
            // 入力のチェック
            if (!checkSettins()) {
                LogUtil.logOutput(mContext, Log.VERBOSE, "設定値チェックOK");
                return;
            }
            // Result code 1001 is set before saving, so the caller receives it whether or not the
            // cloud-mode reset below runs.
            setResult(1001);
            //クラウドモードの値を格納する
            boolean checkBeforeCloud_MODE = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_CLOUD_MODE", getResources().getBoolean(R.bool.dft_value_cloud_mode));

            saveSettins();
            // The flag is read back after the save and compared with the value read before it,
            // both falling back to the resource default when unset; for example false before and
            // true after starts the reset.
            boolean checkAfterCloud_MODE = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_CLOUD_MODE", getResources().getBoolean(R.bool.dft_value_cloud_mode));
            //クラウドモード変更の有無で
            if (checkBeforeCloud_MODE != checkAfterCloud_MODE) {
                // 新規インストールFLG初期化
                Util.setBooLeanSharedPreferences(mContext, "SECTION_RFID", "KEY_NEW_INSTALL", false);
                // SharePravarenceを削除する
                mContext.getSharedPreferences("SECTION_RFID", Context.MODE_PRIVATE).edit().clear().apply();

                //フォルダを削除
                File file = new File(mApp.getAppBaseFolder());
                // Only the entries inside the base folder are removed, the folder itself is kept;
                // list() returns null when the folder cannot be read, hence the check.
                if (file.isDirectory()) {
                    String[] children = file.list();
                    if (children != null) {
                        for (String child : children) {
                            deleteAllFileData(new File(file, child));
                        }
                    }
                }

                // TB_ITEM_MASTER
                DAOItemMaster.delete(mContext, null, null);

                // マスタ更新情報を削除
                DAOMasterUpdate.deleteSelect(mContext, "TB_ITEM_MASTER");
                // Removes the master-update rows for each of these master names, alongside the
                // item master rows deleted above.
                DAOMasterUpdate.deleteSelect(mContext, "エリア");
                DAOMasterUpdate.deleteSelect(mContext, "理論在庫");
                DAOMasterUpdate.deleteSelect(mContext, "店舗");
                DAOMasterUpdate.deleteSelect(mContext, "詳細場所");
                DAOMasterUpdate.deleteSelect(mContext, "カテゴリ");
                DAOMasterUpdate.deleteSelect(mContext, "システムデータ");

                //情報を保存する
                saveSettins();
            }

            // 画面を閉じる
            finish();

            LogUtil.logOutput(mContext, Log.VERBOSE, "設定値保存");
        });

    }

    /**
     * Deletes depth first: child directories are emptied recursively and plain files removed, then
     * the given entry itself. Results of delete() are ignored, so an entry that fails to delete is
     * simply left behind.
     */
    private void deleteAllFileData(File file) {

        if (file.isDirectory()) {
            String[] infos = file.list();
            if (infos != null) {
                for (String child : infos) {
                    File childFile = new File(file, child);
                    if (childFile.isDirectory()) {
                        deleteAllFileData(childFile);
                    } else {
                        childFile.delete();
                    }
                }
            }
        }
        file.delete();
    }

    /**
     * フラグメント初期化
     */
    private void initFragment() {

        LogUtil.logOutput(mContext, Log.VERBOSE, "設定画面初期化開始");

        final ViewPager mPager = findViewById(R.id.pager);
        final TabLayout tabLayout = findViewById(R.id.tabDots);
        // Called from onCreate on the UI thread, so runOnUiThread runs this at once and mAdapter
        // is set before initBtn wires the confirm button that uses it.
        runOnUiThread(new Runnable() {
            public void run() {
                mAdapter = new SettingPageAdapter(getSupportFragmentManager());
                mPager.setAdapter(mAdapter);
                tabLayout.setupWithViewPager(mPager, true);
                // Keeps up to nine pages on each side of the current one alive while the user
                // moves between tabs.
                mPager.setOffscreenPageLimit(9);
            }
        });
        LogUtil.logOutput(mContext, Log.VERBOSE, "設定画面初期化終了");
    }

    /**
     * 設定値のチェックする
     *
     * @return すべてのフラグメントのcheckValueがtrueの場合true
     */
    private boolean checkSettins() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "設定値チェック開始");
        // Stops at the first page whose checkValue fails; later pages are not checked.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            SettingBaseFragment fragment = (SettingBaseFragment) mAdapter.getItem(i);
            if (!fragment.checkValue()) {
                return false;
            }
        }
        LogUtil.logOutput(mContext, Log.VERBOSE, "設定値チェック終了");
        return true;
    }

    /**
     * 設定値を保存する
     */
    private void saveSettins() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "設定値保存開始");
        // Every page saves in adapter order with no check here, so callers run checkSettins first.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            SettingBaseFragment fragment = (SettingBaseFragment) mAdapter.getItem(i);
            fragment.saveValue();
        }
        LogUtil.logOutput(mContext, Log.VERBOSE, "設定値保存終了");
    }


}
