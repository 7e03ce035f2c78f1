/*
 * Defines the app's bus event types as nested final classes inside a holder that cannot be
 * instantiated. A poster builds an event with a constructor, and each subscriber reads it back
 * through getters. Every field is final and set once. Overloaded constructors chain into one
 * constructor that assigns every field, so defaults such as absent Optionals or a null exception
 * are set in one place. Loosely typed version and coordinate Optionals pass through toLongOptional
 * and toIntOptional, so subscribers always get Optional<Long> or Optional<Integer>. EventCrouton
 * gives equality on its text, style and throttling flag, and EventDetailReload may fill in its
 * attribute set from a tag lookup.
 */
package com.taldatra.app.util;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Pair;

import com.google.common.base.Optional;
import com.shopify.buy.model.ProductVariant;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.fragments.LoginSuccessCallback;
import com.taldatra.app.fragments.resupply.loaders.Shipping;
import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.hamp.type.Datatype;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;
import java.util.SortedSet;

/**
 * The EventBus events of the app: small immutable objects carrying what their posters hand to
 * their subscribers (see Utils/MyEventBusIndex for who subscribes to which).
 */
public final class Events {

    /**
     * Private so the holder is never instantiated; only the nested event classes are meant to be
     * created.
     */
    private Events() {}

    /**
     * Posters pass versions loosely typed, e.g. Optional.<String>absent(); a present version is
     * a number.
     */
    private static Optional<Long> toLongOptional(Optional<?> value) {
        // A present value must be a Number, or the cast throws ClassCastException; longValue then
        // narrows it, so Optional.of(3) gives 3L and Optional.of(2.9) gives 2L. A null Optional
        // argument throws NullPointerException on isPresent, so callers pass absent to mean no
        // version.
        return value.isPresent() ? Optional.of(((Number) value.get()).longValue()) : Optional.<Long>absent();
    }

    /**
     * Coordinates in microdegrees may arrive as any Number Optional, e.g. Optional.<Double>absent().
     */
    private static Optional<Integer> toIntOptional(Optional<? extends Number> value) {
        // intValue truncates toward zero and wraps longs out of int range: Optional.of(47123456.9)
        // gives 47123456, while Optional.of(3000000000L) gives -1294967296. An absent input yields
        // a fresh absent Optional<Integer>, so the wildcard type never reaches subscribers.
        return value.isPresent() ? Optional.of(value.get().intValue()) : Optional.<Integer>absent();
    }

    /** A saved point whose map marker is to be added or updated. */
    public static final class EventAddOrUpdatePointMarker {
        private final Point mPoint;

        public EventAddOrUpdatePointMarker(Point point) {
            // Stored by reference without copying; the same holds for every object-typed field in
            // these events, so the subscriber sees the very object the poster handed in.
            mPoint = point;
        }

        public Point getPoint() {
            return mPoint;
        }
    }

    /** A saved town whose map marker is to be added or updated. */
    public static final class EventAddOrUpdateTownMarker {
        private final Relation mTown;

        public EventAddOrUpdateTownMarker(Relation town) {
            mTown = town;
        }

        public Relation getTown() {
            return mTown;
        }
    }

    /** The map's add button was clicked: start adding a point. */
    public static final class EventAddPoint {}

    /** Open a new object of the given type at a position in microdegrees. */
    public static final class EventAddPointAt {
        /**
         * late6 and lone6 are plain ints here, unlike the Optional forms of other events, so this
         * event always carries a position.
         */
        private final int mLate6;
        private final int mLone6;
        private final DetailTypeEnum mDetailType;

        /**
         * No range or null check: late6, lone6 and detailType are stored exactly as the poster
         * passes them.
         */
        public EventAddPointAt(int late6, int lone6, DetailTypeEnum detailType) {
            mLate6 = late6;
            mLone6 = lone6;
            mDetailType = detailType;
        }

        public int getLate6() {
            return mLate6;
        }

        public int getLone6() {
            return mLone6;
        }

        public DetailTypeEnum getDetailType() {
            return mDetailType;
        }
    }

    /** Change the order's quantity of a variant by a number of units. */
    public static final class EventAddVariantToCart {
        private final ProductVariant mVariant;
        private final int mQuantity;
        /**
         * Tells the subscriber whether to confirm the change with a message card; the amount
         * itself is carried only by mQuantity.
         */
        private final boolean mShowConfirmCrouton;

