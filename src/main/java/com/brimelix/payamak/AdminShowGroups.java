/*
 * Shows a paged list of one group's messages and offers to disable that group. onCreate reads
 * group_id and group_name from the launching intent, adds a spinning loading footer, and showSms
 * binds groupAdapter to chatList. Scrolling to the footer runs loadMoreListItems on a worker
 * thread, which fetches up to 20 rows after the last loaded msg_id into List. returnRes then
 * appends List to chatList on the UI thread and either refreshes the adapter or, once an empty
 * page arrives, removes the footer for good. The loadingMore flag, shared by the scroll listener
 * and both runnables, keeps at most one fetch running at a time.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdminShowGroups extends SherlockActivity
{

	/**
	 * Holds the page most recently fetched by loadMoreListItems; it is written on the worker
	 * thread, read by returnRes on the UI thread, and replaced with a new list on every fetch.
	 */
	protected ArrayList<HashMap<String, String>> List;
	/**
	 * Backing list for groupAdapter; rows are only appended, in returnRes, so the last row's
	 * msg_id marks where the next page starts.
	 */
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();
	groupAdapter adapter;
	conn cnn;
	ListView list;
	HashMap<String, String> removeSmsMap = new HashMap<String, String>();
	/**
	 * True while a page is being fetched, and left true for good once the last page is reached,
	 * which stops the scroll listener from starting more threads.
	 */
	boolean loadingMore = false;
	/**
	 * Set when a fetch returns no rows; returnRes then removes the footer.
	 */
	protected boolean end_user_sms;
	ArrayList<HashMap<String, String>> userChatMsgs = new
	ArrayList<HashMap<String, String>>();
	View footerView;
	SharedPreferences myPrefs;
	/**
	 * Comes from the intent's group_id extra; getInt gives 0 when that key is absent, and the
	 * field stays null when the intent has no extras at all.
	 */
	private Integer groupID;
	private String groupName;
	/**
	 * Display density, used in getView to scale row margins from dp to pixels.
	 */
	private float density;
	fn helper;
	private Runnable loadMoreListItems;
	private Runnable returnRes;
	Integer type = 0, admin = 0;
	
	Boolean checkSend = false;
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before any view is inflated, because inflation uses the current theme.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);

		myPrefs = getSharedPreferences("p",
		        MODE_PRIVATE);

		// Inflated by hand so that the color saved under back_color in preferences p can be
		// applied to the root view; a missing key falls back to the default given in the code.
		View content = LayoutInflater.from(this).inflate(
		        R.layout.chat_admin, null);
		content.setBackgroundColor(Color.parseColor(myPrefs.getString(
		        "back_color",
		        "#292929")));
		setContentView(content);
		super.onCreate(savedInstanceState);
		cnn = new conn(this);
		helper = new fn(this);
		myPrefs = getSharedPreferences("p",
		        MODE_PRIVATE);

		list = (ListView) findViewById(R.id.user_inbox_list);
		density = getResources()
		        .getDisplayMetrics().density;
		try
		{
			Bundle extras = getIntent()
			        .getExtras();

			if (extras != null)
			{
				groupID = extras.getInt("group_id");
				groupName = extras.getString("group_name");

			}
		}
		catch (Exception e)
		{
			try
			{
				e.printStackTrace();
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				return;
			}
		}

		try
		{

			// The title is the group_name extra; the up button it enables is handled in
			// onOptionsItemSelected.
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(
			        groupName);

			// Footer with a rotating image, shown at the end of the list while more rows may still
			// load.
			footerView = ((LayoutInflater) getApplicationContext()
			        .getSystemService(LAYOUT_INFLATER_SERVICE))
			        .inflate(
			                R.layout.loading_footer,
			                null, false);
			ImageView iv = (ImageView) footerView
			        .findViewById(R.id.loading_more_img);

			Animation rotation = AnimationUtils
			        .loadAnimation(this,
			                R.anim.rotate1);

			((BitmapDrawable) iv
			        .getDrawable())
			        .setAntiAlias(true);

			iv.startAnimation(rotation);
			rotation.reset();
			rotation.start();

			try
			{
				// Removes any earlier copy of the footer so that it is added only once.
				if (list.getFooterViewsCount() > 0)
				{
					for (int i = 0; i < list
					        .getFooterViewsCount(); i++)
					{
						list.removeFooterView(footerView);
					}
				}
			}
			catch (Exception e)
			{
				
				e.printStackTrace();
			}
			// Added before showSms sets the adapter, since older platform versions accept ListView
			// footers only before setAdapter; false makes the footer unselectable.
			list.addFooterView(footerView, null, false);
			showSms();

			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapter,
				        View view, int position,
				        long id)
				{

				}
			});

		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume()
	{

		try
		{
			// Sends a broadcast with action start_check each time the activity comes back to the
			// foreground.
			Intent intent = new Intent(
			        "start_check");
			sendBroadcast(intent);
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}

		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home button closes the screen; the menu item with shortcut 1 does the same.
		if (item.getItemId() == android.R.id.home)
		{
			onDestroy();
			finish();
		}
		// Items are told apart by the numeric shortcuts assigned in onCreateOptionsMenu, so those
		// values must stay in step with this switch.
		switch (item.getNumericShortcut())
		{
		case '1':
			onDestroy();
			finish();
			break;
		case '2':
			showDisableGroup();
			break;
		}
		return super
		        .onOptionsItemSelected(item);
	}

	private void showDisableGroup()
	{
		// The dialog is not cancelable, so it can be closed only through its two buttons.
		AlertDialog.Builder alert = new AlertDialog.Builder(
		        AdminShowGroups.this);
		alert.setCancelable(
		        false);

		alert.setTitle(
		        "پیامک");

		alert.setMessage(
		        "آیا می خواهید این گروه را غیر فعال کنید؟");
		alert.setPositiveButton(
		        "بله",
		        new DialogInterface.OnClickListener()
		        {

			        @Override
			        public void onClick(DialogInterface dialog,
			                int whichButton)
			        {
				        // Created inside onClick, which runs on the UI thread, so handleMessage
				        // also runs there after the worker finishes.
				        final Handler handler = new Handler()
			            {

				            @Override
				            public void handleMessage(
				                    Message mesg)
				            {
					            helper.cancelLoading();
				            }
			            };

				        // The request runs off the UI thread; both the success path and the
				        // failure path post message 0, so helper.cancelLoading is called either
				        // way.
				        Thread checkUpdate = new Thread()
			            {
				            @Override
				            public void run()
				            {
					            try
					            {

						            cnn
						                    .sendGroupDisable(
						                            groupID.toString());
						            handler.sendEmptyMessage(
						                    0);
					            }
					            catch (Exception e)
					            {

						            e.printStackTrace();
						            // A failed request closes the loading dialog too.
						            handler.sendEmptyMessage(
						                    0);
					            }
				            }
			            };

				        // When offline, neither helper.showLoading nor the thread runs, and the
				        // dialog simply closes.
				        if (cnn
				                .isOnline())
				        {
					        helper.showLoading(
					                "");
					        checkUpdate.start();
				        }
			        }
		        });
		alert.setNegativeButton(
		        "خیر",
		        new DialogInterface.OnClickListener()
		        {
			        @Override
			        public void
			                onClick(DialogInterface dialog,
			                        int whichButton)
			        {
				        dialog.dismiss();
			        }
		        });
		AlertDialog msgbox = alert.create();
		msgbox.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// The shortcut values 1 and 2 set here are the ones onOptionsItemSelected switches on.
		menu.add(
		        "بازگشت")
		        .setNumericShortcut(
		                '1')
		        .setIcon(
		                R.drawable.png_back)
		        .setShowAsAction(
		                MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(
		        "غیر فعال نمودن گروه")
		        .setNumericShortcut(
		                '2')
		        .setIcon(
		                R.drawable.png_back)
		        .setShowAsAction(
		                MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	private void showSms()
	{
		try
		{

			// The adapter receives chatList itself, so rows added to chatList later appear after
			// notifyDataSetChanged.
			adapter = new groupAdapter(
			        this, chatList);

			list.setAdapter(
			        adapter);

			list.setOnScrollListener(
			        new AbsListView.OnScrollListener()
			        {

				        @Override
				        public void
				                onScrollStateChanged(
				                        AbsListView view,
				                        int scrollState)
				        {

				        }

				        @Override
				        public void onScroll(
				                AbsListView view,
				                int firstVisibleItem,
				                int visibleItemCount,
				                int totalItemCount)
				        {
					        // Example: with 12 rows plus the footer, totalItemCount is 13; when
					        // rows 5 to 11 and the footer are on screen, firstVisibleItem 5 plus
					        // visibleItemCount 8 gives 13, and a fetch starts.
					        int lastInScreen = firstVisibleItem
					                + visibleItemCount;
					        
					        // On an empty list the footer alone makes totalItemCount 1, so the
					        // first page is requested in the same way as later ones.
					        if ((lastInScreen == totalItemCount)
					                && !(loadingMore))
					        {
						        // Set on the UI thread before the thread starts, so repeated
						        // onScroll calls cannot start a second fetch.
						        loadingMore = true;

						        // The listener reads loadMoreListItems when a scroll fires, not
						        // when it is registered, so assigning the runnable further down is
						        // enough.
						        Thread thread = new Thread(
						                null,
						                loadMoreListItems);
						        thread.start();
					        }
				        }
			        });

			loadMoreListItems = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{

						loadingMore = true;

						// A new empty list on each run; if the device is offline it stays empty,
						// returnRes adds nothing and resets loadingMore, and a later scroll tries
						// again.
						List = new ArrayList<HashMap<String, String>>();

						if (cnn.isOnline())
						{
							// Later pages start from the msg_id of the last loaded row: if that is
							// 340, the call is getAdminGroupMsgs(groupID, 340, 20). The first page
							// passes 0 instead.
							if (chatList.size() >= 1
							        && !chatList
							                .isEmpty())

							{
								List = cnn
								        .getAdminGroupMsgs(groupID,
								                Integer.valueOf(
								                        chatList
								                                .get(
								                                        chatList
								                                                .size()
								                                                - 1)
								                                .get(
								                                        "msg_id")),
								                20);
								// An empty page marks the end of the group's messages.
								if (List
										.size() == 0)
									end_user_sms = true;
							}
							else
							{
								List = cnn
								        .getAdminGroupMsgs(groupID,0,
								                20);
								if (List
										.size() == 0)
									end_user_sms = true;
							}

							
						}

						// chatList is the same list the adapter holds, so returnRes appends the
						// new rows on the UI thread before notifyDataSetChanged.
						runOnUiThread(returnRes);

					}
					catch (Exception e)
					{
						
						e.printStackTrace();
					}
				}
			};

			returnRes = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (List.size() > 0)
							chatList.addAll(List);
						// At the end the footer is removed and loadingMore stays true, so the
						// scroll listener never fetches again; otherwise the adapter redraws and
						// fetching is allowed again.
						if (end_user_sms == true)
						{
							list.removeFooterView(footerView);
							loadingMore = true;

						}
						else
						{
							adapter
							        .notifyDataSetChanged();
							loadingMore = false;

						}

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			};

		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
	}

	/**
	 * Converts a dp size to pixels at the current density; unlike the margin casts in getView, it
	 * rounds instead of truncating.
	 */
	public int getScale(
	        int size)
	{
		final float scale = getResources()
		        .getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: size = 10 at density 1.75 gives 17.5 + 0.5 = 18.
		int pixels = (int) (size * scale + 0.5f);
		return pixels;
	}

	
	/**
	 * Draws each message row: the sender name and its color, a time label, either the text or an
	 * image thumbnail, and the sender's avatar.
	 */
	public class groupAdapter extends ArrayAdapter
	{

		private final Activity activity;

		/**
		 * The same list instance as chatList, read by position in getView.
		 */
		private final ArrayList<HashMap<String, String>> items;

		/**
		 * Holder for a row's child views, kept in the row's tag so that a recycled row can skip
		 * findViewById.
		 */
		protected class StockQuoteView
		{
			protected TextView name, text, time;
			protected RelativeLayout rlt, img_rlt;
			protected ImageView img, img_file;
			protected LinearLayout lnr_txt;

		}

		public ImageLoader imageLoader;

		@SuppressWarnings(
		{ "unchecked", "rawtypes" })
		public groupAdapter(
		        Activity activity,
		        ArrayList<HashMap<String, String>> items)
		{
			super(
			        activity,
			        R.layout.group_row,
			        items);
			this.activity = activity;

			this.items = items;

			// ImageLoader is a shared singleton; init is called with fn.getConfig each time an
			// adapter is built.
			imageLoader = ImageLoader
			        .getInstance();
			imageLoader
			        .init(fn
			                .getConfig(
			                        getApplicationContext()));
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(
		        int position,
		        View convertView,
		        ViewGroup parent)
		{
			View inf = convertView;

			StockQuoteView view = null;

			// A recycled convertView already carries its holder as a tag, so only a new row is
			// inflated and has its views looked up.
			if (inf == null)
			{
				LayoutInflater inflater = activity
				        .getLayoutInflater();

				inf = inflater
				        .inflate(
				                R.layout.group_row,
				                null);

				view = new StockQuoteView();
				view.name = (TextView) inf
				        .findViewById(
				                R.id.group_row_username);
				view.time = (TextView) inf
				        .findViewById(
				                R.id.group_row_time);
				view.text = (TextView) inf
				        .findViewById(
				                R.id.group_row_text);
				view.img = (ImageView) inf
				        .findViewById(
				                R.id.group_row_img);
				view.lnr_txt = (LinearLayout) inf
				        .findViewById(
				                R.id.group_row_lnr);

				view.img = (ImageView) inf
				        .findViewById(
				                R.id.group_row_img);
				view.img_file = (ImageView) inf
				        .findViewById(
				                R.id.group_row_img_file);
				view.img_rlt = (RelativeLayout) inf
				        .findViewById(
				                R.id.group_row_img_rlt);

				inf.setTag(
				        view);
			}
			else
			{
				view = (StockQuoteView) inf
				        .getTag();
			}

			// Layout rules are set again on every call because recycled rows keep their old
			// params. A rule set to 0 is removed, which pins the avatar to the left edge and lines
			// the name and bubble up beside it. Margins are truncated by the int cast: 5 dp at
			// density 1.5 gives 7 pixels.
			RelativeLayout.LayoutParams par = (android.widget.RelativeLayout.LayoutParams) view.img
			        .getLayoutParams();

			par.addRule(
			        RelativeLayout.ALIGN_PARENT_RIGHT,
			        0);
			par.addRule(
			        RelativeLayout.ALIGN_PARENT_LEFT);
			par.setMargins(
			        (int) (5 * density),
			        0,
			        (int) (3 * density),
			        0);

			view.img
			        .setLayoutParams(
			                par);
			par = (android.widget.RelativeLayout.LayoutParams) view.lnr_txt
			        .getLayoutParams();
			par.setMargins(
			        (int) (3 * density),
			        (int) (3 * density),
			        (int) (10 * density),
			        0);
			par.addRule(
			        RelativeLayout.ALIGN_RIGHT,
			        0);
			par.addRule(
			        RelativeLayout.ALIGN_LEFT,
			        R.id.group_row_username);
			view.lnr_txt
			        .setLayoutParams(
			                par);

			view.lnr_txt
			        .setBackgroundResource(
			                R.drawable.chat_bubble_other_btn);

			par = (android.widget.RelativeLayout.LayoutParams) view.name
			        .getLayoutParams();
			par.setMargins(
			        (int) (5 * density),
			        0,
			        0,
			        0);
			par.addRule(
			        RelativeLayout.RIGHT_OF,
			        R.id.group_row_img);
			par.addRule(
			        RelativeLayout.LEFT_OF,
			        0);
			par.addRule(
			        RelativeLayout.ALIGN_TOP,
			        R.id.group_row_img);
			view.name
			        .setLayoutParams(
			                par);

			view.name.setText(
			        items
			                .get(position)
			                .get(
			                        "user_name"));

			
			String date = "";

			// A msg_date shorter than 13 characters is parsed as a number and formatted; a longer
			// one is shown exactly as stored.
			if (items
			        .get(position)
			        .get(
			                "msg_date")
			        .length() < 13)
			{
				Calendar c = Calendar
				        .getInstance();
				// msg_date is in seconds
				c.setTimeInMillis(
				        Long.valueOf(
				                items
				                        .get(position)
				                        .get(
				                                "msg_date"))
				                * 1000);
				c.setTimeZone(
				        TimeZone.getTimeZone(
				                "Asia/Tehran"));

				String shamsiDate = Utilities
				        .getCurrentShamsidate(
				                c.getTime());
				// Hour and minute are joined without zero padding, so 9 and 5 give 9:5.
				String time = new StringBuilder(
				        String.valueOf(
				                c
				                        .getTime()
				                        .getHours()))
				        .append(
				                ":")
				        .append(
				                c
				                        .getTime()
				                        .getMinutes())
				        .toString();

				// Worked example for the cutoff below: with now = 100000, now % 86400 is 13600, so
				// dayStart = 100000 - 16200 - 13600 = 70200. A message at 70000 gets the date
				// prefix, and one at 80000 shows only the time.
				long now = System.currentTimeMillis() / 1000;
				long msgTime = Long.valueOf(
				        items
				                .get(position)
				                .get(
				                        "msg_date"));
				// start of today, shifted by a fixed offset
				long dayStart = now - 16200 - now % 86400;

				// messages before today also show the date
				if (msgTime < dayStart)
				{
					date = new StringBuilder(
					        String.valueOf(
					                shamsiDate))
					        .append(
					                "-")
					        .append(
					                time)
					        .toString();
				}
				else
				{
					date = time;
				}

			}
			else
			{
				date = items
				        .get(position)
				        .get(
				                "msg_date");

			}
			
			
			view.time
			        .setText(
			                date);

			// A msg_user_id containing a dash gets a cyan name and any other gets a white one;
			// both branches set the color because rows are recycled.
			if (items
			        .get(position)
			        .get(
			                "msg_user_id")
			        .contains(
			                "-"))
			{
				view.name.setTextColor(
				        Color.CYAN);
			}
			else
			{
				view.name.setTextColor(
				        Color.WHITE);
			}

			// Only a msg_text that is entirely <IMG>digits</IMG> counts as an image message; an
			// empty tag pair also matches and gives an empty imgId.
			if (items
			        .get(position)
			        .get(
			                "msg_text")
			        .matches(
			                "<IMG>([0-9]*)</IMG>"))
			{
				view.text.setVisibility(
				        View.GONE);
				view.img_rlt
				        .setVisibility(
				                View.VISIBLE);

				// This looser pattern then extracts the id: <IMG>57</IMG> yields imgId 57.
				Pattern p = Pattern
				        .compile(
				                "<IMG>(.*?)</IMG>");

				Matcher m = p.matcher(
				        items
				                .get(position)
				                .get(
				                        "msg_text"));
				String imgId;

				if (m.find())
				{
					imgId = m.group(1);
					imageLoader
					        .displayImage(
					                cnn
					                        .getFileAdmin(
					                                imgId,
					                                2),
					                view.img_file,
					                fn.options);

					view.img_file
					        .setOnClickListener(
					                new View.OnClickListener()
					                {

						                @Override
						                public void
						                        onClick(
						                                View v)
						                {
						                }
					                });

				}
			}
			else
			{
				// Text rows hide the image area, clearing any state left by a recycled image row.
				view.text.setVisibility(
				        View.VISIBLE);
				view.img_rlt
				        .setVisibility(
				                View.GONE);

				view.text
				        .setText(
				                fn
				                        .getSmiledText(
				                                AdminShowGroups.this,
				                                items
				                                        .get(position)
				                                        .get(
				                                                "msg_text")));
			}

			view.text
			        .setText(
			                fn
			                        .getSmiledText(
			                                AdminShowGroups.this,
			                                items
			                                        .get(position)
			                                        .get(
			                                                "msg_text")));

			// Positive ids load the avatar with getImg(id, 1, 1); other ids drop their first
			// character, so -42 becomes 42, and use getImg(id, 1, 2).
			if (Integer
			        .valueOf(
			                items
			                        .get(position)
			                        .get(
			                                "msg_user_id")) > 0)
			{
				imageLoader
				        .displayImage(
				                cnn
				                        .getImg(
				                                items
				                                        .get(position)
				                                        .get(
				                                                "msg_user_id"),
				                                1,
				                                1),
				                view.img,
				                fn.optionsNoSDMemCache);
			}
			else
			{
				imageLoader
				        .displayImage(
				                cnn
				                        .getImg(
				                                items
				                                        .get(position)
				                                        .get(
				                                                "msg_user_id")
				                                        .substring(
				                                                1),
				                                1,
				                                2),
				                view.img,
				                fn.optionsNoSDMemCache);

			}

			return inf;
		}

	}
}
