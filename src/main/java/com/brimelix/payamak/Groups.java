/*
 * Shows one group's message thread and lets the user post text or a picture to it. onCreate builds
 * the list and input views, then get_Msgs loads the first page on a worker thread; its handler
 * installs groupAdapter over myList and starts get_msg_more, whose two timer tasks poll the server
 * every 3 seconds and feed at most one new message per second into the list. sendMsg and sendFile
 * (reached after ImageGalleryTask uploads a picture) run the network call on a thread and append
 * the confirmed message through a Handler on the UI thread. onPause cancels the timer, onResume
 * restarts it once an adapter exists, and LoadMoreMsg puts older pages in front. myList is the
 * shared state: the adapter renders it and getLastMsgId reads its last entry, so it must stay in
 * ascending msg_id order.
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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Groups extends SherlockActivity{
	/**
	 * Stays null until get_Msgs' handler shows the first page; onResume tests it to decide whether
	 * polling can start yet.
	 */
	groupAdapter adapter= null;
	conn connection=null;
	fn helper=null;
	boolean logedIn=false;
	Boolean bb =  false;
	Integer firstChatId=0;
	String user_imei=null;
	Boolean logOut=false;
	Integer chatOnlineCount=0;
	Boolean onlineClick=false;
	/**
	 * Filled by the 3-second polling task and drained by the 1-second task. Both are scheduled on
	 * the same java.util.Timer, whose tasks run one after another on a single background thread,
	 * so the queue is never touched by two threads at once.
	 */
	Queue<HashMap<String, String>> QMsgs = new LinkedList<HashMap<String, String>>();
	Integer chatgroupID=0;
	/**
	 * Holds the page just fetched by get_Msgs or LoadMoreMsg on a worker thread. That call's
	 * handler reads it on the UI thread after the thread posts its empty message.
	 */
	ArrayList<HashMap<String, String>> myMsgList=new ArrayList<HashMap<String,String>>();
	/**
	 * Reply map from connection.sendGroupMsg, shared by sendMsg and sendFile. Their handlers read
	 * msg_id and msg_date on success, or lock_date and lock_reason for a refusal; an empty map
	 * means neither happened.
	 */
	HashMap<String, String> myMsgSend=new HashMap<String, String>();
	HashMap<String, String> chatExit=new HashMap<String, String>();
	/**
	 * Together with contextMenuClick, decides whether the list keeps following new rows: the
	 * scroll listener sets them and the context menu clears them.
	 */
	Boolean inLastPos=false;
	// true from onPause to onResume: a first page that loads meanwhile leaves polling to onResume
	Boolean paused=false;
	/**
	 * Set when a context menu opens so the next "at bottom" scroll event does not switch
	 * auto-scroll back on; the scroll listener resets it after one use.
	 */
	Boolean contextMenuClick=false;
	Integer private_id=0;
	Integer groupID=0;
	String groupName="";
	Integer lastMsgPos=0;
	protected Integer Typing=0;
	/**
	 * Written by the polling task when a reply carries an online count and reset to "" by the
	 * 1-second task after it updates the subtitle, so the subtitle only changes when a fresh count
	 * has arrived.
	 */
	protected String Onlines="0";
	ArrayList<String> deliveryList=new ArrayList<String>();
	Boolean More=false;
	int scrollState=0;
	
	/**
	 * Backing list of groupAdapter, holding every message shown, oldest first. New messages are
	 * appended at the end and older pages inserted at index 0, which keeps getLastMsgId pointing
	 * at the newest message.
	 */
	ArrayList<HashMap<String, String>> myList;
	protected Dialog BGDialog;
	Uri imageUri;
	TimerTask chatTask;
	SimpleAdapter onlineAdapter;
	ListView onlineList;
	TextView online_count;
	Integer private_user_id;
	String private_user_name;
	
	/**
	 * Group picture fetched by showImg's worker thread and scaled onto the action bar by its
	 * handler.
	 */
	Bitmap User_img;
	TextView text;
	ListView list;
	Button btn_send,btnMore;
	
	public ImageLoader imageLoader;
	
       /**
        * Progress dialog of a picture upload. It stays up through ImageGalleryTask and sendFile
        * and is dismissed by whichever step ends the attempt.
        */
       ProgressDialog dialog = null;
       
       /**
        * Path of the chosen picture, set in onActivityResult and read again by ImageGalleryTask.
        */
       private String filePath = null;
       private ImageView img;
     //actionbar
       private ActionBar actionBar;
       MenuItem actionMenuItem;
       /**
        * Downscaled picture produced by decodeFile; ImageGalleryTask compresses it for upload, and
        * null means decoding failed.
        */
       private Bitmap bitmap;
       /**
        * "Load more" header, added to the list only when get_Msgs finds at least 20 messages for
        * the group and removed once LoadMoreMsg gets a short or empty page.
        */
       private View headerView;
       private RelativeLayout rltMore;
       private ImageView loading,loadingMore;
       private Animation rotate,rotateMore;
       private Dialog emojiDialog;
       private View content;
       private String myID,myName;
       /**
        * Screen density, used by the adapter to turn the dp margins of each row into pixels.
        */
       float density;
       /**
        * Created anew by every get_msg_more call and cancelled in onPause, so polling only runs
        * while the screen is in front.
        */
       Timer timer;
       ExceptionReporter reporter;

       @Override
   	public boolean onCreateOptionsMenu(Menu menu) {
   		
   		// Items are identified by their numeric shortcut rather than an item id;
   		// onOptionsItemSelected switches on '1' and '5'. The '1' item stays in the overflow menu,
   		// the '5' item always shows in the bar.
   		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
   		menu.add("ارسال فایل").setNumericShortcut('5').setIcon(R.drawable.add_file).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
   		return true;
   	}
       @Override
   	public boolean onOptionsItemSelected(MenuItem item) {
   		
   		actionMenuItem = item;
           // The up arrow opens the group's info screen with request code 2; when that screen
           // returns RESULT_OK, onActivityResult closes this one too. Offline, only a toast is
           // shown.
           if (item.getItemId() == android.R.id.home) {
           	
           		if(connection.isOnline()){
           			
           			Intent i= new Intent(Groups.this,GroupsInfo.class);   				
           		    i.putExtra("group_id", groupID);
           		    i.putExtra("group_name", groupName);
   					startActivityForResult(i, 2);
           		}else{
           			helper.showToast("برای مشاهده اطلاعات گروه باید به اینترنت متصل شوید", Toast.LENGTH_SHORT);	
           		}
           	
           }
   		
   		// The home item is handled above; this switch only reacts to the shortcut characters
   		// assigned in onCreateOptionsMenu, and anything else falls to default.
   		switch (actionMenuItem.getNumericShortcut()) {
   		
   		
   		case '1'://بستن
   			finish();
            onDestroy();
   			break;
   			
   			
   		case '5'://ارسال عکس
   			addFile();
   			break;		
   			

   		default:
   			break;
   		}
   		
   		return super.onOptionsItemSelected(actionMenuItem);
   	}  
       /**
        * Opens the system chooser for any image type; the pick comes back to onActivityResult
        * under request code 1.
        */
       private void addFile() {
    	   
    	   try{
    	   Intent gintent = new Intent();
           gintent.setType("image/*");
           gintent.setAction(Intent.ACTION_GET_CONTENT);
           startActivityForResult(Intent.createChooser(gintent, "Select Picture"), 1);
           
    	   }catch (Exception e) {
               Log.e(e.getClass().getName(), e.getMessage(), e);
   		}   	   
	}
       @Override
   	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
           // Request code 1 is the picture picked from addFile; request code 2 is the return from
           // the group info screen.
           Log.e("onActivityResult", ""+requestCode);
           switch(requestCode){
           case 1:
               Uri selectedImageUri = null;
               if (resultCode == RESULT_OK)
                     selectedImageUri = data.getData();

               if( selectedImageUri != null){
                     try {

                           String filemanagerstring = selectedImageUri.getPath();
                           // The MediaStore path is preferred; the URI's own path is the fallback
                           // when getPath returns null, and a toast appears when neither is
                           // available.
                           String selectedImagePath = getPath(selectedImageUri);

                           if(selectedImagePath != null)
                               filePath = selectedImagePath;
                           else if(filemanagerstring != null)
                               filePath = filemanagerstring;
                           else{

                               Toast.makeText(getApplicationContext(), "خطا در انتخاب عکس", Toast.LENGTH_LONG).show();
                               Log.e("Bitmap","Unknown path");
                           }

                           // decodeFile runs before the confirmation dialog so the positive button
                           // can test bitmap: a null bitmap means the file could not be decoded
                           // and no upload starts.
                           if (filePath != null)
                           {
                               decodeFile(filePath);
                               
                               AlertDialog.Builder alert = new AlertDialog.Builder(this);
                   			
                   			alert.setCancelable(false);
                   			
                   			alert.setTitle("پیامک");
                   	 
                   			alert.setMessage("آیا میخواهید این عکس را ارسال کنید؟");
                   			
                   			alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                   				
                   			  public void onClick(DialogInterface dialog1, int whichButton) {				
                   				  
                   				if(bitmap==null){
                   					    
                   						Toast.makeText(getApplicationContext(), "لطفا ابتدا عکس خود را انتخاب نمایید",Toast.LENGTH_SHORT).show();						    			 
                   					
                   				}else{
                   			
                   				
                   				// This progress dialog stays up across the upload and the
                   				// following sendFile call; ImageGalleryTask.onPostExecute
                   				// dismisses it on failure, sendFile's handler on any other
                   				// outcome.
                   				dialog = ProgressDialog.show(Groups.this, "ارسال فایل", "در حال ارسال اطلاعات...", true);
                   		    	
           			    	    new ImageGalleryTask().execute();				
           			    	
                   				}}
                   				
                   			});			
                   			alert.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                   				public void onClick(DialogInterface dialog, int whichButton) {
                   			  		dialog.dismiss();
                   	    }});			 
                   			
                   			AlertDialog msgbox = alert.create();
                   			
                   			msgbox.show();
                           		                      
                           } else{
                               bitmap = null;

                           }
                     } catch (Exception e) {
                    	 
                     	Toast.makeText(getApplicationContext(), "خطا در انتخاب عکس", Toast.LENGTH_LONG).show();
                     	
                         Log.e(e.getClass().getName(), e.getMessage(), e);
                     }
               }
               break;
           // A RESULT_OK from the group info screen closes this screen as well.
           case 2:
        	   
        	   if (resultCode == RESULT_OK){
        		   finish();
        		   onDestroy();
        	   }
        	   break;
           }
   	}
       /**
        * Reads the DATA column of the first row for the given content URI; a null cursor yields
        * null so the caller falls back to the URI path.
        */
       public String getPath(Uri uri) {
           String[] projection = {  MediaStore.Images.Media.DATA };
           Cursor cursor = managedQuery(uri, projection, null, null, null);
           if(cursor!=null)
           {
               int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
               cursor.moveToFirst();
               return cursor.getString(column_index);
           }
           else return null;
       }
       
       /**
        * Decodes the picture in two passes: the bounds-only pass allocates no pixels and just
        * fills outWidth and outHeight, and the second pass decodes with the power-of-two sample
        * size chosen below.
        */
       public void decodeFile(String filePath) {
           // Decode image size
           BitmapFactory.Options o = new BitmapFactory.Options();
           o.inJustDecodeBounds = true;
           BitmapFactory.decodeFile(filePath, o);

           // The new size we want to scale to
           final int REQUIRED_SIZE=1024;

           // Find the correct scale value. It should be the power of 2.
           int width_tmp=o.outWidth, height_tmp=o.outHeight;
           // Halves both sides until each is under 1024. Example: 3000x2000 becomes 1500x1000
           // (scale 2), then 750x500 (scale 4) and stops, so the bitmap is decoded at about
           // 750x500. An undecodable file reports -1 sizes, leaves scale at 1, and the second
           // decode then returns null.
           int scale=1;
           while(true){
               if(width_tmp<REQUIRED_SIZE && height_tmp<REQUIRED_SIZE)
                   break;
               width_tmp/=2;
               height_tmp/=2;
               scale*=2;
           }

           // Decode with inSampleSize
           BitmapFactory.Options o2 = new BitmapFactory.Options();
           o2.inSampleSize=scale;
           // Replaces any earlier bitmap; the confirmation dialog and ImageGalleryTask both read
           // this field.
           bitmap=BitmapFactory.decodeFile(filePath, o2);
       }

       
       /**
        * Uploads the picture on a background thread and parses the server reply into msgMap, which
        * onPostExecute reads on the UI thread to choose between sendFile and a failure message.
        */
       class ImageGalleryTask extends AsyncTask<Void, Void, String> {
   		
   		private StringBuilder sb;
   		private String result;
   		private HashMap<String, String> msgMap=new HashMap<String, String>();

   		protected String doInBackground(Void... unsued) {
   			ByteArrayOutputStream bao = new ByteArrayOutputStream();
		    // JPEG at quality 50 keeps the request small; the bytes travel as Base64 text inside a
		    // URL-encoded form field.
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bao);
		    byte [] ba = bao.toByteArray();
		    String ba1=Base64.encodeBytes(ba);  
		    		  
		    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  	
		    File sourceFile1 = new File(filePath); 	  	    	      
		    nameValuePairs.add(new BasicNameValuePair("image",ba1));
		    // Besides the image, the form carries the stored aucode, the group id under user_id,
		    // and type 2, the same type value the adapter passes when fetching and opening group
		    // files.
		    nameValuePairs.add(new BasicNameValuePair("aucode",fn.getAucode(getApplicationContext())));  
		    nameValuePairs.add(new BasicNameValuePair("user_id",groupID.toString()));
		    nameValuePairs.add(new BasicNameValuePair("type","2"));
		    try
		    {
		        HttpClient httpclient = new DefaultHttpClient();
		        
		        HttpPost httppost = new HttpPost(helper.getSvr() + "/files/upload.php");
		      
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		        HttpResponse response = httpclient.execute(httppost);
		        HttpEntity entity1 = response.getEntity();

		        InputStream is = entity1.getContent();
		        
		        if(is.toString().length()>5){

					try {
						// Reads the whole reply line by line into sb, appending a newline after
						// each line.
						BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
						sb = new StringBuilder();
						sb.append(reader.readLine() + "\n");

						String line = "0";

						while ((line = reader.readLine()) != null) {

							sb.append(line + "\n");
						}

						is.close();

					} catch (UnsupportedEncodingException e1) {
					} catch (IOException e1) {
					}
		           
			        if(sb.toString().length()>5){
					 result= sb.toString();
					}
				  
				    try{
			        	
			        	msgMap.clear();
					   
			            // Drops anything before the first "{" and prepends "[" so the reply is
			            // parsed as an array of result objects.
			            result = "[" + result.substring(result.indexOf("{"));				    
					           	        	        	
			        	JSONArray jArray = new JSONArray(result);
			              
			              for (int i = 0; i < jArray.length(); i++) 
			              {
			                 JSONObject json_data = jArray.getJSONObject(i);
			                 
			                 
			                 // result 1 means success: result_msg and file_id go into msgMap and a
			                 // non-blank result_msg is shown. Any other value records error_code
			                 // and error_msg instead.
			                 int result = json_data.getInt("result"); 
			                 
			                 if(result==1){ 
			                	 
			                	 msgMap.put("result_msg", String.valueOf(json_data.getString("result_msg")));
			                	 msgMap.put("file_id", String.valueOf(json_data.getString("file_id")));
			                	 
			                	 if(json_data.getString("result_msg").trim().length()>0)
			                	 helper.showToast(json_data.getString("result_msg"),Toast.LENGTH_SHORT);
			                 }else{
			                	 
			                	 msgMap.put("error_code", String.valueOf(json_data.getString("error_code")));
			                	 msgMap.put("error_msg", String.valueOf(json_data.getString("error_msg")));			                 
			                	 
			                	 // Error code 1 asks the user to log in, 2 reports missing
			                	 // permission, 3 shows the server's own error_msg; other codes
			                	 // show nothing.
			                	 switch (Integer.valueOf(json_data.getString("error_code"))) {
			                	
									case 1:
										helper.showToast("ابتدا باید وارد سیستم شوید",Toast.LENGTH_SHORT);
										break;
									case 2:
										helper.showToast("شما اجازه انجام این عملیات را ندارید",Toast.LENGTH_LONG);
										break;	
									case 3://error description
										helper.showToast(json_data.getString("error_msg"),Toast.LENGTH_LONG);
										break;	

									default:
										break;
									} 
			                 }
			              }                 

		             
		             }
				    catch(JSONException e){
					
				    	e.printStackTrace();
					
		             } catch (Exception e) {
					     
				    	e.printStackTrace();
				     }
			}   
		    }
		    catch (Exception e)
		    {
		    	Log.v("log_tag", "Error in http connection "+e.toString()); 
		    }
		    // The return value is fixed; onPostExecute judges the outcome only by what msgMap
		    // holds.
		    return "Success";
			
		    
   			}

   		protected void onProgressUpdate(Void... unsued) {
   	
   		}

   		/**
   		 * A file_id means the upload worked, so sendFile posts a message pointing at that file and
   		 * takes over the open progress dialog. Otherwise the dialog is closed here.
   		 */
   		protected void onPostExecute(String sResponse) {
   			
   			if(msgMap.containsKey("file_id")){
   				sendFile(msgMap.get("file_id"));
   			}else{
   				dialog.dismiss();
   				// a refusal is shown by its error_code's toast; no reply at all is shown here
   				if(!msgMap.containsKey("error_code"))
   					Toast.makeText(getApplicationContext(), "اشکال در ارسال", Toast.LENGTH_SHORT).show();
   			}
     
   			
   			}
   		
   		}
       /**
        * Builds the views, reads the group from the intent extras, wires the context menu, text
        * watcher and scroll listener, then starts the first load and the group picture download.
        * Most setup sits in one try block, so a failure part way through only shows a toast.
        */
       @Override
   	protected void onCreate(Bundle savedInstanceState) {
       	
       	
           setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);            	
       	 
           content = LayoutInflater.from(this).inflate(R.layout.private_msgs, null);
           
           SharedPreferences myPrefs = getSharedPreferences("p", MODE_PRIVATE);
       
           // The background color comes from the back_color preference, with #292929 as default.
           content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
        
           setContentView(content);
           
           try {			
   			Bundle extras = getIntent().getExtras();

   			if (extras != null) {
   								
   				// private_id mirrors the group id because setReadPrivateMsg below is called with
   				// it.
   				groupID=extras.getInt("group_id");
   				private_id=groupID;
   				groupName=extras.getString("group_name");				
   				
   			}
   		} catch (Exception e) {
   			
   			e.printStackTrace();
   		}
           
           density = this.getResources().getDisplayMetrics().density;
  
           actionBar = getSupportActionBar();
           actionBar.setDisplayHomeAsUpEnabled(true);        
           actionBar.setTitle(groupName);
           actionBar.setIcon(R.drawable.no_img);		     	
       	 
           actionBar.setSubtitle("مشاهده اطلاعات گروه");
           try{
      		    // Looks up the platform's action bar title view so a long group name scrolls as a
      		    // marquee; when the id is not found the block is skipped, and any other failure is
      		    // printed and ignored.
      		    int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
     			if (titleId > 0) {
     			    TextView tv = (TextView) findViewById(titleId);
     			    tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
     			    tv.setMarqueeRepeatLimit(-1);
     			    tv.setFocusable(true);
     			    tv.setSingleLine(true);
     			    tv.setFocusableInTouchMode(true);			    
     			            tv.requestFocus();
     			}
           }catch(Exception e){e.printStackTrace();}
           
 	      // The header is inflated once here and only attached to the list by get_Msgs; its button
 	      // starts LoadMoreMsg.
 	      headerView = ((LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chat_more_header,null, false);
 	  	 btnMore= (Button) headerView.findViewById(R.id.loading_more_btn);
 	  	rltMore= (RelativeLayout) headerView.findViewById(R.id.chat_more_rlt);
 	     loadingMore= (ImageView)  headerView.findViewById(R.id.register_loading);	    
    	 rotateMore= AnimationUtils.loadAnimation(this, R.anim.rotate1);
 	     ((BitmapDrawable) loadingMore.getDrawable()).setAntiAlias(true);
 	     
    	 btnMore.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				LoadMoreMsg();				
 				
 			}
 		});

           // Starts empty, so the first getLastMsgId call in get_Msgs returns 0.
           myList=new ArrayList<HashMap<String,String>>() ;
           
           list=(ListView) findViewById(R.id.list_message);
           
           ImageButton addEm=(ImageButton)findViewById(R.id.chat_btn_add);
           addEm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showEmoji();
				}
			});
             
         	try{	
   			myID=myPrefs.getString("user_id", "0");
   			myName=myPrefs.getString("user_name", "");
         	}catch(Exception e){e.printStackTrace();}
         	
         	reporter = ExceptionReporter.register(this);

           try
           {	
          
           // Every menu action indexes myList with info.id, the adapter row id of the pressed row.
           list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
   			
   			@Override
   			public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {

   				// Auto-scroll is switched off while the menu is open so a newly arriving message
   				// does not move the row being acted on.
   				contextMenuClick=true;
   				inLastPos=false;
   				list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED); 
   				final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

   				menu.setHeaderTitle(myList.get((int) info.id).get("user_name"));
   				
   				// Viewing the user, sending a private message and reporting are offered only for
   				// other people's messages whose msg_user_id has no "-"; getView also treats such
   				// ids separately.
   				if(!myList.get((int) info.id).get("msg_user_id").equals(myID.toString())&&!myList.get((int) info.id).get("msg_user_id").contains("-")){
   				menu.add("مشاهده اطلاعات کاربر").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
   					
   					@Override
   					public boolean onMenuItemClick(android.view.MenuItem item) {
   						try {
   							
   							if(connection.isOnline()){
   		      				
   								 Intent i= new Intent(Groups.this,UserInfo.class);
   								 i.putExtra("u_id", myList.get((int) info.id).get("msg_user_id"));
   								 startActivity(i);								
   							}else{
   								 helper.showToast("برای مشاهده اطلاعات کاربر باید به اینترنت متصل شوید",Toast.LENGTH_SHORT);
   							}
							
						} catch (Exception e) {
							
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "خطا در نمایش اطلاعات کاربر", Toast.LENGTH_SHORT).show();
						}	
   						
   						return false;
   					}
   				});
   				
   				menu.add("ارسال پیام خصوصی").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
   					
   					@Override
   					public boolean onMenuItemClick(android.view.MenuItem item) {
   						
   						try {
   							helper.sendMsg(myList.get((int) info.id).get("user_name"), myList.get((int) info.id).get("msg_user_id"));
   						} catch (Exception e) {
   							Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
   						}
   						return false;
   					}
   				});
   				
   				menu.add("گزارش کردن پیام").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
   					
   					@Override
   					public boolean onMenuItemClick(android.view.MenuItem item) {
   					
   						try{
   							
   							   // The report path also refuses the user's own messages, shown with
   							   // a toast.
   							   if(!myList.get((int) info.id).get("msg_user_id").equals(myID.toString())){
   								   
   								  helper.reportUser(myList.get((int) info.id).get("msg_id"), 3);
   							   }else{
   								  helper.showToast("نمی توانید خودتان را گزارش کنید", Toast.LENGTH_SHORT);
   							   }
							
   						}catch(Exception e){
   							e.printStackTrace();
   							Toast.makeText(getApplicationContext(), "خطا در گزارش کردن کاربر", Toast.LENGTH_SHORT).show();
   						}
   						
   						return false;

   					                                                
   					}
   				});}

   				// Deletion hands the msg_id to helper.removeGroupMsg and then drops the row from
   				// myList, so the list and the adapter change together.
   				menu.add("حذف پیام").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {

   					@Override
   					public boolean onMenuItemClick(android.view.MenuItem item) {

   						try {

   							helper.removeGroupMsg(Integer.valueOf(myList.get((int) info.id).get("msg_id")));
   							myList.remove((int) info.id);
   							adapter.notifyDataSetChanged();

   						} catch (Exception e) {
   							
   							e.printStackTrace();
   						}
   						
   						return false;
   					}
   				});
   				
   				// Picture messages are exactly <IMG>digits</IMG>; for them no copy item is offered
   				// because the text is only a file reference.
   				if(!myList.get((int) info.id).get("msg_text").matches("<IMG>([0-9]*)</IMG>")){
   				menu.add("کپی کردن متن").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
   					
   					@Override
   					public boolean onMenuItemClick(android.view.MenuItem item) {
   			           
   						ClipboardManager clipboard = (ClipboardManager) 
   			                    getSystemService(Context.CLIPBOARD_SERVICE);
   			          clipboard.setText(myList.get((int) info.id).get("msg_text"));                                 
   					   helper.showToast("پیام در حافظه کپی شد", Toast.LENGTH_SHORT);
   						
   						return false;
   					}
   				});
   				}

   				
   			}
   		});      
           
           
           
           // Both objects are created before setReadPrivateMsg and get_Msgs use them; the
           // listeners above only run after onCreate finishes.
           connection=new conn(this);
           helper=new fn(this);
          
           
           try {
			helper.setReadPrivateMsg(private_id);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

           text  = (TextView) findViewById(R.id.edt_message_show_send_text);
           
           btn_send=(Button)findViewById(R.id.btn_send_message);
           
           // Send starts disabled; the text watcher below enables it while the field is non-empty.
           btn_send.setEnabled(false);
          
           btn_send.setOnClickListener(new View.OnClickListener() {
   			
			    @Override
			    public void onClick(View v) {
			    	sendMsg(text.getText().toString());				
			    			
			    }

   		});
           
           // All three callbacks set the button and Typing, and afterTextChanged runs last with
           // the final length, so its result wins. Example: deleting one char from "ab":
           // beforeTextChanged sees count 1 and enables, onTextChanged sees count 0 and disables,
           // afterTextChanged sees length 1 and enables again.
           text.addTextChangedListener(new TextWatcher() { 
               public void onTextChanged(CharSequence s, int start, int before, int count) {

                   if (count > 0)
                   { 
                       btn_send.setEnabled(true);
                       Typing=1;
                   }
                   if (count == 0)
                   {
                       btn_send.setEnabled(false);
                       Typing=0;
                   }               
               }

               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                  
                   if (count > 0)
                   { 
                       btn_send.setEnabled(true);
                       Typing=1;
                   }
                   if (count == 0)
                   {
                       btn_send.setEnabled(false);
                       Typing=0;
                   }               
               }

               public void afterTextChanged(Editable s) {

                   if (s.length()> 0)
                       
                       btn_send.setEnabled(true);  

                   if (s.length() == 0)
                       
                       btn_send.setEnabled(false);  


                   if (s.length()> 0)
                   { 
                       btn_send.setEnabled(true);
                       Typing=1;
                   }
                   if (s.length() == 0)
                   {
                       btn_send.setEnabled(false);
                       Typing=0;
                   }               
               }
           });
           
                  
           list.setFastScrollEnabled(true);
           
           // At the bottom of the list, transcript mode ALWAYS_SCROLL keeps new rows in view; once
           // any row is below the screen it is disabled so reading older messages is not
           // interrupted.
           list.setOnScrollListener(new AbsListView.OnScrollListener() {
   			
   			@Override
   			public void onScrollStateChanged(AbsListView view, int _scrollState) {				
   				scrollState=_scrollState;				
   			}
   			
   			@Override
   			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
   					int totalItemCount) {
   				
   			int lastInScreen = firstVisibleItem + visibleItemCount;
   				
   				// When a context menu has just opened, reaching the bottom does not re-enable
   				// auto-scroll; the flag is then cleared so the next bottom event does.
   				if(lastInScreen == totalItemCount) {
   				
   				if(contextMenuClick){
   					
   				}else{
   				inLastPos=true;
   				list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);   				
   				}	
   				
   				contextMenuClick=false;	
   			
   				}else if((totalItemCount - lastInScreen) > 0) {
   					
   					inLastPos=false;
   					list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);	
   					
   				}
   				

   			}
   		});
      
           
           // get_Msgs' handler runs on this same UI thread, so it cannot run before onCreate
           // returns; loading and rotate, bound just below, are ready by the time any send
           // happens.
           get_Msgs(); 
           
        	 loading= (ImageView) findViewById(R.id.private_msg_send_loading);
   	   	     rotate= AnimationUtils.loadAnimation(this, R.anim.rotate1);
   	   	     ((BitmapDrawable) loading.getDrawable()).setAntiAlias(true);

  		    // ImageLoader is a shared instance; showImg and the adapter use it after this init.
  		    imageLoader=ImageLoader.getInstance();
  		    imageLoader.init(fn.getConfig(getApplicationContext()));
  			
  			showImg();

           }catch(Exception e)
           {
        	   Toast.makeText(getApplicationContext(), "خطا در سیستم لطفا دوباره برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();
          
           }	
           
           super.onCreate(savedInstanceState);
      
       }
       /**
        * Converts dp to pixels with rounding: 70 at density 1.5 gives 105.5, truncated to 105.
        */
       public int getScale(int size) {

   		final float scale = this.getResources().getDisplayMetrics().density;
   		int pixels = (int) (size * scale + 0.5f);

   		return pixels;
   	}
       
   	
   	/**
   	 * Downloads the group picture on a worker thread, then scales it to 70dp square on the UI
   	 * thread and sets it as the action bar icon. If the download throws, the handler never runs
   	 * and the no_img icon stays; a null picture makes the scaling throw, which is caught.
   	 */
   	private void showImg(){

   		final Handler handler = new Handler() {
   			public void handleMessage(Message msg) {

   				try {
   			
   				actionBar.setIcon(new BitmapDrawable(Bitmap.createScaledBitmap(User_img,getScale(70),getScale(70), false)));	
   								

   				} catch(IllegalStateException e){
   		   			e.printStackTrace();
   				}catch (Exception e) {
   					e.printStackTrace();
   				}	

   			}
   		};


   		Thread checkUpdate = new Thread() {
   			public void run() {
   				
                try {

                	User_img = imageLoader.loadImageSync("http://chat.example/imgs/img.php?type=2&size=1&aucode="+fn.getAucode(getApplicationContext())+"&id="+groupID);

                    handler.sendEmptyMessage(0);
                    
                }catch (Exception e) {   
                	e.printStackTrace();
                }
   			}
   		};
   		checkUpdate.start();	    					

   	}
       /**
        * Builds a grid of smiley buttons, five per row, in a custom dialog; tapping one appends
        * its code to the input field and closes the dialog.
        */
       protected void showEmoji()  {
           
           try{
       	
           LayoutInflater inflater = getLayoutInflater();
           
           View view = inflater.inflate(R.layout.emoji, null);
        
           TableLayout tbl = (TableLayout) view.findViewById(R.id.emoji_tbl);
           
           
           final ArrayList<HashMap<String, Object>> ems = helper.getsmiles();
           
           final float scale = getResources().getDisplayMetrics().density;
           int pixels = (int) (30 * scale + 0.5f);
           
           
           
           Integer count=0;
           
           // Row count is the size divided by 5, rounded up: 12 smileys give 3 rows holding 5, 5
           // and 2, since the inner loop also stops when count reaches the list size.
           for (int j=1;j<=Math.ceil(ems.size()/5.0);j++){
           
           TableRow rows=new TableRow(this);
           
           for (int i = 0; i < 5 && (count<ems.size()); i++) {
           
           ImageButton em=new ImageButton(this);
           em.setImageResource((Integer) ems.get(count).get("emo"));
           em.setBackgroundResource(R.drawable.btn_background);
           em.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
           
           TableRow.LayoutParams parms =  new TableRow.LayoutParams(pixels, pixels);
           
           parms.setMargins(3, 3, 3, 3);
           em.setLayoutParams(parms);
           
           // c captures the index for this button's listener, since count keeps changing.
           final Integer c=count;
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
           
            tbl.addView(rows, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         
           }
           
            emojiDialog=new Dialog(this,R.style.ThemeDialogCustom);
            emojiDialog.setContentView(view);
           emojiDialog.show();
           

           }catch (Exception e) {
			
			e.printStackTrace();
		}   
        }
       /**
        * Fetches the first page on a worker thread, then on the UI thread appends it to myList,
        * adds the load-more header when the group holds at least 20 messages, installs a new
        * adapter and starts polling.
        */
       public void get_Msgs(){
       	
       	try{
       	
          // A new list is assigned, so the worker thread writes into a fresh object rather than
          // one a previous handler may still read.
          myMsgList=new ArrayList<HashMap<String,String>>();
          myMsgList.clear();
       	
          final Handler  handler = new Handler() {
   			public void handleMessage(Message msg) {
   				
   				try {
   					
   					if(!myMsgList.isEmpty()){   						

           	    			myList.addAll(myMsgList);          	    			
           	    			
           	    			// The header is added only when helper.getGroupMsgCount reports 20 or
           	    			// more, the same page size passed to the fetch below.
           	    			if(helper.getGroupMsgCount(groupID)>=20){
           	    				list.addHeaderView(headerView, null, false);
           	    			    More=true;
           	    			}
           	    	
           	    			}	   							   			
   			
   			        adapter= new groupAdapter(Groups.this,myList);			        
   			        list.setAdapter(adapter);			        
					// If the screen was paused before this page arrived, polling is left to
					// onResume, which finds the adapter in place and starts it then.
					if(!paused)
						get_msg_more();
					
   				}catch(IllegalStateException e){
		   			e.printStackTrace();
				}catch (Exception e) {
   					e.printStackTrace();
   				}
   			}
   		};
   		
   		Thread checkUpdate = new Thread() 
   		{
   			public void run() 
   			{
   			
                try 
                {
                	
                	Log.e(groupID.toString(), getLastMsgId().toString());
                    // Anchored at getLastMsgId, which is 0 on the first call because myList is
                    // still empty.
                    myMsgList = helper.getGroupMsgs(groupID, getLastMsgId(),20);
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
       /**
        * Posts a message whose text references an already uploaded file. The network call runs on
        * a thread; the handler then adds the confirmed message, shows the lock dialog, or offers a
        * retry. The progress dialog opened before the upload is closed on every path.
        */
       protected void sendFile(final String file_id) {
    	   
   		myMsgSend.clear();   		
   		// This form is exactly what getView and the context menu match with <IMG>([0-9]*)</IMG> to
   		// draw the message as a picture.
   		final String msgText="<IMG>" + file_id + "</IMG>";

   		final Handler  handler = new Handler() {
   			public void handleMessage(Message msg) {
   				
   			   // A msg_id in the reply means the server accepted the message; the local copy takes
   			   // its id and date from the reply, marks it read, sets anim to 0 so the adapter can
   			   // slide it in, and sets img to 1.
   			   if(myMsgSend.containsKey("msg_id")){	
   				
   				try {
   					
   					HashMap<String, String> chatMsg=new HashMap<String, String>();
   					
   					chatMsg.put("msg_id"  ,myMsgSend.get("msg_id"));
   					chatMsg.put("msg_user_id" ,myID);
   					chatMsg.put("user_name" ,myName);
   					chatMsg.put("msg_date" ,myMsgSend.get("msg_date"));
   					chatMsg.put("msg_group_id"  ,groupID.toString());
   					chatMsg.put("msg_group_name"  ,groupName);
   					chatMsg.put("msg_text"  ,msgText);
   					chatMsg.put("msg_read"  ,"1");
   					chatMsg.put("anim"  ,"0");
   					chatMsg.put("img"  ,"1");
   					
   					ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String,String>>();
   					
   					mylist.add(chatMsg);
   			
   					helper.addGroupsMsgs(mylist,1);
   								
   					try{
   					if (dialog.isShowing()){
   						dialog.dismiss();
   						}
   					} catch (Exception e) {
   						Log.e(e.getClass().getName(), e.getMessage(), e);
   					}
   					
   					try {
   						
   						myList.add(chatMsg); 						
   			        	adapter.notifyDataSetChanged();
   			        	sendDelivery();
   			        	
   					} catch(IllegalStateException e){
   			   			e.printStackTrace();
   					}catch (Exception e) {
   						e.printStackTrace();
   					}						
   					
   					list.setSelection(list.getAdapter().getCount()-1);
   				
   				} catch(IllegalStateException e){
   		   			e.printStackTrace();
   				}catch (Exception e) {
   					e.printStackTrace();
   				}	
   			}else if(myMsgSend.containsKey("lock_date")){
   				dialog.dismiss();
   				showLock(myMsgSend.get("lock_reason"),myMsgSend.get("lock_date"));
   			}else{
   				dialog.dismiss();
   				showTryResend(file_id);
   			}
   			}
   		};
   		
   		// On an exception the handler is never called, so this path closes the dialog itself and
   		// posts the retry prompt to the UI thread.
   		Thread checkUpdate = new Thread() 
   		{
   			public void run() 
   			{
   				try 
   				{
   					myMsgSend = connection.sendGroupMsg(msgText,groupID.toString());
           			handler.sendEmptyMessage(0);
           			
           		} 
				catch (Exception e) 
				{  
					e.printStackTrace();
           			
					// The progress dialog is dismissed from this worker thread before the retry
					// prompt is posted.
					try{
        				if (dialog.isShowing()){
        					dialog.dismiss();
        					}
        				} catch (Exception e1) {
        					Log.e(e1.getClass().getName(), e.getMessage(), e);
        				}
					runOnUiThread(new Runnable() {
						public void run() {
							showTryResend(file_id);
						}
					});
           		}
   			}
   		
   		};
   		
   	    // Offline, nothing is sent: the dialog closes and the retry prompt appears straight away.
   	    if(connection.isOnline())
   	    {	
   		    try 
   		    {
   				checkUpdate.start();
   						
   		    }
   	        catch (Exception e)
   	        {
   				Toast.makeText(getApplicationContext(), "اشکال در ارسال", Toast.LENGTH_SHORT).show();
   			}	
   	    }
   	    else
   	    {
   	    	dialog.dismiss();
   	    	showTryResend(file_id);
   	    }
   	}
          
       /**
        * Offers to post the same file id again; the positive button reopens the progress dialog
        * and calls sendFile without uploading the picture again.
        */
       protected void showTryResend(String file_id) {
   		final String fid=file_id;
   		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setCancelable(false);

		alert.setTitle("پیامک");
 
		alert.setMessage("ارسال انجام نشد،آیا میخواهید مجددا ارسال شود؟");
			
		alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog1, int whichButton) {

			dialog = ProgressDialog.show(Groups.this, "ارسال فایل", "در حال ارسال اطلاعات...", true);
		    
		    sendFile(fid);
			
			}
			
		});			
		alert.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whictButton) {
			  dialog.dismiss();

	    }});			 
		
		AlertDialog msgbox = alert.create();
		
		msgbox.show();
		}
		/**
		 * Posts a text message. It checks connectivity, login and a non-blank trimmed text, swaps
		 * the send button for a spinner, sends on a thread, and in the handler appends the
		 * confirmed message and restores the button.
		 */
		protected void sendMsg(final String text) {
			
		// Cleared before sending, so a failed call leaves the map without msg_id or lock_date and
		// the handler only restores the button.
		myMsgSend.clear();
		
		final Handler  handler = new Handler() {
			public void handleMessage(Message msg) {
				
			   if(myMsgSend.containsKey("msg_id")){	
				
				try { 
					
					
					HashMap<String, String> chatMsg=new HashMap<String, String>();
					
					chatMsg.put("msg_id"  ,myMsgSend.get("msg_id"));
					chatMsg.put("msg_user_id" ,myID);
					chatMsg.put("user_name" ,myName);
					chatMsg.put("msg_date" ,myMsgSend.get("msg_date"));
					chatMsg.put("msg_group_id"  ,groupID.toString());
					chatMsg.put("msg_group_name"  ,groupName);
					chatMsg.put("msg_text"  ,text.trim());
					chatMsg.put("msg_read"  ,"1");
					chatMsg.put("anim"  ,"0");
					
					ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String,String>>();
					
					mylist.add(chatMsg);
			
					helper.addGroupsMsgs(mylist,1);
								
					try {						
					    
						myList.add(chatMsg); 						
			        	adapter.notifyDataSetChanged();
			        	sendDelivery();			        	
					} catch(IllegalStateException e){
			   			e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}											

					// The parameter text shadows the field, so the input field is reached through
					// Groups.this; it is cleared only on success, leaving failed text in place for
					// another try.
					Groups.this.text.setText("");
					
					list.setSelection(list.getAdapter().getCount()-1);
				
				} catch(IllegalStateException e){
		   			e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}	
			}else if(myMsgSend.containsKey("lock_date")){
				
				showLock(myMsgSend.get("lock_reason"),myMsgSend.get("lock_date"));
			}
			// Runs for every outcome, including the exception path below, so the spinner never
			// stays on.
			btn_send.setVisibility(View.VISIBLE);
	   		loading.setVisibility(View.GONE);
	   		loading.clearAnimation();
	   		
			}
		};
		
		Thread checkUpdate = new Thread() 
		{
			public void run() 
			{
			
				try
				{
					// The trimmed text is sent, and the same trimmed text goes into the local
					// copy.
					myMsgSend = connection.sendGroupMsg(text.trim(),groupID.toString());
	    			handler.sendEmptyMessage(0);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// The handler is still notified after a failure so the button comes back.
					handler.sendEmptyMessage(0);
				}
			
			}
		};
		
		 // The spinner and thread start only after all three checks pass; each failed check shows
		 // its own toast and leaves the button as it is.
		 try{
			    if(connection.isOnline()){
			    	
			    	if(checkUserLogin()){
			    		
				   	  if(text.trim().length()>0){
				   		btn_send.setVisibility(View.INVISIBLE);
				   		loading.setVisibility(View.VISIBLE);				   		
				   		
				   		loading.startAnimation(rotate);
				   		rotate.reset();
				   		rotate.start();

				      
			              checkUpdate.start();
			        }
					  else
					  {
				      Toast.makeText(getApplicationContext()," طول پیام شما کافی نیست", Toast.LENGTH_SHORT).show();	
					  }
			    		
			    	}else{
			    		
			    		Toast.makeText(getApplicationContext(),"برای ارسال باید وارد سیستم شوید", Toast.LENGTH_SHORT).show();
			    	}
			    }
			    else 
			    {
			 	  
		    	   Toast.makeText(getApplicationContext(),"برای ارسال باید به اینترنت متصل شوید", Toast.LENGTH_SHORT).show();	 
			    }
		 }
		 catch (Exception e)
		    {
			 Toast.makeText(getApplicationContext(), "اشکال در ارسال", Toast.LENGTH_SHORT).show();
           }	
		
		}
	/**
	 * Counts the user as logged in when the aucode preference is longer than 3 characters, and
	 * records that in logedIn.
	 */
	private Boolean checkUserLogin() {
		Boolean b=false;
		SharedPreferences myPrefs;
	   	 
         myPrefs = getSharedPreferences("p", MODE_PRIVATE);
         
         // A missing aucode gives "" here, length 0, so the check fails.
         if(myPrefs.getString("aucode", "").length()>3)
         {
        	 b=true;
        	 logedIn=true; 
         }
		
		return b;
	}
       
       /**
        * Records the open group, and once the first page is shown restarts polling and reports
        * delivery; the start_check broadcast is sent on every resume.
        */
       @Override
   	 protected void onResume() {
   		
   			try{           		
           		 SharedPreferences myPrefs = getSharedPreferences("p", MODE_PRIVATE);
           		 SharedPreferences.Editor prefsEditor = myPrefs.edit();
           		 // onPause writes "0" under the same key, so the preference holds this group's id
           		 // only while the screen is in front.
           		 prefsEditor.putString("group_id", groupID.toString());
           		 prefsEditor.commit();	
           		 paused=false;
           		 // With no adapter yet, the first page is still loading and get_Msgs' handler will
           		 // start polling itself.
           		 if(adapter!=null){
           			 sendDelivery();
           			 get_msg_more();
           		 }

           		}catch(Exception e){e.printStackTrace();} 
   		
   		try{
        	Intent i=new Intent("start_check");
        	sendBroadcast(i);
        	
        }catch(Exception e){e.printStackTrace();}
       	
   		super.onResume();
   	}
       /**
        * Starts polling with a new Timer. The first task fetches messages newer than getLastMsgId
        * every 3 seconds and queues unseen ones in QMsgs; the second runs every second, updates
        * the online subtitle and moves at most one queued message into the list. Both begin at
        * once.
        */
       private void get_msg_more() {
       	
       	TimerTask timerTask=new TimerTask() {
   			@Override
   			public void run() {
   				
   				
   				try {
   					
   					// Anchored at the newest message shown, with the same 20 used for every page.
   					ArrayList<HashMap<String,String>> MsgList= connection.getGroupMsgs(getLastMsgId(),groupID,20);
   					
   					if(MsgList.size()>0){
   						
   						// A reply whose first element carries msg_id and no error_code is a
   						// message page; one whose first element has onlines carries the online
   						// count instead.
   						if((!MsgList.get(0).containsKey("error_code")) && (MsgList.get(0).containsKey("msg_id"))){
   													
   						// Only a page whose first msg_id is above the newest shown message counts
   						// as new.
   						if(Integer.valueOf(MsgList.get(0).get("msg_id"))>getLastMsgId()){
							
						try {  		                 
			
						  for(int i=0;i<MsgList.size();i++){			
								
						  HashMap<String, String> h;
						  h=new HashMap<String, String>();
	          		      h=MsgList.get(i);
							
						  // Each fetched map gets this group's name and id, the same keys sendMsg
						  // puts on local copies before they are handed to helper.addGroupsMsgs.
						  h.put("msg_group_name", groupName);
						  h.put("msg_group_id", groupID.toString());
							
						  MsgList.set(i, h);
							
						  }
				      }catch (Exception e) {
						
						e.printStackTrace();
					  }
			
						try {
							// queues messages until the first one already shown or queued
							for(int i=0;i<MsgList.size() && (!myList.contains(MsgList.get(i))) && (!QMsgs.contains(MsgList.get(i)));i++){
  							
							QMsgs.add(MsgList.get(i));
              				
							}
							// Returning here skips the online-count branch; that branch only reads
							// replies that are not message pages.
							return;
						}catch (Exception e) {
							e.printStackTrace();
						}
			
							}
   						
   						}else if(MsgList.get(0).containsKey("onlines")){
   							
   							// Stored as the raw string; the 1-second task parses it.
   							Onlines=MsgList.get(0).get("onlines");
   						}
   					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}  			
   		
   				}
   				};
   				
   				
   				
   				// Runs every second on the same timer thread as the fetch task, so QMsgs and
   				// Onlines are read there without overlap; anything touching views is posted to the
   				// UI thread.
   				TimerTask timerTask2=new TimerTask() {
   					@Override
   					public void run() {
   					
   					try {
   					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							try{
								// An empty Onlines means no new count since the last update. Zero
								// or less shows the everyone-offline subtitle, a positive value
								// shows it in parentheses.
								if(Onlines.length()>0){
									Integer num=Integer.valueOf(Onlines);
									
									if(num<=0){
										
										actionBar.setSubtitle("همه آفلاین");
										
									}else{
										actionBar.setSubtitle("آنلاین("+num+")");									
									}
								}
								// Cleared inside the posted runnable, after the value has been
								// used.
								Onlines="";
								
							}catch(Exception e){e.printStackTrace();}
						}
					});
	   				// One message per tick: five queued messages take about five seconds to
	   				// appear.
	   				if(!QMsgs.isEmpty() ){
	   					
	   					final HashMap<String, String> msg=QMsgs.poll();
	   					
	   					// Checked by msg_id so a message this client already appended after
	   					// sending is not added a second time when the poll returns it.
	   					if(!FindInMsg(msg.get("msg_id"))){
	   		   				
							
	   						runOnUiThread(new Runnable() {
			     				
			     				@Override
			     				public void run() { 
			     					
			     					ArrayList<HashMap<String,String>> List = new ArrayList<HashMap<String,String>>();
			           	    				
			     					List.add(msg);
			           	    				
			     					helper.addGroupsMsgs(List,1);
			           	    			
			     					myList.add(msg); 						
							        	adapter.notifyDataSetChanged();
							        	sendDelivery();
							        	
			     				    }
			     			});											   			
			     					
	   		   			}
	   					
	   					}
	   				} catch(IllegalStateException e){
  			   			e.printStackTrace();
   					}catch (Exception e) {
   						e.printStackTrace();
   					}	
   				
   				}
   				};
   				
   				
   				// Fixed-rate scheduling keeps the 3-second and 1-second periods; onPause cancels
   				// this timer, so a later get_msg_more call builds a fresh one.
   				timer = new Timer();
   	            timer.scheduleAtFixedRate(timerTask, 0, 3000);
   	            
   	         timer.scheduleAtFixedRate(timerTask2, 0, 1000);
   				
   			
   		}
       /**
        * Reports getLastMsgId to connection.sendGroupMsgDelivery on its own thread, so the call
        * never blocks the UI; failures are only printed.
        */
       private void sendDelivery() {
   		
   		 new Thread(){	 
   		 public void run(){
   			 
   		   	try{   		   		
   		    	connection.sendGroupMsgDelivery(getLastMsgId(),2);
   		    }catch(Exception e){e.printStackTrace();}			   		    
   		 }
   		 }.start();	
   	}	
   	/**
   	 * Linear scan of myList comparing msg_id strings; returns on the first match.
   	 */
   	protected boolean FindInMsg(String msg_id) {
   		
   		Boolean b=false;
   		
   		for(int i=0;i<myList.size();i++){
   			
   			if(myList.get(i).get("msg_id").equals(msg_id)){
   				
   				b=true;
   				return b;
   			}
   		}		
   		
   		
   		return b;
   	}

   	/**
   	 * Newest message id, taken from the last entry; 0 for an empty list, so the first fetch and
   	 * delivery report start from 0.
   	 */
   	protected Integer getLastMsgId() {
   		
   		return (myList.size()>0)?Integer.valueOf(myList.get(myList.size()-1).get("msg_id")):0;
   	}
       /**
        * Marks the screen paused, stops both polling tasks and clears the stored group id.
        */
       @Override
   	protected void onPause() {
   		
   			try{
           		// before the first page is shown no timer runs yet
           		paused=true;
           		// timer is still null when the first page has not been shown yet.
           		if(timer!=null){
           		timer.cancel();
           		timer.purge();
           		}
           	
           		SharedPreferences myPrefs = getSharedPreferences("p", MODE_PRIVATE);
           		 SharedPreferences.Editor prefsEditor = myPrefs.edit();
           		 // Writes "0" under the key onResume fills with the group id.
           		 prefsEditor.putString("group_id", "0");
           		 prefsEditor.commit();
           	
           	}catch(Exception e){e.printStackTrace();} 
   		
   		
   		
   		super.onPause();
   	}


       /**
        * Fetches older messages before the first shown one on a worker thread, puts them in front
        * of myList and keeps the visible row in place. The spinner replaces the button until the
        * handler finishes.
        */
       protected void LoadMoreMsg() {
       	
   		btnMore.setVisibility(View.INVISIBLE);
   		loadingMore.setVisibility(View.VISIBLE);				   		
   		
   		loadingMore.startAnimation(rotateMore);
   		rotateMore.reset();
   		rotateMore.start();
   		
           	final Handler  handler = new Handler() {
           		public void handleMessage(Message msg) {
           			
           			try {
           		
           				if(!myMsgList.isEmpty()){
           					
           	    			if(myMsgList.get(0).containsKey("msg_id")){
           	    				
           		    			runOnUiThread(new Runnable() {
           		     				
           		     				@Override
           		     				public void run() { 
           		     					
           		     					 int i;
           		     					// Entries are inserted at indices 0, 1, 2 and so on, so
           		     					// the older page keeps its own order in front of the
           		     					// existing rows; anim is set to 1 so none of them slide
           		     					// in.
           		     					for(i=0;i<myMsgList.size();i++){
           		     						
           		     						myMsgList.get(i).put("anim", "1");
           		     						myList.add(i,myMsgList.get(i));
           		     					} 
           		     					
           		       	     		 // The first visible row moves down by the number of inserted
           		       	     		 // rows. Example: first visible position 0 with top -12 and 20
           		       	     		 // inserted gives index 20 at offset -12, so the same message
           		       	     		 // stays where it was.
           		       	     		 int index = list.getFirstVisiblePosition()+myMsgList.size();
           		          				 View v = list.getChildAt(0);
           		          				int top = (v == null) ? 0 : v.getTop();
           		     								     					
           		       	     		    // Setting the adapter again resets the list, which is why
           		       	     		    // the position is restored right after.
           		       	     		    list.setAdapter(adapter);
           		       	    			list.setSelectionFromTop(index, top);       	    			
           		     		}
           		     	}); 
           	    
           			}
           	    			
           	    	}else{
           	    		
           	    		list.removeHeaderView(headerView);
           	    	
           	    	}
           	    		
           	    	// A page of fewer than 20 means nothing older is left, so the load-more header
           	    	// is removed; an empty or non-message page removes it in the branch above.
           	    	if(myMsgList.size()<20){
           				try {
           			list.removeHeaderView(headerView);
           			} catch (Exception e) {
           				e.printStackTrace();
           			}
           		}
           			
           			btnMore.setVisibility(View.VISIBLE);
           	   		loadingMore.setVisibility(View.GONE);
           	   		loadingMore.clearAnimation();
           				
           			}catch(IllegalStateException e){
       		   			e.printStackTrace();
           			}catch (Exception e) {
           				e.printStackTrace();
           			}
           		}
           	};

           	Thread checkUpdate = new Thread() 
           	{
           		public void run() 
           		{
           			try 
           			{                   	
           				// Anchored at the oldest message shown, myList's first entry.
           				myMsgList.clear();
           				
           				myMsgList=helper.getGroupMsgs(groupID, Integer.valueOf(myList.get(0).get("msg_id")),20);
           	    		
           	    			// Marks every existing row as already animated so getView does not
           	    			// slide them in again after the list is rebuilt.
           	    			for(int i=0;i<myList.size();i++){
               						
     	    					myList.get(i).put("anim", "1");
               				} 
           	    
           			} 	
           			catch (Exception e) { 
           		   	    e.printStackTrace();	    			
           			}
           			
           			handler.sendEmptyMessage(0);
           			
           		}
           	};
           	
           	checkUpdate.start();
   		
   		
   	}



   	/**
   	 * Shows a non-cancelable dialog with the lock date and reason from the server's refusal; its
   	 * button only closes it.
   	 */
   	public void showLock(String reason,String date){
   		String  msg="";

   		msg+="ارسال پیام برای شما از تاریخ "+date+" "+"به علت زیر غیر مجاز است : \n\n";
   	
   		msg+="- "+reason+"\n";
   
   		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
   		
   		dialog.setCancelable(false).setTitle("پیامک")
           .setMessage(msg)
           .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
               
           	            		
           
             public void onClick(DialogInterface dialog, int whichButton) {
           	  
           	  
              }})
   		.show();
   		
   	}
       /**
        * ArrayAdapter over the same list object as myList, so any change to myList shows after
        * notifyDataSetChanged. Each row shows avatar, sender name, time and either text or a
        * picture, mirrored left or right by sender.
        */
       public class groupAdapter extends ArrayAdapter{
   		
   		
   		private final Activity activity;
   		private final ArrayList<HashMap<String, String>> items;
   		public ImageLoader imageLoader;

   		
   		  public groupAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {  
   			  super(activity, R.layout.group_row,items);
   			  this.activity = activity;
   			  this.items = items;
   			  // Initialises the shared ImageLoader again with the same configuration onCreate
   			  // uses.
   			  imageLoader=ImageLoader.getInstance();
   			  imageLoader.init(fn.getConfig(getApplicationContext()));
			 
			 
   		  }
   		 
   		  @SuppressWarnings({ "unused", "deprecation" })
   		@Override
   		public View getView(final int position, View convertView, ViewGroup parent) {
   		  
   		    // Recycled rows keep their StockQuoteView in the tag, so views are looked up only when
   		    // a row is first inflated.
   		    View rowView = convertView; 		
   		   
		    final StockQuoteView sqView;
		    
		    if (rowView == null) {
			    
		    	LayoutInflater inflater = activity.getLayoutInflater();			    	
			    rowView = inflater.inflate(R.layout.group_row, null);
		    	
			    sqView = new StockQuoteView();
			    
			    sqView.name = (TextView) rowView.findViewById(R.id.group_row_username);
			    sqView.time = (TextView) rowView.findViewById(R.id.group_row_time);
			    sqView.text= (TextView) rowView.findViewById(R.id.group_row_text);
			    sqView.img= (ImageView) rowView.findViewById(R.id.group_row_img);
			    sqView.lnr_txt=(LinearLayout)rowView.findViewById(R.id.group_row_lnr);
			    sqView.img= (ImageView) rowView.findViewById(R.id.group_row_img);
			    sqView.img_file=(ImageView)rowView.findViewById(R.id.group_row_img_file);
			    sqView.img_rlt= (RelativeLayout) rowView.findViewById(R.id.group_row_img_rlt);
			    
		    	rowView.setTag(sqView);
		    }
			else{
			
				sqView = (StockQuoteView) rowView.getTag();
			}				
		    
			// Own messages put the avatar on the right and the bubble aligned with the name's
			// right edge; others are mirrored. Each rule set here is cleared with 0 in the other
			// branch, because a recycled row still carries the rules of whichever kind it last
			// showed.
			if(items.get(position).get("msg_user_id").equals(myID)){
				

	    		RelativeLayout.LayoutParams params;
	    		
	    		params = (RelativeLayout.LayoutParams) sqView.img.getLayoutParams();
	    		// Passing 0 removes a rule left from an earlier use of the row.
	    		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
	    		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    		params.setMargins((int) (3 * density) , 0, (int) (5 * density), 0);
                sqView.img.setLayoutParams(params);
                
                params = (RelativeLayout.LayoutParams) sqView.lnr_txt.getLayoutParams();
                params.setMargins((int) (10 * density) , (int) (3 * density), (int) (3 * density), 0);
                params.addRule(RelativeLayout.ALIGN_RIGHT,R.id.group_row_username);
                params.addRule(RelativeLayout.ALIGN_LEFT,0);
                sqView.lnr_txt.setLayoutParams(params); 
                
                sqView.lnr_txt.setBackgroundResource(R.drawable.chat_bubble_me_btn);
                
                params = (RelativeLayout.LayoutParams) sqView.name.getLayoutParams();
                params.setMargins( 0, 0, (int) (5 * density), 0);
                params.addRule(RelativeLayout.RIGHT_OF,0);
                params.addRule(RelativeLayout.LEFT_OF,R.id.group_row_img);	    	
                params.addRule(RelativeLayout.ALIGN_TOP,R.id.group_row_img);
                sqView.name.setLayoutParams(params);
                
               	
			}else{
				

				// Messages from others: avatar on the left, bubble aligned with the name's left
				// edge, the other bubble background.
				RelativeLayout.LayoutParams params;
	    		
	    		params = (RelativeLayout.LayoutParams) sqView.img.getLayoutParams();
	    		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
	    		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	         	params.setMargins((int) (5 * density) , 0, (int) (3 * density), 0);
	    		sqView.img.setLayoutParams(params);
                
                params = (RelativeLayout.LayoutParams) sqView.lnr_txt.getLayoutParams();
                params.setMargins((int) (3 * density) , (int) (3 * density), (int) (10 * density), 0);
                params.addRule(RelativeLayout.ALIGN_RIGHT,0);
                params.addRule(RelativeLayout.ALIGN_LEFT,R.id.group_row_username);
                sqView.lnr_txt.setLayoutParams(params); 
                
                sqView.lnr_txt.setBackgroundResource(R.drawable.chat_bubble_other_btn);
                
                params = (RelativeLayout.LayoutParams) sqView.name.getLayoutParams();
                params.setMargins( (int) (5 * density), 0, 0, 0);
                params.addRule(RelativeLayout.RIGHT_OF,R.id.group_row_img);	    	
                params.addRule(RelativeLayout.LEFT_OF,0);
                params.addRule(RelativeLayout.ALIGN_TOP,R.id.group_row_img);
                sqView.name.setLayoutParams(params);
			}
		    
		    sqView.name.setText( items.get(position).get("user_name"));
		    
		    String date;
			
		    // A msg_date shorter than 13 characters is read as Unix seconds and formatted;
		    // anything longer is shown as stored.
		    if(items.get(position).get("msg_date").length()<13){ 
			
		    Calendar cal = Calendar.getInstance();
			
		    cal.setTimeInMillis(Long.valueOf(items.get(position).get("msg_date")) * 1000L);
    
		    cal.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
		    
		    // The Shamsi date comes from Utilities.getCurrentShamsidate; the hour:minute string is
		    // built separately.
		    String date1=Utilities.getCurrentShamsidate(cal.getTime()); 
		   
		    String time=(cal.getTime().getHours() + ":" + cal.getTime().getMinutes());
		    
		    long t1= System.currentTimeMillis()/1000;	    
		    long t2= Long.valueOf(items.get(position).get("msg_date"));
		    long t;
		    
		    // 16200 seconds = 4.5 hours
		    t=t1-16200-t1%86400;
		    
		    // t is the start of the current UTC day minus 16200 seconds. Example: at 10:00 UTC, t
		    // falls on 19:30 UTC of the previous day; a message older than that shows date and
		    // time, a newer one only the time.
		    if (t2<t){
		    	
		    	date=date1+"-"+time;	
		    
		    }else
		    	
		    date=time;			    
		    
			}else
				date=items.get(position).get("msg_date");		

		    sqView.time.setText(date);
		    
		    // Sender ids containing "-" get a cyan name, all others white.
		    if( items.get(position).get("msg_user_id").contains("-")){
		    	
		    	sqView.name.setTextColor(Color.CYAN);
		    	
		    }else{
		    	
		    	sqView.name.setTextColor(Color.WHITE);
		    }
		    
		    	
		    // Picture messages hide the text view, show the image block, and load the file through
		    // the URL from connection.getFile; tapping the picture opens ImgReceivedShow with the
		    // group id, the file id and type 2.
		    if(  items.get(position).get("msg_text").matches("<IMG>([0-9]*)</IMG>")){
		    	
		    	sqView.text.setVisibility(View.GONE);
    			sqView.img_rlt.setVisibility(View.VISIBLE);				
				         
	            Pattern p = Pattern.compile("<IMG>(.*?)</IMG>");
				
	            Matcher m = p.matcher( items.get(position).get("msg_text"));
	            
	            if (m.find()){
	            	
	            	String id=m.group(1);
	            	
	            	// The id is the digits captured between the tags.
	            	imageLoader.displayImage(connection.getFile(id,groupID.toString(),1,2), sqView.img_file,fn.options, new AnimateFirstDisplayListener());
	            	  
    				final String fid=id;
    				
    				// The listener is set on every bind so a recycled row always opens the file of
    				// its current message.
    				sqView.img_file.setOnClickListener(new View.OnClickListener() {
    					
    					@Override
    					public void onClick(View v) {
    						Intent i = new Intent(getApplicationContext(),ImgReceivedShow.class);
    						i.putExtra("user_id", groupID.toString());
    						i.putExtra("file_id", fid);
    						i.putExtra("type", "2");
    	   	            	startActivity(i);	   						
    					}
    				});		    		
    		
	        
	            }
	}else{
		       	sqView.text.setVisibility(View.VISIBLE);
		    	sqView.img_rlt.setVisibility(View.GONE);
		
				sqView.text.setText(fn.getSmiledText(Groups.this,  items.get(position).get("msg_text")));
		}   
		 
		    	// The text is set for every row; on picture rows the text view stays hidden.
		    	sqView.text.setText(fn.getSmiledText(Groups.this,  items.get(position).get("msg_text")));
			
			// A positive sender id loads a type 1 avatar for that id; otherwise the first
			// character is dropped and a type 2 picture is loaded, e.g. "-7" becomes "7".
			if(Integer.valueOf(items.get(position).get("msg_user_id"))>0){
		     	
		    	imageLoader.displayImage("http://chat.example/imgs/img.php?type=1&size=1&aucode="+fn.getAucode(getApplicationContext())+"&id="+items.get(position).get("msg_user_id"), sqView.img,fn.optionsNoSDMemCache, new AnimateFirstDisplayListener());			  	
		     }else{
		    	 
		    	 imageLoader.displayImage("http://chat.example/imgs/img.php?type=2&size=1&aucode="+fn.getAucode(getApplicationContext())+"&id="+items.get(position).get("msg_user_id").substring(1), sqView.img,fn.optionsNoSDMemCache, new AnimateFirstDisplayListener());			  	
		     }
			
			 // Slide-in animations run only once the list holds 20 or more messages, and only for
			 // rows whose anim is still "0": others' messages slide from the left, own ones from
			 // the right.
			 if(items.size()>19){
		    	
		    	Animation animation;
		    	
		    	  if (!items.get(position).get("msg_user_id").equals(myID)&&items.get(position).get("anim").equals("0")) {
                  	
		    		animation= AnimationUtils.loadAnimation(Groups.this, R.anim.slide_in_left);
                      rowView.startAnimation(animation);

                  } else if (items.get(position).get("msg_user_id").equals(myID)&&items.get(position).get("anim").equals("0")) {

                  	animation= AnimationUtils.loadAnimation(Groups.this, R.anim.slide_in_right);
                      rowView.startAnimation(animation);

                  } 
			            								
                  
                  try {             	
                  // Walks back from this row, marking rows as animated until one already marked.
                  // Example: rows 22 and 23 arrive with "0" and row 21 has "1": binding row 23
                  // marks 23 and 22 and stops, so each message animates once.
                  for(int i=position;(i>=0)&&items.get(i).get("anim").equals("0");i--){               		
                  	items.get(i).put("anim","1");               	
                  }
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
		    	
			 }
		    
	    
		    return rowView;
		  }

   		/**
   		 * View holder stored in each row's tag, caching the child views getView fills.
   		 */
   		protected class StockQuoteView {
   		    protected TextView name;
   		    protected TextView time;
   		    protected TextView text;
   		    protected ImageView img;
   		    protected ImageView img_file;
   		    protected RelativeLayout img_rlt;
		    protected LinearLayout lnr_txt;
   		    protected RelativeLayout rlt;
   		  }
   	}
}
