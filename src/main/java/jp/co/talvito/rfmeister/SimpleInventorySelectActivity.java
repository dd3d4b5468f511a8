/*
 * Lets the user pick a sub-location before either building stock data or running a simple
 * inventory; the "screen" Intent extra chooses which. onCreate stops with a dialog if no terminal
 * location is stored. Otherwise it fills the spinner from 詳細場所.xml, wires the buttons and calls
 * setData. For the inventory flow, setData searches the simple-inventory folder for a stock-read
 * file that matches the terminal and the selected sub-location, shows its timestamp, and enables
 * OK only when such a file exists. OK opens the matching next screen with the sub-location's code
 * and name, and result code 1001 from that screen closes this one and passes 1001 on.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.talvito.rfmeister.adapter.InventoryLocationListAdapter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.LocationMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SimpleInventorySelectActivity extends BaseActivity {
    protected Spinner mSpinLocationCode = null;
    protected ImageView mBtnOK;
    /**
     * Terminal location from preferences. It is matched against the first part of each stock file
     * name.
     */
    String locationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_inventory_select);
         /*バックグラウンド・テキストの設定*/
        setTitleBar(R.color.colorTitleBarBgSimpleInventory,"簡易棚卸");
        locationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        // An empty value means no location was set. The dialog's button closes the screen, and the
        // early return leaves the views unwired.
        if (locationCode.equals("")) {
            String strMsg = getString(R.string.msg_select_location_please3);
            LogUtil.logOutput(mContext, Log.VERBOSE, strMsg);
            Util.showCustomAlertDialog(mContext,"",strMsg,v -> finish(), null);
            return;
        }
        initView();
        initButton();
        setData();
    }
    private void initButton() {
        mBtnReturn = findViewById(R.id.btn_back);
        //リスナー設定
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                /*多重起動をガードする*/
                if (isFastDoubleClick()) {
                    return;
                }
                finish();
            });
        }

        mBtnOK = findViewById(R.id.btn_ok);
        //リスナー設定
        mBtnOK.setOnClickListener(v -> {
            /*多重起動をガードする*/
            if (isFastDoubleClick()) {
                return;
            }

            // Both branches pass the selected item's code as text, plus its name. The "all" entry
            // sends code -1.
            if (getIntent().getStringExtra("screen").equalsIgnoreCase("stock_data")){
                final LocationMasterItems mCategoryLevelListItems = (LocationMasterItems)mSpinLocationCode.getSelectedItem();
               startActivityForResult(new Intent(this, SimpleInventoryCreateDataInventory.class)
                       .putExtra("SubLocationCode",""+mCategoryLevelListItems.getLocationCode())
                       .putExtra("CategoryLocation",mCategoryLevelListItems.getLocationName()),1001);
            }else {
                final LocationMasterItems mCategoryLevelListItems = (LocationMasterItems)mSpinLocationCode.getSelectedItem();
               startActivityForResult(new Intent(this, SimpleInventoryReadActivity.class)
                       .putExtra("SubLocationCode",""+mCategoryLevelListItems.getLocationCode())
                       .putExtra("CategoryLocation",mCategoryLevelListItems.getLocationName()),1001);
            }
        });

    }

    private void initView(){

        InventoryLocationListAdapter locationListAdapter = new InventoryLocationListAdapter(mContext);
        // A placeholder adapter with one empty item is set first, so the spinner has content even
        // if the XML is missing or fails to parse.
        locationListAdapter.add(new LocationMasterItems());
        mSpinLocationCode = findViewById(R.id.spin_floor);
        mSpinLocationCode.setAdapter(locationListAdapter);
        mSpinLocationCode.setFocusable(false);
        File mFileMaster = new File(mApp.getSaveFileMaster() + "/詳細場所.xml");
        if (mFileMaster.exists()) {
            try {
                FileInputStream fis = new FileInputStream(mFileMaster.getPath());
                //解析機生成
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder;
                builder = dbf.newDocumentBuilder();
                //XML解析
                Document doc;
                doc = builder.parse(new InputSource(fis));

                //正規化
                doc.getDocumentElement().normalize();

                //詳細場所要素を取得
                NodeList xBundles = doc.getElementsByTagName("SubLocationMasterItems");

                InventoryLocationListAdapter adapter = new InventoryLocationListAdapter(mContext);
                final LocationMasterItems locationMasterItems = new LocationMasterItems();
                // The first entry stands for all sub-locations and uses code -1.
                locationMasterItems.setLocationCode(-1);
                locationMasterItems.setLocationName(getString(R.string.inventory_filter_all));
                adapter.add(locationMasterItems);

                //読み込みループ
                for (int i = 0; i < xBundles.getLength(); i++) {
                    Node xBundleNode = xBundles.item(i);

                    //タグ以外は読み飛ばす
                    if (xBundleNode.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }

                    Element xBundleElement = (Element) xBundleNode;

                    LocationMasterItems locationItem = new LocationMasterItems();
                    // A SubLocationCode that is not an integer throws NumberFormatException. That
                    // ends the loop and leaves the placeholder adapter in place.
                    locationItem.setLocationCode(Integer.parseInt(getValue("SubLocationCode",xBundleElement)));
                    locationItem.setLocationName(getValue("SubLocationName",xBundleElement));
                    adapter.add(locationItem);
                }
                adapter.setDropDownViewResource(R.layout.spinner_location_dropdown_item);
                // The new adapter replaces the placeholder only after every element has parsed.
                mSpinLocationCode.setAdapter(adapter);
            } catch (ParserConfigurationException | IOException | SAXException | NumberFormatException e) {
                e.printStackTrace();
            }
        }else {
            InventoryLocationListAdapter adapter = new InventoryLocationListAdapter(mContext);
            final LocationMasterItems locationMasterItems = new LocationMasterItems();
            locationMasterItems.setLocationCode(-1);
            locationMasterItems.setLocationName(getString(R.string.inventory_filter_all));
            adapter.add(locationMasterItems);
            adapter.setDropDownViewResource(R.layout.spinner_location_dropdown_item);
            mSpinLocationCode.setAdapter(adapter);
        }
        // Each selection, including the spinner's first one, runs setData again, so the stock file
        // information follows the chosen sub-location.
        mSpinLocationCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setData();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setData() {
        TextView mTitle = findViewById(R.id.txt_floor_title);
        TextView mFileName = findViewById(R.id.txt_file_name);
        LinearLayout mFileLay = findViewById(R.id.ln_file_name);
        // The stock-data flow hides the file line. The inventory flow shows it and goes on to look
        // for stock data.
        if(getIntent().getStringExtra("screen").equalsIgnoreCase("stock_data")){
            mTitle.setText("在庫データ作成場所を選択してください。");
            mFileLay.setVisibility(View.GONE);
        }else {
            mTitle.setText("簡易棚卸実施場所を選択してください");
            mFileLay.setVisibility(View.VISIBLE);
        }
        if(!getIntent().getStringExtra("screen").equalsIgnoreCase("stock_data")){
            final LocationMasterItems mCategoryLevelListItems = (LocationMasterItems)mSpinLocationCode.getSelectedItem();
            File[] fileList = new File(mApp.getSaveFileSimpleInventory()).listFiles();
            boolean isFileExist = false;
            String date = "";
            String[] file = {};
            // listFiles returns null when the folder is missing or cannot be read, and in that
            // case requireNonNull throws here.
            Objects.requireNonNull(fileList);
            String terminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
            for (int i = 0; i < fileList.length; i++) {
                 // Names are split on underscores. Part 0 is the terminal location, part 1 the
                 // sub-location code, part 2 a timestamp and part 3 the marker Stock-Read, and a
                 // name needs at least five parts. For example, A_3_<stamp>_Stock-Read_x matches
                 // terminal A and sub-location 3.
                 file = fileList[i].getName().split("_");
                if ((file.length >= 5)) {
                    if (file[3].equals("Stock-Read") && file[0].equals(terminalLocation) && file[1].equals(""+mCategoryLevelListItems.getLocationCode())) {
                        isFileExist = true;
                        // The break leaves file holding the matching name's parts, and those parts
                        // supply the timestamp below.
                        break;
                    }
                }
            }
            if (isFileExist) {
                mBtnOK.setEnabled(true);
                date = file[2];
            // The timestamp needs at least 14 digits. Characters 0–4 are the year, 4–6 the month
            // and 6–8 the day, then two digits each for hour, minute and second, shown as Y/M/D
            // h:m:s.
            String dateString = "在庫データ作成日時: " + date.substring(0, 4) + "/" + date.substring(4, 6) + "/" +
                        date.substring(6, 8) + " " + date.substring(8, 10) + ":" + date.substring(10, 12)
                        + ":" + date.substring(12, 14);
                mFileName.setText(dateString);
            }else {
                // Without matching stock data the OK button stays disabled.
                mBtnOK.setEnabled(false);
                mFileName.setText("在庫データがありません");
            }
        }
    }


    /***
     * アクティビティから戻った場合の処理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1001 from either next screen closes this one and passes the same code on to the
        // menu.
        if (resultCode==1001){
            setResult(1001);
            finish();
        }
    }
}
