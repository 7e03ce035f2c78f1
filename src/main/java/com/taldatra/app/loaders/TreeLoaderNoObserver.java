package com.taldatra.app.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Log;

import com.taldatra.app.adapters.lists.Tree;
import com.taldatra.app.adapters.lists.TreeResult;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.filtering.CursorWTree;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.SortEnum;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Datatype;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import org.greenrobot.eventbus.EventBus;

/*
 * This Loader queries the MasterContract directly.
 * 
 * Towns and their children are merged into one query while the rest (points and
 * tracks) are retrieved in separate queries.
 * 
 * This runs on a separate thread (runs several database queries and the
 * required merge operation).
 * 
 * Cursors are from: 1. tracks query 2. towns and children query
 * 3. points query
 * 
 * In loadInBackground all cursors are converted into a CursorWTree.
 */
public class TreeLoaderNoObserver extends AsyncTaskLoader<Cursor>{

	/**
	 * Guarded by the loader's monitor; it is non-null only while loadInBackground is between its
	 * two synchronized blocks, so a cancel from another thread reaches the running queries.
	 */
	CancellationSignal mCancellationSignal;
	/**
	 * Last cursor handed to deliverResult; redelivered by onStartLoading and closed by onReset.
	 */
	Cursor mCursor;

	/**
	 * Builds the ORDER BY clause. Any value other than BY_MILEAGE, null included, sorts by name
	 * ignoring case. The mileage column name only exists in the towns and points queries, not the
	 * tracks query.
	 */
	private static String sort(SortEnum sort_type){
		if (sort_type == SortEnum.BY_RECORD_NAME){
			return "name COLLATE NOCASE ASC";
		} else if (sort_type == SortEnum.BY_MILEAGE){
			return "mainmileagee5 ASC";
		} else {
			return "name COLLATE NOCASE ASC";
		}
	}

	/**
	 * sort_type is not stored; the sort order is read again from preferences on each load.
	 */
	public TreeLoaderNoObserver(Context context, SortEnum sort_type) {
		super(context);
	}

	@Override
	public void cancelLoadInBackground(){
		// Let the base class mark the load as canceled first so a load that has not yet created
		// its signal sees isLoadInBackgroundCanceled() and throws.
		super.cancelLoadInBackground();

		synchronized(this){
			if (mCancellationSignal != null){
				mCancellationSignal.cancel();
			}
		}
	}

	@Override
	public Cursor loadInBackground(){
		Cursor tracksCursor = null;
		Cursor townsCursor = null;
		Cursor pointsCursor = null;
		synchronized(this) {
			// Check and creation of the signal happen under the same lock as
			// cancelLoadInBackground, so a cancel cannot slip between them unseen.
			if (isLoadInBackgroundCanceled()){
				throw new OperationCanceledException();
			}

			mCancellationSignal = new CancellationSignal();
		}
		CursorWTree theCWT = null;
		try {
			// Default selector 3 when no trail has been chosen. The value is concatenated straight
			// into the SQL below, so it must stay a long.
			long selectorId = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);

			/* Get the tracks of the currently selected trail. */
			String rawTrackQ = "SELECT t.id id, " +
					"t.version version, " +
					"t.name name, " +
					"t.description, " +
					"t.swlate6, " +
					"t.swlone6, " +
					"t.nelate6, " +
					"t.nelone6, " +
					"group_concat(tags.k,\"\u001f\") ks, " +
					"group_concat(tags.v,\"\u001f\") vs, " +
					"selectors.id selector_id, " +
					"selectors.shortname mileage_selector_shortname " + 
					"FROM (SELECT id, MAX(version) version, name, description, swlate6, swlone6, nelate6, nelone6 " + 
					"FROM tracks " +
					"GROUP BY id " +
					"HAVING deleted=0) t " +
					"LEFT JOIN (SELECT node_id, sequence_id " +
					"FROM relation_members " +
					" LEFT JOIN " +
					" (SELECT id, MAX(version) version " +
					"FROM relations " +
					"  LEFT JOIN selector_map SM ON (SM.target_id=relations.id AND SM.target_version=relations.version) " + 
					"  LEFT JOIN tags ON (tags.target_id=relations.id AND tags.target_version=relations.version) " + 
					"  WHERE SM.selector_id="+SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID)+" "  + 
					"  AND tags.k='type' " +
					"AND tags.v='path' " +
					"GROUP BY relations.id) rels " +
					" ON (relation_members.relation_id=rels.id AND relation_members.relation_version=rels.version) " +
					") RM " +
					"ON ( t.id=RM.node_id ) " +
					"LEFT JOIN tags " +
					"ON (tags.target_id=t.id " +
					"AND tags.target_version=t.version) " +
					"LEFT JOIN resource_map " +
					"ON ( resource_map.target_id = t.id AND resource_map.target_version = t.version ) " +
					"LEFT JOIN resources " +
					"ON ( resource_map.resource_id = resources.id AND resource_map.resource_version = resources.version ) " +
					"LEFT JOIN selector_map " +
					"ON ( t.id = selector_map.target_id AND t.version = selector_map.target_version AND selector_map.selector_id=" + selectorId + " ) " +
					"LEFT JOIN selectors " +
					"ON ( selectors.id = selector_map.selector_id ) " +
					"GROUP BY t.id " +
					"HAVING selectors.id="+selectorId+" " ;

