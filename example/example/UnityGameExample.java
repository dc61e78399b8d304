/*
 * Runs the ad and notification library end to end inside Robolectric and prints what each stage
 * yields to standard output. Each stage depends on the one before it: the ads must be ready before
 * the button dictionary is read and the ad screen is shown, and the screen is read through the
 * static CrossAdsActivity.adapter, which creating the screen fills. Background work only advances
 * when the main looper is idled or its clock is moved, so every wait below does one or the other.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.ZalleZo.ads.R;
import com.ZalleZo.ads.activity.CrossAdsActivity;
import com.ZalleZo.ads.button_dictionary.ButtonImageDictionary;
import com.ZalleZo.ads.data.Ad;
import com.ZalleZo.ads.initialisation.CrossInterstitialAd;
import com.solvolor.AlarmReceiver;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Does the Unity game's part, with Robolectric as the Android host: starts the game's activity,
 * downloads the ads from -Dlinks (or -DbackUpLinks), shows one, taps install, and lets a
 * notification fire. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws Exception {
        UnityPlayerNativeActivity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

        // The primary list URL defaults to an empty string when -Dlinks is absent, while a missing
        // -DbackUpLinks passes null; the download tests show an empty primary falling back to the
        // backup.
        CrossInterstitialAd.init(game, System.getProperty("links", ""), System.getProperty("backUpLinks"));
        // Polls for up to 30 seconds. Each pass idles the main looper so work the download posts
        // to the main thread runs, then sleeps 20 ms so background downloads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!CrossInterstitialAd.isAdReady()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no ads were downloaded");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ButtonImageDictionary.init();
        System.out.println("ads ready: " + ButtonImageDictionary.getSize());
        for (int i = 0; i < ButtonImageDictionary.getSize(); i++) {
            // Readiness does not mean every button image has arrived, so a null entry is printed
            // as still downloading rather than dereferenced.
            byte[] button = ButtonImageDictionary.getAdsButtonImage(i);
            System.out.println("  ad " + ButtonImageDictionary.getAdsID(i) + ": button image of "
                    + (button == null ? "(still downloading)" : button.length + " bytes"));
        }

        // The ad screen's pulses restart themselves forever: frames run only as the clock is moved.
        ShadowChoreographer.setPaused(true);
        CrossInterstitialAd.showCrossAd(game, ButtonImageDictionary.getAdsID(0));
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the game's shadow and the screen is built from it by hand.
        Intent show = shadowOf(game).getNextStartedActivity();
        CrossAdsActivity screen = Robolectric.buildActivity(CrossAdsActivity.class, show).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager pager = (ViewPager) screen.findViewById(R.id.cross_interstitial_ad_pager);
        // The pager position can run past the ad count on this looping screen, so it is reduced
        // modulo the number of ads; for example, position 4 with 3 ads is ad index 1.
        Ad shown = CrossAdsActivity.adapter.ads.get(pager.getCurrentItem() % CrossAdsActivity.adapter.ads.size());
        System.out.println("ad screen shows ad " + shown.getID() + " (" + shown.getImage().getWidth() + "x"
                + shown.getImage().getHeight() + " image) for " + shown.getLink());
        Fragment page = (Fragment) CrossAdsActivity.adapter.instantiateItem(pager, pager.getCurrentItem());
        page.getView().findViewById(R.id.cross_ad_instal).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        System.out.println("install opened: " + opened.getAction() + " " + opened.getDataString());
        screen.findViewById(R.id.cross_ad_close).performClick();

        // The last argument is a delay in minutes, so 0 schedules the alarm for now.
        AlarmReceiver.setNotification(1, "Come back!", "Your daily reward is waiting.", 0);
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        // Sends the alarm's PendingIntent directly instead of waiting for the clock, then idles so
        // the broadcast reaches the receiver and the notification is posted under id 1.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(1);
        System.out.println("notification posted: \"" + posted.extras.getString(Notification.EXTRA_TITLE) + "\" - \""
                + posted.extras.getString(Notification.EXTRA_TEXT) + "\", icon " + posted.getSmallIcon().getResId()
                + (posted.getSmallIcon().getResId() == R.drawable.app_icon ? " (app_icon)" : ""));
    }
}
