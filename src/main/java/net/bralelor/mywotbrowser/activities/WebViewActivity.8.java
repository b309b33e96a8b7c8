package net.bralelor.mywotbrowser.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.fragment.StartRSSContentFragment;
import net.bralelor.mywotbrowser.fragment.StartRSSFragment;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.interfaces.OnHistoryQuerySearchInterface;
import net.bralelor.mywotbrowser.mywot.StartPagerAdapter;
import net.bralelor.mywotbrowser.sqlite.TATRSS;
import net.bralelor.mywotbrowser.sqlite.TATRSSDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;
import net.bralelor.mywotbrowser.utils.TATTools;

@SuppressLint("UseSparseArrays")
@SuppressWarnings("deprecation")
public class WebViewActivity extends AppCompatActivity implements OnFavoriteInterface, OnHistoryQuerySearchInterface {

    /**
     * Static fields are shared by every instance of this activity and outlive its recreation
     * within the process.
     */
    public static long currentTabsId = -1;
    public static boolean anonymous_mod = false;
    private Activity activity;
    private ObservableWebView targetedwebview;
    private FrameLayout webiew_container;
    private RelativeLayout tabs_layout;


    private ViewPager viewPager;
    private LinearLayout tabs_classic_container_linear;

    private RelativeLayout option, whole_webview_container;


    StartPagerAdapter startPagerAdapter;
    private List<Fragment> listFragment;
    public static boolean homeMode = false;
    public static boolean newRSSFeed = false;

    private LinearLayout top_icon, back_browsing, icons_container;
    private EditText find_text;

    private LinearLayout bar_container;

    public static String userAppTheme;
    private ImageView exit_spy;
    private TextView tab_counter;
    private int RSSid;
    private String RSStag;

    private AutoCompleteTextView search;

    public static boolean chromecastEnabled;
    private CastSession mCastSession;
    public SessionManager mSessionManager;
    public final SessionManagerListener mSessionManagerListener = new SessionManagerListenerImpl();

    public void changeLayout(boolean anonymous) {
        // Every call site opens "tap_and_trust" with schema version 7, and they have to agree.
        SQLiteDatabase database = TATSqlite.getInstance(activity, "tap_and_trust", null, 7).open();

        if (anonymous) {
            anonymous_mod = true;
            option.setVisibility(View.GONE); // hide menu option icon
            exit_spy.setVisibility(View.VISIBLE); // show exit spy
        } else {  // show tabs icons
            anonymous_mod = false;
            showTabIcon();
            option.setVisibility(View.VISIBLE); // show menu option icon
            exit_spy.setVisibility(View.GONE); // hide exit spy
        }
        // Runs after the mode flag is set, so the icons reflect the new mode.
        redrawTopIcon();

        // refresh tabs mini-image
        int count = new TATTabsDAO(activity, database).countTabs();
        tab_counter.setText(String.valueOf(count));
    }


    @Override
    public void onPause() {
        targetedwebview.onPause();

        super.onPause();

        // The listener removed here is added again in onResume, and the session is re-read there.
        if (chromecastEnabled && mSessionManager != null) {
            mSessionManager.removeSessionManagerListener(mSessionManagerListener);
            mCastSession = null;
        }
        hideKeyboardForFocusedView(activity, search);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView state goes into a separate Bundle that is stored in the tab row under
        // currentTabsId, not into outState. The tab is restored from the database, not from the
        // system-saved state.
        Bundle outstate = new Bundle(ClassLoader.getSystemClassLoader());
        targetedwebview.saveState(outstate);
        // save current tab
        SQLiteDatabase database = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, 7).open();
        new TATTabsDAO(getApplicationContext(), database).updateTabs(currentTabsId, outstate, targetedwebview.getTitle(), targetedwebview.getUrl());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hpHostsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myWOTDisplayResultReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clearDataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(createWebviewReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeWebviewReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeWOTIcon);

