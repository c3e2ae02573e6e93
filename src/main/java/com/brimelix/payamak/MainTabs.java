/*
 * Builds the four-page tab pager each time the activity is created, then attaches the new-message
 * badge to the strip's second tab view.
 */
package com.brimelix.payamak;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.astuetz.PagerSlidingTabStrip;
import com.readystatesoftware.viewbadger.BadgeView;

/**
 * Tab host: SmsTab, MessagesTab, GroupsTab and ChatTab in a ViewPager under a tab strip. The
 * fragments read their ids, extras and action bar through this activity. bv1 is the new-message
 * badge on the Messages tab: SmsTab sets its count and MessagesTab hides it.
 */
public class MainTabs extends SherlockFragmentActivity {
	public static BadgeView bv1;

	/**
	 * Tab titles by page position. getCount and getPageTitle read this array, so a fifth title
	 * would add a page that getItem maps to ChatTab until a case is added for it.
	 */
	private final String[] titles = { "پیامک ها", "پیام ها", "گروه ها", "گفتگوی آنلاین" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before any view is inflated so the inflated layouts pick it up.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tabs);
		// A fragment sets the title only when its tab is shown again, so the first tab's title is
		// set here.
		setTitle(titles[0]);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// All four pages stay created: a tab's hint only acts on an attached view, so a page made
		// when it is selected (or remade after being dropped) would miss its title and its start.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setViewPager(pager);

		// The strip holds a row of tab views; the badge goes on the second one (Messages). It is
		// made here, before SmsTab's first resume, and again whenever the host is recreated.
		bv1 = new BadgeView(this, ((ViewGroup) tabs.getChildAt(0)).getChildAt(1));
	}

	public class TabsAdapter extends FragmentPagerAdapter {

		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when its FragmentManager has no fragment for
			// the position yet. Each fragment receives its position through newInstance.
			switch (position) {
			case 0:
				return SmsTab.newInstance(position);
			case 1:
				return MessagesTab.newInstance(position);
			case 2:
				return GroupsTab.newInstance(position);
			default:
				// Reached only for position 3, because getCount is 4.
				return ChatTab.newInstance(position);
			}
		}
	}
}
