/*
 * Loads a feed on an AsyncTask and shows its items in the activity's rss_list_item list. getData
 * runs in the background and appends each item's fields to parallel lists. onPostExecute then runs
 * on the UI thread: it zips those lists into RSSScorecardItem objects and installs an
 * RSSScorecardAdapter. It also hides the loading panel, shows the list container, makes the rating
 * button clickable, and swaps in the no_comment view when nothing was found. The context must be
 * an Activity, since the constructor casts it.
 */
package net.bralelor.mywotbrowser.rss;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bralelor.mywotbrowser.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class RSSScorecardClient {

    private Activity activity;
    /**
     * Parallel lists: index i in each describes the same feed item. They are never cleared, so a
     * second queryRSS on this instance adds to the earlier results.
     */
    private List<String> rss_titles = new ArrayList<>();
    private List<String> rss_links = new ArrayList<>();
    private List<String> rss_descriptions = new ArrayList<>();
    private List<String> rss_pubDates = new ArrayList<>();
    private List<String> rss_creator = new ArrayList<>();
    private List<String> rss_guid = new ArrayList<>();
    private List<Boolean> rss_permalink = new ArrayList<>();
    private Context context;

    public RSSScorecardClient(Context ctx){
        this.activity = (Activity) ctx;
        this.context = ctx;
    }

    /**
     * Returns at once; results appear only when onPostExecute runs.
     */
    public void queryRSS(String url){
        JsoupQuery jsoupQuery = new JsoupQuery(this.context, url);
        jsoupQuery.execute();
    }

    private void getData(String url) {
        try {
            String USER_AGENT = "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1667.0 Safari/537.36";
            Document document = Jsoup.connect(url).userAgent(USER_AGENT)
                    .get();

            for (Element entry : document.select("item")) {
                // Splitting at + drops a numeric offset, so 12:00:00 +0000 keeps 12:00:00 with its
                // trailing space; a date without + is kept whole.
                String[] stringDate = entry.select("pubDate").text().split("\\+");
                rss_pubDates.add(stringDate[0]);
                // The creator is taken from the element that directly follows pubDate, and is
                // empty when there is no pubDate or nothing follows it.
                Element pubDate = entry.select("pubDate").first();
                rss_creator.add(pubDate == null || pubDate.nextElementSibling() == null ? ""
                        : pubDate.nextElementSibling().text());
                rss_descriptions.add(entry.select("description").text());
                // Jsoup's HTML parser treats link as an empty element, so the URL text ends up as
                // the node after it.
                rss_links.add(entry.select("link").first().nextSibling().toString());
                rss_titles.add(entry.select("title").text());
                // Only the first space-separated token of the guid text is kept.
                rss_guid.add(entry.select("guid").text().split(" ")[0]);
                // Boolean.valueOf yields true only for the text true in any letter case; a missing
                // attribute gives an empty string and so false.
                rss_permalink.add(Boolean.valueOf(entry.select("guid").attr("permalink")));
            }
        } catch (IOException e) {
            // On IOException the lists keep what was added so far, and onPostExecute still shows
            // that or the empty state.
            e.printStackTrace();
        }

    }

    private class JsoupQuery extends AsyncTask<Void, Void, Void> {

        private Context context;
        private String url;

        JsoupQuery(Context ctx, String feedUrl){
            this.context = ctx;
            this.url = feedUrl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            getData(this.url);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            ListView rss_listview = activity.findViewById(R.id.rss_list_item);
            ArrayList<RSSScorecardItem> rssScorecardItems = new ArrayList<>();
            int i = 0;
            // The creator list sets the item count; each pass in getData adds one value to every
            // list, so the indices line up.
            for (String creator : rss_creator){
                RSSScorecardItem rssScorecardItem = new RSSScorecardItem();
                rssScorecardItem.setCreator(rss_creator.get(i));
                rssScorecardItem.setDescription(rss_descriptions.get(i));
                rssScorecardItem.setTitle(rss_titles.get(i));
                rssScorecardItem.setLink(rss_links.get(i));
                rssScorecardItem.setPubDate(rss_pubDates.get(i));
                rssScorecardItem.setGuid(rss_guid.get(i));
                rssScorecardItem.setPermalink(rss_permalink.get(i));
                //Translation settings
                rssScorecardItem.setTranslationShowed(false);
                rssScorecardItem.setIsTranslated(false);
                rssScorecardItem.setDescriptionTranslated("");

                rssScorecardItems.add(rssScorecardItem);
                i++;
            }

            RSSScorecardAdapter adapter = new RSSScorecardAdapter(context, rssScorecardItems);
            rss_listview.setAdapter(adapter);

            activity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            activity.findViewById(R.id.rss_list_item_container).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.button_show_rating).setClickable(true);

            // With no items the empty message replaces the list, which still holds an empty
            // adapter.
            if(rss_creator.size() == 0){
                activity.findViewById(R.id.no_comment).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.rss_list_item).setVisibility(View.GONE);
            }
        }
    }
}
