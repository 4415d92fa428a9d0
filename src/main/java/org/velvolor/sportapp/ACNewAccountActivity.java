/*
 * Collects the fields of an account-creation form, checks them locally and submits them through
 * SportApp.getInstance().createNewAccount, then hands the email and password back to the calling
 * activity once the request succeeds. onCreate wires the form: the country and date-of-birth
 * fields open a picker activity and a date dialog, discipline rows toggle bits in a shared
 * integer, and the terms text gets two clickable spans. Pressing submit runs isValidForm, which
 * first copies the text fields into member strings through getDataFromFields. Only when validation
 * leaves errorMessage empty does sendForm build a Person.NewAccount from those members. The
 * country and date set by the pickers live in fields that the validator and sender read directly.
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
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.FEIDiscipline;
import org.velvolor.sportapp.classes.Gender;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.Person;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.views.DatePickerFragment;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state across callbacks: the picker results (country, dateOfBirth) and the
 * disciplines mask are set by listeners as the user acts, while the text values are only refreshed
 * when validation runs.
 */
public class ACNewAccountActivity extends ACActivity {

    /**
     * Callback run when a span built by applyCustomSpan is tapped; the terms and privacy-policy
     * links each supply one.
     */
    interface Action {
        void execute();
    }

    // extras
    public final static String extraEmail = "NEW_ACCOUNT_EMAIL";
    /**
     * Result-intent keys: sendForm puts the entered email under extraEmail and the password under
     * this key before finishing, so the caller can read both back.
     */
    public final static String extraPassword = "NEW_ACCOUNT_PASSWORD";

    // vars
    private ACNewAccountActivity mContext;
    private LayoutInflater mInflater;
    /**
     * Group id passed in by the launching activity under ACGroupsActivity.extraGroup, 0 when
     * absent; it is copied unchanged into the new account.
     */
    private int group = 0;
    /**
     * Static, so it is computed once when the class loads and shared by every instance; each entry
     * becomes one checkable row in onCreate.
     */
    private static ArrayList<Integer> disciplinesList = SportApp.getArrayDisciplines(FEIDiscipline.FEIDisciplineAll);
    /**
     * Bit mask of the selected disciplines: a row's value is OR-ed in when checked and XOR-ed out
     * when unchecked, so it stays 0 if nothing is chosen.
     */
    private int disciplines = 0;

    private int gender = 0;
    private TextView tvTermsConditions;
    private Spinner spGender;
    private EditText etCountry, etDateOfBirth;
    /**
     * Guards against opening the picker twice, because touching a field can also give it focus and
     * both listeners call the same show method.
     */
    private boolean isShowingCountryActivity;
    private boolean isShowingDatePicker;
    private Country country;
    private Calendar dateOfBirth;
    private boolean termsAndConditions = false;
    /**
     * Set by isValidForm to the message of the first failed check; an empty string means the form
     * passed.
     */
    private String errorMessage = "";

