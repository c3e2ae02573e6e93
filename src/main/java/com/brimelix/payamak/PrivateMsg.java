/*
 * Runs a one-to-one chat screen with one other user. It shows a first page of up to 20 messages,
 * then polls the server for new messages, typing or presence state and delivery state while the
 * screen is visible. All of these paths read and change myList, the list of string maps that
 * MsgAdapter draws, and the paging, sending and delivery code adds to it or marks it. Background
 * threads and timers do the network and helper calls and hand results back to the UI thread
 * through Handlers or runOnUiThread. onCreate calls get_Msgs, whose handler starts get_msg_more;
 * onPause cancels the timers and onResume starts them again once an adapter exists. Text goes out
 * through sendMsg; a picked image is downscaled, uploaded by ImageGalleryTask and then sent by
 * sendFile as an <IMG>id</IMG> message.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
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
import android.widget.SimpleAdapter;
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
import net.iharder.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrivateMsg extends SherlockActivity {

	/**
	 * Stays null until the first page handler in get_Msgs creates it; onResume checks it to know
	 * whether polling may be restarted.
	 */
	MsgAdapter adapter = null;
	conn connection = null;
	fn helper = null;
	/**
	 * Only checkUserLogin writes this, and only ever sets it to true.
	 */
	boolean logedIn = false;
	Boolean chatBlocked = false;
	Integer firstChatId = 0;
	String user_imei = null;
	Boolean logOut = false;
	Integer chatOnlineCount = 0;
	Boolean onlineClick = false;
	/**
	 * The 3-second poll fills this queue and the 1-second task takes at most one entry per tick,
	 * so a burst of new messages shows up one per second.
	 */
	Queue<HashMap<String, String>> queuedMsgs = new LinkedList<HashMap<String, String>>();
	Integer chatUserId = 0;
	/**
	 * Holds the page a background thread fetched for get_Msgs or LoadMoreMsg; the matching handler
	 * reads it after the thread sends its message.
	 */
	ArrayList<HashMap<String, String>> myMsgList = new ArrayList<HashMap<String, String>>();
	/**
	 * Reply of the last send: cleared when a send starts, replaced by the send thread, then read
	 * by the handler for the keys msg_id, msg_date, lock_date and lock_reason.
	 */
	HashMap<String, String> myMsgSend = new HashMap<String, String>();
	HashMap<String, String> chatExit = new HashMap<String, String>();
	protected Dialog BGDialog;
	/**
	 * True while the list is scrolled to its last row, which is when transcript mode keeps new
	 * rows in view.
	 */
	Boolean inLastPos = false;
	/**
	 * True from onPause to onResume. A first page that loads meanwhile leaves polling to onResume.
	 */
	Boolean paused = false;
	/**
	 * Set when a context menu opens, so that the next scroll callback at the bottom does not
	 * switch auto-scroll back on under the menu.
	 */
	Boolean contextMenuClick = false;
	TextView online_count;
	Timer timer;
	String private_user_name;
	Integer private_user_id;
	ListView list;
	TextView text;
	private Button btn_send;
	Bitmap User_img;
	/**
	 * Copy of userID, used for marking the conversation read and for the delivery queries.
	 */
	Integer private_id = 0;
	/**
	 * Id of the other user, from the "user_id" extra; 0 when the intent has no extras.
	 */
	Integer userID = 0;
	String userName = "";
	ArrayList<HashMap<String, String>> myList;
	ExceptionReporter reporter;
	Integer lastMsgPos = 0;
	/**
	 * 1 while the input box holds text and 0 when it is empty; every poll sends it to the server.
	 */
	protected Integer Typing = 0;
	/**
	 * Last typing or presence value from the poll. A one-character value is a status code; a
	 * longer one is read as Unix seconds and shown as a date and time.
	 */
	protected String IsTyping = "0";
	/**
	 * Ids that the delivery check returned; the delivery thread clears and replaces it each round,
	 * and its handler reads it.
	 */
	ArrayList<String> deliveryList = new ArrayList<String>();
	Timer deliveryTimer;
	private String myID;
	private String myName;
	private Bitmap bitmap;
	private ImageView img;
	private ProgressDialog dialog;
	/**
	 * Path of the last picked image; ImageGalleryTask reads it while it uploads.
	 */
	private String filePath;
	private Dialog emojiDialog;
	private ImageView loading;
	private Animation rotate;
	/**
	 * Set to true when the load-more header is added to the list.
	 */
	Boolean More = false;
	private Animation rotateMore;
	private ImageView loadingMore;
	private View content;
	private RelativeLayout rltMore;
	private View headerView;
	private Button btnMore;
	public ImageLoader imageLoader;
	private ActionBar actionBar;
	SimpleAdapter onlineAdapter;
	ListView onlineList;
	MenuItem actionMenuItem;
	Uri imageUri;
	/**
	 * Display density, used by the adapter to turn the bubble margins from dp into pixels.
	 */
	float density;

	/**
	 * The numeric shortcuts double as item identifiers; onOptionsItemSelected switches on them, so
	 * keep them unique.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("بازگشت").setNumericShortcut('1')
				.setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("مسدود کردن کاربر").setNumericShortcut('3')
				.setIcon(R.drawable.user_block)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add("افزودن دوست").setNumericShortcut('4')
				.setIcon(R.drawable.add_friend).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add("ارسال فایل").setNumericShortcut('5')
				.setIcon(R.drawable.add_file).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	/**
	 * The up button opens UserInfo for the chat partner, but only when online. All other items are
	 * told apart by their numeric shortcut, as set in onCreateOptionsMenu.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		actionMenuItem = item;
		if (item.getItemId() == android.R.id.home) {
			if (connection.isOnline()) {
				Intent i = new Intent(PrivateMsg.this,
						UserInfo.class);
				i.putExtra("u_id", userID.toString());
				startActivity(i);
			} else {
				helper.showToast(
						"برای مشاهده اطلاعات کاربر باید به اینترنت متصل شوید",
						Toast.LENGTH_SHORT);
			}
		}
		switch (actionMenuItem.getNumericShortcut()) {
		case '1':
			finish();
			onDestroy();
			break;
		case '3':
			try {
				// A failure to block is caught here and shown as a toast, so the menu action never
				// throws.
				helper.blockUser(userID.toString());
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						"خطا در مسدود کردن کاربر", Toast.LENGTH_SHORT).show();
			}
			break;
		case '4':
			helper.AddFriend(userName, userID.toString());
			break;
		case '5':
			// Starts the image pick. The rest of the file flow continues in onActivityResult.
			addFile();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(actionMenuItem);
	}

	/**
	 * Opens a chooser for any image content with request code 1. The pick comes back in
	 * onActivityResult, which does not check the request code.
	 */
	private void addFile() {
		try {
			Intent gintent = new Intent();
			gintent.setType("image/*");
			gintent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(gintent, "Select Picture"), 1);
		} catch (Exception e) {
			Log.e(e.getClass().getName(), e.getMessage(), e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Uri selectedImageUri = null;
		// data is read only when the result is RESULT_OK, since a cancelled pick may return no
		// intent at all.
		if (resultCode == RESULT_OK) {
			selectedImageUri = data.getData();
		}
		if (selectedImageUri != null) {
			try {
				// Path as reported by a file manager
				String filemanagerstring = selectedImageUri.getPath();

				// Path resolved through the media store
				String selectedImagePath = getPath(selectedImageUri);

				// The path resolved through the media store is preferred, and the raw URI path is
				// the fallback.
				if (selectedImagePath != null) {
					filePath = selectedImagePath;
				} else if (filemanagerstring != null) {
					filePath = filemanagerstring;
				} else {
					Toast.makeText(getApplicationContext(),
							"خطا در انتخاب عکس", Toast.LENGTH_LONG).show();
					Log.e("Bitmap", "Unknown path");

				}

				if (filePath != null) {
					// decodeFile fills the bitmap field before the dialog opens. The Yes handler
					// checks it for null because decoding returns null when the file cannot be
					// read as an image.
					decodeFile(filePath);
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setCancelable(true);
					alert.setTitle("پیامک");
					alert.setMessage("آیا میخواهید این عکس را ارسال کنید؟");
					alert.setPositiveButton("بله",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog1,
										int whichButton) {
									if (bitmap == null) {
										Toast.makeText(
												getApplicationContext(),
												"لطفا ابتدا عکس خود را انتخاب نمایید",
												Toast.LENGTH_SHORT).show();
									} else {
										// The progress dialog is stored in the field dialog, and
										// it is closed later by ImageGalleryTask or by the handler
										// in sendFile.
										dialog = ProgressDialog.show(
												PrivateMsg.this,
												"ارسال فایل",
												"در حال ارسال اطلاعات...", true);

										new ImageGalleryTask().execute();

									}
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
				} else {
					bitmap = null;
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "خطا در انتخاب عکس",
						Toast.LENGTH_LONG).show();
				Log.e(e.getClass().getName(), e.getMessage(), e);
			}
		}
	}

	/**
	 * Queries the media store DATA column for the URI through managedQuery, which ties the cursor
	 * to the activity. It returns the first row's value, or null when the query gives no cursor.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} else
			return null;
	}

	/**
	 * Decodes in two passes. The first pass reads only the bounds. The second decodes with a
	 * power-of-two inSampleSize, so that both sides fall under 1024 pixels, and stores the result
	 * in bitmap.
	 */
	public void decodeFile(String filePath) {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);

		// The new size we want to scale to
		final int REQUIRED_SIZE = 1024;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			// Example: 3000x2000 halves to 1500x1000 (scale 2) and then to 750x500 (scale 4),
			// where both sides are under 1024, so the bitmap is decoded at about 750x500. An
			// unreadable file reports -1 for both sides, which stops the loop at scale 1.
			if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		bitmap = BitmapFactory.decodeFile(filePath, o2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before any view is inflated, or it does not apply to this content.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		content = LayoutInflater.from(this).inflate(R.layout.private_msgs,
				null);
		SharedPreferences myPrefs = getSharedPreferences("p", MODE_PRIVATE);
		// The background color comes from the "back_color" preference, in the same "p" file that
		// also holds the login code and the own user id.
		content.setBackgroundColor(Color.parseColor(myPrefs.getString(
				"back_color", "#292929")));
		setContentView(content);
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// getInt returns 0 when the key is missing, so userID and private_id are both 0 in
				// that case.
				userID = extras.getInt("user_id");
				private_id = userID;
				userName = extras.getString("user_name");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		density = getResources().getDisplayMetrics().density;

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(userName);
		actionBar.setSubtitle("P" + userID);
		actionBar.setIcon(R.drawable.person_white);

		try {
			// Looks up the platform's action bar subtitle view so that a long subtitle scrolls as
			// a marquee. Any failure here is only logged.
			int titleId = getResources().getIdentifier("action_bar_subtitle",
					"id", "android");
			if (titleId > 0) {
				TextView tv = (TextView) findViewById(titleId);
				tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				tv.setMarqueeRepeatLimit(-1);
				tv.setFocusable(true);
				tv.setSingleLine(true);
				tv.setFocusableInTouchMode(true);
				tv.requestFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The "load more" header is inflated here, but it is added to the list only when the first
		// page is full.
		headerView = mInflater.inflate(R.layout.chat_more_header, null, false);
		btnMore = (Button) headerView.findViewById(R.id.loading_more_btn);
		rltMore = (RelativeLayout) headerView.findViewById(R.id.chat_more_rlt);

		loadingMore = (ImageView) headerView.findViewById(R.id.register_loading);
		rotateMore = AnimationUtils.loadAnimation(PrivateMsg.this, R.anim.rotate1);
		((BitmapDrawable) loadingMore.getDrawable()).setAntiAlias(true);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadMoreMsg();
			}
		});

		// myList is the adapter's backing list. Paging, sending and polling all add to this same
		// instance and then call notifyDataSetChanged.
		myList = new ArrayList<HashMap<String, String>>();
		list = (ListView) findViewById(R.id.list_message);

		ImageButton addEm = (ImageButton) findViewById(R.id.chat_btn_add);
		addEm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEmoji();
			}
		});

		try {
			myID = myPrefs.getString("user_id", "0");
			myName = myPrefs.getString("user_name", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		reporter = ExceptionReporter.register(PrivateMsg.this);
		try {
			list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					// Opening a menu turns auto-scroll off, so that a message arriving meanwhile
					// does not move the row the menu belongs to.
					contextMenuClick = true;
					inLastPos = false;
					list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					// info.id is the ArrayAdapter item id, which is the row's index in myList even
					// while the header row is shown.
					final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					menu.setHeaderTitle(userName);
					menu.add("گزارش کردن پیام").setOnMenuItemClickListener(
							new android.view.MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(android.view.MenuItem item) {
									try {
										// Reporting is refused for the user's own messages, which
										// are found by comparing the sender with myID.
										if (!myList.get((int) info.id)
												.get("msg_uid")
												.equals(myID.toString())) {
											helper.reportUser(myList.get(
													(int) info.id).get(
													"msg_id"), 1);
										} else {
											helper
													.showToast(
															"نمی توانید خودتان را گزارش کنید",
															Toast.LENGTH_SHORT);
										}

									} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(getApplicationContext(),
												"خطا در گزارش کردن کاربر",
												Toast.LENGTH_SHORT).show();
									}
									return false;
								}
							});
					menu.add("حذف پیام").setOnMenuItemClickListener(
							new android.view.MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(android.view.MenuItem item) {
									try {
										// The message is removed through helper first and then
										// from myList, so the list changes only if that call does
										// not throw.
										helper.removeMsg(Integer
												.valueOf(myList.get(
														(int) info.id)
														.get("msg_id")));
										myList.remove((int) info.id);
										adapter.notifyDataSetChanged();

									} catch (Exception e) {
										e.printStackTrace();
									}
									return false;
								}
							});

					// The copy item is offered only for text messages; image messages match the
					// <IMG>digits</IMG> form.
					if (!myList.get((int) info.id).get("msg_text")
							.matches("<IMG>([0-9]*)</IMG>")) {
						menu.add("کپی کردن متن")
								.setOnMenuItemClickListener(
										new android.view.MenuItem.OnMenuItemClickListener() {
											public boolean onMenuItemClick(
													android.view.MenuItem item) {
												ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
												clipboard.setText(myList.get(
														(int) info.id).get(
														"msg_text"));
												helper
														.showToast(
																"پیام در حافظه کپی شد",
																Toast.LENGTH_SHORT);
												return false;
											}
										});
					}
				}
			});

			// connection and helper are created only here. The listeners above refer to them
			// later, when they run.
			connection = new conn(PrivateMsg.this);
			helper = new fn(PrivateMsg.this);
			try {
				// Marks this conversation as read as soon as it opens; a failure is only logged.
				helper.setReadPrivateMsg(private_id);
			} catch (Exception e) {
				e.printStackTrace();
			}

			text = (TextView) findViewById(R.id.edt_message_show_send_text);
			btn_send = (Button) findViewById(R.id.btn_send_message);
			// Stays disabled until the text watcher sees text in the box.
			btn_send.setEnabled(false);
			btn_send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendMsg(text.getText().toString());
				}
			});
			text.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (count > 0) {
						btn_send.setEnabled(true);
						Typing = 1;
					}
					if (count == 0) {
						btn_send.setEnabled(false);
						Typing = 0;
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					if (count > 0) {
						btn_send.setEnabled(true);
						Typing = 1;
					}
					if (count == 0) {
						btn_send.setEnabled(false);
						Typing = 0;
					}
				}

				public void afterTextChanged(Editable s) {

					// The last change decides the state: any text enables sending and sets Typing
					// to 1, and an empty box disables sending and sets Typing to 0.
					if (s.length() > 0) {
						btn_send.setEnabled(true);
					}
					if (s.length() == 0) {
						btn_send.setEnabled(false);
					}

					if (s.length() > 0) {
						btn_send.setEnabled(true);
						Typing = 1;
					}
					if (s.length() == 0) {
						btn_send.setEnabled(false);
						Typing = 0;
					}

				}
			});

			list.setFastScrollEnabled(true);
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// Example: with first visible row 10, 8 rows visible and 18 in total, the last
					// row is on screen, so ALWAYS_SCROLL keeps new rows in view. Any row below the
					// screen turns that off again.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if ((lastInScreen == totalItemCount)) {
						if (!contextMenuClick) {
							inLastPos = true;
							list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						}
						contextMenuClick = false;
					}
					if ((totalItemCount - lastInScreen) > 0) {
						inLastPos = false;
						list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					}
				}

			});
			// Starts the first page load. Its handler also starts polling unless the screen has
			// been paused by then.
			get_Msgs();
			loading = (ImageView) findViewById(R.id.private_msg_send_loading);
			rotate = AnimationUtils.loadAnimation(PrivateMsg.this,
					R.anim.rotate1);
			((BitmapDrawable) loading.getDrawable()).setAntiAlias(true);
			imageLoader = ImageLoader.getInstance();
			// The image loader is a shared instance. It must be set up before showImg and before
			// the adapter draws any image rows.
			imageLoader.init(fn.getConfig(getApplicationContext()));
			showImg();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"خطا در سیستم لطفا دوباره برنامه را اجرا کنید",
					Toast.LENGTH_SHORT).show();
		}

		super.onCreate(savedInstanceState);
	}

	/**
	 * Converts dp to pixels with rounding; for example, 70 dp at density 1.5 gives 105.5, which
	 * becomes 105.
	 */
	public int getScale(int size) {
		int pixels;
		final float scale = getResources().getDisplayMetrics().density;
		pixels = (int) (size * scale + 0.5f);
		return pixels;
	}

	/**
	 * Loads the partner's avatar synchronously on a worker thread. The Handler, created on the UI
	 * thread, then sets it as a 70 dp square action bar icon.
	 */
	private void showImg() {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					actionBar
							.setIcon(new BitmapDrawable(
									Bitmap.createScaledBitmap(User_img,
											getScale(70), getScale(70), false)));
				} catch (final IllegalStateException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		};
		final Thread checkUpdate = new Thread() {
			@Override
			public void run() {
				try {
					User_img = imageLoader.loadImageSync(connection.getImg(
							userID.toString(), 1, 1));
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		checkUpdate.start();
	}

	/**
	 * Builds a grid of smileys, 5 per row, in a dialog; tapping one appends its code to the input
	 * and closes the dialog.
	 */
	protected void showEmoji() {
		try {
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.emoji, null);
			TableLayout tbl = (TableLayout) view.findViewById(R.id.emoji_tbl);
			final ArrayList<HashMap<String, Object>> ems = helper
					.getsmiles();
			float scale = this.getResources().getDisplayMetrics().density;
			int pixels = (int) (30 * scale + 0.5f);
			Integer count = 0;
			// ceil(n / 5) rows, each taking up to 5 items from the running count; for example, 12
			// smileys give rows of 5, 5 and 2.
			for (int j = 1; j <= Math.ceil(ems.size() / 5d); j++) {
				TableRow rows = new TableRow(this);

				for (int i = 0; i < 5 && count < ems.size(); i++) {
					ImageButton em = new ImageButton(this);
					em.setImageResource((Integer) ems.get(count).get("emo"));
					em.setBackgroundResource(R.drawable.btn_background);

					em.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					TableRow.LayoutParams parms = new TableRow.LayoutParams(
							pixels, pixels);
					parms.setMargins(3, 3, 3, 3);
					em.setLayoutParams(parms);

					// The index is copied into a final variable so that each button's listener
					// keeps its own position.
					final Integer c = count;
					em.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							text.append((String) ems.get(c).get("code"));
							emojiDialog.dismiss();

						}
					});
					count++;
					rows.addView(em);
				}
				tbl.addView(rows, new TableLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			emojiDialog = new Dialog(this, R.style.ThemeDialogCustom);
			emojiDialog.setContentView(view);
			emojiDialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the newest 20 messages on a background thread. The handler then fills myList, creates
	 * the adapter and starts polling, unless the screen was paused meanwhile.
	 */
	public void get_Msgs() {
		try {
			myMsgList = new ArrayList<HashMap<String, String>>();
			myMsgList.clear();
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						if (!myMsgList.isEmpty()) {
							myList.addAll(myMsgList);
							// The load-more header is added only when the helper's count for this
							// user is at least 20, so it is not shown for a shorter history.
							if (helper.getMsgCount(userID) >= 20) {
								list.addHeaderView(headerView, null, false);
								More = true;
							}
						}

						// The adapter is created even for an empty page, so that later sends and
						// polls have an adapter to notify.
						adapter = new MsgAdapter(PrivateMsg.this, myList);
						list.setAdapter(adapter);
						if (!paused)
							get_msg_more();

					} catch (final IllegalStateException e) {
						e.printStackTrace();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			};
			final Thread checkUpdate = new Thread() {
				@Override
				public void run() {
					try {
						// With myList still empty, getLastMsgId gives 0 here.
						myMsgList = helper.getPrivateMsgs(userID,
								getLastMsgId(), 20);
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			checkUpdate.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void sendFile(final String file_id) {
		myMsgSend.clear();
		// The message body wraps the uploaded file id in the same <IMG>…</IMG> form that the
		// adapter and the context menu look for.
		final String msgText = "<IMG>" + file_id + "</IMG>";
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A reply with msg_id means the message was accepted; a reply with lock_date means
				// sending is blocked; any other reply (a refusal, or none) offers a retry. The local
				// copy is stored with read 1, delivery 0, anim 0 and img 1.
				if (myMsgSend.containsKey("msg_id")) {
					try {
						HashMap<String, String> chatMsg = new HashMap<String, String>();
						chatMsg.put("msg_id", myMsgSend.get("msg_id"));
						chatMsg.put("msg_uid", myID);
						chatMsg.put("user_name", userName);
						chatMsg.put("msg_date", myMsgSend.get("msg_date"));
						chatMsg.put("msg_private_id", userID.toString());
						chatMsg.put("msg_text", msgText);
						chatMsg.put("msg_read", "1");
						chatMsg.put("anim", "0");
						chatMsg.put("img", "1");
						chatMsg.put("msg_delivery", "0");
						ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
						mylist.add(chatMsg);
						helper.addMsg(mylist, userID, 2);
						try {
							try {
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
							} catch (Exception e) {
								Log.e(e.getClass().getName(),
										e.getMessage(), e);
							}
							myList.add(chatMsg);
							adapter.notifyDataSetChanged();
						} catch (final IllegalStateException e) {
							e.printStackTrace();
						} catch (final Exception e) {
							e.printStackTrace();
						}
						// Jumps to the last row so the sent image is in view.
						list.setSelection(list.getAdapter().getCount() - 1);
					} catch (final IllegalStateException e) {
						e.printStackTrace();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				} else if (myMsgSend.containsKey("lock_date")) {
					dialog.dismiss();
					showLock(myMsgSend.get("lock_reason"),
							myMsgSend.get("lock_date"));
				} else {
					dialog.dismiss();
					showTryResend(file_id);
				}
			}
		};
		final Thread checkUpdate = new Thread() {
			@Override
			public void run() {
				try {
					// Runs on the worker thread. The handler reads myMsgSend only after this
					// assignment, through the message sent next.
					myMsgSend = connection.sendMsg(msgText,
							userID.toString());
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception e1) {
						Log.e(e1.getClass()
								.getName(), e.getMessage(),
								e);
					}
					// The retry dialog is built on the UI thread; this one has no message loop.
					PrivateMsg.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showTryResend(file_id);
						}
					});
				}
			}
		};
		// The send thread starts only when online; offline the retry is offered at once.
		if (connection.isOnline()) {
			try {
				checkUpdate.start();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"اشکال در ارسال", Toast.LENGTH_SHORT).show();
			}
		} else {
			dialog.dismiss();
			showTryResend(file_id);
		}
	}

	/**
	 * Cannot be cancelled by tapping outside. Yes opens a new progress dialog and calls sendFile
	 * with the same file id, so the image is not uploaded again.
	 */
	protected void showTryResend(final String file_id) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle("پیامک");
		alert.setMessage("ارسال انجام نشد،آیا میخواهید مجددا ارسال شود؟");
		alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog1, int whichButton) {
				dialog = ProgressDialog.show(PrivateMsg.this, "ارسال فایل",
						"در حال ارسال اطلاعات...", true);

				sendFile(file_id);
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
	 * Checks that the device is online, that the user is logged in and that the trimmed text is
	 * not blank, then swaps the send button for a spinner and sends on a worker thread. The
	 * handler adds the sent message or shows the lock notice.
	 */
	protected void sendMsg(final String text1) {
		myMsgSend.clear();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (myMsgSend.containsKey("msg_id")) {
					try {
						HashMap<String, String> chatMsg = new HashMap<String, String>();
						chatMsg.put("msg_id", myMsgSend.get("msg_id"));
						chatMsg.put("msg_uid", myID);
						chatMsg.put("user_name", userName);
						chatMsg.put("msg_date", myMsgSend.get("msg_date"));
						chatMsg.put("msg_private_id", userID.toString());
						// The trimmed text is what gets stored and shown, matching what was sent
						// to the server.
						chatMsg.put("msg_text", text1.trim());
						chatMsg.put("msg_read", "1");
						chatMsg.put("anim", "0");
						chatMsg.put("msg_delivery", "0");
						ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
						mylist.add(chatMsg);
						helper.addMsg(mylist, userID, 2);
						try {
							myList.add(chatMsg);
							adapter.notifyDataSetChanged();
						} catch (final IllegalStateException e) {
							e.printStackTrace();
						} catch (final Exception e) {
							e.printStackTrace();
						}
						// The input is cleared only after the server gave a msg_id, so on failure
						// the typed text is kept.
						text.setText("");
						list.setSelection(list.getAdapter().getCount() - 1);
					} catch (final IllegalStateException e) {
						e.printStackTrace();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				} else if (myMsgSend.containsKey("lock_date")) {
					showLock(myMsgSend.get("lock_reason"),
							myMsgSend.get("lock_date"));
				}

				// The button and spinner come back whatever the reply was, including when the send
				// threw.
				btn_send.setVisibility(View.VISIBLE);
				loading.setVisibility(View.GONE);
				loading.clearAnimation();
			}
		};
		final Thread checkUpdate = new Thread() {
			@Override
			public void run() {
				try {
					myMsgSend = connection.sendMsg(text1.trim(),
							userID.toString());
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					// The handler still brings the send button back.
					handler.sendEmptyMessage(0);
				}
			}
		};
		try {
			if (connection.isOnline()) {
				if (checkUserLogin()) {
					if (text1.trim().length() > 0) {
						// Hidden with INVISIBLE rather than GONE, so the layout does not shift
						// while the spinner shows.
						btn_send.setVisibility(View.INVISIBLE);
						loading.setVisibility(View.VISIBLE);
						loading.startAnimation(rotate);
						rotate.reset();
						rotate.start();
						checkUpdate.start();
					} else {
						Toast.makeText(getApplicationContext(),
								" طول پیام شما کافی نیست", Toast.LENGTH_SHORT)
								.show();
					}

				} else {
					Toast.makeText(getApplicationContext(),
							"برای ارسال باید وارد سیستم شوید",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"برای ارسال باید به اینترنت متصل شوید",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "اشکال در ارسال",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Counts the user as logged in when the "aucode" preference is longer than 3 characters; a
	 * missing value reads as "" and fails the check.
	 */
	private Boolean checkUserLogin() {
		Boolean b = false;
		final SharedPreferences myPrefs = this.getSharedPreferences("p",
				MODE_PRIVATE);
		if (myPrefs.getString("aucode", "").length() > 3) {
			b = true;
			logedIn = true;
		} else {
			b = false;
		}
		return b;
	}

	@Override
	protected void onResume() {
		try {
			SharedPreferences myPrefs = getSharedPreferences("p", MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			// "inbox" holds the id of the open chat while this screen is visible; onPause sets it
			// back to "0".
			prefsEditor.putString("inbox", userID.toString());
			prefsEditor.commit();
			paused = false;
			// Before the first page arrives the adapter is null. In that case the get_Msgs handler
			// starts polling itself, because paused is now false.
			if (adapter != null) {
				get_msg_more();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Intent i = new Intent("start_check");
			sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();
	}

	/**
	 * Starts the delivery checks and one new Timer with two tasks: a 3-second server poll and a
	 * 1-second UI update. onPause cancels both timers.
	 */
	private void get_msg_more() {
		checkDelivery();
		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					ArrayList<HashMap<String, String>> MsgList = connection
							.getPrivateMsg(userID, getLastMsgId(), Typing);
					if (MsgList.size() > 0) {
						// A first entry with error_code, or without msg_id, is only a status
						// reply; just its typing value is kept.
						if (MsgList.get(0).containsKey("error_code")
								|| !MsgList.get(0).containsKey("msg_id")) {
							if (MsgList.get(0).containsKey("typing")) {
								IsTyping = MsgList.get(0).get("typing");
							}
							return;
						} else {
							try {
								// Stops at the first entry that is already in myList or queued.
								// contains compares whole maps, so only an entry with the same
								// keys and values counts as known.
								for (int i = 0; i < MsgList.size(); i++) {
									if (myList.contains(MsgList.get(i))
											|| queuedMsgs.contains(MsgList
													.get(i))) {
										break;
									} else {
										queuedMsgs.add(MsgList.get(i));
										if (MsgList.get(0).containsKey(
												"typing")) {
											IsTyping = MsgList.get(0).get(
													"typing");
										}
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		final TimerTask timerTask2 = new TimerTask() {
			@Override
			public void run() {
				try {
					PrivateMsg.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// One-character codes: "1" shows the typing label, "0" shows the
								// default "P" + id subtitle, and "2" and "3" each show a fixed
								// label.
								if (IsTyping.length() == 1) {
									if (IsTyping.equals("1")) {
										actionBar.setSubtitle(
												"در حال نوشتن...");
									} else if (IsTyping.equals("0")) {
										actionBar.setSubtitle("P" + userID);
									} else if (IsTyping.equals("2")) {
										actionBar.setSubtitle(
												"آفلاین");
									} else if (IsTyping.equals("3")) {
										actionBar.setSubtitle(
												"آنلاین");
									}
								} else if (IsTyping.length() > 1) {
									Calendar cal = Calendar.getInstance();
									// A longer value is Unix seconds, shown as a Shamsi date from
									// Utilities plus hour:minute, with minutes not zero-padded
									// (for example 9:5).
									cal.setTimeInMillis(Long.valueOf(IsTyping) * 1000);
									cal.setTimeZone(TimeZone
											.getTimeZone("Asia/Tehran"));
									String date = Utilities
											.getCurrentShamsidate(cal.getTime());
									String time = cal.getTime().getHours()
											+ ":" + cal.getTime().getMinutes();
									// The subtitle is set only when the text changes, which leaves
									// a running marquee alone.
									if (!actionBar.getSubtitle().equals(
											date + " - " + time))
										actionBar.setSubtitle(date + " - "
												+ time);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					});

					if (!queuedMsgs.isEmpty()) {
						final HashMap<String, String> msg = queuedMsgs.poll();
						// Checked again by msg_id, since the same message may already be in
						// myList, for example one the user just sent.
						if (!FindInMsg(msg.get("msg_id"))) {
							PrivateMsg.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ArrayList<HashMap<String, String>> List = new ArrayList<HashMap<String, String>>();
									List.add(msg);
									// The new message is handed to helper and appended on the UI
									// thread. Its arrival ends the partner's typing state, so the
									// subtitle and IsTyping are reset.
									helper.addMsg(List, userID, 2);

									myList.add(msg);
									adapter.notifyDataSetChanged();
									actionBar.setSubtitle("P" + userID);
									IsTyping = "0";

								}
							});
						}
					}
				} catch (final IllegalStateException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		};
		timer = new Timer();
		// Both tasks first run at once. The poll repeats every 3000 ms and the UI task every 1000
		// ms, on the same timer thread.
		timer.scheduleAtFixedRate(timerTask, 0, 3000);
		timer.scheduleAtFixedRate(timerTask2, 0, 1000);
	}

	/**
	 * Every 3 s, when myList is not empty and the device is online, a new worker thread collects
	 * ids from helper and asks the server which of them are delivered. The handler saves those ids
	 * through helper and marks the matching rows with msg_delivery "1".
	 */
	private void checkDelivery() {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean empty = deliveryList.isEmpty();

				try {
					if (empty == false) {
						helper.setDeliveryMsg(deliveryList);
						for (int i = 0; i < deliveryList.size(); i++) {
							for (int j = 0; j < myList.size(); j++) {
								if (myList
										.get(j)
										.get("msg_id")
										.equals(String.valueOf(deliveryList
												.get(i)))) {
									myList.get(j).put("msg_delivery", "1");
								}

							}
						}
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					if (myList.size() > 0) {
						final Thread checkUpdate = new Thread() {
							@Override
							public void run() {
								deliveryList.clear();
								ArrayList<String> DL1 = helper
										.getNotDeliveryMsg(private_id
												.toString());
								ArrayList<String> DL2 = helper
										.getDeliveredMsg(private_id.toString());
								// When both helper lists are empty the server is not asked;
								// deliveryList stays cleared, and the handler does nothing.
								if (!DL1.isEmpty() || !DL2.isEmpty()) {
									deliveryList = connection
											.getDeliveryMsgs(DL1, DL2);
								}
								handler.sendEmptyMessage(0);
							}
						};
						if (connection.isOnline()) {
							checkUpdate.start();
						}
					}
				} catch (final IllegalStateException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Created together with timer in get_msg_more, so onPause can cancel both whenever timer
		// exists.
		deliveryTimer = new Timer();
		deliveryTimer.scheduleAtFixedRate(timerTask, 0, 3000);
	}

	/**
	 * Linear scan of myList by msg_id; for an empty list it returns false.
	 */
	protected boolean FindInMsg(String msg_id) {
		Boolean k = false;
		for (int i = 0; i < myList.size(); i++) {
			if (myList.get(i).get("msg_id").equals(msg_id)) {
				k = true;
				break;
			} else {
				k = false;
			}
		}
		return k;
	}

	/**
	 * Walks back from the newest row to index 1 and returns the id of the first message whose
	 * sender is not userID; index 0 is not checked. Example: [A from partner, B own, C from
	 * partner] gives B's id. If there is no such row, it returns 0.
	 */
	protected Integer getLastMsgId() {
		if (myList.size() > 0) {
			for (int i = myList.size() - 1; i > 0; i--) {
				if (!myList.get(i).get("msg_uid").equals(userID.toString())) {
					return Integer.valueOf(myList.get(i).get("msg_id"));
				}
			}
			return 0;
		} else {
			return 0;
		}
	}

	@Override
	protected void onPause() {
		try {
			// Polling and delivery checks stop while the screen is not visible, and "inbox"
			// returns to "0". Before the first page is shown no timer runs yet.
			paused = true;
			if (timer != null) {
				timer.cancel();
				timer.purge();
				deliveryTimer.cancel();
				deliveryTimer.purge();
			}
			final SharedPreferences myPrefs = getSharedPreferences("p",
					MODE_PRIVATE);
			final SharedPreferences.Editor prefsEditor = myPrefs.edit();

			prefsEditor.putString("inbox", "0");

			prefsEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	/**
	 * Fetches up to 20 messages older than myList's first row and inserts them at the top without
	 * moving the visible rows. The header is removed once a page comes back short or empty.
	 */
	protected void LoadMoreMsg() {
		btnMore.setVisibility(View.INVISIBLE);
		loadingMore.setVisibility(View.VISIBLE);
		loadingMore.startAnimation(rotateMore);
		rotateMore.reset();
		rotateMore.start();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if ((!myMsgList.isEmpty())) {
						if (myMsgList.get(0).containsKey("msg_id")) {
							// The handler already runs on the UI thread, so runOnUiThread runs
							// this block at once, before the size check below.
							PrivateMsg.this.runOnUiThread(new Runnable() {
								public void run() {
									// Each item is inserted at index i, so the batch keeps
									// myMsgList's oldest-first order. anim "1" stops these rows
									// from animating.
									for (int i = 0; i < myMsgList.size(); i++) {
										myMsgList.get(i).put("anim", "1");
										myList.add(i, myMsgList.get(i));
									}
									adapter.notifyDataSetChanged();
									// Keeps the same rows on screen: the old first visible row
									// moves down by the inserted count at the same top offset. For
									// example, position 3 with 20 rows inserted becomes 23.
									int index = list.getFirstVisiblePosition()
											+ myMsgList.size();
									View v = list.getChildAt(0);
									int top = (v == null) ? 0 : v.getTop();
									list.setSelectionFromTop(index, top);
								}
							});
						}
					} else {
						list.removeHeaderView(headerView);
					}
					// A page under 20 means the history has no more pages, so the header goes
					// away.
					if (myMsgList.size() < 20) {
						try {
							list.removeHeaderView(headerView);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					btnMore.setVisibility(View.VISIBLE);
					loadingMore.setVisibility(View.GONE);
					loadingMore.clearAnimation();
				} catch (final IllegalStateException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		};
		final Thread checkUpdate = new Thread() {
			@Override
			public void run() {
				try {
					myMsgList.clear();
					myMsgList = helper.getPrivateMsgs(userID,
							Integer.valueOf(myList.get(0).get("msg_id")), 20);
					// Existing rows are marked as animated, so redrawing them after the insert
					// does not slide them in again.
					for (int i = 0; i < myList.size(); i++) {
						myList.get(i).put("anim", "1");

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent outside the try block, so the spinner stops even when the fetch failed.
				handler.sendEmptyMessage(0);
			}
		};
		checkUpdate.start();
	}

	/**
	 * Draws myList, one bubble per message, and caches each row's views in a ViewHolder. Own
	 * messages are aligned right, and the partner's are aligned left.
	 */
	public class MsgAdapter extends ArrayAdapter {

		private final Activity activity;
		private final ArrayList<HashMap<String, String>> items;

		public MsgAdapter(Activity activity,
				ArrayList<HashMap<String, String>> items) {
			super(activity, R.layout.private_row, items);
			this.activity = activity;
			this.items = items;
		}

		protected class ViewHolder {
			protected TextView text;
			protected TextView time;
			protected ImageView delivery;
			protected LinearLayout lnr;
			protected ImageView img;
			protected RelativeLayout img_rlt;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View rowView = convertView;

			ViewHolder sqView;

			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.private_row, null);

				sqView = new ViewHolder();
				sqView.text = (TextView) rowView
						.findViewById(R.id.sms_admin_text);
				sqView.lnr = (LinearLayout) rowView
						.findViewById(R.id.group_row_lnr);
				sqView.time = (TextView) rowView
						.findViewById(R.id.private_row_time);
				sqView.delivery = (ImageView) rowView
						.findViewById(R.id.private_row_delivery);

				sqView.img = (ImageView) rowView
						.findViewById(R.id.private_row_img);
				sqView.img_rlt = (RelativeLayout) rowView
						.findViewById(R.id.private_row_img_rlt);
				rowView.setTag(sqView);

			} else {
				sqView = (ViewHolder) rowView.getTag();
			}

			try {
				// Recycled rows keep their last visibility, so the tick is hidden first and shown
				// again only for the user's own delivered messages.
				sqView.delivery.setVisibility(View.GONE);
				if (items.get(position).get("msg_uid").equals(userID)) {
					items.get(position).put("msg_delivery", "0");
				}
				if (items.get(position).get("msg_delivery").equals("1"))
					if (items.get(position).get("msg_uid").equals(myID)) {
						sqView.delivery.setVisibility(View.VISIBLE);
					} else {
						sqView.delivery.setVisibility(View.GONE);
					}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// The sender decides alignment and the 40 dp margin on the far side. addRule with
				// 0 clears the opposite rule, which a recycled row may still carry.
				if (items.get(position).get("msg_uid").equals(myID)) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sqView.lnr
							.getLayoutParams();
					params.setMargins((int) (40 * density), 0,
							(int) (2 * density), 0);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					sqView.lnr.setLayoutParams(params);
					sqView.lnr.setBackgroundResource(R.drawable.chat_bubble_me_btn);
				} else {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sqView.lnr
							.getLayoutParams();
					params.setMargins((int) (2 * density), 0,
							(int) (40 * density), 0);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					sqView.lnr.setLayoutParams(params);
					sqView.lnr.setBackgroundResource(R.drawable.chat_bubble_other_btn);
				}

				String date = "";
				// A value shorter than 13 characters is read as Unix seconds; a longer one is
				// shown as it is.
				if (items.get(position).get("msg_date").length() < 13) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(Long.valueOf(items.get(position).get(
							"msg_date")) * 1000);
					cal.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
					String dateReg = Utilities.getCurrentShamsidate(cal
							.getTime());
					String timeReg = cal.getTime().getHours() + ":"
							+ cal.getTime().getMinutes();
					long currentT = (System.currentTimeMillis() / 1000);
					long MsgT = Long
							.valueOf(items.get(position).get("msg_date"));
					// The cutoff is now minus 4.5 h minus the seconds since UTC midnight, which is
					// 19:30 UTC of the previous day. Example: at 10:00 UTC it falls 16200 s before
					// today's UTC midnight. Older messages show date and time, newer ones only the
					// time.
					long lastT = currentT - 4 * 3600 - 30 * 60;
					long midT = lastT - (currentT % (24 * 3600));
					if (MsgT < midT) {
						date = dateReg + "-" + timeReg;
					} else {
						date = timeReg;
					}
				} else {
					date = items.get(position).get("msg_date");
				}
				sqView.time.setText(date);

				// Only digit ids match, the same test the context menu uses. Such rows show the
				// image view and hide the text.
				if (items.get(position).get("msg_text")
						.matches("<IMG>([0-9]*)</IMG>")) {
					sqView.text.setVisibility(View.GONE);
					sqView.img_rlt.setVisibility(View.VISIBLE);
					Pattern p = Pattern.compile("<IMG>(.*?)</IMG>");
					Matcher m = p.matcher(items.get(position).get("msg_text"));
					if (m.find()) {
						String id = m.group(1);

						imageLoader.displayImage(
								connection.getFile(id,
										userID.toString(), 1, 1),
								sqView.img, fn.options, new AnimateFirstDisplayListener());
						final String fid = id ;
						// Tapping the image opens ImgReceivedShow with the user id, the file id
						// and type "1".
						sqView.img.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								 Intent i = new Intent(getApplicationContext(),ImgReceivedShow.class);
								i.putExtra("user_id", userID.toString());
									i.putExtra("file_id",fid);
									i.putExtra("type","1");
									startActivity(i);
							}
							
						});
					}
				} else {
					sqView.text.setVisibility(View.VISIBLE);
					sqView.img_rlt.setVisibility(View.GONE);
					// Text rows go through fn.getSmiledText, which turns the smiley codes into
					// images.
					sqView.text.setText(fn.getSmiledText(PrivateMsg.this,
							items.get(position).get("msg_text")));
				}
				// Only rows past position 19, the size of a first page, slide in. The slide
				// direction follows the sender, and anim is set to "1" so that each row animates
				// once.
				if (position > 19) {
					if (!items.get(position).get("msg_uid").equals(myID)
							&& items.get(position).get("anim").equals("0")) {
						Animation slide_in = AnimationUtils.loadAnimation(
								PrivateMsg.this, R.anim.slide_in_left);
						rowView.startAnimation(slide_in);
					} else if (items.get(position).get("msg_uid").equals(myID)
							&& items.get(position).get("anim").equals("0")) {
						Animation slide_in = AnimationUtils.loadAnimation(
								PrivateMsg.this, R.anim.slide_in_right);
						rowView.startAnimation(slide_in);
					}
					items.get(position).put("anim", "1");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rowView;
		}
	}

	/**
	 * Shows the lock date and reason from the send reply in a dialog that cannot be cancelled; its
	 * button only closes it.
	 */
	public void showLock(String reason, String date) {
		String msg = "";
		msg += "ارسال پیام برای شما از تاریخ " + date + " "
				+ "به علت زیر غیر مجاز است : ";
		msg += "\n\n";
		msg += "- " + reason + "\n";
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle("پیامک")
				.setMessage(msg)
				.setPositiveButton("تایید",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Uploads the picked bitmap in the background and, on success, sends its file id as a chat
	 * message through sendFile.
	 */
	class ImageGalleryTask extends AsyncTask<Void, Void, String> {
		private String result;
		private StringBuilder sb;
		private HashMap<String, String> msgMap = new HashMap<String, String>();

		@Override
		protected String doInBackground(Void... unsued) {

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			// Compressed as JPEG at quality 50 and then Base64-encoded for the upload call.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bao);
			byte[] ba = bao.toByteArray();
			String ba1 = Base64.encodeBytes(ba);

			ArrayList<String> al = new ArrayList<String>();

			File f = new File(filePath);
			try {
				msgMap = connection.sendUserSendImage(userID.toString(),
						ba1, "1");
			} catch (Exception e) {
				Log.v("log_tag", "Error in http connection " + e.toString());
			}
			// The return value is always the same; the outcome is judged from msgMap, which stays
			// empty when the upload throws.
			return "Success";
		}

		@Override
		protected void onProgressUpdate(Void... unsued) {

		}

		@Override
		protected void onPostExecute(String sResponse) {
			// On success the progress dialog stays up until the sendFile handler closes it.
			if (msgMap.containsKey("file_id")) {
				sendFile(msgMap.get("file_id"));
			} else {
				dialog.dismiss();
				// a refusal is shown by conn; no reply at all is shown here
				if (!msgMap.containsKey("error"))
					Toast.makeText(getApplicationContext(), "اشکال در ارسال",
							Toast.LENGTH_SHORT).show();
			}
		}
	}
}
