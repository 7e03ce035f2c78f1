/*
 * Places a floating action button on the sheet's top edge and shows or hides it from sticky
 * EventBottomSheetPosition events. The position is how far the sheet's top sits above the bottom
 * of the button's parent. update combines that position with the allow flag. EventForceFabToState
 * re-runs update with the last known position. The button is registered with the default EventBus
 * only while attached.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.views;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.EventBottomSheetPosition;
import co.com.zenretia.custombottomsheetbehavior.lib.utils.DimensionUtils;

import com.taldatra.app.util.Events.EventForceFabToState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A floating action button riding on the top edge of the detail sheet. It shows while the sheet
 * is between its peek and its anchor height and the app allows it, and hides when the sheet is
 * lower (the map needs the room) or higher (the sheet's own views take over).
 */
public class MergedFloatingActionButton extends FloatingActionButton {

    /**
     * -1 means no position has arrived yet; update does nothing until one does, so the button
     * keeps its initial state.
     */
    private int mSheetPosition = -1;
    private boolean mAllowedToShow = true;

    public MergedFloatingActionButton(Context context) {
        this(context, null);
    }

    public MergedFloatingActionButton(Context context, AttributeSet attrs) {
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

    public void setAllowedToShow(boolean allowedToShow) {
        mAllowedToShow = allowedToShow;
        update();
    }

    private void update() {
        if (mSheetPosition < 0) {
            return;
        }
        // Both ends are inclusive: with peek 200 px and anchor 800 px, positions 200 through 800
        // show the button and 199 hides it.
        boolean show = mAllowedToShow
                && mSheetPosition >= DimensionUtils.getPeekHeight(getContext())
                && mSheetPosition <= DimensionUtils.getAnchorHeight(getContext());
        View parent = (View) getParent();
        // When hidden, the translation is left as it was; the next shown position sets it again.
        if (show && parent != null) {
            // Centre the button on the sheet's top edge.
            int sheetTop = parent.getHeight() - mSheetPosition;
            // Example: a parent 1920 px high with the sheet at 600 gives sheetTop 1320; a 112 px
            // button laid out at top 100 has its centre at 156, so it moves by 1164.
            setTranslationY(sheetTop - (getTop() + getHeight() / 2));
        }
        if (show) {
            show();
        } else {
            hide();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBottomSheetPosition ev) {
        mSheetPosition = ev.position();
        update();
    }

    /**
     * Puts the button back where the sheet's last position says it belongs.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventForceFabToState ev) {
        update();
    }
}
