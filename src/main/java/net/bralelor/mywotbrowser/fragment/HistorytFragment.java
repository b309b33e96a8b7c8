/*
 * Lists browsing history as a paged, searchable list in which rows that start a date group get a
 * header. onCreateView wires the views and listeners and starts the first GetHistoryAsyncTask with
 * an empty query at offset 0. Each task reports a page of TATHistory rows plus the total match
 * count to onGetHistoryInterface, which converts them to History items, appends them to the shared
 * list and refreshes the adapter. Any search edit empties the list and restarts at offset 0,
 * reaching the list's end fetches the next page, and the delete-all button wipes both the stored
 * history and the list.
 */
package net.bralelor.mywotbrowser.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.ClearDataActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.asynctask.GetHistoryAsyncTask;
import net.bralelor.mywotbrowser.history.History;
import net.bralelor.mywotbrowser.history.HistoryAdapter;
import net.bralelor.mywotbrowser.interfaces.OnGetHistoryInterface;
import net.bralelor.mywotbrowser.sqlite.TATHistory;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.utils.TATTools;

public class HistorytFragment extends Fragment implements OnGetHistoryInterface
{

    /**
     * Kept so the result callback can look up the loading panel.
     */
    private View rootView;
    /**
     * Static, so every instance shares this list. onCreateView replaces it, and each search clears
     * it.
     */
    private static ArrayList<History> histories;
    private HistoryAdapter historyAdapter;
    private EditText search;
    public Activity activity;
    private ListView lv_history;
    private LinearLayout loader;
    private LinearLayout delete_all_history_container;
    private LinearLayout layout;
    /**
     * Total matches for the current query, taken from the latest callback. The scroll listener
     * compares it with the number of rows loaded to know whether more pages exist.
     */
    private int totalCount = 0;
    /**
     * Kept across pages, so the first row of a new page gets a date header only when
     * compareStringDate reports it against the last row of the previous page. A new search resets
     * it.
     */
    String previousDate = null;
    /**
     * The last fetch started. A new search cancels it, so an older query's rows never reach the
     * emptied list, and the scroll listener asks for the next page only once it has finished.
     */
    private GetHistoryAsyncTask historyAsyncTask;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        // A new list is made each time the view is built, and the adapter set up at the end of
        // this method wraps this same object.
        histories = new ArrayList<>();

        search = rootView.findViewById(R.id.searchfield_history);
        loader = rootView.findViewById(R.id.loading_next);
        lv_history = rootView.findViewById(R.id.lv_whitelist);
        delete_all_history_container = rootView.findViewById(R.id.delete_all_history_container);
        FancyButton delete_all_history = rootView.findViewById(R.id.delete_all_history);
        layout = rootView.findViewById(R.id.lv_history_container);

