/*
 * Lists the items of a single RSS feed, chosen by the rssId argument. onCreateView starts
 * GetRSSContentAsyncTask, and a pull-to-refresh gesture starts RefreshRSSContentAsyncTask for the
 * same feed. Both deliver their list to onGetRSSContentInterface, which installs a new list
 * adapter and hides the loading panel.
 */
package net.bralelor.mywotbrowser.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.asynctask.GetRSSContentAsyncTask;
import net.bralelor.mywotbrowser.asynctask.RefreshRSSContentAsyncTask;
import net.bralelor.mywotbrowser.interfaces.OnGetRSSContentInterface;
import net.bralelor.mywotbrowser.rss.RSSContentAdapter;
import net.bralelor.mywotbrowser.sqlite.TATRSSContent;

/**
 * Display rss content.
 *
 */
public class StartRSSContentFragment  extends Fragment implements OnGetRSSContentInterface {

    public Context activity;
    private View rootView;
    private LinearLayout layout;

    SwipeRefreshLayout swipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        this.activity = getActivity();

        // The fragment must be created with an arguments bundle; if the rssId key is missing, it
        // reads as 0.
        final int rssId = getArguments().getInt("rssId");

        rootView = inflater.inflate(R.layout.fragment_rss, container, false);

        this.layout = rootView.findViewById(R.id.main_layout);

        // Lookup the pull to refresh layout
        swipeContainer = rootView.findViewById(R.id.swipeContainerRSS);

        // change colour spinner
        swipeContainer.setColorSchemeResources(R.color.spinner_refresh);

        // Event for refresh screen
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RelativeLayout loading = rootView.findViewById(R.id.loadingPanel);

                // The loading panel is the visible progress indicator during a refresh, because
                // the swipe spinner is cleared right after the task starts rather than when it
                // finishes.
                loading.setVisibility(View.VISIBLE);

                new RefreshRSSContentAsyncTask(getActivity(), rssId,  StartRSSContentFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                swipeContainer.setRefreshing(false);
            }
        });


        new GetRSSContentAsyncTask(getActivity(), rssId, StartRSSContentFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;

    }

    @Override
    public void onGetRSSContentInterface(ArrayList<TATRSSContent> TATRSSContents) {

        ListView lv_rss = rootView.findViewById(R.id.lv_rss);

        final RelativeLayout loading = rootView.findViewById(R.id.loadingPanel);

        // Skips binding when the result is null or the fragment is no longer attached to an
        // activity, since the adapter needs an activity. Each call installs a new adapter rather
        // than updating the old one.
        if (TATRSSContents != null && getActivity() != null) {
            RSSContentAdapter rssAdapter = new RSSContentAdapter(getActivity(), TATRSSContents);
            lv_rss.setAdapter(rssAdapter);
        }

        // Runs in every case, so the loading panel shown by a refresh is always hidden once a
        // result arrives.
        this.layout.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);

    }

}
