/*
 * Shows a settings screen with three checkboxes that mirror flags held by the server, a button
 * that clears the image loader's caches, and a button that picks a background color saved in the
 * "p" preferences. In onResume, the checkbox area is hidden, current flags are fetched on a worker
 * thread through cnn.getUserSettings, and a Handler created on the main thread then sets the boxes
 * from the returned map. Each checkbox click sends its new state through cnn.sendUserSettings on
 * its own thread, and a Handler then reads the result. All of these threads and Handlers share the
 * one sendMap field, which is replaced by an empty map before each request so that a call that
 * throws leaves no keys behind.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The background color comes from the "back_color" preference, defaulting to #292929, and is
 * applied in onCreate and again after a pick in showChangeBG.
 */
public class UserSettings extends SherlockActivity {
	CheckBox check_msg_allow;
	private CheckBox check_friend_msg_allow;
	private RelativeLayout rlt_friend_msg_allow;
	CheckBox check_friend_allow;
	View content;
	protected Dialog BGDialog;
	private SharedPreferences myPrefs;
	conn cnn = null;
	ProgressBar pb;
	fn helper = null;
	/**
	 * Holds the result of the latest server call; worker threads write it and Handlers read it on
	 * the main thread.
	 */
	HashMap<String, String> sendMap;
	/**
	 * Holds the server-backed checkboxes; it is hidden while settings load and stays hidden when
	 * offline.
	 */
	LinearLayout lnr_online;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		content = LayoutInflater.from(this).inflate(R.layout.user_settings,
				null);
		myPrefs = getSharedPreferences("p", MODE_PRIVATE);
		// Color.parseColor throws IllegalArgumentException on a malformed string; within this
		// class, only entries from showChangeBG's list are written under this key.
		content.setBackgroundColor(Color.parseColor(myPrefs.getString(
				"back_color", "#292929")));
		setContentView(content);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("تنظیمات");
		cnn = new conn(this);
		helper = new fn(this);
		Button btn_change_bg = (Button) findViewById(R.id.user_settings_btn_change_background);
		Button btn_clear_imgs = (Button) findViewById(R.id.user_settings_btn_clear_imgs);
		check_friend_allow = (CheckBox) findViewById(R.id.user_settings_check_friend_allow);
		check_msg_allow = (CheckBox) findViewById(R.id.user_settings_check_msg_allow);
		check_friend_msg_allow = (CheckBox) findViewById(R.id.user_settings_check_friend_msg_allow);
		rlt_friend_msg_allow = (RelativeLayout) findViewById(R.id.user_settings_rlt_friend_msg_allow);
		pb = (ProgressBar) findViewById(R.id.pb);
		lnr_online = (LinearLayout) findViewById(R.id.user_settings_lnr_online);

