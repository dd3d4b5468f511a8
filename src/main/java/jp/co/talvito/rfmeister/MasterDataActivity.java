/*
 * Hosts the master-data screen: it lists each master with its last update time, downloads all or
 * only the ticked masters from a SOAP web service, and deletes the ticked ones. When cloud mode is
 * on, either receive button first posts a terminal check (AsyncHttpPostCheckLicense) and downloads
 * only if the response carries an UpdateDate. If 商品 is among the targets, the item master is paged
 * into listDataInster by repeated AsyncHttpPostTaskMasterGoodsXML calls and stored in the database
 * first. HttpReceiveMasterTask then saves every other master as an XML file and records its update
 * time. The KEY_DOWNLOAD_DATA preference ties these steps together: set before a full receive,
 * cleared when it ends, and read by initListView to restart a full receive that is still pending.
 */
package jp.co.talvito.rfmeister;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.talvito.rfmeister.adapter.MasterItemListAdapter;
import jp.co.talvito.rfmeister.common.CommonDefines;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.common.WebApiUtil;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;
import jp.co.talvito.rfmeister.data.ItemMasterItems;
import jp.co.talvito.rfmeister.data.MasterItemRecord;
import jp.co.talvito.rfmeister.data.Result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @brief マスタ受信画面
 */
public class MasterDataActivity extends BaseActivity {
    /**
     * Buffer for item-master rows across successive range requests. The flow clears it, the goods
     * task appends to it on a background thread, and its size sets the next start row. It is
     * written to the database once a range comes back empty. Only one range task runs at a time,
     * because each next request starts from the previous task's postExecute.
     */
    final ArrayList<ItemMasterItems> listDataInster = new ArrayList<>();
    protected ListView mListView = null;
    protected ImageView mBtnAllReceive = null;
    protected ImageView mBtnSelectedReceive = null;
    protected ImageView mBtnDelete = null;

    /**
     * Body media type for the item-master SOAP post; the request also sends the same value as an
     * explicit Content-Type header.
     */
    public static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView, because initView and the methods it calls look
        // up views by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_master);

        LogUtil.logOutput(this, 2, "onCreate処理開始");
        LogUtil.logOutput(this, 2, "画面初期処理開始");

        // 画面初期処理
        initView();

