/*
 * Builds a separator band: a light-gray strip with a bold black uppercase title on the left and a
 * smaller gray uppercase subtitle on the right, appended after the views the parent's init adds.
 * The text comes from the title and subtitle XML attributes as string resources, or from the
 * setters. The setters need init to have created both labels first.
 */
package org.velvolor.sportapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.velvolor.sportapp.R;

public class TitleSeparator extends LineSeparator {

	private TextView tvSubtitle;
	private TextView tvTitle;

	public TitleSeparator(Context context) {
		super(context);
	}

	public TitleSeparator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.TitleSeparator, 0, 0);

		// Each attribute is applied only if present, so an unset one leaves its label empty; the
		// TypedArray is recycled after both are read.
		if (a.hasValue(R.styleable.TitleSeparator_subtitle)) {
			setSubtitle(a.getResourceId(R.styleable.TitleSeparator_subtitle, 0));
		}
		if (a.hasValue(R.styleable.TitleSeparator_title)) {
			setTitle(a.getResourceId(R.styleable.TitleSeparator_title, 0));
		}
		a.recycle();
	}

	@Override
	protected void init() {
		super.init();
		Context c = getContext();
		RelativeLayout relativeLayout = new RelativeLayout(c);

		relativeLayout.setBackgroundResource(R.color.lightGray);
		LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		relativeLayout.setLayoutParams(rp);
		relativeLayout.setPadding(dipToPx(5), dipToPx(2), dipToPx(5), dipToPx(2));
		// Zero minimum heights, here and on both labels, let the band shrink to the text plus its
		// padding.
		relativeLayout.setMinimumHeight(0);
		addView(relativeLayout);
		tvSubtitle = new TextView(c);
		RelativeLayout.LayoutParams tvSubtitleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The subtitle is placed at the right edge, and the title is bound to its left, so a long
		// title stops before it instead of overlapping.
		tvSubtitleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		tvSubtitle.setLayoutParams(tvSubtitleParams);
		tvSubtitle.setAllCaps(true);
		tvSubtitle.setMinHeight(0);
		tvSubtitle.setId(R.id.subtitle);

		tvSubtitle.setTextColor(getResources().getColor(R.color.gray));
		// setTextSize(float) takes scaled pixels, so both label sizes follow the user's font
		// scale.
		tvSubtitle.setTextSize(10);

		tvSubtitle.setGravity(Gravity.CENTER_VERTICAL);
		relativeLayout.addView(tvSubtitle);

		tvTitle = new TextView(c);
		RelativeLayout.LayoutParams tvTitleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// LEFT_OF refers to the subtitle by its id, which is why the subtitle gets one above.
		tvTitleParams.addRule(RelativeLayout.LEFT_OF, tvSubtitle.getId());
		tvTitleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		tvTitle.setMinHeight(0);
		tvTitle.setLayoutParams(tvTitleParams);
		tvTitle.setAllCaps(true);
		tvTitle.setTextSize(14);
		tvTitle.setGravity(Gravity.CENTER_VERTICAL);
		tvTitle.setTypeface(null, Typeface.BOLD);
		tvTitle.setTextColor(getResources().getColor(android.R.color.black));
		relativeLayout.addView(tvTitle);
	}

	public void setSubtitle(int res) {
		tvSubtitle.setText(res);
	}

	public void setSubtitle(String text) {
		tvSubtitle.setText(text);
	}

	public void setTitle(int res) {
		tvTitle.setText(res);
	}

	public void setTitle(String text) {
		tvTitle.setText(text);
	}
}
