/*
 * MapViewWithLoading posts true and then false around camera animations and map touches.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

/**
 * The map camera started moving (animation or touch) or came to rest. Posted sticky.
 */
public class EventMapCameraState {

    private final boolean mMoving;

    public EventMapCameraState(boolean moving) {
        mMoving = moving;
    }

    public boolean isMoving() {
        return mMoving;
    }
}
