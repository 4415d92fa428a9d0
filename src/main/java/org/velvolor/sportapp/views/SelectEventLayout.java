/*
 * Shows a row of toggleable event-type labels that the user can select one at a time, alone by
 * long press, or all at once, and reports each user change to a SelectEventListener. init runs
 * only from setEvents and builds one cell per event, measuring each label. It then waits for the
 * first layout pass to learn the row width. At that point the cells are packed greedily into
 * ViewPager pages, each a SelectEventsFragment, with a dot indicator when there are two or more
 * pages. mEvents, mTv and mTvWidth are index-aligned, and mSelectedEvents holds the current
 * choice.
 */
package org.velvolor.sportapp.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import org.velvolor.sportapp.R;
import org.velvolor.sportapp.classes.Event;
import org.velvolor.sportapp.classes.SportApp;

public class SelectEventLayout extends RelativeLayout {

	private ArrayList<Event> mEvents;
	/**
	 * Current selection, matched by equals through contains and remove. Each setSelectedEvents
	 * replaces it with a fresh list, so a list obtained earlier from getSelectedEvents stops
	 * tracking later changes.
	 */
	private ArrayList<Event> mSelectedEvents = new ArrayList<Event>();

	private FragmentManager mFragmentManager;
	/**
	 * Records which image buttonCheck shows, so setButtonChecked can skip changing it again.
	 */
	private boolean isButtonChecked;

	/**
	 * Labels in the same order as mEvents; setSelectedEvents pairs the two by position.
	 */
	private ArrayList<TextView> mTv;

	private ImageButton buttonCheck;

	/**
	 * Natural pixel width of each label, keyed by the integer tag on its cell and read by
	 * EventsAdapter when packing pages.
	 */
	private HashMap<Integer, Integer> mTvWidth = new HashMap<Integer, Integer>();
	private SelectEventListener mSelectEventListener;

	public SelectEventLayout(Context context) {
		super(context);
		mTv = new ArrayList<TextView>();

	}

