/*
 * Works out the trail mileage of a geographic point, along with its distance from the trail, its
 * bearing from the trail and the trail elevation next to it. The public computeMileage overloads
 * turn their input into integer e6 coordinates and all feed one private routine. That routine
 * calls getClosestSegmentToTarget, which returns nothing and writes the best segment into the
 * shared scratch fields restgt, restgtll1 and restgtll2. The routine then reads those fields back
 * and either interpolates the stored mileage or sums the distance along the track with
 * milesAlongTrack. The segment search first runs a flat approximation in SQL through the content
 * provider, then falls back to a spherical scan in Java over zlfo passes 6, 12 and 18. Instances
 * are kept one per selector id, and every computeMileage overload is synchronized because they all
 * share the scratch fields.
 */
package com.taldatra.app.mileagecalc;

import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.TreeMultimap;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.loaders.AltitudeDiff;
import com.taldatra.app.mapping.lines.SegmentLatLng;
import com.taldatra.app.mapping.lines.TrackClickResponse;
import com.taldatra.app.mapping.markers.GoogleMapMarker;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;
import com.taldatra.hamp.type.Mileage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * There is one instance per selector id, built only through getInstance because the constructor is
 * private. Each instance owns mutable scratch arrays and segment holders that a single calculation
 * writes and then reads back, so calculations on one instance must not overlap. The synchronized
 * computeMileage methods enforce that on the instance lock.
 */
public class MileageCalculator implements MileageCalculatorIf {


    /**
     * The limit is checked twice. If the nearest track rectangle is closer than this, the SQL
     * coplanar search runs. Afterwards, if the best distance is still above it, the exact Java
     * search runs. Example: a rectangle 25 miles away skips the coplanar query, res[0] stays at
     * Double.MAX_VALUE, and the exact search takes over.
     */
    final private static double COPLANAR_LIMIT_MILES = 20;
    /**
     * These three constants drive the exact-search loop, which runs with zlfo equal to 6, 12 and
     * 18. Each pass reads only path points whose zlfo is at or below the current value, so later
     * passes see more points of the tracks that are still searched.
     */
    final private static int ZLFO_SEARCH_START = 6;
    final private static int ZLFO_SEARCH_STEP = 6;
    final private static int ZLFO_SEARCH_END = 18;

    // a static map, always use the getInstance() method to get a
    // "singleton" of this class per selector_id
    private static Map<Long, MileageCalculator> mCalcs = new HashMap<Long, MileageCalculator>();

    // member variables
    private final long mSelectorId;
    private long mLastFullCalcTime = 0L;
    private int mLastFullCalcLate6  = 0;
    private int mLastFullCalcLone6 = 0;

    // distance result arrays (pre-initialized and reused between calculations)
    double [] tmp = new double[3];
    /**
     * The exact scan writes each candidate from distancePoint2SegmentMilesSpherical into tmp and
     * copies it into restgt only when its first entry is smaller. Index 0 is miles off the trail,
     * and indexes 1 and 2 are the miles along the segment to its first and second point. Every
     * calculation overwrites both arrays.
     */
    double [] restgt = new double[3];

    // closest segment end points, prefilled and reused between calculations
    SegmentLatLng restgtll1 = new SegmentLatLng();
    /**
     * These receive the first and second end point of the best segment: lat/lng in degrees,
     * eleme2, sequence id, track id and version, and stored mainline mileage. computeMileage reads
     * restgtll1.track_id to decide main trail or not and to name the result, so both must be
     * filled before they are read.
     */
    SegmentLatLng restgtll2 = new SegmentLatLng();


    /**
     * Get the instance of the class for the given selector_id, creating it if needed.
     *
     * @param selector_id
     */
    public static synchronized Optional<MileageCalculator> getInstance(long selector_id) {
        // returns one instance for each given selector_id

        final Optional<MileageCalculator> ret;
        // Looks up the map and creates the instance on first use. The method is static
        // synchronized, so concurrent callers asking for the same selector id get the same
        // instance. The Optional it returns is always present.
        if (mCalcs.containsKey(selector_id)) {
            ret = Optional.of(mCalcs.get(selector_id));
        } else {
            mCalcs.put(selector_id, new MileageCalculator(selector_id));
            ret = Optional.of(mCalcs.get(selector_id));
        }

        return ret;
    }


    /**
     * private constructor, use getInstance
     * @param selector_id
     */
    private MileageCalculator(long selector_id) {
        mSelectorId = selector_id;
    }




    /**
     * This is an inner, non-static class, so creating one needs a MileageCalculator instance.
     * Within the segment search, its track id list only counts when no explicit track id is given.
     * The list is then joined into a quoted IN list for the coplanar SQL, and its ids are added to
     * the exact-search list.
     */
    public class MileageCalculatorInputWalk {
        private final double mOffTrailCutoffMiles = 4; // hard-coded max distance to be "off trail"
        private final long mStartObjectId;
        private final FilterableOfferTypeEnum mStartObjectType;
        private final long mEndObjectId;
        private final FilterableOfferTypeEnum mEndObjectType;
        private final Optional<Boolean> mClockwiseDirection;
        private final List<Long> mTrackIdList;

        /**
         * The list reference is stored as given. Changes the caller makes to that list later show
         * up in any search that reads it.
         */
        public MileageCalculatorInputWalk(long startObjectId, FilterableOfferTypeEnum startObjectType, long endObjectId, FilterableOfferTypeEnum endObjectType, Optional<Boolean> clockwiseDirection, List<Long> trackIdList) {
            this.mStartObjectId = startObjectId;
            this.mStartObjectType = startObjectType;
            this.mEndObjectId = endObjectId;
            this.mEndObjectType = endObjectType;
            this.mClockwiseDirection = clockwiseDirection;
            this.mTrackIdList = trackIdList;
        }

        public long getStartObjectId() {
            return mStartObjectId;
        }

        public FilterableOfferTypeEnum getStartObjectType() {
            return mStartObjectType;
        }

        public long getEndObjectId() {
            return mEndObjectId;
        }

        public FilterableOfferTypeEnum getEndObjectType() {
            return mEndObjectType;
        }

         public Optional<Boolean> getClockwiseDirection() {
            return mClockwiseDirection;
        }

        public List<Long> getTrackIdList() { return mTrackIdList; }
    }



    /**
     * Container class to hold the results from the mileage calulation routine
     */
    public class MileageCalculatorResult {

        /**
         * The mileage record holds all the computed numbers. shortName is filled with the same
         * track name stored in that record, or "UNK" when the name lookup fails or finds no row.
         */
        private final Mileage mileage;
        private final String shortName;

        MileageCalculatorResult(Mileage mileage, String shortName) {
            this.mileage = mileage;
            this.shortName = shortName;
        }

        public Mileage getMileage() {
            return mileage;
        }

        public String getShortName() {
            return shortName;
        }

        /**
         * Returns false for null and otherwise compares the mileage and the short name with their
         * own equals. It takes a MileageCalculatorResult parameter, so it is chosen only where the
         * argument's static type is this class; calls through Object use Object's equals.
         */
        public boolean equals(MileageCalculatorResult that) {

            if (that == null) { return false; }

            if (this.mileage.equals(that.getMileage()) && this.shortName.equals(that.getShortName())) { return true; }

            return false;
        }
    }

    public enum SnapToTrail {
        NO,
        YES;
    }

    /**
     * Chooses which tracks the closest-segment search may consider and how many results come back.
     * MAIN_TRACK_ONLY keeps tracks whose tag keys match mt, main_trail or has_mileage_markers.
     * WITH_EXTRA_TRACKS_INCLUDE_MAIN searches all selected tracks and adds a second, main-only
     * result when an extra track wins. WITH_EXTRA_NO_MAIN returns only the unrestricted result.
     */
    public enum IncludeTracks {
        MAIN_TRACK_ONLY,
        WITH_EXTRA_TRACKS_INCLUDE_MAIN,
        WITH_EXTRA_NO_MAIN;
    }

    @Override
    @NonNull
    public synchronized List<MileageCalculatorResult> computeMileage(@NonNull Location tgt, IncludeTracks calculationType) throws ClassNotFoundException, SQLException {
        // The int cast truncates toward zero, so latitude 42.1234567 becomes 42123456. Degrees up
        // to ±180 times 1e6 fit easily in an int.
        LatLngE6 lle6 = new LatLngE6((int)(tgt.getLatitude()*1e6), (int)(tgt.getLongitude()*1e6));
        return computeMileage(lle6, calculationType);
    }


    @Override
    @NonNull
    public synchronized List<MileageCalculatorResult> computeMileage(@NonNull LatLng ll, IncludeTracks calculationType) throws ClassNotFoundException, SQLException {
        LatLngE6 lle6 = new LatLngE6((int)(ll.latitude*1e6), (int)(ll.longitude*1e6));
        return computeMileage(lle6, calculationType);
    }

