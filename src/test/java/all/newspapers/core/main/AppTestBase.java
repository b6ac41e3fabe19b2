/*
 * Gives each test a fresh HTTP server on a loopback port that answers each path with the body a
 * test put in files (two newspapers by default) and points the app's SYNC_URL and CONFIG_URL
 * preferences at it. Helpers start BrowserActivity through Robolectric, idle the main looper, read
 * views of the current activity, list a drawer group's names, click a site row and fill the site
 * dialog. Tests change files before calling start() so the app reads their content on its first
 * sync.
 */
package all.newspapers.core.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AppHelper;
import news.reader.app.R;
import news.reader.app.model.Newspaper;

/*
The app's server on loopback, serving what a test puts in files, and the app's screen as Android starts it
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String ALPHA = "https://alpha.example.org";
    static final String BETA = "https://beta.example.org";

    /**
     * Maps a path to its body; a test may change it between requests, since the handler looks it
     * up on every request.
     */
    final Map<String, String> files = new HashMap<>();
    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    ActivityController<BrowserActivity> controller;

    @Before
    public void startServer() throws Exception {
        files.put("/newspapers.txt", "insert,Alpha,https://alpha.example.org\ninsert,Beta,https://beta.example.org\n");
        files.put("/config.txt", "");
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // An absent path answers 404, and an empty body uses length -1, which in HttpServer
            // means no response body is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        // These preferences override the url resources in SyncTask.download.
        AppHelper.saveString(app, "SYNC_URL", base + "/newspapers.txt");
        AppHelper.saveString(app, "CONFIG_URL", base + "/config.txt");
        // the tasks' background work runs at once, their results on the next idle of the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    BrowserActivity start() {
        // setup() runs create, start, resume and visible, so the activity is on screen when it
        // returns.
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T view(int id) {
        // Reads from the controller's current activity, which changes after controller.recreate().
        return controller.get().findViewById(id);
    }

    String loadedUrl() {
        return shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl();
    }

    List<String> names(int group) {
        ExpandableListAdapter adapter = ((ExpandableListView) view(R.id.left_drawer)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int child = 0; child < adapter.getChildrenCount(group); child++) {
            names.add(((Newspaper) adapter.getChild(group, child)).getName());
        }
        return names;
    }

    // a click on a site in the drawer; returns its row
    int clickSite(int group, int child) {
        ExpandableListView drawer = view(R.id.left_drawer);
        drawer.expandGroup(group);
        // The group is expanded first because a child of a collapsed group has no flat position;
        // the flat position is what performItemClick takes and what the checked row reports.
        int position = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        drawer.performItemClick(null, position, 0);
        idle();
        return position;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // fills the open site dialog and presses its positive button
    static void fillSiteDialog(String name, String url) {
        AlertDialog dialog = dialog();
        // A null argument leaves that field as the dialog filled it.
        if (name != null) ((EditText) dialog.findViewById(R.id.name)).setText(name);
        if (url != null) ((EditText) dialog.findViewById(R.id.url)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
