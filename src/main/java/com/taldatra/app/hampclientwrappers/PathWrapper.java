/*
 * Stores a Path with its ordered path points in the paths, paths_map, path_points and
 * path_points_map tables, and reads it back for a given track id and version. One write goes
 * straight to an SQLiteDatabase through compiled statements. The other queues the same rows as
 * ContentProviderOperations in a caller's list, and first gives proxy ids to a path or points that
 * have no id or id 0. When points are set, both writes replace the path's point mappings and keep
 * the late6/lone6 box of the points in fields that the four getters return. read resets mPath and
 * refills it through the content resolver's rawquery URI.
 */
package com.taldatra.app.hampclientwrappers;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.hamp.type.Path;
import com.taldatra.hamp.type.PathPoint;

import java.util.ArrayList;

/**
 * Holds one Path at a time; the bounds fields reflect only the most recent write that had path
 * points set.
 */
class PathWrapper {
	/**
	 * The column order in each statement fixes the bind indexes used in the write methods, e.g.
	 * index 5 of INSERT_PATHS is deleted and index 6 is dirty.
	 */
	private static final String INSERT_PATHS          = "INSERT INTO paths (id, version, changeset_id, owner_id, deleted, dirty) VALUES (?, ?, ?, ?, ?, ?)";
	private static final String INSERT_PATHS_MAP      = "INSERT INTO paths_map (track_id, track_version, path_id, path_version, dirty) VALUES (?, ?, ?, ?, ?)";
	private static final String INSERT_PATH_POINTS    = "INSERT INTO path_points (id, version, late6, lone6, eleme2, mainlinemileagee5, zlfo) VALUES (?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_PATH_POINTS_MAP= "INSERT INTO path_points_map (path_id, path_version, pp_id, pp_version, sequence_id) VALUES (?, ?, ?, ?, ?)";
	/**
	 * Run before the point inserts so that rewriting the same path id and version replaces its
	 * point list instead of adding a second set of sequence ids.
	 */
	private static final String DELETE_PATH_POINTS_MAP= "DELETE FROM path_points_map WHERE path_id=? AND path_version=?";
		
	private Path mPath = null;
	/**
	 * These stay 0 until a write runs with path points set; read leaves them as they are.
	 */
	private int mSwlate6 = 0;
	private int mSwlone6 = 0;
	private int mNelate6 = 0;
	private int mNelone6 = 0;
	
	PathWrapper() {
	}
	
	PathWrapper(Path newPath) {
		mPath = newPath;
	}
	
	public int getSwlate6() {
		return mSwlate6;
	}
	
	public int getSwlone6() {
		return mSwlone6;
	}
	
	public int getNelate6() {
		return mNelate6;
	}
	
	public int getNelone6() {
		return mNelone6;
	}
		
	/**
	 * Writes directly with compiled statements and stores the ids of the path and its points as
	 * given, with dirty always 0; with a null mPath nothing is written. The track id and version
	 * link the path to its track through paths_map.
	 */
	public PathWrapper write(@NonNull final SQLiteDatabase db, long track_id, long track_version, WriteParams wp) {
		if (mPath != null) {
			SQLiteStatement statement_path = db.compileStatement(INSERT_PATHS);	
			statement_path.bindLong(1, mPath.getId());
			statement_path.bindLong(2, mPath.getVersion());
			statement_path.bindLong(3, mPath.getChangeset_id());
			statement_path.bindLong(4, mPath.getOwner_id());
			statement_path.bindLong(5, mPath.getDeleted());
			statement_path.bindLong(6, 0); // dirty
			statement_path.executeInsert();		
	
			SQLiteStatement statement_paths_map = db.compileStatement(INSERT_PATHS_MAP);	
			statement_paths_map.bindLong(1, track_id);
			statement_paths_map.bindLong(2, track_version);
			statement_paths_map.bindLong(3, mPath.getId());
			statement_paths_map.bindLong(4, mPath.getVersion());
			statement_paths_map.bindLong(5, 0); // dirty
			statement_paths_map.executeInsert();		
	
			// When pathpoints is unset, the existing point mappings and bounds are left untouched;
			// when it is set but empty, the mappings are still deleted and build() runs with
			// nothing included.
			if (mPath.isSetPathpoints()) {
				MyLatLngBounds.Builder llbb = new MyLatLngBounds.Builder();
				
				// purge old path point mappings for current path and version
				SQLiteStatement statement_map_del = db.compileStatement(DELETE_PATH_POINTS_MAP);	
				statement_map_del.bindLong(1, mPath.getId());
				statement_map_del.bindLong(2, mPath.getVersion());
				statement_map_del.executeUpdateDelete();
				if (mPath.getPathpointsSize() > 0) {
					// Sequence ids start at 1 and follow list order, e.g. three points get 1, 2
					// and 3; read sorts by this column to restore that order.
					long max_sequence_id = 0;
					// Each statement is compiled once and rebound on every pass; every index is
					// rebound, so no value carries over from the previous point.
					SQLiteStatement statement_pp  = db.compileStatement(INSERT_PATH_POINTS);
					SQLiteStatement statement_map = db.compileStatement(INSERT_PATH_POINTS_MAP);	
					for (PathPoint pp : mPath.getPathpoints()) {
						++max_sequence_id;
						llbb.include(pp.getLate6(), pp.getLone6());
						statement_pp.bindLong(1, pp.getId());
						statement_pp.bindLong(2, pp.getVersion());
						statement_pp.bindLong(3, pp.getLate6());
						statement_pp.bindLong(4, pp.getLone6());
						statement_pp.bindLong(5, pp.getEleme2());
						statement_pp.bindLong(6, pp.getMainlinemileagee5());
						statement_pp.bindLong(7, pp.getZlfo());
						statement_pp.executeInsert();
							
						statement_map.bindLong(1, mPath.getId());
						statement_map.bindLong(2, mPath.getVersion());
						statement_map.bindLong(3, pp.getId());
						statement_map.bindLong(4, pp.getVersion());
						statement_map.bindLong(5, max_sequence_id);
						statement_map.executeInsert();
					}
				}
				MyLatLngBounds myllb = llbb.build();
				mSwlate6 = myllb.southwestlate6;
				mSwlone6 = myllb.southwestlone6;
				mNelate6 = myllb.northeastlate6;
				mNelone6 = myllb.northeastlone6;
			}
		}	
		return this;
	}

