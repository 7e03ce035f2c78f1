package com.androidmapsextensions.clusterer;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import com.androidmapsextensions.impl.DelegatingMarker;
import com.androidmapsextensions.impl.MutableIntIntPair;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.TreeMultimap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;

/**
 * Assigns each marker of one cluster group a minimal and maximal zoom, both scaled by
 * ZOOM_INT_MULTIPLE, so that markers drawn later are kept from overlapping those drawn earlier. An
 * instance holds per-run state in its sparse arrays, so each run needs a new instance.
 */
public final class TaldaTraClusterer {
	
    public static final int KEEP_PARENTS_TILL_ZOOM = 11000;

    // Zoom levels are kept as integers, multiplied by this factor.
    public static final int ZOOM_INT_MULTIPLE = 1000;

    // Zoom (multiplied by ZOOM_INT_MULTIPLE) up to which parents are shown
    // and from which children are shown.
    public static final int SHOW_ALL_AFTER_ZOOM = 11000;

    // Natural logarithm of 2:
    private static final double LOG2 = Math.log(2);

    // The rendering order of the markers and the minimal and maximal zoom at
    // which every marker is drawn are computed by considering:
    // (1) "parent" markers in the order of increasing mapPriority,
    // (2) "child" markers in list order,
    // (3) "single" markers which are neither parents nor children in the order of increasing mapPriority.
    // For every not yet rendered marker the zoom at which the nearest already rendered
    // marker of each kind overlaps it is tracked below.

    // Key: index of a marker in mMarkerList, value: zoom at which the nearest already drawn parent overlaps it
    private SparseIntArray zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps = new SparseIntArray();

    // Key: index of a marker in mMarkerList, value: zoom at which the nearest already drawn child overlaps it
    private SparseIntArray zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps = new SparseIntArray();

    // Key: index of a marker in mMarkerList, value: zoom at which the nearest already drawn single overlaps it
    private SparseIntArray zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps = new SparseIntArray();

    // This contains markers which got processed so far...
    private SparseIntArray processedMarkersMinZoom = new SparseIntArray();
    private SparseIntArray processedMarkersMaxZoom = new SparseIntArray();

    // List of all the items on the map;
    private final List<DelegatingMarker> mMarkerList;
    /**
     * Only markers whose getClusterGroup() equals this value take part; -1 turns the ordering off.
     */
    private final long mClusterGroup;

    /**
     * Marks "no node chosen yet" in followingNode. It equals the -1 that computeFinalZoom returns
     * for "never overlaps above the old zoom", so updateZooms treats a stored -1 as replaceable.
     */
    private static final int NAN = -1;

    // for parents, we just store SHOW_ALL_AFTER_ZOOM into the maximal zoom
    private static final int RENDER_TYPE_PARENT = 1;

    // Markers which have parents.
    private static final int RENDER_TYPE_CHILD = 2;

    // Markers which are neither parents nor children, rendered below SHOW_ALL_AFTER_ZOOM.
    private static final int RENDER_TYPE_SINGLE_LOWZOOM = 3;

    // Remaining single markers, rendered from SHOW_ALL_AFTER_ZOOM on.
    private static final int RENDER_TYPE_SINGLE_HIZOOM = 4;

    public TaldaTraClusterer(final List<DelegatingMarker> newFullMarkerList,
            final long clusterGroup) {
        mMarkerList = newFullMarkerList;
        mClusterGroup = clusterGroup;
    }

