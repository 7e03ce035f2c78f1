/*
 * Checks MileageCalculator against the seed trail synced by AppTest. It covers mileage, distance
 * off the trail, bearing and elevation for places on and off the line, a side trail stored as a
 * user track, and the walk mileages ComputeWalkMileagesTask derives from the chosen towns.
 * Mileages are in hundred-thousandths of a mile (e5), coordinates in microdegrees (e6) and
 * elevations in centimetres (me2).
 */
package com.taldatra.app.mileagecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;

import com.google.common.base.Optional;
import com.taldatra.app.AppTest;
import com.taldatra.app.asynctasks.ComputeWalkMileagesTask;
import com.taldatra.app.fragments.SettingsFragment;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.TrackWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.mileagecalc.MileageCalculator.IncludeTracks;
import com.taldatra.app.mileagecalc.MileageCalculator.MileageCalculatorResult;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Path;
import com.taldatra.hamp.type.PathPoint;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.Track;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Trail mileage on the synced seed trail (Pine Hollow, mile 0, to Obsidian Flat, 14.02, to
 * Granite Gap, 27.95; the server's mileages of its path points) and the walk between two towns.
 */
public class MileageCalculatorTest extends AppTest {

	@Test
	public void mileageOfPlacesOnAndOffTheSyncedTrail() throws Exception {
		syncSeededTrail();

		// a path point of the first track: its stored mileage and elevation
		Mileage m = mileageAt(43893630, -121586994);
		// 538662 is 5.38662 miles. The place is on the line, so its distance off the trail is 0,
		// and 187224 is an elevation of 1872.24 m.
		assertEquals(538662, m.getMileagee5());
		assertEquals(0, m.getMilesfromtraile5());
		assertEquals(187224, m.getElevme2attrail());
		assertEquals(800, m.getTrack_id());
		assertFalse(m.isIsextratrack());

		// Cedar Spring, 0.09 miles east of that point: a little further along, east of the trail
		m = mileageAt(43893630, -121584994);
		assertTrue(m.getMileagee5() > 538662 && m.getMileagee5() < 560000);
		// The distance off the trail is 0.09 miles, within 0.003. The bearing is in e6 degrees,
		// between 45 and 135, which is an easterly direction.
		assertEquals(9000, m.getMilesfromtraile5(), 300);
		assertTrue(m.getBearingfromtraile6() > 45000000 && m.getBearingfromtraile6() < 135000000);

		// the towns at the junction of the two tracks and at the far end
		assertEquals(1401707, mileageAt(44000000, -121500000).getMileagee5());
		m = mileageAt(44180000, -121380000);
		assertEquals(2795369, m.getMileagee5());
		assertEquals(801, m.getTrack_id());
		assertEquals(152000, m.getElevme2attrail());

		// on the first segment, whose start has no stored mileage, the track is walked instead
		int alongE5 = (int) (1e5 * MileageCalculator.distanceMilesSpherical(43820000, -121620000, 43830000, -121617000));
		assertEquals(alongE5, mileageAt(43830000, -121617000).getMileagee5(), 1000);

		// 65 miles away the exact search finds the nearest end of the trail
		m = mileageAt(43000000, -121000000);
		assertEquals(0, m.getMileagee5());
		// The nearest end is the start at mile 0, so the distance off the trail is the spherical
		// distance to it, within 0.001 miles.
		assertEquals(1e5 * MileageCalculator.distanceMilesSpherical(43000000, -121000000, 43820000, -121620000),
				m.getMilesfromtraile5(), 100);
	}

	@Test
	public void sideTrailMileageCountsAlongTheSideTrailBesideTheMainLine() throws Exception {
		syncSeededTrail();
		// a side trail east from the main line, saved as SaveTrackTask saves a new track
		Track side = new Track().setId(0).setVersion(1).setName("Tarn cutoff").setDescription("Side trail.")
				.setTags(new HashSet<Tag>()).setPath(new Path().setId(0).setVersion(1));
		int[][] path = {{44068432, -121468268}, {44068432, -121440000}, {44068432, -121420000}};
		for (int[] p : path) {
			// Every path point gets zoom 5, the value GPXParser gives a track's ends.
			side.getPath().addToPathpoints(new PathPoint().setId(0).setVersion(1).setLate6(p[0]).setLone6(p[1]).setZlfo(5));
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		new TrackWrapper(side).write(ops, WriteParams.USER_META_ONLY);
		// Applied on this thread, so the track is stored before computeMileage runs.
		Utils.applyBatchAndNotify(ops, ApplyBatchParams.THIS_THREAD);

		// a place on its second stretch: miles along the side trail, then along the main line
		List<MileageCalculatorResult> res = MileageCalculator.getInstance(TRAIL_ID).get()
				.computeMileage(new LatLngE6(44068432, -121430000), IncludeTracks.WITH_EXTRA_TRACKS_INCLUDE_MAIN);
		// WITH_EXTRA_TRACKS_INCLUDE_MAIN returns the side-trail result first and the main-line
		// result second.
		assertEquals(2, res.size());
		Mileage m = res.get(0).getMileage();
		assertTrue(m.isIsextratrack());
		assertEquals("Tarn cutoff", m.getTrack_name());
		// The place lies between the second and third points. So along is the whole first stretch
		// plus the part of the second stretch up to -121430000.
		double along = MileageCalculator.distanceMilesSpherical(44068432, -121468268, 44068432, -121440000)
				+ MileageCalculator.distanceMilesSpherical(44068432, -121440000, 44068432, -121430000);
		assertEquals(1e5 * along, m.getMileagee5(), 1000);
		assertFalse(res.get(1).getMileage().isIsextratrack());
		assertEquals(801, res.get(1).getMileage().getTrack_id());
	}

	@Test
	public void walkMileagesFollowTheChosenTownsAndDirection() throws Exception {
		syncSeededTrail();
		// the first sync computed the walk the trail picker chose, Pine Hollow to Granite Gap,
		// between the towns' access points (Pine Hollow Trailhead 3001, Granite Gap Camp 3011)
		waitUntil("the first walk", () -> SP.getDef().getBoolean("WALK_COMPUTED", false), 20000);
		// The first sync computes the walk in the background, and WALK_COMPUTED marks it done.
		int pineHollow = storedMileage(3001), obsidianFlat = storedMileage(3006), graniteGap = storedMileage(3011);
		// Walk mileage counts from the start's access point, so Granite Gap is graniteGap minus
		// pineHollow into the walk.
		assertEquals(Optional.of(graniteGap - pineHollow), ComputeWalkMileagesTask.convertMileageForWalk(graniteGap));

		// settings: walk south from Obsidian Flat to Pine Hollow; the start is that town's access
		// point (Obsidian Flat Camp)
		SP.getDef().edit().putLong("SELECTED_START_TOWN_ID", 1500).putLong("SELECTED_END_TOWN_ID", 1000).commit();
		SettingsFragment.recomputeMileages();
		// The recompute runs in the background. OFFSET_MILEAGE_E5 reaching Obsidian Flat's mileage
		// shows the new start was applied.
		waitUntil("the walk", () -> SP.getDef().getInt("OFFSET_MILEAGE_E5", 0) == obsidianFlat, 20000);
		assertEquals(pineHollow, SP.getDef().getInt("END_ACCESS_MILEAGE_E5", -1));
		// Walking south, a place at 538662 is obsidianFlat minus 538662 into the walk. Granite Gap
		// lies behind the start and has no walk mileage.
		assertEquals(Optional.of(obsidianFlat - 538662), ComputeWalkMileagesTask.convertMileageForWalk(538662));
		assertEquals(Optional.absent(), ComputeWalkMileagesTask.convertMileageForWalk(graniteGap));

		// on a loop the same towns give the short way round anti-clockwise, and clockwise the
		// long way on past the end of the line
		SP.getDef().edit().putBoolean("IS_MAINLINE_CIRCULAR", true).putString("SELECTED_CIRCLE_DIRECTION", "Anti-Clockwise").commit();
		// The circular flag and direction are read at each conversion, with no recompute.
		assertEquals(Optional.of(obsidianFlat - 538662), ComputeWalkMileagesTask.convertMileageForWalk(538662));
		assertEquals(Optional.absent(), ComputeWalkMileagesTask.convertMileageForWalk(graniteGap));
		SP.getDef().edit().putString("SELECTED_CIRCLE_DIRECTION", "Clockwise").commit();
		assertEquals(Optional.of(graniteGap - obsidianFlat), ComputeWalkMileagesTask.convertMileageForWalk(graniteGap));
		// Clockwise passes Granite Gap and reaches the end of the line at 2795369, while the place
		// at 538662 falls outside the walk.
		assertEquals(Optional.of(2795369 - obsidianFlat), ComputeWalkMileagesTask.convertMileageForWalk(2795369));
		assertEquals(Optional.absent(), ComputeWalkMileagesTask.convertMileageForWalk(538662));
	}

	/** The main-line mileage the synced point carries. */
	private static int storedMileage(long pointId) throws Exception {
		// Reads the point as the user sees it and takes its first mileage.
		return new PointWrapper().read(pointId, Optional.absent(), false, true, ReadType.USER)
				.getMileages().iterator().next().getMileagee5();
	}

	private static Mileage mileageAt(int late6, int lone6) throws Exception {
		// Uses the trail in SELECTED_TRAIL, or 3 if none is set, and takes the first result of a
		// main-track-only query.
		return MileageCalculator.getInstance(SP.getDef().getLong("SELECTED_TRAIL", 3L)).get()
				.computeMileage(new LatLngE6(late6, lone6), IncludeTracks.MAIN_TRACK_ONLY).get(0).getMileage();
	}
}
