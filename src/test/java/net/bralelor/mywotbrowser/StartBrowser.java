package net.bralelor.mywotbrowser;

import android.webkit.WebView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: mvn -q test -Dtest=StartBrowser [-Durl=https://...]. Starts the browser
 * under Robolectric from its launcher intent (or opens the URL as another app would), plays the
 * web engine for the loaded page and saves a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser {

    @Test
    public void start() throws Exception {
        WebViewActivity browser = run(System.getProperty("url"));
        File picture = Browser.savePicture(browser, "start.png");
        TextView search = browser.findViewById(R.id.searchfield);
        TextView tabs = browser.findViewById(R.id.tab_counter);
        System.out.println("Browser started: address bar \"" + search.getText() + "\", tabs "
                + tabs.getText() + ", picture " + picture.getAbsolutePath());
    }

    /** Starts the browser as the start command does and plays the engine for the page it loads. */
    static WebViewActivity run(String url) throws Exception {
        Browser.resetStatics();
        WebViewActivity browser = Browser.start(Browser.launchIntent(url));
        WebView tab = Browser.currentTab(browser);
        if (tab != null) {
            Browser.playPage(tab);
        }
        return browser;
    }
}
