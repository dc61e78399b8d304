/*
 * Shows a full-screen ad carousel that can be swiped in a loop. onCreate reads every ad from the
 * shared database helper and picks a starting ad, either from an ad id in the intent or from a
 * stored counter that moves on one ad each time the screen opens. It keeps only ads with both
 * images and binds them to a pager whose adapter repeats them many times. The pager, a page
 * indicator and the left and right arrows stay in step through currentPosition. The static
 * addCount keeps the chosen start while the screen is recreated, and closing, back or a setup
 * failure resets it to -1.
 */
package com.ZalleZo.ads.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ZalleZo.ads.R;
import com.ZalleZo.ads.adapter_pages.CrossInterstitialAdPageAdapter;
import com.ZalleZo.ads.data.Ad;
import com.ZalleZo.ads.database.CrossAdsDBHelper;
import com.ZalleZo.ads.initialisation.CrossInterstitialAd;
import com.ZalleZo.ads.page_inicator.PageIndicator;
import com.ZalleZo.ads.page_inicator.PageIndicatorListener;

import java.util.ArrayList;
import java.util.List;

public class CrossAdsActivity extends FragmentActivity {
    /**
     * Intent extra with the id of the ad to open first; when it is absent, -1 is read and the
     * stored shown-ads counter picks the start instead.
     */
    public static final String ADS_ID_KEY = "ads_id_key";

    /**
     * Static so each page fragment can read the ad list from here; it is replaced on every
     * onCreate and cleared when its screen is destroyed.
     */
    public static CrossInterstitialAdPageAdapter adapter;

