/*
 * Binds a list of favorites, both bookmarks and folders, to list rows and handles what the user
 * does with each row. Each row shows a title, URL and cached favicon for a bookmark, or a name and
 * tinted folder icon for a folder, plus a short date. Tapping a bookmark makes sure a tabs record
 * exists, sends the URL to the browser, and finishes the activity. Tapping a folder opens a nested
 * fragment keyed by the folder id. A long press opens a dialog that renames, moves or deletes the
 * entry; it writes through the DAOs first, then edits the shared list in place and refreshes. The
 * delete button runs a background task that calls back onFavoriteInterface to drop the row by
 * position.
 */
package net.bralelor.mywotbrowser.favorites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.asynctask.ManageFavoriteAsyncTask;
import net.bralelor.mywotbrowser.fragment.FavoritetFragment;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;
import net.bralelor.mywotbrowser.sqlite.TATFavorite;
import net.bralelor.mywotbrowser.sqlite.TATFavoriteDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabs;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;

public class FavoriteAdapter extends BaseAdapter implements OnFavoriteInterface {


    /**
     * Reassigned on every getView call to the current row's holder. It only points at the row most
     * recently bound, not at any particular row.
     */
    public ViewHolder holder;
    private Activity activity;
    /**
     * The same list the caller passed in, not a copy. The dialog and the delete callback remove
     * entries from it directly, so the caller's list changes as well.
     */
    private ArrayList<Favorite> favorites;
    private DateFormat df;
    /**
     * Holds this adapter so the anonymous dialog listeners can call notifyDataSetChanged on it.
     */
    private FavoriteAdapter favoriteAdapter;

    public FavoriteAdapter(Activity activity, ArrayList<Favorite> favorites) {
        this.activity = activity;
        this.favorites = favorites;
        favoriteAdapter = this;

        Locale user_locale;
        // On API 24 and later the configuration holds a list of locales, and the first is the
        // user's primary one. Older versions expose only the single deprecated locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            user_locale = activity.getResources().getConfiguration().getLocales().get(0);
        }else{
            user_locale = activity.getResources().getConfiguration().locale;
        }

