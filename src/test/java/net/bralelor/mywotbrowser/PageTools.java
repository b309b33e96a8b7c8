package net.bralelor.mywotbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer;

/**
 * Support for the page-tool tests: opens a page with the reputation lookup switched off (its own
 * tests cover it), reaches the overflow menu's items, and plays the parts of the web engine and
 * of the input method that Robolectric leaves out.
 */
final class PageTools {

    private PageTools() { }

    /** Starts the browser on the URL, as another app opens a link, with sp_disable_wot on. */
    static WebViewActivity open(ReplacementServer server, String url) throws Exception {
        prefs().edit().putBoolean("sp_disable_wot", true).commit();
        return start(server, url);
    }

    /** Starts the browser on the URL with the preferences as they are. */
    static WebViewActivity start(ReplacementServer server, String url) throws Exception {
        return StartBrowser.run(server, url);
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
    }

    /** A view of the overflow menu (R.id.menu_find, R.id.nav_print, ...). */
    static View menu(int id) {
        return WebViewActivity.popupWindow.getContentView().findViewById(id);
    }

    /** The engine's part of a tab: find-in-page calls, the page's title and laid-out height. */
    @Implements(WebView.class)
    public static class Engine extends ShadowPageWebView {
        final List<String> searches = new ArrayList<>();
        final List<Boolean> steps = new ArrayList<>();
        int contentHeight;
        String title;
        int stops;

        @Implementation
        protected void stopLoading() {
            stops++;
        }

        @Implementation
        @Override
        protected String getTitle() {
            return title;
        }

        @Implementation
        protected void findAllAsync(String find) {
            searches.add(find);
        }

        @Implementation
        protected void findNext(boolean forward) {
            steps.add(forward);
        }

        @Implementation
        protected int getContentHeight() {
            return contentHeight;
        }
    }

    /** The input method, remembering which view the keyboard was last asked for. */
    @Implements(InputMethodManager.class)
    public static class Keyboard extends ShadowInputMethodManager {
        static View shownFor;

        @Implementation
        @Override
        protected boolean showSoftInput(View view, int flags) {
            shownFor = view;
            return super.showSoftInput(view, flags);
        }
    }

    /**
     * The engine's reading of a file picker's answer (WebViewFactory has no provider here): the
     * picked content Uri for RESULT_OK, else null.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResults {

        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return null;
            }
            return new Uri[]{data.getData()};
        }
    }
}
