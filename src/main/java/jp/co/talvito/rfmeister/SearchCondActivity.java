/*
 * Runs the search-condition screen. The user picks a condition in the radio group (item name, item
 * code or manage code) and types or scans a code. An item code is checked and resolved locally
 * before the locate screen opens. Any other condition sends a SOAP request and then opens a result
 * list. Multi-search opens its own screen. Barcode reading through mLib starts when the device
 * connects or when item code is chosen, and it stops before any screen change; each stop takes a
 * callback that navigates only after reading has ended. The mIsStartReadBarcode flag records
 * whether reading is active, and results travel to the next screen through MainApplication.
 */
package jp.co.talvito.rfmeister;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.RFIDConnectedCallBack;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.BarcodeInfo;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.ItemMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 検索条件クラス
 */
public class SearchCondActivity extends RFIDBaseActivity implements NotifyForActivityInterface {
    /**
     * Selected condition; it is read on every search, multi-search, empty-input check, barcode
     * delivery and child result.
     */
    protected RadioGroup mRdGrpConditions = null;
    protected ImageButton mBtnSearch = null;

    // 複数検索
    protected ImageButton mBtnMultiSearch = null;

    protected EditText mEdtSearch = null;

    /**
     * Last trimmed text or scanned barcode. The search and multi-search buttons set it, and the
     * barcode callback sets it to null when the item-code condition is not selected.
     */
    protected String mCode = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logOutput(mContext, 2, "onCreate処理開始");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_cond);

        //画面初期処理
        initView();
        LogUtil.logOutput(mContext, 2, "onCreate処理終了");
    }

    @Override
    protected void onStart() {
        LogUtil.logOutput(mContext, 2, "onStart処理開始");
        super.onStart();
        // Registers this activity for the disconnectDevice/connectOnline notifications; it is set
        // here and again in onResume.
        setListener(this);
        // Connects on a background thread; once connected, mRFIDConnectedCallback starts barcode
        // reading without error dialogs.
        deviceConnect();
        LogUtil.logOutput(mContext, 2, "onStart処理終了");
    }

    @Override
    protected void onResume() {
        LogUtil.logOutput(mContext, 2, "onResume処理開始");
        super.onResume();
        setListener(this);
        LogUtil.logOutput(mContext, 2, "onResume処理終了");
    }

    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, 2, "onStop処理開始");
        // isHandOper false suppresses error dialogs while leaving, and no follow-up action is
        // needed, so the callback is null.
        stopReadBarcode(false,null);
        super.onStop();
        LogUtil.logOutput(mContext, 2, "onStop処理終了");
    }


    @Override
    protected void onDestroy() {
        LogUtil.logOutput(mContext, 2, "onDestroy");
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        LogUtil.logOutput(mContext, 2, "onBackPressed処理開始");
        // finish is requested from the stop callback, but super.onBackPressed below runs straight
        // away, without waiting for that callback.
        stopReadBarcode(false,() -> {
            LogUtil.logOutput(mContext, 2, "done callback");
            finish();
        });
        super.onBackPressed();
        LogUtil.logOutput(mContext, 2, "onBackPressed処理終了");
    }


    /**
     * 画面の初期処理
     */
    private void initView() {
        LogUtil.logOutput(mContext, 2, "画面初期処理開始");
        mRdGrpConditions = (RadioGroup) findViewById(R.id.btn_radiogroup);
        // The change listener is attached later in initButton, so this initial selection neither
        // starts nor stops barcode reading.
        mRdGrpConditions.check(R.id.btn_item_name);

        mEdtSearch = (EditText) findViewById(R.id.edt_code);

        setTitleBar(R.color.colorTitleBarBgSearch, getString(R.string.title_search));

        mImgRfid = (ImageView) findViewById(R.id.img_rfid);

        initButton();
        LogUtil.logOutput(mContext, 2, "画面初期処理終了");
    }

    /**
     * ボタンの初期処理
     */
    private void initButton() {

        // The return button is null-checked because the layout may not contain it; the other
        // buttons are used without a check.
        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(view -> {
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

        mBtnSearch = (ImageButton) findViewById(R.id.btn_search);
        mBtnSearch.setOnClickListener(view -> {
            LogUtil.logOutput(mContext, 2, "検索ボタンクリック");
            if (isFastDoubleClick()) {
                return;
            }
            // Besides the isFastDoubleClick guard, the button stays unclickable for 500 ms so
            // repeated taps cannot start two searches.
            mBtnSearch.setClickable(false);
            new Handler().postDelayed(() -> mBtnSearch.setClickable(true), 500);

            int checkTypeId = mRdGrpConditions.getCheckedRadioButtonId();
            mCode = mEdtSearch.getText().toString().trim();

            // Both search branches need the terminal location. When the preference is missing, the
            // default empty value counts as unset and the search stops with a dialog.
            String terminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
            if (terminalLocation.equals(""))
            {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "端末設置場所が未設定です", null, null);
                return;
            }

            if (!checkInput(mCode)) {
                LogUtil.logOutput(mContext, 1, "チェックエラー");
                return;
            }

            // Item-code search needs no network: the code is checked as a JAN-style number and
            // looked up in the local item master.
            if (checkTypeId == R.id.btn_item_code) {
                if (!checkJanValid(mCode)) {
                    LogUtil.logOutput(mContext, 1, "有効性エラー");
                    return;
                }

                // Copies the code so the lambda uses the value present at tap time, even though
                // the barcode callback may change mCode later.
                String barChange = mCode;
                stopReadBarcode(true,() -> {
                    LogUtil.logOutput(mContext, 2, "done callback");
                    EpcConverter converter = new EpcConverter(mContext);
                    List<ItemMasterItems> itemList = new ArrayList<>();
                    // A one-element list carries the searched item to the locate screen through
                    // MainApplication rather than through the intent.
                    ItemMasterItems item = new ItemMasterItems();
                    itemList.add(item);
                    //商品マスタDB DAOからデータを取得
                    ItemMasterItems itemMaster =
                            DAOItemMaster.getItemMaster(mContext, 0L, barChange);
                    // When the master has the code, its name and its item code in 13-digit form
                    // are used. Otherwise only the entered code in 13-digit form becomes the
                    // manage code, and the name stays unset.
                    if (itemMaster != null) {
                        item.setItemName(itemMaster.getItemName());
                        item.setManageCode(converter.convertTo13Digits(itemMaster.getItemCode()));
                    } else {
                        item.setManageCode(converter.convertTo13Digits(barChange));
                    }
                    item.setItemCode("0");
                    ((MainApplication) getApplication()).setSearchItemListRead(itemList);
                    ArrayList<String> itemCodeList = new ArrayList<>();
                    itemCodeList.add(mCode);
                    Intent intent = new Intent(this, SearchActivity.class);
                    intent.putExtra("itemCode", barChange);
                    intent.putExtra("itemCodeList", itemCodeList);
                    LogUtil.logOutput(mContext, 2,
                            "Received intent data itemCode=" + barChange);
                    LogUtil.logOutput(mContext, 2, "探索画面へ遷移");
                    // Request 1002; onActivityResult closes this screen when the child returns
                    // result code 1002 while item code is still selected.
                    startActivityForResult(intent, 1002);
                });
            } else {
                // Any condition other than item code, manage code included, sends the text as
                // searchItemName to the SearchItem service operation.
                String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
                String maxResultCount = getString(R.string.dft_value_length_search);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("searchItemName", mCode);
                hashMap.put("maxResultCount", maxResultCount);
                hashMap.put("locationCode", terminalLocation);
                hashMap.put("tenantCode", Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", ""));
                LogUtil.logOutput(mContext, 2, "検索処理開始 searchItemName = " + mCode);
                // The callback runs on the UI thread from onPostExecute. A null list (request or
                // parse failure) and an empty list both show the same no-result message.
                new SearchTask(mContext, hashMap, "SearchItem", url, list -> {
                    if (list == null || list.size() == 0)
                    {
                        String msg = getString(R.string.info_search_msg_001);
                        Util.showCustomAlertDialog(mContext, "", msg, null, null);
                        LogUtil.logOutput(mContext, 2, msg);
                    }
                    else
                    {
                        ((MainApplication)getApplication()).setSearchItemMasterList(list);
                        // Reading is stopped only after a non-empty result; SearchListActivity
                        // then picks up the list stored in MainApplication.
                        stopReadBarcode(true,() -> {
                            LogUtil.logOutput(mContext, 2, "done callback");
                            startActivityForResult(new Intent(this, SearchListActivity.class),
                                    1002);
                        });
                    }
                }).execute();
            }
        });

        // 複数検索
        mBtnMultiSearch = (ImageButton) findViewById(R.id.btn_multi_search);
        // Multi-search skips the terminal-location and empty-input checks and hands the raw text
        // plus the checked condition id to the next screen.
        mBtnMultiSearch.setOnClickListener(view -> {
            if (isFastDoubleClick()) {
                return;
            }
            mBtnMultiSearch.setClickable(false);
            new Handler().postDelayed(() -> mBtnMultiSearch.setClickable(true), 500);
            stopReadBarcode(true,() -> {
                // The text is read inside the stop callback, so it holds the field content at the
                // moment reading has stopped, not at tap time.
                mCode = mEdtSearch.getText().toString().trim();
                Intent intent = new Intent(this, SearchMultiItemActivity.class);
                intent.putExtra("itemCode", mCode);
                intent.putExtra("CheckId", mRdGrpConditions.getCheckedRadioButtonId());
                LogUtil.logOutput(mContext, 2, "複数探索画面に遷移");
                startActivityForResult(intent, 1002);
            });

        });

        // Choosing item code starts reading without dialogs; choosing item name stops it under a
        // progress dialog; choosing manage code changes nothing, so reading keeps its current
        // state.
        mRdGrpConditions.setOnCheckedChangeListener((group, checkedId) -> {
            int checkTypeId = mRdGrpConditions.getCheckedRadioButtonId();
            if (checkTypeId == R.id.btn_item_code) {
                // startReadBarcode sleeps 500 ms on the calling thread, which here is the UI
                // thread.
                startReadBarcode(false);

            }else if (checkTypeId == R.id.btn_item_name) {
                showProgress("処理中", "しばらくおまちください");
                // dismissProgress is the completion callback; if reading was not active,
                // stopReadBarcode calls it at once, so the dialog closes immediately.
                stopReadBarcode(true,this::dismissProgress);
            }
        });
    }

    @Override
    public void disconnectDevice(String title, String message, String debugMessage) {
        LogUtil.logOutput(mContext, 2, "切断処理開始");
        // Clearing the flag makes later stopReadBarcode calls skip the library and run their
        // callback directly.
        mIsStartReadBarcode = false;
        dismissProgress();
        deviceDisConnect();
        Util.showCustomAlertDialog(mContext, title, message, null, null);
        LogUtil.logOutput(mContext, 2, "切断処理終了");
    }

    @Override
    public void connectOnline() {
        LogUtil.logOutput(mContext, 2, "connectOnline communicationMode=" + mLib.getCommunicationMode() + ", isClaimed=" + mLib.isClaimed());
        // Reconnects only in USB mode and only when the device is not yet claimed; other modes are
        // left alone.
        if (mLib.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()
                && !mLib.isClaimed()) {
            LogUtil.logOutput(mContext, 2, "try to connect USB");
            deviceConnect("USB", mRFIDConnectedCallback);
        }
    }

    /**
     * Non-empty text passes. Empty text always fails, after an error dialog whose message depends
     * on the selected condition.
     */
    private boolean checkInput(String codeVal){
        if(!codeVal.isEmpty()) {
            return true;
        }
        int checkTypeId = mRdGrpConditions.getCheckedRadioButtonId();
        String errorMsg = "";
        switch (checkTypeId) {
            case R.id.btn_item_code:
                errorMsg = getString(R.string.err_search_msg_003);
                break;

            case R.id.btn_item_name:
                errorMsg = getString(R.string.err_search_msg_002);
                break;

            case R.id.btn_manage_code:
                errorMsg = getString(R.string.err_search_msg_004);
                break;
        }
        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), errorMsg, null, null);
        return false;
    }

    /**
     * Accepts lengths 6, 7, 8, 12 or 13, requires a leading '0' when the length is 7, then
     * requires digits only. For example, "0123456" passes, "1234567" fails the second check, and
     * an 11-digit code fails the first. No check digit is verified, and every failure shows the
     * same message.
     */
    private boolean checkJanValid(String strCode){
        // 長さチェック ＝ 6、7、8、12、13
        if (! (strCode.length() == 6 || strCode.length() == 7 || strCode.length() == 8 ||
                strCode.length() == 12 || strCode.length() == 13)){
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.item_search_error_code), null, null);
            return false;
        }

        // The length checks come before the numeric check, so non-digit input of an allowed length
        // still reaches Util.isNotNumber.
        if (strCode.length() == 7 && strCode.charAt(0) != '0'){
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.item_search_error_code), null, null);
            return false;
        }

        // 数字かどうか
        if (Util.isNotNumber(strCode)){
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.item_search_error_code), null, null);
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Activityの応答判断
        if ((resultCode == 1002) && (mRdGrpConditions.getCheckedRadioButtonId() == R.id.btn_item_code)){
            finish();
        }
    }

    //非同期リスト
    private class SearchTask extends AsyncTask<String, String, List<ItemMasterItems>>{
        /**
         * Each entry becomes a child element of the request. HashMap iteration order is
         * unspecified, so the element order in the body is not fixed.
         */
        private final HashMap<String,String> mParam;
        final String mApiName;
        final String mUrl;
        final SearchCallback searchCallback;
        final Context mContext;
        final MediaType XML = MediaType.parse("text/xml; charset=utf-8");
        SearchTask(Context context, HashMap<String, String> param, String apiName , String url , SearchCallback callback) {
            mContext = context;
            searchCallback = callback;
            mParam = param;
            mApiName = apiName;
            mUrl = url;
        }
        @Override
        protected void onPreExecute(){
            // A progress dialog is shown and the screen is kept on for the whole request; both are
            // undone in onPostExecute before the callback runs.
            showProgress(getString(R.string.search_progress), getString(R.string.search_progress_msg));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        @Override
        protected void onProgressUpdate(String... values){}
        @Override
        protected void onPostExecute(List<ItemMasterItems> result){
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dismissProgress();
            // A null callback is tolerated; the result handed over may be null on failure.
            if(searchCallback != null) {
                searchCallback.done(result);
            }
        }

        @Override
        protected List<ItemMasterItems> doInBackground(String... strings)
        {
            String paramXML = "";

            // Values are XML-escaped, but keys are written as they are. For example,
            // searchItemName "A&B" becomes <searchItemName>A&amp;B</searchItemName>, and the
            // elements are simply concatenated.
            for(Map.Entry<String, String> param: mParam.entrySet())
            {
                if(paramXML.length() == 0)
                {
                    paramXML = "<" + param.getKey() + ">" + escapeXml(param.getValue()) + "</" + param.getKey() + ">";
                }
                else
                {
                    paramXML = paramXML.concat("<" + param.getKey() + ">" + escapeXml(param.getValue()) + "</" + param.getKey() + ">");
                }
            }

            // A SOAP 1.1 envelope whose body holds one element named after mApiName, with the
            // parameter elements as its children.
            String sendXML =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
                            " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                            "<soap:Body>" +
                            "<" + mApiName +" xmlns=\"http://tempuri.org/\" >"+
                            paramXML +
                            "</" + mApiName + ">" +
                            "</soap:Body>" +
                            "</soap:Envelope>";

            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(XML, sendXML);
            Request request = new Request.Builder()
                    .url(mUrl)
                    .addHeader("Content-Type", "text/xml; charset=utf-8")
                    .addHeader("Accept", "application/xml; charset=utf-8")
                    .post(body)
                    .build();

            Response response = null;
            try {
                // Blocking call, which is allowed because doInBackground runs off the UI thread.
                response = client.newCall(request).execute();

                if (response != null) {
                    LogUtil.logOutput(mContext, 2, "検索処理開始 ");

                    InputStream in = response.body().byteStream();
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(new InputSource(in));

                    // normalize merges adjacent text nodes, so each field value is read as a
                    // single string.
                    doc.getDocumentElement().normalize();

                    List<ItemMasterItems> itemList = new ArrayList<>();

                    // The factory is not namespace-aware by default, so elements are matched by
                    // their literal tag name wherever they occur in the reply.
                    NodeList nList = doc.getElementsByTagName("ItemMasterItems");
                    for (int i = 0; i < nList.getLength(); i++) {
                        Node nNode = nList.item(i);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            // Element要素
                            Element eElement = (Element) nNode;

                            ItemMasterItems item = new ItemMasterItems();
                            item.setItemCode(getValue("ItemCode", eElement));
                            item.setItemName(getValue("ItemName", eElement));
                            item.setManageCode(getValue("ManageCode", eElement));
                            itemList.add(item);
                        }
                    }

                    LogUtil.logOutput(mContext, 2, "検索処理終了 件数=" + itemList.size());
                    return itemList;
                }
            } catch (IOException | ParserConfigurationException | SAXException ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    // XML要素の値として送れない文字をエスケープする
    private static String escapeXml(String value) {
        // Null passes through unchanged. '&' is replaced first so the entities added afterwards
        // are not escaped again: "a<b" becomes "a&lt;b".
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Receives the parsed search result on the UI thread.
     */
    public interface SearchCallback {
        void done(List<ItemMasterItems> list);
    }

    /**
     * コールバック定義
     */
    private final ReadBarcodeCallback readBarcodeCallBack = (barcodedata, resultCode, resultCodeExtended) -> {

        LogUtil.logOutput(mContext, 2, "バーコード読み込みコールバック処理");
        LogUtil.logOutput(mContext, 2, "ReadBarcodeCallback resultCode =" + resultCode);

        // Only result code 0 is handled; other codes are logged above and otherwise ignored.
        if (resultCode == 0) {
            if (barcodedata == null) {
                LogUtil.logOutput(mContext, 2, "barcodedata == null");
            } else {
                final BarcodeInfo barcode;
                // The scanned code is built from the Type, Length and Barcode entries of the
                // delivered map.
                barcode = new BarcodeInfo(barcodedata.get("Type"),
                        barcodedata.get("Length"),
                        barcodedata.get(("Barcode")));

                mCode = barcode.getData();
                // The selected condition is checked on the UI thread. A barcode read under any
                // other condition is discarded and mCode cleared, so it never reaches the input
                // field.
                runOnUiThread(() -> {
                    int id = mRdGrpConditions.getCheckedRadioButtonId();
                    if (id != R.id.btn_item_code) {
                        LogUtil.logOutput(mContext, 0, "条件:商品コード以外のため読み捨て");
                        mCode = null;
                        // Data events are enabled again inside the discard branch, in addition to
                        // the call below that runs after every delivered read.
                        int resultCode1 = mLib.setDataEventEnabled(true);
                        if (resultCode1 != 0) {
                            LogUtil.logOutput(mContext, 0,
                                    "setDataEventEnabled error return code=" + resultCode1);
                        }
                        return;
                    }
                    // The field is cleared and then set, so each scan replaces the previous text
                    // instead of adding to it.
                    mEdtSearch.getEditableText().clear();
                    mEdtSearch.setText(mCode);
                    LogUtil.logOutput(mContext, 2, "[BARCODE] mCode=" + mCode);
                });

                int resultCode1 = mLib.setDataEventEnabled(true);
                if (resultCode1 != 0) {
                    LogUtil.logOutput(mContext, 0,
                            "setDataEventEnabled error return code=" + resultCode1);
                }
            }

        }
    };

    /**
     * If reading is not active, the callback runs synchronously. Otherwise the library stop
     * callback dismisses progress, clears the flag and then calls the callback, whether or not the
     * stop succeeded. isHandOper only decides whether error dialogs are shown.
     */
    public void stopReadBarcode(final boolean isHandOper, final MyCallback callback) {
        LogUtil.logOutput(mContext, 2, "リード停止処理開始");
        if (!mIsStartReadBarcode) {
            LogUtil.logOutput(mContext, 2, "Not startReading now.");
            if (callback != null) {
                callback.done();
            }
            return;
        }

        int resultCode = mLib.stopReadBarcode((data, code, resultCodeExtended) -> {
            LogUtil.logOutput(mContext, 2,
                    "バーコード継続読取停止用コールバック");
            if (code != 0) {
                LogUtil.logOutput(mContext, 1,
                        getString(R.string.message_barcode_stopRead_error));
                if (isHandOper) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                            getString(R.string.message_processfailed_stopReadTags), null, null);
                }
                LogUtil.logOutput(mContext, 2,
                        "バーコード継続読取停止処理成功");
            }
            dismissProgress();
            // The flag is cleared even when the stop reports a failure code, so a later start is
            // not blocked.
            mIsStartReadBarcode = false;
            if (callback != null) {
                callback.done();
            }
        });

        // A non-zero return means the stop request itself failed; this method then only logs and,
        // for a user action, shows a dialog.
        if (resultCode != 0) {
            LogUtil.logOutput(mContext, 1,
                    getString(R.string.message_processfailed_stopReadTags));
            if (isHandOper) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                        getString(R.string.message_processfailed_stopReadTags), null, null);
            }
        }
    }

    /**
     * Makes three chained library calls: enable the model check property (its result is only
     * logged), set trigger mode 1, then, in that call's callback, start reading and enable data
     * events. mIsStartReadBarcode becomes true only when all of these succeed; any failure returns
     * early with the flag unchanged.
     */
    public void startReadBarcode(boolean isHandOper) {
        LogUtil.logOutput(mContext, 2,
                "バーコード継続読取モード処理開始");

        try{
            // An interrupt during the 500 ms pause is ignored, and setup continues.
            Thread.sleep(500);
        }catch (InterruptedException e){}

        int tmpResult = mLib.enableModelCheckProperty((tmpResultCode, resultCodeExtended) -> {
            LogUtil.logOutput(mContext, 2, "enableModelCheckProperty callback resultCode=" + tmpResultCode + ", resultCodeExtended=" + resultCodeExtended);
        });
        LogUtil.logOutput(mContext, 2, "enableModelCheckProperty result=" + tmpResult);

        int resultCode = mLib.setTriggerSwModeBarcode(1, (code, resultCodeExtended) -> {
            LogUtil.logOutput(mContext, 2, "setTriggerSwModeBarcode callback resultCode=" + code + ", resultCodeExtended=" + resultCodeExtended);
            if (code != 0) {
                if (isHandOper) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                            getString(R.string.err_search_msg_001), null, null);
                }
                return;
            }

            int resultRead = mLib.startReadBarcode(readBarcodeCallBack, mContext);
            LogUtil.logOutput(mContext, 2, "startReadBarcode result=" + resultRead);

            if (resultRead != 0) {
                if (isHandOper) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                            getString(R.string.message_barcode_startRead_error), null, null);
                }
                LogUtil.logOutput(mContext, 2,
                        "startReadBarcode return code=" + resultRead);

                LogUtil.logOutput(mContext, 1,
                        getString(R.string.message_barcode_startRead_error));
                return;
            }
            int resultEnEnable = mLib.setDataEventEnabled(true);
            LogUtil.logOutput(mContext, 2, "setDataEventEnabled result=" + resultEnEnable);

            if (resultEnEnable != 0) {
                if (isHandOper) {
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                            getString(R.string.message_processfailed_setDataEventEnabled), null, null);
                }
                LogUtil.logOutput(mContext, 1,
                        getString(R.string.message_processfailed_setDataEventEnabled));
                return;
            }
            mIsStartReadBarcode = true;
            LogUtil.logOutput(mContext, 2,
                    "バーコード継続読取モード処理成功");
        });

        LogUtil.logOutput(mContext, 2, "setTriggerSwModeBarcode result=" + resultCode);
        // This covers a synchronous failure of the trigger-mode call; failures reported later are
        // handled inside its callback.
        if (resultCode != 0 && isHandOper) {
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error),
                    getString(R.string.message_barcode_startRead_error), null, null);
        }
    }

    /**
     * On connection, reading starts with isHandOper false, so setup failures produce no dialogs.
     */
    final RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {
        @Override
        public void onConnected() {
            LogUtil.logOutput(mContext, 2, "デバイス接続完了");
            startReadBarcode(false);
        }
    };

    /**
     * On a new thread, polls up to 10 times at 500 ms (about 5 s) while neither the connection
     * state nor the state equals 1. If the connection state is 1, nothing more is done. Otherwise
     * it connects over USB when the device name has the checked prefix and a USB device exists, or
     * else to the first Bluetooth address in the list. Errors end the thread in the catch block,
     * which logs them.
     */
    protected void deviceConnect() {
        new Thread(() -> {
            try {
                int retryCount = 10;
                // The loop stops as soon as either value reaches 1 or the 10 retries run out; only
                // the connection state decides the next branch.
                while ((mLib.getConnectionState() != 1) && (mLib.getState() != 1) && (retryCount > 0)) {
                    LogUtil.logOutput(mContext, 2, "device already opened. so retry:" + retryCount);
                    retryCount--;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                if (mLib.getConnectionState() == 1) {
                    LogUtil.logOutput(mContext, 2, "ConnectStateOnline");
                } else {
                    if (mDeviceName.startsWith("UF-3000") && existsUsbDevice()) {
                        connectUsb(mRFIDConnectedCallback);
                    } else {
                        if (mDeviceName.startsWith("UF-3000")) {
                            // For that device-name prefix without a USB device, mConnectedString
                            // is set to null and passed on to deviceConnect.
                            mConnectedString = null;
                        } else {
                            // Fills mAdressArray. A non-zero result or an empty list shows a
                            // dialog and throws to leave the thread; otherwise the first address
                            // is used.
                            int resultCode = mLib.getBluetoothList(mAdressArray);
                            if (resultCode != 0) {
                                Util.showCustomAlertDialog(mContext, "エラー",
                                        getString(R.string.message_processfailed_getBluetoothList), null, null);
                                LogUtil.logOutput(mContext, 1,
                                        getString(R.string.message_processfailed_getBluetoothList));
                                throw new Exception();
                            }
                            if (mAdressArray.size() <= 0) {
                                Util.showCustomAlertDialog(mContext, "エラー", getString(R.string.msg_not_pairing), null, null);
                                throw new Exception();
                            }
                            mConnectedString = mAdressArray.get(0);
                        }
                        deviceConnect(mConnectedString, mRFIDConnectedCallback);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logOutput(mContext, 0, "deviceConnect処理エラー");
                LogUtil.logOutput(mContext, 0, e.getMessage());
            }
        }).start();
    }

    /**
     * Runs once a barcode stop has completed, or at once when reading was not active.
     */
    public interface MyCallback {
        void done();
    }
}
