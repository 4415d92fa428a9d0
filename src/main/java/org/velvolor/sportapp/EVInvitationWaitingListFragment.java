/*
 * Shows a week's ranked athlete entries in a pull-to-refresh list. The data is fetched through
 * User.requestEntryViewerEntriesRanking, using the ranking, year and week held by the host
 * EVWeekActivity. Loaded entries stay in allEntries. Any change to the search text, country filter
 * or checked events builds a new EVEntriesAdapter, which filters those entries and decides for
 * each row whether to show a status, a position or the event the athlete entered. The fragment
 * registers itself with EVWeekActivity.mThis when it is constructed, so that activity must already
 * exist. onCreateView resets the shared SportApp.evCheckedEvents before any load, and the country
 * list found in the data feeds the search bar dropdown, where index 0 means all countries.
 */
package org.velvolor.sportapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.Ranking;
import org.velvolor.sportapp.classes.SearchBarList;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * One object serves as the listener for list clicks, pull-to-refresh, ranking changes from the
 * week activity, search text and the country dropdown, so all of these funnel into loadData or
 * reloadList.
 */
public class EVInvitationWaitingListFragment extends Fragment implements AdapterView.OnItemClickListener, OnRefreshListener, EVWeekActivity.EVWeekListener, SearchView.OnQueryTextListener, SearchBarList.SearchBarListListener, View.OnFocusChangeListener {
	
	private ListView					mListView;
	private PullToRefreshLayout			mPullToRefreshLayout;
	private ProgressDialog				progressDialog;
	private EVEntriesAdapter			mAdapter;
	/**
	 * Holds the distinct countries of the loaded athletes, sorted by name. Dropdown position n
	 * maps to countries.get(n - 1) because position 0 is the "all countries" item.
	 */
	private ArrayList<Country>			countries					= new ArrayList<Country>();
	private TextView					mTvNoResult;
	/**
	 * Stays null until a query is typed. It is passed as typed and lowercased inside the adapter.
	 */
	private String						searchText;
	/**
	 * Null means no country filter.
	 */
	private Country						filterCountry;
	private JSONObject					week;
	private boolean						isSearchViewFocusCleared	= false;
	/**
	 * Stays null until the first successful load; the adapter treats null as an empty list.
	 */
	private JSONArray					allEntries;
	/**
	 * Read once when the instance is created, so the activity's static reference must be set
	 * before this fragment is built.
	 */
	private EVWeekActivity				evWeekActivity = EVWeekActivity.mThis;
	/**
	 * Holds every event of the week, filled in onCreateView. The adapter compares the
	 * checked-event count to this size to tell whether an event filter is active.
	 */
	private ArrayList<JSONObject>		events;
	
	/**
	 * Registers for ranking callbacks and reads the week right away, which ties construction to a
	 * live EVWeekActivity.
	 */
	public EVInvitationWaitingListFragment() {
		evWeekActivity.setEVInvitationWaitingListFragmentListener(this);
		week = evWeekActivity.getWeek();
	}
	
	/**
	 * True only when exactly one event is checked. Both an empty list and a null list give false.
	 */
	protected boolean isFilterOneEvent() {
		
		return SportApp.getInstance().evCheckedEvents != null && SportApp.getInstance().evCheckedEvents.size() == 1;
	}
	