    /**
     * The returned list can contain null entries: the private routine returns null before the
     * initial sync completes, and the result is added without a check. A null calculationType
     * matches no branch and gives an empty list.
     */
    @Override
    @NonNull
    public synchronized List<MileageCalculatorResult> computeMileage(@NonNull LatLngE6 lle6, IncludeTracks calculationType) throws ClassNotFoundException, SQLException {
        // lle6 is the e6 version of the lat/lon, so 42000000 = 42 degrees

        List<MileageCalculatorResult> ret = new ArrayList<>();

        if (calculationType == IncludeTracks.MAIN_TRACK_ONLY) {
            MileageCalculatorResult res = computeMileage(lle6, Optional.<Long>absent(), false);
            ret.add(res);
        } else if (calculationType == IncludeTracks.WITH_EXTRA_TRACKS_INCLUDE_MAIN) {
            // A search with extras first; the closest track may turn out to be an extra track.
            MileageCalculatorResult res = computeMileage(lle6, Optional.<Long>absent(), true);
            ret.add(res);

            // if the closest track is an extra track, then also add the result computed against the main track only
            if (res != null && res.getMileage().isIsextratrack()) {
                // This reruns the search limited to main-trail tracks. The shared scratch fields
                // are overwritten, which is harmless because the first result has already been
                // built into res.
                MileageCalculatorResult res_main = computeMileage(lle6, Optional.<Long>absent(), false);
                ret.add(res_main);
            }
        } else if (calculationType == IncludeTracks.WITH_EXTRA_NO_MAIN) {
            MileageCalculatorResult res = computeMileage(lle6, Optional.<Long>absent(), true);
            ret.add(res);
        }

        return ret;
    }

    @Override
    @NonNull
    public synchronized List<MileageCalculatorResult> computeMileage(@NonNull LatLng ll, long track_id) throws ClassNotFoundException, SQLException {
        // lle6 is the e6 version of the lat/lon, so 42000000 = 42 degrees

        LatLngE6 lle6 = new LatLngE6((int)(ll.latitude*1e6), (int)(ll.longitude*1e6));

        List<MileageCalculatorResult> ret = new ArrayList<>();

        // An explicit track id makes it the only search target, so the extras tag filter never
        // applies even though includeExtras is true.
        MileageCalculatorResult res = computeMileage(lle6, Optional.of(track_id), true);
        ret.add(res);

        return ret;

    }

    /**
     * Calculate the mileage from the MainTrail to this location
     * 1) look up most recent track.version for trail_id
     * 2) find all path_ids that match this track, find path_points_map and path_points close to this location
     * 3) interpolate mileage along that line to find our mileage
     *
     * @param tgt
     */
    @Nullable
    private synchronized MileageCalculatorResult computeMileage(LatLngE6 tgt, Optional<Long> track_id, boolean includeExtras) throws ClassNotFoundException, SQLException {
        // No click response and no input walk, so the search uses either the given track id or,
        // when absent, every track of the selected trail.
        return computeMileage(tgt, track_id, Optional.<TrackClickResponse>absent(), includeExtras, null);
    }

    /**
     * Calculate the mileage for a click on a track, restricted to the clicked track
     *
     * @param trackClickResponse
     */
    @Override
    @NonNull
    public synchronized List<MileageCalculatorResult> computeMileage(
            @NonNull TrackClickResponse trackClickResponse) throws ClassNotFoundException, SQLException {
        // lle6 is the e6 version of the lat/lon, so 42000000 = 42 degrees

        LatLngE6 lle6 = new LatLngE6((int)(trackClickResponse.getSnappedClickLL().latitude*1e6), (int)(trackClickResponse.getSnappedClickLL().longitude*1e6));

        List<MileageCalculatorResult> ret = new ArrayList<>();

        // Passing the click response makes the coplanar query look only at path points whose ids
        // lie between the two path point ids of the clicked segment, on the clicked track id and
        // version.
        MileageCalculatorResult res = computeMileage(lle6, Optional.of(trackClickResponse.getTrackExtended().getId()), Optional.of(trackClickResponse), true, null);
        ret.add(res);

        return ret;

    }


    /**
     * Calculate the mileage from the MainTrail to this location
     * 1) look up most recent track.version for trail_id
     * 2) find all path_ids that match this track, find path_points_map and path_points close to this location
     * 3) interpolate mileage along that line to find our mileage
     *
     * @param tgt
     */
    @Nullable
    private synchronized MileageCalculatorResult computeMileage(LatLngE6 tgt, Optional<Long> track_id, Optional<TrackClickResponse> trackClickResponse, boolean includeExtras, MileageCalculatorInputWalk inputWalk) throws ClassNotFoundException, SQLException {

        // Logs the start of a calculation on the error stream with tag "e"; it is paired with the
        // haveClosest log below.
        Log.e("e", "computeMileageStart");


        //
        // Check to make sure we are not fetching data before the initial sync is complete
        //
        if (InitialSyncState.findByValue(SP.getDef().getInt("INITIAL_SYNC_STATE", InitialSyncState.NOT_STARTED)) != InitialSyncState.COMPLETE) {
            // if the initial sync is not complete for this install, then return nothing so the page does not die
            return null;
        }

        // This stays null except when a non-main track lacks stored mileage at the segment.
        // Whenever it is null, the record stores 0 for elevation gain and loss.
        AltitudeDiff altitudeDiff = null;

        // Returns nothing. It resets and fills restgt, restgtll1 and restgtll2, which the
        // following lines read, so no other calculation may run on this instance in between.
        getClosestSegmentToTarget(tgt, track_id,trackClickResponse, restgt, restgtll1, restgtll2, includeExtras, inputWalk);

        Log.e("e", "haveClosest");

        // restgt[0] is the miles from the trail,
        // restgt[1] and restgt[2] are the miles along the segment to its first and second point

        // bearing from the closest point on the trail to the target
        LatLngE6 nearestOnTrail = projectCoplanar(restgtll1, restgtll2, tgt.getLatE6(), tgt.getLonE6());
        // The bearing goes from the projected trail point to the target, in degrees from -180 to
        // 180, with 0 north and 90 east. If the target is exactly a segment end point,
        // projectCoplanar returns the target itself, and the bearing of a zero offset comes out as
        // 0.
        double bearing = bearingDegrees(nearestOnTrail.getLatE6(), nearestOnTrail.getLonE6(), tgt.getLatE6(), tgt.getLonE6());

        double mileage;
        // This is computed from the same along-segment split used for the mileage, so elevation
        // and mileage describe the same point on the trail.
        int elevme2attrail = interpolateElevation(restgtll1, restgtll2, restgt);
        // we have the bounding segment, find the mileage between the two points:
        // interpolate the stored mainline mileage if there is one, otherwise walk along the trail
        if (isMainTrail(restgtll1.track_id, restgtll1.track_version)) {
            // typical, we are interpolating between ranges
            if (restgtll1.mainlinemileagee5 != 0 && restgtll2.mainlinemileagee5 != 0) {
                // interpolate between the two distances
                final double r = (restgt[1]) / (restgt[1] + restgt[2]);
                // A stored value of exactly 0 at either end counts as missing and sends the flow
                // to the walk branch. Example: stored 1000000 and 1050000 with restgt[1]=0.1 and
                // restgt[2]=0.3 give r=0.25, so mileage = 1e-5*(1000000+50000*0.25) = 10.125.
                mileage = 1e-5 * (restgtll1.mainlinemileagee5 + ((double) restgtll2.mainlinemileagee5 - restgtll1.mainlinemileagee5) * r);
            } else {
                // no stored mileage here: walk along the main trail from the beginning
                // and add the distance between seg1 and us; milesAlongTrack stops at the point
                // before the sequence id it is given, so it gets seg2's to reach seg1
                mileage = milesAlongTrack(0, 0, restgtll1.track_id, restgtll2.seq_id, inputWalk);
                mileage += restgt[1];
            }
        } else {

            if (restgtll1.mainlinemileagee5 != 0 && restgtll2.mainlinemileagee5 != 0) {
                // interpolate between the two distances
                final double r = (restgt[1]) / (restgt[1] + restgt[2]);
                // Same interpolation as the main-trail case, applied to the stored mainline
                // mileage of a non-main track.
                mileage = 1e-5 * (restgtll1.mainlinemileagee5 + ((double) restgtll2.mainlinemileagee5 - restgtll1.mainlinemileagee5) * r);
            } else {
                // no stored mileage here: walk along this track from its beginning
                // and add the distance between seg1 and us
                mileage = milesAlongTrack(restgtll1.track_id, 0, restgtll1.track_id, restgtll2.seq_id, inputWalk);
                mileage += restgt[1];
                altitudeDiff = elevationAlongTrack(new SegmentLatLng().copy(restgtll1).setSeq_id(0L), restgtll1);
            }
        }


        // These defaults survive when the lookup throws or finds no row, so an unknown track is
        // reported as an extra track named "UNK".
        String track_name = "UNK";
        boolean isExtraTrack = true;

        // MAX(version) with GROUP BY makes SQLite take the name from the latest version's row.
        // group_concat joins that track's tag keys with commas. The contains checks below are
        // substring tests, so any key containing "mt" also marks the track as not extra.
        String sql = "SELECT name, group_concat(tags.k) ks, MAX(version) FROM tracks LEFT JOIN tags ON (tags.target_id=tracks.id AND tags.target_version=tracks.version) WHERE tracks.id=" + restgtll1.track_id + " GROUP BY tracks.id";
        Uri uri =  MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawstatementsql", sql).appendQueryParameter("rawstatementreturncursor", "true").build();
        // try-with-resources closes the cursor. A null cursor leaves the defaults, and any
        // exception from the query is swallowed.
        try (final Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor!=null) {
                if (cursor.moveToNext()) {
                    track_name = cursor.getString(0);
                    String ks = cursor.getString(1);
                    if (! TextUtils.isEmpty(ks) && (ks.contains("mt") || ks.contains("main_trail") || ks.contains("has_mileage_markers"))) {
                        isExtraTrack = false;
                    }
                }
            }
        }
        catch (Exception e) {
            // if an Exception is thrown track_name defaults to "UNK"
        }


