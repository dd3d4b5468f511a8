/*
 * Shows the read details for one item code during an inventory count and lets the user adjust or
 * reset them. onCreate takes the item code from the launching intent and finds its entry in the
 * application-wide table of read data. updateView rebuilds the list from that entry, with barcode
 * rows first and EPC serial rows after, and refreshes the read and total counts. The reset button
 * and the barcode quantity dialog change the entry's lists and read count and write the table back
 * to the application. The search screen is opened for the whole item or for one serial, and a
 * RESULT_OK from it triggers a redraw. Each change sets RESULT_FIRST_USER so the calling screen
 * knows to redraw.
 */
package jp.co.talvito.rfmeister;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.talvito.rfmeister.adapter.InventoryCategoryLevelListAdapter;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.CategoryLevelItems;
import jp.co.talvito.rfmeister.data.DAOCategoryMaster;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.InventoryBarcodeItems;
import jp.co.talvito.rfmeister.data.InventoryData;
import jp.co.talvito.rfmeister.data.InventoryEpcItems;
import jp.co.talvito.rfmeister.data.ItemMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 棚卸:品番読取明細画面
 */

public class InventoryItemDetailActivity extends RFIDBaseActivity {

    /**
     * Request code shared by both search launches (the search button and a tap on a serial row);
     * onActivityResult only reacts to this code.
     */
    private final int REQUEST_SEARCH_CODE = 10;

    /**
     * Item code from the launching intent; it is the key into the application's read-data table
     * and is passed on to the search screen. It stays null if the intent was missing.
     */
    private String							mItemCode;                      // 品番
    private ItemDetailAdapter				mItemListAdapter = null;        // リストView 内の品番明細エリア
    private TextView						mTvItemCode;                    //　品番
    private TextView						mTvItemName;                    // 品名
    private TextView						mTvManagementCode;              // 管理番号
    private TextView						mTvCategory1;                   // カテゴリー1
    private TextView						mTvCategory2;                   // カテゴリー2
    private TextView						mRead;                          // リード
    private TextView						mTotal;                         // 合計
    private ImageButton 					mBtnReset;                      // リセットボタン
    private ImageButton					    mBtnSearch;                     // 探索ボタン

    private ItemMasterItems					mItemMaster;                    // 品番マスター

    private final int mListActivityReqId = 1;

    /**
     * Reference to the application-wide table keyed by item code; it is fetched again before each
     * use, and changes are written back through setInventoryDataHash.
     */
    private Hashtable<String, InventoryData> mReadDataTable;		        // 読み取ったデータのリスト
    /**
     * Entry for mItemCode in the table; the reset and quantity-edit handlers change it in place.
     * It keeps its last value when the key is no longer in the table.
     */
    private InventoryData                    mInventoryData;
    private EpcConverter                     epcConverter;

    /**
     * Read from shared preferences with a default of false; when true, the category fields show
     * raw codes and the category XML file is never read.
     */
    private boolean                          checkCategoryCode;             // カテゴリ名の有無（ＴＲＵＥ：カテゴリ番号　ＦＡＬＳＥ：カテゴリ名）

