/*
 * Shows a paged list of user exchange pairs, each as two user ids with accept and remove buttons.
 * onCreate adds a spinning loading footer and calls showSms, which attaches the adapter and a
 * scroll listener. Reaching the end of the list runs loadMoreListItems on a worker thread, which
 * fetches up to 20 rows and posts returnRes to the UI thread to append them to chatList. Each
 * row's buttons send accept or remove on their own thread and drop that row when the reply holds
 * result_msg. Tapping either user opens UserInfo for that id.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class AdminUserExchange extends SherlockActivity {

	SharedPreferences myPrefs;
	conn connection;
	/**
	 * Holds the most recently fetched page. loadMoreListItems writes it on a worker thread and
	 * returnRes reads it on the UI thread.
	 */
	protected ArrayList<HashMap<String, String>> List;
	StockQuoteView sqView;
	friendAdapter adapter;
	/**
	 * Backs the adapter: an ArrayAdapter built on a list works on that same list, so appending
	 * here and adapter.remove both change what the rows show.
	 */
	ArrayList<HashMap<String, String>> chatList =new ArrayList<HashMap<String,String>>();
	fn helper;
	ListView list;
	HashMap<String, String> sendRequestAnswerMap = new HashMap<String, String>();
	View footerView;
	/**
	 * Blocks a second fetch while one is running. Once the end is reached it stays true, so no
	 * further fetches start.
	 */
	boolean loadingMore = false;
	/**
	 * Set once a fetch returns no rows. It tells returnRes to drop the footer instead of waiting
	 * for more.
	 */
	protected boolean end_user_sms;
	private Runnable loadMoreListItems;
	private Runnable returnRes;
	/**
	 * Read from the "type" extra, and stays 0 when the intent has no extras.
	 */
	Integer type=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        myPrefs = this.getSharedPreferences("p", MODE_PRIVATE);
        
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.admin_user_img, null);
        view.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
		setContentView(view);
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle("تعویض کاربران");
		
		connection =new conn(this);
		helper =new fn(this);
		 
		list = (ListView) findViewById(R.id.user_inbox_list);
		
		try{			
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					type=extras.getInt("type");
				} 
			
		 LayoutInflater inflater=(LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			// If the footer image is not a BitmapDrawable, the cast below throws. The outer catch
			// then skips both adding the footer and showSms, so the list gets no adapter.
			footerView = inflater.inflate(R.layout.loading_footer, null, false); 
	        ImageView iv= (ImageView) footerView.findViewById(R.id.loading_more_img);
	        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate1);
			((BitmapDrawable)iv.getDrawable()).setAntiAlias(true);
	        iv.startAnimation(rotation); 
	        rotation.reset();
	        rotation.start();
	        try {
				// Removes footerView if it is already attached, so the add below leaves it on the
				// list once.
				if(list.getFooterViewsCount() > 0) 
				
					for (int i=0;i<list.getFooterViewsCount();i++)
						list.removeFooterView(footerView);
				} catch (Exception e) {e.printStackTrace();}

				// Added as not selectable. It counts in totalItemCount, so with an empty list the
				// total is 1 and so is the visible count, and onScroll's check starts the first
				// load.
				list.addFooterView(footerView,null,false);
				
				
				try {
					SharedPreferences myPrefs = this.getSharedPreferences("p", MODE_PRIVATE);
					// Shows the rules while "img_rule" is 0; confirming the dialog stores 1, so it
					// stops appearing.
					if(myPrefs.getInt("img_rule", 0) == 0)
						showRulesMsg();
					} catch (Exception e) {e.printStackTrace(); }
				
				showSms();
				
				
				
			}catch(Exception e){e.printStackTrace();}

					
	
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
                // Both the home arrow and the menu item with shortcut '1' close the activity;
                // other items fall through to super.
                if ( item.getItemId() == android.R.id.home ) { onDestroy(); finish(); }
                switch (item.getNumericShortcut()) {
                            
                               case '1': onDestroy(); finish(); break;
                }
                return super.onOptionsItemSelected(item);
    }
			
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The only menu item; its shortcut '1' is what onOptionsItemSelected matches.
		MenuItem item0 = menu.add("بازگشت");
		item0.setNumericShortcut('1');
		item0.setIcon(R.drawable.png_back);
		item0.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	return true;
	}
	
	public class friendAdapter extends ArrayAdapter{
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;

		public friendAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.admin_user_exchange_row, items);
			this.activity=activity;
			this.items=items;
			}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			sqView = null;
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.admin_user_exchange_row, null);
				sqView = new StockQuoteView();
				 sqView.btnAccept = (Button) rowView.findViewById(R.id.admin_user_img_btn_accept);				
				 sqView.btnRemove = (Button) rowView.findViewById(R.id.admin_user_img_btn_remove);	
				 sqView.user1 = (LinearLayout) rowView.findViewById(R.id.admin_user_exchange_user1_lnr);				
				 sqView.user2 = (LinearLayout) rowView.findViewById(R.id.admin_user_exchange_user2_lnr);	
				 sqView.user_txt1 = (TextView) rowView.findViewById(R.id.admin_user_exchange_user1);				
				 sqView.user_txt2 = (TextView) rowView.findViewById(R.id.admin_user_exchange_user2);	
				rowView.setTag(sqView);
			} else {
				sqView = (StockQuoteView) rowView.getTag();
			}

			try{
				// Prefixes each id with "P"; a missing key gives "Pnull" through string
				// concatenation.
				sqView.user_txt1.setText("P"+items.get(position).get("ex_user_id1"));
				sqView.user_txt2.setText("P"+items.get(position).get("ex_user_id2"));

				  
				sqView.btnAccept.setOnClickListener(new View.OnClickListener() { 
					  @Override 
					  public void onClick(View v) {
							sendExchangeAccept(items.get(position).get("ex_id"),position);
							}
					 });
				
				
				sqView.btnRemove.setOnClickListener(new View.OnClickListener() { 
					  @Override 
					  public void onClick(View v) {
							sendExchangeRemove(items.get(position).get("ex_id"),position);
							}
					 });
				
				
				
				sqView.user1.setOnClickListener(new View.OnClickListener() { 
					  @Override 
					  public void onClick(View v) {
						  Intent i = new Intent(getApplicationContext(),UserInfo.class);
					    	i.putExtra("u_id", items.get(position).get("ex_user_id1"));
					    	    startActivity(i);
							}
					 });
				
				
				
				sqView.user2.setOnClickListener(new View.OnClickListener() { 
					  @Override 
					  public void onClick(View v) {
						  Intent i = new Intent(getApplicationContext(),UserInfo.class);
					    	i.putExtra("u_id", items.get(position).get("ex_user_id2"));
					    	    startActivity(i);
							}
					 });
				
			}
			catch(Exception e){e.printStackTrace();}
			
			return rowView;
			
		}

		
		  /**
		   * The Handler is built on the thread that handles the click, the UI thread, so
		   * handleMessage can change the adapter. The network call runs on the new thread.
		   * Offline, it sends an empty map, which leaves the row in place.
		   */
		  protected void sendExchangeAccept(final String ex_id, final Integer position) {
				// The tapped row and this request's own reply decide, even when another row's reply comes first.
				final Object item = adapter.getItem(position);
				
				@SuppressWarnings("deprecation")
				final Handler handler = new Handler() { 
		    			@Override
		                 public void handleMessage(Message msg) { 
		    				// The row is removed only if the reply holds "result_msg". When
		    				// offline, the reply is empty and the row remains.
		    				if(((HashMap<?, ?>) msg.obj).containsKey("result_msg") ){
		    					try{
		    					 
		    						adapter.remove(item);
		    						adapter.notifyDataSetChanged();
		    						
		    					}catch (Exception e) {e.printStackTrace(); } 
		    				}
		    				}
				};
				
		            Thread checkUpdate = new Thread() {  
		            	public void run() { 
		            			HashMap<String, String> reply = connection.isOnline() ? connection.sendUserExchangeAccept(ex_id) : new HashMap<String, String>();
		            		 	  handler.sendMessage(handler.obtainMessage(0, reply)); 
		            		              }
		            };
		            checkUpdate.start();
			}
		  
		  
		  /**
		   * Works like sendExchangeAccept but calls sendUserExchangeRemove; the row is dropped on
		   * the same result_msg check.
		   */
		  protected void sendExchangeRemove(final String ex_id, final Integer position) {
				// The tapped row and this request's own reply decide, even when another row's reply comes first.
				final Object item = adapter.getItem(position);
				
				@SuppressWarnings("deprecation")
				final Handler handler = new Handler() { 
		    			@Override
		                 public void handleMessage(Message msg) { 
		    				if(((HashMap<?, ?>) msg.obj).containsKey("result_msg") ){
		    					try{
		    					 
		    						adapter.remove(item);
		    						adapter.notifyDataSetChanged();
		    						
		    					}catch (Exception e) {e.printStackTrace(); } 
		    				}
		    				}
				};
				
		            Thread checkUpdate = new Thread() {  
		            	public void run() { 
		            			HashMap<String, String> reply = connection.isOnline() ? connection.sendUserExchangeRemove(ex_id) : new HashMap<String, String>();
		            		 	  handler.sendMessage(handler.obtainMessage(0, reply)); 
		            		              }
		            };
		            checkUpdate.start();
			}

	}
	
	
