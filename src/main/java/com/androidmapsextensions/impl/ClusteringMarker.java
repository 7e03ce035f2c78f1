/*
 * Takes a snapshot of a DelegatingMarker's clustering state: position, visibility, icon size and
 * anchor, id, priority and cluster group. The snapshot is a Serializable object that can be kept
 * apart from the live marker.
 */
package com.androidmapsextensions.impl;

import com.google.common.base.Optional;
import com.taldatra.app.util.LatLngMutable;

import java.io.Serializable;

public class ClusteringMarker implements Serializable {

	LatLngMutable position;
	int iconWidthDp;
	int iconHeightDp;
	float anchorU;
	float anchorV;
	boolean visible;
	long optionalId;
	Optional<Float> mapPriority = Optional.absent();
	long clusterGroup = 0;

	ClusteringMarker (DelegatingMarker dm) {
		// The snapshot builds its own LatLngMutable from the coordinates, so it does not share a
		// position object with the marker.
		this.position = new LatLngMutable(dm.getPosition().latitude, dm.getPosition().longitude);
		this.clusterGroup = dm.getClusterGroup();
		this.visible = dm.isVisible();
		this.iconWidthDp = dm.getIconWidthDp();
		this.iconHeightDp = dm.getIconHeightDp();
		this.anchorU = dm.getAnchorU();
		this.anchorV = dm.getAnchorV();
		this.optionalId = dm.getOptionalId();
		this.mapPriority = dm.getMapPriority();
	}
}
