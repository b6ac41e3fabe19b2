package all.newspapers.core.main;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import app.util.AppHelper;
import app.util.DatabaseUtils;
import news.reader.app.R;
import news.reader.app.model.SitesChangeListener;

/*
Brings the stored newspapers in step with the list on the app's server and shows what changed
 */
public class SyncTask extends AsyncTask<String, Void, String> {

    // time of the last successful sync
    public static final String LAST_SYNC = "LAST_SYNC";

    private final Context context;
    private final SitesChangeListener listener;

    /**
     * One argument serves as the context for the toast and as the listener told of the update.
     */
    public <T extends Context & SitesChangeListener> SyncTask(T activity) {
        context = activity;
        listener = activity;
    }

    @Override
    protected String doInBackground(String... reason) {
        String newspapers = download(context, "SYNC_URL", R.string.sync_url);
        // With no download there is no report, so onPostExecute changes nothing.
        return newspapers == null ? null : DatabaseUtils.buildSyncReport(newspapers, context);
    }

    @Override
    protected void onPostExecute(String syncReport) {
        // a server that does not answer leaves the list as it was
        if (syncReport == null) {
            return;
        }
        // LAST_SYNC is written only after a sync that produced a report. Scheduler measures its
        // day from this time.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAST_SYNC, System.currentTimeMillis()).apply();
        listener.onSitesUpdated();
        Toast.makeText(context, syncReport, Toast.LENGTH_LONG).show();
    }

    // Reads a file of the app's server: the preference urlKey, when set, overrides the url resource.
    // Returns null when the server does not answer.
    static String download(Context context, String urlKey, int defaultUrl) {
        try {
            URLConnection connection = new URL(AppHelper.getPreference(context, urlKey, context.getString(defaultUrl))).openConnection();
            // Allows 10 s to connect and 10 s for each read. A timeout is an IOException and gives
            // null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            return AppHelper.readStream(connection.getInputStream());
        } catch (IOException e) {
            Log.e("ERROR", "Error while reading " + urlKey + ": " + e);
            return null;
        }
    }
}
