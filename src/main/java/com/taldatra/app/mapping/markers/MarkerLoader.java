/*
 * Synchronises the map's markers with the database on a background thread. doInBackground opens a
 * towns cursor and a markers cursor, then for each loader client of the container runs
 * processTowns before processMarkers, because the towns pass fills the child-to-parents map that
 * the markers pass reads. Both passes share a set of the client's current marker ids and strike
 * each id they keep, so the ids left over are removed in one bulkAddRemoveUpdateMarker call
 * together with the new and updated markers. Loader status is posted on the event bus, and
 * onPostExecute clears the container's busy flag and starts any queued nuke or reload.
 */
package com.taldatra.app.mapping.markers;

import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.taldatra.app.R;
import com.taldatra.app.activity.CustomAttributeFilters;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.contentproviders.MasterHelper;
import com.taldatra.app.loaders.BrowseLoaderNoObserver;
import com.taldatra.app.loaders.MarkerLoaderClient;
import com.taldatra.app.mileagecalc.DistanceUtils;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DistanceUnits;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventLoaderStatus;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.app.util.format.MileageFormatter;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.util.pictures.ProfilePictures;
import com.taldatra.app.widgets.links.SpanStringConverter;
import com.taldatra.hamp.type.Datatype;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.greenrobot.eventbus.EventBus;

public class MarkerLoader extends ThreadPoolAsyncTask<Void, Void, Void> {

    /**
     * Supplies the activity, the clients iterated in doInBackground, and the busy and queue flags
     * that onPostExecute resets.
     */
    private final MarkerContainer mMarkerContainer;
    private final boolean mInterruptIfClustering;
    /**
     * Clients registered through addLoaderClient and removeLoaderClient; in this class only
     * bulkRemoveAll reads this list, while the sync loop walks the container's own client list.
     */
    private final List<MarkerLoaderClient> mMarkerLoaderClients;

    public MarkerLoader(MarkerContainer markerContainer) {
        super();
        mInterruptIfClustering = false;
        mMarkerLoaderClients = new ArrayList<>();
        mMarkerContainer = markerContainer;
    }

    public void addLoaderClient(MarkerLoaderClient markerLoaderClient) {
        mMarkerLoaderClients.add(markerLoaderClient);
    }

    public void removeLoaderClient(MarkerLoaderClient markerLoaderClient) {
        mMarkerLoaderClients.remove(markerLoaderClient);
    }

    /**
     * Clears every marker of each registered client; used when a cursor could not be opened and
     * the task was not cancelled.
     */
    private void bulkRemoveAll() {
        for (MarkerLoaderClient listener : mMarkerLoaderClients) {
            listener.bulkRemoveAll();
        }
    }

