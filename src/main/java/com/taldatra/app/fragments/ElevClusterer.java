/*
 * Assigns each marker of one cluster group in a chart entry list a zoom range in which it is
 * drawn, so that markers placed by mileage do not overlap on screen. computeRenderingOrder runs
 * four greedy passes in order: town parents, children, singles at low zoom, then the remaining
 * singles at high zoom, each taking candidates by ascending priority key. renderNode records a
 * chosen marker's min and max zoom, drops it from the three overlap maps and calls updateZooms,
 * which uses computeFinalZoom to raise the separation zoom of every unrendered marker in the map
 * of that render type. Those maps, keyed by list index, are the state the passes share; the result
 * maps indices back to marker ids, and a cancelled task makes the method return null.
 */
package com.taldatra.app.fragments;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.github.mikephil.charting.data.Entry;
import com.google.common.collect.TreeMultimap;
import com.taldatra.app.mapping.markers.ElevProfileMarker;
import com.taldatra.app.util.MutableIntFloatPair;

import java.util.Collection;
import java.util.List;
import java.util.NavigableSet;

public final class ElevClusterer {
    /**
     * Render types choose which overlap map updateZooms raises, which max zoom renderNode stores
     * and how the next candidate is picked.
     */
    private static final int RENDER_TYPE_PARENT = 1;
    private static final int RENDER_TYPE_CHILD = 2;
    private static final int RENDER_TYPE_SINGLE_LOWZOOM = 3;
    private static final int RENDER_TYPE_SINGLE_HIZOOM = 4;

    /**
     * Max zoom stored for parents, the bound a low-zoom single must stay below, and the min zoom
     * given to every high-zoom single.
     */
    public static final float FORCE_RENDER_ALL_SCALE = 2649f;
    /**
     * Parents whose separation zoom is above this are skipped, and no child gets a min zoom below
     * it.
     */
    public static final float KEEP_PARENTS_TILL_SCALE = 2649f;

    public float density = 4f;
    /**
     * Divides marker pixel widths in computeFinalZoom to get the share of the screen they need;
     * the constructor overwrites this default.
     */
    public int screenWidth = 1000;

    private final List<Entry> mMarkerList;
    private final long mClusterGroup;

    /**
     * Keyed by entry index, the value is the lowest zoom at which the entry clears every marker of
     * this type rendered so far; a key is present only while the entry is in the group, visible
     * and not yet rendered.
     */
    private SparseArray<Float> zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps = new SparseArray<>();
    private SparseArray<Float> zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps = new SparseArray<>();
    private SparseArray<Float> zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps = new SparseArray<>();
    private SparseArray<Float> processedMarkersMinZoom = new SparseArray<>(); // key is the index of entry, value is the minZoom
    /**
     * Upper end of each rendered entry's range, keyed like processedMarkersMinZoom.
     */
    private SparseArray<Float> processedMarkersMaxZoom = new SparseArray<>();

    /**
     * The list is read by index in every pass, so its order must not change while
     * computeRenderingOrder runs.
     */
    public ElevClusterer(List<Entry> newEntryList, long clusterGroup, float density, int screenWidth) {
        mMarkerList = newEntryList;
        mClusterGroup = clusterGroup;
        this.density = density;
        this.screenWidth = screenWidth;
    }

