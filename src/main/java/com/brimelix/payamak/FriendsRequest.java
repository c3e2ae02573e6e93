/*
 * Keeps a paged list of friend requests in step with the server and sends each answer back.
 * onResume clears the rows, reattaches the loading footer and installs the listeners. When the
 * footer scrolls into view, onScroll starts a worker thread that fetches one page into List and
 * posts returnRes to the UI thread, which appends the page. The flags loadingMore and end_user_sms
 * are shared by the scroll listener, the worker and returnRes. The accept and reject buttons call
 * sendResponse, which posts to the server on its own thread and drops the answered row through a
 * Handler on the UI thread.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Incoming friend requests. Rows are paged from the server 20 at a time, with the last row's
 * friend_id as the cursor, and each row can be accepted (type "1") or rejected (type "2").
 */
public class FriendsRequest extends SherlockActivity {
	SharedPreferences myPrefs;
	conn connection;
	fn helper;
	requestAdapter adapter;
	/**
	 * Rows on screen and the adapter's backing list. Only UI-thread code changes it: returnRes,
	 * the response Handler and onResume. The worker thread only reads its last row, to get the
	 * cursor.
	 */
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();
	ListView list;
	/**
	 * The page most recently fetched by loadMoreListItems, handed to returnRes through this field.
	 * Each run replaces it rather than appending to it.
	 */
	protected ArrayList<HashMap<String, String>> List;
	/**
	 * Set when a fetch yields no rows, or when the device is offline. Only onResume clears it.
	 */
	protected boolean end_user_sms;
	View footerView;
	/**
	 * Keeps fetches from overlapping. It is set before a fetch thread starts, and returnRes clears
	 * it unless the end has been reached.
	 */
	boolean loadingMore = false;
	/**
	 * Holds the reply to the latest sendResponse; its worker thread writes it and its Handler
	 * reads it. conn never returns null, so a failed request leaves an empty map here and the row
	 * stays in the list.
	 */
	HashMap<String, String> responseMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before any view is inflated so the inflated layouts pick it up.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		myPrefs = getSharedPreferences("p", Context.MODE_PRIVATE);
		LayoutInflater li = LayoutInflater.from(this);
		View content = li.inflate(R.layout.friends_request, null);
		// Color.parseColor throws on a malformed stored back_color, and that exception is not
		// caught here.
		content.setBackgroundColor(Color.parseColor(myPrefs.getString(
				"back_color", "#292929")));
		setContentView(content);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("درخواست های دوستی");

		connection = new conn(this);
		helper = new fn(this);
		list = (ListView) findViewById(R.id.user_inbox_list);

