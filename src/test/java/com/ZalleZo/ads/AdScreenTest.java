/*
 * Exercises the cross-ad screen through Robolectric against ads written straight into the
 * database, never downloaded. storeAds gives each of three ads a solid colour and an id from 1 to
 * 3. The helpers can therefore read the shown ad three ways (pager position, image pixel and
 * highlighted dot), and assertOnAd requires all three to agree. Because setUp pauses the
 * choreographer, every launch moves the main looper clock so the screen can lay out and settle.
 */
package com.ZalleZo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ZalleZo.ads.activity.CrossAdsActivity;
import com.ZalleZo.ads.data.Ad;
import com.ZalleZo.ads.database.CrossAdsDBHelper;
import com.ZalleZo.ads.initialisation.CrossInterstitialAd;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** Jobs 3 and 4: showCrossAd, the looping ad screen, and installing from an ad. */
@RunWith(RobolectricTestRunner.class)
public class AdScreenTest {

    /**
     * Ad i is painted COLORS[i] and has id i + 1, so a pixel colour identifies the ad; the array
     * length is also the ad count used in the modulo checks.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    private UnityPlayerNativeActivity game;

    @Before
    public void setUp() {
        // The screen's pulses restart themselves forever: frames run only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        // Gives the static entry point a database helper directly, so the screen reads the ads
        // that storeAds inserts without any download running.
        CrossInterstitialAd.crossAdsDBHelper = new CrossAdsDBHelper(game);
    }

    /** Stores three ads with ids 1 to 3, as the download leaves them. */
    private void storeAds() {
        for (int i = 0; i < COLORS.length; i++) {
            Ad ad = new Ad();
            ad.setID(i + 1);
            ad.setLink("market://details?id=game" + (i + 1));
            // The same 4x4 bitmap serves as both the large and the small image; only its colour
            // matters here.
            Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            image.eraseColor(COLORS[i]);
            ad.setImage(image);
            ad.setSmallImage(image);
            CrossInterstitialAd.crossAdsDBHelper.insertAd(ad);
        }
    }

    /**
     * An id of -1 is how these tests launch without a specific ad. After setup the clock is
     * advanced 100 ms so the paused frames and posted work let the pager reach its starting page.
     */
    private static CrossAdsActivity launch(long id) {
        Intent intent = new Intent().putExtra(CrossAdsActivity.ADS_ID_KEY, id);
        ActivityController<CrossAdsActivity> controller =
                Robolectric.buildActivity(CrossAdsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    private static ViewPager pager(CrossAdsActivity screen) {
        return (ViewPager) screen.findViewById(R.id.cross_interstitial_ad_pager);
    }

    private static ViewGroup page(CrossAdsActivity screen) {
        ViewPager pager = pager(screen);
        // Takes the page fragment the adapter holds at the pager's current position and returns
        // its root view, which contains the per-ad image and install controls.
        Fragment page = (Fragment) CrossAdsActivity.adapter.instantiateItem(pager, pager.getCurrentItem());
        return (ViewGroup) page.getView();
    }

    /** The colour shown by the ad image of the current page. */
    private static int shownColor(CrossAdsActivity screen) {
        ImageView image = (ImageView) page(screen).findViewById(R.id.cross_interstitial_ad);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /** The dot of page i; each dot's column stands after a divider. */
    private static ViewGroup dot(CrossAdsActivity screen, int i) {
        // The indicator's children alternate between a divider and a dot column, so dot i is child
        // 1 + 2i; for example, dot 2 is child 5.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.cross_interstitial_ad_page_indicator)).getChildAt(1 + 2 * i);
    }

    /** The one white dot; the others are grey on a transparent bar. */
    private static int selectedDot(CrossAdsActivity screen) {
        int selectedColor = screen.getResources().getColor(R.color.ad_manager_page_indicator_color);
        int notSelectedColor = screen.getResources().getColor(R.color.ad_manager_page_not_selected_indicator_color);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) screen.findViewById(R.id.cross_interstitial_ad_page_indicator).getBackground()).getColor());
        // Starts at -1 so that a second white dot fails the check below; a result of -1 means no
        // dot was highlighted.
        int selected = -1;
        for (int i = 0; i < COLORS.length; i++) {
            // Each dot column keeps its colour on its second child, which must be a ColorDrawable.
            Drawable background = dot(screen, i).getChildAt(1).getBackground();
            assertTrue(background instanceof ColorDrawable);
            int color = ((ColorDrawable) background).getColor();
            if (color == selectedColor) {
                assertEquals(-1, selected);
                selected = i;
            } else {
                assertEquals(notSelectedColor, color);
            }
        }
        return selected;
    }

