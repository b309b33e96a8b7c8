package net.bralelor.mywotbrowser.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.actions.TATWebViewClient;
import net.bralelor.mywotbrowser.asynctask.ManageFavoriteAsyncTask;
import net.bralelor.mywotbrowser.asynctask.PrintPDFAsyncTask;
import net.bralelor.mywotbrowser.favorites.Favorite;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.interfaces.OnHistoryQuerySearchInterface;
import net.bralelor.mywotbrowser.mywot.StartPagerAdapter;
import net.bralelor.mywotbrowser.sqlite.TATFavorite;
import net.bralelor.mywotbrowser.sqlite.TATFavoriteDAO;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;
import net.bralelor.mywotbrowser.utils.TATTools;

@SuppressLint("UseSparseArrays")
public class WebViewActivity extends AppCompatActivity implements OnFavoriteInterface, OnHistoryQuerySearchInterface {
	private Activity activity;
	private List<Fragment> listFragment;
	private ImageView find_prev, find_next, find_exit, shortcut_add;
	private EditText find_text;
	private LinearLayout back_browsing, top_icon, l_history_next, find_container;
	private LinearLayout bar_container;
	/**
	 * This is the alternate user agent toggled from the menu. Its exact text is compared with
	 * TATWebView.currentUserAgent to decide whether the checkbox starts checked.
	 */
	private String newUA = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1";
	public static PopupWindow popupWindow;
	/**
	 * When true, the home pages are shown instead of the page being browsed. It is set before each
	 * switchHome() call, which acts on it.
	 */
	public static boolean homeMode = false;
	private FancyButton delete_all_tabs;
	public static String path;
	private ObservableWebView targetedwebview;
    private AutoCompleteTextView search;
	public static String url_start_page;
	StartPagerAdapter startPagerAdapter;
	public static boolean bottomBarVisible = false;
	private String RSStag;
	private int RSSid;
	
