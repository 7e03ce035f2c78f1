/*
 * A ClickableSpan that, when its view is not focusable, normalises the stored address and posts an
 * EventLaunchBrowser carrying an ACTION_VIEW intent on the default EventBus. Opening the browser
 * is left to whoever subscribes to that event.
 */
package com.taldatra.app.widgets.links;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.taldatra.app.util.Events.EventLaunchBrowser;

import org.greenrobot.eventbus.EventBus;

/**
 * A web address in a description or comment, drawn as a link. A tap asks the main activity to open
 * it in the browser; while the text is being edited a tap only places the cursor.
 */
public class MyHttpSpan extends ClickableSpan {

    private final String mUrl;

    public MyHttpSpan(String url) {
        mUrl = url;
    }

    @Override
    public void onClick(View view) {
        // A focusable view is being edited, as for LinkClickableSpan.
        if (!view.isFocusable()) {
            // Surrounding spaces are dropped so they do not end up inside the parsed Uri.
            String url = mUrl.trim();
            // "www.example.org" typed without a scheme would not open in a browser.
            if (!url.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
                url = "http://" + url;
            }
            // Posting decouples the span from any activity: subscribers to EventLaunchBrowser
            // receive the intent.
            EventBus.getDefault().post(new EventLaunchBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        }
    }
}
