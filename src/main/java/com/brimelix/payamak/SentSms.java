/*
 * Shows a list of the user's sent SMS entries in pages of 20 rows loaded from the server, with a
 * spinning footer while more may follow. showSms sets up an adapter over smsList, a scroll
 * listener and two Runnables. When the last row comes into view, a worker thread runs
 * loadMoreListItems to fetch the next page into List, then returnRes appends it on the UI thread.
 * The flags loadingMore and end_user_sms keep loads from overlapping and stop them after an empty
 * page. Each row offers edit, resend-for-review and remove actions; the last two ask for
 * confirmation, call the server on a worker thread and finish through a Handler on the UI thread.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class SentSms extends SherlockActivity {

    /**
     * This list is shared with SmsAdapter as its items. It grows by each loaded page and shrinks
     * on a confirmed remove, both on the UI thread.
     */
    ArrayList<HashMap<String, String>> smsList=new ArrayList<HashMap<String, String>>();
    /**
     * Response of the most recent remove request, assigned on the worker thread and read by the
     * remove Handler once that thread has posted its message.
     */
    HashMap<String, String> removeSmsMap=new HashMap<String, String>();
    ListView list;
    SharedPreferences myPrefs;
    /**
     * The page fetched by the latest load. It is replaced at the start of every run of
     * loadMoreListItems and read by returnRes.
     */
    protected ArrayList<HashMap<String, String>> List;
    /**
     * True while a page load is running, and kept true after the end of the list, so onScroll
     * starts no further threads.
     */
    boolean loadingMore = false;
	View footerView;
    conn serverConnection;
	/**
	 * Set once the server returns an empty page; nothing here resets it.
	 */
	protected boolean end_user_sms;
    /**
     * Both Runnables are assigned in showSms, so scrolling can only start loads after that method
     * has run.
     */
    private Runnable returnRes;
    SmsAdapter adapter;
    fn uiHelper;
    private Runnable loadMoreListItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before any view is inflated so that the inflated layout uses it.
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        myPrefs = getSharedPreferences("p", MODE_PRIVATE);
        LayoutInflater inflater = LayoutInflater.from(this);
        View content = inflater.inflate(R.layout.chat_admin, null);
        content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
        setContentView(content);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("پیامک های تایید نشده");
        serverConnection=new conn(this);
        uiHelper=new fn(this);
        list = (ListView) findViewById(R.id.user_inbox_list);
        try {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos,
                        long id) {
                }
            });
            
            LayoutInflater footerInflater =
                (LayoutInflater) getApplicationContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            footerView =  footerInflater.inflate(R.layout.loading_footer, null, false);
            ImageView iv=(ImageView) footerView.findViewById(R.id.loading_more_img);
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate1);
            ((BitmapDrawable) iv.getDrawable()).setAntiAlias(true);
            iv.startAnimation(rotate);
            rotate.reset();
            rotate.start();
            // Any earlier attachment of footerView is removed before it is added below.
            try {
                if (list.getFooterViewsCount() > 0) {
                    for (int i = 0; i < list.getFooterViewsCount(); i++) {
                        list.removeFooterView(footerView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The footer is added before showSms sets the adapter, the order older ListView
            // versions require. It carries null data and is not selectable.
            list.addFooterView(footerView, null, false);
            showSms();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	/**
	 * The Up arrow and the overflow item with shortcut '1' from onCreateOptionsMenu both close the
	 * screen.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			this.onDestroy();
			finish();
		}
		// Only the back item added in onCreateOptionsMenu has shortcut '1'; any other item falls
		// through to the superclass.
		switch (item.getNumericShortcut()) {
			case '1':
				this.onDestroy();
				finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// SHOW_AS_ACTION_NEVER keeps this item in the overflow menu instead of the action bar.
		menu.add("بازگشت").setNumericShortcut('1').setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}
	
    /**
     * Binds the adapter to the shared smsList and creates the load pipeline: the scroll listener
     * starts a thread running loadMoreListItems, which posts returnRes back to the UI thread.
     */
    private void showSms() {
        try {
            adapter = new SmsAdapter(SentSms.this, smsList);
            list.setAdapter(adapter);
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// totalItemCount includes the footer. With 20 rows plus the footer, total is
					// 21, so a first visible index of 12 with 9 visible rows gives 21 and starts a
					// load. On the empty list the footer alone gives 0 + 1 == 1, which loads the
					// first page.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if ((lastInScreen == totalItemCount) && !(loadingMore)) {
						loadingMore=true;
						Thread thread = new Thread(null, loadMoreListItems);
						thread.start();
					}
				}
			});
			loadMoreListItems = new Runnable() {
				@Override
				public void run() {
                    try {
                        // If isOnline() is false, List stays empty and end_user_sms is unchanged.
                        // returnRes then resets loadingMore to false, so the next scroll tries
                        // again.
                        loadingMore=true;
                        List=new ArrayList<HashMap<String, String>>();
                        if(serverConnection.isOnline()){
                            if(smsList.size()<1||smsList.isEmpty()){
                                // The first page starts from 0.
                                List=serverConnection.getSentSms(0, 20);
                                // An empty page marks the end of the list.
                                if(List.size()==0){
                                    end_user_sms=true;
                                }
                            }else{
                                // Later pages pass the box_id of the last loaded row. A
                                // non-numeric box_id throws here, the catch below skips returnRes,
                                // and loadingMore stays true.
                                List=serverConnection.getSentSms(Integer.valueOf(
                                        smsList.get(smsList.size() - 1).get("box_id")), 20);
                                if(List.size()==0){
                                    end_user_sms=true;
                                }
                            }
                        }
                        // The page is appended to the list the adapter holds on the UI thread, in
                        // returnRes, with its notifyDataSetChanged.
                        runOnUiThread(returnRes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
				}
			};
			returnRes = new Runnable() {
				@Override
				public void run() {
                    try {
                        // smsList is the adapter's own list, so appending here is what makes the
                        // new rows visible.
                        if(List.size()>0){
                            smsList.addAll(List);
                        }
                        // At the end of the list, removing the footer stops the spinner, and
                        // loadingMore stays true so onScroll starts no more threads. Otherwise the
                        // adapter is refreshed and loading is allowed again.
                        if (end_user_sms) {
                            uiHelper.showToast("انتهای لیست", Toast.LENGTH_SHORT);
                            list.removeFooterView(footerView);
                            loadingMore = true;
                        } else {
                            adapter.notifyDataSetChanged();
                            loadingMore = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
				}
			};
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

	/**
	 * Adapter over the same list object as smsList, so adds and removes done in the activity show
	 * up here after notifyDataSetChanged.
	 */
	public class SmsAdapter extends ArrayAdapter {
        private final Activity activity;
        private final ArrayList<HashMap<String, String>> items;

        public SmsAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
            // The layout id given to the superclass is not used for inflation, because getView
            // inflates sms_sent_row itself.
            super(activity, R.layout.sms_sent_row, items);
            this.activity = activity;
            this.items = items;
        }

		/**
		 * Holder stored as the row's tag, so recycled rows reuse their looked-up child views
		 * instead of searching again.
		 */
		protected class StockQuoteView {
			protected LinearLayout lnr,lnr_top,
                                   btn_resend,btn_edit,btn_remove;
            protected TextView Date,Text,State,catName;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
                StockQuoteView sqView;
                // A null convertView means a new row, which is inflated and given a holder. A
                // recycled row already carries its holder in the tag.
                if (rowView == null) {
                    rowView = activity.getLayoutInflater().inflate(R.layout.sms_sent_row, null);
                    sqView = new StockQuoteView();
                    sqView.lnr=(LinearLayout) rowView.findViewById(R.id.sms_admin_lnr);
                    sqView.lnr_top=(LinearLayout) rowView.findViewById(R.id.sms_admin_lnr_top);
                    sqView.catName=(TextView) sqView.lnr.findViewById(R.id.sms_admin_sms_cat);
                    sqView.State=(TextView) sqView.lnr.findViewById(R.id.sms_sent_state);
                    sqView.Date=(TextView) sqView.lnr.findViewById(R.id.sms_admin_sms_date);
                    sqView.Text=(TextView) sqView.lnr.findViewById(R.id.sms_admin_text);
                    sqView.btn_resend=(LinearLayout) sqView.lnr.findViewById(R.id.sms_sent_btn_copy);
                    sqView.btn_edit=(LinearLayout) sqView.lnr.findViewById(R.id.sms_sent_btn_edit);
                    sqView.btn_remove=(LinearLayout) sqView.lnr.findViewById(R.id.sms_sent_btn_remove);
                    rowView.setTag(sqView);
                } else {
                    sqView = (StockQuoteView) rowView.getTag();
                }
                sqView.catName.setText(items.get(position).get("cat_name"));
                sqView.Date.setText(items.get(position).get("box_sms_date"));
                sqView.Text.setText(items.get(position).get("box_sms_text"));
                // State texts longer than 15 characters are shown in red, others in green; a
                // 16-character state is red and a 15-character one is green.
                if(items.get(position).get("box_state").length()>15){
                    sqView.State.setTextColor(Color.RED);
                }else{
                    sqView.State.setTextColor(Color.GREEN);
                }
                sqView.State.setText(items.get(position).get("box_state"));
                // The listeners are set again on every bind because recycled rows are reused for
                // other positions. Each listener captures the position it was bound to.
                sqView.btn_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // box_cat_id is parsed to an int, so a non-numeric value throws on click.
                        uiHelper.newsms(items.get(position).get("box_sms_text"), Integer.valueOf(items.get(position).get("box_cat_id")), 1);
                    }
                });
                sqView.btn_resend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(SentSms.this);
                        alert.setCancelable(false);
                        alert.setTitle("پیامک");
                        alert.setMessage("آیا می خواهید این پیامک را برای بررسی مجدد ارسال کنید؟");
                        alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int whichButton) {
                                // Created inside the dialog's click callback on the UI thread, so
                                // handleMessage runs there and can touch the UI after the worker
                                // thread finishes.
                                final android.os.Handler handler = new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        uiHelper.cancelLoading();
                                    }
                                };
                                final Thread checkUpdate = new Thread() {
                                    public void run() {
                                        serverConnection.sendSentSmsReview(items.get(position).get("box_id"));
                                        handler.sendEmptyMessage(0);
                                    }
                                };
                                // The loading dialog and the request come only while online.
                                if(serverConnection.isOnline()){
                                    uiHelper.showLoading("");
                                    checkUpdate.start();
                                }
                            }
                        });
                        alert.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog msgbox=alert.create();
                        msgbox.show();
                    }
                });
                sqView.btn_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(SentSms.this);
                        alert.setCancelable(false);
                        alert.setTitle("پیامک");
                        alert.setMessage("آیا می خواهید این پیامک را حذف کنید؟");
                        alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int whichButton) {
                                final android.os.Handler handler = new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        uiHelper.cancelLoading();
                                        try {
                                            // The row is removed only when the server response
                                            // contains the key result_msg. Otherwise the list
                                            // stays as it was.
                                            if(removeSmsMap.containsKey("result_msg")){
                                                // Uses the position captured when the row was bound,
                                                // which indexes smsList because it is the same list
                                                // as items.
                                                smsList.remove(position);
                                                adapter.notifyDataSetChanged();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                final Thread checkUpdate = new Thread() {
                                    public void run() {
                                        // If the list is empty, no request is sent and
                                        // removeSmsMap keeps its previous value.
                                        if(!items.isEmpty()){
                                            removeSmsMap=serverConnection.sendSentSmsRemove(
                                                    items.get(position).get("box_id"));
                                        }
                                        handler.sendEmptyMessage(0);
                                    }
                                };
                                if(serverConnection.isOnline()){
                                    uiHelper.showLoading("");
                                    checkUpdate.start();
                                }
                            }
                        });
                        alert.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog msgbox=alert.create();
                        msgbox.show();
                    }
                });
			return rowView;
		}
	}
	/**
	 * Every time the screen comes back to the foreground, it broadcasts an implicit intent with
	 * action start_check to any receiver registered for it.
	 */
	@Override
	protected void onResume() {
        try {
            Intent i = new Intent("start_check");
            sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
	}
}
