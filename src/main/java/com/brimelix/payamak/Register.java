package com.brimelix.payamak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;

public class Register extends Activity {

	conn serverConnection = null;

	Boolean showNameMsg = false;
	Boolean showUserMsg = false;
	Boolean showEmailMsg = false;
	HashMap<String, String> regMap;

	ImageView loading;
	Animation rotate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_NoActionBar);
		SharedPreferences myPrefs = this.getSharedPreferences("p", MODE_PRIVATE);

		// inflate layout plus set background
		View content = LayoutInflater.from(this).inflate(R.layout.register, null);
		content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
		setContentView(content);

		super.onCreate(savedInstanceState);
		try {
			final EditText userName = (EditText) findViewById(R.id.edt_register_user_name);
			final EditText userUser = (EditText) findViewById(R.id.edt_register_user_user);
			final EditText userPass1 = (EditText) findViewById(R.id.edt_register_user_pass1);
			final EditText userPass2 = (EditText) findViewById(R.id.edt_register_user_pass2);
			final EditText userEmail = (EditText) findViewById(R.id.edt_register_user_email);

			showRulesMsg();

			userUser.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(android.text.Editable s) {
				};

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				};

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (!isUserUser(s.toString())) {
						userUser.setTextColor(Color.RED);
					} else {
						userUser.setTextColor(Color.BLACK);
					}
				};
			});
			userPass1.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(android.text.Editable s) {
				};

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				};

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (!isEnglish(s.toString())) {
						userPass1.setTextColor(Color.RED);
					} else {
						userPass1.setTextColor(Color.BLACK);
					}
				};
			});
			userPass2.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(android.text.Editable s) {
				};

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				};

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (!isEnglish(s.toString())) {
						userPass2.setTextColor(Color.RED);
					} else {
						userPass2.setTextColor(Color.BLACK);
					}
				};
			});

			serverConnection = new conn(Register.this);

			loading = (ImageView) findViewById(R.id.register_loading);
			rotate = AnimationUtils.loadAnimation(Register.this, R.anim.rotate1);

			((BitmapDrawable) loading.getDrawable()).setAntiAlias(true);

			userUser.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (!showUserMsg) {
						showMsgBox("نام کاربری که انتخاب می کنید در زمان ورود به پیامک مورد لزوم خواهد بود."
								+ "این نام پس از انتخاب قابل تغییر نمی باشد."
								+ "لطفا در انتخاب آن دقت نمایید");
						showUserMsg = true;
					}
					return false;
				}
			});
			userName.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (!showNameMsg) {
						showMsgBox("نام مستعاری که انتخاب می کنید در تمام قسمت های پیامک معرف شما خواهد بود."
								+ "لطفا در انتخاب آن دقت نمایید");
						showNameMsg = true;
					}
					return false;
				}
			});
			userEmail.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (!showEmailMsg) {
						showMsgBox("ایمیلی که وارد می کنید در بخش های مختلف پیامک از جمله:ورود به پیامک، "
										+ "بازگردانی رمز عبور، ارتباط با مدیریت و ... مورد لزوم خواهد بود."
										+ "لطفا ایمیل خود را به صورت صحیح وارد کنید");
						showEmailMsg = true;
					}
					return false;
				}
			});

			Button btn = (Button) findViewById(R.id.msg_send_btn_send);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if ((userName.getText().toString().trim().compareTo("") != 0)
							& (userUser.getText().toString().trim().compareTo("") != 0)
							& (userPass1.getText().toString().trim().compareTo("") != 0)
							& (userPass2.getText().toString().trim().compareTo("") != 0)
							& (userEmail.getText().toString().trim().compareTo("") != 0)) {
						if ((userName.getText().toString().trim().length() <= 20)
								& (userUser.getText().toString().trim().length() <= 20)
								& (userPass1.getText().toString().trim().length() <= 20)) {
							if ((userName.getText().toString().trim().length() >= 4)
									& (userUser.getText().toString().trim().length() >= 4)
									& (userPass1.getText().toString().trim().length() >= 4)
									& (userPass2.getText().toString().trim().length() >= 4)
									& (userEmail.getText().toString().trim().length() >= 4)) {
								if ((userName.getText().toString().trim().length() <= 20)
										& (userUser.getText().toString().trim().length() <= 20)) {
									if (userPass1.getText().toString().trim()
											.compareTo(userPass2.getText().toString().trim()) == 0) {
										if (validateEmail(userEmail.getText().toString().trim())) {
											if (isUserUser(userUser.getText().toString().trim())) {
												if (isEnglish(userPass1.getText().toString().trim())) {
													loading.setVisibility(View.VISIBLE);
													loading.startAnimation(rotate);
													rotate.reset();
													rotate.start();
													final Handler handler = new Handler() {
														public void handleMessage(Message msg1) {
															loading.setVisibility(View.INVISIBLE);
															loading.clearAnimation();
															if (regMap.containsKey("aucode")) {
																SharedPreferences myPrefs = getSharedPreferences("p", MODE_PRIVATE);
																
																SharedPreferences.Editor prefsEditor = myPrefs.edit();
																prefsEditor.putString(
																		"user_email",
																		userEmail.getText().toString().trim());
																prefsEditor.putString(
																		"aucode",
																		regMap.get("aucode"));
																prefsEditor.putString(
																		"user_id",
																		regMap.get("user_id"));
																prefsEditor.putString(
																		"user_date",
																		regMap.get("user_date"));
																prefsEditor.putString(
																		"user_name",
																		userName.getText().toString().trim());
																prefsEditor.putString(
																		"user_user",
																		userUser.getText().toString().trim());
																prefsEditor.commit();

																showToast("ثبت نام با موفقیت انجام شد.به دنیای پیامک خوش آمدید",
																		Toast.LENGTH_LONG);

																Register.this.finish();
																Register.this.onDestroy();

																Intent intent = new Intent(Register.this, main.class);
																intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																startActivity(intent);
															}
														}
													};
													Thread checkUpdate = new Thread() {
														public void run() {
															regMap = serverConnection.userRegister(
																					userName.getText().toString()
																							.trim(),
																					userUser.getText().toString()
																							.trim(),
																					userPass1.getText().toString()
																							.trim(),
																					userEmail.getText().toString()
																							.trim());
															handler.sendEmptyMessage(0);
														}
													};
													checkUpdate.start();
												} else {
													showToast(
															"رمز عبور وارد شده قابل قبول نیست",
															Toast.LENGTH_SHORT);
												}
											} else {
												showToast(
														"نام کاربری وارد شده قابل قبول نیست",
														Toast.LENGTH_SHORT);
											}
										} else {
											showToast(
													"ایمیل وارد شده صحیح نیست",
													Toast.LENGTH_SHORT);
										}
									} else {
										showToast(
												"تکرار رمز ورود اشتباه است",
												Toast.LENGTH_SHORT);
									}
								} else {
									showToast(
											"طول نام مستعار  نباید بیشتر از 20 باشد",
											Toast.LENGTH_SHORT);
								}
							} else {
								showToast(
										"طول هر قسمت نباید کمتر از 4 باشد",
										Toast.LENGTH_SHORT);
							}
						} else {
							showToast(
									"مقادیر ورودی نباید بیشتر از 20 حرف باشند",
									Toast.LENGTH_SHORT);
						}
					} else {
						showToast("لطفا جاهای خالی را پر کنید",
								Toast.LENGTH_SHORT);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}// oncreate

	// 4-20 characters, no whitespace, latin letters, digits and a few symbols
	protected boolean isEnglish(String text) {
		return text
				.matches("(?=^.{4,20}$)(?!.*\\s)[0-9a-zA-Z!@#$%*()_+^&\\[\\]]*$");
	}

	// 4-20 characters of lowercase latin letters, digits, '_' or '-'
	protected boolean isUserUser(String text) {
		return text.matches("^[a-z0-9_-]{4,20}$");
	}

	protected void showMsgBox(String msg) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Register.this);

		dlgAlert.setMessage(msg);
		dlgAlert.setTitle("پیامک");
		dlgAlert.setPositiveButton("تایید", null);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		super.onResume();
	}


	private void showToast(final String msg, final int len) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), msg, len).show();
			}
		});
	}

	private static boolean validateEmail(String email) {
		if (email == null || email.length() == 0 || email.indexOf("@") == -1 || email.indexOf(" ") != -1)
			return false;
		else {
			int emailLenght = email.length();
			int atPosition = email.indexOf("@");
			String beforeAt = email.substring(0, atPosition);
			String afterAt = email.substring(atPosition + 1, emailLenght);

			if ((beforeAt.length() == 0) || (afterAt.length() == 0)
					|| email.charAt(atPosition - 1) == '.'
					|| email.charAt(atPosition + 1) == '.')
				return false;
			if (afterAt.indexOf(".") == -1)
				return false;

			char ch;
			char dotCh = '\u0000';

			for (int i = 0; i < afterAt.length(); i++) {
				ch = afterAt.charAt(i);
				if (ch == '.' && ch == dotCh)
					return false;
				dotCh = ch;
			}

			if (afterAt.indexOf("@") != -1)
				return false;

			int ind = 0;
			while (true) {
				int newInd = afterAt.indexOf(".", ind + 1);
				if (newInd == ind || newInd == -1)
					break;
				ind = newInd;
			}

			String prefix = afterAt.substring(ind + 1);
			if (prefix.length() <= 1 || prefix.length() >= 6)
				return false;
			dotCh = '\u0000';

			for (int i = 0; i < beforeAt.length(); i++) {
				ch = beforeAt.charAt(i);
				if (!((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
						&& ch != '.' && ch != '-' && ch != '_')
					return false;
				if (ch == '.' && ch == dotCh)
					return false;
				dotCh = ch;
			}
			return true;
		}
	}

	private void showRulesMsg() {
		final String r1 = "این نرم افزار محیطی کاملا عمومی دارد و ارسال پیامک های خصوصی در آن غیر مجاز است ";
		final String r2 = "ارسال پیامک هایی که در آنها هر گونه بی احترامی به اشخاص,احزاب,ارگان یا نهاد دولتی,قومیت ها(لر-ترک-عرب و...)صورت بگیرد و موارد مشابه غیر مجاز است";
		final String r3 = "ارسال هرگونه پیامک غیر اخلاقی و نا متعارف حتی به صورت طنز غیر مجاز است";
		final String r4 = "ارسال هرگونه پیامک تبلیغاتی,دوستیابی,نظردهی,درد دل,ابراز محبت و... غیر مجاز است";
		final String r5 = "ارسال نام,شماره تلفن,آی دی,ایمیل,وب سایت و...  در پیامک ها غیر مجاز است";
		final String r6 = "ارسال هر گونه پیامک بی محتوا,بی معنی,تکراری و بی ارتباط با بخش مربوطه غیر مجاز است";
		final String rulesText = "-" + r1 + "\n" + "-" + r2 + "\n" + "-" + r3
				+ "\n" + "-" + r4 + "\n" + "-" + r5 + "\n" + "-" + r6;

		AlertDialog.Builder alert = new AlertDialog.Builder(Register.this).setCancelable(false);
		alert.setTitle("قوانین استفاده از پیامک");
		alert.setMessage(rulesText);
		alert.setPositiveButton("می پذیرم",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		alert.setNegativeButton("انصراف",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Register.this.finish();
						Register.this.onDestroy();
					}
				});
		alert.show();

	}
}
