/*
 * Tests the two page tools on the rating screen, which act on the tab underneath and then close
 * the screen. Analyze injects the pageXurl.js asset into the tab as a javascript: URL that decodes
 * it with window.atob. openWindow then plays the script's window.open, so the add-on panel
 * receives the new WebView. Following a link there, or pressing the panel's hide button, closes
 * the panel again. Translate loads into the tab a translation URL built from the page address and
 * the locale's language.
 */
package net.bralelor.mywotbrowser;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.activities.TATDisplayResultActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rating screen's page tools: Analyze (pageXurl in the add-on panel) and Translate. */
@RunWith(RobolectricTestRunner.class)
public class RatingScreenPageToolsTest {

    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Plays the engine running the script's window.open: the chrome client is asked for a window. */
    private static WebView openWindow(WebView tab) {
        // The chrome client is expected to fill this transport with the window it creates and send
        // the message. After idle() the transport then holds that WebView.
        WebView.WebViewTransport transport = tab.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // onCreateWindow returns true when the browser accepts the new window.
        assertTrue(shadowOf(tab).getWebChromeClient().onCreateWindow(tab, false, false, message));
        Browser.idle();
        return transport.getWebView();
    }

    @Test
    public void analyzeListsThePageLinksInTheAddonPanel() throws Exception {
        WebViewActivity browser = RatingScreen.browse(server, "http://example.com/shop");
        WebView tab = Browser.currentTab(browser);
        TATDisplayResultActivity screen = RatingScreen.open(browser, "example.com");

        screen.findViewById(R.id.button_domain_analyze).performClick();
        Browser.idle();
        // The screen finishes itself so that the tab running the add-on is shown.
        assertTrue(screen.isFinishing());
        assertTrue(((TATWebView) tab).isAddon());
        String injected = shadowOf(tab).getLastLoadedUrl();
        assertTrue(injected.startsWith("javascript:"));
        // Reads the whole asset so it can be encoded exactly as the app injects it.
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = browser.getAssets().open("pageXurl.js")) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                asset.write(buffer, 0, n);
            }
        }
        // NO_WRAP keeps the base64 free of line breaks, so the expected atob argument can be found
        // as one substring of the injected URL.
        assertTrue(injected.contains("window.atob('" + Base64.encodeToString(asset.toByteArray(), Base64.NO_WRAP) + "')"));
        // The toolbar is hidden while the add-on runs.
        assertEquals(View.GONE, browser.findViewById(R.id.bar_container).getVisibility());

        // The window the script opens shows in the add-on panel.
        WebView window = openWindow(tab);
        View panel = browser.findViewById(R.id.addon_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        FrameLayout pages = browser.findViewById(R.id.webiew_addon_container);
        // The new window is added as the last child of the panel's frame.
        assertSame(window, pages.getChildAt(pages.getChildCount() - 1));

        // A link followed there opens in the tab and closes the panel.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "http://example.com/contact"));
        Browser.idle();
        assertEquals("http://example.com/contact", shadowOf(tab).getLastLoadedUrl());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.bar_container).getVisibility());

        // So does the panel's button.
        openWindow(tab);
        assertEquals(View.VISIBLE, panel.getVisibility());
        browser.findViewById(R.id.hide_addon_webview).performClick();
        Browser.idle();
        assertEquals(View.GONE, panel.getVisibility());
        // Hiding the panel loads nothing new in the tab: the last URL is still the link from
        // before.
        assertEquals("http://example.com/contact", shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void translateLoadsTheTranslationOfThePageAddress() throws Exception {
        // The address has two query parameters, to check that the whole address, ampersand
        // included, comes back unchanged from the u parameter after encoding and decoding.
        String page = "http://example.com/search?q=shoes&page=2";
        WebViewActivity browser = RatingScreen.browse(server, page);
        WebView tab = Browser.currentTab(browser);
        TATDisplayResultActivity screen = RatingScreen.open(browser, "example.com");

        screen.findViewById(R.id.button_site_translate).performClick();
        Browser.idle();
        assertTrue(screen.isFinishing());
        Uri translation = Uri.parse(shadowOf(tab).getLastLoadedUrl());
        // The translation is loaded in the tab itself, on the translation service's host.
        assertEquals("translate.google.com", translation.getHost());
        // Into the user's language: Robolectric's locale is en-US.
        assertEquals("en", translation.getQueryParameter("tl"));
        assertEquals(page, translation.getQueryParameter("u"));
    }
}
