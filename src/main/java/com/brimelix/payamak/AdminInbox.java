/*
 * Shows an admin inbox of user messages as an endlessly scrolling list, fetched from the server
 * twenty at a time. Reaching the loading footer starts a background thread that runs
 * loadMoreListItems, which fills the shared List field and posts returnRes to the UI thread;
 * returnRes appends to chatList, which backs the adapter, and uses end_user_sms and loadingMore to
 * stop or allow the next fetch. The integer type from the launching intent is passed to every
 * server call and picks the preference key that records the first row's feed id. Each row opens a
 * user menu, a reply, or a dialog of that user's latest messages.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class AdminInbox extends SherlockActivity {

	conn server;
	ListView list;
	SmsAdapter adapter;
	
	/**
	 * Backs the adapter; rows are only ever appended, and only on the UI thread in returnRes, so
	 * its last entry is the last row of the most recent page.
	 */
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> removeSmsMap = new HashMap<String, String>();

	private Runnable loadMoreListItems;
	/**
	 * Handoff between threads: loadMoreListItems replaces it on a worker thread and returnRes
	 * reads it afterwards on the UI thread.
	 */
	protected ArrayList<HashMap<String, String>> List;
	/**
	 * Set once a page comes back empty and never cleared, so the end of the list is final for this
	 * screen.
	 */
	protected boolean end_user_sms;
	private Runnable returnRes;
	/**
	 * True while a fetch is running and for good once the end is reached; onScroll starts a fetch
	 * only while it is false.
	 */
	boolean loadingMore=false;
	ArrayList<HashMap<String, String>> userChatMsgs=new ArrayList<HashMap<String, String>>();
	SharedPreferences myPrefs;
	/**
	 * Stays 0 when the intent has no extras; Bundle.getInt also returns 0 when extras exist but
	 * lack the key.
	 */
	Integer type=0;
	fn helper;
	View footerView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);

		myPrefs = this.getSharedPreferences("p", Context.MODE_PRIVATE);
		View content = LayoutInflater.from(this).inflate(R.layout.chat_admin, null);
		content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
		setContentView(content);
		super.onCreate(savedInstanceState);
		
	ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("پیام های کاربران");
		
		server=new conn(this);
		helper=new fn(this);
		myPrefs = this.getSharedPreferences("p", Context.MODE_PRIVATE);
		list=(ListView) findViewById(R.id.user_inbox_list);

		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				type = extras.getInt("type");
			}

			LayoutInflater inflater = (LayoutInflater) AdminInbox.this.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The footer is a spinning image row under the last message, and it doubles as the
			// trigger for the next page because it is what becomes visible at the bottom.
			footerView = inflater.inflate(R.layout.loading_footer,
					null, false);
			ImageView iv = (ImageView) footerView.findViewById(R.id.loading_more_img);
			Animation rotate = AnimationUtils.loadAnimation(AdminInbox.this,
					R.anim.rotate1);
			((BitmapDrawable) iv.getDrawable()).setAntiAlias(true);
			iv.startAnimation(rotate);
			rotate.reset();
			rotate.start();
			try {

				if (list.getFooterViewsCount() > 0) {
					for (int i = 0; i < list.getFooterViewsCount(); i++) {
						list.removeFooterView(footerView);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Added before showSms sets the adapter, as older ListView versions require, and
			// marked not selectable so it is not treated as a list item.
			list.addFooterView(footerView, null, false);

			showSms();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		try {
			// Sends the implicit broadcast "start_check" each time the screen comes to the front,
			// including right after onCreate.
			Intent i = new Intent("start_check");
			sendBroadcast(i);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onDestroy();
			finish();
		}

		// The "back" item is added without an id, so it is recognized by its numeric shortcut '1';
		// both it and home close the screen.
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
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		menu.add("بازگشت")
				.setNumericShortcut('1')
				.setIcon(R.drawable.png_back)
				.setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	
	
/**
 * Raw ArrayAdapter over the same chatList instance, so adding to chatList and calling
 * notifyDataSetChanged is enough to show new rows.
 */
public class  SmsAdapter extends ArrayAdapter	
{
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;

		public SmsAdapter(Activity activity,    ArrayList<HashMap<String, String>> items) {
            super(activity, R.layout.admin_inbox_row, items);
    
				this.activity = activity;
				this.items = items;
		}
		
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// recycle views
			ViewHolder holder;
			// Row views are recycled: the holder caches the child lookups so they run once per
			// inflated row, not on every bind.
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.admin_inbox_row, null);
				// configure view holder
				holder = new ViewHolder();
				holder.lnr=(LinearLayout) rowView.findViewById(R.id.chat_admin_lnr);
				holder.lnr_top=(LinearLayout) rowView.findViewById(R.id.chat_admin_lnr_top);
				holder.Name = (TextView) holder.lnr.findViewById(R.id.chat_admin_name);
				holder.Date = (TextView) holder.lnr.findViewById(R.id.chat_admin_date);
				holder.Text = (TextView) holder.lnr.findViewById(R.id.chat_admin_text);
				holder.replyUser= (TextView)holder.lnr.findViewById(R.id.admin_inbox_row_replyuser);				
				holder.btn_showMsgs= (LinearLayout)holder.lnr.findViewById(R.id.admin_inbox_show_msgs);
				holder.btn_Reply= (LinearLayout)holder.lnr.findViewById(R.id.admin_inbox_reply);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			holder.Name.setText(items.get(position).get("user_name"));
			holder.Date.setText(items.get(position).get("feed_time"));
			holder.Text.setText(items.get(position).get("text"));
			// A reply_user longer than one character shows who answered; otherwise the label is
			// hidden, which also clears a label left on a recycled row.
			if(items.get(position).get("reply_user").length()>1){
				holder.replyUser.setVisibility(View.VISIBLE);
				holder.replyUser.setText("پاسخ داده شده توسط : "+items.get(position).get("reply_user"));
			}
			else
				holder.replyUser.setVisibility(View.GONE);
				
			// Listeners are reattached on every bind so they capture this call's position rather
			// than the one the recycled row had before.
			holder.lnr_top.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						ArrayList<CharSequence>i=new ArrayList<CharSequence>();
						i.add("اطلاعات کاربر");
						// Menu positions match the switch below: 0 is always user info, and 1
						// (unconfirmed messages) exists only when type is 3.
						if(type==3)
							i.add("پیامک های تایید نشده");
							
						
						CharSequence[] names = i.toArray(new CharSequence[i.size()]);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(
								AdminInbox.this);
						builder.setTitle(items
								.get(position).get("user_name"));
						builder.setItems(names,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int item) {
										// Connectivity is checked when an entry is chosen, not
										// when the menu opens; offline, a toast is shown and
										// nothing starts.
										if (server.isOnline()) {
											switch (item) {
											case 0:
												Intent i = new Intent(
														getApplicationContext(),
														UserInfo.class);
												// UserInfo gets the id as the row's string under
												// "u_id", while UserSentSms below gets it parsed to
												// an Integer under "user_id".
												i.putExtra(
														"u_id",
														items
																.get(position)
																.get("user_id"));
												startActivity(i);
												break;
											case 1:
												Intent i1 = new Intent(
														getApplicationContext(),
														UserSentSms.class);
												i1.putExtra(
														"user_id",
														Integer.valueOf

														(items
																.get(position)
																	.get
																		("user_id")));

												startActivity(i1);
												break;
											default:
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
			holder.btn_Reply.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					helper.sendReplyAdminMsg(items.get(position).get("user_name"), items.get(position).get("user_id"), items.get(position).get("feed_id"),type);
					
				}
			});
			holder.btn_showMsgs.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showUserMsgs( Integer.valueOf( items.get(position).get("user_id")),Integer.valueOf( items.get(position).get("feed_id")));
					
				}
			});
		
			return rowView;
		}

		protected class ViewHolder {
			protected TextView Name;
			protected TextView Date;
			protected TextView Text;
			protected LinearLayout lnr;
			protected LinearLayout lnr_top;
			protected TextView replyUser;
			protected LinearLayout btn_showMsgs;
			protected LinearLayout btn_Reply;
			
		}
		
	}
