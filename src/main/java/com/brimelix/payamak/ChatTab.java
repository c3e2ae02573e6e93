/*
 * Runs a polled group chat inside a tab fragment: the user picks a room, get_chat loads its newest
 * page on a worker thread, and get_chat_more then polls the server every 3 s for newer messages
 * and every 2 s for the room's online count. Polled messages are not shown directly but queued in
 * QMsgs, and a separate qTimer started by showChats moves them one at a time into myList, the list
 * that chatAdapter draws. Sending echoes the text into myList at once and posts it on a worker
 * thread, while the load-more header prepends older pages. Network calls run on plain threads and
 * report back through main-thread Handlers; the three timers are stopped whenever the tab is
 * paused, stopped, hidden or switches room, and Resume then rebuilds the list from scratch. A
 * rotating ad banner, fed from bundled images and from files cached on external storage, runs on
 * its own timer.
 */
package com.brimelix.payamak;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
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
 * All chat state lives in instance fields shared by the UI thread, the short worker threads and
 * the timer threads, so a field can change between two reads inside a timer task. The poll timer
 * and the ad timer are static and therefore shared by every instance of this fragment.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("NewApi")
public class ChatTab extends SherlockFragment
{
	/**
	 * Key under which newInstance stores the tab position in the arguments bundle; onCreate reads
	 * it back with the same key.
	 */
	private static final String ARG_POSITION = "position";

	View content;
	private AlertDialog BGDialog;
	private ImageView loading;
	private LayoutInflater inflater;
	TextView online_count;
	RelativeLayout btn_top;
	private RelativeLayout rltMore;
	ExceptionReporter reporter;
	private Button btnMore;

	public ProgressDialog mProgressDialog;

	/**
	 * Rows shown in the chat list, oldest first, each a map with chat_id, chat_user_id, chat_text,
	 * user_name and anim. chatAdapter is built over this same list object in showMain, so it is
	 * cleared and filled in place and must never be replaced by a new list, or the adapter would
	 * keep drawing the old one.
	 */
	ArrayList<HashMap<String, String>> myList;
	private SharedPreferences myPrefs;

	ListView list;
	chatAdapter adapter = null;
	conn connection = null;
	fn helper = null;

	/**
	 * Static, so shared by all instances: runs the message poll and the online-count poll that
	 * get_chat_more schedules. A null value means polling is stopped, which onCreateOptionsMenu
	 * checks to decide whether to restart the chat.
	 */
	private static Timer timer;
	/**
	 * Runs the ad rotation task that getAds schedules; also static and stopped together with the
	 * other timers.
	 */
	private static Timer timer1;
	/**
	 * Drains QMsgs onto the list every 1.5 s; created by showChats and nulled when the chat stops.
	 */
	Timer qTimer;
	TimerTask chatTask;

	private int position;

	String userId = "";
	String userName = "";
	String roomName="";

	boolean logedIn = false;
	boolean loadingMore = false;

	Boolean chatFlag = false;
	Integer firstChatId = 0;

	String user_imei = null;
	View footerView, headerView;
	TextView text;

	private Dialog emojiDialog;
	Button btn_send;
	Boolean logOut = false;
	Integer chatOnlineCount = 0;
	Boolean onlineClick = false;
	// filled by the poll timer, drained by qTimer: a queue safe across threads
	Queue<HashMap<String, String>> QMsgs = new ConcurrentLinkedQueue<HashMap<String, String>>();
	/**
	 * The newest page fetched from the server; get_chat's worker and each poll replace it with the
	 * list returned by connection.getChatMsgs.
	 */
	Integer chatUserId = 0;
	ArrayList<HashMap<String, String>> myChatList = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> myChatSend = new HashMap<String, String>();

	/**
	 * Whether the list was last seen scrolled to its end; the scroll listener sets it and the
	 * context menu clears it.
	 */
	Boolean inLastPos = false;
	/**
	 * Set while a row's context menu is open, so the next scroll callback does not turn
	 * auto-scroll back on.
	 */
	Boolean contextMenuClick = false;
	protected ArrayList<HashMap<String, String>> chatOnlineList = new ArrayList<HashMap<String, String>>();
	Integer privateId = 0;
	Integer private_confirm = 0;
	DownloadAndReadImage dImage;
	Integer inc = 0;
	/**
	 * Screen density factor used by chatAdapter to turn dp margins into pixels, for example 10 dp
	 * at density 1.5 becomes 15 px.
	 */
	float density;

	MenuItem actionMenuItem;
	ActionBar actionBar;
	ListView onlineList;
	private Animation rotate;

