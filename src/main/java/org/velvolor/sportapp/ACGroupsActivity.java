/*
 * Lets the user pick one or more person groups as a bit mask and then routes to the next
 * account-creation screen. Each checkbox row, built from personGroups, toggles its group's bit in
 * groups. The Next button shows an alert and stays put when the mask is empty. A mask made only of
 * 2048 and/or 4096 goes to ACNewAccountActivity, with the mask passed as the GROUP extra. Every
 * other mask goes to ACMatchActivity, and this screen then finishes itself.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import org.velvolor.sportapp.classes.FEIPersonGroup;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;

public class ACGroupsActivity extends Activity {

	public static int REQUEST_CODE = 1010;
	public static int RESULT_CODE_ACCOUNT_CREATED = 1011;

	public final static String extraGroup = "GROUP";

	private ACGroupsActivity mContext;
	private LayoutInflater mInflater;

	/**
	 * Each value is a single distinct bit, so OR-ing them into groups never collides and any row's
	 * bit can be cleared again by XOR alone.
	 */
	private int[] personGroups = { FEIPersonGroup.FEIPersonGroupFEIAthlete, FEIPersonGroup.FEIPersonGroupFEIOfficial,
			FEIPersonGroup.FEIPersonGroupGroom, FEIPersonGroup.FEIPersonGroupFEIEventsOrganiser, FEIPersonGroup.FEIPersonGroupOwner,
			FEIPersonGroup.FEIPersonGroupTrainer, FEIPersonGroup.FEIPersonGroupPress, FEIPersonGroup.FEIPersonGroupFan };

	private int groups = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ac_groups);

		mContext = this;
		mInflater = LayoutInflater.from(this);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.account_creation));
		}

		LinearLayout llGroups = (LinearLayout) findViewById(R.id.llGroups);
		for (final int group : personGroups) {
			View v = mInflater.inflate(R.layout.item_person_group, null, false);

			final CheckedTextView ctv = (CheckedTextView) v.findViewById(R.id.ctv);
			ctv.setText(SportApp.personGroupResourcesWithPersonGroup(group));
			ctv.setChecked(false);
			ctv.setCheckMarkDrawable(0);
			ctv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ctv.isChecked()) {
						ctv.setChecked(false);
						ctv.setCheckMarkDrawable(0);
						// XOR clears the bit here because the row was checked, so its bit is known
						// to be set; e.g. 2050 ^ 2 = 2048.
						groups ^= group;
					} else {
						ctv.setChecked(true);
						ctv.setCheckMarkDrawable(R.drawable.checkmark_b);
						groups |= group;
					}
				}
			});

			llGroups.addView(v);
		}

		Button btNext = (Button) findViewById(R.id.btNext);
		btNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (groups == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(android.R.string.dialog_alert_title);
					builder.setMessage(getString(R.string.please_select_one_group));
					builder.setCancelable(true);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					builder.show();
				} else {

					Intent intent;

					// Only masks built solely from 2048 and 4096 (2048, 4096 or 6144) take this
					// branch; any other bit, e.g. 2 | 2048 = 2050, falls to the else branch.
					if (groups == FEIPersonGroup.FEIPersonGroupPress || groups == FEIPersonGroup.FEIPersonGroupFan
							|| groups == (FEIPersonGroup.FEIPersonGroupPress | FEIPersonGroup.FEIPersonGroupFan)) {
						intent = new Intent(mContext, ACNewAccountActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						intent.putExtra(ACGroupsActivity.extraGroup, groups);
					} else {
						intent = new Intent(mContext, ACMatchActivity.class);
					}

					startActivity(intent);
					// Finishing removes this screen from the back stack, so going back from the
					// next screen does not return here.
					mContext.finish();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SportAppApplication app = (SportAppApplication) getApplication();
		app.trackScreenName(this, "Account Creation Screen");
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

}
