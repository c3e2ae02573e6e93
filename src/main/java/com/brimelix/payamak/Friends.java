/*
 * Shows a paged list of friends fetched through conn, with search, profile and private-message
 * options for each friend, friend removal, and a badge with the pending friend-request count.
 * onResume empties the list, re-adds the loading footer and calls showSms, which binds the adapter
 * and installs the tap, long-press and scroll listeners. The scroll listener runs
 * loadMoreListItems on a worker thread, and returnRes appends each page on the UI thread.
 * chatList, adapter, footerView and the flags loadingMore and end_user_sms are shared by the
 * paging, search and removal paths, so each path resets or replaces them before starting. Network
 * calls run on background threads, and their results come back through Handlers or runOnUiThread.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class Friends extends SherlockActivity {
	/**
	 * Preferences file "p"; only back_color is read here.
	 */
	SharedPreferences myPrefs;
	conn connection;
	fn helper;
	/**
	 * Rebuilt whenever chatList is replaced, because returnRes and removal call
	 * notifyDataSetChanged on it and expect it to wrap the current chatList.
	 */
	friendAdapter adapter;
	private TextView request_count;
	private RelativeLayout btn_top;
	private AlertDialog dialog;
	/**
	 * Rows shown in the list, keyed by user_name, user_id and friend_id. The last row's friend_id
	 * is the cursor for the next page.
	 */
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();
	ListView list;
	/**
	 * The page most recently fetched by loadMoreListItems on the worker thread, read afterwards by
	 * returnRes on the UI thread.
	 */
	protected ArrayList<HashMap<String, String>> List;
	/**
	 * Set when a page comes back empty or a search starts; returnRes then stops paging.
	 */
	protected boolean end_user_sms;
	HashMap<String, String> removeSmsMap = new HashMap<String, String>();
	View footerView;
	/**
	 * Guard so onScroll starts at most one page load at a time; left true to stop paging
	 * altogether.
	 */
	boolean loadingMore = false;
	/**
	 * Response of the last remove request; a result_msg key means the row is dropped.
	 */
	HashMap<String, String> removeFriendList = new HashMap<String, String>();
	/**
	 * Read from the launching intent's "type" extra, 0 when there are no extras.
	 */
	Integer type=0;
	/**
	 * Written by the count thread in onResume; any non-zero value shows the badge.
	 */
	Integer requestCount=0;
	// the text of the last search asked for; a result for an older text is not shown
	String query;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		myPrefs = getSharedPreferences("p", Context.MODE_PRIVATE);
		LayoutInflater li = LayoutInflater.from(this);
		View content = li.inflate(R.layout.user_inbox, null);
		// An unset colour falls back to #292929.
		content.setBackgroundColor(Color.parseColor(myPrefs.getString(
				"back_color", "#292929")));
		setContentView(content);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("لیست دوستان");

		// The friend-request button stays hidden until onResume receives a non-zero count.
		View customView = li.inflate(R.layout.custom_menu, null);
		btn_top = (RelativeLayout) customView.findViewById(R.id.custom_btn_1);
		btn_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Friends.this, FriendsRequest.class);
				startActivity(i);
			}
		});
		ImageView req_img = (ImageView) btn_top
				.findViewById(R.id.custom_menu_img1);
		req_img.setImageResource(R.drawable.add_friend);

		request_count = (TextView) btn_top
				.findViewById(R.id.custom_menu_count1);
		btn_top.setVisibility(View.GONE);

		actionBar = getSupportActionBar();
		actionBar.setCustomView(customView,
				new ActionBar.LayoutParams(Gravity.RIGHT));
		actionBar.setDisplayShowCustomEnabled(true);
		connection = new conn(this);
		helper = new fn(this);
		list = (ListView) findViewById(R.id.user_inbox_list);

		// The footer is only built here; onResume is what attaches it to the list.
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null)
				this.type = extras.getInt("type");

			LayoutInflater vi = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = vi.inflate(R.layout.loading_footer, null, false);

			ImageView iv = (ImageView) footerView
					.findViewById(R.id.loading_more_img);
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
		if (item.getItemId() == android.R.id.home) {
			onDestroy();
			finish();
		}

		// Items are told apart by the numeric shortcuts set in onCreateOptionsMenu: '1' is back
		// and '2' is search. On SDK above 7 the search item expands a SearchView, so the dialog
		// opens only on older versions.
		switch (item.getNumericShortcut()) {
		case '1':
			onDestroy();
			finish();
			break;
		case '2':
			if (Build.VERSION.SDK_INT <= 7)
				showSearch();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog search used where SearchView is not available; at most 10 matches are fetched.
	 */
	protected void showSearch() {
		try {
			final EditText input = new EditText(this);

			dialog = new AlertDialog.Builder(this)
					.setTitle("جستجوی دوست")
					.setMessage("قسمتی از نام دوست را وارد کنید")
					.setView(input)
					.setPositiveButton("جستجو",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setNegativeButton("انصراف",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();

			// The button can only be fetched after show(). Its listener is replaced so blank input
			// shows a toast and leaves the dialog open, instead of the default handler dismissing
			// it.
			Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			class CustomListener implements View.OnClickListener {
				private final Dialog dialog;

				public CustomListener(Dialog dialog) {
					this.dialog = dialog;
				}

				@Override
				public void onClick(View v) {
					// Input that is empty after trimming is rejected.
					if (input.getText().toString().trim().compareTo("") != 0) {
						chatList.clear();
						list.removeFooterView(footerView);
						list.addFooterView(footerView, null, false);
						list.setAdapter(adapter);
						final Handler handler = new Handler() {
							public void handleMessage(Message msg1) {
								list.removeFooterView(footerView);
								list.setAdapter(adapter);
							}
						};
						// The dialog is dismissed and the matches fetched off the UI thread; the
						// handler then drops the footer and binds whichever adapter is current.
						Thread checkUpdate = new Thread() {
							public void run() {
								if (connection.isOnline()) {
									try {
										dialog.dismiss();
										chatList = connection
												.getUserFriendsSearch(input
														.getText().toString()
														.trim(), 10);
										adapter = new friendAdapter(
												Friends.this, chatList);
									} catch (Exception e) {
									}
								}
								handler.sendEmptyMessage(0);
							}
						};
						checkUpdate.start();
					} else
						Toast.makeText(getApplicationContext(),
								"طول عبارت وارد شده کافی نیست", Toast.LENGTH_SHORT)
								.show();
				}
			}
			theButton.setOnClickListener(new CustomListener(dialog));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called on every SearchView text change and submit. For example, typing "al" and then "ali"
	 * starts two fetches; if "al" answers last, query is already "ali", so its rows are ignored.
	 */
	protected void searchFriend(final String str) {
		query = str;
		try {
			if (str.trim().compareTo("") != 0) {
				chatList.clear();
				// A search's matches are not paged further; onResume starts paging again.
				loadingMore = true;
				end_user_sms = true;
				list.removeFooterView(footerView);
				list.addFooterView(footerView, null, false);
				list.setAdapter(adapter);
				final Handler handler = new Handler() {
					public void handleMessage(Message msg1) {
						list.removeFooterView(footerView);
						// The matches replace the list here, on the UI thread, and only while
						// their text is still the last one searched.
						if (msg1.obj != null && str.equals(query)) {
							chatList = (ArrayList<HashMap<String, String>>) msg1.obj;
							adapter = new friendAdapter(Friends.this, chatList);
						}
						list.setAdapter(adapter);
					}
				};
				Thread checkUpdate = new Thread() {
					public void run() {
						// The message is taken before the online check so the handler always runs.
						// obj stays null when offline or when the fetch throws, and the cleared
						// list is then shown again.
						Message msg = handler.obtainMessage(0);
						if (connection.isOnline()) {
							try {

								msg.obj = connection.getUserFriendsSearch(
										str.trim(), 10);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						handler.sendMessage(msg);
					}
				};
				checkUpdate.start();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Reached for blank text: the list is emptied and rebound. loadingMore and end_user_sms
		// are not reset here, so paging stays stopped until onResume.
		try {
			chatList.clear();
			adapter = new friendAdapter(Friends.this, chatList);
			list.setAdapter(adapter);
		} catch (Exception e) {
		}
	}

	SearchView mSearchView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The back item never appears in the action bar itself.
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		// SDK above 7 gets an expandable SearchView; older versions get a plain item whose
		// selection opens showSearch.
		if (Build.VERSION.SDK_INT > 7) {
			try {
				mSearchView = new SearchView(getSupportActionBar()
						.getThemedContext());
				mSearchView.setQueryHint("عبارت مورد جستجو");
				mSearchView.setOnQueryTextListener(queryTextListener);
				menu.add("جستجوی دوست")
						.setNumericShortcut('2')
						.setIcon(R.drawable.img_search_dark)
						.setActionView(mSearchView)
						.setShowAsAction(
								MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
										| MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			menu.add("جستجوی دوست")
					.setNumericShortcut('2')
					.setIcon(R.drawable.img_search_dark)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
									| MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	/**
	 * Submit and every text change both run searchFriend. Returning false leaves the SearchView's
	 * own handling in place.
	 */
	private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			searchFriend(query);
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			searchFriend(newText);
			return false;
		}
	};

	/**
	 * Runs on each onResume, so the adapter and all three listeners are installed again each time.
	 */
	private void showSms() {
		try {

			adapter = new friendAdapter(this, chatList);
			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						final int pos, long id) {
					try {
						final CharSequence[] Items = { "اطلاعات کاربر",
								"ارسال پیام خصوصی" };
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Friends.this);
						// The tapped row is kept, so a list replaced while the options are open
						// does not change whom an option acts on.
						final HashMap<String, String> row = chatList.get(pos);
						builder.setTitle(row.get("user_name"));
						builder.setItems(Items,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int item) {
										// Being online is checked when an option is chosen, not
										// when the dialog opens.
										if (connection.isOnline()) {
											switch (item) {
											case 0:
												Intent i = new Intent(
														getApplicationContext(),
														UserInfo.class);
												i.putExtra("u_id", row.get("user_id"));
												startActivity(i);
												break;
											case 1:
												helper.sendMsg(row.get("user_name"),
														row.get("user_id"));
												break;
											}
										} else
											helper.showToast(
													"برای انجام این عملیات باید به اینترنت متصل شوید",
													Toast.LENGTH_LONG);
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {

					// info.id is used as the index into chatList. ArrayAdapter's getItemId returns
					// the position, so id and row index match.
					final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					menu.setHeaderTitle(chatList.get((int) info.id)
							.get("user_name"));
					menu.add("حذف دوست").setOnMenuItemClickListener(
							new android.view.MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(
										android.view.MenuItem item) {
									AlertDialog.Builder alert = new AlertDialog.Builder(
											Friends.this);
									alert.setCancelable(false);
									alert.setTitle(chatList.get((int) info.id)
											.get("user_name"));
									alert.setMessage("آیا می خواهید این دوست را حذف کنید؟");
									alert.setPositiveButton("بله",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// The loading dialog stays up until the handler runs
													// on the UI thread. The row is removed only if the
													// response holds result_msg.
													helper.showLoading("");
													final Handler handler = new Handler() {
														public void handleMessage(
																Message msg1) {
															try {
																helper.cancelLoading();
																if (removeFriendList
																		.containsKey("result_msg")) {
																	chatList.remove((int) info.id);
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
																// The friend_id is read from chatList when the
																// thread runs, at index info.id.
																removeFriendList = connection
																		.sendFriendRemove(chatList
																				.get((int) info.id)
																				.get("friend_id"));
															} catch (Exception e) {
																e.printStackTrace();
															}
															handler.sendEmptyMessage(0);
														}
													};
													// When offline, no request is sent and the loading
													// dialog is closed.
													if (connection.isOnline())
														checkUpdate.start();
													else
														helper.cancelLoading();
												}
											});
									alert.setNegativeButton("خیر",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// Canceled.
													dialog.dismiss();
												}
											});
									AlertDialog msgbox = alert.create();
									msgbox.show();
									return false;
								}
							});
				}
			});
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView v, int s) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount)
				{
					// The footer counts in totalItemCount, so the condition holds when the last
					// row is on screen. For example, first 12 + visible 9 = 21 = total starts a
					// load. With an empty list, 0 + 1 = 1 = total, which is how the first page is
					// requested.
					int lastInScreen = firstVisibleItem + visibleItemCount;
		            if ((lastInScreen == totalItemCount) && !(loadingMore)) 
		            {
		                loadingMore = true;
		                Thread thread = new Thread(null, loadMoreListItems);
		                thread.start();
		            }
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty list asks for the first 20 friends from 0. Otherwise the request starts at the last
	 * row's friend_id. A non-numeric friend_id throws, returnRes is not posted, and loadingMore
	 * stays true.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			try {
				loadingMore = true;
				List = new ArrayList<HashMap<String, String>>();
				// When offline, List stays empty and returnRes clears loadingMore, so the next
				// scroll tries again.
				if (connection.isOnline()) {
					if (chatList.size() < 1 || chatList.isEmpty()) {
						List = connection.getUserFriends(0, 20);
						if (List.size() == 0)
							end_user_sms = true;
					} else {
						List = connection.getUserFriends(
								Integer.valueOf(chatList.get(
										chatList.size() - 1).get("friend_id")),
								20);
						if (List.size() == 0)
							end_user_sms = true;
					}
				}
				// The list, adapter and footer change on the UI thread, so the page is handed
				// over through runOnUiThread.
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
				// At the end of the list, the footer is dropped and loadingMore is left true so
				// onScroll never starts another load. A page that lands after a search began is
				// dropped.
				if (end_user_sms) {
					list.removeFooterView(footerView);
					loadingMore = true;
				} else {
					// The adapter wraps this same chatList object, so addAll followed by
					// notifyDataSetChanged is enough to show the new rows.
					if (List.size() > 0)
						chatList.addAll(List);
					adapter.notifyDataSetChanged();
					loadingMore = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Wraps the caller's list itself, not a copy, so changes to chatList appear after
	 * notifyDataSetChanged.
	 */
	public class friendAdapter extends ArrayAdapter {
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;
		private ImageLoader imageLoader;

		public friendAdapter(Activity activity,
				ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.friend_row, items);
			this.activity = activity;
			this.items = items;
			imageLoader = ImageLoader.getInstance();
			// init runs for each new adapter, on the shared ImageLoader singleton.
			imageLoader.init(fn.getConfig(getApplicationContext()));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			StockQuoteView sqView;
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.friend_row, null);

				sqView = new StockQuoteView();
				sqView.lnr = (RelativeLayout) rowView.findViewById(R.id.msg_row_lnr);
				sqView.rlt = (RelativeLayout) rowView;
				sqView.img = (ImageView) rowView.findViewById(R.id.msg_row_img);
				sqView.userName = (TextView) sqView.lnr.findViewById(R.id.friend_row_username);
				sqView.ID = (TextView) sqView.lnr.findViewById(R.id.friend_row_id);
				
				rowView.setTag(sqView);
			} else {
				sqView = (StockQuoteView) rowView.getTag();
			}

			try {
				sqView.userName.setText(items.get(position).get("user_name"));
				// The id line shows the user_id with a "P" prefix.
				sqView.ID.setText("P"+items.get(position).get("user_id"));
			    // The avatar address is built by connection.getImg from the row's user_id.
			    imageLoader.displayImage(connection.getImg(items.get(position).get("user_id"), 1, 1), sqView.img, fn.options, new AnimateFirstDisplayListener());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return rowView;
		}

		/**
		 * Holder for one row's views, stored as that row's tag.
		 */
		protected class StockQuoteView {
			protected RelativeLayout rlt;
			protected TextView userName;
			protected TextView ID;
			protected ImageView img;
			protected RelativeLayout lnr;
		}
	}

	@Override
	protected void onResume() {
		// Paging restarts from scratch on every resume. The flags are cleared, the list is emptied,
		// and the footer is re-added so the first page loads again.
		this.loadingMore=false;
		end_user_sms = false;
		try
		{
			if(list.getFooterViewsCount()>0)
			{
				// Removes the footer before it is added again below, so the list does not end up
				// with two footers.
				for(int i=0;i<list.getFooterViewsCount();i++)
				{
					list.removeFooterView(footerView);
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		try {
			chatList.clear();
			adapter = new friendAdapter(this, chatList);
			list.addFooterView(footerView, null, false);
			list.setAdapter(adapter);
		} catch (Exception e) {
		}
		// showSms binds a fresh adapter over the now-empty list; the scroll listener then requests
		// the first page.
		showSms();
		// The badge is hidden on every resume until a non-zero count comes back.
		btn_top.setVisibility(View.GONE);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg1) {
				if (requestCount !=0) {
					request_count.setVisibility(View.VISIBLE);
					btn_top.setVisibility(View.VISIBLE);
					request_count.setText(requestCount.toString());
				}
			}
		};
		// The count is fetched off the UI thread, and only when online; otherwise the badge stays
		// hidden.
		Thread checkUpdate = new Thread() {
			public void run() {
				requestCount = connection.getFriendRequestCount();
				handler.sendEmptyMessage(0);
			}
		};
		if (connection.isOnline())
			checkUpdate.start();
		
		try
		{
			// Sends the "start_check" broadcast on each resume; its receiver is not part of this
			// class.
			Intent i= new Intent("start_check");
			sendBroadcast(i);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		super.onResume();
	}
}
