/*
 * Lists horses in two swappable areas. `llView` holds top searches and consultation history, and
 * `llSearchResults` holds live search results. `isSearching` decides which one is visible. Text
 * changes of three or more characters start a search only after a 500 ms pause. The `Timer` thread
 * then calls `searchHorses`, which posts `reloadView` to the main thread through `handlerTimer`
 * and starts the request, whose callback stores the results and redraws. Top searches download on
 * the first appearance, and both lists are rebuilt on every resume from the singleton's data.
 */
package org.velvolor.sportapp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.velvolor.sportapp.classes.Horse;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.MyFragment;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.views.TitleSeparator;

public class HorsesFragment extends MyFragment implements RootActivity.FilterListener  {
    private TitleSeparator tsTopSearches, tsMyConsultationHistory;
    /**
     * `isSearching` selects the search area over the default lists. `isDownloadingTopSearches`
     * makes the top-searches area show a loading row.
     */
    private boolean isSearching, isDownloadingTopSearches;
    private LinearLayout llTopSearches, llMyConsultationHistory, llSearchResults, llView;
    private TextView tvNoResult;
    /**
     * Null means no search has returned yet for the text typed, which shows an empty list rather
     * than the no-result text.
     */
    private ArrayList<Horse> searchHorses;
    /**
     * The text last typed in the search bar; a reply for any other text is dropped.
     */
    private String searchText;
    /**
     * The pending delayed search, if any. A new keystroke cancels it, so at most one is ever
     * pending.
     */
    private Timer searchTimer = null;
    /**
     * Holds the most recently created instance of this fragment.
     */
    public static HorsesFragment mContext;
    private boolean isSearchingDownloading = false;
    /**
     * Created with the fragment, so posts run on the thread the fragment was built on. This lets
     * the `Timer` thread trigger `reloadView` safely.
     */
    final Handler handlerTimer = new Handler();
    final Runnable runnableTimer = new Runnable() {
        @Override
        public void run() {
            reloadView();
        }
    };

    private LayoutInflater mLayoutInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every new view starts outside search mode. The inflater is kept for the row inflations
        // in the `reload*` methods.
        mContext = this;
        isSearching = false;
        mLayoutInflater = inflater;
        View rootView = inflater.inflate(R.layout.activity_athletes_horses, null, false);
        llSearchResults = (LinearLayout)rootView.findViewById(R.id.llSearchResults);
        llView = (LinearLayout)rootView.findViewById(R.id.llView);
        tvNoResult = (TextView)rootView.findViewById(R.id.tvNoResult);
        tvNoResult.setVisibility(View.GONE);
        llView.setVisibility(View.VISIBLE);
        llSearchResults.setVisibility(View.GONE);