			// The provider receives the whole SQL text as the "rawquery" parameter of the base
			// URI; projection, selection and sort arguments are left null.
			Uri tracksAndRoutesUri = MasterContract.BASE_CONTENT_URI.buildUpon()
					.appendQueryParameter("rawquery", rawTrackQ)
					.build();

			// Passing the signal lets cancelLoadInBackground abort the query; the resolver then
			// throws OperationCanceledException, which is not caught here and propagates after the
			// finally block closes any open cursors.
			tracksCursor = getContext().getContentResolver().query(tracksAndRoutesUri, null, null, null, null, mCancellationSignal);

			// Note: dependency on selector id, no other filtering done using group by (since there are family children repeated, we don't want those).
			String rawTownQ = 
					"SELECT " + Datatype.RELATION.getValue() + " datasetType, a.id id, a.version version, a.name name, a.description description, late6, lone6, eleme2, " +
							"a.children children, a.child_ksvs child_ksvs, a.tsize tsize, " +
							// Mileage data: there should only be at most two mileages.
							"bmain.track_id maintrackid, bmain.mileagee5  mainmileagee5,  bmain.milesfromtraile5  mainmilesfromtraile5,  bmain.bearingfromtraile6  mainbearingfromtraile6, " +
							"bextra.track_id extratrackid, bextra.mileagee5 extramileagee5, bextra.milesfromtraile5 extramilesfromtraile5, bextra.bearingfromtraile6 extrabearingfromtraile6, " +
							"(SELECT name FROM (SELECT name, MAX(version) FROM tracks WHERE id=bextra.track_id GROUP BY id) ) extratrackname, " +
							// Photos.
							"(SELECT id FROM resources WHERE id IN (SELECT resource_id FROM resource_map rm WHERE rm.target_id=a.id AND rm.target_version=a.version) " +
							"GROUP BY id HAVING deleted=0 AND (mime='image/jpeg' OR mime='image/png' OR mime='image/gif') ORDER BY id DESC LIMIT 1) photo_id, " +
							"(SELECT data_version FROM resources WHERE id IN (SELECT resource_id FROM resource_map rm WHERE rm.target_id=a.id AND rm.target_version=a.version) " +
							"GROUP BY id HAVING deleted=0 AND (mime='image/jpeg' OR mime='image/png' OR mime='image/gif') ORDER BY id DESC LIMIT 1) photo_data_version " +
							"FROM towns_and_children a " +
							// If bmain returns a record it is the main mileage.
							"LEFT JOIN mileages AS bmain ON " +
							"(bmain.isextratrack = 0 AND a.id = bmain.target_id AND a.version = bmain.target_version AND bmain.selector_id=" + selectorId + ") " +
							// If bextra returns a record it is an extra mileage.
							"LEFT JOIN mileages AS bextra ON " +
							"(bextra.isextratrack = 1 AND a.id = bextra.target_id AND a.version = bextra.target_version AND bextra.selector_id=" + selectorId + ") " +
							"LEFT JOIN selector_map AS s ON " +
							"(a.id = s.target_id AND a.version = s.target_version AND s.selector_id="+selectorId+") " +
							"GROUP BY a.id " +
							"HAVING s.selector_id="+selectorId+" " +
							"ORDER BY "+sort(SortEnum.findByValue(SP.getDef().getInt("LIST_SORT_TYPE", Constants.LIST_SORT_TYPE_DEFAULT))) ;


