package net.bralelor.mywotbrowser;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The assets a page gets as it loads (meta.js, textreflowjq.js, nightmode.css): the browser plays
 * a page, each javascript: injection it makes is run in a JavaScript engine on a small stand-in
 * page, and the calls Java then makes in the page do what the browser needs.
 */
@RunWith(RobolectricTestRunner.class)
public class PageScriptsTest {

    /** A stand-in page for the engine: just the DOM parts the assets and the injection use. */
    private static final String PAGE = String.join("\n",
            "var window = this;",
            "function el(tag) { return { tagName: tag, style: {}, attributes: {}, children: [],",
            "  setAttribute: function (k, v) { this.attributes[k] = String(v); },",
            "  getAttribute: function (k) { return this.attributes[k] || null; },",
            "  appendChild: function (c) { this.children.push(c);",
            "    if (c.tagName == 'script') { new Function(c.innerHTML)(); }",
            "    if (c.tagName == 'style') { window.css = c.innerHTML; } },",
            "  removeChild: function (c) { },",
            "  click: function () { window.clicked = this.href; } }; }",
            "var tags = { head: [el('head')], p: [el('p'), el('p')], a: [], iframe: [] };",
            "var document = { documentElement: { innerHTML: '<head></head><body><p>One</p></body>' },",
            "  body: el('body'), createElement: el,",
            "  getElementsByTagName: function (t) { var l = tags[t] || [];",
            "    l.item = function (i) { return this[i]; }; return l; } };",
            "var location = { hostname: host, replace: function (u) { window.navigatedTo = u; } };",
            "var innerWidth = 360;",
            "function atob(s) { return String(new java.lang.String(",
            "  java.util.Base64.getDecoder().decode(s), 'ISO-8859-1')); }",
            "var HTMLOUT = { getHTML: function (h) { window.html = h; } };",
            "function XMLHttpRequest() { }",
            "XMLHttpRequest.prototype.open = function (m, u) { window.fetched = u; };",
            "XMLHttpRequest.prototype.send = function () { this.response = { type: 'text/csv' }; this.onload(); };",
            "function FileReader() { }",
            "FileReader.prototype.readAsDataURL = function (b) {",
            "  this.result = 'data:text/csv;base64,YSxi'; this.onloadend(); };");

