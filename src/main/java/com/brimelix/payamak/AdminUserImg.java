/*
 * Shows an admin screen that pages through user images twenty at a time and lets the moderator
 * accept or remove each one. A scroll listener starts a background Runnable whenever the loading
 * footer comes into view. That Runnable fetches the next page from conn, keyed by the img_id of
 * the last row held, and hands the rows to a second Runnable on the UI thread, which appends them
 * to chatList, the list the adapter wraps directly. Accept and remove each mark the row's
 * "loading" flag, call conn on a worker thread and drop the row through a Handler once the reply
 * carries "result_msg". A dialog of four fixed text lines appears on start until its button stores
 * img_rule = 1 in the "p" preferences.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class AdminUserImg extends SherlockActivity {

	SharedPreferences myPrefs;

	conn connection;
	/**
	 * This is the adapter's own backing list, not a copy, so rows appended here or removed through
	 * the adapter decide the next page request; getView expects each map to carry img_id and
	 * loading.
	 */
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();

	HashMap<String, String> sendRequestAnswerMap = new HashMap<String, String>();

	ListView list;
	fn helper;
	/**
	 * Runs off the UI thread, while returnRes runs on it; both are assigned in showSms and read
	 * through these fields when the list scrolls.
	 */
	private Runnable loadMoreListItems;
	private Runnable returnRes;

	View footerView;

	
	/**
	 * Set once a fetched page comes back empty; it is never cleared, so the footer is removed and
	 * no further pages are requested.
	 */
	protected boolean end_user_sms;

	
	/**
	 * Keeps to one fetch thread at a time: onScroll sets it before starting a thread, and only
	 * returnRes clears it after a non-final page.
	 */
	boolean loadingMore = false;


	/**
	 * Holds the page just fetched; the worker thread writes it and returnRes reads it after the
	 * handoff through runOnUiThread.
	 */
	protected ArrayList<HashMap<String, String>> List;

	/**
	 * Taken from the "type" extra; it stays 0 when the intent has no extras.
	 */
	Integer type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before any view is inflated for the action bar and widgets to pick
		// it up.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);

		myPrefs = getSharedPreferences("p", MODE_PRIVATE);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View main = inflater.inflate(R.layout.admin_user_img, null);

		// Load the background color preference
		String color = myPrefs.getString("back_color", "#292929");
		// Apply background color
		main.setBackgroundColor(Color.parseColor(color));
		setContentView(main);
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle("نمایه های کاربران");

		connection = new conn(this);
		helper = new fn(this);

		list = (ListView) findViewById(R.id.user_inbox_list);

		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				type = extras.getInt("type");
			}

			LayoutInflater inflater2 = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater2.inflate(R.layout.loading_footer, null, false);
			ImageView iv = (ImageView) footerView.findViewById(R.id.loading_more_img);

			Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate1);
			((BitmapDrawable) iv.getDrawable()).setAntiAlias(true);
			iv.startAnimation(animation);
			animation.reset();
			animation.start();
			try {
				// Removes this same footer view once per counted footer so it is never attached
				// twice; a freshly inflated list has a count of 0 and nothing happens.
				if (list.getFooterViewsCount() > 0) {
					for (int i = 0; i < list.getFooterViewsCount(); i++) {
						list.removeFooterView(footerView);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The footer must be added before showSms calls setAdapter, since older ListView
			// versions reject addFooterView afterwards; isSelectable false keeps taps on it from
			// acting as item clicks.
			list.addFooterView(footerView, null, false);

			try {
				SharedPreferences getPrefs = getSharedPreferences("p", MODE_PRIVATE);
				int show_msg = getPrefs.getInt("img_rule", 0);
				// img_rule defaults to 0, so the dialog shows on a first run until its button
				// writes 1.
				if (show_msg == 0) {
					// Show help message first time loading
					showRulesMsg();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Wires the adapter and the scroll listener; the first page is requested by that
			// listener once the list lays out, not by a direct call here.
			showSms();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow and the item with shortcut '1' both close the screen; items are told
		// apart by numeric shortcut because onCreateOptionsMenu gives them no ids.
		if (item.getItemId() == android.R.id.home) {
			this.onDestroy();
			this.finish();
		}
		switch (item.getNumericShortcut()) {
		case '1':
			this.onDestroy();
			this.finish();
			break;

		case '2':
			showRulesMsg();
			break;

		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add("قوانین بررسی نمایه ها").setNumericShortcut('2').setIcon(R.drawable.png_about)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	/**
	 * With an empty list only the footer is visible, so onScroll sees firstVisibleItem 0,
	 * visibleItemCount 1 and totalItemCount 1; the sum equals the total and the first fetch
	 * starts.
	 */
	private void showSms() {
		try {
			adapter = new friendAdapter(this, chatList);

			list.setAdapter(adapter);
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
		}

		try {
			list.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					// totalItemCount counts the footer, so the test holds exactly when the footer
					// row is on screen; for example, rows 12 to 20 of 21 visible give 12 + 9 = 21.
					int lastInScreen = firstVisibleItem + visibleItemCount;

					if ((lastInScreen == totalItemCount) && !(loadingMore)) {
						loadingMore = true;
						// Starts whatever Runnable the field holds when the callback fires.
						Thread thread = new Thread(null, loadMoreListItems);
						thread.start();
					}
				}
			});

			loadMoreListItems = new Runnable() {
				@Override
				public void run() {
					try {
						loadingMore = true;
						List = new ArrayList<HashMap<String, String>>();
						// When offline, List stays empty without setting end_user_sms, so
						// returnRes clears loadingMore and the next scroll that reaches the footer
						// tries again.
						if (connection.isOnline()) {
							// A non-empty list asks for the page after its last row's img_id,
							// parsed as an integer; an empty list asks from 0. Both requests ask
							// for 20 rows.
							if ((chatList.size() >= 1) && !(chatList.isEmpty())) {
								// Load images after the last one
								List.clear();

								try {

									// If the parse or the request throws, List keeps the empty
									// list made above, so the page counts as the last and
									// end_user_sms is set.
									List = connection.getAdminUserImgList(
											Integer.valueOf(chatList.get(chatList.size() - 1).get("img_id")), 20);

								} catch (Exception e) {
									e.printStackTrace();
								}

								if (List.size() == 0) {

									end_user_sms = true;

								}

							} else {
								// first Load
								List.clear();

								try {
									List = connection.getAdminUserImgList(0, 20);

								} catch (Exception e) {
									e.printStackTrace();
								}

								if (List.size() == 0) {
									end_user_sms = true;

								}

							}
						}

						// List view changes, the appended rows too, must happen on the UI thread,
						// so the result is handed back through runOnUiThread.
						runOnUiThread(returnRes);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			};

			returnRes = new Runnable() {

				@Override
				public void run() {

					try {
						if (List.size() > 0) {
							chatList.addAll(List);
						}

						// On the final page the footer goes away and loadingMore stays true, so
						// onScroll never starts another thread.
						if (end_user_sms) {
							list.removeFooterView(footerView);
							loadingMore = true;

						} else {

							// Only this path needs a refresh, because end_user_sms is set only
							// when List came back empty.
							adapter.notifyDataSetChanged();

							loadingMore = false;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			};

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	friendAdapter adapter;
	StockQuoteView sqView;

	/**
	 * Row holder cached in each row view's tag, so findViewById runs only when a row view is first
	 * inflated.
	 */
	class StockQuoteView {
		protected ImageView img;
		protected Button btnAccept;
		protected Button btnRemove;
		protected ProgressBar pb;

	}

	/**
	 * Wraps the same chatList list, so remove() here also shrinks chatList.
	 */
	public class friendAdapter extends ArrayAdapter {
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;
		private ImageLoader imageLoader;

		public friendAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.admin_user_img_row, items);
			this.activity = activity;
			this.items = items;
			// ImageLoader is a process-wide singleton, and init is called with fn's config each
			// time an adapter is built.
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(fn.getConfig(getApplicationContext()));

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			// sqView is an activity field shared by all rows; each getView call reassigns it and
			// uses it only within that call.
			sqView = null;

			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.admin_user_img_row, null);

				sqView = new StockQuoteView();

				sqView.img = (ImageView) rowView.findViewById(R.id.admin_user_img_image);
				sqView.btnAccept = (Button) rowView.findViewById(R.id.admin_user_img_btn_accept);
				sqView.btnRemove = (Button) rowView.findViewById(R.id.admin_user_img_btn_remove);
				sqView.pb = (ProgressBar) rowView.findViewById(R.id.admin_user_img_pb);

				rowView.setTag(sqView);

			} else {

				sqView = (StockQuoteView) rowView.getTag();

			}

			try {

				// The image address comes from conn for this row's img_id with argument 2 and is
				// shown with fn.optionsNoSDMemCache.
				imageLoader.displayImage(connection.getImgAdmin(items.get(position).get("img_id"), 2), sqView.img,
						fn.optionsNoSDMemCache);

				// A row map without "loading" makes this comparison throw; the catch then skips
				// the listener setup below, so every row must carry that key.
				if (items.get(position).get("loading").equals("1")) {
					sqView.pb.setVisibility(View.VISIBLE);

				} else {
					sqView.pb.setVisibility(View.GONE);

				}

				sqView.btnAccept.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each listener captures this call's position and is replaced whenever the
						// recycled view is bound to another row.
						sendImgAccept(items.get(position).get("img_id"), position);

					}
				});

				sqView.btnRemove.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendImgRemove(items.get(position).get("img_id"), position);

					}
				});
				
				sqView.img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping the image opens UserImgShow, passing the img_id under "user_id"
						// and the string "3" as "type".
						Intent i = new Intent(getApplicationContext(),
								 UserImgShow.class);
						  // sending data to next activity
						  i.putExtra("user_id", items.get(position).get("img_id"));
						  i.putExtra("type", "3");
						  
						  startActivity(i);
						
					}
				});
				
				
				

			} catch (Exception e) {
				e.printStackTrace();
			}

			return rowView;

		}

		/**
		 * Called from a button tap on the UI thread, so the Handler below binds to the main looper
		 * and its handleMessage may touch the adapter.
		 */
		protected void sendImgAccept(final String img_id, final Integer position) {
			// The tapped row and this request's own reply decide, even when another row's reply comes first.
			final Object del_item = adapter.getItem(position);

			// items and chatList are the same list, so this map is changed in place; a "loading"
			// of "1" makes getView show the row's progress bar.
			HashMap<String, String> selectedItem = items.get(position);

			selectedItem.put("loading", "1");
			chatList.set(position, selectedItem);

			adapter.notifyDataSetChanged();
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Any reply with a "result_msg" key counts as done, whatever its value;
					// without one the row stays with its spinner.
					if (((HashMap<?, ?>) msg.obj).containsKey("result_msg")) {

						try {
							adapter.remove(del_item);
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}
			};
			Thread checkUpdate = new Thread() {

				@Override
				public void run() {
					// When offline, the reply is empty and the row keeps its loading state.
					HashMap<String, String> reply = connection.isOnline() ? connection.sendUserImgAccept(img_id) : new HashMap<String, String>();

					handler.sendMessage(handler.obtainMessage(0, reply));
				}

			};
			checkUpdate.start();

		}

		/**
		 * Follows the same flow as sendImgAccept, but the worker calls sendUserImgDelete; an empty
		 * reply while offline likewise leaves the row spinning.
		 */
		protected void sendImgRemove(final String img_id, final Integer position) {
			// The tapped row and this request's own reply decide, even when another row's reply comes first.
			final Object del_item = adapter.getItem(position);

			HashMap<String, String> selectedItem = items.get(position);

			selectedItem.put("loading", "1");
			chatList.set(position, selectedItem);

			adapter.notifyDataSetChanged();
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (((HashMap<?, ?>) msg.obj).containsKey("result_msg")) {

						try {
							// adapter.remove also takes the row out of chatList, so the next page
							// request is keyed by whichever row is then last.
							adapter.remove(del_item);
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}
			};
			Thread checkUpdate = new Thread() {

				@Override
				public void run() {
					HashMap<String, String> reply = connection.isOnline() ? connection.sendUserImgDelete(img_id) : new HashMap<String, String>();

					handler.sendMessage(handler.obtainMessage(0, reply));
				}

			};
			checkUpdate.start();

		}

	}

	/**
	 * Clears notification id 1 and broadcasts the "start_check" action each time the screen comes
	 * to the front.
	 */
	@Override
	protected void onResume() {

		// Cancel notification if it exists
		NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			notifyMgr.cancel(1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fire check action on service
		try {
			Intent intent = new Intent("start_check");
			sendBroadcast(intent);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		super.onResume();
	}

	
	/**
	 * Joins four fixed text lines into one dialog message, each line prefixed with "-" and ended
	 * with a newline.
	 */
	private void showRulesMsg(){
		String rule_one = "کلیه عکس های مستهجن ،غیر اخلاقی ، غیر اسلامی ، بدون حجاب و پوشش نامناسب غیرمجاز است";
		String rule_two = "عکس هایی با محتوای سیاسی ، نامتعارف ، و خلاف قوانین کشور غیر مجاز است";
		String rule_three = "عکس هایی با محتوای توهین به قومیت ها ، اقشار جامعه و موارد مشابه غیر مجاز است";
		String rule_four = "عکس هایی با محتوای نوشته ها یا متن های خلاف قوانین از جمله شماره تلفن غیر مجاز است";
		
		
		
		String final_msg = "-"+rule_one + "\n"+"-"+rule_two +"\n"+
		"-"+rule_three + "\n"+"-"+rule_four+"\n";		

		new AlertDialog.Builder(AdminUserImg.this)
				.setTitle("قوانین نمایه ها")
				.setMessage(final_msg)
				.setPositiveButton("تایید",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Remember that the rules were accepted
								SharedPreferences.Editor prefsEditor = myPrefs
										.edit();
								// Writing 1 here stops onCreate from showing the dialog again;
								// commit writes synchronously before returning.
								prefsEditor.putInt("img_rule", 1);
								// Save the value

								prefsEditor.commit();

							}
						}).show();
	
		}

	
	
	
	
	
}
