/*
 * Callback for objects that must adjust when the screen configuration changes.
 */
package com.taldatra.app.widgets;

import android.app.Activity;
import android.content.res.Configuration;

public interface ConfigurationChangeClient
{
    void onConfigurationChanged(Activity mActivity, Configuration config, float density);
}
