/*
 * Writes an ordered list of crumbs for one history version and reads that list back. It also
 * records the bounding box of the written coordinates. Both write overloads follow the same order:
 * they clear the history's crumbs_map rows, then add one map row per crumb with a 1-based sequence
 * number. Next they pass the crumb's mileages to MileageWrapper and upsert the crumb row. One
 * overload runs this directly on a SQLiteDatabase, and the other only appends
 * ContentProviderOperations for the caller to apply. read joins map, crumb, mileage and track
 * rows, and folds the several rows of one crumb into a single Crumb carrying all its mileages.
 */
package com.taldatra.app.hampclientwrappers;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Crumb;
import com.taldatra.hamp.type.Mileage;

import java.util.ArrayList;
import java.util.List;

public class CrumbsListWrapper {

	/**
	 * The list to write, or the list built by the last read (null when that read found no rows).
	 */
	private List<Crumb> mCrumbs;

	private static final String DELETE_MAP="DELETE FROM crumbs_map WHERE history_id=? AND history_version=?";
	private static final String UPSERT_MAP="INSERT OR REPLACE INTO crumbs_map (history_id, history_version, sequence_id, crumb_id, crumb_version) VALUES (?, ?, ?, ?, ?)";
	private static final String UPSERT_CRUMB="INSERT OR REPLACE INTO crumbs (id, version, changeset_id, late6, lone6, eleme2, mainlinemileagee5, tm, speed, bearing, accuracym, satellites, provider, zlfo, deleted, dirty) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * These four corners are set only by a write whose list is non-null, so the getters return 0
	 * before any such write.
	 */
	private int mSwlate6 = 0;
	private int mSwlone6 = 0;
	private int mNelate6 = 0;
	private int mNelone6 = 0;

	public CrumbsListWrapper() {
	}

