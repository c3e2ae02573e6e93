/*
 * Shows the admin menu screen: it builds the layout with the stored background color, turns on the
 * action bar's up arrow, and wires five buttons that each open a separate screen through an
 * explicit intent. No result comes back from those screens, and the up arrow closes this one.
 */
package com.brimelix.payamak;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.util.HashMap;

@SuppressLint("NewApi")
public class Admin extends SherlockActivity {

	private CheckBox check_friend_msg_allow;
	CheckBox check_friend_allow;
	CheckBox check_msg_allow;
	LinearLayout lnr_online;
	HashMap<String, String> sendMap;
	View content;
	protected Dialog BGDialog;
	ProgressBar pb;
	conn server=null;
	fn helper=null;
	private SharedPreferences myPrefs;
	private RelativeLayout rlt_friend_msg_allow;
	protected void onCreate(Bundle savedInstanceState) {

		// Set before the layout is inflated, since a theme applied after the views exist does not
		// restyle them.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		
				content = LayoutInflater.from(this).inflate(R.layout.admin, null);
				myPrefs = this.getSharedPreferences("p", Context.MODE_PRIVATE);
				
				// The color comes from preference key back_color in the private file "p", falling
				// back to "#292929" when the key is absent; a stored string that Color.parseColor
				// cannot read throws here.
				content.setBackgroundColor(Color.parseColor(myPrefs.getString("back_color", "#292929")));
				setContentView(content);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle("مدیریت پیامک");

		server=new conn(Admin.this);
		helper=new fn(this);
		Button btn_show_msg_report = (Button) findViewById(R.id.admin_btn_show_msg_report);
		btn_show_msg_report.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each button follows this pattern: an explicit intent from the application
				// context, started without expecting a result.
				Intent i = new Intent(getApplicationContext(),
						MsgReports.class);
				startActivity(i);
			}
		});

		Button btn_show_msg_users_lock = (Button) findViewById(R.id.admin_btn_show_msg_users_lock);
		btn_show_msg_users_lock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						MsgLockedUsers.class);
				startActivity(i);
			}
		});

		Button btn_show_msg_users_exchange = (Button) findViewById(R.id.admin_btn_show_users_exchange);
		btn_show_msg_users_exchange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						AdminUserExchange.class);
				startActivity(i);
			}
		});

		Button btn_show_group_report = (Button) findViewById(R.id.admin_btn_show_group_report);
		btn_show_group_report.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						GroupMsgReports.class);
				startActivity(i);
			}
		});

		Button btn_show_group_list = (Button) findViewById(R.id.admin_btn_show_group_list);
		btn_show_group_list.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						GroupsList.class);
				// The only launch here that carries an extra, the integer 1 under key "admin", for
				// the opened screen to read.
				i.putExtra("admin", 1);
				startActivity(i);
			}
		});

		// The base class's onCreate runs last, after the content view, action bar and listeners
		// are already set up.
		super.onCreate(savedInstanceState);

	}

	// the up arrow enabled above goes back, as on the other staff screens
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Only the home item finishes the activity; every item, home included, is still passed on
		// to the superclass.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

}