    /**
     * Returns (minimal zoom by optional id, maximal zoom by optional id), or null when the task is
     * cancelled or there is no list. Cancellation is polled inside every pass, so a cancelled run
     * returns as soon as it reaches a check.
     */
    @Nullable
    public Pair<LongSparseArray<Integer>, LongSparseArray<Integer>> computeRenderingOrder(AsyncTask task) {
        
    	// Logged at error level so it shows regardless of log filtering; the list is dereferenced
    	// here before the null check below.
    	Log.e("e", "Starting computeRenderingOrder for group "+mClusterGroup+" size="+mMarkerList.size());
        	
        if (task.isCancelled()) return null; // Check task cancellation at the start.

        if (mMarkerList == null) {
            // Error
            return null;
        }

        // With clustering off, every marker of group -1 gets the range -99000..99000, which is -99
        // to 99 once divided by ZOOM_INT_MULTIPLE. Visibility is ignored on this path.
        if (mClusterGroup == -1) {
            // No clustering, return simply:
            LongSparseArray<Integer> resfirst = new LongSparseArray<>();
            LongSparseArray<Integer> ressecond = new LongSparseArray<>();
            for (DelegatingMarker dm : mMarkerList) {
                if (dm.getClusterGroup() == mClusterGroup) {
                    resfirst.put(dm.getOptionalId(), -99000);
                    ressecond.put(dm.getOptionalId(), 99000);
                }
            }
            return new Pair<>(resfirst, ressecond);
        }

        // Every visible marker of this group starts with overlap zoom 0

        for (int i = 0; i < mMarkerList.size(); i++) {
            DelegatingMarker dm = mMarkerList.get(i);
            if (dm.getClusterGroup() == mClusterGroup && dm.isVisible()) {
                zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps.put(i, 0);
                zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.put(i, 0);
                zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps.put(i, 0);
            }
        }


        // Then we look for parent markers in the order specified by the priority function

        TreeMultimap<Float, Integer> parentsOrdering = TreeMultimap.create();

        // Parents are the visible town markers. getMapPriority().get() is called without an
        // isPresent check, unlike the singles pass below, so a town needs a priority.
        for (int i = 0; i < mMarkerList.size(); i++) {
            if (task.isCancelled()) return null; // Check task cancellation
            DelegatingMarker dm = mMarkerList.get(i);
            if (dm.getClusterGroup() == mClusterGroup && dm.isVisible()) {
                    if (dm.isTown())
                        parentsOrdering.put(dm.getMapPriority().get(), i);
            }
        }

        // Process the items in the increasing order of their priorities
        MutableIntIntPair followingNode = new MutableIntIntPair(NAN, NAN);
        if (parentsOrdering.size() > 0) {
            // TreeMultimap iterates keys ascending and, within a key, indices ascending, so equal
            // priorities are handled in list order.
            for (float key: parentsOrdering.keySet()) {
                Collection<Integer> col = parentsOrdering.get(key);
                for (int iparent : col) {
                    if (task.isCancelled()) return null; // Check task cancellation

                        followingNode.first = iparent;
                        followingNode.second = zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps.get(iparent);
                        // NAN means no overlap zoom is known, so we just use 0
                        if (followingNode.second == NAN)
                            followingNode.second = 0;
                        // A parent whose overlap zoom already exceeds SHOW_ALL_AFTER_ZOOM would
                        // never be shown before its maximal zoom, so it is left unprocessed and
                        // gets no entry in the result.
                        if (followingNode.second <= SHOW_ALL_AFTER_ZOOM)
                            renderNode(followingNode, RENDER_TYPE_PARENT, col);
                }
            }
        }

        // Now we process the child markers.
        for (int i = 0; i < mMarkerList.size(); i++) {
            if (task.isCancelled()) return null; // Check task cancellation.
            DelegatingMarker dm = mMarkerList.get(i);
            if (dm.getClusterGroup() == mClusterGroup && dm.isVisible()) {
                if (dm.getParents().isPresent()) {
                    followingNode.first = i;
                    // Children are shown from SHOW_ALL_AFTER_ZOOM on.
                    followingNode.second = SHOW_ALL_AFTER_ZOOM;
                    // An empty collection is passed because a child never picks a successor from a
                    // group.
                    renderNode(followingNode, RENDER_TYPE_CHILD, new HashSet<>());
                }
            }
        }

        // Singles: markers which are neither parents nor children

        TreeMultimap<Float, Integer> singleOrdering = TreeMultimap.create();
        // Singles without a priority sort last under Float.MAX_VALUE.
        for (int i = 0; i < mMarkerList.size(); i++) {
            if (task.isCancelled()) return null; // Check task cancellation.
            DelegatingMarker dm = mMarkerList.get(i);
            if (dm.getClusterGroup() == mClusterGroup && dm.isVisible()) {
                    if (!dm.isTown() && !dm.getParents().isPresent()) {
                        if (dm.getMapPriority().isPresent()) {
                            singleOrdering.put(dm.getMapPriority().get(), i);
                        } else {
                            singleOrdering.put(Float.MAX_VALUE, i);
                        }
                    }
            }
        }
        // The copy keeps the singles not handled at low zoom for the high-zoom pass, which
        // iterates the copy.
        TreeMultimap<Float, Integer> singleOrderingCopy = TreeMultimap.create(singleOrdering);


        // Process the items in the increasing order of their priorities
        if (singleOrdering.size() > 0) {
            for (float key: singleOrdering.keySet()) {
                NavigableSet<Integer> col = singleOrdering.get(key);
                // Picks the member of this priority with the smallest combined overlap zoom. The
                // for-each loop only counts iterations; renderNode replaces followingNode with the
                // next member each time.
                whichToRenderFirst(followingNode, RENDER_TYPE_SINGLE_LOWZOOM, col);
                // a first member that already overlaps from SHOW_ALL_AFTER_ZOOM on is left, with
                // the rest, for the high zoom pass
                if (followingNode.second >= SHOW_ALL_AFTER_ZOOM)
                    continue;
                for (int isingle : col) {
                    if (task.isCancelled()) return null; // Check task cancellation

                    // The entry is removed from the copy, not from the set being iterated, so the
                    // iteration is not disturbed.
                    singleOrderingCopy.remove(key, followingNode.first);
                    renderNode(followingNode, RENDER_TYPE_SINGLE_LOWZOOM, col);
                    // the rest of this priority is left for the high zoom pass
                    if (followingNode.second >= SHOW_ALL_AFTER_ZOOM)
                         break;
                }
            }
        }
        // Keys left with no members are not returned by keySet(), since TreeMultimap drops empty
        // keys.
        if (singleOrderingCopy.size() > 0) {
            for (float key: singleOrderingCopy.keySet()) {
                NavigableSet<Integer> col = singleOrderingCopy.get(key);
                whichToRenderFirst(followingNode, RENDER_TYPE_SINGLE_HIZOOM, col);
                for (int isingle : col) {
                    if (task.isCancelled()) return null; // Check task cancellation

                        // Together with the next line this pins the minimal zoom of every
                        // high-zoom single to exactly SHOW_ALL_AFTER_ZOOM, whatever overlap zoom
                        // was chosen.
                        followingNode.second = Math.max(followingNode.second, SHOW_ALL_AFTER_ZOOM);
                        followingNode.second = Math.min(followingNode.second, SHOW_ALL_AFTER_ZOOM);
                    renderNode(followingNode, RENDER_TYPE_SINGLE_HIZOOM, col);
                }
            }
        }

		// Now return the results as LongSparseArray:
		LongSparseArray<Integer> resfirst = new LongSparseArray<>(mMarkerList.size());
		LongSparseArray<Integer> ressecond = new LongSparseArray<>(mMarkerList.size());
		// Only markers that passed through renderNode have entries. Skipped parents and unvisited
		// markers are absent from both arrays.
		for (int i=0, size=processedMarkersMinZoom.size(); i<size; ++i) {
			int idx = processedMarkersMinZoom.keyAt(i);
			long id = mMarkerList.get(idx).getOptionalId();
			resfirst.put(id, processedMarkersMinZoom.valueAt(i));
		}
		for (int i=0, size=processedMarkersMaxZoom.size(); i<size; ++i) {
			int idx = processedMarkersMaxZoom.keyAt(i);
			long id = mMarkerList.get(idx).getOptionalId();
			ressecond.put(id, processedMarkersMaxZoom.valueAt(i));
		}
        Log.e("e", "Finished computeRenderingOrder for group "+mClusterGroup
                +" size="+mMarkerList.size()
        		+" processedMarkersMinZoom="+processedMarkersMinZoom.size()
        		+" processedMarkersMaxZoom="+processedMarkersMaxZoom.size());
		return new Pair<>(resfirst, ressecond);
    }