	/**
	 * Returns the single checked event, or null whenever isFilterOneEvent is false.
	 */
	protected JSONObject getFilterEvent() {
		
		if (!isFilterOneEvent()) {
			return null;
		}
		return SportApp.getInstance().evCheckedEvents.get(0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Layout has three parts used here: the list, an empty-state label and the pull-to-refresh
		// wrapper. The adapter and the data load come later.
		View v = inflater.inflate(R.layout.activity_ev_invitation_waiting_list, null, false);
		mListView = (ListView) v.findViewById(R.id.listView);
		mTvNoResult = (TextView) v.findViewById(R.id.tvNoResult);
		mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptrl);
		
		mListView.setOnItemClickListener(this);
		
		// Now setup the PullToRefreshLayout
		ActionBarPullToRefresh.from(getActivity())
			.allChildrenArePullable()
			.listener(this)
			.setup(mPullToRefreshLayout);
		
		// Select Event
		RelativeLayout rlSelectEvent = (RelativeLayout) v.findViewById(R.id.rlSelectEvent);
		rlSelectEvent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(getActivity(), EVSelectEventActivity.class);
				// Request code 100 is the only one onActivityResult acts on.
				startActivityForResult(intent, 100);
			}
		});
		
		events = new ArrayList<JSONObject>();
		
		// clear ev checked events and set all evWeek events
		try {
			SportApp.getInstance().evCheckedEvents = new ArrayList<JSONObject>();
			for (int i = 0; i < SportApp.getInstance().evWeek.getJSONArray("events").length(); i++) {
				JSONObject event = SportApp.getInstance().evWeek.getJSONArray("events").getJSONObject(i);
				SportApp.getInstance().evCheckedEvents.add(event);
				events.add(event);
			}
		} catch (JSONException e) {}
		
		// With this flag true the adapter does not drop athletes who have no entry.
		SportApp.getInstance().evIsDisplayAllAth = true;
		
		// In OC view with exactly one event, only that event stays checked. Because events still
		// holds the whole week, a week with more events makes the adapter see a size mismatch and
		// switch to filtering.
		if (evWeekActivity.isOCView()) {
			if (evWeekActivity.getEventsOC().size() == 1) { // check the current event for OC View
				SportApp.getInstance().evCheckedEvents = new ArrayList<JSONObject>();
				SportApp.getInstance().evCheckedEvents.add(evWeekActivity.getEventsOC().get(0));
			}
		}
		
		return v;
	}
	
	@Override
	public void onResume() {
		
		// Runs before super.onResume and needs getView, so the view from onCreateView must exist.
		RefreshViewSelectEvent();
		
		super.onResume();
		
		SportAppApplication application = SportAppApplication.getInstance();
		
		if (application != null) {
			application.trackScreenName(getActivity(), "Entries Visibility - Invitation waiting list");
			application.trackUserProperty("personFeiId", User.getInstance().getFeiIdAsString());
		}
		
	}
	
	/**
	 * In OC view with exactly one checked event, shows that event's name and host flag instead of
	 * the "select event" prompt; in every other case the prompt shows and the event panel is
	 * hidden.
	 */
	private void RefreshViewSelectEvent() {
		
		View v = getView();
		final LinearLayout llMyEvent = (LinearLayout) v.findViewById(R.id.llMyEvent);
		final TextView tvSelectEvent = (TextView) v.findViewById(R.id.tvSelectEvent);
		
		// if OC View display the current event
		if (evWeekActivity.isOCView()) {
			tvSelectEvent.setVisibility(View.GONE);
			llMyEvent.setVisibility(View.GONE);
			if (SportApp.getInstance().evCheckedEvents.size() == 1) {
				String eventName;
				llMyEvent.setVisibility(View.VISIBLE);
				final JSONObject event = SportApp.getInstance().evCheckedEvents.get(0);
				final TextView tvMyEvent = (TextView) v.findViewById(R.id.tvSelectedEvent);
				final ImageView ivFlag = (ImageView) v.findViewById(R.id.ivFlag);
				try {
					// For example, typeCode "X" and venue name "Y" give "X - Y". Any missing key
					// falls back to a blank name and a cleared flag.
					eventName = String.format("%1$s - %2$s", event.getString("typeCode"), event.getJSONObject("venue").getString("name"));
					SportApp.getInstance().setFlagImageIntoImageView(event.getString("hostNFCodeNOC"), ivFlag);
				} catch (JSONException e) {
					eventName = "";
					ivFlag.setImageDrawable(null);
				}
				tvMyEvent.setText(eventName);
			} else {
				tvSelectEvent.setVisibility(View.VISIBLE);
			}
		} else {
			tvSelectEvent.setVisibility(View.VISIBLE);
			llMyEvent.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		
		// A load still running when the screen goes ends with no dialog left behind.
		setLoading(false);
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only an OK result from the select-event screen rebuilds the list. The new selection is
		// read from SportApp.evCheckedEvents during that rebuild.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				reloadList();
			}
		}
	}
	
	/**
	 * Shows a loading indicator, then requests the entries for the activity's selected ranking,
	 * year and week. forceRefresh is passed through to the request.
	 */
	protected void loadData(boolean forceRefresh) {
		
		setLoading(true);
		
		User.getInstance().requestEntryViewerEntriesRanking(evWeekActivity.getSelectedRanking(), evWeekActivity.getYear(), evWeekActivity.getWeekNumber(), new User.EntryViewerEntriesListener() {
			
			@Override
			public void onFinish(boolean success, JSONArray data) {
				
				// A screen left before the answer came has nothing to show it in; its dialog went
				// with it in onDestroy.
				if (getActivity() == null) {
					return;
				}
				// On failure only the indicator is cleared; the previous allEntries and list stay
				// as they were.
				if (!success) {
					setLoading(false);
					return;
				}
				
				allEntries = data;
				// Countries are rebuilt from scratch. Unknown codes that return null are skipped,
				// repeats are skipped by contains, and a malformed entry is logged and skipped.
				countries = new ArrayList<Country>();
				
				for (int i = 0; i < allEntries.length(); i++) {
					try {
						JSONObject athlete = allEntries.getJSONObject(i).getJSONObject("athlete");
						Country c = SportApp.getInstance().getCountry(athlete.getString("countryCodeNoc"));
						if (c != null && !countries.contains(c)) {
							countries.add(c);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The case-insensitive name order here is the order the dropdown shows.
				Collections.sort(countries, new Comparator<Country>() {
					
					@Override
					public int compare(Country c1, Country c2) {
						
						return c1.getName().compareToIgnoreCase(c2.getName());
					}
				});
				
				// The list is rebuilt before the indicator is cleared, so the new rows are in
				// place when the dialog closes.
				reloadList();
				setLoading(false);
				
				// Scrolling to the user's own row happens only for athletes.
				if (!User.getInstance().isAthlete()) {
					return;
				}
				// The rows shown are the adapter's filtered entries, not all the data.
				final JSONArray jsonArray = mAdapter.entries;
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						if (jsonArray.getJSONObject(i).getJSONObject("athlete").getInt("personUid") == User.getInstance().getPersonUid()) {
							// p is i + 1 because adapter row 0 is the label header. For example,
							// an own entry at index 4 becomes list position 5.
							final int p = i + 1;
							mListView.post(new Runnable() {
								public void run() {
									
									int height = mListView.getHeight();
									// Posted so the list height is measured after the new adapter
									// is laid out. With a height of 800 px and 44 dp at density 2
									// (88 px), the row sits (800 - 88) / 2 = 356 px from the top,
									// near the centre.
									int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
									
									mListView.setSelectionFromTop(p, (height - rowHeight) / 2);
								}
							});
							// Stops at the first matching entry.
							break;
						}
					} catch (JSONException e) {}
				}
			}
		}, forceRefresh);
	}
	
	/**
	 * A dialog is shown only when no pull-refresh is running and no dialog is already open, so two
	 * indicators never stack. Passing false ends whichever indicators are active.
	 */
	private void setLoading(boolean loading) {
		
		if (loading) {
			if (mPullToRefreshLayout == null || (!mPullToRefreshLayout.isRefreshing() && progressDialog == null)) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.please_wait));
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		} else {
			if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing()) {
				mPullToRefreshLayout.setRefreshComplete();
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	protected void reloadList() {
		
		// A new adapter is built on every call from the current fragment fields and shared
		// selection, so the filtering cost is paid again each time.
		mAdapter = new EVEntriesAdapter(getActivity(), allEntries, searchText, filterCountry, SportApp.getInstance().evCheckedEvents, SportApp.getInstance().evIsDisplayAllAth);
		mListView.setAdapter(mAdapter);
		
		// getCountEntries leaves out the header row. The empty text says "no results" while
		// filters are active and "no entries" otherwise.
		if (mAdapter.getCountEntries() == 0) {
			mListView.setVisibility(View.GONE);
			mTvNoResult.setVisibility(View.VISIBLE);
			mTvNoResult.setText(mAdapter.isSearching() ? R.string.no_results_crit : R.string.no_entries_ev);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mTvNoResult.setVisibility(View.GONE);
			mTvNoResult.setText(null);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		if (id == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRefreshStarted(View view) {
		
		// Only the pull gesture forces a refresh; a ranking change below loads without forcing.
		loadData(true);
	}
	
	@Override
	public void onRankingSelected(Ranking ranking) {
		
		loadData(false);
	}
	
	@Override
	public boolean onQueryTextSubmit(String txt) {
		
		// Submitting only closes the dropdown. Filtering has already happened in
		// onQueryTextChange.
		isSearchViewFocusCleared = true;
		evWeekActivity.getSearchBarList().clearFocus(); // close list view
		return true;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		
		// Every keystroke rebuilds the adapter. An empty string is not null, so it still puts the
		// adapter into filtering mode, but it matches every athlete, so only the empty-state
		// wording can change.
		searchText = newText;
		reloadList();
		return true;
	}
	
	@Override
	public ArrayList<String> getSearchBarListItems() {
		
		ArrayList<String> items = new ArrayList<String>();
		// Item 0 is "all countries", followed by the countries in sorted order, which matches the
		// index mapping below.
		items.add(getString(R.string.all_countries));
		items.addAll(SportApp.CountriesToStringArrayList(countries));
		return items;
	}
	
	@Override
	public int getSearchBarListSelectedItem() {
		
		// Gives the reverse of onListItemSelected. For example, a filter country at countries
		// index 2 gives 3. A filter country missing from the rebuilt list gives indexOf -1 + 1 =
		// 0.
		return filterCountry == null ? 0 : countries.indexOf(filterCountry) + 1;
	}
	
	@Override
	public void onListItemSelected(int position) {
		
		// Position 0 clears the filter and restores the default button label. Any other position
		// maps to countries.get(position - 1).
		if (position == 0) {
			filterCountry = null;
			evWeekActivity.getSearchBarList().setButtonText(getString(R.string.competing_for_p));
		} else {
			filterCountry = countries.get(position - 1);
			evWeekActivity.getSearchBarList().setButtonText(filterCountry.getName());
		}
		reloadList();
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
	
	/**
	 * Provides a header row followed by one row per entry. All filtering is done once in the
	 * constructor, and the rows only format the result.
	 */
	public class EVEntriesAdapter extends BaseAdapter {
		
		private JSONArray					entries;
		private LayoutInflater				mInflater;
		private String						txt;
		private Country						country;
		private ArrayList<JSONObject>		filterEvents;
		private boolean						displayAllRankedAthletes;
		private boolean						isSearching;
		private boolean						showFullStatus;
		private JSONObject					entryToAnimate;
		
		public EVEntriesAdapter(Context context, JSONArray allEntries, String _txt, Country _country, ArrayList<JSONObject> _filterEvents, boolean _displayAllRankedAthletes) {
			
			this.mInflater = LayoutInflater.from(context);
			// Lowercased once so every comparison below is case-insensitive.
			txt = _txt == null ? null : _txt.toLowerCase();
			country = _country;
			filterEvents = _filterEvents;
			displayAllRankedAthletes = _displayAllRankedAthletes;
			
			if (allEntries == null) {
				this.entries = new JSONArray();
			} else {
				this.entries = allEntries;
				
				// Filtering applies when there is search text, a country, a checked-event count
				// that differs from the week's event count, or when unentered athletes are hidden.
				// Otherwise the full array is used as is.
				if (txt != null || country != null || (filterEvents != null && filterEvents.size() != events.size()) || !displayAllRankedAthletes) {
					isSearching = true;
					entries = new JSONArray();
					ArrayList<Integer> eventIds = new ArrayList<Integer>();
					for (JSONObject event : filterEvents) {
						try {
							eventIds.add(event.getInt("eventUid"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					for (int i = 0; i < allEntries.length(); i++) {
						
						try {
							JSONObject entry = allEntries.getJSONObject(i);
							JSONObject athlete = entry.getJSONObject("athlete");
							
							// keep the athlete if entered in an event OR show all athletes is checked OR is the current user
							if (!displayAllRankedAthletes && !isEntered(entry) && athlete.getInt("personUid") != User.getInstance().getPersonUid()) {
								continue;
							}
							
							// country
							if (country != null && !country.getNocCode().equalsIgnoreCase(athlete.getString("countryCodeNoc"))) {
								continue;
							}
							
							// search
							if (txt != null) {
								// An athlete is kept if the text appears in the first name, the
								// family name or the digits of feiId. For example, "12" keeps an
								// athlete with feiId 10123.
								boolean notInFirstName = !athlete.getString("firstName").toLowerCase().contains(txt);
								boolean notInFamilyName = !athlete.getString("familyName").toLowerCase().contains(txt);
								boolean notInFeiId = !String.valueOf(athlete.getInt("feiId")).toLowerCase().contains(txt);
								if (notInFirstName && notInFamilyName && notInFeiId) {
									continue;
								}
							}
							
							entries.put(entry);
						} catch (JSONException e) {
							// A malformed entry is logged and left out of the filtered list.
							e.printStackTrace();
						}
					}
				} else {
					isSearching = false;
					this.entries = allEntries;
				}
			}
		}
		
		@Override
		public int getCount() {
			
			// The extra row is the label header at position 0.
			return entries.length() + 1;
		}
		
		public int getCountEntries() {
			
			return entries.length();
		}
		
		@Override
		public JSONObject getItem(int position) {
			
			// The header and any out-of-range position both give null; entries are offset by one.
			if (position == 0) {
				return null;
			}
			try {
				return entries.getJSONObject(position - 1);
			} catch (Exception e) {
				return null;
			}
		}
		
		@Override
		public long getItemId(int position) {
			
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			
			// Two view types keep header views from being recycled into entry rows.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			
			return position == 0 ? 0 : 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (position == 0) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_ev_entry_labels, null);
					if (convertView == null) {
						return null;
					}
				}
				return convertView;
			}
			
			final ViewHolderEntry holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_ev_entry, null);
				if (convertView == null) {
					return null;
				}
				holder = new ViewHolderEntry();
				holder.vStatus = convertView.findViewById(R.id.vStatus);
				holder.tvRankPosition = (TextView) convertView.findViewById(R.id.tvRankPosition);
				holder.tvAthlete = (TextView) convertView.findViewById(R.id.tvAthlete);
				holder.tvNOC = (TextView) convertView.findViewById(R.id.tvNOC);
				holder.tvVenue = (TextView) convertView.findViewById(R.id.tvVenue);
				holder.tvEvent = (TextView) convertView.findViewById(R.id.tvEvent);
				holder.ivFlag = (ImageView) convertView.findViewById(R.id.ivFlag);
				holder.tvDescPosition = (TextView) convertView.findViewById(R.id.tvDescPosition);
				holder.tvPosition = (TextView) convertView.findViewById(R.id.tvPosition);
				holder.llRight = (LinearLayout) convertView.findViewById(R.id.llRight);
				holder.llPosition = (LinearLayout) convertView.findViewById(R.id.llPosition);
				holder.llEvent = (LinearLayout) convertView.findViewById(R.id.llEvent);
				holder.llFullStatus = (LinearLayout) convertView.findViewById(R.id.llFullStatus);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
				convertView.setTag(holder);
				// Set once per newly inflated row and reads the entry from the tag, so it still
				// works after recycling. showFullStatus is adapter-wide, so a click switches every
				// row between the full status and the right panel.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						JSONObject entry = ((ViewHolderEntry) v.getTag()).entry;
						
						showFullStatus = !showFullStatus;
						entryToAnimate = entry;
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								notifyDataSetChanged();
							}
						});
					}
				});
			} else {
				holder = (ViewHolderEntry) convertView.getTag();
			}
			
			try {
				JSONObject entry = getItem(position);
				JSONObject athlete = entry.getJSONObject("athlete");
				
				holder.entry = entry;
				
				// rankPosition is shown as plain text.
				holder.tvRankPosition.setText(String.valueOf(entry.getInt("rankPosition")));
				holder.tvAthlete.setText(String.format("%s %s", athlete.getString("firstName"), athlete.getString("familyName")));
				
				// Highlights the signed-in athlete's own row and clears the highlight on recycled
				// rows.
				if (User.getInstance().isAthlete() && User.getInstance().getPersonUid() == athlete.getInt("personUid")) {
					convertView.setBackgroundColor(getResources().getColor(R.color.lightGray));
				} else {
					convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
				
				// A missing key counts as false.
				boolean isEnteredMultipleEvents = entry.has("isEnteredMultipleEvents") && entry.getBoolean("isEnteredMultipleEvents");
				
				// Status codes map to a colour and a label. A null status or an unknown code
				// counts as not entered, and A-ADDITION and A-WAIT share a colour but keep
				// separate labels.
				if (entry.isNull("entryStatus")) {
					holder.vStatus.setBackgroundResource(R.color.not_entered);
					holder.llFullStatus.setBackgroundResource(R.color.not_entered);
					holder.tvStatus.setText(getResources().getText(R.string.status_not_entered));
				} else {
					String status = entry.getString("entryStatus");
					
					if (status.equalsIgnoreCase("A-ACCEP")) {
						holder.vStatus.setBackgroundResource(R.color.status_accepted);
						holder.llFullStatus.setBackgroundResource(R.color.status_accepted);
						holder.tvStatus.setText(getResources().getText(R.string.status_entered));
					} else if (status.equalsIgnoreCase("A-DEFIN")) {
						holder.vStatus.setBackgroundResource(R.color.status_definite);
						holder.llFullStatus.setBackgroundResource(R.color.status_definite);
						holder.tvStatus.setText(getResources().getText(R.string.status_definite));
					} else if (status.equalsIgnoreCase("A-ADDITION")) {
						holder.vStatus.setBackgroundResource(R.color.status_pending_addition);
						holder.llFullStatus.setBackgroundResource(R.color.status_pending_addition);
						holder.tvStatus.setText(getResources().getText(R.string.status_addition));
					} else if (status.equalsIgnoreCase("A-WAIT")) {
						holder.vStatus.setBackgroundResource(R.color.status_pending_addition);
						holder.llFullStatus.setBackgroundResource(R.color.status_pending_addition);
						holder.tvStatus.setText(getResources().getText(R.string.status_waiting_list));
					} else {
						holder.vStatus.setBackgroundResource(R.color.not_entered);
						holder.llFullStatus.setBackgroundResource(R.color.not_entered);
						holder.tvStatus.setText(getResources().getText(R.string.status_not_entered));
					}
				}
				// Passing the adapter-wide flag with animate true fades only rows whose holder
				// last showed a different state.
				holder.showFullStatus(showFullStatus, true);
				
				// decide the landing panel info
				if (evWeekActivity.isAthleteView() || evWeekActivity.canShowInvitationListPositions()) {
					if (isFilterOneEvent()) {
						JSONObject athleteEvent = getAthletePositionEvent(entry, getFilterEvent());
						if (athleteEvent == null) { // no position for this event
							holder.showNothing();
						} else if (athleteEvent.isNull("entry")) {
							// Without an entry in this event, an athlete entered elsewhere shows
							// "-". The user's own row shows a labelled position, others show a
							// bare position only if positions are allowed, and otherwise nothing
							// is shown.
							if (isEntered(entry)) { // is enter but current event not found
								holder.showPositions("-");
							} else {
								if (User.getInstance().isAthlete() && User.getInstance().getPersonUid() == athlete.getInt("personUid")) {
									holder.showPersonalPosition(EVWeekActivity.getPositionLabel(athleteEvent));
								} else {
									if (evWeekActivity.canShowInvitationListPositions()) {
										holder.showPositions(EVWeekActivity.getPositionLabel(athleteEvent)); // positions
									} else {
										holder.showNothing();
									}
								}
							}
						} else if (athleteEvent.getInt("eventUid") == getFilterEvent().getInt("eventUid")) { // athlete enter in current event
							holder.showEntryEvent(getFilterEvent());
						}
					} else {
						// Without a single event filter, unentered athletes show nothing, those in
						// several events show that label, and the rest show their first entered
						// event that is also checked.
						if (!isEntered(entry)) {
							holder.showNothing();
						} else {
							if (isEnteredMultipleEvents) {
								holder.showEntetedMultipleEvents();
							} else {
								holder.showEntryEvent(getFirstEventAthleteEntered(entry));
							}
						}
					}
				} else {
					// OC view shows the filtered event for athletes entered in it, nothing for
					// those entered elsewhere, and the position label for the rest.
					if (evWeekActivity.isOCView()) {
						if (isFilterOneEvent()) {
							JSONObject athleteEvent = getAthletePositionEvent(entry, getFilterEvent());
							if (athleteEvent == null) { // no position for this event
								holder.showNothing();
							} else if (!athleteEvent.isNull("entry")) { // athlete enter in current event
								holder.showEntryEvent(getFilterEvent());
							} else if (isEntered(entry)) { // is enter but current event not found
								holder.showNothing();
							} else {
								holder.showPositions(EVWeekActivity.getPositionLabel(athleteEvent));
							}
						} else {
							if (!isEntered(entry)) {
								holder.showNothing();
							} else {
								if (isEnteredMultipleEvents) {
									holder.showEntetedMultipleEvents();
								} else {
									holder.showEntryEvent(getFirstEventAthleteEntered(entry));
								}
							}
						}
					} else {
						// Any other view shows only the status strip.
						holder.showNothing();
					}
				}
			} catch (JSONException e) {}
			
			return convertView;
		}
		
		/**
		 * True as soon as any position has a non-null entry. An empty positions array gives false.
		 */
		private boolean isEntered(JSONObject entry) throws JSONException {
			
			JSONArray positions = entry.getJSONArray("positions");
			for (int j = 0; j < positions.length(); j++) {
				JSONObject position = positions.getJSONObject(j);
				if (!position.isNull("entry")) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Finds the positions element whose eventUid matches the given event. It returns null when
		 * there is no match or when either argument is null.
		 */
		private JSONObject getAthletePositionEvent(JSONObject entry, JSONObject event) throws JSONException {
			
			if (event == null || entry == null) {
				return null;
			}
			
			int eventUid = event.getInt("eventUid");
			
			JSONArray positions = entry.getJSONArray("positions");
			for (int i = 0; i < positions.length(); i++) {
				JSONObject position = positions.getJSONObject(i);
				if (position.getInt("eventUid") == eventUid) {
					return position;
				}
			}
			return null;
		}
		
		/**
		 * Takes the first position that has an entry and resolves it through getEvent. It returns
		 * null when the athlete is entered nowhere.
		 */
		private JSONObject getFirstEventAthleteEntered(JSONObject entry) throws JSONException {
			
			if (entry == null) {
				return null;
			}
			JSONArray positions = entry.getJSONArray("positions");
			for (int i = 0; i < positions.length(); i++) {
				JSONObject position = positions.getJSONObject(i);
				if (!position.isNull("entry")) { // athlete is entered
					// find event
					return getEvent(position.getInt("eventUid"));
				}
			}
			return null;
		}
		
		/**
		 * Searches only the checked events, so an entered event that is not checked gives null,
		 * and showEntryEvent then shows nothing.
		 */
		private JSONObject getEvent(int eventUid) throws JSONException {
			
			for (int j = 0; j < filterEvents.size(); j++) {
				JSONObject event = filterEvents.get(j);
				if (event.getInt("eventUid") == eventUid) {
					return event;
				}
			}
			return null;
		}
		
		public boolean isSearching() {
			
			return isSearching;
		}
		
		/**
		 * Holds a row's views, the entry currently bound for the click handler, and the last
		 * full-status state used to decide whether to animate.
		 */
		public class ViewHolderEntry {
			
			View				vStatus;
			TextView			tvRankPosition;
			TextView			tvAthlete;
			TextView			tvNOC;
			TextView			tvVenue;
			TextView			tvEvent;
			ImageView			ivFlag;
			TextView			tvDescPosition;
			TextView			tvPosition;
			TextView			tvStatus;
			LinearLayout		llRight;
			LinearLayout		llPosition;
			LinearLayout		llEvent;
			LinearLayout		llFullStatus;
			JSONObject			entry;
			boolean				isFullStatus;
			
			/**
			 * Same layout as showPositions, but with the descriptive label visible.
			 */
			public void showPersonalPosition(String pos) {
				
				tvDescPosition.setVisibility(View.VISIBLE);
				llPosition.setVisibility(View.VISIBLE);
				llEvent.setVisibility(View.GONE);
				tvDescPosition.setText(R.string.pos_inv_waiting_list);
				tvPosition.setText(pos);
			}
			
			public void showPositions(String pos) {
				
				tvDescPosition.setVisibility(View.GONE);
				llPosition.setVisibility(View.VISIBLE);
				llEvent.setVisibility(View.GONE);
				tvPosition.setText(pos);
			}
			
			/**
			 * Reuses the position panel to show a text label instead of a number.
			 */
			public void showEntetedMultipleEvents() {
				
				tvDescPosition.setVisibility(View.GONE);
				llPosition.setVisibility(View.VISIBLE);
				llEvent.setVisibility(View.GONE);
				tvPosition.setText(R.string.entered_more_than_one_event);
			}
			
			/**
			 * A null event falls back to showNothing, so callers may pass an unresolved lookup.
			 */
			public void showEntryEvent(JSONObject event) throws JSONException {
				
				if (event == null) {
					showNothing();
					return;
				}
				tvDescPosition.setVisibility(View.GONE);
				llPosition.setVisibility(View.GONE);
				llEvent.setVisibility(View.VISIBLE);
				tvEvent.setText(event.getString("typeCode"));
				tvVenue.setText(event.getJSONObject("venue").getString("name"));
				SportApp.getInstance().setFlagImageIntoImageView(event.getString("hostNFCodeNOC"), ivFlag);
				tvNOC.setText(event.getString("hostNFCodeNOC"));
			}
			
			public void showNothing() {
				
				tvDescPosition.setVisibility(View.GONE);
				llPosition.setVisibility(View.GONE);
				llEvent.setVisibility(View.GONE);
			}
			
			public void showFullStatus(boolean isFullStatus, boolean animate) {
				
				// Visibility is set at once whether or not an animation follows.
				llFullStatus.setVisibility(isFullStatus ? View.VISIBLE : View.GONE);
				llRight.setVisibility(isFullStatus ? View.GONE : View.VISIBLE);
				
				if (!animate) {
					return;
				}
				
				// An animation runs only when the state changes. A new holder starts at false, so
				// its first bind with false does not animate.
				if ((isFullStatus && this.isFullStatus) || (!isFullStatus && !this.isFullStatus)) {
					return;
				}
				
				final AlphaAnimation animationFullStatus;
				final AlphaAnimation animationRight;
				
				if (isFullStatus) {
					// The two panels cross-fade over 500 ms, one fading in while the other fades
					// out.
					animationFullStatus = new AlphaAnimation(0.f, 1.f);
					animationRight = new AlphaAnimation(1.f, 0.f);
				} else {
					animationFullStatus = new AlphaAnimation(1.f, 0.f);
					animationRight = new AlphaAnimation(0.f, 1.f);
				}
				animationFullStatus.setDuration(500);
				animationRight.setDuration(500);
				
				llFullStatus.startAnimation(animationFullStatus);
				llRight.startAnimation(animationRight);
				
				this.isFullStatus = isFullStatus;
			}
		}
	}
	
}
