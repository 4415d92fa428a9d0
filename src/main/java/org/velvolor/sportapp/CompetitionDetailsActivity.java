/*
 * Shows the details of the competition chosen on the previous screen as a fixed-row list. The
 * competition is read from a static field on ShowDetailsActivity when the activity is created, not
 * from intent extras. The action bar shows the event's type code, with the show's venue and NOC as
 * subtitle. Each resume sends a screen name and three user properties to analytics. The inner
 * adapter builds every row straight from the competition: row 0 is a full details card, rows 1 and
 * 4 are title/description rows, and rows 2 and 3 are check rows.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.velvolor.sportapp.classes.Competition;
import org.velvolor.sportapp.classes.Event;
import org.velvolor.sportapp.classes.FEIEventStatus;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;

public class CompetitionDetailsActivity extends ListActivity {

    /**
     * Set once in onCreate and shared with the adapter; both onResume and every row render
     * dereference it, so it must not be null.
     */
    Competition mCompetition;
    CompetitionDetailsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ShowDetailsActivity sets selectedCompetition before this screen starts. When the system
        // brings this screen back without that screen or its choice, it closes at once.
        mCompetition = (ShowDetailsActivity.mContext != null) ? ShowDetailsActivity.mContext.selectedCompetition : null;
        if (mCompetition == null) {
            finish();
            return;
        }

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(mCompetition.getEvent().getTypeCode());
            // Example: venue "Aachen" and NOC "GER" give the subtitle "Aachen (GER)".
            ab.setSubtitle(mCompetition.getEvent().getShow().getVenue() + " (" + mCompetition.getEvent().getShow().getNOC() + ")");
        }

        final ListView list = getListView();
        list.setBackgroundColor(getResources().getColor(R.color.white));

        mAdapter = new CompetitionDetailsAdapter(this, mCompetition);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SportAppApplication app = (SportAppApplication) getApplication();
        app.trackScreenName(this, "Calendar/Competition Screen");
        // These three codes are sent again on every resume, so returning to this screen re-reports
        // the same competition.
        app.trackUserProperty("showCode", mCompetition.getEvent().getShow().getCode());
        app.trackUserProperty("eventCode", mCompetition.getEvent().getCode());
        app.trackUserProperty("competitionCode", mCompetition.getCode());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Row count and row content depend only on the competition passed in; no list of items is
     * kept.
     */
    public class CompetitionDetailsAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        private Competition mCompetition;

        public CompetitionDetailsAdapter(Context context, Competition competition) {
            mContext = context;
            mCompetition = competition;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is the details card, 1 a title/description row and 2 a check row, so a
            // recycled view always has the layout of the row it is handed to.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 0;
            return (position == 1 || position == 4) ? 1 : 2;
        }

        @Override
        public int getCount() {
            // Prize money is the last row, at position 4, so dropping it leaves positions 0 to 3
            // unbroken. Example: null prize money gives 4 rows, and position 4 is never requested.
            return (mCompetition.getPrizeMoney() == null) ? 4 : 5;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built directly from mCompetition, so no item object or stable id is
            // provided.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup arg2) {

            if (pos == 0) // main event details
            {
                // The holder caches the card's child views in the view tag, so a recycled card
                // skips the findViewById lookups.
                ViewHolderCompetition holder;
                if (view == null) {
                    holder = new ViewHolderCompetition();

                    view = mInflater.inflate(R.layout.item_competition_details, null);
                    if (view != null) {
                        holder.tvEvent = (TextView) view.findViewById(R.id.tvEvent);
                        holder.tvStartDate = (TextView) view.findViewById(R.id.tvStartDate);
                        holder.ivDiscipline = (ImageView) view.findViewById(R.id.ivDiscipline);
                        holder.llStatus = (LinearLayout) view.findViewById(R.id.llStatus);
                        holder.tvDiscipline = (TextView) view.findViewById(R.id.tvDiscipline);
                        holder.tvCategory = (TextView) view.findViewById(R.id.tvCategory);
                        holder.tvOfficial = (TextView) view.findViewById(R.id.tvOfficial);
                        holder.tvIndoor = (TextView) view.findViewById(R.id.tvIndoor);

                        // The tag is set only when inflation succeeded; the else branch below
                        // relies on that tag being a ViewHolderCompetition.
                        view.setTag(holder);
                    }
                } else {
                    holder = (ViewHolderCompetition) view.getTag();
                }

                holder.tvEvent.setText(mCompetition.getFullName());
                holder.tvStartDate.setText(SportApp.formatDate(mCompetition.getStartDate()));
                holder.ivDiscipline.setImageResource(SportApp.disciplineDrawable(mContext, mCompetition.getEvent().getDiscipline(), true));
                // Status code 1 paints the status strip green; any other value clears it to
                // transparent.
                if (mCompetition.getEvent().getStatus() == FEIEventStatus.EventStatusOpen) {
                    holder.llStatus.setBackgroundColor(mContext.getResources().getColor(R.color.green));
                } else {
                    holder.llStatus.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                }

                final Event ev = mCompetition.getEvent();
                holder.tvDiscipline.setText(SportApp.disciplineString(mContext, ev.getDiscipline()));
                holder.tvCategory.setText(ev.getCategory());
                // Boolean flags are shown as the localized yes/no strings through their resource
                // ids.
                holder.tvOfficial.setText((ev.isOfficial()) ? R.string.yes : R.string.no);
                holder.tvIndoor.setText((ev.isIndoor()) ? R.string.yes : R.string.no);
            } else if (pos == 1 || pos == 4) // rule / prize money
            {
                if (view == null) {

                    view = mInflater.inflate(R.layout.item_simple_descr, arg2, false);
                    // If inflation fails, this row returns no view instead of filling a missing
                    // layout.
                    if (view == null) return null;
                }

                TextView tvTitle = (TextView) view.findViewById(R.id.title);
                TextView tvDescr = (TextView) view.findViewById(R.id.descr);

                // Rows 1 and 4 share the same layout; the position alone picks the title string
                // and the competition value.
                switch (pos) {
                    case 1:
                        tvTitle.setText(R.string.rule);
                        tvDescr.setText(mCompetition.getRuleCode());
                        break;
                    case 4:
                        tvTitle.setText(R.string.prize_money);
                        tvDescr.setText(mCompetition.getFormattedPrizeMoney());
                        break;
                }
            } else if (pos == 2 || pos == 3) // boolean arguments
            {
                if (view == null) {
                    view = mInflater.inflate(R.layout.item_checked, arg2, false);
                    if (view == null) return null;
                }
                // Rows 2 and 3 share one CheckedTextView layout; its check state mirrors the
                // individual and team flags.
                CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.ctv);
                switch (pos) {
                    case 2:
                        ctv.setText(R.string.individual_competition);
                        ctv.setChecked(mCompetition.isIndividual());
                        break;
                    case 3:
                        ctv.setText(R.string.team_competition);
                        ctv.setChecked(mCompetition.isTeam());
                        break;
                }
            } else {
                // Positions beyond 4 yield no view; getCount never reports more than 5 rows.
                return null;
            }

            return view;
        }

        /**
         * Holds the card's child views, which are looked up once per inflated card.
         */
        private class ViewHolderCompetition {

            public TextView tvEvent;
            public TextView tvStartDate;
            public ImageView ivDiscipline;
            public LinearLayout llStatus;
            public TextView tvDiscipline;
            public TextView tvCategory;
            public TextView tvOfficial;
            public TextView tvIndoor;
        }
    }
}
