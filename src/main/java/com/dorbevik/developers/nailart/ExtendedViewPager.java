/*
 * A ViewPager whose drag check defers to TouchImageView children: for such a child it returns
 * canPanHorizontally for the negated dx, and a true answer lets the child take the drag instead of
 * turning the page.
 */
package com.dorbevik.developers.nailart;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.obtevo.TouchImageView;

public class ExtendedViewPager extends ViewPager {

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof TouchImageView) {
			return ((TouchImageView) v).canPanHorizontally(-dx);
		} else {
			return super.canScroll(v, checkV, dx, x, y);
		}
	}

}
