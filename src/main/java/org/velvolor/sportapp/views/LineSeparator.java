/*
 * Vertical view drawing a 10dp white spacer above a 2dp line. The line colour comes from the
 * separatorLineColor XML attribute, white by default, or later from setLineColor or
 * setLineResource. Both constructors build the children through init(). The code-only constructor
 * leaves the line with no background until a setter is called.
 */
package org.velvolor.sportapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import org.velvolor.sportapp.R;

public class LineSeparator extends LinearLayout {

    private LinearLayout llSeparator ;
    private LinearLayout llLine ;

    public LineSeparator(Context context) {
        super(context);
        init();
    }
    public LineSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.LineSeparator,
                0, 0);

        // init() must run before setLineColor, because it creates llLine.
        init();
        setLineColor( a.getColor( R.styleable.LineSeparator_separatorLineColor, context.getResources().getColor( R.color.white ) ) );
        // The TypedArray is recycled only after the colour has been read from it.
        a.recycle();
    }

    protected void init() {
        setOrientation(VERTICAL);

        llSeparator = new LinearLayout(getContext());
        llSeparator.setBackgroundResource( android.R.color.white );
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, dipToPx( 10 ));
        llSeparator.setLayoutParams( params );
        addView( llSeparator );

        llLine = new LinearLayout(getContext());
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, dipToPx( 2 ));
        llLine.setLayoutParams( lineParams );
        addView( llLine );
    }

    protected int dipToPx( int dipValue ) {
        // Converts with the display density and truncates. For example, 10dp at density 2.0 gives
        // 20px, and 2dp at density 1.5 gives 3px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
    }

    public void setLineColor( int color ) {
        llLine.setBackgroundColor( color );
    }

    public void setLineResource( int resource ) {
        llLine.setBackgroundResource( resource );
    }
}
