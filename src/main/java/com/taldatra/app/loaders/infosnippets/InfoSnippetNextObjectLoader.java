/*
 * Loads, off the main thread, the nearest tagged points on each side of the point shown in a
 * bottom sheet page, measured by mileages under the selected selector. loadInBackground reads the
 * selector id from preferences, then calls loadPoints twice, once with the ahead query pair and
 * once with the behind pair, and wraps both lists in an InfoSnippetNextObjectData. Each query
 * matches points by a tag key, and also by an exact tag value when the constructor was given one.
 * Otherwise it matches values ending in ":1". Each list holds at most three points, nearest first.
 */
package com.taldatra.app.loaders.infosnippets;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.loaders.ThreadPoolAsyncTaskLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.widgets.infosnippet.InfoSnippetDataIf;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Point;

import java.util.ArrayList;
import java.util.List;

public class InfoSnippetNextObjectLoader extends ThreadPoolAsyncTaskLoader<InfoSnippetDataIf> {
    protected MyBottomSheetPageBase mBottomSheetPageBase;
    final private String mK;
    /**
     * Present only when the four-argument constructor was used; it picks which of each query pair
     * runs and adds one more bind argument.
     */
    final private Optional<String> mV;

    protected long getDisplayedId() {
        return mBottomSheetPageBase.displayedId();
    }

    protected Optional<Long> getOverriddenVersion() {
        return mBottomSheetPageBase.overriddenVersion();
    }

    /**
     * Guava's Optional.of throws NullPointerException on a null v, so callers without a value must
     * use the three-argument constructor.
     */
    public InfoSnippetNextObjectLoader(Context context, MyBottomSheetPageBase bottomSheetPageBase, String k, String v) {
        super(context);
        mBottomSheetPageBase = bottomSheetPageBase;
        mK = k;
        mV = Optional.of(v);
    }

    public InfoSnippetNextObjectLoader(Context context, MyBottomSheetPageBase bottomSheetPageBase, String k) {
        super(context);
        mBottomSheetPageBase = bottomSheetPageBase;
        mK = k;
        mV = Optional.absent();
    }

    @Override
    public InfoSnippetDataIf loadInBackground() {
        // The selector id is read on every load, so a changed preference takes effect the next
        // time the loader runs.
        long selectorId = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);

        // Both calls use the same displayed id as the reference point; they differ only in the
        // direction filter inside the SQL.
        final List<Point> ahead = loadPoints(
                QUERY_NOBO,
                QUERY_NOBO_WITH_VALUE,
                getDisplayedId(),          // id
                selectorId);
        final List<Point> behind = loadPoints(
                QUERY_SOBO,
                QUERY_SOBO_WITH_VALUE,
                getDisplayedId(),           // id
                selectorId);

