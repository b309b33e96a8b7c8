/*
 * Static helpers shared across the browser cover locale and URL parsing, Gson and Bundle
 * serialization, dp and pixel conversion, preference-backed flags and maps, favicon file lookup,
 * and blocking network and media queries. The methods are independent apart from shared state.
 * Favicon lookups build paths from WebViewActivity.path, getTabIdFromWebviewId reads
 * WebViewActivity.listOfTabs, and getMediaInfo reuses one static MediaMetadataRetriever.
 * serializeBundle and unserializeBundle, the Gson serialize and unserialize methods, and saveMap
 * and loadMap each read back what their partner writes. Several methods catch their own exceptions
 * and report failure as null, -1 or an empty map.
 */
package net.bralelor.mywotbrowser.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.URLUtil;

import com.google.common.net.InternetDomainName;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.bralelor.mywotbrowser.activities.WebViewActivity;

import org.json.JSONObject;
import org.jsoup.nodes.Element;

public class TATTools {

    /**
     * One retriever serves every getMediaInfo call, and each call replaces the data source set by
     * the previous one.
     */
    private static MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private static final String URL_REGEX = "^(?i)((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$";

    public static String currentLocale(Context context){
        Locale current = null;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = context.getResources().getConfiguration().getLocales().get(0);
        } else{
            current = context.getResources().getConfiguration().locale;
        }

