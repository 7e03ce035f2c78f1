package co.com.zenretia.custombottomsheetbehavior.lib.views;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;
import android.view.View;

import co.com.zenretia.custombottomsheetbehavior.lib.appbar.EventScrollAppBarVisibility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The app bar floating over the map. It slides up out of sight while the detail sheet is
 * expanded (EventScrollAppBarVisibility), where the merged app bar takes its place.
 */
public class ScrollAppBarLayout extends AppBarLayout {

    private static final long ANIMATION_DURATION_MS = 200;

    public ScrollAppBarLayout(Context context) {
        this(context, null);
    }

    public ScrollAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final EventScrollAppBarVisibility ev) {
        if (getBottom() == 0) {
            // delivered at registration, before the first layout: the bar's bottom is not known yet
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    removeOnLayoutChangeListener(this);
                    onEvent(ev);
                }
            });
            return;
        }
        animate().cancel();
        animate().translationY(ev.isVisible() ? 0 : -getBottom()).setDuration(ANIMATION_DURATION_MS).start();
    }
}