        /**
         * The sign of quantity is not checked, so a negative or zero value is passed through
         * unchanged.
         */
        public EventAddVariantToCart(ProductVariant variant, int quantity, boolean showConfirmCrouton) {
            mVariant = variant;
            mQuantity = quantity;
            mShowConfirmCrouton = showConfirmCrouton;
        }

        public ProductVariant getVariant() {
            return mVariant;
        }

        public int getQuantity() {
            return mQuantity;
        }

        public boolean showConfirmCrouton() {
            return mShowConfirmCrouton;
        }
    }

    /** An animation (drawer closing, fragment exit) has finished. */
    public static final class EventAnimationFinished {
        /** Which animation finished. */
        public enum AnimationType {
            DRAWER, FRAGMENT_EXIT
        }

        /**
         * Null is not rejected; a subscriber that switches on a null value would throw
         * NullPointerException.
         */
        private final AnimationType mAnimationType;

        public EventAnimationFinished(AnimationType animationType) {
            mAnimationType = animationType;
        }

        public AnimationType getAnimationType() {
            return mAnimationType;
        }
    }

    /** The bottom sheet pager's scroll state (ViewPager.SCROLL_STATE_*) changed. */
    public static final class EventBottomSheetViewPagerScrollState {
        /**
         * Kept as a raw int rather than an enum, so any value the pager reports passes through
         * without validation.
         */
        private final int mState;

        public EventBottomSheetViewPagerScrollState(int state) {
            mState = state;
        }

        public int getState() {
            return mState;
        }
    }

    /** Cancel every running offline map download. */
    public static final class EventCancelAllMapDownloads {}

    /** The map layers menu item was clicked. */
    public static final class EventClickMapLayers {}

    /** Add a report to the shown detail (after a login, or from the FAB). */
    public static final class EventClickedAddComment {}

    /** An arrow of the bottom sheet was clicked. */
    public static final class EventClickedBottomSheet {
        /** Which arrow. */
        public enum Type {
            LEFT, RIGHT
        }

        private final Type mType;

        public EventClickedBottomSheet(Type type) {
            mType = type;
        }

        public Type getType() {
            return mType;
        }
    }

    /** A shop collection was picked. */
    public static final class EventCollectionClicked {
        private final long mCollectionId;

        public EventCollectionClicked(long collectionId) {
            mCollectionId = collectionId;
        }

        public long getCollectionId() {
            return mCollectionId;
        }
    }

    /** A new compass heading in degrees. */
    public static final class EventCompassUpdate {
        /**
         * Stored as given; no wrapping into a 0 to 360 degree range happens here.
         */
        private final float mTrueHeading;

        public EventCompassUpdate(float trueHeading) {
            mTrueHeading = trueHeading;
        }

        public float getTrueHeading() {
            return mTrueHeading;
        }
    }

    /**
     * A message card to show; equal text, style and throttling make equal events, which is how
     * CroutonUtil spots a repeated throttled message.
     */
    public static final class EventCrouton {
        /**
         * Keeps the given text even when an exception is attached, except in the exception-only
         * constructor, which derives it.
         */
        private final String mText;
        /**
         * Compared by reference in equals, so only the same Style instance makes two events equal.
         */
        private final Style mStyle;
        /**
         * Null for the text-only and duration constructors; the other two constructors set it from
         * their argument.
         */
        private final Exception mException;
        /**
         * Absent unless the int constructor was used; e.g. passing 3500 there gives
         * Optional.of(3500).
         */
        private final Optional<Integer> mDurationMsec;
        // No poster asks for throttling.
        private final boolean mThrottled = false;

        /**
         * Text-only card: delegates with a null exception and an absent duration.
         */
        public EventCrouton(String text, Style style) {
            this(text, style, null, Optional.<Integer>absent());
        }

        /**
         * Attaches the exception, which may itself be null, while showing the caller's own text;
         * the duration stays absent.
         */
        public EventCrouton(String text, Style style, Exception exception) {
            this(text, style, exception, Optional.<Integer>absent());
        }

        /**
         * The int is autoboxed into Optional.of, so any value, including 0 or a negative number,
         * becomes a present duration.
         */
        public EventCrouton(String text, Style style, int durationMsec) {
            this(text, style, null, Optional.of(durationMsec));
        }

        /**
         * Throwable.toString gives the class name, followed by ": " and the message when there is
         * one. A null exception therefore throws NullPointerException here, before delegation.
         */
        public EventCrouton(Exception exception, Style style) {
            this(exception.toString(), style, exception, Optional.<Integer>absent());
        }

