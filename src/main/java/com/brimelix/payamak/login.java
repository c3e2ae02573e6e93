/*
 * Runs the sign-in screen and its password-recovery panel, starting from a window whose background
 * color comes from the "back_color" key in preferences "p". On creation, a worker thread fetches
 * the account's credentials for a hint dialog. onResume binds the login controls through loginBtn,
 * which also sets the loading spinner and rotate animation that the recovery button and showToast
 * use later, so loginBtn must run first. Login and recovery each run their network call on a new
 * thread, store the reply in the shared loginMap field, then post an empty message to a
 * main-thread Handler that acts on the reply's keys.
 */
package com.brimelix.payamak;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.HashMap;

public class login extends SherlockActivity {

	conn connection = null;
	EditText user;
	EditText pass;

	ImageView loading;
	Animation rotate;

	HashMap<String, String> loginMap = new HashMap<String, String>();
	HashMap<String, String> upMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before any view is inflated, or the layout would be built with the
		// previous theme.
		setTheme(R.style.Theme_Sherlock_Light_NoActionBar);
		overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		SharedPreferences myPrefs = getSharedPreferences("p",
				android.content.Context.MODE_PRIVATE);
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.login, null);
		// Color.parseColor throws IllegalArgumentException on a malformed stored value; "#292929"
		// is used only when the key is absent.
		view.setBackgroundColor(Color.parseColor(myPrefs.getString(
				"back_color", "#292929")));
		setContentView(view);
		connection = new conn(this);
		showUP();
		super.onCreate(savedInstanceState);
	}

	// Fetches the account's user name and password from the server and
	// shows them as hints in the login fields after the user confirms.
	private void showUP() {
		// Created on the main thread, so handleMessage runs there and may show the dialog.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg1) {
				try {
					// No dialog appears unless the reply has "msg"; an empty "msg" falls back to
					// the built-in reminder text.
					if (upMap.containsKey("msg")) {
						String msg = "جهت یادآوری به شما کاربر گرامی ، نام کاربری و رمز عبور در قسمت ورود اطلاعات نمایش داده می شود، جهت ورود در دفعات بعد با دقت آن را به خاطر بسپارید";
						if (upMap.get("msg").length() > 0)
							msg = upMap.get("msg");
						new AlertDialog.Builder(login.this)
								.setCancelable(true)
								.setTitle("پیام سیستم")
								.setMessage(msg)
								.setPositiveButton(
										"تایید",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// user and pass are assigned in loginBtn during
												// onResume, which comes before the user can tap the
												// dialog button.
												user.setHint(upMap
														.get("user_user"));
												pass.setHint(upMap
														.get("user_pass"));
											}
										}).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Thread checkUpdate = new Thread() {
			public void run() {
				// upMap is replaced before the message is sent, so the handler reads the new
				// reply.
				upMap = connection.getUserAccountUP();
				handler.sendEmptyMessage(0);
			}
		};
		checkUpdate.start();
	}

	@Override
	protected void onResume() {
		try {
			LinearLayout lnr_login = (LinearLayout) findViewById(R.id.register_lnr);
			Animation rotate = AnimationUtils.loadAnimation(this,
					R.anim.move_down);
			// The slide-down runs on every resume, not only on first display.
			lnr_login.startAnimation(rotate);
			// setOnClickListener replaces any earlier listener, so rebinding on each resume does
			// not stack handlers.
			loginBtn();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	private void loginBtn() {
		try {

			user = (EditText) findViewById(R.id.edt_register_user_name);
			pass = (EditText) findViewById(R.id.edt_register_user_pass1);
			final Button loginButton = (Button) findViewById(R.id.msg_send_btn_send);
			loading = (ImageView) findViewById(R.id.register_loading);
			// This rotate field is shared with RecoveryBtn's spinner.
			rotate = AnimationUtils.loadAnimation(this, R.anim.rotate1);

			((BitmapDrawable) loading.getDrawable()).setAntiAlias(true);
			final TextView forget = (TextView) findViewById(R.id.btn_pass_forget);
			forget.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loginToRecovery();
				}
			});
			loginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (connection.isOnline()) {
						// compareTo("") != 0 only rejects an empty field, with no trimming, so "
						// " passes here and Login then receives an empty string.
						if (user.getText().toString().compareTo("") != 0
								&& pass.getText().toString().compareTo("") != 0) {
							loading.setVisibility(View.VISIBLE);
							loading.startAnimation(rotate);
							// reset and start restart the spin from the beginning when the
							// animation has run before.
							rotate.reset();
							rotate.start();
							final Handler handler = new Handler() {
								public void handleMessage(Message msg) {
									// Success is judged only by the presence of "aucode"; an empty
									// map from a failed Login just stops the spinner, and Login
									// has already shown the error toast.
									if (loginMap.containsKey("aucode")) {

										SharedPreferences myPrefs = getSharedPreferences(
												"p",
												android.content.Context.MODE_PRIVATE);
										loading.setVisibility(View.GONE);
										loading.clearAnimation();
										SharedPreferences.Editor prefsEditor = myPrefs
												.edit();
										// "user_user" is written twice; the later put at the next
										// "user_user" stores the server's value, and only that is
										// saved by commit.
										prefsEditor.putString("user_user", user
												.getText().toString().trim());
										prefsEditor.putString("aucode",
												loginMap.get("aucode"));
										prefsEditor.putString("user_id",
												loginMap.get("user_id"));
										prefsEditor.putString("user_user",
												loginMap.get("user_user"));
										prefsEditor.putString("user_name",
												loginMap.get("user_name"));
										prefsEditor.putString("user_email",
												loginMap.get("user_email"));
										prefsEditor.putString("user_date",
												loginMap.get("user_date"));
										// commit writes synchronously, so the values are stored
										// before main is started.
										prefsEditor.commit();

										showToast(
												String.valueOf(loginMap.get("user_name"))
														+ " به پیامک خوش آمدید",
												Toast.LENGTH_SHORT);

										finish();
										onDestroy();
										Intent intent = new Intent(login.this,
												main.class);
										// FLAG_ACTIVITY_CLEAR_TOP brings an existing main instance
										// forward and removes any activities above it.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);

									} else {
										loading.setVisibility(View.GONE);
										loading.clearAnimation();
									}
								}
							};
							Thread checkUpdate = new Thread() {
								public void run() {
									// Login never returns null: it gives either the map from
									// userLogin or an empty map.
									loginMap = Login(user.getText().toString()
											.trim(), pass.getText().toString()
											.trim());
									handler.sendEmptyMessage(0);
								}
							};
							checkUpdate.start();
						} else {
							showToast("قسمت های خالی باید پر شود", Toast.LENGTH_SHORT);
						}
					} else {
						showToast("به اینترنت متصل نیستید", Toast.LENGTH_SHORT);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Slides the login panel up, then shows the recovery panel once that animation ends.
	 */
	private void loginToRecovery() {
		try {
			LinearLayout lnr_login = (LinearLayout) findViewById(R.id.register_lnr);
			Animation rotate = AnimationUtils
					.loadAnimation(this, R.anim.move_up);
			lnr_login.startAnimation(rotate);
			// INVISIBLE hides the panel but keeps its layout space.
			lnr_login.setVisibility(View.INVISIBLE);
			// The listener is attached while the animation is running but before it ends, so
			// onAnimationEnd still fires.
			rotate.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					TextView forget = (TextView) findViewById(R.id.btn_pass_forget);
					forget.setVisibility(View.INVISIBLE);

					LinearLayout lnr_recovery = (LinearLayout) findViewById(R.id.login_lnr_recovery);
					lnr_recovery.setVisibility(View.VISIBLE);
					Animation rotate = AnimationUtils.loadAnimation(login.this,
							R.anim.move_down);
					lnr_recovery.startAnimation(rotate);

					// The recovery button is bound only here, so it has no listener until this
					// transition has happened once.
					RecoveryBtn();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of loginToRecovery: slides the recovery panel away, restores the login panel and the
	 * forget link, then rebinds the login controls.
	 */
	private void recoveryToLogin() {
		try {
			LinearLayout lnr_recovery = (LinearLayout) findViewById(R.id.login_lnr_recovery);
			Animation rotate = AnimationUtils
					.loadAnimation(this, R.anim.move_up);
			lnr_recovery.startAnimation(rotate);
			lnr_recovery.setVisibility(View.INVISIBLE);
			rotate.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					LinearLayout lnr_login = (LinearLayout) findViewById(R.id.register_lnr);
					lnr_login.setVisibility(View.VISIBLE);
					Animation rotate = AnimationUtils.loadAnimation(login.this,
							R.anim.move_down);
					lnr_login.startAnimation(rotate);
					final TextView forget = (TextView) findViewById(R.id.btn_pass_forget);
					forget.setVisibility(View.VISIBLE);
					loginBtn();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void RecoveryBtn() {
		try {
			Button recovery_btn = (Button) findViewById(R.id.login_recovery_send);
			final TextView recovery_email = (TextView) findViewById(R.id.login_recovery_email);
			recovery_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (connection.isOnline()) {
						if (recovery_email.getText().toString().compareTo("") != 0) {
							// loading and rotate come from loginBtn and are not looked up again
							// here.
							loading.setVisibility(View.VISIBLE);
							loading.startAnimation(rotate);
							rotate.reset();
							rotate.start();
							final Handler handler = new Handler() {
								public void handleMessage(Message msg) {
									loading.setVisibility(View.INVISIBLE);
									loading.clearAnimation();
									// A "result_msg" key, even an empty one, returns the user to
									// login; a reply without it leaves the recovery panel open.
									if (loginMap.containsKey("result_msg")) {
										recoveryToLogin();
									}
								}
							};
							Thread checkUpdate = new Thread() {
								public void run() {
									loginMap.clear();
									// Recovery returns the loginMap field itself, so this
									// assignment stores the same object that Recovery already
									// placed there.
									loginMap = Recovery(recovery_email
											.getText().toString().trim());
									handler.sendEmptyMessage(0);
								}
							};
							checkUpdate.start();
						} else {
							showToast("قسمت های خالی باید پر شود", Toast.LENGTH_SHORT);
						}
					} else {
						showToast("به اینترنت متصل نیستید", Toast.LENGTH_SHORT);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread, and showToast posts to the UI thread. A non-blank "result_msg" is
	 * shown as is, a blank one gives the default "sent to your email" text, and a missing key
	 * gives no toast. If userRecovery throws, loginMap stays the cleared empty map, so the
	 * caller's handler finds no "result_msg".
	 */
	private HashMap<String, String> Recovery(String email) {
		try {
			loginMap.clear();
			loginMap = connection.userRecovery(email);
			if (loginMap.containsKey("result_msg")) {
				if (loginMap.get("result_msg").trim().length() > 0)
					showToast(loginMap.get("result_msg"), Toast.LENGTH_SHORT);
				else
					showToast("رمز عبور جدید به ایمیل شما ارسال شد", Toast.LENGTH_SHORT);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast("خطا در بازیابی رمز عبور", Toast.LENGTH_SHORT);
		}
		return loginMap;
	}

	private HashMap<String, String> Login(String username, String password) {
		// This local map shadows the field; the caller assigns the returned map to the field.
		HashMap<String, String> loginMap = new HashMap<String, String>();
		try {
			loginMap = connection.userLogin(username, password);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("خطا در ورود به سیستم", Toast.LENGTH_SHORT);
		}
		return loginMap;
	}

	/**
	 * Every toast also hides and stops the spinner, so any message, including a validation error,
	 * ends the loading state.
	 */
	private void showToast(final String msg, final int len) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, len).show();
				loading.setVisibility(View.INVISIBLE);
				loading.clearAnimation();
			}
		});
	}

}
