package net.bralelor.mywotbrowser.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bralelor.mywotbrowser.R;

/**
 * Finds other installed apps that can open url_str and launches one of them with it.
 */
public class TATLaunchApp {

    /**
     * Keyed by application label. Two packages with the same label keep only the last one put.
     * Packages whose label lookup fails all share the key "(unknown)".
     */
    private Map<String, String> wot_browsers_name_package = new HashMap<String, String>();
    /**
     * The activity of current context.
     */
    private Activity activity;
    /**
     * The url to launch in the choose apps.
     */
    private String url_str;

    /**
     * Constructor.
     *
     * @param activity The activity of current context.
     * @param url      The url to transmit to the requested applications.
     */
    public TATLaunchApp(Activity activity, String url){
        this.activity = activity;
        this.url_str = url;
        // The map is built once, from the url given here, and never refreshed.
        this.instanceWOTBrowsers();
    }

    /**
     * Launch application with a url.
     *
     * @param packageName The package name of the application.
     */
    public void launchApp(String packageName){
        Intent appsIntent = new Intent(Intent.ACTION_VIEW);
        appsIntent.setData(Uri.parse(url_str));
        appsIntent.setPackage(packageName);

        // The browser application-id extra; here it carries the target package name.
        appsIntent.putExtra("com.android.browser.application_id", packageName);

        activity.startActivity(appsIntent);
        // This activity is finished right after handing off, so it does not stay in the back
        // stack.
        activity.finish();
    }

    /**
     * Launch application with a url.
     *
     * @param packageName The package name of the application.
     */
    public void launchAppRSS(String packageName){
        try {
            PackageManager pm = activity.getPackageManager();

            // Returns null when the package has no launcher activity. setData then throws a
            // NullPointerException, and the catch below shows the toast instead.
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            launchIntent.setData(Uri.parse(url_str));
            activity.startActivity(launchIntent);
            activity.finish();
        } catch (Exception e) {
            Toast.makeText(activity, R.string.rss_no_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the package names of all applications able to view the url, except this one.
     */
    private List<String> getBrowserPackageName() {
        List<String> listPackageName = new ArrayList();
        Intent activityIntent = new Intent(Intent.ACTION_VIEW);

        PackageManager pm = this.activity.getPackageManager();
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.setData(Uri.parse(this.url_str));
        // MATCH_DEFAULT_ONLY keeps only activities in CATEGORY_DEFAULT, which are the ones an
        // implicit startActivity can reach.
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if(!resolveInfoList.isEmpty()) {
            for(ResolveInfo application : resolveInfoList) {
                // Excludes this app so it never offers itself. A package with several matching
                // activities is added once per activity.
                if(!application.activityInfo.packageName.equals(this.activity.getPackageName()))
                    listPackageName.add(application.activityInfo.packageName);
            }
        }
        return listPackageName;
    }

    /**
     * Get the package names of applications that handle the url but not a plain web url.
     */
    public List<String> getAutoAppsPackageName() {
        // Swaps in a plain web url to collect the generic browsers. url_str must be restored
        // before the second query, or both sets would be equal and the result empty. Example: the
        // url opens in A, B and X, a plain web url opens in A and B, so the result is [X].
        String saveOldUrl = url_str;
        url_str = "http://example.com";
        Set<String> webPackages = new HashSet<>(getBrowserPackageName());
        url_str = saveOldUrl;
        Set<String> urlPackages = new HashSet<>(getBrowserPackageName());
        // Sets.difference is a view over both sets, so it is copied into a list. The order of the
        // result is unspecified.
        Set<String> onlyUrlPackages = Sets.difference(urlPackages, webPackages);
        return new ArrayList<String>(onlyUrlPackages);
    }

    /**
     * Get icon application.
     *
     * @param packageName the package application to get icon.
     */
    public Drawable getApplicationIcon(String packageName) {
        // Stays null when the package is not installed.
        Drawable ico = null;
        try {
            ico = this.activity.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ico;
    }

    /**
     * Get name application.
     *
     * @param packageName the package application to get name.
     */
    public String getApplicationName(String packageName) {
        final PackageManager pm = this.activity.getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
            e.printStackTrace();
        }
        // A package that is not found gives the literal "(unknown)".
        return ai != null ? pm.getApplicationLabel(ai).toString() : "(unknown)";
    }

    /**
     * return the packageName by AppName from the WOT Browser
     *
     * @param appName the application name.
     */
    public String getApplicationPackage(String appName) {
        // Returns null for a name that is not in the map.
        return wot_browsers_name_package.get(appName);
    }

    /**
     * Fill the map of browser application names to package names.
     */
    private void instanceWOTBrowsers() {
        List<String> browsersList = this.getBrowserPackageName();
        for (String packageName : browsersList) {
            this.wot_browsers_name_package.put(this.getApplicationName(packageName), packageName);
        }
    }
}
