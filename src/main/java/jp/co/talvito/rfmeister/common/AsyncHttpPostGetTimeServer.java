/*
 * Posts a fixed SOAP request for the server's current time to mUrl inside an AsyncTask and saves
 * the response body to a temporary XML file in the cache directory. The UI-thread steps forward to
 * the MasterDataActivity callback. onPostExecute hands over the file, or null after an HTTP error
 * or a failure while requesting or writing. The Context is held weakly, so each step first returns
 * early if it has been collected.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jp.co.talvito.rfmeister.MasterDataActivity;

public class AsyncHttpPostGetTimeServer extends AsyncTask<Void, Void, File> {
    public final MediaType XML = MediaType.parse("text/xml; charset=utf-8");
    /**
     * A weak reference keeps a running task from holding a finished activity in memory; every step
     * re-reads it and stops if it is gone.
     */
    private final WeakReference<Context> activityReference;
    private final String mUrl;
    private final MasterDataActivity.AsyncCallback mCallback;
    private final String mApiName;

    public AsyncHttpPostGetTimeServer(Context context, String apiName, String urlString, HashMap<String, String> params, MasterDataActivity.AsyncCallback callback) {
        mUrl = urlString;
        mCallback = callback;
        mApiName = apiName;

        activityReference = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        Context context = activityReference.get();
        // With the context gone, the preExecute callback is skipped as well.
        if (context == null) return;

        LogUtil.logOutput(context, Log.VERBOSE, "[" + mApiName + "] onPreExecute start");

        if(mCallback != null) {
            mCallback.preExecute();
        }

        LogUtil.logOutput(context, Log.VERBOSE, "[" + mApiName + "] onPreExecute end");
    }

    @Override
    protected File doInBackground(Void... voids) {
        Context context = activityReference.get();
        // A null returned here reaches onPostExecute, which again returns early while the context
        // is still gone.
        if (context == null) return null;

        LogUtil.logOutput(context, Log.VERBOSE, "[" + mApiName + "] doInBackground start");

        File fileTmp = null;
        InputStream inputStream = null;
        FileOutputStream streamFile = null;
        // The body is copied to the file in 4096-byte chunks.
        final int BUFFER_SIZE = 4096;
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            OkHttpClient client = new OkHttpClient();
            // The body is constant: an empty GetServerCurrentTime element inside a SOAP envelope.
            String xmlSt = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetServerCurrentTime xmlns=\"http://tempuri.org/\" ></GetServerCurrentTime></soap:Body></soap:Envelope>";
            RequestBody body = RequestBody.create(XML, xmlSt);
            Request request = new Request.Builder()
                    .url(mUrl)
                    .addHeader("Content-Type", "text/xml; charset=utf-8")
                    .addHeader("Accept", "application/xml; charset=utf-8")
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();

            // A non-2xx status returns null before any stream or file is opened; the finally block
            // still runs but has nothing to close.
            if (!response.isSuccessful()) {
                return null;
            }

            List<String> contentList = response.headers("Content-Encoding");
            // Only the first Content-Encoding value is checked; gzip wraps the body so the file
            // holds decompressed XML.
            if (contentList != null && contentList.size() > 0 && contentList.get(0).equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(response.body().byteStream());
            } else {
                inputStream = response.body().byteStream();
            }

            // The inner try lets a write failure delete the half-written file. The outer catch
            // handles request failures, which happen before any file exists.
            try {
                fileTmp = File.createTempFile("RFMeister_", ".xml", context.getCacheDir());

                streamFile = new FileOutputStream(fileTmp);

                int lenthOfFile;
                while ((lenthOfFile = inputStream.read(buffer)) != -1) {
                    streamFile.write(buffer, 0, lenthOfFile);
                }

                streamFile.flush();
            } catch (Exception ex) {
                LogUtil.logOutput(context, 0, ex.toString());

                // Discard the partially written file
                if (fileTmp != null) {
                    fileTmp.delete();
                }
                fileTmp = null;
            }
        } catch (Exception ex) {
            LogUtil.logOutput(context, 0, ex.toString());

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
                LogUtil.logOutput(context, 0, ex.toString());
            }
        }

        LogUtil.logOutput(context, Log.VERBOSE, "[" + mApiName + "] doInBackground end");

        return fileTmp;
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute after the task is cancelled, so the callback gets
        // postCancel and never postExecute for that run.
        Context context = activityReference.get();
        if (context == null) return;

        LogUtil.logOutput(context, Log.VERBOSE, "[" + mApiName + "] onCancelled start");

        if(mCallback != null) {
            mCallback.postCancel();
            super.onCancelled();
        }

        LogUtil.logOutput(context, Log.VERBOSE, "[" + mApiName + "] onCancelled end");
    }

    @Override
    protected void onPostExecute(File s) {
        Context context = activityReference.get();
        if (context == null) return;

        LogUtil.logOutput(context, Log.VERBOSE, "[" + mApiName + "] onPostExecute start");

        if(mCallback != null) {
            // s is the temporary file, or null on any failure.
            mCallback.postExecute(s);
        }

        LogUtil.logOutput(context, Log.VERBOSE, "[" + mApiName + "] onPostExecute end");
    }
}
