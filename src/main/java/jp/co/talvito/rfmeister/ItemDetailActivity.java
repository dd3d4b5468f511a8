/*
 * Shows the detail screen for one item code handed over in the Intent. The screen shows the item
 * master fields (name, management code and two category fields), a read count against a plan
 * count, and a list of serial numbers taken from the EPCs, with an optional barcode summary row.
 * onCreate creates the EPC converter and then calls initView. initView reads every Intent extra
 * and fills the text views and mSerialList, then calls initListView, which gives that same list to
 * the adapter, and initButton, which wires the back button. The category fields show either the
 * raw code or a name looked up in the category XML, chosen by a boolean preference. Hardware back
 * goes through the back button's listener, so both paths return the same result.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.talvito.rfmeister.adapter.InventoryCategoryLevelListAdapter;
import jp.co.talvito.rfmeister.adapter.ItemDetailAdapter;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.CategoryLevelItems;
import jp.co.talvito.rfmeister.data.DAOCategoryMaster;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.ItemMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ItemDetailActivity extends BaseActivity {

    /* ↓↓------  データ取得用KEY ------------------------------------------------------- */
    public static final String KEY_EPC_LIST           = "KEY_SERIAL_LIST";
    public static final String KEY_ITEM_CODE          = "KEY_ITEM_CODE";
    public static final String KEY_BARCODE_COUNT = "KEY_BARCODE_COUNT";
    public static final String KEY_PLAN_COUNT    = "KEY_PLAN_COUNT";
    /* ↑↑------  データ取得用KEY ------------------------------------------------------- */



    /* ↓↓------ Widget ---------------------------------------------------------------- */
    protected ListView mListView   = null;
    /* ↑↑------ Widget ---------------------------------------------------------------- */

    /* ↓↓------  共用情報 -------------------------------------------------------------- */
    private EpcConverter epcConverter;
    /**
     * Backing list for the list view: one display string per EPC, sorted, with the barcode summary
     * row put at index 0 when barcodes were counted.
     */
    private ArrayList<String> mSerialList          = new ArrayList<>();
    /**
     * Number of items read by barcode, taken from the Intent; it is added to the read count and
     * shown as its own row, not as separate serials.
     */
    private int mBarcodeCount            = 0;
    /* ↑↑------  共用情報 -------------------------------------------------------------- */

    /* ------  部品 -------------------------------------------------------------- */
    private TextView mTvItemCode        = null;  //品番
    private TextView mTvItemName        = null;  //品名
    private TextView mTvManagementCode    = null;  //管理
    private TextView mTvCategory1   = null;  //カテゴリ
    private TextView mTvCategory2   = null;  //カテゴリ
    private TextView mRead   = null;  //読取数
    private TextView mTotal   = null;  //総数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logOutput(mContext, 2, "onCreate開始");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_item_detail);

        // The converter must exist before initView runs, because the EPC loop there calls it.
        epcConverter = new EpcConverter(this);
        // 画面表示
        initView();
        LogUtil.logOutput(mContext, 2, "onCreatem終了");
    }

    /* ------  画面項目制御部 ---------------------------------------------------------- */

    /*------------------------------------------------------------------------
     * 画面表示処理
     * ----------------------------------------------------------------------*/
    private void initView() {
        LogUtil.logOutput(mContext, 2, "画面初期化開始");
        // タイトルバー表示
        setTitleBar(R.color.colorSpinnerDropListSelected, "品番明細");

        // 画面部品の設定
        mTvItemCode = (TextView) findViewById(R.id.txt_item_code);
        mTvItemName = (TextView) findViewById(R.id.txt_item_name);
        mTvManagementCode = (TextView) findViewById(R.id.txt_management_code);
        mTvCategory1 = (TextView) findViewById(R.id.txt_category1);
        mTvCategory2 = (TextView) findViewById(R.id.txt_category2);
        mRead = (TextView) findViewById(R.id.txt_serial_read);
        mTotal = (TextView) findViewById(R.id.txt_serial_total);

        Intent intent = getIntent();  // 受け取ったIntent取り出し
        if(intent != null) {
            LogUtil.logOutput(mContext, 2, "Intentあり");
            // 業務区分に応じてタイトルバーを再設定
            mBusinessKbn = intent.getStringExtra("BusinessKbn");
            // The business kind chooses the title bar colour and text; any other value, or none,
            // keeps the default title set just above.
            if(mBusinessKbn != null && mBusinessKbn.equals("SHIPMENT")){
                setTitleBar(R.color.colorTitleBarBgShipment, getString(R.string.title_shipment) + "    "
                        + getString(R.string.title_item_detail));
            }else if(mBusinessKbn != null && mBusinessKbn.equals("ARRIVAL")){
                setTitleBar(R.color.colorTitleBarBgArrival, getString(R.string.title_arrival) + "    "
                        + getString(R.string.title_item_detail));
            }else if(mBusinessKbn != null && mBusinessKbn.equals("READ")){
                setTitleBar(R.color.colorTitleBarBgRead, getString(R.string.title_item_detail));
            }

            // Stays null when no item code extra was passed, which leads to the not-found dialog
            // below.
            ItemMasterItems itemMasterItems = null;
            String itemCode = intent.getStringExtra(KEY_ITEM_CODE);
            // 品番
            if( itemCode != null){
                mTvItemCode.setText(itemCode);
                // 品名マスタリスト取得
                itemMasterItems = getItemMasterItems(itemCode);
            }
            // 品名マスタエリア表示
            if (itemMasterItems != null) {
                mTvItemName.setText(itemMasterItems.getItemName());
                mTvManagementCode.setText(itemMasterItems.getManageCode());
                // Categories are looked up at levels 1 and 2; the same level is passed as the
                // string "1" or "2" so it can match CategoryNumber in the category XML.
                mTvCategory1.setText(getCategoryCodeOrName(
                        DAOCategoryMaster.getCategoryCodeFromItemMasterWhere(
                                mContext,getIntent().getStringExtra(KEY_ITEM_CODE), 1), "1"));
                mTvCategory2.setText(getCategoryCodeOrName(
                        DAOCategoryMaster.getCategoryCodeFromItemMasterWhere(
                                mContext, getIntent().getStringExtra(KEY_ITEM_CODE), 2), "2"));
                // Effectively final copy so the click lambda can capture it and show the full item
                // name in a dialog.
                final ItemMasterItems items = itemMasterItems;
                mTvItemName.setOnClickListener(v -> Util.showCustomAlertDialog(
                        mContext,
                        "",
                        items.getItemName(),
                        null,
                        null));
            } else {
                // 確認ダイアログ表示
                Util.showCustomAlertDialog(mContext, "", getString(R.string.err_inventory_msg_022),
                        null, null);
            }
            // EPC情報
            ArrayList<String> epcList = intent.getStringArrayListExtra(KEY_EPC_LIST);
            if( epcList != null){
                for(String epc : epcList){
                    // A positive serial is stored as its decimal text; zero or a negative result
                    // adds an empty string, so the list keeps one row per EPC.
                    long serial = epcConverter.getEPCSerialNo(epc);
                    if(serial > 0) {
                        mSerialList.add("" + serial);
                    }
                    else{
                        mSerialList.add("");
                    }
                }
                // The sort compares strings, not numbers, so for example serials 9, 10 and an
                // empty entry end up as "", "10", "9".
                mSerialList = sortListData(mSerialList);
            }
            mBarcodeCount = intent.getIntExtra(KEY_BARCODE_COUNT, 0);
            // Read count is EPC rows plus the barcode count, taken before the summary row is
            // inserted so that row is not counted; for example 3 EPCs and 2 barcodes show 5.
            int count = mSerialList.size() + mBarcodeCount;
            mRead.setText("" + count);
            if( mBarcodeCount != 0) {
                // 品番明細用にseialList編集
                if (mSerialList != null) {
                    // "%17d" right-aligns the count in 17 characters (2 becomes 16 spaces then
                    // "2"); inserting at index 0 after sorting keeps the row at the top.
                    mSerialList.add(0, getString(R.string.label_barcode) +
                            String.format("%17d", mBarcodeCount));
                }
            }
            // The plan total defaults to 0 when the caller passed no count.
            int planCount = intent.getIntExtra(KEY_PLAN_COUNT, 0);
            mTotal.setText("" + planCount);
        }

        // リストビュー初期化
        initListView();
        // ボタン定義
        initButton();
        LogUtil.logOutput(mContext, 2, "画面初期化終了");
    }

    /*-------------------------
     * リストビュー初期化
     ------------------------*/
    private void initListView() {
        mListView = (ListView) findViewById(R.id.lbl_serial_records);
        // The adapter is given mSerialList itself, so it must already be fully built and sorted by
        // initView before this runs.
        ItemDetailAdapter adapter =
                new ItemDetailAdapter(this, R.layout.list_item_detail, mSerialList);
        mListView.setAdapter(adapter);
    }

    /*-------------------------
     * ボタン定義
     * -----------------------*/
    private void initButton() {
        // 戻るボタン
        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores a second tap that comes too quickly after the first, so the screen
                    // does not finish twice.
                    if (isFastDoubleClick()) return;
                    LogUtil.logOutput(mContext, 2, "戻るボタンクリック");
                    // レジューム起動であれば結果コード１を返す
                    String command = getIntent().getStringExtra("RESUME_TRIGGER");
                    if (command != null) {
                        setResult(1);
                    }
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Sends hardware back through the same listener, so it gets the same double-tap guard and
        // the same result code.
        mBtnReturn.callOnClick();
    }

    /**
     * In code display mode the code is returned as is. Otherwise the method scans the
     * CategoryMasterItems elements of the category XML and returns the CategoryName of the first
     * element whose number and code both match. It returns "" when the file is missing, nothing
     * matches or parsing fails.
     */
    private String getCategoryCodeOrName(String categoryCode, String categoryNumber) {
        // 名称表示
        if (!Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_CATEGORY_CODE_DISPLAY", false) ) {
            File file = new File(mApp.getSaveFileMaster() + "/カテゴリ.xml");
            if (file.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(file.getPath());
                    Document document = DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder().parse(new InputSource((fis)));
                    document.getDocumentElement().normalize();
                    NodeList nodeList = document.getElementsByTagName(
                            "CategoryMasterItems");

                    final InventoryCategoryLevelListAdapter adapter =
                            new InventoryCategoryLevelListAdapter(mContext);
                    final CategoryLevelItems categoryLevelItems =
                            new CategoryLevelItems();
                    categoryLevelItems.setCategoryLevel(Integer.MIN_VALUE);
                    categoryLevelItems.setCategoryLevelName(
                            getString(R.string.category_level_all));
                    adapter.add(categoryLevelItems);
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) node;
                            // Both the level number and the code must match; the first matching
                            // element wins and later ones are never read.
                            if( getValue("CategoryNumber", element).equals(categoryNumber) &&
                                    getValue("CategoryCode", element).equals(categoryCode)) {
                                return getValue("CategoryName", element);
                            }
                        }
                    }
                }catch(Exception e){
                    // A read or parse failure is only printed, and control falls through to the
                    // empty-string result.
                    e.printStackTrace();
                }
            }
            return "";
        }
        return "" + categoryCode;
    }

    private ItemMasterItems getItemMasterItems(String itemCode) {
            // Looks the item up under the current base code; a null result is treated by initView
            // as item not found.
            return DAOItemMaster.getItemMaster(this,
                    getBaseCode(),
                    itemCode);
    }

    /**
     * データソート処理(昇順)
     * @param listData
     */
    private ArrayList<String> sortListData(ArrayList<String> listData){
        // データのソート(昇順)
        Collections.sort(listData, new Comparator<String>() {
            /**
             * 比較
             *
             * @param   s1
             * @param   s2
             * @return  マイナス：s1のほうが小さい場合。プラス：s1のほうが大きい場合
             */
            @Override
            public int compare(String s1, String s2) {
                // Natural string order; the list is sorted in place and the same instance is
                // returned.
                return s1.compareTo(s2);
            }
        });
        return listData;
    }


}
