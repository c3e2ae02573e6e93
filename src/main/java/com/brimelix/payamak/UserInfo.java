/*
 * Shows one user's profile, fetched over the network through conn, in either a plain layout or an
 * admin layout; splash.user_type 4 or 5 selects the admin one. onCreate inflates the layout and
 * reads the "u_id" and "sms_id" extras. On each onResume, when online, a worker thread fills
 * dataMap, and a Handler made on the UI thread then fills the views, swaps the progress bar for
 * the scroll view, replaces userId with the returned id and loads the picture. Every later action
 * repeats one pattern: a dialog gathers input, a worker thread calls conn, and a Handler posts
 * back to hide the loading indicator. The shared fields dataMap, userId, cats and lockList are
 * always written on the worker thread before sendEmptyMessage, so each handler sees the new value.
 */
package com.brimelix.payamak;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

public class UserInfo extends SherlockActivity {
	/**
	 * Holds the last item given to onOptionsItemSelected; it is only read inside that same call.
	 */
	MenuItem actionMenuItem;
	/**
	 * Created in onCreate and used by every fetch and every admin action; onResume calls isOnline
	 * on it, so onCreate must have run first.
	 */
	conn connection;
	fn helper;
	TextView msg_count;
	ScrollView contentScroll;
	/**
	 * The current user's fields, keyed by the names the server returns. A worker thread writes it
	 * and the UI handlers read it. It stays null until the first successful fetch, so changeName,
	 * removeImg and userLock depend on a load having finished.
	 */
	HashMap<String, String> dataMap;
	HashMap<String, String> addFriendList = new HashMap<String, String>();
	protected Bitmap Userimg;
	private String type;
	/**
	 * Starts as the "u_id" extra. The value "0" means the screen was opened for a message, so the
	 * lookup goes through smsId instead. After each load the handler overwrites it with the
	 * server's user_id, so later calls always get a real id.
	 */
	String userId = "";
	String smsId = "";
	/**
	 * Empty until the data handler copies "user_name" from dataMap. The add-friend and
	 * send-message actions read it at click time.
	 */
	String userName = "";
	SharedPreferences myPrefs;

	/**
	 * Message categories returned by getUserSentSmsCats. showUserSms rewrites it each time it
	 * runs.
	 */
	protected ArrayList<HashMap<String, String>> cats;
	/**
	 * Lock history returned by getChatUserLocks. The unlock dialog reads entries from it by
	 * position.
	 */
	protected ArrayList<HashMap<String, String>> lockList;
	protected ArrayList<HashMap<String, String>> blockUsersList = new ArrayList<HashMap<String, String>>();

	ImageView img;
	public ImageLoader imageLoader;
	/**
	 * Visible while a fetch runs. The data handlers hide it and show contentScroll.
	 */
	ProgressBar progressBar;

