/**
 * HAMP protocol: the basic types whose Java classes the app already holds (LatLng, Mileage,
 * VoteType in com.taldatra.hamp.type). Only included, never generated, so those classes stay
 * as they are.
 */
namespace java com.taldatra.hamp.type

/** Server-assigned id; ids below zero are proxies the app made for objects not yet uploaded. */
typedef i64 ID
/** Milliseconds since the epoch; a deleted field holds the deletion time, 0 while alive. */
typedef i64 Timestamp
typedef i32 Integer
typedef i64 Long

/** A position in millionths of a degree. */
struct LatLng {
  1: optional Integer late6,
  2: optional Integer lone6
}

/** Where an object lies along one trail (selector): mileage, distance and bearing off the trail, elevation. */
struct Mileage {
  1: optional ID selector_id,
  2: optional ID walk_hash,
  3: optional bool isextratrack,
  4: optional ID track_id,
  5: optional string track_name,
  6: optional Integer mileagee5,
  7: optional Integer milesfromtraile5,
  8: optional Integer bearingfromtraile6,
  9: optional Integer elevme2attrail,
  10: optional Integer elevgainme2attrail,
  11: optional Integer elevlossme2attrail
}

/** Vote kinds; the values are the wire and database encoding. */
enum VoteType {
  VOTE_ACCURATE = 1,
  VOTE_INACCURATE = 2,
  VOTE_HELPFUL = 3,
  VOTE_REDUNDANT = 4,
  VOTE_SPAM = 5,
  VOTE_STARS = 6
}
