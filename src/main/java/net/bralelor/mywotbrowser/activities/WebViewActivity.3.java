package net.bralelor.mywotbrowser.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.actions.TATWebViewClient;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.interfaces.OnHistoryQuerySearchInterface;
import net.bralelor.mywotbrowser.mywot.CustomSwipeRefreshLayout;
import net.bralelor.mywotbrowser.mywot.MyWOTActions;
import net.bralelor.mywotbrowser.mywot.Twitter;
import net.bralelor.mywotbrowser.sqlite.TATRatings;
import net.bralelor.mywotbrowser.sqlite.TATRatingsDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;
import net.bralelor.mywotbrowser.tabs.HorizontalTabsAdapter;
import net.bralelor.mywotbrowser.tabs.Tabs;
import net.bralelor.mywotbrowser.tabs.TabsAdapter;
import net.bralelor.mywotbrowser.utils.TATTools;

/**
 * listOfTabs is keyed by long tab ids, so the lint hint suggesting a sparse array is suppressed
 * here.
 */
@SuppressLint("UseSparseArrays")
public class WebViewActivity extends AppCompatActivity implements OnFavoriteInterface, OnHistoryQuerySearchInterface {
	public SessionManager mSessionManager;
	private Activity activity;
	private CustomSwipeRefreshLayout swipeContainer;
	private ObservableWebView targetedwebview;
	private RelativeLayout counter_container;
	private ImageView imgTrust;
	/**
	 * -1 means no tab is current yet; a tab switch replaces it only after the previous tab's state
	 * has been stored under the old id.
	 */
	public static long currentTabsId = -1;
	public static ArrayList<Tabs> tabses;
	private TabsAdapter tabsAdapter;
	private HorizontalTabsAdapter horizontalTabsAdapter;
	private FrameLayout webiew_container;
	public static String url_start_page;
	public static boolean anonymous_mod = false;
	private EditText find_text;
	private AutoCompleteTextView search;
	/**
	 * Maps a tab id to the view id of its WebView inside the container; a tab missing here makes a
	 * switch to or from it do nothing.
	 */
	public static HashMap<Long, Integer> listOfTabs = new HashMap<>();

// Tab created
	private BroadcastReceiver createWebviewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isPrivate = intent.getBooleanExtra("isPrivate", false);
			boolean redirect = intent.getBooleanExtra("redirect", false);
			long tabId = intent.getLongExtra("tabId", -1);
			String url = intent.getStringExtra("url");

			// Every existing tab view is hidden and paused so only the new one is shown and
			// active; each child is assumed to be an ObservableWebView.
			if(webiew_container.getChildCount() > 0) {
				for (int i = 0; i < webiew_container.getChildCount(); i++) {
					ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
					mWebView.setVisibility(View.GONE);
					mWebView.onPause();
				}
			}
			targetedwebview = new TATWebView(activity, isPrivate, false, tabId);

			// On a redirect the new view is created but not attached to the container here.
			if(!redirect) {
				TATWebView.addToView(webiew_container, targetedwebview);
			}

			// Without an url, the start page is shown instead of being loaded
			String urlToload = WebViewActivity.getUrlToLoad(activity);
			// Only when no url was passed and the page to load is the start page does nothing get
			// loaded.
			if (url == null && urlToload.equals(url_start_page)) {
				sendResult(activity, "DO_ACTION", 37, "1",
						((TATWebView)targetedwebview).getTabId());
				search.setText("");
			} else {
				targetedwebview.requestFocus(163);
				// A null, empty or blank url falls back to the page from getUrlToLoad.
				if (url == null || url.trim().equals("")) {
					targetedwebview.loadUrl(urlToload);
				} else {
					targetedwebview.loadUrl(url);
				}
			}

			Tabs tab = new Tabs();
			tab.setTitle(url_start_page);
			tab.setId(currentTabsId);
			tab.setIsPrivate(anonymous_mod ? 1: 0);
			// The newest tab goes to index 0, which is why current_position is reset to 0 below.
			tabses.add(0, tab);
			if (isTablet(activity)) {
				horizontalTabsAdapter.notifyDataSetChanged();
			} else
				tabsAdapter.notifyDataSetChanged();

