/*
 * Shared base for the account-creation screens. It turns a substring of a SpannableString into a
 * bold, black, underline-free clickable link that runs a callback, and it opens a URL with a title
 * in WebViewActivity.
 */
package org.velvolor.sportapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

public class ACActivity extends FragmentActivity {

	class MyClickableSpan extends ClickableSpan {

		@Override
		public void onClick(View textView) {

		}

		/**
		 * Skipping the super call leaves the paint's colour unchanged and only turns underlining
		 * off; the colour comes from the ForegroundColorSpan that applyCustomSpan adds.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
		}

	};

	void applyCustomSpan(SpannableString spannable, String subString, final ACNewAccountActivity.Action action) {
		// Only the first occurrence is styled, and the substring must be present, since indexOf
		// otherwise yields -1 and the span range would start below zero.
		int indexStart = spannable.toString().indexOf(subString);
		int indexEnd = indexStart + subString.length();

		spannable.setSpan(new StyleSpan(Typeface.BOLD), indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		spannable.setSpan(new MyClickableSpan() {
			@Override
			public void onClick(View textView) {
				if(action!=null) {
					action.execute();
				}
			}
		}, indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	void openUrlInActivity(String title, String url) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		startActivity(intent);
	}
}