		btn_clear_imgs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							UserSettings.this);
					alert.setCancelable(false);
					alert.setTitle("پیامک");
					alert.setMessage("آیا میخواهید نمایه های ذخیره شده کاربران را حذف نمایید؟");
					alert.setPositiveButton("بله",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog1,
										int whichButton) {
									// Each confirmation initializes the singleton with
									// fn.getConfig's configuration and then empties the disc cache
									// followed by the memory cache.
									ImageLoader imageLoader = ImageLoader
											.getInstance();
									imageLoader
											.init(fn
													.getConfig(getApplicationContext()));
									imageLoader.clearDiscCache();
									imageLoader.clearMemoryCache();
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
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// The click listener runs after the box has toggled, so isChecked reports the new value;
		// code 1 is sent with "1" when checked and "0" when not.
		check_msg_allow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMap = null;
				sendMap = new HashMap<String, String>();
				helper.showLoading("");
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							helper.cancelLoading();
							// A "result_msg" key marks a response, and only then does the
							// friend-message row follow the box. If the worker's call threw,
							// sendMap is still the empty map made in onClick, so the row keeps its
							// old visibility.
							if (sendMap.containsKey("result_msg")) {
								if (check_msg_allow.isChecked()) {
									rlt_friend_msg_allow
											.setVisibility(LinearLayout.VISIBLE);
								} else {
									rlt_friend_msg_allow
											.setVisibility(LinearLayout.GONE);
								}
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};

				Thread checkUpdate = new Thread() {
					public void run() {

						try {

							if (check_msg_allow.isChecked()) {
								sendMap = cnn.sendUserSettings(1, "1");
							} else {
								sendMap = cnn.sendUserSettings(1, "0");
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						// The message is sent even when the call throws, so cancelLoading runs for
						// every request that was started.
						handler.sendEmptyMessage(0);
					}
				};
				// When offline, no request is made and the box keeps its toggled state locally
				// without it being sent.
				if (cnn.isOnline()) {
					checkUpdate.start();
				} else
					helper.cancelLoading();
			}
		});

		// Uses the same round trip as the first box but with code 2; the response is tested for
		// "result_msg", yet no view changes on either outcome.
		check_friend_allow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMap = null;
				sendMap = new HashMap<String, String>();
				helper.showLoading("");
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							helper.cancelLoading();
							if (sendMap.containsKey("result_msg")) {

							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};

				Thread checkUpdate = new Thread() {
					public void run() {

						try {

							if (check_friend_allow.isChecked()) {
								sendMap = cnn.sendUserSettings(2, "1");
							} else {
								sendMap = cnn.sendUserSettings(2, "0");
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						handler.sendEmptyMessage(0);
					}
				};
				if (cnn.isOnline()) {
					checkUpdate.start();
				} else
					helper.cancelLoading();
			}
		});

		// Uses the same round trip with code 3; this box sits in the row that is shown only while
		// check_msg_allow is checked.
		check_friend_msg_allow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMap = null;
				sendMap = new HashMap<String, String>();
				helper.showLoading("");
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							helper.cancelLoading();
							if (sendMap.containsKey("result_msg")) {

							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};

				Thread checkUpdate = new Thread() {
					public void run() {

						try {

							if (check_friend_msg_allow.isChecked()) {
								sendMap = cnn.sendUserSettings(3, "1");
							} else {
								sendMap = cnn.sendUserSettings(3, "0");
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						handler.sendEmptyMessage(0);
					}
				};
				if (cnn.isOnline()) {
					checkUpdate.start();
				} else
					helper.cancelLoading();
			}
		});
		btn_change_bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChangeBG();

			}
		});

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// The home (up) button enabled in onCreate closes the screen; the event is still passed to
		// the superclass.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Puts twenty hex colors in a ListView inside a dialog. Tapping a row dismisses the dialog,
	 * applies the color to content and commits it under "back_color", which onCreate reads on the
	 * next launch.
	 */
	private void showChangeBG() {
		final ListView list1 = new ListView(UserSettings.this);
		final ArrayList<String> lst = new ArrayList<String>();
		lst.add("#ffb6c1");
		lst.add("#29294c");
		lst.add("#0b3243");
		lst.add("#8b9dc3");
		lst.add("#86c440");
		lst.add("#3b5998");
		lst.add("#5588ff");
		lst.add("#292929");
		lst.add("#85b05c");
		lst.add("#6b4423");
		lst.add("#d3c54d");
		lst.add("#00b0ff");
		lst.add("#1c031b");
		lst.add("#1d544b");
		lst.add("#907b66");
		lst.add("#67204e");
		lst.add("#624949");
		lst.add("#990000");
		lst.add("#567880");
		lst.add("#4d2672");
		// Colors each row's TextView with the hex string at its position; for example, position 7
		// shows #292929, which is the default color.
		class colorAdapter extends ArrayAdapter {

			private final Activity activity;
			private final ArrayList<String> items;

			public colorAdapter(Activity activity, ArrayList<String> items) {
				super(activity, R.layout.color_item, items);
				this.activity = activity;
				this.items = items;
			}

			class StockQuoteView {

				protected TextView color;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows already carry a StockQuoteView in their tag, so findViewById runs
				// only for newly inflated rows.
				View rowView = convertView;
				if (rowView == null) {
					LayoutInflater inflater = activity.getLayoutInflater();
					rowView = inflater.inflate(R.layout.color_item, null);
					// configure view holder
					StockQuoteView sqView = new StockQuoteView();
					sqView.color = (TextView) rowView
							.findViewById(R.id.private_row_time);
					rowView.setTag(sqView);
				}

				// fill data
				StockQuoteView holder = (StockQuoteView) rowView.getTag();
				holder.color.setBackgroundColor(Color.parseColor(items
						.get(position)));

				return rowView;
			}
		}
		final colorAdapter adp = new colorAdapter(this, lst);
		list1.setAdapter(adp);
		AlertDialog.Builder msg = new AlertDialog.Builder(this);
		list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int pos, long id) {
				// BGDialog is assigned just after this listener is installed, and a tap is
				// possible only once the dialog is shown, so the field is set by then.
				BGDialog.dismiss();
				try {
					content.setBackgroundColor(Color.parseColor(lst.get(pos)));
					SharedPreferences.Editor prefsEditor = myPrefs.edit();
					prefsEditor.putString("back_color", lst.get(pos));
					// commit writes the preference synchronously before the handler returns.
					prefsEditor.commit();
				} catch (Exception e) {
					e.printStackTrace();
					helper.showToast("خطا در تغییر رنگ زمینه", Toast.LENGTH_SHORT);
				}
			}
		});
		msg.setView(list1).setTitle(
				"رنگ مورد علاقه خود را انتخاب کنید");
		BGDialog = msg.create();
		BGDialog.show();

	}

	@Override
	protected void onResume() {
		// Runs on every return to the screen: the online area is hidden and the progress bar shown
		// until the Handler reports back.
		sendMap = null;
		sendMap = new HashMap<String, String>();
		lnr_online.setVisibility(LinearLayout.GONE);
		pb.setVisibility(ProgressBar.VISIBLE);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					pb.setVisibility(ProgressBar.GONE);
					lnr_online.setVisibility(LinearLayout.VISIBLE);
					// The boxes are updated only when "msg_allow" is present. The other two keys
					// are then read without a check, so a missing one throws a
					// NullPointerException into the catch and leaves the later boxes unchanged.
					// setChecked does not fire the OnClickListeners, so nothing is sent back to
					// the server.
					if (sendMap.containsKey("msg_allow")) {
						if (sendMap.get("msg_allow").equals("1")) {
							check_msg_allow.setChecked(true);
							rlt_friend_msg_allow
									.setVisibility(LinearLayout.VISIBLE);
						} else {
							check_msg_allow.setChecked(false);
							rlt_friend_msg_allow
									.setVisibility(LinearLayout.GONE);
						}
						if (sendMap.get("friend_msg_allow").equals("1")) {
							check_friend_msg_allow.setChecked(true);
						} else {
							check_friend_msg_allow.setChecked(false);
						}
						if (sendMap.get("friend_allow").equals("1")) {
							check_friend_allow.setChecked(true);
						} else {
							check_friend_allow.setChecked(false);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		Thread checkUpdate = new Thread() {
			public void run() {

				try {
					sendMap = cnn.getUserSettings();
				} catch (Exception e) {
					e.printStackTrace();
				}

				handler.sendEmptyMessage(0);
			}
		};
		// When offline, both the progress bar and the online area are hidden and no fetch runs.
		if (cnn.isOnline()) {
			checkUpdate.start();
		} else {
			pb.setVisibility(ProgressBar.GONE);
			lnr_online.setVisibility(LinearLayout.GONE);
		}
		try {
			// The "start_check" broadcast goes out on every resume, whether or not the device is
			// online.
			Intent i = new Intent("start_check");
			sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}
}
