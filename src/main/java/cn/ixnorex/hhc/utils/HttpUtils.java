/*
 * Sends a one-off usage report to a fixed HTTP endpoint on a background thread, but only when
 * Utils reports an active connection that is not the adapter's Wi-Fi. The report is a UTF-8
 * form-encoded POST. It combines device build fields, the app manufacturer and version, and the
 * two values the caller passes in. The caller gets nothing back: the response status is read and
 * dropped, and I/O failures are swallowed.
 */
package cn.ixnorex.hhc.utils;

import android.os.Build;

import cn.ixnorex.hhc.HhcApp;
import cn.ixnorex.hhc.VersionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtils {
    private static final String REPORT_URL = "http://report.example/index.php/Home/Index/addRecord";

    /**
     * Returns at once, because the request runs on a new thread and so never blocks the calling
     * thread. When there is no connection, or the connection is to the adapter network, nothing is
     * sent and nothing is kept for later.
     */
    public static void HttpPost(final String adapter_sn, final String dd_name) {
        if (Utils.isConnectedToInternet()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpPost httpRequest = new HttpPost(REPORT_URL);
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("d_model", Build.MODEL));
                        params.add(new BasicNameValuePair("d_sn", Build.SERIAL));
                        params.add(new BasicNameValuePair("manufactor", HhcApp.getAppManufactor()));
                        params.add(new BasicNameValuePair("hhc_ver", VersionManager.getVersionName()));
                        params.add(new BasicNameValuePair("a_sn", adapter_sn));
                        params.add(new BasicNameValuePair("dd_name", dd_name));
                        // Concatenating with an empty string turns the int into text, for example
                        // 19 becomes "19".
                        params.add(new BasicNameValuePair("sdk", Build.VERSION.SDK_INT + ""));
                        params.add(new BasicNameValuePair("sdk_v", Build.VERSION.RELEASE));

                        HttpEntity httpEntity = new UrlEncodedFormEntity(params, "utf-8");
                        httpRequest.setEntity(httpEntity);

                        HttpClient httpClient = new DefaultHttpClient();
                        HttpResponse httpResponse = httpClient.execute(httpRequest);

                        httpResponse.getStatusLine().getStatusCode();
                        // Releases the connections of this per-call client; an IOException from
                        // execute skips this line.
                        httpClient.getConnectionManager().shutdown();
                    } catch (IOException e) {

                    }
                }
            });

            thread.start();

        }
    }
}
