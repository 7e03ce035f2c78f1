/*
 * View holder for a region header row. bind fills the title and subtitle from a MapRegion, and an
 * arrow image shows whether the region is expanded. setExpanded sets the arrow straight to 180 or
 * 0 degrees, while onExpansionToggled plays a 200 ms rotation. Both leave the arrow alone below
 * Honeycomb. The four item-animator hooks are empty, so add and remove animations do nothing for
 * this holder.
 */
package com.taldatra.app.adapters.offlinemaps;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.taldatra.app.R;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

public class MapRegionViewHolder extends ParentViewHolder implements AnimateViewHolder {

    private static final float INITIAL_POSITION = 0.0f;
    private static final float ROTATED_POSITION = 180f;
    
    private final TextView mTitleTextView;
    private final TextView mSubTitleTextView;
    /**
     * The padlock is only looked up and exposed through the getter. Nothing in this class sets its
     * image or visibility.
     */
    private final ImageView mPadlockImageView;

    @NonNull
    private final ImageView mArrowExpandImageView;

    public MapRegionViewHolder(@NonNull View itemView) {
        super(itemView);

        mTitleTextView = (TextView) itemView.findViewById(R.id.title);
        mSubTitleTextView = (TextView) itemView.findViewById(R.id.subtitle);
        mPadlockImageView = (ImageView) itemView.findViewById(R.id.padlock);
        mArrowExpandImageView = (ImageView) itemView.findViewById(R.id.arrow);
    }
    
    public ImageView getPadlockImageView() {
        return mPadlockImageView;
    }

    public void bind(@NonNull MapRegion mapRegion) {
        mTitleTextView.setText(mapRegion.getName());
        mSubTitleTextView.setText(mapRegion.getSubtitle());
    }

    @SuppressLint("NewApi")
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);

        // View.setRotation exists only from API 11, which is why the NewApi lint warning is
        // suppressed. On older devices the arrow keeps its default orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        if (expanded) {
            mArrowExpandImageView.setRotation(ROTATED_POSITION);
        } else {
            mArrowExpandImageView.setRotation(INITIAL_POSITION);
        }
    }

    @Override
    public void onExpansionToggled(boolean expanded) {
        super.onExpansionToggled(expanded);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        RotateAnimation rotateAnimation;
        // With expanded true the arrow turns from 180 back to 0 degrees. Otherwise it turns from
        // -180 to 0, so the two directions spin opposite ways. Both turns pivot on the arrow's own
        // centre (0.5, 0.5 relative to itself).
        if (expanded) { 
            rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                    INITIAL_POSITION,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        } else { 
            rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                    INITIAL_POSITION,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        }

        rotateAnimation.setDuration(200);
        // Fill-after keeps the arrow at the animation's end angle when the 200 ms run finishes,
        // instead of snapping back to the start angle.
        rotateAnimation.setFillAfter(true);
        mArrowExpandImageView.startAnimation(rotateAnimation);
    }

    /**
     * Leaving these item-animator hooks empty means header rows get no add or remove animation.
     */
    @Override
    public void preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {

    }

    @Override
    public void animateRemoveImpl(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener) {

    }

    @Override
    public void preAnimateAddImpl(RecyclerView.ViewHolder holder) {

    }

    @Override
    public void animateAddImpl(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener) {

    }
    
}
