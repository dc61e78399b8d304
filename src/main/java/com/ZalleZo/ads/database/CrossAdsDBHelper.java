/*
 * Keeps cross-promotion state in a local SQLite database with two tables. A one-row preference
 * table holds the shown-ads count and the ad-list version. An ad table keyed by id holds the link,
 * both image URLs and both images as PNG blobs. The constructor opens the writable database once
 * and seeds the preference row, and later reads and updates act on that row. Ads are written from
 * Ad objects and read back either as full Ad objects or as id and small-image pairs for the button
 * dictionary.
 */
package com.ZalleZo.ads.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ZalleZo.ads.button_dictionary.ButtonImageDictionaryItem;
import com.ZalleZo.ads.data.Ad;

import java.util.ArrayList;
import java.util.List;

public class CrossAdsDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cross_ads_database";
    private static final String TABLE_PREFERENCE = "preference";
    private static final String TABLE_AD = "ad";

    public static final String PREFERENCE_NUMBER_OF_SHOWN_ADS = "number_of_shown_ads";
    public static final String PREFERENCE_LINKS_VERSIONS = "links_version";

    private final static String TABLE_CREATE_PREFERENCE =
            "CREATE TABLE " + TABLE_PREFERENCE
                    + " (" + PREFERENCE_NUMBER_OF_SHOWN_ADS + " INTEGER, "
                    + PREFERENCE_LINKS_VERSIONS + " INTEGER)";

    private final static String TABLE_CREATE_AD =
            "CREATE TABLE " + TABLE_AD
                    + " (id_ad INTEGER PRIMARY KEY, link_ad TEXT, image_ad BLOB, small_image_ad BLOB, link_image_ad TEXT, link_small_image_ad TEXT)";

    private static final String AD_ID = "id_ad";
    private static final String AD_LINK = "link_ad";
    private static final String AD_IMAGE = "image_ad";
    private static final String AD_SMALL_IMAGE = "small_image_ad";
    private static final String AD_LINK_IMAGE = "link_image_ad";
    private static final String AD_LINK_SMALL_IMAGE = "link_small_image_ad";

    /**
     * Opened once by the constructor and shared by every method; getWritableDatabase runs onCreate
     * or onUpgrade first when needed.
     */
    private final SQLiteDatabase database;

    public CrossAdsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        database = getWritableDatabase();
        // Seeds the row only when the table is empty, since findPreferenceInt returns -1 only
        // then; a stored 0 does not cause a second insert.
        if (findPreferenceInt(PREFERENCE_NUMBER_OF_SHOWN_ADS) == -1) {
            insertPreference(0, 0);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE_PREFERENCE);
        db.execSQL(TABLE_CREATE_AD);
    }

    /**
     * Drops both tables, so stored ads and preferences are lost, then recreates them empty; the
     * constructor then finds no row and seeds a fresh one.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREFERENCE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AD);
        onCreate(db);
    }

    private void insertPreference(int numberOfShownAds, int linksVersion) {
        ContentValues values = new ContentValues();

        values.put(PREFERENCE_NUMBER_OF_SHOWN_ADS, numberOfShownAds);
        values.put(PREFERENCE_LINKS_VERSIONS, linksVersion);

        database.insert(TABLE_PREFERENCE, null, values);
    }

    /**
     * There is no where clause, so the value goes into every preference row, which after seeding
     * is the single one. column should be one of the two public preference names.
     */
    public void updatePreference(String column, int newValue) {
        ContentValues values = new ContentValues();

        values.put(column, newValue);

        database.update(TABLE_PREFERENCE, values, null, null);
    }

    /**
     * Returns the named column of the first preference row, or -1 when the table is empty. The
     * early return inside try still closes the cursor in finally. The column name must exist in
     * the table.
     */
    public int findPreferenceInt(String column) {
        Cursor cursor = null;
        int result;
        try {
            cursor = database.query(TABLE_PREFERENCE, null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return cursor.getInt(cursor.getColumnIndex(column));
                } else {
                    result = -1;
                }
            } else {
                result = -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The caller's ID goes into the primary key, so on success insert returns that same id, e.g. 3
     * for an ad with ID 3. On failure, such as an id already present, it returns -1, and the ad's
     * ID becomes -1.
     */
    public void insertAd(Ad ad) {
        ContentValues values = new ContentValues();

        values.put(AD_ID, ad.getID());
        values.put(AD_LINK, ad.getLink());
        values.put(AD_IMAGE, ad.getImageForDB());
        values.put(AD_SMALL_IMAGE, ad.getSmallImageForDB());
        values.put(AD_LINK_IMAGE, ad.getImageLink());
        values.put(AD_LINK_SMALL_IMAGE, ad.getSmallImageLink());

        long idInDB = database.insert(TABLE_AD, null, values);
        ad.setID(idInDB);
    }

    /**
     * Rewrites every column of the row whose id equals the ad's ID and re-encodes both bitmaps as
     * PNG. The numeric id is appended straight into the where clause.
     */
    public void updateAd(Ad ad) {
        ContentValues values = new ContentValues();

        values.put(AD_ID, ad.getID());
        values.put(AD_LINK, ad.getLink());
        values.put(AD_IMAGE, ad.getImageForDB());
        values.put(AD_SMALL_IMAGE, ad.getSmallImageForDB());
        values.put(AD_LINK_IMAGE, ad.getImageLink());
        values.put(AD_LINK_SMALL_IMAGE, ad.getSmallImageLink());

        String whereClause = AD_ID + "=" + ad.getID();

        database.update(TABLE_AD, values, whereClause, null);
    }

    public void deleteAd(Ad ad) {
        String whereClause = AD_ID + "=" + ad.getID();

        database.delete(TABLE_AD, whereClause, null);
    }

    /**
     * Runs the where clause as given, with null selecting every row, and turns each row into an Ad
     * whose blobs are decoded back to bitmaps. When no rows match, the result is an empty list.
     */
    public List<Ad> findAllADS(String whereClause) {
        Cursor cursor = null;
        List<Ad> result;
        try {
            result = new ArrayList<>();
            cursor = database.query(TABLE_AD, null, whereClause, null, null, null, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Ad ad = new Ad();

                    ad.setID(cursor.getLong(cursor.getColumnIndex(AD_ID)));
                    ad.setLink(cursor.getString(cursor.getColumnIndex(AD_LINK)));
                    ad.setImage(cursor.getBlob(cursor.getColumnIndex(AD_IMAGE)));
                    ad.setSmallImage(cursor.getBlob(cursor.getColumnIndex(AD_SMALL_IMAGE)));
                    ad.setImageLink(cursor.getString(cursor.getColumnIndex(AD_LINK_IMAGE)));
                    ad.setSmallImageLink(cursor.getString(cursor.getColumnIndex(AD_LINK_SMALL_IMAGE)));

                    result.add(ad);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Runs the same query as findAllADS but keeps only the id and the raw small-image blob, with
     * no bitmap decoding.
     */
    public List<ButtonImageDictionaryItem> findAllButtonImageForADS(String whereClause) {
        Cursor cursor = null;
        List<ButtonImageDictionaryItem> result;
        try {
            result = new ArrayList<>();
            cursor = database.query(TABLE_AD, null, whereClause, null, null, null, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ButtonImageDictionaryItem buttonImageDictionaryItem = new ButtonImageDictionaryItem();

                    buttonImageDictionaryItem.setAdID(cursor.getLong(cursor.getColumnIndex(AD_ID)));
                    buttonImageDictionaryItem.setButtonImage(cursor.getBlob(cursor.getColumnIndex(AD_SMALL_IMAGE)));

                    result.add(buttonImageDictionaryItem);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

}
