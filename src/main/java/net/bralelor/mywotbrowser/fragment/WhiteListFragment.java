/*
 * Lists white-listed domains with their dates, filtered by a search field and loaded page by page
 * in the background. Each load is a GetWhiteListAsyncTask started on the thread-pool executor with
 * a query, an offset and a page size. It reports back through onGetWhiteListInterface, which turns
 * the rows into WhiteList items, appends them to whiteLists and refreshes the list. A new query
 * first empties whiteLists so that the callback builds a fresh adapter, while the scroll listener
 * asks for later pages using the shown row count as the offset.
 */
package net.bralelor.mywotbrowser.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.asynctask.GetWhiteListAsyncTask;
import net.bralelor.mywotbrowser.interfaces.OnGetWhiteListInterface;
import net.bralelor.mywotbrowser.sqlite.TATWhiteList;
import net.bralelor.mywotbrowser.whitelist.WhiteList;
import net.bralelor.mywotbrowser.whitelist.WhiteListAdapter;

public class WhiteListFragment extends Fragment implements OnGetWhiteListInterface {
    /**
     * Set from getActivity() in onCreateView and used for the search field's stroke color.
     */
    public Context activity;
    /**
     * Static, so all instances share it; onCreateView and each new query replace it with an empty
     * list, which the callback reads as the sign of a first page.
     */
    private static ArrayList<WhiteList> whiteLists;
    private EditText search;
    private LinearLayout layout;
    private ListView lv_whiteList;
    private RelativeLayout loader;
    /**
     * Total matches for the current query as last reported by the callback; it starts at 0, so no
     * next page is requested before a first result arrives.
     */
    private int totalCount = 0;
    /**
     * The last load started. A new query cancels it, so an older query's rows never reach the new
     * list, and the scroll listener asks for the next page only once it has finished.
     */
    private AsyncTask<Void, Void, Void> whiteListAsyncTask;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_whitelist, container, false);
        whiteLists = new ArrayList<>();
        loader = rootView.findViewById(R.id.loading_next);
        search = rootView.findViewById(R.id.searchfield_whitelist);
        lv_whiteList = rootView.findViewById(R.id.lv_whitelist);
        layout = rootView.findViewById(R.id.lv_whitelist_container);

        // Casts the search field's background to a shape drawable and gives it a teal stroke 3
        // pixels wide.
        GradientDrawable gradientDrawable = (GradientDrawable) search.getBackground();
        gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.teal));

        Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_remove);

        // The remove icon is drawn from its bitmap scaled to a square of sizeInDp on each side; if
        // the drawable cannot be loaded, the resource is set unscaled by id.
        if (dr != null){
            Bitmap bitmap = ((BitmapDrawable)dr).getBitmap();
            Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, WebViewActivity.sizeInDp, WebViewActivity.sizeInDp, true));
            search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        } else {
            search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_remove, 0);
        }

        // Any editor action, such as the keyboard's submit key, restarts the search from offset 0
        // and swaps the list for the full loading panel until the callback shows it again.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                whiteLists = new ArrayList<>();
                // cancel(false) does not interrupt a task that is already running; it only marks
                // it cancelled.
                whiteListAsyncTask.cancel(false);
                whiteListAsyncTask = new GetWhiteListAsyncTask(getActivity(), v.getText().toString(), 0, WebViewActivity.visibleElementByPage, WhiteListFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

                RelativeLayout loading = rootView.findViewById(R.id.loadingPanel);
                layout.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                return true;
            }
        });

        search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, in left, top, right,
                // bottom order.
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (search.length() > 0) {
                        // With text present, a release within the icon's width of the field's
                        // right edge counts as a tap on the clear icon; clearing the text then
                        // fires onTextChanged, which reloads the unfiltered list.
                        if (event.getRawX() >= (search.getRight() - search.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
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
                // Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so 0 means a deletion or a
                // clear; both branches show the scaled remove icon when it loads, and only their
                // fallbacks differ.
                if (count > 0) {
                    Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_remove);
                    if (dr != null){
                        Bitmap bitmap = ((BitmapDrawable)dr).getBitmap();
                        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, WebViewActivity.sizeInDp, WebViewActivity.sizeInDp, true));
                        search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                    } else {
                        search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_remove, 0);
                    }
                } else {
                    Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_remove);
                    if (dr != null){
                        Bitmap bitmap = ((BitmapDrawable)dr).getBitmap();
                        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, WebViewActivity.sizeInDp, WebViewActivity.sizeInDp, true));
                        search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                    } else {
                        search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_search, 0);
                    }
                }

                // Every text change, including each keystroke, drops the shown rows and restarts
                // the query from offset 0 with the new text.
                whiteLists = new ArrayList<>();
                whiteListAsyncTask.cancel(false);
                whiteListAsyncTask = new GetWhiteListAsyncTask(getActivity(), s.toString(), 0, WebViewActivity.visibleElementByPage, WhiteListFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing
            }
        });

        lv_whiteList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // More rows load only while fewer are shown than the total, no load is pending, and
                // only when the last row is visible. The next page starts at offset totalItemCount.
                // For example, with 20 per page and 45 matches, reaching row 20 requests offset 20,
                // then 40; at 45 rows loading stops.
                if (totalCount > totalItemCount && whiteListAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                    // When the last row is not on screen, the footer loader is hidden instead.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        loader.setVisibility(View.VISIBLE);
                        // Uses the field's current text, so the next page matches the query
                        // already shown.
                        whiteListAsyncTask = new GetWhiteListAsyncTask(getActivity(), search.getText().toString(), totalItemCount, WebViewActivity.visibleElementByPage, WhiteListFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else {
                        loader.setVisibility(View.GONE);
                    }
                }
            }
        });
        // First load: empty query, offset 0, one page; this also gives the listeners a task to
        // check and cancel.
        whiteListAsyncTask = new GetWhiteListAsyncTask(getActivity(), "", 0, WebViewActivity.visibleElementByPage, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        return rootView;
    }

    @Override
    public void onGetWhiteListInterface(ArrayList<TATWhiteList> TATWhiteLists, int totalCount) {
        // Stored for the scroll listener, which compares it with the shown row count.
        this.totalCount = totalCount;
        RelativeLayout loading = rootView.findViewById(R.id.loadingPanel);
        // A first page gets a new adapter; a next page is added to the list already shown.
        boolean firstPage = whiteLists.isEmpty();
        // A null result adds no rows, but it still updates totalCount and hides the loading views.
        if (TATWhiteLists != null) {
            for (TATWhiteList tatWhiteList : TATWhiteLists) {
                WhiteList whiteList = new WhiteList();
                whiteList.setDate(tatWhiteList.getDate());
                whiteList.setDomain(tatWhiteList.getDomain());
                whiteLists.add(whiteList);
            }
        }
        // A first page needs a new adapter because whiteLists was replaced by a new list object
        // that the old adapter does not hold.
        if (firstPage) {
            WhiteListAdapter whiteListAdapter = new WhiteListAdapter(getActivity(), whiteLists);
            lv_whiteList.setAdapter(whiteListAdapter);
            whiteListAdapter.notifyDataSetChanged();
        } else {
            ((WhiteListAdapter) lv_whiteList.getAdapter()).notifyDataSetChanged();
        }

        // Both loading views are hidden on every result, whether it came from a search, a clear or
        // a scroll.
        layout.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
    }
}