	/**
	 * Builds the same rows as ContentProviderOperations appended to oplist, and nothing reaches
	 * the database here. The append order is path, paths_map, point-map delete, then each point
	 * insert followed by its map row. Unlike the direct write, it changes mPath and its points in
	 * place when they lack ids, so the caller's objects end up carrying the proxy ids.
	 */
	public PathWrapper write(@NonNull final ArrayList<ContentProviderOperation> oplist, long track_id, long track_version, WriteParams wp) throws SQLException {
		if (mPath != null) {
			long dirty = 0;
			// A path with no id or id 0 gets a fresh proxy id, version 1 and dirty 1, and that id
			// is then used in the paths_map row and in every point map row below; a path that
			// already has an id keeps dirty 0.
			if (!mPath.isSetId() || (mPath.getId() == 0)) {
				mPath.setId(ProxyIDWrapper.getInstance().getNewProxyID());
				mPath.setVersion(1L);
				dirty = 1;
			}
			
			ContentValues cv = new ContentValues();
			cv.put("id", mPath.getId());
			cv.put("version", mPath.getVersion());
			cv.put("changeset_id", mPath.getChangeset_id());
			cv.put("owner_id", mPath.getOwner_id());
			cv.put("deleted", mPath.getDeleted());
			cv.put("dirty", dirty);
			ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(MasterContract.Paths.CONTENT_URI).withValues(cv);
			oplist.add(cpo.build());
			
			ContentValues mapValues = new ContentValues();
			mapValues.put("track_id", track_id);
			mapValues.put("track_version", track_version);
			mapValues.put("path_id", mPath.getId());
			mapValues.put("path_version", mPath.getVersion());
			mapValues.put("dirty", 0);
			ContentProviderOperation.Builder mapCpo = ContentProviderOperation.newInsert(MasterContract.PathsMap.CONTENT_URI).withValues(mapValues);
			oplist.add(mapCpo.build());	
				
			if (mPath.isSetPathpoints()) {
				MyLatLngBounds.Builder llbb = new MyLatLngBounds.Builder();
				
				// purge old path point mappings for current path and version
				ContentProviderOperation.Builder cpo0 = ContentProviderOperation.newDelete(MasterContract.PathPointsMap.CONTENT_URI)
						.withSelection("path_id=? AND path_version=?",
								           new String[]{String.valueOf(mPath.getId()),
								                        String.valueOf(mPath.getVersion())});				
				oplist.add(cpo0.build());

				if (mPath.getPathpointsSize() > 0) {
					// One proxy id is taken per call and counted down for each point lacking an
					// id, e.g. a proxy id of -10 gives three new points -10, -11 and -12; points
					// that already have ids use up no value.
					long proxyID = ProxyIDWrapper.getInstance().getNewProxyID();
					long max_sequence_id = 0;
					for (PathPoint pp : mPath.getPathpoints()) {
						++max_sequence_id;
						
						if (!pp.isSetId() || (pp.getId() == 0)) {
							pp.setId(proxyID--);
							pp.setVersion(1L);
						}

						// Every point is fed to the bounds builder, whether or not it was just
						// given an id.
						llbb.include(pp.getLate6(), pp.getLone6());

						ContentValues ppValues = new ContentValues();
						ppValues.put("id", pp.getId());
						ppValues.put("version", pp.getVersion());
						ppValues.put("late6", pp.getLate6());
						ppValues.put("lone6", pp.getLone6());
						ppValues.put("eleme2", pp.getEleme2());
						ppValues.put("mainlinemileagee5", pp.getMainlinemileagee5());
						ppValues.put("zlfo", pp.getZlfo());
						ContentProviderOperation.Builder cpo2 = ContentProviderOperation.newInsert(MasterContract.PathPoints.CONTENT_URI).withValues(ppValues);
						oplist.add(cpo2.build());
					
						ContentValues mapPpValues = new ContentValues();
						mapPpValues.put("path_id", mPath.getId());
						mapPpValues.put("path_version", mPath.getVersion());
						mapPpValues.put("pp_id", pp.getId());
						mapPpValues.put("pp_version", pp.getVersion());
						mapPpValues.put("sequence_id", max_sequence_id);
						ContentProviderOperation.Builder cpo3 = ContentProviderOperation.newInsert(MasterContract.PathPointsMap.CONTENT_URI).withValues(mapPpValues);
						oplist.add(cpo3.build());
					}
				}
				MyLatLngBounds myllb = llbb.build();
				mSwlate6 = myllb.southwestlate6;
				mSwlone6 = myllb.southwestlone6;
				mNelate6 = myllb.northeastlate6;
				mNelone6 = myllb.northeastlone6;
			}
		}					
		return this;
	}

