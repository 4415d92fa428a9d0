/*
 * Builds the list rows for entries: a first "my entries" row when the current user has any
 * entries, then one row per visible received invitation. getCount and getView both read the User
 * singleton each time they run, so the rows follow whatever that singleton holds when the list
 * redraws. Rows are recycled through a ViewHolder kept in the view tag.
 */
package org.velvolor.sportapp;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.velvolor.sportapp.classes.AccessEntries;
import org.velvolor.sportapp.classes.User;

public class PersonsEntriesAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;

    public PersonsEntriesAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // The count is the visible invitations plus one "my entries" row, added only when entries
        // exist; for example, 2 entries and 3 invitations give 4 rows, and no entries with 3
        // invitations give 3.
        return User.getInstance().getInvitationsReceivedVisibles().size()
                + (User.getInstance().getEntries().size() == 0 ? 0 : 1);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_person_entries, parent, false);
            if (convertView == null)
                return null;

            viewHolder.rlEntries = (RelativeLayout) convertView.findViewById(R.id.rlEntries);
            viewHolder.tvEntries = (TextView) convertView.findViewById(R.id.tvEntries);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            viewHolder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
            viewHolder.ivArrow = (ImageView) convertView.findViewById(R.id.ivArrow);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Position 0 is the "my entries" row only when entries exist; otherwise every position
        // maps to an invitation.
        if (position == 0 && User.getInstance().getEntries().size() > 0) {

            viewHolder.tvTitle.setText(R.string.title_my_entries);
            viewHolder.tvEntries.setText(Integer.toString(User.getInstance().getNumberOfAcceptedEntries()));
            // A recycled view may come from an invitation row, so description and arrow visibility
            // are set explicitly on both branches.
            viewHolder.tvDescription.setVisibility(View.GONE);
            viewHolder.ivArrow.setVisibility(View.VISIBLE);
            int color = mContext.getResources().getColor(R.color.purple_fei_light);
            Drawable drawableEntriesBadge = mContext.getResources().getDrawable(R.drawable.entries_badge);
            // SRC_ATOP tints the badge drawable so its shape stays and its colour becomes the
            // row's colour.
            drawableEntriesBadge.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            viewHolder.rlEntries.setBackgroundDrawable(drawableEntriesBadge);

        } else {

            int newPosition = position;

            if(User.getInstance().getEntries().size() > 0) {
                // My entries is at first position
                newPosition--;
            }

            // Example: with entries present, position 2 reads invitation 1.
            AccessEntries invitation = User.getInstance().getInvitationsReceivedVisibles().get(newPosition);
            int numberOfAcceptedEntries = invitation.getNumberOfAcceptedEntries();
            viewHolder.tvTitle.setText(invitation.getPerson().getFullName());
            viewHolder.tvDescription.setText(invitation.getPerson().getDescription());
            viewHolder.tvEntries.setText(Integer.toString(numberOfAcceptedEntries));
            viewHolder.tvDescription.setVisibility(View.VISIBLE);

            if(invitation.getEntries().size() == 0) {
                // INVISIBLE rather than GONE keeps the arrow's space, so rows line up whether or
                // not the invitation has entries.
                viewHolder.ivArrow.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.ivArrow.setVisibility(View.VISIBLE);
            }

            // The badge is gray when the invitation has no accepted entries and green when it has
            // at least one.
            int color = (numberOfAcceptedEntries == 0) ? mContext.getResources().getColor(R.color.gray) : mContext.getResources().getColor(R.color.green);
            Drawable drawableAcceptedEntriesBadge = mContext.getResources().getDrawable(R.drawable.entries_badge);
            drawableAcceptedEntriesBadge.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            viewHolder.rlEntries.setBackgroundDrawable(drawableAcceptedEntriesBadge);
        }

        return convertView;
    }

    /**
     * Caches the row's child views in the view tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public RelativeLayout rlEntries;
        public TextView tvEntries;
        public TextView tvTitle;
        public TextView tvDescription;
        public ImageView ivArrow;
    }
}