    private static void assertOnAd(CrossAdsActivity screen, int index) {
        // The position is reduced modulo the ad count because the screen loops; position 4, for
        // instance, means ad index 1.
        assertEquals(index, pager(screen).getCurrentItem() % COLORS.length);
        assertEquals(COLORS[index], shownColor(screen));
        assertEquals(index, selectedDot(screen));
    }

    @Test
    public void showCrossAdOpensTheScreenOnlyOnceTheDownloadHasFinished() {
        CrossInterstitialAd.isDownloadFinish = false;
        // While the download flag is false, the call starts no activity.
        CrossInterstitialAd.showCrossAd(game, 2L);
        assertNull(shadowOf(game).getNextStartedActivity());

        CrossInterstitialAd.isDownloadFinish = true;
        CrossInterstitialAd.showCrossAd(game, 2L);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(CrossAdsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2L, started.getLongExtra(CrossAdsActivity.ADS_ID_KEY, -1));
        // An int id also works and arrives as the long extra 3.
        CrossInterstitialAd.showCrossAd(game, 3);
        assertEquals(3L, shadowOf(game).getNextStartedActivity().getLongExtra(CrossAdsActivity.ADS_ID_KEY, -1));
    }

    @Test
    public void theScreenOpensOnTheAdAndArrowsDotsCloseAndBackWork() {
        storeAds();
        // Ad ids run from 1 to 3 and indices from 0 to 2, so id 2 opens on index 1.
        CrossAdsActivity screen = launch(2);
        assertOnAd(screen, 1);

        screen.findViewById(R.id.cross_ad_right).performClick();
        assertOnAd(screen, 2);
        // Pressing right on the last ad wraps to the first, and pressing left on the first, below,
        // wraps back to the last.
        screen.findViewById(R.id.cross_ad_right).performClick();
        assertOnAd(screen, 0);
        screen.findViewById(R.id.cross_ad_left).performClick();
        assertOnAd(screen, 2);
        // Tapping a dot jumps straight to its ad.
        dot(screen, 1).performClick();
        assertOnAd(screen, 1);

        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.cross_ad_close).performClick();
        assertTrue(screen.isFinishing());

        // A fresh launch after closing starts on the requested ad again (id 3 is index 2), and
        // pressing back also finishes the screen.
        screen = launch(3);
        assertOnAd(screen, 2);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutAnIdEachLaunchOpensTheNextAd() {
        storeAds();
        // Four launches without an id visit indices 0, 1, 2 and 0, so the screen remembers the
        // previous ad between launches and wraps after the third. Each screen is closed before the
        // next launch.
        for (int launch = 0; launch < 4; launch++) {
            CrossAdsActivity screen = launch(-1);
            assertOnAd(screen, launch % COLORS.length);
            screen.findViewById(R.id.cross_ad_close).performClick();
        }
    }

    @Test
    public void withNoStoredAdsTheScreenClosesAtOnce() {
        // With an empty database, and then with no helper at all even when an id is given, the
        // screen finishes straight away instead of showing an empty pager.
        assertTrue(launch(-1).isFinishing());
        CrossInterstitialAd.crossAdsDBHelper = null;
        assertTrue(launch(1).isFinishing());
    }

    @Test
    public void bothInstallControlsOpenTheAdLink() {
        storeAds();
        CrossAdsActivity screen = launch(3);
        // Both the install-now and the install controls start an ACTION_VIEW intent on the current
        // ad's link; id 3 maps to the link for game3.
        page(screen).findViewById(R.id.cross_ad_instal_now).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=game3", opened.getDataString());

        page(screen).findViewById(R.id.cross_ad_instal).performClick();
        assertEquals("market://details?id=game3", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.cross_ad_close).performClick();
    }
}
