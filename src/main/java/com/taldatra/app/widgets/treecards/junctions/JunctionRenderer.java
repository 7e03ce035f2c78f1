/*
 * Fills a card's trail-center text with clickable trail names for a junction point. loadJunction
 * shows a cached Junction at once, builds one on the calling thread, or blanks the card and hands
 * it to a background task keyed by point id. getJunction reads track names and caches the result,
 * and setView turns a Junction into linked text.
 */
package com.taldatra.app.widgets.treecards.junctions;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.asynctasks.RenderJunctionAsyncTask;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.ThreadGroup;
import com.taldatra.app.widgets.LoaderListener;
import com.taldatra.app.widgets.links.LinkClickableSpan;

import java.util.ArrayList;
import java.util.List;

public class JunctionRenderer {

    /**
     * A card joins the running task for its point here instead of starting a second one.
     */
    private static final LongSparseArray<RenderJunctionAsyncTask> sJunctionLoaders
            = new LongSparseArray<>();

    public enum LOAD_ON_THREAD { THIS, WORKER }

    public void loadJunction(CardView cardView, long point_id, String vs) {
        loadJunction(cardView, point_id, vs, LOAD_ON_THREAD.WORKER, null);
    }

    public void loadJunction(CardView cardView, long point_id, String vs, LOAD_ON_THREAD load_on_thread) {
         loadJunction(cardView, point_id, vs, load_on_thread, null);
    }

    /**
     * vs goes verbatim into the SQL IN list, so it must be comma-separated ids such as 12,15,40.
     * The cache is checked first in every mode; a null mode with no cache entry leaves the card as
     * it is.
     */
    public void loadJunction(CardView cardView, long point_id, String vs,
                             LOAD_ON_THREAD load_on_thread, LoaderListener thumbnailLoaderListener) {

        Junction j = JunctionCache.getInstance().getCachedOrNull(point_id);

        if (j != null) {
            // From cache
            setView(cardView, j);
        } else if (load_on_thread == LOAD_ON_THREAD.THIS) {
            // Blocks on the content provider query, which also fills the cache.
            j = getJunction(point_id, vs);
            setView(cardView, j);
        } else if (load_on_thread == LOAD_ON_THREAD.WORKER) {
            // No cache entry, then clear and see if already loading on async task
            setView(cardView, null);

            RenderJunctionAsyncTask asyncTask = sJunctionLoaders.get(point_id);
            // A finished task stays in the map but fills no more cards, so it is replaced.
            if (asyncTask == null || asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                asyncTask = new RenderJunctionAsyncTask(point_id, vs, cardView, thumbnailLoaderListener);
                asyncTask.executeOnThreadGroup(ThreadGroup.PROFILE_IMAGE_LOADER);
                sJunctionLoaders.put(point_id, asyncTask);
            } else {
                asyncTask.getCardViewSet().add(cardView);
            }
        }

        // Remove this listener for all workers but the one that's doing it
        final int size = sJunctionLoaders.size();
        // The size is read once; the loop only shrinks card sets and never changes the map, so the
        // indices stay valid.
        for (int i = 0; i < size; i++) {
            RenderJunctionAsyncTask t = sJunctionLoaders.valueAt(i);
            // A recycled card may still wait on another point's task, whichever way it is filled
            // now; it is detached there so only the latest request fills it.
            if (t.getPoint_id() != point_id && t.getCardViewSet().contains(cardView)) {
                t.getCardViewSet().remove(cardView);
            }
        }
    }

    public static void setView(CardView cardView, Junction j) {

        TextView tvTrailCenter = cardView.findViewById(R.id.trailCenter);

        if (j == null) {
            tvTrailCenter.setText("");
        } else {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append("Junction of ");

            for (int i = 0; i < j.size(); i++) {
                DepartingTrail departingTrail = j.get(i);

                int start = ssb.length();
                ssb.append(departingTrail.getTrack_name());
                // The span covers exactly the name just appended and links it to that trail's
                // track id.
                ssb.setSpan(new LinkClickableSpan(departingTrail.getTrack_id(),
                                FilterableOfferTypeEnum.TRACKS, LinkClickableSpan.BgColor.DARK_BACKGROUND),
                        start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // With names A, B and C, i 0 adds a comma, i 1 adds and, i 2 adds nothing, giving
                // Junction of A, B and C; a single name gets no separator.
                if (i < j.size() - 2) {
                    ssb.append(", ");
                } else if (i < j.size() - 1) {
                    ssb.append(" and ");
                }
            }
            tvTrailCenter.setText(ssb);
        }
        // Set in both cases so the spans take taps; setMovementMethod makes the view focusable,
        // which is why focus is switched off only after it.
        tvTrailCenter.setMovementMethod(LinkMovementMethod.getInstance());
        tvTrailCenter.setFocusable(false);
        tvTrailCenter.setFocusableInTouchMode(false);

    }


    /**
     * Runs on the calling thread and always caches its result, even an empty one when no rows
     * match, so that empty Junction is then served from cache.
     */
    public static Junction getJunction(long point_id, String vs) {

        List<DepartingTrail> departingTrails = new ArrayList<>();

        // In SQLite a bare column next to a single MAX takes its value from the row holding that
        // maximum, so each id yields the name of its highest version; ids absent from tracks yield
        // nothing.
        String sql = "SELECT id, MAX(version) version, name " +
                        "FROM tracks " +
                        "WHERE id IN (" + vs + ") " +
                        "GROUP BY id;";

        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();
        Cursor c = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null);

        try {
            if (c != null && !c.isClosed() && c.moveToFirst()) {
                do {
                    long id = c.getLong(c.getColumnIndexOrThrow("id"));
                    String name = c.getString(c.getColumnIndexOrThrow("name"));
                    // Rows failing the app's isEmpty check are dropped and never show in the text.
                    if (!TextUtils.isEmpty(name)) {
                        DepartingTrail departingTrail = new DepartingTrail(id, name, 0f);
                        departingTrails.add(departingTrail);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) c.close();
        }
        Junction j = new Junction();
        j.setDepartingTrails(departingTrails);
        JunctionCache.getInstance().put(point_id, j);
        return j;
    }

}
