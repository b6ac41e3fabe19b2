package news.reader.app.util;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import all.newspapers.core.main.SyncTask;
import news.reader.app.model.SitesChangeListener;

/*
Keeps the newspaper list in step with the server after the first start
 */
public class Scheduler {

    /**
     * One day is 86,400,000 ms.
     */
    public static final long SYNC_PERIOD = TimeUnit.DAYS.toMillis(1);

    public static <T extends Activity & SitesChangeListener> void schedule(T activity) {
        // This is 0 when no sync has finished yet. A gap of 24 h and 1 min exceeds SYNC_PERIOD;
        // exactly 24 h does not.
        long lastSync = PreferenceManager.getDefaultSharedPreferences(activity).getLong(SyncTask.LAST_SYNC, 0);

        // Before the first sync there is nothing to keep in step: the activity syncs an empty list itself.
        if (lastSync > 0 && System.currentTimeMillis() - lastSync > SYNC_PERIOD) {
            new SyncTask(activity).execute("SCHEDULED");
        }
    }
}
