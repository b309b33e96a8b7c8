/*
 * Lists RSS feeds grouped by tag. Both the initial load and a refresh run GetRSSTAGAsyncTask with
 * no extra arguments, so a refresh simply repeats the initial query. Results come back through
 * onGetRSSInterface, which binds a new RSSTAGAdapter and hides the loading panel.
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
import net.bralelor.mywotbrowser.asynctask.GetRSSTAGAsyncTask;
import net.bralelor.mywotbrowser.interfaces.OnGetRSSInterface;
import net.bralelor.mywotbrowser.rss.RSSTAGAdapter;
import net.bralelor.mywotbrowser.sqlite.TATRSS;

/**
 * Display rss content group by tag.
 *
 */
public class StartRSSTAGFragment
        extends Fragment
        implements OnGetRSSInterface
{

    public Context activity;
    SwipeRefreshLayout swipeContainer;
    private View rootView;
    private LinearLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        this.activity = getActivity();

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

                // The panel marks the refresh in progress, because the swipe spinner is turned off
                // immediately after the task is started.
                loading.setVisibility(View.VISIBLE);

                new GetRSSTAGAsyncTask(getActivity(), StartRSSTAGFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                swipeContainer.setRefreshing(false);
            }
        });


        new GetRSSTAGAsyncTask(getActivity(), StartRSSTAGFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;

    }

    @Override
    public void onGetRSSInterface(ArrayList<TATRSS> TATRSSes) {

        ListView lv_rss = rootView.findViewById(R.id.lv_rss);

        final RelativeLayout loading = rootView.findViewById(R.id.loadingPanel);

        // Nothing is bound when the result is null or the fragment has lost its activity.
        // Otherwise a new adapter replaces the old one.
        if (TATRSSes != null && getActivity() != null) {
            RSSTAGAdapter rssAdapter = new RSSTAGAdapter(getActivity(), TATRSSes);
            lv_rss.setAdapter(rssAdapter);
        }

        // Runs in every case, so the loading panel never stays visible after a result arrives.
        this.layout.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);


    }

}
