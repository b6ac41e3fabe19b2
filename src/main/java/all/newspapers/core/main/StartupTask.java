/*
 * Fetches the config text in the background through SyncTask.download and hands it to
 * AppHelper.saveNewspaperConfig; when the download fails, nothing is saved.
 */
package all.newspapers.core.main;

import android.content.Context;
import android.os.AsyncTask;

import app.util.AppHelper;
import news.reader.app.R;

/*
Reads the app's config from the server and saves it in NewspapersPref
 */
public class StartupTask extends AsyncTask<String, Void, Void> {

    private final Context context;

    public StartupTask(Context context) {
        // The application context keeps the task from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... unused) {
        String config = SyncTask.download(context, "CONFIG_URL", R.string.config_url);
        if (config != null) {
            AppHelper.saveNewspaperConfig(config, context);
        }
        return null;
    }
}
