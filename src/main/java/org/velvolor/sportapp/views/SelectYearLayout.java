package org.velvolor.sportapp.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.velvolor.sportapp.R;
import org.velvolor.sportapp.classes.SportApp;

/**
 * A row of year labels with one highlighted. Each selection rebuilds every label. The row scrolls
 * sideways when the years are wider than the screen.
 */
public class SelectYearLayout extends LinearLayout {

	private int fromYear;
	private int toYear;
	private SelectYearListener mSelectYearListener;
	private int selectedYear = 2012;
	private final HorizontalScrollView scroll;
	private final LinearLayout row;

	public static interface SelectYearListener {
		public void onYearSelected(int year);
	}

	public SelectYearLayout(Context context, int fromYear, int toYear, int selectedYear,
			SelectYearListener l) {
		super(context);
		this.selectedYear = selectedYear;
		this.mSelectYearListener = l;
		this.fromYear = fromYear;
		this.toYear = toYear;
		scroll = new HorizontalScrollView(context);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.setFillViewport(true);
		row = new LinearLayout(context);
		scroll.addView(row);
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		reloadView();
	}

	private void reloadView() {
		row.removeAllViews();
		int padding = SportApp.dipToPx(8, getContext());
		int paddingLR = SportApp.dipToPx(5, getContext());
		int textPaddingLR = SportApp.dipToPx(8, getContext());
		int textPadding = SportApp.dipToPx(2, getContext());

		// The range is inclusive. If fromYear is greater than toYear, the row is empty.
		for (int year = fromYear; year <= toYear; year++) {
			LinearLayout l = new LinearLayout(getContext());
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// Weight 1 on every cell spreads the years evenly across a row narrower than the screen.
			p.weight = 1;
			l.setGravity(Gravity.CENTER);
			l.setLayoutParams(p);
			l.setPadding(paddingLR, padding, paddingLR, padding);

			final TextView tv = new TextView(getContext());
			LayoutParams tvLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			tv.setText(String.valueOf(year));
			tv.setLayoutParams(tvLayoutParams);
			tv.setPadding(textPaddingLR, textPadding, textPaddingLR, textPadding);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

			if (year == selectedYear) {
				int color = getResources().getColor(R.color.purple_fei);
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
						new int[] { color, color });
				gd.setCornerRadius(4);
				tv.setBackgroundDrawable(gd);
				tv.setTextColor(getResources().getColor(R.color.white));
			} else {
				tv.setTextColor(getResources().getColor(R.color.gray));
			}

			l.addView(tv);
			row.addView(l);
			l.setTag(year);
			// A tap chooses the year; a drag that scrolls the row or pulls the list does not.
			l.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int yr = (Integer) v.getTag();
					// Tapping the current year does nothing, so the listener only hears real
					// changes.
					if (yr == selectedYear) {
						return;
					}
					selectedYear = yr;
					if (mSelectYearListener != null) {
						mSelectYearListener.onYearSelected(selectedYear);
					}
					// The whole row is rebuilt so the highlight moves to the new year.
					reloadView();
				}
			});
		}
		// Once laid out, the row scrolls to have the selected year in its middle.
		scroll.post(new Runnable() {
			@Override
			public void run() {
				View selected = row.findViewWithTag(selectedYear);
				if (selected != null) {
					scroll.scrollTo(selected.getLeft() - (scroll.getWidth() - selected.getWidth()) / 2, 0);
				}
			}
		});
	}

	public SelectYearListener getSelectYearListener() {
		return mSelectYearListener;
	}

	public void setSelectYearListener(SelectYearListener mSelectYearListener) {
		this.mSelectYearListener = mSelectYearListener;
	}

	public int getSelectedYear() {
		return selectedYear;
	}

	public void setSelectedYear(int year) {
		// No listener call is made here. Only user touches notify.
		this.selectedYear = year;
		reloadView();
	}
}
