/*
 * Shows, for each event of the selected week, the signed-in athlete's entry status or ranking
 * position. The owning week activity calls onRankingSelected, which starts loadData. Its callback
 * picks the athlete's record out of the ranking response, fills the two maps keyed by eventUid,
 * and installs a fresh EVMyInvitationAdapter. The adapter takes its rows from the week activity's
 * events array and looks each eventUid up in those maps. setLoading keeps at most one blocking
 * dialog open between a request and its answer.
 */
package org.velvolor.sportapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.velvolor.sportapp.classes.Ranking;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for display athlete invitation status.
 */
public class EVMyInvitationFragment extends Fragment implements EVWeekActivity.EVWeekListener {

    /** owning week activity */

    EVWeekActivity evWeekActivity;

    /** list of the week events */
    private ListView listView;

    /** progress dialog for a heavy operation */
    private ProgressDialog progressDialog;

     /**
      * Keyed by eventUid; both maps are filled only from the signed-in user's athlete record and
      * are cleared on each load, so nothing of an earlier ranking stays.
      */
     HashMap<Integer, JSONObject> enteredEvents;
     /**
      * Holds every position of the athlete, entered or not; enteredEvents holds only the positions
      * whose entry is not null, so its keys are a subset of this map's.
      */
     HashMap<Integer, JSONObject> eventPosition;

    /**
     * Constructor
     */
    public EVMyInvitationFragment() {
    }

    /**
     * Creating layout
     */
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the ListView is the root and is returned as the whole
        // fragment view.
        listView = (ListView)inflater.inflate(R.layout.activity_ev_my_invitation_status,null);

        // The activity comes from its static mThis field, not from getActivity(). Registering here
        // means ranking selections reach this fragment only once its view exists.
        evWeekActivity = EVWeekActivity.mThis;
        evWeekActivity.setEVMyInvitationFragmentListener(this);
        // Both maps are created before any load can run, so the callback and the adapter never
        // meet a null map. A recreated view starts with empty maps.
        enteredEvents = new HashMap<>();
        eventPosition = new HashMap<>();

