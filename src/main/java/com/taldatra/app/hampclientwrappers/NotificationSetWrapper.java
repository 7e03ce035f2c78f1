/*
 * Writes a set of notifications into local SQLite one at a time. For each, it reads the highest
 * stored version of its id and writes its resources, tags and selector map through their wrappers.
 * It then inserts or replaces the notification row itself. writeParams is only passed on to the
 * resource and tag wrappers.
 */
package com.taldatra.app.hampclientwrappers;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taldatra.hamp.type.Notification;

import java.util.Set;

public class NotificationSetWrapper
{
    /**
     * Null after the no-argument constructor; write then does nothing.
     */
    private Set<Notification> mNotificationSet;

    private static final String UPSERT =
            "INSERT OR REPLACE INTO notifications (id, version, changeset_id, type, content, notify_user_id, " +
                    "triggerTime, target_user_id, target_id, target_resource_id, deleted) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * MAX over no rows still yields one row, whose value is NULL when the id has no stored
     * version.
     */
    private static final String MAXVER = "SELECT MAX(version) maxversion FROM notifications WHERE id=?";

    public NotificationSetWrapper() {}

    public NotificationSetWrapper(Set<Notification> notificationSet)
    {
        mNotificationSet = notificationSet;
    }

    @Nullable
    public void write(@NonNull SQLiteDatabase db, WriteParams writeParams) throws SQLException
    {
        if (mNotificationSet == null || mNotificationSet.isEmpty()) return;

        for (Notification notification : mNotificationSet)
        {
            // Stays 0 when the cursor is null or has no row; it is handed to ResourceListWrapper
            // alongside the incoming version.
            long maxversion = 0;
            try (Cursor c = db.rawQuery(MAXVER, new String[] {String.valueOf(notification.getId())}))
            {
                if (c != null)
                {
                    if (c.moveToNext())
                    {
                        // Columns must match MAXVER
                        maxversion = c.getLong(c.getColumnIndexOrThrow("maxversion"));
                    }
                }
            }

            // Child rows go first; if any of these writes throws, the notification row for this
            // item is not written and the loop stops.
            ResourceListWrapper resourcelistwrapper = new ResourceListWrapper(notification.getResources());
            resourcelistwrapper.write(db, notification.getId(), notification.getVersion(), maxversion, notification.getChangeset_id(), writeParams);
            TagWrapper tagwrapper = new TagWrapper(notification.getTags());
            tagwrapper.write(db, notification.getId(), notification.getVersion(), notification.getChangeset_id(), writeParams);
            SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper(notification.getSelector_ids());
            selectormapwrapper.write(db, notification.getId(), notification.getVersion());

            // Compiled anew for each notification and bound in UPSERT's column order.
            SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
            statement_upsert.bindLong(1, notification.getId());
            statement_upsert.bindLong(2, notification.getVersion());
            statement_upsert.bindLong(3, notification.getChangeset_id());
            // The type enum is stored as its numeric value.
            statement_upsert.bindLong(4, notification.getType().getValue());
            // SQLiteStatement.bindString rejects null, so content must be non-null.
            statement_upsert.bindString(5, notification.getContent());
            statement_upsert.bindLong(6, notification.getNotify_user_id());
            statement_upsert.bindLong(7, notification.getTriggerTime());
            statement_upsert.bindLong(8, notification.getTarget_user_id());
            statement_upsert.bindLong(9, notification.getTarget_id());
            statement_upsert.bindLong(10, notification.getTarget_resource_id());
            statement_upsert.bindLong(11, notification.getDeleted());
            statement_upsert.executeInsert();
        }
    }
}
