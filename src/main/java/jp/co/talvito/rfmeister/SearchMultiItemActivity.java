/*
 * Builds a list of up to eight item codes and hands it to the search screen, or, in name mode,
 * sends a typed name to a result list and takes the picked items back. In code mode, codes come
 * from the edit box or from continuous barcode reading. onStart registers the listener and calls
 * deviceConnect, which connects on a background thread. Once connected, and only when the CheckId
 * launch extra equals the item-code button, startReadBarcode arms the reader, and
 * readBarcodeCallBack validates each code with checkJanValid and adds it with addItemCodeList. The
 * adapter holds the on-screen list, and the application-wide read list (setSearchItemListRead) is
 * updated by delete, clear-all, confirm and onActivityResult. Every screen exit goes through
 * stopReadBarcode, and the back button, name search and confirm paths move on only from its done
 * callback.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.rfmeister.adapter.SearchMultiItemListAdapter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.RFIDConnectedCallBack;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.BarcodeInfo;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;
import jp.co.talvito.rfmeister.data.ItemMasterItems;
import jp.co.talvito.rfmeister.data.SearchData;

/**
 * 複数検索条件指定の処理画面
 */
public class SearchMultiItemActivity extends RFIDBaseActivity implements NotifyForActivityInterface {

    /** 追加ボタン */
    private ImageButton mBtnAdd = null;
    /** 削除ボタン */
    private ImageButton mBtnDelete = null;
    /** 全削除ボタン */
    private ImageButton mBtnAllDelete;
    /** 商品探索へボタン */
    private ImageButton mBtnConfirm = null;
    /** 品番選択リスト */
    private ListView mListView = null;
    /** 商品コードアダプタ */
    private SearchMultiItemListAdapter mItemCodeAdapter;
    /** 品番入力テキスト */
    private EditText mEdtItemCode = null;
    /**
     * Latest code being handled: first the "itemCode" launch extra, then replaced by each barcode
     * read and each Add press. It is written both from the reader callback and from the UI thread.
     */
    private String mCode = null;
    /**
     * Copy of the CheckId launch extra, taken in initView; only onActivityResult reads it, while
     * other paths read the intent again.
     */
    int checkID = 0;

    /**
     * RFID接続完了コールバック
     */
    final RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {
        /**
         * RFID接続完了通知
         */
        @Override
        public void onConnected() {

            // Runs after deviceConnect or connectOnline finishes a connection; name search never
            // starts the reader, and errorFlg false means reader start failures are only logged.
            LogUtil.logOutput(mContext, 2, "デバイス接続完了");

            //商品コード検索の場合、バーコード読取を開始する
            if (getIntent().getIntExtra("CheckId",0)==R.id.btn_item_code)
                startReadBarcode(false);
        }
    };


    /**
     * バーコードリードコールバック
     */
    private final ReadBarcodeCallback readBarcodeCallBack = new ReadBarcodeCallback() {

        /**
         * バーコードリードコールバック処理
         * @param barcodedata バーコードデータ
         * @param resultCode 結果コード
         * @param resultCodeExtended 結果詳細
         */
        @Override
        public void onCallback(HashMap<String, String> barcodedata, int resultCode, int resultCodeExtended) {
            LogUtil.logOutput(mContext, 2, "バーコード読み込みコールバック処理");

            LogUtil.logOutput(mContext, 2, "ReadBarcodeCallback resultCode =" + resultCode);

            // Only resultCode 0 is handled; any other code is just logged above, and the data
            // event is then not re-enabled here.
            if(resultCode == 0) {
                if(barcodedata == null) {
                    LogUtil.logOutput(mContext, 2, "barcodedata = null");
                } else {
                    // The reader reports a map keyed "Type", "Length" and "Barcode"; BarcodeInfo
                    // wraps these and getData yields the code string kept in mCode.
                    BarcodeInfo bInfo = new BarcodeInfo(barcodedata.get("Type"), barcodedata.get("Length"), barcodedata.get("Barcode"));
                    mCode = bInfo.getData();
                    // checkJanValid returns true for an invalid code and shows its own error
                    // dialog, so only valid codes reach the list.
                    if (!checkJanValid(mCode)) {
                        // Adapter and button changes are posted to the UI thread because this
                        // callback is delivered by the reader library rather than from a view
                        // event.
                        runOnUiThread(() -> {
                            LogUtil.logOutput(mContext, 2, "[BARCODE] mCode=" + mCode);
                            //リストに品番を追加
                            addItemCodeList(mCode, "");
                            mBtnAllDelete.setEnabled(true);
                            //検索ボタンを有効にする
                            if (!mItemCodeAdapter.existSelectedData()) {
                                // Confirm is enabled only when no row is checked, the same rule
                                // the row-click handler applies.
                                mBtnConfirm.setEnabled(true);
                            }
                        });
                    }
                    // 連続読取り結果の通知をONにする
                    int setDataRet = mLib.setDataEventEnabled(true);
                    // The data event is switched back on after every non-null read, valid or not,
                    // so the next scan is reported; a failure here is only logged at level 0.
                    if(setDataRet != 0) {
                        LogUtil.logOutput(mContext, 0, "setDataEventEnabled error return code=" + setDataRet);
                    }
                }
            }
        }
    };