    private ReplacementServer server;
    private org.mozilla.javascript.Context js;
    private Scriptable page;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer();
        js = org.mozilla.javascript.Context.enter();
        js.setOptimizationLevel(-1);
    }

    @After
    public void tearDown() {
        org.mozilla.javascript.Context.exit();
        server.close();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
    }

    /**
     * Starts the browser on url and plays the page. The reputation lookup is off; with
     * injections false the page gets no script or style.
     */
    static WebViewActivity open(ReplacementServer server, String url, boolean injections) throws Exception {
        prefs().edit().putBoolean("sp_disable_wot", true).putBoolean("sp_wot_icon_sets", injections)
                .putBoolean("sp_text_reflow", injections).commit();
        return StartBrowser.run(server, url);
    }

    /** Plays the end of the tab's page again, as the engine reports it. */
    private static void finish(WebView tab, String url) {
        shadowOf(tab).getWebViewClient().onPageFinished(tab, url);
        Browser.idle();
    }

    /** The asset as the injections carry it. */
    static String base64(String asset) throws Exception {
        byte[] bytes = Files.readAllBytes(new File("src/main/assets", asset).toPath());
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** A fresh stand-in page on host, with the injection the tab made last run in it. */
    private void inject(WebView tab, String asset, String host) throws Exception {
        String injection = shadowOf(tab).getLastLoadedUrl();
        assertTrue(asset, injection.startsWith("javascript:") && injection.contains(base64(asset)));
        page = js.initStandardObjects();
        page.put("host", page, host);
        js.evaluateString(page, PAGE, "page", 1, null);
        run(injection.substring("javascript:".length()));
    }

    private String run(String script) {
        return org.mozilla.javascript.Context.toString(js.evaluateString(page, script, "script", 1, null));
    }

    private String get(String name) {
        Object value = page.get(name, page);
        return value == Scriptable.NOT_FOUND ? null : org.mozilla.javascript.Context.toString(value);
    }

    @Test
    public void metaScriptHandsThePageToJavaFollowsWrappedLinksAndSavesBlobs() throws Exception {
        prefs().edit().putBoolean("sp_redirect_linkis", true).commit();
        WebViewActivity browser = open(server, "http://www.linkis.com/shared", true);
        WebView tab = Browser.currentTab(browser);
        prefs().edit().putBoolean("sp_text_reflow", false).commit();
        finish(tab, "http://www.linkis.com/shared");

        // On a link-wrapper page the call made at page finish goes to the wrapped link.
        inject(tab, "meta.js", "www.linkis.com");
        run("tags.iframe.push({ src: 'https://www.linkis.com/bar' }, { src: 'https://news.example/story' });");
        assertEquals("redirectLinkis()", shadowOf(tab).getLastEvaluatedJavascript());
        run(shadowOf(tab).getLastEvaluatedJavascript());
        assertEquals("https://news.example/story", get("navigatedTo"));
        // Elsewhere it stays.
        inject(tab, "meta.js", "news.example");
        run("tags.iframe.push({ src: 'https://other.example/' });");
        run("redirectLinkis()");
        assertNull(get("navigatedTo"));

        // Without the linkis call the page's HTML goes to the HTMLOUT bridge the tab carries.
        prefs().edit().putBoolean("sp_redirect_linkis", false).commit();
        finish(tab, "http://news.example/");
        assertEquals("getHTMLJS()", shadowOf(tab).getLastEvaluatedJavascript());
        inject(tab, "meta.js", "news.example");
        run(shadowOf(tab).getLastEvaluatedJavascript());
        assertEquals("<html><head></head><body><p>One</p></body></html>", get("html"));
        assertTrue(shadowOf(tab).getJavascriptInterface("HTMLOUT") != null);

        // A blob is read into a data URL and comes back as the download link downloadFile saves.
        run("var a = document.createElement('a'); a.href = 'blob:http://news.example/5e1f';"
                + " a.setAttribute('download', 'report.csv'); tags.a.push(a);");
        run("blobDownload('blob:http://news.example/5e1f');");
        assertEquals("blob:http://news.example/5e1f", get("fetched"));
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        WebViewActivity.downloadFile(browser, get("clicked"), null);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.csv");
        assertEquals("a,b", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void textReflowScriptReflowsAfterPinchAndStandsInForMeta() throws Exception {
        WebViewActivity browser = open(server, "http://news.example/", true);
        TATWebView tab = (TATWebView) Browser.currentTab(browser);
        prefs().edit().putBoolean("sp_wot_icon_sets", false).putBoolean("sp_redirect_linkis", false).commit();
        finish(tab, "http://news.example/");
        inject(tab, "textreflowjq.js", "news.example");

        // With meta.js off, the page-finish call still finds its function.
        run(shadowOf(tab).getLastEvaluatedJavascript());
        assertEquals("<html><head></head><body><p>One</p></body></html>", get("html"));

        // The end of a pinch asks the page to reflow 100 ms later: text blocks fit the screen.
        tab.onScaleEnd(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("reflow()", shadowOf(tab).getLastEvaluatedJavascript());
        run("reflow()");
        run("reflow()");
        assertEquals("360px", run("tags.p[1].style.maxWidth"));

        // Switched off, neither the script nor the call comes.
        prefs().edit().putBoolean("sp_text_reflow", false).commit();
        tab.loadUrl("http://news.example/2");
        Browser.playPage(tab);
        tab.onScaleEnd(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("getHTMLJS()", shadowOf(tab).getLastEvaluatedJavascript());
        assertEquals("http://news.example/2", shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void nightModeStyleGivesDarkPagesInTheDarkTheme() throws Exception {
        prefs().edit().putString("sp_app_theme", "DARK").commit();
        WebViewActivity browser = open(server, "http://news.example/", false);
        WebView tab = Browser.currentTab(browser);

        inject(tab, "nightmode.css", "news.example");
        Matcher background = Pattern.compile("body\\s*\\{[^}]*background-color:\\s*#(\\w\\w)(\\w\\w)(\\w\\w)")
                .matcher(get("css"));
        assertTrue(background.find());
        for (int i = 1; i <= 3; i++) {
            assertTrue(Integer.parseInt(background.group(i), 16) < 0x40);
        }
    }
}