    // Decide which node of col we will render first.
    // It is the node whose zoomAt...Overlap value is the smallest.
    private void
    whichToRenderFirst(MutableIntIntPair followingNode, int renderType,
            Collection<Integer> col)
    {
        if (renderType == RENDER_TYPE_CHILD) {
            followingNode.first = NAN;
            followingNode.second = NAN;
                for (int i : col) {
                    int z = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.get(i);
                    if (followingNode.second != NAN && z >= followingNode.second)
                        continue;
                    followingNode.first = i;
                    followingNode.second = z;
                }
        }
        else if (renderType == RENDER_TYPE_SINGLE_LOWZOOM) {
            followingNode.first = NAN;
            followingNode.second = NAN;
                for (int i : col) {
                    int zp = zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps.get(i);
                    int zc = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.get(i);
                    int zs = zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps.get(i);
                    
                    // A parent overlap counts when it is at or above SHOW_ALL_AFTER_ZOOM;
                    // otherwise a child overlap is used if it is that high, and otherwise the
                    // parent value. The single overlap then wins when it is larger.
                    int z = (zp >= SHOW_ALL_AFTER_ZOOM ? zp : (zc >= SHOW_ALL_AFTER_ZOOM ? zc : zp));
                    z = zs > z ? zs : z;
                    
                    if (followingNode.second != NAN && z >= followingNode.second)
                        continue;
                    followingNode.first = i;
                    followingNode.second = z;
                }
        }
        else if (renderType == RENDER_TYPE_SINGLE_HIZOOM) {
            followingNode.first = NAN;
            followingNode.second = NAN;
                for (int i : col) {
                    int zc = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.get(i);
                    int zs = zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps.get(i);
                    
                    // At high zoom, parents are hidden from SHOW_ALL_AFTER_ZOOM on, so only child
                    // and single overlaps matter.
                    int z = Math.max(zc, zs);
                    if (followingNode.second != NAN && z >= followingNode.second)
                        continue;
                    followingNode.first = i;
                    followingNode.second = z;
                }
        }
        else {
            throw new IllegalStateException();
        }
    }

