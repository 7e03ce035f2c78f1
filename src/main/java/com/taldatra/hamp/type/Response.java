/*
 * Holds one Apache Thrift struct of thirteen optional fields: a deletion timestamp, a map from
 * long ids to long ids, seven nested structs and four sets of structs. It converts that struct to
 * and from Thrift protocols. Presence is tracked two ways. The single primitive field keeps a bit
 * in __isset_bitfield, while each object field counts as set exactly when it is non-null. equals,
 * hashCode, compareTo, toString and both writers all go through those presence checks. read and
 * write pick a scheme from the protocol: the standard scheme writes tagged fields and skips
 * unknown ones, and the tuple scheme writes a 13-bit presence mask followed by bare values in
 * field-id order.
 */
package com.taldatra.hamp.type;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.MapMetaData;
import org.apache.thrift.meta_data.SetMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Implements TBase so generic Thrift code can drive it through _Fields ids, and Comparable with an
 * order that compares fields one by one in id order, placing an unset field before a set one.
 */
public class Response implements TBase<Response, Response._Fields>, Serializable, Cloneable, Comparable<Response> {
	/**
	 * Struct name header passed to writeStructBegin by the standard scheme; the tuple scheme
	 * writes no such header.
	 */
	@SuppressWarnings({ "unused", "serial" }) private static final TStruct STRUCT_DESC = new TStruct("Response");
	
	  /**
	   * Each descriptor pairs a field name with its wire type and id; the standard writer emits it
	   * before the value, and these ids must stay in step with the _Fields ids and the case labels
	   * in both readers.
	   */
	  private static final TField DELETED_FIELD_DESC = new TField("deleted", TType.I64, (short)1);
	  private static final TField CHANGESET_FIELD_DESC = new TField("changeset", TType.STRUCT, (short)2);
	  private static final TField PROXYIDMAP_FIELD_DESC = new TField("proxyidmap", TType.MAP, (short)3);
	  private static final TField USER_FIELD_DESC = new TField("user", TType.STRUCT, (short)4);
	  private static final TField POINT_FIELD_DESC = new TField("point", TType.STRUCT, (short)5);
	  private static final TField TRACK_FIELD_DESC = new TField("track", TType.STRUCT, (short)6);
	  private static final TField RELATION_FIELD_DESC = new TField("relation", TType.STRUCT, (short)7);
	  private static final TField SELECTOR_FIELD_DESC = new TField("selector", TType.STRUCT, (short)8);
	  private static final TField DATASTATUS_FIELD_DESC = new TField("datastatus", TType.STRUCT, (short)9);
	  private static final TField ANALYTICS_AGGREGATE_SET_FIELD_DESC = new TField("analyticsAggregateSet", TType.SET, (short)10);
	  private static final TField NOTIFICATION_SET_FIELD_DESC = new TField("notificationSet", TType.SET, (short)11);
	  private static final TField CONTEST_SET_FIELD_DESC = new TField("contestSet", TType.SET, (short)12);
	  private static final TField MARKER_SHOW_ZOOMS_FIELD_DESC = new TField("markerShowZooms", TType.SET, (short)13);

	  /**
	   * Each factory hands out a fresh scheme object per call; scheme() at the bottom chooses
	   * between the two for a given protocol.
	   */
	  private static final SchemeFactory STANDARD_SCHEME_FACTORY = new ResponseStandardSchemeFactory();
	  private static final SchemeFactory TUPLE_SCHEME_FACTORY = new ResponseTupleSchemeFactory();
	  
	  /**
	   * Primitive, so 0 cannot mean absent; whether it was assigned is kept in bit 0 of
	   * __isset_bitfield instead.
	   */
	  private long deleted;
	  /**
	   * This and every reference field below is treated as unset exactly when null; there is no
	   * separate flag for them.
	   */
	  private Changeset changeset;
	  /**
	   * Keys and values are boxed Longs; the getter and setter hand this map itself around rather
	   * than a copy, so callers share it with this response.
	   */
	  private Map<Long,Long> proxyidmap;
	  private User user;
	  private Point point;
	  private Track track;
	  private Relation relation;
	  private Selector selector;
	  private Datastatus datastatus;
	  private Set<AnalyticsAggregate> analyticsAggregateSet;
	  private Set<Notification> notificationSet;
	  private Set<Contest> contestSet;
	  private Set<MarkerShowZoom> markerShowZooms;

	  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
	  @SuppressWarnings("SpellCheckingInspection")
	public enum _Fields implements TFieldIdEnum {
	    DELETED((short)1, "deleted"),
	    CHANGESET((short)2, "changeset"),
	    PROXYIDMAP((short)3, "proxyidmap"),
	    USER((short)4, "user"),
	    POINT((short)5, "point"),
	    TRACK((short)6, "track"),
	    RELATION((short)7, "relation"),
	    SELECTOR((short)8, "selector"),
	    DATASTATUS((short)9, "datastatus"),
	    ANALYTICS_AGGREGATE_SET((short)10, "analyticsAggregateSet"),
	    NOTIFICATION_SET((short)11, "notificationSet"),
	    CONTEST_SET((short)12, "contestSet"),
	    MARKER_SHOW_ZOOMS((short)13, "markerShowZooms");

	    /**
	     * Filled once in the static block below from each constant's wire name and read by
	     * findByName; lookups are exact, case-sensitive string matches.
	     */
	    private static final Map<String, _Fields> byName = new HashMap<>();

	    static {
	      // Enum constants are fully built before this static block runs, so getFieldName already
	      // returns their names here.
	      for (_Fields field : EnumSet.allOf(_Fields.class)) {
	        byName.put(field.getFieldName(), field);
	      }
	    }
	    final private String _fieldName;
	    final private short _thriftId;

	    /** Find the _Fields constant that matches fieldId, or null if its not found. */
	    public static _Fields findByThriftId(int fieldId) {
	      // Maps a wire id to its constant, for example 3 gives PROXYIDMAP; any id outside 1 to
	      // 13, such as 0 or 14, falls to the default and gives null.
	      switch(fieldId) {
	        case 1: // DELETED
	          return DELETED;
	        case 2: // CHANGESET
	          return CHANGESET;
	        case 3: // PROXYIDMAP
	          return PROXYIDMAP;
	        case 4: // USER
	          return USER;
	        case 5: // POINT
	          return POINT;
	        case 6: // TRACK
	          return TRACK;
	        case 7: // RELATION
	          return RELATION;
	        case 8: // SELECTOR
	          return SELECTOR;
	        case 9: // DATASTATUS
	          return DATASTATUS;
	        case 10: // ANALYTICS_AGGREGATE_SET
	          return ANALYTICS_AGGREGATE_SET;
	        case 11: // NOTIFICATION_SET
	          return NOTIFICATION_SET;
	        case 12: // CONTEST_SET
	          return CONTEST_SET;
	        case 13: // MARKER_SHOW_ZOOMS
	          return MARKER_SHOW_ZOOMS;
	        default:
	          return null;
	      }
	    }

	    /** Find the _Fields constant that matches fieldId, throwing an exception if it is not found. */
	    public static _Fields findByThriftIdOrThrow(int fieldId) {
	      // Turns the null from findByThriftId into an error, so an id of 14 throws
	      // IllegalArgumentException with the message "Field 14 doesn't exist!".
	      _Fields fields = findByThriftId(fieldId);
	      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
	      return fields;
	    }

	    /** Find the _Fields constant that matches name, or null if its not found. */
	    public static _Fields findByName(String name) {
	      // Keys are the wire names, so "deleted" is found but the constant name "DELETED" returns
	      // null, as does any unknown name.
	      return byName.get(name);
	    }

	    _Fields(short thriftId, String fieldName) {
	      _thriftId = thriftId;
	      _fieldName = fieldName;
	    }

	    @Override
		public short getThriftFieldId() {
	      return _thriftId;
	    }

	    @Override
		public String getFieldName() {
	      return _fieldName;
	    }
	  }

