/*
 * Shows one hiker's profile screen: photo, name, last location, achievements and trail-progress
 * crumbs. For the signed-in user's own profile it also shows who they share their location with
 * and who shares with them. A loader delivers a FullUserDetail, and onLoadFinishedAfterDrawerClose
 * rebuilds every card from it, then keeps it in mFullUserDetail so the next load can be compared
 * with it and the popups and zoom can read it. The DETAIL_USER_ACTIVE_ID preference picks the
 * user; a change to that key, a sticky EventDetailUserReloadUser or an EventForceReloadFragment
 * carrying this fragment's number restarts the loader. Crumb, sharing and flag changes run as
 * tasks on the USERINPUT_DB_WRITER thread group, after a sign-in prompt when needed, and tapping
 * the photo animates it to and from a full-screen PhotoView.
 */
package com.taldatra.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;
import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.UserLocationMileageTextViewPagerAdapter;
import com.taldatra.app.adapters.autocomplete.HikerCompletionViewAdapter;
import com.taldatra.app.adapters.autocomplete.ItemCompletionViewAdapter;
import com.taldatra.app.asynctasks.DeleteCrumbTask;
import com.taldatra.app.asynctasks.SaveCrumbTask;
import com.taldatra.app.asynctasks.SaveFlagTask;
import com.taldatra.app.asynctasks.SaveFlagTaskIf;
import com.taldatra.app.asynctasks.SaveShareLocationWithTask;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.autocomplete.ItemTokenView;
import com.taldatra.app.fragments.dialogs.LocalLoginDialog;
import com.taldatra.app.fragments.handlers.LoginHandler;
import com.taldatra.app.loaders.DetailUserLoader;
import com.taldatra.app.loaders.FullUserDetail;
import com.taldatra.app.util.Achievement;
import com.taldatra.app.util.Achievements;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Coordinates;
import com.taldatra.app.util.Enums.SharingLocationOnOff;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventDetailUserReloadUser;
import com.taldatra.app.util.Events.EventForceReloadFragment;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.Utils;
import com.taldatra.app.util.format.MileageFormatter;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.util.pictures.ProfilePictures;
import com.taldatra.app.widgets.circleimage.CircleImageViewOutlineProvider;
import com.taldatra.app.widgets.treecards.junctions.FeedThumbnail;
import com.taldatra.hamp.type.Crumb;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.UserLocationHistory;
import com.taldatra.hamp.type.Vote;
import com.taldatra.hamp.type.VoteType;
import com.tokenautocomplete.TokenCompleteTextView;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.TransitionManager;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.senab.photoview.PhotoView;

/**
 * Serves as its own loader callbacks, unfocused-token click listener and SaveFlagTaskIf.
 * SaveFlagTask instances therefore report their queue membership, flag state and UI refreshes
 * straight back into this instance.
 */
