package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import org.velvolor.sportapp.classes.SportAppApplication;

/**
 * A plain help text about the app's tabs, with the home arrow acting like back.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.help);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SportAppApplication application = (SportAppApplication) getApplication();
        application.trackScreenName(this, "Help Screen");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