	  // isset id assignments
	  private static final int __DELETED_ISSET_ID = 0;
	  /**
	   * Only bit 0 is used, for deleted. clear, unsetDeleted, setDeletedIsSet and readObject are
	   * the places that change it, and the copy constructor copies it whole.
	   */
	  private byte __isset_bitfield = 0;
	  private static final _Fields optionals[] = {_Fields.DELETED,_Fields.CHANGESET,_Fields.PROXYIDMAP,_Fields.USER,_Fields.POINT,_Fields.TRACK,_Fields.RELATION,_Fields.SELECTOR,_Fields.DATASTATUS,_Fields.ANALYTICS_AGGREGATE_SET,_Fields.NOTIFICATION_SET,_Fields.CONTEST_SET,_Fields.MARKER_SHOW_ZOOMS};
	  /**
	   * Per-field requirement and type descriptions keyed by _Fields; every one of the thirteen
	   * entries is OPTIONAL, and validate checks no field for presence.
	   */
	  public static final Map<_Fields, FieldMetaData> metaDataMap;
	  static {
	    // An EnumMap keeps its entries in _Fields declaration order, which here is also field-id
	    // order.
	    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<>(_Fields.class);
	    // deleted is described as an i64 with the type name Timestamp, while the Java field stays
	    // a plain long.
	    tmpMap.put(_Fields.DELETED, new FieldMetaData("deleted", TFieldRequirementType.OPTIONAL, 
	        new FieldValueMetaData(TType.I64          , "Timestamp")));
	    tmpMap.put(_Fields.CHANGESET, new FieldMetaData("changeset", TFieldRequirementType.OPTIONAL, 
	        new StructMetaData(TType.STRUCT, Changeset.class)));
	    tmpMap.put(_Fields.PROXYIDMAP, new FieldMetaData("proxyidmap", TFieldRequirementType.OPTIONAL, 
	        new MapMetaData(TType.MAP            , 
	            new FieldValueMetaData(TType.I64                , "Long"), 
	            new FieldValueMetaData(TType.I64                , "Long"))));
	    tmpMap.put(_Fields.USER, new FieldMetaData("user", TFieldRequirementType.OPTIONAL, 
	        new StructMetaData(TType.STRUCT, User.class)));
	    tmpMap.put(_Fields.POINT, new FieldMetaData("point", TFieldRequirementType.OPTIONAL, 
	        new StructMetaData(TType .STRUCT, Point.class)));
	    tmpMap.put(_Fields.TRACK, new FieldMetaData("track", TFieldRequirementType.OPTIONAL, 
	        new StructMetaData(TType.STRUCT, Track.class)));
	    tmpMap.put(_Fields.RELATION, new FieldMetaData("relation", TFieldRequirementType.OPTIONAL, 
	        new StructMetaData(TType.STRUCT, Relation.class)));
	    tmpMap.put(_Fields.SELECTOR, new FieldMetaData("selector", TFieldRequirementType.OPTIONAL, 
	        new StructMetaData(TType.STRUCT, Selector.class)));
	    tmpMap.put(_Fields.DATASTATUS, new FieldMetaData("datastatus", TFieldRequirementType.OPTIONAL, 
	        new StructMetaData(TType.STRUCT, Datastatus.class)));
	    tmpMap.put(_Fields.ANALYTICS_AGGREGATE_SET, new FieldMetaData("analyticsAggregateSet", TFieldRequirementType.OPTIONAL, 
	        new SetMetaData(TType.SET, 
	            new StructMetaData(TType.STRUCT, AnalyticsAggregate.class))));
	    tmpMap.put(_Fields.NOTIFICATION_SET, new FieldMetaData("notificationSet", TFieldRequirementType.OPTIONAL, 
	        new SetMetaData(TType.SET, 
	            new StructMetaData(TType.STRUCT, Notification.class))));
	    tmpMap.put(_Fields.CONTEST_SET, new FieldMetaData("contestSet", TFieldRequirementType.OPTIONAL, 
	        new SetMetaData(TType.SET, 
	            new StructMetaData(TType.STRUCT, Contest.class))));
	    tmpMap.put(_Fields.MARKER_SHOW_ZOOMS, new FieldMetaData("markerShowZooms", TFieldRequirementType.OPTIONAL, 
	        new SetMetaData(TType.SET, 
	            new StructMetaData(TType.STRUCT, MarkerShowZoom.class))));
	    // Wrapped read-only before being published, so callers reading metaDataMap cannot alter
	    // the descriptions.
	    metaDataMap = Collections.unmodifiableMap(tmpMap);
	    // Registers the map in Thrift's global metadata registry under Response.class, where
	    // FieldMetaData.getStructMetaDataMap can find it.
	    FieldMetaData.addStructMetaDataMap(Response.class, metaDataMap);
	  }

	  /**
	   * Leaves every field unset: deleted is 0 with its bit clear and every reference is null.
	   */
	  public Response() {
	  }

	  /**
	   * Performs a deep copy on <i>other</i>.
	   */
	  public Response(Response other) {
	    // Copying the bit field first carries over whether deleted was set. A copy of an unset 0
	    // therefore stays unset, and a copy of an explicitly set 0 stays set.
	    __isset_bitfield = other.__isset_bitfield;
	    deleted = other.deleted;
	    // Each nested struct is rebuilt through its own copy constructor, so the copy shares no
	    // struct object with other; fields unset in other stay null here.
	    if (other.isSetChangeset()) {
	      changeset = new Changeset(other.changeset);
	    }
	    if (other.isSetProxyidmap()) {
	      // A new HashMap of the same size. The Long keys and values are immutable, so reusing the
	      // same objects still leaves the two maps independent of each other.
	      Map<Long,Long> __this__proxyidmap = new HashMap<>(other.proxyidmap.size());
	      for (Map.Entry<Long, Long> other_element : other.proxyidmap.entrySet()) {

	        Long other_element_key = other_element.getKey();
	        Long other_element_value = other_element.getValue();

	        Long __this__proxyidmap_copy_key = other_element_key;

	        Long __this__proxyidmap_copy_value = other_element_value;

	        __this__proxyidmap.put(__this__proxyidmap_copy_key, __this__proxyidmap_copy_value);
	      }
	      this.proxyidmap = __this__proxyidmap;
	    }
	    if (other.isSetUser()) {
	      user = new User(other.user);
	    }
	    if (other.isSetPoint()) {
	      point = new Point(other.point);
	    }
	    if (other.isSetTrack()) {
	      track = new Track(other.track);
	    }
	    if (other.isSetRelation()) {
	      relation = new Relation(other.relation);
	    }
	    if (other.isSetSelector()) {
	      selector = new Selector(other.selector);
	    }
	    if (other.isSetDatastatus()) {
	      datastatus = new Datastatus(other.datastatus);
	    }
	    if (other.isSetAnalyticsAggregateSet()) {
	      // Each element is copied before insertion into a new HashSet, so changing an element in
	      // one response does not reach the other.
	      Set<AnalyticsAggregate> __this__analyticsAggregateSet = new HashSet<>(other.analyticsAggregateSet.size());
	      for (AnalyticsAggregate other_element : other.analyticsAggregateSet) {
	        __this__analyticsAggregateSet.add(new AnalyticsAggregate(other_element));
	      }
	      this.analyticsAggregateSet = __this__analyticsAggregateSet;
	    }
	    if (other.isSetNotificationSet()) {
	      Set<Notification> __this__notificationSet = new HashSet<>(other.notificationSet.size());
	      for (Notification other_element : other.notificationSet) {
	        __this__notificationSet.add(new Notification(other_element));
	      }
	      this.notificationSet = __this__notificationSet;
	    }
	    if (other.isSetContestSet()) {
	      Set<Contest> __this__contestSet = new HashSet<>(other.contestSet.size());
	      for (Contest other_element : other.contestSet) {
	        __this__contestSet.add(new Contest(other_element));
	      }
	      this.contestSet = __this__contestSet;
	    }
	    if (other.isSetMarkerShowZooms()) {
	      Set<MarkerShowZoom> __this__markerShowZooms = new HashSet<>(other.markerShowZooms.size());
	      for (MarkerShowZoom other_element : other.markerShowZooms) {
	        __this__markerShowZooms.add(new MarkerShowZoom(other_element));
	      }
	      this.markerShowZooms = __this__markerShowZooms;
	    }
	  }

	  @Override
	  public Response deepCopy() {
	    // Delegates to the copy constructor; the result shares nothing mutable with this response.
	    return new Response(this);
	  }

	  @Override
	  public void clear() {
	    // Clearing the bit is what makes isSetDeleted false; zeroing deleted afterwards only
	    // resets the stored value.
	    setDeletedIsSet(false);
	    this.deleted = 0;
	    // For every reference field, null is the unset state, so these assignments alone unset
	    // them.
	    this.changeset = null;
	    this.proxyidmap = null;
	    this.user = null;
	    this.point = null;
	    this.track = null;
	    this.relation = null;
	    this.selector = null;
	    this.datastatus = null;
	    this.analyticsAggregateSet = null;
	    this.notificationSet = null;
	    this.contestSet = null;
	    this.markerShowZooms = null;
	  }

	  public long getDeleted() {
	    return this.deleted;
	  }

	  /**
	   * Also sets bit 0, so even setDeleted(0) counts as set and both schemes write it out.
	   */
	  public Response setDeleted(long deleted) {
	    this.deleted = deleted;
	    setDeletedIsSet(true);
	    return this;
	  }

