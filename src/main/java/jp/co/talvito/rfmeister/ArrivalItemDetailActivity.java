/*
 * Shows the detail screen for one arrival item code: the item's header fields and one row per read
 * tag with its serial number and read mark. onCreate takes the item code and an optional no_data
 * flag from the intent and finds that item's entry in the application-wide arrival table. initView
 * then wires the views and runs initListView, whose updateView fills the list from that entry.
 * onStart runs getItemInfo on each start to fill the header from the item master and category
 * master. Category cells show either the raw code or a name looked up in a category XML file,
 * depending on a stored preference.
 */
package jp.co.talvito.rfmeister;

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
import jp.co.talvito.rfmeister.data.ArrivalDataItems;
import jp.co.talvito.rfmeister.data.ArrivalEpcItems;
import jp.co.talvito.rfmeister.data.CategoryLevelItems;
import jp.co.talvito.rfmeister.data.DAOCategoryMaster;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.ItemMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ArrivalItemDetailActivity extends RFIDBaseActivity
{
    /**
     * Created in initListView, and updateView writes into it, so updateView must not run before
     * initListView has run.
     */
    private ItemDetailAdapter mItemListAdapter;

    /**
     * onActivityResult refreshes the list only for results that carry this request code together
     * with RESULT_OK.
     */
    private final int REQUEST_SEARCH_CODE = 10;
    private final int mListActivityReqId = 1;

    //品番明細
    private TextView mTvItemCode;                   //品番
    private TextView mTvItemName;                   //品名
    private TextView mTvManagementCode;             //管理コード
    private TextView mTvCategory1;                  //カテゴリ1
    private TextView mTvCategory2;                  //カテゴリ2

    //シリアル明細ヘッダー
    private TextView mRead;                     //読取

    /**
     * Key into the arrival table and the item master. It is null when the intent has no "ItemCode"
     * extra, and then every table lookup is skipped.
     */
    private String mItemCode;

    /**
     * Becomes non-empty only when the intent passes a non-empty "no_data" extra. In that case the
     * read column header is hidden and every row's read mark is blanked.
     */
    private String noData = "";
    /**
     * When true, category cells show the category code itself instead of a name read from the
     * category XML file.
     */
    private boolean checkCategoryCode = false;

//品番情報
    //品番マスタ
    private ItemMasterItems mItemMaster;    //DAOItemMasterで取得
    //入荷一時を保持
    private Hashtable<String, ArrivalDataItems> mReadDataTable;
    /**
     * Set only when the table holds mItemCode. A later updateView that no longer finds the key
     * leaves the previously found entry in place.
     */
    private ArrivalDataItems mInventoryData;
    private EpcConverter epcConverter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LogUtil.logOutput(mContext, 2, "onCreate開始");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_arrival_item_detail);

        epcConverter = new EpcConverter(ArrivalItemDetailActivity.this);

        // Defaults to false when the preference key has never been stored, so names are looked up
        // by default.
        checkCategoryCode = Util.getBooleanSharedPreferences(ArrivalItemDetailActivity.this, "SECTION_RFID", "KEY_CATEGORY_CODE_DISPLAY", false);
        // 画面遷移時のパラメータを取得
        Intent intent = getIntent();
        // With no intent the error dialog is shown, but creation goes on with mItemCode null, so
        // the list stays empty.
        if (intent == null)
        {
            //エラー
            LogUtil.logOutput(ArrivalItemDetailActivity.this, 0, "intent data does not exist.");
            String title = getString(R.string.title_error);
            String msg = getString(R.string.err_inventory_msg_001);
            Util.showCustomAlertDialog(ArrivalItemDetailActivity.this, title, msg, null, null);
        }
        else
        {
            // Only logged here. It is -1 when the extra is absent.
            int inventoryIndexNum = intent.getIntExtra("InventoryIndexNum", -1);
            // A missing or empty extra leaves noData as "", which means read marks are shown.
            if(intent.getStringExtra("no_data") != null && intent.getStringExtra("no_data").length() > 0)
            {
                noData = intent.getStringExtra("no_data");
            }
            mItemCode = intent.getStringExtra("ItemCode");

            LogUtil.logOutput(ArrivalItemDetailActivity.this, 2, "intent inventoryIndexNum=" + inventoryIndexNum + ", itemCode=" + mItemCode);
        }

        MainApplication app = (MainApplication)getApplication();
        // 読取情報を保持する共通変数を取得
        mReadDataTable = app.getArrivalDataHash();
        // updateView repeats this same lookup, so the entry is refreshed whenever the list is
        // rebuilt.
        if (mReadDataTable != null && mItemCode != null)
        {
            if (mReadDataTable.containsKey(mItemCode))
            {
                mInventoryData = mReadDataTable.get(mItemCode);
                LogUtil.logOutput(ArrivalItemDetailActivity.this, 2, "found target item =" + mItemCode + " from mReadDataTable");
            }
        }
        // Must come after mItemCode and the table entry are set, because initView builds the list
        // straight away through initListView and updateView.
        initView();

        LogUtil.logOutput(mContext, 2, "onCreatem終了");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LogUtil.logOutput(mContext, 2, "onStart開始");

        // Runs on every start, so the header is rebuilt when the user comes back from another
        // screen. It relies on the TextViews bound in initView during onCreate.
        getItemInfo();

        LogUtil.logOutput(mContext, 2, "onStart終了");

    }

    @Override
    protected void onResume()
    {
        LogUtil.logOutput(mContext, 2, "onResume処理開始");

        super.onResume();

        LogUtil.logOutput(mContext, 2, "onResume処理終了");

    }

    @Override
    protected void onStop()
    {
        LogUtil.logOutput(mContext, 2, "onStop処理開始");

        super.onStop();

        LogUtil.logOutput(mContext, 2, "onStop処理終了");
    }


    @Override
    public void onBackPressed() {
        // The back key goes through the same click handler as the on-screen back button, so it
        // gets the same double-click guard and the same result handling.
        mBtnReturn.callOnClick();
        LogUtil.logOutput(mContext, 2, "onBackPressed処理終了");

    };


    /// <summary>
    /// 画面を初期化
    /// </summary>
    private void initView()
    {
        LogUtil.logOutput(mContext, 2, "画面初期化開始");

        // タイトルバーを設定
        setTitleBar(R.color.colorTitleBarBgArrival, "品番明細");

        // アイテム情報の方は固定となる
        // 品番をセット
        mTvItemCode = (TextView) findViewById(R.id.txt_item_code);

        // 品名をセット
        mTvItemName = (TextView) findViewById(R.id.txt_item_name);

        // 管理コードをセット
        mTvManagementCode = (TextView) findViewById(R.id.txt_management_code);

        // カテゴリ1をセット
        mTvCategory1 = (TextView) findViewById(R.id.txt_category1);

        // カテゴリ2をセット
        mTvCategory2 = (TextView) findViewById(R.id.txt_category2);

        //　読取をセット
        mRead = (TextView) findViewById(R.id.txt_serial_read);
        //シリアル明細
        TextView mTvSerialRecords = (TextView) findViewById(R.id.ll_serial_head_read);
        // With no_data set there are no read marks to show, so the column header for them is
        // hidden too.
        if(noData.length() > 0)
        {
            mTvSerialRecords.setVisibility(View.GONE);
        }
        // リストビューのアダプタを生成
        initListView();

        // ボタンを生成
        initButton();

        LogUtil.logOutput(mContext, 2, "画面初期化終了");
    }

    /// <summary>
    /// リストビューを設定（記録欄の表示テンプレートを指定）
    /// </summary>
    private void initListView()
    {
        ListView mLbSerialRecords = (ListView) findViewById(R.id.lbl_serial_records);
        mItemListAdapter = new ItemDetailAdapter(mContext);

        // リストビューにアダプタを設定
        mLbSerialRecords.setAdapter(mItemListAdapter);

        // Fills the list right away from the entry found in onCreate.
        updateView();
    }

    /// <summary>
    /// 戻るボタンを生成
    /// </summary>
    private void initButton()
    {
        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);

        if (mBtnReturn != null)
        {
            mBtnReturn.setOnClickListener(view -> {

                // 連続押下の場合、無効化とする
                if (isFastDoubleClick())
                {
                    return;
                }

                // The button stays disabled for 500 ms after a click, so repeated taps cannot
                // queue several finish calls.
                mBtnReturn.setClickable(false);

                // 遅延処理
                new Handler().postDelayed(() -> {
                    // 0.5秒後ボタンクリック有効化
                    mBtnReturn.setClickable(true);
                }, 500);

                LogUtil.logOutput(mContext, 2, "戻るボタンクリック");

                // 再開トリガーが渡されている場合は前画面に結果を返す
                if (getIntent().getStringExtra("RESUME_TRIGGER") != null)
                {
                    setResult(RESULT_FIRST_USER);
                }
                finish();
            });
        }
    }

    /// <summary>
    /// アイテムの情報を取得して表示
    /// </summary>
    private void getItemInfo()
    {
        LogUtil.logOutput(mContext, 2, "getItemInfo start");

        // This value is passed with the item code to the item master lookup.
        long currentDate = getBaseCode();

        mTvItemCode.setText(mItemCode);

        // 品番を持ってアイテムマスタを参照する
        mItemMaster = DAOItemMaster.getItemMaster(mContext, currentDate, mItemCode);
        // The item code is already shown, but name, management code and categories keep their
        // layout values when the master row is missing.
        if (mItemMaster == null)
        {
            LogUtil.logOutput(mContext, 0, "getItemMaster failed");

            String err_msg =  getString(R.string.err_inventory_msg_022);
            Util.showCustomAlertDialog(mContext, "", err_msg, null, null);
            return;
        }

        // 品名をセット
        String name = mItemMaster.getItemName();
        // A null name is shown as an empty text rather than "null".
        if (name == null)
        {
            name = "";
        }
        mTvItemName.setText(name);

        // 管理コードをセット
        String full_management_code = mItemMaster.getManageCode();
        if (full_management_code == null)
        {
            full_management_code = "";
        }
        mTvManagementCode.setText(full_management_code);

        // カテゴリ1をセット
        String category1 = DAOCategoryMaster.getCategoryCodeFromItemMasterWhere(mContext, mItemCode, 1);
        mTvCategory1.setText(getCategoryCodeOrName(category1, "1"));

        // カテゴリ2をセット
        String category2 = DAOCategoryMaster.getCategoryCodeFromItemMasterWhere(mContext, mItemCode, 2);
        mTvCategory2.setText(getCategoryCodeOrName(category2, "2"));

        // A tap shows the item name in a dialog, reading mItemMaster at tap time. The listener is
        // only attached when the master lookup succeeded.
        mTvItemName.setOnClickListener(view -> {
            Util.showCustomAlertDialog(mContext, "", mItemMaster.getItemName(), null, null);
        });

        LogUtil.logOutput(mContext, 2, "getItemInfo end");
    }

    /**
     * Gives back the code as is when checkCategoryCode is set; the + "" turns a null code into the
     * text "null". Otherwise it scans every CategoryMasterItems element and returns the
     * CategoryName of the first one whose CategoryNumber equals level and whose CategoryCode
     * equals category. For example, category "A01" at level "1" matches the element with
     * CategoryNumber 1 and CategoryCode A01. It returns "" when the file is absent, nothing
     * matches, or any step throws.
     */
    private String getCategoryCodeOrName(String category, String level)
    {
        if(checkCategoryCode)
        {
            return category + "";
        }

        // The category XML is read from the master save folder on every call, once for each
        // category level shown.
        File file = new File(mApp.getSaveFileMaster() + "/カテゴリ.xml");
        if (file.exists()) {

            try {
                //カテゴリNoからカテゴリ名を取得
                FileInputStream fis = new FileInputStream(file.getPath());
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(new InputSource(fis));

                // Normalizing merges adjacent text nodes, so each child element's value is read as
                // one piece.
                document.getDocumentElement().normalize();




                NodeList nList = document.getElementsByTagName("CategoryMasterItems");
                InventoryCategoryLevelListAdapter mCategoryLevelAdapter = new InventoryCategoryLevelListAdapter(mContext);

                CategoryLevelItems all_cate = new CategoryLevelItems();
                all_cate.setCategoryLevel(Integer.MIN_VALUE);
                all_cate.setCategoryLevelName(getString(R.string.category_level_all));
                mCategoryLevelAdapter.add(all_cate);


                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Node nNode = nList.item(temp);
                    // Only element nodes are cast to Element. Other node types are skipped.
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                        Element eElement = (Element) nNode;
                        String romot_category_num = getValue("CategoryNumber", eElement);;
                        if(romot_category_num.equals(level)){
                            //カテゴリ名を取得
                            String cate_code = getValue("CategoryCode", eElement) ;
                            // A null category never equals a code, so a missing category falls
                            // through to "".
                            if(cate_code.equals(category))
                            {
                                return getValue("CategoryName", eElement) ;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        return "";

    }
    /// <summary>
    /// シリアル明細リストのアダプタ
    /// </summary>
    public class ItemDetailAdapter extends BaseAdapter
    {
        final Context mContext;                 //コンテキスト
        /**
         * setItem swaps in the caller's list itself, so later changes to that list show up after
         * the next notify.
         */
        List<SerialItem> dataList = new ArrayList<>();                          //リストのアイテム
        final LayoutInflater inflater;          //コンポーネントを動的に生成するために使用

        public ItemDetailAdapter(Context context) {
            mContext = context;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /// <summary>
        /// リストにアイテムを追加
        /// </summary>
        public void addItem(SerialItem data)
        {
            // Each add notifies the ListView. updateView adds rows one at a time, so it notifies
            // once per tag.
            dataList.add(data);
            notifyDataSetChanged();     //リスト更新
        }

        /// <summary>
        /// リストのをクリア
        /// </summary>
        public void clearItem()
        {
            // Clearing before a rebuild keeps rows from piling up across updateView calls.
            dataList.clear();
            notifyDataSetChanged();     //リスト更新
        }

        /// <summary>
        /// リストにアイテムを設定
        /// </summary>
        public void setItem(List<SerialItem> item) {
            dataList = item;
            notifyDataSetChanged();     //リスト更新
        }

        /// <summary>
        /// アイテム数
        /// </summary>
        @Override
        public int getCount() {
            return dataList.size();
        }

        /// <summary>
        /// アイテムの取得
        /// </summary>
        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        /// <summary>
        /// ID
        /// </summary>
        @Override
        public long getItemId(int position) {
            // updateView never assigns id, so every row reports 0.
            return dataList.get(position).id;
        }

        /// <summary>
        /// アイテムごとのViewを作成して返す
        /// </summary>
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            // Views are inflated only when the ListView has none to recycle. The child views are
            // cached in the tag so recycled rows skip findViewById.
            if (view == null) {
                //view生成
                view = inflater.inflate(R.layout.arrival_serial_item_row, parent, false);

                //要素を取得
                RelativeLayout serialLayout = view.findViewById(R.id.serial_layout);
                TextView serialTv = view.findViewById(R.id.txt_serial);
                LinearLayout barcodeLayout = view.findViewById(R.id.barcode_layout);
                TextView serialTvRead = view.findViewById(R.id.ll_serial_head_read);
                View viewBg = view.findViewById(R.id.viewBg);

                //Viewホルダに入れる
                holder = new ViewHolder();
                holder.serialLL = serialLayout;
                holder.serialTv = serialTv;
                holder.barcodeLL = barcodeLayout;

                holder.serialTvRead = serialTvRead;
                holder.viewBg = viewBg;

                view.setTag(holder);
            } else {
                //既にある場合はホルダから取得
                holder = (ViewHolder) view.getTag();
            }

            //バーコードはここでは使われない
            holder.barcodeLL.setVisibility(View.GONE);

            // position stays within getCount, which is dataList.size(), because the ListView only
            // asks for positions it was told about.
            SerialItem item = dataList.get(position);//リストからアイテムを取得

            //Viewに情報を設定
            if (item.isSerial) {
                holder.serialLL.setVisibility(View.VISIBLE);
                String serial = item.serialNo + "";
                holder.serialTv.setText(serial);
            }

            // With no_data set, each row's background view is hidden and its read cell is cleared,
            // to match the hidden column header.
            if(noData.length() > 0)
            {
                holder.viewBg.setVisibility(View.GONE);
                holder.serialTvRead.setText("");
            }
            else
            {
                holder.viewBg.setVisibility(View.VISIBLE);
                // The ○ mark is shown for tags flagged as read in the arrival data. Unread tags
                // get an empty cell, which also clears text left on a recycled view.
                if(item.checkRead)
                {
                    holder.serialTvRead.setText("○");
                }
                else
                {
                    holder.serialTvRead.setText("");

                }
            }

            String getSerialNo = item.serialNo;//シリアル取得
            RelativeLayout getserialLL  = holder.serialLL;

            return view;
        }

        /// <summary>
        /// Viewホルダークラス
        /// </summary>
        private class ViewHolder {
            /**
             * Holds the child views of one row, found once at inflate time and reused on each
             * bind.
             */
            RelativeLayout serialLL;
            TextView serialTv;

            LinearLayout barcodeLL;
            TextView serialTvRead;
            View viewBg;

        }
    }
    /// <summary>
    /// シリアル明細のデータクラス
    /// </summary>
    private static class SerialItem {
        /**
         * Returned by getItemId but never assigned in updateView.
         */
        int id;                         //ID
        private boolean isSerial;       //シリアルか
        private String serialNo;        //シリアル
        private boolean checkRead;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.logOutput(mContext, 2, "onActivityResult start");

        //検索から戻った場合
        if (requestCode == REQUEST_SEARCH_CODE && resultCode == RESULT_OK ) {
            updateView();

            //一覧に結果を返す
            setResult(RESULT_FIRST_USER);

        }
        LogUtil.logOutput(mContext, 2, "onActivityResult end");
    }

    /**
     * Reloads the item's entry from the application's arrival table and rebuilds the list, one row
     * per tag, in table order. It then writes the read count into the header. If no entry was ever
     * found it returns early and leaves the list and count untouched.
     */
    public void updateView()
    {
        LogUtil.logOutput(mContext, 2, "updateView start");
        MainApplication app = (MainApplication)getApplication();
        mReadDataTable = app.getArrivalDataHash();
        if (mReadDataTable != null && mItemCode != null)
        {
            if (mReadDataTable.containsKey(mItemCode))
            {
                mInventoryData = mReadDataTable.get(mItemCode);
                LogUtil.logOutput(ArrivalItemDetailActivity.this, 2, "found target item =" + mItemCode + " from mReadDataTable");
            }
        }

        if(mInventoryData == null) {
            return;
        }

        // リスト生成
        mItemListAdapter.clearItem();
        // Only collects each row's serial text. The row takes the last element just added.
        List<String> serialList = new ArrayList<>();
        if (mInventoryData.epcItemsList != null && mInventoryData.epcItemsList.size() > 0)
        {
            for (ArrivalEpcItems items : mInventoryData.epcItemsList)
            {
                // A positive serial is shown as its decimal text; for example 123 becomes "123".
                // Zero or below gives an empty serial. Both branches add a row, so the row count
                // always equals the number of tags.
                long lSerialId = epcConverter.getEPCSerialNo(items.getEpcCode());
                if (lSerialId > 0)
                {
                    serialList.add("" + lSerialId);
                    SerialItem item = new SerialItem();
                    item.isSerial = true;
                    item.serialNo = serialList.get(serialList.size() - 1);
                    item.checkRead = items.checkRead;
                    mItemListAdapter.addItem(item);
                }
                else
                {
                    serialList.add("");
                    SerialItem item = new SerialItem();
                    item.isSerial = true;
                    item.serialNo = serialList.get(serialList.size() - 1);
                    item.checkRead = items.checkRead;
                    mItemListAdapter.addItem(item);
                }
            }
        }

        // The count is concatenated with "" so that setText receives text rather than a number.
        mRead.setText("" + mInventoryData.getReadCount());

        LogUtil.logOutput(mContext, 2, "updateView end");
    }

}
