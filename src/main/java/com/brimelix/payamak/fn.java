/*
 * Keeps the app's session token and server address, shows toasts and a loading dialog, and runs
 * the compose, confirm and moderation dialogs that call the server through conn. Every server call
 * goes through request: it checks the connection, shows the loading dialog, runs the call on a
 * worker thread, then hands the reply to a Request's done on the UI thread. The local store
 * helpers build SQL on top of rows, num, ids and exec, which bind every argument as text.
 * Category, SMS, private and group message rows are cached here so lists can be paged and counted
 * without the server.
 */
package com.brimelix.payamak;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's local helper: the session kept in prefs "p", toasts and loading dialogs, the dialogs
 * that send to the server through conn, the image loader's options, smileys, and the local store
 * (sms.db of {@link database}: tables sms, cat, msg and groups).
 */
public class fn {
	/**
	 * Used for preferences, inflating, dialogs and the toast's application context, so it should
	 * be an Activity when dialogs are shown.
	 */
	Context context;
	/**
	 * Each fn instance creates its own database helper, and all store methods read and write
	 * through it.
	 */
	database db;
	/**
	 * The one dialog that showLoading and cancelLoading share; a second showLoading dismisses it
	 * first, so only the latest one is tracked.
	 */
	ProgressDialog loading;

	/**
	 * Built lazily by getConfig and then shared by every fn instance.
	 */
	static ImageLoaderConfiguration config;
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();
	// pictures that change (chat and group avatars, a picture being viewed) are read afresh
	public static DisplayImageOptions optionsNoSDMemCache = new DisplayImageOptions.Builder()
			.cacheInMemory(false).cacheOnDisk(false).build();
	// the user's own picture, loaded again after each upload or removal
	public static DisplayImageOptions optionsNoCache = new DisplayImageOptions.Builder()
			.cacheInMemory(false).cacheOnDisk(false).build();

	/**
	 * Matched by index with SMILES, so both arrays must keep the same length and order.
	 */
	static final String[] SMILE_CODES = { ":)", ":(", ":D", ";)", ":P", ":O", "<3", ":*" };
	static final int[] SMILES = { R.drawable.smile_1, R.drawable.smile_2, R.drawable.smile_3, R.drawable.smile_4,
			R.drawable.smile_5, R.drawable.smile_6, R.drawable.smile_7, R.drawable.smile_8 };

	static final String OFFLINE = "برای انجام این عملیات باید به اینترنت متصل شوید";
	/**
	 * The rate column is up minus down; for example 7 up and 2 down gives 5, which getSms and
	 * getTopRated sort on.
	 */
	static final String SMS_COLS = "SELECT sms_id, text, c_id, u_id, u_name, date, rate_up, rate_down, "
			+ "rate_up - rate_down AS rate FROM sms ";
	/**
	 * The constant anim column adds the same value to every row; user_name aliases the stored
	 * sender name for callers.
	 */
	static final String MSG_COLS = "SELECT msg_id, msg_text, msg_date, msg_read, msg_delivery, msg_uid, "
			+ "msg_private_id, msg_user_name AS user_name, '1' AS anim FROM msg ";
	/**
	 * Same shape as MSG_COLS so group rows carry the same user_name and anim keys.
	 */
	static final String GROUP_COLS = "SELECT msg_id, msg_text, msg_date, msg_read, msg_user_id, msg_group_id, "
			+ "msg_user_name AS user_name, msg_group_name, '1' AS anim FROM groups ";

	public fn(Context context) {
		this.context = context;
		db = new database(context);
	}

	/* ---------------- session and settings ---------------- */

	/** The log-in token, "" when logged out. */
	public static String getAucode(Context context) {
		// Read from the same "p" preferences that addMoney appends to its payment link.
		return context.getSharedPreferences("p", Context.MODE_PRIVATE).getString("aucode", "");
	}

	/** The server's address that splash stored, else the app's own server. */
	public String getSvr() {
		return context.getSharedPreferences("p", Context.MODE_PRIVATE).getString("svr", "http://appserver.example");
	}

	public static ImageLoaderConfiguration getConfig(Context context) {
		// Only the first caller's context matters; its application context is used so no Activity
		// is held by the static field.
		if (config == null)
			config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.defaultDisplayImageOptions(options).build();
		return config;
	}

	/* ---------------- UI helpers ---------------- */

