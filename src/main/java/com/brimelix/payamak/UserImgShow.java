/*
 * Displays one picture in a zoomable TouchImageView. onCreate reads the "user_id" and "type"
 * extras and sets up the shared ImageLoader, then calls showImg. showImg chooses the address from
 * type and loads the bitmap asynchronously. Its listeners hide the progress bar on completion or
 * failure, and set the image only when a bitmap arrives. The home button and the single menu item
 * both finish the activity.
 */
package com.brimelix.payamak;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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

import java.util.ArrayList;
import java.util.HashMap;

public class UserImgShow extends SherlockActivity {

	conn cnn;
	fn helper;
	ScrollView lnrdata;
	TextView msg_count;
	public ImageLoader imageLoader;
	
	MenuItem actionMenuItem;
	SharedPreferences myPrefs;
    Uri imageUri;
    HashMap<String, String> addFriendList = new HashMap<String, String>();

	protected ArrayList<HashMap<String, String>> cats;
	protected ArrayList<HashMap<String, String>> blockUsersList = new ArrayList<HashMap<String, String>>();
	protected ArrayList<HashMap<String, String>> lockList;
	protected Bitmap Userimg;
	private Bitmap bitmap;
	String userId = "", smsId = "", userName = "";
	
	HashMap<String, String> dataMap;
	
	private String filePath;
	private ImageView img;
	private ProgressDialog dialog;
	private String type;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item gets no id, so onOptionsItemSelected recognises it by this numeric shortcut
		// '1'.
		menu.add("بازگشت")
		.setNumericShortcut('1')
		.setIcon(R.drawable.msgs)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		actionMenuItem = item;
		if(item.getItemId() == android.R.id.home) {
			onDestroy();
			finish();
		}
		switch(actionMenuItem.getNumericShortcut()) {
		case '1': {
			onDestroy();
			finish();
			break;
		}
		}
		return super.onOptionsItemSelected(actionMenuItem);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar); 
		myPrefs = getSharedPreferences("p", Context.MODE_PRIVATE);

		// The layout is inflated by hand so its root can be tinted before setContentView. The
		// "back_color" preference must be a string Color.parseColor accepts, such as the default
		// "#292929".
		View ll = LayoutInflater.from(this).inflate(R.layout.user_img_show,
			    null);
		ll.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
		setContentView(ll);
		
		super.onCreate(savedInstanceState);
		
		try {
			cnn = new conn(this);
			helper = new fn(this);
			
			Bundle bundle = getIntent().getExtras();
			// Without extras, type stays null. showImg's type.equals then throws, and showImg's
			// catch only prints the trace.
			if (bundle != null) {				
				// UserImgs and AdminUserImg put an image id under "user_id" with type "3", so userId may
				// hold an image id rather than a user id.
				userId = bundle.getString("user_id");
				type = bundle.getString("type");
			}
						
			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle("نمایش عکس");

			// The user_img view in the layout must be a TouchImageView, or the cast throws and the
			// catch below skips the rest of the setup.
			img = (TouchImageView)findViewById(R.id.user_img);
			
			imageLoader = ImageLoader.getInstance();
			// The loader is initialised here, before showImg, because loadImage needs a configured
			// loader.
			imageLoader.init(fn.getConfig(getApplicationContext()));

			showImg();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	private void showImg(){
		final ProgressBar pb = (ProgressBar)findViewById(R.id.user_img_loading);
		try{
			pb.setVisibility(View.VISIBLE);
			// type "3" loads the image through the admin address
			if( !type.equals("3") ){
				// For other types, the type string is parsed and passed as the third argument, so
				// "1" becomes 1. A non-numeric type throws NumberFormatException before any load
				// starts.
				imageLoader.loadImage(cnn.getImg(userId, 2, Integer.valueOf(type) ), 
						fn.optionsNoSDMemCache, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String location, View view, Bitmap loadedImage) {
						try{
							pb.setVisibility(View.GONE);
							// The bitmap is set only when one was decoded; otherwise the view
							// keeps its previous content.
							if( loadedImage != null ){
								img.setImageBitmap(loadedImage);
							}
						}catch(IllegalStateException ex){
							ex.printStackTrace();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// A failed download shows a toast and hides the spinner, and the image
						// view stays unchanged.
						helper.showToast( "خطا در دریافت عکس" , Toast.LENGTH_SHORT);
						pb.setVisibility(View.GONE);
						super.onLoadingFailed(imageUri, view, failReason);
					}
				});
			}else{
				imageLoader.loadImage(cnn.getImgAdmin(userId, 2), 
						fn.optionsNoSDMemCache, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String location, View view, Bitmap loadedImage) {
						try{
							pb.setVisibility(View.GONE);
							if( loadedImage != null ){
								img.setImageBitmap(loadedImage);
							}
						}catch(IllegalStateException ex){
							ex.printStackTrace();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						helper.showToast( "خطا در نمایش عکس" , Toast.LENGTH_SHORT);
						pb.setVisibility(View.GONE);
						super.onLoadingFailed(imageUri, view, failReason);
					}
				});
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	@Override
	protected void onResume() {
		try{
			// The custom fade animations replace the default transition for this activity.
			overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		super.onResume();
	}
	
}
