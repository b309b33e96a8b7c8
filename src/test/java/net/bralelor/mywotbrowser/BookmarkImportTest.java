/*
 * Checks that bookmark import fills the favourites database, starting from three points: a file
 * opened from another app as a VIEW intent, the favourites screen's file picker, and a generated
 * long file. The first two end in assertImported. It waits for the import screen's list, then
 * walks the stored folders recursively through tree and compares the result with TREE. It also
 * reads back the saved favicon PNGs. The long-file test runs the import on threads with a small
 * stack and only counts top-level rows.
 */
package net.bralelor.mywotbrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATFavorite;
import net.bralelor.mywotbrowser.sqlite.TATFavoriteDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Imports src/test/resources/bookmarks.html: a toolbar folder (not stored: its entries go to the
 * top), nested folders, an empty folder, links after folders, and icons for two links.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkImportTest {

    /**
     * Expected result of tree(favorites, 0): a folder is its name followed by its children in
     * braces, and a link is its title. The five top-level entries match the row count that
     * assertImported waits for.
     */
    private static final String TREE = "{Empty{}, Other bookmarks{Bookmark article, Recipes}, "
            + "Work{Projects{CI, Git}, Mail}, News, Wikipedia}";

    private static File bookmarks() throws Exception {
        // The fixture is a file on the test classpath; the File lets one test copy it and the
        // others open it as a stream.
        return new File(BookmarkImportTest.class.getResource("/bookmarks.html").toURI());
    }

    /** The favourites stored in the folder and below, in the Favourites screen's order. */
    private static String tree(TATFavoriteDAO favorites, int folder) {
        // At most 100 rows are read from offset 0, which is enough for this fixture. A folder's
        // name comes from its domain field, and its children come from a recursive call on its id.
        // A null result gives {}.
        ArrayList<TATFavorite> rows = favorites.getWOTFavoriteByIndex(folder, 0, 100);
        StringBuilder tree = new StringBuilder("{");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            TATFavorite row = rows.get(i);
            tree.append(i > 0 ? ", " : "")
                    .append(row.getIsFolder() == 1 ? row.getDomain() + tree(favorites, row.getId()) : row.getTitle());
        }
        return tree.append("}").toString();
    }

    /** Waits for the import screen to show the favourites, then checks them, the tree and the icons. */
    private static void assertImported(Activity screen) throws Exception {
        Browser.waitFor(() -> {
            ListView list = screen.findViewById(R.id.lv_favorite);
            // Five rows is the top level of TREE. The condition also waits for the list itself,
            // because the import screen fills it only when the import is done.
            return list != null && list.getAdapter().getCount() == 5;
        });
        ListView list = screen.findViewById(R.id.lv_favorite);
        // The first row is drawn through the adapter to check that a folder row shows its name in
        // the folder title view.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Empty", ((TextView) first.findViewById(R.id.favorite_folder_title)).getText().toString());

        TATFavoriteDAO favorites =
                new TATFavoriteDAO(screen, TATSqlite.getInstance(screen, "tap_and_trust", null, 7).open());
        assertEquals(TREE, tree(favorites, 0));

        // The colour at pixel (8, 8) tells the two fixture icons apart, so each icon is shown to
        // be saved under its own link's domain.
        assertEquals(Color.rgb(200, 30, 30), icon("www.wikipedia.org").getPixel(8, 8));
        assertEquals(Color.rgb(30, 30, 200), icon("ci.example.com").getPixel(8, 8));
    }

    private static Bitmap icon(String domain) throws Exception {
        // Icons are read back from files named favicon_ plus the domain plus .png under
        // WebViewActivity.path.
        byte[] png = Files.readAllBytes(new File(WebViewActivity.path + "favicon_" + domain + ".png").toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void aBookmarksFileOpenedFromAnotherAppIsImportedAsTheSameTree() throws Exception {
        // The activity is built here with its own intent instead of through
        // startWithoutReputation, so statics are reset and reputation lookup is switched off by
        // hand.
        Browser.resetStatics();
        RuntimeEnvironment.getApplication().getSharedPreferences("WOT_BROWSER_PREF", 0).edit()
                .putBoolean("sp_disable_wot", true).commit();
        // A file name with a space: the URI holds it as %20.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my bookmarks.html");
        Files.copy(bookmarks().toPath(), file.toPath());
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/html");
        // Resolving through the package manager checks that the manifest accepts a VIEW of a
        // text/html file URI. The explicit class then launches the activity that was found.
        ResolveInfo browser = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0);
        open.setClassName(browser.activityInfo.packageName, browser.activityInfo.name);

        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, open).setup();
        // Lets work posted during startup run before the started screen is looked up.
        Browser.idle();
        assertImported(Browser.follow(controller.get()));
        // The same file again: the existing folders take their entries, nothing is doubled.
        controller.newIntent(open);
        assertImported(Browser.follow(controller.get()));
    }

    @Test
    public void theFilePickerOfTheFavouritesScreenImportsTheChosenFile() throws Exception {
        WebViewActivity browser = Browser.startWithoutReputation().get();
        // popupWindow is a static of WebViewActivity, so the menu of the browser just started is
        // reached through the class.
        WebViewActivity.popupWindow.getContentView().findViewById(R.id.menu_favorite).performClick();
        Activity screen = Browser.follow(browser);

        screen.findViewById(R.id.import_fav).performClick();
        // No picker runs here; the test checks the request the screen sent and then answers it
        // itself.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("text/html", pick.getType());
        // The picker hands back a document of a provider.
        Uri chosen = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // The content resolver now serves the fixture for the chosen URI, as a documents provider
        // would.
        shadowOf(screen.getContentResolver()).registerInputStream(chosen, new FileInputStream(bookmarks()));
        // receiveResult calls the screen's onActivityResult with the chosen URI, which is expected
        // to start the import screen followed below.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));

        assertImported(Browser.follow(screen));
    }

    @Test
    public void aLongListOfLinksWithoutToolbarFolderOrDescriptionsIsImportedWhole() throws Exception {
        // Tasks run on threads with a small stack, which one stack frame per link overflows.
        int links = 4000;
        // The threads are kept so that the test can join them before counting.
        final List<Thread> workers = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(job -> {
            // Each task thread gets a 256 * 1024 byte stack. With 4000 links, an import that
            // recursed once per link would overflow it, so a full count shows that the import does
            // not recurse that way.
            Thread worker = new Thread(null, job, "task", 256 * 1024);
            workers.add(worker);
            worker.start();
        });
        // A minimal Netscape bookmark file: every link at the top level, with no folders and no DD
        // descriptions. It is closed by the </DL> appended when the stream is registered.
        StringBuilder html = new StringBuilder("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<H1>Bookmarks</H1>\n<DL><p>\n");
        for (int i = 0; i < links; i++) {
            html.append("<DT><A HREF=\"https://site").append(i).append(".example/\">Site ").append(i).append("</A>\n");
        }
        WebViewActivity browser = Browser.startWithoutReputation().get();
        WebViewActivity.popupWindow.getContentView().findViewById(R.id.menu_favorite).performClick();
        Activity screen = Browser.follow(browser);
        screen.findViewById(R.id.import_fav).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        Uri chosen = Uri.parse("content://com.android.providers.downloads.documents/document/8");
        shadowOf(screen.getContentResolver()).registerInputStream(chosen,
                new ByteArrayInputStream(html.append("</DL><p>\n").toString().getBytes(StandardCharsets.UTF_8)));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        Activity importing = Browser.follow(screen);

        // Each worker is joined for up to 60 s so that the database is complete before counting. A
        // thread that failed has also ended by then and would leave rows missing.
        for (int i = 0; i < workers.size(); i++) {
            workers.get(i).join(60000);
        }
        Browser.idle();
        TATFavoriteDAO favorites =
                new TATFavoriteDAO(importing, TATSqlite.getInstance(importing, "tap_and_trust", null, 7).open());
        // Every one of the 4000 links must be stored at the top level, index 0.
        assertEquals(links, favorites.totalCountByIndex(0));
    }
}
