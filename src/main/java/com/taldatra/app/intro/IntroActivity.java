/*
 * Runs the first-launch intro. onCreate forwards to RootMountNotAccessibleActivity when
 * "STORAGE_ROOT_REMOVED" is set, or to MainActivity once "INTRO_SEEN" is true; otherwise it builds
 * a non-swipeable pager with an underline indicator whose page listener sets the bottom buttons
 * and swiping per page. moveNext and moveSkip step through pages 0 to 6, and
 * R.bool.intro_show_trail_picker decides whether the picker page at PICK_TRAIL_POSITION is used:
 * with it the chosen trail goes through IabHandler.handleTrailClick, without it a trail is
 * activated directly. As the IabActivity it lends itself to the handler and receives
 * trailSelectionConfirmed, which opens the create-account page. It also shows croutons posted on
 * the EventBus and asks for location and storage permissions after a skip.
 */
package com.taldatra.app.intro;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.github.jrejaud.viewpagerindicator2.PageIndicator;
import com.github.jrejaud.viewpagerindicator2.UnderlinePageIndicator;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.util.CroutonUtil;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.FromXML;
import com.taldatra.app.util.SP;
import com.taldatra.app.widgets.NonSwipeableViewPager;
import com.taldatra.hamp.type.Selector;

import de.keyboardsurfer.android.widget.crouton.Style;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IntroActivity extends FragmentActivity implements IabActivity {
    public IntroFragmentAdapter mAdapter;

    // Private IAB handler
    private IabHandler mIabHandler = null;

    @State boolean mCreateAccountFragmentOn = false;
    /**
     * Index of the trail picker page; when the picker is off, page PICK_TRAIL_POSITION-1 (4) is
     * the last intro page and page 6 is reached by jumping.
     */
    public final static int PICK_TRAIL_POSITION = 5;
    /**
     * Request code passed with the permission request so its result can be told apart from other
     * requests of this activity.
     */
    private static final int MY_PERMISSIONS_REQUEST_RESULT = 14321;
    private NonSwipeableViewPager mPager;
    private PageIndicator mIndicator;
    private ArgbEvaluator mArgbEvaluator;

    @State
    public Selector mTrailPagerSelectedSelector = null;

    /**
     * Created in attachBaseContext on the main thread, so runnables posted through it run on the
     * UI thread; each new instance replaces the static handler.
     */
    public static Handler sUiHandler = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        sUiHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration comes before the redirect branches, so even an instance that finishes at
        // once stays registered until onDestroy; as a sticky subscriber it gets a pending
        // EventCrouton straight away.
        EventBus.getDefault().register(this);
        if(SP.getDef(this).contains("STORAGE_ROOT_REMOVED")) {
            Intent mapDownloadedIntent = new Intent(this, RootMountNotAccessibleActivity.class);
            startActivity(mapDownloadedIntent);
            finish();
        } else {
            boolean introSeen = SP.getDef(this).getBoolean("INTRO_SEEN", false);
            if (introSeen) {
                Intent mapDownloadedIntent = new Intent(this, MainActivity.class);
                startActivity(mapDownloadedIntent);
                finish();
            } else {

                setContentView(R.layout.intro_container);

                mAdapter = new IntroFragmentAdapter(this);
                mPager = (NonSwipeableViewPager) findViewById(R.id.pager);
                mPager.setAdapter(mAdapter);

                // Keeps up to six pages on each side alive, so for pages 0 to 6 every fragment
                // stays in memory and keeps its state while paging.
                mPager.setOffscreenPageLimit(6);
                mArgbEvaluator = new ArgbEvaluator();
                mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                               int positionOffsetPixels) {
                        //背景颜色改变
                        if (position < mAdapter.getCount() - 1) {
                            // Blends the current page colour into the next one by the scroll
                            // fraction; for example position 2 at offset 0.5 gives the midpoint of
                            // mutedColors[2] and mutedColors[3]. The last page is skipped because
                            // it has no next colour.
                            mPager.setBackgroundColor((Integer) mArgbEvaluator.evaluate(positionOffset,
                                    Constant.mutedColors[position], Constant.mutedColors[position + 1]));
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }
                });

                UnderlinePageIndicator ind = (UnderlinePageIndicator) findViewById(R.id.indicator);
                ind.setViewPager(mPager);
                ind.setFades(false);
                mIndicator = ind;

                mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }

                    @Override
                    public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int pos) {
                        Log.e("e", "Page selected " + pos);
                        // Pages 0 to 3 show Skip and Next, page 4 only Next, the picker page Back
                        // and Select with swiping off so a trail cannot be passed by swiping, and
                        // page 6 only the right button labelled Skip.
                        if (pos < 4) {
                            Button skipButton = (Button) findViewById(R.id.btnLeft);
                            skipButton.setText("Skip");
                            skipButton.setVisibility(View.VISIBLE);
                            Button nextButton = (Button) findViewById(R.id.btnRight);
                            nextButton.setText("Next");
                            nextButton.setVisibility(View.VISIBLE);
                            View separator = findViewById(R.id.btnSeparator);
                            separator.setVisibility(View.VISIBLE);

                            mPager.setAllowSwipe(true);
                        } else if (pos == 4) {
                            Button skipButton = (Button) findViewById(R.id.btnLeft);
                            skipButton.setVisibility(View.GONE);
                            Button nextButton = (Button) findViewById(R.id.btnRight);
                            nextButton.setText("Next");
                            nextButton.setVisibility(View.VISIBLE);
                            View separator = findViewById(R.id.btnSeparator);
                            separator.setVisibility(View.GONE);

                            mPager.setAllowSwipe(true);
                        } else if (pos == PICK_TRAIL_POSITION) {
                            Button back = (Button) findViewById(R.id.btnLeft);
                            back.setText("Back");
                            back.setVisibility(View.VISIBLE);
                            Button select = (Button) findViewById(R.id.btnRight);
                            select.setText("Select");
                            select.setVisibility(View.VISIBLE);
                            View separator = findViewById(R.id.btnSeparator);
                            separator.setVisibility(View.VISIBLE);

                            mPager.setAllowSwipe(false);

                        } else if (pos == 6) {
                            Button back = (Button) findViewById(R.id.btnLeft);
                            back.setText("Back");
                            back.setVisibility(View.GONE);
                            Button finish = (Button) findViewById(R.id.btnRight);
                            finish.setText("Skip");
                            finish.setVisibility(View.VISIBLE);
                            View separator = findViewById(R.id.btnSeparator);
                            separator.setVisibility(View.GONE);

                            mPager.setAllowSwipe(false);

                        }
                    }
                });

                // The refresh and the network-state receiver start only when the intro is actually
                // shown, never on the redirect paths.
                SyncUtils.TriggerRefresh();
                NetworkUtils.setNetworkStateReceiver( true);

            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler exists only after initializeIab has run, hence the null check before
        // disposing it.
        EventBus.getDefault().unregister(this);
        if (mIabHandler != null) {
            mIabHandler.disposeWhenFinished();
        }

    }

    @FromXML
    public void moveNext(@Nullable View v) {
        // With the picker, earlier pages advance by one, the picker hands the selected trail to
        // IabHandler or shows a crouton if none is chosen, and later pages open
        // DisclaimerActivity. Without it, page 4 activates the trail with a null selector and
        // shows the mobile-data dialog instead of advancing.
        if (getResources().getBoolean(R.bool.intro_show_trail_picker)) {
            if (mPager.getCurrentItem() < PICK_TRAIL_POSITION) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            } else if (mPager.getCurrentItem() == PICK_TRAIL_POSITION) {
                if (mTrailPagerSelectedSelector == null) {
                    EventBus.getDefault().post(new EventCrouton("No trail selected", Style.ALERT));
                } else {
                    // Leaving the picker happens later through trailSelectionConfirmed, called
                    // directly or after the confirm dialog, not here.
                    mIabHandler.handleTrailClick(mTrailPagerSelectedSelector);
                }
            } else if (mPager.getCurrentItem() > PICK_TRAIL_POSITION) {
                Intent intent = new Intent(this, DisclaimerActivity.class);
                startActivity(intent);
                finish();
                // Called after startActivity and finish so the slide animation replaces the
                // default transition for this change.
                overridePendingTransition(R.anim.slide_in_from_right_old, R.anim.slide_out_to_left_old);
            }
        } else {
            if (mPager.getCurrentItem() < PICK_TRAIL_POSITION-1) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            } else if (mPager.getCurrentItem() == PICK_TRAIL_POSITION-1) {
                ConfirmSelectedTrailDialog.activateTrail(null, this);
                UseMobileDialog.showDialog(this);
            } else if (mPager.getCurrentItem() != PICK_TRAIL_POSITION && mPager.getCurrentItem() > PICK_TRAIL_POSITION) {
                Intent intent = new Intent(this, DisclaimerActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_from_right_old, R.anim.slide_out_to_left_old);
            }
        }
    }


    @FromXML
    public void moveSkip(View v) {
        // With the picker, earlier pages jump straight to it and request permissions 300 ms later;
        // on the picker and on page 6 it steps back one page.
        if (getResources().getBoolean(R.bool.intro_show_trail_picker)) {
            if (mPager.getCurrentItem() < PICK_TRAIL_POSITION) {
                mPager.setCurrentItem(PICK_TRAIL_POSITION, true);
                // ask for permissions shortly after the page change
                sUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // true lets requestPermissions show a rationale dialog instead of the
                        // system prompt when one is due; the 300 ms delay lets the page change
                        // start first.
                        requestPermissions(true);
                    }
                }, 300);
            } else if (mPager.getCurrentItem() == PICK_TRAIL_POSITION) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
            } else if (mPager.getCurrentItem() == 6) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
            }

        } else {
            // Without the picker, earlier pages jump to page 4 and request permissions the same
            // way.
            if (mPager.getCurrentItem() < PICK_TRAIL_POSITION) {
                mPager.setCurrentItem(PICK_TRAIL_POSITION-1, true);
                // ask for permissions shortly after the page change
                sUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestPermissions(true);
                    }
                }, 300);
            } else if (mPager.getCurrentItem() != PICK_TRAIL_POSITION && mPager.getCurrentItem() == 6) {
                // Steps back two pages, from 6 to 4, passing over the unused picker page.
                mPager.setCurrentItem(mPager.getCurrentItem() - 2, true);
            }

        }

    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventCrouton crouton) {
        // Sticky and on the main thread, so a crouton posted before this activity registered is
        // still shown, and the UI call runs on the right thread.
        CroutonUtil.showCrouton(this, crouton);
    }

    /**
     * Computes the navigation bar size as the gap between real and usable display size along the
     * axis the rotation makes vertical; for example real height 1920 and usable 1794 in portrait
     * give 126. Returns 0 below API 17 or when there is no gap.
     */
    int getSoftButtonsBarHeight() {
        // getRealMetrics is only available with API 17 and +
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int m_rot = d.getRotation();
            DisplayMetrics metrics = new DisplayMetrics();
            int usableHeight = 0;
            int realHeight = 0;
            int usableWidth = 0;
            int realWidth = 0;

            if (m_rot == Surface.ROTATION_0 || m_rot == Surface.ROTATION_180) {
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                usableHeight = metrics.heightPixels;
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                realHeight = metrics.heightPixels;
                if (realHeight > usableHeight)
                    return realHeight - usableHeight;
                else
                    return 0;
            } else if (m_rot == Surface.ROTATION_90 || m_rot == Surface.ROTATION_270) {
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                usableWidth = metrics.widthPixels;
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                realWidth = metrics.widthPixels;
                if (realWidth > usableWidth)
                    return realWidth - usableWidth;
                else
                    return 0;
            }
            return 0;
        }
        return 0;
    }

    int getStatusBarHeight() {
        int result = 0;
        // Looks up the framework dimen by name; an id of 0 means it was not found, and 0 is
        // returned.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void trailSelectionConfirmed() {
        // The create-account fragment is enabled in the adapter before the page change that moves
        // to it: with the picker that is the next page, without it page 6 is jumped to without
        // animation.
        mAdapter.turnOnCreateAccountFragment();
        if (getResources().getBoolean(R.bool.intro_show_trail_picker)) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        } else {
            mPager.setCurrentItem(6, false);
        }
        // Triggers another sync refresh now that a trail has been chosen.
        SyncUtils.TriggerRefresh();
    }

    @Override
    public Activity getActivity() {
        return this;
    }


    @Override
    public void setActiveTrail(Selector selector) {
        mTrailPagerSelectedSelector = selector;
    }


    @Override
    public void initializeIab() {
        // Creating the handler starts billing setup at once through its constructor; until then
        // mIabHandler is null.
        mIabHandler = new IabHandler(this);
    }

    @Override
    public IabHandler getIabHandler() {
        return mIabHandler;
    }

    /**
     * Allow runs requestPermissions with false, so the rationale is not shown again and the system
     * prompt appears; Deny only closes the dialog.
     */
    void showRationale(@StringRes int rationale_res) {
        new AlertDialog.Builder(this)
                .setMessage(rationale_res)
                .setPositiveButton(R.string.permission_button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(false);
                    }
                })
                .setNegativeButton(R.string.permission_button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void syncOverMobile() {
    }

    /**
     * Collects only the permissions not yet granted and does nothing if all are granted; otherwise
     * a due rationale is shown first, and the missing permissions are requested together only when
     * none is due or maybeShowRationale is false.
     */
    private void requestPermissions(boolean maybeShowRationale) {
        List<String> permList = new ArrayList<>();
        permList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> permsToRequest = new ArrayList<>();
        for (String perm : permList) {
            int permissionCheck = ContextCompat.checkSelfPermission(
                    getActivity(), perm);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permsToRequest.add(perm);
            }
        }

        if (!permsToRequest.isEmpty()) {
            // Storage rationale takes precedence and is checked even when only location is
            // missing, so location's rationale shows only when storage has none due.
            if (maybeShowRationale && ActivityCompat.shouldShowRequestPermissionRationale(
                    getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showRationale(R.string.permission_storage_rationale);
            } else if (maybeShowRationale && ActivityCompat.shouldShowRequestPermissionRationale(
                    getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {

                showRationale(R.string.permission_location_rationale);
            } else {
                String[] ps = new String[permsToRequest.size()];
                // toArray fills the pre-sized array; requestPermissions needs a String array
                // rather than a List.
                ps = permsToRequest.toArray(ps);
                ActivityCompat.requestPermissions(getActivity(), ps, MY_PERMISSIONS_REQUEST_RESULT);
            }
        }
    }

}
