/*
 * Robolectric tests that click items in the browser's overflow menu and check what each one leaves
 * behind. The browser is started through PageTools, and the Engine and Keyboard shadows record
 * what the activity asks of the web view and of the input method. The tests then read those
 * records, along with the views, notifications, files, started activities and broadcasts.
 * Keyboard.shownFor is static and outlives a test, so setUp clears it before each run.
 */
package net.bralelor.mywotbrowser;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.itextpdf.text.pdf.PdfReader;

import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The overflow menu's page tools: find in page, save as PDF, share, home-screen shortcut. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PageTools.Engine.class, PageTools.Keyboard.class})
public class PageMenuTest {

    // The activity under test, opened fresh for each test by setUp.
    private WebViewActivity browser;
    // The Engine shadow of the current tab; tests set its title and content height and read the
    // find calls it records.
    private PageTools.Engine engine;

    @Before
    public void setUp() throws Exception {
        // Cleared so that a view recorded by an earlier test cannot satisfy the keyboard assertion
        // here.
        PageTools.Keyboard.shownFor = null;
        // The stub server is closed as soon as the browser has started, because each test works on
        // the page that is already loaded.
        try (ReplacementServer server = new ReplacementServer()) {
            browser = PageTools.open(server, "https://example.com/report");
        }
        // Shadow.extract returns an Engine because the class's @Config registers it as the WebView
        // shadow.
        engine = Shadow.extract(Browser.currentTab(browser));
        // The space and the slash in the title are what the PDF tests expect to become underscores
        // in "Site_report_2024.pdf".
        engine.title = "Site report/2024";
    }

    @Test
    public void findBarOpensWithKeyboardOnItsFieldSearchesStepsAndCloses() {
        EditText field = browser.findViewById(R.id.find_text);

        // Opening the find bar should hide the address bar and ask for the keyboard on the find
        // field itself.
        PageTools.menu(R.id.menu_find).performClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.find_container).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.bar_container).getVisibility());
        assertSame(field, PageTools.Keyboard.shownFor);

        // A deleted character leaves text and its clear icon: a tap on the icon empties the field.
        field.setText("rep");
        field.getText().delete(2, 3);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at x equal to the field's right edge and y 1 lands on the clear icon at the
        // end of the field.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getRight(), 1, 0));
        assertEquals("", field.getText().toString());

        field.setText("  reputation ");
        // The surrounding spaces are trimmed before the search, so only "reputation" reaches
        // findAllAsync.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        browser.findViewById(R.id.find_next).performClick();
        browser.findViewById(R.id.find_previous).performClick();
        assertEquals(Arrays.asList("reputation"), engine.searches);
        // Next records forward true and previous records false, in click order.
        assertEquals(Arrays.asList(true, false), engine.steps);

        browser.findViewById(R.id.find_exit).performClick();
        // Closing the bar clears the highlights with an empty search and shows the address bar
        // again.
        assertEquals(Arrays.asList("reputation", ""), engine.searches);
        assertEquals(View.GONE, browser.findViewById(R.id.find_container).getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.bar_container).getVisibility());
    }

    @Test
    public void saveAsPdfWritesThePageInDownloadsAndNotifies() throws Exception {
        // Storage permissions are granted first so that the save goes ahead rather than stopping
        // at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        engine.contentHeight = 1000;

        // A notification is the sign that the save task has finished, which is why the loop below
        // waits for one.
        PageTools.menu(R.id.nav_print).performClick();
        NotificationManager manager = (NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE);
        // The task draws on the main looper while it runs: keep idling it, for 30 s at most.
        for (int i = 0; i < 1500 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Browser.idle();
            // The sleep gives the background task time to run between idles of the main looper.
            Thread.sleep(20);
        }

        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Site_report_2024.pdf");
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected, and its text is the saved file's name.
        assertEquals(1, notifications.size());
        assertEquals(pdf.getName(), shadowOf(notifications.get(0)).getContentText());
        // The window is 320 px wide, so a page is 451 px high: 1000 px of page make 3 pages.
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(3, reader.getNumberOfPages());
        assertEquals(451f, reader.getPageSize(1).getHeight(), 0f);
    }

    @Test
    public void saveAsPdfWithoutStoragePermissionAsksForIt() {
        PageTools.menu(R.id.nav_print).performClick();
        Browser.idle();

        ShadowActivity.PermissionsRequest request = shadowOf(browser).getLastRequestedPermission();
        // No permission is granted in this test, so the activity requests both storage permissions
        // with code 123 and writes no file.
        assertEquals(123, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Site_report_2024.pdf").exists());
    }

    @Test
    public void shareSendsTitleAndAddress() {
        PageTools.menu(R.id.nav_share).performClick();

        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Site report/2024", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.com/report", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shortcutIsBroadcastWithNameIconAndPage() {
        // The engine hands the page's icon to the chrome client, which stores it for the domain.
        WebView tab = Browser.currentTab(browser);
        Bitmap favicon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        favicon.eraseColor(Color.RED);
        shadowOf(tab).getWebChromeClient().onReceivedIcon(tab, favicon);

        PageTools.menu(R.id.nav_shorcut).performClick();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked, since others may have been sent before it.
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Site report/2024", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        // The icon size is 48 dp converted to pixels, so at density 1 it is 48 by 48.
        int size = (int) (48 * browser.getResources().getDisplayMetrics().density);
        assertEquals(size, icon.getWidth());
        assertEquals(size, icon.getHeight());
        // A red pixel at the centre shows that the stored 16 px favicon was scaled up to the icon
        // size.
        assertEquals(Color.RED, icon.getPixel(size / 2, size / 2));
        Intent opens = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_MAIN, opens.getAction());
        assertEquals("https://example.com/report", opens.getDataString());
        // The test expects the shortcut item to be disabled once the shortcut has been sent.
        assertFalse(PageTools.menu(R.id.nav_shorcut).isEnabled());
    }
}
