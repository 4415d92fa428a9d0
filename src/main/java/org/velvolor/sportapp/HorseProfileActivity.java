/*
 * Shows one horse's profile. The horse comes from the `SportApp` singleton, and the activity
 * closes at once if none is set. The screen is a `ScrollView` holding the vertical `llView`. A
 * non-cancellable progress dialog stays up while the horse downloads its profile. When the
 * download finishes, `loadData` appends the info, pedigree, endurance and latest-results sections
 * to `llView` in that order, the dialog is dismissed and the screen is tracked. Sections whose
 * data the horse lacks add nothing.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.Horse;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.Result;
import org.velvolor.sportapp.classes.Show;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.views.TitleSeparator;

public class HorseProfileActivity extends Activity {
    private Context mContext;
    private Horse mHorse;
    /**
     * Every section is appended here and nothing ever clears it, so `loadData` must run only once
     * per activity or the sections would be duplicated.
     */
    private LinearLayout llView;
    /**
     * Null once the activity is destroyed, which tells a late download callback to do nothing.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        ActionBar actionBar = getActionBar();
        // The horse to show is handed over through the shared singleton. When it is null the
        // activity finishes before any view or request is made, so `mHorse` is non-null in every
        // later method.
        mHorse = SportApp.getInstance().profileHorse;
        if (mHorse == null) {
            finish();
            return;
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mHorse.getName());
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        llView = new LinearLayout(this);
        llView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        llView.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(llView);
        setContentView(scrollView);

        // The dialog cannot be dismissed by back or an outside touch. The user waits until the
        // download callback dismisses it, so the sections are never built against a half-loaded
        // horse.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        final Activity act = this;
        // The callback does not read `success`. The sections are built from whatever data the
        // horse holds, whether or not the download worked.
        mHorse.downloadProfile(new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean success) {
                if (progressDialog == null) return;
                SportApp.getInstance().consultsHorse(mHorse);
                loadData();
                progressDialog.dismiss();
                SportAppApplication application = (SportAppApplication)getApplication();
                application.trackScreenName(act, "Horse Profile Screen");
                application.trackUserProperty("horseFeiID", mHorse.getFeiId());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A download still running must not leak the dialog's window with this activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Each `show*` method appends to `llView`, so this call order is the top-to-bottom order on
     * screen.
     */
    private void loadData() {
        showInfo();
        showPedigree();
        showEnduranceQualification();
        showLatestResults();
    }

    /**
     * Builds the header card and the discipline chips. The info line is the age label, a space and
     * the age, plus " - " and the sex label only when the sex code is nonzero. For example, sex 0
     * gives only the age part.
     */
    private void showInfo() {
        View view  = getLayoutInflater().inflate(R.layout.item_ah_info, null, false);
        ImageView ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        TextView tvCountry = (TextView) view.findViewById(R.id.tvCountry);
        ImageView ivCountry = (ImageView) view.findViewById(R.id.ivCountry);
        ImageView ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
        TextView tvInfo = (TextView)view.findViewById(R.id.tvInfo);
        // The arrow belongs to the shared card layout and is hidden here.
        ivArrow.setVisibility(View.GONE);
        String info = getString(R.string.lab_age) + " " + mHorse.getAge();
        if (mHorse.getSex() != 0) {
            info += " - " + getString(SportApp.horseSexResource(mHorse.getSex()));
        }
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
        // The card shows the country only when the NOC code resolves to a known country. Otherwise
        // the whole country row is hidden, flag included.
        Country country = SportApp.getInstance().getCountry(mHorse.getCountryCodeNOC());
        mHorse.showPhoto(this, ivPhoto);
        tvName.setText(mHorse.getName());
        if (country != null) {
            SportApp.getInstance().setFlagImageIntoImageView(mHorse.getCountryCodeNOC(), ivCountry);
            tvCountry.setText(country.getName());
        } else {
            view.findViewById(R.id.llCountry).setVisibility(View.GONE);
        }

        FlowLayout llDiscipline = (FlowLayout)view.findViewById(R.id.llDisciplines);
        // One chip is made per discipline found in the horse's registrations. Each chip is a 19dp
        // icon with a 3dp gap and a 12sp label, with 5dp right and bottom margins so wrapped chips
        // stay apart in the `FlowLayout`. An empty list hides the container.
        ArrayList<Integer> arrayDisciplines = SportApp.getArrayDisciplines(mHorse.getRegistrations());
        if (arrayDisciplines.size() > 0) {
            for (Integer discipline: arrayDisciplines) {
                LinearLayout ll = new LinearLayout(this);
                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, SportApp.dipToPx(5, this), SportApp.dipToPx(5, this));
                ll.setLayoutParams(layoutParams);

                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(SportApp.dipToPx(19, this), SportApp.dipToPx(19, this));
                ivParams.setMargins(0, 0, SportApp.dipToPx(3, this), 0);
                iv.setLayoutParams(ivParams);
                iv.setImageResource(SportApp.disciplineDrawable(this, discipline, true));
                ll.addView(iv);

                TextView tv =  new TextView(this);
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tv.setText(SportApp.disciplineString(this, discipline.intValue()));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                ll.addView(tv);
                llDiscipline.addView(ll);
            }
        } else {
            llDiscipline.setVisibility(View.GONE);
        }

        llView.addView(view);
    }

    /**
     * Adds nothing when the horse has no pedigree. Otherwise it adds a title and a table holding a
     * row for each of the four fields that is non-null. If all four are null, only the title and
     * an empty table appear.
     */
    private void showPedigree() {
        if (!mHorse.hasPedigree()) {
            return;
        }

        TitleSeparator titleSeparator = new TitleSeparator(this);
        titleSeparator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleSeparator.setTitle(R.string.pedigree);
        titleSeparator.setLineResource(R.color.purple_fei);
        llView.addView(titleSeparator);
        TableLayout table = new TableLayout(this);
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        table.setPadding(SportApp.dipToPx(5, this), SportApp.dipToPx(5, this), SportApp.dipToPx(5, this), SportApp.dipToPx(5, this));

        if (mHorse.getStudBookCode() != null) {
            table.addView(infoTableRow(R.string.lab_studbook, mHorse.getStudBookCode()));
        }
        if (mHorse.getSireName() != null) {
            table.addView(infoTableRow(R.string.lab_sire, mHorse.getSireName()));
        }
        if (mHorse.getDamName() != null) {
            table.addView(infoTableRow(R.string.lab_dame, mHorse.getDamName()));
        }
        if (mHorse.getSireOfDamName() != null) {
            table.addView(infoTableRow(R.string.lab_sire_of_dame, mHorse.getSireOfDamName()));
        }
        llView.addView(table);
    }

    /**
     * Adds nothing without endurance qualification data. The level row appears only for a nonzero
     * level. The "currently in rest period" yes/no row is always added. The start–end date row is
     * added only while the horse is in a rest period.
     */
    private void showEnduranceQualification() {
        if (!mHorse.hasEnduranceQualification()) {
            return;
        }

        TitleSeparator titleSeparator = new TitleSeparator(this);
        titleSeparator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleSeparator.setTitle(R.string.endurance_qualification);
        titleSeparator.setLineResource(R.color.lightGreen);
        llView.addView(titleSeparator);
        TableLayout table = new TableLayout(this);
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        table.setPadding(SportApp.dipToPx(5, this), SportApp.dipToPx(5, this), SportApp.dipToPx(5, this), SportApp.dipToPx(5, this));

        if (mHorse.getEnduranceQualifLevel() != 0) {
            table.addView(infoTableRow(R.string.lab_qualification_level, SportApp.getEventQualification(mContext, mHorse.getEnduranceQualifLevel())));
        }
        // The value is null, so `infoTableRow` gives this label both columns.
        table.addView(infoTableRow(String.format(getString(R.string.lab_currently_rest_period)) + " " + getString(mHorse.isInRestPeriod()?R.string.yes:R.string.no), null));
        if (mHorse.isInRestPeriod()) {
            String val = String.format(getString(R.string.lab_rest_period)) + " " + SportApp.formatDate(mHorse.getEnduranceQualifRestStartDate()) + " - " + SportApp.formatDate(mHorse.getEnduranceQualifRestEndDate());
            table.addView(infoTableRow(val, null));
        }

        llView.addView(table);
    }

    /**
     * Lets callers pass a string resource id instead of text.
     */
    private TableRow infoTableRow(int labelRes, String val) {
        return infoTableRow(getString(labelRes), val);
    }
    /**
     * Builds a label/value row for a two-column table. When `val` is null there is only one cell,
     * and it spans both columns.
     */
    private TableRow infoTableRow(String label, String val) {
        TableRow tr = new TableRow(this);
        TextView labelTv = new TextView(this);
        labelTv.setText(label);
        tr.addView(labelTv);

        if (val != null) {
            TextView valTextView = new TextView(this);
            valTextView.setPadding(SportApp.dipToPx(5, this), 0, 0, 0);

            valTextView.setText(val);
            tr.addView(valTextView);
        } else {
            // Without a value the label spans both columns
            TableRow.LayoutParams trlp = (TableRow.LayoutParams)labelTv.getLayoutParams();
            trlp.span = 2;
        }
        return tr;
    }

    /**
     * Adds nothing when there are no latest results. Otherwise it shows a venue header per show,
     * followed by that show's result rows.
     */
    private void showLatestResults() {
        if (mHorse.getLatestResults().size() == 0) {
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        TitleSeparator titleSeparator = new TitleSeparator(this);
        titleSeparator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleSeparator.setTitle(R.string.latest_results);
        titleSeparator.setLineResource(R.color.blue);
        llView.addView(titleSeparator);

        // Group the results by show
        HashMap<Integer, Show> shows = new HashMap<>();
        // Both maps are keyed by show uid: one holds the `Show` shown in the header, the other its
        // results in list order. `HashMap` iteration order is unspecified, so shows may not appear
        // in the order of the result list.
        HashMap<Integer, ArrayList<Result>> showResults = new HashMap<>();
        for (Result r: mHorse.getLatestResults()) {
            // Assumes every result's competition, event and show are non-null.
            int showUid = r.getCompetition().getEvent().getShow().getShowUid();
            ArrayList<Result> results = showResults.get(showUid);
            // The first result for a uid creates its list and records the `Show`, and later ones
            // append to that list. For example, results A(show 10), B(show 20), C(show 10) give 10
            // → [A, C] and 20 → [B], with show 10's header taken from A.
            if (!showResults.containsKey(showUid)) {
                results = new ArrayList<>();
                results.add(r);
                showResults.put(showUid, results);
                shows.put(showUid, r.getCompetition().getEvent().getShow());
            } else {
                results.add(r);
            }
        }

        for (Map.Entry<Integer, Show> entry : shows.entrySet()) {
            int showUid = entry.getKey();
            Show show = entry.getValue();
            View view  = inflater.inflate(R.layout.item_result_show, null, false);
            TextView tv = (TextView)view.findViewById(R.id.tv);
            tv.setText(show.getVenue());
            llView.addView(view);

            for (Result result : showResults.get(showUid)) {
                view  = inflater.inflate(R.layout.item_ah_result, null, false);
                TextView tvInfo = (TextView)view.findViewById(R.id.tvInfo);
                TextView tvInfoCp = (TextView)view.findViewById(R.id.tvInfoCp);
                TextView tvEvent = (TextView)view.findViewById(R.id.tvEvent);
                TextView tvEventCp = (TextView)view.findViewById(R.id.tvEventCp);
                TextView tvRankPosition = (TextView)view.findViewById(R.id.tvRankPosition);

                tvInfo.setText(result.getFirstCompetitor().getLabelName());
                tvInfoCp.setText(SportApp.formatDate(result.getCompetition().getStartDate()) + "  - " + result.getCompetition().getRuleCode());
                tvEvent.setText(result.getCompetition().getEvent().getTypeCode());
                // A null height leaves this cell empty.
                tvEventCp.setText(result.getObstacleHeight());

                // A rank of 0 means no placing, so the position status is shown in its place.
                if (result.getRankPosition() != 0) {
                    tvRankPosition.setText(String.valueOf(result.getRankPosition()));
                } else {
                    tvRankPosition.setText(result.getPositionStatusUid());
                }
                llView.addView(view);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
