/*
 * Collects device, network and app details as labelled text lines. getEnvironmentInfoTags packs
 * them into a set of Tag key/value pairs with keys prefixed "private:". getApplicationInfo joins
 * the labelled strings into newline-separated text. Each getter returns a "Label: value" string
 * and falls back to "unknown" when the context is null or a package lookup fails.
 */
package com.taldatra.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.taldatra.hamp.type.Tag;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class EnvironmentInfoUtil
{
    /**
     * Country, brand, model and device strings always carry their label, so in practice only the
     * MAC and IP values can be left out. The last five tags are added without any emptiness check.
     */
    public static Set<Tag> getEnvironmentInfoTags (@Nullable final Context context)
    {
        final String macs = MacAddressAndIPUtils.getMACAddresses ();
        final String ipv4 = MacAddressAndIPUtils.getIPAddress (true);
        final String ipv6 = MacAddressAndIPUtils.getIPAddress (false);
        final String country = getCountry(context);
        final String brand = getBrandInfo();
        final String model = getModelInfo();
        final String device = getDeviceInfo();

        final Set<Tag> ret = new HashSet<> ();
        if (!TextUtils.isEmpty (macs))
        {
            ret.add (new Tag ().setK ("private:macs").setV (macs));
        }
        if (!TextUtils.isEmpty (ipv4))
        {
            ret.add (new Tag ().setK ("private:ipv4").setV (ipv4));
        }
        if (!TextUtils.isEmpty (ipv6))
        {
            ret.add (new Tag ().setK ("private:ipv6").setV (ipv6));
        }
        if (!TextUtils.isEmpty (country))
        {
            ret.add (new Tag ().setK ("private:country").setV (country));
        }
        if (!TextUtils.isEmpty (brand))
        {
            ret.add (new Tag ().setK ("private:brand").setV (brand));
        }
        if (!TextUtils.isEmpty (model))
        {
            ret.add (new Tag ().setK ("private:model").setV (model));
        }
        if (!TextUtils.isEmpty (device))
        {
            ret.add (new Tag ().setK ("private:device").setV (device));
        }
        ret.add (new Tag ().setK ("private:screenresolution").setV (getScreenResolution(context)));
        ret.add (new Tag ().setK ("private:androidversion").setV (getAndroidVersion ()));
        ret.add (new Tag ().setK ("private:appversion").setV (getAppVersionInfo (context)));
        ret.add (new Tag ().setK ("private:locale").setV (getLocale(context)));
        ret.add (new Tag ().setK ("private:googleplayversion").setV (getGooglePlayVersion(context)));

        return ret;
    }

    public static String getApplicationInfo (@Nullable final Context context)
    {
        // There are ten %s slots, each followed by a line separator, with a space before the last
        // one. This text includes the package name but leaves out the MAC and IP values that the
        // tags carry.
        final String format = "%s%n%s%n%s%n%s%n%s%n%s%n%s%n%s%n%s%n%s %n";
        return String.format (format,
                getCountry(context),
                getBrandInfo (),
                getModelInfo (),
                getDeviceInfo (),
                getScreenResolution(context),
                getAndroidVersion (),
                getPackageNameInfo(context),
                getAppVersionInfo (context),
                getLocale(context),
                getGooglePlayVersion(context));
    }

    public static String getCountry (@Nullable final Context context)
    {
        final String ret;
        if (context == null)
        {
            ret = "Country: unknown";
        }
        else
        {
            final TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Locale.US gives locale-independent upper-casing, so a device language with special
            // casing rules cannot change the ISO letters. With no network country the result is
            // just "Country: ".
            ret = String.format ("Country: %s", mTelephonyMgr.getNetworkCountryIso ().toUpperCase (Locale.US));
        }
        return ret;
    }

    public static String getModelInfo ()
    {
        return String.format ("Model: %s", Build.MODEL);
    }

    public static String getAndroidVersion ()
    {
        return String.format ("OS Version: %s (API %d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    public static String getScreenResolution (@Nullable final Context context)
    {
        final String ret;
        if (context == null)
        {
            ret = "Screen resolution: unknown";
        }
        else
        {
            final DisplayMetrics dm = new DisplayMetrics ();
            final WindowManager wm = (WindowManager) context.getSystemService (Context.WINDOW_SERVICE);
            wm.getDefaultDisplay ().getMetrics (dm);
            // Height is printed before width, so a portrait 1080 × 1920 screen at density 3 prints
            // "1920x1080 (3.0)". The default-locale format may print the density with a comma.
            ret = String.format ("Screen resolution: %dx%d (%.1f)", dm.heightPixels, dm.widthPixels, dm.density);
        }

        return ret;
    }

    public static String getBrandInfo ()
    {
        return String.format ("Brand: %s", Build.BRAND);
    }

    public static String getDeviceInfo ()
    {
        return String.format ("Device: %s", Build.DEVICE);
    }

    public static String getLocale (@Nullable final Context context)
    {
        // The display name is in the device's default language, for example "English (United
        // States)".
        return (context == null) ? "Locale: unknown" : String.format ("Locale: %s", context.getResources().getConfiguration().locale.getDisplayName());
    }

    public static String getPackageNameInfo (@Nullable final Context context)
    {
        String packageName = "unknown";
        if (context != null)
        {
            try
            {
                // A NameNotFoundException is ignored, which leaves the value "unknown".
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo (context.getPackageName(), 0);
                packageName = packageInfo.packageName;
            }
            catch (PackageManager.NameNotFoundException ignore)
            {
            }
        }
        return String.format ("Package Name: %s", packageName);
    }

    public static String getAppVersionInfo(@Nullable final Context context)
    {
        String version = "unknown";
        if (context != null)
        {
            try
            {
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo (context.getPackageName(), 0);
                // Combines the version name and version code as "name (release code)".
                version = packageInfo.versionName + " (release " + packageInfo.versionCode + ")";
            }
            catch (PackageManager.NameNotFoundException ignore)
            {
            }
        }
        return String.format ("App Version: %s", version);
    }

    public static String getGooglePlayVersion(@Nullable final Context context)
    {
        String playVersion = "unknown";
        if (context != null)
        {
            try
            {
                // Looks up the Google Play services package by name; if it is not installed, the
                // value stays "unknown".
                final PackageInfo pInfo = context.getPackageManager().getPackageInfo ("com.google.android.gms", 0);
                playVersion = pInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException ignore)
            {
            }
        }
        return String.format ("Google Play Version: %s", playVersion);
    }
}
