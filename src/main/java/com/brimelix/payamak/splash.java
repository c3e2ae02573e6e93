/*
 * A launch activity that picks the app's next screen. onCreate spins the logo and, when the device
 * has a network, asks the fixed endpoint for chk.json. The reply stores a server address under
 * "svr", shows a blocking message from "msg", or clears "svr"; in the first and last cases it
 * builds a conn from helper.getSvr() and starts Loading. Loading fetches splash data, and a
 * category list when the remote last category id is newer, then routes to registration, a lock
 * dialog, profile edit, an update prompt, login or main. Without a network, routing uses only
 * stored preferences. The update prompt can download an APK and hand it to the package installer.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.mime.TypedByteArray;

public class splash extends Activity {

    /**
     * Stays null until the chk.json reply or failure arrives; Loading dereferences it, so Loading
     * must only be started after it is assigned.
     */
    conn serverConnection = null;
    fn helper = null;
    SharedPreferences myPrefs;
    /**
     * Starts as an empty list, so the size check before storing categories sees 0 whenever Loading
     * did not fetch a list or the fetch failed.
     */
    ArrayList<HashMap<String, String>> mylist;
    /**
     * Replaced by Loading with the server's splash map; the routing handler reads its keys
     * (register, locked, edit, update and their values).
     */
    HashMap<String, String> data;
    HashMap<String, String> update;
    HashMap<String, String> mapSvr;
    int cnnLastCat = 0;
    int fnLastCat = 0;
    /**
     * Static, so other classes can read it after the splash closes; it changes only when the
     * server sends a non-empty user_type.
     */
    public static int user_type = 0;
    /**
     * Set in onBackPressed and cleared in onResume; every routing branch checks it so a user who
     * backed out is not sent on to main.
     */
    Boolean backPressed = false;
    int maxRepId =0;
    ExceptionReporter reporter;
    /**
     * Shared between dlfile, which builds it, and DownloadTask, which shows, updates and dismisses
     * it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Assigned on the download thread and read again in DownloadTask.onPostExecute to locate the
     * saved APK.
     */
    public File sdPath;
    Integer[] ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setContentView(R.layout.splash);
            reporter = ExceptionReporter.register(this);
            helper = new fn(splash.this);
            // Private preferences file "p" holds "svr", "locked", "user_locked" and "lock_reason",
            // which persist across launches.
            myPrefs = this.getSharedPreferences("p", MODE_PRIVATE);
            mylist = new ArrayList<>();
            data = new HashMap<>();
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
            ImageView iv = (ImageView) findViewById(R.id.splashimage);
            // The cast requires the layout's image to be a bitmap; any other drawable throws, and
            // the outer catch then shows the error toast while the splash stays open.
            BitmapDrawable bitmapDrawable_logo = ((BitmapDrawable) iv.getDrawable());
            bitmapDrawable_logo.setAntiAlias(true);
            iv.startAnimation(rotate);
            rotate.reset();
            rotate.start();
            // Retrofit 1 adapter backed by OkHttp; the custom Log sink receives every request and
            // response log line at FULL level.
            RestAdapter restAdapter = new RestAdapter.Builder().setClient(new OkClient(new OkHttpClient())).setEndpoint("http://appserver.example").setLogLevel(RestAdapter.LogLevel.FULL)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            Log.d("Retrofit", "");
                        }
                    }).build();
            // Proxy for the Rest interface; calling chk with a Callback makes the request
            // asynchronous, so onCreate returns before the reply.
            Rest RS = restAdapter.create(Rest.class);
            // Pre-set to an empty map so that if parsing throws, both containsKey checks fail and
            // the flow takes the clear-"svr" branch.
            mapSvr = new HashMap<>();
            // Only local network state is checked here; reaching the server is decided by the
            // request's success or failure callback.
            if(isOnline()) {
                RS.chk(new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        try {
                            // parseJsonMap never throws for a bad body; it returns whatever keys
                            // it managed to read, possibly none.
                            mapSvr = splash.this.parseJsonMap(response);
                        } catch (Exception ex) { }
                        if(mapSvr.containsKey("svr")) {
                            SharedPreferences.Editor prefsEditor = myPrefs.edit();
                            prefsEditor.putString("svr", mapSvr.get("svr"));
                            // commit() writes synchronously, so the stored value is in place
                            // before the conn below is built.
                            prefsEditor.commit();
                            serverConnection = new conn(splash.this, helper.getSvr() + "/server/v1");
                            new Loading().execute();
                        } else {
                            // A "msg" without "svr" stops the launch: the dialog cannot be
                            // cancelled and Loading is never started.
                            if(mapSvr.containsKey("msg")) {
                                new AlertDialog.Builder(splash.this).setCancelable(false).setTitle("پیامک").setCancelable(false).setMessage(mapSvr.get("msg"))
                                        .setPositiveButton("خروج",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        splash.this.finish();
                                                        splash.this.onDestroy();
                                                    }
                                                }).show();
                            } else {
                                // With neither key, the stored address is removed and the launch
                                // continues exactly as in the "svr" case.
                                SharedPreferences.Editor prefsEditor = myPrefs.edit();
                                prefsEditor.remove("svr");
                                prefsEditor.commit();
                                serverConnection = new conn(splash.this, helper.getSvr() + "/server/v1");
                                new Loading().execute();
                            }
                        }
                    }
                    @Override
                    public void failure(RetrofitError e) {
                        // A failed request is treated like a reply without keys, so server trouble
                        // still lets Loading run.
                        SharedPreferences.Editor prefsEditor = myPrefs.edit();
                        prefsEditor.remove("svr");
                        prefsEditor.commit();
                        serverConnection = new conn(splash.this, helper.getSvr() + "/server/v1");
                        new Loading().execute();
                    }
                });
            } else {
                // An empty auth code means no logged-in user, so login opens instead of main.
                if(fn.getAucode(splash.this).equals("")) {
                    finish();
                    onDestroy();
                    Intent i = new Intent(getApplicationContext(), login.class);
                    startActivity(i);
                } else {
                    // The lock flag written by an earlier online check still blocks the user while
                    // offline, with a fallback reason if none was stored.
                    if (myPrefs.contains("locked")) {
                        showLock(myPrefs.getString("lock_reason","نا مشخص"));
                    } else {
                        if (!backPressed) {
                            finish();
                            onDestroy();
                            Intent intent = new Intent(this, main.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            finish();
                            onDestroy();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), "خطا در سیستم لطفا دوباره برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Retrofit interface; the path is resolved against the adapter's endpoint, and the void return
     * with a Callback parameter selects async delivery.
     */
    public interface Rest {
        @GET("/chk.json")
        void chk(Callback<Response> callback);
    }

    /**
     * Setting the flag first makes any routing still pending close the activity rather than open
     * main.
     */
    @Override
    public void onBackPressed() {
        backPressed = true;
        finish();
        onDestroy();
        super.onBackPressed();
    }

    /**
     * Builds a header line, a blank line, then the reason after a dash; reason "X" gives the
     * header followed by "\n\n- X\n". The only button closes the activity.
     */
    public void showLock(String reason) {
        String msg = "";
        msg += "دسترسی شما به علت زیر غیر مجاز است\n\n";
        msg += "- " + reason + "\n";
        new AlertDialog.Builder(this).setCancelable(false).setTitle("پیامک").setCancelable(false).setMessage(msg)
                .setPositiveButton("خروج",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                splash.this.finish();
                                splash.this.onDestroy();
                            }
                        }).show();
    }

    /**
     * Clears the back flag so a resumed splash routes normally again.
     */
    @Override
    protected void onResume() {
        backPressed = false;
        super.onResume();
    }

    /**
     * Runs the server calls off the UI thread; its onPostExecute, on the UI thread, starts the
     * category store and the routing.
     */
    private class Loading extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                synchronized (this) {
                    if (serverConnection.isOnline()) {
                        data = serverConnection.getSplashData();
                        // data is assigned before parsing, so if last_cat_id or last_report_id is
                        // missing or non-numeric, the throw reaches the outer catch (error toast)
                        // while data still holds the fetched map for routing.
                        if(!data.isEmpty()) {
                            cnnLastCat = Integer.valueOf(data.get("last_cat_id"));
                            maxRepId = Integer.valueOf(data.get("last_report_id"));
                            if(data.get("user_type").length() > 0)
                                user_type= Integer.valueOf(data.get("user_type"));
                        }
                        fnLastCat = helper.getLastCatId();
                        // Example: server last id 12 and local 10 fetch the whole list via
                        // getSmsCats(0); equal ids such as 10 and 10 fetch nothing. A failed fetch
                        // is swallowed and leaves mylist empty.
                        if(cnnLastCat > fnLastCat) {
                            try {
                                mylist = serverConnection.getSmsCats(0);
                            } catch (Exception ex){ }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The toast must be posted to the UI thread because doInBackground runs on a
                // worker thread.
                splash.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "خطا در اتصال به سرور", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Void res) {
            // Created on the UI thread inside onPostExecute, so handleMessage also runs on the UI
            // thread once the storing thread signals it.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    try {
                        // Connectivity is checked again; if it has dropped, routing falls back to
                        // the offline rules in the else branch.
                        if (serverConnection.isOnline()) {
                            // Keys are tested in a fixed priority: register, then locked, then
                            // edit, then update, then normal entry.
                            if (data.containsKey("register")) {
                                finish();
                                onDestroy();
                                Intent intent = new Intent(splash.this, Register.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else {
                                if (data.containsKey("locked")) {
                                    // The lock is persisted so later offline launches also show it
                                    // through the stored "locked" flag.
                                    splash.this.showLock(data.get("lock_reason"));
                                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                                    prefsEditor.putInt("locked", 1);
                                    prefsEditor.putInt("user_locked", 1);
                                    prefsEditor.putString("lock_reason", data.get("lock_reason"));
                                    prefsEditor.commit();
                                } else {
                                    if (data.containsKey("edit")) {
                                        finish();
                                        onDestroy();
                                        Intent i = new Intent(getApplicationContext(), ProfileEdit.class);
                                        startActivity(i);
                                    } else {
                                        if (data.containsKey("update")) {
                                            // An update offer stops routing here; the dialog's
                                            // buttons decide whether the app downloads or closes.
                                            showUpdate(data.get("update_ver"), data.get("update_text"));
                                        } else {
                                            // Only "locked" is removed when the server no longer
                                            // reports a lock; "user_locked" and "lock_reason"
                                            // remain stored.
                                            if (myPrefs.contains("locked")) {
                                                SharedPreferences.Editor prefsEditor = myPrefs.edit();
                                                prefsEditor.remove("locked");
                                                prefsEditor.commit();
                                            }
                                            if (!backPressed) {
                                                if(fn.getAucode(splash.this).equals("")) {
                                                    finish();
                                                    onDestroy();
                                                    Intent i = new Intent(getApplicationContext(), login.class);
                                                    startActivity(i);
                                                } else {
                                                    finish();
                                                    onDestroy();
                                                    // Reads the launching intent; a shared plain-text
                                                    // item is passed to main under the "share" extra.
                                                    Intent i = getIntent();
                                                    String action = i.getAction();
                                                    String type = i.getType();
                                                    // For a send intent of another type, or one with no
                                                    // text, no next activity is started after finishing.
                                                    if (Intent.ACTION_SEND.equals(action) && type != null) {
                                                        if ("text/plain".equals(type)) {
                                                            String sharedText = i.getStringExtra(Intent.EXTRA_TEXT);
                                                            if (sharedText != null) {
                                                                Intent intent = new Intent(splash.this, main.class);
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.putExtra("share", sharedText);
                                                                startActivity(intent);
                                                            }
                                                        }
                                                    } else {
                                                        Intent intent = new Intent(splash.this, main.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(intent);
                                                    }
                                                }
                                            } else {
                                                finish();
                                                onDestroy();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Offline fallback, same rules as the offline branch in onCreate:
                            // login without an auth code, stored lock dialog, otherwise main.
                            if(fn.getAucode(splash.this).equals("")){
                                finish();
                                onDestroy();
                                Intent i = new Intent(getApplicationContext(), login.class);
                                startActivity(i);
                            }else {
                                if (myPrefs.contains("locked")) {
                                    showLock(myPrefs.getString("lock_reason","نا مشخص"));
                                } else {
                                    if (!backPressed) {
                                        finish();
                                        onDestroy();
                                        Intent intent = new Intent(splash.this, main.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    } else {
                                        finish();
                                        onDestroy();
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // Categories are written on a separate thread so the UI thread is not blocked; the
            // message is sent even if storing fails, so routing always happens.
            Thread checkUpdate = new Thread() {
                public void run() {
                    try {
                        if (mylist.size() > 0)
                            helper.addAllCat(mylist);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    handler.sendEmptyMessage(0);
                }
            };
            checkUpdate.start();

            if (this != null) {
                if (this.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    this.cancel(true);
                }
            }
        }
    }

    /**
     * The dialog text is "- <label> : ver", a newline, then a label line and the description; with
     * ver "2.1" the first line ends in "2.1". Cancel closes the app, the positive button starts
     * the download.
     */
    private void showUpdate(String ver, String text) {
        String msg = "";
        msg += "- نسخه : " + ver + "\n";
        msg += "- توضیحات : \n" + text;
        new AlertDialog.Builder(this).setCancelable(false).setTitle("بروزرسانی پیامک").setCancelable(false).setMessage(msg)
                .setNegativeButton("انصراف",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                splash.this.finish();
                                splash.this.onDestroy();
                            }
                        }).setPositiveButton("دریافت بروزرسانی",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dlfile("Payamak.apk");
                    }
                }).show();
    }

    /**
     * The download URL is helper.getSvr() + "/apps/" followed by name; any setup exception is
     * printed and no download starts.
     */
    protected void dlfile(String name) {
        try {
            String host = helper.getSvr() + "/apps/";
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("در حال دریافت نسخه جدید...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Back can cancel the dialog but an outside touch cannot; the cancel listener set
            // below turns that cancel into a task cancel.
            mProgressDialog.setCancelable(true);

            // Local class, so it captures name and uses the enclosing activity's dialog and
            // sdPath.
            class DownloadTask extends AsyncTask<String, Integer, String> {
                private Context context;
                private PowerManager.WakeLock mWakeLock;

                public DownloadTask(Context context) {
                    this.context = context;
                }

                @Override
                protected String doInBackground(String... sUrl) {
                    InputStream input = null;
                    OutputStream output = null;
                    HttpURLConnection connection = null;

                    try {
                        // Files go to a "payamak" folder on external storage, created on first
                        // use; the mkdirs result is not checked.
                        sdPath = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/payamak/");
                        if (!sdPath.exists())
                            sdPath.mkdirs();
                        URL url = new URL(sUrl[0]);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();
                        // Any status other than 200 returns a text message, which onPostExecute
                        // shows in a toast.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            return "Server returned HTTP " + connection.getResponseCode()
                                    + " " + connection.getResponseMessage();
                        }
                        // Returns -1 when the server sends no length, which is why progress is
                        // only published for a positive size.
                        int fileLength = connection.getContentLength();
                        input = connection.getInputStream();
                        output = new FileOutputStream(sdPath + "/" + name);
                        byte data[] = new byte[4096];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            // کاربر برگشت
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }
                            total += count;
                            if (fileLength > 0) // اگر اندازه فایل معلوم باشد
                                publishProgress((int)(total * 100 / fileLength));
                            output.write(data, 0, count);
                        }
                    } catch (Exception e) {
                        // Any error becomes its text result, reported by the toast in
                        // onPostExecute.
                        return e.toString();
                    } finally {
                        // Runs on every exit, including cancel and error returns, closing both
                        // streams and the connection.
                        try {
                            if (output != null)
                                output.close();
                            if (input != null)
                                input.close();
                        } catch (IOException ignored) {
                        }
                        if (connection != null)
                            connection.disconnect();
                    }
                    // A null result signals success to onPostExecute.
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // گرفتن مجوز بر روی CPU و شروع به وقفه از قفل صفحه / خاموش
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running while the screen is off; it is
                    // released in either onCancelled or onPostExecute.
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                    mWakeLock.acquire();
                    mProgressDialog.show();
                }

                @Override
                protected void onProgressUpdate(Integer... progress) {
                    super.onProgressUpdate(progress);
                    // نمایش در نوار ترقی
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setMax(100);
                    // Values run 0 to 100 because they are percentages of the content length.
                    mProgressDialog.setProgress(progress[0]);
                }

                @Override
                protected void onCancelled() {
                    // the user cancelled the download: as the update dialog's cancel, the app closes
                    mWakeLock.release();
                    // Runs instead of onPostExecute after cancellation, so this is the only place
                    // the wake lock is released on that path.
                    splash.this.finish();
                }

                @Override
                protected void onPostExecute(String result) {
                    mWakeLock.release();
                    mProgressDialog.dismiss();
                    if (result != null)
                        Toast.makeText(context,"Download error: " + result, Toast.LENGTH_LONG).show();
                    else {
                        // The installer is only opened when the file exists; it receives a file
                        // Uri with the APK MIME type, then the splash closes.
                        File file = new File(sdPath + "/" + name);
                        if (file.exists()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(sdPath + "/" + name)), "application/vnd.android.package-archive");
                            startActivity(intent);
                            splash.this.finish();
                            splash.this.onDestroy();
                        }
                    }
                }
            }

            // The task is created before the cancel listener so the listener can reference it.
            final DownloadTask downloadTask = new DownloadTask(this);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    downloadTask.cancel(true);
                }
            });
            downloadTask.execute(host + name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes the body bytes with the platform default charset and copies each top-level key using
     * getString, so non-string values become text: {"svr":"a","n":5} gives svr="a", n="5". A
     * non-byte-array body or invalid JSON yields whatever was read so far, often empty.
     */
    public HashMap<String, String> parseJsonMap(Response res) {
        HashMap<String, String> map = new HashMap<String, String>();
        String result = "";
        try {
            result = new String(((TypedByteArray) res.getBody()).getBytes());
            if (result.length() > 0) {
                JSONObject jObject = new JSONObject(result);
                Iterator<String> iter = jObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, jObject.getString(key));
                }
            }
        } catch (JSONException e) {
        } catch (Exception ex) {
        }
        return map;
    }

    /**
     * Reports local connectivity only: false when there is no active network or it is not
     * connected or not available; it does not test whether the server is reachable.
     */
    public Boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        } else {
            if (!netInfo.isConnected()) {
                return false;
            }
            if (!netInfo.isAvailable()) {
                return false;
            } else {
                return true;
            }
        }
    }
}
