/*
 * Shows the user's past assignments for one year, grouped by show through the shared
 * MyEventsAdapter, with a year-picker row, search and pull-to-refresh. mYear starts at the current
 * year on first appearance and changes through the picker. Each change downloads that year's list
 * from User.requestAssignmentsHistory, and reloadList rebuilds the adapter from allAssignments and
 * searchText. Only event rows react to taps, offering the entries or results screen through
 * SportApp fields.
 */
package org.velvolor.sportapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.velvolor.sportapp.classes.Assignment;
import org.velvolor.sportapp.classes.Event;
import org.velvolor.sportapp.classes.MyFragment;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;
import org.velvolor.sportapp.views.SelectYearLayout;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MyHistoryFragment extends MyFragment implements OnRefreshListener,RootActivity.FilterListener,AdapterView.OnItemClickListener
{
	/**
	 * Latest instance, set in onActivityCreated and onCreateView; the dialog handler reaches the
	 * host activity through it.
	 */
	public static MyHistoryFragment mContext;
	private PullToRefreshLayout mPullToRefreshLayout;
	private ArrayList<Assignment> allAssignments;
	private MyEventsFragment.MyEventsAdapter mAdapter;
	private ListView mListView;
	private TextView mTvNoResult;
	private ProgressDialog progressDialog;
	/**
	 * Year whose history is requested and shown in the picker; 0 until the first appearance sets
	 * it.
	 */
	private int mYear;
	private String searchText;
	public MyHistoryFragment()
	{
		allAssignments = new ArrayList<Assignment>();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mContext = this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContext = this;
		View view = inflater.inflate(R.layout.activity_my_history, null, false);
		if (view != null)
		{
			mListView = (ListView)view.findViewById(R.id.listView);
			mTvNoResult = (TextView)view.findViewById(R.id.tvNoResult);
			
			mPullToRefreshLayout = (PullToRefreshLayout)view.findViewById(R.id.ptrl);
		}
		mListView.setOnItemClickListener(this);
		
		ActionBarPullToRefresh.from(getSupportActivity())
		.allChildrenArePullable()
		.listener(this)
		.setup(mPullToRefreshLayout);
		
		return view;
	}
	
	@Override
	public void onAppear()
	{
		// Later appearances only log the screen again; the first one sets the year, logs and
		// downloads.
		if (!isFirstAppear())
		{
			track();
			return;
		}
		
		mYear = Calendar.getInstance().get(Calendar.YEAR);
		track();
		downloadList(false);
		super.onAppear();
	}
	
	private void downloadList(boolean hardRefresh)
	{
		// The dialog appears only while attached and with no pull running, since a pull shows its
		// own indicator.
		if (isAdded() && !mPullToRefreshLayout.isRefreshing())
		{
			progressDialog = new ProgressDialog(getSupportActivity());
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		
		// The year is read at call time, so a call made right after a picker change fetches the
		// new year.
		User.getInstance().requestAssignmentsHistory(mYear,new User.RequestAssignmentLister()
		{
			@Override
			public void onSuccess(ArrayList<Assignment> assignments)
			{
				if (mPullToRefreshLayout.isRefreshing())
				{
					mPullToRefreshLayout.setRefreshComplete();
				}
				else
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				allAssignments = assignments;
				reloadList();
			}

			@Override
			public void onFailed()
			{
				if (mPullToRefreshLayout.isRefreshing())
				{
					mPullToRefreshLayout.setRefreshComplete();
				}
				else
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// allAssignments stays as it was before the request and is redrawn.
				reloadList();
			}
		},
		hardRefresh);
	}
	
	protected void setListAdapter(ListAdapter adapter)
	{
		mListView.setAdapter(adapter);
	}
	
	protected Activity getSupportActivity()
	{
		return RootActivity.mContext;
	}
	
	@Override
	public void onRefreshStarted(View view)
	{
		downloadList(true);
	}

	@Override
	public void onFilterDisciplinesChanged()
	{
	}
	
	@Override
	public void onSearchBarTextQueryChanged(String query)
	{
		searchText = query;
		reloadList();
	}
	
	private void reloadList()
	{
		mAdapter = new MyEventsFragment.MyEventsAdapter(getSupportActivity(), allAssignments,searchText);
		// The show arrow is hidden here, and the picker row is always present, which is why the
		// empty check uses getCount(true).
		mAdapter.setDisplayShowArrow(false);
		mAdapter.displaySelectYearLayout(new SelectYearLayout.SelectYearListener()
		{
			@Override
			public void onYearSelected(int year)
			{
				// Selecting a year logs the screen and loads that year's list, not a hard refresh.
				// The adapter, and with it the picker, is rebuilt when the data arrives; the list of
				// the year left is dropped, so a failed load shows none of it under the new year.
				mYear = year;
				allAssignments = new ArrayList<Assignment>();
				track();
				downloadList(false);
			}
		}, mYear);
		setListAdapter(mAdapter);
		
		if (mAdapter.getCount(true) == 0)
		{
			mTvNoResult.setVisibility(View.VISIBLE);
			mTvNoResult.setText(mAdapter.isSearching() ? R.string.no_search_results : R.string.no_assignment_past);
		}
		else
		{
			mTvNoResult.setVisibility(View.GONE);
			mTvNoResult.setText(null);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,final int position, long id)
	{
		// Header and year rows are ignored; only event rows open the choice dialog.
		if (!mAdapter.isAssignment(position)) return;
		
		// The item order fixes the indexes handled below: 0 for entries, 1 for results.
		CharSequence items[] = {getString(R.string.official_show_entries),getString(R.string.official_show_results)};
		AlertDialog.Builder alert = new AlertDialog.Builder(getSupportActivity());
		alert.setNegativeButton(R.string.cancel, null);
		alert.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Looked up when the user picks, using the adapter current at that moment.
				Assignment assignment = (Assignment)mAdapter.getItem(position);
				switch (which)
				{
					case 0:
						SportApp.getInstance().officialShowEntries = assignment.getEvent().getShow();
						SportApp.getInstance().officialShowEntriesSelectedEvent = assignment.getEvent();
						
						ArrayList<Event> events = new ArrayList<Event>();
						// Gathers all events grouped under the same show, as the events screen
						// does for its taps.
						String key = mAdapter.getKey(assignment.getEvent().getShow().getShowUid());
						for (Assignment entity : mAdapter.getAssignmentsShow().get(key))
						{
							events.add(entity.getEvent());
						}
						SportApp.getInstance().officialShowEvents = events;
						Intent i = new Intent(mContext.getSupportActivity(), OfficialEntriesActivity.class);
						startActivity(i);
						break;
					case 1:
						SportApp.getInstance().resultsSelectedEvent = assignment.getEvent();
						Intent intent = new Intent(mContext.getSupportActivity(), ResultsEventActivity.class);			
						startActivity(intent);
						break;
				}
			}
		});
		alert.show();
	}
	
	private void track()
	{
		// Logs the screen, the selected year and the user id; called on each appearance and each
		// year change, after mYear is set.
		SportAppApplication application = (SportAppApplication)getActivity().getApplication();
		application.trackScreenName(getActivity(), "My History Screen");
		application.trackUserProperty("yearSelector", String.valueOf(mYear));
		application.trackUserID(String.valueOf(User.getInstance().getFeiId()));
	}
}
