/*
 * Builds the home screen: a news list, a swipeable pager of rankings, three social buttons and a
 * banner link. onCreateView starts the news and rankings downloads through SportApp and shows a
 * loading row in each section. Each download callback clears its isDownloading flag and redraws
 * its section from SportApp's cached data. reloadRankings rebuilds the whole pager each time it
 * runs, including on every onResume, and RankingsAdapter creates one RankingFragment per Ranking,
 * which fills a table of ranks. Each social button logs an analytics event and opens the service's
 * app when its package is installed, otherwise its web page.
 */
package org.velvolor.sportapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;

import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.News;
import org.velvolor.sportapp.classes.Rank;
import org.velvolor.sportapp.classes.Ranking;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.views.TitleSeparator;
import org.jsoup.Jsoup;

@SuppressWarnings("deprecation")
public class HomeFragment extends Fragment
{
	/**
	 * While a flag is true, the matching reload method draws a single loading row instead of data.
	 */
	boolean isDownloadingNews;
	boolean isDownloadingRankings;

	TitleSeparator tsNews;
	LinearLayout llNews;
	private LayoutInflater mLayoutInflater;
	RelativeLayout rlRankings;
    LinearLayout llBanner;

	/**
	 * Analytics category and action names shared by the social-button and ranking-page events.
	 */
	private final String GAICategory = "home_screen";
	private final String GAISMAction = "press_social_media";
	private final String GAIRankingAction = "show_ranking";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mLayoutInflater = inflater;
		View rootView = inflater.inflate(R.layout.activity_home, null, false);

		tsNews = (TitleSeparator) rootView.findViewById(R.id.tsNews);
		llNews = (LinearLayout) rootView.findViewById(R.id.llNews);
		rlRankings = (RelativeLayout) rootView.findViewById(R.id.rlRankings);
        llBanner = (LinearLayout) rootView.findViewById(R.id.bannerViewContainer);

		// NEWS
		isDownloadingNews = true;
		// The loading row is drawn before the request starts, so the news section is not blank
		// while the request runs.
		reloadNews();

		// When the download fails, the subtitle keeps its previous text, but the section still
		// redraws from whatever news SportApp holds.
		SportApp.getInstance().downloadNews(new HttpRequest.RequestResponse() {
			@Override
			public void onFinish(boolean success) {
				if (success)
					tsNews.setSubtitle(SportApp.formatDate(new Date()));

				isDownloadingNews = false;
				reloadNews();
			}
		});

		// RANKINGS
		isDownloadingRankings = true;
		reloadRankings();
		// The rankings section follows the same order as the news section: set the flag, draw the
		// loading row, then redraw when the callback clears the flag.
		SportApp.getInstance().downloadRankings(new HttpRequest.RequestResponse() {
			@Override
			public void onFinish(boolean success) {
				isDownloadingRankings = false;
				// Home may have been left (for a tab, or a notification's page) before they arrived.
				if (getActivity() != null)
					reloadRankings();
			}
		});


		ImageButton btFacebook = (ImageButton) rootView.findViewById(R.id.btFacebook);
		ImageButton btInstagram = (ImageButton) rootView.findViewById(R.id.btInstagram);
		ImageButton btTwitter = (ImageButton) rootView.findViewById(R.id.btTwitter);

		// All three buttons log an event with the shared category and action, using the service
		// name as the label, and then start the intent built by the matching helper below.
		btFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// GOOGLE ANALYTICS TRACKEVENT
				SportAppApplication application = (SportAppApplication) getActivity().getApplication();
				application.trackEvent(GAICategory, GAISMAction, "Facebook");

