/*
 * Runs a room-based chat screen: the user picks a room, the first page of messages loads, and
 * timers then poll the server until the screen pauses. get_chat fetches up to 20 messages and
 * hands off to get_chat_more, which every 3 seconds queues newer messages into QMsgs and every 2
 * seconds refreshes the online count. The task from showChats moves one queued message into myList
 * every 1.5 seconds; myList backs the chatAdapter. sendChat shows a message at once and posts it
 * on a background thread, and LoadMoreChat puts older messages at the top. getAds rotates banner
 * images every 5 seconds, and the static RUN flag that onResume and onPause flip gates every timer
 * task.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Room state is shared by three kinds of thread: the main thread, the plain Threads that run
 * network calls, and the Timer threads. Network results come back to the main thread through
 * Handlers created here or through runOnUiThread, while the timer tasks also read myList directly
 * from their own threads.
 */
public class chat extends SherlockActivity {
	
	private LayoutInflater						inflater;
	private SharedPreferences					myPrefs;
	protected Integer							adsNum;
	TextView									text, online_count;
	
	ListView									list, onlineList;
	Button										btn_send;
	chatAdapter									adapter					= null;
	conn										connection				= null;
	fn											helper					= null;
	/**
	 * Static, so these are shared by every instance of the screen. timer carries the message and
	 * online-count polling tasks from get_chat_more, and timer1 carries the banner rotation task
	 * from getAds.
	 */
	private static Timer						timer, timer1;
	String										userId					= "", userName = "";
	ActionBar									actionBar;
	MenuItem									actionMenuItem;
	boolean										logedIn					= false;
	/**
	 * Every TimerTask checks this flag before doing any work. onResume sets it true and onPause
	 * sets it false, so a task that is already queued does nothing once the screen is paused.
	 */
	private static Boolean						RUN						= true;
	float										density;
	View										headerView, footerView, content;
	boolean										loadingMore				= false;
	Boolean										bb						= false;
	/**
	 * Stays 0 unless set elsewhere. returnRes compares the newest message id against it, so any
	 * positive id takes its first branch.
	 */
	Integer										firstChatId				= 0;
	String										user_imei				= null;
	Boolean										logOut					= false;
	
	DownloadAndReadImage						dImage;
	
