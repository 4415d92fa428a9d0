/*
 * Shows the logged-in user's assignments grouped under their shows, with text search and
 * pull-to-refresh, and opens the entries screen for a tapped row. A download from
 * User.requestAssignments fills allAssignments. reloadList then builds a fresh MyEventsAdapter
 * from that list and the current search text, and the adapter groups the assignments by show uid
 * into one header row per show followed by its event rows. A blocking progress dialog covers a
 * load unless a pull-to-refresh is running, and each callback ends whichever indicator is active.
 * A tap writes the chosen show, event and sibling events into SportApp before starting
 * OfficialEntriesActivity.
 */
package org.velvolor.sportapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.velvolor.sportapp.classes.Assignment;
import org.velvolor.sportapp.classes.Event;
import org.velvolor.sportapp.classes.MyFragment;
import org.velvolor.sportapp.classes.Show;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;
import org.velvolor.sportapp.views.SelectYearLayout;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MyEventsFragment extends MyFragment implements OnRefreshListener,RootActivity.FilterListener,AdapterView.OnItemClickListener
{
	/**
	 * Set to the latest instance in both onActivityCreated and onCreateView; onItemClick reaches
	 * the host activity through it.
	 */
	public static MyEventsFragment mContext;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Last list returned by a successful download; starts empty and is left unchanged when a
	 * download fails, so reloadList redraws the old data.
	 */
	private ArrayList<Assignment> allAssignments;
	private MyEventsAdapter mAdapter;
	private ListView mListView;
	private TextView mTvNoResult;
	/**
	 * True from the start of a request until either callback runs; onCreate checks it to show the
	 * progress dialog again.
	 */
	private boolean isDownloading=false;
	private ProgressDialog progressDialog;
	/**
	 * Raw query from the search bar, where null means no search; the adapter lowercases its own
	 * copy.
	 */
	private String searchText;
	public MyEventsFragment()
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
		View view = inflater.inflate(R.layout.activity_my_events, null, false);
		if (view != null)
		{
			mListView = (ListView)view.findViewById(R.id.listView);
			mTvNoResult = (TextView)view.findViewById(R.id.tvNoResult);
			
			mPullToRefreshLayout = (PullToRefreshLayout)view.findViewById(R.id.ptrl);
			
			mListView.setOnItemClickListener(this);
		}
		
		// Makes every child pullable and routes pulls to onRefreshStarted; this runs outside the
		// null check above, so the inflated layout is expected to contain ptrl.
		ActionBarPullToRefresh.from(getSupportActivity())
		.allChildrenArePullable()
		.listener(this)
		.setup(mPullToRefreshLayout);
		
		return view;
	}
	
	@Override
	public void onAppear()
	{
		// Screen and user tracking runs on every appearance, but the download below runs only on
		// the first; later updates come from pull-to-refresh or search.
		SportAppApplication application = SportAppApplication.getInstance();
		if (application != null)
		{
			application.trackScreenName(getActivity(), "My Events Screen");
			application.trackUserProperty("personFeiId", User.getInstance().getFeiIdAsString());
		}
		
		if (!isFirstAppear()) return;
		
		downloadList(false);
		super.onAppear();
	}
	
	protected Activity getSupportActivity()
	{
		return RootActivity.mContext;
	}
	
	protected void setListAdapter(ListAdapter adapter)
	{
		mListView.setAdapter(adapter);
	}
	
	@Override
	public void onRefreshStarted(View view)
	{
		// A user pull asks for a hard refresh while the first load passes false; what the flag
		// changes is up to User.requestAssignments.
		downloadList(true);
	}
	
	private void downloadList(boolean hardRefresh)
	{
		// The modal dialog is skipped while a pull is running, since the pull indicator already
		// shows progress, and when the fragment is not attached, where getString would throw.
		if (isAdded() && mPullToRefreshLayout != null && !mPullToRefreshLayout.isRefreshing())
		{
			progressDialog = new ProgressDialog(getSupportActivity());
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		
		isDownloading = true;
		User.getInstance().requestAssignments(new User.RequestAssignmentLister()
		{
			@Override
			public void onSuccess(ArrayList<Assignment> assignments)
			{
				isDownloading = false;
				// Ends the pull indicator if a pull is active, otherwise dismisses the dialog;
				// nulling the field lets a later download or onCreate create a new one.
				if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing())
				{
					mPullToRefreshLayout.setRefreshComplete();
				}
				else
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// The new list replaces the old one whole, and reloadList regroups it with the
				// current search.
				allAssignments = assignments;
				reloadList();
			}

			@Override
			public void onFailed()
			{
				isDownloading = false;
				if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing())
				{
					mPullToRefreshLayout.setRefreshComplete();
				}
				else
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// allAssignments is not touched here, so the previous list is shown again, or an
				// empty one if no download has succeeded yet.
				reloadList();
			}
		},
		hardRefresh);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Recreates the blocking dialog if a request is still in flight and no pull indicator is
		// already showing progress.
		if (isDownloading && progressDialog == null && mPullToRefreshLayout != null && !mPullToRefreshLayout.isRefreshing())
		{
			progressDialog = new ProgressDialog(getSupportActivity());
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}
	
	private void reloadList()
	{
		// A new adapter is built each time rather than updated, so grouping and search filtering
		// are redone from allAssignments.
		mAdapter = new MyEventsAdapter(getSupportActivity(), allAssignments,searchText);
		setListAdapter(mAdapter);
		
		// getCount(true) drops any year-picker row, so only show and event rows count; the message
		// tells an empty search apart from having no upcoming assignments.
		if (mAdapter.getCount(true) == 0)
		{
			mTvNoResult.setVisibility(View.VISIBLE);
			mTvNoResult.setText(mAdapter.isSearching() ? R.string.no_search_results : R.string.no_assignment_upcoming);
		}
		else
		{
			mTvNoResult.setVisibility(View.GONE);
			mTvNoResult.setText(null);
		}
	}

	@Override
	public void onSearchBarTextQueryChanged(String query)
	{
		// Filtering runs locally on the downloaded list; no new request is made.
		searchText = query;
		reloadList();
	}

	@Override
	public void onFilterDisciplinesChanged()
	{
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id)
	{
		if (mAdapter == null) return;
		Show show = null;
		// A header row opens the show with no preselected event, an event row opens its show with
		// that event selected, and any other row does nothing.
		if (mAdapter.isShow(position))
		{
			SportApp.getInstance().officialShowEntries = show = (Show)mAdapter.getItem(position);
			SportApp.getInstance().officialShowEntriesSelectedEvent = null;
		}
		else
			if (mAdapter.isAssignment(position))
			{
				Assignment assignment = (Assignment)mAdapter.getItem(position);
				show = assignment.getEvent().getShow();
				SportApp.getInstance().officialShowEntries = assignment.getEvent().getShow();
				SportApp.getInstance().officialShowEntriesSelectedEvent = assignment.getEvent();
			}
			else
			{
				return;
			}
		
		// Collects the events of every row grouped under the same show, in adapter order, as
		// officialShowEvents; all three SportApp fields are filled before the activity starts.
		ArrayList<Event> events = new ArrayList<Event>();
		String key = mAdapter.getKey(show.getShowUid());
		for (Assignment entity : mAdapter.assignmentsShow.get(key))
		{
			events.add(entity.getEvent());
		}
		SportApp.getInstance().officialShowEvents = events;
		Intent i = new Intent(mContext.getSupportActivity(), OfficialEntriesActivity.class);			
		startActivity(i);
	}
	
	/**
	 * Flattens assignments into rows: an optional year-picker row at position 0, then for each
	 * show a header row followed by its event rows. Example with the year row on, show A holding 2
	 * events and show B holding 1: 0 picker, 1 A, 2 and 3 A's events, 4 B, 5 B's event, so
	 * getCount is 1 + 3 + 2 = 6. isShow, isAssignment and getItem all walk the shows in this order
	 * to map a position.
	 */
	public static class MyEventsAdapter extends BaseAdapter
	{
		private ArrayList<Assignment> mList;
		private Context mContext;
		private LayoutInflater mInflater;
		
		/**
		 * Shows in order of their first matching assignment, one entry per show uid.
		 */
		private ArrayList<Show> shows;
		/**
		 * Keyed by getKey(showUid); holds at most one assignment per event uid.
		 */
		private ArrayMap<String,ArrayList<Assignment>> assignmentsShow;
		/**
		 * Distinct role strings per show, joined into the header row's description.
		 */
		private ArrayMap<String,ArrayList<String>> rolesShow;
		private boolean displayShowArrow = true;
		private boolean selectYearLayout = false;
		private SelectYearLayout.SelectYearListener selectYearListener;
		private int mYear;
		private String searchText;
		
		public MyEventsAdapter(Context context, ArrayList<Assignment> list, String searchText)
		{
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			// Lowercased once here so formatList can match it with contains against the lowercased
			// venue and type code.
			this.searchText = searchText == null ? null : searchText.toLowerCase();
			shows = new ArrayList<Show>();
			assignmentsShow = new ArrayMap<String, ArrayList<Assignment>>();
			rolesShow = new ArrayMap<String, ArrayList<String>>();
			
			setList(list);
		}
		
		public void setDisplayShowArrow(boolean displayShowArrow)
		{
			this.displayShowArrow = displayShowArrow;
		}
		
		/**
		 * Turns on the extra row 0 and a third view type; the listener and year are handed to
		 * SelectYearLayout when that row is built.
		 */
		public void displaySelectYearLayout(SelectYearLayout.SelectYearListener listener,int year)
		{
			selectYearLayout = true;
			selectYearListener = listener;
			mYear = year;
		}
		
		protected void setList(ArrayList<Assignment> list)
		{
			mList = list;
			formatList();
		}
		
		protected void formatList()
		{
			shows.clear();
			assignmentsShow.clear();
			
			// With an NOC code the search needs an exact case-insensitive NOC match; otherwise a
			// substring of the venue or the event type code is enough.
			boolean isNocSearch = SportApp.getInstance().isNocCode(searchText);
			for (Assignment assignment : mList)
			{
				Show show = assignment.getEvent().getShow();
				Event event = assignment.getEvent();
				String key = getKey(show.getShowUid());
				
				if (searchText != null)
				{
					if (isNocSearch)
					{
						if (!show.getNOC().equalsIgnoreCase(searchText))
							continue;
					}
					else
						if (!show.getVenue().toLowerCase().contains(searchText) && !event.getTypeCode().toLowerCase().contains(searchText))
							continue;
				}
				
				// Roles are gathered before the duplicate check, so a second assignment to an
				// event already listed still adds its role.
				ArrayList<String> roles = rolesShow.get(key);
				if (roles == null)
				{
					roles = new ArrayList<String>();
					rolesShow.put(key, roles);
				}
				
				if (!roles.contains(assignment.getRoleString()))
				{
					roles.add(assignment.getRoleString());
				}
				
				// A show already seen gets the assignment only if no earlier one has the same
				// event uid; a new show gets a fresh list and is appended to shows.
				if (assignmentsShow.containsKey(key))
				{
					boolean add = true;
					ArrayList<Assignment> assignments = assignmentsShow.get(key);
					for (Assignment a : assignments)
					{
						if (a.getEvent().getEventUid() == assignment.getEvent().getEventUid())
						{
							add = false;
							break;
						}
					}
					if (add)
					{
						assignments.add(assignment);
					}
				}
				else
				{
					ArrayList<Assignment> assignments = new ArrayList<Assignment>();
					assignments.add(assignment);
					assignmentsShow.put(key, assignments);
					shows.add(show);
				}
			}
		}
		
		protected String getKey(int uid)
		{
			return String.valueOf(uid);
		}

		@Override
		public int getCount()
		{
			// A logged-out user always sees an empty list, whatever was downloaded.
			if (!User.getInstance().isLogged())
			{
				return 0;
			}
			
			int count = selectYearLayout ? 1 : 0;
			
			for (Show show : shows)
			{
				String key = getKey(show.getShowUid());
				// Each show adds its header row plus one row per grouped assignment.
				count += assignmentsShow.get(key).size() + 1;
			}
			
			return count;
		}
		
		/**
		 * With removeYear true the year-picker row is left out, giving the number of data rows;
		 * both fragments use this for their empty-state check.
		 */
		public int getCount(boolean removeYear)
		{
			int count = getCount();
			if (selectYearLayout && removeYear)
			{
				count--;
			}
			return count;
		}
		
		protected boolean isShow(int position)
		{
			int i = selectYearLayout ? 1 : 0;
			for (Show show : shows)
			{
				if (i == position)
				{
					return true;
				}
				
				String key = getKey(show.getShowUid());
				// Skips this show's header and event rows to land on the next header position.
				i += assignmentsShow.get(key).size() + 1;
			}
			return false;
		}
		
		protected boolean isAssignment(int position)
		{
			int i = selectYearLayout ? 1 : 0;
			for (Show show : shows)
			{
				// Steps over the header row before checking this show's event rows.
				i++;
				String key = getKey(show.getShowUid());
				for (Assignment assignment : assignmentsShow.get(key))
				{
					if (i == position)
					{
						return true;
					}
					i++;
				}
			}
			return false;
		}
		
		protected boolean isSelectYearItem(int position)
		{
			return selectYearLayout && position == 0;
		}

		@Override
		public int getViewTypeCount()
		{
			// Type 2 exists only with the year row, 0 is headers and 1 is everything else, so
			// ListView recycles only matching layouts and the tag casts in getView hold.
			return 2 + (selectYearLayout ? 1 : 0);
		}
		
		@Override
		public int getItemViewType(int position)
		{
			if (isSelectYearItem(position)) return 2;
			if (isShow(position)) return 0;
			return 1;
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			int i = selectYearLayout ? 1 : 0;
			for (Show show : shows)
			{
				if (i == position)
				{
					return show;
				}
				
				i++;
				String key = getKey(show.getShowUid());
				for (Assignment assignment : assignmentsShow.get(key))
				{
					if (i == position)
					{
						return assignment;
					}
					i++;
				}
			}
			// Positions past the last row give null, as does the year row, since the walk starts
			// counting at 1.
			return null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup container)
		{
			if (isSelectYearItem(position))
			{
				View view = convertView;
				if (view == null)
				{
					// The picker covers 2011 through the current year; a recycled picker view is
					// returned as it is.
					int currentYear = Calendar.getInstance().get(Calendar.YEAR);
					view = new SelectYearLayout(mContext, 2011, currentYear, mYear, selectYearListener);
				}
				return view;
			}
			
			if (isShow(position))
			{
				ViewHolderShow viewHolder;
				View view = convertView;
				if (view == null)
				{
					viewHolder = new ViewHolderShow();
					view = mInflater.inflate(R.layout.item_official_show, null);
					viewHolder.tvTitle = (TextView)view.findViewById(R.id.tvTitle);
					viewHolder.tvDescription = (TextView)view.findViewById(R.id.tvDescription);
					viewHolder.tvStartDate = (TextView)view.findViewById(R.id.tvStartDate);
					viewHolder.tvEndDate = (TextView)view.findViewById(R.id.tvEndDate);
					viewHolder.ivArrow = (ImageView)view.findViewById(R.id.ivArrow);
					
					view.setTag(viewHolder);
				}
				else
				{
					viewHolder = (ViewHolderShow)view.getTag();
				}
				
				// The arrow is hidden when setDisplayShowArrow(false) was called.
				viewHolder.ivArrow.setVisibility(displayShowArrow ? View.VISIBLE : View.GONE);
				Show show = (Show)getItem(position);
				ArrayList<String> roles = rolesShow.get(getKey(show.getShowUid()));
				
				// The header description is the show's role strings joined with commas.
				String rolesText = SportApp.implodeArray(roles, ", ");
				viewHolder.tvTitle.setText(show.getVenueWithNoc());
				viewHolder.tvDescription.setText(rolesText);
				viewHolder.tvStartDate.setText(SportApp.formatDate(show.getStartDate()));
				viewHolder.tvEndDate.setText(SportApp.formatDate(show.getEndDate()));
				return view;
			}
			
			if (isAssignment(position))
			{
				ViewHolderAssignment viewHolder;
				View view = convertView;
				if (view == null)
				{
					viewHolder = new ViewHolderAssignment();
					view = mInflater.inflate(R.layout.item_official_event, null);
					viewHolder.tvTitle = (TextView)view.findViewById(R.id.tvTitle);
					viewHolder.tvDescription = (TextView)view.findViewById(R.id.tvDescription);
					viewHolder.ivDiscipline = (ImageView)view.findViewById(R.id.ivDiscipline);
					
					view.setTag(viewHolder);
				}
				else
				{
					viewHolder = (ViewHolderAssignment)view.getTag();
				}
				
				Assignment assignment = (Assignment)getItem(position);
				Event event = assignment.getEvent();
				
				viewHolder.tvTitle.setText(event.getTypeCode());
				viewHolder.tvDescription.setText(SportApp.formatDate(event.getStartDate())+ " - "+SportApp.formatDate(event.getEndDate()));
				viewHolder.ivDiscipline.setImageResource(SportApp.disciplineDrawable(mContext, event.getDiscipline(), true));
				
				return view;
			}
			
			return null;
		}
		
		public boolean isSearching()
		{
			return searchText != null;
		}
		
		public ArrayMap<String, ArrayList<Assignment>> getAssignmentsShow()
		{
			return assignmentsShow;
		}
		
		private class ViewHolderShow
		{
			public TextView tvTitle;
			public TextView tvDescription;
			public TextView tvStartDate;
			public TextView tvEndDate;
			public ImageView ivArrow;
		}
		
		private class ViewHolderAssignment
		{
			public TextView tvTitle;
			public TextView tvDescription;
			public ImageView ivDiscipline;
		}
	}
}
