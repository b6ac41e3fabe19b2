/*
 * Runs a newspaper reader: a WebView browser with a navigation drawer that lists saved sites
 * grouped into categories, loaded from the database. onCreate must build the action bar and search
 * field first, then the WebView and its clients, then the drawer, because the drawer step either
 * opens the home site or restores saved state, and both use the earlier views. Opening, adding,
 * editing, deleting and favoriting sites all write through NewspaperDao and then rebuild the
 * drawer through reloadSites. The fields currentSite, selectedItemIndex and previousUrl are shared
 * across these methods, decide which menu items appear, and survive recreation through the
 * instance-state bundle.
 */
package all.newspapers.core.main;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import news.reader.app.R;
import news.reader.app.model.ActionItem;
import news.reader.app.model.Category;
import news.reader.app.model.Newspaper;
import news.reader.app.model.SitesChangeListener;
import news.reader.app.model.db.NewspaperDao;
import app.util.AppHelper;
import app.util.DatabaseUtils;
import news.reader.app.util.Scheduler;
import news.reader.app.util.Tracker;

public class BrowserActivity extends BaseActivity implements SitesChangeListener {

    private DrawerLayout drawerLayout;
    private ExpandableListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private WebView webView;
    private FrameLayout customViewContainer;
    /**
     * Non-null only while the page shows a full-screen view through onShowCustomView;
     * isCustomViewShowing and onBackPressed rely on this.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private EditText searchField;
    private ProgressBar progressBar;
    private ActionBar actionBar;

    /**
     * Flat list position of the checked drawer row, not a group/child pair; it is saved and
     * restored with the instance state.
     */
    private int selectedItemIndex;
    /**
     * Tracks whether group 1 is expanded so that setupSiteList can expand it again after each
     * rebuild of the adapter.
     */
    private boolean newspapersExpanded;
    /**
     * Only saved to and restored from the instance-state bundle here.
     */
    private boolean bookmarksExpanded;
    /**
     * Becomes true after the first site is opened, so the first site opens in the WebView even
     * when the external-browser setting is on.
     */
    private boolean siteOpened;
    /**
     * Null when no site is selected; onCreateOptionsMenu then drops every site-specific item.
     */
    private Newspaper currentSite;

    private WebChromeClient chromeClient;
    /**
     * Time of the last "press again" prompt; a second back press within 2000 ms of it exits.
     */
    private long backPressTime;
    private List<Category> siteGroups;

    /**
     * Original URL of the page that was current when a site was last loaded, or empty;
     * canGoBackInHistory refuses to step back onto it.
     */
    private String previousUrl = "";


    /**
     * Flips the favorite flag, stores it, rebuilds the drawer and then re-selects the row by URL,
     * because the rebuild resets the list's selection. A null site does nothing. currentSite is
     * updated separately because it may be a different object that is equal to site.
     */
    private void toggleFavorite(Newspaper site) {

        if (site == null) return;

        site.setFavorite(!site.isFavorite());
        if (site.equals(currentSite)) currentSite.setFavorite(site.isFavorite());
        NewspaperDao siteDao = new NewspaperDao(getApplicationContext());
        siteDao.updateFavorite(site);

        reloadSites();
        selectSiteByUrl(site.getUrl());

        String afterText = "";
        if (site.isFavorite()) {
            afterText += getString(R.string.added_fav_txt);
        } else {
            afterText += getString(R.string.removed_fav_txt);
        }

        Toast.makeText(getApplicationContext(), site.getName() + afterText, Toast.LENGTH_SHORT).show();
    }


    /**
     * The layout is inflated without a parent because an AlertDialog will own it, which is why the
     * inflate lint warning is suppressed.
     */
    @SuppressLint("InflateParams")
    private void showAddSiteDialog() {

        final View dialogView = getLayoutInflater().inflate(R.layout.add_newspaper, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.add_site));
        dialogBuilder.setIcon(R.drawable.add);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                EditText name = dialogView.findViewById(R.id.name);
                String newName = name.getText().toString();
                EditText url = dialogView.findViewById(R.id.url);
                // Adds a scheme when one is missing before the URL is validated; an invalid URL
                // shows a toast and stores nothing.
                String newUrl = AppHelper.ensureHttp(url.getText().toString());
                Toast toast;

