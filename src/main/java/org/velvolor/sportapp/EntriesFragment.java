package org.velvolor.sportapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.velvolor.sportapp.classes.AccessEntries;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.MyFragment;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Fragment used to show all the user entries (the entries as a user or the entries that a user
 * can consult in the invitations received).
 */
public class EntriesFragment extends MyFragment implements AdapterView.OnItemClickListener,
        OnRefreshListener,
        RootActivity.FilterListener {

    /** A string for the enum: "CONSULT_MY_ENTRIES". */
    public static String CONSULT_MY_ENTRIES = "MY_ENTRIES";

    /** A string for the enum: "CONSULT_ACCESS_ENTRIES". */
    public static String CONSULT_ACCESS_ENTRIES = "ACCESS_ENTRIES";

    /** ListView which shows the entries or the persons. */
    private ListView mListView;

    /** Pull-to-refresh layout, used to refresh the contents of the fragment. */
    private PullToRefreshLayout mPullToRefreshLayout;

    /** TextView to show when there is no results for the sections. */
    private TextView mTvNoResult;

    /** String used to filter the list of entries. */
    protected String searchText;

    /** A boolean variable to know if we are showing the user's
     * entries (true) or not (false). */
    private boolean isShowingMyEntries = false;

    /** A boolean variable to know if we are showing the list with the persons who have
     * allowed to the user to consult their entries (true) or not (false). */
    private boolean isShowingPersons = false;

    /** A boolean which states if there is a download already going on to know if we have to
     * show the progress dialog which allows the user to know that there is a download on
     * going (true) or not (false).
     */
    private boolean isDownloading = false;

    /** The ProgressDialog shown to the user in order to indicate we are waiting for an answer
     * from the server.
     */
    private ProgressDialog progressDialog;

    /** PersonsEntriesAdapter which shows the list of people which allow or not the user
     * to consult their entries. */
    private PersonsEntriesAdapter personsEntriesAdapter;

    /** A singleton of the EntriesFragment. */
    public static EntriesFragment mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout
        View view = inflater.inflate(R.layout.activity_my_entries,
                null, false);

        // If the view is null, mPullToRefreshLayout stays unset, yet setup is still called with it
        // below.
        if (view != null) {
            // Get the ListView and the no-result text
            mListView = (ListView) view.findViewById(R.id.lvMyEntries);
            mTvNoResult = (TextView) view.findViewById(R.id.tvNoResult);

            // Now find the PullToRefreshLayout and set it up
            mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptrl);

            mListView.setOnItemClickListener(this);
        }

        ActionBarPullToRefresh.from(getSupportActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);

        return view;
    }
    
    /**
     * A null adapter, or a list view that is not yet created, is ignored, and any error setting
     * the adapter is only printed.
     */
    protected void setListAdapter(ListAdapter adapter) {
        if (adapter != null && mListView != null) {
            try {
                mListView.setAdapter(adapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = this;
    }

    private void track() {
        if (isShowingPersons) {
            SportAppApplication application =
                    (SportAppApplication) getActivity().getApplication();
            application.trackScreenName(getActivity(), "Person entries Screen");
            application.trackUserID(String.valueOf(User.getInstance().getFeiId()));
        } else if (isShowingMyEntries) {
            SportAppApplication application =
                    (SportAppApplication) getActivity().getApplication();

            application.trackScreenName(getActivity(), "Entries Screen");
            application.trackUserID(User.getInstance().getFeiIdAsString());
        }
    }

    @Override
    public void onAppear() {
        // After the first appearance only tracking runs. The download with the blocking dialog
        // runs on the first appearance only.
        if (!isFirstAppear()) {
            track();
            super.onAppear();
            return;
        }

        if (isAdded()) {
            progressDialog = new ProgressDialog(getSupportActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        isDownloading = true;
        User.getInstance().requestEntries(new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean success) {
                isDownloading = false;
                // The persons list is shown when at least one visible invitation exists; the
                // user's own entries are then reached through its first row. This runs whether or
                // not the request succeeded.
                if (User.getInstance().getInvitationsReceivedVisibles().size() > 0)
                    showPersons();
                else
                    showMyEntries(false);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Called after the mode changes, so the menu is rebuilt for the list now shown.
                RootActivity.mContext.invalidateOptionsMenu();
                track();
            }
        }, false);

        super.onAppear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the fragment is created again while the first download is running, the dialog is
        // shown again so input stays blocked.
        if (isDownloading && progressDialog == null) {
            progressDialog = new ProgressDialog(getSupportActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first appearance already downloads in onAppear, so this reload runs only on later
        // resumes.
        if (!isFirstAppear()) {
            User.getInstance().requestEntries(new HttpRequest.RequestResponse() {
                @Override
                public void onFinish(boolean success) {
                    if (User.getInstance().getInvitationsReceivedVisibles().size() > 0)
                        showPersons();
                    else
                        showMyEntries(false);

                    RootActivity.mContext.invalidateOptionsMenu();
                }
            }, false);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        User.getInstance().requestEntries(new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean success) {
                if (success) {
                    if (User.getInstance().getInvitationsReceivedVisibles().size() > 0)
                        showPersons();
                    else
                        showMyEntries(false);
                }

                RootActivity.mContext.invalidateOptionsMenu();
                mPullToRefreshLayout.setRefreshComplete();
            }
        }, true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (!isShowingPersons)
            return;

        // Position 0 is the user's own entries only when the user has any; otherwise positions map
        // straight to invitations.
        if (i == 0 && User.getInstance().getEntries().size() > 0) {
            showMyEntries(true);
        } else {
            // The first row belongs to the user's own entries when there are any.
            if (User.getInstance().getEntries().size() > 0)
                i--;
            AccessEntries accessEntries = User.getInstance().getInvitationsReceivedVisibles().get(i);
            // A person with no entries is ignored, so no empty detail screen opens.
            if (accessEntries.getEntries().size() != 0) {
                // The person has entries.
                showAccessEntries(accessEntries);
            }
        }
    }

    /**
     * Private method which populates the list with the persons whose entries the user
     * can consult.
     */
    private void showPersons() {
        isShowingPersons = true;
        isShowingMyEntries = false;
        personsEntriesAdapter = new PersonsEntriesAdapter(getSupportActivity());
        setListAdapter(personsEntriesAdapter);
        mTvNoResult.setVisibility(View.GONE);
        mTvNoResult.setText(null);
    }

    /**
     * With true, the entries open in EntriesActivity. With false, this fragment switches to
     * showing the user's own entries inline.
     */
    private void showMyEntries(boolean startActivity) {
        if (startActivity) {
            Intent intent = new Intent(getSupportActivity(), EntriesActivity.class);
            intent.putExtra("ENTRIES", CONSULT_MY_ENTRIES);
            startActivity(intent);
        } else {
            isShowingPersons = false;
            isShowingMyEntries = true;

            EntriesAdapter entriesAdapter = new EntriesAdapter(getSupportActivity(),
                    User.getInstance().getEntries(), searchText);
            setListAdapter(entriesAdapter);

            if (entriesAdapter.getCount() == 0) {
                mTvNoResult.setVisibility(View.VISIBLE);

                // isShowingMyEntries was just set to true, so the first branch is always the one
                // taken here.
                if (isShowingMyEntries) {
                    mTvNoResult.setText(R.string.no_entries);
                } else if (isShowingPersons) {
                    mTvNoResult.setText(R.string.no_entries_invitations);
                }
            } else {
                mTvNoResult.setVisibility(View.GONE);
                mTvNoResult.setText(null);
            }
        }
    }

    private void showAccessEntries(AccessEntries accessEntries) {
        // EntriesActivity reads the person from this shared field, so it must be set before the
        // activity starts.
        SportApp.getInstance().consultAccessEntries = accessEntries;
        Intent intent = new Intent(getSupportActivity(), EntriesActivity.class);
        intent.putExtra("ENTRIES", CONSULT_ACCESS_ENTRIES);
        startActivity(intent);
    }

    @Override
    public void onSearchBarTextQueryChanged(String search) {
        // The search applies only to the inline list of the user's own entries; in the persons
        // list it is ignored.
        if (!isShowingMyEntries)
            return;

        searchText = search;
        showMyEntries(false);
    }
    
    /**
     * The activity is the static RootActivity instance, not getActivity(), so it can be used
     * before this fragment is attached.
     */
    protected Activity getSupportActivity() {
        return RootActivity.mContext;
    }

    @Override
    public void onFilterDisciplinesChanged() {

    }
}
