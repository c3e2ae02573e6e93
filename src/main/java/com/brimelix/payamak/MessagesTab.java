/*
 * Shows a single list that mixes private rows (type "1") and group rows (type "2"). The rows come
 * from messageStore and are drawn by the inner msgAdapter. While the tab is shown, checkInbox runs
 * a timer every 5 seconds. Each tick fetches rows through cnn on a worker thread, keeps only rows
 * past the private and group msg_id watermarks, hands them to messageStore and acknowledges
 * delivery. It then signals a Handler that reloads msg on the UI thread. Resume and Pause start
 * and stop that timer and write the "inbox" and "group_id" preferences, driven by
 * setUserVisibleHint and onPause.
 */
package com.brimelix.payamak;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
@TargetApi(11)
public class MessagesTab extends SherlockFragment {

	/**
	 * Rows shown by the list. The adapter is built on this same list object, so changes made here
	 * show after notifyDataSetChanged. onActivityCreated replaces it with the store's list before
	 * the adapter is created.
	 */
	ArrayList<HashMap<String, String>> msg = new ArrayList<HashMap<String, String>>();
	/**
	 * Result of the latest poll, written by the worker thread. The poll Handler reads it only to
	 * decide whether to reload msg from the store.
	 */
	ArrayList<HashMap<String, String>> msgList = new ArrayList<HashMap<String, String>>();

	ListView list;
	msgAdapter adapter;

	Integer listlastposition = 0;
	Integer listItemCount = 0;
	Integer UserID = 0;
	ActionBar actionBar;

	/**
	 * Watermark for rows with msg_group_id 0: a polled row is kept only if its msg_id is greater.
	 * It starts at 0, so the first poll keeps every such row with a positive id.
	 */
	Integer LastMsgID = 0;
	/**
	 * Watermark for group rows, set back to 0 whenever the tab becomes visible, so the next poll
	 * keeps every group row with a positive msg_id again.
	 */
	Integer LastGroupMsgID = 0;

	SharedPreferences myPrefs;
	conn cnn;
	fn messageStore;
	/**
	 * Created by checkInbox only while null and set back to null by Pause; that null check keeps
	 * repeated calls from starting a second timer.
	 */
	private Timer timer;
	/**
	 * Action-bar view holding a ProgressBar that serves as the busy indicator: Resume shows it
	 * when online and the poll Handler hides it.
	 */
	private RelativeLayout btn_top;
	View footerView;

	/**
	 * Items are matched by the numeric shortcuts set in onCreateOptionsMenu, not by id. Shortcut
	 * '1' ends the host activity, as the home (up) button does, '2' opens GroupsList and '3' asks
	 * before deleting everything.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onDestroy();
			getActivity().finish();
		}
		switch (item.getNumericShortcut()) {
		case '1':
			onDestroy();
			getActivity().finish();
			break;
		case '2':
			Intent i = new Intent(getActivity(), GroupsList.class);
			startActivity(i);
			break;

		case '3':
			removeAllMsg();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a confirmation dialog that cannot be cancelled, so back cannot dismiss it; one of its
	 * two buttons must be pressed. Confirming clears private and group messages in the store with
	 * argument 0, then empties the visible list.
	 */
	private void removeAllMsg() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setCancelable(false);
		alert.setTitle("پیامک");
		alert.setMessage("آیا می خواهید کلیه پیام ها را حذف کنید؟");
		alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				try {
					messageStore.clearMsgs(0);
					messageStore.clearGroupMsgs(0);

					// ArrayAdapter keeps the list it was given, so msg.clear and adapter.clear act
					// on the same rows. If either call throws, the failure is only printed and the
					// store stays cleared.
					msg.clear();
					adapter.clear();
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		alert.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		AlertDialog msgbox = alert.create();
		msgbox.show();

	}

