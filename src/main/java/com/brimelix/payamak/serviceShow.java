/*
 * Screen opened from the private-chat notification; onCreate reads the "code" and "msg_count" int
 * extras from its intent, each defaulting to 0.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import java.io.File;
import java.util.HashMap;

public class serviceShow extends Activity {

	Integer code = 0;

	Integer msg_count = 0;

	File sdPath;
	conn connection = null;
	fn appHelper = null;
	ProgressDialog mProgressDialog;

	Integer private_id = 0;
	String private_user_name = "";
	HashMap<String, String> privateConfirmResult = new HashMap<String, String>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		connection = new conn(this);
		appHelper = new fn(this);
		try {

			// getIntExtra returns the default 0 when the extra is absent, as it is for "msg_count"
			// on the notification intent.
			code = getIntent().getIntExtra("code", 0);
			msg_count = getIntent().getIntExtra("msg_count", 0);

		} catch (final Exception e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);
	}
}