    // Computes the zoom from which the i-th marker no longer overlaps the newly rendered marker.
    private int computeFinalZoom(int i,
    		LatLng npos, int newlyRenderedMarkerWidthDp, int newlyRenderedMarkerHeightDp, float newlyRenderedMarkerAnchorU, float newlyRenderedMarkerAnchorV, int oldZoom) {
        DelegatingMarker dm = mMarkerList.get(i);
        LatLng ipos = dm.getPosition();

        double avgLatRad = Math.toRadians((npos.latitude+ipos.latitude)/2);
        double cosAvgLat = Math.cos(avgLatRad);
        double latDistDeg = npos.latitude - ipos.latitude;
        // Longitude is shrunk by the cosine of the mean latitude to approximate ground distance in
        // degrees.
        double lonDistDeg = (npos.longitude - ipos.longitude) * cosAvgLat;
        double distanceDeg = Math.sqrt(latDistDeg*latDistDeg+lonDistDeg*lonDistDeg);

        int finalZoom; // result we will return
        if (latDistDeg == 0 && lonDistDeg == 0) {
            finalZoom = Integer.MAX_VALUE;
        }
        else {
            int iterMarkerWidthDp = dm.getIconWidthDp();
            int iterMarkerHeightDp = dm.getIconHeightDp();
            float iterMarkerAnchorU = dm.getAnchorU();
            float iterMarkerAnchorV = dm.getAnchorV();

            // The combined size is the sum of both icon diagonals less a 5 dp allowed overlap. For
            // example, two 30x40 icons give 50+50-5 = 95.
            int markersizeTotalDp = ((int)Math.sqrt(iterMarkerWidthDp * iterMarkerWidthDp
                    + iterMarkerHeightDp * iterMarkerHeightDp))
                    + ((int)Math.sqrt(newlyRenderedMarkerWidthDp * newlyRenderedMarkerWidthDp
                            + newlyRenderedMarkerHeightDp * newlyRenderedMarkerHeightDp)) - 5;


            // STEP (1). Worst case: the sizes of both markers are measured by their diagonals.
            int worstCaseZoom = (int)(ZOOM_INT_MULTIPLE * Math.log((360.0 / distanceDeg * cosAvgLat * markersizeTotalDp)/256) / LOG2);
            // If the worst case zoom is less than oldZoom, just return -1.
            if ((finalZoom = worstCaseZoom) < oldZoom) {
                finalZoom = -1;
            }
            else {
                // STEP (2). Consider the distances between the icons given their anchors:

                double iterDistV = 0;
                // Positive latDistDeg means the new marker lies north of marker i, so the gap
                // spans marker i's top part and the new marker's bottom part.
                if (latDistDeg > 0) // the other marker is LOWER
                    iterDistV = iterMarkerAnchorV * iterMarkerHeightDp + (1.0f-newlyRenderedMarkerAnchorV)*newlyRenderedMarkerHeightDp;
                else if (latDistDeg < 0) // the other marker is HIGHER
                    iterDistV = (1.0f-iterMarkerAnchorV) * iterMarkerHeightDp + newlyRenderedMarkerAnchorV * newlyRenderedMarkerHeightDp;

                double iterDistU = 0;
                if (lonDistDeg > 0) // the other marker is to the RIGHT
                    iterDistU = (1.0f-iterMarkerAnchorU) * iterMarkerWidthDp + newlyRenderedMarkerAnchorU*newlyRenderedMarkerWidthDp;
                else if (lonDistDeg < 0) // the other marker is to the LEFT
                    iterDistU = iterMarkerAnchorU * iterMarkerWidthDp + (1.0f-newlyRenderedMarkerAnchorU)*newlyRenderedMarkerWidthDp;

                if (lonDistDeg == 0) {
                    int zoom1 = (int)(ZOOM_INT_MULTIPLE * Math.log((360.0 /distanceDeg* cosAvgLat * (-5+iterDistV))/256.0) / LOG2);
                    finalZoom = zoom1;
                } else if (latDistDeg == 0) {
                    int zoom1 = (int)(ZOOM_INT_MULTIPLE * Math.log((360.0 /distanceDeg* cosAvgLat * (-5+iterDistU))/256.0) / LOG2);
                    finalZoom = zoom1;
                } else {
                    int quadrant;
                    // Quadrant 1 means the line between the centres leaves the anchor box through
                    // its top or bottom edge; quadrant 2 means it leaves through a side.
                    if (iterDistV / iterDistU > abs(latDistDeg/lonDistDeg))
                        quadrant = 1;
                    else
                        quadrant = 2;
                    double ddp;
                    double s;
                    if (quadrant == 1) {
                        ddp = iterDistV / abs(latDistDeg/lonDistDeg) - iterDistU;
                        s = Math.sqrt(iterDistV*iterDistV + Math.pow(iterDistU+ddp,2));
                    }
                    else {
                        ddp = iterDistU * abs(latDistDeg/lonDistDeg) - iterDistV;
                        s = Math.sqrt(iterDistU*iterDistU + Math.pow(iterDistV+ddp,2));
                    }

                    // STEP(2)
                    int zoom2 = (int)(ZOOM_INT_MULTIPLE * Math.log((360.0 /distanceDeg
                            * cosAvgLat * s) / 256.0) / LOG2);
                    int zoom = zoom2;
                        double angleCenterCenter = Math.atan2(abs(latDistDeg),abs(lonDistDeg));

                        // STEP (3.1)
                        if (ddp < -5) {
                            double z;
                            if (quadrant == 1) {
                                z = abs(-2*ddp*Math.cos(angleCenterCenter)
                                        + Math.sqrt(Math.pow(2*ddp*Math.cos(angleCenterCenter),2) - 4*(ddp*ddp - 5*5)) / 2);
                            }
                            else {
                                z = abs(-2*ddp*Math.sin(angleCenterCenter)
                                        + Math.sqrt(Math.pow(2*ddp*Math.sin(angleCenterCenter),2) - 4*(ddp*ddp - 5*5)) / 2);
                            }
                            int finalDebugZoom = zoom + (int)(ZOOM_INT_MULTIPLE * Math.log((s+z)/s)/LOG2);
                            finalZoom = finalDebugZoom;
                        }
                        else {
                            // STEP (3.2)
                            double z;
                            if (quadrant == 1) {
                                z = abs((ddp-(-5)) / Math.cos(angleCenterCenter));
                            }
                            else {
                                z = abs((ddp-(-5)) / Math.sin(angleCenterCenter));
                            }

                            // The correction is added in scaled units here, as in the branch
                            // above.
                            int zoom3 = zoom + (int)(ZOOM_INT_MULTIPLE * Math.log((s-z)/s)/LOG2);
                            finalZoom = zoom3;
                        }
                }
            }
        }
        return finalZoom;
    }