			// Same raw query mechanism as the tracks query.
			Uri mainTreeUri = MasterContract.BASE_CONTENT_URI.buildUpon()
					.appendQueryParameter("rawquery", rawTownQ)
					.build();

			townsCursor = getContext().getContentResolver().query(mainTreeUri, null, null, null, null, mCancellationSignal);

			/* Get points. */
			// Note about grouping query: we need families to handled as single child but we also need to filter based on _id and version.
			// These seem mutually exclusive, but since sqllite does things in a particular order we don't (shouldn't) need to care about these
			// two goals as the latter happens first followed by the former.
			// parent_id is the most recent relation version for rel_id.
			// Note: mileage markers are excluded.
			// Note: records need to have a main mileage; extra mileages are also returned.
			String rawPointQ = 
					"SELECT a.id id, a.version version, a.name name, a.description description, a.late6 late6, a.lone6 lone6, a.eleme2 eleme2, " +
							// filter out addr:full contact:* opening_hours because they bloat ksvs and are not used on list page.
							"(SELECT group_concat(tags.k,\"\u001f\") FROM tags WHERE target_id=a.id AND target_version=a.version AND k != 'addr:full' AND k != 'contact:phone' AND k != 'contact:website' AND k != 'contact:email' AND " + 
							"k != 'contact:facebook' AND k != 'opening_hours') ks," +
							"(SELECT group_concat(tags.v,\"\u001f\") FROM tags WHERE target_id=a.id AND target_version=a.version AND k != 'addr:full' AND k != 'contact:phone' AND k != 'contact:website' AND k != 'contact:email' AND " +
							"k != 'contact:facebook' AND k != 'opening_hours') vs," +
							
							// Parent id
							"relmax.id parent_id, " +
							
							// Mileage data: there should only be at most two 
							"bmain.track_id  maintrackid, bmain.mileagee5  mainmileagee5,  bmain.milesfromtraile5  mainmilesfromtraile5,  bmain.bearingfromtraile6  mainbearingfromtraile6, " +
							"bextra.track_id extratrackid, bextra.mileagee5 extramileagee5, bextra.milesfromtraile5 extramilesfromtraile5, bextra.bearingfromtraile6 extrabearingfromtraile6, " +
							"(SELECT name FROM (SELECT name, MAX(version) FROM tracks WHERE id=bextra.track_id GROUP BY id) ) extratrackname " +
							" FROM (SELECT *, MAX(version) version FROM points GROUP BY id HAVING deleted=0 ) AS a " +
							"LEFT JOIN mileages AS bmain ON (bmain.isextratrack=0 AND a.id=bmain.target_id AND a.version=bmain.target_version AND bmain.selector_id="+selectorId+") " +
							"LEFT JOIN mileages AS bextra ON (bextra.isextratrack=1 AND a.id=bextra.target_id AND a.version=bextra.target_version AND bextra.selector_id="+selectorId+") " +
							"LEFT JOIN town_contents tc ON (tc.point_id=a.id AND tc.point_version=a.version) " + 
							"LEFT JOIN (SELECT id, MAX(version) version FROM relations GROUP BY id) relmax ON ( tc.relation_id=relmax.id AND tc.relation_version=relmax.version ) " +
							"LEFT JOIN selector_map AS s ON (a.id = s.target_id AND a.version = s.target_version AND s.selector_id="+selectorId+") " +
							" GROUP BY a.id" +
							" HAVING s.selector_id="+selectorId+
							" AND ks NOT LIKE '%mileage_marker%'" +
							" AND mainmileagee5 IS NOT NULL " +
							" ORDER BY "+sort(SortEnum.findByValue(SP.getDef().getInt("LIST_SORT_TYPE", Constants.LIST_SORT_TYPE_DEFAULT))) ;
			// Logs the full points SQL at error level on every load.
			Log.e("RAWPOINTQ",rawPointQ);
			Uri pointUri = MasterContract.BASE_CONTENT_URI.buildUpon()
					.appendQueryParameter("rawquery", rawPointQ)
					.build();

