/*
 * Runs the real download path against a local HTTP server whose answers come from the files map,
 * which is refilled for each test. A list is a version line followed by three lines per ad: its
 * link, then its small and large image URLs; ad() serves both images and returns those lines.
 * start() calls init and waits until the ads are reported ready. Each test then waits further for
 * the database to hold the state it checks, since readiness can come before every image is stored.
 */
package com.ZalleZo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.ZalleZo.ads.button_dictionary.ButtonImageDictionary;
import com.ZalleZo.ads.data.Ad;
import com.ZalleZo.ads.initialisation.CrossInterstitialAd;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Jobs 1 and 2: the game's init, the download into SQLite, readiness and the button dictionary. */
@RunWith(RobolectricTestRunner.class)
public class AdsDownloadTest {

    /** What the stand-in ad server answers, by path; any other path gets 404. */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private UnityPlayerNativeActivity activity;

    @Before
    public void setUp() throws Exception {
        files.clear();
        // Port 0 lets the system pick a free port, which base then records; a backlog of 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is looked up, so the ?dl= query on image URLs does not change which
            // file is served.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The quality argument is ignored for lossless PNG, and the tests expect decoded pixels to
     * equal color exactly.
     */
    static byte[] png(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves an ad's two images and returns its three lines of the list. */
    private String ad(String name, int color) {
        files.put("/" + name + "_small.png", png(color, 8));
        // Small images are 8 pixels and large ones 16, so their widths show which image was stored
        // where.
        files.put("/" + name + "_large.png", png(color, 16));
        return "market://details?id=" + name + "\n" + base + "/" + name + "_small.png?dl=0\n"
                + base + "/" + name + "_large.png?dl=0\n";
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds. Each pass idles the main looper so results posted back from
        // download threads are applied, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void start(String links, String backUpLinks) throws InterruptedException {
        // Cleared before each init so that a second start in the same test does not begin from the
        // earlier download's finished flag.
        CrossInterstitialAd.isDownloadFinish = false;
        CrossInterstitialAd.init(activity, links, backUpLinks);
        waitFor(CrossInterstitialAd::isAdReady);
    }

    private static List<Ad> stored() {
        // Reads every stored ad; the tests expect them in list order.
        return CrossInterstitialAd.crossAdsDBHelper.findAllADS(null);
    }

    @Test
    public void initStoresTheListedAdsAndTheDictionaryGivesTheirButtons() throws Exception {
        files.put("/links", ("1\n" + ad("one", Color.RED) + ad("two", Color.BLUE)).getBytes());
        start(base + "/links", null);
        // Waits for both ads and the first large image, because readiness alone does not promise
        // them.
        waitFor(() -> stored().size() == 2 && stored().get(0).getImage() != null);

        List<Ad> ads = stored();
        assertEquals("market://details?id=two", ads.get(1).getLink());
        // The served URL ends in dl=0 but the stored one ends in dl=1, so the download rewrites
        // that parameter.
        assertEquals(base + "/two_small.png?dl=1", ads.get(1).getSmallImageLink());
        assertEquals(Color.BLUE, ads.get(1).getImage().getPixel(0, 0));
        assertEquals(16, ads.get(1).getImage().getWidth());

        ButtonImageDictionary.init();
        assertEquals(2, ButtonImageDictionary.getSize());
        // Dictionary index 0 is the first stored ad, and index 1 holds the blue ad's 8-pixel small
        // image as PNG bytes.
        assertEquals(ads.get(0).getID(), ButtonImageDictionary.getAdsID(0));
        byte[] button = ButtonImageDictionary.getAdsButtonImage(1);
        Bitmap small = BitmapFactory.decodeByteArray(button, 0, button.length);
        assertEquals(8, small.getWidth());
        assertEquals(Color.BLUE, small.getPixel(0, 0));
    }

    @Test
    public void aFailingOrEmptyPrimaryUrlFallsBackToTheBackup() throws Exception {
        files.put("/backup", ("1\n" + ad("one", Color.RED)).getBytes());
        // The primary path is not in files, so it answers 404 and the backup list is used.
        start(base + "/missing", base + "/backup");
        assertEquals("market://details?id=one", stored().get(0).getLink());

        files.put("/backup2", ("2\n" + ad("two", Color.BLUE)).getBytes());
        // An empty primary also falls back. This backup carries version 2, so the stored ads are
        // replaced by its list.
        start("", base + "/backup2");
        waitFor(() -> stored().get(0).getLink().equals("market://details?id=two"));
    }

    @Test
    public void aHigherVersionDownloadsAgainAndUnlistedAdsAreDeleted() throws Exception {
        files.put("/links", ("1\n" + ad("one", Color.RED) + ad("two", Color.BLUE)).getBytes());
        start(base + "/links", null);
        waitFor(() -> stored().size() == 2 && stored().get(0).getImage() != null);

        // The same link, with new images under a higher version; the second ad is no longer listed.
        files.put("/links", ("2\n" + ad("one", Color.GREEN)).getBytes());
        // With the same URL and a higher version, the old ads are replaced: ad two is deleted and
        // both images of ad one are downloaded again in green.
        start(base + "/links", null);
        List<Ad> ads = stored();
        assertEquals(1, ads.size());
        assertEquals(Color.GREEN, ads.get(0).getImage().getPixel(0, 0));
        assertEquals(Color.GREEN, ads.get(0).getSmallImage().getPixel(0, 0));
    }

    @Test
    public void anAdWhoseImageFailsOrDoesNotDecodeIsDeleted() throws Exception {
        String list = "1\n" + ad("noSmall", Color.RED) + ad("badSmall", Color.RED)
                + ad("noLarge", Color.RED) + ad("badLarge", Color.RED) + ad("good", Color.BLUE);
        // Each broken ad is missing one of its two images or has it corrupted. All four must be
        // deleted while the good one stays and readiness is still reached.
        files.remove("/noSmall_small.png");
        files.put("/badSmall_small.png", "not an image".getBytes());
        files.remove("/noLarge_large.png");
        files.put("/badLarge_large.png", "not an image".getBytes());
        files.put("/links", list.getBytes());
        start(base + "/links", null);

        waitFor(() -> stored().size() == 1);
        assertEquals("market://details?id=good", stored().get(0).getLink());
        assertFalse(stored().get(0).getImage() == null);
        assertTrue(CrossInterstitialAd.isAdReady());
    }

    @Test
    public void theAdsAreReadyEvenWhenTheLastListedAdIsDropped() throws Exception {
        // The failing ad is last in the list both times: first with its small image missing, then
        // under version 2 with an undecodable large image. start() still returns because readiness
        // is reached.
        files.put("/links", ("1\n" + ad("good", Color.BLUE) + ad("noSmall", Color.RED)).getBytes());
        files.remove("/noSmall_small.png");
        start(base + "/links", null);
        waitFor(() -> stored().size() == 1);

        files.put("/links", ("2\n" + ad("good", Color.BLUE) + ad("badLarge", Color.RED)).getBytes());
        files.put("/badLarge_large.png", "not an image".getBytes());
        start(base + "/links", null);
        waitFor(() -> stored().size() == 1 && stored().get(0).getImage() != null);
        assertEquals("market://details?id=good", stored().get(0).getLink());
    }
}
