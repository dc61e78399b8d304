/*
 * Re-arms stored notification alarms when this receiver gets a broadcast, using the "MyPrefs"
 * preferences that AlarmReceiver.setNotification fills with an id list and a title, content and
 * trigger time per id. For each stored id whose time is still ahead, it schedules the same
 * AlarmReceiver broadcast again. For each id whose time has passed, it drops the id from the list
 * and posts the notification at once. The list is kept as one size entry plus one int entry per
 * index, read and written by loadArray and saveArray.
 */
package com.solvolor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmBootReceiver extends BroadcastReceiver 
{
	public static final String MY_PREFERENCES = "MyPrefs" ;
	public static final String MY_IDS = "IDS" ;
	public static final String MY_TITLE = "MyTitle" ;
	public static final String MY_CONTENT = "MyContent" ;
	public static final String MY_CALENDAR = "MyCalendar";
	public static final String MY_ID = "ID";
	/**
	 * The last preferences object opened; onReceive sets it before calling setNotification, which
	 * reads it when it rewrites the list.
	 */
	public static SharedPreferences share;

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.d("ABR","Boot Receiver prihvacen");
		share = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);

		// The list is loaded once, so ids that setNotification removes from storage during the
		// loop neither change this copy nor shift its entries.
		ArrayList<Integer> IDs = loadArray(MY_IDS, share);
		for(int i=0; i < IDs.size(); i++)
		{
			setNotification(IDs.get(i), context, share);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void setNotification(int id, Context context, SharedPreferences prefs)
	{
		Calendar cal = Calendar.getInstance();
		// A missing stored time defaults to the current moment, which the after() check below
		// treats as past, so that id is shown at once.
		cal.setTimeInMillis(prefs.getLong(MY_CALENDAR+id, Calendar.getInstance().getTimeInMillis()));
		Log.d("ABR","Alarm " + id + " je prihvacen i postavljeno vreme mu je: " + cal.getTimeInMillis());

		if(cal.after(Calendar.getInstance()))
		{
			Log.d("ABR","Alarm " + id + " zakazan pnovo u: " + cal.getTimeInMillis());

			Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
			intent.putExtra(MY_ID, id);
			// Request code id and the AlarmReceiver target match AlarmReceiver.setNotification, so
			// this is the same pending intent that CancelNotification finds with FLAG_NO_CREATE;
			// the extra carries the id to onReceive.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id,  intent, 0);
			AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			// From KitKat on, set() may be delivered inexactly, so setExact keeps the stored time.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
			}	
			else
			{
				alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
			}	
		}
		else
		{
			Log.d("ABR","Alarm " + id + " je trebalo da se desi u: " + cal.getTimeInMillis() + ",ali ce se dogoditi sada!");

			// The id leaves the stored list before posting, so a later broadcast does not show it
			// twice.
			ArrayList<Integer> IDs = loadArray(MY_IDS, share);
			IDs.remove(IDs.indexOf(id));
			saveArray(IDs, MY_IDS, share);

			// Tapping the notification opens the Unity activity; request code id keeps each id's
			// pending intent distinct.
			PendingIntent pIntent = PendingIntent.getActivity(context, id, new Intent(context, UnityPlayerNativeActivity.class), 0);;
			SharedPreferences sh = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			String title = sh.getString(MY_TITLE + id, "NotificationTitle");
			String content = sh.getString(MY_CONTENT + id, "NotificationContent");

			@SuppressWarnings("deprecation")
			SharedPreferences.Editor editor = sh.edit();
			editor.apply();

			Notification n;
			String packageName = context.getApplicationContext().getPackageName();
			int icon = 0;
			PackageManager pm = context.getPackageManager();

			try 
			{
				ApplicationInfo applicationInfo = pm.getApplicationInfo( packageName, PackageManager.GET_META_DATA );
				icon = applicationInfo.icon;
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
			}

			// When no icon is found, nothing is posted, though the id has already left the list.
			if(icon != 0)
			{
				// API 11 to 16 finish with getNotification(), later versions with build(); both
				// vibrate with a 0 ms delay, 100 ms on, 300 ms off and 300 ms on, and blink blue
				// 3000 ms on and 3000 ms off.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					n  = new Notification.Builder(context)
					.setContentTitle(title)
					.setContentText(content)
					.setSmallIcon(icon)
					.setVibrate(new long[]{0, 100, 300, 300})
					.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
					.setAutoCancel(true)
					.setLights(Color.BLUE, 3000, 3000)
					.setContentIntent(pIntent)
					.setAutoCancel(true)
					.getNotification();
				}
				else
				{
					n  = new Notification.Builder(context)
					.setContentTitle(title)
					.setContentText(content)
					.setSmallIcon(icon)
					.setVibrate(new long[]{0, 100, 300, 300})
					.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
					.setLights(Color.BLUE, 3000, 3000)
					.setAutoCancel(true)
					.setContentIntent(pIntent)
					.setAutoCancel(true)
					.build();
				}


				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Posting under id replaces any notification already shown with the same id.
				notificationManager.notify(id, n);
			}
		}
	}

	/**
	 * Writes the size, then one entry per index; for example, [5, 9] under "IDS" gives IDS_size=2,
	 * IDS_0=5 and IDS_1=9. commit() writes synchronously and returns whether it succeeded.
	 */
	private static boolean saveArray(ArrayList<Integer> array, String arrayName, SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(arrayName +"_size", array.size());
		for(int i=0;i<array.size();i++)
			editor.putInt(arrayName + "_" + i, array.get(i));
		return editor.commit();
	}

	/**
	 * A missing size gives an empty list, and older entries past the stored size are ignored.
	 */
	private static ArrayList<Integer> loadArray(String arrayName, SharedPreferences prefs)
	{
		int size = prefs.getInt(arrayName + "_size", 0);
		ArrayList<Integer> array = new ArrayList<Integer>();
		for(int i=0;i<size;i++)
			array.add(i, prefs.getInt(arrayName + "_" + i, 0));
		return array;
	}
}
