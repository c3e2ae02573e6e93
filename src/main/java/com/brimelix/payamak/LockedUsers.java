/*
 * Shows a paged list of locked users, each row with its name, lock start date, lock length in
 * days, reason and, when present, the locking admin. onCreate builds the screen, attaches a
 * spinning footer and calls showSms, which binds an adapter over chatList and installs a scroll
 * listener. Reaching the bottom runs loadMoreListItems on a new thread, which fetches the next 20
 * rows keyed by the last row's lock_id. It then hands off to returnRes on the UI thread, which
 * appends them or, on an empty batch, drops the footer for good. The fields List, end_user_sms and
 * loadingMore carry that state between the two runnables.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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

public class LockedUsers extends SherlockActivity{
	
	ListView list;
	SharedPreferences myPrefs;
	SmsAdapter adapter;
	/**
	 * Backing list of the adapter. Each map is one row with keys such as user_name, lock_date,
	 * lock_len, lock_reason, lock_admin, lock_user_id and lock_id, and returnRes only ever appends
	 * to it.
	 */
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String,String>>();
	View footerView;
	conn connection;	
	
	/**
	 * Latest fetched batch, replaced by the worker thread on each load and read by returnRes
	 * afterwards.
	 */
	protected ArrayList<HashMap<String, String>> List;
	/**
	 * Set only when a fetch returns zero rows; nothing here resets it, so paging stops for the
	 * life of the activity.
	 */
	protected boolean end_user_sms;
	/**
	 * Lets only one load run at a time, and stays true after the end is reached so no further
	 * loads start.
	 */
	boolean loadingMore = false;
	private Runnable loadMoreListItems;
	private Runnable returnRes;
	
	
	HashMap<String, String> removeSmsMap = new HashMap<String, String>();
	
	ArrayList<HashMap<String, String>> userChatMsgs = new ArrayList<HashMap<String,String>>();
	
	fn functions;
	
	/**
	 * Read from the "type" intent extra and passed on to getAdminInboxUserMsgs.
	 */
	Integer type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		this.setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);		
		myPrefs = this.getSharedPreferences("p", MODE_PRIVATE);		
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.chat_admin, null);			
		// The colour comes from preference file "p" under back_color, parsed by Color.parseColor
		// with #292929 as the fallback.
		v.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));				
		
		setContentView(v);						
		
		super.onCreate(savedInstanceState);		
		
		ActionBar actionBar = this.getSupportActionBar();		
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		actionBar.setTitle("کاربران قفل شده");				
		
		connection = new conn(this);
		functions = new fn(this);
		
		myPrefs = this.getSharedPreferences("p", MODE_PRIVATE);
		
		list = (ListView) findViewById(R.id.user_inbox_list);						
		
		try
		{											
			Bundle extras = getIntent().getExtras();						
			if (extras!=null)
			{				
				// Bundle.getInt returns 0 when the key is missing, so type keeps the same default
				// either way.
				type = extras.getInt("type");	
			}			
			
			LayoutInflater inflater2 = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);		    	    					
			footerView = inflater2.inflate(R.layout.loading_footer, null, false);
				
			ImageView iv = (ImageView) footerView.findViewById(R.id.loading_more_img);
		    Animation rotate1 = AnimationUtils.loadAnimation(this, R.anim.rotate1);		
		    
		    // The cast needs the footer image to be a BitmapDrawable; any exception here lands in
		    // the outer catch and skips showSms.
		    BitmapDrawable drawable = ((BitmapDrawable) iv.getDrawable());
			drawable.setAntiAlias(true);														
			
		    iv.startAnimation(rotate1);
			rotate1.reset();
			rotate1.start();		
			
			try
			{
				// Removes any earlier copy of this footer before adding it, so it appears once.
				if (list.getFooterViewsCount() > 0)
				{
					for (int i = 0;i < list.getFooterViewsCount();i++)
					{
						list.removeFooterView(footerView);
					}				
				}
			}
			catch (Exception ex)
			{ex.printStackTrace();}
			
			// The footer is added before showSms sets the adapter, and is not selectable. It also
			// counts in totalItemCount, which lets onScroll start the first load while chatList is
			// still empty.
			list.addFooterView(footerView, null, false);			
			
			showSms();									
		}
		catch (Exception ex)
		{ex.printStackTrace();}
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {	    
		// The up arrow and the item with numeric shortcut '1' from onCreateOptionsMenu both close
		// the activity.
		if (item.getItemId() == android.R.id.home) {
            onDestroy();
            finish();
        } 
    	
	    switch (item.getNumericShortcut()) 
	    {	   		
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
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Single overflow-only item; its numeric shortcut '1' is what onOptionsItemSelected
		// matches on.
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);			
		
		return true;			
	}				
	
	/**
	 * Fetches up to 20 messages for user_id and feed_id on a worker thread, then lists each
	 * message's text in a dialog, or shows a toast when none came back. The handler binds to the
	 * calling thread, so the dialog is built on the thread that called this method.
	 */
	protected void showUserMsgs(final Integer user_id,final Integer feed_id)
	{				
		functions.showLoading("");
		final android.os.Handler handler = new android.os.Handler()
		{
			public void handleMessage(Message msg)
			{					
				try 
				{
					functions.cancelLoading();
					
					// If the fetch threw, the assignment was skipped and userChatMsgs keeps its
					// earlier content.
					if (!userChatMsgs.isEmpty())
					{							
						final CharSequence[] Items = new String[userChatMsgs.size()];
						
						for (int i = 0; i < userChatMsgs.size(); i++)
						{   
							Items[i] = userChatMsgs.get(i).get("text");
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(LockedUsers.this);
						builder.setTitle("آخرین پیام های کاربر");				    
						// A null click listener leaves the items without any action on tap.
						builder.setItems(Items, null);
												   
						AlertDialog alert = builder.create();
						ListView lnr = alert.getListView();
						lnr.setDivider(getResources().getDrawable(R.drawable.list_divider_default));
						alert.show();	
					}							
					else
					{
						functions.showToast("پیامی وجود ندارد", Toast.LENGTH_SHORT);
					}
				} 
				catch (Exception e)
				{e.printStackTrace();}	
			}
		};

		Thread checkUpdate = new Thread() 
		{
			public void run() 
			{
				try
				{					
					userChatMsgs = connection.getAdminInboxUserMsgs(feed_id,user_id,type,20);
				}
				catch (Exception e)
				{e.printStackTrace();}

				// Sent even after a failed fetch, so the loading indicator is still cancelled.
				handler.sendEmptyMessage(0);
			}
		};

		if (connection.isOnline())
		{				
			checkUpdate.start();
		}							
	}	
	
	private void showSms() 
	{
		try
		{			
			// The adapter holds chatList itself, so rows appended by returnRes show up after
			// notifyDataSetChanged.
			adapter = new SmsAdapter(this, chatList);
			
			list.setAdapter(adapter);
			
			list.setOnScrollListener(new AbsListView.OnScrollListener() 
			{					
				public void onScrollStateChanged(AbsListView view, int scrollState) {                
				}

				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					// Example: 20 rows plus the footer give totalItemCount 21; firstVisibleItem 13
					// with visibleItemCount 8 sums to 21, so a load starts. On an empty list the
					// footer alone gives 0 + 1 == 1, which triggers the first page.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if ((lastInScreen == totalItemCount) && !(loadingMore)) {
						// Set on the UI thread before the worker starts, so further onScroll calls
						// in the same gesture start no second load.
						loadingMore = true;
						Thread thread = new Thread(null, loadMoreListItems);
						thread.start();
					}
				}
			});								
			
			loadMoreListItems = new Runnable() 
			{
				public void run() 
				{
					try
					{
						loadingMore = true;					

						List = new ArrayList<HashMap<String,String>>();
						
						if (connection.isOnline())
						{																		
							// Keyset paging: a last row with lock_id 57 asks getLockedUsers(57,
							// 20), while an empty list asks with 0. A missing or non-numeric
							// lock_id makes Integer.valueOf throw, and the catch then skips
							// returnRes, leaving loadingMore true.
							if ((chatList.size() >= 1) && (!chatList.isEmpty()))
							{								
								List = connection.getLockedUsers(Integer.valueOf(chatList.get(chatList.size() - 1).get("lock_id")),20);
																	
								if (List.size() == 0)
								{
									end_user_sms = true;
								}
							}
							else
							{
								List = connection.getLockedUsers(0,20);
								
								if (List.size() == 0)
								{
									end_user_sms = true;								
								}								
							}
						}
						
						// When offline, List stays empty and end_user_sms stays false, so
						// returnRes clears loadingMore and the next scroll retries.
						// Appending the rows, adapter refresh and footer removal have to run on the UI
						// thread.
						runOnUiThread(returnRes);
					}
					catch (Exception ex)
					{ex.printStackTrace();}
				}
			};
			
			returnRes = new Runnable() 
			{
				public void run() 
				{				
					try
					{					
						// Only an empty batch sets end_user_sms, so the end branch never has new
						// rows to show.
						if (List.size() > 0)
						{
							chatList.addAll(List);
						}
						if (end_user_sms)
						{
							functions.showToast("انتهای لیست", Toast.LENGTH_SHORT);							
							// With the footer gone and loadingMore kept true, onScroll no longer
							// starts loads.
							list.removeFooterView(footerView);
							loadingMore = true;
						}
						else
						{
							adapter.notifyDataSetChanged();
							loadingMore = false;
						}				
					}
					catch (Exception ex)
					{ex.printStackTrace();}
				}
			};				
		}
		catch (Exception ex)
		{ex.printStackTrace();}		
	}	
	
	@Override
	protected void onResume()
	{
		try
		{
			// On every resume, before super.onResume, a broadcast with action start_check is sent.
			Intent i = new Intent("start_check");				
			sendBroadcast(i);				
		} 
		catch (Exception e)
		{e.printStackTrace();}
		
		super.onResume();
	}	
	
	/**
	 * Row adapter that reads rows by position from its own reference to the activity's chatList.
	 */
	public class SmsAdapter extends ArrayAdapter {
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;
		
		public SmsAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.locked_users_row, items);
			this.activity = activity;
			this.items = items;
		}
		
		/**
		 * View holder kept in each row's tag, so recycled rows skip the findViewById lookups.
		 */
		protected class StockQuoteView {
			protected TextView Name,Date,Text,replyUser;
			protected LinearLayout lnr,lnr_top;
			protected LinearLayout btn_showInfo;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {		
			View rowView = convertView;					
					
			StockQuoteView sqView;
			if (rowView == null) 
			{
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.locked_users_row, null);

				sqView = new StockQuoteView();				
				sqView.lnr = (LinearLayout) rowView.findViewById(R.id.chat_admin_lnr);
				sqView.lnr_top = (LinearLayout) rowView.findViewById(R.id.chat_admin_lnr_top);				
				// The text views and button are looked up inside chat_admin_lnr, not from the row
				// root.
				sqView.Name = (TextView) sqView.lnr.findViewById(R.id.chat_admin_name);
				sqView.Date = (TextView) sqView.lnr.findViewById(R.id.chat_admin_date);
				sqView.Text = (TextView) sqView.lnr.findViewById(R.id.chat_admin_text);
				sqView.replyUser = (TextView) sqView.lnr.findViewById(R.id.admin_inbox_row_replyuser);
				sqView.btn_showInfo = (LinearLayout) sqView.lnr.findViewById(R.id.admin_inbox_show_msgs);
				
				rowView.setTag(sqView);
			} 
			else 
			{
				sqView = (StockQuoteView) rowView.getTag();
			}
												
			sqView.Name.setText(items.get(position).get("user_name"));
			// Joins lock_date and lock_len, a count of days, into one line with fixed wording
			// around them.
			sqView.Date.setText("از تاریخ " + items.get(position).get("lock_date") + " به مدت  " + items.get(position).get("lock_len") + " روز");
			sqView.Text.setText(items.get(position).get("lock_reason"));
			
			// An admin name of one character or less clears the field; the else branch keeps a
			// recycled row from showing the previous row's admin.
			if (items.get(position).get("lock_admin").length() > 1)
			{
				sqView.replyUser.setText("قفل شده توسط : " + items.get(position).get("lock_admin"));	
			}
			else
			{
				sqView.replyUser.setText("");	
			}
			
			// Rebound on every getView so the captured position matches the row now shown. The
			// click passes lock_user_id to UserInfo as the string extra u_id.
			sqView.btn_showInfo.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {																
							Intent i = new Intent(getApplicationContext(), UserInfo.class);								
							i.putExtra("u_id", items.get(position).get("lock_user_id"));
							
							startActivity(i);										
						}
					}
					);					
			
			return rowView;
		}
	}		
}