        /**
         * Every public constructor funnels here so each field is assigned exactly once; mThrottled
         * is not assigned because its final initializer already fixes it.
         */
        private EventCrouton(String text, Style style, Exception exception, Optional<Integer> durationMsec) {
            mText = text;
            mStyle = style;
            mException = exception;
            mDurationMsec = durationMsec;
        }

        public String getText() {
            return mText;
        }

        public Style getStyle() {
            return mStyle;
        }

        public Exception getException() {
            return mException;
        }

        public Optional<Integer> getDurationMsec() {
            return mDurationMsec;
        }

        /**
         * Returns false for every instance, because the final field is initialized inline and no
         * constructor can assign it.
         */
        public boolean getThrottled() {
            return mThrottled;
        }

        /**
         * Equality ignores the exception and the duration. Two cards with the same text and Style
         * instance are equal even if one carries an exception and the other a 5000 ms duration.
         */
        @Override
        public boolean equals(Object o) {
            // instanceof is false for null, so equals(null) returns false without a separate
            // check.
            if (!(o instanceof EventCrouton)) {
                return false;
            }
            EventCrouton other = (EventCrouton) o;
            // With mThrottled false on every instance, this reduces to a reference match on Style
            // plus a null-aware text match; two null texts count as equal.
            return mThrottled == other.mThrottled && mStyle == other.mStyle
                    && (mText == null ? other.mText == null : mText.equals(other.mText));
        }

        @Override
        public int hashCode() {
            // Combines only text and style, both of which equals compares, so equal events always
            // share a hash. For text "a" (hash 97) the result is 31 * 97 = 3007 plus the style's
            // hash; a null text and a null style give 0.
            return 31 * (mText == null ? 0 : mText.hashCode()) + (mStyle == null ? 0 : mStyle.hashCode());
        }
    }

    /** Data (a crouton) parked in MainActivity until its dependency event arrives. */
    public static final class EventDependentEvent<T> implements DependentEvent {
        /**
         * The parked payload, typed by the caller; nothing here constrains T or rejects null.
         */
        private final T mData;
        /**
         * Handed back unchanged by getDependency; any object, null included, is accepted.
         */
        private final Object mDependency;

        public EventDependentEvent(T data, Object dependency) {
            mData = data;
            mDependency = dependency;
        }

        public T getData() {
            return mData;
        }

        @Override
        public Object getDependency() {
            return mDependency;
        }
    }

    /** Open the detail of a point, town or track, with what is already known of it. */
    public static final class EventDetailReload {
        /** REGULAR opens it from a list or map, LINK from a link in a text. */
        public enum Type {
            REGULAR, LINK
        }

        private final DetailTypeEnum mWhich;
        private final Type mType;
        private final CharSequence mName;
        private final CharSequence mDescription;
        /**
         * Already narrowed from any Number by toIntOptional, so subscribers only ever see Integer
         * coordinates.
         */
        private final Optional<Integer> mLate6;
        private final Optional<Integer> mLone6;
        private final CharSequence mMiles;
        /**
         * Holds the caller's set, the set derived from ks and vs in the constructor, or null when
         * neither was available.
         */
        private final SortedSet<Pair<Attribute, Boolean>> mAttributeSet;
        private final long mId;
        /**
         * Normalized by toLongOptional; absent when the poster had no version.
         */
        private final Optional<Long> mVersion;
        /**
         * Holds the cast Boolean of the loosely typed isLastVersion argument, or absent.
         */
        private final Optional<Boolean> mIsLastVersion;
        private final boolean mResetActivePhoto;
        private final boolean mAnimate;

        /**
         * Short form for callers without coordinates, miles or an attribute set. It passes absent
         * coordinates and nulls, so the attribute set is always derived from ks and vs whenever
         * both are non-null.
         */
        public EventDetailReload(DetailTypeEnum which, Type type, CharSequence name, CharSequence description,
                                 String ks, String vs, long id, Optional<?> version,
                                 Optional<?> isLastVersion, boolean resetActivePhoto, boolean animate) {
            this(which, type, name, description, Optional.<Integer>absent(), Optional.<Integer>absent(), null,
                    ks, vs, null, id, version, isLastVersion, resetActivePhoto, animate);
        }

