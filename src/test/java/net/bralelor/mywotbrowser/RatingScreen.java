package net.bralelor.mywotbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.activities.TATDisplayResultActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/** Steps the rating screen's tests share: the browser on a page, and the rating screen opened over it. */
final class RatingScreen {

    private RatingScreen() { }

    /**
     * Starts the browser on the page. The reputation lookup is switched off in the settings, so the
     * page loads without the reputation service.
     */
    static WebViewActivity browse(ReplacementServer server, String url) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("WOT_BROWSER_PREF", 0).edit()
                .putBoolean("sp_disable_wot", true).commit();
        return StartBrowser.run(server, url);
    }

    /** Opens the rating screen for the shown tab with the extras the shield click gives for a rated domain. */
    static TATDisplayResultActivity open(WebViewActivity browser, String domain) {
        WebView tab = Browser.currentTab(browser);
        Intent intent = new Intent(browser.getApplicationContext(), TATDisplayResultActivity.class);
        Bundle b = new Bundle();
        b.putInt("rating_child", 90);
        b.putInt("rating_trust", 90);
        b.putInt("conf_trust", 50);
        b.putInt("conf_child", 50);
        b.putString("service_url", null);
        b.putLong("webviewId", WebViewActivity.currentTabsId);
        b.putString("translate_url", tab.getUrl());
        b.putStringArrayList("domainScriptList", ((TATWebView) tab).getDomainScriptList());
        b.putBoolean("wot_disabled", false);
        b.putString("domain_string", domain);
        b.putIntegerArrayList("item_trust", new ArrayList<Integer>());
        b.putIntegerArrayList("item_child", new ArrayList<Integer>());
        intent.putExtras(b);
        TATDisplayResultActivity screen = Robolectric.buildActivity(TATDisplayResultActivity.class, intent).setup().get();
        Browser.idle();
        return screen;
    }

    /** Lets background work and the main looper run until the condition holds (10 s at most). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Browser.idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            Browser.idle();
        }
    }

}
