package com.taldatra.hamp.type;

import org.apache.thrift.TEnum;

/**
 * Thrift enum for vote kinds; the integer values are the wire encoding and must not be renumbered
 * or reused, since stored or sent votes refer to them.
 */
public enum VoteType implements TEnum {
  VOTE_ACCURATE(1),
  VOTE_INACCURATE(2),
  VOTE_HELPFUL(3),
  VOTE_REDUNDANT(4),
  VOTE_SPAM(5),
  VOTE_STARS(6);

  private final int value;

  private VoteType(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static VoteType findByValue(int value) { 
    // Values outside 1 to 6 map to null, so callers must check before use, for example
    // findByValue(7) returns null.
    switch (value) {
      case 1:
        return VOTE_ACCURATE;
      case 2:
        return VOTE_INACCURATE;
      case 3:
        return VOTE_HELPFUL;
      case 4:
        return VOTE_REDUNDANT;
      case 5:
        return VOTE_SPAM;
      case 6:
        return VOTE_STARS;
      default:
        return null;
    }
  }
}
