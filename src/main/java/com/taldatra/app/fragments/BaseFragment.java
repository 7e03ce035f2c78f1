/*
 * Gives the screen fragments one shared lifecycle. The view is inflated from the subclass's layout
 * and bound to aq, and the preference listener is registered in onActivityCreated and unregistered
 * in onDestroy. Hooks are collected in three lists that onCreateAnimator copies and runs, right
 * away when there is no animation or else when the animation ends. Over an exit animation
 * mFragmentAnimatingExit is true, and its end posts an EventAnimationFinished. The layout, menu
 * and title ids come from the subclass.
 */
package com.taldatra.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.taldatra.app.R;
import com.taldatra.app.util.Events.EventAnimationFinished;
import com.taldatra.app.util.SP;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screen fragments: inflates the screen's layout, binds an AQuery to it, keeps the
 * subclass's preference listener registered while the fragment lives, sets up the screen's own
 * toolbar, runs the subclass's hooks when the screen has come on or gone off screen, and tells the
 * activity while its exit animation runs.
 */
public abstract class BaseFragment extends Fragment implements IfBaseFragment {

    /** Bound to the fragment's view; MainActivity also reaches into it. */
    public AQuery aq;

    /**
     * Subclasses assign their listener before super.onActivityCreated, which registers it;
     * onDestroy unregisters it.
     */
    protected SharedPreferences.OnSharedPreferenceChangeListener mSPListener;

    /**
     * True only from the start to the end of an exit animation.
     */
    private boolean mFragmentAnimatingExit = false;

    /**
     * Filled by the add...Always methods and emptied in onDestroyView; a hook runs on every
     * matching transition, not once, and adding the same runnable twice runs it twice.
     */
    private final List<Runnable> mRunAfterFragmentEntered = new ArrayList<>();
    private final List<Runnable> mRunAfterUserExit = new ArrayList<>();
    private final List<Runnable> mRunAfterUserExitToLeft = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment manager adds the view to the container itself, so it is not attached here.
        View view = inflater.inflate(layoutResourceId(), container, false);
        aq = new AQuery(getActivity(), view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A subclass may return a view it inflated itself, so bind to the view actually shown.
        aq = new AQuery(getActivity(), view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mSPListener != null) {
            SP.getDef().registerOnSharedPreferenceChangeListener(mSPListener);
        }
    }

    @Override
    public void onDestroy() {
        if (mSPListener != null) {
            // The listener in the field now is the one removed, so the field should not be
            // reassigned after it is registered.
            SP.getDef().unregisterOnSharedPreferenceChangeListener(mSPListener);
        }
        super.onDestroy();
    }

    /** Runs every time the fragment has come on screen. */
    public void addRunAfterFragmentEnteredAlways(Runnable runnable) {
        mRunAfterFragmentEntered.add(runnable);
    }

    /** Runs every time the user has left the fragment. */
    public void addRunAfterUserExitAlways(Runnable runnable) {
        mRunAfterUserExit.add(runnable);
    }

    /**
     * Runs every time the user has left the fragment to the left, that is back up to a screen of a
     * lower level; going on to a deeper screen keeps the fragment as it is.
     */
    public void addRunAfterUserExitToLeftAlways(Runnable runnable) {
        mRunAfterUserExitToLeft.add(runnable);
    }

    @Override
    public void onDestroyView() {
        // The runnables hold the views of this view's life; onActivityCreated adds them anew.
        mRunAfterFragmentEntered.clear();
        mRunAfterUserExit.clear();
        mRunAfterUserExitToLeft.clear();
        super.onDestroyView();
    }

    /**
     * Every show and hide of a screen comes here with the animation FragmentSwitchingActivity set
     * (0 for none). The entered / exited runnables run once the animation has ended; while an exit
     * animation runs, croutons wait, and its end is posted so that they show then.
     */
    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // Without an activity no animator can be inflated, so the platform default is used and no
        // hook runs.
        if (getActivity() == null) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
        // Copied now, so hooks added or cleared while the animation runs do not change what runs
        // at its end.
        final List<Runnable> after = new ArrayList<>();
        if (enter) {
            after.addAll(mRunAfterFragmentEntered);
        } else {
            after.addAll(mRunAfterUserExit);
            // Only the slide_out_to_left animator adds the to-left hooks; an exit with any other
            // animation, or with none, runs mRunAfterUserExit alone.
            if (nextAnim == R.animator.slide_out_to_left) {
                after.addAll(mRunAfterUserExitToLeft);
            }
        }
        if (nextAnim == 0) {
            // The hooks run at once, and returning null means no animation is played.
            runAll(after);
            return null;
        }
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (!enter) {
                    // Set at start rather than when the animator is made, so the flag covers only
                    // the time the exit actually runs.
                    mFragmentAnimatingExit = true;
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!enter) {
                    mFragmentAnimatingExit = false;
                    // The flag is cleared before posting, so subscribers already see the fragment
                    // as no longer animating.
                    EventBus.getDefault().post(new EventAnimationFinished(EventAnimationFinished.AnimationType.FRAGMENT_EXIT));
                }
                // Exit hooks run after the event has been posted, enter hooks when the enter
                // animation ends.
                runAll(after);
            }
        });
        return animator;
    }

    private static void runAll(List<Runnable> runnables) {
        for (Runnable runnable : runnables) {
            runnable.run();
        }
    }

    public boolean isFragmentAnimatingExit() {
        return mFragmentAnimatingExit;
    }

    /**
     * Screens whose layout holds a toolbar_legacy get their menu, title and a back arrow there;
     * screens with richer toolbars override this.
     */
    @Override
    public void prepareActionBar() {
        if (getView() == null) {
            return;
        }
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar_legacy);
        if (toolbar == null) {
            return;
        }
        // Cleared first, so calling prepareActionBar again does not add the menu items a second
        // time.
        toolbar.getMenu().clear();
        // 0 means no menu; likewise a title id of 0 leaves the toolbar's title as it is.
        if (menuResourceId() != 0) {
            toolbar.inflateMenu(menuResourceId());
        }
        if (titleResourceId() != 0) {
            toolbar.setTitle(titleResourceId());
        }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow does the same as the system back key.
                getActivity().onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Toolbar items take the same path as options menu items, through the fragment's
                // own onOptionsItemSelected.
                return onOptionsItemSelected(item);
            }
        });
    }

    @Override
    public @ColorRes int backgroundColor() {
        // Default colour resources; screens with other colours override these.
        return R.color.bg_default_grey;
    }

    @Override
    public @ColorRes int toolbarBackgroundColor() {
        return R.color.theme_default_primary;
    }
}