        // Gives short date and short time in the user's locale. Every row's date passes through
        // this one formatter.
        df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, user_locale);
    }

    @Override
    public int getCount() {
        return favorites.size();
    }

    @Override
    public Object getItem(int position) {
        return favorites.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the row position as the id rather than the favorite's database id, so ids shift
        // whenever an entry is removed from the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Only newly inflated rows build a holder. Recycled rows reuse the holder stored in their
        // tag, so the lookups by view id run once per row view.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);

            SharedPreferences sharedPreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
            // The theme is read from preferences, with LIGHT as the default. It only chooses the
            // layout for newly inflated rows, so a recycled row keeps whichever layout it was
            // created with.
            String app_theme = sharedPreferences.getString("sp_app_theme", "LIGHT");

            if (app_theme.equals("LIGHT")) {
                convertView = inflater.inflate(R.layout.favorite_results, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.favorite_results_dark, parent, false);
            }

            holder = new ViewHolder();
            holder.date = convertView.findViewById(R.id.favorite_date);
            holder.url = convertView.findViewById(R.id.favorite_url);
            holder.title = convertView.findViewById(R.id.favorite_title);
            holder.favicon = convertView.findViewById(R.id.favorite_favicon);
            holder.buttonDelete = convertView.findViewById(R.id.favorite_delete);
            holder.favoriteFolderTitle = convertView.findViewById(R.id.favorite_folder_title);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // These containers are looked up on every bind, not cached in the holder. They are needed
        // both to switch between bookmark and folder content and to attach the click handlers.
        final LinearLayout favorite_container = convertView.findViewById(R.id.favorite_container);
        final Favorite favorite = favorites.get(position);

        final LinearLayout favorite_content = convertView.findViewById(R.id.favorite_content);
        final LinearLayout favorite_content_folder = convertView.findViewById(R.id.favorite_content_folder);

        // Both branches set every visibility explicitly. A recycled row may previously have shown
        // the other kind of entry, so nothing can be left at its old state.
        if (!favorite.isFolder()) {
            favorite_content.setVisibility(View.VISIBLE);
            favorite_content_folder.setVisibility(View.GONE);
            holder.buttonDelete.setVisibility(View.VISIBLE);

            holder.title.setText(favorite.getTitle());
            holder.url.setText(favorite.getUrl());
        } else {
            favorite_content.setVisibility(View.GONE);
            favorite_content_folder.setVisibility(View.VISIBLE);
            holder.buttonDelete.setVisibility(View.GONE);

            // For a folder, the domain field holds the folder's name. The rename and move logic
            // below relies on the same convention.
            holder.favoriteFolderTitle.setText(favorite.getDomain());

        }

        Date d = MyWOTCache.stringToDate(activity, favorite.getDate());

        // Runs for both bookmarks and folders, so a folder row also shows a date.
        holder.date.setText(df.format(d));

        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time goes to the task and comes back through
                // onFavoriteInterface, which removes the entry at that index.
                new ManageFavoriteAsyncTask(activity, ManageFavoriteAsyncTask.ACTION_REMOVE_ID, favorite, position, FavoriteAdapter.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        if (!favorite.isFolder()) {
            // The favicon is loaded from a local file named after the domain, for example
            // favicon_example.com.png under WebViewActivity.path. If the file can't be loaded, the
            // empty favicon drawable is shown instead.
            Picasso.with(activity).load("file:///" + WebViewActivity.path + "favicon_" + favorite.getDomain() + ".png")
                    .error(R.drawable.favicon_empty)
                    .into(holder.favicon);
        } else {

            Drawable drawableOption;
            // Folder icon and title are tinted blue for the light theme and teal otherwise. Here
            // the theme comes from WebViewActivity.userAppTheme, not from the preference read
            // above.
            if(WebViewActivity.userAppTheme.equals("LIGHT")){
                drawableOption = WebViewActivity.changeDrawableColor(activity,R.drawable.ic_action_ic_folder,R.color.blue);
                holder.favoriteFolderTitle.setTextColor(ContextCompat.getColor(activity,R.color.blue));
            }else { // Dark theme
                drawableOption = WebViewActivity.changeDrawableColor(activity,R.drawable.ic_action_ic_folder,R.color.teal);
                holder.favoriteFolderTitle.setTextColor(ContextCompat.getColor(activity,R.color.teal));
            }

            holder.favicon.setImageDrawable(drawableOption);
        }

        favorite_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!favorite.isFolder()) {

                    SQLiteDatabase database = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();

                    TATTabs lastTabs = new TATTabsDAO(activity, database).getLastTabs();

                    // When getLastTabs returns null it is queried once more. If it is still null,
                    // a new tabs record is inserted and its id is used, so currentTabsId is always
                    // set before the URL is sent.
                    if (lastTabs == null) {

                        //check for lastTabsId
                        lastTabs = new TATTabsDAO(activity, database).getLastTabs();
                        if (lastTabs == null) {
                            WebViewActivity.currentTabsId = new TATTabsDAO(activity, database).insertTabs();
                        } else {
                            WebViewActivity.currentTabsId = lastTabs.getId();
                        }

                    } else {
                        WebViewActivity.currentTabsId = lastTabs.getId();
                    }

                    // Sends the URL to load first, then a second message to hide the horizontal
                    // layout, and then closes this activity so the browser comes back to the
                    // front.
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.LOAD_URL, favorite.getUrl(), -1);
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.HIDE_HORIZONTAL_LINEAR, null, -1);

                    if (activity != null) activity.finish();
                } else {

                    FavoritetFragment folderFragment = new FavoritetFragment();
                    FragmentManager fragmentManager = activity.getFragmentManager();

                    Bundle bundle = new Bundle();
                    // The folder's database id goes into the bundle as "index" and also forms the
                    // fragment tag, for example FAV_12 for id 12. Adding the transaction to the
                    // back stack lets Back return to the parent list.
                    int id = favorite.getId();
                    bundle.putInt("index", id);
                    folderFragment.setArguments(bundle);

                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, folderFragment, "FAV_" + id)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        favorite_container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SQLiteDatabase database = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();

                int id = favorite.getId();

                // Set up the input
                final EditText edittext = new EditText(activity);
                TextView moveTo = new TextView(activity);
                moveTo.setText(activity.getString(R.string.move_fav));

                View checkBoxView = View.inflate(activity, R.layout.dialog_custom_rss_deleted, null);
                final CheckBox checkbox_deleted = checkBoxView.findViewById(R.id.checkbox_deleted);


                AlertDialog.Builder builder;

                // Picks the dialog style and the text colors together: black text on the light
                // dialog style, the dark text color on the dark style.
                if (WebViewActivity.userAppTheme.equals("LIGHT")) {

                    edittext.setHintTextColor(ContextCompat.getColor(activity, R.color.black));

                    builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
                    edittext.setTextColor(ContextCompat.getColor(activity, R.color.black));

                    checkbox_deleted.setTextColor(ContextCompat.getColor(activity, R.color.black));
                }else{
                    edittext.setHintTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));

                    edittext.setTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));

                    checkbox_deleted.setTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                }


                edittext.setSelection(edittext.getText().length());

                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);

                // The edit field starts with the current title for a bookmark, or the folder name
                // held in the domain field for a folder.
                if (!favorite.isFolder()) {
                    builder.setMessage(R.string.change_fav_title);
                    edittext.setText(favorite.getTitle());
                } else {
                    builder.setMessage(R.string.change_fav_folder);
                    edittext.setText(favorite.getDomain());
                }
                layout.addView(edittext);

                layout.addView(moveTo);

                // Lists the folder names that can be chosen as the destination. A null result
                // becomes an empty list so that the root entry can still be added.
                ArrayList<String> favoriteFolders = new TATFavoriteDAO(activity, database).getFavoriteFolder();

                if (favoriteFolders == null) {
                    favoriteFolders = new ArrayList<String>();
                }

                // "/" is added last and stands for the top level, meaning no folder. Choosing it
                // moves the entry out of any folder.
                favoriteFolders.add("/");

                // A folder's own name is taken out of the choices so it can't be moved into
                // itself. Only the first matching name is removed.
                if(favorite.isFolder()){
                    for (Iterator<String> iter = favoriteFolders.iterator(); iter.hasNext(); ) {
                        String element = iter.next();
                        if(favorite.getDomain().equals(element)) {
                            iter.remove();
                            break;
                        }
                    }
                }
                /* Supprime le dossier couant de la liste */

                TATFavorite favoriteyFolderById = new TATFavoriteDAO(activity, database).getFavoriteyFolderById(favorite.getFolderId());

                // The spinner starts on the entry's current folder. If no folder row matches its
                // folder id, it starts on "/".
                String favoriteFolderS;
                if (favoriteyFolderById == null) {
                  favoriteFolderS = "/";
                }else{
                   favoriteFolderS = favoriteyFolderById.getDomain();
                }

                Spinner spinner = new Spinner(activity);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, favoriteFolders);
                spinner.setAdapter(spinnerArrayAdapter);
                spinner.setSelection(spinnerArrayAdapter.getPosition(favoriteFolderS));


                layout.addView(spinner);

                if (favorite.isFolder()) {
                    layout.addView(checkBoxView);
                }

                // Converts 25 dp to pixels for the padding. For example, at a density of 2.0 this
                // gives 50 pixels on each side.
                final float scale = activity.getResources().getDisplayMetrics().density;
                int dpAsPixels = (int) (25 * scale);
                layout.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);


                builder.setView(layout);

                builder.setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.alert_not_default_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                favorite.setTitle(edittext.getText().toString());

                                // The name is trimmed before use. When the trimmed text is empty,
                                // none of the database or list updates below run.
                                String newFolderName = edittext.getText().toString().trim();

                                if (newFolderName.length() > 0) {

                                    if (!favorite.isFolder()) {
                                        new TATFavoriteDAO(activity, database).updateFavoriteTitle(newFolderName, favorite.getId());
                                    } else if (favorite.isFolder()) {

                                        // check if folder already exists in favorite table


                                        /* Check if the folder name is already exists */
                                        TATFavorite favoriteyFolder = new TATFavoriteDAO(activity, database).getFavoriteyFolderByName(newFolderName);

                                        // A folder is renamed only if no folder with the new name
                                        // already exists. Otherwise the rename is silently
                                        // skipped, which keeps folder names unique.
                                        if (favoriteyFolder == null) {

                                            favorites.get(position).setDomain(newFolderName);

                                            new TATFavoriteDAO(activity, database).updateFavoriteDomain(newFolderName, favorite.getId());
                                        }
                                    }

                                    // Finds the destination folder by the name selected in the
                                    // spinner. A non-null result means the entry is moved into
                                    // that folder.
                                    TATFavorite favoriteFolder = new TATFavoriteDAO(activity, database).getFavoriteyFolderByName(spinner.getSelectedItem().toString());

                                    if (favoriteFolder != null) {

                                        new TATFavoriteDAO(activity, database).updateFavoriteFolderID(favoriteFolder.getId(), favorite.getId());

                                        // Compares against the folder id the entry had when it was
                                        // bound. If the destination differs, the entry leaves the
                                        // folder this list is showing, so it is removed from the
                                        // list by matching id.
                                        if (favorite.getFolderId() != favoriteFolder.getId()) {

                                            for (Iterator<Favorite> iter = favorites.iterator(); iter.hasNext(); ) {
                                                Favorite entry = iter.next();
                                                if(favorite.getId() == entry.getId()) {
                                                    iter.remove();
                                                    break;
                                                }
                                            }

                                        }

                                    }else{
                                        // No folder matched the selected name, so the entry goes
                                        // to the top level with folder id 0. It is removed from
                                        // this list only if it was inside a folder before.
                                        if(favorite.getFolderId() != 0) {
                                            for (Iterator<Favorite> iter = favorites.iterator(); iter.hasNext(); ) {
                                                Favorite entry = iter.next();
                                                if(favorite.getId() == entry.getId()) {
                                                    iter.remove();
                                                    break;
                                                }
                                            }
                                        }

                                        new TATFavoriteDAO(activity, database).updateFavoriteFolderID(0, favorite.getId());
                                    }

                                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);


                                    // For a folder with the delete box checked, removeFolderId is
                                    // called with the folder's id. Then the first list entry whose
                                    // name equals the typed name is dropped.
                                    if(favorite.isFolder() && checkbox_deleted.isChecked()){

                                        new TATFavoriteDAO(activity, database).removeFolderId(favorite.getId());

                                        for (Iterator<Favorite> iter = favorites.iterator(); iter.hasNext(); ) {
                                            Favorite entry = iter.next();
                                            if(newFolderName.equals(entry.getDomain())) {
                                                iter.remove();
                                                break;
                                            }
                                        }
                                    }

                                    // Redraws the list once, after all the database writes and
                                    // in-place list removals for this dialog are done.
                                    favoriteAdapter.notifyDataSetChanged();

                                    dialog.dismiss();

                                }
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                                dialog.cancel();
                            }
                        });

                // Create the AlertDialog object
                AlertDialog alert = builder.create();

                // getWindow can be null before the dialog is shown, so it is checked. Asking for a
                // visible soft input opens the keyboard for the edit field straight away.
                if (alert.getWindow() != null) {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }

                alert.show();
                // Returning true consumes the long press, so the normal click handler does not
                // also fire.
                return true;

            }
        });

        return convertView;
    }


    @Override
    public void onFavoriteInterface(int favorite_position, int action) {

        // Only remove actions are handled. The position is the index captured when the row was
        // bound; if the list changed in between, a different entry could sit at that index.
        if (action == ManageFavoriteAsyncTask.ACTION_REMOVE_ID) {
            favorites.remove(favorite_position);
            favoriteAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Caches the row's child views in the row's tag so that binding a recycled row skips the
     * lookups by view id.
     */
    private class ViewHolder {
        TextView date;
        TextView url;
        TextView title;
        ImageView favicon;
        FancyButton buttonDelete;
        TextView favoriteFolderTitle;
    }

}
