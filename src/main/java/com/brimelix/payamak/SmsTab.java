/*
 * Shows the message-category list for one tab and routes the options menu to sending, login or
 * profile, backup, restore, statistics, feedback, category download and admin screens. Most work
 * follows one pattern: a background Thread fills a field such as catCountList1, connUpdateList,
 * bCheck or backupcode, then sends an empty message to a Handler created on the main thread, which
 * reads that field and updates views. onActivityCreated must create connection and store before
 * Resume runs. On the first Resume the rows are loaded, then catsUpdate runs, then
 * getCatCountUpdate. showCatUpdate leads to updateAll, which starts UpdateAllCats; all three share
 * count, getCount, currentCatIndex and the update lists.
 */
package com.brimelix.payamak;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SmsTab extends SherlockFragment {

    private static String TAG = main.class.getSimpleName();    
    /**
     * Stays null until onActivityCreated builds it; every network call in this class goes through
     * it, so none of them may run before that point.
     */
    conn connection = null;
    
	ProgressDialog mProgressDialog;
	
	// app custom class object
	fn store = null;
	
	/**
	 * Five seconds in milliseconds. setRecurringAlarm uses it as both the first delay and the
	 * repeat interval.
	 */
	private static final long REPEAT_TIME = 1000 * 5;
	private static final int MENU_LOGOUT = 2;
	private static final int MENU_PREFERENCES = 1;
	
	MenuItem actionMenuItem;
	ExceptionReporter reporter;
	
	/**
	 * Together with listPosClick this stops a row from opening twice. Once listClick is set, a tap
	 * opens a row only if its position differs from listPosClick. Resume sets listPosClick back to
	 * -1, so after returning any row opens again.
	 */
	Boolean listClick=false;
	Integer listPosClick=-1;
	
	private SharedPreferences myPrefs;

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	
	/**
	 * Chooses the light or dark icon set in onCreateOptionsMenu; nothing in this class changes it
	 * from true.
	 */
	boolean isLight = true;
	
	private Dialog aboutDialog; // About

	/**
	 * The root view from onCreateView, kept so that Resume can apply the saved background colour.
	 */
	private View content;
		
	/**
	 * Builds a multi-choice dialog with one entry per category id from 1 to c, all pre-checked. On
	 * confirm, each checked position p becomes id p+1 in catUpdateList. Example: c = 3 with the
	 * second entry unchecked gives positions 0 and 2, so catUpdateList is [1, 3]. An empty
	 * selection only shows a toast. If getLastCatId returns null, unboxing throws and the catch
	 * below swallows it.
	 */
	protected void showCatUpdate() {
		try {
			// A new list for each dialog, because the confirm listener appends to it and a reused
			// list would carry ids from an earlier run.
			catUpdateList = new ArrayList<Integer>();
			catUpdateList.clear();
			
			Integer c = store.getLastCatId();
			// The arrays are sized by c, so a negative value throws NegativeArraySizeException,
			// which ends in the catch below.
			CharSequence[] items = new CharSequence[c];
			boolean[] states = new boolean[c];
			for(int i=0;i<c;i++){
				items[i]=store.getCatName(i+1);
				states[i]=true;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("بخش های مورد نظر خود را انتخاب کنید:");
			// Left empty because the dialog's ListView records the check state itself; the confirm
			// listener reads that state through getCheckedItemPositions.
			builder.setMultiChoiceItems(items, states, new DialogInterface.OnMultiChoiceClickListener() {
			               public void onClick(DialogInterface dialog, int item, boolean state) {
			               }
			           });
			builder.setPositiveButton("بروزرسانی",  new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   SparseBooleanArray checked = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
				        	   for(int i=0;i<c;i++){
				        		   if(checked.get(i) == true) {
				        			   catUpdateList.add(i+1);
				               	   }
				        	   }
				        	   if(catUpdateList.size()>0){
				        		   store.showLoading("");
				        		   // Only configured here; UpdateAllCats.onPreExecute shows it. It
				        		   // must exist before updateAll runs, because updateAll attaches
				        		   // its cancel listener to it.
				        		   mProgressDialog  = new ProgressDialog(getActivity());
				           		   mProgressDialog.setMessage("در حال دریافت...");
				           		   mProgressDialog.setIndeterminate(false);
				           		   mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				           		   // Cancelable so that the back key cancels the dialog, which
				           		   // sets backPressed; the download loop checks that flag before
				           		   // each step.
				           		   mProgressDialog.setCancelable(true);
				           		   mProgressDialog.setCanceledOnTouchOutside(false);
				        		   updateAll();
				        	   }else{
				        		   Toast.makeText(getActivity().getApplicationContext(), "هیچ بخشی انتخاب نشده است", Toast.LENGTH_SHORT).show();
				        	   }
				           }
				});
			builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.cancel();
				           }
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * Writes each map under indexed keys plus a "count" entry that getCatPref1 relies on. Example:
	 * two entries produce cat_id0 and cat_id1 (and the same for each field) with count = 2. commit
	 * writes synchronously.
	 */
	private void addCatPref1(ArrayList<HashMap<String, String>> list)
    {
    	try {
    		SharedPreferences myPrefs = getActivity().getSharedPreferences("cats", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            for(int i=0;i<list.size();i++){
     	    	prefsEditor.putString("cat_id"+i, list.get(i).get("cat_id"));
     	    	prefsEditor.putString("cat_name"+i, list.get(i).get("cat_name"));
     	    	prefsEditor.putString("cat_count"+i, list.get(i).get("cat_count"));
     	    	prefsEditor.putString("cat_get_count"+i, list.get(i).get("cat_get_count"));
     	    	prefsEditor.putString("cat_loc"+i, list.get(i).get("cat_loc"));
            }
            prefsEditor.putInt("count", list.size());
     	    prefsEditor.commit();
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Rebuilds one map for each index below the stored "count". cat_new_count is always "0". An
	 * index with no stored key gives a null value. A non-String value throws ClassCastException,
	 * which is caught, and the maps read so far are returned.
	 */
	private ArrayList<HashMap<String, String>> getCatPref1()
    {
    	ArrayList<HashMap<String, String>> list =new ArrayList<HashMap<String,String>>();
    	try {
    		SharedPreferences myPrefs = getActivity().getSharedPreferences("cats", Context.MODE_PRIVATE);
	       	Map<String,?> map = myPrefs.getAll();
	       	int count  = myPrefs.getInt("count", 0);
	       	for(int i=0;i<count;i++){
		       	HashMap<String, String> m =new HashMap<String,String>();
		       	m.put("cat_id", (String)map.get("cat_id"+i));
		       	m.put("cat_name", (String)map.get("cat_name"+i));
		       	m.put("cat_count", (String)map.get("cat_count"+i));
		       	m.put("cat_get_count", (String)map.get("cat_get_count"+i));
		       	m.put("cat_new_count", String.valueOf(0));
		       	m.put("cat_loc", (String)map.get("cat_loc"+i));
		    	list.add(m);
	       	}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return list;
    }
	
	/**
	 * Shared by backup and restore; each call replaces it, and its Handler dismisses whichever
	 * dialog the field holds at that time.
	 */
	private ProgressDialog progressDialog ;
	
	/**
	 * Shows a non-cancelable dialog and runs mydb.backup on a worker thread. The result code is
	 * kept in backupcode. The Handler then dismisses the dialog and picks a toast for codes 1, 2
	 * or 3; any other code only closes the dialog.
	 */
	protected void backup() {
		try {
			final database mydb = new database(getActivity().getApplicationContext());
			
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("در حال پشتیبان گیری...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
			
			
			// Created on the calling thread (the main thread when started from the menu), so
			// handleMessage can touch the dialog and show toasts.
			final Handler handler = new Handler() {
		        @Override
		        public void handleMessage(Message msg) {
		        	progressDialog.dismiss();
		        	switch (backupcode) {
		        	case 1:
		        		// Copy Db File
		  		        Toast.makeText(getActivity().getApplicationContext(), "نسخه پشتیبان با موفقیت بر روی کارت حافظه ذخیره شد", Toast.LENGTH_SHORT).show();
		        		break;
					case 2:
						// cant backup
						Toast.makeText(getActivity().getApplicationContext(), "اطلاعاتی برای پشتیبان گیری وجود ندارد", Toast.LENGTH_SHORT).show();
						break;
					case 3:
						// db backup fail
						Toast.makeText(getActivity().getApplicationContext(), "خطا در ذخیره اطلاعات", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
		        }
		    };
		    Thread checkUpdate = new Thread() {
		        public void run() {
		        	try {
						backupcode = mydb.backup();
					} catch (IOException e) {
						// showToast posts to the UI thread, because Toast cannot be shown straight
						// from this worker thread.
						showToast("اشکال در پشتیبان گیری اطلاعات",Toast.LENGTH_SHORT);
						// No code of this run: an earlier backup's success is not toasted.
						backupcode = 0;
						bCheck = false;
						e.printStackTrace();
					}
		        	// Sent in every case, so the progress dialog is always dismissed, even after
		        	// an IOException.
		        	handler.sendEmptyMessage(0);
		        }
		    };
		    checkUpdate.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs mydb.restore on a worker thread and hands the outcome to the Handler through bCheck. On
	 * success the Handler refreshes the category counts through catsUpdate and removes
	 * lastReportId from the "p" preferences; on failure it only shows a toast.
	 */
	protected void restore() {
		try {
			final database mydb = new database(getActivity().getApplicationContext());
			
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("در حال بازگردانی...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
			
			
			final Handler handler = new Handler() {
		        @Override
		        public void handleMessage(Message msg) {
		        	progressDialog.dismiss();
		        	// bCheck is written by the worker before sendEmptyMessage, so it holds this
		        	// run's result when the message arrives.
		        	if(bCheck){
		        		Toast.makeText(getActivity().getApplicationContext(), "کلیه اطلاعات با موفقیت بازگردانی شد", Toast.LENGTH_SHORT).show();
			            progressDialog.dismiss();
			            catsUpdate();
			            SharedPreferences myPrefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);
		            	SharedPreferences.Editor prefsEditor = myPrefs.edit();
		         	    prefsEditor.remove("lastReportId");
		         	    prefsEditor.commit();
		        	}else{
		        		Toast.makeText(getActivity().getApplicationContext(), "اشکال در بازگردانی اطلاعات", Toast.LENGTH_SHORT).show();
		        	}
		        }
		    };
		    Thread checkUpdate = new Thread() {
		        @SuppressWarnings("static-access")
				public void run() {
		        	try {
		        		// A false return and an IOException both leave bCheck false, so the
		        		// Handler shows the failure toast in either case.
		        		if(mydb.restore())
		        			bCheck=true;
		        		else bCheck=false;
					} catch (IOException e) {
						showToast("اشکال در بازگردانی اطلاعات",Toast.LENGTH_SHORT);
						bCheck = false;
						e.printStackTrace();
					}
		        	handler.sendEmptyMessage(0);
		        }
		    };
		    checkUpdate.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches global statistics through Retrofit with the stored auth code. On success the
	 * response is parsed into counterMap, and a dialog appears only if it has an "sms" key;
	 * otherwise only the loading indicator is hidden. On failure the indicator is hidden and the
	 * error goes to connection.showError. Retrofit delivers these callbacks on the main thread on
	 * Android, so the dialogs can be built here directly.
	 */
	protected void showCounter() {
		try {
			store.showLoading("");
			connection.RS.getCounter1(fn.getAucode(getActivity()), new Callback<Response>() {
				 @Override
		         public void success(Response arg0, Response arg1) {
		     		counterMap = connection.parseJsonMap(arg0);
		     		store.cancelLoading();
		     		if(counterMap.containsKey("sms")){
		     			// Any of the other keys that is absent prints as "null" in the message.
		     			String msg = "کل پیامک ها : "+counterMap.get("sms")+"\n"
		     					+"تعداد کاربران : "+counterMap.get("users")+"\n"
		     					+"تعداد پسندها : "+counterMap.get("rates")+"\n"
		     					+"کاربران قفل شده : "+counterMap.get("locked")+"\n"
		     					+"کاربران آنلاین : "+counterMap.get("online");
		     			new AlertDialog.Builder(getActivity())
			    		.setTitle("آمار کلی")				
						.setMessage(msg)
						.setPositiveButton("بستن", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
		     		}
		 		 }         
		         @Override
		         public void failure(RetrofitError arg0) {
		        	store.cancelLoading();
		         	connection.showError(arg0);
		         }
		    });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	ImageButton btnLogin;
	ListView list;
	ProgressBar pb;
	/**
	 * Totals per category from the server, filled by getCatCountUpdate and read there by category
	 * id minus one.
	 */
	ArrayList<HashMap<String, String>> catCountList;
	/**
	 * The rows the list shows, one map per row, using the keys the SimpleAdapter binds. The row
	 * click also reads cat_id from it.
	 */
	ArrayList<HashMap<String, String>> catCountList1;
	List<Item> items;
	private int position;

	String u_name=null;
	String u_id=null;
	String u_user=null;
	String u_email=null;
	String email=null;
	String user=null;
	String name=null;
	String aucode=null;
	String userEmail=null;
	/**
	 * New-message counts from the server, in the same order as the ids that were sent to it
	 * (catUpdateList or catUpdateList1).
	 */
	ArrayList<Integer> connUpdateList;
	/**
	 * Category ids chosen in showCatUpdate; UpdateAllCats walks it in step with connUpdateList.
	 */
	ArrayList<Integer> catUpdateList;
	/**
	 * Ids 1..N used by getCatCountUpdate, so that connUpdateList comes back in category-id order.
	 */
	ArrayList<Integer> catUpdateList1;
	/**
	 * The last stored message id for each requested category, built in the same order as the id
	 * list it goes with.
	 */
	ArrayList<Integer> fnUpdateList;

	/**
	 * Set by checkUserLogin and never cleared in this class.
	 */
	Boolean logedIn=false;
	
	/**
	 * Passes the result of restore from the worker thread to its Handler.
	 */
	Boolean bCheck = false;
	
	Boolean backbtn = false;
	/**
	 * Set when mProgressDialog is cancelled. Cleared just before UpdateAllCats starts and in
	 * Resume, so a past cancel does not stop a new download.
	 */
	Boolean backPressed = false;
	Integer backPressedCount = 0;
	
	protected HashMap<String, String> counterMap;
	
	/**
	 * Starts the background service each time it receives a broadcast; setRecurringAlarm aims its
	 * repeating alarm at this receiver.
	 */
	public class MyStartServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Intent dailyUpdater = new Intent(context, service.class);
	        context.startService(dailyUpdater);
	    }
	}
	
	Boolean onCreateRun=false;
	Boolean firstReg=false;
	
	Dialog msg;
	EditText userUser,userPass;
	EditText text;
	
	/**
	 * The framework rebuilds fragments through the public no-argument constructor, so it must
	 * stay.
	 */
	public SmsTab() {
	}
	
	/**
	 * Puts the tab position in the arguments Bundle. Fragment arguments survive recreation, and
	 * onCreate reads the value back under ARG_POSITION.
	 */
	public static SmsTab newInstance(int position) {
		SmsTab f = new SmsTab();
        Bundle b = new Bundle();
        b.putInt("position", position);
        f.setArguments(b);
        Log.e("Position","newInstance");
        return f;
    }
	
	private static final String ARG_POSITION = "position";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments set by newInstance; for a fragment built without them getArguments
		// returns null and this line throws.
		position = getArguments().getInt(ARG_POSITION);
		
		Log.e("Position","onCreate");
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Without this the host would not call onCreateOptionsMenu for this fragment.
	    setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.main, container, false);
        content = v;
        // The colour used until Resume applies the saved back_color preference.
        content.setBackgroundColor(Color.parseColor("#292929")); // default black
        Log.e("Position","onCreateView");
        return v;
	}
	
	/**
	 * Resume runs before super.onResume, so the service start and the list refresh begin as early
	 * as possible.
	 */
	public void onResume() {
		Log.e("Position","onResume");
		Resume();
		super.onResume();
    }
	
	@Override
    public void onStart() {
		Log.e("Position","onStart");
        super.onStart();
    }

	/**
	 * Immutable holder for the four strings shown in one category row; ListAdapter reads it
	 * through the getters.
	 */
	public class Item {
		
		private String catName;
		private String catNewCount;
		private String catGetCount;
		private String catAllCount;

		public Item(String catName, String catNewCount, String catGetCount,String catAllCount) {
			this.catName = catName;
			this.catNewCount = catNewCount;
			this.catGetCount = catGetCount;
			this.catAllCount = catAllCount;
		}

		public String getCatName() {
			return catName;
		}
		
		public String getCatNewCount() {
			return catNewCount;
		}

		public String getCatGetCount() {
			return catGetCount;
		}
		
		public String getCatAllCount() {
			return catAllCount;
		}
	}

	
	/**
	 * Binds Item values into cat_row views. A recycled convertView is reused instead of being
	 * inflated again. Each TextView is null-checked, so a layout missing one of them still binds
	 * the rest.
	 */
	public class ListAdapter extends ArrayAdapter<Item> {

		private List<Item> items;

		@SuppressWarnings("unused")
		public ListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		/**
		 * Keeps its own reference to the list given to ArrayAdapter, and getView reads rows from
		 * it.
		 */
		public ListAdapter(Context context, int resource, List<Item> items) {
			super(context, resource, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.cat_row, null);
			}

			Item p = items.get(position);

			if (p != null) {

				TextView name = (TextView) v.findViewById(R.id.txt_cat_name);
				TextView newCount = (TextView) v.findViewById(R.id.txt_cat_sms_new_count);
				TextView getCount = (TextView) v.findViewById(R.id.txt_cat_sms_get_count);
				TextView allCount = (TextView) v.findViewById(R.id.txt_cat_sms_count);

				if (name != null)
					name.setText(p.getCatName());
				if (newCount != null)
					newCount.setText(p.getCatNewCount());
				if (getCount != null)
					getCount.setText(p.getCatGetCount());
				if (allCount != null)
					allCount.setText(p.getCatAllCount());
			}
			return v;

		}
	}
	
	/**
	 * Resets the download counters and attaches the cancel listener. A worker then collects the
	 * last stored id for each selected category and asks the server for new counts. The Handler
	 * sums them into count: zero gives a toast, anything else starts UpdateAllCats. Example:
	 * catUpdateList [1, 3] with server counts [5, 0] gives count 5, and only category 1 is
	 * downloaded.
	 */
	protected void updateAll() {
		
		try {
			
			// UpdateAllCats sets this to true while it runs; Resume skips catsUpdate while it is
			// true.
			updateAll = false;

			getCount=0;
			currentCatId=1;
			currentCatIndex=0;
			// Reset here because the Handler adds into count; without this a second run would add
			// to the old total.
			count=0;

			myList =new ArrayList<HashMap<String,String>>();
			connUpdateList = new ArrayList<Integer>();
			fnUpdateList = new ArrayList<Integer>();
	        myList.clear();
	        connUpdateList.clear();
	        fnUpdateList.clear();
	        // Requires mProgressDialog to have been created first, as showCatUpdate does before
	        // calling here.
	        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	            	backPressed=true;
	            }
	        });
      
			final Handler handler = new Handler() {
		        @Override
		        public void handleMessage(Message msg) {
		        	try {
		        		for(int i=0;i<connUpdateList.size();i++){
		        			count+=connUpdateList.get(i);
		        		}
			    		if(count == 0){
			    			getActivity().runOnUiThread(new Runnable() {
								public void run() {
									store.cancelLoading();
				    				Toast.makeText(getActivity().getApplicationContext(),"پیامک جدیدی وجود ندارد",Toast.LENGTH_LONG).show();
								}
							});
			    		}
			    		else{
			    			store.cancelLoading();
			    			// Cleared just before the task starts, so a cancel from an earlier
			    			// download cannot stop this one at its first check.
			    			backPressed = false;
			    			new UpdateAllCats().execute(new String[] {null});
			    		}
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
		    };
		    Thread checkUpdate = new Thread() {
		        public void run() {
		        	try {
			            for(int j=0;j<catUpdateList.size();j++){
		    				// Index j of fnUpdateList and of catUpdateList refer to the same
		    				// category, and connection receives both lists in that order.
		    				fnUpdateList.add(store.getLastSmsId(catUpdateList.get(j)));
		    			}
		    	    	// If anything here throws, no message is sent and the Handler's steps do
		    	    	// not run.
		    	    	connUpdateList = connection.getCatsNewSmsCount(fnUpdateList,catUpdateList);
		    	    	handler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
		    };checkUpdate.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Items are told apart by their numeric shortcut, which onOptionsItemSelected switches on;
	 * titles play no part in dispatch. Case matters: 'a' is search and 'A' is backup. The admin
	 * entries depend on splash.user_type: 'D' for 3, 23, 4 and 5, 'E' for 6, 4 and 5, 'F' for 4
	 * and 5. A user_type of 4 therefore gets all three.
	 */
	@Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater)
    {
		
		menu.add("ارسال پیامک").setNumericShortcut('3').setIcon(R.drawable.img_new_sms_dark)
	    .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if(checkUserLogin()){
			menu.add("اطلاعات کاربری").setNumericShortcut('2').setIcon(R.drawable.img_logedin_dark)
		    .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		}else{
			menu.add("ورود").setNumericShortcut('2').setIcon(R.drawable.img_login_dark).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		// Index 1 is the login or profile item added just above, since the send item is index 0.
		// It gets a custom action view whose click listener copies case '2'. The view shows the
		// logged-in icon in both login states and hides its counter text.
		com.actionbarsherlock.view.MenuItem menuitem = menu.getItem(1);
    	RelativeLayout btn_top =(RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.custom_menu, null).findViewById(R.id.custom_btn_1);
    	ImageView imageView = (ImageView)btn_top.findViewById(R.id.custom_menu_img1); 
    	imageView.setImageResource(R.drawable.img_logedin_dark);
    	TextView tv = (TextView)btn_top.findViewById(R.id.custom_menu_count1); 
    	tv.setVisibility(View.INVISIBLE);
    	btn_top.setOnClickListener(new View.OnClickListener() {
   			@Override public void onClick(View v) {
   			// Logged out: stop the service and notifications, finish the activity and open login.
   			// Logged in: open Profile with FLAG_ACTIVITY_CLEAR_TOP.
   			if(!checkUserLogin()){
   				StopService();
   				getActivity().finish();
   				onDestroy();
   				
   				Intent i = new Intent(getActivity().getApplicationContext(),login.class);
   				startActivity(i);
   			}else{
   				getActivity().finish();
   				onDestroy();
   				Intent i = new Intent(getActivity().getApplicationContext(),Profile.class);
   		    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   		    	startActivity(i);
   			}
   			}
   	    });
    	
    	menuitem.setActionView(btn_top);
        
        SubMenu subMenu = menu.addSubMenu("امکانات بیشتر");
        
        subMenu.add("جستجوی کاربر").setNumericShortcut('a');
        subMenu.add("تنظیمات").setNumericShortcut('b');
        subMenu.add("آمار کلی").setNumericShortcut('9');
        subMenu.add("پشتیبان گیری").setNumericShortcut('A');
        subMenu.add("بازگردانی").setNumericShortcut('B');
        if(splash.user_type==3 || splash.user_type==23 || splash.user_type==4 || splash.user_type==5)
        	subMenu.add("مدیریت پیامک ها").setNumericShortcut('D');
        if(splash.user_type==6 || splash.user_type==4 || splash.user_type==5)
        	subMenu.add("مدیریت نمایه ها").setNumericShortcut('E');      
        if(splash.user_type==4 || splash.user_type==5)
        	subMenu.add("مدیریت پیامک").setNumericShortcut('F');
        
        // The item that opens the submenu; its icon and always-show flag make the submenu
        // reachable from the action bar.
        com.actionbarsherlock.view.MenuItem subMenu1Item = subMenu.getItem();
        
        subMenu1Item.setIcon(R.drawable.img_more_options);
        subMenu1Item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        
		menu.add("خروج").setNumericShortcut('4')
	    .setIcon(isLight ? R.drawable.img_exit : R.drawable.img_exit_dark)
	    .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
		
		menu.add("ارتباط با ما").setNumericShortcut('5')
	    .setIcon(isLight ? R.drawable.img_feed : R.drawable.img_feed_dark)
	    .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
        
		
		menu.add("درباره برنامه").setNumericShortcut('6')
	    .setIcon(isLight ? R.drawable.img_about : R.drawable.img_about_dark)
	    .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
		
        menu.add("بروزرسانی بخش ها").setNumericShortcut('7')
        .setIcon(isLight ? R.drawable.img_update_sms : R.drawable.img_update_sms_dark)
        .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
        
        menu.add("گفتگوی آنلاین").setNumericShortcut('8')
        .setIcon(isLight ? R.drawable.img_chat : R.drawable.img_chat_dark)
	    .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add("قوانین استفاده").setNumericShortcut('C')
  	    .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
        
        
        
		super.onCreateOptionsMenu(menu, inflater);
	};

	Intent backService;
	
	/**
	 * Dispatches on the shortcut assigned in onCreateOptionsMenu. An exception in any branch is
	 * only printed, and the item is always passed on to super, whose result is returned.
	 */
	@Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
    {
        try {
        	actionMenuItem = item;
            switch (actionMenuItem.getNumericShortcut()) {
           	
			case '7':
				// The network actions ('7', '8', '9', '3' and '5') check connection.isOnline first
				// and show a toast when offline.
				if(connection.isOnline()){
					showCatUpdate();
				}else{
					Toast.makeText(getActivity().getApplicationContext(), "برای بروزرسانی باید به اینترنت متصل شوید",Toast.LENGTH_SHORT).show();
				}
				break;
            	
            case '8':
            	if(connection.isOnline()){
					Intent intent1 = new Intent(getActivity(), chat.class);
					startActivity(intent1);
				}else
					Toast.makeText(getActivity().getApplicationContext(), "برای ورود به گفتگوی آنلاین باید به اینترنت متصل شوید",Toast.LENGTH_SHORT).show();
            	
				break;

            case '9':
            	if(connection.isOnline()){
            		showCounter();
				}else
					Toast.makeText(getActivity().getApplicationContext(),"برای مشاهده آمار باید به اینترنت متصل شوید",Toast.LENGTH_SHORT).show();
				
				break;
				
			// The confirmation cannot be dismissed by tapping outside; only the positive button
			// starts backup.
			case 'A':
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

	    		alert.setCancelable(false);
	    		alert.setTitle("پیامک");
	    		alert.setMessage("آیا می خواهید از کلیه اطلاعات نسخه پشتیبانی تهیه کنید؟");
	    		alert.setPositiveButton("بله",new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int whichButton) { 
	    				try {
	    					backup();
						} catch (Exception e) {
							e.printStackTrace();
						}
	    			}
	    		});
	    		
	    		alert.setNegativeButton("خیر",new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				dialog.dismiss();
	    			}
	    		});

	    		AlertDialog msgbox = alert.create();
	    		msgbox.show();
				break;
				
			// Same confirmation pattern as backup, but the positive button starts restore.
			case 'B':
				AlertDialog.Builder alert1 = new AlertDialog.Builder(getActivity());

	    		alert1.setCancelable(false);
	    		alert1.setTitle("پیامک");
	    		alert1.setMessage("آیا می خواهید کلیه اطلاعات را بازگردانی کنید؟");
	    		alert1.setPositiveButton("بله",new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int whichButton) { 
	    				try {
	    					restore();
						} catch (Exception e) {
							e.printStackTrace();
						}
	    			}
	    		});
	    		
	    		alert1.setNegativeButton("خیر",new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				dialog.dismiss();
	    			}
	    		});

	    		AlertDialog msgbox1 = alert1.create();
	    		msgbox1.show();
				break;
            
            case 'a': 
            	Intent i = new Intent(getActivity(),SearchUsers.class);
	    		startActivity(i);
	    		break;
            	
            case 'b': 
            	Intent i1 = new Intent(getActivity(),UserSettings.class);
	    		startActivity(i1);
            	break;
            	
            // Same routing as the custom action view set up in onCreateOptionsMenu.
            case '2':
            	if(!checkUserLogin()){
            		StopService();
            		getActivity().finish();
                    onDestroy();
                    
    				Intent i2 = new Intent(getActivity().getApplicationContext(),login.class);
    				startActivity(i2);
            	}else{
            		getActivity().finish();
            		onDestroy();
            		Intent i2 = new Intent(getActivity().getApplicationContext(),Profile.class);
            		i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		startActivity(i2);
					}
				break;
				
			// Needs both a connection and a saved login. A logged-in user gets the category picker
			// with empty text; otherwise showMsg1 offers to open login.
			case '3':
				if(connection.isOnline()){
					if(!checkUserLogin()){
						showMsg1("برای ارسال پیامک باید وارد سیستم شوید.آیا می خواهید وارد شوید؟ ");
					}else{
						newsms("");
					}
				}else{
					Toast.makeText(getActivity().getApplicationContext(),"برای ارسال پیامک باید به اینترنت متصل شوید",Toast.LENGTH_LONG).show();
				}
				break;

			case '4':
				StopService();
				getActivity().finish();
				onDestroy();
				break;

			case '5':
				if(connection.isOnline()){
					if(!checkUserLogin()){
						showMsg1("برای ارتباط با ما باید وارد سیستم شوید.آیا می خواهید وارد شوید؟ ");
					}else{
						// feed receives the chosen index and looks it up in its own copy of this
						// array, so both arrays must keep the same order.
						CharSequence[] Items = {"ارسال نظر", "بخش گفتگوی آنلاین", "بخش پیامک ها","مدیریت","پشتیبانی"};
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("انتخاب بخش مورد نظر");
						builder.setItems(Items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						    	feed(item);
						    }
						});
						AlertDialog feedDialog = builder.create();
						feedDialog.show();
					}
				}else
					Toast.makeText(getActivity().getApplicationContext(),"برای ارسال نظر باید به اینترنت متصل شوید",Toast.LENGTH_LONG).show();
				break;
				
			case '6':
				showAbout();
			    break;
			    
			case 'C': 
				rules=true;
				showRulesMsg();
				break;

			case 'D':
				Intent intent2 = new Intent(getActivity(), SmsAdmin.class);
				startActivity(intent2);
				break;
			case 'E':
				Intent k = new Intent(getActivity().getApplicationContext(),AdminUserImg.class);
				startActivity(k);
				break;
			case 'F':
				Intent l = new Intent(getActivity().getApplicationContext(),Admin.class);
				startActivity(l);
				break;
			}
        } catch (Exception e) {
        	e.printStackTrace();
		}
        return super.onOptionsItemSelected(actionMenuItem);
    }
	
	/**
	 * Shows the about layout in a themed dialog. Tapping the e-mail line opens a chooser for an
	 * ACTION_SEND intent with the recipient filled in and an empty subject and body. Tapping the
	 * site line opens a browser chooser. The close button dismisses the dialog.
	 */
	private void showAbout() {
		try {
			LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.about,null);
			// Close about
			ImageButton btn = (ImageButton) view.findViewById(R.id.donate_close);
			
			// Email
			TextView email = (TextView) view.findViewById(R.id.txt_email);
			email.setText(Html.fromHtml("<a href=''>support@messages.example</a>"));
			email.setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
	 				
	 				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  

					String aEmailList[] = { "support@messages.example" };

					// form the content of the email
					String emailSubject = "";
					String emailBody = "";

					// type of email that can be open
					emailIntent.setType("text/plain");		
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

					startActivity(Intent.createChooser(emailIntent, "برنامه ایمیل خود را انتخاب کنید"));
	 			}
			});
			// Site
			TextView site = (TextView) view.findViewById(R.id.txt_site);
			site.setText(Html.fromHtml("<a href='http://www.messages.example'>www.messages.example</a>"));
			site.setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
	 				String url = "http://www.messages.example";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
			        startActivity(Intent.createChooser(i, "برنامه مرورگر خود را انتخاب کنید"));
	 			}
			});
					
			// Kept in a field so the close button listener, attached after show, can dismiss it.
			aboutDialog = new Dialog(getActivity(),R.style.ThemeDialogCustom);
			aboutDialog.setContentView(view);
		
	        aboutDialog.show();
	        btn.setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
	 				aboutDialog.dismiss();
	 			}
	        });       
		} catch (Exception e) {
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Schedules a wake-up alarm that broadcasts to MyStartServiceReceiver every REPEAT_TIME,
	 * starting REPEAT_TIME from now. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for
	 * the same intent with request code 0.
	 */
	private void setRecurringAlarm(Context context) {
		
		Intent downloader = new Intent(context, MyStartServiceReceiver.class);
	    downloader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    PendingIntent recurringDownload = PendingIntent.getBroadcast(
	    context, 0, downloader, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager alarms = (AlarmManager) getActivity().getSystemService(
	    Context.ALARM_SERVICE);
	    alarms.setRepeating(AlarmManager.RTC_WAKEUP,
	    System.currentTimeMillis() + REPEAT_TIME, REPEAT_TIME, recurringDownload);
	    
	}
	
	/**
	 * Joins the six rules into one message, each on its own line with a leading dash, and shows it
	 * in a dialog whose button only closes it.
	 */
	private void showRulesMsg() {
		
		String r1 = "این نرم افزار محیطی کاملا عمومی دارد و ارسال پیامک های خصوصی در آن غیر مجاز است ";
		String r2 = "ارسال پیامک هایی که در آنها هر گونه بی احترامی به اشخاص,احزاب,ارگان یا نهاد دولتی,قومیت ها(لر-ترک-عرب و...)صورت بگیرد و موارد مشابه غیر مجاز است";
		String r3 = "ارسال هرگونه پیامک غیر اخلاقی و نا متعارف حتی به صورت طنز غیر مجاز است";
		String r4 = "ارسال هرگونه پیامک تبلیغاتی,دوستیابی,نظردهی,درد دل,ابراز محبت و... غیر مجاز است";
		String r5 = "ارسال نام,شماره تلفن,آی دی,ایمیل,وب سایت و...  در پیامک ها غیر مجاز است";
		String r6 = "ارسال هر گونه پیامک بی محتوا,بی معنی,تکراری و بی ارتباط با بخش مربوطه غیر مجاز است";
		
		String message = "-"+r1+"\n-"+r2+"\n-"+r3+"\n-"+r4+"\n-"+r5+"\n-"+r6;
					
		
		new AlertDialog.Builder(getActivity())
		.setTitle("قوانین استفاده از پیامک")				
		.setMessage(message)
		.setPositiveButton("تایید", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}
	Boolean checkSms = false;
	
	/**
	 * Counts the user as logged in only if the "p" preferences contain "aucode". When true it also
	 * loads the stored user fields, with "" for any that are missing. When false the fields keep
	 * whatever values they had before.
	 */
	private Boolean checkUserLogin() {
		Boolean r = false;

		SharedPreferences myPrefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);
		if(myPrefs.contains("aucode")){ // check if user saved
			u_name=myPrefs.getString("user_name","");
			u_id=myPrefs.getString("user_id","");
			u_user=myPrefs.getString("user_user","");
			u_email=myPrefs.getString("user_email","");
			logedIn = true;
			r = true;
		}
		
		return r;
	}
	
	/**
	 * Lets worker threads show toasts by posting to the UI thread. The fragment must still be
	 * attached, because getActivity() returns null otherwise.
	 */
	private void showToast(final String msg,final int len) {
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getActivity().getApplicationContext(), msg,len).show();
			}
		});
		
	}
	
	/**
	 * A non-cancelable prompt. Confirming finishes the activity and opens login; cancelling
	 * dismisses it through msg, which holds the dialog returned by show().
	 */
	private void showMsg1(String s) {
		msg=new AlertDialog.Builder(getActivity())
		.setCancelable(false)
		.setTitle("پیامک")
		.setMessage(s)
		.setPositiveButton("تایید", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				getActivity().finish();
				onDestroy();
				Intent i = new Intent(getActivity().getApplicationContext(),login.class);
				startActivity(i);
			}
		})
		.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				msg.dismiss();
			}
		}).show();
	}

	/**
	 * Downloads new messages for the categories in catUpdateList and updates mProgressDialog as
	 * each batch is stored. It stays on a category while fetches return data, and moves on when a
	 * fetch is empty or fails or when the category's new count is 0. It stops when the index
	 * passes connUpdateList, when getCount exceeds count, or on cancel.
	 */
	class UpdateAllCats extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
            // The maximum is set after show; onProgressUpdate sets it again on every update.
            mProgressDialog.setMax(count);
        }

        @Override
        protected String doInBackground(String... strUrl) {
        	// Set from the worker thread; while it is true, Resume skips catsUpdate so the list is
        	// not rebuilt in the middle of a download.
        	updateAll = true;
        	try {
        		publishProgress(new String[] { "0", ""+count+ "" });
        		if(!backPressed){
        		// Example: counts [150, 0, 20] give count 170. Category 0 returns 100 and then 50
        		// (getCount 150), then an empty batch moves to index 1. Index 1 has 0 and is
        		// skipped. Index 2 returns 20 (getCount 170, still <= 170), then an empty batch
        		// moves to index 3, which is past the list and breaks. If the server returned more
        		// than it reported, getCount > count would end the loop first.
        		while(getCount<=count){
        			if(!backPressed){
        				if(currentCatIndex<connUpdateList.size()){
    					    if(connUpdateList.get(currentCatIndex) != 0){
    					    	if(currentCatIndex<catUpdateList.size()){
    					    		try {
        					    		// Asks for messages after the last stored id, so each pass
        					    		// continues where the previous stored batch ended.
        					    		myList = connection.getSmsUpdate(catUpdateList.get(currentCatIndex),store.getLastSmsId(catUpdateList.get(currentCatIndex)),100);
        							} catch (Exception e) {
        								// A failing category is skipped instead of ending the
        								// whole download.
        								currentCatIndex++;
        								myList.clear();
        								continue;
        							}
        					    	if(myList.size() == 0){
        					    		currentCatIndex++;
        					    		myList.clear();
        					    		continue;
        					    	}else{
        					    		store.addAllSms(myList,catUpdateList.get(currentCatIndex));
        					    		// getCount grows only by stored messages, and the progress
        					    		// bar shows it against the expected total.
        					    		getCount += myList.size();
        						    	publishProgress(new String[]{ "" + getCount + "", "" + count + "" });
        					    	}
    					    	}
    					    }else{
    					    	currentCatIndex++;
    					    	myList.clear();
    					    }
        				}else{
        					break;
        			    }
        			}else{
        				onCancelled();
        				break;
        			}
        		}
        		}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
        }

        /**
         * Progress travels as strings: index 0 is the current value and index 1 the maximum, both
         * parsed back to int.
         */
        protected void onProgressUpdate(String... progress) {
            mProgressDialog.setMax(Integer.parseInt(progress[1]));
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * Clears the running flag, closes the dialog and refreshes the counts, so the messages
         * stored before the cancel show up in the list.
         */
        protected void onCancelled() {
	        try {
	        	updateAll = false;
		        mProgressDialog.dismiss();
		        cancel(true);
		        catsUpdate();
        		super.onCancelled();
	        } catch (Exception e) {
				e.printStackTrace();
			}
	    }
        /**
         * After a normal finish, catsUpdate refreshes the received counts and starts a new check
         * for new messages.
         */
        @Override
        protected void onPostExecute(String result) {
	        try {
	        	updateAll = false;
	        	mProgressDialog.dismiss();
	        	catsUpdate();
	        } catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
	/**
	 * Reuses the send_sms layout as a feedback form. Index 0 shows the array entry alone as its
	 * label; any other index shows it after a prefix. Sending needs at least two characters after
	 * trimming. The text goes to the server from a worker thread with code + 1, so the third entry
	 * (index 2) is sent as 3. The Handler then hides the loading indicator and closes the form.
	 */
	protected void feed(final Integer code) {
		
		try {
			
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.send_sms, null);

			LinearLayout lnrMain = (LinearLayout) layout.findViewById(R.id.lnr_writeSms);
			
			String[] Items = {"ارسال نظر", "بخش گفتگوی آنلاین", "بخش پیامک ها","مدیریت","پشتیبانی"};
			
			final EditText txt = (EditText)lnrMain.findViewById(R.id.edt_text);
			txt.setHint("پیامی بنویسید...");
			TextView cat =(TextView)lnrMain.findViewById(R.id.writeSms_txt_Cat);
			String str; if(code==0) str = Items[code]; else str="ارتباط با "+Items[code];
			cat.setText(str);
			
			ImageButton btnClose = (ImageButton) lnrMain.findViewById(R.id.btn_close);
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					msg.dismiss();
				}
			});
			Button btn = (Button) lnrMain.findViewById(R.id.btnNewSms);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (txt.getText().toString().trim().length()>1) {
							store.showLoading("در حال ارسال پیام...");
							final Handler handler = new Handler() {
						        @Override
						        public void handleMessage(Message msg1) {
						        	store.cancelLoading();
						        	msg.dismiss();
						        }
						    };
						    Thread checkUpdate = new Thread() {
						        public void run() {
						        	
						        	sendFeedMap = connection.sendFeed(txt.getText().toString().trim(),code+1);
						        	handler.sendEmptyMessage(0);
						        }
						    };checkUpdate.start();
						}else
							Toast.makeText(getActivity().getApplicationContext(),"پیام شما کمتر از 2 کاراکتر است",Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(getActivity().getApplicationContext(),"اشکال در ارسال پیام",Toast.LENGTH_SHORT).show();
					}
				}
			});
			// msg is shared with showMsg1; whichever dialog was created last is the one the close
			// button and the send Handler dismiss.
			msg = new Dialog(getActivity(),R.style.ThemeDialogCustom);
			msg.setContentView(lnrMain);
			msg.show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	
	 /**
	  * Scans the running services for one whose class name equals service.class's name; Resume
	  * uses the result to choose between starting the service and broadcasting "start_check".
	  */
	 private boolean isMyServiceRunning() {
		    ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (service.class.getName().equals(runningService.service.getClassName())) {
		            return true;
		        }
		    }
		    return false;
		}
	 
	    /**
	     * Messages stored so far in the current UpdateAllCats run; updateAll resets it to 0.
	     */
	    Integer getCount=0;
	    private String urlJsonObj = "http://api.androidhive.info/volley/person_object.json";
	    private String urlJsonArry = "http://api.androidhive.info/volley/person_array.json";
	    private String jsonResponse;
	    private Button btnMakeArrayRequest;
	    private Button btnMakeObjectRequest;
	    private TextView txtResponse;
	    
	    ArrayList<HashMap<String,String>> catCountList2;
	    ArrayList<String> filterList;
	    HashMap<String,String> loginMap;
	    SimpleAdapter adapter = null;
	    /**
	     * The expected total of new messages for the selected categories, summed in updateAll's
	     * Handler and used as the progress maximum.
	     */
	    Integer count=0;
	    Integer currentCatId=1;
	    /**
	     * Position in catUpdateList and connUpdateList that UpdateAllCats is working on.
	     */
	    Integer currentCatIndex=0;
	    /**
	     * The latest batch returned by getSmsUpdate, or an empty list between categories.
	     */
	    ArrayList<HashMap<String,String>> myList;
		private ProgressDialog pDialog;
	
	private HashMap<String, String> sendFeedMap;
	Boolean updateAll = false;
	Boolean endUpdate = false;
	/**
	 * The result code of the last backup, written by the worker and read by backup's Handler.
	 */
	int backupcode = 0;
	/**
	 * Creates connection and store, which every later call needs, and wires the category list. If
	 * the launching intent carries a "share" extra, the category picker opens at once with that
	 * text. Views are found through the activity, so the list and progress bar must exist in its
	 * hierarchy by now. Any failure during setup shows an error toast.
	 */
	@Override
	 public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Position","onActivityCreated");
		getActivity().overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		
		myPrefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);
		
		
		// Tells the next Resume to load the rows from store instead of only refreshing counts;
		// onPause clears it.
		onCreateRun=true;
		
  		connection = new conn(getActivity());
  		store = new fn(getActivity());
  		loginMap = new HashMap<String,String>();

		pb = (ProgressBar)getActivity().findViewById(R.id.main_pb);
		 
		try {
			@SuppressWarnings("deprecation")
			Bundle extras = getActivity().getIntent().getExtras();
			if(extras != null){
				if(extras.containsKey("share")){
					newsms(extras.getString("share"));
				}
			}
		    
			list = (ListView)getActivity().findViewById(R.id.list_cat);
		    
		    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	            public void onItemClick(AdapterView<?> parent, final View view,
	               int pos, long id)
	            {
	            	try {
	            		if(!listClick || listPosClick!=pos){
	            			if(pos>=0){                   
		            				Intent i = new Intent(getActivity().getApplicationContext(),smsList.class);
		            				try {
		            					// Integer.valueOf throws NumberFormatException for a null
		            					// or non-numeric cat_id, and the fallback then uses pos +
		            					// 1. Example: row 2 with cat_id "7" opens id 7; with an
		            					// unreadable id it opens id 3.
		            					i.putExtra("c_id", Integer.valueOf(catCountList1.get(pos).get("cat_id")));
		            				} catch (NumberFormatException e) {
		            					e.printStackTrace();
		            					i.putExtra("c_id", pos+1);
		            				}
		            				startActivity(i);
		            				listClick=true;
		            				listPosClick=pos;
	            			}
	            		}
	            	} catch (Exception e) {
	            		e.printStackTrace();
					}
	            }
	        });
		}catch (Exception e) {
			Toast.makeText(getActivity().getApplicationContext(), "خطا در سیستم لطفا دوباره برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();
		}

		super.onActivityCreated(savedInstanceState);
    }
	
	
	/**
	 * Called from onResume and when the tab becomes visible. It applies the saved background
	 * colour, resets the "inbox" preference to "0", and starts the service or, if it is already
	 * running, broadcasts "start_check". The first call after onActivityCreated loads the rows
	 * from store; later calls refresh counts unless a download is running. Every call then
	 * refreshes the notification badge.
	 */
	private void Resume() {
		try {
			// Color.parseColor throws IllegalArgumentException for a malformed stored value; that
			// lands in the catch below and also skips the service step, which shares this try
			// block.
			content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color","#292929")));
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
    	    prefsEditor.putString("inbox", "0");
    	    prefsEditor.commit();
    	    
			if (!isMyServiceRunning()) {
				backService = new Intent(getActivity(), service.class);
				getActivity().startService(backService);
			}
			else{
			try {
			       Intent i = new Intent("start_check");
			       getActivity().sendBroadcast(i);
			      } catch (Exception e) {
			             e.printStackTrace();
			          }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Resetting this lets any row open again after returning from a category screen.
			listPosClick=-1;
			backPressed=false;
			if(onCreateRun){
				onCreateRun=false;
				getActivity().overridePendingTransition(R.anim.fadeout, R.anim.fadein);
				try {
				    final Handler handler = new Handler() {
					        @Override 
					        public void handleMessage(Message msg) {
					        	pb.setVisibility(View.GONE);
					        	// The key order matches the view id order: cat_name, cat_count,
					        	// cat_get_count and cat_new_count fill the name, total, received
					        	// and new text views.
					        	adapter = new SimpleAdapter(getActivity(), catCountList1, R.layout.cat_row,
					        			   new String[] { "cat_name", "cat_count","cat_get_count","cat_new_count"},
					        			   new int[] { R.id.txt_cat_name, R.id.txt_cat_sms_count
					        			   , R.id.txt_cat_sms_get_count, R.id.txt_cat_sms_new_count });
					        	list.setAdapter(adapter);
					    		catsUpdate();
					        }
					    };
					    Thread checkUpdate = new Thread() {
					        public void run() {
					        	catCountList1 = store.getCat(0);
					        	handler.sendEmptyMessage(0);
					        }
					    };checkUpdate.start();
				}
				 catch (Exception e) {
					e.printStackTrace();
				}
			}else if(!updateAll){
				catsUpdate();
			}
			
			UpdateNotifyCount();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Integer NotifyCount=0;
	
	/**
	 * Resets the counter and, when online only, fetches the count on a worker thread. The Handler
	 * shows the tab badge with the number when it is above zero and hides it otherwise. Offline,
	 * the badge keeps its previous state.
	 */
	private void UpdateNotifyCount() {
		
		NotifyCount=0;
		
		try {
			 final Handler handler = new Handler() {
			        @Override 
			        public void handleMessage(Message msg) {
			        	
			        	try {
			        		if ( NotifyCount > 0 ) {
			        			MainTabs.bv1.setText(NotifyCount.toString());
			        			
			        			// Slides the badge from 100 pixels above its place down into
			        			// position over 1000 ms, with a bounce at the end.
			        			TranslateAnimation anim = new TranslateAnimation(0, 0, -100, 0);  
			        			anim.setInterpolator(new BounceInterpolator());  
			        			anim.setDuration(1000);  
			        			
								MainTabs.bv1.show(anim);
							} else {
								MainTabs.bv1.hide();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
			        	
			        }
			 };
			    
			 Thread checkUpdate = new Thread() {
			        public void run() {
			        	NotifyCount = connection.getNotifyCount();
			        	handler.sendEmptyMessage(0);
			        }
			 };
			    
			    
			 if(connection.isOnline()){
				 checkUpdate.start(); 
			 }
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * On a worker thread, copies each category's received count from store into row i of
	 * catCountList1 and resets its new count to "0", then builds a fresh adapter. The Handler
	 * attaches the adapter and starts getCatCountUpdate. Rows are matched by index, so both lists
	 * must be in the same category order.
	 */
	final void catsUpdate() {
		try {
			final Handler handler = new Handler() {
		        @Override 
		        public void handleMessage(Message msg) {
		        	pb.setVisibility(View.GONE);
		    		list.setAdapter(adapter);
		    		getCatCountUpdate();
		        }
			};
			    
	    	Thread checkUpdate = new Thread() {
			        public void run() {
			        	ArrayList<HashMap<String,String>> cats = new ArrayList<HashMap<String,String>>();
			        	try {
			        		// On SQLiteException the empty list stays, the loop below does
			        		// nothing, and the rows keep their previous values.
			        		cats = store.getCatSmsCount(0);
						} catch (SQLiteException e) {
							e.printStackTrace();
						}
			        	// This count is local, so the field that UpdateAllCats uses is left
			        	// unchanged.
			        	int count = cats.size();
			        	for(int i=0;i<count;i++){
			        		try {
			        			catCountList1.get(i).put("cat_get_count", cats.get(i).get("cat_get_count"));
			        			catCountList1.get(i).put("cat_new_count", String.valueOf(0));
							} catch (Exception e) {
								e.printStackTrace();
								// Stops at the first row that fails, for example when
								// catCountList1 has fewer rows than cats; rows after it keep their
								// old values.
								break;
							}
			        	}
			        	adapter = new SimpleAdapter(getActivity(), catCountList1, R.layout.cat_row,
					        			   new String[] { "cat_name", "cat_count","cat_get_count","cat_new_count"},
					        			   new int[] { R.id.txt_cat_name, R.id.txt_cat_sms_count
					        			   , R.id.txt_cat_sms_get_count, R.id.txt_cat_sms_new_count });
			        	handler.sendEmptyMessage(0);
			        }
	    	};
	    	checkUpdate.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Online only. A worker fetches the per-category totals into catCountList, builds the last-id
	 * list and the ids 1..N for N categories, and asks for new counts. The Handler writes new
	 * counts and totals into the rows and rebuilds the adapter, then passes catCountList to
	 * store.updateCatCount.
	 */
	private void getCatCountUpdate() {
		try {
			connUpdateList = new ArrayList<Integer>();
			catUpdateList1 = new ArrayList<Integer>();
		    fnUpdateList = new ArrayList<Integer>();
	        connUpdateList.clear();
	        fnUpdateList.clear();
	        catUpdateList1.clear();
	        final Handler handler = new Handler() {
			        @Override 
			        public void handleMessage(Message msg) {
			        	try {
			        		ArrayList<HashMap<String,String>> cats = catCountList1;
			        		ArrayList<Integer> mylist = store.getCatIdByLoc();
			        		// With one row or none, the rows are not updated, but updateCatCount
			        		// below still runs.
			        		if(cats.size()>1){
						    	for(int i=0;i<mylist.size();i++){
						    		// connUpdateList is in category-id order 1..N, but rows follow
						    		// mylist, which lists ids by location. So row i reads its new
						    		// count at index id-1. Example: mylist [3,1,2] gives row 0 the
						    		// value at index 2; its total is read at the same index.
						    		cats.get(i).put("cat_new_count", String.valueOf(connUpdateList.get(mylist.get(i)-1)));
						    		cats.get(i).put("cat_count", catCountList.get(mylist.get(i)-1).get("cat_count"));
						    	}
						    	catCountList1 = cats;
					        	adapter = new SimpleAdapter(getActivity(), catCountList1, R.layout.cat_row,
						        			   new String[] { "cat_name", "cat_count","cat_get_count","cat_new_count"},
						        			   new int[] { R.id.txt_cat_name, R.id.txt_cat_sms_count
						        			   , R.id.txt_cat_sms_get_count, R.id.txt_cat_sms_new_count });
					    		list.setAdapter(adapter);
						    }
			        		store.updateCatCount(catCountList);
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
			    		
			        }
			        };
			    Thread checkUpdate = new Thread() {
			        public void run() {
			        	try {
			        		catCountList = connection.getSmsCatCount();
				    		
		        			Integer catCount = catCountList.size();
		        			// Ids run from 1 to N, so connUpdateList comes back in id order, which
		        			// the index id-1 in the Handler depends on.
		        			for(int j=1;j<=catCount;j++){
		        				fnUpdateList.add(store.getLastSmsId(j));
		        			}
		        			for(int j=1;j<=catCount;j++){
								catUpdateList1.add(j);
							}
		        			connUpdateList = connection.getCatsNewSmsCount(fnUpdateList,catUpdateList1);
		        			
		        			// A reply whose length differs from the category count sends no
		        			// message, so the rows keep their previous values.
		        			if(connUpdateList.size() == catCount){
		        				handler.sendEmptyMessage(0);
		        			}
				    		
						} catch (Exception e) {
							e.printStackTrace();
						}
						
			    		
			        }
			     };
			    
			     if(connection.isOnline()){
			    	 checkUpdate.start(); 
			     }
			     
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels all of the app's notifications and stops the background service. Each step has its
	 * own try, so a failure in one does not skip the other.
	 */
	private void StopService() {
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			notificationManager.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    try {
	    	backService = new Intent(getActivity().getApplicationContext(), service.class);
			getActivity().stopService(backService);
		} catch (SecurityException e) {
			e.printStackTrace();
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Shows a picker that lists the categories from store.getCatList. Tapping one closes it and
	 * hands the text and that category's numeric cat_id to store.newsms. The local list and
	 * adapter shadow the fields, so the main category list is left alone.
	 */
	public void newsms(final String text)
	{
		try {
			LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout lnr = (LinearLayout) inflater.inflate(R.layout.main_cats, null).findViewById(R.id.lnr_main_cats);
			ListView list = (ListView)lnr.findViewById(R.id.list_cat);
			
			final ArrayList<Map<String, String>> catList = store.getCatList();

			
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), catList, R.layout.cat_row1,
			        			   new String[]{ "cat_name" },new int[] { R.id.txt_cat_name });
					    		list.setAdapter(adapter);
					    		
			
			final AlertDialog.Builder msg = new AlertDialog.Builder(getActivity());		
			final AlertDialog picker = msg.setView(lnr).setInverseBackgroundForced(true).setTitle("انتخاب موضوع :").create();
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	            public void onItemClick(AdapterView<?> parent, final View view,
	               int pos, long id)
	            {
	                picker.dismiss();
	                store = new fn(getActivity());
	                store.newsms(text,Integer.valueOf(catList.get(pos).get("cat_id")),1);
	            }
	        });
	
			picker.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Boolean rules=false;
	
	/**
	 * Only logs before the framework teardown. The menu handlers also call it directly after
	 * finishing the activity.
	 */
	public void onDestroy() {
		Log.e("Position","onDestroy");
		super.onDestroy();
	}
	
	/**
	 * Clearing this means that a Resume after a pause never reloads the rows from store; it only
	 * refreshes the counts.
	 */
	public void onPause() {
		Log.e("Position","onPause");
		onCreateRun = false;
        super.onPause();
    }

	/**
	 * In a pager this fires when the tab is shown or hidden. isVisible() is false until the view
	 * is attached, so calls made before creation do nothing. When the tab is shown it sets the
	 * activity title and runs Resume, so Resume can run both from here and from onResume.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    if (isVisible())
	    {
	        if (isVisibleToUser)
	        {
	        	Log.e("Position","start");
	            getSherlockActivity().setTitle("پیامک ها");
	            Resume();
	        }
	        else
	        {
	        	Log.e("Position","end");
	        }
	    }
	}
	
}
