/*
 * Robolectric tests of what the user can do to a site in the drawer list: open it, add, edit,
 * delete, favorite and make it the home site. Group 0 holds favorites and group 1 all sites, and
 * each test checks both the names shown and the rows in the database. Context-menu actions are
 * picked by item index in the dialog the activity shows, and options-menu actions act on the site
 * currently open.
 */
package all.newspapers.core.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.util.AppHelper;
import news.reader.app.R;
import news.reader.app.model.db.NewspaperDao;

public class SiteJobsTest extends AppTestBase {

    private void longPress(int group, int child, int action) {
        // A negative child means a long press on the group row itself, which needs a group-only
        // packed position.
        long position = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
        // The menu argument is null, so the activity must build its own dialog; item index action
        // is then clicked in it.
        controller.get().onCreateContextMenu(null, view(R.id.left_drawer), new ExpandableListView.ExpandableListContextMenuInfo(null, position, 0));
        shadowOf(dialog()).clickOnItem(action);
        idle();
    }

    private void menu(int id) {
        controller.get().onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    @Test
    public void childClickOpensSiteAndLaterSitesGoToExternalBrowser() {
        start();
        int position = clickSite(1, 1);
        assertEquals(BETA, loadedUrl());
        assertEquals("Beta", ((EditText) view(R.id.search_field)).getText().toString());
        // The clicked row stays checked, so the drawer marks the open site.
        assertEquals(position, ((ExpandableListView) view(R.id.left_drawer)).getCheckedItemPosition());

        AppHelper.saveBoolean(app, "EXTERNAL_BROWSER", true);
        clickSite(1, 0);
        Intent external = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(ALPHA, external.getDataString());
        // With EXTERNAL_BROWSER on, ALPHA goes out as an ACTION_VIEW intent and the WebView keeps
        // showing BETA.
        assertEquals(BETA, loadedUrl());
    }

    @Test
    public void addSiteRefusesInvalidUrlAndNamesSiteAfterItsHost() {
        start();
        menu(R.id.action_add_site);
        // The space in the host makes the URL invalid, so the dialog shows a toast and nothing is
        // saved, which the count of 3 later confirms.
        fillSiteDialog("Broken", "http://bad url");
        assertEquals(app.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());

        longPress(1, -1, 0);
        // Item 0 on a group row opens the add dialog; with an empty name and no scheme, the site
        // is named after its host.
        fillSiteDialog("", "gamma.example.org/news");
        assertEquals(asList("Alpha", "Beta", "gamma.example.org"), names(1));
        assertEquals(3, new NewspaperDao(app).getAllNewspapers().size());
    }

    @Test
    public void editRenamesSite() {
        start();
        longPress(1, 1, 1);
        fillSiteDialog("Zeta", null);
        assertEquals(asList("Alpha", "Zeta"), names(1));
        // Only the name changes; the second row keeps its URL.
        assertEquals(BETA, new NewspaperDao(app).getAllNewspapers().get(1).getUrl());
    }

    @Test
    public void deleteRemovesSiteAfterConfirm() {
        start();
        // The menu delete acts on the open site, Alpha, after the dialog is confirmed.
        menu(R.id.action_delete_site);
        fillSiteDialog(null, null);
        assertEquals(asList("Beta"), names(1));
        assertEquals(1, new NewspaperDao(app).getAllNewspapers().size());
    }

    @Test
    public void favoriteMovesSiteAndMenuOffersOnlyTheActionThatApplies() {
        start();
        menu(R.id.action_favorites);
        assertEquals(asList("Alpha"), names(0));
        // The toast joins the site name and the string with nothing in between.
        assertEquals("Alpha" + app.getString(R.string.added_fav_txt), ShadowToast.getTextOfLatestToast());
        Menu overflow = optionsMenu();
        assertNull(overflow.findItem(R.id.action_favorites));
        assertNotNull(overflow.findItem(R.id.action_remove_favorites));

        longPress(0, 0, 0);
        assertEquals(asList(), names(0));
        assertEquals("Alpha" + app.getString(R.string.removed_fav_txt), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A fresh MenuBuilder is filled each time, so the overflow reflects the favorite state at the
     * moment of the call.
     */
    private Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        return menu.findItem(R.id.menu_overflow).getSubMenu();
    }

    @Test
    public void homeSiteOpensFirstAtNextStart() {
        start();
        assertEquals(ALPHA, loadedUrl());
        // Item 3 on a child row makes Beta the home site.
        longPress(1, 1, 3);
        // The activity is destroyed so that the next start() builds a new one, which opens the
        // home site first.
        controller.pause().stop().destroy();

        start();
        assertEquals(BETA, loadedUrl());
    }
}
