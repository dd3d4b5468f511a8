/*
 * Sends a SOAP request built from a method name and parameters and streams the response body into
 * a file. The parameters become XML elements inside an envelope, and the envelope is POSTed with
 * OkHttp. A non-success status throws an IOException before the file is touched. Otherwise any
 * existing file is replaced and the body is copied in 2048-byte chunks, with progress logged.
 * execute() blocks until the server answers, so callers need to run this off the main thread.
 */
package jp.co.talvito.rfmeister.common;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WebApiUtil {

    // MIMETYPE
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

    public static void HttpDownload2File(Context context, String methodName, String url, HashMap<String, String> params,
                                         String strFName) throws IOException {

        LogUtil.logOutput(context, 2, "Webservice " + url);

        // SOAPRequest
        StringBuilder strTorequest = new StringBuilder();

        // SOAP Params
        if (params != null) {
            // Each entry becomes <name>value</name>, e.g. {id=5} gives <id>5</id>; HashMap
            // iteration order decides the order of the elements.
            for (Map.Entry<String, String> param : params.entrySet()) {
                String name = param.getKey();
                String value = param.getValue();
                // The first entry starts the builder and later ones append, giving one
                // concatenated string either way.
                if (strTorequest.length() == 0) {
                    strTorequest = new StringBuilder("<" + name + ">" + value + "</" + name + ">");
                } else {
                    strTorequest.append("<").append(name).append(">").append(value).append("</").append(name).append(">");
                }
            }
        }

        // SOAP Parameter
        String soapXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>" +
                "<" + methodName + " xmlns=\"http://tempuri.org/\" >" +
                strTorequest +
                "</" + methodName + ">" +
                "</soap:Body></soap:Envelope>";

        // OkHttpClient
        OkHttpClient client = new OkHttpClient();

        // set the content of POST.
        RequestBody body = RequestBody.create(XML, soapXml);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/xml; charset=utf-8")
                .addHeader("Accept", "application/xml; charset=utf-8")
                .post(body)
                .build();

        // Synchronous call: the response is fully available, or an IOException is thrown, before
        // the next line runs.
        Response response = client.newCall(request).execute();
        // isSuccessful means a 2xx code; the body is closed so the connection is released before
        // the exception leaves.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected response code " + response.code());
        }

        //create file. path=strFName
        File zipFile = new File(strFName);
        // An existing file at the path is removed and recreated empty before writing starts.
        if(zipFile.exists()==true) {
            try {
                zipFile.delete();
                zipFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

        InputStream isZip = null;
        // Download progress.
        long ZipTotalLen = 0;
        long ZipDownloaded = 0;

        //read and save data as file
        FileOutputStream osZip = null;
        byte[] buffer = new byte[2048];
        int len = 0;
        try {
            // OkHttp reports -1 when the length is unknown, so the progress log can then show a
            // total of -1.
            ZipTotalLen = response.body().contentLength();
            Log.e("HttpDownload2File", "total------>" + ZipTotalLen);
            isZip = response.body().byteStream();
            osZip = new FileOutputStream(zipFile);
            // read returns -1 at end of stream; each chunk adds its actual byte count, so the
            // running total matches the file size.
            while ((len = isZip.read(buffer)) != -1) {
                ZipDownloaded += len;
                osZip.write(buffer, 0, len);
                Log.e("HttpDownload2File", "current/total------>" + ZipDownloaded + "/" + ZipTotalLen);
            }
            osZip.flush();
        } catch (IOException e) {
            Log.e("HttpDownload2File", e.toString());
            throw e;
        } finally {
            // Both streams close even after a failure; close errors are only logged, so they don't
            // replace an exception already being thrown.
            try {
                if (isZip != null) {
                    isZip.close();
                }
                if(osZip != null) {
                    osZip.close();
                }
            } catch (IOException e) {
                Log.e("HttpDownload2File", e.toString());
            }
        }
    }
}
