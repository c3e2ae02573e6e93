/*
 * Shows one chat group's details screen: its image, name, date, member count, a paged member list,
 * and, for admins, pending join requests. Each server call runs on a plain background Thread that
 * writes its reply into a shared field (infoMap, requestList, resultMap, requestCount, groupImg,
 * List). The thread then posts an empty message, or a Runnable, so that a Handler or runOnUiThread
 * applies the result to the views on the UI thread. onResume starts the image, info and member
 * loads. The info reply sets memberType, and the value 2 switches on the admin-only request
 * button, rename button, image management and member delete buttons.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
 * Activity that hosts the group screen and the two list adapters; the adapters reach into its
 * fields (connection, helper, memberType, myList, adapter) directly.
 */
public class GroupsInfo extends SherlockActivity{
    conn connection = null;
    fn helper = null;
    /**
     * Stays 0 unless the launching intent carries group_id; every server call below is keyed on
     * it.
     */
    Integer GroupID = 0;
    String GroupName = "";
    /**
     * Backing list of membersAdapter; pages are appended by returnRes, and the context menu and
     * removeMember index into it by row position.
     */
    ArrayList<HashMap<String, String>> myList = new ArrayList<HashMap<String, String>>();
    /**
     * Most recent page fetched by loadMoreListItems on a worker thread, handed to returnRes on the
     * UI thread to be appended.
     */
    protected ArrayList<HashMap<String, String>> List;
    protected Dialog BGDialog;
    protected requestListAdapter requestAdapter;
    /**
     * Replaced wholesale by the background fetch in showRequest; the request dialog, its click
     * handler and sendRequestResult all address entries by position.
     */
    protected ArrayList<HashMap<String, String>> requestList;
    /**
     * Shared reply slot for member deletion and request answers; each handler checks it for a
     * result_msg key.
     */
    protected HashMap<String, String> resultMap;
    /**
     * Set once a page comes back empty and never cleared, so after that the footer is gone and no
     * further pages are requested.
     */
    protected boolean end_user_sms;
    membersAdapter adapter;
    /**
     * Guards the scroll listener so only one page load is in flight; returnRes clears it unless
     * the end of the list was reached.
     */
    boolean loadingMore = false;
    protected Integer requestCount;
    /**
     * Parsed from the member_type value in the info reply; it stays 0 until then or if parsing
     * fails.
     */
    Integer memberType = 0;
    ListView reqList;
    private AlertDialog alertDialog;
    
    
    private RelativeLayout btn_top;
    private TextView request_count;
    LinearLayout lnrInfo;
    LinearLayout lnr_online;
    ProgressBar progressBar;
    ListView list;
    CheckBox notifyCheck;
    CheckBox check_friend_allow;
    CheckBox check_friend_msg_allow;
    CheckBox check_msg_allow;
    View footerView;
    ImageLoader imageLoader; 
    private SharedPreferences myPrefs;
    View content;
    /**
     * Shared by the info load, the notify toggle and the exit request; each one replaces it with
     * its own server reply.
     */
    HashMap<String, String> infoMap;
    Bitmap groupImg;
    ImageView group_img;

