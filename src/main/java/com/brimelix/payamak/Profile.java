/*
 * Builds the signed-in user's profile screen. onCreate fills the static fields from the "p" shared
 * preferences and wires the action bar, and onResume then either re-fetches the profile (when
 * connection reports online) or shows only the unread badge. Each network feature follows the same
 * pattern: a worker thread stores its result in a field (dataMap, blockUsersList, cats) and posts
 * an empty message, and a Handler created on the main thread reads that field and updates the
 * views. The views, connection, helper and imageLoader assigned in onCreate are the ones the later
 * callbacks rely on. Home, the shortcut '1' menu item, back and log-out all finish this activity
 * and start main or login with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.brimelix.payamak;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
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

public class Profile extends SherlockActivity {

	private TextView add_friend_count;
	private TextView request_count;
	protected Bitmap Userimg;
	/**
	 * The worker in showBlockUsers replaces this list; the adapter is built on it, so a tapped
	 * row's position is also its index here.
	 */
	protected ArrayList<HashMap<String, String>> blockUsersList=new ArrayList<HashMap<String, String>>();
	private MenuItem menuitem;

	public ImageLoader imageLoader;

	ImageView img;
	TextView blockCount;
	/**
	 * Read from the user_id preference in onCreate, with "0" as the default. It feeds the image
	 * URL, UserImgManage and the sent-SMS lookup, and showUserSms parses it with Integer.valueOf.
	 */
	String userId="";
	String userName="";
	
	
	SharedPreferences myPrefs;

	conn connection;

	/**
	 * The worker in showUserData writes this and its Handler reads it. It stays null until the
	 * first fetch, and an empty aucode skips the assignment, so it keeps whatever it held before.
	 */
	HashMap<String, String> dataMap;

	LinearLayout lnr_type;
	
	fn helper;
	
	ProgressBar progressBar;
	
	LinearLayout onlineInfoLayout;
	
	/**
	 * Rows from getUserSentSmsCats; the Handler in showUserSms reads the keys cat_id, cat_name and
	 * cat_count from each row.
	 */
	protected ArrayList<HashMap<String, String>> cats;

	MenuItem actionMenuItem;
	
	TextView msg_count;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	        // This is the only item added and it gets no explicit id, so onOptionsItemSelected
	        // recognises it by its numeric shortcut '1'.
	        menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.msgs).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        actionMenuItem = item;
	        // The up arrow enabled in onCreate arrives with android.R.id.home. CLEAR_TOP brings an
	        // existing main instance forward and closes the activities above it.
	        if (item.getItemId() == android.R.id.home) {
				finish();
				onDestroy();
				Intent i = new Intent(getApplicationContext(), main.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
	        }
	        // Items are matched by their shortcut character rather than by id; any other shortcut
	        // falls to the default branch and reaches super.
	        switch (actionMenuItem.getNumericShortcut()) {
            case '1':
    			finish();
    			onDestroy();
    			Intent i = new Intent(getApplicationContext(), main.class);
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(i);
                break;
            default:
                break;
	        }
	        return super.onOptionsItemSelected(actionMenuItem);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before anything is inflated so that the Sherlock theme applies to the
		// inflated layouts.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		myPrefs = this.getSharedPreferences("p",MODE_PRIVATE);
		
		LayoutInflater li = LayoutInflater.from(this);
		     
		View content = li.inflate(R.layout.user_profile, null);
		// The background comes from the back_color preference, falling back to #292929;
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
	    setContentView(content);
	    
		super.onCreate(savedInstanceState);
		
		connection =new conn(this);
		
		helper=new fn(this);
		
		try {
			// customView becomes the action bar's custom view. Its two buttons lead to Inbox and
			// Friends and hold the msg_count and request_count badges that showUserData fills in
			// later.
			final View customView = li.inflate(R.layout.custom_menu2, null);

			RelativeLayout btn_msgs = (RelativeLayout) customView.findViewById(R.id.custom_btn_1);
			btn_msgs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), Inbox.class);
					// SINGLE_TOP reuses Inbox instead of stacking a second copy when it is already
					// at the top.
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			});
			msg_count = (TextView) btn_msgs.findViewById(R.id.custom_menu_count1);
			
			try {
				img = (ImageView) findViewById(R.id.user_profile_img);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getApplicationContext(), UserImgManage.class);
						i.putExtra("user_id",userId);
						i.putExtra("type", 1);
						startActivity(i);
					}
				});
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			RelativeLayout btn_friends = (RelativeLayout) customView.findViewById(R.id.custom_btn_2);
			 ImageView img1 = (ImageView) btn_friends.findViewById(R.id.custom_menu_img2);
			 img1.setImageResource(R.drawable.users);
			btn_friends.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Friends opens only while connection reports online; otherwise a toast is
					// shown.
					if (connection.isOnline()) {
						Intent i = new Intent(Profile.this,Friends.class);
						startActivity(i);
					} else {
						helper.showToast("برای مشاهده دوستان باید به اینترنت متصل شوید",
								Toast.LENGTH_SHORT);
					}
				}
			});
			request_count = (TextView) btn_friends.findViewById(R.id.custom_menu_count2);
			
			ActionBar actionBar = getSupportActionBar();
			actionBar.setCustomView(customView,
					new ActionBar.LayoutParams(Gravity.RIGHT));
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("اطلاعات کاربری");
	  
			
			try {
				userId=myPrefs.getString("user_id", "0");
				userName=myPrefs.getString("user_name", "");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// The local variables userName and userId declared here shadow the fields of the same
			// names for the rest of this block, so the fields keep the preference values read just
			// above.
			TextView userName = (TextView) findViewById(R.id.profile_user_name);
			userName.setText(myPrefs.getString("user_name", ""));
			TextView userEmail = (TextView) findViewById(R.id.profile_user_email);
			userEmail.setText(myPrefs.getString("user_email", ""));
			TextView userUser = (TextView) findViewById(R.id.profile_user_user);
			userUser.setText(myPrefs.getString("user_user", ""));
			TextView userId = (TextView) findViewById(R.id.pay_txt_lastbuy);
			// The id row shows the stored id with a P prefix; for example, id 57 displays as P57.
			userId.setText("P"+myPrefs.getString("user_id", ""));
			TextView userDate = (TextView) findViewById(R.id.profile_user_date);
			userDate.setText(myPrefs.getString("user_date", ""));
			
			lnr_type=(LinearLayout) findViewById(R.id.user_profile_lnr_type);
			
			onlineInfoLayout=(LinearLayout) findViewById(R.id.profile_lnr_online_info);
			
			progressBar=(ProgressBar) findViewById(R.id.pb);
			
			// Log-out removes only the aucode preference; showUserData treats an empty aucode as
			// not signed in. The other stored user fields are left in place.
			Button logOut = (Button) findViewById(R.id.msg_send_btn_send);
			logOut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences myPrefs = getSharedPreferences("p",MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = myPrefs.edit();
					prefsEditor.remove("aucode");

					prefsEditor.commit();
					finish();
					onDestroy();
					Intent i = new Intent(getApplicationContext(), login.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
			
			LinearLayout changeInfo = (LinearLayout) findViewById(R.id.profile_btn_change_info);
			changeInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), ProfileEdit.class);
					startActivity(i);
				}
			});
			// ImageLoader.getInstance returns a process-wide singleton, and it is given the
			// configuration from fn.getConfig before onResume loads the profile image.
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(fn.getConfig(getApplicationContext()));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Called from onResume only while online. The Handler is created here on the main thread, so
	 * handleMessage runs there and may touch views, while the network call runs on the worker
	 * below.
	 */
	private void showUserData() {
		
		try {
	 		final Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// A null or empty map only hides the progress bar and shows an error toast;
					// the info panel stays hidden.
					if (dataMap != null && !dataMap.isEmpty()) {
						try {
					 		TextView smsCount = (TextView) findViewById(R.id.pay_txt_money);
					 		TextView smsNoAcceptCount = (TextView) findViewById(R.id.profile_txt_no_accept_count);
					 		TextView userScore = (TextView) findViewById(R.id.profile_user_score);
					 		TextView donate = (TextView) findViewById(R.id.profile_txt_donate);
					 		TextView money = (TextView) findViewById(R.id.profile_txt_money);
					 		TextView friendCount = (TextView) findViewById(R.id.profile_friend_count);
							blockCount = (TextView) findViewById(R.id.profile_txt_block_count);
					 		Button btnShowUserSms = (Button) findViewById(R.id.pay_btn_add_money);
					 		Button btnShowNoAcceptSms = (Button) findViewById(R.id.admin_sms_btn_no_accept);
					 		Button btnAddDonate = (Button) findViewById(R.id.profile_btn_add_donate);
					 		Button btnMoneyManagement = (Button) findViewById(R.id.profile_btn_money_management);
					 		Button btnShowFriend = (Button) findViewById(R.id.profile_friend_btn_show);
					 		// These listeners are set again on every fetch, and each set replaces
					 		// the previous listener on the same button.
					 		btnShowFriend.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (connection.isOnline()) {
										Intent i = new Intent(Profile.this,Friends.class);
										startActivity(i);
									} else {
										helper.showToast("برای مشاهده دوستان باید به اینترنت متصل شوید",
												Toast.LENGTH_SHORT);
									}
								}
					 		});
					 		btnAddDonate.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
				 					new AlertDialog.Builder(Profile.this)
									.setTitle("افزایش حمایت مالی")
									.setMessage("برای حمایت مالی ابتدا باید حساب کاربری خود را افزایش و سپس به قسمت مدیریت حساب کاربری وارد شده و حمایت خود را افزایش دهید.با تشکر از حمایت شما از برنامه خودتان")
									.setPositiveButton("افزایش حساب کاربری",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													helper.addMoney();
												}
											})
								.setNegativeButton("انصراف",
						            new DialogInterface.OnClickListener() {
						                public void onClick(
						                		DialogInterface dialog,
						                		int whichButton) {
						                }
						            }).show();
								}
					 		});
					 		btnMoneyManagement.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent( Profile.this, PayManagement.class);
									startActivity(intent);
								}
					 		});
					 		btnShowNoAcceptSms.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(Profile.this, SentSms.class);
									startActivity(intent);
								}
					 		});
					 		btnShowUserSms.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showUserSms();
								}
					 		});

					 		Button btnShowBlocks = (Button) findViewById(R.id.admin_sms_btn_edit_blocks);
					 		btnShowBlocks.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showBlockUsers();
								}
					 		});
					 		
					 		Button btnCreateGroup = (Button) findViewById(R.id.profile_btn_create_group);
					 		btnCreateGroup.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
										showCreateGroup();
								}
					 		});
					 		
					 		// The type row appears only when the map has a type key. For type "1",
					 		// a type_name longer than two characters is shown and anything shorter
					 		// gets a fixed default label; any other type shows type_name as is.
					 		// For example, type "1" with a two-character type_name shows the
					 		// default.
					 		if (dataMap.containsKey("type")) {
					 			TextView userType = (TextView) findViewById(R.id.profile_txt_user_type);
					 			lnr_type.setVisibility(LinearLayout.VISIBLE);
						 			if(dataMap.get("type").equals("1")){
						 				if(dataMap.get("type_name").length()>2){
						 					userType.setText(dataMap.get("type_name"));
						 				}else{
						 					userType.setText("عادی");
						 				}
						 			}else{
						 				userType.setText(dataMap.get("type_name"));
						 			}
					 		}
							smsNoAcceptCount.setText(dataMap.get("noaccept_count"));
							smsCount.setText(dataMap.get("count"));
					 		userScore.setText(dataMap.get("score"));
					 		blockCount.setText(dataMap.get("blocks"));
					 		donate.setText(dataMap.get("donate"));
					 		money.setText(dataMap.get("money"));
					 		friendCount.setText(dataMap.get("friend_count"));
					 		// A request_count of exactly "0" hides the Friends badge; any other
					 		// string is shown as is.
					 		if(!dataMap.get("request_count").equals("0")){
					 			request_count.setVisibility(TextView.VISIBLE);
					 			request_count.setText(dataMap.get("request_count"));
					 		}else{
					 			request_count.setVisibility(TextView.INVISIBLE);
					 		}
							// The badge shows the server msg_count plus
							// helper.getMsgUnreadCount(), so 3 plus 2 displays 5, and a total of
							// zero or less hides it. A non-numeric msg_count throws
							// NumberFormatException, which the catch below takes.
							Integer msgCount=Integer.valueOf(dataMap.get("msg_count"))+helper.getMsgUnreadCount();
							 if (msgCount > 0) {
								 msg_count.setVisibility(TextView.VISIBLE);
								 msg_count.setText(msgCount.toString());
							 } else {
								 msg_count.setVisibility(TextView.INVISIBLE);
							 }
				 			RelativeLayout rtl = (RelativeLayout) findViewById(R.id.profile_rtl_create_group);
				 			// The group-creation row is hidden only when both thresholds are
				 			// missed. Score 99999 with donate 500000 shows it; score 99999 with
				 			// donate 499999 hides it.
				 			if (Integer.valueOf(dataMap.get("score")) < 100000 && Integer.valueOf(dataMap.get("donate")) < 500000) {
				 				rtl.setVisibility(RelativeLayout.GONE);
				 			} else{
				 				rtl.setVisibility(RelativeLayout.VISIBLE);
				 			}
							// These two lines run only after every field above has been set; an
							// exception earlier skips them.
							progressBar.setVisibility(ProgressBar.GONE);
							onlineInfoLayout.setVisibility(LinearLayout.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}	
					} else {
						progressBar.setVisibility(ProgressBar.GONE);
						helper.showToast("خطا در دریافت اطلاعات",
								Toast.LENGTH_SHORT);
					}
				}
			};
			// The worker reads aucode and fetches the profile only when aucode is non-empty. It
			// posts message 0 after either branch, so the Handler also runs when no fetch
			// happened.
			Thread checkUpdate = new Thread() {
			public void run() {
					String aucode = myPrefs.getString("aucode", "");
					if (aucode.length() > 0) {
						dataMap = connection.getUserProfile();
					} else {
						// The worker thread cannot show a toast directly, so it posts the toast
						// through runOnUiThread.
						runOnUiThread(new Runnable() {
							public void run() {
								helper.showToast("شما هنوز وارد نشده اید",
										Toast.LENGTH_SHORT);
							}
						});
					}
					handler.sendEmptyMessage(0);
			}
		};

			checkUpdate.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Runs every time the screen returns, so the profile is fetched again on each resume while
	 * online. When offline it shows only the helper's unread count and hides both the info panel
	 * and the spinner.
	 */
	@Override
	protected void onResume() {
		
		try {
			// start_check is an implicit broadcast; any receivers registered for that action are
			// notified.
			Intent i = new Intent("start_check");
			sendBroadcast(i);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		try {
			overridePendingTransition(R.anim.fadeout, R.anim.fadein);
			if (connection.isOnline()) {
				// The info panel stays hidden and the spinner stays visible until the Handler in
				// showUserData swaps them back.
				onlineInfoLayout.setVisibility(LinearLayout.GONE);
				progressBar.setVisibility(ProgressBar.VISIBLE);
				showUserData();
			}else{
				Integer msgCount=helper.getMsgUnreadCount();
				 if (msgCount > 0) {
					 msg_count.setVisibility(TextView.VISIBLE);
					 msg_count.setText(msgCount.toString());
				 } else {
					 msg_count.setVisibility(TextView.INVISIBLE);
				 }
				onlineInfoLayout.setVisibility(LinearLayout.GONE);
				progressBar.setVisibility(ProgressBar.GONE);
			}
			try {

				// The URL comes from connection.getImg(userId, 1, 1) with fn.optionsNoCache. The
				// listener sets the bitmap only when one was delivered.
				imageLoader.loadImage(connection
						.getImg(userId, 1, 1), fn.optionsNoCache,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage) {
								if(loadedImage != null)
								{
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
		try {
			Intent i = new Intent("start_check");
			sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}
	
	 @Override
	    protected void onPause() {
		    super.onPause();
	    }
	

	/**
	 * Fetches the blocked users on a worker, then lists their user_name values in a dialog.
	 * Tapping a row asks for confirmation and sends an unblock for that row's user_id on another
	 * worker.
	 */
	private void showBlockUsers() {
		try {
  			// The progress dialog is shown before the connectivity check; offline closes it.
  			final ProgressDialog progressDialog = new ProgressDialog(Profile.this);
	 		progressDialog.setMessage("لطفا کمی صبر کنید...");
	 		progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
			if (connection.isOnline()) {
				try {
					final AlertDialog.Builder builder = new AlertDialog.Builder(Profile.this);
					builder.setTitle("کاربران مسدود شده");
					// The ListView is built in code as the dialog's content. Its cache color hint
					// matches the white background so that scrolling draws over the same colour.
					final ListView blockList=new ListView(this);
					blockList.setBackgroundResource(R.color.white1);
					blockList.setCacheColorHint(getResources().getColor(R.color.white1));
			 		final Handler handler = new Handler() {

						@Override
						public void handleMessage(Message msg) {
							try {
								// The list counts as blocked users only when its first row has
								// user_id; an empty list gives a toast and closes the progress
								// dialog instead.
								if (blockUsersList.size()>0) {
									if(blockUsersList.get(0).containsKey("user_id")){
										progressDialog.dismiss();
										 
										SimpleAdapter onlineAdapter = new SimpleAdapter( Profile.this, 
											blockUsersList, R.layout.cat_row1, 
											new String[] { "user_name" }, 
											new int[] {R.id.txt_cat_name }	 
										);
										blockList.setAdapter(onlineAdapter);
										builder.setView(blockList);
										final Dialog dialog = builder.create();
										dialog.show();
										// The first dialog is dismissed before the confirmation
										// dialog opens, so the two dialogs never stack.
										blockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, final int pos,
													long id) {
												dialog.dismiss();
												new AlertDialog.Builder(Profile.this)
												.setTitle("کاربران مسدود شده")
												.setMessage("آیا می خواهید  این کاربر را از حالت مسدود خارج کنید؟")
												.setPositiveButton("بله",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																dialog.dismiss();
																final ProgressDialog progressDialog = new ProgressDialog(Profile.this);
														 		progressDialog.setMessage("لطفا کمی صبر کنید...");
														 		progressDialog.setCancelable(true);
																progressDialog.setIndeterminate(false);
																progressDialog.show();
																new Thread(new Runnable() {
																	@Override
																	public void run() {
																		// pos is the tapped row's index in blockUsersList.
																		// Success is judged only by the presence of
																		// result_msg in the reply, and only then does the
																		// progress dialog close.
																		HashMap<String, String> result=connection.sendUserUnblock(blockUsersList.get(pos).get("user_id"));
																		if(result.containsKey("result_msg")){
																			runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					progressDialog.dismiss();
																					helper.showToast("کاربر مورد نظر از حالت مسدود خارج شد",Toast.LENGTH_LONG);
																					try {
																						// The displayed count is decremented by parsing its
																						// text, so "4" becomes "3". Non-numeric text throws,
																						// is caught, and leaves the label unchanged.
																						blockCount.setText(String.valueOf(Integer.valueOf(blockCount.getText().toString())-1));
																					} catch (Exception e) {
																						e.printStackTrace();
																					}
																				}
																			});
																		}
																	}
																}).start();
															}
														})	.setNegativeButton("خیر",
												            new DialogInterface.OnClickListener() {
																@Override
												                public void onClick(DialogInterface dialog, int whichButton) {
												                }
												            }).show();
									}
								});
									}
								} else {
									helper.showToast("هیچ کاربر مسدود شده ای وجود ندارد",Toast.LENGTH_SHORT);
					 				progressDialog.dismiss();
					 			}		
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					 
					// The worker checks connectivity again; if the fetch is skipped or throws,
					// blockUsersList keeps its previous contents before the Handler runs.
					Thread checkUpdate = new Thread() {
						public void run() {
				 			if (connection.isOnline()) {
								try {
									blockUsersList =connection.getBlockUsersList();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							handler.sendEmptyMessage(0);
						}
					};
					checkUpdate.start();

				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							"خطا در دریافت اطلاعات", Toast.LENGTH_SHORT)
							.show();
					e.printStackTrace();
				}
			} else {
				progressDialog.dismiss();
				Toast.makeText(
						getApplicationContext(),
						"برای مشاهده کاربران مسدود شده باید به اینترنت متصل شوید",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Nothing happens when offline. Online, helper.showLoading runs and then the worker starts;
	 * the Handler calls helper.cancelLoading before building a category picker.
	 */
	private void showUserSms() {
		try {
			final Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					helper.cancelLoading();
					if (!cats.isEmpty()) {
						if(cats.get(0).containsKey("cat_id")){

							AlertDialog.Builder builder = new AlertDialog.Builder(Profile.this);
							String[] Items=new String[cats.size()];
							for (int i=0;i<cats.size();i++){
								// Each label is the category name followed by its count in
								// parentheses, so the name News with count 12 becomes News (12).
								Items[i]=cats.get(i).get("cat_name")+" ("+cats.get(i).get("cat_count")+")";
							}
							builder.setTitle("انتخاب موضوع");
							builder.setItems(Items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									Intent i = new Intent(getApplicationContext(), smsList.class);
									// The chosen index maps back to the same row in cats. Both
									// cat_id and userId go to smsList as int extras, so both must
									// be numeric strings.
									i.putExtra(
											"c_id",
											Integer.valueOf(cats 
													.get(item).get("cat_id")));
									i.putExtra("user_id",Integer.valueOf(userId));
									startActivity(i);
								}
							});
							builder.create().show();
						}
					} else {
						helper.showToast("کاربر مورد نظر پیامک تایید شده ای ندارد",Toast.LENGTH_SHORT);
					}
				}
			};

			Thread checkUpdate = new Thread() {
				public void run() {
						cats = connection.getUserSentSmsCats(userId);
	 					handler.sendEmptyMessage(0);
				}
			};

			if (connection.isOnline()) {
				helper.showLoading("");
				checkUpdate.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back goes to main with CLEAR_TOP, the same path as the home and shortcut menu items.
		finish();
		onDestroy();
		Intent i = new Intent(getApplicationContext(), main.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		super.onBackPressed();
	}
	
	/**
	 * Asks for a group name in a dialog and sends it on a worker. The Handler only calls
	 * helper.cancelLoading; the return value of sendGroupCreate is not read.
	 */
	private void showCreateGroup() {
		final EditText input = new EditText(Profile.this);
		 new AlertDialog.Builder(Profile.this)
				.setTitle("ایجاد گروه جدید")
				.setMessage("نام گروه را وارد کنید")
				.setView(input)
				.setPositiveButton("تایید", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
							// The trimmed name must be longer than four characters, so "abcd" gets
							// the short-name toast and "abcde" is sent.
							if (input.getText().toString().trim().length() > 4) {
								final Handler handler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
									  helper.cancelLoading();
								 	}
								};

								Thread checkUpdate = new Thread() {
									public void run() {
										connection.sendGroupCreate(input.getText().toString().trim());
											handler.sendEmptyMessage(0);
									}
								};

								// When offline, the confirmation does nothing further: no thread
								// starts and no loading indicator appears.
								if (connection.isOnline()) {
									checkUpdate.start();
									helper.showLoading("در حال ایجاد گروه جدید...");
								}
							} else {
								helper.showToast("نام وارد شده کوتاه است",	Toast.LENGTH_SHORT);
							}
					 }
				}).setNegativeButton("انصراف",
			            new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) { }
			            }).show();
	}

}
