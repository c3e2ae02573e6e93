/*
 * Screen for viewing and changing the profile picture of a user, or of a group when the "type"
 * extra is 2. The user id and type come from the intent extras and decide which server calls are
 * made. A picture picked from the gallery is downscaled by decodeFile and shown. After the user
 * confirms, ImageGalleryTask sends it as a Base64 JPEG, reading the bitmap field that decodeFile
 * filled. The remove button asks for confirmation, calls the server on a worker thread, and
 * reports back through a main-thread Handler. Preference flags decide whether the current picture
 * loads on create and whether the rules dialog is shown.
 */
package com.brimelix.payamak;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import net.iharder.Base64;
import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UserImgManage extends SherlockActivity {
	private Button btnRemove;
	protected ArrayList<HashMap<String, String>> blockUsersList = new ArrayList<HashMap<String, String>>();
	protected ArrayList<HashMap<String, String>> cats;
	HashMap<String, String> dataMap;
	HashMap<String, String> addFriendList = new HashMap<String, String>();
	TextView msg_count;
	String userId = "";
	String smsId = "";
	String userName = "";
	/**
	 * Written by the remove worker thread and read by the Handler after that thread's message
	 * arrives, so the handler sees the result of the finished call.
	 */
	Boolean checkRemove=false;
	private ProgressDialog dialog;
	/**
	 * Taken from the "type" extra. The value 2 selects the group branch everywhere and any other
	 * value the user branch. Its string form is sent with the upload.
	 */
	private Integer type;
	fn helper;
	conn cnn;
	MenuItem actionMenuItem;
	SharedPreferences myPrefs;
	public ImageLoader imageLoader ;
	ScrollView lnrdata;
	protected ArrayList<HashMap<String, String>> lockList;
	protected Bitmap Userimg;
	private ImageView img;
	Uri imageUri;
	/**
	 * The most recently decoded pick; null means there is nothing to upload.
	 */
	private Bitmap bitmap;
	private String filePath;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are told apart by numeric shortcut, because onOptionsItemSelected switches on that
		// character rather than on an item id.
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.msgs)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		// The gallery entry is offered only for users, not for groups.
		if(type!=2)
			menu.add("نمایه ها").setNumericShortcut('2').setIcon(R.drawable.gallery)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		actionMenuItem = item;
		// The action bar home button acts like the "1" back item.
		if(item.getItemId()==android.R.id.home){
			onDestroy();
			finish();
		}	
		// The home item has no numeric shortcut, so it matches no case and only reaches super.
		switch (actionMenuItem.getNumericShortcut()) {
		case '1':
			onDestroy();
			finish();
			break;
		case '2':
			Intent i = new Intent(getApplicationContext(),
					UserImgs.class);
			startActivity(i);
			break;
		}
		return super.onOptionsItemSelected(actionMenuItem);
	}

	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		// Preferences file "p" holds the background colour and the showuserimg and img_rule1 flags
		// used below.
		myPrefs = this.getSharedPreferences("p",MODE_PRIVATE);
		View content = LayoutInflater.from(this).inflate(R.layout.user_img_manage, null);
		content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
		setContentView(content);

		try {
			cnn = new conn(this);
			helper=new fn(this);
			Bundle extras = getIntent().getExtras();
			// Without extras, userId stays "" and type stays null.
			if (extras != null) {
				userId = extras.getString("user_id");
				type = extras.getInt("type");
			}
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			if(type!=2)
				actionBar.setTitle("نمایه کاربر");
			else
				actionBar.setTitle("نمایه گروه");
			
			img=(TouchImageView)findViewById(R.id.user_img);
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(fn.getConfig(getApplicationContext()));
			// A showuserimg value of 0 means the picture has not been loaded yet. It is loaded and
			// the flag set to 1, and onDestroy sets it back to 0 so the next launch loads it
			// again.
			if(myPrefs.getInt("showuserimg", 0)==0){
				showImg();
				SharedPreferences.Editor prefsEditor=myPrefs.edit();
				prefsEditor.putInt("showuserimg", 1);
				prefsEditor.commit();
			}
			Button btnSelect = (Button) findViewById(R.id.user_img_btn_select);
			btnSelect.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					try {
						Intent gintent = new Intent();
						gintent.setType("image/*");
						gintent.setAction(Intent.ACTION_GET_CONTENT);
						// Request code 1. onActivityResult does not check the request code, so any
						// result is treated as a picked image.
						startActivityForResult(Intent.createChooser(gintent, "Select Picture"), 1);
					} 
					catch (Exception e) {
						Log.e(e.getClass().getName(), e.getMessage(), e);
					}
					
				}
			});
			btnRemove=(Button)findViewById(R.id.user_img_btn_remove); 
			btnRemove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Created on the UI thread, so handleMessage runs there and may touch views
					// after the worker thread posts its message.
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							try {
								helper.cancelLoading();
								if(checkRemove){
									img.setImageResource(R.drawable.no_img);
									helper.showToast("نمایه شما با موفقیت حذف شد",Toast.LENGTH_LONG);
								}
									
							}
							catch (IllegalStateException e) {
								e.printStackTrace();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
				};
				Thread checkUpdate = new Thread() {
					public void run() {
						try {
							// The remove call gets "1" for a user picture and "3" for a group
							// picture.
							if(type!=2)
								checkRemove=cnn.sendUserImgRemove(userId,"1");
							else
								checkRemove=cnn.sendUserImgRemove(userId,"3");
							// The message is sent whatever the outcome; the handler always hides
							// the loading indicator but only clears the picture when checkRemove
							// is true.
							handler.sendEmptyMessage(0);
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				AlertDialog.Builder alert = new AlertDialog.Builder(UserImgManage.this);
				alert.setCancelable(false);
				alert.setTitle("پیامک");
				alert.setMessage("آیا میخواهید نمایه خود را حذف کنید؟");
				alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// When offline, the dialog just closes and nothing is sent.
						if (cnn.isOnline()) {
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
		});
			showRulesMsg();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
	Uri selectedImageUri = null;
	
	    // A cancelled pick leaves the Uri null and the method does nothing.
	    if (resultCode == RESULT_OK) {
	    	selectedImageUri = data.getData();
	    }
	    if(selectedImageUri!=null)
	    {
	    	try {
				
			    
		    	// The media-store DATA path from getPath is preferred; the Uri's own path is the
		    	// fallback.
		    	String filemanagerstring = selectedImageUri.getPath();
	        	String selectedImagePath = getPath(selectedImageUri);
	        	
	        	if(selectedImagePath!=null) 
	           	 filePath = selectedImagePath;
	        	else if(filemanagerstring!=null)
	           	 filePath = filemanagerstring;
	           else{
	           	 Toast.makeText(getApplicationContext(), "خطا در انتخاب عکس", Toast.LENGTH_LONG).show();
	    		 Log.e("Bitmap", "Unknown path");
	    		}
						
				
				if (filePath != null){
					// The picture is decoded and previewed before the user is asked to confirm it.
					decodeFile(filePath);
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setCancelable(true);
					alert.setTitle("پیامک");
					alert.setMessage("آیا میخواهید این عکس را به عنوان نمایه خود انتخاب کنید؟");
					alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							// The bitmap stays null when decoding the chosen file failed.
							if (bitmap == null){
								Toast.makeText(getApplicationContext(), "لطفا ابتدا عکس خود را انتخاب نمایید", Toast.LENGTH_SHORT).show();
							}else{
								UserImgManage.this.dialog = ProgressDialog.show(UserImgManage.this, "ارسال عکس",
								"در حال ارسال اطلاعات...", true);
								// The task reads the bitmap, filePath, userId and type fields at
								// run time, and the progress dialog stored in the dialog field is
								// dismissed in onPostExecute.
								new ImageGalleryTask().execute();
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
				}else{
					bitmap = null;
				}
	
	    	}catch (Exception e) {
				Toast.makeText(getApplicationContext(), "خطا در انتخاب عکس", Toast.LENGTH_LONG).show();
				Log.e(e.getClass().getName(), e.getMessage(), e);
			}
		
		}
	    
	}
	
	private void showImg() {
		final ProgressBar pb =(ProgressBar)findViewById(R.id.user_img_loading);
		try {
			pb.setVisibility(ProgressBar.VISIBLE);
			String url;
			// The last argument of getImg is 1 for a user and 2 for a group, matching type.
			if(type!=2)
				url = cnn.getImg(userId, 2,1);
			else
				url = cnn.getImg(userId, 2,2);
			
			// The no-cache options are used so the current server picture is fetched each time.
			imageLoader.loadImage(url, fn.optionsNoCache, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					try {
						pb.setVisibility(ProgressBar.GONE);
						// A null bitmap means there is no picture, so the remove button is hidden.
						if(loadedImage!=null)
							img.setImageBitmap(loadedImage); 
						else
							btnRemove.setVisibility(Button.INVISIBLE);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					img.setBackgroundResource(R.drawable.no_img);
					pb.setVisibility(ProgressBar.GONE);
					helper.showToast("نمایه ای وجود ندارد", Toast.LENGTH_SHORT);
					super.onLoadingFailed(imageUri, view, failReason);
				}
			});
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class ImageGalleryTask extends AsyncTask<Void, Void, String> {
		private String result;
		private StringBuilder sb;

		protected String doInBackground(Void... unsued) {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			// The picture is compressed to JPEG at quality 50, then the bytes are Base64 encoded
			// into the string that is uploaded.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bao);
			byte[] ba = bao.toByteArray();
			String ba1 = Base64.encodeBytes(ba);

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			File temp = new File(filePath);
			HashMap<String, String> reply = new HashMap<String, String>();
			
			try {
				 // If the call throws, reply stays empty and the connection-error text is
				 // returned.
				 reply = cnn.sendUserImgUpload(ba1, userId, type.toString());
			} catch (Exception e) {
				Log.v("log_tag", "Error in http connection " + e.toString());
			}

			// The text onPostExecute shows: the server's result_msg, or, when no reply came, the
			// connection error (a refusal was already shown by conn).
			return reply.isEmpty() ? "خطا در اتصال به سرور" : reply.get("result_msg");
		}

		protected void onProgressUpdate(Void... unsued) {

		}

		protected void onPostExecute(String sResponse) {
			try {
				// This is the outer activity's ProgressDialog, shown by the confirm button before
				// execute.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// A reply without result_msg yields null, and then no toast is shown.
				if (sResponse != null)
					helper.showToast(sResponse, Toast.LENGTH_LONG);
			}
			catch (Exception e) {
				Log.e(e.getClass().getName(), e.getMessage(), e);
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		try {
			overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	

	@Override
	protected void onDestroy() {
		SharedPreferences.Editor prefsEditor=myPrefs.edit();
		// Resets the flag so that onCreate loads the current picture again on the next launch.
		prefsEditor.putInt("showuserimg", 0);
		prefsEditor.commit();
		super.onDestroy();
	}
	
	
	public String getPath(Uri uri) {
	      String[] projection = { MediaStore.Images.Media.DATA };
	      // managedQuery ties the cursor's lifecycle to this activity. Only the first row is read;
	      // with no row or no DATA column there is no path, and null is returned.
	      Cursor cursor = managedQuery(uri, projection, null, null, null);
	      if (cursor != null && cursor.moveToFirst()) {
	          int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	          return column_index < 0 ? null : cursor.getString(column_index);	
	      } 
	      else return null;

	}
	
	public void decodeFile(String filePath) {
	    // Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    // Only the image dimensions are read; no pixel memory is allocated in this pass.
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, o);

	  //The new size we want to scale to
	    final int REQUIRED_SIZE=1024;

	    //Find the correct scale value. It should be the power of 2.
	    int width_tmp=o.outWidth, height_tmp=o.outHeight;
	    int scale=1;
	    // The dimensions are halved until both fall below 1024. For example, 3000x2000 becomes
	    // 1500x1000 with scale 2, then 750x500 with scale 4, which stops the loop.
	    while(true){
	        if(width_tmp<REQUIRED_SIZE && height_tmp<REQUIRED_SIZE){
	            break;
	        }
	        width_tmp/=2;
	        height_tmp/=2;
	        scale*=2;
	    }
	    
	    //Decode with inSampleSize
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize=scale;
	    // The second decode uses inSampleSize, so a 3000x2000 file with scale 4 loads as about
	    // 750x500 pixels.
	    bitmap = BitmapFactory.decodeFile(filePath, o2);
	    
	    img.setImageBitmap(bitmap);
	}
	private void showRulesMsg() {
		final SharedPreferences myPrefs = this.getSharedPreferences("p", MODE_PRIVATE);
		// The img_rule1 flag is set to 1 only when the confirm button is pressed. If the dialog is
		// dismissed any other way, the rules appear again next time.
		if(myPrefs.getInt("img_rule1", 0)==0) {
			
			String r1="کلیه عکس های مستهجن ،غیر اخلاقی ، غیر اسلامی ، بدون حجاب و پوشش نامناسب غیرمجاز است";
			String r2="عکس هایی با محتوای سیاسی ، نامتعارف ، و خلاف قوانین کشور غیر مجاز است";
			String r3="عکس هایی با محتوای توهین به قومیت ها ، اقشار جامعه و موارد مشابه غیر مجاز است";
			String r4="عکس هایی با محتوای نوشته ها یا متن های خلاف قوانین از جمله شماره تلفن غیر مجاز است";

			// Each rule line gets a leading dash and ends with a newline.
			String str="-"+r1+"\n-"+r2+"\n-"+r3+"\n-"+r4+"\n";
			new AlertDialog.Builder(this)
			.setTitle("قوانین نمایه ها")
			.setMessage(str)
			.setPositiveButton("تایید", new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				SharedPreferences.Editor prefsEditor = myPrefs.edit();
				prefsEditor.putInt("img_rule1", 1);
				prefsEditor.commit();
			}
			}).show();
		}
		
	}
}