    /**
     * Local absolute value for doubles.
     */
    private static double abs(double x) {
        return x >= 0 ? x : -x;
    }

    /**
     * Stores the zoom range of followingNode.first and removes it from all overlap tables, so that
     * it is no longer updated. It then propagates its footprint and, except for parents, loads
     * followingNode with the next unprocessed member of collectionForNextNode, or NAN when none is
     * left.
     */
    private void renderNode(MutableIntIntPair followingNode,
            int renderType, Collection<Integer> collectionForNextNode) {
        int newNode = followingNode.first;
        int zoomToRender = followingNode.second;
        
            if (renderType == RENDER_TYPE_PARENT) {
                processedMarkersMinZoom.put(newNode, zoomToRender);
                // Parents stop at SHOW_ALL_AFTER_ZOOM, where children take over; every other kind
                // stays visible without an upper bound.
                processedMarkersMaxZoom.put(newNode, SHOW_ALL_AFTER_ZOOM);
            }
            else if (renderType == RENDER_TYPE_CHILD || renderType == RENDER_TYPE_SINGLE_LOWZOOM
                    || renderType == RENDER_TYPE_SINGLE_HIZOOM)
            {
                processedMarkersMinZoom.put(newNode, zoomToRender);
                processedMarkersMaxZoom.put(newNode, Integer.MAX_VALUE);
            }
            else {
                throw new IllegalStateException("");
            }
            zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps.delete(newNode);
            zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.delete(newNode);
            zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps.delete(newNode);

        DelegatingMarker dm = mMarkerList.get(newNode);
        LatLng npos = dm.getPosition();
        int newlyRenderedMarkerWidthDp = dm.getIconWidthDp();
        int newlyRenderedMarkerHeightDp = dm.getIconHeightDp();
        float newlyRenderedMarkerAnchorU = dm.getAnchorU();
        float newlyRenderedMarkerAnchorV = dm.getAnchorV();

        // Note "renderType" here indicates the type of to-be-rendered marker.
        updateZooms(renderType, npos, zoomToRender, newlyRenderedMarkerWidthDp,
                newlyRenderedMarkerHeightDp, newlyRenderedMarkerAnchorU,
                newlyRenderedMarkerAnchorV);

        // Decide which is the next marker to be rendered.
        // The decision depends on the renderType of the current marker,
        // choosing among the not yet processed markers of collectionForNextNode.
        if (renderType == RENDER_TYPE_PARENT) {
            // parents don't pick a following node
            return;
        }
        else if (renderType == RENDER_TYPE_CHILD) {
            followingNode.first = NAN;
            followingNode.second = NAN;
                for (int i : collectionForNextNode) {
                    // Markers already processed are skipped using the NAN default, so each index
                    // is rendered at most once.
                    if (processedMarkersMinZoom.get(i, NAN) != NAN)
                        continue;
                    int z = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.get(i);
                    if (followingNode.second != NAN && z >= followingNode.second)
                        continue;
                    followingNode.first = i;
                    followingNode.second = z;
                }
        }
        else if (renderType == RENDER_TYPE_SINGLE_LOWZOOM) {
            followingNode.first = NAN;
            followingNode.second = NAN;
                for (int i : collectionForNextNode) {
                    if (processedMarkersMinZoom.get(i, NAN) != NAN)
                        continue;
                    int zp = zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps.get(i);
                    int zc = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.get(i);
                    int zs = zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps.get(i);
                    
                    int z = (zp >= SHOW_ALL_AFTER_ZOOM ? zp : (zc >= SHOW_ALL_AFTER_ZOOM ? zc : zp));
                    z = zs > z ? zs : z;
                    
                    if (followingNode.second != NAN && z >= followingNode.second)
                        continue;
                    followingNode.first = i;
                    followingNode.second = z;
                }
        }
        else if (renderType == RENDER_TYPE_SINGLE_HIZOOM) {
            followingNode.first = NAN;
            followingNode.second = NAN;
                for (int i : collectionForNextNode) {
                    if (processedMarkersMinZoom.get(i, NAN) != NAN)
                        continue;
                    int zc = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps.get(i);
                    int zs = zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps.get(i);
                    
                    int z = Math.max(zc, zs);
                    if (followingNode.second != NAN && z >= followingNode.second)
                        continue;
                    followingNode.first = i;
                    followingNode.second = z;
                }
        }
        else {
            throw new IllegalStateException();
        }
    }

