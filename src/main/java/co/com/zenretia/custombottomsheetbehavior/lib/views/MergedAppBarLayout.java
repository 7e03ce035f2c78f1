/*
 * An app bar whose visibility follows sticky EventMergedAppBarVisibility events. It registers with
 * the default EventBus only while attached, and because the event is sticky the last posted
 * visibility is applied right on attach. It also forwards a navigation click listener to the first
 * Toolbar among its direct children.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.views;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import co.com.zenretia.custombottomsheetbehavior.lib.appbar.EventMergedAppBarVisibility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The app bar that merges into the top of the expanded detail sheet. It shows only while the
 * sheet is expanded (EventMergedAppBarVisibility); its toolbar is its first Toolbar child.
 */
public class MergedAppBarLayout extends AppBarLayout {

    public MergedAppBarLayout(Context context) {
        this(context, null);
    }

    public MergedAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hidden until the sheet first expands.
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Guarded so a second attach without a detach does not register twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregister before leaving the window so the bus holds no reference to a detached view.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    private Toolbar toolbar() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Toolbar) {
                return (Toolbar) getChildAt(i);
            }
        }
        return null;
    }

    public void setNavigationOnClickListener(View.OnClickListener listener) {
        // Only direct children are searched; with no Toolbar the listener is dropped without
        // notice.
        Toolbar toolbar = toolbar();
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(listener);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventMergedAppBarVisibility ev) {
        setVisibility(ev.isVisible() ? VISIBLE : INVISIBLE);
    }
}
