/*
 * Builds one page of the ad carousel. It reads its ad from the activity's static adapter, using
 * the index in its arguments, and shows the ad's full image. Two views open the ad's link through
 * an ACTION_VIEW intent. The install-now view pulses with a scale animation that repeats. Only the
 * first page built for a new adapter plays an entry transform first, controlled by the adapter's
 * static isFirst flag. A missing ad or image is only logged, and the page is then left with no
 * image and no click handlers.
 */
package com.ZalleZo.ads.adapter_pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ZalleZo.ads.R;
import com.ZalleZo.ads.activity.CrossAdsActivity;
import com.ZalleZo.ads.data.Ad;

public class CrossInterstitialAdPage extends Fragment {
    public static final String AD_POSITION_KEY = "ad_position_key";
    private static final String TAG = "CrossPromUnity-Error";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.interstitial_ad_page, container, false);

        // CrossAdsActivity.adapter has to be set by the time pages are built; the index comes from
        // getItem, already reduced into the list's range.
        Ad ad = CrossAdsActivity.adapter.ads.get(getArguments().getInt(AD_POSITION_KEY));
        ImageView adImageView = (ImageView) rootView
                .findViewById(R.id.cross_interstitial_ad);
        if (ad != null) {
            if (ad.getImage() != null) {
                adImageView.setImageBitmap(ad.getImage());
                final ImageView installNow = (ImageView) rootView
                        .findViewById(R.id.cross_ad_instal_now);
                installNow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // If the link cannot be parsed or no app can handle it, the error is
                        // logged and the page stays open.
                        try {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(ad
                                    .getLink())));
                        } catch (Exception e) {
                            Log.e(TAG, "Can't open link!");
                        }

                    }
                });
                // A second view that opens the same link in the same way.
                rootView.findViewById(R.id.cross_ad_instal).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(ad
                                    .getLink())));
                        } catch (Exception e) {
                            Log.d(TAG, "Can't open link!");
                        }

                    }
                });

                final Animation scaleAnim = AnimationUtils.loadAnimation(
                        getContext(),
                        R.anim.cross_ads_manager_scale_anim);
                // Each time the pulse ends, the same animation is posted to start again 2 ms
                // later, so it repeats while the page exists.
                scaleAnim.setAnimationListener(new Animation.AnimationListener() {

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
                                installNow.startAnimation(scaleAnim);

                            }
                        }, 2);

                    }
                });

                final Animation startAnim = AnimationUtils.loadAnimation(
                        getContext(),
                        R.anim.cross_ads_manager_transform_anim);
                // When the entry transform ends, the repeating pulse takes over on the same view.
                startAnim.setAnimationListener(new Animation.AnimationListener() {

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
                                installNow.startAnimation(scaleAnim);

                            }
                        }, 2);

                    }
                });


                // The flag is static and shared by all pages, so only the first page built after
                // the adapter was created plays the entry transform.
                if (CrossInterstitialAdPageAdapter.isFirst) {
                    CrossInterstitialAdPageAdapter.isFirst = false;
                    installNow.startAnimation(startAnim);
                } else {
                    installNow.startAnimation(scaleAnim);
                }
            } else {
                Log.e(TAG, "Image is null! Ad id:" + ad.getID());
            }
        } else {
            Log.e(TAG, "Ad is null");
        }


        return rootView;
    }
}