        /**
         * Without an attribute set, the one of the tags ks/vs (when given) is shown while the
         * detail loads.
         */
        public EventDetailReload(DetailTypeEnum which, Type type, CharSequence name, CharSequence description,
                                 Optional<? extends Number> late6, Optional<? extends Number> lone6,
                                 CharSequence miles, String ks, String vs,
                                 SortedSet<Pair<Attribute, Boolean>> attributeSet, long id, Optional<?> version,
                                 Optional<?> isLastVersion, boolean resetActivePhoto, boolean animate) {
            // Fields are assigned in declaration order. No argument is null-checked, except that a
            // null Optional for a coordinate, version or isLastVersion throws NullPointerException
            // in the conversions below.
            mWhich = which;
            mType = type;
            mName = name;
            mDescription = description;
            mLate6 = toIntOptional(late6);
            mLone6 = toIntOptional(lone6);
            mMiles = miles;
            // A caller-supplied set always wins, and the lookup runs only when no set was given
            // and both tags exist. E.g. a null set with ks and vs present triggers the lookup,
            // while a null set with vs null leaves the field null.
            if (attributeSet == null && ks != null && vs != null) {
                // Reassigns the parameter so that the single assignment below covers both the
                // given and the derived set.
                attributeSet = Attributes.getInstance().getAlphaSortedAttributeSetForTags(ks, vs);
            }
            mAttributeSet = attributeSet;
            mId = id;
            // E.g. Optional.of(4) becomes Optional.of(4L); a present value that is not a Number
            // throws ClassCastException inside the helper.
            mVersion = toLongOptional(version);
            // A present value must be a Boolean, or the cast throws ClassCastException;
            // Optional.of(true) stays present as Boolean.TRUE, and absent stays absent.
            mIsLastVersion = isLastVersion.isPresent()
                    ? Optional.of((Boolean) isLastVersion.get()) : Optional.<Boolean>absent();
            mResetActivePhoto = resetActivePhoto;
            mAnimate = animate;
        }

        public DetailTypeEnum which() {
            return mWhich;
        }

        public Type type() {
            return mType;
        }

        public CharSequence getName() {
            return mName;
        }

        public CharSequence getDescription() {
            return mDescription;
        }

        public Optional<Integer> getLate6() {
            return mLate6;
        }

        public Optional<Integer> getLone6() {
            return mLone6;
        }

        public CharSequence getMiles() {
            return mMiles;
        }

        public SortedSet<Pair<Attribute, Boolean>> getAttributeSet() {
            return mAttributeSet;
        }

        public long getId() {
            return mId;
        }

        public Optional<Long> getVersion() {
            return mVersion;
        }

        public Optional<Boolean> isLastVersion() {
            return mIsLastVersion;
        }

        public boolean resetActivePhoto() {
            return mResetActivePhoto;
        }
    }

    /** Show the profile of a user. */
    public static final class EventDetailUserReloadUser {
        private final long mUser_id;
        private final String mDisplayName;
        private final Optional<Integer> mLate6;
        private final Optional<Integer> mLone6;

        /**
         * Unlike other events carrying coordinates, these Optionals are stored as given without
         * conversion, so posters must already pass Optional<Integer>.
         */
        public EventDetailUserReloadUser(long user_id, String displayName, Optional<Integer> late6,
                                         Optional<Integer> lone6) {
            mUser_id = user_id;
            mDisplayName = displayName;
            mLate6 = late6;
            mLone6 = lone6;
        }

        public long getUser_id() {
            return mUser_id;
        }

        public String getDisplayName() {
            return mDisplayName;
        }
    }

    /** Write the help text shown to a file (a debugging aid of the help screen). */
    public static final class EventDumpHelp {}

    /** An ETA date (epoch milliseconds) was picked or loaded for the order. */
    public static final class EventEtaDatePicked {
        /**
         * A raw long; no time zone or range is applied here.
         */
        private final long mEta;

        public EventEtaDatePicked(long eta) {
            mEta = eta;
        }

        public long getEta() {
            return mEta;
        }
    }

    /** Put the merged FAB back in the state the sheet's last position gives it. */
    public static final class EventForceFabToState {}

    /** Reload the loader of the fragment with the given number. */
    public static final class EventForceReloadFragment {
        /**
         * The fragment number returned by which(); it is not checked here.
         */
        private final int mWhich;
        // Further loader ids the poster names; no subscriber reads them.
        private final List<Integer> mLoaderIds;

        /**
         * Keeps the poster's list reference, so later changes the poster makes to that list show
         * through this event.
         */
        public EventForceReloadFragment(int which, List<Integer> loaderIds) {
            mWhich = which;
            mLoaderIds = loaderIds;
        }

        public int which() {
            return mWhich;
        }
    }

