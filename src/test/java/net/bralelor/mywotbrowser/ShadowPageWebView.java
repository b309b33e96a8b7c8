package net.bralelor.mywotbrowser;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Host stand-in: in a web engine a javascript: URL runs a script in the page and leaves the page's
 * address alone; Robolectric's WebView would report it from getUrl(). getLastLoadedUrl() still
 * gives the script.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        String page = getUrl();
        super.loadUrl(url, additionalHttpHeaders);
        if (url != null && url.startsWith("javascript:")) {
            ReflectionHelpers.setField(ShadowWebView.class, this, "originalUrl", page);
        }
    }
}
