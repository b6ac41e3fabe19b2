/*
 * Static helpers used across the app that read and write two preference stores, launch share and
 * view intents, and tidy URLs and streams. User settings such as theme, font size, search engine,
 * browser choice and home newspaper live in the default shared preferences. saveNewspaperConfig
 * fills the private "NewspapersPref" store from a remote config file, which the ad and upgrade
 * getters later read, each falling back to a string resource or a fixed value when a key is
 * absent. isBannerAdType combines both stores, letting a user ad choice override the remote one.
 * openAppLink builds store links and hands them to openUrl, which tries a fallback URL when no app
 * can open the first.
 */
package app.util;

import news.reader.app.R;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
Helper methods
 */
public class AppHelper {

    // share news/text
    public static void shareText(String text, String title, Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
        // The chooser wraps shareIntent before shareIntent has its text, because the EXTRA_TEXT it
        // gets depends on the platform branch below.
        Intent intent = Intent.createChooser(shareIntent, activity.getString(R.string.share_info));

        // EXTRA_REPLACEMENT_EXTRAS exists only from API 21, so older devices get the plain text
        // for every target, with no per-target variation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // append info text to the shared text
            shareIntent.putExtra(Intent.EXTRA_TEXT, text + activity.getString(R.string.share_info_subject));

            // for the listed target apps only the given text is shared (without the info text)
            Bundle plainTextExtras = new Bundle();
            plainTextExtras.putString(Intent.EXTRA_TEXT, text);

            Bundle extras = new Bundle();
            // Each key is a target package name; a chooser target listed here receives the
            // EXTRA_TEXT of plainTextExtras instead of the text with the info appended.
            extras.putBundle("com.facebook.katana", plainTextExtras);
            extras.putBundle("com.facebook.lite", plainTextExtras);
            extras.putBundle("all.newspapers.world", plainTextExtras);
            intent.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, extras);
        } else {
            // just use given text for sharing
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    // save boolean value
    public static void saveBoolean(Context context, String key, Boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread, and its boolean result is not checked
        // here.
        editor.commit();
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    // save newspaper config of this app
    public static void saveNewspaperConfig(String remoteFile, Context context) {
        // The remote file holds blocks separated by "-!-". Only the first block whose text
        // contains this app's package name is applied. If no block matches, commit runs with no
        // changes. Keys already in the store that the block does not mention are kept.
        SharedPreferences newspapersPref = context.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = newspapersPref.edit();

        //split app result and get correct app config line
        String[] lines = remoteFile.split("-!-");
        for (String line : lines) {
            if (!line.contains(context.getPackageName())) {
                continue;
            }

            //add or update app attributes
            String[] splittedLines = line.trim().split("\n");
            // Each line is split at its first "=" only. "AD_TYPE=banner" stores AD_TYPE as
            // "banner", "BANNER_ID=a=b" stores "a=b", and a bare "AD_KEYWORDS" stores an empty
            // string. The line carrying the package name is stored by the same rule.
            for (String splittedLine : splittedLines) {
                //split attributes for current app
                String[] keyValue = splittedLine.trim().split("=", 2);

                //add attribute (add empty value if not set in config file)
                if (keyValue.length > 1) {
                    editor.putString(keyValue[0], keyValue[1]);
                } else {
                    editor.putString(keyValue[0], "");
                }
            }
            // Stops after the first matching block, so a later block that also mentions the
            // package name is ignored.
            break;
        }

        editor.commit();
    }

    public static void saveHomeNewspaper(Context context, String newspaperUrl) {
        SharedPreferences prefMan = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefMan.edit();
        editor.putString("HOME_NEWSPAPER", newspaperUrl);
        editor.commit();
    }

    public static void saveSettingsAction(Context context, String value) {
        SharedPreferences prefMan = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefMan.edit();
        editor.putString("SETTINGS_ACTION", value);
        editor.commit();
    }

    /**
     * Returns null when the user never chose an ad type, and isBannerAdType relies on that null to
     * fall back to the remote AD_TYPE.
     */
    public static String getUserAdsType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("USER_ADS_TYPE", null);
    }

    public static void addAdKeywords(Context context, AdRequest.Builder adRequestBuilder) {
        SharedPreferences newspapersPref = context.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        String adKeywords = newspapersPref.getString("AD_KEYWORDS", "");

        // A blank or missing AD_KEYWORDS adds nothing. Keywords are split on commas without
        // trimming, so "sport, news" adds "sport" and " news".
        if (!adKeywords.trim().isEmpty()) {
            //split and add all keywords
            String[] keywords = adKeywords.split(",");
            for (String keyword : keywords) {
                adRequestBuilder.addKeyword(keyword);
            }
        }
    }

    public static boolean isExternalBrowser(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("EXTERNAL_BROWSER", false);
    }

    // change theme, if user has selected different theme
    public static int getAppTheme(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Any stored name not listed below, including the default "AppTheme", falls through to
        // R.style.AppTheme.
        String theme = prefs.getString("APP_THEME", "AppTheme");

        switch (theme) {
            case "RedTheme":
                return R.style.RedTheme;

            case "VioletTheme":
                return R.style.VioletTheme;

            case "PinkTheme":
                return R.style.PinkTheme;

            case "GreenTheme":
                return R.style.GreenTheme;

            case "BlueTheme":
                return R.style.BlueTheme;

            case "OrangeTheme":
                return R.style.OrangeTheme;

            case "BrownTheme":
                return R.style.BrownTheme;

            case "GreyTheme":
                return R.style.GreyTheme;

            case "BlackTheme":
                return R.style.BlackTheme;

            default:
                return R.style.AppTheme;
        }
    }

    public static String getBannerId(Context context) {
        SharedPreferences newspapersPref = context.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        // A stored BANNER_ID wins over the bundled resource value even when it is an empty string,
        // as saveNewspaperConfig writes for a bare key.
        return newspapersPref.getString("BANNER_ID", context.getString(R.string.banner));
    }

    public static String getBannerIdFan(Context context) {
        SharedPreferences newspapersPref = context.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        return newspapersPref.getString("BANNER_ID_FAN", context.getString(R.string.bannerFAN));
    }

    public static int getFontSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // FONT_SIZE is kept as a string and parsed here. The default "0" yields 0, and a
        // non-numeric value makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(prefs.getString("FONT_SIZE", "0"));
    }

    public static String ensureHttp(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        return url;
    }

    public static String getHomeNewspaper(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("HOME_NEWSPAPER", "");
    }

    public static String getHost(String url) {
        String host = "";

        try {
            // On a malformed URL, including one without a scheme, the error is logged and the
            // empty string is returned instead of an exception being thrown.
            host = new URL(url).getHost();
        } catch (Exception e) {
            Log.e("ERROR", "Error while retrieving host from url: " + url);
        }

        return host;
    }

    public static String getInterstitialId(Context context) {
        SharedPreferences newspapersPref = context.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        return newspapersPref.getString("INTERSTITIAL_ID", context.getString(R.string.interstitial));
    }

    public static String getInterstitialIdFan(Context context) {
        SharedPreferences newspapersPref = context.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        return newspapersPref.getString("INTERSTITIAL_ID_FAN", context.getString(R.string.interstitialFAN));
    }

    public static int getLinkClickCountInterstitial(Context context) {
        SharedPreferences newspapersPref = context.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        String clickCount = newspapersPref.getString("LINK_CLICK_COUNT_INTERSTITIAL", "11");
        // Only a plain digit string is parsed. "5" gives 5, while "", "-3" or " 5" fall back to
        // 11, the same as the default.
        return clickCount.matches("[0-9]+") ? Integer.valueOf(clickCount) : 11;
    }

    public static String getSearchEngine(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("SEARCH_ENGINE", "Google");
    }

    public static String getSearchUrl(Context context) {
        String engine = getSearchEngine(context);
        // Each prefix ends with its query parameter and "=", ready for a search term. A stored
        // engine other than the three listed falls back to the Google news prefix.
        switch (engine) {
            case "Google":
                return "https://www.google.com/search?tbm=nws&q=";

            case "Yandex":
                return "https://news.yandex.ru/yandsearch?rpt=nnews2&text=";

            case "Bing":
                return "https://www.bing.com/news/search?q=";
        }
        return "https://www.google.com/search?tbm=nws&q=";
    }

    public static String getSettingsAction(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("SETTINGS_ACTION", "");
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defaultValue);
    }

    public static String getUpgradeAppPackage(Context context) {
        SharedPreferences newspapersPref = context.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        return newspapersPref.getString("UPGRADE_APP_PACKAGE", context.getString(R.string.upgrade_app_package));
    }

    public static String normalizeUrl(String url) {
        // check if it is an url
        int dotIndex = url.lastIndexOf(".");
        // A string with no dot, such as a search term, is returned unchanged. One with a dot
        // anywhere, like "site.org", is treated as a URL and gets a scheme through ensureHttp.
        if (dotIndex == -1) {
            return url;
        }

        // add missing scheme
        return AppHelper.ensureHttp(url);
    }

    public static String readStream(InputStream in) {
        StringBuilder total = new StringBuilder();
        BufferedReader r = null;

        try {
            r = new BufferedReader(new InputStreamReader(in));
            String line;

            // readLine strips line endings and "\n" is re-appended to every line, including the
            // last. As a result, CRLF input comes back with LF endings and a trailing newline.
            while ((line = r.readLine()) != null) {
                total.append(line).append("\n");
            }
        } catch (Exception e) {
            // On a read error the text gathered so far is still returned. The reader is closed in
            // finally, which also closes the wrapped stream.
            Log.e("ERROR", e.getLocalizedMessage());
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getLocalizedMessage());
            }
        }

        return total.toString();
    }

    public static boolean isBannerAdType(Context context) {
        // banner ads
        SharedPreferences appPrefs = context.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        String userAdsType = getUserAdsType(context);
        // USER_ADS_TYPE from the default preferences overrides the remote AD_TYPE. With neither
        // set, the type is "interstitial", so the result is false.
        String adType = (userAdsType == null) ? appPrefs.getString("AD_TYPE", "interstitial") : userAdsType;
        return adType.equals("banner");
    }

    public static boolean isHardwareAcceleration(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("HARDWARE_ACCELERATION", true);
    }

    public static boolean isRequestDesktopSite(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("REQUEST_DESKTOP_SITE", false);
    }

    public static boolean isValidUrl(String url){
        // The whole string must match. It needs an http or https scheme and a final character from
        // a narrower set, so a URL ending in ".", ",", ";", ":", "!" or "?" fails.
        Pattern p = Pattern.compile("^https?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
        Matcher m = p.matcher(url);
        return m.matches();
    }

    public static void openAppLink(String playStoreUrl, String amazonStoreUrl, Activity context) {
        // The package name is appended directly to both store prefixes, so each prefix must end
        // where a package id belongs.
        String playStore = playStoreUrl + context.getPackageName();
        String amazonStore = amazonStoreUrl + context.getPackageName();
        AppHelper.openUrl(playStore, amazonStore, context);
    }
    public static boolean isDrawerOpen(Context context) {
        SharedPreferences prefMan = PreferenceManager.getDefaultSharedPreferences(context);
        // The drawer counts as open until DRAWER_STATE is first saved, since the default is true.
        return prefMan.getBoolean("DRAWER_STATE", true);
    }

    public static void openUrl(String url, String fallbackUrl, Activity activity) {
        try {
            // Open website
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException anf) {
            // The fallback is tried only when no activity handles the first URL. If the fallback
            // has no handler either, its ActivityNotFoundException reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
        }
    }
}
