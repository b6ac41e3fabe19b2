/*
 * Robolectric tests of SyncTask, which fetches a newspaper list and a config file from a test
 * server and applies them. Each list line reads action,name,url; an insert or delete that changes
 * the database is reported in a toast, and a second run over the same file reports no changes.
 * Config blocks are split by "-!-", and only the block for this package is stored. A sync runs at
 * start only once the saved LAST_SYNC time is older than Scheduler.SYNC_PERIOD.
 */
package all.newspapers.core.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import news.reader.app.R;
import news.reader.app.model.db.NewspaperDao;
import news.reader.app.util.Scheduler;

public class SyncTest extends AppTestBase {

    /**
     * The sync is run by hand on the current activity, and the result is read from the latest
     * toast.
     */
    private String sync() {
        new SyncTask(controller.get()).execute("TEST");
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstStartFillsNewspapersAndOpensFirstSite() {
        start();
        assertEquals(asList("Alpha", "Beta"), names(1));
        assertEquals(ALPHA, loadedUrl());
        assertEquals("Alpha-added\nBeta-added\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterSyncChangesOnlyTheLinesThatChanged() {
        start();
        // The leading byte-order mark must be skipped. Inserting Alpha and deleting Omega change
        // nothing, so they go unreported, and the malformed last line is ignored.
        files.put("/newspapers.txt", "\uFEFFinsert,Alpha,https://alpha.example.org\ndelete,Beta,https://beta.example.org\n"
                + "insert,Gamma,https://gamma.example.org\ndelete,Omega,https://omega.example.org\nnot a line\n");
        assertEquals("Beta-deleted\nGamma-added\n", sync());
        assertEquals(asList("Alpha", "Gamma"), names(1));

        // The same file run again changes nothing, so the no-changes text is shown.
        assertEquals(app.getString(R.string.no_changes_sync), sync());
        assertEquals(2, new NewspaperDao(app).getAllNewspapers().size());
    }

    @Test
    public void serverThatDoesNotAnswerLeavesListAsItWas() {
        start();
        // With the server stopped, the sync fails: no new toast replaces the report, and the list
        // and activity are left alone.
        server.stop(0);
        String report = ShadowToast.getTextOfLatestToast();
        assertEquals(report, sync());
        assertEquals(asList("Alpha", "Beta"), names(1));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void configOfThisPackageLandsInNewspapersPref() {
        files.put("/config.txt", "PACKAGE=other.app\nBANNER_ID=other\nAD_TYPE=none\n-!-\nPACKAGE=news.reader.app\nBANNER_ID=b1\nAD_KEYWORDS=news,sport\n");
        start();
        SharedPreferences config = app.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        assertEquals("b1", config.getString("BANNER_ID", null));
        assertEquals("news,sport", config.getString("AD_KEYWORDS", null));
        // AD_TYPE belongs only to the other package's block, so it is not stored.
        assertFalse(config.contains("AD_TYPE"));
    }

    @Test
    public void schedulerSyncsAgainOnlyAfterThePeriod() {
        start();
        files.put("/newspapers.txt", "insert,Gamma,https://gamma.example.org\n");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long now = System.currentTimeMillis();

        // LAST_SYNC sits one minute inside the period, so this start does not sync and Gamma is
        // not added.
        prefs.edit().putLong(SyncTask.LAST_SYNC, now - Scheduler.SYNC_PERIOD + 60000).commit();
        start();
        assertEquals(asList("Alpha", "Beta"), names(1));

        // One minute past the period, the start syncs and Gamma is added.
        prefs.edit().putLong(SyncTask.LAST_SYNC, now - Scheduler.SYNC_PERIOD - 60000).commit();
        start();
        assertEquals(asList("Alpha", "Beta", "Gamma"), names(1));
    }
}
