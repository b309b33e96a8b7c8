package net.bralelor.mywotbrowser;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.hphosts.HpHostsUpdateService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the browser under Robolectric the way the start command does: the launcher activity from the
 * manifest, a URL handed in as VIEW data, the web engine's callbacks played for loaded pages, and
 * a picture of the window. Tests use the same steps.
 */
public final class Browser {

    private static Map<Field, Object> initialStatics;

    private Browser() { }

    /** Puts every static field of the app back to the value it had before the first test. */
    public static void resetStatics() throws Exception {
        if (initialStatics == null) {
            initialStatics = new HashMap<>();
            for (Class<?> c : appClasses()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        initialStatics.put(f, copy(f.get(null)));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            e.getKey().set(null, copy(e.getValue()));
        }
        resetBroadcasts();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(Object value) {
        if (value instanceof Map) {
            return new HashMap((Map) value);
        }
        if (value instanceof Collection) {
            return new ArrayList((Collection) value);
        }
        return value;
    }

    private static List<Class<?>> appClasses() throws Exception {
        ClassLoader loader = Browser.class.getClassLoader();
        String base = "net/bralelor/mywotbrowser";
        File root = new File(loader.getResource(base + "/activities/WebViewActivity.class").toURI())
                .getParentFile().getParentFile();
        List<Class<?>> classes = new ArrayList<>();
        collect(root, base.replace('/', '.'), loader, classes);
        return classes;
    }

    private static void collect(File dir, String pkg, ClassLoader loader, List<Class<?>> out) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                collect(f, pkg + "." + f.getName(), loader, out);
            } else if (f.getName().endsWith(".class") && !f.getName().startsWith("R$") && !f.getName().equals("R.class")) {
                out.add(Class.forName(pkg + "." + f.getName().replace(".class", ""), false, loader));
            }
        }
    }

    /** The intent another app or the launcher uses: MAIN/LAUNCHER, or VIEW with the URL as data. */
    public static Intent launchIntent(String url) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent;
        if (url == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        return intent;
    }

    /** Starts the activity the intent names, with the whole create/start/resume sequence. */
    public static <T extends Activity> T start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tab's WebView that is shown. */
    public static WebView currentTab(WebViewActivity activity) {
        FrameLayout container = activity.findViewById(R.id.webiew_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                return (WebView) child;
            }
        }
        return null;
    }

    /**
     * Plays the web engine for the page the tab last loaded: the WebViewClient hears that the page
     * started and finished. Returns the URL, or null when the tab loaded nothing.
     */
    public static String playPage(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        if (url == null || url.startsWith("javascript:")) {
            return null;
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        idle();
        client.onPageFinished(view, url);
        idle();
        return url;
    }

    /** Draws the activity's window into a PNG under target/. */
    public static File savePicture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Runs the hosts-list update the browser asked for with startService (Robolectric only records
     * the call) and waits, at most 20 s, for its result broadcast while idling the main looper.
     * Returns the broadcast's "updated" value, or null when no update was asked for or none came.
     */
    public static Integer runHostsUpdate() throws InterruptedException {
        Application context = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(context).getNextStartedService();
        if (service == null) {
            return null;
        }
        final Integer[] updated = new Integer[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                updated[0] = intent.getIntExtra("updated", 0);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.registerReceiver(receiver, new IntentFilter(HpHostsUpdateService.UPDATE_RESULT));
        Robolectric.buildService(HpHostsUpdateService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 1000 && updated[0] == null; i++) {
            idle();
            Thread.sleep(20);
        }
        broadcasts.unregisterReceiver(receiver);
        return updated[0];
    }

    /**
     * Drops the receivers that earlier tests' activities left in LocalBroadcastManager: its instance
     * is a static of the support library, so without this an old browser also gets the broadcasts.
     */
    private static void resetBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the browser afresh (see {@link #open()}) with the reputation lookup switched off. */
    public static ActivityController<WebViewActivity> startWithoutReputation() throws Exception {
        resetStatics();
        RuntimeEnvironment.getApplication().getSharedPreferences("WOT_BROWSER_PREF", 0).edit()
                .putBoolean("sp_disable_wot", true).commit();
        return open();
    }

    /** Starts the browser from its launcher intent, its window shown and focused as on a screen. */
    public static ActivityController<WebViewActivity> open() {
        ActivityController<WebViewActivity> browser =
                Robolectric.buildActivity(WebViewActivity.class, launchIntent(null)).setup();
        browser.windowFocusChanged(true);
        idle();
        return browser;
    }

    /**
     * Plays the web engine for the URL the tab loaded last, as a visit: the page starts, the engine
     * commits it to the tab's history and reports the visit, and the page finishes. When the start
     * sends the tab to another URL (private mode does), that one is played instead. Scripts the app
     * injects (javascript: URLs) do not change the page the tab shows. Returns the URL.
     */
    public static String visit(WebView view) {
        ShadowWebView web = shadowOf(view);
        String url = web.getLastLoadedUrl();
        WebViewClient client = web.getWebViewClient();
        client.onPageStarted(view, url, null);
        idle();
        String next = web.getLastLoadedUrl();
        if (!next.equals(url) && !next.startsWith("javascript:")) {
            return visit(view);
        }
        web.pushEntryToHistory(url);
        client.doUpdateVisitedHistory(view, url, false);
        client.onPageFinished(view, url);
        idle();
        return url;
    }

    /** Idles the main looper until the condition holds, while AsyncTasks work on their threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(5);
        }
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("still waiting after 5 s");
        }
    }

    /** Idles the main looper until no AsyncTask is running any more, so that every result has come. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0);
    }

    /** A layout pass of the view at once, as a frame makes one: a list tells its scroll listener the rows shown. */
    public static void layOut(View view) {
        view.forceLayout();
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Starts the activity that the given one asked for last (a screen opened from a menu). */
    public static <T extends Activity> T follow(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Types the URL into the address bar, presses Enter and plays the visit; returns the tab. */
    public static WebView go(WebViewActivity browser, String url) {
        TextView bar = browser.findViewById(R.id.searchfield);
        bar.setText(url);
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        WebView tab = currentTab(browser);
        visit(tab);
        return tab;
    }

    /** Plays the engine asking the tab's WebViewClient for a resource of its page (a GET, not the main frame). */
    public static WebResourceResponse requestResource(WebView tab, final String url) {
        return shadowOf(tab).getWebViewClient().shouldInterceptRequest(tab, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }
}