        // Each e5 or e6 field is the value times 1e5 or 1e6, truncated by the int cast. Example:
        // mileage 10.125 gives 1012500, and bearing 45.5 gives 45500000. Java casts NaN to 0 and
        // clamps values beyond the int range to Integer.MAX_VALUE, such as a miles-from-trail
        // value of 9e99.
        Mileage mileage_record = new Mileage()
                .setTrack_id(restgtll1.track_id)
                .setTrack_name(track_name)
                .setIsextratrack(isExtraTrack)
                .setSelector_id(mSelectorId)
                .setMileagee5((int)(1e5*mileage))
                .setMilesfromtraile5((int)(1e5*restgt[0]))
                .setBearingfromtraile6((int)(1e6*bearing))
                .setElevme2attrail(elevme2attrail)
                .setElevgainme2attrail(altitudeDiff != null ? altitudeDiff.getGainMe2() : 0)
                .setElevlossme2attrail(altitudeDiff != null ? altitudeDiff.getLossMe2() : 0);

        return new MileageCalculatorResult(mileage_record, track_name);
    }


    /**
     * Retrieve the current location and elevations from sharedPrefs
     *
     * @return LatLngE6Elev
     */
    private LatLngE6Elev getCurrentLocation() {
        // Absent preference keys read as 0. The position keys switch to the simulated ones when
        // SIMULATING_LOCATION_ONOFF is set, but the three trail values always come from the
        // LAST_ME_* keys.
        int late6, lone6, eleme2;
        final boolean simulatingLocation = SP.getDef().getBoolean("SIMULATING_LOCATION_ONOFF", false);
        if (simulatingLocation) {
            late6 = SP.getDef().getInt("SIMULATED_LOCATION_LATE6", 0);
            lone6 = SP.getDef().getInt("SIMULATED_LOCATION_LONE6", 0);
            eleme2 = SP.getDef().getInt("SIMULATED_LOCATION_ELEME2", 0);
        } else {
            late6 = SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0);
            lone6 = SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0);
            eleme2 = SP.getDef().getInt("LAST_ME_LOCATION_ELEME2", 0);
        }
        final int elevme2AtTrail = SP.getDef().getInt("LAST_ME_ELEVME2_AT_TRAIL_MAIN", 0);
        final int elevgainme2AtTrail = SP.getDef().getInt("LAST_ME_ELEVGAINME2_AT_TRAIL_MAIN", 0);
        final int elevlossme2AtTrail = SP.getDef().getInt("LAST_ME_ELEVLOSSME2_AT_TRAIL_MAIN", 0);

        return new LatLngE6Elev(late6, lone6, eleme2, elevme2AtTrail, elevgainme2AtTrail, elevlossme2AtTrail);
    }


    /**
     * Returns the interpolated elevation between the start and end points of the segment
     *
     * @param start     The first point of the closest segment
     * @param end       The second point of the closest segment
     * @param res       res[1] and res[2] are the distances along the segment to start and to end
     */
    private int interpolateElevation(SegmentLatLng start, SegmentLatLng end, double[] res) {
        double r;
        double interpolatedElevation;

        final int startElev = start.eleme2;
        final int endElev = end.eleme2;
        final int deltaElev = endElev - startElev;
        // r is the fraction of the segment from start to the projection. Example: start 10000, end
        // 12000, res[1]=1 and res[2]=3 give r=0.25 and 10000+2000*0.25 = 10500. A zero-length
        // split makes r NaN (0/0), and the int cast turns NaN into 0.
        r = (res[1]) / (res[1] + res[2]);

        interpolatedElevation = deltaElev * r  + start.eleme2;
        return (int)interpolatedElevation;
    }

    @Override
    @Nullable
    public AltitudeDiff computeAltitudeDiff(@NonNull Mileage target, int target_eleme2) throws ClassNotFoundException {

        //
        // Check to make sure we are not fetching data before the initial sync is complete
        //
        if (InitialSyncState.findByValue(SP.getDef().getInt("INITIAL_SYNC_STATE", InitialSyncState.NOT_STARTED)) != InitialSyncState.COMPLETE) {
            // if the initial sync is not complete for this install, then return nothing so the page does not die
            return null;
        }

        AltitudeDiff altitudeDiff;

        LatLngE6Elev me = getCurrentLocation();

        altitudeDiff = new AltitudeDiff(me.getEleme2());

        // Add our eleme2 at the trail
        altitudeDiff.addElevation(me.getElevme2AtTrail());
        // Add the cumulative gain and loss along the trail between us and the target
        altitudeDiff.addCumulativeGainLoss(target.getElevgainme2attrail() - me.getElevgainme2AtTrail(), target.getElevlossme2attrail() - me.getElevlossme2AtTrail(), target.getElevme2attrail());
        // Add the target itself
        altitudeDiff.addElevation(target_eleme2);
        return altitudeDiff;
    }


    /**
     * Builds the same raw-SQL content URI as the other queries. The returned cursor may be null,
     * and the caller must close it.
     */
    private static Cursor loadCursor(String query) {
        Uri uri =  MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawstatementsql", query).appendQueryParameter("rawstatementreturncursor", "true").build();
        return MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null);
    }

    private AltitudeDiff elevationAlongTrack(SegmentLatLng start, SegmentLatLng end) throws ClassNotFoundException, SQLException  {
        int eleme2min = 0;
        int eleme2max = 0;

        return new AltitudeDiff(eleme2min+eleme2max/2);
    }


    /**
     * A track counts as main trail when its tag rows for that exact id and version include key mt,
     * main_trail or has_mileage_markers with the value "1". The method returns true on the first
     * such row. A null cursor or no matching row gives false.
     */
    private boolean isMainTrail(long track_id, long track_version) {
        boolean retVal = false;
        String sql = "SELECT k, v FROM tags WHERE tags.target_id="+track_id+" AND tags.target_version="+track_version;
        Uri uri =  MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawstatementsql", sql).appendQueryParameter("rawstatementreturncursor", "true").build();
        try (final Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
        while(cursor != null && cursor.moveToNext()) {
            String key = cursor.getString(0);
            String value = cursor.getString(1);
            if ((key.equals("mt") && value.equals("1")) || (key.equals("main_trail") && value.equals("1"))) {
                return true;
            } else if (key.equals("has_mileage_markers") && value.equals("1")) {
                return true;
            }
        }
        }
        return retVal;
    }

    /**
     * Runs in two stages. First it measures the distance to the nearest track bounding rectangle.
     * If that is under COPLANAR_LIMIT_MILES, one SQL query finds the segment with the smallest
     * flat-model distance. If the distance in res[0] is still over the limit after that, it picks
     * candidate tracks and scans their points in Java with spherical geometry. Results go only
     * into res, resll1 and resll2.
     */
    private void getClosestSegmentToTarget(LatLngE6 tgt, Optional<Long> track_id, Optional<TrackClickResponse> trackClickResponse, double[] res, SegmentLatLng resll1, SegmentLatLng resll2, boolean includeExtras, MileageCalculatorInputWalk inputWalk)
            throws ClassNotFoundException, SQLException {

        // reset the results (res should be 3 long)
        res[0] = Double.MAX_VALUE;
        // NaN along-segment values mark that no segment has been chosen yet. They stay NaN if
        // neither stage finds a segment.
        res[1] = Double.NaN;
        res[2] = Double.NaN;

        // Longitude differences are multiplied by the cosine of the target latitude so that they
        // count like latitude differences. Example: at 45 degrees, cosLat0 is about 0.7071, so
        // 1000000 e6 of longitude weighs about 707107. The rectangle queries use its square
        // because dx is squared.
        double cosLat0 = Math.cos(toRadians(tgt.getLatE6()));

        // ids are joined into a quoted list for "IN ('a','b')"
        Joiner joiner = Joiner.on("','");
        // An explicit track id takes priority over the input walk's list. Null means no
        // restriction: the SQL then searches every non-deleted track of the SELECTED_TRAIL
        // selector, optionally only main-trail tracks.
        String trackIdListToSearch = null;
        if (track_id.isPresent()) {
            trackIdListToSearch = String.valueOf(track_id.get());
        } else if (inputWalk != null && inputWalk.getTrackIdList() != null) {
            trackIdListToSearch = joiner.join(inputWalk.getTrackIdList());
        }

        String sql;
        // squared (e6 degree) distance from the target to the nearest bounding rectangle of the tracks to search
        String sql_top_rects_to_search;
        if (trackIdListToSearch != null) {
            // For each track, SQLite's multi-argument MAX gives the gap between the target and the
            // rectangle on each axis, or 0 when the target lies inside that axis range. Example: a
            // west edge of 100, an east edge of 200 and a target longitude of 250 give MAX(-150,
            // 0, 50) = 50. The outer MIN keeps the nearest rectangle's squared distance.
            sql_top_rects_to_search = "SELECT"
                    +" MIN(t.dx*t.dx*" + cosLat0*cosLat0  + "+t.dy*t.dy) disttonearestrect"
                    +" FROM"
                    +"     (SELECT id, MAX(version), MAX(swlone6 - " + tgt.getLonE6() +", 0, " + tgt.getLonE6() + " - nelone6) dx, MAX(swlate6 - " + tgt.getLatE6() + ", 0, " + tgt.getLatE6() + " - nelate6) dy"
                    +" FROM tracks"
                    +" WHERE id IN ('"+trackIdListToSearch+"')"
                    +" GROUP BY id ) t";
        } else {
            // The latest version of each track is kept only if it is not deleted and is mapped to
            // the selector stored in the SELECTED_TRAIL preference. That is not necessarily
            // mSelectorId, which only goes into the result record. Unless includeExtras is set,
            // its tag keys must also match the main-trail patterns.
            sql_top_rects_to_search = "SELECT "
                    + "MIN(t.dx*t.dx*" + cosLat0*cosLat0  + "+t.dy*t.dy) disttonearestrect"
                    + " FROM"
                    + "  (SELECT MAX(swlone6 - " + tgt.getLonE6() +", 0, " + tgt.getLonE6() + " - nelone6) dx, MAX(swlate6 - " + tgt.getLatE6() + ", 0, " + tgt.getLatE6() + " - nelate6) dy"
                    + " FROM    (SELECT tmax.id id, tmax.version version FROM"
                    + " (SELECT id, MAX(version) version FROM tracks GROUP BY id HAVING deleted=0) tmax"
                    + "     LEFT JOIN selector_map ON (selector_map.target_id=tmax.id AND selector_map.target_version=tmax.version AND selector_map.selector_id="+SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID)+")"
                    + "     LEFT JOIN tags ON (tags.target_id=tmax.id AND tags.target_version=tmax.version) "
                    + "    GROUP BY tmax.id "
                    + "    HAVING selector_map.selector_id IS NOT NULL "+(includeExtras ? "" :  " AND (group_concat(tags.k) LIKE '%mt%' OR group_concat(tags.k) LIKE '%main_trail%' OR group_concat(tags.k) LIKE '%has_mileage_markers%') ")
                    + "    ) tmaxclean LEFT JOIN tracks ON (tracks.id=tmaxclean.id AND tracks.version=tmaxclean.version) ) t";
        }

        Uri uri2 =  MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawstatementsql", sql_top_rects_to_search).appendQueryParameter("rawstatementreturncursor", "true").build();
        double disttonearestrect = Double.MAX_VALUE;

        try (final Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri2, null, null, null, null)) {
            if (cursor!=null) {
                if (cursor.moveToNext()) {
                    // The square root gives e6 degrees. Dividing by 1e6 gives degrees, and the
                    // /360*2π factor turns that into radians; multiplying by EARTH_RADIUS_MILES
                    // then gives miles. A failed or empty read leaves Double.MAX_VALUE, which
                    // skips the coplanar stage.
                    disttonearestrect = Math.sqrt(cursor.getDouble(0))/1e6/360*2*Math.PI*DistanceUtils.EARTH_RADIUS_MILES;
                }
            }
        }
        catch (Exception e) {
            // if an Exception is thrown disttonearestrect stays at MAX_VALUE
        }

        // if the nearest track rectangle is close enough, use the fast coplanar approximation in the db
        if (disttonearestrect < COPLANAR_LIMIT_MILES) {

            Stopwatch stopwatch = Stopwatch.createStarted();

            if (trackIdListToSearch != null) {
                // All three query variants share one pipeline. Subquery c pairs each point A with
                // the point B at the next sequence id on the same path. Subquery z computes u, the
                // projection fraction clipped to [0,1]. Subquery d computes the scaled squared
                // distance from the target to the projected point and the scaled squared segment
                // length, in the column named something. The outer e keeps the pair with
                // MIN(coplanarDist).
                if (trackClickResponse.isPresent()) {
                    // only search the points between the two path points of the clicked segment
                    sql = "SELECT e.asequence_id, e.bsequence_id, e.track_id, e.track_version, e.alate6, e.alone6, e.aeleme2, e.amainlinemileagee5, e.blate6, e.blone6, e.beleme2, e.bmainlinemileagee5, MIN(e.coplanarDist) coplanarDist, e.u, e.something " +
                            "FROM  (SELECT d.asequence_id, d.bsequence_id, d.track_id, d.track_version, d.alate6, d.alone6, d.aeleme2, d.amainlinemileagee5, d.blate6, d.blone6, d.beleme2, d.bmainlinemileagee5, 3958.76*3958.76*(2*3.1415926535/360/1e6)*(2*3.1415926535/360/1e6)*((-d.x3x1+d.u*d.px)*(-d.x3x1+d.u*d.px) + (-d.y3y1+d.u*d.py)*(-d.y3y1+d.u*d.py)) as coplanarDist, d.u, 3958.76*3958.76*(2*3.1415926535/360/1e6)*(2*3.1415926535/360/1e6)*(d.px*d.px + d.py*d.py) something " +
                            "FROM  (SELECT z.asequence_id, z.bsequence_id, z.track_id, z.track_version, z.alate6, z.alone6, z.aeleme2, z.amainlinemileagee5, z.blate6, z.blone6, z.beleme2, z.bmainlinemileagee5, max(0.0,min(1.0,((z.x3x1) * z.px + (z.y3y1) * z.py) * 1.0 / ((z.px*z.px+z.py*z.py)*1.0))) u, z.px, z.py, z.x3x1, z.y3y1 " +
                            // u = ((x3-x1) * px + (y3-y1) * py) / (px*px+py*py); px = x2-x1; py=y2-y1; x3x1 = x3-x1; y3y1 = y3 - y1
                            "FROM  (SELECT c.asequence_id, c.bsequence_id, c.track_id, c.track_version, c.alate6, c.alone6, c.aeleme2, c.amainlinemileagee5, c.blate6, c.blone6, c.beleme2, c.bmainlinemileagee5, " +
                            cosLat0 + "*(c.blone6-c.alone6) px, (c.blate6-c.alate6) py, " +
                            cosLat0 + "*(" + tgt.getLonE6() + " - c.alone6) x3x1, (" + tgt.getLatE6() + " - c.alate6) y3y1  " +
                            "FROM  (SELECT A.track_id, A.track_version, A.id aid, A.sequence_id asequence_id, A.late6 alate6, A.lone6 alone6, A.eleme2 aeleme2, A.mainlinemileagee5 amainlinemileagee5, B.id bid, BM.sequence_id bsequence_id, B.late6 blate6, B.lone6 blone6, B.eleme2 beleme2, B.mainlinemileagee5 bmainlinemileagee5 " +
                            "FROM (SELECT * FROM path_points " +
                            "LEFT JOIN path_points_map ON (path_points_map.pp_id=path_points.id AND path_points_map.pp_version=path_points.version) " +
                            "LEFT JOIN paths_map ON (paths_map.path_id=path_points_map.path_id AND paths_map.path_version=path_points_map.path_version) " +
                            "WHERE path_points.id>=" + trackClickResponse.get().getPathPointId1() + " AND path_points.id<=" + trackClickResponse.get().getPathPointId2() + " AND paths_map.track_id=" + trackClickResponse.get().getTrackExtended().getId() + " AND paths_map.track_version=" + trackClickResponse.get().getTrackExtended().getVersion() + " " +
                            "ORDER BY path_points_map.sequence_id ASC ) A  " +
                            "LEFT JOIN path_points_map BM ON (BM.sequence_id = A.sequence_id+1 AND BM.path_id=A.path_id AND BM.path_version=A.path_version)  " +
                            "LEFT JOIN path_points B ON (BM.pp_id=B.id AND BM.pp_version=B.version) " +
                            // exclude any matches where the b point does not exist (end of the line)
                            "WHERE B.late6 IS NOT NULL ) c) z) d) e;";
                } else {
                    Log.e("e","Searching tracks "+trackIdListToSearch);
                    // For a single explicit track id, the query takes the latest track_version
                    // rows of that track from paths_map. It pairs every consecutive pair of its
                    // points, not only the points of a clicked segment.
                    sql = "SELECT e.asequence_id, e.bsequence_id, e.track_id, e.track_version, e.alate6, e.alone6, e.aeleme2, e.amainlinemileagee5, e.blate6, e.blone6, e.beleme2, e.bmainlinemileagee5, MIN(e.coplanarDist) coplanarDist, e.u, e.something " +
                            "FROM  (SELECT d.asequence_id, d.bsequence_id, d.track_id, d.track_version, d.alate6, d.alone6, d.aeleme2, d.amainlinemileagee5, d.blate6, d.blone6, d.beleme2, d.bmainlinemileagee5, 3958.76*3958.76*(2*3.1415926535/360/1e6)*(2*3.1415926535/360/1e6)*((-d.x3x1+d.u*d.px)*(-d.x3x1+d.u*d.px) + (-d.y3y1+d.u*d.py)*(-d.y3y1+d.u*d.py)) as coplanarDist, d.u, 3958.76*3958.76*(2*3.1415926535/360/1e6)*(2*3.1415926535/360/1e6)*(d.px*d.px + d.py*d.py) something " +
                            "FROM  (SELECT z.asequence_id, z.bsequence_id, z.track_id, z.track_version, z.alate6, z.alone6, z.aeleme2, z.amainlinemileagee5, z.blate6, z.blone6, z.beleme2, z.bmainlinemileagee5, max(0.0,min(1.0,((z.x3x1) * z.px + (z.y3y1) * z.py) * 1.0 / ((z.px*z.px+z.py*z.py)*1.0))) u, z.px, z.py, z.x3x1, z.y3y1 " +
                            "FROM  (SELECT c.asequence_id, c.bsequence_id, c.track_id, c.track_version, c.alate6, c.alone6, c.aeleme2, c.amainlinemileagee5, c.blate6, c.blone6, c.beleme2, c.bmainlinemileagee5, " +
                                cosLat0+"*(c.blone6-c.alone6) px, (c.blate6-c.alate6) py, " +
                                cosLat0+"*("+tgt.getLonE6() +" - c.alone6) x3x1, ("+tgt.getLatE6() + " - c.alate6) y3y1  " +
                            "FROM  (SELECT A.track_id, A.track_version, A.id aid, A.sequence_id asequence_id, A.late6 alate6, A.lone6 alone6, A.eleme2 aeleme2, A.mainlinemileagee5 amainlinemileagee5, B.id bid, BM.sequence_id bsequence_id, B.late6 blate6, B.lone6 blone6, B.eleme2 beleme2, B.mainlinemileagee5 bmainlinemileagee5 " +
                            "FROM  (SELECT pmmax.track_id track_id, pmmax.track_version track_version, pmmax.path_id path_id, pmmax.path_version path_version, path_points_map.sequence_id id, path_points_map.pp_version version, path_points_map.sequence_id, path_points.late6, path_points.lone6, path_points.eleme2, path_points.mainlinemileagee5  " +
                                "FROM (SELECT track_id, MAX(track_version) track_version, path_id, path_version FROM paths_map WHERE track_id IN ('"+String.valueOf(track_id.get())+"') GROUP BY track_id) pmmax  " +
                                "LEFT JOIN path_points_map ON (pmmax.path_id=path_points_map.path_id AND pmmax.path_version=path_points_map.path_version)  " +
                                "LEFT JOIN path_points " +
                                " ON (path_points_map.pp_id=path_points.id AND path_points_map.pp_version=path_points.version) ) A  " +
                            // B is the point following A in the same path (sequence_id + 1)
                            "LEFT JOIN path_points_map BM ON (BM.sequence_id = A.sequence_id+1 AND BM.path_id=A.path_id AND BM.path_version=A.path_version)  " +
                            "LEFT JOIN path_points B ON (BM.pp_id=B.id AND BM.pp_version=B.version) " +
                            // exclude any matches where the b point does not exist (end of the line)
                            "WHERE B.late6 IS NOT NULL ) c) z) d) e;";
                }
            } else {
                // With no track list, only tracks whose rectangle gap is smaller than the smallest
                // farthest-corner distance of any eligible rectangle are scanned. A track whose
                // nearest edge is farther than another track's farthest corner cannot hold the
                // closest point. Example: rectangle A has near 2 and far 5, so a rectangle B with
                // near 6 is dropped.
                sql = "SELECT e.asequence_id, e.bsequence_id, e.track_id, e.track_version, e.alate6, e.alone6, e.aeleme2, e.amainlinemileagee5, e.blate6, e.blone6, e.beleme2, e.bmainlinemileagee5, MIN(e.coplanarDist) coplanarDist, e.u, e.something " +
                        "FROM  (SELECT d.asequence_id, d.bsequence_id, d.track_id, d.track_version, d.alate6, d.alone6, d.aeleme2, d.amainlinemileagee5, d.blate6, d.blone6, d.beleme2, d.bmainlinemileagee5, 3958.76*3958.76*(2*3.1415926535/360/1e6)*(2*3.1415926535/360/1e6)*((-d.x3x1+d.u*d.px)*(-d.x3x1+d.u*d.px) + (-d.y3y1+d.u*d.py)*(-d.y3y1+d.u*d.py)) as coplanarDist, d.u, 3958.76*3958.76*(2*3.1415926535/360/1e6)*(2*3.1415926535/360/1e6)*(d.px*d.px + d.py*d.py) something " +
                        "FROM  (SELECT z.asequence_id, z.bsequence_id, z.track_id, z.track_version, z.alate6, z.alone6, z.aeleme2, z.amainlinemileagee5, z.blate6, z.blone6, z.beleme2, z.bmainlinemileagee5, max(0.0,min(1.0,((z.x3x1) * z.px + (z.y3y1) * z.py) * 1.0 / ((z.px*z.px+z.py*z.py)*1.0))) u, z.px, z.py, z.x3x1, z.y3y1 " +
                        "FROM  (SELECT c.asequence_id, c.bsequence_id, c.track_id, c.track_version, c.alate6, c.alone6, c.aeleme2, c.amainlinemileagee5, c.blate6, c.blone6, c.beleme2, c.bmainlinemileagee5, " +
                        cosLat0 + "*(c.blone6-c.alone6) px, (c.blate6-c.alate6) py, " +
                        cosLat0 + "*(" + tgt.getLonE6() + " - c.alone6) x3x1, (" + tgt.getLatE6() + " - c.alate6) y3y1  " +
                        "FROM  (SELECT ctrack_id track_id, ctrack_version track_version, A.id aid, A.sequence_id asequence_id, A.late6 alate6, A.lone6 alone6, A.eleme2 aeleme2, A.mainlinemileagee5 amainlinemileagee5, B.id bid, BM.sequence_id bsequence_id, B.late6 blate6, B.lone6 blone6, B.eleme2 beleme2, B.mainlinemileagee5 bmainlinemileagee5 " +
                        "FROM  (SELECT pmmax.track_id ctrack_id, pmmax.track_version ctrack_version, pmmax.path_id cpath_id, pmmax.path_version cpath_version, path_points_map.sequence_id id, path_points_map.pp_version version, path_points_map.sequence_id, path_points.late6, path_points.lone6, path_points.eleme2, path_points.mainlinemileagee5  " +
                        "FROM (SELECT track_id, MAX(track_version) track_version, path_id, path_version FROM paths_map GROUP BY track_id) pmmax  " +
                        "LEFT JOIN path_points_map ON (path_points_map.path_id=pmmax.path_id AND path_points_map.path_version=pmmax.path_version)  " +
                        "LEFT JOIN path_points ON (path_points_map.pp_id=path_points.id AND path_points_map.pp_version=path_points.version)  " +
                        "WHERE pmmax.track_id IN (  " +
                            // only the selected tracks whose rect is nearer than the smallest "furthest corner" distance of any rect
                            "SELECT t.id FROM (" +
                            "  SELECT id, MAX(version), MAX(swlone6 - " + tgt.getLonE6() + ", 0, " + tgt.getLonE6() + " - nelone6) dx, MAX(swlate6 - " + tgt.getLatE6() + ", 0, " + tgt.getLatE6() + " - nelate6) dy, " +
                            "(SELECT selector_id FROM selector_map WHERE selector_map.target_id=tracks.id AND selector_map.target_version=tracks.version AND selector_map.selector_id="+SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID)+") sid " +
                            " FROM tracks " +
                            " LEFT JOIN tags ON (tags.target_id = tracks.id AND tags.target_version = tracks.version) " +
                            " GROUP BY tracks.id HAVING tracks.deleted=0 AND sid IS NOT NULL "+ (includeExtras ? "" :  " AND (group_concat(tags.k) LIKE '%mt%' OR group_concat(tags.k) LIKE '%main_trail%' OR group_concat(tags.k) LIKE '%has_mileage_markers%') ") +
                            " ) t " +
                            " WHERE dx*dx*"+cosLat0*cosLat0+" + dy*dy < ( SELECT MIN(dx*dx*"+cosLat0*cosLat0+"+dy*dy) disttofurthestpointofrect " +
                            "FROM ( SELECT id, MAX(version), name, MAX( ABS("+tgt.getLonE6()+" - swlone6), ABS("+tgt.getLonE6()+" - nelone6)) dx, MAX( ABS("+tgt.getLatE6()+" - swlate6), ABS("+tgt.getLatE6()+" - nelate6)) dy, " +
                            "(SELECT selector_id FROM selector_map WHERE selector_map.target_id=tracks.id AND selector_map.target_version=tracks.version AND selector_map.selector_id="+SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID)+") sid " +
                            " FROM tracks " +
                            " LEFT JOIN tags ON (tags.target_id = tracks.id AND tags.target_version = tracks.version) " +
                            "      GROUP BY id HAVING tracks.deleted=0 AND sid IS NOT NULL "+ (includeExtras ? "" :  " AND (group_concat(tags.k) LIKE '%mt%' OR group_concat(tags.k) LIKE '%main_trail%' OR group_concat(tags.k) LIKE '%has_mileage_markers%') ") +
                            ") )" +
                        "  ) ) A " +
                        " LEFT JOIN path_points_map BM ON (BM.sequence_id = A.sequence_id+1 AND BM.path_id=A.cpath_id AND BM.path_version=A.cpath_version) " +
                        " LEFT JOIN path_points B ON (BM.pp_id=B.id AND BM.pp_version=B.version) " +
                        "WHERE B.late6 IS NOT NULL ) c) z) d) e ";
            }

            // The outer MIN without GROUP BY yields at most one row. If no segment pair exists,
            // that row holds NULLs, and the isNull(12) check skips it, leaving the reset values in
            // res.
            Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawstatementsql", sql).appendQueryParameter("rawstatementreturncursor", "true").build();
            try (final Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    if (cursor.isNull(12)) { continue; }
                    // The column indexes follow the select list of the outer query, starting at
                    // asequence_id and ending at index 14, the squared length. Any change to that
                    // select list must be matched here.
                    final long aseq_id = cursor.getLong(0);
                    final long bseq_id = cursor.getLong(1);
                    final long asid = cursor.getLong(2);
                    final long asiv = cursor.getLong(3);
                    final int alate6 = cursor.getInt(4);
                    final int alone6 = cursor.getInt(5);
                    final int aeleme2 = cursor.getInt(6);
                    final int amainlinemileagee5 = cursor.getInt(7);
                    final int blate6 = cursor.getInt(8);
                    final int blone6 = cursor.getInt(9);
                    final int beleme2 = cursor.getInt(10);
                    final int bmainlinemileagee5 = cursor.getInt(11);
                    double dist = cursor.getDouble(12);
                    // the fraction along the segment from the first point, clipped to [0..1]
                    final double u = (cursor.getDouble(13));
                    final double segmentLengthSquared = cursor.getDouble(14);

                    // dist and segmentLengthSquared are squared miles from the query; the square roots give
                    // miles off the trail and the segment length, which u splits into the parts
                    // before and after the projection. Example: segmentLengthSquared=4 and u=0.25 give
                    // res[1]=0.5 and res[2]=1.5.
                    res[0] = Math.sqrt(dist);
                    res[1] = Math.sqrt(segmentLengthSquared) * u;
                    res[2] = Math.sqrt(segmentLengthSquared) * (1 - u);
                    // The e6 integers go back to degrees for the LatLng holders. The other fields
                    // keep the query's integer units.
                    resll1.latlng.latitude = alate6 / 1e6;
                    resll1.latlng.longitude = alone6 / 1e6;
                    resll1.eleme2 = aeleme2;
                    resll1.seq_id = aseq_id;
                    resll1.track_id = asid;
                    resll1.track_version = asiv;
                    resll1.mainlinemileagee5 = amainlinemileagee5;
                    resll2.latlng.latitude = blate6 / 1e6;
                    resll2.latlng.longitude = blone6 / 1e6;
                    resll2.eleme2 = beleme2;
                    resll2.seq_id = bseq_id;
                    // Both end points come from one path of one track, so both take A's track id
                    // and version.
                    resll2.track_id = asid;
                    resll2.track_version = asiv;
                    resll2.mainlinemileagee5 = bmainlinemileagee5;

                    System.out.println(Math.sqrt(dist) +" "+ aseq_id + " " + bseq_id + " " + asid + " u=" + u);
                }
            }
            System.out.println("DB Time of execution coplanar full run:" + stopwatch);
            System.out.println("found best coplanar: " + res[0] + " " + resll1 + " " + resll2);
        }

        // This runs when res[0] is still above the limit. That covers three cases: the coplanar
        // stage was skipped and res[0] kept Double.MAX_VALUE, its query found no segment, or its
        // best segment was farther than COPLANAR_LIMIT_MILES.
        if (res[0] > COPLANAR_LIMIT_MILES) {
            // the coplanar approximation gave no answer close enough, compute the exact best solution

            List<Long> track_ids_to_search = new ArrayList<>();

            System.out.println("Coplanar was not good enough. Have to use exact computation.");

            if (trackIdListToSearch == null) {
                // no tracks given: only search the selected tracks whose bounding rect can hold the closest point
                sql = "SELECT swlate6, swlone6, nelate6, nelone6, id, MAX(version), name  FROM tracks " +
                        " LEFT JOIN selector_map" +
                        "    ON (selector_map.target_id=tracks.id AND selector_map.target_version=tracks.version)" +
                        "       " +
                        "LEFT JOIN tags ON (tags.target_id = tracks.id AND tags.target_version = tracks.version) " +
                        " WHERE selector_map.selector_id=" + SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID) +
                        " GROUP BY tracks.id " +
                        (includeExtras ? "" :  " HAVING (group_concat(tags.k) LIKE '%mt%' OR group_concat(tags.k) LIKE '%main_trail%' OR group_concat(tags.k) LIKE '%has_mileage_markers%') ")
                        +" ORDER BY tracks.id ASC"
                ;

                Uri uri2_test = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawstatementsql", sql).appendQueryParameter("rawstatementreturncursor", "true").build();
                double global_smallest_dmax = Double.MAX_VALUE;
                TreeMultimap<Double, Long> dmins_treemap = TreeMultimap.create();
                try (final Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri2_test, null, null, null, null)) {
                    while (cursor != null && cursor.moveToNext()) {
                        int swlate6 = cursor.getInt(0);
                        int swlone6 = cursor.getInt(1);
                        int nelate6 = cursor.getInt(2);
                        int nelone6 = cursor.getInt(3);
                        long id = cursor.getLong(4);

                        // Each rectangle edge is measured as a spherical segment: bottom and top
                        // along the south and north latitudes, left and right along the west and
                        // east longitudes. res is used as scratch here, which is why it is reset
                        // again before the scan.
                        distancePoint2SegmentMilesSpherical(swlate6, swlone6, swlate6, nelone6, tgt.getLatE6(), tgt.getLonE6(), res);
                        double d_bottom = res[0];
                        distancePoint2SegmentMilesSpherical(nelate6, swlone6, nelate6, nelone6, tgt.getLatE6(), tgt.getLonE6(), res);
                        double d_top = res[0];
                        distancePoint2SegmentMilesSpherical(swlate6, swlone6, nelate6, swlone6, tgt.getLatE6(), tgt.getLonE6(), res);
                        double d_left = res[0];
                        distancePoint2SegmentMilesSpherical(swlate6, nelone6, nelate6, nelone6, tgt.getLatE6(), tgt.getLonE6(), res);
                        double d_right = res[0];

                        // When swlone6 is greater than nelone6, the rectangle crosses the
                        // antimeridian, and the longitude test becomes an OR. Example: west
                        // 179000000, east -179000000 and target 179500000 pass, because the target
                        // is at or beyond the west edge.
                        final boolean insideRect = (swlate6 <= tgt.getLatE6()) && (tgt.getLatE6() <= nelate6) && ( swlone6 <= nelone6 ? (swlone6 <= tgt.getLonE6() && tgt.getLonE6() <= nelone6) : (swlone6 <= tgt.getLonE6() || tgt.getLonE6() <= nelone6));

                        double d_min = Math.min(Math.min(d_bottom, d_top), Math.min(d_left, d_right));
                        double d_max = Math.max(Math.max(d_bottom, d_top), Math.max(d_left, d_right));

                        if (insideRect) {
                            // A target inside the rectangle may sit on a track point, so its lower
                            // bound is 0 rather than the nearest edge distance.
                            d_min = 0;
                        }

                        if (d_max < global_smallest_dmax) {
                            global_smallest_dmax = d_max;
                        }

                        // TreeMultimap sorts keys ascending and keeps several track ids under one
                        // d_min, so tracks with equal distances are not lost.
                        dmins_treemap.put(d_min, id);
                    }
                }

                // keep every track whose nearest rect edge is not further than the smallest furthest rect edge
                for (Double key : dmins_treemap.keySet()) {
                    // Example: tracks with d_min 0, 3 and 8 and a smallest d_max of 5 put only the
                    // first two into the search list.
                    if (key <= global_smallest_dmax) {
                        track_ids_to_search.addAll(dmins_treemap.get(key));
                    }
                }
            } else if (track_id.isPresent()) {
                track_ids_to_search.add(track_id.get());
            } else if (inputWalk != null) {
                track_ids_to_search.addAll(inputWalk.getTrackIdList());
            }
            // The exact scan below replaces a segment only when it is strictly nearer, so the
            // reset starts from a distance larger than any real result.
            res[0] = 9e99;
            res[1] = Double.NaN;
            res[2] = Double.NaN;

            // once a best segment is found, later zoom levels only search that track
            long honeInTrackIDStart = Long.MIN_VALUE;
            // The first pass searches every listed track. As soon as a segment wins, both bounds
            // are set to its track id, so later passes query only that track. Example: if pass 6
            // finds its best on track 42, passes 12 and 18 read only track 42's points. res is not
            // reset between passes, so a later pass replaces the result only with a nearer
            // segment.
            long honeInTrackIDEnd = Long.MAX_VALUE;

            Stopwatch stopwatch;
            stopwatch = Stopwatch.createStarted();
            for (int zlfo = ZLFO_SEARCH_START; zlfo <= ZLFO_SEARCH_END; zlfo+=ZLFO_SEARCH_STEP) {

                // The query keeps the latest paths_map version of each listed track within the
                // hone range. That version must belong to the SELECTED_TRAIL selector and must not
                // be deleted. Points are limited by zlfo and ordered by track and then sequence
                // id, so consecutive rows are neighbouring points of one track.
                String seglatlngsql = " SELECT path_points.late6, path_points.lone6, path_points.eleme2, pmmaxclean.track_id, path_points_map.sequence_id, path_points.mainlinemileagee5, pmmaxclean.track_version  "
                        + "FROM (SELECT pmmax.path_id, pmmax.path_version, pmmax.track_id, pmmax.track_version FROM (SELECT track_id, MAX(track_version) track_version, path_id, path_version FROM paths_map WHERE track_id IN (" + Joiner.on(",").join(track_ids_to_search) + ") AND track_id>=" + honeInTrackIDStart + " AND track_id<=" + honeInTrackIDEnd + " GROUP BY track_id) pmmax  " +
                            "LEFT JOIN tracks ON (tracks.id=pmmax.track_id AND tracks.version=pmmax.track_version)  " +
                            "LEFT JOIN selector_map ON (selector_map.target_id = pmmax.track_id and selector_map.target_version = pmmax.track_version)  "  +
                            "WHERE selector_map.selector_id=" + SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID) + " AND tracks.deleted=0" +
                    ") pmmaxclean  " +
                        "LEFT JOIN path_points_map ON (pmmaxclean.path_id=path_points_map.path_id AND pmmaxclean.path_version=path_points_map.path_version)  " +
                        "LEFT JOIN path_points " +
                            "ON (path_points_map.pp_id=path_points.id AND path_points_map.pp_version=path_points.version) " +
                    " WHERE path_points.zlfo<="+zlfo + " " +
                    "ORDER BY pmmaxclean.track_id ASC, path_points_map.sequence_id ASC";
                Uri uri3 = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawstatementsql", seglatlngsql).appendQueryParameter("rawstatementreturncursor", "true").build();
                // This cursor is not in try-with-resources, so the close after the pass is what
                // releases it.
                Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri3, null, null, null, null);
                Log.e("e", "Got cursor, moving next ");
                // The first row becomes point A. Each later row becomes B, is tested as segment
                // A-B, and then becomes the next A.
                if (cursor.moveToNext()) {
                    Log.e("e", "Starting parsing cursor "+cursor.getCount());
                    int alate6 = cursor.getInt(0), alone6 = cursor.getInt(1), aeleme2 = cursor.getInt(2);
                    long atrack_id = cursor.getLong(3), aseq_id = cursor.getLong(4);
                    long atrack_version = cursor.getLong(6);
                    int amainlinemileagee5 = cursor.getInt(5);
                    while(cursor.moveToNext()) {
                        int blate6 = cursor.getInt(0), blone6 = cursor.getInt(1), beleme2 = cursor.getInt(2);
                        long btrack_id = cursor.getLong(3), bseq_id = cursor.getLong(4);
                        long btrack_version = cursor.getLong(6);
                        int bmainlinemileagee5 = cursor.getInt(5);


                        // Rows that cross from one track to the next are not a real segment, so
                        // pairs whose track ids differ are skipped.
                        if (atrack_id == btrack_id) {
                            distancePoint2SegmentMilesSpherical(alate6, alone6, blate6, blone6, tgt.getLatE6(), tgt.getLonE6(), tmp);
                            // The strict comparison means that on equal distances the earlier
                            // segment in track and sequence order is kept.
                            if (tmp[0] < res[0]) {
                                res[0] = tmp[0];
                                res[1] = tmp[1];
                                res[2] = tmp[2];
                                honeInTrackIDStart = atrack_id;
                                honeInTrackIDEnd = atrack_id;
                                resll1.latlng.latitude = alate6/1e6;
                                resll1.latlng.longitude = alone6/1e6;
                                resll1.eleme2 = aeleme2;
                                resll1.seq_id = aseq_id;
                                resll1.track_id = atrack_id;
                                resll1.track_version = atrack_version;
                                // The pass in which the winning segment was found is recorded in
                                // both end points.
                                resll1.zoomLevelFirstOccurence = zlfo;
                                resll1.mainlinemileagee5 = amainlinemileagee5;
                                resll2.latlng.latitude = blate6/1e6;
                                resll2.latlng.longitude = blone6/1e6;
                                resll2.eleme2 = beleme2;
                                resll2.seq_id = bseq_id;
                                resll2.track_id = btrack_id;
                                resll2.track_version = btrack_version;
                                resll2.zoomLevelFirstOccurence = zlfo;
                                resll2.mainlinemileagee5 = bmainlinemileagee5;
                            }
                        }

                        // B becomes the next A, including its track id. This is what lets the
                        // track-boundary check work on the following row.
                        alate6 = blate6;
                        alone6 = blone6;
                        aeleme2 = beleme2;
                        atrack_id = btrack_id;
                        atrack_version = btrack_version;
                        aseq_id = bseq_id;
                        amainlinemileagee5 = bmainlinemileagee5;
                    }
                    Log.e("e", "Done parsing cursor "+cursor.getCount());
                }

                cursor.close();
            }


            System.out.println("found best exact: " + res[0] + " " + resll1 + " " + resll2 + " time=" +stopwatch);
        }
    }


    /**
     * The bounds are swapped so that the query always runs forward, and the sum is returned with a
     * negative sign when a swap took place. Example: (5, 30, 5, 10) is walked from sequence 10 to
     * 30, and the result is negated.
     */
    private double milesAlongTrack(long atrackid, long aseqid, long btrackid, long bseqid, MileageCalculatorInputWalk inputWalk) throws ClassNotFoundException, SQLException {

        Log.d("e","Starting miles_along_track "+ atrackid+" "+aseqid+" "+btrackid+" "+bseqid);
        double ret = 0;
        boolean reversed = false;
        if (atrackid > btrackid ||
                atrackid == btrackid && aseqid > bseqid) {
            reversed = true;
            long t = aseqid;
            aseqid = bseqid;
            bseqid = t;
            t = atrackid;
            atrackid = btrackid;
            btrackid = t;
        }

        String sql;
        if (atrackid == btrackid) {
            // ORDER BY A.sequence_id ASC here assumes the sequence_ids follow each other with no gaps
            sql = "SELECT A.late6 alate6, A.lone6 alone6, A.eleme2 aeleme2, B.late6 blate6, B.lone6 blone6, B.eleme2 beleme2 "+
                    "FROM ( SELECT paths_map.track_id track_id, " +
                    "paths_map.track_version track_version, " +
                    "path_points_map.path_id path_id, " +
                    "path_points_map.path_version path_version, " +
                    "path_points_map.sequence_id, " +
                            "path_points.late6, path_points.lone6, path_points.eleme2 " +
                            "FROM path_points_map " +
                            "LEFT JOIN paths_map " +
                            "ON (paths_map.path_id=path_points_map.path_id AND paths_map.path_version=path_points_map.path_version) " +
                            "LEFT JOIN path_points " +
                            "ON (path_points_map.pp_id=path_points.id AND path_points_map.pp_version=path_points.version) " +
                            "WHERE paths_map.track_id="+atrackid+" " +
                            "AND paths_map.track_version=(SELECT MAX(version) FROM tracks WHERE id="+atrackid+") " +
                    ") A " +
                    "LEFT JOIN path_points_map BM ON (BM.sequence_id = A.sequence_id+1 AND BM.path_id=A.path_id AND BM.path_version=A.path_version) " +
                    "LEFT JOIN path_points B ON (BM.pp_id=B.id AND BM.pp_version=B.version) " +
                    "WHERE BM.sequence_id IS NOT NULL " +
                    "AND A.sequence_id>="+aseqid+" " +
                    "AND BM.sequence_id<="+bseqid+" " +
                    "ORDER BY A.sequence_id ASC;";
        }
        else {
            // Tracks are taken from path-type relations of the selected trail, limited to members
            // whose node id lies numerically between the two track ids and ordered by relation
            // sequence. Each track uses its latest version's points with zlfo at most 16. The
            // first track starts at aseqid, the last stops at bseqid minus one, and tracks in
            // between are taken whole.
            sql= "SELECT pp.late6, pp.lone6, pp.eleme2 " +
                    "FROM " +
                    "        (SELECT node_id, sequence_id FROM relation_members " +
                    "                LEFT JOIN " +
                    "                        (SELECT id, MAX(version) version FROM relations " +
                    "                                LEFT JOIN selector_map SM ON (SM.target_id=relations.id AND SM.target_version=relations.version) " +
                    "                                LEFT JOIN tags ON (tags.target_id=relations.id AND tags.target_version=relations.version) " +
                    "                                WHERE SM.selector_id="+SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID)+" " +
                    "                                AND tags.k='type' AND tags.v='path' GROUP BY relations.id HAVING relations.deleted=0) rels " +
                    "                ON (relation_members.relation_id=rels.id AND relation_members.relation_version=rels.version) WHERE node_id>="+atrackid+" AND node_id<="+btrackid+" " +
                    "ORDER BY sequence_id ASC) RM " +
                    "LEFT JOIN (SELECT id, MAX(version) version FROM tracks GROUP BY id) tmax ON (tmax.id=RM.node_id) " +
                    "LEFT JOIN paths_map pm ON (pm.track_id=tmax.id AND pm.track_version=tmax.version) " +
                    "LEFT JOIN path_points_map ppm ON (ppm.path_id=pm.path_id AND ppm.path_version=pm.path_version) " +
                    "LEFT JOIN path_points pp ON (ppm.pp_id=pp.id AND ppm.pp_version=pp.version) " +
                    "WHERE pp.zlfo<=16 " +
                    "AND ppm.sequence_id >=CAST((CASE WHEN RM.node_id="+atrackid+" THEN "+aseqid+" ELSE -9999999999 END) AS INTEGER) " +
                    "AND ppm.sequence_id <=CAST((CASE WHEN RM.node_id="+btrackid+" THEN "+bseqid+" ELSE  9999999999 END) AS INTEGER) -1 " +
                    "ORDER BY RM.sequence_id, ppm.sequence_id;";
        }

        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawstatementsql", sql).appendQueryParameter("rawstatementreturncursor", "true").build();
        try (final Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null) {
                // The first row only seeds the previous point. Each later row adds the 3D length
                // of the step: the flat horizontal miles and the eleme2 change converted to miles,
                // combined with Pythagoras. Example: s2 = 0.3 and vs = 0.4 add 0.5. An empty or
                // null cursor gives 0.
                boolean first = true;
                int last_late6 = 0, last_lone6 = 0, last_eleme2 = 0;
                while (cursor.moveToNext()) {
                    int late6 = cursor.getInt(0);
                    int lone6 = cursor.getInt(1);
                    int eleme2 = cursor.getInt(2);
                    if (!first) {
                        final double s2 = distanceMilesCoplanar(last_late6, last_lone6, late6, lone6);
                        final double vs = (double)(eleme2-last_eleme2)*.01/Constants.METERS_IN_MILE;
                        ret += Math.sqrt(s2*s2+vs*vs);
                    } else {
                        first = false;
                    }
                    last_late6 = late6;
                    last_lone6 = lone6;
                    last_eleme2 = eleme2;
                }
            }
        }

        System.out.println("Miles along track="+(reversed?-1:1)*ret);

        return (reversed?-1:1)*ret;
    }


    /**
     * Haversine distance in miles between two Locations. The arguments to toRadians are doubles,
     * so the plain-degree overload is used. Identical points give 0.
     */
    public static double distanceMilesSpherical(Location location1, Location location2) {
        // haversine formula, parameters are in degrees
        double dLat = toRadians(location2.getLatitude()-location1.getLatitude());
        double dLon = toRadians(location2.getLongitude()-location1.getLongitude());
        double lat1 = toRadians(location1.getLatitude());
        double lat2 = toRadians(location2.getLatitude());

        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = DistanceUtils.EARTH_RADIUS_MILES * c; // Earth's mean radius in miles

        return Math.abs(d);
    }

    /**
     * This overload takes e6 integers, so the int toRadians overload handles the scaling.
     * Differences of e6 longitudes stay within 360000000 and cannot overflow an int.
     */
    public static double distanceMilesSpherical(int fromLate6, int fromLone6, int toLate6, int toLone6) {
        double dLat = toRadians(toLate6-fromLate6);
        double dLon = toRadians(toLone6-fromLone6);
        double lat1 = toRadians(fromLate6);
        double lat2 = toRadians(toLate6);

        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = DistanceUtils.EARTH_RADIUS_MILES * c; // Earth's mean radius in miles

        return Math.abs(d);
    }

    private static double distanceMilesCoplanar(int fromLate6, int fromLone6, int toLate6, int toLone6) {
        // Each latitude is halved before adding, which keeps the sum inside int range. Integer
        // division can lose one e6 unit: 3/2+5/2 gives 3 instead of 4.
        final double cosƟ = Math.cos(toRadians((fromLate6/2+toLate6/2)));
        double dLat = toRadians(toLate6-fromLate6);
        double dLon = toRadians(toLone6-fromLone6);
        // This is a flat-plane distance that scales longitude by the cosine of the mean latitude.
        // It is cheaper than the haversine form and is used for short steps along a track.
        return DistanceUtils.EARTH_RADIUS_MILES * Math.sqrt(dLat*dLat+dLon*dLon*cosƟ*cosƟ);
    }

    private double bearingDegrees(int fromLate6, int fromLone6, int toLate6, int toLone6) {
        return initialBearing(fromLate6, fromLone6, toLate6, toLone6);
    }

    /**
     * Java chooses this overload for int arguments, which are treated as e6 degrees, and the
     * double overload for plain degrees. Example: 90000000 becomes π/2. Passing a plain-degree
     * value as an int would be read as e6.
     */
    private static double toRadians(int degE6) {
        return 2*Math.PI * degE6/1000000.0/360.0;
    }


    private static double toRadians(double deg) {
        return 2*Math.PI * deg/360.0;
    }

    private double toDegrees(double rad) {
        return rad / (2*Math.PI)*360.0;
    }

    /**
     * Standard initial great-circle bearing, with atan2 giving degrees from -180 to 180. Example:
     * moving east along the equator gives vary = sin(dLon) and varx = 0, so the bearing is 90.
     */
    private double initialBearing(int fromLate6, int fromLone6, int toLate6, int toLone6) {
        double dLon = toRadians(toLone6-fromLone6);
        double lat1 = toRadians(fromLate6);
        double lat2 = toRadians(toLate6);

        double vary = Math.sin(dLon) * Math.cos(lat2);
        double varx = Math.cos(lat1) * Math.sin(lat2)
                - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

        return toDegrees(Math.atan2(vary, varx));
    }

    /**
     * The result goes into res rather than a return value. res[0] is miles from the segment, and
     * res[1] and res[2] are miles along it to the first and second point. The cross-track distance
     * is measured against the great circle through the segment, and the along-track parts come
     * from the cosine rule of spherical triangles.
     */
    private void distancePoint2SegmentMilesSpherical(int seg1late6, int seg1lone6, int seg2late6, int seg2lone6, int late6, int lone6, double[] res) {
        // cross-track / along-track distances on a sphere

        double b12 = toRadians(initialBearing(seg1late6, seg1lone6, seg2late6, seg2lone6));
        double b13 = toRadians(initialBearing(seg1late6, seg1lone6, late6, lone6));

        // bearings are relative to the first segment point
        double d13 = distanceMilesSpherical(seg1late6, seg1lone6, late6, lone6) / DistanceUtils.EARTH_RADIUS_MILES;
        double crossTrackDistance = Math.abs(Math.asin(Math.sin(d13) * Math.sin(b13 - b12))) * DistanceUtils.EARTH_RADIUS_MILES;

        double d23 = distanceMilesSpherical(seg2late6, seg2lone6, late6, lone6) / DistanceUtils.EARTH_RADIUS_MILES;
        double dxt = crossTrackDistance / DistanceUtils.EARTH_RADIUS_MILES;

        // along-track distances from each segment point to the projection
        double d1T = Math.abs(Math.acos(Math.cos(d13) / Math.cos(dxt))) * DistanceUtils.EARTH_RADIUS_MILES;
        double d2T = Math.abs(Math.acos(Math.cos(d23) / Math.cos(dxt))) * DistanceUtils.EARTH_RADIUS_MILES;

        double d12 = distanceMilesSpherical(seg1late6, seg1lone6, seg2late6, seg2lone6);

        // If the two along-track parts add up to the segment length within 1e-6 miles, the
        // perpendicular foot lies between the end points. If not, it lies beyond one end.
        if (Math.abs(d12 - d1T - d2T) < 1e-6) {
            // the projection falls on the segment
            res[0] = crossTrackDistance;
            res[1] = d1T;
            res[2] = d2T;
        } else {
            // the projection falls outside the segment, so the closest point is one of the end points
            final double distance13 = distanceMilesSpherical(seg1late6, seg1lone6, late6, lone6);
            final double distance23 = distanceMilesSpherical(seg2late6, seg2lone6, late6, lone6);
            // The end nearer the foot is the closest point. Example: if the foot is beyond point
            // one, res gets the direct distance to point one, res[1]=0 and res[2]=d12.
            if (d1T < d2T) {
                res[0] = distance13;
                res[1] = 0;
                res[2] = d12;
            } else {
                res[0] = distance23;
                res[1] = d12;
                res[2] = 0;
            }

        }
    }



    /**
     * Given the "real" segments, project a point to the segment between
     * these points using a coplanar model (which is approx anyway...)
     *
     * @param s1
     * @param s2
     * @param late6
     * @param lone6
     */
    private LatLngE6 projectCoplanar(SegmentLatLng s1, SegmentLatLng s2, int late6, int lone6) {
        // r is clamped to [0,1] so the returned point stays on the segment. Example: r=0.25
        // between latitudes 0 and 4000000 gives 1000000.
        double r = projectionFactorCoplanar(s1, s2, late6, lone6);

        if (r < 0.0) {
            r = 0.0;
        } else if (r > 1.0) {
            r = 1.0;
        }

        // in case the latlng is exactly on one of the two points...
        if ( (late6==s1.getLatE6() && lone6==s1.getLonE6()) || (late6==s2.getLatE6() && lone6==s2.getLonE6()) ) {
            // return the original
            return new LatLngE6(late6, lone6);
        }

        int retlate6 = (int)(s1.getLatE6() + (s2.getLatE6()-s1.getLatE6()) * r);
        int retlone6 = (int)(s1.getLonE6() + (s2.getLonE6()-s1.getLonE6()) * r);

        return new LatLngE6(retlate6, retlone6);
    }


    /**
     * Find r such that the latlng is on the segment between s1 and s2
     * where r==0 implies s1, r==1 implies s2, r==0.5 implies halfway along the line
     *
     * @param s1
     * @param s2
     * @param late6
     * @param lone6
     * @return the r factor
     */
    private double projectionFactorCoplanar(SegmentLatLng s1, SegmentLatLng s2, int late6, int lone6) {
        // Exact end-point matches return 0 or 1 directly. Otherwise longitude differences are
        // scaled by the cosine of the target's latitude, and r is the dot product of the target
        // offset with the segment divided by the squared segment length. The value can fall
        // outside [0,1] when the foot lies beyond an end.
        double r;

        if (late6==s1.getLatE6() && lone6==s1.getLonE6()) {
            r=0;
        } else if (late6==s2.getLatE6() && lone6==s2.getLonE6()) {
            r=1;
        } else {
            final double dx2x1 = Math.cos(toRadians(late6)) * (s2.getLonE6()-s1.getLonE6());
            final double dy2y1 = s2.getLatE6()-s1.getLatE6();
            final double norm = dx2x1*dx2x1+dy2y1*dy2y1;
            r =  (Math.cos(toRadians(late6)) * (lone6-s1.getLonE6()) * dx2x1 + (late6-s1.getLatE6()) * dy2y1) / norm;
        }

        return r;

    }

    /**
     * Converts the marker position to e6 integers and passes the marker's elevation and its
     * main-trail mileage, distance from trail, and gain and loss values to DistanceUtils, which
     * builds the ahead or behind text.
     */
    public static CharSequence computeDistanceSnippetFromMeAheadBehind(GoogleMapMarker marker) {
        return DistanceUtils.distanceFromMeStringAheadBehind((int) (marker.getPosition().latitude * 1e6), (int) (marker.getPosition().longitude * 1e6), marker.getEleme2(), Optional.of(marker.getMainmileagee5()), Optional.of(marker.getMainmilesfromtraile5()), Optional.of(marker.getMainelevgainme2attrail()), Optional.of(marker.getMainelevlossme2attrail()));
    }

}