    /**
     * Builds the views and listeners but starts no network load; loading happens in onResume, so
     * it repeats each time the screen comes back to the front. super.onCreate is called last,
     * after all setup.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
    	setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        LayoutInflater li = LayoutInflater.from(this);
        content = li.inflate(R.layout.groups_info, null);
        myPrefs = getSharedPreferences("p", MODE_PRIVATE);
        // Background colour comes from the "back_color" preference in the private "p" file,
        // falling back to #292929.
        content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
        setContentView(content);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("اطلاعات گروه");

        connection = new conn(this);
        helper = new fn(this);
        
        progressBar = (ProgressBar)findViewById(R.id.pb);
        lnrInfo = (LinearLayout)findViewById(R.id.groups_info_lnr);
        notifyCheck = (CheckBox)findViewById(R.id.groups_info_chk_notify);
        list = (ListView)findViewById(R.id.groups_info_members_list); 
        
        Bundle extras = getIntent().getExtras(); 
        // Without extras, GroupID stays 0 and GroupName stays empty.
        if(extras !=null){
        	this.GroupID = extras.getInt("group_id");
        	this.GroupName = extras.getString("group_name");
        }
        
        group_img = (ImageView)findViewById(R.id.groups_info_img);
        
        imageLoader=ImageLoader.getInstance();
        imageLoader.init(fn.getConfig(getApplicationContext()));
        //show request button as on top
        View customView = li.inflate(R.layout.custom_menu, null);
        // Custom action-bar button for join requests; it starts hidden and only checkRequest shows
        // it, when the pending count is nonzero.
        btn_top=(RelativeLayout)customView.findViewById(R.id.custom_btn_1);
        btn_top.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 
				 showRequest();
			 }
		 });
         
        
        ImageView img=(ImageView)btn_top.findViewById(R.id.custom_menu_img1);
        img.setImageResource(R.drawable.add_friend);

        request_count=(TextView)btn_top.findViewById(R.id.custom_menu_count1);
        btn_top.setVisibility(View.GONE);
        actionBar = getSupportActionBar();
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(Gravity.RIGHT));
        actionBar.setDisplayShowCustomEnabled(true);
        //footer
        footerView = ((LayoutInflater) getApplicationContext()
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
               .inflate(R.layout.loading_footer, null, false);
        
        ImageView iv=(ImageView)footerView.findViewById(R.id.loading_more_img);
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate1);
        ((BitmapDrawable) iv.getDrawable()).setAntiAlias(true);
        // The spinner animation is started on the footer image, then reset and restarted.
        iv.startAnimation(rotate);
        rotate.reset();
        rotate.start();
        // Footer is added as not selectable before showMembers calls setAdapter, which older
        // ListView versions require for footers to show.
        list.addFooterView(footerView,null,false);
        //buttons
        Button btnExit = (Button)findViewById(R.id.groups_info_btn_exit);
        
        btnExit.setOnClickListener(new OnClickListener() {
    		public void onClick(View view) {
    			ShowExitGroup();
    		}
    	});
        
        group_img.setOnClickListener(new OnClickListener() {
      		public void onClick(View view) {
      			// Non-admins open the viewer screen, and admins (memberType 2) open the management
      			// screen; the "type" extra is a String "2" in the first branch and an int 2 in the
      			// second.
      			if(memberType != 2){
      				Intent i = new Intent(getApplicationContext(), UserImgShow.class);
      	            i.putExtra("user_id" , GroupID.toString());
      	            i.putExtra("type" , "2");
      	        	startActivity(i);
      			}else{
      				Intent i = new Intent(getApplicationContext(), UserImgManage.class);
      	            i.putExtra("user_id" , GroupID.toString());
      	            i.putExtra("type" , 2);
      	        	startActivity(i);
      			}
        		
      		}
      	});
        
        // Sends the checkbox's new state (1 when checked, 0 when not) to the server; the reply
        // lands in infoMap, and the handler only ends the loading indicator.
        notifyCheck.setOnClickListener(new OnClickListener() {
      		public void onClick(View view) {  			
      			infoMap = null;
  				infoMap = new HashMap<String, String>();
  				final Handler handler =new Handler(){
  		        	@Override
	                  	public void handleMessage(android.os.Message msg) {
  		        		try{
  		        			helper.cancelLoading();
                              }
  		        		catch(Exception e){
            				e.printStackTrace();
            			}
  		        	}
  		        };
  		        // The message is sent after the try block, so the loading indicator is cancelled
  		        // even when the request throws.
  		        final Thread checkUpdate = new Thread() {
  					public void run() {
  						try{
  							
  							if(notifyCheck.isChecked()){
  								infoMap = connection.sendGroupInfoNotifyCheck(1 , GroupID);
  							}else{
  								infoMap = connection.sendGroupInfoNotifyCheck(0, GroupID);
  							}
  							
  			    			
  					    }catch (Exception e) {
  							e.printStackTrace();
  						}
  						handler.sendEmptyMessage(0);
  					}
  				};
  				// When offline nothing is sent and no indicator appears, while the checkbox keeps
  				// its toggled state.
  				if(connection.isOnline()){
  					helper.showLoading("");
  					checkUpdate.start();
  				}
      		}
      	});
        list.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){
        	@Override
            public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
                // ArrayAdapter reports an item's position as its id, so info.id doubles as the
                // index into myList.
                AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

                menu.setHeaderTitle(myList.get((int)info.id).get("user_name"));
                     
                
                menu.add("مشاهده اطلاعات کاربر").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                    	try{
                    		// Opening the user's profile requires a connection; otherwise only a
                    		// toast is shown.
                    		if(connection.isOnline()){
    	                    	Intent i = new Intent(GroupsInfo.this,UserInfo.class);
    	                        i.putExtra("u_id", myList.get((int)info.id).get("user_id"));
    	                    	startActivity(i);
                    		}else{
                    			helper.showToast("برای مشاهده اطلاعات کاربر باید به اینترنت متصل شوید", Toast.LENGTH_SHORT);
                    		}
                    	}
                    	catch(Exception e){
                    		e.printStackTrace();
                    		Toast.makeText(getApplicationContext(),"خطا در نمایش اطلاعات کاربر", Toast.LENGTH_SHORT).show();
                    	}
                   	 // Returning false lets the menu's normal item handling continue.
                   	 return false;
                    }
                }); 
                
                menu.add("ارسال پیام خصوصی").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                    	    try {
                    	    	// Passes the member's user_name and user_id to helper.sendMsg; any
                    	    	// exception becomes an error toast.
                    	    	helper.sendMsg(myList.get((int)info.id).get("user_name"), myList.get((int)info.id).get("user_id"));
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(),
										"خطا در دریافت اطلاعات", Toast.LENGTH_SHORT)
										.show();
							}
                   	 return false;
                    }
                });               
            }	
        
        });
        // Called after all views and listeners are set up.
        super.onCreate(savedInstanceState);
    }
    /**
     * Shows a progress dialog, then, when online, fetches the group's join requests on a worker
     * thread and opens them in a dialog with a list. Tapping a request offers reviewing it,
     * viewing the user or messaging them.
     */
    protected void showRequest() {
    	final   ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا کمی صبر کنید...");
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    	// Offline, the progress dialog is dismissed at once and only a toast is shown.
    	if(connection.isOnline()){
    		try{
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			 builder.setTitle("درخواست های عضویت");
	            
	            reqList = new ListView(this);
	            reqList.setBackgroundResource(R.color.white1);
	            reqList.setCacheColorHint(getResources().getColor(R.color.white1));
	            // Created on the UI thread, so handleMessage runs there and may build and show
	            // dialogs.
	            final Handler handler =new Handler() {
	                @Override
	                public void handleMessage(android.os.Message msg) {
	                    try{
	                    	if(!requestList.isEmpty()){
	                    		// Only a list whose first entry carries member_id is treated as
	                    		// real requests; an empty list gives the "no requests" toast
	                    		// instead.
	                    		if(requestList.get(0).containsKey("member_id")){
	                    			progressDialog.dismiss();
	                    			requestAdapter = new requestListAdapter(GroupsInfo.this, requestList);
	                    			reqList.setAdapter(requestAdapter);

	                    			// The outer builder, already titled, gets reqList as its
	                    			// content only once data exists, so the dialog never opens
	                    			// empty.
	                    			builder.setView(reqList);
	                    			Dialog dialog = builder.create();
	                    			dialog.show();
	    	                        reqList.setOnItemClickListener(new OnItemClickListener() {
	    	                          public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
	    	                        	  try{
	    	                        		  final CharSequence[] Items = {"بررسی عضویت","اطلاعات کاربر","ارسال پیام خصوصی"};
	    	                        		  AlertDialog.Builder builder = new AlertDialog.Builder(GroupsInfo.this);
	    	      	                          // pos is the tapped row, and the same index is used
	    	      	                          // for all three actions below, so requestList must
	    	      	                          // not change in between.
	    	      	                          builder.setTitle(requestList.get(pos).get("user_name"));
	    	      	                          builder.setItems(Items, new DialogInterface.OnClickListener() {
	  	        	  	                        public void onClick(DialogInterface dialog, int item) {
	  	               	                    	 if(connection.isOnline()){
		  		               		        		  // Choices follow the order of Items: 0 opens the
		  		               		        		  // accept/reject prompt, 1 opens the user's profile
		  		               		        		  // and 2 starts a private message.
		  		               		        		  switch (item) {
		  	      	                                   case 0:
		  	      	                                        // بررسی عضویت
		  			               	               		  showAcceptRequest(pos,requestList.get(pos).get("member_id"),requestList.get(pos).get("user_name"));
		  	      	                                       break;
		  	      	                                   case 1:
		  	                                               // نمایش اطلاعات کاربر
		  	      	                                	  Intent i = new Intent(getApplicationContext(),UserInfo.class);
		  	      	                                	  i.putExtra("u_id", requestList.get(pos).get("user_id"));
		  	      	                               	      startActivity(i);
		  	      	                                   break;
		  	      	                                   case 2:
		  	      	                               	  	helper.sendMsg(requestList.get(pos).get("user_name"), requestList.get(pos).get("user_id"));
		  	      	                               break;
		  	                                          } 
	  	               	                    	 }else{
	  	               	                    		// The connection is checked again at tap time,
	  	               	                    		// because the dialog may stay open for a while.
	  	               	                    		helper.showToast("برای انجام این عملیات باید به اینترنت متصل شوید", Toast.LENGTH_LONG);
	  	               	                    	 }
	  	              	              	  }
	  	             	              });
	  	             					AlertDialog alert = builder.create();				
	  	             					alert.show();
	    	                        	  }catch(Exception e){
	    	                        		  e.printStackTrace();
	    	                        	  }
	    	                          }
	    	                        });
	                    		}
	                    	 }else{
	                    		 progressDialog.dismiss();
	                    		 helper.showToast("درخواستی وجود ندارد", Toast.LENGTH_SHORT);
	                    	 }
	
	                    }catch(Exception e){
	                    	e.printStackTrace();
	                    }
	                }
	            };
	            Thread checkUpdate = new Thread(){
	                public void run(){
	                    // The connection is checked again on the worker thread; if it fails here,
	                    // requestList keeps whatever it held before.
	                    if(connection.isOnline()){
		                   	try{
		                   		requestList = connection.getGroupRequestList(GroupID);
		                    }
		                    catch(Exception e){
		                        e.printStackTrace();
		                    }
	                    }
	                    // Sent whether or not the fetch succeeded, so the handler decides what to
	                    // show.
	                    handler.sendEmptyMessage(0);
	                }
	            };
	            checkUpdate.start();
    		}catch(Exception e){
    			Toast.makeText(getApplicationContext(),"خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
    			e.printStackTrace();
    		}
        }else{
             progressDialog.dismiss();
             Toast.makeText(getApplicationContext(),"برای مشاهده کاربران آنلاین باید به اینترنت متصل شوید", Toast.LENGTH_SHORT).show();
        }
	}
	/**
	 * Asks for confirmation and, on yes, sends the leave request; a successful reply clears the
	 * group's local messages and closes the screen with RESULT_OK.
	 */
	protected void ShowExitGroup() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Not cancelable, so the user has to answer yes or no.
        alert.setCancelable(false);
         
