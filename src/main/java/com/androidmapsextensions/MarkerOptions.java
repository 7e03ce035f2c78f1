/*
 * Mutable builder for one marker: every setter stores its argument and returns this, and every
 * getter hands the stored value back without checks or copies. The map reads it when adding a
 * marker, and for bulk updates it finds the marker to change through the optional id. Fields fall
 * into three kinds: the library marker's own settings, the app's data carried on the marker, and
 * the inputs to clustering.
 */
package com.androidmapsextensions;

import android.util.Pair;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.hamp.type.Datatype;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Options of a marker on the extended map: the maps library's marker options plus what the app
 * keeps on its markers (id, icon size in dp, position time and accuracy, parents and children,
 * town flag, data type, attributes, elevation, mileage) and what the clustering works with (map
 * priority, cluster group; -1 is never clustered). Markers are built off the main thread, so this
 * is a plain value holder.
 */
public class MarkerOptions {

	/**
	 * Null until position is called; nothing here checks it before a marker is built.
	 */
	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;
	private BitmapDescriptor iconDescriptor;
	/**
	 * The default anchor puts the bottom centre of the icon on the position, the usual pin
	 * placement in the maps library.
	 */
	private float anchorU = 0.5f;
	private float anchorV = 1.0f;
	/**
	 * The default info window anchor is the top centre of the icon, so the window opens above the
	 * icon.
	 */
	private float infoWindowAnchorU = 0.5f;
	private float infoWindowAnchorV = 0.0f;
	/**
	 * Not draggable by default, so the drag listeners fire only for markers that turn it on.
	 */
	private boolean draggable = false;
	private boolean visible = true;
	private boolean flat = false;
	private boolean clickable = true;
	private boolean animateFadeInOut = true;
	private float rotation = 0.0f;
	/**
	 * Runs from 0, fully transparent, to 1, opaque; nothing here clamps it.
	 */
	private float alpha = 1.0f;
	private float zIndex = 0.0f;

