/*
 * Shows a paged list of results shows for one year, filtered by country, search text and the
 * disciplines held by SportApp. When the fragment first appears it sets the year and asks SportApp
 * for 50 shows at offset 0. Scrolling near the end asks for the next 50. A change of filter, year
 * or a pull-to-refresh clears the list and starts again at offset 0. The fragment and its adapter
 * share one list, which the adapter shows with a year selector in row 0 and, while loading, a
 * loading row at the end. A tapped show is stored in selectedShow, and ResultsShowActivity reads
 * it through the static mContext.
 */
package org.velvolor.sportapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.velvolor.sportapp.classes.Competition;
import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.Event;
import org.velvolor.sportapp.classes.MyFragment;
import org.velvolor.sportapp.classes.Show;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.views.SelectYearLayout;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ResultsFragment extends MyFragment implements RootActivity.FilterListener,
		RootActivity.SearchBarListListener, AdapterView.OnItemClickListener, OnRefreshListener {
	/**
	 * Set in onCreateView; ResultsShowActivity reads selectedShow through this static reference
	 * instead of receiving the show in its intent.
	 */
	public static ResultsFragment mContext;

	private ResultsAdapter mAdapter;

	private ListView mListView;
	private TextView mTvNoResult;

	// filters
	private String searchText = null;
	private Country mCountry = null;

	// selectYearLayout
	private int mYear;

	// other
	private int offset = 0;
	/**
	 * The adapter keeps this same list object as its mList, so adding to or clearing it here
	 * changes what the adapter shows once it is notified.
	 */
	private ArrayList<Show> currentList = new ArrayList<Show>();
	/**
	 * Set in onItemClick just before ResultsShowActivity is started.
	 */
	public Show selectedShow;
	/**
	 * Set when a page returns fewer than 50 shows, which stops scroll paging until
	 * reloadDataSource resets it.
	 */
	private boolean stopDownload = false;
	private PullToRefreshLayout mPullToRefreshLayout;

	public ResultsFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_results, null, false);
		mContext = this;
		mPullToRefreshLayout = (PullToRefreshLayout) view
				.findViewById(R.id.ptrl);
		// A pull on any child runs onRefreshStarted, which reloads from offset 0.
		ActionBarPullToRefresh.from(getActivity())
				.allChildrenArePullable().listener(this)
				.setup(mPullToRefreshLayout);
		mTvNoResult = (TextView) view.findViewById(R.id.tvNoResult);

		// init listView
		mListView = (ListView) view.findViewById(R.id.listView);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int count,
					int total) {
				// Fires only when the last visible row is exactly the sixth from the end. Example:
				// the year row plus 50 shows gives total 51, so the next page is requested when
				// first + count is 46.
				if (first + count != total - 5) {
					return;
				}
				if (!mAdapter.isDownloading() && !stopDownload) {
					// The offset field advances only in onSuccess, so after a failed page the next
					// trigger asks for the same offset again.
					downloadShows(offset + 50);
				}
			}
		});

		mAdapter = new ResultsAdapter(getActivity(), currentList);
		mListView.setAdapter(mAdapter);

		return view;
	}

	/**
	 * resId is used only when showing the message; hiding clears the text and shows the list
	 * again.
	 */
	protected void showNoResult(boolean show, int resId) {
		if (show) {
			mListView.setVisibility(View.GONE);
			mTvNoResult.setVisibility(View.VISIBLE);
			mTvNoResult.setText(resId);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mTvNoResult.setVisibility(View.GONE);
			mTvNoResult.setText(null);
		}
	}

	// FILTERS
	@Override
	public Country getFilterCountry() {
		return mCountry;
	}

	@Override
	public void setFilterCountry(final Country country) {
		mCountry = country;
		// Every filter change drops the loaded pages and downloads again from offset 0.
		reloadDataSource();
	}

	public String getSearchText() {
		return searchText;
	}

	@Override
	public void setSearchText(final String text, final boolean now) {
		// Text is applied only when now is true; calls with now false leave the current search
		// untouched.
		if (!now) {
			return;
		}

		searchText = text;
		reloadDataSource();
	}

	@Override
	public void clearFilters() {
		searchText = null;
		mCountry = null;
		reloadDataSource();
	}

	@Override
	public ArrayList<Country> getCountries() {
		return SportApp.getInstance().getCountries();
	}

	/**
	 * Reports the screen and the year now selected, so it runs again whenever the year changes.
	 */
	private void track() {
		SportAppApplication application = (SportAppApplication) getActivity()
				.getApplication();
		application.trackScreenName(getActivity(), "Results Screen");
		application.trackUserProperty("yearSelector", String.valueOf(mYear));
	}

	// DOWNLOAD
	@Override
	public void onAppear() {
		// Only the first appearance sets the year to the current calendar year and loads the first
		// page; later appearances only track. super.onAppear() is reached only on that first pass.
		final boolean firstAppear = isFirstAppear();
		if (!firstAppear) {
			track();
			return;
		}
		Calendar calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		track();
		downloadShows(0);
		super.onAppear();
	}

	private void downloadShows(final int offset) {
		// mYear stays 0 until onAppear sets it, so filter changes made before the first appearance
		// download nothing.
		if (mYear == 0) {
			return;
		}

		showNoResult(false, 0);

		// The loading row is not added during a pull-to-refresh, because the refresh bar already
		// shows progress.
		if (mAdapter != null && !mPullToRefreshLayout.isRefreshing()) {
			mAdapter.setDownloading(true);
		}

		String country = null;
		if (mCountry != null) {
			country = mCountry.getNocCode();
		}

		// Captured so that the callback records the offset of the page that actually arrived.
		final int requestOffset = offset;
		SportApp.getInstance().downloadResultsShows(
				mYear,
				50,
				offset,
				searchText,
				country,
				SportApp.getInstance().getFilterDisciplines(),
				new SportApp.DownloadResultsListener() {
					@Override
					public void onSuccess(ArrayList<Show> results) {
						// Sets the page offset only when that page succeeds; a reload resets it
						// here to 0.
						ResultsFragment.this.offset = requestOffset;
						ResultsFragment.this.currentList.addAll(results);
						mAdapter.notifyDataSetChanged();
						// A short page marks the end of the data. Example: 30 results is fewer
						// than 50, so no further pages are requested.
						if (results.size() < 50) {
							stopDownload = true;
						}
						if (mPullToRefreshLayout.isRefreshing()) {
							mPullToRefreshLayout.setRefreshComplete();
						}
						if (mAdapter.isDownloading()) {
							mAdapter.setDownloading(false);
						}
						// After a successful reload that returns nothing, the "no results" message
						// replaces the list.
						if (mAdapter.hasNoData()) {
							ResultsFragment.this.showNoResult(true,
									R.string.no_results_crit);
						}
					}

					@Override
					public void onFailed() {
						// On failure, rows already loaded stay visible; the error text appears
						// only when the list is empty.
						mAdapter.setDownloading(false);
						if (mPullToRefreshLayout.isRefreshing()) {
							mPullToRefreshLayout.setRefreshComplete();
						}
						if (mAdapter.hasNoData()) {
							ResultsFragment.this.showNoResult(true,
									R.string.error_generic);
						}
					}
				});
	}

	@Override
	public void onFilterDisciplinesChanged() {
		reloadDataSource();
	}

	@Override
	public void onSearchBarTextQueryChanged(String newText) {
	}

	/**
	 * currentList and the adapter hold the same list, so both clear calls empty it.
	 * notifyDataSetChanged runs before the download, so the list redraws empty right away.
	 */
	private void reloadDataSource() {
		stopDownload = false;
		currentList.clear();
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		downloadShows(0);
	}

	// SELECTION
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row 0 (year selector) and the loading row hold no show. Other rows map to index position
		// - 1 in the list.
		if (mAdapter == null || mAdapter.isSelectYearItem(position)
				|| mAdapter.isLoadingItem(position)) {
			return;
		}
		selectedShow = mAdapter.getItem(position);
		if (selectedShow == null) {
			return;
		}

		// Removes the loading row before another screen opens.
		if (mAdapter.isDownloading()) {
			mAdapter.setDownloading(false);
		}
		startActivity(new Intent(getActivity(), ResultsShowActivity.class));
	}

	// ADAPTER
	public class ResultsAdapter extends BaseAdapter {
		private ArrayList<Show> mList;
		private Context mContext;
		private LayoutInflater mInflater;
		private DateFormat dateFormat;
		private boolean isDownloading = false;

		public ResultsAdapter(Context context, ArrayList<Show> itemsList) {

			mList = itemsList;
			mContext = context;
			mInflater = LayoutInflater.from(context);
			// Start and end dates are shown as day/month only.
			dateFormat = new SimpleDateFormat("dd/MM");
		}

		public void addAll(ArrayList<Show> list) {
			mList.addAll(list);
			// Clears the loading flag without notifying; the caller must call
			// notifyDataSetChanged.
			isDownloading = false;
		}

		public void clear() {
			mList.clear();
		}

		@Override
		public int getCount() {
			// Rows are the year selector, then one row per show, then a loading row while
			// downloading. Example: 50 shows while loading gives 52.
			return mList.size() + 1 + (isDownloading ? 1 : 0);
		}

		public boolean hasNoData() {
			return mList.size() == 0;
		}

		@Override
		public Show getItem(int position) {
			// Shifted by one for the year row; position 0 would give index -1, so callers check
			// isSelectYearItem first.
			return mList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// 0 is the year selector, 1 the loading row and 2 a show row, as returned by
			// getItemViewType.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			if (isSelectYearItem(position)) {
				return 0;
			}
			if (isLoadingItem(position)) {
				return 1;
			}
			return 2;
		}

		public boolean isDownloading() {
			return isDownloading;
		}

		public void setDownloading(boolean isDownloading) {
			this.isDownloading = isDownloading;
			// Notifies because getCount changes when the loading row is added or removed.
			notifyDataSetChanged();
		}

		private boolean isSelectYearItem(int position) {
			return position == 0;
		}

		private boolean isLoadingItem(int position) {
			// The loading row sits right after the last show and exists only while isDownloading
			// is true.
			return position == mList.size() + 1 && isDownloading;
		}

		@Override
		public boolean isEnabled(int position) {
			return !isSelectYearItem(position) && !isLoadingItem(position);
		}

		@Override
		public View getView(int position, View oldView, ViewGroup parent) {
			if (isSelectYearItem(position)) {
				View selectYearLayout;

				// The selector is built once, with years from 2011 to the current year. A recycled
				// selector only gets the current mYear. Picking a year tracks it and reloads the
				// list.
				if (oldView == null) {
					Calendar calendar = Calendar.getInstance();
					int currentYear = calendar.get(Calendar.YEAR);
					selectYearLayout = new SelectYearLayout(mContext, 2011,
							currentYear, mYear,
							new SelectYearLayout.SelectYearListener() {

								@Override
								public void onYearSelected(int year) {
									mYear = year;
									track();
									reloadDataSource();
								}
							});
				} else {
					selectYearLayout = (SelectYearLayout) oldView;
					((SelectYearLayout) selectYearLayout)
							.setSelectedYear(mYear);
				}

				return selectYearLayout;
			}

			if (isLoadingItem(position)) {
				// The loading view has no data to bind, so a recycled view is returned unchanged.
				if (oldView == null) {
					oldView = mInflater.inflate(R.layout.item_loading, null,
							false);
				}
				return oldView;
			}

			ViewHolder viewHolder;
			View rowView;
			if (oldView == null) {
				viewHolder = new ViewHolder();
				rowView = mInflater.inflate(R.layout.item_results_show,
						parent, false);

				if (rowView == null) {
					return null;
				}

				viewHolder.tvVenue = (TextView) rowView
						.findViewById(R.id.tvVenue);
				viewHolder.tvEvents = (TextView) rowView
						.findViewById(R.id.tvEvents);
				viewHolder.tvNb = (TextView) rowView.findViewById(R.id.tvNb);
				viewHolder.tvStartDate = (TextView) rowView
						.findViewById(R.id.tvStartDate);
				viewHolder.tvEndDate = (TextView) rowView
						.findViewById(R.id.tvEndDate);
				rowView.setTag(viewHolder);
			} else {
				rowView = oldView;
				viewHolder = (ViewHolder) rowView.getTag();
			}

			// Show
			Show show = getItem(position);
			// nb results
			int nbResults = 0;
			int nbCompetitions = 0;
			int disciplines = 0;
			// Counts competitions with valid results against all competitions, and ORs each
			// event's discipline into one flag set. Example: events with 2 and 3 competitions, 4
			// of them valid, give "4/5".
			for (Event event : show.getEvents()) {
				for (Competition compe : event.getCompetitions()) {
					if (compe.hasValidResults()) {
						nbResults++;
					}
				}
				nbCompetitions += event.getCompetitions().size();
				disciplines |= event.getDiscipline();
			}

			String nb = nbResults + "/" + nbCompetitions;

			// couleur
			int colorNb;
			// 0 valid results is red (this includes 0/0), all valid is green, and anything between
			// is orange; 4/5 is orange.
			if (nbResults == 0) {
				colorNb = R.color.red;
			} else if (nbResults == nbCompetitions) {
				colorNb = R.color.green;
			} else {
				colorNb = R.color.orange;
			}

			int colorFrom = 0, colorTo;
			ArrayList<Integer> arrayDisciplines = SportApp
					.getArrayDisciplines(disciplines);
			// Two or more disciplines use the shared purple; a single discipline uses its own
			// color. colorTo copies colorFrom, so the gradient is one flat color.
			if (arrayDisciplines.size() >= 2) {
				colorFrom = R.color.purple_fei_light;
			} else {
				colorFrom = SportApp.getResourceColorDiscipline(disciplines);
			}

			colorTo = colorFrom;

			// colorFrom and colorTo hold resource ids up to this point and are turned into color
			// values here.
			colorFrom = mContext.getResources().getColor(colorFrom);
			colorTo = mContext.getResources().getColor(colorTo);

			GradientDrawable gradient = new GradientDrawable(
					GradientDrawable.Orientation.TL_BR, new int[] { colorFrom,
							colorTo });

			float radius = SportApp.dipToPx(4, mContext);
			// Radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
			// corners, so only the bottom corners are rounded, by 4dp.
			gradient.setCornerRadii(new float[] { 0, 0, 0, 0, radius, radius,
					radius, radius });

			// set
			viewHolder.tvStartDate
					.setText(dateFormat.format(show.getStartDate()));
			viewHolder.tvEndDate
					.setText(dateFormat.format(show.getEndDate()));
			viewHolder.tvEndDate.setBackgroundDrawable(gradient);
			viewHolder.tvVenue.setText(show.getVenueWithNoc());
			viewHolder.tvEvents.setText(show.getTypeEvents(", "));
			viewHolder.tvNb.setText(nb);
			viewHolder.tvNb.setTextColor(getResources().getColor(colorNb));

			return rowView;
		}

		private class ViewHolder {
			public TextView tvVenue;
			public TextView tvEvents;
			public TextView tvNb;
			public TextView tvStartDate;
			public TextView tvEndDate;
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		reloadDataSource();
	}

}
