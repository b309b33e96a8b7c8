/*
 * Checks that results coming back from other activities reach the page or the address bar. A file
 * chosen for the page goes to the Uri-array callback of onShowFileChooser or to the single-Uri
 * callback of the older openFileChooser. A spoken result fills the address bar and loads. The
 * answer helper takes the next activity started for a result and checks its request code: 101, 1
 * or 100 depending on the path. It then returns RESULT_OK with the given data and idles.
 */
package net.bralelor.mywotbrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import net.bralelor.mywotbrowser.actions.TATWebChromeClient;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A page's file upload, and speech input into the address bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageTools.FileChooserResults.class})
public class UploadAndSpeechTest {

    // The chosen file's content URI, returned as the result intent's data.
    private static final Uri CHOSEN = Uri.parse("content://media/external/file/12");

    // The server is closed once PageTools.open returns, so the tests run on the page already
    // opened.
    private static WebViewActivity open(String url) throws Exception {
        try (ReplacementServer server = new ReplacementServer()) {
            return PageTools.open(server, url);
        }
    }

    /** The picker (or the recognizer) answers the request the browser started. */
    private static void answer(WebViewActivity browser, int requestCode, Intent data) {
        // Taking the request removes it from the shadow's queue, and a wrong request code fails
        // the test before any result is sent.
        ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // The result is sent for the original request intent, so it reaches the activity under the
        // code the browser chose.
        shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK, data);
        Browser.idle();
    }

    @Test
    public void fileChosenForThePageReachesItsCallback() throws Exception {
        WebViewActivity browser = open("https://example.com/upload");
        WebView tab = Browser.currentTab(browser);
        final List<Uri[]> received = new ArrayList<>();
        // The parameters describe a single image pick that needs no capture.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };

        // The test calls the tab's chrome client directly, as a page's file input would do.
        shadowOf(tab).getWebChromeClient().onShowFileChooser(tab, new ValueCallback<Uri[]>() {
            @Override public void onReceiveValue(Uri[] value) { received.add(value); }
        }, params);
        answer(browser, 101, new Intent().setData(CHOSEN));

        // The callback must run exactly once, with an array that holds only the chosen URI.
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{CHOSEN}, received.get(0));
    }

    @Test
    public void fileChosenForAnOlderPageCallReachesItsCallback() throws Exception {
        WebViewActivity browser = open("https://example.com/upload");
        WebView tab = Browser.currentTab(browser);
        final List<Uri> received = new ArrayList<>();

        ((TATWebChromeClient) shadowOf(tab).getWebChromeClient()).openFileChooser(new ValueCallback<Uri>() {
            @Override public void onReceiveValue(Uri value) { received.add(value); }
        }, "", "");
        // The older callback path uses request code 1 and passes back a single Uri rather than an
        // array.
        answer(browser, 1, new Intent().setData(CHOSEN));

        // Exactly one value is received, and it is the chosen URI.
        assertEquals(Arrays.asList(CHOSEN), received);
    }

    @Test
    public void spokenTextGoesToTheAddressBarAndLoads() throws Exception {
        WebViewActivity browser = open(null);
        TextView search = browser.findViewById(R.id.searchfield);
        assertEquals("", search.getText().toString());

        // A tap on the microphone at the empty address bar's right end.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getRight() - 2, 5, 0);
        // Only an ACTION_UP event is sent, with coordinates taken from the field's right edge.
        search.dispatchTouchEvent(tap);
        // The recognizer gives two candidates, and the browser takes the first, "wikipedia.org".
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("wikipedia.org", "wikipedia or")));
        // Peeking leaves the request in the queue, so answer can still take it and check code 100.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(browser).peekNextStartedActivityForResult().intent.getAction());
        answer(browser, 100, spoken);

        assertEquals("wikipedia.org", search.getText().toString());
        assertEquals("http://wikipedia.org", shadowOf(Browser.currentTab(browser)).getLastLoadedUrl());
    }
}
