/*
 * Shows one message at a time in a list, fetched from cnn, and lets the user accept, edit or
 * remove it through server calls made on worker threads. Each network call follows one pattern: a
 * Handler built on the UI thread, a Thread that fills a shared map or counter, then an empty
 * message back to the Handler, which reads the result and updates views. The inner SmsAdapter owns
 * the row buttons and the accept, edit and remove flows, and writes back into mylist, the same
 * list that addSms fills. While the screen is resumed, a Timer polls a count from
 * cnn.getAdminInboxCount each minute and shows it as a badge in the action bar's custom view;
 * onPause stops it.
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
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity whose views, fetched message and counter are shared between its UI-thread handlers, its
 * worker threads and the inner SmsAdapter.
 */
public class SmsAdmin extends SherlockActivity {
	
	conn cnn;
	fn appHelper;
	
	/**
	 * Latest reply of cnn.getAdminSmsBoxList, replaced whole by the fetch thread and read by the
	 * addSms handler. That handler treats an empty map as a failed fetch and a map without
	 * "box_id" as no message to show.
	 */
	HashMap<String, String> smsBoxMap = new HashMap<String, String>();
	/**
	 * Backing list handed to SmsAdapter; because the adapter holds this same list, adapter.remove
	 * in the accept and remove flows shrinks it too.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	
	private TextView msg_count;
	/**
	 * Created anew by updateMsg on each resume and cancelled in onPause, so polling runs only
	 * while the screen is in front.
	 */
	private Timer msgTimer;
	
	/**
	 * The edit dialog last opened by showEditSms; its buttons and the sendEditSms handler dismiss
	 * it through this field.
	 */
	public Dialog EditDialog;
	
	SmsAdapter adapter;
	ListView list;
	View footerView;
	
	boolean loadingMore1;
	boolean end_user_sms;

	Runnable returnRes1;
	Runnable loadMoreListItems1;
	
	ImageView loading;
	Button addMore;
	
	/**
	 * Preferences file "p", read for the background colour here and for the last feed id used by
	 * the counter poll.
	 */
	SharedPreferences myPrefs;
	
	/**
	 * Category id picked in the edit dialog; showEditSms resets it to 0, so it stays 0 unless a
	 * category is chosen there.
	 */
	Integer catId = 0;
    /**
     * Written by the poll's worker thread and read by the UI handler, which shows the badge only
     * when the value is above zero.
     */
    Integer msgCount = 0;
	
	String smsText = "";
	
