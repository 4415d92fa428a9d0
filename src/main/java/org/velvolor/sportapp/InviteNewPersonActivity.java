/*
 * Collects the details of a person to invite who was not chosen from search: names, email, gender,
 * nationality, connection and access. It fills a fresh Person and Invitation and sends them
 * through User.sendInvitationToNewPerson. The spinners and checkbox write into person and
 * invitation as they change, while the text fields are read only on submit. Nationality comes from
 * CountryActivity started for a result, with a flag that keeps focus and touch from opening it
 * twice. On submit, fields and connection are validated and a blocking dialog is shown, and on
 * success a confirmation appears whose OK closes the screen.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.FEIEntryStatus;
import org.velvolor.sportapp.classes.FEIPersonConnection;
import org.velvolor.sportapp.classes.Gender;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.Invitation;
import org.velvolor.sportapp.classes.Person;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;

public class InviteNewPersonActivity extends Activity {
	private Person  person               = null;
	private Invitation invitation        = null;
	private Country country              = null;
	
	private EditText etFirstName         = null;
	private EditText etFamilyName        = null;
	private EditText etEmail             = null;
	private EditText etCountry           = null;
	
	/**
	 * True from launching CountryActivity until its result arrives; a tap can fire both the focus
	 * and the touch listener, and this stops a second launch.
	 */
	private boolean isShowingCountryActivity = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.activity_invite_new_person );
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled( true );
			actionBar.setTitle( R.string.invitation );
		}
		
		invitation = Invitation.newInvitationToNewPerson();
		// Starts with no connection, so submitting is refused until the user picks one in the
		// spinner.
		invitation.setConnection( FEIPersonConnection.FEIConnectionNone );
		
		person = new Person();
		
		final Spinner spGender = (Spinner)findViewById( R.id.spGender );
		
		etFirstName   = (EditText)findViewById( R.id.etFirstName );
		etFamilyName  = (EditText)findViewById( R.id.etFamilyName );
		etCountry     = (EditText)findViewById( R.id.etCountry );
		etEmail       = (EditText)findViewById( R.id.etEmail );
		
		final Spinner spConnection = (Spinner)findViewById( R.id.spConnection );
		final CheckBox cbAccess = (CheckBox)findViewById( R.id.cbAccess );
		
		// nationality
		etCountry.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				if ( hasFocus ) showCountryActivity();
			}
		});
		etCountry.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showCountryActivity();
				// Returning false still lets the field handle the touch itself.
				return false;
			}
		});
		
		// gender
		int genderId = 0;
		// Gender 1 or 2 selects the same spinner position, and any other value selects position 0.
		switch ( person.getGender() ) {
			case 1: genderId = 1; break;
			case 2: genderId = 2; break;
		}
		spGender.setSelection( genderId );
		spGender.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
				// Positions 0 to 2 become gender values 0 to 2, and any other position leaves the
				// gender unchanged.
				switch ( position ) {
					case 0: person.setGender( 0 ); break;
					case 1: person.setGender( 1 ); break;
					case 2: person.setGender( 2 ); break;
				}
			}
			@Override
			public void onNothingSelected( AdapterView<?> parent ) {
				
			}
		});
		
		// connection
		int connectionId = 0;
		// Connection values 1 to 5 select the same position, and any other value selects position
		// 0.
		switch ( invitation.getConnection() ) {
			case 1: connectionId = 1; break;
			case 2: connectionId = 2; break;
			case 3: connectionId = 3; break;
			case 4: connectionId = 4; break;
			case 5: connectionId = 5; break;
		}
		spConnection.setSelection( connectionId );
		spConnection.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
				// Positions 0 to 5 map one to one onto connection values 0 to 5.
				switch ( position ) {
					case 0: invitation.setConnection( 0 ); break;
					case 1: invitation.setConnection( 1 ); break;
					case 2: invitation.setConnection( 2 ); break;
					case 3: invitation.setConnection( 3 ); break;
					case 4: invitation.setConnection( 4 ); break;
					case 5: invitation.setConnection( 5 ); break;
				}
			}
			@Override
			public void onNothingSelected( AdapterView<?> parent ) {
				
			}
		});
		
		// access
		cbAccess.setChecked( invitation.getAccess() == FEIEntryStatus.EntryStatusAll );
		
		// Checked grants EntryStatusAll and unchecked EntryStatusAccepted, passing null as the
		// second argument.
		cbAccess.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				invitation.setAccess( isChecked ? FEIEntryStatus.EntryStatusAll : FEIEntryStatus.EntryStatusAccepted, null );
			}
		});
		
		// submit button
		findViewById( R.id.btSubmit ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				sendInvitation();
			}
		});
	}
	
	private void showCountryActivity() {
		// Ignores repeat calls while the picker is already open.
		if ( isShowingCountryActivity ) return;
		
		isShowingCountryActivity = true;
		startActivityForResult( new Intent( this, CountryActivity.class ), CountryActivity.REQUEST_CODE );
	}
	
	private void updateEditTextCountry() {
		if ( country != null ) {
			// Shows the country name followed by its nocCode in parentheses, or empties the field
			// when no country is set.
			etCountry.setText( country.getName() + " (" + country.getNocCode() + ")" );
		} else {
			etCountry.setText( null );
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data, as after backing out, keeps the current country but still clears
		// the flag so the picker can open again.
		if ( requestCode == CountryActivity.REQUEST_CODE ) {
			if ( data != null ) {
				// Looks the country up by the "nocCode" extra and copies that code onto the
				// person.
				country = Country.getByNoc( data.getStringExtra( "nocCode" ) );
				person.setCountryCodeNOC( country.getNocCode() );
				updateEditTextCountry();
			}
			
			isShowingCountryActivity = false;
		} 
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case android.R.id.home:
            	this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Copies the text fields into person, then validates. Missing gender, an empty name or email,
	 * or an invalid email (for example "abc") shows please_complete_fields; a missing connection
	 * is checked next. Each failure shows an OK-only alert and returns before anything is sent.
	 */
	private void sendInvitation() {
		person.setFirstName( etFirstName.getText().toString() );
		person.setFamilyName( etFamilyName.getText().toString() );
		person.setEmail( etEmail.getText().toString() );
		
		if ( person.getGender() == Gender.GenderNone || person.getFirstName().equals( "" ) || person.getFamilyName().equals( "" ) || person.getEmail().equals( "" ) || ! SportApp.isValidEmail( person.getEmail() ) ) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );
			alertDialog.setMessage( R.string.please_complete_fields );
			alertDialog.setPositiveButton( R.string.ok, null );
			alertDialog.show();
			return;
		}
		
		if ( invitation.getConnection() == FEIPersonConnection.FEIConnectionNone ) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );
			alertDialog.setMessage( R.string.please_select_connection );
			alertDialog.setPositiveButton( R.string.ok, null );
			alertDialog.show();
			return;
		}
		
		final ProgressDialog progressDialog = new ProgressDialog( this );
		progressDialog.setMessage( getString( R.string.please_wait ) );
		progressDialog.setCancelable( false );
		progressDialog.setCanceledOnTouchOutside( false );
		progressDialog.show();
		
		// Kept in a local because inside the callback below, this refers to the callback object,
		// not the activity.
		final Context mContext = this;
		
		User.getInstance().sendInvitationToNewPerson( invitation, person, new HttpRequest.RequestResponse() {
			@Override
			public void onFinish( boolean requestResult ) {
				// The blocking dialog is removed before either outcome is shown.
				progressDialog.dismiss();
				
				if ( requestResult ) {
					// show confirmation
					AlertDialog.Builder alertConfirmation = new AlertDialog.Builder( mContext );
					// The confirmation text is the invitation_sent_confirmation format string
					// filled with the person's label name.
					alertConfirmation.setMessage( String.format( getString( R.string.invitation_sent_confirmation ), person.getLabelName() ) );
					// Not cancelable, so OK is the only way out, and it closes this screen.
					alertConfirmation.setCancelable( false );
					alertConfirmation.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish(); // return to invitations screen
						}
					});
					alertConfirmation.show();
				} else {
					// show error
					SportApp.showAlertDialogError( mContext );
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reports the screen name and user id for analytics each time the screen is resumed.
		SportAppApplication application = (SportAppApplication)getApplication();
		
		// Analytics
		application.trackScreenName( this, "Invitations - New invitation (new person) Screen" );
		application.trackUserID( User.getInstance().getFeiIdAsString() );
	}
}
