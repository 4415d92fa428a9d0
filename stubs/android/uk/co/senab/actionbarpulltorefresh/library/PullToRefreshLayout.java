/*
 * Stand-in for the ActionBar-PullToRefresh library, which no package registry serves.
 * A FrameLayout: pulling its content down (while the content is at its top) starts a refresh,
 * shows a progress bar and calls the listener; setRefreshComplete() ends it.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private final float mPullDistance;
    private final ProgressBar mProgress;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private float mDownY = -1;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPullDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);
        addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setRefreshComplete() {
        mRefreshing = false;
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        mProgress.bringToFront();
    }

    /**
     * Sees every event of a gesture, also once the content (a list that scrolls) has asked its
     * parents not to intercept: when the pull starts a refresh, the content's gesture is cancelled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!trackPull(ev))
            return super.dispatchTouchEvent(ev);
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    /** Content that takes no touch still lets its gesture be a pull. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    private boolean trackPull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = contentAtTop() ? ev.getY() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDownY >= 0 && !mRefreshing && ev.getY() - mDownY > mPullDistance) {
                    mDownY = -1;
                    mRefreshing = true;
                    mProgress.setVisibility(View.VISIBLE);
                    if (mListener != null)
                        mListener.onRefreshStarted(this);
                    return true;
                }
                return false;
            default:
                mDownY = -1;
                return false;
        }
    }

    private boolean contentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mProgress && child.canScrollVertically(-1))
                return false;
        }
        return true;
    }
}
