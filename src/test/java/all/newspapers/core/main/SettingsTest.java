/*
 * Robolectric tests that follow a settings change from the SettingsActivity preference screen into
 * the main browser activity. Each change records a settings action through AppHelper, and the
 * browser reads that action when it resumes. A theme change schedules a restart and kills the
 * process, while other changes are applied in place. The last two tests check the drawer's start
 * state and the loading bar around a page load.
 */
package all.newspapers.core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import app.util.AppHelper;
import news.reader.app.R;

public class SettingsTest extends AppTestBase {

    /**
     * Setting the value straight on the ListPreference stands in for the user picking an entry, so
     * the activity's change handling runs as if from the UI.
     */
    private void choose(SettingsActivity settings, String key, String value) {
        ((ListPreference) settings.findPreference(key)).setValue(value);
    }

    @Test
    public void menuOpensSettingsWhoseChangesAreHandedOnAsSettingsAction() {
        start().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        choose(settings, "FONT_SIZE", "1");
        // A plain setting such as font size is recorded as SETTINGS_CHANGE.
        assertEquals("SETTINGS_CHANGE", AppHelper.getSettingsAction(app));
        choose(settings, "APP_THEME", "RedTheme");
        choose(settings, "SEARCH_ENGINE", "Bing");
        // The search engine is changed after the theme, yet the action stays THEME_CHANGE, so a
        // later plain change must not overwrite a pending theme change.
        assertEquals("THEME_CHANGE", AppHelper.getSettingsAction(app));
    }

    @Test
    public void themeChangeRestartsTheAppInThatTheme() {
        start();
        AppHelper.saveString(app, "APP_THEME", "RedTheme");
        AppHelper.saveSettingsAction(app, "THEME_CHANGE");
        // Pausing and resuming makes the activity read the saved action, as it would on return
        // from the settings screen.
        controller.pause().resume();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The restart is an alarm whose PendingIntent targets BrowserActivity, and the process
        // kill that follows is checked next.
        Intent restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(BrowserActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The action is cleared, so the next resume does not restart again.
        assertEquals("", AppHelper.getSettingsAction(app));

        TypedValue primary = new TypedValue();
        start().getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // A fresh start must resolve colorPrimary to the RedTheme value.
        assertEquals(0xFFD32F2F, primary.data);
    }

    @Test
    public void pageSettingsAndSearchEngineTakeEffectOnReturn() {
        start();
        AppHelper.saveString(app, "FONT_SIZE", "2");
        AppHelper.saveString(app, "SEARCH_ENGINE", "Bing");
        AppHelper.saveSettingsAction(app, "SETTINGS_CHANGE");
        controller.pause().resume();
        idle();

        // A FONT_SIZE of "2" is expected to give a text zoom of 140.
        assertEquals(140, ((WebView) view(R.id.webview)).getSettings().getTextZoom());
        // A plain settings change keeps the current page, the first site ALPHA.
        assertEquals(ALPHA, loadedUrl());
        EditText search = view(R.id.search_field);
        search.setText("election");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://www.bing.com/news/search?q=election", loadedUrl());
    }

    @Test
    public void drawerStateOffKeepsDrawerShutAtStart() {
        start();
        // With nothing saved, the drawer opens at start; a second start() gives a new activity
        // that reads the flag again.
        assertTrue(((DrawerLayout) start().findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        AppHelper.saveBoolean(app, "DRAWER_STATE", false);
        assertFalse(((DrawerLayout) start().findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void loadingBarShowsWhileAPageLoads() {
        start();
        WebView webView = view(R.id.webview);
        ProgressBar loading = view(R.id.loading);
        // Progress is set to 50 first so that the reset to 0 on a new load can be seen.
        loading.setProgress(50);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, BETA);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(0, loading.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, loading.getVisibility());
    }
}
