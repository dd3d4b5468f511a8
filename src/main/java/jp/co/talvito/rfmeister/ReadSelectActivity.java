/*
 * Lets the user pick a sub-location for stock reading and then opens ReadActivity with that
 * choice. initView fills the spinner from the sub-location XML in the master folder, putting an
 * all entry with code -1 first when the file loads or is absent. On OK, the handler requires a
 * stored terminal location and tenant code. It then scans the data folder for Read files whose
 * names match the terminal location and the chosen sub-location code. If one exists the user is
 * asked whether to read anyway or go to the send screen; otherwise ReadActivity opens directly.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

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

/**
 * 在庫リードの選択画面を表すクラス
 */
public class ReadSelectActivity extends BaseActivity {
    /**
     * Read by the OK handler at click time, so initView must have given it an adapter before any
     * tap.
     */
    protected Spinner mSpinLocationCode = null;

    /**
     * 画面初期処理
     * @param savedInstanceState 現在のアプリの状態を示す
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_select);
        // 動作ログの出力
        LogUtil.logOutput(this, 2, "select 画面初期処理開始");
        initView();//画面初期処理
        // initView runs first so the spinner exists and has an adapter before the OK handler can
        // read its selection.
        initButton();//ボタン初期処理
    }

    /**
     * ボタン初期処理
     */
    private void initButton() {
        mBtnReturn = findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                if (isFastDoubleClick()) {
                    return;
                }
                finish();
            });
        }

        //決定ボタン押下
        ImageView btnOK = findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(v -> {
            if(isFastDoubleClick()){
                return;
            }
            // The terminal location comes from shared preferences with an empty default, so if it
            // was never stored the check below shows an alert and stops.
            String locationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
            if(locationCode.equals("")){
                String wkMsg = getString(R.string.msg_select_location_please2);
                // 動作ログの出力
                LogUtil.logOutput(mContext, 2, wkMsg);
                // The dialog's button callback is empty, so closing the alert leaves the user on
                // this screen to fix the setting.
                Util.showCustomAlertDialog(mContext, "", wkMsg, v1 -> {

                }, null);
                return;
            }
            // Checked only after the location, so a terminal missing both settings reports the
            // location first.
            String tenantCode= Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
            if(tenantCode.equals("")){
                String wkMsg = getString(R.string.msg_select_tenant_code_please);
                // 動作ログの出力
                LogUtil.logOutput(mContext, 2, wkMsg);
                Util.showCustomAlertDialog(mContext, "", wkMsg, v12 -> {

                }, null);
                return;
            }
            //選択したフロアを取得
            LocationMasterItems selectedItem = (LocationMasterItems) mSpinLocationCode.getSelectedItem();
            //データパスにあるファイルを取得
            File[] tblData = new File(mApp.getDataPath()).listFiles();

            boolean isUnsentData =  false;
            for (int i = 0; tblData != null && i < tblData.length ; i++) {
                String strName = tblData[i].getName();
                // Names are split on underscores. Example: A_12_x_Read_y gives five parts. Part 0,
                // A, is compared with the terminal location, part 1, 12, with the chosen
                // sub-location code, and part 3 must be exactly Read. Names with fewer than five
                // parts are skipped.
                String[] fileNameList = strName.split("_");
                //ファイル名を分割した要素が5つ以上であること
                if (fileNameList.length >= 5) {
                    //ファイルの種類がReadのもののみ対象とする
                    if (fileNameList[3].equals("Read") ) {
                        //端末場所と選択した場所の一致を判断する
                        if(fileNameList[0].equals( locationCode)){
                            // The code is concatenated into a String, so code 12 matches "12" but
                            // not "012"; the first match ends the scan.
                            if(fileNameList[1].equals(selectedItem.getLocationCode()+"")){ isUnsentData = true;break;}
                        }
                            }
                }
            }
            if(isUnsentData){
                // Yes opens ReadActivity for a result, as the no-data path does. No opens
                // SendDataActivity with plain startActivity, so this screen stays on the stack and
                // gets no result back from it.
                Util.showCustomAlertDialog(mContext,"","選択した場所の未送信データがあります。\nよろしいですか？","はい", v13 -> {
                    // Inside the lambda, this still refers to the activity, so the Intent uses the
                    // activity as its context.
                    Intent intent = new Intent(this,ReadActivity.class);
                    intent.putExtra("selectedLocationItem", selectedItem);
                    startActivityForResult(intent,1001);
                },"いいえ", v14 -> {
                    Intent intentSend = new Intent(mContext, SendDataActivity.class);
                    startActivity(intentSend);
                    // 動作ログの出力
                    LogUtil.logOutput(mContext, 2, "データ送信画面へ遷移");
                });
            }else {
                //フロア選択を渡して、実動画面へ遷移する
                Intent intent = new Intent(this,ReadActivity.class);
                intent.putExtra("selectedLocationItem", selectedItem);
                startActivityForResult(intent,1001);
            }
        });
    }


    /**
     * 画面初期処理
     */
    private void initView() {
        setTitleBar(R.color.colorTitleBarBgRead, getString(R.string.title_read));//タイトルバー
        //読み取り詳細場所
        InventoryLocationListAdapter madapter = new InventoryLocationListAdapter(mContext);
        LocationMasterItems locationAll = new LocationMasterItems();
        madapter.add(locationAll);
        mSpinLocationCode = findViewById(R.id.spin_floor);
        mSpinLocationCode.setAdapter(madapter);
        mSpinLocationCode.setFocusable(false);

        // The sub-location master is looked up under a fixed file name inside the master folder
        // path held by the application.
        File fileLocation= new File(mApp.getSaveFileMaster()+"/詳細場所.xml");
        if (fileLocation.exists()){

            try {
                FileInputStream fis = null;
                fis = new FileInputStream(fileLocation.getPath());

                DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
                // エンティティ参照を展開しない
                fact.setExpandEntityReferences(false);
                DocumentBuilder myParser = fact.newDocumentBuilder();
                Document doc = myParser.parse(new InputSource(fis));
                // normalize merges adjacent text nodes so each child element's text reads as one
                // value.
                doc.getDocumentElement().normalize();

                NodeList sublocationMasterItemsList = doc.getElementsByTagName("SubLocationMasterItems");
                // LocationMasterItemsへ格納する
                InventoryLocationListAdapter adapter = new InventoryLocationListAdapter(mContext);
                // The all entry with code -1 is added before the parsed rows, so it sits at
                // position 0 and is selected by default.
                LocationMasterItems item0 = new LocationMasterItems();
                item0.setLocationCode(-1);
                item0.setLocationName(getString(R.string.inventory_filter_all));
                adapter.add(item0);
                for (int i = 0; i < sublocationMasterItemsList.getLength(); i++){

                    Node locationMasterItem = sublocationMasterItemsList.item(i);

                    if (locationMasterItem.getNodeType() == Node.ELEMENT_NODE) {

                        Element eElement = (Element) locationMasterItem;
                        LocationMasterItems item1 = new LocationMasterItems();
                        // A non-numeric SubLocationCode throws NumberFormatException. The catch
                        // below then leaves the placeholder adapter in the spinner, so none of the
                        // parsed rows appear.
                        item1.setLocationCode(Integer.parseInt(getValue("SubLocationCode",eElement)));
                        item1.setLocationName(getValue("SubLocationName",eElement));
                        adapter.add(item1);

                    }
                }

                adapter.setDropDownViewResource(R.layout.spinner_location_dropdown_item);
                mSpinLocationCode.setAdapter(adapter);

            }catch (ParserConfigurationException | IOException | SAXException | NumberFormatException e) {
                e.printStackTrace();
            }
        }else{

            // Without the master file the spinner offers only the all entry, code -1.
            InventoryLocationListAdapter adapter = new InventoryLocationListAdapter(mContext);
            LocationMasterItems item0 = new LocationMasterItems();
            item0.setLocationCode(-1);
            item0.setLocationName(getString(R.string.inventory_filter_all));
            adapter.add(item0);
            adapter.setDropDownViewResource(R.layout.spinner_location_dropdown_item);
            mSpinLocationCode.setAdapter(adapter);


        }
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
        // Any child result code 1001 finishes this screen. ReadActivity is also started with
        // request code 1001, but that code is not checked.
        switch (resultCode) {
            case  1001:
                finish();
                break;
        }
    }
}
