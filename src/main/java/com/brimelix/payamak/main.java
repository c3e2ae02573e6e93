/*
 * Runs the category list screen: it loads categories from the local database through fn, then asks
 * conn for server totals and new-message counts and merges them into the rows of a SimpleAdapter.
 * Most network and database steps run on a plain Thread that stores its result in a field and then
 * signals a Handler made on the UI thread, which reads that field and updates views, so the field
 * must be written before sendEmptyMessage. The options menu dispatches on numeric shortcuts to
 * sending, feedback, backup and restore, statistics, chosen-category downloads through
 * UpdateAllCatsTask and other screens. onResume starts the background service or, when it is
 * already running, broadcasts start_check to it.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class main extends SherlockActivity
{
	MenuItem actionMenuItem;
	// Button
	ImageButton btnLogin;
	/**
	 * listClick and listPosClick together block a repeat open of the same row: a tap is ignored
	 * only when listClick is set and the row equals listPosClick. onResume resets listPosClick to
	 * -1, so the same row opens again after returning.
	 */
	Boolean listClick = false;
	Integer listPosClick = -1;
	// DB Helper
	fn fn = null;
	// Alert Dialog
	Dialog msg;
	EditText text;
	EditText userUser;
	EditText userPass;
	String u_name = null;
	String u_id = null;
	String u_user = null;
	String u_email = null;
	String email = null;
	String user = null;
	String name = null;
	String aucode = null;
	String userEmail = null;
	HashMap<String, String> loginMap;
	Boolean logedIn = false;
	Boolean bCheck = false;
	Boolean backbtn = false;
	/**
	 * Set by the back key and by cancelling the download progress dialog. UpdateAllCatsTask polls
	 * it to stop, and onResume and the updateAll handler clear it.
	 */
	Boolean backPressed = false;
	/**
	 * The first back press shows a toast and increments this. Any press after that stops the
	 * service and finishes the screen.
	 */
	Integer backPressedCount = 0;
	/**
	 * Marks the first onResume after onCreate, which builds the adapter from the database. Later
	 * resumes only refresh counts.
	 */
	Boolean onCreateRun = false;
	Boolean firstReg = false;
	Boolean rules = false;
	// Intent
	Intent backService;
	// Ui
	SimpleAdapter adapter = null;
	// Connection
	conn cnn = null;
	// counter
	Integer count = 0;
	/**
	 * Messages stored so far in the current download run. UpdateAllCatsTask keeps looping while
	 * this is at most count.
	 */
	Integer getCount = 0;
	Integer c_id = 1;
	/**
	 * Position in catUpdateList and connUpdateList of the category being downloaded.
	 */
	Integer c_i = 0;
	Boolean checkSms = false;
	boolean isLight = true;
	// Update
	int backupcode = 0;
	Boolean endUpdate = false;
	/**
	 * True while UpdateAllCatsTask runs. onResume skips catsUpdate while it is set, and the task
	 * calls catsUpdate itself when it ends.
	 */
	Boolean updateAll = false;
	Integer NotifyCount = 0;
	private String urlJsonObj = "http://api.androidhive.info/volley/person_object.json";
	private String urlJsonArry = "http://api.androidhive.info/volley/person_array.json";
	private static String TAG = main.class.getSimpleName();
	private Button btnMakeObjectRequest, btnMakeArrayRequest;
	private ProgressDialog pDialog;
	private ProgressDialog progressDialog;
	private TextView txtResponse;
	private String jsonResponse;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	/**
	 * Recreated by showCatUpdate before each download and shared with UpdateAllCatsTask, which
	 * shows, advances and dismisses it.
	 */
	ProgressDialog mProgressDialog;
	List<Item> items;
	/**
	 * connUpdateList holds server new-message counts aligned by position with the id list sent to
	 * getCatsNewSmsCount: catUpdateList for a chosen download, or catUpdateList1 (ids 1..n) for
	 * the display refresh. fnUpdateList holds the matching newest local message ids.
	 */
	ArrayList<Integer> connUpdateList, catUpdateList, catUpdateList1, fnUpdateList;
	/**
	 * Server totals per category, indexed by category id minus one.
	 */
	ArrayList<HashMap<String, String>> catCountList;
	/**
	 * The rows currently bound to the list view. catsUpdate and getCatCountUpdate edit them in
	 * place.
	 */
	ArrayList<HashMap<String, String>> catCountList1;
	ArrayList<HashMap<String, String>> catCountList2;
	// List view
	ListView list;
	ArrayList<String> filterList;
	protected HashMap<String, String> counterMap;
	ProgressBar pb;
	// ---Reporter
	ExceptionReporter reporter;
	private static final int MENU_PREFERENCES = 1;
	private static final int MENU_LOGOUT = 2;
	/**
	 * 1000 * 5 = 5000 ms, the first delay and the repeat interval used by setRecurringAlarm.
	 */
	private static final long REPEAT_TIME = 1000 * 5;
	private TextView notify_count;
	/**
	 * The page of messages UpdateAllCatsTask fetched most recently.
	 */
	ArrayList<HashMap<String, String>> myList;
	private SharedPreferences myPrefs;
	private HashMap<String, String> sendFeedMap;
	private View content;
	private Dialog aboutDialog;

	/**
	 * Binds Item fields to cat_row views. getView reads the list passed to the three-argument
	 * constructor, inflates cat_row only when no recycled view is given, and fills each of the
	 * four text views that exist in the layout.
	 */
	public class ListAdapter extends ArrayAdapter<Item>
	{
		private List<Item> items;

		public ListAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
		}

		public ListAdapter(Context context, int resource, List<Item> items)
		{
			super(context, resource, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				LayoutInflater vi;
				vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.cat_row, null);
			}
			Item p = items.get(position);
			if (p != null)
			{
				TextView name = (TextView) v.findViewById(R.id.txt_cat_name);
				TextView newCount = (TextView) v.findViewById(R.id.txt_cat_sms_new_count);
				TextView getCount = (TextView) v.findViewById(R.id.txt_cat_sms_get_count);
				TextView allCount = (TextView) v.findViewById(R.id.txt_cat_sms_count);
				if (name != null)
				{
					name.setText(p.getCatName());
				}
				if (newCount != null)
				{
					newCount.setText(p.getCatNewCount());
				}
				if (getCount != null)
				{
					getCount.setText(p.getCatGetCount());
				}
				if (allCount != null)
				{
					allCount.setText(p.getCatAllCount());
				}
			}
			return v;
		}
	}

	/**
	 * Holder for the four display strings of one category row.
	 */
	public class Item
	{
		private String catName;
		private String catNewCount;
		private String catGetCount;
		private String catAllCount;

		public Item(String name, String newCount, String getCount, String allCount)
		{
			catName = name;
			catNewCount = newCount;
			catGetCount = getCount;
			catAllCount = allCount;
		}

		public String getCatName()
		{
			return catName;
		}

		public String getCatNewCount()
		{
			return catNewCount;
		}

		public String getCatGetCount()
		{
			return catGetCount;
		}

		public String getCatAllCount()
		{
			return catAllCount;
		}
	}

	/**
	 * Builds a multi-choice dialog of categories 1..getLastCatId(), all checked at first. On
	 * confirm it turns checked positions into ids (position i becomes id i+1), sets up the
	 * progress dialog and calls updateAll().
	 */
	protected void showCatUpdate()
	{
		try
		{
			// A new list for each dialog, so ids from an earlier run are not carried into this
			// one. The confirm handler appends to it.
			catUpdateList = new ArrayList<Integer>();
			catUpdateList.clear();
			final Integer c = fn.getLastCatId();
			final CharSequence[] items = new CharSequence[c];
			boolean[] states = new boolean[c];
			for (int i = 0; i < c; i++)
			{
				items[i] = fn.getCatName(i + 1);
				states[i] = true;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("بخش های مورد نظر خود را انتخاب کنید:");
			// This listener is empty because the ListView tracks checks itself; the confirm
			// handler reads them through getCheckedItemPositions.
			builder.setMultiChoiceItems(items, states, new DialogInterface.OnMultiChoiceClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int item, boolean state)
				{
				}
			});

			builder.setPositiveButton("بروزرسانی", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					SparseBooleanArray checked = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
					// With 3 categories and positions 0 and 2 checked, catUpdateList becomes [1,
					// 3]. With none checked, a toast is shown instead.
					for (int i = 0; i < c; i++)
						if (checked.get(i)) catUpdateList.add(i + 1);
					if (catUpdateList.size() > 0)
					{
						fn.showLoading("");
						// The progress dialog must exist before updateAll(), which attaches its
						// cancel listener to it.
						mProgressDialog = new ProgressDialog(main.this);
						mProgressDialog.setMessage("در حال دریافت...");
						mProgressDialog.setIndeterminate(false);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.setCancelable(true);
						mProgressDialog.setCanceledOnTouchOutside(false);
						updateAll();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "هیچ بخشی انتخاب نشده است", Toast.LENGTH_SHORT).show();
					}
				}
			});

			builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();

		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Flattens each row into keys suffixed by its index (cat_id0, cat_name0, and so on) plus a
	 * count entry. getCatPref1 reads back exactly this layout.
	 */
	private void addCatPref1(ArrayList<HashMap<String, String>> list)
	{
		try
		{
			SharedPreferences myPrefs = getSharedPreferences("cats", MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			for (int i = 0; i < list.size(); i++)
			{
				prefsEditor.putString("cat_id" + i, list.get(i).get("cat_id"));
				prefsEditor.putString("cat_name" + i, list.get(i).get("cat_name"));
				prefsEditor.putString("cat_count" + i, list.get(i).get("cat_count"));
				prefsEditor.putString("cat_get_count" + i, list.get(i).get("cat_get_count"));
				prefsEditor.putString("cat_loc" + i, list.get(i).get("cat_loc"));
			}
			prefsEditor.putInt("count", list.size());
			prefsEditor.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds rows for indices 0..count-1 from preferences "cats". A missing key gives a null
	 * value, cat_new_count is reset to "0", and on any exception the rows built so far are
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, String>> getCatPref1()
	{
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try
		{
			SharedPreferences myPrefs = getSharedPreferences("cats", MODE_PRIVATE);
			Map<String, ?> map = myPrefs.getAll();
			int count = myPrefs.getInt("count", 0);
			for (int i = 0; i < count; i++)
			{
				HashMap<String, String> m = new HashMap<String, String>();
				m.put("cat_id", (String) map.get("cat_id" + i));
				m.put("cat_name", (String) map.get("cat_name" + i));
				m.put("cat_count", (String) map.get("cat_count" + i));
				m.put("cat_get_count", (String) map.get("cat_get_count" + i));
				m.put("cat_new_count", String.valueOf(0));
				m.put("cat_loc", (String) map.get("cat_loc" + i));
				list.add(m);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Shows a non-cancelable dialog, runs database.backup() on a worker thread, and then the
	 * handler dismisses the dialog and picks a toast from backupcode. An IOException posts its own
	 * toast from the thread through showToast and leaves backupcode unchanged.
	 */
	protected void backup()
	{
		try
		{
			final database	mydb = new database(getApplicationContext());
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("در حال پشتیبان گیری...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
			// Created here on the UI thread, so handleMessage runs there and may touch the dialog
			// and toasts.
			Handler handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					progressDialog.dismiss();
					switch (backupcode)
					{
					case 1:
						Toast.makeText(getApplicationContext(), "نسخه پشتیبان با موفقیت بر روی کارت حافظه ذخیره شد", Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(getApplicationContext(), "اطلاعاتی برای پشتیبان گیری وجود ندارد", Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(getApplicationContext(), "خطا در ذخیره اطلاعات", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			};
			Thread checkUpdate = new Thread()
			{
				public void run()
				{
					try
					{
						backupcode = mydb.backup();
					}
					catch (IOException e)
					{
						showToast("اشکال در پشتیبان گیری اطلاعات", Toast.LENGTH_SHORT);
						bCheck = false;
						e.printStackTrace();
					}
					// Sent after success and after an IOException alike, so the dialog is
					// dismissed in both cases.
					handler.sendEmptyMessage(0);
				}
			};
			checkUpdate.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same thread-and-handler pattern as backup, with bCheck carrying whether
	 * database.restore() reported success.
	 */
	protected void restore()
	{
		try
		{
			final database mydb = new database(getApplicationContext());
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("در حال بازگردانی...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
			Handler handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					progressDialog.dismiss();
					if (bCheck)
					{
						Toast.makeText(getApplicationContext(), "کلیه اطلاعات با موفقیت بازگردانی شد", Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
						// After a successful restore the list counts are reloaded and lastReportId
						// is removed from preferences "p".
						catsUpdate();
						SharedPreferences myPrefs = getSharedPreferences("p", MODE_PRIVATE);
						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						prefsEditor.remove("lastReportId");
						prefsEditor.commit();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "اشکال در بازگردانی اطلاعات", Toast.LENGTH_SHORT).show();
					}
				}
			};
			Thread checkUpdate = new Thread()
			{
				public void run()
				{
					try
					{
						if (mydb.restore())
							bCheck = true;
						else
							bCheck = false;
					}
					catch (IOException e)
					{
						showToast("اشکال در بازگردانی اطلاعات", Toast.LENGTH_SHORT);
						bCheck = false;
						e.printStackTrace();
					}
					handler.sendEmptyMessage(0);
				}
			};
			checkUpdate.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fetches server statistics into counterMap on a worker thread and shows them in a dialog. An
	 * empty map gives an error toast. The thread starts only when conn reports the device online.
	 */
	protected void showCounter()
	{
		try
		{
			fn.showLoading("");
			Handler handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					fn.cancelLoading();
					if (counterMap.size() > 0)
					{
						String msg1 = "کل پیامک ها : " + counterMap.get("sms") + "\nتعداد کاربران : " + counterMap.get("users") + "\nتعداد پسندها : " + counterMap.get("rates") + "\nکاربران قفل شده : " + counterMap.get("locked") + "\nکاربران آنلاین : " + counterMap.get("online");
						new AlertDialog.Builder(main.this).setTitle("آمار کلی").setMessage(msg1).setPositiveButton("بستن", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						}).show();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_LONG).show();
					}

				}
			};
			Thread checkUpdate = new Thread()
			{
				public void run()
				{
					// counterMap must be set before the message is sent, because the handler reads
					// it.
					counterMap = cnn.getCounter();
					handler.sendEmptyMessage(0);
				}
			};
			if (cnn.isOnline()) checkUpdate.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Resets the per-run counters, then on a worker thread gathers the newest local id of each
	 * chosen category and asks conn for their new-message counts. The handler sums those counts
	 * into count and starts UpdateAllCatsTask only when the sum is nonzero. For example, counts
	 * [5, 0, 12] give count 17. The task then fetches until getCount passes 17 or the categories
	 * run out, skipping the middle one.
	 */
	protected void updateAll()
	{
		try
		{
			// Counters go back to zero before any network call, so a new run never starts with
			// totals left over from the previous one.
			updateAll = false;
			getCount = 0;
			c_id = 1;
			c_i = 0;
			count = 0;
			myList = new ArrayList<HashMap<String, String>>();
			connUpdateList = new ArrayList<Integer>();
			fnUpdateList = new ArrayList<Integer>();
			myList.clear();
			connUpdateList.clear();
			fnUpdateList.clear();
			// Cancelling the dialog only raises backPressed; the running task notices the flag and
			// ends itself.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					backPressed = true;
				}
			});
			Handler handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					try
					{
						for (int i = 0; i < connUpdateList.size(); i++)
						{
							count += connUpdateList.get(i);
						}
						// No new messages anywhere: the loading indicator is removed and a toast
						// is shown, and no task is started.
						if (count == 0)
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									fn.cancelLoading();
									Toast.makeText(getApplicationContext(), "پیامک جدیدی وجود ندارد", Toast.LENGTH_LONG).show();
								}
							});
						}
						else
						{
							fn.cancelLoading();
							// Cleared just before starting, because a stale back press would make
							// the task skip its loop at once.
							backPressed = false;
							new UpdateAllCatsTask(main.this).execute((String) null);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			Thread checkUpdate = new Thread()
			{
				public void run()
				{
					try
					{
						for (int j = 0; j < catUpdateList.size(); j++)
						{
							fnUpdateList.add(fn.getLastSmsId(catUpdateList.get(j)));
						}
						// Replaces connUpdateList entirely. Its positions match catUpdateList,
						// which UpdateAllCatsTask relies on when indexing both with c_i.
						connUpdateList = cnn.getCatsNewSmsCount(fnUpdateList, catUpdateList);
						handler.sendEmptyMessage(0);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			checkUpdate.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds items whose numeric shortcuts, not their titles, drive onOptionsItemSelected. The login
	 * or profile item gets a custom action view with a count badge, and notify_count is captured
	 * here for UpdateNotifyCount.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add("ارسال پیامک").setNumericShortcut('3').setIcon(R.drawable.img_new_sms_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (checkUserLogin()) menu.add("اطلاعات کاربری").setNumericShortcut('2').setIcon(R.drawable.img_logedin_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			menu.add("ورود").setNumericShortcut('2').setIcon(R.drawable.img_login_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Index 1 is the login or profile item because the send item was added first.
		final MenuItem menuitem = menu.getItem(1);
		RelativeLayout btn_top = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.custom_menu, null).findViewById(R.id.custom_btn_1);
		ImageView menu_imgview1 = (ImageView) btn_top.findViewById(R.id.custom_menu_img1);
		menu_imgview1.setImageResource(checkUserLogin() ? R.drawable.img_logedin_dark : R.drawable.img_login_dark);
		notify_count = (TextView) btn_top.findViewById(R.id.custom_menu_count1);
		// The badge stays hidden until UpdateNotifyCount gets a positive count.
		notify_count.setVisibility(TextView.INVISIBLE);
		// Mirrors shortcut '2' in onOptionsItemSelected, because a custom action view receives its
		// own clicks instead of going through the menu callback.
		btn_top.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!checkUserLogin())
				{
					StopService();
					finish();
					onDestroy();
					Intent i = new Intent(getApplicationContext(), login.class);
					startActivity(i);
				}
				else
				{
					finish();
					onDestroy();
					Intent i = new Intent(getApplicationContext(), Profile.class);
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
		// The management entries appear only for the listed splash.user_type values.
		if (splash.user_type == 3 || splash.user_type == 23 || splash.user_type == 4 || splash.user_type == 5) subMenu.add("مدیریت پیامک ها").setNumericShortcut('D');
		if (splash.user_type == 6 || splash.user_type == 4 || splash.user_type == 5) subMenu.add("مدیریت نمایه ها").setNumericShortcut('E');
		if (splash.user_type == 4 || splash.user_type == 5) subMenu.add("مدیریت پیامک").setNumericShortcut('F');
		// subMenu.getItem() is the submenu's own entry in the parent menu; it is given the
		// overflow icon and always shown in the bar.
		MenuItem subMenu1Item = subMenu.getItem();
		subMenu1Item.setIcon(R.drawable.img_more_options);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add("خروج").setNumericShortcut('4').setIcon(isLight ? R.drawable.img_exit : R.drawable.img_exit_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("ارتباط با ما").setNumericShortcut('5').setIcon(isLight ? R.drawable.img_feed : R.drawable.img_feed_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("درباره برنامه").setNumericShortcut('6').setIcon(isLight ? R.drawable.img_about : R.drawable.img_about_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("بروزرسانی بخش ها").setNumericShortcut('7').setIcon(isLight ? R.drawable.img_update_sms : R.drawable.img_update_sms_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("گفتگوی آنلاین").setNumericShortcut('8').setIcon(isLight ? R.drawable.img_chat : R.drawable.img_chat_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("قوانین استفاده").setNumericShortcut('C').setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	/**
	 * Dispatches on getNumericShortcut(). Digits and letters both serve as keys, and 'a' and 'b'
	 * are distinct from 'A' and 'B'. The home button opens the about dialog before the switch
	 * runs.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		try
		{
			if (item.getItemId() == android.R.id.home)
			{
				showAbout();
			}
			actionMenuItem = item;
			switch (actionMenuItem.getNumericShortcut())
			{
			// A logged-out user has the service stopped and is sent to login. A logged-in user
			// goes to Profile with CLEAR_TOP. This screen finishes in both cases.
			case '2':
				if (!checkUserLogin())
				{
					StopService();
					finish();
					onDestroy();
					Intent i = new Intent(getApplicationContext(), login.class);
					startActivity(i);
				}
				else
				{
					finish();
					onDestroy();
					Intent i = new Intent(getApplicationContext(), Profile.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}

				break;
			case '3':
				// Sending needs a connection and a login. Without a login, showMsg1 offers to go
				// to the login screen.
				if (cnn.isOnline())
				{
					if (!checkUserLogin()) showMsg1("برای ارسال پیامک باید وارد سیستم شوید.آیا می خواهید وارد شوید؟ ");
					else
						newsms("");
				}
				else
					Toast.makeText(getApplicationContext(), "برای ارسال پیامک باید به اینترنت متصل شوید", Toast.LENGTH_LONG).show();
				break;
			case '4':
				StopService();
				onDestroy();
				this.finish();
				break;
			case '5':
				if (cnn.isOnline())
				{
					if (!checkUserLogin()) showMsg1("برای ارتباط با ما باید وارد سیستم شوید.آیا می خواهید وارد شوید؟ ");
					else
					{
						// These labels must match the Items array in feed, which looks up the
						// title by the same index.
						final CharSequence[] Items =
						{ "ارسال نظر", "بخش گفتگوی آنلاین", "بخش پیامک ها", "مدیریت", "پشتیبانی" };
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("انتخاب بخش مورد نظر");
						builder.setItems(Items, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int item)
							{
								feed(item);
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				else
					Toast.makeText(getApplicationContext(), "برای ارسال نظر باید به اینترنت متصل شوید", Toast.LENGTH_LONG).show();
				break;
			case '6':
				showAbout();
				break;
			// Online check comes first because showCatUpdate leads straight into network requests.
			case '7':
				if (cnn.isOnline()) showCatUpdate();
				else
					Toast.makeText(getApplicationContext(), "برای بروزرسانی باید به اینترنت متصل شوید", Toast.LENGTH_SHORT).show();
				break;
			case '8':
				if (cnn.isOnline())
				{
					Intent intent1 = new Intent(this, chat.class);
					startActivity(intent1);
				}
				else
					Toast.makeText(getApplicationContext(), "برای ورود به گفتگوی آنلاین باید به اینترنت متصل شوید", Toast.LENGTH_SHORT).show();
				break;
			case '9':
				if (cnn.isOnline()) showCounter();
				else
					Toast.makeText(getApplicationContext(), "برای مشاهده آمار باید به اینترنت متصل شوید", Toast.LENGTH_SHORT).show();
				break;
			case 'A':
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setCancelable(false);
				alert.setTitle("پیامک");
				alert.setMessage("آیا می خواهید از کلیه اطلاعات نسخه پشتیبانی تهیه کنید؟");
				alert.setPositiveButton("بله", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						backup();
					}
				});
				alert.setNegativeButton("خیر", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
				AlertDialog msgbox = alert.create();
				msgbox.show();
				break;
			case 'B':
				alert = new AlertDialog.Builder(this);
				alert.setCancelable(false);
				alert.setTitle("پیامک");
				alert.setMessage("آیا می خواهید کلیه اطلاعات را بازگردانی کنید؟");
				alert.setPositiveButton("بله", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						restore();
					}
				});
				alert.setNegativeButton("خیر", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
				msgbox = alert.create();
				msgbox.show();
				break;
			case 'C':
				// rules is only set here; the dialog itself carries no state.
				rules = true;
				showRulesMsg();
				break;
			case 'D':
				Intent intent1 = new Intent(this, SmsAdmin.class);
				startActivity(intent1);
				break;
			case 'E':
				Intent i = new Intent(getApplicationContext(), AdminUserImg.class);
				startActivity(i);
				break;
			case 'F':
				i = new Intent(getApplicationContext(), Admin.class);
				startActivity(i);
				break;
			case 'a':
				i = new Intent(this, SearchUsers.class);
				startActivity(i);
				break;
			case 'b':
				i = new Intent(this, UserSettings.class);
				startActivity(i);
			default:
				break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(actionMenuItem);
	}

	/**
	 * Inflates the about layout into a custom-styled dialog. The email line opens a chooser for
	 * sending mail, and the site line opens a browser chooser.
	 */
	private void showAbout()
	{
		try
		{
			LayoutInflater inflate = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflate.inflate(R.layout.about, null);
			 ImageButton btn = (ImageButton)view.findViewById(R.id.donate_close);
			 TextView email = (TextView) view.findViewById(R.id.txt_email);
			 email.setText(Html.fromHtml("<a href=''>support@smsapp.example</a>"));
			 email.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		             Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		             emailIntent.setType("text/plain");
		             emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@smsapp.example"});
		             emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		             emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		             startActivity(Intent.createChooser(emailIntent, "برنامه ایمیل خود را انتخاب کنید")); }
		            });
			 TextView site = (TextView) view.findViewById(R.id.txt_site);
			 site.setText(Html.fromHtml("<a href='http://www.smsapp.example'>www.smsapp.example</a>"));
			 site.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            final String url = "http://www.smsapp.example";
		            final Intent i = new Intent(Intent.ACTION_VIEW);
		            i.setData(Uri.parse(url));
					startActivity(Intent.createChooser(i, "برنامه مرورگر خود را انتخاب کنید"));
		            }
		        });
			 aboutDialog = new Dialog(this, R.style.ThemeDialogCustom);
			 aboutDialog.setContentView(view);
			 aboutDialog.show();
			// The close listener is attached after show(). That is fine because aboutDialog is
			// already assigned and the listener reads it only when clicked.
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					aboutDialog.dismiss();
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Starts the background service each time the alarm broadcast arrives.
	 */
	public class MyStartServiceReceiver extends BroadcastReceiver
	{
		@Override 
		public void onReceive(Context context, Intent intent)
		{
			Intent dailyUpdater = new Intent(context, service.class);
			context.startService(dailyUpdater);
		}
	}

	/**
	 * Schedules a wake-up broadcast to MyStartServiceReceiver every REPEAT_TIME (5000 ms), with
	 * the first one 5000 ms from now.
	 */
	private void setRecurringAlarm(Context context)
	{
		Intent downloader = new Intent(context, MyStartServiceReceiver.class);
		downloader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, downloader, Intent.FLAG_ACTIVITY_NEW_TASK);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REPEAT_TIME, REPEAT_TIME, pendingIntent);
	}

	/**
	 * Sets the theme before any content is inflated, creates conn and fn, opens the category
	 * picker when started with a "share" extra, and installs the row click handler. The list
	 * itself is filled in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		overridePendingTransition(R.anim.fadeout, R.anim.fadein);

		myPrefs = getSharedPreferences("p", MODE_PRIVATE);
		content = LayoutInflater.from(this).inflate(R.layout.main, null);
		content.setBackgroundColor(Color.parseColor("#292929"));
		setContentView(content);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		onCreateRun = true;
		cnn = new conn(this);
		fn = new fn(this);
		loginMap = new HashMap<String, String>();
		pb = (ProgressBar) findViewById(R.id.main_pb);
		try
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				if (extras.containsKey("share"))
				{
					newsms(extras.getString("share"));
				}
			}
			reporter = ExceptionReporter.register(this);
			list = (ListView) findViewById(R.id.list_cat);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
				{
					try
					{
						// After row 2 is tapped, another tap on row 2 is ignored until onResume
						// resets listPosClick, but a tap on row 4 still opens its list.
						if (!listClick || listPosClick != pos)
						{
							if (pos >= 0)
							{
								Intent i = new Intent(getApplicationContext(), smsList.class);
								try
								{
									// The id comes from the row's cat_id. If that is not a number,
									// the 1-based row position is used instead.
									i.putExtra("c_id", Integer.valueOf(catCountList1.get(pos).get("cat_id")));
								}
								catch (NumberFormatException e)
								{
									e.printStackTrace();
									i.putExtra("c_id", pos + 1);
								}
								startActivity(i);
								listClick = true;
								listPosClick = pos;
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e1)
		{
			Toast.makeText(getApplicationContext(), "خطا در سیستم لطفا دوباره برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Joins six rule strings, each prefixed by "-" and separated by newlines, into one dialog
	 * message.
	 */
	private void showRulesMsg()
	{
		String r1 = "این نرم افزار محیطی کاملا عمومی دارد و ارسال پیامک های خصوصی در آن غیر مجاز است ";
		String r2 = "ارسال پیامک هایی که در آنها هر گونه بی احترامی به اشخاص,احزاب,ارگان یا نهاد دولتی,قومیت ها(لر-ترک-عرب و...)صورت بگیرد و موارد مشابه غیر مجاز است";
		String r3 = "ارسال هرگونه پیامک غیر اخلاقی و نا متعارف حتی به صورت طنز غیر مجاز است";
		String r4 = "ارسال هرگونه پیامک تبلیغاتی,دوستیابی,نظردهی,درد دل,ابراز محبت و... غیر مجاز است";
		String r5 = "ارسال نام,شماره تلفن,آی دی,ایمیل,وب سایت و...  در پیامک ها غیر مجاز است";
		String r6 = "ارسال هر گونه پیامک بی محتوا,بی معنی,تکراری و بی ارتباط با بخش مربوطه غیر مجاز است";
		String str = "-" + r1 + "\n-" + r2 + "\n-" + r3 + "\n-" + r4 + "\n-" + r5 + "\n-" + r6;
		new AlertDialog.Builder(this).setTitle("قوانین استفاده از پیامک").setMessage(str).setPositiveButton("تایید", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).show();
	}

	/**
	 * A stored aucode in preferences "p" counts as logged in. When it is present, the stored
	 * profile fields are copied into the u_* fields and logedIn is set.
	 */
	private Boolean checkUserLogin()
	{
		Boolean b = false;
		SharedPreferences myPrefs = getSharedPreferences("p", MODE_PRIVATE);
		if (myPrefs.contains("aucode"))
		{
			u_name = myPrefs.getString("user_name", "");
			u_id = myPrefs.getString("user_id", "");
			u_user = myPrefs.getString("user_user", "");
			u_email = myPrefs.getString("user_email", "");
			b = true;
			logedIn = true;
		}
		return b;
	}

	/**
	 * Posts to the UI thread so worker threads can show toasts, as the backup and restore threads
	 * do.
	 */
	private void showToast(final String msg, final int len)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), msg, len).show();
			}
		});
	}

	/**
	 * Offers to log in. Confirm finishes this screen and opens login; cancel only dismisses.
	 */
	private void showMsg1(String s)
	{
		msg = new android.app.AlertDialog.Builder(this).setCancelable(false).setTitle("پیامک").setMessage(s).setPositiveButton("تایید", new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				finish();
				onDestroy();
				Intent i = new Intent(getApplicationContext(), login.class);
				startActivity(i);
			}
		}).setNegativeButton("انصراف", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				msg.dismiss();
			}

		}).show();
	}

	/**
	 * Builds a send dialog titled by the chosen section. Code 0 shows its label alone, and any
	 * other code prefixes the label. The server receives code + 1, so the first section is sent as
	 * 1.
	 */
	protected void feed(final Integer code)
	{
		try
		{
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout lnrMain = (LinearLayout) li.inflate(R.layout.send_sms, null).findViewById(R.id.lnr_writeSms);
			final String[] Items =
			{ "ارسال نظر", "بخش گفتگوی آنلاین", "بخش پیامک ها", "مدیریت", "پشتیبانی" };
			final EditText txt = (EditText) lnrMain.findViewById(R.id.edt_text);
			txt.setHint("پیامی بنویسید...");
			TextView cat = (TextView) lnrMain.findViewById(R.id.writeSms_txt_Cat);
			String str;
			if (code == 0) str = Items[code];
			else
				str = "ارتباط با " + Items[code];
			cat.setText(str);
			ImageButton btnclose = (ImageButton) lnrMain.findViewById(R.id.btn_close);
			btnclose.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					msg.dismiss();
				}
			});
			Button btn = (Button) lnrMain.findViewById(R.id.btnNewSms);
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						// The trimmed text must be at least 2 characters; a single character gets
						// the too-short toast.
						if (txt.getText().toString().trim().length() > 1)
						{
							fn.showLoading("در حال ارسال پیام...");
							Handler handler = new Handler()
							{
								public void handleMessage(Message msg1)
								{
									fn.cancelLoading();
									// Without a result_msg key the dialog stays open with no
									// toast. An empty result_msg gives the default thanks toast.
									if (sendFeedMap.containsKey("result_msg"))
									{
										if (!sendFeedMap.get("result_msg").trim().equals(""))
										{
											showToast(sendFeedMap.get("result_msg"), Toast.LENGTH_LONG);
										}
										else
											showToast("با تشکر ،پیام شما ارسال شد", Toast.LENGTH_LONG);
										msg.dismiss();
									}
								}
							};
							Thread checkUpdate = new Thread()
							{
								public void run()
								{
									// sendFeedMap is written before the message so the handler can
									// read the server reply.
									sendFeedMap = cnn.sendFeed(txt.getText().toString().trim(), code + 1);
									handler.sendEmptyMessage(0);
								}
							};
							checkUpdate.start();
						}
						else
							Toast.makeText(getApplicationContext(), "پیام شما کمتر از 2 کاراکتر است", Toast.LENGTH_SHORT).show();
					}
					catch (Exception e)
					{
						Toast.makeText(getApplicationContext(), "اشکال در ارسال پیام", Toast.LENGTH_SHORT).show();
					}
				}
			});
			// msg now refers to this dialog, which the close button and the send handler both
			// dismiss.
			msg = new Dialog(this, R.style.ThemeDialogCustom);
			msg.setContentView(lnrMain);
			msg.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Scans all running services for one whose class name equals that of service.
	 */
	private boolean isMyServiceRunning()
	{
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE))
			if (service.class.getName().equals(runningService.service.getClassName())) return true;
		return false;
	}

	/**
	 * Applies the saved background color, resets "inbox" to "0", and starts the service or, when
	 * it already runs, broadcasts start_check. The first resume after onCreate loads categories
	 * with fn.getCat(0) off the UI thread and builds the adapter. Later resumes call catsUpdate
	 * unless a download is running. Every resume also refreshes the badge.
	 */
	@Override
	protected void onResume()
	{
		try
		{
			content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putString("inbox", "0");
			prefsEditor.commit();
			if (!isMyServiceRunning())
			{
				backService = new Intent(this, service.class);
				startService(backService);
			}
			else
			{
				try
				{
					Intent i = new Intent("start_check");
					sendBroadcast(i);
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
		try
		{
			listPosClick = -1;
			// Cleared so that a back press made before leaving does not cancel the next download.
			backPressed = false;
			if (onCreateRun)
			{
				onCreateRun = false;
				overridePendingTransition(R.anim.fadeout, R.anim.fadein);
				try
				{
					Handler handler = new Handler()
					{
						public void handleMessage(Message msg)
						{
							pb.setVisibility(ProgressBar.GONE);
							// Maps row keys to views: cat_count is the server total, cat_get_count
							// the stored count and cat_new_count the count waiting on the server.
							adapter = new SimpleAdapter(main.this, catCountList1, R.layout.cat_row, new String[]
							{ "cat_name", "cat_count", "cat_get_count", "cat_new_count" }, new int[]
							{ R.id.txt_cat_name, R.id.txt_cat_sms_count, R.id.txt_cat_sms_get_count, R.id.txt_cat_sms_new_count });
							list.setAdapter(adapter);
							// Chained here so count refreshes start only after catCountList1
							// exists.
							catsUpdate();
						}
					};
					Thread checkUpdate = new Thread()
					{
						public void run()
						{
							catCountList1 = fn.getCat(0);
							handler.sendEmptyMessage(0);
						}
					};
					checkUpdate.start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (!updateAll) catsUpdate();
			UpdateNotifyCount();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onResume();
	}

	/**
	 * Hides the badge first, then shows the server's count when it is positive. The try around the
	 * first hide catches the case where the menu has not yet set notify_count.
	 */
	private void UpdateNotifyCount()
	{
		this.NotifyCount = 0;
		try
		{
			notify_count.setVisibility(TextView.INVISIBLE);
		}
		catch (Exception e)
		{

		}
		try
		{
			Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					try
					{
						if (NotifyCount > 0)
						{
							notify_count.setVisibility(TextView.VISIBLE);
							notify_count.setText(NotifyCount.toString());
						}
						else
							notify_count.setVisibility(TextView.INVISIBLE);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			Thread checkUpdate = new Thread()
			{
				public void run()
				{
					NotifyCount = cnn.getNotifyCount();
					handler.sendEmptyMessage(0);
				}
			};
			if (cnn.isOnline()) checkUpdate.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies local stored counts (cat_get_count) into catCountList1 by position and zeroes
	 * cat_new_count, then rebinds the list on the UI thread and chains getCatCountUpdate for
	 * server figures. catCountList1 must already be loaded, as onResume does on the first resume.
	 */
	final void catsUpdate()
	{
		try
		{
			Handler handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					pb.setVisibility(ProgressBar.GONE);
					list.setAdapter(adapter);
					getCatCountUpdate();
				}
			};
			Thread checkUpdate = new Thread()
			{
				public void run()
				{
					ArrayList<HashMap<String, String>> cats = new ArrayList<HashMap<String, String>>();
					try
					{
						// On an SQLiteException cats stays empty, so the loop below changes no
						// rows.
						cats = fn.getCatSmsCount(0);
					}
					catch (SQLiteException e)
					{
						e.printStackTrace();
					}
					// With 5 categories in cats but only 4 rows, rows 0..3 are updated and the
					// failure at index 4 ends the loop.
					int count = cats.size();
					for (int i = 0; i < count; i++)
					{
						try
						{
							catCountList1.get(i).put("cat_get_count", cats.get(i).get("cat_get_count"));
							catCountList1.get(i).put("cat_new_count", "0");
						}
						catch (Exception e)
						{
							e.printStackTrace();
							break;
						}
					}
					// The adapter is built here and handed over through the field. The handler
					// binds it on the UI thread.
					adapter = new SimpleAdapter(main.this, catCountList1, R.layout.cat_row, new String[]
					{ "cat_name", "cat_count", "cat_get_count", "cat_new_count" }, new int[]
					{ R.id.txt_cat_name, R.id.txt_cat_sms_count, R.id.txt_cat_sms_get_count, R.id.txt_cat_sms_new_count });
					handler.sendEmptyMessage(0);
				}
			};
			checkUpdate.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * On a worker thread it fetches server totals into catCountList, builds ids 1..n with their
	 * newest local ids, and asks for new counts. Only when one count comes back per category does
	 * the handler merge them into the rows and save the totals with fn.updateCatCount.
	 */
	private void getCatCountUpdate()
	{
		try
		{
			connUpdateList = new ArrayList<Integer>();
			catUpdateList1 = new ArrayList<Integer>();
			fnUpdateList = new ArrayList<Integer>();
			connUpdateList.clear();
			fnUpdateList.clear();
			catUpdateList1.clear();
			Handler handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					try
					{
						ArrayList<HashMap<String, String>> cats = new ArrayList<HashMap<String, String>>();
						cats = catCountList1;
						ArrayList<Integer> mylist = fn.getCatIdByLoc();
						// Rows are merged only when more than one is shown; updateCatCount runs
						// either way unless an exception occurs.
						if (cats.size() > 1)
						{
							for (int i = 0; i < mylist.size(); i++)
							{
								// Each row i displays the category id at mylist.get(i), and the
								// server counts are indexed by id - 1. For example, if row 0 shows
								// category 3, its new count is connUpdateList.get(2), and its
								// cat_count is catCountList.get(2).
								cats.get(i).put("cat_new_count", String.valueOf(connUpdateList.get(mylist.get(i) - 1)));
								cats.get(i).put("cat_count", catCountList.get(mylist.get(i) - 1).get("cat_count"));
							}
							catCountList1 = cats;
							adapter = new SimpleAdapter(main.this, catCountList1, R.layout.cat_row, new String[]
							{ "cat_name", "cat_count", "cat_get_count", "cat_new_count" }, new int[]
							{ R.id.txt_cat_name, R.id.txt_cat_sms_count, R.id.txt_cat_sms_get_count, R.id.txt_cat_sms_new_count });
							list.setAdapter(adapter);
						}
						// Saves the server totals locally whether or not the rows were merged.
						fn.updateCatCount(catCountList);
					}
					catch (IndexOutOfBoundsException e)
					{
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			Thread checkUpdate = new Thread()
			{
				public void run()
				{
					try
					{
						catCountList = cnn.getSmsCatCount();
						Integer catCount = catCountList.size();
						for (int i = 1; i <= catCount; i++)
							fnUpdateList.add(fn.getLastSmsId(i));
						for (int j = 1; j <= catCount; j++)
							catUpdateList1.add(j);
						connUpdateList = cnn.getCatsNewSmsCount(fnUpdateList, catUpdateList1);
						// On a length mismatch the handler is not signalled, so the rows keep
						// their local figures.
						if (connUpdateList.size() == catCount) handler.sendEmptyMessage(0);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			if (cnn.isOnline()) checkUpdate.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Setting backPressed here also stops a running UpdateAllCatsTask. Exiting takes two presses.
	 */
	@Override
	public void onBackPressed()
	{
		backPressed = true;
		if (backPressedCount > 0)
		{
			StopService();
			finish();
			onDestroy();
		}
		else
		{
			Toast.makeText(getApplicationContext(), "برای خروج دوباره کلید بازگشت را فشار دهید", Toast.LENGTH_SHORT).show();
			backPressedCount += 1;
		}
	}

	/**
	 * Clears all notifications and stops the background service, each in its own try so that a
	 * failure in one does not skip the other.
	 */
	private void StopService()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try
		{
			notificationManager.cancelAll();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			backService = new Intent(getApplicationContext(), service.class);
			stopService(backService);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows a category picker built from fn.getCatList(). Choosing a row closes the picker and
	 * passes the text and that row's cat_id to fn.newsms.
	 */
	public void newsms(final String text)
	{
		try
		{
			LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.main_cats, null);
			LinearLayout lnr = (LinearLayout) view.findViewById(R.id.lnr_main_cats);
			ListView mainlist = (ListView) lnr.findViewById(R.id.list_cat);
			final ArrayList<Map<String, String>> catList = fn.getCatList();
			SimpleAdapter adapter = new SimpleAdapter(this, catList, R.layout.cat_row1, new String[]
			{ "cat_name" }, new int[]
			{ R.id.txt_cat_name });
			mainlist.setAdapter(adapter);
			final AlertDialog.Builder msg = new AlertDialog.Builder(this);
			final AlertDialog picker = msg.setView(lnr).setInverseBackgroundForced(true).setTitle("انتخاب موضوع :").create();
			mainlist.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
				{
					picker.dismiss();
					// A fresh fn bound to this activity replaces the field before the call.
					fn = new fn(main.this);
					fn.newsms(text, Integer.valueOf(catList.get(pos).get("cat_id")), 1);
				}
			});

			picker.show();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
