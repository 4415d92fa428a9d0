/*
 * Shows a profile as a ViewPager of pages chosen from the roles of the shared User, with a spinner
 * above it that lists the same titles. MeAdapter's constructor numbers the visible pages into the
 * TAB_INDEX fields, where -1 means the page is absent. The adapter, the isShowing checks and
 * search forwarding all compare those indexes with the pager's current item. onAppear builds the
 * views lazily through reloadView; for a user with none of the roles it first requests entries and
 * shows a no-result text when no invitations are visible. onStatusChanged(false), also run from
 * onDestroy, tears down the views and resets the indexes so the next reloadView rebuilds them.
 */
package org.velvolor.sportapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.MyFragment;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;

/**
 * This class allows to display the different sections of a person profile: 
 * CED, results performed, the events in which the person has official functions, and the history.
 * These data are separated in different fragments, with a spinner header to chose the current page 
 */
public class MeFragment extends MyFragment implements RootActivity.FilterListener,RootActivity.SearchBarListListener,User.UserListener{

	/**
	 * Static handle to the current instance, set in onActivityCreated so other code can reach this
	 * fragment.
	 */
	public static MeFragment mContext;
	
	private LayoutInflater mInflater;
	private RelativeLayout layout;
	private TextView mTvNoResult;
	private ViewPager mViewPager;
	private EntriesFragment mEntriesFragment;
	private AthleteResultsFragment mAthleteResultsFragment;
	private MyEventsFragment mMyEventsFragment;
	private MyHistoryFragment mMyHistoryFragment;
	private ECSFormsFragment mECSFormsFragment;
	private EVWeeksFragment mEVWeeksFragment;
	private MeAdapter meAdapter;
	private TeamReportsFragment mTeamReportsFragment;
	private Spinner spMe;
	/**
	 * Each TAB_INDEX field holds a page position, or -1 when the page is not shown. The MeAdapter
	 * constructor assigns them and onStatusChanged resets them.
	 */
	private int TAB_INDEX_ENTRIES = -1;
	private int TAB_INDEX_RESULTS = -1;
	private int TAB_INDEX_MY_EVENTS = -1;
	private int TAB_INDEX_MY_HISTORY = -1;
	private int TAB_INDEX_ENTRIES_VISIBILITY = -1;
	private int TAB_INDEX_ECS_FORMS = -1;
	private int TAB_INDEX_TEAM_REPORTS = -1;
	/**
	 * Runs at the end of onDestroy, after the user listener is removed and the views are torn
	 * down.
	 */
	private Runnable onDestroyListener;

	/**
	 * Method allowing to retrieve the contextual view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		layout = new RelativeLayout(getActivity());
		layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		return layout;
	}

	/**
	 * Registers this fragment as listener of the user status
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeUserListener in onDestroy, so status changes reach this fragment only
		// while it exists.
		User.getInstance().addUserListener(this);
	}
	
	/**
	 * Method to be launched when the profile of a user is released
	 */
	@Override
	public void onDestroy() {
		User.getInstance().removeUserListener(this);
		// Reuses the logout teardown to drop the pager, the spinner and the page indexes on
		// destroy.
		onStatusChanged(false);
		if(onDestroyListener != null)
			onDestroyListener.run();
		super.onDestroy();
	}
	
	/**
	 * Keeps a static reference to this fragment
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = this;
	}

	private boolean canShowMyAssignments(){
		// One flag controls both the my-events and the my-history pages, which the adapter adds as
		// a pair.
		return User.getInstance().isOfficial() || User.getInstance().isOCMember();
	}
	
	private boolean canShowEntryViewer(){
		return User.getInstance().canShowEntryViewer();
	}
	
	
	/**
	 * Method that is used when the fragment is displayed to the user
	 */
	@Override
	public void onAppear() {
		// True only when the user has none of the roles that give a page; invitations must then be
		// fetched to know whether an entries page exists.
		if(!User.getInstance().isAthlete() 
				&& !canShowMyAssignments()
				&& !User.getInstance().canShowTeamReports()
				&& !canShowEntryViewer() && !User.getInstance().isAccountExecutive()){
			User.getInstance().requestEntries(new HttpRequest.RequestResponse() {
				
				@Override
				public void onFinish(boolean success) {
					// With no visible invitations the pager and spinner are removed if present,
					// and any old no-result text is replaced by a fresh one.
					if(User.getInstance().getInvitationsReceivedVisibles().size() == 0){
						if(mViewPager != null){
							mViewPager.removeAllViews();
							layout.removeView(mViewPager);
							mViewPager = null;
							meAdapter = null;
							layout.removeView(spMe);
							spMe = null;
						}
						if(mTvNoResult != null){
							layout.removeView(mTvNoResult);
							mTvNoResult = null;
						}
						mTvNoResult = (TextView)mInflater.inflate(R.layout.tv_noresult, null,false);
						layout.addView(mTvNoResult);
						mTvNoResult.setText(R.string.no_athlete_view);
					}else{
						// Here the adapter constructor finds count 0 with invitations present, so
						// entries becomes the single page at index 0.
						reloadView();
					}
				}
			}, false);
		}else{
			reloadView();
			// When the pager already exists reloadView triggers no page, so on later appearances
			// the current page is told here that it appears again.
			if(!isFirstAppear() && meAdapter != null)
				meAdapter.triggerSelectedItem(mViewPager.getCurrentItem());
			super.onAppear();
		}
	}
	