	/**
	 * The items carry numeric shortcuts instead of ids, because onOptionsItemSelected tells them
	 * apart with getNumericShortcut.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add("بازگشت").setNumericShortcut('1')
				.setIcon(R.drawable.msgs)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("افزودن دوست").setNumericShortcut('2')
				.setIcon(R.drawable.add_friend)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		actionMenuItem = item;
		// The action-bar up arrow closes the screen in the same way as shortcut '1'.
		if (item.getItemId() == android.R.id.home) {
			onDestroy();
			finish();
		}
		switch (actionMenuItem.getNumericShortcut()) {
		case '1':
			onDestroy();
			finish();
			break;
		case '2':
            // This uses the fields the data handler sets. Before a load finishes, userName is ""
            // and userId is still the raw extra.
            helper.AddFriend(userName, userId);
		}
		return super.onOptionsItemSelected(actionMenuItem);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before anything is inflated, so the layout resolves against it. Here
		// setContentView also runs before super.onCreate.
		this.setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		myPrefs = getSharedPreferences("p", Context.MODE_PRIVATE);

		View content;
        LayoutInflater li = LayoutInflater.from(this);
        // onResume runs the same test, so the layout and the method that fills it always match.
        // Only the admin layout holds the extra views that showUserAdminData looks up.
        if (splash.user_type==4 || splash.user_type==5){
            content = li.inflate(R.layout.user_info_admin, null);
        }else{
            content = li.inflate(R.layout.user_info, null);
        }
		// The background comes from the "back_color" preference and falls back to "#292929" when
		// it is unset.
		content.setBackgroundColor(Color.parseColor(myPrefs.getString(
				"back_color", "#292929")));
		setContentView(content);
		super.onCreate(savedInstanceState);
		try {
			connection = new conn(UserInfo.this);
			helper = new fn(UserInfo.this);
			img = (ImageView) findViewById(R.id.user_info_img);
			imageLoader = ImageLoader.getInstance();
			// The loader is initialised with a config from fn each time the activity is created.
			imageLoader.init(fn.getConfig(getApplicationContext()));
			Bundle extras = getIntent().getExtras();
			// With no extras, userId stays "". Since "" is not "0", the fetch then calls
			// getUserInfo("", 1).
			if (extras != null) {
				userId = extras.getString("u_id");
				smsId = extras.getString("sms_id");
			}
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("اطلاعات کاربر");
			contentScroll = (ScrollView) findViewById(R.id.user_info_scr);
			progressBar = (ProgressBar) findViewById(R.id.pb);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Makes the picture open UserImgShow with this uid and type "1". It also starts an async load
	 * of the URL from connection.getImg(uid, 1, 1). The data handlers call it only after userId
	 * has been replaced, so clicks always carry the server id.
	 */
	private void showImg(final String uid) {
		try {
			img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(getApplicationContext(),
							UserImgShow.class);
					i.putExtra("user_id", uid);
					i.putExtra("type", "1");
					startActivity(i);

				}
			});
			try {
				imageLoader.loadImage(connection.getImg(uid, 1, 1),
						fn.options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// A failed load can finish with a null bitmap. In that case the
								// ImageView keeps whatever it showed before.
								if (loadedImage != null) {
									try {
										img.setImageBitmap(loadedImage);
									} catch (IllegalStateException e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A worker thread fetches the profile into dataMap, then signals the handler, which fills the
	 * plain layout. The handler is declared first so the thread can capture it.
	 */
	private void showUserData() {
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					TextView smsCount = (TextView) findViewById(R.id.pay_txt_money);
					TextView userScore = (TextView) findViewById(R.id.profile_user_score);
					Button btnShowUserSms = (Button) findViewById(R.id.pay_btn_add_money);
					// These locals hide the userName and userId fields. That is why writes to the
					// fields below go through UserInfo.this.
					TextView userName = (TextView) findViewById(R.id.profile_user_name);
					TextView userId = (TextView) findViewById(R.id.pay_txt_lastbuy);
					TextView userUser = (TextView) findViewById(R.id.user_info_txt_user_user);
					TextView userDate = (TextView) findViewById(R.id.profile_user_date);
					TextView userType = (TextView) findViewById(R.id.user_info_txt_user_type);
					TextView donate = (TextView) findViewById(R.id.profile_txt_donate);
					TextView isOnline = (TextView) findViewById(R.id.user_info_is_online);
					Button btnSendMsg = (Button) findViewById(R.id.user_info_send_msg);

					btnSendMsg.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The fields are read when the button is clicked, so the click picks
							// up the values set further down in this handler.
							helper.sendMsg(UserInfo.this.userName, UserInfo.this.userId);
						}
					});
					btnShowUserSms.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							showUserSms();
						}
					});

					smsCount.setText(dataMap.get("count"));
					userScore.setText(dataMap.get("score"));
					donate.setText(dataMap.get("donate"));
					userUser.setText(dataMap.get("user_user"));

					// The id is shown with a "P" prefix; for example, user_id "123" is shown as
					// "P123".
					userId.setText("P" + dataMap.get("user_id"));

					userName.setText(dataMap.get("user_name"));

					userDate.setText(dataMap.get("user_date"));
					UserInfo.this.userName = dataMap.get("user_name");
					// For type "1", user_type_name is shown only when it is longer than two
					// characters; otherwise a fixed label is shown. For example, "ab" falls back
					// to the label. Every other type shows user_type_name as it is.
					if (dataMap.get("user_type").equals("1")) {
						if (dataMap.get("user_type_name").length() > 2) {
							userType.setText(dataMap.get("user_type_name"));

						} else {
							userType.setText("عادی");
						}
					} else {
						userType.setText(dataMap.get("user_type_name"));
					}
					// The label and colour change only for "1" and "0". Any other value leaves the
					// view as the layout set it.
					if (dataMap.get("user_online").equals("1")) {
						isOnline.setText("آنلاین");
						isOnline.setTextColor(Color.parseColor("#009600"));
					} else if (dataMap.get("user_online").equals("0")) {
						isOnline.setText("آفلاین");
						isOnline.setTextColor(Color.RED);
					}
					progressBar.setVisibility(View.GONE);
					contentScroll.setVisibility(View.VISIBLE);
					// opened by a message id the extra is "0": the actions take the shown user's id
					UserInfo.this.userId = dataMap.get("user_id");
					showImg(dataMap.get("user_id"));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		};

		Thread checkUpdate = new Thread() {
			public void run() {

				// A stored "aucode" of length greater than zero is the condition for fetching at
				// all.
				String aucode = myPrefs.getString("aucode", "");
				if (aucode.length() > 0) {
					// Mode 1 looks the user up by user id. Mode 2 is used when the extra was "0"
					// and looks the user up by smsId.
					if (!userId.equals("0")) {
						dataMap = connection.getUserInfo(userId, 1);
					} else {
						dataMap = connection.getUserInfo(smsId, 2);
					}
				} else {

					runOnUiThread(new Runnable() {
						public void run() {
							helper.showToast("شما هنوز وارد نشده اید", Toast.LENGTH_SHORT);
						}
					});

				}
				// The signal is sent on both paths, so the handler always runs, even when nothing
				// was fetched.
				handler.sendEmptyMessage(0);
			}

		};

		checkUpdate.start();

	}

	/**
	 * Asks for a lock reason and sends it, trimmed, with dataMap's user_id. The reason must be at
	 * least two characters after trimming; a single character only brings a toast.
	 */
	private void userLock() {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
				.setTitle("قفل کردن کاربر")
				.setMessage("علت قفل را بنویسید")
				.setView(input)
				.setPositiveButton("تایید",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (input.getText().toString().trim().length() > 1) {
									@SuppressLint("HandlerLeak")
									final Handler handler = new Handler() {
										@Override
										public void handleMessage(Message msg) {
											helper.cancelLoading();
										}

									};

									Thread checkUpdate = new Thread() {
										public void run() {

											// This reads dataMap's user_id rather than the userId
											// field; after a load the two hold the same value.
											connection
													.sendUserFullLock(
															input.getText()
																	.toString()
																	.trim(),
															dataMap.get("user_id"));
											handler.sendEmptyMessage(0);
										}

									};
									// When offline, the tap does nothing and shows no message.
									// showLoading comes after start, but the handler's message is
									// handled on the UI thread only after this onClick returns, so
									// the indicator is always shown before it is cancelled.
									if (connection.isOnline()) {
										checkUpdate.start();
										helper.showLoading("");
									}

								} else {

									helper.showToast(
											"طول عبارت وارد شده کوتاه است",
											Toast.LENGTH_LONG);

								}

							}
						})
				.setNegativeButton("انصراف",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	/**
	 * After confirmation, sends an image removal for dataMap's user_id with the fixed second
	 * argument "2", showing the loading indicator while it runs.
	 */
	private void removeImg() {
		new AlertDialog.Builder(this)
				.setTitle("حذف نمایه")
				.setMessage("آیا میخواهید نمایه این کاربر را حذف کنید؟")
				.setPositiveButton("بله",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								@SuppressLint("HandlerLeak")
								final Handler handler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										helper.cancelLoading();
									}

								};

								Thread checkUpdate = new Thread() {
									public void run() {

										connection.sendUserImgRemove(
												dataMap.get("user_id"), "2");
										handler.sendEmptyMessage(0);
									}

								};
                                // As in userLock, nothing is sent and nothing is shown while
                                // offline.
                                if (connection.isOnline()) {
                                    checkUpdate.start();
                                    helper.showLoading("");
                                }
							}
						}).setNegativeButton("خیر", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

					}
				}).show();
	}

	/**
	 * Loads the lock history for userId and lists one entry per lock. Tapping an entry offers to
	 * lift that lock through sendUserChatUnLock with the entry's lock_id. Loading starts before
	 * the online check, so the offline branch below has to cancel it.
	 */
	private void showUserLocks() {
		helper.showLoading("");
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				helper.cancelLoading();
				// An empty list means no locks and brings a toast. A non-empty list whose first
				// entry has no "lock_id" shows nothing at all.
				if (!lockList.isEmpty()) {
					if (lockList.get(0).containsKey("lock_id")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								UserInfo.this);
						String[] Items = new String[lockList.size()];
						for (int i = 0; i < lockList.size(); i++) {
							String str = "";
							// Each row combines lock_date, lock_len followed by a days word,
							// lock_reason and a status line. The status reads as locked only when
							// "locked" is "1".
							str += "از تاریخ : "
									+ lockList.get(i).get("lock_date")
									+ "\n" + "به مدت " + lockList.get(i).get("lock_len") + " روز";

							str += "\n\n" + lockList.get(i).get("lock_reason")
									+ "\n\n";

							if (lockList.get(i).get("locked").equals("1")) {
								str += "وضعیت  : قفل";
							} else {
								str += "وضعیت : آزاد";
							}

							str += "\n";
							Items[i] = str;
						}
						builder.setTitle("دلایل قفل کاربر");
						builder.setItems(Items,
								new DialogInterface.OnClickListener() {
									// item is final so that the worker thread inside can pick the
									// matching entry, lockList.get(item).
									public void onClick(DialogInterface dialog,
											final int item) {

										try {

											new AlertDialog.Builder(
													UserInfo.this)
													.setCancelable(false)
													.setTitle("آزاد کردن کاربر")
													.setCancelable(false)
													.setMessage(
															"آیا می خواهید دسترسی این کاربر را آزاد کنید؟")
													.setPositiveButton(
															"بله",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {

																	@SuppressLint("HandlerLeak")
																	final Handler handler = new Handler() {
																		@Override
																		public void handleMessage(
																				Message msg) {
																			helper.cancelLoading();
																		}

																	};

																	Thread checkUpdate = new Thread() {
																		public void run() {

																			// lockList is read when the thread runs, so the
																			// entry is taken from whatever list the field holds
																			// at that moment.
																			connection.sendUserChatUnLock(lockList
																					.get(item)
																					.get("lock_id"));
																			handler.sendEmptyMessage(0);
																		}

																	};
                                                                    if (connection.isOnline()){
                                                                        helper.showLoading("");
                                                                        checkUpdate.start();
                                                                    }
																}
															})
													.setNegativeButton(
															"خیر",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {

																}
															}).show();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});

						// The dialog is built explicitly so its ListView can be reached to set the
						// divider. An outside touch does not close it, but the back key still
						// cancels it, and the cancel listener does nothing.
						try {
							AlertDialog b = builder.create();
							ListView lnr = b.getListView();

							lnr.setDivider(getResources().getDrawable(
									R.drawable.list_divider_default));
							b.setCanceledOnTouchOutside(false);
							b.setOnCancelListener(new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
								}

							});
							b.show();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				} else {

					helper.showToast("کاربر سابقه قفل شدن ندارد", Toast.LENGTH_SHORT);
				}
			}

		};

		Thread checkUpdate = new Thread() {
			public void run() {

				// userId is the server id here, because this button only exists once the admin
				// handler has filled the view.
				lockList = connection.getChatUserLocks(userId);
				handler.sendEmptyMessage(0);

			}

		};
		// Offline, no thread starts and the indicator shown at the top is hidden again.
		if (connection.isOnline()) {
			checkUpdate.start();
		} else {
			helper.cancelLoading();
		}
	}

    /**
     * Does the same as showUserData for the admin layout. It also shows the account fields,
     * password, email, IMEI, device model, version and lock count, and wires the admin buttons.
     * Every one of those buttons reads the dataMap or userId set by this handler.
     */
    private void showUserAdminData() {
        @SuppressLint("HandlerLeak")
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    TextView smsCount = (TextView) findViewById(R.id.pay_txt_money);
                    TextView userScore = (TextView) findViewById(R.id.profile_user_score);
                    Button btnShowUserSms = (Button) findViewById(R.id.pay_btn_add_money);
                    Button btnShowLocks = (Button) findViewById(R.id.user_info_btn_show_chat_locks);
                    Button btnChangeType = (Button) findViewById(R.id.user_info_btn_change_type);
                    TextView userName = (TextView) findViewById(R.id.profile_user_name);
                    TextView userId = (TextView) findViewById(R.id.pay_txt_lastbuy);
                    TextView userUser = (TextView) findViewById(R.id.user_info_txt_user_user);
                    TextView userDate = (TextView) findViewById(R.id.profile_user_date);
                    TextView userType = (TextView) findViewById(R.id.user_info_txt_user_type);
                    TextView donate = (TextView) findViewById(R.id.profile_txt_donate);
                    TextView account = (TextView) findViewById(R.id.user_info_txt_user_account);
                    TextView isOnline = (TextView) findViewById(R.id.user_info_is_online);
                    TextView userPass = (TextView) findViewById(R.id.user_info_txt_pass);
                    TextView userEmail = (TextView) findViewById(R.id.user_info_txt_email);
                    TextView userImei = (TextView) findViewById(R.id.user_info_txt_imei);
                    TextView userDeviceModel = (TextView) findViewById(R.id.user_info_txt_device_model);
                    TextView userVersion = (TextView) findViewById(R.id.user_info_txt_version);
                    TextView lockCount = (TextView) findViewById(R.id.user_info_lock_count);
                    Button btnUserLock = (Button) findViewById(R.id.user_info_user_lock);
                    Button btnRemoveImg = (Button) findViewById(R.id.user_info_admin_btn_remove_img);
                    Button btnChangeName = (Button) findViewById(R.id.user_info_admin_btn_change_name);

                    btnChangeName.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            changeName();
                        }
                    });

                    btnRemoveImg.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            removeImg();
                        }
                    });

                    btnChangeType.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showChangeType();
                        }
                    });

                    btnShowLocks.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showUserLocks();
                        }
                    });

                    btnUserLock.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            userLock();
                        }
                    });

                    Button btnSendMsg = (Button) findViewById(R.id.user_info_send_msg);
                    btnSendMsg.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            helper.sendMsg(UserInfo.this.userName, UserInfo.this.userId);
                        }
                    });
                    btnShowUserSms.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showUserSms();
                        }
                    });

                    smsCount.setText(dataMap.get("count"));
                    userScore.setText(dataMap.get("score"));
                    donate.setText(dataMap.get("donate"));
                    account.setText(dataMap.get("account"));

                    userUser.setText(dataMap.get("user_user"));

                    userId.setText("P" + dataMap.get("user_id"));

                    userName.setText(dataMap.get("user_name"));

                    userDate.setText(dataMap.get("user_date"));

                    userPass.setText(dataMap.get("user_pass"));

                    userEmail.setText(dataMap.get("user_email"));

                    userImei.setText(dataMap.get("user_imei"));

                    userDeviceModel.setText(dataMap.get("user_model"));

                    userVersion.setText(dataMap.get("version"));

                    // A lock_count of "0" shows a fixed word. Any other value is shown followed by
                    // a unit word; for example, "3" is shown as the number 3 plus that word.
                    if (!dataMap.get("lock_count").equals("0")) {
                        lockCount.setText(dataMap.get("lock_count") + " "
                                + "بار");
                    } else {
                        lockCount.setText("ندارد");
                    }

                    UserInfo.this.userName = dataMap.get("user_name");
                    if (dataMap.get("user_type").equals("1")) {
                        if (dataMap.get("user_type_name").length() > 2) {
                            userType.setText(dataMap.get("user_type_name"));

                        } else {
                            userType.setText("عادی");
                        }
                    } else {
                        userType.setText(dataMap.get("user_type_name"));
                    }
                    if (dataMap.get("user_online").equals("1")) {
                        isOnline.setText("آنلاین");
                        isOnline.setTextColor(Color.parseColor("#009600"));
                    } else if (dataMap.get("user_online").equals("0")) {
                        isOnline.setText("آفلاین");

                        isOnline.setTextColor(Color.RED);
                    }
                    progressBar.setVisibility(View.GONE);
                    contentScroll.setVisibility(View.VISIBLE);
                    // opened by a message id the extra is "0": the actions take the shown user's id
                    UserInfo.this.userId = dataMap.get("user_id");
                    showImg(dataMap.get("user_id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        };

        Thread checkUpdate = new Thread() {
            public void run() {

                String aucode = myPrefs.getString("aucode", "");
                if (aucode.length() > 0) {
                    if (!userId.equals("0")) {
                        // The same id-or-message choice as in showUserData, but through
                        // getUserInfoAdmin.
                        dataMap = connection.getUserInfoAdmin(userId, 1);
                    } else {
                        dataMap = connection.getUserInfoAdmin(smsId, 2);
                    }
                } else {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            helper.showToast("شما هنوز وارد نشده اید", Toast.LENGTH_SHORT);
                        }
                    });

                }
                handler.sendEmptyMessage(0);
            }

        };

        checkUpdate.start();

    }

	/**
	 * This runs on every resume, so coming back from another screen fetches again. By then userId
	 * already holds the server id, so a screen opened from a message refetches by user id in mode
	 * 1.
	 */
	@Override
	protected void onResume() {
		try {
			overridePendingTransition(R.anim.fadeout, R.anim.fadein);
			if (connection.isOnline()) {
				contentScroll.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
                // This is the same user_type test as in onCreate, so the filler matches the
                // inflated layout.
                if (splash.user_type==4 || splash.user_type==5){
                    showUserAdminData();
                }else {
				    showUserData();
                }
			} else {
				// Offline, both the progress bar and the content are hidden, which leaves only the
				// background.
				contentScroll.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();

	}

	/**
	 * Maps list positions to type codes: positions 0, 1 and 2 send 1, 2 and 3, and position 3
	 * sends 6. With four items, the two branches cover every choice.
	 */
	private void showChangeType() {
		try {

			CharSequence[] Items = { "عادی", "ناظر گفتگوی آنلاین",
					"ناظر پیامک ها", "ناظر نمایه ها" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("تغییر نوع کاربری");
			builder.setItems(Items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item <= 2) {
						changeUserType(item + 1);
					} else if (item == 3) {
						changeUserType(6);
					}

				}
			});
			builder.setNegativeButton("انصراف",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * type == 3 unboxes the Integer, so the comparison is by value. Type 3 first asks for
	 * comma-separated section numbers, which are sent as the cats argument; every other type sends
	 * "".
	 */
	protected void changeUserType(final Integer type) {

		if (type == 3) {
			final EditText input = new EditText(this);

			new AlertDialog.Builder(this)
					.setTitle("انتخاب بخش")
					.setMessage(
							"شماره بخش های مورد نظر را با  , از هم جداکنید ")
					.setView(input)
					.setPositiveButton("تایید",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Any non-empty trimmed text is accepted; its format is not
									// checked before sending.
									if (input.getText().toString().trim()
											.length() > 0) {
										sendUserType(
												type,
												input.getText().toString()
														.trim());
									} else {
										helper.showToast(
												"طول عبارت وارد شده کوتاه است",
												Toast.LENGTH_SHORT);
									}

								}
							})
					.setNegativeButton("انصراف",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
		} else {
			sendUserType(type, "");
		}
	}

	/**
	 * The input starts with the current name. Only a trimmed name longer than five characters is
	 * sent. Shorter text gets the no-change toast if it equals the current name, and the too-short
	 * toast otherwise. For example, leaving "Ali" unchanged gives the no-change toast, while a
	 * six-letter name is sent even if it is unchanged.
	 */
	protected void changeName() {

		final EditText input = new EditText(this);
		input.setText(dataMap.get("user_name"));
		new AlertDialog.Builder(this)
				.setTitle("تغییر نام کاربر")
				.setMessage("نام مستعار جدید را وارد کنید")
				.setView(input)
				.setPositiveButton("تایید",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								if (input.getText().toString().trim().length() > 5) {

									sendChangeUserName(input.getText()
											.toString().trim());

								} else {

									if (input
											.getText()
											.toString()
											.trim()
											.equals(dataMap.get("user_name"))) {
										helper.showToast("تغییری انجام نشد",
														Toast.LENGTH_SHORT);
									} else {

										helper.showToast("طول عبارت وارد شده کوتاه است",
														Toast.LENGTH_SHORT);
									}

								}

							}
						})
				.setNegativeButton("انصراف",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * The cats parameter hides the cats field. The request uses the userId field, which holds the
	 * server id once a load has finished.
	 */
	protected void sendUserType(final Integer type, final String cats) {
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				helper.cancelLoading();
			}

		};

		Thread checkUpdate = new Thread() {
			public void run() {
				connection.sendUserChangeType(userId, type, cats);
				handler.sendEmptyMessage(0);
			}

		};
		// The indicator and the thread start only when online; otherwise the change is silently
		// dropped.
		if (connection.isOnline()) {
			helper.showLoading("");
			checkUpdate.start();
		}
	}

	/**
	 * Sends the new name for dataMap's user_id and shows the loading indicator until the worker
	 * thread signals.
	 */
	protected void sendChangeUserName(final String name) {

		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				helper.cancelLoading();
			}

		};

		Thread checkUpdate = new Thread() {
			public void run() {
				connection.sendUserChangeName(dataMap.get("user_id"), name);
				handler.sendEmptyMessage(0);
			}

		};
        if (connection.isOnline()) {
            helper.showLoading("");
            checkUpdate.start();
        }
	}

	/**
	 * Fetches the categories of userId's messages and lists them as "name (count)". Choosing one
	 * opens smsList with c_id and user_id, both parsed with Integer.valueOf, so both values must
	 * be numeric strings.
	 */
	private void showUserSms() {
		try {

			@SuppressLint("HandlerLeak")
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					helper.cancelLoading();
					// An empty list brings a toast. A list whose first entry has no "cat_id" shows
					// nothing.
					if (!cats.isEmpty()) {
						if (cats.get(0).containsKey("cat_id")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									UserInfo.this);
							String[] Items = new String[cats.size()];

							for (int i = 0; i < cats.size(); i++) {
								Items[i] = cats.get(i).get("cat_name") + " ("
										+ cats.get(i).get("cat_count") + ")";

							}
							builder.setTitle("انتخاب موضوع");
							builder.setItems(Items,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int item) {
											Intent i = new Intent(
													getApplicationContext(),
													smsList.class);
											i.putExtra("c_id",
													Integer.valueOf(cats.get(
															item).get("cat_id")));
                                            // userId is the server id by this point, because the
                                            // button is wired only in the data handlers.
                                            i.putExtra("user_id",
                                                    Integer.valueOf(userId));
											startActivity(i);
										}
									});

							AlertDialog b = builder.create();
							b.show();

						}
					} else {

						helper.showToast("کاربر مورد نظر پیامک تایید شده ای ندارد",
								Toast.LENGTH_SHORT);
					}
				}

			};

			Thread checkUpdate = new Thread() {
				public void run() {
					cats = connection.getUserSentSmsCats(userId);
					handler.sendEmptyMessage(0);
				}

			};
            // Offline, neither the loading indicator nor the fetch starts.
            if (connection.isOnline()) {
                helper.showLoading("");
                checkUpdate.start();
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