	public SelectEventLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTv = new ArrayList<TextView>();
	}

	public SelectEventLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTv = new ArrayList<TextView>();
	}

	@SuppressWarnings("deprecation")
	protected void init() {

		final LinearLayout mainLinearLayout = new LinearLayout(getContext());
		mainLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		addView(mainLinearLayout);

		// The select-all button exists only for two or more events; otherwise buttonCheck stays
		// null and reloadButtonCheck returns at once.
		if (mEvents != null && mEvents.size() > 1) {
			buttonCheck = new ImageButton(getContext());
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			buttonCheck.setLayoutParams(l);
			buttonCheck.setBackgroundDrawable(null);
			buttonCheck.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setSelectedEvents(mEvents);
					setButtonChecked(true);
					if (mSelectEventListener != null) {
						mSelectEventListener.onSelectedEventsChanged();
					}
				}
			});

			mainLinearLayout.addView(buttonCheck);
		}

		final LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mainLinearLayout.addView(linearLayout);

		int padding = SportApp.dipToPx(3, getContext());
		int index = 0;

		final ArrayList<View> views = new ArrayList<View>();
		for (final Event event : mEvents) {
			LinearLayout eventLayout = new LinearLayout(getContext());
			final LayoutParams eventParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			eventLayout.setGravity(Gravity.CENTER);
			eventLayout.setLayoutParams(eventParams);
			final TextView tv = new TextView(getContext());
			LayoutParams tvLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			tv.setText(event.getTypeCode());
			tv.setLayoutParams(tvLayoutParams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			tv.setPadding(2 * padding, padding, 2 * padding, padding);
			// Every label starts highlighted, matching the setSelectedEvents(mEvents) call at the
			// end of init.
			setTextViewSelected(tv, true);
			eventLayout.setTag(index);
			// A spec of 0 is UNSPECIFIED, so this gives the label's natural width including its
			// padding before any layout pass has run.
			tv.measure(0, 0);

			mTvWidth.put(index, tv.getMeasuredWidth());
			eventLayout.addView(tv);
			linearLayout.addView(eventLayout);
			views.add(eventLayout);
			mTv.add(tv);
			index++;
			eventLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The label's own selected flag decides whether the event leaves or joins the
					// list, which keeps the label and mSelectedEvents in step.
					if (tv.isSelected()) {
						mSelectedEvents.remove(event);
					} else {
						mSelectedEvents.add(event);
					}
					setTextViewSelected(tv, !tv.isSelected());
					reloadButtonCheck();
					if (mSelectEventListener != null) {
						mSelectEventListener.onSelectedEventsChanged();
					}
				}
			});
			eventLayout.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// A long press narrows the selection to this event alone and returns true to
					// consume the touch, so no click toggle follows.
					ArrayList<Event> selEvents = new ArrayList<Event>();
					selEvents.add(event);
					setSelectedEvents(selEvents);
					if (mSelectEventListener != null) {
						mSelectEventListener.onSelectedEventsChanged();
					}
					return true;
				}
			});
		}

		// The row width is unknown until layout, so building the pages waits for the first global
		// layout pass.
		ViewTreeObserver vto = linearLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				SelectEventLayout.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int width = linearLayout.getWidth();
				// The cells leave the row here because each page fragment re-parents them into its
				// own layout.
				linearLayout.removeAllViews();
				final ViewPager pager = new ViewPager(getContext());
				// The pager needs an id so the fragment manager can host its pages.
				pager.setId(R.id.vpSelectEvents);
				pager.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
				pager.setAdapter(new EventsAdapter(mFragmentManager, width, views));
				linearLayout.addView(pager);
				// Dots appear only for two or more pages. They are pinned to the bottom, and the
				// rule below places the event row above them.
				if (pager.getAdapter().getCount() >= 2) {
					final CirclePageIndicator indicator = new CirclePageIndicator(getContext());
					LayoutParams indicatorParams = new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

					indicator.setLayoutParams(indicatorParams);
					addView(indicator);
					indicator.setViewPager(pager);
					indicator.setRadius(5);
					indicator.setFillColor(getResources().getColor(R.color.purple_fei));
					indicator.setStrokeColor(getResources().getColor(R.color.gray));
					indicator.setId(R.id.ciEvents);

					RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) mainLinearLayout
							.getLayoutParams();
					mainParams.addRule(RelativeLayout.ABOVE, indicator.getId());
				}
			}
		});
		// Starts with all events selected, which also sets the select-all image through
		// reloadButtonCheck.
		setSelectedEvents(mEvents);
	}

	/**
	 * Selected labels get a filled rounded background with white text, and unselected ones get
	 * gray text and no background. The view's selected flag set at the end is what the click
	 * handler reads.
	 */
	protected void setTextViewSelected(TextView tv, boolean selected) {
		if (selected) {
			int color = getResources().getColor(R.color.purple_fei);
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
					new int[] { color, color });
			gd.setCornerRadius(4);
			tv.setBackgroundDrawable(gd);
			tv.setTextColor(getResources().getColor(R.color.white));
		} else {
			tv.setTextColor(getResources().getColor(R.color.gray));
			tv.setBackgroundDrawable(null);
		}
		tv.setSelected(selected);
	}

	public void setEvents(ArrayList<Event> events, FragmentManager manager) {
		mEvents = events;
		mFragmentManager = manager;
		// A second call replaces the row, labels and select-all button of the first.
		removeAllViews();
		mTv.clear();
		buttonCheck = null;
		isButtonChecked = false;
		init();
	}

	public void setSelectedEvents(ArrayList<Event> events) {
		// Copies the argument, so later edits to the caller's list do not change the selection.
		mSelectedEvents = new ArrayList<Event>();
		mSelectedEvents.addAll(events);
		int index = 0;
		// Walks mEvents and mTv together by index, so both must hold the same number of entries.
		for (Event event : mEvents) {
			setTextViewSelected(mTv.get(index), mSelectedEvents.contains(event));
			index++;
		}

		reloadButtonCheck();
	}

	public ArrayList<Event> getSelectedEvents() {
		return mSelectedEvents;
	}

	private void setButtonChecked(boolean checked) {
		if (checked == isButtonChecked) {
			return;
		}

		if (checked) {
			buttonCheck.setImageResource(R.drawable.checkmark_event_selected);
		} else {
			buttonCheck.setImageResource(R.drawable.checkmark_event);
		}
		isButtonChecked = checked;
	}

	public ArrayList<Event> getEvents() {
		return mEvents;
	}

	private void reloadButtonCheck() {
		if (buttonCheck == null) {
			return;
		}
		// The button counts as checked exactly when as many events are selected as exist.
		setButtonChecked(mSelectedEvents.size() == mEvents.size());
	}

	/**
	 * Packs cells, in event order, into pages no wider than the measured row width, starting a new
	 * page when the next cell would not fit.
	 */
	private class EventsAdapter extends FragmentStatePagerAdapter {
		ArrayList<SelectEventsFragment> mFragments = new ArrayList<SelectEventLayout.SelectEventsFragment>();

		public EventsAdapter(FragmentManager fm, int width, ArrayList<View> views) {
			super(fm);
			int padding = SportApp.dipToPx(5, getContext());
			// start at -padding so a line of n views counts n - 1 gaps
			int lineSize = -padding;

			int lineWidth = 0;

			ArrayList<View> pageViews = new ArrayList<View>();
			for (View view : views) {
				int w = mTvWidth.get(view.getTag());
				// Wraps when the current widths, plus one gap per view already on the line, plus
				// this view and its gap, exceed the page. For example, with width 200, gap 10 and
				// three labels of 80, the second cell gives 170 and the third would give 260, so
				// the first page holds two cells.
				if ((lineSize + w + padding) > width) {
					// calculate spacing
					double spacing = (double) (width - lineWidth)
							/ (double) (pageViews.size() + 1);
					// The spacing above splits the leftover width into size + 1 equal gaps, one
					// before each view and one after the last. For the two 80 px cells that is
					// (200 - 160) / 3, about 13.3 px.
					SelectEventsFragment f = new SelectEventsFragment();
					f.setContext(getContext());
					f.setViews(pageViews);
					f.setSpacing(spacing);
					mFragments.add(f);
					// new line
					lineSize = -padding;
					lineWidth = 0;
					pageViews = new ArrayList<View>();
				}
				lineSize += w + padding;
				lineWidth += w;
				pageViews.add(view);
			}
			// Flushes the last line; with no views at all, no page is made and getCount returns 0.
			// In the example, the third cell alone gets (200 - 80) / 2 = 60 px.
			if (pageViews.size() > 0) {
				double spacing = (double) (width - lineWidth) / (double) (pageViews.size() + 1);

				SelectEventsFragment f = new SelectEventsFragment();
				f.setContext(getContext());
				f.setViews(pageViews);
				f.setSpacing(spacing);
				mFragments.add(f);
			}

		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Returns fragments built in the constructor rather than creating pages on demand.
			return mFragments.get(position);
		}
	}

	public static class SelectEventsFragment extends Fragment {
		private ArrayList<View> mViews;
		private Context mContext;
		private double spacing;

		public SelectEventsFragment() {
		};

		public void setViews(ArrayList<View> views) {
			// Keeps the cells by reference; onCreateView moves these same views into the page.
			this.mViews = views;
		}

		public void setContext(Context c) {
			this.mContext = c;
		}

		public void setSpacing(double spacing) {
			this.spacing = spacing;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// A page the fragment manager restores after a rotation has no views; the layout
			// builds its pages anew.
			if (mViews == null) {
				return null;
			}
			LinearLayout pageLayout = new LinearLayout(mContext);
			pageLayout.setGravity(Gravity.CENTER_VERTICAL);
			for (View view : mViews) {
				// A view can have only one parent, so each cell is detached from the row or from
				// an earlier page before being added here.
				if (view.getParent() != null) {
					((LinearLayout) view.getParent()).removeView(view);
				}
				// The cast below holds because a LinearLayout converts foreign layout params when
				// a cell is first added to it. The left margin is the spacing truncated to whole
				// pixels.
				pageLayout.addView(view);
				((LinearLayout.LayoutParams) view.getLayoutParams()).setMargins((int) spacing, 0, 0,
						0);
			}
			return pageLayout;
		}
	}

	public void setSelectEventListener(SelectEventListener mSelectEventListener) {
		this.mSelectEventListener = mSelectEventListener;
	}

	/**
	 * Called after each change the user makes; setSelectedEvents itself does not call it.
	 */
	public static interface SelectEventListener {
		public void onSelectedEventsChanged();
	}
}
