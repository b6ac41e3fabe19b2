package all.newspapers.core.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

/*
Finds a browser for custom tabs
 */
public class CustomTabsHelper {

    // the package of an installed browser that serves custom tabs, the default browser first; null when there is none
    public static String getPackageToUse(Context context) {
        List<String> browsers = new ArrayList<>();
        // Any activity that views an http url is a candidate browser.
        // CustomTabsClient.getPackageName keeps only those with a custom tabs service.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        return CustomTabsClient.getPackageName(context, browsers);
    }
}
