package net.bralelor.mywotbrowser;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Downloads a page starts: the engine calls the tab's DownloadListener and the user says OK. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private WebViewActivity browser;
    private WebView tab;

    @Before
    public void setUp() throws Exception {
        try (ReplacementServer server = new ReplacementServer()) {
            browser = PageTools.open(server, "https://example.com/files");
        }
        tab = Browser.currentTab(browser);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The engine reports a download; returns the dialog that asks about it. */
    private AlertDialog download(String url) {
        DownloadListener listener = shadowOf(tab).getDownloadListener();
        listener.onDownloadStart(url, "agent", null, "application/octet-stream", 12);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Browser.idle();
    }

    @Test
    public void httpLinkGoesToDownloadManager() {
        AlertDialog dialog = download("https://files.example/docs/report.pdf");
        assertEquals("Download report.pdf", shadowOf(dialog).getMessage().toString());
        ok(dialog);

        DownloadManager manager = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse("https://files.example/docs/report.pdf"), shadowOf(request).getUri());
        assertEquals("report.pdf", shadowOf(request).getDestination().getLastPathSegment());
    }

    @Test
    public void blobLinkIsFetchedByThePageAndItsDataUrlSaved() throws Exception {
        ok(download("blob:https://example.com/3f2a"));
        assertEquals("blobDownload('blob:https://example.com/3f2a');", shadowOf(tab).getLastEvaluatedJavascript());

        // The page's blobDownload reads the blob and starts a download of its data URL.
        ok(download("tapandtrust_download:tapandtrust_download%7Cnotes.txt%7Ctext/plain%7C"
                + "data:text/plain;base64,SGVsbG8gYmxvYg=="));

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        assertEquals("Hello blob", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        NotificationManager notifications = (NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("notes.txt", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        DownloadManager manager = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(manager).getRequestCount());
    }
}
