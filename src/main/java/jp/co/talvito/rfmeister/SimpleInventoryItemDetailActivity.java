/*
 * Shows the master data and the read serials for one item code from the simple inventory. onCreate
 * takes the item code from the intent and looks up its InventoryData in the application-wide
 * table. initView then builds the list and calls updateView, which adds one row per barcode item
 * and one per EPC tag and shows the read count. onStart calls getItemInfo each time the screen
 * becomes visible; it reads the name, management code and two category levels from the masters.
 * The return button, also reached through the back key, may set result code 1 before finishing.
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
import jp.co.talvito.rfmeister.data.InventoryBarcodeItems;
import jp.co.talvito.rfmeister.data.InventoryData;
import jp.co.talvito.rfmeister.data.InventoryEpcItems;
import jp.co.talvito.rfmeister.data.ItemMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SimpleInventoryItemDetailActivity extends RFIDBaseActivity {

    private final int REQUEST_SEARCH_CODE = 10;

    private ItemDetailAdapter mItemListAdapter = null;
    private EpcConverter epcConverter;

    private final int mListActivityReqId = 1;

    private ItemMasterItems mItemMaster;
    private InventoryData mInventoryData;
    private String mItemCode;
    /**
     * Application-wide map from item code to InventoryData. updateView fetches it again so the
     * rows reflect its current contents.
     */
    private Hashtable<String, InventoryData> mReadDataTable;

    private TextView mTvItemCode = null;
    private TextView mTvItemName = null;
    private TextView mTvManagementCode = null;
    private TextView mTvCategory1 = null;
    private TextView mTvCategory2 = null;

    private TextView mRead=null;

    /**
     * When true, category codes are shown as they are; when false, they are resolved to names from
     * the category XML. The preference defaults to false.
     */
    private boolean checkCategoryCode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logOutput(mContext, 2, "onCreate開始");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_inventory_item_detail);

        epcConverter = new EpcConverter(this);
        checkCategoryCode = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_CATEGORY_CODE_DISPLAY", false);

        Intent intent = getIntent();

        if (intent == null) {
            LogUtil.logOutput(this, 0, "intent data does not exist.");
            Util.showCustomAlertDialog(this, getString(R.string.title_error),
                    getString(R.string.err_inventory_msg_001), null, null);
        } else {
            // InventoryIndexNum is only logged and is -1 when absent. A missing ItemCode leaves
            // mItemCode null, which skips the table lookup below.
            int inventoryIndexNum = intent.getIntExtra("InventoryIndexNum", -1);
            mItemCode = intent.getStringExtra("ItemCode");

            LogUtil.logOutput(this, 2, "intent inventoryIndexNum=" + inventoryIndexNum + ", itemCode=" + mItemCode);
        }

        mReadDataTable = ((MainApplication) getApplication()).getInventorySimpleDataHash();

        // If the item code is not in the table, mInventoryData stays null and updateView leaves
        // the list empty.
        if (mReadDataTable != null && mItemCode != null) {
            if (mReadDataTable.containsKey(mItemCode)) {
                mInventoryData = mReadDataTable.get(mItemCode);

                LogUtil.logOutput(this, 2, "found target item =" + mItemCode + " from mReadDataTable");
            }
        }

        initView();

        LogUtil.logOutput(mContext, 2, "onCreatem終了");
    }

    /**
     * Because onStart runs on every start, not only after creation, the master data is read again
     * each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.logOutput(mContext, 2, "onStart開始");

        getItemInfo();
        LogUtil.logOutput(mContext, 2, "onStart終了");
    }

    @Override
    protected void onResume() {
        LogUtil.logOutput(mContext, 2, "onResume処理開始");
        super.onResume();

        LogUtil.logOutput(mContext, 2, "onResume処理終了");
    }

    // this event is called when activity is no longer visible to user.
    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, 2, "onStop処理開始");
        super.onStop();

        LogUtil.logOutput(mContext, 2, "onStop処理終了");
    }

    @Override
    public void onBackPressed() {
        // the back key behaves like the return button
        mBtnReturn.callOnClick();

        LogUtil.logOutput(mContext, 2, "onBackPressed処理終了");
    }

    private void initView() {
        LogUtil.logOutput(mContext, 2, "画面初期化開始");

        setTitleBar(R.color.colorTitleBarBgSimpleInventory, "品番明細");

        mTvItemCode = findViewById(R.id.txt_item_code);
        mTvItemName = findViewById(R.id.txt_item_name);
        mTvManagementCode = findViewById(R.id.txt_management_code);
        mTvCategory1 = findViewById(R.id.txt_category1);
        mTvCategory2 = findViewById(R.id.txt_category2);
        mRead = findViewById(R.id.txt_serial_read);

        initListView();
        initButton();

        LogUtil.logOutput(mContext, 2, "画面初期化終了");
    }

    private void initListView() {
        ListView listView = findViewById(R.id.lbl_serial_records);
        mItemListAdapter = new ItemDetailAdapter(mContext);

        listView.setAdapter(mItemListAdapter);

        // updateView writes into mItemListAdapter, so it must run after the adapter is created
        // above.
        updateView();
    }

    private void initButton() {
        mBtnReturn = findViewById(R.id.btn_back);

        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                // Drops rapid repeat taps, and disabling the button for 500 ms blocks further
                // clicks while finish() is in progress.
                if( isFastDoubleClick() ) {return;}
                mBtnReturn.setClickable(false);
                new Handler().postDelayed(() -> mBtnReturn.setClickable(true),500);

                LogUtil.logOutput(mContext, 2, "戻るボタンクリック");

                // Result code 1 is set only when the caller passed a RESUME_TRIGGER extra;
                // otherwise the result is left untouched.
                if(getIntent().getStringExtra("RESUME_TRIGGER") != null){
                    setResult(1);
                }

                finish();
            });
        }
    }

    // 品番マスタの情報(品番、品名、管理コード、カテゴリ）の表示
    private void getItemInfo() {
        LogUtil.logOutput(mContext, 2, "getItemInfo start");

        long baseCode = getBaseCode();

        // The item code is displayed before the master lookup, so it appears even if the lookup
        // fails.
        mTvItemCode.setText(mItemCode);

        mItemMaster = DAOItemMaster.getItemMaster(mContext, baseCode, mItemCode);

        // With no master record, only the dialog appears. The name, management code and category
        // fields keep their earlier text, and no click listener is attached to the name.
        if (mItemMaster == null) {
            LogUtil.logOutput(mContext, 0, "getItemMaster failed");
            Util.showCustomAlertDialog(mContext, "", getString(R.string.err_inventory_msg_022), null, null);
            return;
        }

        String itemName = mItemMaster.getItemName();

        // A null master field is shown as empty text.
        if (itemName == null) {
            itemName = "";
        }

        mTvItemName.setText(itemName);    // 品名

        String manageCode = mItemMaster.getManageCode();

        if (manageCode == null) {
            manageCode = "";
        }

        mTvManagementCode.setText(manageCode);    // 管理コード

        // Levels 1 and 2 are looked up one at a time. The level goes to the DAO as an int and to
        // getCategoryCodeOrName as a string, which is compared with the CategoryNumber text.
        String categoryCode = DAOCategoryMaster.getCategoryCodeFromItemMasterWhere(mContext, mItemCode, 1);

        categoryCode = getCategoryCodeOrName(categoryCode, "1");

        mTvCategory1.setText(categoryCode);

        categoryCode = DAOCategoryMaster.getCategoryCodeFromItemMasterWhere(mContext, mItemCode, 2);

        categoryCode = getCategoryCodeOrName(categoryCode, "2");

        mTvCategory2.setText(categoryCode);

        // Tapping the name opens a dialog holding the full item name from the master record.
        mTvItemName.setOnClickListener(v-> {
            Util.showCustomAlertDialog(mContext, "",mItemMaster.getItemName(), null,null);
        });

        LogUtil.logOutput(mContext, 2, "getItemInfo end");
    }

    // Returns the code itself when code display is on, otherwise the name from the category master ("" if not found)
    private String getCategoryCodeOrName(String categoryCode,String categoryNumber) {
        if(checkCategoryCode){
            categoryCode = ""+categoryCode;
        } else{
            String categoryName = "";
            // Scans the CategoryMasterItems elements and stops at the first one whose
            // CategoryNumber equals categoryNumber and whose CategoryCode equals categoryCode. For
            // example, number "1" with code "A01" yields that element's CategoryName. A missing
            // file, any exception or no match leaves the name as "".
            File xml = new File(mApp.getSaveFileMaster()+"/カテゴリ.xml");
            if(xml.exists()) {
                try {
                    FileInputStream inputStream = new FileInputStream(xml.getPath());
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.parse(new InputSource(inputStream));
                    document.getDocumentElement().normalize();
                    NodeList nList = document.getElementsByTagName("CategoryMasterItems");
                    InventoryCategoryLevelListAdapter inventoryCategorylevelListAdapter = new InventoryCategoryLevelListAdapter(mContext);
                    CategoryLevelItems catName = new CategoryLevelItems();
                    catName.setCategoryLevel(Integer.MIN_VALUE);
                    catName.setCategoryLevelName(getString(R.string.category_level_all));
                    inventoryCategorylevelListAdapter.add(catName);
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Node nNode = nList.item(temp);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            String num = getValue("CategoryNumber",eElement);
                            // This is a text comparison, so a CategoryNumber of "01" does not
                            // match "1".
                            if(num.equals(categoryNumber)) {
                                if (getValue("CategoryCode",eElement).equals(categoryCode)) {
                                    categoryName = getValue("CategoryName",eElement);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            categoryCode = categoryName;
        }
        return categoryCode;
    }

    public void updateView(){
        LogUtil.logOutput(mContext, 2, "updateView start");

        // Re-read on every call. If the item is no longer in the table, mInventoryData keeps its
        // earlier value.
        mReadDataTable = ((MainApplication) getApplication()).getInventorySimpleDataHash();

        if (mReadDataTable != null && mItemCode != null) {
            if (mReadDataTable.containsKey(mItemCode)) {
                mInventoryData = mReadDataTable.get(mItemCode);

                LogUtil.logOutput(this, 2, "found target item =" + mItemCode + " from mReadDataTable");
            }
        }

        // Without inventory data, the list and the read count are left as they were.
        if (mInventoryData == null) {
            return;
        }

        // The list is rebuilt from empty on each call, so repeated calls do not duplicate rows.
        // Barcode rows come first, then EPC rows.
        mItemListAdapter.clearItem();
        // barcode
        if(mInventoryData.barcodeItemList != null && mInventoryData.barcodeItemList.size() > 0){
            List<InventoryBarcodeItems> list = mInventoryData.barcodeItemList;
            for (InventoryBarcodeItems item : list) {
                SerialItem addItem = new SerialItem();
                // A barcode row carries only the send flag, not a serial number.
                if(item.sendFlag){
                    addItem.sendFlag = true;
                }
                mItemListAdapter.addItem(addItem);
            }
        }

        ArrayList<String> epcCodeList = new ArrayList<>();
        if( mInventoryData.epcItemsList != null && mInventoryData.epcItemsList.size() > 0){
            List<InventoryEpcItems> list = mInventoryData.epcItemsList;
            for(InventoryEpcItems item: list){

                String epcCode = item.getEpcCode();
                // An EPC row shows the serial from EpcConverter in decimal, so 1234 becomes
                // "1234". A result of 0 or less gives a blank row, so every EPC still adds exactly
                // one row.
                long epcSerialNo = epcConverter.getEPCSerialNo(epcCode);

                if (epcSerialNo > 0) {
                    epcCodeList.add("" + epcSerialNo);
                } else {
                    epcCodeList.add("");
                }
            }
        }
        for(String epcCode: epcCodeList){
            SerialItem addItem = new SerialItem();
            addItem.serialNo = epcCode;
            mItemListAdapter.addItem(addItem);
        }

        // The read count comes from InventoryData, not from the number of rows added here.
        mRead.setText(""+mInventoryData.getReadCount());

        LogUtil.logOutput(mContext, 2, "updateView end");
    }

    /**
     * One list row. getView shows only serialNo; sendFlag is stored but not displayed.
     */
    private static class SerialItem {
        private String serialNo;
        private boolean sendFlag;
        int id;
    }

    /**
     * Adapter over a list of SerialItem. Each mutator calls notifyDataSetChanged, so the ListView
     * redraws straight away. setItem stores the given list itself, so later addItem and clearItem
     * calls change the caller's list too.
     */
    public static class ItemDetailAdapter extends BaseAdapter {

        List<SerialItem> dataList = new ArrayList<>();
        final Context mContext;
        final LayoutInflater inflater;

        public ItemDetailAdapter(Context context) {
            this.mContext = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(SerialItem item) {
            dataList.add(item);
            notifyDataSetChanged();
        }

        public void clearItem() {
            dataList.clear();
            notifyDataSetChanged();
        }

        public void setItem(List<SerialItem> items) {
            dataList = items;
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
            // Returns the row's id field, which updateView never sets, so every row reports the
            // int default 0.
            return dataList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView = convertView;

            // A row is inflated only when no recycled view is offered. The ViewHolder kept in the
            // tag avoids calling findViewById again when a row is reused.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.list_item_detail, parent, false);
                TextView serialView = rowView.findViewById(R.id.txt_serial);

                holder = new ViewHolder();
                holder.serialTv = serialView;

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            SerialItem item = dataList.get(position);
            String id = "" + item.serialNo;

            holder.serialTv.setText(id);

            return rowView;
        }

        private class ViewHolder {
            TextView serialTv;
        }
    }
}
