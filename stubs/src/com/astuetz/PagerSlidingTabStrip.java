/*
 * Stand-in for PagerSlidingTabStrip (com.astuetz), the tab strip above the app's ViewPager. The app
 * reads the selected page as the public static int currentPosition, which the published library
 * keeps private, so this small strip replaces it: one TextView per page title in a horizontal row,
 * a tap selects that page, and currentPosition follows the selected page.
 */
package com.astuetz;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

	public static int currentPosition = 0;

	private final LinearLayout tabsContainer;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(final ViewPager pager) {
		tabsContainer.removeAllViews();
		// A pager without an adapter fails here with a NullPointerException, while the library
		// checks for this first and throws IllegalStateException.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(16, 0, 16, 0);
			// The selected tab is white on blue, the others light grey on the strip's background.
			tab.setTextColor(new ColorStateList(new int[][] {
					{ android.R.attr.state_selected }, {} }, new int[] {
					Color.WHITE, Color.LTGRAY }));
			// The selected tab gets a filled background here, whereas the library draws an
			// indicator line under the current tab.
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_selected },
					new ColorDrawable(0xFF33B5E5));
			tab.setBackgroundDrawable(background);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT, 1));
		}
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		currentPosition = position;
		// A tab may sit inside a wrapper (a badge's frame); setSelected reaches it through the wrapper.
		for (int i = 0; i < tabsContainer.getChildCount(); i++)
			tabsContainer.getChildAt(i).setSelected(i == position);
	}
}
