package org.velvolor.sportapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.EntryHorse;
import org.velvolor.sportapp.classes.FEIEntryStatus;
import org.velvolor.sportapp.classes.Horse;
import org.velvolor.sportapp.classes.Show;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;
import org.velvolor.sportapp.classes.UserEntry;

/**
 * Class which extends from BaseAdapter to personalize the item and structure to show the list
 * of my entries.
 */
public class EntriesAdapter extends BaseAdapter {

    /** A class which saves the views of a Show Row. (EntriesAdapter item). */
    private class ViewHolderShow {
        public TextView tvVenue, tvDates;
        public ImageView ivDiscipline;
    }

    /** A class which saves the views of a Entry Row. (EntriesAdapter item). */
    private class ViewHolderEntry {
        LinearLayout llInfo;
        TextView tvEvent;
        LinearLayout llStatus;
    }

    /** List of entries which the user has made (to show). */
    private ArrayList<UserEntry> mList;

    /** List of shows for the show rows. One show is stored for each show and discipline
     * that has entries.
     */
    // Shows of the entries
    private ArrayList<Show> shows = new ArrayList<>();
    
    /** Map which links a show with its correspondent entries. [key : value] => [showUid-discipline : entries] */
    // Entries of each Show
    private ArrayMap<String, ArrayList<EntryHorse>> showsEntryHorses = new ArrayMap<>();
    
    /** The context in which this EntriesAdapter is used. */
    private Context mContext;

    /** Inflater used to create the views of the ListView. */
    private LayoutInflater mInflater;

    /** String used to filter the list of entries. */
    private String searchText;
    