	/**
	 * Looks up the single path mapped to the track id and version (LIMIT 1) and returns null when
	 * the cursor is null or has no row. With withAllCrumbs, the ordered points are then loaded
	 * into the same Path.
	 */
	@Nullable
	public Path read(long track_id, long track_version, boolean withAllCrumbs, final ReadType readType) throws SQLException {
		// Cleared first so that a lookup finding no row returns null instead of the Path from an
		// earlier call.
		this.mPath = null;
					
		String query = "SELECT p.id, p.version, p.changeset_id, p.owner_id, p.deleted"
				+ " FROM paths_map m"
				+ " LEFT JOIN paths p"
					+ " ON (m.path_id=p.id AND"
					      + " m.path_version=p.version) "
				+ " WHERE m.track_id=" + track_id + " AND"
				      + " m.track_version=" + track_version
				+ " LIMIT 1";

		// try-with-resources closes the cursor, including on the early return below.
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(
				MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", query).build(),
				null, null, null, null)) {
			if (c!=null && c.getCount() != 0 && c.moveToFirst()) {
				// get path information
				long path_id = c.getLong(c.getColumnIndexOrThrow("id"));
				long path_version = c.getLong(c.getColumnIndexOrThrow("version"));
				long path_changeset_id = c.getLong(c.getColumnIndexOrThrow("changeset_id"));
				long path_owner_id = c.getLong(c.getColumnIndexOrThrow("owner_id"));
				long path_deleted = c.getLong(c.getColumnIndexOrThrow("deleted"));

				this.mPath = new Path().setId(path_id).
					setVersion(path_version).
					setChangeset_id(path_changeset_id).
					setOwner_id(path_owner_id).
					setDeleted(path_deleted);
			} else {
				return this.mPath;
			}
		}
		if ((mPath != null) && (withAllCrumbs)) {
			long path_id = mPath.getId();
			long path_version = mPath.getVersion();
			// The join on pp_id and pp_version picks the point row of the exact version that was
			// mapped, and ORDER BY sequence_id gives back the order in which a write stored the
			// points.
			query = "SELECT late6, lone6, eleme2, mainlinemileagee5, zlfo"
					+ " FROM path_points_map ppm"
					+ " LEFT JOIN path_points"
						+ " ON (ppm.pp_id=path_points.id AND"
							+ " ppm.pp_version=path_points.version)"
					+ " WHERE ppm.path_id=" + path_id + " AND"
							+ " ppm.path_version=" + path_version
					+ " ORDER BY ppm.sequence_id ASC";

			try (Cursor c2 = MyApplication.getInstance().getContentResolver().query(
					MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", query).build(),
					null, null, null, null)) {
				// When there are no point rows, setPathpoints is never called for this Path.
				if (c2!=null && c2.getCount() != 0) {
					// The points are added to mPath; the id, version and other fields read
					// above are kept.
					mPath.setPathpoints(new ArrayList<PathPoint>());
					while (c2.moveToNext()) {
						PathPoint pp = getPathPointFromCursor(c2);
						mPath.addToPathpoints(pp);
					}
				}
			}
		}
		return this.mPath;
	}

	/**
	 * Fills only the five value columns with getInt, so these points carry no id or version;
	 * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
	 * cursor.
	 */
	private PathPoint getPathPointFromCursor(final Cursor c) throws IllegalArgumentException, SQLException{
		PathPoint pp = new PathPoint().setLate6(c.getInt(c.getColumnIndexOrThrow("late6"))).
				           setLone6(c.getInt(c.getColumnIndexOrThrow("lone6"))).
				           setEleme2(c.getInt(c.getColumnIndexOrThrow("eleme2"))).
				           setMainlinemileagee5(c.getInt(c.getColumnIndexOrThrow("mainlinemileagee5"))).
				           setZlfo(c.getInt(c.getColumnIndexOrThrow("zlfo")));
		return pp;
	}		
}