    /** Download the tiles in view again. */
    public static final class EventInvalidateCurrentTiles {}

    /** Rebuild the options menu. */
    public static final class EventInvalidateOptionsMenu {}

    /** The in-app billing inventory is known (or the network state changed). */
    public static final class EventInventoryReceived {}

    /** Open a browser intent once a network is there. */
    public static final class EventLaunchBrowser {
        private final Intent mIntent;

        public EventLaunchBrowser(Intent intent) {
            mIntent = intent;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }

    /** A map loader (9 markers, 12 elevation lines) started or stopped working. */
    public static final class EventLoaderStatus {
        private final int mLoader;
        private final boolean mBusy;

        /**
         * Pairs a loader number with its busy flag; both stay fixed after construction.
         */
        public EventLoaderStatus(int loader, boolean busy) {
            mLoader = loader;
            mBusy = busy;
        }
    }

    /** A new location of the user. */
    public static final class EventLocationUpdate {
        private final Location mLocation;

        public EventLocationUpdate(Location location) {
            mLocation = location;
        }

        public Location getLocation() {
            return mLocation;
        }
    }

    /** Posted every minute while the main activity runs. */
    public static final class EventMinutelyTimer {}

    /** An object came down from the server. */
    public static final class EventObjectDownSynced {
        /**
         * Together with mId, names exactly one object that arrived.
         */
        private final DetailTypeEnum mType;
        private final long mId;

        public EventObjectDownSynced(DetailTypeEnum type, long id) {
            mType = type;
            mId = id;
        }

        public DetailTypeEnum getType() {
            return mType;
        }

        public long getId() {
            return mId;
        }
    }

    /** Show the next page of the shown PDF. */
    public static final class EventPdfNextPage {}

    /** Show the previous page of the shown PDF. */
    public static final class EventPdfPreviousPage {}

    /** Reload the photo metadata being edited. */
    public static final class EventPhotoMetaEditReload {}

    /** A shop product was picked. */
    public static final class EventProductClicked {
        private final long mProductId;

        public EventProductClicked(long productId) {
            mProductId = productId;
        }

        public long getProductId() {
            return mProductId;
        }
    }

    /** An in-app purchase of the sku went through. */
    public static final class EventPurchaseComplete {
        private final String mSku;

        public EventPurchaseComplete(String sku) {
            mSku = sku;
        }

        public String getSku() {
            return mSku;
        }
    }

    /** Load the map markers again (a filter may have changed). */
    public static final class EventRefreshMapPoints {}

    /** Load the map and elevation tracks again (a filter or the trail may have changed). */
    public static final class EventRefreshMapTracks {}

    /** Refresh the versions popup if it belongs to the object with this id. */
    public static final class EventRefreshVersionsPopup {
        private final long mId;

        public EventRefreshVersionsPopup(long id) {
            mId = id;
        }

        public long getId() {
            return mId;
        }
    }

    /** The cart changed: reload it. */
    public static final class EventReloadCart {}

    /** Reload the shop collections. */
    public static final class EventReloadCollections {}

    /** Reload the feed. */
    public static final class EventReloadFeed {}

    /** Reload the bottom sheet's order of objects, optionally bringing a new object into it. */
    public static final class EventReloadMapOrdering {
        private final Optional<Long> mPendingActiveId;
        private final Optional<DetailTypeEnum> mPendingDetailType;
        private final Optional<Long> mPendingProxyId;

        /**
         * The three Optionals are stored as given and are independent of each other; a null passed
         * instead of absent reaches subscribers unchanged and throws when they call isPresent.
         */
        public EventReloadMapOrdering(Optional<Long> pendingActiveId, Optional<DetailTypeEnum> pendingDetailType,
                                      Optional<Long> pendingProxyId) {
            mPendingActiveId = pendingActiveId;
            mPendingDetailType = pendingDetailType;
            mPendingProxyId = pendingProxyId;
        }

        public Optional<Long> pendingActiveId() {
            return mPendingActiveId;
        }

        public Optional<DetailTypeEnum> pendingDetailType() {
            return mPendingDetailType;
        }

        public Optional<Long> pendingProxyId() {
            return mPendingProxyId;
        }
    }

    /** The sync changed points: reload them. */
    public static final class EventReloadPointsUponSyncAdapter {}

    /** Reload the shop products. */
    public static final class EventReloadProducts {}

    /** Another trail was picked: clear the map and center it again. */
    public static final class EventResetMapWithNewTrail {}

