/*
 * Shows the detail of one item code during simple inventory: the item's name, management code and
 * two category labels from the item and category masters, plus the serial numbers decoded from its
 * read EPC tags and its read count. The item code comes from the launching Intent and is looked up
 * in the application-wide table of read data. onCreate builds the views and fills the serial list,
 * and onStart reloads the master fields each time the screen becomes visible. Category labels are
 * either raw codes or names looked up in the category XML file, depending on a stored setting. The
 * back button and the system back key share one handler, which can return a result to the caller.
 */
package jp.co.talvito.rfmeister;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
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
import jp.co.talvito.rfmeister.data.InventoryData;
import jp.co.talvito.rfmeister.data.InventoryEpcItems;
import jp.co.talvito.rfmeister.data.ItemMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SimpleInventoryItemDetailReadActivity extends RFIDBaseActivity {
    private static final int REQUEST_SEARCH_CODE = 10;
    private ItemDetailAdapter mItemListAdapter = null;
    private EpcConverter epcConverter;
    private final int mListActivityReqId = 1;
    private TextView mTvItemCode = null;
    private TextView mTvItemName = null;
    private TextView mTvManagementCode = null;
    private TextView mTvCategory1 = null;
    private TextView mTvCategory2 = null;
    private TextView mRead = null;
    /**
     * Live reference to the application's table of read inventory data, keyed by item code.
     * updateView reads it again from MainApplication on every call, so newer reads are picked up.
     */
    private Hashtable<String, InventoryData> mReadDataTable = null;
    /**
     * The entry for mItemCode in that table. It stays null when the code is absent, and then
     * updateView leaves the list untouched.
     */
    private InventoryData mInventoryData;
    private String mItemCode; //Intentから取得
    /**
     * Loaded by getItemInfo. The item-name click listener reads it again to show the full name in
     * a dialog.
     */
    private ItemMasterItems mItemMaster = null;
    /**
     * True when the stored setting asks for category codes instead of names. It is read once in
     * onCreate and used by getCategoryCodeOrName.
     */
    private boolean checkCategoryCode = false;

    /***
     * 画面起動
     * @param savedInstanceState 保存された状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onCreate開始");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_inventory_item_detail);
        epcConverter = new EpcConverter(this);
        // This must be read before getItemInfo runs in onStart, because it decides how the
        // category labels are rendered.
        checkCategoryCode = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_CATEGORY_CODE_DISPLAY", false);
        /*Intentを取得 */
        Intent intent = getIntent();
        /*Intentデータが存在しない場合はエラーまたはデータ不正として処理*/
        if (intent == null) {
            LogUtil.logOutput(this, 0, "intent data does not exist.");
            Util.showCustomAlertDialog(this, getString(R.string.title_error), getString(R.string.err_inventory_msg_001), null, null);
        } else {
            /*Intentデータの取得*/
            int inventoryIndexNum = intent.getIntExtra("InventoryIndexNum", -1);
            mItemCode = intent.getStringExtra("ItemCode");
            LogUtil.logOutput(this, Log.VERBOSE, "intent inventoryIndexNum=" + inventoryIndexNum + ", itemCode=" + mItemCode);
        }
        // The lookup needs mItemCode from the Intent. When the Intent was missing, mItemCode stays
        // null and no entry is selected.
        mReadDataTable = ((MainApplication) getApplication()).getSimpleInventoryDataHash();
        if (mReadDataTable != null) {
            if (mItemCode != null && mReadDataTable.containsKey(mItemCode)) {
                mInventoryData = mReadDataTable.get(mItemCode);
                LogUtil.logOutput(this, Log.VERBOSE, "found target item =" + mItemCode + " from mReadDataTable");
            }
        }
        // Runs after mInventoryData is set, so the first updateView inside initListView can fill
        // the serial list.
        initView();
        LogUtil.logOutput(mContext, Log.VERBOSE, "onCreatem終了");
    }


    /***
     * 画面表示直前処理
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStart開始");
        // Master data is reloaded on every start, so the name and categories refresh when the user
        // returns from another screen.
        getItemInfo();
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStart終了");
    }

    /***
     * 画面表示時処理
     */
    @Override
    protected void onResume() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onResume処理開始");
        super.onResume();
        LogUtil.logOutput(mContext, Log.VERBOSE, "onResume処理終了");
    }

    /*
     * onStop処理
     */
    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStop処理開始");
        super.onStop();
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStop処理終了");
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through the same click handler, so the double-click guard and the
        // RESUME_TRIGGER result apply to both. This relies on initButton having assigned
        // mBtnReturn.
        mBtnReturn.callOnClick();
        LogUtil.logOutput(mContext, Log.VERBOSE, "onBackPressed処理終了");
    }

    /***
     * 画面初期化
     */
    private void initView() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "画面初期化開始");

        /*バックグラウンド・テキストの設定*/
        setTitleBar(R.color.colorTitleBarBgSimpleInventory, "品番明細");

        mTvItemCode = findViewById(R.id.txt_item_code);
        mTvItemName = findViewById(R.id.txt_item_name);
        mTvManagementCode = findViewById(R.id.txt_management_code);
        mTvCategory1 = findViewById(R.id.txt_category1);
        mTvCategory2 = findViewById(R.id.txt_category2);
        mRead = findViewById(R.id.txt_serial_read);

        initListView();
        initButton();

        LogUtil.logOutput(mContext, Log.VERBOSE, "画面初期化終了");
    }

    /***
     * リストビュー初期化
     */
    private void initListView() {
        final ListView listView = findViewById(R.id.lbl_serial_records);
        mItemListAdapter = new ItemDetailAdapter(mContext);
        listView.setAdapter(mItemListAdapter);
        // The adapter must exist before updateView, which clears it and refills it.
        updateView();
    }

    private void initButton() {
        /*戻るボタンの設定*/
        mBtnReturn = findViewById(R.id.btn_back);
        //リスナー設定
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                /*多重起動をガードする*/
                if (isFastDoubleClick()) {
                    return;
                }
                // Blocks further taps for 500 ms after a press. The Handler re-enables the button
                // on the main thread.
                mBtnReturn.setClickable(false);
                //すぐにはクリックできなくする
                Handler returnHandler = new Handler();
                returnHandler.postDelayed(() -> mBtnReturn.setClickable(true), 500);
                LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタンクリック");

                Intent intent = getIntent();
                String resumeTrigger = intent.getStringExtra("RESUME_TRIGGER");
                //RESUME_TRIGGERが指定されている場合は結果を返す
                if (resumeTrigger != null) {
                    setResult(1);
                }
                finish();
            });
        }
    }

    private void getItemInfo() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "getItemInfo start");
        final long baseCode = getBaseCode();
        mTvItemCode.setText(mItemCode);
        // The master lookup uses the base code plus the item code. A null result shows an error
        // and stops, leaving the name, management code and category fields as they were.
        mItemMaster = DAOItemMaster.getItemMaster(mContext, baseCode, mItemCode);
        if (mItemMaster == null) {
            LogUtil.logOutput(mContext, 0, "getItemMaster failed");
            Util.showCustomAlertDialog(mContext, "", getString(R.string.err_inventory_msg_022), null, null);
            return;
        }
        String itemName = mItemMaster.getItemName();
        // A null master value is shown as empty text.
        itemName = itemName == null ? "" : itemName;
        mTvItemName.setText(itemName);
        String manageCode = mItemMaster.getManageCode();
        manageCode = manageCode != null ? manageCode : "";
        mTvManagementCode.setText(manageCode);
        // Category levels 1 and 2 are fetched separately. Each is passed with its level number as
        // text, which must match CategoryNumber in the category XML.
        String summaryCategory1 = DAOCategoryMaster.getCategoryCodeFromItemMasterWhere(mContext, mItemCode, 1);
        mTvCategory1.setText(getCategoryCodeOrName(summaryCategory1, "1"));
        String summaryCategory2 = DAOCategoryMaster.getCategoryCodeFromItemMasterWhere(mContext, mItemCode, 2);
        mTvCategory2.setText(getCategoryCodeOrName(summaryCategory2, "2"));

        mTvItemName.setOnClickListener(v -> Util.showCustomAlertDialog(mContext, "", mItemMaster.getItemName(), null, null));
        LogUtil.logOutput(mContext, Log.VERBOSE, "getItemInfo end");
    }

    /**
     * Turns a category code into display text. With the code-display setting on, it returns the
     * code as given. Otherwise it scans カテゴリ.xml in the master folder for a CategoryMasterItems
     * element whose CategoryNumber equals cat_num and whose CategoryCode equals code, and returns
     * that element's CategoryName. For example, code "A1" with cat_num "2" returns the name of the
     * element with CategoryNumber 2 and CategoryCode A1. A missing file, no match or any parse
     * error gives an empty string.
     */
    private String getCategoryCodeOrName(String code, String cat_num) {
        if (checkCategoryCode) {
            final String catCode = code;
            return "" + catCode;
        } else {
            File mFileMaster = new File(mApp.getSaveFileMaster() + "/カテゴリ.xml");
            if (mFileMaster.exists()) {//カテゴリ.xml
                try {
                    FileInputStream fis = new FileInputStream(mFileMaster.getPath());

                    //解析機生成
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = dbf.newDocumentBuilder();

                    //XML解析
                    Document doc = builder.parse(new InputSource(fis));

                    //正規化
                    doc.getDocumentElement().normalize();

                    //分類要素を取得
                    NodeList xBundles = doc.getElementsByTagName("CategoryMasterItems");

                    InventoryCategoryLevelListAdapter adapter = new InventoryCategoryLevelListAdapter(mContext);

                    CategoryLevelItems list = new CategoryLevelItems();
                    list.setCategoryLevel(Integer.MIN_VALUE);
                    list.setCategoryLevelName(getString(R.string.category_level_all));
                    adapter.add(list);

                    //読み込みループ
                    int i;
                    for (i = 0; i < xBundles.getLength(); i++) {
                        Node xBundleNode = xBundles.item(i);

                        // Only element nodes carry the child values read below.
                        if (xBundleNode.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }

                        Element xBundleElement = (Element) xBundleNode;

                        // The first element that matches both the level and the code wins. Any
                        // later element with the same pair is never reached.
                        if (getValue("CategoryNumber", xBundleElement).equals(cat_num)) {
                            final String catCode = code;
                            if (getValue("CategoryCode", xBundleElement).equals(catCode)) {
                                return getValue("CategoryName", xBundleElement);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading or parsing is printed and falls through to the
                    // empty result.
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /***
     * 画面更新処理
     * 指定行データの取り込み数を更新
     */
    public void updateView() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "updateView start");
        // The table is fetched again here instead of reusing the copy from onCreate, because this
        // method also runs after a return from the search screen.
        mReadDataTable = ((MainApplication) getApplication()).getSimpleInventoryDataHash();
        if (mReadDataTable != null) {
            if (mItemCode != null && mReadDataTable.containsKey(mItemCode)) {
                mInventoryData = mReadDataTable.get(mItemCode);
                LogUtil.logOutput(this, Log.VERBOSE, "found target item =" + mItemCode + " from mReadDataTable");
            }
        }
        // With no entry for this item nothing is cleared, so the list and the read count stay as
        // they were.
        if (mInventoryData == null) {
            return;
        }
        // The list is cleared first so that repeated calls do not duplicate rows.
        mItemListAdapter.clearItem();
        List<String> mSerialList = new ArrayList<>();
        if (mInventoryData.epcItemsList != null && mInventoryData.epcItemsList.size() > 0) {
            for (InventoryEpcItems epcObj : mInventoryData.epcItemsList) {
                // A tag becomes a row only when its decoded serial is positive and its sendFlag is
                // set. For example, three EPCs that decode to 12, 0 and 57, all with sendFlag
                // true, give the rows "12" and "57".
                long serial = epcConverter.getEPCSerialNo(epcObj.getEpcCode());
                if (serial > 0 && epcObj.sendFlag) {
                    mSerialList.add("" + serial);
                }
            }
        }
        for (String serial : mSerialList) {
            SerialItem serialItem = new SerialItem();
            serialItem.serialNo = serial;
            mItemListAdapter.addItem(serialItem);
        }
        // The read count comes from the inventory entry itself, not from the number of rows
        // listed, so the two can differ.
        mRead.setText("" + mInventoryData.getReadCount());
        LogUtil.logOutput(mContext, Log.VERBOSE, "updateView end");
    }


    /***
     * アクティビティから戻った場合の処理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtil.logOutput(mContext, Log.VERBOSE, "onActivityResult start");
        /*次の画面から戻った場合の処理*/
        /*
         * 検索画面から正常に戻った場合のみ処理する
         * */
        if (requestCode == REQUEST_SEARCH_CODE && resultCode == Activity.RESULT_OK) {
            //onResumeへの分岐フラグをセット
            updateView();
            setResult(1);
        }
        LogUtil.logOutput(mContext, Log.VERBOSE, "onActivityResult end");
    }

    /**
     * List adapter that holds one SerialItem per row. addItem and clearItem notify the ListView
     * after each change.
     */
    public static class ItemDetailAdapter extends BaseAdapter {
        final Context mContext;
        final LayoutInflater inflater;

        List<SerialItem> dataList = new ArrayList<>();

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
         * Replaces the backing list with the given list object instead of copying it, so later
         * changes to that list show up here.
         */
        public void setItem(List<SerialItem> item) {
            dataList = item;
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
            return dataList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder listHolder;
            // Row views are recycled. A new row is inflated only when none is offered, and its
            // TextView is cached in a ViewHolder tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_detail, parent, false);
                TextView txtSerial = convertView.findViewById(R.id.txt_serial);
                listHolder = new ViewHolder();
                listHolder.serialTv = txtSerial;
                convertView.setTag(listHolder);
            } else {
                // Get holder
                listHolder = (ViewHolder) convertView.getTag();
            }

            SerialItem el = dataList.get(position);
            String serialText = "" + el.serialNo;
            listHolder.serialTv.setText(serialText);
            boolean isGreen = (el.serialNo != null) && (el.sendFlag);
            return convertView;
        }

        private class ViewHolder {
            TextView serialTv;
        }
    }

    /**
     * One row of the serial list. Of its fields, updateView sets only serialNo.
     */
    private static class SerialItem {
        int id;

        private String serialNo;
        private boolean sendFlag;
    }
}
