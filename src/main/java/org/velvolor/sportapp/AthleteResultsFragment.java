/*
 * Shows the logged-in user's results for one year in a list: a year selector row on top, then a
 * header for each show and discipline with its result rows below. On first appearance it sets the
 * year to the current one, shows a blocking progress dialog and asks User for that year's results.
 * Each finished request rebuilds the adapter from User's cached results through reloadList. A
 * pull-to-refresh or a new year from the selector row goes through downloadList, which uses the
 * pull indicator instead of the dialog while a pull is running. Search text from the root activity
 * is stored and applied on each rebuild.
 */
package org.velvolor.sportapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.MyFragment;
import org.velvolor.sportapp.classes.Result;
import org.velvolor.sportapp.classes.Show;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;
import org.velvolor.sportapp.views.SelectYearLayout;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class AthleteResultsFragment extends MyFragment implements OnRefreshListener, RootActivity.FilterListener {

	/**
	 * Set to the most recently created instance in both onCreateView and onActivityCreated.
	 */
	public static AthleteResultsFragment mContext;

	private TextView mTvNoResult;

	private ListView mListView;

	/**
	 * Search filter handed to each new adapter; null means no filter.
	 */
	private String searchText;
	/**
	 * Year whose results are requested and shown. It is set to the current calendar year on first
	 * appearance and changed by the year selector row.
	 */
	private int mYear;

	/**
	 * Each callback dismisses this dialog and resets it to null, so a later callback finds nothing
	 * to dismiss.
	 */
	private ProgressDialog progressDialog;
	private PullToRefreshLayout mPullToRefreshLayout;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mContext = this;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContext = this;

		View llView = inflater.inflate(R.layout.activity_my_results, null, false);

		if (llView != null) {
			mListView = (ListView) llView.findViewById(R.id.listView);
			mTvNoResult = (TextView) llView.findViewById(R.id.tvNoResult);

			mPullToRefreshLayout = (PullToRefreshLayout) llView.findViewById(R.id.ptrl);
		};

		// A pull on any child of the layout calls onRefreshStarted on this fragment.
		ActionBarPullToRefresh.from(getSupportActivity())
				.allChildrenArePullable()
				.listener(this)
				.setup(mPullToRefreshLayout);

		return llView;
	}

	/**
	 * Reports the screen name, the selected year as a user property and the user's id from
	 * getFeiId, on every appearance and every year change.
	 */
	private void track() {
		SportAppApplication mApp = (SportAppApplication)getActivity().getApplication();
		mApp.trackScreenName(getActivity(), "My Results Screen");
		mApp.trackUserProperty("yearSelector", String.valueOf(mYear));
		mApp.trackUserID(String.valueOf(User.getInstance().getFeiId()));
	}

	public void onAppear()
	{
		// Later appearances only report analytics; the year reset and the initial request happen
		// once.
		if (!isFirstAppear())
		{
			track();
			return;
		}

		mYear = Calendar.getInstance().get(Calendar.YEAR);

		track();

		// The dialog is only created while the fragment is attached; otherwise progressDialog
		// stays null and the callback skips dismissal.
		if (isAdded()) {
			progressDialog = new ProgressDialog(getSupportActivity());
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		// The list is rebuilt whether or not the request succeeded, unlike in downloadList; false
		// is passed as the refresh flag.
		User.getInstance().requestMyResults(mYear, new HttpRequest.RequestResponse() {
			@Override
			public void onFinish(boolean success)
			{
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				};

				reloadList();
			}
		}, false);

		super.onAppear();
	}

	protected void setListAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	};

	/**
	 * Uses the static activity held by RootActivity instead of getActivity(); the dialog, the pull
	 * setup and the adapter all get their context here.
	 */
	protected Activity getSupportActivity() {
		return RootActivity.mContext;
	};

	@Override
	public void onRefreshStarted(View view) {

		// A pull asks for the current year with the refresh flag set to true.
		downloadList(true);
	}

	@Override
	public void onFilterDisciplinesChanged()
	{

	}

	@Override
	public void onSearchBarTextQueryChanged(String searchBarText) {
		// The list is rebuilt from cached results without a new request; null clears the filter.
		searchText = searchBarText;
		reloadList();
	}

	private void downloadList(boolean refresh) {

		// During a pull, the layout's own indicator stands in for the dialog, so no dialog is
		// created.
		if (isAdded() && !mPullToRefreshLayout.isRefreshing()) {
			progressDialog = new ProgressDialog(getSupportActivity());
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		User.getInstance().requestMyResults(mYear, new HttpRequest.RequestResponse() {
			@Override
			public void onFinish(boolean success)
			{
				// On failure the current adapter stays in place; only the indicator or dialog is
				// closed.
				if (success) {
					reloadList();
				};

				// The pull state decides which indicator to close: a pull ends with
				// setRefreshComplete, otherwise the dialog opened above is dismissed.
				if (mPullToRefreshLayout.isRefreshing()) {
					mPullToRefreshLayout.setRefreshComplete();
				} else if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				};
			};
		}, refresh);
	}

	private void reloadList() {

		// Each rebuild creates a new adapter, so grouping and filtering run again in its
		// constructor.
		AthleteResultsAdapter adapter = new AthleteResultsAdapter(getSupportActivity(), User.getInstance().getMyResults(mYear), searchText);
		setListAdapter(adapter);

		// getCount(true) leaves out the year selector row, so zero means no header or result rows.
		// The message depends on whether a search is active.
		if (adapter.getCount(true) == 0) {
			mTvNoResult.setVisibility(View.VISIBLE);
			mTvNoResult.setText(adapter.isSearching() ? R.string.no_search_results : R.string.no_result_year);
		} else {
			mTvNoResult.setVisibility(View.GONE);
			mTvNoResult.setText(null);
		};
	}

	/**
	 * Flattens results into rows: position 0 is the year selector, then each group has a header
	 * row followed by its results. shows keeps groups in first-seen order, and showsResults maps
	 * each group key to its results.
	 */
	private class AthleteResultsAdapter extends BaseAdapter
	{
		private ArrayList<Result> mList;
		private ArrayList<Show> shows;
		private ArrayMap<String, ArrayList<Result>> showsResults;
		private String searchText;

		private LayoutInflater mInflater;
		private Context mContext;

		public AthleteResultsAdapter (Context context, ArrayList<Result> list, String text)
		{
			shows = new ArrayList<Show>();
			showsResults = new ArrayMap<String, ArrayList<Result>>();

			// Lowercased once here, so formatList can match it against lowercased venue and horse
			// names.
			this.searchText = (text==null) ? null : text.toLowerCase();
			setList(list);

			this.mContext = context;
			mInflater = LayoutInflater.from(context);

		}
		;

		protected void setList(ArrayList<Result> list) {

			mList = list;
			formatList();
		};

		protected void formatList() {

			shows.clear();
			showsResults.clear();

			boolean isACountry = false;

			// A three-letter search that equals a listed country NOC code, ignoring case, filters
			// by the show's NOC only; other text matches as a substring of the venue or of the
			// first horse's name. If "abc" were a listed code, a venue containing "abc" would no
			// longer match.
			if ((searchText != null) && (searchText.length()==3)) {
				for (Country country : SportApp.getInstance().getCountries()) {
					if (country.getNocCode().equalsIgnoreCase(searchText))
					{
						isACountry = true;
						break;
					}
				}
			}

			for (Result result : mList) {
				Show show = result.getCompetition().getEvent().getShow();
				String key = getKey(show.getShowUid(), result.getCompetition().getEvent().getDiscipline());

				if ((searchText == null)
						|| ((isACountry) && (show.getNOC().equalsIgnoreCase(searchText)))
						|| ((!isACountry) && (show.getVenue().toLowerCase().contains(searchText) || (result.getFirstHorse().getName().toLowerCase().contains(searchText)))))
					{

						// The first result of a group creates its list, writes the group's
						// discipline onto that Show object and appends the show, so headers follow
						// the order in which groups first appear in mList.
						if (showsResults.containsKey(key)) {
							showsResults.get(key).add(result);
						} else {

							ArrayList<Result> listLocal = new ArrayList<Result>();
							listLocal.add(result);
							show.setDiscipline(result.getCompetition().getEvent().getDiscipline());
							showsResults.put(key, listLocal);

							shows.add(show);
						}
					};
			}
			;
		};

		/**
		 * Show uid 42 with discipline 3 gives "42-3", so one show with two disciplines forms two
		 * groups.
		 */
		protected String getKey(int showUid, int discipline) {

			return showUid + "-" + discipline;
		};

		/**
		 * Passing true subtracts the year selector row.
		 */
		public int getCount(boolean withoutYearSection) {
			return withoutYearSection ? getCount() - 1 : getCount();
		};

		@Override
		public int getCount()
		{
			// When not logged in there are no rows at all, not even the year selector.
			if (!User.getInstance().isLogged()) {
				return 0;
			};

			// Groups with 3 and 1 results give 1 + (3+1) + (1+1) = 7 rows.
			int res = 1; // year
			for (Show show : shows) {
				String key = getKey(show.getShowUid(), show.getDiscipline());
				res += (showsResults.get(key).size()+1);
			}
			return res;
		}

		/**
		 * Walks the same layout as getCount; position 0 and positions past the end return null.
		 * With groups of 3 and 1: position 1 is the first show, 2 to 4 are its results, 5 is the
		 * second show and 6 is its result.
		 */
		public Object getItem(int position)
		{
			int index = 1;
			for (Show show : shows) {
				if (index == position) {
					return show;
				};
				index++;

				String key = getKey(show.getShowUid(), show.getDiscipline());
				for (Result result : showsResults.get(key)) {
					if (index == position) {
						return result;
					};
					index++;
				};
			};

			return null;
		}

		/**
		 * Skips a whole group at once by adding its size plus one, the same arithmetic getCount
		 * uses.
		 */
		protected boolean isShow(int position) {

			int index = 1;
			for (Show show : shows) {
				if (index == position) {
					return true;
				};

				String key = getKey(show.getShowUid(), show.getDiscipline());
				index += (showsResults.get(key).size()+1);
			}
			return false;
		};

		/**
		 * Steps past each header, then tests each result position in turn.
		 */
		protected boolean isResult(int position) {

			int index = 1;
			for (Show show : shows) {
				index++;

				String key = getKey(show.getShowUid(), show.getDiscipline());
				for (Result result : showsResults.get(key)) {
					if (index == position) {
						return true;
					};
					index++;
				};
			};

			return false;
		};

		protected boolean isSelectYearItem(int position)
		{
			return (position==0);
		}

		@Override
		public int getViewTypeCount()
		{
			return 3;
		};

		@Override
		public int getItemViewType(int position)
		{
			// Types 0, 1 and 2 match the three declared in getViewTypeCount, so a recycled view
			// always fits the holder cast below.
			if (isSelectYearItem(position)) {
				return 0;
			};

			if (isShow(position)) {
				return 1;
			};

			return 2;
		}

		/**
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			View v = convertView;

			if (isSelectYearItem(position)) {

				// The selector is built only when no recycled view is given; a recycled one is
				// returned unchanged.
				if (convertView == null) {
					int currentYear = Calendar.getInstance().get(Calendar.YEAR);
					v = new SelectYearLayout(mContext, 2011, currentYear, mYear, new SelectYearLayout.SelectYearListener() {

						@Override
						public void onYearSelected(int year)
						{
							// Choosing a year stores it, reports it and downloads that year
							// without the refresh flag; the download callback rebuilds the
							// adapter.
							mYear = year;
							track();
							downloadList(false);
						}
					});
				};
				return v;
			};

			if (isShow(position)) {

				ViewHolderShow holder;

				if (convertView == null)
				{
					holder = new ViewHolderShow();
					v = mInflater.inflate(R.layout.item_me_show, null);
					holder.tvVenue = (TextView) v.findViewById(R.id.tvVenue);
					holder.tvDates = (TextView) v.findViewById(R.id.tvDates);
					holder.ivDiscipline = (ImageView) v.findViewById(R.id.ivDiscipline);

					v.setTag(holder);
				}
				else
				{
					holder = (ViewHolderShow) convertView.getTag();
				}

				Show show = (Show) getItem(position);
				holder.tvVenue.setText(show.getVenue()+" ("+show.getNOC()+")");
				holder.tvDates.setText(SportApp.formatDate(show.getStartDate())+" - "+	SportApp.formatDate(show.getEndDate()));
				holder.ivDiscipline.setImageResource(SportApp.disciplineDrawable(mContext, show.getDiscipline(), true));

				return v;
			};

			if (isResult(position)) {

				ViewHolderResult holder;

				if (convertView == null)
				{
					holder = new ViewHolderResult();
					v = mInflater.inflate(R.layout.item_ah_result, null);
					holder.tvInfo = (TextView) v.findViewById(R.id.tvInfo);
					holder.tvInfoCp = (TextView) v.findViewById(R.id.tvInfoCp);
					holder.tvEvent = (TextView) v.findViewById(R.id.tvEvent);
					holder.tvEventCp = (TextView) v.findViewById(R.id.tvEventCp);
					holder.tvRankPosition = (TextView) v.findViewById(R.id.tvRankPosition);

					View vSep = v.findViewById(R.id.vSep);
					// The separator is hidden in every result row.
					vSep.setVisibility(View.GONE);

					v.setTag(holder);
				}
				else
				{
					holder = (ViewHolderResult) convertView.getTag();
				}

				Result result = (Result) getItem(position);
				holder.tvInfo.setText(result.getFirstHorse().getName().toUpperCase());
				holder.tvInfoCp.setText(SportApp.formatDate(result.getCompetition().getStartDate())+"  - "+result.getCompetition().getRuleCode());

				holder.tvEvent.setText(result.getCompetition().getEvent().getTypeCode());
				holder.tvEventCp.setText((result.getObstacleHeight()!=null) ?result.getObstacleHeight() : null);

				// A rank of 0 shows the position status uid text instead of a number.
				if (result.getRankPosition() != 0) {
					holder.tvRankPosition.setText(String.valueOf(result.getRankPosition()));
				} else {
					holder.tvRankPosition.setText(result.getPositionStatusUid());
				};

				return v;
			};

			return null;
		}

		private class ViewHolderShow {
			public TextView tvVenue;
			public TextView tvDates;
			public ImageView ivDiscipline;
		}

		private class ViewHolderResult {
			public TextView tvInfo;
			public TextView tvInfoCp;
			public TextView tvEvent;
			public TextView tvEventCp;
			public TextView tvRankPosition;
		}

		/**
		 * True when a filter is active; reloadList uses it to choose the no-search-results
		 * message.
		 */
		public boolean isSearching() {
			return (searchText != null);
		};
	}
	;
}