    /**
     * 初期処理
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogUtil.logOutput(mContext, 2, "onCreate処理開始");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_search_cond);

        //遷移時のデータを取得
        Intent intent = getIntent();
        if (intent != null) {
            LogUtil.logOutput(mContext, 2, "Intentからデータ取得");

            // mCode must be set before initView, which copies it into the edit box and may enable
            // Add.
            mCode = intent.getStringExtra("itemCode");
        }

        initView();

        LogUtil.logOutput(mContext, 2, "onCreate処理終了");
    }

    /**
     * 画面の準備前に行う処理
     */
    @Override
    protected void onStart(){

        LogUtil.logOutput(mContext, 2, "onStart処理開始");

        // deviceConnect only starts a thread, so onStart returns before the device is connected
        // and before barcode reading begins.
        super.onStart();

        // RFID IFリスナー設定
        setListener(this);

        //デバイスへ接続する
        deviceConnect();

        LogUtil.logOutput(mContext, 2, "onStart処理終了");
    }

    /**
     * 画面再表時に行う処理
     */
    @Override
    protected void onResume() {

        // The listener is registered again on every resume, not only in onStart.
        LogUtil.logOutput(mContext, 2, "onResume処理開始");

        super.onResume();

        // RFID IFリスナー設定
        setListener(this);

        LogUtil.logOutput(mContext, 2, "onResume処理終了");
    }

    /**
     * Reading is stopped with no callback and errorFlg false, so a stop failure while leaving the
     * screen is logged but never shown.
     */
    @Override
    protected void onStop() {

        LogUtil.logOutput(mContext, 2, "onStop処理開始");
        // リードの停止
        stopReadBarcode(false,null);
        super.onStop();
        LogUtil.logOutput(mContext, 2, "onStop処理終了");
    }

