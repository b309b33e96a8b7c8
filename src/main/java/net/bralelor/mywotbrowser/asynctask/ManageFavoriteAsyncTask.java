/*
 * Adds or removes a bookmark off the main thread, keeping its favicon file in step with the
 * database row. Adding is refused when a row with the same URL exists. Otherwise the row is
 * inserted and a pending favicon_tmp.png is copied to a file named after the new row id. Removing
 * deletes that icon file and then the row. onPostExecute shows any message as a Toast and then
 * calls the listener with the list position and action, so the caller is notified even for a
 * refused insert.
 */
package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.favorites.Favorite;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.sqlite.TATFavorite;
import net.bralelor.mywotbrowser.sqlite.TATFavoriteDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

public class ManageFavoriteAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Action codes compared against actionType in doInBackground; any other value does no database
     * work but still reaches the listener.
     */
    public static final int ACTION_REMOVE_ID    = 0;
    public static final int ACTION_INSERT_FAV = 1;

    private Favorite favorite;
    private int actionType;
    private int position;
    /**
     * Set only by the insert branch; it stays null on removal, so no Toast is shown then.
     */
    private String message;
    private OnFavoriteInterface listener;
    private Context context;

    public ManageFavoriteAsyncTask(Context c, int action, Favorite f, int pos, final OnFavoriteInterface l) {
        context     = c;
        actionType  = action;
        favorite    = f;
        position    = pos;
        listener    = l;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        TATSqlite tatSqlite = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase database = tatSqlite.open();
        TATFavoriteDAO favoriteDAO = new TATFavoriteDAO(context, database);

        switch (actionType){
            case ACTION_INSERT_FAV:
                TATFavorite existing            = favoriteDAO.getFavoriteyByURL(favorite.getUrl());

                if(existing != null)
                    message = context.getString(R.string.favorite_error);
                else{
                    long newId              = favoriteDAO.insertFavorite(favorite);

                    // The icon name is derived from the inserted id. For example, id 42 gives
                    // favicon_42.png under WebViewActivity.path, which is the same name the
                    // removal branch deletes.
                    File file_t             = new File(WebViewActivity.path + "favicon_"+newId+".png");
                    File file_s             = new File(WebViewActivity.path + "favicon_tmp.png");
                    // A failed copy is only logged; the inserted row and the success message
                    // remain.
                    if(file_s.exists()) {
                        try {
                            copy(file_s, file_t);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    message = context.getString(R.string.favorite_added);
                }

                break;

            case ACTION_REMOVE_ID:
                // Uses the id held by the passed Favorite, so it must be the stored row's id for
                // both the file and the row to be found.
                File file_t = new File(WebViewActivity.path + "favicon_"+favorite.getId()+".png");
                if(file_t.exists())
                    file_t.delete();

                favoriteDAO.removeEntry(favorite.getId());
                break;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The Toast is shown here rather than in doInBackground because it has to run on the main
        // thread.
        if(message != null)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        listener.onFavoriteInterface(position, actionType);
    }

    /**
     * Copies src to dst in 1024-byte chunks; for example, a 2500-byte icon is written as 1024,
     * 1024 and 452 bytes. read returns -1 at end of stream, which ends the loop.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
}
