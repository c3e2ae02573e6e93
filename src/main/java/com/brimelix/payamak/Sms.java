/*
 * Shows the messages of one category in a ListView, with paging on scroll, search, favourites,
 * top-rated views, per-user listings, a per-message action dialog and a rotating banner. onCreate
 * builds the list, its spinner footer and the category dropdown, and selecting a category sets
 * c_id and starts either listSms or a Loading task. Loading's background step fills the
 * connSmsCount, connLastSms and connFirstSms counters, and its onPostExecute starts the first
 * page. Pages are fetched on worker threads by getMoreSms or loadMoreListItems1, appended to the
 * list they were fetched for on the UI thread, and then passed to returnRes or returnRes1, which
 * decide whether scrolling may load again. Many paths replace mylist and adapter together, so a
 * late result is only applied while its list is still the one shown; SmsAdapter draws and rates
 * rows, and getAds rotates banners on a Timer that onResume starts and onPause stops.
 */
package com.brimelix.payamak;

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

public class Sms extends SherlockActivity  {
 
	/**
	 * Adapter bound to list. It wraps the very list object it was built with, so each time mylist
	 * is replaced a new SmsAdapter is built for it, and rows appended to mylist appear after
	 * notifyDataSetChanged.
	 */
	SmsAdapter adapter;
	SimpleAdapter adapter1;
	AlertDialog dialog;
	Dialog rateDialog;
	Dialog menuDialog;
	Dialog dlgshowUserSmsDialog;
	/**
	 * loadingMore is a permission flag: listSms's scroll listener only starts a page while it is
	 * true and clears it first. loadingMore1 has the opposite sense for per-user listings: true
	 * means a page is in flight or the end was reached. addMore turns true after a failed fetch
	 * and makes showMore offer a retry button.
	 */
	boolean loadingMore = false,addMore=false,loadingMore1=false;
	/**
	 * mylist holds the rows on screen. myList is the scratch page built by loadMoreListItems1
	 * before it joins mylist.
	 */
	ArrayList<HashMap<String, String>> mylist,myList,mylist1;
	ArrayList<String> filterList;
	ArrayList<Integer> sms ;
	ListView list,userList;
	fn smsStore;
	View footerView;
	RelativeLayout rltSend;
	ProgressDialog progressDialog;
	Dialog msg; 
	conn serverConnection;
    /**
     * Set when a per-user page comes back empty; returnRes1 then ends paging for that listing.
     */
    boolean end_user_sms = false;
	/**
	 * getLimit is the page size. The conn* counters come from Loading. c_id is the category, equal
	 * to its dropdown position plus one. A non-zero user_id switches loading to per-user pages.
	 * sortCode is passed on to smsStore.getSms.
	 */
	Integer getLimit = 20,connSmsCount = 0,connLastSms = 0,connFirstSms = 0,c_id = 0,listpos = 0,
			currentid = 0,fave = 0,rate = 0,listlastposition = 0,listItemCount = 0,
			user_id = 0,sms_id = 0,sortCode = 1;
	String u_name,u_id,u_user,u_email;
	/**
	 * useNet turns true once Loading has run while online; from then on an offline getMoreSms
	 * shows the retry button instead of reading smsStore. backbtn records whether the favourites
	 * view is open.
	 */
	Boolean loadAllowed = true,tempFlag=false,pendingFlag=false,bCheck =false,useNet =false,backbtn=false,adscheck=false;
	boolean logedIn = false,checkSms = false;
	ExceptionReporter reporter;	
	TextView text;
	Timer timer;
	TextWatcher tw;
	/**
	 * Filled by the rate-list lookup in showMenu and read by rateAdapter's click handler for the
	 * name in the dialog title.
	 */
	private ArrayList<HashMap<String, String>> myRateList = new ArrayList<HashMap<String,String>>();
	/**
	 * Banner bitmaps the timer rotates through; the index shown is adsNum.
	 */
	ArrayList<Bitmap> adsList = new ArrayList<Bitmap>();
	// the ads_id of each banner in adsList, in the same order: banners are added as they come, not in the order of ads
	ArrayList<String> adsIds = new ArrayList<String>();
	/**
	 * Rows from serverConnection.getAds. Each row carries an ads_id, and a first row with
	 * error_code means there is nothing to show.
	 */
	private ArrayList<HashMap<String, String>> ads = new ArrayList<HashMap<String,String>>();
	TimerTask timerTask;
	/**
	 * Answer of the accept-info lookup in showMenu; the handler reads its user_name and date keys.
	 */
	HashMap<String, String> adminAcceptMap = new HashMap<String, String>();
	/**
	 * Index into adsList and adsIds of the banner now shown; the timer task sets it and the
	 * banner's click handler reads it.
	 */
	int adsNum=0;
	Integer minAds=0,maxAds=0;
	DownloadAndReadImage dImage;
	Bitmap adsPic = null;
	SearchView mSearchView;
	MenuItem actionMenuItem;
	boolean isLight = false;
	/**
	 * Latest query given to searchSms; a search result is applied only if its own query still
	 * equals this.
	 */
	String searchStr = ""; 
	/**
	 * Built anew by each showUserSms call, so it always works on that call's adapter.
	 */
	private Runnable returnRes1;

