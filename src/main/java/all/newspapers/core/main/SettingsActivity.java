package all.newspapers.core.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import app.util.AppHelper;
import news.reader.app.R;

/*
The settings that AppHelper reads; a change is handed to BrowserActivity.onResume as SETTINGS_ACTION
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // The listener is registered here and removed in onDestroy, so it lives only as long as
        // this screen.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The restart of a theme change also takes up every other change, so it is not replaced.
        if ("SETTINGS_ACTION".equals(key) || AppHelper.getSettingsAction(this).equals("THEME_CHANGE")) {
            return;
        }
        // A theme key gives THEME_CHANGE and any other key gives SETTINGS_CHANGE. Saving
        // SETTINGS_ACTION calls this listener again, and the key check above ends that call.
        AppHelper.saveSettingsAction(this, "APP_THEME".equals(key) ? "THEME_CHANGE" : "SETTINGS_CHANGE");
    }
}
