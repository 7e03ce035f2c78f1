/*
 * Holds two optional 32-bit integers, late6 and lone6, as a Thrift struct that can be read and
 * written through any Thrift protocol and through Java serialization. A one-byte bit field records
 * which of the two values has been assigned. Equality, hashing, ordering, toString and both wire
 * schemes consult that bit field rather than the raw ints, so an unset field counts as absent
 * whatever its int holds. read and write choose a scheme from the protocol. The standard scheme
 * writes tagged fields with ids 1 and 2, while the tuple scheme writes a two-bit presence mask
 * followed by only the set values.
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

public class LatLng implements TBase<LatLng, LatLng._Fields>, Serializable, Cloneable, Comparable<LatLng> {
  private static final TStruct STRUCT_DESC = new TStruct("LatLng");

  /**
   * The ids 1 and 2 here must match the _Fields ids and the case labels in the standard scheme's
   * read, or written fields would be skipped on reading.
   */
  private static final TField LATE6_FIELD_DESC = new TField("late6", TType.I32, (short)1);
  private static final TField LONE6_FIELD_DESC = new TField("lone6", TType.I32, (short)2);

  /**
   * The factories are shared, but scheme() asks them for a fresh scheme object on each read or
   * write call.
   */
  private static final SchemeFactory STANDARD_SCHEME_FACTORY = new LatLngStandardSchemeFactory();
  private static final SchemeFactory TUPLE_SCHEME_FACTORY = new LatLngTupleSchemeFactory();

  /**
   * The int is meaningful only while its bit in __isset_bitfield is set; it starts at 0.
   */
  private int late6; // optional
  private int lone6; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    LATE6((short)1, "late6"),
    LONE6((short)2, "lone6");

    /**
     * Filled once by the static block below, so findByName returns null for any name other than
     * "late6" or "lone6".
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // For example, 2 gives LONE6 and 3 gives null.
      switch(fieldId) {
        case 1: // LATE6
          return LATE6;
        case 2: // LONE6
          return LONE6;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // For example, fieldId 5 finds nothing and produces the message "Field 5 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __LATE6_ISSET_ID = 0;
  /**
   * Bit positions in __isset_bitfield: with both fields set the byte is 0b11, which is 3; with
   * only lone6 set it is 2.
   */
  private static final int __LONE6_ISSET_ID = 1;
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.LATE6,_Fields.LONE6};
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // The map is wrapped as unmodifiable and registered with FieldMetaData, so metadata looked up
    // for this class is this map.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.LATE6, new FieldMetaData("late6", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32        , "Integer")));
    tmpMap.put(_Fields.LONE6, new FieldMetaData("lone6", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32        , "Integer")));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(LatLng.class, metaDataMap);
  }

  public LatLng() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public LatLng(LatLng other) {
    // Copying the bit field together with the values keeps the same fields marked as set; both
    // values are primitives, so the copy shares no state with other.
    __isset_bitfield = other.__isset_bitfield;
    this.late6 = other.late6;
    this.lone6 = other.lone6;
  }

  public LatLng deepCopy() {
    return new LatLng(this);
  }

  @Override
  public void clear() {
    // Both the flags and the values are reset, so a cleared struct equals a freshly constructed
    // one.
    setLate6IsSet(false);
    this.late6 = 0;
    setLone6IsSet(false);
    this.lone6 = 0;
  }

  public int getLate6() {
    return this.late6;
  }

  /**
   * Also marks the field as set, and returns this so setters can be chained.
   */
  public LatLng setLate6(int late6) {
    this.late6 = late6;
    setLate6IsSet(true);
    return this;
  }

  /**
   * Only the flag is cleared; the int keeps its old value, which getLate6 still returns.
   */
  public void unsetLate6() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LATE6_ISSET_ID);
  }

  /** Returns true if field late6 is set (has been assigned a value) and false otherwise */
  public boolean isSetLate6() {
    return EncodingUtils.testBit(__isset_bitfield, __LATE6_ISSET_ID);
  }

  public void setLate6IsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LATE6_ISSET_ID, value);
  }

  public int getLone6() {
    return this.lone6;
  }

  public LatLng setLone6(int lone6) {
    this.lone6 = lone6;
    setLone6IsSet(true);
    return this;
  }

  public void unsetLone6() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LONE6_ISSET_ID);
  }

  /** Returns true if field lone6 is set (has been assigned a value) and false otherwise */
  public boolean isSetLone6() {
    return EncodingUtils.testBit(__isset_bitfield, __LONE6_ISSET_ID);
  }

  public void setLone6IsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LONE6_ISSET_ID, value);
  }

  /**
   * A null value unsets the field, and a value that is not an Integer fails the cast with
   * ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case LATE6:
      if (value == null) {
        unsetLate6();
      } else {
        setLate6((Integer)value);
      }
      break;

    case LONE6:
      if (value == null) {
        unsetLone6();
      } else {
        setLone6((Integer)value);
      }
      break;

    }
  }

  /**
   * The int is boxed even when the field is unset, so callers must check isSet to tell 0 or a
   * stale value from a real one.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case LATE6:
      return Integer.valueOf(getLate6());

    case LONE6:
      return Integer.valueOf(getLone6());

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected here, before the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case LATE6:
      return isSetLate6();
    case LONE6:
      return isSetLone6();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof LatLng)
      return this.equals((LatLng)that);
    return false;
  }

  /**
   * A field is compared only when set on at least one side: set on one side only gives false, and
   * unset on both sides is ignored, so stale ints never affect the result.
   */
  public boolean equals(LatLng that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    boolean this_present_late6 = true && this.isSetLate6();
    boolean that_present_late6 = true && that.isSetLate6();
    if (this_present_late6 || that_present_late6) {
      if (!(this_present_late6 && that_present_late6))
        return false;
      if (this.late6 != that.late6)
        return false;
    }

    boolean this_present_lone6 = true && this.isSetLone6();
    boolean that_present_lone6 = true && that.isSetLone6();
    if (this_present_lone6 || that_present_lone6) {
      if (!(this_present_lone6 && that_present_lone6))
        return false;
      if (this.lone6 != that.lone6)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = 1;

    // A presence marker (131071 if set, 524287 if not) is mixed in before each value, matching
    // equals. With both fields unset: 1*8191+524287 = 532478, then 532478*8191+524287 wraps in int
    // arithmetic to 67084289.
    hashCode = hashCode * 8191 + ((isSetLate6()) ? 131071 : 524287);
    if (isSetLate6())
      hashCode = hashCode * 8191 + late6;

    hashCode = hashCode * 8191 + ((isSetLone6()) ? 131071 : 524287);
    if (isSetLone6())
      hashCode = hashCode * 8191 + lone6;

    return hashCode;
  }

  @Override
  public int compareTo(LatLng other) {
    // Objects of different classes are ordered by class name; a null other throws
    // NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts an unset field before a set one. late6 is compared fully before lone6
    // is looked at.
    lastComparison = Boolean.valueOf(isSetLate6()).compareTo(other.isSetLate6());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLate6()) {
      lastComparison = TBaseHelper.compareTo(this.late6, other.late6);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLone6()).compareTo(other.isSetLone6());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLone6()) {
      lastComparison = TBaseHelper.compareTo(this.lone6, other.lone6);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    // Fills this object in place; fields absent from the input keep whatever value and flag they
    // already had.
    scheme(iprot).read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public String toString() {
    // Only set fields are listed, and first decides whether a comma is needed; with only lone6 = 7
    // the result is "LatLng(lone6:7)".
    StringBuilder sb = new StringBuilder("LatLng(");
    boolean first = true;

    if (isSetLate6()) {
      sb.append("late6:");
      sb.append(this.late6);
      first = false;
    }
    if (isSetLone6()) {
      if (!first) sb.append(", ");
      sb.append("lone6:");
      sb.append(this.lone6);
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * No checks are needed here because both fields are optional.
   */
  public void validate() throws TException {
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // The struct is written with the compact protocol straight onto the object stream, and a
      // TException is wrapped as an IOException.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // deserialization skips the constructor, so reset the isset flags first
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private static class LatLngStandardSchemeFactory implements SchemeFactory {
    public LatLngStandardScheme getScheme() {
      return new LatLngStandardScheme();
    }
  }

  private static class LatLngStandardScheme extends StandardScheme<LatLng> {

    public void read(TProtocol iprot, LatLng struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // A STOP field marks the end of the struct; it is the marker that write emits last.
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // LATE6
            // A field with the right id but the wrong wire type is skipped, and its flag stays
            // unset.
            if (schemeField.type == TType.I32) {
              struct.late6 = iprot.readI32();
              struct.setLate6IsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // LONE6
            if (schemeField.type == TType.I32) {
              struct.lone6 = iprot.readI32();
              struct.setLone6IsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown field ids are skipped, so input carrying extra fields still reads.
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      struct.validate();
    }

    public void write(TProtocol oprot, LatLng struct) throws TException {
      // Validation runs before any bytes are written.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // Unset fields are left out of the output entirely rather than written as 0.
      if (struct.isSetLate6()) {
        oprot.writeFieldBegin(LATE6_FIELD_DESC);
        oprot.writeI32(struct.late6);
        oprot.writeFieldEnd();
      }
      if (struct.isSetLone6()) {
        oprot.writeFieldBegin(LONE6_FIELD_DESC);
        oprot.writeI32(struct.lone6);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class LatLngTupleSchemeFactory implements SchemeFactory {
    public LatLngTupleScheme getScheme() {
      return new LatLngTupleScheme();
    }
  }

  private static class LatLngTupleScheme extends TupleScheme<LatLng> {

    @Override
    public void write(TProtocol prot, LatLng struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit 0 stands for late6 and bit 1 for lone6. With both set, the mask is written as 2 bits
      // and is followed by late6 and then lone6.
      BitSet optionals = new BitSet();
      if (struct.isSetLate6()) {
        optionals.set(0);
      }
      if (struct.isSetLone6()) {
        optionals.set(1);
      }
      oprot.writeBitSet(optionals, 2);
      // Values follow in the same order as the mask bits, and the tuple read relies on that order.
      if (struct.isSetLate6()) {
        oprot.writeI32(struct.late6);
      }
      if (struct.isSetLone6()) {
        oprot.writeI32(struct.lone6);
      }
    }

    @Override
    public void read(TProtocol prot, LatLng struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the 2-bit mask written above; a field whose bit is clear is left unchanged on the
      // struct.
      BitSet incoming = iprot.readBitSet(2);
      if (incoming.get(0)) {
        struct.late6 = iprot.readI32();
        struct.setLate6IsSet(true);
      }
      if (incoming.get(1)) {
        struct.lone6 = iprot.readI32();
        struct.setLone6IsSet(true);
      }
    }
  }

  private static <S extends IScheme> S scheme(TProtocol proto) {
    // The standard scheme is used when the protocol reports StandardScheme; every other protocol
    // gets the tuple scheme.
    return (StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