    /**
     * Number of times the filtered ad list is repeated in the pager, so swiping looks endless; the
     * middle copy is where paging starts.
     */
    public static final int LOOPS_COUNT = 1000;
    /**
     * Raw pager position of the selected page, not reduced to an ad index, so the arrows can step
     * from it directly.
     */
    private int currentPosition;
    /**
     * Index in the full, unfiltered ad list of the ad to show first, or -1 when not yet chosen;
     * being static, it outlives a recreated activity, so the same ad stays first.
     */
    private static int addCount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cross_ads);
        try {
            if (CrossInterstitialAd.crossAdsDBHelper != null) {
                long ad_id_on_position = getIntent().getLongExtra(ADS_ID_KEY, -1);
                List<Ad> ads = CrossInterstitialAd.crossAdsDBHelper.findAllADS(null);
                if (ads.size() != 0) {
                    // A start is chosen only when none is kept, so recreating the screen keeps the
                    // earlier choice.
                    if (addCount == -1) {
                        if (ad_id_on_position != -1) {
                            // Uses the index of the first ad whose id matches the one from the
                            // intent.
                            for (int i = 0; i < ads.size(); i++) {
                                Ad ad = ads.get(i);
                                if (ad.getID() == ad_id_on_position) {
                                    addCount = i;
                                    break;
                                }
                            }
                        } else {

                            // The counter is saved already incremented, and the kept copy is
                            // reduced modulo the ad count, so each opening starts one ad further
                            // on. Example: counter 7 with 3 ads stores 8 and starts at index 1.
                            addCount = CrossInterstitialAd.crossAdsDBHelper.findPreferenceInt(CrossAdsDBHelper.PREFERENCE_NUMBER_OF_SHOWN_ADS);
                            CrossInterstitialAd.crossAdsDBHelper.updatePreference(CrossAdsDBHelper.PREFERENCE_NUMBER_OF_SHOWN_ADS, addCount + 1);
                            addCount = addCount % ads.size();
                        }
                    }

                    List<Ad> adsList = new ArrayList<Ad>();
                    PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.cross_interstitial_ad_page_indicator);

                    // Only ads with both images loaded are paged. addCount was computed against
                    // the full list, so each ad skipped before it moves the start index back one.
                    int startIndex = addCount;
                    // Example: ads A, B, C, D with addCount 2 and A missing an image give adsList
                    // B, C, D and startIndex 1, which still points at C.
                    for (int i = 0; i < ads.size(); i++) {
                        Ad ad = ads.get(i);
                        if (ad.getSmallImage() != null && ad.getImage() != null) {
                            adsList.add(ad);
                        } else if (i < addCount) {
                            startIndex--;
                        }
                    }
                    // With no ad fit to show, the screen closes and both the kept start and the
                    // stored counter go back to -1.
                    if (adsList.size() == 0) {
                        finish();
                        addCount = -1;
                        CrossInterstitialAd.crossAdsDBHelper.updatePreference(CrossAdsDBHelper.PREFERENCE_NUMBER_OF_SHOWN_ADS, -1);
                    }
                    pageIndicator.init(CrossAdsActivity.this, adsList.size());
                    final ViewPager viewPager = (ViewPager) findViewById(R.id.cross_interstitial_ad_pager);
                    // The static adapter is set before the pager gets it, because each page
                    // fragment reads its ad from CrossAdsActivity.adapter.
                    adapter = new CrossInterstitialAdPageAdapter(
                            getSupportFragmentManager(), adsList);

                    viewPager.setAdapter(adapter);
                    final int adsSize = adsList.size();
                    viewPager
                            .addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                                @Override
                                public void onPageSelected(int position) {
                                    // The raw position is stored, and only the indicator gets it
                                    // modulo the ad count. Example: position 2001 with 4 ads
                                    // lights indicator page 1.
                                    currentPosition = position;
                                    pageIndicator.setPage(position % adsSize);
                                }

                                @Override
                                public void onPageScrolled(int arg0, float arg1,
                                                           int arg2) {

                                }

                                @Override
                                public void onPageScrollStateChanged(int arg0) {

                                }
                            }

                            );
                    final ImageView glow1;

                    final Animation scaleAnim1 = AnimationUtils.loadAnimation(
                            CrossAdsActivity.this,
                            R.anim.cross_ads_manager_scale_anim);
                    final Animation scaleAnim2 = AnimationUtils.loadAnimation(
                            CrossAdsActivity.this,
                            R.anim.cross_ads_manager_scale_anim);

                    final ImageView glow2;
                    pageIndicator
                            .setOnPageIndicatorListener(new PageIndicatorListener() {
                                @Override
                                public void onPageSet(int page) {
                                    // Tapping an indicator page jumps to that ad in the middle
                                    // copy, unless it is already shown. Example: 4 ads, page 3
                                    // gives 1000 * 4 / 2 + 3 = 2003.
                                    if (page != (currentPosition % adsSize)) {
                                        viewPager
                                                .setCurrentItem((LOOPS_COUNT * adsSize) / 2
                                                        + page);
                                    }
                                }
                            });

                    // Start in the middle copy of the list so the user can scroll far both left
                    // and right. Example: startIndex 1 with 4 ads gives 1 + 500 * 4 = 2001.
                    currentPosition = startIndex + (LOOPS_COUNT / 2) * adsSize;
                    // Smooth scrolling is off so the jump of thousands of positions happens at
                    // once.
                    viewPager.setCurrentItem(currentPosition, false);
                    findViewById(R.id.cross_ad_left).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The arrows move one raw position without animation;
                                    // currentPosition itself is updated by onPageSelected.
                                    viewPager
                                            .setCurrentItem(currentPosition - 1,
                                                    false);
                                }
                            });

                    findViewById(R.id.cross_ad_right).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    viewPager
                                            .setCurrentItem(currentPosition + 1,
                                                    false);
                                }

                            });

                    glow1 = (ImageView) findViewById(R.id.cross_ad_left_glow);
                    glow1.startAnimation(scaleAnim1);

                    glow2 = (ImageView) findViewById(R.id.cross_ad_right_glow);
                    glow2.startAnimation(scaleAnim2);
                    // Each glow plays its scale animation again 2 ms after it ends, so the pulse
                    // repeats for as long as the screen is shown.
                    scaleAnim1.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            Handler splashHandler = new Handler();
                            splashHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    glow1.startAnimation(scaleAnim1);
                                }
                            }, 2);

                        }
                    });
                    scaleAnim2.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            Handler splashHandler = new Handler();
                            splashHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    glow2.startAnimation(scaleAnim2);
                                }
                            }, 2);

                        }
                    });
                } else {
                    // The database holds no ads, so the screen closes and the stored counter is
                    // reset along with the kept start.
                    finish();
                    addCount = -1;
                    CrossInterstitialAd.crossAdsDBHelper.updatePreference(CrossAdsDBHelper.PREFERENCE_NUMBER_OF_SHOWN_ADS, -1);
                }
            } else {
                // Without the shared database helper there is nothing to load, so the screen
                // closes.
                finish();
                addCount = -1;
            }
            findViewById(R.id.cross_ad_close).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing forgets the kept start, so the next screen chooses its first ad
                    // again.
                    finish();
                    addCount = -1;
                }
            });
        } catch (Exception e) {
            // Any exception during setup closes the screen and clears the chosen start.
            finish();
            addCount = -1;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static adapter holds this screen's fragment manager, so it is let go with the
        // screen, unless a newer screen has already put its own adapter there.
        ViewPager viewPager = (ViewPager) findViewById(R.id.cross_interstitial_ad_pager);
        if (viewPager.getAdapter() == adapter) {
            adapter = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with back also clears addCount, so the next opening chooses again.
        addCount = -1;
    }

}