                if (!AppHelper.isValidUrl(newUrl)) {
                    toast = Toast.makeText(getApplicationContext(), getString(R.string.invalid_url), Toast.LENGTH_LONG);
                }
                else {

                    // A blank name falls back to the URL's host.
                    if (newName.isEmpty()) {
                        newName = AppHelper.getHost(newUrl);
                    }
                    // The new site is tagged with the app's country string, with empty used as a
                    // fallback.
                    String countryCode = getString(R.string.app_country);
                    if (countryCode == null)
                        countryCode = "";
                    NewspaperDao siteDao = new NewspaperDao(getApplicationContext());
                    siteDao.insertNewspaper(new Newspaper(newUrl, countryCode, newName));
                    reloadSites();
                    toast = Toast.makeText(getApplicationContext(), newName + getString(R.string.added_txt), Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        dialogBuilder.show();
    }


    /**
     * Allows a back step only when there is history and the entry just before the current one does
     * not have previousUrl as its original URL. This keeps Back from returning to the page that
     * was showing before a site switch. An empty previousUrl blocks nothing unless an entry's URL
     * is empty too.
     */
    private boolean canGoBackInHistory() {

        if (webView == null || !webView.canGoBack()) return false;

        WebBackForwardList history = webView.copyBackForwardList();

        if (history.getCurrentIndex() > 0) {

            String historyUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getOriginalUrl();

            if (!previousUrl.equals(historyUrl))
                return true;
        }

        return false;
    }


    /**
     * Hides the soft keyboard using the search field's window token, then drops focus so the
     * keyboard does not reopen.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        searchField.clearFocus();
    }


    /**
     * Asks for confirmation before deleting. After the delete the drawer is rebuilt and
     * openSiteByUrl is called with the deleted URL, which no longer matches, so findSitePosition
     * returns its default position. For example, with an empty group 0 the first site of group 1
     * opens.
     */
    private void showDeleteDialog(final Newspaper site) {

        if (site == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(site.getName());
        builder.setIcon(R.drawable.delete);
        builder.setMessage(R.string.delete_conf);

        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                NewspaperDao siteDao = new NewspaperDao(getApplicationContext());
                siteDao.deleteNewspaper(site);
                Toast.makeText(getApplicationContext(), site.getName() + getString(R.string.deleted_txt), Toast.LENGTH_SHORT).show();
                reloadSites();
                openSiteByUrl(site.getUrl());
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    /**
     * Pre-fills the dialog with the site's values. The URL field gets TYPE_NULL input, so it
     * cannot be typed into but can still be selected and copied.
     */
    @SuppressLint("InflateParams")
    private void showEditSiteDialog(final Newspaper site) {

        final View dialogView = getLayoutInflater().inflate(R.layout.add_newspaper, null);

        EditText name = dialogView.findViewById(R.id.name);
        name.setText(site.getName());
        EditText url = dialogView.findViewById(R.id.url);
        url.setText(site.getUrl());
        url.setInputType(InputType.TYPE_NULL);
        url.setTextIsSelectable(true);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.edit_site));
        dialogBuilder.setIcon(R.drawable.edit);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                EditText name = dialogView.findViewById(R.id.name);
                String newName = name.getText().toString();
                EditText url = dialogView.findViewById(R.id.url);
                // The URL is still re-read and checked, so an invalid stored URL blocks the edit
                // with a toast.
                String newUrl = AppHelper.ensureHttp(url.getText().toString());

                if (!AppHelper.isValidUrl(newUrl)) {
                    Toast toast = Toast.makeText(getApplicationContext(), (getString(R.string.invalid_url)), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                if (newName.isEmpty())
                    newName = AppHelper.getHost(newUrl);

                // The same Newspaper object is changed in place before it is persisted, so any
                // list that holds it shows the new values at once.
                site.setName(newName);
                site.setUrl(newUrl);
                updateSite(site);
            }
        });


        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        dialogBuilder.show();
    }


