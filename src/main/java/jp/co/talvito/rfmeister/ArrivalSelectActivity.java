/*
 * Shows the shipments waiting to arrive at this terminal's stored location, and opens the read
 * screen for the one the user picks. onCreate checks the stored location and then calls
 * getDataArrival. getDataArrival posts to the list web service, parses the returned XML file, and
 * fills the adapter and the total label. Tapping a row reaches getEpcList through
 * ListChangedCallback; getEpcList fetches that shipment's EPCs, groups them by item code into
 * arrayListEpc, and starts ArrivalReadActivity with them. A result code of 1001 coming back from
 * the read screen closes this screen as well.
 */
package jp.co.talvito.rfmeister;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.talvito.rfmeister.adapter.ArrivalSelectListAdapter;
import jp.co.talvito.rfmeister.common.AsyncHttpPostTaskXML;
import jp.co.talvito.rfmeister.common.CommonDefines;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.ArrivalDataItems;
import jp.co.talvito.rfmeister.data.ArrivalDataSelect;
import jp.co.talvito.rfmeister.data.ArrivalEpcItems;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;
import jp.co.talvito.rfmeister.data.LocationMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ArrivalSelectActivity extends BaseActivity {
    /**
     * Rows parsed from the arrival list response, appended in response order; nothing here clears
     * it, so it only grows while the activity lives.
     */
    ArrayList<ArrivalDataSelect> arrivalDataSelects = new ArrayList<>();
    /**
     * Per-item groups built by getEpcList, one entry per distinct item code, each holding its EPCs
     * and a count. The list is cleared and rebuilt on every successful EPC response and is passed
     * to the read screen.
     */
    ArrayList<ArrivalDataItems> arrayListEpc = new ArrayList<>();
    ArrivalSelectListAdapter arrivalSelectListAdapter;
    /**
     * Maps each EPC, upper-cased, to its item code and is passed to the read screen; a repeated
     * EPC keeps a single entry.
     */
    private final HashMap<String,String> epcCheckRead = new HashMap<>();
    /**
     * Maps item code to the first EPC seen for it; only its keys are consulted, to tell whether
     * arrayListEpc already holds a group for that item.
     */
    private final Hashtable<String,String> mEpcHash = new Hashtable<String,String>();
    /**
     * getEpcList uses this to turn each EPC into the item code that groups it.
     */
    private EpcConverter epcConverter;

    TextView mTvtotal;

    /**
     * Opens the read screen with no extras, using the same request code 1001 as a tapped row.
     */
    private ImageButton mBtnNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrival_select);
        // Created before initView wires the adapter callback, since every path from a tapped row
        // into getEpcList relies on it.
        epcConverter = new EpcConverter(this);
        initView();
        setTitleBar(R.color.colorTitleBarBgArrival,"移動入荷");

        //設定されている場所を取得
        String tmpLocationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        //未設定だったらエラーメッセージ
        if (tmpLocationCode.equals("")) {
            // An empty stored location stops loading here: the dialog's button finishes the
            // activity, so no request is sent without a location.
            LogUtil.logOutput(mContext, Log.VERBOSE, "エラーコード：408\n端末設置場所が設定されていません。\n確認コード：0-0");
            Util.showCustomAlertDialog(mContext, "", "エラーコード：408\n端末設置場所が設定されていません。\n確認コード：0-0", v -> finish(), null);
        } else {
            getDataArrival();
        }
    }

    private void initView() {
        // mBtnReturn is inherited from BaseActivity; the null checks keep onCreate working if the
        // layout lacks one of these views.
        this.mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                // isFastDoubleClick drops a second tap that follows too quickly, so finish or an
                // activity start is not run twice.
                if (BaseActivity.isFastDoubleClick()) {
                    return;
                }
                LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタンClick");
                finish();
            });
        }
        mBtnNoData = findViewById(R.id.btn_nodata);
        if (mBtnNoData != null){
            mBtnNoData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BaseActivity.isFastDoubleClick()) {
                        return;
                    }
                    LogUtil.logOutput(mContext, Log.VERBOSE, "No Data Click");
                    startActivityForResult(new Intent(ArrivalSelectActivity.this, ArrivalReadActivity.class), 1001);
                }
            });
        }
        mTvtotal = findViewById(R.id.txt_total);
        ListView mRvList = findViewById(R.id.list_records);
        // The adapter passes back the tapped row. Its BizStepIndexNum is the key sent to the EPC
        // list service, and the row itself is forwarded to the read screen.
        arrivalSelectListAdapter = new ArrivalSelectListAdapter(this, new ListChangedCallback() {
            @Override
            public void sendItemDetail(Context context, ArrivalDataSelect pos) {
                getEpcList(pos.getBizStepIndexNum(), pos);
            }
        });
        mRvList.setAdapter(arrivalSelectListAdapter);
    }

    /**
     * Fetches the EPCs of one shipment and, on success, starts ArrivalReadActivity. posId is sent
     * as shipmentBizStepIndexNum, and dataSelect supplies the location and is passed on unchanged.
     * The progress dialog opened here is closed in postExecute.
     */
    private void getEpcList(int posId, final ArrivalDataSelect dataSelect){

        showProgress("処理中", "しばらくおまちください");

        LogUtil.logOutput(mContext, Log.VERBOSE, "webservice" + CommonDefines.WEBSERVICE_GET_ARRIVAL_EPCLIST);

        //パラメータ
        HashMap<String, String> map = new HashMap<>();
        // The parameter map holds strings only, so the index is concatenated with an empty string.
        map.put("shipmentBizStepIndexNum", posId + "");
        map.put("arrivalTenantCode", Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", ""));

        String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
        AsyncHttpPostTaskXML asyncHttpPostTask = new AsyncHttpPostTaskXML(mContext, CommonDefines.WEBSERVICE_GET_ARRIVAL_EPCLIST, url, map, new AsyncHttpPostTaskXML.AsyncCallback() {

            @Override
            public void preExecute() {
            }

            @Override
            public void postExecute(File xml) {
                dismissProgress();
                // A null file means no response was stored; an error dialog is shown and nothing
                // is started.
                if (xml == null) {
                    LogUtil.logOutput(mContext, Log.VERBOSE, "null webservice" + CommonDefines.WEBSERVICE_GET_ARRIVAL_EPCLIST);
                    Util.showCustomAlertDialog(ArrivalSelectActivity.this, getString(R.string.title_error), "エラーコード:410\n入荷EPCリストの取得に失敗しました。\n確認コード：0-0", v -> {

                    }, null);
                } else {
                    try {
                        //LocalStorage内のxmlファイル取得
                        File file = xml;
                        String path = file.getPath();
                        FileInputStream is = new FileInputStream(path);
                        //xmlファイル読み込み
                        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        Document xmlDoc = builder.parse(new InputSource(is));
                        xmlDoc.getDocumentElement().normalize();
                        //結果確認用にResultタグ取得
                        Node chileNode = xmlDoc.getElementsByTagName("Result").item(0);
                        Element element = null;
                        // If the response has no Result element, item(0) is null and this line
                        // throws. The catch at the end only prints the trace, so no dialog
                        // appears.
                        if (chileNode.getNodeType() == Node.ELEMENT_NODE) {
                            element = (Element) chileNode;
                        }
                        if (element != null) {
                            //結果コード取得
                            String resultCode = getValueArrival("ResultCode", element);
                            if (resultCode.equals("true")) {
                                // The three collections are cleared only once the result is true,
                                // so a failed response leaves the previous shipment's data in
                                // place.
                                arrayListEpc.clear();
                                mEpcHash.clear();
                                epcCheckRead.clear();
                                //XMLとって来た所を解析する
                                NodeList productList = xmlDoc.getElementsByTagName("ShipmentEPCItems");
                                for (int i = 0; i < productList.getLength(); i++) {
                                    Node targetNode = productList.item(i);
                                    if (targetNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element target = (Element) targetNode;
                                        String epcCode = getValueArrival("EpcCode", target);
                                        // epc2JanCode turns the EPC into the item code used as the
                                        // grouping key below.
                                        String itemCode = epcConverter.epc2JanCode(epcCode);
                                        //set epcItemsList
                                        ArrivalEpcItems arrivalEpcItems = new ArrivalEpcItems();
                                        arrivalEpcItems.setItemCode(itemCode);
                                        arrivalEpcItems.setEpcCode(epcCode);
                                        arrivalEpcItems.setSendFlag(false);
                                        // Upper-casing makes the key independent of the case the
                                        // service returned.
                                        epcCheckRead.put(epcCode.toUpperCase(), itemCode);
                                        // Example: EPCs A and C converting to item X, and B
                                        // converting to item Y, give two groups. X holds A and C
                                        // with logicalStockCount 2, and Y holds B with count 1.
                                        if (mEpcHash.containsKey(itemCode)) {
                                            //更新実行
                                            for (int j = 0; j <= arrayListEpc.size() - 1; j++) {
                                                // A linear search for the group with the same item
                                                // code. mEpcHash guarantees one exists, and the
                                                // break stops after the single match.
                                                if (arrayListEpc.get(j).itemCode.equals(itemCode)) {
                                                    arrayListEpc.get(j).epcItemsList.add(arrivalEpcItems);
                                                    arrayListEpc.get(j).setLogicalStockCount(arrayListEpc.get(j).getLogicalStockCount() + 1);
                                                    break;
                                                }
                                            }
                                        } else {
                                            //保存処理を行う
                                            //データの格納
                                            ArrivalDataItems items = new ArrivalDataItems();
                                            //品名
                                            items.itemName = DAOMasterUpdate.getItemName(ArrivalSelectActivity.this, itemCode);
                                            //JANコード
                                            items.itemCode = itemCode;
                                            //管理コード
                                            items.manageCode = DAOMasterUpdate.getManageCode(ArrivalSelectActivity.this, itemCode);
                                            //set epcItemsList
                                            items.epcItemsList = new ArrayList<>();
                                            items.epcItemsList.add(arrivalEpcItems);
                                            items.logicalStockCount = 1;
                                            //リストに格納
                                            arrayListEpc.add(items);
                                            mEpcHash.put(itemCode, epcCode);
                                        }
                                    }
                                }
                            }
                        }
                        // Re-reads ResultCode so that one error path covers both a Result that is
                        // not an element and a result that is not true. On success, execution
                        // falls through to start the read screen.
                        if (element == null || !getValueArrival("ResultCode", element).equals("true")) {
                            Util.showCustomAlertDialog(ArrivalSelectActivity.this, getString(R.string.title_error), "エラーコード:410\n入荷EPCリストの取得に失敗しました。\n確認コード：0-0", v -> {

                            }, null);
                            return;
                        }
                        // The read screen gets the location of the chosen row, not the terminal's
                        // stored location.
                        LocationMasterItems locationMasterItem= new LocationMasterItems();
                        locationMasterItem.setLocationCode(dataSelect.getLocationCode());
                        locationMasterItem.setLocationName(dataSelect.getLocationName());

                        // The row, location, grouped items and EPC map travel as intent extras, so
                        // their element types must be Serializable or Parcelable for the intent to
                        // carry them.
                        startActivityForResult(new Intent(ArrivalSelectActivity.this, ArrivalReadActivity.class)
                                .putExtra("data_arrival_select", dataSelect)
                                .putExtra("data", locationMasterItem)
                                .putExtra("data_list_epc", arrayListEpc)
                                .putExtra("data_epc_check", epcCheckRead), 1001);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

            @Override
            public void postCancel() {

            }
        });
        asyncHttpPostTask.execute();
    }

    /**
     * Loads the shipments awaiting arrival at the stored location for the stored tenant, and fills
     * the adapter and the total label. It is called only from onCreate, after the location check
     * passes.
     */
    private void getDataArrival(){

        showProgress("処理中", "しばらくおまちください");
        String posCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        LogUtil.logOutput(mContext, Log.VERBOSE, "webserviceGetArrivalList");

        //パラメータ
        HashMap<String, String> map = new HashMap<>();
        map.put("arrivalLocationCode", posCode);
        map.put("arrivalTenantCode", Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", ""));
        map.put("arrivalStatus", "0");

        String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
        AsyncHttpPostTaskXML asyncHttpPostTask = new AsyncHttpPostTaskXML(mContext, "GetArrivalList", url, map, new AsyncHttpPostTaskXML.AsyncCallback() {

            @Override
            public void preExecute() {
            }

            @Override
            public void postExecute(File xml) {
                dismissProgress();
                if (xml == null) {
                    LogUtil.logOutput(mContext, Log.VERBOSE, "null webserviceGetArrivalList");
                    Util.showCustomAlertDialog(ArrivalSelectActivity.this, getString(R.string.title_error), "エラーコード:409\n入荷リスト取得に失敗しました。\n確認コード：0-0", v -> {

                    }, null);
                } else {
                    try {
                        //LocalStorage内のxmlファイル取得
                        File file = xml;
                        String path = file.getPath();
                        FileInputStream is = new FileInputStream(path);
                        //xmlファイル読み込み
                        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        Document xmlDoc = builder.parse(new InputSource(is));
                        xmlDoc.getDocumentElement().normalize();
                        //結果確認用にResultタグ取得
                        Node chileNode = xmlDoc.getElementsByTagName("Result").item(0);
                        Element element = null;
                        if (chileNode.getNodeType() == Node.ELEMENT_NODE) {
                            element = (Element) chileNode;
                        }
                        // The sum of every row's Count. It stays 0 when the result is not true or
                        // there are no ShipmentItems, and the label then shows 0.
                        int totalQ = 0;
                        if (element != null) {
                            //結果コード取得
                            String resultCode = getValueArrival("ResultCode", element);
                            if (resultCode.equals("true")) {
                                //XMLとって来た所を解析する
                                NodeList productList = xmlDoc.getElementsByTagName("ShipmentItems");
                                for (int i = 0; i < productList.getLength(); i++) {
                                    Node targetNode = productList.item(i);
                                    if (targetNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element target = (Element) targetNode;
                                        // Each numeric field goes through Integer.parseInt, so a
                                        // missing tag becomes an empty string and throws
                                        // NumberFormatException. The catch then keeps the rows
                                        // added so far but leaves the total label unset.
                                        // ArrivalStatus is true only for the text true, ignoring
                                        // case.
                                        ArrivalDataSelect dataSelect = new ArrivalDataSelect(
                                                Integer.parseInt(getValueArrival("BizStepIndexNum", target)),
                                                Integer.parseInt(getValueArrival("TenantCode", target)),
                                                getValueArrival("LocationName", target),
                                                Integer.parseInt(getValueArrival("LocationCode", target)),
                                                getValueArrival("UpdateDate", target),
                                                Integer.parseInt(getValueArrival("Count", target)),
                                                getValueArrival("ContainerHexstr", target),
                                                getValueArrival("ContainerUrn", target),
                                                Integer.parseInt(getValueArrival("SlipIndexNum", target)),
                                                Boolean.parseBoolean(getValueArrival("ArrivalStatus", target))
                                        );
                                        // Count is parsed again for the total; for example, rows
                                        // with Count 3 and 5 make the label read 8.
                                        totalQ += Integer.parseInt(getValueArrival("Count", target));
                                        arrivalDataSelects.add(dataSelect);
                                        arrivalSelectListAdapter.addData(dataSelect, false);
                                    }
                                }
                            }
                        }
                        // Reached only when the whole response parsed without an exception.
                        mTvtotal.setText(totalQ + "");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

            @Override
            public void postCancel() {

            }
        });
        asyncHttpPostTask.execute();
    }

    /**
     * elementから指定された対応する値を取得
     *
     * @param tag     対応する値のタグ名
     * @param element 対応するタグのエレメント
     * @return 該当タグの値
     */
    private String getValueArrival(String tag, Element element) {
        // getElementsByTagName searches all descendants, so the first matching tag at any depth is
        // used. The first child's node value is returned, so Count holding 5 gives "5"; a missing
        // tag, or one with no children, gives an empty string.
        if (element.getElementsByTagName(tag).item(0) != null) {
            Node child = element.getElementsByTagName(tag).item(0).getFirstChild();
            if (child != null) {
                return child.getNodeValue();
            }
        }
        return "";
    }

    /**
     * Implemented in initView and handed to the adapter, which reports the tapped row through
     * sendItemDetail; this activity's implementation ignores the context argument.
     */
    public interface ListChangedCallback {
        void sendItemDetail(Context context, ArrivalDataSelect pos);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // The check is on the result code, not the request code: a result of 1001 from either
        // launch of the read screen closes this list too, and any other result keeps it open.
        if (resultCode == 1001) {
            finish();
        }
    }

}