		try {
			LayoutInflater vi = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated once per activity and reused: onResume removes it from the list and adds it
			// again on every resume.
			footerView = vi.inflate(R.layout.loading_footer, null, false);

			ImageView iv = (ImageView) footerView
					.findViewById(R.id.loading_more_img);
			// Any failure in this block is only printed. For example, if the drawable is not a
			// BitmapDrawable, the footer still shows but its image does not spin.
			Animation rotation = AnimationUtils.loadAnimation(this,
					R.anim.rotate1);
			((BitmapDrawable) iv.getDrawable()).setAntiAlias(true);
			iv.startAnimation(rotation);
			rotation.reset();
			rotation.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// '1' is the back item.
		if (item.getItemId() == android.R.id.home
				|| item.getNumericShortcut() == '1')
			finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	private void showSms() {
		try {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// The footer is added as unselectable, so pos always indexes a request row in
					// chatList.
					if (connection.isOnline()) {
						Intent i = new Intent(getApplicationContext(),
								UserInfo.class);
						i.putExtra("u_id", chatList.get(pos).get("user_id"));
						startActivity(i);
					} else
						helper.showToast(
								"برای انجام این عملیات باید به اینترنت متصل شوید",
								Toast.LENGTH_LONG);
				}
			});
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView v, int s) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// The count includes the footer, so an empty list showing only the footer
					// also loads the first page.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					// Example: with 20 rows plus the footer, totalItemCount is 21. If the first
					// visible item is 13 and 8 items are visible, 13 + 8 = 21, so the next page
					// starts loading.
					if ((lastInScreen == totalItemCount) && !(loadingMore)) {
						loadingMore = true;
						// The fetch runs off the UI thread because conn performs its requests
						// synchronously on the caller's thread.
						Thread thread = new Thread(null, loadMoreListItems);
						thread.start();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			try {
				List = new ArrayList<HashMap<String, String>>();
				// If the row has no friend_id or it is not a number, Integer.valueOf throws. The
				// catch below prints it, returnRes is never posted, and loadingMore stays true
				// until the next resume.
				if (connection.isOnline()) {
					// The first page starts from 0, later pages from the last row's friend_id.
					if (chatList.isEmpty())
						List = connection.getUserFriendRequest(0, 20);
					else
						List = connection.getUserFriendRequest(
								Integer.valueOf(chatList.get(
										chatList.size() - 1).get("friend_id")),
								20);
				}
				// An empty page (or no connection) ends the list until the next resume.
				if (List.size() == 0)
					end_user_sms = true;
				// chatList backs the adapter, so the page is appended on the UI thread rather than
				// here.
				runOnUiThread(returnRes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			try {
				chatList.addAll(List);
				adapter.notifyDataSetChanged();
				// At the end of the list the footer is dropped and loadingMore stays true so
				// onScroll starts no other load.
				if (end_user_sms)
					list.removeFooterView(footerView);
				else
					loadingMore = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/** Sends the answer for one request; a reply with "result_msg" removes its row. */
	private void sendResponse(final HashMap<String, String> row, final String type) {
		// When offline, only a toast is shown and nothing is sent.
		if (!connection.isOnline()) {
			helper.showToast("برای انجام این عملیات باید به اینترنت متصل شوید", Toast.LENGTH_LONG);
			return;
		}
		helper.showLoading("");
		// The Handler is created on the thread that calls sendResponse, which is the UI thread
		// since calls come from button clicks, so handleMessage can update the list.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg1) {
				try {
					helper.cancelLoading();
					if (responseMap.containsKey("result_msg")) {
						// ArrayList.remove compares maps by content, so this removes the first row
						// equal to the answered one.
						chatList.remove(row);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Thread checkUpdate = new Thread() {
			public void run() {
				try {
					responseMap = connection.sendFriendRequestResponse(
							row.get("friend_id"), type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent even after an exception, so the loading indicator is always
				// cancelled.
				handler.sendEmptyMessage(0);
			}
		};
		checkUpdate.start();
	}

	/**
	 * A raw ArrayAdapter over chatList itself, so notifyDataSetChanged after changing chatList is
	 * enough to refresh it.
	 */
	public class requestAdapter extends ArrayAdapter {
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;
		private ImageLoader imageLoader;

		public requestAdapter(Activity activity,
				ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.friend_request_row, items);
			this.activity = activity;
			this.items = items;
			imageLoader = ImageLoader.getInstance();
			// The shared ImageLoader is configured with fn.getConfig every time an adapter is
			// built, which happens on every resume.
			imageLoader.init(fn.getConfig(getApplicationContext()));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			StockQuoteView sqView;
			// The view holder is made once per inflated row and kept as its tag, so recycled rows
			// skip the findViewById lookups.
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.friend_request_row, null);

				sqView = new StockQuoteView();
				sqView.lnr = (RelativeLayout) rowView.findViewById(R.id.msg_row_lnr);
				sqView.img = (ImageView) rowView.findViewById(R.id.msg_row_img);
				sqView.userName = (TextView) sqView.lnr.findViewById(R.id.friend_row_username);
				sqView.btnAccept = (Button) sqView.lnr.findViewById(R.id.friend_request_row_btn_accept);
				sqView.btnReject = (Button) sqView.lnr.findViewById(R.id.friend_request_row_btn_reject);
				rowView.setTag(sqView);
			} else {
				sqView = (StockQuoteView) rowView.getTag();
			}

			try {
				final HashMap<String, String> row = items.get(position);
				sqView.userName.setText(row.get("user_name"));
				// getImg with size 1 and type 1 gives the small address of the user's active
				// picture.
				imageLoader.displayImage(connection.getImg(row.get("user_id"), 1, 1), sqView.img, fn.options, new AnimateFirstDisplayListener());
				// Click listeners are set again on every bind, so a recycled row's buttons always
				// answer the request it now shows.
				sqView.btnAccept.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendResponse(row, "1");
					}
				});
				sqView.btnReject.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendResponse(row, "2");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

			return rowView;
		}

		protected class StockQuoteView {
			protected TextView userName;
			protected ImageView img;
			protected RelativeLayout lnr;
			protected Button btnAccept;
			protected Button btnReject;
		}
	}

	@Override
	protected void onResume() {
		// Paging restarts from scratch on every resume: the list is emptied and the footer is
		// added again so the first page loads.
		loadingMore = false;
		end_user_sms = false;
		try {
			// The footer is removed first so that repeated resumes never add it twice.
			list.removeFooterView(footerView);
			chatList.clear();
			adapter = new requestAdapter(this, chatList);
			// The footer goes in before setAdapter, which older Android versions require, and is
			// unselectable so it takes no clicks.
			list.addFooterView(footerView, null, false);
			list.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With an empty list, the first onScroll sees only the footer, so lastInScreen equals
		// totalItemCount and the first page loads.
		showSms();
		try {
			Intent i = new Intent("start_check");
			sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}
}
