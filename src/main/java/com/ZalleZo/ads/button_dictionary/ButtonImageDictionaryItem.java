/*
 * Pairs one ad's id with its undecoded small-image bytes; the getters are package-private, so only
 * classes in this package can read them.
 */
package com.ZalleZo.ads.button_dictionary;

public class ButtonImageDictionaryItem {

    private long adID;
    private byte[] buttonImage;

    public void setAdID(long adID) { this.adID = adID; }

    public void setButtonImage(byte[] buttonImage) {this.buttonImage=buttonImage;}

    long getAdID() { return this.adID; }

    byte[] getButtonImage() {return this.buttonImage;}

}
