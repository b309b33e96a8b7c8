/*
 * Tests the rating screen's comment list. RatingScreen opens the screen for a domain, and the
 * comments button asks the ReplacementServer for that domain's scorecard feed. The rows are then
 * read back view by view. A new server is created before each test and closed after it, so a route
 * added in one test never reaches another. The last test runs under the French qualifier to check
 * that a translation goes into the device language and can be reverted.
 */
package net.bralelor.mywotbrowser;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.activities.TATDisplayResultActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rating screen's comments: the scorecard feed of the domain, and translating a comment. */
@RunWith(RobolectricTestRunner.class)
public class RatingScreenCommentsTest {

    /**
     * Created for each test. A test may add routes to it before the browser starts.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Opens a new rating screen on every call and clicks the comments button. It then waits, up to
     * the 10 s of RatingScreen.waitFor, for the list container to show, because the feed arrives
     * asynchronously. The ListView is returned even when the screen ends up showing the no-comment
     * view instead.
     */
    private static ListView showComments(WebViewActivity browser, String domain) throws Exception {
        final TATDisplayResultActivity screen = RatingScreen.open(browser, domain);
        screen.findViewById(R.id.button_show_comment).performClick();
        RatingScreen.waitFor("the comments", () -> screen.findViewById(R.id.rss_list_item_container).getVisibility() == View.VISIBLE);
        return screen.findViewById(R.id.rss_list_item);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void commentsOfTheDomainAreListedAndNoCommentShowsForADomainWithout() throws Exception {
        WebViewActivity browser = RatingScreen.browse(server, "http://example.com/");
        ListView list = showComments(browser, "example.com");
        // The feed served for example.com has three items. The first row is checked field by
        // field, and the second only by author.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("Reliable shop", text(first, R.id.rss_title));
        assertEquals("Delivery was fast and support answered within a day.", text(first, R.id.rss_description));
        assertEquals("alice", text(first, R.id.rss_creator));
        // startsWith leaves room for whatever the row appends after the time, such as a zone.
        assertTrue(text(first, R.id.rss_pubDate).startsWith("Tue, 02 Jan 2024 09:15:00"));
        // Only the scorecard path and the comment fragment are fixed, so the host part of the link
        // is left unchecked.
        assertTrue(text(first, R.id.rss_link).endsWith("/scorecard/example.com#comment-1"));
        assertEquals("bob", text(list.getChildAt(1), R.id.rss_creator));

        // A second screen over the same browser, for a domain whose feed has no items.
        list = showComments(browser, "unknown.com");
        // The no-comment view sits outside the list, so it is found from the list's root view.
        View screen = list.getRootView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_comment).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aCommentWhoseDateIsItsLastElementIsListedWithoutAuthor() throws Exception {
        // Replaces the feed for quiet.example with a single item that has no creator element and
        // whose pubDate comes last.
        server.route("/scorecard/quiet.example/feed", exchange -> ReplacementServer.send(exchange, 200, "text/html",
                "<rss version=\"2.0\"><channel><title>Comments</title><item><title>Short</title>"
                + "<link>http://quiet.example/#comment-1</link><description>Fine.</description>"
                + "<pubDate>Tue, 02 Jan 2024 09:15:00 +0000</pubDate></item></channel></rss>"));
        ListView list = showComments(RatingScreen.browse(server, "http://quiet.example/"), "quiet.example");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Short", text(list.getChildAt(0), R.id.rss_title));
        // The missing creator shows as an empty string, and the row is still listed.
        assertEquals("", text(list.getChildAt(0), R.id.rss_creator));
    }

    @Test
    @Config(qualifiers = "fr")
    public void aCommentIsTranslatedIntoTheUsersLanguageAndBack() throws Exception {
        ListView list = showComments(RatingScreen.browse(server, "http://example.com/"), "example.com");
        // Declared final so the lambda in waitFor can read it.
        final View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        View translate = first.findViewById(R.id.button_translate_comment);

        translate.performClick();
        // The tapped row's button waits for the translation, the other rows' do not.
        assertFalse(translate.isEnabled());
        assertTrue(second.findViewById(R.id.button_translate_comment).isEnabled());
        // The tapped button is enabled again when the translation request ends, so its state is
        // what the test waits on.
        RatingScreen.waitFor("the translation", () -> first.findViewById(R.id.button_translate_comment).isEnabled());

        // Row 0 is fetched from the list again instead of reusing first, because the adapter may
        // have rebuilt its views.
        View row = list.getChildAt(0);
        // Under the fr qualifier the expected text carries the [fr] marker in front of the
        // original description.
        assertEquals("[fr] Delivery was fast and support answered within a day.", text(row, R.id.rss_description_translated));
        assertEquals(View.VISIBLE, row.findViewById(R.id.rss_description_translated).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.rss_description).getVisibility());
        // The translation replaces the original only in the tapped row. Row 1 still shows its own
        // description.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.rss_description).getVisibility());

        row.findViewById(R.id.button_translate_comment).performClick();
        // A second tap reverts to the original. waitFor polls until the original text is visible
        // again and the translated view is hidden.
        RatingScreen.waitFor("the original text", () -> list.getChildAt(0).findViewById(R.id.rss_description).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.rss_description_translated).getVisibility());
    }
}
