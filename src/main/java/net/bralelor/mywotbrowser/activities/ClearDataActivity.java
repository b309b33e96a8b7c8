/*
 * Shows a non-cancelable dialog with four checkboxes for cache, cookies, history and form data,
 * and clears whichever are selected when the positive button is pressed. onCreate applies the
 * light or dark style from WebViewActivity.userAppTheme and links each checkbox to a boolean
 * field. It also appends the combined size of the cache and WebView data folders to the cache
 * label. On confirm, form data, cache and history are reported to WebViewActivity through
 * sendResult under CD_TARGET, cookies are removed through CookieManager, files are deleted with
 * deleteDir and trimCache, and history rows are removed from SQLite; both buttons finish the
 * activity.
 */
package net.bralelor.mywotbrowser.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.File;
import java.util.Locale;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.utils.TATTools;

public class ClearDataActivity extends Activity {

    protected Activity activity;
    /**
     * Key under which the clearing codes below are passed to WebViewActivity.sendResult.
     */
    public static final String CD_TARGET = "clear-data-target";
    /**
     * Result codes that each name one kind of clearing; cookies have no code because they are
     * removed here directly.
     */
    public static final int CLEAR_HISTORY=1;
    public static final int CLEAR_CACHE=2;
    public static final int CLEAR_DATA_FORM=3;
    /**
     * Checkbox states read by the positive button; they start true, so a box the user never
     * toggles counts as selected.
     */
    public Boolean cb_cache_c = true,cb_cookies_c = true,cb_history_c=true,cb_form_data_c=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to take effect; a value other than LIGHT or
        // DARK leaves the default theme.
        if(WebViewActivity.userAppTheme.equals("LIGHT"))
            super.setTheme(R.style.lightDialog);
        else if(WebViewActivity.userAppTheme.equals("DARK"))
            super.setTheme(R.style.darkDialog);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clear_cache_inject);
        activity=this;
        // A separately inflated copy of the layout becomes the dialog body, so the checkboxes set
        // up here are the ones the user sees.
        final View checkBoxView=View.inflate(this, R.layout.clear_cache_inject,null);
        final CheckBox cb_cache=checkBoxView.findViewById(R.id.cache);
        final CheckBox cb_cookies=checkBoxView.findViewById(R.id.cookies);
        final CheckBox cb_history=checkBoxView.findViewById(R.id.history);
	    final CheckBox cb_form_data=checkBoxView.findViewById(R.id.form_data);
	    
	    // Each listener copies its box's state into the matching field so the dialog's click
	    // handler can read it later.
	    cb_cache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    cb_cache_c=isChecked;
		    }
	    });
	    cb_form_data.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    cb_form_data_c=isChecked;
		    }
	    });
	    cb_cookies.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    cb_cookies_c=isChecked;
		    }
	    });
	    cb_history.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    cb_history_c=isChecked;
		    }
	    });

        AlertDialog.Builder builder;
        // Unlike the theme choice above, any value other than LIGHT gets the dark dialog style and
        // text color here.
        if(WebViewActivity.userAppTheme.equals("LIGHT")) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
            cb_cache.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
            cb_form_data.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
            cb_cookies.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
            cb_history.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
        }
        else {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
            cb_cache.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_text_color));
            cb_form_data.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_text_color));
            cb_cookies.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_text_color));
            cb_history.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_text_color));
        }

	    //cache calcul
	    long sizeCache=0,sizeCacheWeb=0;
	    sizeCache = TATTools.folderSize(getCacheDir());
	    // The WebView keeps its data in "app_webview", which sits next to the cache directory. It
	    // is measured here and deleted by trimCache when cookies are cleared too.
	    File file = new File(getCacheDir().getParent() + "/app_webview");
	    sizeCacheWeb= TATTools.folderSize(file);
	    // The label changes only when at least one folder has a positive size; e.g. 2,500,000 and
	    // 1,250,000 bytes give 2.50 + 1.25, so the label ends in (3.75 Mb), using decimal
	    // megabytes and the default locale's decimal separator.
	    if(!((sizeCache<=0)&&(sizeCacheWeb<=0))){
		    Float fsizeCache=0f,fsizeCacheWeb=0f;
		    if(sizeCache>0)
			    fsizeCache=(float)sizeCache/1000000;
		    if(sizeCacheWeb>0)
			    fsizeCacheWeb=(float)sizeCacheWeb/1000000;
		    Float ftsize=fsizeCache+fsizeCacheWeb;
		    String mb= String.format(Locale.getDefault(),"%.2f",ftsize);
			cb_cache.setText(cb_cache.getText().toString()+" ("+mb+" Mb)");
	    }

        builder.setTitle(getString(R.string.clear_history));
        builder.setView(checkBoxView);
        builder .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_clear),
                        new DialogInterface.OnClickListener() {
                            // Runs the selected actions in a fixed order (form data, cookies,
                            // cache, history) and then closes the activity.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //Clear form data
	                            if(cb_form_data_c)
	                                WebViewActivity.sendResult(activity,CD_TARGET,CLEAR_DATA_FORM);
	                            //Clear Cookies
	                            if(cb_cookies_c) {
		                            // From Lollipop on, removeAllCookies is used with a null
		                            // callback; older versions fall back to removeAllCookie.
		                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		                                CookieManager.getInstance().removeAllCookies(null);
		                            else
		                                CookieManager.getInstance().removeAllCookie();
	                            }
	                            //Clear Cache
	                            if(cb_cache_c) {
		                            WebViewActivity.sendResult(activity,CD_TARGET,CLEAR_CACHE);
		                            // Any exception from deleting files is caught and ignored, so
		                            // the history step and finish still run.
		                            try{
			                            File dir = getCacheDir();
			                            deleteDir(dir);
			                            // The WebView data folder holds the cookie store too, so
			                            // it goes only when cookies are cleared as well.
			                            if(cb_cookies_c)
				                            trimCache();
		                            }
		                            catch (Exception e){
		                            }
	                            }
                                //Clear History
                                if(cb_history_c) {
	                                WebViewActivity.sendResult(activity, CD_TARGET, CLEAR_HISTORY);

	                                // Opens the history database through the TATSqlite helper and
	                                // deletes all its entries through TATHistoryDAO.
	                                SQLiteDatabase bddTATHistory = TATSqlite.getInstance(activity.getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION).open();
	                                TATHistoryDAO mDbHistoryHelper = new TATHistoryDAO(getApplicationContext(), bddTATHistory);
	                                mDbHistoryHelper.removeAllEntry();
                                }
	                            finish();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel closes without sending any result or deleting anything.
                                finish();
                            }
                        }).show();
    }

	// delete a directory
	public static boolean deleteDir(File dir) {
		// Deletes depth-first, removing each child before the directory itself. The first child
		// that fails stops the walk and returns false, leaving the rest in place. A null path or
		// one that is neither a file nor a directory returns false. Called with getCacheDir, it
		// removes the cache directory itself as well as its contents.
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (String aChildren : children) {
				boolean success = deleteDir(new File(dir, aChildren));
				if (!success) {
					return false;
				}
			}
			return dir.delete();
		} else if(dir!= null && dir.isFile()) {
			return dir.delete();
		} else {
			return false;
		}
	}
	
	// clean cache web
	void trimCache() {
    	
        try {
        	// Uses the same app_webview path that onCreate measures and deletes it only if it
        	// exists as a directory; errors are printed, not rethrown.
        	String webviewDataPath=getCacheDir().getParent()+"/app_webview";
            File dir = new File(webviewDataPath);

            if (dir!= null && dir.isDirectory()) {
                deleteDir(dir);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
