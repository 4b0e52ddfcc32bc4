/*
 * Lists the user's resumes and reloads them whenever the resume content URI reports a change. The
 * initial list comes from saved state, the newInstance arguments, or a store read, in that order
 * of preference. onActivityCreated sets up a main-thread Handler, a ContentObserver that posts to
 * it, the adapter, the click handling and the sign-in prompt. When a change arrives, the Handler
 * runs refreshUI, which reloads the list and refills the adapter. The add action appears only in
 * the menu of a signed-in user, and only while there are fewer than MAX_RESUMES resumes.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyrerix.SugarDrone.Activities.AddResume;
import com.cyrerix.SugarDrone.Activities.ResumeView;
import com.cyrerix.SugarDrone.Adapters.ResumeListAdapter;
import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;

import java.util.ArrayList;
import java.util.List;

public class ResumeListFragment extends CBListFragment
{
    /**
     * Created once and then refilled in place by refreshUI instead of being replaced.
     */
    private ResumeListAdapter adapter = null;
    private List<ListedResumeModel> listedResumeModels;
    /**
     * At 5 or more resumes the add item is hidden and its click does nothing, so a count of 4
     * still allows one more.
     */
    private static final int MAX_RESUMES = 5;
    /**
     * Stays null until onCreateOptionsMenu inflates the menu for a signed-in user.
     * updateResumeAddButton does nothing while it is null.
     */
    private MenuItem resumeAdd = null;
    /**
     * Created on the main thread in onActivityCreated, so its messages run refreshUI on the main
     * thread. It is set to null in onDestroy so that the observer ignores later changes.
     */
    private Handler refreshHandler;
    private ResumeObserver observer;

    /**
     * The list is cast to ArrayList, so callers must pass an ArrayList. Passing null still stores
     * the key, so onCreateView reads a null list instead of loading from the store.
     */
    public static ResumeListFragment newInstance(List<ListedResumeModel> listedResumeModels)
    {
        Bundle args = new Bundle();
        args.putParcelableArrayList("listedResumeModels", (ArrayList<ListedResumeModel>)listedResumeModels);

        ResumeListFragment fragment = new ResumeListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The observer is non-null only after onActivityCreated has registered it, so this
        // unregisters exactly what was registered.
        if (observer != null)
        {
            getSherlockActivity().getContentResolver().unregisterContentObserver(observer);
        }
        listedResumeModels = null;
        adapter = null;
        refreshHandler = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View resumeListFragmentView = inflater.inflate(R.layout.resume_list_fragment, container, false);

        Bundle args = getArguments();
        // Saved state wins. Otherwise the store is read only when the arguments are missing or
        // lack the key.
        if (savedInstanceState != null)
        {
            listedResumeModels = savedInstanceState.getParcelableArrayList("listedResumeModels");
        }
        else if ((args == null) || !args.containsKey("listedResumeModels"))
        {
            listedResumeModels = ListedResumeLoader.select(getSherlockActivity());
        }
        else
        {
            listedResumeModels = args.getParcelableArrayList("listedResumeModels");
        }

        return resumeListFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The null checks keep one handler and one observer per fragment instance, even if
        // onActivityCreated runs again on the same instance.
        if (refreshHandler == null)
        {
            refreshHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    refreshUI();
                }
            };
        }

        if (observer == null)
        {
            observer = new ResumeObserver(refreshHandler);
            Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.Resume/resume/");
            // true also delivers changes for any URI below this one, such as a single resume's URI.
            // Registered once per fragment, matching the one unregister in onDestroy.
            getSherlockActivity().getContentResolver().registerContentObserver(uri, true, observer);
        }

        if (adapter == null)
        {
            adapter = new ResumeListAdapter(getSherlockActivity(), listedResumeModels);
            setListAdapter(adapter);
        }

        // The listener is set on every call, so any ListView for this view gets one.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (id != -1)
                {
                    SocratesApp.logFlurry("Resume List - Clicked Resume");
                    ListedResumeModel listedResumeModel = (ListedResumeModel)parent.getItemAtPosition(position);

                    // In dual pane, the row stays checked and the right pane is replaced with the
                    // resume view. Otherwise the ResumeView activity is started.
                    if (getIsDualPane())
                    {
                        getListView().setItemChecked(position, true);
                        FragmentManager fm = getFragmentManager();
                        fm.findFragmentById(R.id.right_pane_fragment_container);
                        Fragment resumeFragment = ResumeViewFragment.newInstance(listedResumeModel);
                        fm.beginTransaction()
                          .replace(R.id.right_pane_fragment_container, resumeFragment)
                          .show(resumeFragment)
                          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                          .commit();

                    }
                    else
                    {
                        Intent intent = new Intent(getSherlockActivity(), ResumeView.class);
                        intent.putExtra("listedResumeModel", listedResumeModel);
                        startActivity(intent);
                    }
                }
            }
        });

        // The sign-in prompt shows only when no user can be loaded.
        if (SocratesApp.checkAndLoadUser(getSherlockActivity()))
        {
            getView().findViewById(R.id.rl_sign_in).setVisibility(View.GONE);
        }
        else
        {
            getView().findViewById(R.id.rl_sign_in).setVisibility(View.VISIBLE);
        }
        // This covers a menu that was created before the list was available. onCreateOptionsMenu
        // applies the same rule when the menu comes later.
        updateResumeAddButton();
    }

    private void refreshUI()
    {
        // A message can arrive after the fragment has been detached, and in that case nothing is
        // reloaded.
        if (getSherlockActivity() != null)
        {
            listedResumeModels = ListedResumeLoader.select(getSherlockActivity());
            // A non-empty result refills the existing adapter, or creates one if none exists. A
            // null or empty result only clears the adapter.
            if ((listedResumeModels != null) && (listedResumeModels.size() > 0))
            {
                if (adapter != null)
                {
                    adapter.clear();
                    for (ListedResumeModel model : listedResumeModels)
                    {
                        adapter.add(model);
                    }
                }
                else
                {
                    adapter = new ResumeListAdapter(getSherlockActivity(), listedResumeModels);
                    setListAdapter(adapter);
                }
            }
            else
            {
                if (adapter != null)
                {
                    adapter.clear();
                }
            }
            updateResumeAddButton();
        }
    }

    /**
     * The item is visible when the list is null or has fewer than MAX_RESUMES entries. For
     * example, a size of 4 shows it and a size of 5 hides it.
     */
    private void updateResumeAddButton()
    {
        if (resumeAdd != null)
        {
            if (listedResumeModels != null)
            {
                if (listedResumeModels.size() >= MAX_RESUMES)
                {
                    resumeAdd.setVisible(false);
                }
                else
                {
                    resumeAdd.setVisible(true);
                }
            }
            else
            {
                resumeAdd.setVisible(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Signed-out users get no menu from this fragment, so resumeAdd stays null for them.
        if (SocratesApp.checkAndLoadUser(getSherlockActivity()))
        {
            inflater.inflate(R.menu.resume_list_menu, menu);
            resumeAdd = menu.findItem(R.id.rl_button_add);
            updateResumeAddButton();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // A null list counts as room for another resume. At the limit the click starts nothing but
        // is still reported as handled.
        if (item.getItemId() == R.id.rl_button_add)
        {
            if (listedResumeModels != null)
            {
                if (listedResumeModels.size() < MAX_RESUMES)
                {
                    SocratesApp.logFlurry("Resume List - Clicked Add Resume");
                    Intent intent = new Intent(getSherlockActivity(), AddResume.class);
                    intent.putExtra("shouldGoBackToPreviousActivityAfterUpload", true);
                    startActivity(intent);
                }
            }
            else
            {
                SocratesApp.logFlurry("Resume List - Clicked Add Resume");
                Intent intent = new Intent(getSherlockActivity(), AddResume.class);
                intent.putExtra("shouldGoBackToPreviousActivityAfterUpload", true);
                startActivity(intent);
            }
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("listedResumeModels", (ArrayList<ListedResumeModel>)listedResumeModels);
    }

    /**
     * The class is not static, so onChange can reach the fragment's handler and list. Because it
     * is built with the handler, its change callbacks run through that handler's thread.
     */
    private class ResumeObserver extends ContentObserver
    {
        public ResumeObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // The list is re-read here on the handler's thread, and refreshUI then reads the store
            // again on the main thread. A change queued before onDestroy arrives with no handler
            // and is dropped.
            super.onChange(selfChange);
            if (refreshHandler != null)
            {
                listedResumeModels = ListedResumeLoader.select(getSherlockActivity());
                refreshHandler.sendEmptyMessage(0);
            }
        }
    }
}
