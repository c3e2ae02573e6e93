/*
 * Shows a paged list of the user's sent SMS for one category that the user picks from a dialog
 * when the screen opens. Picking a category calls showSms, which resets the list and installs a
 * scroll listener. When the last row comes into view, the listener starts a background thread that
 * runs loadMoreListItems. That runnable asks conn for 20 rows and posts returnRes to the UI
 * thread, which appends them to smsList. The loadingMore and end_user_sms flags are shared across
 * these steps and decide whether another fetch may start.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserSentSms extends SherlockActivity {
	ListView list;
	SmsAdapter adapter;
	ArrayList<HashMap<String, String>> smsList;
	/**
	 * Holds the page fetched last; the worker thread writes it and returnRes reads it on the UI
	 * thread.
	 */
	protected ArrayList<HashMap<String, String>> List;
	/**
	 * Set when a fetch returns no rows; returnRes then removes the footer and blocks further
	 * loads.
	 */
	protected boolean end_user_sms;
	HashMap<String, String> removeSmsMap;
	fn functions;
	conn connection;
	/**
	 * Gates onScroll so only one fetch runs at a time; it stays true for good once the end of the
	 * list is reached.
	 */
	boolean loadingMore = false;
	View footerView;

	/**
	 * Stays 0 when the intent carries no extras.
	 */
	Integer UserID = 0;
	/**
	 * Replaced by the cat_id of the category picked in the dialog before any fetch runs.
	 */
	Integer CatID = 0;

	SharedPreferences myPrefs;

	public UserSentSms() {
		this.smsList = new ArrayList<HashMap<String, String>>();
		removeSmsMap = new HashMap<String, String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before the view is inflated and before super.onCreate so it applies to
		// the whole screen.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		myPrefs = getSharedPreferences("p", Context.MODE_PRIVATE);

		View rootView = LayoutInflater.from(UserSentSms.this).inflate(
				R.layout.chat_admin, null);
		// The stored back_color must be a string that Color.parseColor accepts; the fallback is
		// used when none is saved.
		rootView.setBackgroundColor(Color.parseColor(myPrefs.getString(
				"back_color", "#292929")));

		setContentView(rootView);
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("پیامک های تایید نشده");

		connection = new conn(this);

		functions = new fn(this);

		Bundle ExtraInt = super.getIntent().getExtras();
		if (ExtraInt != null) {
			// Bundle.getInt gives 0 if the key is absent.
			UserID = ExtraInt.getInt("user_id");
		}

		list = (ListView) findViewById(R.id.user_inbox_list);
		try {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				}

			});

			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.loading_footer, null, false);

			ImageView loading_img = (ImageView) footerView
					.findViewById(R.id.loading_more_img);
			Animation animRotate = AnimationUtils.loadAnimation(this,
					R.anim.rotate1);

			// Anti-aliasing keeps the bitmap edges smooth while the rotate animation turns it.
			BitmapDrawable bitmapDrawable = ((BitmapDrawable) loading_img
					.getDrawable());
			bitmapDrawable.setAntiAlias(true);

			loading_img.startAnimation(animRotate);
			animRotate.reset();
			animRotate.start();

			final ArrayList<Map<String, String>> cats = functions.getCatList();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Items keeps the same order as cats, so the clicked index maps straight back to the
			// matching cat_id.
			String Items[] = new String[cats.size()];
			for (int i = 0; i < cats.size(); i++) {
				Items[i] = cats.get(i).get("cat_name");
			}

			builder.setTitle("انتخاب موضوع");
			builder.setItems(Items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					CatID = Integer.valueOf(cats.get(item).get(
							"cat_id"));
					showSms();
				}
			});
			// Cancelling the picker closes the screen, because without a category there is nothing
			// to list.
			builder.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
							onDestroy();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// The home button and the menu item with shortcut '1' both close the screen.
		if (item.getItemId() == android.R.id.home) {
			onDestroy();
			finish();
		}

		switch (item.getNumericShortcut()) {
			case '1':
				onDestroy();
				finish();
				break;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("بازگشت").setNumericShortcut('1')
				.setIcon(R.drawable.png_back)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	private void showSms() {
		try {
			try {
				// Clears any earlier footer so the list carries just one loading footer after
				// re-adding it.
				if (list.getFooterViewsCount() > 0) {
					for (int i = 0; i < list.getFooterViewsCount(); i++)
						list.removeFooterView(footerView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Adding the footer before setAdapter matters on older Android, which only accepts
			// footers added before an adapter; passing false makes the footer unselectable.
			list.addFooterView(footerView, null, false);

			end_user_sms = false;
			smsList.clear();
			// The adapter wraps smsList itself, so rows that returnRes appends appear after its
			// notifyDataSetChanged.
			adapter = new SmsAdapter(this, smsList);
			// Resetting the adapter over the cleared smsList starts the paging from an empty list.
			list.setAdapter(adapter);
			list.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// The footer counts in totalItemCount: with first 0, visible 5 and total 5 the
					// footer is on screen, so a fetch starts.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if ((lastInScreen == totalItemCount) && !(loadingMore)) {
						loadingMore = true;
						// The thread runs whatever loadMoreListItems holds at the moment it
						// starts.
						Thread thread = new Thread(null, loadMoreListItems);
						thread.start();
					}

				}
			});

			loadMoreListItems = new Runnable() {
				public void run() {
					try {

						loadingMore = true;

						List = new ArrayList<HashMap<String, String>>();

						if (connection.isOnline() == true) {
							// With rows present, the last row's box_id is the paging point; for
							// example, if the last box_id is "57", 57 is sent along with a page
							// size of 20.
							if (smsList.size() >= 1 && !smsList.isEmpty()) {
								List = connection
										.getUserSentSms(
												UserID,
												CatID,
												Integer.valueOf(smsList
														.get(smsList.size() - 1)
														.get("box_id")), 20);
								if (List.size() == 0) {
									end_user_sms = true;
								}
							} else {
								// With no rows yet, 0 is sent as the paging point to fetch the
								// first page.
								List = connection.getUserSentSms(UserID, CatID, 0,
										20);
								if (List.size() == 0) {
									end_user_sms = true;
								}
							}

						}

						// When offline, List stays empty and the end flag stays unset, so
						// returnRes re-enables loading and a later scroll retries.
						// The rows, the adapter and the footer change on the UI thread.
						runOnUiThread(returnRes);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			};

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends a "start_check" broadcast each time the screen resumes, before the superclass runs its
	 * own onResume.
	 */
	protected void onResume() {
		try {
			Intent check = new Intent("start_check");
			super.sendBroadcast(check);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();

	}

	/**
	 * Reads rows from the same list it was built with, so notifyDataSetChanged after an append
	 * shows the new rows.
	 */
	public class SmsAdapter extends ArrayAdapter {
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;

		public SmsAdapter(Activity activity,
				ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.user_sms_sent_row, items);
			this.activity = activity;
			this.items = items;
		}

		/**
		 * Caches the child views of one inflated row so findViewById runs only once per row, not
		 * on each bind.
		 */
		protected class StockQuoteView {
			protected LinearLayout lnr_top;
			protected LinearLayout lnr;
			protected LinearLayout btn_copy;
			protected TextView catName;
			protected TextView Text;
			protected TextView Date;
			protected TextView State;

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View rowView = convertView;
			final StockQuoteView sqView;

			// A recycled convertView already carries its holder in the tag, so only new rows are
			// inflated.
			if (rowView == null) {
				rowView = activity.getLayoutInflater().inflate(
						R.layout.user_sms_sent_row, null);
				sqView = new StockQuoteView();
				sqView.lnr = (LinearLayout) rowView
						.findViewById(R.id.sms_admin_lnr);
				sqView.lnr_top = (LinearLayout) rowView
						.findViewById(R.id.sms_admin_lnr_top);
				sqView.catName = (TextView) sqView.lnr
						.findViewById(R.id.sms_admin_sms_cat);
				sqView.State = (TextView) sqView.lnr
						.findViewById(R.id.sms_sent_state);
				sqView.Date = (TextView) sqView.lnr
						.findViewById(R.id.sms_admin_sms_date);
				sqView.Text = (TextView) sqView.lnr
						.findViewById(R.id.sms_admin_text);
				sqView.btn_copy = (LinearLayout) sqView.lnr
						.findViewById(R.id.sms_sent_btn_copy);
				rowView.setTag(sqView);
			} else {
				sqView = (StockQuoteView) rowView.getTag();
			}

			sqView.catName.setText(items.get(position).get("cat_name"));
			sqView.Date.setText(items.get(position).get("box_sms_date"));
			sqView.Text.setText(items.get(position).get("box_sms_text"));
			sqView.State.setText(items.get(position).get("box_state"));

			// The listener is set again on each bind because recycled rows move to new positions;
			// position then names the row now shown.
			sqView.btn_copy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The legacy android.text.ClipboardManager is used, whose setText stores plain
					// text.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(items.get(position)
							.get("box_sms_text"));
					functions.showToast("پیامک در حافظه کپی شد", Toast.LENGTH_SHORT);
				}
			});

			return rowView;
		}

	}

	private Runnable returnRes = new Runnable() {

		public void run() {
			try {
				// This runs on the UI thread, so smsList is only changed on the thread that draws
				// the list.
				if (List.size() > 0) {
					smsList.addAll(List);
				}
				if (end_user_sms == true) {

					functions.showToast("انتهای لیست", Toast.LENGTH_SHORT);
					// At the end, the footer goes away and loadingMore stays true, so scrolling
					// never starts another fetch.
					list.removeFooterView(footerView);

					loadingMore = true;
				} else {
					// When more rows may follow, the list is refreshed and loading opens again for
					// the next scroll to the bottom.
					adapter.notifyDataSetChanged();
					loadingMore = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Stays null until showSms assigns it after a category is picked.
	 */
	private Runnable loadMoreListItems;

}