    /**
     * Clears the WebView cache, including disk files, and then calls the superclass back handling
     * directly, which skips the drawer and history steps in this class's onBackPressed.
     */
    private void exitBrowser() {
        webView.clearCache(true);
        webView.invalidate();
        super.onBackPressed();
    }


    /**
     * Undoes enterFullScreen: it clears the full-screen UI flag and shows the action bar again,
     * but only when the bar is hidden.
     */
    private void showActionBar() {
        if (!actionBar.isShowing()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            actionBar.show();
        }
    }


    /**
     * Hides the status bar through the deprecated system-UI flag and hides the action bar;
     * showActionBar reverses both.
     */
    @SuppressWarnings("deprecation")
    private void enterFullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        actionBar.hide();
    }


    /**
     * Resolves the theme's colorAccent attribute to a packed color value for the custom-tab
     * toolbar; if resolving throws, the initial value is returned.
     */
    private int resolveThemeColor() {
        int colorAccent = R.color.black;

        try {
            TypedValue value = new TypedValue();
            BrowserActivity.this.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
            colorAccent = value.data;
        } catch (Exception ignore) {

        }

        return colorAccent;
    }


    /**
     * Returns {group, child} for a URL. The default is child 0 of group 0, or of group 1 when
     * there are no groups, group 0 is null, or group 0 is empty. The break leaves only the inner
     * loop, so a URL found in both group 0 and group 1 resolves to group 1.
     */
    private int[] findSitePosition(String siteUrl) {

        int groupPosition = siteGroups.isEmpty() || siteGroups.get(0) == null || siteGroups.get(0).getNewspapers().isEmpty() ? 1 : 0;
        int childPosition = 0;

        int i = 0;
        for (Category group : siteGroups) {

            int j = 0;
            for (Newspaper siteItem : group.getNewspapers()) {
                if (siteItem.getUrl().equals(siteUrl)) {
                    groupPosition = i;
                    childPosition = j;
                    break;
                }
                j++;
            }
            i++;
        }

        return new int[] {groupPosition, childPosition};
    }


    private String currentUrl() {
        return webView.getUrl() != null && !webView.getUrl().startsWith("file://") ? webView.getUrl() : currentSite.getUrl();
    }


    private void setDefaultSite(Newspaper site) {
        AppHelper.saveHomeNewspaper(getApplicationContext(), site.getUrl());
    }


    /**
     * A stored home value of "BLANK_PAGE" means no site is opened on start.
     */
    private void loadHomePage() {

        String newspaperUrl = AppHelper.getHomeNewspaper(getApplicationContext());
        if (!newspaperUrl.equals("BLANK_PAGE")) {
            openSiteByUrl(newspaperUrl);
        }
    }


    /**
     * Stops any load and drops the back/forward list before the new site loads. The load is
     * asynchronous, so updatePreviousUrl still reads the entry that is current at the moment the
     * call is issued.
     */
    private void loadSiteUrl(String url) {
        webView.stopLoading();
        webView.clearHistory();
        webView.invalidate();
        loadUrlInWebView(url);
        updatePreviousUrl();
    }


    /**
     * Multiple windows are enabled only for URLs that start with http(s)://news.google.; for those
     * sites, new-window links reach onCreateWindow and open in a custom tab. For all other URLs
     * the setting is off.
     */
    private void loadUrlInWebView(String url) {
        boolean googleNews = url != null && (url.startsWith("http://news.google.") || url.startsWith("https://news.google."));
        if (googleNews)
            webView.getSettings().setSupportMultipleWindows(true);
        else
            webView.getSettings().setSupportMultipleWindows(false);
        webView.loadUrl(url);
    }


    /**
     * Opens the drawer at start only when the saved preference asks for it.
     */
    private void openDrawerIfNeeded() {
        if (AppHelper.isDrawerOpen(getApplicationContext())) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }


    /**
     * Puts a search field into a custom action bar view. Pressing the search key loads the typed
     * text as a URL when it normalizes to a valid one; otherwise it loads the search engine URL
     * with the URL-encoded text appended. It loads through webView.loadUrl directly, so history,
     * currentSite and previousUrl stay unchanged.
     */
    private void setupActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(R.layout.custom_actionbar);
        actionBar.setDisplayShowCustomEnabled(true);

        searchField = actionBar.getCustomView().findViewById(R.id.search_field);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    drawerLayout.closeDrawer(drawerList);
                    String text = v.getText().toString();
                    String url = AppHelper.normalizeUrl(text);
                    // Not a valid address: search for the text instead
                    if (!AppHelper.isValidUrl(url)) {
                        url = AppHelper.getSearchUrl(getApplicationContext()) + Uri.encode(text);
                        Toast.makeText(getApplicationContext(), getString(R.string.news_search_engine) + " - " + AppHelper.getSearchEngine(getApplicationContext()), Toast.LENGTH_SHORT).show();
                    }

                    webView.loadUrl(url);
                    hideKeyboard();
                }

                // Returning false leaves the default editor-action handling in place.
                return false;
            }
        });
    }


    /**
     * Loads the categories and builds the list before the drawer and progress bar are looked up.
     * restoreState, called at the end, needs drawerLayout to close the drawer.
     */
    private void setupDrawer(Bundle savedInstanceState) {

        siteGroups = DatabaseUtils.getCategories(getApplicationContext());
        setupSiteList();

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        drawerToggle = new ActionBarDrawerToggle(BrowserActivity.this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            // Opening the drawer shows the action bar even when full-screen mode has hidden it.
            public void onDrawerOpened(View drawerView) {
                actionBar.show();
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        progressBar = findViewById(R.id.loading);

        // Starts a sync when group 1 exists but holds no newspapers.
        if (!siteGroups.isEmpty() && siteGroups.get(1) != null && siteGroups.get(1).getNewspapers().isEmpty()) {
            new SyncTask(BrowserActivity.this).execute("APP_START");
            Toast.makeText(BrowserActivity.this, R.string.syncing, Toast.LENGTH_LONG).show();
        }

        // Home page, tracker, startup task and scheduling run only on a fresh start; after
        // recreation the saved state is restored instead.
        if (savedInstanceState == null) {
            loadHomePage();
            actionBar.show();
            openDrawerIfNeeded();
            Tracker.start(this);
            new StartupTask(BrowserActivity.this).execute("");
            Scheduler.schedule(BrowserActivity.this);
        }
        else {
            restoreState(savedInstanceState);
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {

        customViewContainer = findViewById(R.id.customViewContainer);
        webView = findViewById(R.id.webview);

        webView.setWebViewClient(new WebViewClient() {

            private Map<String, String> redirects = new HashMap<>();

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            // Every in-page navigation resets the navigation state and shows the loading state and
            // progress bar. Calling super lets the WebView load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                prepareNavigation();
                showLoadingState();
                progressBar.setVisibility(View.VISIBLE);

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        chromeClient = new WebChromeClient() {

            // Links that ask for a new window open in a custom tab
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                WebView.HitTestResult result = view.getHitTestResult();
                String link = result.getExtra();

                if (link != null && !link.trim().isEmpty()) {
                    try {
                        Context context = view.getContext();
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setToolbarColor(resolveThemeColor());
                        builder.enableUrlBarHiding();
                        builder.addDefaultShareMenuItem();
                        final String packageName = CustomTabsHelper.getPackageToUse(context);
                        CustomTabsIntent customTabsIntent = builder.build();
                        if (packageName != null) {
                            customTabsIntent.intent.setPackage(packageName);
                        }
                        customTabsIntent.launchUrl(context, Uri.parse(link));
                        prepareNavigation();
                        finishNavigation();
                    } catch (ActivityNotFoundException e) {
                        view.loadUrl(link);
                    }
                }

                return false;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
                builder.setTitle(origin);
                builder.setMessage("Allow this site to access your location?");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callback.invoke(origin, true, false);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callback.invoke(origin, false, false);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.invoke(origin, false, false);
                    }
                });
                builder.show();
            }

            // Reverses onShowCustomView: it shows the WebView, removes the custom view, tells the
            // page through the stored callback and clears customView. It returns early when
            // nothing is shown.
            @Override
            public void onHideCustomView() {
                super.onHideCustomView();

                if (customView == null) {
                    return;
                }

                webView.setVisibility(View.VISIBLE);
                customViewContainer.setVisibility(View.GONE);

                customView.setVisibility(View.GONE);
                customViewContainer.removeView(customView);
                customViewCallback.onCustomViewHidden();
                customView = null;
                showActionBar();
            }

            // The bar tracks progress from 0 to 100 and hides once the page reports 100.
            @Override
            public void onProgressChanged(WebView view, int progress) {

                progressBar.setProgress(progress);

                if(progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }

                super.onProgressChanged(view, progress);
            }

            // Only one custom view is kept at a time; a second request is refused at once through
            // its callback.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                customView = view;
                webView.setVisibility(View.GONE);
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(view);
                customViewCallback = callback;

                enterFullScreen();
            }

        };

        webView.setWebChromeClient(chromeClient);
        // Initial scale 1, together with the wide viewport and overview mode, opens pages zoomed
        // out to fit the screen width.
        webView.setInitialScale(1);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Cached copies are used whenever they exist, even stale ones, and the network is used
        // only on a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Each font-size step adds 20 percent; for example, size 2 gives 100 + 2*20 = 140 percent
        // text zoom.
        webSettings.setTextZoom(100 + AppHelper.getFontSize(this) * 20);

        if (AppHelper.isHardwareAcceleration(getApplicationContext())) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (AppHelper.isRequestDesktopSite(getApplicationContext())) {
            // Sends a desktop browser user agent so that sites serve their desktop layout.
            webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
        }

        // Third-party cookies are allowed only on Lollipop and later, where this CookieManager
        // call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }


    /**
     * Builds a new adapter over siteGroups on every call and re-applies the checked row, click and
     * expand listeners. Group 0 is always expanded; group 1 is expanded only when it was expanded
     * before.
     */
    private void setupSiteList() {

        drawerList = findViewById(R.id.left_drawer);
        drawerList.setAdapter(new SiteListAdapter(getApplicationContext(), siteGroups));
        drawerList.setItemChecked(selectedItemIndex, true);

        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                openSite(groupPosition, childPosition);
                return true;
            }
        });

        drawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition == 1) newspapersExpanded = true;
            }
        });

        drawerList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                if (groupPosition == 1) newspapersExpanded = false;
            }
        });

        drawerList.expandGroup(0);
        if (newspapersExpanded)
            drawerList.expandGroup(1);
        registerForContextMenu(drawerList);
    }


    /**
     * Re-reads the categories from the database and rebuilds the drawer list; selection is
     * re-applied from selectedItemIndex.
     */
    private void reloadSites() {
        siteGroups = DatabaseUtils.getCategories(getApplicationContext());
        setupSiteList();
    }


    /**
     * Reads the same keys that onSaveInstanceState writes. The saved URL is loaded through
     * loadUrlInWebView, not loadSiteUrl, so the restored previousUrl is kept rather than
     * recomputed.
     */
    private void restoreState(Bundle savedInstanceState) {

        newspapersExpanded = savedInstanceState.getBoolean("expandNewspapersGroup");
        bookmarksExpanded = savedInstanceState.getBoolean("expandBookmarksGroup");
        selectedItemIndex = savedInstanceState.getInt("selItemIndex");
        previousUrl = savedInstanceState.getString("prevUrl");

        Newspaper site = (Newspaper) savedInstanceState.getSerializable("site");
        currentSite = site;
        if (site != null) {
            searchField.setText(site.getName());
        }

        if (webView != null) {
            String loadedUrl = savedInstanceState.getString("loadedUrl");
            loadUrlInWebView(loadedUrl);
        }

        drawerLayout.closeDrawer(drawerList);
    }


    /**
     * currentSite is cleared first so that an empty group leaves no site selected. In that case
     * only the menu is refreshed, which removes the site-specific items. childPosition is assumed
     * to be within the group.
     */
    private void openSite(int groupPosition, int childPosition) {

        prepareNavigation();

        currentSite = null;

        Category category = siteGroups.get(groupPosition);
        if (category.getNewspapers().size() > 0) {

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            currentSite = category.getNewspapers().get(childPosition);
            drawerLayout.closeDrawer(drawerList);

            // The first site always opens here; later ones may go to an external browser
            if (AppHelper.isExternalBrowser(getApplicationContext()) && siteOpened) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentSite.getUrl())));
            }
            else {
                loadSiteUrl(currentSite.getUrl());
                searchField.setText(currentSite.getName());
                hideKeyboard();
            }

            siteOpened = true;

            selectSiteItem(groupPosition, childPosition);
        }
        else {
            invalidateOptionsMenu();
        }
    }


    /**
     * A URL that is not in the list opens the default position from findSitePosition.
     */
    private void openSiteByUrl(String siteUrl) {
        int[] pos = findSitePosition(siteUrl);
        openSite(pos[0], pos[1]);
    }


    /**
     * Records the current history entry's original URL, or empty when there is none or when it
     * equals the selected site's URL. currentSite must be non-null here.
     */
    private void updatePreviousUrl() {

        previousUrl = "";

        if (null != webView.copyBackForwardList()
                && null != webView.copyBackForwardList().getCurrentItem()) {

            previousUrl = webView.copyBackForwardList().getCurrentItem().getOriginalUrl();

            if (previousUrl.equals(currentSite.getUrl())) {
                previousUrl = "";
            }
        }
    }


    /**
     * Converts group/child into a packed position and then into the flat index that setItemChecked
     * expects, and keeps that index for saving state.
     */
    private void selectSiteItem(int groupPosition, int childPosition) {

        drawerList.setSelectedChild(groupPosition, childPosition, true);
        long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
        selectedItemIndex = drawerList.getFlatListPosition(packedPosition);
        drawerList.setItemChecked(selectedItemIndex, true);
        invalidateOptionsMenu();
    }


    private void selectSiteByUrl(String siteUrl) {
        int[] pos = findSitePosition(siteUrl);
        selectSiteItem(pos[0], pos[1]);
    }


    /**
     * Persists the edited site, rebuilds the drawer and refreshes the menu, because the name or
     * URL may have changed.
     */
    private void updateSite(Newspaper site) {
        NewspaperDao siteDao = new NewspaperDao(getApplicationContext());
        siteDao.update(site);
        reloadSites();
        invalidateOptionsMenu();
        Toast.makeText(getApplicationContext(), getString(R.string.successful_update), Toast.LENGTH_SHORT).show();
    }


    /**
     * Goes through the chrome client so that closing from outside uses the same cleanup as closing
     * from the page.
     */
    public void hideCustomView() {
        chromeClient.onHideCustomView();
    }


    public boolean isCustomViewShowing() {
        return customView != null;
    }


    /**
     * Called when the site list changes: applies pending settings, rebuilds the drawer and reopens
     * the home site.
     */
    @Override
    public void onSitesUpdated() {
        applyPendingChanges(PAGE_SETTINGS);
        reloadSites();
        loadHomePage();
    }


    /**
     * On API levels 21 through 25 the override configuration is ignored; on all other levels it is
     * passed to the superclass.
     */
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return;
        }

        super.applyOverrideConfiguration(overrideConfiguration);
    }


    /**
     * Back is handled in this order: close a full-screen view, handle the open drawer, go back in
     * history, then use the two-press exit. For example, with the drawer closed and no usable
     * history, the first press shows a toast, stamps the time and opens the drawer. A second press
     * within 2000 ms finds the drawer open and exits.
     */
    @Override
    public void onBackPressed() {

        if (isCustomViewShowing()) {
            hideCustomView();
            return;
        }

        if (drawerLayout.isDrawerOpen(drawerList)) {
            if (backPressTime + 2000 > System.currentTimeMillis()) {
                exitBrowser();
                return;
            } else {
                // The drawer is open but more than 2000 ms have passed since the last prompt, so
                // this press only closes the drawer.
                drawerLayout.closeDrawer(drawerList);
            }
        }
        else if (canGoBackInHistory()) {
            webView.goBack();
            return;
        }
        else if (backPressTime + 2000 > System.currentTimeMillis()) {
            exitBrowser();
            return;
        }
        else {
            Toast.makeText(getApplicationContext(), getString(R.string.press_again), Toast.LENGTH_SHORT).show();
            backPressTime = System.currentTimeMillis();
            showActionBar();
            drawerLayout.openDrawer(Gravity.START);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * The theme is set before setContentView so the inflated layout uses it. The setup calls must
     * stay in this order because later steps use views that earlier steps create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(AppHelper.getAppTheme(getApplicationContext()));
        setContentView(R.layout.activity_browser);
        setupActionBar();
        setupWebView();
        setupDrawer(savedInstanceState);
        onSetupComplete();
    }


    /**
     * Long-pressing a drawer row opens an AlertDialog instead of filling the passed menu. A group
     * header offers only "add site"; a site row offers favorite, edit, delete and set-as-home.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        final int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        final int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

            final List<ActionItem> items = new ArrayList<>();
            items.add(new ActionItem(getString(R.string.add_site), R.drawable.add));

            AlertDialog.Builder addDialogBuilder = new AlertDialog.Builder(BrowserActivity.this);
            ActionItemAdapter addListAdapter = new ActionItemAdapter(BrowserActivity.this, items);

            addDialogBuilder.setAdapter(addListAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    showAddSiteDialog();
                }
            });

            addDialogBuilder.show();
        }
        else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

            final Newspaper site = siteGroups.get(group).getNewspapers().get(child);

            final List<ActionItem> items = new LinkedList<>();

            ActionItem item;
            if (!site.isFavorite()) {
                item = new ActionItem(getString(R.string.add_to_favorites), R.drawable.favorite_add);
            }
            else {
                item = new ActionItem(getString(R.string.remove_from_favorites), R.drawable.favorite_remove);
            }
            items.add(item);
            items.add(new ActionItem(getString(R.string.edit), R.drawable.edit));
            items.add(new ActionItem(getString(R.string.delete), R.drawable.delete));
            items.add(new ActionItem(getString(R.string.def_category_select), R.drawable.home));

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BrowserActivity.this);
            dialogBuilder.setTitle(site.getName());
            ActionItemAdapter listAdapter = new ActionItemAdapter(BrowserActivity.this, items);

            dialogBuilder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {

                    // Actions are matched by their titles, so all four titles must be distinct
                    // strings.
                    String result = items.get(position).getTitle();

                    if (result.equals(getString(R.string.add_to_favorites)) || result.equals(getString(R.string.remove_from_favorites)))
                        toggleFavorite(site);
                    else if (result.equals(getString(R.string.def_category_select)))
                        setDefaultSite(site);
                    else if (result.equals(getString(R.string.edit)))
                        showEditSiteDialog(site);
                    else if (result.equals(getString(R.string.delete)))
                        showDeleteDialog(site);
                }
            });

            dialogBuilder.show();
        }
    }


    /**
     * With a site selected, only one favorite item stays: a favorite hides the add item, and a
     * non-favorite hides the remove item. With no site, refresh, share, both favorite items,
     * delete and edit are all removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browser_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_overflow);
        SubMenu overflowMenu = menuItem.getSubMenu();

        int removeItemId;
        if (currentSite != null) {

            if (currentSite.isFavorite()) {
                removeItemId = R.id.action_favorites;
            }
            else {
                removeItemId = R.id.action_remove_favorites;
            }
        }
        else {
            overflowMenu.removeItem(R.id.action_refresh);
            overflowMenu.removeItem(R.id.action_share);
            overflowMenu.removeItem(R.id.action_favorites);
            overflowMenu.removeItem(R.id.action_remove_favorites);
            overflowMenu.removeItem(R.id.action_delete_site);
            removeItemId = R.id.action_edit_site;
        }

        overflowMenu.removeItem(removeItemId);

        return true;
    }


    /**
     * The drawer toggle handles the home icon first. Every item, known or not, is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (drawerToggle.onOptionsItemSelected(item))
            return true;

        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            webView.reload();
        }
        else if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(settingsIntent);
        }
        else if (id == R.id.action_share) {
            AppHelper.shareText(currentUrl(), webView.getTitle(), this);
        }
        else if (id == R.id.action_favorites || id == R.id.action_remove_favorites) {
            toggleFavorite(currentSite);
        }
        else if (id == R.id.action_add_site) {
            showAddSiteDialog();
        }
        else if (id == R.id.action_delete_site) {
            showDeleteDialog(currentSite);
        }
        else if (id == R.id.action_full_screen) {
            enterFullScreen();
        }
        else if (id == R.id.action_edit_site) {
            showEditSiteDialog(currentSite);
        }
        else if (id == R.id.action_exit) {
            exitBrowser();
        }

        return true;
    }


    /**
     * Pauses WebView processing together with the activity; onResume undoes this.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }


    /**
     * Rebuilds the drawer on each resume so that changes made in settings appear. The stored
     * settings action is cleared before it is acted on, so it runs only once.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }

        reloadSites();

        Context context = getApplicationContext();
        String lastAction = AppHelper.getSettingsAction(context);
        AppHelper.saveSettingsAction(context, "");

        if (!lastAction.isEmpty()) {
            if (lastAction.equals("THEME_CHANGE")) {

                // Restart the app a second later so the new theme is applied
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Sets an alarm that relaunches this activity's intent one second later, then
                // kills the process.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
                        PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_UPDATE_CURRENT));
                Process.killProcess(Process.myPid());
                return;
            }

            // The URL is taken before the pending changes are applied so that after a country
            // change the same site can be reopened. An empty URL, or one missing from the new
            // list, opens the default position.
            String siteUrl = currentSite != null ? currentSite.getUrl() : "";
            applyPendingChanges(PAGE_SETTINGS);

            if (lastAction.equals("COUNTRY_CHANGE")) {
                openSiteByUrl(siteUrl);
            }
        }

        invalidateOptionsMenu();
    }


    /**
     * The keys must match those read in restoreState; loadedUrl is empty when there is no WebView.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("site", currentSite);
        savedInstanceState.putInt("selItemIndex", selectedItemIndex);
        savedInstanceState.putBoolean("expandNewspapersGroup", newspapersExpanded);
        savedInstanceState.putBoolean("expandBookmarksGroup", bookmarksExpanded);
        savedInstanceState.putString("prevUrl", previousUrl);
        savedInstanceState.putString("loadedUrl", webView != null ? webView.getUrl() : "");
    }


    /**
     * Leaves any full-screen view and clears the WebView cache whenever the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (isCustomViewShowing()) {
            hideCustomView();
        }

        if (webView != null) {
            webView.clearCache(true);
        }
    }
}