    /** A report (resource) of an object was saved. */
    public static final class EventSaveResourcesableSucceeded {
        /**
         * These three fields name the object the report belongs to: its id, version and type.
         */
        private final long mObject_id;
        private final long mObject_version;
        private final DetailTypeEnum mObject_type;
        /**
         * The id the saved report ended up with, as the poster reports it.
         */
        private final long mResource_id_out;

        public EventSaveResourcesableSucceeded(long object_id, long object_version, DetailTypeEnum object_type,
                                               long resource_id_out) {
            mObject_id = object_id;
            mObject_version = object_version;
            mObject_type = object_type;
            mResource_id_out = resource_id_out;
        }

        public long getObject_id() {
            return mObject_id;
        }

        public long getObject_version() {
            return mObject_version;
        }

        public DetailTypeEnum getObject_type() {
            return mObject_type;
        }

        public long getResource_id_out() {
            return mResource_id_out;
        }
    }

    /** Scroll the elevation profile to the user. */
    public static final class EventScrollElevToMe {}

    /** Scroll the feed to a position. */
    public static final class EventScrollFeedToPosition {
        /**
         * No bounds check; an out-of-range position reaches the subscriber unchanged.
         */
        private final int mPosition;

        public EventScrollFeedToPosition(int position) {
            mPosition = position;
        }

        public int getPosition() {
            return mPosition;
        }
    }

    /** Scroll the list of a fragment to an object. */
    public static final class EventScrollList {
        /** SCROLL_TO_ME looks for the user, SCROLL_TO_UNKNOWN for any object. */
        public enum ScrollType {
            SCROLL_TO_ME, SCROLL_TO_UNKNOWN
        }

        private final int mFragment;
        private final long mId;
        /**
         * Unlike EventShowOnMap, no conversion is applied here, so posters must pass an
         * Optional<Long>, with absent meaning no version.
         */
        private final Optional<Long> mVersion;
        private final ScrollType mScrollType;

        public EventScrollList(int fragment, long id, Optional<Long> version, ScrollType scrollType) {
            mFragment = fragment;
            mId = id;
            mVersion = version;
            mScrollType = scrollType;
        }

        public int getFragment() {
            return mFragment;
        }

        public long getId() {
            return mId;
        }

        public Optional<Long> getVersion() {
            return mVersion;
        }

        public ScrollType getScrollType() {
            return mScrollType;
        }
    }

    /** Show a list fragment and scroll it to an object. */
    public static final class EventScrollListAndShow {
        private final int mFragment;
        private final long mId;
        private final Optional<Long> mVersion;

        /**
         * Carries the same fragment, id and version as EventScrollList but no scroll type.
         */
        public EventScrollListAndShow(int fragment, long id, Optional<Long> version) {
            mFragment = fragment;
            mId = id;
            mVersion = version;
        }

        public int getFragment() {
            return mFragment;
        }

        public long getId() {
            return mId;
        }

        public Optional<Long> getVersion() {
            return mVersion;
        }
    }

    /** Open the search of the fragment with this number. */
    public static final class EventSearch {
        private final int mFragmentNumber;

        public EventSearch(int fragmentNumber) {
            mFragmentNumber = fragmentNumber;
        }

        public int getFragmentNumber() {
            return mFragmentNumber;
        }
    }

    /** A search result was clicked in the search of a fragment. */
    public static final class EventSearchResultClicked {
        private final int mFragmentNumber;
        private final long mId;
        private final Datatype mType;

        /**
         * The Datatype says which kind of object the id refers to.
         */
        public EventSearchResultClicked(int fragmentNumber, long id, Datatype type) {
            mFragmentNumber = fragmentNumber;
            mId = id;
            mType = type;
        }

        public int getFragmentNumber() {
            return mFragmentNumber;
        }

        public long getId() {
            return mId;
        }

        public Datatype getType() {
            return mType;
        }
    }

    /** A search suggestion was clicked in the search of a fragment. */
    public static final class EventSearchSuggestionClicked {
        private final int mFragmentNumber;
        private final String mText;

        public EventSearchSuggestionClicked(int fragmentNumber, String text) {
            mFragmentNumber = fragmentNumber;
            mText = text;
        }

        public int getFragmentNumber() {
            return mFragmentNumber;
        }

        public String getText() {
            return mText;
        }
    }

    /** Posted every second while the main activity runs. */
    public static final class EventSecondlyTimer {}

    /** The shape recording was stopped and its shape saved. */
    public static final class EventShapePointSaved {}

