/*
 * Shows moderators a paged list of reported chat messages and lets them act on each report.
 * onCreate builds the screen and attaches a spinner footer, then showSms binds SmsAdapter to the
 * shared chatList and installs a scroll listener. When the last row comes into view, a worker
 * thread runs loadMoreListItems, which fetches 20 reports after the last loaded chat_id and posts
 * returnRes to the UI thread to append them or end paging. The loadingMore and end_user_sms flags
 * gate this cycle. Each row can open the poster's profile, lock or mute them, list their
 * surrounding messages, or send a notice. While the screen is resumed, a Timer polls an inbox
 * count for the action-bar badge.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends the ActionBarSherlock activity, so getSupportActionBar and the Sherlock Menu and
 * MenuItem types below are the ones in use.
 */
public class ChatAdmin extends SherlockActivity 
{
	conn connection;
	fn helper;
	ListView list;
	
	/**
	 * Backing list for the adapter: SmsAdapter keeps this same object, so rows appended in
	 * returnRes or edited in the notice handler appear only after notifyDataSetChanged. Each map
	 * is one report, keyed by fields such as chat_id, report_id, chat_user_id, user_name and
	 * admin_name.
	 */
	ArrayList<HashMap<String,String>> chatList=new ArrayList<HashMap<String,String>>();
	HashMap<String,String> removeSmsMap=new HashMap<String,String>();
	/**
	 * Reply of the last notice send; the handler in sendNoticeMsg treats a msg_id key in it as
	 * success.
	 */
	HashMap<String,String> noticeSendMap=new HashMap<String,String>();
	/**
	 * Paging guard: set true before a fetch thread starts and reset to false only after a page is
	 * shown, so onScroll starts at most one fetch at a time; it stays true once the end is
	 * reached.
	 */
	boolean loadingMore=false;
	/**
	 * Written by the worker thread in showUserMsgs and read by its handler to build the message
	 * picker; the nested lock and mute menu indexes it by the picked position.
	 */
	ArrayList<HashMap<String, String>> userChatMsgs=new ArrayList<HashMap<String, String>>();
	SmsAdapter adapter;
	/**
	 * Set by loadMoreListItems when a fetch returns no rows; once true, returnRes shows the end
	 * toast and removes the footer.
	 */
	protected boolean end_user_sms;
	/**
	 * Page just fetched by loadMoreListItems, handed to returnRes through this field.
	 */
	protected ArrayList<HashMap<String, String>> List;
	View footerView;
    /**
     * Latest count from the poll in updateMsg, written on a worker thread and read by the handler
     * on the UI thread.
     */
    protected Integer msgCount=0;
	SharedPreferences myPrefs;
	private TextView msg_count;
	private Dialog sendNoticeDialog;
	/**
	 * A new Timer is created by updateMsg on each resume and cancelled in onPause.
	 */
	private Timer msgTimer;

    protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before any view is inflated so the Sherlock action-bar styling applies
		// to this screen.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
       	myPrefs=getSharedPreferences("p", MODE_PRIVATE);
        LayoutInflater li=LayoutInflater.from(this);
        View content =li.inflate(R.layout.chat_admin, null); 
   	 	// Background color comes from the back_color preference, defaulting to #292929 when none
   	 	// is saved; Color.parseColor throws on a malformed value.
   	 	content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
        setContentView(content);
        super.onCreate(savedInstanceState);
        ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("پیام های گزارش شده");
        connection=new conn(this);
        helper=new fn(this);
        list=(ListView)findViewById(R.id.user_inbox_list);
		 