/*-------------------------------------- Show Sms Part ---------------------------------------------*/
	
	private void showSms(){
		try {
			
			try{				
				adapter = new friendAdapter(AdminUserExchange.this, chatList );
				list.setAdapter(adapter);
				}catch(Exception e){e.printStackTrace();}
			
			try{
				
				
				list.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
									
			            // Example: first visible 0 and 5 visible out of a total of 5 (four rows
			            // plus the footer) gives 5 == 5, so a fetch starts unless one is already
			            // running.
			            int lastInScreen = firstVisibleItem + visibleItemCount;
			            if((lastInScreen == totalItemCount) && !(loadingMore)){
			            	
			            	loadingMore = true;
			                Thread thread =  new Thread(null, loadMoreListItems);
			                thread.start();

			            }
					}
					@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
				});
			
				loadMoreListItems = new Runnable() {
					@Override
					public void run() {
					try{
							loadingMore = true;
				
							List = new ArrayList<HashMap<String,String>>(); 
							// Offline, List stays empty and end_user_sms stays false, so returnRes
							// only resets loadingMore and the next scroll retries.
							if(connection.isOnline()){
								// An empty chatList means the first page, requested from 0.
								if(chatList.size()<1 || chatList.isEmpty() ){
										List.clear();

										try{
											List =connection.getUserExchangeList(0,20);
												}
										catch(Exception e){ e.printStackTrace(); }
									if(List.size()==0){
										end_user_sms = true;
									}

						
								}else{
									List.clear();
									try{
										// Later pages pass the last row's ex_id as the starting
										// point, e.g. a last ex_id of "57" gives
										// getUserExchangeList(57,20). A non-numeric ex_id throws
										// and is caught. List stays cleared, so the size check
										// below marks the end.
										List =connection.getUserExchangeList(Integer.valueOf(chatList.get(chatList.size() -1).get("ex_id")),20);					
									}catch(Exception e){ e.printStackTrace(); } 
									
									if(List.size()==0){
										end_user_sms = true;
									}
								}
							}
							
							
							// Adapter, row and footer changes must run on the UI thread, so they
							// are posted there.
							runOnUiThread(returnRes);
							
					}catch(Exception e){ e.printStackTrace();}

					}
				};
				
				returnRes = new Runnable() {
					@Override
					public void run() {
						try{
							if(List.size() >0){
									for(int i =0;i<List.size();i++) {chatList.add( List.get(i) ); }
							}
						// At the end, the footer is removed and loadingMore is left true, so
						// onScroll never fetches again. Otherwise the new rows are shown and
						// loading is allowed once more.
						if(end_user_sms){
			                list.removeFooterView(footerView);
			                loadingMore = true;
						}else{
				    	  		adapter.notifyDataSetChanged();
			    	  			loadingMore = false;
						}
		      }catch(Exception e){ e.printStackTrace();}
						}
				};
			}catch(Exception e){e.printStackTrace(); }
		
			}catch(Exception e){ e.printStackTrace();}
		
	}
	
