/*
 * Shows a paged list of groups in a ListView and lets the user either open a group or ask to join
 * it, depending on splash.user_type. Pages of 20 rows are fetched on a background thread when the
 * list scrolls to its end, appended to chatList on the UI thread and drawn by the inner adapter,
 * which holds that same list. A join request passes two confirmation dialogs, then a worker thread
 * stores the reply in checkSend and a Handler shows the outcome. Loading starts in Resume, reached
 * from onCreateOptionsMenu or when the tab becomes visible, and needs list, footerView and cnn
 * from onActivityCreated first.
 */
package com.brimelix.payamak;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GroupsTab extends SherlockFragment {

	/**
	 * Bundle key under which newInstance stores the tab position and onCreate reads it back.
	 */
	private static final String ARG_POSITION = "position";

	private int position;
	/**
	 * Rows shown by the adapter, each a map read by the keys group_id, group_name, group_date and
	 * group_members; the adapter wraps this same list, so appending here and notifying is how new
	 * pages appear.
	 */
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> removeSmsMap = new HashMap<String, String>();
    /**
     * Latest page from loadMoreListItems, handed to returnRes on the UI thread; each fetch run
     * replaces it with a new list.
     */
    protected ArrayList<HashMap<String, String>> List;
	/**
	 * Set once a fetch returns zero rows; from then on returnRes removes the footer and leaves
	 * loadingMore true, which ends paging.
	 */
	protected boolean end_user_sms;
	ListView list;
	groupsAdapter adapter;
	View footerView;
	private Runnable loadMoreListItems;
	private Runnable returnRes;
	/**
	 * Keeps a second fetch from starting while one runs: onScroll sets it before starting the
	 * thread and only returnRes clears it.
	 */
	boolean loadingMore = false;
	ArrayList<HashMap<String, String>> userChatMsgs = new ArrayList<HashMap<String, String>>();

	SharedPreferences myPrefs;
	fn functions;
	conn cnn;
	/**
	 * type and admin come from the activity's intent extras and stay 0 when there are no extras.
	 */
	Integer type = 0;
	Integer admin = 0;
	/**
	 * Reply to the last join request, written by the worker thread in SendRequest and read by its
	 * Handler afterwards.
	 */
	HashMap<String, String> checkSend = new HashMap<String, String>();
	private AlertDialog alertDialog;


	/**
	 * The first dialog asks whether to join; its yes button opens a second dialog stating the
	 * membership charge, and only that dialog's confirm button calls SendRequest. Both no buttons
	 * just close.
	 */
	protected void GroupMemberRequest(final String group_id) {
		
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		
		// Not cancelable, so the user has to answer with a button.
		alert.setCancelable(false);
		alert.setTitle("درخواست عضویت");
		alert.setMessage("آیا می خواهید عضو این گروه باشید؟");
		alert.setPositiveButton("بله",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int whichButton) {

						new AlertDialog.Builder(getActivity())
				        .setTitle("درخواست عضویت")
				        .setMessage("برای عضویت در گروه ها مبلغ 5000 ریال فقط برای یکبار از حساب شما برداشته می شود و برای عضویت در گروه های دیگر نیاز به پرداخت مجدد نمی باشد")
				        .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
							  SendRequest(group_id);
				            }
				        }).setNegativeButton("خیر", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {

		                    }
		                }).show();
						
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
	 * The Handler is created on the calling thread, here the dialog's UI thread, so handleMessage
	 * runs there after the worker has stored the reply in checkSend. A result_msg key shows the
	 * sent message; error_code -13 opens a dialog whose positive button starts PayManagement; any
	 * other reply only reaches functions.cancelLoading.
	 */
	protected void SendRequest(final String group_id) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg1) {
				functions.cancelLoading();
				
				if (checkSend.containsKey("result_msg")) {
					showMsgBox("درخواست شما ارسال شد" + ".پس از تایید مدیر گروه میتوانید فعالیت داشته باشید");
				} else if (checkSend.containsKey("error_code")
						&& checkSend.get("error_code").equals("-13")) {
					alertDialog = new AlertDialog.Builder(
							getActivity()).create();
					alertDialog
							.setTitle("درخواست عضویت");
					alertDialog
							.setMessage("موجودی حساب شما کافی نمی باشد");

					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
							"افزایش موجودی",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									Intent intent = new Intent(getActivity(),
											PayManagement.class);
									startActivity(intent);

								}
							});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "انصراف",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					alertDialog.show();
				}
			};
		};

		Thread checkUpdate = new Thread() {
			public void run() {
				checkSend = cnn.sendGroupMemberRequest(group_id);
				handler.sendEmptyMessage(0);
			}

		};

		// When cnn.isOnline() returns false nothing happens: no loading indicator, no thread and
		// no message to the user.
		if (cnn.isOnline()) {
			functions.showLoading("");
			checkUpdate.start();
		}
	}

	/**
	 * Single-button dialog with the app title; the button only closes it.
	 */
	protected void showMsgBox(String string) {
		AlertDialog alertDialog = new AlertDialog.Builder(
				getActivity()).create();
		alertDialog.setTitle("پیامک");
		alertDialog.setMessage(string);
		alertDialog.setButton("تایید",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		alertDialog.show();
	}

	/**
	 * Sends the "start_check" broadcast on every resume; an exception is printed and
	 * super.onResume still runs.
	 */
	@Override
	public void onResume() {
	
		try {
			Intent i = new Intent("start_check");
			getActivity().sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}
	
	/**
	 * The up button and the back item added in onCreateOptionsMenu both end up finishing the host
	 * activity.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onDestroy();
			getActivity().finish();

		}

		// The back item is added by title without an id, so it is matched by its numeric shortcut
		// '1' instead.
		switch (item.getNumericShortcut()) {

	
		case '1':

			onDestroy();
			getActivity().finish();

			break;

       
		}

		
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add("بازگشت").setNumericShortcut('1')
		.setIcon(R.drawable.png_back)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
			Log.e("Position2", "sizeeeee  " + String.valueOf(chatList.size()));

			// With rows already loaded but an empty list view, a new adapter is attached to the
			// existing chatList without fetching; with no rows, Resume starts the first fetch.
			if (chatList.size() > 0) {
				if (list.getChildCount() == 0) {
					adapter = new groupsAdapter(getActivity(),
							chatList);
					list.setAdapter(adapter);
				}

			} else
				Resume();
			
			
		super.onCreateOptionsMenu(menu, inflater);
	}
	

	/**
	 * Attaches a fresh adapter over chatList, then defines the pair of runnables:
	 * loadMoreListItems runs on a background thread and posts returnRes, which changes the list
	 * and footer on the UI thread.
	 */
	private void showSms() {
		try {

			adapter = new groupsAdapter(getActivity(), chatList);
			list.setAdapter(adapter);
			list.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// Example: with 20 rows plus the footer, totalItemCount is 21; at
					// firstVisibleItem 14 with 7 visible, lastInScreen is 21 and a fetch starts.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if ((lastInScreen == totalItemCount) && !(loadingMore)) {
						loadingMore = true;

						Thread thread = new Thread(null, loadMoreListItems);
						thread.start();
					}

				}
			});

			loadMoreListItems = new Runnable() {

				@Override
				public void run() {
					try {

						loadingMore = true;

						List = new ArrayList<HashMap<String, String>>();
						
						if (cnn.isOnline()) {
							// The first page passes 0; later pages pass the last row's group_id,
							// e.g. a last row with group_id "57" gives getGroupsList(57, 20).
							if (chatList.size() < 1 || chatList.isEmpty()) {
								List = cnn.getGroupsList(0,20);
								
								if (List.size() == 0)
									end_user_sms = true;
							} else {
								List = cnn.getGroupsList(
										Integer.valueOf(chatList.get(
												chatList.size() - 1).get("group_id")),20);
								
								if (List.size() == 0)
									end_user_sms = true;
							}

						}

						// When offline, List stays empty and end_user_sms is not set. returnRes
						// then clears loadingMore, and the next scroll tries again. The rows,
						// adapter and footer change on the UI thread.
						getActivity().runOnUiThread(returnRes);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			};
			returnRes = new Runnable() {

				@Override
				public void run() {
					try {
						// Rows go into chatList itself, the adapter's backing list, so no adapter
						// rebuild is needed.
						if (List.size() > 0) {
							chatList.addAll(List);
						}

						// An empty page ends paging: the footer goes and loadingMore stays true,
						// so the lastInScreen check in onScroll never starts another fetch.
						if (end_user_sms) {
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
	 * Stores the position in the arguments Bundle so onCreate can read it back, including after
	 * the fragment is recreated.
	 */
	public static GroupsTab newInstance(int position) {
		GroupsTab f = new GroupsTab();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	/**
	 * list is looked up in the activity's view hierarchy, so the fragment's layout must already be
	 * attached. The loading footer is inflated once here, its image spun with rotate1, and reused
	 * by every Resume.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Position", "onActivityCreated");
		myPrefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);

		final ActionBar bar = this.getSherlockActivity().getSupportActionBar();

		bar.setDisplayHomeAsUpEnabled(true);

		cnn = new conn(getActivity());
		functions = new fn(getActivity());
		myPrefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);
		list = (ListView) getActivity().findViewById(R.id.group_list);
		try {
			Bundle extras = getActivity().getIntent().getExtras();

			if (extras != null) {

				type = extras.getInt("type");
				admin = extras.getInt("admin");
			}
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.loading_footer, null, false);
			ImageView iv = (ImageView) footerView
					.findViewById(R.id.loading_more_img);
			Animation rotate = AnimationUtils.loadAnimation(getActivity(),
					R.anim.rotate1);

			BitmapDrawable abmp = (BitmapDrawable) iv.getDrawable();
			abmp.setAntiAlias(true);
			iv.startAnimation(rotate);

			rotate.reset();
			rotate.start();

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView parent, final View v,
						final int i, long id) {

					// Users of type 4 or 5 open AdminShowGroups with the row's group_id as an
					// Integer and its name; everyone else gets the join dialogs. The footer is
					// added as not selectable, so i indexes chatList.
					if (splash.user_type == 4 || splash.user_type == 5) {
						Intent intent = new Intent(getActivity(),
								AdminShowGroups.class);
						intent.putExtra("group_id",
								Integer.valueOf(chatList.get(i).get("group_id")));
						intent.putExtra("group_name",
								chatList.get(i).get("group_name"));
						startActivity(intent);
					} else {

						
						GroupMemberRequest(chatList.get(i).get("group_id"));
					}

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		Log.e("Position2", "onSaveInstanceState");

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {

		Log.e("Position2", "onDestroy");

		super.onDestroy();
	}

	/**
	 * isVisible() is false until the view is added, so hints arriving earlier do nothing; loading
	 * then starts from onCreateOptionsMenu instead.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisible()) {
			if (isVisibleToUser) {
				Log.e("Position2", "start");
				getSherlockActivity().setTitle("گروه ها");

				Resume();

			} else {
				Log.e("Position2", "end");

			}
		}
	}

	/**
	 * With no rows, the footer is removed if present and added back once, so repeated calls do not
	 * stack footers, and showSms sets up a fresh adapter and loader. With rows, they are reused
	 * and the adapter only refreshed.
	 */
	private void Resume() {
		if (chatList.size() == 0) {
			Log.e("Position2", "Resume chatList.size()==0");
			try {
				if (list.getFooterViewsCount() > 0) {
					for (int i = 0; i < list.getFooterViewsCount(); i++)
						list.removeFooterView(footerView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// The footer is added before showSms sets the adapter, as older platforms require
				// footers to exist before setAdapter.
				list.addFooterView(footerView, null, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			showSms();
		}

		else {
			Log.e("Position2", "Resume else");
			if (list.getChildCount() == 0) {
				adapter = new groupsAdapter(getActivity(), chatList);
				list.setAdapter(adapter);

			}
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Only fragments built by newInstance have arguments; otherwise getArguments() returns null
	 * and reading the position throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		position = getArguments().getInt(ARG_POSITION);
		Log.e("Position2", "onCreate");
		super.onCreate(savedInstanceState);
	}

	/**
	 * setHasOptionsMenu makes the host call onCreateOptionsMenu, which is one of the paths that
	 * starts loading rows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.groups, container, false);
		v.setBackgroundColor(Color.parseColor("#292929"));
		Log.e("Position2", "onCreateView");
		return v;
	}

	/**
	 * Raw ArrayAdapter over the caller's list; the constructor initialises the shared ImageLoader
	 * with fn.getConfig each time an adapter is built.
	 */
	public class groupsAdapter extends ArrayAdapter {
		private final ArrayList<HashMap<String, String>> items;
		private final Activity activity;
		private ImageLoader imageLoader;

		public groupsAdapter(Activity activity,
				ArrayList<HashMap<String, String>> items) {

			super(activity, R.layout.group_list_row, items);
			this.activity = activity;
			this.items = items;
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(fn.getConfig(getActivity().getApplicationContext()));

		}

		/**
		 * Reuses convertView and the holder in its tag, so findViewById runs only for new rows.
		 * The image comes from cnn.getImg(group_id, 1, 2), and the member count is wrapped in
		 * parentheses, e.g. 12 shows as "(12)".
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			StockQuoteView sqView = null;
			try {
				if (rowView == null) {
					rowView = activity.getLayoutInflater().inflate(
							R.layout.group_list_row, null);
					sqView = new StockQuoteView();
					sqView.lnr = (RelativeLayout) rowView
							.findViewById(R.id.msg_row_lnr);

					sqView.img = (ImageView) rowView
							.findViewById(R.id.msg_row_img);
					sqView.userName = (TextView) sqView.lnr
							.findViewById(R.id.member_row_username);
					sqView.date = (TextView) sqView.lnr
							.findViewById(R.id.member_row_date);
					sqView.count = (TextView) sqView.lnr
							.findViewById(R.id.group_row_count);
					// Cache the view objects in the tag so we don't have to
					// re-find them later
					rowView.setTag(sqView);

				} else {
					sqView = (StockQuoteView) rowView.getTag();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (items.size() > 0) {
					
					imageLoader.displayImage(
							cnn.getImg(items.get(position).get(
									"group_id"), 1, 2), sqView.img,
							fn.options,
							new AnimateFirstDisplayListener());

					sqView.userName.setText(items.get(position).get(
							"group_name"));
					sqView.date.setText(items.get(position).get("group_date"));
					sqView.count.setText("("
							+ items.get(position).get("group_members") + ")");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rowView;

		}

		/**
		 * Holder for one row's child views, kept in the row's tag by getView.
		 */
		protected class StockQuoteView {

			protected RelativeLayout lnr;
			protected RelativeLayout rlt;
			protected ImageView img;
			protected TextView userName;
			protected TextView date;
			protected TextView count;

		}

	}
}
