/*
 * Shows, read-only, the list held in MainApplication's read list, which SearchListActivity fills
 * when a row is tapped. Only the return button and the hardware back key act here, and both just
 * close the screen.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import java.util.List;

import jp.co.talvito.rfmeister.adapter.SearchItemMasterListAdapter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.data.ItemMasterItems;

public class SearchListReadActivity extends BaseActivity {

    protected ListView mListView     		= null;

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // レイアウトを設定
        setContentView(R.layout.activity_search_list_read);
        LogUtil.logOutput(mContext, Log.VERBOSE, "onCreate処理開始");

        // 画面初期処理
        initView();

        LogUtil.logOutput(mContext, Log.VERBOSE, "onCreate処理終了");
    }

    // 本体のバックキー処理を無効にする
    @Override
    public void onBackPressed() {
        // Routes the hardware back key through the return button's listener so the double-click
        // guard applies.
        LogUtil.logOutput(mContext, Log.VERBOSE, "onBackPressed");
        // 物理ボタンイベントを画面ボタン制御に統合
        mBtnReturn.callOnClick();
    }
    /**
     * 画面初期処理
     */
    private void initView()
    {
        LogUtil.logOutput(mContext, Log.VERBOSE, "画面初期処理開始");
        // Setup errors are logged and swallowed, so the screen opens even if the list could not be
        // filled.
        try {

            // タイトルバー設定
            setTitleBar(R.color.colorTitleBarBgSearch, getString(R.string.title_search));

            // ボタン初期化
            initButton();

            // リスト初期化
            initListView();

        }
        catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 0, "画面初期処理エラー");
            LogUtil.logOutput(mContext, 0, e.getMessage());
        }

        LogUtil.logOutput(mContext, Log.VERBOSE, "画面初期処理終了");
    }

    /**
     * ボタン初期化
     */
    private void initButton() {

        mBtnReturn = findViewById(R.id.btn_back);

        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                //ダブルクリック防止
                if (isFastDoubleClick()) {
                    return;
                }

                LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタンクリック");
                finish();

                LogUtil.logOutput(mContext, Log.VERBOSE, "検索画面へ");

            });
        }

    }

    /**
     * リスト初期化
     */
    private void initListView()
    {
        LogUtil.logOutput(mContext, Log.VERBOSE, " リスト初期化処理開始");

        //リスト制御
        mListView = findViewById(R.id.list_records);
        // リストビューに表示するアダプター生成
        SearchItemMasterListAdapter mItemListAdapter = new SearchItemMasterListAdapter(this, R.layout.list_search_row);

        // check read
        List<ItemMasterItems> retList=((MainApplication) getApplication()).getSearchItemListRead();

        // 単独
        for (ItemMasterItems item : retList){
            // Rows come straight from the application's read list; no request is made here.
            mItemListAdapter.add(item);
        }
        // The adapter is set after all rows are added, so the list appears complete.
        mListView.setAdapter(mItemListAdapter);
        mItemListAdapter.notifyDataSetChanged();

        LogUtil.logOutput(mContext, Log.VERBOSE, "read リスト初期化処理終了");

    }

}
