/*
 * Activity that shows one received picture. onCreate reads the user id, file id and type from the
 * launching intent and then calls showImg. showImg fetches the picture through Universal Image
 * Loader, displays it, and copies the loader's disc-cache file to
 * payamak/Files/<prefix><userId>/<fileID>.jpg on external storage, where the prefix is P for type
 * "1" and PG otherwise. It then has the media scanner index the copy. The second menu item
 * rebuilds the same path and, once a scan of that path finishes, opens the returned Uri in a
 * viewer, so both places must build the path the same way.
 */
package com.brimelix.payamak;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ImgReceivedShow extends SherlockActivity {
    TextView msg_count;
    ScrollView dataScroll;
    Uri imageUri;
    HashMap<String, String> dataMap, addFriendList = new HashMap<String, String>();
    protected ArrayList<HashMap<String, String>> blockUsersList = new ArrayList<HashMap<String, String>>(), lockList;
    protected ArrayList<HashMap<String, String>> cats;
    /**
     * userId starts as an empty string and is replaced in onCreate only when the intent carries
     * extras; fileID and type have no default.
     */
    String userId = "",smsId="",userName="";
    SharedPreferences myPrefs;
    private String filePath,fileID,type;
    protected Bitmap Userimg;
    private ImageView img;
    private Bitmap bitmap;
    public ImageLoader imageLoader;
    MenuItem actionMenuItem;
    conn connection;
    private ProgressDialog dialog;
    fn appHelper ;
    /**
     * Items are added by title only, so onOptionsItemSelected tells them apart by the numeric
     * shortcut set here: '1' closes the screen and '2' opens the saved copy in a viewer.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.msgs).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add("نمایش در گالری").setNumericShortcut('2').setIcon(R.drawable.gallery).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        actionMenuItem = item;

        // The up arrow has neither shortcut, so after closing here the switch below matches no
        // case.
        if (item.getItemId() == android.R.id.home){
            onDestroy();
            finish();
        }
        switch(actionMenuItem.getNumericShortcut()){
            case '1':
                onDestroy();
                finish();
                break;
            case '2':
                final String txt ;
                // This prefix rule must match the one in showImg; for example type "1", userId "7"
                // and fileID "42" give .../payamak/Files/P7/42.jpg.
                if(type.equals("1"))
                    txt = "P";
                else
                    txt = "PG";
                File sd = Environment.getExternalStorageDirectory();
                // the File to load
                final File fileForImage = new File(sd.getAbsoluteFile()+"/payamak/Files/"+txt+ userId +"/"+fileID+".jpg");
                // If showImg has not saved the copy yet, because loading failed or is still
                // running, this item does nothing.
                if(fileForImage.exists()) {
                    // scans the saved image, then opens it in a viewer
                    class SingleMediaScanner implements MediaScannerConnectionClient {

                        private MediaScannerConnection mMs;
                        private File mFile;

                        public SingleMediaScanner(Context context, File f) {
                            mFile = f;
                            mMs = new MediaScannerConnection(context, this);
                            mMs.connect();
                        }

                        public void onMediaScannerConnected() {
                            mMs.scanFile(mFile.getAbsolutePath(), null);

                        }

                        /**
                         * The Uri comes from the scanner rather than from the file path, and the
                         * connection is released only after the viewer intent has been sent.
                         */
                        public void onScanCompleted(String path, Uri uri) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            startActivity(intent);
                            mMs.disconnect();

                        }

                    }
                    new SingleMediaScanner(ImgReceivedShow.this, fileForImage);
                }
                break;
        }
        // Every selection, including the two handled above, ends with the superclass result.
        return super.onOptionsItemSelected(actionMenuItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before the layout is inflated, so the inflated views use it.
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        myPrefs = getSharedPreferences("p", MODE_PRIVATE);
        LayoutInflater inflater = LayoutInflater.from(this);
        View content = inflater.inflate(R.layout.user_img_show,null);
        // The background comes from the "back_color" preference in the "p" file, with #292929 when
        // nothing is stored.
        content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color","#292929")));
        setContentView(content);
        super.onCreate(savedInstanceState);
        // Any exception during setup is only printed, and the activity stays open with whatever
        // was set up before the failure.
        try{
            connection = new conn(this);
            appHelper = new fn(this);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                userId = extras.getString("user_id");
                fileID = extras.getString("file_id");
                type = extras.getString("type");
            }
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("نمایش عکس");

            // The layout's view is cast to TouchImageView, but it is held as a plain ImageView
            // because only setImageBitmap is used.
            img = (TouchImageView) findViewById(R.id.user_img);

            imageLoader = ImageLoader.getInstance();
            imageLoader.init(fn.getConfig(getApplicationContext()));
            // showImg needs the extras read above and the initialised imageLoader, so it must stay
            // last.
            showImg();


        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void showImg() {
        // The spinner stays visible until one of the two loader callbacks hides it.
        final ProgressBar pb = (ProgressBar) findViewById(R.id.user_img_loading);
        try{
            pb.setVisibility(View.VISIBLE);
            // This exact string is also the disc-cache key used below, so any change to it must
            // apply to both the request and the lookup.
            final String url =  "http://files-host.example/files/get_file.php?type="+type+"&size=2&aucode="+ fn.getAucode(getApplicationContext())+"&id="+userId+"&file_id="+fileID;
            imageLoader.loadImage(url, fn.options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    try{
                        pb.setVisibility(View.GONE);
                        // A null bitmap leaves the view unchanged, but the copy step below still
                        // runs.
                        if (loadedImage != null) {
                            img.setImageBitmap(loadedImage);
                        }

                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // copy the cached image into the public folder and register it with the media scanner
                    try{

                        File sd = Environment.getExternalStorageDirectory();
                        final String txt ;
                        if(type.equals("1"))
                            txt = "P";
                        else
                            txt = "PG";
                        File sdPath = new File(sd.getAbsoluteFile()+"/payamak/Files/"+txt+ userId +"/");

                        // mkdirs creates the whole missing folder chain, not only the last folder.
                        if(!sdPath.exists())
                            sdPath.mkdirs();

                        // the File to load
                        final File fileForImage = new File(sd.getAbsoluteFile()+"/payamak/Files/"+txt+ userId +"/"+fileID+".jpg");

                        // The disc cache is looked up with the URL passed to loadImage, its key.
                        File cachedImage = imageLoader.getDiscCache().get(url);

                        // The copy happens only when the cached file exists and no saved copy is
                        // present yet, so showing the same picture again does not rewrite it.
                        if(cachedImage.exists() && !fileForImage.exists()){
                            InputStream sourceStream = new FileInputStream(cachedImage);
                            OutputStream targetStream = new FileOutputStream(fileForImage);
                            IoUtils.copyStream(sourceStream, targetStream, null);
                            targetStream.close();
                            sourceStream.close();
                            // Unlike the menu's scanner, this one only registers the new file with
                            // the media store and opens no viewer.
                            if(fileForImage.exists()) {
                                class SingleMediaScanner implements MediaScannerConnectionClient {

                                    private MediaScannerConnection mMs;
                                    private File mFile;

                                    public SingleMediaScanner(Context context, File f) {
                                        mFile = f;
                                        mMs = new MediaScannerConnection(context, this);
                                        mMs.connect();
                                    }

                                    public void onMediaScannerConnected() {
                                        mMs.scanFile(mFile.getAbsolutePath(), null);

                                    }

                                    public void onScanCompleted(String path, Uri uri) {

                                        mMs.disconnect();
                                    }

                                }
                                new SingleMediaScanner(ImgReceivedShow.this, fileForImage);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure the user gets a short toast and the spinner is hidden, and the
                    // saved copy is not created.
                    appHelper.showToast("خطا در نمایش عکس",Toast.LENGTH_SHORT);
                    pb.setVisibility(View.GONE);
                    super.onLoadingFailed(imageUri, view, failReason);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    @Override
    protected void onResume() {
        try{
            // The fade animation pair is applied on every resume, not only the first time the
            // screen is shown.
            overridePendingTransition(R.anim.fadeout, R.anim.fadein);

        }catch (Exception e){
            e.printStackTrace();
        }

        super.onResume();
    }
}
