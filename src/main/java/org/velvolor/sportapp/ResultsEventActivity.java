/*
 * Lists the competitions of one event under an event header and lets the user open a competition's
 * results. The event is taken from SportApp's resultsSelectedEvent; without it the activity
 * closes. Tapping a competition that has valid results stores it in the static selectedCompetition
 * and starts ResultsCompetitionsActivity. That activity reads the field in its onCreate, so the
 * field must be set before the start call.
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
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;

public class ResultsEventActivity extends ListActivity {

    public static final int viewTypeEvent = 0;
    public static final int viewTypeCompetition = 1;
    public static final int viewTypeSeparator = 2;
    /**
     * Static handoff read by ResultsCompetitionsActivity.onCreate; it keeps the last tapped
     * competition after this activity goes away.
     */
    public static Competition selectedCompetition;

    private Event currentEvent;
    private ResultsEventAdapter mAdapter;
    private ResultsEventActivity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Shared selection kept in SportApp; a null value ends the screen before any header or row
        // reads the event.
        currentEvent = SportApp.getInstance().resultsSelectedEvent;
        if(currentEvent == null) {
            finish();
            return;
        }

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(currentEvent.getTypeCode());
            actionBar.setSubtitle(currentEvent.getShow().getVenueWithNoc());
        }

        getListView().setBackgroundColor(getResources().getColor(R.color.white));
        mAdapter = new ResultsEventAdapter(this, currentEvent.getCompetitions());
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume only runs when onCreate did not finish, so currentEvent is set here.
        SportAppApplication application = (SportAppApplication)getApplication();
        application.trackScreenName(this, "Results/Event Screen");
        application.trackUserProperty("showCode", currentEvent.getShow().getCode());
        application.trackUserProperty("eventCode", currentEvent.getCode());
    }

    /**
     * Rows are the event header at position 0, then the event's competitions in list order.
     */
    public class ResultsEventAdapter extends BaseAdapter {

        private ArrayList<Competition> mList;
        private LayoutInflater mInflater;
        private Context mContext;

        public ResultsEventAdapter(Context context, ArrayList<Competition> list) {

            mList = list;
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            // One extra row for the header; for example, 4 competitions give 5 rows.
            return mList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Takes a competition index, not a list position; callers subtract one for the header.
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            if(position > 0) {
                // A null entry is drawn as a separator, which has its own type so that its view
                // is never recycled for a competition row.
                return (mList.get(position - 1) != null) ? viewTypeCompetition : viewTypeSeparator;
            } else {
                return viewTypeEvent;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int viewType = getItemViewType(position);

            switch(viewType) {
                case viewTypeCompetition: {

                    ViewHolderCompetition viewHolder;
                    // The index is shifted by one because row 0 is the header.
                    Competition competition = (Competition) getItem(position - 1);

                    // A null competition has the separator type and is drawn by the default case;
                    // should one reach here without a recycled view, a separator layout is inflated.
                    if (competition != null) {

                        // A recycled view here is always a competition row, because ListView
                        // recycles views per view type and null entries take the separator type.
                        if (convertView == null) {
                            viewHolder = new ViewHolderCompetition();
                            convertView = mInflater.inflate(R.layout.item_results_event_competition, null);
                            if (convertView == null) {
                                return null;
                            }

                            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                            viewHolder.tvCompetition = (TextView) convertView.findViewById(R.id.tvCompetition);
                            viewHolder.ivDiscipline = (ImageView) convertView.findViewById(R.id.ivDiscipline);
                            viewHolder.ivArrow = (ImageView) convertView.findViewById(R.id.ivArrow);
                            viewHolder.tvNoResults = (TextView) convertView.findViewById(R.id.tvNoResults);
                            convertView.setTag(viewHolder);
                        } else {
                            viewHolder = (ViewHolderCompetition)convertView.getTag();
                        }

                        // The icon comes from the event's discipline, so every competition row of
                        // one event shows the same icon.
                        viewHolder.ivDiscipline.setImageResource(SportApp.disciplineDrawable(mContext, currentEvent.getDiscipline(), true));
                        String date = SportApp.formatDate(competition.getStartDate());
                        viewHolder.tvDate.setText(date);

                        // The no-results label and the arrow follow the click rule in
                        // onListItemClick: only competitions with valid results open the results
                        // screen.
                        if(competition.hasValidResults()) {
                            viewHolder.tvNoResults.setVisibility(View.GONE);
                            viewHolder.ivArrow.setVisibility(View.VISIBLE);
                        } else {
                            // Both visibilities are set on each branch because a recycled row may
                            // carry the other state.
                            viewHolder.ivArrow.setVisibility(View.GONE);
                            viewHolder.tvNoResults.setVisibility(View.VISIBLE);
                        }

                        String name = competition.getFullName();

                        viewHolder.tvCompetition.setText(name);
                    } else if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.item_separator, parent, false);
                    }

                    break;
                }
                case viewTypeEvent: {
                    if(currentEvent != null) {

                        // The header is inflated anew on every call without using convertView;
                        // there is only one such row.
                        ViewHolderEvent viewHolder = new ViewHolderEvent();
                        convertView = mInflater.inflate(R.layout.item_results_event_detail, null);
                        if (convertView == null)
                            return null;

                        viewHolder.tvTypeCode = (TextView) convertView.findViewById(R.id.tvTypeCode);
                        viewHolder.tvCategory = (TextView) convertView.findViewById(R.id.tvCategory);
                        convertView.setTag(viewHolder);

                        viewHolder.tvTypeCode.setText(currentEvent.getTypeCode());
                        viewHolder.tvCategory.setText(currentEvent.getCategory());
                    }

                    break;
                }
                default:
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.item_separator, parent, false);
                    }
                    break;
            }

            return convertView;
        }

        private class ViewHolderEvent {
            public TextView tvTypeCode;
            public TextView tvCategory;
        }

        private class ViewHolderCompetition {
            public TextView tvDate;
            public TextView tvCompetition;
            public ImageView ivDiscipline;
            public ImageView ivArrow;
            public TextView tvNoResults;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate goes back; other items go to the default handling.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        // Position 0 is the event header, and clicks on it are ignored.
        if(position > 0) {
            Competition competition = (Competition) mAdapter.getItem(position - 1);

            // A null entry is a separator row and opens nothing.
            if(competition != null && competition.hasValidResults()) {
                // Set before startActivity because the new activity reads this field in onCreate
                // and finishes when it is null.
                selectedCompetition = competition;
                startActivity(new Intent(this, ResultsCompetitionsActivity.class));
            }
        }
    }
}