    /**
     * Posts the map-marker loader status on the default event bus so a progress indicator can be
     * shown (true) or hidden (false).
     */
    private void showLoader(boolean status) {
        EventBus.getDefault().post(new EventLoaderStatus(Constants.LOADER_MAP_MARKERS, status));
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Bails out before any work if the activity is gone or the task was already cancelled;
            // no loader status is posted in that case.
            if (mMarkerContainer.getActivity() == null || isCancelled()) {
                return null;
            }
            // Maps must be initialised before BitmapDescriptorFactory is used, which happens when
            // user icons are built in processMarkers.
            MapsInitializer.initialize(MyApplication.getInstance());

            Log.e("MAPMARKERLOADER", "MAPMARKERLOADER LOAD IN BG");

            showLoader(true);
            Cursor townsCursor = getTownsCursor();
            Cursor cursor = getMarkersCursor();

            // A null or closed cursor means the query failed, so nothing can be compared; when not
            // cancelled, all markers are cleared so stale ones do not linger.
            if (townsCursor == null || townsCursor.isClosed() || cursor == null || cursor.isClosed()) {
                if (isCancelled()) {
                    if (townsCursor != null) {
                        townsCursor.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    bulkRemoveAll();
                    showLoader(false);
                    if (townsCursor != null) {
                        townsCursor.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                // Cursors are closed on every exit path, since each return skips the common close
                // at the end of the loop.
                if (isCancelled()) {
                    if (townsCursor != null) {
                        townsCursor.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }
                if (mMarkerContainer.getActivity() != null) {

                    // The same two cursors are reused for each client; processTowns and
                    // processMarkers both call moveToFirst, so each client scans all rows from the
                    // start.
                    for (MarkerLoaderClient markerLoaderClient : mMarkerContainer.getMarkerLoaderClients()) {
                        // Starts as a copy of every id the client shows; each row that keeps its
                        // marker removes its id, and what remains is removed. Copying leaves the
                        // client's own set untouched.
                        Set<Long> markersNotSeen = new HashSet<>(markerLoaderClient.currentMarkers());

                        // Sizes the add lists for the worst case where every town and marker row
                        // is new.
                        int totalMarkers = (townsCursor != null ? townsCursor.getCount() : 0) +
                                (cursor != null ? cursor.getCount() : 0);
                        List<MarkerOptions> markerOptionsToAddOnMainThread =
                                new ArrayList<>(totalMarkers);
                        List<InternalMarker> internalMarkersToAddOnMainThread =
                                new ArrayList<>(totalMarkers);
                        List<MarkerOptions> markerOptionsToUpdateOnMainThread =
                                new ArrayList<>();

                        Map<Long, Set<Long>> childToParents = new HashMap<>();

                        // Active attribute filters are read per client; an empty set turns
                        // attribute filtering off for points.
                        CustomAttributeFilters customAttributeFilters = SP.getDef().getCustomAttributeFilters();

                        Set<Integer> tagMap = customAttributeFilters.getActiveSet();

                        // processTowns must run first because it fills childToParents, which
                        // processMarkers uses to attach parents to child markers. A true result
                        // means the pass was aborted.
                        if (processTowns(townsCursor, markerLoaderClient, markersNotSeen, markerOptionsToAddOnMainThread,
                                internalMarkersToAddOnMainThread,
                                markerOptionsToUpdateOnMainThread,
                                childToParents)) {
                            if (townsCursor != null) {
                                townsCursor.close();
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            return null;
                        }
                        // A true result means cancellation or a detached client; cursors are
                        // closed and the whole task ends without applying any changes.
                        if (processMarkers(cursor, markerLoaderClient, markersNotSeen, markerOptionsToAddOnMainThread,
                                internalMarkersToAddOnMainThread,
                                childToParents,
                                tagMap)) {
                            if (townsCursor != null) {
                                townsCursor.close();
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            return null;
                        }

                        List<Long> markerIdsToRemove = new ArrayList<>(markersNotSeen.size());

                        markerIdsToRemove.addAll(markersNotSeen);

                        // A last cancellation check right before handing the lists to the client,
                        // so a cancelled task applies nothing.
                        if (isCancelled()) {
                            if (townsCursor != null) {
                                townsCursor.close();
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            return null;
                        }
                        Log.e("e", "markers REMOVING: " + markerIdsToRemove.size() + " markers ADDING: " + markerOptionsToAddOnMainThread.size());
                        // Adds, removals and updates go to the client in one call so the map
                        // changes together rather than row by row.
                        markerLoaderClient.bulkAddRemoveUpdateMarker(markerOptionsToAddOnMainThread,
                                internalMarkersToAddOnMainThread,
                                markerIdsToRemove,
                                markerOptionsToUpdateOnMainThread,
                                false);
                    }

                    Log.e("e", "MarkerLoader background thread done");

                    if (townsCursor != null) {
                        townsCursor.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Hides the loader once every client has been synced; onPostExecute posts the
                    // same status again.
                    EventBus.getDefault().post(new EventLoaderStatus(Constants.LOADER_MAP_MARKERS, false));
                } else {
                    // Both cursors are known to be open here, so they are closed directly when the
                    // activity vanished mid-run.
                    townsCursor.close();
                    cursor.close();
                    EventBus.getDefault().post(new EventLoaderStatus(Constants.LOADER_MAP_MARKERS, false));
                }
            }
        } catch (Exception e) {
            // Any runtime failure, for example a non-numeric entry in a town's children list, ends
            // the run here; onPostExecute still hides the loader afterwards.
            Log.e("e", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a raw SQL statement for the selected trail and sends it through the content provider
     * as a query parameter. A SQLException posts an alert event and yields null, which
     * doInBackground treats as a failed load.
     */
    private Cursor getTownsCursor() {
        Cursor ret = null;

        // Selector id comes from the SELECTED_TRAIL preference; it is a long, so it is appended to
        // the statement as a number.
        String sqlt = "SELECT id, version, name, description, late6, lone6, eleme2, mainmileagee5, mappriority, children, child_ksvs" +
                " FROM towns_and_children" +
                " WHERE selector_id=" + SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID) +
                ";";

        Uri urit = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawstatementsql", sqlt)
                .appendQueryParameter("rawstatementreturncursor", "true").build();

        try {
            ret = MyApplication.getInstance().getContentResolver().query(urit, null, null, null, null);
        } catch (SQLException e) {
            EventBus.getDefault().post(new EventCrouton("Database Error. Bad SD card? ", Style.ALERT, e));
        }
        return ret;
    }

    /**
     * Queries all browse rows except those whose ks text contains mileage_marker, using the query
     * built by the browse loader. A null query or a SQLException gives a null cursor.
     */
    private Cursor getMarkersCursor() {
        Cursor ret = null;

        MasterHelper.SpecifiedQuery sq = BrowseLoaderNoObserver.constructSpecifiedQueryStatic(null,
                null,
                "ks NOT LIKE '%mileage_marker%'",
                null,
                null,
                0,
                0);

        if (sq != null) {
            try {
                ret = MyApplication.getInstance().getContentResolver().query(sq.uri, sq.projection, sq.selection, sq.selectionArgs, sq.sortOrder);
            } catch (SQLException e) {
                EventBus.getDefault().post(new EventCrouton("Database Error. Bad SD card? ", Style.ALERT, e));
            }
        }
        return ret;
    }

    /**
     * Walks the marker rows, keeps unchanged markers, updates title and snippet in place, and
     * queues new or moved markers as matching MarkerOptions and InternalMarker entries. Returns
     * true only when aborted by cancellation or a detached client, false when the cursor is null,
     * closed, empty or fully read.
     */
    private boolean processMarkers(Cursor cursor, MarkerLoaderClient markerLoaderClient,
                                   Set<Long> markersNotSeen,
                                   List<MarkerOptions> markerOptionsToAddOnMainThread,
                                   List<InternalMarker> internalMarkersToAddOnMainThread,
                                   Map<Long, Set<Long>> childToParents, Collection<Integer> tagMap) {
        if (cursor == null || cursor.isClosed()) {
            return false;
        }
        // The cursor may already have been read for an earlier client, so it is rewound first; an
        // empty cursor is after-last at once.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            return false;
        }

        // Rows whose id equals this preference value are skipped below, as are rows with id -1.
        long me_id = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);

        DistanceUnits distanceUnits = DistanceUnits.findByValue(SP.getDef().getInt("SELECTED_DISTANCE", Constants.DEFAULT_DISTANCE));

        do {
            if (isCancelled()) {
                return true;
            }
            if (!markerLoaderClient.isAdded()) {
                return true;
            }
            long id = getLong(cursor, "id");
            long version = getLong(cursor, "version");

            Datatype datasetType = Datatype.findByValue(getInt(cursor, "datasetType"));

            int late6 = getInt(cursor, "late6");
            int lone6 = getInt(cursor, "lone6");
            int eleme2 = getInt(cursor, "eleme2");

            long maintrackid = getLong(cursor, "maintrackid");
            int mainmileagee5 = getInt(cursor, "mainmileagee5");
            int mainmilesfromtraile5 = getInt(cursor, "mainmilesfromtraile5");
            int mainbearingfromtraile6 = getInt(cursor, "mainbearingfromtraile6");
            int mainelevme2attrail = getInt(cursor, "mainelevme2attrail");
            int mainelevgainme2attrail = getInt(cursor, "mainelevgainme2attrail");
            int mainelevlossme2attrail = getInt(cursor, "mainelevlossme2attrail");
            long extratrackid = getLong(cursor, "extratrackid");
            int extramileagee5 = getInt(cursor, "extramileagee5");
            int extramilesfromtraile5 = getInt(cursor, "extramilesfromtraile5");
            int extrabearingfromtraile6 = getInt(cursor, "extrabearingfromtraile6");
            int extraelevme2attrail = getInt(cursor, "extraelevme2attrail");
            int extraelevgainme2attrail = getInt(cursor, "extraelevgainme2attrail");
            int extraelevlossme2attrail = getInt(cursor, "extraelevlossme2attrail");
            String extratrackname = getString(cursor, "extratrackname");


            String ks = getString(cursor, "ks");
            String vs = getString(cursor, "vs");

            // Non-town markers carry no map priority; only towns get one in processTowns.
            Optional<Float> mapPriority = Optional.absent();

            SortedSet<Pair<Attribute, Boolean>> attributeSet = Attributes.getInstance().getAttributeSet(ks, vs);

            // parents were collected from the towns' children lists
            Optional<ArrayList<Long>> parents = Optional.absent();
            // A marker gets parents only if some town in this run listed it as a child; otherwise
            // the Optional stays absent.
            if (childToParents.containsKey(id) && childToParents.get(id).size() > 0) {
                parents = Optional.of(new ArrayList<>(childToParents.get(id)));
            }

            Optional<ArrayList<Long>> children = Optional.absent();

            String title;
            String snippet = "";
            long positionTime = 0;
            double positionAccuracy = 0;
            if (datasetType == Datatype.USER) {
                title = getString(cursor, "displayname");

                String positionString = MileageFormatter.getInstance().toString(cursor, 0.1, 2);

                // Age is now minus the row's tm value; prettyMsecAge receives "never" as its
                // fallback text.
                positionTime = getLong(cursor, "tm");
                String positionAge = Strings.prettyMsecAge(System.currentTimeMillis() - positionTime, "never");
                // The accuracy column is in meters and is divided by METERS_IN_ONE_MILE, so it is
                // held in miles before prettyDistance formats it in the chosen units.
                positionAccuracy = getDouble(cursor, "accuracym") / DistanceUtils.METERS_IN_ONE_MILE;
                String positionPrecision = Strings.prettyDistance(positionAccuracy, distanceUnits);
                snippet = positionString + "\n" + positionAge + " +- " + positionPrecision;
            } else {
                title = getString(cursor, "name");

                String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                if (TextUtils.isEmpty(description)) {
                    snippet = "";
                } else {
                    snippet = description;
                }
            }

            // This check comes after the row was read; continue in a do-while jumps to moveToNext,
            // so skipping never stalls the loop. The id is not struck from markersNotSeen, so an
            // existing marker with it would be removed.
            if (id == -1 || id == me_id) {
                continue;
            }
            boolean addMarker = true;

            // An existing marker that moved or whose attributes differ is added again while its id
            // stays in markersNotSeen, so the old one is removed in the same bulk call. Otherwise
            // it is kept, with title and snippet updated if either differs.
            InternalMarker mwid = markerLoaderClient.getMarker(id);
            if (mwid != null) {
                addMarker = false;
                if (positionChanged(mwid, late6, lone6)) {
                    addMarker = true;
                } else if (!mwid.getAttributeSet().equals(attributeSet)) {
                    addMarker = true;
                } else if (mwid.getTitle().equals(title) &&
                        mwid.getSnippet().equals(snippet)) {
                    markersNotSeen.remove(mwid.getId());
                } else {
                    markersNotSeen.remove(mwid.getId());
                    markerLoaderClient.updateMarkerTitleSnippet(mwid.getId(), title, snippet);
                }
            }
            if (addMarker) {

                // Visibility is decided in order: points follow FILTER_POINTS_ON_OFF, then the
                // attribute filter; users follow FILTER_USERS_ON_OFF alone.
                boolean visible = true;
                if (datasetType == Datatype.POINT) {
                    visible = SP.getDef().getBoolean("FILTER_POINTS_ON_OFF", true);
                }

                // with active attribute filters, a point is shown only if one of its attributes matches
                if (visible && datasetType == Datatype.POINT && !tagMap.isEmpty())
                {
                    // Example: for a pair (attr, true) the point stays visible if tagMap holds
                    // attr's positive hash code; for (attr, false) it needs the negative hash
                    // code. One match is enough.
                    visible = false;
                    for (Pair<Attribute, Boolean> e : attributeSet) {
                        if ((e.second && tagMap.contains(e.first.getHashCodePositive())) ||
                                (!e.second && tagMap.contains(e.first.getHashCodeNegative()))) {
                            visible = true;
                            break;
                        }
                    }
                }

                if (datasetType == Datatype.USER) {
                    visible = SP.getDef().getBoolean("FILTER_USERS_ON_OFF", true);
                }

                // Options shared by users and points; the branch below adds the icon, size and
                // anchor per type.
                MarkerOptions mo = new MarkerOptions()
                        .datatype(datasetType)
                        .position(getLatLngFromIntE6(late6, lone6))
                        .eleme2(eleme2)
                        .mainmileageE5(mainmileagee5)
                        .title(title)
                        .snippet(snippet)
                        .visible(visible)
                        .alpha(0.9F)
                        .zIndex(1)
                        .optionalId(id)
                        .mapPriority(mapPriority)
                        .isTown(false)
                        .attributeSet(attributeSet)
                        .parents(parents)
                        .children(children)
                        .clusterGroup(0);

                if (datasetType == Datatype.USER) {
                    // A user's bitmap and descriptor are cached by id; if either is missing both
                    // are rebuilt and stored, since the bitmap's size is needed next to the
                    // descriptor.
                    Bitmap bmp = Attributes.sUserBitmapCache.get(id);
                    BitmapDescriptor icon = Attributes.sUserDescriptorCache.get(id);
                    if (icon == null || bmp == null) {
                        bmp = getUserBitmap(id);
                        icon = BitmapDescriptorFactory.fromBitmap(bmp);
                        Attributes.sUserBitmapCache.put(id, bmp);
                        Attributes.sUserDescriptorCache.put(id, icon);
                    }

                    int iconWidth = bmp.getWidth();
                    int iconHeight = bmp.getHeight();

                    mo.icon(icon);
                    // Pixel size is divided by screen density for dp; at density 2.0 a
                    // 75-pixel-wide bitmap gives 37 dp after the int cast.
                    mo.iconWidthDp((int) (iconWidth / MainActivity.sDensity));
                    mo.iconHeightDp((int) (iconHeight / MainActivity.sDensity));
                    // Users are anchored at the bottom centre of the icon and get cluster group
                    // -1, while points and towns use group 0.
                    mo.anchor(0.5F, 1.0f);
                    mo.clusterGroup(-1);
                    mo.positionTime(positionTime);
                    mo.positionAccuracy(positionAccuracy);
                } else if (datasetType == Datatype.POINT) {

                    // Points are anchored at their icon's centre with a fixed 24 by 24 dp size.
                    mo.anchor(0.5F, 0.5f);
                    mo.iconWidthDp(24);
                    mo.iconHeightDp(24);
                } else {
                    // Rows of any other datatype produce no marker.
                    continue;
                }

                // Built alongside mo and added right after it, so the options list and the
                // internal list stay index-aligned for the client.
                InternalMarker dummy = new InternalMarker(
                        datasetType,
                        id,
                        Optional.of(version),//version
                        attributeSet,
                        null,//no attribute DRAWABLE set
                        getLatLngFromIntE6(late6, lone6),
                        eleme2,
                        title,
                        snippet,
                        parents,
                        children,
                        false,
                        maintrackid,
                        mainmileagee5,
                        mainmilesfromtraile5,
                        mainbearingfromtraile6,
                        mainelevme2attrail,
                        mainelevgainme2attrail,
                        mainelevlossme2attrail,
                        extratrackid,
                        extramileagee5,
                        extramilesfromtraile5,
                        extrabearingfromtraile6,
                        extraelevme2attrail,
                        extraelevgainme2attrail,
                        extraelevlossme2attrail,
                        extratrackname);

                markerOptionsToAddOnMainThread.add(mo);
                internalMarkersToAddOnMainThread.add(dummy);
            }


        } while (cursor.moveToNext());

        return false;
    }

    /**
     * Draws a user icon: the base marker drawable at the origin, then the user's circular
     * thumbnail scaled to 32 dp and offset by 2.75 dp. At density 2.0 the canvas is 75 by 100
     * pixels and the photo 64 by 64 pixels at 5.5, 5.5.
     */
    @NonNull
    private Bitmap getUserBitmap(Long id) {
        Bitmap bmp = Bitmap.createBitmap((int) (37.5 * MainActivity.sDensity), (int) (50 * MainActivity.sDensity), Bitmap.Config.ARGB_8888); // this creates a MUTABLE bitmap
        final Canvas canvas = new Canvas(bmp);

        Bitmap base = BitmapFactory.decodeResource(mMarkerContainer.getActivity().getResources(), R.drawable.map_marker_user_base2);
        canvas.drawBitmap(base, 0, 0, null);

        Bitmap circleProfilePhoto = ProfilePictures.getInstance().getCircleCenterCrop(id, ProfilePictures.Size.THUMB);

        Bitmap scaled = Bitmap.createScaledBitmap(circleProfilePhoto, (int) (32 * MainActivity.sDensity), (int) (32 * MainActivity.sDensity), false);
        canvas.drawBitmap(scaled, 2.75F * MainActivity.sDensity, 2.75F * MainActivity.sDensity, null);
        return bmp;
    }

    /**
     * Converts coordinates stored as degrees times a million back to degrees; 47123456 gives
     * 47.123456.
     */
    @NonNull
    private static LatLng getLatLngFromIntE6(int late6, int lone6) {
        return new LatLng(((double) late6) / 1e6, ((double) lone6) / 1e6);
    }

    /**
     * The column helpers throw IllegalArgumentException when a column is absent, via
     * getColumnIndexOrThrow.
     */
    private static long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    private static int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    private static String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    private static float getFloat(Cursor cursor, String columnName) {
        return cursor.getFloat(cursor.getColumnIndexOrThrow(columnName));
    }

    private static double getDouble(Cursor cursor, String columnName) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * Walks the town rows for the selected trail, records each town as parent of its listed
     * children, and queues new towns for adding and changed towns for updating. Returns true only
     * when aborted by cancellation or a detached client.
     */
    private boolean processTowns(Cursor cursor, MarkerLoaderClient markerLoaderClient, Set<Long> seenMarkers,
                                 List<MarkerOptions> markerOptionsToAddOnMainThread,
                                 List<InternalMarker> internalMarkersToAddOnMainThread,

                                 List<MarkerOptions> markerOptionsToUpdateOnMainThread,
                                 Map<Long, Set<Long>> childToParents) {
        if (cursor == null || cursor.isClosed()) {
            return false;
        }
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            return false;
        }

        do {
            if (isCancelled()) {
                return true;
            }
            if (!markerLoaderClient.isAdded()) {
                return true;
            }
            long id = getLong(cursor, "id");
            long version = getLong(cursor, "version");

            int late6 = getInt(cursor, "late6");
            int lone6 = getInt(cursor, "lone6");
            int eleme2 = getInt(cursor, "eleme2");

            int mainmileagee5 = getInt(cursor, "mainmileagee5");

            float mappriority = getFloat(cursor, "mappriority");

            String title = getString(cursor, "name");

            // The description is converted from span or RTF text and then cleaned before it is
            // used as the snippet.
            String snippet = Strings.cleanUpHalfmileTitle(SpanStringConverter.stringToSpannedOrRtf(getString(cursor, "description")));

            String child_ksvs = getString(cursor, "child_ksvs");

            // A town's attributes come from the combined child_ksvs column and are filtered by
            // cleanTownAttributes before icons are chosen.
            SortedSet<Pair<Attribute, Boolean>> attributeSet = Attributes.getInstance().getAttributeSet(child_ksvs);

            boolean visible = SP.getDef().getBoolean("FILTER_TOWNS_ON_OFF", true);

            cleanTownAttributes(attributeSet);

            List<Integer> attributeResourceSet = getAttributeResourcesSet(attributeSet);


            // Towns never have parents; children come from the children column below.
            Optional<ArrayList<Long>> parents = Optional.absent();

            Optional<ArrayList<Long>> children = Optional.absent();

            String childs = getString(cursor, "children");

            if (childs != null) {
                // Example: "12␞34␞" with the record separator gives children [12, 34] once empties
                // are dropped, and childToParents then maps 12 and 34 to sets containing this
                // town's id.
                children = Optional.of(Lists.newArrayList(Longs.stringConverter().convertAll(Splitter
                        .on(Constants.RECORD_SEPARATOR_STRING).trimResults().omitEmptyStrings().splitToList(childs))));
                for (long child : children.get()) {
                    if (!childToParents.containsKey(child)) {
                        childToParents.put(child, new HashSet<>());
                    }
                    childToParents.get(child).add(id);
                }
            }

            boolean addMarker = true;
            boolean updateMarker = false;

            // An existing town is always kept, so its id is struck at once. Checks run in order:
            // moved, then children, then title; only the first match leads to an update, otherwise
            // attributes and snippet are refreshed on the internal marker with no map update.
            InternalMarker mwid = markerLoaderClient.getMarker(id);
            if (mwid != null) {
                addMarker = false;
                seenMarkers.remove(mwid.getId());

                if (positionChanged(mwid, late6, lone6)) {
                    updateMarker = true;
                    mwid.setPosition(getLatLngFromIntE6(late6, lone6));
                } else if (changedChildren(children, mwid)) {
                    updateMarker = true;
                    mwid.setChildDrawableResourceSet(attributeResourceSet);
                } else if (!mwid.getTitle().equals(title)) {
                    updateMarker = true;
                    markerLoaderClient.updateTownMarkerTitle(mwid.getId(), title);
                } else {
                    //what changed?
                    SortedSet<Pair<Attribute, Boolean>> mwidAttributeSet = mwid.getAttributeSet();
                    if (isChangedAttributeSet(attributeSet, mwidAttributeSet)) {
                        mwid.setAttributeSet(attributeSet);
                    }

                    if (!mwid.getSnippet().equals(snippet)) {
                        mwid.setSnippet(snippet);
                    }
                }
            }

            // The same options object serves both cases; new towns also get an InternalMarker with
            // zeroed track fields, updates go to the update list.
            if (addMarker || updateMarker) {

                MarkerOptions mo = new MarkerOptions()
                        .datatype(Datatype.POINT)
                        .position(getLatLngFromIntE6(late6, lone6))
                        .eleme2(eleme2)
                        .mainmileageE5(mainmileagee5)
                        .title(title)
                        .snippet(snippet)
                        .visible(visible)
                        .alpha(0.9F)
                        .zIndex(1)
                        .optionalId(id)
                        .mapPriority(Optional.of(mappriority))
                        .isTown(true)
                        .parents(parents)
                        .children(children)
                        .clusterGroup(0)
                        .anchor(0.5F, 1.0f);

                if (addMarker) {
                    InternalMarker dummy = new InternalMarker(
                            Datatype.POINT,
                            id,
                            Optional.of(version),
                            attributeSet,
                            attributeResourceSet,
                            getLatLngFromIntE6(late6, lone6),
                            eleme2,
                            title,
                            snippet,
                            parents,
                            children,
                            true,
                            0,
                            mainmileagee5,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            "");


                    markerOptionsToAddOnMainThread.add(mo);
                    internalMarkersToAddOnMainThread.add(dummy);
                } else if (updateMarker) {
                    markerOptionsToUpdateOnMainThread.add(mo);
                }
            }


        } while (cursor.moveToNext());

        return false;
    }

    /**
     * Removes, in place through the iterator, attributes flagged not to be shown for towns;
     * callers later use the same filtered set.
     */
    private static void cleanTownAttributes(SortedSet<Pair<Attribute, Boolean>> attributeSet) {
        for (Iterator<Pair<Attribute, Boolean>> it = attributeSet.iterator(); it.hasNext(); ) {
            Pair<Attribute, Boolean> p = it.next();
            Attribute attr = p.first;

            if (Attributes.getInstance().isTownDoNotShow(attr)) {
                it.remove();
            }
        }
    }

    /**
     * Maps each attribute, in the set's sorted order, to its small icon when the flag is true or
     * its struck-through icon when false; an empty set gives an empty list.
     */
    @NonNull
    private static List<Integer> getAttributeResourcesSet(SortedSet<Pair<Attribute, Boolean>> attributeSet) {
        List<Integer> attributeResourceSet = new ArrayList<>();
        for (Pair<Attribute, Boolean> attr : attributeSet) {
            if (attr.second) {
                attributeResourceSet.add(attr.first.getIconResourceSmall());
            } else {
                attributeResourceSet.add(attr.first.getIconResourceSmallStrike());
            }
        }
        return attributeResourceSet;
    }

    /**
     * Compares in degrees times a million with a tolerance of 100, about 0.0001 degrees. Example:
     * stored 45.123456 and new 45123600 differ by 144, so it counts as moved. The int cast
     * truncates, which the tolerance absorbs.
     */
    private static boolean positionChanged(InternalMarker mwid, int late6, int lone6) {
        return Math.abs((int) (mwid.getPosition().latitude * 1e6) - late6) > 100 ||
                Math.abs((int) (mwid.getPosition().longitude * 1e6) - lone6) > 100;
    }

    /**
     * Changed when one side has children and the other has none, or both have lists whose contents
     * differ; [1, 2] against [2, 1] counts as unchanged.
     */
    private static boolean changedChildren(Optional<ArrayList<Long>> children, InternalMarker mwid) {
        boolean newPresent = children.isPresent();

        Optional<ArrayList<Long>> oldChildren = mwid.getChildren();

        boolean oldPresent = oldChildren.isPresent();

        return (!newPresent && oldPresent) ||
                (newPresent && !oldPresent) ||
                (newPresent && oldPresent && !Utils.compareListsRegardlessOfOrder(children.get(), oldChildren.get()));
    }

    /**
     * Equal sizes plus mutual containment mean the same contents; containment on a sorted set uses
     * its ordering.
     */
    private static boolean isChangedAttributeSet(SortedSet<Pair<Attribute, Boolean>> attributeSet, SortedSet<Pair<Attribute, Boolean>> mwidAttributeSet) {
        return attributeSet.size() != mwidAttributeSet.size() ||
                !attributeSet.containsAll(mwidAttributeSet) ||
                !mwidAttributeSet.containsAll(attributeSet);
    }

    /**
     * Runs once the background pass has finished; a queued nuke wins and also clears a queued
     * reload, since it reloads anyway, so at most one new load starts here.
     */
    @Override
    protected void onPostExecute(Void result) {
        EventBus.getDefault().post(new EventLoaderStatus(Constants.LOADER_MAP_MARKERS, false));
        mMarkerContainer.mIsBusy = false;
        if (mMarkerContainer.mQueueNuke) {
            mMarkerContainer.mQueueNuke = false;
            mMarkerContainer.mQueueReload = false;
            mMarkerContainer.nuke();
            mMarkerContainer.loadAsync();
        }
        if (mMarkerContainer.mQueueReload) {
            mMarkerContainer.mQueueReload = false;
            mMarkerContainer.loadAsync();
        }

    }

}