    // Computes for every marker of the cluster group the zoom range (min, max) in which it is rendered, keyed by marker id.
    @Nullable
    public Pair<LongSparseArray<Float>, LongSparseArray<Float>> computeRenderingOrder(AsyncTask asyncTask) {
        // With no list there is nothing to cluster, and callers get the same null as for a
        // cancelled task.
        if (mMarkerList == null)
            return null;
        Log.e("e", "Starting computeRenderingOrder for group " + mClusterGroup + " size=" + mMarkerList.size());
        // The null check comes before the log line, which reads mMarkerList.size().
        if (asyncTask.isCancelled())
            return null;
        // Group -1 is not clustered: each of its markers gets the full range 0 to Float.MAX_VALUE,
        // with no visibility check.
        if (mClusterGroup == -1L) {
            LongSparseArray<Float> resfirst = new LongSparseArray<>();
            LongSparseArray<Float> ressecond = new LongSparseArray<>();
            for (Entry e : mMarkerList) {
                ElevProfileMarker epm = (ElevProfileMarker) e.getData();
                if (epm.getClusterGroup() == mClusterGroup) {
                    resfirst.put(epm.getId(), 0f);
                    ressecond.put(epm.getId(), Float.MAX_VALUE);
                }
            }
            return new Pair<LongSparseArray<Float>, LongSparseArray<Float>>(resfirst, ressecond);
        }
        else {

        // mark only those markers as initially not rendered which are of the same group (others are skipped)
        for (int i = 0; i < mMarkerList.size(); i++) {
            Entry e1 = mMarkerList.get(i);
            ElevProfileMarker epm = (ElevProfileMarker) e1.getData();
            // All three maps start at 0, so the first marker chosen in a pass gets min zoom 0
            // unless an earlier pass raised its value.
            if (epm.getClusterGroup() == mClusterGroup && e1.isVisible()) {
                zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps.put(i, 0f);
                zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.put(i, 0f);
                zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps.put(i, 0f);
            }
        }

        // CLUSTER PARENTS
        // ========================================================================================

        // prepare list of parents - ordered by increasing priority
        TreeMultimap<Float, Integer> parentsOrdering = TreeMultimap.create(); // multimap allows duplicate values
        for (int i = 0; i < mMarkerList.size(); i++) {
            if (asyncTask.isCancelled())
                return null;
            Entry e1 = mMarkerList.get(i);
            ElevProfileMarker epm = (ElevProfileMarker) e1.getData();
            // Town markers must carry a map priority here, since get() is called without an
            // isPresent check.
            if (epm.getClusterGroup() == mClusterGroup && e1.isVisible() && epm.isTownMarker())
                parentsOrdering.put(epm.getMapPriority().get(), i);
        }
        // choose parent markers to render, in order of (increasing) priority
        MutableIntFloatPair followingNode = new MutableIntFloatPair(-1, Float.NaN);
        if (parentsOrdering.size() > 0) {
            // Keys come in ascending priority, and within a key the indices come in ascending
            // order, so lower keys are placed first and push later ones to higher zooms.
            for (Float key : parentsOrdering.keySet()) {
                Collection<Integer> col = parentsOrdering.get(key);
                for (int iparent : col) {
                    if (asyncTask.isCancelled())
                        return null;
                    followingNode.first = iparent;
                    // The value is read fresh for each parent because every rendered parent raises
                    // the others through updateZooms.
                    followingNode.second = zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps.get(iparent);
                    if (Float.isNaN(followingNode.second))
                        followingNode.second = 0f;
                    // A parent that only clears earlier parents above KEEP_PARENTS_TILL_SCALE is
                    // never rendered and is absent from the result.
                    if (!(followingNode.second > KEEP_PARENTS_TILL_SCALE))
                        renderNode(followingNode, RENDER_TYPE_PARENT, col);
                }
            }
        }
        // ========================================================================================


        // CLUSTER CHILDREN
        // ========================================================================================
        // prepare list of child markers - ordered by increasing priority
            TreeMultimap<Float, Integer> childrenOrdering = TreeMultimap.create(); // traversed in this order
        for (int i = 0; i < mMarkerList.size(); i++) {
            if (asyncTask.isCancelled())
                return null;

            Entry e1 = mMarkerList.get(i);
            ElevProfileMarker epm = (ElevProfileMarker) e1.getData();
            // only children
            if (epm.getClusterGroup() == mClusterGroup && e1.isVisible() && epm.getParents().isPresent()) {
                if (epm.getMapPriority().isPresent())
                    childrenOrdering.put(epm.getMapPriority().get(), i);
                // children without priority go last
                else
                    childrenOrdering.put(Float.MAX_VALUE, i);
            }
        }

        if (childrenOrdering.size() > 0) {
            for (float key : childrenOrdering.keySet()) {
                NavigableSet<Integer> col = childrenOrdering.get(key);
                // compute and choose the first node to render (the smallest zoom)
                followingNode = new MutableIntFloatPair(-1, Float.NaN);
                // Picks the child of this key with the smallest separation zoom among children
                // rendered so far.
                whichToRenderFirst(followingNode, RENDER_TYPE_CHILD, col);
                // The loop runs once per child of the key, and each renderNode call renders the
                // current pick and selects the next unrendered one, so every child of the key is
                // rendered.
                for (int iparent : col) {
                    if (asyncTask.isCancelled())
                        return null;
                    // a child is shown at least from the zoom where parents stop being kept
                    followingNode.second = Math.max(followingNode.second, KEEP_PARENTS_TILL_SCALE);
                    renderNode(followingNode, RENDER_TYPE_CHILD, col);
                }
            }
        }
        // ========================================================================================


        // *** CLUSTER SINGLES (neither towns nor children) ***
        // ========================================================================================
        TreeMultimap<Float, Integer> singleOrdering = TreeMultimap.create(); // ordered by increasing priority
        for (int i = 0; i < mMarkerList.size(); i++) {
            if (asyncTask.isCancelled())
                return null;
            Entry e1 = mMarkerList.get(i);
            ElevProfileMarker epm = (ElevProfileMarker) e1.getData();
            if (epm.getClusterGroup() == mClusterGroup && e1.isVisible()) {
                // Singles are neither towns nor children; those without priority sort last under
                // Float.MAX_VALUE.
                if (!epm.isTownMarker() && !epm.getParents().isPresent()) {
                    if (epm.getMapPriority().isPresent())
                        singleOrdering.put(epm.getMapPriority().get(), i);
                    else
                        singleOrdering.put(Float.MAX_VALUE, i);
                }
            }
        }

        // singles not rendered at low zoom stay in the copy and are rendered at high zoom below
        TreeMultimap<Float, Integer> singleOrderingCopy = TreeMultimap.create(singleOrdering);

        // choose the first single marker to render
        if (singleOrdering.size() > 0) {
            for (Float key : singleOrdering.keySet()) {
                NavigableSet<Integer> col = singleOrdering.get(key);
                // followingNode still holds the last child state, but whichToRenderFirst resets it
                // before choosing.
                whichToRenderFirst(followingNode, RENDER_TYPE_SINGLE_LOWZOOM, col);
                // If even the best single of this key needs FORCE_RENDER_ALL_SCALE or more, the
                // whole key is left to the high-zoom pass.
                if (followingNode.first != -1 && followingNode.second < FORCE_RENDER_ALL_SCALE) {
                    for (int iparent : col) {
                        if (asyncTask.isCancelled())
                            return null;
                        // The node is removed from the copy before rendering, so the high-zoom
                        // pass sees only singles left unplaced here.
                        singleOrderingCopy.remove(key, followingNode.first);
                        renderNode(followingNode, RENDER_TYPE_SINGLE_LOWZOOM, col);
                        // Stops when no unrendered single remains in the key or the next one would
                        // need a zoom at or above FORCE_RENDER_ALL_SCALE; those stay in the copy.
                        if (followingNode.first == -1 || followingNode.second >= FORCE_RENDER_ALL_SCALE)
                            break;
                    }
                }
            }
        }
        // ========================================================================================


        // *** STILL UNRENDERED SINGLES ***
        // ========================================================================================
        if (singleOrderingCopy.size() > 0) {
            for (Float key : singleOrderingCopy.keySet()) {
                NavigableSet<Integer> col = singleOrderingCopy.get(key);
                // Parent overlaps are ignored here, so these singles are ordered only by children
                // and singles already rendered.
                whichToRenderFirst(followingNode, RENDER_TYPE_SINGLE_HIZOOM, col);
                if (followingNode.first != -1) {
                    for (int iparent : col) {
                        if (asyncTask.isCancelled())
                            return null;
                        // The two clamps together set the zoom to exactly FORCE_RENDER_ALL_SCALE,
                        // so every single in this pass gets min zoom 2649 and the overlap values
                        // only decide the order.
                        followingNode.second = Math.max(followingNode.second, FORCE_RENDER_ALL_SCALE);
                        followingNode.second = Math.min(followingNode.second, FORCE_RENDER_ALL_SCALE);
                        renderNode(followingNode, RENDER_TYPE_SINGLE_HIZOOM, col);
                        if (followingNode.first == -1)
                            break;
                    }
                }
            }
        }
        // ========================================================================================


        // map the entry positions to the marker ids
        LongSparseArray<Float> resfirst = new LongSparseArray<>(mMarkerList.size());
        LongSparseArray<Float> ressecond = new LongSparseArray<>(mMarkerList.size());
        // Converts list indices to marker ids; entries never rendered have no key, and two entries
        // with the same id leave the later value.
        for (int i = 0, size = processedMarkersMinZoom.size(); i < size; i++) {
            int idx = processedMarkersMinZoom.keyAt(i);
            long id = ((ElevProfileMarker)mMarkerList.get(idx).getData()).getId();
            resfirst.put(id, processedMarkersMinZoom.valueAt(i));
        }
        for (int i = 0, size = processedMarkersMaxZoom.size(); i < size; i++) {
            int idx = processedMarkersMaxZoom.keyAt(i);
            long id = ((ElevProfileMarker)mMarkerList.get(idx).getData()).getId();
            ressecond.put(id, processedMarkersMaxZoom.valueAt(i));
        }
        Log.e("e", "Finished computeRenderingOrder for group " + mClusterGroup + " size=" + mMarkerList.size() + " processedMarkersMinZoom=" + processedMarkersMinZoom + " processedMarkersMaxZoom=" + processedMarkersMaxZoom);
        return new Pair<>(resfirst, ressecond);
        }
    }


