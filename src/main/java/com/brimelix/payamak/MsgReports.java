/*
 * Shows a paged list of reported messages and lets the user open the people involved or lock a
 * user with a chosen reason. onCreate inflates the layout, adds a spinning loading footer and
 * calls showSms, which sets the adapter and a scroll listener. The listener runs loadMoreListItems
 * on a background thread, which fills the shared List field from connection and posts returnRes to
 * the UI thread to append it to chatList. Row buttons call showUserMsgs or lockUser, and both end
 * in sendMsgLock, which sends the request off the main thread. The flags loadingMore and
 * end_user_sms are written from both threads; they stop overlapping loads and stop all loading
 * after an empty page.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsgReports extends SherlockActivity {
	
	conn connection;
	SharedPreferences myPrefs;
	fn appUtils;
	
	private Runnable returnRes;
	
	ListView list;
	/**
	 * Set once a page request returns no rows; returnRes then removes the footer and keeps
	 * loadingMore true, so scrolling never starts another load.
	 */
	protected boolean end_user_sms;
	SmsAdapter adapter;
	/**
	 * Written by the background loader and read by returnRes on the UI thread, so it carries each
	 * fetched page between the two threads.
	 */
	protected ArrayList<HashMap<String, String>> List;
	/**
	 * Backing list shared with SmsAdapter; rows are appended here and the adapter is notified,
	 * never replaced, so the adapter keeps seeing the same list object.
	 */
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> removeSmsMap = new HashMap<String, String>();
	HashMap<String, String> noticeSendMap = new HashMap<String, String>();
	/**
	 * Guards the scroll listener: while true no new load thread starts, and it is cleared only
	 * after a non-final page is shown.
	 */
	boolean loadingMore = false;
    private Runnable loadMoreListItems;
    private Dialog sendNoticeDialog;
    public ImageLoader imageLoader;
    View footerView;
    /**
     * Replaced wholesale by the fetch thread in showUserMsgs and read by its handler and dialogs
     * on the UI thread.
     */
    ArrayList<HashMap<String, String>> userChatMsgs = new ArrayList<HashMap<String, String>>();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		myPrefs = this.getSharedPreferences("p", MODE_PRIVATE);

		View content = LayoutInflater.from(this).inflate(R.layout.chat_admin, null);
		// Color.parseColor throws on a malformed stored value and nothing here catches it, so a
		// bad back_color preference stops the activity from starting.
		content.setBackgroundColor(Color.parseColor( myPrefs.getString("back_color", "#292929")));
		setContentView(content);
		
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle("\u067e\u06cc\u0627\u0645 \u0647\u0627\u06cc \u06af\u0632\u0627\u0631\u0634 \u0634\u062f\u0647");
		
        imageLoader = ImageLoader.getInstance();
        // The loader must be initialised before getView calls displayImage for image messages.
        imageLoader.init(fn.getConfig(this.getApplicationContext()));
        
		connection = new conn(this);
		appUtils = new fn(this);
		list =  (ListView) findViewById(R.id.user_inbox_list);
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		try {
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				 @Override
				public void onItemClick(final AdapterView<?> parent, View view, int pos,
						long id) {
				}	
		    });

			// The footer holds a rotating image that stands for loading in progress; returnRes
			// removes it once the last page is reached.
			footerView = ((LayoutInflater)this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_footer, null, false);
			
			ImageView iv =  (ImageView) footerView.findViewById(R.id.loading_more_img);
			
			Animation rotate= AnimationUtils.loadAnimation(this, R.anim.rotate1);
			
			((BitmapDrawable) iv.getDrawable()).setAntiAlias(true);

			iv.startAnimation(rotate);
			rotate.reset();
			rotate.start();

			
			
			try{
				if(list.getFooterViewsCount() > 0){
					for(int i = 0; i < list.getFooterViewsCount(); i++){
						list.removeFooterView(footerView);
					}
				}  
			}catch (Exception e) {
				e.printStackTrace();
			}
			// Passing false makes the footer non-selectable, so taps on it are ignored.
			list.addFooterView(footerView, null, false);
			
			
			showSms();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			onDestroy();
			finish();
		}
		
		// Shortcut '1' matches the only item added in onCreateOptionsMenu, so choosing that item
		// closes the activity just like the home button.
		switch(item.getNumericShortcut()){
		case '1':
			onDestroy();
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// SHOW_AS_ACTION_NEVER keeps this item in the overflow menu instead of on the action bar.
		menu.add("\u0628\u0627\u0632\u06af\u0634\u062a").setNumericShortcut('1').setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}
	
	/**
	 * Offers two fetch modes for a sender's messages, fetches them in the background, lists their
	 * texts, and lets the user pick one to start lockUser with that message's id.
	 */
	protected void showUserMsgs(final Integer user_id, final Integer uid, final Integer msg_id) {

		final CharSequence[] Items1={"\u067e\u06cc\u0627\u0645 \u0647\u0627\u06cc \u0642\u0628\u0644 \u062a\u0631","\u067e\u06cc\u0627\u0645 \u0647\u0627\u06cc \u0628\u0639\u062f \u062a\u0631"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("\u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0648\u0639 \u0646\u0645\u0627\u06cc\u0634");
		builder.setItems(Items1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, final int item) {

 		       // Created inside the click callback on the main thread, so handleMessage runs on
 		       // the UI thread and may build dialogs after the fetch thread finishes.
 		       final Handler handler = new Handler() {
					
				@Override
				public void handleMessage(Message msg) {
						appUtils.cancelLoading();

						
						if(!userChatMsgs.isEmpty()){
							// Each dialog entry is the msg_text of the message at the same index,
							// so a click index maps straight back into userChatMsgs.
							final CharSequence[] Items=new String[userChatMsgs.size()];
							for(int i= 0; i< userChatMsgs.size(); i++){
							     Items[i] = userChatMsgs.get(i).get("msg_text");
							}
							
							AlertDialog.Builder builder = new AlertDialog.Builder(MsgReports.this);
						    builder.setTitle(Items1[item]);
						    builder.setItems(Items, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, final int item) {
						        	AlertDialog.Builder alert = new AlertDialog.Builder(MsgReports.this);
								     alert.setCancelable(false);
								     alert.setTitle("\u0642\u0641\u0644 \u06a9\u0627\u0631\u0628\u0631");
								     String str = "\u0622\u06cc\u0627 \u0645\u06cc \u062e\u0648\u0627\u0647\u06cc\u062f \u06a9\u0627\u0631\u0628\u0631 \u0631\u0627 \u0628\u0647 \u0639\u0644\u062a \u0632\u06cc\u0631 \u0642\u0641\u0644 \u06a9\u0646\u06cc\u062f\u061f";
								     // The chosen message text follows the question after a blank
								     // line, so the user sees which message justifies the lock.
								     str += "\n\n"+userChatMsgs.get(item).get("msg_text");

								     alert.setMessage(str);
								     alert.setPositiveButton("\u0628\u0644\u0647", new DialogInterface.OnClickListener() {
								     public void onClick(DialogInterface dialog, int whichButton) {
									       
								    	 	// This only opens lockUser, which asks for
								    	 	// confirmation again and then for a reason before
								    	 	// anything is sent.
								    	 	lockUser(userChatMsgs.get(item).get("msg_id"));

								     }});
									alert.setNegativeButton("\u062e\u06cc\u0631", new DialogInterface.OnClickListener() {   
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
									}});

									 AlertDialog msgbox = alert.create();
							      msgbox.show();

						        }
						    });
						    AlertDialog alert = builder.create();
						    ListView lnr = alert.getListView();
						    // The divider must be set on the dialog's list before show so the
						    // first draw uses it.
						    lnr.setDivider(getResources().getDrawable(R.drawable.list_divider_default));
						    alert.show();
							
						} else {
							appUtils.showToast("\u067e\u06cc\u0627\u0645\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_SHORT);
						}

				}}; // End Handler
				
				// Make a Thread to update GUI from server
				
				final Thread checkUpdate = new Thread() {
					public void run() {
						// The first-dialog index becomes 1 or 2 here, so the first option sends 1
						// and the second sends 2.
						userChatMsgs = connection.getPrivateMsgFromReported(msg_id,  user_id, uid, 20, item+1);
						handler.sendEmptyMessage(0);
					}
				}; // End Thread checkUpdate
				
				// The loading dialog is shown only with the fetch, so offline none is left open.
				if(connection.isOnline()){
					appUtils.showLoading("");
					checkUpdate.start();
				} 

			
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	/**
	 * Wires the adapter over chatList and sets up the paging runnables; nothing is fetched here
	 * directly, as loads start only from the scroll listener.
	 */
	private void showSms() {
		
		try{
			adapter=new SmsAdapter(MsgReports.this, chatList);
			list.setAdapter(adapter);
			
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
		         public void onScrollStateChanged(AbsListView view,
		         int scrollState) {
		         }
		         public void onScroll(AbsListView view, int firstVisibleItem,
		               int visibleItemCount, int totalItemCount) {

		            // Fires when the last visible position reaches the total count, which includes
		            // the footer, and only when no load is running; setting the flag first blocks
		            // repeated triggers from the same scroll.
		            if (((firstVisibleItem+visibleItemCount) == totalItemCount) && !loadingMore) {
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
		                
		                // Reset each run so an offline run leaves an empty page rather than the
		                // previous one, which returnRes would otherwise append twice.
		                List = new ArrayList<HashMap<String, String>>();
		                
		        		// The size check applies only when online; offline, List stays empty and
		        		// end_user_sms stays false, so returnRes clears loadingMore and the next
		        		// scroll tries again.
		        		if(connection.isOnline())
		        		if(chatList.size() < 1 || chatList.isEmpty()) {
		    				
		        			// An empty chatList means the first page, requested with 0 as the
		        			// starting value.
		        			List = connection.getPrivateMsgReported(0,20);

		        			if(List.size()==0){
		        				end_user_sms = true;	
			        		}

		        		} else {
		        			
		        			// Later pages use the report_id of the last loaded row as the cursor:
		        			// if the last row has report_id "57", this calls
		        			// getPrivateMsgReported(57, 20).
		        			List = connection.getPrivateMsgReported( Integer.valueOf(chatList.get(chatList.size()-1).get("report_id")),20);
		        			
		        			if(List.size()==0){
		        				end_user_sms = true;	
		        			}
		        		}

		                // Adapter data and views may only change on the UI thread, so merging is
		                // handed to returnRes there.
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
		            	// A page is always appended, even when end_user_sms is set later in the
		            	// same run.
		            	if(List.size() > 0)
		            		chatList.addAll(List);
		        		if(end_user_sms) {
		        			
		        			appUtils.showToast("\u0627\u0646\u062a\u0647\u0627\u06cc \u0644\u06cc\u0633\u062a", Toast.LENGTH_SHORT);
		        			
		                    list.removeFooterView(footerView);
		                    // Left true on purpose so the scroll listener never starts another
		                    // load after the end.
		                    loadingMore = true;	
 		        		} else {
		        			
		        			// Needed because rows were added straight to chatList, which the
		        			// adapter does not observe by itself.
		        			adapter.notifyDataSetChanged();
		        			loadingMore = false;
		        			
		        		}

		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        } // End run
		    }; // End runnable
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Binds each report row and attaches its click handlers; the position captured by each
	 * listener decides which row's ids are used.
	 */
	public class SmsAdapter extends ArrayAdapter {
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;
		
		public SmsAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.msg_reports_row, items);
			this.activity = activity;
			this.items = items;
		}
		
		/**
		 * Holds the looked-up child views in the row's tag, so recycled rows skip findViewById.
		 */
		protected class StockQuoteView {
			
	        protected TextView Name;
	        protected TextView Date;
	        protected TextView Text;
	        protected TextView get_name;
	        protected LinearLayout lnr;
	        protected RelativeLayout img_rlt;
	        protected LinearLayout lnr_top;
	        protected ImageView img;
	        protected LinearLayout btn_showMsgs;
	        protected LinearLayout btn_userLock;
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			
			View rowView = view;
			StockQuoteView sqView;

			// A null view means no recycled row exists; otherwise the holder stored in the tag is
			// reused, and every field below is reset because recycled rows still hold old data and
			// listeners.
			if (rowView == null) {
				
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.msg_reports_row, null);
				sqView = new StockQuoteView();

				sqView.lnr=(LinearLayout)rowView.findViewById(R.id.chat_admin_lnr);
				sqView.lnr_top=(LinearLayout)rowView.findViewById(R.id.chat_admin_lnr_top);
				
		        sqView.Name=(TextView)sqView.lnr.findViewById(R.id.chat_admin_name);
				sqView.Date=(TextView)sqView.lnr.findViewById(R.id.chat_admin_date);
				sqView.Text=(TextView)sqView.lnr.findViewById(R.id.chat_admin_text);
				sqView.get_name=(TextView)sqView.lnr.findViewById(R.id.msg_report_get_name);
				sqView.img_rlt = ((RelativeLayout)sqView.lnr.findViewById(R.id.msg_report_row_img_rlt));
				sqView.btn_showMsgs = ((LinearLayout)sqView.lnr.findViewById(R.id.chat_admin_show_msgs));
				sqView.btn_userLock = ((LinearLayout)sqView.lnr.findViewById(R.id.chat_admin_user_lock));
				sqView.img = ((ImageView)sqView.img_rlt.findViewById(R.id.msg_report_row_img));
				rowView.setTag(sqView);

			} else {
				
				sqView = (StockQuoteView)rowView.getTag();
				
			}
			
			sqView.Name.setText( this.items.get(position).get("user_name") );

			sqView.Date.setText( this.items.get(position).get("msg_date") );
			
			sqView.Text.setText( this.items.get(position).get("msg_text") );
			
			// The recipient name is shown after a fixed prefix and is itself clickable.
			sqView.get_name.setText("\u06af\u06cc\u0631\u0646\u062f\u0647 : "+this.items.get(position).get("msg_get_name"));
			
			sqView.get_name.setOnClickListener(new View.OnClickListener(){
				@Override
				 public void onClick(View v) {
					// The recipient label opens UserInfo for msg_uid, while the top area opens it
					// for msg_sender_uid.
					Intent i = new Intent(getApplicationContext(),UserInfo.class); 
					i.putExtra("u_id", items.get(position).get("msg_uid"));
					startActivity(i);
			}});
			
			// String.matches requires the whole text to be the tag, so "<IMG>123</IMG>" counts as
			// an image message but text around the tag does not.
			if(this.items.get(position).get("msg_text").matches("<IMG>([0-9]*)</IMG>")) {
				sqView.Text.setVisibility(View.GONE);
				sqView.img_rlt.setVisibility(View.VISIBLE);
				
				// Once the full match is known, this non-greedy pattern extracts the digits:
				// "<IMG>123</IMG>" gives id "123", which goes to getFileAdmin with 2.
				Pattern p = Pattern.compile("<IMG>(.*?)</IMG>");
		        Matcher m = p.matcher(this.items.get(position).get("msg_text"));
		        
		        if (m.find()) {
		        	String id =m.group(1);
		        	imageLoader.displayImage(connection.getFileAdmin(id, 2), sqView.img, fn.options, new AnimateFirstDisplayListener());
		        }   
				
			} else {
				sqView.Text.setVisibility(View.VISIBLE);
				sqView.img_rlt.setVisibility(View.GONE);
				// Plain text goes through fn.getSmiledText, and its visibility is restored because
				// a recycled row may have been an image row.
				sqView.Text.setText(fn.getSmiledText(MsgReports.this, this.items.get(position).get("msg_text")));
			}

			sqView.lnr_top.setOnClickListener(new View.OnClickListener(){
				@Override
				 public void onClick(View v) {
					
					try{
						Intent i = new Intent(getApplicationContext(),UserInfo.class); 
						i.putExtra("u_id", items.get(position).get("msg_sender_uid"));
						startActivity(i);
					} catch(Exception e) {
						e.printStackTrace();
					}

			}});
			
			sqView.btn_userLock.setOnClickListener(new View.OnClickListener(){
				 public void onClick(View v) {
					 
					 lockUser(items.get(position).get("msg_id"));
					 
			}});
		
			sqView.btn_showMsgs.setOnClickListener(new View.OnClickListener(){
				 public void onClick(View v) {
					 
					 // Integer.valueOf throws NumberFormatException if any of these three fields
					 // is not numeric, and this listener does not catch it.
					 showUserMsgs(Integer.valueOf(items.get(position).get("msg_sender_uid")),Integer.valueOf(items.get(position).get("msg_uid")),Integer.valueOf(items.get(position).get("msg_id")));
					 
			}});
			
			return rowView;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onResume() {
		try {
			// A "start_check" broadcast is sent on every resume, before the superclass call.
			Intent i= new Intent("start_check"); 
			sendBroadcast(i);
		} catch(Exception e){
			e.printStackTrace();
		}
		super.onResume();
	}
	
	/**
	 * Asks for confirmation, then offers three fixed reasons or a custom one, and passes the
	 * chosen text with msg_id to sendMsgLock.
	 */
	public void lockUser(final String msg_id) {
		
        final AlertDialog.Builder alert = new AlertDialog.Builder(MsgReports.this);
        alert.setCancelable(false);
        alert.setTitle("\u067e\u06cc\u0627\u0645\u06a9");
        alert.setMessage("\u0622\u06cc\u0627 \u0645\u06cc \u062e\u0648\u0627\u0647\u06cc\u062f \u0627\u06cc\u0646 \u06a9\u0627\u0631\u0628\u0631 \u0631\u0627 \u0642\u0641\u0644 \u06a9\u0646\u06cc\u062f\u061f");
        
        alert.setPositiveButton("\u0628\u0644\u0647", new DialogInterface.OnClickListener() {   
		public void onClick(DialogInterface dialog, int whichButton) {
			final CharSequence[] Items={"\u0641\u062d\u0627\u0634\u06cc","\u062f\u0631\u06af\u06cc\u0631\u06cc \u0628\u0627 \u06a9\u0627\u0631\u0628\u0631\u0627\u0646","\u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645 \u0647\u0627\u06cc \u063a\u06cc\u0631 \u0627\u062e\u0644\u0627\u0642\u06cc"};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MsgReports.this);
			builder.setTitle("\u0639\u0644\u062a \u0642\u0641\u0644 \u06a9\u0631\u062f\u0646");
			builder.setItems(Items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, final int item) {
		    		sendMsgLock(Items[item].toString(), msg_id);
			    }
			});
			builder.setPositiveButton("\u0645\u0648\u0631\u062f \u062e\u0627\u0635", new DialogInterface.OnClickListener() {   
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.dismiss();
				final EditText input = new EditText(MsgReports.this);

				new AlertDialog.Builder(MsgReports.this)
           	       .setTitle("\u0645\u0648\u0631\u062f \u062e\u0627\u0635")
           	       .setMessage("\u0639\u0644\u062a \u062e\u0627\u0635 \u062e\u0648\u062f \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633\u06cc\u062f")
           	       .setView(input)
           	       .setPositiveButton("\u062a\u0627\u06cc\u06cc\u062f", new DialogInterface.OnClickListener() {
           	           public void onClick(DialogInterface dialog, int whichButton) {

           	    		 // The trimmed custom reason must be longer than five characters: "spam"
           	    		 // (4) is rejected with a toast, while "abusive" (7) is sent.
           	    		 if(input.getText().toString().trim().length()>5) {
           	    			sendMsgLock(input.getText().toString().trim(), msg_id);

           	    		 }else {
           	    			 appUtils.showToast("\u0637\u0648\u0644 \u0639\u0628\u0627\u0631\u062a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u06a9\u0648\u062a\u0627\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG);
           	    		 }

           	           }
           	       }).setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", new DialogInterface.OnClickListener() {   
			       public void onClick(DialogInterface dialog, int whichButton) {} })
           	       .show();

				}
			}
			);
			
			AlertDialog alert = builder.create();
			alert.show();

			}});
        
        alert.setNegativeButton("\u062e\u06cc\u0631", new DialogInterface.OnClickListener() {   
       	public void onClick(DialogInterface dialog, int whichButton) {
       		dialog.dismiss();
       	}});
        
        AlertDialog msgbox = alert.create();
        msgbox.show();
        
	}
	
	/**
	 * Runs the lock request on a new thread so the network call stays off the UI thread.
	 */
	private void sendMsgLock(final String reason, final String msg_id) {
			final Handler handler = new Handler() {
			 @Override
				public void handleMessage(Message msg) {}}; // End Handler
			
			// Send the lock request to the server in the background
			final Thread checkUpdate = new Thread() {
			public void run() {
				
				String aucode = fn.getAucode(MsgReports.this);

				// The request is sent only when fn.getAucode returns a non-empty value; otherwise
				// the user gets a toast and nothing is sent.
				if(aucode.length() > 0){
					connection.sendPrivateMsgLock(reason, msg_id); 
				} else {
					// Toasts need the UI thread, so the message is posted there from the worker.
					runOnUiThread(new Runnable(){
					    @Override
						public void run() {
					        appUtils.showToast("\u0634\u0645\u0627 \u0647\u0646\u0648\u0632 \u0648\u0627\u0631\u062f \u0646\u0634\u062f\u0647 \u0627\u06cc\u062f",Toast.LENGTH_SHORT);
					    }
					});
				}

				handler.sendEmptyMessage(0);

			}}; // End Thread
			
			checkUpdate.start();
	}
}