        // Keeps only the language part of the locale text: "fr_FR" gives "fr", and a locale
        // without a country gives its language unchanged.
        return current.toString().split("_")[0];

    }

    private HashMap<String, Boolean> getHashLocale(){
        HashMap<String, Boolean> trans_local = new HashMap<String, Boolean>();
        trans_local.put("FR", true);
        trans_local.put("EN", true);
        trans_local.put("IT", true);
        trans_local.put("PT", true);
        trans_local.put("ES", true);
        trans_local.put("KO", true);
        trans_local.put("RU", true);
        return trans_local;
    }

    /**
     * Returns null for a null url or one whose parse has no host; android.net.Uri reads a string
     * without a scheme, such as "example.com", as a path, so its host is null.
     */
    public static String getDomainName(String url) throws URISyntaxException {
        String host = null;
        if(url != null){
            Uri uri =  Uri.parse(url).buildUpon().build();
            if(uri != null) {
                host = uri.getHost();
            }
        }
        return host;
    }

    public static String getTopPrivateDomain(String url) throws URISyntaxException {
        String topDomain = null;
        if(url != null){
            Pattern patt = Pattern.compile(URL_REGEX);
            Matcher matcher = patt.matcher(url);
            if(matcher.matches()) {
                try {
                    URL url_query = new URL(url);
                    String host = url_query.getHost();
                    InternetDomainName domainName = InternetDomainName.from(host);

                    try {
                        topDomain = domainName.topPrivateDomain().toString();
                    } catch (IllegalStateException ise) {
                        // No top private domain: result stays null
                    }
                } catch (MalformedURLException | IllegalArgumentException mue) {
                    // Malformed url, or a host that is no domain name (an IP address): result stays null
                }
            }

        }
        return topDomain;
    }

    public static String serialize_element(Element element) {
        Gson gson = new Gson();
        return gson.toJson(element);
    }

    public static Element unserialize_element(String string) {
        Gson gson = new Gson();
        return gson.fromJson(string, Element.class);
    }

    /**
     * The array becomes a JSON array, so {"a","b"} becomes ["a","b"], which unserialize_string
     * turns back into an array.
     */
    public static String serialize_string(String[] stringArray) {
        Gson gson = new Gson();
        return gson.toJson(stringArray);
    }

    public static String[] unserialize_string(String string) {
        Gson gson = new Gson();
        return gson.fromJson(string, String[].class);
    }

    public static int convertDpToPixel(Context mContext, int dp){
        Resources resources = mContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale for density-independent pixels: at 480 dpi, 10 dp gives 30
        // px. The int cast truncates any fraction.
        int px = (int)(dp * (metrics.densityDpi / 160f));
        return px;
    }

    public static int convertPixelsToDp(Activity mContext, int px) {
        Resources resources = mContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Same scale inverted, also truncated: at 480 dpi, 45 px gives 15 dp and 44 px gives 14,
        // since 14.67 is cut down.
        int dp = (int)(px / (metrics.densityDpi / 160f));
        return dp;
    }

    /**
     * True when "sp_disable_wot" is set, or when the stored "default_action_api_error_time" lies
     * after the current time, so that value works as a deadline. Its default of -1 is always in
     * the past, so with nothing stored only the flag decides.
     */
    public static Boolean WOTDisabled(Activity activity){

        SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
        boolean wot_disable = sharedpreferences.getBoolean("sp_disable_wot", false);

        if(!wot_disable){
            long default_action_api_error_time = sharedpreferences.getLong("default_action_api_error_time", -1);
            Date date= new Date(System.currentTimeMillis());
            long current_milli = date.getTime();

            if(default_action_api_error_time > current_milli){
                wot_disable=true;
            }else{
                wot_disable=false;
            }
        }

        return wot_disable;
    }

    public static String serializeBundle(Bundle webviewBundle) {

        Parcel parcel = Parcel.obtain();

        try {
            // The Bundle is flattened into the parcel, and the parcel bytes are gzip-compressed
            // and then Base64-encoded so the result fits in a String.
            parcel.writeBundle(webviewBundle);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream zos = new GZIPOutputStream(new BufferedOutputStream(bos));
            zos.write(parcel.marshall());
            // Closing the gzip stream before bos is read flushes the buffered bytes and writes the
            // gzip trailer; reading bos earlier would give incomplete data.
            zos.close();

            // Encode the compressed bytes as Base64.
            return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The parcel goes back to the pool on every path, including the null return after an
            // IOException.
            parcel.recycle();
        }
    }


    /**
     * Reverses serializeBundle: Base64 decode, gunzip in 1024-byte chunks, unmarshall into a
     * parcel, then read the Bundle. Null input returns null, and an IOException while
     * decompressing also returns null. readBundle is called without a ClassLoader, and the
     * annotation silences the lint warning about that.
     */
    @SuppressLint("ParcelClassLoader")
    public static Bundle unserializeBundle(String serializedObject) {
        Parcel parcel = Parcel.obtain();
        if (serializedObject == null)
            return null;
        try {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];

            GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(serializedObject, Base64.DEFAULT)));

            while ((nRead = zis.read(data)) != -1) {
                byteBuffer.write(data, 0, nRead);
            }

            zis.close();
            parcel.unmarshall(byteBuffer.toByteArray(), 0, byteBuffer.size());
            // unmarshall leaves the read position at the end of the data; resetting it to 0 lets
            // readBundle start at the beginning.
            parcel.setDataPosition(0);

            return parcel.readBundle();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            parcel.recycle();
        }
    }

    public static Bitmap getFaviconUrl(String url) {
        String domain;
        try {
            domain = getDomainName(url);
        } catch (URISyntaxException e) {
            return null;
        }

        // Returns null when the file is missing or BitmapFactory cannot decode it. With a null or
        // hostless url, the host part of the file name becomes the text "null".
        String file_s = WebViewActivity.path+"favicon_"+domain+".png";
        File file = new File(file_s);
        Bitmap favicon = null;
        if(file.exists()){
            favicon = BitmapFactory.decodeFile(WebViewActivity.path+"favicon_"+domain+".png");
        }

        return favicon;
    }

    public static Bitmap getFaviconDomain(String domain) {

        String file_s = WebViewActivity.path+"favicon_"+domain+".png";
        File file = new File(file_s);
        Bitmap favicon = null;
        if(file.exists()){
            favicon = BitmapFactory.decodeFile(WebViewActivity.path+"favicon_"+domain+".png");
        }

        return favicon;
    }


    public static void saveMap(Activity activity, String keyMap , Map<String, String> inputMap){

        SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
        if (sharedpreferences != null){
            // The whole map is stored as one JSON string under keyMap. The first apply commits the
            // removal and the second writes the new string, so the key ends up holding only the
            // new map.
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.remove(keyMap).apply();
            editor.putString(keyMap, jsonString);
            editor.apply();
        }
    }

    public static Map<String, String> loadMap(Activity activity, String keyMap){
        Map<String,String> outputMap = new HashMap<String,String>();
        SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
        if (sharedpreferences != null){

            try{
                // A missing key falls back to "{}", which yields an empty map.
                String jsonString = sharedpreferences.getString(keyMap, (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    // A value that is not a String throws ClassCastException, which is caught
                    // below; the entries read before it stay in the returned map.
                    String value = (String) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }catch(Exception e){

                e.printStackTrace();
            }
        }
        return outputMap;
    }


    public static <T> List<T> union(List<T> list1, List<T> list2) {
        // Passing through a HashSet drops duplicates and loses order: [a, b] and [b, c] give a, b
        // and c in hash order.
        Set<T> set = new HashSet<T>();

        set.addAll(list1);
        set.addAll(list2);

        return new ArrayList<T>(set);
    }

    /**
     * True only when date2's day is after date1's; the same day or an earlier one gives false.
     * Null input or a parse failure leaves the default true.
     */
    public static boolean compareStringDate(Activity activity, String date1, String date2){

        boolean result = true;

        if(date1 != null && date2 != null){

            String[] split_date1 = date1.split(" ");
            String[] split_date2 = date2.split(" ");

            // Only the text before the first space is parsed as yyyy-MM-dd, so any time part is
            // ignored: two stamps on the same day with different times compare as equal and give
            // false.
            String dateStart = split_date1[0];
            String dateEnd = split_date2[0];

            Locale user_locale = null;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                user_locale = activity.getResources().getConfiguration().getLocales().get(0);
            } else{
                user_locale = activity.getResources().getConfiguration().locale;
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", user_locale);

            Date convertedDateStart = null;
            Date convertedDateEnd = null;
            try {
                convertedDateStart = dateFormat.parse(dateStart);
                convertedDateEnd = dateFormat.parse(dateEnd);

                result = convertedDateEnd.compareTo(convertedDateStart) <= 0 ? false : true;
            } catch (ParseException e) {
            }
        }
        return result;
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Float variant with no truncation: at 320 dpi, 1.5 dp gives 3.0 px, and convertPixelsToDp
        // below divides by the same scale.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the fully qualified class name against each service the ActivityManager reports;
        // Integer.MAX_VALUE asks for the whole list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums file lengths and recurses into subdirectories. It returns -1 when directory is null or
     * File.length() reports 0 for it, and also when reading a file's length throws
     * NullPointerException.
     */
    public static long folderSize(File directory) {
        long length = 0;
        if(directory != null && directory.length() != 0){
            for (File file : directory.listFiles()) {
                if (file.isFile()){
                    try {
                        length += file.length();
                    }
                    catch (NullPointerException e) {
                        return -1;
                    }
                }
                else
                    length += folderSize(file);
            }
        }
        else{
            length = -1;
        }
        return length;
    }

    public static int getTabIdFromWebviewId(long webviewId){

        // Reverse lookup: the first entry whose Integer value equals webviewId supplies its Long
        // key, narrowed to int. -1 means no entry matched.
        for (Map.Entry<Long, Integer> entry : WebViewActivity.listOfTabs.entrySet()) {
            if(entry.getValue() == webviewId){
                return entry.getKey().intValue();
            }
        }
        return -1;
    }

    /**
     * Blocks until the server closes the connection, so it has to run off the Android main thread,
     * where network access is rejected. The query goes out as one line, and every reply line is
     * joined with "\n".
     */
    public static String performWhoisQuery(String host, int port, String query) throws Exception {
        // Create a new client socket. The system properties "whois.host" and "whois.port.<host>",
        // when set, replace the host and the port.
        // Closing the socket, as the try does on every way out, closes its streams too.
        try (Socket socket = new Socket(System.getProperty("whois.host", host), Integer.getInteger("whois.port." + host, port))) {

            // Create an input stream reader
            InputStreamReader isr = new InputStreamReader(socket.getInputStream());
            BufferedReader in = new BufferedReader(isr);

            // Write the query on the connection and get the output stream
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println(query);

            String line;
            String outPut = "";

            // Until there are no more lines loop and read the input stream
            while ((line = in.readLine()) != null) {

                // Append the line delimited
                outPut += line + "\n";
            }

            // Return the response
            return outPut;
        }
    }


    public static boolean isOnline(Activity activity) {
        // False when there is no active network at all.
        ConnectivityManager cm =(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static Map<String, List<String>> getHeader(String url){
        Map<String, List<String>> map = null;

        // Only URLs that URLUtil accepts are opened; otherwise, or on an IOException, the result
        // is null. Reading the header fields sends the request, and the body is then fetched with
        // getContent and printed to standard output.
        if(URLUtil.isValidUrl(url)) {
            try {
                URL url_query = new URL(url);
                URLConnection conn = url_query.openConnection();
                map = conn.getHeaderFields();
                Object content = conn.getContent();
                System.out.print(content);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public static Map<String, String> getMediaInfo(Activity activity, String url){
        Map<String, String> map = null;

        try {

            // From API 14 on, the URL is passed with an empty header map; older versions go
            // through a Uri with the activity as context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(activity, Uri.parse(url));
            }

            map = new HashMap<>();

            // Each value is the metadata text, or null when the source lacks that key; DURATION is
            // in milliseconds.
            map.put("TITLE", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            map.put("ARTIST", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            map.put("DURATION", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        } catch (Exception e) {

        }
        // An exception from setDataSource leaves the result null; one during extraction returns
        // the map with the entries put so far.
        return map;
    }

}
