package net.bralelor.mywotbrowser.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import java.util.ArrayList;
import java.util.HashMap;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.actions.TATWebChromeClient;
import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.actions.TATWebViewClient;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.interfaces.OnHistoryQuerySearchInterface;
import net.bralelor.mywotbrowser.mywot.CustomSwipeRefreshLayout;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabs;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;
import net.bralelor.mywotbrowser.tabs.HorizontalTabsAdapter;
import net.bralelor.mywotbrowser.tabs.Tabs;
import net.bralelor.mywotbrowser.tabs.TabsAdapter;
import net.bralelor.mywotbrowser.utils.ProxyUtils;
import net.bralelor.mywotbrowser.utils.TATTools;

/**
 * Class : {@link WebViewActivity}
 * <p/>
 * This class manage the main layout and all components.
 * Here are actions between all @Fragment and Webviews !
 *
 * Pre step : Make some actions or set some properties from BroadcastReceptor "myWOTDisplayResultReceiver" (WOT Interface)
 */
@SuppressLint("UseSparseArrays")
public class WebViewActivity extends AppCompatActivity  implements OnFavoriteInterface, OnHistoryQuerySearchInterface {

    public static String url_start_page;
    /**
     * -1 means no tab is current; action 16 saves state under this id.
     */
    public static long currentTabsId = -1;
    /**
     * Maps a tab id to the view id of its web view, so receivers can find the view with
     * findViewById.
     */
    public static HashMap<Long,Integer> listOfTabs = new HashMap<Long, Integer>();
    public static ArrayList<Tabs> tabses;
    private HorizontalTabsAdapter horizontalTabsAdapter;
    private TabsAdapter tabsAdapter;
    private RecyclerView horizontal_tabs;
    private GridView normal_tabs;
    public SessionManager mSessionManager;
    private Activity activity;

    private ImageView imgTrust;
    private TextView counterText;
    private LinearLayout bar_container;
    private RelativeLayout counter_container;
    private CustomSwipeRefreshLayout swipeContainer;
    private ObservableWebView targetedwebview;
    private FrameLayout webiew_container;
    private RelativeLayout empty_webview_container;
    private ProgressBar wot_loader;
    private ImageView rss_feeds;
    private ProgressBar Pbar;
    private CastSession mCastSession;
    public final SessionManagerListener mSessionManagerListener = new SessionManagerListenerImpl();

    private MediaRouteButton mMediaRouteButton;


