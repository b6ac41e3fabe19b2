/*
 * Checks AppHelper against config text served by AppTestBase's loopback server. Saved values
 * override string resources, and ad keywords and click counts come from the saved config. An app
 * link falls through to a second store when nothing handles the first. The url and stream helpers
 * give fixed results for sample input.
 */
package all.newspapers.core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.ads.AdRequest;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;

import app.util.AppHelper;
import news.reader.app.R;

public class AppHelperTest extends AppTestBase {

    /**
     * INTERSTITIAL_ID is left out so the test can see the resource default survive; the -1 click
     * count is expected to read back as 11.
     */
    private static final String CONFIG = "PACKAGE=news.reader.app\nBANNER_ID=b1\nINTERSTITIAL_ID_FAN=f2\n"
            + "AD_TYPE=banner\nAD_KEYWORDS=news,sport\nLINK_CLICK_COUNT_INTERSTITIAL=-1\n";

    @Test
    public void savedConfigOverridesResourceDefaults() {
        files.put("/config.txt", CONFIG);
        // The asserts rely on start() having fetched and saved the served config.
        start();
        assertEquals("b1", AppHelper.getBannerId(app));
        assertEquals("f2", AppHelper.getInterstitialIdFan(app));
        assertEquals(app.getString(R.string.interstitial), AppHelper.getInterstitialId(app));
    }

    @Test
    public void adRulesReadTheSavedConfig() {
        files.put("/config.txt", CONFIG);
        start();
        AdRequest.Builder builder = new AdRequest.Builder();
        AppHelper.addAdKeywords(app, builder);
        assertEquals(new HashSet<>(Arrays.asList("news", "sport")), builder.build().getKeywords());
        assertEquals(11, AppHelper.getLinkClickCountInterstitial(app));
        assertTrue(AppHelper.isBannerAdType(app));
        // A user's own ad type setting wins over the config's AD_TYPE.
        AppHelper.saveString(app, "USER_ADS_TYPE", "interstitial");
        assertFalse(AppHelper.isBannerAdType(app));

        // With a blank keyword and an empty count, the keywords end up empty and the count stays
        // 11.
        files.put("/config.txt", "PACKAGE=news.reader.app\nAD_KEYWORDS= \nLINK_CLICK_COUNT_INTERSTITIAL=\n");
        new StartupTask(app).execute("");
        builder = new AdRequest.Builder();
        AppHelper.addAdKeywords(app, builder);
        assertTrue(builder.build().getKeywords().isEmpty());
        assertEquals(11, AppHelper.getLinkClickCountInterstitial(app));
    }

    @Test
    public void appLinkFallsBackToSecondStoreWhenNoAppTakesTheFirst() {
        BrowserActivity activity = start();
        // checkActivities makes starting an intent that no activity resolves fail, so the first
        // store scheme is refused and only the second can be started.
        shadowOf(app).checkActivities(true);
        Intent amazon = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=news.reader.app"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.amazon.venezia";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(amazon, store);

        AppHelper.openAppLink("market://details?id=", "amzn://apps/android?p=", activity);
        assertEquals(amazon.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void urlAndStreamRules() {
        assertEquals("https://x.y/z", AppHelper.normalizeUrl("https://x.y/z"));
        assertFalse(AppHelper.isValidUrl("http://end."));
        assertEquals("", AppHelper.getHost("not a url"));
        // Carriage returns are dropped, and every line, the last included, ends with a newline.
        assertEquals("a\nb\n", AppHelper.readStream(new ByteArrayInputStream("a\r\nb".getBytes())));
    }
}
