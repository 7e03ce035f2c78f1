/*
 * Turns a tree of trail data into RecyclerView cards for segments, tracks, towns, points and
 * users. Rows arrive through a CursorWTree whose wrapped MatrixCursor holds a TreeNode in column
 * 0. Each read first moves the shared cursor while holding a lock on the wrapped cursor.
 * getCardFromCursor then copies the node's data holder into a TreeCursorCard, which is stored as
 * the row tag so binding, click and menu code all read the same card. Collapse state lives in the
 * "COLLAPSE_MAP" preference keyed by card id, and toggling or expanding rewrites that map before
 * the filtered cursor is rebuilt.
 */
package com.taldatra.app.adapters.lists;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.buffer.ScatterBuffer;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.renderer.CustomDrawableHandler;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.adapters.TownAccessSpinnerAdapter;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.filtering.CursorWTree;
import com.taldatra.app.filtering.MatrixCursor;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.loaders.CursorFilterRecomputer;
import com.taldatra.app.mileagecalc.DistanceUtils;
import com.taldatra.app.services.location.GpsState;
import com.taldatra.app.services.location.LocationService;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Coordinates;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.Enums.TreeCardTypeEnum;
import com.taldatra.app.util.Events.EventDetailReload;
import com.taldatra.app.util.Events.EventDetailUserReloadUser;
import com.taldatra.app.util.Events.EventForceReloadFragment;
import com.taldatra.app.util.Events.EventShowOnElevProfile;
import com.taldatra.app.util.Events.EventShowOnMap;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.StringUtils.FastSplitter;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.Utils;
import com.taldatra.app.util.format.MileageFormatter;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.widgets.treecards.junctions.FeedThumbnail;
import com.taldatra.app.widgets.treecards.townsegmentcards.TownSegmentRenderer;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.greenrobot.eventbus.EventBus;

/**
 * Relies on the base adapter's mCursor and mActivityContext. Every method here casts mCursor to
 * CursorWTree and its wrapped cursor to MatrixCursor, so the adapter only works with cursors built
 * that way.
 */
public class TreeAdapter extends BaseRecyclerCursorAdapter {

    /**
     * The five view types sit at the very bottom of the int range and are all distinct.
     * getItemViewType returns them for segments, tracks, towns, points under a town and junction
     * points. onCreateViewHolder chooses a layout from them and sends any other value to the plain
     * card layout.
     */
    private static final int TYPE_SEGMENT = -Integer.MAX_VALUE + 1;
    private static final int TYPE_TRACK = -Integer.MAX_VALUE + 2;
    private static final int TYPE_TOWN = -Integer.MAX_VALUE + 3;
    private static final int TYPE_TOWNPOINT = -Integer.MAX_VALUE + 4;
    private static final int TYPE_JUNCTION = -Integer.MAX_VALUE;

    /**
     * Passed to CursorFilterRecomputer after a collapse toggle, and given the rebuilt cursor in
     * expandAllParentsFor so the fragment can restore the list position.
     */
    private final SimpleRecyclerViewFragment mSimpleRecyclerViewFragment;

    private static final FastSplitter FAST_SPLITTER_KS = new FastSplitter();
    private static final FastSplitter FAST_SPLITTER_VS = new FastSplitter();

    // CARD TYPE COLORS
    private static int sColorBlack;
    /**
     * These colors are static, so each adapter's constructor overwrites them for every instance.
     * They are only read while binding cards, after at least one constructor has run.
     */
    private static int sColorWhite;
    private static int sColorOffTrail;
    private static int sColorDarkBlue;
    private static int sColorTown;
    private static int sColorUser;

    /**
     * Tag collection handed to Attributes when picking a point's large icon. setTagList swaps the
     * reference, so the new collection takes effect from the next bind of each point card.
     */
    private Collection<Integer> mTagList = new HashSet<Integer>();

    /**
     * Resolves every card color once here, so binding does not have to look up resources for each
     * row.
     */
    public TreeAdapter(final Activity activityContext, final SimpleRecyclerViewFragment simpleRecyclerViewFragment) {
        super(activityContext, simpleRecyclerViewFragment);

        this.mSimpleRecyclerViewFragment = simpleRecyclerViewFragment;

        sColorWhite = activityContext.getResources().getColor(R.color.White);
        sColorBlack = activityContext.getResources().getColor(R.color.Black);
        sColorOffTrail = activityContext.getResources().getColor(R.color.OffTrailCardBackground);
        sColorDarkBlue = activityContext.getResources().getColor(R.color.DarkBlue);
        sColorTown = activityContext.getResources().getColor(R.color.townOverlayColorOpaque);
        sColorUser = activityContext.getResources().getColor(R.color.UserCardBackground);
    }

    public void setTagList(Collection<Integer> tagList) {
        mTagList = tagList;
    }

    @Override
    public long getItemId(int position) {
        // A missing cursor, a closed cursor or an out-of-range position returns -1 without
        // touching the cursor.
        if (mCursor == null || mCursor.isClosed() || position < 0 || position >= mCursor.getCount()) {
            return -1;
        } else {
            // Moving the cursor changes state that binding also uses. The lock is therefore taken
            // on the inner cursor, the object every reader in this class synchronizes on. Without
            // it, a concurrent bind could read a different row.
            Cursor mLocalCursor = mCursor instanceof CursorWrapper ? ((CursorWrapper) mCursor).getWrappedCursor() : mCursor;
            synchronized (mLocalCursor) {
                mCursor.moveToPosition(position);
                // The id comes from the row's TreeNode data holder rather than from a cursor
                // column, so item ids follow the tree's own ids.
                TreeNode treeNode = (TreeNode) ((MatrixCursor) ((CursorWTree) mCursor).getWrappedCursor()).get(0);
                Tree.DataHolder holder = (Tree.DataHolder) treeNode.getValue();
                return holder.getId();
            }
        }
    }

    /**
     * Holder for every card layout. The inflated root must be a LinearLayout containing a CardView
     * with id card_main_layout, otherwise the casts in the constructor fail.
     */
    public static class TreeCardViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout mRowView;
        private final CardView mCardView;

        public TreeCardViewHolder(View v) {
            super(v);
            mRowView = (LinearLayout) v;
            mCardView = (CardView) v.findViewById(R.id.card_main_layout);
        }