	public CrumbsListWrapper(List<Crumb> crumbs) {
		mCrumbs = crumbs;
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
	 * Returns this so the bounds getters can be chained after the write.
	 */
	public CrumbsListWrapper write(@NonNull SQLiteDatabase db, long history_id, long history_version, long changeset_id, WriteType writeType) throws SQLException {
		// A null list skips everything, including the map delete, and leaves the previous bounds
		// in place.
		if (mCrumbs != null) {
			SQLiteStatement statement_delete_map = db.compileStatement(DELETE_MAP);
			statement_delete_map.bindLong(1, history_id);
			statement_delete_map.bindLong(2, history_version);
			// Only the map rows for this history version are removed; crumb rows themselves are
			// never deleted here, so crumbs dropped from the list simply become unmapped.
			statement_delete_map.executeUpdateDelete();

			final MyLatLngBounds.Builder llbb = new MyLatLngBounds.Builder();
			long max_sequence_id = 0L;
			for (Crumb c : mCrumbs) {
				// Sequence numbers follow list order and start at 1, e.g. a three-crumb list is
				// mapped as 1, 2, 3.
				max_sequence_id += 1L;
				llbb.include(c.getLate6(), c.getLone6());

				SQLiteStatement statement_upsert_map = db.compileStatement(UPSERT_MAP);
				statement_upsert_map.bindLong(1, history_id);
				statement_upsert_map.bindLong(2, history_version);
				statement_upsert_map.bindLong(3, max_sequence_id);
				statement_upsert_map.bindLong(4, c.getId());
				statement_upsert_map.bindLong(5, c.getVersion());
				statement_upsert_map.executeInsert();				

				MileageWrapper mileagewrapper = new MileageWrapper(c.getMileages());
				mileagewrapper.write(db, c.getId(), c.getVersion(), changeset_id);				
				
				SQLiteStatement statement_upsert_crumb = db.compileStatement(UPSERT_CRUMB);
				statement_upsert_crumb.bindLong(1, c.getId());
				statement_upsert_crumb.bindLong(2, c.getVersion());
				statement_upsert_crumb.bindLong(3, changeset_id);
				statement_upsert_crumb.bindLong(4, c.getLate6());
				statement_upsert_crumb.bindLong(5, c.getLone6());
				statement_upsert_crumb.bindLong(6, c.getEleme2());
				statement_upsert_crumb.bindLong(7, c.getMainlinemileagee5());
				
				// Unset optional fields are bound as NULL, so replacing an existing row clears its
				// old value instead of keeping it.
				if (c.isSetTime()) {
					statement_upsert_crumb.bindLong(8, c.getTime());					
				} else {
					statement_upsert_crumb.bindNull(8);
				}
				
				if (c.isSetSpeed()) {
					statement_upsert_crumb.bindDouble(9, c.getSpeed());
				} else {
					statement_upsert_crumb.bindNull(9);
				}
				
				if (c.isSetBearing()) {
					statement_upsert_crumb.bindDouble(10, c.getBearing());
				} else {
					statement_upsert_crumb.bindNull(10);
				}
				
				if (c.isSetAccuracym()) {
					statement_upsert_crumb.bindDouble(11, c.getAccuracym());
				} else {
					statement_upsert_crumb.bindNull(11);
				}
				
				if (c.isSetSatellites()) {
					statement_upsert_crumb.bindLong(12, c.getSatellites());
				} else {
					statement_upsert_crumb.bindNull(12);
				}
					
				if (c.isSetProvider()) {
					statement_upsert_crumb.bindString(13, c.getProvider());
				} else {
					statement_upsert_crumb.bindNull(13);
				}
				
				statement_upsert_crumb.bindLong(14, c.getZlfo()); 
				statement_upsert_crumb.bindLong(15, c.getDeleted());
				// dirty is 1 for USER writes and 0 for every other write type.
				if (writeType == WriteType.USER) {
					statement_upsert_crumb.bindLong(16, 1);					
				} else {
					statement_upsert_crumb.bindLong(16, 0);
				}
				statement_upsert_crumb.executeInsert();
			}
			final MyLatLngBounds myllb = llbb.build();
			mSwlate6 = myllb.southwestlate6;
			mSwlone6 = myllb.southwestlone6;
			mNelate6 = myllb.northeastlate6;
			mNelone6 = myllb.northeastlone6;
		}
		return this;
	}
	
	/**
	 * Nothing runs against the database here. The operations are appended in order (one map
	 * delete, then per crumb a map insert, its mileage operations and a crumb update), so applying
	 * them as a batch keeps the delete before the inserts. The bounds are computed at once,
	 * whether or not the batch is ever applied.
	 */
	public CrumbsListWrapper write(@NonNull ArrayList<android.content.ContentProviderOperation> oplist, 
			long history_id, 
			long history_version, 
			long changeset_id, 
			WriteType writeType) throws IllegalArgumentException, SQLException {
		
		if (mCrumbs != null) {
			final MyLatLngBounds.Builder llbb = new MyLatLngBounds.Builder();
			long max_sequence_id = 0L;

			Uri uriDelete = MasterContract.CrumbsMap.CONTENT_URI;
			ContentProviderOperation.Builder cpo1 = ContentProviderOperation
					.newDelete(uriDelete)
					.withSelection("history_id=? AND history_version=?", 
							new String[] {
							String.valueOf(history_id),
							String.valueOf(history_version)});

			// The delete must be queued before any map insert, since it matches every map row of
			// this history version.
			oplist.add(cpo1.build());

			for (Crumb c : mCrumbs) {
				max_sequence_id += 1L;
				llbb.include(c.getLate6(), c.getLone6());
				
				ContentValues cv2 = new ContentValues();
				cv2.put("history_id", history_id);
				cv2.put("history_version", history_version);
				cv2.put("sequence_id", max_sequence_id);
				cv2.put("crumb_id", c.getId());
				cv2.put("crumb_version", c.getVersion());

				Uri uriUpsert2 = MasterContract.CrumbsMap.CONTENT_URI;
				ContentProviderOperation.Builder cpo2 = ContentProviderOperation
						.newInsert(uriUpsert2)
						.withValues(cv2);

				oplist.add(cpo2.build());
				Log.e("e", "Writing crumb map for crumb " + c);
				
				MileageWrapper mileagewrapper = new MileageWrapper(c.getMileages());
				mileagewrapper.write(oplist, c.getId(), c.getVersion(), changeset_id);				
				
				ContentValues cv = new ContentValues();
				cv.put("id", c.getId());
				cv.put("version", c.getVersion());
				cv.put("changeset_id", changeset_id);
				cv.put("late6", c.getLate6());
				cv.put("lone6", c.getLone6());
				cv.put("eleme2", c.getEleme2());
				cv.put("mainlinemileagee5", c.getMainlinemileagee5());
				
				if (c.isSetTime()) {
					cv.put("tm", c.getTime());					
				} else {
					cv.putNull("tm");
				}
				
				if (c.isSetSpeed()) {
					cv.put("speed", c.getSpeed());
				} else {
					cv.putNull("speed");
				}
				
				if (c.isSetBearing()) {
					cv.put("bearing", c.getBearing());
				} else {
					cv.putNull("bearing");
				}
				
				if (c.isSetAccuracym()) {
					cv.put("accuracym", c.getAccuracym());
				} else {
					cv.putNull("accuracym");
				}
				
				if (c.isSetSatellites()) {
					cv.put("satellites", c.getSatellites());
				} else {
					cv.putNull("satellites");
				}
					
				if (c.isSetProvider()) {
					cv.put("provider", c.getProvider());
				} else {
					cv.putNull("provider");
				}
				
				cv.put("zlfo", c.getZlfo());
				cv.put("deleted", c.getDeleted());
				
				// Unlike the direct write, a non-USER write leaves dirty out of the values rather
				// than setting it to 0.
				if (writeType == WriteType.USER) {
					cv.put("dirty", 1);					
				}
				
				Log.e("e", "Writing crumb " + c);
				
				// The update's selection matches on id alone, not on id and version.
				Uri uriUpsert = MasterContract.Crumbs.CONTENT_URI.buildUpon().appendQueryParameter("upsert", "true").build();
				ContentProviderOperation.Builder cpo = ContentProviderOperation
						.newUpdate(uriUpsert)
						.withValues(cv)
						.withSelection("id=?", new String[]{String.valueOf(c.getId())});

				oplist.add(cpo.build());
			}
			final MyLatLngBounds myllb = llbb.build();
			mSwlate6 = myllb.southwestlate6;
			mSwlone6 = myllb.southwestlone6;
			mNelate6 = myllb.northeastlate6;
			mNelone6 = myllb.northeastlone6;
		}
		return this;
	}

	/**
	 * Returns null when the cursor is null or empty; otherwise one Crumb per distinct id and
	 * version, in the query's order.
	 */
	@Nullable public List<Crumb> read(long history_id, long history_version) throws IllegalArgumentException, SQLException {
		mCrumbs = null;
			// The LEFT JOINs yield one row per crumb and mileage pair, with the track name from
			// that track's highest version. The c.deleted=0 filter also drops map rows with no
			// matching crumb, since their c.deleted is NULL. The history id and version are longs
			// concatenated into the SQL.
			String query = "SELECT " +
				    "c.id, " +
					"c.version, " +
				    "c.late6, " +
				    "c.lone6, " +
				    "c.eleme2, " +
					"c.mainlinemileagee5, " +
					"c.tm, " +
					"c.speed, " +
					"c.bearing, " +
					"c.accuracym, " +
					"c.satellites, " +
					"c.provider, " +
					"c.zlfo, " +
					"c.deleted, " + 
					"c.dirty, " +
					"b.track_id track_id, " +
					" m.sequence_id sequence_id, " +
					" b.selector_id, " +
					"b.mileagee5, " +
					"b.milesfromtraile5, " +
					"b.bearingfromtraile6, " +
					"b.isextratrack, " +
					"b.elevme2attrail, " +
					"b.elevgainme2attrail, " +
					"b.elevlossme2attrail, " +
					"t.name track_name " +
				    "FROM crumbs_map m " +
				    "LEFT JOIN crumbs c " +
				    "ON (m.crumb_id = c.id AND m.crumb_version = c.version) " +
				    "LEFT JOIN mileages b " +
				    "ON (c.id = b.target_id AND c.version = b.target_version) " +
				    "LEFT JOIN tracks t " +
				    "ON (t.id = b.track_id AND t.version=(SELECT MAX(version) FROM tracks WHERE tracks.id=b.track_id)) " +
					"LEFT JOIN selectors " +
					"ON (b.selector_id = selectors.id ) " +
				    "WHERE m.history_id=" + history_id + " AND m.history_version=" + history_version + " " +
				    "AND c.deleted=0 " +
				    "ORDER BY tm ASC, b.selector_id ASC;";
			
			// The whole SQL text travels to the master provider as the rawquery parameter of the
			// base URI.
			try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", query).build(), null, null, null, null)) {
				if (c != null && c.getCount() != 0) {
					mCrumbs = new ArrayList<>();
					while (c.moveToNext()) {
						Crumb cr = getCrumbFromCursor(c);
						// When no mileage comes back for the row, the crumb is still kept, just
						// without a mileage from that row.
						Mileage m = new MileageWrapper().getMileageFromCursor(c);
						boolean exists = false;
	            		// The merge is a linear search by id and version. For example, a crumb
	            		// with three mileages arrives as three rows: the first adds the crumb, and
	            		// the next two only add their mileage to it.
	            		for (Crumb t : mCrumbs) {
	            			if (equals(t, cr)) {
	            				if (m != null) {
	            					t.addToMileages(m);
	            				}
	            				exists = true;
	            				break;
	            			}
	            		}
	            		if (!exists) {
		            		if (m != null) {
		    					cr.addToMileages(m);
		    				}
		            		mCrumbs.add(cr);
	            		}
					}	
				}
			} 
			return mCrumbs;
	}

	
	/**
	 * Optional columns that are NULL leave the matching field unset. changeset_id and dirty are
	 * not read back into the Crumb.
	 */
	private Crumb getCrumbFromCursor(Cursor c) throws IllegalArgumentException, SQLException {
		Crumb ret = new Crumb()
			.setId(c.getLong(c.getColumnIndexOrThrow("id")))
			.setVersion(c.getLong(c.getColumnIndexOrThrow("version")))
			.setLate6(c.getInt(c.getColumnIndexOrThrow("late6")))
			.setLone6(c.getInt(c.getColumnIndexOrThrow("lone6")))
			.setEleme2(c.getInt(c.getColumnIndexOrThrow("eleme2")))
			.setMainlinemileagee5(c.getInt(c.getColumnIndexOrThrow("mainlinemileagee5")))
			.setZlfo(c.getInt(c.getColumnIndexOrThrow("zlfo")))
			.setDeleted(c.getLong(c.getColumnIndexOrThrow("deleted")))
			;

		if (!c.isNull(c.getColumnIndexOrThrow("tm"))) {
			ret.setTime(c.getLong(c.getColumnIndexOrThrow("tm")));
		}		
		if (!c.isNull(c.getColumnIndexOrThrow("speed"))) {
			ret.setSpeed(c.getDouble(c.getColumnIndexOrThrow("speed")));
		}		
		if (!c.isNull(c.getColumnIndexOrThrow("bearing"))) {
			ret.setBearing(c.getDouble(c.getColumnIndexOrThrow("bearing")));
		}		
		if (!c.isNull(c.getColumnIndexOrThrow("accuracym"))) {
			ret.setAccuracym(c.getDouble(c.getColumnIndexOrThrow("accuracym")));
		}		
		if (!c.isNull(c.getColumnIndexOrThrow("satellites"))) {
			ret.setSatellites(c.getInt(c.getColumnIndexOrThrow("satellites")));
		}		
		if (!c.isNull(c.getColumnIndexOrThrow("provider"))) {
			ret.setProvider(c.getString(c.getColumnIndexOrThrow("provider")));
		}		
			

		return ret;
	}

	
	/**
	 * Compares every stored field plus the mileage lists, which may be in any order. Provider
	 * matches only when both sides have it unset, or both have it set and equal. Either argument
	 * being null gives false.
	 */
	static boolean compareCrumbs(@Nullable Crumb a, @Nullable Crumb b){
		if (a == null || b == null) return false;
		else {
			boolean equals = true;			
		    if(a.getId() != b.getId()) return false;
		    if(a.getVersion() != b.getVersion()) return false;		    
		    if(a.getLate6() != b.getLate6()) return false;
		    if(a.getLone6() != b.getLone6()) return false;
		    if(a.getEleme2() != b.getEleme2()) return false;
		    if(a.getMainlinemileagee5() != b.getMainlinemileagee5()) return false;
		    if(a.getTime() != b.getTime()) return false;
		    if(a.getSpeed() != b.getSpeed()) return false;
		    if(a.getBearing() != b.getBearing()) return false;
		    if(a.getAccuracym() != b.getAccuracym()) return false;
		    if(a.getSatellites() != b.getSatellites()) return false;
		    
			boolean a_present_provider = a.isSetProvider();
			boolean b_present_provider = b.isSetProvider();
			if ((a_present_provider || b_present_provider)) {
				if (!(a_present_provider && b_present_provider)){
					equals = false;
				} else {
					if (!a.getProvider().equals(b.getProvider()))
						equals = false;
				}
			}
		    if (!Utils.compareListsRegardlessOfOrder(a.getMileages(), b.getMileages())) return false;
		    if(a.getZlfo() != b.getZlfo()) return false;		    
		    if(a.getDeleted() != b.getDeleted()) return false;		    

		    return equals;
		}
	}

	
	/**
	 * Identity check by id and version. A field counts only if it is set on at least one side, and
	 * then both must have it with the same value. For example, id 5 version 2 against id 5 version
	 * 3 gives false, and two crumbs with neither field set match.
	 */
	private boolean equals(Crumb c1, Crumb c2) {
		if (c1 == null || c2 == null) return false;
		boolean equals = true;
		boolean c1_present_id = c1.isSetId();
		boolean c2_present_id = c2.isSetId();
		if ((c1_present_id || c2_present_id)) {
			if (!(c1_present_id && c2_present_id)){
				equals = false;
			} else {
				if (c1.getId() != c2.getId())
					equals = false;
			}
		} 
		if (equals == false) return false;
		boolean c1_present_version = c1.isSetVersion();
		boolean c2_present_version = c2.isSetVersion();
		if ((c1_present_version || c2_present_version)) {
			if (!(c1_present_version && c2_present_version)){
				equals = false;
			} else {
				if (c1.getVersion() != c2.getVersion())
					equals = false;
			}
		} 
		return equals;
	}
	

}
