/*
 * Turns one analytics submission either into a queued content-provider insert or into a direct
 * delete from the analytics_submit table. write only appends an operation to the caller's list;
 * nothing reaches storage until the caller applies that list. delete runs at once on the database
 * it is given and matches on user, target, target version, event type and timestamp. Both methods
 * do nothing when the wrapped submission is null.
 */
package com.taldatra.app.hampclientwrappers;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.hamp.type.AnalyticsSubmit;

import java.util.List;

public class AnalyticsSubmitWrapper {

    private static final String DELETE =
            "DELETE FROM analytics_submit" +
            " WHERE user_id=? AND target_id=? AND target_version=? AND event_type=? AND tm=?";

    private AnalyticsSubmit mAnalyticsSubmit;

    public AnalyticsSubmitWrapper(AnalyticsSubmit analyticsSubmit) {
        this.mAnalyticsSubmit = analyticsSubmit;
    }

    public void write(@NonNull List<ContentProviderOperation> oplist) throws SQLException {
        if (mAnalyticsSubmit != null) {

            ContentValues cv = new ContentValues();
            cv.put("user_id",
                    mAnalyticsSubmit.getUser_id());
            cv.put("target_id",
                    mAnalyticsSubmit.getTarget_id());
            cv.put("target_version",
                    mAnalyticsSubmit.getTarget_version());
            cv.put("event_type",
                    mAnalyticsSubmit.getEvent_type().getValue());
            // When no value is set, the insert carries no value column at all rather than a zero.
            if (mAnalyticsSubmit.isSetValue())
                cv.put("value",
                        mAnalyticsSubmit.getValue());
            cv.put("tm",
                    mAnalyticsSubmit.getTimestamp());
            // The insert goes through the provider's analytics-submit URI, unlike delete, which
            // bypasses the provider.
            Uri uriInsert = MasterContract.AnalyticsSubmit.CONTENT_URI;
            ContentProviderOperation.Builder cpo =
                    ContentProviderOperation
                    .newInsert(uriInsert)
                    .withValues(cv);
            oplist.add(cpo.build());
        }
    }

    /**
     * The match ignores value, so two submissions that differ only in value select the same rows.
     */
    public void delete(@NonNull SQLiteDatabase db) throws SQLException {
        if (mAnalyticsSubmit != null) {
            SQLiteStatement statement_delete = db.compileStatement(DELETE);
            statement_delete.bindLong(1, mAnalyticsSubmit.getUser_id());
            statement_delete.bindLong(2, mAnalyticsSubmit.getTarget_id());
            statement_delete.bindLong(3, mAnalyticsSubmit.getTarget_version());
            // Event type is compared by its numeric value, the same form write stores.
            statement_delete.bindLong(4, mAnalyticsSubmit.getEvent_type().getValue());
            statement_delete.bindLong(5, mAnalyticsSubmit.getTimestamp());
            // When no row matches, nothing is removed; the count of deleted rows is not used.
            statement_delete.executeUpdateDelete();
        }
    }


}
