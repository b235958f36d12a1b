/*
 * Consumes every long press on the view it is set on, so the view's default long-press handling
 * never runs.
 */
package com.elvovia.ad;

import android.view.View;

public class LongClickBlocker implements View.OnLongClickListener {
	public LongClickBlocker(final FiveAdInFeed inFeed) {
	}
	@Override
	public boolean onLongClick(View v) {
		return true;
	}
}
