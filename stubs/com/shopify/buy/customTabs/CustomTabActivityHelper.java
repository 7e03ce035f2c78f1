// Stand-in for the Shopify buy SDK's CustomTabActivityHelper: opens a URL in a Custom Tab, or hands it to a fallback.
package com.shopify.buy.customTabs;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import java.util.List;

/**
 * Binds the Custom Tabs service of a browser that has one, so that a URL can be preloaded; with no
 * such browser installed the fallback opens the URL.
 */
public class CustomTabActivityHelper {

    /** Opens the URL when no browser offers Custom Tabs. */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }

    private CustomTabsSession mSession;
    private CustomTabsServiceConnection mConnection;

    public CustomTabActivityHelper() {
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent intent, Uri uri, CustomTabFallback fallback) {
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
            return;
        }
        intent.intent.setPackage(packageName);
        intent.launchUrl(activity, uri);
    }

    /** Connects to the Custom Tabs service, if a browser offers one. */
    public void bindCustomTabsService(Activity activity) {
        if (mConnection != null) {
            return;
        }
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            return;
        }
        mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                client.warmup(0L);
                mSession = client.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mSession = null;
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection)) {
            mConnection = null;
        }
    }

    /** Lets go of the Custom Tabs service, if one was bound. */
    public void unbindCustomTabsService(Activity activity) {
        if (mConnection == null) {
            return;
        }
        activity.unbindService(mConnection);
        mSession = null;
        mConnection = null;
    }

    /** Lets the browser preload the URL; false while no service is connected. */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        return mSession != null && mSession.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }
}
