/*
 * Feeds the tab's WebViewClient the callbacks the engine would send, then checks the activity's
 * views and dialogs. Setup opens a page on a fresh ReplacementServer and keeps the tab and its
 * client. answers collects, in order, what each fake SSL handler and engine message receives, so
 * one final assertion checks every choice the dialogs passed on. answer clicks a button on the
 * latest alert dialog and then lets queued work run.
 */
package net.bralelor.mywotbrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.TextView;

import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ReplacementServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the engine reports while a page loads (errors, SSL, form resubmission) and what the user
 * does on it (pull to refresh, scrolling under the top bar).
 */
@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {

    private ReplacementServer server;
    private WebViewActivity browser;
    private TATWebView tab;
    private WebViewClient client;
    /**
     * Shared by the SSL handlers and the form-resubmission Handler. The order of entries is the
     * order in which the answers arrived.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer();
        browser = PageScriptsTest.open(server, "http://news.example/", false);
        tab = (TATWebView) Browser.currentTab(browser);
        client = shadowOf(tab).getWebViewClient();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Browser.idle();
        // The dialog is returned so its message can still be read after the click.
        return dialog;
    }

    private SslErrorHandler sslHandler() {
        return new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
    }

    @Test
    public void errorsShowThePanelAndAsk() throws Exception {
        // A host lookup error shows the error panel. Its message ends with a blank line and the
        // engine's description.
        client.onReceivedError(tab, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://down.example/");
        Browser.idle();
        View panel = browser.findViewById(R.id.error_webview_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(((TextView) browser.findViewById(R.id.error_message)).getText().toString()
                .endsWith("\n\nnet::ERR_NAME_NOT_RESOLVED"));
        // The reload button reloads once, and the next page start hides the panel.
        browser.findViewById(R.id.button_reload_page_error).performClick();
        assertEquals(1, shadowOf(tab).getReloadInvocations());
        client.onPageStarted(tab, "http://down.example/", null);
        assertEquals(View.GONE, panel.getVisibility());
        // A failing address that names its referrer, encoded, goes back there.
        client.onReceivedError(tab, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                "http://site.example/missing?referrer=http%3A%2F%2Fsite.example%2Fstart.html");
        assertEquals("http://site.example/start.html", shadowOf(tab).getLastLoadedUrl());

        // SSL: go on or quit.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", (Date) null, null), "https://self.example/");
        client.onReceivedSslError(tab, sslHandler(), error);
        // The message lists the error as "* SSL UNTRUSTED" plus a newline. Positive calls proceed,
        // and the second dialog's negative calls cancel.
        assertEquals("* SSL UNTRUSTED\n", shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage().toString());
        client.onReceivedSslError(tab, sslHandler(), error);
        answer(DialogInterface.BUTTON_NEGATIVE);

        // A form sent again: yes resends, no does not.
        Handler engine = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // what 1 is the resend message and what 0 the don't-resend one, matching the order
                // in which onFormResubmission takes them.
                answers.add(msg.what == 1 ? "resend" : "dontResend");
            }
        };
        client.onFormResubmission(tab, Message.obtain(engine, 0), Message.obtain(engine, 1));
        answer(DialogInterface.BUTTON_POSITIVE);
        client.onFormResubmission(tab, Message.obtain(engine, 0), Message.obtain(engine, 1));
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Four answers in this order show each button reached exactly its own handler or message.
        assertEquals("[proceed, cancel, resend, dontResend]", answers.toString());
    }

    /** Scrolls the tab to y and lifts the finger, as a swipe on the page ends. */
    private void scrollTo(int y) {
        tab.scrollTo(0, y);
        long now = SystemClock.uptimeMillis();
        // Only the lift is sent, at (100, 100), after the scroll position has already been set.
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        Browser.idle();
    }

    @Test
    public void pullToRefreshReloadsAndScrollingHidesTheBar() throws Exception {
        SwipeRefreshLayout swipe = browser.findViewById(R.id.swipeContainer);
        // The refresh listener the activity set is read from SwipeRefreshLayout's private
        // mListener field and called directly, as a finished pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, shadowOf(tab).getReloadInvocations());
        // The spinner is already off right after the reload is started.
        assertFalse(swipe.isRefreshing());

        View bar = browser.findViewById(R.id.bar_container);
        scrollTo(400);
        // Scrolling down to 400 hides the top bar, and back up to 100 shows it.
        assertEquals(View.GONE, bar.getVisibility());
        scrollTo(100);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // With sp_hide_toolbar false, the bar stays visible even at 800.
        PageScriptsTest.prefs().edit().putBoolean("sp_hide_toolbar", false).commit();
        scrollTo(800);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