				String facebookID = "FACEBOOK_PAGE_ID";
				Intent facebookIntent = getOpenFacebookIntent(getActivity(), facebookID);
				startActivity(facebookIntent);
			}
		});

		btInstagram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// GOOGLE ANALYTICS TRACKEVENT
				SportAppApplication application = (SportAppApplication) getActivity().getApplication();
				application.trackEvent(GAICategory, GAISMAction, "Instagram");

				String instagramUserName = "sample_media";
				Intent instagramIntent = getOpenInstagramIntent(getActivity(), instagramUserName);
				startActivity(instagramIntent);
			}
		});

		btTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// GOOGLE ANALYTICS TRACKEVENT
				SportAppApplication application = (SportAppApplication) getActivity().getApplication();
				application.trackEvent(GAICategory, GAISMAction, "Twitter");

				String twitterUserID = "TWITTER_USER_ID";
				String twitterUserName = "sample_team";
				Intent twitterIntent = getOpenTwitterIntent(getActivity(), twitterUserID, twitterUserName);
				startActivity(twitterIntent);
			}
		});

        llBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FEICampusBannerClicked();
            }
        });



		return rootView;
	}

    /**
     * Logs the click with a null label and opens the campus web page with a view intent.
     * FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
     */
    void FEICampusBannerClicked() {
        SportAppApplication.getInstance().trackEvent("fei_campus_banner", "click", null);

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.campus-portal.example"));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(i);
    }

	/**
	 * getPackageInfo throws when the package is not installed, and the catch then falls back to
	 * the plain web profile URL. With the app installed, the "/_u/" form of the URL is sent
	 * directly to that package through setPackage.
	 */
	public static Intent getOpenInstagramIntent(Context context, String instagramUserName) {

		Intent intent;

		try {
			context.getPackageManager().getPackageInfo("com.instagram.android", 0);

			Uri uri = Uri.parse("http://instagram.com/_u/" + instagramUserName);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setPackage("com.instagram.android");

		} catch (Exception e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + instagramUserName));
		}

		return intent;
	}

	public static Intent getOpenFacebookIntent(Context context, String facebookID) {

		Intent intent;

		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + facebookID));
		} catch (Exception e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + facebookID));
		}

		return intent;
	}

	/**
	 * The installed app is opened by numeric user id, while the web fallback uses the user name,
	 * so both values are needed.
	 */
	public static Intent getOpenTwitterIntent(Context context, String userID, String userName) {

		Intent intent;

		try {
			context.getPackageManager().getPackageInfo("com.twitter.android", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + userID));
		} catch (Exception e) {
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://twitter.com/" + userName));
		}
		return intent;
	}

	/**
	 * Clears llNews and redraws it from scratch: a single loading row while isDownloadingNews is
	 * set, otherwise one inflated item per cached news entry. Because every call removes all views
	 * first, rows never pile up across reloads.
	 */
	private void reloadNews() {
		llNews.removeAllViews();

		LayoutInflater inflater = mLayoutInflater;

		if (isDownloadingNews) {
			View view = inflater.inflate(R.layout.item_loading, null, false);
			llNews.addView(view);
			return ;
		}

		final ArrayList<News> news = SportApp.getInstance().getFeiNews();

		for (final News aNews : news) {
			View view = inflater.inflate(R.layout.item_news, null, false);

			ImageView ivNews = (ImageView) view.findViewById(R.id.ivNews);
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			TextView tvBody = (TextView) view.findViewById(R.id.tvBody);

			tvTitle.setText(aNews.getTitle());
			// The body holds HTML, and Jsoup reduces it to its plain text for the preview.
			tvBody.setText(Jsoup.parse(aNews.getBody()).text());

			// Any exception while starting the image load is ignored, so the row is still added
			// without a thumbnail.
			try {
				Picasso.with(getActivity()).load(aNews.getThumbnailImageUrl()).into(ivNews);
			}
			catch (Exception ignored) {

			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), NewsDetailsActivity.class);
					// The index is looked up when the row is tapped, in SportApp's current list;
					// indexOf returns -1 if that entry is no longer in the list.
					intent.putExtra("indexNews", SportApp.getInstance().getFeiNews().indexOf(aNews));
					startActivity(intent);
				}
			});

			llNews.addView(view);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// Rankings are rebuilt on every resume as well as after their download finishes.
		SportAppApplication application = (SportAppApplication) getActivity().getApplication();
		application.trackScreenName(getActivity(), "Home Screen");

		reloadRankings();
	}

	/**
	 * Replaces the contents of rlRankings: a loading row while the download runs, otherwise a
	 * fixed-height container holding a new ViewPager. The screen gets dot indicators only when
	 * there are two or more rankings. The first page's analytics event is sent directly, because
	 * showing page 0 does not trigger onPageSelected.
	 */
	private void reloadRankings() {
		// The old pager's adapter drops its page fragments before the pager goes.
		ViewPager oldPager = (ViewPager) rlRankings.findViewById(R.id.vpRankings);
		if (oldPager != null) oldPager.setAdapter(null);
		rlRankings.removeAllViews();

		if (isDownloadingRankings) {
			LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_loading, null, false);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			rlRankings.addView(layout);
			return;
		}

        // llDummy gives the pager a fixed height of 110dp and carries the id ciEvents, so the
        // indicator can be placed below it.
        LinearLayout llDummy = new LinearLayout(getActivity());
		llDummy.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SportApp.dipToPx(110, getActivity())));
		llDummy.setId(R.id.ciEvents);
		rlRankings.addView(llDummy);

		final ViewPager vpRankings = new ViewPager(getActivity());
		vpRankings.setId(R.id.vpRankings);
		vpRankings.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		llDummy.addView(vpRankings);

		// The child fragment manager makes the page fragments belong to this fragment, not to the
		// activity.
		final RankingsAdapter adapter = new RankingsAdapter(getChildFragmentManager(), SportApp.getInstance().getRankings());
		vpRankings.setAdapter(adapter);

		ViewPager.OnPageChangeListener listener;
		listener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {}
			@Override
			public void onPageScrollStateChanged(int i) {}

			@Override
			public void onPageSelected(int i) {
				// GOOGLE ANALYTICS TRACKEVENT
				Ranking ranking = SportApp.getInstance().getRankings().get(i);
				SportAppApplication application = (SportAppApplication) getActivity().getApplication();
				application.trackEvent(GAICategory, GAIRankingAction, ranking.getCode());
			}
		};

		// CirclePageIndicator takes over the pager's page-change callback once setViewPager is
		// called, so with dots the listener must be registered on the indicator; without them it
		// goes on the pager itself.
		if (adapter.getCount() >= 2) {
			CirclePageIndicator indicator = new CirclePageIndicator(getActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.BELOW, llDummy.getId());
            indicator.setLayoutParams(params);
            rlRankings.addView(indicator);
			indicator.setViewPager(vpRankings);
			indicator.setRadius(5);
            indicator.setFillColor(getResources().getColor(R.color.purple_fei));

			indicator.setStrokeColor(getResources().getColor(R.color.gray));
			indicator.setOnPageChangeListener(listener);
		} else {
			vpRankings.setOnPageChangeListener(listener);
		}

		// GOOGLE ANALYTICS TRACKEVENT
		if (adapter.getCount() > 0)
			listener.onPageSelected(0);
	}

	private class RankingsAdapter extends FragmentStatePagerAdapter {

		private ArrayList<Ranking> mList;

		public RankingsAdapter(FragmentManager fragmentManager, ArrayList<Ranking> listRankings) {
			super(fragmentManager);
			mList = listRankings;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Fragment getItem(int arg) {
			// The ranking is handed over through a setter and not through fragment arguments. A
			// page fragment rebuilt from saved state therefore has mRanking null, and onCreateView
			// then returns the bare layout.
			RankingFragment fragment = new RankingFragment();
			fragment.setRanking(mList.get(arg));
			return fragment;
		}
	}

	public static class RankingFragment extends Fragment {

		private Ranking mRanking;

		public void setRanking(Ranking ranking) {
			mRanking = ranking;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.item_ranking, container, false);

			if (mRanking == null) {
				return view;
			}

			TextView tvName = (TextView) view.findViewById(R.id.tvRanking);
			tvName.setText(mRanking.getLabel());

			ImageView ivLogo = (ImageView) view.findViewById(R.id.ivLogo);

			if (mRanking.getLogoName() == null) {
				ivLogo.setVisibility(View.GONE);
			} else {
				// logoName is used as a drawable resource name. getIdentifier returns 0 when no
				// such drawable exists, and the logo is then hidden.
				int logoResID = getResources().getIdentifier(mRanking.getLogoName(), "drawable", getActivity().getPackageName());
				if (logoResID == 0) {
					ivLogo.setVisibility(View.GONE);
				} else {
					ivLogo.setVisibility(View.VISIBLE);
					ivLogo.setImageResource(logoResID);
				}
			}

			ImageView ivDiscipline = (ImageView) view.findViewById(R.id.ivDiscipline);
			ivDiscipline.setImageResource(SportApp.disciplineDrawable(getActivity(), mRanking.getDiscipline(), true));

			TableLayout llRanks = (TableLayout) view.findViewById(R.id.llRanks);
			setRanks(mRanking.getRanks(), llRanks);

			return view;
		}

		/**
		 * Adds one TableRow per Rank: the position followed by a dot, then the name with its NOC
		 * code in parentheses, then the points and a "pts" label, both aligned right. Every cell
		 * is single-line and cut with an ellipsis at the end. Example: a rank with position 3 and
		 * 250 total points reads "3.", then the name, then "250" and "pts".
		 */
		private void setRanks(ArrayList<Rank> ranks, LinearLayout llParent) {
			for (Rank rank : ranks) {
				TableRow tableRow = new TableRow(getActivity());

				TextView tvPosition = new TextView(getActivity());
				TableRow.LayoutParams positionParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				positionParams.setMargins(0, 0, 2, 0);
				tvPosition.setId(R.id.tvRankPosition);
				tvPosition.setLayoutParams(positionParams);
				tvPosition.setText(String.valueOf(rank.getPosition()) + ".");
				tvPosition.setSingleLine(true);
				tvPosition.setEllipsize(TextUtils.TruncateAt.END);
				tableRow.addView(tvPosition);

				TextView tvName = new TextView(getActivity());
				TableRow.LayoutParams nameParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				nameParams.setMargins(0, 0, 2, 0);
				// With weight 1, the name column takes all the width left over after the position
				// and points columns, so long names are the ones cut by the ellipsis.
				nameParams.weight = 1;
				tvName.setLayoutParams(nameParams);
				tvName.setText(rank.getPerson().getLabelName() + " (" + rank.getPerson().getCountryCodeNOC() + ")");
				tvName.setSingleLine(true);
				tvName.setEllipsize(TextUtils.TruncateAt.END);
				tableRow.addView(tvName);

				TextView tvPoints = new TextView(getActivity());
				TableRow.LayoutParams pointsParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				pointsParams.setMargins(0, 0, 2, 0);
				tvPoints.setLayoutParams(pointsParams);
				tvPoints.setId(R.id.tvRankPts);
				tvPoints.setText(String.valueOf(rank.getTotalPoints()));
				tvPoints.setSingleLine(true);
				tvPoints.setEllipsize(TextUtils.TruncateAt.END);
				tvPoints.setGravity(Gravity.RIGHT);
				tableRow.addView(tvPoints);

				TextView tvPointsLabel = new TextView(getActivity());
				tvPointsLabel.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT));
				tvPointsLabel.setId(R.id.tvRankLatPts);
				tvPointsLabel.setText("pts");
				tvPointsLabel.setSingleLine(true);
				tvPointsLabel.setEllipsize(TextUtils.TruncateAt.END);
				tvPointsLabel.setGravity(Gravity.RIGHT);
				tableRow.addView(tvPointsLabel);

				llParent.addView(tableRow);
			}
		}
	}
}