	@SuppressLint("InflateParams")
    public void popupDisplay(){
		// The preference file name "WOT_BROWSER_PREF" is the same one read and written by the exit
		// and user agent handlers below.
		SharedPreferences sharedpreferences = getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
        String userAppTheme = sharedpreferences.getString("sp_app_theme", "LIGHT");
		final LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // Any theme value other than "LIGHT" inflates the dark layout. The icon and button
        // colouring below runs only for exactly "LIGHT" or "DARK", so any other value keeps the
        // layout's default colours.
        if(userAppTheme.equals("LIGHT"))
		view = inflater.inflate(R.layout.menu_item, null);
        else
        	view = inflater.inflate(R.layout.menu_item_dark, null);
		l_history_next = (LinearLayout)view.findViewById(R.id.menu_history_next);
		LinearLayout l_settings = (LinearLayout)view.findViewById(R.id.menu_settings);
		LinearLayout l_history = (LinearLayout)view.findViewById(R.id.menu_history);
		LinearLayout l_favorite = (LinearLayout)view.findViewById(R.id.menu_favorite);
		LinearLayout l_whitelist = (LinearLayout)view.findViewById(R.id.menu_whitelist);
		LinearLayout l_delete = (LinearLayout)view.findViewById(R.id.menu_delete);
		LinearLayout l_find = (LinearLayout)view.findViewById(R.id.menu_find);
		LinearLayout l_private = (LinearLayout) view.findViewById(R.id.menu_private);
		LinearLayout l_ua_container = (LinearLayout) view.findViewById(R.id.menu_user_agent);
		final CheckBox l_userAgent = (CheckBox) view.findViewById(R.id.switch_user_agent);
		LinearLayout l_tor = (LinearLayout) view.findViewById(R.id.menu_tor);
		LinearLayout l_exit = (LinearLayout)view.findViewById(R.id.menu_exit);
		hideKeyboardForFocusedView(activity,search);
		ImageView hist_share = (ImageView)view.findViewById(R.id.nav_share);
		ImageView print_pdf = (ImageView)view.findViewById(R.id.nav_print);
		ImageView fav_add = (ImageView)view.findViewById(R.id.nav_favorite);
		ImageView back_home = (ImageView)view.findViewById(R.id.nav_home);
		FancyButton back_browsing_button = (FancyButton) view.findViewById(R.id.back_browsing_button);
		// On phones the delete-all-tabs button is recoloured to match the theme. On tablets it is
		// left as it is.
		if(!isTablet(activity)) {
			if (userAppTheme.equals("LIGHT")) {
				delete_all_tabs.setBackgroundColor(ContextCompat.getColor(activity,R.color.blue));
				delete_all_tabs.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.blue_p));
				delete_all_tabs.setBorderColor(ContextCompat.getColor(activity, R.color.blue));
			}
			else if (userAppTheme.equals("DARK")) {
				delete_all_tabs.setBackgroundColor(ContextCompat.getColor(activity,R.color.teal));
				delete_all_tabs.setFocusBackgroundColor(ContextCompat.getColor(activity,R.color.teal_p));
				delete_all_tabs.setBorderColor(ContextCompat.getColor(activity,R.color.teal));
			}
		}
		shortcut_add = (ImageView)view.findViewById(R.id.nav_shorcut);
		back_browsing = (LinearLayout)view.findViewById(R.id.back_browsing);
		top_icon = (LinearLayout)view.findViewById(R.id.top_icon);
		// Button theme management
		if(userAppTheme.equals("LIGHT")) {
			find_prev.setBackgroundResource(R.drawable.rounded_button);
			find_next.setBackgroundResource(R.drawable.rounded_button);
			find_exit.setBackgroundResource(R.drawable.rounded_button);
			ImageView menu_history_next_d = (ImageView)view.findViewById(R.id.menu_history_next_d);
			Drawable drawable = changeDrawableColor(activity,R.drawable.ic_action_next_item,R.color.pink);
			menu_history_next_d.setImageDrawable(drawable);
			// The cast requires each icon's background in the menu layout to be a shape drawable;
			// any other drawable type throws ClassCastException here. List rows get a 1 px stroke,
			// the top icons get 2 px.
			GradientDrawable gradientDrawable = (GradientDrawable) menu_history_next_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.pink));
			ImageView menu_settings_d = (ImageView)view.findViewById(R.id.menu_settings_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_settings,R.color.purple);
			menu_settings_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_settings_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.purple));
			ImageView menu_favorite_d = (ImageView)view.findViewById(R.id.menu_favorite_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_important,R.color.blue);
			menu_favorite_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_favorite_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.blue));
			ImageView menu_find_d = (ImageView)view.findViewById(R.id.menu_find_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_find,R.color.indigo);
			menu_find_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_find_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.indigo));
			ImageView menu_history_d = (ImageView)view.findViewById(R.id.menu_history_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_history,R.color.amber);
			menu_history_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_history_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.amber));
			ImageView menu_delete_d = (ImageView)view.findViewById(R.id.menu_delete_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_delete,R.color.red);
			menu_delete_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_delete_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.red));
			ImageView menu_whitelist_d = (ImageView)view.findViewById(R.id.menu_whitelist_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_whitelist,R.color.teal);
			menu_whitelist_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_whitelist_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_private_d = (ImageView)view.findViewById(R.id.menu_private_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_spy,R.color.gray_n);
			menu_private_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_private_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.gray_n));
			ImageView menu_tor_d = (ImageView)view.findViewById(R.id.menu_tor_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_tor,R.color.tor);
			menu_tor_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_tor_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.tor));
			ImageView menu_exit_d = (ImageView)view.findViewById(R.id.menu_exit_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_exit,R.color.orange);
			menu_exit_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_exit_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.orange));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_home,R.color.green);
			back_home.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) back_home.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.green));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_important,R.color.blue);
			fav_add.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) fav_add.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.blue));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_new,R.color.purple);
			shortcut_add.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) shortcut_add.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.purple));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_share,R.color.indigo);
			hist_share.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) hist_share.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.indigo));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_pdf_white,R.color.teal);
			print_pdf.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) print_pdf.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.teal));
		} else if (userAppTheme.equals("DARK")){
			find_prev.setBackgroundResource(R.drawable.rounded_button_dark);
			find_next.setBackgroundResource(R.drawable.rounded_button_dark);
			find_exit.setBackgroundResource(R.drawable.rounded_button_dark);
			ImageView menu_history_next_d = (ImageView)view.findViewById(R.id.menu_history_next_d);
			Drawable drawable = changeDrawableColor(activity,R.drawable.ic_action_next_item,R.color.teal);
			menu_history_next_d.setImageDrawable(drawable);
			GradientDrawable gradientDrawable = (GradientDrawable) menu_history_next_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_settings_d = (ImageView)view.findViewById(R.id.menu_settings_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_settings,R.color.teal);
			menu_settings_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_settings_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_favorite_d = (ImageView)view.findViewById(R.id.menu_favorite_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_important,R.color.teal);
			menu_favorite_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_favorite_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_find_d = (ImageView)view.findViewById(R.id.menu_find_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_find,R.color.teal);
			menu_find_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_find_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_history_d = (ImageView)view.findViewById(R.id.menu_history_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_history,R.color.teal);
			menu_history_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_history_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_delete_d = (ImageView)view.findViewById(R.id.menu_delete_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_delete,R.color.teal);
			menu_delete_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_delete_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_whitelist_d = (ImageView)view.findViewById(R.id.menu_whitelist_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_whitelist,R.color.teal);
			menu_whitelist_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_whitelist_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_private_d = (ImageView)view.findViewById(R.id.menu_private_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_spy,R.color.teal);
			menu_private_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_private_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_tor_d = (ImageView)view.findViewById(R.id.menu_tor_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_tor,R.color.teal);
			menu_tor_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_tor_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_exit_d = (ImageView)view.findViewById(R.id.menu_exit_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_exit,R.color.teal);
			menu_exit_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_exit_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_home,R.color.teal);
			back_home.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) back_home.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_important,R.color.teal);
			fav_add.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) fav_add.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_new,R.color.teal);
			shortcut_add.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) shortcut_add.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_share,R.color.teal);
			hist_share.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) hist_share.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_pdf_white,R.color.teal);
			print_pdf.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) print_pdf.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.teal));
		}
		back_browsing_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                homeMode = false;
                switchHome();
                // Leaving home clears the selected RSS tag and id. -1 marks that no id is
                // selected.
                RSStag = null;
                RSSid = -1;
                // The pager has three base pages, and back browsing trims it back to them. Index 4
                // goes before index 3 because removing 3 first would shift the fifth page down and
                // make remove(4) throw. With 5 pages, two are dropped; with 4, one; with 3 or
                // fewer, the list stays as it is.
                if (listFragment.size() == 5) {
                    listFragment.remove(4);
                    listFragment.remove(3);
                    startPagerAdapter.notifyDataSetChanged();
                } else if(listFragment.size() == 4) {
                    listFragment.remove(3);
                    startPagerAdapter.notifyDataSetChanged();
                }
                popupWindow.dismiss();
            }
        });
		back_home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The pager is refreshed after switching so the home pages are rebuilt on entry.
				homeMode = true;
				switchHome();
				refreshPager();
				popupWindow.dismiss();
			}
		});
		l_history_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Forward navigation is attempted only when the web view has a forward entry; the
				// popup closes either way.
				if(targetedwebview.canGoForward()) {
					targetedwebview.goForward();
				}
				popupWindow.dismiss();
			}
		});
		l_tor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Each screen entry opens TATFragmentActivity with a fragment tag and title in its
				// extras, then closes the popup.
				Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
				Bundle b = new Bundle();
				b.putString("fragment_tag", "TOR");
				b.putString("fragment_title", "Tor with orbot");
				intent.putExtras(b);
				startActivity(intent);
				popupWindow.dismiss();
			}
		});
		l_exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The task goes to the background first, so the optional clearing below runs while
				// the user is already away. finish() runs whether or not clearing is enabled.
				moveTaskToBack(true);
				Boolean clearExit = getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE).getBoolean("sp_clear_exit", false);
				// Clear data on exit if enabled in preferences
				if(clearExit) {
					// Open TATsqlite
					SQLiteDatabase db = TATSqlite.getInstance(getApplicationContext(),"tap_and_trust",null,7).open();
					// Clear form data and cookies
					WebViewDatabase.getInstance(WebViewActivity.this).clearFormData();
					// removeAllCookies(callback) exists only from API 21. A null callback means no
					// notification when removal finishes. Older releases use removeAllCookie().
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
						CookieManager.getInstance().removeAllCookies(null);
					} else {
						CookieManager.getInstance().removeAllCookie();
					}
					targetedwebview.clearCache(true);
					WebViewActivity.trimCache(activity);
					targetedwebview.clearFormData();
					targetedwebview.clearHistory();
					// Clear temporary tabs
					new TATTabsDAO(activity,db).removeAllTabs();
					new TATHistoryDAO(getApplicationContext(),db).removeAllEntry();
				}
				finish();
			}
		});
		// UserAgent management
		l_ua_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the row toggles the checkbox, and that toggle goes through
				// the same change listener as a direct tap.
				l_userAgent.performClick();
			}
		});
		TATWebViewClient.checkGoForward(activity,targetedwebview);
		// The checkbox state comes from comparing the current user agent with newUA, so both
		// strings must match exactly. It is set before the change listener below is attached, so
		// this setChecked(true) neither rewrites the preference nor reloads the page.
		if(TATWebView.currentUserAgent.equals(newUA)){
			l_userAgent.setChecked(true);
		}
		l_userAgent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The chosen agent is applied to the current web view and saved as sp_userAgent.
                // Unchecking restores TATWebView.nativeUserAgent.
                SharedPreferences.Editor editor = getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE).edit();
                if (isChecked) {
                    targetedwebview.getSettings().setUserAgentString(newUA);
                    editor.putString("sp_userAgent", newUA);
                } else {
                    editor.putString("sp_userAgent", TATWebView.nativeUserAgent);
                    targetedwebview.getSettings().setUserAgentString(TATWebView.nativeUserAgent);
                }
                editor.apply();
                // getUrl() is null before any page has loaded, so nothing is reloaded then. The
                // start page is also never reloaded; only a real page is fetched again with the
                // new agent.
                if (!(targetedwebview.getUrl() == null)) {
                    if (!targetedwebview.getUrl().equals(url_start_page)) {
                        targetedwebview.loadUrl(targetedwebview.getUrl());
                    }
                }
            }
        });
		// Private mode management
		l_private.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchToIncognito(null);
				popupWindow.dismiss();
			}
		});
		hist_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The current page URL is shared as the text and its title as the subject. Both
                // are read at the moment of the tap.
                String shareBody = targetedwebview.getUrl();
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,targetedwebview.getTitle());
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                popupWindow.dismiss();
            }
        });
		// Print PDF
		print_pdf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup is dismissed first, so it is gone before a permission dialog or the
				// print task appears.
				popupWindow.dismiss();
				// From API 23 both storage permissions must be granted at run time before the PDF
				// task starts. If either is missing, only the request is made here. Request code
				// 123 identifies this request in the permission result callback.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						// permission has been granted, continue as usual
						new PrintPDFAsyncTask(WebViewActivity.this, targetedwebview).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
					}
				} else {
					// permission is automatically granted on sdk<23 upon installation
					new PrintPDFAsyncTask(WebViewActivity.this, targetedwebview).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		// Favorite bookmark management
		fav_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
                // The URL is captured once, when the menu item is tapped, so the dialog saves that
                // page even if the web view navigates while the dialog is open. Nothing happens
                // when no page is loaded or when the page is the start page.
                final String url = targetedwebview.getUrl();
                if (url != null) {
                    if (!url.equals(url_start_page)) {
                        SQLiteDatabase db = TATSqlite.getInstance(activity,"tap_and_trust",null,7).open();
                        final EditText edittext = new EditText(activity);
                        TextView moveTo = new TextView(activity);
                        moveTo.setText(activity.getString(R.string.move_fav));
                        AlertDialog.Builder builder;
                        if(userAppTheme.equals("LIGHT")) {
                            edittext.setHintTextColor(ContextCompat.getColor(activity, R.color.black));
                            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,R.style.lightDialog));
                            edittext.setTextColor(ContextCompat.getColor(activity, R.color.black));
                        }
                        else {
                            edittext.setHintTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                            edittext.setTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
                        }
                        edittext.setSelection(edittext.getText().length());
                        LinearLayout layout = new LinearLayout(activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        builder.setMessage(R.string.change_fav_title);
                        edittext.setText(targetedwebview.getTitle());
                        layout.addView(edittext);
                        layout.addView(moveTo);
                        // Get Folder list
                        ArrayList<String> favoriteFolders = new TATFavoriteDAO(activity, db).getFavoriteFolder();
                        // A null folder list is treated as empty. "/" is always added last as the
                        // root choice and preselected. If the list already held "/", getPosition
                        // returns the first match.
                        if(favoriteFolders==null){
                            favoriteFolders = new ArrayList<>();
                        }
                        favoriteFolders.add("/");
                        final Spinner spinner = new Spinner(activity);
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, favoriteFolders);
                        spinner.setAdapter(spinnerArrayAdapter);
                        spinner.setSelection(spinnerArrayAdapter.getPosition("/"));
                        layout.addView(spinner);
                        // The 25 dp padding is converted to pixels. At density 2.0 it becomes 50
                        // px on every side.
                        float d = getResources().getDisplayMetrics().density;
                        int margin = (int) (25 * d);
                        layout.setPadding(margin, margin, margin, margin);
                        builder.setView(layout);
                        builder.setCancelable(false).setPositiveButton(getString(R.string.alert_not_default_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // A blank or whitespace-only title saves nothing. The
                                        // title is trimmed both for this check and for what is
                                        // stored.
                                        if (edittext.getText().toString().trim().length() > 0) {
                                            Favorite favorite = new Favorite();
                                            favorite.setUrl(url);
                                            favorite.setTitle(edittext.getText().toString().trim());
                                            try {
                                                // When the URL cannot be parsed, the favourite is
                                                // saved with an empty domain instead of being
                                                // dropped.
                                                favorite.setDomain(TATTools.getDomainName(url));
                                            } catch (URISyntaxException e) {
                                                favorite.setDomain("");
                                                e.printStackTrace();
                                            }
                                            TATFavorite favoriteFolder = new TATFavoriteDAO(activity, db)
                                                    .getFavoriteyFolderByName(spinner.getSelectedItem().toString());
                                            // An unknown folder name, including the "/" root that
                                            // the spinner always offers, gives folder id 0.
                                            if (favoriteFolder != null) {
                                                favorite.setFolderId(favoriteFolder.getId());
                                            } else {
                                                favorite.setFolderId(0);
                                            }
                                            new ManageFavoriteAsyncTask(getApplicationContext(), 1, favorite, 0,WebViewActivity.this)
                                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                                            dialog.dismiss();
                                        }
                                    }
                                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        // Show the keyboard when the dialog opens
                        if (alert.getWindow() != null) {
                            // Requesting a visible soft input state opens the keyboard together
                            // with the dialog, so the title can be edited straight away.
                            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        }
                        alert.show();
                    }
                }
            }
        });
		// Shortcut add
		shortcut_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String url = targetedwebview.getUrl();
                if (url != null) {
                    String name = targetedwebview.getTitle();
					Intent shortcutIntent;
					try {
						String domain = TATTools.getDomainName(url);
						// The favicon is read from path + "favicon_" + domain + ".png". decodeFile
						// returns null when that file is missing or cannot be decoded, which
						// triggers the fallback below.
						Bitmap icon =  BitmapFactory.decodeFile(path + "favicon_" + domain + ".png");
						// If no favicon, load the app logo
	                    if(icon==null) {
		                    icon = BitmapFactory.decodeResource(getApplicationContext()
								    .getResources(),R.drawable.browser_icon);
	                    }
						shortcutIntent = new Intent(getApplicationContext(), WebViewActivity.class);
						shortcutIntent.setData(Uri.parse(url));
						shortcutIntent.setAction(Intent.ACTION_MAIN);
						Intent intent = new Intent();
						// The launcher icon is 48 dp square. At density 3.0 that is 144 px. The
						// icon is rescaled only when it is not already that exact size.
						final int iconSize = (int) (48 * getResources().getDisplayMetrics().density);
	                    Bitmap iconTemp;
	                    if (icon.getWidth() != iconSize || icon.getHeight() != iconSize) {
		                    iconTemp = Bitmap.createScaledBitmap(icon,iconSize,iconSize,true);
	                    } else {
		                    iconTemp = icon;
	                    }
						intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
						intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconTemp);
						// The shortcut is requested through the launcher broadcast. The intent it
						// opens carries the page URL as data, with ACTION_MAIN, targeting this
						// activity.
						intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
						getApplicationContext().sendBroadcast(intent);
						// The shortcut button stays disabled for the rest of this menu instance,
						// so repeated taps cannot broadcast the same shortcut twice. The next
						// popupDisplay call looks up the button again.
						shortcut_add.setEnabled(false);
						shortcut_add.setClickable(false);
						popupWindow.dismiss();
						Toast.makeText(activity, R.string.shorcut_created, Toast.LENGTH_SHORT).show();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
            }
        });
		//Find in page activator
		l_find.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The find bar takes the place of the bottom bar, and bottomBarVisible records
                // that it is showing.
                bar_container.setVisibility(View.GONE);
                popupWindow.dismiss();
                find_container.setVisibility(View.VISIBLE);
                bottomBarVisible = true;
                find_text.requestFocus();
                showKeyboardForFocusedView(activity,search);
            }
        });
		//Go to delete ui settings
		l_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ClearDataActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
		//Go to settings ui
		l_settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
                Bundle b = new Bundle();
                b.putString("fragment_tag", "SETTINGS");
                b.putString("fragment_title", getString(R.string.action_settings));
                intent.putExtras(b);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
		//Go to history ui
		l_history.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
                Bundle b = new Bundle();
                b.putString("fragment_tag", "HISTORY");
                b.putString("fragment_title", getString(R.string.browser_history));
                intent.putExtras(b);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
		//Go to favorite ui
		l_favorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
                Bundle b = new Bundle();
                b.putString("fragment_tag", "FAVORITE");
                b.putString("fragment_title", getString(R.string.browser_favorite));
                intent.putExtras(b);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
		//Go to whitelist ui
		l_whitelist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
                Bundle b = new Bundle();
                b.putString("fragment_tag", "WHITELIST");
                b.putString("fragment_title", getString(R.string.whitelist));
                intent.putExtras(b);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
		//Popup window settings
		popupWindow.setFocusable(true);
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(view);
	}
}
