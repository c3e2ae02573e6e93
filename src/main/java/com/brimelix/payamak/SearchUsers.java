/*
 * Shows users found by a text search and lets the user act on one of them. On SDK 8 and above, an
 * action bar SearchView calls searchUsers on every text change and on submit. On older levels, a
 * menu item opens a dialog through showSearch instead. Each search clears chatList and shows a
 * spinning footer, then fetches results on a background thread and hands them to a Handler on the
 * UI thread. That Handler removes the footer and attaches a new friendAdapter. Tapping a row opens
 * a three-option dialog that acts on that row's "user_id" and "user_name".
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchUsers extends SherlockActivity {
    ImageLoader imageLoader;
    ListView list;
    friendAdapter adapter;
    conn connection;
    fn helper;
    private RelativeLayout btn_top;
    SharedPreferences myPrefs;
    /**
     * Rows shown in the list, each a map read by key "user_name" and "user_id". Searches replace
     * this field with a new list object, so a new friendAdapter must be built each time; the old
     * adapter keeps the old list.
     */
    ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> removeSmsMap = new HashMap<String, String>();
    View footerView;
    protected ArrayList<HashMap<String, String>> List;
    protected boolean end_user_sms;
    boolean loadingMore = false;
    private Runnable returnRes;
    private Runnable loadMoreListItems;
    private TextView request_count;
    HashMap<String, String> removeFriendList = new HashMap<String, String>();
    /**
     * Filled from the "type" intent extra; stays 0 when the intent has no extras, and getInt also
     * gives 0 when the key is absent.
     */
    Integer type = 0;
    Integer requestCount = 0;
    private AlertDialog dialog;
    private SearchView mSearchView;
    // the text of the last search asked for; a result for an older text is not shown
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before any view is inflated, so the content view is built with it.
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        myPrefs = this.getSharedPreferences("p", Context.MODE_PRIVATE);

        LayoutInflater mInflater = LayoutInflater.from(SearchUsers.this);
        View content = mInflater.inflate(R.layout.user_inbox, null);
        // The stored "back_color" must be a string Color.parseColor accepts; "#292929" is used
        // when nothing is stored.
        content.setBackgroundColor(Color.parseColor(myPrefs.getString(
                "back_color", "#292929")));
        setContentView(content);
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("جستجوی کاربر");

        connection = new conn(this);
        helper = new fn(SearchUsers.this);
        list = (ListView) findViewById(R.id.user_inbox_list);

        try {
            imageLoader = ImageLoader.getInstance();
            // The loader is configured here, before the adapter's getView can call displayImage.
            imageLoader.init(fn.getConfig(getApplicationContext()));

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                type = extras.getInt("type");
            }

            LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One footer view is inflated here and reused: each search adds it while a request is
            // pending, and the reply removes it.
            footerView = inflater.inflate(R.layout.loading_footer, null, false);
            ImageView iv = (ImageView) footerView
                    .findViewById(R.id.loading_more_img);
            Animation rotation = AnimationUtils.loadAnimation(SearchUsers.this,
                    R.anim.rotate1);
            ((BitmapDrawable) iv.getDrawable()).setAntiAlias(true);

            iv.startAnimation(rotation);
            // Resetting and starting again runs the rotation from its first frame.
            rotation.reset();
            rotation.start();

            // The adapter starts over the empty chatList, so the list is blank until a search
            // returns.
            adapter = new friendAdapter(this, chatList);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent,
                        final View view, final int pos, long id) {
                    try {
                        CharSequence[] Items = { "اطلاعات کاربر",
                                "ارسال پیام خصوصی", "درخواست دوستی" };

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                SearchUsers.this);
                        // The tapped row is kept, so a search that replaces chatList while the
                        // options are open does not change whom an option acts on.
                        final HashMap<String, String> row = chatList.get(pos);
                        builder.setTitle(row.get("user_name"));
                        builder.setItems(Items,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int item) {
                                        // Connectivity is checked when an option is picked, not
                                        // when the dialog opens. When offline, a toast is shown
                                        // and no option runs.
                                        if (connection.isOnline()) {
                                            switch (item) {
                                            case 0:
                                                Intent i = new Intent(
                                                        getApplicationContext(),
                                                        UserInfo.class);
                                                // UserInfo receives the tapped row's id under the
                                                // key "u_id".
                                                i.putExtra("u_id", row.get("user_id"));
                                                startActivity(i);
                                                break;
                                            case 1:
                                                helper.sendMsg(row.get("user_name"),
                                                        row.get("user_id"));
                                                break;
                                            case 2:
                                                helper.AddFriend(row.get("user_name"),
                                                        row.get("user_id"));
                                                break;
                                            default:
                                                break;
                                            }
                                        } else {
                                            helper.showToast(
                                                    "برای انجام این عملیات باید به اینترنت متصل شوید",
                                                    Toast.LENGTH_LONG);
                                        }
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow and the item with shortcut '1' both close the activity.
        if (item.getItemId() == android.R.id.home) {
            onDestroy();
            finish();
        }
        switch (item.getNumericShortcut()) {
        case '1': {
            onDestroy();
            finish();
            break;
        }

        case '2':
            // Shortcut '2' opens the dialog search only on SDK 7 and below. That matches
            // onCreateOptionsMenu, where only that level adds the search item without a
            // SearchView.
            if (Build.VERSION.SDK_INT <= 7)
                showSearch();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog-based search, used where the action bar SearchView is not added. The button listeners
     * given to the builder are empty. Once the dialog is shown, the positive button's click
     * listener is replaced, so a tap does not auto-dismiss the dialog and a too-short text keeps
     * it open.
     */
    protected void showSearch() {
        try {
            EditText input = new EditText(SearchUsers.this);
            dialog = new AlertDialog.Builder(SearchUsers.this)
                    .setTitle("جستجوی کاربر")
                    .setMessage("عبارت مورد نظر را وارد کنید").setView(input)
                    .setPositiveButton("جستجو", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        }
                    }).setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        }
                    }).show();
            // getButton returns the button only after show(), which is why this lookup follows the
            // show call.
            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            class CustomListener implements View.OnClickListener {
                private final Dialog dialog;

                public CustomListener(Dialog dialog) {
                    this.dialog = dialog;
                }

                @Override
                public void onClick(View v) {
                    // The trimmed text must have at least two characters: "a" gives the toast,
                    // "ab" starts a search.
                    if (input.getText().toString().trim().length() > 1) {
                        chatList.clear();
                        // Removing before adding keeps a single copy of the footer when a previous
                        // search's footer is still attached.
                        list.removeFooterView(footerView);
                        list.addFooterView(footerView, null, false);
                        list.setAdapter(adapter);

                        final Handler handler = new Handler() {
                            public void handleMessage(Message msg1) {
                                list.removeFooterView(footerView);
                                list.setAdapter(adapter);
                            }
                        };
                        Thread checkUpdate = new Thread() {
                            public void run() {
                                if (connection.isOnline()) {
                                    try {
                                        CustomListener.this.dialog.dismiss();
                                        // In this path, the new list and adapter are assigned on
                                        // the background thread, and the Handler then attaches
                                        // whatever adapter the field holds.
                                        chatList = connection.getSearchUsers(input.getText().toString().trim(), 10);
                                        adapter = new friendAdapter(
                                                SearchUsers.this, chatList);
                                    } catch (Exception e) {
                                    }
                                }

                                // The message is sent even when offline or when the fetch throws,
                                // so the footer is always removed.
                                handler.sendEmptyMessage(0);
                            }
                        };
                        checkUpdate.start();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "طول عبارت وارد شده کافی نیست",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            ;
            theButton.setOnClickListener(new CustomListener(dialog));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is called by the action bar search view on every text change and on submit. Each call
     * starts its own request; only the result for the text of the last call is shown.
     */
    protected void searchUsers(final String str) {
        // The text is recorded before the length check, so a short text also makes any pending
        // reply stale. For example, typing "ab" then deleting to "a" sets query to "a", and the
        // later "ab" reply is dropped.
        query = str;
        try {

            // At least two characters after trimming are needed to start a request; shorter text
            // falls through to the empty-list branch below.
            if (str.trim().length() > 1) {
                chatList.clear();
                list.removeFooterView(footerView);
                list.addFooterView(footerView, null, false);
                // Setting the adapter again after adding the footer makes the list show the footer
                // while the request runs.
                list.setAdapter(adapter);

                final Handler handler = new Handler() {
                    public void handleMessage(Message msg1) {
                        list.removeFooterView(footerView);
                        // The result replaces the list here, on the UI thread, and only while
                        // its text is still the last one searched.
                        if (msg1.obj != null && str.equals(query)) {
                            chatList = (ArrayList<HashMap<String, String>>) msg1.obj;
                            adapter = new friendAdapter(SearchUsers.this, chatList);
                        }
                        // The adapter is set in every case, so the list redraws without the footer
                        // even when the reply is discarded.
                        list.setAdapter(adapter);
                    }
                };
                Thread checkUpdate = new Thread() {
                    public void run() {
                        // The message is obtained before the fetch, so its obj stays null unless
                        // getSearchUsers returns.
                        Message msg = handler.obtainMessage(0);
                        if (connection.isOnline()) {
                            try {
                                msg.obj = connection.getSearchUsers(str.trim(), 10);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        handler.sendMessage(msg);
                    }
                };
                checkUpdate.start();
                // Returning here keeps a started search from reaching the short-text branch below.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // query too short: show an empty list
        try {
            // For text shorter than two characters the list is emptied at once, with a new adapter
            // over the same cleared list.
            chatList.clear();
            adapter = new friendAdapter(SearchUsers.this, chatList);
            list.setAdapter(adapter);
        } catch (Exception e) {

        }
    }

    /**
     * Binds each map in items to a friend_row view. Items is the list given at construction, so
     * this adapter keeps showing that list even after chatList is replaced.
     */
    public class friendAdapter extends ArrayAdapter {
        private final Activity activity;
        private final ArrayList<HashMap<String, String>> items;

        public friendAdapter(Activity context,
                ArrayList<HashMap<String, String>> items) {
            super(context, R.layout.friend_row, items);
            this.activity = context;
            this.items = items;

        }

        /**
         * View holder stored in each row's tag, so child views are looked up only when a row is
         * first inflated.
         */
        protected class StockQuoteView {
            protected TextView ID;
            protected TextView userName;
            protected ImageView img;
            protected RelativeLayout lnr;
            protected RelativeLayout rlt;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final StockQuoteView quoteView;
            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                rowView = inflater.inflate(R.layout.friend_row, null);
                quoteView = new StockQuoteView();
                quoteView.lnr = (RelativeLayout) rowView
                        .findViewById(R.id.msg_row_lnr);
                quoteView.rlt = (RelativeLayout) rowView;
                quoteView.img = (ImageView) rowView
                        .findViewById(R.id.msg_row_img);
                // The name and id views are looked up inside the msg_row_lnr layout, not from the
                // row root.
                quoteView.userName = (TextView) quoteView.lnr
                        .findViewById(R.id.friend_row_username);
                quoteView.ID = (TextView) quoteView.lnr
                        .findViewById(R.id.friend_row_id);

                rowView.setTag(quoteView);
            } else {
                quoteView = (StockQuoteView) rowView
                        .getTag();
            }
            try {

                quoteView.userName.setText(items.get(position).get(
                        "user_name"));
                // The id is shown with a "P" prefix: user_id "42" appears as "P42".
                quoteView.ID.setText("P"
                        + items.get(position).get("user_id"));
                // The image address comes from connection.getImg for this row's user_id and is
                // loaded through ImageLoader, with fn.options and an AnimateFirstDisplayListener.
                imageLoader.displayImage(connection.getImg(
                        items.get(position).get("user_id"), 1, 1),
                        quoteView.img, fn.options,
                        new AnimateFirstDisplayListener());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return rowView;
        }
    }

    /**
     * The back item (shortcut '1') always goes to the overflow. The search item (shortcut '2') is
     * a plain button on SDK 7 and below, handled through onOptionsItemSelected and showSearch.
     * Otherwise it carries a SearchView wired to queryTextListener.
     */
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

        // This uses the imported MenuItem from ActionBarSherlock
        menu.add("بازگشت").setNumericShortcut('1')
                .setIcon(R.drawable.png_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        if (Build.VERSION.SDK_INT <= 7) {
            menu.add("جستجوی دوست")
                    .setNumericShortcut('2')
                    .setIcon(R.drawable.img_search_dark)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS
                                    | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        } else {
            try {
                // The SearchView is built from the action bar's themed context, so it matches the
                // action bar theme.
                mSearchView = new SearchView(getSupportActionBar()
                        .getThemedContext());
                mSearchView.setQueryHint("عبارت مورد جستجو");
                mSearchView.setOnQueryTextListener(queryTextListener);
                menu.add("جستجوی دوست")
                        .setNumericShortcut('2')
                        .setIcon(R.drawable.img_search_dark)
                        .setActionView(mSearchView)
                        .setShowAsAction(
                                MenuItem.SHOW_AS_ACTION_ALWAYS
                                        | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Submit and every text change both go to searchUsers, so each keystroke starts a request; the
     * query field decides which reply is shown.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {



        @Override
        public boolean onQueryTextSubmit(final String newText) {
            // Handle queries here
            searchUsers(newText);
            // Returning false leaves the SearchView's default handling of the submit in place.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Handle query updates here
            searchUsers(newText);
            return false;
        }

    };
    @Override
    protected void onResume() {
        try {
            // Removes a footer that is still attached, for example when the activity comes back
            // before a pending reply has arrived. Each pass removes the same footerView while the
            // count shrinks.
            if (list.getFooterViewsCount() > 0) {
                for (int i = 0; i < list.getFooterViewsCount(); i++) {
                    list.removeFooterView(footerView);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // An intent with the action "start_check" is broadcast each time the activity resumes.
            Intent i = new Intent("start_check");
            sendBroadcast(i);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }
}
