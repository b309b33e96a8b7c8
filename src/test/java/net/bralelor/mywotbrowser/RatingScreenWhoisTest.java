/*
 * Tests the whois button of the rating screen. Each lookup keeps the button disabled until it
 * ends, so whois() clicks the button and polls until it is enabled again. A record found over the
 * whois protocol is shown as text in the whois container. When there is no record or the query
 * fails, the screen opens a web whois page in its add-on panel instead, and webWhoisPage checks
 * that panel. The port tests point the registry host at a local ServerSocket through a system
 * property named after that host.
 */
package net.bralelor.mywotbrowser;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.TATDisplayResultActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ReplacementServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rating screen's whois button: web whois referral, port-43 hops, and the web page fallback. */
@RunWith(RobolectricTestRunner.class)
public class RatingScreenWhoisTest {

    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Clicks the whois button and waits until the lookup ends (the button is enabled again). */
    private static TATDisplayResultActivity whois(TATDisplayResultActivity screen) throws Exception {
        View button = screen.findViewById(R.id.button_domain_whois);
        button.performClick();
        // The button is disabled right after the click, which shows the lookup has started and not
        // yet returned.
        assertTrue(!button.isEnabled());
        // The lambda reads button, which is effectively final, so it can be polled here.
        RatingScreen.waitFor("the whois result", () -> button.isEnabled());
        return screen;
    }

    private static String webWhoisPage(TATDisplayResultActivity screen) {
        // The web page fallback and the text record are never shown together here: the panel is
        // visible and the whois container is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.addon_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.whois_container).getVisibility());
        FrameLayout pages = screen.findViewById(R.id.webiew_addon_container);
        // Reads the URL loaded by the newest WebView in the panel.
        return shadowOf((WebView) pages.getChildAt(pages.getChildCount() - 1)).getLastLoadedUrl();
    }

    @Test
    public void whoisFollowsTheReferralAndShowsTheRecord() throws Exception {
        WebViewActivity browser = RatingScreen.browse(server, "http://www.example.com/shop");
        TATDisplayResultActivity screen = whois(RatingScreen.open(browser, "www.example.com"));

        // IANA refers .com to the registry, whose record names the registrar's server.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.whois_container).getVisibility());
        String record = ((TextView) screen.findViewById(R.id.whois_content)).getText().toString();
        assertTrue(record, record.contains("Registrant Name: Example Owner"));
        assertEquals(View.GONE, screen.findViewById(R.id.addon_container).getVisibility());

        screen.findViewById(R.id.hide_whois).performClick();
        // The container closes on the click itself, with no idle() needed.
        assertEquals(View.GONE, screen.findViewById(R.id.whois_container).getVisibility());
    }

    @Test
    public void aPort43QueryClosesItsConnectionOnceAnswered() throws Exception {
        WebViewActivity browser = RatingScreen.browse(server, "http://www.example.com/shop");
        // Port 0 lets the system choose a free port. The property then tells the app to use that
        // port for this registry host.
        try (ServerSocket registry = new ServerSocket(0)) {
            System.setProperty("whois.port.whois.registry.test", String.valueOf(registry.getLocalPort()));
            // Answers, then reads the query until the client closes (true) or for 5 s (false).
            CompletableFuture<Boolean> closed = CompletableFuture.supplyAsync(() -> {
                try (Socket client = registry.accept()) {
                    client.getOutputStream().write("Registrant Name: Example Owner\n".getBytes(StandardCharsets.UTF_8));
                    // shutdownOutput sends end of stream, so the app sees a complete answer before
                    // its own side is read.
                    client.shutdownOutput();
                    // If the app never closes its side, read() times out after 5 s, the exception
                    // is caught, and the future yields false.
                    client.setSoTimeout(5000);
                    InputStream in = client.getInputStream();
                    while (in.read() != -1) {
                        // the query
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            TATDisplayResultActivity screen = whois(RatingScreen.open(browser, "www.example.com"));
            assertEquals("Registrant Name: Example Owner\n", ((TextView) screen.findViewById(R.id.whois_content)).getText().toString());
            // True only if the app closed its connection after receiving the answer.
            assertTrue(closed.get());
        }
    }

    @Test
    public void noRecordOrAFailedQueryFallsBackToTheWebWhois() throws Exception {
        WebViewActivity browser = RatingScreen.browse(server, "http://unknown.com/");
        // The registry has no record of the domain.
        TATDisplayResultActivity screen = whois(RatingScreen.open(browser, "unknown.com"));
        // The fallback page is the web whois URL with the domain appended.
        assertEquals("https://whois.domaintools.com/unknown.com", webWhoisPage(screen));
        // The page redirects to another host: it goes to the tab, and the progress dialog closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        FrameLayout pages = screen.findViewById(R.id.webiew_addon_container);
        WebView page = (WebView) pages.getChildAt(pages.getChildCount() - 1);
        // Calling onPageStarted with another host plays a redirect of the fallback page.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://www.whois.example/unknown.com", null);
        Browser.idle();
        assertFalse(progress.isShowing());
        assertEquals(View.GONE, screen.findViewById(R.id.addon_container).getVisibility());

        // The registry's server is down: the query fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("whois.port.whois.registry.test", String.valueOf(closed.getLocalPort()));
        }
        screen = whois(RatingScreen.open(browser, "unknown.com"));
        assertEquals("https://whois.domaintools.com/unknown.com", webWhoisPage(screen));
    }

    @Test
    public void whoisOfAPageOnAnIpAddressAsksForTheAddress() throws Exception {
        WebViewActivity browser = RatingScreen.browse(server, "http://127.0.0.1/status");
        TATDisplayResultActivity screen = whois(RatingScreen.open(browser, "127.0.0.1"));
        // An IP address gets the same web whois fallback, with the address as the path.
        assertEquals("https://whois.domaintools.com/127.0.0.1", webWhoisPage(screen));
    }
}
