package net.bralelor.mywotbrowser.mywot;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * An asynchronous client sends the domain unencoded in a whois query, with a 5000 ms timeout set
 * on each call. The system property "whois.url", when set, replaces BASE_URL.
 */
class WhoisClient {

    private static final String BASE_URL = "http://www.iana.org/whois?q=";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        client.setTimeout(5000);
        client.get(getAbsoluteUrl(url), responseHandler);
    }

    private static String getAbsoluteUrl(String domain) {
        return System.getProperty("whois.url", BASE_URL) + domain;
    }

}