    /**
     * 画面終了時に行う処理
     */
    @Override
    protected void onDestroy() {

        LogUtil.logOutput(mContext, 2, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed runs right after the stop request and does not wait for the done
        // callback that calls finish.
        LogUtil.logOutput(mContext, 2, "onBackPressed処理開始");
        stopReadBarcode(false, () -> {
            LogUtil.logOutput(mContext, 2, "done callback");

            this.finish();
        });
        super.onBackPressed();

        LogUtil.logOutput(mContext, 2, "onBackPressed処理終了");
    }

    /**
     * RFID切断を通知する
     * @param title タイトル
     * @param message メッセージ
     * @param buttonName ボタン名称
     */
    @Override
    public void disconnectDevice(String title, String message, String buttonName) {

        // The scanning flag is cleared first, so a later stopReadBarcode takes its not-reading
        // branch and calls its callback at once instead of talking to the disconnected device.
        LogUtil.logOutput(mContext, 2, "切断処理開始");
        //スキャン中フラグをオフする
        mIsStartReadBarcode = false;
        dismissProgress();

        deviceDisConnect();

        //デバイス切断を通知する
        Util.showCustomAlertDialog(mContext, title, message,null, null);

        LogUtil.logOutput(mContext, 2, "切断処理終了");
    }
    /**
     * USB通信モードで未接続の場合、USB接続を行う
     */
    @Override
    public void connectOnline() {

        LogUtil.logOutput(mContext, 2, "connectOnline communicationMode=" + mLib.getCommunicationMode() + ", isClaimed=" + mLib.isClaimed());
        // Reconnects only in USB mode and only when the device is not already claimed; the
        // callback restarts barcode reading for code search.
        if (mLib.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()) {
            if(!mLib.isClaimed()) {
                LogUtil.logOutput(mContext, 2, "try to connect USB");
                deviceConnect("USB",mRFIDConnectedCallback);
            }
        }
    }

    /**
     * 各種項目の初期化を行う。
     */
    private void initView() {

        LogUtil.logOutput(mContext, 2, "画面初期処理開始");

        //タイトルバーを設定する
        setTitleBar(R.color.colorTitleBarBgSearch, getString(R.string.title_search));

        // initButton must run before the prefill below, because that code enables mBtnAdd;
        // initListView creates the adapter that the button handlers use later.
        initButton();
        initListView();
        mEdtItemCode = findViewById(R.id.edt_code);

        //品番、セット名を表示する
        if (mCode!=null) {
            mEdtItemCode.setText(mCode);
            // A prefilled code enables Add at the same six-character threshold the text watcher
            // uses.
            if (mCode.length() >= 6) {
                mBtnAdd.setEnabled(true);
            }
        }

        checkID = getIntent().getIntExtra("CheckId",0);

        //商品名検索の場合
        if (getIntent().getIntExtra("CheckId",0)==R.id.btn_item_name) {
            // Name search takes free text, and the Add button becomes the search trigger that
            // opens the result list.
            mEdtItemCode.setInputType(InputType.TYPE_CLASS_TEXT);
            //追加ボタンの画像を検索ボタンに変更する
            mBtnAdd.setImageResource(R.drawable.btn_search4_u);
        }
        // 品番編集ボックスが入力されたら、「追加」ボタンを有効にする
        mEdtItemCode.addTextChangedListener(new TextWatcher() {

            /**
             * 文字変更があった場合に品番の入力が行われたか判断する
             * @param s Editable
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Only code search changes Add here: "12345" disables it and "123456" enables it.
                // In name mode the watcher leaves Add as it is.
                String edtItemCode = s.toString();
                //商品コードの場合
                if (getIntent().getIntExtra("CheckId",0)==R.id.btn_item_code) {
                    //バーコードまたは手入力が可能とするため、6桁以上では追加ボタンが押せるようにする
                    mBtnAdd.setEnabled(edtItemCode.length() >= 6);
                }
            }

            /**
             * 文字変更前に呼び出される
             * @param s CharSequence
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            /**
             * 文字変更中に呼び出される
             * @param s CharSequence
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        LogUtil.logOutput(mContext, 2, "画面初期処理終了");
    }

    /**
     * 画面のボタン制御を行う。
     */
    @SuppressWarnings("unchecked")
    private void initButton() {

        // 戻るボタン
        mBtnReturn = findViewById(R.id.btn_back);
        if(mBtnReturn != null) {
            // Leaving by the back button waits for reading to stop; if no read is active,
            // stopReadBarcode calls done at once and the screen finishes right away.
            mBtnReturn.setOnClickListener(v -> {
                if (isFastDoubleClick()) {
                    return;
                }
                LogUtil.logOutput(mContext, 2, "戻るボタンクリック");
                stopReadBarcode(false, () -> {
                    LogUtil.logOutput(mContext, 2, "done callback");

                    finish();
                });
            });
        }

        // 追加ボタン
        mBtnAdd = findViewById(R.id.btn_add);
        if (mBtnAdd != null) {
            mBtnAdd.setOnClickListener(v -> {
                if (isFastDoubleClick()) {
                    return;
                }
                //連打防止のため一時的にボタンを押せなくする
                mBtnAdd.setClickable(false);
                // Besides isFastDoubleClick, the button is made unclickable for 500 ms and
                // restored by a posted Handler task; the delete, clear-all and confirm buttons use
                // the same guard.
                new Handler().postDelayed(() -> mBtnAdd.setClickable(true), 500);

                // Surrounding spaces are trimmed, so "  123456 " is checked and stored as
                // "123456".
                mCode = mEdtItemCode.getText().toString().trim();
                //商品名検索の場合
                if (getIntent().getIntExtra("CheckId", 0) == R.id.btn_item_name) {
                    String namespace = "SECTION_RFID";
                    String key = "KEY_TERMINAL_LOCATION";
                    String value = "";

                    //端末設置場所設定値取得
                    value = Util.getSharedPreferences(mContext,namespace, key, "");

                    //値が取得できない場合は画面に戻る
                    if (value.equals("")) {
                        // Name search needs the terminal-location preference; when it is empty the
                        // handler shows an error and stops before any read is stopped or screen
                        // opened.
                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "端末設置場所が未設定です", null, null);
                        return;
                    }

                    //商品名が入力されている場合
                    if (mCode.length() > 0) {

                        //リード停止
                        stopReadBarcode(true, () -> {
                            // Reading is stopped with errorFlg true, so stop failures appear as
                            // dialogs; the chosen items come back through onActivityResult with
                            // request code 1001.
                            LogUtil.logOutput(mContext, 2, "Search MultiItem done callback");

                            //商品名検索一覧画面へ遷移する
                            Intent intent = new Intent(this, SearchListActivity.class);
                            intent.putExtra("CheckId", R.id.btn_item_name);
                            intent.putExtra("TextSearch", mCode);
                            // Request code 1001 marks the name-search result list for
                            // onActivityResult.
                            startActivityForResult(intent, 1001);
                        });
                    } else {
                        //商品名を入力する旨を通知する
                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "商品名を入力してください", null, null);
                    }
                } else {
                    //品番チェック
                    if (checkJanValid(mCode))
                        return;
                    //リストに品番を追加し、リストビューに表示する
                    if (!addItemCodeList(mCode, "")) return;

                    //入力した品番のクリア
                    mEdtItemCode.getEditableText().clear();

                    //追加ボタンを無効にする
                    mBtnAdd.setEnabled(false);
                    // A list that has at least one row can always be cleared, so clear-all is
                    // enabled after every accepted code.
                    mBtnAllDelete.setEnabled(true);
                    //検索ボタンを有効にする
                    if (!mItemCodeAdapter.existSelectedData()) {
                        mBtnConfirm.setEnabled(true);
                    }
                }
            });
        }

        // 削除ボタン
        mBtnDelete = findViewById(R.id.btn_delete);

        if (mBtnDelete != null) {
            mBtnDelete.setOnClickListener(v -> {
                if (isFastDoubleClick()) {
                    return;
                }
                //連打防止のため一時的にボタンを押せなくする
                mBtnDelete.setClickable(false);
                new Handler().postDelayed(() -> mBtnDelete.setClickable(true), 500);

                // Each removed row is also taken out of the application read list, matching its
                // manage code to the row's item code; only the first match is removed.
                MainApplication app = (MainApplication)getApplication();
                //選択された商品コードをアダプタから削除する
                for (SearchData searchData : mItemCodeAdapter.getSelectedData()) {
                    //品番検索リスト情報を削除する
                    if (app.getSearchItemListRead() != null) {
                        if (app.getSearchItemListRead().size() > 0) {
                            //品番リストから、選択された商品コードを削除する
                            for (int index = 0; index < app.getSearchItemListRead().size(); index++) {
                                if (app.getSearchItemListRead().get(index).getManageCode().equals(searchData.getItemCode())) {
                                    app.getSearchItemListRead().remove(index);
                                    break;
                                }
                            }
                        }
                    }
                    mItemCodeAdapter.remove(searchData);
                }
                mItemCodeAdapter.notifyDataSetChanged();
                // Delete is switched off after the checked rows are removed. When rows remain,
                // confirm is re-enabled; when the list empties, only clear-all is switched off.
                mBtnDelete.setEnabled(false);
                //品番リストが0件になった場合、ボタン状態制御を行う
                if (mItemCodeAdapter.getCount() == 0) {
                    mBtnAllDelete.setEnabled(false);
                } else if (mItemCodeAdapter.getCount() > 0) {
                    //検索ボタンを有効にする
                    mBtnConfirm.setEnabled(true);
                }
            });
        }

        // 全削除ボタン
        mBtnAllDelete = findViewById(R.id.btn_all_delete);

        if (mBtnAllDelete != null) {
            mBtnAllDelete.setOnClickListener(v -> {
                if (isFastDoubleClick()) {
                    return;
                }
                //連打防止のため一時的にボタンを押せなくする
                mBtnAllDelete.setClickable(false);
                new Handler().postDelayed(() -> mBtnAllDelete.setClickable(true), 500);
                //リストをクリアする
                mItemCodeAdapter.clear();

                //品番リストをクリアする
                MainApplication app = (MainApplication)getApplication();
                // The shared read list is set to null, not emptied, so readers of it elsewhere
                // must allow for null.
                app.setSearchItemListRead(null);
                //各種ボタンを無効にする
                mBtnConfirm.setEnabled(false);
                // Add is left untouched; its state still follows the edit box.
                mBtnDelete.setEnabled(false);
                mBtnAllDelete.setEnabled(false);
            });
        }

        // 商品探索ボタン
        mBtnConfirm = findViewById(R.id.btn_confirm);
        if (mBtnConfirm != null) {
            mBtnConfirm.setOnClickListener(v -> {
                if (isFastDoubleClick()) {
                    return;
                }
                //連打防止のため一時的にボタンを押せなくする
                mBtnConfirm.setClickable(false);
                new Handler().postDelayed(() -> mBtnConfirm.setClickable(true), 500);

                // The list is built only after reading stops, with errorFlg true so stop errors
                // are shown.
                stopReadBarcode(true,() -> {
                    LogUtil.logOutput(mContext, 2, "done callback");

                    // Codes keep adapter order: the first row added is the first entry in
                    // itemCodeList.
                    ArrayList<String> list = new ArrayList<>();

                    // 品番リスト設定
                    List<ItemMasterItems> itemListMaster = new ArrayList<>();
                    // 検索リストに登録件数 Loop
                    for (int idx=0; idx<mItemCodeAdapter.getCount(); idx++) {

                        // アダプタから商品コードを設定する
                        list.add(mItemCodeAdapter.getItem(idx).getItemCode());
                        //品番リストから品名を設定する
                        String itemName = DAOMasterUpdate.getItemName(this,mItemCodeAdapter.getItem(idx).getItemCode());
                        // Each entry gets the master name looked up by code, the scanned code as
                        // its manage code, and "0" as its item code.
                        ItemMasterItems itemMaster = new ItemMasterItems();
                        itemListMaster.add(itemMaster);
                        itemMaster.setItemName(itemName);
                        itemMaster.setManageCode(mItemCodeAdapter.getItem(idx).getItemCode());
                        //品種コードは使用しない
                        itemMaster.setItemCode("0");
                    }

                    //品番リストが0件の場合
                    if (itemListMaster.size() == 0) {
                        // With zero rows the search screen is not opened; the user stays on this
                        // screen with reading already stopped.
                        Util.showCustomAlertDialog(mContext,getString(R.string.title_error),"品番を入力してください。",null,null);
                        return;
                    }

                    // The shared read list is replaced with the rows currently on screen just
                    // before the search screen starts.
                    mApp.setSearchItemListRead(itemListMaster);
                    Intent i = new Intent(this, SearchActivity.class);

                    i.putExtra("itemCodeList", list);
                    i.putExtra("multiSearchFlag", true);
                    i.putExtra("CheckId",getIntent().getIntExtra("CheckId",0));
                    LogUtil.logOutput(mContext, 2, "探索画面へ遷移");
                    // The search screen is passed the codes, multiSearchFlag true and the original
                    // CheckId; request code 1002 is used for it.
                    startActivityForResult(i, 1002);
                });
            });
        }
    }

    /**
     * リストビューアダプタを初期化する
     */
    private void initListView() {
        // リスト設定
        mListView = findViewById(R.id.list_item_code);
        // The adapter is given the CheckId too, so rows can be shown differently for code and name
        // search.
        mItemCodeAdapter = new SearchMultiItemListAdapter(this, R.layout.list_multi_search_row, getIntent().getIntExtra("CheckId",0));
        mListView.setAdapter(mItemCodeAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            //リストボックスを選択させない
            mListView.setEnabled(false);
            // The whole list is disabled for 500 ms after each tap to stop fast repeated toggles.
            new Handler().postDelayed(() -> mListView.setEnabled(true), 500);
            LogUtil.logOutput(mContext, 2, "リスト" + (position + 1) + "行目を選択");

            //チェックボックス選択状態を切り替える
            SearchData searchData = mItemCodeAdapter.getItemSelect(position);
            // Tapping a row toggles its checked state; the button states below follow from whether
            // any row is now checked.
            searchData.setChecked(!searchData.isChecked());

            //チェックボックスが選択されている場合
            if (mItemCodeAdapter.existSelectedData()) {
                //削除ボタンを選択可にし、検索ボタンを選択不可にする
                mBtnDelete.setEnabled(true);
                // While any row is checked, only deletion is offered; the search cannot start
                // until every row is unchecked.
                mBtnConfirm.setEnabled(false);
            } else {
                //削除ボタンを選択不可にし、検索ボタンを選択可にする
                mBtnDelete.setEnabled(false);
                mBtnConfirm.setEnabled(true);
            }
            mItemCodeAdapter.notifyDataSetChanged();
        });
    }

    /**
     * 入力品番がJANで有効かどうかをチェックする
     * @return 無効:true 有効:false
     */
    private boolean checkJanValid(String itemCode){
        //桁数が6,7,8,12,13桁のいずれかか判断する
        if(itemCode.length() != 6 &&
                itemCode.length() != 7 &&
                itemCode.length() != 8 &&
                itemCode.length() != 12 &&
                itemCode.length() != 13){
            //エラーを通知する
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error)
                    , getString(R.string.item_search_error_code), null, null);
            // Allowed lengths are 6, 7, 8, 12 and 13; for example "12345" or a ten-character code
            // is rejected here with the shared error dialog.
            return true;
        }
        // A seven-character code passes only with a leading '0': "0123456" goes on to the digit
        // check, while "1234567" is rejected.
        if (itemCode.length()==7){
            char prefix = itemCode.charAt(0);
            if (prefix!='0'){
                //エラーを通知する
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error)
                        , getString(R.string.item_search_error_code), null, null);
                return true;
            }
        }
        //品番が数字のみか判断する
        if(Util.isNotNumber(itemCode)) {
            //エラーを通知する
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error)
                    , getString(R.string.item_search_error_code), null, null);
            // Codes of the right length that contain a non-digit, such as "12A456", are rejected
            // by Util.isNotNumber.
            return true;
        }
        // Returning false means valid; every rejection path has already shown the same error
        // message.
        return false;
    }


    /**
     * 品番リストへの商品探索アイテムの追加を行う
     * @param itemCode 商品コード
     * @param itemName 品名
     * @return true:リスト更新成功 false:リスト更新失敗
     */
    private boolean addItemCodeList(String itemCode, String itemName) {

        //品番リストがMAXの場合
        if (mItemCodeAdapter.getCount() >= 8) {
            //品番が追加できない旨を通知する
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error)
                    , getString(R.string.err_search_msg_008), null, null);
            // The limit is eight rows, so the ninth code gets err_search_msg_008 and the caller
            // stops its work.
            return false;
        }

        //リスト項目数分繰り返す
        for (int index=0; index<=mItemCodeAdapter.getItemCodeList().size()-1; index++){
            // An existing code counts as success without adding a row, so callers treat duplicates
            // like additions.
            if (mItemCodeAdapter.getItem(index).getItemCode().equals(itemCode)) {
                return true;
            }
        }
        //選択されていない旨を格納し、アダプタに追加する
        SearchData searchData = new SearchData();
        // New rows start unchecked, so adding never disables confirm through the selection rule.
        searchData.setItemCode(itemCode);
        searchData.setChecked(false);
        searchData.setItemName(itemName);
        mItemCodeAdapter.add(searchData);

        return true;
    }

    /**
     * デバイス接続処理を行う
     */
    protected void deviceConnect() {

        // Runs on its own thread, so the sleeps below and the connection calls do not block the UI
        // thread.
        Thread threadConnect = new Thread(() -> {
           try {
               // Polls at most 10 times, 500 ms apart (about five seconds), until either the
               // connection state or the device state becomes 1.
               int count = 10;
               while((mLib.getConnectionState() != 1)
                       && (mLib.getState() != 1) && count > 0) {
                   LogUtil.logOutput(mContext, 2, "device already opened. so retry:" + count);
                   count--;
                   try {
                       Thread.sleep(500);

                   } catch (InterruptedException e) {
                   }
               }

               // Connection state 1 means already connected: reading starts directly without
               // reconnecting.
               if (mLib.getConnectionState() == 1) {
                   //商品コード検索の場合
                   if (getIntent().getIntExtra("CheckId",0)==R.id.btn_item_code) {
                       //バーコード読取を開始する
                       startReadBarcode(false);
                   }
               } else if (mDeviceName.startsWith("UF-3000") && existsUsbDevice()) {
                   // USB接続でUSBデバイスがあれば接続
                   connectUsb(mRFIDConnectedCallback);
               } else {
                   // Device names not starting with "UF-3000" use Bluetooth; a "UF-3000" with no
                   // USB device found gets a null target.
                   if (!mDeviceName.startsWith("UF-3000")) {  // Bluetooth接続
                       //ペアリング済みのデバイス一覧を取得する
                       if (mLib.getBluetoothList(mAdressArray) != 0) {
                           //エラーを通知する
                           Util.showCustomAlertDialog(mContext, "エラー",getString(R.string.message_processfailed_getBluetoothList), null, null);

                           LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_getBluetoothList));
                           // 異常終了
                           throw new Exception();
                       }
                       //1台でもペアリングされていれば、接続を試みる
                       if (mAdressArray.size() <= 0) {
                           Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.msg_not_pairing), null, null);
                           // 異常終了
                           throw new Exception();
                       }
                       // The first paired address is used; an empty list or a list error throws,
                       // and the catch below only logs it.
                       mConnectedString = mAdressArray.get(0);
                   } else {
                       mConnectedString = null;
                   }

                   //接続を試みる
                   deviceConnect(mConnectedString, mRFIDConnectedCallback);
               }
           } catch (Exception e) {
               //各種例外処理
               e.printStackTrace();

               //上記の場合でも異常終了はさせない　ログのみ出力
               LogUtil.logOutput(mContext,0,"deviceConnect処理エラー");
               LogUtil.logOutput(mContext,0,e.getMessage());
           }
        });
        threadConnect.start();
    }

    /**
     * When no read is active, the callback runs at once on the caller's thread; otherwise it runs
     * from the library's stop callback.
     */
    public void stopReadBarcode(boolean errorFlg, SearchCondActivity.MyCallback callback){
        LogUtil.logOutput(mContext, 2, "リード停止処理開始");
        if(!mIsStartReadBarcode) {
            LogUtil.logOutput(mContext, 2, "Not startReading now.");
            if(callback != null)
                callback.done();
            return ;
        }

        // The stop callback clears the scanning flag and calls done even when resultCode is
        // non-zero, so navigation still happens after a failed stop.
        int result = mLib.stopReadBarcode((barcodedata, resultCode, resultCodeExtended) -> {
            LogUtil.logOutput(mContext, 2, "バーコード継続読取停止用コールバック");


            // 失敗した場合
            if (resultCode != 0 ) {
                LogUtil.logOutput(mContext, 1, getString(R.string.message_barcode_stopRead_error));
                if(errorFlg)
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_stopReadTags), null, null);

            } else
                LogUtil.logOutput(mContext, 2, "バーコード継続読取停止処理成功");

            // The scanning flag is cleared here, in the stop callback; the only other places it
            // changes are disconnectDevice and the end of startReadBarcode.
            dismissProgress();

            //スキャン中フラグをオフする
            mIsStartReadBarcode = false;

            if(callback != null)
                callback.done();
        });

        // リードの停止で失敗した場合
        if (result != 0) {
            // A non-zero result from the stop request is reported, shown as a dialog only when
            // errorFlg is true.
            LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_stopReadTags));
            if(errorFlg)
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_stopReadTags), null, null);
        }
    }

    /**
     * バーコード連続読み込み開始処理を行う
     */
    public void startReadBarcode(boolean errorFlg) {

        LogUtil.logOutput(mContext, 2, "バーコード継続読取モード処理開始");

        // Waits 500 ms on the calling thread before setting up the reader; the shown callers reach
        // this from the connect thread or from the connected callback.
        try{ Thread.sleep(500); }catch (InterruptedException  e) { }

        // The result of enableModelCheckProperty is only logged; setup goes on whatever it
        // returns.
        int result = mLib.enableModelCheckProperty((resultCode, resultCodeExtended) ->
                LogUtil.logOutput(mContext, 2, "enableModelCheckProperty callback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended)
                );
        LogUtil.logOutput(mContext, 2, "enableModelCheckProperty result=" + result);

        //結果を取得する
        result = mLib.setTriggerSwModeBarcode(1, (resultCode, resultCodeExtended) -> {

            // Setup is chained inside this callback: trigger mode, then startReadBarcode, then the
            // data event, each step stopping the chain on a non-zero code.
            LogUtil.logOutput(mContext, 2, "setTriggerSwModeBarcode callback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            if (resultCode != 0) {
                if(errorFlg)
                    //エラーを通知する
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.err_search_msg_001), null, null);
                return;
            }

            // readBarcodeCallBack gets every scanned code for as long as reading stays active.
            int result1 = mLib.startReadBarcode(readBarcodeCallBack,mContext);
            LogUtil.logOutput(mContext, 2, "startReadBarcode result=" + result1);
            // 失敗した場合
            if (result1 != 0) {
                if(errorFlg)
                    //エラーを通知する
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_barcode_startRead_error), null, null);

                LogUtil.logOutput(mContext, 2, "startReadBarcode return code=" + result1);
                LogUtil.logOutput(mContext, 1, getString(R.string.message_barcode_startRead_error));
                return;
            }

            // 連続読取り結果の通知を設定する
            int result2 = mLib.setDataEventEnabled(true);
            // Without the data event, continuous read results would not be delivered to
            // readBarcodeCallBack.
            LogUtil.logOutput(mContext, 2, "setDataEventEnabled result=" + result2);
            // 失敗した場合
            if (result2 != 0) {
                if(errorFlg)
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_setDataEventEnabled), null, null);

                LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDataEventEnabled));
                return;
            }

            //スキャン中フラグをオンする
            mIsStartReadBarcode = true;

            LogUtil.logOutput(mContext, 2, "バーコード継続読取モード処理成功");
        });

        // The scanning flag is set only when all three steps in the callback succeed, so any
        // failure leaves stopReadBarcode on its no-op branch.
        LogUtil.logOutput(mContext, 2, "setTriggerSwModeBarcode result=" + result);

        // 失敗した場合
        if (result != 0) {
            if(errorFlg)
                //エラーを通知する
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_barcode_startRead_error), null, null);
        }
    }

    /**
     * 商品探索からの戻り処理を行う。
     * @param requestCode リクエストコード
     * @param resultCode 戻りコード
     * @param data インテント
     */
    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1002 from the search screen closes this screen whatever the request code
        // was; for code search it also passes 1002 back to the caller.
        if (resultCode==1002){
            //呼び出し元画面に戻る
            if (checkID==R.id.btn_item_code) setResult(1002);
            finish();
        } else if (requestCode == 1001) {
            // Items chosen on the name-search list come back through the application master list,
            // not through the result intent.
            MainApplication app = (MainApplication) getApplication();
            if (app.getSearchItemMasterList() != null) {
                List<ItemMasterItems> itemListMaster = new ArrayList<>();
                // リスト件数
                for (int index = 0; index <= app.getSearchItemMasterList().size() - 1; index++) {
                    // 選択されている場合
                    if (app.getSearchItemMasterList().get(index).getPositionSelectChoice() > -1) {
                        // 品番リストが上限に達した場合
                        if (!addItemCodeList(app.getSearchItemMasterList().get(index).getItemCode(), app.getSearchItemMasterList().get(index).getItemName())) {
                            // When the list hits eight rows, this returns at once, so neither the
                            // read list nor the master list below is updated.
                            return;
                        }

                        //全削除ボタンを有効にする
                        mBtnAllDelete.setEnabled(true);
                        // Confirm is enabled only when no row is checked, the same rule as for
                        // scanned codes.
                        if (!mItemCodeAdapter.existSelectedData()) {
                            //商品探索ボタンを有効にする
                            mBtnConfirm.setEnabled(true);
                        }
                        // Every selected item, including one already shown, is added to the new
                        // read list with item code "0".
                        ItemMasterItems itemMaster = new ItemMasterItems();
                        itemListMaster.add(itemMaster);
                        itemMaster.setItemName(app.getSearchItemMasterList().get(index).getItemName());
                        itemMaster.setManageCode(app.getSearchItemMasterList().get(index).getItemCode());
                        itemMaster.setItemCode("0");
                    }
                }
                //検索リストにセットする
                app.setSearchItemListRead(itemListMaster);
                // The read list is replaced by only this return's selections, and the master list
                // is cleared so the same selections are not read twice.
                app.setSearchItemMasterList(null);
            }
        }
    }
}