        // The custom action-bar view is a single button that opens AdminInbox with type 2; its
        // count label msg_count is later driven by updateMsg.
        View customView = li.inflate(R.layout.custom_menu, null);
        RelativeLayout btn_top=(RelativeLayout)customView.findViewById(R.id.custom_btn_1);
		btn_top.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
    			Intent i=new Intent(getApplicationContext(), AdminInbox.class);
    			i.putExtra("type", 2);
    			startActivity(i);
			}
		});
		msg_count=(TextView) btn_top.findViewById(R.id.custom_menu_count1);
		
		// Gravity.RIGHT places the custom view at the right end of the action bar.
		actionBar.setCustomView(customView, new ActionBar.LayoutParams(Gravity.RIGHT));
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);
        
        try {
            // Row taps do nothing; the actions are wired to the buttons inside each row by
            // SmsAdapter.
            list.setOnItemClickListener(new OnItemClickListener(){
  				 public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
         		}
  				
  			});

	  		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  		footerView =  inflater.inflate(R.layout.loading_footer, null,false);
	  		ImageView iv=(ImageView)footerView.findViewById(R.id.loading_more_img);
	 		// The footer image spins with the rotate1 animation; reset and start restart it from
	 		// its first frame.
	 		Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate1);
	 		((BitmapDrawable)iv.getDrawable()).setAntiAlias(true);
	 		iv.startAnimation(rotate);
	 		rotate.reset();
	 		rotate.start();
	 		try {
                // Removes any earlier copy of the footer so that it appears only once.
                if (list.getFooterViewsCount() > 0) {
                    for (int i = 0; i < list.getFooterViewsCount(); i++) {
                        list.removeFooterView(footerView);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
	  		// The footer is added before showSms calls setAdapter, which older platforms require;
	  		// the null data and false make it non-selectable.
	  		list.addFooterView(footerView,null,false);
	  		

            // showSms fetches nothing by itself: with chatList empty the footer is the last
            // visible row, so the first onScroll callback starts the initial load.
            showSms();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow and the first menu entry both close the screen.
		if (item.getItemId() == android.R.id.home) {
			onDestroy();
			finish();
		}
		// Menu entries are told apart by the numeric shortcut set in onCreateOptionsMenu, not by
		// item id.
		switch (item.getNumericShortcut()) 
		{
			case '1':
				onDestroy();
				finish();
				break;
			case '2':
				helper.showAdminList(2);
				break;
			case '3':
                Intent i=new Intent(this, LockedUsers.class);
                startActivity(i);
				break;
			case '4':
                Intent i2=new Intent(this, MutedUsers.class);
                startActivity(i2);
				break;
		    default:
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Each entry carries the numeric shortcut that onOptionsItemSelected switches on; only the
		// second is always shown in the action bar.
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("لیست ناظران بخش").setNumericShortcut('2').setIcon(R.drawable.users).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add("لیست کاربران قفل شده").setNumericShortcut('3').setIcon(R.drawable.png_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("لیست کاربران بی صدا شده").setNumericShortcut('4').setIcon(R.drawable.png_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	/**
	 * Asks whether to show earlier or later messages around the reported one, fetches up to 20 of
	 * the user's messages on a worker thread, and lists their texts; picking one offers lock or
	 * mute for the allowed user types.
	 */
	protected void showUserMsgs(final Integer user_id,final Integer chat_id) {
        final CharSequence[] Items1 = { "پیام های قبل تر","پیام های بعد تر"};
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatAdmin.this);
        builder.setTitle("انتخاب نوع نمایش");
        builder.setItems(Items1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                // Created on the UI thread inside the click, so handleMessage runs there and may
                // build dialogs once the worker has finished.
                final Handler handler=new Handler(){
                    public void handleMessage(Message msg)
                    {
                        helper.cancelLoading();
                        if(!userChatMsgs.isEmpty())
                        {
                            // The picker shows only each message's chat_text, in the order
                            // returned.
                            CharSequence[] Items=new String[userChatMsgs.size()];
                            for(int i=0;i<userChatMsgs.size();i++)
                            {
                                Items[i]=userChatMsgs.get(i).get("chat_text");
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(ChatAdmin.this);
                            builder.setTitle(Items1[item]);
                            builder.setItems(Items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int item1) {
                                    // For splash.user_type 2 or 23 picking a message does nothing;
                                    // other types get the lock and mute menu.
                                    if(splash.user_type!=2 && splash.user_type!=23) {
                                        try {
                                            final CharSequence[] Items = {"قفل کردن", "بی صدا کردن"};
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ChatAdmin.this);
                                            builder.setTitle(userChatMsgs.get(item1).get("user_name"));
                                            builder.setItems(Items, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int item) {
                                                    if (connection.isOnline()) {
                                                        switch (item) {
                                                            case 0:
                                                                // Both actions use the chat_id of the picked
                                                                // message, not that of the reported row.
                                                                helper.lockUser(userChatMsgs.get(item1).get("chat_id"));
                                                                break;
                                                            case 1:
                                                                // Mute User
                                                                try {
                                                                    helper.muteUser(userChatMsgs.get(item1).get("chat_id"), userChatMsgs.get(item1).get("user_name"));
                                                                } catch (Exception e1) {
                                                                    Toast.makeText(getApplicationContext(), "خطا در بی صدا کردن کاربر", Toast.LENGTH_SHORT).show();
                                                                }
                                                        }
                                                    } else {
                                                        helper.showToast("برای انجام این عملیات باید به اینترنت متصل شوید", Toast.LENGTH_LONG);
                                                    }
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }

                                }
                            });
                            AlertDialog alert = builder.create();
                            // The dialog's own ListView is fetched after create so its divider can
                            // be replaced before showing.
                            ListView lnr=alert.getListView();
                            lnr.setDivider(getResources().getDrawable(R.drawable.list_divider_default));
                            alert.show();
                        }
                        else
                        {
                            helper.showToast("پیامی وجود ندارد", Toast.LENGTH_SHORT);
                        }
                    }
                };
                Thread checkUpdate = new Thread() {
                    public void run() {
                        // The picked index becomes the direction code: the first choice sends 1
                        // and the second sends 2; the result replaces userChatMsgs before the
                        // handler reads it.
                        userChatMsgs=connection.getChatAdminUserMsgs(chat_id,user_id,20,item+1);
                        handler.sendEmptyMessage(0);
                    }
                };
                // When offline nothing happens: no spinner and no message.
                if (connection.isOnline()) {
                    helper.showLoading("");
                    checkUpdate.start();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}

	/**
	 * Renders report rows from the list it is given and wires each row's buttons to the activity's
	 * actions; it keeps that list, so later additions show after notifyDataSetChanged.
	 */
	public class SmsAdapter extends ArrayAdapter
	{
		  private final Activity activity;
		  private final ArrayList<HashMap<String,String>> items;
		  public SmsAdapter(Activity activity,ArrayList<HashMap<String,String>> items) 
		  { 
			   super(activity, R.layout.chat_admin_row, items);
			   this.activity = activity;
				this.items = items;
		  }
		  /**
		   * Reuses convertView with its StockQuoteView holder; because a recycled row keeps its
		   * old state, every visibility and listener is set again for the current position.
		   */
		  public View getView(final int position, View convertView, ViewGroup parent) 
		  {
			   View rowView = convertView;
			   StockQuoteView sqView;
			   
			   if (rowView == null) 
			   {
			   // Get a new instance of the row layout view
				   rowView = activity.getLayoutInflater().inflate(R.layout.chat_admin_row, null);
	
				   // Hold the view objects in an object,
				   // so they don't need to be re-fetched 
				   sqView = new StockQuoteView();
				   sqView.lnr=(LinearLayout)rowView.findViewById(R.id.chat_admin_lnr);
				   sqView.lnr_top=(LinearLayout)rowView.findViewById(R.id.chat_admin_lnr_top);
				   sqView.Name=(TextView)sqView.lnr.findViewById(R.id.chat_admin_name);
				   sqView.Date=(TextView)sqView.lnr.findViewById(R.id.chat_admin_date);
				   sqView.Text=(TextView)sqView.lnr.findViewById(R.id.chat_admin_text);
				   sqView.Notice=(TextView)sqView.lnr.findViewById(R.id.chat_admin_notice);
				   sqView.btn_showMsgs=(LinearLayout)sqView.lnr.findViewById(R.id.chat_admin_show_msgs);
				   sqView.btn_userLock=(LinearLayout)sqView.lnr.findViewById(R.id.chat_admin_user_lock);
				   sqView.btn_notice=(LinearLayout)sqView.lnr.findViewById(R.id.chat_admin_btn_notice);
				   
				   rowView.setTag(sqView);
			   } 
			   else 
			   {
				   sqView = ( StockQuoteView )rowView.getTag();
			   }
			   // admin_name holds the string "null" until someone has given notice; otherwise the
			   // notice line shows who did, and the notice and lock buttons turn INVISIBLE while
			   // keeping their space.
			   if(!items.get(position).get("admin_name").equals("null"))
			   {
				   sqView.Notice.setVisibility(View.VISIBLE);
				   sqView.Notice.setText("تذکر داده شده توسط : "+items.get(position).get("admin_name"));
				   sqView.btn_notice.setVisibility(View.INVISIBLE);
				   sqView.btn_userLock.setVisibility(View.INVISIBLE);
			   }
			   else
			   {
				   sqView.Notice.setVisibility(View.GONE);
				   sqView.btn_notice.setVisibility(View.VISIBLE);
				   sqView.btn_userLock.setVisibility(View.VISIBLE);
			   }
			   sqView.Name.setText(items.get(position).get("user_name"));
			   sqView.Date.setText(items.get(position).get("chat_time"));
			   sqView.Text.setText(items.get(position).get("chat_text"));

			   // Tapping the row header opens UserInfo with the poster's chat_user_id as the u_id
			   // string extra.
			   sqView.lnr_top.setOnClickListener(new OnClickListener() {
				  public void onClick(View v) {
 	    				try {
			                Intent i=new Intent(getApplicationContext(), UserInfo.class);
			                i.putExtra("u_id", items.get(position).get("chat_user_id"));
			                startActivity(i);
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
				  }
			   });
               // Runs after the admin_name branch so user types 2 and 23 never see the lock
               // button, even on rows that have had no notice.
               if(splash.user_type==2 || splash.user_type==23) {
                    sqView.btn_userLock.setVisibility(View.GONE);
               }
			   		// Offers lock or mute for this report's poster; both need a connection, else a
			   		// toast asks the user to go online.
			   		sqView.btn_userLock.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
							final CharSequence[] Items = {"قفل کردن","بی صدا کردن"};
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(ChatAdmin.this);
								builder.setTitle(items.get(position).get("user_name"));
								builder.setItems(Items, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int item) {
								    	if(connection.isOnline())
								    	{
									        switch (item) {
									            case 0:
									            	// Locking and muting are keyed by the reported
									            	// message's chat_id; muting also passes the user
									            	// name.
									            	helper.lockUser(items.get(position).get("chat_id"));
									            	break;
									            case 1:
									            	try {
									            		// Mute User
									            		helper.muteUser(items.get(position).get("chat_id"),items.get(position).get("user_name"));
													} catch (Exception e) {
														Toast.makeText(getApplicationContext(), "خطا در بی صدا کردن کاربر", Toast.LENGTH_SHORT).show();
													}
									        }
								    	}
							    	else
							    	{
							    		helper.showToast("برای انجام این عملیات باید به اینترنت متصل شوید", Toast.LENGTH_LONG);
							    	}
								    }
								});
								AlertDialog alert = builder.create();
								alert.show();
							    	
							} catch (Exception e) {
								e.printStackTrace();
							}
							}
				   });

			   		// chat_user_id and chat_id are parsed to Integer here; a non-numeric value
			   		// throws NumberFormatException inside the click.
			   		sqView.btn_showMsgs.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							showUserMsgs(Integer.valueOf(items.get(position).get("chat_user_id")),Integer.valueOf(items.get(position).get("chat_id")));
						}
					});
			   // The notice dialog gets the poster's id, name and report_id; report_id is used
			   // later to find this row again.
			   sqView.btn_notice.setOnClickListener(new OnClickListener() {

			    	public void onClick(View v) {
			    		sendNoticeMsg(items.get(position).get("chat_user_id"),items.get(position).get("user_name"),items.get(position).get("report_id"));
			    	}
			   });
			   return rowView;
			 }
		/**
		 * Row view holder stored as the row's tag, so findViewById runs once per inflated row.
		 */
		protected class StockQuoteView 
		{
		    protected TextView Name;
		    protected TextView Date;
		    protected TextView Text;
		    protected TextView Notice;
		    protected LinearLayout lnr;
		    protected LinearLayout lnr_top;
		    protected LinearLayout btn_showMsgs;
		    protected LinearLayout btn_userLock;
		    protected LinearLayout btn_notice;
		}
	}

	/**
	 * Binds the adapter, installs the scroll trigger and creates the two runnables; onScroll reads
	 * the loadMoreListItems field only when it fires, so the runnable assigned below is the one
	 * started.
	 */
	private void showSms(){ 
		 try {
		  adapter=new SmsAdapter(this, chatList);
		  list.setAdapter(adapter);
		        //set on scroll listner for getting more data from server
		        list.setOnScrollListener(new OnScrollListener() {
		            //to fetech more data when scroll results to bottom

					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

		                // Example: 20 rows plus the footer give totalItemCount 21; with
		                // firstVisibleItem 12 and 9 rows visible, lastInScreen is 21, so the next
		                // page is requested.
		                int lastInScreen = firstVisibleItem + visibleItemCount;
		                if((lastInScreen == totalItemCount) && !(loadingMore)){
		                    loadingMore=true;
		                    Thread thread = new Thread(null, loadMoreListItems);
		                    thread.start();
		                }						
					}
		        });
	    // Create runnable for getting more data added to list view

	    loadMoreListItems =new Runnable() {
	        public void run() {
	        	  try {
	        		  loadingMore=true;
			            //-------Code for fincing more result data----------//
			        	  
			            List=new ArrayList<HashMap<String, String>>();
			            		if(connection.isOnline())
			            		{
					        		// for init load 
							        if((chatList.size() < 1) || (chatList.isEmpty()))
				                    {
							        	List=connection.getChatReportedMsgs(0,20);
				        	    		if (List.size()==0) {
				        	    			end_user_sms=true;
				        				}
				                    }
							        // continue after the last loaded message
				                    else
				                    {
				                    	// Example: if the last row has chat_id 4812, the call is
				                    	// getChatReportedMsgs(4812, 20).
				                    	List=connection.getChatReportedMsgs(Integer.valueOf(chatList.get(chatList.size()-1).get("chat_id")),20);
								        if (List.size()==0) {
					        	    		end_user_sms=true;
					        			}
				                    }
			            		}
	                            // Posted even when offline with List empty; end_user_sms then
	                            // stays false, so returnRes only refreshes and clears loadingMore,
	                            // and a later scroll callback can try again.
	                            runOnUiThread(returnRes);
			        	}
					catch (Exception e) {
						e.printStackTrace();
					}
	      } 
	    };
		
		//Create runnable for posting
		 returnRes = new Runnable(){
	        public void run() {
	              try {
	                if (List.size()>0) {
	                	chatList.addAll(List);
	                }
					// Once the end is reached loadingMore stays true, so onScroll never starts
					// another fetch, and removing the footer stops the spinner row.
					if (end_user_sms) {
						helper.showToast("انتهای لیست", Toast.LENGTH_SHORT);
						list.removeFooterView(footerView);
						loadingMore=true;
					}
					else {
						adapter.notifyDataSetChanged();
						loadingMore=false;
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
	
	
	@Override
	protected void onPause() {
		// Stops the inbox poll; the try also covers msgTimer being null if updateMsg has not run.
		try{
			msgTimer.cancel();
			msgTimer.purge();
		}
		catch(Exception e)
		{

		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Each resume starts a fresh Timer, paired with the cancel in onPause, then broadcasts the
		// start_check action.
		updateMsg();
        try {
            final Intent i=new Intent("start_check");
            sendBroadcast(i);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
	}
	/**
	 * Polls the inbox count at once and then every 60000 ms (one minute); the timer thread starts
	 * a network thread, whose handler shows the count on the action-bar badge or hides the badge
	 * at zero.
	 */
	private void updateMsg()
	{
		
		// Created on the UI thread, since updateMsg runs from onResume, so handleMessage may touch
		// msg_count.
		final Handler handler=new Handler()
		 {
	       	 	public void handleMessage(Message msg)
	       	 	{
	       	 		// Any count above zero shows it, e.g. 3 shows "3"; zero hides the badge with
	       	 		// INVISIBLE.
	       	 		if(msgCount>0)
	       	 		{
	       	 			try {
	       	 				msg_count.setVisibility(TextView.VISIBLE);
	       	 				msg_count.setText(msgCount.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}

	       	 		}
	       	 		else
	       	 		{
	       	 			msg_count.setVisibility(TextView.INVISIBLE);
	       	 		}
	       	 	}
		  };
		TimerTask timerTask = new TimerTask() {
		
			public void run() {
		try {
					Thread checkUpdate = new Thread() {
				
							public void run() {
						       // The last seen id comes from the chatadmin_last_feedid preference,
						       // defaulting to "0", and is parsed to Integer; 2 is the same value
						       // the badge button sends to AdminInbox as type.
						       msgCount =connection.getAdminInboxCount(Integer.valueOf(myPrefs.getString("chatadmin_last_feedid", "0")),2);
							    handler.sendEmptyMessage(0);
							}
			  };
			    // Offline ticks skip the request and leave the badge unchanged.
			    if(connection.isOnline())
			    {
			    	checkUpdate.start();
			    }
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
			}
		};
		msgTimer = new Timer();
		msgTimer.scheduleAtFixedRate(timerTask, 0, 60000);
	}
	/**
	 * Assigned in showSms; loadMoreListItems runs on a worker thread and posts returnRes to the UI
	 * thread.
	 */
	private Runnable loadMoreListItems;
	private Runnable returnRes;

    /**
     * Opens a custom dialog to write a notice to one report's poster; sending runs on a worker
     * thread and, when the reply carries msg_id, marks the report's row as noticed, passes the
     * notice to helper.addMsg and closes the dialog.
     */
    public void sendNoticeMsg(final String user_id, final String user_name,final String report_id){
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view=inflater.inflate(R.layout.msg_send, null);
	   	   LinearLayout lnr=(LinearLayout)view.findViewById(R.id.msg_send_lnr);
	   	   final RelativeLayout lnr_top=(RelativeLayout)lnr.findViewById(R.id.msg_send_lnr_top);
		   final LinearLayout lnr_sendbtn=(LinearLayout)lnr.findViewById(R.id.msg_send_lnr_sendbtn);
		   ImageButton btn_close=(ImageButton)lnr_top.findViewById(R.id.btn_close);
		   final Button btn_send=(Button)lnr_sendbtn.findViewById(R.id.msg_send_btn_send);
		   final ImageView loading=(ImageView)lnr_sendbtn.findViewById(R.id.register_loading);
	 	  final  Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate1);
	 	 ((BitmapDrawable)loading.getDrawable()).setAntiAlias(true);
		   TextView txt_username=(TextView)lnr_top.findViewById(R.id.msg_send_txt_username);
		   TextView txt_user_id=(TextView)lnr_top.findViewById(R.id.msg_send_txt_user_id);
		   final EditText edt_text=(EditText)lnr_sendbtn.findViewById(R.id.msg_send_edt_text);
		   

	       txt_username.setText(user_name);
	       // A user id of "0" shows no id label; otherwise it is shown prefixed with P, e.g. 57
	       // shows "P57".
	       if(!user_id.equals("0"))
	       txt_user_id.setText("P"+user_id);
	       else
	    	   txt_user_id.setText("");
	       btn_send.setOnClickListener( new OnClickListener() {
	    	   
				public void onClick(View v) {
			        final Handler handler=new Handler(){
				           public void handleMessage(Message msg)
				           {
				        	   // A reply without msg_id counts as failure: the dialog stays open
				        	   // with its text kept, and the send button comes back below.
				        	   if(noticeSendMap.containsKey("msg_id"))
			            		{

		    			  		   	String myID = "0";
		    					    try {
		    			               	// The sender's own user_id from preferences becomes
		    			               	// msg_uid; it stays "0" if the read fails.
		    			               	SharedPreferences myPrefs=getSharedPreferences("p", MODE_PRIVATE);
		    					        myID = myPrefs.getString("user_id", "0");
		    					        // the report's row now shows who gave notice, and offers no second one
		    					        for (HashMap<String,String> row : chatList)
		    					        	if (report_id.equals(row.get("report_id")))
		    					        		row.put("admin_name", myPrefs.getString("user_name", ""));
		    					        adapter.notifyDataSetChanged();
		    					    } catch (Exception e) {
		    			                e.printStackTrace();
		    			            }

				            	   // The notice is recorded as a one-item list shaped like a chat
				            	   // message, marked read, with anim and msg_delivery set to "0".
				            	   HashMap<String,String> chatMsg=new HashMap<String,String>();
				            	   chatMsg.put("msg_id", noticeSendMap.get("msg_id"));
				        	  		chatMsg.put("msg_uid", myID);
				        	  		chatMsg.put("user_name", user_name);
				        	  		chatMsg.put("msg_date", noticeSendMap.get("msg_date"));
				        	  		chatMsg.put("msg_private_id", user_id);
				        	  		chatMsg.put("msg_text",edt_text.getText().toString().trim());
				        	  		chatMsg.put("msg_read", "1");
				        	  		chatMsg.put("anim", "0");
				        	  		chatMsg.put("msg_delivery", "0");
				        	  		
				        	  		ArrayList<HashMap<String,String>> mylist=new ArrayList<HashMap<String,String>>();
				        	  		mylist.add(chatMsg);
			            			   
				        	  	 // user_id is parsed to Integer here; a value that is not a number
				        	  	 // throws inside the handler.
				        	  	 helper.addMsg(mylist, Integer.valueOf(user_id), 2);
			            		   // Cancels the dialog held in the shared field, which is the one
			            		   // opened by the latest call.
			            		   sendNoticeDialog.cancel();
			            		}
				        	   // Runs on success and failure alike, swapping the spinner back for
				        	   // the send button.
				        	   btn_send.setVisibility(View.VISIBLE);
				               loading.setVisibility(View.GONE);
				               loading.clearAnimation();
				           }
				           };
				           
				           Thread checkUpdate = new Thread() {
					       		  
			  							public void run() {
							                // The text is read again on the worker thread, and the
							                // reply replaces noticeSendMap before the handler
							                // runs.
							                noticeSendMap=connection.sendChatReportNotice(edt_text.getText().toString().trim(),user_id.toString(),report_id);
				  				            handler.sendEmptyMessage(0);
			  								}
					  		  };
			   // Trimmed text needs at least 2 characters: "ok" is sent, while "a" or only spaces
			   // shows the too-short toast.
			   if(edt_text.getText().toString().trim().length()>1)
			   {
				   checkUpdate.start();
				   // The send button hides and the spinner runs until the handler restores them,
				   // so one dialog sends only one notice at a time.
				   btn_send.setVisibility(View.INVISIBLE);
				   loading.setVisibility(View.VISIBLE);
				   loading.startAnimation(rotate);
				   rotate.reset();
	  			   rotate.start();
			   }
			   else
			   {
				   helper.showToast("طول پیام شما کمتر از حد مجاز است", Toast.LENGTH_SHORT);
			   }
		}  
		 });
	       
        btn_close.setOnClickListener( new OnClickListener() {
        	  
			public void onClick(View v) {
				sendNoticeDialog.cancel();
			}  
   		});
    
	 // Kept in a field so the send handler and the close button can cancel it.
	 sendNoticeDialog = new Dialog(this,R.style.ThemeDialogCustom);
	 sendNoticeDialog.setContentView(view);
	 sendNoticeDialog.show();
	}
}