	/** Shows a toast; may be called from any thread. */
	public void showToast(final String text, final int duration) {
		// Posting to the main looper lets worker threads in request and showAdminList show toasts
		// too.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context.getApplicationContext(), text, duration).show();
			}
		});
	}

	public void showLoading(String text) {
		cancelLoading();
		// An empty text falls back to the default wait message; the dialog is indeterminate and
		// has no title.
		loading = ProgressDialog.show(context, "", text.equals("") ? "لطفا صبر کنید..." : text, true);
	}

	public void cancelLoading() {
		// Dismissing can throw when the dialog's window is gone; the exception is printed and
		// swallowed so the reply handling that follows still runs.
		try {
			if (loading != null && loading.isShowing())
				loading.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A call to the server, run on a worker thread behind the loading dialog. */
	abstract class Request {
		/**
		 * Called on the worker thread, so it must not touch views; the map it returns is passed
		 * unchanged to done.
		 */
		abstract HashMap<String, String> send(conn c);

		/** Runs on the UI thread with the server's reply; a refusal was already shown by conn. */
		void done(HashMap<String, String> reply) {
			// Any reply without result_msg is ignored here; overrides decide what else to do.
			if (reply.containsKey("result_msg"))
				showToast(reply.get("result_msg"), Toast.LENGTH_LONG);
		}
	}

	void request(final Request r) {
		final conn c = new conn(context);
		// Offline, nothing is sent and no loading dialog appears, so done is never called.
		if (!c.isOnline()) {
			showToast(OFFLINE, Toast.LENGTH_LONG);
			return;
		}
		showLoading("");
		// Created here on the calling thread's side but bound to the main looper, so the post
		// below lands on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final HashMap<String, String> reply = r.send(c);
				handler.post(new Runnable() {
					public void run() {
						// The loading dialog is closed before done, so a done that opens another
						// dialog isn't covered by it.
						cancelLoading();
						r.done(reply);
					}
				});
			}
		}.start();
	}

	void confirm(String message, final Request r) {
		// Only the positive button runs the request; the negative one just closes the dialog with
		// no call.
		new AlertDialog.Builder(context).setTitle("پیامک").setMessage(message)
				.setPositiveButton("بله", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						request(r);
					}
				}).setNegativeButton("خیر", null).show();
	}

	/** Lists the staff of a section (2 chat, 3 SMS) by name. */
	public void showAdminList(final int type) {
		// Same offline check, loading and worker pattern as request, but the reply is a list
		// rather than a map.
		final conn c = new conn(context);
		if (!c.isOnline()) {
			showToast(OFFLINE, Toast.LENGTH_LONG);
			return;
		}
		showLoading("");
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final ArrayList<HashMap<String, String>> list = c.getAdminList(String.valueOf(type));
				handler.post(new Runnable() {
					public void run() {
						cancelLoading();
						// An empty list gets a short toast instead of an empty dialog.
						if (list.isEmpty()) {
							showToast("لیست مدیران خالی است", Toast.LENGTH_SHORT);
							return;
						}
						String[] names = new String[list.size()];
						// Only each row's user_name is shown; the items have no click handler, so
						// the list is read-only.
						for (int i = 0; i < names.length; i++)
							names[i] = list.get(i).get("user_name");
						new AlertDialog.Builder(context).setTitle("لیست مدیران").setItems(names, null)
								.setPositiveButton("بستن", null).show();
					}
				});
			}
		}.start();
	}

	/** The compose dialog of an SMS for category catId, sent with the given code. */
	public void newsms(String text, final int catId, final int mode) {
		// The close and send buttons are found inside lnr_writeSms, and that inner view, not the
		// inflated root, becomes the dialog's content.
		View layout = LayoutInflater.from(context).inflate(R.layout.send_sms, null);
		View lnrMain = layout.findViewById(R.id.lnr_writeSms);
		final EditText txt = (EditText) lnrMain.findViewById(R.id.edt_text);
		txt.setText(text);
		((TextView) lnrMain.findViewById(R.id.writeSms_txt_Cat)).setText(getCatName(catId));
		final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustom);
		((ImageButton) lnrMain.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		((Button) lnrMain.findViewById(R.id.btnNewSms)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String sms = txt.getText().toString().trim();
				// The trimmed text must have at least two characters; shorter input is refused
				// locally and never sent.
				if (sms.length() < 2) {
					showToast("پیام شما کمتر از 2 کاراکتر است", Toast.LENGTH_SHORT);
					return;
				}
				request(new Request() {
					HashMap<String, String> send(conn c) {
						// The mode number is passed to the server as text alongside the category
						// id.
						return c.sendSms(sms, String.valueOf(catId), String.valueOf(mode));
					}

					void done(HashMap<String, String> reply) {
						// The dialog closes only when the server answered with result_msg;
						// otherwise it stays open with the text for another try.
						super.done(reply);
						if (reply.containsKey("result_msg"))
							dialog.dismiss();
					}
				});
			}
		});
		dialog.setContentView(lnrMain);
		dialog.show();
	}

	/** Sends an SMS text to category catId (code 1 a new SMS, 3 a check for duplicates). */
	public void sendSms(final String text, final int catId, final int code) {
		request(new Request() {
			HashMap<String, String> send(conn c) {
				// Uses the default done, so the user only sees the server's result_msg.
				return c.sendSms(text, String.valueOf(catId), String.valueOf(code));
			}
		});
	}

	/** The compose dialog of a private message to a user. */
	public void sendMsg(String userName, String userId) {
		// A null feedId makes msgDialog send a plain private message.
		msgDialog(userName, userId, null, null);
	}

	/** The compose dialog of a staff reply to a user's feedback. */
	public void sendReplyAdminMsg(String userName, String userId, String feedId, int type) {
		// The type is kept as text because it is only passed on to conn.
		msgDialog(userName, userId, feedId, String.valueOf(type));
	}

	void msgDialog(final String userName, final String userId, final String feedId, final String type) {
		View view = LayoutInflater.from(context).inflate(R.layout.msg_send, null);
		View top = view.findViewById(R.id.msg_send_lnr_top);
		View bottom = view.findViewById(R.id.msg_send_lnr_sendbtn);
		final EditText edt = (EditText) bottom.findViewById(R.id.msg_send_edt_text);
		((TextView) top.findViewById(R.id.msg_send_txt_username)).setText(userName);
		((TextView) top.findViewById(R.id.msg_send_txt_user_id)).setText(userId.equals("0") ? "" : "P" + userId);
		final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustom);
		((ImageButton) top.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		((Button) bottom.findViewById(R.id.msg_send_btn_send)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String text = edt.getText().toString().trim();
				// The same two-character minimum as the SMS compose dialog.
				if (text.length() < 2) {
					showToast("طول پیام شما کمتر از حد مجاز است", Toast.LENGTH_SHORT);
					return;
				}
				request(new Request() {
					HashMap<String, String> send(conn c) {
						// The presence of feedId chooses between a private message and a staff
						// reply to feedback.
						if (feedId == null)
							return c.sendMsg(text, userId);
						return c.sendAdminsFeedReplyMsg(text, userId, feedId, type);
					}

					void done(HashMap<String, String> reply) {
						// A msg_id in the reply means the message was stored by the server; the
						// default done is not called in this branch.
						if (reply.containsKey("msg_id")) {
							// the sent message joins the local conversation, read and not yet delivered
							HashMap<String, String> m = new HashMap<String, String>();
							m.put("msg_id", reply.get("msg_id"));
							// The sender is the logged-in user from prefs, or "0" if none is
							// stored.
							m.put("msg_uid", context.getSharedPreferences("p", Context.MODE_PRIVATE).getString("user_id", "0"));
							m.put("user_name", userName);
							m.put("msg_date", reply.get("msg_date"));
							m.put("msg_text", text);
							m.put("msg_delivery", "0");
							ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
							list.add(m);
							// Type 2 stores the row as read in the conversation with userId, so it
							// shows at once in that chat with msg_delivery 0 until the server
							// reports delivery.
							addMsg(list, Integer.valueOf(userId), 2);
							showToast("پیام ارسال شد", Toast.LENGTH_SHORT);
							dialog.dismiss();
						} else if (reply.containsKey("lock_date")) {
							showToast("ارسال پیام برای شما از تاریخ " + reply.get("lock_date")
									+ " به علت زیر غیر مجاز است : " + reply.get("lock_reason"), Toast.LENGTH_LONG);
						} else if (reply.containsKey("result_msg")) {
							// Only here does the default toast run, and the dialog closes after
							// it.
							super.done(reply);
							dialog.dismiss();
						}
					}
				});
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/** Opens the server's payment page; payment itself happens there. */
	public void addMoney() {
		// The token rides in the query string, so the page opens already tied to the logged-in
		// user.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getSvr() + "/pay/pay.php?aucode=" + getAucode(context)));
		// Needed when context is not an Activity, since starting an activity from another context
		// requires a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	public void blockUser(final String userId) {
		confirm("آیا می خواهید این کاربر را مسدود کنید؟", new Request() {
			HashMap<String, String> send(conn c) {
				// Sent only after the user confirms in confirm.
				return c.sendUserBlock(userId);
			}
		});
	}

	public void AddFriend(String userName, final String userId) {
		confirm("درخواست دوستی برای " + userName + " ارسال شود؟", new Request() {
			HashMap<String, String> send(conn c) {
				return c.sendFriendAdd(userId);
			}
		});
	}

	/** Reports a message: code 1 private, 2 chat, 3 group. */
	public void reportUser(final String msgId, final int code) {
		confirm("آیا می خواهید این پیام را گزارش کنید؟", new Request() {
			HashMap<String, String> send(conn c) {
				// The code is sent as text next to the message id.
				return c.sendUserReport(msgId, String.valueOf(code));
			}
		});
	}

	/** Locks the writer of a chat message out of the chat, for a reason the staff member enters. */
	public void lockUser(final String chatId) {
		final EditText input = new EditText(context);
		input.setHint("علت قفل کردن");
		new AlertDialog.Builder(context).setTitle("قفل کردن کاربر").setView(input)
				.setPositiveButton("تایید", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String reason = input.getText().toString().trim();
						// A reason under two characters is refused and the lock isn't sent; the
						// dialog has already closed by then.
						if (reason.length() < 2) {
							showToast("طول عبارت وارد شده کوتاه است", Toast.LENGTH_SHORT);
							return;
						}
						request(new Request() {
							HashMap<String, String> send(conn c) {
								return c.sendUserChatLock(reason, chatId);
							}
						});
					}
				}).setNegativeButton("انصراف", null).show();
	}

	/** Mutes the writer of a chat message; the mute types 1..6 are the durations MutedUsers shows. */
	public void muteUser(final String chatId, String userName) {
		// The list's order fixes the mute type: the item at position which sends which + 1.
		CharSequence[] items = { "10 دقیقه", "30 دقیقه", "1 ساعت", "6 ساعت", "12 ساعت", "24 ساعت" };
		new AlertDialog.Builder(context).setTitle("بی صدا کردن " + userName)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						request(new Request() {
							HashMap<String, String> send(conn c) {
								// For example the third item has which 2, so mute type "3" is
								// sent.
								return c.sendUserChatMute(String.valueOf(which + 1), chatId);
							}
						});
					}
				}).show();
	}

	/* ---------------- smileys ---------------- */

	/** The smileys: "emo" the drawable id, "code" the text that stands for it. */
	public ArrayList<HashMap<String, Object>> getsmiles() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// Index i pairs SMILES[i] with SMILE_CODES[i], which is why both arrays must match.
		for (int i = 0; i < SMILES.length; i++) {
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("emo", SMILES[i]);
			m.put("code", SMILE_CODES[i]);
			list.add(m);
		}
		return list;
	}

	/** The text with each smiley code shown as its picture. */
	public static Spannable getSmiledText(Context context, String text) {
		// Spans are laid over the original text, so its characters stay and only their display
		// changes.
		Spannable s = new SpannableString(text);
		for (int i = 0; i < SMILES.length; i++)
			for (int at = text.indexOf(SMILE_CODES[i]); at >= 0; at = text.indexOf(SMILE_CODES[i], at + SMILE_CODES[i].length()))
				s.setSpan(new ImageSpan(context, SMILES[i]), at, at + SMILE_CODES[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	/* ---------------- numbers ---------------- */

	/** True for a whole number in English digits that fits an int. */
	public static boolean isNumeric(String str) {
		// The regex rejects signs, spaces and non-English digits before parsing; run
		// arabicToDecimal first for Persian or Arabic input.
		if (!str.matches("[0-9]+"))
			return false;
		try {
			// Catches overflow, so "99999999999" passes the regex but returns false.
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Persian and Arabic digits to English ones; other characters stay. */
	public static String arabicToDecimal(String number) {
		char[] chars = number.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			if (ch >= '\u06f0' && ch <= '\u06f9')
				chars[i] = (char) (ch - '\u06f0' + '0');
			else if (ch >= '\u0660' && ch <= '\u0669')
				chars[i] = (char) (ch - '\u0660' + '0');
		}
		return new String(chars);
	}

	/* ---------------- local store ---------------- */

	// values are bound as text: a column's affinity turns them to numbers, "? = '0'" compares text
	static String[] args(Object... args) {
		// Integers become their decimal text, so 0 binds as "0" and matches the "? = '0'" tests
		// used for all-rows cases.
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = String.valueOf(args[i]);
		return a;
	}

	ArrayList<HashMap<String, String>> rows(String sql, Object... args) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// Opened read-only; the cursor is closed in finally, so a failure while reading still
		// frees it.
		Cursor c = db.getReadableDatabase().rawQuery(sql, args(args));
		try {
			while (c.moveToNext()) {
				HashMap<String, String> m = new HashMap<String, String>();
				for (int i = 0; i < c.getColumnCount(); i++)
					m.put(c.getColumnName(i), c.getString(i));
				list.add(m);
			}
		} finally {
			c.close();
		}
		return list;
	}

	int num(String sql, Object... args) {
		ArrayList<HashMap<String, String>> r = rows(sql, args);
		// Takes the only column of the first row, so it suits single-value queries; a MAX or MIN
		// over no rows gives NULL, and that becomes 0.
		String v = r.isEmpty() ? null : r.get(0).values().iterator().next();
		return v == null ? 0 : Integer.valueOf(v);
	}

	ArrayList<String> ids(String sql, Object... args) {
		ArrayList<String> list = new ArrayList<String>();
		for (HashMap<String, String> m : rows(sql, args))
			list.add(m.get("msg_id"));
		return list;
	}

	void exec(String sql, Object... args) {
		// Used for single statements with no result; each call runs on its own with no
		// transaction.
		db.getWritableDatabase().execSQL(sql, args(args));
	}

	/* categories */

	/** Stores the server's categories (cat_id, cat_pid, cat_name, cat_count). */
	public void addAllCat(ArrayList<HashMap<String, String>> list) {
		SQLiteDatabase w = db.getWritableDatabase();
		// All inserts commit together; if one throws, endTransaction without success rolls back
		// the whole list.
		w.beginTransaction();
		try {
			for (HashMap<String, String> m : list) {
				ContentValues v = new ContentValues();
				v.put("cat_id", m.get("cat_id"));
				v.put("cat_pid", m.get("cat_pid"));
				v.put("cat_name", m.get("cat_name"));
				v.put("cat_count", m.get("cat_count"));
				// REPLACE lets a resent category overwrite its stored row with the same cat_id.
				w.insertWithOnConflict("cat", null, v, SQLiteDatabase.CONFLICT_REPLACE);
			}
			w.setTransactionSuccessful();
		} finally {
			w.endTransaction();
		}
	}

	/** The categories under parent pid in id order: cat_id, cat_name, cat_count, cat_get_count (stored here), cat_new_count "0". */
	public ArrayList<HashMap<String, String>> getCat(int pid) {
		// cat_get_count counts the SMS stored locally for each category by a correlated subquery,
		// while cat_count is the server's number.
		return rows("SELECT cat_id, cat_name, cat_count, (SELECT COUNT(*) FROM sms WHERE c_id = cat_id) AS cat_get_count, "
				+ "'0' AS cat_new_count FROM cat WHERE cat_pid = ? ORDER BY cat_id", pid);
	}

	/** cat_id and cat_get_count of the categories under pid, in the rows' order of getCat. */
	public ArrayList<HashMap<String, String>> getCatSmsCount(int pid) {
		// Same filter and order as getCat, so rows line up by position with it.
		return rows("SELECT cat_id, (SELECT COUNT(*) FROM sms WHERE c_id = cat_id) AS cat_get_count "
				+ "FROM cat WHERE cat_pid = ? ORDER BY cat_id", pid);
	}

	/** The category id of each row of getCat(0), by row. */
	public ArrayList<Integer> getCatIdByLoc() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// A row's position in this list matches the same position in getCat(0).
		for (HashMap<String, String> m : rows("SELECT cat_id FROM cat WHERE cat_pid = 0 ORDER BY cat_id"))
			list.add(Integer.valueOf(m.get("cat_id")));
		return list;
	}

	/** Every category, cat_id and cat_name, in id order. */
	public ArrayList<Map<String, String>> getCatList() {
		// Copies the rows into a list typed as Map for callers that want that type.
		return new ArrayList<Map<String, String>>(rows("SELECT cat_id, cat_name FROM cat ORDER BY cat_id"));
	}

	public String getCatName(int catId) {
		ArrayList<HashMap<String, String>> r = rows("SELECT cat_name FROM cat WHERE cat_id = ?", catId);
		// An unknown id gives an empty name rather than null.
		return r.isEmpty() ? "" : r.get(0).get("cat_name");
	}

	public int getLastCatId() {
		// 0 when no category is stored.
		return num("SELECT MAX(cat_id) FROM cat");
	}

	/** The server's counts, one row per category in id order 1..n. */
	public void updateCatCount(ArrayList<HashMap<String, String>> list) {
		for (int i = 0; i < list.size(); i++)
			exec("UPDATE cat SET cat_count = ? WHERE cat_id = ?", list.get(i).get("cat_count"), i + 1);
	}

	/** Deletes the stored SMS of a category. */
	public void clearCat(int catId) {
		exec("DELETE FROM sms WHERE c_id = ?", catId);
	}

	/* SMS */

	/** Stores SMS rows of category catId; a row already stored keeps its fave and rate flags. */
	public void addAllSms(ArrayList<HashMap<String, String>> list, int catId) {
		SQLiteDatabase w = db.getWritableDatabase();
		w.beginTransaction();
		try {
			for (HashMap<String, String> m : list) {
				ContentValues v = new ContentValues();
				// fave and rate_check are left out, so an existing row keeps them on update.
				for (String k : new String[] { "sms_id", "text", "u_id", "u_name", "date", "rate_up", "rate_down" })
					v.put(k, m.get(k));
				v.put("c_id", catId);
				// Update first and insert only when no row changed; a REPLACE would drop the row
				// and lose its local flags.
				if (w.update("sms", v, "sms_id = ?", new String[] { m.get("sms_id") }) == 0)
					w.insert("sms", null, v);
			}
			w.setTransactionSuccessful();
		} finally {
			w.endTransaction();
		}
	}

	/** Up to limit SMS of a category with ids between end and from (both excluded); sort 2 puts the best rated first, else the newest. */
	public ArrayList<HashMap<String, String>> getSms(int catId, int from, int end, int limit, int sort) {
		// Paging window: with from 100, end 50 and limit 20, ids 51 to 99 qualify and 99 down to
		// 80 come back; sort 2 orders by rate first with id as the tie-break.
		return rows(SMS_COLS + "WHERE c_id = ? AND sms_id < ? AND sms_id > ? ORDER BY "
				+ (sort == 2 ? "rate DESC, " : "") + "sms_id DESC LIMIT ?", catId, from, end, limit);
	}

	/** Up to limit SMS of a user in a category, older than id from. */
	public ArrayList<HashMap<String, String>> getUserSms(int catId, int from, int userId, int limit) {
		// Paged downward by id like getSms, limited to one writer.
		return rows(SMS_COLS + "WHERE c_id = ? AND sms_id < ? AND u_id = ? ORDER BY sms_id DESC LIMIT ?", catId, from, userId, limit);
	}

	public ArrayList<HashMap<String, String>> searchSms(int catId, String text, int limit) {
		// The search text is wrapped in % so it matches anywhere in the SMS text.
		return rows(SMS_COLS + "WHERE c_id = ? AND text LIKE ? ORDER BY sms_id DESC LIMIT ?", catId, "%" + text + "%", limit);
	}

	public ArrayList<HashMap<String, String>> getTopRated(int catId, int limit) {
		// Equal rates fall back to the newer SMS first.
		return rows(SMS_COLS + "WHERE c_id = ? ORDER BY rate DESC, sms_id DESC LIMIT ?", catId, limit);
	}

	/** The favourite SMS of a category, or of all when catId is 0. */
	public ArrayList<HashMap<String, String>> getFaveSms(int catId) {
		// catId is bound twice; 0 binds as "0", so the second test is true and every category's
		// favourites return.
		return rows(SMS_COLS + "WHERE fave = 1 AND (c_id = ? OR ? = '0') ORDER BY sms_id DESC", catId, catId);
	}

	public int getSmsCount(int catId) {
		// Counts only SMS stored locally, not the server's cat_count.
		return num("SELECT COUNT(*) FROM sms WHERE c_id = ?", catId);
	}

	public int getFirstSmsId(int catId) {
		// 0 for a category with nothing stored, the same as for a real id 0.
		return num("SELECT MIN(sms_id) FROM sms WHERE c_id = ?", catId);
	}

	public int getLastSmsId(int catId) {
		return num("SELECT MAX(sms_id) FROM sms WHERE c_id = ?", catId);
	}

	/** count, max and min (ids) of the stored SMS of a category. */
	public HashMap<String, Integer> getSmsData(int catId) {
		// Each value is a separate query; an empty category gives count, max and min all 0.
		HashMap<String, Integer> m = new HashMap<String, Integer>();
		m.put("count", getSmsCount(catId));
		m.put("max", getLastSmsId(catId));
		m.put("min", getFirstSmsId(catId));
		return m;
	}

	/** Takes the server's rates (sms_id, rate_up, rate_down) into the stored SMS. */
	public void updateSmsRate(ArrayList<HashMap<String, String>> list, int catId) {
		for (HashMap<String, String> m : list)
			exec("UPDATE sms SET rate_up = ?, rate_down = ? WHERE sms_id = ? AND c_id = ?",
					m.get("rate_up"), m.get("rate_down"), m.get("sms_id"), catId);
	}

	public boolean isFave(int smsId) {
		// A missing SMS reads as 0 through num, so it counts as not favourite.
		return num("SELECT fave FROM sms WHERE sms_id = ?", smsId) == 1;
	}

	public void setFaveSms(int smsId, int fave) {
		// The row must already be stored; with no match the update changes nothing.
		exec("UPDATE sms SET fave = ? WHERE sms_id = ?", fave, smsId);
	}

	/** 1 when this SMS was already rated here. */
	public int rateCheck(int smsId) {
		// 0 when the flag is unset or the SMS isn't stored.
		return num("SELECT rate_check FROM sms WHERE sms_id = ?", smsId);
	}

	public void setRateCheck(int smsId, int check) {
		exec("UPDATE sms SET rate_check = ? WHERE sms_id = ?", check, smsId);
	}

	/* private messages */

	/**
	 * Stores private messages. Type 1: rows of the inbox, unread, each in the conversation of its
	 * sender (msg_uid). Type 2: rows shown in the conversation with privateId, read.
	 */
	public void addMsg(ArrayList<HashMap<String, String>> list, int privateId, int type) {
		SQLiteDatabase w = db.getWritableDatabase();
		w.beginTransaction();
		try {
			for (HashMap<String, String> m : list) {
				ContentValues v = new ContentValues();
				for (String k : new String[] { "msg_id", "msg_text", "msg_date", "msg_uid" })
					v.put(k, m.get(k));
				v.put("msg_user_name", m.get("user_name"));
				// Rows without msg_delivery, such as the inbox's, start as undelivered.
				v.put("msg_delivery", m.containsKey("msg_delivery") ? m.get("msg_delivery") : "0");
				v.put("msg_read", type == 1 ? 0 : 1);
				// Inbox rows file under their sender; shown rows file under the conversation given
				// by privateId.
				v.put("msg_private_id", type == 1 ? m.get("msg_uid") : String.valueOf(privateId));
				// IGNORE keeps an inbox row already stored, so re-fetching doesn't mark a read
				// message unread; REPLACE lets shown rows overwrite it as read.
				w.insertWithOnConflict("msg", null, v, type == 1 ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);
			}
			w.setTransactionSuccessful();
		} finally {
			w.endTransaction();
		}
	}

	/** Up to limit messages of a conversation older than id from (0: the latest), oldest first. */
	public ArrayList<HashMap<String, String>> getPrivateMsgs(int privateId, int from, int limit) {
		// The inner query takes the newest limit rows before from and the outer one turns them
		// oldest first; with ids 1 to 50, from 0 and limit 20 give 31 to 50, then from 31 gives 11
		// to 30.
		return rows("SELECT * FROM (" + MSG_COLS + "WHERE msg_private_id = ? AND (msg_id < ? OR ? = '0') "
				+ "ORDER BY msg_id DESC LIMIT ?) ORDER BY msg_id", privateId, from, from, limit);
	}

	/**
	 * One row per conversation, the latest first: type "1" private (msg_private_id the other user)
	 * or "2" group (msg_private_id the group), with the latest message's user_name, msg_group_name,
	 * msg_text and msg_date, count, new (unread) and msg_read ("1" when all are read).
	 */
	public ArrayList<HashMap<String, String>> getUserInbox() {
		// msg_read = 0 is 1 or 0 in SQLite, so its sum counts unread rows; with a single MAX in
		// the query, SQLite takes the bare text, date and name from the row holding the highest
		// msg_id.
		String agg = "msg_text, msg_date, COUNT(*) AS count, SUM(msg_read = 0) AS new, "
				+ "CASE WHEN SUM(msg_read = 0) > 0 THEN '0' ELSE '1' END AS msg_read, MAX(msg_id) AS last";
		// UNION ALL joins both kinds of conversation, and the final ORDER BY sorts the combined
		// rows by date.
		return rows("SELECT '1' AS type, msg_private_id, msg_user_name AS user_name, '' AS msg_group_name, " + agg
				+ " FROM msg GROUP BY msg_private_id UNION ALL "
				+ "SELECT '2' AS type, msg_group_id AS msg_private_id, msg_user_name AS user_name, msg_group_name, " + agg
				+ " FROM groups GROUP BY msg_group_id ORDER BY msg_date DESC");
	}

	/** The latest id of the messages that others sent to userId. */
	public int getLastMsgId(int userId) {
		// Excluding userId's own messages gives the latest id received, 0 when none.
		return num("SELECT MAX(msg_id) FROM msg WHERE msg_uid != ?", userId);
	}

	public int getMsgCount(int privateId) {
		return num("SELECT COUNT(*) FROM msg WHERE msg_private_id = ?", privateId);
	}

	/** Unread private and group messages. */
	public int getMsgUnreadCount() {
		// Both counts are summed in one statement so num reads a single value.
		return num("SELECT (SELECT COUNT(*) FROM msg WHERE msg_read = 0) + (SELECT COUNT(*) FROM groups WHERE msg_read = 0)");
	}

	/** Ids of own messages to privateId that the server has not yet delivered. */
	public ArrayList<String> getNotDeliveryMsg(String privateId) {
		// A row whose sender isn't the other user is one's own outgoing message in that
		// conversation.
		return ids("SELECT msg_id FROM msg WHERE msg_private_id = ? AND msg_uid != ? AND msg_delivery = 0", privateId, privateId);
	}

	/** Ids of the messages from privateId received here and not yet acknowledged. */
	public ArrayList<String> getDeliveredMsg(String privateId) {
		// The reverse test: rows sent by the other user and not yet marked.
		return ids("SELECT msg_id FROM msg WHERE msg_private_id = ? AND msg_uid = ? AND msg_delivery = 0", privateId, privateId);
	}

	public void setDeliveryMsg(ArrayList<String> msgIds) {
		// One statement per id; an empty list changes nothing.
		for (String id : msgIds)
			exec("UPDATE msg SET msg_delivery = 1 WHERE msg_id = ?", id);
	}

	public void setReadPrivateMsg(int privateId) {
		// Marks every message of the conversation read, sent and received alike.
		exec("UPDATE msg SET msg_read = 1 WHERE msg_private_id = ?", privateId);
	}

	public void removeMsg(int msgId) {
		exec("DELETE FROM msg WHERE msg_id = ?", msgId);
	}

	/** Deletes a conversation, or every one when privateId is 0. */
	public void clearMsgs(int privateId) {
		// 0 binds as "0", so the second test is true and every conversation is deleted.
		exec("DELETE FROM msg WHERE msg_private_id = ? OR ? = '0'", privateId, privateId);
	}

	/* group messages */

	/** Stores group messages: type 0 from the inbox (unread), 1 shown in the group (read). */
	public void addGroupsMsgs(ArrayList<HashMap<String, String>> list, int type) {
		SQLiteDatabase w = db.getWritableDatabase();
		w.beginTransaction();
		try {
			for (HashMap<String, String> m : list) {
				ContentValues v = new ContentValues();
				for (String k : new String[] { "msg_id", "msg_text", "msg_date", "msg_user_id", "msg_group_id", "msg_group_name" })
					v.put(k, m.get(k));
				v.put("msg_user_name", m.get("user_name"));
				// Type 0 stores inbox rows unread; any other type stores them read.
				v.put("msg_read", type == 0 ? 0 : 1);
				// IGNORE keeps stored inbox rows unchanged, while shown rows replace them as read,
				// as in addMsg.
				w.insertWithOnConflict("groups", null, v, type == 0 ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);
			}
			w.setTransactionSuccessful();
		} finally {
			w.endTransaction();
		}
	}

	/** Up to limit messages of a group older than id from (0: the latest), oldest first. */
	public ArrayList<HashMap<String, String>> getGroupMsgs(int groupId, int from, int limit) {
		// Same newest-then-oldest-first paging as getPrivateMsgs, keyed on the group id.
		return rows("SELECT * FROM (" + GROUP_COLS + "WHERE msg_group_id = ? AND (msg_id < ? OR ? = '0') "
				+ "ORDER BY msg_id DESC LIMIT ?) ORDER BY msg_id", groupId, from, from, limit);
	}

	public int getGroupMsgCount(int groupId) {
		return num("SELECT COUNT(*) FROM groups WHERE msg_group_id = ?", groupId);
	}

	/** The latest id of the group messages that others than userId sent. */
	public int getLastGroupMsgId(int userId) {
		// Leaves out userId's own group messages, giving 0 when none are stored.
		return num("SELECT MAX(msg_id) FROM groups WHERE msg_user_id != ?", userId);
	}

	public void setReadGroupMsg(int groupId) {
		// Marks all of the group's stored messages read, which lowers getMsgUnreadCount.
		exec("UPDATE groups SET msg_read = 1 WHERE msg_group_id = ?", groupId);
	}

	public void removeGroupMsg(int msgId) {
		exec("DELETE FROM groups WHERE msg_id = ?", msgId);
	}

	/** Deletes a group's messages, or every group's when groupId is 0. */
	public void clearGroupMsgs(int groupId) {
		// A groupId of 0 binds as "0" and clears every group's messages.
		exec("DELETE FROM groups WHERE msg_group_id = ? OR ? = '0'", groupId, groupId);
	}
}
