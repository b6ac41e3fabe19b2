package news.reader.app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*
Stand-in for an analytics service: it only counts the app's starts in the preferences
 */
public class Tracker {

    public static void start(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The first start stores 1. apply writes the preference file in the background.
        prefs.edit().putInt("START_COUNT", prefs.getInt("START_COUNT", 0) + 1).apply();
    }
}
