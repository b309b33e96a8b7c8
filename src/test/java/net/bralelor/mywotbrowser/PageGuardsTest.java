package net.bralelor.mywotbrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.utils.TATTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ReplacementServer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guards a page meets as it loads: a redirect hidden in its HTML (seen through the HTMLOUT
 * bridge) and a window it opens (onCreateWindow) are held until the dialog is answered, and a
 * ticked "remember" keeps the answer for that site for 5 minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageTools.Engine.class)
public class PageGuardsTest {

    private ReplacementServer server;
    private WebViewActivity browser;
    private TATWebView tab;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer();
        browser = PageScriptsTest.open(server, "http://news.example/", false);
        tab = (TATWebView) Browser.currentTab(browser);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A page that sets location.href inline. */
    private static String inline(String target) {
        return "<html><head>\n<script>location.href='" + target + "'</script>\n</head><body></body></html>";
    }

    /** A page that builds location='target' with String.fromCharCode and runs it on a timer. */
    private static String charCodes(String target) {
        StringBuilder codes = new StringBuilder();
        for (char c : ("location='" + target + "'").toCharArray()) {
            codes.append(codes.length() == 0 ? "" : ",").append(c + 3);
        }
        return "<html><head>\n<script>\nfunction go() { k = 3; c = [" + codes + "]; s = '';"
                + " for (i = 0; i < c.length; i++) { s += String.fromCharCode(c[i] - k); } return s; }"
                + " setTimeout(go(), 100)\n</script>\n</head><body></body></html>";
    }

    /** The tab loads pageUrl and its HTML comes to the bridge; returns the dialog it shows, if any. */
    private AlertDialog redirect(String pageUrl, String html) throws Exception {
        tab.loadUrl(pageUrl);
        Browser.playPage(tab);
        TATWebView.alert_redirect = null;
        Object bridge = shadowOf(tab).getJavascriptInterface("HTMLOUT");
        Method getHTML = bridge.getClass().getMethod("getHTML", String.class);
        getHTML.setAccessible(true);
        // The engine calls the bridge on a thread of its own.
        FutureTask<Object> call = new FutureTask<>(() -> getHTML.invoke(bridge, html));
        new Thread(call).start();
        call.get();
        Browser.idle();
        return TATWebView.alert_redirect;
    }

    private static void answer(AlertDialog dialog, boolean remember, int button) {
        if (remember) {
            ((CheckBox) dialog.findViewById(R.id.temp_allow_redirect)).performClick();
        }
        dialog.getButton(button).performClick();
        Browser.idle();
    }

