/*
 * Checks two ways a page hands files and links to the browser. One is the engine's download
 * callback on the tab, answered through a confirmation dialog. The other is the context menu built
 * when a link or image is long-pressed. Downloads of http links are queued with the system
 * download manager, while image data URLs and blob downloads end up as files in the public
 * Downloads folder. Each menu action is reached by setting what the engine reports under the
 * finger, long-pressing and choosing an entry by its text, then letting queued work run before
 * checking the result.
 */
package net.bralelor.mywotbrowser;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads a page starts (the engine calls the tab's DownloadListener, the user says OK) and the
 * menu of a long-pressed link or image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsAndLinkMenuTest {

    /**
     * Link used by the menu tests; its host is what the reputation page is built from.
     */
    private static final String LINK = "https://news.example/story?id=7";

    private WebViewActivity browser;
    private WebView tab;

    @Before
    public void setUp() throws Exception {
        try (ReplacementServer server = new ReplacementServer()) {
            browser = PageTools.open(server, "https://example.com/links");
        }
        tab = Browser.currentTab(browser);
        // Granted up front so the browser's save paths find storage access allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The engine reports a download; returns the dialog that asks about it. */
    private AlertDialog download(String url) {
        DownloadListener listener = shadowOf(tab).getDownloadListener();
        // Arguments are URL, user agent, content disposition (none), MIME type and length; the
        // dialog text is built from the URL, as the report.pdf case below shows.
        listener.onDownloadStart(url, "agent", null, "application/octet-stream", 12);
        // The dialog is read back as the last one shown, so nothing else may open a dialog between
        // the call and here.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK may queue the real work, and idle lets it run before any assertion.
        Browser.idle();
    }

    /**
     * Long-presses what the engine reports under the finger (the engine hands the press to the
     * view's long-click listener), opens the context menu and picks the item with that text.
     */
    private void pick(int type, String extra, int item) {
        // The hit test result is what the browser reads to decide which menu entries to offer.
        shadowOf(tab).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        shadowOf(tab).getOnLongClickListener().onLongClick(tab);
        // The long-click handler only prepares the menu, and showing it must succeed for the menu
        // dialog to exist.
        assertTrue(tab.showContextMenu());
        Browser.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by title text from the string resource; when none matches, the
            // loop falls through to the error below.
            if (browser.getString(item).contentEquals(((MenuItem) items.getItemAtPosition(i)).getTitle())) {
                shadowOf(items).performItemClick(i);
                Browser.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + browser.getString(item));
    }

    @Test
    public void linkOpensInNewTab() {
        pick(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK, R.string.context_menu_new_tab);
        WebView newTab = Browser.currentTab(browser);
        assertNotSame(tab, newTab);
        assertEquals(LINK, shadowOf(newTab).getLastLoadedUrl());
        // The counter shows the setup tab plus the new one.
        assertEquals("2", ((TextView) browser.findViewById(R.id.tab_counter)).getText().toString());
    }

    @Test
    public void linkOpensInPrivateTab() {
        pick(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK, R.string.context_menu_new_tab_private);
        TATWebView privateTab = (TATWebView) Browser.currentTab(browser);
        assertTrue(privateTab.isPrivate());
        // Opening a private tab also sets the activity's static anonymous flag.
        assertTrue(WebViewActivity.anonymous_mod);
        assertEquals(LINK, shadowOf(privateTab).getLastLoadedUrl());
    }

    @Test
    public void linkIsCopiedAndItsSiteReputationPageOpens() {
        pick(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK, R.string.context_menu_copy_link);
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pick(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK, R.string.context_menu_wot_scorecard);
        assertEquals("https://www.mywot.com/scorecard/news.example", shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void dataImageIsDownloaded() throws Exception {
        // An 8 by 6 image is encoded as JPEG into a data URL; native graphics mode makes compress
        // and decode work on real bytes.
        Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String src = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);

        pick(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, src, R.string.context_menu_download_image);

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // Exactly one file is written, named with a fixed prefix, eight digits, an underscore, six
        // digits and the jpg extension.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("picture_\\d{8}_\\d{6}\\.jpg"));
        Bitmap stored = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(8, stored.getWidth());
        assertEquals(6, stored.getHeight());
        // The dimensions read back and a header byte show the saved file is the JPEG that was
        // sent, not just a file with the right name.
        assertEquals((byte) 0xD8, Files.readAllBytes(saved[0].toPath())[1]);

        // A PNG one is saved as PNG under its own name.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        pick(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP),
                R.string.context_menu_download_image);
        // Only .png files are listed, since the JPEG from the first step is still in the folder.
        File[] pngs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, pngs.length);
        // Bytes 1 to 3 of a PNG file spell PNG, so this checks that the format follows the data
        // URL's MIME type.
        assertEquals("PNG", new String(Files.readAllBytes(pngs[0].toPath()), 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void httpLinkGoesToDownloadManager() {
        // The dialog names the file by the URL's last path segment.
        AlertDialog dialog = download("https://files.example/docs/report.pdf");
        assertEquals("Download report.pdf", shadowOf(dialog).getMessage().toString());
        ok(dialog);

        DownloadManager manager = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        // An http(s) link becomes a request to the system download manager.
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse("https://files.example/docs/report.pdf"), shadowOf(request).getUri());
        // The destination file keeps the name from the URL's path.
        assertEquals("report.pdf", shadowOf(request).getDestination().getLastPathSegment());

        // From the link menu, the file keeps the link's name too.
        pick(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://files.example/music/song.mp3", R.string.context_menu_download);
        // The link menu's download uses the same manager, so this is the second request, at index
        // 1.
        assertEquals("song.mp3", shadowOf(shadowOf(manager).getRequest(1)).getDestination().getLastPathSegment());
    }

    @Test
    public void blobLinkIsFetchedByThePageAndItsDataUrlSaved() throws Exception {
        // Confirming a blob URL queues no download; instead the browser evaluates the page's
        // blobDownload function with that URL.
        ok(download("blob:https://example.com/3f2a"));
        assertEquals("blobDownload('blob:https://example.com/3f2a');", shadowOf(tab).getLastEvaluatedJavascript());

        // The page's blobDownload reads the blob and starts a download of its data URL.
        ok(download("tapandtrust_download:tapandtrust_download%7Cnotes.txt%7Ctext/plain%7C"
                + "data:text/plain;base64,SGVsbG8gYmxvYg=="));

        // The second callback carries the file name, MIME type and data URL in one
        // tapandtrust_download URL. The browser decodes the data URL itself and saves the result
        // under the given name in Downloads.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        assertEquals("Hello blob", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        NotificationManager notifications = (NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification titled with the file name reports the saved file.
        assertEquals("notes.txt", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        DownloadManager manager = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        // Neither the blob nor the data URL went through the download manager.
        assertEquals(0, shadowOf(manager).getRequestCount());
    }
}