    // selects from col the node with the smallest overlap zoom for the given render type
    private void whichToRenderFirst(MutableIntFloatPair followingNode, int renderType, Collection<Integer> col) {
        // Each branch resets followingNode so that first stays -1 if col is empty.
        if (renderType == RENDER_TYPE_CHILD) {
            followingNode.first = -1;
            followingNode.second = Float.NaN;
            for (int i : col) {
                float z = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.get(i);
                // NaN marks no pick yet; the strict comparison keeps the earliest index on ties.
                if (Float.isNaN(followingNode.second) || z < followingNode.second) { // note the SMALLEST zoom goes first
                    followingNode.first = i;
                    followingNode.second = z;
                }
            }
        } else if (renderType == RENDER_TYPE_SINGLE_LOWZOOM) {
            followingNode.first = -1;
            followingNode.second = Float.NaN;
            for (int i : col) {
                float zp = zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps.get(i);
                float zc = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.get(i);
                float zs = zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps.get(i);
                float z;
                // A parent's value counts once it reaches KEEP_PARENTS_TILL_SCALE, then a child's,
                // and the single value wins if larger; e.g. zp 1000, zc 3000, zs 500 gives 3000.
                if (zp >= KEEP_PARENTS_TILL_SCALE)
                    z = zp;
                else if (zc >= KEEP_PARENTS_TILL_SCALE)
                    z = zc;
                else
                    z = zp;
                if (zs > z)
                    z = zs;
                if (Float.isNaN(followingNode.second) || z < followingNode.second) { // note the SMALLEST zoom goes first
                    followingNode.first = i;
                    followingNode.second = z;
                }
            }
        } else  if (renderType == RENDER_TYPE_SINGLE_HIZOOM) {
            followingNode.first = -1;
            followingNode.second = Float.NaN;
            for (int i : col) {
                float zc = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.get(i);
                float zs = zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps.get(i);
                // At high zoom a marker is placed only after it clears both children and singles,
                // so the larger of the two counts.
                float z = Math.max(zc, zs);
                if (Float.isNaN(followingNode.second) || z < followingNode.second) { // note the SMALLEST zoom goes first
                    followingNode.first = i;
                    followingNode.second = z;
                }
            }
        } else
            throw new IllegalStateException();
    }


