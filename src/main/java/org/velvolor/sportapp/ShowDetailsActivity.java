/*
 * Shows one show's events and their competitions as a single scrolling list, and opens the detail
 * screen for a tapped competition. onCreate takes the show from EventsFragment, fills the action
 * bar with venue and dates, and hands the show's events to the inner adapter. The adapter flattens
 * the events into rows: an event row, one row per competition, then a separator before the next
 * event. getCount rebuilds the position maps that getItemViewType, getItem, getView and the click
 * handler all read, so it has to run before them, which is the order ListView calls them in. The
 * static mContext points at the live screen until onDestroy clears it.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.velvolor.sportapp.classes.Competition;
import org.velvolor.sportapp.classes.Event;
import org.velvolor.sportapp.classes.FEIEventStatus;
import org.velvolor.sportapp.classes.Show;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;

public class ShowDetailsActivity extends ListActivity {

    private Show mShow;
    private ShowDetailsAdapter mAdapter;
    /**
     * Static handle on the running screen, set in onCreate. onDestroy clears it only when it still
     * points at this instance, so a newer instance's value is kept.
     */
    public static ShowDetailsActivity mContext;

    /**
     * Set on each competition tap just before the competition screen starts. The intent carries no
     * extra, so this field is the only place the choice is left.
     */
    public Competition selectedCompetition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        ActionBar actionBar = this.getActionBar();
        // The show comes from a static field on EventsFragment, set before this screen starts.
        // When the system brings this screen back without that fragment or its choice, it closes.
        mShow = (EventsFragment.mContext != null) ? EventsFragment.mContext.selectedShow : null;
        if (mShow == null) {
            finish();
            return;
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(mShow.getVenue() + " (" + mShow.getNOC() + ")");
            actionBar.setSubtitle(SportApp.formatDate(mShow.getStartDate()) + " - " + SportApp.formatDate(mShow.getEndDate()));
        }

        // White background and no dividers; the separator rows drawn by the adapter take the place
        // of dividers between events.
        getListView().setBackgroundColor(getResources().getColor(R.color.white));
        getListView().setDivider(null);

        // The adapter holds the show's own event list, so row positions follow that list's order.
        mAdapter = new ShowDetailsAdapter(this, mShow.getEvents());
        setListAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static reference is dropped so that it does not keep this screen alive after it ends.
        if (mContext == this) mContext = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name and the show code every time the screen comes to the front, not
        // only when it is created.
        SportAppApplication app = (SportAppApplication) getApplication();
        app.trackScreenName(this, "Calendar/Show Screen");
        app.trackUserProperty("showCode", mShow.getCode());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like the back key, returning to whatever screen lies below.
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The position is looked up in the adapter's competition map; event and separator rows
        // give null and do nothing.
        Competition comp = mAdapter.competitionAtPosition(position);
        if (comp != null) {
            selectedCompetition = comp;
            Intent intent = new Intent(this, CompetitionDetailsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Flattens the event list into rows of three kinds (0 event, 1 competition, 2 separator),
     * keyed by position in two maps.
     */
    public class ShowDetailsAdapter extends BaseAdapter {
        /**
         * Row position to event, filled only by getCount.
         */
        private Map<Integer, Event> positionEvent = new HashMap<Integer, Event>();
        /**
         * Row position to competition, filled only by getCount.
         */
        private Map<Integer, Competition> positionCompetition = new HashMap<Integer, Competition>();

        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<Event> mList;

        public ShowDetailsAdapter(Context context, ArrayList<Event> list) {
            mList = list;
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getViewTypeCount() {
            // Three kinds of row, matching the 0, 1 and 2 from getItemViewType, so ListView passes
            // getView only recycled views of the same kind.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {

            // A position found in neither map is a separator row.
            Event ev = eventAtPosition(position);
            if (ev != null) {
                return 0;
            }
            else {
                Competition comp = competitionAtPosition(position);
                if (comp != null) return 1;
                else return 2;
            }

        }

        @Override
        public int getCount() {
            // Walks the events in order: each event takes a position, its competitions take the
            // next ones, and one position is skipped for a separator unless the event is last. For
            // example, event A with two competitions and event B with one give A at 0,
            // competitions at 1 and 2, a separator at 3, B at 4, its competition at 5, and a count
            // of 6.
            int i = 0;
            // Both maps are cleared first, so rows from an older list cannot linger.
            positionEvent.clear();
            positionCompetition.clear();
            for (Event ev : mList) {
                positionEvent.put(i, ev);
                i++;
                for (Competition comp : ev.getCompetitions()) {
                    positionCompetition.put(i, comp);
                    i++;
                }
                // indexOf gives the index of the first equal event, and only an index below size
                // minus one earns a separator.
                if (mList.indexOf(ev) < mList.size() - 1) i++;
            }
            return i;
        }

        private Event eventAtPosition(int pos) {
            // Scans every entry for the key equal to pos; gives null when pos holds no event.
            for (Map.Entry<Integer, Event> entry : positionEvent.entrySet()) {
                if (entry.getKey() == pos) {
                    return entry.getValue();
                }
            }
            return null;
        }

        private Competition competitionAtPosition(int pos) {
            for (Map.Entry<Integer, Competition> entry : positionCompetition.entrySet()) {
                if (entry.getKey() == pos) {
                    return entry.getValue();
                }
            }
            return null;
        }

        @Override
        public Object getItem(int i) {
            // i is a row position: an event row gives its event, a competition row its competition
            // and a separator row null.
            Event ev = eventAtPosition(i);
            return (ev != null) ? ev : competitionAtPosition(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls to findViewById() on each row.
            ViewHolderEvent holder;

            Event ev = eventAtPosition(i);
            if (ev != null) {
                // Only event-type views reach this branch, so a non-null convertView already
                // carries a ViewHolderEvent tag.
                if (convertView == null) {
                    holder = new ViewHolderEvent();
                    convertView = mInflater.inflate(
                            R.layout.item_event_details, null);

                    // If convertView is not valid, return null. Otherwise, we get a null pointer
                    // exception from holder memory access.
                    if( convertView == null )
                        return null;

                    holder.tvStartDate = (TextView) convertView.findViewById(R.id.tvStartDate);
                    holder.tvEndDate = (TextView) convertView.findViewById(R.id.tvEndDate);
                    holder.tvEvent = (TextView) convertView.findViewById(R.id.tvEvent);
                    holder.llStatus = (LinearLayout) convertView.findViewById(R.id.llStatus);
                    holder.tvDiscipline = (TextView) convertView.findViewById(R.id.tvDiscipline);
                    holder.tvCategory = (TextView) convertView.findViewById(R.id.tvCategory);
                    holder.tvOfficial = (TextView) convertView.findViewById(R.id.tvOfficial);
                    holder.tvIndoor = (TextView) convertView.findViewById(R.id.tvIndoor);
                    holder.llDlSchedule = (LinearLayout) convertView.findViewById(R.id.llDlSchedule);
                    holder.tvDownloadSchedule = (TextView) convertView.findViewById(R.id.tvDownloadSchedule);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderEvent) convertView.getTag();
                }

                // draft schedule download button
                if (ev.hasDraftSchedule()) {
                    // The label names the covid policy version when the event has one. The
                    // listener is bound anew on every call, because a recycled row may have shown
                    // another event.
                    holder.tvDownloadSchedule.setText(ev.hasDraftScheduleWithCovidPolicy() ? R.string.download_schedule_with_covid_policy : R.string.download_schedule);
                    holder.llDlSchedule.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String url = ev.getDraftScheduleUrl();
                            // open the schedule file
                            Intent intent = new Intent(mContext, DownloadScheduleFileActivity.class);
                            intent.putExtra("DL_FILE_URL", url);
                            intent.putExtra("DL_FILE_OPEN_TYPE", DownloadFileActivity.OPEN_PDF);

                            String title = getString(ev.hasDraftScheduleWithCovidPolicy() ? R.string.schedule_with_covid_policy : R.string.schedule);
                            intent.putExtra("DL_FILE_TITLE", title);
                            intent.putExtra("DL_NEED_DL_BUTTON", true);

                            // file name
                            String filename = mShow.getVenue() + "-" + ev.getTypeCode() + "-" + SportApp.formatDateHyphen(mShow.getStartDate()) + "-" + SportApp.formatDateHyphen(mShow.getEndDate()) + ".pdf";
                            // The saved PDF is named from the venue, the event type code and the
                            // show's start and end dates, joined by hyphens and ending in .pdf.
                            intent.putExtra("DL_PDF_NAME", filename);
                            startActivity(intent);
                        }
                    });
                    holder.llDlSchedule.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the button's space so rows line up. Removing the listener
                    // stops a recycled row from opening another event's schedule.
                    holder.llDlSchedule.setVisibility(View.INVISIBLE);
                    holder.llDlSchedule.setOnClickListener(null);
                }

                holder.tvEvent.setText(ev.getFullCode());

                if (ev.getStartDate() != null) {
                    holder.tvStartDate.setText(SportApp.formatDate(ev.getStartDate()));
                }
                else {
                    // A null date clears the text, so a recycled row does not show the previous
                    // event's date.
                    holder.tvStartDate.setText(null);
                }

                if (ev.getEndDate() != null) {
                    holder.tvEndDate.setText(SportApp.formatDate(ev.getEndDate()));
                }
                else {
                    holder.tvEndDate.setText(null);
                }

                // Only an open event gets the green status strip; every other status is
                // transparent.
                if (ev.getStatus() == FEIEventStatus.EventStatusOpen) {
                    holder.llStatus.setBackgroundColor(mContext.getResources().getColor(R.color.green));
                } else {
                    holder.llStatus.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                }

                holder.tvDiscipline.setText(SportApp.disciplineString(mContext, ev.getDiscipline()));
                holder.tvCategory.setText(ev.getCategory());
                holder.tvOfficial.setText(ev.isOfficial() ? R.string.yes : R.string.no);

                holder.tvIndoor.setText(ev.isIndoor() ? R.string.yes : R.string.no);

                return convertView;

            }
            else {
                Competition comp = competitionAtPosition(i);
                if (comp != null) {

                    ViewHolderCompetition holdComp;
                    View rowView;
                    if (convertView == null) {
                        holdComp = new ViewHolderCompetition();

                        // Competition rows are inflated against the parent without attaching, so
                        // the layout's own parameters apply.
                        rowView = mInflater.inflate(R.layout.item_competition, parent, false);

                        // If rowView is not valid, return null. Otherwise, we get a null pointer
                        // exception from holder memory access.
                        if( rowView == null )
                            return null;

                        holdComp.tvDate = (TextView) rowView.findViewById(R.id.tvDate);
                        holdComp.tvCompetition = (TextView) rowView.findViewById(R.id.tvCompetition);
                        holdComp.ivDiscipline = (ImageView) rowView.findViewById(R.id.ivDiscipline);

                        rowView.setTag(holdComp);

                    }
                    else {
                        // A recycled view of type 1 already holds a ViewHolderCompetition.
                        holdComp = (ViewHolderCompetition) convertView.getTag();
                        rowView = convertView;                        
                    }

                    holdComp.tvCompetition.setText(comp.getFullName());
                    if (comp.getStartDate() != null) {
                        holdComp.tvDate.setText(SportApp.formatDate(comp.getStartDate()));
                    }
                    else {
                        // Empty text clears the date left on a recycled row.
                        holdComp.tvDate.setText("");
                    }

                    // The icon follows the discipline of the competition's own event.
                    holdComp.ivDiscipline.setImageResource(SportApp.disciplineDrawable(mContext,
                            comp.getEvent().getDiscipline(), true));

                    return rowView;
                }
                else {
                    View rowView = null;
                    if (convertView == null) {
                        // Separator rows carry no data, so a recycled separator is returned
                        // unchanged.
                        rowView = mInflater.inflate(R.layout.item_separator, parent, false);
                    }
                    else {
                        rowView = convertView;
                    }

                    return rowView;
                }


            }

        }

        /**
         * Cached child views of an event row, kept in the row's tag.
         */
        private class ViewHolderEvent {
            public TextView tvStartDate;
            public TextView tvEndDate;
            public TextView tvEvent;
            public LinearLayout llStatus;
            public TextView tvDiscipline;
            public TextView tvCategory;
            public TextView tvOfficial;
            public TextView tvIndoor;
            public LinearLayout llDlSchedule;
            public TextView tvDownloadSchedule;
        }

        /**
         * Cached child views of a competition row, kept in the row's tag.
         */
        private class ViewHolderCompetition {
            public TextView tvDate;
            public TextView tvCompetition;
            public ImageView ivDiscipline;
        }
    }
}
