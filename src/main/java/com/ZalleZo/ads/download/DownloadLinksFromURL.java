/*
 * Downloads a plain-text ad list and reconciles it with the stored ads. The first line is a
 * version number, and after it each ad is three lines: target link, small-image URL, large-image
 * URL. Slots are matched to stored ads by position. Unchanged ads are kept, new or changed ones
 * start the small-then-large image download chain, and stored ads past the list's end are deleted.
 * On any failure it tries the backup link once, or sets the finished flag when none is left.
 */
package com.ZalleZo.ads.download;

import android.os.AsyncTask;
import android.util.Log;

import com.ZalleZo.ads.data.Ad;
import com.ZalleZo.ads.database.CrossAdsDBHelper;
import com.ZalleZo.ads.initialisation.CrossInterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class DownloadLinksFromURL extends AsyncTask<Void, String, Void> {

    private final String links;
    private final String linkBackUp;

    /**
     * A null backUpLink means no further retry; the retry task gets a null backup, so at most one
     * backup attempt follows.
     */
    public DownloadLinksFromURL(String link, String backUpLink) {
        links = link;
        linkBackUp = backUpLink;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        BufferedInputStream stream = null;
        try {
            if (!links.equals("")) {
                URL url = new URL(links);

                URLConnection connection = url.openConnection();
                connection.connect();

                stream = new BufferedInputStream(connection.getInputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(stream));

                // Slot nextAdID is compared with ads.get(nextAdID-1), e.g. slot 1 with index 0, by
                // position and not by stored id.
                List<Ad> ads = CrossInterstitialAd.crossAdsDBHelper.findAllADS(null);
                // nextAd keeps the loop running until a slot cannot be read completely.
                // fullDownload and firstTime together record whether the latest parsed slot was an
                // unchanged ad needing no download.
                boolean nextAd = true;
                boolean fullDownload = false;
                boolean firstTime = true;
                boolean newVersionOfLinks = false;
                String temp;
                long nextAdID = 1;

                int currentVersionOfLinks = CrossInterstitialAd.crossAdsDBHelper.findPreferenceInt(CrossAdsDBHelper.PREFERENCE_LINKS_VERSIONS);
                // A missing or non-numeric first line makes parseInt throw, which leads to the
                // backup link. The stored version starts at 0 from the seeded preference row.
                int serverVersionOfLinks = Integer.parseInt(br.readLine());
                // Only a strictly higher server version counts as new, e.g. stored 3 and server 4.
                // It is saved before parsing and forces every slot to download again even when its
                // link is unchanged.
                if (serverVersionOfLinks > currentVersionOfLinks) {
                    currentVersionOfLinks = serverVersionOfLinks;
                    newVersionOfLinks = true;
                    CrossInterstitialAd.crossAdsDBHelper.updatePreference(CrossAdsDBHelper.PREFERENCE_LINKS_VERSIONS, currentVersionOfLinks);
                }
                do {
                    Ad adTemp = new Ad();
                    Ad currentAd = null;
                    if (ads.size() > (int) (nextAdID - 1)) {
                        currentAd = ads.get((int) (nextAdID - 1));
                    }
                    if (currentAd != null) {
                        adTemp.setID(currentAd.getID());

                        //Read ad link
                        temp = br.readLine();
                        if ((temp != null) && (temp.length() != 0)) {
                            // For an unchanged link under the same version, the two URL lines are
                            // skipped and the stored ad is kept. It is downloaded again only when
                            // it has neither image, queued with execute on the serial executor.
                            if (temp.equals(currentAd.getLink()) && !newVersionOfLinks) {
                                br.readLine();
                                br.readLine();
                                adTemp = currentAd;
                                if (adTemp.getImage() == null && adTemp.getSmallImage() == null) {
                                    new DownloadButtonFromURL().execute(adTemp);
                                } else {
                                    fullDownload = true;
                                    firstTime = true;
                                }
                                nextAdID += 1;
                            } else {
                                // A changed slot gets nextAdID as its ID and is not inserted; the
                                // chain's final updateAd or deleteAd acts on the row with that id.
                                adTemp.setLink(temp);
                                temp = br.readLine();
                                if ((temp != null) && (temp.length() != 0)) {
                                    temp = temp.replace("dl=0", "dl=1");
                                    adTemp.setSmallImageLink(temp);
                                    //image link
                                    temp = br.readLine();
                                    if ((temp != null) && (temp.length() != 0)) {
                                        temp = temp.replace("dl=0", "dl=1");
                                        adTemp.setImageLink(temp);
                                        adTemp.setID(nextAdID);
                                        new DownloadButtonFromURL().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adTemp);
                                        nextAdID += 1;
                                    } else {
                                        // An incomplete triple ends the list; this slot is not
                                        // counted, so nextAdID keeps its value.
                                        nextAd = false;
                                    }
                                } else {
                                    nextAd = false;
                                }
                            }
                        } else {
                            nextAd = false;
                        }
                    } else {
                        // For a slot beyond the stored ads, a full triple is inserted as a new row
                        // before its download starts, so the later update or delete finds it.
                        temp = br.readLine();
                        if ((temp != null) && (temp.length() != 0)) {
                            adTemp.setLink(temp);
                            //Read and set new ad link to icon link
                            temp = br.readLine();
                            if ((temp != null) && (temp.length() != 0)) {
                                temp = temp.replace("dl=0", "dl=1");
                                adTemp.setSmallImageLink(temp);
                                //Read and set new ad link to image link
                                temp = br.readLine();
                                if ((temp != null) && (temp.length() != 0)) {
                                    temp = temp.replace("dl=0", "dl=1");
                                    adTemp.setImageLink(temp);
                                    adTemp.setID(nextAdID);
                                    CrossInterstitialAd.crossAdsDBHelper.insertAd(adTemp);
                                    new DownloadButtonFromURL().execute(adTemp);
                                    nextAdID += 1;
                                } else {
                                    nextAd = false;
                                }
                            } else {
                                nextAd = false;
                            }
                        } else {
                            nextAd = false;
                        }
                    }

                    if (!nextAd) {
                        //Delete ads that do not exist anymore
                        if (ads.size() > nextAdID - 1) {
                            // When no slot was parsed although ads are stored, the backup is tried
                            // and the stored ads stay in place; without a backup the finished flag
                            // is set.
                            if (nextAdID - 1 == 0) {
                                if (linkBackUp != null) {
                                    new DownloadLinksFromURL(linkBackUp, null).execute();
                                } else {
                                    CrossInterstitialAd.isDownloadFinish = true;
                                }
                            } else {
                                for (int i = (int) nextAdID - 1; i < ads.size(); i++) {
                                    CrossInterstitialAd.crossAdsDBHelper.deleteAd(ads.get(i));
                                    if (fullDownload) {
                                        CrossInterstitialAd.isDownloadFinish = true;
                                    }
                                }
                            }
                        }

                        //Set full download for cases when all ads are already download and last one is only not changed
                        if (fullDownload) {
                            CrossInterstitialAd.isDownloadFinish = true;
                        }
                        // The ID of the last parsed slot; the image downloads compare against it
                        // to set the finished flag.
                        CrossInterstitialAd.lastAdID = nextAdID-1;
                    } else {
                        // The slot after an unchanged slot clears fullDownload, so the flag stays
                        // true at the end only when the last parsed slot needed no download; e.g.
                        // unchanged, new, end leaves it false.
                        if (firstTime) {
                            firstTime = false;
                        } else {
                            fullDownload = false;
                        }
                    }
                } while (nextAd);
                stream.close();
            } else {
                // An empty primary link skips the network and goes straight to the backup, or to
                // the finished flag when none is left.
                Log.e("CrossAds-Down. link", "Link in " + links + " is invalid, trying with backup link");
                if (linkBackUp != null) {
                    new DownloadLinksFromURL(linkBackUp, null).execute();
                } else {
                    CrossInterstitialAd.isDownloadFinish = true;
                }
            }
        } catch (final Exception e) {
            // Any exception, such as a bad URL or version line, ends parsing here; downloads
            // already started keep running while the backup task is queued.
            Log.e("CrossAds-Down. link", e.getMessage());
            if (linkBackUp != null) {
                new DownloadLinksFromURL(linkBackUp, null).execute();
            } else {
                CrossInterstitialAd.isDownloadFinish = true;
            }
        } finally {
            // A failed parse closes the list stream too, before the backup task opens its own.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    @Override
    protected void onPostExecute(Void params){
    }
}
