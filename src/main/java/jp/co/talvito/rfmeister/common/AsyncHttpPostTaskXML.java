/*
 * Generic SOAP caller run as an AsyncTask. It builds an envelope whose body element is named after
 * mApiName, with one child element per mParam entry holding an escaped value. It posts the
 * envelope to mUrl and streams the response into a temporary XML file in the cache directory. The
 * lifecycle methods forward to the nested AsyncCallback on the UI thread, and postExecute receives
 * the file, or null when the status is not successful or any step throws. The Context is held
 * strongly for the task's lifetime.
 */
package jp.co.talvito.rfmeister.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class AsyncHttpPostTaskXML extends AsyncTask<Void, Void, File> {
    public static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

    private final Context mContext;
    private final String mUrl;
    /**
     * A null map makes the loop in doInBackground throw, and the catch turns that into a null
     * result. HashMap iteration order sets the order of the child elements.
     */
    private final HashMap<String, String> mParam;
    private final AsyncHttpPostTaskXML.AsyncCallback mCallback;
    private final String mApiName;

    public AsyncHttpPostTaskXML(Context context, String apiName, String urlString, HashMap<String, String> params, AsyncCallback callback) {
        mContext = context;
        mUrl = urlString;
        mParam = params;
        mCallback = callback;
        mApiName = apiName;
    }

    @Override
    protected void onPreExecute() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPreExecute start");

        if(mCallback != null) {
            mCallback.preExecute();
        }

        LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPreExecute end");
    }

    @Override
    protected File doInBackground(Void... voids) {
        LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground start");

        File fileTmp = null;
        InputStream inputStream = null;
        FileOutputStream streamFile = null;
        final int BUFFER_SIZE = 4096;
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            StringBuilder strParam = new StringBuilder();
            // Example: {ItemCode=A&B} gives <ItemCode>A&amp;B</ItemCode>. Keys go in unescaped, so
            // each must already be a valid element name.
            for (Map.Entry<String, String> param : mParam.entrySet()) {
                // The first entry replaces the empty builder and later entries are appended, which
                // gives the same text as appending every entry.
                if (strParam.length() == 0) {
                    strParam = new StringBuilder("<" + param.getKey() + ">" + escapeXml(param.getValue()) + "</" + param.getKey() + ">");
                } else {
                    strParam.append("<").append(param.getKey()).append(">").append(escapeXml(param.getValue())).append("</").append(param.getKey()).append(">");
                }
            }

            // mApiName serves as both the body's operation element and the log tag.
            String xmlSt = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + mApiName + " xmlns=\"http://tempuri.org/\" >" + strParam + "</" + mApiName + "></soap:Body></soap:Envelope>";
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(XML, xmlSt);
            Request request = new Request.Builder()
                    .url(mUrl)
                    .addHeader("Content-Type", "text/xml; charset=utf-8")
                    .addHeader("Accept", "application/xml; charset=utf-8")
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();

            // The encoding is checked before the status, so the body stream is opened even for a
            // failed response; finally then closes it unread.
            List<String> contentList = response.headers("Content-Encoding");
            if (contentList != null && contentList.size() > 0 && contentList.get(0).equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(response.body().byteStream());
            } else {
                inputStream = response.body().byteStream();
            }

            // A non-successful status creates no file, and null is returned.
            if (response.isSuccessful()) {
                fileTmp = File.createTempFile("RFMeister_", ".xml", mContext.getCacheDir());

                streamFile = new FileOutputStream(fileTmp);

                int lenthOfFile;
                while ((lenthOfFile = inputStream.read(buffer)) != -1) {
                    streamFile.write(buffer, 0, lenthOfFile);
                }

                streamFile.flush();
            }
        } catch (Exception ex) {
            // Every exception, from building the request to copying the body, ends here and leads
            // to a null result.
            LogUtil.logOutput(mContext, 0, ex.toString());

            // Discard the partially written file
            if (fileTmp != null) {
                fileTmp.delete();
            }
            fileTmp = null;
        } finally {
            // Both streams are closed on every path; a failed close is only logged and the file is
            // still returned.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (streamFile != null) {
                    streamFile.close();
                }
            } catch (Exception ex) {
                LogUtil.logOutput(mContext, 0, ex.toString());
            }
        }

        LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground end");

        return fileTmp;
    }

    @Override
    protected void onCancelled() {
        // Runs in place of onPostExecute once the task is cancelled, so the callback receives
        // postCancel instead of postExecute.
        LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onCancelled start");

        if(mCallback != null) {
            mCallback.postCancel();
            super.onCancelled();
        }

        LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onCancelled end");
    }

    @Override
    protected void onPostExecute(File s) {
        LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute start");

        if(mCallback != null) {
            mCallback.postExecute(s);
        }

        LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute end");
    }

    // Escapes XML special characters in a parameter value
    private static String escapeXml(String value) {
        // A null value stays null, and the caller then writes the text "null" into the element.
        if (value == null) {
            return null;
        }
        // Sized to the input; each special character adds 3 to 5 characters, for example a&b
        // becomes a&amp;b.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Covers the five characters that have predefined XML entities; quotes are escaped as
            // well, although element text would accept them raw.
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * preExecute runs before the request, then either postExecute with the file or null, or
     * postCancel if the task was cancelled; all three run on the UI thread.
     */
    public interface AsyncCallback {
        void preExecute();
        void postExecute(File fileTemp);
        void postCancel();
    }
}