        alert.setTitle(GroupName);
        alert.setMessage("آیا می خواهید این گروه را ترک کنید و پیام های آن را حذف نمایید؟");
        
        alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		infoMap = null;
  				infoMap = new HashMap<String, String>();
  				final Handler handler =new Handler(){
  		        	@Override
	                  	public void handleMessage(android.os.Message msg) {
  		        		try{
  		        			helper.cancelLoading();
  		        			// Only a reply containing result_msg counts as success; any other
  		        			// reply leaves the screen open with the loading indicator cancelled.
  		        			if(infoMap.containsKey("result_msg")){
  		        				helper.clearGroupMsgs(GroupID);
	  		            		Intent intent = new Intent();
	  		                    // Reports RESULT_OK with an empty intent to the activity that
	  		                    // started this one for a result.
	  		                    setResult(RESULT_OK , intent);
	  		                    finish();
	  		                    finish();
  		                       }
                              }
  		        		catch(Exception e){
            				e.printStackTrace();
            			}
  		        	}
  		        };
  		        final Thread checkUpdate = new Thread() {
  					public void run() {
  						try{
  							infoMap = connection.sendGroupExit(GroupID);			
  					    }catch (Exception e) {
  							e.printStackTrace();
  						}
  						handler.sendEmptyMessage(0);
  					}
  				};
  				// Offline, the confirmation closes and nothing is sent.
  				if(connection.isOnline()){
  					helper.showLoading("");
  					checkUpdate.start();
  				}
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
	 * Order of loads: image, then info (which sets memberType and may start checkRequest), then
	 * the member list. The adapter is rebuilt on every resume over the same myList, which is not
	 * cleared.
	 */
	@Override
    protected void onResume() {
		showImg();
        getGroupInfo();
        showMembers();   
    	super.onResume();
    }
    /**
     * Hides the request button, then fetches the pending-request count in the background; the
     * handler shows the button and badge only when the count is nonzero.
     */
    private void checkRequest() {
    	btn_top.setVisibility(View.GONE);
		final  Handler handler =new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // requestCount is unboxed here; for example, a count of 3 shows the button with
                // the badge text "3".
                if(requestCount != 0){
                	request_count.setVisibility(View.VISIBLE);
                	btn_top.setVisibility(View.VISIBLE);
                	request_count.setText(requestCount.toString());
                }
                
            }
        };
        Thread checkUpdate = new Thread(){
            public void run(){
            	requestCount = connection.getGroupMemberRequestCount(GroupID);
            	handler.sendEmptyMessage(0);
            }
        };
        if(connection.isOnline()){
        	checkUpdate.start();
        }
	}
	/**
	 * Loads the group details in the background and fills the info panel. A reply with group_date
	 * is treated as success; a reply with error_code closes the screen.
	 */
	private void getGroupInfo() { 	
        final  Handler handler =new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                try{
                	if(!infoMap.isEmpty()){
                		if(infoMap.containsKey("group_date")){
                			progressBar.setVisibility(View.GONE);
                            lnrInfo.setVisibility(View.VISIBLE);
                            
                            TextView gName = (TextView)findViewById(R.id.groups_info_txt_name);
                            TextView gDate = (TextView)findViewById(R.id.groups_info_txt_date);
                            TextView gMembersCount = (TextView)findViewById(R.id.group_info_txt_members_count);
                            ImageButton btnChangeName = (ImageButton)findViewById(R.id.group_info_btn_change_name);
                            
                            btnChangeName.setOnClickListener(new OnClickListener() {
                        		public void onClick(View view) {
                        			showChangeName();
                        		}
                        	});
                          
                            // The name shown comes from the launching intent, not from the server
                            // reply.
                            gName.setText(GroupName);
                            gDate.setText(infoMap.get("group_date"));
                            // Member count is shown in parentheses, e.g. "( 12 )" for
                            // group_members "12".
                            gMembersCount.setText("( "+infoMap.get("group_members")+" )");
                            try{
                            	memberType = Integer.valueOf(infoMap.get("member_type"));
                            	// memberType is an Integer compared with an int literal, so it is
                            	// unboxed and compared by value.
                            	if(memberType == 2){
                            		// The request count is fetched only for admins, and only after
                            		// their role is known.
                            		checkRequest();
                            		btnChangeName.setVisibility(View.VISIBLE);
                            	}else{
                            		btnChangeName.setVisibility(View.GONE);
                            	}
                            }catch(Exception e){
                            	e.printStackTrace();
                            }
                            // Notification checkbox mirrors group_notify: "1" checks it and
                            // anything else unchecks it.
                            if(infoMap.get("group_notify").equals("1")){
                            	notifyCheck.setChecked(true);
                           }else{
                           	notifyCheck.setChecked(false);
                           }
                		}else if(infoMap.containsKey("error_code")){
                			finish();
                			onDestroy();
                		}
            		}
                          
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        Thread checkUpdate = new Thread(){
            public void run(){
                infoMap = connection.getGroupInfo(GroupID);
                handler.sendEmptyMessage(0);
            }
        };
        if(connection.isOnline()){
        	progressBar.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the panel's layout space while the progress bar shows during the
            // load.
            lnrInfo.setVisibility(View.INVISIBLE);
        	checkUpdate.start();
        }
        
    }
	
	/**
	 * Loads the group image synchronously on a worker thread through the image loader, then shows
	 * it on the UI thread scaled to a 70dp square.
	 */
	private void showImg(){
		final  Handler handler =new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
            	try{
                	group_img.setImageDrawable(
             			new BitmapDrawable(
             				Bitmap.createScaledBitmap(groupImg,
             						getScale(70),getScale(70), false))
             			);
                	
                }catch(IllegalStateException e){
         		   e.printStackTrace();
         	   }catch(Exception e){
         		   e.printStackTrace();
         	   }
            }
        };
        Thread checkUpdate = new Thread(){
            public void run(){
            	try{
	            	// getImg builds the image address from the group id with the arguments 1 and
	            	// 2; if loading throws, no message is posted and the current image stays.
	            	groupImg = imageLoader.loadImageSync(connection.getImg(GroupID.toString() , 1 , 2));
	            	handler.sendEmptyMessage(0);
            	}catch (Exception e) {
            		e.printStackTrace();
				}
            	
            }
        };
        checkUpdate.start();
	}
	/**
	 * Converts dp to pixels with rounding: size 70 at density 1.5 gives 70 × 1.5 + 0.5 = 105.5,
	 * truncated to 105.
	 */
	public int getScale(int size){
    	
		float scale = this.getResources().getDisplayMetrics().density;
    	int pixels = (int) (size * scale + 0.5f);
		
    	return pixels;
    }
	/**
	 * Rows for the join-request dialog; each inflated row keeps its looked-up views in a
	 * StockQuoteView tag so recycled rows skip findViewById.
	 */
	public class requestListAdapter extends ArrayAdapter {
        private final Activity activity;
        private final ArrayList<HashMap<String,String>> items;
        private ImageLoader imageLoader;
        
        public requestListAdapter(Activity a, ArrayList<HashMap<String, String>> l) {
            super(a, R.layout.group_request_row, l);
            this.activity = a;
            this.items = l;
            imageLoader=ImageLoader.getInstance();
 	        imageLoader.init(fn.getConfig(getApplicationContext()));
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            StockQuoteView sqView = null;
            try{
	            	// A null convertView means a new row; otherwise the holder saved in the tag is
	            	// reused.
	            	if (rowView == null) {
		            	rowView = activity.getLayoutInflater().inflate(R.layout.group_request_row, null);
		                // configure view holder
		                sqView = new StockQuoteView();   
		                sqView.lnr=(RelativeLayout) rowView.findViewById(R.id.msg_row_lnr);
		                sqView.img = (ImageView) rowView.findViewById(R.id.msg_row_img);
		                sqView.userName = (TextView) sqView.lnr.findViewById(R.id.member_row_username);
		                sqView.date = (TextView) sqView.lnr.findViewById(R.id.member_row_date);
		                sqView.type = (TextView) sqView.lnr.findViewById(R.id.member_row_type);
		                rowView.setTag(sqView);
	            	} else {
		                sqView = (StockQuoteView) rowView.getTag();
	            	}
            }catch(Exception e){
            	e.printStackTrace();
            }
            try{
	            	// Binds the avatar, name and request date; the avatar address comes from
	            	// getImg with the user_id and the arguments 1 and 1.
	            	if (items.size() >0) {
	            		imageLoader.displayImage(connection.getImg(items.get(position).get("user_id") ,1,1), sqView.img, fn.options, new AnimateFirstDisplayListener());
	            		sqView.userName.setText(items.get(position).get("user_name"));
	            		sqView.date.setText(items.get(position).get("member_date"));
	            	}
            	   }catch(Exception e){
            		   e.printStackTrace();
            	}
            return rowView;
        }
        protected class StockQuoteView {
        	protected RelativeLayout lnr;
        	protected RelativeLayout rlt;
            protected TextView userName;
            protected TextView date;
            protected TextView type;
            protected ImageView img;
           
        }
    }
	/**
	 * Rows for the group's member list over myList, using the same view-holder approach plus a
	 * delete button.
	 */
	public class membersAdapter extends ArrayAdapter {
        private final Activity activity;
        private final ArrayList<HashMap<String,String>> items;
        private ImageLoader imageLoader;
        
        public membersAdapter(Activity a, ArrayList<HashMap<String, String>> l) {
            super(a, R.layout.group_members_row, l);
            this.activity = a;
            this.items = l;
            imageLoader=ImageLoader.getInstance();
 	        imageLoader.init(fn.getConfig(getApplicationContext()));
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            StockQuoteView sqView = null;
            try{
	            	if (rowView == null) {
		            	rowView = activity.getLayoutInflater().inflate(R.layout.group_members_row, null);
		                // configure view holder
		                sqView = new StockQuoteView();   
		                sqView.lnr=(RelativeLayout) rowView.findViewById(R.id.msg_row_lnr);
		                sqView.img = (ImageView) rowView.findViewById(R.id.msg_row_img);
		                sqView.userName = (TextView) sqView.lnr.findViewById(R.id.member_row_username);
		                sqView.date = (TextView) sqView.lnr.findViewById(R.id.member_row_date);
		                sqView.type = (TextView) sqView.lnr.findViewById(R.id.member_row_type);
		                sqView.btnDel = (Button) sqView.lnr.findViewById(R.id.member_row_btn_del_member);
		                
		                rowView.setTag(sqView);
	            	} else {
		                sqView = (StockQuoteView) rowView.getTag();
	            	}
            }catch(Exception e){
            	e.printStackTrace();
            }
            try{
	            	if (items.size() >0) {
	            		
	            		imageLoader.displayImage(connection.getImg(items.get(position).get("user_id") ,1,1), sqView.img, fn.options, new AnimateFirstDisplayListener());
	            		// Members whose online value is "1" get a #33b5e5 name, and all others get
	            		// white.
	            		if(items.get(position).get("online").equals("1")){
	            			sqView.userName.setTextColor(Color.parseColor("#33b5e5"));
	            		}else{
	            			
	            			sqView.userName.setTextColor(Color.WHITE);
	            		}
	            		sqView.userName.setText(items.get(position).get("user_name"));
	            		// member_type "1" leaves the label empty; any other value shows the admin
	            		// label.
	            		if(items.get(position).get("member_type").equals("1")){
	            			sqView.type.setText("");
	            		}else{
	            			sqView.type.setText("مدیر");
	            		}
	            		sqView.date.setText(items.get(position).get("member_date"));
	            		// Delete appears only on ordinary members (type "1"), and only when the
	            		// viewer is an admin.
	            		if(items.get(position).get("member_type").equals("1") && memberType == 2){
	            			sqView.btnDel.setVisibility(View.VISIBLE);
	            		}else{
	            			sqView.btnDel.setVisibility(View.GONE);
	            		}
	            		// The listener is set again on every bind, so a recycled row deletes the
	            		// member at its current position, not a stale one.
	            		sqView.btnDel.setOnClickListener(new OnClickListener() {
	                  		public void onClick(View view) {
	                  			removeMember(items.get(position).get("member_id") , position);
	                  		}
	                  	});
	            	}
            	   }catch(Exception e){
            		   e.printStackTrace();
            	}
            return rowView;
        }
        protected class StockQuoteView {
        	protected RelativeLayout lnr;
        	protected RelativeLayout rlt;
            protected TextView userName;
            protected TextView date;
            protected TextView type;
            protected ImageView img;
            protected Button btnDel;
           
        }
        /**
         * Confirms, then asks the server to delete the member; on a result_msg reply the row at
         * pos is dropped from myList and the list refreshes.
         */
        protected void removeMember(final String member_id , final Integer pos){
    		AlertDialog.Builder alert = new AlertDialog.Builder(GroupsInfo.this);
            alert.setCancelable(false);
             
            alert.setTitle(GroupName);
            alert.setMessage("آیا می خواهید این کاربر را از گروه حذف کنید؟");
            
            alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {


      				final Handler handler =new Handler(){
      		        	@Override
    	                  	public void handleMessage(android.os.Message msg) {
      		        		try{
      		        			helper.cancelLoading();
      								if(resultMap.containsKey("result_msg")){
      									// Looks up the entry at pos and removes it by equality,
      									// which takes out the first map equal to it.
      									myList.remove(myList.get(pos));
      									adapter.notifyDataSetChanged();
      								}       		        			
                                  }catch(IllegalStateException e){
      	        				   e.printStackTrace();
      	        			   }catch(Exception e){
      	        				   e.printStackTrace();
      	        			   }
      		        	}
      		        };
      		        final Thread checkUpdate = new Thread() {
      					public void run() {
      						try{
      							resultMap = connection.sendGroupMemberDelete(member_id);
      							// The message is posted only when the request returns without
      							// throwing.
      							handler.sendEmptyMessage(0);
      					    }catch (Exception e) {
      							e.printStackTrace();
      						}
      					}
      				};
      				if(connection.isOnline()){
      					helper.showLoading("");
      					checkUpdate.start();
      				}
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
    }
	
    /**
     * Worker-thread page loader. It pages by the member_id of the last loaded member, 20 per page;
     * for example, if the last row has member_id "57", the next call is getGroupMembers(GroupID,
     * 57, 20), and the first page uses 0.
     */
    private Runnable loadMoreListItems = new Runnable() {
        @Override
        public void run() {
            try{
            	// Set again here because it is already true when started from onScroll.
            	loadingMore = true;
            	
                // Reset to an empty list first, so when offline returnRes appends nothing and
                // clears loadingMore, and the next scroll retries.
                List = new ArrayList<HashMap<String, String>>();
                if(connection.isOnline()){

                	// Both conditions test the same thing: at least one member already loaded.
                	if((myList.size() >= 1) && !myList.isEmpty()){
                		
                		List = connection.getGroupMembers(GroupID, Integer.valueOf(myList.get(myList.size()-1).get("member_id")), 20);
                		if(List.size() == 0){
                			// An empty page marks the end of the member list.
                			end_user_sms = true;
                		}
                	}else{
                		List = connection.getGroupMembers(GroupID, 0, 20);
                		if(List.size() == 0){
                			end_user_sms = true;
                		}
                	}
                }
                // The page is appended to myList by returnRes, on the UI thread.
                runOnUiThread(returnRes);
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
    };
    /**
     * Posted to the UI thread because it changes the list's rows, footer and adapter.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
        	try{
        		// New members are appended before the end check, so a final page with items is
        		// still shown.
        		if(List.size()>0){
        			myList.addAll(List);
        		}
        		// At the end, the footer is removed and loadingMore stays true, so onScroll never
        		// starts another load.
        		if(end_user_sms){
        			list.removeFooterView(footerView);
        			loadingMore = true;
        		}else{
	                // The adapter is told about the new rows before loading is allowed again.
	                adapter.notifyDataSetChanged();
	                loadingMore = false;
        		}
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
    };
    /**
     * Wraps myList in a fresh adapter and installs the scroll listener that triggers page loads
     * when the last row comes into view.
     */
    private void showMembers(){
    	try{
            adapter = new membersAdapter(this, myList);
            list.setAdapter(adapter);
            list.setOnScrollListener(new OnScrollListener() {
		       @Override
		       public void onScrollStateChanged(AbsListView view, int scrollState) {
		       }
		    	   @Override
		    	   public void onScroll(AbsListView view, int firstVisibleItem,
		    	       int visibleItemCount, int totalItemCount) {
		    	       // totalItemCount includes the footer. For example, with 20 members plus the
		    	       // footer (21 rows), first visible 13 and 8 visible gives 21, which equals
		    	       // the total and starts a load; on an empty list the footer alone (0 + 1 ==
		    	       // 1) triggers the first page.
		    	       int lastInScreen = firstVisibleItem + visibleItemCount;
		    	            if((lastInScreen == totalItemCount) && !(loadingMore)){
		    	            	loadingMore = true;
		    	                    // A new thread per page, with no thread group, runs
		    	                    // loadMoreListItems.
		    	                    Thread thread =  new Thread(null, loadMoreListItems);
		    	                    thread.start();
		    	              }
		    	            }   
		    	          });
            
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
   
	//accept request
	private void showAcceptRequest(final Integer pos,final String member_id,final String user_name) {
		// Three buttons: yes sends value 1, the neutral button sends value 2, and cancel just
		// closes the prompt. member_id must be a numeric string because it is parsed with
		// Integer.valueOf.
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(user_name);
		alertDialog.setMessage("آیا عضویت این کاربر را تایید می کنید؟");
		alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE,"بله",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					sendRequestResult(Integer.valueOf(member_id),pos,1);
				}
		});
		alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL,"خیر",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				sendRequestResult(Integer.valueOf(member_id),pos,2);
			}
		});
		
		alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE,"انصراف", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				
			}
		});
		alertDialog.show();

	}
	/**
	 * Sends the admin's answer for one join request. On a result_msg reply it drops the request at
	 * pos and refreshes requestAdapter, so the open request dialog shrinks; it shares resultMap
	 * with removeMember.
	 */
	public void sendRequestResult(final Integer member_id , final Integer pos , final Integer value){
		final Handler handler =new Handler(){
        	@Override
                  	public void handleMessage(android.os.Message msg) {
        		try{				        			
        			helper.cancelLoading();
						if(resultMap.containsKey("result_msg")){
							requestList.remove(requestList.get(pos));
							requestAdapter.notifyDataSetChanged();
						}       		        			
                    }catch(IllegalStateException e){
        				   e.printStackTrace();
        			   }catch(Exception e){
        				   e.printStackTrace();
        			   }
        	}
        };
        final Thread checkUpdate = new Thread() {
			public void run() {
				try{
					resultMap = connection.sendGroupRequestResult(member_id , value);
					// Posted only when the request returns without throwing.
					handler.sendEmptyMessage(0);
			    }catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Offline, nothing is sent and no indicator is shown.
		if(connection.isOnline()){
			helper.showLoading("");
			checkUpdate.start();
		}
	}
    /**
     * Prompts for a new group name and sends it when the trimmed text is longer than four
     * characters; for example, "abcd" is rejected with a toast and "abcde" is sent.
     */
    private void showChangeName(){
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle("تغییر نام گروه");
    	alert.setMessage("نام جدید را وارد کنید");

    	// Set an EditText view to get user input 
    	final EditText input = new EditText(this);
    	alert.setView(input);

    	alert.setPositiveButton("تایید", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
	    	if(input.getText().toString().trim().length() > 4){
	  	        final Handler handler =new Handler(){
	  	        	@Override
	                	public void handleMessage(android.os.Message msg) {
	  	        		// Only ends the loading indicator.
	  	        		helper.cancelLoading();
	                      }
	  	        	};
	  	        	final Thread checkUpdate = new Thread() {
	  					public void run() {
	  						// The text is read again on the worker thread; the reply is ignored,
	  						// and GroupName and the shown name are not updated here.
	  						connection.sendGroupChangeName(GroupID.toString(), input.getText().toString().trim());
	  						handler.sendEmptyMessage(0);
	  					}
	  				};
	  				if(connection.isOnline()){
	  					checkUpdate.start();
	  					helper.showLoading("");
	  				}
	    	}else{
	    		helper.showToast("نام وارد شده کوتاه است", Toast.LENGTH_SHORT);
	    	}
    	  } 
    	});

    	// Cancel closes the prompt without sending anything.
    	alert.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int whichButton) {
    	    // Canceled.
    	  }
    	});

    	alert.show();
    }
    

}
