/*
 * Builds a raw SQL query for the path points of the selected trail and packs it into a
 * SpecifiedQuery whose URI carries the SQL as the rawquery parameter, with every other field null
 * or 0. Each point is joined through its path map and path to the track it belongs to and the
 * selector_map rows of that track.
 */
package com.taldatra.app.loaders;

import android.net.Uri;

import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.contentproviders.MasterHelper;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

public class TrackForMapFragmentLoader {

	public static MasterHelper.SpecifiedQuery constructSpecifiedQueryStatic(
			String selection, String[] selectionArgs) {
		
		// The selector id from SP.getDef() under SELECTED_TRAIL is written into the SQL text;
		// selection must be non-null since length() is called on it, and an empty one adds no
		// WHERE to the inner subquery. The outer WHERE tests columns of left-joined tables, so
		// rows lacking a non-deleted newest track version linked to this selector are dropped, as
		// comparisons with NULL are not true.
		long selector_id = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);

		// each path point has a map. with a sequence_id.
		String rawInternal = "SELECT "
				+ "pp.id" + " id, " + "ppm.sequence_id" + " sequence_id, "
				+ "t.id" + " track_id, " + "pp.late6" + " late6, " + "pp.lone6"
				+ " lone6, " + "pp.zlfo" + " zlfo " + "FROM "
				+ "(SELECT * FROM path_points "
				+ (selection.length() > 0 ? "WHERE " + selection : "")
				+ ") pp "
				+ "LEFT JOIN path_points_map ppm ON (ppm.pp_id = pp.id AND ppm.pp_version = pp.version) "
				+ "LEFT JOIN paths_map pm ON (pm.path_id=ppm.path_id AND pm.path_version=ppm.path_version) "
				+ "LEFT JOIN tracks t ON (t.id=pm.track_id AND t.version=pm.track_version) "
				+ "LEFT JOIN selector_map sm ON (sm.target_id=t.id AND sm.target_version=t.version) "
				+ "WHERE t.version=(SELECT MAX(version) FROM tracks WHERE id=t.id) "
				+ "AND t.deleted=0 "
				+ "AND sm.selector_id=" + selector_id + " "
				+ "ORDER BY t.id ASC, t.version ASC, ppm.sequence_id ASC;";
		// Rows come ordered by track id, version and sequence_id, so each track's points arrive
		// together in path order.
		Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon()
				.appendQueryParameter("rawquery", rawInternal).build();
		return new MasterHelper.SpecifiedQuery(uri, null, null, null, null, 0, 0);
	}
}
