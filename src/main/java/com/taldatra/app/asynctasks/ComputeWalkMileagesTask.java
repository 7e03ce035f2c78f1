/*
 * Computes the figures that express mainline mileages as distances along a walk between a start id
 * and an end id under one selector, and converts mileages with them. doInBackground runs two raw
 * SQL queries through the content provider: one finds the highest mainline mileage on the
 * selector's main-trail tracks, and one finds points whose 'ta' tag values name either id. It then
 * reads mileages for those points and for the start and end relations. onPostExecute saves the
 * figures with WALK_COMPUTED set, and the static convertMileageForWalk reads them back to map a
 * mileage onto the walk.
 */
package com.taldatra.app.asynctasks;

import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.fragments.SettingsFragment;
import com.taldatra.app.hampclientwrappers.MileageWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.RelationWrapper;
import com.taldatra.app.mileagecalc.MileageCalculator;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventForceReloadFragment;
import com.taldatra.app.util.IdVersion;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Relation;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

import org.greenrobot.eventbus.EventBus;

public class ComputeWalkMileagesTask extends ThreadPoolAsyncTask<Void, Void, ComputeWalkMileagesTaskResult> {

    /**
     * Holds the selector, start id and end id; it is set once in the constructor and read at the
     * start of doInBackground.
     */
    private final
    @NonNull
    ComputeWalkMileagesTaskInput mInput;

    public @NonNull
    ComputeWalkMileagesTaskInput getInput() {
        return mInput;
    }

    public ComputeWalkMileagesTask(final @NonNull ComputeWalkMileagesTaskInput input) {
        mInput = input;
    }

    @Override
    protected void onPreExecute() {
        // Only announces the run; the alerts for failures are posted from doInBackground itself.
        EventBus.getDefault().post(new EventCrouton("Updating route ... ", Style.INFO));
    }

    @Override
    protected void onPostExecute(ComputeWalkMileagesTaskResult result) {

        // A null result (a bad 'ta' value, a missing start or end mileage, or a failed first
        // query) or an unsuccessful one saves nothing. In that case WALK_COMPUTED stays as it was
        // and SettingsFragment keeps its task reference.
        if (result != null && result.getSuccess()) {

            final SP.Editor e = SP.getDef().edit();

            // These are exactly the keys convertMileageForWalk(int) reads back; once WALK_COMPUTED
            // is true, that method converts mileages instead of returning them unchanged.
            e.putInt("START_ACCESS_MILEAGE_E5", result.getStart_Access_Mileage_e5());
            e.putInt("END_ACCESS_MILEAGE_E5", result.getEnd_Access_Mileage_e5());
            e.putInt("MAINLINE_MILEAGE_MAX_E5", result.getMainline_mileage_max_e5());
            e.putInt("OFFSET_MILEAGE_E5", result.getOffset_Mileage_e5());
            e.putBoolean("WALK_COMPUTED", true);
            e.apply();

            EventBus.getDefault().post(new EventCrouton("Route updated", Style.CONFIRM));
            SettingsFragment.mComputeWalkMileagesTask = null;
            // The list is built with double-brace initialization, an anonymous ArrayList subclass
            // holding the single value 1.
            EventBus.getDefault().post(new EventForceReloadFragment(1,
                    new ArrayList<Integer>() {{
                        add(1);
                    }}));

        }

    }

    /**
     * Mixes start, end and direction into one number. Long.hashCode returns int, so the whole
     * expression is evaluated as int and only widened to long on return, and large ids can wrap.
     * Example: start 5, end 7, clockwise gives ((5+629)*37+7)*37+1 = (23458+7)*37+1 = 868206.
     */
    private long computeHashForWalk(long startId, long endId, Optional<Boolean> isClockwise) {
        // 17/37 style hash over start, end and direction (0 = none, 1 = clockwise, 2 = counter clockwise)
        return ((((Long.valueOf(startId).hashCode() + 629) * 37) + (Long.valueOf(endId).hashCode())) * 37) + (isClockwise.isPresent() ? (isClockwise.get() ? 1 : 2) : 0);
    }

