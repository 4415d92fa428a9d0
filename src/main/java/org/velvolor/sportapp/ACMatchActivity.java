/*
 * Collects first name, family name, email, date of birth and competing country, validates them
 * locally, and posts them as JSON to the account endpoint. The date field opens a
 * DatePickerFragment, and the country field opens CountryActivity for a result; boolean flags stop
 * either one from opening twice. On status OK a confirmation closes the screen. On UNKNOWN the
 * user may confirm, which sends the returned request token to the new-account endpoint through
 * requestNewAccount. Any other status or a failure shows an error dialog.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.views.DatePickerFragment;
import org.json.JSONObject;

public class ACMatchActivity extends ACActivity {

	private ACMatchActivity mContext;

	private EditText etFirstName, etFamilyName, etEmailAddress, etDateOfBirth, etCountry;
	private TextView tvTermsConditions;

	/**
	 * Stays null until a date is picked; submit treats null as invalid, and the current value
	 * seeds the picker's initial date.
	 */
	private Calendar dateOfBirth;

	/**
	 * The focus and touch listeners both call the show methods, so a single tap can trigger both;
	 * these flags make the second call a no-op until the picker's dismiss runnable runs or the
	 * country result arrives.
	 */
	private boolean isShowingDatePicker = false;
	private boolean isShowingCountryActivity = false;

	/**
	 * Set only from CountryActivity's result; null means no recognised country and blocks submit.
	 */
	private Country country;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register);

		mContext = this;

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.create_my_account);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etFamilyName = (EditText) findViewById(R.id.etFamilyName);
		etEmailAddress = (EditText) findViewById(R.id.etEmail);
		etDateOfBirth = (EditText) findViewById(R.id.etDateOfBirth);
		etCountry = (EditText) findViewById(R.id.etCountry);

		etDateOfBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDatePicker();
				}
			}
		});

		etDateOfBirth.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showDatePicker();
				// Returning false leaves the touch unconsumed, so the EditText still handles it
				// normally, e.g. by taking focus.
				return false;
			}
		});

		etCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showCountryActivity();
				}
			}
		});

		etCountry.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showCountryActivity();
				return false;
			}
		});

		tvTermsConditions = (TextView) findViewById(R.id.tvTermsConditions);

		String terms = getString(R.string.terms);
		String privacyPolicy = getString(R.string.privacy_policy);

		// The spans are applied to a copy of the view's current text and then set back, so the
		// terms and privacy-policy strings must already appear in that text.
		SpannableString spannableString = new SpannableString(tvTermsConditions.getText());

		applyCustomSpan(spannableString, terms, new ACNewAccountActivity.Action() {
			@Override
			public void execute() {
				openUrlInActivity(getString(R.string.terms), "http://www.equestrian.example/terms-conditions");
			}
		});
		applyCustomSpan(spannableString, privacyPolicy, new ACNewAccountActivity.Action() {
			@Override
			public void execute() {
				openUrlInActivity(getString(R.string.privacy_policy), "http://www.equestrian.example/privacy-policy");
			}
		});

		tvTermsConditions.setText(spannableString);
		// LinkMovementMethod is what dispatches taps to the ClickableSpans; without it the links
		// would not respond.
		tvTermsConditions.setMovementMethod(new LinkMovementMethod());

		Button btSubmit = (Button) findViewById(R.id.btSubmit);
		btSubmit.setBackgroundResource(R.drawable.rounded_corner_blue_detail);
		btSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SportAppApplication app = (SportAppApplication) getApplication();
		app.trackScreenName(this, "Account Creation - Exact Match Screen");
	}

	private void showDatePicker() {
		if (isShowingDatePicker) {
			return;
		}

		isShowingDatePicker = true;
		DatePickerFragment dpf = new DatePickerFragment(new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				dateOfBirth = Calendar.getInstance();
				// monthOfYear from the picker is zero-based like Calendar's month field, and the
				// time of day keeps the current time from getInstance.
				dateOfBirth.set(year, monthOfYear, dayOfMonth);
				etDateOfBirth.setText(SportApp.formatDate(dateOfBirth.getTime()));
			}
		}, dateOfBirth);

		// Clears the guard when the fragment runs this runnable, so the date field can open the
		// picker again; without it the field would stop responding after the first picker.
		dpf.onDismissListener = new Runnable() {
			@Override
			public void run() {
				isShowingDatePicker = false;
			}
		};

		dpf.show(getSupportFragmentManager(), "datePicker");
	}

	private void showCountryActivity() {
		if (isShowingCountryActivity) {
			return;
		}

		isShowingCountryActivity = true;
		Intent intent = new Intent(this, CountryActivity.class);
		startActivityForResult(intent, CountryActivity.REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CountryActivity.REQUEST_CODE) {
			// With no data returned, the previous country is kept; a NOC code that
			// Country.getByNoc does not resolve clears both the field and country.
			if (data != null) {
				String nocCode = data.getStringExtra("nocCode");
				country = Country.getByNoc(nocCode);
				if (country != null) {
					etCountry.setText(country.getName() + " (" + country.getNocCode() + ")");
				} else {
					etCountry.setText(null);
				}
			}
			// Cleared for every CountryActivity result, including when no data came back, so the
			// country field can open the picker again.
			isShowingCountryActivity = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void submit() {

		String firstName = "";
		if (etFirstName.getText() != null) {
			firstName = etFirstName.getText().toString();
		}

		String familyName = "";
		if (etFamilyName.getText() != null) {
			familyName = etFamilyName.getText().toString();
		}

		String email = "";
		if (etEmailAddress.getText() != null) {
			email = etEmailAddress.getText().toString();
		}

		// Every field must be non-empty, the email must pass SportApp.isValidEmail, and both
		// country and dateOfBirth must have been chosen; the names are not trimmed, so spaces
		// alone count as filled.
		Boolean isInvalid = firstName.isEmpty() || familyName.isEmpty() || email.isEmpty() || !SportApp.isValidEmail(email) || country == null || dateOfBirth == null;

		if (isInvalid) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.register_invalid_form);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
			return;
		}

		try {
			// The server receives the birth date as yyyy-MM-dd, e.g. 5 March 1990 becomes
			// 1990-03-05, whatever format the field displays.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			JSONObject params = new JSONObject();
			params.put("firstName", firstName);
			params.put("familyName", familyName);
			params.put("email", email);
			params.put("dateBirth", sdf.format(dateOfBirth.getTime()));
			params.put("competingCountry", country.getNocCode());

			final ProgressDialog progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage(getString(R.string.please_wait));
			// Not cancellable by the user, so only the request callbacks below close it.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			HttpRequest request = new HttpRequest("https://api.equestrian.example/account", false, false);
			request.setJSONBody(params);
			request.execute(new HttpRequest.HttpResponse() {
				@Override
				public void onSuccess(String url, Object result) {
					progressDialog.dismiss();

					try {
						// A result that is not a JSONObject, or that lacks status, throws and
						// lands in the generic error dialog in the catch below.
						final JSONObject response = (JSONObject) result;
						String status = response.getString("status");
						if (status.equals("OK")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setMessage(R.string.register_confirmation);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									finish();
								}
							});
							builder.create().show();
						} else if (status.equals("UNKNOWN")) {

							// The response is captured so its request value is read only when the
							// user taps Yes; a missing value throws and is ignored.
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										requestNewAccount(response.getString("request"));
									} catch (Exception ex) {
									}
								}
							};

							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setMessage(R.string.register_no_match);
							builder.setPositiveButton(R.string.yes, listener);
							builder.setNegativeButton(R.string.no, null);
							builder.create().show();
						} else {
							SportApp.showAlertDialogError(mContext, R.string.error_register);
						}
					} catch (Exception ex) {
						SportApp.showAlertDialogError(mContext);
					}
				}

				@Override
				public void onSuccessBgThread(String url, Object result) {

				}

				@Override
				public void onFailed(String url, Object result) {
					progressDialog.dismiss();
					SportApp.showAlertDialogError(mContext);
				}
			});

		} catch (Exception ex) {
			SportApp.showAlertDialogError(mContext);
		}
	}

	private void requestNewAccount(String request) {

		// A null token returns at once, with no dialog and no request.
		if (request == null) {
			return;
		}

		final ProgressDialog progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		try {
			JSONObject params = new JSONObject();
			params.put("request", request);

			HttpRequest httpRequest = new HttpRequest("https://api.equestrian.example/account/new", false, false);
			httpRequest.setJSONBody(params);

			// Any success callback counts as a created account; the result body is not inspected
			// before confirming.
			httpRequest.execute(new HttpRequest.HttpResponse() {
				@Override
				public void onSuccess(String url, Object result) {
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(R.string.confirm_new_account);
					builder.setCancelable(false);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							finish();
						}
					});
					builder.create().show();
				}

				@Override
				public void onSuccessBgThread(String url, Object result) {

				}

				@Override
				public void onFailed(String url, Object result) {
					progressDialog.dismiss();
					SportApp.showAlertDialogError(mContext);
				}
			});
		} catch (Exception ex) {
			SportApp.showAlertDialogError(mContext);
		}
	}

	interface Action {
		void execute();
	}
}