	/**
	 * Defaults to 0, so markers given no id all share id 0. The map's id index keeps only the last
	 * marker added under an id, so id-based updates, visibility changes and removals reach just
	 * that one.
	 */
	private long optionalId = 0;
	private int iconWidthDp = 0;
	private int iconHeightDp = 0;
	private long positionTime = 0;
	private double positionAccuracy = 0;
	/**
	 * Absent rather than null by default, so getParents and getChildren return null only if a
	 * caller passes null in.
	 */
	private Optional<ArrayList<Long>> parents = Optional.absent();
	private Optional<ArrayList<Long>> children = Optional.absent();
	private boolean isTown = false;
	/**
	 * Null until set; the map picks an attribute icon only for POINT markers, so a marker with no
	 * datatype never gets one.
	 */
	private Datatype datatype = null;
	/**
	 * Replaced, not merged, by attributeSet, which keeps the caller's own set.
	 */
	private SortedSet<Pair<Attribute, Boolean>> attributeSet = new TreeSet<>();
	private int eleme2 = 0;
	private int mainMileagee5 = 0;
	private Optional<Float> mapPriority = Optional.absent();
	/**
	 * Defaults to group 0, so markers are clustered unless placed in group -1; each distinct group
	 * gets its own clustering pass.
	 */
	private long clusterGroup = 0;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/**
	 * The icon as the app keeps it for itself, apart from the icon shown.
	 */
	public MarkerOptions iconDescriptor(BitmapDescriptor iconDescriptor) {
		this.iconDescriptor = iconDescriptor;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	public MarkerOptions infoWindowAnchor(float u, float v) {
		this.infoWindowAnchorU = u;
		this.infoWindowAnchorV = v;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public MarkerOptions flat(boolean flat) {
		this.flat = flat;
		return this;
	}

	/**
	 * A marker that is not clickable ignores taps.
	 */
	public MarkerOptions clickable(boolean clickable) {
		this.clickable = clickable;
		return this;
	}

	/**
	 * Whether the marker fades in and out when clustering shows and hides it.
	 */
	public MarkerOptions animateFadeInOut(boolean animateFadeInOut) {
		this.animateFadeInOut = animateFadeInOut;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		this.rotation = rotation;
		return this;
	}

	public MarkerOptions alpha(float alpha) {
		this.alpha = alpha;
		return this;
	}

	public MarkerOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public MarkerOptions optionalId(long optionalId) {
		this.optionalId = optionalId;
		return this;
	}

	public MarkerOptions iconWidthDp(int iconWidthDp) {
		this.iconWidthDp = iconWidthDp;
		return this;
	}

	public MarkerOptions iconHeightDp(int iconHeightDp) {
		this.iconHeightDp = iconHeightDp;
		return this;
	}

	public MarkerOptions positionTime(long positionTime) {
		this.positionTime = positionTime;
		return this;
	}

	public MarkerOptions positionAccuracy(double positionAccuracy) {
		this.positionAccuracy = positionAccuracy;
		return this;
	}

	/**
	 * Kept by reference, so later changes to the list show through these options.
	 */
	public MarkerOptions parents(Optional<ArrayList<Long>> parents) {
		this.parents = parents;
		return this;
	}

	public MarkerOptions children(Optional<ArrayList<Long>> children) {
		this.children = children;
		return this;
	}

	public MarkerOptions isTown(boolean isTown) {
		this.isTown = isTown;
		return this;
	}

	public MarkerOptions datatype(Datatype datatype) {
		this.datatype = datatype;
		return this;
	}

	public MarkerOptions attributeSet(SortedSet<Pair<Attribute, Boolean>> attributeSet) {
		this.attributeSet = attributeSet;
		return this;
	}

	public MarkerOptions eleme2(int eleme2) {
		this.eleme2 = eleme2;
		return this;
	}

	/**
	 * Written as mainmileageE5 here but read back through getMainMileagee5; both use the same
	 * field.
	 */
	public MarkerOptions mainmileageE5(int mainMileagee5) {
		this.mainMileagee5 = mainMileagee5;
		return this;
	}

	/**
	 * Lower values are drawn first and so win where markers overlap.
	 */
	public MarkerOptions mapPriority(Optional<Float> mapPriority) {
		this.mapPriority = mapPriority;
		return this;
	}

	public MarkerOptions clusterGroup(long clusterGroup) {
		this.clusterGroup = clusterGroup;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public BitmapDescriptor getIconDescriptor() {
		return iconDescriptor;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public float getInfoWindowAnchorU() {
		return infoWindowAnchorU;
	}

	public float getInfoWindowAnchorV() {
		return infoWindowAnchorV;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isFlat() {
		return flat;
	}

	public boolean isClickable() {
		return clickable;
	}

	public boolean isAnimateFadeInOut() {
		return animateFadeInOut;
	}

	public float getRotation() {
		return rotation;
	}

	public float getAlpha() {
		return alpha;
	}

	public float getZIndex() {
		return zIndex;
	}

	public long getOptionalId() {
		return optionalId;
	}

	public int getIconWidthDp() {
		return iconWidthDp;
	}

	public int getIconHeightDp() {
		return iconHeightDp;
	}

	public long getPositionTime() {
		return positionTime;
	}

	public double getPositionAccuracy() {
		return positionAccuracy;
	}

	public Optional<ArrayList<Long>> getParents() {
		return parents;
	}

	public Optional<ArrayList<Long>> getChildren() {
		return children;
	}

	/**
	 * Named getIsTown, while the setter is isTown.
	 */
	public boolean getIsTown() {
		return isTown;
	}

	public Datatype getDatatype() {
		return datatype;
	}

	public SortedSet<Pair<Attribute, Boolean>> getAttributeSet() {
		return attributeSet;
	}

	public int getEleme2() {
		return eleme2;
	}

	public int getMainMileagee5() {
		return mainMileagee5;
	}

	public Optional<Float> getMapPriority() {
		return mapPriority;
	}

	public long getClusterGroup() {
		return clusterGroup;
	}
}