    // zoom from which the marker at index i no longer overlaps a marker at nmileage with the given width and anchor
    private float computeFinalZoom(int i, // index of the examined entry in the entries list
                                  double nmileage,
                                  int newlyRenderedMarkerWidthPx,
                                  float newlyRenderedMarkerAnchorU,
                                  float oldZoom) {
        Entry e = mMarkerList.get(i);
        ElevProfileMarker epm = (ElevProfileMarker) e.getData();
        double m1, m2, distance;
        float m1width, m2width;
        // Mileage is stored scaled by 1e5, so 150000 becomes 1.5.
        m1 = 1e-5 * epm.getMainMileagee5();
        m2 = nmileage;
        distance = Math.abs(m1 - m2);
        float finalZoom;
        // Markers at the same mileage overlap at every zoom, so the other one is pushed to
        // Float.MAX_VALUE.
        if (distance == 0.)
            finalZoom = Float.MAX_VALUE;
        else {
            // Only the facing halves matter: the right part of the left marker and the left part
            // of the right one, split at each anchor.
            if (m1 < m2) {
                m1width = (1 - epm.getAnchorU()) * epm.getIconWidthPx();  // width of epm marker to the right of the anchor
                m2width = (newlyRenderedMarkerAnchorU) * newlyRenderedMarkerWidthPx;
            } else {
                m1width = epm.getAnchorU() * epm.getIconWidthPx();
                m2width = (1 - newlyRenderedMarkerAnchorU) * newlyRenderedMarkerWidthPx;
            }
            float buffer = 5f;
            double q31Pix = 2659d / distance;
            float q32Pix = (buffer + m1width + m2width) / screenWidth; // part of the screen both markers need
            // Example: facing halves 20 and 30 px, buffer 5, screenWidth 1000 gives 0.055;
            // distance 1.0 gives 2659, and the product is 146.245.
            finalZoom = (float) (q32Pix * q31Pix);
        }
        return finalZoom;
    }