			pointsCursor = getContext().getContentResolver().query(pointUri, null, null, null, null, mCancellationSignal);

			/* Create tree object, filter it, and create appropriate return cursor */
			Tree mergedTree = new Tree();
			// Tree consumes the three cursors in tracks, towns, points order, matching the order
			// the queries ran; they are closed in finally, so the returned data must not reference
			// these cursors.
			mergedTree.loadTree(tracksCursor, townsCursor, pointsCursor);
			mergedTree.addOrUpdateSelf();
			TreeResult reducedTree = mergedTree.getFilteredCursor();
			// The result combines the filtered cursor with the tree and the search hit count so
			// consumers need not rebuild the tree.
			theCWT = new CursorWTree(reducedTree.getCursor(), mergedTree, reducedTree.getNumSearchResults());

		} catch(SQLException e){
			// A database failure is reported through a sticky event instead of thrown, and the
			// method then returns null; deliverResult and onCanceled both accept null.
			EventBus.getDefault().postSticky(new EventCrouton("Database query error. Bad SD card? Suggest app re-install.", Style.ALERT,e));
		} finally {
			if (tracksCursor != null) tracksCursor.close();
			if (townsCursor != null) townsCursor.close();
			if (pointsCursor != null) pointsCursor.close();

			synchronized(this){
				// Cleared under the lock so a late cancelLoadInBackground does not cancel a
				// finished signal.
				mCancellationSignal = null;
			}
		}

		return theCWT;
	}

	@Override
	public void deliverResult(Cursor cursor){
		// A result arriving after reset has no receiver, so it is closed here to avoid leaking it.
		if (isReset()){
			/* The loader was reset while a query was pending; the cursor is no longer needed.
			 */
			if (cursor != null){
				cursor.close();
			}
			return;
		}
		// Remembered so onStartLoading can redeliver it without querying again.
		mCursor = cursor;

		super.deliverResult(cursor);

		/* Note: the previous cursor is not closed here, since the adapter
		 * is responsible for cleaning it up.
		 */
	}

	/* Some of the load methods happen from the main ui thread such as startloading, rest is done
	 * in loadinbackground. 
	 */
	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		// Reloads when content changed or nothing is cached; the cached cursor is delivered first
		// so the UI has data while the new load runs.
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override 
	public void onCanceled(Cursor cursor){
		/* Release resources. Since this is being canceled it has never been given to anything
		 * (adapter etc) to clean up.
		 */
		if (cursor != null && !cursor.isClosed()){
			// Only closed if still open, since the same cursor may already have been closed
			// elsewhere.
			cursor.close();    
		}
	}

	@Override 
	protected void onReset(){
		super.onReset();
		// Cancels any running load before the cached cursor is closed, so the two do not race over
		// it.
		onStopLoading();

		/* Same comment about closing cursors applied as in onCanceled.
		 */

		if (mCursor != null && !mCursor.isClosed()){
			mCursor.close();
		}
		mCursor = null;
	}

	@Override 
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args){
		super.dump(prefix, fd, writer, args);
	}
}