        LinearLayout getRowView() { return mRowView; }
        CardView getCardView() { return mCardView; }

    }

    /**
     * Flat snapshot of one row, built by getCardFromCursor or onBindSegmentItemView and kept as
     * the row view's tag. Which fields are filled depends on type: towns and points get a single
     * position, tracks get the sw/ne corner fields, and users additionally get tm and accuracym.
     * Segments get only type, node, level, connector and a derived pointId.
     */
    public static class TreeCursorCard {
        CharSequence mainHeader;
        CharSequence mainTitle;
        CharSequence mainMileage;
        CharSequence secondaryTitle;
        long pointId;
        long pointVersion;
        int cardLevel;
        int late6;
        int lone6;
        int nelate6;
        int nelone6;
        int swlate6;
        int swlone6;
        int eleme2;
        /**
         * Distance from trail scaled by 100000, so 0.5 miles is 50000. It is filled only for towns
         * and points. Binding compares it with 100000 times a mile threshold to choose off-trail
         * styling.
         */
        int mainmilesfromtraile5;
        TreeNode treeNode;
        TreeCardTypeEnum type;
        long tm;
        float accuracym;
        Float tsize; // for towns
        String ks;
        String vs;
        /**
         * When this is 0 and thumbDrawable is null, binding loads a photo file named from photoId
         * and photoDataVersion instead.
         */
        @DrawableRes int thumbResource; // for drawable resources
        Drawable thumbDrawable = null; // for non drawable resources, AKA feed thumbnails
        long photoId; // for towns photos
        long photoDataVersion; // for towns photos
        /**
         * Background resource for the left-side tree connector, or 0 for none. It is computed by
         * getTreeDrawableRes from the levels of neighbouring rows.
         */
        int treeIcon;
    }

    /**
     * Chooses the connector drawable for the current row from its level and the levels of the rows
     * directly above and below. It peeks at neighbours by moving the cursor and then moving it
     * back, so the caller's position is unchanged on return. Neighbour nodes are read through
     * mCursor, so the cursor passed in must be mCursor itself, positioned on the row being drawn.
     * A result of 0 means no connector background.
     */
    @DrawableRes private int getTreeDrawableRes(int cardLevel, Cursor cursor) {
        // Fallback value, kept whenever none of the cases below replace it.
        int ret = R.drawable.tree_sibling_sibling_2dp_narrow_9;
        // The first row never links upward. It starts as none-sibling and becomes none-child when
        // the next row is deeper. Example: first row level 1 with next level 2 gives
        // tree_none_child. First row level 1 with next level 1 gives 0. A first row that is also
        // the last keeps none-sibling.
        if (cursor.isFirst()) {
            ret = R.drawable.tree_none_sibling_2dp_narrow_9;
            if (!cursor.isLast()) {
                cursor.moveToNext();
                MatrixCursor mCursor2 = ((MatrixCursor) ((CursorWTree) mCursor).getWrappedCursor());
                TreeNode nextNode = (TreeNode) mCursor2.get(0);
                int nextLevel = nextNode.getLevel();
                cursor.moveToPrevious();
                if (cardLevel == 1 && nextLevel == 1) ret = 0; //default draw icon
                else if (cardLevel < nextLevel) ret = R.drawable.tree_none_child_2dp_narrow_9;
            }
        } else {
            // Middle rows compare against both neighbours. The last row, handled in the else
            // branch, only checks whether it is top level: level 1 gets no connector, deeper
            // levels get sibling-none.
            if (!cursor.isLast()) {
                cursor.moveToNext();
                MatrixCursor mCursor2 = ((MatrixCursor) ((CursorWTree) mCursor).getWrappedCursor());
                TreeNode nextNode = (TreeNode) mCursor2.get(0);
                int nextLevel = nextNode.getLevel();
                cursor.moveToPrevious();
                if (cardLevel == 1 && nextLevel == 1) ret = 0; //default draw icon
                else {
                    // This branch is never reached by the first row, so the previous row's level
                    // is always read and this 0 is always replaced.
                    int prevLevel = 0;
                    if (!cursor.isFirst()) {
                        cursor.moveToPrevious();
                        MatrixCursor mCursor0 = ((MatrixCursor) ((CursorWTree) mCursor).getWrappedCursor());
                        TreeNode prevNode = (TreeNode) mCursor0.get(0);
                        prevLevel = prevNode.getLevel();
                        cursor.moveToNext();
                    }

                    // Worked cases for a row at the same level as the row above. Level 2 with next
                    // 3 gives sibling-child. Level 1 with next 2 gives none-child. Level 3 with
                    // next 2 gives sibling-none. Equal levels all round give sibling-sibling.
                    if (cardLevel == prevLevel) {
                        if (cardLevel > 1 && cardLevel < nextLevel) //always there is going to be another
                            ret = R.drawable.tree_sibling_child_2dp_narrow_9;
                        else if (cardLevel <= 1 && cardLevel < nextLevel)
                            ret = R.drawable.tree_none_child_2dp_narrow_9;
                        else if (cardLevel > nextLevel) ret = R.drawable.tree_sibling_none_2dp_narrow_9;
                        else ret = R.drawable.tree_sibling_sibling_2dp_narrow_9;
                    } else if (cardLevel > prevLevel) {
                        // Row deeper than the one above, for example level 3 after level 2. Next
                        // level 4 gives sibling-child, next level 2 gives sibling-none, and next
                        // level 3 gives sibling-sibling.
                        if (cardLevel < nextLevel)
                            ret = R.drawable.tree_sibling_child_2dp_narrow_9;
                        else if (cardLevel > nextLevel)
                            ret = R.drawable.tree_sibling_none_2dp_narrow_9;
                        else
                            ret = R.drawable.tree_sibling_sibling_2dp_narrow_9;
                    } else if (cardLevel < prevLevel) {
                        // Row shallower than the one above, for example level 2 after level 3.
                        // Next level 3 gives none-child, next level 1 gives no connector, and next
                        // level 2 gives sibling-sibling.
                        if (cardLevel < nextLevel)
                            ret = R.drawable.tree_none_child_2dp_narrow_9;
                        else if (cardLevel > nextLevel)
                            ret = 0; // default draw icon
                        else // equal
                            ret = R.drawable.tree_sibling_sibling_2dp_narrow_9;
                    }
                }
            } else {
                //last
                if (cardLevel == 1) ret = 0; // default draw icon
                else ret = R.drawable.tree_sibling_none_2dp_narrow_9;
            }
        }
        return ret;
    }

    /**
     * Cursor should be a {@link CursorWTree}
     */
    protected TreeCursorCard getCardFromCursor(Cursor cursor) {
        // Builds the card for the row the cursor is on, in two passes. First it fills identity and
        // position fields according to the holder's class. Then it fills titles, thumbnails and
        // mileage strings per card type. The selected mileage system name is re-read from
        // preferences on every call. Towns and points pass it to MileageFormatter, while an empty
        // name switches other users' subtitles to raw coordinates.
        final String mileage_selector_shortname = SP.getDef().getString("SELECTED_SELECTOR_SHORTNAME", Constants.DEFAULT_SELECTOR_SHORTNAME);

        TreeCursorCard card = new TreeCursorCard();

        // The node is taken from column 0 of the inner MatrixCursor, so the cursor must already be
        // positioned on the row.
        MatrixCursor mCursor2 = ((MatrixCursor) ((CursorWTree) cursor).getWrappedCursor());
        TreeNode treeNode = (TreeNode) mCursor2.get(0);

        Tree.DataHolder dataHolder = (Tree.DataHolder) treeNode.getValue();

        card.treeNode = treeNode;
        card.type = dataHolder.getType(); //default type
        card.cardLevel = treeNode.getLevel();
        // Computed before the type-specific reads. It moves the cursor temporarily but leaves it
        // on the same row.
        card.treeIcon = getTreeDrawableRes(card.cardLevel, cursor);

        // Holders are cast according to the type they report, so each holder must be an instance
        // of the matching class. USERS holders are read as PointDataHolder here and as
        // UserDataHolder just below, so a user holder must be castable to both.
        if (dataHolder.getType() == TreeCardTypeEnum.TOWNS) {
            card.pointId = ((Tree.TownDataHolder) dataHolder).getId();
            card.pointVersion = ((Tree.TownDataHolder) dataHolder).getVersion();
            card.mainHeader = ((Tree.TownDataHolder) dataHolder).getName();
            card.late6 = ((Tree.TownDataHolder) dataHolder).getLatE6();
            card.lone6 = ((Tree.TownDataHolder) dataHolder).getLonE6();
            card.eleme2 = ((Tree.TownDataHolder) dataHolder).getElemE2();
            card.tsize = ((Tree.TownDataHolder) dataHolder).getTsize();
        } else if (dataHolder.getType() == TreeCardTypeEnum.POINTS || dataHolder.getType() == TreeCardTypeEnum.USERS) {
            card.pointId = ((Tree.PointDataHolder) dataHolder).getId();
            card.pointVersion = ((Tree.PointDataHolder) dataHolder).getVersion();
            card.mainHeader = ((Tree.PointDataHolder) dataHolder).getName();
            card.late6 = ((Tree.PointDataHolder) dataHolder).getLatE6();
            card.lone6 = ((Tree.PointDataHolder) dataHolder).getLonE6();
            card.eleme2 = ((Tree.PointDataHolder) dataHolder).getElemE2();
        } else if (dataHolder.getType() == TreeCardTypeEnum.TRACKS) {
            card.pointId = ((Tree.TrackDataHolder) dataHolder).getId();
            card.pointVersion = ((Tree.TrackDataHolder) dataHolder).getVersion();
            card.mainHeader = ((Tree.TrackDataHolder) dataHolder).getName();
            card.swlate6 = ((Tree.TrackDataHolder) dataHolder).getSwLatE6();
            card.swlone6 = ((Tree.TrackDataHolder) dataHolder).getSwLonE6();
            card.nelate6 = ((Tree.TrackDataHolder) dataHolder).getNeLatE6();
            card.nelone6 = ((Tree.TrackDataHolder) dataHolder).getNeLonE6();
        }

        // tm later feeds the "Last seen" age shown for other users.
        if (dataHolder.getType() == TreeCardTypeEnum.USERS) {
            card.tm = ((Tree.UserDataHolder) dataHolder).getTm();
            card.accuracym = ((Tree.UserDataHolder) dataHolder).getAccuracym();
        }

        if (card.type == TreeCardTypeEnum.TRACKS) {
            // Track thumbnails are chosen by which pointId range the id falls in: up to 163176, up
            // to 199150, or up to 238306. Ids above the last bound leave thumbDrawable null.
            if (card.pointId <= 163176) {
                card.thumbDrawable = mActivityContext.getResources().getDrawable(R.drawable.ca_state2_thumb);
            } else if (card.pointId > 163176 && card.pointId <= 199150) {
                card.thumbDrawable = mActivityContext.getResources().getDrawable(R.drawable.or_state2_thumb);
            } else if (card.pointId > 199150 && card.pointId <= 238306) {
                card.thumbDrawable = mActivityContext.getResources().getDrawable(R.drawable.wa_state2_thumb);
            }

            int mileageE5;
            int milesFromTraileE5;

            // A track that has extra mileage shows that mileage and its distance from trail in
            // place of its main values.
            if (((Tree.TrackDataHolder) treeNode.getValue()).getHasExtraMileage()) {
                mileageE5 = ((Tree.TrackDataHolder) treeNode.getValue()).getExtramileagee5();
                milesFromTraileE5 = ((Tree.TrackDataHolder) treeNode.getValue()).getExtramilesfromtraile5();
            } else {
                mileageE5 = ((Tree.TrackDataHolder) treeNode.getValue()).getMainmileagee5();
                milesFromTraileE5 = ((Tree.TrackDataHolder) treeNode.getValue()).getMainmilesfromtraile5();
            }

            card.mainMileage = DistanceUtils.distanceFromMeString(
                    card.late6,
                    card.lone6,
                    Optional.of(mileageE5),
                    Optional.of(milesFromTraileE5)
            );
        } else if (card.type == TreeCardTypeEnum.TOWNS) {
            // Leaving this at 0 while thumbDrawable stays null makes binding load the town photo
            // from disk.
            card.thumbResource = 0; //towns must implement a photo
            card.photoId = ((Tree.TownDataHolder) dataHolder).getPhotoId();
            card.photoDataVersion = ((Tree.TownDataHolder) dataHolder).getPhotoDataVersion();
            card.mainTitle = ((Tree.TownDataHolder) dataHolder).getDescription();
            // The town's own main mileage is replaced by the mileage of the access point whose id
            // matches the selected one. getSelectedTownAccessPoint must not return null. If no
            // access point in the set matches, the town value stays.
            int mileageE5 = ((Tree.TownDataHolder) dataHolder).getMainmileagee5();
            // Distance and bearing from trail are passed as 0 in both town strings, so the town's
            // off-trail distance does not show in its mileage text. It is kept separately in
            // mainmilesfromtraile5 for styling.
            int milesFromTraileE5 = 0;
            int bearingfromTraileE6 = 0;

            SortedSet<Tree.TownAccessPoint> tapList = ((Tree.TownDataHolder) dataHolder).getTownAccessPoints();
            long selectedPointId = ((Tree.TownDataHolder) dataHolder).getSelectedTownAccessPoint().getPointId();
            for (Tree.TownAccessPoint tap : tapList) {
                if (tap.getPointId() == selectedPointId) {
                    mileageE5 = tap.getPointMainmileagee5();
                    break;
                }
            }

            card.mainmilesfromtraile5 = ((Tree.TownDataHolder) dataHolder).getMainmilesfromtraile5();
            // MAIN MILEAGE
            card.mainMileage = DistanceUtils.distanceFromMeString(
                    card.late6,
                    card.lone6,
                    Optional.of(mileageE5),
                    Optional.of(milesFromTraileE5)
            );


            // The off-trail threshold grows with town size: a null tsize gives 0.5 miles, and a
            // tsize of 1.5 gives 2.0 miles. Binding repeats this formula, so the two must change
            // together. Town subtitles use 0 decimal places.
            double offTrailThresholdMiles = .5 + (card.tsize != null ? card.tsize : 0);
            //MILEAGE SYSTEM TITLE RIGHT SIDE
           card.secondaryTitle = MileageFormatter.getInstance().toString(mileage_selector_shortname, mileageE5, milesFromTraileE5, bearingfromTraileE6, offTrailThresholdMiles, 0);


        } else if (card.type == TreeCardTypeEnum.POINTS) {
            // ks and vs are kept on the card because clicking a point passes them on in the detail
            // event.
            card.ks = ((Tree.PointDataHolder) dataHolder).getKs();
            card.vs = ((Tree.PointDataHolder) dataHolder).getVs();

            // The point's icon is looked up from ks, vs and the current tag collection. The
            // resulting drawable takes precedence over any other thumbnail source during binding.
            card.thumbDrawable = Attributes.getInstance().getSingleIconDrawableLarge(card.ks, card.vs, mTagList);
            int mileageE5 = ((Tree.PointDataHolder) dataHolder).getMainmileagee5();
            int milesFromTraileE5 = ((Tree.PointDataHolder) dataHolder).getMainmilesfromtraile5();
            int bearingfromTraileE6 = ((Tree.PointDataHolder) dataHolder).getMainbearingfromtraile6();
            card.mainmilesfromtraile5 = milesFromTraileE5;

            // MAIN MILEAGE
            card.mainMileage = DistanceUtils.distanceFromMeString(
                    card.late6,
                    card.lone6,
                    Optional.of(mileageE5),
                    Optional.of(milesFromTraileE5)
            );

            card.mainTitle = ((Tree.PointDataHolder) dataHolder).getDescription();

            // A point without main mileage falls back to the late6 and lone6 columns of the cursor
            // row itself. If those columns are absent, getColumnIndexOrThrow throws
            // IllegalArgumentException and a placeholder subtitle is shown instead of failing the
            // bind.
            if (!((Tree.PointDataHolder) dataHolder).getHasMainMileage()) {
                // no mileage, fall back to lat/lon
                try {
                    int late6 = cursor.getInt(cursor.getColumnIndexOrThrow("late6"));
                    int lone6 = cursor.getInt(cursor.getColumnIndexOrThrow("lone6"));
                    card.secondaryTitle = Coordinates.convertLatLngToString(late6, lone6);
                } catch (IllegalArgumentException e) {
                    card.secondaryTitle = "No lat/lon columns?";
                }
            } else {
                // Points use a tighter 0.1-mile threshold and two decimal places, compared with
                // towns' size-based threshold and zero decimals.
                double milesFromTrailThreshold = .1;
                int decimalPlaces = 2;

                // Under a track, a point with extra mileage shows that mileage labelled "Alt".
                // Every other point with mileage shows the selected mileage system. The parent
                // node is dereferenced, so a point node must have a parent.
                if (((Tree.DataHolder) treeNode.getParent().getValue()).getType() == TreeCardTypeEnum.TRACKS &&
                        ((Tree.PointDataHolder) dataHolder).getHasExtraMileage()) {
                    int altMileageE5 = ((Tree.PointDataHolder) dataHolder).getExtramileagee5();
                    int altMilesFromTraileE5 = ((Tree.PointDataHolder) dataHolder).getExtramilesfromtraile5();
                    int altBearingFromTraileE6 = ((Tree.PointDataHolder) dataHolder).getExtrabearingfromtraile6();

                    card.secondaryTitle = MileageFormatter.getInstance().toString("Alt", altMileageE5, altMilesFromTraileE5,altBearingFromTraileE6, milesFromTrailThreshold, decimalPlaces);
                } else {
                    card.secondaryTitle = MileageFormatter.getInstance().toString(mileage_selector_shortname, mileageE5, milesFromTraileE5, bearingfromTraileE6, milesFromTrailThreshold, decimalPlaces);
                }
            }

        } else if (card.type == TreeCardTypeEnum.USERS) {
            // The local user's own card, whose id matches the "id" preference, is built from
            // stored last-location preferences. Every other user card is built from the row's
            // data.
            if (card.pointId != SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)) {
                // tm is compared with System.currentTimeMillis(), so it must be in epoch
                // milliseconds. "Never" is the fallback text passed to prettyMsecAge.
                card.mainTitle = "Last seen: " + Strings.prettyMsecAge(System.currentTimeMillis() - card.tm, "Never");

                // With no mileage system selected, the subtitle shows the last coordinates, and
                // exactly 0,0 is shown as unknown.
                if (TextUtils.isEmpty(mileage_selector_shortname)) {
                    int late6 = cursor.getInt(cursor.getColumnIndexOrThrow("late6"));
                    int lone6 = cursor.getInt(cursor.getColumnIndexOrThrow("lone6"));

                    if (late6 == 0 && lone6 == 0) {
                        card.secondaryTitle = "Last location: Unknown";
                    } else {
                        card.secondaryTitle = Coordinates.convertLatLngToString(late6, lone6);
                    }
                } else {
                    // Otherwise the formatter reads its values directly from the cursor row, using
                    // a 0.1 threshold and two decimals, the same as points.
                    card.secondaryTitle = MileageFormatter.getInstance().toString(cursor, .1, 2);
                }
            } else if (card.pointId == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)) {
                card.mainTitle = "Last seen: " + Strings.prettyMsecAge(System.currentTimeMillis() - SP.getDef().getLong("LAST_ME_LOCATION_TIME", 0), "Never");

                // The user's own mileage text requires a stored mileage system name. Without it,
                // the stored coordinates are shown, again treating 0,0 as unknown.
                if (!SP.getDef().contains("LAST_ME_MILEAGESYSTEM_SHORTNAME_MAIN")) {
                    int late6 = SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0);
                    int lone6 = SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0);

                    if (late6 == 0 && lone6 == 0) {
                        card.secondaryTitle = "Last location: Unknown";
                    } else {
                        card.secondaryTitle = Coordinates.convertLatLngToString(late6, lone6);
                    }
                } else {
                    card.secondaryTitle = MileageFormatter.getInstance().meToString(false);
                }

            }
        }


        return card;
    }

    /**
     * Sets each popup item's visibility from preferences before the menu is shown. Items not
     * handled below are always visible.
     */
    private void enableDisableMenuItems(PopupMenu popupMenu) {
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem mi = popupMenu.getMenu().getItem(i);
            if (mi.getItemId() == R.id.action_simulate_position) {
                // Simulating a position is offered only once the initial sync reports COMPLETE. A
                // missing preference reads as NOT_STARTED, which hides the item.
                InitialSyncState syncState =InitialSyncState.findByValue(SP.getDef().getInt("INITIAL_SYNC_STATE", InitialSyncState.NOT_STARTED));
                if (syncState == InitialSyncState.COMPLETE) {
                    mi.setVisible(true);
                } else {
                    mi.setVisible(false);
                }
            } else {
                mi.setVisible(true);
            }

            // This runs after the first check for every item. The stop item, made visible by the
            // else branch above, therefore ends up visible only while a simulation is on.
            if (mi.getItemId() == R.id.action_stop_simulate_position) {
                boolean simulating = SP.getDef().getBoolean("SIMULATING_LOCATION_ONOFF", false);
                if (simulating) {
                    mi.setVisible(true);
                } else {
                    mi.setVisible(false);
                }
            }
        }
    }


    /**
     * Handles a popup choice for the card the menu was opened on. It returns true when the item id
     * is one handled below and false otherwise. Most actions only post EventBus events; the two
     * simulation actions also write preferences and start LocationService.
     */
    private boolean doOnMenuItemClicked(final TreeCursorCard card, MenuItem item) {
        boolean ret = false;

        final int i = item.getItemId();
        if (i == R.id.action_show_detail) {
            clickedCard(card);
            ret = true;
        } else if (i == R.id.action_locate_on_map) {
            // Tracks are located by their sw/ne corners, and points and towns by their single
            // position. Other card types post nothing, but the item still counts as handled.
            if (card.type == TreeCardTypeEnum.TRACKS) {
                // Posting sticky keeps the last map request available to a subscriber that
                // registers later.
                EventBus.getDefault().postSticky(
                        new EventShowOnMap(
                                EventShowOnMap.Type.REGULAR,
                                card.swlate6,
                                card.swlone6,
                                card.nelate6,
                                card.nelone6,
                                card.pointId,
                                Optional.of(card.pointVersion),
                                DetailTypeEnum.TRACK
                        )
                );
            } else if (card.type == TreeCardTypeEnum.POINTS) {
                EventBus.getDefault().postSticky(
                        new EventShowOnMap(
                                EventShowOnMap.Type.REGULAR,
                                card.late6,
                                card.lone6,
                                card.pointId,
                                Optional.of(card.pointVersion),
                                DetailTypeEnum.POINT
                        )
                );
            } else if (card.type == TreeCardTypeEnum.TOWNS) {
                EventBus.getDefault().postSticky(
                        new EventShowOnMap(
                                EventShowOnMap.Type.REGULAR,
                                card.late6,
                                card.lone6,
                                card.pointId,
                                Optional.of(card.pointVersion),
                                DetailTypeEnum.TOWN
                        )
                );
            }
            ret = true;

        } else if (i == R.id.action_elev_profile) {
            // The elevation profile request carries only the card's id and version.
            EventBus.getDefault().postSticky(
                    new EventShowOnElevProfile(
                            card.pointId,
                            Optional.of(card.pointVersion),
                            false
                    )
            );
            ret = true;
        } else if (i == R.id.action_simulate_position) {
            // Marks GPS as searching and refreshes the options menu before storing the simulated
            // location.
            EventBus.getDefault().postSticky(
                    GpsState.SEARCHING
            );
            ((MainActivity) mActivityContext).supportInvalidateOptionsMenu();

            SP.Editor editor;
            // The simulated fix uses the card's stored position and elevation, the current time
            // and zero accuracy. It is written to preferences before the service is started.
            editor = SP.getDef().edit()
                    .putBoolean("SIMULATING_LOCATION_ONOFF", true)
                    .putInt("SIMULATED_LOCATION_LATE6", card.late6)
                    .putInt("SIMULATED_LOCATION_LONE6", card.lone6)
                    .putInt("SIMULATED_LOCATION_ELEME2", card.eleme2)
                    .putLong("SIMULATED_LOCATION_TIME", System.currentTimeMillis())
                    .putFloat("SIMULATED_LOCATION_ACCURACY", 0.0f);
            editor.apply();

            Intent i0 = new Intent(MyApplication.getInstance(), LocationService.class);
            // The service is started with type 3 when simulation begins and with type 4 when it
            // stops.
            i0.putExtra("type", 3);
            MyApplication.getInstance().startService(i0);
            ret = true;
        } else if (i == R.id.action_stop_simulate_position) {
            EventBus.getDefault().postSticky(
                    GpsState.SEARCHING
            );
            ((MainActivity) mActivityContext).supportInvalidateOptionsMenu();

            SP.Editor editor;
            editor = SP.getDef().edit()
                    .putBoolean("SIMULATING_LOCATION_ONOFF", false);
            editor.apply();


            Intent i0 = new Intent(MyApplication.getInstance(), LocationService.class);
            i0.putExtra("type", 4);
            MyApplication.getInstance().startService(i0);
            ret = true;
        } else if (i == R.id.action_hide_town) {
            // Adds the town id to the "hiddenTowns" map and writes it back before posting the
            // reload, so the rebuilt cursor is computed after the change is stored.
            Map<Long, Boolean> map = SP.getDef().getLongBooleanMap("hiddenTowns");
            map.put(card.pointId, true);
            SP.getDef().edit().putLongBooleanMap("hiddenTowns", map).commit();
            EventBus.getDefault().post(new EventForceReloadFragment(1, null)); // recompute the cursor
            ret = true;
        } else if (i == R.id.action_show_hidden_towns) {
            Map<Long, Boolean> map = SP.getDef().getLongBooleanMap("hiddenTowns");
            // Only valid on segment cards, whose node value is a SegmentDataHolder. Each hidden
            // town id of that segment is removed from the map so those towns reappear after the
            // reload.
            for (long id : ((Tree.SegmentDataHolder) card.treeNode.getValue()).getHiddenTowns()) {
                map.remove(id);
            }
            SP.getDef().edit().putLongBooleanMap("hiddenTowns", map).commit();
            EventBus.getDefault().post(new EventForceReloadFragment(1, null)); // recompute the cursor
            ret = true;
        }

        return ret;
    }

    /**
     * Picks the popup menu by card type: towns and segments have their own menus, and every other
     * type shares popup_tree. The listener captures this card, so the chosen action applies to it
     * even if the row is rebound while the menu is open.
     */
    private void longClickedCard(final TreeCursorCard card, View view) {

        int menuResource = R.menu.popup_tree;
        if (card.type == TreeCardTypeEnum.TOWNS) menuResource = R.menu.popup_tree_town;
        else if (card.type == TreeCardTypeEnum.SEGMENTS) menuResource = R.menu.popup_tree_segment;

        PopupMenu popup = new PopupMenu(mActivityContext, view); //anchor to view
        popup.inflate(menuResource);

        enableDisableMenuItems(popup);
        Utils.setPopupIconsEnabled(popup);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return doOnMenuItemClicked(card, item);
            }
        });


        popup.show();//showing popup menu
    }

    /**
     * Opens detail for a card by posting an event. Users get EventDetailUserReloadUser. Any type
     * not matched falls to the POINT form, which is the only one that passes inner titles,
     * coordinates and tags.
     */
    private void clickedCard(TreeCursorCard clickedCard) {
        if (clickedCard.type == TreeCardTypeEnum.TRACKS) {
            EventBus.getDefault().post(new EventDetailReload(
                            DetailTypeEnum.TRACK,
                            EventDetailReload.Type.REGULAR,
                            clickedCard.mainHeader,
                            null,
                            null,
                            null,
                            clickedCard.pointId,
                            Optional.<Long>absent(),
                            Optional.of(true),
                            true,
                            true
                    )
            );
        } else if (clickedCard.type == TreeCardTypeEnum.USERS) {
            // mainHeader must be non-null here because toString() is called on it.
            EventBus.getDefault().post(new EventDetailUserReloadUser(
                            clickedCard.pointId,
                            clickedCard.mainHeader.toString(),
                            Optional.of(clickedCard.late6),
                            Optional.of(clickedCard.lone6)
                    )
            );
        } else if (clickedCard.type == TreeCardTypeEnum.TOWNS) {
            EventBus.getDefault().post(new EventDetailReload(
                            DetailTypeEnum.TOWN,
                            EventDetailReload.Type.REGULAR,
                            clickedCard.mainHeader,
                            null,
                            null,
                            null,
                            clickedCard.pointId,
                            Optional.<Long>absent(),
                            Optional.of(true),
                            true,
                            true
                    )
            );
        } else {
            EventBus.getDefault().post(new EventDetailReload(
                            DetailTypeEnum.POINT,
                            EventDetailReload.Type.REGULAR,
                            clickedCard.mainHeader,
                            clickedCard.mainTitle,
                            Optional.of(clickedCard.late6),
                            Optional.of(clickedCard.lone6),
                            clickedCard.secondaryTitle,
                            clickedCard.ks,
                            clickedCard.vs,
                            null,
                            clickedCard.pointId,
                            Optional.<Long>absent(),
                            Optional.of(true),
                            true,
                            true
                    )
            );
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Maps each row to a view type by reading its node under the same lock used for binding.
        // No cursor or an invalid position gives 0.
        if (mCursor == null || mCursor.isClosed() || position < 0 || position >= mCursor.getCount()) {
            return 0;
        } else {
            Cursor mLocalCursor = mCursor instanceof CursorWrapper ? ((CursorWrapper) mCursor).getWrappedCursor() : mCursor;
            synchronized (mLocalCursor) {
                mCursor.moveToPosition(position);
                // The inner cursor is cast directly, so mCursor must be a CursorWrapper around a
                // MatrixCursor.
                TreeNode treeNode = (TreeNode) ((MatrixCursor) mLocalCursor).get(0);
                Tree.DataHolder holder = (Tree.DataHolder) treeNode.getValue();
                if (holder.getType() == TreeCardTypeEnum.SEGMENTS) return TYPE_SEGMENT;
                else if (holder.getType() == TreeCardTypeEnum.TRACKS) return TYPE_TRACK;
                else if (holder.getType() == TreeCardTypeEnum.TOWNS) return TYPE_TOWN;
                else if (holder.getType() == TreeCardTypeEnum.POINTS) {
                    TreeNode parent = treeNode.getParent();
                    // A point whose parent is a town becomes a town point even if it is also a
                    // junction, because that check comes first. Points with neither property,
                    // users, and any other type fall through to the base class's type.
                    if (parent != null && ((Tree.DataHolder) parent.getValue()).getType() == TreeCardTypeEnum.TOWNS) return TYPE_TOWNPOINT;
                    else if (((Tree.PointDataHolder)holder).getJunctionTrailIDs() != null && !((Tree.PointDataHolder)holder).getJunctionTrailIDs().isEmpty()) return TYPE_JUNCTION;
                }
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        TreeCardViewHolder ret;

        // Inflates the layout for the view type. Segment holders get their chart configured once
        // here, and binding later changes only its x range and data. Junction rows and the default
        // case use the same plain card layout.
        if (viewType == TYPE_SEGMENT) {
            ret = new TreeCardViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_treeview_segment, viewGroup, false));
            CombinedChart chart = (CombinedChart) ret.getRowView().findViewById(R.id.chart);
            initChart(chart, ret.getRowView());

        } else if (viewType == TYPE_TRACK) {
            ret = new TreeCardViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_treeview_track, viewGroup, false));
           } else if (viewType == TYPE_TOWN) {
            ret = new TreeCardViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_treeview_town, viewGroup, false));
        } else if (viewType == TYPE_TOWNPOINT) {
            ret = new TreeCardViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_treeview_townpoint, viewGroup, false));
        } else if (viewType == TYPE_JUNCTION) {
            ret = new TreeCardViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_treeview, viewGroup, false));
        } else {
            ret = new TreeCardViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_treeview, viewGroup, false));
        }

        return ret;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Segment rows take their own bind path because their layout and card construction differ
        // from all other rows.
        if (holder.getItemViewType() == TYPE_SEGMENT) {
            onBindSegmentItemView(holder, position);
        } else {
            onBindBasicItemView(holder, position);
        }
    }

    /**
     * Binds a non-segment card. It builds the card and stores it as the row tag, then sets
     * indentation, listeners, thumbnail, texts, colors, the collapse arrow and type-specific
     * backgrounds. Listeners, arrow and visibility are reassigned on each bind because
     * RecyclerView reuses holders between rows of the same view type.
     */
    public void onBindBasicItemView(final RecyclerView.ViewHolder viewHolder, int position) {//position is also viewholder.getAdapterPosition()
        if (mCursor == null || mCursor.isClosed()) return;

        Cursor mLocalCursor = mCursor instanceof CursorWrapper ? ((CursorWrapper) mCursor).getWrappedCursor() : mCursor;
        // The whole bind holds the cursor lock because getCardFromCursor and getTreeDrawableRes
        // both move the shared cursor.
        synchronized (mLocalCursor) {
            mCursor.moveToPosition(position);

            final LinearLayout rowView = ((TreeCardViewHolder) viewHolder).getRowView();
            final CardView cardView = ((TreeCardViewHolder) viewHolder).getCardView();

            final TreeCursorCard card = getCardFromCursor(mCursor);
            // The listeners below read the card back from this tag instead of capturing it, so a
            // recycled row always acts on its latest card.
            rowView.setTag(card);

            // adjust view/increase indentation for cards depending on their level within the tree
            View tree_frame = rowView.findViewById(R.id.tree_frame);
            // Indentation follows the level. The frame is at least min(2, level) × 8 dp wide, with
            // a left margin of (level − 2) × 8 dp clamped at 0. Level 1 gives 8 dp width and no
            // margin; level 4 gives 16 dp width and a 16 dp margin.
            tree_frame.setMinimumWidth((int) (Math.min(2,card.cardLevel)*8*MainActivity.sDensity));
            setMargins(tree_frame, (int)Math.max(0,((card.cardLevel-2)*8*MainActivity.sDensity)));

            rowView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TreeCursorCard clickedCard = (TreeCursorCard) v.getTag();
                            clickedCard(clickedCard);
                        }
                    }
            );

            rowView.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            TreeCursorCard longClickedCard = (TreeCursorCard) view.getTag();
                            longClickedCard(longClickedCard, view);
                            // Returning true consumes the long press after the menu is shown.
                            return true;
                        }
                    }
            );

            //popup menu
            View overflow = rowView.findViewById(R.id.card_header_button_overflow);
            // The overflow button opens the same menu as a long press, anchored to the button
            // instead of the row.
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TreeCursorCard longClickedCard = (TreeCursorCard) rowView.getTag();
                    longClickedCard(longClickedCard, view);
                }
            });

            AppCompatImageView iv = (AppCompatImageView) rowView.findViewById(R.id.card_thumbnail_image);
            // Thumbnail precedence is thumbDrawable first, then thumbResource, then the photo file
            // on disk.
            if (card.thumbDrawable == null) {
                if (card.thumbResource != 0) iv.setImageResource(card.thumbResource);
                else {
                    String root = Mounts.getRoot();
                    File path = new File(root, "/resources/");
                    // The photo file is "<photoId>.<photoDataVersion>.hb" in the resources folder
                    // under the mount root; photo 42 at version 3 is "42.3.hb".
                    File filename = new File(path, card.photoId + "." + card.photoDataVersion + ".hb");
                    Log.e("e", "Picasso: " + filename);
                    // Picasso decodes the file to fit at most screen width by 300 dp,
                    // center-cropped and never enlarged, with a colored placeholder while loading.
                    Picasso.with(iv.getContext())
                            .load(filename)
                            .placeholder(R.color.jefferson_overlay)
                            .resize((int) (MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity), (int) (300*MainActivity.sDensity))
                            .centerCrop()
                            .onlyScaleDown()
                            .into(iv);

                }
            } else {
                iv.setImageDrawable(card.thumbDrawable);
            }

            //TREE LEFT SIDE ICONS
            View tree_ll = rowView.findViewById(R.id.tree_ll);
            // A connector value of 0 clears the background, leaving no connector drawn.
            tree_ll.setBackgroundResource(card.treeIcon);

            //regular mainHeader
            TextView tv1 = (TextView) rowView.findViewById(R.id.title_name);
            tv1.setText(card.mainHeader);

            //MAIN MILEAGE
            TextView tv2 = (TextView) rowView.findViewById(R.id.card_header_right);
            tv2.setText(card.mainMileage);

            TextView tv3 = (TextView) rowView.findViewById(R.id.card_inner_title);
            // Inner title and subtitle are set only when the layout contains those views.
            if (tv3 != null) tv3.setText(card.mainTitle);

            TextView tv4 = (TextView) rowView.findViewById(R.id.card_inner_subtitle);
            if (tv4 != null) tv4.setText(card.secondaryTitle);

            MatrixCursor mCursor2 = ((MatrixCursor) ((CursorWTree) mCursor).getWrappedCursor());
            TreeNode treeNode = (TreeNode) mCursor2.get(0);


            ////////////////////////////////////////////////////
            ///////// COLORS DEPENDING ON CARD TYPE THRESHOLDS/////
            ////////////////////////////////////////////////////
            ImageView overflowButton = (ImageView) rowView.findViewById(R.id.card_header_button_overflow);
            ImageView playButton = (ImageView) rowView.findViewById(R.id.play_button);

            // Text and icon tint depend on type. Towns get white text and a white overflow icon.
            // Points under a town hide their mileage. Other points show mileage and subtitle, all
            // in black.
            if (card.type == TreeCardTypeEnum.TOWNS) {
                tv1.setTextColor(sColorWhite);
                tv2.setTextColor(sColorWhite);
                tv4.setTextColor(sColorWhite);
                overflowButton.setColorFilter(0xffffffff);

            } else if (card.type == TreeCardTypeEnum.TRACKS) {
                tv1.setTextColor(sColorBlack);
                tv2.setTextColor(sColorBlack);

            } else if (card.type == TreeCardTypeEnum.POINTS) {

                // The parent is dereferenced here, so a point card needs a parent node.
                if (((Tree.DataHolder) treeNode.getParent().getValue()).getType() == TreeCardTypeEnum.TOWNS) {
                    tv2.setVisibility(View.GONE);
                    tv1.setTextColor(sColorBlack);
                    tv2.setTextColor(sColorBlack);
                    tv3.setTextColor(sColorBlack);
                } else {
                    tv2.setVisibility(View.VISIBLE);
                    tv4.setVisibility(View.VISIBLE);
                    tv1.setTextColor(sColorBlack);
                    tv2.setTextColor(sColorBlack);
                    tv3.setTextColor(sColorBlack);
                    tv4.setTextColor(sColorBlack);
                }

                overflowButton.setColorFilter(0xff000000);

            } else {
                tv1.setTextColor(sColorBlack);
                tv2.setTextColor(sColorBlack);
                tv3.setTextColor(sColorBlack);
                tv4.setTextColor(sColorBlack);
                overflowButton.setColorFilter(0xff000000);
            }

            //CHECK IF STILL IN 'COLLAPSE' MODE
            View treeFrame = rowView.findViewById(R.id.tree_frame);


            // A node counts as expandable only if at least one of its children is currently
            // visible.
            boolean hasChildren = false;
            for (TreeNode tn : treeNode.getChildren()) {
                if (tn.isVisible()) {
                    hasChildren = true;
                    break;
                }
            }


            // Rows without visible children show a transparent arrow and drop the toggle
            // listeners, which a recycled view may still carry from an expandable row.
            if (!hasChildren) {
                playButton.setImageResource(R.drawable.transparent_background);
                treeFrame.setOnClickListener(null);
                treeFrame.setFocusable(false);
                treeFrame.setFocusableInTouchMode(false);
                iv.setOnClickListener(null);
                iv.setFocusable(false);
                iv.setFocusableInTouchMode(false);
                iv.setClickable(false);
            } else {
                // The map is re-read from preferences on each bind and looked up by the card's
                // pointId, the same key the toggle writes.
                Map<Long, Boolean> collapseMap = SP.getDef().getLongBooleanMap("COLLAPSE_MAP");
                Boolean collapse = collapseMap.get(card.pointId);
                if (collapse == null || collapse) { // collapsed unless explicitly expanded
                    playButton.setImageResource(R.drawable.play_button_right);
                } else {
                    playButton.setImageResource(R.drawable.play_button_left);
                }
                // Both the tree frame and the thumbnail toggle collapse, through the row view
                // whose tag holds the current card.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCollapseToggleClickListener(rowView);
                    }
                };
                treeFrame.setOnClickListener(onClickListener);
                iv.setOnClickListener(onClickListener);
                iv.setClickable(true);
            }



            // Background per type: tracks white, users the user color, towns and points according
            // to their distance from trail.
            if (card.type == TreeCardTypeEnum.TRACKS) {
                cardView.setBackgroundColor(sColorWhite);

            } else if (card.type == TreeCardTypeEnum.USERS) {
                cardView.setBackgroundColor(sColorUser);

            } else if (card.type == TreeCardTypeEnum.TOWNS) {
                // if off trail, use darkblue bg + access point selection

                double offTrailThresholdMiles = .5 + (card.tsize != null ? card.tsize : 0);

                // The threshold used here is the same as in getCardFromCursor: 0.5 miles plus the
                // town size.
                TextView townAcessPointLabel = (TextView) rowView.findViewById(R.id.town_access_point_label);
                Spinner townAccessPointSpinner = (Spinner) rowView.findViewById(R.id.town_access_point_spinner);
                View townAccessPointRv = rowView.findViewById(R.id.town_access_point_rv);
                ImageView townAccessPointIv = (ImageView) rowView.findViewById(R.id.town_access_point_iv);
                TextView townAccessPointTv = (TextView) rowView.findViewById(R.id.town_access_point_tv);
                View townAccessDirectionsRow = rowView.findViewById(R.id.town_access_directions_row);
                TextView townAccessDirectionsTv = (TextView) rowView.findViewById(R.id.town_access_directions_tv);

                //switch between spinner/imagetv
                if (card.mainmilesfromtraile5 > (100e3) * offTrailThresholdMiles) {

                    // Off trail means mainmilesfromtraile5 exceeds 100000 × threshold. With no
                    // size that is 50000, so a town 0.6 miles away (60000) gets the dark card and
                    // access point choice, while one 0.4 miles away (40000) is styled as on trail.
                    cardView.setBackgroundColor(sColorDarkBlue);
                    //if there is only 1 point, show it without a spinner
                    List<Tree.TownAccessPoint> tapList = new ArrayList<>();
                    // The set is copied into a list so the spinner adapter can index it and the
                    // first entry can be read by position.
                    tapList.addAll(((Tree.TownDataHolder) treeNode.getValue()).getTownAccessPoints());

                    // More than one access point shows a spinner. Otherwise a plain icon row shows
                    // the single point, with the spinner hidden and its adapter cleared.
                    if (tapList.size() > 1) {
                        TownAccessSpinnerAdapter tasp = new TownAccessSpinnerAdapter(
                                mActivityContext,
                                R.layout.townaccesspoint_item_collapsed,
                                R.layout.simple_list_item_w_icon,
                                tapList
                        );
                        townAccessPointSpinner.setAdapter(tasp);
                        // Selects the spinner entry whose point id matches the holder's selected
                        // access point, and shows that point's directions in parentheses when
                        // present. If nothing matches, the selection and directions row are left
                        // as they were.
                        int idx = 0;
                        for (Tree.TownAccessPoint tap : tapList) {
                            if (tap.getPointId() ==((Tree.TownDataHolder) treeNode.getValue()).getSelectedTownAccessPoint().getPointId()) {
                                townAccessPointSpinner.setSelection(idx);
                                if (!tap.getTownAccessDirections().isEmpty()) {
                                    townAccessDirectionsRow.setVisibility(View.VISIBLE);
                                    townAccessDirectionsTv.setText("(" + tap.getTownAccessDirections() + ")");
                                } else {
                                    townAccessDirectionsRow.setVisibility(View.GONE);
                                }
                                break;
                            }
                            idx++;
                        }
                        // A new drawable from the background's constant state is tinted white and
                        // installed. setBackground is used from Jelly Bean onward, and the older
                        // setBackgroundDrawable before that.
                        Drawable spinnerDrawable = townAccessPointSpinner.getBackground().getConstantState().newDrawable();
                        spinnerDrawable.setColorFilter(mActivityContext.getResources().getColor(R.color.White), PorterDuff.Mode.SRC_ATOP);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            townAccessPointSpinner.setBackground(spinnerDrawable);
                        } else {
                            townAccessPointSpinner.setBackgroundDrawable(spinnerDrawable);
                        }
                        // Spinner reports a selection when it is first laid out. The comparison
                        // with the stored id below means that reselecting the saved point writes
                        // nothing and posts no reload.
                        townAccessPointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                Tree.TownAccessPoint newTap = tasp.getItem(i);

                                // The choice is stored per town id in "selectedAccessPointForTown"
                                // and also set on the node's holder, so the rebuilt cursor and the
                                // visible card agree.
                                Map<Long, Long> map = SP.getDef().getLongLongMap("selectedAccessPointForTown");
                                Long old = map.get(card.pointId);
                                if (old == null || old != newTap.getPointId() ) {
                                    map.put(
                                            card.pointId,
                                            newTap.getPointId()
                                    );
                                    SP.getDef().edit().putLongLongMap("selectedAccessPointForTown", map).apply();

                                    ((Tree.TownDataHolder) card.treeNode.getValue()).setSelectedTownAccessPoint(newTap);
                                    if (!newTap.getTownAccessDirections().isEmpty()) {
                                        townAccessDirectionsRow.setVisibility(View.VISIBLE);
                                        townAccessDirectionsTv.setText("(" + newTap.getTownAccessDirections() + ")");
                                    } else {
                                        townAccessDirectionsRow.setVisibility(View.GONE);
                                    }
                                    EventBus.getDefault().post(new EventForceReloadFragment(1, null)); // recompute CWT to get new access point mileages
                                }

                                // The spinner's list is refreshed on every selection, whether or
                                // not it changed.
                                tasp.notifyDataSetChanged();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                                // intentionally blank
                            }
                        });
                        townAccessPointSpinner.setVisibility(View.VISIBLE);
                        townAccessPointRv.setVisibility(View.GONE);
                    } else {
                        // Clearing the adapter keeps a recycled spinner from holding another
                        // town's access points.
                        townAccessPointSpinner.setVisibility(View.GONE);
                        townAccessPointSpinner.setAdapter(null);
                        townAccessPointRv.setVisibility(View.VISIBLE);

                        if (tapList.size() > 0) {
                            townAccessPointIv.setImageResource(tapList.get(0).getSmallIconRes());
                            townAccessPointTv.setText(tapList.get(0).getPointTitle());
                            if (!tapList.get(0).getTownAccessDirections().isEmpty()) {
                                townAccessDirectionsRow.setVisibility(View.VISIBLE);
                                townAccessDirectionsTv.setText("(" + tapList.get(0).getTownAccessDirections() + ")");
                            } else {
                                townAccessDirectionsRow.setVisibility(View.GONE);
                            }
                        }

                    }
                    townAcessPointLabel.setText("Access via: ");

                } else {
                    // On-trail towns use the town color, hide all access point views, and label
                    // the card "On Trail".
                    cardView.setBackgroundColor(sColorTown);
                    townAccessPointSpinner.setAdapter(null);
                    townAccessPointSpinner.setVisibility(View.GONE);
                    townAccessPointRv.setVisibility(View.GONE);
                    townAcessPointLabel.setText("On Trail");
                    townAccessDirectionsRow.setVisibility(View.GONE);
                }

            } else if (card.type == TreeCardTypeEnum.POINTS) {

                // Points use a fixed 0.1-mile threshold, so anything more than 10000 from trail
                // gets the off-trail background.
                double offTrailThresholdMiles = .1;

                if (card.mainmilesfromtraile5 > (100e3) * offTrailThresholdMiles) {
                    cardView.setBackgroundColor(sColorOffTrail);
                } else {
                    cardView.setBackgroundColor(sColorWhite);
                }
            }


            // User thumbnails are loaded last, by user id, replacing whatever the earlier
            // thumbnail step put in the image view.
            if (card.type == TreeCardTypeEnum.USERS) new FeedThumbnail().loadImage(iv, card.pointId);
        }
    }

    /**
     * Flips the row's collapse entry, stores the map, then recomputes the fragment's cursor
     * filter. A missing entry counts as collapsed, so the first toggle stores false (expanded).
     * After that, true becomes false and false becomes true.
     */
    private void onCollapseToggleClickListener(View rowView) {
        TreeCursorCard clickedCard = (TreeCursorCard) rowView.getTag();
        Map<Long, Boolean> collapseMap = SP.getDef().getLongBooleanMap("COLLAPSE_MAP");
        Boolean old = collapseMap.get(clickedCard.pointId);
        if (old != null) {
            collapseMap.put(clickedCard.pointId, !old ? true : false);
        } else {
            collapseMap.put(clickedCard.pointId, false);
        }
        SP.getDef().edit().putLongBooleanMap("COLLAPSE_MAP", collapseMap).apply();
        CursorFilterRecomputer.recomputeCursorFilter(mSimpleRecyclerViewFragment);
    }

    /**
     * One-time chart setup for a segment holder. Tapping the chart toggles collapse like the row
     * does. Pinch, double-tap zoom and tap highlighting are off, both y axes have fixed ranges,
     * and an empty scatter data set is installed.
     */
    private void initChart(final CombinedChart mChart, View rowView) {
        mChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               onCollapseToggleClickListener(rowView);
            }
        });

        // scaling can now only be done on x- and y-axis separately
        mChart.setPinchZoom(false);
        mChart.setDoubleTapToZoomEnabled(false);

        mChart.setHighlightPerTapEnabled(false);

        mChart.setBackgroundColor(MyApplication.getInstance().getResources().getColor(R.color.White));
        mChart.setDrawGridBackground(false);

        mChart.getLegend().setEnabled(true);
        mChart.getLegend().setTextSize(10);
        mChart.getLegend().setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mChart.getLegend().setLabel("Feet (k)");

        mChart.setDescription("");

        // Lines are drawn first and scatter points on top of them.
        mChart.setDrawOrder(new CombinedChart.DrawOrder[]{CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER});

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawLabels(false);
        setAxisStyle(rightAxis);
        rightAxis.setDrawGridLines(false);
        // The right axis is pinned to 0..0 with labels hidden, so only the left axis defines the
        // vertical scale.
        rightAxis.setAxisMinValue(0f);
        rightAxis.setAxisMaxValue(0f);

        YAxis leftAxis = mChart.getAxisLeft();
        setAxisStyle(leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinValue(0f);
        // The left axis is fixed at 0 to 50000, whatever the data.
        leftAxis.setAxisMaxValue(500f*100f);
        leftAxis.setDrawLabels(false);
        leftAxis.setMinLabelSpacing(1000);

        // labels show thousands of feet
        leftAxis.setValueFormatter(new YAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                // Labels keep the leading digits as thousands: 4500 gives "4", and 12000 gives
                // "12", matching the "Feet (k)" legend.
                return value<10000f ? String.valueOf((int)value).substring(0,1) : String.valueOf((int)value).substring(0,2);
            }

            @Override
            public void setDigits(int digits) {
            }
        });

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        setAxisStyle(xAxis);


        // SET ZOOMS
        mChart.getViewPortHandler().setMinimumScaleX(1f);
        // Horizontal scale is locked at 1, while vertical zoom may range from 1× to 50×.
        mChart.getViewPortHandler().setMaximumScaleX(1f);

        mChart.getViewPortHandler().setMinimumScaleY(1f);
        mChart.getViewPortHandler().setMaximumScaleY(50f);

        CombinedData data = new CombinedData();
        ScatterData scatterData = new ScatterData(getNewScatterDataSet(mChart));
        data.setData(scatterData);

        mChart.setData(data);

        mChart.setExtraLeftOffset(-6f);

        // The custom drawable hook draws nothing for scatter data sets.
        mChart.setCustomDrawableHandler(new CustomDrawableHandler() {
            @Override
            public void drawDataSet(Canvas c, IScatterDataSet chart, ViewPortHandler vph, ScatterBuffer scatterBuffer) {
            }
        });

    }

    /**
     * Called on every segment bind to set the x range to the segment's span in display units. The
     * x scale stays locked at 1.
     */
    private void initChart(CombinedChart mChart, float minX, float maxX) {
        XAxis xAxis = mChart.getXAxis();
        xAxis.setAxisMinValue(minX);
        xAxis.setAxisMaxValue(maxX);

        // SET ZOOMS
        mChart.getViewPortHandler().setMaximumScaleX(1f);
    }

    private void setAxisStyle(AxisBase axis) {
        // Shared axis style: axis line, grid lines, and size 10 light sans-serif text. Callers
        // turn grid lines off again on both y axes.
        axis.setDrawAxisLine(true);
        axis.setDrawGridLines(true);
        axis.setTextSize(10);
        axis.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    private ScatterDataSet getNewScatterDataSet(CombinedChart mChart) {
        // Starts with no values and only a label. The set belongs to the chart passed in.
        ScatterDataSet ret = new ScatterDataSet(null, "Scatter Data Set", mChart);
        ret.setHighlightEnabled(true);
        return ret;
    }

    /**
     * Binds a segment between two towns. A fresh card typed SEGMENTS is created here instead of
     * calling getCardFromCursor. The chart gets the segment's x range and its data is loaded with
     * LOAD_ON_THREAD.WORKER. The header shows both town titles and the distance.
     */
    public void onBindSegmentItemView(RecyclerView.ViewHolder holder, int position) {
        if (mCursor == null || mCursor.isClosed()) return;

        final TreeNode treeNode;
        Cursor mLocalCursor = mCursor instanceof CursorWrapper ? ((CursorWrapper) mCursor).getWrappedCursor() : mCursor;
        // The cursor lock covers the whole bind because getTreeDrawableRes moves the shared
        // cursor.
        synchronized (mLocalCursor) {
            mCursor.moveToPosition(position);

            final LinearLayout rowView = ((TreeAdapter.TreeCardViewHolder) holder).getRowView();
            final CardView cardView = ((TreeAdapter.TreeCardViewHolder) holder).getCardView();

            TreeCursorCard card = new TreeCursorCard();
            rowView.setTag(card);
            MatrixCursor mCursor2 = ((MatrixCursor) ((CursorWTree) mCursor).getWrappedCursor());
            treeNode = (TreeNode) mCursor2.get(0);
            card.type = TreeCardTypeEnum.SEGMENTS; // needs type set before onclick
            card.treeNode = treeNode;
            card.cardLevel = treeNode.getLevel();
            card.treeIcon = getTreeDrawableRes(card.cardLevel, mCursor);

            Tree.SegmentDataHolder segmentDataHolder = (Tree.SegmentDataHolder) treeNode.getValue();

            String townTitle1 = segmentDataHolder.getTitleTown1();
            String townTitle2 = segmentDataHolder.getTitleTown2();

            int town1AccessPointMileage = segmentDataHolder.getMileageE5Start();
            int town2AccessPointMileage = segmentDataHolder.getMileageE5End();

            long townId1 = segmentDataHolder.getTownIdStart();
            long townId2 = segmentDataHolder.getTownIdEnd();


            CombinedChart chart = (CombinedChart) rowView.findViewById(R.id.chart);
            // X bounds are E5 mileage × 1e-5 × the renderer's unit factor. A start of 250000000 is
            // 2500 miles and stays 2500 with a factor of 1.
            initChart(
                    chart,
                    (float) (1e-5f*segmentDataHolder.getMileageE5Start()*TownSegmentRenderer.getInstance().distanceUnitFactor()),
                    (float) (1e-5f*segmentDataHolder.getMileageE5End()* TownSegmentRenderer.getInstance().distanceUnitFactor())
            );

            TownSegmentRenderer.getInstance().loadTownSegment(
                    chart,
                    segmentDataHolder.getMileageE5Start(),
                    segmentDataHolder.getMileageE5End(),
                    TownSegmentRenderer.LOAD_ON_THREAD.WORKER,
                    null
            );

            // Segments have no id of their own, so one is derived from both town ids; towns 5 and
            // 9 give 37 × 5 + 9 = 194.
            card.pointId = 37*townId1 + townId2; // 'id' to be used for COLLAPSE_MAP
            // Segment length in miles comes from the E5 difference: 12500000 to 13250000 gives 7.5
            // miles.
            double miles = 1e-5 * (town2AccessPointMileage - town1AccessPointMileage);

            // HEADER+TITLE2 MILEAGE
            TextView tv1 = (TextView) rowView.findViewById(R.id.card_header_1);
            tv1.setText(townTitle1 + " to " + townTitle2 + ":  " + Strings.prettyDistance(miles, 1));

            // TITLE2 MILEAGE
            TextView tv2 = (TextView) rowView.findViewById(R.id.card_header_2);
            tv2.setText(Strings.prettyDistance(miles, 1));

            //TREE LEFT SIDE ICONS
            View tree_ll = rowView.findViewById(R.id.tree_ll);
            tree_ll.setBackgroundResource(card.treeIcon);

            View tree_frame = rowView.findViewById(R.id.tree_frame);
            ImageView playButton = (ImageView) rowView.findViewById(R.id.play_button);

            //CHECK IF STILL IN 'COLLAPSE' MODE


            boolean hasChildren = false;
            for (TreeNode tn : treeNode.getChildren()) {
                if (tn.isVisible()) {
                    hasChildren = true;
                    break;
                }
            }


            // Without visible children the row cannot toggle. With them, a click anywhere on the
            // row toggles; the clicked view is the row itself, whose tag holds this card.
            if (!hasChildren) {
                playButton.setImageResource(R.drawable.transparent_background);
                rowView.setOnClickListener(null);
                rowView.setFocusable(false);
                rowView.setFocusableInTouchMode(false);
            } else {
                Map<Long, Boolean> collapseMap = SP.getDef().getLongBooleanMap("COLLAPSE_MAP");
                Boolean collapse = collapseMap.get(card.pointId);
                if (collapse == null || collapse) { // collapsed unless explicitly expanded
                    playButton.setImageResource(R.drawable.play_button_right);
                } else {
                    playButton.setImageResource(R.drawable.play_button_left);
                }
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCollapseToggleClickListener(view);
                    }
                };
               rowView.setOnClickListener(onClickListener);
            }

            View overflow = rowView.findViewById(R.id.card_header_button_overflow);

            // The overflow button appears only when the segment has hidden towns. It opens the
            // segment menu for this card.
            if (((Tree.SegmentDataHolder) card.treeNode.getValue()).getHiddenTowns().isEmpty()) {
                overflow.setVisibility(View.GONE);
            } else {
                overflow.setVisibility(View.VISIBLE);
            }

            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TreeCursorCard longClickedCard = (TreeCursorCard) rowView.getTag();
                    longClickedCard(longClickedCard, view);
                }
            });
            // Segment cards always use a white background, whatever the previous row bound to this
            // holder used.
            cardView.setBackgroundColor(sColorWhite);
        }
    }

    /**
     * Sets only the left margin, zeroing the others, and only when the view's layout params
     * support margins; otherwise nothing changes.
     */
    private void setMargins(View view, int left) {
        int top = 0;
        int bottom = 0;
        int right = 0;
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
        }
    }

    /**
     * Marks every ancestor of the node with this id as expanded and saves COLLAPSE_MAP. It then
     * builds a fresh filtered cursor from the same tree and hands it to the fragment to keep the
     * list position. Nothing happens if there is no cursor or the id is not in the tree.
     */
    public void expandAllParentsFor(long tgtId) {
        if (mCursor != null) {
            Tree tree = ((CursorWTree) mCursor).getTree();
            TreeNode tgtNode = tree.findNodeWithId(tgtId);
            if (tgtNode != null) {
                Map<Long, Boolean> collapseMap = SP.getDef().getLongBooleanMap("COLLAPSE_MAP");
                expandAllParentsFor(tgtNode, collapseMap);
                SP.getDef().edit().putLongBooleanMap("COLLAPSE_MAP", collapseMap).apply();
                TreeResult treeResult = tree.getFilteredCursor();
                Cursor cwtree = new CursorWTree(treeResult.getCursor(), tree, treeResult.getNumSearchResults());
                mSimpleRecyclerViewFragment.setListPositionToMatchNewCursor(cwtree);
            }
        }
    }

    private void expandAllParentsFor(TreeNode node, Map<Long, Boolean> collapseMap) {
        // Walks upward recursively and stops when the parent is the tree root, so the root is
        // never written to the map. For a node N with parent P and grandparent G directly under
        // the root, P and G are marked.
        if (node != null && node.getParent() != null && !((CursorWTree) mCursor).getTree().isRoot(node.getParent())) {
            // Map keys are the ancestors' holder ids.
            Boolean old = collapseMap.get(((Tree.DataHolder) (node.getParent().getValue())).getId());
            if (old == null || old) { // null counts as collapsed, so mark the parent as expanded
                collapseMap.put(((Tree.DataHolder) node.getParent().getValue()).getId(), false);
            }

            expandAllParentsFor(node.getParent(), collapseMap);
        }
    }

    /**
     * Expands all parents of the node with the given id and returns its position in the cursor.
     */
    @Override
    public Optional<Integer> findPosition(long id, Optional<Long> version) {
        // Returns absent when there is no cursor. Otherwise it first expands the target's
        // ancestors, then scans rows from the first onward and returns the position of the first
        // row whose holder id matches, or absent if none does.
        if (mCursor == null) return Optional.<Integer>absent();
        else {
            expandAllParentsFor(id);
            Cursor mLocalCursor = mCursor instanceof CursorWrapper ? ((CursorWrapper) mCursor).getWrappedCursor() : mCursor;
            // The scan moves the shared cursor, so it holds the same lock used by binding and
            // getItemId.
            synchronized (mLocalCursor) {
                mCursor.moveToFirst();
                if (!mCursor.isAfterLast()) {
                    do {
                        TreeNode treeNode = (TreeNode) ((MatrixCursor) ((CursorWTree) mCursor).getWrappedCursor()).get(0);
                        long tid = ((Tree.DataHolder) treeNode.getValue()).getId();
                        if (tid == id) return Optional.of(mCursor.getPosition());
                    } while (mCursor.moveToNext());
                }
            }
            return Optional.absent();
        }

    }
}