	  /**
	   * Only clears the bit; the old number stays in deleted, and getDeleted still returns it
	   * until it is overwritten.
	   */
	  public void unsetDeleted() {
	    this.__isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __DELETED_ISSET_ID);
	  }

	  /** Returns true if field deleted is set (has been assigned a value) and false otherwise */
	  public boolean isSetDeleted() {
	    return EncodingUtils.testBit(__isset_bitfield, __DELETED_ISSET_ID);
	  }

	  /**
	   * Flips only bit 0 through EncodingUtils, changing presence without touching the stored
	   * value.
	   */
	  public void setDeletedIsSet(boolean value) {
	    this.__isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __DELETED_ISSET_ID, value);
	  }

	  public Changeset getChangeset() {
	    return this.changeset;
	  }

	  /**
	   * Stores the given object itself rather than a copy; passing null has the same effect as
	   * unsetChangeset.
	   */
	  public Response setChangeset(Changeset changeset) {
	    this.changeset = changeset;
	    return this;
	  }

	  public void unsetChangeset() {
	    this.changeset = null;
	  }

	  /** Returns true if field changeset is set (has been assigned a value) and false otherwise */
	  public boolean isSetChangeset() {
	    return this.changeset != null;
	  }

	  /**
	   * Only false has an effect, by nulling the field. true leaves things as they are, because a
	   * reference field is set just by being non-null, and the readers call this with true right
	   * after assigning.
	   */
	  public void setChangesetIsSet(boolean value) {
	    if (!value) {
	      this.changeset = null;
	    }
	  }

	  /**
	   * Returns 0 both for an unset map and for a set but empty one; use isSetProxyidmap to tell
	   * the two apart.
	   */
	  public int getProxyidmapSize() {
	    return (this.proxyidmap == null) ? 0 : this.proxyidmap.size();
	  }

	  /**
	   * Creates the map on first use, so a put on a response with no map also makes proxyidmap
	   * set; a repeated key replaces its earlier value.
	   */
	  public void putToProxyidmap(long key, long val) {
	    if (this.proxyidmap == null) {
	      this.proxyidmap = new HashMap<>();
	    }
	    this.proxyidmap.put(key, val);
	  }

	  public Map<Long,Long> getProxyidmap() {
	    return this.proxyidmap;
	  }

	  /**
	   * Keeps the caller's map by reference, so later changes the caller makes show up here and in
	   * any later write.
	   */
	  public Response setProxyidmap(Map<Long,Long> proxyidmap) {
	    this.proxyidmap = proxyidmap;
	    return this;
	  }

	  public void unsetProxyidmap() {
	    this.proxyidmap = null;
	  }

	  /** Returns true if field proxyidmap is set (has been assigned a value) and false otherwise */
	  public boolean isSetProxyidmap() {
	    return this.proxyidmap != null;
	  }

	  public void setProxyidmapIsSet(boolean value) {
	    if (!value) {
	      this.proxyidmap = null;
	    }
	  }

	  public User getUser() {
	    return this.user;
	  }

	  public Response setUser(User user) {
	    this.user = user;
	    return this;
	  }

	  public void unsetUser() {
	    this.user = null;
	  }

	  /** Returns true if field user is set (has been assigned a value) and false otherwise */
	  public boolean isSetUser() {
	    return this.user != null;
	  }

	  public void setUserIsSet(boolean value) {
	    if (!value) {
	      this.user = null;
	    }
	  }

	  public Point getPoint() {
	    return this.point;
	  }

	  public Response setPoint(Point point) {
	    this.point = point;
	    return this;
	  }

	  public void unsetPoint() {
	    this.point = null;
	  }

	  /** Returns true if field point is set (has been assigned a value) and false otherwise */
	  public boolean isSetPoint() {
	    return this.point != null;
	  }

	  public void setPointIsSet(boolean value) {
	    if (!value) {
	      this.point = null;
	    }
	  }

	  public Track getTrack() {
	    return this.track;
	  }

	  public Response setTrack(Track track) {
	    this.track = track;
	    return this;
	  }

	  public void unsetTrack() {
	    this.track = null;
	  }

	  /** Returns true if field track is set (has been assigned a value) and false otherwise */
	  public boolean isSetTrack() {
	    return this.track != null;
	  }

	  public void setTrackIsSet(boolean value) {
	    if (!value) {
	      this.track = null;
	    }
	  }

	  public Relation getRelation() {
	    return this.relation;
	  }

	  public Response setRelation(Relation relation) {
	    this.relation = relation;
	    return this;
	  }

	  public void unsetRelation() {
	    this.relation = null;
	  }

	  /** Returns true if field relation is set (has been assigned a value) and false otherwise */
	  public boolean isSetRelation() {
	    return this.relation != null;
	  }

	  public void setRelationIsSet(boolean value) {
	    if (!value) {
	      this.relation = null;
	    }
	  }

	  public Selector getSelector() {
	    return this.selector;
	  }

	  public Response setSelector(Selector selector) {
	    this.selector = selector;
	    return this;
	  }

	  public void unsetSelector() {
	    this.selector = null;
	  }

	  /** Returns true if field selector is set (has been assigned a value) and false otherwise */
	  public boolean isSetSelector() {
	    return this.selector != null;
	  }

	  public void setSelectorIsSet(boolean value) {
	    if (!value) {
	      this.selector = null;
	    }
	  }

	  public Datastatus getDatastatus() {
	    return this.datastatus;
	  }

	  public Response setDatastatus(Datastatus datastatus) {
	    this.datastatus = datastatus;
	    return this;
	  }

	  public void unsetDatastatus() {
	    this.datastatus = null;
	  }

	  /** Returns true if field datastatus is set (has been assigned a value) and false otherwise */
	  public boolean isSetDatastatus() {
	    return this.datastatus != null;
	  }

	  public void setDatastatusIsSet(boolean value) {
	    if (!value) {
	      this.datastatus = null;
	    }
	  }

	  /**
	   * Returns 0 for both an unset and an empty set, as getProxyidmapSize does.
	   */
	  public int getAnalyticsAggregateSetSize() {
	    return (this.analyticsAggregateSet == null) ? 0 : this.analyticsAggregateSet.size();
	  }

	  /**
	   * Returns null rather than an empty iterator when the set is unset, so callers must check
	   * before looping.
	   */
	  public Iterator<AnalyticsAggregate> getAnalyticsAggregateSetIterator() {
	    return (this.analyticsAggregateSet == null) ? null : this.analyticsAggregateSet.iterator();
	  }

	  /**
	   * Creates a HashSet on first add, which also makes the field set; an element equal to one
	   * already present is not added again.
	   */
	  public void addToAnalyticsAggregateSet(AnalyticsAggregate elem) {
	    if (this.analyticsAggregateSet == null) {
	      this.analyticsAggregateSet = new HashSet<>();
	    }
	    this.analyticsAggregateSet.add(elem);
	  }

	  public Set<AnalyticsAggregate> getAnalyticsAggregateSet() {
	    return this.analyticsAggregateSet;
	  }

	  /**
	   * Any Set implementation is accepted and kept by reference; the copy constructor and both
	   * readers always build a HashSet instead.
	   */
	  public Response setAnalyticsAggregateSet(Set<AnalyticsAggregate> analyticsAggregateSet) {
	    this.analyticsAggregateSet = analyticsAggregateSet;
	    return this;
	  }

	  public void unsetAnalyticsAggregateSet() {
	    this.analyticsAggregateSet = null;
	  }

	  /** Returns true if field analyticsAggregateSet is set (has been assigned a value) and false otherwise */
	  public boolean isSetAnalyticsAggregateSet() {
	    return this.analyticsAggregateSet != null;
	  }

	  public void setAnalyticsAggregateSetIsSet(boolean value) {
	    if (!value) {
	      this.analyticsAggregateSet = null;
	    }
	  }

	  public int getNotificationSetSize() {
	    return (this.notificationSet == null) ? 0 : this.notificationSet.size();
	  }

	  public Iterator<Notification> getNotificationSetIterator() {
	    return (this.notificationSet == null) ? null : this.notificationSet.iterator();
	  }

	  /**
	   * Lazily creates the set like the other add methods; since elements live in a HashSet,
	   * changing an element after adding it can stop contains from finding it.
	   */
	  public void addToNotificationSet(Notification elem) {
	    if (this.notificationSet == null) {
	      this.notificationSet = new HashSet<>();
	    }
	    this.notificationSet.add(elem);
	  }

	  public Set<Notification> getNotificationSet() {
	    return this.notificationSet;
	  }

	  public Response setNotificationSet(Set<Notification> notificationSet) {
	    this.notificationSet = notificationSet;
	    return this;
	  }

	  public void unsetNotificationSet() {
	    this.notificationSet = null;
	  }

	  /** Returns true if field notificationSet is set (has been assigned a value) and false otherwise */
	  public boolean isSetNotificationSet() {
	    return this.notificationSet != null;
	  }

	  public void setNotificationSetIsSet(boolean value) {
	    if (!value) {
	      this.notificationSet = null;
	    }
	  }

	  public int getContestSetSize() {
	    return (this.contestSet == null) ? 0 : this.contestSet.size();
	  }

	  public Iterator<Contest> getContestSetIterator() {
	    return (this.contestSet == null) ? null : this.contestSet.iterator();
	  }

	  /**
	   * Same lazy creation and duplicate rule as addToNotificationSet, applied to the contest set.
	   */
	  public void addToContestSet(Contest elem) {
	    if (this.contestSet == null) {
	      this.contestSet = new HashSet<>();
	    }
	    this.contestSet.add(elem);
	  }

	  public Set<Contest> getContestSet() {
	    return this.contestSet;
	  }

	  public Response setContestSet(Set<Contest> contestSet) {
	    this.contestSet = contestSet;
	    return this;
	  }

	  public void unsetContestSet() {
	    this.contestSet = null;
	  }

	  /** Returns true if field contestSet is set (has been assigned a value) and false otherwise */
	  public boolean isSetContestSet() {
	    return this.contestSet != null;
	  }

	  public void setContestSetIsSet(boolean value) {
	    if (!value) {
	      this.contestSet = null;
	    }
	  }

	  public int getMarkerShowZoomsSize() {
	    return (this.markerShowZooms == null) ? 0 : this.markerShowZooms.size();
	  }

	  public Iterator<MarkerShowZoom> getMarkerShowZoomsIterator() {
	    return (this.markerShowZooms == null) ? null : this.markerShowZooms.iterator();
	  }

	  /**
	   * Same lazy creation and duplicate rule as the other add methods, applied to the marker set.
	   */
	  public void addToMarkerShowZooms(MarkerShowZoom elem) {
	    if (this.markerShowZooms == null) {
	      this.markerShowZooms = new HashSet<>();
	    }
	    this.markerShowZooms.add(elem);
	  }

	  public Set<MarkerShowZoom> getMarkerShowZooms() {
	    return this.markerShowZooms;
	  }

	  public Response setMarkerShowZooms(Set<MarkerShowZoom> markerShowZooms) {
	    this.markerShowZooms = markerShowZooms;
	    return this;
	  }

	  public void unsetMarkerShowZooms() {
	    this.markerShowZooms = null;
	  }

	  /** Returns true if field markerShowZooms is set (has been assigned a value) and false otherwise */
	  public boolean isSetMarkerShowZooms() {
	    return this.markerShowZooms != null;
	  }

	  public void setMarkerShowZoomsIsSet(boolean value) {
	    if (!value) {
	      this.markerShowZooms = null;
	    }
	  }

	  /**
	   * Generic setter driven by _Fields: null unsets the field, and any other value is cast to
	   * the field's Java type and handed to the typed setter. A value of the wrong type, such as
	   * an Integer for DELETED, throws ClassCastException. The casts to collection types are
	   * unchecked, so wrong element types surface only when the elements are used later.
	   */
	  @Override
	public void setFieldValue(_Fields field, Object value) {
	    switch (field) {
	    case DELETED:
	      if (value == null) {
	        unsetDeleted();
	      } else {
	        // The Long is unboxed and passed to setDeleted, which also marks the field set.
	        setDeleted((Long)value);
	      }
	      break;

	    case CHANGESET:
	      if (value == null) {
	        unsetChangeset();
	      } else {
	        setChangeset((Changeset)value);
	      }
	      break;

	    case PROXYIDMAP:
	      if (value == null) {
	        unsetProxyidmap();
	      } else {
	        setProxyidmap((Map<Long,Long>)value);
	      }
	      break;

	    case USER:
	      if (value == null) {
	        unsetUser();
	      } else {
	        setUser((User)value);
	      }
	      break;

	    case POINT:
	      if (value == null) {
	        unsetPoint();
	      } else {
	        setPoint((Point)value);
	      }
	      break;

	    case TRACK:
	      if (value == null) {
	        unsetTrack();
	      } else {
	        setTrack((Track)value);
	      }
	      break;

	    case RELATION:
	      if (value == null) {
	        unsetRelation();
	      } else {
	        setRelation((Relation)value);
	      }
	      break;

	    case SELECTOR:
	      if (value == null) {
	        unsetSelector();
	      } else {
	        setSelector((Selector)value);
	      }
	      break;

	    case DATASTATUS:
	      if (value == null) {
	        unsetDatastatus();
	      } else {
	        setDatastatus((Datastatus)value);
	      }
	      break;

	    case ANALYTICS_AGGREGATE_SET:
	      if (value == null) {
	        unsetAnalyticsAggregateSet();
	      } else {
	        setAnalyticsAggregateSet((Set<AnalyticsAggregate>)value);
	      }
	      break;

	    case NOTIFICATION_SET:
	      if (value == null) {
	        unsetNotificationSet();
	      } else {
	        setNotificationSet((Set<Notification>)value);
	      }
	      break;

	    case CONTEST_SET:
	      if (value == null) {
	        unsetContestSet();
	      } else {
	        setContestSet((Set<Contest>)value);
	      }
	      break;

	    case MARKER_SHOW_ZOOMS:
	      if (value == null) {
	        unsetMarkerShowZooms();
	      } else {
	        setMarkerShowZooms((Set<MarkerShowZoom>)value);
	      }
	      break;

	    }
	  }

	  /**
	   * Returns each field's current value as an Object. DELETED yields a boxed Long even when
	   * unset, so an unset deleted reads back here as its stored value, usually 0; use isSet to
	   * tell.
	   */
	  @Override
	public Object getFieldValue(_Fields field) {
	    switch (field) {
	    case DELETED:
	      return getDeleted();

	    case CHANGESET:
	      return getChangeset();

	    case PROXYIDMAP:
	      return getProxyidmap();

	    case USER:
	      return getUser();

	    case POINT:
	      return getPoint();

	    case TRACK:
	      return getTrack();

	    case RELATION:
	      return getRelation();

	    case SELECTOR:
	      return getSelector();

	    case DATASTATUS:
	      return getDatastatus();

	    case ANALYTICS_AGGREGATE_SET:
	      return getAnalyticsAggregateSet();

	    case NOTIFICATION_SET:
	      return getNotificationSet();

	    case CONTEST_SET:
	      return getContestSet();

	    case MARKER_SHOW_ZOOMS:
	      return getMarkerShowZooms();

	    }
	    // Reached only if field matches none of the thirteen cases; a null field already fails at
	    // the switch with NullPointerException.
	    throw new IllegalStateException();
	  }

	  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
	  @Override
	public boolean isSet(_Fields field) {
	    // Unlike getFieldValue and setFieldValue, a null field is rejected here with
	    // IllegalArgumentException before the switch.
	    if (field == null) {
	      throw new IllegalArgumentException();
	    }

	    switch (field) {
	    case DELETED:
	      return isSetDeleted();
	    case CHANGESET:
	      return isSetChangeset();
	    case PROXYIDMAP:
	      return isSetProxyidmap();
	    case USER:
	      return isSetUser();
	    case POINT:
	      return isSetPoint();
	    case TRACK:
	      return isSetTrack();
	    case RELATION:
	      return isSetRelation();
	    case SELECTOR:
	      return isSetSelector();
	    case DATASTATUS:
	      return isSetDatastatus();
	    case ANALYTICS_AGGREGATE_SET:
	      return isSetAnalyticsAggregateSet();
	    case NOTIFICATION_SET:
	      return isSetNotificationSet();
	    case CONTEST_SET:
	      return isSetContestSet();
	    case MARKER_SHOW_ZOOMS:
	      return isSetMarkerShowZooms();
	    }
	    throw new IllegalStateException();
	  }

	  /**
	   * Any argument that is not a Response, null included, is unequal; Response arguments go to
	   * the typed overload below.
	   */
	  @Override
	public boolean equals(Object that) {
	    if (that == null)
	      return false;
	    if (that instanceof Response)
	      return this.equals((Response)that);
	    return false;
	  }

	  public boolean equals(Response that) {
	    if (that == null)
	      return false;
	    if (this == that)
	      return true;

	    // Each field follows the same rule: unequal if it is set on only one side, and compared by
	    // value if set on both. If it is unset on both sides its stored values are ignored, so two
	    // responses holding deleted 3 and 9 with both bits clear are still equal.
	    boolean this_present_deleted = true && this.isSetDeleted();
	    boolean that_present_deleted = true && that.isSetDeleted();
	    if (this_present_deleted || that_present_deleted) {
	      if (!(this_present_deleted && that_present_deleted))
	        return false;
	      if (this.deleted != that.deleted)
	        return false;
	    }

	    boolean this_present_changeset = true && this.isSetChangeset();
	    boolean that_present_changeset = true && that.isSetChangeset();
	    if (this_present_changeset || that_present_changeset) {
	      if (!(this_present_changeset && that_present_changeset))
	        return false;
	      // Nested structs are compared through their own equals.
	      if (!this.changeset.equals(that.changeset))
	        return false;
	    }

	    boolean this_present_proxyidmap = true && this.isSetProxyidmap();
	    boolean that_present_proxyidmap = true && that.isSetProxyidmap();
	    if (this_present_proxyidmap || that_present_proxyidmap) {
	      if (!(this_present_proxyidmap && that_present_proxyidmap))
	        return false;
	      // Map and set equality follow the Java collections contract: the same entries or
	      // elements, regardless of iteration order.
	      if (!this.proxyidmap.equals(that.proxyidmap))
	        return false;
	    }

	    boolean this_present_user = true && this.isSetUser();
	    boolean that_present_user = true && that.isSetUser();
	    if (this_present_user || that_present_user) {
	      if (!(this_present_user && that_present_user))
	        return false;
	      if (!this.user.equals(that.user))
	        return false;
	    }

	    boolean this_present_point = true && this.isSetPoint();
	    boolean that_present_point = true && that.isSetPoint();
	    if (this_present_point || that_present_point) {
	      if (!(this_present_point && that_present_point))
	        return false;
	      if (!this.point.equals(that.point))
	        return false;
	    }

	    boolean this_present_track = true && this.isSetTrack();
	    boolean that_present_track = true && that.isSetTrack();
	    if (this_present_track || that_present_track) {
	      if (!(this_present_track && that_present_track))
	        return false;
	      if (!this.track.equals(that.track))
	        return false;
	    }

	    boolean this_present_relation = true && this.isSetRelation();
	    boolean that_present_relation = true && that.isSetRelation();
	    if (this_present_relation || that_present_relation) {
	      if (!(this_present_relation && that_present_relation))
	        return false;
	      if (!this.relation.equals(that.relation))
	        return false;
	    }

	    boolean this_present_selector = true && this.isSetSelector();
	    boolean that_present_selector = true && that.isSetSelector();
	    if (this_present_selector || that_present_selector) {
	      if (!(this_present_selector && that_present_selector))
	        return false;
	      if (!this.selector.equals(that.selector))
	        return false;
	    }

	    boolean this_present_datastatus = true && this.isSetDatastatus();
	    boolean that_present_datastatus = true && that.isSetDatastatus();
	    if (this_present_datastatus || that_present_datastatus) {
	      if (!(this_present_datastatus && that_present_datastatus))
	        return false;
	      if (!this.datastatus.equals(that.datastatus))
	        return false;
	    }

	    boolean this_present_analyticsAggregateSet = true && this.isSetAnalyticsAggregateSet();
	    boolean that_present_analyticsAggregateSet = true && that.isSetAnalyticsAggregateSet();
	    if (this_present_analyticsAggregateSet || that_present_analyticsAggregateSet) {
	      if (!(this_present_analyticsAggregateSet && that_present_analyticsAggregateSet))
	        return false;
	      if (!this.analyticsAggregateSet.equals(that.analyticsAggregateSet))
	        return false;
	    }

	    boolean this_present_notificationSet = true && this.isSetNotificationSet();
	    boolean that_present_notificationSet = true && that.isSetNotificationSet();
	    if (this_present_notificationSet || that_present_notificationSet) {
	      if (!(this_present_notificationSet && that_present_notificationSet))
	        return false;
	      if (!this.notificationSet.equals(that.notificationSet))
	        return false;
	    }

	    boolean this_present_contestSet = true && this.isSetContestSet();
	    boolean that_present_contestSet = true && that.isSetContestSet();
	    if (this_present_contestSet || that_present_contestSet) {
	      if (!(this_present_contestSet && that_present_contestSet))
	        return false;
	      if (!this.contestSet.equals(that.contestSet))
	        return false;
	    }

	    boolean this_present_markerShowZooms = true && this.isSetMarkerShowZooms();
	    boolean that_present_markerShowZooms = true && that.isSetMarkerShowZooms();
	    if (this_present_markerShowZooms || that_present_markerShowZooms) {
	      if (!(this_present_markerShowZooms && that_present_markerShowZooms))
	        return false;
	      if (!this.markerShowZooms.equals(that.markerShowZooms))
	        return false;
	    }

	    return true;
	  }

	  @Override
	public int hashCode() {
	    // Starts from deleted: 8191 plus a marker that is 131071 if set and 524287 if not, then
	    // mixes in the value only when set. With nothing set, this step gives 8191 + 524287 =
	    // 532478. Each later field multiplies by 8191 and adds its marker, letting int arithmetic
	    // overflow. Unset values never enter the hash, which matches equals ignoring them.
	    int hashCode = 8191 + (isSetDeleted() ? 131071 : 524287);
	    if (isSetDeleted())
	      hashCode = hashCode * 8191 + TBaseHelper.hashCode(deleted);

	    hashCode = hashCode * 8191 + ((isSetChangeset()) ? 131071 : 524287);
	    // Struct, map and set hashes come from their own hashCode; collection hashes do not depend
	    // on order, so collections that are equal hash alike.
	    if (isSetChangeset())
	      hashCode = hashCode * 8191 + changeset.hashCode();

	    hashCode = hashCode * 8191 + ((isSetProxyidmap()) ? 131071 : 524287);
	    if (isSetProxyidmap())
	      hashCode = hashCode * 8191 + proxyidmap.hashCode();

	    hashCode = hashCode * 8191 + ((isSetUser()) ? 131071 : 524287);
	    if (isSetUser())
	      hashCode = hashCode * 8191 + user.hashCode();

	    hashCode = hashCode * 8191 + ((isSetPoint()) ? 131071 : 524287);
	    if (isSetPoint())
	      hashCode = hashCode * 8191 + point.hashCode();

	    hashCode = hashCode * 8191 + ((isSetTrack()) ? 131071 : 524287);
	    if (isSetTrack())
	      hashCode = hashCode * 8191 + track.hashCode();

	    hashCode = hashCode * 8191 + ((isSetRelation()) ? 131071 : 524287);
	    if (isSetRelation())
	      hashCode = hashCode * 8191 + relation.hashCode();

	    hashCode = hashCode * 8191 + ((isSetSelector()) ? 131071 : 524287);
	    if (isSetSelector())
	      hashCode = hashCode * 8191 + selector.hashCode();

	    hashCode = hashCode * 8191 + ((isSetDatastatus()) ? 131071 : 524287);
	    if (isSetDatastatus())
	      hashCode = hashCode * 8191 + datastatus.hashCode();

	    hashCode = hashCode * 8191 + ((isSetAnalyticsAggregateSet()) ? 131071 : 524287);
	    if (isSetAnalyticsAggregateSet())
	      hashCode = hashCode * 8191 + analyticsAggregateSet.hashCode();

	    hashCode = hashCode * 8191 + ((isSetNotificationSet()) ? 131071 : 524287);
	    if (isSetNotificationSet())
	      hashCode = hashCode * 8191 + notificationSet.hashCode();

	    hashCode = hashCode * 8191 + ((isSetContestSet()) ? 131071 : 524287);
	    if (isSetContestSet())
	      hashCode = hashCode * 8191 + contestSet.hashCode();

	    hashCode = hashCode * 8191 + ((isSetMarkerShowZooms()) ? 131071 : 524287);
	    if (isSetMarkerShowZooms())
	      hashCode = hashCode * 8191 + markerShowZooms.hashCode();

	    return hashCode;
	  }

	  @Override
	public int compareTo(Response other) {
	    // Objects of different classes, such as a subclass, are ordered by class name before any
	    // field is looked at.
	    if (!getClass().equals(other.getClass())) {
	      return getClass().getName().compareTo(other.getClass().getName());
	    }

	    int lastComparison;

	    // Boolean order puts false before true, so a response lacking deleted sorts before one
	    // that has it; the values are compared only when both have it.
	    lastComparison = Boolean.valueOf(isSetDeleted()).compareTo(other.isSetDeleted());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetDeleted()) {
	      // Compares the longs numerically, so deleted 5 sorts before deleted 7.
	      lastComparison = TBaseHelper.compareTo(this.deleted, other.deleted);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    lastComparison = Boolean.valueOf(isSetChangeset()).compareTo(other.isSetChangeset());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetChangeset()) {
	      // Nested structs are compared through their own compareTo by way of TBaseHelper.
	      lastComparison = TBaseHelper.compareTo(this.changeset, other.changeset);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    lastComparison = Boolean.valueOf(isSetProxyidmap()).compareTo(other.isSetProxyidmap());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetProxyidmap()) {
	      // TBaseHelper compares maps and sets by size first and then by contents, so a smaller
	      // collection sorts first.
	      lastComparison = TBaseHelper.compareTo(this.proxyidmap, other.proxyidmap);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    lastComparison = Boolean.valueOf(isSetUser()).compareTo(other.isSetUser());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetUser()) {
	      lastComparison = TBaseHelper.compareTo(this.user, other.user);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    lastComparison = Boolean.valueOf(isSetPoint()).compareTo(other.isSetPoint());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetPoint()) {
	      lastComparison = TBaseHelper.compareTo(this.point, other.point);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    lastComparison = Boolean.valueOf(isSetTrack()).compareTo(other.isSetTrack());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetTrack()) {
	      lastComparison = TBaseHelper.compareTo(this.track, other.track);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    lastComparison = Boolean.valueOf(isSetRelation()).compareTo(other.isSetRelation());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetRelation()) {
	      lastComparison = TBaseHelper.compareTo(this.relation, other.relation);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    lastComparison = Boolean.valueOf(isSetSelector()).compareTo(other.isSetSelector());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetSelector()) {
	      lastComparison = TBaseHelper.compareTo(this.selector, other.selector);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    lastComparison = Boolean.valueOf(isSetDatastatus()).compareTo(other.isSetDatastatus());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetDatastatus()) {
	      lastComparison = TBaseHelper.compareTo(this.datastatus, other.datastatus);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    lastComparison = Boolean.valueOf(isSetAnalyticsAggregateSet()).compareTo(other.isSetAnalyticsAggregateSet());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetAnalyticsAggregateSet()) {
	      lastComparison = TBaseHelper.compareTo(this.analyticsAggregateSet, other.analyticsAggregateSet);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    lastComparison = Boolean.valueOf(isSetNotificationSet()).compareTo(other.isSetNotificationSet());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetNotificationSet()) {
	      lastComparison = TBaseHelper.compareTo(this.notificationSet, other.notificationSet);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    lastComparison = Boolean.valueOf(isSetContestSet()).compareTo(other.isSetContestSet());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetContestSet()) {
	      lastComparison = TBaseHelper.compareTo(this.contestSet, other.contestSet);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    lastComparison = Boolean.valueOf(isSetMarkerShowZooms()).compareTo(other.isSetMarkerShowZooms());
	    if (lastComparison != 0) {
	      return lastComparison;
	    }
	    if (isSetMarkerShowZooms()) {
	      lastComparison = TBaseHelper.compareTo(this.markerShowZooms, other.markerShowZooms);
	      if (lastComparison != 0) {
	        return lastComparison;
	      }
	    }
	    // Zero only when every field has the same presence on both sides and every present pair
	    // compares equal.
	    return 0;
	  }

	  @Override
	public _Fields fieldForId(int fieldId) {
	    // Returns null for ids outside 1 to 13, just as findByThriftId does.
	    return _Fields.findByThriftId(fieldId);
	  }

	  @Override
	public void read(TProtocol iprot) throws TException {
	    // Delegates to the scheme matching the protocol. Neither reader clears this object first,
	    // so fields absent from the input keep whatever values this object already had.
	    scheme(iprot).read(iprot, this);
	  }

	  @Override
	public void write(TProtocol oprot) throws TException {
	    // Delegates to the scheme matching the protocol; both schemes write only the fields that
	    // are set, and the standard one validates first.
	    scheme(oprot).write(oprot, this);
	  }

	  @Override
	public String toString() {
	    // Lists only set fields, in id order and separated by commas. For example, deleted 5 plus
	    // a set user gives "Response(deleted:5, user:...)" using the user's own toString, and a
	    // response with nothing set prints "Response()".
	    StringBuilder sb = new StringBuilder("Response(");
	    boolean first = true;

	    // deleted needs no separator because it is always first when present; every later field
	    // checks first before adding ", ".
	    if (isSetDeleted()) {
	      sb.append("deleted:");
	      sb.append(this.deleted);
	      first = false;
	    }
	    if (isSetChangeset()) {
	      if (!first) sb.append(", ");
	      sb.append("changeset:");
	      if (this.changeset == null) {
	        sb.append("null");
	      } else {
	        sb.append(this.changeset);
	      }
	      first = false;
	    }
	    if (isSetProxyidmap()) {
	      if (!first) sb.append(", ");
	      sb.append("proxyidmap:");
	      if (this.proxyidmap == null) {
	        sb.append("null");
	      } else {
	        sb.append(this.proxyidmap);
	      }
	      first = false;
	    }
	    if (isSetUser()) {
	      if (!first) sb.append(", ");
	      sb.append("user:");
	      if (this.user == null) {
	        sb.append("null");
	      } else {
	        sb.append(this.user);
	      }
	      first = false;
	    }
	    if (isSetPoint()) {
	      if (!first) sb.append(", ");
	      sb.append("point:");
	      if (this.point == null) {
	        sb.append("null");
	      } else {
	        sb.append(this.point);
	      }
	      first = false;
	    }
	    if (isSetTrack()) {
	      if (!first) sb.append(", ");
	      sb.append("track:");
	      if (this.track == null) {
	        sb.append("null");
	      } else {
	        sb.append(this.track);
	      }
	      first = false;
	    }
	    if (isSetRelation()) {
	      if (!first) sb.append(", ");
	      sb.append("relation:");
	      if (this.relation == null) {
	        sb.append("null");
	      } else {
	        sb.append(this.relation);
	      }
	      first = false;
	    }
	    if (isSetSelector()) {
	      if (!first) sb.append(", ");
	      sb.append("selector:");
	      if (this.selector == null) {
	        sb.append("null");
	      } else {
	        sb.append(this.selector);
	      }
	      first = false;
	    }
	    if (isSetDatastatus()) {
	      if (!first) sb.append(", ");
	      sb.append("datastatus:");
	      if (this.datastatus == null) {
	        sb.append("null");
	      } else {
	        sb.append(this.datastatus);
	      }
	      first = false;
	    }
	    if (isSetAnalyticsAggregateSet()) {
	      if (!first) sb.append(", ");
	      sb.append("analyticsAggregateSet:");
	      if (this.analyticsAggregateSet == null) {
	        sb.append("null");
	      } else {
	        sb.append(this.analyticsAggregateSet);
	      }
	      first = false;
	    }
	    if (isSetNotificationSet()) {
	      if (!first) sb.append(", ");
	      sb.append("notificationSet:");
	      if (this.notificationSet == null) {
	        sb.append("null");
	      } else {
	        sb.append(this.notificationSet);
	      }
	      first = false;
	    }
	    if (isSetContestSet()) {
	      if (!first) sb.append(", ");
	      sb.append("contestSet:");
	      if (this.contestSet == null) {
	        sb.append("null");
	      } else {
	        sb.append(this.contestSet);
	      }
	      first = false;
	    }
	    if (isSetMarkerShowZooms()) {
	      if (!first) sb.append(", ");
	      sb.append("markerShowZooms:");
	      if (this.markerShowZooms == null) {
	        sb.append("null");
	      } else {
	        sb.append(this.markerShowZooms);
	      }
	    }
	    sb.append(")");
	    return sb.toString();
	  }

	  /**
	   * Calls validate on each single nested struct that is present and skips unset ones. Elements
	   * of the four sets and the map are not visited.
	   */
	  public void validate() throws TException {
	    // check for sub-struct validity
	    if (changeset != null) {
	      changeset.validate();
	    }
	    if (user != null) {
	      user.validate();
	    }
	    if (point != null) {
	      point.validate();
	    }
	    if (track != null) {
	      track.validate();
	    }
	    if (relation != null) {
	      relation.validate();
	    }
	    if (selector != null) {
	      selector.validate();
	    }
	    if (datastatus != null) {
	      datastatus.validate();
	    }
	  }

	  /**
	   * Java serialization writes this struct in Thrift compact form onto the object stream in
	   * place of default field serialization; any TException is rethrown wrapped in an
	   * IOException.
	   */
	  private void writeObject(ObjectOutputStream out) throws IOException {
	    try {
	      write(new TCompactProtocol(new TIOStreamTransport(out)));
	    } catch (TException te) {
	      throw new IOException(te);
	    }
	  }

	  /**
	   * Mirror of writeObject: reads compact-protocol bytes, so the stream must have been produced
	   * by writeObject.
	   */
	  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    try {
	      // Java deserialization skips the default constructor, so the isset bits must be reset here.
	      __isset_bitfield = 0;
	      read(new TCompactProtocol(new TIOStreamTransport(in)));
	    } catch (TException te) {
	      throw new IOException(te);
	    }
	  }

	  /**
	   * Returns a new standard scheme on every call.
	   */
	  private static class ResponseStandardSchemeFactory implements SchemeFactory {
	    @Override
		public ResponseStandardScheme getScheme() {
	      return new ResponseStandardScheme();
	    }
	  }

	  /**
	   * Tagged-field encoding: each value is preceded by its id and wire type, so the reader
	   * tolerates any field order as well as unknown ids.
	   */
	  private static class ResponseStandardScheme extends StandardScheme<Response> {

	    @Override
		public void read(TProtocol iprot, Response struct) throws TException {
	      TField schemeField;
	      iprot.readStructBegin();
	      while (true) {
	        // Reads field headers until the STOP marker; each case checks that the wire type
	        // matches before decoding.
	        schemeField = iprot.readFieldBegin();
	        if (schemeField.type == TType .STOP) { 
	          break;
	        }
	        // A known id that arrives with an unexpected wire type is skipped rather than treated
	        // as an error, so that field keeps its previous value.
	        switch (schemeField.id) {
	          case 1: // DELETED
	            if (schemeField.type == TType.I64) {
	              struct.deleted = iprot.readI64();
	              struct.setDeletedIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          case 2: // CHANGESET
	            if (schemeField.type == TType.STRUCT) {
	              // A fresh nested object is created before reading, so any earlier value is
	              // replaced rather than merged into.
	              struct.changeset = new Changeset();
	              struct.changeset.read(iprot);
	              struct.setChangesetIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          case 3: // PROXYIDMAP
	            if (schemeField.type == TType .MAP) {
	              {
	                // The map header gives the entry count, and the HashMap is sized at twice
	                // that, so 5 entries start at capacity 10. Each pair is read key first, then
	                // value, and a repeated key keeps the later value.
	                TMap _map300 = iprot.readMapBegin();
	                struct.proxyidmap = new HashMap<>(2*_map300.size);
	                long _key301;
	                long _val302;
	                for (int _i303 = 0; _i303 < _map300.size; ++_i303) {
	                  _key301 = iprot.readI64();
	                  _val302 = iprot.readI64();
	                  struct.proxyidmap.put(_key301, _val302);
	                }
	                iprot.readMapEnd();
	              }
	              struct.setProxyidmapIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          case 4: // USER
	            if (schemeField.type == TType.STRUCT) {
	              struct.user = new User();
	              struct.user.read(iprot);
	              struct.setUserIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          case 5: // POINT
	            if (schemeField.type == TType.STRUCT) {
	              struct.point = new Point();
	              struct.point.read(iprot);
	              struct.setPointIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          case 6: // TRACK
	            if (schemeField.type == TType.STRUCT) {
	              struct.track = new Track();
	              struct.track.read(iprot);
	              struct.setTrackIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          case 7: // RELATION
	            if (schemeField.type == TType.STRUCT) {
	              struct.relation = new Relation();
	              struct.relation.read(iprot);
	              struct.setRelationIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          case 8: // SELECTOR
	            if (schemeField.type == TType.STRUCT) {
	              struct.selector = new Selector();
	              struct.selector.read(iprot);
	              struct.setSelectorIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          case 9: // DATASTATUS
	            if (schemeField.type == TType.STRUCT) {
	              struct.datastatus = new Datastatus();
	              struct.datastatus.read(iprot);
	              struct.setDatastatusIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          case 10: // ANALYTICS_AGGREGATE_SET
	            if (schemeField.type == TType .SET) {
	              {
	                TSet _set304 = iprot.readSetBegin();
	                // Elements that are equal by equals collapse into one, so the resulting set
	                // can be smaller than the count given on the wire.
	                struct.analyticsAggregateSet = new HashSet<>(2*_set304.size);
	                AnalyticsAggregate _elem305;
	                for (int _i306 = 0; _i306 < _set304.size; ++_i306) {
	                  _elem305 = new AnalyticsAggregate();
	                  _elem305.read(iprot);
	                  struct.analyticsAggregateSet.add(_elem305);
	                }
	                iprot.readSetEnd();
	              }
	              struct.setAnalyticsAggregateSetIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          case 11: // NOTIFICATION_SET
	            if (schemeField.type == TType .SET) {
	              {
	                TSet _set307 = iprot.readSetBegin();
	                struct.notificationSet = new HashSet<>(2*_set307.size);
	                Notification _elem308;
	                for (int _i309 = 0; _i309 < _set307.size; ++_i309) {
	                  _elem308 = new Notification();
	                  _elem308.read(iprot);
	                  struct.notificationSet.add(_elem308);
	                }
	                iprot.readSetEnd();
	              }
	              struct.setNotificationSetIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          case 12: // CONTEST_SET
	            if (schemeField.type == TType .SET) {
	              {
	                TSet _set310 = iprot.readSetBegin();
	                struct.contestSet = new HashSet<>(2*_set310.size);
	                Contest _elem311;
	                for (int _i312 = 0; _i312 < _set310.size; ++_i312) {
	                  _elem311 = new Contest();
	                  _elem311.read(iprot);
	                  struct.contestSet.add(_elem311);
	                }
	                iprot.readSetEnd();
	              }
	              struct.setContestSetIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          case 13: // MARKER_SHOW_ZOOMS
	            if (schemeField.type == TType .SET) {
	              {
	                TSet _set313 = iprot.readSetBegin();
	                struct.markerShowZooms = new HashSet<>(2*_set313.size);
	                MarkerShowZoom _elem314;
	                for (int _i315 = 0; _i315 < _set313.size; ++_i315) {
	                  _elem314 = new MarkerShowZoom();
	                  _elem314.read(iprot);
	                  struct.markerShowZooms.add(_elem314);
	                }
	                iprot.readSetEnd();
	              }
	              struct.setMarkerShowZoomsIsSet(true);
	            } else { 
	              TProtocolUtil.skip(iprot, schemeField.type);
	            }
	            break;
	          // Ids outside 1 to 13 are skipped whole, so input carrying extra fields still reads.
	          default:
	            TProtocolUtil.skip(iprot, schemeField.type);
	        }
	        iprot.readFieldEnd();
	      }
	      iprot.readStructEnd();
	      // Runs only after the whole struct has been read, so nested structs are checked once
	      // complete; a failure throws TException even though the fields have already been
	      // assigned.
	      struct.validate();
	    }

	    @Override
		public void write(TProtocol oprot, Response struct) throws TException {
	      // Validating first means an invalid nested struct stops the write before any byte of
	      // this struct is emitted.
	      struct.validate();

	      oprot.writeStructBegin(STRUCT_DESC);
	      // deleted is written only when its bit is set, whatever its value.
	      if (struct.isSetDeleted()) {
	        oprot.writeFieldBegin(DELETED_FIELD_DESC);
	        oprot.writeI64(struct.deleted);
	        oprot.writeFieldEnd();
	      }
	      // For reference fields the null check and the isSet test agree, so a field is written
	      // exactly when it is non-null.
	      if (struct.changeset != null) {
	        if (struct.isSetChangeset()) {
	          oprot.writeFieldBegin(CHANGESET_FIELD_DESC);
	          struct.changeset.write(oprot);
	          oprot.writeFieldEnd();
	        }
	      }
	      if (struct.proxyidmap != null) {
	        if (struct.isSetProxyidmap()) {
	          oprot.writeFieldBegin(PROXYIDMAP_FIELD_DESC);
	          {
	            // The map header declares i64 keys and values plus the entry count, and the pairs
	            // follow in the map's iteration order.
	            oprot.writeMapBegin(new TMap(TType.I64, TType.I64, struct.proxyidmap.size()));
	            for (Map.Entry<Long, Long> _iter316 : struct.proxyidmap.entrySet()) {
	              oprot.writeI64(_iter316.getKey());
	              oprot.writeI64(_iter316.getValue());
	            }
	            oprot.writeMapEnd();
	          }
	          oprot.writeFieldEnd();
	        }
	      }
	      if (struct.user != null) {
	        if (struct.isSetUser()) {
	          oprot.writeFieldBegin(USER_FIELD_DESC);
	          struct.user.write(oprot);
	          oprot.writeFieldEnd();
	        }
	      }
	      if (struct.point != null) {
	        if (struct.isSetPoint()) {
	          oprot.writeFieldBegin(POINT_FIELD_DESC);
	          struct.point.write(oprot);
	          oprot.writeFieldEnd();
	        }
	      }
	      if (struct.track != null) {
	        if (struct.isSetTrack()) {
	          oprot.writeFieldBegin(TRACK_FIELD_DESC);
	          struct.track.write(oprot);
	          oprot.writeFieldEnd();
	        }
	      }
	      if (struct.relation != null) {
	        if (struct.isSetRelation()) {
	          oprot.writeFieldBegin(RELATION_FIELD_DESC);
	          struct.relation.write(oprot);
	          oprot.writeFieldEnd();
	        }
	      }
	      if (struct.selector != null) {
	        if (struct.isSetSelector()) {
	          oprot.writeFieldBegin(SELECTOR_FIELD_DESC);
	          struct.selector.write(oprot);
	          oprot.writeFieldEnd();
	        }
	      }
	      if (struct.datastatus != null) {
	        if (struct.isSetDatastatus()) {
	          oprot.writeFieldBegin(DATASTATUS_FIELD_DESC);
	          struct.datastatus.write(oprot);
	          oprot.writeFieldEnd();
	        }
	      }
	      if (struct.analyticsAggregateSet != null) {
	        if (struct.isSetAnalyticsAggregateSet()) {
	          oprot.writeFieldBegin(ANALYTICS_AGGREGATE_SET_FIELD_DESC);
	          {
	            // The header declares struct elements and the count, and elements are written in
	            // whatever order the set iterates.
	            oprot.writeSetBegin(new TSet(TType.STRUCT, struct.analyticsAggregateSet.size()));
	            for (AnalyticsAggregate _iter317 : struct.analyticsAggregateSet) {
	              _iter317.write(oprot);
	            }
	            oprot.writeSetEnd();
	          }
	          oprot.writeFieldEnd();
	        }
	      }
	      if (struct.notificationSet != null) {
	        if (struct.isSetNotificationSet()) {
	          oprot.writeFieldBegin(NOTIFICATION_SET_FIELD_DESC);
	          {
	            oprot.writeSetBegin(new TSet(TType.STRUCT, struct.notificationSet.size()));
	            for (Notification _iter318 : struct.notificationSet) {
	              _iter318.write(oprot);
	            }
	            oprot.writeSetEnd();
	          }
	          oprot.writeFieldEnd();
	        }
	      }
	      if (struct.contestSet != null) {
	        if (struct.isSetContestSet()) {
	          oprot.writeFieldBegin(CONTEST_SET_FIELD_DESC);
	          {
	            oprot.writeSetBegin(new TSet(TType.STRUCT, struct.contestSet.size()));
	            for (Contest _iter319 : struct.contestSet) {
	              _iter319.write(oprot);
	            }
	            oprot.writeSetEnd();
	          }
	          oprot.writeFieldEnd();
	        }
	      }
	      if (struct.markerShowZooms != null) {
	        if (struct.isSetMarkerShowZooms()) {
	          oprot.writeFieldBegin(MARKER_SHOW_ZOOMS_FIELD_DESC);
	          {
	            oprot.writeSetBegin(new TSet(TType.STRUCT, struct.markerShowZooms.size()));
	            for (MarkerShowZoom _iter320 : struct.markerShowZooms) {
	              _iter320.write(oprot);
	            }
	            oprot.writeSetEnd();
	          }
	          oprot.writeFieldEnd();
	        }
	      }
	      // The STOP marker ends the struct, and the standard reader's loop relies on it to
	      // finish.
	      oprot.writeFieldStop();
	      oprot.writeStructEnd();
	    }

	  }

	  /**
	   * Returns a new tuple scheme on every call.
	   */
	  private static class ResponseTupleSchemeFactory implements SchemeFactory {
	    @Override
		public ResponseTupleScheme getScheme() {
	      return new ResponseTupleScheme();
	    }
	  }

	  /**
	   * Compact tuple encoding with no field headers or ids, so writer and reader must share this
	   * exact field order and bit numbering.
	   */
	  private static class ResponseTupleScheme extends TupleScheme<Response> {

	    @Override
		public void write(TProtocol prot, Response struct) throws TException {
	      // The cast fails with ClassCastException if this scheme is handed any protocol other
	      // than TTupleProtocol.
	      TTupleProtocol oprot = (TTupleProtocol) prot;
	      // Bit n marks the field with id n+1; for example, setting deleted and user sets bits 0
	      // and 3.
	      BitSet optionals = new BitSet();
	      if (struct.isSetDeleted()) {
	        optionals.set(0);
	      }
	      if (struct.isSetChangeset()) {
	        optionals.set(1);
	      }
	      if (struct.isSetProxyidmap()) {
	        optionals.set(2);
	      }
	      if (struct.isSetUser()) {
	        optionals.set(3);
	      }
	      if (struct.isSetPoint()) {
	        optionals.set(4);
	      }
	      if (struct.isSetTrack()) {
	        optionals.set(5);
	      }
	      if (struct.isSetRelation()) {
	        optionals.set(6);
	      }
	      if (struct.isSetSelector()) {
	        optionals.set(7);
	      }
	      if (struct.isSetDatastatus()) {
	        optionals.set(8);
	      }
	      if (struct.isSetAnalyticsAggregateSet()) {
	        optionals.set(9);
	      }
	      if (struct.isSetNotificationSet()) {
	        optionals.set(10);
	      }
	      if (struct.isSetContestSet()) {
	        optionals.set(11);
	      }
	      if (struct.isSetMarkerShowZooms()) {
	        optionals.set(12);
	      }
	      // Writes exactly 13 bits, so the reader's readBitSet(13) consumes the same width.
	      oprot.writeBitSet(optionals, 13);
	      // Values follow in the same order as the bits, and absent fields take no space.
	      if (struct.isSetDeleted()) {
	        oprot.writeI64(struct.deleted);
	      }
	      if (struct.isSetChangeset()) {
	        struct.changeset.write(oprot);
	      }
	      if (struct.isSetProxyidmap()) {
	        {
	          // Collection lengths are bare i32 counts here, with none of the element-type header
	          // the standard scheme writes.
	          oprot.writeI32(struct.proxyidmap.size());
	          for (Map.Entry<Long, Long> _iter321 : struct.proxyidmap.entrySet()) {
	            oprot.writeI64(_iter321.getKey());
	            oprot.writeI64(_iter321.getValue());
	          }
	        }
	      }
	      if (struct.isSetUser()) {
	        struct.user.write(oprot);
	      }
	      if (struct.isSetPoint()) {
	        struct.point.write(oprot);
	      }
	      if (struct.isSetTrack()) {
	        struct.track.write(oprot);
	      }
	      if (struct.isSetRelation()) {
	        struct.relation.write(oprot);
	      }
	      if (struct.isSetSelector()) {
	        struct.selector.write(oprot);
	      }
	      if (struct.isSetDatastatus()) {
	        struct.datastatus.write(oprot);
	      }
	      if (struct.isSetAnalyticsAggregateSet()) {
	        {
	          oprot.writeI32(struct.analyticsAggregateSet.size());
	          for (AnalyticsAggregate _iter322 : struct.analyticsAggregateSet) {
	            _iter322.write(oprot);
	          }
	        }
	      }
	      if (struct.isSetNotificationSet()) {
	        {
	          oprot.writeI32(struct.notificationSet.size());
	          for (Notification _iter323 : struct.notificationSet) {
	            _iter323.write(oprot);
	          }
	        }
	      }
	      if (struct.isSetContestSet()) {
	        {
	          oprot.writeI32(struct.contestSet.size());
	          for (Contest _iter324 : struct.contestSet) {
	            _iter324.write(oprot);
	          }
	        }
	      }
	      if (struct.isSetMarkerShowZooms()) {
	        {
	          oprot.writeI32(struct.markerShowZooms.size());
	          for (MarkerShowZoom _iter325 : struct.markerShowZooms) {
	            _iter325.write(oprot);
	          }
	        }
	      }
	    }

	    /**
	     * Unlike the standard reader, this reader calls no validate and expects exactly the layout
	     * the tuple writer produced.
	     */
	    @Override
		public void read(TProtocol prot, Response struct) throws TException {
	      TTupleProtocol iprot = (TTupleProtocol) prot;
	      // Bits are read in the writer's order, and each set bit means the matching value comes
	      // next in the stream.
	      BitSet incoming = iprot.readBitSet(13);
	      if (incoming.get(0)) {
	        struct.deleted = iprot.readI64();
	        struct.setDeletedIsSet(true);
	      }
	      if (incoming.get(1)) {
	        struct.changeset = new Changeset();
	        struct.changeset.read(iprot);
	        struct.setChangesetIsSet(true);
	      }
	      if (incoming.get(2)) {
	        {
	          // The TMap is built from the i32 count only to carry the size; its key and value
	          // types are fixed as i64.
	          TMap _map326 = new TMap(TType.I64, TType.I64, iprot.readI32());
	          struct.proxyidmap = new HashMap<>(2*_map326.size);
	          long _key327;
	          long _val328;
	          for (int _i329 = 0; _i329 < _map326.size; ++_i329) {
	            _key327 = iprot.readI64();
	            _val328 = iprot.readI64();
	            struct.proxyidmap.put(_key327, _val328);
	          }
	        }
	        struct.setProxyidmapIsSet(true);
	      }
	      if (incoming.get(3)) {
	        struct.user = new User();
	        struct.user.read(iprot);
	        struct.setUserIsSet(true);
	      }
	      if (incoming.get(4)) {
	        struct.point = new Point();
	        struct.point.read(iprot);
	        struct.setPointIsSet(true);
	      }
	      if (incoming.get(5)) {
	        struct.track = new Track();
	        struct.track.read(iprot);
	        struct.setTrackIsSet(true);
	      }
	      if (incoming.get(6)) {
	        struct.relation = new Relation();
	        struct.relation.read(iprot);
	        struct.setRelationIsSet(true);
	      }
	      if (incoming.get(7)) {
	        struct.selector = new Selector();
	        struct.selector.read(iprot);
	        struct.setSelectorIsSet(true);
	      }
	      if (incoming.get(8)) {
	        struct.datastatus = new Datastatus();
	        struct.datastatus.read(iprot);
	        struct.setDatastatusIsSet(true);
	      }
	      if (incoming.get(9)) {
	        {
	          TSet _set330 = new TSet(TType.STRUCT, iprot.readI32());
	          struct.analyticsAggregateSet = new HashSet<>(2*_set330.size);
	          AnalyticsAggregate _elem331;
	          for (int _i332 = 0; _i332 < _set330.size; ++_i332) {
	            _elem331 = new AnalyticsAggregate();
	            _elem331.read(iprot);
	            struct.analyticsAggregateSet.add(_elem331);
	          }
	        }
	        struct.setAnalyticsAggregateSetIsSet(true);
	      }
	      if (incoming.get(10)) {
	        {
	          TSet _set333 = new TSet(TType.STRUCT, iprot.readI32());
	          struct.notificationSet = new HashSet<>(2*_set333.size);
	          Notification _elem334;
	          for (int _i335 = 0; _i335 < _set333.size; ++_i335) {
	            _elem334 = new Notification();
	            _elem334.read(iprot);
	            struct.notificationSet.add(_elem334);
	          }
	        }
	        struct.setNotificationSetIsSet(true);
	      }
	      if (incoming.get(11)) {
	        {
	          TSet _set336 = new TSet(TType.STRUCT, iprot.readI32());
	          struct.contestSet = new HashSet<>(2*_set336.size);
	          Contest _elem337;
	          for (int _i338 = 0; _i338 < _set336.size; ++_i338) {
	            _elem337 = new Contest();
	            _elem337.read(iprot);
	            struct.contestSet.add(_elem337);
	          }
	        }
	        struct.setContestSetIsSet(true);
	      }
	      if (incoming.get(12)) {
	        {
	          TSet _set339 = new TSet(TType.STRUCT, iprot.readI32());
	          struct.markerShowZooms = new HashSet<>(2*_set339.size);
	          MarkerShowZoom _elem340;
	          for (int _i341 = 0; _i341 < _set339.size; ++_i341) {
	            _elem340 = new MarkerShowZoom();
	            _elem340.read(iprot);
	            struct.markerShowZooms.add(_elem340);
	          }
	        }
	        struct.setMarkerShowZoomsIsSet(true);
	      }
	    }
	  }

	  /**
	   * Uses the standard scheme when the protocol reports StandardScheme as its scheme class and
	   * the tuple scheme otherwise, taking a new scheme object from the chosen factory on each
	   * call.
	   */
	  private static <S extends IScheme> S scheme(TProtocol proto) {
	    return (StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
	  }
	}
