/*
 * Builds the navigation drawer's header row and keeps it current: profile photo, display name,
 * last location, elevation and age of the last fix, all read from the default shared preferences.
 * A preference listener reacts to the id, image, SELECTED_DISTANCE and SELECTED_ELEVATION keys,
 * and an EventBus subscription re-renders the age text on every EventSecondlyTimer event. The
 * refresh methods act only on views that getView has cached, so before the first getView they do
 * nothing. Clicking the header posts a sticky EventDetailUserReloadUser for the own user, and a
 * one-time tooltip is overlaid once initial sync is complete.
 */
package com.taldatra.app.adapters.navdrawer;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Coordinates;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.Events.EventDetailUserReloadUser;
import com.taldatra.app.util.Events.EventSecondlyTimer;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.format.ElevationFormatter;
import com.taldatra.app.util.format.MileageFormatter;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.util.pictures.ProfilePictures;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;

public class NavDrawerHeaderItem implements NavDrawerItem {

    /**
     * Set when the id or image preference changes; getView clears it and reloads the photo, which
     * covers changes made while no image view was cached.
     */
    private boolean reloadProfileImage = false;

    /**
     * An id change only flags a reload for the next getView, while an image change also reloads at
     * once when an image view is cached; distance and elevation key changes re-render just their
     * own text.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("id")) {
                reloadProfileImage = true;
            } else if (key.equals("image")) {
                reloadProfileImage = true;
                reloadProfileImage();
            } else if (key.equals("SELECTED_DISTANCE")) {
                refreshLocation();
            } else if (key.equals("SELECTED_ELEVATION")) {
                refreshElevation();
            }
        }
    };

    public NavDrawerHeaderItem() {
        // Registered when the object is built. The drawer's activity takes it off the bus when it
        // is destroyed; the listener lasts as long as the preferences keep this object.
        SP.getDef().registerOnSharedPreferenceChangeListener(mSPListener);
        // EventBus rejects a second registration of the same object with EventBusException, which
        // is swallowed here so construction still succeeds.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) { }
    }

    @Override
    public int getViewType() {
        // The enum ordinal serves as the view type, so recycled views are only handed to items of
        // the same row kind.
        return NavDrawerListAdapter.RowType.HEADER_ITEM.ordinal();
    }

    /**
     * convertView, when given, supplies the image view to cache. With a null argument it must
     * already be set.
     */
    private void doReloadProfileImage(View convertView) {
        if (convertView != null) {
            mProfileImageView = (ImageView) convertView.findViewById(R.id.drawer_profile_photo);
        }

        // The photo is looked up by the id preference, falling back to Constants.DEFAULT_ME_ID, at
        // FULL size with a circular center crop.
        Bitmap profilePhoto = ProfilePictures.getInstance().getCircleCenterCrop(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID), ProfilePictures.Size.FULL);
        mProfileImageView.setImageDrawable(new BitmapDrawable(MyApplication.getInstance().getResources(), profilePhoto));
    }

    /**
     * Guarded because doReloadProfileImage(null) reuses the cached image view; with none cached
     * the reload waits for getView via the flag.
     */
    private void reloadProfileImage() {
        if (mProfileImageView != null) {
            doReloadProfileImage(null);
        }
    }

    /**
     * Views of the most recently bound header row; the preference listener, the timer event and
     * the header click work on these.
     */
    private ImageView mProfileImageView = null;
    private TextView mTvLoc = null;
    private TextView mTvEle = null;
    private TextView mTvAgo = null;

    private void refreshLocation() {
        if (mTvLoc != null) {
            // Mileage text wins over coordinates. The contains checks keep a missing position from
            // showing as 0,0, since getInt would return the default 0.
            if (SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_MAIN")) {
                mTvLoc.setText(MileageFormatter.getInstance().meToString(false));
            } else if (SP.getDef().contains("LAST_ME_LOCATION_LATE6") && SP.getDef().contains("LAST_ME_LOCATION_LONE6")) {
                int late6 = SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0);
                int lone6 = SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0);
                mTvLoc.setText(Coordinates.convertLatLngToString(late6, lone6));
            } else {
                mTvLoc.setText("Last location: Unknown");
            }
        }
    }

    private void refreshElevation() {
        if (mTvEle != null) {
            // Without a stored elevation the text says unknown instead of formatting a default.
            if (SP.getDef().contains("LAST_ME_LOCATION_ELEME2")) {
                mTvEle.setText("Elevation: " + ElevationFormatter.getInstance().meToString());
            } else {
                mTvEle.setText("Last elevation: Unknown");
            }
        }
    }

    private void refreshAgo() {
        if (mTvAgo != null) {
            // The age is the current time minus LAST_ME_LOCATION_TIME, with 0 as the default when
            // no time is stored.
            String locAgo = Strings.prettyMsecAge(System.currentTimeMillis()-SP.getDef().getLong("LAST_ME_LOCATION_TIME", 0L), 5, "never");

            // The age is shown under the same conditions that give refreshLocation a known
            // position; otherwise it is emptied and set to GONE so it takes no space.
            if (SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_MAIN")) {
                mTvAgo.setText(locAgo);
                mTvAgo.setVisibility(View.VISIBLE);
            } else if (SP.getDef().contains("LAST_ME_LOCATION_LATE6") && SP.getDef().contains("LAST_ME_LOCATION_LONE6")) {
                mTvAgo.setText(locAgo);
                mTvAgo.setVisibility(View.VISIBLE);
            } else {
                mTvAgo.setText("");
                mTvAgo.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // A freshly inflated view always gets its photo; a recycled view keeps its photo unless
        // the reload flag is set.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_header, null);
            doReloadProfileImage(convertView);
        }
        if (reloadProfileImage) {
            // Cleared before reloading, so the flag is consumed exactly once per change even if
            // several changes came in.
            reloadProfileImage = false;
            doReloadProfileImage(convertView);
        }

        TextView tvName = (TextView) convertView.findViewById(R.id.drawer_profile_display_name);
        // Each bind replaces the cached views, so later refreshes target the row currently on
        // screen.
        mTvLoc = (TextView) convertView.findViewById(R.id.drawer_profile_last_location);
        mTvEle = (TextView) convertView.findViewById(R.id.drawer_profile_last_elevation);
        mTvAgo = (TextView) convertView.findViewById(R.id.drawer_profile_last_ago);

        tvName.setText(SP.getDef().getString("displayname", Constants.DEFAULT_DISPLAY_NAME));
        refreshLocation();
        refreshElevation();
        refreshAgo();

        // Replaced on every bind. A click hides the tooltip container if one is shown, then posts
        // a sticky event with the own id, display name and two absent optionals, so a subscriber
        // that registers later still receives it.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mToolTipView!=null){
                    View toolTip_container = mToolTipView.findViewById(R.id.toolTip_container);
                    if(toolTip_container!=null) {
                        toolTip_container.setVisibility(View.GONE);
                    }
                }
                EventBus.getDefault().postSticky(new EventDetailUserReloadUser(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID), SP.getDef().getString("displayname", Constants.DEFAULT_DISPLAY_NAME), Optional.absent(), Optional.absent()));
            }
        });

        //Tool tips
        showToolTip(convertView);

        return convertView;
    }


    /**
     * Set once the tooltip is inflated; while non-null, no further tooltip is scheduled.
     */
    private View mToolTipView = null;

    private void showToolTip(final View convertView) {

        // Shown only after initial sync is COMPLETE, only if TOOLTIP_2_SEEN is still false, and
        // only if none is already attached.
        if(InitialSyncState.findByValue(SP.getDef().getInt("INITIAL_SYNC_STATE", InitialSyncState.NOT_STARTED))==InitialSyncState.COMPLETE &&
            !SP.getDef().getBoolean("TOOLTIP_2_SEEN", false) &&
            mToolTipView==null){

            // Several binds can schedule this before the first run, so the run checks mToolTipView
            // again and only the first one inflates.
            MainActivity.sUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mToolTipView != null) {
                        return;
                    }
                    // With attachToRoot true, inflate returns the root, so mToolTipView is
                    // convertView itself and lookups on it find the tooltip's children;
                    // convertView must be a ViewGroup for the cast.
                    mToolTipView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.tooltip2, (ViewGroup) convertView, true);

                    // Marked as seen as soon as it is shown, so it will not be scheduled again
                    // even if never dismissed.
                    SP.getDef().edit().putBoolean("TOOLTIP_2_SEEN", true).apply();

                    final View toolTip_container = convertView.findViewById(R.id.toolTip_container);

                    Button gotItButton = (Button) mToolTipView.findViewById(R.id.gotItButton);
                    // Fades the tooltip out over 250 ms, then sets it GONE when the animation ends
                    // so it no longer takes space or touches.
                    gotItButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toolTip_container.animate().alpha(0f).setDuration(250).setListener
                                    (new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            toolTip_container.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    }).start();
                        }
                    });

                    // Starts fully transparent and fades in over 1000 ms.
                    toolTip_container.setAlpha(0f);
                    toolTip_container.animate().alpha(1f).setDuration(1000).start();

                    // Tapping the tooltip body dismisses it the same way as the button.
                    toolTip_container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toolTip_container.animate().alpha(0f).setDuration(250).setListener
                                    (new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            toolTip_container.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    }).start();
                        }
                    });
                }
            }, 1000);
        }
    }

    //EVENT LISTENERS
    @Subscribe(sticky = false)
    public void onEvent(EventSecondlyTimer ev) {
        // With sticky false, a timer event posted before registration is not replayed; each later
        // event updates the age text on the cached view.
        refreshAgo();
    }

}
