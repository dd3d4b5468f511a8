/*
 * Shows one item code's entry from the shipment read data kept in the application object: item
 * master fields, two category labels, the read count, and a serial number row for each read EPC.
 * onCreate takes the item code from the launching intent, finds its entry in the application-wide
 * hashtable and builds the views. onStart fills the master fields through getItemInfo, and
 * updateView rereads the shared hashtable and refills the list each time it runs. The reset button
 * drops unsent EPCs from the entry, lowers the read count, writes the table back to the
 * application and sets result 1 for the caller. The back key runs the back button's listener, so
 * both return the same result.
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
import javax.xml.parsers.ParserConfigurationException;

import jp.co.talvito.rfmeister.adapter.InventoryCategoryLevelListAdapter;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.CategoryLevelItems;
import jp.co.talvito.rfmeister.data.DAOCategoryMaster;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.ItemMasterItems;
import jp.co.talvito.rfmeister.data.ShipmentEpcItems;
import jp.co.talvito.rfmeister.data.ShipmentShijiItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ShippingItemDetailActivity extends RFIDBaseActivity {

    private final int mListActivityReqId = 1;

    private ItemDetailAdapter mItemListAdapter = null;

    private TextView mTvItemCode = null;
    private TextView mTvItemName = null;
    private TextView mTvManagementCode = null;
    private TextView mTvCategory1 = null;
    private TextView mTvCategory2 = null;
    private TextView mRead = null;
    private ImageButton mBtnReset;

    /**
     * Hashtable keyed by item code, taken from MainApplication and fetched again in onCreate, in
     * the reset handler and in updateView, so changes made by other screens are seen.
     */
    private Hashtable<String, ShipmentShijiItems> mReadDataTable;
    /**
     * The entry for mItemCode; this is the same object stored in the hashtable, so setReadCount on
     * it also changes the shared entry. It stays null when the table has no such key, and
     * updateView then does nothing.
     */
    private ShipmentShijiItems mInventoryData;
    private String mItemCode = null;

    private ItemMasterItems mItemMaster;
    /**
     * When true, the category text views show the raw category code, and the category XML is not
     * read for a name.
     */
    private boolean checkCategoryCode = false;//分類コード表示判定
    private EpcConverter epcConverter;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logOutput(mContext, 2, "onCreate開始");
        super.onCreate(savedInstanceState);
        // set view layout
        setContentView(R.layout.activity_shipping_item_detail);
        // Must exist before initView, because initView ends in updateView, which uses it to pull
        // serial numbers out of EPC codes.
        epcConverter = new EpcConverter(this);
        //分類コード表示判定
        checkCategoryCode = Util.getBooleanSharedPreferences(ShippingItemDetailActivity.this, "SECTION_RFID", "KEY_CATEGORY_CODE_DISPLAY", false);

        // retrieve transit data from putExtra
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 when absent and is only written to the log here.
            int inventoryIndexNum = intent.getIntExtra("InventoryIndexNum", -1);
            // Stays null if the extra is missing; the table lookup below is then skipped and the
            // list stays empty.
            mItemCode = intent.getStringExtra("ItemCode");

            LogUtil.logOutput(ShippingItemDetailActivity.this, 2, "intent inventoryIndexNum=" + inventoryIndexNum + ", itemCode=" + mItemCode);
        } else {
            LogUtil.logOutput(ShippingItemDetailActivity.this, 0, "intent data does not exist.");

            //メッセージ：「intentのデータが存在しません。」
            Util.showCustomAlertDialog(ShippingItemDetailActivity.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_001),null,null);
        }

        // Lookup needs both a table and an item code, and only an existing key sets
        // mInventoryData.
        mReadDataTable = ((MainApplication) getApplication()).getmShipmentDataHash();
        if (mReadDataTable != null && mItemCode != null) {
            if (mReadDataTable.containsKey(mItemCode)) {
                mInventoryData = mReadDataTable.get(mItemCode);
                LogUtil.logOutput(ShippingItemDetailActivity.this, 2, "found target item =" + mItemCode + " from mReadDataTable");
            }
        }

        // initialize screen
        initView();

        LogUtil.logOutput(mContext, 2, "onCreatem終了");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.logOutput(mContext, 2, "onStart開始");
        // Called from onStart rather than onCreate, so the master fields are read again whenever
        // the screen becomes visible.
        getItemInfo();
        LogUtil.logOutput(mContext, 2, "onStart終了");
    }

    @Override
    protected void onResume() {
        LogUtil.logOutput(mContext, 2, "onResume処理開始");
        super.onResume();

        LogUtil.logOutput(mContext, 2, "onResume処理終了");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, 2, "onStop処理開始");
        super.onStop();
        LogUtil.logOutput(mContext, 2, "onStop処理終了");
    }

    @Override
    public void onBackPressed() {
        // Delegates to the back button so the back key gets the same double-click guard and
        // RESUME_TRIGGER result; initButton must have run first.
        mBtnReturn.callOnClick();
        LogUtil.logOutput(mContext, 2, "onBackPressed処理終了");
    }

    /**
     * Layoutの初期化
     */
    private void initView() {
        LogUtil.logOutput(mContext, 2, "画面初期化開始");

        setTitleBar(R.color.colorTitleBarBgShipment, "品番明細");

        mTvItemCode = findViewById(R.id.txt_item_code);
        mTvItemName = findViewById(R.id.txt_item_name);
        mTvManagementCode = findViewById(R.id.txt_management_code);
        mTvCategory1 = findViewById(R.id.txt_category1);
        mTvCategory2 = findViewById(R.id.txt_category2);
        mRead = findViewById(R.id.txt_serial_read);

        // reset button onClick
        mBtnReset = (ImageButton) findViewById(R.id.btn_reset);
        mBtnReset.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "click mBtnReset");
            // Ignores taps that come too close together so the confirmation dialog opens only
            // once.
            if (isFastDoubleClick()) {
                return;
            }

            try {

                // 初期化の確認
                String message = getString(R.string.warn_inventory_reset_count2);
                // OK callback. Example: five EPCs, two sent and three unsent, with read count 5.
                // The new list keeps the two sent EPCs and the count drops by three to 2.
                Util.showCustomAlertDialog(mContext, "", message, (view) -> { // OK button
                    List<ShipmentEpcItems> epcItemsList = new ArrayList<>();
                    if (mInventoryData.getEpcItemsList() != null) {
                        for (int i = 0; i < mInventoryData.getEpcItemsList().size(); i++) {
                            // 送信済みのEPCのみ残し、未送信分は読取数から差し引く
                            if (mInventoryData.getEpcItemsList().get(i).sendFlag) {
                                epcItemsList.add(mInventoryData.getEpcItemsList().get(i));
                            } else {
                                // One decrement per unsent EPC, so the count only matches the list
                                // size if it did so before the reset.
                                mInventoryData.setReadCount(mInventoryData.getReadCount() - 1);
                            }
                        }
                    }
                    // Result code 1 without an intent tells the caller the shipment data changed;
                    // the back button may later replace it.
                    setResult(1);
                    mReadDataTable = ((MainApplication) getApplication()).getmShipmentDataHash();
                    if (mReadDataTable != null && mItemCode != null) {
                        if (mReadDataTable.containsKey(mItemCode)) {
                            // The sent-only list replaces the stored one only when the entry and
                            // its existing list are both non-null.
                            if (mReadDataTable.get(mItemCode) != null && mReadDataTable.get(mItemCode).getEpcItemsList() != null) {
                                mReadDataTable.get(mItemCode).setEpcItemsList(epcItemsList);
                            }
                        }
                    }
                    //数が0の場合、mReadDataTable　該当品番を削除
                    if (mInventoryData.getReadCount() == 0 && mInventoryData.getLogicalStockCount() == 0) {
                        // The entry is dropped from the table only when both the read count and
                        // the logical stock count are zero; otherwise the reduced count is written
                        // to the stored entry.
                        mReadDataTable.remove(mInventoryData.getItemCode());
                    } else {
                        //変更した読取数を反映
                        mReadDataTable.get(mInventoryData.getItemCode()).setReadCount(mInventoryData.getReadCount());
                    }

                    //変更したデータをメモリに保存
                    ((MainApplication) getApplication()).setmShipmentDataHash(mReadDataTable);

                    // Redraws the serial list and count, and disables reset once the count reaches
                    // zero.
                    updateView();

                }, (view) -> { // NG button
                    // do nothing
                });
            } catch (Exception e) {
                // Any exception while building the dialog is only printed; no data has changed at
                // that point.
                e.printStackTrace();
            }
        });

        // シリアルNO-のListView
        initListView();
        // 「戻る」ボタンの初期化
        initButton();

        LogUtil.logOutput(mContext, 2, "画面初期化終了");
    }

    /**
     * ListViewの初期化
     */
    private void initListView() {
        ListView lvSerials = (ListView) findViewById(R.id.lbl_serial_records);
        mItemListAdapter = new ItemDetailAdapter(mContext);
        lvSerials.setAdapter(mItemListAdapter);

        // The adapter must be attached before this call, because updateView clears and fills it.
        updateView();
    }

    /**
     * 「戻る」ボタンの初期化
     */
    private void initButton() {
        // Assigns the inherited mBtnReturn field, which onBackPressed also uses.
        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(view -> {
                if (isFastDoubleClick()) {
                    return;
                }

                // Blocks further taps for 500 ms in addition to the fast double-click check, so
                // finish runs once.
                mBtnReturn.setClickable(false);
                new Handler().postDelayed(() -> mBtnReturn.setClickable(true), 500L);

                LogUtil.logOutput(mContext, 2, "戻るボタンクリック");

                // When this screen was started with RESUME_TRIGGER, result 1 carries that extra
                // back to the caller. Otherwise any result set earlier, for example by reset, is
                // left as it is.
                String trigger = getIntent().getStringExtra("RESUME_TRIGGER");
                if (trigger != null) {
                    Intent intent = new Intent();
                    intent.putExtra("RESUME_TRIGGER", "RESUME_TRIGGER");

                    setResult(1, intent);
                }
                finish();
            });
        }
    }


    /**
     * Looks up the item master by base code and item code. If none is found, an error dialog is
     * shown and only the item code field is filled. Null name and management code are shown as
     * empty text.
     */
    private void getItemInfo() {
        LogUtil.logOutput(mContext, 2, "getItemInfo start");
        long baseCode = getBaseCode();

        mTvItemCode.setText(mItemCode);

        mItemMaster = DAOItemMaster.getItemMaster(mContext, baseCode, mItemCode);
        if (mItemMaster == null) {
            LogUtil.logOutput(mContext, 0, "getItemMaster failed");

            //メッセージ：「商品マスタ情報に存在しない商品IDです。」
            Util.showCustomAlertDialog(mContext, "", getString(R.string.err_inventory_msg_022),null,null);
            return;
        }

        String itemName = mItemMaster.getItemName();
        if (itemName == null) {
            itemName = "";
        }
        mTvItemName.setText(itemName);

        String manageCode = mItemMaster.getManageCode();
        if (manageCode == null) {
            manageCode = "";
        }
        mTvManagementCode.setText(manageCode);

        // Category levels 1 and 2 come from the item master and are passed on as codes, or turned
        // into names, by getCategoryCodeOrName.
        var category1 = DAOCategoryMaster.getCategoryCodeFromItemMasterWhere(mContext, mItemCode, 1);
        category1 = getCategoryCodeOrName(category1, "1");
        mTvCategory1.setText(category1);

        var category2 = DAOCategoryMaster.getCategoryCodeFromItemMasterWhere(mContext, mItemCode, 2);
        category2 = getCategoryCodeOrName(category2, "2");
        mTvCategory2.setText(category2);

        // Tapping the name opens a dialog with the full item name from the master record.
        mTvItemName.setOnClickListener((v) -> {
            Util.showCustomAlertDialog(mContext, "", mItemMaster.getItemName(),null,null);
        });
        LogUtil.logOutput(mContext, 2, "getItemInfo end");
    }

    /**
     * Returns the code itself when code display is on; string concatenation turns a null code into
     * "null". Otherwise it searches the category XML for the name that matches both the category
     * level and the code. It returns an empty string when the file is missing, parsing fails or
     * nothing matches.
     */
    private String getCategoryCodeOrName(String categoryCode, String categoryNumber) {
        var temp = "";
        if (checkCategoryCode) {
            var name = temp + categoryCode;
            return name;
        }
        // The category master XML is read from the application's master save folder on each call,
        // so each category looks the file up again.
        File file = new File(mApp.getSaveFileMaster() + "/カテゴリ.xml");
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file.getPath())) {

                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // 外部エンティティを読み込まない（未対応のパーサでは無視）
                try {
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                }

                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(new InputSource(fis));
                document.getDocumentElement().normalize();

                String localName = "CategoryMasterItems";

                // Every CategoryMasterItems element is one category record, and its child values
                // are read with getValue.
                NodeList nodes = document.getElementsByTagName(localName);
                InventoryCategoryLevelListAdapter adapter = new InventoryCategoryLevelListAdapter(mContext);
                CategoryLevelItems allCategoryLevel = new CategoryLevelItems();
                allCategoryLevel.setCategoryLevel(Integer.MIN_VALUE);
                allCategoryLevel.setCategoryLevelName(getString(R.string.category_level_all));
                adapter.add(allCategoryLevel);

                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {

                        Element element = (Element) node;

                        // The first element whose CategoryNumber and CategoryCode both match wins.
                        // For example, level "2" with code "A01" returns that record's
                        // CategoryName. A null code never equals a value, so it falls through to
                        // "".
                        if (getValue("CategoryNumber", element).equals(categoryNumber) &&
                                getValue("CategoryCode", element).equals(categoryCode)) {
                            return getValue("CategoryName", element);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Rebuilds the list and count from the shared table. If no entry has been found, the views
     * keep their current contents.
     */
    public void updateView() {
        LogUtil.logOutput(mContext, 2, "updateView start");
        mReadDataTable = ((MainApplication) getApplication()).getmShipmentDataHash();
        if (mReadDataTable != null && mItemCode != null) {
            if (mReadDataTable.containsKey(mItemCode)) {
                mInventoryData = mReadDataTable.get(mItemCode);
                LogUtil.logOutput(ShippingItemDetailActivity.this, 2, "found target item =" + mItemCode + " from mReadDataTable");
            }
        }
        if (mInventoryData == null) {
            return;
        }

        mItemListAdapter.clearItem();

        // シリアルNO
        List<String> serialNoList = new ArrayList<>();
        if (mInventoryData.epcItemsList != null && mInventoryData.epcItemsList.size() > 0) {
            for (ShipmentEpcItems epc : mInventoryData.epcItemsList) {
                // 製造シリアルNO-抽出されたら取得　抽出失敗の方は何も表示しません。
                long serialNo = epcConverter.getEPCSerialNo(epc.getEpcCode());

                // A failed extraction still adds an empty row, so rows stay in step with EPCs. For
                // example, three EPCs whose middle one fails give "123", "" and "456".
                if (serialNo > 0) {
                    serialNoList.add("" + serialNo);
                } else {
                    serialNoList.add("");
                }
            }
        }
        for (String no : serialNoList) {
            SerialItem serialItem = new SerialItem();
            serialItem.isSerial = true;
            serialItem.serialNo = no;
            mItemListAdapter.addItem(serialItem);
        }
        // 読取数
        mRead.setText("" + mInventoryData.getReadCount());

        // Reset is disabled and dimmed to half opacity at zero, because there is nothing left to
        // remove.
        if (mInventoryData.getReadCount() == 0) {
            mBtnReset.setEnabled(false);
            mBtnReset.setAlpha(0.5f);
        } else {
            mBtnReset.setEnabled(true);
            mBtnReset.setAlpha(1.0f);
        }
        LogUtil.logOutput(mContext, 2, "updateView end");
    }

    /**
     * シリアルNO-のListViewAdapter
     */
    public static class ItemDetailAdapter extends BaseAdapter {
        /**
         * Holds SerialItem rows for the list and inflates one shipping_serial_item_row per visible
         * row.
         */
        final Context mContext;
        final LayoutInflater inflater;
        List<SerialItem> dataList = new ArrayList<>();

        public ItemDetailAdapter(Context context) {
            mContext = context;
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Each add notifies the list, so updateView triggers one refresh per serial.
         */
        public void addItem(SerialItem serialItem) {
            dataList.add(serialItem);
            notifyDataSetChanged();
        }

        public void clearItem() {
            dataList.clear();
            notifyDataSetChanged();
        }

        /**
         * Swaps in the caller's list object itself rather than copying its items.
         */
        public void setItem(List<SerialItem> data) {
            this.dataList = data;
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

        /**
         * Row views are recycled through a ViewHolder stored in the view tag, so findViewById runs
         * only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;

            if (convertView == null) {
                view = inflater.inflate(R.layout.shipping_serial_item_row, parent, false);
                RelativeLayout layout1 = (RelativeLayout)view.findViewById(R.id.serial_layout);
                TextView tvSerial = (TextView)view.findViewById(R.id.txt_serial);
                LinearLayout layout2 = (LinearLayout) view.findViewById(R.id.barcode_layout);
                holder = new ViewHolder();
                holder.serialLL = layout1;
                holder.serialTv = tvSerial;
                holder.barcodeLL = layout2;

                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            // The barcode area is hidden on every row, and the serial area is shown for rows
            // flagged as serial; updateView flags all its rows that way.
            holder.barcodeLL.setVisibility(View.GONE);

            SerialItem serialItem = dataList.get(position);
            if (serialItem.isSerial) {
                holder.serialLL.setVisibility(View.VISIBLE);
                String tvS = "" + serialItem.serialNo;
                holder.serialTv.setText(tvS);
            }
            String serial = serialItem.serialNo;

            RelativeLayout layoutSerial = holder.serialLL;

            return view;
        }


        /**
         * Caches the row's sub-views so a recycled row can be filled without looking them up
         * again.
         */
        private class ViewHolder {
            RelativeLayout serialLL;
            TextView serialTv;

            LinearLayout barcodeLL;
        }
    }


    /**
     * A single list row. The outer activity sets isSerial and serialNo directly, which its nesting
     * allows even though they are private.
     */
    private static class SerialItem {
        int id;
        private boolean isSerial;
        private String serialNo;
    }
}