	protected static final Integer c_id = null;
	protected Dialog dlgshowUserSmsDialog;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is tested on its own, before and apart from the switch; the other items are told
		// apart by the numeric shortcut set in onCreateOptionsMenu rather than by an id.
		if (item.getItemId() == android.R.id.home) {
			onDestroy();
			finish();
		}
		switch (item.getNumericShortcut()) {
		case '1':
			onDestroy();
			finish();
			break;
		case '2':
			showRulesMsg();
			break;
		case '3':
			// The value 3 is the same one given as the inbox type and as the count argument
			// elsewhere in this class.
			appHelper.showAdminList(3);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Labels are never matched; only the shortcut characters '1' to '3' tie these items to
		// onOptionsItemSelected, so changing one means changing its case there too. The third item
		// always sits in the action bar, the first two in the overflow menu.
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("قوانین مدیریت پیامک ها").setNumericShortcut('2').setIcon(R.drawable.png_about)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("لیست ناظران بخش").setNumericShortcut('3').setIcon(R.drawable.users)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	private void showRulesMsg(){
		String r1 = "تایید پیامک های خصوصی " + " غیر مجاز است";
		String r2 = "تایید پیامک هایی که در آنها هر گونه بی احترامی به اشخاص,احزاب,ارگان یا نهاد دولتی,قومیت ها(لر-ترک-عرب و...) حتی به صورت طنز صورت بگیرد یا موارد مشابه غیر مجاز است";
		String r3 = "تایید هرگونه پیامک غیر اخلاقی و نا متعارف حتی به صورت طنز غیر مجاز است";
		String r4 = "تایید هرگونه پیامک تبلیغاتی,دوستیابی,نظردهی,درد دل,ابراز محبت و... غیر مجاز است";
		String r5 = "تایید  نام,شماره تلفن,آی دی,ایمیل,وب سایت و...  در پیامک ها غیر مجاز است";
		String r6 = "تایید هر گونه پیامک بی محتوا,بی معنی,تکراری و بی ارتباط با بخش مربوطه غیر مجاز است";
		String r7 = "ناظر موظف است هر گونه پیامکی که خلاف قوانین نرم افزار است را در صورت امکان ویرایش و در غیر این صورت حذف نماید";
		String r8 = "مسئولیت کلیه پیامک های تایید شده توسط ناظر بر عهده او خواهد بود";
		// Joins the eight rule lines into one dialog message, each line prefixed with "-" and
		// separated by newlines.
		final String str = "-" + r1 + "\n-" + r2 + "\n-" + r3 + "\n-" + r4+ "\n-" + r5 + "\n-" + r6+ "\n-" + r7 + "\n-" + r8 ;
		new AlertDialog.Builder(this).setTitle(
				"قوانین مدیریت پیامک ها").setMessage(str)
				.setPositiveButton("تایید",
						new DialogInterface.OnClickListener() {
							// Empty listener: the positive button only closes the dialog.
							public void onClick(DialogInterface dialog,int whichButton) {
							}
						}).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		
		myPrefs = getSharedPreferences("p",MODE_PRIVATE);
		
		LayoutInflater li = LayoutInflater.from(this);
		View content = li.inflate(R.layout.sms_list_admin, null);
		// Uses "#292929" when no "back_color" value has been saved.
		content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
		setContentView(content);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("مدیریت پیامک ها");

		// All view binding below sits in one try, so an exception in any step is printed and
		// leaves the later views and listeners unset.
		try {
			cnn = new conn(this);
			appHelper = new fn(this);

			list = (ListView) findViewById(R.id.list_sms);
			list.setFastScrollEnabled(true);

			loading = (ImageView) findViewById(R.id.loading_more_img);

			View customView = li.inflate(R.layout.custom_menu, null);

			RelativeLayout btn_top = (RelativeLayout) customView.findViewById(R.id.custom_btn_1);
			btn_top.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    		// Tapping the badge area opens AdminInbox with the extra "type" set to 3.
		    		Intent i=new Intent(getApplicationContext(),AdminInbox.class); 
		    		i.putExtra("type", 3);
		    		startActivity(i);
				}
			});
			// The badge TextView lives inside the custom action-bar view, not the content layout,
			// so it is looked up from btn_top.
			msg_count = (TextView) btn_top.findViewById(R.id.custom_menu_count1);

