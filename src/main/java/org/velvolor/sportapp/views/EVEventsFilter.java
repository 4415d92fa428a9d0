/*
 * Collapsible filter view that switches between a one-line label row and a scrollable two-column
 * list of selectable events, animating height and crossfading between them. setEvents builds one
 * row per JSON event, selects every row and measures the list so its height can be capped.
 * Selection lives in parallel lists: events[i] belongs to the row views[i], and selectedEvents
 * holds the chosen event objects. Each row's TextView enabled flag mirrors its selection, and a
 * tap toggles it and reports the live selectedEvents list to the listener. setEvents must be
 * called before setSelectedEvents, because the lists are null until then. isAnimating is shared
 * with the animation listener so animations never overlap.
 */
package org.velvolor.sportapp.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.velvolor.sportapp.R;
import org.velvolor.sportapp.classes.SportApp;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EVEventsFilter extends RelativeLayout {
    /**
     * Animation length in milliseconds.
     */
    private static final long ANIMATION_DURATION = 300;
    private RelativeLayout layoutLabel ;
    private RelativeLayout layoutEvents ;
    /**
     * Natural height of the event list, capped at maxHeight by setEvents; it is the expand target
     * and the collapse starting height.
     */
    private int heightEvents;
    private EVEventsFilterListener mEVEventsFilterListener ;
    private boolean isAnimating = false ;

    /**
     * events and views are parallel: index i of one matches index i of the other, and
     * selectedEvents contains objects taken from events.
     */
    ArrayList<JSONObject> events;
    ArrayList<ViewGroup> views;
    ArrayList<JSONObject> selectedEvents;

    public interface EVEventsFilterListener {
        void onSelectedEventsChanged(ArrayList<JSONObject> selectedEvents);
    }

    public EVEventsFilter( Context context ) {
        super( context );
        setupView();
    }

    public EVEventsFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    public EVEventsFilter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView();
    }

    private void setupView() {
        layoutLabel = new RelativeLayout( this.getContext() ) ;
        // The label row is 50dp high; its measured height is the floor that the animated height
        // never goes below.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, SportApp.dipToPx(50, getContext()));
        layoutLabel.setLayoutParams( params );
        addView( layoutLabel );

        // Layout Arrow
        ImageButton ivArrow = new ImageButton( this.getContext() );
        RelativeLayout.LayoutParams paramsArrow = new RelativeLayout.LayoutParams( SportApp.dipToPx(30, getContext()), SportApp.dipToPx(50, getContext()) );
        paramsArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        paramsArrow.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ivArrow.setLayoutParams( paramsArrow );
        ivArrow.setId( R.id.ivArrow );
        ivArrow.setImageResource( R.drawable.next_item );
        ivArrow.setBackgroundResource( android.R.color.transparent );
        layoutLabel.addView( ivArrow );

        // The arrow on the label row expands to the event list.
        ivArrow.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            showEvents( true );
        }});

        // TextView
        TextView textView = new TextView( this.getContext() );
        RelativeLayout.LayoutParams paramsTV = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        paramsTV.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        textView.setLayoutParams( paramsTV );
        textView.setText( R.string.display_full_event_list );
        layoutLabel.addView( textView );
        // Both parts start GONE; the showLabel(false) call at the end of setupView makes only the
        // label visible.
        layoutLabel.setVisibility( View.GONE );

        // LayoutEvents
        layoutEvents = new RelativeLayout( this.getContext() );
        RelativeLayout.LayoutParams paramsLR = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        layoutEvents.setLayoutParams( paramsLR );
        layoutEvents.setVisibility( View.GONE );
        addView( layoutEvents );

        showLabel(false);
    }

    public void setEvents( JSONArray jsonEvents, int maxHeight ) throws JSONException {
        events = new ArrayList<>() ;
        views = new ArrayList<>() ;
        selectedEvents = new ArrayList<>() ;
        // A second call replaces the list of the first.
        layoutEvents.removeAllViews();

        // Layout Arrow
        ImageButton ivArrow = new ImageButton( this.getContext() );
        RelativeLayout.LayoutParams paramsArrow = new RelativeLayout.LayoutParams( SportApp.dipToPx(30, getContext()), SportApp.dipToPx(50, getContext()) );
        paramsArrow.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        paramsArrow.addRule( RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ivArrow.setLayoutParams( paramsArrow );
        ivArrow.setId( R.id.ivArrow );
        ivArrow.setImageResource( R.drawable.next_item );
        ivArrow.setBackgroundResource( android.R.color.transparent );
        layoutEvents.addView( ivArrow );

        // The arrow inside the list collapses back to the label.
        ivArrow.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            showLabel( true );
        }});

        LinearLayout ll ;
        ScrollView scrollView;
        scrollView = new ScrollView( this.getContext() );
        RelativeLayout.LayoutParams paramsSV = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        paramsSV.addRule( RelativeLayout.LEFT_OF, ivArrow.getId() );
        scrollView.setLayoutParams( paramsSV );

        ll = new LinearLayout( this.getContext() );
        ll.setOrientation( LinearLayout.VERTICAL );
        int padding = SportApp.dipToPx(10, getContext()) ;
        ll.setPadding( padding, padding, padding, padding );

        LinearLayout llh = null ;
        for (int i=0; i<jsonEvents.length(); i++) {
            // Rows hold two events each: an even index opens a new horizontal row, and the next
            // index joins it. For example, 5 events give 3 rows, the last with one cell.
            if (i%2==0) {
                llh = new LinearLayout( this.getContext() );
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
                llh.setLayoutParams( params );
                ll.addView( llh );
            }

            JSONObject event = jsonEvents.getJSONObject( i );
            final LinearLayout layoutEvent = new LinearLayout( this.getContext() );
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
            // Weight 1 lets the cells of a row share its width.
            layoutParams.weight = 1.0f;
            int eventPadding = SportApp.dipToPx( 3, getContext() );
            layoutEvent.setPadding( eventPadding, eventPadding, eventPadding, eventPadding );
            layoutEvent.setLayoutParams( layoutParams );

            // Icon
            ImageView iconEvent = new ImageView( this.getContext() );
            LinearLayout.LayoutParams paramsIcon = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
            iconEvent.setLayoutParams( paramsIcon );
            iconEvent.setId( R.id.iv );
            layoutEvent.addView( iconEvent );

            // Label
            final TextView textView = new TextView( this.getContext() );
            LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
            textView.setLayoutParams( paramsTextView );
            // Text is "typeCode - venue name - hostNFCodeNOC"; a missing key throws JSONException
            // out of setEvents, leaving the list partly built.
            textView.setText( String.format( "%s - %s - %s", event.getString( "typeCode" ), event.getJSONObject( "venue" ).getString( "name" ), event.getString( "hostNFCodeNOC" ) ) );
            textView.setSingleLine();
            textView.setEllipsize( TextUtils.TruncateAt.END );
            textView.setId( R.id.textView );
            layoutEvent.addView( textView );

            if (llh != null) { llh.addView( layoutEvent ); }

            layoutEvent.setOnClickListener( new OnClickListener() { @Override public void onClick(View v) {
                // The TextView's enabled flag is the current selection state, so the click flips
                // it.
                setSelectedEvent(event, !textView.isEnabled());
                if (mEVEventsFilterListener != null) {
                    // The listener receives the live selectedEvents list, not a copy.
                    mEVEventsFilterListener.onSelectedEventsChanged( selectedEvents );
                }
            }} );

            views.add( layoutEvent );
            events.add( event );
        }
        // Every event starts selected, and the listener is not called for this.
        selectAll();
        scrollView.addView( ll );
        layoutEvents.addView( scrollView );
        // Measuring with UNSPECIFIED gives the list's full natural height. For example, a natural
        // 600px with maxHeight 400 sets the scroll view to 400 and heightEvents to 400.
        layoutEvents.measure( MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ), MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ) );
        heightEvents = layoutEvents.getMeasuredHeight();
        if (heightEvents > maxHeight) {
            paramsSV.height = maxHeight;
            heightEvents = maxHeight ;
        }
    }

    private void setSelectedLayout(ViewGroup layout, boolean selected) {
        TextView tv = layout.findViewById( R.id.textView );
        ImageView icon = layout.findViewById( R.id.iv );
        if (selected) {
            icon.setImageResource( R.drawable.checkmark_event_selected );
            tv.setTextColor( getResources().getColor( android.R.color.black ) );
        } else {
            icon.setImageResource( R.drawable.checkmark_event );
            tv.setTextColor( getResources().getColor( R.color.gray ) );
        }
        // The enabled flag records selection for the row click handler; only the colours and icon
        // are visual.
        tv.setEnabled( selected );
    }

    public void showEvents( boolean animated ) {
        if (!animated) {
            layoutLabel.setVisibility( View.GONE );
            layoutEvents.setVisibility( View.VISIBLE );
        } else {
            animateView(true);
        }
    }

    public void showLabel( boolean animated ) {
        if (!animated) {
            layoutLabel.setVisibility( View.VISIBLE );
            layoutEvents.setVisibility( View.GONE );
        } else {
            animateView(false);
        }
    }

    /**
     * Clears the selection and then selects the given events, without notifying the listener.
     * indexOf compares with equals, which JSONObject does not override, so the objects must be the
     * same instances passed through setEvents.
     */
    public void setSelectedEvents( ArrayList<JSONObject> events ) {
        deselectAll();
        for (JSONObject event: events) {
            setSelectedEvent( event, true );
        }
    }

    private void selectAll() {
        for (JSONObject event: events) {
            setSelectedEvent( event, true );
        }
    }

    private void deselectAll() {
        for (JSONObject event: events) {
            setSelectedEvent( event, false );
        }
    }

    /**
     * Looks up the row through the parallel lists. Selecting adds without a membership check,
     * while deselecting removes one occurrence, so selectAll and setSelectedEvents first start
     * from an empty or cleared selection.
     */
    private void setSelectedEvent( JSONObject event, boolean selected ) {
        ViewGroup v = views.get( events.indexOf( event ) ) ;
        setSelectedLayout( v, selected );
        if (selected) {
            selectedEvents.add( event );
        } else {
            selectedEvents.remove( event );
        }
    }

    public void setEVEventsFilterListener(EVEventsFilterListener listener) {
        mEVEventsFilterListener = listener ;
    }

    /**
     * True expands from the label to the event list; false collapses back. Calls while an animation
     * runs are ignored.
     */
    private void animateView( final boolean expand ) {
        if (isAnimating) {
            return;
        }

        // Expanding grows from the label height to heightEvents; collapsing starts at
        // heightEvents. minHeight keeps either direction at least as tall as the label.
        final int initialHeight = expand ? layoutLabel.getMeasuredHeight() : heightEvents;
        final int targetHeight = expand ? heightEvents : layoutLabel.getHeight();
        final int minHeight = layoutLabel.getMeasuredHeight();
        final EVEventsFilter mThis = this ;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                int newHeight;
                if (interpolatedTime == 1) {
                    // On the last frame the height returns to WRAP_CONTENT, so the view sizes to
                    // whichever part stays visible after onAnimationEnd hides the other.
                    newHeight = LayoutParams.WRAP_CONTENT;

                } else if (expand) {
                    // For example, with a 150px label and heightEvents 400, t=0.25 gives
                    // max(100,150)=150 and t=0.5 gives 200.
                    newHeight = Math.max((int) (targetHeight * interpolatedTime), minHeight);
                } else {
                    newHeight = Math.max(initialHeight - (int)(initialHeight * interpolatedTime), minHeight);
                }

                mThis.getLayoutParams().height = newHeight;
                mThis.requestLayout();

                // The incoming part fades in while the outgoing part fades out.
                float alpha = expand ? interpolatedTime : 1 - interpolatedTime ;
                layoutEvents.setAlpha( alpha );
                layoutLabel.setAlpha( expand ? 1-interpolatedTime : interpolatedTime );
            }

            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation arg0) {
                if (expand) {
                    layoutLabel.setVisibility( View.GONE);
                } else {
                    layoutEvents.setVisibility( View.GONE);
                }
                isAnimating = false;
            }
            public void onAnimationRepeat(Animation arg0) {
            }
            public void onAnimationStart(Animation arg0) {
                // Both parts are visible during the animation: the incoming one is shown here at
                // alpha 0, and the outgoing one is hidden in onAnimationEnd.
                isAnimating = true;
                if (expand) {
                    layoutEvents.setVisibility( View.VISIBLE );
                    layoutEvents.setAlpha( 0 );
                } else {
                    layoutLabel.setVisibility( View.VISIBLE );
                    layoutLabel.setAlpha( 0 );
                }
            }
        });

        a.setDuration(ANIMATION_DURATION);

        startAnimation(a);
    }
}