    /** A shipping address was picked (with its id) or typed in (without). */
    public static final class EventShippingIdClicked {
        private final Optional<Long> mShippingId;
        private final String mAddress;

        /**
         * Both values are stored as given; the constructor does not check that an absent id comes
         * with a non-null address.
         */
        public EventShippingIdClicked(Optional<Long> shippingId, String address) {
            mShippingId = shippingId;
            mAddress = address;
        }

        public Optional<Long> getShippingId() {
            return mShippingId;
        }

        public String getAddress() {
            return mAddress;
        }
    }

    /** The order's shipping address was loaded. */
    public static final class EventShippingLoaded {
        private final Shipping mShipping;

        public EventShippingLoaded(Shipping shipping) {
            mShipping = shipping;
        }

        public Shipping getShipping() {
            return mShipping;
        }
    }

    /** Show a fragment (by its number), optionally at an object. */
    public static final class EventShowFragment {
        /** The screen transition to make. */
        public enum Type {
            REGULAR, CAB, RESTORE
        }

        private final Type mType;
        private final int mWhich;
        /**
         * object_id and object_version are independent Optionals; the constructor does not enforce
         * that both are present or both absent.
         */
        private final Optional<Long> mObject_id;
        private final Optional<Long> mObject_version;
        /**
         * Stored by reference, so extras the poster adds to the Bundle after posting are seen by
         * the subscriber.
         */
        private final Bundle mBundle;
        private final Optional<Integer> mPhotoFragmentUnderneath;

        public EventShowFragment(Type type, int which, Optional<Long> object_id, Optional<Long> object_version,
                                 Bundle bundle, Optional<Integer> photoFragmentUnderneath) {
            mType = type;
            mWhich = which;
            mObject_id = object_id;
            mObject_version = object_version;
            mBundle = bundle;
            mPhotoFragmentUnderneath = photoFragmentUnderneath;
        }

        public Type type() {
            return mType;
        }

        public int which() {
            return mWhich;
        }

        public Optional<Long> object_id() {
            return mObject_id;
        }

        public Optional<Long> object_version() {
            return mObject_version;
        }

        public Bundle bundle() {
            return mBundle;
        }

        public Optional<Integer> photoFragmentUnderneath() {
            return mPhotoFragmentUnderneath;
        }
    }

    /** Show an object on the elevation profile. */
    public static final class EventShowOnElevProfile {
        private final long mId;
        private final Optional<Long> mVersion;
        private final boolean mAnimate;

        /**
         * Accepts a loose version like EventDetailReload does; e.g. Optional.of(7) becomes
         * Optional.of(7L).
         */
        public EventShowOnElevProfile(long id, Optional<?> version, boolean animate) {
            mId = id;
            mVersion = toLongOptional(version);
            mAnimate = animate;
        }

        public long getId() {
            return mId;
        }

        public Optional<Long> getVersion() {
            return mVersion;
        }
    }

    /** Show an object on the map, at a position or a bounding box in microdegrees when known. */
    public static final class EventShowOnMap {
        /** REGULAR shows it, CAB picks a position for it. */
        public enum Type {
            REGULAR, CAB
        }

        /**
         * REGULAR or CAB; which position fields are present does not depend on it.
         */
        private final Type mType;
        /**
         * Set only by the point constructors, and always absent when a bounding box was given.
         */
        private final Optional<Integer> mLate6;
        private final Optional<Integer> mLone6;
        /**
         * The box corners, set only by the bounding-box constructor. Through the public
         * constructors an event never carries both a point and a box.
         */
        private final Optional<Integer> mSwLate6;
        private final Optional<Integer> mSwLone6;
        private final Optional<Integer> mNeLate6;
        private final Optional<Integer> mNeLone6;
        private final long mId;
        private final Optional<Long> mVersion;
        private final DetailTypeEnum mDetailType;

        /**
         * Point form with known coordinates: wraps them in Optional.of, so subscribers always see
         * them present.
         */
        public EventShowOnMap(Type type, int late6, int lone6, long id, Optional<?> version,
                              DetailTypeEnum detailType) {
            this(type, Optional.of(late6), Optional.of(lone6), id, version, detailType);
        }

        /**
         * Point form with possibly absent coordinates; the box stays absent, so absent late6 and
         * lone6 leave the event with neither a point nor a box.
         */
        public EventShowOnMap(Type type, Optional<Integer> late6, Optional<Integer> lone6, long id,
                              Optional<?> version, DetailTypeEnum detailType) {
            this(type, late6, lone6, Optional.<Integer>absent(), Optional.<Integer>absent(),
                    Optional.<Integer>absent(), Optional.<Integer>absent(), id, version, detailType);
        }

