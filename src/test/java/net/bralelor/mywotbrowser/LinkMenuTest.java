package net.bralelor.mywotbrowser;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu of a long-pressed link or image in the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkMenuTest {

    private static final String LINK = "https://news.example/story?id=7";

    private WebViewActivity browser;
    private WebView tab;

    @Before
    public void setUp() throws Exception {
        try (ReplacementServer server = new ReplacementServer()) {
            browser = PageTools.open(server, "https://example.com/links");
        }
        tab = Browser.currentTab(browser);
    }

    /**
     * Long-presses what the engine reports under the finger (the engine hands the press to the
     * view's long-click listener), opens the context menu and picks the item with that text.
     */
    private void pick(int type, String extra, int item) {
        shadowOf(tab).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        shadowOf(tab).getOnLongClickListener().onLongClick(tab);
        assertTrue(tab.showContextMenu());
        Browser.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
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
        assertEquals("2", ((TextView) browser.findViewById(R.id.tab_counter)).getText().toString());
    }

    @Test
    public void linkOpensInPrivateTab() {
        pick(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK, R.string.context_menu_new_tab_private);
        TATWebView privateTab = (TATWebView) Browser.currentTab(browser);
        assertTrue(privateTab.isPrivate());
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
    public void dataImageIsDownloaded() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String src = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);

        pick(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, src, R.string.context_menu_download_image);

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("picture_\\d{8}_\\d{6}\\.jpg"));
        Bitmap stored = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(8, stored.getWidth());
        assertEquals(6, stored.getHeight());
    }
}
