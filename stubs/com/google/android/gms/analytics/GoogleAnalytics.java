package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for Google Play services' GoogleAnalytics (no analytics service here): makes trackers
 * whose tracking id is read from the tracker configuration XML (a string named ga_trackingId).
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        // Another application context gets a new instance here, while the real GoogleAnalytics
        // keeps one instance for the whole process.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser xml = mContext.getResources().getXml(configResId)) {
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG && "string".equals(xml.getName())
                        && "ga_trackingId".equals(xml.getAttributeValue(null, "name"))) {
                    trackingId = xml.nextText().trim();
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("GAv4", "Cannot read tracker configuration " + configResId, e);
        }
        return new Tracker(trackingId);
    }
}
