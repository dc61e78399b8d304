/*
 * Schedules, cancels and delivers local notifications for a Unity game, keyed by an int id.
 * setNotification, called with the current Unity activity, records the id in a list kept in
 * "MyPrefs", arms an alarm broadcast to this receiver, and stores the title, content and trigger
 * time under keys suffixed with the id. When the alarm fires, onReceive removes the id from the
 * list, reads the stored texts and posts the notification. CancelNotification removes both the
 * pending alarm and the listed id. The same keys and list format are read by AlarmBootReceiver to
 * re-arm alarms.
 */
package com.solvolor;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi")
public class AlarmReceiver extends BroadcastReceiver
{
	public static final String MY_PREFERENCES = "MyPrefs" ;
	public static final String MY_IDS = "IDS" ;
	public static final String MY_TITLE = "MyTitle" ;
	public static final String MY_CONTENT = "MyContent" ;
	public static final String MY_CALENDAR = "MyCalendar";
	public static final String MY_ID = "ID";
	public static SharedPreferences share;

	@SuppressLint("NewApi")
	public static void setNotification(int id, String title, String content, int forTimeInMinutes)
	{
		// UnityPlayer.currentActivity must be set, since its preferences and alarm service are
		// used throughout.
		Activity act = UnityPlayer.currentActivity;
		share = act.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		ArrayList<Integer> IDs = loadArray(MY_IDS, share); //Cita array iz memorije
		// When the id is already listed, the old alarm is cancelled. This list still holds the id
		// and is saved below, so the id stays listed once.
		if(IDs.indexOf(id) != -1)
			CancelNotification(id);
		else
			IDs.add(IDs.size(), id); //Dodaje novi ID u arrayu

		saveArray(IDs, MY_IDS, share); //Cuva array u memoriji

		//***********************************************SETOVANJE ALARMA**************************************************

		Intent intent = new Intent(act.getApplicationContext(), AlarmReceiver.class);
		intent.putExtra(MY_ID, id);
		// Request code id keeps each id's alarm separate; reusing an id with flags 0 returns the
		// existing pending intent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(act.getApplicationContext(), id,  intent, 0);
		AlarmManager alarmManager = (AlarmManager) act.getApplicationContext().getSystemService(Activity.ALARM_SERVICE);

		Calendar cal = Calendar.getInstance(); //Calendar instanca
		cal.setTimeInMillis(System.currentTimeMillis()); //Postavlja vreme na TRENUTNO
		// The trigger time is now plus the given minutes; for example, 30 gives a time 1,800,000
		// ms ahead.
		cal.add(Calendar.MINUTE, forTimeInMinutes); //Dodaje minute

		// From KitKat on, set() may be delivered inexactly, so setExact is used there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
		}
		else
		{
			alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);   //Setuje an ALARM
		}

		// Keys are suffixed with the id; for id 7 they are "MyTitle7", "MyContent7" and
		// "MyCalendar7", which onReceive and AlarmBootReceiver read back.
		SharedPreferences.Editor editor = share.edit();
		editor.putString(MY_TITLE + id, title); //Save values pod kljucevima
		editor.putString(MY_CONTENT + id, content); //Save values pod kljucevima
		editor.putLong(MY_CALENDAR + id, cal.getTimeInMillis());

		editor.apply();
		//***********************************************/SETOVANJE ALARMA**************************************************

	}

	/**
	 * Also called by setNotification before it re-arms an id that is already listed.
	 */
	public static void CancelNotification(int id)
	{
		Activity act = UnityPlayer.currentActivity;
		AlarmManager am = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(act , AlarmReceiver.class);
		// Extras play no part in matching pending intents, so this bare intent with request code
		// id finds the armed alarm; FLAG_NO_CREATE returns null instead of creating one when none
		// exists.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(act ,id, intent, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null)
		{
			am.cancel(pendingIntent);
			// Cancelling the pending intent itself makes later FLAG_NO_CREATE lookups for this id
			// return null.
			pendingIntent.cancel();
		}
		// The id leaves the stored list too, so a reboot neither re-arms nor shows it.
		share = act.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		ArrayList<Integer> IDs = loadArray(MY_IDS, share);
		if(IDs.remove((Integer) id))
			saveArray(IDs, MY_IDS, share);
	}

	/**
	 * Writes the size, then one entry per index, for example IDS_size=2, IDS_0=5 and IDS_1=9 for
	 * [5, 9]; commit() is synchronous and returns whether it succeeded.
	 */
	private static boolean saveArray(ArrayList<Integer> array, String arrayName, SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(arrayName +"_size", array.size());
		for(int i=0; i < array.size(); i++)
		{
			editor.putInt(arrayName + "_" + i, array.get(i));
		}
		return editor.commit();
	}

	private static ArrayList<Integer> loadArray(String arrayName, SharedPreferences prefs)
	{
		// A missing size yields an empty list, and entries past the stored size are ignored.
		int size = prefs.getInt(arrayName + "_size", 0);
		ArrayList<Integer> array = new ArrayList<Integer>();
		for(int i=0; i < size; i++)
		{
			array.add(i, prefs.getInt(arrayName + "_" + i, 0));
		}
		return array;
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// 0 is the default when the extra is missing, so id 0 never produces a notification.
		int id = intent.getIntExtra(MY_ID, 0);

		if(id != 0)
		{
			share = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			ArrayList<Integer> IDs = loadArray(MY_IDS, share);
			// The id leaves the stored list before posting, so a reboot does not re-arm or show it
			// again.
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
				// API 11 to 16 finish with getNotification(), later versions with build(); the
				// vibration is a 0 ms delay, 100 ms on, 300 ms off and 300 ms on.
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
}
