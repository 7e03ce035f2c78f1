/*
 * Holds one record of eleven optional values (three 64-bit ids, a flag, a track name and six
 * 32-bit integers) and converts it to and from Thrift protocols. Each primitive field has a bit in
 * a shared short bitfield that records whether it has been assigned; the track name counts as
 * assigned when it is non-null. Equality, hashing, ordering, toString and both wire formats look
 * only at assigned fields, so those bits decide what counts. Serialization goes through scheme(),
 * which picks a field-tagged standard codec or a compact positional tuple codec, and Java
 * serialization reuses the same path through the compact protocol.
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
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * A mutable, fluent record: setters return this, and no method synchronizes, so callers that share
 * an instance across threads must coordinate access themselves.
 */
@SuppressWarnings({ "serial", "unchecked", "unused", "rawtypes" })
public class Mileage implements TBase<Mileage, Mileage._Fields>, Serializable, Cloneable, Comparable<Mileage> {
  // The struct name passed to writeStructBegin by the standard scheme.
  private static final TStruct STRUCT_DESC = new TStruct("Mileage");

  // Each descriptor pairs a wire name, a Thrift type and a field id; the ids must match the
  // _Fields constants and the case labels in the standard reader, or values will land in the wrong
  // field or be skipped.
  private static final TField SELECTOR_ID_FIELD_DESC = new TField("selector_id", TType.I64, (short)1);
  private static final TField WALK_HASH_FIELD_DESC = new TField("walk_hash", TType.I64, (short)2);
  private static final TField ISEXTRATRACK_FIELD_DESC = new TField("isextratrack", TType.BOOL, (short)3);
  private static final TField TRACK_ID_FIELD_DESC = new TField("track_id", TType.I64, (short)4);
  private static final TField TRACK_NAME_FIELD_DESC = new TField("track_name", TType.STRING, (short)5);
  private static final TField MILEAGEE5_FIELD_DESC = new TField("mileagee5", TType.I32, (short)6);
  private static final TField MILESFROMTRAILE5_FIELD_DESC = new TField("milesfromtraile5", TType.I32, (short)7);
  private static final TField BEARINGFROMTRAILE6_FIELD_DESC = new TField("bearingfromtraile6", TType.I32, (short)8);
  private static final TField ELEVME2ATTRAIL_FIELD_DESC = new TField("elevme2attrail", TType.I32, (short)9);
  private static final TField ELEVGAINME2ATTRAIL_FIELD_DESC = new TField("elevgainme2attrail", TType.I32, (short)10);
  private static final TField ELEVLOSSME2ATTRAIL_FIELD_DESC = new TField("elevlossme2attrail", TType.I32, (short)11);

  // The factories are stateless, and each call to getScheme builds a fresh scheme object.
  private static final SchemeFactory STANDARD_SCHEME_FACTORY = new MileageStandardSchemeFactory();
  private static final SchemeFactory TUPLE_SCHEME_FACTORY = new MileageTupleSchemeFactory();

  // For the ten primitive fields, the stored value is only meaningful while its isset bit is on;
  // unsetting a field clears the bit but leaves the old value in place.
  private long selector_id; // optional
  private long walk_hash; // optional
  private boolean isextratrack; // optional
  private long track_id; // optional
  // Has no isset bit: null means unset, and any non-null string, including an empty one, means
  // set.
  private String track_name; // optional
  private int mileagee5; // optional
  private int milesfromtraile5; // optional
  private int bearingfromtraile6; // optional
  private int elevme2attrail; // optional
  private int elevgainme2attrail; // optional
  private int elevlossme2attrail; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * The short ids are the Thrift field ids used on the wire, and the declaration order matches
     * the bit positions used by the tuple scheme.
     */
    SELECTOR_ID((short)1, "selector_id"),
    WALK_HASH((short)2, "walk_hash"),
    ISEXTRATRACK((short)3, "isextratrack"),
    TRACK_ID((short)4, "track_id"),
    TRACK_NAME((short)5, "track_name"),
    MILEAGEE5((short)6, "mileagee5"),
    MILESFROMTRAILE5((short)7, "milesfromtraile5"),
    BEARINGFROMTRAILE6((short)8, "bearingfromtraile6"),
    ELEVME2ATTRAIL((short)9, "elevme2attrail"),
    ELEVGAINME2ATTRAIL((short)10, "elevgainme2attrail"),
    ELEVLOSSME2ATTRAIL((short)11, "elevlossme2attrail");

