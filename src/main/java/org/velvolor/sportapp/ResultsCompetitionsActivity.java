/*
 * Lists the results of one competition with a search filter. The competition comes from the static
 * ResultsEventActivity.selectedCompetition, set just before this activity starts; without it the
 * activity closes. loadRanks shows a loading row, asks SportApp to download the results, and on
 * success stores them and builds a new adapter through showRanks. The adapter filters the stored
 * results by the current search text only when it is built, so each change in the SearchView
 * rebuilds the adapter. Tapping a result opens a dialog that leads to the athlete's profile or a
 * horse's profile.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;

import org.velvolor.sportapp.classes.Athlete;
import org.velvolor.sportapp.classes.Competition;
import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.Horse;
import org.velvolor.sportapp.classes.Result;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;

public class ResultsCompetitionsActivity extends ListActivity implements SearchView.OnQueryTextListener {

    /**
     * Row type ids returned by getItemViewType; they must stay within 0..2 because
     * getViewTypeCount returns 3.
     */
    public static final int viewTypeCompetition = 0;
    public static final int viewTypeResult = 1;
    public static final int viewTypeLoading = 2;

    private Competition currentCompetition;
    private ResultsCompetitionAdapter mAdapter;
    private ResultsCompetitionsActivity mContext;
    /**
     * Search text read by the adapter's formatList; reloadSearch stores it trimmed, or null when
     * blank, and null turns filtering off.
     */
    private String searchText = "";
    /**
     * The last downloaded results, unfiltered; each new adapter filters from this list.
     */
    private ArrayList<Result> results = new ArrayList<Result>();
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Handoff through a static field set by ResultsEventActivity. It is null when nothing set
        // it, so the screen ends here instead of failing later on currentCompetition.
        currentCompetition = ResultsEventActivity.selectedCompetition;
        if(currentCompetition == null) {
            finish();
            return;
        }

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(currentCompetition.getEvent().getTypeCode());
            actionBar.setSubtitle(currentCompetition.getEvent().getShow().getVenueWithNoc());
        }

        getListView().setBackgroundColor(getResources().getColor(R.color.white));
        loadRanks();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SportAppApplication application = (SportAppApplication)getApplication();
        application.trackScreenName(this, "My Events - Entries Screen");
        // onResume only runs when onCreate did not finish, so currentCompetition is set here.
        application.trackUserProperty("showCode", currentCompetition.getEvent().getShow().getCode());
        application.trackUserProperty("eventCode", currentCompetition.getEvent().getCode());
        application.trackUserProperty("competitionCode", currentCompetition.getCode());
    }

    public void loadRanks() {

        // The first call creates an empty adapter so the header and a loading row show at once;
        // later calls reuse the adapter and only turn the loading row on.
        if(mAdapter != null) {
            mAdapter.setDownloading(true);
        } else {
            mAdapter = new ResultsCompetitionAdapter(ResultsCompetitionsActivity.this, new ArrayList<Result>());
            mAdapter.setDownloading(true);
            setListAdapter(mAdapter);
        }

        // The callback runs later and uses mAdapter, which by then may be a different adapter if a
        // search rebuilt it in the meantime.
        SportApp.getInstance().downloadResultsCompetition(currentCompetition, new SportApp.DownloadResultsCompetitionListener() {
            @Override
            public void onSuccess(ArrayList<Result> results) {
                mContext.results = results;
                // showRanks replaces mAdapter with a new adapter whose downloading flag starts
                // false, so the check below acts on that new adapter.
                showRanks();

                if(mAdapter.isDownloading()) {
                    mAdapter.setDownloading(false);
                }
            }

            @Override
            public void onFailed() {
                // On failure the loading row goes away and the list keeps whatever results it
                // already showed.
                mAdapter.setDownloading(false);
            }
        });
    }

    /**
     * Building a new adapter re-runs the search filter in its constructor; both new downloads and
     * search changes reach the list this way.
     */
    public void showRanks() {
        mAdapter = new ResultsCompetitionAdapter(this, results);
        setListAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        // The menu's search item provides a SearchView, and this activity receives its text
        // events.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.results_search_hint));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

        // Position 0 is the competition header and result rows start at 1, so position - 1 indexes
        // the filtered results. Clicks are ignored while loading, when every row after the header
        // is a loading row.
        if(position > 0) {

            if(!mAdapter.isDownloading()) {

                final Result result = (Result) mAdapter.getItem(position - 1);

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                CharSequence choicesList[] = null;

                // With one horse the dialog shows two fixed labels; with several it lists the
                // athlete's name and then each horse's name. Both layouts put the athlete at index
                // 0 and horse k at index k+1, which the click handler relies on.
                if (result.getHorses().size() == 1) {
                    choicesList = new CharSequence[2];
                    choicesList[0] = getString(R.string.choice_view_athlete);
                    choicesList[1] = getString(R.string.choice_view_horse);
                } else {
                    // Example: 3 horses give 4 choices, and choosing index 2 opens horses.get(1).
                    choicesList = new CharSequence[result.getHorses().size() + 1];
                    choicesList[0] = result.getFirstCompetitor().getFullName();
                    int i = 1;
                    for (Horse horse : result.getHorses()) {
                        choicesList[i] = horse.getName();
                        i++;
                    }
                }

                builder.setItems(choicesList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == 0) {
                            viewAthleteDetails(result.getFirstCompetitor());
                        } else {
                            viewHorseDetails(result.getHorses().get(which - 1));
                        }
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    public void viewAthleteDetails(Athlete athlete) {
        SportApp.getInstance().displayProfileAthlete(athlete, mContext);
    }

    public void viewHorseDetails(Horse horse) {
        SportApp.getInstance().displayProfileHorse(horse, mContext);
    }

    /**
     * Rows are the competition header at position 0, then the filtered results, or a single
     * loading row while downloading. The adapter reads the activity's searchText and
     * currentCompetition.
     */
    public class ResultsCompetitionAdapter extends BaseAdapter {

        /**
         * mList is the full list passed in; results is the filtered list that the rows read from.
         */
        private ArrayList<Result> mList;
        private ArrayList<Result> results = new ArrayList<Result>();
        private LayoutInflater mInflater;
        private Context mContext;
        private boolean isDownloading = false;

        public ResultsCompetitionAdapter(Context context, ArrayList<Result> list) {

            mList = list;
            mContext = context;
            mInflater = LayoutInflater.from(context);

            // Filtering runs only here, so a later change of searchText needs a new adapter, as
            // built by showRanks.
            formatList();
        }

        protected void formatList() {
            results.clear();

            // A three-letter search matching a known NOC code filters by country
            boolean isNocSearch = false;
            // Only text of exactly three characters is checked against the countries list; other
            // lengths, and a null text, never count as a country search.
            if(searchText != null && searchText.length() == 3) {
                for(Country country : SportApp.getInstance().getCountries()) {
                    if(country.getNocCode().equalsIgnoreCase(searchText)) {
                        isNocSearch = true;
                        break;
                    }
                }
            }

            for(Result result : mList) {
                boolean matchesSearch = true;

                if(searchText != null) {
                    if(!isNocSearch) {
                        // A result matches when its first competitor or any of its horses contains
                        // the text; the loop stops at the first matching horse.
                        matchesSearch = result.getFirstCompetitor().containsTextIgnoreCase(searchText);
                        if (!matchesSearch) {
                            for (Horse horse : result.getHorses()) {
                                if (horse.containsTextIgnoreCase(searchText)) {
                                    matchesSearch = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        // A country search needs the result's whole NOC code to equal the text,
                        // ignoring case, not just contain it.
                        matchesSearch = result.getNocCode().equalsIgnoreCase(searchText);
                    }
                }

                if(matchesSearch) {
                    results.add(result);
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            // Rows are the filtered results plus 1 header, plus 1 loading row while downloading;
            // for example, 5 results while loading give 7 rows.
            return results.size() + 1 + (isDownloading() ? 1 : 0);
        }

        public boolean isDownloading() {
            return isDownloading;
        }

        public void setDownloading(boolean isDownloading) {
            this.isDownloading = isDownloading;
            // Notifying the list makes it read getCount and getItemViewType again with the new
            // flag.
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            // Takes an index into the filtered results, not a list position; callers pass position
            // - 1.
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // While downloading, every row after the header reports the loading type.
            if(position > 0 && isDownloading()) {
                return viewTypeLoading;
            } else if(position > 0) {
                return viewTypeResult;
            } else {
                return viewTypeCompetition;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int viewType = getItemViewType(position);

            switch(viewType) {
                case viewTypeResult: {

                    ViewHolderResult viewHolder;
                    // The index is shifted by one because row 0 is the header.
                    Result result = (Result) getItem(position - 1);

                    if (result != null) {

                        if (convertView == null) {
                            viewHolder = new ViewHolderResult();
                            convertView = mInflater.inflate(R.layout.item_results_rank, null);
                            if (convertView == null)
                                return null;

                            viewHolder.tvAthlete = (TextView) convertView.findViewById(R.id.tvAthlete);
                            viewHolder.tvHorse = (TextView) convertView.findViewById(R.id.tvHorse);
                            viewHolder.tvRank = (TextView) convertView.findViewById(R.id.tvRank);
                            viewHolder.tvCodeNoc = (TextView) convertView.findViewById(R.id.tvCodeNoc);
                            viewHolder.ivFlag = (ImageView) convertView.findViewById(R.id.ivFlag);
                            convertView.setTag(viewHolder);

                        } else {
                            viewHolder = (ViewHolderResult) convertView.getTag();
                        }

                        viewHolder.tvAthlete.setText(result.getFirstCompetitor().getFullName());
                        viewHolder.tvHorse.setText(result.getHorsesName("\n"));

                        // A rank position of 0 shows the position status uid instead of a number.
                        if (result.getRankPosition() == 0) {
                            viewHolder.tvRank.setText(result.getPositionStatusUid());
                        } else {
                            viewHolder.tvRank.setText("" + result.getRankPosition());
                        }

                        viewHolder.tvCodeNoc.setText(result.getNocCode());
                        SportApp.getInstance().setFlagImageIntoImageView(result.getNocCode(), viewHolder.ivFlag);
                    } else if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.item_separator, parent, false);
                    }
                    break;
                }
                case viewTypeCompetition: {

                    ViewHolderCompetition viewHolder;

                    if(currentCompetition != null) {
                        if (convertView == null) {
                            viewHolder = new ViewHolderCompetition();

                            convertView = mInflater.inflate(R.layout.item_results_competition_details, null);
                            if (convertView == null)
                                return null;

                            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                            viewHolder.tvCompetition = (TextView) convertView.findViewById(R.id.tvCompetition);
                            viewHolder.ivDiscipline = (ImageView) convertView.findViewById(R.id.ivDiscipline);
                            convertView.setTag(viewHolder);
                        } else {
                            viewHolder = (ViewHolderCompetition) convertView.getTag();
                        }

                        String name = currentCompetition.getFullName();

                        viewHolder.ivDiscipline.setImageResource(SportApp.disciplineDrawable(mContext, currentCompetition.getEvent().getDiscipline(), true));
                        String date = SportApp.formatDate(currentCompetition.getStartDate());
                        viewHolder.tvDate.setText(date);
                        viewHolder.tvCompetition.setText(name);
                    }

                    break;
                }
                case viewTypeLoading: {

                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.item_loading, null, false);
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

        private class ViewHolderResult {
            public TextView tvAthlete;
            public TextView tvHorse;
            public TextView tvRank;
            public TextView tvCodeNoc;
            public ImageView ivFlag;
        }

        private class ViewHolderCompetition {
            public TextView tvDate;
            public TextView tvCompetition;
            public ImageView ivDiscipline;
        }
    }

    /**
     * Text that is blank after trimming becomes null, so formatList keeps every result; the list
     * is rebuilt only once an adapter exists.
     */
    public void reloadSearch(String searchText) {
        this.searchText = searchText.trim();
        if(this.searchText.equals("")) {
            this.searchText = null;
        }

        if(mAdapter != null) {
            showRanks();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only hides the keyboard by clearing focus, since filtering already happens as
        // the text changes.
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mContext.reloadSearch(newText);
        // Returning false lets the SearchView also apply its default handling for text changes.
        return false;
    }
}
