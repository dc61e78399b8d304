/*
 * Downloads an ad's small image from its small-image URL in the background and decodes it into the
 * Ad. On success it chains the large-image download. On an exception or an undecodable image it
 * deletes the ad row and calls finishIfLast, so the finished flag can still be set when this was
 * the last slot.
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

class DownloadButtonFromURL extends AsyncTask<Ad, String, Ad> {

    private static final String TAG = "CrossPromUnity-Error";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Ad doInBackground(Ad... params) {
        Ad ad;
        try {
            URL url = new URL(params[0].getSmallImageLink());

            URLConnection connection = url.openConnection();
            connection.connect();

            BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());

            // decodeStream yields null for data that is not an image; that case is handled in
            // onPostExecute, not caught here.
            params[0].setSmallImage(BitmapFactory.decodeStream(stream));

            stream.close();
            ad = params[0];
        } catch (Exception e) {
            Log.e(TAG, "Button download error! Error message:" + e.getMessage());
            CrossInterstitialAd.crossAdsDBHelper.deleteAd(params[0]);
            DownloadImageFromURL.finishIfLast(params[0]);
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
        if (ad.getSmallImage() != null) {
            // Runs on the thread pool, so large-image downloads for several ads can proceed in
            // parallel instead of queuing on the serial executor.
            new DownloadImageFromURL().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ad);
        } else {
            CrossInterstitialAd.crossAdsDBHelper.deleteAd(ad);
            DownloadImageFromURL.finishIfLast(ad);
        }
    }

}
