/*
 * Launches the app the way the launcher would, from the manifest's launch intent. It then drives
 * the main looper until the first sync has been recorded or 20 seconds pass. Finally it prints the
 * drawer's groups and sites, the search field, the WebView's last url and every toast shown. It
 * asserts nothing; its output is meant to be read.
 */
package all.newspapers.core.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import news.reader.app.R;
import news.reader.app.model.Category;
import news.reader.app.model.Newspaper;

/*
Starts the app as Android does (the manifest's launcher intent) against the stand-in server of
stubs/ and prints the screen once the first sync has come back. Left out of the default test run:
    mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is looked up by name from the launch intent, so the run follows
        // whichever activity the manifest marks as launcher.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        long end = System.currentTimeMillis() + 20000;
        // LAST_SYNC is set in SyncTask.onPostExecute, which runs on the main looper, so the loop
        // must idle the looper for it ever to become non-zero.
        while (PreferenceManager.getDefaultSharedPreferences(app).getLong(SyncTask.LAST_SYNC, 0) == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One more idle lets messages posted after the sync result run before the screen is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Drawer:");
        ExpandableListAdapter drawer = ((ExpandableListView) activity.findViewById(R.id.left_drawer)).getExpandableListAdapter();
        for (int group = 0; group < drawer.getGroupCount(); group++) {
            System.out.println("  " + ((Category) drawer.getGroup(group)).getTitle().getTitle());
            for (int child = 0; child < drawer.getChildrenCount(group); child++) {
                Newspaper site = (Newspaper) drawer.getChild(group, child);
                System.out.println("    " + site.getName() + "  " + site.getUrl());
            }
        }
        System.out.println("Search field: " + ((EditText) activity.findViewById(R.id.search_field)).getText());
        System.out.println("WebView: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The toast's text is read from the shadow's private text field.
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
    }
}