			// Sent after the insert, so the count includes the new tab.
			sendResult(activity, "DO_ACTION", 30, String.valueOf(tabses.size()), -1);
			((TATWebView)targetedwebview).pullToRefresh(swipeContainer, ((TATWebView)targetedwebview));
			HorizontalTabsAdapter.current_position = 0;
			if (isTablet(activity))
				horizontalTabsAdapter.notifyItemChanged(HorizontalTabsAdapter.current_position);
		}
	};

	/*
	 * Change the current Webview (tab)
	 */
	private BroadcastReceiver changeWebviewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long currentWebview = intent.getLongExtra("currentWebview", -1);
			long targetedWebview = intent.getLongExtra("targetedWebview", -1);
			boolean deletePreviousTab = intent.getBooleanExtra("deletePreviousTab", false);

			// -1 is the default for a missing extra; both ids are required or the switch is
			// skipped.
			if (currentWebview != -1 && targetedWebview != -1) {
				// Both tabs and their views must still exist
				if (listOfTabs.get(currentWebview) == null || listOfTabs.get(targetedWebview) == null
						|| findViewById(listOfTabs.get(currentWebview)) == null
						|| findViewById(listOfTabs.get(targetedWebview)) == null)
					return;

				ObservableWebView previouswebview = (ObservableWebView) findViewById(listOfTabs.get(currentWebview));
				Bundle savedInstanceState = new Bundle(ClassLoader.getSystemClassLoader());
				previouswebview.saveState(savedInstanceState);

				SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, 7).open();
				TATTabsDAO TATTabsDAO = new TATTabsDAO(activity, db);
				TATTabsDAO.updateTabs(currentTabsId, savedInstanceState, previouswebview.getTitle(), previouswebview.getUrl());

				targetedwebview = (ObservableWebView) findViewById(listOfTabs.get(targetedWebview));

				// A tab's saved state is restored only once, on the first switch to it.
				if (!((TATWebView) targetedwebview).isRestored()) {
					TATWebView.restore(activity, targetedWebview, ((TATWebView) targetedwebview));
					((TATWebView) targetedwebview).setRestored(true);
				}

				// The previous view is paused before the target resumes, so the two never run
				// together.
				previouswebview.onPause();
				targetedwebview.onResume();
				previouswebview.setVisibility(View.GONE);
				targetedwebview.setVisibility(View.VISIBLE);
				currentTabsId = targetedWebview;

				// A null url or the start page leaves the search box empty instead of showing the
				// url.
				if(targetedwebview.getUrl() == null || targetedwebview.getUrl().equals(url_start_page)) {
					search.setText("");
				} else {
					search.setText(targetedwebview.getUrl());
				}
				find_text.requestFocus();

				TATWebViewClient.checkGoForward(activity, targetedwebview);

				((TATWebView)targetedwebview).pullToRefresh(swipeContainer, ((TATWebView)targetedwebview));
				changeWOTIcon(activity, targetedwebview.getUrl());

				if(targetedwebview.getUrl() == null || targetedwebview.getUrl().equals(url_start_page)) {
					sendResult(activity, "DO_ACTION", 37, "1", -1);
				} else {
					sendResult(activity, "DO_ACTION", 37, "0", -1);
				}

				if(((TATWebView)targetedwebview).isWebviewError()) {
					TATWebViewClient.displayWebviewError(activity, (TATWebView) targetedwebview);
				} else {
					TATWebViewClient.hideWebviewError(activity);
				}

				// When the previous tab is deleted
				if (deletePreviousTab) {
					webiew_container.removeView(previouswebview);
					previouswebview.destroy();
				}

				if (isTablet(activity))
					horizontalTabsAdapter.notifyItemChanged(HorizontalTabsAdapter.current_position);
				if (((TATWebView) targetedwebview).getCurrentRssFeeds() != null && ((TATWebView) targetedwebview).getCurrentRssFeeds().size() > 0) {
					sendResult(activity, "DO_ACTION", 23, "1", ((TATWebView) targetedwebview).getTabId());
				} else {
					sendResult(activity, "DO_ACTION", 23, "0", ((TATWebView) targetedwebview).getTabId());
				}
				sendResult(activity, "DO_ACTION", 20, "100", ((TATWebView) targetedwebview).getTabId());
				sendResult(activity, "DO_ACTION", 19, null, ((TATWebView) targetedwebview).getTabId());
			}
		}
	};

