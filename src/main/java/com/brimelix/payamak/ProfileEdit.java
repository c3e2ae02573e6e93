/*
 * Lets the user change their account fields and saves the changes through `cnn`. onCreate starts a
 * worker thread that loads the current values into `profileData` with `cnn.getProfileData()`. A
 * UI-thread Handler then puts those values into the field hints and swaps the progress bar for the
 * form. Text watchers turn invalid input red as the user types. The send button fills blank fields
 * from `profileData` and checks length, password match, email and character rules. It then runs
 * `cnn.userEdit` on a second thread, whose Handler writes the returned `aucode` and new values to
 * the "p" preferences and returns to `main`. When `edit_num` is 0 the screen runs in first-edit
 * mode, which requires a new `user_user` and password.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;

public class ProfileEdit extends Activity {
	/**
	 * Built with the activity context at the start of onCreate, then replaced by one built on the
	 * application context; both the loading thread and the save thread call it.
	 */
	conn cnn=null;
	/**
	 * One-shot flags so each field's explanatory dialog appears only on the first touch of that
	 * field while this activity instance lives.
	 */
	Boolean showNameMsg=false,showUserMsg=false,showEmailMsg=false;
	/**
	 * Replaced as a whole by the loading thread. The keys read from it are user_name, user_user,
	 * user_pass, user_email and edit_num, and they also supply the fallback for any field left
	 * blank on submit.
	 */
	HashMap<String,String> profileData=new HashMap<String,String>();
	ProgressBar pb;
	Animation rotate;
	ImageView loading;
	LinearLayout lnr;
	/**
	 * The values actually sent to `userEdit`: the trimmed field text, or the stored value when the
	 * field is blank. They are set in the click handler before the save thread reads them.
	 */
	String user_user,user_pass,user_name,user_email;
	/**
	 * Result of `cnn.userEdit`, assigned on the save thread and read by its Handler; the presence
	 * of "aucode" is the only success signal checked.
	 */
	HashMap<String,String>regMap;
	/**
	 * Set when the loaded edit_num is 0; it decides which fields stay visible and which submit
	 * rules apply.
	 */
	Boolean firstEdit=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before the layout is inflated so the inflated views pick it up.
		setTheme(R.style.Theme_Sherlock_Light_NoActionBar);
		// The same "p" preferences file that the save Handler later writes aucode, user_email,
		// user_name and user_user into.
		SharedPreferences myPrefs=this.getSharedPreferences("p",Context.MODE_PRIVATE);

		 LayoutInflater li =LayoutInflater.from(this);
			View content = li.inflate(R.layout.profile_edit,null);
			// The stored back_color string falls back to "#292929" when absent; `parseColor`
			// throws on a string it cannot parse, and this call sits outside the try block below.
			content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
			
		setContentView(content);
		super.onCreate(savedInstanceState);
		 // Any exception thrown while wiring the screen is printed, and every step after it is
		 // skipped.
		 try {
			 cnn=new conn(this);
		pb=(ProgressBar)findViewById(R.id.profile_edit_pb); 
		final EditText userName=(EditText)findViewById(R.id.edt_register_user_name);
		final EditText userUser=(EditText)findViewById(R.id.edt_register_user_user);
		final EditText userPass1=(EditText)findViewById(R.id.edt_register_user_pass1);
		final EditText userPass2=(EditText)findViewById(R.id.edt_register_user_pass2);
		final EditText userEmail=(EditText)findViewById(R.id.edt_register_user_email);
		
		
		lnr=(LinearLayout)findViewById(R.id.profile_edit_lnr);
		
		
		// Created on the UI thread, so `handleMessage` runs there and may touch views; the loading
		// thread only sends it message 0.
		final Handler handler = new Handler() {
		    public void handleMessage(Message msg) {
		    	// The form is revealed only when the loaded map has user_name; otherwise the
		    	// progress bar stays and the form stays as laid out.
		    	if(profileData.containsKey("user_name")){

		    		// edit_num is parsed with `Integer.valueOf`, which throws on a missing or
		    		// non-numeric value. A value of 0 hides the user_name and email fields,
		    		// leaving user_user and the passwords, and shows an explanatory dialog.
		    		if(Integer.valueOf(profileData.get("edit_num"))==0){
		    			firstEdit=true;
		    			userName.setVisibility(View.GONE);
		    			userEmail.setVisibility(View.GONE);
		    			showMsgBox(
			    				"\u0644\u0637\u0641\u0627 \u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0648 \u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u062e\u0648\u062f \u0631\u0627 \u062a\u063a\u06cc\u06cc\u0631 \u062f\u0647\u06cc\u062f.\u0627\u06cc\u0646 \u062a\u063a\u06cc\u06cc\u0631 \u0641\u0642\u0637 \u06cc\u06a9\u0628\u0627\u0631 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f"+
			    				" \u0648 \u0628\u0639\u062f \u0627\u0632 \u0622\u0646 \u0627\u06cc\u0646 \u0635\u0641\u062d\u0647 \u0646\u0645\u0627\u06cc\u0634 \u067e\u06cc\u062f\u0627 \u0646\u062e\u0648\u0627\u0647\u062f \u06a9\u0631\u062f");
		    			
		    		}
		    		// Outside first-edit mode `user_user` is hidden, so it can only be changed on
		    		// the first edit.
		    		if(!firstEdit){
		    			userUser.setVisibility(View.GONE);
		    		}else{
		    			userUser.setHint("\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc : "+profileData.get("user_user"));
		    		}
		    		
		    		// Current values go into hints rather than text, so a field left untouched
		    		// reads as empty and the click handler keeps the stored value.
		    		userName.setHint("\u0646\u0627\u0645 \u0645\u0633\u062a\u0639\u0627\u0631 : "+profileData.get("user_name"));
		    		
		    		userPass1.setHint("\u0631\u0645\u0632 \u0639\u0628\u0648\u0631 : "+profileData.get("user_pass"));
		    		
		    		userEmail.setHint("\u0627\u06cc\u0645\u06cc\u0644 : "+profileData.get("user_email"));
		    		
		    		// Loading is complete at this point, so the progress bar gives way to the
		    		// form.
		    		pb.setVisibility(View.INVISIBLE);
		    		lnr.setVisibility(View.VISIBLE);
		    	}
		    }
		};
		
		
		// Loads the profile off the UI thread and posts the result through the handler, because
		// views may only be updated on the UI thread.
		final Thread workerThr = new Thread() {
		    public void run() {
		    	profileData=cnn.getProfileData();
		   
				handler.sendEmptyMessage(0);
		    }
		};
		workerThr.start();
		// Only colours the text; the send button repeats the same check before saving.
		userUser.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// `isUserUser` accepts lowercase letters, digits, "_" and "-" up to 20 characters,
				// so "ali_1" stays black and "Ali" turns red.
				if(!isUserUser(s.toString())){
					userUser.setTextColor(Color.RED);
				}else{
					userUser.setTextColor(Color.BLACK);
				}
				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			public void afterTextChanged(Editable s) {}
		});
		userPass1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Both password fields use the `isEnglish` character and length rule, so "pass
				// word" turns red because it contains a space.
				if(!isEnglish(s.toString())){
					userPass1.setTextColor(Color.RED);
				}else{
					userPass1.setTextColor(Color.BLACK);
				}
			}
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

					public void afterTextChanged(Editable s) {}
				});
		userPass2.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if(!isEnglish(s.toString())){
							userPass2.setTextColor(Color.RED);
						}else{
							userPass2.setTextColor(Color.BLACK);
						}
					}
						
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

					public void afterTextChanged(Editable s) {}
				});
		cnn=new conn(getApplicationContext());
		// The spinner shown while the save thread runs.
		loading=(ImageView)findViewById(R.id.register_loading);
		rotate=AnimationUtils.loadAnimation(this, R.anim.rotate1);
		// The cast assumes the image is a bitmap; any other drawable throws ClassCastException,
		// which the surrounding try catches.
		BitmapDrawable d = (BitmapDrawable) loading.getDrawable();
		d.setAntiAlias(true);
		// Returning false leaves the touch unconsumed, so the EditText still gains focus and opens
		// the keyboard after the dialog is shown.
		userUser.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!showUserMsg){
					showMsgBox("\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u06a9\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0645\u06cc \u06a9\u0646\u06cc\u062f \u062f\u0631 \u0632\u0645\u0627\u0646 \u0648\u0631\u0648\u062f \u0628\u0647 \u067e\u06cc\u0627\u0645\u06a9 \u0645\u0648\u0631\u062f \u0644\u0632\u0648\u0645 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f."+
				"\u0627\u06cc\u0646 \u0646\u0627\u0645 \u067e\u0633 \u0627\u0632 \u0627\u0646\u062a\u062e\u0627\u0628 \u0642\u0627\u0628\u0644 \u062a\u063a\u06cc\u06cc\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f.\u0644\u0637\u0641\u0627 \u062f\u0631 \u0627\u0646\u062a\u062e\u0627\u0628 \u0622\u0646 \u062f\u0642\u062a \u0646\u0645\u0627\u06cc\u06cc\u062f");
					showUserMsg=true;
				}	
				return false;
			}});
		userName.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!showNameMsg){
					showMsgBox("\u0646\u0627\u0645 \u0645\u0633\u062a\u0639\u0627\u0631\u06cc \u06a9\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0645\u06cc \u06a9\u0646\u06cc\u062f \u062f\u0631 \u062a\u0645\u0627\u0645 \u0642\u0633\u0645\u062a \u0647\u0627\u06cc \u067e\u06cc\u0627\u0645\u06a9 \u0645\u0639\u0631\u0641 \u0634\u0645\u0627 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f."+
				"\u0627\u06cc\u0646 \u0646\u0627\u0645 \u062a\u0627 3 \u0628\u0627\u0631 \u0642\u0627\u0628\u0644 \u062a\u0639\u0648\u06cc\u0636 \u0645\u06cc \u0628\u0627\u0634\u062f.\u0644\u0637\u0641\u0627 \u062f\u0631 \u0627\u0646\u062a\u062e\u0627\u0628 \u0622\u0646 \u062f\u0642\u062a \u0646\u0645\u0627\u06cc\u06cc\u062f");
					showNameMsg=true;
			}
				return false;
		}});
		userEmail.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!showEmailMsg){
					showMsgBox("\u0627\u06cc\u0645\u06cc\u0644\u06cc \u06a9\u0647 \u0648\u0627\u0631\u062f \u0645\u06cc \u06a9\u0646\u06cc\u062f \u062f\u0631 \u0628\u062e\u0634 \u0647\u0627\u06cc \u0645\u062e\u062a\u0644\u0641 \u067e\u06cc\u0627\u0645\u06a9 \u0627\u0632 \u062c\u0645\u0644\u0647:"+
				"\u0648\u0631\u0648\u062f \u0628\u0647 \u067e\u06cc\u0627\u0645\u06a9\u060c \u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u06cc \u0631\u0645\u0632 \u0639\u0628\u0648\u0631\u060c \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0645\u062f\u06cc\u0631\u06cc\u062a \u0648 ... \u0645\u0648\u0631\u062f \u0644\u0632\u0648\u0645 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f."+
				"\u0644\u0637\u0641\u0627 \u0627\u06cc\u0645\u06cc\u0644 \u062e\u0648\u062f \u0631\u0627 \u0628\u0647 \u0635\u0648\u0631\u062a \u0635\u062d\u06cc\u062d \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f");
					showEmailMsg=true;
			}
				return false;
		}});
		final Button btn=(Button)findViewById(R.id.msg_send_btn_send);
		btn.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			// A blank field falls back to the loaded value, so only fields the user typed into
			// change on the server.
			if(userEmail.getText().toString().trim().length()==0){
				user_email=profileData.get("user_email");
			}else{
				user_email=userEmail.getText().toString().trim();
			}
			if(userName.getText().toString().trim().length()==0){
				user_name=profileData.get("user_name");
			}else{
				user_name=userName.getText().toString().trim();
			}
			
			if(userUser.getText().toString().trim().length()==0){
				user_user=profileData.get("user_user");
			}else{
				user_user=userUser.getText().toString().trim();
			}
			if(userPass1.getText().toString().trim().length()==0){
				user_pass=profileData.get("user_pass");
			}else{
				user_pass=userPass1.getText().toString().trim();
			}
		// The limit is checked on the raw field text, not on the fallbacks. A 21-character entry
		// is rejected, and blank fields pass with length 0.
		if(userName.getText().toString().trim().length()>20||userUser.getText().toString().trim().length()>20
				||userPass1.getText().toString().trim().length()>20){
			showToast("\u0645\u0642\u0627\u062f\u06cc\u0631 \u0648\u0631\u0648\u062f\u06cc \u0646\u0628\u0627\u06cc\u062f \u0628\u06cc\u0634\u062a\u0631 \u0627\u0632 20 \u062d\u0631\u0641 \u0628\u0627\u0634\u0646\u062f",Toast.LENGTH_SHORT);
		}else{
				// `compareTo` returning 0 means the two trimmed entries are identical; two blank
				// fields match, which keeps the stored password.
				if(userPass1.getText().toString().trim().compareTo(userPass2.getText().toString().trim())==0){
					// `validateEmail`, `isUserUser` and `isEnglish` all accept an empty string, so
					// blank fields pass each of these checks.
					if(validateEmail(userEmail.getText().toString().trim())){
						if(isUserUser(userUser.getText().toString().trim())){
							if(isEnglish(userPass1.getText().toString().trim())){
								
								// Created inside onClick on the UI thread, so the success path can
								// stop the spinner and start `main` directly.
								final Handler handler = new Handler() {
								public void handleMessage(Message msg) {
									loading.setVisibility(View.INVISIBLE);
									loading.clearAnimation();

									// When "aucode" is absent the spinner just stops and the form
									// stays open with no message.
									if(regMap.containsKey("aucode")){
									SharedPreferences myPrefs=getSharedPreferences("p",Context.MODE_PRIVATE);
									SharedPreferences.Editor prefsEditor=myPrefs.edit();
									prefsEditor.putString("aucode",regMap.get("aucode"));
									prefsEditor.putString("user_email",user_email);
									prefsEditor.putString("user_name",user_name);
									prefsEditor.putString("user_user",user_user);

									// `commit` writes synchronously, so the new values are on disk
									// before the activity finishes; user_pass is not stored here.
									prefsEditor.commit();
									showToast("\u062a\u063a\u06cc\u06cc\u0631\u0627\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f",Toast.LENGTH_LONG);
				    	    	
									finish();
									onDestroy();
									// FLAG_ACTIVITY_CLEAR_TOP brings an existing `main` instance
									// forward and removes the activities above it in the task.
									Intent itn=new Intent(ProfileEdit.this,main.class);
									itn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(itn);
				    	    	}
				    	    	
				    	    }
				    	};
				    	// regMap is assigned before the message is sent, so the Handler always
				    	// sees this call's result.
				    	Thread checkUpdate= new Thread() {
								public void run() {
									regMap=cnn.userEdit(user_name, user_user, user_pass,user_email);
									handler.sendEmptyMessage(0);
							}
				    	};
				    	// First-edit mode needs both a new `user_user` and a new password; either
				    	// left blank stops with a toast before any save.
				    	if(firstEdit){
				    		if(userUser.getText().toString().trim().length()==0){
				    			showToast("\u062d\u062a\u0645\u0627 \u0628\u0627\u06cc\u062f \u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0631\u0627 \u062a\u063a\u06cc\u06cc\u0631 \u062f\u0647\u06cc\u062f",Toast.LENGTH_SHORT);
				    		}else if(userPass1.getText().toString().trim().length()==0){
				    			showToast("\u062d\u062a\u0645\u0627 \u0628\u0627\u06cc\u062f \u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u0631\u0627 \u062a\u063a\u06cc\u06cc\u0631 \u062f\u0647\u06cc\u062f",Toast.LENGTH_SHORT);
					    	}else{
					    		// Resetting and restarting after `startAnimation` makes the
					    		// rotation begin from its first frame on every submit.
					    		loading.setVisibility(View.VISIBLE);
								loading.startAnimation(rotate);
								rotate.reset();
								rotate.start();
					    		checkUpdate.start();

					    	}
				    	}else{
				    		// When name, password and email all have fewer than 4 characters, the
				    		// submit counts as "no change" and the screen closes without saving.
				    		// For example, name "abc" with the other two blank closes the screen,
				    		// while "abcd" saves with the stored password and email.
				    		if(userName.getText().toString().trim().length()<4&&userPass1.getText().toString().trim().length()<4&&
					    			userEmail.getText().toString().trim().length()<4){
					    				showToast("\u062a\u063a\u06cc\u06cc\u0631\u06cc \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f",Toast.LENGTH_SHORT);
					    				finish();
										onDestroy();
										Intent itn=new Intent(ProfileEdit.this,main.class);
										itn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(itn);
					    		
					    	}else{
					    		loading.setVisibility(View.VISIBLE);
						    	loading.startAnimation(rotate);
								rotate.reset();
								rotate.start();
				    		checkUpdate.start();
					    	}
				    	}
				    	
				    	
								}else{
									// Each `else` reports the check that failed, from the
									// innermost outward: password characters, user_user
									// characters, email format, then password mismatch.
									showToast("\u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0642\u0627\u0628\u0644 \u0642\u0628\u0648\u0644 \u0646\u06cc\u0633\u062a",Toast.LENGTH_SHORT);
								}
					    	}else{
								showToast("\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0642\u0627\u0628\u0644 \u0642\u0628\u0648\u0644 \u0646\u06cc\u0633\u062a",Toast.LENGTH_SHORT);
							}
						}else{
							showToast("\u0627\u06cc\u0645\u06cc\u0644 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0635\u062d\u06cc\u062d \u0646\u06cc\u0633\u062a",Toast.LENGTH_SHORT);
						}
					}else{
					showToast("\u062a\u06a9\u0631\u0627\u0631 \u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u0627\u0634\u062a\u0628\u0627\u0647 \u0627\u0633\u062a",Toast.LENGTH_SHORT);
				}
				}
			
		}});
		 }catch(Exception e){
		// Setup failures are only printed, and the screen stays up with whatever was wired before
		// the failure.
		e.printStackTrace();
	}
	}
	/**
	 * The lookahead `(?=^.{0,20}$)` caps the whole string at 20 characters and `(?!.*\s)` rejects
	 * any whitespace. The class then allows letters, digits and the listed symbols, so "Pass_1!"
	 * and "" pass while "pass word" and "pässe" fail.
	 */
	protected boolean isEnglish(String str){
		 if(str.matches("(?=^.{0,20}$)(?!.*\\s)[0-9a-zA-Z!@#$%*()_+^&\\[\\]]*$"))
		 {
		  return true;
		 }
		return false;
	}
	/**
	 * `{0,20}` allows the empty string, and uppercase letters are rejected: "user-9" passes and
	 * "User" fails.
	 */
	protected boolean isUserUser(String str){
		 if(str.matches("^[a-z0-9_-]{0,20}$"))
		 {
		  return true;
		 }
		return false;
	}
	/**
	 * The positive button has a null listener, so pressing it only dismisses the dialog; being
	 * cancelable, it also closes on back.
	 */
	protected void showMsgBox(String msg){
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
	    dlgAlert.setMessage(msg);
	    dlgAlert.setTitle("\u067e\u06cc\u0627\u0645\u06a9");
	    dlgAlert.setPositiveButton("\u062a\u0627\u06cc\u06cc\u062f", null);
	    dlgAlert.setCancelable(true);
	    dlgAlert.create().show();

	}
	@Override
	protected void onResume() {
		// Every resume sends the "start_check" broadcast to any receiver registered for that
		// action; a failure to send is printed and resume continues.
		overridePendingTransition(R.anim.fadeout, R.anim.fadein);

		try{
			Intent i = new Intent("start_check");
			sendBroadcast(i);
			}catch(Exception e){
				e.printStackTrace();
			}
		super.onResume();
	}
	/**
	 * `runOnUiThread` lets this be called from any thread. The application context keeps the toast
	 * showing after `finish()`, which the success path calls right after its toast.
	 */
	private void showToast(final String msg,final int len){
		 runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, len).show();			}
		});

	}
	 /**
	  * An empty string is accepted so the email field can stay blank. A non-empty address needs
	  * exactly one "@", no spaces, non-empty parts on both sides of it, no dot touching the "@",
	  * and a dot after it.
	  */
	 private static boolean validateEmail(String emailID) {
		 
		    if (emailID.length() == 0) {
		      return true;
		    }
		 
		    if (emailID.indexOf("@") == -1) {
		      return false;
		    }
		 
		    if (emailID.indexOf(" ") != -1) {
		      return false;
		    }
		 
		    int emailLenght = emailID.length();
		    int atPosition = emailID.indexOf("@");
		 
		    String beforeAt = emailID.substring(0, atPosition);
		    String afterAt = emailID.substring(atPosition + 1, emailLenght);
		 
		    if (beforeAt.length() == 0 || afterAt.length() == 0) {
		      return false;
		    }
		 
		    // beforeAt is non-empty here, so atPosition - 1 is a valid index.
		    if (emailID.charAt(atPosition - 1) == '.') {
		      return false;
		    }
		 
		    if (emailID.charAt(atPosition + 1) == '.') {
		      return false;
		    }
		 
		    if (afterAt.indexOf(".") == -1) {
		      return false;
		    }
		 
		    // Rejects ".." anywhere in the domain part by comparing each character with the one
		    // before it.
		    char ch, ch_last = 0;
		    for (int i = 0; i < afterAt.length(); i++) {
		      ch = afterAt.charAt(i);
		      if (ch == '.' && ch == ch_last) {
		        return false;
		      }
		      ch_last = ch;
		    }
		 
		    if (afterAt.indexOf("@") != -1) {
		      return false;
		    }
		 
		    // Finds the index of the last dot in afterAt. For "mail.co.uk" the dots sit at 4 and
		    // 7, the loop stops at 7, and the prefix becomes "uk"; newInd is always at least ind +
		    // 1, so only -1 ends the search.
		    int ind = 0;
		    while (true) {
		      int newInd = afterAt.indexOf(".", ind + 1);
		      if (newInd != ind && newInd != -1)
		        ind = newInd;
		      else
		        break;
		    }
		 
		    String prefix = afterAt.substring(ind + 1);
		 
		    if (prefix.length() <= 1 || prefix.length() >= 6) {
		      return false;
		    }
		 
		    ch_last = 0;
		    // The local part may hold only ASCII letters, digits, ".", "-" and "_"; ch_last starts
		    // at 0, so the first character never counts as a repeated dot.
		    for (int i = 0; i < beforeAt.length(); i++) {
		      ch = beforeAt.charAt(i);
		      if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z')
		          && (ch < 'a' || ch > 'z') && ch != '.' && ch != '-'
		          && ch != '_') {
		        return false;
		      }
		 
		      if (ch == '.' && ch == ch_last) {
		        return false;
		      }
		 
		      ch_last = ch;
		    }
		 
		    return true;
		  }
	 /**
	  * Joins r1 to r6 as dash-prefixed lines, followed by r7 after a blank line. The dialog cannot
	  * be cancelled, so the user must choose a button: the positive one only dismisses it, and the
	  * negative one closes the activity.
	  */
	 private void showRulesMsg(){
		 String r1="\u0627\u06cc\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0645\u062d\u06cc\u0637\u06cc \u06a9\u0627\u0645\u0644\u0627 \u0639\u0645\u0648\u0645\u06cc \u062f\u0627\u0631\u062f \u0648 \u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645\u06a9 \u0647\u0627\u06cc \u062e\u0635\u0648\u0635\u06cc \u062f\u0631 \u0622\u0646 \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a ";
		 String r2="\u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645\u06a9 \u0647\u0627\u06cc\u06cc \u06a9\u0647 \u062f\u0631 \u0622\u0646\u0647\u0627 \u0647\u0631 \u06af\u0648\u0646\u0647 \u0628\u06cc \u0627\u062d\u062a\u0631\u0627\u0645\u06cc \u0628\u0647 \u0627\u0634\u062e\u0627\u0635,\u0627\u062d\u0632\u0627\u0628,\u0627\u0631\u06af\u0627\u0646 \u06cc\u0627 \u0646\u0647\u0627\u062f \u062f\u0648\u0644\u062a\u06cc,\u0642\u0648\u0645\u06cc\u062a \u0647\u0627(\u0644\u0631-\u062a\u0631\u06a9-\u0639\u0631\u0628 \u0648...)\u0635\u0648\u0631\u062a \u0628\u06af\u06cc\u0631\u062f \u0648 \u0645\u0648\u0627\u0631\u062f \u0645\u0634\u0627\u0628\u0647 \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a";
		 String r3="\u0627\u0631\u0633\u0627\u0644 \u0647\u0631\u06af\u0648\u0646\u0647 \u067e\u06cc\u0627\u0645\u06a9 \u063a\u06cc\u0631 \u0627\u062e\u0644\u0627\u0642\u06cc \u0648 \u0646\u0627 \u0645\u062a\u0639\u0627\u0631\u0641 \u062d\u062a\u06cc \u0628\u0647 \u0635\u0648\u0631\u062a \u0637\u0646\u0632 \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a";
		 String r4="\u0627\u0631\u0633\u0627\u0644 \u0647\u0631\u06af\u0648\u0646\u0647 \u067e\u06cc\u0627\u0645\u06a9 \u062a\u0628\u0644\u06cc\u063a\u0627\u062a\u06cc,\u062f\u0648\u0633\u062a\u06cc\u0627\u0628\u06cc,\u0646\u0638\u0631\u062f\u0647\u06cc,\u062f\u0631\u062f \u062f\u0644,\u0627\u0628\u0631\u0627\u0632 \u0645\u062d\u0628\u062a \u0648... \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a";
		 String r5="\u0627\u0631\u0633\u0627\u0644 \u0646\u0627\u0645,\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646,\u0622\u06cc \u062f\u06cc,\u0627\u06cc\u0645\u06cc\u0644,\u0648\u0628 \u0633\u0627\u06cc\u062a \u0648...  \u062f\u0631 \u067e\u06cc\u0627\u0645\u06a9 \u0647\u0627 \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a";
		 String r6="\u0627\u0631\u0633\u0627\u0644 \u0647\u0631 \u06af\u0648\u0646\u0647 \u067e\u06cc\u0627\u0645\u06a9 \u0628\u06cc \u0645\u062d\u062a\u0648\u0627,\u0628\u06cc \u0645\u0639\u0646\u06cc,\u062a\u06a9\u0631\u0627\u0631\u06cc \u0648 \u0628\u06cc \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0628\u062e\u0634 \u0645\u0631\u0628\u0648\u0637\u0647 \u063a\u06cc\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a";
		 String r7="\u062f\u0631 \u0635\u0648\u0631\u062a\u06cc \u06a9\u0647 \u06a9\u0627\u0631\u0628\u0631 \u0647\u0631\u06a9\u062f\u0627\u0645 \u0627\u0632 \u0642\u0648\u0627\u0646\u06cc\u0646 \u0628\u0627\u0644\u0627 \u0631\u0627 \u0646\u0642\u0636 \u06a9\u0646\u062f \u0628\u062f\u0648\u0646 \u0627\u0637\u0644\u0627\u0639 \u0642\u0628\u0644\u06cc \u062f\u0633\u062a\u0631\u0633\u06cc \u0627\u0648 \u0628\u0647 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u067e\u06cc\u0627\u0645\u06a9 \u0628\u0633\u062a\u0647 \u0628\u0647 \u0633\u0648\u0627\u0628\u0642 \u0642\u0628\u0644\u06cc \u0627\u0632 7 \u062a\u0627 90 \u0631\u0648\u0632 \u0648 \u062f\u0631 \u0634\u0631\u0627\u06cc\u0637 \u062e\u0627\u0635 \u0628\u0631\u0627\u06cc \u0647\u0645\u06cc\u0634\u0647 \u063a\u06cc\u0631 \u0645\u0645\u06a9\u0646 \u0645\u06cc \u0634\u0648\u062f.\u0622\u06cc\u0627 \u0645\u0648\u0627\u0631\u062f \u0628\u0627\u0644\u0627 \u0631\u0627 \u06a9\u0627\u0645\u0644\u0627 \u0645\u06cc \u067e\u0630\u06cc\u0631\u06cc\u062f\u061f";
		 
		 String myRules=
		 "-"+r1+"\n"+
		 "-"+r2+"\n"+
		 "-"+r3+"\n"+
		 "-"+r4+"\n"+
		 "-"+r5+"\n"+
		 "-"+r6+"\n\n"+r7;
		 
		 new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0642\u0648\u0627\u0646\u06cc\u0646 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u067e\u06cc\u0627\u0645\u06a9").setMessage(myRules).setPositiveButton("\u0645\u06cc \u067e\u0630\u06cc\u0631\u0645", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {

		
		}}).setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				    finish();onDestroy();
			  }
			}).show();
	 }

}
