/*
 * Shows the signed-in user's inbox as a list with one row per private contact or group, drawn by
 * the inner msgAdapter from maps of string fields. Rows are loaded from local storage through fn
 * on background threads, and a Handler then puts them on the list on the UI thread. While the
 * screen is resumed, a Timer polls the server through conn every five seconds. New private and
 * group messages are stored locally, their delivery is reported, and the list is reloaded. The
 * shared msg list is filled in place so the adapter, which holds the same list, sees each reload.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class Inbox extends SherlockActivity{

	ListView list;
	/**
	 * Builds one inbox row per map; it expects the keys type, msg_private_id, user_name,
	 * msg_group_name, count, msg_date, msg_text, new and msg_read.
	 */
	public class msgAdapter extends ArrayAdapter
    {
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;
        private ImageLoader imageLoader;

		/**
		 * The rows list is passed to ArrayAdapter and also kept as items, so changes made to that
		 * list show after notifyDataSetChanged.
		 */
		public msgAdapter(Activity activity, ArrayList<HashMap<String, String>> rows) {
			super(activity, R.layout.msg_row2, rows);
			this.activity=activity;
			this.items=rows;
            // Each new adapter initialises the shared ImageLoader singleton with the config from
            // fn.getConfig.
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(fn.getConfig(getApplicationContext()));
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView=convertView;
			StockQuoteView sqView=null;

			try {
				if (rowView==null) 
				{
					LayoutInflater inflater=activity.getLayoutInflater();
					rowView=inflater.inflate(R.layout.msg_row2, null);
					sqView=new StockQuoteView();
					
					sqView.lnr=(RelativeLayout)rowView.findViewById(R.id.msg_row_lnr);
					sqView.rlt=(RelativeLayout)rowView;

                    sqView.img=(ImageView)rowView.findViewById(R.id.msg_row_img);

					// The text views are looked up inside the msg_row_lnr layout, not the row
					// root.
					sqView.userName=(TextView)sqView.lnr.findViewById(R.id.msg_row_username);
					sqView.text=(TextView)sqView.lnr.findViewById(R.id.msg_row_text);
					sqView.count=(TextView)sqView.lnr.findViewById(R.id.msg_row_count);
					sqView.date=(TextView)sqView.lnr.findViewById(R.id.msg_row_date);
					sqView.New=(TextView)sqView.lnr.findViewById(R.id.msg_row_new);
					
					rowView.setTag(sqView);
				}
				else {		
					sqView = (StockQuoteView)rowView.getTag();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
                // With an empty list nothing is bound and the inflated row is returned blank.
                if (items.size()>0)
                {
                    String date="";

                    // Type "1" rows ask cnn.getImg with a last argument of 1, and all other types
                    // with 2.
                    if (items.get(position).get("type").equals("1"))
                    {
                        imageLoader.displayImage(cnn.getImg(items.get(position).get("msg_private_id"), 1,1), sqView.img, fn.options, new AnimateFirstDisplayListener());
                    }
                    else
                    {
                        imageLoader.displayImage(cnn.getImg(items.get(position).get("msg_private_id"), 1,2), sqView.img, fn.options, new AnimateFirstDisplayListener());
                    }

					// Type "1" is a private chat titled by user_name in blue; type "2" is a group
					// titled by msg_group_name in cyan. Other types keep whatever colour and title
					// the recycled row had.
					if (items.get(position).get("type").equals("1"))
					{
						sqView.userName.setTextColor(Color.parseColor("#5588ff"));
						sqView.count.setTextColor(Color.parseColor("#5588ff"));
						sqView.userName.setText(items.get(position).get("user_name"));
					}
					else if (items.get(position).get("type").equals("2"))
					{
						sqView.userName.setTextColor(Color.CYAN);
						sqView.count.setTextColor(Color.CYAN);
						sqView.userName.setText(items.get(position).get("msg_group_name"));
					}
					// A count of 7 shows as "(7)".
					sqView.count.setText("("+items.get(position).get("count")+")");
					// Values shorter than 12 characters are read as epoch seconds and formatted
					// here. Longer values are shown as stored.
					if (items.get(position).get("msg_date").length()<12)
					{
						Calendar cal=Calendar.getInstance();
						cal.setTimeInMillis(Long.valueOf(items.get(position).get("msg_date"))*1000);
						cal.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
					    String shamsiDate=Utilities.getCurrentShamsidate(cal.getTime());
					    // Hours and minutes are not zero-padded, so 09:05 shows as "9:5".
					    String time=""+cal.getTime().getHours()+":"+cal.getTime().getMinutes();
	            		long now=(System.currentTimeMillis()/1000);
	            		long msgDate=Long.valueOf(items.get(position).get("msg_date"));
	            		// messages older than this cutoff show the date, newer ones the time
	            		long today=(now-16200)-(now%86400);
	            		// With now=100000: now%86400=13600, so today=100000-16200-13600=70200. A
	            		// msgDate of 70000 then shows the date, and 70300 shows the time.
	            		if (msgDate<today)
	            			date=shamsiDate;
	            		else
	            			date=time;
					}
					else
						date=items.get(position).get("msg_date");
					sqView.date.setText(date);
					if (items.get(position).get("type").equals("1"))
					{
						// A body that is only an <IMG>digits</IMG> tag is replaced by a fixed
						// label instead of the raw tag. Group rows prefix the sender's user_name.
						if (items.get(position).get("msg_text").matches("<IMG>([0-9]*)</IMG>"))
						{
							sqView.text.setText("عکس");
						}
						else
						{
							sqView.text.setText(items.get(position).get("msg_text"));
						}
					}
					else if (items.get(position).get("type").equals("2"))
					{
						if (items.get(position).get("msg_text").matches("<IMG>([0-9]*)</IMG>"))
						{
							sqView.text.setText(items.get(position).get("user_name")+" : "+"عکس");
						}
						else
						{
							sqView.text.setText(items.get(position).get("user_name")+" : "+items.get(position).get("msg_text"));
						}
					}
					// The badge shows only when new is above 1: "3" shows "3", while "1" or "0"
					// hides it.
					if (Integer.valueOf(items.get(position).get("new"))>1)
					{
						sqView.New.setVisibility(View.VISIBLE);
						sqView.New.setText(items.get(position).get("new"));
					}
					else
					{
						sqView.New.setVisibility(View.INVISIBLE);
					}
					// msg_read equal to "1" gets the plain background, and any other value gets
					// the soft blue one.
					if ((items.get(position).get("msg_read")).compareTo("1")==0)
					{
						sqView.rlt.setBackgroundResource(R.drawable.btn_background);
					}
					else
					{
						sqView.rlt.setBackgroundResource(R.drawable.btn_background_softblue);
					}
				}
			}
			catch (Exception e)
            {
                e.printStackTrace();
            }
			return rowView;
		}	
		
		/**
		 * Holds the child views cached on each row through setTag.
		 */
		protected class StockQuoteView 
		{
			protected RelativeLayout rlt;
			protected RelativeLayout lnr;
			protected ImageView img;
			protected TextView userName;
			protected TextView text;
			protected TextView count;
			protected TextView New;
			protected TextView date;
		}
	}
	
	/**
	 * Created once the first load in onCreate finishes; later reloads only notify it.
	 */
	msgAdapter adapter;
	SharedPreferences myPrefs;
	fn dataHelper;
	private RelativeLayout btn_top;	
	/**
	 * The list shown on screen and shared with adapter. It is replaced in onCreate's loader
	 * thread, but later reloads fill it in place.
	 */
	ArrayList<HashMap<String, String>> msg = new ArrayList<HashMap<String, String>>();	
	/**
	 * Buffer filled by showInbox's background thread and copied into msg on the UI thread.
	 */
	ArrayList<HashMap<String, String>> temp = new ArrayList<HashMap<String, String>>();	
	/**
	 * The last inbox fetched from the server by checkInbox.
	 */
	ArrayList<HashMap<String, String>> msgList = new ArrayList<HashMap<String, String>>();	
    Integer listlastposition=0;
    Integer listItemCount=0;
    Integer UserID=0;
    /**
     * msg_id thresholds: only private or group server rows above these are stored. Both start at
     * 0, so the first poll keeps every row with a positive id.
     */
    Integer LastMsgID=0;
    Integer LastGroupMsgID=0;
    private Timer timer;
    View footerView;
    conn cnn;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before the view is inflated so the layout uses it.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        myPrefs=getSharedPreferences("p", MODE_PRIVATE);

		LayoutInflater li=LayoutInflater.from(this);
		View view = li.inflate(R.layout.user_inbox, null);
				
		// The background colour comes from the back_color preference, with a default when it is
		// unset.
		view.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
		
		setContentView(view);
		
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

        cnn = new conn(this);

        dataHelper=new fn(this);
		list=(ListView)findViewById(R.id.user_inbox_list);

        // user_id is stored as a string and defaults to "0"; it is later passed to getLastMsgId.
        UserID=Integer.valueOf(myPrefs.getString("user_id", "0"));

	    LayoutInflater mInflater = LayoutInflater.from(this);
        View customNav = mInflater.inflate(R.layout.custom_menu, null);
        btn_top=(RelativeLayout)customNav.findViewById(R.id.custom_btn_1);
        btn_top.setClickable(false);

        // The custom action bar button holds a spinner that stays visible while a load or fetch is
        // running. Its icon and count are hidden.
        ProgressBar pb=new ProgressBar(this);
        btn_top.addView(pb);

        ImageView img=(ImageView)btn_top.findViewById(R.id.custom_menu_img1);
        img.setImageResource(R.drawable.users);
        img.setVisibility(View.INVISIBLE);

        TextView count=(TextView)btn_top.findViewById(R.id.custom_menu_count1);
        count.setVisibility(View.INVISIBLE);

        actionBar.setCustomView(customNav, new ActionBar.LayoutParams(Gravity.RIGHT));
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setTitle("پیام های دریافتی");

		final NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		try
		{
			// Created on the main thread, so handleMessage runs there and can build the adapter
			// after the background read below.
			final Handler handler=new Handler()
	        {
	        	public void handleMessage(Message msg) 
	        	{

                   try
                   {
                        adapter=new msgAdapter(Inbox.this, Inbox.this.msg);
                        list.setAdapter(adapter);
                   }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
	        	}
	        };
	        // Reads the local inbox off the UI thread. The handler is signalled even if the read
	        // fails, so an adapter is always built.
	        Thread checkUpdate=new Thread()
			{
				public void run() 
				{
					try 
					{
						msg=dataHelper.getUserInbox();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					handler.sendEmptyMessage(0);
				}
			};
			checkUpdate.start();
			
			// Long-pressing a row offers to delete that contact's or group's messages after a
			// confirmation dialog.
			list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) 
				{	
					final AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) menuInfo;
					String txt="";
					// info.id is used as an index into msg; ArrayAdapter's item id is the row
					// position.
					if (msg.get((int) info.id).get("type").equals("1"))
						txt="حذف پیام های کاربر";
					else
						txt="حذف پیام های این گروه";
					MenuItem menuItemMsg=menu.add(txt);
					menuItemMsg.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{

						@Override
						public boolean onMenuItemClick(MenuItem item) {
		            	    AlertDialog.Builder alert =new AlertDialog.Builder(Inbox.this);
		 			        alert.setCancelable(false);
		 			        alert.setTitle("پیامک");
		 			        alert.setMessage("آیا می خواهید کلیه پیام ها را حذف کنید؟");
		 			        alert.setPositiveButton("بله",new DialogInterface.OnClickListener() 
		 			        {
		 			            public void onClick(DialogInterface dialog,int whichButton) 
		 			            {
		 			               try
		 			               {
		 			            	   // msg_private_id holds the user id for private rows and the
		 			            	   // group id for group rows.
		 			            	   if (msg.get((int) info.id).get("type").equals("1"))
		 			            		   dataHelper.clearMsgs(Integer.valueOf(msg.get((int) info.id).get("msg_private_id")));
		 			            	   else
		 			            		   dataHelper.clearGroupMsgs(Integer.valueOf(msg.get((int) info.id).get("msg_private_id")));
                                        // The row is removed from the shared list after the local
                                        // delete, so the adapter redraws without reloading.
                                        msg.remove((int) info.id);
                                        adapter.notifyDataSetChanged();
		 			               }
		 			               catch (Exception e)
		 			               {
		 			            	   e.printStackTrace();
		 			               }
		 			           }
		 			        });
		 			        alert.setNegativeButton("خیر",new DialogInterface.OnClickListener() 
		 			        {
		 			            public void onClick(DialogInterface dialog,int whichButton) 
		 			            {
		 			               dialog.dismiss();
		 			            }
		 			        });
		 			        AlertDialog msgbox=alert.create();
		 			        msgbox.show();
		 					// Returning false leaves the menu item's default handling to run.
		 					return false;
						}
					});
				}
			});
			// Tapping a row clears notification 0, marks the chat read, and opens PrivateMsg for
			// type "1" or Groups for type "2" with the id and title as extras.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) 
				{
					try
					{
						notificationManager.cancel(0);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					try
					{
						if (msg.get(pos).get("type").equals("1"))
						{
                            dataHelper.setReadPrivateMsg(Integer.valueOf(msg.get(pos).get("msg_private_id")));
						    Intent intent=new Intent(Inbox.this,PrivateMsg.class);
						    intent.putExtra("user_id",Integer.valueOf(msg.get(pos).get("msg_private_id")));
						    intent.putExtra("user_name",msg.get(pos).get("user_name"));
						    // SINGLE_TOP reuses the target screen if it is already on top instead
						    // of stacking another copy.
						    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						    startActivity(intent);
						}
						else if (msg.get(pos).get("type").equals("2"))
						{
                            dataHelper.setReadGroupMsg(Integer.valueOf(msg.get(pos).get("msg_private_id")));
						    Intent intent=new Intent(Inbox.this,Groups.class);
						    intent.putExtra("group_id",Integer.valueOf(msg.get(pos).get("msg_private_id")));
						    intent.putExtra("group_name",msg.get(pos).get("msg_group_name"));
						    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						    startActivity(intent);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) 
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
		case '2':
			Intent i=new Intent(Inbox.this,GroupsList.class);
			startActivity(i);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Asks for confirmation, then clears private and group messages locally with id 0 and empties
	 * both the shared list and the adapter.
	 */
	private void removeAllMsg()
	{
	    AlertDialog.Builder alert =new AlertDialog.Builder(Inbox.this);
        alert.setCancelable(false);
        alert.setTitle("پیامک");
        alert.setMessage("آیا می خواهید کلیه پیام ها را حذف کنید؟");
        alert.setPositiveButton("بله",new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog,int whichButton) 
            {
               try
               {
                   dataHelper.clearMsgs(0);
                   dataHelper.clearGroupMsgs(0);
            	   msg.clear();
            	   adapter.clear();
            	   adapter.notifyDataSetChanged();
               }
               catch (Exception e)
               {
            	   e.printStackTrace();
               }
           }
        });
        alert.setNegativeButton("خیر",new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog,int whichButton) 
            {
               dialog.dismiss();
            }
        });
        AlertDialog msgbox=alert.create();
        msgbox.show();
	}
	/**
	 * Both items sit in the overflow menu and carry the numeric shortcuts read by
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{ 
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("لیست گروه ها")
				.setNumericShortcut('2').setIcon(R.drawable.png_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}
    @Override
    protected void onPause() {
        try
        {
            // The timer is created in onResume through checkInbox, so it exists before any
            // onPause.
            timer.cancel();
            timer.purge();

            SharedPreferences.Editor prefsEditor=myPrefs.edit();
            prefsEditor.putString("inbox", "0");
            prefsEditor.putString("group_id", "0");
            prefsEditor.commit();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onPause();
	}
    @Override
    protected void onResume() {
        try
        {
            // The spinner button is shown only while conn reports a connection.
            if (cnn.isOnline())
                btn_top.setVisibility(View.VISIBLE);
            else
                btn_top.setVisibility(View.INVISIBLE);
            SharedPreferences.Editor prefsEditor=myPrefs.edit();
            prefsEditor.putString("inbox", "-1");
            prefsEditor.putString("group_id", "-1");
            prefsEditor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reloads from local storage first, then starts server polling and sends the start_check
        // broadcast.
        showInbox();
        checkInbox();
        try
        {
            Intent i = new Intent("start_check");
            sendBroadcast(i);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onResume();
	}

	/**
	 * Schedules a poll right away and then every 5000 ms. Each tick starts a fetch thread only
	 * when conn reports online. onPause cancels the timer and onResume makes a new one.
	 */
	private void checkInbox()
	{

		// Runs on the main thread after each fetch. An empty fetch hides the spinner, and a
		// non-empty one reloads the list from local storage.
		final Handler handler=new Handler()
        {
        	public void handleMessage(Message msg) 
        	{
        		try
        		{
                    if (msgList.isEmpty())
                    {
                        btn_top.setVisibility(View.INVISIBLE);
                    }
        			if (!msgList.isEmpty())
        			{
		        		try 
		        		{
		        			showInbox();
		        		} 
		        		catch (Exception e) 
		        		{
		        			e.printStackTrace();
		        		}
        			}
        		}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        		}
        	}
        };
		TimerTask timerTask = new TimerTask() 
		{
			@Override
			public void run() {
				try
				{
					Thread checkUpdate=new Thread()
					{
						public void run() 
						{
							try 
							{
								// msgList is replaced on this worker thread and then read by the
								// handler once it is signalled.
								msgList=cnn.getUserInbox();
                                if (!msgList.isEmpty())
                                {
                                    ArrayList<HashMap<String, String>> msgs=new ArrayList<HashMap<String, String>>();
                                    ArrayList<HashMap<String, String>> groups=new ArrayList<HashMap<String, String>>();
                                    for (int i=0;i<msgList.size();i++)
                                    {
                                        // A msg_group_id of 0 marks a private message, and any
                                        // other value marks a group message.
                                        if (Integer.valueOf(msgList.get(i).get("msg_group_id"))==0)
                                        {
                                            // Example: with LastMsgID=10, private rows with msg_id
                                            // 9, 11 and 12 keep only 11 and 12.
                                            if (Integer.valueOf(msgList.get(i).get("msg_id"))>LastMsgID)
                                                msgs.add(msgList.get(i));
                                        }
                                        else
                                        {
                                            if (Integer.valueOf(msgList.get(i).get("msg_id"))>LastGroupMsgID)
                                                groups.add(msgList.get(i));
                                        }
                                    }
                                    if (msgs.size()>0)
                                    {
                                        // New messages are saved before the threshold is re-read,
                                        // so the next poll skips them. Delivery is then reported
                                        // for the new last id.
                                        dataHelper.addMsg(msgs,0,1);
                                        try
                                        {
                                            // If reading the last id fails, the old threshold
                                            // stays and is still the one reported.
                                            LastMsgID=dataHelper.getLastMsgId(UserID);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                        cnn.sendMsgDelivery(LastMsgID);
                                    }
                                    if (groups.size()>0)
                                    {
                                        dataHelper.addGroupsMsgs(groups, 0);
                                        try
                                        {
                                            LastGroupMsgID=dataHelper.getLastGroupMsgId(0);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                        cnn.sendGroupMsgDelivery(LastGroupMsgID,1);
                                    }
                                }
								// Sent only when the fetch and storage steps do not throw.
								handler.sendEmptyMessage(0);
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
					};
                    // The thread is built on every tick but started only when online.
                    if (cnn.isOnline())
                    {
                        checkUpdate.start();
                    }

				}
				 catch (IllegalStateException e) {
					 e.printStackTrace();
		        } 
				 catch (Exception e) 
				 {
					 e.printStackTrace();
				 }
			}
		};
		timer = new Timer();
		timer.scheduleAtFixedRate(timerTask,0, 5000);
	}
	/**
	 * Shows the spinner, then refills temp from local storage on a new thread. It copies temp into
	 * msg on the main thread, refreshes the adapter and hides the spinner.
	 */
	protected void showInbox()
	{
		final Handler handler=new Handler()
        {
        	public void handleMessage(Message msg) 
        	{
        		try
        		{
		    		try
		    		{ 			
		    			// The list is cleared and refilled, not reassigned, because the adapter
		    			// holds this same list object.
		    			Inbox.this.msg.clear();
		    			Inbox.this.msg.addAll(temp);
		    			adapter.notifyDataSetChanged();
                        btn_top.setVisibility(View.INVISIBLE);
		    		} 
		    		catch (Exception e)
		    		{
		    			e.printStackTrace();
		    		}
        		}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        		}
        	}
        };
		Thread checkUpdate=new Thread()
		{
			public void run() 
			{
				try 
				{
					temp.clear();
					temp.addAll(dataHelper.getUserInbox());
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		};
        btn_top.setVisibility(View.VISIBLE);
		checkUpdate.start();
	}
}