    @Test
    public void hiddenRedirectIsStoppedAndAsked() throws Exception {
        AlertDialog dialog = redirect("http://news.example/a", charCodes("http://evil.example/x"));
        assertEquals(0, tab.getUrlIsSafe());
        assertEquals("http://evil.example/x",
                ((TextView) dialog.findViewById(R.id.data_redirect_url)).getText().toString());
        answer(dialog, false, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://evil.example/x", shadowOf(tab).getLastLoadedUrl());
        // The codes may be spaced out, and the address may have a query.
        dialog = redirect("http://news.example/a", charCodes("http://evil.example/z?a=1").replace(",", ", "));
        assertEquals("http://evil.example/z?a=1",
                ((TextView) dialog.findViewById(R.id.data_redirect_url)).getText().toString());
        answer(dialog, false, DialogInterface.BUTTON_NEGATIVE);

        dialog = redirect("http://news.example/b", inline("https://other.example/y"));
        assertEquals("https://other.example/y",
                ((TextView) dialog.findViewById(R.id.data_redirect_url)).getText().toString());
        answer(dialog, false, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals("http://news.example/b", shadowOf(tab).getLastLoadedUrl());

        // The page of a tab not shown redirects: that tab is stopped and asks, the shown one goes on.
        browser.findViewById(R.id.new_horizontal_tab).performClick();
        Browser.idle();
        PageTools.Engine shown = Shadow.extract(Browser.currentTab(browser));
        PageTools.Engine hidden = Shadow.extract(tab);
        int hiddenStops = hidden.stops;
        assertNotNull(redirect("http://news.example/c", inline("http://evil.example/x")));
        assertEquals(0, shown.stops);
        assertEquals(hiddenStops + 1, hidden.stops);
    }

    @Test
    public void rememberedRedirectAnswerHoldsFiveMinutesForThePageSiteOnly() throws Exception {
        answer(redirect("http://news.example/a", inline("http://evil.example/x")), true, DialogInterface.BUTTON_NEGATIVE);
        // The page's site is refused without asking.
        assertNull(redirect("http://news.example/b", inline("http://other.example/")));
        assertEquals(0, tab.getUrlIsSafe());

        // Another site asks; an unticked answer is not remembered.
        answer(redirect("http://shop.example/", inline("http://evil.example/x")), false, DialogInterface.BUTTON_POSITIVE);
        AlertDialog dialog = redirect("http://shop.example/", inline("http://evil.example/x"));
        assertNotNull(dialog);
        answer(dialog, true, DialogInterface.BUTTON_POSITIVE);
        // Allowed: the page goes on by itself.
        assertNull(redirect("http://shop.example/2", inline("http://evil.example/x")));
        assertEquals(1, tab.getUrlIsSafe());
        assertEquals("http://shop.example/2", shadowOf(tab).getLastLoadedUrl());

        // 5 minutes later (the app reads the wall clock, so the stored time is moved back).
        Map<String, String> refused = TATTools.loadMap(browser, "tempRedirectBlacklist");
        refused.put("news.example", String.valueOf(Long.parseLong(refused.get("news.example")) - 300001));
        TATTools.saveMap(browser, "tempRedirectBlacklist", refused);
        assertNotNull(redirect("http://news.example/c", inline("http://evil.example/x")));
    }

    @Test
    public void dialogsOpenTogetherKeepTheirOwnAnswers() throws Exception {
        // Two redirect dialogs at once: the box ticked on the later one is not the earlier one's.
        AlertDialog first = redirect("http://news.example/a", inline("http://evil.example/x"));
        answer(redirect("http://news.example/b", inline("http://evil.example/x")), true, DialogInterface.BUTTON_NEGATIVE);
        answer(first, false, DialogInterface.BUTTON_POSITIVE);
        assertFalse(TATTools.loadMap(browser, "tempRedirectWhitelist").containsKey("news.example"));

        // Two windows asked at once, from two sites: each answer goes under its own site.
        openWindow("http://shop.example/", true);
        AlertDialog shop = ShadowAlertDialog.getLatestAlertDialog();
        openWindow("http://mail.example/", true);
        AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
        answer(shop, true, DialogInterface.BUTTON_NEGATIVE);
        answer(mail, false, DialogInterface.BUTTON_NEGATIVE);
        Map<String, String> refused = TATTools.loadMap(browser, "tempRedirectBlacklist");
        assertTrue(refused.containsKey("shop.example"));
        assertFalse(refused.containsKey("mail.example"));
    }

    /** The page at pageUrl opens a window; returns the placeholder view the engine got. */
    private WebView openWindow(String pageUrl, boolean expectHandled) {
        tab.loadUrl(pageUrl);
        Browser.playPage(tab);
        WebView.WebViewTransport transport = tab.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        assertEquals(expectHandled, shadowOf(tab).getWebChromeClient().onCreateWindow(tab, false, true, message));
        Browser.idle();
        return transport.getWebView();
    }

    private String tabCount() {
        return ((TextView) browser.findViewById(R.id.tab_counter)).getText().toString();
    }

    @Test
    public void popupIsAskedOpenedInANewTabOrDroppedAndRemembered() throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        WebView placeholder = openWindow("http://news.example/", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != before && dialog.isShowing());
        // The engine loads the window into the placeholder, which only notes its address.
        shadowOf(placeholder).getWebViewClient().onPageStarted(placeholder, "http://ads.example/win", null);
        assertEquals("http://ads.example/win",
                ((TextView) dialog.findViewById(R.id.data_redirect_url)).getText().toString());
        answer(dialog, true, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(placeholder).wasDestroyCalled());
        assertEquals("1", tabCount());

        // Remembered for news.example: dropped without asking.
        openWindow("http://news.example/2", false);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // shop.example asks; unticked No is not remembered, and Yes opens the window in a new tab.
        openWindow("http://shop.example/", true);
        answer(ShadowAlertDialog.getLatestAlertDialog(), false, DialogInterface.BUTTON_NEGATIVE);
        before = ShadowAlertDialog.getLatestAlertDialog();
        placeholder = openWindow("http://shop.example/", true);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != before);
        shadowOf(placeholder).getWebViewClient().onPageStarted(placeholder, "http://shop.example/offer", null);
        answer(dialog, true, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", tabCount());
        assertEquals("http://shop.example/offer", shadowOf(Browser.currentTab(browser)).getLastLoadedUrl());

        // A ticked Yes is remembered: the next window gets a placeholder, no dialog, and a new tab.
        before = ShadowAlertDialog.getLatestAlertDialog();
        placeholder = openWindow("http://shop.example/2", true);
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(placeholder != tab);
        shadowOf(placeholder).getWebViewClient().onPageStarted(placeholder, "http://shop.example/more", null);
        Browser.idle();
        assertEquals("3", tabCount());
        assertEquals("http://shop.example/more", shadowOf(Browser.currentTab(browser)).getLastLoadedUrl());
    }

    @Test
    public void twoWindowsOpenedAtOnceEachGetTheirOwnTab() throws Exception {
        Map<String, String> allowed = new HashMap<>();
        allowed.put("shop.example", String.valueOf(System.currentTimeMillis()));
        TATTools.saveMap(browser, "tempRedirectWhitelist", allowed);
        WebView first = openWindow("http://shop.example/", true);
        WebView second = openWindow("http://shop.example/", true);
        shadowOf(first).getWebViewClient().onPageStarted(first, "http://shop.example/one", null);
        shadowOf(second).getWebViewClient().onPageStarted(second, "http://shop.example/two", null);
        Browser.idle();
        assertEquals("3", tabCount());

        // The tab list, newest first: the first window's row switches to its tab.
        browser.findViewById(R.id.manage_tabs).performClick();
        GridView list = browser.findViewById(R.id.gv_tabs);
        list.getAdapter().getView(1, null, list).findViewById(R.id.tabs_container).performClick();
        Browser.idle();
        assertEquals("http://shop.example/one", shadowOf(Browser.currentTab(browser)).getLastLoadedUrl());
    }
}
