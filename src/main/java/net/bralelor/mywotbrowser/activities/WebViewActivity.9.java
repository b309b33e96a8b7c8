package net.bralelor.mywotbrowser.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.webkit.URLUtil;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.interfaces.OnHistoryQuerySearchInterface;
import net.bralelor.mywotbrowser.sqlite.TATFavoriteDAO;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;
import net.bralelor.mywotbrowser.utils.TATTools;

@SuppressLint("UseSparseArrays")
public class WebViewActivity extends AppCompatActivity implements OnFavoriteInterface, OnHistoryQuerySearchInterface {
    public static String path;
    /**
     * Shared by every instance. Keys are upper-case engine names and values are search URL
     * prefixes, as read by getUrlToLoad and transformUrl.
     */
    public static final Map<String, String> searchEngines = new HashMap<String, String>();

    private CastSession mCastSession;
    private MediaRouteButton mMediaRouteButton;
    /**
     * Static cast state is set elsewhere and read when a cast session starts. A failed start or
     * resume clears both castURL and somethingToCast.
     */
    public static String castURL = null;
    public static boolean somethingToCast = false;
    public SessionManager mSessionManager;

    public static String url_start_page;
    private Activity activity;

    private static void notify_refresh_finished(Activity activity, String filename, String mimeType) {
        File file = new File(Environment.getExternalStorageDirectory() + "/Download//" + filename);
        //create a notification when finished.
        int notificationIdTmp = new Random().nextInt(10000);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        final Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + file.getAbsolutePath());
        intent.setDataAndType(uri, mimeType);
        // FLAG_ONE_SHOT makes the intent usable only once, so a second tap on the same
        // notification does nothing.
        PendingIntent pIntentDownload = PendingIntent.getActivity(activity, notificationIdTmp, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity).setSmallIcon(R.drawable.ic_action_download).setTicker("Download from Tap&Trust").setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentIntent(pIntentDownload).setContentText("Download from Tap&Trust").setContentTitle(filename);
        notificationManager.notify(notificationIdTmp, notificationBuilder.build());
    }

    /**
     * hexaColor is the id of a string resource holding a color such as "#FF0000". Color.parseColor
     * throws IllegalArgumentException if the string is in any other format.
     */
    public static Drawable changeDrawableColor(Activity activity, int drawable, int hexaColor) {
        int color = Color.parseColor(activity.getString(hexaColor));
        Drawable mDrawable = ContextCompat.getDrawable(activity, drawable);
        mDrawable.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
        return mDrawable;
    }

    private void cleanFavicons() {
        SQLiteDatabase db = TATSqlite.getInstance(this.getApplicationContext(), "tap_and_trust", null, 7).open();
        TATHistoryDAO historyDao = new TATHistoryDAO(this.activity, db);
        ArrayList<String> listOfDomainHistory = historyDao.getUniqDomains();

        TATFavoriteDAO favoriteDao = new TATFavoriteDAO(this.activity, db);
        ArrayList<String> listOfDomainFavorite = favoriteDao.getUniqDomains();

        List<String> listDomainUnion = null;
        // Either DAO list may be null. A null list is left out of the union, and only when both
        // are null does the method return without deleting. An empty but non-null union removes
        // every favicon file.
        if (listOfDomainHistory != null && listOfDomainFavorite != null) {
            listDomainUnion = TATTools.union(listOfDomainFavorite, listOfDomainHistory);
        } else if (listOfDomainHistory != null) {
            listDomainUnion = listOfDomainHistory;
        } else if (listOfDomainFavorite == null) {
            //if union list equal null, we do not delete anything.
            return;
        } else {
            listDomainUnion = listOfDomainFavorite;
        }
        File folder = new File(this.path);
        // A folder that does not exist or cannot be listed yields null here, so nothing is
        // deleted.
        if (folder.listFiles() != null) {
            File[] listOfFiles = folder.listFiles();
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isFile()) {
                    String fileName = listOfFiles[i].getName();
                    if (fileName.startsWith("favicon_")) {
                        // extract the domain between the "favicon_" prefix and the four-character extension
                        String domainFile = fileName.substring(8, fileName.length() - 4);
                        if (!listDomainUnion.contains(domainFile)) {
                            listOfFiles[i].delete();
                        }
                    }
                }
            }
        }
    }

    private void cleanScreenshots() {
        SQLiteDatabase db = TATSqlite.getInstance(this.getApplicationContext(), "tap_and_trust", null, 7).open();
        TATTabsDAO tabsDao = new TATTabsDAO(this.activity, db);
        List<Integer> listOfTabsDB = tabsDao.getUniqDomains();
        File folder = new File(this.path);
        if (folder.listFiles() != null) {
            File[] listOfFiles = folder.listFiles();
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isFile()) {
                    String fileName = listOfFiles[i].getName();
                    if (fileName.startsWith("tabs_")) {
                        // extract the tab id between the "tabs_" prefix and the four-character extension
                        String domainFile = fileName.substring(5, fileName.length() - 4);

                        // A null tab list keeps every screenshot. An empty list removes every file
                        // starting with "tabs_".
                        if (listOfTabsDB != null && !listOfTabsDB.contains(Integer.valueOf(domainFile))) {
                            listOfFiles[i].delete();
                        }
                    }
                }
            }
        }
    }

    public static String getUrlToLoad(Activity activity) {
        SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", 0);
        String urlToload = sharedpreferences.getString("sp_start_page", "");
        boolean searchEngineDefaultP = sharedpreferences.getBoolean("sp_search_engine_default", false);
        // When the search engine is chosen as the start page, it replaces any stored start page.
        if (searchEngineDefaultP) {
            String userSearchEngine = sharedpreferences.getString("sp_search_engine", "GOOGLE");
            urlToload = searchEngines.get(userSearchEngine.toUpperCase());
        }

        // An empty start page falls back to the static url_start_page.
        if (!urlToload.equals("")) {
            Uri uri = Uri.parse(urlToload);
            urlToload = uri.toString();
        } else {
            urlToload = WebViewActivity.url_start_page;
        }
        return urlToload;
    }

    interface SearchRequestedCallback {
        void onSearchRequested();
    }

    private class SessionManagerListenerImpl implements SessionManagerListener {
        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            // The session is read again here because this callback is the first point where the
            // new cast session is current.
            mCastSession = mSessionManager.getCurrentCastSession();
            mSessionManager.addSessionManagerListener(this);
            // -1 is kept as the stream duration when no DURATION is known. A DURATION value must
            // be a decimal long, or parseLong throws.
            long streamduration = -1;
            MediaMetadata metaData = null;
            if (WebViewActivity.somethingToCast && WebViewActivity.castURL != null) {
                Map<String, String> infoToCast = TATTools.getMediaInfo(WebViewActivity.this.activity, WebViewActivity.castURL);
                metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

                if (infoToCast != null) {
                    if (infoToCast.get("TITLE") != null) {
                        metaData.putString(MediaMetadata.KEY_TITLE, infoToCast.get("TITLE"));
                    }
                    if (infoToCast.get("ARTIST") != null) {
                        metaData.putString(MediaMetadata.KEY_ARTIST, infoToCast.get("ARTIST"));
                    }
                    if (infoToCast.get("DURATION") != null) {
                        streamduration = Long.parseLong(infoToCast.get("DURATION"));
                    }
                }
            }
            // only mp4 and m3u8 streams are sent to the receiver
            if (WebViewActivity.castURL != null && WebViewActivity.somethingToCast && (WebViewActivity.castURL.contains(".mp4?") || WebViewActivity.castURL.endsWith(".mp4"))) {
                MediaInfo mediaInfo = new MediaInfo.Builder(WebViewActivity.castURL)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(metaData)
                        .setStreamDuration(streamduration)
                        .setContentType("videos/mp4")
                        .build();
                if (mCastSession != null) {
                    RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                    // Playback starts at once (autoplay true) from position 0.
                    remoteMediaClient.load(mediaInfo, true, 0);
                }
            } else if (WebViewActivity.castURL != null && WebViewActivity.somethingToCast && (WebViewActivity.castURL.contains(".m3u8?") || WebViewActivity.castURL.endsWith(".m3u8"))) {
                MediaInfo mediaInfo = new MediaInfo.Builder(WebViewActivity.castURL)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(metaData)
                        .setStreamDuration(streamduration)
                        .setContentType("application/vnd.apple.mpegurl").build();
                if (mCastSession != null) {
                    RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                    remoteMediaClient.load(mediaInfo, true, 0);
                }
            }
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            WebViewActivity.castURL = null;
            WebViewActivity.somethingToCast = false;
            // Hides the route button so the user is not offered a cast that just failed.
            WebViewActivity.this.mMediaRouteButton.setVisibility(View.GONE);
        }

        @Override
        public void onSessionEnded(Session session, int error) {
        }


        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
            WebViewActivity.castURL = null;
            WebViewActivity.somethingToCast = false;
            WebViewActivity.this.mMediaRouteButton.setVisibility(View.GONE);
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
        }
    }

    /**
     * These are local broadcasts, seen only by receivers registered with LocalBroadcastManager in
     * this process. The extra keys must match what those receivers read.
     */
    public static void sendResult(Activity activity, String intentName, int action, String value, long webviewId) {
        Intent intent = new Intent(intentName);
        intent.putExtra("action", action);
        intent.putExtra("value", value);
        intent.putExtra("webviewId", webviewId);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * This overload sends no "value" or "webviewId" extras, so receivers reading them get their
     * default values.
     */
    public static void sendResult(Activity activity, String intentName, int action) {
        Intent intent = new Intent(intentName);
        intent.putExtra("action", action);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public static void createWebView(Activity activity, boolean isPrivate, boolean redirect, long tabId, String url) {
        Intent intent = new Intent("CREATE_WEBVIEW");
        intent.putExtra("isPrivate", isPrivate);
        intent.putExtra("redirect", redirect);
        intent.putExtra("tabId", tabId);
        intent.putExtra("url", url);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public static void changeWebView(Activity activity, long currentWebview, long targetedWebview, boolean deletePreviousTab) {
        Intent intent = new Intent("CHANGE_WEBVIEW");
        intent.putExtra("currentWebview", currentWebview);
        intent.putExtra("targetedWebview", targetedWebview);
        intent.putExtra("deletePreviousTab", deletePreviousTab);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public static void changeWOTIcon(Activity activity, String url) {
        Intent intent = new Intent("CHANGE_WOT_ICON");
        intent.putExtra("url", url);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public static String transformUrl(Activity activity, String url) {
        String transformedURL = url.trim();
        if (!URLUtil.isValidUrl(transformedURL)) {
            // if it looks like a host name, we add http; otherwise we search for it
            String regex = "^(([a-zA-Z]{1})|([a-zA-Z]{1}[a-zA-Z]{1})|([a-zA-Z]{1}[0-9]{1})|([0-9]{1}[a-zA-Z]{1})|([a-zA-Z0-9][a-zA-Z0-9-_]{1,61}[a-zA-Z0-9]))\\.([a-zA-Z]{2,6}|[a-zA-Z0-9-]{2,30}\\.[a-zA-Z]{2,3})$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(transformedURL);
            Boolean url_matches = false;
            if (matcher.matches()) {
                url_matches = true;
            }
            if (url_matches) {
                transformedURL = "http://" + transformedURL;
            } else {
                // The stored engine name is upper-cased before the lookup, so "google" and
                // "GOOGLE" select the same entry in searchEngines.
                String userSearchEngine = activity.getSharedPreferences("WOT_BROWSER_PREF", 0).getString("sp_search_engine", "GOOGLE");
                try {
                    // The engine value is a URL prefix with the encoded query appended. URLEncoder
                    // turns spaces into '+', so "foo bar" ends in "foo+bar".
                    transformedURL = searchEngines.get(userSearchEngine.toUpperCase()) + URLEncoder.encode(transformedURL, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    //in practice, utf-8 is always supported.
                    transformedURL = String.format(searchEngines.get(userSearchEngine.toUpperCase()), Uri.encode(transformedURL));
                    e.printStackTrace();
                }
            }
        }
        return transformedURL;
    }

    private static class MediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            // Any changed route with a name marks content as castable. This is a static flag
            // shared by all instances.
            somethingToCast = route.getName() != null;

        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRoutePresentationDisplayChanged(router, route);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteVolumeChanged(router, route);
        }
    }
}
