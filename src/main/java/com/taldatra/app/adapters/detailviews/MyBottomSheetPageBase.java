/*
 * Shared behaviour for a detail page inside a bottom-sheet view pager with loading. initializeUI
 * finds the layout's widgets and wires their listeners. getBottomSheetDataAsync loads the page's
 * detail in the background. setUI fills the widgets from that detail, and setUILoading empties
 * them again. The detail shown and its cursors are held from setUI until the next clear, and
 * closeAllCursors releases them. The edit state is read from shared preferences whenever the page
 * moves to a new adapter position, then applied by refreshEditUI. The page registers with the
 * default EventBus when built, unregisters in onDestroy, and reloads when an EventObjectDownSynced
 * names its type and id.
 */
package com.taldatra.app.adapters.detailviews;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.com.zenretia.custombottomsheetbehavior.lib.behaviors.BottomSheetBehaviorGoogleMapsLike;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetData;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetViewPager;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetDataWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetPageWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetPagerAdapterWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetViewPagerWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.utils.DimensionUtils;

import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;
import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.activity.backstack.OptionalKnownDetailData;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.adapters.MileageTextViewPagerAdapter;
import com.taldatra.app.adapters.PhotoPagerCursorAdapter;
import com.taldatra.app.adapters.autocomplete.AttributeRecyclerViewAdapter;
import com.taldatra.app.adapters.lists.CommentsAdapter;
import com.taldatra.app.animation.ZoomOutPageTransformer;
import com.taldatra.app.asynctasks.ComputeWalkMileagesTask;
import com.taldatra.app.asynctasks.SaveResourcesableTask;
import com.taldatra.app.asynctasks.SaveResourcesableTaskInput;
import com.taldatra.app.asynctasks.SaveTargetTask;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.autocomplete.AttributeTokenView;
import com.taldatra.app.filtering.SortedPhotosCursorDecorator;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.fragments.dialogs.ItemPickerDialog;
import com.taldatra.app.loaders.BaseFullDetail;
import com.taldatra.app.loaders.DetailObjectOrderItem;
import com.taldatra.app.loaders.FullPointLoaderTask;
import com.taldatra.app.loaders.FullTownDetail;
import com.taldatra.app.loaders.FullTownLoaderTask;
import com.taldatra.app.loaders.FullTrackLoaderTask;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventObjectDownSynced;
import com.taldatra.app.util.Events.EventShowOnMap;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.PreSetTag;
import com.taldatra.app.util.PrivilegeManager;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.Utils;
import com.taldatra.app.util.format.ElevationFormatter;
import com.taldatra.app.util.format.MileageFormatter;
import com.taldatra.app.widgets.AppLinkClinkHandlerImpl;
import com.taldatra.app.widgets.AutoSpanCountRecyclerView;
import com.taldatra.app.widgets.MultiSpinner;
import com.taldatra.app.widgets.TouchStealingFrameLayout;
import com.taldatra.app.widgets.UnderlinePageIndicator;
import com.taldatra.app.widgets.infosnippet.InfoSnippetContainer;
import com.taldatra.app.widgets.infosnippet.InfoSnippetManager;
import com.taldatra.app.widgets.preset.PresetView;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Resource;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.RTToolbar;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.RTProxyImpl;
import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.spans.HttpLinkSpan;
import com.onegravity.rteditor.utils.HttpLinkClickHandler;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Abstract base for detail pages. doInBackground picks a loader by getPageType and throws
 * IllegalStateException for any type other than POINT, TOWN or TRACK, so a subclass must report
 * one of those three.
 */
public abstract class MyBottomSheetPageBase extends BottomSheetPageWithLoading {

    /**
     * Row that, when clicked, posts an EventShowOnMap for the displayed id and then collapses the
     * sheet. It is null when the layout has no view with this id, and every use checks for that.
     */
    public View mLocationRow;
    /**
     * Token area placed below the status bar and toolbar by the top margin that initializeUI
     * computes.
     */
    public View mTokens;
    public AutoSpanCountRecyclerView mAttributeRecyclerView;
    public AttributeTokenView mCompletionView;
    /**
     * May stay null. setUILoading calls notifyDataSetChanged on it whenever mCompletionView is
     * non-null, so a subclass that sets the view must also set this adapter.
     */
    @Nullable
    protected ArrayAdapter<Pair<Attribute, Boolean>> mCompletionAdapter;
    /**
     * Grid adapter built in initializeUI over mAttributes. setUILoading notifies it after clearing
     * that set.
     */
    public RecyclerView.Adapter<RecyclerView.ViewHolder> mAttributeAdapter;
    protected PresetView mPresetView;
    protected InfoSnippetContainer mInfoSnippetContainer;
    protected InfoSnippetManager mInfoSnippetManager;
    protected TextView mTitle;
    protected TextView mElevation;
    protected RTEditText mRTEditText;
    protected View mScrollLeftIndicator;
    protected View mScrollRightIndicator;
    protected View mIconLocation;
    protected View mSelectorsLL;
    protected MultiSpinner mSelectorsMultiSpinner;
    protected TextView mSelectorsTv;
    /**
     * Photo pager. The resource id of its selected page is stored under "DETAIL_MP" so that
     * setPhotosCursor can reopen the same photo on a later bind.
     */
    private ViewPager mPhotosViewPager;
    private UnderlinePageIndicator mPhotosViewPagerIndicator;
    /**
     * Frame over the photos that steals touches while an object or a report is being edited, as
     * set in refreshEditUI.
     */
    private TouchStealingFrameLayout mTsfl;
    private ImageView mStatic_default_photo;
    private TextView mNumberOfViews;
    private TextView mView_pager_halfmile_presence_indicator;
    private CirclePageIndicator mView_pager_halfmile_indicator;
    /**
     * Pager of formatted mileage strings filled by setMileageViewPager. A click on either of its
     * two indicators moves to the next item, wrapping to the first.
     */
    protected ViewPager mViewPager_halfmile;
    /**
     * Version to load instead of the default one; absent means no override. setNewAdapterPosition
     * resets it to absent. When present, it hides the floating button outside object editing.
     */
    private Optional<Long> overriddenVersion = Optional.absent();
    /**
     * Detail currently bound to the widgets. Only setUI sets it, and only when the data's id
     * matches the adapter's id for this position. setUILoading sets it back to null after closing
     * its cursors.
     */
    private BaseFullDetail mBaseFullDetail = null;
    private View mIconPickOnMap;
    /**
     * Applied by refreshEditUI. EDITING_OBJECT makes the fields editable. EDITING_REPORT locks
     * swiping and touches but keeps the fields read-only.
     */
    protected EditState mEditState = EditState.NOT_EDITING;
    private RecyclerView mCommentsRecyclerView;