    /**
     * Class constructor. Constructs an EntriesAdapter with certain arguments.
     * @param context context in which the adapter is used.
     * @param entries list of entries which populate the rows of the adapter.
     * @param search string used to filter the entries list.
     */
    public EntriesAdapter(Context context, ArrayList<UserEntry> entries, String search) {
        searchText = (search == null) ? null : search.toLowerCase();
        setList(entries);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Set a list in the adapter to filter and format it.
     * @param list list of entries to show.
     */
    protected void setList(ArrayList<UserEntry> list) {
        mList = list;
        formatList();
    }

    /** Format the current list entry in a list available to the adapter to show in the get view. */
    protected void formatList() {
        shows.clear();
        showsEntryHorses.clear();
        UserEntry userEntry;
        Show show;
        EntryHorse entryHorse;
        String key;
        boolean search_nationality = false;

        // Three letters matching a country NOC code switch the filter to the show's nationality
        // only; venue and horse names are then not searched.
        if (searchText != null && searchText.length() == 3) {
            // Check if the string is a country.
            ArrayList<Country> countries = SportApp.getInstance().getCountries();
            for (Country country : countries) {
                String nationality = country.getNocCode();
                if (nationality.equalsIgnoreCase(searchText)) {
                    // Consider this string as a nationality.
                    search_nationality = true;
                    break;
                }
            }
        }

        for (int i = 0; i < mList.size(); i++) {
            userEntry = mList.get(i);
            show = userEntry.getEvent().getShow();
            // A show with two disciplines gives two keys, for example 42-1 and 42-3, and so two
            // show rows.
            key = getKey(show.getShowUid(), userEntry.getEvent().getDiscipline());
            for (int j = 0; j < userEntry.getEntryHorses().size(); j++) {
                entryHorse = userEntry.getEntryHorses().get(j);
                if (searchText != null) {
                    if (!search_nationality) {
                        boolean contain_horse = false;
                        for (Horse horse : entryHorse.getHorses()) {
                            String horseName = horse.getName() == null ? "" : horse.getName().toLowerCase();
                            if (horseName.contains(searchText)) {
                                contain_horse = true;
                                break;
                            }
                        }

                        // An entry passes when its venue or any of its horse names holds the text.
                        if (!show.getVenue().toLowerCase().contains(searchText) && !contain_horse)
                            continue;
                    } else if (!show.getNOC().equalsIgnoreCase(searchText)) {
                        continue;
                    }
                }

                // A group and its show row are made only when at least one entry passes, so a show
                // never gets a row with no entries under it.
                if (showsEntryHorses.containsKey(key)) {
                    showsEntryHorses.get(key).add(entryHorse);
                } else {
                    ArrayList<EntryHorse> list = new ArrayList<EntryHorse>();
                    list.add(entryHorse);
                    // The Show object is shared, and its discipline is set to this group's. If one
                    // Show instance is listed under two disciplines, the last value set wins for
                    // both rows, and getCount rebuilds keys from that value.
                    show.setDiscipline(userEntry.getEvent().getDiscipline());
                    showsEntryHorses.put(key, list);
                    shows.add(show);
                }
            }
        }
    }

    /**
     * Gets a specific String "KEY" of certain show to identify it in the EntriesAdapter.
     * @param showId id of the show. Uid field of the show.
     * @param discipline discipline of the show.
     * @return key of the showEntry.
     */
    protected String getKey(int showId, int discipline) {
        return showId + "-" + discipline;
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    /**
     * Each show adds 1 row for itself plus 1 per entry. For example, shows with 2 and 3 entries
     * give 3 + 4 = 7 rows.
     */
    @Override
    public int getCount() {
        int counter = 0;
        if (!User.getInstance().isLogged())
            return 0;
        for(Show show : shows) {
            String key = getKey(show.getShowUid(), show.getDiscipline());
            counter += showsEntryHorses.get(key).size() + 1;
        }
        return counter;
    }
    
    /**
     * Walks the same layout as getCount: the show row first, then its entries. Positions past the
     * end return null.
     */
    @Override
    public Object getItem(int i) {
        int counter = 0;
        for(Show show : shows) {
            if (counter == i)
                return show;
            counter++;
            String key = getKey(show.getShowUid(), show.getDiscipline());
            for (EntryHorse entry : showsEntryHorses.get(key)) {
                if (counter == i) {
                    return entry;
                }
                counter++;
            }
        }
        return null;
    }
    
    @Override
    public long getItemId(int i) {
        return i;
    }
    
    /**
     * Indicates if the position belongs to a Show row or not.
     * @param position position of the row.
     * @return true if the position of the row corresponds to a show or false if does NOT.
     */
    protected boolean isShow(int position) {
        int counter = 0;

        for (Show show : shows) {
            if (counter == position)
                return true;
            String key = getKey(show.getShowUid(), show.getDiscipline());
            counter+=showsEntryHorses.get(key).size() + 1;
        }

        return false;
    }
    
    /**
     * Indicates if the position belongs to an Entry row or not.
     * @param position position of the row.
     * @return true if the position of the row corresponds to an entry or false if does NOT.
     */
    protected boolean isEntry(int position) {
        int counter = 0;
        for(Show show : shows) {
            counter++;
            String key = getKey(show.getShowUid(), show.getDiscipline());
            for (EntryHorse entry : showsEntryHorses.get(key)) {
                if (counter == position) {
                    return true;
                }
                counter++;
            }
        }
        return false;
    }
    
    /**
     * Type 0 is a show row and type 1 an entry row. This must agree with getViewTypeCount, which
     * is 2, so recycled views keep a matching holder.
     */
    @Override
    public int getItemViewType(int position) {
        if (isShow(position)) {
            return 0;
        }
        return 1;
    }
    
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (isShow(i)) {
            ViewHolderShow holder;
            if (view == null) {
                holder = new ViewHolderShow();
                view = mInflater.inflate(R.layout.item_me_show, null);
                holder.tvVenue = (TextView) view.findViewById(R.id.tvVenue);
                holder.tvDates = (TextView) view.findViewById(R.id.tvDates);
                holder.ivDiscipline = (ImageView) view.findViewById(R.id.ivDiscipline);
                view.setTag(holder);
            } else {
                holder = (ViewHolderShow) view.getTag();
            }

            Show show = (Show) getItem(i);
            holder.tvVenue.setText(show.getVenue() + " (" + show.getNOC() + ")");
            holder.tvDates.setText(SportApp.formatDate(show.getStartDate()) +
                    " - " + SportApp.formatDate(show.getEndDate()));
            holder.ivDiscipline.setImageResource(SportApp.disciplineDrawable(mContext,
                    show.getDiscipline(), true));
            return view;
        } else if (isEntry(i)) {
            ViewHolderEntry holder;
            if (view == null) {
                holder = new ViewHolderEntry();
                view = mInflater.inflate(R.layout.item_entry, null);
                holder.llInfo = (LinearLayout) view.findViewById(R.id.llInfo);
                holder.tvEvent = (TextView) view.findViewById(R.id.tvEvent);
                holder.llStatus = (LinearLayout) view.findViewById(R.id.llStatus);
                view.setTag(holder);
            } else {
                holder = (ViewHolderEntry) view.getTag();
            }

            // A recycled row still holds the previous entry's horse views.
            holder.llInfo.removeAllViews();

            EntryHorse entryHorse = (EntryHorse) getItem(i);
            for (Horse horse : entryHorse.getHorses()) {
                LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.layout_item_horse,
                        null, false);
                TextView tvHorseName = (TextView) layout.findViewById(R.id.tvHorseName);
                TextView tvFeiId = (TextView) layout.findViewById(R.id.tvHorseFeiId);

                holder.llInfo.addView(layout);

                tvHorseName.setText(horse.isSlot ?
                        mContext.getResources().getText(R.string.horse_slot) : horse.getName());
                tvFeiId.setText(horse.isSlot ? null : horse.getFeiId());

                // Every horse except the last gets a 10dp bottom margin. indexOf finds the first
                // equal element, so duplicate horses take the spacing of the first one.
                if (entryHorse.getHorses().indexOf(horse) < entryHorse.getHorses().size() - 1) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout
                            .getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, SportApp.dipToPx(10, mContext));
                    layout.setLayoutParams(layoutParams);
                }
            }

