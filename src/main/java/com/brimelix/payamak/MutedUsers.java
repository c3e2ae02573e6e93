/*
 * Shows a paged list of muted chat users and lets some users unmute one of them. onCreate adds a
 * spinning loading footer and calls showSms, which binds SmsAdapter to chatList and sets up two
 * runnables. Each time the list is scrolled to its end, loadMoreListItems fetches up to 20 more
 * rows on a worker thread, then returnRes appends them on the UI thread. The loadingMore and
 * end_user_sms flags keep loads from overlapping and stop them once the server returns nothing.
 * Unmuting goes from the confirmation dialog to a worker thread, and a Handler then drops that
 * user's rows.
 */
package com.brimelix.payamak;

import android.annotation.SuppressLint;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class MutedUsers extends SherlockActivity
{
	conn connection;
	ListView list;
	View footerView;
	private Runnable loadMoreListItems;
	private Runnable returnRes;
	protected boolean end_user_sms;
	/**
	 * Holds the most recent page from the server between the worker thread that fills it and
	 * returnRes, which reads it on the UI thread.
	 */
	protected ArrayList<HashMap<String, String>> List;
	fn functions;
	SmsAdapter adapter;
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();
	/**
	 * Replaced by the result of each unmute request; the handler treats a "result_msg" key as
	 * success.
	 */
	HashMap<String, String> unMuteMap = new HashMap<String, String>();
	/**
	 * Set before a load thread starts and cleared only when a non-final page has been applied, so
	 * scroll events fired in between cannot start a second load.
	 */
	boolean loadingMore = false;
	ArrayList<HashMap<String, String>> userChatMsgs = new ArrayList<HashMap<String, String>>();
	SharedPreferences myPrefs;
	Integer type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before the content view and super.onCreate, which lets the inflated
		// layout and action bar use it.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		myPrefs = getSharedPreferences("p", MODE_PRIVATE);
		View ll = LayoutInflater.from(this).inflate(R.layout.chat_admin, null);
		// The background color comes from the "back_color" preference and defaults to "#292929".
		ll.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
		setContentView(ll);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("کاربران بی صدا شده");
		connection = new conn(this);
		functions = new fn(this);
		myPrefs = getSharedPreferences("p", Context.MODE_PRIVATE);
		list = (ListView) findViewById(R.id.user_inbox_list);
		try
		{
			// read data from bundles
			Bundle extras = getIntent().getExtras();
			if (extras!=null)
			{
				// getInt returns 0 when "type" is absent, which keeps the default.
				type = extras.getInt("type");
			}
			footerView = ((LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_footer, null, false);
			ImageView iv = (ImageView) footerView.findViewById(R.id.loading_more_img);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate1);
			((BitmapDrawable) iv.getDrawable()).setAntiAlias(true);
			iv.startAnimation(anim);
			anim.reset();
			anim.start();
			// add new footerview
			try
			{
				// Removes any footer left from before, so only one loading footer is attached when
				// the list is bound.
				if (list.getFooterViewsCount()>0)
				{
					for (int j = 0; j<list.getFooterViewsCount(); j++)
					{
						list.removeFooterView(footerView);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// Passing false makes the footer unselectable. It still counts in totalItemCount,
			// which the end-of-list check relies on.
			list.addFooterView(footerView, null, false);
			showSms();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/*
	 * Handle Firstbutton (Back Button,Done Button,...
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Both the home button and the menu item with shortcut '1' close the screen.
		if (item.getItemId()==android.R.id.home)
		{
			onDestroy();
			finish();
		}
		switch (item.getNumericShortcut())
		{
			case '1':
				onDestroy();
				finish();
				break;
		}

		return (super.onOptionsItemSelected(item));
	}

	/*
	 * Set options for first button
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds a back item that stays in the overflow menu. Its numeric shortcut '1' is how
		// onOptionsItemSelected recognizes it.
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return (true);
	}

	/**
	 * Asks for confirmation first. Only the positive button goes on to send the request.
	 */
	public void unLockUser(final String user_id)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(MutedUsers.this);
		alert.setCancelable(false);
		alert.setTitle("پیامک");
		alert.setMessage("آیا می خواهید این کاربر را آزاد کنید؟");
		
		alert.setPositiveButton("بله", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				sendUnlock(user_id);
			}
		});

		alert.setNegativeButton("خیر", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// canceled.
				dialog.dismiss();
			}
		});
		AlertDialog msgbox = alert.create();
		msgbox.show();
	}

	/**
	 * The Handler is created on the calling thread, which is the UI thread when called from the
	 * dialog, so its callback can update the adapter.
	 */
	private void sendUnlock(final String user_id)
	{
		// initialize a loading handler
		@SuppressLint("HandlerLeak")
		final Handler load_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				functions.cancelLoading();
				// a freed user leaves the list
				if (unMuteMap.containsKey("result_msg"))
				{
					// Walks backwards so that removing an index does not skip the row that shifts
					// into its place. Every row for this user is removed.
					for (int i = chatList.size()-1; i>=0; i--)
						if (user_id.equals(chatList.get(i).get("mute_user_id")))
							chatList.remove(i);
					adapter.notifyDataSetChanged();
				}
			}
		};
		// create a thread to send the unmute request
		final Thread checkUpdate = new Thread()
		{
			public void run()
			{
				String aucode = fn.getAucode(MutedUsers.this);
				// With no stored auth code, no request is sent. A toast is shown, and the handler
				// is still signalled so the loading indicator is dismissed.
				if (aucode.length()>0)
				{
					unMuteMap = connection.sendUserChatUnMute(user_id);
				}
				else
				{
					MutedUsers.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							functions.showToast("شما هنوز وارد نشده اید", Toast.LENGTH_SHORT);
						}
					});
				}
				load_handler.sendEmptyMessage(0);
			}
		};

		functions.showLoading("");
		checkUpdate.start();
	}

	private void showSms()
	{
		try
		{
			adapter = new SmsAdapter(this, chatList);
			list.setAdapter(adapter);

			// Set a listener to be invoked when the list reaches the end
			list.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					// leave this empty
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					// detect list reaches the end
					int lastInScreen = firstVisibleItem+visibleItemCount;
					// Example: with 20 rows plus the footer, totalItemCount is 21. When
					// firstVisibleItem is 15 and visibleItemCount is 6, lastInScreen is 21, so a
					// load starts.
					if ((lastInScreen==totalItemCount)&&!(loadingMore))
					{
						loadingMore = true;
						Thread thread = new Thread(null, loadMoreListItems);
						thread.start();
					}
				}
			});
			// get more muted users from the server
			loadMoreListItems = new Runnable()
			{
				@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
				public void run()
				{
					try
					{
						loadingMore = true;
						List = new ArrayList<HashMap<String, String>>();

						if (connection.isOnline())
						{
							// The first page starts at 0. Later pages pass the mute_id of the last
							// loaded row as the starting point, each asking for 20 rows.
							if (chatList.size()<1||chatList.isEmpty())
							{
								List = connection.getChatMutedUsers(0, 20);
								if (List.size()==0)
								{
									// An empty page marks the end of the list. When offline, List
									// stays empty and this flag stays false, so loadingMore is
									// reset and the next scroll retries.
									end_user_sms = true;
								}
							}
							else
							{
								List = connection.getChatMutedUsers(Integer.valueOf(chatList.get(chatList.size()-1).get("mute_id")), 20);
								if (List.size()==0)
								{
									end_user_sms = true;
								}
							}
						}

						// The rows are appended and the adapter notified on the UI thread.
						runOnUiThread(returnRes);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
			// action after thread runned completely
			returnRes = new Runnable()
			{
				@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
				public void run()
				{
					try
					{
						if (List.size()>0)
						{
							chatList.addAll(List);
						}
						if (end_user_sms)
						{
							functions.showToast("انتهای لیست", Toast.LENGTH_SHORT);
							list.removeFooterView(footerView);
							// Leaves loadingMore true once the end is reached, so scrolling never
							// starts another load.
							loadingMore = true;
						}
						else
						{
							adapter.notifyDataSetChanged();
							loadingMore = false;
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		try
		{
			Intent i = new Intent("start_check");
			sendBroadcast(i);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		super.onResume();
	}

	public class SmsAdapter extends ArrayAdapter
	{
		/**
		 * The adapter keeps its own reference to chatList, so rows added to or removed from
		 * chatList appear after notifyDataSetChanged.
		 */
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;

		public SmsAdapter(Activity activity, ArrayList<HashMap<String, String>> items)
		{
			super(activity, R.layout.muted_users_row, items);
			this.activity = activity;
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			StockQuoteView sqView = null;

			// A new row caches its child views in a StockQuoteView tag, and a recycled row reads
			// them back instead of calling findViewById again.
			if (rowView==null)
			{
				rowView = activity.getLayoutInflater().inflate(R.layout.muted_users_row, null);
				sqView = new StockQuoteView();
				sqView.lnr = (LinearLayout) rowView.findViewById(R.id.chat_admin_lnr);
				sqView.lnr_top = (LinearLayout) rowView.findViewById(R.id.chat_admin_lnr_top);
				sqView.Name = (TextView) sqView.lnr.findViewById(R.id.chat_admin_name);
				sqView.Date = (TextView) sqView.lnr.findViewById(R.id.chat_admin_date);
				sqView.Text = (TextView) sqView.lnr.findViewById(R.id.chat_admin_text);
				sqView.replyUser = (TextView) sqView.lnr.findViewById(R.id.admin_inbox_row_replyuser);
				sqView.btn_showInfo = (LinearLayout) sqView.lnr.findViewById(R.id.admin_inbox_show_msgs);
				sqView.btn_unLock = (LinearLayout) sqView.lnr.findViewById(R.id.muted_users_btn_unlock);
				rowView.setTag(sqView);
			}
			else
			{
				sqView = (StockQuoteView) rowView.getTag();
			}

			Calendar cal = Calendar.getInstance();
			// mute_time holds seconds, so it is multiplied by 1000L to get milliseconds. The time
			// is shown as hours and minutes without zero padding, so 9:05 shows as 9:5.
			cal.setTimeInMillis(Integer.valueOf(items.get(position).get("mute_time")).intValue()*1000L);
			cal.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
			String time = cal.getTime().getHours()+":"+cal.getTime().getMinutes();
			
			Integer mute_type = Integer.valueOf(items.get(position).get("mute_type"));
			String mute_time = "";
			// Types 1 to 6 map to durations from 10 minutes to 24 hours. Any other value leaves
			// the duration text empty.
			switch (mute_type)
			{
				case 1:
					mute_time = "10 دقیقه";
					break;
				case 2:
					mute_time = "30 دقیقه";
					break;
				case 3:
					mute_time = "1 ساعت";
					break;
				case 4:
					mute_time = "6 ساعت";
					break;
				case 5:
					mute_time = "12 ساعت";
					break;
				case 6:
					mute_time = "24 ساعت";
					break;
			}

			sqView.Name.setText(items.get(position).get("user_name"));
			sqView.Date.setText("از ساعت "+time+" به مدت  "+mute_time);
			sqView.Text.setText(items.get(position).get("mute_chat_text"));
			// Only a mute_admin value longer than one character is shown. Otherwise the text is
			// cleared, so a recycled row keeps no old name.
			if (items.get(position).get("mute_admin").length()>1)
			{
				sqView.replyUser.setText("بی صدا شده توسط : "+items.get(position).get("mute_admin"));
			}
			else
			{
				sqView.replyUser.setText("");
			}
			
			// The unlock button is visible only when splash.user_type is 4 or 5.
			if (splash.user_type==4||splash.user_type==5)
			{
				sqView.btn_unLock.setVisibility(View.VISIBLE);
			}
			else
			{
				sqView.btn_unLock.setVisibility(View.GONE);
			}

			// Listeners are set again on every bind, so a recycled row acts on its current
			// position rather than an earlier one.
			sqView.btn_showInfo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent i = new Intent(getApplicationContext(), UserInfo.class);
					i.putExtra("u_id", items.get(position).get("mute_user_id"));
					startActivity(i);
				}
			});
			sqView.btn_unLock.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					unLockUser(items.get(position).get("mute_user_id"));
				}
			});
			return rowView;
		}

		/**
		 * View holder stored in each row's tag. It caches the row's views so the list can recycle
		 * rows.
		 */
		protected class StockQuoteView
		{
			protected LinearLayout lnr_top;
			protected LinearLayout lnr;
			protected TextView Name;
			protected TextView Date;
			protected TextView Text;
			protected TextView replyUser;
			protected LinearLayout btn_showInfo;
			protected LinearLayout btn_unLock;
		}
	}
	
}