	/**
	 * The shortcuts '1' to '3' are what tie these items to the switch in onOptionsItemSelected, so
	 * a change here has to be made there too.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		menu.add("بازگشت").setNumericShortcut('1')
				.setIcon(R.drawable.png_back)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add("لیست گروه ها").setNumericShortcut('2')
				.setIcon(R.drawable.png_about)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add("حذف کلیه پیام ها").setNumericShortcut('3')
				.setIcon(R.drawable.png_about)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Stops polling whenever the fragment pauses, whether or not setUserVisibleHint already did.
	 */
	public void onPause() {

		Pause();
		super.onPause();
	};

	/**
	 * Cancels and drops the timer so that a later checkInbox builds a new one, then writes "0" to
	 * the same two preference keys that Resume sets to "-1".
	 */
	private void Pause() {

		// If the timer was never started it is null. The resulting exception is caught so the
		// preference writes below still happen.
		try {
			timer.cancel();
			timer.purge();
			timer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString("inbox", "0");
		prefsEditor.putString("group_id", "0");
		// commit writes synchronously on the calling thread and returns once the values are saved.
		prefsEditor.commit();

	}

	/**
	 * The Handler is created here, on the calling UI thread, so its callback runs there and can
	 * touch the list and action bar. Each timer tick starts a new worker thread, but only when cnn
	 * reports online.
	 */
	private void checkInbox() {
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message mesg) {

				// The spinner is hidden after every poll that finished without an exception. msg
				// is reloaded from the store only when the fetch returned rows.
				if (msgList.isEmpty()) {

					btn_top.setVisibility(View.INVISIBLE);

				}
				if (!msgList.isEmpty()) {

					try {

						msg.clear();
						msg.addAll(messageStore.getUserInbox());
						adapter.notifyDataSetChanged();
						btn_top.setVisibility(View.INVISIBLE);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}

			}

		};

		final TimerTask timerTask = new TimerTask() {
			public void run() {

				try {
					final Thread checkUpdate = new Thread() {
						public void run() {

							try {

								// Replaces the shared msgList that the Handler checks once this
								// thread signals it.
								msgList = cnn.getUserInbox();

								if (!msgList.isEmpty()) {

									ArrayList<HashMap<String, String>> msgs = new ArrayList<HashMap<String, String>>();
									ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();

									for (int i = 0; i < msgList.size(); i++) {

										// Rows with msg_group_id 0 go to the private batch and are
										// compared with LastMsgID; any other group id goes to the
										// group batch. For example, with LastMsgID 40, private
										// rows with msg_id 40 and 41 keep only 41. A non-numeric
										// id throws and skips the rest of the tick, including the
										// Handler signal.
										if (Integer.valueOf(msgList.get(i).get(
												"msg_group_id")) == 0) {

											if (Integer.valueOf(msgList.get(i)
													.get("msg_id")) > LastMsgID) {
												msgs.add(msgList.get(i));

											}

										} else {

											if (Integer.valueOf(msgList.get(i)
													.get("msg_id")) > LastGroupMsgID) {
												Log.e("msgList msg_id",
														String.valueOf(msgList
																.get(i).get(
																		"msg_id")));
												groups.add(msgList.get(i));
											}

										}

									}

									// After storing, the watermark is read back from the store
									// instead of being taken from the batch, and that value is
									// sent as the delivery acknowledgement. If the read-back
									// throws, the previous watermark is acknowledged.
									if (msgs.size() > 0) {
										messageStore.addMsg(msgs, 0, 1);
										try {
											LastMsgID = messageStore
													.getLastMsgId(UserID);

										} catch (Exception e) {
											e.printStackTrace();
										}
										cnn.sendMsgDelivery(LastMsgID);
									}
									// Group batch, handled the same way with getLastGroupMsgId(0),
									// and with 1 passed as the second delivery argument.
									if (groups.size() > 0) {
										messageStore.addGroupsMsgs(groups, 0);
										try {
											LastGroupMsgID = messageStore
													.getLastGroupMsgId(0);

										} catch (Exception e) {
											e.printStackTrace();
										}
										cnn.sendGroupMsgDelivery(
												LastGroupMsgID, 1);
									}

								}

								// Reached only when the fetch and storage finished without an
								// exception. Otherwise the spinner keeps its current state until a
								// later tick succeeds.
								handler.sendEmptyMessage(0);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					};

					// While offline, no thread starts and the Handler is not signalled for that
					// tick.
					if (cnn.isOnline()) {
						checkUpdate.start();

					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		try {
			if (timer == null) {
				timer = new Timer();

				// Delay 0 runs the first tick at once. At a fixed rate, later ticks are timed from
				// the start at 5000 ms steps rather than from the end of the previous tick.
				timer.scheduleAtFixedRate(timerTask, 0, 5000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads msg from the store without a network fetch. The Handler is signalled even when the
	 * read throws; rows is then empty, so msg ends up cleared.
	 */
	protected void showInbox() {
		// Read off the UI thread; msg, the adapter's list, changes in the handler.
		final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		final Handler h = new Handler() {
			@Override
			public void handleMessage(Message mesg) {
				try {
					msg.clear();
					msg.addAll(rows);
					adapter.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		final Thread checkUpdate = new Thread() {
			public void run() {
				try {
					rows.addAll(messageStore.getUserInbox());
				} catch (Exception e) {

					e.printStackTrace();
				}
				h.sendEmptyMessage(0);
			}
		};

		checkUpdate.start();

	}

	private static final String ARG_POSITION = "position";

	private int position;

	/**
	 * The position travels in the arguments Bundle, which the framework keeps when it recreates
	 * the fragment; onCreate reads it back.
	 */
	public static MessagesTab newInstance(int position) {
		MessagesTab f = new MessagesTab();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);

		return f;
	}

	/**
	 * Runs once the host activity exists. It loads preferences and both helpers, looks up the list
	 * in the activity's views and installs the action-bar spinner. It then starts the first inbox
	 * read off the UI thread and sets row long-press and click handling. Polling starts here only
	 * if the tab strip is at position 1.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		Log.e("Position", "onActivityCreated");
		myPrefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);

		super.onCreate(savedInstanceState);
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		cnn = new conn(getActivity());

		messageStore = new fn(getActivity());

		list = (ListView) getActivity().findViewById(R.id.user_inbox_list);
		// user_id is stored as a string. The parsed value is what the private watermark read-back
		// passes to getLastMsgId.
		UserID = Integer.valueOf(myPrefs.getString("user_id", "0"));

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View customView = inflater.inflate(R.layout.custom_menu, null);

		btn_top = (RelativeLayout) customView.findViewById(R.id.custom_btn_1);
		// The spinner starts hidden; Resume makes it visible when online.
		btn_top.setClickable(false);
		btn_top.setVisibility(View.GONE);

		ImageView img = (ImageView) btn_top
				.findViewById(R.id.custom_menu_img1);
		img.setImageResource(R.drawable.users);
		// Only the added ProgressBar should show, so the layout's own image is hidden.
		img.setVisibility(View.INVISIBLE);

		ProgressBar pb = new ProgressBar(getActivity());
		btn_top.addView(pb);

		actionBar.setCustomView(customView, new ActionBar.LayoutParams(
				Gravity.RIGHT));
		actionBar.setDisplayShowCustomEnabled(true);

		final NotificationManager notificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {

			final Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msgg) {

					try {

						// Built on whatever list the worker left in msg; if the read threw, msg is
						// still its initial empty list.
						adapter = new msgAdapter(getActivity(), msg);

						list.setAdapter(adapter);

					} catch (Exception e1) {

						e1.printStackTrace();
					}

				}

			};

			// The store is read off the UI thread. The adapter is created on the UI thread in
			// the handler once the read ends, even if it failed.
			final Thread checkUpdate = new Thread() {
				public void run() {

					try {

						msg = messageStore.getUserInbox();
					} catch (Exception e1) {

						e1.printStackTrace();

					}

					handler.sendEmptyMessage(0);
				}
			};
			checkUpdate.start();

			// The menu label and the delete call depend on the row type. Type "1" clears that
			// user's private messages and any other type clears that group's messages, both keyed
			// by msg_private_id.
			list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {

					// ArrayAdapter reports each item's id as its position, so info.id is used
					// directly as an index into msg.
					final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					String txt;
					if (msg.get((int) info.id).get("type").equals("1")) {
						txt = "حذف پیام های کاربر";
					} else {
						txt = "حذف پیام های این گروه";
					}

					menu.add(txt).setOnMenuItemClickListener(
							new android.view.MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(
										android.view.MenuItem item) {

									AlertDialog.Builder alert = new AlertDialog.Builder(
											getActivity());

									alert.setCancelable(false);
									alert.setTitle("پیامک");
									alert.setMessage("آیا می خواهید کلیه پیام ها را حذف کنید؟");
									alert.setPositiveButton(
											"بله",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {

													try {
														// The type is read again from the same index when
														// the dialog is confirmed. The row is then removed
														// locally instead of reloading the whole list.
														if (msg.get((int) info.id)
																.get("type")
																.equals("1")) {
															messageStore
																	.clearMsgs(Integer.valueOf(msg
																			.get((int) info.id)
																			.get("msg_private_id")));
														} else {
															messageStore
																	.clearGroupMsgs(Integer.valueOf(msg
																			.get((int) info.id)
																			.get("msg_private_id")));
														}

														msg.remove((int) info.id);
														adapter.notifyDataSetChanged();

													} catch (Exception e) {
														e.printStackTrace();
													}

												}
											});

									alert.setNegativeButton(
											"خیر",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											});

									AlertDialog msgbox = alert.create();
									msgbox.show();
									// Returning false lets normal menu handling continue after the
									// dialog is shown.
									return false;
								}
							});
				}
			});

			// Clears notification 0, then opens the conversation. Type "1" marks the private
			// thread read and starts PrivateMsg with user_id and user_name. Type "2" marks the
			// group read and starts Groups with group_id and group_name. Both take the id from
			// msg_private_id; other types do nothing.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					try {
						try {
							notificationManager.cancel(0);

						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							MainTabs.bv1.hide();
							if (msg.get(pos).get("type").equals("1")) {

								messageStore.setReadPrivateMsg(Integer
										.valueOf(msg.get(pos).get(
												"msg_private_id")));

								Intent intent = new Intent(getActivity(),
										PrivateMsg.class);
								intent.putExtra("user_id", Integer.valueOf(msg
										.get(pos).get("msg_private_id")));
								intent.putExtra("user_name",
										msg.get(pos).get("user_name"));
								// SINGLE_TOP reuses the target activity if it is already on top
								// instead of stacking another copy.
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

								startActivity(intent);
							} else if (msg.get(pos).get("type").equals("2")) {
								messageStore.setReadGroupMsg(Integer
										.valueOf(msg.get(pos).get(
												"msg_private_id")));

								Intent intent = new Intent(getActivity(),
										Groups.class);
								intent.putExtra("group_id", Integer.valueOf(msg
										.get(pos).get("msg_private_id")));
								intent.putExtra("group_name",
										msg.get(pos).get("msg_group_name"));
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
			// Otherwise polling waits until setUserVisibleHint reports the tab as shown.
			if (PagerSlidingTabStrip.currentPosition == 1)
				checkInbox();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Reloads from the store and restarts polling, but only when the tab strip's current position
	 * is 1.
	 */
	public void onResume() {

		if (PagerSlidingTabStrip.currentPosition == 1) {
			showInbox();
			checkInbox();
		}
		super.onResume();

	}

	public void onSaveInstanceState(Bundle outState) {
		Log.e("Position1", "onSaveInstanceState");

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		Log.e("Position1", "onDestroy");

		super.onDestroy();
	}

	/**
	 * isVisible() is false until the fragment is added and its view is attached and shown, so hint
	 * calls that arrive earlier only update the base class. Becoming visible restores the spinner
	 * view, which the chat tab replaces, and resumes polling.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);

		if (isVisible()) {

			if (isVisibleToUser) // If we are becoming visible, then...
			{
				Log.e("Position1", "start");
				getSherlockActivity().setTitle("پیام ها");
				// The chat tab installs its own action-bar view, so the busy indicator is put back.
				actionBar.setCustomView(btn_top, new ActionBar.LayoutParams(Gravity.RIGHT));
				LastGroupMsgID = 0;
				Resume();
			} else {

				Log.e("Position1", "end");
				// Leaving view stops polling the same way onPause does.
				btn_top.setVisibility(View.GONE);
				Pause();
			}
		}

	}

	/**
	 * The spinner is shown only when online, because offline ticks never signal the Handler that
	 * would hide it. After writing "-1" to both keys, this restarts the timer and broadcasts the
	 * "start_check" action.
	 */
	private void Resume() {

		try {
			LastGroupMsgID = 0;

			if (cnn.isOnline()) {
				btn_top.setVisibility(View.VISIBLE);
			} else {
				btn_top.setVisibility(View.GONE);

			}

			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putString("inbox", "-1");
			prefsEditor.putString("group_id", "-1");
			prefsEditor.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
		checkInbox();
		try {
			Intent i = new Intent("start_check");
			getActivity().sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the position given to newInstance; without that factory getArguments() returns null
	 * and this line throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		position = getArguments().getInt(ARG_POSITION);

		Log.e("Position1", "onCreate");

		super.onCreate(savedInstanceState);
	}

	/**
	 * Registers for options-menu callbacks and inflates the inbox layout on a dark background. The
	 * list inside it is looked up later through the activity in onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.user_inbox, container, false);

		v.setBackgroundColor(Color.parseColor("#292929"));
		Log.e("Position1", "onCreateView");
		return v;
	}

	/**
	 * Draws each row from the shared list: avatar, name coloured by type, count, a short date, a
	 * text preview, an unread badge and a background that marks read state.
	 */
	public class msgAdapter extends ArrayAdapter {

		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;
		private ImageLoader imageLoader;

		public msgAdapter(Activity a,
				ArrayList<HashMap<String, String>> rows) {
			super(a, R.layout.msg_row2, rows);

			activity = a;
			items = rows;

			// ImageLoader is a process-wide singleton, configured here before any row asks it for
			// an image.
			imageLoader = ImageLoader.getInstance();

			imageLoader.init(fn.getConfig(getActivity()
					.getApplicationContext()));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			StockQuoteView Holder = null;

			try {

				// Row views are inflated once and their child views cached in the tag; recycled
				// views reuse that cache, so findViewById runs only on inflation.
				if (rowView == null) {
					LayoutInflater inflater = activity.getLayoutInflater();
					rowView = inflater.inflate(R.layout.msg_row2, null);

					Holder = new StockQuoteView();

					Holder.lnr = (RelativeLayout) rowView
							.findViewById(R.id.msg_row_lnr);
					Holder.rlt = (RelativeLayout) rowView;

					Holder.img = (ImageView) rowView
							.findViewById(R.id.msg_row_img);

					Holder.userName = (TextView) Holder.lnr
							.findViewById(R.id.msg_row_username);
					Holder.text = (TextView) Holder.lnr
							.findViewById(R.id.msg_row_text);
					Holder.count = (TextView) Holder.lnr
							.findViewById(R.id.msg_row_count);
					Holder.date = (TextView) Holder.lnr
							.findViewById(R.id.msg_row_date);

					Holder.New = (TextView) Holder.lnr
							.findViewById(R.id.msg_row_new);

					rowView.setTag(Holder);
				} else {
					Holder = (StockQuoteView) rowView.getTag();
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {

				if (items.size() > 0) {

					// The third getImg argument is 1 for type "1" rows and 2 for all others, both
					// keyed by msg_private_id.
					if (items.get(position).get("type").equals("1")) {

						imageLoader.displayImage(
								cnn.getImg(
										items.get(position).get(
												"msg_private_id"), 1, 1),
								Holder.img, fn.options,
								new AnimateFirstDisplayListener());

					} else {

						imageLoader.displayImage(
								cnn.getImg(
										items.get(position).get(
												"msg_private_id"), 1, 2),
								Holder.img, fn.options,
								new AnimateFirstDisplayListener());

					}

					// A recycled view whose row type is neither "1" nor "2" keeps the name and
					// colours it had before.
					if (items.get(position).get("type").equals("1")) {
						Holder.userName.setTextColor(Color.parseColor("#5588ff"));
						Holder.count.setTextColor(Color.parseColor("#5588ff"));
						Holder.userName.setText(items.get(position).get(
								"user_name"));
					} else if (items.get(position).get("type").equals("2")) {
						Holder.userName.setTextColor(Color.CYAN);
						Holder.count.setTextColor(Color.CYAN);
						Holder.userName.setText(items.get(position).get(
								"msg_group_name"));
					}

					// Shown in parentheses, for example "(3)".
					Holder.count.setText("("
							+ items.get(position).get("count") + ")");

					String date = "";

					// Values shorter than 12 characters are treated as Unix seconds and formatted;
					// longer values are shown as stored.
					if (items.get(position).get("msg_date").length() < 12) {
						Calendar cal = Calendar.getInstance();
						// Seconds times 1000 gives the milliseconds Calendar expects; for example,
						// 1700000000 becomes 1700000000000.
						cal.setTimeInMillis(Long.valueOf(items.get(position)
								.get("msg_date")) * 1000);
						cal.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
						String date1 = Utilities.getCurrentShamsidate(cal
								.getTime());
						// Hours and minutes are joined without zero padding, so 9:05 appears as
						// 9:5.
						String time = cal.getTime().getHours() + ":"
								+ cal.getTime().getMinutes();

						long t1 = System.currentTimeMillis() / 1000;

						long t2 = Long.valueOf(items.get(position).get(
								"msg_date"));

						// t1 minus its remainder modulo 86400 is the last UTC midnight, and
						// another 16200 seconds (4.5 hours) is subtracted. For t1 = 295200 (10:00
						// UTC on day 3): t = 295200 − 16200 − 36000 = 243000. A message at 250000
						// then shows its time, and one at 240000 shows date1.
						long t = t1 - (4 * 60 * 60 + 30 * 60)
								- (t1 % (24 * 60 * 60));

						if (t2 < t) {
							date = date1;

						} else {
							date = time;
						}

					} else {

						date = items.get(position).get("msg_date");
					}

					Holder.date.setText(date);

					if (items.get(position).get("type").equals("1")) {

						// A text made up entirely of an <IMG>digits</IMG> tag is replaced by a
						// fixed label instead of the markup. Group rows prefix the sender's
						// user_name and " : ".
						if (items.get(position).get("msg_text")
								.matches("<IMG>([0-9]*)</IMG>")) {

							Holder.text.setText("عکس");
						} else {
							Holder.text.setText(items.get(position).get(
									"msg_text"));
						}
					} else if (items.get(position).get("type").equals("2")) {

						if (items.get(position).get("msg_text")
								.matches("<IMG>([0-9]*)</IMG>")) {
							Holder.text.setText(items.get(position).get(
									"user_name")
									+ " : " + "عکس");
						} else {
							Holder.text.setText(items.get(position).get(
									"user_name")
									+ " : "
									+ items.get(position).get("msg_text"));
						}

					}

					// The badge appears only for values above 1; 0 or 1 hide it.
					if (Integer.valueOf(items.get(position).get("new")) > 1) {

						Holder.New.setVisibility(View.VISIBLE);
						Holder.New.setText(items.get(position).get("new"));
					} else {
						Holder.New.setVisibility(View.INVISIBLE);
					}

					// msg_read equal to "1" gets the plain background and any other value gets the
					// soft blue one.
					if (items.get(position).get("msg_read").compareTo("1") == 0) {

						Holder.rlt
								.setBackgroundResource(R.drawable.btn_background);
					} else {
						Holder.rlt
								.setBackgroundResource(R.drawable.btn_background_softblue);
					}
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

			return rowView;

		}

		/**
		 * Child views of one row, cached in the row's tag. The text views are looked up inside
		 * lnr, and rlt is the row root whose background marks read state.
		 */
		protected class StockQuoteView {

			protected ImageView img;
			protected TextView text;
			protected TextView count;
			protected TextView date;
			protected TextView New;
			protected TextView userName;
			protected RelativeLayout lnr;
			protected RelativeLayout rlt;

		}
	}

}