        return new InfoSnippetNextObjectData(ahead, behind);
    }

    /**
     * The pmax subquery groups points by id with MAX(version) and keeps only groups that pass the
     * deleted and tag checks. mtgt is the reference point's mileage, joined with no ON clause; if
     * it has none, mtgt.mileagee5 is null, the > 0 filter fails for every row, and the result is
     * empty. Only points with a positive gap are kept. For example, a reference at 1000 and a
     * point at 1500 give a distance of 500.
     */
    private static final String QUERY_NOBO = "SELECT pmax.id, pmax.name, (m.mileagee5-mtgt.mileagee5) distance, m.milesfromtraile5 milesfromtraile5 " +
                                             "FROM " +
                                             "        (SELECT id, MAX(version) version, name FROM points GROUP BY id HAVING deleted=0 AND EXISTS (SELECT * FROM TAGS WHERE target_id=points.id AND target_version=points.version AND k=? AND v LIKE '%:1' )) pmax " +
                                             "LEFT JOIN (SELECT mileagee5, MAX(target_version) FROM mileages WHERE target_id=? AND isExtraTrack=0 AND selector_id=? GROUP BY target_id) mtgt " +
                                             "LEFT JOIN mileages m ON (m.target_id=pmax.id AND m.target_version=pmax.version AND m.isExtraTrack=0 AND m.selector_id=?) " +
                                             "WHERE EXISTS (SELECT * FROM selector_map WHERE target_id=pmax.id AND target_version=pmax.version AND selector_id=?) AND m.mileagee5 IS NOT NULL AND (m.mileagee5 - mtgt.mileagee5) > 0 ORDER BY (m.mileagee5 - mtgt.mileagee5) ASC LIMIT 3; ";

    /**
     * Identical to QUERY_NOBO except that the tag value is bound with v=? instead of matched by
     * pattern, which shifts every later placeholder by one.
     */
    private static final String QUERY_NOBO_WITH_VALUE = "SELECT pmax.id, pmax.name, (m.mileagee5-mtgt.mileagee5) distance, m.milesfromtraile5 milesfromtraile5 " +
                                                        "FROM " +
                                                        "        (SELECT id, MAX(version) version, name FROM points GROUP BY id HAVING deleted=0 AND EXISTS (SELECT * FROM TAGS WHERE target_id=points.id AND target_version=points.version AND k=? AND v=? )) pmax " +
                                                        "LEFT JOIN (SELECT mileagee5, MAX(target_version) FROM mileages WHERE target_id=? AND isExtraTrack=0 AND selector_id=? GROUP BY target_id) mtgt " +
                                                        "LEFT JOIN mileages m ON (m.target_id=pmax.id AND m.target_version=pmax.version AND m.isExtraTrack=0 AND m.selector_id=?) " +
                                                        "WHERE EXISTS (SELECT * FROM selector_map WHERE target_id=pmax.id AND target_version=pmax.version AND selector_id=?) AND m.mileagee5 IS NOT NULL AND (m.mileagee5 - mtgt.mileagee5) > 0 ORDER BY (m.mileagee5 - mtgt.mileagee5) ASC LIMIT 3; ";

    /**
     * The select still computes m minus mtgt, so the kept rows carry negative distances. For
     * example, a reference at 1000 and a point at 700 pass the filter with 300 > 0 and are
     * returned with distance -300. Ordering by the positive gap still puts the nearest point
     * first.
     */
    private static final String QUERY_SOBO = "SELECT pmax.id, pmax.name, (m.mileagee5-mtgt.mileagee5) distance, m.milesfromtraile5 milesfromtraile5 " +
                                             "FROM " +
                                             "        (SELECT id, MAX(version) version, name FROM points GROUP BY id HAVING deleted=0 AND EXISTS (SELECT * FROM TAGS WHERE target_id=points.id AND target_version=points.version AND k=? AND v LIKE '%:1' )) pmax " +
                                             "LEFT JOIN (SELECT mileagee5, MAX(target_version) FROM mileages WHERE target_id=? AND isExtraTrack=0 AND selector_id=? GROUP BY target_id) mtgt " +
                                             "LEFT JOIN mileages m ON (m.target_id=pmax.id AND m.target_version=pmax.version AND m.isExtraTrack=0 AND m.selector_id=?) " +
                                             "WHERE EXISTS (SELECT * FROM selector_map WHERE target_id=pmax.id AND target_version=pmax.version AND selector_id=?) AND m.mileagee5 IS NOT NULL AND (mtgt.mileagee5 - m.mileagee5) > 0 ORDER BY (mtgt.mileagee5 - m.mileagee5) ASC LIMIT 3; ";

    /**
     * The exact-value variant of QUERY_SOBO, with the same six-placeholder order as
     * QUERY_NOBO_WITH_VALUE.
     */
    private final static String QUERY_SOBO_WITH_VALUE = "SELECT pmax.id, pmax.name, (m.mileagee5-mtgt.mileagee5) distance, m.milesfromtraile5 milesfromtraile5 " +
                                                        "FROM " +
                                                        "        (SELECT id, MAX(version) version, name FROM points GROUP BY id HAVING deleted=0 AND EXISTS (SELECT * FROM TAGS WHERE target_id=points.id AND target_version=points.version AND k=? AND v=? )) pmax " +
                                                        "LEFT JOIN (SELECT mileagee5, MAX(target_version) FROM mileages WHERE target_id=? AND isExtraTrack=0 AND selector_id=? GROUP BY target_id) mtgt " +
                                                        "LEFT JOIN mileages m ON (m.target_id=pmax.id AND m.target_version=pmax.version AND m.isExtraTrack=0 AND m.selector_id=?) " +
                                                        "WHERE EXISTS (SELECT * FROM selector_map WHERE target_id=pmax.id AND target_version=pmax.version AND selector_id=?) AND m.mileagee5 IS NOT NULL AND (mtgt.mileagee5 - m.mileagee5) > 0 ORDER BY (mtgt.mileagee5 - m.mileagee5) ASC LIMIT 3; ";

    /**
     * Runs either sql or sql_with_value on the master provider's database and turns each row into
     * a Point that carries one Mileage. The row order and the limit of three come from the SQL.
     */
    private List<Point> loadPoints(
            final String sql,
            final String sql_with_value,
            final long pointId,
            final long selectorId) {

        final List<Point> result = new ArrayList<>();
        MasterProvider provider = (MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();

        // do the actual loading
        final SQLiteDatabase db = provider.getDatabase();
        // The argument arrays follow placeholder order: key, optional value, point id, then the
        // selector id three times (mtgt, the m join, and selector_map). That makes five arguments
        // without a value and six with one. Try-with-resources closes the cursor even if reading a
        // column throws.
        try (Cursor c = db.rawQuery(!mV.isPresent() ? sql : sql_with_value, !mV.isPresent() ? new String[] { /*1*/mK, /*2*/String.valueOf(pointId), /*3*/String.valueOf(selectorId), /*4*/String.valueOf(selectorId), /*5*/String.valueOf(selectorId) } : new String[] { /*1*/mK, /*2*/mV.get(), /*3*/String.valueOf(pointId), /*4*/String.valueOf(selectorId), /*5*/String.valueOf(selectorId), /*6*/String.valueOf(selectorId) })) {
            // When there are no rows, moveToFirst returns false and an empty list is returned.
            if (c != null && !c.isClosed() && c.moveToFirst()) {
                do {
                    final long id = c.getLong(c.getColumnIndexOrThrow("id"));
                    final String name = c.getString(c.getColumnIndexOrThrow("name"));
                    // distance is the signed gap from the reference point, not the point's own
                    // mileage, yet it is stored through setMileagee5 below.
                    final int distance = c.getInt(c.getColumnIndexOrThrow("distance"));
                    final int milesfromtraile5 = c.getInt(c.getColumnIndexOrThrow("milesfromtraile5"));

                    final Point point = new Point().setId(id).setName(name);
                    final Mileage mileage = new Mileage().setMileagee5(distance).setMilesfromtraile5(milesfromtraile5);
                    // Each point gets exactly one Mileage, built from this row.
                    point.addToMileages(mileage);

                    result.add(point);
                } while (c.moveToNext());
            }
        }

        return result;
    }

}
