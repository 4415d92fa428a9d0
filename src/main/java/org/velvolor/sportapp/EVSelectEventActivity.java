/*
 * Lets the user tick which events of the shared week to include, plus one final row that toggles
 * showing all ranked athletes. The week, the checked list and the toggle flag all live on the
 * SportApp singleton. The adapter edits the checked list in place. onBackPressed stores that list
 * on SportApp and returns RESULT_OK, so the caller reads the choice from SportApp rather than from
 * a result intent. With no week loaded, the screen closes at once.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.velvolor.sportapp.classes.SportApp;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EVSelectEventActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        JSONObject week = SportApp.getInstance().evWeek;

        if(week==null){
            finish();
            return;
        }

        // set action bar
        if(actionBar!=null) {
            try {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // A JSON error here leaves the bar titles unset, but the list is still built.
                actionBar.setTitle(String.format(getString(R.string.week_number_label), week.getInt("year"), week.getInt("week")));
                actionBar.setSubtitle(String.format("%s - %s", SportApp.formatDate(SportApp.parseDate(week.getString("startDate"))), SportApp.formatDate(SportApp.parseDate(week.getString("endDate")))));
            } catch (JSONException e) {}
        }

        // init events list
        ArrayList<JSONObject> events = new ArrayList<JSONObject>();
        // If the array fails partway, the events read so far are kept.
        try {
            JSONArray evs = week.getJSONArray("events");
            for(int i=0;i<evs.length();i++)
                events.add(evs.getJSONObject(i));
        } catch (JSONException e) {}

        // set list adapter
        ArrayList<JSONObject> checkedEvents = SportApp.getInstance().evCheckedEvents;
        // Without an earlier selection, a new empty list is used. It reaches SportApp only when
        // the user goes back.
        if(checkedEvents==null){
            checkedEvents = new ArrayList<JSONObject>();
        }
        setListAdapter(new EventsArrayAdapter(EVSelectEventActivity.this, events, checkedEvents));

    }

    /**
     * Handle clicks on top bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // Up is routed through onBackPressed, so the selection is stored there too.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle back button press
     */
    @Override
    public void onBackPressed() {

        // store checked events
        EventsArrayAdapter adapter = (EventsArrayAdapter)getListAdapter();
        // The cast holds because onCreate always sets an EventsArrayAdapter before any back press
        // can reach here.
        SportApp.getInstance().evCheckedEvents = adapter.getCheckedEvents();

        // set result and finish
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    public static class EventsArrayAdapter extends ArrayAdapter<JSONObject> {

        private LayoutInflater mInflater;
        ArrayList<JSONObject> checkedEvents;

        public EventsArrayAdapter(Context context, List<JSONObject> events, ArrayList<JSONObject> checkedEvents) {
            super(context, R.layout.item_ev_cb_event, events);

            this.checkedEvents = checkedEvents;

            mInflater = LayoutInflater.from(context);
        }

        public boolean isCheckedEvent(JSONObject event){
            // Uses List.contains, so an event counts as checked only when an equal object is in
            // the list.
            return checkedEvents.contains(event);
        }

        public void setCheckedEvent(JSONObject event, boolean isChecked){
            // Clicks always pass the negation of the current state, so an event is never added
            // twice by clicking.
            if(isChecked)
                checkedEvents.add(event);
            else
                checkedEvents.remove(event);
        }

        public ArrayList<JSONObject> getCheckedEvents(){
            return checkedEvents;
        }

        @Override
        public int getCount() {
            // One row is added after the events for the all-athletes toggle. With 3 events there
            // are 4 rows, and position 3 is the toggle.
            return super.getCount() + 1;
        }

        private class ViewHolderEvent {
            public TextView tv;
            public ImageView iv;

            public void setChecked(boolean isChecked){
                if(isChecked)
                    iv.setImageResource(R.drawable.checkmark_event_selected);
                else
                    iv.setImageResource(R.drawable.checkmark_event);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolderEvent viewHolder = null;
            // The holder is kept in the row's tag so a recycled row skips the findViewById
            // lookups.
            if(convertView==null){
                viewHolder = new ViewHolderEvent();
                convertView = mInflater.inflate(R.layout.item_ev_cb_event, null);
                viewHolder.tv = (TextView)convertView.findViewById(R.id.tv);
                viewHolder.iv = (ImageView)convertView.findViewById(R.id.iv);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolderEvent)convertView.getTag();
            }

            // fill-in data
            String text = "";
            // The last position is the toggle row, not an event, so getItem must not be called for
            // it.
            if(position==getCount()-1){

                text += getContext().getString(R.string.display_all_ranked_athletes);
                viewHolder.setChecked(SportApp.getInstance().evIsDisplayAllAth);

                // The listener is replaced on every bind because a recycled row may still carry an
                // event row's listener.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flipping the flag on SportApp and notifying the adapter redraws the tick
                        // mark.
                        SportApp.getInstance().evIsDisplayAllAth = !SportApp.getInstance().evIsDisplayAllAth;
                        notifyDataSetChanged();
                    }
                });

            }else{
                final JSONObject event = getItem(position);

                // if exception occured (json exception), only empty string will be set
                try {
                    String eventText = event.getString("typeCode");
                    eventText += " - ";
                    eventText += event.getJSONObject("venue").getString("name");
                    eventText += " - ";
                    eventText += event.getString("hostNFCodeNOC");
                    text += eventText;
                }catch (Exception e){}

                // The tick is set even when the text failed to build, so it always matches the
                // checked list.
                viewHolder.setChecked(isCheckedEvent(event));

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles membership, then redraws so the tick mark follows the list.
                        setCheckedEvent(event, !isCheckedEvent(event));
                        notifyDataSetChanged();
                    }
                });
            }

            // set text
            viewHolder.tv.setText(text);

            return convertView;
        }
    }
}