    /**
     * Loads the preference and intent data and looks up the entry before initView runs, because
     * initView calls updateView, which needs mItemCode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logOutput(mContext, 2, "onCreate開始");

        super.onCreate(savedInstanceState);

        // レイアウトをセット
        setContentView(R.layout.activity_inventory_item_detail);

        //EPC変換クラス初期化
        epcConverter = new EpcConverter(this);

        // カテゴリ名の有無
        checkCategoryCode = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_CATEGORY_CODE_DISPLAY", false);

        // 呼び出し元から渡された情報を受け取る
        Intent intent = this.getIntent();
        // The index defaults to -1 and is only logged. With no intent an error dialog is shown,
        // but setup continues with a null item code, so no entry is found.
        int inventoryIndexNum = -1;
        if(intent == null){
            LogUtil.logOutput(this, 0, "intent data does not exist.");
            Util.showCustomAlertDialog(this, getString(R.string.title_error), getString(R.string.err_inventory_msg_001), null, null);
        } else {
            inventoryIndexNum = intent.getIntExtra("InventoryIndexNum", -1);
            mItemCode = intent.getStringExtra("ItemCode");
            LogUtil.logOutput(this, 2, "intent inventoryIndexNum=" + inventoryIndexNum + ", itemCode=" + mItemCode);
        }

        //このアプリの読み取りデータ取得
        mReadDataTable=((MainApplication)getApplication()).getInventoryDataHash();

        //一致データ抽出
        if (mReadDataTable!=null && mItemCode!=null){
            // If the code is not in the table, mInventoryData stays null and updateView returns
            // early, leaving the list and counts empty.
            if (mReadDataTable.containsKey(mItemCode)) {
                mInventoryData = mReadDataTable.get(mItemCode);
                LogUtil.logOutput(this, 2, "found target item =" + mItemCode + " from mReadDataTable");
            }
        }

        // 画面項目の初期化
        initView();

        LogUtil.logOutput(mContext, 2, "onCreatem終了");
    }

    /**
     * onStart
     */
    @Override
    protected void onStart(){
        // getItemInfo runs on every start, not only in onCreate, so the master fields are loaded
        // again each time the screen becomes visible, including after returning from the search
        // screen.
        super.onStart();
        LogUtil.logOutput(mContext, 2, "onStart開始");
        getItemInfo();
        LogUtil.logOutput(mContext, 2, "onStart終了");
    }
    /**
     * onResume
     */
    @Override
    protected void onResume(){
        LogUtil.logOutput(mContext, 2, "onResume処理開始");
        super.onResume();
        LogUtil.logOutput(mContext, 2, "onResume処理終了");
    }

