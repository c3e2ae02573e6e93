/*
 * Shows a paged list of groups fetched from the server, adding pages of 20 as the user scrolls,
 * and opens either an admin view or a membership request for a tapped group. onCreate adds a
 * spinning loading footer and calls showSms, which sets the adapter and a scroll listener that
 * runs loadMoreListItems on a background thread. That runnable fills the shared List field and
 * posts returnRes to the UI thread, which appends the page to chatList and either refreshes the
 * list or removes the footer. The loadingMore flag keeps at most one load running, and
 * end_user_sms records that the server has no more groups.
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
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupsList extends SherlockActivity {
	conn serverApi;
	ListView list;
	groupsAdapter adapter;

	/**
	 * Backing list shared with the adapter, one map per group in server order; the group_id of its
	 * last entry is the cursor for the next page.
	 */
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> removeSmsMap = new HashMap<String, String>();
	fn uiHelper;
	/**
	 * Set once a page comes back empty; from then on returnRes removes the footer and leaves
	 * loadingMore true, so scrolling starts no further loads.
	 */
	protected boolean end_user_sms;
	/**
	 * Guard that is set before a page load starts and cleared only when returnRes finishes a page
	 * that was not the last one.
	 */
	boolean loadingMore = false;
	View footerView;
	ArrayList<HashMap<String, String>> userChatMsgs = new ArrayList<HashMap<String, String>>();
	Integer type = 0;
	Integer admin = 0;
	/**
	 * Result map written by the request thread and read by the handler afterwards; a result_msg
	 * key means the request was accepted.
	 */
	HashMap<String, String> checkSend = new HashMap<String, String>();
	SharedPreferences myPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before the layout is inflated and before super.onCreate so that it
		// applies to the views.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		myPrefs = this.getSharedPreferences("p", MODE_PRIVATE);
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.user_inbox, null);
		// Background colour comes from the back_color preference and falls back to a dark grey
		// when the preference is unset.
		textEntryView.setBackgroundColor(Color.parseColor(myPrefs.getString(
				"back_color", "#292929")));
		setContentView(textEntryView);
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("لیست گروه ها");
		serverApi = new conn(this);
		uiHelper = new fn(this);
		myPrefs = this.getSharedPreferences("p", MODE_PRIVATE);
		list = (ListView) findViewById(R.id.user_inbox_list);

		try {

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Bundle.getInt returns 0 for a missing key, so both values stay 0 unless the
				// caller supplied them.
				type = extras.getInt("type");
				admin = extras.getInt("admin");

			}
			// main loading. this will be shown at first time
			footerView = ((LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.loading_footer, null, false);

			// now set rotate anim for the loading image
			ImageView iv = (ImageView) footerView
					.findViewById(R.id.loading_more_img);
			Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate1);

			/* setting img rotation */
			BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
			bd.setAntiAlias(true);
			iv.startAnimation(rotate);
			rotate.reset();
			rotate.start();
			try {
				// Removing any earlier copy of the footer before adding it keeps only one loading
				// row at the end of the list.
				if (list.getFooterViewsCount() > 0) {
					for (int i = 0; i < list.getFooterViewsCount(); i++) {

						list.removeFooterView(footerView);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The footer is added as non-selectable, so taps on the spinner row do not reach the
			// item click listener. It is added before showSms sets the adapter, which ListView
			// requires on older platform releases.
			list.addFooterView(footerView, null, false);
			showSms();
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View v,
										final int position, long id) {
					// User types 4 and 5 open AdminShowGroups for the tapped group, with the group
					// id parsed to an int. Every other type is asked whether to join. The position
					// indexes chatList directly because the list has no header rows.
					if (splash.user_type == 4 || splash.user_type == 5) {
						Intent in = new Intent(GroupsList.this,AdminShowGroups.class);
						in.putExtra("group_id", Integer.valueOf(chatList.get(position).get("group_id")));
						in.putExtra("group_name", chatList.get(position).get("group_name"));
						startActivity(in);
					} else {
						GroupMemberRequest(chatList.get(position).get("group_id"));
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	protected void showGroupAdminMenu(Integer pos, String group_id) {


	}

	/**
	 * Joining takes two confirmations. The first dialog cannot be cancelled with Back. Its yes
	 * button opens a second dialog describing a one-time membership charge, and only that dialog's
	 * confirm button calls SendRequest.
	 */
	protected void GroupMemberRequest(final String group_id) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle("درخواست عضویت");
		alert.setMessage("آیا می خواهید عضو این گروه باشید؟");
		alert.setPositiveButton("بله",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new AlertDialog.Builder(GroupsList.this)
								.setTitle("درخواست عضویت")
								.setMessage("برای عضویت در گروه ها مبلغ 5000 ریال فقط برای یکبار از حساب شما برداشته می" +
										" شود و برای عضویت در گروه های دیگر نیاز به پرداخت مجدد نمی باشد")
								.setPositiveButton(
										"تایید",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												SendRequest(group_id);
											}
										})
								.setNegativeButton("خیر",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

											}
										}).show();
					}
				});
		alert.setNegativeButton("خیر",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		AlertDialog msgbox = alert.create();
		msgbox.show();
	}

	/**
	 * Sends the join request on a worker thread and reports the result through a Handler created
	 * here on the UI thread, so handleMessage can touch dialogs. When serverApi reports offline,
	 * nothing happens: no loading indicator is shown and no thread starts.
	 */
	protected void SendRequest(final String group_id) {

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg1) {
				uiHelper.cancelLoading();
				// A success message takes priority. Error code -13 shows an insufficient-balance
				// dialog whose positive button opens PayManagement. Any other result only closes
				// the loading indicator.
				if (checkSend.containsKey("result_msg")) {
					showMsgBox("درخواست شما ارسال شد." +
							"پس از تایید مدیر گروه میتوانید " +
							"فعالیت داشته باشید");
				}else if (checkSend.containsKey("error_code") && checkSend.get("error_code").equals("-13")) {


					alertDialog = new AlertDialog.Builder(GroupsList.this).create();
					alertDialog.setTitle("درخواست عضویت");
					alertDialog.setMessage("موجودی حساب شما کافی نمی باشد");
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "افزایش موجودی", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent in = new Intent(GroupsList.this, PayManagement.class);
							startActivity(in);
						}
					});

					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});

					alertDialog.show();
				}
			}
		};
		Thread checkUpdate = new Thread() {
			@Override
			public void run() {

				// checkSend is assigned before the message is sent, so the handler reads this
				// request's result.
				checkSend = serverApi.sendGroupMemberRequest(group_id);
				handler.sendEmptyMessage(0);

			}
		};
		if (serverApi.isOnline()) {
			uiHelper.showLoading("");
			checkUpdate.start();
		}

	}
	protected void showMsgBox(String string) {

		// Generic one-button information dialog; the button only closes it.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("پیامک");
		alertDialog.setMessage(string);
		alertDialog.setButton("تایید", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}
	@Override
	protected void onResume() {

		try {

			// Broadcasts start_check every time the screen returns to the foreground, including
			// the first time it is shown.
			Intent i = new Intent("start_check");
			sendBroadcast(i);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Both the action bar home button and the menu item with numeric shortcut '1' close the
		// screen.
		switch (item.getItemId()) {
			case android.R.id.home:
				onDestroy();
				finish();
		}

		switch (item.getNumericShortcut()) {

			case '1':
				onDestroy();
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single overflow item has no id, so onOptionsItemSelected recognises it by its
		// numeric shortcut '1'.
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}



	/**
	 * Loading is driven only by scrolling. A load starts when the last visible row index equals
	 * the total row count, footer included. On first layout, with only the footer, first=0 and
	 * visible=1 give 1 == 1, which triggers the first page. With 20 groups plus the footer,
	 * first=12 and visible=9 give 21 == 21, which loads the next page.
	 */
	private void showSms() {

		try {
			adapter = new groupsAdapter(this, chatList);
			list.setAdapter(adapter);
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int Totalcount) {

					final int lastItem = firstVisibleItem + visibleItemCount;
					if (lastItem == Totalcount && !loadingMore) {

						// It is time to add new data. We call the runnable in
						// a separate thread to avoid poor performance
						loadingMore = true;
						Thread thread = new Thread(null, loadMoreListItems);
						thread.start();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Requests 20 groups after the last loaded group_id, or starting from 0 when chatList is
	 * empty, and sets end_user_sms on an empty page. When offline, List stays empty and the end
	 * flag is unchanged, so returnRes clears loadingMore and a later scroll tries again.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {

			try {
				// Do the background task
				loadingMore = true;
				List = new ArrayList<HashMap<String, String>>();
				if (serverApi.isOnline()) {
					if (chatList.size() >= 1 && !chatList.isEmpty()) {

						List = serverApi
								.getGroupsList(
										Integer.valueOf(chatList
												.get(chatList.size() - 1)
												.get("group_id")), 20);

						if (List.size() == 0) {
							end_user_sms = true;
						}

					} else {

						List = serverApi.getGroupsList(0, 20);

						if (List.size() == 0) {
							end_user_sms = true;
						}
					}

				}
				// Append the page and refresh the list on the UI thread
				runOnUiThread(returnRes);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	// Runs on the UI thread after the background load finishes
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {

			try {
				// Appends the fetched page to chatList, the list the adapter shows. The last page
				// removes the spinner and keeps loadingMore true permanently.
				if (List.size() > 0) {  /* something new has been added */
					chatList.addAll(List);
				}
				if (end_user_sms) {
					list.removeFooterView(footerView);
					loadingMore = true;
				} else {
					adapter.notifyDataSetChanged();
					loadingMore = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Page buffer passed from the background load to returnRes; it is replaced with a new list on
	 * each load.
	 */
	protected ArrayList<HashMap<String, String>> List;
	private AlertDialog alertDialog;
	/**
	 * Wraps the same list object as chatList, so rows appended there appear after
	 * notifyDataSetChanged. The constructor initialises the shared ImageLoader instance with the
	 * configuration returned by fn.getConfig.
	 */
	public class groupsAdapter extends ArrayAdapter {
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;
		private ImageLoader imageLoader;

		public groupsAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {

			super(activity, R.layout.group_list_row, items);
			this.activity = activity;
			this.items = items;
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(fn.getConfig(getApplicationContext()));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			StockQuoteView sqView = null;
			try {
				if (rowView == null) {
					rowView = activity.getLayoutInflater().inflate(
							R.layout.group_list_row, null);
					// configure view holder
					sqView = new StockQuoteView();
					sqView.lnr = (RelativeLayout) rowView
							.findViewById(R.id.msg_row_lnr);
					sqView.img = (ImageView) rowView
							.findViewById(R.id.msg_row_img);

					sqView.userName = (TextView) sqView.lnr
							.findViewById(R.id.member_row_username);

					sqView.date = (TextView) sqView.lnr
							.findViewById(R.id.member_row_date);
					sqView.count = (TextView) sqView.lnr
							.findViewById(R.id.group_row_count);

					rowView.setTag(sqView);
				} else {
					sqView = (StockQuoteView) rowView.getTag();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {

				if (items.size() > 0) {

					// The group image URL comes from serverApi.getImg with the group id. The
					// member count is wrapped in parentheses, so "12" is shown as "(12)".
					imageLoader .displayImage(
							serverApi.getImg(
									items.get(position).get("group_id"),1,2),
							sqView.img, fn.options,
							new AnimateFirstDisplayListener());

					sqView.userName.setText(items.get(position).get("group_name"));

					sqView.date.setText(items.get(position)
								.get("group_date"));
					sqView.count.setText("("+items.get(position)
							.get("group_members")+")");

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return rowView;
		}

		/**
		 * Holder for a row's child views; it is created once per inflated row and reused whenever
		 * that row view is recycled.
		 */
		protected class StockQuoteView {

			protected ImageView img;
			protected TextView  userName,count;
			protected TextView date;


			protected RelativeLayout lnr;
			protected RelativeLayout rlt;
		}

	}

}
