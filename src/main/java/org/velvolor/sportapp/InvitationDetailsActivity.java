/*
 * Shows one invitation taken from InvitationsActivity.mContext.selectedInvitation, either to send
 * it as a new invitation or to view and cancel an existing one. onCreate reads that invitation,
 * switches the layout by isNewInvitation and wires the connection spinner, the access checkbox and
 * the submit button, all of which read and change the same invitation field. For a new invitation,
 * the spinner and checkbox only change the local object, and submit validates it and passes it to
 * User.sendInvitation. For an existing one, the checkbox calls setAccess at once under a progress
 * dialog, and submit asks for confirmation before cancelling. onResume reports a screen name that
 * depends on the same mode.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.velvolor.sportapp.classes.FEIEntryStatus;
import org.velvolor.sportapp.classes.FEIPersonConnection;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.Invitation;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;

public class InvitationDetailsActivity extends Activity {
    /**
     * Holds the activity so the anonymous listeners can build dialogs with it, since inside them
     * `this` is the listener.
     */
    private InvitationDetailsActivity mThis;
    /**
     * Shared by every listener set up in onCreate; the spinner and checkbox change it in place,
     * and submit sends or cancels it.
     */
    private Invitation invitation;
    /**
     * Computed once in onCreate; it decides both whether the email field is shown and whether
     * submit reads and checks an address.
     */
    private boolean enterEmailAddress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        final Activity activity = this;

        setContentView(R.layout.activity_invitation_details);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.invitation);
            // When no invitation is selected, the activity finishes and the return skips the rest
            // of the setup, which would otherwise dereference the null invitation.
            invitation = InvitationsActivity.mContext.selectedInvitation;
            if (invitation == null) {
                finish();
                return;
            }
        }

        // True only when both hold: for example, a new invitation whose person has a null email
        // gives true, while a new invitation whose person has an email, or any existing
        // invitation, gives false.
        enterEmailAddress = invitation.isNewInvitation() &&  invitation.getPerson().getEmail() == null;

        final EditText etEmailAddress = (EditText) findViewById(R.id.etEmailAddress);
        if (enterEmailAddress) {
            etEmailAddress.setVisibility(View.VISIBLE);
        }
        else etEmailAddress.setVisibility(View.GONE);

        TextView tvInvitation = (TextView) findViewById(R.id.tvInvitation);
        TextView tvInvitationTitle = (TextView) findViewById(R.id.tvInvitationTitle);
        TextView tvInvitationDescription = (TextView) findViewById(R.id.tvInvitationDescription);
        Spinner connectionSpinner = (Spinner) findViewById(R.id.spConnection);
        LinearLayout connectionLayout = (LinearLayout) findViewById(R.id.llConnection);
        CheckBox cbAccess = (CheckBox) findViewById(R.id.cbAccess);
        Button btSubmit = (Button) findViewById(R.id.btSubmit);

        if (invitation.isNewInvitation()) {
            tvInvitation.setText(R.string.send_invitation_to);
            btSubmit.setText(R.string.send_invitation);

            connectionSpinner.setVisibility(View.VISIBLE);
            connectionLayout.setVisibility(View.GONE);

            // Spinner positions correspond to connection codes 0..5; unknown codes select the first entry
            int sel = 0;
            switch (invitation.getConnection()) {
                case 1:
                    sel = 1;
                    break;
                case 2:
                    sel = 2;
                    break;
                case 3:
                    sel = 3;
                    break;
                case 4:
                    sel = 4;
                    break;
                case 5:
                    sel = 5;
                    break;
            }

            // Because position and connection code are the same number, a selection event for this
            // starting position writes back the value the invitation already has.
            connectionSpinner.setSelection(sel);

            connectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // Positions outside 0..5 match no case, so they leave the invitation's
                    // connection unchanged.
                    switch (position) {
                        case 0:
                            invitation.setConnection(0);
                            break;
                        case 1:
                            invitation.setConnection(1);
                            break;
                        case 2:
                            invitation.setConnection(2);
                            break;
                        case 3:
                            invitation.setConnection(3);
                            break;
                        case 4:
                            invitation.setConnection(4);
                            break;
                        case 5:
                            invitation.setConnection(5);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        else {
            // An existing invitation cannot change its connection here, so the spinner is hidden
            // and the connection is shown as read-only text.
            tvInvitation.setText(R.string.invitation);
            btSubmit.setText(R.string.cancel_invitation);
            btSubmit.setTextColor(getResources().getColor(R.color.red));
            btSubmit.setBackgroundResource(android.R.color.transparent);

            connectionSpinner.setVisibility(View.GONE);
            connectionLayout.setVisibility(View.VISIBLE);

            TextView tvConnectionDescription = (TextView) findViewById(R.id.tvConnectionDescription);
            tvConnectionDescription.setVisibility(View.GONE);

            TextView tvConnection = (TextView) findViewById(R.id.tvConnection);
            // Maps the numeric connection code to its display text.
            tvConnection.setText(SportApp.connectionString(invitation.getConnection()));
        }

        tvInvitationTitle.setText(invitation.getPerson().getFullName());
        tvInvitationDescription.setText(invitation.getPerson().getDescription());
        // Only EntryStatusAll shows as checked, so every other access status starts unchecked.
        cbAccess.setChecked(invitation.getAccess() == FEIEntryStatus.EntryStatusAll);

        cbAccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A new invitation is not yet known to the server, so only the local object
                // changes, and no callback is passed.
                if (invitation.isNewInvitation()) {
                    invitation.setAccess(isChecked ? FEIEntryStatus.EntryStatusAll : FEIEntryStatus.EntryStatusAccepted, null);
                }
                else {
                    // An existing invitation is updated at once, and the dialog cannot be
                    // dismissed by the user, which blocks further input until onFinish closes it.
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    invitation.setAccess(isChecked ? FEIEntryStatus.EntryStatusAll : FEIEntryStatus.EntryStatusAccepted, new HttpRequest.RequestResponse() {
                        @Override
                        public void onFinish(boolean success) {
                            progressDialog.dismiss();
                            // On failure only an error dialog appears; the checkbox keeps the
                            // state the user set and is not turned back.
                            if (!success) {
                                SportApp.showAlertDialogError(activity);
                            }
                        }
                    });
                }
            }
        });

        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built before the branch so that both paths can share it, but it is shown only
                // once a request actually starts, never while a validation message is up.
                final ProgressDialog progressDialog = new ProgressDialog(mThis);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                // Cancelling an existing invitation is a request to the server, so the user must
                // confirm it first.
                if (!invitation.isNewInvitation()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
                    builder.setMessage(R.string.confirm_cancel_invitation);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.show();
                            User.getInstance().cancelInvitation(invitation, new HttpRequest.RequestResponse() {
                                @Override
                                public void onFinish(boolean success) {
                                    progressDialog.dismiss();
                                    if (success) {
                                        // After a successful cancel the activity closes.
                                        finish();
                                    }
                                    else SportApp.showAlertDialogError(activity);
                                }
                            });
                        }
                    });
                    // A null listener means "No" only dismisses the dialog, and nothing is sent.
                    builder.setNegativeButton(R.string.no, null);
                    builder.show();
                }
                else {
                    // Stays null when the person already has an email, and it is passed to
                    // sendInvitation as null in that case.
                    String emailAddress = null;
                    if (enterEmailAddress) {
                        // A null Editable is treated as an empty string, so the validity check
                        // always gets a non-null value.
                        emailAddress = etEmailAddress.getText() != null ? etEmailAddress.getText().toString() : "";
                        // If the address is invalid, a message is shown and the return stops the
                        // send before any request or progress dialog.
                        if (!SportApp.isValidEmail(emailAddress)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
                            builder.setMessage(R.string.please_enter_email);
                            builder.setPositiveButton(R.string.ok, null);
                            builder.show();
                            return;
                        }
                    }

                    // Checked after the email, so a missing email is reported first; an invitation
                    // whose connection is still FEIConnectionNone is never sent.
                    if (invitation.getConnection() == FEIPersonConnection.FEIConnectionNone) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
                        builder.setMessage(R.string.please_select_connection);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.show();
                        return;
                    }

                    progressDialog.show();
                    // The progress dialog stays up until this callback runs; success then shows a
                    // confirmation, and failure shows the shared error dialog.
                    User.getInstance().sendInvitation(invitation, emailAddress, new HttpRequest.RequestResponse() {
                        @Override
                        public void onFinish(boolean success) {
                            progressDialog.dismiss();
                            if (success) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                // The confirmation text is filled in with the invitee's label
                                // name.
                                builder.setMessage(String.format(getString(R.string.invitation_sent_confirmation), invitation.getPerson().getLabelName()));
                                // The confirmation cannot be dismissed any other way, so the user
                                // must press OK, which finishes the activity.
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                builder.show();
                            }
                            else SportApp.showAlertDialogError(activity);
                        }
                    });
                }

            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow acts the same as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Any other menu item is handled by the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String screenName;

        // The same isNewInvitation check that chose the layout in onCreate also chooses the
        // reported screen name.
        if (invitation.isNewInvitation()) screenName = "Invitations - New invitation Screen";
        else screenName = "Invitations - Edit invitation Screen";

        SportAppApplication application = (SportAppApplication) getApplication();
        // Set screen name.
        application.trackScreenName(this, screenName);
        // The user's FEI id is sent as a string right after the screen name is reported.
        application.trackUserID(User.getInstance().getFeiIdAsString());
    }
}
