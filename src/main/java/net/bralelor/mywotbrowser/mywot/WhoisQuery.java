package net.bralelor.mywotbrowser.mywot;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.asynctask.WhoisAsyncTask;
import net.bralelor.mywotbrowser.interfaces.OnWhoisResult;

import org.json.JSONException;

public class WhoisQuery implements OnWhoisResult {

	/**
	 * The constructor shows this dialog, and every place that can end the lookup dismisses it, but
	 * only if it is still showing.
	 */
	private ProgressDialog dialog;
	private Activity activity;
	private String domain;
	/**
	 * Passed with every sendResult call, so WebViewActivity changes the top bar and URL of this
	 * web view.
	 */
	private long webviewId;

	public WhoisQuery(Activity activity, String domain, long webviewId) {
		this.activity = activity;
		this.domain = domain;
		this.webviewId = webviewId;

        if (dialog == null || !dialog.isShowing()) {
            dialog = ProgressDialog.show(activity, "Whois query", "Loading. Please wait...", true, false);
        }

		if (domain.startsWith("www.")) {
			this.domain = domain.replace("www.", "");
		}
	}

	/**
	 * Returns at once; the answer arrives later in onSuccess or onFailure.
	 */
	public void getWhoisService() throws JSONException {

		new WhoisClient().get(domain, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				// new String(byte[]) decodes the body with the platform default charset.
				String ianaResponse = new String(response);

				// Captures the host after a lowercase refer: label and whitespace: labels of
				// lowercase letters and digits joined by single dots or hyphens, then a dot and
				// two to six letters. No case-insensitive flag is set, so uppercase text does not
				// match.
				String regex = "refer:\\s+([a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,6})";

				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(ianaResponse);

				// find takes the first match anywhere in the response, so only the first refer:
				// line counts.
				if (matcher.find()) {
					String whoisDomain = matcher.group(1);

					// Call number 1 tells onWhoisResut this is a first answer, which it may follow
					// with one more referral.
					new WhoisAsyncTask(whoisDomain, domain, 1, WhoisQuery
							.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				} else {
					// With no referral, the domain is queried at the IANA whois server itself.
					String whoisDomain = "whois.iana.org";
					new WhoisAsyncTask(whoisDomain, domain, 1, WhoisQuery
							.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// A failed HTTP request goes straight to the web page fallback.
				dealWithWhoisResults(null);
			}

		});
	}

	@Override
	public void onWhoisResut(String whoisResut, int call) {
		// A failed query (null) has no record and no referral, so it falls back to the web page.
		if (whoisResut == null) {
			whoisResut = "";
		}
		if (call == 1) {
			// A record is recognised only by the case-sensitive text Registrant Name or address:
			// anywhere in the answer.
			if (whoisResut.contains("Registrant Name")
					|| whoisResut.contains("address:")) {
				this.dealWithWhoisResults(whoisResut);
			} else {
				// check if the whois server is different of whois.iana.org
				String regex = "Whois Server:\\s+([a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,6})";

				// The host shape is the same as the refer: pattern, but it follows a Whois Server:
				// label.
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(whoisResut);

				if (matcher.find()) {
					String whoisDomain = matcher.group(1);

					new WhoisAsyncTask(whoisDomain, domain, 2, WhoisQuery
							.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				} else {
					// No record and no referral, so the web page is shown instead.
					dealWithWhoisResults(null);
				}

			}
		} else {

			if (whoisResut.contains("Registrant Name")
					|| whoisResut.contains("address:")) {
				this.dealWithWhoisResults(whoisResut);
			} else {
				// The referred server had no record either, so the web page is shown.
				dealWithWhoisResults(null);
			}

		}

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void dealWithWhoisResults(final String whoisResut) {

		// enable domain button
		FancyButton button_domain_whois = activity
				.findViewById(R.id.button_domain_whois);

		if (whoisResut != null) {
			// display the whois results
			final LinearLayout whois_container = activity
					.findViewById(R.id.whois_container);

			TextView whois_content = activity
					.findViewById(R.id.whois_content);

			whois_content.setText(whoisResut);

			whois_container.setVisibility(View.VISIBLE);

			final FloatingActionButton hide_whois = activity
					.findViewById(R.id.hide_whois);

			// disabled the webview
			WebViewActivity.sendResult(activity, "DO_ACTION",
					WebViewActivity.TOP_BAR_SWITCH,
					"0",
					webviewId);

			// The click listener sends the switch back as 1, hides the panel and clears
			// WebViewActivity.addonIsDisplayed, undoing what this branch set up.
			hide_whois.setBackgroundTintList(ContextCompat
					.getColorStateList(activity, R.color.red));

			hide_whois.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// enabled the webview
					WebViewActivity.sendResult(activity, "DO_ACTION",
							WebViewActivity.TOP_BAR_SWITCH,
							"1",
							webviewId);

					whois_container.setVisibility(View.GONE);
					WebViewActivity.addonIsDisplayed = false;

				}
			});

            // The text path has nothing left to load, so the progress dialog closes here. The web
            // path waits for onPageFinished, or for the page to leave the whois site.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
		} else {

			// The switch is sent as 0 here, before the page loads, and again after the web view is
			// attached.
			WebViewActivity.sendResult(activity, "DO_ACTION",
					WebViewActivity.TOP_BAR_SWITCH,
					"0",
					webviewId);

			// display web page
			final LinearLayout addon_container = activity
					.findViewById(R.id.addon_container);

			final FrameLayout webiew_addon_container = activity
					.findViewById(R.id.webiew_addon_container);

			// A new web view is built on each call and destroyed when the user hides it or leaves
			// the whois site, so each page starts with no history.
			final WebView webview_addon = new WebView(activity);

			// Wide viewport and built-in zoom without on-screen controls allow pinch zoom. With
			// multiple windows off, links that ask for a new window load in this view.
			webview_addon.getSettings().setUseWideViewPort(true);
			webview_addon.getSettings().setSupportZoom(true);
            webview_addon.getSettings().setDisplayZoomControls(false);
			webview_addon.getSettings().setBuiltInZoomControls(true);
			webview_addon.getSettings().setSupportMultipleWindows(false);
			webview_addon.setVerticalScrollBarEnabled(false);
			webview_addon.setHorizontalScrollBarEnabled(false);
			webview_addon.getSettings().setJavaScriptEnabled(true);

			// set the url
			TextView myxt_url = activity.findViewById(R.id.myxt_url);

			// The add-on URL bar shows the whois site's host, not the full page address.
			myxt_url.setText("whois.domaintools.com");

			webview_addon.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {

					super.onPageFinished(view, url);

                    // The first finished page closes the dialog; later pages find it already
                    // dismissed.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {

					// This check also runs as each page starts, stopping any load outside the
					// whois site and handing it to the main browser view.
					if (!url.startsWith("https://whois.domaintools.com/")) {
						view.stopLoading();
						// send the url to the main activity
						WebViewActivity.sendResult(activity, "DO_ACTION",
								WebViewActivity.LOAD_URL,
								url,
								webviewId);

						// enable the webview
						WebViewActivity.sendResult(activity, "DO_ACTION",
								WebViewActivity.TOP_BAR_SWITCH,
								"1",
								webviewId);

						webview_addon.destroy();

						// This page never finishes, so its progress dialog closes here.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

						addon_container.setVisibility(View.GONE);

					}

				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					if (!url.startsWith("https://whois.domaintools.com/")) {

						// send the url to the main activity
						WebViewActivity.sendResult(activity, "DO_ACTION",
								WebViewActivity.LOAD_URL,
								url,
								webviewId);

						// enable the webview
						WebViewActivity.sendResult(activity, "DO_ACTION",
								WebViewActivity.TOP_BAR_SWITCH,
								"1",
								webviewId);

						webview_addon.destroy();

						// This page never finishes, so its progress dialog closes here.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

						addon_container.setVisibility(View.GONE);

						return true;
					} else {
						view.loadUrl(url);
						return false;
					}
				}

				// Same rule as the string overload, with the URL read from the request.
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						WebResourceRequest request) {

					String url = request.getUrl().toString();

					if (!url.startsWith("https://whois.domaintools.com/")) {

						// send the url to the main activity
						WebViewActivity.sendResult(activity, "DO_ACTION",
								WebViewActivity.LOAD_URL,
								url,
								webviewId);

						// enable the webview
						WebViewActivity.sendResult(activity, "DO_ACTION",
								WebViewActivity.TOP_BAR_SWITCH,
								"1",
								webviewId);

						webview_addon.destroy();

						// This page never finishes, so its progress dialog closes here.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

						addon_container.setVisibility(View.GONE);
						return true;
					} else {
						view.loadUrl(url);
						return false;
					}
				}

			});

			webiew_addon_container.addView(webview_addon);
			webview_addon.loadUrl("https://whois.domaintools.com/" + domain);

			final FloatingActionButton hide_addon_webview = activity
					.findViewById(R.id.hide_addon_webview);

			// disabled the webview

			WebViewActivity.sendResult(activity, "DO_ACTION",
					WebViewActivity.TOP_BAR_SWITCH,
					"0",
					webviewId);

			hide_addon_webview.setBackgroundTintList(ContextCompat
					.getColorStateList(activity, R.color.red));

			// Hiding destroys this web view; the next null result builds a new one.
			hide_addon_webview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// enabled the webview
					WebViewActivity.sendResult(activity, "DO_ACTION",
							WebViewActivity.TOP_BAR_SWITCH,
							"1",
							webviewId);

					webview_addon.destroy();

					addon_container.setVisibility(View.GONE);

					WebViewActivity.addonIsDisplayed = false;

				}
			});

			addon_container.setVisibility(View.VISIBLE);

		}

		// Reached on both paths, so the button works again once the text or the page appears, even
		// while the page is still loading.
		button_domain_whois.setEnabled(true);
		button_domain_whois.setClickable(true);
	}
}
