/*
 * Downloads new messages for the categories chosen in the activity, in pages of up to 20, stores
 * each page through the activity's fn helper and shows the running total on the activity's
 * progress dialog. All loop state lives on the activity: c_i, getCount, count, myList and the two
 * update lists. The activity's updateAll() prepares that state and must run first. Setting
 * backPressed, which the dialog's cancel listener does, stops the loop. Both end paths clear
 * updateAll and call catsUpdate() to refresh the list.
 */
package com.brimelix.payamak;

import android.os.AsyncTask;

class UpdateAllCatsTask extends AsyncTask<String, String, String> {
	final main activity;
	UpdateAllCatsTask(main activity)
	{
		this.activity = activity;
	}

	@Override
	protected void onPreExecute()
	{
		activity.mProgressDialog.show();
		activity.mProgressDialog.setMax(activity.count);
	}

	@Override
	protected String doInBackground(String... strUrl)
	{
		activity.updateAll = true;
		try
		{
			publishProgress("0", "" + activity.count);
			if (!activity.backPressed)
			{
				// c_i advances only when a category returns an empty page or its request fails. A
				// category is therefore fetched again and again, each time after its newest stored
				// id, until it runs dry.
				while (activity.getCount <= activity.count)
				{
					if (activity.backPressed)
					{
						onCancelled();
						return null;
					}
					if (activity.c_i >= activity.connUpdateList.size())
						return null;
					// A server count of zero skips the category without making a request.
					if (activity.connUpdateList.get(activity.c_i) != 0)
					{
						if (activity.c_i < activity.catUpdateList.size())
						{
							try
							{
								activity.myList = activity.cnn.getSmsUpdate(activity.catUpdateList.get(activity.c_i), activity.fn.getLastSmsId(activity.catUpdateList.get(activity.c_i)), 20);
							}
							catch (Exception e)
							{
								activity.c_i += 1;
								activity.myList.clear();
								continue;
							}
							if (activity.myList.size() == 0)
							{
								activity.c_i += 1;
								activity.myList.clear();
								continue;
							}
							activity.fn.addAllSms(activity.myList, activity.catUpdateList.get(activity.c_i));
							activity.getCount += activity.myList.size();
							publishProgress("" + activity.getCount, "" + activity.count);
						}
					}
					else
					{
						activity.c_i += 1;
						activity.myList.clear();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress)
	{
		activity.mProgressDialog.setMax(Integer.parseInt((progress[1])));
		activity.mProgressDialog.setProgress(Integer.parseInt(progress[0]));
	}

	@Override
	protected void onCancelled()
	{
		try
		{
			activity.updateAll = false;
			activity.mProgressDialog.dismiss();
			cancel(true);
			activity.catsUpdate();
			super.onCancelled();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(String result)
	{
		try
		{
			activity.updateAll = false;
			activity.mProgressDialog.dismiss();
			activity.catsUpdate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
