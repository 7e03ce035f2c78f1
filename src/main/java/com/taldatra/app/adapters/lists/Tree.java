/*
 * Builds a tree of list cards from track, town and point cursors and flattens it into display
 * rows. loadTree puts town cards at the top level in mileage order, with a segment card between
 * towns whose selected access points differ, places points under towns and segments, and inserts
 * extra trails after their junction points. calcPositionToTreeNodeMap walks mRoot with the
 * collapse map, search query and attribute filters stored in SP, filling mFlatList, which
 * getFilteredCursor wraps in a one-column cursor. addOrUpdateSelf inserts the user's own card, so
 * loadTree must run before it and before any flattening.
 */
package com.taldatra.app.adapters.lists;

import android.database.Cursor;
import android.support.annotation.DrawableRes;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.google.common.base.Optional;
import com.taldatra.app.asynctasks.ComputeWalkMileagesTask;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.filtering.MatrixCursor;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.Enums.TreeCardTypeEnum;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.StringUtils.FastSplitter;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.widgets.links.SpanStringConverter;
import com.taldatra.hamp.type.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Tree {

    /**
     * Orders access points by their point's mileage, already in walk terms from
     * getTownAccessPoints, and breaks ties by the town's distance from the trail; e.g. two points
     * at mileage 50000 with distances 300 and 100 put the 100 one first. TreeSets built with it
     * treat a result of 0 as a duplicate, so within one town's set, filled while every distance is
     * still 0, a second access point at the same mileage is not added.
     */
    private static Comparator<TownAccessPoint> sTownAccessPointComparator = new Comparator<TownAccessPoint>() {
        @Override
        public int compare(TownAccessPoint townAccessPoint1, TownAccessPoint townAccessPoint2) {
            if (townAccessPoint1.getPointMainmileagee5() == townAccessPoint2.getPointMainmileagee5()) {
                return Integer.compare(townAccessPoint1.getTownDistanceFromTraile5(), townAccessPoint2.getTownDistanceFromTraile5());
            }
            return Integer.compare(townAccessPoint1.getPointMainmileagee5(), townAccessPoint2.getPointMainmileagee5());
        }
    };

    /**
     * Orders town cards by their selected access point, looked up by point id inside each card's
     * own access point set, using the same mileage-then-distance rule as
     * sTownAccessPointComparator. If either lookup finds nothing it falls back to the cards' own
     * main mileage. loadTree collects cards in a TreeSet with this comparator, so two towns whose
     * selected access points tie on both mileage and distance count as one and only the first
     * added is kept.
     */
    private static Comparator<TownDataHolder> sTownDataHolderComparator = new Comparator<TownDataHolder>() {
        @Override
        public int compare(TownDataHolder townDataHolder1, TownDataHolder townDataHolder2) {

            long tapId1 = townDataHolder1.getSelectedTownAccessPoint().getPointId();
            long tapId2 = townDataHolder2.getSelectedTownAccessPoint().getPointId();

            TownAccessPoint tap1 = null;
            TownAccessPoint tap2 = null;
            for (TownAccessPoint tap : townDataHolder1.getTownAccessPoints()) {
                if (tap.getPointId() == tapId1) {
                    tap1 = tap;
                    break;
                }
            }
            for (TownAccessPoint tap : townDataHolder2.getTownAccessPoints()) {
                if (tap.getPointId() == tapId2) {
                    tap2 = tap;
                    break;
                }
            }

            if (tap1 != null && tap2 != null) {
                if (tap1.getPointMainmileagee5() == tap2.getPointMainmileagee5()) {
                    return Integer.compare(tap1.getTownDistanceFromTraile5(), tap2.getTownDistanceFromTraile5());
                }
                return Integer.compare(tap1.getPointMainmileagee5(), tap2.getPointMainmileagee5());
            }

            return Integer.compare(townDataHolder1.getMainmileagee5(), townDataHolder2.getMainmileagee5());
        }
    };

    /**
     * Holds the two bounding towns of a stretch of trail with their ids, titles and start and end
     * mileages, all fixed at construction; unlike SegmentDataHolder it is not a tree card value
     * and carries no hidden towns.
     */
    public class SegmentCard {
        private final long mTownIdStart;
        private final long mTownIdEnd;
        private final int mMileageE5Start;
        private final int mMileageE5End;
        private final String mTitleTown1;
        private final String mTitleTown2;

        public SegmentCard(long townIdStart,
                           long townIdEnd,
                           int mileageE5Start,
                           int mileageE5End,
                           String titleTown1,
                           String titleTown2) {
            mTownIdStart = townIdStart;
            mTownIdEnd = townIdEnd;
            mMileageE5Start = mileageE5Start;
            mMileageE5End = mileageE5End;
            mTitleTown1 = titleTown1;
            mTitleTown2 = titleTown2;
        }

        public long getTownIdStart() {
            return mTownIdStart;
        }

        public long getTownIdEnd() {
            return mTownIdEnd;
        }

        public int getMileageE5Start() {
            return mMileageE5Start;
        }

        public int getMileageE5End() {
            return mMileageE5End;
        }

        public String getTitleTown1() {
            return mTitleTown1;
        }

        public String getTitleTown2() {
            return mTitleTown2;
        }
    }

    /**
     * Value of a SEGMENTS card lying between two town cards. loadTree fills it from the selected
     * access points of the towns on either side, and later passes use the mileage range to choose
     * children: a point belongs here when start < mileage <= end, and addSiblingAfterMainMileage
     * picks the first segment whose end is at least the user's mileage. The hidden towns list
     * holds ids of towns skipped as hidden since the previous segment was made.
     */
    public class SegmentDataHolder extends DataHolder {
        private long mTownIdStart;
        private long mTownIdEnd;
        private int mMileageE5Start;
        private int mMileageE5End;
        private String mTitleTown1;
        private String mTitleTown2;
        private List<Long> mHiddenTowns;

        public SegmentDataHolder(TreeCardTypeEnum type, long id) {
            super(type, id);
        }

        public SegmentDataHolder setTownIdStart(long townIdStart) {
            mTownIdStart = townIdStart;
            return this;
        }

        public SegmentDataHolder setTownIdEnd(long townIdEnd) {
            mTownIdEnd = townIdEnd;
            return this;
        }

        public SegmentDataHolder setMileageE5Start(int mileageE5Start) {
            mMileageE5Start = mileageE5Start;
            return this;
        }

        public SegmentDataHolder setMileageE5End(int mileageE5End) {
            mMileageE5End = mileageE5End;
            return this;
        }

        public SegmentDataHolder setTitleTown1(String titleTown1) {
            mTitleTown1 = titleTown1;
            return this;
        }

        public SegmentDataHolder setTitleTown2(String titleTown2) {
            mTitleTown2 = titleTown2;
            return this;
        }

        public SegmentDataHolder setHiddenTowns(List<Long> hiddenTowns) {
            mHiddenTowns = hiddenTowns;
            return this;
        }

        public long getTownIdStart() {
            return mTownIdStart;
        }

        public long getTownIdEnd() {
            return mTownIdEnd;
        }

        public int getMileageE5Start() {
            return mMileageE5Start;
        }

        public int getMileageE5End() {
            return mMileageE5End;
        }

        public String getTitleTown1() {
            return mTitleTown1;
        }

        public String getTitleTown2() {
            return mTitleTown2;
        }

        public List<Long> getHiddenTowns() {
            return mHiddenTowns;
        }
    }

    /**
     * Links a town to one trail point that gives access to it; one point can produce several of
     * these, one per town id in its access tag. The point mileage is already converted for the
     * walk, and the directions text is empty when the point's direction list didn't line up with
     * its town list.
     */
    public class TownAccessPoint {
        private final long mTownId;
        private final String mTownAccessDirections;
        /**
         * Not final because loadTree overwrites the initial 0 with the town row's
         * mainmilesfromtraile5 once all access points for that town are grouped.
         */
        private int mTownDistanceFromTraile5;
        private final long mPointId;
        private final int mPointMainmileagee5;
        private final String mPointTitle;

        @DrawableRes
        private final int mSmallIconRes;

        public TownAccessPoint(long townId,
                               String townAccessDirections,
                               int townDistanceFromTraile5,
                               long pointId,
                               int pointmainmileagee5,
                               String pointTitle,
                               @DrawableRes int smallIconRes) {
            mTownId = townId;
            mTownAccessDirections = townAccessDirections;
            mTownDistanceFromTraile5 = townDistanceFromTraile5;
            mPointId = pointId;
            mPointMainmileagee5 = pointmainmileagee5;
            mPointTitle = pointTitle;
            mSmallIconRes = smallIconRes;
        }

        public long getTownId() {
            return mTownId;
        }

        public String getTownAccessDirections() {
            return mTownAccessDirections;
        }

        public int getTownDistanceFromTraile5() {
            return mTownDistanceFromTraile5;
        }

        public long getPointId() {
            return mPointId;
        }

        public int getPointMainmileagee5() {
            return mPointMainmileagee5;
        }

        public String getPointTitle() {
            return mPointTitle;
        }

        @DrawableRes
        public int getSmallIconRes() {
            return mSmallIconRes;
        }

        public void setTownDistanceFromTraile5(int townDistanceFromTraile5) {
            mTownDistanceFromTraile5 = townDistanceFromTraile5;
        }
    }

    /**
     * Value of a TOWNS card at the top level of the tree. Its access point set is ordered by
     * sTownAccessPointComparator, and the selected access point decides both where the card sorts
     * among towns and the mileage bounds of the segments on either side of it.
     */
    public class TownDataHolder extends DataHolder {
        private String mName;
        private String mDescription;
        private long mPhotoId;
        private long mPhotoDataVersion;
        private int mLatE6;
        private int mLonE6;
        private int mElemE2;
        private float mTsize;
        private String mChildren;
        private String mChild_ksvs;
        private long mVersion;
        private boolean mHasMainMileage;
        private boolean mHasExtraMileage;
        private long mMainTrackId;
        private int mMainmileagee5;
        private int mMainmilesfromtraile5;
        private int mMainbearingfromtraile6;
        private long mExtraTrackId;
        private int mExtramileagee5;
        private int mExtramilesfromtraile5;
        private int mExtrabearingfromtraile6;
        private String mExtratrackname;

        /**
         * Sorted by point mileage then town distance; its first element is the default selection
         * when no saved choice matches.
         */
        private SortedSet<TownAccessPoint> mTownAccessPoints;
        private TownAccessPoint mSelectedTownAccessPoint;

        public TownDataHolder(TreeCardTypeEnum type, long id) {
            super(type, id);
        }

        public TownDataHolder setVersion(long version) {
            mVersion = version;
            return this;
        }

        public TownDataHolder setName(String name) {
            mName = name;
            return this;
        }

        public TownDataHolder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public TownDataHolder setPhotoId(long id) {
            mPhotoId = id;
            return this;
        }

        public TownDataHolder setPhotoDataVersion(long version) {
            mPhotoDataVersion = version;
            return this;
        }

        public TownDataHolder setLatE6(int latE6) {
            mLatE6 = latE6;
            return this;
        }

        public TownDataHolder setLonE6(int lonE6) {
            mLonE6 = lonE6;
            return this;
        }

        public TownDataHolder setElemE2(int elemE2) {
            mElemE2 = elemE2;
            return this;
        }

        public TownDataHolder setTsize(float tsize) {
            mTsize = tsize;
            return this;
        }

        public TownDataHolder setChildren(String children) {
            mChildren = children;
            return this;
        }

        public TownDataHolder setChild_ksvs(String child_ksvs) {
            mChild_ksvs = child_ksvs;
            return this;
        }

        public TownDataHolder setHasMainMileage(boolean hasMainMileage) {
            mHasMainMileage = hasMainMileage;
            return this;
        }

        public TownDataHolder setHasExtraMileage(boolean hasExtraMileage) {
            mHasExtraMileage = hasExtraMileage;
            return this;
        }

        public TownDataHolder setMainTrackId(long mainTrackId) {
            mMainTrackId = mainTrackId;
            return this;
        }

        public TownDataHolder setMainmileagee5(int mainmileagee5) {
            mMainmileagee5 = mainmileagee5;
            return this;
        }

        public TownDataHolder setMainmilesfromtraile5(int mainmilesfromtraile5) {
            mMainmilesfromtraile5 = mainmilesfromtraile5;
            return this;
        }

        public TownDataHolder setMainbearingfromtraile6(int mainbearingfromtraile6) {
            mMainbearingfromtraile6 = mainbearingfromtraile6;
            return this;
        }

        public TownDataHolder setExtraTrackId(long extraTrackId) {
            mExtraTrackId = extraTrackId;
            return this;
        }

        public TownDataHolder setExtramileagee5(int extramileagee5) {
            mExtramileagee5 = extramileagee5;
            return this;
        }

        public TownDataHolder setExtramilesfromtraile5(int extramilesfromtraile5) {
            mExtramilesfromtraile5 = extramilesfromtraile5;
            return this;
        }

        public TownDataHolder setExtrabearingfromtraile6(int extrabearingfromtraile6) {
            mExtrabearingfromtraile6 = extrabearingfromtraile6;
            return this;
        }

        public TownDataHolder setExtratrackname(String extratrackname) {
            mExtratrackname = extratrackname;
            return this;
        }

        public TownDataHolder setTownAccessPoints(SortedSet<TownAccessPoint> townAccessPoints) {
            mTownAccessPoints = townAccessPoints;
            return this;
        }

        public TownDataHolder setSelectedTownAccessPoint(TownAccessPoint selectedTownAccessPoint) {
            mSelectedTownAccessPoint = selectedTownAccessPoint;
            return this;
        }

        public long getVersion() {
            return mVersion;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public long getPhotoId() {
            return mPhotoId;
        }

        public long getPhotoDataVersion() {
            return mPhotoDataVersion;
        }

        public int getLatE6() {
            return mLatE6;
        }

        public int getLonE6() {
            return mLonE6;
        }

        public int getElemE2() {
            return mElemE2;
        }

        public float getTsize() {
            return mTsize;
        }

        public boolean getHasMainMileage() {
            return mHasMainMileage;
        }

        public boolean getHasExtraMileage() {
            return mHasExtraMileage;
        }

        public int getMainmileagee5() {
            return mMainmileagee5;
        }

        public int getMainmilesfromtraile5() {
            return mMainmilesfromtraile5;
        }

        public int getMainbearingfromtraile6() {
            return mMainbearingfromtraile6;
        }

        public SortedSet<TownAccessPoint> getTownAccessPoints() {
            return mTownAccessPoints;
        }

        public TownAccessPoint getSelectedTownAccessPoint() {
            return mSelectedTownAccessPoint;
        }
    }

    /**
     * Value of a TRACKS card for an extra trail. loadTree copies its main and extra mileage fields
     * from the junction point card it is inserted after, and its name, description and bounding
     * box from the track's own row.
     */
    public class TrackDataHolder extends DataHolder {
        private String mName;
        private String mDescription;
        private int mSwLatE6;
        private int mSwLonE6;
        private int mNeLatE6;
        private int mNeLonE6;
        private String mKs;
        private String mVs;
        private long mVersion;

        private boolean mHasMainMileage;
        private boolean mHasExtraMileage;
        private long mMainTrackId;
        private int mMainmileagee5;
        private int mMainmilesfromtraile5;
        private int mMainbearingfromtraile6;
        private long mExtraTrackId;
        private int mExtramileagee5;
        private int mExtramilesfromtraile5;
        private int mExtrabearingfromtraile6;
        private String mExtratrackname;

        public TrackDataHolder(TreeCardTypeEnum type, long id) {
            super(type, id);
        }

        public TrackDataHolder setVersion(long version) {
            mVersion = version;
            return this;
        }

        public TrackDataHolder setName(String name) {
            mName = name;
            return this;
        }

        public TrackDataHolder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public TrackDataHolder setSwLatE6(int swLatE6) {
            mSwLatE6 = swLatE6;
            return this;
        }

        public TrackDataHolder setSwLonE6(int swLonE6) {
            mSwLonE6 = swLonE6;
            return this;
        }

        public TrackDataHolder setNeLatE6(int neLatE6) {
            mNeLatE6 = neLatE6;
            return this;
        }

        public TrackDataHolder setNeLonE6(int neLonE6) {
            mNeLonE6 = neLonE6;
            return this;
        }

        public TrackDataHolder setKs(String ks) {
            mKs = ks;
            return this;
        }

        public TrackDataHolder setVs(String vs) {
            mVs = vs;
            return this;
        }

        public TrackDataHolder setHasMainMileage(boolean hasMainMileage) {
            mHasMainMileage = hasMainMileage;
            return this;
        }

        public TrackDataHolder setHasExtraMileage(boolean hasExtraMileage) {
            mHasExtraMileage = hasExtraMileage;
            return this;
        }

        public TrackDataHolder setMainTrackId(long mainTrackId) {
            mMainTrackId = mainTrackId;
            return this;
        }

        public TrackDataHolder setMainmileagee5(int mainmileagee5) {
            mMainmileagee5 = mainmileagee5;
            return this;
        }

        public TrackDataHolder setMainmilesfromtraile5(int mainmilesfromtraile5) {
            mMainmilesfromtraile5 = mainmilesfromtraile5;
            return this;
        }

        public TrackDataHolder setMainbearingfromtraile6(int mainbearingfromtraile6) {
            mMainbearingfromtraile6 = mainbearingfromtraile6;
            return this;
        }

        public TrackDataHolder setExtraTrackId(long extraTrackId) {
            mExtraTrackId = extraTrackId;
            return this;
        }

        public TrackDataHolder setExtramileagee5(int extramileagee5) {
            mExtramileagee5 = extramileagee5;
            return this;
        }

        public TrackDataHolder setExtramilesfromtraile5(int extramilesfromtraile5) {
            mExtramilesfromtraile5 = extramilesfromtraile5;
            return this;
        }

        public TrackDataHolder setExtrabearingfromtraile6(int extrabearingfromtraile6) {
            mExtrabearingfromtraile6 = extrabearingfromtraile6;
            return this;
        }

        public TrackDataHolder setExtratrackname(String extratrackname) {
            mExtratrackname = extratrackname;
            return this;
        }

        public long getVersion() {
            return mVersion;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public int getSwLatE6() {
            return mSwLatE6;
        }

        public int getSwLonE6() {
            return mSwLonE6;
        }

        public int getNeLatE6() {
            return mNeLatE6;
        }

        public int getNeLonE6() {
            return mNeLonE6;
        }

        public String getKs() {
            return mKs;
        }

        public String getVs() {
            return mVs;
        }

        public boolean getHasMainMileage() {
            return mHasMainMileage;
        }

        public boolean getHasExtraMileage() {
            return mHasExtraMileage;
        }

        public int getMainmileagee5() {
            return mMainmileagee5;
        }

        public int getMainmilesfromtraile5() {
            return mMainmilesfromtraile5;
        }

        public int getMainbearingfromtraile6() {
            return mMainbearingfromtraile6;
        }

        public int getExtramileagee5() {
            return mExtramileagee5;
        }

        public int getExtramilesfromtraile5() {
            return mExtramilesfromtraile5;
        }

        public int getExtrabearingfromtraile6() {
            return mExtrabearingfromtraile6;
        }
    }

    /**
     * Value of a POINTS card, used for points in towns, on segments and on extra trails. keepRow
     * reads its name, description and attribute set; each attribute pair's Boolean picks whether
     * that attribute's positive or negative hash is checked against the active filters.
     */
    public class PointDataHolder extends DataHolder {
        private String mName;
        private String mDescription;
        private int mLatE6;
        private int mLonE6;
        private int mElemE2;
        private String mKs;
        private String mVs;
        private long mVersion;
        /**
         * Set only when loadTree builds a point inside a town; points on segments and extra trails
         * leave it null.
         */
        private Optional<Pair<Attribute, Boolean>> mSingleAttributeForInTownSorting;
        private SortedSet<Pair<Attribute, Boolean>> mAttributeSet;
        private long mParentId;


        private boolean mHasMainMileage;
        private boolean mHasExtraMileage;
        private long mMainTrackId;
        private int mMainmileagee5;
        private int mMainmilesfromtraile5;
        private int mMainbearingfromtraile6;
        private long mExtraTrackId;
        private int mExtramileagee5;
        private int mExtramilesfromtraile5;
        private int mExtrabearingfromtraile6;
        private String mExtratrackname;

        /**
         * Track ids read from the point's jx tag; empty when the point isn't a junction.
         */
        private List<Long> mJunctionTrailIDs;

        private List<TownAccessPoint> mTownAccessPoints;

        public PointDataHolder(TreeCardTypeEnum type, long id) {
            super(type, id);
        }

        public PointDataHolder setVersion(long version) {
            mVersion = version;
            return this;
        }

        public PointDataHolder setName(String name) {
            mName = name;
            return this;
        }

        public PointDataHolder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public PointDataHolder setLatE6(int latE6) {
            mLatE6 = latE6;
            return this;
        }

        public PointDataHolder setLonE6(int lonE6) {
            mLonE6 = lonE6;
            return this;
        }

        public PointDataHolder setElemE2(int elemE2) {
            mElemE2 = elemE2;
            return this;
        }

        public PointDataHolder setKs(String ks) {
            mKs = ks;
            return this;
        }

        public PointDataHolder setVs(String vs) {
            mVs = vs;
            return this;
        }

        public PointDataHolder setParentId(long parentId) {
            mParentId = parentId;
            return this;
        }

        public PointDataHolder setSingleAttributeForInTownSorting(Optional<Pair<Attribute, Boolean>> singleAttributeForInTownSorting) {
            mSingleAttributeForInTownSorting = singleAttributeForInTownSorting;
            return this;
        }

        public PointDataHolder setAttributeSet(SortedSet<Pair<Attribute, Boolean>> attributeSet) {
            mAttributeSet = attributeSet;
            return this;
        }

        public PointDataHolder setHasMainMileage(boolean hasMainMileage) {
            mHasMainMileage = hasMainMileage;
            return this;
        }

        public PointDataHolder setHasExtraMileage(boolean hasExtraMileage) {
            mHasExtraMileage = hasExtraMileage;
            return this;
        }

        public PointDataHolder setMainTrackId(long mainTrackId) {
            mMainTrackId = mainTrackId;
            return this;
        }

        public PointDataHolder setMainmileagee5(int mainmileagee5) {
            mMainmileagee5 = mainmileagee5;
            return this;
        }

        public PointDataHolder setMainmilesfromtraile5(int mainmilesfromtraile5) {
            mMainmilesfromtraile5 = mainmilesfromtraile5;
            return this;
        }

        public PointDataHolder setMainbearingfromtraile6(int mainbearingfromtraile6) {
            mMainbearingfromtraile6 = mainbearingfromtraile6;
            return this;
        }

        public PointDataHolder setExtraTrackId(long extraTrackId) {
            mExtraTrackId = extraTrackId;
            return this;
        }

        public PointDataHolder setExtramileagee5(int extramileagee5) {
            mExtramileagee5 = extramileagee5;
            return this;
        }

        public PointDataHolder setExtramilesfromtraile5(int extramilesfromtraile5) {
            mExtramilesfromtraile5 = extramilesfromtraile5;
            return this;
        }

        public PointDataHolder setExtrabearingfromtraile6(int extrabearingfromtraile6) {
            mExtrabearingfromtraile6 = extrabearingfromtraile6;
            return this;
        }

        public PointDataHolder setExtratrackname(String extratrackname) {
            mExtratrackname = extratrackname;
            return this;
        }

        public PointDataHolder setJunctionTrailIDs(List<Long> junctionTrailIDs) {
            mJunctionTrailIDs = junctionTrailIDs;
            return this;
        }

        public PointDataHolder setTownAccessPoints(List<TownAccessPoint> townAccessPoints) {
            mTownAccessPoints = townAccessPoints;
            return this;
        }

        public long getVersion() {
            return mVersion;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public int getLatE6() {
            return mLatE6;
        }

        public int getLonE6() {
            return mLonE6;
        }

        public int getElemE2() {
            return mElemE2;
        }

        public String getKs() {
            return mKs;
        }

        public String getVs() {
            return mVs;
        }

        public Optional<Pair<Attribute, Boolean>> getSingleAttributeForInTownSorting() {
            return mSingleAttributeForInTownSorting;
        }

        public SortedSet<Pair<Attribute, Boolean>> getAttributeSet() {
            return mAttributeSet;
        }

        public boolean getHasMainMileage() {
            return mHasMainMileage;
        }

        public boolean getHasExtraMileage() {
            return mHasExtraMileage;
        }

        public int getMainmileagee5() {
            return mMainmileagee5;
        }

        public int getMainmilesfromtraile5() {
            return mMainmilesfromtraile5;
        }

        public int getMainbearingfromtraile6() {
            return mMainbearingfromtraile6;
        }

        public int getExtramileagee5() {
            return mExtramileagee5;
        }

        public int getExtramilesfromtraile5() {
            return mExtramilesfromtraile5;
        }

        public int getExtrabearingfromtraile6() {
            return mExtrabearingfromtraile6;
        }

        public List<Long> getJunctionTrailIDs() {
            return mJunctionTrailIDs;
        }

        public List<TownAccessPoint> getTownAccessPoints() {
            return mTownAccessPoints;
        }
    }

    /**
     * The user's own card, a point card with a location timestamp and accuracy added;
     * addOrUpdateSelf builds it and keepRow treats it as type USERS.
     */
    public class UserDataHolder extends PointDataHolder {
        long mTm;
        float mAccuracym;

        public UserDataHolder(TreeCardTypeEnum type, long id) {
            super(type, id);
        }

        public UserDataHolder setTm(long tm) {
            mTm = tm;
            return this;
        }

        public UserDataHolder setAccuracym(float accuracym) {
            mAccuracym = accuracym;
            return this;
        }

        public long getTm() {
            return mTm;
        }

        public float getAccuracym() {
            return mAccuracym;
        }
    }

    /**
     * Base of every card value. The type chooses which subclass keepRow and the insertion methods
     * cast to, and the id keys the collapse map, the hidden towns map and the id searches. Ids
     * come from different tables and segment ids are computed, so an id alone doesn't say which
     * kind of card it names.
     */
    public class DataHolder {
        private TreeCardTypeEnum mType;
        private long mId;

        public DataHolder(TreeCardTypeEnum type, long id) {
            mType = type;
            mId = id;
        }

        public TreeCardTypeEnum getType() {
            return mType;
        }

        public long getId() {
            return mId;
        }
    }

    /**
     * Recomputes the flat list first, so each call reflects the current collapse map, search query
     * and filters. SparseArray keeps its keys sorted, and the keys are the positions 0..n-1 handed
     * out in order, so valueAt(i) is the node shown at row i. Each row's only column, "object",
     * holds the TreeNode itself, and the search-hit count from the same pass travels alongside in
     * the TreeResult.
     */
    public TreeResult getFilteredCursor() {
        calcPositionToTreeNodeMap();
        MatrixCursor cursor = new MatrixCursor(new String[]{"object"}, mFlatList.size());
        for (int i = 0; i < mFlatList.size(); i++) {
            TreeNode treeNode = mFlatList.valueAt(i);
            cursor.addRow(new Object[]{treeNode});
        }
        return new TreeResult(cursor, mNumSearchResults);
    }

    /**
     * Reads the collapse map fresh from SP on each call; with no tree loaded yet it returns 0
     * before recursing.
     */
    public int getCount() {
        Map<Long, Boolean> collapseMap = SP.getDef().getLongBooleanMap("COLLAPSE_MAP");
        if (mRoot == null) {
            return 0;
        }
        return getCount(mRoot, collapseMap);
    }

    /**
     * The count of the node's descendants that are counted, each child once plus its own count.
     */
    private int getCount(TreeNode node, Map<Long, Boolean> collapseMap) {
        int count = 0;
        // Only nodes explicitly marked as expanded in the collapse map are descended into
        Boolean val = collapseMap.get(((DataHolder) node.getValue()).getId());
        // Despite its name, visible is true when the node is collapsed, meaning its entry is
        // missing or true. E.g. with a map holding {5: false}, node 5 with three leaf children
        // yields 3, and an id absent from the map yields 0 whatever lies below it.
        boolean visible  = (val == null || val);
        if (visible == false) {
            for (TreeNode child : node.getChildren()) {
                count += 1 + getCount(child, collapseMap);
            }
        }
        return count;
    }

    /**
     * Decides whether a node passes the current filters and whether it is a search hit, writing
     * both flags into the passed object and returning that same object, so callers must read the
     * flags right after the call before the next node overwrites them. Every path sets mKeepRow. A
     * node that fails a non-empty search is dropped at once, before tag filters are considered.
     */
    private KeepRowResult keepRow(TreeNode treeNode, String searchqueryLC, Set<Integer> tagCollection, KeepRowResult keepRowResult) {
        TreeCardTypeEnum type = ((DataHolder) treeNode.getValue()).getType();
        // With the user filter switched off, user cards are hidden whatever the search says; the
        // preference defaults to on.
        if (type == TreeCardTypeEnum.USERS && SP.getDef().getBoolean("FILTER_USERS_ON_OFF", true) == false) {
            keepRowResult.mKeepRow = false;
            keepRowResult.mIsSearchResult = false;
        } else {
            // Only the four card types below have a name and description read; any other type,
            // such as a segment, keeps both empty, so with a non-empty query it never matches and
            // is dropped here. pruneDeadBranches can still list such a card when something under
            // it matched.
            if (!TextUtils.isEmpty(searchqueryLC)) {
                String name = "";
                String description = "";
                if (type == TreeCardTypeEnum.POINTS) {
                    name = ((PointDataHolder)treeNode.getValue()).getName();
                    description = ((PointDataHolder)treeNode.getValue()).getDescription();
                } else if (type == TreeCardTypeEnum.TOWNS) {
                    name = ((TownDataHolder)treeNode.getValue()).getName();
                    description = ((TownDataHolder)treeNode.getValue()).getDescription();
                } else if (type == TreeCardTypeEnum.TRACKS) {
                    name = ((TrackDataHolder)treeNode.getValue()).getName();
                    description = ((TrackDataHolder)treeNode.getValue()).getDescription();
                } else if (type == TreeCardTypeEnum.USERS) {
                    name = ((UserDataHolder)treeNode.getValue()).getName();
                    description = ((UserDataHolder)treeNode.getValue()).getDescription();
                }

                boolean nameMatches = false;
                boolean descriptionMatches = false;

                if (!TextUtils.isEmpty(name)) {
                    // The query arrives lower-cased, so lower-casing the name makes this a
                    // case-insensitive substring test; e.g. query "spring" matches the name "Cold
                    // Spring Camp".
                    if (name.toLowerCase().contains(searchqueryLC)) {
                        nameMatches = true;
                    }
                }
                if (!TextUtils.isEmpty(description)) {
                    if (description.toLowerCase().contains(searchqueryLC)) {
                        descriptionMatches = true;
                    }
                }

                if (nameMatches || descriptionMatches) {
                    keepRowResult.mIsSearchResult = true;
                } else {
                    keepRowResult.mKeepRow = false;
                    keepRowResult.mIsSearchResult = false;
                    return keepRowResult;
                }
            } else {
                keepRowResult.mIsSearchResult = false;
            }

            // Attribute filters apply only to point cards; towns, tracks and users pass once they
            // get past the search check.
            if (type != TreeCardTypeEnum.POINTS) {
                keepRowResult.mKeepRow = true;
            } else {
                // With active filters, a point is kept as soon as one attribute's positive hash
                // (for pairs marked true) or negative hash (for pairs marked false) is in the set,
                // so filters combine as OR. A point with no match, including one with an empty
                // attribute set, is dropped. An empty filter set keeps every point.
                if (tagCollection.size() != 0) {
                    PointDataHolder pointDataHolder = (PointDataHolder)treeNode.getValue();
                    SortedSet<Pair<Attribute, Boolean>> list = pointDataHolder.getAttributeSet();
                    for (Pair<Attribute, Boolean> p : list) {
                        if (p.second) {
                            if (tagCollection.contains(p.first.getHashCodePositive())) {
                                keepRowResult.mKeepRow = true;
                                return keepRowResult;
                            }
                        } else {
                            if (tagCollection.contains(p.first.getHashCodeNegative())) {
                                keepRowResult.mKeepRow = true;
                                return keepRowResult;
                            }
                        }
                    }
                    keepRowResult.mKeepRow = false;
                    return keepRowResult;
                } else {
                    keepRowResult.mKeepRow = true;
                }
            }
        }
        return keepRowResult;
    }

    /**
     * Maps list position to node for the last flattening pass; replaced wholesale at the start of
     * each pass and again before the search prune.
     */
    SparseArray<TreeNode> mFlatList = new SparseArray<TreeNode>();
    /**
     * Next free position in mFlatList; it rises by one per listed node, so positions stay dense
     * from 0.
     */
    int mRunningCount = 0;
    /**
     * One scratch result shared by every keepRow call in a pass.
     */
    KeepRowResult mKeepRowResult = new KeepRowResult();
    /**
     * Number of nodes counted as search hits in the last pass, including hits hidden under
     * collapsed ancestors.
     */
    int mNumSearchResults = 0;


    /**
     * Flattens the tree in two passes. The first marks every node visible or not and collapsed or
     * not, listing kept nodes that have no collapsed ancestor. When a search query is set, that
     * list is thrown away and pruneDeadBranches rebuilds it from the visibility flags, so that
     * ancestors of hits are listed even if they don't match themselves. mRoot must already be
     * built by loadTree.
     */
    public void calcPositionToTreeNodeMap() {
        mFlatList = new SparseArray<TreeNode>();
        mRunningCount = 0;
        mNumSearchResults = 0;
        Map<Long, Boolean> collapseMap = SP.getDef().getLongBooleanMap("COLLAPSE_MAP");
        // Lower-cased with Locale.US once here so keepRow can test each lower-cased name and
        // description without converting the query again.
        String searchQueryLC = SP.getDef().getString("LIST_SEARCH_QUERY", "").toLowerCase(Locale.US);
        Set<Integer> tagCollection = SP.getDef().getCustomAttributeFilters().getActiveSet();
        calcPositionToTreeNodeMap(mRoot, collapseMap, searchQueryLC, tagCollection, false, mKeepRowResult);
        boolean hasSearch = false;
        if (!TextUtils.isEmpty(searchQueryLC)) {
            hasSearch = true;
        }
        if (hasSearch) {
            mFlatList = new SparseArray<TreeNode>();
            mRunningCount = 0;
            pruneDeadBranches(mRoot, collapseMap, false);
        }
        Log.e("e", "Flat list size=" + mFlatList.size());
    }

    /**
     * Second pass, used only during a search. A node is listed when no ancestor is collapsed and
     * it is either visible itself or has a visible node anywhere beneath it; e.g. an expanded town
     * that doesn't match "water" is still listed when one of its points does, while a collapsed
     * town is listed but its matching point is not. A missing collapse entry counts as collapsed,
     * as in the first pass.
     */
    private void pruneDeadBranches(TreeNode node, Map<Long, Boolean> collapseMap, boolean ancestorIsCollapsed) {
        // The root itself is never listed, but its children are still walked.
        if (node != mRoot) {
            if (!ancestorIsCollapsed && anyVisibleChildren(node)) {
                mFlatList.put(mRunningCount, node);
                mRunningCount ++;
            } else if (!ancestorIsCollapsed && node.isVisible()) {
                mFlatList.put(mRunningCount, node);
                mRunningCount ++;
            }
            long id = ((DataHolder) node.getValue()).getId();
            // Setting the flag here affects only this node's own subtree, because it is a
            // parameter copy; siblings walked by the caller still get the caller's value.
            Boolean val = collapseMap.get(id);
            if (val == null || val == true) {
                ancestorIsCollapsed = true;
            }
        }

        for (TreeNode child : node.getChildren()) {
            pruneDeadBranches(child, collapseMap, ancestorIsCollapsed);
        }
    }

    /**
     * Searches depth-first for any visible descendant, recursing only into hidden children, since
     * a visible child already answers true.
     */
    private boolean anyVisibleChildren(TreeNode node) {
        for (TreeNode child : node.getChildren()) {
            if (child.isVisible()) {
                return true;
            } else if (child.getChildren().size() > 0) {
                if (anyVisibleChildren(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * First pass, pre-order, so positions follow display order with each node listed before its
     * children. Visibility and collapse flags are set on every node, even those under a collapsed
     * ancestor, because pruneDeadBranches reads them afterwards.
     */
    private void calcPositionToTreeNodeMap(TreeNode node, Map<Long, Boolean> collapseMap, String searchqueryLC, Set<Integer> tagCollection, boolean ancestorIsCollapsed, KeepRowResult keepRowResult) {
        if (node != mRoot) {
            // keepRow returns the shared object passed in, so keepRowResultThis and keepRowResult
            // are the same instance and the check below reads this node's flags.
            KeepRowResult keepRowResultThis = keepRow(node, searchqueryLC, tagCollection, keepRowResult);
            if (keepRowResultThis.mKeepRow) {
                node.setVisible(true);
                if (!ancestorIsCollapsed) {
                    mFlatList.put(mRunningCount, node);
                    mRunningCount ++;
                }
            } else {
                node.setVisible(false);
            }
            // Counted whether or not the node ends up listed.
            if (keepRowResult.mIsSearchResult) {
                mNumSearchResults++;
            }

            long id = ((DataHolder) node.getValue()).getId();
            Boolean val = collapseMap.get(id);
            // Only an explicit false expands a node; an id missing from the map is collapsed, so
            // with an empty map only the root's children are listed.
            if (val != null && val == false) {
                node.setCollapsed(false);
            } else {
                node.setCollapsed(true);
                ancestorIsCollapsed = true;
            }
        }

        for (TreeNode child : node.getChildren()) {
            calcPositionToTreeNodeMap(child, collapseMap, searchqueryLC, tagCollection, ancestorIsCollapsed, keepRowResult);
        }
    }

    /**
     * Shared by isJunction and isTownAccess; each call resets it with setStr, so these calls must
     * not overlap.
     */
    private final FastSplitter FAST_SPLITTER_KS = new FastSplitter(); // re-used across calls

    /**
     * Tells whether the row's ks column holds the key jx by stepping through the splitter's
     * tokens; a null or empty ks returns false. getJunctionTrackIds relies on it before reading
     * the jx value.
     */
    public boolean isJunction(Cursor cursor) {
        String ks = cursor.getString(cursor.getColumnIndexOrThrow("ks"));
        if (!TextUtils.isEmpty(ks)) {
            FAST_SPLITTER_KS.setStr(ks);
            while (FAST_SPLITTER_KS.next()) {
                if (FAST_SPLITTER_KS.matches("jx")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isTownAccess(Cursor cursor) {
        String ks = cursor.getString(cursor.getColumnIndexOrThrow("ks"));
        if (!TextUtils.isEmpty(ks)) {
            FAST_SPLITTER_KS.setStr(ks);
            while (FAST_SPLITTER_KS.next()) {
                if (FAST_SPLITTER_KS.matches("ta")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For a junction row, parses the jx tag value as comma-separated track ids; e.g. "12,34" gives
     * [12, 34]. Non-junction rows and an empty or missing value give an empty list. An entry that
     * isn't a number makes Long.parseLong throw NumberFormatException out of this method.
     */
    private List<Long> getJunctionTrackIds(Cursor cursor) {
        List<Long> junctionTrackIds = new ArrayList<>();
        if (isJunction(cursor)) {
            String ks = cursor.getString(cursor.getColumnIndexOrThrow("ks"));
            String vs = cursor.getString(cursor.getColumnIndexOrThrow("vs"));
            Optional<String> v = TagUtils.getStringByKey(Attributes.getInstance().getTags(ks, vs), "jx");
            if (v.isPresent() && !TextUtils.isEmpty(v.get())) {
                String sep[] = v.get().split(",");
                if (sep != null) {
                    for (String s : sep) {
                        junctionTrackIds.add(Long.parseLong(s));
                    }
                }
            }
        }
        return junctionTrackIds;
    }

    /**
     * Builds one access point per town id in the row's ta tag, pairing the i-th id with the i-th
     * entry of the pipe-separated td tag only when both lists have the same length; e.g. ta "7,9"
     * with td "north|south" gives (7, "north") and (9, "south"), while td "north" alone leaves
     * both directions empty. Entries that aren't numbers are skipped. Distance from trail starts
     * at 0 and is filled in by loadTree.
     */
    private List<TownAccessPoint> getTownAccessPoints(Cursor cursor) {
        List<TownAccessPoint> townAccessPoints = new ArrayList<>();

        if (isTownAccess(cursor)) {
            String ks = cursor.getString(cursor.getColumnIndexOrThrow("ks"));
            String vs = cursor.getString(cursor.getColumnIndexOrThrow("vs"));
            List<Tag> taglist = Attributes.getInstance().getTags(ks, vs);
            @DrawableRes int smallIconRes = Attributes.getInstance().getSingleIconResourceSmall(taglist);

            Optional<String> town_access = TagUtils.getStringByKey(taglist, "ta");
            Optional<String> town_access_directions = TagUtils.getStringByKey(taglist, "td");
            if (town_access.isPresent() && !TextUtils.isEmpty(town_access.get())) {
                String sep[] = town_access.get().split(",");
                String sepDir[] = null;
                if (town_access_directions.isPresent() && !TextUtils.isEmpty(town_access_directions.get())) {
                    sepDir = town_access_directions.get().split("\\|");
                }

                if (sep != null) {
                    long pointId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    String pointTitle = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    int pointMainmileagee5 = cursor.getInt(cursor.getColumnIndexOrThrow("mainmileagee5"));
                    // When the mileage has no walk equivalent the list stays empty, so the point
                    // gives no town access at all.
                    Optional<Integer> pointMainmileagee5_walk = ComputeWalkMileagesTask.convertMileageForWalk(pointMainmileagee5);
                    if (pointMainmileagee5_walk.isPresent()) {
                        pointMainmileagee5 = pointMainmileagee5_walk.get();

                        for (int i=0; i<sep.length; i++) {
                            String s = sep[i];
                            String sDir = "";
                            if (sepDir != null && sepDir.length == sep.length) {
                                sDir = sepDir[i];
                            }
                            // an access value that is not a town id is skipped
                            long townId;
                            try {
                                townId = Long.parseLong(s);
                            } catch (NumberFormatException nfe) {
                                continue;
                            }
                            TownAccessPoint tap = new TownAccessPoint(townId, sDir, 0, pointId, pointMainmileagee5, pointTitle, smallIconRes);
                            townAccessPoints.add(tap);
                        }
                    }
                }
            }
        }
        return townAccessPoints;
    }

    /**
     * Root whose children are the top-level town and segment cards; null until loadTree runs, and
     * replaced by each later call.
     */
    private TreeNode mRoot;

    /**
     * Rebuilds the whole tree from scratch. It first collects extra tracks, then in one scan of
     * the points groups town access points, junction links and off-trail points; it sorts town
     * cards and lays them out with segments between them, fills towns and then segments with
     * points in two more scans, and finally attaches extra trails at their junctions. A null or
     * closed cursor just skips the phases that read it, and the cursors are left moved.
     */
    public void loadTree(Cursor trackCursor, Cursor townCursor, Cursor pointCursor) {
        Log.e("e", "loadTree start");
        mRoot = TreeNode.root();
        // Saved choice of access point per town, keyed by town id and holding the chosen point id.
        Map<Long, Long> selectedAccessPointsForTown = SP.getDef().getLongLongMap("selectedAccessPointForTown");

        // Keeps each extra track's cursor position so its row can be read again with
        // moveToPosition once a junction for it is found.
        Set<Pair<Long, Integer>> extraTracksRemaining = new HashSet<>();
        if (trackCursor != null && !trackCursor.isClosed()) {
            if (trackCursor.moveToFirst()) {
                do {
                    String ks = trackCursor.getString(trackCursor.getColumnIndexOrThrow("ks"));
                    String vs = trackCursor.getString(trackCursor.getColumnIndexOrThrow("vs"));
                    List<Tag> taglist = Attributes.getInstance().getTags(ks, vs);
                    // A track counts as extra unless one of the keys mt, main_trail or
                    // has_mileage_markers carries a non-empty value.
                    boolean isExtra = true;

                    Optional<String> v = TagUtils.getStringByKey(taglist, "mt");
                    if (v.isPresent() && !TextUtils.isEmpty(v.get())) {
                        isExtra = false;
                    }
                    if (isExtra) {
                        v = TagUtils.getStringByKey(taglist, "main_trail");
                        if (v.isPresent() && !TextUtils.isEmpty(v.get())) {
                            isExtra = false;
                        }
                    }
                    if (isExtra) {
                        v = TagUtils.getStringByKey(taglist, "has_mileage_markers");
                        if (v.isPresent() && !TextUtils.isEmpty(v.get())) {
                            isExtra = false;
                        }
                    }

                    long id = trackCursor.getLong(trackCursor.getColumnIndexOrThrow("id"));
                    if (isExtra) {
                        extraTracksRemaining.add(new Pair<>(id, trackCursor.getPosition()));
                    }
                } while (trackCursor.moveToNext());
            }
        }

        Log.e("e", "Collecting access points, trail junctions, and off-trail points");
        // townToAccessPoints groups access points by town; altTrailToJunctionPoint maps an extra
        // track id to the points tagged as its junctions; junctionPointToTreeNodes maps each
        // junction point to every tree node later built for it; altTrailToPointList holds
        // off-trail points waiting for their track to be placed.
        Map<Long, SortedSet<TownAccessPoint>> townToAccessPoints = new HashMap<>();
        Map<Long, Set<Long>> altTrailToJunctionPoint = new HashMap<>();
        Map<Long, Set<TreeNode>> junctionPointToTreeNodes = new HashMap<>();
        Map<Long, List<PointDataHolder>> altTrailToPointList = new HashMap<>();
        if (pointCursor != null && !pointCursor.isClosed()) {
            if (pointCursor.moveToFirst()) {
                do {
                    // town access
                    List<TownAccessPoint> townAccessPoints = getTownAccessPoints(pointCursor);
                    if (!townAccessPoints.isEmpty()) {
                        for (TownAccessPoint tap : townAccessPoints) {
                            if (!townToAccessPoints.containsKey(tap.getTownId())) {
                                townToAccessPoints.put(tap.getTownId(), new TreeSet<TownAccessPoint>(sTownAccessPointComparator));
                            }
                            townToAccessPoints.get(tap.getTownId()).add(tap);
                        }
                    }

                    // trail junctions
                    List<Long> junctionTrackIds = getJunctionTrackIds(pointCursor);
                    if (!junctionTrackIds.isEmpty()) {
                        long pointID = pointCursor.getLong(pointCursor.getColumnIndexOrThrow("id"));
                        // An empty set is registered now because later passes only add nodes for
                        // points already present as keys.
                        junctionPointToTreeNodes.put(pointID, new HashSet<TreeNode>());
                        for (Long altTrackId : junctionTrackIds) {
                            if (!altTrailToJunctionPoint.containsKey(altTrackId)) {
                                altTrailToJunctionPoint.put(altTrackId, new HashSet<Long>());
                            }
                            altTrailToJunctionPoint.get(altTrackId).add(pointID);
                        }
                    }

                    // off-trail
                    if (pointCursor.isNull(pointCursor.getColumnIndexOrThrow("parent_id")) && !pointCursor.isNull(pointCursor.getColumnIndexOrThrow("extratrackid"))) {
                        long pointID = pointCursor.getLong(pointCursor.getColumnIndexOrThrow("id"));
                        long extraTrackID = pointCursor.getLong(pointCursor.getColumnIndexOrThrow("extratrackid"));
                        String name = pointCursor.getString(pointCursor.getColumnIndexOrThrow("name"));
                        String description = Strings.cleanUpHalfmileTitle(SpanStringConverter.stringToSpannedOrRtf(pointCursor.getString(pointCursor.getColumnIndexOrThrow("description"))));
                        String ks = pointCursor.getString(pointCursor.getColumnIndexOrThrow("ks"));
                        String vs = pointCursor.getString(pointCursor.getColumnIndexOrThrow("vs"));
                        int pointMainmileagee5 = pointCursor.getInt(pointCursor.getColumnIndexOrThrow("mainmileagee5"));
                        Optional<Integer> pointMainmileagee5_walk = ComputeWalkMileagesTask.convertMileageForWalk(pointMainmileagee5);
                        if (pointMainmileagee5_walk.isPresent()) {
                            pointMainmileagee5 = pointMainmileagee5_walk.get();
                        }

                        PointDataHolder pointDataHolder = new PointDataHolder(TreeCardTypeEnum.POINTS, pointID)
                                .setName(name)
                                .setDescription(description)
                                .setLatE6(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("late6")))
                                .setLonE6(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("lone6")))
                                .setElemE2(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("eleme2")))
                                .setKs(ks)
                                .setVs(vs)
                                .setHasMainMileage(!pointCursor.isNull(pointCursor.getColumnIndexOrThrow("mainmileagee5")))
                                .setMainmileagee5(pointMainmileagee5)
                                .setMainmilesfromtraile5(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("mainmilesfromtraile5")))
                                .setMainbearingfromtraile6(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("mainbearingfromtraile6")))
                                .setAttributeSet(Attributes.getInstance().getAttributeSet(ks, vs))
                                .setHasExtraMileage(!pointCursor.isNull(pointCursor.getColumnIndexOrThrow("extramileagee5")))
                                .setExtramileagee5(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("extramileagee5")))
                                .setExtramilesfromtraile5(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("extramilesfromtraile5")))
                                .setExtrabearingfromtraile6(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("extrabearingfromtraile6")))
                                .setJunctionTrailIDs(junctionTrackIds)
                                ;

                        if (!altTrailToPointList.containsKey(extraTrackID)) {
                            altTrailToPointList.put(extraTrackID, new ArrayList<PointDataHolder>());
                        }
                        altTrailToPointList.get(extraTrackID).add(pointDataHolder);
                    }

                } while (pointCursor.moveToNext());
            }
        }

        Log.e("e", "Sorting towns");
        SortedSet<TownDataHolder> townDataHolderSortedSet = new TreeSet<>(sTownDataHolderComparator);

        if (townCursor != null && !townCursor.isClosed()) {
            if (townCursor.moveToFirst()) {
                do { // Populate tree node for each town
                    long townId = townCursor.getLong(townCursor.getColumnIndexOrThrow("id"));
                    int townMainMilesFromTraile5 = townCursor.getInt(townCursor.getColumnIndexOrThrow("mainmilesfromtraile5"));

                    // Towns with no access points are left out entirely; with no entry in
                    // townToNodes, their points are not placed in the in-town pass either.
                    if (townToAccessPoints.containsKey(townId) == false || townToAccessPoints.get(townId).isEmpty()) {
                        continue;
                    }

                    // Find the selected access point that will be used for this town, defaulting
                    // to the first found
                    TownAccessPoint selectedTownAccessPoint = townToAccessPoints.get(townId).first();
                    // A saved choice wins only if it still names one of this town's access points;
                    // otherwise the lowest-mileage one stays selected.
                    if (selectedAccessPointsForTown.containsKey(townId)) {
                        for (TownAccessPoint t : townToAccessPoints.get(townId)) {
                            if (t.getPointId() == selectedAccessPointsForTown.get(townId)) {
                                selectedTownAccessPoint = t;
                                break;
                            }
                        }
                    }

                    // Every access point of the town gets the town's own distance from the trail,
                    // replacing the 0 set in getTownAccessPoints.
                    SortedSet<TownAccessPoint> townAccessPointSortedSet = townToAccessPoints.get(townId);
                    for (TownAccessPoint tap : townAccessPointSortedSet) {
                        tap.setTownDistanceFromTraile5(townMainMilesFromTraile5);
                    }

                    // This card has no main mileage of its own: hasMainMileage is false and
                    // mainmileagee5 stays 0, so its position comes from the selected access point.
                    // tsize is parsed from text, so a null or non-numeric value throws here.
                    TownDataHolder townDataHolder = new TownDataHolder(TreeCardTypeEnum.TOWNS, townId)
                            .setName(townCursor.getString(townCursor.getColumnIndexOrThrow("name")))
                            .setDescription(SpanStringConverter.stringToSpannedOrRtf(townCursor.getString(townCursor.getColumnIndexOrThrow("description"))))

                            .setPhotoId(townCursor.getInt(townCursor.getColumnIndexOrThrow("photo_id")))
                            .setPhotoDataVersion(townCursor.getInt(townCursor.getColumnIndexOrThrow("photo_data_version")))
                            .setLatE6(townCursor.getInt(townCursor.getColumnIndexOrThrow("late6")))
                            .setLonE6(townCursor.getInt(townCursor.getColumnIndexOrThrow("lone6")))
                            .setElemE2(townCursor.getInt(townCursor.getColumnIndexOrThrow("eleme2")))
                            .setHasMainMileage(false)
                            .setPhotoId(townCursor.getLong(townCursor.getColumnIndexOrThrow("photo_id")))
                            .setPhotoDataVersion(townCursor.getLong(townCursor.getColumnIndexOrThrow("photo_data_version")))
                            .setMainmilesfromtraile5(townCursor.getInt(townCursor.getColumnIndexOrThrow("mainmilesfromtraile5")))
                            .setMainbearingfromtraile6(townCursor.getInt(townCursor.getColumnIndexOrThrow("mainbearingfromtraile6")))
                            .setTsize(Float.parseFloat(townCursor.getString(townCursor.getColumnIndexOrThrow("tsize"))))

                            .setTownAccessPoints(townAccessPointSortedSet)
                            .setSelectedTownAccessPoint(selectedTownAccessPoint);
                    // With sTownDataHolderComparator, a card that compares equal to one already in
                    // the set leaves the set unchanged.
                    townDataHolderSortedSet.add(townDataHolder);

                    // Start and end town are the same: add a second card for this town whose
                    // mileages are counted back from the total walk length
                    if (townId == SP.getDef().getLong("SELECTED_START_TOWN_ID", Constants.DEFAULT_START_END_TOWN_ID)
                            && SP.getDef().getLong("SELECTED_START_TOWN_ID", Constants.DEFAULT_START_END_TOWN_ID) == SP.getDef().getLong("SELECTED_END_TOWN_ID", Constants.DEFAULT_START_END_TOWN_ID)) {
                        // Total walk length from SP, default 0. Each copy's mileage is the total
                        // minus the original; e.g. with a total of 1000000, an access point at
                        // 30000 becomes 970000, so the copy sorts near the end of the list while
                        // the original stays near the start.
                        int total_walk_miles_e5 = SP.getDef().getInt("MAINLINE_MILEAGE_MAX_E5", 0);

                        SortedSet<TownAccessPoint> walkTownAccessPointSortedSet = new TreeSet<>(sTownAccessPointComparator);
                        TownAccessPoint walkTap, walkSelectedTownAccessPoint = null;
                        for (TownAccessPoint tap : townAccessPointSortedSet) {
                            walkTap = new TownAccessPoint(tap.getTownId(), tap.getTownAccessDirections(),
                                    tap.getTownDistanceFromTraile5(), tap.getPointId(),
                                    total_walk_miles_e5 - tap.getPointMainmileagee5(), tap.getPointTitle(), tap.getSmallIconRes());
                            // Rebuilt from the same selected access point on every iteration, so
                            // its final value is the same whichever element comes last.
                            walkSelectedTownAccessPoint = new TownAccessPoint(selectedTownAccessPoint.getTownId(),
                                    selectedTownAccessPoint.getTownAccessDirections(), selectedTownAccessPoint.getTownDistanceFromTraile5(),
                                    selectedTownAccessPoint.getPointId(), total_walk_miles_e5 - selectedTownAccessPoint.getPointMainmileagee5(),
                                    selectedTownAccessPoint.getPointTitle(), selectedTownAccessPoint.getSmallIconRes());
                            walkTownAccessPointSortedSet.add(walkTap);
                        }

                        // This copy has the same town id as the first card, so findNodeWithId
                        // reaches the first one only. Points inside the town are
                        // added under both cards through townToNodes.
                        TownDataHolder walkTownDataHolder = new TownDataHolder(TreeCardTypeEnum.TOWNS, townId)
                                .setName(townCursor.getString(townCursor.getColumnIndexOrThrow("name")))
                                .setDescription(SpanStringConverter.stringToSpannedOrRtf(townCursor.getString(townCursor.getColumnIndexOrThrow("description"))))

                                .setLatE6(townCursor.getInt(townCursor.getColumnIndexOrThrow("late6")))
                                .setLonE6(townCursor.getInt(townCursor.getColumnIndexOrThrow("lone6")))
                                .setElemE2(townCursor.getInt(townCursor.getColumnIndexOrThrow("eleme2")))
                                .setHasMainMileage(!townCursor.isNull(townCursor.getColumnIndexOrThrow("mainmileagee5")))
                                .setMainmileagee5(townCursor.getInt(townCursor.getColumnIndexOrThrow("mainmileagee5")))
                                .setMainmilesfromtraile5(townCursor.getInt(townCursor.getColumnIndexOrThrow("mainmilesfromtraile5")))
                                .setMainbearingfromtraile6(townCursor.getInt(townCursor.getColumnIndexOrThrow("mainbearingfromtraile6")))
                                .setTsize(Float.parseFloat(townCursor.getString(townCursor.getColumnIndexOrThrow("tsize"))))

                                .setTownAccessPoints(walkTownAccessPointSortedSet)
                                .setSelectedTownAccessPoint(walkSelectedTownAccessPoint)
                                ;
                        townDataHolderSortedSet.add(walkTownDataHolder);
                    }
                } while (townCursor.moveToNext());
            }
        }

        Log.e("e", "Adding towns and segments");
        // Towns mapped to true are left out of the top level; their ids collect in
        // hiddenTownsForThisSegment until the next segment card is made.
        Map<Long, Boolean> hiddenTownsMap = SP.getDef().getLongBooleanMap("hiddenTowns");
        Map<Long, Set<TreeNode>> townToNodes = new HashMap<>();

        List<Long> hiddenTownsForThisSegment = new ArrayList<>();

        for (TownDataHolder townDataHolder : townDataHolderSortedSet) {
            if (hiddenTownsMap.containsKey(townDataHolder.getId()) && hiddenTownsMap.get(townDataHolder.getId())) {
                // Hidden towns are attached to the next segment
                hiddenTownsForThisSegment.add(townDataHolder.getId());
                continue; // Don't create an actual node for this hidden/skipped town
            }

            // The last child of the root is always a town card here, because each pass of this
            // loop that isn't skipped ends by adding one, and segments are only added just before
            // a town.
            if (mRoot.size() > 0) {
                TreeNode prevTown = mRoot.getChildAt(mRoot.size() - 1);

                TownAccessPoint prevTap = ((TownDataHolder) prevTown.getValue()).getSelectedTownAccessPoint();
                // No segment is made when both towns share the same selected access point; the two
                // town cards then sit side by side, and the hidden towns gathered so far carry
                // over to the next segment that is made.
                if (prevTap.getPointId() != townDataHolder.getSelectedTownAccessPoint().getPointId()) {
                    String prevTownTitle = ((TownDataHolder) prevTown.getValue()).getName();
                    long townIdStart = ((TownDataHolder) prevTown.getValue()).getId();
                    long townIdEnd = townDataHolder.getId();

                    // Add a segment card
                    SegmentDataHolder segmentDataHolder = new SegmentDataHolder(TreeCardTypeEnum.SEGMENTS, (townIdStart * 37) + townIdEnd)
                            .setTownIdStart(townIdStart)
                            .setTownIdEnd(townIdEnd)
                            .setMileageE5Start(prevTap.getPointMainmileagee5())
                            .setMileageE5End(townDataHolder.getSelectedTownAccessPoint().getPointMainmileagee5())
                            .setTitleTown1(prevTownTitle)
                            .setTitleTown2(townDataHolder.getName())
                            .setHiddenTowns(new ArrayList<Long>() {{
                                // A copy is needed because the shared list is cleared right after
                                // the segment is added.
                                addAll(hiddenTownsForThisSegment);
                            }}) // Pass a copy of the full list of hidden towns

                    ;
                    mRoot.addChild(new TreeNode(segmentDataHolder));
                    hiddenTownsForThisSegment.clear(); // Now that we've added a segment object, throw out the list of hidden towns
                                                       // as it's been attached to the segment object
                }
            }

            TreeNode townNode = new TreeNode(townDataHolder);
            mRoot.addChild(townNode);

            // A town id maps to a set because the start-equals-end case adds two cards with the
            // same id, and in-town points are added under each of them.
            if (townToNodes.get(townDataHolder.getId()) == null) {
                townToNodes.put(townDataHolder.getId(), new HashSet<TreeNode>());
            }
            townToNodes.get(townDataHolder.getId()).add(townNode);
        }

        // Move the town cursor past its last row
        if (townCursor != null && !townCursor.isClosed()) {
            while (townCursor.moveToNext()) {}
        }

        Log.e("e", "Adding points in towns");
        if (pointCursor != null && !pointCursor.isClosed()) {
            if (pointCursor.moveToFirst()) {
                // Fills town cards. Rows without a parent are skipped here, and so are rows
                // flagged by isTownDoNotShow, which the segment pass places instead. Each town
                // card for the parent gets its own point card object, and nodes of junction points
                // are recorded so extra trails can attach after them.
                do { // add all child nodes from the pt cursor
                    if (pointCursor.isNull(pointCursor.getColumnIndexOrThrow("parent_id"))) {
                        continue;
                    }

                    String ks = pointCursor.getString(pointCursor.getColumnIndexOrThrow("ks"));
                    String vs = pointCursor.getString(pointCursor.getColumnIndexOrThrow("vs"));
                    if (Attributes.getInstance().isTownDoNotShow(ks, vs)) {
                        continue;
                    }

                    long parentID = pointCursor.getLong(pointCursor.getColumnIndexOrThrow("parent_id"));
                    long pointID = pointCursor.getLong(pointCursor.getColumnIndexOrThrow("id"));
                    SortedSet<Pair<Attribute, Boolean>> attributeSet = Attributes.getInstance().getAttributeSet(ks, vs);
                    List<Long> junctionTrackIds = getJunctionTrackIds(pointCursor);
                    Set<TreeNode> townNodes = townToNodes.get(parentID);
                    if (townNodes != null) {
                        for (TreeNode townNode : townNodes) {
                            if (townNode != null) {
                                PointDataHolder pointDataHolder = new PointDataHolder(TreeCardTypeEnum.POINTS, pointID)
                                        .setName(pointCursor.getString(pointCursor.getColumnIndexOrThrow("name")))
                                        .setDescription(Strings.cleanUpHalfmileTitle(SpanStringConverter.stringToSpannedOrRtf(pointCursor.getString(pointCursor.getColumnIndexOrThrow("description")))))
                                        .setLatE6(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("late6")))
                                        .setLonE6(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("lone6")))
                                        .setElemE2(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("eleme2")))
                                        .setKs(ks)
                                        .setVs(vs)
                                        .setSingleAttributeForInTownSorting(Attributes.getInstance().getSingleIconAttribute(attributeSet, null))
                                        .setAttributeSet(attributeSet)
                                        .setHasMainMileage(!pointCursor.isNull(pointCursor.getColumnIndexOrThrow("mainmileagee5")))
                                        .setMainmileagee5(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("mainmileagee5")))
                                        .setMainmilesfromtraile5(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("mainmilesfromtraile5")))
                                        .setMainbearingfromtraile6(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("mainbearingfromtraile6")))
                                        .setJunctionTrailIDs(junctionTrackIds);

                                TownPointNode pointNode = new TownPointNode(pointDataHolder);
                                townNode.addChild(pointNode);
                                if (junctionPointToTreeNodes.containsKey(pointID)) {
                                    junctionPointToTreeNodes.get(pointID).add(pointNode);
                                }

                            }
                        }
                    }
                } while (pointCursor.moveToNext());
            }
        }

        // Sorts each town's children by the nodes' natural ordering; the raw List cast lets
        // Collections.sort accept the child list.
        for (Set<TreeNode> townNodes : townToNodes.values()) {
            for (TreeNode townNode : townNodes) {
                Collections.sort((List) townNode.getChildren());
            }
        }

        // Use the pointCursor and add in all "off-trail" points in the right segment, by comparing
        // each point's mainmileagee5 with the segment's mileage range
        Log.e("e", "Adding non-town points on segments");
        // Places points on segments. In-town points come here only when their town doesn't show
        // them, extra-track points far from the main trail are skipped, and so are points without
        // a walk mileage. A point joins every segment whose range holds it, start exclusive and
        // end inclusive: for a segment from 100000 to 250000, a point at 100000 belongs to the
        // segment before and one at 250000 to this one.
        if (pointCursor != null && !pointCursor.isClosed()) {
            if (pointCursor.moveToFirst()) {
                do { // add all child nodes from the pt cursor

                    // Points inside a town are only placed on segments when the town doesn't show them
                    if (!pointCursor.isNull(pointCursor.getColumnIndexOrThrow("parent_id"))) {
                        String ks = pointCursor.getString(pointCursor.getColumnIndexOrThrow("ks"));
                        String vs = pointCursor.getString(pointCursor.getColumnIndexOrThrow("vs"));
                        if (!Attributes.getInstance().isTownDoNotShow(ks, vs)) {
                            continue;
                        }
                    }

                    // Off-trail points at a distance of 4000 or less still pass here, so they can
                    // appear both on a segment and later under their extra track.
                    if (!pointCursor.isNull(pointCursor.getColumnIndexOrThrow("extratrackid")) &&
                            pointCursor.getInt(pointCursor.getColumnIndexOrThrow("mainmilesfromtraile5")) > 4000) {
                        // Skip alt-trail points lying more than 4000 (miles e5) from the main trail
                        continue;
                    }

                    int pointMainmileagee5 = pointCursor.getInt(pointCursor.getColumnIndexOrThrow("mainmileagee5"));
                    Optional<Integer> pointMainmileagee5_walk = ComputeWalkMileagesTask.convertMileageForWalk(pointMainmileagee5);
                    if (pointMainmileagee5_walk.isPresent()) {
                        pointMainmileagee5 = pointMainmileagee5_walk.get();
                    } else {
                        // outside the walk: on none of its segments
                        continue;
                    }

                    Iterator<TreeNode> topLevelNodeIterator = mRoot.getChildren().iterator();
                    while (topLevelNodeIterator.hasNext()) {
                        TreeNode topLevelNode = topLevelNodeIterator.next();
                        if (((DataHolder) topLevelNode.getValue()).getType() == TreeCardTypeEnum.SEGMENTS) {
                            SegmentDataHolder segmentDataHolder = (SegmentDataHolder)topLevelNode.getValue();
                            if ( pointMainmileagee5 <= segmentDataHolder.getMileageE5Start() ||
                                 pointMainmileagee5 > segmentDataHolder.getMileageE5End() ) {
                                continue;
                            } else {
                                long pointID = pointCursor.getLong(pointCursor.getColumnIndexOrThrow("id"));
                                List<Long> junctionTrackIds = getJunctionTrackIds(pointCursor);

                                // Build junction mapping on our way through
                                for (Long altTrackId : junctionTrackIds) {
                                    if (!altTrailToJunctionPoint.containsKey(altTrackId)) {
                                        altTrailToJunctionPoint.put(altTrackId, new HashSet<Long>());
                                    }
                                    altTrailToJunctionPoint.get(altTrackId).add(pointID);
                                }

                                String ks = pointCursor.getString(pointCursor.getColumnIndexOrThrow("ks"));
                                String vs = pointCursor.getString(pointCursor.getColumnIndexOrThrow("vs"));
                                PointDataHolder pointDataHolder = new PointDataHolder(TreeCardTypeEnum.POINTS, pointID)
                                        .setName(pointCursor.getString(pointCursor.getColumnIndexOrThrow("name")))
                                        .setDescription(Strings.cleanUpHalfmileTitle(SpanStringConverter.stringToSpannedOrRtf(pointCursor.getString(pointCursor.getColumnIndexOrThrow("description")))))
                                        .setLatE6(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("late6")))
                                        .setLonE6(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("lone6")))
                                        .setElemE2(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("eleme2")))
                                        .setKs(ks)
                                        .setVs(vs)
                                        .setAttributeSet(Attributes.getInstance().getAttributeSet(ks, vs))
                                        .setHasMainMileage(!pointCursor.isNull(pointCursor.getColumnIndexOrThrow("mainmileagee5")))
                                        .setMainmileagee5(pointMainmileagee5)
                                        .setMainmilesfromtraile5(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("mainmilesfromtraile5")))
                                        .setMainbearingfromtraile6(pointCursor.getInt(pointCursor.getColumnIndexOrThrow("mainbearingfromtraile6")))
                                        .setJunctionTrailIDs(junctionTrackIds);

                                SegmentPointNode pointNode = new SegmentPointNode(pointDataHolder);
                                topLevelNode.addChild(pointNode);
                                if (junctionPointToTreeNodes.containsKey(pointID)) {
                                    junctionPointToTreeNodes.get(pointID).add(pointNode);
                                }
                            }
                        }
                    }
                } while (pointCursor.moveToNext());
            }
        }

        Log.e("e", "Sorting off-town points within each segment");
        // Segment children are sorted once all points are in and before extra trails are inserted,
        // so each track keeps its place right after its junction.
        Iterator<TreeNode> topLevelNodeIterator = mRoot.getChildren().iterator();
        while (topLevelNodeIterator.hasNext()) {
            TreeNode topLevelNode = topLevelNodeIterator.next();
            if (((DataHolder) topLevelNode.getValue()).getType() == TreeCardTypeEnum.SEGMENTS) {
                Collections.sort((List) topLevelNode.getChildren());
            }
        }

        Log.e("e", "Adding extra trails and extra points");
        // Runs passes until every extra track is placed or a pass places none. Several passes can
        // be needed because a junction can lie on another extra track: if track A meets the main
        // trail at P and track B meets A at Q, B can attach after Q only once A and Q's node are
        // in the tree. Tracks never reached stay out of the tree.
        boolean trailsAddedLastLoop = true; // enter loop
        while (!extraTracksRemaining.isEmpty() && trailsAddedLastLoop) {

            trailsAddedLastLoop = false;
            Set<Long> toRemove = new HashSet<>();
            for (Pair<Long, Integer> extraTrackId : extraTracksRemaining) {

                if (altTrailToJunctionPoint.containsKey(extraTrackId.first)) {
                    for (Long junctionPointID : altTrailToJunctionPoint.get(extraTrackId.first)) {
                        // Only junction points that already have at least one node in the tree can
                        // anchor a track.
                        if (junctionPointToTreeNodes.get(junctionPointID) == null || junctionPointToTreeNodes.get(junctionPointID).isEmpty()) {
                            continue;
                        }

                        // Marked for removal once a junction point with tree nodes is found;
                        // removal waits until after the loop so extraTracksRemaining is not
                        // changed while it is being iterated.
                        toRemove.add(extraTrackId.first);

                        // Iterating a copy lets the body add new nodes to this very set, which
                        // happens when one of the track's own points is this junction point.
                        Set<TreeNode> junctionTreeNodes = new HashSet<>();
                        junctionTreeNodes.addAll(junctionPointToTreeNodes.get(junctionPointID));

                        // A junction point can have several nodes, e.g. one under each of two town
                        // cards for the same town, and the track is added after each; a track with
                        // several anchored junction points is added after every one. The point
                        // card objects from altTrailToPointList are shared by all these copies,
                        // each wrapped in its own TreeNode.
                        for (TreeNode junctionTreeNode : junctionTreeNodes) {
                            // We've found a corresponding junction point (although there could be
                            // more than one) for this altTrack. Add the altTrack to the tree.
                            trackCursor.moveToPosition(extraTrackId.second);
                            // The casts hold because only point nodes are recorded in
                            // junctionPointToTreeNodes. Mileage fields come from the junction
                            // point, the rest from the track row.
                            TrackDataHolder trackDataHolder = new TrackDataHolder(TreeCardTypeEnum.TRACKS, extraTrackId.first)
                                    .setName(trackCursor.getString(trackCursor.getColumnIndexOrThrow("name")))
                                    .setDescription(SpanStringConverter.stringToSpannedOrRtf(trackCursor.getString(trackCursor.getColumnIndexOrThrow("description"))))

                                    .setHasMainMileage(((PointDataHolder) junctionTreeNode.getValue()).getHasMainMileage())
                                    .setMainmileagee5(((PointDataHolder) junctionTreeNode.getValue()).getMainmileagee5())
                                    .setMainmilesfromtraile5(((PointDataHolder) junctionTreeNode.getValue()).getMainmilesfromtraile5())
                                    .setMainbearingfromtraile6(((PointDataHolder) junctionTreeNode.getValue()).getMainbearingfromtraile6())

                                    .setHasExtraMileage(((PointDataHolder) junctionTreeNode.getValue()).getHasExtraMileage())
                                    .setExtramileagee5(((PointDataHolder) junctionTreeNode.getValue()).getExtramileagee5())
                                    .setExtramilesfromtraile5(((PointDataHolder) junctionTreeNode.getValue()).getExtramilesfromtraile5())
                                    .setExtrabearingfromtraile6(((PointDataHolder) junctionTreeNode.getValue()).getExtrabearingfromtraile6())

                                    .setSwLatE6(trackCursor.getInt(trackCursor.getColumnIndexOrThrow("swlate6")))
                                    .setSwLonE6(trackCursor.getInt(trackCursor.getColumnIndexOrThrow("swlone6")))
                                    .setNeLatE6(trackCursor.getInt(trackCursor.getColumnIndexOrThrow("nelate6")))
                                    .setNeLonE6(trackCursor.getInt(trackCursor.getColumnIndexOrThrow("nelone6")));

                            TreeNode junctionTrack = new TreeNode(trackDataHolder);
                            // The track becomes the junction point's next sibling under the same
                            // parent, which can be a town, a segment or another track.
                            addSiblingAfter(junctionTreeNode, junctionTrack);

                            trailsAddedLastLoop = true;

                            if (altTrailToPointList.containsKey(extraTrackId.first)) {
                                for (PointDataHolder pointDataHolder : altTrailToPointList.get(extraTrackId.first)) {
                                    TreeNode pointNode = new TreeNode(pointDataHolder);
                                    if (junctionPointToTreeNodes.containsKey(pointDataHolder.getId())) {
                                        junctionPointToTreeNodes.get(pointDataHolder.getId()).add(pointNode);
                                    }
                                    junctionTrack.addChild(pointNode);
                                }
                            }

                        } // Iterating over TreeNodes containing points that match the junctionPointID
                    } // Iterating over junction points linked to the alternate trail ID
                } // Checking that there is a link with the alternate trail ID
            } // Iterating over extra tracks

            // Drop the tracks that were added in this pass
            Iterator<Pair<Long,Integer>> it = extraTracksRemaining.iterator();
            while (it.hasNext()) {
                Pair<Long,Integer> p = it.next();
                // toRemove holds ids, so a pair is dropped by its track id regardless of its saved
                // position.
                if (toRemove.contains(p.first)) {
                    it.remove();
                }
            }

        } // While loop over adding extra trails, exits when we can't find more junction points for
          // existing extra trails
    }


    /**
     * Finds addAfter among its siblings by identity and inserts newNode at the next index; e.g.
     * siblings [a, b, c] with addAfter b gives [a, b, newNode, c]. addAfter must have a parent.
     */
    private void addSiblingAfter(TreeNode addAfter, TreeNode newNode) {
        List<TreeNode> siblings = addAfter.getParent().getChildren();
        int i = 0;
        for (int nn = siblings.size(); i < nn; i++) {
            if (siblings.get(i) == addAfter) {
                break;
            }
        }
        addAfter.getParent().addChild(newNode, i + 1);
    }

    /**
     * Same search as addSiblingAfter but inserts at addBefore's own index, pushing it one place
     * later; e.g. [a, b, c] with addBefore b gives [a, newNode, b, c].
     */
    private void addSiblingBefore(TreeNode addBefore, TreeNode newNode) {
        List<TreeNode> siblings = addBefore.getParent().getChildren();
        int i = 0;
        for (int nn = siblings.size(); i < nn; i++) {
            if (siblings.get(i) == addBefore) {
                break;
            }
        }
        addBefore.getParent().addChild(newNode, i);
    }

    /**
     * Puts the user's own card into the current tree, replacing any earlier one. Nothing happens
     * until initial sync is complete. The location comes from the simulated keys while simulation
     * is switched on and from the last real fix otherwise. The card goes into a segment by main
     * mileage, or under an extra trail by extra mileage when an extra mileage system name is
     * stored.
     */
    public void addOrUpdateSelf() {
        InitialSyncState initialSyncState = InitialSyncState.findByValue(SP.getDef().getInt("INITIAL_SYNC_STATE", InitialSyncState.NOT_STARTED));
        if (initialSyncState == InitialSyncState.COMPLETE) {

            boolean locationExists;
            long me_id = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);

            long tm;
            int late6, lone6, eleme2;
            float accuracy;

            if (SP.getDef().getBoolean("SIMULATING_LOCATION_ONOFF", false)) {

                tm = SP.getDef().getLong("SIMULATED_LOCATION_TIME", 0);
                late6 = SP.getDef().getInt("SIMULATED_LOCATION_LATE6", 0);
                lone6 = SP.getDef().getInt("SIMULATED_LOCATION_LONE6", 0);
                eleme2 = SP.getDef().getInt("SIMULATED_LOCATION_ELEME2", 0);
                accuracy = SP.getDef().getFloat("SIMULATED_LOCATION_ACCURACY", 0);

                // When any of the five keys is missing the location counts as absent, nothing is
                // removed or added, and an existing user card stays in place.
                locationExists = SP.getDef().contains("SIMULATED_LOCATION_TIME")
                        && SP.getDef().contains("SIMULATED_LOCATION_LATE6")
                        && SP.getDef().contains("SIMULATED_LOCATION_LONE6")
                        && SP.getDef().contains("SIMULATED_LOCATION_ELEME2")
                        && SP.getDef().contains("SIMULATED_LOCATION_ACCURACY");

            } else {

                tm = SP.getDef().getLong("LAST_ME_LOCATION_TIME", 0);
                late6 = SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0);
                lone6 = SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0);
                eleme2 = SP.getDef().getInt("LAST_ME_LOCATION_ELEME2", 0);
                accuracy = SP.getDef().getFloat("LAST_ME_LOCATION_ACCURACY", 0);

                locationExists = SP.getDef().contains("LAST_ME_LOCATION_TIME")
                        && SP.getDef().contains("LAST_ME_LOCATION_LATE6")
                        && SP.getDef().contains("LAST_ME_LOCATION_LONE6")
                        && SP.getDef().contains("LAST_ME_LOCATION_ELEME2")
                        && SP.getDef().contains("LAST_ME_LOCATION_ACCURACY");

            }

            if (locationExists) {
                String displayname = SP.getDef().getString("displayname", Constants.DEFAULT_DISPLAY_NAME);

                int mainmileagee5 = SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_MAIN", 0);
                int mainmilesFromTraile5 = SP.getDef().getInt("LAST_ME_MILES_FROM_TRAILE5_MAIN", 0);
                int mainbearingFromTraile6 = SP.getDef().getInt("LAST_ME_BEARING_FROM_TRAILE6_MAIN", 0);
                SP.getDef().getString("LAST_ME_MILEAGESYSTEM_SHORTNAME_MAIN", "");

                int extramileagee5 = SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_EXTRA", 0);
                int extramilesFromTraile5 = SP.getDef().getInt("LAST_ME_MILES_FROM_TRAILE5_EXTRA", 0);
                int extrabearingFromTraile6 = SP.getDef().getInt("LAST_ME_BEARING_FROM_TRAILE6_EXTRA", 0);
                String extrashortname = SP.getDef().getString("LAST_ME_MILEAGESYSTEM_SHORTNAME_EXTRA", "");
                long extraTrackId = SP.getDef().getLong("LAST_ME_MILEAGE_TRACK_ID_EXTRA", 0);

                // deleteNodeWithId removes only USERS cards, so a town or point with the same id
                // stays.
                deleteNodeWithId(me_id);
                if (me_id != -1) {
                    deleteNodeWithId(-1); // in case used to be logged in or logged out
                }

                // The cast is needed because the setters inherited from PointDataHolder return
                // PointDataHolder, so the chain's result loses the subclass type even though the
                // object is a UserDataHolder.
                UserDataHolder userDataHolder = (UserDataHolder) new UserDataHolder(TreeCardTypeEnum.USERS, me_id)
                        .setTm(tm).setAccuracym(accuracy)
                        .setName(displayname)
                        .setLatE6(late6).setLonE6(lone6).setElemE2(eleme2)
                        .setHasMainMileage(true)
                        .setMainmileagee5(mainmileagee5)
                        .setMainmilesfromtraile5(mainmilesFromTraile5)
                        .setMainbearingfromtraile6(mainbearingFromTraile6)
                        ;

                // Extra mileage fields are filled only when a short name is stored, and the same
                // test chooses the insertion route below.
                if (!TextUtils.isEmpty(extrashortname)) {
                    userDataHolder.setHasExtraMileage(true)
                                  .setExtramileagee5(extramileagee5)
                                  .setExtramilesfromtraile5(extramilesFromTraile5)
                                  .setExtrabearingfromtraile6(extrabearingFromTraile6)
                    ;
                }

                TreeNode meUserNode = new TreeNode(userDataHolder);
                if (TextUtils.isEmpty(extrashortname)) {
                    Log.e("e", "Adding sibling after main mileage " + mainmileagee5);
                    // The boolean result is ignored: when the mileage is past every segment's end,
                    // the card is built but not placed anywhere.
                    addSiblingAfterMainMileage(meUserNode, mainmileagee5);
                } else {
                    // Passes the extra mileage and stored extra track id; the callee's parameter
                    // is named for main mileage but receives this extra value.
                    addSiblingAfterExtraMileage(meUserNode, extramileagee5, extraTrackId);
                }
            }
        }
    }

    private void deleteNodeWithId(long id) {
        if (mRoot == null) {
            return;
        }
        deleteNodeWithId(id, mRoot);
    }

    /**
     * Removes every USERS card with the id, not just the first. Children are walked over a copy so
     * a deletion doesn't disturb the list being iterated, and a deleted node's subtree is not
     * searched further.
     */
    private void deleteNodeWithId(long id, TreeNode node) {
        if (node != mRoot && ((DataHolder) node.getValue()).getId() == id
                && ((DataHolder) node.getValue()).getType() == TreeCardTypeEnum.USERS) {
            node.getParent().deleteChild(node);
        } else {
            for (TreeNode child : new ArrayList<>(node.getChildren())) {
                deleteNodeWithId(id, child);
            }
        }
    }

    /**
     * Picks the first segment, in top-level order, whose end is at least the given mileage; its
     * start is not checked, so a mileage below the first segment lands in it. Within that segment
     * the node goes before the first point with a higher mileage; e.g. a user at 120000 in a
     * segment from 100000 to 250000 with points at 110000 and 130000 goes before 130000. Returns
     * false with no tree or no such segment.
     */
    private boolean addSiblingAfterMainMileage(TreeNode newNode, int newNodeMainmileagee5) {
        if (mRoot == null) {
            return false;
        }

        for (TreeNode child : mRoot.getChildren()) {
            if (((DataHolder) child.getValue()).getType() == TreeCardTypeEnum.SEGMENTS) {
                int segmentStartMainMileageE5 = ((SegmentDataHolder) child.getValue()).getMileageE5Start();
                int segmentEndMainMileageE5   = ((SegmentDataHolder) child.getValue()).getMileageE5End();

                if (newNodeMainmileagee5 <= segmentEndMainMileageE5) {
                    Log.e("e", "AddSiblingAfterMainMileage segmentstart=" + segmentStartMainMileageE5 + " new=" + newNodeMainmileagee5);

                    // insert somewhere in here
                    for (TreeNode p : child.getChildren()) {
                        // Track cards inserted after junctions also sit among segment children and
                        // are passed over here; because the test is strict, a point at exactly the
                        // user's mileage stays ahead of the user.
                        if (((DataHolder) p.getValue()).getType() == TreeCardTypeEnum.POINTS) {
                            int pointMainMileageE5 = ((PointDataHolder) p.getValue()).getMainmileagee5();
                            if (newNodeMainmileagee5 < pointMainMileageE5) {
                                addSiblingBefore(p, newNode);
                                return true;
                            }
                        }
                    }

                    // A segment with no points, or with all points at lower mileage, receives the
                    // node after its last child, or as its only child.
                    if (child.getChildren().size() > 0) {
                        addSiblingAfter(child.getChildAt(child.getChildren().size() - 1), newNode);
                    } else {
                        child.addChild(newNode);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tries each top-level card in order and stops at the first successful insertion; with no
     * match the node is not added.
     */
    private void addSiblingAfterExtraMileage(TreeNode newNode, int newNodeMainmileagee5, long extraTrackId) {
        if (mRoot == null) {
            return;
        }

        for (TreeNode treeNode : mRoot.getChildren()) {
            if (addSiblingAfterExtraMileage(newNode, newNodeMainmileagee5, extraTrackId, treeNode)) {
                return;
            }
        }
    }

    /**
     * Depth-first search for the first point whose parent is the given track and whose extra
     * mileage is below newNodeMainmileagee5, which holds the user's extra mileage; the user card
     * goes just before that point. E.g. track points in child order with extra mileages 5000,
     * 3000, 1000 and a user at 4000: 5000 fails, 3000 passes, giving [5000, user, 3000, 1000].
     * Top-level cards fail the first test before their parent, the root, is inspected.
     */
    private boolean addSiblingAfterExtraMileage(TreeNode newNode, int newNodeMainmileagee5, long newNodeExtraTrackId, TreeNode treeNode) {
        if (((DataHolder) treeNode.getValue()).getType() == TreeCardTypeEnum.POINTS                          // looking for a point
            && ((DataHolder) treeNode.getParent().getValue()).getType() == TreeCardTypeEnum.TRACKS           // whose parent is a track
            && ((DataHolder) treeNode.getParent().getValue()).getId() == newNodeExtraTrackId                 // must be the right track
            && newNodeMainmileagee5 > ((PointDataHolder) treeNode.getValue()).getExtramileagee5() ) {        // newNode's mileage is past this point
            addSiblingBefore(treeNode, newNode);
            return true;

        } else {
            boolean found = false;
            for (TreeNode child : treeNode.getChildren()) {
                found = addSiblingAfterExtraMileage(newNode, newNodeMainmileagee5, newNodeExtraTrackId, child);
                if (found) {
                    return true;
                }
            }
        }

        // Not found
        return false;
    }

    /**
     * Compares by identity with the current root, so the root of an earlier load counts as not the
     * root.
     */
    public boolean isRoot(TreeNode treeNode) {
        if (treeNode == mRoot) {
            return true;
        }
        return false;
    }

    /**
     * Pre-order search returning the first card with the id in child order, of any type; null with
     * no tree or no match. With the two town cards made when start and end towns match, only the
     * first one found is returned.
     */
    public TreeNode findNodeWithId(long id) {
        if (mRoot == null) {
            return null;
        }

        return findNodeWithId(id, mRoot);
    }

    private TreeNode findNodeWithId(long id, TreeNode node) {
        if (node != mRoot && ((DataHolder) node.getValue()).getId() == id) {
            return node;
        } else {
            for (TreeNode child : node.getChildren()) {
                TreeNode ret = findNodeWithId(id, child);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

}
