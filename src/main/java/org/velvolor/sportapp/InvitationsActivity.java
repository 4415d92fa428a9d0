/*
 * Shows the current user's invitations in three sections: a send area with a person search, the
 * invitations sent, and the access entries received. These are reloaded from the User singleton on
 * every resume and on pull-to-refresh. reloadView shows a blocking progress dialog unless a
 * pull-to-refresh is running, then has requestInvitations fetch the received and sent lists. Once
 * both have answered, it rebuilds the sections and the empty-state text. For users who may send
 * invitations, typing in the search box is debounced by a Timer, and searchPersons posts server
 * results to the autocomplete adapter through a Handler. Picking a person or a sent row stores the
 * public selectedInvitation and then opens InvitationDetailsActivity.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.velvolor.sportapp.classes.AccessEntries;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.Invitation;
import org.velvolor.sportapp.classes.Person;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class InvitationsActivity extends Activity implements OnRefreshListener {
	/**
	 * Static reference to the most recently created instance, set in onCreate and used as the
	 * Context for the search adapter, intents and dip conversion.
	 */
	public static InvitationsActivity    mContext                        = null;
	
	/**
	 * The invitation chosen just before InvitationDetailsActivity is opened, set from a search
	 * result or a sent row and cleared on every resume.
	 */
	public Invitation                    selectedInvitation              = null;
	
	/**
	 * Dialog shown by the most recent non-pull load.
	 */
	private ProgressDialog               progressDialog                  = null;
	
	private PullToRefreshLayout          mPullToRefreshLayout            = null;
	
	/**
	 * Only created when the user can send invitations, otherwise it stays null, which is why
	 * onResume checks it.
	 */
	private AutoCompleteTextView         actvSearch                      = null;
	private AutoCompletePersonAdapter    searchAdapter                   = null;
	/**
	 * The search request in flight; a newer search aborts it, and success or failure sets it back
	 * to null.
	 */
	private HttpRequest                  httpRequestSearch               = null;
	/**
	 * Pending debounce timer, replaced on each qualifying keystroke.
	 */
	private Timer                        searchTimer                     = null;
	/**
	 * Created with the activity on the main thread, so runnables posted from timer or response
	 * callbacks touch the adapter on the UI thread.
	 */
	final Handler                        handlerTimer                    = new Handler();
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Passes false as the refresh flag, while a pull gesture passes true; onResume follows
		// onCreate, so the pull layout used inside is already set.
		reloadView( false );
		// clear search input text
		if ( actvSearch != null ) actvSearch.setText( "" );
		
		// Drops the previous selection so a stale invitation is not carried into the next details
		// screen.
		selectedInvitation = null;
		
		SportAppApplication application = (SportAppApplication)getApplication();
		
		// Analytics
		application.trackScreenName( this, "Invitations Screen" );
		application.trackUserID( User.getInstance().getFeiIdAsString() );
	}
	
	@Override
	protected void onDestroy() {
		// A load still running must not leak its dialog's window with this activity.
		if ( progressDialog != null ) progressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Must be set before the adapter and the click listeners below use it.
		mContext = this;
		
		setContentView( R.layout.activity_invitations );
		
		// pull to refresh
		mPullToRefreshLayout = (PullToRefreshLayout)findViewById( R.id.ptrLayoutInvitations );
		// A pull gesture on the layout calls onRefreshStarted on this activity.
		ActionBarPullToRefresh.from(this)
			.listener(this)
			.setup( mPullToRefreshLayout );
		
		ActionBar actionBar = getActionBar();
		if ( actionBar != null ) {
			actionBar.setDisplayHomeAsUpEnabled( true );
			actionBar.setTitle( R.string.invitations );
		}
		
		// autocomplete for search
		if ( User.getInstance().canSendInvitations() ) { // if user can send invitations
			// simple_list_item_2 provides the text1 and text2 views that getView fills.
			searchAdapter = new AutoCompletePersonAdapter( mContext, android.R.layout.simple_list_item_2 );
			
			actvSearch = (AutoCompleteTextView)findViewById( R.id.actvSearch );
			
			actvSearch.setAdapter( searchAdapter );
		
			// input was changed
			actvSearch.addTextChangedListener( new TextWatcher() {
				@Override
				public void afterTextChanged( Editable s ) { }
	
				@Override
				public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }
		
				@Override
				public void onTextChanged( final CharSequence s, int start, int before, int count ) {
					// dont search again if user selected autocomplete option by click
					if ( actvSearch.isPerformingCompletion() ) return;
			
					// cancel previously scheduled search
					if (searchTimer != null) {
						// The pending search is cancelled before the length check, so deleting
						// back below three characters also drops it.
						searchTimer.cancel();
						searchTimer = null;
					}
			
					// For example "ab" stops here with nothing scheduled, while "abc" schedules a
					// search 500 ms later.
					if ( s.toString().length() < 3 ) return; // search only if 3 or more chars
			
					// wait abit with HTTP request in background (search on server)
					final Timer timer = searchTimer = new Timer();
					// The task runs once after 500 ms; it cancels its timer on its first run, so
					// the 10 s repeat period never takes effect. A newer timer set by a keystroke
					// meanwhile is left in place.
					searchTimer.schedule(
						new TimerTask() {
							@Override
							public void run() {
								// Runs on the timer's own thread; searchPersons hands its UI
								// changes to handlerTimer.
								searchPersons( s.toString() );
								timer.cancel();
								if ( searchTimer == timer ) searchTimer = null;
							}
						},
						500,
						10000
					);
				}
			});
			
			// item in list was clicked
			actvSearch.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick( AdapterView<?> adapter, View view, int pos, long id ) {
					// While the loading row is shown getItem returns null, so a click on the
					// loader opens nothing.
					Person person = searchAdapter.getItem( pos );
					if ( person != null ) {
						selectedInvitation = Invitation.newInvitationToPerson( person );
					
						Intent intent = new Intent( mContext, InvitationDetailsActivity.class );
						startActivity( intent );
					}
				}
			});
			
			findViewById( R.id.tvInviteNewPerson ).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					Intent intent = new Intent( mContext, InviteNewPersonActivity.class );
					startActivity( intent );
				}
			});
		}
		
		// hide all lists at the beginning
		findViewById( R.id.llSend ).setVisibility( View.GONE );
		// Hidden until the first load finishes, when the reload methods decide each section's
		// visibility.
		findViewById( R.id.llSent ).setVisibility( View.GONE );
		findViewById( R.id.llReceived ).setVisibility( View.GONE );
	}
	
	/**
	 * Either lists Person results or, while isLoading, holds a single null entry drawn as a
	 * loading row. Its filter never narrows the list, so the server's results are shown as they
	 * arrived.
	 */
	private class AutoCompletePersonAdapter extends ArrayAdapter<Person> {
		private LayoutInflater mInflater;
		private int mTextViewResourceId;
		
		private boolean isLoading;
		
		public AutoCompletePersonAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
			mTextViewResourceId = textViewResourceId;
			isLoading = false;
		}
		@Override
		public int getViewTypeCount() {
		    // Two view types keep a recycled loading view from being reused as a person row and
		    // the other way round; the type depends only on isLoading, not on position.
		    return 2;
		}
		@Override
		public int getItemViewType(int position) {
		    return isLoading ? 1 : 0;
		}
		
		@Override
		public Person getItem(int position) {
			// While loading, the only entry is the null placeholder, so callers get null instead
			// of a person.
			return isLoading ? null : super.getItem(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled loading view is returned unchanged because it has nothing to fill.
			if ( isLoading ) {
				if ( convertView == null ) {
					convertView = mInflater.inflate( R.layout.item_loading, parent, false );
					if (convertView == null) return null;
				}
			} else {
				if ( convertView == null ) {
		            convertView = mInflater.inflate( mTextViewResourceId, parent, false );
		            if ( convertView == null ) return null;
				}
				
				TextView text1 = (TextView)convertView.findViewById( android.R.id.text1 );
				TextView text2 = (TextView)convertView.findViewById( android.R.id.text2 );
				Person person = getItem( position );
				text1.setText( person.getFullName() );
				text2.setText( person.getDescription() );
			}
			
			return convertView;
		}
		
		@Override
		public Filter getFilter() {
			// performFiltering only reports the current item count, running on the filter's worker
			// thread. publishResults refreshes only when that count is positive; for example four
			// results give count 4 and a refresh, while an empty list leaves the view alone.
			Filter nameFilter = new Filter() {
				@Override
				protected FilterResults performFiltering( CharSequence constraint ) {
					FilterResults filterResults = new Filter.FilterResults();
					
					if ( constraint != null ) {
						filterResults.count = getCount();
					}
					
					return filterResults;
				}
				
				@Override
				protected void publishResults( CharSequence constraint, FilterResults results ) {
					if ( results != null && results.count > 0) {
						notifyDataSetChanged();
					}
				}
			};
			return nameFilter;
		}
		
		/**
		 * Clearing and then adding one null gives the single loading row; passing false leaves the
		 * list empty, ready for results to be added.
		 */
		public void setLoading( boolean value ) {
			isLoading = value;
			this.clear();
			if ( isLoading ) this.add( null );
		}
	}
	
	/**
	 * Called from the debounce timer thread. It sends {"q": searchText}, aborting any earlier
	 * request so only the latest search fills the list.
	 */
	public void searchPersons( String searchText ) {
		JSONObject json = new JSONObject();
		try {
			json.put( "q", searchText );
			
			if ( httpRequestSearch != null ) httpRequestSearch.abort();
			
			httpRequestSearch = new HttpRequest( "https://api.velvolor.org/person/search", true, true );
			httpRequestSearch.setJSONBody( json );
			
			// show loader in autocomplete list
			handlerTimer.post( new Runnable(){
		        public void run() {
					searchAdapter.setLoading( true );
					searchAdapter.notifyDataSetChanged();
		        }
		    });
			
			httpRequestSearch.execute( new HttpRequest.HttpResponse() {
				@Override
				public void onSuccess( String url, final Object data ) {
					httpRequestSearch = null;
					
					// hide loader in autocomplete list
					handlerTimer.post( new Runnable(){
					        public void run() {
								searchAdapter.setLoading( false );
					        }
					    });
					
					// The response data is treated as a JSON array of persons; an entry that fails
					// to parse is logged and skipped while the rest are still added.
					JSONArray jsonArray = (JSONArray)data;
					
					for ( int i = 0; i < jsonArray.length(); i ++ ) {
						try {
							final Person p = Person.fromJSONObject( jsonArray.getJSONObject( i ) );
							
							// Each parsed person is posted separately and appears after the loader
							// removal queued above.
							handlerTimer.post( new Runnable(){
							        public void run() {
							        	searchAdapter.add( p );
							        }
							    });
						} catch ( JSONException e ) {
							e.printStackTrace();
						}
					}
				}
			
				@Override
				public void onSuccessBgThread( String url, Object data ) {
					
				}
			
				@Override
				public void onFailed( String url, Object data ) {
					httpRequestSearch = null;
					
					// hide loader in autocomplete list
					searchAdapter.setLoading( false );
				}
			});
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads both invitation lists and redraws all sections when both have answered;
	 * refreshInvitations is passed through to the User request methods.
	 */
	protected void reloadView( final boolean refreshInvitations ) {
		// During a pull-to-refresh its own indicator serves as the loader, so no dialog is shown.
		if ( ! mPullToRefreshLayout.isRefreshing() ) {
			progressDialog = new ProgressDialog( this );
			progressDialog.setMessage( getString( R.string.please_wait ) );
			progressDialog.setCancelable( false );
			progressDialog.setCanceledOnTouchOutside( false );
			progressDialog.show();
		}
		// Each load dismisses the dialog it showed, even when a later load has replaced the field.
		final ProgressDialog dialog = progressDialog;
		
		// Called once, after both requests finish. Its result flag is ignored, and the sections
		// are rebuilt from whatever User now holds.
		requestInvitations( new HttpRequest.RequestResponse() {
			public void onFinish( boolean requestResult ) {
				final InvitationsActivity self = InvitationsActivity.this;
				
				self.reloadSendInvitations();
				self.reloadSentInvitations();
				self.reloadReceivedInvitation();
				
				// hide loader
				if ( self.mPullToRefreshLayout.isRefreshing() ) {
					self.mPullToRefreshLayout.setRefreshComplete();
				} else {
					dialog.dismiss();
				}
				
				// show "no result" view if no invitations
                TextView tvNoResult = (TextView)self.findViewById( R.id.tvNoResult );
                // The empty text appears only when the user cannot send and has neither sent nor
                // received invitations; a user who can send always sees the send section instead.
                if ( ! User.getInstance().canSendInvitations() && ! User.getInstance().hasSentInvitations() && ! User.getInstance().hasReceivedInvitations() ) {
                	tvNoResult.setText( R.string.no_invitations_view );
	                tvNoResult.setVisibility( View.VISIBLE );
                } else {
                	tvNoResult.setVisibility( View.GONE );
                	tvNoResult.setText( null );
                }
			}
		}, refreshInvitations );
	}
	
	private void reloadSendInvitations() {
		// show/hide send invitations according to permissions
		LinearLayout llSend = (LinearLayout)findViewById( R.id.llSend );
		// The send section follows the user's permission, matching the search setup done in
		// onCreate.
		if ( User.getInstance().canSendInvitations() ) {
			llSend.setVisibility( View.VISIBLE );
		} else {
			llSend.setVisibility( View.GONE );
		}
	}
	
	private void reloadSentInvitations() {
		final InvitationsActivity self = InvitationsActivity.this;
		
		// show/hide sent items according to sent invitations data
		final LinearLayout llSent = (LinearLayout)findViewById( R.id.llSent );
		final LinearLayout llSentInvitations = (LinearLayout)findViewById( R.id.llSentInvitations );
		// Rows are rebuilt from scratch on every load, so old ones are removed first to avoid
		// duplicates.
		llSentInvitations.removeAllViews();
		if ( ! User.getInstance().hasSentInvitations() ) {
			llSent.setVisibility( View.GONE );
		} else {
			llSent.setVisibility( View.VISIBLE );
			final LayoutInflater inflater = getLayoutInflater();
			// Each sent invitation adds a clickable row followed by a separator view.
			for ( final Invitation invitation : User.getInstance().getInvitationsSent() ) {
				View item = inflater.inflate( R.layout.item_sent_invitation, null, false );
				item.setBackgroundResource( R.drawable.bg_cell );
				llSentInvitations.addView( item );
				
				TextView tvTitle = (TextView)item.findViewById( R.id.tvTitle );
				TextView tvDescription = (TextView)item.findViewById( R.id.tvDescription );
				tvTitle.setText( invitation.getPerson().getFullName() );
				tvDescription.setText( invitation.getPerson().getDescription() );
				
				item.setClickable( true );
				item.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						// The chosen invitation is stored before the details screen opens.
						self.selectedInvitation = invitation;
						
						Intent intent = new Intent( mContext, InvitationDetailsActivity.class );
						startActivity( intent );
					}
				});
				
				final View viewSeparator = new View( this );
				// The separator is as wide as the list and 1 dip high, converted to pixels by
				// SportApp.dipToPx.
				viewSeparator.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, SportApp.dipToPx( 1, mContext ) ));
				viewSeparator.setBackgroundColor( getResources().getColor( R.color.gray ) );
				llSentInvitations.addView( viewSeparator );
			}
		}
	}
	
	private void reloadReceivedInvitation() {
		// show/hide received items according to received invitations data
		final LinearLayout llReceived = (LinearLayout)findViewById( R.id.llReceived );
		final LinearLayout llReceivedInvitations = (LinearLayout)findViewById( R.id.llReceivedInvitations );
		// Clearing first keeps repeated loads from stacking rows and their checkbox listeners.
		llReceivedInvitations.removeAllViews();
		if ( ! User.getInstance().hasReceivedInvitations() ) {
			llReceived.setVisibility( View.GONE );
		} else {
			llReceived.setVisibility( View.VISIBLE );
			final LayoutInflater inflater = getLayoutInflater();
			for ( final AccessEntries accessEntries : User.getInstance().getInvitationsReceived() ) {
				View item = inflater.inflate( R.layout.item_received_invitation, null, false );
				llReceivedInvitations.addView( item );
				
				TextView tvTitle           = (TextView)item.findViewById( R.id.tvTitle );
				TextView tvDescription     = (TextView)item.findViewById( R.id.tvDescription );
				CheckBox cbVisible         = (CheckBox)item.findViewById( R.id.cbVisible );
				
				tvTitle.setText( accessEntries.getPerson().getFullName() );
				tvDescription.setText( accessEntries.getPerson().getDescription() );
				// The state is set before the listener is attached, so showing the current value
				// does not trigger setAccessEntriesVisible.
				cbVisible.setChecked( accessEntries.isVisible() );
				
				cbVisible.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
						// Each toggle is passed straight to User, which applies the visibility to
						// that access entry.
						User.getInstance().setAccessEntriesVisible( accessEntries, isChecked );
					}
				});
			}
		}
	}
	
	/**
	 * Starts the received and sent requests together and calls requestResponse once, from
	 * whichever callback finishes second. One-element arrays let the anonymous callbacks write
	 * shared flags. The combined result is the AND of both, so received true and sent false gives
	 * onFinish(false).
	 */
	private void requestInvitations( final HttpRequest.RequestResponse requestResponse, boolean refresh ) {
		final boolean[] isInvitationsReceivedRefresh = {false};
		final boolean[] isInvitationsSentRefresh     = {false};
		final boolean[] isInvitationsReceivedSuccess = {false};
		final boolean[] isInvitationsSentSuccess     = {false};
		
		User.getInstance().requestInvitationsReceived( new HttpRequest.RequestResponse() {
			@Override
			public void onFinish( boolean requestResult ) {
				isInvitationsReceivedRefresh[0] = true;
				isInvitationsReceivedSuccess[0] = requestResult;
				
				// Only the callback that sees both done flags set passes the combined result on;
				// the first one to finish just records its own.
				if ( isInvitationsReceivedRefresh[0] && isInvitationsSentRefresh[0] ) {
					requestResponse.onFinish( isInvitationsReceivedSuccess[0] && isInvitationsSentSuccess[0] );
				}
			}
		}, refresh);
		
		User.getInstance().requestInvitationsSent( new HttpRequest.RequestResponse() {
			@Override
			public void onFinish( boolean requestResult ) {
				isInvitationsSentRefresh[0] = true;
				isInvitationsSentSuccess[0] = requestResult;
				
				if ( isInvitationsReceivedRefresh[0] && isInvitationsSentRefresh[0] ) {
					requestResponse.onFinish( isInvitationsReceivedSuccess[0] && isInvitationsSentSuccess[0] );
				}
			}
		}, refresh);
	}
	
	// action bar
	@Override 
	public boolean onOptionsItemSelected( MenuItem item ) {
	    switch ( item.getItemId() ) {
	        case android.R.id.home:
	        	// The action bar's up arrow behaves like the back button.
	        	onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected( item );
	    }
	}
	
	/**
	 * A pull gesture reloads with refresh true; reloadView sees the layout refreshing and shows no
	 * dialog.
	 */
	@Override
    public void onRefreshStarted( View view ) {
        reloadView( true );
    }
}
