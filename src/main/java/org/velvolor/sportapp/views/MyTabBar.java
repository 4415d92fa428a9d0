/*
 * Horizontal bar of image tabs. addTab appends a cell holding an image button and a bottom
 * indicator, numbered from 0 in the order they are added. A tap first asks the listener's
 * onBeforeTabSelected, which can veto it. It then calls setSelectedTab, which clears every cell
 * and marks the chosen one. setSelectedTab finds the cell with getChildAt(tab), so tab numbers
 * equal child indexes while addTab is what adds children. Parts inside a cell are found through
 * their view tags.
 */
package org.velvolor.sportapp.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.velvolor.sportapp.R;
import org.velvolor.sportapp.classes.SportApp;

/**
 * Tab bar to provide like iOS toolbar.
 */

public class MyTabBar extends LinearLayout {
    /**
     * position is the index given to the last added tab and -1 before any; selectedTab stays -1
     * until a tab is selected.
     */
    private int position = -1 ;
    private int selectedTab = -1;
    private MyTabBarListener mListener ;
    private boolean showIndicator;
    /**
     * The tags are boxed Integers, and findViewWithTag compares with equals, so the same values
     * find the parts in every cell.
     */
    private final int TAG_IMAGEBUTTON = 1 ;
    private final int TAG_INDICATOR = 2 ;

    /**
     * Tab Bar listener for tap a tab.
     */
    public interface MyTabBarListener {
        boolean onBeforeTabSelected(int tab) ;
        void onTabSelected(int tab) ;
    }

    /**
     * The constructor.
     *
     * @param context the context
     */
    public MyTabBar(Context context) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOrientation( HORIZONTAL );
        showIndicator = true ;
    }

    /**
     * Define if will show the indicator for currently selected tab.
     *
     * @param visible true/false.
     */
    public MyTabBar setShowIndicator(boolean visible) {
        showIndicator = visible ;
        return this ;
    }

    /**
     * Add an tab item to the Tab Bar.
     *
     * @param idImage resource that contains the icon image.
     * @return the tab bar.
     */
    public MyTabBar addTab(int idImage){
        Context context = getContext() ;

        RelativeLayout rl = new RelativeLayout(context) ;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(params);

        ImageButton imageButton = new ImageButton(context) ;
        RelativeLayout.LayoutParams paramsIB = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The 1px right margin leaves a gap between neighbouring tabs.
        paramsIB.setMargins( 0, 0, 1, 0 );
        paramsIB.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageButton.setLayoutParams(paramsIB);
        imageButton.setImageResource(idImage);
        imageButton.setPadding(0, 0, 0, 0 );
        imageButton.setSelected(false);
        final View vIndicator = new View( context );
        imageButton.setTag(TAG_IMAGEBUTTON);
        imageButton.setBackgroundResource( android.R.color.transparent );
        // Every cell reuses this id; it only needs to be unique within the cell for the
        // indicator's ALIGN rules.
        imageButton.setId( 0x4 );

        rl.setMinimumWidth( SportApp.dipToPx( 44, getContext() ) );
        rl.addView(imageButton);

        // The indicator is 5 pixels (not dp) tall and aligned to the button's left and right
        // edges, so it matches the button's width.
        RelativeLayout.LayoutParams paramsIndicator = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, 5 );
        paramsIndicator.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        paramsIndicator.addRule(RelativeLayout.ALIGN_LEFT, imageButton.getId());
        paramsIndicator.addRule(RelativeLayout.ALIGN_RIGHT, imageButton.getId());
        vIndicator.setLayoutParams(paramsIndicator);
        vIndicator.setBackgroundColor(getResources().getColor(R.color.white));
        // INVISIBLE rather than GONE, so the indicator keeps its space in the cell.
        vIndicator.setVisibility(View.INVISIBLE);
        vIndicator.setTag(TAG_INDICATOR);
        rl.addView(vIndicator);

        addView(rl) ;

        // On Click listener
        position++ ;
        final int tabPosition = position ;
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null
                        && !mListener.onBeforeTabSelected(tabPosition)){
                    // The listener returned false, so the tap changes nothing.
                    return ;
                }
                // A tap always notifies onTabSelected when a listener is set.
                setSelectedTab(tabPosition, true);
            }
        });

        return this ;
    }

    /**
     * Set the listener.
     *
     * @param listener is to receive notification of tab selected action.
     */
    public void setOnTabSelected(MyTabBarListener listener){
        mListener = listener ;
    }

    /**
     * Change the current tab selected.
     *
     * @param tab position.
     * @param forceNotifyChange whether to notify the listener.
     */
    public void setSelectedTab( int tab, boolean forceNotifyChange ) {
        // tab must be an existing index from 0 to the number of tabs minus one; getChildAt returns
        // null otherwise.
        deselectAllTabs();

        RelativeLayout rl = (RelativeLayout)getChildAt( tab ) ;
        ImageButton imagebutton = (ImageButton) rl.findViewWithTag(TAG_IMAGEBUTTON);
        View vIndicator = rl.findViewWithTag(TAG_INDICATOR);
        if (imagebutton != null) {
            imagebutton.setSelected(true);
        }
        // showIndicator is checked at selection time, so setShowIndicator affects only later
        // selections.
        if (showIndicator && vIndicator != null) {
            vIndicator.setVisibility(View.VISIBLE);
        }
        selectedTab = tab;

        // With forceNotifyChange false, the selection changes without calling onTabSelected.
        if (forceNotifyChange && mListener != null) {
            mListener.onTabSelected(selectedTab);
        }
    }

    /**
     * Deselect all tabs.
     */
    public void deselectAllTabs(){
        for (int tab =0; tab < getChildCount(); tab++) {
            RelativeLayout rl = (RelativeLayout)getChildAt( tab ) ;
            ImageButton imagebutton = (ImageButton) rl.findViewWithTag(TAG_IMAGEBUTTON);
            View vIndicator = rl.findViewWithTag( TAG_INDICATOR );
            if (imagebutton != null) {
                imagebutton.setSelected(false);
            }
            if (vIndicator != null) {
                vIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Return the tab selected.
     *
     * @return the current tab position.
     */
    public int getSelectedTab(){
        return selectedTab ;
    }
}
