/*
 * Shows the most visited domains in a grid. onCreateView opens the tap_and_trust database, calls
 * removeStartPage on the favorites DAO, and starts GetMostVisitedAsyncTask. That task hands its
 * result back through onGetMostVisitedInterface, which fills the grid and reveals the layout.
 */
package net.bralelor.mywotbrowser.fragment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.asynctask.GetMostVisitedAsyncTask;
import net.bralelor.mywotbrowser.history.MostVisitedStartAdapter;
import net.bralelor.mywotbrowser.interfaces.OnGetMostVisitedInterface;
import net.bralelor.mywotbrowser.sqlite.TATFavoriteDAO;
import net.bralelor.mywotbrowser.sqlite.TATHistory;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

/**
 * Display most visited domains
 */
public class StartMostVisitedFragment  extends Fragment implements OnGetMostVisitedInterface {

    public Context activity;
    private View rootView;
    private RelativeLayout loader;
    private LinearLayout layout;

    private GridView gv_mostVisited;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        this.activity = getActivity();

        rootView = inflater.inflate(R.layout.fragment_most_visited, container, false);

        gv_mostVisited = rootView.findViewById(R.id.gv_mostVisited);

        this.loader = rootView.findViewById(R.id.loading_next);
        this.layout = rootView.findViewById(R.id.main_layout);

        // The start-page removal runs synchronously on the calling thread, before the background
        // query is launched.
        SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        TATFavoriteDAO tatFavoriteDAO = new TATFavoriteDAO(activity, db);
        tatFavoriteDAO.removeStartPage();

        new GetMostVisitedAsyncTask(getActivity(), StartMostVisitedFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;

    }

    @Override
    public void onGetMostVisitedInterface(ArrayList<TATHistory> wotHistories) {

        RelativeLayout loading = rootView.findViewById(R.id.loadingPanel);

        // The adapter is built even for a null result but is attached only when there is data.
        // With a null result the grid keeps no adapter.
        MostVisitedStartAdapter mostVisitedAdapter = new MostVisitedStartAdapter(getActivity(), wotHistories);

        if (wotHistories != null) {
            this.gv_mostVisited.setAdapter(mostVisitedAdapter);
            mostVisitedAdapter.notifyDataSetChanged();
        }

        // The layout is revealed and both loading indicators are hidden whether or not any data
        // arrived.
        this.layout.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        this.loader.setVisibility(View.GONE);

    }

}
