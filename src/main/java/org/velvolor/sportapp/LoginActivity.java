/*
 * Shows a login form and logs in through the shared User instance. The login button reads the id,
 * the password and the stay-logged box, shows a blocking progress dialog and passes them to
 * User.login. That call's listener either closes the activity or shows an error dialog. The create
 * button starts ACGroupsActivity for a result. When it returns with an account-created code plus
 * email and password extras, onActivityResult fills the form and replays the login click, so a new
 * account goes through the same login path.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;

/**
 * This class allows to log into the site.
 */
public class LoginActivity extends Activity{

	private EditText etFeiId, etPassword;
	private Button btCreate, btLogin;
	/**
	 * Holds this activity so the anonymous listeners can use it as a Context and call finish on
	 * it.
	 */
	private LoginActivity mContext;
	private CheckBox cbStayLogged;

	/**
	 * Creation method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext = this;
		ActionBar ab = getActionBar();
		ab.setTitle(R.string.fei_identification);
		ab.setDisplayHomeAsUpEnabled(true);
		btLogin = (Button)findViewById(org.velvolor.sportapp.R.id.btLogin);
		btCreate = (Button)findViewById(org.velvolor.sportapp.R.id.btCreate);
		etFeiId = (EditText)findViewById(org.velvolor.sportapp.R.id.etFeiId);
		etPassword = (EditText)findViewById(org.velvolor.sportapp.R.id.etPassword);
		cbStayLogged = (CheckBox)findViewById(org.velvolor.sportapp.R.id.cbStayLogged);
		/**
		 * The login button performs the connection to the site
		 */
		btLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If either field is empty the click is ignored without any message, and no dialog
				// or request is made.
				if(etFeiId.getText().toString().equals("") || etPassword.getText().toString().equals(""))
					return;
				final ProgressDialog progressDialog = new ProgressDialog(mContext);
				progressDialog.setMessage(getString(R.string.please_wait));
				// The dialog cannot be cancelled by the user, so it stays until a listener
				// callback or the catch block dismisses it.
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				try{
					String feiId = etFeiId.getText().toString();
					String password = etPassword.getText().toString();
					boolean stayLogged = cbStayLogged.isChecked();
					// The result comes back through the listener, so the progress dialog must be
					// dismissed in both callbacks.
					User.getInstance().login(feiId,password,stayLogged, new User.LoginListener(){

						@Override
						public void onSuccess() {
							progressDialog.dismiss();
							mContext.finish();
						}

						@Override
						public void onFailed(boolean connectionDown) {
							progressDialog.dismiss();
							AlertDialog.Builder builderDialog = new AlertDialog.Builder(mContext);
							// connectionDown chooses between the offline message and the generic
							// login error.
							builderDialog.setMessage(connectionDown ? R.string.error_login_offline : R.string.error_login);
							builderDialog.setPositiveButton(android.R.string.ok, null);
							builderDialog.show();
						}

					});
				}catch(Exception e){
					// If login throws before a callback runs, the non-cancellable dialog is
					// dismissed here and the generic error is shown instead.
					progressDialog.dismiss();
					AlertDialog.Builder builderDialog = new AlertDialog.Builder(mContext);
					builderDialog.setMessage(R.string.error_login);
					builderDialog.setPositiveButton(android.R.string.ok, null);
					builderDialog.show();
				}
			}
		});

		btCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ACGroupsActivity.class);
				// This request code is what onActivityResult checks to recognise the return from
				// account creation.
				startActivityForResult(intent,ACGroupsActivity.REQUEST_CODE);
			}
		});
		
		findViewById(R.id.tvForgotPwd).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,WebViewActivity.class);
				// The page address and the title resource travel as the extras named url and
				// resIdTitle.
				intent.putExtra("url", "https://portal.example/User/LostPassword.aspx");
				intent.putExtra("resIdTitle", R.string.forgotten_password);
				startActivity(intent);
			}
		});

	}

	/**
	 * Method to go back on click on the return menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			// The home arrow acts like the back key, and the event is reported as handled.
			onBackPressed();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Method to handle the callback of the account creation, if the result code is valid, we get the email and password
	 * to directly log into the application after the account is created.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All three checks must pass; the null check on data guards the extra reads below.
		if(requestCode == ACGroupsActivity.REQUEST_CODE && resultCode == ACGroupsActivity.RESULT_CODE_ACCOUNT_CREATED && data != null){
			String email = data.getStringExtra(ACNewAccountActivity.extraEmail);
			String password = data.getStringExtra(ACNewAccountActivity.extraPassword);
			if(email != null && password != null){
				etFeiId.setText(email);
				etPassword.setText(password);
				// performClick runs the login listener above, so the empty-field check and the
				// progress dialog apply here too.
				btLogin.performClick();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((SportAppApplication)getApplication()).trackScreenName(this, "Identification Screen");
	}

}
