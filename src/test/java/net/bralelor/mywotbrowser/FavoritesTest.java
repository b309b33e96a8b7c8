/*
 * Checks the favorites screen against the app database. Folders and pages are added through
 * dialogs, listed, opened, moved, renamed, searched and deleted, while the DAO is read directly to
 * confirm what was stored. The screen is reached from the browser's static popup menu. Its dialogs
 * are filled by searching the latest dialog's view tree for a text field, folder spinner or check
 * box. Because loading and saving finish later, tests poll with waitFor until the list or row
 * count reaches the expected state before asserting.
 */
package net.bralelor.mywotbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.favorites.Favorite;
import net.bralelor.mywotbrowser.sqlite.TATFavoriteDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * The story page goes into a folder and the home page stays at the top level.
     */
    private static final String STORY = "https://news.example.org/story", HOME = "https://home.example.org/";

    private WebViewActivity browser;
    private TATFavoriteDAO favorites;
    /**
     * The favorites activity last opened; replaced on each openScreen call.
     */
    private Activity screen;

    @Before
    public void start() throws Exception {
        // The browser is started without reputation lookups; only its menu and current tab are
        // used here.
        browser = Browser.startWithoutReputation().get();
        SQLiteDatabase db = TATSqlite.getInstance(browser, "tap_and_trust", null, 7).open();
        favorites = new TATFavoriteDAO(browser, db);
    }

    private void openScreen() throws Exception {
        // The popup is a static field of the activity, so it must already exist from the started
        // browser; follow returns the activity the click started.
        WebViewActivity.popupWindow.getContentView().findViewById(R.id.menu_favorite).performClick();
        screen = Browser.follow(browser);
    }

    private ListView list() {
        return screen.findViewById(R.id.lv_favorite);
    }

    /** The shown rows, as folder names and page titles. */
    private List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter, so rows out of view count too. A row is a
            // page when its content part is visible, and a folder otherwise.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(row.findViewById(R.id.favorite_content).getVisibility() == View.VISIBLE
                    ? R.id.favorite_title : R.id.favorite_folder_title);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    private View row(String text) {
        ListView list = list();
        // indexOf gives -1 for text that is not listed, so callers must only ask for rows that
        // rows() contains.
        return list.getAdapter().getView(rows().indexOf(text), null, list);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, parent before children, so the first match in layout order is returned, or
        // null if the tree holds none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Fills the dialog that is shown (text, folder, box) and presses OK. */
    private void answer(String text, String folder, boolean tick) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // A null text, null folder or false box leaves that field as the dialog shows it.
        if (text != null) {
            find(root, EditText.class).setText(text);
        }
        if (folder != null) {
            Spinner spinner = find(root, Spinner.class);
            // The folder is picked by its name's position in the spinner's adapter, which is cast
            // to a string adapter.
            spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(folder));
        }
        if (tick) {
            find(root, CheckBox.class).setChecked(true);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Browser.idle();
    }

    private void addFromMenu(String url, String title, String folder) throws Exception {
        Browser.go(browser, url);
        // Saving does not complete inside the click, so the count is taken first and polled until
        // it has grown by exactly one.
        int before = favorites.totalCountByFilter("");
        // The menu's add item opens a dialog for the current page; its title and folder are set,
        // and the box is left alone.
        WebViewActivity.popupWindow.getContentView().findViewById(R.id.nav_favorite).performClick();
        answer(title, folder, false);
        Browser.waitFor(() -> favorites.totalCountByFilter("") == before + 1);
    }

    /** A folder News made on the screen, the story page added into it and the home page at the top. */
    private void addNewsFolderStoryAndHome() throws Exception {
        openScreen();
        screen.findViewById(R.id.add_fav_folder).performClick();
        answer("News", null, false);
        assertEquals("[News]", rows().toString());
        // The screen is closed before the menu adds pages, so the lists seen next come from a
        // freshly opened screen.
        screen.finish();
        addFromMenu(STORY, "Story", "News");
        // The folder name / puts the page at the top level, so the reopened list shows News and
        // Home, with Story inside News.
        addFromMenu(HOME, "Home", "/");
        openScreen();
        Browser.waitFor(() -> rows().size() == 2);
        assertEquals("[News, Home]", rows().toString());
    }

    @Test
    public void addPagesIntoAFolderOpenItGoBackUpAndTapToOpen() throws Exception {
        addNewsFolderStoryAndHome();
        row("News").findViewById(R.id.favorite_container).performClick();
        // Opening the folder replaces the list with its contents.
        Browser.waitFor(() -> rows().toString().equals("[Story]"));

        // Back: inside a folder the screen stays open, and the platform pops the folder page
        // (Robolectric's Activity.onBackPressed only finishes, so the pop is done here).
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!screen.isFinishing());
        screen.getFragmentManager().popBackStackImmediate();
        // After the pop, the top level with News and Home is shown again.
        Browser.waitFor(() -> rows().size() == 2);

        row("Home").findViewById(R.id.favorite_container).performClick();
        Browser.idle();
        assertEquals(HOME, shadowOf(Browser.currentTab(browser)).getLastLoadedUrl());
        // Tapping a page loads it in the browser's current tab and closes the favorites screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void layoutPassesWhileTheNextPageIsOnItsWayAskForItOnce() throws Exception {
        // Forty pages is more than the first load of thirty, so the rest must be fetched when the
        // list reaches its end.
        for (int i = 1; i <= 40; i++) {
            Favorite page = new Favorite();
            page.setUrl("https://site.example.org/page" + i);
            page.setTitle("Page " + i);
            page.setDomain("site.example.org");
            favorites.insertFavorite(page);
        }
        openScreen();
        Browser.waitFor(() -> rows().size() == 30);
        // Selecting row 29, the last of the first thirty, asks for the next batch, and the two
        // layout passes happen while that request is in progress.
        list().setSelection(29);
        Browser.layOut(list());
        Browser.layOut(list());
        Browser.waitFor(() -> rows().size() >= 40);
        Browser.settle();
        // After everything settles the list holds exactly 40, not 50, so the second pass did not
        // fetch the same ten rows again.
        assertEquals(40, rows().size());
    }

    @Test
    public void renameMoveSearchAndDeleteAFolderWithItsEntries() throws Exception {
        addNewsFolderStoryAndHome();
        row("News").findViewById(R.id.favorite_container).performLongClick();
        // A long press on a folder offers only its name, here changing News to World.
        answer("World", null, false);
        assertEquals("[World, Home]", rows().toString());
        row("Home").findViewById(R.id.favorite_container).performLongClick();
        // A long press on a page offers a title and a folder, and moving Home into World leaves
        // World alone at the top.
        answer("Home page", "World", false);
        assertEquals("[World]", rows().toString());
        assertEquals(favorites.getFavoriteyFolderByName("World").getId(),
                favorites.getFavoriteyByURL(HOME).getFolderId());
        assertEquals("Home page", favorites.getFavoriteyByURL(HOME).getTitle());

        // Search, typed quickly and with the keyboard's search key: the list follows the words typed.
        EditText search = screen.findViewById(R.id.searchfield_whitelist);
        // Letters are appended one at a time, so several searches start before the last; after
        // settling, the list must still show the result for the full word.
        for (char c : "story".toCharArray()) {
            search.append(String.valueOf(c));
        }
        // The search finds Story inside the folder, so results are not limited to the top level.
        Browser.waitFor(() -> rows().toString().equals("[Story]"));
        Browser.settle();
        assertEquals("[Story]", rows().toString());
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Browser.waitFor(() -> screen.findViewById(R.id.lv_favorite_container).getVisibility() == View.VISIBLE);
        search.setText("home");
        Browser.waitFor(() -> rows().toString().equals("[Home page]"));
        search.setText("");
        // An empty search brings back the top level.
        Browser.waitFor(() -> rows().toString().equals("[World]"));

        row("World").findViewById(R.id.favorite_container).performLongClick();
        // With the box ticked, deleting the folder also deletes every entry it holds, as the three
        // DAO lookups below show.
        answer(null, null, true);
        assertEquals("[]", rows().toString());
        assertNull(favorites.getFavoriteyFolderByName("World"));
        assertNull(favorites.getFavoriteyByURL(STORY));
        assertNull(favorites.getFavoriteyByURL(HOME));
    }
}
