/*
 * Lets the user confirm or change the store's tenant by entering a tenant code, user ID and
 * password, which are checked against a SOAP Authenticate call. The OK button validates the three
 * fields. When Wi-Fi or mobile data is active, it starts an AsyncHttpPostXML task that posts the
 * fields as a SOAP body and saves the response into a temporary cache file. The AsyncCallback
 * passed to that task shows progress and parses the file for a TenantCode. On success it stores
 * the credentials, clears the terminal location and wipes the local data folders before closing.
 * Offline, the screen closes only if the entered tenant code matches the stored one.
 */
package jp.co.talvito.rfmeister;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TenantAdjust extends BaseActivity {
    EditText edtTenantCode;
    EditText edtUserID;
    EditText edtPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenant_adjust);

        initView();
        setTitleBar(R.color.colorTitleBarBgMain, "店舗確認");
    }

    private void initView(){
        mBtnReturn     = findViewById(R.id.btn_back);
        // The back button closes the screen without touching any saved preference or folder.
        if (mBtnReturn != null) mBtnReturn.setOnClickListener(v -> finish());

        edtTenantCode = findViewById(R.id.edtTenantCode);
        edtUserID     = findViewById(R.id.edtUserID);
        edtPassword    = findViewById(R.id.edt_password);

        // Prefills the saved tenant code, so an unchanged code passes the offline comparison
        // further down.
        String tenantCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
        edtTenantCode.setText(tenantCode);

        ImageButton mBtnOK = findViewById(R.id.mBtnOK);
        mBtnOK.setOnClickListener(v -> {
            String tenantCode1 = edtTenantCode.getText().toString();
            // Fields are checked in the order tenant code, user ID, password, and only the first
            // empty one is reported; text is not trimmed, so spaces count as input.
            if(tenantCode1.length() <= 0){
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "テナントコードを入力してください", null, null);
            }else if(edtUserID.getText().toString().length() <= 0){
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "ユーザーIDを入力してください", null, null);
            }else if(edtPassword.getText().toString().length() <= 0){
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "パスワードを入力してください", null, null);
            }else {
                // checkConnection looks only at the active network type and does not prove the
                // service URL answers, so a request that fails before any response still comes
                // back through postExecute with a null file.
                if (checkConnection(mContext)) {
                    LogUtil.logOutput(mContext, 2, "call webserviceAuthenticate");
                    HashMap<String, String> param = new HashMap<>();
                    param.put("tenantCode", edtTenantCode.getText().toString());
                    param.put("userId", edtUserID.getText().toString());
                    param.put("passWord", edtPassword.getText().toString());
                    // The service URL comes from preferences; the name "Authenticate" becomes both
                    // the SOAP operation element and the tag in the task's log lines.
                    String serviceUrl = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
                    // The callback methods run on the main thread, since AsyncTask calls
                    // onPreExecute, onPostExecute and onCancelled there, so they can safely show
                    // dialogs and finish the activity.
                    AsyncHttpPostXML task = new AsyncHttpPostXML(this, "Authenticate", serviceUrl, param, new AsyncCallback() {

                        @Override
                        public void preExecute() {
                            showProgress("処理中", "しばらくおまちください");
                        }

                        @Override
                        public void postExecute(File result) {

                            dismissProgress();

                            if (result != null) {
                                String resultTenantcode = "";
                                try {
                                    // Parses the saved response with DOM; any parse or read error
                                    // is printed and leaves resultTenantcode empty, which falls
                                    // through to the failure dialog.
                                    FileInputStream is = new FileInputStream(result.getPath());
                                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                    DocumentBuilder db = dbf.newDocumentBuilder();
                                    Document doc = db.parse(new InputSource(is));
                                    doc.getDocumentElement().normalize();
                                    // Each UserMasterItems element overwrites resultTenantcode, so
                                    // with several elements the last one's TenantCode decides the
                                    // outcome.
                                    NodeList items = doc.getElementsByTagName("UserMasterItems");
                                    for (int i = 0; i < items.getLength(); i++) {
                                        Node item = items.item(i);
                                        if (item.getNodeType() == Node.ELEMENT_NODE) {
                                            Element e = (Element) item;
                                            resultTenantcode = getValue("TenantCode", e);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Success only needs a non-empty TenantCode in the response; the
                                // value saved is the tenant code the user typed, not the one
                                // returned.
                                if (resultTenantcode != null && resultTenantcode.length() > 0) {
                                    Util.setSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", edtTenantCode.getText().toString());
                                    Util.setSharedPreferences(mContext, "SECTION_RFID", "KEY_USER_ID", edtUserID.getText().toString());
                                    Util.setSharedPreferences(mContext, "SECTION_RFID", "KEY_USER_PASSWORD", edtPassword.getText().toString());
                                    // Both terminal-location entries are blanked. Then the Data,
                                    // Master, Inventory and InventoryBC folders are removed with
                                    // their contents, so nothing stored under the previous tenant
                                    // remains when the screen closes.
                                    Util.setSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
                                    Util.setSharedPreferences(mContext, "SECTION_RFID", "CONFIG_ITEM_TERMINALLOCATION", "");
                                    deleteAllFileData(new File(mApp.getAppBaseFolder() + "/Data"));
                                    deleteAllFileData(new File(mApp.getAppBaseFolder() + "/Master"));
                                    deleteAllFileData(new File(mApp.getAppBaseFolder() + "/Inventory"));
                                    deleteAllFileData(new File(mApp.getAppBaseFolder() + "/InventoryBC"));
                                    finish();
                                } else {
                                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "認証が失敗しました。", null, null);
                                }
                            } else {
                                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "認証が失敗しました。", null, null);
                            }
                        }

                        @Override
                        public void postCancel() {
                            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "認証が失敗しました。", null, null);
                        }
                    });
                    task.execute();
                }else{
                    // Without a network the login cannot be verified, so the screen closes only
                    // when the typed tenant code equals the stored one; user ID and password are
                    // not compared.
                    if(Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "").equals(edtTenantCode.getText().toString())){
                        finish();
                    }else{
                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "入力された情報は無効です。", null, null);
                    }
                }
            }
        });
    }

    /**
     * Deletes a tree depth first: plain files are deleted directly, subfolders recurse, and the
     * folder itself is deleted last, after it has been emptied. A missing path skips the listing
     * and the final delete simply returns false. Individual delete results inside the loop are
     * ignored, so one undeletable file leaves its parent folders in place.
     */
    private void deleteAllFileData(File file) {
        if (file.isDirectory()) {
            String[] fileNameList = file.list();
            if (fileNameList != null) {
                for (String name : fileNameList) {
                    File fileData = new File(file, name);
                    if (fileData.isDirectory()) {
                        deleteAllFileData(fileData);
                    } else {
                        fileData.delete();
                    }
                }
            }
        }

        if (file.delete()) {
            Log.e("delete", "delete");
        }
    }

    /**
     * Returns true only when an active network exists and its type is Wi-Fi or mobile; no active
     * network or any other type gives false.
     */
    private boolean checkConnection(Context context) {
        //ネットワーク接続チェック
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if(cm != null){
            NetworkInfo info = cm.getActiveNetworkInfo();
            if(info != null){
                if(info.getType() == ConnectivityManager.TYPE_WIFI){  //WIFI
                    result = true;
                }else if(info.getType() == ConnectivityManager.TYPE_MOBILE){  //MOBILE
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Builds and posts a SOAP request on a worker thread and hands the response file to the
     * callback. It is static, so it keeps no hidden reference to the activity; the context is held
     * explicitly in mContext instead.
     */
    private static class AsyncHttpPostXML extends AsyncTask<Void, Void, File> {
        /**
         * Media type of the request body, matching the Content-Type header added to the request
         * below.
         */
        public final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

        private final Context mContext;
        private final AsyncCallback mCallback;
        private final String mApiName;
        private final String mUrl;
        private final HashMap<String, String> mParam;


        public AsyncHttpPostXML(Context context, String apiName, String url, HashMap<String, String> param, AsyncCallback callback) {
            super();
            mContext = context;
            mUrl = url;
            mParam = param;
            mCallback = callback;
            mApiName = apiName;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] " + "onPreExecute start");
            if (mCallback != null) {
                mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] " + "onPreExecute end");
        }

        @Override
        protected File doInBackground(Void... params) {
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] " + "doInBackground start");

            File file = null;
            FileOutputStream fos = null;
            InputStream in = null;
            byte[] byte_buffer = new byte[4096];

            try {
                StringBuilder inputXML = new StringBuilder();
                // Each parameter becomes a child element named after its key, holding its escaped
                // value; HashMap iteration order is unspecified, so the element order may differ
                // from insertion order. Example: tenantCode A&1 yields
                // <tenantCode>A&amp;1</tenantCode>.
                for(Map.Entry<String, String> entry: mParam.entrySet()) {
                    if(inputXML.length() ==  0) {
                        inputXML = new StringBuilder("<" + entry.getKey() + ">" + escapeXml(entry.getValue()) + "</" + entry.getKey() + ">");
                    }else {
                        inputXML.append("<").append(entry.getKey()).append(">").append(escapeXml(entry.getValue())).append("</").append(entry.getKey()).append(">");
                    }
                }

                // Wraps the parameters in an element named by mApiName in the tempuri.org
                // namespace, inside a SOAP 1.1 envelope body.
                String xmlBodyData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                        + "<" + mApiName + " xmlns=\"http://tempuri.org/\" >"
                        + inputXML + "</" + mApiName + ">"
                        + "</soap:Body></soap:Envelope>";

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(XML, xmlBodyData);
                Request request = new Request.Builder()
                        .url(mUrl)
                        .addHeader("Content-Type", "text/xml; charset=utf-8")
                        .addHeader("Accept", "application/xml; charset=utf-8")
                        .post(body)
                        .build();
                // This blocking call is allowed because doInBackground runs off the main thread;
                // the HTTP status is not checked, so an error response body is saved and returned
                // like any other.
                Response response = client.newCall(request).execute();

                // Only the first Content-Encoding value is looked at: gzip is unwrapped with
                // GZIPInputStream, anything else or no header is read as is.
                List<String> encoding = response.headers("Content-Encoding");
                if(encoding != null && encoding.size() > 0) {
                    if (encoding.get(0).equalsIgnoreCase("gzip")) {
                        in = new GZIPInputStream(response.body().byteStream());
                    }else{
                        in = response.body().byteStream();
                    }
                }else{
                    in = response.body().byteStream();
                }

                //レスポンスを一時ファイルに保存
                file = File.createTempFile("RFMeister_", ".xml", mContext.getCacheDir());
                // Copies the body into the cache temp file in 4096-byte chunks until read returns
                // -1, then flushes it before closing.
                fos = new FileOutputStream(file);

                int nLength;
                while ((nLength = in.read(byte_buffer)) != -1){
                    fos.write(byte_buffer, 0, nLength);
                }

                fos.flush();
            }catch (Exception ex){
                LogUtil.logOutput(mContext, 0, ex.toString());
                if(file != null) {
                    file.delete();
                }
            }finally{
                // Closing in finally releases both streams on success and on failure alike; an
                // error while closing is only logged.
                try{
                    if (in != null){
                        in.close();
                    }
                    if (fos != null){
                        fos.close();
                    }
                }catch (Exception ex){
                    LogUtil.logOutput(mContext, 0, ex.toString());
                }
            }

            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] " + "doInBackground end");
            return file;
        }

        // XMLの特殊文字をエスケープする
        private static String escapeXml(String value) {
            // A null value stays null, which the caller's concatenation or append then writes as
            // the text null.
            if (value == null) {
                return null;
            }
            // Only &, < and > are replaced, with & first so the entities added afterwards are not
            // escaped again. Example: a<b&c becomes a&lt;b&amp;c.
            return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute when the task has been cancelled, and reports
            // failure through postCancel.
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] " + "onCancelled start");
            if (mCallback != null) {
                mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] " + "onCancelled end");
        }

        @Override
        protected void onPostExecute(File result) {
            // Delivers the file from doInBackground on the main thread; the callback must handle a
            // null result.
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] " + "onPostExecute start");
            if (mCallback != null) {
                mCallback.postExecute(result);
            }
            LogUtil.logOutput(mContext, 2, "[" + mApiName + "] " + "onPostExecute end");
        }
    }

    /**
     * Contract between AsyncHttpPostXML and its caller. preExecute runs before the request. Then
     * either postExecute or postCancel runs, depending on whether the task was cancelled, all on
     * the main thread.
     */
    public interface AsyncCallback {
        void preExecute();
        void postExecute(File result);
        void postCancel();
    }
}
