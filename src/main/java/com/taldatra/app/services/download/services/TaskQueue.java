/*
 * Treats the Downloads content-provider table as a persistent work queue: poll builds a
 * DownloadTask from the first row whose status is outside a set of excluded values, setTaskStatus
 * rewrites the status of the row matching selector, map and sku through a one-operation batch, and
 * sizeToDo counts rows still outstanding. One shared instance with synchronized methods keeps
 * these reads and writes from interleaving within the process. Nothing here deletes rows; a task
 * stops being polled once its status becomes one of the excluded values.
 */
package com.taldatra.app.services.download.services;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Utils;

import java.net.MalformedURLException;
import java.util.ArrayList;

final class TaskQueue {
	/**
	 * Eagerly created single instance; the private constructor keeps it the only one.
	 */
	private static final TaskQueue INSTANCE = new TaskQueue();
	public static TaskQueue getInstance() {
		return INSTANCE;
	}
	private TaskQueue() {}
	/**pop the next task off the Q
	 * @return a DownloadTask built from the first unfinished row, or null if none or trouble
	 */
	@Nullable
	public synchronized DownloadTask poll() {
		// Stays null when no row qualifies, the query throws SQLException, or DownloadTask
		// construction throws MalformedURLException, so callers must handle null.
		DownloadTask dt=null;
		try (final Cursor cursor=MyApplication.getInstance().getContentResolver().query(MasterContract.Downloads.CONTENT_URI,
				null,"status!='200' AND status!='1931' AND status!='193'",
				null,null,null)) {
			if (null!=cursor && !cursor.isClosed()) {
				// With no matching rows moveToFirst leaves the cursor after the last position, so
				// isAfterLast is the empty check; only the first row is used, and with no sort
				// order its choice is up to the provider.
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					final long selectorId=cursor.getLong(cursor.getColumnIndexOrThrow("selector_id"));
					final long mapId=cursor.getLong(cursor.getColumnIndexOrThrow("map_id"));
					final String sku=cursor.getString(cursor.getColumnIndexOrThrow("sku"));
					final int type = cursor.getInt(cursor.getColumnIndexOrThrow("downloadordelete"));
					// Any positive is_purchased value counts as purchased; zero or negative is
					// false.
					final boolean isPurchased = cursor.getInt(cursor.getColumnIndexOrThrow("is_purchased"))>0;
					final String post=cursor.getString(cursor.getColumnIndexOrThrow("post"));
					final int status=cursor.getInt(cursor.getColumnIndexOrThrow("status"));
					try {
						dt=new DownloadTask(selectorId,mapId,sku,type,isPurchased,post,status);
					} catch (MalformedURLException ignored) {
						ignored.printStackTrace();
					}
					Log.e("DM POLLED TASK OFF Q",String.valueOf(dt));
				}
			}
		} catch (SQLException ignored) {}
		return dt;
	}
	
	public synchronized void setTaskStatus(long selectorId,long mapId,String sku,int status) {
		final ContentValues cv = new ContentValues();
		cv.put("status", status);
		final Uri uri= MasterContract.Downloads.CONTENT_URI;
		final ArrayList<ContentProviderOperation> oplist= new ArrayList<>();
		// All three keys must match; the values are bound as selection arguments rather than
		// written into the SQL text.
		final ContentProviderOperation.Builder cpo=ContentProviderOperation.newUpdate(uri)
				.withValues(cv).withSelection("selector_id=? AND map_id=? AND sku=?",
						new String[]{String.valueOf(selectorId), String.valueOf(mapId), sku});
		oplist.add(cpo.build());
		try {
			// Failures are only printed, so callers get no signal that the status was not stored.
			Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
		} catch (RemoteException | OperationApplicationException | SQLException e) {
			e.printStackTrace();
		}
	}
	public synchronized long sizeToDo() {
		long ret=0;
		try (final Cursor cursor= MyApplication.getInstance().getContentResolver().query(MasterContract.Downloads.CONTENT_URI, null,
				"status != '1931' AND status != '200'",
				null,null,null)) {
			if (null!=cursor&&!cursor.isClosed()) {
				// Returns 0 for a null cursor or SQLException as well as for no matching rows.
				ret=cursor.getCount();
			}
		} catch (SQLException ignored) {}
		return ret;
	}
}