	private void reloadView(){
		// Views are built only once; later calls only remove a no-result text.
		if(mViewPager == null){
		    // The adapter constructor assigns every TAB_INDEX, so it must run before any index
		    // below is read.
		    meAdapter = new MeAdapter(getChildFragmentManager());
		    mViewPager = new ViewPager(getActivity());
		    // A fragment pager adapter needs the container to have a view id to attach its pages.
		    mViewPager.setId(R.id.vpMe);
		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
			mViewPager.setLayoutParams(params);
			mViewPager.setAdapter(meAdapter);
			// The adapter yields at most seven pages (1 viewer, 2 athlete, 2 assignments, 1 forms,
			// 1 reports), so a limit of 10 keeps every created page alive.
			mViewPager.setOffscreenPageLimit(10);
			mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
				@Override
				public void onPageSelected(int position) {
					// Swiping keeps three things in step: the options menu is rebuilt, the new
					// page is told it appears, and the spinner follows.
					RootActivity.mContext.invalidateOptionsMenu();
					meAdapter.triggerSelectedItem(position);
					if(spMe != null){
						//Scroll the spinner to the current position
						spMe.setSelection(position);
					}
				}
			});
			
			if(meAdapter.getCount() >= 1){
				// The spinner is added whenever there is at least one page; choosing an item moves
				// the pager, which then calls onPageSelected.
				spMe = (Spinner)LayoutInflater.from(getActivity()).inflate(R.layout.spinner_me, null,false);
				RelativeLayout.LayoutParams paramsSpinnerMe = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				spMe.setLayoutParams(paramsSpinnerMe);
				MeDropDownAdapter adapter = new MeDropDownAdapter(getActivity(), android.R.layout.simple_list_item_1);
				spMe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						mViewPager.setCurrentItem(position);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
				// Titles are added in position order, so spinner position i matches pager page i.
				adapter.addAll(meAdapter.getPagesTitle());
				spMe.setAdapter(adapter);
				// Places the pager below the spinner in the RelativeLayout.
				params.addRule(RelativeLayout.BELOW,spMe.getId());
				layout.addView(spMe);
			}
			layout.addView(mViewPager);
			// Sets the starting page. For example, an athlete who is also an official and can see
			// the entry viewer gets viewer 0, entries 1, results 2, events 3 and history 4, and
			// starts on 1. Other users start on 0.
			if(User.getInstance().isAthlete()){
				mViewPager.setCurrentItem(TAB_INDEX_ENTRIES);
			}else if(canShowMyAssignments()){
				mViewPager.setCurrentItem(TAB_INDEX_MY_EVENTS);
			}
			// The starting page is told it appears explicitly, whichever page was chosen above.
			meAdapter.triggerSelectedItem(mViewPager.getCurrentItem());
		}
		// When a no-result text is on screen, it and the spinner are removed from the layout.
		if(mTvNoResult != null){
			layout.removeView(mTvNoResult);
			mTvNoResult = null;
			if(spMe != null){
				layout.removeView(spMe);
				spMe = null;
			}
		}
	}

	/**
	 * Pager adapter holding the pages of the profile
	 */
	private class MeAdapter extends FragmentStatePagerAdapter{
		
		/**
		 * Number of pages, fixed when the adapter is built.
		 */
		private int count;
		public MeAdapter(FragmentManager fm) {
			super(fm);
			boolean isAthlete = User.getInstance().isAthlete();
			// The order of the checks below sets the page order: entry viewer, athlete entries and
			// results, assignment events and history, forms, team reports.
			count = 0;
			// Assign an index to each page the user can see
			if(canShowEntryViewer()){
				TAB_INDEX_ENTRIES_VISIBILITY = count++;
			}
			if(isAthlete){
				TAB_INDEX_ENTRIES = count++;
				TAB_INDEX_RESULTS = count++;
			}
			if(canShowMyAssignments()){
				TAB_INDEX_MY_EVENTS = count++;
				TAB_INDEX_MY_HISTORY = count++;
			}
			if(User.getInstance().isAccountExecutive()){
				TAB_INDEX_ECS_FORMS = count++;
			}
			if(User.getInstance().canShowTeamReports()){
				TAB_INDEX_TEAM_REPORTS = count++;
			}
			// Fallback: a user with no roles but, say, two visible invitations gets a single
			// entries page at index 0.
			if(count == 0 && User.getInstance().getInvitationsReceivedVisibles().size() > 0){
				TAB_INDEX_ENTRIES = count++;
			}
		}
		
		public void triggerSelectedItem(int index){
			// Each index is tested against the TAB_INDEX fields in turn. Absent pages hold -1 and
			// never match, and an index that matches nothing does nothing.
			if(index == TAB_INDEX_ENTRIES){
				getEntriesFragment().onAppear();
			}else if(index == TAB_INDEX_RESULTS){
				getAthleteResultsFragment().onAppear();
			}else if(index == TAB_INDEX_MY_EVENTS){
				getMyEventsFragment().onAppear();
			}else if(index == TAB_INDEX_MY_HISTORY){
				getMyHistoryFragment().onAppear();
			}else if(index == TAB_INDEX_ENTRIES_VISIBILITY){
				getEntriesVisibilityFragment().onAppear();
			}else if(index == TAB_INDEX_TEAM_REPORTS){
				getTeamReportsFragment().onAppear();
			}else if(index == TAB_INDEX_ECS_FORMS){
				getECSFormsFragment().onAppear();
			}
		}
		
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int index) {
			// Returns the same cached fragment instances that triggerSelectedItem notifies; an
			// unmatched index yields a blank Fragment.
			if(index == TAB_INDEX_ENTRIES){
				return getEntriesFragment();
			}else if(index == TAB_INDEX_RESULTS){
				return getAthleteResultsFragment();
			}else if(index == TAB_INDEX_MY_EVENTS){
				return getMyEventsFragment();
			}else if(index == TAB_INDEX_MY_HISTORY){
				return getMyHistoryFragment();
			}else if(index == TAB_INDEX_ENTRIES_VISIBILITY){
				return getEntriesVisibilityFragment();
			}else if(index == TAB_INDEX_TEAM_REPORTS){
				return getTeamReportsFragment();
			}else if(index == TAB_INDEX_ECS_FORMS){
				return getECSFormsFragment();
			}
			return new Fragment();
		}
		
		public EntriesFragment getEntriesFragment(){
			// The page fragments are cached in MeFragment's fields rather than in the adapter, so
			// they survive when the adapter is rebuilt after a logout.
			if(mEntriesFragment == null){
				mEntriesFragment = new EntriesFragment();
			}
			return mEntriesFragment;
		}
		
		public AthleteResultsFragment getAthleteResultsFragment(){
			if(mAthleteResultsFragment == null){
				mAthleteResultsFragment = new AthleteResultsFragment();
			}
			return mAthleteResultsFragment;
		}
		
		public MyEventsFragment getMyEventsFragment(){
			if(mMyEventsFragment == null){
				mMyEventsFragment = new MyEventsFragment();
			}
			return mMyEventsFragment;
		}
		
		public MyHistoryFragment getMyHistoryFragment(){
			if(mMyHistoryFragment == null){
				mMyHistoryFragment = new MyHistoryFragment();
			}
			return mMyHistoryFragment;
		}
		
		public EVWeeksFragment getEntriesVisibilityFragment(){
			if(mEVWeeksFragment == null){
				mEVWeeksFragment = new EVWeeksFragment();
			}
			return mEVWeeksFragment;
		}
		
		public TeamReportsFragment getTeamReportsFragment(){
			if(mTeamReportsFragment == null){
				mTeamReportsFragment = new TeamReportsFragment();
			}
			return mTeamReportsFragment;
		}
		
		public ECSFormsFragment getECSFormsFragment(){
			if(mECSFormsFragment == null){
				mECSFormsFragment = new ECSFormsFragment();
			}
			return mECSFormsFragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			int resIdTitle;
			// Title of each page
			if(position == TAB_INDEX_ENTRIES){
				// The entries title depends on invitations: with none visible it reads as the
				// user's own entries, otherwise as entries in general.
				resIdTitle = User.getInstance().getInvitationsReceivedVisibles().size() == 0 ? R.string.title_my_entries : R.string.title_entries;	
			}else if(position == TAB_INDEX_RESULTS){
				resIdTitle = R.string.title_my_results;
			}else if(position == TAB_INDEX_MY_EVENTS){
				resIdTitle = R.string.title_my_events;
			}else if(position == TAB_INDEX_MY_HISTORY){
				resIdTitle = R.string.title_my_history;
			}else if(position == TAB_INDEX_ENTRIES_VISIBILITY){
				resIdTitle = R.string.title_entry_viewer;
			}else if(position == TAB_INDEX_TEAM_REPORTS){
				resIdTitle = R.string.my_reports;
			}else if(position == TAB_INDEX_ECS_FORMS){
				resIdTitle = R.string.ecs_forms;
			}else{
				// Positions that match no page get an empty title.
				return "";
			}
			return getString(resIdTitle);
		}
		
		public ArrayList<String> getPagesTitle(){
			ArrayList<String> pagesTitle = new ArrayList<String>();
			// Used to fill the spinner, one title per page in position order.
			for(int i = 0;i<getCount();i++){
				pagesTitle.add(getPageTitle(i).toString());
			}
			return pagesTitle;
		}
		
	}

	/**
	 * The filter callbacks do nothing here, and the country getters return null, because this
	 * screen keeps no country or discipline filter.
	 */
	@Override
	public void clearFilters() {}

	@Override
	public ArrayList<Country> getCountries() {
		return null;
	}

	@Override
	public Country getFilterCountry() {
		return null;
	}

	public boolean isSearchBarList() {
		return false;
	}

	/**
	 * Forwards the search bar text to the page currently displayed
	 */
	@Override
	public void onSearchBarTextQueryChanged(String text) {
		// Text for a page that canSearch rejects is dropped.
		if(canSearch() == false)
			return;
		// The text goes to the page's static instance, and only if that instance is set.
		if(isShowingMyEntries() && EntriesFragment.mContext != null){
			EntriesFragment.mContext.onSearchBarTextQueryChanged(text);
		}else if(isShowingMyResults() && AthleteResultsFragment.mContext != null){
			AthleteResultsFragment.mContext.onSearchBarTextQueryChanged(text);
		}else if(isShowingMyEvents() && MyEventsFragment.mContext != null){
			MyEventsFragment.mContext.onSearchBarTextQueryChanged(text);
		}else if(isShowingMyHistory() && MyHistoryFragment.mContext != null){
			MyHistoryFragment.mContext.onSearchBarTextQueryChanged(text);
		}
	}

	@Override
	public void setSearchText(String text, boolean submit) {}

	@Override
	public void onFilterDisciplinesChanged() {}

	@Override
	public void setFilterCountry(Country countrySelected) {}
	
	/**
	 * Tells whether the page currently displayed can be searched
	 * 
	 * @return true if a search is possible
	 */
	public boolean canSearch(){
		// Requires a logged-in user. The entries page is searchable only when no invitations are
		// visible; results, events and history always are; the viewer, forms and reports pages
		// never are.
		return User.getInstance().isLogged() && ((User.getInstance().getInvitationsReceivedVisibles().size() == 0 && isShowingMyEntries()) || isShowingMyResults() || isShowingMyEvents() || isShowingMyHistory());
	}
	
	/**
	 * Tells whether the entries page is currently displayed
	 * 
	 * @return true if the entries page is displayed
	 */
	public boolean isShowingMyEntries(){
		// False when no pager exists; a page index of -1 never equals the current item, so an
		// absent page is never reported as showing.
		return mViewPager != null && mViewPager.getCurrentItem() == TAB_INDEX_ENTRIES;
	}
	
	/**
	 * Tells whether the results page is currently displayed
	 * 
	 * @return true if the results page is displayed
	 */
	public boolean isShowingMyResults(){
		return mViewPager != null && mViewPager.getCurrentItem() == TAB_INDEX_RESULTS;
	}
	

	/**
	 * Tells whether the page of the events assigned to the user is currently displayed
	 * 
	 * @return true if the events page is displayed
	 */
	public boolean isShowingMyEvents(){
		return mViewPager != null && mViewPager.getCurrentItem() == TAB_INDEX_MY_EVENTS;
	}
	
	/**
	 * Tells whether the history page is currently displayed
	 * 
	 * @return true if the history page is displayed
	 */
	public boolean isShowingMyHistory(){
		return mViewPager != null && mViewPager.getCurrentItem() == TAB_INDEX_MY_HISTORY;
	}
	
	/**
	 * Tells whether the entry viewer page is currently displayed
	 * 
	 * @return true if the entry viewer page is displayed
	 */
	public boolean isShowingEntryViewer(){
		return mViewPager != null && mViewPager.getCurrentItem() == TAB_INDEX_ENTRIES_VISIBILITY;
	}
	
	/**
	 * Tells whether the ECS forms page is currently displayed
	 * 
	 * @return true if the ECS forms page is displayed
	 */
	public boolean isShowingECSForms(){
		return mViewPager != null && mViewPager.getCurrentItem() == TAB_INDEX_ECS_FORMS;
	}
	
	/**
	 * Tells whether the team reports page is currently displayed
	 * 
	 * @return true if the team reports page is displayed
	 */
	public boolean isShowingTeamReports(){
		return mViewPager != null && mViewPager.getCurrentItem() == TAB_INDEX_TEAM_REPORTS;
	}

	/**
	 * Method for detecting a change of status; when the user is no longer connected
	 * the display and the page indexes are reset
	 */
	@Override
	public void onStatusChanged(boolean connected) {
		// Only a disconnect acts here; after a reconnect the pager is rebuilt on the next onAppear
		// through reloadView.
		if(!connected){
			if(mViewPager != null){
				layout.removeView(mViewPager);
				mViewPager = null;
				meAdapter = null;
				layout.removeView(spMe);
				spMe = null;
			}
			// Resetting to -1 stops indexes from a previous user's page layout from matching pages
			// of the next one.
			TAB_INDEX_ENTRIES = -1;
			TAB_INDEX_RESULTS = -1;
			TAB_INDEX_MY_EVENTS = -1;
			TAB_INDEX_MY_HISTORY = -1;
			TAB_INDEX_ENTRIES_VISIBILITY = -1;
			TAB_INDEX_ECS_FORMS = -1;
			TAB_INDEX_TEAM_REPORTS = -1;
		}
	}

	/**
	 * Adapter for a dropdown if needed
	 */
	public class MeDropDownAdapter extends ArrayAdapter<String>{
		private LayoutInflater mInflater;
		
		public MeDropDownAdapter(Context context, int textViewResourceId){
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			// The closed spinner always uses the selected text colour and gets a down-arrow icon.
			return getCustomView(false, position, parent);
		}
		
		@Override
		public View getDropDownView(int position, View convertView,ViewGroup parent) {
			return getCustomView(true, position, parent);
		}
		
		public View getCustomView(boolean dropDown,int position, ViewGroup parent) {
			LinearLayout view= (LinearLayout) mInflater.inflate(R.layout.item_spinner_ev_ranking, parent, false);
			TextView tvTitle = (TextView)view.findViewById(R.id.tv);
			tvTitle.setText(getItem(position));
			// In the open list, only the row matching the pager's current page is coloured as
			// selected.
			if(!dropDown || position == mViewPager.getCurrentItem()){
				tvTitle.setTextColor(getResources().getColor(R.color.dropdown_textColorSelected));
			}else{
				tvTitle.setTextColor(getResources().getColor(R.color.dropdown_textColor));
			}
			if(!dropDown){
				ImageView ivArrowIndicator = new ImageView(getContext());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				ivArrowIndicator.setLayoutParams(params);
				// The arrow's 10 dp left margin is converted to pixels for the current screen
				// density.
				params.setMargins(SportApp.dipToPx(10, getContext()), 0, 0, 0);
				ivArrowIndicator.setImageResource(R.drawable.arrow_down_p);
				view.addView(ivArrowIndicator);
			}
			return view;
		}
	}

	/**
	 * Set the destroy listener
	 * 
	 * @param onDestroyListener the listener runner
	 */
	public void setOnDestroyListener(Runnable onDestroyListener) {
		// Replaces any previous listener; the runnable is called once, from onDestroy.
		this.onDestroyListener = onDestroyListener;
	}


}
