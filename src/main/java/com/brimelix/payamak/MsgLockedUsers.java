/*
 * Lists users locked from messaging, page by page, and lets the person using the screen free one
 * after a confirmation. showSms binds an adapter over chatList and installs a scroll listener.
 * Reaching the bottom runs loadMoreListItems on a worker thread, which asks getMsgLockedUsers for
 * 20 rows after the last lock_id. returnRes then appends them on the UI thread, or ends paging on
 * an empty batch. A row's unlock button goes through unLockUser to sendUnLock, whose worker calls
 * sendPrivateMsgUnLock and whose handler drops that user's rows from chatList.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class MsgLockedUsers extends SherlockActivity{
	
	ListView list;
	SharedPreferences myPrefs;
	SmsAdapter adapter;
	/**
	 * Backing list shared with the adapter. Each map is one row keyed by user_name, lock_date,
	 * lock_reason, lock_admin, lock_user_id and lock_id; pages append to it and unlocks remove
	 * from it.
	 */
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String,String>>();
	View footerView;
	
	conn connection;
	
	
	/**
	 * Batch written by the worker thread and consumed by returnRes on the UI thread.
	 */
	protected ArrayList<HashMap<String, String>> List;
	/**
	 * Becomes true only after an empty fetch and is never cleared here, so the end of the list is
	 * final.
	 */
	protected boolean end_user_sms;
	/**
	 * Stops a second load from starting while one runs, and stays true once the end is reached.
	 */
	boolean loadingMore = false;
	private Runnable loadMoreListItems;
	private Runnable returnRes;
	
	
	/**
	 * Reply of the last unlock request; the handler in sendUnLock counts a result_msg key as
	 * success.
	 */
	HashMap<String, String> unLockMap = new HashMap<String, String>();
	
	ArrayList<HashMap<String, String>> userChatMsgs = new ArrayList<HashMap<String,String>>();
	
	fn functions;
	
	Integer type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		this.setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);		
		myPrefs = this.getSharedPreferences("p", MODE_PRIVATE);		
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.chat_admin, null);			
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
				// A missing "type" key still yields 0, because Bundle.getInt defaults to 0.
				type = extras.getInt("type");	
			}			
			
			LayoutInflater inflater2 = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);		    	    					
			footerView = inflater2.inflate(R.layout.loading_footer, null, false);
				
			ImageView iv = (ImageView) footerView.findViewById(R.id.loading_more_img);
		    Animation rotate1 = AnimationUtils.loadAnimation(this, R.anim.rotate1);		
		    
		    // Anti-aliasing needs the footer image to be a BitmapDrawable. A different drawable
		    // would throw into the outer catch and skip showSms.
		    BitmapDrawable drawable = ((BitmapDrawable) iv.getDrawable());
			drawable.setAntiAlias(true);														
			
		    iv.startAnimation(rotate1);
			rotate1.reset();
			rotate1.start();		
			
			try
			{
				// Clears an earlier copy of the footer so only one is attached.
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
			
			// Attached, not selectable, before showSms sets the adapter. Because the footer counts
			// as a list item, the very first onScroll sees the bottom reached and loads page one.
			list.addFooterView(footerView, null, false);			
			
			showSms();									
		}
		catch (Exception ex)
		{ex.printStackTrace();}
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {	    
		// Both the up arrow and the menu item whose numeric shortcut is '1' finish the activity.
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
		// Adds the one overflow item that onOptionsItemSelected matches by the shortcut '1'.
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);			
		
		return true;			
	}				
	
	/**
	 * Shows a confirmation that back or an outside touch cannot dismiss; only the positive button
	 * goes on to sendUnLock.
	 */
	public void unLockUser(final String user_id)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setCancelable(false);
		
		alert.setTitle("پیامک");
		alert.setMessage("آیا می خواهید این کاربر را آزاد کنید؟");
		
		alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
				sendUnLock(user_id);				
			}
		});
		alert.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		AlertDialog msgbox = alert.create();
		msgbox.show();		
	}
	
	/**
	 * Sends the unlock request off the UI thread; a freed user then leaves the shown list.
	 */
	private void sendUnLock(final String user_id)
	{
		// sendUnLock runs from the dialog's click on the UI thread, so this handler changes
		// chatList and the adapter on that thread.
		final android.os.Handler handler = new android.os.Handler()
		{
			public void handleMessage(Message msg)
			{
				// a freed user leaves the list
				if (unLockMap.containsKey("result_msg"))
				{
					// Walking backward means remove(i) shifts only rows already checked. Every row
					// with this lock_user_id goes: matches at 2 and 5 are removed as 5 then 2.
					for (int i = chatList.size() - 1; i >= 0; i--)
						if (user_id.equals(chatList.get(i).get("lock_user_id")))
							chatList.remove(i);
					adapter.notifyDataSetChanged();
				}
			}
		};
		
		Thread checkUpdate = new Thread()
		{
			public void run() 
			{												
				String aucode = fn.getAucode(MsgLockedUsers.this);
				
				// An empty string from fn.getAucode skips the request and shows a toast on the UI
				// thread instead.
				if (aucode.length() > 0)
				{
					unLockMap = connection.sendPrivateMsgUnLock(user_id);
				}
				else
				{
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							functions.showToast("شما هنوز وارد نشده اید", Toast.LENGTH_SHORT);	
						}
					});					
				}
					
				// The handler is signalled on both paths and then acts only on what unLockMap
				// holds.
				handler.sendEmptyMessage(0);

			}
		};	

		checkUpdate.start();
	}
	
	private void showSms() 
	{
		try
		{			
			// Adapter and list share the chatList object, so appends and unlock removals both show
			// after notifyDataSetChanged.
			adapter = new SmsAdapter(this, chatList);
			
			list.setAdapter(adapter);
			
			list.setOnScrollListener(new AbsListView.OnScrollListener() 
			{					
				public void onScrollStateChanged(AbsListView view, int scrollState) {                
				}

				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					// Example: 35 rows plus the footer give 36 items; with firstVisibleItem 28 and
					// visibleItemCount 8 the sum is 36, so the next page is requested.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if ((lastInScreen == totalItemCount) && !(loadingMore)) {
						// Flagged on the UI thread before the worker starts, so repeated scroll
						// callbacks do not queue a second fetch.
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
							// The next page starts after the last row's lock_id (lock_id 40 asks
							// getMsgLockedUsers(40, 20)); an empty list starts from 0. After an
							// unlock removes the last row, the key comes from the new last row.
							if ((chatList.size() >= 1) && (!chatList.isEmpty()))
							{								
								List = connection.getMsgLockedUsers(Integer.valueOf(chatList.get(chatList.size() - 1).get("lock_id")),20);
																	
								if (List.size() == 0)
								{
									end_user_sms = true;
								}
							}
							else
							{
								List = connection.getMsgLockedUsers(0,20);
								
								if (List.size() == 0)
								{
									end_user_sms = true;								
								}								
							}
						}
						
						// Offline leaves List empty and end_user_sms false, so loadingMore is
						// cleared and a later scroll tries again.
						// Appending the rows, list refresh and footer removal must happen on the UI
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
						// end_user_sms is set only for an empty batch, so the end path has nothing
						// new to refresh.
						if (List.size() > 0)
						{
							chatList.addAll(List);
						}
						if (end_user_sms)
						{
							functions.showToast("انتهای لیست", Toast.LENGTH_SHORT);							
							// Once the footer is removed and loadingMore is held true, scrolling
							// no longer triggers loads.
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
			// Every resume sends a start_check broadcast before calling super.onResume.
			Intent i = new Intent("start_check");				
			sendBroadcast(i);				
		} 
		catch (Exception e)
		{e.printStackTrace();}
		
		super.onResume();
	}		
	
	public class SmsAdapter extends ArrayAdapter {
		
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;

		public SmsAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.msg_locked_users_row, items);
			this.activity = activity;
			this.items = items;
		}
		
		/**
		 * Per-row view holder stored in the row tag, so recycled rows reuse their child lookups.
		 */
		protected class StockQuoteView {
			protected TextView Name,Date,Text,replyUser;
			protected LinearLayout lnr,lnr_top;
			protected LinearLayout btn_showInfo,btn_unLock;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {		
			View rowView = convertView;					
					
			StockQuoteView sqView;
			if (rowView == null) 
			{
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.msg_locked_users_row, null);

				sqView = new StockQuoteView();				
				sqView.lnr = (LinearLayout) rowView.findViewById(R.id.chat_admin_lnr);
				sqView.lnr_top = (LinearLayout) rowView.findViewById(R.id.chat_admin_lnr_top);				
				sqView.Name = (TextView) sqView.lnr.findViewById(R.id.chat_admin_name);
				sqView.Date = (TextView) sqView.lnr.findViewById(R.id.chat_admin_date);
				sqView.Text = (TextView) sqView.lnr.findViewById(R.id.chat_admin_text);
				sqView.replyUser = (TextView) sqView.lnr.findViewById(R.id.admin_inbox_row_replyuser);
				sqView.btn_showInfo = (LinearLayout) sqView.lnr.findViewById(R.id.admin_inbox_show_msgs);
				sqView.btn_unLock = (LinearLayout) sqView.lnr.findViewById(R.id.msg_locked_users_btn_unlock);
				
				rowView.setTag(sqView);
			} 
			else 
			{
				sqView = (StockQuoteView) rowView.getTag();
			}
												
			sqView.Name.setText(items.get(position).get("user_name"));
			// Only lock_date is shown here, with fixed wording before it.
			sqView.Date.setText("از تاریخ " + items.get(position).get("lock_date"));
			sqView.Text.setText(items.get(position).get("lock_reason"));
			
			// Names of one character or less blank the admin line; clearing it matters because
			// rows are recycled.
			if (items.get(position).get("lock_admin").length() > 1)
			{
				sqView.replyUser.setText("قفل شده توسط : " + items.get(position).get("lock_admin"));	
			}
			else
			{
				sqView.replyUser.setText("");	
			}
			
			// Both listeners are reset on every bind so the captured position is the row now
			// shown. Unlock passes that row's lock_user_id, and the info button sends the same id
			// as extra u_id to UserInfo.
			sqView.btn_unLock.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {																							
							unLockUser(items.get(position).get("lock_user_id"));									
						}
					}
					);
			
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
