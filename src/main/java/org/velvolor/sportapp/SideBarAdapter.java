/*
 * Builds the side menu and handles its taps. Rows run in a fixed order: a user header at 0, the
 * main menu labels, a discipline header, nine discipline check rows and a footer. getItemViewType,
 * getView, isDiscipline, getDiscipline and onItemClick all work out row kinds from
 * MainMenuItems.size(). Discipline taps toggle bits in a local filter mask that is first read from
 * SportApp and exposed through getFilterDisciplines. Login and logout, home and reports are handed
 * to a SideBarListener or start activities. notifyDataSetChanged reloads both the menu labels and
 * the mask.
 */
package org.velvolor.sportapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.velvolor.sportapp.classes.FEIDiscipline;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;

public class SideBarAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * The hosting activity, used for strings, inflating, dialogs and starting screens.
     */
    private Activity mContext;
    /**
     * Labels of the main menu rows in display order. Its size shifts the position of every row
     * after it.
     */
    private List<String> MainMenuItems;
    private LayoutInflater mInflater;

    /**
     * Bit mask of selected disciplines, one bit per FEIDiscipline flag.
     */
    private int filterDisciplines;

    /**
     * True while the footer sound plays, so further touches start no second player.
     */
    private boolean isPlayingSound;

    public SideBarAdapter(Activity context) {
        mContext = context;

        mInflater = LayoutInflater.from(mContext);

        filterDisciplines = SportApp.getInstance().getFilterDisciplines();

        LoadMainMenuItems();
    }

    /**
     * Callbacks for actions the hosting screen handles itself; each call is skipped while no
     * listener is set.
     */
    public interface SideBarListener {
        void onUserLogout();

        void onHomeSelected();

        void onMyReportSelected();
    }

    private SideBarListener sideBarListener;

    @Override
    public void notifyDataSetChanged() {
        // The mask is read again from SportApp, so toggles made in onItemClick that were not
        // stored there are replaced.
        filterDisciplines = SportApp.getInstance().getFilterDisciplines();

        LoadMainMenuItems();

        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Six kinds: 0 logged-in header, 1 login header, 2 menu item, 3 disciplines header, 4
        // discipline, 5 footer.
        return 6;
    }

    @Override
    public int getCount() {
        int mainMenuItems = MainMenuItems.size();

        // One user header, one discipline header, the menu labels, then ten rows: nine disciplines
        // and the footer. With four labels that makes 16 rows, with the footer at 15.
        return 1 + 1 + mainMenuItems + 10;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return User.getInstance().isLogged() ? 0 : 1;
        else
            if (position >= 1 && position <= MainMenuItems.size())
        return 2;
            else
                if (position == MainMenuItems.size() + 1)
                    return 3;
                else
                    if (isDiscipline(position))
                        return 4;
                else
                    return 5;
}

    @Override
    public Object getItem(int i) {
        // Rows are told apart by position alone, so no item object is returned; onItemClick works
        // from the position too.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;

        // The header never reuses convertView and is inflated fresh on each call, so its layout
        // matches the current login state.
        if (position == 0) {
            // user header

            if (User.getInstance().isLogged()) {
                rowView = mInflater.inflate(R.layout.item_logged, null, false);

                TextView tvName = (TextView) rowView.findViewById(R.id.tvName);
                TextView tvFeiId = (TextView) rowView.findViewById(R.id.tvFEIId);

                tvName.setText(User.getInstance().getFullName());
                tvFeiId.setText(String.valueOf(User.getInstance().getFeiId()));
            } else {
                rowView = mInflater.inflate(R.layout.item_login, null, false);
            }
        } else if (position >= 1 && position <= MainMenuItems.size()) {

            if (convertView == null) {
                rowView = mInflater.inflate(R.layout.item_sidebar, null, false);
            } else {
                rowView = convertView;
            }

            TextView tvItem = (TextView) rowView.findViewById(R.id.tv);

            // indent the separator on all but the last element
            if (position < MainMenuItems.size()) {
                // dipToPx scales 5 dp to the screen density.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rowView.findViewById(R.id.vSep).getLayoutParams();
                params.setMargins(dipToPx(5), 0, 0, 0);
            } else {
                // A recycled view drops the indent when it becomes the last item.
                ((RelativeLayout.LayoutParams) rowView.findViewById(R.id.vSep).getLayoutParams()).setMargins(0, 0, 0, 0);
            }

            // Menu rows start at position 1, so position minus one indexes the label list.
            tvItem.setText(MainMenuItems.get(position - 1));
        } else if (position == MainMenuItems.size() + 1) {
            // disciplines

            if (convertView == null) {
                rowView = mInflater.inflate(R.layout.item_sidebar_header, null, false);
            } else {
                rowView = convertView;
            }

            TextView tvItem = (TextView) rowView.findViewById(R.id.tv);
            tvItem.setText(R.string.my_disciplines);

        } else if (isDiscipline(position)) {
            if (convertView == null) {
                rowView = mInflater.inflate(R.layout.item_sidebar_discipline, null, false);
            } else {
                rowView = convertView;
            }

            CheckedTextView ctv = (CheckedTextView) rowView.findViewById(R.id.ctv);

            // Discipline rows begin two past the menu size; with four labels, position 6 maps to
            // index 0, jumping.
            int disc = getDiscipline(position);
            // discipline name and filter state
            ctv.setText(SportApp.disciplineString(mContext, disc));
            // Checked when every bit of the flag is set in the mask; for example, mask 5 and flag
            // 4 give 5 & 4 = 4, so the row is checked.
            ctv.setChecked((filterDisciplines & disc) == disc);

            // indent the separator on all but the last element
            if (position < MainMenuItems.size() + 10) {
                // Only discipline rows before the last one set the indent.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rowView.findViewById(R.id.vSep).getLayoutParams();
                params.setMargins(dipToPx(5), 0, 0, 0);
            }

        } else {

            if (convertView == null) {
                rowView = mInflater.inflate(R.layout.item_sidebar_footer, null, false);
            } else {
                rowView = convertView;
            }

            LinearLayout llAppVersion = (LinearLayout) rowView.findViewById(R.id.llAppVersion);
            // Touching the version line plays a short sound. The listener is set again each time
            // the row is bound.
            llAppVersion.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning true consumes the touch even while a sound is still playing.
                    if (isPlayingSound) return true;

                    isPlayingSound = true;

                    MediaPlayer mediaPlayer = MediaPlayer.create(mContext, R.raw.notif);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            isPlayingSound = false;
                            // On completion the flag is cleared and the player released, so the
                            // next touch can play again.
                            mediaPlayer.release();
                        }
                    });
                    mediaPlayer.start();
                    return true;
                }
            });

            // get the app version
            TextView tvAppVersion = (TextView) rowView.findViewById(R.id.tvAppVersion);
            String stringAppVersion = mContext.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME;
            // Debug and staging builds add their type after the version name; release and any
            // other type show only the name and version.
            switch (BuildConfig.BUILD_TYPE)
            {
                case "debug":
                    stringAppVersion += " Debug";
                    break;
                case "staging":
                    stringAppVersion += " Staging";
                    break;
                case "release":
                    break;
            }
            tvAppVersion.setText(stringAppVersion);
        }

        return rowView;
    }

    protected void LoadMainMenuItems() {
        // A new list is built on each call. "My reports" is added only when the user may see team
        // reports, so the list holds three or four labels.
        MainMenuItems = new ArrayList<String>();

        MainMenuItems.add(mContext.getString(R.string.invitations));
        MainMenuItems.add(mContext.getString(R.string.home));
        if (User.getInstance().canShowTeamReports())
            MainMenuItems.add(mContext.getString(R.string.my_reports));
        MainMenuItems.add(mContext.getString(R.string.help));
    }

    protected boolean isDiscipline(int position) {
        // The nine positions just after the disciplines header; with four labels, positions 6 to
        // 14.
        return position > (MainMenuItems.size() + 1) && position <= (MainMenuItems.size() + 10);
    }

    // maps a discipline row to its discipline bit flag
    protected int getDiscipline(int position) {
        int discipline = 0;
        // index counts from the first discipline row; positions outside the nine rows give 0.
        int index = (position - MainMenuItems.size()) - 2;

        switch (index) {
            case 0:
                discipline = FEIDiscipline.FEIDisciplineJumping;
                break;
            case 1:
                discipline = FEIDiscipline.FEIDisciplineDressage;
                break;
            case 2:
                discipline = FEIDiscipline.FEIDisciplineEventing;
                break;
            case 3:
                discipline = FEIDiscipline.FEIDisciplineDriving;
                break;
            case 4:
                discipline = FEIDiscipline.FEIDisciplineEndurance;
                break;
            case 5:
                discipline = FEIDiscipline.FEIDisciplineVaulting;
                break;
            case 6:
                discipline = FEIDiscipline.FEIDisciplineReining;
                break;
            case 7:
                discipline = FEIDiscipline.FEIDisciplineParaDressage;
                break;
            case 8:
                discipline = FEIDiscipline.FEIDisciplineParaDriving;
                break;
        }

        return discipline;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String item = null;

        // Main menu taps are recognised by label text, compared with the same strings
        // LoadMainMenuItems used.
        if (i > 0 && i <= MainMenuItems.size())
            item = MainMenuItems.get(i - 1);

        if (i == 0) {
            if (User.getInstance().isLogged()) {
                // logout
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(User.getInstance().getLabelName());

                // Athletes get a two-item list, with view profile at 0 and logout at 1; other
                // users get a single logout button. Both dialogs have a cancel button.
                if (User.getInstance().isAthlete()) {
                    builder.setItems(new CharSequence[] {mContext.getString(R.string.view_my_profile), mContext.getString(R.string.logout)}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // isAthlete is read again at tap time to decide between logout and
                            // profile.
                            if ((User.getInstance().isAthlete() && which == 1) || (!User.getInstance().isAthlete() && which == 0)) {
                                User.getInstance().logout();
                                if (sideBarListener != null)
                                    sideBarListener.onUserLogout();
                            } else if (User.getInstance().isAthlete() && which == 0) {
                                SportApp.getInstance().displayProfileAthlete(User.getInstance().toAthlete(), mContext);
                            }
                        }
                    });
                } else {
                    builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // logout
                            User.getInstance().logout();
                            if (sideBarListener != null)
                                sideBarListener.onUserLogout();
                         }
                    });
                }
                    builder.setNegativeButton(android.R.string.cancel, null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
            } else {
                // login
                Intent intent = new Intent(mContext, LoginActivity.class);
                mContext.startActivity(intent);
            }
        } else if (item != null && item.equals(mContext.getString(R.string.invitations))) {
            Intent intent;
            // Invitations need a login, so logged-out users are sent to the login screen instead.
            if (User.getInstance().isLogged()) {
                intent = new Intent(mContext, InvitationsActivity.class);
            } else {
                intent = new Intent(mContext, LoginActivity.class);
            }
            mContext.startActivity(intent);
        } else if (item != null && item.equals(mContext.getString(R.string.home))) {
            if (sideBarListener != null) {
                sideBarListener.onHomeSelected();
            }
        } else if (item != null && item.equals(mContext.getString(R.string.my_reports))) {
            if (sideBarListener != null) {
                sideBarListener.onMyReportSelected();
            }
        } else if (item != null && item.equals(mContext.getString(R.string.help))) {
            Intent intent = new Intent(mContext, HelpActivity.class);
            mContext.startActivity(intent);
        } else if (isDiscipline(i)) {
            // The tapped row's checked state drives the toggle: XOR clears the bit when the row is
            // checked, and OR sets it otherwise. Changes stay in this adapter's mask until they
            // are read through getFilterDisciplines.
            CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.ctv);

            int disc = getDiscipline(i);

            if (ctv.isChecked()) {
                // remove discipline
                filterDisciplines = filterDisciplines ^ disc;
                ctv.setChecked(false);
            } else {
                // add discipline
                filterDisciplines = filterDisciplines | disc;
                ctv.setChecked(true);
            }
        }

    }

    public int getFilterDisciplines() {
        return filterDisciplines;
    }

    public SideBarListener getSideBarListener() {
        return sideBarListener;
    }

    public void setSideBarListener(SideBarListener sideBarListener) {
        this.sideBarListener = sideBarListener;
    }

    protected int dipToPx(int dipValue) {
        // Converts density-independent pixels to pixels, truncated to int; for example, 5 dip at
        // density 2.0 gives 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, mContext.getResources().getDisplayMetrics());
    }
}
