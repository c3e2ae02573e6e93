/*
 * Polls the server in the background and posts notifications for new messages, friend requests and
 * private-chat requests. onCreate builds its helpers and registers a "start_check" receiver that
 * asks for an immediate poll. onStart clears the last-seen ids and restarts a Timer that polls
 * every 30 seconds. A poll happens only while fn.getAucode gives a string longer than 5
 * characters. getServiceData limits requests with lastTime and makes the network call on a new
 * thread, posting a notification only when a returned id exceeds the stored one. These fields are
 * shared by the timer thread, the receiver on the main thread and the worker threads.
 */
package com.brimelix.payamak;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class service extends Service {

	conn connection = null;
	fn appHelper = null;
	Integer u_id = 0;

	Timer timer = new Timer();
	TimerTask timerTask;
	Integer msg_count = 0;

	/**
	 * Highest ids already notified; each onStart resets them to 0, so the first poll after a start
	 * notifies for anything the server reports.
	 */
	Integer last_msg = 0;
	Integer last_group_msg = 0;
	Integer last_admin_msg = 0;
	Integer last_friend_id = 0;
	SharedPreferences myPrefs;
	/**
	 * Time of the last request, in epoch seconds.
	 */
	long lastTime = 0;
	HashMap<String, String> update;
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// onReceive runs on the main thread; getServiceData only starts a thread, so no
			// network call happens here.
			getServiceData();
		}
	};

	@Override
	public IBinder onBind(final Intent intent) {

		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {

		connection = new conn(this);
		appHelper = new fn(this);
		myPrefs = getSharedPreferences("p",
				android.content.Context.MODE_PRIVATE);
		final IntentFilter filter = new IntentFilter();
		filter.addAction("start_check");
		registerReceiver(receiver, filter);

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		// The base Service implementation forwards to onStart, where polling begins.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		try {
			// cancel stops future runs and purge drops the cancelled tasks; unregisterReceiver
			// pairs with the registration in onCreate.
			timer.cancel();
			timer.purge();
			unregisterReceiver(receiver);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart(final Intent intent, final int startid) {

		last_msg = 0;
		last_group_msg = 0;
		last_admin_msg = 0;
		last_friend_id = 0;
		try {
			StartCheck();
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	private void StartCheck() {

		try {

			// a start while the service runs replaces the poller: the old one stops
			timer.cancel();
			// A cancelled Timer throws IllegalStateException if scheduled again, so a new one is
			// needed.
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						if (fn.getAucode(service.this).length() > 5) {
							getServiceData();
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}, 2000, 30000);

		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	private void getServiceData() {

		final long time = (System.currentTimeMillis() / 1000);
		if (connection.isOnline()) {
			// at most one request every 10 seconds
			if (lastTime <= time - 10) {
				// Example: with lastTime 100, a call at 109 fails 100 <= 99 and is skipped, while
				// a call at 110 passes.
				final Thread t = new Thread() {
					@Override
					public void run() {
						try {
							lastTime = time;
							HashMap<String, String> data = new HashMap<String, String>();

							// Sends the stored "inbox" and "group_id" values, each "0" if unset.
							data = connection.getServiceData(
									myPrefs.getString("inbox", "0"),
									myPrefs.getString("group_id", "0"));
							// Only one reply shape is handled per poll: "msg_count" first, then
							// "private_id", then "friend_request".
							if (data.containsKey("msg_count")) {
								msg_count = Integer.valueOf(data
										.get("msg_count"));
								if (msg_count > 0) {
									// Example: stored last_msg 40 and server last_msg 41 posts a
									// notification with the total count; the three ids are then
									// stored, so the same ids do not notify again. A missing or
									// non-numeric id throws NumberFormatException, which the catch
									// below absorbs, leaving the stored ids unchanged.
									if (Integer.valueOf(data
											.get("last_admin_msg")) > last_admin_msg
											|| Integer.valueOf(data
													.get("last_msg")) > last_msg
											|| Integer
													.valueOf(data
															.get("last_group_msg")) > last_group_msg)
										sendMsgNotification(msg_count);
									last_admin_msg = Integer.valueOf(data
											.get("last_admin_msg"));
									last_msg = Integer.valueOf(data
											.get("last_msg"));
									last_group_msg = Integer.valueOf(data
											.get("last_group_msg"));
								}
								// "0" means no pending request; otherwise friend_id must exceed
								// the last one notified.
								if (!data.get("friend_request").equals("0")) {
									if (Integer.valueOf(data.get("friend_id")) > last_friend_id) {
										sendFriendRequestNotification(data
												.get("friend_request"));
										last_friend_id = Integer.valueOf(data
												.get("friend_id"));
									}
								}

							} else if (data.containsKey("private_id")) {
								// No id is kept for this case, so every poll that returns
								// "private_id" posts it again.
								sendPrivateConfirmNotification(Integer
										.valueOf(data.get("private_id")),
										data.get("user_name"));
							} else if (data.containsKey("friend_request")) {
								if (Integer.valueOf(data.get("friend_id")) > last_friend_id) {
									sendFriendRequestNotification(data
											.get("friend_request"));
									last_friend_id = Integer.valueOf(data
											.get("friend_id"));
								}
							}
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				};
				t.start();
			}
		}

	}

	/**
	 * Countdown timer that polls on every tick and does nothing when it finishes.
	 */
	public class ServiceCount extends CountDownTimer {

		public ServiceCount(final long millisInFuture, final long countDownInterval) {

			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onTick(final long millisUntilFinished) {

			getServiceData();
		}

	}

	private void sendMsgNotification(final Integer msg_count) {

		try {

			final Intent notificationIntent = new Intent(this, Inbox.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			final PendingIntent contentIntent = PendingIntent.getActivity(this,
					(int) System.currentTimeMillis(), notificationIntent, 0);

			final NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			final Notification notification = new Notification(
					android.R.drawable.ic_dialog_email, msg_count + " پیام جدید",
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.setLatestEventInfo(this, msg_count + " پیام جدید",
					"برای مشاهده اینجا را کلیک کنید", contentIntent);

			// Notification id 0 replaces any earlier message notification and is also used by the
			// private-chat notification, so each replaces the other.
			notificationMgr.notify(0, notification);

		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	private void sendFriendRequestNotification(final String count) {

		try {
			final Intent notificationIntent = new Intent(this,
					FriendsRequest.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			final PendingIntent contentIntent = PendingIntent.getActivity(this,
					(int) System.currentTimeMillis(), notificationIntent, 0);

			final NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			final Notification notification = new Notification(
					android.R.drawable.ic_dialog_info,
					new StringBuilder().append(count).append(" ")
							.append("درخواست دوستی").toString(),
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.setLatestEventInfo(this,
					new StringBuilder().append(count).append(" ")
							.append("درخواست دوستی").toString(),
					"برای مشاهده اینجا را کلیک کنید", contentIntent);

			// Id 1 keeps friend-request notifications in their own slot; count is the server's
			// string, placed before the label.
			notificationMgr.notify(1, notification);

		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	private void sendPrivateConfirmNotification(final Integer private_id,
			final String user_name) {

		try {
			final Intent notificationIntent = new Intent(this,
					serviceShow.class);
			// serviceShow reads "code" from these extras, and the private_id and user_name extras
			// go with it.
			notificationIntent.putExtra("code", 1);
			notificationIntent.putExtra("private_id", private_id);
			notificationIntent.putExtra("user_name", user_name);
			final PendingIntent contentIntent = PendingIntent.getActivity(this,
					(int) System.currentTimeMillis(), notificationIntent, 0);

			final NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			final Notification notification = new Notification(
					android.R.drawable.ic_dialog_info, "درخواست گفتگوی خصوصی",
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.setLatestEventInfo(this, "درخواست گفتگوی خصوصی",
					"برای مشاهده اینجا را کلیک کنید", contentIntent);

			notificationMgr.notify(0, notification);

		} catch (final Exception e) {
			e.printStackTrace();
		}

	}
}
