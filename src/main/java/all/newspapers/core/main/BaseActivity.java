package all.newspapers.core.main;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppHelper;
import news.reader.app.R;

/*
The loading bar of a navigation, and the settings that the screen is built with
 */
public class BaseActivity extends AppCompatActivity {

    // applyPendingChanges: the page settings that the WebView takes from the preferences when it is set up
    protected static final int PAGE_SETTINGS = 2;

    private String builtPageSettings;

    // the screen is built: remember the page settings it was built with
    protected void onSetupComplete() {
        builtPageSettings = readPageSettings();
    }

    // A changed page setting builds the screen again; the saved instance state brings the open
    // site back.
    protected void applyPendingChanges(int changedSettings) {
        // Only a real difference restarts the screen: a setting switched and switched back gives
        // the same string, so nothing is recreated. Before onSetupComplete the stored string is
        // null, and any PAGE_SETTINGS flag recreates.
        if ((changedSettings & PAGE_SETTINGS) != 0 && !readPageSettings().equals(builtPageSettings)) {
            recreate();
        }
    }

    private String readPageSettings() {
        // The three values are joined by spaces, so a change in any one of them changes the
        // string.
        return AppHelper.getFontSize(this) + " " + AppHelper.isRequestDesktopSite(this) + " " + AppHelper.isHardwareAcceleration(this);
    }

    // a navigation starts from an empty loading bar
    protected void prepareNavigation() {
        loadingBar().setProgress(0);
    }

    protected void showLoadingState() {
        loadingBar().setVisibility(View.VISIBLE);
    }

    // the navigation went elsewhere (a custom tab): nothing is loading here
    protected void finishNavigation() {
        loadingBar().setVisibility(View.GONE);
    }

    private ProgressBar loadingBar() {
        // This is looked up on each call, so it follows the content view that a recreate builds.
        return findViewById(R.id.loading);
    }
}
