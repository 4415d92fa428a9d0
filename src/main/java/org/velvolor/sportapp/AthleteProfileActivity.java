/*
 * Shows the profile of the athlete held in the SportApp singleton's profileAthlete field. onCreate
 * builds an empty vertical layout inside a scroll view, shows a blocking progress dialog and asks
 * the athlete to download its profile. When the download callback fires, loadData appends an info
 * header, an endurance qualification table, results grouped by show and a list of current horses
 * to llView, skipping each section that has nothing to show. Tapping the bio opens
 * WebViewActivity, and tapping a horse passes it to HorseProfileActivity through the same
 * singleton, so the singleton field must be set before this activity starts.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.velvolor.sportapp.classes.Athlete;
import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.Horse;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.Result;
import org.velvolor.sportapp.classes.Show;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.views.TitleSeparator;

public class AthleteProfileActivity extends Activity {
    
    /**
     * Vertical container inside the scroll view. Every section is appended to it, so sections
     * appear in the order loadData builds them.
     */
    private LinearLayout llView;
    
    /**
     * Read once from the singleton in onCreate. Every section reads the downloaded data from this
     * same object.
     */
    private Athlete mAthlete;
    private Context mContext;
    // Null once the activity is destroyed, which tells a late download callback to do nothing.
    private ProgressDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = this;
        ActionBar actionbar = getActionBar();
        
        // The athlete arrives through the singleton rather than the intent. If nothing was set,
        // the activity closes at once and nothing below runs, including the download.
        mAthlete = SportApp.getInstance().profileAthlete;
        if (mAthlete == null){
            finish();
            return;
        }
        
        if (actionbar != null){
            actionbar.setDisplayHomeAsUpEnabled(true); // icone in action bar
            actionbar.setTitle(mAthlete.getLabelName());
        }
        
        // A ScrollView takes a single child, so all content goes into llView, which wraps its
        // height and lets the scroll view scroll.
        ScrollView scrollview=new ScrollView(this);
        scrollview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        llView = new LinearLayout(this);
        llView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        llView.setOrientation(LinearLayout.VERTICAL);
        scrollview.addView(llView);
        
        setContentView(scrollview);
        
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(getString(R.string.please_wait));
        // The dialog cannot be cancelled or closed by an outside touch, so the user waits until
        // onFinish or onDestroy dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        
        // Kept for the tracker call, because inside the anonymous callback 'this' refers to the
        // callback object.
        final Activity activity = this;
        
        mAthlete.downloadProfile(new HttpRequest.RequestResponse(){
            @Override
            public void onFinish(boolean success) {
                if (progressDialog == null) return;

                // sauvegarde les consultations de fiche athlete
                SportApp.getInstance().consultsAthlete(mAthlete);

                // Sections are built before the dialog is dismissed, so the user never sees the
                // empty scroll view. The callback ignores success and always rebuilds the
                // views.
                loadData();
                progressDialog.dismiss();
                
                // Screen tracking and the person id property are recorded only after the download
                // returns, whatever its outcome.
                SportAppApplication tracker = (SportAppApplication)getApplication();
                tracker.trackScreenName(activity, "Athlete Profile Screen");
                tracker.trackUserProperty("personFeiId", String.valueOf(mAthlete.getFeiId()));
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
     * Each method appends to llView, so this call order is the on-screen order. Nothing clears
     * llView first, so a second call would add a second copy of every section.
     */
    private void loadData(){
        showInfo();
        showEnduranceQualification();
        showLatestResults();
        showCurrentHorses();

    }

    /**
     * Inflates the header with photo, name, country and discipline chips. Unlike the later
     * sections, this header is always added.
     */
    private void showInfo(){
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.item_ah_info, null, false);
        
        // Only an athlete with a bio URL gets a tappable header with a cell background. Otherwise
        // the arrow hint is hidden.
        if (mAthlete.getBioUrl() != null){
            v.setClickable(true);
            v.setBackgroundResource(R.drawable.bg_cell);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL is checked again at click time, then passed with the athlete's label
                    // name as the "url" and "title" extras.
                    if (mAthlete.getBioUrl() != null) {
                        Intent intent = new Intent(mContext, WebViewActivity.class);
                        intent.putExtra("url", mAthlete.getBioUrl());
                        intent.putExtra("title", mAthlete.getLabelName());
                        startActivity(intent);
                    }
                }
            });
        } else{
            v.findViewById(R.id.ivArrow).setVisibility(View.GONE);
        }
        
        ImageView ivPhoto = (ImageView)v.findViewById(R.id.ivPhoto);
        TextView tvName = (TextView)v.findViewById(R.id.tvName);
        TextView tvCountry = (TextView)v.findViewById(R.id.tvCountry);
        ImageView ivCountry = (ImageView)v.findViewById(R.id.ivCountry);

        // When no Country is found for the NOC code, the whole country row is hidden rather than
        // showing an empty flag and name.
        Country country = SportApp.getInstance().getCountry(mAthlete.getCountryCodeNOC(), true);
        mAthlete.showPhoto(this, ivPhoto);
        tvName.setText(mAthlete.getLabelName());
        if (country != null){
            SportApp.getInstance().setFlagImageIntoImageView(mAthlete.getCountryCodeNOC(), ivCountry);
            tvCountry.setText(country.getName());
        } else{
            View llCountry = v.findViewById(R.id.llCountry);
            llCountry.setVisibility(View.GONE);
        }
        
        FlowLayout llDisciplines = (FlowLayout)v.findViewById(R.id.llDisciplines);
        
        // One chip is built per entry of the returned list. An empty list hides the disciplines
        // container.
        ArrayList<Integer> disciplines = SportApp.getArrayDisciplines(mAthlete.getRegistrations());
        
        if (disciplines.size() > 0){
            for (Integer discipline : disciplines){

                // Each chip is a horizontal LinearLayout holding a 19 dp icon and a 12 sp label.
                // The 5 dp right and bottom margins space the chips when FlowLayout wraps them
                // onto new lines.
                LinearLayout llDiscipline = new LinearLayout(this);
                FlowLayout.LayoutParams lparams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                lparams.setMargins(0, 0, SportApp.dipToPx(5, this), SportApp.dipToPx(5, this));
                llDiscipline.setLayoutParams(lparams);

                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams iv_param = new LinearLayout.LayoutParams(SportApp.dipToPx(19, this), SportApp.dipToPx(19, this));
                iv_param.setMargins(0, 0, SportApp.dipToPx(3, this), 0);
                iv.setLayoutParams(iv_param);
                iv.setImageResource(SportApp.disciplineDrawable(this, discipline, true));
                llDiscipline.addView(iv);

                TextView tv = new TextView(this);
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tv.setText(SportApp.disciplineString(this, discipline));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                llDiscipline.addView(tv);

                llDisciplines.addView(llDiscipline);
            }
        } else{
            llDisciplines.setVisibility(View.GONE);
        }
        
        llView.addView(v);
    }

    /**
     * The whole section is skipped unless the athlete has an endurance qualification. A level of 0
     * omits the level row, but the penalty points row is always added, so a qualified athlete at
     * level 0 shows only penalty points.
     */
    private void showEnduranceQualification(){
        if (!mAthlete.hasEnduranceQualification()) return;

        TitleSeparator ts = new TitleSeparator(this);
        ts.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ts.setTitle(R.string.endurance_qualification);
        ts.setLineResource(R.color.purple_fei);
        llView.addView(ts);

        TableLayout tl = new TableLayout(this);
        tl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tl.setPadding(SportApp.dipToPx(5, this), SportApp.dipToPx(5, this), SportApp.dipToPx(5, this), SportApp.dipToPx(5, this));

        if (mAthlete.getEnduranceQualifLevel() != 0){
            tl.addView(infoTableRow(R.string.lab_qualification_level, SportApp.getEventQualification(mContext, mAthlete.getEnduranceQualifLevel())));
        }

        tl.addView(infoTableRow(R.string.lab_penality_points, String.valueOf(mAthlete.getEnduranceQualifPenalityPoints())));

        llView.addView(tl);
    }

    /**
     * Groups the latest results by show UID, then writes one venue header per show followed by
     * that show's result rows.
     */
    private void showLatestResults(){
        if (mAthlete.getLatestResults().size() == 0) return;

        LayoutInflater inflater = getLayoutInflater();

        TitleSeparator ts = new TitleSeparator(this);
        ts.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ts.setTitle(R.string.latest_results);
        ts.setLineResource(R.color.lightGreen);
        llView.addView(ts);

        // 1 vue par show (item_result_show => item_ah_result), donc par ShowUID

        HashMap<Integer, Show> hashShow = new HashMap<>();
        HashMap<Integer,ArrayList<Result>> hashResults = new HashMap<>();

        // Example: results r1, r2 and r3 with show UIDs 7, 9 and 7 give hashResults {7: [r1, r3],
        // 9: [r2]}. hashShow keeps the Show from r1 for 7 and from r2 for 9. Within a show,
        // results keep their list order.
        for (Result result : mAthlete.getLatestResults()) {
            int showUid = result.getCompetition().getEvent().getShow().getShowUid();

            ArrayList<Result> arrayResult = hashResults.get(showUid);

            // The first result for a UID creates its list and records its Show. Later results for
            // that UID only append to the existing list.
            if (!hashResults.containsKey(showUid)){
                arrayResult = new ArrayList<>();
                arrayResult.add(result);

                hashResults.put(showUid, arrayResult);

                // on range les shows
                hashShow.put(showUid, result.getCompetition().getEvent().getShow());
            }
            else{
                arrayResult.add(result);
            }
        }

        // Shows are emitted in HashMap iteration order, which need not match the order of the
        // latest results list.
        for (Map.Entry<Integer, Show> showEntry : hashShow.entrySet()){
            int showUid = showEntry.getKey();
            Show show = showEntry.getValue();

            View v = inflater.inflate(R.layout.item_result_show, null, false);
            TextView tv = (TextView)v.findViewById(R.id.tv);
            tv.setText(show.getVenue());
            llView.addView(v);

            // Every key in hashShow was put into hashResults in the same step, so this lookup
            // finds a list.
            for (Result result : hashResults.get(showUid)){
                View vg = inflater.inflate(R.layout.item_ah_result, null, false);

                TextView tvInfo = (TextView)vg.findViewById(R.id.tvInfo);
                TextView tvInfoCp = (TextView)vg.findViewById(R.id.tvInfoCp);
                TextView tvEvent = (TextView)vg.findViewById(R.id.tvEvent);
                TextView tvEventCp = (TextView)vg.findViewById(R.id.tvEventCp);
                TextView tvRankPosition = (TextView)vg.findViewById(R.id.tvRankPosition);

                tvInfo.setText(result.getHorsesName(", ").toUpperCase());
                tvInfoCp.setText(SportApp.formatDate(result.getCompetition().getStartDate()) + "  - " + result.getCompetition().getRuleCode());
                tvEvent.setText(result.getCompetition().getEvent().getTypeCode());
                tvEventCp.setText( result.getObstacleHeight() );

                // A rank of 0 is treated as unranked, and the position status text is shown in the
                // rank column instead.
                if (result.getRankPosition() != 0) {
                    tvRankPosition.setText(String.valueOf(result.getRankPosition()));
                } else{
                    tvRankPosition.setText(result.getPositionStatusUid());
                }

                llView.addView(vg);
            }
        }
    }

    /**
     * Adds one tappable row per current horse under a separator. An athlete with no horses gets no
     * section.
     */
    private void showCurrentHorses(){
        if (mAthlete.getCurrentHorses().size() == 0) return;

        LayoutInflater inflater = getLayoutInflater();

        TitleSeparator ts = new TitleSeparator(this);
        ts.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ts.setTitle(R.string.current_horses);
        ts.setLineResource(R.color.blue);
        llView.addView(ts);

        for (final Horse horse : mAthlete.getCurrentHorses()){
            View v = inflater.inflate(R.layout.item_result_horse, null, false);
            TextView tv = (TextView)v.findViewById(R.id.tv);
            tv.setText(horse.getName());
            llView.addView(v);

            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The horse is handed to the next screen through a singleton field, the same
                    // way this activity receives its athlete, so it must be set before
                    // startActivity.
                    SportApp.getInstance().profileHorse = horse;
                    startActivity(new Intent(mContext, HorseProfileActivity.class));
                }
            });
        }
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    private TableRow infoTableRow(int titleId, String value){
        return infoTableRow(getString(titleId), value);
    }

    /**
     * Builds a title and value row for the table. With a null value, the title alone spans both
     * columns. Its params are read after addView, since the TableRow supplies
     * TableRow.LayoutParams to the added child.
     */
    private TableRow infoTableRow(String title, String value){
        TableRow tr = new TableRow(this);

        TextView tvT = new TextView(this);
        tvT.setText(title);
        tr.addView(tvT);

        if (value != null){
            TextView tvV = new TextView(this);
            tvV.setPadding(SportApp.dipToPx(5, this), 0, 0, 0);
            tvV.setText(value);
            tr.addView(tvV);
        } else{
            TableRow.LayoutParams params = (TableRow.LayoutParams) tvT.getLayoutParams();
            params.span = 2;
        }
        return tr;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The action bar up button enabled in onCreate acts as back, returning to the previous
        // screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
