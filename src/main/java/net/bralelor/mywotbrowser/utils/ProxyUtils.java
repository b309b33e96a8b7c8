package net.bralelor.mywotbrowser.utils;

import android.content.Context;
import android.webkit.WebView;

/**
 * Routes web traffic through a local HTTP proxy and undoes it. The proxy is set through the
 * http(s).proxyHost and http(s).proxyPort system properties, so it holds for the whole process
 * and not only for the given WebView.
 */
public class ProxyUtils {

    /**
     * The last argument is not used: every caller passes false and nothing tells its meaning.
     */
    public static boolean setProxy(Context context, WebView webView, String host, int port, boolean flag) {
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(port));
        return true;
    }

    /**
     * Clears the proxy properties. Callers reset every WebView in turn; after the first call there
     * is nothing left to clear.
     */
    public static boolean resetProxy(Context context, WebView webView) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        return true;
    }
}
