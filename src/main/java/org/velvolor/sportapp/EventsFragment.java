/*
 * Shows the event calendar as a list that can be narrowed by a discipline filter and a search
 * text, and opens a detail screen when a row is tapped. On its first appearance onAppear asks
 * SportApp to download the calendar behind a progress dialog that cannot be dismissed. The finish
 * callback runs reloadList on the UI thread. reloadList refills currentList from getList, which
 * filters and sorts SportApp's cached calendar, and EventsAdapter draws that same list object.
 * RootActivity's filter and search callbacks also rerun reloadList, and a tap stores the show in
 * the public selectedShow field before ShowDetailsActivity starts.
 */
package org.velvolor.sportapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.FEIEventStatus;
import org.velvolor.sportapp.classes.MyFragment;
import org.velvolor.sportapp.classes.Show;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;

public class EventsFragment extends MyFragment implements RootActivity.FilterListener, ListView.OnItemClickListener
{
	/**
	 * Points at the instance whose view was created most recently, and stays null until
	 * onCreateView has run once.
	 */
	public static EventsFragment mContext;
	private ListView mListView;
	private EventsAdapter mAdapter;

	/**
	 * Holds the lower-cased search text, or null when the search bar is empty; null turns off the
	 * text test in getList.
	 */
	private String searchText = null;

	/**
	 * This list is shared with EventsAdapter, which holds the same object, so reloadList edits it
	 * in place instead of replacing it.
	 */
	private ArrayList<Show> currentList = new ArrayList<Show>();
	private TextView mTvNoResult;

    /**
     * Holds the show from the last tapped row; it is set just before ShowDetailsActivity is
     * started.
     */
    public Show selectedShow;