public class DetailUserFragment extends DelayedEventFragment<FullUserDetail>
        implements LoginHandlingFragment,
        LoaderManager.LoaderCallbacks<FullUserDetail>,
        TokenCompleteTextView.UnfocusedTokenClickListener,
        SaveFlagTaskIf
{
    /**
     * Detail applied by the last load, or null before the first load and after reset. A new load
     * is compared with it to decide whether the token views need rebuilding, and the sharing popup
     * and zoomThumbnailToFull read it.
     */
    public FullUserDetail mFullUserDetail = null;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance that
     * onActivityCreated registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSPListener = null;
    /**
     * Built in onActivityCreated; it supplies the sign-in button moved into the sign-in card and
     * receives activity results forwarded from onActivityResult.
     */
    public LoginHandler mLoginHandler = null;
    /**
     * Recreated on every load and anchored to the flag button; setFlagButtonTint reads its checked
     * items to choose the button's tint.
     */
    private PopupMenu mFlagPopupMenu = null;
    /**
     * These three popups are set back to null when dismissed or when an item is picked.
     * mSharingEditPopup being non-null stops the edit listener from opening a second sharing
     * popup.
     */
    private PopupMenu mHikerTokenPopup = null;
    private PopupMenu mCrumbPopup = null;
    private PopupMenu mSharingEditPopup = null;

    @Override
    public int titleResourceId() {
        return R.string.title_fragment_detailuser;
    }

    @Override
    public int layoutResourceId() {
        return R.layout.user_detail;
    }

    @Override
    public int menuResourceId() {
        return R.menu.detail_user;
    }

    /**
     * Zoom-in animates the toolbar from its current ColorDrawable colour, or from this colour, to
     * transparent; zoom-out animates back to this colour.
     */
    @Override
    public int toolbarBackgroundColor() {
        return R.color.theme_default_primary;
    }

    @Override
    public void onSuccess() {

    }

    /**
     * onContentChanged asks the existing loader to deliver fresh data. If the loader has not been
     * created yet, nothing happens, and the initLoader call in onActivityCreated performs the
     * first load.
     */
    public void restartLoader() {
        Loader l = getLoaderManager().getLoader(Constants.LOADER_DETAIL_USER);
        if (l != null) l.onContentChanged();
    }

    /**
     * Clears the menu before inflating so repeated calls don't stack duplicate items. Does nothing
     * when the view or the toolbar_legacy toolbar is missing.
     */
    @Override
    public void prepareActionBar() {
        if (getView() != null) {
            Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar_legacy);
            if (toolbar != null) {
                toolbar.getMenu().clear();
                toolbar.inflateMenu(menuResourceId());
                toolbar.setTitle(titleResourceId());
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Wiring happens here, not in onCreateView, because it uses aq and the loader manager once the
     * view exists; the order below matters because the sticky event handler calls restartLoader
     * after initLoader has created the loader.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // View.setOutlineProvider exists only from API 21, so older devices skip the circular
        // outline.
        if (Build.VERSION.SDK_INT >= 21) {
            ImageView civ = (ImageView)aq.id(R.id.profilePhoto).getView();
            civ.setOutlineProvider(new CircleImageViewOutlineProvider(civ));
        }

        prepareActionBar();
        // Creates the loader on first use, or reconnects to an existing one, with this fragment as
        // its callbacks.
        getLoaderManager().initLoader(Constants.LOADER_DETAIL_USER, null, this);

        // Switching the active user id reloads all data; a new own-location time only refreshes
        // the header, which refreshMeUserHeader skips unless the profile shown is the user's own.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("DETAIL_USER_ACTIVE_ID")) {
                    restartLoader();
                }
                if (key.equals("LAST_ME_LOCATION_TIME")) {
                    refreshMeUserHeader();
                }
            }
        };
        // Unregistered in onDestroy; the listener field keeps a strong reference, since the
        // preference store may hold listeners only weakly.
        SP.getDef().registerOnSharedPreferenceChangeListener(mSPListener);

        // The login success callback is empty; each action that needs sign-in passes its own
        // callback to LocalLoginDialog instead.
        mLoginHandler = new LoginHandler(this, new LoginSuccessCallback() {
            @Override
            public void loginSuccess() {

            }
        });
        // The add button starts hidden; onLoadFinishedAfterDrawerClose shows it only when the
        // profile shown is the user's own.
        aq.id(R.id.addButton).gone().clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isUserLoggedIn()) {
                    // When not signed in, the crumb is saved only after a successful login through
                    // the dialog; a cancelled login saves nothing.
                    LocalLoginDialog.showLoginDialog(getActivity(), "You need to be signed in to save your trail progress...", new LoginSuccessCallback() {
                        @Override
                        public void loginSuccess() {
                            saveCrumb();
                        }
                    });
                } else {
                    saveCrumb();
                }
            }
        });

        // A reload event posted before this fragment subscribed is picked up here by hand; onEvent
        // then removes it, so it is handled once.
        EventDetailUserReloadUser ev = EventBus.getDefault().getStickyEvent(EventDetailUserReloadUser.class);
        if (ev != null) {
            onEvent(ev);
        }

        // Each time the user leaves this screen to the left, the views and cached detail are
        // cleared, so the next user shown never briefly shows the previous one.
        addRunAfterUserExitToLeftAlways(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        });
    }

    /**
     * Shows an info crouton and hands the save to a SaveCrumbTask on the USERINPUT_DB_WRITER
     * thread group, the same group used by the crumb delete, sharing and flag tasks.
     */
    private void saveCrumb() {
        EventBus.getDefault().post(new EventCrouton("Saving location ...", Style.INFO));

        SaveCrumbTask saveCrumbTask = new SaveCrumbTask();
        saveCrumbTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER, new Void[0]);
    }

    /**
     * Forwards results so the LoginHandler can finish a sign-in flow that it started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mLoginHandler.passOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the screen to a blank state: photo hidden, texts empty, optional cards gone, tokens
     * cleared and mFullUserDetail set to null. Because mFullUserDetail is null afterwards, the
     * next load rebuilds both token views.
     */
    public void reset() {
        aq.id(R.id.profilePhoto).invisible();
        aq.id(R.id.userDisplayName).text("");
        aq.id(R.id.lastLocation).text("");
        aq.id(R.id.lastLocationAccuracy).text("");
        aq.id(R.id.lastLocationTime).text("");
        ViewGroup parentView = (ViewGroup)aq.id(R.id.achievements_parentView).getView();
        for (int i = parentView.getChildCount()-1; i >= 1; i--) {  // keep the first row, only its text is cleared below
            parentView.removeViewAt(i);
        }
        // The kept first achievement row is reused by the next load, which fills rows from index
        // 0.
        if (parentView.getChildCount() > 0) {
            View child = parentView.getChildAt(0);
            if (child != null) {
                ((TextView)child.findViewById(R.id.tv)).setText("");
            }
        }
        aq.id(R.id.card_signin).gone();
        aq.id(R.id.card_achievements).gone();
        aq.id(R.id.card_me_sharing_location_with).gone();
        aq.id(R.id.card_others_sharing_location_with_me).gone();
        aq.id(R.id.card_location_history).gone();
        // Both token views come from ViewStubs inflated during the first load, so before that they
        // are absent and the null checks skip them.
        ItemTokenView hikersTokenView = (ItemTokenView)getView().findViewById(R.id.hikersTokenView);
        if (hikersTokenView != null) {
            hikersTokenView.clearAllTokens();
        }

        ItemTokenView otherHikersTokenView = (ItemTokenView)getView().findViewById(R.id.otherHikersTokenView);
        if (otherHikersTokenView != null) {
            otherHikersTokenView.clearAllTokens();
        }

        mFullUserDetail = null;
    }

    /**
     * Unregisters the preference listener added in onActivityCreated and drops the reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SP.getDef().unregisterOnSharedPreferenceChangeListener(mSPListener);
        mSPListener = null;
    }

    @Override
    protected void saveState() {

    }

    @Override
    protected void resumeState() {

    }

    @Override
    public int fragmentLevel() {
        return 1;
    }

    /**
     * onEventMainThread compares this number with EventForceReloadFragment.which() to decide
     * whether a force-reload event targets this fragment.
     */
    @Override
    public int fragmentNumber() {
        return 12;
    }

    /**
     * Guests may open the screen; when DETAIL_USER_ACTIVE_ID is -1, setSignInCardVisibility shows
     * the sign-in card instead of the achievements.
     */
    @Override
    public boolean loggedInUsersOnly() {
        return false;
    }

    /**
     * Posted for all fragments; only an event whose which() equals 12 (fragmentNumber) reloads
     * this one.
     */
    @Subscribe(sticky=false, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventForceReloadFragment ev)
    {
        if (ev.which()==fragmentNumber()) {
            restartLoader();
        }
    }

    /**
     * A DETAIL_USER_ACTIVE_ID of -1 selects the sign-in card; any other value, including the
     * default 0 when the key is unset, shows the achievements card.
     */
    private void setSignInCardVisibility() {
        if (SP.getDef().getLong("DETAIL_USER_ACTIVE_ID", 0) == -1) {
            View card_signin = getView().findViewById(R.id.card_signin);
            card_signin.setVisibility(View.VISIBLE);
            View card_achievements = getView().findViewById(R.id.card_achievements);
            card_achievements.setVisibility(View.GONE);

            // The shared sign-in button is given fresh RelativeLayout params centred horizontally
            // so it fits the RelativeLayout it is moved into.
            RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            mLoginHandler.getSignInButton().setLayoutParams(sp);
            RelativeLayout parent_view = (RelativeLayout)card_signin.findViewById(R.id.signin_parentView);
            // Clearing the container first keeps a repeated call from adding the button to the
            // same container twice.
            parent_view.removeAllViews();
            parent_view.addView(mLoginHandler.getSignInButton());

        } else {
            View card_signin = getView().findViewById(R.id.card_signin);
            card_signin.setVisibility(View.GONE);
            View card_achievements = getView().findViewById(R.id.card_achievements);
            card_achievements.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills in the name and photo straight away from the event, before the loader returns. The
     * photo is made visible only when a thumbnail is already cached; otherwise FeedThumbnail loads
     * it on a worker thread into the same ImageView.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventDetailUserReloadUser ev) {
        aq.id(R.id.userDisplayName).text(ev.getDisplayName());
        ImageView iv = aq.id(R.id.profilePhoto).getImageView();
        if (ProfilePictures.getInstance().getCachedOrNull(ev.getUser_id(), ProfilePictures.Size.THUMB) != null) {
            aq.id(R.id.profilePhoto).visible();
        }
        FeedThumbnail ft = new FeedThumbnail();
        ft.loadImage(iv, ev.getUser_id(), FeedThumbnail.LOAD_ON_THREAD.WORKER);

        // Users cannot flag their own photo, so the flag button is hidden when the event's id
        // equals the stored own id.
        if (ev.getUser_id() == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)) {
            aq.id(R.id.flagButton).invisible();
        } else {
            aq.id(R.id.flagButton).visible();
        }

        restartLoader();
        // Removing the sticky event stops it from being replayed at the next registration or in
        // onActivityCreated.
        EventBus.getDefault().removeStickyEvent(ev);
    }

    /**
     * Only Constants.LOADER_DETAIL_USER is served; any other id gets null.
     */
    @Override
    public Loader<FullUserDetail> onCreateLoader(int id, Bundle args) {
        Log.e("e", "onCreateLoaderUserDetail activeUser=");
        if (id == Constants.LOADER_DETAIL_USER) {
            return new DetailUserLoader(getActivity(), true, true);
        } else {
            return null;
        }
    }

    @Override
    public void onLoaderReset(Loader<FullUserDetail> loader) {

    }

    /**
     * Runs only while the view exists and the active user is the signed-in user. It fills the
     * header entirely from preferences, without waiting for a load, which lets the
     * LAST_ME_LOCATION_TIME listener refresh it cheaply.
     */
    private void refreshMeUserHeader() {
        if (getView() != null && SP.getDef().getLong("DETAIL_USER_ACTIVE_ID", 0) == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)) {
            aq.id(R.id.profilePhoto).visible();

            ImageView photo = (ImageView) getView().findViewById(R.id.profilePhoto);
            Bitmap bm = null;
            // The stored image blob is decoded when present; a missing blob or a failed decode
            // falls back to the default large profile picture.
            byte b[] = SP.getDef().getBlob("image", null);
            if (b != null) {
                bm = BitmapFactory.decodeByteArray(b, 0, b.length);
            }
            if (bm == null) {
                bm = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.default_profile_picture_large);
            }
            photo.setImageBitmap(bm);

            // The same bitmap goes to iv and pv, the two views the zoom animations swap between,
            // so the full view matches the thumbnail.
            aq.id(R.id.iv).image(bm);
            aq.id(R.id.pv).image(bm);

            String name = SP.getDef().getString("displayname", Constants.DEFAULT_DISPLAY_NAME);
            TextView userDisplayName = (TextView) getView().findViewById(R.id.userDisplayName);
            userDisplayName.setText(name);

            TextView lastLocation = (TextView) getView().findViewById(R.id.lastLocation);
            TextView lastLocationAccuracy = (TextView) getView().findViewById(R.id.lastLocationAccuracy);
            TextView lastLocationTime = (TextView) getView().findViewById(R.id.lastLocationTime);
            CharSequence loc = null;
            // Divides the stored accuracy by 1609.34, the number of metres in a mile, before
            // pretty-printing; for example 804.67 becomes 0.5 when the stored value is in metres.
            // The default 0 yields "+- " plus the formatting of zero.
            CharSequence accuracy = "+- " + Strings.prettyDistance(SP.getDef().getFloat("LAST_ME_LOCATION_ACCURACY", 0) / 1609.34F);
            CharSequence ago = Strings.prettyMsecAge(System.currentTimeMillis() - SP.getDef().getLong("LAST_ME_LOCATION_TIME", 0), "Never");

            // A stored main mileage-system short name means a mileage string can be built;
            // otherwise the raw LAST_ME_LOCATION_LATE6 and LAST_ME_LOCATION_LONE6 values are used.
            if (SP.getDef().contains("LAST_ME_MILEAGESYSTEM_SHORTNAME_MAIN")) {
                loc = MileageFormatter.getInstance().meToString(false);
            } else {
                int late6 = SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0);
                int lone6 = SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0);
                // Both values at their default 0 are treated as no location ever recorded, so
                // accuracy and age are blanked rather than showing a distance and an age for a
                // missing fix.
                if (late6 == 0 && lone6 == 0) {
                    loc = "Last location: Unknown";
                    accuracy = "";
                    ago = "";
                } else {
                    loc = Coordinates.convertLatLngToString(late6, lone6);
                }
            }

            // If any of the three parts came back null, all three are blanked together so the
            // header never shows a partial line.
            if (loc == null || accuracy == null || ago == null) {
                loc = accuracy = ago = "";
            }

            // Lays out the location text in a StaticLayout with the TextView's typeface, size and
            // width to learn how many lines it would take, before choosing the display layout
            // below.
            TextPaint textPaint = new TextPaint();
            textPaint.setTypeface(lastLocation.getTypeface());
            textPaint.setTextSize(lastLocation.getTextSize());
            textPaint.setTextAlign(Paint.Align.LEFT);
            StaticLayout staticLayout = new StaticLayout(loc, textPaint, lastLocation.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
            // When the location fits on one line, each value gets its own view; when it wraps,
            // accuracy and age are joined with three spaces in the accuracy view and the time view
            // is emptied.
            if (staticLayout.getLineCount() == 1) {
                lastLocation.setText(loc);
                lastLocationAccuracy.setText(accuracy);
                lastLocationTime.setText(ago);
            } else {
                lastLocation.setText(loc);
                lastLocationAccuracy.setText(accuracy + "   " + ago);
                lastLocationTime.setText("");
            }
        }
    }

    /**
     * Called with each loader result and rebuilds every card. It returns early when detached,
     * viewless or given a null result, in which case mFullUserDetail keeps the previous detail.
     */
    @Override
    protected void onLoadFinishedAfterDrawerClose(Loader<FullUserDetail> loader, FullUserDetail fullUserDetail) {
        if ((getActivity() == null) || (getView() == null) || (fullUserDetail == null)) {
            return;
        }

        // Captured before the cards are rebuilt, because rebuilding can change the content height
        // and move the scroll; the runnable posted near the end restores this offset.
        final int scrollY = getView().findViewById(R.id.scroll).getScrollY();

        // Both stay 0 when the user has no resources, so flags and pending-save checks then use
        // resource id 0. Otherwise they take the id and version of the first resource the iterator
        // yields.
        long resource_id = 0;
        long resource_version = 0;
        if (fullUserDetail != null && fullUserDetail.getUser() != null && fullUserDetail.getUser().getResourcesSize() > 0) {
            resource_id = fullUserDetail.getUser().getResourcesIterator().next().getId();
            resource_version = fullUserDetail.getUser().getResourcesIterator().next().getVersion();
        }

        // A new popup is built on each load so its items can be bound to the current resource id
        // and version.
        mFlagPopupMenu = new PopupMenu(getActivity(), aq.id(R.id.flagButton).getView());
        mFlagPopupMenu.inflate(R.menu.popup_flag_user_photo);
        Utils.setPopupIconsEnabled(mFlagPopupMenu);
        aq.id(R.id.flagButton).clicked(new View.OnClickListener() { @Override public void onClick(View v) { mFlagPopupMenu.show(); } });

        // A SaveFlagTask still queued for this resource means the server votes in this detail may
        // predate the user's latest toggle, so the checked states are then taken from
        // mCurrentFlags instead.
        boolean pendingSave = false;
        for (SaveFlagTask saveFlagTask : mSaveFlagTaskQueue) {
            if (saveFlagTask.input.resourceId == resource_id) {
                pendingSave = true;
                break;
            }
        }
        for (int i = 0; i < mFlagPopupMenu.getMenu().size(); i++) {
            MenuItem mi = mFlagPopupMenu.getMenu().getItem(i);
            final VoteType voteType = Utils.menuItemIdToVoteType(mi.getItemId());
            // Copied into effectively final locals so the anonymous listener can capture the
            // values for this load.
            final long resourceIdCopy = resource_id;
            final long resourceVersionCopy = resource_version;
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    // Flagging requires sign-in; when signed out, the flag is saved only after a
                    // successful login.
                    if (!Utils.isUserLoggedIn()) {
                        LocalLoginDialog.showLoginDialog(getActivity(), "You need to be signed in to flag photos...", new LoginSuccessCallback() {
                            @Override
                            public void loginSuccess() {
                                saveFlag(item, voteType, resourceIdCopy, resourceVersionCopy);
                            }
                        });
                    } else {
                        saveFlag(item, voteType, resourceIdCopy, resourceVersionCopy);
                    }
                    return true;
                }
            });
            // Items that do not map to a VoteType get a click listener but no checked state.
            if (voteType != null) {
                // With no pending save, an item is checked when any of the user's votes has this
                // type and a value above 0, and that result is written into mCurrentFlags so later
                // pending-save loads can read it.
                if (!pendingSave) {
                    boolean onOff = false;
                    for (Vote v : fullUserDetail.getMyVotes()) {
                        if (v.getVote_type() == voteType && v.getValue() > 0) {
                            onOff = true;
                            break;
                        }
                    }
                    mi.setChecked(onOff);
                    setCurrentFlag(resource_id, voteType, onOff);
                } else {
                    mi.setChecked(getCurrentFlag(resource_id, voteType)) ;
                }
            }
            // Runs once per menu item, so the tint follows the checked states set so far; the last
            // pass covers them all.
            setFlagButtonTint();
        }

        ViewGroup rootView = (ViewGroup)getView().findViewById(R.id.scroll);
        // Changes made to views inside the scroll container for the rest of this method fade in,
        // as one delayed transition.
        TransitionManager.beginDelayedTransition(rootView, new Fade(Fade.IN));

        setSignInCardVisibility();

        aq.id(R.id.profilePhoto).clicked(new View.OnClickListener() { @Override public void onClick(View v) { zoomThumbnailToFull(); } });

        // Chooses which trail's location history and mileages to show;
        // Constants.DEFAULT_SELECTOR_ID applies when nothing is stored.
        long selectorId = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);

        final View card_location_history = getView().findViewById(R.id.card_location_history);
        card_location_history.setVisibility(View.VISIBLE);
        LinearLayout locationParentView = (LinearLayout)getView().findViewById(R.id.locationParentView);

        // Crumbs are listed only for the user's own profile or for a hiker whose id appears in the
        // othersSharingWithMe collection.
        boolean isThisMe = SP.getDef().getLong("DETAIL_USER_ACTIVE_ID", 0) == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);
        boolean isThisHikerSharingWithMe = false;
        if (fullUserDetail != null && fullUserDetail.getOthersSharingWithMe() != null) {
            for (Item sharingHiker : fullUserDetail.getOthersSharingWithMe()) {
                if (sharingHiker.getId() == SP.getDef().getLong("DETAIL_USER_ACTIVE_ID", 0)) {
                    isThisHikerSharingWithMe = true;
                    break;
                }
            }
        }

        int nCrumbs = 0;
        // Picks the first location-history entry whose selector ids contain the selected trail;
        // entries without selector ids are skipped.
        if (isThisMe || isThisHikerSharingWithMe) {
            UserLocationHistory uht = null;
            if (fullUserDetail != null && fullUserDetail.getUser() != null && fullUserDetail.getUser().getUser_location_history_setSize() > 0) {
                Set<UserLocationHistory> uhtset = fullUserDetail.getUser().getUser_location_history_set();
                if (uhtset != null) {
                    for (UserLocationHistory uhtCandidate : uhtset) {
                        if (uhtCandidate.isSetSelector_ids() && uhtCandidate.getSelector_ids().contains(selectorId)) {
                            uht = uhtCandidate;
                            break;
                        }
                    }
                }
            }

            if (uht != null && uht.getCrumbsSize() > 0) {
                nCrumbs = uht.getCrumbsSize();

                // Rows are reused: missing rows are inflated and extra rows removed from the end,
                // so there is exactly one row per crumb. For example, 2 existing rows and 5 crumbs
                // inflate 3 rows; 6 rows and 4 crumbs remove indices 5 and 4.
                if (locationParentView.getChildCount() < nCrumbs) {
                    int ct = nCrumbs - locationParentView.getChildCount();
                    for (int j = 0; j < ct; j++) {
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View rowView = inflater.inflate(R.layout.user_location_row, null, false);
                        locationParentView.addView(rowView);
                    }
                } else if (locationParentView.getChildCount() > nCrumbs) {
                    int ct = locationParentView.getChildCount() - 1;
                    for (int j = ct; j >= nCrumbs; j--) {
                        locationParentView.removeViewAt(j);
                    }
                }

                int i = 0;
                for (Crumb c : uht.getCrumbs()) {
                    // Rows are filled in reverse, so the last crumb in the list lands in the first
                    // row. With 3 crumbs, crumb 0 goes to row 2 and crumb 2 to row 0.
                    View rowView = locationParentView.getChildAt(nCrumbs - 1 - i);

                    View alt_indicator = rowView.findViewById(R.id.alt_indicator);

                    final ViewPager viewPager_halfmile = (ViewPager)rowView.findViewById(R.id.view_pager_halfmile);
                    CirclePageIndicator halfmile_indicator = (CirclePageIndicator)rowView.findViewById(R.id.view_pager_halfmile_indicator);
                    TextView accuracy_and_ago = (TextView)rowView.findViewById(R.id.accuracy_and_ago);

                    // One entry per mileage for the selected trail, each one page of the row's
                    // ViewPager. A crumb with mileages but none for this trail gets an empty list;
                    // a crumb without mileages gets its coordinates instead.
                    List<CharSequence> hm_list = new ArrayList<CharSequence>();
                    if (c.getMileagesSize() > 0) {
                        for (Mileage m : c.getMileages()) {
                            if (m.getSelector_id() == selectorId) {
                                String track_name = m.getTrack_name();
                                String mileage = MileageFormatter.getInstance().toString(track_name, m.getMileagee5(), m.getMilesfromtraile5(), m.getBearingfromtraile6(), 0.1, 2);
                                hm_list.add(mileage);
                            }
                        }
                    } else {
                        String coords = Coordinates.convertLatLngToString(c.getLate6(), c.getLone6());
                        hm_list.add(coords);
                    }
                    final UserLocationMileageTextViewPagerAdapter tvadp = new UserLocationMileageTextViewPagerAdapter(viewPager_halfmile, new ArrayList<CharSequence>());
                    tvadp.setList(hm_list);
                    viewPager_halfmile.setAdapter(tvadp);

                    // The indicator and the tap-to-advance listener appear only when there is more
                    // than one page to switch between.
                    if (hm_list.size() > 1) {
                        alt_indicator.setVisibility(View.VISIBLE);
                        halfmile_indicator.setViewPager(viewPager_halfmile);
                        View.OnClickListener hmIndClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int curItem = viewPager_halfmile.getCurrentItem();
                                int ct = tvadp.getCount();
                                // Advances one page and wraps to the first; with 3 pages, tapping
                                // on page 2 returns to page 0.
                                int nextItem = (curItem + 1 >= ct) ? 0 : curItem + 1;
                                viewPager_halfmile.setCurrentItem(nextItem);
                            }
                        };
                        alt_indicator.setOnClickListener(hmIndClickListener);
                        halfmile_indicator.setOnClickListener(hmIndClickListener);
                    } else {
                        alt_indicator.setVisibility(View.GONE);
                    }

                    // Same miles conversion as the header: the crumb's accuracy divided by
                    // 1609.34.
                    CharSequence accuracy = "+- " + Strings.prettyDistance(c.getAccuracym() / 1609.34F);
                    CharSequence ago = Strings.prettyMsecAge(System.currentTimeMillis() - c.getTime(), "Never");
                    // A negative crumb id is shown as "(not uploaded yet)", which distinguishes
                    // local crumbs from those with a server id.
                    accuracy_and_ago.setText(ago + "  " + accuracy + ((c.getId() < 0) ? "  (not uploaded yet)" : ""));
                    accuracy_and_ago.setVisibility(View.VISIBLE);

                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCrumbPopup(v);
                        }
                    });
                    // The crumb id on the row's tag is what the crumb popup's delete action reads
                    // back from the tapped row.
                    rowView.setTag(R.id.CRUMB_ID_TAG, c.getId());
                    i++;
                }
            }
        }
        // Covers an unshared profile and a shared one with no crumbs for this trail: all rows are
        // replaced by a single placeholder row, which gets no click listener or crumb tag.
        if (nCrumbs == 0 || !(isThisMe || isThisHikerSharingWithMe)) {
            locationParentView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent as root attaches the row and returns the parent;
            // findViewById on it still reaches the views of the single row.
            View rowView = inflater.inflate(R.layout.user_location_row, locationParentView);
            View alt_indicator = rowView.findViewById(R.id.alt_indicator);
            final ViewPager viewPager_halfmile = (ViewPager)rowView.findViewById(R.id.view_pager_halfmile);
            TextView accuracy_and_ago = (TextView)rowView.findViewById(R.id.accuracy_and_ago);
            UserLocationMileageTextViewPagerAdapter tvadp = new UserLocationMileageTextViewPagerAdapter(viewPager_halfmile, new ArrayList<CharSequence>());
            if (!isThisMe && !isThisHikerSharingWithMe) {
                tvadp.setList(new ArrayList<CharSequence>() {{ add("Not shared"); }});
            } else {
                tvadp.setList(new ArrayList<CharSequence>() {{ add("None posted yet"); }});
            }
            viewPager_halfmile.setAdapter(tvadp);
            alt_indicator.setVisibility(View.GONE);
            accuracy_and_ago.setVisibility(View.GONE);
        }

        {
            // Each stub inflates once and then leaves the hierarchy, so on later loads
            // findViewById returns null and the already inflated views are reused.
            ViewStub vs = (ViewStub)getView().findViewById(R.id.stubHikersSearchView);
            if (vs != null) vs.inflate();
        }
        {
            ViewStub vs = (ViewStub)getView().findViewById(R.id.stubOtherHikers);
            if (vs != null) vs.inflate();
        }
        final ItemTokenView hikersTokenView = (ItemTokenView)getView().findViewById(R.id.hikersTokenView);
        final ItemTokenView otherHikersTokenView = (ItemTokenView)getView().findViewById(R.id.otherHikersTokenView);
        final View card_me_sharing_location_with = getView().findViewById(R.id.card_me_sharing_location_with);
        final View card_others_sharing_location_with_me = getView().findViewById(R.id.card_others_sharing_location_with_me);

        // Own profile: shows the add button, the own header and both sharing cards. Any other
        // user: hides them and builds the header from the loaded detail instead.
        if (SP.getDef().getLong("DETAIL_USER_ACTIVE_ID", 0) == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)) {
            aq.id(R.id.addButton).visible();
            aq.id(R.id.title3).text("My trail progress:");
            refreshMeUserHeader();
            card_me_sharing_location_with.setVisibility(View.VISIBLE);
            card_others_sharing_location_with_me.setVisibility(View.VISIBLE);

            final SharingLocationOnOff sharingLocationOnOff = fullUserDetail.getSharingLocationOnOff();
            final List<Item> sharingLocationWith = fullUserDetail.getSharingLocationWith();
            final List<Item> allUsers = fullUserDetail.getAllUsers();
            final Collection<Item> othersSharingWithMe = fullUserDetail.getOthersSharingWithMe();

            final View editButton = getView().findViewById(R.id.editButton);
            // The edit listener is attached only on the first load. A reload while the button
            // holds the save listener therefore keeps the edit-in-progress state, and the token
            // view is made non-focusable only at that first attach.
            if (!editButton.hasOnClickListeners()) {
                editButton.setOnClickListener(mOnClickEditListener);
                hikersTokenView.setFocusable(false);
                hikersTokenView.setFocusableInTouchMode(false);
            }

            // The sharing tokens are rebuilt only when there is no adapter yet, no previous
            // detail, a changed sharing mode, or in FRIENDS mode a different friend list, ignoring
            // order. Otherwise the view is left as is, so a reload with the same settings doesn't
            // clear tokens the user is editing.
            if (hikersTokenView.getAdapter() == null ||
                    mFullUserDetail == null ||
                    (fullUserDetail != null && mFullUserDetail != null) &&
                            ((fullUserDetail.getSharingLocationOnOff() != mFullUserDetail.getSharingLocationOnOff()) ||
                                    ((fullUserDetail.getSharingLocationOnOff() == SharingLocationOnOff.FRIENDS) && !Utils.compareListsRegardlessOfOrder(fullUserDetail.getSharingLocationWith(), mFullUserDetail.getSharingLocationWith())))) {
                ItemCompletionViewAdapter adp = new HikerCompletionViewAdapter(getActivity(), R.layout.hiker_listitem, allUsers, hikersTokenView);
                hikersTokenView.setAdapter(adp);
                hikersTokenView.clearAllTokens();
                // Only FRIENDS mode lists tokens; NOBODY and ANYONE show their mode as the hint
                // over an empty token list.
                if (sharingLocationOnOff == SharingLocationOnOff.FRIENDS) {
                    for (Item hiker : sharingLocationWith) {
                        hikersTokenView.addObject(hiker);
                    }
                    // The empty-list hint depends on focusability: an editable view invites
                    // typing, a read-only one reports that no friends are selected.
                    if (sharingLocationWith.size() == 0) {
                        if (hikersTokenView.isFocusable()) {
                            hikersTokenView.setHint("Enter a name ...");
                        } else {
                            hikersTokenView.setHint("No friends selected ...");
                        }
                    } else {
                        hikersTokenView.setHint("");
                    }
                    if (hikersTokenView.isFocusable()) {
                        hikersTokenView.requestFocus();
                        hikersTokenView.setSelection(hikersTokenView.getText().length());
                    }
                } else if (sharingLocationOnOff == SharingLocationOnOff.NOBODY) {
                    hikersTokenView.setHint("Nobody");
                } else if (sharingLocationOnOff == SharingLocationOnOff.ANYONE) {
                    hikersTokenView.setHint("Anyone");
                }
                hikersTokenView.performBestGuess(false);
                hikersTokenView.setUnfocusedTokenClickListener(this);
                hikersTokenView.setTokenListener(hikersTokenView);
                hikersTokenView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
                hikersTokenView.setOnClickListener(hikersTokenView);
                hikersTokenView.allowDuplicates(false);
                hikersTokenView.allowCollapse(false);
                hikersTokenView.setPrefix("");
                hikersTokenView.setDropDownAnchor(R.id.crouton_anchor);
            }
            // The incoming-sharers view is rebuilt only when it has no adapter, no previous detail
            // exists, or the set of hikers sharing with the user differs ignoring order.
            if (otherHikersTokenView.getAdapter() == null ||
                    mFullUserDetail == null ||
                    (fullUserDetail != null && mFullUserDetail != null) &&
                            (!Utils.compareListsRegardlessOfOrder(fullUserDetail.getOthersSharingWithMe(), mFullUserDetail.getOthersSharingWithMe()))) {
                // This view is always read-only; tapping a token still opens the see-user popup
                // through the unfocused-token click listener.
                otherHikersTokenView.setFocusable(false);
                otherHikersTokenView.setFocusableInTouchMode(false);
                ItemCompletionViewAdapter adp = new HikerCompletionViewAdapter(getActivity(), R.layout.hiker_listitem, allUsers, hikersTokenView);
                otherHikersTokenView.setAdapter(adp);
                otherHikersTokenView.clearAllTokens();
                for (Item hiker : othersSharingWithMe) {
                    otherHikersTokenView.addObject(hiker);
                }
                if (othersSharingWithMe.size() == 0) {
                    otherHikersTokenView.setHint("None yet ...");
                } else {
                    otherHikersTokenView.setHint("");
                }
                otherHikersTokenView.setPrefix("");
                otherHikersTokenView.performBestGuess(false);
                otherHikersTokenView.setUnfocusedTokenClickListener(this);
                otherHikersTokenView.setTokenListener(otherHikersTokenView);
                otherHikersTokenView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
                otherHikersTokenView.setOnClickListener(otherHikersTokenView);
                otherHikersTokenView.allowDuplicates(false);
                otherHikersTokenView.allowCollapse(false);
                otherHikersTokenView.setDropDownAnchor(R.id.crouton_anchor);
            }
        } else {
            card_me_sharing_location_with.setVisibility(View.GONE);
            card_others_sharing_location_with_me.setVisibility(View.GONE);
            aq.id(R.id.addButton).gone();
            aq.id(R.id.title3).text("Trail progress:");
            // The photo comes from the first resource's full image body, then its preview body,
            // then the default drawable.
            Bitmap bm = null;
            if (fullUserDetail != null && fullUserDetail.getUser() != null) {
                Set<Resource> images = fullUserDetail.getUser().getResources();
                if (images != null && images.size() >= 1) {
                    Resource res = fullUserDetail.getUser().getResourcesIterator().next();
                    if (res.getFull() != null && res.getFull().getBody() != null) {
                        bm = BitmapFactory.decodeByteArray(res.getFull().getBody(), 0, res.getFull().getBody().length);
                    } else if (res.getPreview() != null && res.getPreview().getBody() != null) {
                        bm = BitmapFactory.decodeByteArray(res.getPreview().getBody(), 0, res.getPreview().getBody().length);
                    }
                }
                if (bm == null) {
                    bm = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.default_profile_picture_large);
                }

                if (bm != null) {
                    aq.id(R.id.profilePhoto).visible();
                    ImageView photo = (ImageView) getView().findViewById(R.id.profilePhoto);
                    photo.setImageBitmap(bm);
                    aq.id(R.id.iv).image(bm);
                    aq.id(R.id.pv).image(bm);
                }

                String name = fullUserDetail.getUser().getDisplayname();
                TextView userDisplayName = (TextView) getView().findViewById(R.id.userDisplayName);
                userDisplayName.setText(name);

                TextView lastLocation = (TextView) getView().findViewById(R.id.lastLocation);
                TextView lastLocationAccuracy = (TextView) getView().findViewById(R.id.lastLocationAccuracy);
                TextView lastLocationTime = (TextView) getView().findViewById(R.id.lastLocationTime);
                CharSequence loc = null;
                CharSequence accuracy = null;
                CharSequence ago = null;

                // Takes the first history entry for the selected trail that has at least one
                // crumb, so an empty entry doesn't hide a later non-empty one.
                UserLocationHistory uht = null;
                Set<UserLocationHistory> uhtset = fullUserDetail.getUser().getUser_location_history_set();
                if (uhtset != null) {
                    for (UserLocationHistory uhtCandidate : uhtset) {
                        // Like the crumb list above, this checks isSetSelector_ids before
                        // reading the selector ids.
                        if (uhtCandidate.isSetSelector_ids() && uhtCandidate.getSelector_ids().contains(selectorId) && uhtCandidate.getCrumbsSize() > 0) {
                            uht = uhtCandidate;
                            break;
                        }
                    }
                }
                if (uht != null) {
                    // the most recent crumb is the last one
                    Crumb c = uht.getCrumbs().get(uht.getCrumbsSize() - 1);
                    // The first mileage on the selected trail is shown; when the crumb has
                    // mileages but none for this trail, loc stays null and the check below blanks
                    // all three fields.
                    if (c.getMileagesSize() > 0) {
                        for (Mileage m : c.getMileages()) {
                            if (m.getSelector_id() == selectorId) {
                                String track_name = m.getTrack_name();
                                String mileage = MileageFormatter.getInstance().toString(track_name, m.getMileagee5(), m.getMilesfromtraile5(), m.getBearingfromtraile6(), 0.1, 2);
                                loc = mileage;
                                break;
                            }
                        }
                    } else {
                        String coords = Coordinates.convertLatLngToString(c.getLate6(), c.getLone6());
                        loc = coords;
                    }
                    // Divided by 1609.34 as in the header, giving miles when the crumb's accuracy
                    // is in metres.
                    accuracy = "+- " + Strings.prettyDistance(c.getAccuracym() / 1609.34);
                    ago = Strings.prettyMsecAge(System.currentTimeMillis() - c.getTime(), "never");
                }
                if (loc == null || accuracy == null || ago == null) {
                    loc = accuracy = ago = "";
                }
                lastLocation.setText(loc);
                lastLocationAccuracy.setText(accuracy);
                lastLocationTime.setText(ago);
            }
        }

        // Achievements are built for any user except the -1 sign-in case, and only when the detail
        // has a user.
        if (SP.getDef().getLong("DETAIL_USER_ACTIVE_ID", 0) != -1
                && fullUserDetail != null && fullUserDetail.getUser() != null) {          // not sign in card
            List<CharSequence> newlist = new ArrayList<CharSequence>();

            // The first row is always "Joined", with the age since the userinfo:created_time tag
            // or "Unknown" when the tag is absent.
            Optional<Long> createdTime = TagUtils.getLongByKey(fullUserDetail.getUser().getTags(), "userinfo:created_time");
            if (createdTime.isPresent()) {
                newlist.add("Joined: " + Strings.prettyMsecAge(System.currentTimeMillis() - createdTime.get(), "never"));
            } else {
                newlist.add("Joined: Unknown");
            }

            // Each known achievement adds a row only when its tag holds a value above 0; zero or
            // missing counts are left out.
            for (Achievement achievement : Achievements.getInstance().getAchievementList()) {
                Optional<Long> val = TagUtils.getLongByKey(fullUserDetail.getUser().getTags(), achievement.getTagKey());
                if (val.isPresent() && val.get() > 0) {
                    newlist.add(achievement.getDisplayTitle() + ": " + String.valueOf(val.get()));
                }
            }

            LinearLayout parentView = (LinearLayout)getView().findViewById(R.id.achievements_parentView);
            // Row reuse as for crumbs: inflate the shortfall or remove extras from the end. For
            // example, 1 existing row and 4 entries inflate 3 rows; 5 rows and 2 entries remove
            // indices 4, 3 and 2.
            int existing_children_ct = parentView.getChildCount();
            if (existing_children_ct < newlist.size()) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < newlist.size() - existing_children_ct; i++) {
                    View rowView = inflater.inflate(R.layout.user_achievement_row, null, false);
                    parentView.addView(rowView);
                }
            } else {
                for (int i = existing_children_ct - 1; i >= newlist.size(); i--) {
                    parentView.removeViewAt(i);
                }
            }
            // Entries are written in list order, so "Joined" is always in the first row.
            for (int i = 0; i < newlist.size(); i++) {
                View rowView = parentView.getChildAt(i);
                TextView tv = (TextView)rowView.findViewById(R.id.tv);
                tv.setText(newlist.get(i));
            }
        }

        // Restore the scroll position after the content has been rebuilt.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                getView().findViewById(R.id.scroll).scrollTo(0,scrollY);
            }
        }, 0);

        // Stored last, after every comparison against the previous detail in this method has been
        // made.
        mFullUserDetail = fullUserDetail;
    }

    /**
     * Built on every row tap with the tapped row as anchor, so the delete action reads that row's
     * crumb id tag.
     */
    private void showCrumbPopup(final View anchor) {
        mCrumbPopup = new PopupMenu(getActivity(), anchor);
        mCrumbPopup.inflate(R.menu.popup_crumb);
        Utils.setPopupIconsEnabled(mCrumbPopup);
        mCrumbPopup.setOnDismissListener(new PopupMenu.OnDismissListener() { @Override public void onDismiss(PopupMenu menu) { mCrumbPopup=null; } });
        mCrumbPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the delete item starts a task, which removes the crumb on the
                // USERINPUT_DB_WRITER thread group; every other item only closes the popup.
                if (item.getItemId() != R.id.action_map && item.getItemId() == R.id.action_delete) {
                    // The tag was stored as a boxed long, so the cast unboxes it; rows reach this
                    // popup only through the click listener set together with the tag.
                    long crumb_id = (long)anchor.getTag(R.id.CRUMB_ID_TAG);
                    DeleteCrumbTask deleteCrumbTask = new DeleteCrumbTask(crumb_id);
                    deleteCrumbTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER, new Void[0]);
                }
                mCrumbPopup = null;
                return true;
            }
        });
        mCrumbPopup.show();
    }

    /**
     * Offers the three sharing modes. Choosing ANYONE or NOBODY saves the mode at once and makes
     * the token view read-only; choosing FRIENDS saves the mode and switches the edit button into
     * save mode.
     */
    private void showLocationSharingEditPopup(View anchor) {
        mSharingEditPopup = new PopupMenu(getActivity(), anchor);
        mSharingEditPopup.inflate(R.menu.popup_location_sharing_settings);
        Utils.setPopupIconsEnabled(mSharingEditPopup);
        mSharingEditPopup.setOnDismissListener(new PopupMenu.OnDismissListener() { @Override public void onDismiss(PopupMenu menu) { mSharingEditPopup = null; } });
        mSharingEditPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final ItemTokenView hikersTokenView = (ItemTokenView)getView().findViewById(R.id.hikersTokenView);

                if (item.getItemId() == R.id.action_share_location_everyone) {
                    hikersTokenView.setFocusable(false);
                    hikersTokenView.setFocusableInTouchMode(false);
                    saveShareLocationSettings(SharingLocationOnOff.ANYONE, null);
                } else if (item.getItemId() == R.id.action_share_location_friends) {
                    // If FRIENDS is already the loaded mode, the token view is focused with the
                    // cursor at the end straight away so the user can type names.
                    if (mFullUserDetail != null && mFullUserDetail.getSharingLocationOnOff() == SharingLocationOnOff.FRIENDS) {
                        hikersTokenView.setFocusable(true);
                        hikersTokenView.setFocusableInTouchMode(true);
                        hikersTokenView.requestFocus();
                        hikersTokenView.setSelection(hikersTokenView.getText().length());
                    }
                    // Saves FRIENDS with a null list; the list itself is sent later by the save
                    // listener, which in turn passes a null mode.
                    saveShareLocationSettings(SharingLocationOnOff.FRIENDS, null);
                    ImageView icon = (ImageView)getView().findViewById(R.id.editButtonIcon);
                    icon.setImageResource(R.drawable.ic_done_grey600_24dp);
                    hikersTokenView.setFocusable(true);
                    hikersTokenView.setFocusableInTouchMode(true);
                    View editButton = getView().findViewById(R.id.editButton);
                    // From now on the edit button saves the tokens instead of opening this popup,
                    // and the save listener restores the edit listener.
                    editButton.setOnClickListener(mOnClickSaveListener);
                } else if (item.getItemId() == R.id.action_share_location_nobody) {
                    hikersTokenView.setFocusable(false);
                    hikersTokenView.setFocusableInTouchMode(false);
                    saveShareLocationSettings(SharingLocationOnOff.NOBODY, null);
                }
                mSharingEditPopup = null;
                return true;
            }
        });
        mSharingEditPopup.show();
    }

    /**
     * The mode and the list are passed through to the task as given; callers pass a null list when
     * only the mode changes and a null mode when only the list changes.
     */
    private void saveShareLocationSettings(SharingLocationOnOff sharingLocationOnOff, List<Item> list) {
        SaveShareLocationWithTask task = new SaveShareLocationWithTask(sharingLocationOnOff, list);
        task.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER, new Void[0]);
    }

    /**
     * Opens a popup for a tapped token; any popup already open is dismissed first so only one
     * exists.
     */
    @Override
    public void onClick(final View anchor, final Object token) {
        final Item hiker = (Item)token;

        if (mHikerTokenPopup != null) mHikerTokenPopup.dismiss();
        mHikerTokenPopup = new PopupMenu(getActivity(), anchor);
        mHikerTokenPopup.inflate(R.menu.popup_detail_user_token);
        Utils.setPopupIconsEnabled(mHikerTokenPopup);
        mHikerTokenPopup.setOnDismissListener(new PopupMenu.OnDismissListener() { @Override public void onDismiss(PopupMenu menu) { mHikerTokenPopup = null; } });
        mHikerTokenPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_see_user) {
                    // Picking "see user" posts a reload event for that hiker's id and name, which
                    // onEvent handles on the main thread to switch the profile to them.
                    EventBus.getDefault().post(new EventDetailUserReloadUser(hiker.getId(), hiker.getName(), Optional.absent(), Optional.absent()));
                }
                mHikerTokenPopup = null;
                return true;
            }
        });
        mHikerTokenPopup.show();
    }

    private View.OnClickListener mOnClickEditListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // A sharing popup already open blocks a second one; the field is cleared on dismiss or
            // when an item is picked.
            if (mSharingEditPopup == null) {
                if (!Utils.isUserLoggedIn()) {
                    LocalLoginDialog.showLoginDialog(getActivity(), "You need to be signed in to share your trail progress...", new LoginSuccessCallback() {
                        @Override
                        public void loginSuccess() {
                            showLocationSharingEditPopup(v);
                        }
                    });
                } else {
                    showLocationSharingEditPopup(v);
                }
            }
        }
    };

    /**
     * Ends FRIENDS editing: icon back to edit, token view read-only with focus, selections and
     * keyboard cleared, then saves the current tokens as the friend list and restores the edit
     * listener.
     */
    private View.OnClickListener mOnClickSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final ImageView icon = (ImageView)getView().findViewById(R.id.editButtonIcon);
            icon.setImageResource(R.drawable.ic_mode_edit_grey600_24dp);
            final ItemTokenView hikersTokenView = (ItemTokenView)getView().findViewById(R.id.hikersTokenView);
            hikersTokenView.setFocusable(false);
            hikersTokenView.setFocusableInTouchMode(false);
            hikersTokenView.clearFocus();

            hikersTokenView.clearSelections();
            // The hint is set after editing so an empty read-only view reports that no friends are
            // selected.
            if (hikersTokenView.getCurrentTokens().size() == 0) {
                hikersTokenView.setHint("No friends selected ...");
            } else {
                hikersTokenView.setHint("");
            }

            Keyboard.close(hikersTokenView);

            saveShareLocationSettings(null, hikersTokenView.getCurrentTokens());

            View editButton = getView().findViewById(R.id.editButton);
            editButton.setOnClickListener(mOnClickEditListener);
        }
    };

    /**
     * Holds the running zoom animation so a new zoom can cancel it first; both animation end and
     * cancel set it back to null.
     */
    Animator mCurrentAnimator = null;

    /**
     * Does nothing unless the loaded user has at least one resource. It animates the iv image from
     * the thumbnail's frame to photo_root's frame, fades photo_root in and the toolbar to
     * transparent, then hands over to the zoomable pv view.
     */
    private void zoomThumbnailToFull() {
        if (mFullUserDetail != null && mFullUserDetail.getUser() != null && mFullUserDetail.getUser().getResourcesSize() != 0) {
            // If there's an animation in progress, cancel it immediately and
            // proceed with this one.
            if (mCurrentAnimator != null) {
                mCurrentAnimator.cancel();
            }

            // Calculate the starting and ending bounds for the zoomed-in image.
            final Rect startBounds = new Rect();
            final Rect finalBounds = new Rect();
            final Point globalOffset = new Point();

            aq.id(R.id.profilePhoto).getView().getGlobalVisibleRect(startBounds);
            aq.id(R.id.photo_root).getView().getGlobalVisibleRect(finalBounds, globalOffset);
            // Both rectangles are shifted by photo_root's global offset, putting them in
            // photo_root's coordinate space, the space in which the image's X and Y are animated.
            startBounds.offset(-globalOffset.x, -globalOffset.y);
            finalBounds.offset(-globalOffset.x, -globalOffset.y);

            float startScale;
            // Widens the start frame to the final frame's aspect ratio so the image scales
            // uniformly. For example, a 100x100 thumbnail and a 1000x2000 frame take the else
            // branch: startScale = 0.1, startHeight = 200, deltaHeight = 50, so the start frame
            // grows 50 up and 50 down.
            if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
                startScale = (float) startBounds.height() / finalBounds.height();
                float startWidth = startScale * finalBounds.width();
                float deltaWidth = (startWidth - startBounds.width()) / 2;
                startBounds.left -= deltaWidth;
                startBounds.right += deltaWidth;
            } else {
                startScale = (float) startBounds.width() / finalBounds.width();
                float startHeight = startScale * finalBounds.height();
                float deltaHeight = (startHeight - startBounds.height()) / 2;
                startBounds.top -= deltaHeight;
                startBounds.bottom += deltaHeight;
            }

            // The thumbnail is hidden while the enlarged copy animates over it, and photo_root
            // starts transparent so it can fade in.
            aq.id(R.id.profilePhoto).getView().setAlpha(0f);
            aq.id(R.id.photo_root).visible().getView().setAlpha(0f);
            aq.id(R.id.iv).visible();
            aq.id(R.id.pv).invisible();
            final View expandedImageView = aq.id(R.id.iv).getView();
            // Scaling from the top-left pivot keeps the scaled image's corner at the animated X
            // and Y, matching the left and top of the bounds.
            expandedImageView.setPivotX(0f);
            expandedImageView.setPivotY(0f);

            // Integer division before the float conversion; a 401x300 view gives 150.
            final float startRadius = Math.min(expandedImageView.getWidth(), expandedImageView.getHeight()) / 2;

            final View toolbar = getView().getRootView().findViewById(R.id.toolbar_fl);
            int colorFrom = ContextCompat.getColor(getActivity(), toolbarBackgroundColor());
            // Starts from the toolbar's actual current colour when it is a ColorDrawable, so a
            // cancelled zoom-out doesn't make the colour jump.
            if (toolbar.getBackground() instanceof ColorDrawable) {
                colorFrom = ((ColorDrawable)toolbar.getBackground()).getColor();
            }
            int colorTo = ContextCompat.getColor(getActivity(), R.color.transparent);
            ValueAnimator toolbarColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            toolbarColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    toolbar.setBackgroundColor((int) animator.getAnimatedValue());
                }
            });

            // Construct and run the parallel animation of the translation, scale,
            // alpha and toolbar color properties.
            AnimatorSet set = new AnimatorSet();
            AnimatorSet.Builder builder = set
                    .play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left, finalBounds.left))
                    .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top, finalBounds.top))
                    .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale, 1f))
                    .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale, 1f))
                    .with(ObjectAnimator.ofFloat(aq.id(R.id.photo_root).getView(), View.ALPHA, 0f, 1f))
                    .with(toolbarColorAnimation);
            // The circular reveal exists only from API 21. It grows from half the smaller side to
            // that radius times the square root of 2, which for a square view reaches the corners;
            // 400x400 goes from 200 to about 282.8.
            if (Build.VERSION.SDK_INT >= 21) {
                builder.with(ViewAnimationUtils.createCircularReveal(expandedImageView,
                        expandedImageView.getWidth() / 2,
                        expandedImageView.getHeight() / 2,
                        startRadius,
                        (float) (startRadius * Math.sqrt(2))));
            }
            set.setDuration(200);
            set.setInterpolator(new AccelerateInterpolator());
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // End and cancel both swap the animated ImageView for the zoomable PhotoView,
                    // so the full image stays usable even when a new zoom interrupts this one.
                    mCurrentAnimator = null;
                    aq.id(R.id.iv).invisible();
                    aq.id(R.id.pv).visibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCurrentAnimator = null;
                    aq.id(R.id.iv).invisible();
                    aq.id(R.id.pv).visibility(View.VISIBLE);
                }
            });
            set.start();
            mCurrentAnimator = set;
        }
    }

    /**
     * Reverse of zoomThumbnailToFull: shrinks iv back to the thumbnail frame, fades photo_root out
     * and the toolbar back to its theme colour, then hides the full view and shows the thumbnail
     * again.
     */
    private void zoomFullToThumbnailWorker() {
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        float startScale, startHeight, deltaHeight, startWidth, deltaWidth;

        aq.id(R.id.photo_root).getView().getGlobalVisibleRect(startBounds, globalOffset);
        aq.id(R.id.profilePhoto).getView().getGlobalVisibleRect(finalBounds);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // These measurements take the thumbnail as startBounds and photo_root as finalBounds, as
        // zoom-in does, so after the aspect adjustment below, startBounds and startScale describe
        // the thumbnail-sized frame the image shrinks back into.
        aq.id(R.id.profilePhoto).getView().getGlobalVisibleRect(startBounds);
        aq.id(R.id.photo_root).getView().getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            startWidth = startScale * finalBounds.width();
            deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            startHeight = startScale * finalBounds.height();
            deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        aq.id(R.id.profilePhoto).getView().setAlpha(0f);
        aq.id(R.id.photo_root).visible();
        aq.id(R.id.iv).visible();
        aq.id(R.id.pv).invisible();
        final View expandedImageView = aq.id(R.id.iv).getView();
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);

        final float startRadius = Math.min(expandedImageView.getWidth(), expandedImageView.getHeight()) / 2;

        final View toolbar = getView().getRootView().findViewById(R.id.toolbar_fl);
        // Falls back to transparent when the toolbar has no ColorDrawable, since the zoom-in left
        // it transparent.
        int colorFrom = ContextCompat.getColor(getActivity(), (R.color.transparent));
        if (toolbar.getBackground() instanceof ColorDrawable) {
            colorFrom = ((ColorDrawable)toolbar.getBackground()).getColor();
        }
        int colorTo = ContextCompat.getColor(getActivity(), toolbarBackgroundColor());
        ValueAnimator toolbarColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        toolbarColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                toolbar.setBackgroundColor((int) animator.getAnimatedValue());
            }
        });

        AnimatorSet set = new AnimatorSet();
        // Single-value animators run from each property's current value, so the image shrinks from
        // wherever it is, including a zoom-in cut short.
        AnimatorSet.Builder builder = set
                .play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale))
                .with(ObjectAnimator.ofFloat(aq.id(R.id.photo_root).getView(), View.ALPHA, 1f, 0f))
                .with(toolbarColorAnimation);
        if (Build.VERSION.SDK_INT >= 21) {
            // The reveal runs backwards, shrinking from the enlarged radius to half the smaller
            // side.
            builder.with(ViewAnimationUtils.createCircularReveal(expandedImageView,
                    expandedImageView.getWidth() / 2,
                    expandedImageView.getHeight() / 2,
                    (float)(startRadius * Math.sqrt(2)),
                    startRadius));
        }
        set.setDuration(200);
        set.setInterpolator(new AccelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // End and cancel both restore the thumbnail's alpha and hide photo_root and iv, so
                // the small photo reappears however the animation stops.
                mCurrentAnimator = null;
                aq.id(R.id.photo_root).invisible();
                aq.id(R.id.iv).invisible();
                aq.id(R.id.profilePhoto).getView().setAlpha(1f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
                aq.id(R.id.photo_root).invisible();
                aq.id(R.id.iv).invisible();
                aq.id(R.id.profilePhoto).getView().setAlpha(1f);
            }
        });
        set.start();
        mCurrentAnimator = set;
    }

    /**
     * Any running zoom is cancelled first. If the PhotoView is zoomed, it is first animated back
     * to scale 1 over 200 ms, and the shrink starts after the same 200 ms delay so it begins from
     * the unzoomed image.
     */
    @SuppressWarnings("deprecation")
    public void zoomFullToThumbnail() {
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        PhotoView photoView = (PhotoView)aq.id(R.id.pv).getView();
        if (photoView.getScale() != 1.0f) {
            photoView.setZoomTransitionDuration(200);
            photoView.setScale(1.0f, true);
            photoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    zoomFullToThumbnailWorker();
                }
            }, 200);
        } else {
            zoomFullToThumbnailWorker();
        }
    }

    /**
     * The full photo counts as showing while photo_root is VISIBLE, including during a zoom
     * animation.
     */
    public boolean isFullPhotoShowing() {
        return (aq.id(R.id.photo_root).getView().getVisibility() == View.VISIBLE);
    }

    /**
     * The task gets this fragment as its SaveFlagTaskIf, so it can queue itself, record the flag
     * state and request a UI refresh here.
     */
    private void saveFlag(MenuItem item, VoteType voteType, long resourceId, long resourceVersion) {
        SaveFlagTask saveFlagTask = new SaveFlagTask(this, item, voteType, resourceId, resourceVersion);
        saveFlagTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER, new Void[0]);
    }

    /**
     * Tasks still saving a flag; onLoadFinishedAfterDrawerClose scans it by resource id to decide
     * whether loaded votes or mCurrentFlags drive the checked states.
     */
    private List<SaveFlagTask> mSaveFlagTaskQueue = new ArrayList<SaveFlagTask>();

    @Override
    public void addSaveFlagTaskToQueue(SaveFlagTask saveFlagTask) {
        mSaveFlagTaskQueue.add(saveFlagTask);
    }

    @Override
    public void removeSaveFlagTaskFromQueue(SaveFlagTask saveFlagTask) {
        mSaveFlagTaskQueue.remove(saveFlagTask);
    }

    /**
     * Maps a resource id to a map from VoteType value to checked state; it holds the latest local
     * flag state while saves are pending.
     */
    private Map<Long, Map<Integer, Boolean>> mCurrentFlags = new HashMap<Long, Map<Integer, Boolean>>();

    @Override
    public void setCurrentFlag(long resource_id, VoteType voteType, boolean isChecked) {
        // Creates the inner map for a resource on first use, then overwrites the entry for this
        // vote type.
        if (!mCurrentFlags.containsKey(resource_id)) {
            mCurrentFlags.put(resource_id, new HashMap<Integer, Boolean>());
        }
        mCurrentFlags.get(resource_id).put(voteType.getValue(), isChecked);
    }

    /**
     * Returns false for a resource or vote type with no recorded state.
     */
    public boolean getCurrentFlag(long resource_id, VoteType voteType) {
        if (mCurrentFlags.containsKey(resource_id) && mCurrentFlags.get(resource_id).containsKey(voteType.getValue())) {
            return mCurrentFlags.get(resource_id).get(voteType.getValue());
        } else {
            return false;
        }
    }

    /**
     * SaveFlagTaskIf callback; only the flag button tint depends on the flag state.
     */
    @Override
    public void updateUI() {
        setFlagButtonTint();
    }

    /**
     * Tints the flag button red (opaque ARGB 0xFFFF0000) when any popup item is checked, and
     * clears the tint when none is or when no popup has been built yet.
     */
    private void setFlagButtonTint() {
        boolean hasVotes = false;
        int i=0;
        if (mFlagPopupMenu != null) {
            if (mFlagPopupMenu.getMenu() != null) {
                for (i = 0; i < mFlagPopupMenu.getMenu().size(); i++) {
                    MenuItem mi = mFlagPopupMenu.getMenu().getItem(i);
                    if (mi.isChecked()) {
                        hasVotes = true;
                        break;
                    }
                }
            }
        }
        ImageView flagButton = (ImageView)getView().findViewById(R.id.flagButton);
        if (hasVotes) {
            flagButton.setColorFilter(0xFFFF0000);
        } else {
            flagButton.clearColorFilter();
        }
    }
}