        llTopSearches = (LinearLayout)rootView.findViewById(R.id.llTopSearches);
        llMyConsultationHistory = (LinearLayout)rootView.findViewById(R.id.llMyConsultationHistory);
        tsTopSearches = (TitleSeparator)rootView.findViewById(R.id.tsTopSearches);
        tsTopSearches.setTitle(R.string.top_horse_searches);
        tsMyConsultationHistory = (TitleSeparator)rootView.findViewById(R.id.tsMyConsultationHistory);
        return rootView;
    }

    /**
     * The flag is set and the list redrawn before the request so a loading row shows while it
     * runs. The callback clears the flag and redraws whatever top searches the singleton then
     * holds, success or not.
     */
    private void downloadTop() {
        isDownloadingTopSearches = true;
        reloadTopSearches();
        SportApp.getInstance().downloadTopHorseSearches(new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean success) {
                isDownloadingTopSearches = false;
                reloadTopSearches();
            }
        });
    }

    @Override
    public void onAppear() {
        ((SportAppApplication)getActivity().getApplication()).trackScreenName(getActivity(), "Horses Screen");
        // Tracking happens on every appearance, but the download and `super.onAppear` run only on
        // the first.
        if (!isFirstAppear()) {
            return;
        }
        downloadTop();
        super.onAppear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume so both lists match the singleton's current data, for example
        // after returning from a profile.
        reloadMyConsultationHistory();
        reloadTopSearches();
    }

    /**
     * Picks what is shown. Outside search mode, the default lists. While a search is downloading,
     * a loading row. After a search with no results, the no-result text. With results, one
     * clickable row per horse. With null results, an empty list.
     */
    private void reloadView() {
        tvNoResult.setVisibility(View.GONE);
        if (isSearching) {
            llSearchResults.removeAllViews();
            llView.setVisibility(View.GONE);
            llSearchResults.setVisibility(View.VISIBLE);

            if (isSearchingDownloading) {
                View view = mLayoutInflater.inflate(R.layout.item_loading, null, false);
                llSearchResults.addView(view);
            } else {
                if (searchHorses != null) {
                    if (searchHorses.size() == 0) {
                        tvNoResult.setVisibility(View.VISIBLE);
                        llSearchResults.setVisibility(View.GONE);
                    } else {
                        for (final Horse horse : searchHorses) {
                            View view = getLayoutHorse(horse);
                            llSearchResults.addView(view);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    SportApp.getInstance().displayProfileHorse(horse, getActivity());
                                }
                            });
                        }
                    }
                }
            }
        } else {
            llView.setVisibility(View.VISIBLE);
            llSearchResults.setVisibility(View.GONE);
        }
    }

    private void reloadMyConsultationHistory() {
        // With no history only the title is hidden. The list is cleared and refilled only when
        // there is history.
        if (SportApp.getInstance().getConsultationHorsesHistory().size() == 0) {
            tsMyConsultationHistory.setVisibility(View.GONE);
        } else {
            tsMyConsultationHistory.setVisibility(View.VISIBLE);
            llMyConsultationHistory.removeAllViews();
            for (final Horse horse : SportApp.getInstance().getConsultationHorsesHistory()) {
                View view = getLayoutHorse(horse);
                llMyConsultationHistory.addView(view);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SportApp.getInstance().displayProfileHorse(horse, getActivity());
                    }
                });
            }
        }
    }

    /**
     * Always clears first, then shows a loading row while downloading. A null list leaves the area
     * empty and the title's visibility unchanged. An empty list hides the title.
     */
    private void reloadTopSearches() {
        llTopSearches.removeAllViews();
        if (isDownloadingTopSearches) {
            View view = mLayoutInflater.inflate(R.layout.item_loading, null, false);
            llTopSearches.addView(view);
            tsTopSearches.setVisibility(View.VISIBLE);
        } else {
            if (SportApp.getInstance().getTopHorseSearches() != null) {
                if (SportApp.getInstance().getTopHorseSearches().size() == 0) {
                    tsTopSearches.setVisibility(View.GONE);
                } else {
                    tsTopSearches.setVisibility(View.VISIBLE);
                    for (final Horse horse : SportApp.getInstance().getTopHorseSearches()) {
                        View view = getLayoutHorse(horse);
                        llTopSearches.addView(view);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SportApp.getInstance().displayProfileHorse(horse, getActivity());
                            }
                        });

                    }
                }
            }
        }
    }

    /**
     * Builds one horse row with photo, name, NOC code and flag. Callers attach the click that
     * opens the profile.
     */
    private View getLayoutHorse(Horse horse) {
        View view = mLayoutInflater.inflate(R.layout.item_athlete_horse, null, false);
        ImageView ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        ImageView ivNOC = (ImageView) view.findViewById(R.id.ivNOC);
        TextView tvNOC = (TextView) view.findViewById(R.id.tvNOC);

        tvName.setText(horse.getName());
        tvNOC.setText(horse.getCountryCodeNOC());

        horse.showPhoto(getActivity(), ivPhoto);
        SportApp.getInstance().setFlagImageIntoImageView(horse.getCountryCodeNOC(), ivNOC);
        return view;
    }

    @Override
    public void onSearchBarTextQueryChanged(final String text) {
        searchText = text;
        // Old results are dropped first, so no stale rows remain if `reloadView` runs before a new
        // search finishes.
        searchHorses = null;

        // Cancelling the pending search means only the last text typed within 500 ms is ever sent.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
            isSearchingDownloading = false;
        }

        // Null text leaves search mode and shows the default lists again.
        if (text == null) {
            isSearching = false;
            isSearchingDownloading = false;
            reloadView();
        } else {
            if (!isSearching) {
                isSearching = true;
                reloadView();
            }

            // Fewer than three characters keeps search mode but sends no request. For example,
            // "ab" shows an empty list, while "abc" sends a request 500 ms after typing stops.
            if (text.length() < 3) {
                isSearchingDownloading = false;
                reloadView();
            } else {
                // Delay the search so that it only starts once typing pauses
                final Timer timer = searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the `Timer`'s background thread. UI work reaches the main thread
                        // only through the post in `searchHorses`.
                        searchHorses(text);
                        // Cancelling the timer after the first run means the 10 s repeat period
                        // never fires, so the task runs exactly once and its thread ends. A newer
                        // timer set by a keystroke meanwhile is left in place.
                        timer.cancel();
                        if (searchTimer == timer) searchTimer = null;
                    }
                }, 500, 10000);
            }
        }
    }

    public void searchHorses(final String text) {
        // Set before posting so the posted `reloadView` shows the loading row.
        isSearchingDownloading = true;
        handlerTimer.post(runnableTimer);
        SportApp.getInstance().searchHorse(text, new SportApp.SearchListener() {
            @Override
            public void onFinish(boolean success, ArrayList<?> results) {
                // A reply for text that is no longer in the search bar is dropped.
                if (!text.equals(searchText)) return;
                // The listener's results are treated as a `Horse` list without a check.
                searchHorses = (ArrayList<Horse>)results;
                isSearchingDownloading = false;
                reloadView();
            }
        });

    }

    @Override
    public void onFilterDisciplinesChanged() {

    }
}
