/*
 * Downloads the feed whose URL is stored under rssId, reads each item's publication date, and
 * stores each item not yet recorded for that feed and date through TATRSSContentDAO. It handles
 * RSS (item/pubDate) and Atom (entry/published) documents, switching formats when no rss element
 * is found. The static WebViewActivity.newRSSFeed flag is shared state: while it is set, new
 * entries are stored as read, and it is cleared once a fetched document has been processed. The
 * Jsoup fetch blocks, so queryRSS must run off the Android main thread.
 */
package net.bralelor.mywotbrowser.rss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;
import net.bralelor.mywotbrowser.sqlite.TATRSSContent;
import net.bralelor.mywotbrowser.sqlite.TATRSSContentDAO;
import net.bralelor.mywotbrowser.sqlite.TATRSSDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class RSSContentSyncClient {

    private Context context;
    private int rssId;

    public RSSContentSyncClient (Context ctx, int rssId) {
        this.context = ctx;
        this.rssId = rssId;
    }

    public void queryRSS(){
        String USER_AGENT = "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1667.0 Safari/537.36";
        SQLiteDatabase db = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        TATRSSDAO rssDAO =  new TATRSSDAO(context, db);

        String rss_url = rssDAO.getByID(rssId).getUrl();

        try {
            int unread = 0;

            // RSS default pattern: English day and month names followed by a numeric zone offset
            // such as +0000.
            DateFormat date_formatter =  new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

            Document document = Jsoup.connect(rss_url).userAgent(USER_AGENT)
                    .get();

            if (document!=null) {
                String item = "item";
                String pubDate = "pubDate";

                // An empty selection prints as an empty string, so a document without any rss
                // element is handled as Atom, whose published dates use ISO 8601 with a colon
                // offset such as +02:00.
                if(document.select("rss")==null || document.select("rss").toString().trim().equals("")){//ATOM Feed?
                    date_formatter =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                    item = "entry";
                    pubDate = "published";
                }

                for (Element entry : document.select(item)) {

                    try {
                        // A date that does not match the pattern throws ParseException, caught
                        // below, so only that entry is skipped and the loop goes on.
                        Date date =  date_formatter.parse(entry.select(pubDate).text());

                        String stringDate = new MyWOTCache(context).dateToString(date);

                        TATRSSContentDAO contentDAO = new TATRSSContentDAO(context, db);

                        // The formatted date is the duplicate key: a count of 0 for this feed and
                        // date means the entry is new, so a second item with the same timestamp is
                        // not stored.
                        if(contentDAO.getByDateIdRss(rssId, stringDate)==0){
                            TATRSSContent content = new TATRSSContent();
                            content.setContent(entry.toString());
                            content.setDate(stringDate);
                            content.setId_rss(rssId);

                            if(WebViewActivity.newRSSFeed){
                                content.setIsRead(1);
                            }else{
                                content.setIsRead(0);
                                unread++;
                            }

                            contentDAO.insertRSS(content);
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Reached only after a document was fetched; if the fetch throws IOException the
                // flag stays set for the next call.
                if(WebViewActivity.newRSSFeed){
                    WebViewActivity.newRSSFeed = false;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