	// Stops the loading footer once the oldest loaded message is newer than firstChatId
	private Runnable returnRes = new Runnable()
	{
		public void run()
		{
			try
			{
				if (myList.size() > 0)
				{
					// The last row of myList is the newest, so this compares the newest chat_id
					// with firstChatId; both branches drop the loading footer and differ only in
					// the loadingMore value they leave.
					if (Integer.valueOf(myList.get(myList.size() - 1).get("chat_id")) > firstChatId)
					{
						list.removeFooterView(footerView);
						loadingMore = false;
						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
							}
						});
					} else
					{
						loadingMore = true;
						list.removeFooterView(footerView);
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Items are told apart later by their numeric shortcut, not by an id, so the characters set
	 * here must match the switch in onOptionsItemSelected. Shortcuts '1' and '2' go to the
	 * overflow, while '4' is always shown as an action.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Log.e("Position3", "onCreateOptionsMenu");
		menu.add("\u0628\u0627\u0632\u06af\u0634\u062a").setNumericShortcut('1').setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("\u0642\u0648\u0627\u0646\u06cc\u0646 \u0627\u0633\u062a\u0641\u0627\u062f\u0647").setNumericShortcut('2').setIcon(R.drawable.png_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add("\u0627\u0646\u062a\u062e\u0627\u0628 \u0627\u062a\u0627\u0642").setNumericShortcut('4').setIcon(R.drawable.img_chat_rooms).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The fifth entry, which opens ChatAdmin, is added only for the user_type values listed
		// here in splash; the same set of values guards the mute entry of the row context menu.
		if (splash.user_type == 7 || splash.user_type == 2 || splash.user_type == 23
				|| splash.user_type == 4 || splash.user_type == 5)
			menu.add("\u0645\u062f\u06cc\u0631\u06cc\u062a \u06af\u0641\u062a\u06af\u0648\u06cc \u0622\u0646\u0644\u0627\u06cc\u0646").setNumericShortcut('5').setIcon(R.drawable.png_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// A null poll timer means the chat is stopped (pause, stop, hiding and room switches all
		// null it), so building the menu again shows the online-users button and restarts the chat
		// through Resume.
		if (timer == null)
		{
			Log.e("Position3", "onCreateOptionsMenu   timer==null");
			btn_top.setVisibility(View.VISIBLE);
			Resume();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Home and shortcut '1' both end the host activity, '2' shows the rules dialog, '4' opens the
	 * room picker and '5' starts ChatAdmin; the item is kept in actionMenuItem before dispatch.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		actionMenuItem = item;
		if (item.getItemId() == android.R.id.home)
		{
			onDestroy();
			getActivity().finish();
		}
		switch (actionMenuItem.getNumericShortcut())
		{
			case '1':
				onDestroy();
				getActivity().finish();
				break;
			case '2':
				showRulesMsg();
				break;
			case '4':
				showRooms();
				break;
			case '5':
			{
				Intent i = new Intent(getActivity(), ChatAdmin.class);
				startActivity(i);
				break;
			}
		}

		return super.onOptionsItemSelected(actionMenuItem);
	}

	/**
	 * Rooms from the last getChatRooms call; each map is read for room_name, room_online,
	 * room_limit and room_id, and the index picked in the dialog is the index passed to showMsgs.
	 */
	protected ArrayList<HashMap<String, String>> roomList = new ArrayList<HashMap<String, String>>();
	/**
	 * Id of the room being viewed; 0 means no room is entered, which makes sendChat refuse to
	 * post, keeps onResume from restarting polling and makes Resume open the picker.
	 */
	Integer roomID = 0;
	Boolean ChangeRoom = false;

	/**
	 * Fetches the room list on a worker thread and, back on the main thread, offers a picker; a
	 * single room is entered at once without a dialog, and an empty list shows nothing. Nothing is
	 * fetched when connection reports being offline.
	 */
	private void showRooms()
	{
		try
		{
			helper.showLoading("");
			final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					helper.cancelLoading();

					if (!roomList.isEmpty())
					{
						if (roomList.size() > 1)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							final String[] Items = new String[roomList.size()];
							for (int i = 0; i < roomList.size(); i++)
							{
								// Each entry shows the room name followed by its online count in
								// parentheses, so a room named Lobby with 12 users reads "Lobby
								// (12)".
								Items[i] = roomList.get(i).get("room_name") + " " + "(" + roomList.get(i).get("room_online") + ")";
							}
							builder.setTitle("\u0627\u0646\u062a\u062e\u0627\u0628 \u0627\u062a\u0627\u0642");
							builder.setItems(Items, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int item)
								{
									try
									{
										// A room is entered only while its online count is below
										// its limit; with room_online 30 and room_limit 30 the
										// full-room notice is shown instead, and its button
										// reopens this picker.
										if (Integer.valueOf(roomList.get(item).get("room_online")) < Integer.valueOf(roomList.get(item).get("room_limit")))
										{
											showMsgs(item);
										} else
										{
											new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle("\u067e\u06cc\u0627\u0645 \u0633\u06cc\u0633\u062a\u0645").setCancelable(false)
													.setMessage("\u0638\u0631\u0641\u06cc\u062a \u0627\u06cc\u0646 \u0627\u062a\u0627\u0642 \u062a\u06a9\u0645\u06cc\u0644 \u0627\u0633\u062a.\u0644\u0637\u0641\u0627 \u0627\u062a\u0627\u0642 \u062f\u06cc\u06af\u0631\u06cc \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f")
													.setPositiveButton("\u062a\u0627\u06cc\u06cc\u062f", new DialogInterface.OnClickListener()
													{
														public void onClick(DialogInterface dialog, int whichButton)
														{

															showRooms();

														}
													}).show();
										}
									} catch (Exception e)
									{
										e.printStackTrace();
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
									public void onCancel(DialogInterface dialog)
									{
									}
								});
								b.show();

							} catch (Exception ex)
							{
								ex.printStackTrace();
							}

						} else
						{
							showMsgs(0);
						}

					}
				}
			};

			Thread checkUpdate = new Thread()
			{
				public void run()
				{
					// Runs off the main thread; roomList is replaced as a whole, and the handler
					// reads the new list only after this message arrives.
					roomList = connection.getChatRooms();
					handler.sendEmptyMessage(0);
				}
			};

			if (connection.isOnline())
			{
				checkUpdate.start();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Switches to the room at index pos of roomList: stops all three timers, empties every message
	 * store, shows the loading footer, then loads the room's first page and starts the queue
	 * drain. The timers are stopped first so polls of the previous room stop queueing messages
	 * before the lists are emptied.
	 */
	private void showMsgs(Integer pos)
	{

		try
		{
			list.removeFooterView(footerView);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			adapter.clear();
			adapter.notifyDataSetChanged();
		} catch (Exception e)
		{
		}

		try
		{
			timer.cancel();
			timer.purge();
			timer = null;
		} catch (Exception e)
		{
		}

		try
		{
			timer1.cancel();
			timer1.purge();
			timer1 = null;
		} catch (Exception e)
		{
		}

		try
		{
			qTimer.cancel();
			qTimer.purge();
			qTimer = null;
		} catch (Exception e)
		{
		}

		// roomName is kept so Resume can put the subtitle back when the tab returns.
		roomName = roomList.get(pos).get("room_name");
		actionBar.setSubtitle(roomName);
		myList.clear();
		myChatList.clear();
		QMsgs.clear();
		try
		{
			adapter.notifyDataSetChanged();
		} catch (Exception e)
		{
		}
		// The footer is the spinning loading row; get_chat's handler removes it once the first
		// page has arrived.
		list.addFooterView(footerView, null, false);
		// The load-more header stays hidden until a first page with rows has been added.
		rltMore.setVisibility(View.GONE);
		online_count.setText(roomList.get(pos).get("room_online"));
		roomID = Integer.valueOf(roomList.get(pos).get("room_id"));

		// get_chat loads asynchronously, while showChats starts the 1.5 s drain at once; the drain
		// finds QMsgs empty until polling begins.
		get_chat();

		showChats();
	}

	/**
	 * Attaches the load-more header and then the adapter over myList, once, at start-up. The
	 * header is added before setAdapter because older ListView versions accept headers only before
	 * an adapter is set.
	 */
	private void showMain()
	{
		rltMore.setVisibility(View.GONE);
		list.addHeaderView(headerView, null, false);
		adapter = new chatAdapter(getActivity(), myList);

		list.setAdapter(adapter);
	}

	/**
	 * Fetches up to 20 messages older than the first row of myList and prepends them while keeping
	 * the same row on screen. The header button is hidden and the spinner runs until the handler
	 * restores them, whatever the outcome.
	 */
	protected void LoadMoreChat()
	{
		if (!connection.isOnline())
			return;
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
							getActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									// Inserting each item at index 0 reverses the batch: the last
									// element of moreList ends up first in myList.
									for (int k = 0; k < moreList.size(); k++)
									{
										// Prepended rows are marked as already animated, so
										// chatAdapter does not slide them in.
										moreList.get(k).put("anim", "1");
										myList.add(0, moreList.get(k));
									}

									adapter.notifyDataSetChanged();

									// This keeps the same row on screen after prepending, by
									// shifting the rows inserted. Example: a first visible
									// position of 3 becomes 23 after 20 rows.
									int index = list.getFirstVisiblePosition() + moreList.size();

									View v = list.getChildAt(0);

									// top keeps the pixel offset of the first visible child, so
									// the view does not jump by part of a row after the prepend.
									int top = (v == null) ? 0 : v.getTop();

									list.setSelectionFromTop(index, top);
								}
							});

						} else if (moreList.get(0).containsKey("locked"))
						{
							showLock(moreList.get(0).get("lock_date"),
									moreList.get(0).get("lock_len"),
									moreList.get(0).get("lock_reason"));
						}

					}
					btnMore.setVisibility(View.VISIBLE);
					loading.setVisibility(View.GONE);
					loading.clearAnimation();
				} catch (IllegalStateException e)
				{
					e.printStackTrace();
				} catch (Exception e)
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

					// The oldest loaded chat_id is the cursor: with myList starting at id 480,
					// getChatMoreMsgs gets cursor 480, count 20 and roomID. An empty myList makes
					// get(0) throw, the catch swallows it, and the handler only restores the
					// button.
					moreList.addAll(connection.getChatMoreMsgs(Integer.valueOf(myList.get(0).get("chat_id")), 20, roomID));
					// Every row already shown is marked animated so that redrawing the list after
					// the prepend does not slide any of them in again.
					for (int i = 0; i < myList.size(); i++)
					{
						myList.get(i).put("anim", "1");
					}

				} catch (Exception e)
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

	onlineListAdapter onlineAdapter;

	/**
	 * Shows a progress dialog, fetches the room's online users on a worker thread, then lists them
	 * in a dialog; tapping a user offers a profile screen or a private message. The builder and
	 * the list view are made here each time and captured by the handler.
	 */
	protected void showUsersOnline()
	{
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("\u0644\u0637\u0641\u0627 \u06a9\u0645\u06cc \u0635\u0628\u0631 \u06a9\u0646\u06cc\u062f...");
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(false);
		progressDialog.show();

		if (connection.isOnline())
		{
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("\u06a9\u0627\u0631\u0628\u0631\u0627\u0646 \u0622\u0646\u0644\u0627\u06cc\u0646");

				onlineList = new ListView(getActivity());
				onlineList.setBackgroundResource(R.color.white1);
				onlineList.setCacheColorHint(getResources().getColor(R.color.white1));

				final Handler handler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						try
						{
							// An empty result dismisses the progress dialog and shows a short
							// toast instead of the user list.
							if (!chatOnlineList.isEmpty())
							{
								if (chatOnlineList.get(0).containsKey("user_id"))
								{
									progressDialog.dismiss();

									onlineAdapter = new onlineListAdapter(getActivity(), chatOnlineList);
									onlineList.setAdapter(onlineAdapter);

									builder.setView(onlineList);

									Dialog dialog = builder.create();

									dialog.show();

									onlineList.setOnItemClickListener(new AdapterView.OnItemClickListener()
									{

										// pos indexes chatOnlineList, the same list the adapter
										// draws, so the tapped row and the user read here match.
										public void onItemClick(AdapterView<?> parent, View view, final int pos, long id)
										{
											try
											{

												final CharSequence[] Items = { "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u06a9\u0627\u0631\u0628\u0631", "\u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645 \u062e\u0635\u0648\u0635\u06cc" };
												AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

												builder.setTitle(chatOnlineList.get(pos).get("user_name"));

												builder.setItems(Items, new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int item)
													{
														// Connectivity is checked again at the moment of the
														// tap, not when the dialog opened.
														if (connection.isOnline())
														{
															switch (item)
															{
																case 0:
																{
																	Intent i = new Intent(getActivity().getApplicationContext(), UserInfo.class);
																	i.putExtra("u_id", chatOnlineList.get(pos).get("user_id"));
																	startActivity(i);
																}
																	break;
																case 1:
																	helper.sendMsg(chatOnlineList.get(pos).get("user_name"), chatOnlineList.get(pos).get("user_id"));
																	break;
																default:
																	break;
															}
														} else
														{
															helper.showToast("\u0628\u0631\u0627\u06cc \u0627\u0646\u062c\u0627\u0645 \u0627\u06cc\u0646 \u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627\u06cc\u062f \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0634\u0648\u06cc\u062f", Toast.LENGTH_LONG);
														}
													}
												});
												AlertDialog alert = builder.create();

												alert.show();

											} catch (Exception e)
											{
												e.printStackTrace();
											}
										}

									});
								}
							} else
							{
								progressDialog.dismiss();

								helper.showToast("\u06a9\u0627\u0631\u0628\u0631 \u0622\u0646\u0644\u0627\u06cc\u0646\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_SHORT);
							}

						} catch (Exception e)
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
								// Replaces chatOnlineList; if the call throws, the list from the
								// previous opening is kept and shown again.
								chatOnlineList = connection.getChatOnlineList(roomID);

							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						handler.sendEmptyMessage(0);
					}
				};

				checkUpdate.start();
			} catch (Exception e)
			{
				Toast.makeText(getActivity().getApplicationContext(), "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

		} else
		{
			Toast.makeText(getActivity().getApplicationContext(), "\u0628\u0631\u0627\u06cc \u0645\u0634\u0627\u0647\u062f\u0647 \u06a9\u0627\u0631\u0628\u0631\u0627\u0646 \u0622\u0646\u0644\u0627\u06cc\u0646 \u0628\u0627\u06cc\u062f \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0634\u0648\u06cc\u062f", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds a grid of smiley buttons, five per row, from helper.getsmiles(); each map provides an
	 * image resource under emo and the text code inserted under code.
	 */
	protected void showEmoji()
	{
		try
		{
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// inflate your layout and pass null as parent
			View view = inflater.inflate(R.layout.emoji, null);
			TableLayout tbl = (TableLayout) view.findViewById(R.id.emoji_tbl);

			final ArrayList<HashMap<String, Object>> ems = helper.getsmiles();

			float scale = getResources().getDisplayMetrics().density;
			// 30 dp to pixels with rounding: at density 2.0 this is (int) 60.5 = 60 px for each
			// square button.
			int pixels = (int) (30 * scale + 0.5f);

			Integer count = 0;
			// Rows needed are ceil(size / 5): 12 smileys give 3 rows of 5, 5 and 2, because count
			// carries across rows and stops the inner loop at the end of the list.
			for (int j = 1; j <= Math.ceil(ems.size() / ((double) 5)); j++)
			{
				TableRow rows = new TableRow(getActivity());
				for (int i = 0; i < 5 && count < ems.size(); i++)
				{

					ImageButton em = new ImageButton(getActivity());
					em.setImageResource((Integer) ems.get(count).get("emo"));
					em.setBackgroundResource(R.drawable.btn_background);
					em.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					TableRow.LayoutParams parms = new TableRow.LayoutParams(pixels, pixels);
					parms.setMargins(3, 3, 3, 3);
					em.setLayoutParams(parms);

					// c is a final copy of count for the listener, since count keeps changing as
					// the grid is built.
					final Integer c = count;
					em.setOnClickListener(new View.OnClickListener()
					{

						public void onClick(View v)
						{

							// Appends the code at the end of the message text, not at the cursor,
							// and closes the grid.
							text.append((String) ems.get(c).get("code"));
							emojiDialog.dismiss();
						}
					});
					count++;
					rows.addView(em);
				}

				tbl.addView(rows, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}

			emojiDialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
			emojiDialog.setContentView(view);
			emojiDialog.show();

		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Raw ad records from connection.getAds; each carries ads_id, or the first one carries
	 * error_code when the request failed.
	 */
	protected ArrayList<HashMap<String, String>> ads = new ArrayList<HashMap<String, String>>();
	/**
	 * Banner bitmaps shown by the rotation task; adsIds holds the matching id at the same index,
	 * and both are filled together.
	 */
	ArrayList<Bitmap> adsList = new ArrayList<Bitmap>();
	// the ads_id of each banner in adsList, in the same order (banners come in as they are ready)
	ArrayList<String> adsIds = new ArrayList<String>();
	/**
	 * Index in adsList of the banner shown now; the click listener reads it at tap time.
	 */
	protected Integer adsNum;
	protected int minAds;
	protected int maxAds;
	TimerTask adsTimerTask;
	Queue<Integer> QChatId = new LinkedList<Integer>();

	/**
	 * Shows a modal, non-cancelable notice assembled from lock_date, lock_len and a dash-led
	 * lock_reason line; its only button finishes the host activity.
	 */
	public void showLock(String lock_date, String lock_len, String lock_reason)
	{
		String msg = "";

		msg += "\u062f\u0633\u062a\u0631\u0633\u06cc \u0634\u0645\u0627 \u0628\u0647 \u0639\u0644\u062a \u0632\u06cc\u0631 \u0627\u0632 \u062a\u0627\u0631\u06cc\u062e " + lock_date + " \u0628\u0647"
				+ " \u0645\u062f\u062a " + lock_len
				+ " \u0631\u0648\u0632 \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a ";
		msg += "\n\n";
		msg += "- " + lock_reason;
		msg += "\n";

		new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle("\u067e\u06cc\u0627\u0645\u06a9").setCancelable(false).setMessage(msg).setPositiveButton("\u062e\u0631\u0648\u062c", new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int whichButton)
			{
				getActivity().finish();
				onDestroy();
			}
		}).show();

	}

	/**
	 * Loads the newest page of roomID, up to 20 rows from cursor 0, on a worker thread; the
	 * handler then appends it and starts polling, or shows the lock or server notice instead. The
	 * Timer created here only marks the chat as running, and get_chat_more cancels and replaces
	 * it.
	 */
	public void get_chat()
	{
		timer = new Timer();
		myChatList = new ArrayList<HashMap<String, String>>();
		myChatList.clear();
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					if (!myChatList.isEmpty())
					{
						// The first map decides the kind of reply: chat_id means messages, locked
						// means a lock record, and message means a server notice that leaves the
						// room.
						if (myChatList.get(0).containsKey("chat_id"))
						{
							getActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{

									myList.addAll(myChatList);
									adapter.notifyDataSetChanged();
									// Sending is enabled once a page has arrived; the header with
									// the load-more button is shown only now, when there are older
									// rows to ask for.
									btn_send.setEnabled(true);
									rltMore.setVisibility(View.VISIBLE);

								}
							});

							// The handler already runs on the main thread, so runOnUiThread above
							// runs its block at once. myList is therefore filled before polling
							// starts.
							get_chat_more();
						} else if (myChatList.get(0).containsKey("locked"))
						{
							showLock(myChatList.get(0).get("lock_date"),
									myChatList.get(0).get("lock_len"),
									myChatList.get(0).get("lock_reason"));
						} else if (myChatList.get(0).containsKey("message"))
						{
							showMessage(myChatList.get(0).get("message"));
						}
					} else
						// an empty room is polled too, so the first messages of others appear
						get_chat_more();
					// The loading footer is removed for every reply kind, the empty room included,
					// unless an exception ends the handler first.
					list.removeFooterView(footerView);

				} catch (IllegalStateException ex)
				{
					ex.printStackTrace();
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}

			}
		};

		Thread checkUpdate = new Thread()
		{
			public void run()
			{
				try
				{
					// If the fetch throws, myChatList stays the empty list created above, and the
					// handler removes the footer and polls as in an empty room.
					myChatList = connection.getChatMsgs(0, 20, roomID);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		};

		// Offline, nothing is fetched and the loading footer stays until Resume or a room change
		// rebuilds the list.
		if (connection.isOnline())
		{
			checkUpdate.start();
		}
	}

	/**
	 * Leaves the current room: stops all three timers, empties the lists, the queue and the count
	 * label, resets roomID, and shows the server's text with a choice between the room picker and
	 * leaving the activity.
	 */
	protected void showMessage(String msg)
	{

		try
		{
			list.removeFooterView(footerView);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			timer.cancel();
			timer.purge();
			timer = null;
		} catch (Exception e1)
		{
		}

		try
		{
			timer1.cancel();
			timer1.purge();
			timer1 = null;
		} catch (Exception e1)
		{
		}

		try
		{
			qTimer.cancel();
			qTimer.purge();
			qTimer = null;
		} catch (Exception e1)
		{
		}
		actionBar.setSubtitle("");
		myList.clear();
		myChatList.clear();
		adapter.clear();
		online_count.setText("0");
		QMsgs.clear();
		// With roomID 0, sendChat refuses to post and onResume no longer restarts polling until a
		// room is picked again.
		roomID = 0;
		new AlertDialog.Builder(getActivity()).setCancelable(false)
				.setTitle("\u067e\u06cc\u0627\u0645 \u0633\u06cc\u0633\u062a\u0645").setCancelable(false)
				.setMessage(msg)
				.setPositiveButton("\u0627\u0646\u062a\u062e\u0627\u0628 \u0627\u062a\u0627\u0642", new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int whichButton)
					{
						showRooms();

					}
				}).setNegativeButton("\u062e\u0631\u0648\u062c", new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int whichButton)
					{
						getActivity().finish();
						onDestroy();
					}
				}).show();

	}

	/**
	 * Waits three seconds on a worker thread, then on the UI thread adds the header and sets the
	 * adapter on the list again.
	 */
	private void displayFooterAfterDelay()
	{

		new Thread(new Runnable()
		{

			public void run()
			{
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getActivity().runOnUiThread(new Runnable()
				{

					public void run()
					{
						list.addHeaderView(headerView, null, false);
						list.setAdapter(adapter);

					}
				});
			}
		}).start();
	}

	/**
	 * Checks connectivity, login, text length and room, in that order, each failure showing its
	 * own toast; a message that passes is echoed into myList at once and posted on a worker
	 * thread. Any exception on the way shows a generic send-error toast.
	 */
	protected void sendChat(final String text)
	{
		try
		{
			if (connection.isOnline())
			{
				if (checkUserLogin())
				{
					// Trimmed text must have at least 2 characters: "a " trims to length 1 and is
					// refused, while "ok" is sent.
					if (text.trim().length() > 1)
					{
						if (roomID != 0)
						{

							HashMap<String, String> chatMsg = new HashMap<String, String>();
							chatMsg.put("chat_id", "0");
							chatMsg.put("chat_user_id", userId.toString());
							chatMsg.put("chat_text", text.trim());
							chatMsg.put("user_name", userName);
							// anim "0" lets chatAdapter slide the echoed row in from the right
							// once the list holds 20 or more rows.
							chatMsg.put("anim", "0");
							try
							{
								myList.add(chatMsg);

								adapter.notifyDataSetChanged();
							} catch (IllegalStateException e)
							{
								e.printStackTrace();
							} catch (Exception e)
							{
								e.printStackTrace();
							}

							// Clearing the input fires the TextWatcher, which disables the send
							// button until something is typed.
							this.text.setText("");

							Thread checkUpdate = new Thread()
							{
								public void run()
								{
									// The text is trimmed again here, so the server gets the same
									// text as the echoed row.
									myChatSend = connection.sendChatMsg(
											text.trim(), roomID);
								}
							};
							checkUpdate.start();

							// Scrolls to the last adapter position; that count includes the header
							// and footer rows, not only myList.
							list.setSelection(list.getAdapter().getCount() - 1);

						} else
						{
							helper.showToast("\u0644\u0637\u0641\u0627 \u0627\u062a\u0627\u0642 \u062f\u06cc\u06af\u0631\u06cc \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT);
						}
					} else
					{
						Toast.makeText(getActivity().getApplicationContext(), " \u0645\u062a\u0646 \u0634\u0645\u0627 \u06a9\u0645\u062a\u0631 \u0627\u0632 2 \u06a9\u0627\u0631\u0627\u06a9\u062a\u0631 \u0627\u0633\u062a", Toast.LENGTH_SHORT).show();
					}
				} else
				{
					Toast.makeText(getActivity().getApplicationContext(), "\u0628\u0631\u0627\u06cc \u0627\u0631\u0633\u0627\u0644 \u0628\u0627\u06cc\u062f \u0648\u0627\u0631\u062f \u0633\u06cc\u0633\u062a\u0645 \u0634\u0648\u06cc\u062f", Toast.LENGTH_SHORT).show();
				}

			} else
			{
				Toast.makeText(getActivity().getApplicationContext(), "\u0628\u0631\u0627\u06cc \u0627\u0631\u0633\u0627\u0644 \u0628\u0627\u06cc\u062f \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0634\u0648\u06cc\u062f", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e1)
		{
			Toast.makeText(getActivity().getApplicationContext(), "\u0627\u0634\u06a9\u0627\u0644 \u062f\u0631 \u0627\u0631\u0633\u0627\u0644", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Treats a stored aucode longer than 3 characters as logged in and then also sets logedIn; a
	 * shorter or missing code returns false and leaves logedIn as it was.
	 */
	private Boolean checkUserLogin()
	{
		Boolean b = false;
		if (getActivity().getSharedPreferences("p", Context.MODE_PRIVATE).getString("aucode", "").length() > 3)
		{
			b = true;
			logedIn = true;
		}

		return b;
	}

	private Boolean logOut()
	{
		final Handler handler = new Handler()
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

	/**
	 * Reads the device id from TelephonyManager, which needs the phone-state permission;
	 * onActivityCreated keeps it in user_imei.
	 */
	private String getImei()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Restarts the room's polling, which onPause stopped, when this tab is the one shown and a room
	 * is entered. Otherwise setUserVisibleHint or onCreateOptionsMenu restarts it.
	 */
	@Override
	public void onResume()
	{
		Log.e("Position3", "onResume");
		try
		{
			if (getUserVisibleHint() && roomID != 0)
				Resume();
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		super.onResume();
	}

	/**
	 * Starts qTimer, which every 1.5 s moves at most one message from QMsgs into myList, so a
	 * burst of 10 polled messages appears over about 15 s instead of at once.
	 */
	private void showChats()
	{
		TimerTask qTask = new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					if (!QMsgs.isEmpty())
					{
						final HashMap<String, String> msg = QMsgs.poll();

						// The id is checked again at drain time against the newest row from
						// another user now on screen, so a message that has meanwhile been
						// overtaken is dropped.
						if (Integer.valueOf(msg.get("chat_id")) > getLastChatId())
						{
							getActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{

									myList.add(msg);

									adapter.notifyDataSetChanged();
								}
							});

						}
					}
				} catch (IllegalStateException e)
				{
					e.printStackTrace();
				} catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		};

		qTimer = new Timer();
		qTimer.scheduleAtFixedRate(qTask, 0, 1500);
	}

	/**
	 * Schedules the two polling tasks on a fresh timer, both starting at once: new messages every
	 * 3 s and the room's online count every 2 s.
	 */
	private void get_chat_more()
	{
		// Polling also starts for an empty room, so sending is allowed from here too.
		btn_send.setEnabled(true);
		TimerTask online_task = new TimerTask()
		{

			@Override
			public void run()
			{
				try
				{
					Integer count = connection.getChatOnlineCount(roomID);
					// The field is updated on the timer thread and the label on the UI thread,
					// only when the fetched count is seen as different.
					if (count != chatOnlineCount)
					{
						chatOnlineCount = count;
						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								online_count.setText(String.valueOf(chatOnlineCount));
							}
						});
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		};

		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					// The list from the previous poll is emptied before the next request replaces
					// it.
					myChatList.clear();
					{
						// Asks for up to 10 messages after the newest message from another user,
						// from 0 in an empty room.
						myChatList = connection.getChatMsgs(getLastChatId(), 10, roomID);

						if (myChatList.size() > 0)
						{
							try
							{
								// A server notice leaves the room through showMessage on the UI
								// thread, which also cancels this poll timer.
								if (myChatList.get(0).containsKey("message"))
								{
									// read now: the list may be cleared before the UI thread runs
									final String notice = myChatList.get(0).get("message");
									getActivity().runOnUiThread(new Runnable()
									{
										public void run()
										{
											showMessage(notice);
										}
									});
								} else
								{
									for (int i = 0; i < myChatList.size(); i++)
									{
										try
										{
											// Rows are queued in order until the first that is not
											// newer than the cursor, or already shown or queued;
											// the return then ends this poll and skips the rest of
											// the batch, while a row with a non-numeric chat_id is
											// skipped and the loop goes on. Example: cursor 100
											// and a reply of ids 101, 102, 100 queue 101 and 102,
											// since queued rows do not move the cursor.
											if (Integer.valueOf(myChatList.get(i).get("chat_id")) > getLastChatId()
													&& !myList.contains(myChatList.get(i)) && !QMsgs.contains(myChatList.get(i)))
											{
												QMsgs.add(myChatList.get(i));

											} else
												return;
										} catch (NumberFormatException e)
										{
										}
									}

								}
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		};

		// the Timer get_chat made, or a poller of an earlier first page, is stopped first
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(timerTask, 0, 3000);
		timer.scheduleAtFixedRate(online_task, 0, 2000);

	}

	/**
	 * Walks from the newest row back and returns the chat_id of the newest message not written by
	 * the current user, or 0 when there is none. Example: rows [5 other, 6 me, 7 other, 0 me] give 7. Locally echoed sends
	 * carry chat_id "0", but they are skipped by the user test, so they never pull the cursor
	 * back.
	 */
	protected Integer getLastChatId()
	{
		for (int i = myList.size() - 1; i >= 0; i--)
		{
			if (!myList.get(i).get("chat_user_id").equals(userId))
				return Integer.valueOf(myList.get(i).get("chat_id"));
		}

		return 0;
	}

	/**
	 * Stops the poll, ad and drain timers; onResume restarts the chat through Resume, but the ad
	 * rotation is scheduled only by getAds, which onActivityCreated calls.
	 */
	@Override
	public void onPause()
	{
		Log.e("Position3", "onPause");
		try
		{
			timer.cancel();
			timer.purge();
			timer = null;
		} catch (Exception e1)
		{
		}

		try
		{
			timer1.cancel();
			timer1.purge();
			timer1 = null;
		} catch (Exception e1)
		{
		}

		try
		{
			qTimer.cancel();
			qTimer.purge();
			qTimer = null;
		} catch (Exception e1)
		{
		}

		super.onPause();
	}

	/**
	 * Stops the same three timers as onPause; a timer already nulled there just throws inside its
	 * own try and is skipped.
	 */
	@Override
	public void onStop()
	{
		try
		{
			timer.cancel();
			timer.purge();
			timer = null;
		} catch (Exception e)
		{
		}

		try
		{
			timer1.cancel();
			timer1.purge();
			timer1 = null;
		} catch (Exception e)
		{
		}

		try
		{
			qTimer.cancel();
			qTimer.purge();
			qTimer = null;
		} catch (Exception e)
		{
		}

		super.onStop();

	}

	/**
	 * Joins rules one to eight as dash-led lines and the ninth after a blank line; confirming
	 * stores chat_rule = 1, and setUserVisibleHint shows this dialog only while that key is
	 * absent.
	 */
	private void showRulesMsg()
	{
		String rule1 = "\u0627\u06cc\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0645\u062d\u06cc\u0637\u06cc \u06a9\u0627\u0645\u0644\u0627 \u0639\u0645\u0648\u0645\u06cc \u062f\u0627\u0631\u062f \u0648 \u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645 \u0647\u0627\u06cc \u062e\u0635\u0648\u0635\u06cc \u062f\u0631 \u0622\u0646 \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a ";
		String rule2 = "\u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645 \u0647\u0627\u06cc\u06cc \u06a9\u0647 \u062f\u0631 \u0622\u0646\u0647\u0627 \u0647\u0631 \u06af\u0648\u0646\u0647 \u0628\u06cc \u0627\u062d\u062a\u0631\u0627\u0645\u06cc \u0628\u0647 \u0627\u0634\u062e\u0627\u0635,\u0627\u062d\u0632\u0627\u0628,\u0627\u0631\u06af\u0627\u0646 \u06cc\u0627 \u0646\u0647\u0627\u062f \u062f\u0648\u0644\u062a\u06cc,\u0642\u0648\u0645\u06cc\u062a \u0647\u0627(\u0644\u0631-\u062a\u0631\u06a9-\u0639\u0631\u0628 \u0648...)\u0635\u0648\u0631\u062a \u0628\u06af\u06cc\u0631\u062f \u0648 \u0645\u0648\u0627\u0631\u062f \u0645\u0634\u0627\u0628\u0647 \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a";
		String rule3 = "\u0627\u0631\u0633\u0627\u0644 \u0647\u0631\u06af\u0648\u0646\u0647 \u067e\u06cc\u0627\u0645 \u063a\u06cc\u0631 \u0627\u062e\u0644\u0627\u0642\u06cc \u0648 \u0646\u0627 \u0645\u062a\u0639\u0627\u0631\u0641 \u062d\u062a\u06cc \u0628\u0647 \u0635\u0648\u0631\u062a \u0637\u0646\u0632 \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a";
		String rule4 = "\u0627\u0631\u0633\u0627\u0644 \u0647\u0631\u06af\u0648\u0646\u0647 \u067e\u06cc\u0627\u0645 \u062a\u0628\u0644\u06cc\u063a\u0627\u062a\u06cc \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a";
		String rule5 = "\u0627\u0631\u0633\u0627\u0644 \u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u060c \u0622\u06cc \u062f\u06cc \u060c \u0627\u06cc\u0645\u06cc\u0644 \u0648 \u0645\u0648\u0627\u0631\u062f \u0645\u0634\u0627\u0628\u0647 \u062f\u0631 \u0628\u062e\u0634 \u0639\u0645\u0648\u0645\u06cc \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a";
		String rule6 = "\u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645 \u0647\u0627\u06cc \u062a\u06a9\u0631\u0627\u0631\u06cc \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a";
		String rule7 = "\u0635\u062d\u0628\u062a \u06a9\u0631\u062f\u0646 \u0628\u0647 \u0632\u0628\u0627\u0646\u06cc  \u063a\u06cc\u0631 \u0627\u0632 \u0641\u0627\u0631\u0633\u06cc \u06cc\u0627  \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0644\u0647\u062c\u0647 \u0648 \u06af\u0648\u06cc\u0634 \u0647\u0627\u06cc \u0645\u062e\u062a\u0644\u0641  \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a";
		String rule8 = "\u0627\u06cc\u062c\u0627\u062f \u0647\u0631 \u06af\u0648\u0646\u0647 \u0627\u063a\u062a\u0634\u0627\u0634 \u060c \u0631\u0639\u0628 \u0648 \u0648\u062d\u0634\u062a \u060c \u0627\u062e\u062a\u0644\u0627\u0644  \u060c \u0634\u0627\u06cc\u0639\u0647 \u0633\u0627\u0632\u06cc \u0648 \u0645\u0648\u0627\u0631\u062f \u0645\u0634\u0627\u0628\u0647 \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a";
		String rule9 = "\u062f\u0631 \u0635\u0648\u0631\u062a\u06cc \u06a9\u0647 \u06a9\u0627\u0631\u0628\u0631 \u0647\u0631\u06a9\u062f\u0627\u0645 \u0627\u0632 \u0642\u0648\u0627\u0646\u06cc\u0646 \u0628\u0627\u0644\u0627 \u0631\u0627 \u0646\u0642\u0636 \u06a9\u0646\u062f \u0628\u062f\u0648\u0646 \u0627\u0637\u0644\u0627\u0639 \u0642\u0628\u0644\u06cc \u062f\u0633\u062a\u0631\u0633\u06cc \u0627\u0648 \u0628\u0647 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u067e\u06cc\u0627\u0645\u06a9 \u0628\u0633\u062a\u0647 \u0628\u0647 \u0633\u0648\u0627\u0628\u0642 \u0642\u0628\u0644\u06cc \u0627\u0632 7 \u062a\u0627 90 \u0631\u0648\u0632 \u0648 \u062f\u0631 \u0634\u0631\u0627\u06cc\u0637 \u062e\u0627\u0635 \u0628\u0631\u0627\u06cc \u0647\u0645\u06cc\u0634\u0647 \u063a\u06cc\u0631 \u0645\u0645\u06a9\u0646 \u0645\u06cc \u0634\u0648\u062f";

		String rulesText = "-" + rule1 + "\n-" + rule2 + "\n-" + rule3 + "\n-"
				+ rule4 + "\n-" + rule5 + "\n-" + rule6 + "\n-" + rule7 + "\n-"
				+ rule8 + "\n\n" + rule9;

		new AlertDialog.Builder(getActivity())
				.setTitle("\u0642\u0648\u0627\u0646\u06cc\u0646 \u06af\u0641\u062a\u06af\u0648\u06cc \u0622\u0646\u0644\u0627\u06cc\u0646")
				.setMessage(rulesText)
				.setPositiveButton("\u062a\u0627\u06cc\u06cc\u062f", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{

						SharedPreferences myPrefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);
						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						prefsEditor.putInt("chat_rule", 1);
						// commit writes the preference synchronously on the main thread before the
						// dialog closes.
						prefsEditor.commit();
					}
				}).show();

	}

	/**
	 * Shows the bundled ads3 banner in the ad button and makes a tap open the ad link for code 3
	 * in a browser.
	 */
	void getAds1()
	{
		final ImageButton ivCurrent = (ImageButton) getActivity().findViewById(R.id.img_ads);
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					ivCurrent.setImageResource(R.drawable.ads3);
				}
			});

			ivCurrent.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ads-host.example/ads/link.php?code=3"));
					startActivity(browserIntent);
				}
			});
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Puts the tab position in the arguments bundle, which the framework keeps when it recreates
	 * the fragment; onCreate reads it back.
	 */
	public static ChatTab newInstance(int position) {
		ChatTab f = new ChatTab();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	/**
	 * Wires the screen once the host activity's views exist: helpers, the action-bar button for
	 * online users, the input and send button, the list with header, footer, context menu and
	 * scroll listener, then the adapter and the ads. Views are looked up through getActivity(), so
	 * the chat layout must already be attached when this runs.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.e("Position", "onActivityCreated");

		myPrefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);

		connection = new conn(getActivity());
		helper = new fn(getActivity());

		// The device id is read once here; reading it needs the phone-state permission.
		user_imei = getImei();

		inflater = LayoutInflater.from(getActivity());

		actionBar = getSherlockActivity().getSupportActionBar();
		View customView = inflater.inflate(R.layout.custom_menu, null);

		btn_top = (RelativeLayout) customView.findViewById(R.id.custom_btn_1);
		btn_top.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showUsersOnline();
			}
		});
		((ImageView) btn_top.findViewById(R.id.custom_menu_img1)).setImageResource(R.drawable.users);
		online_count = (TextView) btn_top.findViewById(R.id.custom_menu_count1);

		// The online-users button sits at the right of the action bar but stays hidden until this
		// tab becomes the visible one.
		actionBar.setCustomView(customView, new ActionBar.LayoutParams(Gravity.RIGHT));
		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setDisplayHomeAsUpEnabled(true);

		online_count.setVisibility(View.VISIBLE);
		btn_top.setVisibility(View.GONE);

		try
		{
			// user_id defaults to "0"; it is compared with chat_user_id of every row to tell the
			// user's own messages from others'.
			userId = myPrefs.getString("user_id", "0");
			userName = myPrefs.getString("user_name", "");
		} catch (Exception e2)
		{
			e2.printStackTrace();
		}

		density = getResources().getDisplayMetrics().density;

		myList = new ArrayList<HashMap<String, String>>();

		list = (ListView) getActivity().findViewById(R.id.list_message);

		ImageButton addEm = (ImageButton) getActivity().findViewById(R.id.chat_btn_add);
		addEm.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				showEmoji();
			}
		});

		text = (TextView) getActivity().findViewById(R.id.edt_message_show_send_text);
		btn_send = (Button) getActivity().findViewById(R.id.btn_send_message);
		// Disabled until a page has loaded or polling has begun, then follows whether the input is
		// empty.
		btn_send.setEnabled(false);
		btn_send.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				sendChat(text.getText().toString());
			}
		});
		// All three callbacks toggle the button, and afterTextChanged runs last and checks the
		// whole length, so its result is the one that stays. Example: deleting the only character
		// gives count 0 in onTextChanged and length 0 afterwards, so the button ends disabled.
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

		// Header of the list: the load-more button, its spinner and the container rltMore that
		// hides both together.
		headerView = ((LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chat_more_header, null, false);
		btnMore = (Button) headerView.findViewById(R.id.loading_more_btn);
		rltMore = (RelativeLayout) headerView.findViewById(R.id.chat_more_rlt);
		loading = (ImageView) headerView.findViewById(R.id.register_loading);
		// The spinner cast below assumes its image is a bitmap drawable; anti-aliasing smooths it
		// while it rotates.
		this.rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);
		((BitmapDrawable) loading.getDrawable()).setAntiAlias(true);

		btnMore.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LoadMoreChat();
			}
		});

		reporter = ExceptionReporter.register(getActivity());

		try
		{

			list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
				{
					// Marking the click keeps the next scroll callback from turning auto-scroll
					// back on while the menu is open.
					contextMenuClick = true;
					inLastPos = false;
					list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					// info.id is the adapter's item id; ArrayAdapter uses the data position as id
					// and the header wrapper subtracts the header row, so it indexes myList
					// directly.
					menu.setHeaderTitle(myList.get((int) info.id).get("user_name"));


					// Mute is offered to user types 7, 2, 23, 4 and 5, while the lock entry below
					// is offered only to 7, 4 and 5.
					if (splash.user_type == 7 || splash.user_type == 2 || splash.user_type == 23 || splash.user_type == 4 || splash.user_type == 5)
					{
						menu.add("\u0628\u06cc \u0635\u062f\u0627 \u06a9\u0631\u062f\u0646 \u06a9\u0627\u0631\u0628\u0631").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
						{
							public boolean onMenuItemClick(android.view.MenuItem item)
							{
								try
								{
									helper.muteUser(myList.get((int) info.id).get("chat_id"), myList.get((int) info.id).get("user_name"));
								} catch (Exception e)
								{
									Toast.makeText(getActivity().getApplicationContext(), "\u062e\u0637\u0627 \u062f\u0631 \u0628\u06cc \u0635\u062f\u0627 \u06a9\u0631\u062f\u0646 \u06a9\u0627\u0631\u0628\u0631", Toast.LENGTH_SHORT)
											.show();
								}
								// Returning false lets the menu go on with its default handling
								// after the action.
								return false;

							}
						});
					}

					if (splash.user_type == 7 || splash.user_type == 4 || splash.user_type == 5)
					{

						menu.add("\u0642\u0641\u0644 \u06a9\u0631\u062f\u0646 \u06a9\u0627\u0631\u0628\u0631").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
						{
							public boolean onMenuItemClick(android.view.MenuItem item)
							{
								try
								{
									helper.lockUser(myList.get((int) info.id).get("chat_id"));
								} catch (Exception e)
								{
									Toast.makeText(getActivity().getApplicationContext(), "\u062e\u0637\u0627 \u062f\u0631 \u0642\u0641\u0644 \u06a9\u0627\u0631\u0628\u0631", Toast.LENGTH_SHORT).show();
								}
								return false;

							}
						});
					}

					menu.add("\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u06a9\u0627\u0631\u0628\u0631").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(android.view.MenuItem item)
						{
							try
							{
								Intent i = new Intent(getActivity().getApplicationContext(), UserInfo.class);
								i.putExtra("u_id", myList.get((int) info.id).get("chat_user_id"));
								startActivity(i);
							} catch (Exception e)
							{
								Toast.makeText(getActivity().getApplicationContext(), "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a", Toast.LENGTH_SHORT).show();
							}
							return false;

						}
					});

					menu.add("\u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645 \u062e\u0635\u0648\u0635\u06cc").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(android.view.MenuItem item)
						{
							try
							{
								helper.sendMsg(myList.get((int) info.id).get("user_name"), myList.get((int) info.id).get("chat_user_id"));
							} catch (Exception e)
							{
								Toast.makeText(getActivity().getApplicationContext(), "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a", Toast.LENGTH_SHORT).show();
							}
							return false;

						}
					});

					menu.add("\u06af\u0632\u0627\u0631\u0634 \u06a9\u0631\u062f\u0646 \u06a9\u0627\u0631\u0628\u0631").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(android.view.MenuItem item)
						{
							try
							{
								helper.reportUser(myList.get((int) info.id).get("chat_id"), 2);
							} catch (Exception e)
							{
								Toast.makeText(getActivity().getApplicationContext(), "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u0633\u0627\u0644 \u06af\u0632\u0627\u0631\u0634", Toast.LENGTH_SHORT).show();
							}
							return false;

						}
					});
					menu.add("\u0645\u0633\u062f\u0648\u062f \u06a9\u0631\u062f\u0646 \u06a9\u0627\u0631\u0628\u0631").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
					{

						@Override
						public boolean onMenuItemClick(android.view.MenuItem item)
						{
							try
							{
								// Blocking is refused for the user's own rows, and a toast is
								// shown instead.
								if (!myList.get((int) info.id).get("chat_user_id").equals(userId))
									helper.blockUser(myList.get((int) info.id).get("chat_user_id"));
								else
									helper.showToast("\u0646\u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u062e\u0648\u062f\u062a\u0627\u0646 \u0631\u0627 \u0645\u0633\u062f\u0648\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT);
							} catch (Exception e)
							{
								Toast.makeText(getActivity().getApplicationContext(), "\u062e\u0637\u0627 \u062f\u0631 \u0645\u0633\u062f\u0648\u062f \u06a9\u0631\u062f\u0646 \u06a9\u0627\u0631\u0628\u0631", Toast.LENGTH_SHORT).show();
							}
							return false;

						}
					});

					menu.add("\u06a9\u067e\u06cc \u06a9\u0631\u062f\u0646 \u0645\u062a\u0646").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
					{

						@Override
						public boolean onMenuItemClick(android.view.MenuItem item)
						{
							// Uses the text ClipboardManager, which takes plain text and works on
							// old platform versions too.
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(myList.get((int) info.id).get("chat_text"));
							Toast.makeText(getActivity().getApplicationContext(), "\u067e\u06cc\u0627\u0645 \u062f\u0631 \u062d\u0627\u0641\u0638\u0647 \u06a9\u067e\u06cc \u0634\u062f", Toast.LENGTH_SHORT).show();

							return false;
						}
					});

				}
			});

			// Footer of the list: a spinning image shown while a room's first page loads.
			footerView = ((LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_footer, null, false);
			ImageView iv = (ImageView) footerView.findViewById(R.id.loading_more_img);
			Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);
			((BitmapDrawable) iv.getDrawable()).setAntiAlias(true);
			iv.startAnimation(rotate);
			rotate.reset();
			rotate.start();

			list.setOnScrollListener(new AbsListView.OnScrollListener()
			{

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					// lastInScreen equal to totalItemCount means the last row, footer included, is
					// on screen, and auto-scroll is turned on so new rows keep the view at the
					// bottom. Example: first visible 10 with 8 visible and 18 in total is at the
					// bottom, while 20 in total leaves 2 rows below and turns auto-scroll off.
					int lastInScreen = firstVisibleItem + visibleItemCount;

					if (lastInScreen == totalItemCount)
					{
						if (!contextMenuClick)
						{
							inLastPos = true;
							list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

						}
						// Reaching the bottom right after a context menu leaves auto-scroll off
						// once and clears the flag.
						contextMenuClick = false;
					} else if ((totalItemCount - lastInScreen) > 0)
					{
						inLastPos = false;
						list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					}
				}
			});
			list.setCacheColorHint(Color.TRANSPARENT);
			// The scrolling cache is turned off, so rows are drawn directly while the list
			// scrolls.
			list.setScrollingCacheEnabled(false);
			showMain();

			// Ad loading is started only from here, once per activity creation.
			getAds();

		} catch (Exception e)
		{
			Toast.makeText(getActivity().getApplicationContext(), "\u062e\u0637\u0627 \u062f\u0631 \u0633\u06cc\u0633\u062a\u0645 \u0644\u0637\u0641\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0627\u062c\u0631\u0627 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
		}

		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Stops all timers whenever the state is saved, which happens as the fragment leaves the
	 * screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.e("Position3", "onSaveInstanceState");

		StopALL();

		super.onSaveInstanceState(outState);

	}

	@Override
	public void onDestroy()
	{
		Log.e("Position3", "onDestroy");

		super.onDestroy();

	}

	/**
	 * Called by the pager when the tab gains or loses focus; isVisible() is false before the view
	 * exists, so early calls do nothing. On focus it sets the title, builds a new action-bar
	 * button, so online_count now points to the new label, and restarts the chat if rows were
	 * loaded; on loss it hides the button, clears the subtitle and stops all timers.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisible())
		{
			if (isVisibleToUser)
			{
				Log.e("Position3", "start");
				// the rules are shown when the chat is, not when MainTabs builds its pages
				if (!myPrefs.contains("chat_rule"))
					showRulesMsg();
				getSherlockActivity().setTitle("\u06af\u0641\u062a\u06af\u0648\u06cc \u0622\u0646\u0644\u0627\u06cc\u0646");

				Log.e("Position3", "start  " + String.valueOf(btn_top.getVisibility()));
				View customView = inflater.inflate(R.layout.custom_menu, null);

				btn_top = (RelativeLayout) customView.findViewById(R.id.custom_btn_1);
				btn_top.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						showUsersOnline();
					}
				});
				((ImageView) btn_top.findViewById(R.id.custom_menu_img1)).setImageResource(R.drawable.users);
				online_count = (TextView) btn_top.findViewById(R.id.custom_menu_count1);

				actionBar.setCustomView(customView, new ActionBar.LayoutParams(Gravity.RIGHT));

				online_count.setVisibility(View.VISIBLE);

				btn_top.setVisibility(View.VISIBLE);

				// A tab with no rows yet is left to onCreateOptionsMenu or onResume to start.
				if (!myList.isEmpty())
					Resume();
			} else
			{

				Log.e("Position3", "end");
				btn_top.setVisibility(View.GONE);
				actionBar.setSubtitle(null);

				StopALL();
			}
		}
	}

	/**
	 * Cancels and nulls the poll timer, the ad timer and the drain timer; purge drops the
	 * cancelled tasks from each queue. A null timer throws inside its own try, so one missing
	 * timer does not keep the others running.
	 */
	private void StopALL()
	{
		try
		{
			timer.cancel();
			timer.purge();
			timer = null;
		} catch (Exception e1)
		{
		}

		try
		{
			timer1.cancel();
			timer1.purge();
			timer1 = null;
		} catch (Exception e1)
		{
		}

		try
		{
			qTimer.cancel();
			qTimer.purge();
			qTimer = null;
		} catch (Exception e1)
		{
		}
	}

	/**
	 * Reads the position that newInstance put in the arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		position = getArguments().getInt(ARG_POSITION);
		Log.e("Position3", "onCreate");
		super.onCreate(savedInstanceState);
	}

	/**
	 * Declares an options menu so onCreateOptionsMenu is called, and inflates the chat layout with
	 * a fixed background color; its views are looked up later in onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.chat, container, false);
		content = v;
		content.setBackgroundColor(Color.parseColor("#292929"));
		Log.e("Position3", "onCreateView");
		return v;
	}

	/**
	 * Loads the ad list on a worker thread; the handler turns ids 2 and 3 into bundled banners,
	 * downloads others into external storage, and starts timer1, which every 5 s picks a banner at
	 * random for the ad button. If the device is offline at a tick, the task cancels itself and
	 * hides the ad bar.
	 */
	void getAds()
	{
		ads.clear();
		adsList.clear();
		adsIds.clear();
		timer1 = new Timer();
		try
		{
			// An earlier rotation task is cancelled before a new one is made, since a TimerTask
			// can be scheduled only once.
			adsTimerTask.cancel();
			adsTimerTask = null;
		} catch (Exception e1)
		{
		}
		adsTimerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					if (connection.isOnline())
					{
						if (adsList.size() > 0)
						{
							Integer rnd = 0;
							if (adsList.size() > 1)
							{
								// pick a different ad than the one currently shown
								do
								{
									Random r = new Random();
									// nextInt(size) gives 0 to size-1; with 3 banners and banner 1
									// shown, draws repeat until 0 or 2 comes up.
									rnd = r.nextInt((adsList.size() - 1 - 0) + 1) + 0;
								} while (rnd == adsNum);
								adsNum = rnd;
							} else
								adsNum = 0;

							if (!adsList.isEmpty() && !ads.isEmpty())
							{
								ImageButton ivCurrent = (ImageButton) getActivity().findViewById(R.id.img_ads);
								try
								{
									getActivity().runOnUiThread(new Runnable()
									{
										public void run()
										{
											try
											{
												ivCurrent.setImageBitmap(adsList.get(adsNum));
											} catch (Exception e)
											{
												e.printStackTrace();
											}
										}
									});

									ivCurrent.setOnClickListener(new View.OnClickListener()
									{
										public void onClick(View v)
										{
											// The index is read at tap time, so a tap follows the
											// banner that was shown last.
											final Integer adsNumber = adsNum;
											// Id 2 shows a dialog whose positive button calls
											// helper.addMoney(); any other id opens the ad's link
											// in a browser with that id as code.
											if (Integer.valueOf(adsIds.get(adsNumber)) != 2)
											{
												Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ads-host.example/ads/link.php?code=" + adsIds.get(adsNumber)));
												startActivity(browserIntent);
											} else
												new AlertDialog.Builder(getActivity())
														.setTitle("\u0627\u0641\u0632\u0627\u06cc\u0634 \u062d\u0645\u0627\u06cc\u062a \u0645\u0627\u0644\u06cc")
														.setMessage(
																"\u0628\u0631\u0627\u06cc \u062d\u0645\u0627\u06cc\u062a \u0645\u0627\u0644\u06cc \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u06cc\u062f \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc \u062e\u0648\u062f \u0631\u0627 \u0627\u0641\u0632\u0627\u06cc\u0634 \u0648 \u0633\u067e\u0633 \u0628\u0647 \u0642\u0633\u0645\u062a \u0645\u062f\u06cc\u0631\u06cc\u062a \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0648 \u062d\u0645\u0627\u06cc\u062a \u062e\u0648\u062f \u0631\u0627 \u0627\u0641\u0632\u0627\u06cc\u0634 \u062f\u0647\u06cc\u062f."
																		+ ""
																		+ "\u0628\u0627 \u062a\u0634\u06a9\u0631 \u0627\u0632 \u062d\u0645\u0627\u06cc\u062a \u0634\u0645\u0627 \u0627\u0632 \u0628\u0631\u0646\u0627\u0645\u0647 \u062e\u0648\u062f\u062a\u0627\u0646")
														.setPositiveButton("\u0627\u0641\u0632\u0627\u06cc\u0634 \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc", new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int whichButton)
															{
																helper.addMoney();
															}
														})
														.setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int whichButton)
															{
															}
														}).show();
										}
									});
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					} else
					{
						// Offline at a tick, the task cancels itself, leaving timer1 with nothing
						// to run, and the ad bar is hidden.
						adsTimerTask.cancel();

						((LinearLayout) getActivity().findViewById(R.id.lnr_ads)).setVisibility(View.GONE);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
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
						// A first record with error_code hides the ad bar, and no rotation is
						// scheduled.
						if (!ads.get(0).containsKey("error_code") && ads.size() > 0)
						{
							for (int i = 0; i < ads.size(); i++)
							{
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
								// Decides which records are fetched as images. Example: for
								// records with ids 3, 2, 7, i=0 adds ads3 so adsList has 1 with no
								// fetch, i=1 adds ads2 with no fetch, and i=2 fetches 7; for a
								// first record with id 7, i=0 finds adsList empty and fetches.
								if (i > 1 || (adsList.size() == 1 && i > 0) || adsList.size() == 0)
								{
									final Integer adsId = Integer.valueOf(ads.get(i).get("ads_id"));
									// The image URL and the cache file are both named after the ad
									// id.
									final String imgURL = "http://ads-host.example/ads/" + adsId + ".png";
									try
									{
										final Handler handler = new Handler()
										{
											@Override
											public void handleMessage(Message msg)
											{
												String path = "/payamak/ads/";

												File sd = Environment.getExternalStorageDirectory();
												File file = new File(sd, path + adsId + ".png");
												// The banner is added only when its cache file
												// exists once the worker is done, and it is decoded
												// from that file on this main-thread handler.
												if (dImage != null && file.exists())
												{
													// this banner's own file: dImage may be another's by now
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
												// On the worker the banner is downloaded into the
												// cache if missing; getBitmapImage returns a bitmap
												// only for a file that was already cached, so this
												// call is kept for its download.
												dImage = new DownloadAndReadImage(imgURL, adsId);
												dImage.getBitmapImage();
												handler.sendEmptyMessage(0);
											}
										};

										checkUpdate.start();

									} catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
							// Rotation starts at once, while downloads may still be adding
							// banners, and shows nothing until adsList holds one.
							timer1.scheduleAtFixedRate(adsTimerTask, 0, 5000);

						} else
							((LinearLayout) getActivity().findViewById(R.id.lnr_ads)).setVisibility(View.GONE);
					}
				} catch (Exception e)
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
					// getAds(2) replaces ads; an exception skips the handler, so no rotation
					// starts.
					ads = connection.getAds(2);
					handler.sendEmptyMessage(0);
				} catch (Exception e)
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

	/**
	 * Restarts the chat view: stores the inbox value, shows the loading footer, empties all
	 * message stores, then reloads the current room or, with no room entered, opens the picker.
	 */
	private void Resume()
	{
		try
		{
			myPrefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);

			SharedPreferences.Editor prefsEditor = myPrefs.edit();

			// The inbox value is reset to "0" every time the chat resumes.
			prefsEditor.putString("inbox", "0");
			prefsEditor.commit();

			try
			{
				list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				// The footer is removed before it is added so it appears only once when Resume
				// runs again.
				list.removeFooterView(footerView);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			list.addFooterView(footerView, null, false);

			rltMore.setVisibility(View.GONE);
			try
			{
				// The room's first page is loaded again below, so the rows shown are dropped first.
				myList.clear();
				myChatList.clear();
				QMsgs.clear();
				adapter.notifyDataSetChanged();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				if (roomID != 0)
				{
					actionBar.setSubtitle(roomName);

					// get_chat's handler starts the polling (get_chat_more) once the page is in.
					get_chat();
					showChats();
				} else
					showRooms();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}



	/**
	 * Draws each myList row with a holder; own rows are mirrored to the right with the own-bubble
	 * background, others to the left. Every layout rule is set in both branches because a recycled
	 * row may still carry the other side's rules.
	 */
	public class chatAdapter extends ArrayAdapter
	{
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;
		public ImageLoader imageLoader;

		public chatAdapter(Activity activity1, ArrayList<HashMap<String, String>> items1)
		{
			super(activity1, R.layout.chat_row, items1);

			activity = activity1;
			items = items1;

			imageLoader = ImageLoader.getInstance();
			// ImageLoader is a process-wide singleton, configured here with the settings from
			// fn.getConfig before any avatar is loaded.
			imageLoader.init(fn.getConfig(getActivity().getApplicationContext()));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			StockQuoteView sqView;
			if (rowView == null)
			{
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.chat_row, null);
				// configure view holder

				sqView = new StockQuoteView();
				sqView.name = (TextView) rowView.findViewById(R.id.sms_admin_sms_cat);
				sqView.text = (TextView) rowView.findViewById(R.id.sms_admin_text);
				sqView.img = (ImageView) rowView.findViewById(R.id.chat_row_img);

				rowView.setTag(sqView);
			} else
			{
				sqView = (StockQuoteView) rowView.getTag();
			}

			// A chat_user_id of "1" gets the highlight color for the name; every other author's
			// name is white.
			if (items.get(position).get("chat_user_id").equals("1"))
				sqView.name.setTextColor(getResources().getColor(R.color.Holoblue));
			else
				sqView.name.setTextColor(Color.WHITE);

			// own messages are laid out on the right, others on the left
			if (items.get(position).get("chat_user_id").equals(userId))
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sqView.img.getLayoutParams();
				// addRule with 0 removes a rule, clearing what a recycled row of the other side
				// set.
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// Margins are dp times density: at 1.5, 3 and 5 dp become 4 and 7 px after
				// truncation.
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
			} else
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
			sqView.text.setText(fn.getSmiledText(getActivity(), items.get(position).get("chat_text")));

			// The avatar URL comes from connection.getImg for the row's author and is shown with
			// fn's no-cache options.
			imageLoader.displayImage(connection.getImg(items.get(position).get("chat_user_id"), 1, 1), sqView.img, fn.optionsNoSDMemCache, new AnimateFirstDisplayListener());

			// Slide-in runs only when the list holds 20 or more rows; a row with anim "0" slides
			// in from its author's side. This row and every contiguous earlier row with anim "0"
			// are then marked "1" so they do not slide again: drawing row 20 with rows 18 to 20
			// unanimated marks 20, 19 and 18 and stops at the first "1".
			if (items.size() > 19)
			{
				Animation animation = null;

				if (!items.get(position).get("chat_user_id").equals(userId) && items.get(position).get("anim").equals("0"))
				{
					animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
					rowView.startAnimation(animation);
				}

				else if (items.get(position).get("chat_user_id").equals(userId) && items.get(position).get("anim").equals("0"))
				{
					animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
					rowView.startAnimation(animation);
				}

				int i = position;
				try
				{
					for (; i >= 0 && items.get(i).get("anim").equals("0"); i--)
					{
						items.get(i).put("anim", "1");
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return rowView;
		}

		protected class StockQuoteView
		{
			protected TextView text;
			protected TextView name;
			protected ImageView img;
			protected RelativeLayout rowLayout;
		}
	}

	/**
	 * Draws each string as a color swatch; each item must be a color string that Color.parseColor
	 * accepts, such as "#ff0000", or drawing throws.
	 */
	public class colorAdapter extends ArrayAdapter
	{
		private final Activity activity;
		private final ArrayList<String> items;

		public colorAdapter(Activity activity2, ArrayList<String> items2)
		{
			super(activity2, R.layout.color_item, items2);

			activity = activity2;
			items = items2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			View rowView = convertView;
			StockQuoteView sqView;
			if (rowView == null)
			{
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.color_item, null);
				// configure view holder

				sqView = new StockQuoteView();
				sqView.color = (TextView) rowView.findViewById(R.id.private_row_time);

				rowView.setTag(sqView);
			} else
			{
				sqView = (StockQuoteView) rowView.getTag();

			}

			sqView.color.setBackgroundColor(Color.parseColor(items.get(position)));

			return rowView;
		}

		protected class StockQuoteView
		{
			protected TextView color;
		}
	}

	/**
	 * Colors each online user's name by type; the type checks come first, so a muted user of type
	 * 4, 2, 3 or 23 shows the type color, and mute "1" is read only for other types.
	 */
	public class onlineListAdapter extends ArrayAdapter
	{
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;

		public onlineListAdapter(Activity activity2, ArrayList<HashMap<String, String>> items2)
		{
			super(activity2, R.layout.cat_row1, items2);

			activity = activity2;
			items = items2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			View rowView = convertView;
			StockQuoteView sqView;
			if (rowView == null)
			{
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.cat_row1, null);
				// configure view holder

				sqView = new StockQuoteView();
				sqView.text = (TextView) rowView.findViewById(R.id.txt_cat_name);

				rowView.setTag(sqView);
			} else
			{
				sqView = (StockQuoteView) rowView.getTag();

			}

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

		protected class StockQuoteView
		{
			protected TextView text;
		}
	}

	/**
	 * Keeps one banner as pos.png in payamak/ads under external storage; pos is the ad id, so each
	 * id has a single cache file.
	 */
	public class DownloadAndReadImage
	{

		String strURL;
		int pos;
		File sdCard;
		File file;
		File sdPath;
		String path = "/payamak/ads/";

		Bitmap bitmap = null;

		DownloadAndReadImage(String _strURL, int _pos)
		{
			strURL = _strURL;
			pos = _pos;
		}

		/**
		 * Creates the folder if needed; reads and returns the cached bitmap when the file exists,
		 * otherwise downloads it and returns null, so a second call is needed to get the image.
		 */
		public Bitmap getBitmapImage()
		{
			Bitmap pic = null;
			try
			{
				sdCard = Environment.getExternalStorageDirectory();

				sdPath = new File(sdCard.getAbsoluteFile() + path);

				if (!sdPath.exists())
				{
					sdPath.mkdirs();
				}
				file = new File(sdCard, path + pos + ".png");

				if (file.exists())
				{
					pic = readBitmapImage();
				} else
				{
					downloadBitmapImage();
				}
			} catch (Exception e)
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

					// Copies in 1500-byte chunks; read returns -1 at the end of the stream, which
					// ends the loop.
					byte[] buffer = new byte[1500];

					OutputStream output = new FileOutputStream(String.valueOf(sdCard.getAbsoluteFile()) + path + pos + ".png");
					try
					{
						int bytesRead = 0;

						while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0)
						{
							output.write(buffer, 0, bytesRead);
						}
					} finally
					{
						output.close();
					}
				}
			} catch (Exception e)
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

					String imageInSD = String.valueOf(sdCard.getAbsoluteFile()) + path + pos + ".png";
					BitmapFactory.Options bOptions = new BitmapFactory.Options();

					// A 16 KB scratch buffer for the decoder while it reads the cached file.
					bOptions.inTempStorage = new byte[16 * 1024];

					bitmap = BitmapFactory.decodeFile(imageInSD, bOptions);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			return bitmap;
		}
	}

}
