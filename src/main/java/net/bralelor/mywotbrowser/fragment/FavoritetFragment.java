/*
 * Lists saved favorites and folders for one folder. Rows are loaded in pages by
 * GetFavoriteAsyncTask and delivered through onGetFavoriteInterface, which appends them to the
 * list the adapter shows. Typing in the search field or pressing its editor action clears the
 * list, cancels the pending load and starts a new one: an empty query reloads the current folder
 * and any other query passes -1 as the folder. Scrolling to the last row fetches the next page
 * while totalCount says more rows exist. Two buttons add a folder to the database or start a file
 * pick for import.
 */
package net.bralelor.mywotbrowser.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.asynctask.GetFavoriteAsyncTask;
import net.bralelor.mywotbrowser.favorites.Favorite;
import net.bralelor.mywotbrowser.favorites.FavoriteAdapter;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.interfaces.OnGetFavoriteInterface;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;
import net.bralelor.mywotbrowser.sqlite.TATFavorite;
import net.bralelor.mywotbrowser.sqlite.TATFavoriteDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

public class FavoritetFragment extends Fragment implements OnGetFavoriteInterface, OnFavoriteInterface {

    /**
     * Current folder id, set from the index argument each time the view is created. It is static,
     * so every instance shares it, and the folder dialog reads it as FavoritetFragment.index.
     */
    public  static int     index = 0;
    private View           rootView;
    public Activity        activity;
    /**
     * loader is the footer spinner shown while a further page loads; layout is the list container
     * hidden while a fresh search rebuilds the list.
     */
    private LinearLayout   loader, layout;
    private FavoriteAdapter favoriteAdapter;
    /**
     * Backing list shared with favoriteAdapter. Loads append to it and each new query clears it
     * first, so it holds only the rows of the current query.
     */
    private ArrayList<Favorite> favorites;
    /**
     * Total matching rows as reported by the latest load. onScroll compares it with the rows
     * already shown to decide whether another page exists.
     */
    private int totalCount = 0;
    /**
     * The last load started. A new search cancels it, so an older query's rows never reach the
     * emptied list, and the scroll listener asks for the next page only once it has finished.
     */
    private AsyncTask<Void, Void, Void> favoriteAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // activity is assigned here rather than in onAttach, so the handlers below use the host
        // that was present when the view was created.
        activity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        favorites = new ArrayList<>();

        final ListView    lv_favorite  = rootView.findViewById(R.id.lv_favorite);
        loader = rootView.findViewById(R.id.loading_next);
        layout = rootView.findViewById(R.id.lv_favorite_container);

        final EditText search  = rootView.findViewById(R.id.searchfield_whitelist);

        // getArguments must return a bundle, or this throws. Folder 0 is used only when the bundle
        // lacks the index key.
        index  = this.getArguments().getInt("index", 0);
        FancyButton add_fav_folder = rootView.findViewById(R.id.add_fav_folder);
        FancyButton import_fav = rootView.findViewById(R.id.import_fav);

        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
        String userAppTheme        = sharedpreferences.getString("sp_app_theme", "LIGHT");

        // The cast requires the search field's background to be a GradientDrawable. Its 3 px
        // border is blue for LIGHT and teal for every other value, while the buttons below change
        // only for LIGHT or DARK.
        if(userAppTheme.equals("LIGHT")) {
            GradientDrawable drawable = (GradientDrawable)search.getBackground();
            drawable.setStroke(3, ContextCompat.getColor(activity,R.color.blue));
        }else{
            GradientDrawable drawable = (GradientDrawable)search.getBackground();
            drawable.setStroke(3, ContextCompat.getColor(activity,R.color.teal));
        }

