/*
 * Keeps static ad state. init stores a CrossAdsDBHelper in a shared field and starts
 * DownloadLinksFromURL with the main and backup link strings. showCrossAd opens CrossAdsActivity
 * with the ad id only when isDownloadFinish is true, and otherwise does nothing. isAdReady exposes
 * that same flag.
 */
package com.ZalleZo.ads.initialisation;

import android.app.Activity;
import android.content.Intent;

import com.ZalleZo.ads.activity.CrossAdsActivity;
import com.ZalleZo.ads.database.CrossAdsDBHelper;
import com.ZalleZo.ads.download.DownloadLinksFromURL;

public class CrossInterstitialAd {
     public static boolean isDownloadFinish =false;
     public static long lastAdID=-1;
     public static CrossAdsDBHelper crossAdsDBHelper;

    public static void init(Activity activity,String links,String backUpLinks) {
          crossAdsDBHelper=new CrossAdsDBHelper(activity);
          DownloadLinksFromURL downloadLinksFromURL=new DownloadLinksFromURL(links,backUpLinks);
          downloadLinksFromURL.execute();
    }
    public static void showCrossAd(Activity activity,long adID) {
        if(isDownloadFinish){
            Intent myIntent = new Intent(activity, CrossAdsActivity.class);
            myIntent.putExtra(CrossAdsActivity.ADS_ID_KEY,adID);
            activity.startActivity(myIntent);
        }
    }
    public static void showCrossAd(Activity activity,int adID) {
        if(isDownloadFinish){
            Intent myIntent = new Intent(activity, CrossAdsActivity.class);
            // Widened to long so both overloads store the same extra type under ADS_ID_KEY.
            myIntent.putExtra(CrossAdsActivity.ADS_ID_KEY,(long)adID);
            activity.startActivity(myIntent);
        }
    }
    public static boolean isAdReady (){
        return isDownloadFinish;
    }
}