        return listView;
    }

    /**
     * Loading data
     */
    private void loadData(boolean forceRefresh){
        // With no ranking chosen there is nothing to ask for, and no dialog is shown.
        if (evWeekActivity==null || evWeekActivity.getSelectedRanking()==null) return;
        setLoading(true);

        // The request is keyed by the selected ranking and the activity's year and week number.
        // forceRefresh is passed through unchanged.
        User.getInstance().requestEntryViewerEntriesRanking(evWeekActivity.getSelectedRanking(), evWeekActivity.getYear(), evWeekActivity.getWeekNumber(), new User.EntryViewerEntriesListener() {
            @Override
            public void onFinish(boolean success, JSONArray response) {
                // A screen left before the answer came has nothing to show it in; its dialog went
                // with it in onDestroy.
                if (getActivity() == null) {
                    return;
                }
                if (!success){
                    setLoading(false);
                    return;
                }

                // Cleared only after a successful answer, so a failed request leaves the previous
                // ranking's rows as they were.
                enteredEvents.clear();
                eventPosition.clear();
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject entry = response.getJSONObject(i);
                        JSONObject athlete = entry.getJSONObject("athlete");
                        // Entries of other athletes are skipped by comparing person ids.
                        if (User.getInstance().getPersonUid() != athlete.getInt("personUid"))
                        {
                            continue;
                        }

                        JSONArray positions = entry.getJSONArray("positions");

                        for (int k=0; k<positions.length(); k++)
                        {
                            JSONObject position = positions.getJSONObject(k);
                            // Every position is recorded, even without an entry, so unentered
                            // events can still show their rank.
                            eventPosition.put( position.getInt("eventUid"), position);

                            // A null entry means the athlete is ranked for the event but not
                            // entered in it.
                            if(position.isNull("entry"))
                                continue;

                            enteredEvents.put( position.getInt("eventUid"), position);
                        }

                        // Only the first record matching the user is read; any later record for
                        // the same person is ignored.
                        break;
                    }
                }catch (JSONException ex){
                    // An answer that does not parse is a failure too.
                    setLoading(false);
                    return;
                }
                // A new adapter on each load makes the list redraw from the refilled maps.
                setListAdapter(new EVMyInvitationAdapter(getActivity()));
                setLoading(false);
            }
        }, forceRefresh);
    }

    /**
     * Show/hide progress dialog
     */
    private void setLoading(boolean isLoading) {

        // A second call with true while a dialog is showing does nothing. Overlapping loads
        // therefore share one dialog, and the first call with false closes it.
        if (isLoading) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        } else {
            if (progressDialog != null) {
                // Nulling the field lets the next load create a new dialog.
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Track screen name and user property
     */
    @Override
    public void onResume(){
        super.onResume();

        SportAppApplication app = SportAppApplication.getInstance();
        if(app!=null){
            // Reports the screen name and the person id to analytics each time the fragment
            // becomes visible.
            app.trackScreenName(getActivity(), "Entries Visibility - My invitation status");
            app.trackUserProperty("personFeiId", User.getInstance().getFeiIdAsString());
        }
    }

    /**
     * A load still running when the screen goes ends with no dialog left behind.
     */
    @Override
    public void onDestroy() {
        setLoading(false);
        super.onDestroy();
    }

    @Override
    public void onRankingSelected(Ranking ranking) {
        // A plain selection lets User answer from whatever it already holds, since forceRefresh is
        // false.
        this.loadData(false);
    }


    /**
     * Sets the adapter of the events list
     * @param listAdapter list adapter
     */
    public void setListAdapter(EVMyInvitationAdapter listAdapter) {
        listView.setAdapter(listAdapter);
    }


    /**
     * Rows are the week's events in array order. getItem and getItemId return placeholders, so
     * getView reads all row data directly from the week and the two maps.
     */
    public class EVMyInvitationAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        /**
         * Constructor
         * @param context activity context
         */
        public EVMyInvitationAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            try {
                // The count follows the week's events array; a week with no "events" field gives
                // an empty list.
                return evWeekActivity.getWeek().getJSONArray("events").length();
            } catch (JSONException e) {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as is, so every view below gets reset for the new
                // event.
                convertView = mInflater.inflate(R.layout.item_ev_my_invitation_event, null);
            }

            try {
                JSONObject event = evWeekActivity.getWeek().getJSONArray("events").getJSONObject(position);
                int eventUid = event.getInt("eventUid");
                TextView tvEvent = (TextView)convertView.findViewById(R.id.tvEvent);
                TextView tvPosition = (TextView)convertView.findViewById(R.id.tvPosition);
                TextView tvStatusEntry = (TextView)convertView.findViewById(R.id.tvStatusEntry);
                ImageView ivFlag = (ImageView)convertView.findViewById(R.id.ivFlag);

                tvEvent.setText(String.format("%1$s - %2$s - %3$s", event.getString("typeCode"), event.getJSONObject("venue").getString("name"), event.getString("hostNFCodeNOC")));
                SportApp.getInstance().setFlagImageIntoImageView(event.getString("hostNFCodeNOC"), ivFlag);

                // Both labels start hidden, and at most one is shown by the branches below.
                tvPosition.setVisibility(View.GONE);
                tvStatusEntry.setVisibility(View.GONE);

                // The mode is chosen for the whole list. If the athlete has any entry that week,
                // rows show entry status; otherwise they show positions. For example, if the
                // athlete entered event 10 but not event 11, row 10 shows a status and row 11
                // shows "-".
                if (enteredEvents.size()!=0)
                {
                    // draw status
                    if (enteredEvents.containsKey(eventUid))
                    {
                        // display entry status
                        tvStatusEntry.setVisibility(View.VISIBLE);

                        JSONObject enteredEvent = enteredEvents.get(eventUid);
                        JSONObject entry = enteredEvent.getJSONObject("entry");
                        String statusCode = entry.getString("entryStatus");

                        // Status codes are compared ignoring case.
                        if (statusCode.equalsIgnoreCase("A-ACCEP"))
                        {
                            tvStatusEntry.setBackgroundResource(R.drawable.bg_ev_status_accepted);
                            tvStatusEntry.setText(R.string.status_accepted);
                        }
                        else if (statusCode.equalsIgnoreCase("A-DEFIN"))
                        {
                            tvStatusEntry.setBackgroundResource(R.drawable.bg_ev_status_definite);
                            tvStatusEntry.setText(R.string.status_definite);
                        }
                        else if (statusCode.equalsIgnoreCase("A-ADDITION"))
                        {
                            tvStatusEntry.setBackgroundResource(R.drawable.bg_ev_status_addition);
                            tvStatusEntry.setText(R.string.status_addition);
                        }
                        else if (statusCode.equalsIgnoreCase("A-WAIT"))
                        {
                            // The waiting list reuses the additional-entry background but has its
                            // own text.
                            tvStatusEntry.setBackgroundResource(R.drawable.bg_ev_status_addition);
                            tvStatusEntry.setText(R.string.status_waiting_list);
                        }
                        else
                        {
                            // unknown status, hide it
                            tvStatusEntry.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        tvPosition.setVisibility(View.VISIBLE);
                        // "-" marks an event the athlete did not enter while entered in others.
                        tvPosition.setText("-");
                    }

                }
                else
                {
                    // display Position
                    tvPosition.setVisibility(View.VISIBLE);

                    if(eventPosition.containsKey(eventUid))
                    {
                        // The label is built by EVWeekActivity.getPositionLabel from the stored
                        // position object.
                        tvPosition.setText(EVWeekActivity.getPositionLabel(eventPosition.get(eventUid)));
                    }
                    else
                    {
                        // An event without a position for this athlete gets an empty label, which
                        // also clears text left by a recycled row.
                        tvPosition.setText("");
                    }
                }
            } catch (JSONException e) {
                // An event missing a field shows a blank row, not what a recycled row last showed.
                ((TextView) convertView.findViewById(R.id.tvEvent)).setText(null);
                ((ImageView) convertView.findViewById(R.id.ivFlag)).setImageDrawable(null);
                convertView.findViewById(R.id.tvPosition).setVisibility(View.GONE);
                convertView.findViewById(R.id.tvStatusEntry).setVisibility(View.GONE);
            }

            return convertView;
        }
    }

}