        // The theme read here only picks colours. Any value but "LIGHT" gets the teal stroke, but
        // the button is recoloured only for "LIGHT" or "DARK", so any other value keeps the
        // layout's button colours.
        String userAppTheme = getActivity().getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE).getString("sp_app_theme", "LIGHT");

        GradientDrawable gradientDrawable;

        if (userAppTheme.equals("LIGHT"))
        {
            // Assumes the field's background is a GradientDrawable, and the stroke is 3 pixels
            // wide.
            gradientDrawable = (GradientDrawable) search.getBackground();
            gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.amber));
        }
        else
        {
            gradientDrawable = (GradientDrawable) search.getBackground();
            gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.teal));
        }


        if (userAppTheme.equals("LIGHT"))
        {
            delete_all_history.setBackgroundColor(ContextCompat.getColor(activity, R.color.amber));
            delete_all_history.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.amber_p));
            delete_all_history.setBorderColor(ContextCompat.getColor(activity, R.color.amber));
        }
        else if (userAppTheme.equals("DARK"))
        {
            delete_all_history.setBackgroundColor(ContextCompat.getColor(activity, R.color.teal));
            delete_all_history.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.teal_p));
            delete_all_history.setBorderColor(ContextCompat.getColor(activity, R.color.teal));
        }


        // The clear icon is scaled to a WebViewActivity.sizeInDp square. If getDrawable gives
        // null, the unscaled resource is set by id instead.
        Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_remove);
        if (dr != null)
        {
            Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
            Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, WebViewActivity.sizeInDp, WebViewActivity.sizeInDp, true));
            search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        }
        else
        {
            search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_remove , 0);
        }

        search.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Pressing the keyboard action runs a fresh search. The list and date tracking
                // reset, the pending fetch is cancelled without interrupting its thread, and a new
                // fetch starts at offset 0.
                histories.clear();
                previousDate = null;

                historyAsyncTask.cancel(false);
                historyAsyncTask = new GetHistoryAsyncTask(getActivity(), v.getText().toString(), 0, WebViewActivity.visibleElementByPage, HistorytFragment.this);
                historyAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // The loading panel replaces the list until onGetHistoryInterface shows the list
                // again, and returning true consumes the action.
                RelativeLayout loadingPanel = rootView.findViewById(R.id.loadingPanel);
                layout.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.VISIBLE);

                return true;
            }
        });

        search.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(android.view.View v, MotionEvent event)
            {
                // A finger lifted over the right-hand drawable clears the text. With getRight() at
                // 1000 and an icon 60 wide, any lift at raw x 940 or beyond counts. Clearing fires
                // onTextChanged, which swaps the icon and reloads the unfiltered history.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (search.length() > 0)
                    {
                        if (event.getRawX() >= (search.getRight() - search.getCompoundDrawables()[2].getBounds().width()))
                        {
                            search.setText("");
                            return true;
                        }
                    }

                }
                // Returning false everywhere else lets the field handle the touch normally.
                return false;
            }
        });

        search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // count is the number of characters this edit inserted, not the field's length. So
                // the clear icon follows insertions, and the search icon follows edits that insert
                // nothing.
                if (count > 0)
                {
                    Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_remove);
                    if (dr != null)
                    {
                        Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
                        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, WebViewActivity.sizeInDp, WebViewActivity.sizeInDp, true));
                        search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                    }
                    else
                    {
                        search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_remove , 0);
                    }
                }
                else
                {
                    Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_search);
                    if (dr != null)
                    {
                        Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
                        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, WebViewActivity.sizeInDp, WebViewActivity.sizeInDp, true));
                        search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                    }
                    else
                    {
                        search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_search , 0);
                    }
                }

                // Each keystroke restarts the query from offset 0 the same way as the editor
                // action does, but the list stays on screen instead of the loading panel.
                histories.clear();
                previousDate = null;
                historyAsyncTask.cancel(false);
                historyAsyncTask = new GetHistoryAsyncTask(getActivity(), s.toString(), 0, WebViewActivity.visibleElementByPage, HistorytFragment.this);
                historyAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        lv_history.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Fetches the next page only when more rows exist, no fetch is pending and the last
                // loaded row is on screen. The new offset is the loaded count: with totalCount 45 and 20 rows
                // loaded, the request starts at row 20.
                if (totalCount > totalItemCount && historyAsyncTask.getStatus() == AsyncTask.Status.FINISHED)
                {
                    // True when the last loaded row is visible, and only then is the next page
                    // requested.
                    if (firstVisibleItem + visibleItemCount == totalItemCount)
                    {
                        loader.setVisibility(View.VISIBLE);
                        historyAsyncTask = new GetHistoryAsyncTask(getActivity(), search.getText().toString(), totalItemCount, WebViewActivity.visibleElementByPage, HistorytFragment.this);
                        historyAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else
                    {
                        loader.setVisibility(View.GONE);
                    }
                }
            }
        });


        delete_all_history.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder;
                // The dialog theme comes from WebViewActivity.userAppTheme, not from the
                // preference value read above.
                if (WebViewActivity.userAppTheme.equals("LIGHT"))
                {
                     builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
                }
                else
                {


                    builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
                }

                builder.setMessage(R.string.clear_history);

                // Not cancelable, so only the two buttons close the dialog.
                builder.setCancelable(false).setPositiveButton(getString(R.string.alert_not_default_ok), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id)
                    {
                        // Tells the activity to clear history through WebViewActivity.sendResult,
                        // then empties the history table directly through TATHistoryDAO.
                        WebViewActivity.sendResult(activity, "clear-data-target", ClearDataActivity.CLEAR_HISTORY);

                        SQLiteDatabase db = TATSqlite.getInstance(activity.getApplicationContext(), "tap_and_trust", null /*factory*/, TATSqlite.DB_VERSION).open();
                        new TATHistoryDAO(activity, db).removeAllEntry();

                        // A fresh list and adapter replace the old ones, since the old adapter
                        // still holds the previous list object. The static field now points at the
                        // new list, which later callbacks append to.
                        histories = new ArrayList<>();
                        historyAdapter = new HistoryAdapter(getActivity(), histories);
                        lv_history.setAdapter(historyAdapter);
                        historyAdapter.notifyDataSetChanged();

                        delete_all_history_container.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();

                if (alert.getWindow() != null)
                {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }

                alert.show();
            }
        });

        // The first page loads only after every listener is in place, using an empty query.
        historyAsyncTask = new GetHistoryAsyncTask(getActivity(), "", 0, WebViewActivity.visibleElementByPage, HistorytFragment.this);
        historyAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Built over the same list that onGetHistoryInterface appends to, so notifyDataSetChanged
        // is enough to show new rows.
        historyAdapter = new HistoryAdapter(getActivity(), histories);
        lv_history.setAdapter(historyAdapter);

        return rootView;
    }

    /**
     * Handles one page of results and touches views directly, so it must run on the UI thread. A
     * null page adds no rows but still hides the loaders and shows the list.
     */
    @Override
    public void onGetHistoryInterface(ArrayList<TATHistory> webViewHistories, int totalCount)
    {
        RelativeLayout loadingPanel = rootView.findViewById(R.id.loadingPanel);

        // Replaced even when the page is empty, so the scroll listener stops asking for pages once
        // the loaded count reaches it.
        this.totalCount = totalCount;

        if (webViewHistories != null)
        {
            for (TATHistory tatHistory : webViewHistories)
            {
                History history = new History();
                history.setDate(tatHistory.getDate());
                history.setDomain(tatHistory.getDomain());
                history.setId(tatHistory.getId());
                history.setTitle(tatHistory.getTitle());
                history.setUrl(tatHistory.getUrl());
                history.setCanBeRemoved(true);

                // A row starts a date group when it is the first row since the last reset, or when
                // compareStringDate returns true against the preceding row's date. For dates A, A,
                // B, the first row is marked, and the third is marked only if the comparison is
                // true for B against A.
                if (previousDate == null || TATTools.compareStringDate(activity, tatHistory.getDate(), previousDate))
                {
                    history.setFirst(true);
                }
                else
                {
                    history.setFirst(false);
                }
                // Updated on every row, so each comparison uses the row just before it.
                previousDate = tatHistory.getDate();
                histories.add(history);
            }
        }

        historyAdapter.notifyDataSetChanged();

        layout.setVisibility(View.VISIBLE);
        loadingPanel.setVisibility(View.GONE);

        loader.setVisibility(View.GONE);

        // The delete-all button's visibility follows this batch alone: rows in this batch show it,
        // and no rows hide it.
        if (webViewHistories == null || webViewHistories.size() <= 0)
        {
            delete_all_history_container.setVisibility(View.GONE);
        }
        else
        {
            delete_all_history_container.setVisibility(View.VISIBLE);
        }
    }
}