        // save current tab
        SQLiteDatabase database = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, 7).open();
        Bundle outstate = new Bundle(ClassLoader.getSystemClassLoader());
        targetedwebview.saveState(outstate);
        new TATTabsDAO(getApplicationContext(), database).updateTabs(currentTabsId, outstate, targetedwebview.getTitle(), targetedwebview.getUrl());

        // remove all anonymous tab inside db
        new TATTabsDAO(activity, database).removeAllAnonymousTab();
        // remove all webview inside webiew_container
        webiew_container.removeAllViews();

        ObservableWebView mWebView;
        // for loop object on webview_container
        for (int i = 0; i < webiew_container.getChildCount(); i++) {

            mWebView = (ObservableWebView) webiew_container.getChildAt(i);
            if (mWebView != null) {
                mWebView.destroy();
            }
        }   }

    @Override
    public void onResume() {
        targetedwebview.onResume();

        // refresh tabs mini-image
        SQLiteDatabase database = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, 7).open();
        int count = new TATTabsDAO(activity, database).countTabs();
        tab_counter.setText(String.valueOf(count));

        // refresh bar theme
        if (!anonymous_mod) {
            // Only "LIGHT" and "DARK" change the bar; any other value keeps the current
            // background. Anonymous mode always uses the private style.
            if (userAppTheme.equals("LIGHT")) {
                bar_container.setBackgroundResource(R.drawable.shape_action_bar);
            } else if (userAppTheme.equals("DARK")) {
                bar_container.setBackgroundResource(R.drawable.shape_action_bar_dark);
            }
        } else {
            bar_container.setBackgroundResource(R.drawable.shape_action_bar_private);
        }

        redrawTopIcon();

        // refresh chromecast state
        if (chromecastEnabled) {
            // Any failure, including a null session manager, leaves casting unset without stopping
            // the resume.
            try {
                mCastSession = mSessionManager.getCurrentCastSession();
                mSessionManager.addSessionManagerListener(mSessionManagerListener);
            } catch (Exception ignore) {
            }
        }

        hideKeyboardForFocusedView(activity, search);

        targetedwebview.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // RSS feed display after choice by users
        Bundle extras = intent.getExtras();
        String RSSUrl;
        if (extras != null) {
            RSSUrl = extras.getString("RSS_URL");
            // getInt returns 0 when "rssId" is absent. refreshPager only treats an id above 0 as
            // set, and a missing "rssTag" leaves RSStag null.
            RSSid = extras.getInt("rssId");
            RSStag = extras.getString("rssTag");

            if (RSSUrl != null) {
                /*
                 * Check if this RSS url already exist on db
                 */
                SQLiteDatabase db = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, 7).open();
                try {
                    String RSSDomain = TATTools.getDomainName(RSSUrl);
                    TATRSS existingRss = new TATRSSDAO(getApplicationContext(), db).getByURL(RSSUrl);

                    /**
                     * Add RSS url
                     */
                    if (existingRss == null) {
                        TATRSS newRss = new TATRSS();
                        newRss.setDomain(RSSDomain);
                        if (RSSDomain.startsWith("www.")) {
                            RSSDomain = RSSDomain.replace("www.", "");
                        }
                        RSStag = RSSDomain;
                        newRss.setTag(RSStag);
                        newRss.setCount(0);
                        newRss.setTitle(RSSUrl);
                        newRss.setUrl(RSSUrl);
                        // The row id returned by insertRSS is narrowed to int so it can go into
                        // the "rssId" extra and the fragment arguments.
                        RSSid = (int) new TATRSSDAO(getApplicationContext(), db).insertRSS(newRss);
                        newRSSFeed = true;
                    } else {
                        /**
                         * Display RSS content
                         */
                        RSSid = existingRss.getId();
                        RSStag = existingRss.getTag();
                    }
                    // A new or existing feed both switch to the home pager. On URISyntaxException
                    // this is skipped, but refreshPager below still runs with the extras already
                    // read.
                    homeMode = true;
                    switchHome();
                } catch (URISyntaxException e) {
                    // Nothing to do
                }
            }

            // Refresh listFragment
            refreshPager();
        }

        // Intent goal was to open http/https links
        String intent_url = intent.getDataString();
        if (intent_url != null && (intent.getScheme().equals("http") || intent.getScheme().equals("https")))
            targetedwebview.loadUrl(intent_url);
        else if (intent_url != null && intent.getScheme().equals("file")) {

            Intent intent1 = new Intent(getApplicationContext(), TATFragmentActivity.class);
            Bundle b = new Bundle();
            b.putString("fragment_tag", "FAVORITE_IMPORT");
            b.putString("file", intent_url);
            b.putString("fragment_title", getString(R.string.favorite_import));
            intent1.putExtras(b);
            startActivity(intent1);
        }
    }

    public void refreshPager() {
        /**
         * Define ViewPager
         * Add/Remove Fragment
         */
        if (RSSid > 0 && RSStag != null) {
            // Index 3 holds the RSS tag list and index 4 the RSS content, so size 5 means both
            // exist and size 4 means only the tag list does. Index 4 is removed before index 3 so
            // that index 3 still points at the tag list.
            if (listFragment.size() == 5) {
                listFragment.remove(4);
                listFragment.remove(3);
                startPagerAdapter.notifyDataSetChanged();
            } else if (listFragment.size() == 4) {
                listFragment.remove(3);
                startPagerAdapter.notifyDataSetChanged();
            }

            viewPager.setCurrentItem(2);

            // Reset RSS feeds
            Bundle btag = new Bundle();
            btag.putString("rssTag", RSStag);
            Fragment fTag = Fragment.instantiate(activity, StartRSSFragment.class.getName(), btag);
            // The tag fragment must go in at index 3 before the content fragment goes in at 4.
            // List.add(4, …) needs at least four elements already present.
            listFragment.add(3, fTag);
            startPagerAdapter.notifyDataSetChanged();

            viewPager.setCurrentItem(3);

            // Reset RSS feeds id
            Bundle bid = new Bundle();
            bid.putInt("rssId", RSSid);
            Fragment fId = Fragment.instantiate(activity, StartRSSContentFragment.class.getName(), bid);
            listFragment.add(4, fId);
            startPagerAdapter.notifyDataSetChanged();

            viewPager.setCurrentItem(4);
        } else if (RSStag != null) {
            if (listFragment.size() == 4) {
                listFragment.remove(3);
                startPagerAdapter.notifyDataSetChanged();
            }
            viewPager.setCurrentItem(2);

            // Reset RSS feeds
            Bundle btag = new Bundle();
            btag.putString("rssTag", RSStag);
            Fragment fTag = Fragment.instantiate(activity, StartRSSFragment.class.getName(), btag);
            listFragment.add(3, fTag);
            startPagerAdapter.notifyDataSetChanged();

            viewPager.setCurrentItem(3);
        } else if (RSSid > 0) {
            if (listFragment.size() == 5) {
                listFragment.remove(4);
                startPagerAdapter.notifyDataSetChanged();
            }
            // Reset RSS feeds id
            Bundle bid = new Bundle();
            bid.putInt("rssId", RSSid);
            Fragment fId = Fragment.instantiate(activity, StartRSSContentFragment.class.getName(), bid);
            listFragment.add(4, fId);
            startPagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(4);
        } else {
            if (listFragment.size() == 5) {
                listFragment.remove(4);
                listFragment.remove(3);
                startPagerAdapter.notifyDataSetChanged();
            } else if (listFragment.size() == 4) {
                listFragment.remove(3);
                startPagerAdapter.notifyDataSetChanged();
            }
            viewPager.setCurrentItem(1);
        }
    }

    public void switchHome() {
        if (homeMode) { // force home page
            top_icon.setVisibility(View.GONE);
            back_browsing.setVisibility(View.VISIBLE);
            tabs_layout.setVisibility(View.VISIBLE);
            whole_webview_container.setVisibility(View.GONE);
            icons_container.setVisibility(View.GONE);
        } else { // force webview
            top_icon.setVisibility(View.VISIBLE);
            back_browsing.setVisibility(View.GONE);
            tabs_layout.setVisibility(View.GONE);

            if (!isTablet(activity)) {
                tabs_classic_container_linear.setVisibility(View.GONE);
            }

            icons_container.setVisibility(View.VISIBLE);
            whole_webview_container.setVisibility(View.VISIBLE);
        }
    }

    public boolean searchInWebView() {

        // findAllAsync exists only from API 16; older releases use the blocking findAll.
        if (Build.VERSION.SDK_INT >= 16) {
            targetedwebview.findAllAsync(find_text.getText().toString().trim());
        } else {
            targetedwebview.findAll(find_text.getText().toString().trim());
        }

        try {
            // Looked up by reflection because it is not in the public WebView API. If the lookup
            // or the call fails, the search has already been started and still runs.
            Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
            m.invoke(targetedwebview, true);
        } catch (Exception ignored) {
        }

        // Always false, whatever the search finds.
        return false;
    }

    public void findNextInWebView() {
        // true searches forward, false backward, from the current match.
        targetedwebview.findNext(true);
    }

    public void findPrevInWebView() {
        targetedwebview.findNext(false);
    }

    /**
     * Download a picture or file url to device
     */
    public static void downloadFile(Activity activity, String url, AlertDialog.Builder builder) {
        boolean authorizedToDownload = false;
        File docsFolder;
        String filename;
        String mimeType;

        // On API 23+ without both storage permissions, only the request with code 123 is made and
        // nothing is downloaded. The caller has to invoke this again once permission is granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            /**
             * API >= 23
             */
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    123);
        } else {
            authorizedToDownload = true;
        }

        if (authorizedToDownload) {
            docsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            Locale current;
            // getLocales() exists only from API 24; older releases expose the single deprecated
            // locale field.
            if (Build.VERSION.SDK_INT >= 24) {
                current = activity.getResources().getConfiguration().getLocales().get(0);
            } else {
                current = activity.getResources().getConfiguration().locale;
            }
            // Used to build names like "picture_" + yyyyMMdd_HHmmss + ".jpg". The 15-character
            // stamp has one-second resolution, so two saves in the same second get the same name.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss", current);
            if (url.startsWith("data:image/jpeg;base64")) {
                FileOutputStream out = null;
                filename = "picture_" + fmt.format(new Date()) + ".jpg";
                byte[] imageAsBytes = Base64.decode(url.replace("data:image/jpeg;base64,", "").getBytes(), Base64.DEFAULT);
                // If the bytes cannot be decoded, image is null and compress throws. The exception
                // is caught, and the finally block still closes the stream and posts the
                // notification.
                Bitmap image = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                try {
                    out = new FileOutputStream(docsFolder.getAbsolutePath() + "/" + filename);
                    // For PNG the quality argument is ignored because PNG is lossless.
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                            // The notification is posted only when the stream was opened, even if
                            // compress failed.
                            notify_refresh_finished(activity, filename, "image/*");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (url.contains("tapandtrust_download%7C")) {
                try {
                    // %7C is the URL-encoded "|". The expected form is marker|name|mime|data URL,
                    // e.g.
                    // "tapandtrust_download%7Creport.pdf%7Capplication/pdf%7Cdata:application/pdf;base64,QUJD".
                    // A missing segment or comma throws, and the catch below drops the download.
                    String[] splittedURL = url.split("tapandtrust_download%7C")[1].split("%7C");
                    // keep only the last path segment so the file stays in the downloads folder
                    filename = new File(splittedURL[0]).getName();
                    mimeType = splittedURL[1];
                    // Only the text after the first comma of the data URL is Base64-decoded. Its
                    // media-type header is discarded, and the mime segment is used instead.
                    byte[] fileAsBytes = Base64.decode(splittedURL[2].split(",")[1].getBytes(), Base64.DEFAULT);

                    if (builder != null) {
                        builder.setMessage(filename);
                    }

                    FileOutputStream out = new FileOutputStream(docsFolder.getAbsolutePath() + "/" + filename);
                    out.write(fileAsBytes);
                    out.close();

                    notify_refresh_finished(activity, filename, mimeType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                filename = "picture_" + fmt.format(new Date()) + ".jpg";
                // This branch always names the file with the timestamp, whatever the URL's own
                // name.
                DownloadManager mgr = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri downloadUri = Uri.parse(url.trim());
                if (builder != null) {
                    builder.setMessage(filename);
                }
                DownloadManager.Request request = new DownloadManager.Request(
                        downloadUri);

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Allows Wi-Fi or mobile data, but not while roaming.
                request.setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_WIFI
                                | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle(filename)
                        .setDescription(
                                "Downloaded from Tap&Trust")
                        .setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS,
                                filename);

                mgr.enqueue(request);
            }
        }
    }
}
