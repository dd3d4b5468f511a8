/*
 * Entry menu for simple inventory. On creation it makes sure the simple-inventory folder and its
 * read-data folder exist. It then offers two buttons that both open the location select screen,
 * one for building stock data and one for running the inventory. When that screen returns result
 * code 1001, this menu also returns 1001 and closes.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;

import jp.co.talvito.rfmeister.common.LogUtil;

public class SimpleInventoryMenuActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_inventory_menu);

        File folderSimpleInventory = new File(mApp.getSaveFileSimpleInventory());
        if (!folderSimpleInventory.exists()) {
            // mkdir creates only the last folder level, so the parent path must already exist. A
            // failed creation is not reported.
            if (folderSimpleInventory.mkdir()) {
                LogUtil.logOutput(this, Log.VERBOSE, "Folder Simple Inventory create");
            }
        }

        File folderSimpleInventoryRead = new File(mApp.getSaveFileSimpleInventoryRead());
        if (!folderSimpleInventoryRead.exists()) {
            if (folderSimpleInventoryRead.mkdir()) {
                LogUtil.logOutput(this, Log.VERBOSE, "Folder Simple Inventory create");
            }
        }

        initView();
        /*バックグラウンド・テキストの設定*/
        setTitleBar(R.color.colorTitleBarBgSimpleInventory,"簡易棚卸");
    }

    private void initView() {
        /*戻るボタンの設定*/
        mBtnReturn = findViewById(R.id.btn_back);
        //リスナー設定
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタンClick");
                finish();
            });
        }
        /*在庫データボタン*/
        ImageView mBtnStockData = findViewById(R.id.btn_stockdata);
        mBtnStockData.setOnClickListener(v -> {
            /*多重起動をガードする*/
            if (isFastDoubleClick()) {
                return;
            }
            // The "screen" extra tells the select screen which flow to run. Both buttons use
            // request code 1001.
            Intent intent = new Intent(this, SimpleInventorySelectActivity.class);
            intent.putExtra("screen", "stock_data");
            startActivityForResult(intent, 1001);
        });
        /*簡易棚卸ボタン*/
        ImageView mBtnSimpleInventory = findViewById(R.id.btn_simpleinventory);
        mBtnSimpleInventory.setOnClickListener(v -> {
            /*多重起動をガードする*/
            if (isFastDoubleClick()) {
                return;
            }
            Intent intent = new Intent(this, SimpleInventorySelectActivity.class);
            intent.putExtra("screen", "simple_inventory");
            startActivityForResult(intent, 1001);
        });
    }

    /***
     * アクティビティから戻った場合の処理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        /*次の画面から戻った場合の処理*/
        /*
         * 結果コードが1001以外の場合は処理を抜ける
         * */
        if (resultCode != 1001) {
            return;
        }
        /*
         * 正常終了の場合メニューへ遷移する
         * */
        setResult(1001);
        finish();
    }
}
