/*
 * A modal list popup that sizes itself from the app's current screen configuration and resizes
 * when that configuration changes. Construction registers it with the shared
 * ConfigurationChangeManager held on MainActivity, and dismissal unregisters it. Each notification
 * in between recomputes the size and shows the popup again.
 */
package com.taldatra.app.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;

public class ConfigurationAwareListPopupWindow extends ListPopupWindow implements ConfigurationChangeClient
{
    private static final int RIGHT_PADDING_DP = 10;
    /**
     * This field is static, so each constructor call overwrites the width used by every instance's
     * later computeSize.
     */
    private static int TARGET_WIDTH_DP = 230;

    public ConfigurationAwareListPopupWindow(Context context, View targetView, int target_width_dp)
    {
        super(context);
        TARGET_WIDTH_DP = target_width_dp;
        init(context, targetView);
    }

    /**
     * initialize popup window
     * @param context
     * @param targetView
     */
    private void init(final Context context, View targetView)
    {
        setAnchorView(targetView);
        setModal(true);
        setListSelector(ContextCompat.getDrawable(context, R.drawable.list_selector));
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
        // The dismiss listener is the only place the window is removed, so a window that is never
        // dismissed stays registered with the manager.
        MainActivity.sConfigurationChangeManager.addClient(this);
        final ConfigurationAwareListPopupWindow window = this;
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MainActivity.sConfigurationChangeManager.removeClient(window);
            }
        });
        computeSize();
    }

    public void computeSize()
    {
        Configuration configuration = MainActivity.sConfiguration;
        float density = MainActivity.sDensity;
        int width = (int)(configuration.screenWidthDp * density);
        // Width is the smaller of the screen width and the target, both in pixels. At density 2, a
        // 360 dp screen gives 720 px and a 230 dp target gives 460 px, so 460 px is used.
        width = (int)Math.min(width, TARGET_WIDTH_DP * density);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Shifts the popup left by its own width plus 10 dp; with 460 px at density 2 the offset
        // is -480.
        setHorizontalOffset(-(int)(width + RIGHT_PADDING_DP * density));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            setAnimationStyle(R.style.PopupVersionsAnimation);
        }
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration configuration, float density)
    {
        computeSize();
        show();
    }
}
