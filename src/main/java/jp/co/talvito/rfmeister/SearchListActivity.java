/*
 * Shows item-master search results in a list, in one of two modes chosen by the "CheckId" intent
 * extra. In name-search mode it builds a SOAP request from stored preferences and the "TextSearch"
 * extra. SearchTask posts that request off the main thread, turns each ItemMasterItems element of
 * the XML reply into an item, and hands the list to a callback that fills the adapter; the add
 * button then stores the list in MainApplication and returns result 1001. In the other mode it
 * shows the list already held in MainApplication; a tap stores a one-entry read list there and
 * opens SearchActivity, passing result 1002 back up when that screen returns it.
 */
package jp.co.talvito.rfmeister;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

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
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.talvito.rfmeister.adapter.SearchItemMasterListAdapter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.ItemMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SearchListActivity extends BaseActivity {

    /**
     * Looked up in initListView; both modes fill it through mItemListAdapter.
     */
    protected ListView mListView     		= null;
    /**
     * Created in initListView and fed either by the search callback or by the list held in
     * MainApplication.
     */
    private SearchItemMasterListAdapter mItemListAdapter  = null;

    /**
     * done runs on the main thread from onPostExecute, with the parsed list or null when the
     * request or parsing failed.
     */
    public interface SearchCallback {
        void done(List<ItemMasterItems> returnVal);
    }

    /**
     * Replaced by the search result in the callback and read by the add button; an item counts as
     * selected when its getPositionSelectChoice is above -1, and SearchTask starts every parsed
     * item at -1.
     */
    private List<ItemMasterItems> itemListSearchMulti=new ArrayList<>();

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // レイアウトを設定
        setContentView(R.layout.activity_search_list);
        LogUtil.logOutput(mContext, Log.VERBOSE, "onCreate処理開始");

        // 画面初期処理
        initView();

        LogUtil.logOutput(mContext, Log.VERBOSE, "onCreate処理終了");
    }

    // 本体のバックキー処理を無効にする
    @Override
    public void onBackPressed() {
        // Sends the hardware back key through the return button's listener, so the double-click
        // guard and finish() behave the same for both.
        LogUtil.logOutput(mContext, Log.VERBOSE, "onBackPressed");
        // 物理ボタンイベントを画面ボタン制御に統合
        mBtnReturn.callOnClick();
    }
    /**
     * 画面初期処理
     */
    private void initView()
    {
        LogUtil.logOutput(mContext, Log.VERBOSE, "画面初期処理開始");
        // Setup exceptions are logged and swallowed, so the screen still opens even if the title,
        // buttons or list failed to initialise.
        try {

            // タイトルバー設定
            setTitleBar(R.color.colorTitleBarBgSearch, getString(R.string.title_search));

            // ボタン初期化
            initButton();

            // リスト初期化
            initListView();

        }
        catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 0, "画面初期処理エラー");
            LogUtil.logOutput(mContext, 0, e.getMessage());
        }

        LogUtil.logOutput(mContext, Log.VERBOSE, "画面初期処理終了");

        // 保持データクリア
        MainApplication app=((MainApplication) getApplication());
        // Clears the read list whenever this screen is set up, so only a tap made here fills it
        // again.
        app.setSearchItemListRead(null);

    }

    /**
     * ボタン初期化
     */
    private void initButton() {

        mBtnAdd = findViewById(R.id.btn_add);

        if (mBtnAdd != null) {

            // Needs at least one selected item before leaving; otherwise it shows the same prompt
            // and stays.
            mBtnAdd.setOnClickListener(v -> {
                //ダブルクリック防止
                if (isFastDoubleClick()) {
                    return;
                }

                LogUtil.logOutput(mContext, Log.VERBOSE, "mBtnAdd click");
                //check 選択されるリスト項目あるか？
                if (itemListSearchMulti==null){
                    String strMsg="項目選択して下さい。";
                    Util.showCustomAlertDialog(mContext,"",strMsg,null,null);
                    LogUtil.logOutput(mContext, Log.VERBOSE, strMsg);
                    return;
                }

                // check.. 選択され
                Boolean blnSelect=false;
                // Stops at the first selected item; an empty list, such as before the search
                // returns, leaves blnSelect false and falls to the prompt below.
                for(int i=0;i<=itemListSearchMulti.size()-1;i++){
                    if (itemListSearchMulti.get(i).getPositionSelectChoice()>-1){
                        blnSelect=true;
                        break;
                    }
                }

                if (blnSelect) {
                    // 選択リストを保持
                    MainApplication app=((MainApplication) getApplication());
                    // The whole result list is stored, unselected items included; each item's
                    // selection position tells the caller which were picked.
                    app.setSearchItemMasterList(itemListSearchMulti);

                    // 複数探索から選択.  選択リターン
                    setResult(1001);
                    // Result code 1001 marks a return from the multi-select list, unlike the 1002
                    // passed on from SearchActivity.
                    finish();
                    return;
                }
                else
                {
                    String strMsg="項目選択して下さい。";
                    Util.showCustomAlertDialog(mContext,"",strMsg,null,null);
                    LogUtil.logOutput(mContext, Log.VERBOSE,"項目選択して下さい。else");
                    return;
                }
            });

        }

        mBtnReturn = findViewById(R.id.btn_back);

        if (mBtnReturn != null) {
            // Leaves without setting a result, so the caller gets the default canceled result.
            mBtnReturn.setOnClickListener(v -> {
                //ダブルクリック防止
                if (isFastDoubleClick()) {
                    return;
                }

                LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタンクリック");
                finish();

                LogUtil.logOutput(mContext, Log.VERBOSE, "検索画面へ");

            });
        }

    }

    /**
     * リスト初期化
     */
    private void initListView()
    {
        LogUtil.logOutput(mContext, Log.VERBOSE, " リスト初期化処理開始");

        //リスト制御
        mListView = findViewById(R.id.list_records);
        // リストビューに表示するアダプター生成
        mItemListAdapter = new SearchItemMasterListAdapter(this, R.layout.list_search_row);
        // チェック処理　検索名前
        Intent intent = getIntent();
        // A missing extra gives 0, which never matches a generated view id, so that case takes the
        // held-list branch below.
        int intCheckID= intent.getIntExtra("CheckId",0);

        if (intCheckID==R.id.btn_item_name){

            //アイテムボタン　名前探索処理

            mBtnAdd.setVisibility(View.VISIBLE);

            mListView.setDividerHeight(0);

            // 共通設定データ取得
            String urlDb =Util.getSharedPreferences(mContext, "SECTION_RFID","KEY_SERVICE_URL","");
            // The result limit comes from a string resource, not from preferences, and is sent as
            // text.
            String maxResultCount=getString(R.string.dft_value_length_search);
            String locationCode= Util.getSharedPreferences(mContext, "SECTION_RFID","KEY_TERMINAL_LOCATION","");
            String tenantCode=  Util.getSharedPreferences(mContext, "SECTION_RFID","KEY_TENANT_CODE","");
            // 探索名
            String searchItemName=intent.getStringExtra("TextSearch");

            String METHOD = "SearchItem";

            // Each key becomes an element name in the SOAP body; HashMap iteration decides their
            // order, so it is not fixed.
            HashMap<String, String> map = new HashMap<>();
            map.put("searchItemName", searchItemName);
            map.put("maxResultCount", maxResultCount);
            map.put("locationCode", locationCode);
            map.put("tenantCode", tenantCode);

            LogUtil.logOutput(mContext, Log.VERBOSE, "検索処理開始 SLA searchItemName = " + intent.getStringExtra("TextSearch"));

            //呼出
            SearchTask searchTask = new SearchTask(mContext, map, METHOD,urlDb,  returnVal -> {
                // A null result (network or parse failure) and an empty one both end in the same
                // no-results message.
                if (returnVal != null && returnVal.size() != 0) {
                    itemListSearchMulti=returnVal;
                    // 複数の場合.. リストコントロールに保持
                    for (ItemMasterItems item : returnVal){
                        mItemListAdapter.add(item);
                    }
                    // Setting the adapter only after the rows are added shows the full list at
                    // once.
                    mListView.setAdapter(mItemListAdapter);
                    mItemListAdapter.notifyDataSetChanged();
                } else {
                    String strMsg=getString(R.string.info_search_msg_001);
                    Util.showCustomAlertDialog(mContext,"",strMsg,null,null);
                    LogUtil.logOutput(mContext, Log.VERBOSE, strMsg);
                }
            });
            searchTask.execute();
        } else {
            // Held-list mode: the add button is hidden, so a row tap is the only way forward.
            mBtnAdd.setVisibility(View.GONE);

            // 単独処理

            List<ItemMasterItems> retList=((MainApplication) getApplication()).getSearchItemMasterList();
            // 単独
            for (ItemMasterItems item : retList){
                // Assumes MainApplication already holds a list; it is shown as is, with no request
                // made.
                mItemListAdapter.add(item);
            }
            mListView.setAdapter(mItemListAdapter);
            mItemListAdapter.notifyDataSetChanged();

            // ListView をタップ単独
            mListView.setOnItemClickListener((parent, view, position, id) -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "リスト項目選択");
                // Disables the list and re-enables it 500 ms later, so a fast second tap cannot
                // start SearchActivity twice.
                mListView.setEnabled(false);
                // 2回目の選択はできないようにする　0.5s 後に制御を外す
                Handler handler = new Handler();
                handler.postDelayed(() -> mListView.setEnabled(true), 500);
                // 保持データクリア
                MainApplication app=((MainApplication) getApplication());
                // Drops the held master list before leaving, so it is not carried into a later
                // visit.
                app.setSearchItemMasterList(null);
                ItemMasterItems item = mItemListAdapter.getItem(position);

                // 探索画面へ移動　選択単独の場合
                Intent intentExplorer = new Intent(this,SearchActivity.class);

                // 単独読取
                ItemMasterItems itemRead = new ItemMasterItems();  // 探索結果クラス
                // One-entry list handed to the read screens through MainApplication.
                List<ItemMasterItems > listRet = new ArrayList<>(); // 探索結果保持コレクション

                listRet.add(itemRead);

                // The read entry takes the name, moves the tapped item's code into manage code,
                // and sets item code to "0"; for code "A1" it becomes manageCode "A1", itemCode
                // "0".
                itemRead.setItemName(item.getItemName());
                itemRead.setManageCode(item.getItemCode());
                itemRead.setItemCode("0");

                app.setSearchItemListRead(listRet);
                // The code also travels as an intent extra; launching for a result with request
                // 1002 lets onActivityResult see what SearchActivity returns.
                intentExplorer.putExtra("itemCode", item.getItemCode());
                // 単独ですが、startActivity ではなく、startActivityForResult コール
                startActivityForResult(intentExplorer, 1002);
                LogUtil.logOutput(mContext, Log.VERBOSE, "Received intent data itemCode=" + item.getItemCode());
                LogUtil.logOutput(mContext, Log.VERBOSE, "探索画面へ遷移");

            });  // リスト項目選択

            LogUtil.logOutput(mContext, Log.VERBOSE, " リスト初期化処理終了");
        }
    }

    // SearchActivity戻り時の結果処理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Tests the result code, not the request code: any 1002 result closes this screen with
        // 1002 too, chaining it to the caller, while other results keep it open.
        if (resultCode == 1002) {
            // 探索画面から選択した場合のバックコール
            setResult(1002);
            finish();
            return;
        }

    }

    /**
     * Background SOAP search: onPreExecute shows progress, doInBackground does the request and
     * parsing, onPostExecute clears the progress and calls the callback.
     */
    private class SearchTask extends AsyncTask<String, String, List<ItemMasterItems>> {

        private final HashMap<String, String> mParam;
        final Context mContext;
        final SearchCallback searchCallback;
        final String mApiName;
        final String mUrl;
        /**
         * Media type for the request body; the Content-Type header below names the same type.
         */
        final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

        SearchTask(Context context, HashMap<String, String> param, String apiName, String url,  SearchCallback callback){
            mContext = context;
            searchCallback=callback;
            mParam = param;
            mApiName=apiName;
            mUrl =url;
        }

        /**
         * Runs on the main thread before doInBackground; the keep-screen-on flag set here is
         * cleared in onPostExecute.
         */
        protected void onPreExecute() {
            showProgress(getString(R.string.search_progress), getString(R.string.search_progress_msg));
            //Throbber 表示中にスクリーンOFFにさせないフラグを設定
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(List<ItemMasterItems> retVal) {
            //Throbber 表示中にスクリーンOFFにさせないフラグをクリア
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dismissProgress();
            // A null callback means the result is dropped after the progress is cleared.
            if(null != searchCallback) {
                searchCallback.done(retVal);
            }
        }

        // Escape XML special characters in a parameter value.
        private String escapeXml(String value) {
            // A null value returns null, which the concatenation below writes out as the text
            // "null".
            if (value == null) {
                return null;
            }
            // "&" is replaced first so the ampersands added for "<" and ">" are not escaped again;
            // "a<b&c" becomes "a&lt;b&amp;c".
            return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        @Override
        protected List<ItemMasterItems> doInBackground(String... params) {

            // Parse request parameter into xml.
            StringBuilder strParam = new StringBuilder();

            // Wraps each entry as <key>value</key>; both branches produce the same text, the first
            // just starting the builder.
            for (Map.Entry<String, String> m : mParam.entrySet()) {
                if (0 == strParam.length()) {
                    strParam = new StringBuilder("<" + m.getKey() + ">" + escapeXml(m.getValue()) + "</" + m.getKey() + ">");
                } else {
                    strParam.append("<").append(m.getKey()).append(">").append(escapeXml(m.getValue())).append("</").append(m.getKey()).append(">");
                }
            }

            // Opening half of the envelope: the method element named by mApiName carries a default
            // namespace, and the parameter elements sit inside it.
            String xmlString1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" + "<" + mApiName + " xmlns=\"http://tempuri.org/\" >";

            String xmlString2 = "</" + mApiName + ">" + "</soap:Body>" + "</soap:Envelope>";

            // For "SearchItem" the body becomes Envelope, Body, <SearchItem> holding the four
            // parameter elements, then the closing tags.
            String xmlString = xmlString1 + strParam + xmlString2;

            OkHttpClient client = new OkHttpClient();
            // Connect, read and write each allow up to 900 seconds, so a slow server keeps the
            // progress dialog up that long.
            client.setConnectTimeout(900, TimeUnit.SECONDS);
            client.setReadTimeout(900, TimeUnit.SECONDS);
            client.setWriteTimeout(900, TimeUnit.SECONDS);

            RequestBody body = RequestBody.create(XML, xmlString);

            Request request = new Request.Builder()
                    .url(mUrl)
                    .addHeader("Content-Type", "text/xml; charset=utf-8")
                    .addHeader("Accept", "application/xml; charset=utf-8")
                    .post(body)
                    .build();

            try {
                // A blocking call, valid here because doInBackground runs off the main thread.
                Response response = client.newCall(request).execute();
                if (null != response) {

                    LogUtil.logOutput(mContext, Log.VERBOSE,"検索処理開始 ");
                    // The response body is parsed straight into a DOM tree; normalize merges
                    // adjacent text nodes before values are read.
                    InputStream inputSource = response.body().byteStream();
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(new InputSource(inputSource));
                    doc.getDocumentElement().normalize();

                    List<ItemMasterItems> returnVal = new ArrayList<>();

                    // Matches ItemMasterItems elements at any depth, in document order.
                    NodeList nListUser = doc.getElementsByTagName("ItemMasterItems");  // xml内のタグの組
                    // acquire item information.
                    for (int nLoopCntUser = 0; nLoopCntUser < nListUser.getLength(); nLoopCntUser++) {
                        Node returnObjEl = nListUser.item(nLoopCntUser);
                        if (returnObjEl.getNodeType() == Element.ELEMENT_NODE) {
                            Element returnElement = (Element) returnObjEl;
                            // A fresh object for each node, so the list entries do not share
                            // state.
                            ItemMasterItems itemInfo = new ItemMasterItems(); // new 必須

                            itemInfo.setItemCode(getValue("ItemCode", returnElement));
                            itemInfo.setItemName(getValue("ItemName", returnElement));
                            itemInfo.setManageCode(getValue("ManageCode", returnElement));

                            // Every parsed item starts in choice mode with no selection (-1),
                            // which the add button's check depends on.
                            itemInfo.setModeChoice(true);
                            itemInfo.setPositionSelectChoice(-1);
                            returnVal.add(itemInfo);
                        }
                    }
                    LogUtil.logOutput(mContext, Log.VERBOSE,"検索処理終了 件数=" + returnVal.size());

                    return returnVal;
                }
            } catch (IOException | ParserConfigurationException | SAXException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