        if(userAppTheme.equals("LIGHT")) {
            add_fav_folder.setBackgroundColor(ContextCompat.getColor(activity, R.color.blue));
            add_fav_folder.setFocusBackgroundColor(ContextCompat.getColor(activity,R.color.blue_p));
            add_fav_folder.setBorderColor(ContextCompat.getColor(activity,R.color.blue));

            import_fav.setBackgroundColor(ContextCompat.getColor(activity, R.color.blue));
            import_fav.setFocusBackgroundColor(ContextCompat.getColor(activity,R.color.blue_p));
            import_fav.setBorderColor(ContextCompat.getColor(activity,R.color.blue));

        } else if (userAppTheme.equals("DARK")){
            add_fav_folder.setBackgroundColor(ContextCompat.getColor(activity, R.color.teal));
            add_fav_folder.setFocusBackgroundColor(ContextCompat.getColor(activity,R.color.teal_p));
            add_fav_folder.setBorderColor(ContextCompat.getColor(activity,R.color.teal));

            import_fav.setBackgroundColor(ContextCompat.getColor(activity, R.color.teal));
            import_fav.setFocusBackgroundColor(ContextCompat.getColor(activity,R.color.teal_p));
            import_fav.setBorderColor(ContextCompat.getColor(activity,R.color.teal));
        }

        Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_search);

        if(dr != null) {

            // The cast assumes the icon resource is a bitmap. It is rescaled to
            // WebViewActivity.sizeInDp pixels square and placed at the right end; when getDrawable
            // returns null, the resource id is set unscaled instead.
            Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
            // Scale it to the icon size
            Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, WebViewActivity.sizeInDp, WebViewActivity.sizeInDp, true));
            search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        } else{
            int search_icon = R.drawable.ic_action_search;
            search.setCompoundDrawablesWithIntrinsicBounds(0, 0, search_icon, 0);
        }

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The list is emptied before the new task starts, so its rows fill from offset 0.
                // The editor action always passes -1 as the folder argument, even for an empty
                // query, unlike the text watcher.
                favorites.clear();
                favoriteAsyncTask.cancel(false);
                favoriteAsyncTask = new GetFavoriteAsyncTask(getActivity(), v.getText().toString(), 0, -1, WebViewActivity.visibleElementByPage, FavoritetFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The full-screen loading panel replaces the list container until
                // onGetFavoriteInterface swaps them back.
                RelativeLayout loading = rootView.findViewById(R.id.loadingPanel);
                layout.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                return true;
            }
        });

        // Tapping the right-hand icon clears the search text
        search.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
                // right-hand icon.
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {

                    if(search.length() > 0){
                        // A release counts as a tap on the icon when its raw x is at least
                        // getRight minus the icon width. For example, with right 1000 and width
                        // 48, any x from 952 up clears the field. The test runs only while the
                        // field holds text.
                        if(event.getRawX() >= (search.getRight() - search.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            // Emptying the text fires onTextChanged, which reloads the current
                            // folder.
                            search.setText("");
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No characters removed and none added, so there is nothing to refresh.
                if (before == 0 && count == 0){
                    return;
                }else {
                    // count > 0 means characters were inserted, so the clear icon appears. A pure
                    // deletion shows the search icon again, even if some text remains.
                    if (count > 0) {
                        Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_remove);

                        if (dr != null) {
                            Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
                            // Scale it to the icon size
                            Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, WebViewActivity.sizeInDp, WebViewActivity.sizeInDp, true));
                            search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                        } else {
                            int cancel_icon = R.drawable.ic_action_remove;
                            search.setCompoundDrawablesWithIntrinsicBounds(0, 0, cancel_icon, 0);
                        }
                    } else {

                        Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_search);
                        if (dr != null) {
                            Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
                            // Scale it to the icon size
                            Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, WebViewActivity.sizeInDp, WebViewActivity.sizeInDp, true));
                            search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                        } else {
                            int search_icon = R.drawable.ic_action_search;
                            search.setCompoundDrawablesWithIntrinsicBounds(0, 0, search_icon, 0);
                        }
                    }

                    favorites.clear();
                    favoriteAsyncTask.cancel(false);
                    // An emptied field reloads the current folder from offset 0, and any text
                    // searches with -1 as the folder argument, so every edit starts a fresh query.
                    if (s.toString().length() == 0) {
                        favoriteAsyncTask = new GetFavoriteAsyncTask(getActivity(), "", 0, index, WebViewActivity.visibleElementByPage, FavoritetFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        favoriteAsyncTask = new GetFavoriteAsyncTask(getActivity(), s.toString(), 0, -1, WebViewActivity.visibleElementByPage, FavoritetFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        lv_favorite.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: totalCount 45 with 20 rows loaded. When the last row becomes visible,
                // the next page is requested at offset 20 for visibleElementByPage rows, once no
                // load is pending.
                if (totalCount > totalItemCount && favoriteAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {

                    // The last row is visible exactly when the first visible position plus the
                    // visible count reaches the total. totalItemCount > 0 stops an empty list from
                    // triggering a load, and any other position hides the footer loader.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                        loader.setVisibility(View.VISIBLE);
                        // The next page repeats the current query at offset totalItemCount: the
                        // folder index when the field is empty, otherwise the text with -1.
                        if (search.getText().toString().length() == 0) {
                            favoriteAsyncTask = new GetFavoriteAsyncTask(getActivity(), "", totalItemCount, index, WebViewActivity.visibleElementByPage, FavoritetFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            favoriteAsyncTask = new GetFavoriteAsyncTask(getActivity(), search.getText().toString(), totalItemCount, -1, WebViewActivity.visibleElementByPage, FavoritetFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    } else {
                        loader.setVisibility(View.GONE);
                    }
                }
            }
        });

        import_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picker is asked for HTML content, with the external storage root given as
                // the starting location.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/");

                intent.setDataAndType(uri,"text/html");
                // Started through the host activity, so the result with request code 1223 arrives
                // in that activity's onActivityResult, not in this fragment.
                activity.startActivityForResult(intent, 1223);
            }
        });

        add_fav_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The database is opened when the dialog is built and then used by the OK handler.
                // The dialog holds one text field inside a padded vertical layout.
                final SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
                final EditText edittext   = new EditText(activity);
                TextView moveTo           = new TextView(activity);
                moveTo.setText(activity.getString(R.string.move_fav));
                AlertDialog.Builder builder;

                // Dialog style and text colours follow WebViewActivity.userAppTheme rather than
                // the preference read above. LIGHT uses black text, and any other value uses the
                // dark text colour.
                if(WebViewActivity.userAppTheme.equals("LIGHT")) {
                    edittext.setHintTextColor(ContextCompat.getColor(activity, R.color.black));
                    builder  = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
                    edittext.setTextColor(ContextCompat.getColor(activity, R.color.black));
                }else{
                    edittext.setHintTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                    edittext.setTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                    builder  = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
                }

                edittext.setSelection(edittext.getText().length());
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                builder.setMessage(R.string.new_fav_folder);

                layout.addView(edittext);
                float density = getResources().getDisplayMetrics().density;
                int paddingDp = 25;
                // 25 dp converted to pixels; at density 2.0 this gives 50 px on every side.
                int paddingPixel = (int)(paddingDp * density);
                layout.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

                builder.setView(layout);

                builder.setCancelable(false)
                        .setPositiveButton(getString(R.string.alert_not_default_ok), new DialogInterface.OnClickListener() {
                            // A blank or whitespace-only name stores nothing. A folder is a
                            // Favorite with an empty url and title, the folder flag set, and its
                            // name kept in the domain field.
                            public void onClick(DialogInterface dialog, int id) {
                                String newFolder = edittext.getText().toString().trim();
                                if (edittext.getText().toString().trim().length() > 0) {
                                    Favorite favorite = new Favorite();
                                    favorite.setUrl("");
                                    favorite.setTitle("");
                                    favorite.setFolder(true);
                                    favorite.setDate(new MyWOTCache(activity).dateToString(new Date()));
                                    favorite.setDomain(edittext.getText().toString().trim());
                                    TATFavoriteDAO tatFavoriteDAO = new TATFavoriteDAO(activity, db);
                                    // A folder with the same name under the current index blocks
                                    // the insert. The dialog then closes without adding anything
                                    // and without telling the user.
                                    TATFavorite existingFolder = tatFavoriteDAO.getFavoriteyFolderByNameByFolderID(newFolder, FavoritetFragment.index);

                                    if (existingFolder == null) {
                                        favorite.setFolderId(index);
                                        // The row id returned by the insert becomes the favorite's
                                        // id, narrowed to int, before the folder is appended to
                                        // the visible list.
                                        long idFavorite = new TATFavoriteDAO(activity, db).insertFavorite(favorite);
                                        favorite.setId((int) idFavorite);
                                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                                        if (favorites != null){
                                            favorites.add(favorite);
                                        }
                                        if (favoriteAdapter != null){
                                            favoriteAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    dialog.dismiss();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();

                if (alert.getWindow() != null) {
                    // Requests the soft keyboard as soon as the dialog opens, so the name can be
                    // typed at once.
                    alert.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                alert.show();

            }
        });
        // The first load starts here, before the adapter is set, so favoriteAsyncTask is assigned
        // before any scroll or search callback dereferences it.
        favoriteAsyncTask = new GetFavoriteAsyncTask(getActivity(), "", 0, index, WebViewActivity.visibleElementByPage, FavoritetFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        favoriteAdapter = new FavoriteAdapter(getActivity(), favorites);
        lv_favorite.setAdapter(favoriteAdapter);

        return rootView;
    }

    /**
     * Receives one page of rows and the total count from GetFavoriteAsyncTask. Rows are appended
     * and never replace existing ones, which is why callers clear favorites before a new query. A
     * null page adds nothing but still stores the total and restores the list view.
     */
    @Override
    public void onGetFavoriteInterface(ArrayList<TATFavorite> TATFavorites, int totalCount) {
        RelativeLayout loading = rootView.findViewById(R.id.loadingPanel);
        this.totalCount = totalCount;
        if(TATFavorites!=null){
            for (TATFavorite tatFavorite : TATFavorites) {
                Favorite favorite = new Favorite();
                favorite.setDate(tatFavorite.getDate());
                favorite.setDomain(tatFavorite.getDomain());
                favorite.setId(tatFavorite.getId());
                favorite.setTitle(tatFavorite.getTitle());
                favorite.setUrl(tatFavorite.getUrl());
                favorite.setFolderId(tatFavorite.getFolderId());
                // The stored flag is an int, and only the value 1 marks a folder.
                favorite.setFolder(tatFavorite.getIsFolder() == 1);
                favorites.add(favorite);
            }
        }
        // Hides both the full-screen panel left by a new search and the footer loader left by
        // paging, whichever of the two was shown.
        favoriteAdapter.notifyDataSetChanged();
        layout.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
    }

    /**
     * Position and action are ignored; receiving this callback changes nothing here.
     */
    @Override
    public void onFavoriteInterface(int position, int action) {

    }
}
