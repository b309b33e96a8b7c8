package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.loopj.android.http.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.favorites.Favorite;
import net.bralelor.mywotbrowser.interfaces.OnGetFavoriteImportInterface;
import net.bralelor.mywotbrowser.interfaces.OnImportMessage;
import net.bralelor.mywotbrowser.sqlite.TATFavorite;
import net.bralelor.mywotbrowser.sqlite.TATFavoriteDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.utils.TATTools;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Asynchronous task, import bookmarks from an HTML bookmarks file into the favorites.
 */
public class GetFavoriteImportAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * The file to load.
     */
    private String file;

    /**
     * The activity of current context.
     */
    private Context context;
    /**
     * The interface called after execution of the asynchronous task.
     */
    private OnGetFavoriteImportInterface listener;
    /**
     * The interface called during execution of the asynchronous import/ restore task.
     */
    private OnImportMessage onImportMessage;
    /**
     * Whether the file is a content uri instead of a file path.
     */
    private boolean content;

    /**
     * GetFavoriteImportAsyncTask constructor.
     *
     * @param context        The context of current activity.
     * @param file           The file to load.
     * @param content        Whether the file is a content uri instead of a file path.
     * @param listener       The interface called after execution of the asynchronous task.
     * @param onImportMessage The interface called during execution of the asynchronous import/ restore task.
     */
    public GetFavoriteImportAsyncTask(Context context, String file, boolean content, OnGetFavoriteImportInterface listener, OnImportMessage onImportMessage) {
        this.context = context;
        this.file = file;
        this.listener = listener;
        this.onImportMessage = onImportMessage;
        this.content = content;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // With no file, nothing is imported, but the listener is still called in onPostExecute.
        if(this.file != null) {
        if (!this.content) {
            // The path of a file: URI is percent-encoded ("my%20bookmarks.html").
            this.file = Uri.decode(this.file.replace("file://", ""));
            File in = new File(this.file);
            try {
                    // A null charset lets Jsoup detect the encoding from the file itself.
                    Document doc = Jsoup.parse(in, null);
                    Element dd = doc.select("DD").first();

                    // With no non-empty DD, the walk starts at the DT holding the toolbar folder
                    // heading, or at the first DT when there is no such heading. Otherwise the walk
                    // starts at the first DT inside a DD.
                    Element toolbar = doc.select("DT").select("h3[PERSONAL_TOOLBAR_FOLDER=true]").first();
                    Element startingElement = (dd == null || dd.text().equals("")) ?
                                                          (toolbar != null ? toolbar.parent() : doc.select("DT").first())
                                                                    : doc.select("DD").select("DT").first();
                    loopFolder(startingElement, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
                try {
                    // A content uri is read through the ContentResolver. A null stream imports
                    // nothing.
                    InputStream in = this.context.getContentResolver().openInputStream(Uri.parse(this.file));
                    if(in != null) {
                        try {
                            // The stream is read as UTF-8. The empty base uri leaves hrefs as
                            // written.
                            Document doc = Jsoup.parse(in, "UTF-8", "");
                            Element dd = doc.select("DD").first();
                            Element toolbar = doc.select("DT").select("h3[PERSONAL_TOOLBAR_FOLDER=true]").first();
                            Element startingElement = (dd == null || dd.text().equals("")) ?
                                    (toolbar != null ? toolbar.parent() : doc.select("DT").first())
                                    : doc.select("DD").select("DT").first();
                            loopFolder(startingElement, 0);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
        }}

        return null;
    }

    /**
     * Walks bookmark DT entries. A folder recurses into its first entry and then continues with
     * its own next entry; a link continues with the next entry. folder_id is the parent row id,
     * and 0 is the top level. Every folder level adds one level of recursion.
     */
    private void loopFolder(Element DT_ELEMENT, int folder_id) {
        // No element, or any element other than a DT, ends this branch of the walk.
        while (DT_ELEMENT != null && DT_ELEMENT.nodeName().toLowerCase().equals("dt")) {
            // A DT whose first child is an h3 is a folder; any other DT is taken as a link.
            // child(0) requires the DT to have a child.
            boolean isFolder = DT_ELEMENT.child(0).nodeName().toLowerCase().equals("h3");

            TATSqlite tatSqlite = TATSqlite.getInstance(this.context, "tap_and_trust", null, TATSqlite.DB_VERSION);
            SQLiteDatabase db = tatSqlite.open();
            if (isFolder) {
                int parent_id = folder_id;
                // Jsoup lower-cases HTML attribute names when parsing, so this matches
                // PERSONAL_TOOLBAR_FOLDER as written in the file.
                String attr = DT_ELEMENT.select("h3").first().attr("personal_toolbar_folder");

                Element FIRST_DT_CHILD = null;
                // child(1) holds the folder's entries. select returns an empty list rather than
                // null, so first() gives null for an empty folder.
                if(DT_ELEMENT.children().size() > 1 && DT_ELEMENT.child(1).select("DT") != null) {
                    FIRST_DT_CHILD = DT_ELEMENT.child(1).select("DT").first();
                }

                // The toolbar folder itself is not stored. Its entries go into the current
                // folder_id instead.
                if (attr.trim().equals("") || attr.equals("false")) {
                    String FOLDER_TITLE = DT_ELEMENT.select("h3").first().text();
                    Favorite fav = new Favorite();
                    fav.setDomain(FOLDER_TITLE);
                    fav.setUrl("");
                    fav.setTitle("");
                    fav.setFolder(true);
                    fav.setFolderId(folder_id);
                    // When a folder of this name already exists under folder_id, no row is
                    // inserted and its entries go into that folder.
                    TATFavorite existing = new TATFavoriteDAO(this.context, db).getFavoriteyFolderByNameByFolderID(FOLDER_TITLE, folder_id);
                    if (existing == null) {
                        // The new row id becomes the folder id for this folder's entries.
                        folder_id = (int) new TATFavoriteDAO(this.context, db).insertFavorite(fav);
                    } else {
                        folder_id = existing.getId();
                    }
                    // Called on the background thread, not the UI thread.
                    this.onImportMessage.onImportMessage(FOLDER_TITLE);
                    if(FIRST_DT_CHILD != null) {
                        loopFolder(FIRST_DT_CHILD, folder_id);
                    }
                } else {
                    if (FIRST_DT_CHILD != null) {
                        loopFolder(FIRST_DT_CHILD, folder_id);
                    }
                }
                // The entries after the folder belong to the folder's own parent.
                DT_ELEMENT = DT_ELEMENT.nextElementSibling();
                folder_id = parent_id;
            } else {
                Element NEXT_CHILD = DT_ELEMENT.nextElementSibling();

                // attr on a selection reads the first match and gives "" when nothing matches.
                String URL = DT_ELEMENT.select("a").attr("HREF");
                String ICON_64 = "";
                // ICON holds a data uri, and the payload follows the first comma. Example:
                // "data:image/png;base64,XYZ" gives "XYZ".
                if(DT_ELEMENT.select("a").attr("ICON").split(",").length > 1) {
                    ICON_64 = DT_ELEMENT.select("a").attr("ICON").split(",")[1].trim();
                }
                String TITLE = DT_ELEMENT.select("a").text();

                String DOMAIN = "";
                try
                {
                    // An unparsable URL leaves DOMAIN empty.
                    DOMAIN = TATTools.getDomainName(URL);
                } catch (URISyntaxException cc){// the domain stays empty
                }

                this.saveIntoBmp(ICON_64, DOMAIN);

                Favorite favorite = new Favorite();
                favorite.setDomain(DOMAIN);
                favorite.setUrl(URL);
                favorite.setFolderId(folder_id);
                favorite.setTitle(TITLE);
                favorite.setFolder(false);
                this.onImportMessage.onImportMessage(URL);

                // Duplicate check by URL within the same folder. An existing row is not updated.
                if(new TATFavoriteDAO(this.context, db).getFavoriteByURLByFolderId(URL, folder_id) == null) {
                    new TATFavoriteDAO(this.context, db).insertFavorite(favorite);
                }

                // The last entry of a folder ends this branch; the folder goes on with its next
                // entry.
                DT_ELEMENT = NEXT_CHILD;
            }
        }

    }

    private void saveIntoBmp(String ICON_64, String domain) {
        FileOutputStream out = null;
        try {
            // Any decode or write error is caught below, and only the icon is skipped.
            byte[] decodedString = Base64.decode(ICON_64, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            // The icon file is named by domain, so bookmarks of one domain overwrite each other's
            // icon.
            if(decodedByte != null) {
                out = new FileOutputStream(WebViewActivity.path + "favicon_" + domain  + ".png");
                // PNG is lossless, so the quality value is ignored.
                decodedByte.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released even when decoding or compressing
            // throws.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread after the whole import, even when nothing was imported.
        listener.onGetFavoriteImportInterface();
    }
}