	/**
	 * Last count written to online_count. The online task updates the label only when a new value
	 * differs from this one.
	 */
	Integer										chatOnlineCount			= 0;
	Boolean										onlineClick				= false;
	/**
	 * Incoming messages waiting to be shown, filled by the polling task and drained one per tick
	 * by showChats, each on its own timer thread, so the queue is a concurrent one.
	 */
	Queue<HashMap<String, String>>				QMsgs					= new ConcurrentLinkedQueue<HashMap<String, String>>();
	protected int								maxAds, minAds;
	Integer										chatUserId				= 0;
	/**
	 * Backing list of chatAdapter, oldest message first. Each map holds chat_id, chat_user_id,
	 * chat_text, user_name and anim, where an anim of "0" means the row has not yet slid in.
	 */
	ArrayList<HashMap<String, String>>			myList					= new ArrayList<HashMap<String, String>>();
	/**
	 * Reassigned by get_chat's thread and again on every polling tick, so code that needs its
	 * contents later must copy them out first.
	 */
	ArrayList<HashMap<String, String>>			myChatList				= new ArrayList<HashMap<String, String>>();
	/**
	 * Holds the server reply to the last sendChatMsg call, written from the sending thread.
	 */
	HashMap<String, String>						myChatSend				= new HashMap<String, String>();
	private Button								btnMore;
	private ImageView							loading;
	private RelativeLayout						rltMore;
	private Animation							rotate;
	/**
	 * True while the list is scrolled to its last row. onScroll keeps it together with the
	 * transcript mode.
	 */
	Boolean										inLastPos				= false;
	/**
	 * Set when a context menu opens, so the next onScroll at the bottom does not turn auto-scroll
	 * back on and move the row the menu belongs to.
	 */
	Boolean										contextMenuClick		= false;
	protected ArrayList<HashMap<String, String>>	chatOnlineList			= new ArrayList<HashMap<String, String>>();
	onlineListAdapter							onlineAdapter;
	Integer										privateId				= 0;
	Integer										private_confirm			= 0;
	Integer										inc						= 0;
	/**
	 * Decoded banner bitmaps. Bundled banners are added right away and downloaded ones are added
	 * later, so this list can be shorter than ads.
	 */
	ArrayList<Bitmap>							adsList					= new ArrayList<Bitmap>();
	/**
	 * The ads_id of each banner in adsList, in the same order: banners are added as they come, not
	 * in the order of ads.
	 */
	ArrayList<String>							adsIds					= new ArrayList<String>();
	Queue<Integer>								QChatId					= new LinkedList<Integer>();
	private Dialog								emojiDialog;
	/**
	 * Raw ad records from connection.getAds(2). A record holding error_code means no ads.
	 */
	protected ArrayList<HashMap<String, String>>	ads						= new ArrayList<HashMap<String, String>>();
	/**
	 * Room maps with room_id, room_name, room_online and room_limit, filled by showRooms'
	 * background thread.
	 */
	protected ArrayList<HashMap<String, String>>	roomList				= new ArrayList<HashMap<String, String>>();
	/**
	 * 0 means no room is chosen. sendChat refuses to send, onResume opens the room picker, and
	 * showMessage resets it to 0.
	 */
	Integer										roomID					= 0;
	Boolean										ChangeRoom				= false;
	private AlertDialog							BGDialog;
	ExceptionReporter							reporter;
	/**
	 * Replaced on each getAds call after the previous task is cancelled, so only one rotation task
	 * runs per call.
	 */
	TimerTask									adsTimerTask;
	/**
	 * Runs the drain task from showChats. It is cancelled wherever timer and timer1 are cancelled.
	 */
	Timer										qTimer;
	public ProgressDialog						mProgressDialog;
	TimerTask									chatTask;
	/**
	 * If the newest message id is above firstChatId, removes the loading footer and clears
	 * loadingMore. Otherwise it sets loadingMore and also removes the footer. With firstChatId at
	 * 0, any message with a positive id takes the first branch.
	 */
	private Runnable	returnRes	= new Runnable()
									{
		
										public void run()
										{
											try
											{
												if (myList.size() > 0)
												{
													
													if (Integer.valueOf(myList.get(myList.size() - 1).get("chat_id")) > firstChatId)
													{
														list.removeFooterView(footerView);
														loadingMore = false;
														runOnUiThread(new Runnable()
														{
															public void run()
															{
															}
														});
														
													}
													else
													{
														loadingMore = true;
														list.removeFooterView(footerView);
														
													}
													
												}
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
										}
									};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Items are added by title with default ids, so onOptionsItemSelected tells them apart by
		// numeric shortcut. Only the room item, '4', is always shown on the action bar.
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("قوانین استفاده").setNumericShortcut('2').setIcon(R.drawable.png_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("انتخاب اتاق").setNumericShortcut('4').setIcon(R.drawable.img_chat_rooms).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// User types 7, 2, 23, 4 and 5 get the management entry with shortcut '5'. The same set
		// gets the mute item in the message context menu.
		if (splash.user_type == 7 || splash.user_type == 2 || splash.user_type == 23 || splash.user_type == 4 || splash.user_type == 5)
		{
			menu.add("مدیریت گفتگوی آنلاین").setNumericShortcut('5').setIcon(R.drawable.png_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		actionMenuItem = item;
		// The action bar's up arrow closes the screen. The switch below still runs for it with its
		// own shortcut.
		if (item.getItemId() == android.R.id.home)
		{
			onDestroy();
			finish();
		}
		switch (actionMenuItem.getNumericShortcut())
		{
			case '1':
				onDestroy();
				finish();
			break;
			
			case '2':
				showRulesMsg();
			break;
			case '4':
				showRooms();
			break;
			case '5':
				Intent i = new Intent(chat.this, ChatAdmin.class);
				startActivity(i);
			break;
			default:
			break;
		}
		return super.onOptionsItemSelected(actionMenuItem);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before any view is inflated. super.onCreate is called only at the very
		// end of this method.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		myPrefs = getSharedPreferences("p", Context.MODE_PRIVATE);
		inflater = LayoutInflater.from(this);
		content = inflater.inflate(R.layout.chat, null);
		// The background colour comes from the back_color preference and falls back to dark gray.
		content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
		setContentView(content);
		connection = new conn(this);
		helper = new fn(this);
		// Reads the device id through TelephonyManager into user_imei.
		user_imei = getImei();
		View customView = inflater.inflate(R.layout.custom_menu, null);
		
		// The custom action bar view opens the online-users dialog when tapped, and online_count
		// shows the room's member count.
		RelativeLayout btn_top = (RelativeLayout) customView.findViewById(R.id.custom_btn_1);
		btn_top.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				showUsersOnline();
			}
		});
		
		final ImageView img1 = (ImageView) btn_top.findViewById(R.id.custom_menu_img1);
		img1.setImageResource(R.drawable.users);
		online_count = (TextView) btn_top.findViewById(R.id.custom_menu_count1);
		online_count.setVisibility(View.VISIBLE);
		
		actionBar = getSupportActionBar();
		actionBar.setCustomView(customView, new ActionBar.LayoutParams(Gravity.RIGHT));
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("گفتگوی آنلاین");
		
		// Spinner dialog for opening a private chat. It is set up here and is cancelable except by
		// touching outside it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("در حال ایجاد گفتگوی خصوصی...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		// The rules dialog appears on every launch until the user confirms it once, which writes
		// chat_rule.
		if (!myPrefs.contains("chat_rule"))
			showRulesMsg();
		
		try
		{
			// user_id falls back to "0". It separates the user's own messages from others' in
			// getLastChatId and in the adapter's layout.
			userId = myPrefs.getString("user_id", "0");
			userName = myPrefs.getString("user_name", "");
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		density = getResources().getDisplayMetrics().density;
		
		myList = new ArrayList<HashMap<String, String>>();
		list = (ListView) findViewById(R.id.list_message);
		ImageButton addEm = (ImageButton) findViewById(R.id.chat_btn_add);
		addEm.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View v)
			{
				showEmoji();
			}
		});
		text = (TextView) findViewById(R.id.edt_message_show_send_text);
		btn_send = (Button) findViewById(R.id.btn_send_message);
		// Send starts disabled and the text watcher below switches it on and off.
		btn_send.setEnabled(false);
		btn_send.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				sendChat(text.getText().toString());
			}
		});
		// afterTextChanged runs last and checks the whole text, so it decides the final state. For
		// example, deleting the only character gives a length of 0 and disables Send.
		text.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (count > 0)
					btn_send.setEnabled(true);
				if (count == 0)
					btn_send.setEnabled(false);
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				if (count > 0)
					btn_send.setEnabled(true);
				if (count == 0)
					btn_send.setEnabled(false);
			}
			
			public void afterTextChanged(Editable s)
			{
				if (s.length() > 0)
					btn_send.setEnabled(true);
				if (s.length() == 0)
					btn_send.setEnabled(false);
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header holds the button that loads older messages plus a spinner. rltMore stays
		// hidden until a room's first page arrives.
		headerView = inflater.inflate(R.layout.chat_more_header, null, false);
		btnMore = (Button) headerView.findViewById(R.id.loading_more_btn);
		rltMore = (RelativeLayout) headerView.findViewById(R.id.chat_more_rlt);
		loading = (ImageView) headerView.findViewById(R.id.register_loading);
		rotate = AnimationUtils.loadAnimation(this, R.anim.rotate1);
		BitmapDrawable d = (BitmapDrawable) loading.getDrawable();
		d.setAntiAlias(true);
		btnMore.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				LoadMoreChat();
			}
		});
		
		reporter = ExceptionReporter.register(this);
		try
		{
			// info.id is the wrapped ArrayAdapter's item id, which is the row's index in myList
			// not counting the header. Every action below looks up the message map with that
			// index.
			list.setOnCreateContextMenuListener(new OnCreateContextMenuListener()
			{
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
				{
					
					// Disabling transcript mode while the menu is open stops new messages from
					// scrolling the list away from the pressed row.
					contextMenuClick = true;
					inLastPos = false;
					list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					menu.setHeaderTitle(myList.get((int) info.id).get("user_name"));
					if (splash.user_type == 7 || splash.user_type == 2 || splash.user_type == 23 || splash.user_type == 4 || splash.user_type == 5)
					{
						menu.add("بی صدا کردن کاربر").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
						{
							public boolean onMenuItemClick(android.view.MenuItem item)
							{
								try
								{
									helper.muteUser(myList.get((int) info.id).get("chat_id"), myList.get((int) info.id).get("user_name"));
								}
								catch (Exception e)
								{
									Toast.makeText(getApplicationContext(), "خطا در بی صدا کردن کاربر", Toast.LENGTH_SHORT).show();
								}
								return false;
							}
						});
					}
					// Locking a user is limited to types 7, 4 and 5, a smaller set than the one
					// allowed to mute.
					if (splash.user_type == 7 || splash.user_type == 4 || splash.user_type == 5)
					{
						menu.add("قفل کردن کاربر").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
						{
							public boolean onMenuItemClick(android.view.MenuItem item)
							{
								try
								{
									helper.lockUser(myList.get((int) info.id).get("chat_id"));
								}
								catch (Exception e)
								{
									Toast.makeText(getApplicationContext(), "خطا در قفل کاربر", Toast.LENGTH_SHORT).show();
								}
								return false;
							}
						});
					}
					menu.add("اطلاعات کاربر").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(android.view.MenuItem item)
						{
							try
							{
								Intent i = new Intent(getApplicationContext(), UserInfo.class);
								i.putExtra("u_id", myList.get((int) info.id).get("chat_user_id"));
								startActivity(i);
							}
							catch (Exception e)
							{
								Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});
					
					menu.add("ارسال پیام خصوصی").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(android.view.MenuItem item)
						{
							try
							{
								helper.sendMsg(myList.get((int) info.id).get("user_name"), myList.get((int) info.id).get("chat_user_id"));
							}
							catch (Exception e)
							{
								Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});
					
					menu.add("گزارش کردن کاربر").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(android.view.MenuItem item)
						{
							try
							{
								helper.reportUser(myList.get((int) info.id).get("chat_id"), 2);
							}
							catch (Exception e)
							{
								Toast.makeText(getApplicationContext(), "خطا در ارسال گزارش", Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});
					menu.add("مسدود کردن کاربر").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(android.view.MenuItem item)
						{
							try
							{
								// Blocking compares the row's chat_user_id with the user's own id
								// and refuses when they match.
								if (!myList.get((int) info.id).get("chat_user_id").equals(userId))
								{
									helper.blockUser(myList.get((int) info.id).get("chat_user_id"));
								}
								else
									helper.showToast("نمی توانید خودتان را مسدود کنید", Toast.LENGTH_SHORT);
							}
							catch (Exception e)
							{
								Toast.makeText(getApplicationContext(), "خطا در مسدود کردن کاربر", Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});
					menu.add("کپی کردن متن").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(android.view.MenuItem item)
						{
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							clipboard.setText(myList.get((int) info.id).get("chat_text"));
							Toast.makeText(getApplicationContext(), "پیام در حافظه کپی شد", Toast.LENGTH_SHORT).show();
							return false;
						}
					});
				}
			});
			// The footer spinner shows while a room's first page loads. get_chat's handler and
			// showMessage remove it.
			footerView = inflater.inflate(R.layout.loading_footer, null, false);
			ImageView iv = (ImageView) footerView.findViewById(R.id.loading_more_img);
			Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate1);
			BitmapDrawable d1 = (BitmapDrawable) iv.getDrawable();
			d1.setAntiAlias(true);
			iv.startAnimation(rotate);
			rotate.reset();
			rotate.start();
			list.setOnScrollListener(new OnScrollListener()
			{
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
				}
				
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					// keep following new messages only while the list is scrolled to the bottom
					int lastInScreen = firstVisibleItem + visibleItemCount;
					// Header and footer count toward totalItemCount. For example, 5 visible rows
					// starting at row 15 of 20 gives 15 + 5 = 20, which means the bottom is
					// reached.
					if (lastInScreen == totalItemCount)
					{
						if (!contextMenuClick)
						{
							inLastPos = true;
							list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						}
						contextMenuClick = false;
					}
					else if (totalItemCount - lastInScreen > 0)
					{
						inLastPos = false;
						list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					}
				}
			});
			// A transparent cache hint and no scrolling cache let the preference-based background
			// show through while scrolling.
			list.setCacheColorHint(Color.TRANSPARENT);
			list.setScrollingCacheEnabled(false);
			// showMain attaches the header and adapter before onResume first fills myList.
			showMain();
			getAds();
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), "خطا در سیستم لطفا دوباره برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();
		}
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Fetches the room list on a background thread. The Handler then builds the picker on the main
	 * thread, with each entry labelled as name (online count).
	 */
	private void showRooms()
	{
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				helper.cancelLoading();
				if (!roomList.isEmpty())
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(chat.this);
					final String[] Items = new String[roomList.size()];
					for (int i = 0; i < roomList.size(); i++)
						Items[i] = roomList.get(i).get("room_name") + " " + "(" + roomList.get(i).get("room_online") + ")";
					
					builder.setTitle("انتخاب اتاق");
					builder.setItems(Items, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, final int item)
						{
							try
							{
								// Joining is allowed only while room_online is strictly below
								// room_limit. For example, 30 online in a room with a limit of 30
								// shows the full notice and reopens the picker.
								if (Integer.valueOf(roomList.get(item).get("room_online")) < Integer.valueOf(roomList.get(item).get("room_limit")))
								{
									try
									{
										list.removeFooterView(footerView);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									try
									{
										adapter.clear();
										adapter.notifyDataSetChanged();
									}
									catch (Exception e1)
									{
										
									}
									try
									{
										// Each old timer is cancelled inside its own try, so a
										// null timer skips only its own step. They are stopped
										// before the lists are cleared so their tasks stop adding
										// messages from the previous room.
										timer.cancel();
										timer.purge();
										timer = null;
									}
									catch (Exception e1)
									{
										
									}
									try
									{
										timer1.cancel();
										timer1.purge();
										timer1 = null;
									}
									catch (Exception e1)
									{
										
									}
									try
									{
										qTimer.cancel();
										qTimer.purge();
										qTimer = null;
									}
									catch (Exception e1)
									{
										
									}
									actionBar.setSubtitle(roomList.get(item).get("room_name"));
									myList.clear();
									myChatList.clear();
									QMsgs.clear();
									try
									{
										adapter.notifyDataSetChanged();
									}
									catch (Exception e1)
									{
										
									}
									// The footer is added back to show loading until get_chat's
									// handler removes it.
									list.addFooterView(footerView, null, false);
									rltMore.setVisibility(View.GONE);
									online_count.setText(roomList.get(item).get("room_online"));
									// roomID must be set before get_chat and the polling tasks
									// run, because they all read it to pick the room.
									roomID = Integer.valueOf(roomList.get(item).get("room_id"));
									get_chat();
									showChats();
								}
								else
								{
									new AlertDialog.Builder(chat.this).setCancelable(false).setTitle("پیام سیستم").setCancelable(false).setMessage("ظرفیت این اتاق تکمیل است.لطفا اتاق دیگری را انتخاب کنید").setPositiveButton("تایید", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{
											showRooms();
										}
									}).show();
								}
								
							}
							catch (Exception e1)
							{
								e1.printStackTrace();
							}
						}
					});
					try
					{
						AlertDialog b = builder.create();
						b.setCanceledOnTouchOutside(false);
						b.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface arg0)
							{
								// leaving the room picker without a room closes the chat
								if (roomID == 0)
								{
									finish();
									onDestroy();
								}
							}
						});
						b.show();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
				}
			}
		};
		
		Thread checkUpdate = new Thread()
		{
			public void run()
			{
				// Writes roomList on this thread and then posts to the Handler, which hides the
				// loading indicator before building the dialog.
				roomList = connection.getChatRooms();
				handler.sendEmptyMessage(0);
			}
		};
		// When offline nothing is shown at all, with no dialog and no message.
		if (connection.isOnline())
		{
			helper.showLoading("");
			checkUpdate.start();
		}
	}
	
	private void showMain()
	{
		rltMore.setVisibility(View.GONE);
		// On older Android versions a header has to be added before setAdapter, which is why this
		// order is used.
		list.addHeaderView(headerView, null, false);
		adapter = new chatAdapter(this, myList);
		list.setAdapter(adapter);
	}
	
	/**
	 * Requests 20 messages older than the first row of myList for the current room and puts them
	 * at the top without moving the rows the user is looking at.
	 */
	protected void LoadMoreChat()
	{
		if (!connection.isOnline())
			return;
		// The spinner replaces the button until the handler restores it, even when nothing was
		// fetched.
		btnMore.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.VISIBLE);
		loading.startAnimation(rotate);
		rotate.reset();
		rotate.start();
		// its own list: the poller reuses myChatList meanwhile
		final ArrayList<HashMap<String, String>> moreList = new ArrayList<HashMap<String, String>>();
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					if (!moreList.isEmpty())
					{
						if (moreList.get(0).containsKey("chat_id"))
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									int i = 0;
									// Each item is inserted at index 0, so the last element of
									// moreList ends up first. For example, [a, b, c] becomes c, b,
									// a followed by the old rows. anim "1" keeps these rows from
									// sliding in.
									for (i = 0; i < moreList.size(); i++)
									{
										moreList.get(i).put("anim", "1");
										myList.add(0, moreList.get(i));
									}
									adapter.notifyDataSetChanged();
									// keep the previously visible rows in place after prepending
									int index = list.getFirstVisiblePosition() + i;
									View v = list.getChildAt(0);
									int top = (v == null) ? 0 : v.getTop();
									list.setSelectionFromTop(index, top);
								}
							});
						}
						else if (moreList.get(0).containsKey("locked"))
						{
							showLock(moreList.get(0).get("lock_date"), moreList.get(0).get("lock_len"), moreList.get(0).get("lock_reason"));
						}
					}
					
					btnMore.setVisibility(View.VISIBLE);
					loading.setVisibility(View.GONE);
					loading.clearAnimation();
				}
				catch (IllegalStateException e)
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
					// When myList is empty, get(0) throws and the exception is caught. The handler
					// still runs with an empty moreList and only restores the button.
					moreList.addAll(connection.getChatMoreMsgs(Integer.valueOf(myList.get(0).get("chat_id")), 20, roomID));
					// Existing rows are marked as animated too, so refreshing the adapter does not
					// slide them in again.
					for (int i = 0; i < myList.size(); i++)
						myList.get(i).put("anim", "1");
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				handler.sendEmptyMessage(0);
			}
		};
		if (connection.isOnline())
		{
			checkUpdate.start();
		}
	}
	
	/**
	 * Shows a wait dialog, fetches the room's online users on a thread, then lists them in a
	 * dialog. Tapping a user offers their info or a private message.
	 */
	protected void showUsersOnline()
	{
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("لطفا کمی صبر کنید...");
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(false);
		if (connection.isOnline())
		{
			progressDialog.show();
			try
			{
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("کاربران آنلاین");
				onlineList = new ListView(this);
				onlineList.setBackgroundResource(R.color.white1);
				onlineList.setCacheColorHint(getResources().getColor(R.color.white1));
				Handler handler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						try
						{
							if (!chatOnlineList.isEmpty())
							{
								
								// The result counts only when its first map has user_id. Otherwise
								// nothing more happens here.
								if (chatOnlineList.get(0).containsKey("user_id"))
								{
									progressDialog.dismiss();
									onlineAdapter = new onlineListAdapter(chat.this, chatOnlineList);
									onlineList.setAdapter(onlineAdapter);
									builder.setView(onlineList);
									Dialog dialog = builder.create();
									dialog.show();
									
									onlineList.setOnItemClickListener(new AdapterView.OnItemClickListener()
									{
										public void onItemClick(AdapterView<?> parent, View view, final int pos, long id)
										{
											try
											{
												final CharSequence[] Items =
												{ "اطلاعات کاربر", "ارسال پیام خصوصی" };
												
												android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(chat.this);
												builder.setTitle(chatOnlineList.get(pos).get("user_name"));
												builder.setItems(Items, new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int item)
													{
														// Both actions need a connection, which is checked
														// again when the user makes a choice.
														if (connection.isOnline())
														{
															switch (item)
															{
																case 0:
																	Intent i = new Intent(getApplicationContext(), UserInfo.class);
																	i.putExtra("u_id", chatOnlineList.get(pos).get("user_id"));
																	startActivity(i);
																break;
																case 1:
																	helper.sendMsg(chatOnlineList.get(pos).get("user_name"), chatOnlineList.get(pos).get("user_id"));
																break;

																default:
															}
														}
														else
															helper.showToast("برای انجام این عملیات باید به اینترنت متصل شوید", Toast.LENGTH_LONG);
													}
												});
												android.app.AlertDialog alert = builder.create();
												alert.show();
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
											
										}
									});
									
								}
								
							}
							else
							{
								progressDialog.dismiss();
								helper.showToast("کاربر آنلاینی وجود ندارد", Toast.LENGTH_SHORT);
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
						if (connection.isOnline())
						{
							try
							{
								chatOnlineList = connection.getChatOnlineList(roomID);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						
						handler.sendEmptyMessage(0);
					}
				};
				checkUpdate.start();
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
		else
			Toast.makeText(getApplicationContext(), "برای مشاهده کاربران آنلاین باید به اینترنت متصل شوید", Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Builds a grid of smiley buttons, five per row, in a custom dialog. Tapping one appends its
	 * code to the message field.
	 */
	protected void showEmoji()
	{
		try
		{
			LayoutInflater inflater = getLayoutInflater();
			
			View view = inflater.inflate(R.layout.emoji, null);
			TableLayout tbl = (TableLayout) view.findViewById(R.id.emoji_tbl);
			final ArrayList<HashMap<String, Object>> ems = helper.getsmiles();
			
			Integer count = 0;
			float scale = getResources().getDisplayMetrics().density;
			// Converts 30 dp to pixels, rounded by adding 0.5. For example, at density 2 this
			// gives 60.5, stored as 60.
			int pixels = (int) (30 * scale + 0.5f);
			// lay the smileys out five per row
			for (int j = 1; j <= Math.ceil(ems.size() / 5.0); j++)
			{
				TableRow rows = new TableRow(this);
				for (int i = 0; i < 5 && count < ems.size(); i++)
				{
					ImageButton em = new ImageButton(this);
					em.setImageResource((Integer) ems.get(count).get("emo"));
					em.setBackgroundResource(R.drawable.btn_background);
					em.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					TableRow.LayoutParams parms = new TableRow.LayoutParams(pixels, pixels);
					parms.setMargins(3, 3, 3, 3);
					em.setLayoutParams(parms);
					// Copies the running index for the click listener, because count keeps
					// changing after this point.
					final Integer c = count;
					em.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							text.append((String) ems.get(c).get("code"));
							emojiDialog.dismiss();
						}
					});
					count++;
					rows.addView(em);
				}
				tbl.addView(rows, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			emojiDialog = new Dialog(this, R.style.ThemeDialogCustom);
			emojiDialog.setContentView(view);
			emojiDialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocking notice with the lock start, its length in days and the reason. Its only button
	 * closes the screen.
	 */
	public void showLock(String lock_date, String lock_len, String lock_reason)
	{
		String msg = "";
		msg = msg + "دسترسی شما به علت زیر از تاریخ " + lock_date + " به مدت " + lock_len + " روز غیر مجاز است \n\n";
		msg = msg + "- " + lock_reason + "\n";
		new AlertDialog.Builder(this).setCancelable(false).setTitle("پیامک").setCancelable(false).setMessage(msg).setPositiveButton("خروج", new DialogInterface.OnClickListener()
		{
			
			public void onClick(DialogInterface dialog, int whichButton)
			{
				finish();
				onDestroy();
			}
		}).show();
	}
	
	/**
	 * Loads the first page of up to 20 messages, counting from id 0, on a thread. The Handler
	 * starts polling on success or on an empty room. A first map with locked shows the lock
	 * dialog, and one with message shows the notice.
	 */
	public void get_chat()
	{
		
		// This Timer is cancelled and replaced by get_chat_more.
		timer = new Timer();
		// Gives the background thread a fresh list to replace, away from any list the poller is
		// still using.
		myChatList = new ArrayList<HashMap<String, String>>();
		myChatList.clear();
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					if (!myChatList.isEmpty())
					{
						if (myChatList.get(0).containsKey("chat_id"))
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									// Appended in the order the server returned them, after any
									// rows already present.
									myList.addAll(myChatList);
									adapter.notifyDataSetChanged();
									btn_send.setEnabled(true);
									rltMore.setVisibility(View.VISIBLE);
								}
							});
							get_chat_more();
						}
						else if (myChatList.get(0).containsKey("locked"))
						{
							showLock(myChatList.get(0).get("lock_date"), myChatList.get(0).get("lock_len"), myChatList.get(0).get("lock_reason"));
							
						}
						else if (myChatList.get(0).containsKey("message"))
						{
							showMessage(myChatList.get(0).get("message"));
						}
					}
					else
						// an empty room is polled too, so the first messages of others appear
						get_chat_more();
					// The loading footer is removed whatever the result was.
					list.removeFooterView(footerView);
				}
				catch (IllegalStateException e)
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
					myChatList = connection.getChatMsgs(0, 20, roomID);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				handler.sendEmptyMessage(0);
			}
		};
		if (connection.isOnline())
		{
			checkUpdate.start();
		}
	}
	
	/**
	 * Handles a server notice: stops every timer, empties the room state, resets roomID to 0, and
	 * offers the room picker or exit.
	 */
	protected void showMessage(String msg)
	{
		try
		{
			list.removeFooterView(footerView);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
		catch (Exception e1)
		{
			
		}
		try
		{
			timer1.cancel();
			timer1.purge();
			timer1 = null;
		}
		catch (Exception e1)
		{
			
		}
		try
		{
			qTimer.cancel();
			qTimer.purge();
			qTimer = null;
		}
		catch (Exception e1)
		{
			
		}
		actionBar.setSubtitle("");
		myList.clear();
		myChatList.clear();
		// ArrayAdapter.clear works on the list it was built with, which is myList.
		adapter.clear();
		online_count.setText("0");
		QMsgs.clear();
		roomID = 0;
		new AlertDialog.Builder(this).setCancelable(false).setTitle("پیام سیستم").setCancelable(false).setMessage(msg).setPositiveButton("انتخاب اتاق", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				showRooms();
			}
		}).setNegativeButton("خروج", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				finish();
				onDestroy();
			}
		}).show();
	}
	
	/**
	 * Waits 3 seconds on a thread, then on the main thread adds the header again and reattaches
	 * the adapter.
	 */
	private void displayFooterAfterDelay()
	{
		Thread t = new Thread(new Runnable()
		{
			
			public void run()
			{
				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						list.addHeaderView(headerView, null, false);
						list.setAdapter(adapter);
					}
				});
				
			}
		});
		t.start();
	}
	
	/**
	 * Sending needs a connection, a login (an aucode longer than 3 characters), trimmed text of at
	 * least 2 characters and a chosen room. For example, "a " trims to one character and only
	 * shows a toast.
	 */
	protected void sendChat(final String text)
	{
		try
		{
			if (connection.isOnline())
			{
				if (checkUserLogin())
				{
					if (text.trim().length() > 1)
					{
						if (roomID != 0)
						{
							// shown locally right away, sent in the background
							final HashMap<String, String> chatMsg = new HashMap<String, String>();
							// The local copy gets chat_id "0". getLastChatId skips the user's own
							// messages, so this placeholder never becomes the polling cursor.
							chatMsg.put("chat_id", "0");
							chatMsg.put("chat_user_id", userId.toString());
							chatMsg.put("chat_text", text.trim());
							chatMsg.put("user_name", userName);
							// anim "0" lets the adapter slide the row in from the right.
							chatMsg.put("anim", "0");
							
							try
							{
								myList.add(chatMsg);
								adapter.notifyDataSetChanged();
							}
							catch (IllegalStateException e)
							{
								e.printStackTrace();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							this.text.setText("");
							Thread th = new Thread(new Runnable()
							{
								
								public void run()
								{
									myChatSend = connection.sendChatMsg(text.trim(), roomID);
								}
							});
							
							th.start();
							// The count includes the header and footer, so this selects the very
							// last row.
							list.setSelection(list.getAdapter().getCount() - 1);
						}
						else
							helper.showToast("لطفا اتاق دیگری را انتخاب کنید", Toast.LENGTH_SHORT);
					}
					else
					{
						Toast.makeText(getApplicationContext(), " متن شما کمتر از 2 کاراکتر است", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), "برای ارسال باید وارد سیستم شوید", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), "برای ارسال باید به اینترنت متصل شوید", Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), "اشکال در ارسال", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Counts as logged in when the stored aucode is longer than 3 characters. It sets logedIn but
	 * never clears it.
	 */
	private Boolean checkUserLogin()
	{
		
		SharedPreferences myPrefs = this.getSharedPreferences("p", Context.MODE_PRIVATE);
		String aucode = myPrefs.getString("aucode", "");
		if (aucode.length() > 3)
		{
			logedIn = true;
			return true;
		}
		return false;
		
	}
	
	/**
	 * Returns the current value of logOut at once. The flag turns true only when the posted
	 * message is handled later on the main thread.
	 */
	private Boolean logOut()
	{
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				logOut = true;
			}
		};
		Thread checkUpdate = new Thread()
		{
			public void run()
			{
				handler.sendEmptyMessage(0);
			}
		};
		if (connection.isOnline())
		{
			checkUpdate.start();
		}
		return logOut;
		
	}
	
	private String getImei()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		return imei;
	}
	
	/**
	 * Also runs right after onCreate, when roomID is still 0, so the first visit opens the room
	 * picker. Coming back to a room reloads it from scratch.
	 */
	protected void onResume()
	{
		RUN = true;
		
		try
		{
			
			SharedPreferences myPrefs = this.getSharedPreferences("p", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			// Resets the stored inbox counter to "0" each time the screen is shown.
			prefsEditor.putString("inbox", "0");
			prefsEditor.commit();
			
			try
			{
				list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				// The footer is removed before it is added again so it is never attached twice.
				list.removeFooterView(footerView);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			list.addFooterView(footerView, null, false);
			rltMore.setVisibility(View.GONE);
			myList.clear();
			myChatList.clear();
			QMsgs.clear();
			adapter.notifyDataSetChanged();
			if (roomID != 0)
			{
				get_chat();
				showChats();
			}
			else
				showRooms();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		super.onResume();
	}
	
	private void showChats()
	{
		// moves queued incoming messages into the list, one per tick
		final TimerTask qTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// This check and the task run on the Timer thread, while the list is changed only
				// through runOnUiThread.
				if (chat.RUN)
				{
					try
					{
						
						if (!QMsgs.isEmpty())
						{
							final HashMap<String, String> msg = QMsgs.poll();
							// Drops any message that is not newer than the newest message from
							// another user. For example, with 120 as the last such id, 121 is
							// shown and a second 121 is discarded.
							if (Integer.valueOf(msg.get("chat_id")) > getLastChatId())
							{
								
								chat.this.runOnUiThread(new Runnable()
								{
									public void run()
									{
										myList.add(msg);
										adapter.notifyDataSetChanged();
									}
								});
								
							}
							
						}
						
					}
					catch (IllegalStateException e)
					{
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
				}
			}
		};
		
		qTimer = new Timer();
		// Starts at once and repeats every 1.5 seconds, so a batch of 10 messages takes up to 15
		// seconds to appear.
		qTimer.scheduleAtFixedRate(qTask, 0, 1500);
		
	}
	
	/**
	 * Starts two polling tasks on a new timer: new messages every 3 seconds and the online count
	 * every 2 seconds. Both skip their work while RUN is false.
	 */
	private void get_chat_more()
	{
		btn_send.setEnabled(true);
		TimerTask onlineTask;
		onlineTask = new TimerTask()
		{
			@Override
			public void run()
			{
				if (chat.RUN)
				{
					try
					{
						// A null result or an exception is caught below, and the label keeps its
						// old value.
						Integer count = connection.getChatOnlineCount(roomID);
						if (count != chatOnlineCount)
						{
							chatOnlineCount = count;
							chat.this.runOnUiThread(new Runnable()
							{
								public void run()
								{
									online_count.setText(String.valueOf(chatOnlineCount));
								}
							});
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		
		final TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				if (chat.RUN)
				{
					try
					{
						
						// Clears the old list before it is replaced, so the earlier batch is
						// dropped.
						myChatList.clear();
						{
							// Fetches up to 10 messages after the newest foreign id, from 0 in
							// an empty room.
							myChatList = connection.getChatMsgs(getLastChatId(), 10, roomID);
							if (myChatList.size() > 0)
							{
								try
								{
									// A map with message means a room notice. It is shown on the
									// main thread, and that call also stops these timers.
									if (myChatList.get(0).containsKey("message"))
									{
										// read now: the list may be cleared before the UI thread runs
										final String notice = myChatList.get(0).get("message");
										runOnUiThread(new Runnable()
										{
											public void run()
											{
												showMessage(notice);
											}
										});
										
									}
									else
									{
										for (int i = 0; i < myChatList.size(); i++)
										{
											try
											{
												// return ends the whole tick, so the rest of the
												// batch waits for the next poll. For example, if 121
												// is still queued, a batch of 121 and 122 queues
												// nothing. contains compares the maps' contents.
												if (Integer.valueOf(myChatList.get(i).get("chat_id")) <= getLastChatId() || myList.contains(myChatList.get(i)) || QMsgs.contains(myChatList.get(i)))
													return;
												QMsgs.add(myChatList.get(i));
											}
											catch (NumberFormatException e)
											{
											}
										}
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		
		// the Timer get_chat made, or a poller of an earlier first page, is stopped first
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(timerTask, 0, 3000);
		timer.scheduleAtFixedRate(onlineTask, 0, 2000);
	}
	
	// id of the newest message in the list written by someone else
	protected Integer getLastChatId()
	{
		// Scans from the newest row backward, skipping the user's own rows, and returns 0 when
		// there is none. For example, rows 100 (other), 101 (other) and 0 (self) give 101.
		for (int i = myList.size() - 1; i >= 0; i--)

			if (!myList.get(i).get("chat_user_id").equals(userId))
			{
				return Integer.valueOf(myList.get(i).get("chat_id"));
			}
		return 0;
	}
	
	/**
	 * Each timer is cancelled in its own try so a null timer does not stop the others. RUN set to
	 * false makes any task still firing return at once.
	 */
	protected void onPause()
	{
		try
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
		catch (Exception e1)
		{
			
		}
		try
		{
			timer1.cancel();
			timer1.purge();
			timer1 = null;
		}
		catch (Exception e1)
		{
			
		}
		try
		{
			qTimer.cancel();
			qTimer.purge();
			qTimer = null;
		}
		catch (Exception e1)
		{
			
		}
		RUN = false;
		
		super.onPause();
	}
	
	/**
	 * Cancels the same three timers as onPause but leaves RUN unchanged.
	 */
	protected void onStop()
	{
		try
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
		catch (Exception e1)
		{
			
		}
		try
		{
			timer1.cancel();
			timer1.purge();
			timer1 = null;
		}
		catch (Exception e1)
		{
			
		}
		try
		{
			qTimer.cancel();
			qTimer.purge();
			qTimer = null;
		}
		catch (Exception e1)
		{
			
		}
		super.onStop();
	}
	
	/**
	 * Draws myList rows. items is the same list the ArrayAdapter holds, and the image loader is
	 * set up again with each new adapter.
	 */
	public class chatAdapter extends ArrayAdapter
	{
		private final ArrayList<HashMap<String, String>>	items;
		private final Activity								activity;
		public ImageLoader									imageLoader;
		
		public chatAdapter(Activity activity, ArrayList<HashMap<String, String>> items)
		{
			super(activity, R.layout.chat_row, items);
			this.activity = activity;
			this.items = items;
			imageLoader = ImageLoader.getInstance();
			// Uses the app's own loader configuration from fn.getConfig.
			imageLoader.init(fn.getConfig(chat.this.getApplicationContext()));
			
		}
		
		protected class StockQuoteView
		{
			
			protected TextView		name;
			
			protected ImageView		img;
			protected TextView		text;
			protected RelativeLayout	rlt;
			
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			StockQuoteView sqView;
			if (rowView == null)
			{
				
				rowView = activity.getLayoutInflater().inflate(R.layout.chat_row, null);
				
				sqView = new StockQuoteView();
				
				sqView.name = (TextView) rowView.findViewById(R.id.sms_admin_sms_cat);
				sqView.text = (TextView) rowView.findViewById(R.id.sms_admin_text);
				sqView.img = (ImageView) rowView.findViewById(R.id.chat_row_img);
				rowView.setTag(sqView);
				
			}
			else
			{
				sqView = (StockQuoteView) rowView.getTag();
			}
			
			// Names from user id "1" are drawn in blue, and all others in white.
			if (items.get(position).get("chat_user_id").equals("1"))
			{
				sqView.name.setTextColor(getResources().getColor(R.color.Holoblue));
			}
			else
			{
				sqView.name.setTextColor(Color.WHITE);
			}
			
			// own messages sit on the right, everyone else's on the left
			if (items.get(position).get("chat_user_id").equals(userId))
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sqView.img.getLayoutParams();
				// Recycled rows keep their old rules, so the rule for the other side is cleared
				// with a value of 0 before the new side is set.
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// Margins are given in dp and scaled by density. For example, at density 2, 3 dp
				// becomes 6 px.
				params.setMargins((int) (3 * density), 0, (int) (5 * density), 0);
				sqView.img.setLayoutParams(params);
				
				RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) sqView.text.getLayoutParams();
				params1.setMargins((int) (10 * density), (int) (3 * density), (int) (3 * density), 0);
				params1.addRule(RelativeLayout.ALIGN_RIGHT, R.id.sms_admin_sms_cat);
				params1.addRule(RelativeLayout.ALIGN_LEFT, 0);
				sqView.text.setLayoutParams(params1);
				
				sqView.text.setBackgroundResource(R.drawable.chat_bubble_me_btn);
				
				RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) sqView.name.getLayoutParams();
				params2.setMargins(0, 0, (int) (5 * density), 0);
				params2.addRule(RelativeLayout.RIGHT_OF, 0);
				params2.addRule(RelativeLayout.LEFT_OF, R.id.chat_row_img);
				params2.addRule(RelativeLayout.ALIGN_TOP, R.id.chat_row_img);
				sqView.name.setLayoutParams(params2);
			}
			else
			{
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sqView.img.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.setMargins((int) (5 * density), 0, (int) (3 * density), 0);
				sqView.img.setLayoutParams(params);
				
				RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) sqView.text.getLayoutParams();
				params1.setMargins((int) (3 * density), (int) (3 * density), (int) (10 * density), 0);
				params1.addRule(RelativeLayout.ALIGN_RIGHT, 0);
				params1.addRule(RelativeLayout.ALIGN_LEFT, R.id.sms_admin_sms_cat);
				sqView.text.setLayoutParams(params1);
				
				sqView.text.setBackgroundResource(R.drawable.chat_bubble_other_btn);
				
				RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) sqView.name.getLayoutParams();
				params2.setMargins((int) (5 * density), 0, 0, 0);
				params2.addRule(RelativeLayout.RIGHT_OF, R.id.chat_row_img);
				params2.addRule(RelativeLayout.LEFT_OF, 0);
				params2.addRule(RelativeLayout.ALIGN_TOP, R.id.chat_row_img);
				sqView.name.setLayoutParams(params2);
			}
			sqView.name.setText(items.get(position).get("user_name"));
			sqView.text.setText(fn.getSmiledText(chat.this, items.get(position).get("chat_text")));
			// The avatar URL comes from connection.getImg for the sender's id and is loaded
			// without the storage cache.
			imageLoader.displayImage(connection.getImg(items.get(position).get("chat_user_id"), 1, 1), sqView.img, fn.optionsNoSDMemCache, new AnimateFirstDisplayListener());
			Animation animation;
			
			// Animation runs only once the list holds more than 19 rows. Unanimated rows slide in
			// from the left for other users and from the right for the user's own messages.
			if (items.size() > 19)
			{
				if (!items.get(position).get("chat_user_id").equals(userId) && items.get(position).get("anim").equals("0"))
				{
					animation = AnimationUtils.loadAnimation(chat.this, R.anim.slide_in_left);
					rowView.startAnimation(animation);
					
				}
				else if (items.get(position).get("chat_user_id").equals(userId) && items.get(position).get("anim").equals("0"))
				{
					animation = AnimationUtils.loadAnimation(chat.this, R.anim.slide_in_right);
					rowView.startAnimation(animation);
					
				}
				// mark this row and the not yet animated rows above it as animated
				int i = position;
				try
				{
					// Walks upward while rows are still "0", so rows skipped during fast scrolling
					// do not animate later.
					while (i >= 0 && items.get(i).get("anim").equals("0"))
					{
						items.get(i).put("anim", "1");
						i--;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			return rowView;
		}
		
	}
	
	/**
	 * Lists online users by name, coloured by role or mute state.
	 */
	public class onlineListAdapter extends ArrayAdapter
	{
		private final ArrayList<HashMap<String, String>>	items;
		private final Activity								activity;
		
		public onlineListAdapter(Activity activity, ArrayList<HashMap<String, String>> items)
		{
			super(activity, R.layout.cat_row1, items);
			this.activity = activity;
			this.items = items;
		}
		
		protected class StockQuoteView
		{
			
			protected TextView	text;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			StockQuoteView sqView;
			if (rowView == null)
			{
				rowView = activity.getLayoutInflater().inflate(R.layout.cat_row1, null);
				sqView = new StockQuoteView();
				
				sqView.text = (TextView) rowView.findViewById(R.id.txt_cat_name);
				rowView.setTag(sqView);
			}
			else
				sqView = (StockQuoteView) rowView.getTag();
			
			// Types are checked before mute, so a muted user of type 4, 2, 3 or 23 keeps the
			// type's colour. Only otherwise does mute "1" give yellow, and everyone else gets
			// black.
			if (items.get(position).get("type").equals("4"))
				sqView.text.setTextColor(Color.parseColor("#33b5e5"));
			else if (items.get(position).get("type").equals("2"))
				sqView.text.setTextColor(Color.parseColor("#5588ff"));
			else if (items.get(position).get("type").equals("3"))
				sqView.text.setTextColor(Color.parseColor("#009600"));
			else if (items.get(position).get("type").equals("23"))
				sqView.text.setTextColor(Color.parseColor("#ff6600"));
			else if (items.get(position).get("mute").equals("1"))
				sqView.text.setTextColor(Color.parseColor("#ffff00"));
			else
				sqView.text.setTextColor(Color.BLACK);
			
			sqView.text.setText(items.get(position).get("user_name"));
			return rowView;
		}
		
	}
	
	/**
	 * Each item is a colour string for Color.parseColor, such as "#292929", painted as a row's
	 * background.
	 */
	public class colorAdapter extends ArrayAdapter
	{
		private final ArrayList<String>	items;
		private final Activity			activity;
		
		public colorAdapter(Activity activity, ArrayList<String> items)
		{
			super(activity, R.layout.color_item, items);
			this.activity = activity;
			this.items = items;
		}
		
		protected class StockQuoteView
		{
			protected TextView	color;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			StockQuoteView sqView;
			if (rowView == null)
			{
				rowView = activity.getLayoutInflater().inflate(R.layout.color_item, null);
				sqView = new StockQuoteView();
				sqView.color = (TextView) rowView.findViewById(R.id.private_row_time);
				rowView.setTag(sqView);
			}
			else
				sqView = (StockQuoteView) rowView.getTag();
			
			sqView.color.setBackgroundColor(Color.parseColor(items.get(position)));
			
			return rowView;
		}
		
	}
	
	private void showRulesMsg()
	{
		String r1 = "این نرم افزار محیطی کاملا عمومی دارد و ارسال پیام های خصوصی در آن غیر مجاز است ";
		String r2 = "ارسال پیام هایی که در آنها هر گونه بی احترامی به اشخاص,احزاب,ارگان یا نهاد دولتی,قومیت ها(لر-ترک-عرب و...)صورت بگیرد و موارد مشابه غیر مجاز است";
		String r3 = "ارسال هرگونه پیام غیر اخلاقی و نا متعارف حتی به صورت طنز غیر مجاز است";
		String r4 = "ارسال هرگونه پیام تبلیغاتی غیر مجاز است";
		String r5 = "ارسال شماره تلفن ، آی دی ، ایمیل و موارد مشابه در بخش عمومی غیر مجاز است";
		String r6 = "ارسال پیام های تکراری غیر مجاز است";
		String r7 = "صحبت کردن به زبانی  غیر از فارسی یا  استفاده از لهجه و گویش های مختلف  غیر مجاز است";
		String r8 = "ایجاد هر گونه اغتشاش ، رعب و وحشت ، اختلال  ، شایعه سازی و موارد مشابه غیر مجاز است";
		String r9 = "در صورتی که کاربر هرکدام از قوانین بالا را نقض کند بدون اطلاع قبلی دسترسی او به نرم افزار پیامک بسته به سوابق قبلی از 7 تا 90 روز و در شرایط خاص برای همیشه غیر ممکن می شود";
		
		// Rules one to eight are each prefixed with a dash on their own line, and the last rule
		// follows after a blank line.
		String msg = "-" + r1 + "\n" + "-" + r2 + "\n" + "-" + r3 + "\n" + "-" + r4 + "\n" + "-" + r5 + "\n" + "-" + r6 + "\n" + "-" + r7 + "\n" + "-" + r8 + "\n\n" + r9;
		
		new AlertDialog.Builder(this).setTitle("قوانین گفتگوی آنلاین").setMessage(msg).setPositiveButton("تایید", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				SharedPreferences myPrefs = getSharedPreferences("p", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = myPrefs.edit();
				// Writing chat_rule is what stops onCreate from showing the rules again.
				prefsEditor.putInt("chat_rule", 1);
				prefsEditor.commit();
			}
		}).show();
	}
	
	/**
	 * Shows the bundled banner ads3 and links it to the ad page with code 3.
	 */
	void getAds1()
	{
		final ImageButton ivCurrent = (ImageButton) findViewById(R.id.img_ads);
		try
		{
			
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					ivCurrent.setImageResource(R.drawable.ads3);
				}
			});
			ivCurrent.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helper.getSvr() + "/ads/link.php?code=3"));
					startActivity(browserIntent);
				}
			});
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
		}
		
	}
	
	/**
	 * Clears old ad state and starts timer1, fetches the ad list, decodes or downloads each
	 * banner, then rotates them every 5 seconds while online.
	 */
	void getAds()
	{
		ads.clear();
		adsList.clear();
		adsIds.clear();
		timer1 = new Timer();
		try
		{
			// Cancels the previous rotation task. When there is none the exception is ignored.
			adsTimerTask.cancel();
			adsTimerTask = null;
		}
		catch (Exception e1)
		{
			
		}
		// rotates a random banner every tick, never the same one twice in a row
		adsTimerTask = new TimerTask()
		{
			
			@Override
			public void run()
			{
				if (chat.RUN)
				{
					try
					{
						if (connection.isOnline())
						{
							
							if (adsList.size() > 0)
							{
								
								if (adsList.size() > 1)
								{
									Integer rnd;
									do
									{
										Random r = new Random();
										// nextInt(size) gives 0 to size - 1, and the loop draws
										// again while the result matches the last banner. For
										// example, with size 3 and last banner 1, it yields 0 or
										// 2.
										rnd = r.nextInt(adsList.size() - 1 + 0 + 1) + 0;
									}
									while (rnd == adsNum);
									adsNum = rnd;
								}
								else
									adsNum = 0;
								
								if (!adsList.isEmpty())
									if (!ads.isEmpty())
									{
										final ImageButton ivCurrent = (ImageButton) findViewById(R.id.img_ads);
										try
										{
											
											runOnUiThread(new Runnable()
											{
												public void run()
												{
													try
													{
														ivCurrent.setImageBitmap(adsList.get(adsNum));
													}
													catch (Exception e)
													{
														e.printStackTrace();
													}
												}
											});
											ivCurrent.setOnClickListener(new OnClickListener()
											{
												public void onClick(View v)
												{
													// Reads adsNum when clicked, so it opens the banner
													// on screen at that moment. adsIds follows the same
													// indexes as adsList.
													final Integer adsNumber = adsNum;
													// Banner id 2 opens a dialog about raising support
													// instead of a link.
													if (Integer.valueOf(adsIds.get(adsNumber)) != 2)
													{
														Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helper.getSvr() + "/ads/link.php?code=" + adsIds.get(adsNumber)));
														
														startActivity(browserIntent);
													}
													else
														new AlertDialog.Builder(chat.this).setTitle("افزایش حمایت مالی").setMessage("برای حمایت مالی ابتدا باید حساب کاربری خود را افزایش و سپس به قسمت مدیریت حساب کاربری وارد شده و حمایت خود را افزایش دهید." + "با تشکر از حمایت شما از برنامه خودتان").setPositiveButton("افزایش حساب کاربری", new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int whichButton)
															{
																helper.addMoney();
															}
														}).setNegativeButton("انصراف", new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int whichButton)
															{
															}
														}).show();
												}
												
											});
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
										
									}
							}
						}
						else
						{
							// When offline, rotation stops for good and the banner strip is
							// hidden.
							adsTimerTask.cancel();
							LinearLayout l = (LinearLayout) findViewById(R.id.lnr_ads);
							l.setVisibility(View.GONE);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
				}
			}
		};
		
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					if (!ads.isEmpty())
					{
						// A record with error_code hides the banner strip, and rotation is never
						// scheduled.
						if (ads.get(0).containsKey("error_code") || ads.size() <= 0)
						{
							LinearLayout l = (LinearLayout) findViewById(R.id.lnr_ads);
							l.setVisibility(View.GONE);
						}
						else if (ads.size() > 0)
						{
							for (int i = 0; i < ads.size(); i++)
							{
								// banners 2 and 3 ship with the app, the rest are downloaded
								if (ads.get(i).get("ads_id").equals("3"))
								{
									adsList.add(BitmapFactory.decodeResource(getResources(), R.drawable.ads3));
									adsIds.add("3");
								}
								if (ads.get(i).get("ads_id").equals("2"))
								{
									adsList.add(BitmapFactory.decodeResource(getResources(), R.drawable.ads2));
									adsIds.add("2");
								}
								// Downloads when i > 1, when exactly one bitmap exists and i > 0,
								// or when none exist yet. For example, ids [3, 2, 7] download only
								// 7, while [9, ...] downloads 9 at i = 0.
								if (i > 1 || (adsList.size() == 1 && i > 0) || adsList.size() == 0)
								{
									
									final Integer adsId = Integer.valueOf(ads.get(i).get("ads_id"));
									final String imgURL = helper.getSvr() + "/ads/" + adsId + ".png";
									try
									{
										
										// Created on the main thread, so the disk read and decode
										// below also run there.
										Handler handler = new Handler()
										{
											@Override
											public void handleMessage(Message msg)
											{
												final String path = "/payamak/ads/";
												final File sd = Environment.getExternalStorageDirectory();
												File file = new File(sd, path + adsId + ".png");
												
												// A bitmap is appended only when the download left a
												// file behind. Failed downloads add nothing, so
												// adsList can be shorter than ads. The file read is
												// this banner's own: dImage may be another's by now.
												if (dImage == null || !file.exists())
												;
												else
												{
													// A new reader finds the cached file and decodes it.
													Bitmap adsPic = new DownloadAndReadImage(imgURL, adsId).getBitmapImage();
													adsList.add(adsPic);
													adsIds.add(String.valueOf(adsId));
												}
												
											}
										};
										
										Thread checkUpdate = new Thread()
										{
											public void run()
											{
												// The first call downloads the file and returns null
												// when nothing is cached, so the bitmap is read in
												// the handler.
												dImage = new DownloadAndReadImage(imgURL, adsId);
												dImage.getBitmapImage();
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
							}
							// Scheduled before the downloads finish. Each tick shows whatever
							// adsList holds at that moment.
							timer1.scheduleAtFixedRate(adsTimerTask, 0, 5 * 1000);
						}
						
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
					// Replaces ads with the fetched list. If the call throws, the handler is never
					// posted.
					ads = connection.getAds(2);
					handler.sendEmptyMessage(0);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		if (connection.isOnline())
		{
			checkUpdate.start();
		}
	}
	
	// caches banner images on external storage
	public class DownloadAndReadImage
	{
		/**
		 * Folder under external storage that holds cached banners named by ad id.
		 */
		String		path	= "/payamak/ads/";
		String		strURL;
		int			pos;
		File				sd, sdPath, file;
		Bitmap				bitmap	= null;
		
		/**
		 * position is the ad id, which is used as the file name.
		 */
		DownloadAndReadImage(String url, int position)
		{
			strURL = url;
			pos = position;
		}
		
		/**
		 * Returns the decoded bitmap when the file is cached. Otherwise it downloads the file and
		 * returns null, so a second call is needed to read it.
		 */
		public Bitmap getBitmapImage()
		{
			
			Bitmap pic = null;
			try
			{
				
				sd = Environment.getExternalStorageDirectory();
				sdPath = new File(sd.getAbsoluteFile() + path);
				// Creates the cache folder before any file is written to it.
				if (!sdPath.exists())
					sdPath.mkdirs();
				
				file = new File(sd, path + pos + ".png");
				if (file.exists())
				{
					pic = readBitmapImage();
				}
				else
					downloadBitmapImage();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return pic;
		}
		
		void downloadBitmapImage()
		{
			try
			{
				if (!file.exists())
				{
					
					URL url = new URL(strURL);
					InputStream input = url.openStream();
					byte[] buffer = new byte[1500];
					{
						OutputStream output = new FileOutputStream(sd.getAbsoluteFile() + path + pos + ".png");
						try
						{
							int bytesRead = 0;
							// Copies 1500 bytes at a time until read returns -1 at the end of the
							// stream.
							while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0)
							{
								output.write(buffer, 0, bytesRead);
							}
						}
						finally
						{
							output.close();
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		Bitmap readBitmapImage()
		{
			try
			{
				if (file.exists())
				{
					
					String imageInSD = sd.getAbsoluteFile() + path + pos + ".png";
					BitmapFactory.Options bOptions = new BitmapFactory.Options();
					// Gives the decoder a 16 KB scratch buffer.
					bOptions.inTempStorage = new byte[16 * 1024];
					bitmap = BitmapFactory.decodeFile(imageInSD, bOptions);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return bitmap;
		}
	}
}
