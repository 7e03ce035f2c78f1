// Stand-in for recyclerview-animators' FlipInTopXAnimator: items flip in and out about their X axis.
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

/**
 * Added items turn down from -90 degrees about the X axis, removed items turn up to 90 degrees,
 * moved items slide to their new place; a holder that implements AnimateViewHolder animates
 * itself, and counts as done after the usual duration at the latest. Changes are not animated.
 */
public class FlipInTopXAnimator extends SimpleItemAnimator {

    protected Interpolator mInterpolator = new DecelerateInterpolator();

    private final List<RecyclerView.ViewHolder> mPendingRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> mPendingAdditions = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> mPendingMoves = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> mRunning = new ArrayList<>();

    public FlipInTopXAnimator() {
    }

    public FlipInTopXAnimator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).preAnimateRemoveImpl(holder);
        }
        mPendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).preAnimateAddImpl(holder);
        } else {
            holder.itemView.setRotationX(-90f);
        }
        mPendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        // The view is laid out at its new place already: start it where it was.
        fromX += (int) view.getTranslationX();
        fromY += (int) view.getTranslationY();
        endAnimation(holder);
        if (fromX == toX && fromY == toY) {
            dispatchMoveFinished(holder);
            return false;
        }
        view.setTranslationX(fromX - toX);
        view.setTranslationY(fromY - toY);
        mPendingMoves.add(holder);
        return true;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromX, int fromY, int toX, int toY) {
        if (oldHolder == newHolder) {
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        }
        // Changes end at once with no animation, unlike the library's animator, which fades the
        // old holder out and the new one in.
        dispatchChangeFinished(oldHolder, true);
        if (newHolder != null) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    /**
     * Starts removals, moves and additions together, unlike the library's animator, which runs
     * removals first and holds moves and additions back until those end.
     */
    @Override
    public void runPendingAnimations() {
        for (RecyclerView.ViewHolder holder : mPendingRemovals) {
            start(holder, Kind.REMOVE);
        }
        for (RecyclerView.ViewHolder holder : mPendingMoves) {
            start(holder, Kind.MOVE);
        }
        for (RecyclerView.ViewHolder holder : mPendingAdditions) {
            start(holder, Kind.ADD);
        }
        mPendingRemovals.clear();
        mPendingMoves.clear();
        mPendingAdditions.clear();
    }

    private enum Kind { ADD, REMOVE, MOVE }

    private void start(final RecyclerView.ViewHolder holder, final Kind kind) {
        mRunning.add(holder);
        final ViewPropertyAnimatorListener listener = new ViewPropertyAnimatorListener() {
            private boolean mEnded = false;

            @Override
            public void onAnimationStart(View view) {
                if (kind == Kind.ADD) {
                    dispatchAddStarting(holder);
                } else if (kind == Kind.REMOVE) {
                    dispatchRemoveStarting(holder);
                } else {
                    dispatchMoveStarting(holder);
                }
            }

            @Override
            public void onAnimationEnd(View view) {
                if (mEnded) {
                    return;
                }
                mEnded = true;
                ViewCompat.animate(view).setListener(null);
                reset(view);
                mRunning.remove(holder);
                if (kind == Kind.ADD) {
                    dispatchAddFinished(holder);
                } else if (kind == Kind.REMOVE) {
                    dispatchRemoveFinished(holder);
                } else {
                    dispatchMoveFinished(holder);
                }
                if (!isRunning()) {
                    dispatchAnimationsFinished();
                }
            }

            @Override
            public void onAnimationCancel(View view) {
                reset(view);
            }
        };
        if (kind != Kind.MOVE && holder instanceof AnimateViewHolder) {
            if (kind == Kind.ADD) {
                ((AnimateViewHolder) holder).animateAddImpl(holder, listener);
            } else {
                ((AnimateViewHolder) holder).animateRemoveImpl(holder, listener);
            }
            // A holder that starts no animation of its own still ends after the usual time.
            holder.itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onAnimationEnd(holder.itemView);
                }
            }, kind == Kind.ADD ? getAddDuration() : getRemoveDuration());
            return;
        }
        ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView).setInterpolator(mInterpolator);
        if (kind == Kind.ADD) {
            animation.rotationX(0f).setDuration(getAddDuration());
        } else if (kind == Kind.REMOVE) {
            animation.rotationX(90f).setDuration(getRemoveDuration());
        } else {
            animation.translationX(0f).translationY(0f).setDuration(getMoveDuration());
        }
        animation.setListener(listener).start();
    }

    private static void reset(View view) {
        view.setRotationX(0f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).cancel();
        if (mPendingRemovals.remove(holder)) {
            reset(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        if (mPendingAdditions.remove(holder)) {
            reset(holder.itemView);
            dispatchAddFinished(holder);
        }
        if (mPendingMoves.remove(holder)) {
            reset(holder.itemView);
            dispatchMoveFinished(holder);
        }
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mRunning)) {
            ViewCompat.animate(holder.itemView).cancel();
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingRemovals)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingAdditions)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingMoves)) {
            endAnimation(holder);
        }
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return !mPendingRemovals.isEmpty() || !mPendingAdditions.isEmpty() || !mPendingMoves.isEmpty()
                || !mRunning.isEmpty();
    }
}
