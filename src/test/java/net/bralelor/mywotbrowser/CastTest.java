/*
 * Drives one browser page against a local replacement server to check casting. The cast button
 * stays hidden until the page loads a real video. A click then starts a session on an added route
 * and loads that video with the tags the media framework reports. Shared state is reset first, and
 * the tags must be registered before the click, because the click is what reads them and builds
 * the loaded media.
 */
package net.bralelor.mywotbrowser;

import android.media.MediaMetadataRetriever;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATHpHostsDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;


import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Casting a page's video to a cast device (the stand-in framework plays the device). */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    @Test
    public void pageVideoIsDetectedAndLoadedOnTheStartedSession() throws Exception {
        // Clears browser state kept in static fields, so an earlier test in the same process
        // cannot leak into this one.
        Browser.resetStatics();
        // Tracker blocking off (a list is stored, so none is fetched): videos are found all the same.
        PageTools.prefs().edit().putBoolean("sp_tracking", false).commit();
        // Storing a one-entry host list in the app database makes the tracker list count as
        // present, so opening the page starts no list download.
        new TATHpHostsDAO(RuntimeEnvironment.getApplication(), TATSqlite.getInstance(
                RuntimeEnvironment.getApplication(), "tap_and_trust", null, 7).open())
                .insertDomains("[\"ads.example\"]", 1);
        try (ReplacementServer server = new ReplacementServer()) {
            WebViewActivity browser = PageTools.open(server, "https://example.com/films");
            View castButton = browser.findViewById(R.id.media_route_button);
            assertEquals(View.GONE, castButton.getVisibility());
            MediaRouter.getInstance(browser).addRoute("Living room TV");

            WebView tab = Browser.currentTab(browser);
            // A video the site no longer has: its text answer spells the header "Content-type".
            Browser.requestResource(tab, server.baseUrl() + "/video/gone.mp4");
            Browser.idle();
            // Still hidden even now that a route exists, because the only resource so far answered
            // with text rather than video.
            assertEquals(View.GONE, castButton.getVisibility());
            String video = server.baseUrl() + "/video/harbour.mp4";
            // A resource that answers as a video is what makes the button show.
            Browser.requestResource(tab, video);
            Browser.idle();
            assertEquals(View.VISIBLE, castButton.getVisibility());

            // The media framework reads the file's tags.
            ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_TITLE, "Harbour at dawn");
            // The duration tag is a string of milliseconds, and the check below expects 4000 to
            // arrive unchanged as the stream duration.
            ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
            SessionManager sessions = CastContext.getSharedInstance(browser).getSessionManager();
            castButton.performClick();

            // The session started by the click holds the loaded media: its id is the video URL
            // itself, with type video/mp4 and a buffered stream.
            MediaInfo loaded = sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
            assertEquals(video, loaded.getContentId());
            assertEquals("video/mp4", loaded.getContentType());
            assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, loaded.getStreamType());
            assertEquals(4000, loaded.getStreamDuration());
            assertEquals("Harbour at dawn", loaded.getMetadata().getString(MediaMetadata.KEY_TITLE));
        }
    }
}
