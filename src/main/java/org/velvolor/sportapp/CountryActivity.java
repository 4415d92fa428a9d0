/*
 * Lets the user pick a country from the list held by the SportApp singleton and hands the choice
 * back to the caller. Each row shows the country name with its NOC code below it. Tapping a row
 * puts that NOC code into the result intent under "nocCode" and closes the screen.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.SportApp;

public class CountryActivity extends ListActivity {
    public static int REQUEST_CODE = 1000;
    private CountryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle(R.string.choose_country);
        }

        ArrayList<Country> countries = SportApp.getInstance().getCountries();
        mAdapter = new CountryAdapter(this, countries);
        setListAdapter(mAdapter);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Country country = mAdapter.getItem(position);

        Intent intent = new Intent();
        intent.putExtra("nocCode", country.getNocCode());
        // Result code 0 has the same value as Activity.RESULT_CANCELED, so a caller has to check
        // for the "nocCode" extra instead of the code; backing out sends no intent at all.
        setResult(0, intent);
        finish();
    }


    /**
     * Wraps the country list as given; positions map directly onto list indices.
     */
    private class CountryAdapter extends BaseAdapter {

        ArrayList<Country> mList;
        LayoutInflater mInflater;

        public CountryAdapter(Context context, ArrayList<Country> list) {
            mList = list;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Country getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the row position.
            return position;
        }

        @Override
        public View getView(int pos, View v, ViewGroup arg2) {

            Country item = getItem(pos);
            if (v == null) {
                // The platform two-line layout puts the name in text1 and the NOC code in text2.
                v = mInflater.inflate(android.R.layout.simple_list_item_2, arg2, false);
                if (v == null) return null;
            }

            TextView tvText1 = (TextView) v.findViewById(android.R.id.text1);
            TextView tvText2 = (TextView) v.findViewById(android.R.id.text2);

            tvText1.setText(item.getName());
            tvText2.setText(item.getNocCode());

            return v;
        }

    }
}