    @Override
    public void onAppear()
    {
        // The screen is tracked on every appearance; only the download below is limited by the
        // first-appearance check.
        SportAppApplication application = (SportAppApplication) getActivity().getApplication();
        application.trackScreenName(getActivity(), "Calendar Screen");

        // When isFirstAppear is false the method returns here, skipping both the download and
        // super.onAppear.
        if (!isFirstAppear()) {
            return;
        }

        // The dialog stays indeterminate until the first progress report. A null number format
        // hides the "n/max" text, and the dialog cannot be cancelled while the calendar loads.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressNumberFormat(null);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        };
        // runOnUiThread runs the runnable at once on the UI thread and queues it from any other
        // thread.
        getActivity().runOnUiThread(runnable);

        // The callback's shows and success arguments are not read. reloadList rebuilds from
        // SportApp's cached calendar and the dialog is dismissed whether or not the download
        // succeeded.
        SportApp.getInstance().downloadCalendar(getActivity(), new SportApp.LoadCalendarListener() {
            @Override
            public void onFinish(ArrayList<Show> shows, boolean success) {

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        reloadList();
                        progressDialog.dismiss();
                    }
                };

                // The fragment may have left its activity before the answer came; then nothing is
                // shown.
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(runnable);
            }
        }, new SportApp.ProgressListener() {
            @Override
            public void onProgress(final float progress) {

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The first report switches the bar to determinate mode. Progress arrives
                        // as a fraction, so 0.42 becomes 42 against the dialog's default maximum
                        // of 100.
                        if (progressDialog.isIndeterminate()) {
                            progressDialog.setIndeterminate(false);
                        }
                        int value = (int) (progress * 100.0f);
                        progressDialog.setProgress(value);
                    }
                };

                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(runnable);
            }
        });

        super.onAppear();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.activity_events, null, false);

		mContext = this;
		mListView = (ListView) rootView.findViewById(R.id.listView);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		// The adapter gets currentList itself, not a copy, so changes made in reloadList show up
		// after notifyDataSetChanged.
		mAdapter = new EventsAdapter(getActivity(), currentList);
		mListView.setAdapter(mAdapter);
		mTvNoResult = (TextView) rootView.findViewById(R.id.tvNoResult);

		return rootView;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The adapter is read back from the list view, and a tap is ignored while no adapter is
		// set.
		EventsAdapter eventsAdapter = (EventsAdapter) mListView.getAdapter();
		if (eventsAdapter == null)
			return ;

		selectedShow = eventsAdapter.getItem(position);

		startActivity(new Intent(getActivity(), ShowDetailsActivity.class));
	}

	/**
	 * Builds a new list of the calendar shows that pass SportApp.disciplinesContain for the
	 * current discipline filter and that match the search, sorted by start date, then venue, then
	 * discipline. If the search equals some country's NOC code, ignoring case, a show's NOC must
	 * equal it; otherwise the search must appear inside the show's lower-cased venue. Example: if
	 * "ger" is a country code, only shows with NOC "GER" remain, while "spring" keeps a venue
	 * named "Springfield".
	 */
	private ArrayList<Show> getList()
	{
		ArrayList<Show> listFiltered = new ArrayList<Show>();

		boolean searchIsNoc = false;

		for (Country country : SportApp.getInstance().getCountries()) {
			// searchText is already lower-cased, so the comparison ignores case to match codes
			// stored in any case.
			if (country.getNocCode().equalsIgnoreCase(searchText)) {
				searchIsNoc = true;
				break;
			}
		}

		int filterDisciplines = SportApp.getInstance().getFilterDisciplines();
		for (Show show : SportApp.getInstance().getCalendar()) {
			if (SportApp.disciplinesContain(filterDisciplines, show.getDiscipline()))
			{
				// A null searchText keeps every show that passed the discipline test.
				if ((searchText == null) || (searchIsNoc && show.getNOC().equalsIgnoreCase(searchText)) ||
						(!searchIsNoc && show.getVenue().toLowerCase().contains(searchText))) {
					listFiltered.add(show);
				}
			}
		}

		// Shows with the same start date are ordered by venue name, and shows that also share the
		// venue are ordered by discipline number.
		Collections.sort(listFiltered, new Comparator<Show>() {
			@Override
			public int compare(Show lhs, Show rhs) {
				int value = lhs.getStartDate().compareTo(rhs.getStartDate());

				if (value == 0) {
					value = lhs.getVenue().compareTo(rhs.getVenue());
					if (value == 0) {
						// Only the sign of the difference is kept: disciplines 2 and 5 give -3,
						// which is returned as -1.
						int diff = lhs.getDiscipline() - rhs.getDiscipline();
						value = (diff < 0) ? -1 : ((diff > 0) ? +1 : 0);
					}
				}

				return value;
			}
		});
		return listFiltered;
	}

	/**
	 * Refreshes the visible list from getList. mAdapter and mTvNoResult must already exist, so
	 * this must not run before onCreateView. mAdapter.clear() acts on currentList too, because
	 * both hold the same object. An empty result shows the no-criteria message.
	 */
	private void reloadList()
	{
		ArrayList<Show> listFiltered = getList();

		currentList.clear();
		mAdapter.clear();
		currentList.addAll(listFiltered);
		mAdapter.notifyDataSetChanged();

		if (currentList.size() == 0)
			showNoResult(true, R.string.no_results_crit);
		else 
			showNoResult(false, 0);
	}

	/**
	 * The message id is read only when show is true; hiding the view also clears its text.
	 */
	protected void showNoResult(boolean show, int idMessage) {
		if (show) {
			mTvNoResult.setVisibility(View.VISIBLE);
			mTvNoResult.setText(idMessage);
		}
		else {
			mTvNoResult.setVisibility(View.GONE);
			mTvNoResult.setText(null);
		}
	}

	@Override
	public void onFilterDisciplinesChanged() {
		reloadList();
	}

	@Override
	public void onSearchBarTextQueryChanged(String newText) {
		// An empty query is turned into null, so it clears the search the same way a cleared bar
		// does. The text is lower-cased once here for the venue test in getList.
		if (newText!= null && newText.isEmpty())
			newText = null;

		searchText = (newText != null) ? newText.toLowerCase() : newText;
		reloadList();
	}

    /**
     * Draws the given list of shows and reuses row views through a ViewHolder kept in each row's
     * tag. The list is held by reference, so clear and addAll change the caller's list too, and
     * setList replaces the reference without notifying the list view.
     */
    public static class EventsAdapter extends BaseAdapter
    {
        private Context mContext;
        private ArrayList<Show> mList;

        private LayoutInflater mInflater;

        public EventsAdapter(Context context, ArrayList<Show> list) {
            mList = list;
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public void addAll(ArrayList<Show> list) {
            mList.addAll(list);
        }

        public void clear() {
            mList.clear();
        }

        public void setList(ArrayList<Show> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Show getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids follow order and do not stay with a show
            // across reloads.
            return position;
        }

        private class ViewHolder {
            public TextView tvVenue;
            public TextView tvEvents;
            public ImageView ivDiscipline;
            public TextView tvStartDate;
            public TextView tvEndDate;
            public LinearLayout llStatus;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView = convertView;
            // A row is inflated only when no recycled view is offered; a recycled row already
            // carries its holder in the tag.
            if(convertView == null) {
                holder = new ViewHolder();

                rowView = mInflater.inflate(R.layout.item_events, parent, false);
                if (rowView == null)
                    return null;

                holder.tvVenue = (TextView) rowView.findViewById(R.id.tvVenue);
                holder.tvEvents = (TextView) rowView.findViewById(R.id.tvEvents);
                holder.ivDiscipline = (ImageView) rowView.findViewById(R.id.ivDiscipline);
                holder.tvStartDate = (TextView) rowView.findViewById(R.id.tvStartDate);
                holder.tvEndDate = (TextView) rowView.findViewById(R.id.tvEndDate);
                holder.llStatus = (LinearLayout) rowView.findViewById(R.id.llStatus);

                rowView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Show show = getItem(position);

            // Every field is set on each call, so a recycled row keeps nothing from the show it
            // showed before.
            holder.tvVenue.setText(show.getVenue() + " (" + show.getNOC() + ")");
            holder.tvStartDate.setText(SportApp.formatDate(show.getStartDate()));
            holder.tvEndDate.setText(SportApp.formatDate(show.getEndDate()));
            holder.tvEvents.setText(show.getTypeEvents(", "));

            // status 1 marks the show as highlighted
            if (show.getStatus() == FEIEventStatus.EventStatusOpen) {
                holder.llStatus.setBackgroundColor(mContext.getResources().getColor(R.color.green));
            }
            else {
                // Other statuses reset the background to transparent, because a recycled row may
                // still be green.
                holder.llStatus.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            }

            holder.ivDiscipline.setImageResource(SportApp.disciplineDrawable(mContext,
                    show.getDiscipline(), true));

            return rowView;
        }
    }
 }