    /**
     * Filled once when the enum class initializes, so lookups by name need no locking afterwards.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Keys are the wire names, such as "track_name", not the Java constant names;
      // findByName("TRACK_NAME") therefore returns null.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Any id outside 1 to 11 returns null; fieldForId depends on this.
      switch(fieldId) {
        case 1: // SELECTOR_ID
          return SELECTOR_ID;
        case 2: // WALK_HASH
          return WALK_HASH;
        case 3: // ISEXTRATRACK
          return ISEXTRATRACK;
        case 4: // TRACK_ID
          return TRACK_ID;
        case 5: // TRACK_NAME
          return TRACK_NAME;
        case 6: // MILEAGEE5
          return MILEAGEE5;
        case 7: // MILESFROMTRAILE5
          return MILESFROMTRAILE5;
        case 8: // BEARINGFROMTRAILE6
          return BEARINGFROMTRAILE6;
        case 9: // ELEVME2ATTRAIL
          return ELEVME2ATTRAIL;
        case 10: // ELEVGAINME2ATTRAIL
          return ELEVGAINME2ATTRAIL;
        case 11: // ELEVLOSSME2ATTRAIL
          return ELEVLOSSME2ATTRAIL;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Wraps the lookup so that an unknown id fails fast, for example findByThriftIdOrThrow(12)
      // throws "Field 12 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Returns null both for unknown names and for a null name, since HashMap accepts a null key
      // lookup.
      return byName.get(name);
    }

    /**
     * The id and name are fixed per constant and returned by the TFieldIdEnum accessors.
     */
    private final short _thriftId;
    private final String _fieldName;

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
  private static final int __SELECTOR_ID_ISSET_ID = 0;
  private static final int __WALK_HASH_ISSET_ID = 1;
  private static final int __ISEXTRATRACK_ISSET_ID = 2;
  private static final int __TRACK_ID_ISSET_ID = 3;
  private static final int __MILEAGEE5_ISSET_ID = 4;
  private static final int __MILESFROMTRAILE5_ISSET_ID = 5;
  private static final int __BEARINGFROMTRAILE6_ISSET_ID = 6;
  private static final int __ELEVME2ATTRAIL_ISSET_ID = 7;
  private static final int __ELEVGAINME2ATTRAIL_ISSET_ID = 8;
  private static final int __ELEVLOSSME2ATTRAIL_ISSET_ID = 9;
  // Bits 0 to 9 record which primitive fields are set, and ten bits fit in the sixteen of a short;
  // the track name is tracked through null instead. A new instance starts at 0, so every field
  // starts unset.
  private short __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.SELECTOR_ID,_Fields.WALK_HASH,_Fields.ISEXTRATRACK,_Fields.TRACK_ID,_Fields.TRACK_NAME,_Fields.MILEAGEE5,_Fields.MILESFROMTRAILE5,_Fields.BEARINGFROMTRAILE6,_Fields.ELEVME2ATTRAIL,_Fields.ELEVGAINME2ATTRAIL,_Fields.ELEVLOSSME2ATTRAIL};
  // Read-only per-field metadata, keyed by _Fields, describing each field's name, requirement
  // level and Thrift type.
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps the entries in _Fields declaration order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.SELECTOR_ID, new FieldMetaData("selector_id", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64, "ID")));
    tmpMap.put(_Fields.WALK_HASH, new FieldMetaData("walk_hash", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64, "ID")));
    tmpMap.put(_Fields.ISEXTRATRACK, new FieldMetaData("isextratrack", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.TRACK_ID, new FieldMetaData("track_id", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64, "ID")));
    tmpMap.put(_Fields.TRACK_NAME, new FieldMetaData("track_name", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.MILEAGEE5, new FieldMetaData("mileagee5", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32, "Integer")));
    tmpMap.put(_Fields.MILESFROMTRAILE5, new FieldMetaData("milesfromtraile5", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32, "Integer")));
    tmpMap.put(_Fields.BEARINGFROMTRAILE6, new FieldMetaData("bearingfromtraile6", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32, "Integer")));
    tmpMap.put(_Fields.ELEVME2ATTRAIL, new FieldMetaData("elevme2attrail", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32, "Integer")));
    tmpMap.put(_Fields.ELEVGAINME2ATTRAIL, new FieldMetaData("elevgainme2attrail", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32, "Integer")));
    tmpMap.put(_Fields.ELEVLOSSME2ATTRAIL, new FieldMetaData("elevlossme2attrail", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32, "Integer")));
    // Wrapping the map makes any later put throw, so the shared metadata cannot change once the
    // class is loaded.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under Mileage.class in the library's global metadata registry, where it
    // can be looked up by class.
    FieldMetaData.addStructMetaDataMap(Mileage.class, metaDataMap);
  }

  // Leaves every field unset, with the primitive values at their Java defaults and track_name
  // null.
  public Mileage() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public Mileage(Mileage other) {
    // Copying the whole bitfield keeps the exact set or unset state of each primitive field, and
    // the values are copied even when unset, so a copy matches its source field for field.
    __isset_bitfield = other.__isset_bitfield;
    this.selector_id = other.selector_id;
    this.walk_hash = other.walk_hash;
    this.isextratrack = other.isextratrack;
    this.track_id = other.track_id;
    // The reference is only copied when set; Strings are immutable, so sharing the same object is
    // enough for a deep copy.
    if (other.isSetTrack_name()) {
      this.track_name = other.track_name;
    }
    this.mileagee5 = other.mileagee5;
    this.milesfromtraile5 = other.milesfromtraile5;
    this.bearingfromtraile6 = other.bearingfromtraile6;
    this.elevme2attrail = other.elevme2attrail;
    this.elevgainme2attrail = other.elevgainme2attrail;
    this.elevlossme2attrail = other.elevlossme2attrail;
  }

  // Same as the copy constructor: returns a new independent instance with identical set state and
  // values.
  public Mileage deepCopy() {
    return new Mileage(this);
  }

  @Override
  public void clear() {
    // Unlike the unset methods, clear also puts each value back to its default (0, false or null),
    // so no stale value stays behind the cleared bits.
    setSelector_idIsSet(false);
    this.selector_id = 0;
    setWalk_hashIsSet(false);
    this.walk_hash = 0;
    setIsextratrackIsSet(false);
    this.isextratrack = false;
    setTrack_idIsSet(false);
    this.track_id = 0;
    this.track_name = null;
    setMileagee5IsSet(false);
    this.mileagee5 = 0;
    setMilesfromtraile5IsSet(false);
    this.milesfromtraile5 = 0;
    setBearingfromtraile6IsSet(false);
    this.bearingfromtraile6 = 0;
    setElevme2attrailIsSet(false);
    this.elevme2attrail = 0;
    setElevgainme2attrailIsSet(false);
    this.elevgainme2attrail = 0;
    setElevlossme2attrailIsSet(false);
    this.elevlossme2attrail = 0;
  }

  public long getSelector_id() {
    return this.selector_id;
  }

  // Stores the value and turns its bit on, returning this so calls can chain, as in new
  // Mileage().setSelector_id(5).setTrack_id(7).
  public Mileage setSelector_id(long selector_id) {
    this.selector_id = selector_id;
    setSelector_idIsSet(true);
    return this;
  }

  // Only the bit is cleared: getSelector_id keeps returning the old value, but equals, hashCode,
  // compareTo, toString and both writers treat the field as absent.
  public void unsetSelector_id() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SELECTOR_ID_ISSET_ID);
  }

  /** Returns true if field selector_id is set (has been assigned a value) and false otherwise */
  public boolean isSetSelector_id() {
    // testBit checks bit 0 of the shared short, so this reads only this field's flag and ignores
    // the others.
    return EncodingUtils.testBit(__isset_bitfield, __SELECTOR_ID_ISSET_ID);
  }

  // Lets a caller mark the field set without changing its value; the scheme readers use this right
  // after assigning the field directly.
  public void setSelector_idIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SELECTOR_ID_ISSET_ID, value);
  }

  public long getWalk_hash() {
    return this.walk_hash;
  }

  public Mileage setWalk_hash(long walk_hash) {
    this.walk_hash = walk_hash;
    setWalk_hashIsSet(true);
    return this;
  }

  public void unsetWalk_hash() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __WALK_HASH_ISSET_ID);
  }

  /** Returns true if field walk_hash is set (has been assigned a value) and false otherwise */
  public boolean isSetWalk_hash() {
    return EncodingUtils.testBit(__isset_bitfield, __WALK_HASH_ISSET_ID);
  }

  public void setWalk_hashIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __WALK_HASH_ISSET_ID, value);
  }

  // Returns the stored flag even when it is unset, so an unset field reads as false; use
  // isSetIsextratrack to tell the two apart.
  public boolean isIsextratrack() {
    return this.isextratrack;
  }

  public Mileage setIsextratrack(boolean isextratrack) {
    this.isextratrack = isextratrack;
    setIsextratrackIsSet(true);
    return this;
  }

  // Clears bit 2 only; the stored flag stays as it was.
  public void unsetIsextratrack() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ISEXTRATRACK_ISSET_ID);
  }

  /** Returns true if field isextratrack is set (has been assigned a value) and false otherwise */
  public boolean isSetIsextratrack() {
    return EncodingUtils.testBit(__isset_bitfield, __ISEXTRATRACK_ISSET_ID);
  }

  public void setIsextratrackIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ISEXTRATRACK_ISSET_ID, value);
  }

  public long getTrack_id() {
    return this.track_id;
  }

  public Mileage setTrack_id(long track_id) {
    this.track_id = track_id;
    setTrack_idIsSet(true);
    return this;
  }

  // Clears bit 3 only; the stored id stays as it was.
  public void unsetTrack_id() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TRACK_ID_ISSET_ID);
  }

  /** Returns true if field track_id is set (has been assigned a value) and false otherwise */
  public boolean isSetTrack_id() {
    return EncodingUtils.testBit(__isset_bitfield, __TRACK_ID_ISSET_ID);
  }

  public void setTrack_idIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TRACK_ID_ISSET_ID, value);
  }

  public String getTrack_name() {
    return this.track_name;
  }

  // Passing null here is the same as unsetTrack_name, because set state for this field is derived
  // from null.
  public Mileage setTrack_name(String track_name) {
    this.track_name = track_name;
    return this;
  }

  // Unlike the primitive unset methods, this discards the value itself.
  public void unsetTrack_name() {
    this.track_name = null;
  }

  /** Returns true if field track_name is set (has been assigned a value) and false otherwise */
  public boolean isSetTrack_name() {
    // True for any non-null string, including an empty one.
    return this.track_name != null;
  }

  // Only false has an effect and nulls the name; true does nothing, because a name counts as set
  // as soon as it holds a non-null string.
  public void setTrack_nameIsSet(boolean value) {
    if (!value) {
      this.track_name = null;
    }
  }

  public int getMileagee5() {
    return this.mileagee5;
  }

  // Stores the value and turns bit 4 on; the same pattern holds for the other five integer fields,
  // which use bits 5 to 9.
  public Mileage setMileagee5(int mileagee5) {
    this.mileagee5 = mileagee5;
    setMileagee5IsSet(true);
    return this;
  }

  // Clears bit 4 only, leaving getMileagee5 returning the old number.
  public void unsetMileagee5() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __MILEAGEE5_ISSET_ID);
  }

  /** Returns true if field mileagee5 is set (has been assigned a value) and false otherwise */
  public boolean isSetMileagee5() {
    return EncodingUtils.testBit(__isset_bitfield, __MILEAGEE5_ISSET_ID);
  }

  public void setMileagee5IsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __MILEAGEE5_ISSET_ID, value);
  }

  public int getMilesfromtraile5() {
    return this.milesfromtraile5;
  }

  public Mileage setMilesfromtraile5(int milesfromtraile5) {
    this.milesfromtraile5 = milesfromtraile5;
    setMilesfromtraile5IsSet(true);
    return this;
  }

  public void unsetMilesfromtraile5() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __MILESFROMTRAILE5_ISSET_ID);
  }

  /** Returns true if field milesfromtraile5 is set (has been assigned a value) and false otherwise */
  public boolean isSetMilesfromtraile5() {
    return EncodingUtils.testBit(__isset_bitfield, __MILESFROMTRAILE5_ISSET_ID);
  }

  public void setMilesfromtraile5IsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __MILESFROMTRAILE5_ISSET_ID, value);
  }

  public int getBearingfromtraile6() {
    return this.bearingfromtraile6;
  }

  public Mileage setBearingfromtraile6(int bearingfromtraile6) {
    this.bearingfromtraile6 = bearingfromtraile6;
    setBearingfromtraile6IsSet(true);
    return this;
  }

  // Clears bit 6 only; the stored integer is kept.
  public void unsetBearingfromtraile6() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __BEARINGFROMTRAILE6_ISSET_ID);
  }

  /** Returns true if field bearingfromtraile6 is set (has been assigned a value) and false otherwise */
  public boolean isSetBearingfromtraile6() {
    return EncodingUtils.testBit(__isset_bitfield, __BEARINGFROMTRAILE6_ISSET_ID);
  }

  public void setBearingfromtraile6IsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __BEARINGFROMTRAILE6_ISSET_ID, value);
  }

  public int getElevme2attrail() {
    return this.elevme2attrail;
  }

  public Mileage setElevme2attrail(int elevme2attrail) {
    this.elevme2attrail = elevme2attrail;
    setElevme2attrailIsSet(true);
    return this;
  }

  // Clears bit 7 only; the stored integer is kept.
  public void unsetElevme2attrail() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ELEVME2ATTRAIL_ISSET_ID);
  }

  /** Returns true if field elevme2attrail is set (has been assigned a value) and false otherwise */
  public boolean isSetElevme2attrail() {
    return EncodingUtils.testBit(__isset_bitfield, __ELEVME2ATTRAIL_ISSET_ID);
  }

  public void setElevme2attrailIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ELEVME2ATTRAIL_ISSET_ID, value);
  }

  public int getElevgainme2attrail() {
    return this.elevgainme2attrail;
  }

  public Mileage setElevgainme2attrail(int elevgainme2attrail) {
    this.elevgainme2attrail = elevgainme2attrail;
    setElevgainme2attrailIsSet(true);
    return this;
  }

  // Clears bit 8 only; the stored integer is kept.
  public void unsetElevgainme2attrail() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ELEVGAINME2ATTRAIL_ISSET_ID);
  }

  /** Returns true if field elevgainme2attrail is set (has been assigned a value) and false otherwise */
  public boolean isSetElevgainme2attrail() {
    return EncodingUtils.testBit(__isset_bitfield, __ELEVGAINME2ATTRAIL_ISSET_ID);
  }

  public void setElevgainme2attrailIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ELEVGAINME2ATTRAIL_ISSET_ID, value);
  }

  public int getElevlossme2attrail() {
    return this.elevlossme2attrail;
  }

  public Mileage setElevlossme2attrail(int elevlossme2attrail) {
    this.elevlossme2attrail = elevlossme2attrail;
    setElevlossme2attrailIsSet(true);
    return this;
  }

  // Clears bit 9 only; the stored integer is kept.
  public void unsetElevlossme2attrail() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ELEVLOSSME2ATTRAIL_ISSET_ID);
  }

  /** Returns true if field elevlossme2attrail is set (has been assigned a value) and false otherwise */
  public boolean isSetElevlossme2attrail() {
    return EncodingUtils.testBit(__isset_bitfield, __ELEVLOSSME2ATTRAIL_ISSET_ID);
  }

  public void setElevlossme2attrailIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ELEVLOSSME2ATTRAIL_ISSET_ID, value);
  }

  // A generic setter keyed by _Fields: a null value unsets the field, and any other value is cast
  // to the field's boxed type, so a value of the wrong type, such as an Integer for SELECTOR_ID,
  // throws ClassCastException.
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SELECTOR_ID:
      // A null value becomes an unset rather than a stored default, so setFieldValue(SELECTOR_ID,
      // null) leaves the previous number in place with its bit cleared.
      if (value == null) {
        unsetSelector_id();
      } else {
        // The cast and unboxing happen before the setter runs, so a failed cast leaves both the
        // value and the bit unchanged.
        setSelector_id((Long)value);
      }
      break;

    case WALK_HASH:
      if (value == null) {
        unsetWalk_hash();
      } else {
        setWalk_hash((Long)value);
      }
      break;

    case ISEXTRATRACK:
      if (value == null) {
        unsetIsextratrack();
      } else {
        setIsextratrack((Boolean)value);
      }
      break;

    case TRACK_ID:
      if (value == null) {
        unsetTrack_id();
      } else {
        setTrack_id((Long)value);
      }
      break;

    // For the name, both branches end up in plain assignments, since null and unset are the same
    // state here.
    case TRACK_NAME:
      if (value == null) {
        unsetTrack_name();
      } else {
        setTrack_name((String)value);
      }
      break;

    case MILEAGEE5:
      if (value == null) {
        unsetMileagee5();
      } else {
        setMileagee5((Integer)value);
      }
      break;

    case MILESFROMTRAILE5:
      if (value == null) {
        unsetMilesfromtraile5();
      } else {
        setMilesfromtraile5((Integer)value);
      }
      break;

    case BEARINGFROMTRAILE6:
      if (value == null) {
        unsetBearingfromtraile6();
      } else {
        setBearingfromtraile6((Integer)value);
      }
      break;

    case ELEVME2ATTRAIL:
      if (value == null) {
        unsetElevme2attrail();
      } else {
        setElevme2attrail((Integer)value);
      }
      break;

    case ELEVGAINME2ATTRAIL:
      if (value == null) {
        unsetElevgainme2attrail();
      } else {
        setElevgainme2attrail((Integer)value);
      }
      break;

    case ELEVLOSSME2ATTRAIL:
      if (value == null) {
        unsetElevlossme2attrail();
      } else {
        setElevlossme2attrail((Integer)value);
      }
      break;

    }
  }

  // Always returns a boxed value for the primitive fields, even when unset (for example Integer 0
  // for a cleared mileagee5); only TRACK_NAME can yield null.
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SELECTOR_ID:
      return Long.valueOf(getSelector_id());

    case WALK_HASH:
      return Long.valueOf(getWalk_hash());

    case ISEXTRATRACK:
      return Boolean.valueOf(isIsextratrack());

    case TRACK_ID:
      return Long.valueOf(getTrack_id());

    case TRACK_NAME:
      return getTrack_name();

    case MILEAGEE5:
      return Integer.valueOf(getMileagee5());

    case MILESFROMTRAILE5:
      return Integer.valueOf(getMilesfromtraile5());

    case BEARINGFROMTRAILE6:
      return Integer.valueOf(getBearingfromtraile6());

    case ELEVME2ATTRAIL:
      return Integer.valueOf(getElevme2attrail());

    case ELEVGAINME2ATTRAIL:
      return Integer.valueOf(getElevgainme2attrail());

    case ELEVLOSSME2ATTRAIL:
      return Integer.valueOf(getElevlossme2attrail());

    }
    // Reached only if field is not one of the eleven constants; a null field throws
    // NullPointerException earlier, at the switch.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Rejects a null field with IllegalArgumentException before the switch, which would otherwise
    // throw NullPointerException.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case SELECTOR_ID:
      return isSetSelector_id();
    case WALK_HASH:
      return isSetWalk_hash();
    case ISEXTRATRACK:
      return isSetIsextratrack();
    case TRACK_ID:
      return isSetTrack_id();
    case TRACK_NAME:
      return isSetTrack_name();
    case MILEAGEE5:
      return isSetMileagee5();
    case MILESFROMTRAILE5:
      return isSetMilesfromtraile5();
    case BEARINGFROMTRAILE6:
      return isSetBearingfromtraile6();
    case ELEVME2ATTRAIL:
      return isSetElevme2attrail();
    case ELEVGAINME2ATTRAIL:
      return isSetElevgainme2attrail();
    case ELEVLOSSME2ATTRAIL:
      return isSetElevlossme2attrail();
    }
    // Unreachable while every _Fields constant has a case above; a new constant without a case
    // would throw here.
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Sends Mileage arguments to the typed overload and returns false for null or any other type.
    if (that == null)
      return false;
    if (that instanceof Mileage)
      return this.equals((Mileage)that);
    return false;
  }

  // Two records are equal when the same fields are set and every set field holds the same value;
  // values stored behind cleared bits are ignored.
  public boolean equals(Mileage that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    // The pattern repeats per field: if only one side has the field set the records differ, if
    // both do the values must match, and if neither does the field is skipped.
    boolean this_present_selector_id = true && this.isSetSelector_id();
    boolean that_present_selector_id = true && that.isSetSelector_id();
    if (this_present_selector_id || that_present_selector_id) {
      if (!(this_present_selector_id && that_present_selector_id))
        return false;
      // Compared with ==, which is exact for long values.
      if (this.selector_id != that.selector_id)
        return false;
    }

    boolean this_present_walk_hash = true && this.isSetWalk_hash();
    boolean that_present_walk_hash = true && that.isSetWalk_hash();
    if (this_present_walk_hash || that_present_walk_hash) {
      if (!(this_present_walk_hash && that_present_walk_hash))
        return false;
      if (this.walk_hash != that.walk_hash)
        return false;
    }

    boolean this_present_isextratrack = true && this.isSetIsextratrack();
    boolean that_present_isextratrack = true && that.isSetIsextratrack();
    if (this_present_isextratrack || that_present_isextratrack) {
      if (!(this_present_isextratrack && that_present_isextratrack))
        return false;
      if (this.isextratrack != that.isextratrack)
        return false;
    }

    boolean this_present_track_id = true && this.isSetTrack_id();
    boolean that_present_track_id = true && that.isSetTrack_id();
    if (this_present_track_id || that_present_track_id) {
      if (!(this_present_track_id && that_present_track_id))
        return false;
      if (this.track_id != that.track_id)
        return false;
    }

    boolean this_present_track_name = true && this.isSetTrack_name();
    boolean that_present_track_name = true && that.isSetTrack_name();
    if (this_present_track_name || that_present_track_name) {
      if (!(this_present_track_name && that_present_track_name))
        return false;
      // Uses String.equals; the presence check above guarantees both names are non-null here.
      if (!this.track_name.equals(that.track_name))
        return false;
    }

    boolean this_present_mileagee5 = true && this.isSetMileagee5();
    boolean that_present_mileagee5 = true && that.isSetMileagee5();
    if (this_present_mileagee5 || that_present_mileagee5) {
      if (!(this_present_mileagee5 && that_present_mileagee5))
        return false;
      if (this.mileagee5 != that.mileagee5)
        return false;
    }

    boolean this_present_milesfromtraile5 = true && this.isSetMilesfromtraile5();
    boolean that_present_milesfromtraile5 = true && that.isSetMilesfromtraile5();
    if (this_present_milesfromtraile5 || that_present_milesfromtraile5) {
      if (!(this_present_milesfromtraile5 && that_present_milesfromtraile5))
        return false;
      if (this.milesfromtraile5 != that.milesfromtraile5)
        return false;
    }

    boolean this_present_bearingfromtraile6 = true && this.isSetBearingfromtraile6();
    boolean that_present_bearingfromtraile6 = true && that.isSetBearingfromtraile6();
    if (this_present_bearingfromtraile6 || that_present_bearingfromtraile6) {
      if (!(this_present_bearingfromtraile6 && that_present_bearingfromtraile6))
        return false;
      if (this.bearingfromtraile6 != that.bearingfromtraile6)
        return false;
    }

    boolean this_present_elevme2attrail = true && this.isSetElevme2attrail();
    boolean that_present_elevme2attrail = true && that.isSetElevme2attrail();
    if (this_present_elevme2attrail || that_present_elevme2attrail) {
      if (!(this_present_elevme2attrail && that_present_elevme2attrail))
        return false;
      if (this.elevme2attrail != that.elevme2attrail)
        return false;
    }

    boolean this_present_elevgainme2attrail = true && this.isSetElevgainme2attrail();
    boolean that_present_elevgainme2attrail = true && that.isSetElevgainme2attrail();
    if (this_present_elevgainme2attrail || that_present_elevgainme2attrail) {
      if (!(this_present_elevgainme2attrail && that_present_elevgainme2attrail))
        return false;
      if (this.elevgainme2attrail != that.elevgainme2attrail)
        return false;
    }

    boolean this_present_elevlossme2attrail = true && this.isSetElevlossme2attrail();
    boolean that_present_elevlossme2attrail = true && that.isSetElevlossme2attrail();
    if (this_present_elevlossme2attrail || that_present_elevlossme2attrail) {
      if (!(this_present_elevlossme2attrail && that_present_elevlossme2attrail))
        return false;
      if (this.elevlossme2attrail != that.elevlossme2attrail)
        return false;
    }

    return true;
  }

  // Mixes the fields in the same order and under the same set-only rule as equals, so equal
  // records always share a hash.
  @Override
  public int hashCode() {
    // Starting from 1, each field contributes a presence marker and, if set, its value. For a
    // fresh instance the first step gives 1*8191+524287 = 532478, and the same step repeats for
    // the other ten fields; int overflow simply wraps.
    int hashCode = 1;

    // 131071 marks a field as present and 524287 marks it absent, so records differing only in
    // which fields are set still tend to hash apart.
    hashCode = hashCode * 8191 + ((isSetSelector_id()) ? 131071 : 524287);
    if (isSetSelector_id())
      hashCode = hashCode * 8191 + TBaseHelper.hashCode(selector_id);

    hashCode = hashCode * 8191 + ((isSetWalk_hash()) ? 131071 : 524287);
    if (isSetWalk_hash())
      hashCode = hashCode * 8191 + TBaseHelper.hashCode(walk_hash);

    hashCode = hashCode * 8191 + ((isSetIsextratrack()) ? 131071 : 524287);
    // A set flag adds one of the two marker constants, 131071 for true and 524287 for false.
    if (isSetIsextratrack())
      hashCode = hashCode * 8191 + ((isextratrack) ? 131071 : 524287);

    hashCode = hashCode * 8191 + ((isSetTrack_id()) ? 131071 : 524287);
    if (isSetTrack_id())
      hashCode = hashCode * 8191 + TBaseHelper.hashCode(track_id);

    hashCode = hashCode * 8191 + ((isSetTrack_name()) ? 131071 : 524287);
    // Uses String.hashCode, which is safe here since a set name is non-null.
    if (isSetTrack_name())
      hashCode = hashCode * 8191 + track_name.hashCode();

    hashCode = hashCode * 8191 + ((isSetMileagee5()) ? 131071 : 524287);
    if (isSetMileagee5())
      hashCode = hashCode * 8191 + mileagee5;

    hashCode = hashCode * 8191 + ((isSetMilesfromtraile5()) ? 131071 : 524287);
    if (isSetMilesfromtraile5())
      hashCode = hashCode * 8191 + milesfromtraile5;

    hashCode = hashCode * 8191 + ((isSetBearingfromtraile6()) ? 131071 : 524287);
    if (isSetBearingfromtraile6())
      hashCode = hashCode * 8191 + bearingfromtraile6;

    hashCode = hashCode * 8191 + ((isSetElevme2attrail()) ? 131071 : 524287);
    if (isSetElevme2attrail())
      hashCode = hashCode * 8191 + elevme2attrail;

    hashCode = hashCode * 8191 + ((isSetElevgainme2attrail()) ? 131071 : 524287);
    if (isSetElevgainme2attrail())
      hashCode = hashCode * 8191 + elevgainme2attrail;

    hashCode = hashCode * 8191 + ((isSetElevlossme2attrail()) ? 131071 : 524287);
    if (isSetElevlossme2attrail())
      hashCode = hashCode * 8191 + elevlossme2attrail;

    return hashCode;
  }

  // Orders records field by field in id order: for each field the set state is compared first,
  // then the value if both are set, and the first difference decides.
  @Override
  public int compareTo(Mileage other) {
    // A subclass instance is ordered by class name instead of by field values.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts false before true, so an unset field sorts first: this unset and other
    // set gives -1 and returns at once.
    lastComparison = Boolean.valueOf(isSetSelector_id()).compareTo(other.isSetSelector_id());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Only checked on this side, because the earlier comparison has already shown both sides agree
    // on whether the field is set.
    if (isSetSelector_id()) {
      lastComparison = TBaseHelper.compareTo(this.selector_id, other.selector_id);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWalk_hash()).compareTo(other.isSetWalk_hash());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWalk_hash()) {
      lastComparison = TBaseHelper.compareTo(this.walk_hash, other.walk_hash);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIsextratrack()).compareTo(other.isSetIsextratrack());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsextratrack()) {
      // The library helper ranks false before true.
      lastComparison = TBaseHelper.compareTo(this.isextratrack, other.isextratrack);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTrack_id()).compareTo(other.isSetTrack_id());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTrack_id()) {
      lastComparison = TBaseHelper.compareTo(this.track_id, other.track_id);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTrack_name()).compareTo(other.isSetTrack_name());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTrack_name()) {
      // The helper compares the two strings lexically; both are non-null because both names are
      // set.
      lastComparison = TBaseHelper.compareTo(this.track_name, other.track_name);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMileagee5()).compareTo(other.isSetMileagee5());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMileagee5()) {
      lastComparison = TBaseHelper.compareTo(this.mileagee5, other.mileagee5);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMilesfromtraile5()).compareTo(other.isSetMilesfromtraile5());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMilesfromtraile5()) {
      lastComparison = TBaseHelper.compareTo(this.milesfromtraile5, other.milesfromtraile5);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetBearingfromtraile6()).compareTo(other.isSetBearingfromtraile6());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBearingfromtraile6()) {
      lastComparison = TBaseHelper.compareTo(this.bearingfromtraile6, other.bearingfromtraile6);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetElevme2attrail()).compareTo(other.isSetElevme2attrail());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetElevme2attrail()) {
      lastComparison = TBaseHelper.compareTo(this.elevme2attrail, other.elevme2attrail);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetElevgainme2attrail()).compareTo(other.isSetElevgainme2attrail());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetElevgainme2attrail()) {
      lastComparison = TBaseHelper.compareTo(this.elevgainme2attrail, other.elevgainme2attrail);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetElevlossme2attrail()).compareTo(other.isSetElevlossme2attrail());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetElevlossme2attrail()) {
      lastComparison = TBaseHelper.compareTo(this.elevlossme2attrail, other.elevlossme2attrail);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero only when every field matches in set state and value, which agrees with equals.
    return 0;
  }

  // Returns null for an unknown id instead of throwing.
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  // Fills this instance from the protocol through the codec that scheme() selects for it.
  public void read(TProtocol iprot) throws TException {
    scheme(iprot).read(iprot, this);
  }

  // Serializes this instance through the same protocol-based choice of codec as read.
  public void write(TProtocol oprot) throws TException {
    scheme(oprot).write(oprot, this);
  }

  // Lists only the set fields, comma separated, inside "Mileage(...)"; a record with just track_id
  // 7 set prints Mileage(track_id:7), and a fresh record prints Mileage().
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Mileage(");
    // first stays true until a field is printed, so no separator ever comes before the first
    // entry.
    boolean first = true;

    if (isSetSelector_id()) {
      sb.append("selector_id:");
      sb.append(this.selector_id);
      first = false;
    }
    if (isSetWalk_hash()) {
      if (!first) sb.append(", ");
      sb.append("walk_hash:");
      sb.append(this.walk_hash);
      first = false;
    }
    if (isSetIsextratrack()) {
      if (!first) sb.append(", ");
      sb.append("isextratrack:");
      sb.append(this.isextratrack);
      first = false;
    }
    if (isSetTrack_id()) {
      if (!first) sb.append(", ");
      sb.append("track_id:");
      sb.append(this.track_id);
      first = false;
    }
    if (isSetTrack_name()) {
      if (!first) sb.append(", ");
      sb.append("track_name:");
      // Since this branch only runs when the name is set, the null case is not reached here.
      if (this.track_name == null) {
        sb.append("null");
      } else {
        sb.append(this.track_name);
      }
      first = false;
    }
    if (isSetMileagee5()) {
      if (!first) sb.append(", ");
      sb.append("mileagee5:");
      sb.append(this.mileagee5);
      first = false;
    }
    if (isSetMilesfromtraile5()) {
      if (!first) sb.append(", ");
      sb.append("milesfromtraile5:");
      sb.append(this.milesfromtraile5);
      first = false;
    }
    if (isSetBearingfromtraile6()) {
      if (!first) sb.append(", ");
      sb.append("bearingfromtraile6:");
      sb.append(this.bearingfromtraile6);
      first = false;
    }
    if (isSetElevme2attrail()) {
      if (!first) sb.append(", ");
      sb.append("elevme2attrail:");
      sb.append(this.elevme2attrail);
      first = false;
    }
    if (isSetElevgainme2attrail()) {
      if (!first) sb.append(", ");
      sb.append("elevgainme2attrail:");
      sb.append(this.elevgainme2attrail);
      first = false;
    }
    if (isSetElevlossme2attrail()) {
      if (!first) sb.append(", ");
      sb.append("elevlossme2attrail:");
      sb.append(this.elevlossme2attrail);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  // Every field is optional, so there is nothing to require; both schemes still call this on each
  // read and write.
  public void validate() throws TException {
  }

  // Java serialization writes the record through Thrift's compact protocol rather than default
  // field serialization, wrapping any TException in an IOException.
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  // Mirrors writeObject, reading the compact encoding and rethrowing protocol errors as
  // IOException.
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization skips field initializers, so the isset bits are reset here.
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  // A protocol that reports StandardScheme gets the field-tagged codec; any other, such as a tuple
  // protocol, gets the positional tuple codec.
  private static <S extends IScheme> S scheme(TProtocol proto) {
    return (StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }

  // Builds a fresh standard codec on each call.
  private static class MileageStandardSchemeFactory implements SchemeFactory {
    public MileageStandardScheme getScheme() {
      return new MileageStandardScheme();
    }
  }

  // Writes each set field with its id and type tag, so a reader can skip ids or types it does not
  // recognise.
  private static class MileageStandardScheme extends StandardScheme<Mileage> {

    /**
     * Fields absent from the stream are not reset, so reading into a populated instance merges the
     * incoming values over the existing ones; call clear first for a fresh result.
     */
    public void read(TProtocol iprot, Mileage struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      // Loops until the STOP marker; fields may come in any order, and a repeated id simply
      // overwrites the earlier value.
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        // Dispatch is by numeric id, not by name, so renaming a field leaves old data readable as
        // long as its id stays the same.
        switch (schemeField.id) {
          case 1: // SELECTOR_ID
            if (schemeField.type == TType.I64) {
              struct.selector_id = iprot.readI64();
              struct.setSelector_idIsSet(true);
            } else { 
              // A field whose type on the wire does not match the expected type is skipped instead
              // of misread, so the field stays as it was.
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // WALK_HASH
            if (schemeField.type == TType.I64) {
              struct.walk_hash = iprot.readI64();
              struct.setWalk_hashIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // ISEXTRATRACK
            if (schemeField.type == TType.BOOL) {
              struct.isextratrack = iprot.readBool();
              struct.setIsextratrackIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // TRACK_ID
            if (schemeField.type == TType.I64) {
              struct.track_id = iprot.readI64();
              struct.setTrack_idIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // TRACK_NAME
            if (schemeField.type == TType.STRING) {
              // For the name, the assignment alone marks the field set, because set state is
              // derived from null.
              struct.track_name = iprot.readString();
              // Has no effect for true; kept for the same shape as the other fields.
              struct.setTrack_nameIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // MILEAGEE5
            if (schemeField.type == TType.I32) {
              struct.mileagee5 = iprot.readI32();
              struct.setMileagee5IsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // MILESFROMTRAILE5
            if (schemeField.type == TType.I32) {
              struct.milesfromtraile5 = iprot.readI32();
              struct.setMilesfromtraile5IsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // BEARINGFROMTRAILE6
            if (schemeField.type == TType.I32) {
              struct.bearingfromtraile6 = iprot.readI32();
              struct.setBearingfromtraile6IsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // ELEVME2ATTRAIL
            if (schemeField.type == TType.I32) {
              struct.elevme2attrail = iprot.readI32();
              struct.setElevme2attrailIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: // ELEVGAINME2ATTRAIL
            if (schemeField.type == TType.I32) {
              struct.elevgainme2attrail = iprot.readI32();
              struct.setElevgainme2attrailIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 11: // ELEVLOSSME2ATTRAIL
            if (schemeField.type == TType.I32) {
              struct.elevlossme2attrail = iprot.readI32();
              struct.setElevlossme2attrailIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Unknown ids are consumed and ignored, so data carrying extra fields can still be read.
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Runs after the whole struct is consumed; it currently checks nothing.
      struct.validate();
    }

    /**
     * Emits only set fields, in id order, then a STOP marker, so an empty record is written as
     * just the struct frame and STOP.
     */
    public void write(TProtocol oprot, Mileage struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.isSetSelector_id()) {
        oprot.writeFieldBegin(SELECTOR_ID_FIELD_DESC);
        oprot.writeI64(struct.selector_id);
        oprot.writeFieldEnd();
      }
      if (struct.isSetWalk_hash()) {
        oprot.writeFieldBegin(WALK_HASH_FIELD_DESC);
        oprot.writeI64(struct.walk_hash);
        oprot.writeFieldEnd();
      }
      if (struct.isSetIsextratrack()) {
        oprot.writeFieldBegin(ISEXTRATRACK_FIELD_DESC);
        oprot.writeBool(struct.isextratrack);
        oprot.writeFieldEnd();
      }
      if (struct.isSetTrack_id()) {
        oprot.writeFieldBegin(TRACK_ID_FIELD_DESC);
        oprot.writeI64(struct.track_id);
        oprot.writeFieldEnd();
      }
      // The outer null test and the inner set test check the same thing, so a null name is simply
      // not written.
      if (struct.track_name != null) {
        if (struct.isSetTrack_name()) {
          oprot.writeFieldBegin(TRACK_NAME_FIELD_DESC);
          oprot.writeString(struct.track_name);
          oprot.writeFieldEnd();
        }
      }
      if (struct.isSetMileagee5()) {
        oprot.writeFieldBegin(MILEAGEE5_FIELD_DESC);
        oprot.writeI32(struct.mileagee5);
        oprot.writeFieldEnd();
      }
      if (struct.isSetMilesfromtraile5()) {
        oprot.writeFieldBegin(MILESFROMTRAILE5_FIELD_DESC);
        oprot.writeI32(struct.milesfromtraile5);
        oprot.writeFieldEnd();
      }
      if (struct.isSetBearingfromtraile6()) {
        oprot.writeFieldBegin(BEARINGFROMTRAILE6_FIELD_DESC);
        oprot.writeI32(struct.bearingfromtraile6);
        oprot.writeFieldEnd();
      }
      if (struct.isSetElevme2attrail()) {
        oprot.writeFieldBegin(ELEVME2ATTRAIL_FIELD_DESC);
        oprot.writeI32(struct.elevme2attrail);
        oprot.writeFieldEnd();
      }
      if (struct.isSetElevgainme2attrail()) {
        oprot.writeFieldBegin(ELEVGAINME2ATTRAIL_FIELD_DESC);
        oprot.writeI32(struct.elevgainme2attrail);
        oprot.writeFieldEnd();
      }
      if (struct.isSetElevlossme2attrail()) {
        oprot.writeFieldBegin(ELEVLOSSME2ATTRAIL_FIELD_DESC);
        oprot.writeI32(struct.elevlossme2attrail);
        oprot.writeFieldEnd();
      }
      // Writing the STOP marker is required: the reader loops until it sees STOP.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  // Builds a fresh tuple codec on each call.
  private static class MileageTupleSchemeFactory implements SchemeFactory {
    public MileageTupleScheme getScheme() {
      return new MileageTupleScheme();
    }
  }

  // A compact encoding with no per-field tags: an 11-bit presence mask followed by the set values
  // in a fixed order. Both sides must agree on the field list and its order.
  private static class MileageTupleScheme extends TupleScheme<Mileage> {

    @Override
    public void write(TProtocol prot, Mileage struct) throws TException {
      // Works only with a TTupleProtocol; passing any other protocol throws ClassCastException.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i is on when the i-th field in declaration order is set; for example, only track_id
      // and mileagee5 set gives bits 3 and 5.
      BitSet optionals = new BitSet();
      if (struct.isSetSelector_id()) {
        optionals.set(0);
      }
      if (struct.isSetWalk_hash()) {
        optionals.set(1);
      }
      if (struct.isSetIsextratrack()) {
        optionals.set(2);
      }
      if (struct.isSetTrack_id()) {
        optionals.set(3);
      }
      if (struct.isSetTrack_name()) {
        optionals.set(4);
      }
      if (struct.isSetMileagee5()) {
        optionals.set(5);
      }
      if (struct.isSetMilesfromtraile5()) {
        optionals.set(6);
      }
      if (struct.isSetBearingfromtraile6()) {
        optionals.set(7);
      }
      if (struct.isSetElevme2attrail()) {
        optionals.set(8);
      }
      if (struct.isSetElevgainme2attrail()) {
        optionals.set(9);
      }
      if (struct.isSetElevlossme2attrail()) {
        optionals.set(10);
      }
      // The mask always takes 11 bits, one per field, and the reader must ask for the same count.
      oprot.writeBitSet(optionals, 11);
      // Values follow in the same order as the mask bits, with unset fields leaving no bytes at
      // all; reordering these blocks would misalign every later value on read.
      if (struct.isSetSelector_id()) {
        oprot.writeI64(struct.selector_id);
      }
      if (struct.isSetWalk_hash()) {
        oprot.writeI64(struct.walk_hash);
      }
      if (struct.isSetIsextratrack()) {
        oprot.writeBool(struct.isextratrack);
      }
      if (struct.isSetTrack_id()) {
        oprot.writeI64(struct.track_id);
      }
      if (struct.isSetTrack_name()) {
        oprot.writeString(struct.track_name);
      }
      if (struct.isSetMileagee5()) {
        oprot.writeI32(struct.mileagee5);
      }
      if (struct.isSetMilesfromtraile5()) {
        oprot.writeI32(struct.milesfromtraile5);
      }
      if (struct.isSetBearingfromtraile6()) {
        oprot.writeI32(struct.bearingfromtraile6);
      }
      if (struct.isSetElevme2attrail()) {
        oprot.writeI32(struct.elevme2attrail);
      }
      if (struct.isSetElevgainme2attrail()) {
        oprot.writeI32(struct.elevgainme2attrail);
      }
      if (struct.isSetElevlossme2attrail()) {
        oprot.writeI32(struct.elevlossme2attrail);
      }
    }

    @Override
    public void read(TProtocol prot, Mileage struct) throws TException {
      // Fails with ClassCastException unless the protocol is a TTupleProtocol.
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // The count of 11 has to match the writer exactly, or the mask and every value after it are
      // misread.
      BitSet incoming = iprot.readBitSet(11);
      // Each mask bit controls whether a value is read, in the same order the writer used; a clear
      // bit leaves that field as it was in the target instance.
      if (incoming.get(0)) {
        struct.selector_id = iprot.readI64();
        struct.setSelector_idIsSet(true);
      }
      if (incoming.get(1)) {
        struct.walk_hash = iprot.readI64();
        struct.setWalk_hashIsSet(true);
      }
      if (incoming.get(2)) {
        struct.isextratrack = iprot.readBool();
        struct.setIsextratrackIsSet(true);
      }
      if (incoming.get(3)) {
        struct.track_id = iprot.readI64();
        struct.setTrack_idIsSet(true);
      }
      if (incoming.get(4)) {
        // Reading the string alone makes the name set, since set state follows from the value
        // being non-null.
        struct.track_name = iprot.readString();
        struct.setTrack_nameIsSet(true);
      }
      if (incoming.get(5)) {
        struct.mileagee5 = iprot.readI32();
        struct.setMileagee5IsSet(true);
      }
      if (incoming.get(6)) {
        struct.milesfromtraile5 = iprot.readI32();
        struct.setMilesfromtraile5IsSet(true);
      }
      if (incoming.get(7)) {
        struct.bearingfromtraile6 = iprot.readI32();
        struct.setBearingfromtraile6IsSet(true);
      }
      if (incoming.get(8)) {
        struct.elevme2attrail = iprot.readI32();
        struct.setElevme2attrailIsSet(true);
      }
      if (incoming.get(9)) {
        struct.elevgainme2attrail = iprot.readI32();
        struct.setElevgainme2attrailIsSet(true);
      }
      if (incoming.get(10)) {
        struct.elevlossme2attrail = iprot.readI32();
        struct.setElevlossme2attrailIsSet(true);
      }
    }
  }

}