    /**
     * Returns the inherited mId. The async loader and onEvent both compare against this id.
     */
    public long displayedId() {
        return mId;
    }

    /**
     * initializeUI replaces this with the set Attributes returns for its key and value strings.
     * setUILoading clears it in place and then notifies the grid adapter.
     */
    public SortedSet<Pair<Attribute, Boolean>> mAttributes = new TreeSet<>();

    @Override
    public abstract DetailTypeEnum getPageType();

    @StringRes
    public abstract int getTitleHintId();

    @StringRes
    public abstract int getDescriptionHintId();

    /**
     * Maximum title length, applied as an InputFilter.LengthFilter in initializeUI.
     */
    protected abstract int getNameMaxLength();

    /**
     * Save task for this page type, supplied by each subclass.
     */
    public abstract SaveTargetTask getSaveTargetTask();

    /**
     * Values taken from a screen transition, where zero means unset. The location row passes both
     * to EventShowOnMap only when both are non-zero. For example, 0 and 5 still send absent values
     * for both.
     */
    protected int mLate6FromTransition = 0;
    protected int mLone6FromTransition = 0;

    /**
     * True while the widgets show no detail. It starts true, setUI sets it false for a detail with
     * a target and wrapped object, and setUILoading sets it true again.
     */
    protected boolean isUiCleared = true;

