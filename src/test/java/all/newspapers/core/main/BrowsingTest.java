/*
 * Drives BrowserActivity through its search field, menu, back key, WebChromeClient callbacks and a
 * recreation, and checks what it loads, starts or shows. Each test runs against the default server
 * files unless it changes them before start(). settle advances the main looper's clock by a
 * second, so delayed changes such as the action bar hiding take effect before they are asserted.
 */
package all.newspapers.core.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import androidx.browser.customtabs.CustomTabsService;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import news.reader.app.R;

public class BrowsingTest extends AppTestBase {

    private WebView webView() {
        return view(R.id.webview);
    }

    private WebChromeClient chrome() {
        return shadowOf(webView()).getWebChromeClient();
    }

    private static void settle() {
        // idleFor moves the looper clock forward and runs messages due within that second, unlike
        // idle, which runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void search(String text) {
        EditText search = view(R.id.search_field);
        search.setText(text);
        // Calling onEditorAction with the search action fires the field's editor listener as the
        // keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchFieldLoadsAddressesAndSearchesOtherText() {
        start();
        search("example.org");
        assertEquals("http://example.org", loadedUrl());
        search("local elections");
        assertEquals("https://www.google.com/search?tbm=nws&q=local%20elections", loadedUrl());
        assertEquals(app.getString(R.string.news_search_engine) + " - Google", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsPageUrlWithInfoAndPlainUrlToListedApps() {
        start().onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the page url, here the first site ALPHA, followed by the
        // share_info_subject string, while one listed app's replacement extras carry the bare url.
        assertEquals(ALPHA + app.getString(R.string.share_info_subject), share.getStringExtra(Intent.EXTRA_TEXT));
        Bundle replacements = chooser.getBundleExtra(Intent.EXTRA_REPLACEMENT_EXTRAS);
        assertEquals(ALPHA, replacements.getBundle("com.facebook.katana").getString(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshFullScreenAndExitFromTheMenu() {
        BrowserActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertEquals(1, shadowOf(webView()).getReloadInvocations());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_full_screen));
        // The hidden bar is asserted only after settle has moved the looper clock on.
        settle();
        assertFalse(activity.getSupportActionBar().isShowing());
        // In full screen, back leaves full screen instead of finishing.
        activity.onBackPressed();
        settle();
        assertTrue(activity.getSupportActionBar().isShowing());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        // Exit clears the cache, disk files included, and finishes the activity.
        assertTrue(shadowOf(webView()).didClearCacheIncludeDiskFiles());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryThenWarnsThenExits() {
        BrowserActivity activity = start();
        // the pages that the WebView would have loaded: the site, then a link on it
        shadowOf(webView()).pushEntryToHistory(ALPHA);
        shadowOf(webView()).pushEntryToHistory(ALPHA + "/story");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());

        // With no history left, the first back only shows the press_again toast and the second
        // finishes.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newWindowLinkOpensInCustomTabOfAnInstalledBrowser() {
        files.put("/newspapers.txt", "insert,Google News,https://news.google.com\n");
        start();
        assertTrue(webView().getSettings().supportMultipleWindows());
        WebView page = new WebView(controller.get()) {
            @Override
            public HitTestResult getHitTestResult() {
                HitTestResult result = new HitTestResult();
                result.setExtra("https://story.example.org/1");
                return result;
            }
        };
        // onCreateWindow returns false, so no new window is made; the link url comes from the hit
        // test result of the calling view.
        assertFalse(chrome().onCreateWindow(page, false, true, null));
        Intent tab = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("https://story.example.org/1", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        // With no installed browser serving custom tabs, the intent names no package and the
        // system picks the handler.
        assertNull(tab.getPackage());

        // Registers one app with an http viewer activity and a custom tabs service;
        // CustomTabsHelper.getPackageToUse then finds it, and the tab intent names its package.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, http);
        ComponentName tabs = new ComponentName("org.browser", "org.browser.Tabs");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        chrome().onCreateWindow(page, false, true, null);
        assertEquals("org.browser", shadowOf(controller.get()).getNextStartedActivity().getPackage());
    }

    @Test
    public void geolocationPromptAnswersOnAllowDenyAndDismiss() {
        start();
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback recorder = (origin, allow, retain) -> answers.add(allow);
        // 0 stands for dismissing the dialog with cancel instead of pressing a button; the test
        // expects dismissal to deny, as the negative button does.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0}) {
            chrome().onGeolocationPermissionsShowPrompt(ALPHA, recorder);
            AlertDialog dialog = dialog();
            if (button == 0) dialog.cancel(); else dialog.getButton(button).performClick();
            idle();
        }
        assertEquals(asList(true, false, false), answers);
    }

    @Test
    public void fullscreenVideoShowsInItsContainerUntilBackOrStop() {
        BrowserActivity activity = start();
        FrameLayout container = view(R.id.customViewContainer);
        List<String> hidden = new ArrayList<>();
        View video = new View(activity);
        chrome().onShowCustomView(video, () -> hidden.add("first"));
        // A second custom view is refused while one is shown: its callback fires at once, and the
        // first video stays in the container.
        chrome().onShowCustomView(new View(activity), () -> hidden.add("second"));
        assertEquals(asList("second"), hidden);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(video, container.getChildAt(0));
        assertEquals(View.GONE, webView().getVisibility());

        // Back hides the video: the first callback runs, the container hides and the WebView shows
        // again, without finishing.
        activity.onBackPressed();
        assertEquals(asList("second", "first"), hidden);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertFalse(activity.isFinishing());

        chrome().onShowCustomView(video, () -> hidden.add("again"));
        // Stopping the activity while a video shows also hides it through its callback.
        controller.pause().stop();
        assertEquals(asList("second", "first", "again"), hidden);
    }

    @Test
    public void configurationChangeBringsBackSiteRowAndPage() {
        start();
        // row is the flat list position of group 1, child 1, compared after recreation with the
        // drawer's checked row.
        int row = clickSite(1, 1);
        // recreate saves and restores instance state, so the site name, page and checked row must
        // come back from the saved state.
        controller.recreate();
        idle();

        assertEquals("Beta", ((EditText) view(R.id.search_field)).getText().toString());
        assertEquals(BETA, loadedUrl());
        assertEquals(row, ((ExpandableListView) view(R.id.left_drawer)).getCheckedItemPosition());
    }
}
