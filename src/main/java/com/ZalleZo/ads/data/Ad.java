/*
 * Holds one cross-promoted ad: its id, target link, the URLs of its large and small images and the
 * decoded bitmaps. The byte-array setters decode stored blobs into bitmaps, and the ForDB getters
 * re-encode the bitmaps as PNG, so the database helper can store them and read them back.
 */
package com.ZalleZo.ads.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class Ad {

    private long ID;
    private String link, imageLink, smallImageLink;
    private Bitmap image, smallImage;

    public void setID(long ID){
        this.ID=ID;
    }

    public void setLink(String link){
        this.link=link;
    }

    public void setImage(Bitmap image){
        this.image=image;
    }

    /**
     * A null array leaves the current bitmap untouched rather than clearing it. Bytes that
     * BitmapFactory cannot decode set the bitmap to null.
     */
    public void setImage(byte[] image){
        if (image!=null) {
            this.image = BitmapFactory.decodeByteArray(image, 0, image.length);
        }
    }

    public void setSmallImage(Bitmap smallImage) { this.smallImage=smallImage; }

    public void setSmallImage(byte[] smallImage) {
        if  (smallImage!=null){
            this.smallImage=BitmapFactory.decodeByteArray(smallImage,0,smallImage.length);
        }
    }

    public void setImageLink(String imageLink){
        this.imageLink=imageLink;
    }

    public void setSmallImageLink(String smallImageLink){
        this.smallImageLink=smallImageLink;
    }

    public long getID() { return ID; }

    public String getLink() { return link; }

    public Bitmap getImage() { return image; }

    /**
     * Returns null when no bitmap is set. PNG is lossless, so the quality value 100 does not
     * change the output.
     */
    public byte[] getImageForDB() {
        byte[] temp=null;
        if (image!=null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            temp=stream.toByteArray();
        }
        return temp;
    }

    public Bitmap getSmallImage() { return smallImage; }

    public byte[] getSmallImageForDB() {
        byte[] temp=null;
        if (smallImage!=null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            smallImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            temp=stream.toByteArray();
        }
        return temp;
    }

    public String getImageLink(){
        return imageLink;
    }

    public String getSmallImageLink(){
        return smallImageLink;
    }

}