        /**
         * Box form: the point fields stay absent. E.g. corners (10, 20) and (30, 40) give four
         * present corner values, while getLate6 and getLone6 return absent.
         */
        public EventShowOnMap(Type type, int swlate6, int swlone6, int nelate6, int nelone6, long id,
                              Optional<?> version, DetailTypeEnum detailType) {
            this(type, Optional.<Integer>absent(), Optional.<Integer>absent(), Optional.of(swlate6),
                    Optional.of(swlone6), Optional.of(nelate6), Optional.of(nelone6), id, version, detailType);
        }

        /**
         * The single place where fields are assigned for all three forms; version goes through
         * toLongOptional here, so every constructor accepts a loosely typed Optional.
         */
        private EventShowOnMap(Type type, Optional<Integer> late6, Optional<Integer> lone6,
                               Optional<Integer> swlate6, Optional<Integer> swlone6, Optional<Integer> nelate6,
                               Optional<Integer> nelone6, long id, Optional<?> version, DetailTypeEnum detailType) {
            mType = type;
            mLate6 = late6;
            mLone6 = lone6;
            mSwLate6 = swlate6;
            mSwLone6 = swlone6;
            mNeLate6 = nelate6;
            mNeLone6 = nelone6;
            mId = id;
            mVersion = toLongOptional(version);
            mDetailType = detailType;
        }

        public Type type() {
            return mType;
        }

        public Optional<Integer> getLate6() {
            return mLate6;
        }

        public Optional<Integer> getLone6() {
            return mLone6;
        }

        public Optional<Integer> getSwLate6() {
            return mSwLate6;
        }

        public Optional<Integer> getSwLone6() {
            return mSwLone6;
        }

        public Optional<Integer> getNeLate6() {
            return mNeLate6;
        }

        public Optional<Integer> getNeLone6() {
            return mNeLone6;
        }

        public long getId() {
            return mId;
        }

        public Optional<Long> getVersion() {
            return mVersion;
        }

        public DetailTypeEnum getDetailType() {
            return mDetailType;
        }
    }

    /** Show sunrise and sunset for the selected point. */
    public static final class EventShowPointSunriseSunset {}

    /** Show the weather forecast for the selected point. */
    public static final class EventShowPointWeather {}

    /** Let the user pick a new profile photo. */
    public static final class EventShowProfilePhotoPicker {}

    /** A sync was asked for but the network does not allow it. */
    public static final class EventSyncFailureNetwork {
        /**
         * The NetworkUtils value explaining why the network blocks the sync, passed through
         * unchanged.
         */
        private final NetworkUtils.SyncNetworkAvailability mSyncNetworkAvailability;

        public EventSyncFailureNetwork(NetworkUtils.SyncNetworkAvailability syncNetworkAvailability) {
            mSyncNetworkAvailability = syncNetworkAvailability;
        }

        public NetworkUtils.SyncNetworkAvailability getSyncNetworkAvailability() {
            return mSyncNetworkAvailability;
        }
    }

    /** A sync finished. */
    public static final class EventSyncSuccess {}

    /** Ask the user to sign in, saying why, and call back on success. */
    public static final class EventTrySilentSignin {
        private final CharSequence mRationale;
        /**
         * Held by reference for the subscriber; the event itself never invokes the callback.
         */
        private final LoginSuccessCallback mLoginSuccessCallback;

        public EventTrySilentSignin(CharSequence rationale, LoginSuccessCallback loginSuccessCallback) {
            mRationale = rationale;
            mLoginSuccessCallback = loginSuccessCallback;
        }

        public CharSequence getRationale() {
            return mRationale;
        }

        public LoginSuccessCallback getLoginSuccessCallback() {
            return mLoginSuccessCallback;
        }
    }

    /** A point saved under a proxy (negative) id got its server id. */
    public static final class EventUpdatePointProxyId {
        /**
         * The constructor does not check the sign of either id, so any pair is stored exactly as
         * given.
         */
        private final long mOldId;
        private final long mNewId;

        public EventUpdatePointProxyId(long oldId, long newId) {
            mOldId = oldId;
            mNewId = newId;
        }

        public long getOldId() {
            return mOldId;
        }

        public long getNewId() {
            return mNewId;
        }
    }
}
