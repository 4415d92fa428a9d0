/*
 * Lists the entry-viewer weeks in which the user has some access. On first appearance it requests
 * the weeks through User, then reloadList filters them into an EVWeeksAdapter whose first row is a
 * separator. Tapping a row stores that week in SportApp.evWeek and opens EVWeekActivity, which
 * reads it from there.
 */
package org.velvolor.sportapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.MyFragment;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;
import org.velvolor.sportapp.views.LineSeparator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EVWeeksFragment extends MyFragment implements AdapterView.OnItemClickListener {
    /**
     * Points at the most recently created view of this fragment and is set in onCreateView.
     */
    public static EVWeeksFragment mContext;
    private EVWeeksAdapter mAdapter;
    private ListView mListView;
    private TextView mTvNoResult;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = this;
        View result = inflater.inflate(R.layout.activity_ev_weeks, null, false);

        if (result != null) {
            mListView = (ListView) result.findViewById(R.id.listView);
            mTvNoResult = (TextView) result.findViewById(R.id.tvNoResult);

            mListView.setOnItemClickListener(this);
        }

        return result;
    }

    @Override
    public void onAppear() {
        SportAppApplication application = SportAppApplication.getInstance();
        if (application != null) {
            application.trackScreenName(getActivity(), "Entries Visibility - Weeks Screen");
            application.trackUserProperty("personFeiId", User.getInstance().getFeiIdAsString());
        }

        // After the first appearance only the tracking above runs; the weeks are not requested
        // again.
        if (!isFirstAppear()) {
            super.onAppear();
            return;
        }

        // The dialog is only created while attached, which is why the callback checks it for null.
        if (isAdded()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        User.getInstance().requestEntryViewerWeeks(new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean success) {
                // On failure no adapter is built, so the list stays empty and the no-result text
                // is not shown.
                if (!success) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                reloadList();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }, false);

        super.onAppear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // EVWeekActivity reads evWeek in onCreate, so it must be set before startActivity. Tapping
        // the separator row at position 0 stores null, and that activity finishes at once.
        SportApp.getInstance().evWeek = null;

        Intent intent = new Intent(getActivity(), EVWeekActivity.class);
        SportApp.getInstance().evWeek = mAdapter.getItem(position);
        startActivity(intent);
    }

    private void reloadList() {
        JSONArray visibleWeeks = new JSONArray();

        for (int i = 0; i < User.getInstance().getEntryViewerWeeks().length(); i++) {
            boolean isVisible = false;

            try {
                JSONObject week = User.getInstance().getEntryViewerWeeks().getJSONObject(i);
                JSONArray eventsArray = week.getJSONArray("events");

                for (int j = 0; j < eventsArray.length(); j++) {
                    JSONObject eventObject = eventsArray.getJSONObject(j);

                    // Events with a missing or null "access" never make a week visible.
                    if (!eventObject.has("access") || eventObject.isNull("access")) {
                        continue;
                    }

                    Object accessibility = eventObject.get("access");

                    // Access counts unless it is Boolean false or an empty array. Any other type
                    // counts as access. Example: true or ["x"] counts, while false or [] does not.
                    if ((accessibility.getClass() != Boolean.class || ((Boolean) accessibility)) && (accessibility.getClass() != JSONArray.class || ((JSONArray) accessibility).length() != 0)) {
                        isVisible = true;
                    }
                }

                if (isVisible) {
                    visibleWeeks.put(week);
                }
            } catch (JSONException e) {
                // Ignore this entry.
            }
        }

        mAdapter = new EVWeeksAdapter(getActivity(), visibleWeeks);
        mListView.setAdapter(mAdapter);

        if (mAdapter.getCount() == 0) {
            mListView.setVisibility(View.GONE);
            mTvNoResult.setVisibility(View.VISIBLE);
            mTvNoResult.setText(R.string.no_week_ev);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mTvNoResult.setVisibility(View.GONE);
            mTvNoResult.setText(null);
        }
    }

    public class EVWeeksAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private JSONArray weeks;

        public EVWeeksAdapter(Context context, JSONArray weeks) {
            mInflater = LayoutInflater.from(context);
            this.weeks = weeks;
        }

        @Override
        public int getCount() {
            // One extra row holds the separator, so 3 weeks give 4 rows. An empty list shows no
            // separator, which lets reloadList detect it with a count of 0.
            return weeks.length() == 0 ? 0 : weeks.length() + 1;
        }

        @Override
        public JSONObject getItem(int position) {
            try {
                // Row positions are shifted by one. Position 0 asks for index -1, which throws, so
                // the separator row has no item.
                return weeks.getJSONObject(position - 1);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep a recycled separator from being handed to a week row, and the
            // reverse.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                if (convertView == null) {
                    convertView = new LineSeparator(getActivity());
                    ((LineSeparator) convertView).setLineResource(R.color.lightGreen);
                }

                return convertView;
            }

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_ev_week, null);

                if (convertView == null) {
                    return null;
                }
            }

            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            TextView tvSubtitle = (TextView) convertView.findViewById(R.id.tvSubtitle);

            // If a key is missing, the recycled row keeps the text from the week it showed before.
            try {
                JSONObject week = getItem(position);
                tvTitle.setText(String.format(getString(R.string.week_number_label), week.getInt("year"), week.getInt("week")));
                tvSubtitle.setText(String.format("%s - %s", SportApp.formatDate(SportApp.parseDate(week.getString("startDate"))), SportApp.formatDate(SportApp.parseDate(week.getString("endDate")))));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
