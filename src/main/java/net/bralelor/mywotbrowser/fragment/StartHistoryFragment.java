/*
 * Shows browsing history page by page in a list, with the search field and the delete-all control
 * hidden. onCreateView starts GetHistoryAsyncTask for the first page at offset 0. Each result
 * comes back through onGetHistoryInterface, which appends rows to the shared histories list and
 * refreshes the adapter. A scroll listener requests the next page, at the current row count, once
 * the previous task has finished and the last row is visible. totalCount and previousDate carry
 * state from one page to the next.
 */
package net.bralelor.mywotbrowser.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.asynctask.GetHistoryAsyncTask;
import net.bralelor.mywotbrowser.history.History;
import net.bralelor.mywotbrowser.history.HistoryAdapter;
import net.bralelor.mywotbrowser.interfaces.OnGetHistoryInterface;
import net.bralelor.mywotbrowser.sqlite.TATHistory;
import net.bralelor.mywotbrowser.utils.TATTools;

/**
 * Fragment with a history list view.
 * User can load more by scrolling the list.
 *
 */
public class StartHistoryFragment  extends Fragment implements OnGetHistoryInterface {

    public Activity activity;
    private View rootView;
    private LinearLayout loader;


    /**
     * Static, so every instance shares it. onCreateView replaces it with an empty list each time
     * the view is built, and the adapter is given that same list.
     */
    private static ArrayList<History> histories;
    private HistoryAdapter historyAdapter;

    private LinearLayout layout;
    /**
     * Total number of history rows, as reported with the last page. It stays 0 until the first
     * result arrives, which keeps paging switched off.
     */
    private int totalCount = 0;
    /**
     * Date of the last row added. It is kept across pages so that a date group continuing into the
     * next page is not marked as starting again.
     */
    String previousDate = null;
    /**
     * The last page requested. The scroll listener asks for the next one only once it has finished.
     */
    private AsyncTask<Void, Void, Void> historyAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        this.activity = this.getActivity();

        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        histories = new ArrayList<History>();

        EditText search = rootView.findViewById(R.id.searchfield_history);

        search.setVisibility(View.GONE);

        this.loader = rootView.findViewById(R.id.loading_next);

        final ListView lv_history = rootView.findViewById(R.id.lv_whitelist);

        LinearLayout delete_all_history_container = rootView.findViewById(R.id.delete_all_history_container);
        delete_all_history_container.setVisibility(View.GONE);

        layout = rootView.findViewById(R.id.lv_history_container);


        lv_history.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Paging happens only while the server-side total exceeds the rows already in the
                // list, and no page is pending.
                if (totalCount > totalItemCount && historyAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {

                    // Fetches the next page only when the last row is on screen, using the current
                    // row count as the offset. For example, with 45 rows in total, 20 loaded and a
                    // page size of 20, reaching row 20 requests rows from offset 20.
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                        loader.setVisibility(View.VISIBLE);
                        historyAsyncTask = new GetHistoryAsyncTask(getActivity(), "",  totalItemCount, WebViewActivity.visibleElementByPage,  StartHistoryFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        loader.setVisibility(View.GONE);
                    }

                }

            }
        });


        // Requests the first page. The adapter below is bound to the list the callback appends to,
        // so rows that arrive later appear after notifyDataSetChanged.
        historyAsyncTask = new GetHistoryAsyncTask(getActivity(), "", 0, WebViewActivity.visibleElementByPage, StartHistoryFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        this.historyAdapter = new HistoryAdapter(getActivity(), histories);
        lv_history.setAdapter(this.historyAdapter);

        return rootView;

    }




    @Override
    public void onGetHistoryInterface(ArrayList<TATHistory> webViewHistories, int totalCount) {

        RelativeLayout loading = rootView.findViewById(R.id.loadingPanel);

        this.totalCount = totalCount;

        if (webViewHistories != null) {

            for(TATHistory tatHistory: webViewHistories) {

                History history = new History();
                history.setDate(tatHistory.getDate());
                history.setDomain(tatHistory.getDomain());
                history.setId(tatHistory.getId());
                history.setTitle(tatHistory.getTitle());
                history.setUrl(tatHistory.getUrl());
                // History rows shown on this screen cannot be removed.
                history.setCanBeRemoved(false);

                // A row is marked as the first of its group when it is the very first row, or when
                // compareStringDate returns true for its date against the previous row's date.
                if (this.previousDate == null || TATTools.compareStringDate(activity, tatHistory.getDate(), this.previousDate)) {
                    history.setFirst(true);
                }  else {
                    history.setFirst(false);
                }

                this.previousDate = tatHistory.getDate();

                histories.add(history);
            }

        }

        // Runs even when the task returns null, so totalCount is updated and the loading
        // indicators are hidden in every case.
        this.historyAdapter.notifyDataSetChanged();

        layout.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
    }



}
