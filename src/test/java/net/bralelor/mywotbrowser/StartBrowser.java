package net.bralelor.mywotbrowser;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ReplacementServer;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README). Starts the replacement server and the browser under Robolectric
 * from its launcher intent (or opens the URL as another app would), plays the web engine for the
 * loaded page and saves a picture of the window shown last (the warning screen for a poor site) to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser {

    @Test
    public void start() throws Exception {
        try (ReplacementServer server = new ReplacementServer()) {
            WebViewActivity browser = run(server, System.getProperty("url"));
            Activity shown = shownLast(browser);
            File picture = Browser.savePicture(shown, "start.png");
            TextView search = browser.findViewById(R.id.searchfield);
            TextView tabs = browser.findViewById(R.id.tab_counter);
            System.out.println("Browser started: address bar \"" + search.getText() + "\", tabs "
                    + tabs.getText() + ", picture of " + shown.getLocalClassName() + " " + picture.getAbsolutePath());
        }
    }

    /**
     * Starts the browser as the start command does, with the replacement server standing for the
     * outside services, and plays the engine for the page it loads.
     */
    static WebViewActivity run(ReplacementServer server, String url) throws Exception {
        Browser.resetStatics();
        server.pointAppHere();
        WebViewActivity browser = Browser.start(Browser.launchIntent(url));
        Browser.runHostsUpdate();
        WebView tab = Browser.currentTab(browser);
        if (tab != null) {
            Browser.playPage(tab);
        }
        return browser;
    }

    /** The activity shown last: the one the browser started last (a warning screen), or itself. */
    static Activity shownLast(WebViewActivity browser) throws Exception {
        Intent next = null;
        for (Intent i; (i = shadowOf(browser.getApplication()).getNextStartedActivity()) != null; ) {
            next = i;
        }
        return next == null ? browser : Browser.start(next);
    }
}