    // Updates the overlap zooms of the not yet rendered markers against the newly rendered one.
    private void updateZooms(int renderType, LatLng npos, int nzoom, int newlyRenderedMarkerWidthDp,
            int newlyRenderedMarkerHeightDp, float newlyRenderedMarkerAnchorU, float newlyRenderedMarkerAnchorV) {
    	// Parents, children and singles each update only their own table, so the three kinds of
    	// overlap are tracked separately.
    	SparseIntArray zoomAtWhichNearestAlreadyDrawnMarkerOverlaps;
    	if (renderType == RENDER_TYPE_PARENT) {
    		zoomAtWhichNearestAlreadyDrawnMarkerOverlaps = zoomAtWhichNearestAlreadyDrawnParentMarkerOverlaps;
    	}
    	else if (renderType == RENDER_TYPE_CHILD) {
    		zoomAtWhichNearestAlreadyDrawnMarkerOverlaps = zoomAtWhichNearestAlreadyDrawnChildMarkerOverlaps;
    	}
    	else if (renderType == RENDER_TYPE_SINGLE_LOWZOOM || renderType == RENDER_TYPE_SINGLE_HIZOOM) {
    		zoomAtWhichNearestAlreadyDrawnMarkerOverlaps = zoomAtWhichNearestAlreadyDrawnSingleMarkerOverlaps;
    	}
    	else {
    		throw new IllegalStateException();
    	}
        
        int size = zoomAtWhichNearestAlreadyDrawnMarkerOverlaps.size();
        for (int pos = 0; pos < size; pos++) {
        	// Retrieve from the current zoom information.
        	int i = zoomAtWhichNearestAlreadyDrawnMarkerOverlaps.keyAt(pos);
        	int oldZoom = zoomAtWhichNearestAlreadyDrawnMarkerOverlaps.valueAt(pos);
       		int finalZoom = computeFinalZoom(i, npos, newlyRenderedMarkerWidthDp, newlyRenderedMarkerHeightDp, newlyRenderedMarkerAnchorU, newlyRenderedMarkerAnchorV, oldZoom);
       		// The stored zoom only grows, keeping the value for the closest-overlapping marker
       		// drawn so far.
       		if (oldZoom == -1 || finalZoom > oldZoom) {
       			zoomAtWhichNearestAlreadyDrawnMarkerOverlaps.put(i, finalZoom);
       		}
        }
    }

}