            // Event abbr.
            holder.tvEvent.setText(entryHorse.getUserEntry().getEvent().getTypeCode());

            // Status
            holder.llStatus.removeAllViews();
            // Status codes are single bit values from 2 to 512. Each known code picks its color
            // and label.
            int status = entryHorse.getStatus();
            int colorRes;
            int strRes = 0;
            switch (status) {
                case FEIEntryStatus.EntryStatusNominated:
                    colorRes = R.color.status_nominated;
                    strRes = R.string.status_nominated;
                    break;
                case FEIEntryStatus.EntryStatusDefinite:
                    colorRes = R.color.status_definite;
                    strRes = R.string.status_definite;
                    break;
                case FEIEntryStatus.EntryStatusAccepted:
                    colorRes = R.color.status_accepted;
                    strRes = R.string.status_accepted;
                    break;
                case FEIEntryStatus.EntryStatusRejected:
                    colorRes = R.color.status_rejected;
                    strRes = R.string.status_rejected;
                    break;
                case FEIEntryStatus.EntryStatusPendingSubstitution:
                    colorRes = R.color.status_pending_substitution;
                    strRes = R.string.status_pending_substitution;
                    break;
                case FEIEntryStatus.EntryStatusPendingAddition:
                    colorRes = R.color.status_pending_addition;
                    strRes = R.string.status_pending_addition;
                    break;
                case FEIEntryStatus.EntryStatusWithdrawn:
                    colorRes = R.color.status_withdrawn;
                    strRes = R.string.status_withdrawn;
                    break;
                case FEIEntryStatus.EntryStatusSubstituted:
                    colorRes = R.color.status_substituted;
                    strRes = R.string.status_substituted;
                    break;
                case FEIEntryStatus.EntryStatusWaitingList:
                    colorRes = R.color.status_waiting_list;
                    strRes = R.string.status_waiting_list;
                    break;
                default:
                    colorRes = android.R.color.transparent;
                    strRes = 0;
                    break;
            }

            // colorRes and strRes come from the switch above; an unknown status gets a transparent
            // badge without a label.
            int color = mContext.getResources().getColor(colorRes);
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, new int[]{color, color});
            gradientDrawable.setCornerRadius(4f);
            // Each call sets a new rounded background on llStatus; the old status text is cleared
            // above.
            holder.llStatus.setBackgroundDrawable(gradientDrawable);

            TextView tvStatus = new TextView(mContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (strRes != 0) tvStatus.setText(strRes);
            tvStatus.setLayoutParams(layoutParams);
            tvStatus.setTextColor(Color.WHITE);
            tvStatus.setTextSize(8f);
            tvStatus.setGravity(Gravity.CENTER);

            holder.llStatus.addView(tvStatus);
            return view;
        }

        return null;
    }
}