    // stores the zoom range of the node in followingNode, updates the overlap zooms of the others
    // and then selects from collectionForNextNode the not yet rendered node with the smallest overlap zoom
    private void renderNode(MutableIntFloatPair followingNode, int renderType, Collection<Integer> collectionForNextNode) {
        int newNode = followingNode.first;
        float zoomToRender = followingNode.second;
        // Parents are kept only up to FORCE_RENDER_ALL_SCALE, children and singles up to
        // Float.MAX_VALUE.
        if (renderType == RENDER_TYPE_PARENT) {
            processedMarkersMinZoom.put(newNode, zoomToRender);
            processedMarkersMaxZoom.put(newNode, FORCE_RENDER_ALL_SCALE);
        }
        else if (renderType == RENDER_TYPE_CHILD || renderType == RENDER_TYPE_SINGLE_LOWZOOM || renderType == RENDER_TYPE_SINGLE_HIZOOM) {
            processedMarkersMinZoom.put(newNode, zoomToRender);
            processedMarkersMaxZoom.put(newNode, Float.MAX_VALUE);
        }
        else
            throw new IllegalStateException("");

        // the rendered entry is removed from all lists so it is not selected again
        zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps.delete(newNode);
        // After deletion, updateZooms no longer touches this entry and whichToRenderFirst must not
        // be asked about it.
        zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.delete(newNode);
        zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps.delete(newNode);

        Entry e = mMarkerList.get(newNode);
        ElevProfileMarker epm = (ElevProfileMarker) e.getData();
        double nmileage = 1e-5 * epm.getMainMileagee5();
        int newlyRenderedMarkerWidthPx = epm.getIconWidthPx();
        float newlyRenderedMarkerAnchorU = epm.getAnchorU();

        // Runs after the deletes, so the new marker is not compared with itself, which at distance
        // 0 would give Float.MAX_VALUE.
        updateZooms(renderType, nmileage, zoomToRender, newlyRenderedMarkerWidthPx, newlyRenderedMarkerAnchorU);

        // same selection as in whichToRenderFirst(), but only among not yet rendered nodes
        if (renderType == RENDER_TYPE_PARENT) {
            // parents are iterated by the caller
        }
        else if (renderType == RENDER_TYPE_CHILD) {
            followingNode.first = -1;
            followingNode.second = Float.NaN;
            for (int i : collectionForNextNode) {
                // An entry with no stored min zoom is still unrendered; this skips entries this
                // call or earlier ones placed.
                if (Float.isNaN(processedMarkersMinZoom.get(i, Float.NaN))) { // if i has not been rendered
                    float z = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.get(i);
                    if (Float.isNaN(followingNode.second) || z < followingNode.second) { // note the SMALLEST zoom goes first
                        followingNode.first = i;
                        followingNode.second = z;
                    }
                }
            }
        }
        else if (renderType == RENDER_TYPE_SINGLE_LOWZOOM) {
            followingNode.first = -1;
            followingNode.second = Float.NaN;
            for (int i : collectionForNextNode) {
                if (Float.isNaN(processedMarkersMinZoom.get(i, Float.NaN))) { // if i has not been rendered
                    float zp = zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps.get(i);
                    float zc = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.get(i);
                    float zs = zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps.get(i);
                    float z;
                    // Same rule as in whichToRenderFirst for low-zoom singles, limited to
                    // unrendered entries.
                    if (zp >= KEEP_PARENTS_TILL_SCALE)
                        z = zp;
                    else if (zc >= KEEP_PARENTS_TILL_SCALE)
                        z = zc;
                    else
                        z = zp;
                    if (zs > z)
                        z = zs;
                    if (Float.isNaN(followingNode.second) || z < followingNode.second) { // note the SMALLEST zoom goes first
                        followingNode.first = i;
                        followingNode.second = z;
                    }
                }
            }
        }
        else if (renderType == RENDER_TYPE_SINGLE_HIZOOM) {
            followingNode.first = -1;
            followingNode.second = Float.NaN;
            for (int i : collectionForNextNode) {
                if (Float.isNaN(processedMarkersMinZoom.get(i, Float.NaN))) { // if i has not been rendered
                    float zc = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.get(i);
                    float zs = zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps.get(i);
                    // Same rule as in whichToRenderFirst for high-zoom singles; followingNode ends
                    // as -1 once the collection is used up.
                    float z = Math.max(zc, zs);
                    if (Float.isNaN(followingNode.second) || z < followingNode.second) { // note the SMALLEST zoom goes first
                        followingNode.first = i;
                        followingNode.second = z;
                    }
                }
            }
        } else
            throw new IllegalStateException();
    }