    /**
     * Registers this page with the default EventBus so that onEvent receives
     * EventObjectDownSynced. An EventBusException, such as from a second registration, is only
     * logged, and the page is still built.
     */
    public MyBottomSheetPageBase(LayoutInflater inflater,
                                 BottomSheetViewPagerWithLoading viewPager, final int pageHash) {
        super(inflater, viewPager, pageHash);
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            Log.e("e", "EventBusException " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Read by the loading task's onPreExecute, so the value that counts is the one present when a
     * load starts.
     */
    public Optional<Long> overriddenVersion() {
        return overriddenVersion;
    }

    /**
     * Stores the override first and then reloads the data for mPosition. The task snapshots
     * overriddenVersion() in onPreExecute, so this order makes the new load use the new version.
     */
    public void setOverriddenVersion(Optional<Long> overriddenVersion) {
        this.overriddenVersion = overriddenVersion;
        final MyBottomSheetPageBase self = this;
        this.getBottomSheetDataAsync(mPosition,
                new OnBottomSheetDataLoadedCallback() {
                    @Override
                    public void onDataLoaded(BottomSheetDataWithLoading bottomSheetData) {
                        // The result goes to the view pager's task queue only if it is null, or if
                        // its id still equals the id the adapter holds at this page's position.
                        // For example, with the adapter at id 42, data for 42 is queued and data
                        // for 17 is dropped.
                        BottomSheetPagerAdapterWithLoading adp =
                                (BottomSheetPagerAdapterWithLoading) ((BottomSheetViewPager) mViewPagerRef.get())
                                        .getAdapter();
                        try {
                            if ((bottomSheetData != null &&
                                    adp != null &&
                                    adp.getIdAtPosition(mPosition) == bottomSheetData
                                            .getId()) ||
                                    bottomSheetData == null) {
                                viewPager().addTask(self, bottomSheetData);
                            }
                        } catch (NullPointerException e) {
                        }
                    }
                });
    }

    /**
     * Null before the first successful setUI and after each setUILoading.
     */
    public BaseFullDetail getBaseFullDetail() {
        return mBaseFullDetail;
    }

    /**
     * Unregisters from the EventBus after the base teardown, so no EventObjectDownSynced reaches a
     * destroyed page. Failures are only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            EventBus.getDefault().unregister(this);
        } catch (EventBusException e) {
            Log.e("e", "EventBusException " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Runs when the page is reused for another position. It drops any version override, then reads
     * "DETAIL_EDIT_STATE" (default NOT_EDITING) and applies it, so the edit state follows the
     * stored value rather than the previous page.
     */
    @Override
    protected void setNewAdapterPosition(int position) {
        super.setNewAdapterPosition(position);
        overriddenVersion = Optional.absent();
        EditState editState = EditState.findByValue(SP.getDef().getInt(
                "DETAIL_EDIT_STATE", EditState.NOT_EDITING));
        setMyEditMode(editState);
    }

    /**
     * Finds each widget in mInflatedView once and attaches listeners. Optional views are
     * null-checked here and later. setUILoading uses the scroll indicators, title, elevation,
     * description, view count, comments list and photo views without checks, so layouts used with
     * this class need to contain them.
     */
    @Override
    protected void initializeUI() {
        super.initializeUI();

        mNumberOfViews = (TextView) mInflatedView
                .findViewById(R.id.numberOfViews);

        mTsfl = (TouchStealingFrameLayout) mInflatedView
                .findViewById(R.id.photos_view_pager_tsfl);

        mInfoSnippetContainer =
                (InfoSnippetContainer) mInflatedView.findViewById(R.id.infoSnippetContainer);
        // The manager gets this page and the container. setUI restarts its loading for each new
        // target, and setUILoading resets it.
        mInfoSnippetManager = new InfoSnippetManager(this, mInfoSnippetContainer);

        mScrollLeftIndicator = mInflatedView
                .findViewById(R.id.scrollLeftIndicator);
        mScrollRightIndicator = mInflatedView
                .findViewById(R.id.scrollRightIndicator);

        mTitle = (TextView) mInflatedView.findViewById(R.id.poiTitle);
        mElevation = (TextView) mInflatedView.findViewById(R.id.poiElevation);

        // The rich text API wraps the application instance, a proxy on the current activity and a
        // media factory. The manager then binds the toolbar container and toolbar, and the
        // description editor is registered with it further down.
        RTApi rtapi = new RTApi(MyApplication.getInstance(), new RTProxyImpl(getActivity()), new
                RTMediaFactoryImpl(MyApplication.getInstance(), true));
        RTManager rtManager = new RTManager(rtapi, null);
        ViewGroup toolbarContainer = (ViewGroup) mInflatedView.findViewById(R.id
                .rte_toolbar_container);
        RTToolbar rttoolbar = (RTToolbar) mInflatedView.findViewById(R.id.rte_toolbar);
        rtManager.registerToolbar(toolbarContainer, rttoolbar);
        rtManager.setToolbarVisibility(RTManager.ToolbarVisibility.AUTOMATIC);
        rtManager.setHttpLinkClickHandler(new HttpLinkClickHandler() {
            @Override
            public void handleHttpLinkClick(HttpLinkSpan httpLinkSpan) {
                String url = httpLinkSpan.getValue();
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        rtManager.setAppLinkClickHandler(new AppLinkClinkHandlerImpl());

        // The app link picker opens an ItemPickerDialog limited to points, towns and tracks. It
        // passes the editor's callback so the chosen item becomes the link target.
        rtManager.setAppLinkPicker(new RTManager.AppLinkPicker() {
            @Override
            public void launch(RTManager.LinkPickerCallback linkPickerCallback) {
                // Create and show the dialog.
                FragmentManager fm = getActivity().getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // A dialog already registered under "dialog_pickpoint" is removed in the same
                // transaction, so at most one picker is attached. Adding the transaction to the
                // back stack lets Back dismiss it.
                Fragment prev = fm.findFragmentByTag("dialog_pickpoint");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                Set<FilterableOfferTypeEnum> allowedTypes = new HashSet<>();

                allowedTypes.add(FilterableOfferTypeEnum.POINTS);
                allowedTypes.add(FilterableOfferTypeEnum.TOWNS);
                allowedTypes.add(FilterableOfferTypeEnum.TRACKS);
                ItemPickerDialog dialog = new ItemPickerDialog(allowedTypes, "Pick an item to " +
                        "link to:", linkPickerCallback, true);
                // show throws IllegalStateException once the fragment manager has saved its state.
                // The exception is swallowed, so the picker simply does not appear.
                try {
                    dialog.show(ft, "dialog_pickpoint");
                } catch (IllegalStateException e) {
                }
            }
        });

        mRTEditText = (RTEditText) mInflatedView.findViewById(R.id.poiDescription);
        // Registered with the manager so the toolbar acts on the description editor.
        rtManager.registerEditor(mRTEditText, true);

        mSelectorsLL = (LinearLayout) mInflatedView.findViewById(R.id.selectorsLL);
        mSelectorsMultiSpinner = (MultiSpinner) mInflatedView.findViewById(R.id
                .selectorsMultiSpinner);
        mSelectorsTv = (TextView) mInflatedView.findViewById(R.id.selectorsText);

        mPhotosViewPager = (ViewPager) mInflatedView.findViewById(R.id.photos_view_pager);
        // The photo pager may be absent from a layout. When present, it gets a zoom-out page
        // transformer and a listener that records the selected page.
        if (mPhotosViewPager != null) {
            mPhotosViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
            mPhotosViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(final int position) {
                    // Saves the resource id of the newly selected photo under "DETAIL_MP".
                    // setPhotosCursor reads it back to pick the starting page. The cast expects
                    // the adapter created in setPhotosCursor.
                    SP.getDef()
                            .edit()
                            .putLong(
                                    "DETAIL_MP",
                                    ((PhotoPagerCursorAdapter) mPhotosViewPager.getAdapter())
                                            .getResourceIdForPagerPosition(position)
                            ).apply();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        mStatic_default_photo = (ImageView) mInflatedView
                .findViewById(R.id.static_default_photo);

        mPhotosViewPagerIndicator = (UnderlinePageIndicator) mInflatedView
                .findViewById(R.id.view_pager_indicator);

        mTokens = mInflatedView.findViewById(R.id.tokens);
        if (mTokens != null) {
            // Worked example: a status bar of 24 px, a toolbar of 56 px and an sDensity of 2.0
            // give 24 + 56 - 4 = 76 px. The int cast applies to sDensity before doubling, so a
            // density of 2.75 also subtracts 4.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTokens.getLayoutParams();
            params.topMargin =
                    DimensionUtils.getStatusBarHeight(mTokens.getContext())
                            + DimensionUtils.getToolbarHeight(mTokens.getContext())
                            - (int) MainActivity.sDensity * 2;
            mTokens.setLayoutParams(params);
        }

        mLocationRow = mInflatedView.findViewById(R.id.location);
        mIconLocation = mInflatedView.findViewById(R.id.iconLocation);
        mIconPickOnMap = mInflatedView.findViewById(R.id.iconPickOnMap);
        if (mLocationRow != null) {
            mLocationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both transition values must be non-zero for them to be sent. Otherwise both
                    // go as absent, and the receiver gets only the id and page type.
                    if (mLate6FromTransition == 0 || mLone6FromTransition == 0) {
                        EventBus.getDefault().post(
                                new EventShowOnMap(
                                        EventShowOnMap.Type.REGULAR,
                                        Optional.absent(),
                                        Optional.absent(),
                                        displayedId(),
                                        Optional.absent(),
                                        getPageType()
                                )
                        );
                    } else {
                        EventBus.getDefault().post(
                                new EventShowOnMap(
                                        EventShowOnMap.Type.REGULAR,
                                        Optional.of(mLate6FromTransition),
                                        Optional.of(mLone6FromTransition),
                                        displayedId(),
                                        Optional.absent(),
                                        getPageType()
                                )
                        );
                    }

                    // The bottom sheet is collapsed without animation after the map is asked
                    // to show the item.
                    setBottomSheetState(BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED, false);
                }
            });
        }

        mPresetView = (PresetView) mInflatedView.findViewById(R.id.presetView);

        // The comments list is optional here. setUI, setUILoading and the comment methods all use
        // it, though, so pages that use those methods need it in their layout.
        mCommentsRecyclerView = (RecyclerView) mInflatedView.findViewById(R.id
                .commentsRecyclerView);
        if (mCommentsRecyclerView != null) {
            // The map fragment is looked up by the tag "0" and handed to CommentsAdapter. It is
            // null when no fragment carries that tag.
            GoogleMapFragment gmf = (GoogleMapFragment) getActivity().getFragmentManager()
                    .findFragmentByTag(String.valueOf(0));
            mCommentsRecyclerView.setAdapter(new CommentsAdapter(getActivity(), gmf,
                    this));
            // Nested scrolling is off, setHasFixedSize is false and auto-measure is on, so the
            // list's height can change as comments arrive.
            mCommentsRecyclerView.setNestedScrollingEnabled(false);
            mCommentsRecyclerView.setLayoutManager(new NonScrollingLinearLayoutManager
                    (mCommentsRecyclerView.getContext()));
            mCommentsRecyclerView.setHasFixedSize(false);
            mCommentsRecyclerView.getLayoutManager().setAutoMeasureEnabled(true);
        }

        mViewPager_halfmile = (ViewPager) mInflatedView
                .findViewById(R.id.view_pager_halfmile);
        mView_pager_halfmile_presence_indicator = (TextView) mInflatedView
                .findViewById(R.id.view_pager_halfmile_presence_indicator);
        mView_pager_halfmile_indicator = (CirclePageIndicator) mInflatedView
                .findViewById(R.id.view_pager_halfmile_indicator);

        // The mileage pager starts with an empty list and invisible indicators.
        // setMileageViewPager fills it later and decides whether the indicators show.
        if (mViewPager_halfmile != null) {
            final MileageTextViewPagerAdapter tvadp = new MileageTextViewPagerAdapter(mViewPager_halfmile, new
                    ArrayList<CharSequence>());
            mViewPager_halfmile.setAdapter(tvadp);
            mView_pager_halfmile_presence_indicator.setVisibility(View.INVISIBLE);
            mView_pager_halfmile_indicator.setVisibility(View.INVISIBLE);
            View.OnClickListener hmIndClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps forward and wraps around. With 3 items, current 2 goes to 0 and
                    // current 0 goes to 1. With 0 items, the test 1 >= 0 is true, so it asks for
                    // item 0.
                    int curItem = mViewPager_halfmile.getCurrentItem();
                    int ct = tvadp.getCount();
                    int i = curItem + 1 >= ct ? 0 : curItem + 1;
                    mViewPager_halfmile.setCurrentItem(i);
                }
            };
            mView_pager_halfmile_presence_indicator.setOnClickListener(hmIndClickListener);
            mView_pager_halfmile_indicator.setOnClickListener(hmIndClickListener);
        }

        String ks = "";
        String vs = "";
        // mAttributes is replaced before the adapter is built over it, so the adapter starts from
        // this set rather than the field's initial empty TreeSet.
        mAttributes = Attributes.getInstance().getAlphaSortedAttributeSetForTags(
                ks, vs);
        mAttributeRecyclerView = (AutoSpanCountRecyclerView) mInflatedView
                .findViewById(R.id.typeIconsRecyclerView);
        if (mAttributeRecyclerView != null) {
            mAttributeRecyclerView.setHasFixedSize(true);
            // Vertical grid with five columns per row.
            mAttributeRecyclerView.setLayoutManager(new GridLayoutManager(mAttributeRecyclerView
                    .getContext(), 5, GridLayoutManager.VERTICAL, false));

            mAttributeAdapter =
                    new AttributeRecyclerViewAdapter(mAttributeRecyclerView
                            .getContext(), mAttributes);
            // Stable ids and no item animator. The grid redraws at once on notifyDataSetChanged,
            // both here and in setUILoading.
            mAttributeAdapter.setHasStableIds(true);
            mAttributeRecyclerView.setAdapter(mAttributeAdapter);
            mAttributeRecyclerView.setItemAnimator(null);
            mAttributeAdapter.notifyDataSetChanged();
        }

        ViewPager vp = (ViewPager) mInflatedView
                .findViewById(R.id.photos_view_pager);

        if (vp != null) {
            vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(final int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        // Limits the title to getNameMaxLength characters, checked on input.
        if (mTitle != null) {
            mTitle.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getNameMaxLength())});
        }
    }

    /**
     * Hands the request to the comments adapter. It needs initializeUI to have found the comments
     * list in the layout.
     */
    public void handleAddCommentLoggedIn() {
        ((CommentsAdapter) mCommentsRecyclerView.getAdapter()).handleAddComment();
    }

    /**
     * Three cases clear the UI instead of filling it: a null detail, a null target, and a target
     * whose wrapped object is null. For any other detail, isUiCleared becomes false, even when the
     * data belongs to another id and nothing is drawn.
     */
    @Override
    public void setUI(final BottomSheetData bottomSheetData) {
        final BaseFullDetail baseFullDetail = (BaseFullDetail) bottomSheetData;

        if (baseFullDetail == null) {
            setUICleared();
        } else if (baseFullDetail.getTarget() == null) {
            setUICleared();
        } else if (baseFullDetail.getTarget().getWrappedObject() == null) {
            setUICleared();
        } else {
            isUiCleared = false;
            Log.e("e", "SET UI scroll indicators pre-start");
            BottomSheetPagerAdapterWithLoading adp =
                    (BottomSheetPagerAdapterWithLoading) mViewPagerRef.get().getAdapter();
            // Data whose id is not the one the adapter holds at mPosition is ignored. A null
            // adapter skips this check and binds the data.
            if (adp != null && !(adp.getIdAtPosition(mPosition) == baseFullDetail.getId())) {
                //bottomSheetData not currently displayed page
            } else {
                Log.e("e", "SET UI scroll indicators start");
                // With no inflated view, nothing will take ownership of the detail's cursors, so
                // they are closed right away.
                if (mInflatedView == null) {
                    closeAllCursors(baseFullDetail);
                } else {
                    // Must be set before the steps below, because setPhotosCursor,
                    // setNumberOfViews and setMileageViewPager all read mBaseFullDetail.
                    mBaseFullDetail = baseFullDetail;

                    // The adapter's order item for this position tells whether neighbours exist on
                    // each side. Each arrow is shown or made invisible to match.
                    DetailObjectOrderItem item =
                            ((MyBottomSheetViewPagerAdapter) mViewPagerRef.get().getAdapter())
                                    .getObjectOrderItemAtPosition(mPosition);
                    if (item.scrollLeft()) {
                        mScrollLeftIndicator.setVisibility(View.VISIBLE);
                    } else {
                        mScrollLeftIndicator.setVisibility(View.INVISIBLE);
                    }
                    if (item.scrollRight()) {
                        mScrollRightIndicator.setVisibility(View.VISIBLE);
                    } else {
                        mScrollRightIndicator.setVisibility(View.INVISIBLE);
                    }

                    Log.e("e", "SET UI photos start");
                    // Passes the detail's own photos cursor back in. setPhotosCursor stores it on
                    // mBaseFullDetail and then binds or closes it.
                    setPhotosCursor(mBaseFullDetail.getPhotosCursor());
                    Log.e("e", "SET UI views start");
                    setNumberOfViews();
                    Log.e("e", "SET UI mileages start");
                    setMileageViewPager();
                    Log.e("e", "SET UI comments start");
                    CommentsAdapter adapter = (CommentsAdapter) mCommentsRecyclerView
                            .getAdapter();
                    // The comments adapter takes over the detail's comments cursor.
                    adapter.processNewCursor(mBaseFullDetail.getCommentsCursor());
                    Log.e("e", "SET UI comments end");

                    if (mIconLocation != null) {
                        mIconLocation.setVisibility(View.VISIBLE);
                    }
                    if (mSelectorsLL != null) {
                        // The selectors row is shown only when PrivilegeManager allows editing
                        // selectors; otherwise it is removed from layout.
                        if (PrivilegeManager.getInstance().allowEditSelectors()) {
                            mSelectorsLL.setVisibility(View.VISIBLE);
                        } else {
                            mSelectorsLL.setVisibility(View.GONE);
                        }
                    }

                    // Restarts the info snippets for the new target. setUILoading resets them when
                    // the UI is cleared.
                    mInfoSnippetManager.reStartLoading(baseFullDetail.getTarget());

                    // Tells the view pager that the UI for this id is finished. This runs only on
                    // the path that bound the data.
                    if (mViewPagerRef.get() != null) {
                        mViewPagerRef.get().onUIloaded(baseFullDetail.getId());
                    }
                }
            }
        }
    }

    public boolean isUiCleared() {
        return isUiCleared;
    }

    /**
     * Same effect as setUILoading.
     */
    public void setUICleared() {
        setUILoading();
    }

    /**
     * Empties each widget and marks the UI as cleared. It also swaps in a fresh comments adapter,
     * closes the current detail's cursors and drops the detail. The photo pager's adapter is
     * removed, so the next setPhotosCursor builds a new one.
     */
    @Override
    public void setUILoading() {
        isUiCleared = true;
        mScrollLeftIndicator.setVisibility(View.INVISIBLE);
        mScrollRightIndicator.setVisibility(View.INVISIBLE);
        mTitle.setText("");
        mElevation.setText("");
        mRTEditText.setText("");
        if (mSelectorsLL != null) {
            mSelectorsLL.setVisibility(View.GONE);
        }
        mNumberOfViews.setVisibility(View.GONE);
        // Cleared in place, followed by a notify of the grid adapter that was built over this set
        // in initializeUI.
        mAttributes.clear();
        if (mAttributeRecyclerView != null && mAttributeRecyclerView.getAdapter() != null) {
            mAttributeRecyclerView.getAdapter().notifyDataSetChanged();
            mAttributeRecyclerView.setItemAnimator(null);
        }
        if (mCompletionView != null) {
            mCompletionAdapter.notifyDataSetChanged();
            mCompletionView.clearAllTokens();
        }
        if (mPresetView != null) {
            mPresetView.clear();
        }
        mInfoSnippetManager.reset();
        GoogleMapFragment gmf = (GoogleMapFragment) getActivity().getFragmentManager()
                .findFragmentByTag(String.valueOf(0));
        // A fresh adapter discards whatever the previous one held, including a card that was being
        // edited.
        mCommentsRecyclerView.setAdapter(new CommentsAdapter(getActivity(), gmf,
                this));
        mCommentsRecyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // Casts each recycled holder to CommentsCardViewHolder. A focused edit text loses
                // its focus before its view is reused for another comment.
                CommentsAdapter.CommentsCardViewHolder vholder = (CommentsAdapter.CommentsCardViewHolder) holder;
                EditText et = vholder.getCardEditText();
                if (et.hasFocus()) {
                    et.clearFocus();
                }
            }
        });

        if (mViewPager_halfmile != null) {
            ((MileageTextViewPagerAdapter) mViewPager_halfmile.getAdapter()).setList(new
                    ArrayList<CharSequence>());
            mView_pager_halfmile_presence_indicator.setVisibility(View.GONE);
            mView_pager_halfmile_indicator.setVisibility(View.GONE);
        }
        if (mIconLocation != null) {
            mIconLocation.setVisibility(View.GONE);
        }
        if (mIconPickOnMap != null) {
            mIconPickOnMap.setVisibility(View.GONE);
        }

        // Closing the cursors has to come before nulling mBaseFullDetail, because the no-argument
        // closeAllCursors reaches them through that field.
        closeAllCursors();
        mBaseFullDetail = null;

        mPhotosViewPager.setAdapter(null);
        mPhotosViewPager.setVisibility(View.GONE);
        mStatic_default_photo.setVisibility(View.VISIBLE);
        mPhotosViewPagerIndicator.setVisibility(View.INVISIBLE);
        if (mSelectorsLL != null) {
            mSelectorsLL.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the state and applies it right away. setNewAdapterPosition calls this with the value
     * read from preferences.
     */
    public void setMyEditMode(EditState editState) {
        Log.e("e", "SETTING EDIT MODE FOR id=" + displayedId() + " to " + editState);

        mEditState = editState;
        refreshEditUI();
    }

    /**
     * Applies mEditState. EDITING_OBJECT makes the sheet non-collapsible, blocks swiping, steals
     * touches on the photos, makes the title and description editable, hides the floating button
     * and shows the selector spinner. EDITING_REPORT only blocks swiping and steals touches.
     * NOT_EDITING reverses all of these.
     */
    protected void refreshEditUI() {
        boolean showEditUI = mEditState == EditState.EDITING_OBJECT;
        boolean editingReport = mEditState == EditState.EDITING_REPORT;
        if (mViewPagerRef.get() != null) {
            if (showEditUI) {
                mViewPagerRef.get().setBottomSheetCollapseable(false);
            } else {
                mViewPagerRef.get().setBottomSheetCollapseable(true);
            }
            if (showEditUI || editingReport) {
                mViewPagerRef.get().setSwipeDisabled(true);
            } else {
                mViewPagerRef.get().setSwipeDisabled(false);
            }
        }

        if (showEditUI || editingReport) {
            if (mTsfl != null) {
                mTsfl.stealTouches(true);
            }
        } else {
            if (mTsfl != null) {
                mTsfl.stealTouches(false);
            }
        }

        if (mTitle != null) {
            // Read-only unless an object is being edited. In object editing the hint shows and
            // long-press copy is removed.
            Utils.setReadOnly(mTitle, !showEditUI);
            if (showEditUI) {
                mTitle.setHint(getTitleHintId());
                mTitle.setOnLongClickListener(null);

                // Focuses the title and opens the keyboard 1000 ms later on the UI handler. The
                // runnable does not check the edit state again when it runs.
                MainActivity.sUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTitle.requestFocus();
                        Keyboard.open(mTitle);
                    }
                }, 1000);
            } else {
                mTitle.setHint("");
                mTitle.setLongClickable(true);
                // When not editing, a long press copies the title under the label "Point Name" and
                // posts a confirmation crouton. It returns true so the press is consumed.
                mTitle.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        EventBus.getDefault().post(new EventCrouton("Copied name to clipboard.",
                                Style.CONFIRM));
                        ClipboardManager clipboard = (ClipboardManager) MyApplication
                                .getInstance().getSystemService(MyApplication.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Point Name", mTitle.getText());
                        clipboard.setPrimaryClip(clip);
                        return true;
                    }
                });
            }
        }

        if (mRTEditText != null) {
            // The description follows the same read-only rule as the title, but its keyboard opens
            // at once, without a delay.
            Utils.setReadOnly(mRTEditText, !showEditUI);
            if (showEditUI) {
                Keyboard.open(mRTEditText);
                mRTEditText.setHint(getDescriptionHintId());
                mRTEditText.setOnLongClickListener(null);
            } else {
                mRTEditText.setHint("");
                mRTEditText.setLongClickable(true);
                // The description is copied with RTFormat.PLAIN_TEXT, so the clipboard gets its
                // text without rich formatting.
                mRTEditText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        EventBus.getDefault().post(new EventCrouton("Copied text to clipboard.",
                                Style.CONFIRM));
                        ClipboardManager clipboard = (ClipboardManager) MyApplication
                                .getInstance().getSystemService(MyApplication.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Point Description",
                                mRTEditText.getText(RTFormat.PLAIN_TEXT));
                        clipboard.setPrimaryClip(clip);
                        return true;
                    }
                });
            }
        }

        // The floating button is hidden while editing an object, and also outside editing when a
        // version override is present. Otherwise it is shown.
        if (showEditUI) {
            mViewPagerRef.get().showFab(false);
        } else {
            if (overriddenVersion != null && overriddenVersion.isPresent()) {
                mViewPagerRef.get().showFab(false);
            } else {
                mViewPagerRef.get().showFab(true);
            }
        }

        // In object editing the selector spinner replaces the plain selector text; otherwise the
        // text shows and the spinner is removed.
        if (mSelectorsMultiSpinner != null && mSelectorsTv != null) {
            if (showEditUI) {
                mSelectorsMultiSpinner.setVisibility(View.VISIBLE);
                mSelectorsTv.setVisibility(View.GONE);
            } else {
                mSelectorsMultiSpinner.setVisibility(View.GONE);
                mSelectorsTv.setVisibility(View.VISIBLE);
            }
        }

        if (mPresetView != null) {
            // The preset view gets the edit state itself and a row click handler. The handler acts
            // on the PreSetTag stored under R.id.PRESET_TAG and the row's R.id.tv text.
            mPresetView.setEditMode(mEditState);

            View.OnClickListener onRowClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView tv = (TextView) v.findViewById(R.id.tv);
                    PreSetTag tag = (PreSetTag) v.getTag(R.id.PRESET_TAG);
                    if (tag != null) {
                        if (tag.getKey().equals("contact:facebook")) {
                            String url = tv.getText().toString();
                            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                url = "http://" + url;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } else if (tag.getKey().equals("contact:phone")) {
                            final String phoneNumber = tv.getText().toString();
                            if (getActivity().getPackageManager().hasSystemFeature
                                    (PackageManager.FEATURE_TELEPHONY)) {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +
                                        phoneNumber));
                                intent.setData(Uri.parse("tel:" + phoneNumber));
                                startActivity(intent);
                            }
                        } else if (tag.getKey().equals("addr:full")) {
                            String address = tv.getText().toString();
                            // An address row builds a navigation URI from the raw text and sets
                            // the Google Maps package, so the intent resolves only to that app.
                            Uri uri = Uri.parse("google.navigation:q=" + address);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setPackage("com.google.android.apps.maps");
                            startActivity(intent);
                        } else if (tag.getKey().equals("contact:website")) {
                            String url = tv.getText().toString();
                            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                url = "http://" + url;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } else if (tag.getKey().equals("contact:email")) {
                            final String email = tv.getText().toString();
                            // An email row opens a chooser for a SENDTO mailto intent with a fixed
                            // subject line.
                            Intent intent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.parse("mailto:" + email));
                            intent.putExtra(Intent.EXTRA_SUBJECT,
                                    "Email Subject");
                            startActivity(Intent.createChooser(intent, "Send email ..."));
                        }
                    }
                }
            };
            mPresetView.setOnRowClickListener(onRowClickListener);
        }
    }

    /**
     * Closes the cursors of the detail currently held, if any.
     */
    public void closeAllCursors() {
        closeAllCursors(mBaseFullDetail);
    }

    /**
     * Closes the versions, photos and comments cursors of the given detail, skipping any that are
     * null. A null detail is a no-op.
     */
    public void closeAllCursors(BaseFullDetail baseFullDetail) {
        if (baseFullDetail != null) {
            if (baseFullDetail.getVersionsCursor() != null) {
                baseFullDetail.getVersionsCursor().close();
            }
            if (baseFullDetail.getPhotosCursor() != null) {
                baseFullDetail.getPhotosCursor().close();
            }
            if (baseFullDetail.getCommentsCursor() != null) {
                baseFullDetail.getCommentsCursor().close();
            }
        }
    }

    /**
     * Builds one string for each mileage of the selected trail and puts the list into the mileage
     * pager. It shows the indicators only when there is more than one string.
     */
    private void setMileageViewPager() {
        // The selected trail id comes from preferences, defaulting to
        // Constants.DEFAULT_SELECTOR_ID. Mileages for other selector ids are skipped.
        final long selector_id = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);

        ViewPager viewPager_halfmile = (ViewPager) mInflatedView
                .findViewById(R.id.view_pager_halfmile);
        if (viewPager_halfmile != null) {

            List<CharSequence> hm_list = new ArrayList<>();

            if (mBaseFullDetail.getMileages() != null) {
                for (Mileage m : mBaseFullDetail.getMileages()) {
                    if (m.getSelector_id() == selector_id) {
                        String track_name = "";
                        // Label choice: with no selector on the pager, "Trail". For a main-track
                        // mileage, the selector's short name. For an extra track, its own track
                        // name, or "Alt" when that name is empty.
                        if (((MyBottomSheetViewPager) mViewPagerRef.get()).getSelector() == null) {
                            track_name = "Trail";
                        } else if (!m.isIsextratrack()) {
                            track_name =
                                    ((MyBottomSheetViewPager) mViewPagerRef.get()).getSelector()
                                            .getShortname();
                        } else {
                            track_name = m.getTrack_name();
                            if (TextUtils.isEmpty(track_name)) {
                                track_name = "Alt";
                            }
                        }
                        // The defaults are a 0.1 threshold and 2 decimals. Town pages use 0
                        // decimals, and the town's "sizeMi" tag plus 0.5 when that tag is present.
                        // For example, sizeMi 1.2 gives a threshold of 1.7; without the tag it
                        // stays 0.1.
                        double milesFromTrailThreshold = 0.1;
                        int decimals = 2;
                        if (this instanceof TownDetailPage) {
                            Optional<Float> tsize = TagUtils.getFloatByKey(
                                    ((FullTownDetail) mBaseFullDetail).getTown().getTags(), "sizeMi");
                            if (tsize.isPresent()) {
                                milesFromTrailThreshold = tsize.get() != null ? tsize.get() : 0;
                                milesFromTrailThreshold += 0.5;
                            }
                            decimals = 0;
                        }
                        if (!m.isIsextratrack()) {
                            // When "WALK_COMPUTED" is set, main-track mileages are converted with
                            // convertMileageForWalk. A mileage the conversion cannot map is left
                            // out of the list entirely.
                            boolean walk_computed = SP.getDef()
                                    .getBoolean("WALK_COMPUTED", false);

                            if (!walk_computed) {
                                String mileage = MileageFormatter.getInstance()
                                        .toString(
                                                track_name,
                                                m.getMileagee5(),
                                                m.getMilesfromtraile5(),
                                                m.getBearingfromtraile6(),
                                                milesFromTrailThreshold,
                                                decimals
                                        );
                                hm_list.add(mileage);
                            } else {
                                Optional<Integer> pointMainmileagee5_walk =
                                        ComputeWalkMileagesTask
                                                .convertMileageForWalk(m.getMileagee5());

                                if (pointMainmileagee5_walk.isPresent()) {
                                    String mileage = MileageFormatter.getInstance()
                                            .toString(
                                                    track_name,
                                                    pointMainmileagee5_walk.get(),
                                                    m.getMilesfromtraile5(),
                                                    m.getBearingfromtraile6(),
                                                    milesFromTrailThreshold,
                                                    decimals
                                            );
                                    hm_list.add(mileage);
                                }
                            }
                        } else {
                            // Extra-track mileages are always formatted from their stored value,
                            // whatever the walk setting is.
                            String mileage = MileageFormatter.getInstance()
                                    .toString(
                                            track_name,
                                            m.getMileagee5(),
                                            m.getMilesfromtraile5(),
                                            m.getBearingfromtraile6(),
                                            milesFromTrailThreshold,
                                            decimals
                                    );
                            hm_list.add(mileage);
                        }
                    }
                }
            }
            ((MileageTextViewPagerAdapter) viewPager_halfmile
                    .getAdapter()).setList(hm_list);

            // With 0 or 1 strings both indicators are removed. With 2 or more they appear, and the
            // circle indicator is attached to the mileage pager.
            if (hm_list.size() > 1) {
                mView_pager_halfmile_presence_indicator.setVisibility(View.VISIBLE);
                mView_pager_halfmile_indicator.setVisibility(View.VISIBLE);
                mView_pager_halfmile_indicator.setViewPager(mViewPager_halfmile);
            } else {
                mView_pager_halfmile_presence_indicator.setVisibility(View.GONE);
                mView_pager_halfmile_indicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the recent view count taken from the first element of the pair. For example, 1 gives
     * "1 view by others recently" and 3 gives "3 views by others recently". An absent value, or a
     * count of 0 or less, hides the text.
     */
    private void setNumberOfViews() {
        Optional<Pair<Integer, Long>> numberOfViews = mBaseFullDetail.getNumberOfViews();
        if (!numberOfViews.isPresent()) {
            mNumberOfViews.setVisibility(View.GONE);
        } else {
            int num = numberOfViews.get().first;
            if (num > 0) {
                mNumberOfViews.setVisibility(View.VISIBLE);
                String txt = numberOfViews.get().first + " view" + (num != 1 ? "s" : "");
                if (num > 0) {
                    txt += " by others recently";
                }
                mNumberOfViews.setText(txt);
            } else {
                mNumberOfViews.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the cursor on the current detail, so mBaseFullDetail must be non-null. It closes the
     * adapter's previous cursor, then binds an open, non-empty cursor or else closes it and shows
     * the default photo.
     */
    public void setPhotosCursor(Cursor cursor) {
        mBaseFullDetail.setPhotosCursor(cursor);
        if (mPhotosViewPager != null) {
            PhotoPagerCursorAdapter padp = (PhotoPagerCursorAdapter) mPhotosViewPager.getAdapter();
            if (padp != null) {
                padp.closeCursor();
            }
            // Only an open cursor with at least one row is shown. A null, closed or empty cursor
            // takes the else branch.
            if (mBaseFullDetail.getPhotosCursor() != null &&
                    !mBaseFullDetail.getPhotosCursor().isClosed() &&
                    mBaseFullDetail.getPhotosCursor().getCount() != 0) {
                mPhotosViewPager.setVisibility(View.VISIBLE);
                mStatic_default_photo.setVisibility(View.GONE);
                // The adapter is created once and then reused with each new cursor. It is rebuilt
                // only after setUILoading has removed it.
                if (padp == null) {
                    padp = new PhotoPagerCursorAdapter(mPhotosViewPager,
                            mBaseFullDetail.getPhotosCursor(), false, this);
                    mPhotosViewPager.setAdapter(padp);
                }
                // The pager reads through a SortedPhotosCursorDecorator, so page positions follow
                // the decorator's order rather than the raw row order.
                padp.setCursor(new SortedPhotosCursorDecorator(mBaseFullDetail.getPhotosCursor()));

                if (mPhotosViewPagerIndicator != null) {
                    mPhotosViewPagerIndicator.setViewPager(mPhotosViewPager);
                    // The underline indicator shows only with more than one photo, and is
                    // invisible for exactly one.
                    if (mBaseFullDetail.getPhotosCursor().getCount() > 1) {
                        mPhotosViewPagerIndicator.setVisibility(View.VISIBLE);
                    } else {
                        mPhotosViewPagerIndicator.setVisibility(View.INVISIBLE);
                    }
                }
                // Reopens the photo whose id was saved under "DETAIL_MP", defaulting to 0L. If the
                // adapter has no position for that id, page 0 is shown. The jump happens without
                // animation.
                long res_id = SP.getDef()
                        .getLong("DETAIL_MP", 0L);
                int curItem = 0;
                Optional<Integer> curItemOpt = padp.getPagerPositionForResourceId(res_id);
                if (curItemOpt.isPresent()) {
                    curItem = curItemOpt.get();
                }
                mPhotosViewPager.setCurrentItem(curItem, false);
                mPhotosViewPager.invalidate();
                ticklePhotosIndicator();
            } else {
                // The adapter is given a null cursor first, then the detail's cursor is closed if
                // it is still open, and the default photo replaces the pager.
                if (mPhotosViewPager.getAdapter() != null) {
                    ((PhotoPagerCursorAdapter) mPhotosViewPager.getAdapter()).setCursor(null);
                }
                if (mBaseFullDetail.getPhotosCursor() != null &&
                        !mBaseFullDetail.getPhotosCursor().isClosed()) {
                    mBaseFullDetail.getPhotosCursor().close();
                }
                mPhotosViewPager.setVisibility(View.GONE);
                mStatic_default_photo.setVisibility(View.VISIBLE);
                if (mPhotosViewPagerIndicator != null) {
                    mPhotosViewPagerIndicator.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * At most one load runs per page. Each new request cancels the one still running, and
     * onPostExecute clears the reference when a load finishes.
     */
    private AsyncTask<Void, Void, BottomSheetDataWithLoading> mAsyncLoadingTask = null;

    @Override
    protected void getBottomSheetDataAsync(int position,
                                           final OnBottomSheetDataLoadedCallback cb) {
        // AsyncTask runs onCancelled instead of onPostExecute for a cancelled task, so the
        // callback of a request that has been superseded is never called.
        if (mAsyncLoadingTask != null) {
            mAsyncLoadingTask.cancel(true);
        }
        mAsyncLoadingTask = new AsyncTask<Void, Void, BottomSheetDataWithLoading>() {
            private long id;
            private Optional<Long> overriddenVersion;

            // Runs on the main thread when execute is called. It captures the id and version
            // override so the background load uses the values from that moment.
            @Override
            protected void onPreExecute() {
                id = displayedId();
                overriddenVersion = overriddenVersion();
            }

            @Override
            protected void onCancelled() {
            }

            @Override
            protected BottomSheetDataWithLoading doInBackground(Void... params) {
                BaseFullDetail detail;
                // Picks the loader by page type; any other type throws.
                if (getPageType() == DetailTypeEnum.POINT) {
                    detail = new FullPointLoaderTask().loadInBackground(id, overriddenVersion);
                } else if (getPageType() == DetailTypeEnum.TOWN) {
                    detail = new FullTownLoaderTask().loadInBackground(id, overriddenVersion);
                } else if (getPageType() == DetailTypeEnum.TRACK) {
                    detail = new FullTrackLoaderTask().loadInBackground(id, overriddenVersion);
                } else {
                    throw new IllegalStateException("");
                }
                return detail;
            }

            @Override
            protected void onPostExecute(BottomSheetDataWithLoading bottomSheetData) {
                // The reference is cleared before the callback, so a load started from inside the
                // callback is not cancelled by this finished task.
                mAsyncLoadingTask = null;
                cb.onDataLoaded(bottomSheetData);
            }
        };
        mAsyncLoadingTask.execute();
    }

    /**
     * Starts the intent through the hosting activity. If no activity can be found, it does
     * nothing.
     */
    protected void startActivity(Intent intent) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Unwraps ContextWrapper layers from the inflated view's context until it reaches an Activity.
     * It returns null when the chain ends without one, and it needs mInflatedView to be non-null.
     */
    protected Activity getActivity() {
        Context context = mInflatedView.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Reverts the comment card being edited and posts an info crouton. It also stores NOT_EDITING
     * in preferences, which setNewAdapterPosition reads back; mEditState itself is not changed
     * here.
     */
    public void revertCommentEdit() {
        CommentsAdapter commentsAdapter = (CommentsAdapter) mCommentsRecyclerView.getAdapter();
        commentsAdapter.revertActiveCard();
        EventBus.getDefault().post(new EventCrouton("Report discarded...", Style.INFO));
        SP.getDef().edit()
                .putInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING).apply();
    }

    public ViewPager getPhotosViewPager() {
        return mPhotosViewPager;
    }

    /**
     * Applies a transition's known data only when the transition has no target id, or its target
     * id equals the displayed id. Empty names or descriptions and a zero elevme2 leave the
     * matching widget as it is.
     */
    public void setUIFromTransition(ScreenTransition st) {
        if (!st.target_id().isPresent() ||
                st.target_id().get().longValue() == displayedId()) {
            OptionalKnownDetailData data = st.optionalKnownDetailData();
            if (data != null) {
                if (!TextUtils.isEmpty(data.name)) {
                    mTitle.setText(data.name);
                }
                if (data.elevme2 != 0) {
                    mElevation.setText(ElevationFormatter.getInstance().prettyElevation(data
                            .elevme2));
                }
                if (!TextUtils.isEmpty(data.description)) {
                    mRTEditText.setText(data.description);
                }
            }
        }
    }

    /**
     * Does nothing when the comments list has no adapter.
     */
    public void saveActiveComment() {
        CommentsAdapter commentsAdapter = (CommentsAdapter) mCommentsRecyclerView.getAdapter();
        if (commentsAdapter != null) {
            commentsAdapter.saveActiveComment();
        }
    }

    /**
     * Runs the base class's load, as onEvent does.
     */
    public void reload() {
        load();
    }

    /**
     * Delivered on the main thread. The page reloads only when both type and id match: for a TOWN
     * page showing id 7, an event of TOWN/7 reloads, while POINT/7 or TOWN/8 is ignored.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventObjectDownSynced ev) {
        Log.e("e", "pageType=" + getPageType() + " eventType=" + ev.getType() +
                " displayedid=" + displayedId() +
                " evid=" + ev.getId());
        if (ev.getType() == getPageType() && ev.getId() == displayedId()) {
            reload();
        }
    }

    /**
     * Turns on fading and tickles the underline indicator, if the layout has one.
     */
    public void ticklePhotosIndicator() {
        if (mPhotosViewPagerIndicator != null) {
            mPhotosViewPagerIndicator.setFades(true);
            mPhotosViewPagerIndicator.tickle();
        }
    }

    /**
     * Applies a comment to the target currently shown. Nothing happens when there is no detail, no
     * target, or the target id differs. An existing resource with comment_id gets the new full
     * data and tags. An unknown id is appended. The whole target is then written by
     * SaveResourcesableTask.
     */
    public void saveComment(long target_id, Resource res, long comment_id) {
        if (mBaseFullDetail != null) {
            if (mBaseFullDetail.getTarget() != null) {
                if (mBaseFullDetail.getTarget().getId() == target_id) {
                    boolean idExists = false;
                    for (Resource r : mBaseFullDetail.getTarget().getResources()) {
                        if (r.getId() == comment_id) {
                            idExists = true;
                            // When the existing resource has an equal body byte array and the same
                            // tags in any order, the method returns without saving. For example,
                            // tags [a, b] and [b, a] count as unchanged.
                            if (Arrays.equals(r.getFull().getBody(), res.getFull().getBody())
                                    && Utils.compareListsRegardlessOfOrder(r.getTags(),
                                    res.getTags())) {
                                return;
                            } else {
                                r.setFull(res.getFull());
                                r.setTags(res.getTags());
                            }
                        }
                    }

                    // Only added when no resource with comment_id was found. Every matching
                    // resource was updated in place above.
                    if (!idExists) {
                        mBaseFullDetail.getTarget().addToResources(res);
                    }
                    SaveResourcesableTaskInput input = new SaveResourcesableTaskInput(mBaseFullDetail
                            .getTarget(), comment_id);
                    SaveResourcesableTask task = new SaveResourcesableTask(input);

                    // Runs on the USERINPUT_DB_WRITER thread group. The real input goes through
                    // the constructor, so an empty parameter array is passed here.
                    task.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER,
                            new SaveResourcesableTaskInput[0]);
                }
            }
        }
    }
}
