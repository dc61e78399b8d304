/*
 * Caches each stored ad's id and raw small-image bytes from one database read and serves them by
 * slide index. The read waits for the download flag, and size stays -1 until it happens.
 */
package com.ZalleZo.ads.button_dictionary;

import com.ZalleZo.ads.initialisation.CrossInterstitialAd;

import java.util.List;

public class ButtonImageDictionary {

    private static int size = -1;

    private static List<ButtonImageDictionaryItem> buttonImageDictionaryItems;

    public static void init() {
        if (CrossInterstitialAd.isDownloadFinish) {
            buttonImageDictionaryItems = CrossInterstitialAd.crossAdsDBHelper.findAllButtonImageForADS(null);
            size = buttonImageDictionaryItems.size();
        }
    }

    public static int getSize() {
        return size;
    }

    /**
     * Valid only after a successful init, with slideNumber from 0 to getSize()-1.
     */
    public static long getAdsID(int slideNumber) {
        return buttonImageDictionaryItems.get(slideNumber).getAdID();
    }

    public static byte[] getAdsButtonImage(int slideNumber) {return buttonImageDictionaryItems.get(slideNumber).getButtonImage();}

}