    @Override
    @SneakyThrows
    protected @NonNull
    ComputeWalkMileagesTaskResult doInBackground(Void... inputs) {

        // Stays null until the end, so the early return in the first query's catch hands back
        // null.
        ComputeWalkMileagesTaskResult result = null;

        boolean success = false;

        final long selectorId = mInput.getSelectorId();
        final long startId = mInput.getStartId();
        final long endId = mInput.getEndId();
        mInput.isClockwise();

        int start_access_mileage_e5 = 0;
        int end_access_mileage_e5 = 0;
        int offset_mileage_e5 = 0;
        Integer mainlinemileagee5_max = null;

        // Only the presence of a calculator for the selector is checked later; when it is absent,
        // the run still returns a result, with success false.
        final Optional<MileageCalculator> mc = MileageCalculator.getInstance(selectorId);

        final Set<IdVersion> start_access_points = new HashSet<>();
        final Set<IdVersion> end_access_points = new HashSet<>();

        // Finds the range of mainlinemileagee5 over the path points of the selector's tracks. It
        // takes the latest version of each track id when that version is not deleted, and keeps
        // tracks whose concatenated tag keys contain mt, main_trail or has_mileage_markers as
        // substrings. Only the maximum is read.
        String sql = "SELECT MIN(pp.mainlinemileagee5) mainlinemileagee5_min, MAX(pp.mainlinemileagee5) mainlinemileagee5_max " +
                "FROM (SELECT tmax.id id, tmax.version version, group_concat(tags.k) ks FROM (SELECT id, MAX(version) version FROM tracks GROUP BY id HAVING deleted=0) tmax " +
                "LEFT JOIN tags ON (tags.target_id=tmax.id AND tags.target_version=tmax.version) " +
                "LEFT JOIN selector_map sm ON (sm.target_id=tmax.id AND sm.target_version=tmax.version AND sm.selector_id=" + selectorId + ") " +
                "GROUP BY tmax.id HAVING (ks LIKE '%mt%' OR ks LIKE '%main_trail%' OR ks LIKE '%has_mileage_markers%') AND sm.selector_id=" + selectorId + " ) tclean " +
                "LEFT JOIN paths_map ON (paths_map.track_id=tclean.id AND paths_map.track_version=tclean.version) " +
                "LEFT JOIN path_points_map ppm ON (ppm.path_id=paths_map.path_id AND ppm.path_version=paths_map.path_version) " +
                "LEFT JOIN path_points pp ON (pp.id=ppm.pp_id AND pp.version=ppm.pp_version)";
        // The SQL reaches the provider as the rawquery parameter of its base URI.
        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();

        try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    mainlinemileagee5_max = cursor.getInt(cursor.getColumnIndexOrThrow("mainlinemileagee5_max"));
                }
            }
        } catch (SQLException se) {
            return result;
        }

        // Lists the latest non-deleted point versions in the selector that carry 'ta' tags, with
        // all their 'ta' values joined by commas in vg; vg IS NOT NULL drops points that have no
        // such tag.
        String sql_ap = "SELECT pmax.id id, pmax.version version, group_concat( tags.v,',') vg FROM (SELECT id, MAX(version) version FROM points GROUP BY id HAVING deleted=0) pmax " +
                "LEFT JOIN tags ON (tags.target_id=pmax.id AND tags.target_version=pmax.version AND tags.k='ta') " +
                "LEFT JOIN selector_map sm ON (sm.target_id=pmax.id AND sm.target_version=pmax.version AND sm.selector_id=" + selectorId + ") " +
                "GROUP BY pmax.id, pmax.version HAVING vg IS NOT NULL AND sm.selector_id=" + selectorId + ";";
        Uri uri_ap = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql_ap).build();

        try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri_ap, null, null, null, null)) {
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {

                    do {
                        final long point_id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                        final long point_version = cursor.getLong(cursor.getColumnIndexOrThrow("version"));
                        final String ids = cursor.getString(cursor.getColumnIndexOrThrow("vg"));

                        // Each value is parsed as a long; a non-numeric value reports an error
                        // and ends the task with a null result.
                        final String[] sep = ids.split(",");

                        if (sep != null && sep.length > 0) {
                            for (final String sid : sep) {
                                final long townid;
                                try {
                                    townid = Long.parseLong(sid);
                                } catch (NumberFormatException nfe) {
                                    EventBus.getDefault().post(new EventCrouton("Error computing mileages. Invalid access tag.", Style.ALERT));
                                    return null;
                                }
                                // Each value is checked against both ids. Example: vg "12,34" with
                                // start id 12 and end id 34 puts the point in both sets, while a
                                // value matching neither id is ignored.
                                if (townid == startId) {
                                    start_access_points.add(new IdVersion(point_id, point_version));
                                }
                                if (townid == endId) {
                                    end_access_points.add(new IdVersion(point_id, point_version));
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        }

        Log.e("e", "total=" + mainlinemileagee5_max);

        // Start & End Access

        start_access_mileage_e5 = 0;
        // Because of the break, only the first access point in HashSet iteration order is used,
        // and within its mileages the last non-extra-track entry for this selector wins. With no
        // start access point, the value stays 0.
        for (final IdVersion idVersion : start_access_points) {
            final Set<Mileage> existingMileagesAccessPointStart = new MileageWrapper().read(idVersion.getId(), idVersion.getVersion());
            for (final Mileage m : existingMileagesAccessPointStart) {
                if (!m.isIsextratrack() && m.getSelector_id() == selectorId) {
                    start_access_mileage_e5 = m.getMileagee5();
                }
            }
            break;
        }

        end_access_mileage_e5 = 0;
        // The end uses the same rule: only the first end access point, the last matching mileage,
        // and 0 if there is none.
        for (final IdVersion idVersion : end_access_points) {
            final Set<Mileage> existingMileagesAccessPointEnd = new MileageWrapper().read(idVersion.getId(), idVersion.getVersion());
            for (final Mileage m : existingMileagesAccessPointEnd) {
                if (!m.isIsextratrack() && m.getSelector_id() == selectorId) {
                    end_access_mileage_e5 = m.getMileagee5();
                }
            }
            break;
        }

        Log.e("e", "start_access_mileage=" + start_access_mileage_e5);
        Log.e("e", "end_access_mileage=" + end_access_mileage_e5);

        // Start & End Towns

        try {

            if (mc.isPresent()) {

                Mileage town_start_mileage = null;
                Mileage town_end_mileage = null;

                // The start relation must carry a non-extra-track mileage for this selector; the
                // first one found sets the offset to the start access mileage.
                final Relation town_start = new RelationWrapper().read(startId, Optional.absent(), false, false, ReadType.USER);
                final Set<Mileage> town_start_mileages = new MileageWrapper().read(town_start.getId(), town_start.getVersion());
                for (final Mileage m : town_start_mileages) {
                    if (!m.isIsextratrack() && m.getSelector_id() == selectorId) {
                        town_start_mileage = m;
                        offset_mileage_e5 = start_access_mileage_e5;
                        break;
                    }
                }

                // The end relation only needs a matching mileage to exist; the value itself is not
                // used.
                final Relation town_end = new RelationWrapper().read(endId, Optional.absent(), false, false, ReadType.USER);
                final Set<Mileage> town_end_mileages = new MileageWrapper().read(town_end.getId(), town_end.getVersion());
                for (final Mileage m : town_end_mileages) {
                    if (!m.isIsextratrack() && m.getSelector_id() == selectorId) {
                        town_end_mileage = m;
                        break;
                    }
                }

                if (town_start_mileage == null || town_end_mileage == null) {
                    EventBus.getDefault().post(new EventCrouton("Error computing mileages. No start/end points.", Style.ALERT));
                    return null;
                }

                success = true;

            }

        } catch (Exception ex) {
            // Any exception here, including one from the relation or mileage reads, is printed and
            // leaves success false, but a result is still built from the access mileages found so
            // far.
            ex.printStackTrace();
        }

        // The offset stays 0 unless the start relation matched, and the mainline maximum stays
        // null if the first query returned no row.
        result = new ComputeWalkMileagesTaskResult(
                success,
                start_access_mileage_e5,
                end_access_mileage_e5,
                mainlinemileagee5_max,
                offset_mileage_e5
        );

        return result;
    }


    public static Optional<Integer> convertMileageForWalk(int mileage_e5) {

        // Without a completed walk computation, mileages pass through unchanged.
        final boolean walk_computed = SP.getDef().getBoolean("WALK_COMPUTED", false);

        Optional<Integer> result;

        if (!walk_computed) {
            result = Optional.of(mileage_e5);
        } else {

            final int start_access_e5 = SP.getDef().getInt("START_ACCESS_MILEAGE_E5", 0);
            final int end_access_e5 = SP.getDef().getInt("END_ACCESS_MILEAGE_E5", 0);
            final int offset_e5 = SP.getDef().getInt("OFFSET_MILEAGE_E5", 0);
            final int mainline_max_e5 = SP.getDef().getInt("MAINLINE_MILEAGE_MAX_E5", 0);
            final boolean is_mainline_circular = SP.getDef().getBoolean("IS_MAINLINE_CIRCULAR", Constants.DEFAULT_IS_MAINLINE_CIRCULAR);
            // Direction is read only for a circular mainline; a non-circular one is passed as
            // clockwise, which the converter does not consult in that case.
            final boolean is_mainline_clockwise = is_mainline_circular ?
                    "Clockwise".equals(SP.getDef().getString("SELECTED_CIRCLE_DIRECTION", Constants.DEFAULT_CIRCLE_DIRECTION))
                    : true;

            result = convertMileageForWalk(
                    mileage_e5,
                    is_mainline_circular,
                    is_mainline_clockwise,
                    start_access_e5,
                    end_access_e5,
                    offset_e5,
                    mainline_max_e5
            );
        }

        return result;
    }

    /**
     * Converts a mainline mileage into a mileage along the walk between the start and end access points.
     *
     * @param mileage_e5 mileage to convert
     * @param is_mainline_circular whether the mainline is a loop
     * @param is_mainline_clockwise walking direction on a circular mainline
     * @param start_access_mileage_e5 mainline mileage of the start access point
     * @param end_access_mileage_e5 mainline mileage of the end access point
     * @param offset_mileage_e5 mainline mileage at which the walk starts
     * @param mainlinemileagee5_max maximum mileage of mainline
     * @return the walk mileage, or absent if the mileage lies outside the walk
     */
    public static Optional<Integer> convertMileageForWalk(
            final int mileage_e5,
            final boolean is_mainline_circular,
            final boolean is_mainline_clockwise,
            final int start_access_mileage_e5,
            final int end_access_mileage_e5,
            final int offset_mileage_e5,
            final int mainlinemileagee5_max
    ) {
        // Walk mileage is measured from offset, which the task stores equal to the start access
        // mileage. Each branch first rejects mileages outside the stretch walked, and both access
        // points count as inside it.
        int walk_mileage_e5 = 0;
        if (is_mainline_circular) {

            if (!is_mainline_clockwise) {

                // Counter-clockwise without wrap, walking down from start to end. Example: start
                // 8000, end 2000, offset 8000: mileage 5000 gives 3000, and 9000 is absent.
                if (start_access_mileage_e5 > end_access_mileage_e5) {

                    if (mileage_e5 > start_access_mileage_e5 || mileage_e5 < end_access_mileage_e5) {
                        return Optional.absent();
                    } else {
                        walk_mileage_e5 = (offset_mileage_e5 - mileage_e5);
                    }

                } else if (start_access_mileage_e5 < end_access_mileage_e5) {

                    // Counter-clockwise passing zero, so the stretch is 0..start plus end..max.
                    // Example: start 2000, end 8000, offset 2000, max 10000: 1000 gives 1000, 9000
                    // gives 2000 + 1000 = 3000, and 5000 is absent.
                    if (mileage_e5 > start_access_mileage_e5 && mileage_e5 < end_access_mileage_e5) {
                        return Optional.absent();
                    } else {
                        walk_mileage_e5 = mileage_e5 <= start_access_mileage_e5 ?
                                (offset_mileage_e5 - mileage_e5) :
                                (offset_mileage_e5 + (mainlinemileagee5_max - mileage_e5));
                    }

                } else {

                    // Start equals end, so the whole loop is walked and nothing is rejected.
                    // Example: start and end 4000, offset 4000, max 10000: 1000 gives 3000, and
                    // 6000 gives 4000 + 4000 = 8000.
                    walk_mileage_e5 = mileage_e5 < start_access_mileage_e5 ?
                            (offset_mileage_e5 - mileage_e5) :
                            (offset_mileage_e5 + (mainlinemileagee5_max - mileage_e5));
                }

            } else {
                // CLOCKWISE

                if (start_access_mileage_e5 < end_access_mileage_e5) {

                    // Clockwise without wrap, counted the same way as a forward linear walk.
                    // Example: start 1000, end 5000, offset 1000: 3000 gives 2000, and 6000 is
                    // absent.
                    if (mileage_e5 < start_access_mileage_e5 || mileage_e5 > end_access_mileage_e5) {
                        return Optional.absent();
                    } else {
                        walk_mileage_e5 = mileage_e5 - offset_mileage_e5;
                    }

                } else if (start_access_mileage_e5 > end_access_mileage_e5) {

                    // Clockwise passing the maximum, so the stretch is start..max plus 0..end.
                    // Example: start 8000, end 2000, offset 8000, max 10000: 9000 gives 1000, 1000
                    // gives 1000 + 2000 = 3000, and 5000 is absent.
                    if (mileage_e5 < start_access_mileage_e5 && mileage_e5 > end_access_mileage_e5) {
                        return Optional.absent();
                    } else {
                        walk_mileage_e5 = mileage_e5 >= start_access_mileage_e5 ? (mileage_e5 - offset_mileage_e5) : (mileage_e5 + (mainlinemileagee5_max - offset_mileage_e5));
                    }

                } else {

                    // Full loop counted up from start and wrapping past the maximum. Example:
                    // start and end 4000, offset 4000, max 10000: 6000 gives 2000, and 1000 gives
                    // 1000 + 6000 = 7000.
                    walk_mileage_e5 = mileage_e5 >= start_access_mileage_e5 ? (mileage_e5 - offset_mileage_e5) : (mileage_e5 + (mainlinemileagee5_max - offset_mileage_e5));

                }
            }

        } else {
            // NOT CIRCULAR

            if (start_access_mileage_e5 <= end_access_mileage_e5) {

                // Forward linear walk. A start equal to the end also lands here, so only that one
                // mileage is accepted, giving 0 when offset equals start.
                if (mileage_e5 < start_access_mileage_e5 || mileage_e5 > end_access_mileage_e5) {
                    return Optional.absent();
                } else {
                    walk_mileage_e5 = (mileage_e5 - offset_mileage_e5);
                }

            } else {

                // Reverse linear walk, counting down from offset. Example: start 5000, end 1000,
                // offset 5000: 3000 gives 2000, and 500 is absent.
                if (mileage_e5 > start_access_mileage_e5 || mileage_e5 < end_access_mileage_e5) {
                    return Optional.absent();
                } else {
                    walk_mileage_e5 = (offset_mileage_e5 - mileage_e5);
                }

            }
        }

        return Optional.of(walk_mileage_e5);
    }

}
