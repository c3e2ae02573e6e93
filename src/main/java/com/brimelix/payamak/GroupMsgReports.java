/*
 * Shows a scrolling list of reported group messages and lets a moderator lock the sender. Pages of
 * 20 reports are fetched on worker threads through cnn, using the last loaded report_id as the
 * cursor. Each page is then handed back on the UI thread, where it is appended to chatList, the
 * list that SmsAdapter draws. The fields loadingMore and end_user_sms gate the fetches so that
 * only one runs at a time and none run after an empty page. Locking runs through a chain of
 * dialogs: lockUser picks a reason, and sendMsgLock then sends it on a background thread.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupMsgReports extends SherlockActivity {
	/**
	 * Backing list of the adapter. It is only appended to, inside returnRes on the UI thread, and
	 * the report_id of its last entry is the cursor for the next page.
	 */
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();
	SmsAdapter adapter;
	ListView list;
	/**
	 * Page fetched by loadMoreListItems on the worker thread and read by returnRes on the UI
	 * thread; it is replaced with a new list on every fetch.
	 */
	protected ArrayList<HashMap<String, String>> List;
	/**
	 * Set once a fetch returns an empty page. From then on returnRes removes the footer and leaves
	 * loadingMore true, so no further fetch can start.
	 */
	protected boolean end_user_sms;

	conn cnn;
	fn functions;
	private Runnable loadMoreListItems;
	/**
	 * Guard that lets onScroll start at most one fetch thread at a time. It is cleared only in
	 * returnRes, and only when more pages may follow.
	 */
	boolean loadingMore = false;
	private Runnable returnRes;

	SharedPreferences myPrefs;
	View footerView;
	public ImageLoader imageLoader;
	HashMap<String, String> removeSmsMap = new HashMap<String, String>();

	private Dialog sendNoticeDialog;
	HashMap<String, String> noticeSendMap = new HashMap<String, String>();
	/**
	 * Replaced on a worker thread in showUserMsgs and read by that method's Handler on the UI
	 * thread.
	 */
	ArrayList<HashMap<String, String>> userChatMsgs = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before the view is inflated and before super.onCreate, so the inflated
		// layout picks it up.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		myPrefs = getSharedPreferences("p", MODE_PRIVATE);

		// load the layout
		View content = LayoutInflater.from(this).inflate(R.layout.chat_admin,
				null);
		// The stored colour string defaults to #292929, and Color.parseColor throws
		// IllegalArgumentException for a string it cannot parse.
		content.setBackgroundColor(Color.parseColor(myPrefs.getString(
				"back_color", "#292929")));

		setContentView(content);
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getSupportActionBar();

		// Show the Up button in the action bar.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("پیام های گزارش شده گروه ها");
		
		imageLoader = ImageLoader.getInstance();
		// Initialised here, before any row calls displayImage in SmsAdapter.getView.
		imageLoader.init(fn.getConfig(getApplicationContext()));

		cnn = new conn(this);
		functions = new fn(this);
		list = (ListView) findViewById(R.id.user_inbox_list);
		actionBar.setDisplayHomeAsUpEnabled(true);

		try {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {

				}
			});
			// The footer holds a spinning image that shows while pages load; returnRes removes it
			// once the end of the list is reached.
			footerView = ((LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.loading_footer, null, false);

			ImageView iv = (ImageView) footerView
					.findViewById(R.id.loading_more_img);
			Animation rotate = AnimationUtils.loadAnimation(this,
					R.anim.rotate1);
			// If the footer image is not a BitmapDrawable, this cast throws and the outer catch
			// skips showSms, so the list never gets an adapter.
			BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
			bd.setAntiAlias(true);
			iv.startAnimation(rotate);
			rotate.reset();
			rotate.start();

			try {
				// Removes any earlier copy of footerView so that the next line leaves exactly one
				// in the list.
				if (list.getFooterViewsCount() > 0) {
					for (int i = 0; i < list.getFooterViewsCount(); i++) {
						list.removeFooterView(footerView);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The footer is added before showSms calls setAdapter. Passing false keeps the footer
			// from being selected.
			list.addFooterView(footerView, null, false);

			// The adapter starts with an empty chatList. The footer alone fills the screen, so
			// onScroll sees the last visible row equal to the total and loads the first page.
			showSms();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Up button and the "back" menu item, whose shortcut is '1', both end the activity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onDestroy();
			finish();
		}
		switch (item.getNumericShortcut()) {
		case '1':
			onDestroy();
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is added without an id, so onOptionsItemSelected identifies it by its numeric
		// shortcut '1'.
		menu.add("بازگشت").setNumericShortcut('1')
				.setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	/**
	 * Two-step dialog. The first choice picks earlier or later messages around msg_id, and the
	 * fetched texts are then listed. Picking one text asks for confirmation and passes that
	 * message's msg_id to lockUser.
	 */
	protected void showUserMsgs(final Integer user_id, final Integer uid,
			final Integer msg_id) {
		final CharSequence[] Items1 = { "پیام های قبل تر", "پیام های بعد تر" };
		// Creating and Building the Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("انتخاب نوع نمایش");
		builder.setItems(Items1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int item) {
				// Created on the UI thread, so handleMessage builds its dialogs there after the
				// worker thread signals.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						functions.cancelLoading();
						if (!userChatMsgs.isEmpty()) {
							// Creating and Building the Dialog

							CharSequence[] Items = new String[userChatMsgs.size()];
							for (int i = 0; i < userChatMsgs.size(); i++) {
								// One dialog row for each fetched message, in the order the server
								// returned them.
								Items[i] = userChatMsgs.get(i).get("msg_text");
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(
									GroupMsgReports.this);
							builder.setTitle(Items1[item]);
							builder.setItems(Items,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												final int item) {
											AlertDialog.Builder alert = new AlertDialog.Builder(
													GroupMsgReports.this);
											alert.setCancelable(false);
											alert.setTitle("قفل کاربر");
											String message = "آیا می خواهید کاربر را به علت زیر قفل کنید؟";
											message += "\n\n"
													+ userChatMsgs
															.get(item).get(
																	"msg_text");
											alert.setMessage(message);

											alert.setPositiveButton(
													"بله",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															// Uses the msg_id of the chosen message, not the
															// msg_id argument of showUserMsgs.
															lockUser(userChatMsgs
																	.get(item)
																	.get("msg_id"));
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
										}
									});
							AlertDialog alert = builder.create();
							ListView lnr = alert.getListView();
							lnr.setDivider(GroupMsgReports.this
									.getResources()
									.getDrawable(R.drawable.list_divider_default));
							alert.show();
						} else {
							functions.showToast("پیامی وجود ندارد", Toast.LENGTH_SHORT);
						}
					}
				};
				Thread checkUpdate = new Thread() {
					public void run() {
						// The choice index is shifted by one, so the first option sends 1 and the
						// second sends 2, with a page size of 20.
						userChatMsgs = cnn.getPrivateMsgFromReported(
								msg_id, user_id, uid, 20, item + 1);
						handler.sendEmptyMessage(0);
					}
				};
				// The loading dialog is shown only with the fetch, so offline none is left open.
				if (cnn.isOnline()) {
					functions.showLoading("");
					checkUpdate.start();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showSms() {
		try {
			adapter = new SmsAdapter(this, chatList);
			list.setAdapter(adapter);

			list.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// For example, firstVisibleItem 10, visibleItemCount 6 and totalItemCount 16
					// (15 rows plus the footer) give 16 == 16, so the next page is fetched.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if ((lastInScreen == totalItemCount) && !(loadingMore)) {
						loadingMore = true;
						// Runs loadMoreListItems on a new thread, so the network call stays off
						// the UI thread.
						Thread thread = new Thread(null, loadMoreListItems);
						thread.start();
					}
				}
			});

			// Runs on a worker thread. returnRes appends the page to chatList and calls
			// notifyDataSetChanged on the UI thread.
			loadMoreListItems = new Runnable() {
				public void run() {
					try {

						loadingMore = true;
						List = new ArrayList<HashMap<String, String>>();
						// When offline, List stays empty and end_user_sms is unchanged. returnRes
						// then clears loadingMore, so a later scroll retries.
						if (cnn.isOnline()) {
							// With rows already loaded, the last row's report_id is sent as the
							// cursor. A report_id that is not numeric makes Integer.valueOf throw,
							// and returnRes is then never posted, so loadingMore stays true.
							if (chatList.size() >= 1 && !chatList.isEmpty()) {
								List = cnn.getGroupMsgReported(
										Integer.valueOf(chatList.get(
												chatList.size() - 1).get(
												"report_id")),
										20);
								if (List.size() == 0) {
									end_user_sms = true;
								}
							} else {
								// Cursor 0 requests the first page.
								List = cnn.getGroupMsgReported(0, 20);
								if (List.size() == 0) {
									end_user_sms = true;
								}
							}
						}
						// chatList and the adapter are only touched on the UI thread, so the page
						// is handed over through runOnUiThread.
						runOnUiThread(returnRes);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			returnRes = new Runnable() {
				public void run() {
					try {
						if (List.size() > 0) {
							chatList.addAll(List);
						}

						// end_user_sms is only set when the page was empty, so nothing is added in
						// this branch.
						if (end_user_sms) {
							functions.showToast("انتهای لیست", Toast.LENGTH_SHORT);
							list.removeFooterView(footerView);
							loadingMore = true;
						} else {

							// The adapter shares the chatList reference, so it has to be told that
							// chatList grew before the rows appear.
							adapter.notifyDataSetChanged();
							loadingMore = false;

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
	 * Keeps the same list object that was passed in, so appends made in returnRes reach it without
	 * copying.
	 */
	public class SmsAdapter extends ArrayAdapter {
		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;

		public SmsAdapter(Activity activity,
				ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.group_reports_row, items);
			this.activity = activity;
			this.items = items;
		}

		public View getView(final int position, View rowView, ViewGroup parent) {

			StockQuoteView holder;
			// New rows are inflated and their child views looked up once, then stored in the tag.
			// Recycled rows reuse the stored holder.
			if (rowView == null) {
				rowView = activity.getLayoutInflater().inflate(
						R.layout.group_reports_row, null);
				holder = new StockQuoteView();
				holder.lnr = (LinearLayout) rowView
						.findViewById(R.id.chat_admin_lnr);
				holder.lnr_top = (LinearLayout) rowView
						.findViewById(R.id.chat_admin_lnr_top);
				holder.Name = (TextView) holder.lnr
						.findViewById(R.id.chat_admin_name);
				holder.Date = (TextView) holder.lnr
						.findViewById(R.id.chat_admin_date);
				holder.Text = (TextView) holder.lnr
						.findViewById(R.id.chat_admin_text);
				holder.get_name = (TextView) holder.lnr
						.findViewById(R.id.msg_report_get_name);
				holder.img_rlt = (RelativeLayout) holder.lnr
						.findViewById(R.id.msg_report_row_img_rlt);
				holder.img = (ImageView) holder.img_rlt
						.findViewById(R.id.msg_report_row_img);

				rowView.setTag(holder);
			} else {
				holder = (StockQuoteView) rowView.getTag();
			}

			holder.Name.setText(items.get(position).get("user_name"));

			holder.Date.setText(items.get(position).get("msg_date"));
			holder.Text.setText(items.get(position).get("msg_text"));
			holder.get_name.setText("نام گروه : "
					+ items.get(position).get("group_name"));

			// matches needs the whole text to fit the pattern: "<IMG>42</IMG>" shows an image,
			// while "<IMG>42</IMG> hi" falls through to the text branch.
			if (items.get(position).get("msg_text").matches("<IMG>([0-9]*)</IMG>")) {
				holder.Text.setVisibility(View.GONE);
				holder.img_rlt.setVisibility(View.VISIBLE);
				// Extracts the digits between the tags, for example "42", to use as the file id.
				Pattern p = Pattern.compile("<IMG>(.*?)</IMG>");
				Matcher m = p.matcher(items.get(position).get("msg_text"));

				if (m.find()) {
					String id = m.group(1);
					Log.e("file_id", id);
					imageLoader
							.displayImage(cnn.getFileAdmin(id, 2),
									holder.img, fn.options,
									new AnimateFirstDisplayListener());
				}

			} else {
				// Both visibilities are set in each branch because a recycled row may last have
				// shown the other branch.
				holder.Text.setVisibility(View.VISIBLE);
				holder.img_rlt.setVisibility(View.GONE);
				holder.Text.setText(fn.getSmiledText(
						GroupMsgReports.this,
						items.get(position).get("msg_text")));
			}

			// The listener is set again on every bind, so it captures the current position and
			// opens UserInfo with that row's msg_user_id.
			holder.lnr_top.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						Intent i = new Intent(getApplicationContext(),
								UserInfo.class);
						i.putExtra("u_id",
								items.get(position).get("msg_user_id"));
						startActivity(i);

					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			});

			return rowView;
		}

		/**
		 * View holder stored in each row's tag, so child lookups happen once per inflated row.
		 */
		protected class StockQuoteView {
			protected LinearLayout lnr_top;
			protected LinearLayout lnr;
			protected TextView Date;
			protected TextView Name;
			protected TextView Text;
			protected TextView get_name;
			protected RelativeLayout img_rlt;
			protected ImageView img;
		}

	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Broadcasts a "start_check" intent each time the screen comes to the foreground; a failure is
	 * only logged.
	 */
	protected void onResume() {

		try {
			Intent i = new Intent("start_check");
			sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();
	}

	/**
	 * Confirms the lock, then offers three preset reasons or a custom one; each choice goes to
	 * sendMsgLock with msg_id. A custom reason must be longer than 5 characters after trimming:
	 * "spam" (4) gets a toast, while "spammer" (7) is sent.
	 */
	public void lockUser(final String msg_id) {

		AlertDialog.Builder alert = new AlertDialog.Builder(
				GroupMsgReports.this);
		alert.setCancelable(false);
		alert.setTitle("پیامک");
		alert.setMessage("آیا می خواهید این کاربر را قفل کنید؟");

		alert.setPositiveButton("بله",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						final CharSequence[] Items = { "فحاشی",
								"درگیری با کاربران",
								"ارسال پیام های غیر اخلاقی" };
						// Creating and Building the Dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(
								GroupMsgReports.this);
						builder.setTitle("علت قفل کردن");
						builder.setItems(Items,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int item) {

										sendMsgLock(Items[item].toString(),
												msg_id);
									}
								});
						// The button sits beside the reason list and opens a text box for a custom
						// reason.
						builder.setPositiveButton("مورد خاص",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										final EditText input = new EditText(
												GroupMsgReports.this);
										new AlertDialog.Builder(
												GroupMsgReports.this)
												.setTitle("مورد خاص")
												.setMessage(
														"علت خاص خود را بنویسید")
												.setView(input)
												.setPositiveButton(
														"تایید",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {

																if (input
																		.getText()
																		.toString()
																		.trim()
																		.length() > 5) {

																	sendMsgLock(
																			input.getText()
																					.toString()
																					.trim(),
																			msg_id);

																} else {
																	functions.showToast(
																			"طول عبارت وارد شده "
																					+ "کوتاه"
																					+ " است",
																			Toast.LENGTH_LONG);
																}
															}
														})
												.setNegativeButton(
														"انصراف",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
															}
														}).show();

									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});

		alert.setNegativeButton("خیر",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

					}
				});
		AlertDialog msgbox = alert.create();
		msgbox.show();
	}

	/**
	 * Sends the lock on a new thread. It calls cnn only when an auth code is stored; otherwise it
	 * shows a toast on the UI thread.
	 */
	private void sendMsgLock(final String reason, final String msg_id) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};

		Thread checkUpdate = new Thread() {
			public void run() {

				String aucode = fn
						.getAucode(GroupMsgReports.this);
				if (aucode.length() > 0) {
					cnn.sendPrivateMsgLock(reason, msg_id);
				} else {
					GroupMsgReports.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							functions.showToast("شما هنوز وارد نشده اید", Toast.LENGTH_SHORT);

						}
					});
				}
				// The handler's handleMessage is empty, so this message triggers no action.
				handler.sendEmptyMessage(0);
			}
		};
		checkUpdate.start();
	}
}
