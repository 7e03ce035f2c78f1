/*
 * Implemented by each marker view. The loader calls these methods with marker ids to add, remove,
 * rename or re-key markers, and uses currentMarkers and isAdded to compare its result with what is
 * shown and to stop once the view is gone.
 */
package com.taldatra.app.loaders;

import com.androidmapsextensions.MarkerOptions;
import com.taldatra.app.mapping.markers.InternalMarker;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A view that shows the markers MarkerContainer loads, the map or the elevation profile. The
 * loader works out the changes off the main thread and hands them over in bulk.
 */
public interface MarkerLoaderClient {

	void removeMarker(long id);

	void addMarker(MarkerOptions markerOptions);

	/**
	 * Re-keys the marker shown under currentId to newId.
	 */
	void updateMarkerId(long currentId, long newId);

	void bulkAddRemoveUpdateMarker(List<MarkerOptions> markerOptionsToAdd, List<InternalMarker> internalMarkersToAdd,
			Collection<Long> markerIdsToRemove, Collection<MarkerOptions> markerOptionsToUpdate,
			boolean interruptIfClustering);

	void bulkRemoveAll();

	void updateTownMarkerTitle(long id, String title);

	void updateMarkerTitleSnippet(long id, String title, String snippet);

	InternalMarker getMarker(long id);

	/** The ids of the markers shown now. */
	Set<Long> currentMarkers();

	/** False once the client is gone, which stops a running load for it. */
	boolean isAdded();
}