protected void showUserMsgs(final  Integer user_id,final Integer feed_id) {
	// Created on the UI thread, since showUserMsgs runs from a click, so handleMessage runs there
	// too and can build the dialog.
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				helper.cancelLoading();
				if (!userChatMsgs.isEmpty()) {
					// Each message's text becomes one dialog entry, in the order the server
					// returned them; the entries get no click handler.
					final CharSequence[] Items = new String[userChatMsgs
							.size()];
					for (int i = 0; i < userChatMsgs.size(); i++) {
						Items[i] = userChatMsgs.get(i).get("text");
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							AdminInbox.this);
					builder.setTitle("آخرین پیام های کاربر");

					builder.setItems(Items, null);
					AlertDialog alert = builder.create();
					ListView lnr = alert.getListView();
					lnr.setDivider(getResources().getDrawable(
							R.drawable.list_divider_default));
					alert.show();
				} else
					helper.showToast("پیامی وجود ندارد", Toast.LENGTH_SHORT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	Thread checkUpdate = new Thread() {

		public void run() {
			try {
				
				// Requests messages for this feed id, user id and inbox type, with 20 as the count
				// argument, and replaces userChatMsgs with the result.
				userChatMsgs=server.getAdminInboxUserMsgs(feed_id, user_id, type, 20);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent after the try, so the loading indicator is cancelled even when the fetch
			// throws.
			handler.sendEmptyMessage(0);
		}

	};

	// The loading dialog is shown only with the fetch, so offline none is left open.
	if (server.isOnline()) {
		helper.showLoading("");
		checkUpdate.start();
	}
}
private void showSms() {
	try {
		 // The adapter is attached to the still-empty chatList; the first page is not requested
		 // here but by onScroll once the footer is on screen.
		 adapter=new SmsAdapter(this, chatList);
		 list.setAdapter(adapter);
		
		 list.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view,
						int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {

					// The footer counts in totalItemCount: 15 rows plus the footer give 16, and
					// scrolled to first 10 with 6 visible, 10+6=16 matches and a fetch starts. On
					// an empty list the footer alone gives 0+1=1, which loads the first page.
					int lastInScreen = firstVisibleItem
							+ visibleItemCount;
					if ((lastInScreen == totalItemCount)
							&& !(loadingMore)) {
						// Set before the thread starts so the stream of onScroll calls during a
						// fling does not launch a second fetch.
						loadingMore = true;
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
						if (server.isOnline()) {
							// The next page is keyed by the feed_id of the current last row: if it
							// is "845", the call is getAdminInbox(845, type, 20); an empty list
							// asks with 0.
							if (chatList.size() >= 1 && !chatList.isEmpty()) {
								List = server.getAdminInbox
										(
									Integer	.valueOf
										(chatList.get(
												chatList.size() - 1)
												.get("feed_id")),
												type, 20);
								// An empty page is the only signal that the list has ended.
								if (List.size() == 0)// no more items
									end_user_sms = true;
							} else {
								List = server.getAdminInbox(0,type, 20);
								if (List.size() == 0) {// no more items
									end_user_sms = true;
								}
							}
						}

						// When offline, List stays empty and end_user_sms is unchanged, so
						// loadingMore is reset and the next scroll retries. The rows are
						// appended in returnRes, on the UI thread.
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
						// After a non-empty page, the feed id of chatList's first row is stored,
						// under smsadmin_last_feedid for type 3 and chatadmin_last_feedid for type
						// 2; other types store nothing.
						if (List.size() > 0) {
							chatList.addAll(List);
							SharedPreferences.Editor prefsEditor = myPrefs
									.edit();
							if(type==3)
							prefsEditor.putString("smsadmin_last_feedid",
									chatList.get(0).get("feed_id"));
							
							else if(type==2)
							prefsEditor.putString("chatadmin_last_feedid",
									chatList.get(0).get("feed_id"));

							prefsEditor.commit();
						}

						// end_user_sms is set only by an empty page, so skipping the refresh here
						// loses no rows; the footer is removed and loadingMore stays true so
						// scrolling never fetches again.
						if (end_user_sms) {
							helper
									.showToast(
											"انتهای لیست",
											Toast.LENGTH_SHORT);
							list
									.removeFooterView(footerView);
							loadingMore = true;
						} else {
							
							// Refresh the list and allow the next scroll-triggered fetch.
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

}
