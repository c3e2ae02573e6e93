/*
 * Lists the user's uploaded pictures in pages of 20, showing each one's review state and letting
 * the user make one active or remove it. Scrolling to the footer starts loadMoreListItems on a new
 * thread to fetch the next page, then posts returnRes to the UI thread, which appends the page to
 * chatList. chatList is the list the adapter shows. loadingMore and end_user_sms are shared by
 * both threads: they keep to one fetch at a time and stop paging after an empty page. The row
 * buttons call the server on a thread and update the row from a Handler, and tapping a picture
 * opens UserImgShow.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.NotificationManager;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class UserImgs extends SherlockActivity {

	ListView list;
	conn cnn;
	fn helper;
	protected ArrayList<HashMap<String, String>> List;
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> sendRequestAnswerMap = new HashMap<String, String>();
	/**
	 * Set before a fetch thread starts and cleared by returnRes, so further scroll events don't
	 * start overlapping fetches.
	 */
	boolean loadingMore = false;
	/**
	 * Set when a page comes back empty and never cleared, so paging stops for the rest of the
	 * activity's life.
	 */
	protected boolean end_user_sms;
	SharedPreferences myPrefs;
	View footerView;
	private Runnable returnRes;
	friendAdapter adapter;
	private Runnable loadMoreListItems;
	StockQuoteView sqView;
	/**
	 * Holds the answer of the latest activate request; its Handler reads it after the thread
	 * finishes.
	 */
	HashMap<String, String> reply=new HashMap<String, String>(); 
	
	Integer type = 0;
	/**
	 * Result of the latest remove request, written by the worker thread and read by the remove
	 * Handler.
	 */
	Boolean checkRemove = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar); 
		myPrefs = getSharedPreferences("p", Context.MODE_PRIVATE);
		
		View ll = LayoutInflater.from(this).inflate(R.layout.admin_user_img,
			    null);
		ll.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
		setContentView(ll);
		
		super.onCreate(savedInstanceState);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle("نمایه ها");
		
		cnn=new conn(this);
		helper=new fn(this);

		list = (ListView) findViewById(R.id.user_inbox_list);
    	
		try{
			Bundle bundle = getIntent().getExtras();
			// getInt returns 0 when the extra is absent.
			if (bundle != null) 
				type = bundle.getInt("type");
	    	
			LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        footerView = vi.inflate(R.layout.loading_footer, null, false);
	        ImageView iv = (ImageView) footerView.findViewById(R.id.loading_more_img);
			Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate1);
			((BitmapDrawable)iv.getDrawable()).setAntiAlias(true);
		    iv.startAnimation(rotation);
		    rotation.reset();
		    rotation.start();

			try{
					// Any earlier copy of the footer is removed first, so the list ends up with
					// exactly one footer.
					if(list.getFooterViewsCount()>0){
					for(int i=0;i<list.getFooterViewsCount();i++){
						list.removeFooterView(footerView);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// The footer also starts the first load. With an empty adapter it is the only row:
			// firstVisibleItem 0 plus visibleItemCount 1 equals totalItemCount 1, so onScroll
			// fires the first fetch.
			list.addFooterView(footerView, null, false);

			
	        showSms();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			onDestroy();
			finish();
		}
		switch(item.getNumericShortcut()) {
		case '1': {
			onDestroy();
			finish();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("بازگشت")
		.setNumericShortcut('1')
		.setIcon(R.drawable.png_back)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private void showSms(){
		try{
			// The adapter wraps chatList itself, so appending to chatList and calling
			// notifyDataSetChanged shows new rows.
			adapter = new friendAdapter(UserImgs.this,chatList);
			list.setAdapter(adapter);
		}catch(Exception ex){
			try{
				ex.printStackTrace();
			}catch(Exception ex2){
				ex2.printStackTrace();
				return;
			}
		}
		
		try{
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// The footer counts in totalItemCount. With 20 rows plus the footer (total
					// 21), first 15 and visible 5 give 20, so nothing happens; scrolling one row
					// further gives 21 and starts a fetch.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if((lastInScreen == totalItemCount) && !(loadingMore)){
						Thread thread =  new Thread(null, loadMoreListItems);
						loadingMore = true;
						thread.start();
					}
				}
			});			
			loadMoreListItems = new Runnable() {
				public void run() {
					try{
						loadingMore = true;
						// List is a field because returnRes reads it later on the UI thread.
						List = new ArrayList<HashMap<String, String>>();
						// When offline, List stays empty but end_user_sms is not set. returnRes
						// then appends nothing and clears loadingMore, so the next scroll retries.
						if(cnn.isOnline()){
							if(chatList.size()>=1 && !chatList.isEmpty()){
								List.clear();
								try {
									// continue after the last loaded image
									List = cnn.getUserImgs(Integer.valueOf(chatList.get(chatList.size()-1).get("img_id")), 20);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								if(List.size() == 0)
									end_user_sms = true;
							}else {
								List.clear();
								try {
									// With no rows loaded yet, the first page is requested with 0
									// in place of a last img_id.
									List = cnn.getUserImgs(0, 20);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								if(List.size() == 0)
									end_user_sms = true;
							}
						}
						// Adapter and footer changes must happen on the UI thread, so the result
						// goes through runOnUiThread.
						runOnUiThread(returnRes);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			};
			// Runs on the UI thread, where the page joins the shown list. Once end_user_sms is
			// set, the footer is removed and loadingMore stays true, so no further page is
			// requested.
			returnRes = new Runnable() {
				public void run() {
					try{
						if(end_user_sms){
							list.removeFooterView(footerView);
							loadingMore = true;
						}else
						{
							if(List.size() > 0){
								chatList.addAll(List);
							}
							adapter.notifyDataSetChanged();
							loadingMore = false;
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			};

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		try {
			// Clears the notification posted under id 1.
			notificationManager.cancel(1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onResume();
	}

	/**
	 * Row view holder, kept in the row's tag so that recycled rows skip the findViewById lookups.
	 */
	class StockQuoteView {
		protected ImageView img;
		protected ImageView active;
		protected TextView lable;
		protected ProgressBar pb;
		protected Button btnAccept;
		protected Button btnRemove;
	}
	
	/**
	 * items is the same list object as chatList, so items.get and chatList.set reach the same row
	 * maps.
	 */
	public class friendAdapter extends ArrayAdapter {
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;
		private ImageLoader imageLoader;
		
		public friendAdapter(Activity activity,
				ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.user_imgs_row, items);
			this.activity = activity;
			this.items = items;
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(fn.getConfig(getApplicationContext()));
		}

		public View getView(final int position, View view, ViewGroup parent) {
			View rowView = view;
			// sqView is one activity field, reassigned for each row getView builds.
			sqView = null;
			if (rowView == null) { 
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.user_imgs_row, null);
				sqView = new StockQuoteView();

				sqView.img = (ImageView) rowView.findViewById(R.id.admin_user_img_image);
				sqView.btnAccept = (Button) rowView.findViewById(R.id.admin_user_img_btn_accept);
				sqView.btnRemove = (Button) rowView.findViewById(R.id.admin_user_img_btn_remove);
				sqView.pb = (ProgressBar) rowView.findViewById(R.id.admin_user_img_pb);
				sqView.lable = (TextView) rowView.findViewById(R.id.user_imgs_row_label);
				sqView.active = (ImageView) rowView.findViewById(R.id.user_imgs_row_active);
				
				rowView.setTag(sqView);
			} else {
				sqView = (StockQuoteView) rowView.getTag();
			}

			try {
				
				// From the labels, "0" means awaiting review, "1" approved and "2" not approved.
				// Only approved pictures show the accept button and update the active marker.
				if(items.get(position).get("img_status").equals("0")){
					sqView.lable.setText( "در لیست بررسی" );
					sqView.lable.setTextColor(Color.WHITE);
					sqView.btnAccept.setVisibility(Button.GONE);
				} else if(items.get(position).get("img_status").equals("1")){
					sqView.lable.setText( "تایید شده" );
					sqView.lable.setTextColor(Color.parseColor("#29294c"));
					sqView.btnAccept.setVisibility(Button.VISIBLE);
					if( items.get(position).get("img_active").equals("1") ){
						sqView.active.setVisibility(ImageView.VISIBLE);
					}else{
						sqView.active.setVisibility(ImageView.GONE);
					}
				} else if(items.get(position).get("img_status").equals("2")){
					sqView.lable.setText( "تایید نشده" );
					sqView.lable.setTextColor(Color.RED);
					sqView.btnAccept.setVisibility(Button.GONE);
				}else{
					sqView.btnAccept.setVisibility(Button.GONE);
				}
				
				// The thumbnail comes from the admin address by img_id, the same path UserImgShow
				// takes for type "3".
				imageLoader.displayImage(cnn.getImgAdmin(items.get(position).get("img_id"), 2),
							sqView.img, fn.optionsNoSDMemCache, new AnimateFirstDisplayListener());
				// Each row map needs a "loading" value. Without one, equals throws and the rest of
				// this block, click listeners included, is skipped.
				if( items.get(position).get("loading").equals("1") )
					sqView.pb.setVisibility(ProgressBar.VISIBLE);
				else
					sqView.pb.setVisibility(ProgressBar.GONE);
				

				// Listeners are set on every call so a recycled view acts on the row it now shows.
				sqView.btnAccept.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						sendImgActive(items.get(position).get("img_id"),position);
					}
				});
				
				sqView.btnRemove.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						sendImgRemove(items.get(position).get("img_id"),position);
					}
				});
				
				// Type "3" makes UserImgShow load the picture by its img_id through getImgAdmin, as the thumbnail.
				sqView.img.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i=new Intent(getApplicationContext(),UserImgShow.class);
					    i.putExtra("user_id", items.get(position).get("img_id") );
					    i.putExtra("type", "3" );
					    startActivity(i);
					}
				});

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return rowView;
		}

		
		protected void sendImgActive(final String img_id,
				final Integer position) {
			// reply starts empty for each request, so when offline the Handler finds no
			// "result_msg" and only stops the spinner.
			reply.clear();
			reply = null;
			reply = new HashMap<String, String>();
			

			HashMap<String, String> temp = items.get(position);
			// Marking the row "loading" makes getView show its spinner while the request runs.
			temp.put("loading", "1");
			chatList.set(position, temp);
			adapter.notifyDataSetChanged();
			
			
			// The Handler is built on the UI thread from the click, so handleMessage runs there
			// and can touch the adapter.
			final Handler h = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// the row's spinner stops whatever the reply
					items.get(position).put("loading", "0");
					adapter.notifyDataSetChanged();
					// Any reply that holds a "result_msg" key counts as success, whatever its
					// value.
					if (reply.containsKey("result_msg")) {
						try {
							// only one image can be active at a time
							for( int i=0 ; i<items.size(); i++){
								// If row 2 was active and the user activates row 5, this loop sets
								// row 2 to "0", and the lines below set row 5 to "1".
								if( items.get(i).get("img_active").equals("1")  ){
									HashMap<String, String> temp = items.get(i);
									temp.put("img_active", "0");
									chatList.set(i, temp);
								}
							}
							
							HashMap<String, String> temp = items.get(position);
							temp.put("img_active", "1");
							temp.put("loading", "0");
							chatList.set(position, temp);
							adapter.notifyDataSetChanged();
														
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};

			Thread thread = new Thread() {
				@Override
				public void run() {
					if (cnn.isOnline()) {
						reply = cnn.sendUserImgActive(img_id);
					}
					// The message is sent even when offline, so the spinner always stops.
					h.sendEmptyMessage(0);
				}
			};
			thread.start();

		}		

		
		protected void sendImgRemove(final String img_id,
				final Integer position) {
			// Reset first, so that an offline attempt cannot reuse an earlier true result and
			// remove a row.
			checkRemove = false;
			reply.clear();
			reply = null;
			reply = new HashMap<String, String>();
			

			HashMap<String, String> temp = items.get(position);
			temp.put("loading", "1");
			chatList.set(position, temp);
			adapter.notifyDataSetChanged();
			
			
			final Handler h = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// the row's spinner stops whatever the reply
					items.get(position).put("loading", "0");
					adapter.notifyDataSetChanged();
					if (checkRemove ) {
						try {
								// Removing through the adapter also removes the row from chatList,
								// since the two share one list, and later rows shift up one
								// position.
								adapter.remove(adapter.getItem(position));
								adapter.notifyDataSetChanged();						
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};

			Thread thread = new Thread() {
				@Override
				public void run() {
					if (cnn.isOnline()) {
						checkRemove = cnn.sendUserImgRemove(img_id, "1");
					}
					// As with activation, the Handler runs even when offline, to stop the row's
					// spinner.
					h.sendEmptyMessage(0);
				}
			};
			thread.start();

		}		

	}
}
