package com.brimelix.payamak;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class smsList extends SherlockActivity {

	/**
	 * Receives each page fetched by loadMoreListItems1 before it is copied into the shown list;
	 * getMoreSms uses a local variable of the same name instead.
	 */
	ArrayList<HashMap<String, String>> myList;
	/**
	 * Rows behind adapter, one map per message with keys such as sms_id, text, rate, rate_up,
	 * rate_down, u_id, u_name, date and loading. Paging reads the last row's sms_id to know where
	 * to continue, so the order of rows matters.
	 */
	ArrayList<HashMap<String, String>> mylist;
	ArrayList<HashMap<String, String>> mylist1;
	ArrayList<String> filterList;

	conn connection;
	fn functions;
	ExceptionReporter reporter;
	/**
	 * The search dialog built by showSearch; its positive button gets a new listener after show so
	 * the dialog can stay open on blank input.
	 */
	AlertDialog dialog;
	SimpleAdapter adapter1;
	/**
	 * Category picker shown by showUserSmsDialog; picking a category dismisses it.
	 */
	Dialog dlgshowUserSmsDialog;

	TextWatcher textWatcher;
	/**
	 * Panel holding the text box and the send buttons; topSms hides it.
	 */
	RelativeLayout rltSend;

	/**
	 * Loading row with a spinning image, inflated in onCreate and again by faveMenu. It is
	 * attached while a page is being fetched and removed once the list holds everything or a load
	 * fails.
	 */
	View footerView;
	SearchView mSearchView;
	Dialog msg, menuDialog, rateDialog;
	ListView list, userList;
	TextView text;
	ProgressDialog progressDialog;
	/**
	 * Image loader last created by a background thread; adsMenuItem and the banner downloads in
	 * getAds both write it, and getAds reads it only to check that a download ran.
	 */
	DownloadAndReadImage dImage;
	/**
	 * Wraps mylist and is rebuilt each time mylist is replaced, since an ArrayAdapter keeps the
	 * list object it was built with.
	 */
	SmsAdapter adapter;
	ArrayList<Integer> sms;

	/**
	 * loadingMore true lets the listSms scroll listener start one more page; it is cleared before
	 * a fetch and set again by returnRes when rows remain. addMore true marks a failed network
	 * request: showMore then shows a retry button and Loading skips the page. loadingMore1 plays
	 * the opposite role for the user list, where false allows a fetch, and end_user_sms marks that
	 * a user page came back empty.
	 */
	boolean loadingMore = false, addMore = false, loadingMore1 = false,
			end_user_sms = false;

	Timer timer;
	TimerTask timerTask;
	/**
	 * Page size passed to every getSms and getSmsRate call.
	 */
	Integer getLimit = 20;
	Boolean canAppend = true;
	Boolean flagBb = false;
	Boolean flagF = false;
	Boolean bCheck = false;
	/**
	 * Set by Loading whenever it finds the device online. Once set, offline paging in getMoreSms
	 * shows the retry footer instead of reading more local rows.
	 */
	Boolean useNet = false;
	/**
	 * Current category id, one more than its navigation position: position 0 is id 1.
	 */
	Integer c_id = 0;
	/**
	 * Figures Loading stores for the current category: total count, highest id and lowest id.
	 * connLastSms + 1 is where the first page of a category starts.
	 */
	Integer connSmsCount = 0;
	Integer connLastSms = 0;
	Integer connFirstSms = 0;
	/**
	 * Set to the last shown row's sms_id by getMoreSms before a server request for the next page.
	 */
	Integer currentid = 0;
	Boolean backbtn = false;
	/**
	 * Extra from the starting intent. When 1, the first category selection shows favourites from
	 * every category through getFaveSms(0) and resets it to 0, so later selections page normally.
	 */
	Integer fave = 0;
	String u_name = null;
	String u_id = null;
	String u_user = null;
	String u_email = null;
	boolean logedIn = false;
	Integer rate = 0;
	/**
	 * Row position of the last long press, used to pick its map from mylist.
	 */
	Integer listpos = 0;
	/**
	 * Passed as the sort argument to functions.getSms.
	 */
	Integer sortCode = 1;
	/**
	 * Index into adsList and adsIds of the banner the timer chose last; a banner click reads it to
	 * pick its ads id.
	 */
	int adsNum = 0;
	Boolean adscheck = false;
	Integer minAds = 0;
	Integer maxAds = 0;
	boolean checkSms = false;
	Bitmap adsPic = null;
	boolean isLight = false;
	/**
	 * Latest query handed to searchSms.
	 */
	String searchStr = "";

	Integer listlastposition = 0;

	// Main Menu
	MenuItem actionMenuItem;

	Integer listItemCount = 0;
	/**
	 * Whose messages are paged when nonzero; 0 means the whole category. For a row whose u_id is 0
	 * it holds that row's sms_id instead.
	 */
	Integer userId = 0;
	/**
	 * Message whose rate list was opened last; rateAdapter passes it on to UserInfo.
	 */
	Integer sms_id = 0;
	/**
	 * Entries from connection.getSmsRateList for the message whose rate list is open, read for
	 * user_name, user_id and rate_value.
	 */
	private ArrayList<HashMap<String, String>> myRateList = new ArrayList<HashMap<String, String>>();
	ArrayList<Bitmap> adsList = new ArrayList<Bitmap>();
	// the ads_id of each banner in adsList, in the same order: banners are added as they come,
	// not in the order of ads
	ArrayList<String> adsIds = new ArrayList<String>();
	/**
	 * Banner rows from connection.getAds(1), each read for ads_id; a first row with error_code
	 * hides the banner row.
	 */
	private ArrayList<HashMap<String, String>> ads = new ArrayList<HashMap<String, String>>();
	/**
	 * Answer of connection.getSmsAcceptAdmin, read for user_name and date.
	 */
	HashMap<String, String> adminAcceptMap = new HashMap<String, String>();

	/**
	 * Each keystroke and each submit run searchSms with the whole query; returning false leaves
	 * the SearchView's own handling in place.
	 */
	private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			searchSms(query);
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			searchSms(newText);
			return false;
		}
	};

	// Top smss
	private DialogInterface.OnClickListener bestSmsItemClick = new DialogInterface.OnClickListener() {
		// Maps the chosen item 0, 1 or 2 to the top 20, 50 or 100 messages; any other index does
		// nothing.
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				showTopRated(20);
			}
			if (which == 1) {
				showTopRated(50);
			}
			if (which == 2) {
				showTopRated(100);
			}
		}
	};

	// Main Menu
	private MenuItem.OnMenuItemClickListener backMenuItem = new MenuItem.OnMenuItemClickListener() {

		// Returning false lets the menu go on with its usual dispatch after going back.
		@Override
		public boolean onMenuItemClick(MenuItem item) {

			onBackPressed();

			return false;
		}
	};

	/**
	 * The stored sortCode is 1-based and the dialog's list is 0-based, so a stored 2 preselects
	 * the second choice. Confirming stores the checked position plus 1 and relaunches the activity
	 * with its own intent, so the list reloads from its first page. If nothing is checked,
	 * getCheckedItemPosition gives -1 and 0 is stored.
	 */
	private MenuItem.OnMenuItemClickListener sortMenuItem = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			SharedPreferences myPrefs = getSharedPreferences("p", MODE_PRIVATE);
			final CharSequence[] items = { "جدیدترین ها",
					"بیشترین امتیاز" };

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					smsList.this);
			LinearLayout linearLayout = new LinearLayout(smsList.this);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			alertDialog.setView(linearLayout);

			Integer sortCode = myPrefs.getInt("sortCode", 1);

			alertDialog.setSingleChoiceItems(items, sortCode - 1, null);

			alertDialog.setPositiveButton("تایید",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							int selectedPosition = ((AlertDialog) arg0)
									.getListView().getCheckedItemPosition();

							SharedPreferences myPrefs = getSharedPreferences(
									"p", MODE_PRIVATE);
							SharedPreferences.Editor prefsEditor = myPrefs
									.edit();
							prefsEditor.putInt("sortCode",
									selectedPosition + 1);
							prefsEditor.commit();

							// Relaunching with the same intent keeps the c_id, fave and user_id
							// extras for the new instance.
							startActivity(getIntent());
							finish();
						}
					});
			alertDialog.show();

			return false;
		}

	};
	private MenuItem.OnMenuItemClickListener searchMenuItem = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			showSearch();

			return false;
		}
	};

	/**
	 * Fetches one fixed banner image on a worker thread and shows it through a Handler created
	 * here on the UI thread. When offline no new loader is made, and the handler shows the image
	 * of whatever loader dImage already holds.
	 */
	private MenuItem.OnMenuItemClickListener adsMenuItem = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			final ImageView ivCurrent = (ImageView) findViewById(R.id.img_ads);
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					ivCurrent.setImageBitmap(dImage.getBitmapImage());
				}
			};
			Thread checkUpdate = new Thread() {
				@Override
				public void run() {
					if (connection.isOnline()) {
						dImage = new DownloadAndReadImage(
								"http://sms-app.example/pic/1.png", 1);
					}
					handler.sendEmptyMessage(0);
				}
			};
			checkUpdate.start();

			return false;
		}
	};

	/**
	 * Run on a new worker thread by the listSms scroll listener and by Loading.onPostExecute, so
	 * getMoreSms does its network and storage work off the UI thread.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			getMoreSms();
		}
	};

	// Make user list
	private Runnable loadMoreListItems1;

	/**
	 * Items are told apart by numeric shortcut rather than by id, and onOptionsItemSelected
	 * switches on those characters. From API 8 on, the search item carries a SearchView so queries
	 * run inline; before that it is a plain item that opens the showSearch dialog. A failure while
	 * building the SearchView is printed and the rest of the menu is still built.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Build.VERSION.SDK_INT > 7) {
			try {
				mSearchView = new SearchView(getSupportActionBar()
						.getThemedContext());
				mSearchView.setQueryHint("عبارت مورد جستجو");
				mSearchView.setOnQueryTextListener(queryTextListener);
				menu.add("جستجو")
						.setNumericShortcut('1')
						.setIcon(R.drawable.img_search_dark)
						.setActionView(mSearchView)
						.setShowAsAction(
								MenuItem.SHOW_AS_ACTION_ALWAYS
										| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			} catch (IllegalStateException ise) {

				ise.printStackTrace();

			} catch (Exception e) {

				e.printStackTrace();

			}
		} else {
			menu.add("جستجو").setNumericShortcut('1')
					.setIcon(R.drawable.img_search_dark)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS
									| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}

		menu.add("علاقه مندی ها").setNumericShortcut('2')
				.setIcon(R.drawable.img_fave_dark)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		menu.add("برترین پیامک ها")
				.setNumericShortcut('3')
				.setIcon(isLight ? R.drawable.png_top : R.drawable.png_top)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add("حذف پیامک های ذخیره شده")
				.setNumericShortcut('5')
				.setIcon(isLight ? R.drawable.png_back : R.drawable.png_back)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add("صفحه اصلی")
				.setNumericShortcut('4')
				.setIcon(isLight ? R.drawable.png_back : R.drawable.png_back)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	/**
	 * The home button closes the screen. The selected item is kept in actionMenuItem because
	 * faveMenu changes its icon when toggling. Exceptions from any action are printed and the
	 * superclass still receives the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == android.R.id.home) {
				onDestroy();
				finish();
			}

			actionMenuItem = item;
			switch (actionMenuItem.getNumericShortcut()) {

			case '1':
				// From API 8 on, the SearchView handles the search item itself, so only older
				// versions need the dialog.
				if (Build.VERSION.SDK_INT <= 7) {
					showSearch();
				}
				break;

			case '2':
				faveMenu();
				break;

			case '3':
				topSms();
				break;

			case '4':
				finish();
				break;

			case '5':
				clearAllSms();
				break;
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onOptionsItemSelected(actionMenuItem);
	}

	/**
	 * Asks for confirmation and then has functions.clearCat act on the current category; answering
	 * no just closes the dialog. Failures are printed and nothing else changes.
	 */
	private void clearAllSms() {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(false);
			alert.setTitle("پیامک");
			alert.setMessage("آیا می خواهید کلیه پیامک های ذخیره شده این بخش را حذف کنید؟");
			alert.setPositiveButton("بله",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							try {
								functions.clearCat(c_id);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			alert.setNegativeButton("خیر",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			AlertDialog msgbox = alert.create();
			msgbox.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Searches the current category for up to 50 matches: the server is asked when online and
	 * functions.searchSms otherwise, with the query trimmed in both cases. A failed offline search
	 * gives an empty result. Paging is switched off while results show, so reaching the bottom
	 * fetches nothing more.
	 */
	@SuppressLint("ShowToast")
	private void searchSms(final String str) {
		// The query now typed: a search made for an earlier keystroke does not land.
		searchStr = str;
		try {
			if (str.trim().compareTo("") != 0) {
				mylist.clear();
				loadingMore = false;
				canAppend = false;
				// Removing first keeps a single footer even when one is already attached.
				list.removeFooterView(footerView);
				list.addFooterView(footerView, null, false);
				list.setAdapter(adapter);
				// Created on the UI thread, so handleMessage can touch the list. The worker thread
				// only finds the matches; they replace mylist and adapter here, while str is still
				// the query typed.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (str.equals(searchStr)) {
							mylist = (ArrayList<HashMap<String, String>>) msg.obj;
							adapter = new SmsAdapter(smsList.this, mylist);
							list.removeFooterView(footerView);
							list.setAdapter(adapter);
						}
					}
				};

				Thread checkUpdate = new Thread() {
					@Override
					public void run() {
						ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();
						if (connection.isOnline()) {
							try {

								found = connection.getSearchSms(str.trim(),
										c_id, 50);
							} catch (Exception e) {

								e.printStackTrace();
							}
						} else {

							try {
								found = functions.searchSms(c_id, str.trim(),
										50);
							} catch (Exception e) {

							}
						}
						// The result travels inside the message, so the worker never touches
						// mylist or the adapter.
						handler.sendMessage(handler.obtainMessage(0, found));
					}
				};

				checkUpdate.start();
			}
		} catch (Exception e) {

			e.printStackTrace();
			return;

		}
		// A blank query, such as an emptied search box, clears the list; it stays empty until
		// another search or a menu action reloads it.
		if (str.trim().compareTo("") == 0) {
			try {
				mylist.clear();
				adapter = new SmsAdapter(smsList.this, mylist);
				list.setAdapter(adapter);
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Hides the send panel and lets the user pick how many top messages to show; bestSmsItemClick
	 * loads them.
	 */
	private void topSms() {

		rltSend.setVisibility(View.GONE);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		CharSequence[] items = { "20 پیامک برتر", "50 پیامک برتر",
				"100 پیامک برتر" };
		alertDialog.setItems(items, bestSmsItemClick);

		alertDialog.show();
	}

	/**
	 * Toggles the favourite list using backbtn. The first press swaps in
	 * functions.getFaveSms(c_id), stops paging, drops the footer and turns the item into a back
	 * button. The second press restores the icon, attaches a freshly inflated footer, gives mylist
	 * a new list and calls listSms; because backbtn is still true there, listSms only wraps that
	 * list in a new adapter, which Loading.onPreExecute attaches when no retry is pending.
	 */
	private void faveMenu() {
		try {
			if (!backbtn) {
				mylist.clear();
				mylist = functions.getFaveSms(c_id);
				adapter = new SmsAdapter(this, mylist);
				list = (ListView) findViewById(R.id.list_sms);
				list.setAdapter(adapter);
				actionMenuItem
						.setIcon(isLight ? R.drawable.img_back
								: R.drawable.img_back_dark);
				backbtn = true;
				list.removeFooterView(footerView);
				loadingMore = false;
			} else {
				mylist.clear();
				adapter = new SmsAdapter(this, mylist);
				list.setAdapter(adapter);
				actionMenuItem
						.setIcon(isLight ? R.drawable.img_fave
								: R.drawable.img_fave_dark);

				footerView = ((LayoutInflater) this.getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.loading_footer, null, false);
				list.addFooterView(footerView, null, false);
				list.setAdapter(adapter);

				mylist = new ArrayList<HashMap<String, String>>();

				listSms();

			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Dialog path to search, used when the menu has no SearchView. The positive button's click is
	 * replaced after show, so a blank entry shows a toast and keeps the dialog open, while a real
	 * query dismisses it and loads up to 50 matches.
	 */
	protected void showSearch() {

		try {
			final EditText input = new EditText(this);

			dialog = new AlertDialog.Builder(this)
					.setTitle("جستجوی پیامک")
					.setMessage("عبارت مورد جستجو را وارد کنید")
					.setView(input)
					.setPositiveButton("جستجو",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Replaced below by a listener that keeps
									// the dialog open; older Android versions
									// only create the button when a handler
									// is passed here.
								}
							})
					.setNegativeButton("انصراف",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();

			// Dialog buttons exist only once the dialog has been shown; BUTTON1 is the positive
			// button.
			Button theButton = dialog.getButton(DialogInterface.BUTTON1);
			class CustomListener implements View.OnClickListener {
				private final Dialog dialog;

				public CustomListener(Dialog dialog) {
					this.dialog = dialog;
				}

				@Override
				public void onClick(View v) {
					if (input.getText().toString().trim().compareTo("") != 0) {

						mylist.clear();
						loadingMore = false;
						canAppend = false;
						list.removeFooterView(footerView);
						list.addFooterView(footerView, null, false);
						list.setAdapter(adapter);
						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								list.removeFooterView(footerView);
								list.setAdapter(adapter);
							}
						};
						// The worker replaces mylist and adapter, and the handler attaches the
						// adapter again on the UI thread; a failure leaves the old, cleared list
						// on screen.
						Thread checkUpdate = new Thread() {
							@Override
							public void run() {
								if (connection.isOnline()) {
									try {
										dialog.dismiss();

										mylist = connection.getSearchSms(
												input.getText().toString()
														.trim(), c_id, 50);
										adapter = new SmsAdapter(smsList.this,
												mylist);
									} catch (Exception e) {

									}
								} else {

									try {
										dialog.dismiss();
										mylist = functions.searchSms(c_id, input
												.getText().toString().trim(),
												50);
										adapter = new SmsAdapter(smsList.this,
												mylist);
									} catch (Exception e) {

									}
								}
								handler.sendEmptyMessage(0);
							}
						};
						checkUpdate.start();
					} else {
						Toast.makeText(getApplicationContext(),
								"طول عبارت وارد شده کافی نیست", Toast.LENGTH_SHORT).show();
					}
				}
			}

			theButton.setOnClickListener(new CustomListener(dialog));

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Order matters: the theme is set before any view is inflated, the content view before
	 * findViewById, and the intent extras are read before the navigation list selects c_id - 1, so
	 * the category from the intent is the one loaded. A failure while wiring the screen is printed
	 * and a toast asks the user to restart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		SharedPreferences myPrefs = this.getSharedPreferences("p",
				MODE_PRIVATE);

		LayoutInflater li = LayoutInflater.from(smsList.this);
		View content = li.inflate(R.layout.sms_list, null);
		// The background colour comes from the back_color preference, with a dark grey default
		// when it is unset.
		content.setBackgroundColor(Color.parseColor(myPrefs.getString(
				"back_color", "#292929")));

		setContentView(content);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true); 

		reporter = ExceptionReporter.register(this);
		try {
			Bundle extras = getIntent().getExtras();
			// Without extras, fave, c_id and userId stay 0.
			if (extras != null) {
				fave = extras.getInt("fave");
				c_id = extras.getInt("c_id");
				userId = extras.getInt("user_id");
			}

			connection = new conn(this);
			functions = new fn(this);

			list = (ListView) findViewById(R.id.list_sms);
			list.setFastScrollEnabled(true);

			footerView = ((LayoutInflater) this.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.loading_footer, null, false);

			ImageView iv = (ImageView) footerView
					.findViewById(R.id.loading_more_img);
			// The footer image keeps spinning for as long as the footer is shown.
			Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate1);
			((BitmapDrawable) iv.getDrawable()).setAntiAlias(true);
			iv.startAnimation(rotate);
			rotate.reset();
			rotate.start();

			getSupportActionBar().setDisplayShowTitleEnabled(false);
			Context context = getSupportActionBar().getThemedContext();
			// Category names enter the navigation list in getCatList order, which is why position
			// + 1 is taken as the category id below.
			final ArrayAdapter<CharSequence> catList = new ArrayAdapter<CharSequence>(
					context, R.layout.sherlock_spinner_dropdown_item);
			final ArrayList<Map<String, String>> catlist = functions
					.getCatList();
			for (int i = 0; i < catlist.size(); i++) {
				catList.add(catlist.get(i).get("cat_name"));
			}

			catList.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(catList,
					new ActionBar.OnNavigationListener() {

						@Override
						public boolean onNavigationItemSelected(
								int itemPosition, long itemId) {

							try {
								// For example, position 2 gives c_id 3.
								c_id = itemPosition + 1;

								try {
									list.removeFooterView(footerView);
								} catch (Exception e) {
								}

								// Three outcomes: favourites from the intent once, the paged
								// category when no user is chosen, or the chosen user's messages
								// in the new category.
								if (fave == 1) {
									loadingMore = false;
									mylist = functions.getFaveSms(0);
									adapter = new SmsAdapter(smsList.this,
											mylist);
									list.setAdapter(adapter);

									fave = 0;
								} else if (userId == 0) {
									listSms();

								} else {

									// Loading fetches this category's counts, connLastSms among them.
									// Its onPostExecute then calls showUserSms(1) because userId is
									// not 0.
									new Loading().execute();
								}

							} catch (Exception e) {

								e.printStackTrace();

							}
							return false;
						}
					});

			getSupportActionBar().setSelectedNavigationItem(c_id - 1);

			// list of user sms
			userList = (ListView) findViewById(R.id.list_sms);
			// Looked up by the same id as list, so both fields name one ListView; the scroll
			// listener showUserSms sets through userList replaces the one listSms sets through
			// list.
			userList.setFastScrollEnabled(true);
			// main list
			list.setScrollingCacheEnabled(false);
			// A long press on a row opens the same popup as its menu button, for the map at that
			// row's position.
			list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					if (v.getId() == R.id.list_sms) {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						listpos = info.position;
						showMenu(mylist.get(listpos));
					}
				}

			});

			rltSend = (RelativeLayout) findViewById(R.id.rlt_show_sms_send);

			// Hands the typed text and the current category to functions.newsms.
			final ImageButton btn_BigEdit = (ImageButton) findViewById(R.id.btn_show_sms_big_input);
			btn_BigEdit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					functions.newsms(text.getText().toString(), c_id, 1);
				}
			});

			text = (TextView) findViewById(R.id.admin_edit_sms_text);
			final Button btn_send = (Button) findViewById(R.id.btn_send_sms);

			// The send button starts disabled. Two text watchers below both toggle it, and
			// afterTextChanged runs after the other callbacks with the final text, so after each
			// edit the button is enabled exactly when the box is not empty.
			btn_send.setEnabled(false);

			btn_send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					functions.sendSms(
							text.getText().toString().trim(), c_id, 1);

				}
			});

			text.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// enable/disable button on number of character in EditText
					if (count > 0) {
						btn_send.setEnabled(true);
					}
					if (count == 0) {
						btn_send.setEnabled(false);
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// enable/disable button on number of character in EditText
					if (count > 0) {
						btn_send.setEnabled(true);
					}
					if (count == 0) {
						btn_send.setEnabled(false);
					}

				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 0) {
						btn_send.setEnabled(true);
					}
					if (s.length() == 0) {
						btn_send.setEnabled(false);
					}

				}
			});

			text.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// enable/disable button on number of character in EditText
					if (count > 0) {
						btn_send.setEnabled(true);
					}
					if (count == 0) {
						btn_send.setEnabled(false);
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// enable/disable button on number of character in EditText
					if (count > 0) {
						btn_send.setEnabled(true);
					}
					if (count == 0) {
						btn_send.setEnabled(false);
					}

				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 0) {
						btn_send.setEnabled(true);
					}
					if (s.length() == 0) {
						btn_send.setEnabled(false);
					}

				}
			});

			// A view holds one click listener, so this replaces the one set above; both send the
			// trimmed text for c_id.
			btn_send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					functions.sendSms(
							text.getText().toString().trim(), c_id, 1);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"خطا در سیستم.لطفا برنامه را دوباره اجرا کنید", Toast.LENGTH_SHORT).show();
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Opens the system chooser so the user can pick any app that accepts plain text.
	 */
	@SuppressLint("NewApi")
	protected void share(final String text) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, "اشتراک گذاری از طریق"));
	}

	/**
	 * Returns the device id from TelephonyManager, a call that needs the phone-state permission.
	 */
	private String getImei() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	// Sms Menu
	protected void showMenu(final HashMap<String, String> map) {
		// Builds the message popup for one row's map from the sms_menu layout: rate counts, the
		// rate list, report, forward, copy, share and favourite buttons, plus an accept-info
		// button for some user types. Network work runs on worker threads and reports back to
		// Handlers created here on the UI thread. Any failure while building the popup is printed.
		try {
			LayoutInflater inflater = (LayoutInflater) this
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.sms_menu, null);
			LinearLayout itemMain = (LinearLayout) layout
					.findViewById(R.id.msg_send_lnr);
			ScrollView scrol = (ScrollView) itemMain
					.findViewById(R.id.scrol_sms_show);
			LinearLayout item = (LinearLayout) scrol
					.findViewById(R.id.sms_show);

			RelativeLayout lnr_top = (RelativeLayout) item
					.findViewById(R.id.msg_send_lnr_top);

			LinearLayout lnr_top_left = (LinearLayout) lnr_top
					.findViewById(R.id.lnr_top_left);

			LinearLayout lnr_top_rate = (LinearLayout) lnr_top_left
					.findViewById(R.id.lnr_top_rate);

			LinearLayout lnr_rate = (LinearLayout) lnr_top_rate
					.findViewById(R.id.lnr_rate);

			TextView txt_rate_up = (TextView) lnr_rate
					.findViewById(R.id.txt_rate_up);

			TextView txt_rate_down = (TextView) lnr_rate
					.findViewById(R.id.txt_rate_down);

			ImageButton btn_accept_admin = (ImageButton) lnr_top
					.findViewById(R.id.sms_accept_admin);

			LinearLayout lnr_btn = (LinearLayout) lnr_top
					.findViewById(R.id.lnr_sms_show_btns);

			LinearLayout lnr_1 = (LinearLayout) item
					.findViewById(R.id.sms_list_menu_lnr1);

			LinearLayout lnr_2 = (LinearLayout) item
					.findViewById(R.id.sms_list_menu_lnr2);

			LinearLayout lnr_3 = (LinearLayout) item
					.findViewById(R.id.sms_list_menu_lnr3);

			ImageButton btn_close = (ImageButton) lnr_btn
					.findViewById(R.id.btn_close);
			LinearLayout btn_forward = (LinearLayout) lnr_1
					.findViewById(R.id.sms_list_menu_btn_forward);
			LinearLayout btn_report = (LinearLayout) lnr_1
					.findViewById(R.id.sms_list_menu_btn_report);
			LinearLayout btn_copy = (LinearLayout) lnr_2
					.findViewById(R.id.sms_list_menu_btn_copy);
			LinearLayout btn_share = (LinearLayout) lnr_2
					.findViewById(R.id.sms_list_menu_btn_share);
			final LinearLayout btn_setfave = (LinearLayout) lnr_3
					.findViewById(R.id.sms_list_menu_btn_setfave);
			final LinearLayout btn_delfave = (LinearLayout) lnr_3
					.findViewById(R.id.sms_list_menu_btn_delfave);

			txt_rate_up.setText("+" + map.get("rate_up"));
			txt_rate_down.setText("-" + map.get("rate_down"));

			// Shown only for these splash.user_type values; for any other value the button keeps
			// the visibility its layout gives it.
			if (splash.user_type == 5 || splash.user_type == 4
					|| splash.user_type == 3 || splash.user_type == 23) {
				btn_accept_admin.setVisibility(View.VISIBLE);
				btn_accept_admin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						functions.showLoading("");
						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								try {
									functions.cancelLoading();
									// A date longer than six characters, such as a ten-character
									// one, goes on a second line under the name; a shorter one is
									// left out. Before any lookup adminAcceptMap is empty, so this
									// throws and the catch only prints it.
									if (adminAcceptMap.get("date").length() > 6) {
										functions.showToast(
												adminAcceptMap.get("user_name")
														+ "\n"
														+ adminAcceptMap
																.get("date"), Toast.LENGTH_SHORT);
									} else {
										functions.showToast(
												adminAcceptMap.get("user_name"),
												Toast.LENGTH_SHORT);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};

						Thread checkUpdate = new Thread() {
							@Override
							public void run() {

								if (connection.isOnline()) {
									try {
										adminAcceptMap = connection
												.getSmsAcceptAdmin(map
														.get("sms_id"));

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								handler.sendEmptyMessage(0);
							}
						};
						checkUpdate.start();
					}
				});
			}

			// Online only: records the message id, shows a cancelable progress dialog and fetches
			// the rating list on a worker thread. The handler lists the raters in a dialog titled
			// with their count when the first entry has rate_value, and shows a toast otherwise.
			lnr_top_rate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (connection.isOnline()) {
						try {
							sms_id = Integer.valueOf(map.get("sms_id"));

							final ProgressDialog progressDialog = new ProgressDialog(
									smsList.this);
							progressDialog
									.setMessage("لطفا کمی صبر کنید...");
							progressDialog.setCancelable(true);
							progressDialog.setIndeterminate(false);

							progressDialog.show();

							final Handler handler = new Handler() {
								@SuppressWarnings("deprecation")
								@Override
								public void handleMessage(Message msg) {
									try {
										progressDialog.dismiss();

										// Only the first entry is checked for rate_value; an empty
										// list or a first entry without that key counts as no
										// ratings.
										if (myRateList.size() > 0) {

											if (myRateList.get(0).containsKey(
													"rate_value")) {
												AlertDialog.Builder builder = new AlertDialog.Builder(
														smsList.this);
												builder.setTitle("امتیازات کاربران("
														+ myRateList.size()
														+ ")");

												View view = getLayoutInflater()
														.inflate(
																R.layout.main_cats,
																null);

												ListView modeList = (ListView) view
														.findViewById(R.id.list_cat);

												rateAdapter ra = new rateAdapter(
														smsList.this,
														myRateList);

												modeList.setAdapter(ra);
												builder.setView(view);

												rateDialog = builder.create();
												rateDialog.show();

											} else {
												functions.showToast(
														"امتیازی داده نشده است",
														Toast.LENGTH_SHORT);
											}
										} else {
											functions.showToast(
													"امتیازی داده نشده است", Toast.LENGTH_SHORT);
										}

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							Thread checkUpdate = new Thread() {
								@Override
								public void run() {
									if (connection.isOnline()) {

										try {
											myRateList = connection
													.getSmsRateList(map
															.get("sms_id"));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									handler.sendEmptyMessage(0);
								}
							};
							checkUpdate.start();

						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									"خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
							e.printStackTrace();

						}
					} else {
						Toast.makeText(
								getApplicationContext(),
								"برای مشاهده امتیازات باید به اینترنت متصل شوید",
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			// Reporting needs both a connection and a login, checked in that order. After
			// confirmation connection.sendSmsReport runs on a worker thread and the progress
			// dialog closes when it returns; its result is not checked.
			btn_report.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (connection.isOnline()) {
						if (checkUserLogin()) {

							final AlertDialog alert = new AlertDialog.Builder(
									smsList.this).create();
							alert.setCancelable(false);
							alert.setTitle("پیامک");
							alert.setMessage("آیا درخواست حذف این پیامک را دارید؟");
							alert.setButton("بله",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											try {

												progressDialog = new ProgressDialog(
														smsList.this);
												progressDialog
														.setMessage("لطفا کمی صبر کنید...");
												progressDialog.setCancelable(true);
												progressDialog
														.setIndeterminate(false);

												progressDialog.show();

												final Handler handler = new Handler() {
													@Override
													public void handleMessage(
															Message msg) {
														progressDialog
																.dismiss();
													}
												};
												Thread checkUpdate = new Thread() {
													@Override
													public void run() {

														connection
																.sendSmsReport(map
																		.get("sms_id"));
														handler.sendEmptyMessage(0);
													}
												};
												checkUpdate.start();

											} catch (Exception e) {
												e.printStackTrace();
												Toast.makeText(
														getApplicationContext(),
														"خطا در ارسال گزارش",
														Toast.LENGTH_SHORT).show();
											}
										}
									});
							alert.setButton2("خیر",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											alert.dismiss();
										}
									});
							alert.show();
						} else {
							Toast.makeText(
									getApplicationContext(),
									"برای درخواست حذف این پیامک باید وارد سیستم شوید",
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(),
								"برای درخواست حذف باید به اینترنت متصل شوید", Toast.LENGTH_LONG)
								.show();
					}
				}
			});

			// Opens the messaging app through an sms: URI with the message text as the draft body
			// and no recipient.
			btn_forward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
					intent.putExtra("sms_body", map.get("text"));
					startActivity(intent);
				}
			});

			// Uses the older text ClipboardManager, whose setText replaces the clipboard contents
			// with the message text.
			btn_copy.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(map.get("text"));
					Toast.makeText(getApplicationContext(),
							"پیامک در حافظه کپی شد", Toast.LENGTH_SHORT).show();
				}
			});

			// Only the button that would change the stored state is enabled; the other is dimmed
			// to half opacity by a zero-length AlphaAnimation whose fillAfter keeps the 0.5 alpha,
			// and clearAnimation brings a button back to full opacity.
			if (functions.isFave(Integer.valueOf(map.get("sms_id")))) {
				btn_delfave.setEnabled(true);
				btn_setfave.setEnabled(false);
				AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Keep it after the animation ends
				btn_setfave.startAnimation(alpha);
				btn_delfave.clearAnimation();
			} else {
				btn_delfave.setEnabled(false);
				btn_setfave.setEnabled(true);
				AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Keep it after the animation ends
				btn_delfave.startAnimation(alpha);
				btn_setfave.clearAnimation();
			}

			btn_share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					share(map.get("text"));
				}
			});

			// Checks the stored state again before writing, so a tap that no longer applies
			// changes nothing.
			btn_delfave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (functions.isFave(Integer.valueOf(map.get("sms_id")))) {
						functions.setFaveSms(Integer.valueOf(map.get("sms_id")),
								0);
						Toast.makeText(getApplicationContext(),
								"از علاقه مندی ها حذف شد", Toast.LENGTH_SHORT).show();
						btn_delfave.setEnabled(false);
						btn_setfave.setEnabled(true);
						AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Keep it after the animation ends
						btn_delfave.startAnimation(alpha);
						btn_setfave.clearAnimation();
					}
				}
			});

			// Same guard as removal: the favourite is written only if it is not stored yet, then
			// the two buttons swap their enabled and dimmed states.
			btn_setfave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!functions.isFave(Integer.valueOf(map.get("sms_id")))) {
						functions.setFaveSms(Integer.valueOf(map.get("sms_id")),
								1);
						Toast.makeText(getApplicationContext(),
								"به علاقه مندی ها اضافه شد", Toast.LENGTH_SHORT).show();
						btn_delfave.setEnabled(true);
						btn_setfave.setEnabled(false);
						AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Keep it after the animation ends
						btn_setfave.startAnimation(alpha);
						btn_delfave.clearAnimation();
					}
				}
			});

			// Kept in a field so showUserSmsDialog can dismiss it when the user picks a category.
			menuDialog = new Dialog(this, R.style.ThemeDialogCustom);

			menuDialog.setContentView(itemMain);
			menuDialog.show();

			btn_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuDialog.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches the shared ListView to one user's messages: code 1 when userId holds a user id and
	 * 2 when it holds a message id, passed on to connection.getUserSms; offline the code is not
	 * used. It resets the list and footer, clears the end flags and sets a scroll listener that
	 * fetches pages of 20 through loadMoreListItems1.
	 */
	protected void showUserSms(final Integer code) {

		try {
			// A host that reports a same-item selection again would call back into here without end.
			if (getSupportActionBar().getSelectedNavigationIndex() != c_id - 1)
				getSupportActionBar().setSelectedNavigationItem(c_id - 1);

			try {
				list.removeFooterView(footerView);
			} catch (Exception e) {
			}

			// A new list rather than a cleared one, so a page still loading for the old list is
			// dropped by the rows == mylist check.
			mylist = new ArrayList<HashMap<String, String>>();
			adapter = new SmsAdapter(smsList.this, mylist);
			adapter.clear();

			list.setAdapter(adapter);
			list.addFooterView(footerView, null, false);
			list.setAdapter(adapter);

			end_user_sms = false;
			loadingMore1 = false;
			userList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					final int lastInScreen = firstVisibleItem + visibleItemCount;

					// totalItemCount includes the footer: 20 rows plus the footer are 21 items, so
					// a load starts once firstVisibleItem + visibleItemCount reaches 21, such as
					// 13 + 8. An empty list shows only the footer, so 0 + 1 = 1 starts the first
					// page at once. loadingMore1 is set before the thread starts so later scroll
					// events wait for returnRes1.
					if ((lastInScreen == totalItemCount) && !(loadingMore1)) {
						loadingMore1 = true;
						Thread thread = new Thread(null, loadMoreListItems1);
						thread.start();
					}

				}
			});

			// Rebuilt on each call so it captures the code given this time; the scroll listener
			// above runs it on a new thread.
			loadMoreListItems1 = new Runnable() {
				@Override
				public void run() {
					try {
						// The list this page is for: another may be shown by the time it comes.
						final ArrayList<HashMap<String, String>> rows = mylist;
						// Do the background task
						loadingMore1 = true;
						myList = new ArrayList<HashMap<String, String>>();
						if (connection.isOnline()) {
							// Later pages continue from the last row's sms_id. The first page
							// starts from connLastSms + 1 online, or from functions.getLastSmsId + 1
							// offline.
							if (mylist.size() >= 1 && !mylist.isEmpty()) {
								myList = connection.getUserSms(c_id, Integer
										.valueOf(mylist
												.get(mylist.size() - 1).get(
														"sms_id")), userId,
										code, 20);
								// An empty page ends the user list: returnRes1 then shows a toast
								// and stops further loads.
								if (myList.size() == 0) {
									end_user_sms = true;
								}
							} else {
								myList = connection.getUserSms(c_id,
										connLastSms + 1, userId, code, 20);
								if (myList.size() == 0) {
									end_user_sms = true;
								}
							}
						} else {
							if (mylist.size() >= 1 && !mylist.isEmpty()) {
								myList = functions.getUserSms(c_id, Integer
										.valueOf(mylist
												.get(mylist.size() - 1).get(
														"sms_id")), userId, 20);
								if (myList.size() == 0) {
									end_user_sms = true;
								}
							} else {
								myList = functions.getUserSms(c_id,
										functions.getLastSmsId(c_id) + 1, userId,
										20);
								if (myList.size() == 0) {
									end_user_sms = true;
								}
							}
						}
						// The page joins that list on the UI thread, where returnRes1 then tells the
						// adapter, while the list is still shown.
						final ArrayList<HashMap<String, String>> page = myList;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								rows.addAll(page);
								if (rows == mylist) {
									returnRes1.run();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			};

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Resets paging for the current category and runs Loading, whose onPostExecute fetches the
	 * first page. With backbtn false it starts from a new empty list with the footer attached;
	 * with backbtn true, as faveMenu leaves it, it keeps the list faveMenu prepared. backbtn is
	 * cleared in both cases.
	 */
	private void listSms() {

		try {
			if (!backbtn) {

				mylist = null;
				mylist = new ArrayList<HashMap<String, String>>();
				adapter = null;

				adapter = new SmsAdapter(this, mylist);

				list.setAdapter(adapter);
				list.addFooterView(footerView, null, false);
				list.setAdapter(adapter);

			} else {
				adapter = null;
				adapter = new SmsAdapter(smsList.this, mylist);
			}
			backbtn = false;

			currentid = connLastSms + 1;

			list.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					final int lastInScreen = firstVisibleItem + visibleItemCount;
					// loadingMore is cleared before the thread starts, so scrolling during the
					// fetch starts nothing; returnRes sets it again when rows remain.
					if ((lastInScreen == totalItemCount) && loadingMore) {

						loadingMore = false;

						Thread thread = new Thread(null, loadMoreListItems);
						thread.start();
					}

				}
			});

			new Loading().execute();

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Swaps the loading footer for a button footer when a request has failed, working on the UI
	 * thread so worker threads may call it. Tapping the button removes it, puts the loading footer
	 * back and runs Loading again. When addMore is false nothing happens.
	 */
	private void showMore() {
		if (addMore) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Removing a view that is not attached does nothing, so looping over the
						// footer count does no harm.
						for (int i = 0; i < list.getFooterViewsCount(); i++) {
							list.removeFooterView(footerView);
						}
					} catch (Exception e) {
					}

					try {
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						final View view = ((LayoutInflater) getApplicationContext()
								.getSystemService(
										Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.loading_more_footer, null);

						LinearLayout lnr = (LinearLayout) view
								.findViewById(R.id.loadingmore);
						Button btn = (Button) lnr
								.findViewById(R.id.loading_more_btn);

						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								if (list.getFooterViewsCount() >= 1) {
									for (int i = 0; i < list
											.getFooterViewsCount(); i++) {
										list.removeFooterView(view);
									}
								}
								adapter.notifyDataSetChanged();

								list.addFooterView(footerView, null, false);
								adapter.notifyDataSetChanged();
								new Loading().execute();
							}
						});

						// The button footer is added only when no footer remains, which keeps a
						// single retry button.
						if (list.getFooterViewsCount() >= 1) {
							for (int i = 0; i < list.getFooterViewsCount(); i++) {

								list.removeFooterView(view);
							}
						}

						if (list.getFooterViewsCount() == 0) {
							list.addFooterView(view);
						}
						list.getFooterViewsCount();
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	/**
	 * Runs on the UI thread after each category page. When the list holds at least connSmsCount
	 * rows everything is loaded, so the footer goes and paging stops: a count of 45 keeps paging
	 * after 20 and 40 rows and stops at 45. Otherwise the adapter is notified and paging re-armed
	 * unless a request failed. With a count of 0 neither happens and loadingMore stays false.
	 */
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {

			try {

				if (connSmsCount > 0) {
					if (connSmsCount <= mylist.size()) {
						list.removeFooterView(footerView);
						loadingMore = false;
					} else {

						adapter.notifyDataSetChanged();
						if (!addMore) {
							loadingMore = true;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Runs on a worker thread and builds one page of up to getLimit rows for c_id: a non-empty
	 * list continues from its last row's sms_id, an empty one starts from connLastSms + 1. Every
	 * failed server call sets addMore and shows the retry footer, and the page gathered so far,
	 * possibly empty, is still appended.
	 */
	protected void getMoreSms() {

		try {

			// Cleared first so the scroll listener cannot start a second fetch while this one
			// runs.
			loadingMore = false;
			// The list this page is for: another may be shown by the time it comes.
			final ArrayList<HashMap<String, String>> rows = mylist;
			ArrayList<HashMap<String, String>> myList = new ArrayList<HashMap<String, String>>();

			if (mylist.size() >= 1 && !mylist.isEmpty()) {

				currentid = Integer.valueOf(mylist.get(mylist.size() - 1).get(
						"sms_id"));
				canAppend = true;
				if (connection.isOnline()) {
					// When the server reports more rows than local data holds, rows still inside
					// the server's id range are fetched from the server and passed to addAllSms.
					// Otherwise only ratings are refreshed from the server and rows are read
					// through functions.getSms.
					if (connSmsCount > functions.getSmsCount(c_id)) {
						// Update local db if necessary
						if (functions.getFirstSmsId(c_id) >= connFirstSms) {
							// With the last shown id 120 and connFirstSms 50, the server is asked
							// for up to 20 rows between 120 and 49. Once the last shown id is
							// below connFirstSms, only ratings are refreshed and rows come through
							// functions.getSms.
							if (currentid >= connFirstSms) {

								try {

									myList = connection.getSms(c_id,
											currentid, connFirstSms - 1,
											getLimit);
									addMore = false;
								} catch (Exception e) {
									addMore = true;
									showMore();
									e.printStackTrace();
								}
								// Runs even after a failed request, with the empty page.
								functions.addAllSms(myList, c_id);
							} else {
								try {

									functions.updateSmsRate(
											connection.getSmsRate(c_id,
													currentid, connFirstSms,
													getLimit), c_id);

									myList = functions.getSms(
											c_id,
											Integer.valueOf(mylist.get(
													mylist.size() - 1).get(
													"sms_id")), 0, getLimit,
											sortCode);

									addMore = false;
								} catch (Exception e) {
									e.printStackTrace();
									addMore = true;
									showMore();
								}
							}
						}
					} else {
						try {

							functions
									.updateSmsRate(
											connection
													.getSmsRate(
															c_id,
															Integer.valueOf(mylist
																	.get(mylist
																			.size() - 1)
																	.get("sms_id")),
															connFirstSms,
															getLimit), c_id);

							myList = functions
									.getSms(c_id,
											Integer.valueOf(mylist.get(
													mylist.size() - 1).get(
													"sms_id")), 0, getLimit,
											sortCode);

							addMore = false;
						} catch (Exception e) {
							e.printStackTrace();
							addMore = true;
							showMore();
						}

					}

				} else if (!useNet) {

					// Offline before any online Loading: keeps paging through local rows after the
					// last shown id.
					myList = functions.getSms(c_id,
							Integer.valueOf(mylist.get(mylist.size() - 1).get(
									"sms_id")), 0, getLimit, sortCode);
					// Get more record from db
					addMore = false;

				} else {
					// Offline after data came from the server: the retry button is shown instead
					// of more local rows.
					addMore = true;
					showMore();
				}

			} else {

				if (connection.isOnline()) {

					Integer fnlast = functions.getLastSmsId(c_id);

					// The server has newer messages than the highest local id: fetch from
					// connLastSms + 1 down to that id and pass them to addAllSms. With a server
					// last of 300 and a local last of 280, up to 20 rows between 301 and 280 are
					// asked for.
					if (connLastSms > fnlast) {
						try {
							myList = connection.getSms(c_id, connLastSms + 1,
									fnlast, getLimit);
							addMore = false;
						} catch (Exception e) {
							addMore = true;
							showMore();
							e.printStackTrace();
						}
						functions.addAllSms(myList, c_id);
					} else {

						// Nothing newer on the server, so the first page comes from local rows
						// starting at connLastSms + 1.
						myList = functions.getSms(c_id, connLastSms + 1, 0,
								getLimit, sortCode);

					}
				} else {
					if (mylist.size() >= 1) {
						addMore = true;
						showMore();
					} else {
						ArrayList<HashMap<String, String>> lst = functions
								.getSms(c_id, connLastSms + 1, 0, getLimit,
										sortCode);
						// An empty local first page means the category has no messages: a toast
						// tells the user and the footer is removed.
						if (lst.size() > 0) {
							myList = lst;
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											"تا کنون در این بخش پیامکی اضافه نشده است",
											Toast.LENGTH_SHORT).show();
									list.removeFooterView(footerView);
								}
							});
							loadingMore = false;
						}

					}
				}
			}
			// getMoreSms runs on a worker thread, so the page joins that list on the UI thread,
			// just before returnRes notifies the adapter, while the list is still shown.
			final ArrayList<HashMap<String, String>> page = myList;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rows.addAll(page);
					if (rows == mylist) {
						returnRes.run();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A login counts as present when the p preferences hold an aucode key; the stored user fields
	 * are then copied into u_name, u_id, u_user and u_email. Without that key it returns false and
	 * leaves them unchanged.
	 */
	private Boolean checkUserLogin() {
		Boolean b = false;
		SharedPreferences myPrefs = getSharedPreferences("p", MODE_PRIVATE);
		if (myPrefs.contains("aucode")) {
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
	 * Code 1 sends -1 and code 2 sends +1; other codes and offline calls send nothing. Failures
	 * are swallowed, so the callers' handlers update the row whether or not the vote reached the
	 * server.
	 */
	private void rate(Integer sms_id, Integer code) {

		if (connection.isOnline()) {
			try {

				if (code == 1) {
					connection.sendSmsRate(sms_id, -1);
				}
				if (code == 2) {
					connection.sendSmsRate(sms_id, 1);
				}

			} catch (Exception e) {
			}

		}
	}

	/**
	 * Replaces the list with the top limit messages of c_id: online through connection.getTopSms
	 * on a worker thread, whose handler notifies the adapter or shows a toast when none came back;
	 * offline through functions.getTopRated at once. Paging is switched off first, so reaching the
	 * bottom does not append category pages below the ranking.
	 */
	private void showTopRated(final int limit) {
		try {
			loadingMore = false;
			mylist.clear();
			list.removeFooterView(footerView);
			list.setAdapter(adapter);

			if (connection.isOnline()) {

				list.addFooterView(footerView, null, false);
				list.setAdapter(adapter);
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (mylist.size() > 0) {
							adapter.notifyDataSetChanged();
						} else {

							functions.showToast("پیامکی وجود ندارد", Toast.LENGTH_LONG);
						}
						list.removeFooterView(footerView);
						list.setAdapter(adapter);
					}
				};

				Thread checkUpdate = new Thread() {
					@Override
					public void run() {

						if (connection.isOnline()) {
							try {

								mylist = connection.getTopSms(c_id, limit);
								adapter = new SmsAdapter(smsList.this, mylist);
							} catch (Exception e) {

								e.printStackTrace();
							}
						}

						handler.sendEmptyMessage(0);
					}
				};

				checkUpdate.start();

			} else {
				mylist = functions.getTopRated(c_id, limit);
				adapter = new SmsAdapter(this, mylist);
				list.setAdapter(adapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Walks the view tree depth first and sets the typeface on every TextView, including
	 * subclasses such as Button and EditText, recursing into nested groups. A null container or
	 * font returns at once.
	 */
	public static final void setAppFont(ViewGroup mContainer, Typeface mFont) {
		if (mContainer == null || mFont == null)
			return;

		final int mCount = mContainer.getChildCount();

		// Loop through all of the children.
		for (int i = 0; i < mCount; ++i) {
			final View mChild = mContainer.getChildAt(i);
			if (mChild instanceof TextView) {

				// Set the font if it is a TextView.
				((TextView) mChild).setTypeface(mFont);
			} else if (mChild instanceof ViewGroup) {
				// Recursively attempt another ViewGroup.
				setAppFont((ViewGroup) mChild, mFont);
			}
		}
	}

	/**
	 * Shows the bundled banner for ads id 3 and opens its link page in the browser on tap.
	 */
	void getAds1() {
		final ImageButton ivCurrent = (ImageButton) findViewById(R.id.img_ads);
		try {
			ivCurrent.setImageResource(R.drawable.ads3);
			ivCurrent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://www.sms-app.example/ads/link.php?code=3"));
					startActivity(browserIntent);

				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the banner row. A worker fetches connection.getAds(1) when online, and the handler
	 * turns each row into a bitmap in adsList with its id in adsIds: ids 3 and 2 use bundled
	 * drawables and the others are downloaded to external storage. The timer task then picks a
	 * banner every 5000 ms. No rows or an error row hide the banner row.
	 */
	void getAds() {

		ads.clear();
		adsList.clear();
		adsIds.clear();

		// A new Timer on each call, with the old task cancelled below, so onResume can call this
		// again after onPause cancelled everything.
		timer = new Timer();

		try {
			timerTask.cancel();
			timerTask = null;
		} catch (Exception e1) {

		}

		timerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					if (connection.isOnline()) {
						// Nothing changes on screen until at least one banner is in adsList.
						if (adsList.size() > 0) {

							// Random Ads
							if (adsList.size() > 1) {

								// nextInt(size) gives 0 to size - 1, and the loop draws again
								// until the index differs from the banner on screen: with three
								// banners and adsNum 1 it ends on 0 or 2. A single banner could
								// never differ from itself, hence the branch below.
								Integer rnd;
								do {

									Random r = new Random();
									rnd = r.nextInt(adsList.size() - 1 - 0 + 1)
											+ 0; // Random
								} while (rnd == adsNum);
								adsNum = rnd;

							} else {
								adsNum = 0;
							}
							// Ads
							if (!adsList.isEmpty() && !ads.isEmpty()) {
								// The image is set on the UI thread; the click listener reads
								// adsNum at tap time, so it follows the banner shown then.
								final ImageButton ivCurrent = (ImageButton) findViewById(R.id.img_ads);
								try {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												ivCurrent
														.setImageBitmap(adsList
																.get(adsNum));
											} catch (Exception e) {
												e.printStackTrace();
											}

										}
									});

									ivCurrent
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {

													Integer adsNumber = adsNum;

													// Id 2 opens a support dialog whose button calls
													// functions.addMoney; any other id opens a link page
													// in the browser carrying that id.
													if (Integer
															.valueOf(adsIds
																	.get(adsNumber)) != 2) {
														Intent browserIntent = new Intent(
																Intent.ACTION_VIEW,
																Uri.parse("http://www.sms-app.example/ads/link.php?code="
																		+ adsIds.get(
																				adsNumber)));
														startActivity(browserIntent);
													} else {
														new AlertDialog.Builder(
																smsList.this)
																.setTitle(
																		"افزایش حمایت مالی")
																.setMessage(
																		"برای حمایت مالی ابتدا باید حساب کاربری خود را افزایش و سپس به قسمت مدیریت حساب کاربری وارد شده و حمایت خود را افزایش دهید.با تشکر از حمایت شما از برنامه خودتان")
																.setPositiveButton(
																		"افزایش حساب کاربری",
																		new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int whichButton) {
																				functions
																						.addMoney();
																			}
																		})
																.setNegativeButton(
																		"انصراف",
																		new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int whichButton) {
																				// Canceled.
																			}
																		})
																.show();
													}
												}
											});

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						// Going offline stops the rotation and hides the banner row until getAds
						// runs again.
						timerTask.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((LinearLayout) findViewById(R.id.lnr_ads)).setVisibility(View.GONE);
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// An empty answer or a first row with error_code hides the banner row.
					if (ads.size() <= 0 || ads.get(0).containsKey("error_code")) {
						LinearLayout lnr_ads = (LinearLayout) findViewById(R.id.lnr_ads);
						lnr_ads.setVisibility(View.GONE);
					} else {
						if (ads.size() > 0) {
							for (int i = 0; i < ads.size(); i++) {

								if (ads.get(i).get("ads_id").equals("3")) {
									adsList.add(BitmapFactory.decodeResource(
											getResources(), R.drawable.ads3));
									adsIds.add("3");
								}
								if (ads.get(i).get("ads_id").equals("2")) {
									adsList.add(BitmapFactory.decodeResource(
											getResources(), R.drawable.ads2));
									adsIds.add("2");
								}

								// && binds before ||, so row i is downloaded when i > 1, when i is
								// 1 and exactly one bundled banner was added, or whenever adsList
								// is still empty. With ids 3, 2, 7 rows 0 and 1 get bundled
								// banners and only 7 is downloaded; with ids 7 and 9 both are
								// downloaded, since downloads fill adsList only later.
								if (i > 1 || adsList.size() == 1 && i > 0
										|| adsList.size() == 0) {
									final Integer adsId = Integer.valueOf(ads
											.get(i).get("ads_id"));

									final String imgURL = "http://sms-app.example/ads/"
											+ adsId + ".png";
									try {

										final Handler handler = new Handler() {
											@Override
											public void handleMessage(Message msg) {

												// Looks for the file this banner's download wrote
												// under the external storage directory.
												String path = "/payamak/ads/";
												File sd = Environment
														.getExternalStorageDirectory();
												File file = new File(sd, path
														+ adsId + ".png");

												// the file read is this banner's own: dImage
												// may be another's by now
												if (dImage != null
														&& file.exists()) {
													// getBitmapImage reads the file now that it exists,
													// and the banner joins the rotation with its id, in
													// arrival order.
													adsPic = new DownloadAndReadImage(
															imgURL, adsId).getBitmapImage();
													adsList.add(adsPic);
													adsIds.add(String.valueOf(adsId));

												}
											}
										};
										// The download runs off the UI thread; getBitmapImage
										// returns null for a fresh download, which is why the
										// handler reads the image again.
										Thread checkUpdate = new Thread() {
											@Override
											public void run() {

												dImage = new DownloadAndReadImage(
														imgURL, adsId);
												dImage.getBitmapImage();

												handler.sendEmptyMessage(0);
											}
										};
										checkUpdate.start();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

							// Starts at once and repeats every 5000 ms; banners downloaded later
							// join the rotation when their handlers run.
							timer.scheduleAtFixedRate(timerTask, 0, 5000);
						} else {
							LinearLayout lnr_ads = (LinearLayout) findViewById(R.id.lnr_ads);
							lnr_ads.setVisibility(View.GONE);
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		Thread checkUpdate = new Thread() {
			@Override
			public void run() {
				try {

					ads = connection.getAds(1);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Offline the fetch never starts, so no timer is scheduled and the banner row keeps the
		// visibility its layout gives it.
		if (connection.isOnline()) {

			checkUpdate.start();
		}

	}

	/**
	 * Stops banner rotation while the screen is hidden; onResume calls getAds, which builds a new
	 * timer.
	 */
	@Override
	protected void onPause() {
		try {
			timerTask.cancel();

			timer.cancel();
			timer.purge();

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	/**
	 * Reloads the banners on every resume and broadcasts an intent with the start_check action.
	 */
	@Override
	protected void onResume() {
		getAds();
		try {
			Intent i = new Intent("start_check");
			sendBroadcast(i);
		} catch (Exception e) {

			e.printStackTrace();
		}
		super.onResume();
	}

	public void showMessage(String msg, int len) {
		Toast.makeText(this.getApplicationContext(), msg, len).show();
	}

	// Make list for user sms
	private Runnable returnRes1 = new Runnable() {
		// Runs on the UI thread after each user page. An empty page shows a toast, drops the
		// footer and keeps loadingMore1 true so the scroll listener starts nothing more; otherwise
		// the adapter is notified and the next page allowed.
		@Override
		public void run() {
			try {

				if (end_user_sms) {
					functions.showToast("پیامکی وجود ندارد", Toast.LENGTH_SHORT);
					list.removeFooterView(footerView);
					loadingMore1 = true;
				} else {
					adapter.notifyDataSetChanged();
					loadingMore1 = false;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	};

	/**
	 * Lets the user pick a category in which to page a rater's messages. Picking dismisses this
	 * dialog, the rating dialog and the message popup, all open when reached from the rating list,
	 * sets userId and c_id from the row's cat_id, and runs Loading, whose onPostExecute calls
	 * showUserSms(1) because userId is then nonzero.
	 */
	@SuppressLint("NewApi")
	private void showUserSmsDialog(final Integer user_id) {

		try {

			LayoutInflater li = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.main_cats, null);
			LinearLayout lnr = (LinearLayout) view
					.findViewById(R.id.lnr_main_cats);

			ListView list = (ListView) lnr.findViewById(R.id.list_cat);
			final ArrayList<Map<String, String>> catList = functions
					.getCatList();

			SimpleAdapter adapter = new SimpleAdapter(this, catList,
					R.layout.cat_row1, new String[] { "cat_name" },
					new int[] { R.id.txt_cat_name });
			list.setAdapter(adapter);

			AlertDialog.Builder msg = new AlertDialog.Builder(this);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {

					dlgshowUserSmsDialog.dismiss();
					rateDialog.dismiss();
					menuDialog.dismiss();
					userId = user_id;

					c_id = Integer.valueOf(catList.get(pos).get("cat_id"));
					new Loading().execute();

				}
			});

			msg.setView(lnr).setInverseBackgroundForced(true)
					.setTitle("انتخاب موضوع :");
			dlgshowUserSmsDialog = msg.create();
			dlgshowUserSmsDialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		list.setAdapter(null);
		super.onDestroy();
	}

	/**
	 * Adapter over the rows passed in, normally the same object as mylist, so changes made through
	 * mylist show after notifyDataSetChanged. getView fills a recycled row through the smsView
	 * holder and wires the menu, user info and rating buttons for that position.
	 */
	public class SmsAdapter extends ArrayAdapter {

		private Activity activity;
		private ArrayList<HashMap<String, String>> items;
		smsView row;
		private ArrayList<HashMap<Integer, Boolean>> bool = new ArrayList<HashMap<Integer, Boolean>>();
		/**
		 * Positions rated through this adapter; a true entry keeps that row's rating buttons
		 * disabled whenever the row is drawn again.
		 */
		HashMap<Integer, Boolean> rateBtn;
		public ImageLoader imageLoader;

		public SmsAdapter(Activity activity,
				ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.sms_row, items);
			this.activity = activity;
			this.items = items;
			rateBtn = new HashMap<Integer, Boolean>();

			// Each new adapter initialises the shared ImageLoader with the configuration from
			// fn.getConfig.
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(fn.getConfig(getApplicationContext()));

		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View rowView = convertView;
			try {
				final Integer rate = Integer.valueOf(items.get(position).get(
						"rate"));
				final Integer sms_id = Integer.valueOf(items.get(position).get(
						"sms_id"));

				// A new row inflates the layout and caches its views in a holder stored as the
				// tag; a recycled row takes the holder back from its tag.
				if (rowView == null) {
					rowView = activity.getLayoutInflater().inflate(
							R.layout.sms_row, null);
					row = new smsView();
					row.img = (ImageView) rowView
							.findViewById(R.id.sms_user_img);
					row.name = (TextView) rowView
							.findViewById(R.id.sms_admin_sms_cat);
					row.text = (TextView) rowView
							.findViewById(R.id.sms_admin_text);

					row.txtRateUp = (TextView) rowView
							.findViewById(R.id.sms_row_txt_rate_up);
					row.txtRateDown = (TextView) rowView
							.findViewById(R.id.sms_row_txt_rate_down);
					row.date = (TextView) rowView
							.findViewById(R.id.sms_admin_subject);
					row.rate = (TextView) rowView
							.findViewById(R.id.txt_sms_show_rate);
					row.progressBar = (ProgressBar) rowView
							.findViewById(R.id.rate_progress);

					row.userInfo = (LinearLayout) rowView
							.findViewById(R.id.sms_row_user_info);
					row.rateUp = (LinearLayout) rowView
							.findViewById(R.id.msg_btn_reply);
					row.rateDown = (LinearLayout) rowView
							.findViewById(R.id.sms_sent_btn_remove);
					row.menuBtn = (ImageButton) rowView
							.findViewById(R.id.sms_row_menu_btn);

					rowView.setTag(row);
				} else {

					row = (smsView) rowView.getTag();
				}

				try {

					imageLoader.displayImage(connection.getImg(
							items.get(position).get("u_id"), 1, 1), row.img,
							fn.options,
							new AnimateFirstDisplayListener());

					// A row with loading set to 1 is waiting for a vote, so its rate is hidden
					// behind the spinner; a missing loading key throws here and the catch shows
					// the rate.
					if (items.get(position).get("loading").equals("1")) {
						row.rate.setVisibility(View.GONE);
						row.progressBar.setVisibility(View.VISIBLE);
					} else {
						row.rate.setVisibility(View.VISIBLE);
						row.progressBar.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					e.printStackTrace();
					row.rate.setVisibility(View.VISIBLE);
					row.progressBar.setVisibility(View.GONE);
				}

				try {
					// The buttons' final enabled state comes from the next block; this one only
					// decides the dimming, which applies when functions.rateCheck reports the
					// message as rated.
					if (functions.rateCheck(sms_id) == 1) {
						rateBtn.put(position, true);

						row.rateUp.setEnabled(false);
						row.rateDown.setEnabled(false);

						try {

							AlphaAnimation alpha = new AlphaAnimation(0.5F,
									0.5F);
							alpha.setDuration(0); // Make animation instant
							alpha.setFillAfter(true); // Keep it after the animation ends
							row.rateDown.startAnimation(alpha);
							row.rateUp.startAnimation(alpha);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {

						try {

							row.rateDown.clearAnimation();
							row.rateUp.clearAnimation();
						} catch (NoSuchMethodError e) {

						}

						row.rateUp.setEnabled(false);
						row.rateDown.setEnabled(false);
					}
				} catch (Exception e) {

				}
				try {
					// A position with no rateBtn entry gives null, unboxing it throws
					// NullPointerException, and the catch enables both buttons; only positions
					// rated here stay disabled.
					if (rateBtn.get(position)) {
						row.rateUp.setEnabled(false);
						row.rateDown.setEnabled(false);
					} else {
						row.rateUp.setEnabled(true);
						row.rateDown.setEnabled(true);
					}
				} catch (NullPointerException e) {
					row.rateUp.setEnabled(true);
					row.rateDown.setEnabled(true);
				}

				try {
					row.name.setText(items.get(position).get("u_name"));
					row.date.setText(items.get(position).get("date"));
					row.text.setText(items.get(position).get("text"));
					row.rate.setText(items.get(position).get("rate"));
					row.txtRateUp.setText("+"
							+ items.get(position).get("rate_up"));
					row.txtRateDown.setText("-"
							+ items.get(position).get("rate_down"));

				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Sms menu(popup dialog)
				row.menuBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showMenu(items.get(position));
					}
				});

				// User info
				row.userInfo.setOnClickListener(new View.OnClickListener() {

					// Offers the user's profile or the messages the user sent; both need a
					// connection.
					@Override
					public void onClick(View v) {
						final CharSequence[] Items = { "اطلاعات کاربر",
								"پیامک های ارسالی کاربر" };
						AlertDialog.Builder builder = new AlertDialog.Builder(
								smsList.this);

						builder.setTitle(mylist.get(position).get("u_name"));

						builder.setItems(Items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								if (connection.isOnline()) {
									switch (item) {
									case 0:
										Intent i = new Intent(
												getApplicationContext(),
												UserInfo.class);

										i.putExtra("u_id", items.get(position)
												.get("u_id"));
										i.putExtra("sms_id", items
												.get(position).get("sms_id"));
										startActivity(i);
										break;
									case 1:
										// A row with u_id 0 has no user id, so its sms_id goes
										// into userId and code 2 tells showUserSms so; otherwise
										// u_id is used with code 1.
										if (Integer.valueOf(items.get(position)
												.get("u_id")) == 0) {
											userId = Integer.valueOf(items
													.get(position).get("sms_id"));
											showUserSms(2);
										} else {
											userId = Integer.valueOf(items
													.get(position).get("u_id"));
											showUserSms(1);
										}
										break;
									}
								} else {
									functions
											.showToast(
													"برای انجام این عملیات باید به اینترنت متصل شوید",
													Toast.LENGTH_LONG);
								}

							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});

				// Rate Up Button Event
				row.rateUp.setOnClickListener(new View.OnClickListener() {
					// Voting needs a connection, a login and no earlier vote on the message. The
					// row is marked loading, its buttons are disabled and recorded in rateBtn, and
					// rate sends +1 on a worker thread. The handler then records the vote and
					// updates the map: rate 4 and rate_up 6 become 5 and 7, and loading is
					// cleared.
					@Override
					public void onClick(View v) {
						try {
							if (connection.isOnline()) {
								if (checkUserLogin()) {
									if (functions.rateCheck(sms_id) != 1) {
										HashMap<String, String> map = items
												.get(position);
										map.put("loading", "1");
										mylist.set(position, map);
										adapter.notifyDataSetChanged();
										row.rate.setVisibility(View.GONE);
										row.progressBar
												.setVisibility(View.VISIBLE);
										rateBtn.put(position, true);

										row.rateUp.setEnabled(false);
										row.rateDown.setEnabled(false);

										try {

											AlphaAnimation alpha = new AlphaAnimation(
													0.5F, 0.5F);
											alpha.setDuration(0); // Make animation instant
											alpha.setFillAfter(true); // Keep it after the animation ends
											row.rateDown.startAnimation(alpha);
											row.rateUp.startAnimation(alpha);
										} catch (Exception e) {
											e.printStackTrace();
										}

										final Handler handler = new Handler() {
											@Override
											public void handleMessage(Message msg) {
												try {
													Integer i = rate + 1;
													row.rate.setVisibility(View.VISIBLE);
													row.progressBar
															.setVisibility(View.GONE);
													functions.setRateCheck(
															sms_id, 1);
													HashMap<String, String> map = items
															.get(position);
													// rate is the value read when the row was drawn, so
													// the new rate is that value plus one.
													map.put("rate", String
															.valueOf(rate + 1));
													map.put("rate_up",
															String.valueOf(Integer
																	.valueOf(map.get("rate_up")) + 1));
													map.put("loading", "0");
													mylist.set(position, map);
													adapter.notifyDataSetChanged();
												} catch (Exception e) {

													e.printStackTrace();
												}

											};
										};

										Thread checkUpdate = new Thread() {
											@Override
											public void run() {

												try {

													rate(sms_id, 2);
													handler.sendEmptyMessage(0);
												} catch (Exception e) {

													e.printStackTrace();
												}
											}
										};

										checkUpdate.start();
									} else {
										showMessage("قبلا به این پیامک امتیاز داده اید",
												Toast.LENGTH_SHORT);
									}
								} else {
									Toast.makeText(
											getApplicationContext(),
											"برای امتیازدهی باید وارد سیستم شوید",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(
										getApplicationContext(),
										"برای امتیازدهی باید به اینترنت متصل شوید",
										Toast.LENGTH_SHORT).show();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Rate Down button Event
				row.rateDown.setOnClickListener(new View.OnClickListener() {

					// Same flow as the up vote, but rate sends -1 and the handler stores rate - 1
					// and rate_down + 1: rate 4 and rate_down 2 become 3 and 3.
					@Override
					public void onClick(View v) {
						try {
							if (connection.isOnline()) {
								if (checkUserLogin()) {
									if (functions.rateCheck(sms_id) != 1) {
										HashMap<String, String> map = items
												.get(position);
										map.put("loading", "1");
										mylist.set(position, map);
										adapter.notifyDataSetChanged();
										row.rate.setVisibility(View.GONE);
										row.progressBar
												.setVisibility(View.VISIBLE);
										rateBtn.put(position, true);

										row.rateUp.setEnabled(false);
										row.rateDown.setEnabled(false);

										try {

											AlphaAnimation alpha = new AlphaAnimation(
													0.5F, 0.5F);
											alpha.setDuration(0); // Make animation instant
											alpha.setFillAfter(true); // Keep it after the animation ends
											row.rateDown.startAnimation(alpha);
											row.rateUp.startAnimation(alpha);
										} catch (Exception e) {
											e.printStackTrace();
										}
										final Handler handler = new Handler() {
											@Override
											public void handleMessage(Message msg) {
												try {
													Integer i = rate + 1;
													row.rate.setVisibility(View.VISIBLE);
													row.progressBar
															.setVisibility(View.GONE);

													functions.setRateCheck(
															sms_id, 1);
													HashMap<String, String> map = items
															.get(position);
													map.put("rate", String
															.valueOf(rate - 1));
													map.put("rate_down",
															String.valueOf(Integer
																	.valueOf(map.get("rate_down")) + 1));
													map.put("loading", "0");
													mylist.set(position, map);
													adapter.notifyDataSetChanged();
												} catch (Exception e) {
													e.printStackTrace();
												}
											};
										};
										Thread checkUpdate = new Thread() {
											@Override
											public void run() {

												try {

													rate(sms_id, 1);
													handler.sendEmptyMessage(0);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										};

										checkUpdate.start();

									} else {
										showMessage("قبلا به این پیامک امتیاز داده اید",
												Toast.LENGTH_SHORT);
									}
								} else {
									Toast.makeText(
											getApplicationContext(),
											"برای امتیازدهی باید وارد سیستم شوید",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(
										getApplicationContext(),
										"برای امتیازدهی باید به اینترنت متصل شوید",
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

			return rowView;
		}

		protected class smsView {
			private LinearLayout userInfo, rateUp, rateDown;
			private ProgressBar progressBar;
			private TextView name, text, date, rate, txtRateUp, txtRateDown;
			private ImageButton menuBtn;
			private ImageView img;
		}

	}

	/**
	 * Shows the raters of one message, each with a name and an up or down icon. A tap offers the
	 * rater's profile, the rater's messages by category, or a private message.
	 */
	public class rateAdapter extends ArrayAdapter {
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;

		public rateAdapter(Activity activity,
				ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.rate_row, items);
			this.activity = activity;
			this.items = items;

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View rowView = convertView;
			StockQuoteView sqView;

			if (rowView == null) {
				rowView = activity.getLayoutInflater().inflate(
						R.layout.rate_row, null);
				sqView = new StockQuoteView();
				sqView.lnr = (LinearLayout) rowView;
				sqView.name = (TextView) rowView.findViewById(R.id.txt_rate_name);
				sqView.img = (ImageView) rowView.findViewById(R.id.img_rate);
				

				rowView.setTag(sqView);
			} else {
				sqView = (StockQuoteView) rowView.getTag();
			}
			try {
				if (!items.isEmpty()) {
					sqView.name.setText(items.get(position).get("user_name"));

					// rate_value 1 gives the up icon and any other number the down icon; a value
					// that is not a number is printed and the icon stays as the recycled row had
					// it.
					if (Integer.valueOf(items.get(position).get("rate_value")) == 1) {
						sqView.img.setBackgroundResource(R.drawable.up);
					} else {
						sqView.img.setBackgroundResource(R.drawable.down);
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			sqView.lnr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						final CharSequence[] Items = { "اطلاعات کاربر",
								"پیامک های ارسالی کاربر", "ارسال پیام به کاربر" };
						AlertDialog.Builder builder = new AlertDialog.Builder(
								smsList.this);

						builder.setTitle(myRateList.get(position).get(
								"user_name"));

						builder.setItems(Items,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int item) {
										if (connection.isOnline()) {
											switch (item) {
											case 0:
												Intent i = new Intent(
														getApplicationContext(),
														UserInfo.class);
												i.putExtra("u_id", items
														.get(position).get(
																"user_id"));
												// sms_id here is the activity's field, the message
												// whose rate list was opened.
												i.putExtra("sms_id", sms_id);
												startActivity(i);

												break;
											case 1:

												// Opens the category picker; the chosen category
												// then pages this rater's messages.
												showUserSmsDialog(Integer
														.valueOf(items.get(
																position)
																.get("user_id")));
												break;
											case 2:

												functions.sendMsg(
														items.get(position).get(
																"user_name"),
														myRateList.get(position)
																.get("user_id"));
												break;
											}

										} else {
											functions
													.showToast(
															"برای انجام این عملیات باید به اینترنت متصل شوید",
															Toast.LENGTH_LONG);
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
			return rowView;

		}

		protected class StockQuoteView {
			protected LinearLayout lnr;
			protected TextView name;
			protected ImageView img;
		}
	}

	/**
	 * Loads the current category's count and id range before a page is fetched. onPreExecute stops
	 * paging and attaches the adapter unless a retry is pending, doInBackground fills
	 * connSmsCount, connLastSms and connFirstSms, and onPostExecute starts the first page.
	 */
	private class Loading extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			loadingMore = false;
			if (!addMore) {
				list.setAdapter(adapter);
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				synchronized (this) {
					// Online: reads count, last and first from connection.getSmsData, then
					// refreshes ratings for the first page when local rows exist. If reading the
					// figures throws, the local count, max and min are used instead. useNet is set
					// in both cases.
					if (connection.isOnline()) {
						try {

							HashMap<String, String> map = new HashMap<String, String>();
							try {

								map = connection.getSmsData(c_id);
								addMore = false;
							} catch (Exception e) {
								addMore = true;
								showMore();
								e.printStackTrace();
							}

							// A failed getSmsData leaves map empty, so the figures from before
							// stay.
							if (map.size() > 0) {

								connSmsCount = Integer.valueOf(map.get("count"));

								Integer i = Integer.valueOf(map.get("last"));

								// A last of 0 or below keeps the previous connLastSms.
								if (i > 0)
									connLastSms = i;

								connFirstSms = Integer.valueOf(map.get("first"));

								if (functions.getSmsCount(c_id) >= 1) {
									try {
										functions
												.updateSmsRate(
														connection
																.getSmsRate(
																		c_id,
																		connLastSms + 1,
																		connFirstSms,
																		getLimit),
														c_id);
										addMore = false;
									} catch (Exception e) {
										addMore = true;
										showMore();
										e.printStackTrace();
									}
								}

							}
						} catch (Exception e) {

							HashMap<String, Integer> smsData = functions
									.getSmsData(c_id);
							connSmsCount = smsData.get("count");
							connLastSms = smsData.get("max");
							connFirstSms = smsData.get("min");
						}
						useNet = true;

					} else {
						// Offline with rows already shown, the retry footer appears; with an empty
						// list the local figures are used.
						if (mylist.size() >= 1) {
							addMore = true;
							showMore();
						} else {

							HashMap<String, Integer> smsData = functions
									.getSmsData(c_id);
							connSmsCount = smsData.get("count");
							connLastSms = smsData.get("max");
							connFirstSms = smsData.get("min");

						}
					}
				}

			} catch (Exception e) {
			}

			return null;

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Void result) {

			// addMore true means a request failed and the retry footer is showing, so no page is
			// loaded. The first page is fetched on a worker thread, as the later ones are.
			if (!addMore) {
				if (userId == 0) {
					new Thread(null, loadMoreListItems).start();
				} else {
					showUserSms(1);
				}
			}

		}

	}

	/**
	 * Caches an image as payamak/ads/<position>.png under external storage. getBitmapImage returns
	 * the cached bitmap when the file exists; otherwise it downloads the file and returns null, so
	 * the first call for a new image gives null and a later call reads it.
	 */
	public class DownloadAndReadImage {
		String strURL;
		int pos;
		File file, sd;
		File sdPath;
		String path = "/payamak/ads/";
		Bitmap bitmap = null;

		DownloadAndReadImage(String strURL, int position) {
			this.strURL = strURL;
			this.pos = position;
		}

		public Bitmap getBitmapImage() {

			Bitmap pic = null;
			try {
				sd = Environment.getExternalStorageDirectory();
				sdPath = new File(sd.getAbsoluteFile() + path);

				// Creates the folder on first use so the download can write into it.
				if (!sdPath.exists()) {
					sdPath.mkdirs();
				}

				file = new File(sd, path + pos + ".png");
				if (file.exists()) {
					pic = readBitmapImage();
				} else {
					downloadBitmapImage();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return pic;
		}

		/**
		 * Copies the stream into the cache file in 1500-byte chunks until read returns -1; an
		 * existing file is left alone.
		 */
		void downloadBitmapImage() {
			Log.d("dl ads", "1111111111");
			try {
				if (!file.exists()) {
					URL url = new URL(strURL);
					InputStream input = url.openStream();

					byte[] buffer = new byte[1500];
					OutputStream output = new FileOutputStream(
							sd.getAbsoluteFile() + path + pos + ".png");
					try {
						int bytesRead = 0;
						while ((bytesRead = input.read(buffer, 0,
								buffer.length)) >= 0) {
							output.write(buffer, 0, bytesRead);
						}
					} finally {

						output.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Bitmap readBitmapImage() {

			try {
				if (file.exists()) {
					String imageInSD = sd.getAbsoluteFile() + path + pos
							+ ".png";
					BitmapFactory.Options bOptions = new BitmapFactory.Options();
					// A 16 KB scratch buffer for the decoder; a file that fails to decode gives a
					// null bitmap.
					bOptions.inTempStorage = new byte[16 * 1024];
					bitmap = BitmapFactory.decodeFile(imageInSD, bOptions);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return bitmap;
		}
	}
}
