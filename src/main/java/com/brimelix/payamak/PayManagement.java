/*
 * Shows the user's account balance and purchase count from the server and offers paid actions: add
 * money, money transfer, user-code exchange, alias change, profile image change and donation.
 * onCreate builds the layout, the server connection (serverConnection) and the helper
 * (activityHelper). onResume then calls showUserData, which loads the figures on a worker thread
 * and binds the views and button listeners on the UI thread. Each paid action follows the same
 * pattern: a dialog collects or confirms input, a worker thread calls a serverConnection send
 * method, and a Handler then clears the loading indicator.
 */
package com.brimelix.payamak;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class PayManagement extends SherlockActivity {
	/**
	 * Helper used for loading indicators, toasts and the add-money flow; assigned in onCreate.
	 */
	fn activityHelper;
	/**
	 * Server access shared by every fetch and purchase; assigned in onCreate and first used in
	 * onResume, so it must exist before the activity resumes.
	 */
	conn  serverConnection;
	MenuItem actionMenuItem;
	TextView msg_count;
	protected ArrayList<HashMap<String, String>> cats;
	protected ArrayList<HashMap<String, String>>lockList;
    SharedPreferences myPrefs;
    ScrollView userInfoScroll ;
	/**
	 * Result of getUserPaysInfo. It is written on a worker thread and read by the Handler in
	 * showUserData only after that thread has posted its message, so the read sees the finished
	 * fetch.
	 */
	HashMap<String, String> dataMap;
	HashMap<String, String> addFriendList = new HashMap<String, String>();
    protected ArrayList<HashMap<String, String>> blockUsersList = new ArrayList<HashMap<String, String>>();
    private String type;
    /**
     * Spinner shown while the account figures load. onResume shows it when online, and the
     * showUserData handler hides it once the values are bound.
     */
    ProgressBar progressBar;
    
	String userId = "", smsId = "", userName = "";
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item is added by title only, so its numeric shortcut '1' is what
		// onOptionsItemSelected uses to recognise it.
		MenuItem item = menu.add("بازگشت");
		item.setNumericShortcut('1');
		item.setIcon(R.drawable.png_about);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		actionMenuItem = item;

		// The home arrow is enabled in onCreate; pressing it closes the activity the same way as
		// the menu item.
		if (item.getItemId() == android.R.id.home) {
            onDestroy();
            finish();
		}

		// Items are told apart by numeric shortcut rather than by item id.
		switch (actionMenuItem.getNumericShortcut()) {

		case '1':

                onDestroy();
                finish();

			break;
		}

		return super.onOptionsItemSelected(actionMenuItem);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		// Preferences file "p" supplies the background colour below; "#292929" is used when
		// "back_color" has never been stored.
		myPrefs = getSharedPreferences("p", MODE_PRIVATE);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The layout is inflated by hand so its root view can be recoloured before it becomes the
		// content view.
		View view = inflater.inflate(R.layout.pay_management, null);
		view.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color",  "#292929")));
		setContentView(view);

		


		super.onCreate(savedInstanceState);

		// Any exception here is printed and the activity stays open. Steps after the throwing one
		// are skipped, so later fields may stay unset.
		try{
			
			serverConnection = new conn(this);
			activityHelper = new fn(this);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("حساب کاربری");

			userInfoScroll = (ScrollView) findViewById(R.id.user_info_scr);
			progressBar = (ProgressBar) findViewById(R.id.pb);


			
		}catch(Exception e){
			e.printStackTrace();
			
		}

	}
	



	
	/**
	 * Starts the account fetch and prepares the UI update. The worker thread fills dataMap and
	 * posts an empty message, and the Handler then binds all button listeners and writes the
	 * balance and purchase count. Nothing is fetched when serverConnection reports offline.
	 */
	private void showUserData(){
		

		
		// The Handler is created on the thread that calls showUserData (the UI thread, from
		// onResume), so handleMessage runs where views may be touched.
		Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
        		try{
        			
        			TextView money						= (TextView) findViewById(R.id.pay_txt_money);
        			TextView buyCount						= (TextView) findViewById(R.id.pay_txt_buycount);
           			Button btnAddMoney					= (Button) findViewById(R.id.pay_btn_add_money);
        			Button btnBuyChangeName			= (Button) findViewById(R.id.pay_btn_buy_change_name);
           			Button btnBuyAddDonate				= (Button) findViewById(R.id.pay_btn_add_donate);
           			Button btnBuyChangeImg				= (Button) findViewById(R.id.pay_btn_buy_change_img);
           			Button btnBuyExchange				= (Button) findViewById(R.id.pay_btn_buy_exchange);
           			Button btnTransferMoney			= (Button) findViewById(R.id.pay_btn_transfer_money);
        			
        			
           			// Listeners are set again on every resume, and each new one replaces the
           			// previous one, so taps never trigger more than one action.
           			btnTransferMoney.setOnClickListener(new View.OnClickListener() {

        				@Override
        				public void onClick(View v) {

        					showTransferMoney();

        				}
        			});
           			btnBuyExchange.setOnClickListener(new View.OnClickListener() {

        				@Override
        				public void onClick(View v) {

        					showExchange();

        				}
        			});
        			btnAddMoney.setOnClickListener(new View.OnClickListener() {

        				@Override
        				public void onClick(View v) {

        					activityHelper.addMoney();

        				}
        			});
        			
        			
        			btnBuyChangeName.setOnClickListener(new View.OnClickListener() {

        				@Override
        				public void onClick(View v) {

       						 // The confirmation text states the charge; only the positive button
       						 // sends anything, and the negative button just closes the dialog.
       						 new AlertDialog.Builder(PayManagement.this)
       						.setTitle("خرید تغییر نام مستعار")
       					    .setMessage("برای تغییر نام مستعار مبلغ 50000 ریال از حساب شما برداشته می شود، آیا می خواهید این عملیات انجام شود؟")
       					    .setPositiveButton("بله", new DialogInterface.OnClickListener()
       					    {
       					        public void onClick(DialogInterface dialog, int whichButton) 
       					        {
       								
       								  	// Created on the UI thread inside the click, so
       								  	// cancelLoading runs there after the worker finishes.
       								  	final Handler handler = new Handler() {
       								        @Override
       								        public void handleMessage(Message msg) {
       								         	activityHelper.cancelLoading();
       								             
       								        }
       								    };
    								    final Thread checkUpdate = new Thread() {
       								        public void run() {
       								        	serverConnection.sendBuyChangeName();
    		                				handler.sendEmptyMessage(0);
    		                			}
    		                		
    		                		
    		                		   };
    		                		   // When offline the tap has no visible effect: no thread
    		                		   // starts and no loading indicator appears.
    		                		   if(serverConnection.isOnline()){
    		                				// The worker's message is queued on the UI thread,
    		                				// which is still running this click, so showLoading
    		                				// always runs before cancelLoading even if the request
    		                				// returns at once.
    		                				checkUpdate.start();  
    		                				activityHelper.showLoading("");
    		                		   }


       					        }

       					    })
       					    .setNegativeButton("خیر", new DialogInterface.OnClickListener()
       					    {
       					        public void onClick(DialogInterface dialog, int whichButton) 
       					        {

       					        }

       					    })
       					    .show();          
        					
        					

        					

        				}
        			});
        			
        			btnBuyAddDonate.setOnClickListener(new View.OnClickListener() {

        				@Override
        				public void onClick(View v) {
        					
       					    // A new field is made for each tap, so each dialog reads only its own
       					    // input through the final reference.
       					    final EditText input = new EditText(PayManagement.this);

       						 new AlertDialog.Builder(PayManagement.this)
       						.setTitle("افزایش حمایت مالی")
       					    .setMessage("میزان حمایت خود را به ریال وارد کنید")
       					    .setView(input)
       					    .setPositiveButton("تایید", new DialogInterface.OnClickListener()
       					    {
       					        public void onClick(DialogInterface dialog, int whichButton) 
       					        {
       					        	
       					        	// Two checks in order: fn.isNumeric must accept the trimmed
       					        	// text, then its value must be at least 1000. For example,
       					        	// "500" gets the minimum-amount toast, while "2500" is sent.
       					        	if(fn.isNumeric(input.getText().toString().trim()) ){
       					        		if(Integer.valueOf(input.getText().toString().trim()) >= 1000){
       					        			
       									  	final Handler handler = new Handler() {
    								        @Override
    								        public void handleMessage(Message msg) {
    								         	activityHelper.cancelLoading();
    								             
    								        }
    								    };
									    final Thread checkUpdate = new Thread() {
    								        public void run() {
    								        	// The trimmed text is sent as typed, without the
    								        	// fn.arabicToDecimal conversion used by the exchange
    								        	// and transfer requests.
    								        	serverConnection.sendBuyDonate(input.getText().toString().trim());
		                				handler.sendEmptyMessage(0);
		                			}
		                		
		                		
		                		   };
		                		   if(serverConnection.isOnline()){
		                				checkUpdate.start();  
		                				activityHelper.showLoading("");
		                		   }
       					        		}else{
       					        			activityHelper.showToast("حداقل مبلغ باید 1000 ریال باشد", 1);
       					        		}

       					        	}else{
       					        		activityHelper.showToast("مقدار عددی وارد کنید", 1);
       					        	}
       					        }

       					    })
       					    .setNegativeButton("انصراف", new DialogInterface.OnClickListener()
       					    {
       					        public void onClick(DialogInterface dialog, int whichButton)
       					        {

       					        }

       					    })
       					    .show();  

        				}
        			});
        			
        			btnBuyChangeImg.setOnClickListener(new View.OnClickListener() {

        				@Override
        				public void onClick(View v) {

       						 // Same confirm-then-send flow as the alias change, but calls
       						 // sendBuyChangeImg.
       						 new AlertDialog.Builder(PayManagement.this)
       						.setTitle("خرید تغییر نمایه")
       					    .setMessage("برای تغییر نمایه بیش از حد مجاز مبلغ 1000 ریال از حساب شما برداشته می شود، آیا می خواهید این عملیات انجام شود؟")
       					    .setPositiveButton("بله", new DialogInterface.OnClickListener()
       					    {
       					        public void onClick(DialogInterface dialog, int whichButton) 
       					        {
       								
       								  	final Handler handler = new Handler() {
       								        @Override
       								        public void handleMessage(Message msg) {
       								         	activityHelper.cancelLoading();
       								             
       								        }
       								    };
    								    final Thread checkUpdate = new Thread() {
       								        public void run() {
       								        	serverConnection.sendBuyChangeImg();
    		                				handler.sendEmptyMessage(0);
    		                			}
    		                		
    		                		
    		                		   };
    		                		   if(serverConnection.isOnline()){
    		                				checkUpdate.start();  
    		                				activityHelper.showLoading("");
    		                		   }


       					        }

       					    })
       					    .setNegativeButton("خیر", new DialogInterface.OnClickListener()
       					    {
       					        public void onClick(DialogInterface dialog, int whichButton) 
       					        {

       					        }

       					    })
       					    .show();          
        					
        					

        					

        				}
        			});
        			// The values come from the "money" and "buy_count" keys. If anything throws
        			// before the next step, the catch leaves the progress bar visible.
        			money.setText(dataMap.get("money"));
        			buyCount.setText(dataMap.get("buy_count"));



        			
        			progressBar.setVisibility(View.GONE);

        		}catch(Exception e){
        			e.printStackTrace();
        			
        		}
		    
		    }
		};
    	  // The fetch runs off the UI thread, and the Handler gets its message only after dataMap
    	  // has been assigned.
    	  final Thread checkUpdate = new Thread() {
		        public void run() {
		        	dataMap = serverConnection.getUserPaysInfo();
				handler.sendEmptyMessage(0);
			}
		



		   };
		   if(serverConnection.isOnline()){
				checkUpdate.start();  
		   }			

		
		
	}
	/**
	 * Called on first start and on every return to this screen, so the figures are fetched again
	 * each time the user comes back.
	 */
	protected void onResume() {

		try{


			overridePendingTransition(R.anim.fadeout, R.anim.fadein);

			// Whether online is checked here and again inside showUserData; when offline the
			// spinner is hidden and no fetch starts.
			if(serverConnection.isOnline()){
	  				progressBar.setVisibility(View.VISIBLE);
	  				showUserData();
            }else{

      				progressBar.setVisibility(View.GONE);

	  				
	  			}

		}catch(Exception e){
			e.printStackTrace();
			   
		}
		super.onResume();
	}
	/**
	 * Asks for the user code to exchange with, then opens a second dialog to confirm the charge.
	 * The request is sent only after both positive buttons are pressed.
	 */
	private void showExchange() {

	    final EditText input = new EditText(PayManagement.this);
		 new AlertDialog.Builder(PayManagement.this)
		.setTitle("تعویض کاربری")
	    .setMessage("کد کاربری که قصد تعویض با آن را دارید به صورت فقط عددی وارد کنید")
	    .setView(input)
	    .setPositiveButton("تایید", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {

	        	if(fn.isNumeric(input.getText().toString().trim())){
	        		// Runs only after fn.isNumeric accepts the text, and rejects an empty trimmed
	        		// entry with its own toast.
	        		if(input.getText().toString().trim().length()  > 0){
	 						 // The nested confirmation keeps the entered code in the outer
	 						 // dialog's final input field, which the worker reads when the request
	 						 // is sent.
	 						 new AlertDialog.Builder(PayManagement.this)
	       						.setTitle("خرید تعویض کاربری")
	       					    .setMessage("برای تعویض کاربری مبلغ 100000 ریال از حساب شما برداشته می شود، آیا می خواهید این عملیات انجام شود؟")
	       					    .setPositiveButton("بله", new DialogInterface.OnClickListener()
	       					    {
	       					        public void onClick(DialogInterface dialog, int whichButton) 
	       					        {
	       								
	       								  	final Handler handler = new Handler() {
	       								        @Override
	       								        public void handleMessage(Message msg) {
	       								         	activityHelper.cancelLoading();
	       								             
	       								        }
	       								    };
	    								    final Thread checkUpdate = new Thread() {
	       								        public void run() {
	       								        	// The code is passed through fn.arabicToDecimal
	       								        	// before it is sent.
	       								        	serverConnection.sendBuyUserExchange(fn.arabicToDecimal(input.getText().toString().trim()) );
	    		                				handler.sendEmptyMessage(0);
	    		                			}
	    		                		
	    		                		
	    		                		   };
	    		                		   if(serverConnection.isOnline()){
	    		                				checkUpdate.start();  
	    		                				activityHelper.showLoading("");
	    		                		   }


	       					        }

	       					    })
	       					    .setNegativeButton("خیر", new DialogInterface.OnClickListener()
	       					    {
	       					        public void onClick(DialogInterface dialog, int whichButton) 
	       					        {

	       					        }

	       					    })
	       					    .show();  
	        			
	        			
	        		}else{
		        			activityHelper.showToast("لطفا موارد خواسته شده را وارد کنید", 0);
	        		}
	        			
		        }else{
	        			activityHelper.showToast("لطفا مقدار ورودی به صورت عددی وارد شود",  0);
	        	}
	        }


	    })
	    .setNegativeButton("انصراف", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {

	        }

	    })
	    .show();          
	
	
	}
	/**
	 * Builds one dialog with two stacked fields, recipient code first and amount second, and sends
	 * the transfer on a worker thread after the amount passes validation.
	 */
	public void showTransferMoney(){
		
		
	
		
		// Set up the input
	    final EditText money = new EditText(PayManagement.this);
	    
	    // A vertical LinearLayout lets a single AlertDialog view hold both fields.
	    final LinearLayout layout = new LinearLayout(this);
	    layout.setOrientation(LinearLayout.VERTICAL);

	    final EditText id = new EditText(PayManagement.this);
	    id.setHint("کد کاربری گیرنده وجه");
	    layout.addView(id);
	    
	    money.setHint("مبلغ به ریال");
	    layout.addView(money);

		 new AlertDialog.Builder(PayManagement.this)
		.setTitle("انتقال وجه")
	    .setMessage(":کد کاربری و مبلغ مورد نظر را وارد کنید")
	    .setView(layout)
	    .setPositiveButton("تایید", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
	        	
	        	// Only the amount is validated here; the recipient code goes on unchecked, apart
	        	// from the conversion in the request.
	        	if(fn.isNumeric(money.getText().toString().trim())){
	        		// The amount must be at least 1000. For example, "999" shows the
	        		// minimum-amount toast, while "1000" starts the transfer.
	        		if(Integer.valueOf(money.getText().toString().trim()) >= 1000){
					  	final Handler handler = new Handler() {
					        @Override
					        public void handleMessage(Message msg) {
					         	activityHelper.cancelLoading();
					             
					        }
					    };
					    final Thread checkUpdate = new Thread() {
					        public void run() {
					        	// Both the recipient code and the amount are converted with
					        	// fn.arabicToDecimal before being sent.
					        	serverConnection.sendBuyTransferMoney(fn.arabicToDecimal(id.getText().toString().trim()),  fn.arabicToDecimal(money.getText().toString().trim()));
							handler.sendEmptyMessage(0);
						}
						
						
						   };
						   // As in the other actions, nothing is sent and no loading indicator
						   // appears when offline.
						   if(serverConnection.isOnline()){
								checkUpdate.start();  
								activityHelper.showLoading("");
						   }
	        		}else{
	        			activityHelper.showToast("حداقل مبلغ باید 1000 ریال باشد", 1);
	        		}

	        	}else{
	        		activityHelper.showToast("مقدار عددی و به انگلیسی وارد کنید", 1);
	        	}
	        }

	    })
	    .setNegativeButton("انصراف", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {

	        }

	    })
	    .show();          

	
	
	}
	


}