    /**
     * Filled only by getDataFromFields, so these hold the text as of the last submit press, not
     * live values.
     */
    private String firstName, familyName, mobilePhone, userName, emailAddress, password, passwordConfirmation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ac_new_account);
        // Kept so the anonymous listeners below can reach the activity and its fields.
        mContext = this;
        mInflater = LayoutInflater.from(this);
        group = getIntent().getIntExtra(ACGroupsActivity.extraGroup, 0);

        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(getString(R.string.account_creation));
        }

        // GENDER SPINNER
        spGender = (Spinner) findViewById(R.id.spGender);
        spGender.setSelection(0);

        // COUNTRY EDIT TEXT
        etCountry = (EditText) findViewById(R.id.etCountry);
        etCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    showCountryActivity();
            }
        });
        // Returning false lets the touch go on to the default handling; the
        // isShowingCountryActivity flag absorbs the duplicate call when the same touch also moves
        // focus here.
        etCountry.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showCountryActivity();
                return false;
            }
        });

        // DATE OF BIRTH EDIT TEXT
        etDateOfBirth = (EditText) findViewById(R.id.etDateOfBirth);
        etDateOfBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    showDatePicker();
            }
        });
        etDateOfBirth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showDatePicker();
                return false;
            }
        });

        // DISCIPLINES
        LinearLayout llDisc = (LinearLayout) findViewById(R.id.llDisc);
        // Each inflated row starts unchecked with no check mark; the mark drawable is swapped by
        // hand along with the checked state.
        for (final int disc : disciplinesList) {
            View view = mInflater.inflate(R.layout.item_discipline, null, false);
            final CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.ctv);
            ctv.setText(SportApp.disciplineString(mContext, disc));
            ctv.setChecked(false);
            ctv.setCheckMarkDrawable(0);
            ctv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ctv.isChecked()) {
                        ctv.setChecked(false);
                        ctv.setCheckMarkDrawable(0);
                        // XOR clears the bit because this branch only runs when the row was
                        // checked, so its bit is already set; for example, a mask of 3 with disc 2
                        // gives 1.
                        disciplines = disciplines ^ disc;
                    } else {
                        ctv.setChecked(true);
                        ctv.setCheckMarkDrawable(R.drawable.checkmark_b);
                        disciplines = disciplines | disc;
                    }
                }
            });
            llDisc.addView(view);
        }

        // TERMS AND CONDITIONS
        tvTermsConditions = (TextView) findViewById(R.id.tvTermsConditions);
        String sTerms = getString(R.string.terms);
        String sPrivacyPolicy = getString(R.string.privacy_policy);
        // Spans are applied to a copy of the layout text, and the copy is set back afterwards;
        // LinkMovementMethod is what makes the spans respond to taps.
        SpannableString ss = new SpannableString(tvTermsConditions.getText());
        applyCustomSpan(ss, sTerms, new Action() {
            @Override
            public void execute() {
                openUrlInActivity(getString(R.string.terms), "http://www.sportbody.example/terms-conditions");
            }
        });
        applyCustomSpan(ss, sPrivacyPolicy, new Action() {
            @Override
            public void execute() {
                openUrlInActivity(getString(R.string.privacy_policy), "http://www.sportbody.example/privacy-policy");
            }
        });
        tvTermsConditions.setText(ss);
        tvTermsConditions.setMovementMethod(new LinkMovementMethod());

        // SUBMIT BUTTON
        Button button = (Button) findViewById(R.id.btSubmit);
        button.setBackgroundResource(R.drawable.rounded_corner_blue_detail);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cleared before validation so a message from an earlier failed press can't carry
                // over.
                mContext.errorMessage = "";
                if (mContext.isValidForm()) {
                    mContext.sendForm();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setTitle(android.R.string.dialog_alert_title);
                    // Falls back to the generic complete-fields text when no specific message was
                    // recorded.
                    if (errorMessage.isEmpty()) {
                        alert.setMessage(getString(R.string.please_complete_fields));
                    } else {
                        alert.setMessage(errorMessage);
                    }
                    alert.setCancelable(true);
                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
                    alert.show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((SportAppApplication) getApplication()).trackScreenName(this, "Account Creation - New account Screen");
    }

    /**
     * COUNTRY
     */

    private void showCountryActivity() {
        // The early return keeps a second CountryActivity from starting while one is already
        // pending; the flag is cleared in onActivityResult.
        if (isShowingCountryActivity)
            return;
        isShowingCountryActivity = true;
        Intent intent = new Intent(this, CountryActivity.class);
        startActivityForResult(intent, CountryActivity.REQUEST_CODE);
    }

    private void updateEditTextCountry() {
        // Shows the country as its name followed by its code in parentheses, or clears the field
        // when no country is set.
        if (country != null)
            etCountry.setText(country.getName() + " (" + country.getNocCode() + ")");
        else
            etCountry.setText(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CountryActivity.REQUEST_CODE) {
            // A result without data, such as when the picker is left with back, keeps the previous
            // country.
            if (data != null) {
                String nocCode = data.getStringExtra("nocCode");
                country = Country.getByNoc(nocCode);
                updateEditTextCountry();
            }
            // Reset whatever the outcome; otherwise the country field could never open the picker
            // again.
            isShowingCountryActivity = false;
        }
    }

    /**
     * ACTION BAR
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * DATE PICKER
     */

    private void showDatePicker() {
        if (isShowingDatePicker)
            return;
        isShowingDatePicker = true;
        DatePickerFragment fragment = new DatePickerFragment(
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        dateOfBirth = Calendar.getInstance();
                        // DatePicker months are zero-based, like Calendar.set, so no adjustment is
                        // needed; hour and minute keep the values from getInstance, the moment of
                        // picking.
                        dateOfBirth.set(year, month, day);
                        etDateOfBirth.setText(SportApp.formatDate(dateOfBirth.getTime()));
                    }
                },
                dateOfBirth);
        // Clears the guard flag so later taps can reopen the picker; until this runs,
        // showDatePicker returns early.
        fragment.onDismissListener = new Runnable() {
            @Override
            public void run() {
                isShowingDatePicker = false;
            }
        };
        fragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * FUNCTIONS
     */

    private void getDataFromFields() {
        firstName = ((EditText) findViewById(R.id.etFirstName)).getText().toString();
        familyName = ((EditText) findViewById(R.id.etFamilyName)).getText().toString();
        mobilePhone = ((EditText) findViewById(R.id.etMobilePhone)).getText().toString();
        userName = ((EditText) findViewById(R.id.etUserName)).getText().toString();
        emailAddress = ((EditText) findViewById(R.id.etEmail)).getText().toString();
        password = ((EditText) findViewById(R.id.etPassword)).getText().toString();
        passwordConfirmation = ((EditText) findViewById(R.id.etConfirmPassword)).getText().toString();
        // Copies positions 0, 1 and 2 straight to the same gender numbers; any other position
        // leaves gender at its previous value.
        switch (spGender.getSelectedItemPosition()) {
            case 0:
                gender = 0;
                break;
            case 1:
                gender = 1;
                break;
            case 2:
                gender = 2;
                break;
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is recorded: missing fields, then
     * email format, then a future date of birth, then password mismatch, then length.
     */
    private boolean isValidForm() {
        getDataFromFields();
        errorMessage = "";
        Calendar now = Calendar.getInstance();

        // A gender equal to Gender.GenderNone counts as a missing field, as do a null dateOfBirth
        // or country from the pickers; mobilePhone is the one text field that may be empty.
        if (firstName.isEmpty() || gender == Gender.GenderNone || familyName.isEmpty() ||
                userName.isEmpty() || emailAddress.isEmpty() || password.isEmpty() ||
                passwordConfirmation.isEmpty() || dateOfBirth == null || country == null) {
            errorMessage = getString(R.string.please_complete_fields);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            errorMessage = getString(R.string.email_address_invalid);
        } else if (now.before(dateOfBirth)) {
            errorMessage = getString(R.string.date_of_birth_invalid);
        } else if (!password.equals(passwordConfirmation)) {
            errorMessage = getString(R.string.passwords_do_not_match);
        } else if (password.length() < 6 || password.length() > 30) {
            errorMessage = String.format(getString(R.string.password_min_max_length), 6, 30);
        }

        return errorMessage.isEmpty();
    }

    private void sendForm() {
        // Non-cancelable, so the form can't be resubmitted or left while the request runs; both
        // result callbacks dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        Person.NewAccount newAccount = new Person.NewAccount();
        newAccount.country = country;
        newAccount.gender = gender;
        newAccount.dateOfBirth = dateOfBirth;
        newAccount.disciplines = disciplines;
        newAccount.familyName = familyName;
        newAccount.firstName = firstName;
        newAccount.mobilePhone = mobilePhone;
        newAccount.userName = userName;
        newAccount.emailAddress = emailAddress;
        newAccount.password = password;
        newAccount.group = group;

        // Nothing is done in onSuccessBgThread; the UI work happens in onSuccess and onFailed.
        SportApp.getInstance().createNewAccount(newAccount, new HttpRequest.HttpResponse() {

            @Override
            public void onSuccessBgThread(String url, Object responseObject) {
            }

            @Override
            public void onSuccess(String url, Object responseObject) {
                progressDialog.dismiss();
                // An empty selection is stored as FEIDisciplineAll, so the filter set here after
                // sign-up is not 0.
                if (disciplines == 0)
                    disciplines = FEIDiscipline.FEIDisciplineAll;
                SportApp.getInstance().setFilterDisciplines(disciplines);

                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setMessage(getString(R.string.your_account_has_been_created));
                alert.setCancelable(false);
                // Only after the user confirms does the activity finish, returning
                // RESULT_CODE_ACCOUNT_CREATED with the email and password under the two extras
                // keys.
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent();
                        intent.putExtra(extraEmail, emailAddress);
                        intent.putExtra(extraPassword, password);
                        mContext.setResult(ACGroupsActivity.RESULT_CODE_ACCOUNT_CREATED, intent);
                        mContext.finish();
                    }
                });
                alert.show();
            }

            @Override
            public void onFailed(String url, Object responseObject) {
                progressDialog.dismiss();

                JSONObject jsonObject = (JSONObject) responseObject;
                // status starts empty, so a null response, one without a status key or one whose
                // getString throws all end in the generic error.
                String status = "";
                int errorStringId = 0;
                if (jsonObject != null && jsonObject.has("status")) {
                    try {
                        status = jsonObject.getString("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Only these two status values map to specific messages; any other value leaves
                // errorStringId at 0, which selects the generic dialog.
                if (status.equals("USERNAME_ALREADY_USED"))
                    errorStringId = R.string.create_account_username_used;
                if (status.equals("DUPLICATED_EMAIL"))
                    errorStringId = R.string.create_account_email_used;

                if (errorStringId == 0)
                    SportApp.showAlertDialogError(mContext);
                else
                    SportApp.showAlertDialogError(mContext, errorStringId);
            }
        });
    }

}
