/*
 * Tests the Tor screen that the browser menu opens, and the JVM proxy properties it sets. Without
 * Orbot, the screen offers the store page, clears the stored switch and finishes. With Orbot
 * registered in the package manager, each toggle stores "tor_enabled" and either sets the four
 * properties to localhost and 8118 or clears them. A switch already stored as on also sets the
 * properties when the browser next opens. The system properties outlive a test, so tearDown clears
 * all four of them after each one.
 */
package net.bralelor.mywotbrowser;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import net.bralelor.mywotbrowser.activities.TATFragmentActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.fragment.TorFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing through Orbot's local proxy, from the menu's Tor screen. */
@RunWith(RobolectricTestRunner.class)
public class TorTest {

    /**
     * The http and https proxy host and port properties that the Tor switch sets or clears.
     */
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    private WebViewActivity browser;

    @After
    public void tearDown() {
        for (String property : PROXY) {
            System.clearProperty(property);
        }
    }

    /**
     * Registering a PackageInfo with only the package name is enough for Orbot to be found as
     * installed.
     */
    private static void installOrbot() {
        PackageInfo orbot = new PackageInfo();
        orbot.packageName = TorFragment.orbotPN;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(orbot);
    }

    /**
     * A page is opened and the menu's Tor item is clicked. The intent that was started has to
     * carry the fragment tag "TOR", and the same intent builds the screen activity.
     */
    private TATFragmentActivity torScreen() throws Exception {
        try (ReplacementServer server = new ReplacementServer()) {
            browser = PageTools.open(server, "https://example.com/");
        }
        PageTools.menu(R.id.menu_tor).performClick();
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals("TOR", intent.getStringExtra("fragment_tag"));
        return Robolectric.buildActivity(TATFragmentActivity.class, intent).setup().get();
    }

    /**
     * Host and port are checked for both schemes. Passing null checks that all four properties are
     * unset.
     */
    private static void assertProxy(String host, String port) {
        assertEquals(host, System.getProperty("http.proxyHost"));
        assertEquals(port, System.getProperty("http.proxyPort"));
        assertEquals(host, System.getProperty("https.proxyHost"));
        assertEquals(port, System.getProperty("https.proxyPort"));
    }

    @Test
    public void withoutOrbotTheScreenOffersToInstallIt() throws Exception {
        // The switch is stored as on before the screen opens, so the later false reading shows
        // that the screen without Orbot turns it off.
        PageTools.prefs().edit().putBoolean("tor_enabled", true).commit();
        TATFragmentActivity screen = torScreen();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.install_orbot_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.orbot_installed_container).getVisibility());
        assertFalse(PageTools.prefs().getBoolean("tor_enabled", true));

        screen.findViewById(R.id.install_orbot).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The install button opens the store's details page for Orbot's package and finishes the
        // screen, leaving no proxy set.
        assertEquals("market://details?id=" + TorFragment.orbotPN, store.getDataString());
        assertTrue(screen.isFinishing());
        assertNull(System.getProperty("http.proxyHost"));
    }

    @Test
    public void withOrbotTheSwitchIsStoredAndRoutesThroughItsProxy() throws Exception {
        installOrbot();
        TATFragmentActivity screen = torScreen();
        assertEquals(View.GONE, screen.findViewById(R.id.install_orbot_container).getVisibility());
        View toggle = screen.findViewById(R.id.orbot_activated);

        // The first click turns the switch on and the second turns it off. Each click is checked
        // both in the preferences and in all four properties.
        toggle.performClick();
        Browser.idle();
        assertTrue(PageTools.prefs().getBoolean("tor_enabled", false));
        assertProxy("localhost", "8118");

        toggle.performClick();
        Browser.idle();
        assertFalse(PageTools.prefs().getBoolean("tor_enabled", true));
        assertProxy(null, null);
    }

    @Test
    public void storedSwitchRoutesTabsOfTheNextStart() throws Exception {
        installOrbot();
        PageTools.prefs().edit().putBoolean("tor_enabled", true).commit();
        // The server is closed after opening, so the properties asserted next were set during the
        // start itself.
        try (ReplacementServer server = new ReplacementServer()) {
            PageTools.open(server, "https://example.com/");
        }
        assertProxy("localhost", "8118");
    }
}