        LogUtil.logOutput(this, 2, "onCreate処理終了");
    }

    /**
     * @brief 画面初期処理
     */
    private void initView() {
        // Order matters: title bar, then the master storage folder, then buttons and list. If the
        // folder is missing and cannot be created, the method returns early, so no button handlers
        // or list are set up.
        LogUtil.logOutput(this, 2, "画面初期処理開始");

        // タイトルバー初期処理
        setTitleBar(R.color.colorTitleBarBgMain, getString(R.string.title_get_master));
        setHolding(R.color.colorTitleBarTextReserved, getString(R.string.label_holding), false);

        // マスターファイルを保管するの領域チェック
        File tmp = new File(mApp.getSaveFileMaster());

        // 保管するの領域存在チェック
        if (!tmp.exists()) {
            // 保管するの領域作成
            if (!tmp.mkdirs()) {
                // Level 0 is used for this failure; the screen stays open but inert because
                // initButton and initListView are skipped.
                LogUtil.logOutput(mContext, 0,
                        "Folder FileMaster create fails:" + tmp.getAbsolutePath());
                return;
            }
        }
        // ボタン初期処理
        initButton();

        // 一覧初期処理
        initListView();

        LogUtil.logOutput(this, 2, "画面初期処理終了");
    }

    /**
     * @brief ボタン初期処理
     */
    private void initButton() {
        // 戻るボタン
        mBtnReturn = this.findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(view -> {
                LogUtil.logOutput(mContext, 2, "戻るボタンClick");
                // 画面終了
                finish();
            });
        }

        // 一括受信ボタン
        mBtnAllReceive = findViewById(R.id.btn_allreceive);
        // Without cloud mode, the full receive starts at once. With cloud mode, it starts only
        // after the terminal check in the callback below succeeds.
        mBtnAllReceive.setOnClickListener(view -> {
            LogUtil.logOutput(mContext, 2, "一括受信ボタンClick");
            // Cloud mode comes from the stored KEY_CLOUD_MODE value, with the bool resource as the
            // default when nothing is stored.
            boolean mode = mContext.getResources().getBoolean(R.bool.dft_value_cloud_mode);
            boolean bcloudMode = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_CLOUD_MODE", mode);

            if (!bcloudMode) {
                // KEY_DOWNLOAD_DATA marks a full receive as pending. initListView blanks the dates
                // and calls receiveDataFile(false) while it is true. If the screen is created
                // again before HttpReceiveMasterTask.onPostExecute or the item-master error path
                // clears it, the full receive restarts by itself.
                Util.setBooLeanSharedPreferences(mContext, "SECTION_RFID", "KEY_DOWNLOAD_DATA", true);
                // ファイル受信処理を行う
                receiveDataFile(false);
            } else {
                //////////////////////////////////////////////////////
                // 端末認証チェック処理
                /////////////////////////////////////////////////////
                String dataTimeCheckAuthen = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DATA_TIME_CHECK_AUTHEN", "");
                String udidCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_ID", "");
                LogUtil.logOutput(mContext, 2, "call webserviceCheckTerminalAuthentication");
                // updateDateTime is the UpdateDate stored by the last successful check, or empty
                // on first use; AsyncHttpPostCheckLicense sends an empty value as a self-closing
                // element. HashMap iteration, not insertion order, decides the element order in
                // the envelope.
                HashMap<String, String> mapPostObj = new HashMap<>();
                mapPostObj.put("updateDateTime", dataTimeCheckAuthen);
                mapPostObj.put("udidCode", udidCode);
                String mTenantCd = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
                mapPostObj.put("tenantCode", mTenantCd);
                String baseUrl = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");

                // The task posts the CheckTerminalAuthentication envelope to the base URL
                // unchanged. It hands postExecute a cache file holding the raw response, or null
                // when the HTTP status is not successful.
                new AsyncHttpPostCheckLicense(this, "CheckTerminalAuthentication", baseUrl, mapPostObj, new AsyncCallback() {

                    @Override
                    public void preExecute() {
                        showProgress("処理中", "しばらくおまちください");
                    }

                    @Override
                    public void postExecute(File result) {
                        dismissProgress();
                        // checkResponse turns true only if some TerminalMasterItems element has an
                        // UpdateDate that is non-empty and not the literal text "null". For
                        // example, elements with "null" and "X" pass, and "X" is stored. If
                        // several values qualify, the last one stored wins and is sent on the next
                        // check.
                        boolean checkResponse = false;

                        try {
                            if (result != null) {
                                FileInputStream fis = new FileInputStream(result.getPath());
                                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                Document doc = documentBuilder.parse(new org.xml.sax.InputSource(fis));
                                doc.getDocumentElement().normalize();
                                NodeList nList = doc.getElementsByTagName("TerminalMasterItems");

                                for (int i = 0; i < nList.getLength(); i++) {
                                    Node nNode = nList.item(i);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element rowMasterItem = (Element) nNode;
                                        String updateDate = getValue("UpdateDate", rowMasterItem);
                                        if (updateDate != null && updateDate.length() > 0 && !updateDate.equals("null")) {
                                            checkResponse = true;
                                            Util.setSharedPreferences(mContext, "SECTION_RFID", "KEY_DATA_TIME_CHECK_AUTHEN", updateDate);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure to open or parse the file, including a null-free but
                            // unreadable result, is only printed; checkResponse stays false, so
                            // the error dialog below follows.
                            e.printStackTrace();
                        }
                        // On a failed check, the dialog's button moves the task to the back, kills
                        // the app's own process and exits, so no download is possible until a
                        // later check passes. The second handler is null.
                        if (!checkResponse) {
                            Util.showCustomAlertDialog(mContext,
                                    getString(R.string.title_error),
                                    getString(R.string.msg_receivedata_check_license_failure), view12 -> {
                                        MasterDataActivity.this.moveTaskToBack(true);
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                        System.exit(1);
                                    }, null);
                        } else {
                            // In cloud mode, the pending-receive flag is set only after a passed
                            // check, so a failed check never leaves an automatic restart queued
                            // for initListView.
                            Util.setBooLeanSharedPreferences(mContext, "SECTION_RFID", "KEY_DOWNLOAD_DATA", true);
                            // ファイル受信処理を行う
                            receiveDataFile(false);
                        }
                    }

                    @Override
                    public void postCancel() {
                    }
                }).execute();
            }
        });
        //////////////////////
        // 選択受信ボタン
        //////////////////////
        mBtnSelectedReceive = findViewById(R.id.btn_selectedreceive);
        // Same check flow as the all-receive button, but it never sets KEY_DOWNLOAD_DATA. A
        // selected receive is therefore not restarted by initListView, and its failure dialog also
        // calls finish before killing the process.
        mBtnSelectedReceive.setOnClickListener(view -> {
            boolean mode = mContext.getResources().getBoolean(R.bool.dft_value_cloud_mode);
            boolean bcloudMode = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_CLOUD_MODE", mode);

            if (!bcloudMode) {
                LogUtil.logOutput(mContext, 2, "選択受信ボタンClick");
                // ファイル受信処理を行う
                receiveDataFile(true);
            } else {
                //////////////////////////////
                // Check Authen
                ///////////////////////////////
                String dataTimeCheckAuthen = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DATA_TIME_CHECK_AUTHEN", "");
                String udidCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_ID", "");
                LogUtil.logOutput(mContext, 2, "call select webserviceCheckTerminalAuthentication");
                // The parameters are put in a different order than in the all-receive handler;
                // this has no effect, since the envelope follows HashMap iteration order.
                HashMap<String, String> mapPostObj = new HashMap<>();
                mapPostObj.put("udidCode", udidCode);
                String mTenantCd = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
                mapPostObj.put("tenantCode", mTenantCd);
                mapPostObj.put("updateDateTime", dataTimeCheckAuthen);
                String baseUrl = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
                new AsyncHttpPostCheckLicense(this, "CheckTerminalAuthentication", baseUrl, mapPostObj, new AsyncCallback() {

                    @Override
                    public void preExecute() {
                        showProgress("処理中", "しばらくおまちください");
                    }

                    @Override
                    public void postExecute(File result) {
                        dismissProgress();
                        boolean checkResponse = false;
                        try {
                            if (result != null) {
                                FileInputStream fis = new FileInputStream(result.getPath());
                                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                Document doc = documentBuilder.parse(new org.xml.sax.InputSource(fis));
                                doc.getDocumentElement().normalize();
                                NodeList nList = doc.getElementsByTagName("TerminalMasterItems");

                                for (int i = 0; i < nList.getLength(); i++) {
                                    Node nNode = nList.item(i);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element rowMasterItem = (Element) nNode;
                                        String updateDate = getValue("UpdateDate", rowMasterItem);
                                        if (updateDate != null && updateDate.length() > 0 && !updateDate.equals("null")) {
                                            checkResponse = true;
                                            Util.setSharedPreferences(mContext, "SECTION_RFID", "KEY_DATA_TIME_CHECK_AUTHEN", updateDate);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!checkResponse) {
                            Util.showCustomAlertDialog(mContext,
                                    getString(R.string.title_error),
                                    getString(R.string.msg_receivedata_check_license_failure), view12 -> {
                                        MasterDataActivity.this.finish();
                                        MasterDataActivity.this.moveTaskToBack(true);
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                        System.exit(1);
                                    }, null);
                        } else {
                            // ファイル受信処理を行う
                            receiveDataFile(true);
                        }
                    }

                    @Override
                    public void postCancel() {

                    }
                }).execute();
            }
        });

        // 削除ボタン
        mBtnDelete = findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(view -> {
            LogUtil.logOutput(mContext, 2, "削除ボタンClick");
            // Selection and confirmation happen inside deleteMaster; the click itself only logs.
            deleteMaster();
        });
    }

    private void getItemMasterManageRecordsRangeFlow(ArrayList<String> dataList) {
        // Entry to the item-master paging. The first request asks for one row starting at row 1,
        // and every later step is chosen in getItemMasterManageRecordsRange's callback.
        LogUtil.logOutput(mContext, 2, "getItemMasterManageRecordsRangeFlow");
        // 前回の受信データを破棄して1行目から受信する
        listDataInster.clear();
        LogUtil.logOutput(mContext, 2, "やり直し回数1回目");
        getItemMasterManageRecordsRange(1, 1, dataList);
    }

    private void getItemMasterManageRecordsRange(int length, int startRow, ArrayList<String> dataList) {
        // Each call posts length, tenantCode and startRowNumber, then picks the next step from the
        // goods task's result. Null means failure. An empty string means all rows are stored, so
        // the other masters follow. Any other value means more rows may exist, so the next range
        // is requested.
        LogUtil.logOutput(mContext, 2, "getItemMasterManageRecordsRange webserviceGetItemMasterManageRecordsRange");
        HashMap<String, String> postObject = new HashMap<>();
        postObject.put("length", "" + length);
        String mTenantCd = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
        postObject.put("tenantCode", mTenantCd);
        postObject.put("startRowNumber", "" + startRow);

        // The base URL is posted to as-is; the operation is named only inside the SOAP envelope.
        String baseUrl = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");

        AsyncHttpPostTaskMasterGoodsXML asyncTaskDownloadItemMaster = new AsyncHttpPostTaskMasterGoodsXML(mContext, "GetItemMasterManageRecordsRange", baseUrl, postObject, new AsyncCallbackMasterGoods() {
            @Override
            public void preExecute() {
                showProgress("処理中", "しばらくおまちください");
            }

            @Override
            public void postExecute(String results) {
                MasterDataActivity.this.dismissProgress();
                // Null arrives when the goods task hit any exception or XML parse error. The
                // pending flag is cleared here so initListView does not restart the receive after
                // this error.
                if (results == null) {
                    // 商品マスタ受信エラー
                    Util.setBooLeanSharedPreferences(mContext, "SECTION_RFID", "KEY_DOWNLOAD_DATA", false);
                    String message = getResources().getString(R.string.msg_receive_master_error);
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
                    LogUtil.logOutput(mContext, 1, message);
                } else if (results.length() == 0) {
                    // The item master is now in the database; the same name list, including 商品,
                    // goes to HttpReceiveMasterTask, whose conExecute returns OK for 商品 without
                    // downloading.
                    new HttpReceiveMasterTask(mContext, baseUrl).execute(dataList.toArray(new String[0]));
                } else {
                    // Trace: call (1, 1) returns one record, so the size is 1 and the next call is
                    // (100000, 2). If that returns 800 records, the size is 801 and the next call
                    // is (100000, 802). An empty range then triggers the database write.
                    int startRowInsert = listDataInster.size() + 1;
                    getItemMasterManageRecordsRange(100000, startRowInsert, dataList);
                }
            }

            @Override
            public void postCancel() {
            }
        }, startRow);
        asyncTaskDownloadItemMaster.execute();

    }

    /**
     * check true uses only the ticked rows plus システムデータ; false uses every master. The list must be
     * non-empty and a service URL must be set before anything is sent.
     */
    private void receiveDataFile(boolean check) {
        // サーバ受信処理
        String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");

        LogUtil.logOutput(mContext, 2, "ファイル受信処理");

        // マスター名リスト取得
        ArrayList<String> dataList = getObjectDataList(check, false);
        // An empty list means either nothing is ticked (selected receive) or the adapter has no
        // usable rows (full receive), and each case gets its own message.
        if (dataList.size() == 0) {
            String message;
            if (check) {
                message = getResources().getString(R.string.msg_select_item_please);
            } else {
                message = getResources().getString(R.string.msg_no_object_master);
            }
            LogUtil.logOutput(mContext, 1, message);

            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
            return;
        }

        // URL未設定時の処理
        if (url.length() == 0) {
            // This check comes after the list check, so with nothing ticked the selection message
            // is shown even when no URL is set.
            String message = getResources().getString(R.string.msg_not_setting);
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
            return;
        }
        LogUtil.logOutput(mContext, 2, "confirm download master");
        // check [ITEM_MASTER] has selected.
        boolean hasItemMaster = false;
        // The flag marks whether 商品 is one of the target names.
        for (String itemName : dataList) {
            //item Name
            if (itemName.equals("商品")) {
                hasItemMaster = true;
                break;
            }
        }

        // 「商品」が含まれる時は、商品マスタを先に受信する
        if (hasItemMaster) {
            // The item flow launches HttpReceiveMasterTask itself once all pages are stored. Item
            // rows are therefore in the database before the file masters download, and a single
            // success dialog appears at the end.
            getItemMasterManageRecordsRangeFlow(dataList);
        }//no itemMaster download as a original
        else{
            // データを受信する
            new HttpReceiveMasterTask(mContext, url).execute(dataList.toArray(new String[0]));
        }
    }

    /**
     * @brief マスタ削除
     */
    private void deleteMaster() {
        // Only ticked rows are used, and システムデータ is not added automatically (a_bDelete true). Yes
        // starts DeleteMasterTask; no only logs.
        LogUtil.logOutput(mContext, 2, "マスタ削除処理");

        // マスター名リスト取得
        ArrayList<String> dataList = getObjectDataList(true, true);
        if (dataList.size() == 0) {
            String message = getResources().getString(R.string.msg_select_item_please);
            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);

            LogUtil.logOutput(mContext, 1, message);
            return;
        }

        // 削除確認メッセージを表示
        String message = getString(R.string.msg_delete_master);
        Util.showCustomAlertDialog(mContext, getString(R.string.msg_confirm), message, view -> {
            LogUtil.logOutput(mContext, 2, "マスタ削除確認 はい");

            // 削除実行
            new DeleteMasterTask(mContext).execute(dataList.toArray(new String[0]));
        }, view -> {
            LogUtil.logOutput(mContext, 2, "マスタ削除確認 いいえ");
        });
    }

    /**
     * @brief 一覧初期処理
     */
    private void initListView() {
        // A fresh adapter is built on every call, so reloading after a delete clears all ticks and
        // recomputes the dates.
        LogUtil.logOutput(mContext, 2, "リスト初期化処理開始");

        mListView = findViewById(R.id.list_records);
        // Multiple choice mode is set, but the ticks actually read later are the adapter's own
        // selection flags, toggled in the click listener below.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        MasterItemListAdapter adapter = new MasterItemListAdapter(this, R.layout.list_master_row);

        // The pending-receive flag is read once here; it both blanks the displayed dates and
        // triggers the automatic receive at the end of this method.
        boolean downloadData = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_DOWNLOAD_DATA",false);
        for (String masterItemName: CommonDefines.MASTER_NAME_LIST){
            MasterItemRecord data = new MasterItemRecord();
            data.setMasterName(masterItemName);

            // 各マスタで更新日時を表示する
            String result = "";
            // File-based masters show their stored date only if their XML file exists in the
            // master folder and DAOMasterUpdate returns non-null; otherwise the date is blank. A
            // name not listed here keeps a blank date.
            switch (masterItemName){
                case "店舗":
                    if(new File(mApp.getSaveFileMaster() + "/" + masterItemName + ".xml").exists()){
                        String updateString = DAOMasterUpdate.getMasterLatestUpdate( this, "店舗");
                        if(updateString != null){
                            result = updateString;
                        }
                    }
                    break;
                case "カテゴリ":
                    if (new File(mApp.getSaveFileMaster() + "/" + masterItemName + ".xml").exists()) {
                        String updateString = DAOMasterUpdate.getMasterLatestUpdate(this, "カテゴリ");
                        if (updateString != null) {
                            result = updateString;
                        }
                    }
                    break;
                case "エリア":
                    if (new File(mApp.getSaveFileMaster() + "/" + masterItemName + ".xml").exists()) {
                        String updateString = DAOMasterUpdate.getMasterLatestUpdate(this, "エリア");
                        if (updateString != null) {
                            result = updateString;
                        }
                    }
                    break;
                case "理論在庫":
                    if (new File(mApp.getSaveFileMaster() + "/" + masterItemName + ".xml").exists()) {
                        String updateString = DAOMasterUpdate.getMasterLatestUpdate(this, "理論在庫");
                        if (updateString != null) {
                            result = updateString;
                        }
                    }
                    break;
                case "詳細場所":
                    if (new File(mApp.getSaveFileMaster() + "/" + masterItemName + ".xml").exists()) {
                        String updateString = DAOMasterUpdate.getMasterLatestUpdate(this, "詳細場所");
                        if (updateString != null) {
                            result = updateString;
                        }
                    }
                    break;
                case "システムデータ":
                    if (new File(mApp.getSaveFileMaster() + "/" + masterItemName + ".xml").exists()) {
                        String updateString = DAOMasterUpdate.getMasterLatestUpdate(this, "システムデータ");
                        if (updateString != null) {
                            result = updateString;
                        }
                    }
                    break;
                case "商品":
                    // 商品はDBの更新日時を表示する
                    String updateDatetime = DAOMasterUpdate.getMasterLatestUpdate(this, "TB_ITEM_MASTER");
                    if (updateDatetime != null) {
                        result = updateDatetime;
                    }
                    break;
                default:
                    break;
            }
            // While a receive is pending, the dates are shown blank.
            if (downloadData) {
                result = "";
            }
            data.setUpdateDate(result);
            adapter.add(data);
        }
        mListView.setAdapter(adapter);
        // Each click flips the adapter's selection flag for that row and redraws;
        // getObjectDataList reads these flags.
        mListView.setOnItemClickListener((a_view, a_v, a_nPos, a_lId) -> {
            LogUtil.logOutput(mContext, 2, "リスト項目選択");

            MasterItemListAdapter adp = (MasterItemListAdapter) a_view.getAdapter();

            // 反転させる
            boolean isTickmarked = !adp.getSelection(a_nPos);
            ((MasterItemListAdapter) a_view.getAdapter()).setSelection(a_nPos, isTickmarked);
            adp.notifyDataSetChanged();
        });

        LogUtil.logOutput(mContext, 2, "リスト初期化処理終了");
        // This restarts a full receive left pending by a previous instance. It runs after the
        // adapter is attached, because receiveDataFile reads the adapter.
        if (downloadData) {
            receiveDataFile(false);
        }
    }

    /**
     * @param a_bCheck 選択かチェック
     * @param a_bDelete 削除
     * @return マスター名のLIST
     * @brief ListViewより選択されたマスター名List取得処理
     */
    private ArrayList<String> getObjectDataList(boolean a_bCheck, boolean a_bDelete) {
        // Names come from the adapter rows in list order. Full mode returns every row, dropping
        // 理論在庫 when no terminal location is stored. Check mode returns the ticked rows, and for a
        // receive it adds システムデータ whenever at least one row is ticked.
        MasterItemListAdapter listAdapter = (MasterItemListAdapter) mListView.getAdapter();
        ArrayList<String> dataList = new ArrayList<>();
        // ListViewのアイテムを一つづつ処理する。
        if (!a_bCheck) {
            // Example: with rows 店舗, 理論在庫, 商品 and an empty KEY_TERMINAL_LOCATION, the result is
            // [店舗, 商品].
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // 選択した場所はない時、理論在庫は対象外とする
                String mTerminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
                if (listAdapter.getItem(i).getMasterName().equals("理論在庫")) {
                    if(!mTerminalLocation.equals("")){
                        dataList.add(listAdapter.getItem(i).getMasterName());
                    }
                } else {
                    dataList.add(listAdapter.getItem(i).getMasterName());
                }
            }
        } else {
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // CHECKBOXにTICKが付いてあるアイテムを選択したとする
                if (listAdapter.getSelection(i)) {
                    dataList.add(listAdapter.getItem(i).getMasterName());
                }
            }

            // システムデータ is appended so the version check in getDataSystemCheckApp has fresh data. If
            // it was itself ticked, it appears twice and is downloaded twice.
            if (!a_bDelete) {
                // アプリバージョンチェック用にシステムデータを追加する
                if (dataList.size() > 0) {
                    for (int i = 0; i < listAdapter.getCount(); i++) {
                        if (listAdapter.getItem(i).getMasterName().equals("システムデータ")) {
                            dataList.add(listAdapter.getItem(i).getMasterName());
                        }
                    }
                }
            }
        }
        return dataList;
    }

    private void getDataSystemCheckApp() {
        // Reads the saved システムデータ.xml. A missing file does nothing, and any parse error is only
        // printed.
        File file = new File(mApp.getSaveFileMaster() + "/" + "システムデータ" + ".xml");
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file.getPath());
                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = documentBuilder.parse(new org.xml.sax.InputSource(fis));
                doc.getDocumentElement().normalize();
                NodeList nList = doc.getElementsByTagName("IosAppInfoItems");
                // If several IosAppInfoItems elements exist, the last NewestIosClientVersion wins.
                // An empty value means no notice is shown.
                String latestVersion = "";
                for (int i = 0; i < nList.getLength(); i++) {
                    Node node = nList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element rowIosAppInfoItems = (Element) node;

                        latestVersion = getValue("NewestIosClientVersion", rowIosAppInfoItems);
                    }
                }

                PackageManager packageManager = getPackageManager();
                String versionName = "";
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(
                            getPackageName(), 0
                    );
                    versionName = packageInfo.versionName;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // This is a plain string inequality, so any difference from the installed
                // versionName shows the notice, not only an older one. If the package lookup
                // failed, versionName stays empty and a non-empty server value always differs.
                if (latestVersion.length() > 0 && !versionName.equals(latestVersion)) {
                    Util.showCustomAlertDialog(mContext, "", "アプリバージョンが最新ではありません。", null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inner task that fetches one item-master range and adds it to the activity's listDataInster.
     * It returns "LoadMore" when the range held records, and "" after an empty range once the
     * whole buffer has replaced the database rows. It returns null on any failure.
     */
    class AsyncHttpPostTaskMasterGoodsXML extends AsyncTask<Void, Void, String> {

        private final Context mContext;
        private final String mUrl;
        private final HashMap<String, String> mParam;
        private final AsyncCallbackMasterGoods mCallback;
        private final String mApiName;

        public AsyncHttpPostTaskMasterGoodsXML(Context mContext, String api_name, String url, HashMap<String, String> param, AsyncCallbackMasterGoods _callback, int startRow) {
            this.mContext = mContext;
            this.mUrl = url;
            this.mParam = param;
            this.mCallback = _callback;
            this.mApiName = api_name;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " onPreExecute start");
            if (mCallback != null) {
                mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " onPreExecute end");
        }

        @Override
        protected String doInBackground(Void... params) {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " doInBackground start");
            try {
                //create request object
                StringBuilder paramsSb = new StringBuilder();
                // Each map entry becomes <key>value</key>; the first-entry branch builds the same
                // text as append would. Values are inserted as given.
                for (Map.Entry<String, String> entry : mParam.entrySet()) {
                    if (paramsSb.length() == 0) {
                        paramsSb = new StringBuilder("<" + entry.getKey() + ">" + entry.getValue() + "</" + entry.getKey() + ">");
                    } else {
                        paramsSb.append("<").append(entry.getKey()).append(">").append(entry.getValue()).append("</").append(entry.getKey()).append(">");
                    }
                }
                // A SOAP 1.1 envelope whose body element is the operation name in the tempuri
                // namespace, wrapping the parameter elements.
                String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body>" + "<" + mApiName + " xmlns=\"http://tempuri.org/\" >"
                        + paramsSb
                        + "</" + mApiName + ">"
                        + "</soap:Body>" + "</soap:Envelope>";
                OkHttpClient client = new OkHttpClient();
                // 900 seconds (15 minutes) for connect, read and write, so a range of up to 100000
                // rows has time to arrive.
                client.setConnectTimeout(900L, TimeUnit.SECONDS);
                client.setReadTimeout(900L, TimeUnit.SECONDS);
                client.setWriteTimeout(900L, TimeUnit.SECONDS);
//             create request body
                RequestBody body = RequestBody.create(MasterDataActivity.XML, envelope);
                Request request = new Request.Builder()
                        .url(mUrl)
                        .addHeader("Content-Type", "text/xml; charset=utf-8")
                        .addHeader("Accept", "application/xml; charset=utf-8")
                        .post(body)
                        .build();
                Response response;
                // The HTTP status is not checked here; whatever body comes back is handed to the
                // pull parser.
                response = client.newCall(request).execute();
                try {
                    //create XmlPullParserFactory instance
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    //Set namespace-aware parser (true)
                    factory.setNamespaceAware(true);
                    //Create XmlPullParser object using XmlPullParserFactory instance
                    XmlPullParser xpp = factory.newPullParser();
                    //Add returned value to inputstream
                    xpp.setInput(new StringReader(response.body().string()));
                    //Set first XML tag to begin QName parsing
                    int eventType = xpp.getEventType();
                    //Create list to store item data
                    ItemMasterItems masterData = new ItemMasterItems();
                    ArrayList<ItemMasterItems> masterDataList = new ArrayList<>();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_DOCUMENT) {
                            System.out.println("Start document");
                        } else if (eventType == XmlPullParser.START_TAG) {
                            // ItemCode starts a new record, and the tags after it fill that record
                            // in document order.
                            if (xpp.getName().equals("ItemCode")) {
                                masterData = new ItemMasterItems();
                                masterData.setItemCode(String.valueOf(xpp.nextText()));
                            } else if (xpp.getName().equals("ItemName")) {
                                masterData.setItemName(String.valueOf(xpp.nextText()));
                            } else if (xpp.getName().equals("ManageCode")) {
                                masterData.setManageCode(String.valueOf(xpp.nextText()));
                            } else if (xpp.getName().equals("CategoryCode")) {
                                // Category codes are parsed as int; non-numeric text throws
                                // NumberFormatException, which the outer catch turns into a null
                                // result.
                                masterData.setCategory1(Integer.parseInt(xpp.nextText()));
                            } else if (xpp.getName().equals("CategoryCode2")) {
                                masterData.setCategory2(Integer.parseInt(xpp.nextText()));
                            } else if (xpp.getName().equals("CategoryCode3")) {
                                masterData.setCategory3(Integer.parseInt(xpp.nextText()));
                            } else if (xpp.getName().equals("CategoryCode4")) {
                                masterData.setCategory4(Integer.parseInt(xpp.nextText()));
                            } else if (xpp.getName().equals("CategoryCode5")) {
                                // A record joins the list only when its CategoryCode5 is read, so
                                // a record without that tag is not kept.
                                masterData.setCategory5(Integer.parseInt(xpp.nextText()));
                                //Add item to list
                                masterDataList.add(masterData);
                            }
                        }
                        //Move to next element
                        eventType = xpp.next();
                    }
                    //If items were returned, request the next range
                    if (masterDataList.size() > 0) {
                        //Add to main MasterData ArrayList

                        listDataInster.addAll(masterDataList);//Call LoadMore
                        // "LoadMore" is only a non-empty marker; the caller requests the next
                        // range starting after the rows buffered so far.
                        return "LoadMore";
                    } else {


                        // When a range is empty, the database is replaced: all item rows are
                        // deleted, the whole buffer is inserted, and the TB_ITEM_MASTER date entry
                        // is rewritten with the current time. All of this runs on the background
                        // thread.
                        listDataInster.addAll(masterDataList);
                        DAOItemMaster.delete(mContext, null, null);
                        DAOItemMaster.insertMasterDataXML(mContext, listDataInster);
                        DAOMasterUpdate.deleteSelect(mContext, "TB_ITEM_MASTER");
                        // This format yields minute precision in the default locale, for example
                        // "2000-01-31 09:05"; initListView shows the same string.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                        Date mDate = new Date();
                        String strDate = sdf.format(mDate);
                        DAOMasterUpdate.insert(mContext, "TB_ITEM_MASTER", strDate);
                        return "";
                    }
                } catch (XmlPullParserException e) {
                    // A parse error is printed and control falls through to the null return below.
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Network, I/O, number-format and database exceptions all end here and produce
                // null.
                LogUtil.logOutput(mContext, 0, e.toString());
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " doInBackground end");
            return null;
        }

        /**
         * Called when the task was canceled
         */
        @Override
        protected void onCancelled() {
            // The callback's postCancel is a no-op in this screen, so a cancelled range leaves the
            // progress dialog to whoever dismisses it.
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " onCancelled start");
            if (mCallback != null) {
                mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " onCancelled end");
        }

        @Override
        protected void onPostExecute(String result) {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " onPostExecute start");
            // This runs on the UI thread, so the callback may show dialogs and start the next
            // range task.
            if (mCallback != null) {
                mCallback.postExecute(result);
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " onPostExecute end");
        }
    }

    /**
     * Callback contract for the goods task: preExecute before the request, postExecute with
     * "LoadMore", "" or null, postCancel on cancel.
     */
    public interface AsyncCallbackMasterGoods {
        void preExecute();

        void postExecute(String response);

        void postCancel();
    }


    /**
     * @brief マスターデータ受信処理
     */
    private class HttpReceiveMasterTask extends AsyncTask<String, String, String> {
        /**
         * Tag for this task's Log.d output.
         */
        public static final String CLASSNAME = "HttpReceiveMasterTask";
        private final Context mContext;

        private final String mBaseUrl;

        /**
         * apiName, mUrl, mParam and mFilePath are reassigned for each master inside doInBackground
         * and read by conExecute. conExecute must therefore run right after the switch for the
         * same name; for 商品, apiName keeps the previous value but is not used.
         */
        private String apiName = "";
        private String mUrl = "";
        private HashMap<String, String> mParam = null;
        private String mFilePath = null;

        /**
         * コンストラクタ
         *
         * @param context {@link Context}
         * @param baseUrl APIのベースURL
         */
        public HttpReceiveMasterTask(Context context, String baseUrl) {
            mContext = context;
            mBaseUrl = baseUrl;
        }

        @Override
        protected void onPreExecute() {
            Log.d(CLASSNAME, "onPreExecute");
            // The screen is kept on during the download; onPostExecute clears the flag and
            // dismisses the progress dialog.
            showProgress(getResources().getString(R.string.msg_receiving_from_server), getResources().getString(R.string.msg_wait_until_finish));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected String doInBackground(String... params) {
            // Holds conExecute's result for the current master; it is either "OK" or null.
            String retobj = null;

            LogUtil.logOutput(mContext, 2, "マスタデータ受信");

            String path = mApp.getSaveFileMaster();
            // 処理開始
            for (String param : params) {
                mParam = new HashMap<>();
                // Each master is saved as <folder>/<name>.xml, the same path initListView checks
                // to decide whether a date is shown.
                mFilePath = path + "/" + param + ".xml";
                switch (param) {
                    case "商品":
                        // 商品 only sets a URL; conExecute returns OK without downloading, because
                        // the item master was already stored by the range flow.
                        mUrl = mBaseUrl + "/GetItemMasterManageRecordsRange";
                        break;
                    case "店舗":
                        apiName = "GetLocationMasterRecords";
                        mUrl = mBaseUrl;
                        // 店舗マスタ
                        mParam.put("tenantCode", Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", ""));
                        break;
                    case "カテゴリ":
                        apiName = "GetCategoryMasterRecords2";
                        mUrl = mBaseUrl;
                        // カテゴリマスタ
                        mParam.put("tenantCode", Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", ""));
                        break;
                    case "システムデータ":
                        apiName = "GetIosAppInfo";
                        mUrl = mBaseUrl;
                        // システムデータ
                        mParam = null;
                        break;
                    case "エリア":
                        apiName = "GetAreaMasterRecords";
                        mUrl = mBaseUrl;
                        // エリアデータ
                        mParam.put("tenantCode", Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", ""));
                        break;

                    case "理論在庫":
                        //理論在庫
                        String locationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");

                        if (locationCode.equals("")) {
                            LogUtil.logOutput(mContext, 2, " downloadDataAndSaveFileByType 店舗コードが指定されていない。理論在庫のダウンロードをスキップする。");
                            // With no terminal location, 理論在庫 alone gives null, which shows the
                            // generic receive error. Among other masters, it is skipped and the
                            // loop continues.
                            if (params.length == 1) {
                                return null;
                            }
                            continue;
                        } else {
                            apiName = "GetApartPlaceLogicalStockRecords";
                            mUrl = mBaseUrl;

                            mParam.put("locationCode", locationCode);
                            mParam.put("tenantCode", Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", ""));
                            mParam.put("subLocationCode", "-1");
                        }
                        break;
                    case "詳細場所":
                        apiName = "GetSubLocationMasterRecords";
                        mUrl = mBaseUrl;
                        // 詳細場所マスタ
                        mParam.put("tenantCode", Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", ""));
                }

                retobj = conExecute(param);

                // A master's update date is replaced only after its file was saved, so a failed
                // master keeps its old date.
                if (retobj != null && retobj.equals("OK")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    Date mDate = new Date();
                    String strDate = sdf.format(mDate);

                    switch (param) {
                        case "システムデータ":
                            DAOMasterUpdate.deleteSelect(mContext, "システムデータ");
                            DAOMasterUpdate.insert(mContext, "システムデータ", strDate);
                            break;

                        case "店舗":
                            DAOMasterUpdate.deleteSelect(mContext, "店舗");
                            DAOMasterUpdate.insert(mContext, "店舗", strDate);
                            break;

                        case "カテゴリ":
                            DAOMasterUpdate.deleteSelect(mContext, "カテゴリ");
                            DAOMasterUpdate.insert(mContext, "カテゴリ", strDate);
                            break;

                        case "エリア":
                            DAOMasterUpdate.deleteSelect(mContext, "エリア");
                            DAOMasterUpdate.insert(mContext, "エリア", strDate);
                            break;

                        case "理論在庫":
                            // 保管するロケーションが「なし」の時は、理論在庫を保存しない
                            String mTerminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
                            if (mTerminalLocation.equals("")) {
                                LogUtil.logOutput(mContext, 2, "locationCode =");
                                break;
                            }

                            DAOMasterUpdate.deleteSelect(mContext, "理論在庫");
                            DAOMasterUpdate.insert(mContext, "理論在庫", strDate);
                            break;

                        case "詳細場所":
                            DAOMasterUpdate.deleteSelect(mContext, "詳細場所");
                            DAOMasterUpdate.insert(mContext, "詳細場所", strDate);
                            break;
                    }
                } else {
                    // The first failure stops the loop. Masters already saved keep their new files
                    // and dates, and later ones are not attempted.
                    return retobj;
                }
            }

            // Every name either succeeded or was skipped.
            return "OK";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(CLASSNAME, "Return Result:" + result);
            MasterDataActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The pending-receive flag is cleared on every outcome, so initListView will not
            // restart this receive.
            MasterDataActivity.this.dismissProgress();
            // サーバー受信フラグをOFF
            Util.setBooLeanSharedPreferences(mContext, "SECTION_RFID", "KEY_DOWNLOAD_DATA", false);

            String message;

            if (result == null) {
                //通信エラー
                message = MasterDataActivity.this.getResources().getString(R.string.msg_receive_master_error);
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
                LogUtil.logOutput(mContext, 1, message);
            } else if (result.equals("OK")) {
                message = MasterDataActivity.this.getResources().getString(R.string.msg_receive_master_success);
                // The button sets result code 1001 and closes the screen; the second button has an
                // empty label and no handler.
                Util.showCustomAlertDialog(mContext, "", message, "メニューへ", view -> {
                    // リターン値を設定して、本画面を終了する
                    MasterDataActivity.this.setResult(1001);
                    MasterDataActivity.this.finish();
                }, "", null);
                // The version check runs right after the success dialog, reading the システムデータ.xml
                // just saved, so its notice can appear over the success dialog.
                LogUtil.logOutput(mContext, 2, message);
                // システムデータチェックアプリ
                MasterDataActivity.this.getDataSystemCheckApp();

            } else {
                Result objet = new Gson().fromJson(result, Result.class);
                if (objet != null) {
                    if (!objet.ResultCode) {
                        //マスタ受信失敗した
                        String msg = objet.ResultMessage;
                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), msg, null, null);
                        LogUtil.logOutput(mContext, 1, msg);
                    }
                }
            }
        }

        public String conExecute(String obj) {
            // Downloads the current master with the fields set in doInBackground. It returns "OK"
            // on success, "OK" without a request for 商品, and null on an empty location or any
            // exception.
            String retObj = null;
            try {
                if (obj.equals("理論在庫")) {
                    String locationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
                    if (locationCode.equals("")) {
                        // 保管するのロケーションがない場合
                        return retObj;
                    }
                    // 理論在庫 needs a stored terminal location; the check is repeated here so
                    // conExecute fails on its own when none is set.
                    WebApiUtil.HttpDownload2File(mContext, apiName, mUrl, mParam, mFilePath);
                } else if (!obj.equals("商品")) {
                    WebApiUtil.HttpDownload2File(mContext, apiName, mUrl, mParam, mFilePath);
                } else {
                    // 商品はここでは受信しない
                    return "OK";
                }
                // Reached only if HttpDownload2File returned without throwing.
                retObj = "OK";
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logOutput(mContext, 0, "サーバへ接続処理エラー");
                LogUtil.logOutput(mContext, 0, e.getMessage());
            }
            return retObj;
        }
    }

    /**
     * @brief マスター削除処理
     */
    static class DeleteMasterTask extends AsyncTask<String, String, String> {
        /**
         * Tag for this task's Log.d output.
         */
        public static final String CLASSNAME = "DeleteMasterTask";

        /**
         * A weak reference keeps the task from holding a closed screen alive. Each callback
         * re-reads it and does nothing if the activity is gone or finishing.
         */
        private final WeakReference<MasterDataActivity> activityReference;

        /**
         * コンストラクタ
         *
         * @param context {@link Context}
         */
        public DeleteMasterTask(Context context) {
            // The context must be a MasterDataActivity; any other Context throws
            // ClassCastException here.
            activityReference = new WeakReference<>((MasterDataActivity) context);
        }

        @Override
        protected void onPreExecute() {
            MasterDataActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Log.d(CLASSNAME, "onPreExecute");
            activity.showProgress(activity.getResources().getString(R.string.msg_processing), activity.getResources().getString(R.string.msg_please_wait));
        }

        @Override
        protected String doInBackground(String... filelist) {
            String retobj = null;
            // If the screen is gone before the work starts, null is returned and nothing is
            // deleted.
            MasterDataActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return retobj;
            }
            try {
                LogUtil.logOutput(activity, 2, "マスタデータ削除");
                String path = activity.mApp.getSaveFileMaster();
                String filename;
                // Each ticked name has its XML file removed, if present, and its update-date entry
                // deleted. Unknown names are ignored.
                for (String s : filelist) {
                    filename = path + "/" + s + ".xml";
                    File fp = new File(filename);
                    //点击选项删除掉对应的信息数据
                    switch (s) {

                        case "システムデータ":
                            // 本体ファイル削除
                            if (fp.exists()) {
                                fp.delete();
                            }
                            // 更新日時削除
                            DAOMasterUpdate.deleteSelect(activity, "システムデータ");
                            break;

                        case "店舗":
                            // Deleting 店舗 also clears both stored location keys. Full receives
                            // then drop 理論在庫 until a location is set again.
                            Util.setSharedPreferences(activity, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
                            Util.setSharedPreferences(activity, "SECTION_RFID", "CONFIG_ITEM_TERMINALLOCATION", "");
                            // 本体ファイル削除
                            if (fp.exists()) {
                                fp.delete();
                            }
                            // 更新日時削除
                            DAOMasterUpdate.deleteSelect(activity, "店舗");
                            break;

                        case "カテゴリ":
                            // 本体ファイル削除
                            if (fp.exists()) {
                                fp.delete();
                            }
                            // 更新日時削除
                            DAOMasterUpdate.deleteSelect(activity, "カテゴリ");
                            break;

                        case "エリア":
                            // 本体ファイル削除
                            if (fp.exists()) {
                                fp.delete();
                            }
                            // 更新日時削除
                            DAOMasterUpdate.deleteSelect(activity, "エリア");
                            break;

                        case "理論在庫":
                            // 本体ファイル削除
                            if (fp.exists()) {
                                fp.delete();
                            }
                            // 更新日時削除
                            DAOMasterUpdate.deleteSelect(activity, "理論在庫");
                            break;

                        case "詳細場所":
                            // 本体ファイル削除
                            if (fp.exists()) {
                                fp.delete();
                            }
                            // 更新日時削除
                            DAOMasterUpdate.deleteSelect(activity, "詳細場所");
                            break;

                        case "商品":
                            // 商品マスタ削除
                            DAOItemMaster.delete(activity, null, null);
                            // 更新日時削除
                            DAOMasterUpdate.deleteSelect(activity, "TB_ITEM_MASTER");
                            break;
                    }
                }

                // "OK" only if the whole loop ran without an exception; any exception gives "NG"
                // and stops at that name.
                retobj = "OK";
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logOutput(activity, 1, "マスタデータ削除エラー");
                retobj = "NG";
            }

            return retobj;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            MasterDataActivity activity = activityReference.get();
            // No UI is touched if the screen closed while the task ran.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Log.d(CLASSNAME, "Return Result:" + result);

            activity.dismissProgress();
            String message;
            // On success, initListView rebuilds the list so blank dates and cleared ticks reflect
            // the deletion. If the pending-receive flag is still set, that call also starts a full
            // receive.
            if (result.equals("OK")) {
                message = activity.getResources().getString(R.string.msg_delete_success);
                Util.showCustomAlertDialog(activity, "", message, null, null);
                // ListView再読み込み
                activity.initListView();
            } else {
                //削除失敗
                message = activity.getResources().getString(R.string.msg_delete_failure);
                Util.showCustomAlertDialog(activity, activity.getString(R.string.title_error), message, null, null);
            }
            LogUtil.logOutput(activity, 2, message);
        }
    }

    /**
     * Static task for the terminal check. It posts a SOAP envelope, streams the response,
     * gunzipped when flagged, into a cache temp file, and returns that file to the callback on the
     * UI thread. It returns null for a non-successful status.
     */
    private static class AsyncHttpPostCheckLicense extends AsyncTask<Void, Void, File> {

        private final Context mContext;
        private final String mUrl;
        private final HashMap<String, String> mParam;
        private final AsyncCallback mCallback;
        private final String mApiName;
        /**
         * Same media type as the activity's XML constant, declared here because this nested class
         * is static.
         */
        public final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

        public AsyncHttpPostCheckLicense(Context context, String api_name, String url, HashMap<String, String> param, AsyncCallback _callback) {
            this.mContext = context;
            this.mUrl = url;
            this.mParam = param;
            this.mCallback = _callback;
            this.mApiName = api_name;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " onPreExecute start");
            if (mCallback != null) {
                mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " onPreExecute end");
        }

        @Override
        protected File doInBackground(Void... params) {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " doInBackground start");
            // 受信結果を保存したキャッシュファイル
            File retObj = null;
            InputStream is = null;
            FileOutputStream fos = null;
            byte[] buf = new byte[4096];
            int len;
            // 受信失敗時はキャッシュファイルを削除する
            boolean downloadFailed = false;

            try {
                //create request object
                StringBuilder paramsSb = new StringBuilder();
                // An empty updateDateTime is sent as <updateDateTime />, so the first check after
                // install sends no date. Every other entry becomes <key>value</key>.
                for (Map.Entry<String, String> entry : mParam.entrySet()) {
                    if (entry.getKey().equals("updateDateTime")) {
                        if (entry.getValue().length() == 0) {
                            paramsSb.append("<").append(entry.getKey()).append(" />");
                        } else {
                            paramsSb.append("<").append(entry.getKey()).append(">").append(entry.getValue()).append("</").append(entry.getKey()).append(">");
                        }
                    } else {
                        if (paramsSb.length() == 0) {
                            paramsSb = new StringBuilder("<" + entry.getKey() + ">" + entry.getValue() + "</" + entry.getKey() + ">");
                        } else {
                            paramsSb.append("<").append(entry.getKey()).append(">").append(entry.getValue()).append("</").append(entry.getKey()).append(">");
                        }
                    }
                }
                String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body>" + "<" + mApiName + " xmlns=\"http://tempuri.org/\" >"
                        + paramsSb
                        + "</" + mApiName + ">"
                        + "</soap:Body>" + "</soap:Envelope>";
                OkHttpClient client = new OkHttpClient();
//             create request body
                RequestBody body = RequestBody.create(XML, envelope);
                Request request = new Request.Builder()
                        .url(mUrl)
                        .addHeader("Content-Type", "text/xml; charset=utf-8")
                        .addHeader("Accept", "application/xml; charset=utf-8")
                        .post(body)
                        .build();
                Response response;
                response = client.newCall(request).execute();
                // A non-2xx status returns null before any file is created, which the caller
                // treats as a failed check.
                if (!response.isSuccessful()) {
                    return retObj;
                }

                // Response gzip
                String gzip = null;

                // Only the first Content-Encoding header is checked; "gzip" in any case wraps the
                // body in GZIPInputStream.
                final List<String> headerGZip = response.headers("Content-Encoding");
                if (headerGZip != null && headerGZip.size() > 0) {
                    gzip = headerGZip.get(0);
                }

                if (gzip != null && gzip.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(response.body().byteStream());
                } else {
                    is = response.body().byteStream();
                }

                // Fileを作成して開く(キャッシュ)
                retObj = File.createTempFile("RFMeister_", ".xml", mContext.getCacheDir());
                // The temp file is named RFMeister_*.xml in the app cache directory; this task
                // does not delete it after a successful run.
                fos = new FileOutputStream(retObj);

                // 受信内容をファイルに保存する
                while (true) {
                    // The body is copied in 4096-byte chunks until read returns -1.
                    len = is.read(buf);
                    if (len == -1) {
                        break;
                    }
                    fos.write(buf, 0, len);
                }
                fos.flush();
            } catch (Exception e) {
                LogUtil.logOutput(mContext, 0, e.toString());
                // The flag makes the finally block delete the partly written file after the
                // streams are closed.
                downloadFailed = true;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                    // Streams are closed before the delete so the file handle is released first;
                    // close errors are only logged.
                    if (downloadFailed && retObj != null) {
                        retObj.delete();
                    }
                } catch (Exception e) {
                    LogUtil.logOutput(mContext, 0, e.toString());
                }
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " doInBackground end");
            return retObj;
        }

        /**
         * Called when the task was canceled
         */
        @Override
        protected void onCancelled() {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " onCancelled start");
            if (mCallback != null) {
                mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " onCancelled end");
        }

        @Override
        protected void onPostExecute(File result) {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " onPostExecute start");
            if (mCallback != null) {
                mCallback.postExecute(result);
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "]" + " onPostExecute end");
        }
    }

    /**
     * Callback contract for the check task: preExecute before the request, postExecute with the
     * response file or null, postCancel on cancel.
     */
    public interface AsyncCallback {
        void preExecute();

        void postExecute(File response);

        void postCancel();
    }
}