    // raises the overlap zoom of the remaining markers of the matching type where the newly rendered marker overlaps them later
    private void updateZooms(int renderType, double nmileage, float nzoom, int newlyRenderedMarkerWidthPx, float newlyRenderedMarkerAnchorU) {
        SparseArray<Float> zoomAtWhichNearestAlreadyDrawnMarkerOverlaps;
        // Parents raise only the parent map and children only the child map, while both single
        // types share the single map.
        if (renderType == RENDER_TYPE_PARENT)
            zoomAtWhichNearestAlreadyDrawnMarkerOverlaps = zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps;
        else if (renderType == RENDER_TYPE_CHILD)
            zoomAtWhichNearestAlreadyDrawnMarkerOverlaps = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps;
        else if (renderType == RENDER_TYPE_SINGLE_LOWZOOM || renderType == RENDER_TYPE_SINGLE_HIZOOM)
            zoomAtWhichNearestAlreadyDrawnMarkerOverlaps = zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps;
        else
            throw new IllegalStateException();
        // Calling put on an existing key does not change the size, so caching it is consistent.
        for (int pos = 0, size = zoomAtWhichNearestAlreadyDrawnMarkerOverlaps.size(); pos < size; pos++) {
            int i = zoomAtWhichNearestAlreadyDrawnMarkerOverlaps.keyAt(pos);
            float oldZoom = zoomAtWhichNearestAlreadyDrawnMarkerOverlaps.valueAt(pos);
            float finalZoom;
            finalZoom = computeFinalZoom(i, nmileage, newlyRenderedMarkerWidthPx, newlyRenderedMarkerAnchorU,  oldZoom);
            // Keeps the largest value, so each entry's value is the zoom at which it clears every
            // marker of this type rendered so far.
            if (Float.isNaN(oldZoom) || finalZoom > oldZoom) {
                zoomAtWhichNearestAlreadyDrawnMarkerOverlaps.put(i, finalZoom);
            }
        }
    }

}
