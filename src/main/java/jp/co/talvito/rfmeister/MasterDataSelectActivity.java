/*
 * Shows a menu with two choices, receiving master data and sending data, and opens
 * MasterDataActivity or SendDataActivity for a result. Each button is guarded twice.
 * isFastDoubleClick drops rapid repeat taps, and the button is made unclickable for 500 ms after a
 * tap. When a launched screen returns result code 1001, this screen finishes as well, so the chain
 * of screens closes together.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import jp.co.talvito.rfmeister.common.LogUtil;

/**
 * データ送受信の選択画面を表すクラス
 */

public class MasterDataSelectActivity extends BaseActivity {
    protected ImageView mBtnGetMasterData = null;
    protected ImageView mBtnSendData = null;

    /**
     * 画面初期処理
     * @param savedInstanceState 現在のアプリの状態を示す
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_get_send);
        // 動作ログの出力
        LogUtil.logOutput(this, 2, "onCreate処理開始");
        // 動作ログの出力
        LogUtil.logOutput(this, 2, "画面初期処理開始");
        initView();//画面初期処理
        LogUtil.logOutput(this, 2, "onCreate処理終了");
    }

    /**
     * 画面初期処理
     */
    private void initView() {
        LogUtil.logOutput(this, 2, "画面初期処理開始");
        setTitleBar(R.color.colorTitleBarBgMain, getString(R.string.title_sendreceive));//タイトルバー
        setHolding(R.color.colorTitleBarTextReserved, getString(R.string.label_holding), false);//保留

        initButton();
        LogUtil.logOutput(this, 2, "画面初期処理終了");
    }

    /**
     * ボタン初期化処理
     */
    private void initButton() {
        //Backボタン押下
        mBtnReturn = findViewById(R.id.btn_back);
        // Back is looked up and wired only if the layout provides it; tapping it just finishes
        // this screen.
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                LogUtil.logOutput(mContext, 2, "戻るボタンClick");
                finish();
            });
        }
        //マスタデータ受信　　クリックイベント
        mBtnGetMasterData = findViewById(R.id.btn_get_master_data);
        mBtnGetMasterData.setOnClickListener(v -> {
            if (isFastDoubleClick()) {
                return;
            }
            // Disabling the button and re-enabling it 500 ms later through a Handler on the UI
            // thread stops a second tap from starting the target screen twice while it is still
            // opening.
            mBtnGetMasterData.setClickable(false);
            Handler handler1 = new Handler();
            Runnable runnable1 = () -> mBtnGetMasterData.setClickable(true);
            handler1.postDelayed(runnable1, 500);
            // 動作ログの出力
            LogUtil.logOutput(mContext, 2, "マスタデータ受信ボタンClick");
            Intent intent = new Intent(mContext, MasterDataActivity.class);
            // Request code 1001 is passed, but onActivityResult below acts on the result code
            // only.
            startActivityForResult(intent,1001);
            // 動作ログの出力
            LogUtil.logOutput(mContext, 2, "マスタデータ受信画面へ遷移");
        });
        //データ送信　　クリックイベント
        mBtnSendData = findViewById(R.id.btn_send_data);
        mBtnSendData.setOnClickListener(v -> {
            if (isFastDoubleClick()) {
                return;
            }
            mBtnSendData.setClickable(false);
            Handler handler2 = new Handler();
            Runnable runnable2 = () -> mBtnSendData.setClickable(true);
            handler2.postDelayed(runnable2, 500);
            // 動作ログの出力
            LogUtil.logOutput(mContext, 2, "データ送信ボタンClick");
            Intent intent = new Intent(mContext, SendDataActivity.class);
                startActivityForResult(intent,1001);
            // 動作ログの出力
            LogUtil.logOutput(mContext, 2, "データ送信画面へ遷移");
        });

    }


    /**
     * 他画面から戻った場合の値を受け取る
     * @param requestCode リクエストコード
     * @param resultCode 結果コード
     * @param data 送信されたインテント
     */
    @Override
    protected  void onActivityResult (int requestCode, int resultCode,Intent data  ){
        super.onActivityResult(requestCode, resultCode, data);
        // Switching on resultCode rather than requestCode means any child that sets result 1001
        // closes this screen. Other result codes, including the cancel result from a plain back
        // press, leave it open.
        switch (resultCode) {
            case  1001:
                finish();
                break;
        }
    }

}