			actionBar.setCustomView(customView, new ActionBar.LayoutParams(
					Gravity.RIGHT));

			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Each press fetches one message through addSms.
			addMore = (Button) findViewById(R.id.sms_list_admin_btn_more);
			addMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addSms();
				}
			});
			
			adapter = new SmsAdapter(this, mylist);
			list.setAdapter(adapter);
			
			list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
					menu.add("بررسی تکراری نبودن پیامک").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(android.view.MenuItem item) {
							// The long-pressed row's position comes from the menu info and indexes
							// mylist directly, since mylist holds the rows the adapter shows.
							final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
							final int index = info.position;
							// Passes the row's text to appHelper.sendSms with 0 and 3; returning
							// false lets the menu system go on with its normal handling.
							appHelper.sendSms(mylist.get(index).get("box_sms_text"),0,3);
							return false;
						}
					});
					menu.add("کپی کردن متن").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(android.view.MenuItem item) {
							final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
							final int index = info.position;
							// Uses the older android.text.ClipboardManager, whose setText puts
							// plain text on the clipboard.
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
							clipboard.setText(mylist.get(index).get("box_sms_text"));
							appHelper.showToast("پیامک در حافظه کپی شد", Toast.LENGTH_SHORT);
							return false;
						}
					});
				}
			});
            
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);
	}
	
	private void addSms() {
		// Built on the UI thread, since addSms runs from a click, so handleMessage may touch
		// views; the worker thread below reaches it only through sendEmptyMessage.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					// The backing list is emptied when each fetch's reply arrives and only the
					// single fetched map is added back. So the list shows at most one message at a
					// time.
					mylist.clear();
					adapter.notifyDataSetChanged();
					// Three outcomes: an empty reply shows an error, a reply without "box_id"
					// shows a no-message notice, and a reply with "box_id" becomes the one row. In
					// every case the button comes back and the spinner stops.
					if (!smsBoxMap.isEmpty()) {
						if (smsBoxMap.containsKey("box_id")) {
							if (!mylist.contains(smsBoxMap)) {
								mylist.add(smsBoxMap);
								adapter.notifyDataSetChanged();
							}
						} else {
							appHelper.showToast("پیامکی وجود ندارد", Toast.LENGTH_SHORT);
						}
						// Example: a reply whose "count" is "12" gives a label ending in "(12)".
						// The label takes the count from any non-empty reply, even one with no
						// message.
						addMore.setText("دریافت پیامک جدید ("+smsBoxMap.get("count")+")");
						addMore.setVisibility(View.VISIBLE);
						loading.clearAnimation();
						loading.setVisibility(View.INVISIBLE);
					} else {
						appHelper.showToast("خطا در دریافت پیامک", Toast.LENGTH_SHORT);
						addMore.setText("دریافت پیامک جدید");
						addMore.setVisibility(View.VISIBLE);
						loading.clearAnimation();
						loading.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Thread checkUpdate = new Thread() {
			public void run() {
				try {
					// Runs off the UI thread; the result reaches the handler only through the
					// shared field, so the assignment must come before the message is sent, as it
					// does here.
					smsBoxMap = cnn.getAdminSmsBoxList();
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// When cnn.isOnline() is false nothing is hidden or started, so the button stays available
		// for another try.
		if(cnn.isOnline()){
			// Hidden while the fetch is in flight and shown again by the handler, which keeps a
			// second press from starting another fetch meanwhile.
			addMore.setVisibility(View.INVISIBLE);
			Animation rotate = AnimationUtils.loadAnimation(this,R.anim.rotate1);
			((BitmapDrawable) loading.getDrawable()).setAntiAlias(true);
			loading.startAnimation(rotate);
			rotate.reset();
			rotate.start();
			checkUpdate.start();
		}else{
			appHelper.showToast("به اینترنت متصل نیستید",Toast.LENGTH_SHORT);
		}
	}
	
	private void showUserSmsDialog(final Integer user_id){
				try{
						LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						LinearLayout lnr = (LinearLayout) inflater.inflate(R.layout.main_cats, null).findViewById(R.id.lnr_main_cats);
						ListView list = (ListView) lnr.findViewById(R.id.list_cat);
						final ArrayList<Map<String, String>> catList = appHelper.getCatList();
						SimpleAdapter adapter = new SimpleAdapter(SmsAdmin.this,catList,R.layout.cat_row1,new String[] { "cat_name" },new int[] { R.id.txt_cat_name});
						list.setAdapter(adapter);
						AlertDialog.Builder msg = new AlertDialog.Builder(SmsAdmin.this);
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,final View view, final int pos, long id) {
								dlgshowUserSmsDialog.dismiss();
								Intent i=new Intent(getApplicationContext(),smsList.class); 
								i.putExtra("c_id", Integer.valueOf(catList.get(pos).get("cat_id")));
			                	i.putExtra("user_id", user_id);
								startActivity(i);
							}
						});
						
						msg.setView(lnr)
						.setInverseBackgroundForced(true)
						.setTitle("انتخاب موضوع :");
						dlgshowUserSmsDialog =  msg.create();
        	        	dlgshowUserSmsDialog.show();
				}catch(Exception e){
					e.printStackTrace();
				}
	}
	
	
	@Override
    protected void onPause() {
		 try{
			 // cancel stops further polls; purge drops the cancelled task from the timer's queue;
			 // any exception here is ignored so pausing always goes on.
			 msgTimer.cancel();  
			 msgTimer.purge();
	     }catch(Exception e){
	        	
	     }
	     super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Starts a fresh polling timer on every resume, balancing the cancel in onPause.
		updateMsg();
        try{
			// Sends a broadcast with the action "start_check" each time the screen resumes.
			Intent i=new Intent("start_check"); 
	    	sendBroadcast(i);
        }catch(Exception e){
        	e.printStackTrace();
        }
		super.onResume();
	}
	
private void updateMsg() {
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msgCount > 0){
					try {
						msg_count.setVisibility(View.VISIBLE);
						msg_count.setText(msgCount.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					msg_count.setVisibility(View.INVISIBLE);
				}
			}
		};
		// Runs on the Timer's own thread and only starts another thread for the request, and only
		// when cnn.isOnline() is true; offline ticks leave the badge as it was.
		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					Thread checkUpdate = new Thread() {
						public void run() {
							msgCount = cnn.getAdminInboxCount(
									Integer.valueOf(myPrefs.getString("smsadmin_last_feedid", "0")),3);
							handler.sendEmptyMessage(0);
						}
					};
					if(cnn.isOnline()){
						checkUpdate.start();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		msgTimer = new Timer();
		// First run at once (delay 0), then every 60000 ms, that is once a minute.
		msgTimer.scheduleAtFixedRate(timerTask, 0, 60000);
	}
	
	/**
	 * Draws the rows of mylist and drives the per-row accept, edit and remove flows; each server
	 * reply lands in one of the three maps below, and a Handler then checks it for the
	 * "result_msg" key.
	 */
	public class SmsAdapter extends ArrayAdapter {
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;

  		/**
  		 * Replies of the last edit, remove and accept requests; each is replaced with an empty map
  		 * before its request starts.
  		 */
  		protected HashMap<String, String> sendEditMap;
		protected HashMap<String, String> sendRemoveMap;
		protected HashMap<String, String> sendAcceptMap;
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public SmsAdapter(Activity activity,ArrayList<HashMap<String, String>> items) {
			// Passing items to super makes the ArrayAdapter work on this same list, so its add and
			// remove calls change mylist.
			super(activity, R.layout.sms_row_admin, items);
			this.activity = activity;
			this.items = items;
		}

		public View getView(final int position, View convertView,ViewGroup parent) {
			
			StockQuoteView sqView = null;
			final View rowView;
			
			// New rows are inflated and their child views cached in a StockQuoteView set as the
			// tag; recycled rows read that tag instead of searching their children again.
			if (convertView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.sms_row_admin, null);
				sqView = new StockQuoteView();
				sqView.lnr = (LinearLayout) rowView.findViewById(R.id.sms_admin_lnr);
				sqView.lnr_top = (LinearLayout) rowView.findViewById(R.id.sms_admin_lnr_top);
				sqView.catName = (TextView) sqView.lnr.findViewById(R.id.sms_admin_sms_cat);
				sqView.Date = (TextView) sqView.lnr.findViewById(R.id.sms_admin_sms_date);
				sqView.text = (TextView) sqView.lnr.findViewById(R.id.sms_admin_text);
				sqView.btn_remove = (LinearLayout)sqView.lnr.findViewById(R.id.sms_sent_btn_remove);
				sqView.btn_accept = (LinearLayout)sqView.lnr.findViewById(R.id.sms_sent_btn_copy);
				sqView.btn_edit = (LinearLayout)sqView.lnr.findViewById(R.id.sms_sent_btn_edit);
				rowView.setTag(sqView);
			} else {
				rowView = convertView;
				sqView = (StockQuoteView) rowView.getTag();
			}
			sqView.catName.setText(items.get(position).get("cat_name"));
			sqView.Date.setText(items.get(position).get("date"));
			sqView.text.setText(items.get(position).get("box_sms_text"));
			
			// Listeners are set again on every call because a recycled row may now show another
			// position, and each closure captures the current one.
			sqView.btn_remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RemoveSms(items.get(position).get("box_id"),position);
				}
			});

			sqView.btn_accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AcceptSms(items.get(position).get("box_id"),position);
				}
			});
			
			sqView.btn_edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The edit button opens the edit dialog directly with the row's id, text and
					// category name.
					showEditSms(items.get(position).get("box_id"),items.get(position).get("box_sms_text"),
							items.get(position).get("cat_name"),position);
				}
			});
			return rowView;
		}
		
		protected void EditSms(final String box_id,final String text,final String cat,final Integer pos) {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					SmsAdmin.this);
			alert.setCancelable(false);
			alert.setTitle("پیامک");
			alert.setMessage("آیا می خواهید این پیامک را ویرایش کنید؟");
			alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showEditSms(box_id,text,cat,pos);
				}
			});
			alert.setNegativeButton("خیر",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			AlertDialog msgbox = alert.create();
			msgbox.show();
		}

		protected void showEditSms(final String box_id,final String text,final String cat,final Integer pos) {
			try{
				// Clearing catId means an edit sends 0 as the category unless one is picked in
				// this dialog.
				catId = 0;
				Integer c_id = 0;
				
				LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = li.inflate(R.layout.admin_edit_sms, null);
	
				ImageButton btn_close = (ImageButton) view.findViewById(R.id.btn_close);
				final EditText edt_text = (EditText) view.findViewById(R.id.admin_edit_sms_text);
				final TextView txt_cat = (TextView) view.findViewById(R.id.sms_admin_sms_date);
				Button btn_change_cat = (Button) view.findViewById(R.id.pay_btn_add_money);
				Button btn_edit = (Button) view.findViewById(R.id.admin_sms_no_accept_btn);
				Button btn_cancel = (Button) view.findViewById(R.id.admin_sms_edit_btn_cancel);
				
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditDialog.dismiss();
					}
				});
				btn_edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Example: stored text "Salam" and a field holding "salam " count as
						// unchanged, since the field is trimmed and case is ignored, while the
						// category name must match exactly; then nothing is sent.
						if(text.compareToIgnoreCase(edt_text.getText().toString().trim()) == 0 && 
								cat.compareTo(txt_cat.getText().toString().trim()) == 0){
							appHelper.showToast("تغییری انجام نشد",Toast.LENGTH_SHORT);
							EditDialog.dismiss();
						}else{
							// Sends the trimmed text and catId, which is 0 unless a category was
							// picked in this dialog.
							sendEditSms(box_id,edt_text.getText().toString().trim(),catId,pos);
						}
					}
				});
				btn_change_cat.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dialog entries are the "cat_name" values in getCatList's order, so the
						// picked index maps back to the same map for its "cat_id".
						final ArrayList<Map<String, String>> cats = appHelper.getCatList();
						final AlertDialog.Builder builder = new AlertDialog.Builder(SmsAdmin.this);
						String[] Items = new String[cats.size()];
			    		for (int i = 0; i < cats.size(); i++) {
			    			Items[i] = cats.get(i).get("cat_name");
						}
						builder.setTitle("انتخاب موضوع");
						builder.setItems(Items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int item) {
								txt_cat.setText( cats.get(item).get("cat_name"));
								catId = Integer.valueOf(cats.get(item).get("cat_id"));
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});

				// Prefills the dialog with the row's values, which are also the baseline the edit
				// button compares against.
				txt_cat.setText(cat);
				edt_text.setText(text);
				
				EditDialog = new Dialog(SmsAdmin.this,R.style.ThemeDialogCustom);
				EditDialog.setContentView(view);
				EditDialog.show();
				
				btn_close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditDialog.dismiss();
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Asks for confirmation only; the request goes out from the positive button through
		 * sendAcceptSms.
		 */
		protected void AcceptSms(final String box_id,final Integer pos) {
			try{
				AlertDialog.Builder alert = new AlertDialog.Builder(SmsAdmin.this);
				alert.setCancelable(false);
				alert.setTitle("پیامک");
				alert.setMessage("آیا می خواهید این پیامک را تایید کنید؟");
				alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						sendAcceptSms(box_id,pos);
					}
				});
				alert.setNegativeButton("خیر",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						dialog.dismiss();
					}
				});
				AlertDialog msgbox = alert.create();
				msgbox.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		protected void RemoveSms(final String box_id,final Integer pos) {
			try{
				// Four preset reasons; a picked one is sent as its own text, while the positive
				// button opens a free-text reason instead.
				final CharSequence[] Items ={ "غیر اخلاقی", "قومیتی","بی محتوا","تکراری"};
			    AlertDialog.Builder builder = new AlertDialog.Builder(
						SmsAdmin.this);
			    builder.setTitle("علت حذف کردن");
			    builder.setItems(Items, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int item) {
			        	sendRemoveSms(Items[item].toString(),box_id,pos);
			        }
			    });
			    builder.setPositiveButton("مورد خاص",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	dialog.dismiss();
	                	final EditText input = new EditText(SmsAdmin.this);
	            		new AlertDialog.Builder(SmsAdmin.this).setTitle(
	            				"مورد خاص").setMessage("علت خاص خود را بنویسید").setView(
	            				input).setPositiveButton("تایید",
	            				new DialogInterface.OnClickListener() {
	            					public void onClick(DialogInterface dialog,	int whichButton) {
	        						// A custom reason must exceed five characters after trimming:
	        						// "abcde" is refused with a notice, "abcdef" is sent.
	        						if(input.getText().toString().trim().length()>5){
	            						sendRemoveSms(input.getText().toString().trim(),box_id,pos);
	            					}else{
	            						appHelper.showToast("طول عبارت وارد شده کوتاه است", Toast.LENGTH_LONG);
	            					}
	            				}
	            			}).setNegativeButton("انصراف",
	            				new DialogInterface.OnClickListener() {
	            					public void onClick(DialogInterface dialog, int whichButton) {
	            				}
	            			}).show();
	                }
	            });
			    AlertDialog alert = builder.create();
			    alert.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		@SuppressWarnings("unchecked")
		private void sendEditSms(final String box_id,final String text,final Integer cat,final Integer pos) {
			// A fresh empty reply, so a refused or failed request is not read as an earlier success.
			sendEditMap = new HashMap<String, String>();
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Success means the reply has "result_msg"; the edit dialog then closes and
					// the accept confirmation opens for the same box, so a saved edit is followed
					// by an accept prompt.
					if (sendEditMap.containsKey("result_msg")) {
						EditDialog.dismiss();
						appHelper.cancelLoading();
						AcceptSms(box_id, pos);
					} else {
						appHelper.cancelLoading();
					}
				}
			};
			Thread checkUpdate = new Thread() {
				public void run() {
					try {
						String aucode = fn.getAucode(SmsAdmin.this);
						// With an empty fn.getAucode result no request is made and the map stays
						// empty, so the handler only ends the loading state; the notice goes
						// through runOnUiThread because this is a worker thread.
						if (aucode.length() > 0) {
							sendEditMap = cnn.sendSmsBoxEdit(box_id,text,cat.toString());
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									appHelper.showToast("شما هنوز وارد نشده اید", Toast.LENGTH_SHORT);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Outside the try, so the handler runs and ends the loading state even when
					// the request throws.
					handler.sendEmptyMessage(0);
				}
			};
			appHelper.showLoading("");
			checkUpdate.start();
		}
		
		@SuppressWarnings("unchecked")
		private void sendAcceptSms(final String box_id,final Integer pos) {
			try{
				// A fresh empty reply, so a refused or failed request is not read as an earlier success.
				sendAcceptMap = new HashMap<String, String>();
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (sendAcceptMap.containsKey("result_msg")) {
							// Removes the row at pos through the adapter, which also takes it out
							// of mylist since both hold the same list.
							adapter.remove(mylist.get(pos));
							adapter.notifyDataSetChanged();
							appHelper.cancelLoading();
						} else {
							appHelper.cancelLoading();
						}
					}
				};
				Thread checkUpdate = new Thread() {
					public void run() {
						String aucode = fn.getAucode(SmsAdmin.this);
						// Same check as in sendEditSms: without a code the request is skipped, the
						// map stays empty, and the handler only ends the loading state.
						if (aucode.length() > 0) {
							sendAcceptMap = cnn.sendSmsBoxAccept(box_id);
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									appHelper.showToast("شما هنوز وارد نشده اید", Toast.LENGTH_SHORT);
								}
							});
						}
						handler.sendEmptyMessage(0);
					}
				};
				appHelper.showLoading("");
				checkUpdate.start();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		@SuppressWarnings("unchecked")
		private void sendRemoveSms(final String reason,final String box_id,final Integer pos) {
			try{
				// A fresh empty reply, so a refused or failed request is not read as an earlier success.
				sendRemoveMap = new HashMap<String, String>();
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (sendRemoveMap.containsKey("result_msg")) {
							// Same removal as in sendAcceptSms: the row at pos leaves both the
							// adapter and mylist.
							adapter.remove(mylist.get(pos));
							adapter.notifyDataSetChanged();
							appHelper.cancelLoading();
						} else {
							appHelper.cancelLoading();
						}
					}
				};
				Thread checkUpdate = new Thread() {
					public void run() {
						String aucode = fn.getAucode(SmsAdmin.this);
						if (aucode.length() > 0) {
							sendRemoveMap = cnn.sendSmsBoxRemove(reason,box_id);
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									appHelper.showToast("شما هنوز وارد نشده اید", Toast.LENGTH_SHORT);
								}
							});
						}
						handler.sendEmptyMessage(0);
					}
				};
				appHelper.showLoading("");
				checkUpdate.start();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Holder for one row's child views, stored as the row's tag so getView can rebind a
		 * recycled row without looking them up again.
		 */
		protected class StockQuoteView {
			protected TextView Date;
			protected LinearLayout lnr_top;
			protected TextView text;
			protected TextView catName;
			protected LinearLayout lnr;
			protected LinearLayout btn_accept;
			protected LinearLayout btn_edit;
			protected LinearLayout btn_remove;
			
		}
	}
	
}