	/**
	 * Menu items are later told apart by numeric shortcut, not by id: onOptionsItemSelected
	 * switches on getNumericShortcut. When SDK_INT > 7 the search item hosts a SearchView whose
	 * text feeds searchSms; on older systems it is a plain icon and a tap opens the showSearch
	 * dialog.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Build.VERSION.SDK_INT > 7) {
			try {
				// The SearchView takes the action bar's themed context so its colours match the
				// bar; a failure here leaves the menu without the search item.
				mSearchView = new SearchView(getSupportActionBar().getThemedContext());
				mSearchView.setQueryHint("عبارت مورد جستجو");
				mSearchView.setOnQueryTextListener(queryTextListener);
				menu.add("جستجو").setNumericShortcut('1').setIcon(R.drawable.img_search_dark).setActionView(mSearchView)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW); 
			} catch (IllegalStateException e) { 
				e.printStackTrace();
			}catch (Exception e) { 
				e.printStackTrace();
			}
		}else{
			menu.add("جستجو").setNumericShortcut('1').setIcon(R.drawable.img_search_dark)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		menu.add("علاقه مندی ها").setNumericShortcut('2').setIcon(R.drawable.img_fave_dark)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add("برترین پیامک ها").setNumericShortcut('3').setIcon(isLight? R.drawable.png_top : R.drawable.png_top)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); 
		menu.add("حذف پیامک های ذخیره شده").setNumericShortcut('5').setIcon(isLight? R.drawable.png_back : R.drawable.png_back)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); 
		menu.add("صفحه اصلی").setNumericShortcut('4').setIcon(isLight? R.drawable.png_back : R.drawable.png_back)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); 
		
		return true;
	}
	
    /**
     * Both a submit and every change of text run searchSms, so a search starts per keystroke;
     * returning false leaves the SearchView's own handling in place.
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
	

	/**
	 * Home (the up arrow) finishes the screen. The other items are matched by shortcut: '1' only
	 * acts on systems where the SearchView was not built, '2' toggles favourites, '3' opens the
	 * top list, '4' finishes and '5' clears the stored messages of this category.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == android.R.id.home) {
				onDestroy();
				finish();
			} 
			// Kept in a field so that faveMenu can swap this item's icon between favourite and
			// back.
			actionMenuItem = item;
			switch (actionMenuItem.getNumericShortcut()) {
			case '1':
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
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onOptionsItemSelected(actionMenuItem);
	}
	
	/**
	 * Returning false after onBackPressed lets the menu go on with its default handling of the
	 * click.
	 */
	private MenuItem.OnMenuItemClickListener backMenuItem = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			onBackPressed();
			return false;
		}
	};
	
	/**
	 * Asks for a yes/no answer in a dialog that cannot be cancelled by the back key or an outside
	 * tap, so one of the two buttons has to close it.
	 */
	private void clearAllSms() { 
		try { 
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(false);
			alert.setTitle("پیامک");
			alert.setMessage("آیا می خواهید کلیه پیامک های ذخیره شده این بخش را حذف کنید؟");
			alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try { 
						// Only the current category, c_id, is passed to clearCat.
						smsStore.clearCat( c_id );
						
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			alert.setNegativeButton("خیر",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
							dialog.dismiss();
						}
					});
			AlertDialog msgbox = alert.create();
			msgbox.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	private MenuItem.OnMenuItemClickListener searchMenuItem = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			showSearch();
			return false;
		}
	};

	/**
	 * The worker only builds dImage when online and then signals the handler; the cache read, or
	 * the download on a first visit, happens when the handler calls getBitmapImage.
	 */
	private MenuItem.OnMenuItemClickListener adsMenuItem = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			final ImageView ivCurrent = (ImageView) findViewById(R.id.img_ads);
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					ivCurrent.setImageBitmap(dImage.getBitmapImage());
				}
			};
			Thread checkUpdate = new Thread() {
				public void run() {
					if (serverConnection.isOnline()) {
						dImage = new DownloadAndReadImage("http://sms-app.example/pic/1.png", 1);
					}
					handler.sendEmptyMessage(0);
				}
			};
			checkUpdate.start();
			return false;
		}
	};
	
	/**
	 * A non-blank query empties mylist, stops paging (loadingMore and loadAllowed false), shows
	 * the spinner footer and starts a worker that looks up at most 50 matches, from
	 * serverConnection when online and smsStore otherwise. Example: typing "ab" then "abc" starts
	 * two searches; if the "ab" one finishes last, "ab" no longer equals searchStr "abc" and its
	 * result is dropped.
	 */
	private void searchSms(String str) {
		// The query now typed: a search made for an earlier keystroke does not land.
		searchStr = str;
		try {
			if (str.trim().compareTo("") != 0) {
				mylist.clear();
				loadingMore = false;
				loadAllowed = false;
				// Removing first keeps a single copy of the footer, and the false argument makes
				// it unselectable. The adapter is set again because on older Android versions a
				// footer added after setAdapter is not shown.
				list.removeFooterView(footerView);
				list.addFooterView(footerView, null, false);
				list.setAdapter(adapter);
				// A Handler made here is bound to the UI thread. The worker only finds the
				// matches; handleMessage makes them mylist and installs their adapter, while str is
				// still the query typed.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						if (str.equals(searchStr)) {
							mylist = (ArrayList<HashMap<String, String>>) message.obj;
							adapter = new SmsAdapter(Sms.this, mylist);
							list.removeFooterView(footerView);
							list.setAdapter(adapter);
						}
					}
				};
				Thread checkUpdate = new Thread() {
					public void run() {
						ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();
						if (serverConnection.isOnline()) {
							try {
								// A failed lookup leaves found empty, so the handler still
								// replaces the spinner with an empty list.
								found = serverConnection.getSearchSms(str.trim(), c_id,50);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								found = smsStore.searchSms(c_id, str.trim(),50);
							} catch (Exception e) {
 							}
						}

						// The matches travel as the message's obj, so the worker never touches
						// mylist or adapter itself.
						handler.sendMessage(handler.obtainMessage(0, found));
					}
				};
				checkUpdate.start();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Blank or whitespace-only queries come here: the list is emptied and shown with a fresh
		// adapter, and paging is not turned back on.
		try {
			mylist.clear();
			adapter = new SmsAdapter(Sms.this, mylist);
			list.setAdapter(adapter);
		} catch (Exception e) {
 		}
	}	
	
	
	 /**
	  * The dialog item index picks the size of the top list: 0 gives 20, 1 gives 50 and 2 gives
	  * 100; other values do nothing.
	  */
	 private DialogInterface.OnClickListener bestSmsItemClick = new DialogInterface.OnClickListener() {
		 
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
		
	/**
	 * Hides the send bar (rltSend) and offers the three list sizes; the chosen one goes to
	 * showTopRated through bestSmsItemClick.
	 */
	private void topSms(){
		rltSend.setVisibility(View.GONE);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(Sms.this );
		CharSequence items[] = {"20 پیامک برتر","50 پیامک برتر","100 پیامک برتر"};
		alertDialog.setItems(items, bestSmsItemClick);
		alertDialog.show();
	}
	
	/**
	 * Toggles on backbtn. Opening loads the favourites of c_id, turns the menu icon into a back
	 * arrow, removes the footer and stops paging; closing restores the favourite icon, puts a
	 * fresh footer back and reloads the category through listSms.
	 */
	private void faveMenu() {
		try {
			if (!backbtn) {
				mylist.clear();
				// The old list is cleared before being replaced, so any page fetched for it no
				// longer lands on screen because it is not mylist any more.
				mylist = smsStore.getFaveSms(c_id);
				adapter = new SmsAdapter(this, mylist);
				list = (ListView) findViewById(R.id.list_sms);
				list.setAdapter(adapter);
				actionMenuItem.setIcon(isLight ? R.drawable.img_back : R.drawable.img_back_dark);
				backbtn = true;
				list.removeFooterView(footerView);
				loadingMore = false;
			} else {
				mylist.clear();
				adapter = new SmsAdapter(this, mylist);
				list.setAdapter(adapter);
				actionMenuItem.setIcon(isLight ? R.drawable.img_fave : R.drawable.img_fave_dark);
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new footer view is inflated and stored in footerView, so later
				// removeFooterView calls act on this one.
				footerView = inflater.inflate(R.layout.loading_footer, null, false);
				list.addFooterView(footerView, null, false);
				list.setAdapter(adapter);
				// The section's rows load into a fresh list with an adapter of its own, which
				// Loading binds to the list view; favourites open again on the next tap.
				mylist = new ArrayList<HashMap<String, String>>();
				adapter = new SmsAdapter(this, mylist);
				backbtn = false;
				listSms(); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Older-system search: a dialog with an EditText. Its positive button is given a new click
	 * listener after show(), since getButton only returns a button once the dialog is shown; that
	 * way an empty query shows a toast and keeps the dialog open instead of closing it.
	 */
	protected void showSearch() {
		try {
			final EditText input = new EditText(this);
			dialog = new AlertDialog.Builder(Sms.this)
					.setTitle("جستجوی پیامک")
					.setMessage("عبارت مورد جستجو را وارد کنید")
					.setView(input)
					.setPositiveButton("جستجو", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
											int whichButton) {
								}
					}).setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
											int whichButton) {
								}
					}).show();
			Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// Holds the dialog so the worker started by a tap can dismiss it once the lookup
			// begins.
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
						loadAllowed = false;
						list.removeFooterView(footerView);
						list.addFooterView(footerView, null, false);
						list.setAdapter(adapter);
						// The worker replaces mylist and adapter; this handler, on the UI thread,
						// removes the spinner and binds whatever adapter the worker left.
						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message message) {
								list.removeFooterView(footerView);
								list.setAdapter(adapter);
							}
						};
						Thread checkUpdate = new Thread() {
							public void run() {

								if (serverConnection.isOnline()) {
									try {
										dialog.dismiss();
										mylist = serverConnection.getSearchSms(input.getText().toString().trim(), c_id,50);
										adapter = new SmsAdapter(Sms.this, mylist);
									} catch (Exception e) {
									}
								} else {
									try {
										dialog.dismiss();
										mylist = smsStore.searchSms(c_id, input.getText().toString().trim(),50);
										adapter = new SmsAdapter(Sms.this, mylist);
									} catch (Exception e) {
									}
								}

								handler.sendEmptyMessage(0);
							}
						};
						checkUpdate.start();
					} else {
						Toast.makeText(getApplicationContext(), "طول عبارت وارد شده کافی نیست", Toast.LENGTH_SHORT).show();
					}
				}
			}
			theButton.setOnClickListener(new CustomListener(dialog));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Order matters here: the theme is set before the content view is inflated, the footer exists
	 * before the dropdown listener can use it, and the dropdown is selected last, which starts the
	 * first load. Extras give fave, c_id and user_id; without extras they stay 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		SharedPreferences myPrefs = this.getSharedPreferences("p",
				MODE_PRIVATE);
		LayoutInflater li = LayoutInflater.from(this);
		View content = li.inflate(R.layout.sms_list, null);
		// The background colour is read from the "back_color" preference, with "#292929" when none
		// is stored.
		content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
		this.setContentView(content);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		reporter = ExceptionReporter
				.register(Sms.this);
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				fave = extras.getInt("fave");
				c_id = extras.getInt("c_id");
				user_id = extras.getInt("user_id");
			}
			serverConnection = new conn(this);
			smsStore = new fn(this);
			list = (ListView) findViewById(R.id.list_sms);
			list.setFastScrollEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.loading_footer, null, false);
			// The loading image must be a bitmap drawable, or the cast below throws and the catch
			// at the end shows the error toast.
			ImageView iv = (ImageView) footerView.findViewById(R.id.loading_more_img);
			Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate1);
			((BitmapDrawable) iv.getDrawable()).setAntiAlias(true);
			iv.startAnimation(rotate);
			// Resetting and starting the rotation makes the spinner turn from the first frame.
			rotate.reset();
			rotate.start();

			// adding spinner

			getSupportActionBar().setDisplayShowTitleEnabled(false);
			Context context = getSupportActionBar().getThemedContext();
			ArrayAdapter<CharSequence> catList = new ArrayAdapter<CharSequence>(
					context, R.layout.sherlock_spinner_dropdown_item);
			// Dropdown entries keep the order getCatList returns; a selection at position p sets
			// c_id to p + 1, so that order has to match category ids 1, 2, 3 and so on.
			ArrayList<Map<String, String>> catlist = smsStore.getCatList();
			for (int i = 0; i < catlist.size(); i++) {
				catList.add(catlist.get(i).get("cat_name"));
			}
			catList.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item); 
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			// Runs on each category selection. fave == 1 (set from the extras) shows favourites
			// once, with getFaveSms(0), and is then reset, so the next selection loads normally;
			// otherwise user_id decides between a normal listing and a per-user one.
			getSupportActionBar().setListNavigationCallbacks(catList, new ActionBar.OnNavigationListener() {
				public boolean onNavigationItemSelected(int itemPosition,long itemId) {
					try {
						c_id = itemPosition + 1;
						try {
							// The footer is dropped first so that the addFooterView below does not
							// stack a second copy.
							list.removeFooterView(footerView);
						} catch (Exception e) {
						}
						if (fave == 1) {
							loadingMore = false;
							mylist = smsStore.getFaveSms(0);
							adapter = new SmsAdapter(Sms.this, mylist);
							list.setAdapter(adapter);
							fave = 0;
						} else {
							if (user_id == 0) {
								// The section's rows load into a fresh list, with the footer below;
								// Loading binds its adapter to the list view.
								mylist = new ArrayList<HashMap<String, String>>();
								adapter = new SmsAdapter(Sms.this, mylist);
								list.addFooterView(footerView, null, false);
								listSms();
							} else {
								// Loading fills this category's server counters, connLastSms among
								// them. Its onPostExecute calls showUserSms(1) once it has.
								new Loading().execute();
							}
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
					return false;  
				}
			});
 			// Selecting the dropdown entry for c_id makes the navigation listener above run, which
 			// starts the first load.
 			getSupportActionBar().setSelectedNavigationItem(c_id - 1);
			// Found by the same id as list, so userList is the same ListView; a scroll listener
			// set through either one replaces the other's.
			userList = (ListView) findViewById(R.id.list_sms);
			userList.setFastScrollEnabled(true);
			// adding spinner end
			list.setScrollingCacheEnabled(false);
			// A long press records the row position in listpos and opens showMenu for the matching
			// entry of mylist, so mylist has to match the rows on screen.
			list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
						@Override
						public void onCreateContextMenu(ContextMenu menu,
								View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
							if (v.getId() == R.id.list_sms) {
								AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
								listpos = info.position;
								showMenu(mylist.get(listpos));
							}
						}
					});
			rltSend = (RelativeLayout) findViewById(R.id.rlt_show_sms_send);
			ImageButton btn_BigEdit = (ImageButton) findViewById(R.id.btn_show_sms_big_input);
			btn_BigEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Hands the typed text to smsStore.newsms with the current category and the
                    // value 1.
                    smsStore.newsms(text.getText().toString(), c_id, 1);
                }
            });
			text = (TextView) findViewById(R.id.admin_edit_sms_text);
			final Button btn_send = (Button) findViewById(R.id.btn_send_sms);
			// Send starts disabled, and the watchers below switch it with the text.
			// afterTextChanged runs last, so the text length decides: deleting one character of
			// "ab" gives count 0 in onTextChanged, which disables, but afterTextChanged then sees
			// length 1 and enables again.
			btn_send.setEnabled(false);
			btn_send.setOnClickListener(new View.OnClickListener() {
				
                @Override
                public void onClick(View v) {
                    smsStore.sendSms(text.getText().toString().trim(), c_id, 1);
                }
            });
			text.addTextChangedListener(new TextWatcher() {
				
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (count>0) { 
                        btn_send.setEnabled(true);
                    }
                    if (count ==0 ) { 
                        btn_send.setEnabled(false);
                    }
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,int after) {
                    if (count>0) { 
                        btn_send.setEnabled(true);
                    }
                    if (count ==0 ) { 
                        btn_send.setEnabled(false);
                    }
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length()>0) { 
                        btn_send.setEnabled(true);
                    }
                    if (s.length() ==0) { 
                        btn_send.setEnabled(false);
                    }
                }
            });
			// Sets the same states from the same values as the first watcher, so the final enabled
			// state is unchanged.
			text.addTextChangedListener(new TextWatcher() {
				
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (count>0) { 
                        btn_send.setEnabled(true);
                    }
                    if (count ==0 ) { 
                        btn_send.setEnabled(false);
                    }
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,int after) {
                    if (count>0) { 
                        btn_send.setEnabled(true);
                    }
                    if (count ==0 ) { 
                        btn_send.setEnabled(false);
                    }
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length()>0) { 
                        btn_send.setEnabled(true);
                    }
                    if (s.length() ==0) { 
                        btn_send.setEnabled(false);
                    }
                }
            });
			// A View holds one click listener, so this one replaces the listener set just above.
			btn_send.setOnClickListener(new View.OnClickListener() {
				
                @Override
                public void onClick(View v) {
                    smsStore.sendSms(text.getText().toString().trim(), c_id, 1);
                }
            });
			
		} catch (Exception e) {
			// Any failure while building the screen is printed and reported to the user with a
			// toast.
			e.printStackTrace();
			Toast.makeText(
					getApplicationContext(),
					"خطا در سیستم.لطفا برنامه را دوباره اجرا کنید",
					Toast.LENGTH_SHORT).show();
		}

		super.onCreate(savedInstanceState);
	}

	/**
	 * Opens the system chooser with the text as a plain-text share.
	 */
	protected void share(String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(i, "اشتراک گذاری از طریق"));
	}

	/**
	 * Returns the device id TelephonyManager reports for this phone.
	 */
	private String getImei() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Builds a dialog from sms_menu for one message row (map) and wires its actions: rating
	 * counts, the accept-info button for some user types, the rater list, delete request, forward,
	 * copy, share and the favourite pair. Most views are reached through their parent layouts, so
	 * the nesting of sms_menu has to match these lookups.
	 */
	protected void showMenu(final HashMap<String, String> map) {
		try {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.sms_menu, null);
			final LinearLayout itemMain = (LinearLayout) layout
					.findViewById(R.id.msg_send_lnr);
            ScrollView scrol = (ScrollView)itemMain.findViewById(R.id.scrol_sms_show);
            LinearLayout item = (LinearLayout)scrol.findViewById(R.id.sms_show);
			RelativeLayout lnr_top = (RelativeLayout) item
					.findViewById(R.id.msg_send_lnr_top);
			LinearLayout lnr_top_left = (LinearLayout) lnr_top
					.findViewById(R.id.lnr_top_left);
			LinearLayout lnr_top_rate = (LinearLayout) lnr_top_left
					.findViewById(R.id.lnr_top_rate);
			LinearLayout lnr_rate = (LinearLayout) lnr_top_rate
					.findViewById(R.id.lnr_rate);
			final TextView txt_rate_up = (TextView) lnr_rate
					.findViewById(R.id.txt_rate_up);
			final TextView txt_rate_down = (TextView) lnr_rate
					.findViewById(R.id.txt_rate_down);
			final ImageButton btn_accept_admin = (ImageButton) lnr_top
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
			final LinearLayout btn_forward = (LinearLayout) lnr_1
					.findViewById(R.id.sms_list_menu_btn_forward);
			final LinearLayout btn_report = (LinearLayout) lnr_1
					.findViewById(R.id.sms_list_menu_btn_report);
			final LinearLayout btn_copy = (LinearLayout) lnr_2
					.findViewById(R.id.sms_list_menu_btn_copy);
			final LinearLayout btn_share = (LinearLayout) lnr_2
					.findViewById(R.id.sms_list_menu_btn_share);
			final LinearLayout btn_setfave = (LinearLayout) lnr_3
					.findViewById(R.id.sms_list_menu_btn_setfave);
			final LinearLayout btn_delfave = (LinearLayout) lnr_3
					.findViewById(R.id.sms_list_menu_btn_delfave);
			txt_rate_up.setText("+" + map.get("rate_up"));
			txt_rate_down.setText("-" + map.get("rate_down"));
			// The accept-info button is shown only when splash.user_type is 3, 4, 5 or 23.
			if (splash.user_type == 5 || splash.user_type == 4
					|| splash.user_type == 3 || splash.user_type == 23) {
				btn_accept_admin.setVisibility(View.VISIBLE);
				btn_accept_admin.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						smsStore.showLoading("");
						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message message) {
								try {
									smsStore.cancelLoading();
									// A date longer than six characters is shown on a second line
									// under the name. A map without "date" makes the length call
									// throw, and the catch then skips the toast.
									if (adminAcceptMap.get("date").length() > 6) {
										smsStore.showToast(adminAcceptMap.get("user_name") + "\n" + adminAcceptMap.get("date"), Toast.LENGTH_SHORT);
									}else{
										smsStore.showToast(adminAcceptMap.get("user_name"), Toast.LENGTH_SHORT);
									}
								} catch (Exception e) {
					                e.printStackTrace();
					            }
							}
						};
						Thread checkUpdate = new Thread() {
							public void run() {

								if (serverConnection.isOnline()) {
									try {
										adminAcceptMap = serverConnection.getSmsAcceptAdmin(map.get("sms_id"));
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
			lnr_top_rate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (serverConnection.isOnline()) {
                        try {
                        	// Stored in the field so that rateAdapter's user-info option can pass
                        	// the same message id.
                        	sms_id = Integer.valueOf(map.get("sms_id"));
                            final ProgressDialog progressDialog = new ProgressDialog(Sms.this);
                            progressDialog.setMessage("لطفا کمی صبر کنید...");
                            progressDialog.setCancelable(true);
                            progressDialog.setIndeterminate(false);
                            progressDialog.show();
                            final Handler handler = new Handler() {
                                @Override
                                public void handleMessage(Message message) {
                                    try {
                                        progressDialog.dismiss();
                                        // An empty answer, or a first row without rate_value,
                                        // counts as "no ratings", so a reply holding a single
                                        // error row shows the toast instead of a list.
                                        if (myRateList.size()>0) {
                                            if (myRateList.get(0).containsKey("rate_value")) {
                                                AlertDialog.Builder builder =  new AlertDialog.Builder(Sms.this);
                                                builder.setTitle("امتیازات کاربران("+myRateList.size()+")");
                                                final LayoutInflater inflater = getLayoutInflater();
                                                View dialoglayout = inflater.inflate(R.layout.main_cats, null);
                                                ListView modeList = (ListView) dialoglayout.findViewById(R.id.list_cat);
                                                rateAdapter ra = new rateAdapter(Sms.this, myRateList);
                                                modeList.setAdapter(ra);
                                                builder.setView(dialoglayout);
                                                rateDialog = builder.create();
                                                rateDialog.show();
                                            }else{
                                                smsStore.showToast("امتیازی داده نشده است", Toast.LENGTH_SHORT);
                                            }
                                        }else{
                                            smsStore.showToast("امتیازی داده نشده است", Toast.LENGTH_SHORT);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                  }
                            };
                            Thread checkUpdate = new Thread() {
                                public void run() {
                                    if (serverConnection.isOnline()) {
                                        try {
                                        	myRateList = serverConnection.getSmsRateList(map.get("sms_id"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    handler.sendEmptyMessage(0);
                                }
                            };
                            checkUpdate.start();

                        } catch (Exception e) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    "خطا در دریافت اطلاعات",
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(),"برای مشاهده امتیازات باید به اینترنت متصل شوید", Toast.LENGTH_SHORT).show();   
                    }
                    
                }
            });
			btn_report.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A delete request needs both a connection and a login; each missing condition
					// shows its own toast.
					if (serverConnection.isOnline()) {
						if (checkUserLogin()) {
							final AlertDialog alert = new AlertDialog.Builder(
									Sms.this).create();
							alert.setCancelable(false);
							alert.setTitle("پیامک");
							alert.setMessage("آیا درخواست حذف این پیامک را دارید؟");
							alert.setButton("بله",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												progressDialog = new ProgressDialog(
														Sms.this);
												progressDialog
														.setMessage("لطفا کمی صبر کنید...");
												progressDialog
														.setCancelable(true);
												progressDialog
														.setIndeterminate(false);
												progressDialog.show();
												final Handler handler = new Handler() {
													@Override
													public void handleMessage(
															Message message) {
														progressDialog.dismiss();
													}
												};
												Thread checkUpdate = new Thread() {
													public void run() {
														// Sent on a worker, then the handler closes the
														// progress dialog on the UI thread whatever the
														// outcome.
														serverConnection .sendSmsReport(map .get("sms_id"));
														handler.sendEmptyMessage(0);
													}
												};
												checkUpdate.start();
											} catch (Exception e) {
												e.printStackTrace();
												Toast.makeText(
																getApplicationContext(),
																"خطا در ارسال گزارش",
																Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
							alert.setButton2("خیر",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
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
						Toast.makeText(
								getApplicationContext(),
								"برای درخواست حذف باید به اینترنت متصل شوید",
								Toast.LENGTH_LONG).show();
					}
				}
			});
			btn_forward.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the messaging app with the row's text as the body and no recipient.
					Intent sendIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("sms:"));
					sendIntent.putExtra("sms_body", map.get("text"));
					startActivity(sendIntent);
				}
			});
			btn_copy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The old android.text ClipboardManager is used; setText replaces what the
					// clipboard held.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(map.get("text"));
					Toast.makeText(getApplicationContext(),
							"پیامک در حافظه کپی شد", Toast.LENGTH_SHORT).show();
				}
			});
			// Of the two favourite buttons only the one that applies is enabled, and the other is
			// dimmed to half opacity by a zero-length AlphaAnimation that keeps its end state.
			if (smsStore.isFave(Integer.valueOf(map.get("sms_id")))) {
				btn_delfave.setEnabled(true);
				btn_setfave.setEnabled(false);
				AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends
				btn_setfave.startAnimation(alpha);
				btn_delfave.clearAnimation();
			} else {
				btn_delfave.setEnabled(false);
				btn_setfave.setEnabled(true);
				AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends
				btn_delfave.startAnimation(alpha);
				btn_setfave.clearAnimation();
			}
			btn_share.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					share(map.get("text"));
				}
			});
			btn_delfave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Checked again on tap, so the store only changes when the state matches what
					// the buttons show.
					if (smsStore.isFave(Integer.valueOf(map.get("sms_id")))) {
						smsStore.setFaveSms(
								Integer.valueOf(map.get("sms_id")), 0);
						Toast.makeText(getApplicationContext(),
								"از علاقه مندی ها حذف شد", Toast.LENGTH_SHORT)
								.show();
						btn_delfave.setEnabled(false);
						btn_setfave.setEnabled(true);
						AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Tell it to persist after the animation ends
						btn_delfave.startAnimation(alpha);
						btn_setfave.clearAnimation();
					}
				}
			});
			btn_setfave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!smsStore.isFave(Integer.valueOf(map.get("sms_id")))) {
						smsStore.setFaveSms(
								Integer.valueOf(map.get("sms_id")), 1);
						Toast.makeText(getApplicationContext(),
								"به علاقه مندی ها اضافه شد", Toast.LENGTH_SHORT)
								.show();
						btn_delfave.setEnabled(true);
						btn_setfave.setEnabled(false);
						AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Tell it to persist after the animation ends
						btn_setfave.startAnimation(alpha);
						btn_delfave.clearAnimation();
					}
				}
			});
			// The dialog is kept in a field because showUserSmsDialog dismisses it when a per-user
			// listing starts.
			menuDialog = new Dialog(this,R.style.ThemeDialogCustom);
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
	 * Starts a per-user listing of category c_id. code is passed to serverConnection.getUserSms:
	 * callers use 1 when user_id is a user id and 2 when it holds an sms_id because the row had
	 * u_id 0. It puts a fresh mylist and adapter with the spinner footer on screen, resets the end
	 * flags, installs the scroll listener and builds the page runnable and returnRes1.
	 */
	protected void showUserSms(Integer code) {
		try {
			// A host that reports a same-item selection again would call back into here without end.
			if (getSupportActionBar().getSelectedNavigationIndex() != c_id - 1)
				getSupportActionBar().setSelectedNavigationItem(c_id - 1);
			try {
				// Dropped first so that the footer is not added twice.
				list.removeFooterView(footerView);
			} catch (Exception e) {
				
			}
			mylist = new ArrayList<HashMap<String, String>>();
			adapter = new SmsAdapter(this,mylist);
			adapter.clear();
			list.setAdapter(adapter);
			list.addFooterView(footerView, null, false);
			list.setAdapter(adapter); 
			end_user_sms =false;
			loadingMore1 = false;
			userList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					// Example: first visible 10 and 8 visible of 18 gives 18 == 18, so the end is
					// on screen and a page starts unless one is in flight or the end was reached.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if ((lastInScreen == totalItemCount) && !loadingMore1) {
						loadingMore1 = true;
						Thread thread = new Thread(null, loadMoreListItems1);
						thread.start();
					}
				}
			});
			// Fetches the next 20 rows for user_id: after the last shown sms_id when there are
			// rows, or from connLastSms + 1 online and smsStore.getLastSmsId(c_id) + 1 offline
			// when the list is empty. An empty page sets end_user_sms.
			loadMoreListItems1 = new Runnable() {
				@Override
				public void run() {
					try {
						// The list this page is for: another may be shown by the time it comes.
						final ArrayList<HashMap<String, String>> rows = mylist;
						// get more listitems
						loadingMore1 = true;
						myList = new ArrayList<HashMap<String,String>>();
						if (serverConnection.isOnline()) {
							// Both tests amount to "the list has rows"; the next page is keyed on
							// the last row's sms_id.
							if (mylist.size() >= 1 && !mylist.isEmpty()) {
								myList = serverConnection.getUserSms(c_id,Integer.valueOf(mylist.get(mylist.size() - 1).get("sms_id")),user_id,code,20);
								if (myList.size() == 0) {
									end_user_sms = true;
								}
								
							} else {
								myList = serverConnection.getUserSms(c_id,connLastSms + 1, user_id,code,20);
								if (myList.size() == 0) {
									end_user_sms = true;
								}  
								
							}
						}else{
							if (mylist.size() >= 1 && !mylist.isEmpty()) {
								myList = smsStore.getUserSms(c_id,Integer.valueOf(mylist.get(mylist.size() - 1).get("sms_id")),user_id,20);
								if (myList.size() == 0) {end_user_sms = true;}  
							}else{
								myList = smsStore.getUserSms(c_id,smsStore.getLastSmsId(c_id) + 1, user_id,20);
								if (myList.size() == 0) {end_user_sms = true;}  
							}
						}
						// The page joins that list on the UI thread, where returnRes1 then notifies
						// the adapter, while the list is still shown.
						final ArrayList<HashMap<String, String>> page = myList;
						// Used to merge the temp with the main lists
						runOnUiThread(new Runnable() {
							public void run() {
								rows.addAll(page);
								if (rows == mylist) {returnRes1.run();}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// At the end it shows a toast, removes the spinner and leaves loadingMore1 true so
			// that no further page is requested; otherwise it refreshes the rows and lets
			// scrolling load again.
			returnRes1 = new Runnable() {
		        @Override
		        public void run() {
		            try {
						if (end_user_sms) {
							smsStore.showToast("پیامکی وجود ندارد", Toast.LENGTH_SHORT);
							list.removeFooterView(footerView);
							loadingMore1 = true;
						}else{
							adapter.notifyDataSetChanged();
	                        loadingMore1 = false;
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
	
	/**
	 * Installs the paging scroll listener for normal listings and then runs Loading, whose
	 * onPostExecute fetches the first page. The listener only fires while loadingMore is true and
	 * clears it before starting a thread, so one request runs per permission.
	 */
	private void listSms() {
		try {
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					int lastInScreen = firstVisibleItem + visibleItemCount;
					// Example: first visible 12 and 8 visible of 20 gives 20 == 20, so with
					// loadingMore true the next page starts.
					if ((lastInScreen == totalItemCount) && loadingMore) {
						loadingMore = false;
						Thread thread = new Thread(null, loadMoreListItems);
						thread.start();
					}
				}
			});
			(new Loading()).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Runnable loadMoreListItems1;

	/**
	 * Runs only while addMore is true and posts its work to the UI thread, since callers run on
	 * workers. It removes the spinner footers, refreshes the rows and puts a retry footer whose
	 * button brings the spinner back and runs a new Loading.
	 */
	private void showMore() {
        if (addMore) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Each removeFooterView call takes out at most one copy, and the count is
                        // read again on each pass.
                        for (int i = 0; i < list.getFooterViewsCount(); i++) {
                        	list.removeFooterView(footerView);
                        }
                    } catch (Exception e) {}
                    try {
                    	adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View view = inflater.inflate(R.layout.loading_more_footer, null);
                        LinearLayout lnr_main = (LinearLayout) view.findViewById(R.id.loadingmore);
                        final Button btn = (Button) lnr_main.findViewById(R.id.loading_more_btn);
                        btn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                            	if (list.getFooterViewsCount() >= 1) {
		                      		  for (int i = 0; i < list.getFooterViewsCount(); i++) {
		                      			list.removeFooterView(view);
		                      		  }
		                      	}
		                      	adapter.notifyDataSetChanged(); 
		                      	list.addFooterView(footerView, null, false);
		                      	adapter.notifyDataSetChanged();
                                new Loading().execute();
                            }
                        });
                        if (list.getFooterViewsCount() >= 1) {
                      		  for (int i = 0; i < list.getFooterViewsCount(); i++) {
                      			list.removeFooterView(view);
                      		  }
                      	}
                        // The retry footer is added only when no footer is left, so it never sits
                        // next to the spinner.
                        if (list.getFooterViewsCount() == 0) {list.addFooterView(view); }
                        int i = list.getFooterViewsCount();
                        adapter.notifyDataSetChanged(); 
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
	
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			// get more listitems
			getMoreSms();
		}
	};

	/**
	 * Runs on a worker. With rows shown it pages from the last sms_id: online, while the server
	 * count is above the stored count, it takes rows from the server and stores them; otherwise it
	 * refreshes rates and reads smsStore. With no rows it starts from connLastSms + 1. Offline it
	 * reads smsStore until useNet is set, after which the retry button is shown instead.
	 */
	protected void getMoreSms() {
		try {
			// Cleared at once so the scroll listener cannot start a second request while this one
			// runs.
			loadingMore = false;
			// The list this page is for: another may be shown by the time it comes.
			final ArrayList<HashMap<String, String>> rows = mylist;
			ArrayList<HashMap<String, String>> myList = new ArrayList<HashMap<String,String>>();
			if (mylist.size() >= 1 && !mylist.isEmpty()) {
				currentid = Integer.valueOf(mylist.get(mylist.size() - 1).get("sms_id"));
				loadAllowed = true;
				if (serverConnection.isOnline()) {
					// The server reports more rows than smsStore holds for this category, so
					// paging may have to come from the server.
					if (connSmsCount > smsStore.getSmsCount(c_id)) {
						if (smsStore.getFirstSmsId(c_id)>=connFirstSms) {
							// Example: connFirstSms 1, stored first id 40 and currentid 61 pass
							// both tests, so getSms(c_id, 61, 0, 20) asks the server for the next
							// 20 rows below 61.
							if (currentid >= connFirstSms) {
								try {
									myList = serverConnection.getSms(c_id,currentid,connFirstSms - 1, getLimit);
									addMore = false;
								} catch (Exception e) {
									addMore = true;
									showMore();
									e.printStackTrace();
								}
								// Rows from the server are handed to smsStore.addAllSms as well as
								// shown; after a failure myList is empty.
								smsStore.addAllSms(myList, c_id);
							} else {
								try {
									// The requested rows are below connFirstSms, so only their
									// rates are refreshed from the server and the rows themselves
									// are read from smsStore.
									smsStore.updateSmsRate(serverConnection.getSmsRate(
											c_id,currentid, connFirstSms, getLimit), c_id);
									myList = smsStore.getSms(c_id,Integer.valueOf(mylist.get(mylist.size() - 1).get("sms_id")),
											0, getLimit,sortCode);
									addMore = false;
								} catch (Exception e) {
									e.printStackTrace();
									addMore = true;
									showMore();
								}
							}
						}

					} else {
						// smsStore already holds as many rows as the server reports, so rates are
						// refreshed and the page is read from smsStore with the chosen sortCode.
						try {
							smsStore.updateSmsRate(serverConnection.getSmsRate(
									c_id,Integer.valueOf(mylist.get(mylist.size() - 1).get("sms_id")), connFirstSms,getLimit), c_id);
							myList = smsStore.getSms(c_id,Integer.valueOf(mylist.get(mylist.size() - 1).get("sms_id")),
									0, getLimit,sortCode);
							addMore = false;
						} catch (Exception e) {
							e.printStackTrace();
							addMore = true;
							showMore();
						}
					}
				} else {
					if (!useNet) {
						myList = smsStore.getSms(c_id,Integer.valueOf(mylist.get(mylist.size() - 1).get("sms_id")), 0,getLimit,sortCode);
						addMore = false;
					} else {
						addMore = true;
						showMore();
					}
				}
			} else {
				if (serverConnection.isOnline()) {
					Integer fnlast = smsStore.getLastSmsId(c_id);
					// Example: connLastSms 500 and stored last id 480 mean newer rows exist, so
					// the first page asks the server for up to 20 rows from 501 down to 480.
					if (connLastSms > fnlast) {
						try {
							myList = serverConnection.getSms(c_id,connLastSms + 1,fnlast, getLimit);
							addMore = false;
						} catch (Exception e) {
							addMore = true;
							showMore();
							e.printStackTrace();
						}
						smsStore.addAllSms(myList, c_id);
					} else {
						myList = smsStore.getSms(c_id,connLastSms + 1, 0,getLimit,sortCode);
					}
				} else {
					if (mylist.size() >= 1) {
						addMore = true;
						showMore();
					} else {
						myList = smsStore.getSms(c_id,connLastSms + 1, 0,getLimit,sortCode);
						if (myList.size() > 0) {} else {
							// Nothing stored for this category: a toast says so and the spinner is
							// removed; loadingMore stays false, so scrolling loads nothing more.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(),"تا کنون در این بخش پیامکی اضافه نشده است",Toast.LENGTH_SHORT).show();
									list.removeFooterView(footerView);
								}
							});
							loadingMore = false;
						}
					}
				}
			}
			// This runs on a worker thread, so the page joins that list on the UI thread, just
			// before returnRes notifies the adapter, while the list is still shown.
			final ArrayList<HashMap<String, String>> page = myList;
			// Used to merge the temp with the main lists
			runOnUiThread(new Runnable() {
				public void run() {
					rows.addAll(page);
					if (rows == mylist) {returnRes.run();}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	} 
	
	/**
	 * A login counts when the "p" preferences hold "aucode"; the stored user fields are then
	 * copied into u_name, u_id, u_user and u_email. Without it the result is false and those
	 * fields keep their values.
	 */
	private Boolean checkUserLogin() {
		Boolean result = false;
		SharedPreferences myPrefs = getSharedPreferences("p",MODE_PRIVATE);
		if (myPrefs.contains("aucode")) {
			u_name = myPrefs.getString("user_name", "");
			u_id = myPrefs.getString("user_id", "");
			u_user = myPrefs.getString("user_user", "");
			u_email = myPrefs.getString("user_email", "");
			result = true;
			logedIn = true;
		}
		return result;
	}
	
	/**
	 * Runs on the UI thread after each page. Once mylist reaches connSmsCount the spinner goes and
	 * paging stops; otherwise the rows are refreshed and paging is allowed again unless a failure
	 * set addMore. Example: count 45 with pages of 20 stops after the third page, at 45 rows. A
	 * count of 0 leaves paging off.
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
	 * code 1 sends -1 and code 2 sends +1; any other code, or no connection, sends nothing. A
	 * failed send shows an error toast.
	 */
	private void rate(final Integer sms_id,final Integer code){
		if (serverConnection.isOnline()) {
			try {
				if (code==1) {
					serverConnection.sendSmsRate(sms_id, -1);
				}
				if (code == 2) {
					serverConnection.sendSmsRate(sms_id, 1);
				}
			} catch (Exception e) {
				smsStore.showToast("خطا در امتیاز دهی",Toast.LENGTH_SHORT);
			} 
			
		}
	}
	
	/**
	 * Replaces the list with the best limit messages of c_id. Online, a worker fetches them with
	 * getTopSms and the handler shows them or a "none" toast; offline, smsStore.getTopRated is
	 * shown at once. Paging is off in both cases.
	 */
	private void showTopRated(final int limit){
		try {
			loadingMore = false;
			mylist.clear();
			list.removeFooterView(footerView);
			list.setAdapter(adapter);
			if (serverConnection.isOnline()) {
				list.addFooterView(footerView, null, false);
				list.setAdapter(adapter);
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						// mylist here is the list the worker put in place, or the cleared old one
						// if the fetch failed.
						if (mylist.size()>0) {
							adapter.notifyDataSetChanged();
						}else{
							smsStore.showToast("پیامکی وجود ندارد",Toast.LENGTH_LONG);
						}
						
						list.removeFooterView(footerView);
						list.setAdapter(adapter);
					}
				};
				Thread checkUpdate = new Thread() {
					public void run() {

						if (serverConnection.isOnline()) {
							try {
								mylist = serverConnection.getTopSms(c_id,limit);
								adapter = new SmsAdapter(Sms.this, mylist);
							} catch (final Exception e) {
								smsStore.showToast("خطا در  نمایش بهترین پیامک ها", Toast.LENGTH_SHORT);
							}
						} 

						handler.sendEmptyMessage(0);
					}
				};
				checkUpdate.start();
			} else {
				mylist = smsStore.getTopRated(c_id,limit);
				adapter = new SmsAdapter(Sms.this, mylist);
				list.setAdapter(adapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the typeface on every TextView below mContainer, which includes subclasses such as
	 * Button and EditText. A null container or font changes nothing.
	 */
	public static final void setAppFont(ViewGroup mContainer, Typeface mFont) {
		if (mContainer != null && mFont != null) {
			int mCount = mContainer.getChildCount();
			for (int i = 0; i < mCount; i++) {
				View mChild = mContainer.getChildAt(i);
				if (mChild instanceof TextView) {
					((TextView) mChild).setTypeface(mFont);
				} else if (mChild instanceof ViewGroup) {
					// walk nested layouts recursively
					setAppFont((ViewGroup) mChild, mFont);
				}
			}
		}
	}

	/**
	 * Draws message rows with a view holder. rateBtn maps a row position to "already rated" and
	 * lives as long as this adapter, so rows drawn again after a rating stay disabled. The image
	 * loader is initialised on each construction.
	 */
	public class SmsAdapter extends ArrayAdapter {
		public ImageLoader imageLoader;
		
		public SmsAdapter(Activity activity,
				ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.sms_row, items);
			this.activity = activity;
			this.items = items;
			rateBtn = new HashMap<Integer, Boolean>();
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(fn.getConfig(getApplicationContext()));
		}

		/**
		 * Each row's rate and sms_id are parsed first; a value that is not a number jumps to the
		 * outer catch, which returns convertView unchanged.
		 */
		public View getView(final int position, View convertView,ViewGroup parent) {
			
			View rowView;
        			rowView = convertView;
        			try {
        				final Integer rate = Integer.valueOf(items.get(position).get("rate"));
	            		final Integer sms_id = Integer.valueOf(items.get(position).get("sms_id"));
	            		// A new row is inflated only when no recycled view is given; a recycled
	            		// one brings its holder back through its tag.
	            		if (rowView==null) {
		            		LayoutInflater inflater = activity.getLayoutInflater();
		            		rowView = inflater.inflate(R.layout.sms_row, null);
		            		row = new smsView();
		            		row.img = (ImageView) rowView.findViewById(R.id.sms_user_img);
		            		row.name = (TextView) rowView.findViewById(R.id.sms_admin_sms_cat);
		            		row.text = (TextView) rowView.findViewById(R.id.sms_admin_text);
		            		row.txtRateUp = (TextView) rowView.findViewById(R.id.sms_row_txt_rate_up);
		            		row.txtRateDown = (TextView) rowView.findViewById(R.id.sms_row_txt_rate_down);
		            		row.date = (TextView) rowView.findViewById(R.id.sms_admin_subject);
		            		row.rate = (TextView) rowView.findViewById(R.id.txt_sms_show_rate);
		            		row.pb = (ProgressBar) rowView.findViewById(R.id.rate_progress);
		            		row.userInfo = (LinearLayout) rowView.findViewById(R.id.sms_row_user_info);
		            		row.rateUp =  (LinearLayout) rowView.findViewById(R.id.msg_btn_reply);
		            		row.rateDown = (LinearLayout) rowView.findViewById(R.id.sms_sent_btn_remove);
		            		row.menuBtn = (ImageButton) rowView.findViewById(R.id.sms_row_menu_btn);
		            		rowView.setTag(row);
	            		}else{
		            		row = (smsView) rowView.getTag();
		            	}
	            		try {
	            			imageLoader.displayImage(serverConnection.getImg(items.get(position).get("u_id") ,1,1), row.img, fn.options, new AnimateFirstDisplayListener());
	            			// "loading" set to "1" marks a rating in flight: the spinner replaces
	            			// the count. A row without that key throws, and the catch shows the
	            			// count.
	            			if (items.get(position).get("loading").equals("1")) {
	            				row.rate.setVisibility(View.GONE);
	            				row.pb.setVisibility(View.VISIBLE);
	            			}else{
	            				row.rate.setVisibility(View.VISIBLE);
	            				row.pb.setVisibility(View.GONE);
	            			}
						} catch (Exception e) {
							e.printStackTrace();
							row.rate.setVisibility(View.VISIBLE);
		            		row.pb.setVisibility(View.GONE);
						}
	            		try {
	            			// A message already rated on this device is recorded in rateBtn and
	            			// its two rating buttons are dimmed and disabled.
	            			if (smsStore.rateCheck(sms_id)==1) {
	            				rateBtn.put(position, true);
								row.rateUp.setEnabled(false);
								row.rateDown.setEnabled(false);
								try {
									AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
									alpha.setDuration(0); // Make animation instant
									alpha.setFillAfter(true); // Tell it to persist after the animation ends
									row.rateDown.startAnimation(alpha);
									row.rateUp.startAnimation(alpha);
								} catch (Exception e) {
									e.printStackTrace();
								}
	            			}else{
	            				try {
	            					row.rateDown.clearAnimation();
									row.rateUp.clearAnimation();
	            				} catch (NoSuchMethodError e) {}
								row.rateUp.setEnabled(false);
								row.rateDown.setEnabled(false);
	            			}
						} catch (Exception e) {
						} 
						try {
							// An unrated position has no entry, so unboxing the null throws
							// NullPointerException and the catch enables both buttons.
							if (rateBtn.get(position)) {
								row.rateUp.setEnabled(false);
								row.rateDown.setEnabled(false);
							}else{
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
						    row.txtRateUp.setText("+"+items.get(position).get("rate_up"));
						    row.txtRateDown.setText("-"+items.get(position).get("rate_down"));
	            		}catch (ArrayIndexOutOfBoundsException e) {
						    e.printStackTrace();
	            		}catch (Exception e) {
						    e.printStackTrace();
	            		}
	            		row.menuBtn.setOnClickListener(new View.OnClickListener() {
				    			
						    		@Override
						    		public void onClick(View v) {
						    			showMenu(items.get(position));	
						    		}
					    });
	            		// Offers the writer's details or their message listing. For the listing, a
	            		// u_id of 0 puts the row's sms_id in user_id and uses code 2; otherwise
	            		// u_id and code 1 are used. Both options need a connection.
	            		row.userInfo.setOnClickListener(new View.OnClickListener() {
				    			
						    		@Override
						    		public void onClick(View v) {
						    			CharSequence Items[] = {"اطلاعات کاربر","پیامک های ارسالی کاربر"};
						    			AlertDialog.Builder builder = new AlertDialog.Builder(Sms.this);
						    			builder.setTitle(mylist.get(position).get("u_name"));
						    			builder.setItems(Items, new DialogInterface.OnClickListener(){

						    				@Override
						    				public void onClick(DialogInterface dialog,
						    						int item) {
						    					if (serverConnection.isOnline()) {
							    						switch (item) {
							    						case 0:
							    							Intent i = new Intent(getApplicationContext(),UserInfo.class);
									    					i.putExtra("u_id",items.get(position).get("u_id"));
											    			i.putExtra("sms_id", items.get(position).get("sms_id"));
											    			startActivity(i);
							    							break;
							    						case 1:
							    							if (Integer.valueOf(items.get(position).get("u_id"))==0) {
							    								user_id = Integer.valueOf(items.get(position).get("sms_id"));
							    								showUserSms(2);
							    							}else{
							    								user_id = Integer.valueOf(items.get(position).get("u_id"));
							    								showUserSms(1);
							    							}
							    							break;
							    						default:
							    							break;
							    						}
						    						
						    						}else{
						    							smsStore.showToast("برای انجام این عملیات باید به اینترنت متصل شوید",Toast.LENGTH_LONG);
						    						}		
						    			}
						    			});
						    			AlertDialog alert = builder.create();
							    			alert.show();
						    
						    		}
					    });
	            		// Rating up needs a connection, a login and no earlier rating of this
	            		// message. The row is marked loading and locked first; a worker then sends
	            		// +1, and the handler records the rating and updates the numbers: rate 7
	            		// becomes "8" and rate_up "3" becomes "4".
	            		row.rateUp.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									if (serverConnection.isOnline()) {
										if (checkUserLogin()) {
											if (smsStore.rateCheck(sms_id)!=1) {
												final HashMap<String, String> map = items.get(position);
												map.put("loading", "1");
												// The same map object is written back, so mylist and
												// items stay in step.
												mylist.set(position, map);
												adapter.notifyDataSetChanged();
												row.rate.setVisibility(View.GONE);
												row.pb.setVisibility(View.VISIBLE);
												rateBtn.put(position, true);
												row.rateUp.setEnabled(false);
												row.rateDown.setEnabled(false);
												try {
													AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
													alpha.setDuration(0); // Make animation instant
													alpha.setFillAfter(true); // Tell it to persist after the animation ends
													row.rateDown.startAnimation(alpha);
													row.rateUp.startAnimation(alpha);
												} catch (Exception e) {
													e.printStackTrace();
												}
												final Handler handler = new Handler() {
													@Override
													public void handleMessage(Message message) {
														try {
															Integer pointBefore = rate + 1;
															row.rate.setVisibility(View.VISIBLE);
															row.pb.setVisibility(View.GONE);
															smsStore.setRateCheck(sms_id, 1);
															HashMap<String, String> map = items.get(position);
													        map.put("rate", Integer.valueOf(rate + 1).toString());
													        map.put("rate_up", String.valueOf(Integer.valueOf(map.get("rate_up"))+1));
													        map.put("loading", "0");
													        mylist.set(position, map);
													        adapter.notifyDataSetChanged();
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												};
												Thread checkUpdate = new Thread() {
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
												showMessage("قبلا به این پیامک امتیاز داده اید", Toast.LENGTH_SHORT);
											}
										} else {
											Toast.makeText(getApplicationContext(),"برای امتیازدهی باید وارد سیستم شوید",Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(getApplicationContext(),"برای امتیازدهی باید به اینترنت متصل شوید",Toast.LENGTH_SHORT).show();
									} 
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
	            		// Mirror of rating up with -1: on success rate 7 becomes "6" and rate_down
	            		// gains one, for example "2" to "3".
	            		row.rateDown.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    if (serverConnection.isOnline()) {
                                        if (checkUserLogin()) {
                                            if (smsStore.rateCheck(sms_id)!=1) {
                                            	final HashMap<String, String> map = items.get(position);
                                            	map.put("loading", "1");
            									mylist.set(position, map);
		    									adapter.notifyDataSetChanged();
		    									row.rate.setVisibility(View.GONE);
			    								row.pb.setVisibility(View.VISIBLE);
			    								rateBtn.put(position, true);
			    								row.rateUp.setEnabled(false);
			    								row.rateDown.setEnabled(false);
                                                try {
                                                    AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
                                                    alpha.setDuration(0); // Make animation instant
                                                    alpha.setFillAfter(true); // Tell it to persist after the animation ends
                                                    row.rateDown.startAnimation(alpha);
                                                    row.rateUp.startAnimation(alpha);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                final Handler handler = new Handler() {
                                                    @Override
                                                    public void handleMessage(Message message) {
                                                        try {
                                                            Integer pointBefore = rate + 1;
                                                            row.rate.setVisibility(View.VISIBLE);
                                                            row.pb.setVisibility(View.GONE);
                                                            smsStore.setRateCheck(sms_id, 1);
                                                            HashMap<String, String> map = items.get(position);
                                        					        map.put("rate", Integer.valueOf(rate - 1).toString());
                                        					        map.put("rate_down", String.valueOf(Integer.valueOf(map.get("rate_down"))+1));
                                        					        map.put("loading", "0");
                                        					        mylist.set(position, map);
                                        			        adapter.notifyDataSetChanged();
                                                            
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                };
                                                Thread checkUpdate = new Thread() {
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
                                            }else{
                                            	showMessage("قبلا به این پیامک امتیاز داده اید", Toast.LENGTH_SHORT);
                                            }
                                        }else{
                                            Toast.makeText(getApplicationContext(), "برای امتیازدهی باید وارد سیستم شوید", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                    	Toast.makeText(getApplicationContext(), "برای امتیازدهی باید به اینترنت متصل شوید", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
	            		return rowView;
	            }catch (Exception e) {
					e.printStackTrace();
				}
            	return rowView;
		}

        private Activity activity;
        private ArrayList<HashMap<String, String>> items;
        HashMap<Integer, Boolean> rateBtn;
        /**
         * Holder of the row being drawn; getView sets it on each call.
         */
        smsView row;
        private  ArrayList<HashMap<Integer, Boolean>> bool = new ArrayList<HashMap<Integer, Boolean>>();
		
        /**
         * Views of one row, kept as the row's tag so a recycled row skips the lookups.
         */
        protected class smsView{
			private ImageView img;
			private TextView name,date,text,rate,txtRateUp,txtRateDown;
			private ProgressBar pb;
			private ImageButton menuBtn;
			private LinearLayout userInfo;
			private LinearLayout rateUp,rateDown;
		}
	}

	
	/**
	 * Offers "newest" and "highest rated", preselecting the stored sortCode minus one. Confirming
	 * stores the checked position plus one, for example position 1 giving sortCode 2, and restarts
	 * the screen with the same intent.
	 */
	private MenuItem.OnMenuItemClickListener sortMenuItem = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			SharedPreferences myPrefs = getSharedPreferences("p",
					MODE_PRIVATE);
			CharSequence[] items = { "جدیدترین ها", "بیشترین امتیاز" };
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(Sms.this);

			LinearLayout linearLayout = new LinearLayout(Sms.this );
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			alertDialog.setView(linearLayout);
			Integer sortCode = myPrefs.getInt("sortCode", 1);
			alertDialog.setSingleChoiceItems(items, sortCode - 1, null);
			alertDialog.setPositiveButton("تایید",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
							SharedPreferences myPrefs = getSharedPreferences("p",MODE_PRIVATE);
							SharedPreferences.Editor prefsEditor = myPrefs.edit();
							prefsEditor.putInt("sortCode", selectedPosition + 1);
							prefsEditor.commit();
							startActivity(getIntent());
							Sms.this.finish();
						}
					});
			alertDialog.show();
			return false;
		}
	};
	
	/**
	 * Lists who rated a message: the user name, with the up icon when rate_value is 1 and the down
	 * icon otherwise. Tapping a row offers the user's details, their messages through
	 * showUserSmsDialog, or a message to them through smsStore.sendMsg.
	 */
	public class rateAdapter extends ArrayAdapter {
        private final Activity activity;
        private final ArrayList<HashMap<String, String>> items;

        protected class StockQuoteView {
            protected TextView name;
            protected ImageView img;
            protected LinearLayout lnr;
        }

        public rateAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
            super(activity, R.layout.rate_row, items);
            this.activity = activity;
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            StockQuoteView sqView;
            if (rowView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                rowView = inflater.inflate(R.layout.rate_row, null);
                sqView = new StockQuoteView();
                sqView.lnr = (LinearLayout) rowView;
                sqView.name = (TextView) rowView.findViewById(R.id.txt_rate_name);
                sqView.img = (ImageView) rowView.findViewById(R.id.img_rate);
                rowView.setTag(sqView);
            } else {
                sqView = (StockQuoteView) rowView.getTag();
            }
            try {
                // An empty list leaves recycled rows as they were; a rate_value that is not a
                // number only skips the icon.
                if (!items.isEmpty()) {
                    sqView.name.setText(items.get(position).get(
                            "user_name"));
                    if (Integer.valueOf(items.get(position).get(
                            "rate_value")) == 1) {
                        sqView.img.setBackgroundResource(R.drawable.up);
                    } else {
                        sqView.img.setBackgroundResource(R.drawable.down);
                    }
                }
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
            sqView.lnr.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        CharSequence Items[] = {"اطلاعات کاربر","پیامک های ارسالی کاربر","ارسال پیام به کاربر"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(Sms.this);
                        builder.setTitle(myRateList.get(position).get("user_name"));
                        builder.setItems(Items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                if (serverConnection.isOnline()) {
                                    switch (item) {
                                        case 0:
                                            Intent i = new Intent(getApplicationContext(), UserInfo.class);
                                            i.putExtra("u_id", items.get(position).get("user_id"));
                                            // sms_id is the field set when the rater list was
                                            // opened in showMenu.
                                            i.putExtra("sms_id",sms_id );
                                            startActivity(i);
                                            break;
                                        case 1:
                                            showUserSmsDialog(Integer.valueOf(items.get(position).get("user_id")));
                                            break;
                                        case 2:
                                            smsStore.sendMsg(items.get(position).get("user_name"), myRateList.get(position).get("user_id"));
                                            break;
                                    }
                                } else {
                                	smsStore.showToast("برای انجام این عملیات باید به اینترنت متصل شوید",Toast.LENGTH_LONG);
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
    }
	
	/**
	 * Lets the user pick a category for one user's listing. Picking one closes this dialog, the
	 * rater dialog and the message menu, stores user_id and the picked cat_id, and runs Loading,
	 * which ends in showUserSms(1) because user_id is then non-zero. This dialog is reached from
	 * the rater list inside the message menu, so the other two dialogs exist by then.
	 */
	private void showUserSmsDialog(final Integer user_id) {
        try {
        	LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = inflater.inflate(R.layout.main_cats, null);
	        LinearLayout lnr = (LinearLayout) view.findViewById(R.id.lnr_main_cats);
	        ListView list = (ListView) lnr.findViewById(R.id.list_cat);
	        final ArrayList<Map<String, String>> catList = smsStore.getCatList();
	        SimpleAdapter adapter = new SimpleAdapter(Sms.this , catList, R.layout.cat_row1, 
	        		new String[] {"cat_name"}, new int[] { R.id.txt_cat_name});
	        list.setAdapter(adapter); 
	        AlertDialog.Builder msg = new AlertDialog.Builder(Sms.this);
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int pos,
                        long id) {
                    dlgshowUserSmsDialog.dismiss();
                    rateDialog.dismiss();
                    menuDialog.dismiss();
                    Sms.this.user_id = user_id;
                    c_id = Integer.valueOf(catList.get(pos).get("cat_id"));
                    new Loading().execute();
                }
            });
	        msg.setView(lnr)
			.setInverseBackgroundForced(true)
			.setTitle("انتخاب موضوع :");
	        dlgshowUserSmsDialog = msg.create();
	        dlgshowUserSmsDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Shows the bundled ads3 banner and opens its link in the browser on a tap.
     */
    void getAds1(){
		ImageButton ivCurrent = (ImageButton)findViewById(R.id.img_ads);
		try {
			ivCurrent.setImageResource(R.drawable.ads3);
			
			ivCurrent.setOnClickListener(new android.view.View.OnClickListener() {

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
	 * Fetches the banner list on a worker when online, then turns it into bitmaps on the UI thread
	 * and starts the rotation timer. It starts by emptying the three lists and cancelling the
	 * previous task, so each onResume begins afresh.
	 */
	void getAds() {
		ads.clear();
		adsList.clear();
		adsIds.clear();
		timer = new Timer();
		try {
			timerTask.cancel();
			timerTask = null;
		} catch (Exception e2) {
		}
		// Runs every 5 seconds off the UI thread: it picks the next banner, posts the bitmap to
		// the view and points the click at the matching id. Offline it cancels itself and hides
		// the banner area.
		timerTask = new TimerTask() {@Override
			public void run() {
			try {
				if (serverConnection.isOnline()) {
					if (adsList.size()>0) {
						if (adsList.size()>1) {
							Integer rnd;
							// pick a random ad different from the one shown now
							do {
								Random r = new Random();
								rnd = r.nextInt(adsList.size()-1 + 0 + 1) + 0;
							} while (rnd==adsNum);
							adsNum = rnd;
						}else{
							adsNum = 0;
						}
						if (!adsList.isEmpty() && !ads.isEmpty()) {
							final ImageButton ivCurrent = (ImageButton)findViewById(R.id.img_ads);
							try {
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											ivCurrent.setImageBitmap(adsList.get(adsNum));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
								ivCurrent.setOnClickListener(new android.view.View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Integer adsNumber = adsNum;
										// Id 2 opens a support dialog whose button calls
										// smsStore.addMoney; any other id opens the ad link with
										// that id as its code.
										if (Integer.valueOf(adsIds.get(adsNumber))!=2) {
											Intent browserIntent = new Intent(Intent.ACTION_VIEW,
													Uri.parse("http://www.sms-app.example/ads/link.php?code="+adsIds.get(adsNumber)));
											startActivity(browserIntent);
										}else{
											new AlertDialog.Builder(Sms.this)
											.setTitle("افزایش حمایت مالی")
											.setMessage("برای حمایت مالی ابتدا باید حساب کاربری خود را افزایش و سپس به قسمت مدیریت حساب کاربری وارد شده و حمایت خود را افزایش دهید."
											+"با تشکر از حمایت شما از برنامه خودتان")
											.setPositiveButton("افزایش حساب کاربری", new DialogInterface.OnClickListener() {
										     public void onClick(DialogInterface dialog, int whichButton) {
										    	 smsStore.addMoney();
										    	 
										     }
											})
											.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
										     public void onClick(DialogInterface dialog, int whichButton) {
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
				}else{
					timerTask.cancel();
					runOnUiThread(new Runnable() {
						public void run() {
							((LinearLayout)findViewById(R.id.lnr_ads)).setVisibility(View.GONE);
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
			public void handleMessage(Message message) {
				try {
					// No rows, or an error row first, hides the banner area and starts no timer.
					if (ads.size()==0||ads.get(0).containsKey("error_code")) {
						((LinearLayout)findViewById(R.id.lnr_ads)).setVisibility(View.GONE);
					}else{
						if (ads.size()>0) {
							for (int i = 0; i < ads.size(); i++) {
								// Ids 3 and 2 come from bundled drawables. The condition below
								// decides which rows are downloaded: for ids [3, 2, 7], index 0
								// and 1 add bundled images and fail it, while index 2 passes since
								// i > 1, so 7 is downloaded. A single id [5] passes because
								// adsList is still empty.
								if (ads.get(i).get("ads_id").equals("3")) {adsList.add(BitmapFactory.decodeResource(getResources(), R.drawable.ads3)); adsIds.add("3");}
								if (ads.get(i).get("ads_id").equals("2")) {adsList.add(BitmapFactory.decodeResource(getResources(), R.drawable.ads2)); adsIds.add("2");}
								if ((i>1)||(adsList.size()==1&&i>0)||adsList.size()==0) {
									final Integer adsId = Integer.valueOf(ads.get(i).get("ads_id"));
									final String strImageUrl = "http://sms-app.example/ads/"+adsId+".png";
									try {
										final Handler handler = new Handler() {
											@Override
											public void handleMessage(Message message) {
												final String path = "/payamak/ads/";
												final File sdDir = Environment.getExternalStorageDirectory();
												File file = new File(sdDir, path + adsId+ ".png");
												// the file read is this banner's own: dImage may be another's by now
												if (dImage!=null&&file.exists()) {
			                						adsPic = new DownloadAndReadImage(strImageUrl,adsId).getBitmapImage();
			                					
			                						adsList.add(adsPic);
			                						adsIds.add(String.valueOf(adsId));
												}
											}
										};
										Thread checkUpdate = new Thread() {
											public void run() {
												dImage = new DownloadAndReadImage(strImageUrl,adsId);
												dImage.getBitmapImage();
												handler.sendEmptyMessage(0);
											}
										};
										checkUpdate.start();
										
									} catch (Exception e) {e.printStackTrace();}
								
								}
							}
							// Starts at once and repeats every 5000 ms; downloaded banners join
							// adsList later, when their handlers run.
							timer.scheduleAtFixedRate(timerTask, 0, 5000);
						}else{
							((LinearLayout)findViewById(R.id.lnr_ads)).setVisibility(View.GONE);
						}
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
			}
		};
		
		Thread checkUpdate = new Thread() {
			public void run() {
					try {
						ads = serverConnection.getAds(1);
						handler.sendEmptyMessage(0);
					} catch (Exception e) {e.printStackTrace();}
			}
		};
		// Offline the fetch is not started, so neither the banner list nor the timer is set up.
		if (serverConnection.isOnline()) {
			checkUpdate.start();
		}
	}


	
	/**
	 * Caches a banner as pos + ".png" in /payamak/ads/ on external storage. Callers pass the ad id
	 * as pos, so each ad has its own file.
	 */
	public class DownloadAndReadImage{
		File file,sdCard;
		String path = "/payamak/ads/";
		String strUrl;
		int pos;
		File sdPath;
    	Bitmap bitmap = null;
    	DownloadAndReadImage(String url,int position){
    		this.strUrl = url;
    		this.pos = position;
		}
    	// returns the cached image if present, otherwise downloads it and returns null
    	public Bitmap getBitmapImage(){
    		Bitmap pic = null;
    		try {
    			sdCard = Environment.getExternalStorageDirectory();
    			// The folder is made on first use so the download below has a place to write.
    			sdPath = new File(sdCard.getAbsoluteFile() + path);
    			if (!sdPath.exists()) {
    				sdPath.mkdirs();
				}
    			file = new File(sdCard, path + pos+ ".png");
    			if (file.exists()) {
    				pic = readBitmapImage();
				}else{
    				downloadBitmapImage();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    		return pic;
    	}
    	/**
    	 * Copies the URL's stream to the cache file in 1500-byte chunks until read returns -1.
    	 * Nothing is fetched when the file is already there.
    	 */
    	void downloadBitmapImage(){
    		Log.d("dl ads", "1111111111");
            try {
            	if (!file.exists()) {
            		URL url = new URL(strUrl);
                    InputStream input = url.openStream();
                    byte[] buffer = new byte[1500];
                    OutputStream output = new FileOutputStream(sdCard.getAbsoluteFile() + path + pos + ".png");
                    try {
                        int bytesRead = 0;
                        while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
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
    	/**
    	 * Decodes the cached file with a 16 KB scratch buffer. The result is the bitmap field,
    	 * which stays null when the file is missing or the decode fails.
    	 */
    	Bitmap readBitmapImage() {
    		try {
    			if (file.exists()) {
    				String imageInSD = sdCard.getAbsoluteFile() + path + pos+ ".png";
   	             	BitmapFactory.Options bOptions = new BitmapFactory.Options();
   	             	bOptions.inTempStorage = new byte[16 * 1024];
   	             	bitmap = BitmapFactory.decodeFile(imageInSD, bOptions);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    		return bitmap;
    		
    	}
    }
	
	/**
	 * Stops the banner timer; getAds runs in onResume, so both objects exist by the first pause.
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
	 * Restarts the banners on each resume, since onPause cancelled the previous timer, then
	 * broadcasts the "start_check" action.
	 */
	@Override
	protected void onResume() {
		getAds();
		try {
	        final Intent i = new Intent("start_check");
				sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();
	}
	
	public  void showMessage(String msg, int len) {
		Toast.makeText(
				getApplicationContext(),
				msg,
				len).show();
	}
	
	/**
	 * Detaching the adapter lets the list drop its rows before the activity goes.
	 */
	@Override
	public void onDestroy() {
		
		list.setAdapter(null);
		super.onDestroy();
	} 
	
	/**
	 * Loads the category counters before the first page. onPreExecute binds the current adapter
	 * unless a retry is pending; doInBackground fills connSmsCount, connLastSms and connFirstSms
	 * from the server when online, or from smsStore otherwise.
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
					if (serverConnection.isOnline()) { 
						try {
							HashMap<String, String> map = new HashMap<String, String>();
							try {
								map = serverConnection.getSmsData(c_id); 
								addMore = false;
							} catch (Exception e) {
								addMore = true;
								showMore();
								e.printStackTrace();
							}	
							// The server map carries "count", "last" and "first". A last of 0
							// keeps the earlier connLastSms: with a stored 480 and a reply of 0,
							// paging still starts from 481.
							if (map.size() > 0) {
								connSmsCount = Integer.valueOf(map.get("count"));
								int i = Integer.valueOf(map.get("last"));
								if (i>0) {connLastSms = i;}
								connFirstSms = Integer.valueOf(map.get("first"));
								// When smsStore already holds rows for this category, their rates
								// are refreshed from the server.
								if (smsStore.getSmsCount(c_id)>=1) {
									try {
										smsStore.updateSmsRate(serverConnection.getSmsRate(c_id,connLastSms + 1, connFirstSms, getLimit),c_id);
										addMore = false;
									} catch (Exception e) {
										addMore = true;
										showMore();
										e.printStackTrace();
									}
								}
							}
						} catch (Exception e) {
							HashMap<String, Integer> map = smsStore.getSmsData(c_id);
							connSmsCount = map.get("count");
							connLastSms = map.get("max");
							connFirstSms = map.get("min");
						}
						useNet = true;
					}else{
						// Offline with rows shown, nothing is reloaded; the retry button is
						// offered instead.
						if (mylist.size() >= 1) {
							addMore = true;
							showMore();
						}else{
							HashMap<String, Integer> map = smsStore.getSmsData(c_id); 
							connSmsCount = map.get("count");
							connLastSms = map.get("max");
							connFirstSms = map.get("min");
						}
					}
				}
			} catch (Exception e) {}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void unused) {
			// After a failure addMore stays true and nothing loads; the load-more button starts a
			// new Loading. The first page is fetched on a worker thread, as the later ones are.
			if (!addMore) {
				// A normal listing fetches its first page through loadMoreListItems; a per-user
				// listing restarts through showUserSms with code 1.
				if (user_id==0) { 
		   			new Thread(null, loadMoreListItems).start();
		   		}else{
		   			showUserSms(1);
		   		}
			}
		}
	}
}