    /**
     * Handles UI and WebView commands sent by intent: "action" picks the command, "value" carries
     * its string argument and "webviewId" optionally picks the tab.
     */
    private BroadcastReceiver myWOTDisplayResultReceiver = new BroadcastReceiver() {

        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public void onReceive(final Context context, Intent intent) {

            // A missing "action" defaults to 0, which matches no branch, so the intent is ignored.
            final int action = intent.getIntExtra("action", 0);
            final String value = intent.getStringExtra("value");
            final long webViewId = intent.getLongExtra("webviewId",-1);

            TATWebView tatWebView;
            // Uses the tab's mapped view id only when an id was sent and is known in listOfTabs;
            // otherwise the command targets the currently targeted web view.
            if (webViewId != -1 && listOfTabs.get(webViewId) != null){
                 tatWebView = (TATWebView) findViewById(listOfTabs.get(webViewId));
            }else{

                tatWebView = (TATWebView) targetedwebview;
            }

            //Intent to activate addons
            if (action == 2) {


                tatWebView.setAddon(true);
                TATWebViewClient.injectScriptFile(activity, tatWebView, value);

                //To go to target URL
            } else if (action == 1 && tatWebView != null) {

                // The address bar and counter are only updated when the target view is on screen;
                // a hidden tab just loads the URL.
                if (tatWebView.getVisibility() == View.VISIBLE) {

                    // Returns before loadUrl, so asking a visible view to go to the start page
                    // only resets the bar and does not reload it.
                    if (value.equals(url_start_page)) {
                        counter_container.setVisibility(View.INVISIBLE);
                        bar_container.setVisibility(View.VISIBLE);
                        search.setText("");
                        return;
                    }else{
                        counter_container.setVisibility(View.VISIBLE);
                        // Shows the page the view is on now, not the new value, and never shows
                        // the start page URL.
                        if (tatWebView.getUrl() != null && !tatWebView.getUrl().equals(url_start_page)) {
                            search.setText(tatWebView.getUrl());
                        } else {
                            search.setText("");
                        }
                    }




                }

                tatWebView.loadUrl(value);


            } else if (action == 3 && tatWebView != null) {

                tatWebView.stopLoading();


                //To enable the local proxy
            } else if (action == 4) {

                // Points only the resolved view at a local proxy on port 8118; action 5 resets
                // every view.
                ProxyUtils.setProxy(context, tatWebView, "localhost", 8118, false);

                //To disable the proxy
            } else if (action == 5) {

                // Every child of the container is cast to ObservableWebView, so the container must
                // hold only web views or these loops throw ClassCastException.
                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    ProxyUtils.resetProxy(context, mWebView);
                }

                //Save form's datas - 6
            } else if (action == 6) {
                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setSaveFormData(true);
                }

            } else if (action == 7) { //Don't save formdata - 7
                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setSaveFormData(false);
                }

            } else if (action == 10) { //Allow javascript open windows automatically 10

                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                }

            } else if (action == 11) { //Don't allow javascript open windows automatically 11

                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                }

            } else if (action == 8) { //Activate javascript 8

                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setJavaScriptEnabled(true);
                }

            } else if (action == 9) { //Disable javascript 9

                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setJavaScriptEnabled(false);
                }

            } else if (action == 12) { //Enable DomStorage

                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setDomStorageEnabled(true);
                }

            } else if (action == 13) { //disable DomStorage 13

                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setDomStorageEnabled(false);
                }

            } else if (action == 14) { //Prefer the cache over the network

                tatWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            } else if (action == 15 && tatWebView != null) { //restore tab in current webview

                // Database name and version must match action 16 so that both open the same tab
                // store.
                TATSqlite tatSqlite = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, 7);
                SQLiteDatabase db = tatSqlite.open();
                TATTabsDAO tatTabsDAO = new TATTabsDAO(getApplicationContext(), db);
                // value must be a numeric tab id; anything else throws NumberFormatException.
                TATTabs TATTabs = tatTabsDAO.getTabsById(Long.parseLong(value));
                // A missing tab or an empty saved history falls back to loading the start page.
                if (TATTabs != null && !TATTabs.getWebBackForwardList().equals("")) {
                    Bundle webviewBundle = TATTools.unserializeBundle(TATTabs.getWebBackForwardList());

                    tatWebView.restoreState(webviewBundle);
                } else {

                    tatWebView.loadUrl(url_start_page);
                }

            } else if (action == 16 && tatWebView != null) { //Save Current webview state
                // Saved state is written under currentTabsId, not under the tab id sent with the
                // intent.
                Bundle outState = new Bundle(ClassLoader.getSystemClassLoader());
                tatWebView.saveState(outState);
                TATSqlite tatSqlite = TATSqlite.getInstance(activity, "tap_and_trust", null, 7);
                SQLiteDatabase db = tatSqlite.open();
                TATTabsDAO tatTabsDAO = new TATTabsDAO(activity, db);
                tatTabsDAO.updateTabs(currentTabsId, outState, tatWebView.getTitle(), tatWebView.getUrl());

            } else if (action == 17 && tatWebView != null) { //Request focus on current webview

                tatWebView.requestFocus(163);

            } else if (action == 18) { //Show the navigation Horizontal bar

                Pbar.setVisibility(View.VISIBLE);

            } else if (action == 19) { //Hide the navigation Horizontal bar

                Pbar.setVisibility(View.GONE);

            } else if (action == 20) { //Set the percentage of pageFinished on each page

                // value must be a whole number, the bar's progress.
                Pbar.setProgress(Integer.parseInt(value));

            } else if (action == 21) { //New WOT value -

                counterText.setText(value);

            } else if (action == 22) { //Set visibility on WOT -

                // For the numeric visibility commands, 0 hides and any other number shows; value
                // must parse as an integer.
                if (Integer.parseInt(value) == 0) {
                    wot_loader.setVisibility(View.GONE);
                    imgTrust.setVisibility(View.VISIBLE);
                    counterText.setVisibility(View.VISIBLE);
                } else {
                    wot_loader.setVisibility(View.VISIBLE);
                    imgTrust.setVisibility(View.GONE);
                    counterText.setVisibility(View.GONE);

                }


            } else if (action == 23) { //Set visibility on RSS Feeds -

                if (Integer.parseInt(value) == 0) {

                    // Only toggles between VISIBLE and GONE; a view left INVISIBLE is not changed.
                    if (rss_feeds.getVisibility() == View.VISIBLE){
                        rss_feeds.setVisibility(View.GONE);
                    }


                } else {

                    if (rss_feeds.getVisibility() == View.GONE){
                        rss_feeds.setVisibility(View.VISIBLE);
                    }
                }

            } else if (action == 24) { //Set the warning or unknown error image

                if (Integer.parseInt(value) == 0) {

                    imgTrust.setImageResource(R.drawable.shield_warning);

                } else {

                    imgTrust.setImageResource(R.drawable.n_unknown_error);
                }


            } else if (action == 25) { //Set visibility on navigateToolBox


                if (Integer.parseInt(value) == 0) {

                    if (bar_container.getVisibility() == View.VISIBLE){
                        bar_container.setVisibility(View.GONE);
                    }


                } else {

                    // The bar is not shown again while a video is fullscreen.
                    if (bar_container.getVisibility() == View.GONE && !TATWebChromeClient.isVideoFullscreen){
                        bar_container.setVisibility(View.VISIBLE);
                    }

                }


            }else if (action == 26) { //Set visibility on ChromeCast Button


                if (Integer.parseInt(value) == 0) {
                    mMediaRouteButton.setVisibility(View.GONE);
                } else {
                    mMediaRouteButton.setVisibility(View.VISIBLE);
                }


            }else if (action == 27) { //Switch to home


                switchHome();

            }else if (action == 28) { //Set visibility on refreshing_layout


                if (Integer.parseInt(value) == 0) {

                    swipeContainer.setRefreshing(false);
                } else {

                    swipeContainer.setRefreshing(true);
                }


            } else if (action == 29) { //Set the search text box with the new value


                if (value != null && !value.equals(url_start_page)) {
                    search.setText(value);
                } else {
                    search.setText("");
                }

            } else if (action == 30) { //Set the counter of tabs


                tab_counter.setText(value);


            } else if (action == 31) { //Update tabs list


                // Tablets list tabs in a horizontal RecyclerView, phones in a grid, so only that
                // layout's adapter is touched.
                if (isTablet(activity)) {

                    horizontalTabsAdapter.notifyDataSetChanged();
                }else{
                    tabsAdapter.notifyDataSetChanged();
                }


            } else if (action == 32) { //Recreate the tabs adapter


                if (isTablet(activity)) {

                    // Rebuilds the adapter from the shared tabses list, for when the list object
                    // itself changed rather than its items.
                    horizontalTabsAdapter = new HorizontalTabsAdapter(activity, tabses);
                    horizontal_tabs.setAdapter(horizontalTabsAdapter);
                    horizontalTabsAdapter.notifyDataSetChanged();
                }else{

                    tabsAdapter = new TabsAdapter(activity, tabses);
                    normal_tabs.setAdapter(tabsAdapter);
                    tabsAdapter.notifyDataSetChanged();
                }


            } else if (action == 33) { //Set the history and next visibility


                if (Integer.parseInt(value) == 0) {

                    l_history_next.setVisibility(View.GONE);
                } else {

                    l_history_next.setVisibility(View.VISIBLE);
                }


            }
            else if (action == 34) { //Set the chromecast visibility


                if (Integer.parseInt(value) == 0) {

                    mMediaRouteButton.setVisibility(View.GONE);
                } else {

                    mMediaRouteButton.setVisibility(View.VISIBLE);
                }


            }
            else if (action == 35) { //Active Chromecasting !


                // Only exactly 1 starts casting; any other number removes the session listener and
                // drops the session.
                if (Integer.parseInt(value) == 1){
                    initializeCast(context);
                } else{

                    mSessionManager.removeSessionManagerListener(mSessionManagerListener);
                    mCastSession = null;
                }


            }else if (action == 36) { //Hide the tabs container


                // Only the phone layout has this container to hide.
                if (!isTablet(activity)) {

                    tabs_classic_container_linear.setVisibility(View.GONE);
                }

            }else if (action == 37) { //Set visibility on nosite


                if (Integer.parseInt(value) == 0) {

                    empty_webview_container.setVisibility(View.GONE);
                    counter_container.setVisibility(View.VISIBLE);
                } else{

                    empty_webview_container.setVisibility(View.VISIBLE);
                    counter_container.setVisibility(View.INVISIBLE);
                    // The RSS icon is hidden whenever the empty page is shown, but is not shown
                    // again when it is hidden.
                    rss_feeds.setVisibility(View.GONE);
                }


            }
        }
    };
    private LinearLayout l_history_next;
    private TextView tab_counter;
    private LinearLayout tabs_classic_container_linear;
    private AutoCompleteTextView search;


    /**
     * Clears browsing data in every web view in the container; action 1 clears history, 2 the
     * cache, 3 form data, and other values are ignored.
     */
    private BroadcastReceiver clearDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {

            int target = intent.getIntExtra("action", 0);

            switch (target) {


                case 1: // Clear History

                    for (int i = 0; i < webiew_container.getChildCount(); i++) {
                        ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                        mWebView.clearHistory();

                    }

                    break;

                case 2: // Clear Cache

                    for (int i = 0; i < webiew_container.getChildCount(); i++) {
                        ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                        // true also removes the cached files on disk, not just the in-memory
                        // cache.
                        mWebView.clearCache(true);
                    }

                    break;

                case 3: // Clear Form Data

                    for (int i = 0; i < webiew_container.getChildCount(); i++) {
                        ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                        mWebView.clearFormData();

                    }

                    break;

                default:
                    break;


            }


        }
    };
}
