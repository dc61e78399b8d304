/*
 * Final download step: fetches an ad's large image from its image URL. Back on the main thread, it
 * stores the complete ad or deletes the row if decoding failed. Every outcome (success,
 * undecodable image or exception) ends in finishIfLast. finishIfLast sets the shared finished flag
 * when the ad's ID equals the last slot ID recorded by the list parser.
 */
package com.ZalleZo.ads.download;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.ZalleZo.ads.data.Ad;
import com.ZalleZo.ads.initialisation.CrossInterstitialAd;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;

@SuppressWarnings("ALL")
class DownloadImageFromURL extends AsyncTask<Ad, String, Ad> {

    private static final String TAG = "CrossPromUnity-Error";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Ad doInBackground(Ad... params) {
        Ad ad;
        try {
            URL url = new URL(params[0].getImageLink());

            URLConnection connection = url.openConnection();
            connection.connect();

            BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());

            params[0].setImage(BitmapFactory.decodeStream(stream));

            stream.close();
            ad = params[0];
        } catch (Exception e) {
            Log.e(TAG, "Image download error! Error message:" + e.getMessage());
            CrossInterstitialAd.crossAdsDBHelper.deleteAd(params[0]);
            finishIfLast(params[0]);
            ad = null;
        }
        return ad;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    @Override
    protected void onPostExecute(Ad ad) {
        // A failed download has already removed the ad
        if (ad == null) {
            return;
        }
        if (ad.getImage() != null) {
            // updateAd writes both bitmaps as PNG, so the small image downloaded by the previous
            // step is persisted here as well.
            CrossInterstitialAd.crossAdsDBHelper.updateAd(ad);
        } else {
            CrossInterstitialAd.crossAdsDBHelper.deleteAd(ad);
        }
        finishIfLast(ad);

    }

    /**
     * Sets the finished flag when the ad is in the last listed slot, whether it was kept or
     * dropped.
     */
    static void finishIfLast(Ad ad) {
        if (ad.getID() == CrossInterstitialAd.lastAdID) {
            CrossInterstitialAd.isDownloadFinish = true;
        }
    }

}
