/*
 * Switches between two modes: a default view showing top athlete searches and the consultation
 * history from SportApp, and a search mode listing athletes that match the search bar text. Top
 * searches are downloaded on first appearance, and a loading row is shown until the reply. Text of
 * three or more characters starts a 500 ms Timer; each keystroke cancels the pending one. The
 * timer task calls searchAthletes, which posts reloadView through handlerTimer and drops replies
 * to any text but the latest. Null text returns to the default view.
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

import org.velvolor.sportapp.classes.Athlete;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.MyFragment;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.views.TitleSeparator;

public class AthletesFragment extends MyFragment implements RootActivity.FilterListener {

	/**
	 * Set to the most recently created instance in onCreateView.
	 */
	public static AthletesFragment mContext;

	private LayoutInflater mLayoutInflater;

	private LinearLayout llView;
	private LinearLayout llSearchResults;

	private TextView tvNoResult;

	private LinearLayout llTopSearches;
	private LinearLayout llMyConsultationHistory;

	private TitleSeparator tsTopSearches;
	private TitleSeparator tsMyConsultationHistory;

	/**
	 * True while the search bar holds non-null text; reloadView uses it to choose search mode.
	 */
	private boolean isSearching;
	/**
	 * Latest accepted search reply; reloadView draws one row per athlete in it.
	 */
	private ArrayList<Athlete> searchAthletes;
	// The text of the latest search sent; a reply for any earlier one is dropped.
	private String searchText;
	/**
	 * True from the start of the top-searches download until its callback; reloadTopSearches shows
	 * a loading row meanwhile.
	 */
	private boolean isDownloadingTopSearches;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = this;

		isSearching = false;

		mLayoutInflater = inflater;

		View rootView = inflater.inflate(R.layout.activity_athletes_horses, null, false);

		llSearchResults = (LinearLayout) rootView.findViewById(R.id.llSearchResults);
		llView = (LinearLayout) rootView.findViewById(R.id.llView);

		tvNoResult = (TextView) rootView.findViewById(R.id.tvNoResult);
		tvNoResult.setVisibility(View.GONE);

		llView.setVisibility(View.VISIBLE);
		llSearchResults.setVisibility(View.GONE);

		llTopSearches = (LinearLayout) rootView.findViewById(R.id.llTopSearches);
		llMyConsultationHistory = (LinearLayout) rootView.findViewById(R.id.llMyConsultationHistory);

		tsTopSearches = (TitleSeparator) rootView.findViewById(R.id.tsTopSearches);
		tsTopSearches.setTitle(R.string.top_athlete_searches);

		tsMyConsultationHistory = (TitleSeparator) rootView.findViewById(R.id.tsMyConsultationHistory);

		return rootView;
	}

	private void downloadTop() {

		// The loading row is drawn before the request; the callback clears the flag and redraws
		// whether or not it succeeded.
		isDownloadingTopSearches = true;
		reloadTopSearches();

		SportApp.getInstance().downloadTopAthleteSearches(new HttpRequest.RequestResponse() {
			@Override
			public void onFinish(boolean success) {

				isDownloadingTopSearches = false;
				reloadTopSearches();
			};
		});
	}

	public void onAppear()
	{
		((SportAppApplication)getActivity().getApplication()).trackScreenName(getActivity(), "Athletes Screen");

		// The screen name is tracked on every appearance; the download runs only on the first.
		if (!isFirstAppear()) {
			return;
		};

		downloadTop();

		super.onAppear();
	}


	@Override
	public void onResume() {
		super.onResume();

		// Both lists are rebuilt from SportApp on each resume, so changes made to them elsewhere
		// show up.
		reloadMyConsultationHistory();
		reloadTopSearches();
	}

	private void reloadView() {

		tvNoResult.setVisibility(View.GONE);

		if (isSearching) {

			// Search mode clears the results area on every call, then shows a loading row, the
			// no-result text, or one row per athlete.
			llSearchResults.removeAllViews();

			llView.setVisibility(View.GONE);
			llSearchResults.setVisibility(View.VISIBLE);

			if (isSearchingDownloading) {
				View vLoading = mLayoutInflater.inflate(R.layout.item_loading, null, false);
				llSearchResults.addView(vLoading);
			} else {
				if (searchAthletes != null) {
					// An empty reply hides the results area and shows tvNoResult instead.
					if (searchAthletes.size() == 0) {
						tvNoResult.setVisibility(View.VISIBLE);
						llSearchResults.setVisibility(View.GONE);
						return;
					};

					for (final Athlete athlete : searchAthletes)
					{
						View view = getLayoutAthlete(athlete);
						llSearchResults.addView(view);
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v)
							{
								SportApp.getInstance().displayProfileAthlete(athlete, getActivity());
							}
						});
					}
					;
				};
			};

		} else {
			llView.setVisibility(View.VISIBLE);
			llSearchResults.setVisibility(View.GONE);
		};
	}

	private void reloadMyConsultationHistory() {

		// With an empty history, the method hides the title and returns before the rows are
		// rebuilt.
		if (SportApp.getInstance().getConsultationAthletesHistory().size()==0) {
			tsMyConsultationHistory.setVisibility(View.GONE);
			return;
		} else {
			tsMyConsultationHistory.setVisibility(View.VISIBLE);
		};

		llMyConsultationHistory.removeAllViews();

		for (final Athlete athlete : SportApp.getInstance().getConsultationAthletesHistory()) {
			View view = getLayoutAthlete(athlete);
			llMyConsultationHistory.addView(view);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					SportApp.getInstance().displayProfileAthlete(athlete, getActivity());
				}
			});
		}
		;
	}

	private void reloadTopSearches() {

		llTopSearches.removeAllViews();

		// Loading takes precedence. With a null list, the area stays empty and the title
		// visibility is left unchanged.
		if (isDownloadingTopSearches) {

			View vLoading = mLayoutInflater.inflate(R.layout.item_loading, null, false);
			llTopSearches.addView(vLoading);

			tsTopSearches.setVisibility(View.VISIBLE);

		} else if (SportApp.getInstance().getTopAthleteSearches() != null) {

			if (SportApp.getInstance().getTopAthleteSearches().size()==0) {
				tsTopSearches.setVisibility(View.GONE);
				return;
			} else {
				tsTopSearches.setVisibility(View.VISIBLE);
			};

			for (final Athlete athlete : SportApp.getInstance().getTopAthleteSearches()) {
				View view = getLayoutAthlete(athlete);
				llTopSearches.addView(view);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						SportApp.getInstance().displayProfileAthlete(athlete, getActivity());
					}
				});
			}
			;
		};
	}

	/**
	 * Builds one row with name, NOC code, photo and flag; each caller attaches a click listener
	 * that opens the profile.
	 */
	private View getLayoutAthlete(Athlete athlete) {
		View view = mLayoutInflater.inflate(R.layout.item_athlete_horse,
			null,
			false);

		ImageView ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
		TextView tvName = (TextView) view.findViewById(R.id.tvName);

		ImageView ivFlag = (ImageView) view.findViewById(R.id.ivNOC);
		TextView tvNOC = (TextView) view.findViewById(R.id.tvNOC);

		tvName.setText(athlete.getFullName());
		tvNOC.setText(athlete.getCountryCodeNOC());

		athlete.showPhoto(getActivity(), ivPhoto);
		SportApp.getInstance().setFlagImageIntoImageView(athlete.getCountryCodeNOC(), ivFlag);

		return view;
	};

	/**
	 * Pending debounce timer; each new text cancels it.
	 */
	private Timer searchTimer = null;
	/**
	 * Written by searchAthletes on the Timer's thread and by the search callback; reloadView reads
	 * it to show the loading row.
	 */
	private boolean isSearchingDownloading = false;

	/**
	 * Bound to the looper of the thread that constructs the fragment; searchAthletes posts the
	 * redraw through it because the timer task runs on the Timer's own thread.
	 */
	final Handler handlerTimer =new Handler();
	final Runnable runnableTimer = new Runnable() {

		@Override
		public void run() {
			reloadView();
		}
	};

	@Override
	public void onSearchBarTextQueryChanged(final String text) {

		if (searchTimer!=null) {
			// Cancelling clears the loading flag. A request already sent still gets its reply, but
			// the searchText check drops it if it is stale.
			searchTimer.cancel();
			searchTimer = null;
			isSearchingDownloading = false;
		};

		if ((text == null)) {
			isSearching = false;
			reloadView();
			return;
		};

		// The first non-null text switches to search mode before the length check, so the default
		// lists are hidden at once.
		if (!isSearching) {
			isSearching = true;
			reloadView();
		};

		// Below three characters no request is sent; the redraw shows whatever searchAthletes
		// still holds.
		if (text.length()<3) {
			reloadView();
			return;
		};

		// The local copy lets the task cancel its own timer and clear the field only if no newer
		// timer replaced it.
		final Timer timer = searchTimer = new Timer();
		// The 10000 ms period is never used, because the task cancels its Timer after its first
		// run. A newer Timer set by a keystroke meanwhile is left in place.
		searchTimer.schedule(new TimerTask() {

			public void run() {
				searchAthletes(text);
				timer.cancel();
				if (searchTimer == timer) searchTimer = null;
			}
		}, 500, 10000);
	}

	public void searchAthletes(final String text) {

		// Records the latest text before the request, so the callback can compare against it.
		searchText = text;
		isSearchingDownloading = true;
		handlerTimer.post(runnableTimer);

		SportApp.getInstance().searchAthlete(text, new SportApp.SearchListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onFinish(boolean success, ArrayList<?> list) {

				if (!text.equals(searchText)) return;

				// Results are stored even when success is false. A null list leaves the results area
				// empty without showing the no-result text.
				searchAthletes = (ArrayList<Athlete>) list;

				isSearchingDownloading = false;
				reloadView();
			};
		});
	}


	@Override
	public void onFilterDisciplinesChanged()
	{

	}
}
