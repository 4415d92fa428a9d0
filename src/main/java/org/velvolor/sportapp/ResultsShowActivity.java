/*
 * Shows one results show: a header row with its venue and event types, then one row per event.
 * Each event row has a discipline icon, dates and a count of competitions with valid results,
 * colored red, orange or green. Null entries in the event list are drawn as separators. The show
 * is taken from ResultsFragment's static reference. Tapping an event stores it in
 * SportApp.getInstance().resultsSelectedEvent and opens ResultsEventActivity, which reads it from
 * there.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.velvolor.sportapp.classes.Competition;
import org.velvolor.sportapp.classes.Event;
import org.velvolor.sportapp.classes.Show;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;

public class ResultsShowActivity extends ListActivity {
	private ResultsShowActivity mContext;

	private ResultsShowAdapter mAdapter;

	private Show currentShow;

	// type de view
	public static final int viewTypeShow = 0;
	/**
	 * These values serve as the adapter's view types, so they must stay within 0..2 to match
	 * getViewTypeCount.
	 */
	public static final int viewTypeEvent = 1;
	public static final int viewTypeSeparator = 2;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// The show comes from the fragment's static reference instead of the intent; if nothing
		// was selected, or the system brings this screen back without that fragment, the activity
		// closes at once.
		currentShow = (ResultsFragment.mContext != null) ? ResultsFragment.mContext.selectedShow : null;
		if (currentShow == null) {
			finish();
			return;
		}

		// The title is "venue (NOC)" and the subtitle is the show's start and end dates.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(currentShow.getVenue() + " ("
					+ currentShow.getNOC() + ")");
			actionBar.setSubtitle(SportApp.formatDate(currentShow
					.getStartDate())
					+ " - "
					+ SportApp.formatDate(currentShow.getEndDate()));
		}

		getListView().setBackgroundColor(getResources().getColor(R.color.white));

		// The adapter gets the show's own event list, so row positions follow its order.
		mAdapter = new ResultsShowAdapter(this, currentShow.getEvents());
		setListAdapter(mAdapter);
	}
	@Override
	protected void onResume() {
		super.onResume();
		SportAppApplication application = (SportAppApplication) getApplication();
		application.trackScreenName(this, "Results/Show Screen");
		// currentShow is not null here: when onCreate finishes early, the activity goes to
		// onDestroy and onResume does not run.
		application.trackUserProperty("showCode", currentShow.getCode());

	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		// Row 0 is the show header; rows from 1 on map to event index position - 1.
		if (position > 0) {
			Event event = (Event) mAdapter.getItem(position - 1);
			SportApp.getInstance().resultsSelectedEvent = event;
			startActivity(new Intent(this, ResultsEventActivity.class));
		}
	}

	public class ResultsShowAdapter extends BaseAdapter {
		private ArrayList<Event> mList;
		private Context mContext;
		private LayoutInflater mInflater;

		public ResultsShowAdapter(final Context context,
				final ArrayList<Event> list) {
			mList = list;
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Adds one row for the show header in front of the events.
			return mList.size() + 1;
		}

		@Override
		public Object getItem(final int position) {
			// Indexes the event list directly with no header shift, so callers pass position - 1.
			return mList.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(final int position) {
			if (position > 0) {
				// A null event is drawn as a separator, under its own type so that its view is
				// never recycled for an event row.
				return (mList.get(position - 1) != null) ? viewTypeEvent : viewTypeSeparator;
			}
			return viewTypeShow;
		}

		@Override
		public View getView(final int position, final View oldView,
				final ViewGroup parent) {

			View rowView;
			int type = getItemViewType(position);
			switch (type) {
			case viewTypeSeparator:
			case viewTypeEvent: {
				// Event and separator rows share this branch; a null entry at position - 1 becomes
				// a separator.
				Event event = (Event) getItem(position - 1);
				if (event != null) {
					ViewHolderEvent viewHolder;
					// Event rows are only recycled from event rows, so the tag is always a
					// ViewHolderEvent.
					if (oldView == null) {
						viewHolder = new ViewHolderEvent();
						rowView = mInflater.inflate(
								R.layout.item_results_show_event, null);

						if (rowView == null) {
							return null;
						}
						viewHolder.tvDates = (TextView) rowView
								.findViewById(R.id.tvDates);
						viewHolder.tvNb = (TextView) rowView
								.findViewById(R.id.tvNb);
						viewHolder.tvEvent = (TextView) rowView
								.findViewById(R.id.tvEvent);
						viewHolder.ivDiscipline = (ImageView) rowView
								.findViewById(R.id.ivDiscipline);
						rowView.setTag(viewHolder);
					} else {
						rowView = oldView;
						viewHolder = (ViewHolderEvent) rowView.getTag();
					}

					viewHolder.ivDiscipline.setImageResource(SportApp
							.disciplineDrawable(mContext,
									event.getDiscipline(), true));

					// dates
					String dates = SportApp.formatDate(event.getStartDate());
					// The end date is optional; with none, only the start date is shown.
					if (event.getEndDate() != null) {
						dates += " - "
								+ SportApp.formatDate(event.getEndDate());
					}

					// nb results
					int nbResults = 0;
					for (Competition compe : event.getCompetitions()) {
						if (compe.hasValidResults()) {
							nbResults++;
						}
					}
					int nbCompetitions = event.getCompetitions().size();

					String nb = nbResults + "/" + nbCompetitions;

					// couleur
					int colorNb;
					// Same rule as the results list: none valid is red, all valid is green, some
					// is orange.
					if (nbResults == 0) {
						colorNb = R.color.red;
					} else if (nbResults == nbCompetitions) {
						colorNb = R.color.green;
					} else {
						colorNb = R.color.orange;
					}

					viewHolder.tvDates.setText(dates);
					viewHolder.tvEvent.setText(event.getTypeCode());
					viewHolder.tvNb.setText(nb);
					viewHolder.tvNb.setTextColor(getResources().getColor(
							colorNb));
					return rowView;
				}
				// no event: show a separator
				if (oldView == null) {
					// A new separator is inflated; a recycled one falls through to the final
					// return unchanged.
					return mInflater.inflate(R.layout.item_separator, parent,
							false);
				}
				break;
			}
			case viewTypeShow: {
				if (currentShow == null) {
					break;
				}

				// The header row is inflated again on every call, and oldView is ignored.
				ViewHolderShow viewHolder = new ViewHolderShow();
				rowView = mInflater.inflate(
						R.layout.item_results_show_detail, null);
				if (rowView == null) {
					return null;
				}
				viewHolder.tvVenue = (TextView) rowView
						.findViewById(R.id.tvVenue);
				viewHolder.tvEvents = (TextView) rowView
						.findViewById(R.id.tvEvents);
				rowView.setTag(viewHolder);

				viewHolder.tvVenue.setText(currentShow.getVenueWithNoc());
				viewHolder.tvEvents.setText(currentShow.getTypeEvents(", "));

				return rowView;
			}
			}

			// Reached for a recycled separator, and for the header when currentShow is null.
			return oldView;
		}

		private class ViewHolderShow {
			public TextView tvVenue;
			public TextView tvEvents;
		}

		private class ViewHolderEvent {
			public ImageView ivDiscipline;
			public TextView tvDates;
			public TextView tvNb;
			public TextView tvEvent;
		}
	}
}
