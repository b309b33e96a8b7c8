/*
 * Sends blocking MyWOT reputation requests. get appends the host to the base URL, which the system
 * property "mywot.url" can replace, then adds the callback name and key. Requests run on one
 * shared synchronous client, with a 5000 ms timeout set on each call.
 */
package net.bralelor.mywotbrowser.mywot;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

class MyWOTClient {

    private static final String WOT_API_KEY = "YOUR_WOT_API_KEY";
    private static final String BASE_URL = "https://api.mywot.com/0.4/public_link_json2?hosts=";

    private static SyncHttpClient client = new SyncHttpClient();

    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        client.setTimeout(5000);
        client.get(getAbsoluteUrl(url), responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return System.getProperty("mywot.url", BASE_URL) + relativeUrl + "/&callback=process&key=" + WOT_API_KEY;
    }

}