/*-------------------------------------- Notify Part ---------------------------------------------*/
	
	protected void onResume() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Clears the notification posted with id 1 each time the screen comes to the front.
			mNotificationManager.cancel(1); //cancel notify when user open application
		} catch (Exception e1) {e1.printStackTrace();}
		try {
			// Sends a broadcast with the "start_check" action on every resume.
			Intent i=new Intent("start_check");
			sendBroadcast(i);
		} catch (Exception e) { e.printStackTrace(); }	
		super.onResume();
	}
	
	  private void showRulesMsg()
	  {
	    String rule1 = "کلیه عکس های مستهجن ،غیر اخلاقی ، غیر اسلامی ، بدون حجاب و پوشش نامناسب غیرمجاز است";
	    String rule2 = "عکس هایی با محتوای سیاسی ، نامتعارف ، و خلاف قوانین کشور غیر مجاز است";
	    String rule3 = "عکس هایی با محتوای توهین به قومیت ها ، اقشار جامعه و موارد مشابه غیر مجاز است";
	    String rule4 = "عکس هایی با محتوای نوشته ها یا متن های خلاف قوانین از جمله شماره تلفن غیر مجاز است";
	    
	    // Joins the four rules, each starting with "-" and ending in a newline, as the dialog
	    // message.
	    String rules = "-" + rule1 + "\n" + "-" + rule2 + "\n" + "-" + rule3 + "\n" + "-" + rule4 + "\n";
	    
	    new AlertDialog.Builder(this).setTitle("قوانین نمایه ها").setMessage(rules).setPositiveButton("تایید", new DialogInterface.OnClickListener()
	    {
	      public void onClick(DialogInterface dialog, int whichButton)
	      {
	        SharedPreferences.Editor prefsEditor = AdminUserExchange.this.myPrefs.edit();
	        prefsEditor.putInt("img_rule",1);
	        // commit writes the flag at once, so a restart right after confirming does not show
	        // the rules again.
	        prefsEditor.commit();
	      }
	    }).show();
	  }
	
	    /**
	     * Row holder kept in each row's tag, so getView avoids repeating findViewById on recycled
	     * rows.
	     */
	    class StockQuoteView
	      {
	      protected Button  btnAccept,btnRemove;
	      protected LinearLayout user1,user2;
	      protected TextView user_txt1,user_txt2;
	      }
}
