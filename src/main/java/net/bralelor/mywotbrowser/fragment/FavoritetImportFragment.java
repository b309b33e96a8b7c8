/*
 * Imports favorites from a file reference or from raw file content passed in the arguments, shows
 * progress text while a GetFavoriteImportAsyncTask runs, and then swaps itself for the favorites
 * list. The fragment passes itself to the task twice, once to receive progress messages and once
 * to receive the completion call. Messages may arrive off the UI thread and are posted back to it.
 */
package net.bralelor.mywotbrowser.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.asynctask.GetFavoriteImportAsyncTask;
import net.bralelor.mywotbrowser.interfaces.OnGetFavoriteImportInterface;
import net.bralelor.mywotbrowser.interfaces.OnImportMessage;

public class FavoritetImportFragment extends Fragment implements OnImportMessage, OnGetFavoriteImportInterface
{
    private TextView messageLoadingPanel;
    /**
     * Set in onAttach and again in onCreateView, and the callbacks use it rather than
     * getActivity() to reach the host.
     */
    public Activity activity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_import_favorite, container, false);
        LinearLayout error = rootView.findViewById(R.id.favorite_import_error_container);
        final RelativeLayout loadingPanel = rootView.findViewById(R.id.loadingPanel);
        messageLoadingPanel = rootView.findViewById(R.id.progress_message);

        // "file" wins when both keys are present, and the boolean tells the task whether the
        // string is the content itself (true) or not (false). With neither key, no task starts and
        // only the error container shows.
        if (getArguments() != null && getArguments().get("file") != null)
        {
            new GetFavoriteImportAsyncTask(getActivity(), (String) getArguments().get("file"), false, this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if (getArguments() != null && getArguments().get("file_content") != null)
        {

            new GetFavoriteImportAsyncTask(getActivity(), (String) getArguments().get("file_content"), true, this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            error.setVisibility(View.VISIBLE);
            loadingPanel.setVisibility(View.GONE);
        }

        return rootView;
    }


    @Override
    public void onGetFavoriteImportInterface()
    {
        FavoritetFragment myfavorite = new FavoritetFragment();
        FragmentManager fragmentManager = activity.getFragmentManager();
        Bundle args = new Bundle();
        args.putInt("index", 0);
        myfavorite.setArguments(args);

        try
        {
            // The favorites fragment opens at index 0 under tag "FAV_0", and the back stack entry
            // lets back return here. Any exception from the transaction is dropped, which leaves
            // this screen showing.
            fragmentManager.beginTransaction().replace(R.id.frame_container, myfavorite, "FAV_0").addToBackStack(null).commit();
        }
        catch (Exception ignored)
        {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onImportMessage(String message)
    {
        final String messageU = message;

        // Views may only be touched on the UI thread, so the message is posted there, and messageU
        // is the final copy the Runnable captures.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                messageLoadingPanel.setText(messageU);
            }
        });
    }
}
