/*
 * Writes a set of analytics aggregates into the analytics_aggregate table of the given SQLite
 * database, one row per element. A single compiled INSERT OR REPLACE statement is rebound and run
 * for each aggregate, so a row that clashes on a uniqueness constraint replaces the old one
 * instead of failing. A null set writes nothing.
 */
package com.taldatra.app.hampclientwrappers;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;

import com.taldatra.hamp.type.AnalyticsAggregate;

import java.util.Set;

public class AnalyticsAggregateWrapper {

    private static final String UPSERT =
            "INSERT OR REPLACE INTO analytics_aggregate (changeset_id, target_id, event_type, value, tm)" +
                    " VALUES (?, ?, ?, ?, ?)";

    private Set<AnalyticsAggregate> mAnalyticsAggregateList;

    public AnalyticsAggregateWrapper(Set<AnalyticsAggregate> analyticsAggregateList) {
        this.mAnalyticsAggregateList = analyticsAggregateList;
    }

    public void write(@NonNull SQLiteDatabase db) throws SQLException {
        if (mAnalyticsAggregateList != null) {
            // Compiled once per call and reused; all five parameters are rebound on every pass, so
            // no value leaks from one aggregate to the next.
            SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
            for (AnalyticsAggregate agg : mAnalyticsAggregateList){
                statement_upsert.bindLong(1, agg.getChangeset_id());
                statement_upsert.bindLong(2, agg.getTarget_id());
                // The event type is stored as its numeric value, not as its name.
                statement_upsert.bindLong(3, agg.getEvent_type().getValue());
                statement_upsert.bindLong(4, agg.getValue());
                statement_upsert.bindLong(5, agg.getTimestamp());
                statement_upsert.executeInsert();
            }
        }
    }



}