    /**
     * onStop
     */
    @Override
    protected void onStop(){
        LogUtil.logOutput(mContext, 2, "onStop処理開始");
        super.onStop();
        LogUtil.logOutput(mContext, 2, "onStop処理終了");
    }
    /**
     * onBackPressed 戻るボタン押下
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        LogUtil.logOutput(mContext, 2, "onBackPressed処理終了");
    }

    /**
     * 定数、ヘッダー、リストビュー、フッターの初期化を実行する
     */
    private void initView() {

        // Finds the views, wires the search, reset and back buttons, and fills the list once. The
        // adapter must be set before updateView because updateView clears it and adds rows to it.
        LogUtil.logOutput(mContext, 2, "画面初期化開始");

        // タイトル設定処理
        setTitleBar(R.color.colorTitleBarBgInventory, "品番明細");

        mTvItemCode = findViewById(R.id.txt_item_code);
        mTvItemName = findViewById(R.id.txt_item_name);
        mTvManagementCode = findViewById(R.id.txt_management_code);
        mTvCategory1 = findViewById(R.id.txt_category1);
        mTvCategory2 = findViewById(R.id.txt_category2);

        mRead = findViewById(R.id.txt_serial_read);
        mTotal = findViewById(R.id.txt_serial_total);

        //探索ボタンの設定
        mBtnSearch = findViewById(R.id.btn_search);
        mBtnSearch.setVisibility(View.VISIBLE);

        // 「探索」ボタン
        mBtnSearch.setOnClickListener(v -> {
            // Two guards against repeat taps: isFastDoubleClick, and disabling the button for 500
            // ms.
            if (isFastDoubleClick()) {
                return;
            }
            mBtnSearch.setClickable(false);
            new Handler().postDelayed(() -> mBtnSearch.setClickable(true),500);
            Intent intent = new Intent(mContext, SearchActivity.class);
            intent.putExtra("itemCode", mItemCode);
            // The "inventory" flag marks this as a search over the whole item; the row-level
            // search passes "oneItem" plus a serial number instead.
            intent.putExtra("inventory", true);
            startActivityForResult(intent, REQUEST_SEARCH_CODE);
            LogUtil.logOutput(mContext, 2, "探索画面へ遷移");
        });

        // リセットボタン
        mBtnReset = findViewById(R.id.btn_reset);
        // Reset removes only the entries that have not been sent to the server. Entries whose
        // sendFlag is set are kept, and a reset with nothing unsent is refused.
        mBtnReset.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2,"click mBtnReset");
            try {
                // サーバ送信済みでないデータがあるか否か
                boolean is_UnsentData=false;
                boolean is_SentData=false;
                // サーバ送信済み判定オブジェクトBarcode
                if (mInventoryData.getBarcodeItemList() != null) {
                    // First pass only classifies the entries. It records whether any barcode or
                    // EPC entry is sent or unsent, and picks the warning text from that.
                    for (int idx=0; idx<mInventoryData.getBarcodeItemList().size(); idx++) {
                        if (mInventoryData.getBarcodeItemList().get(idx).sendFlag) {
                            is_SentData=true;
                        } else {
                            is_UnsentData=true;
                        }
                    }
                }
                // サーバ送信済み判定オブジェクトRFID
                if (mInventoryData.getEpcItemsList() != null) {
                    for (int idx=0; idx<mInventoryData.getEpcItemsList().size(); idx++) {
                        if (mInventoryData.getEpcItemsList().get(idx).sendFlag) {
                            is_SentData=true;
                        } else {
                            is_UnsentData=true;
                        }
                    }
                }

                // If there are no unsent entries, including when both lists are null or empty, the
                // refusal dialog is shown instead of the confirm dialog.
                if (is_UnsentData) {
                    String warnMsg;
                    if (is_SentData) {
                        // サーバ送信済みデータとサーバ送信済みでないデータの両方がある
                        warnMsg = getString(R.string.warn_inventory_reset_count1);
                    } else {
                        // サーバ送信済みでないデータのみある
                        warnMsg = getString(R.string.warn_inventory_reset_count2);
                    }
                    // The work is done only when the user confirms; cancel does nothing.
                    Util.showCustomAlertDialog(mContext, "", warnMsg, confirm_v -> {
                        List<InventoryBarcodeItems> tempBarcodeItemList = new ArrayList<>();
                        List<InventoryEpcItems> tempInventoryEpcItemsList = new ArrayList<>();

                        // Barcodeの読み取りデータからサーバ送信済みのものを残す
                        if (mInventoryData.getBarcodeItemList() != null) {
                            for (int i = 0; i < mInventoryData.getBarcodeItemList().size(); i++) {
                                if (mInventoryData.getBarcodeItemList().get(i).sendFlag) {
                                    tempBarcodeItemList.add(mInventoryData.getBarcodeItemList().get(i));
                                } else { // 未送信のものは読み取り数から引いておく
                                    // Barcode entries count by quantity, so an unsent one takes
                                    // its own read count off the total.
                                    mInventoryData.setReadCount(mInventoryData.getReadCount() - mInventoryData.getBarcodeItemList().get(i).getReadCount());
                                }
                            }
                        }
                        // RFIDの読み取りデータからサーバ送信済みのものを残す
                        if (mInventoryData.getEpcItemsList() != null) {
                            for (int i = 0; i < mInventoryData.getEpcItemsList().size(); i++) {
                                if (mInventoryData.getEpcItemsList().get(i).sendFlag) {
                                    tempInventoryEpcItemsList.add(mInventoryData.getEpcItemsList().get(i));
                                } else {
                                    // EPC entries count one per tag. Example: total 7 with an
                                    // unsent barcode of quantity 3, one unsent EPC and two sent
                                    // EPCs gives 7 - 3 - 1 = 3.
                                    mInventoryData.setReadCount(mInventoryData.getReadCount() -1);
                                }
                            }
                        }
                        // 呼び出し元へ画面再描画のためリクエストを返す
                        setResult(Activity.RESULT_FIRST_USER);

                        //このアプリの読み取りデータ取得
                        mReadDataTable=((MainApplication)getApplication()).getInventoryDataHash();
                        //一致データ抽出
                        if (mReadDataTable!=null && mItemCode!=null){
                            if (mReadDataTable.containsKey(mItemCode)) {
                                // The kept-only lists replace the table entry's lists only where
                                // that entry already had a non-null list.
                                if(mReadDataTable.get(mItemCode)!=null && mReadDataTable.get(mItemCode).getEpcItemsList()!=null) {
                                    mReadDataTable.get(mItemCode).setEpcItemsList(tempInventoryEpcItemsList);
                                }
                                if(mReadDataTable.get(mItemCode)!=null && mReadDataTable.get(mItemCode).getBarcodeItemList()!=null) {
                                    mReadDataTable.get(mItemCode).setBarcodeItemList(tempBarcodeItemList);
                                }
                            }
                        }
                        // 読み取り数と論理在庫数が共に0の場合はアプリのデータから取り除く、そうでない場合は読み取り数のみ設定しなおす
                        if(mInventoryData.getReadCount()==0 && mInventoryData.getLogicalStockCount() == 0) {
                            // An item with no reads and no logical stock is dropped from the table
                            // entirely. Otherwise only the new read count is copied onto the
                            // table's entry.
                            mReadDataTable.remove(mInventoryData.getItemCode());
                        } else {
                            mReadDataTable.get(mInventoryData.getItemCode()).setReadCount(mInventoryData.getReadCount());
                        }
                        ((MainApplication) getApplication()).setInventoryDataHash(mReadDataTable);
                        // 品番明細画面再描画
                        updateView();
                        // 探索ボタン無効
                        mBtnSearch.setEnabled(false);
                        mBtnSearch.setAlpha(0.5F);
                    }, cancel_v -> {
                    });
                } else {
                    // Shown when every entry has been sent, or there is nothing to reset.
                    Util.showCustomAlertDialog(mContext, "", "サーバ送信済データはリセットできません", null, null);
                }
            } catch (Exception e) {
                // Any exception in the reset handler, for example when mInventoryData is null, is
                // only printed and the screen is left unchanged.
                e.printStackTrace();
            }
        });

        // 品番明細エリア
        ListView listView = findViewById(R.id.lbl_serial_records);
        // The list's only adapter; updateView refills it on each redraw.
        mItemListAdapter = new ItemDetailAdapter(mContext);
        listView.setAdapter(mItemListAdapter);
        updateView();

        // フッター
        initButton();

        LogUtil.logOutput(mContext, 2, "画面初期化終了");
    }

    /**
     * One list row. isSerial picks the layout: an EPC row with a converted serial number, or a
     * barcode row with a quantity and a sent flag.
     */
    private static class SerialItem {
        int id;
        private boolean isSerial;
        private String serialNo;
        private boolean sendFlag;
        private int barcodeReadCont;
    }

    /**
     * Backs the detail ListView; getView also attaches the click handlers that open the search
     * screen or the quantity dialog.
     */
    public class ItemDetailAdapter extends BaseAdapter {

        final Context mContext;
        List<SerialItem> dataList = new ArrayList<>();
        final LayoutInflater inflater;

        public ItemDetailAdapter(Context context) {
            mContext = context;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(SerialItem item) {
            dataList.add(item);
            notifyDataSetChanged();
        }

        public void clearItem() {
            dataList.clear();
            notifyDataSetChanged();
        }

        /**
         * Replaces the list reference itself, so later addItem and clearItem calls work on the
         * caller's list.
         */
        public void setItem(List<SerialItem> list) {

            dataList = list;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id field is never set where rows are built, so every row reports 0.
            return dataList.get(position).id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Standard holder pattern: a new row is inflated and tagged with its holder, and a
            // recycled row reuses the holder from its tag.
            @SuppressLint("InflateParams") View rowView = convertView;
            final ViewHolder holder;

            // null = 新規作成
            if (null == rowView) {
                // カスタムリストを複製
                rowView = inflater.inflate(R.layout.inventory_serial_item_row, parent, false);

                // holderにViewを保持
                holder = new ViewHolder();
                holder.serialLL = rowView.findViewById(R.id.serial_layout);
                holder.serialTv = rowView.findViewById(R.id.txt_serial);
                holder.nextLL = rowView.findViewById(R.id.next_ll);
                holder.barcodeLL = rowView.findViewById(R.id.barcode_layout);
                holder.barcodeCountTv = rowView.findViewById(R.id.txt_barcode_read_count);
                holder.barcodeLabelTv = rowView.findViewById(R.id.txt_barcode_label);
                rowView.setTag(holder);

                // Viewを取得
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            final SerialItem item = dataList.get(position);
            RelativeLayout serialLL = holder.serialLL;
            final TextView barcodeCountTv = holder.barcodeCountTv;
            // Only one of the two sub-layouts is visible for each row.
            if (item.isSerial) {
                holder.serialLL.setVisibility(View.VISIBLE);
                holder.barcodeLL.setVisibility(View.GONE);
                holder.serialTv.setText(item.serialNo + "");

            } else {
                holder.serialLL.setVisibility(View.GONE);
                holder.barcodeLL.setVisibility(View.VISIBLE);
                holder.barcodeCountTv.setText(item.barcodeReadCont + "");
                if (item.sendFlag) {
                    holder.barcodeLabelTv.setText(getString(R.string.label_barcode_send));
                } else {
                    holder.barcodeLabelTv.setText(getString(R.string.label_barcode));
                }
            }

            final String serialNo = item.serialNo;

            // The serial sub-layout is only visible on EPC rows. Tapping it searches for that one
            // serial, and the tap is blocked for 500 ms.
            holder.serialLL.setOnClickListener(v -> {
                serialLL.setClickable(false);
                new Handler().postDelayed(() -> serialLL.setClickable(true),500);

                LogUtil.logOutput(mContext, 2, "intent itemCode=" + mItemCode + ", serialNo=" + serialNo);
                Intent intent = new Intent(mContext, SearchActivity.class);
                intent.putExtra("itemCode", mItemCode);
                intent.putExtra("serialNo", serialNo);
                intent.putExtra("oneItem", true);
                startActivityForResult(intent, REQUEST_SEARCH_CODE);
                LogUtil.logOutput(mContext, 2, "探索画面へ遷移");
            });

            // Sent rows return here, before the quantity-edit listener is attached.
            if (item.sendFlag) {
                return rowView;
            }

            // Opens a dialog for a new barcode quantity; the entered text comes back as the tag of
            // the view passed to the callback.
            holder.barcodeLL.setOnClickListener(v -> {
                v.setClickable(false);
                new Handler().postDelayed(() -> v.setClickable(true),500);
                // 数量変更ダイアログ表示
                Util.showCustomInputDialog(mContext, getString(R.string.info_inventory_msg_006), v_tag -> {
                    String inputText = v_tag.getTag().toString();
                    int readNum;
                    try {
                        // Text that is not an integer throws, which the catch below turns into an
                        // error dialog, with no count changed.
                        readNum = Integer.parseInt(inputText);

                        dataList.get(position).barcodeReadCont = readNum;
                        // 画面のReadを更新
                        barcodeCountTv.setText(readNum + "");

                        // アプリ全体のReadを変更
                        for (InventoryBarcodeItems items : mInventoryData.getBarcodeItemList()) {
                            if (!items.sendFlag) {
                                int oldBarcodeReadCount = items.readCount;
                                int oldTotalReadCount = mInventoryData.getReadCount();
                                // The total is adjusted by the difference, not recomputed.
                                // Example: total 10, old barcode quantity 4, new 6 gives 10 + 6 -
                                // 4 = 12.
                                items.readCount = readNum;
                                // mReadCountの変更（EPCは件数、BarCodeは数量）
                                mInventoryData.setReadCount(oldTotalReadCount + readNum - oldBarcodeReadCount);
                                LogUtil.logOutput(mContext, 2, "[BARCODE] readCount changed: " + oldBarcodeReadCount + " -> " + readNum + " itemCode=" + items.getItemCode());
                                LogUtil.logOutput(mContext, 2, "[EPC+BARCODE] readCount changed: " + oldTotalReadCount + " -> " + mInventoryData.getReadCount() + " itemCode=" + mInventoryData.getItemCode());
                                // Only the header read count is refreshed here; the list is not
                                // rebuilt.
                                mRead.setText(mInventoryData.getReadCount() + "");

                                //mReadCount変更によりmReadDataTableも変更
                                mReadDataTable.put(mInventoryData.getItemCode(), mInventoryData);
                                //変化データをアプリに送る
                                ((MainApplication) getApplication()).setInventoryDataHash(mReadDataTable);

                                // 呼び出し元へ画面再描画のためリクエストを返す
                                setResult(Activity.RESULT_FIRST_USER);
                                // read,total数のデバッグ出力
                                int mReadCount = ((MainApplication) getApplication()).getReadCount();
                                int mTotalReadCount = ((MainApplication) getApplication()).getTotalInventoryReadCount();
                                int mBaseReadCount = ((MainApplication) getApplication()).getTotalBaseReadCount();
                                LogUtil.logOutput(mContext, 2, "after read count update mReadCount=" + mReadCount + " mTotalReadCount=" + mTotalReadCount + ", mBaseReadCount=" + mBaseReadCount);
                            }
                        }
                    } catch (Exception e) {
                        // Covers parse failures and any other error in the update, for example a
                        // null barcode list.
                        LogUtil.logOutput(mContext, 0, e.toString());
                        Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.err_inventory_msg_014), null, null);
                    }
                });
            });

            return rowView;
        }

        /**
         * Caches the row's child views so a recycled row does not search for them again.
         */
        private class ViewHolder {
            RelativeLayout serialLL;
            TextView serialTv;
            RelativeLayout nextLL;
            LinearLayout barcodeLL;
            TextView barcodeCountTv;
            TextView barcodeLabelTv;
        }
    }

    /**
     * 共通処理(フッター)
     */
    private void initButton() {
        // フッター取得
        mBtnReturn = findViewById(R.id.btn_back);
        // ボタンクリックリスナー
        if (null != mBtnReturn) {
            // Back button from the footer, with the same double-tap guards as search; it only
            // finishes the activity.
            mBtnReturn.setOnClickListener(v -> {
                if (isFastDoubleClick()) {
                    return;
                }
                mBtnReturn.setClickable(false);
                new Handler().postDelayed(() -> mBtnReturn.setClickable(true),500);
                LogUtil.logOutput(mContext, 2, "戻るボタンクリック");
                finish();
            });
        }
    }
    /**
     * 品番マスター情報を取得し、画面に表示する
     */
    private void getItemInfo() {
        // Fills the header from the item master, looked up by base code and item code. If no
        // master record is found, an error is shown and the name, management code and category
        // fields are left as they were.
        LogUtil.logOutput(mContext, 2, "getItemInfo start");
        // 拠点コードを取得
        long baseCode = getBaseCode();
        // 画面に品番を表示
        mTvItemCode.setText(mItemCode);
        // 品番マスターから品番情報を取得
        mItemMaster = DAOItemMaster.getItemMaster(mContext, baseCode, mItemCode);
        if (null==mItemMaster){
            LogUtil.logOutput(mContext, 0, "getItemMaster failed");
            Util.showCustomAlertDialog(mContext, "", getString(R.string.err_inventory_msg_022), null, null);
            return;
        }

        // 品名
        String itemName = mItemMaster.getItemName();
        if( null == itemName )
            itemName = "";
        mTvItemName.setText(itemName);


        // 管理番号
        String manageCode = mItemMaster.getManageCode();
        if( null == manageCode )
            manageCode = "";
        mTvManagementCode.setText(manageCode);

        // カテゴリー1
        mTvCategory1.setText(getCategoryCodeOrName(DAOCategoryMaster.getCategoryCodeFromItemMasterWhere(mContext, mItemCode, 1), "1"));

        // カテゴリー2
        mTvCategory2.setText(getCategoryCodeOrName(DAOCategoryMaster.getCategoryCodeFromItemMasterWhere(mContext, mItemCode, 2), "2"));

        // Tapping the name shows the full name from the master in a dialog.
        mTvItemName.setOnClickListener(v -> Util.showCustomAlertDialog(mContext, "", mItemMaster.getItemName(), null, null));
        LogUtil.logOutput(mContext, 2, "getItemInfo end");
    }

    /**
     * Returns the text for one category field. In code mode, "" + cateCode turns a null code into
     * the text "null". Otherwise it returns the matching name, or "" when the file is missing, no
     * element matches, or parsing fails.
     */
    private String getCategoryCodeOrName(String cateCode, String cateNum) {
        if (checkCategoryCode) {
            return "" + cateCode;
        } else {
            // The category XML file sits in the master save directory. It is parsed again on every
            // call, so twice per getItemInfo.
            File file = new File(mApp.getSaveFileMaster() + "/カテゴリ.xml");
            if (file.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(file.getPath());
                    //XMLの読み込み
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(new InputSource(fis));
                    doc.getDocumentElement().normalize();
                    //Pathをもとに要素を取得
                    NodeList nodeList = doc.getElementsByTagName("CategoryMasterItems");
                    InventoryCategoryLevelListAdapter adapter = new InventoryCategoryLevelListAdapter(mContext);
                    CategoryLevelItems categoryLevelItems = new CategoryLevelItems();
                    categoryLevelItems.setCategoryLevel(Integer.MIN_VALUE);
                    categoryLevelItems.setCategoryLevelName(getString(R.string.category_level_all));
                    adapter.add(categoryLevelItems);
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element e = (Element) node;

                            String categoryNumber = getValue("CategoryNumber", e);
                            // A match needs both the category level ("1" or "2") and the code; the
                            // first matching element wins.
                            if ((categoryNumber).equals(cateNum)) {
                                String categoryCode = getValue("CategoryCode", e);
                                if ((categoryCode).equals(cateCode)) {
                                    return getValue("CategoryName", e);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached in name mode when nothing matched or an exception was caught.
        return  "";
    }

    /**
     *  画面表示更新処理
     */
    public void updateView() {
        // Fetches the table again so changes made by the search screen or by reset are picked up
        // before the list is rebuilt.
        LogUtil.logOutput(mContext, 2, "updateView start");
        //このアプリの読み取りデータ取得
        mReadDataTable=((MainApplication)getApplication()).getInventoryDataHash();

        //一致データ抽出
        if (mReadDataTable!=null && mItemCode!=null){
            if (mReadDataTable.containsKey(mItemCode)) {
                mInventoryData = mReadDataTable.get(mItemCode);
                LogUtil.logOutput(this, 2, "found target item =" + mItemCode + " from mReadDataTable");
            }
        }
        // With no entry found now or earlier, the list and counts are left as they are.
        if (mInventoryData == null) {
            return;
        }

        // クリアする
        mItemListAdapter.clearItem();

        // Barcodeのデータ
        if (mInventoryData.barcodeItemList != null && mInventoryData.barcodeItemList.size() > 0) {
            // Barcode rows are added first, one per barcode entry, keeping its quantity and sent
            // state.
            for (InventoryBarcodeItems items : mInventoryData.barcodeItemList) {
                SerialItem item = new SerialItem();
                item.isSerial = false;
                item.barcodeReadCont = items.getReadCount();
                if (items.sendFlag) {
                    item.sendFlag = true;
                }
                mItemListAdapter.addItem(item);
            }
        }
        // EPC entries are converted to serial numbers first, then added as rows after the barcode
        // rows.
        ArrayList<String> dispSerialList = new ArrayList<>();
        // リストの更新
        if (mInventoryData.epcItemsList != null && mInventoryData.epcItemsList.size() > 0) {
            for (InventoryEpcItems items : mInventoryData.epcItemsList) {
                // EPC⇒製造番号変換
                long serialNo = epcConverter.getEPCSerialNo(items.getEpcCode());
                // A converted value of zero or less is shown as an empty serial, so the tag still
                // takes up a row.
                if (serialNo > 0) {
                    dispSerialList.add(serialNo + "");
                } else {
                    dispSerialList.add("");
                }
            }
        }
        // addItem calls notifyDataSetChanged for every row; the list is small, and the order
        // matches the order of epcItemsList.
        for (String serialNo : dispSerialList) {
            SerialItem item = new SerialItem();
            item.isSerial = true;
            item.serialNo = serialNo;
            mItemListAdapter.addItem(item);
        }

        mRead.setText(mInventoryData.getReadCount() + "");
        mTotal.setText(mInventoryData.getLogicalStockCount() + "");
        // Reset stays disabled and dimmed while the read count is 0, and re-enabled otherwise.
        if (mInventoryData.getReadCount() == 0) {
            mBtnReset.setEnabled(false);
            mBtnReset.setAlpha(0.5F);
        } else {
            mBtnReset.setEnabled(true);
            mBtnReset.setAlpha(1.0F);
        }
        LogUtil.logOutput(mContext, 2, "updateView end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.logOutput(mContext, 2, "onActivityResult start");
        switch(requestCode){
            case REQUEST_SEARCH_CODE:
                // Only RESULT_OK from the search screen redraws; RESULT_FIRST_USER is then passed
                // on so the caller also redraws.
                if(resultCode== Activity.RESULT_OK){
                    // 画面描画更新
                    updateView();
                    // 呼び出し元へ画面再描画のためリクエストを返す
                    setResult(Activity.RESULT_FIRST_USER);
                }
                break;
        }
        LogUtil.logOutput(mContext, 2, "onActivityResult end");
    }
}
