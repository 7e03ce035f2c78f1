/*
 * Wraps one model object that is a Point, Relation or Track and gives the three a common interface
 * for id, version, detail type and resource set, casting after an instanceof check in each method.
 * The object is set by the one-argument constructor or replaced by read(), which fetches it
 * through the matching wrapper class. write() hands it to the matching wrapper and applies the
 * resulting content provider operations. deepCopy, addToResources, getId, getVersion and getType
 * throw IllegalStateException when nothing or an object of another type is wrapped, while
 * getResources() returns an empty set and write() returns absent instead.
 */
package com.taldatra.app.loaders;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.google.common.base.Optional;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.RelationWrapper;
import com.taldatra.app.hampclientwrappers.TrackWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Track;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Resourcesable {

	/**
	 * Holds a Point, Relation or Track, or null until a constructor or read() sets it; every
	 * instanceof check below treats null as none of the three types.
	 */
	private Object mWrappedThriftObject;

	public Object getWrappedObject() {
		return mWrappedThriftObject;
	}

	/**
	 * No args: fill the wrapped object later with read() below.
	 */
	public Resourcesable() {

	}

	public Resourcesable(Object object) {
		this.mWrappedThriftObject = object;
	}

	/**
	 * Wraps the copy returned by the object's own deepCopy() in a new instance, so this instance
	 * keeps its object; with null wrapped it throws, since instanceof is false for null.
	 */
	public Resourcesable deepCopy() {
		if (mWrappedThriftObject instanceof Point) {
			return new Resourcesable(((Point) mWrappedThriftObject).deepCopy());
		} else if (mWrappedThriftObject instanceof Relation) {
			return new Resourcesable(((Relation) mWrappedThriftObject).deepCopy());
		} else if (mWrappedThriftObject instanceof Track) {
			return new Resourcesable(((Track) mWrappedThriftObject).deepCopy());
		} else
			throw new IllegalStateException(
					"Resourcesable.deepCopy(): Wrapped object is not Point, Relation, Track. It is "
							+ mWrappedThriftObject);
	}

	/**
	 * Do not choose to return Optional.absent(), choose to return empty set,
	 * and this way don't have to check for absent() somewhere else.
	 */
	public Set<Resource> getResources() {
		// Returns the set held by the wrapped object itself; for null or another type a new empty
		// set is made on each call and not stored, so anything added to it is not kept.
		return (mWrappedThriftObject instanceof Point) ? ((Point) mWrappedThriftObject)
				.getResources()
				: (mWrappedThriftObject instanceof Relation) ? ((Relation) mWrappedThriftObject)
						.getResources()
						: (mWrappedThriftObject instanceof Track) ? ((Track) mWrappedThriftObject)
								.getResources() : new HashSet<Resource>();
	}

	public void addToResources(Resource resource) {
		if (mWrappedThriftObject instanceof Point) {
			((Point) mWrappedThriftObject).addToResources(resource);
		} else if (mWrappedThriftObject instanceof Relation) {
			((Relation) mWrappedThriftObject).addToResources(resource);
		} else if (mWrappedThriftObject instanceof Track) {
			((Track) mWrappedThriftObject).addToResources(resource);
		} else
			throw new IllegalStateException(
					"Resourcesable.addToResources(): Wrapped object is not Point, Relation, Track. It is "
							+ mWrappedThriftObject);
	}

	public long getId() {
		if (mWrappedThriftObject instanceof Point) {
			return ((Point) mWrappedThriftObject).getId();
		} else if (mWrappedThriftObject instanceof Relation) {
			return ((Relation) mWrappedThriftObject).getId();
		} else if (mWrappedThriftObject instanceof Track) {
			return ((Track) mWrappedThriftObject).getId();
		} else
			throw new IllegalStateException(
					"Resourcesable.getId(): Wrapped object is not Point, Relation, Track. It is "
							+ mWrappedThriftObject);
	}

	public long getVersion() {
		if (mWrappedThriftObject instanceof Point) {
			return ((Point) mWrappedThriftObject).getVersion();
		} else if (mWrappedThriftObject instanceof Relation) {
			return ((Relation) mWrappedThriftObject).getVersion();
		} else if (mWrappedThriftObject instanceof Track) {
			return ((Track) mWrappedThriftObject).getVersion();
		} else
			throw new IllegalStateException(
					"Resourcesable.getId(): Wrapped object is not Point, Relation, Track. It is "
							+ mWrappedThriftObject);
	}

	/*
	 * Shouldn't use this, use the Loader instead!
	 */
	public Resourcesable read(long objectId, FilterableOfferTypeEnum type) {

		// A null type throws NullPointerException at the switch; values other than POINTS, TOWNS
		// and TRACKS leave the wrapped object as it was, and the method still returns this.
		switch (type) {
		case POINTS:
			mWrappedThriftObject = new PointWrapper().read(objectId,
					Optional.absent(), false, false, ReadType.USER);
			break;
		case TOWNS:
			mWrappedThriftObject = new RelationWrapper().read(objectId,
					Optional.absent(), false, false, ReadType.USER);
			break;
		case TRACKS:
			mWrappedThriftObject = new TrackWrapper().read(objectId,
					Optional.absent(), false, false, false, ReadType.USER);
			break;
		}
		return this;
	}

	public Optional<Object> write() {
		try {
			// Passed to the wrapper's write() and then applied by Utils.applyBatchAndNotify on the
			// calling thread.
			ArrayList<ContentProviderOperation> oplist = new ArrayList<ContentProviderOperation>();
			// Stays null when the wrapped object is none of the three types, and the method then
			// returns absent without applying any batch.
			Object object = null;
			if (mWrappedThriftObject instanceof Point) {
				PointWrapper pointwrapper = new com.taldatra.app.hampclientwrappers.PointWrapper(
						(Point) mWrappedThriftObject);
				object = pointwrapper.write(oplist, WriteParams.USER_META_ONLY);
			} else if (mWrappedThriftObject instanceof Track) {
				TrackWrapper trackwrapper = new com.taldatra.app.hampclientwrappers.TrackWrapper(
						(Track) mWrappedThriftObject);
				object = trackwrapper.write(oplist, WriteParams.USER_META_ONLY);
			} else if (mWrappedThriftObject instanceof Relation) {
				RelationWrapper relationwrapper = new com.taldatra.app.hampclientwrappers.RelationWrapper(
						(Relation) mWrappedThriftObject);
				object = relationwrapper.write(oplist,
						WriteParams.USER_META_ONLY);
			}
			// apply the batch on this thread and only report the object once it is stored
			if (object == null)
				return Optional.absent();
			else
				return Utils.applyBatchAndNotify(oplist,
						ApplyBatchParams.THIS_THREAD) ? Optional.of(object)
						: Optional.<Object> absent();
		} catch (OperationApplicationException | RemoteException e) {
			// A failed batch is printed and reported as absent, the same result as an unknown type
			// or a null result from the wrapper.
			e.printStackTrace();
			return Optional.absent();
		}
	}

	/**
	 * Relation maps to TOWN, matching the TOWNS case that read() uses to load a Relation.
	 */
	public DetailTypeEnum getType() {
		if (mWrappedThriftObject instanceof Point) {
			return DetailTypeEnum.POINT;
		} else if (mWrappedThriftObject instanceof Relation) {
			return DetailTypeEnum.TOWN;
		} else if (mWrappedThriftObject instanceof Track) {
			return DetailTypeEnum.TRACK;
		} else
			throw new IllegalStateException(
					"Resourcesable.deepCopy(): Wrapped object is not Point, Relation, Track. It is "
							+ mWrappedThriftObject);

	}
}
