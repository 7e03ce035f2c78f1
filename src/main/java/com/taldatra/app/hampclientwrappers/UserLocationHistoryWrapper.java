/*
 * Holds one UserLocationHistory and moves it between the object and local storage. Writing stores
 * the crumbs through CrumbsListWrapper, then the selector ids through SelectorMapWrapper, then the
 * history row keyed by id and version. It writes either straight into an SQLiteDatabase or as
 * ContentProviderOperations appended to the caller's list. Reading queries the histories content
 * URI for one id, choosing a given version or the highest one, then fills crumbs and selector ids
 * from their wrappers using that same id and version. The held object is shared state: read
 * replaces it, and write uses whatever the constructor or the last read left there.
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

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.hamp.type.UserLocationHistory;

import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class UserLocationHistoryWrapper {
    /**
     * Placeholders 1 to 5 follow the column order and match the bind indices in the database
     * write; with OR REPLACE, a row that clashes with a table constraint is replaced instead of
     * raising an error.
     */
    private static final String UPSERT = "INSERT OR REPLACE INTO histories (id, version, user_id, user_version, deleted) VALUES (?, ?, ?, ?, ?)";

    /**
     * Null until set by the one-argument constructor or by a read that finds a row; both writes
     * return null and write nothing while it is null.
     */
    private UserLocationHistory mUserLocationHistory;

    public UserLocationHistoryWrapper(UserLocationHistory userLocationHistory) {
        mUserLocationHistory = userLocationHistory;
    }

    /**
     * Used before read, which fills the held history.
     */
    public UserLocationHistoryWrapper() {

    }

    /**
     * Writes the child rows before the history row, all on the given connection; any transaction
     * around these steps belongs to the caller. changeset_id and the write type reach only the
     * crumbs, while user_id and user_version are stored on the history row. Returns the held
     * history as it was passed in.
     */
    @Nullable
    public UserLocationHistory write(
            @NonNull final SQLiteDatabase db,
            final long user_id,
            final long user_version,
            final long changeset_id,
            final WriteParams writeParams
    )
            throws SQLException {
        if (mUserLocationHistory == null) return null;

        final CrumbsListWrapper crumbsListWrapper = new CrumbsListWrapper(mUserLocationHistory.getCrumbs());
        crumbsListWrapper.write(
                db,
                mUserLocationHistory.getId(),
                mUserLocationHistory.getVersion(),
                changeset_id,
                writeParams.writeType()
        );

        final SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper(mUserLocationHistory.getSelector_ids());
        selectormapwrapper.write(db, mUserLocationHistory.getId(), mUserLocationHistory.getVersion());

        // The statement is compiled on each call, and the count returned by executeUpdateDelete is
        // not used.
        final SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
        statement_upsert.bindLong(1, mUserLocationHistory.getId());
        statement_upsert.bindLong(2, mUserLocationHistory.getVersion());
        statement_upsert.bindLong(3, user_id);
        statement_upsert.bindLong(4, user_version);
        statement_upsert.bindLong(5, mUserLocationHistory.getDeleted());
        statement_upsert.executeUpdateDelete();

        return mUserLocationHistory;
    }

    /**
     * Builds operations instead of touching the database, so nothing is stored until the caller
     * applies the list. Operations are appended in this order: crumbs, selector map, then the
     * history row.
     */
    @Nullable
    public UserLocationHistory write(
            @NonNull final ArrayList<ContentProviderOperation> oplist,
            final long user_id,
            final long user_version,
            final long changeset_id,
            final WriteParams writeParams
    )
            throws IllegalArgumentException, SQLException {

        if (mUserLocationHistory == null) return null;

        final CrumbsListWrapper crumbsListWrapper = new CrumbsListWrapper(mUserLocationHistory.getCrumbs());
        crumbsListWrapper.write(
                oplist,
                mUserLocationHistory.getId(),
                mUserLocationHistory.getVersion(),
                changeset_id,
                writeParams.writeType()
        );

        final SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper(mUserLocationHistory.getSelector_ids());
        selectormapwrapper.write(oplist, mUserLocationHistory.getId(), mUserLocationHistory.getVersion());

        // A field not set on the object is put as an explicit null rather than left out; user_id
        // and user_version are always written.
        final ContentValues cv = new ContentValues();
        cv.put("id",
                mUserLocationHistory.isSetId() ? mUserLocationHistory.getId() : null);

        cv.put("version",
                mUserLocationHistory.isSetVersion() ? mUserLocationHistory.getVersion() : null);

        cv.put("user_id", user_id);

        cv.put("user_version", user_version);

        cv.put("deleted", mUserLocationHistory.isSetDeleted() ? mUserLocationHistory.getDeleted()  : null);

        // The upsert=true query parameter is read by the content provider, which decides how to
        // handle this update.
        final Uri uriUpsert =
                MasterContract.UserLocationHistories.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter("upsert", "true")
                        .build();

        // The selection arguments are id and version as decimal strings, so id 42 with version 3
        // gives {"42", "3"}.
        final ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(uriUpsert)
                .withValues(cv)
                .withSelection(
                        "id=? AND version=?",
                        new String[]{String.valueOf(mUserLocationHistory.getId()), String.valueOf(mUserLocationHistory.getVersion())}
                );

        oplist.add(cpo.build());

        return mUserLocationHistory;
    }

    /**
     * Sets the held history to null first, so a read that finds no row returns null and leaves no
     * earlier history behind. Needs MyApplication's instance for the content resolver.
     */
    @Nullable
    public UserLocationHistory read(final long history_id, final Optional<Long> history_version, final boolean withAllCrumbs, ReadType readType) throws SQLException {
        mUserLocationHistory = null;

        // If there was no version, get the latest version.
        final Cursor c;
        // With no version, every row for the id is fetched, sorted highest version first; rows
        // with versions 5, 4 and 3 for id 42 yield version 5.
        if (!history_version.isPresent()) {
            final String selection =
                    "id='" + history_id + "'";
            final String sortOrder =
                    "version DESC";

            c = MyApplication.getInstance().getContentResolver().query(
                    MasterContract.UserLocationHistories.CONTENT_URI,
                    null,
                    selection,
                    null,
                    sortOrder
            );

        } else {
            // If it was present, get that version.
            final String selection = "id='" + history_id + "' AND version='"
                    + String.valueOf(history_version.get()) + "'"
                    ;
            c = MyApplication.getInstance().getContentResolver().query(
                    MasterContract.UserLocationHistories.CONTENT_URI,
                    null,
                    selection,
                    null,
                    null);
        }

        // Try-with-resources closes the cursor on every exit, including the early return below.
        try (c) {
            // No matching rows returns the null set at the start of the method.
            if (c != null && c.getCount() <= 0) {
                return mUserLocationHistory;
            }

            // Only the first row is used: the exact match when a version is given, otherwise the
            // latest version.
            if (c.moveToNext()) {
                mUserLocationHistory = getUserLocationHistoryFromCursor(c);
                // Children are read with the row's own id and version, so they belong to the
                // version that was chosen.
                mUserLocationHistory.setCrumbs(
                        new CrumbsListWrapper().read(
                                mUserLocationHistory.getId(),
                                mUserLocationHistory.getVersion())
                );
                mUserLocationHistory.setSelector_ids(
                        new SelectorMapWrapper().read(
                                mUserLocationHistory.getId(),
                                mUserLocationHistory.getVersion()
                        )
                );
            }
        }
        return mUserLocationHistory;
    }

    /**
     * Fills only id, version and deleted from the current row; getColumnIndexOrThrow throws
     * IllegalArgumentException if a column is missing from the result.
     */
    @NonNull
    private UserLocationHistory getUserLocationHistoryFromCursor(@NonNull Cursor c)
            throws IllegalArgumentException, SQLException {

        UserLocationHistory userLocationHistory =  new UserLocationHistory().setId(
                c.getLong(c.getColumnIndexOrThrow("id")))
                .setVersion(
                        c.getLong(c.getColumnIndexOrThrow("version"))
                )
                .setDeleted(
                        c.getLong(c.getColumnIndexOrThrow("deleted"))
                );

        return userLocationHistory;
    }

}