// Change WOT/Trust icon
	private BroadcastReceiver changeWOTIcon = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("url");

			SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, 7).open();
			// Stays -1 when the url cannot be parsed or no rating is stored for the domain, and
			// that value still reaches getCircle.
			int trust = -1;

			try {
				String domain = Twitter.getTwitterDomainFromUrl(url, TATTools.getDomainName(url));
				TATRatingsDAO TATRatingsDAO = new TATRatingsDAO(activity, db);
				TATRatings UCRatings = TATRatingsDAO.getWOTRatingsByDomainName(domain);
				if (UCRatings != null)
					trust = UCRatings.getTrustworthiness();
			} catch (URISyntaxException ignored) {
			}

			boolean wot_disable = TATTools.WOTDisabled(activity);

			// INVISIBLE keeps the counter's space in the layout while the start page or no url is
			// shown.
			if (url == null || url.equals(url_start_page)) {
				counter_container.setVisibility(View.INVISIBLE);
			} else {
				counter_container.setVisibility(View.VISIBLE);
			}

			// With WOT disabled the warning shield is shown whatever the rating.
			if (!wot_disable) {
				MyWOTActions.getCircle(trust, imgTrust);
			} else {
				imgTrust.setImageResource(R.drawable.shield_warning);
			}

			// No tab view exists before the first tab is created, so the blocked script count is
			// sent only once there is one.
			if (targetedwebview != null) {
				int blockedScript = ((TATWebView) targetedwebview).getDomainScriptListCount();
				sendResult(activity, "DO_ACTION", 21, String.valueOf(blockedScript), -1);
			}
			imgTrust.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * Maps an engine key to a url prefix that ends in the query parameter; the search terms are
	 * appended to it.
	 */
	public static final Map<String, String> searchEngines = new HashMap<>();

	static {
		searchEngines.put("GOOGLE", "https://www.google.com/search?q=");
		searchEngines.put("DUCKDUCKGO", "https://duckduckgo.com/?q=");
		searchEngines.put("YAHOO", "https://search.yahoo.com/search?p=");
		searchEngines.put("YANDEX", "https://www.yandex.com/yandsearch?text=");
		searchEngines.put("BING", "https://www.bing.com/search?q=");
		searchEngines.put("BAIDU", "https://www.baidu.com/s?wd=");
		searchEngines.put("QWANT", "https://lite.qwant.com/?q=");
		searchEngines.put("STARTPAGE", "https://www.startpage.com/do/search?q=");
	}

// CAST Method
	public void initializeCast(Context context) {
		// Google Cast
		CastContext.getSharedInstance(context);
		// The shared CastContext is created on the first getSharedInstance call and the same
		// instance is returned after that.
		mSessionManager = CastContext.getSharedInstance(context).getSessionManager();

		//Register listener for Route added etc to be able to change the cast button icon
		MediaRouter mMediaRouter = MediaRouter.getInstance(context);
		MediaRouterCallback mMediaRouterCallback = new MediaRouterCallback();
		MediaRouteSelector mMediaRouteSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
				.build();
		// The discovery flag asks the router to actively scan for routes while this callback is
		// registered.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}

	private static class MediaRouterCallback extends MediaRouter.Callback {
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteAdded(router, route);
		}
		@Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteChanged(router, route);

			// somethingToCast follows only the last changed route: true when that route has a
			// name, false otherwise.
			if (route.getName() != null) {
				somethingToCast = true;
			} else {
				somethingToCast = false;
			}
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
