/**
 * HAMP protocol: the data types the app stores and syncs (com.taldatra.hamp.type). Every field is
 * optional, so readers check isSet; ids below zero are proxies for objects not yet uploaded.
 * Response and TypesConstants live in include/Types.thrift, LatLng, Mileage and VoteType in
 * include/base.thrift: the app already holds their classes.
 */
namespace java com.taldatra.hamp.type

include "include/base.thrift"
// the location-sharing options that decide how often a user's crumbs are recorded and shared
include "include/Constants.thrift"

/** What kind of object an id names. */
enum Datatype {
  POINT = 1,
  RELATION = 2,
  TRACK = 3,
  USER = 4
}

/** Kinds of analytics events. */
enum AnalyticsType {
  ANALYTICS_SCREENVIEW = 1
}

/** Badges a user may hold; the app stores them but names none yet. */
enum BadgeType {
}

/** What a user may do on a selector (trail). */
enum PrivilegeType {
  NEW_POINT = 1,
  DELETE_POINT = 2,
  EDIT_POINT_NAME = 3,
  EDIT_POINT_DESCRIPTION = 4,
  EDIT_POINT_COORDINATES = 5,
  EDIT_POINT_ATTRIBUTES = 6,
  EDIT_POINT_PRESETS = 7,
  POINT_ADD_TO_SELECTOR_LIST = 8,
  POINT_DELETE_FROM_SELECTOR_LIST = 9,
  NEW_TOWN = 10,
  DELETE_TOWN = 11,
  EDIT_TOWN_NAME = 12,
  EDIT_TOWN_DESCRIPTION = 13,
  EDIT_TOWN_COORDINATES = 14,
  EDIT_TOWN_PRESETS = 15,
  EDIT_TOWN_PRIORITY = 16,
  EDIT_TOWN_SIZE = 17,
  TOWN_ADD_TO_SELECTOR_LIST = 18,
  TOWN_DELETE_FROM_SELECTOR_LIST = 19,
  NEW_TRACK = 20,
  DELETE_TRACK = 21,
  EDIT_TRACK_NAME = 22,
  EDIT_TRACK_DESCRIPTION = 23,
  EDIT_TRACK_POINTS = 24,
  EDIT_TRACK_TAGS = 25,
  TRACK_ADD_TO_SELECTOR_LIST = 26,
  TRACK_DELETE_FROM_SELECTOR_LIST = 27,
  NEW_PHOTO = 28,
  DELETE_PHOTO = 29,
  EDIT_PHOTO_BYTES = 30,
  EDIT_PHOTO_METADATA = 31,
  STAR_PHOTO = 32,
  FLAG_PHOTO = 33,
  NEW_COMMENT = 34,
  EDIT_COMMENT = 35,
  DELETE_COMMENT = 36,
  FLAG_COMMENT = 37,
  NEW_SELECTOR = 38,
  DELETE_SELECTOR = 39,
  EDIT_SELECTOR_NAME = 40,
  EDIT_SELECTOR_TAGS = 41,
  EDIT_SELECTOR_WIKI = 42,
  EDIT_SELECTOR_PREVIEW_PATH = 43,
  EDIT_USER_PRIVILEGES = 44
}

/** An id with a version, naming one version of an object (and the files of a resource). */
struct IdVersion {
  1: optional base.ID id,
  2: optional base.Long version
}

/** A key/value attribute of an object version. */
struct Tag {
  1: optional string k,
  2: optional string v,
  3: optional base.Timestamp deleted
}

/** A group of edits by one user, with the bounding box of what it touched. */
struct Changeset {
  1: optional base.ID id,
  2: optional base.ID user_id,
  3: optional base.Timestamp createtime,
  4: optional base.Timestamp closetime,
  5: optional base.Timestamp committime,
  6: optional base.Integer minlate6,
  7: optional base.Integer maxlate6,
  8: optional base.Integer minlone6,
  9: optional base.Integer maxlone6,
  10: optional base.Integer numchanges,
  11: optional set<Tag> tags
}

/** A payload with its size and MD5 hash; the body may be left out when only the hash travels. */
struct Data {
  1: optional binary body,
  2: optional base.Long size,
  3: optional binary bodyHash
}

/** A photo, comment or file attached to an object; resources can hold resources (replies). */
struct Resource {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.ID changeset_id,
  4: optional base.ID owner_id,
  5: optional base.Timestamp deleted,
  6: optional string mime,
  7: optional base.Integer width_px,
  8: optional base.Integer height_px,
  9: optional base.Long sizebytes,
  10: optional base.Long data_version,
  11: optional Data preview,
  12: optional Data full,
  13: optional set<Tag> tags,
  14: optional set<Resource> resources
}

/** A point of interest on a trail. */
struct Point {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.ID changeset_id,
  4: optional base.ID owner_id,
  5: optional string name,
  6: optional string description,
  7: optional base.Integer late6,
  8: optional base.Integer lone6,
  9: optional base.Integer eleme2,
  10: optional base.Timestamp deleted,
  11: optional set<Tag> tags,
  12: optional set<Resource> resources,
  13: optional set<base.ID> selector_ids,
  14: optional set<base.Mileage> mileages
}

/** One member (a point) of a relation, with its role. */
struct RelationMember {
  1: optional base.ID node_id,
  2: optional string member_role,
  3: optional string member_type,
  4: optional base.Timestamp deleted
}

/** A group of points; towns are relations. */
struct Relation {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.ID changeset_id,
  4: optional base.ID owner_id,
  5: optional base.Timestamp deleted,
  6: optional list<RelationMember> members,
  7: optional set<Tag> tags,
  8: optional set<Resource> resources,
  9: optional set<base.ID> selector_ids,
  10: optional set<base.Mileage> mileages
}

/** One vertex of a path. */
struct PathPoint {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.Integer late6,
  4: optional base.Integer lone6,
  5: optional base.Integer eleme2,
  6: optional base.Integer mainlinemileagee5,
  7: optional base.Integer zlfo
}

/** The geometry of a track: its points in order. */
struct Path {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.ID changeset_id,
  4: optional base.ID owner_id,
  5: optional base.Timestamp deleted,
  6: optional list<PathPoint> pathpoints
}

/** A line on the map (trail section, side trail), with its bounding box. */
struct Track {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.ID changeset_id,
  4: optional base.ID owner_id,
  5: optional string name,
  6: optional string description,
  7: optional base.Integer swlate6,
  8: optional base.Integer swlone6,
  9: optional base.Integer nelate6,
  10: optional base.Integer nelone6,
  11: optional base.Timestamp deleted,
  12: optional Path path,
  13: optional set<Tag> tags,
  14: optional set<Resource> resources,
  15: optional set<base.ID> selector_ids
}

/** A trail (or a mileage system of a trail): what a user picks and syncs. */
struct Selector {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.ID changeset_id,
  4: optional string shortname,
  5: optional string longname,
  6: optional base.Timestamp deleted,
  7: optional set<Tag> tags,
  8: optional set<Resource> resources
}

/** A recorded position of a user. */
struct Crumb {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.Integer late6,
  4: optional base.Integer lone6,
  5: optional base.Integer eleme2,
  6: optional base.Integer mainlinemileagee5,
  7: optional base.Timestamp time,
  8: optional double speed,
  9: optional double bearing,
  10: optional double accuracym,
  11: optional base.Integer satellites,
  12: optional string provider,
  13: optional base.Integer zlfo,
  14: optional base.Timestamp deleted,
  15: optional set<base.Mileage> mileages
}

/** A user's crumbs in time order, linked to the selectors they were recorded on. */
struct UserLocationHistory {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.Timestamp deleted,
  4: optional list<Crumb> crumbs,
  5: optional set<base.ID> selector_ids
}

/** A user's vote on one version of an object (or another user). */
struct Vote {
  1: optional base.ID target_user_id,
  2: optional base.ID target_id,
  3: optional base.Long target_version,
  4: optional base.VoteType vote_type,
  5: optional base.Integer value,
  6: optional base.Timestamp timestamp
}

/** A hiker: profile, privileges per selector, photos, location histories and votes. */
struct User {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.ID changeset_id,
  4: optional map<base.ID, set<PrivilegeType>> privilege_map,
  5: optional string displayname,
  6: optional string gender,
  7: optional base.Timestamp deleted,
  8: optional set<BadgeType> badges,
  9: optional base.Integer reputation,
  10: optional set<Tag> tags,
  11: optional set<Resource> resources,
  12: optional set<UserLocationHistory> user_location_history_set,
  13: optional set<Vote> votes
}

/** What the server holds of one datatype of a selector: sizes and the newest changeset. */
struct Datastatus {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.ID changeset_id,
  4: optional base.ID selector_id,
  5: optional Datatype datatype,
  6: optional string filename,
  7: optional string shortname,
  8: optional string longname,
  9: optional base.Long recordsavailable,
  10: optional base.Long bytesavailable,
  11: optional base.ID max_changeset_id,
  12: optional base.Timestamp deleted,
  13: optional set<Tag> tags,
  14: optional set<Resource> resources
}

/** A contest running on some selectors between two times. */
struct Contest {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.ID changeset_id,
  4: optional string title,
  5: optional string description,
  6: optional base.Timestamp startTime,
  7: optional base.Timestamp endTime,
  8: optional base.Timestamp deleted,
  9: optional set<Tag> tags,
  10: optional set<Resource> resources,
  11: optional set<base.ID> selector_ids
}

/** A message for one user about an object (type: what kind of object target_id names). */
struct Notification {
  1: optional base.ID id,
  2: optional base.Long version,
  3: optional base.ID changeset_id,
  4: optional Datatype type,
  5: optional string content,
  6: optional base.ID notify_user_id,
  7: optional base.Timestamp triggerTime,
  8: optional base.ID target_user_id,
  9: optional base.ID target_id,
  10: optional base.ID target_resource_id,
  11: optional base.Timestamp deleted,
  12: optional set<Tag> tags,
  13: optional set<Resource> resources,
  14: optional set<base.ID> selector_ids
}

/** An analytics event the app records and uploads. */
struct AnalyticsSubmit {
  1: optional base.ID user_id,
  2: optional string UUID,
  3: optional base.ID target_id,
  4: optional base.Long target_version,
  5: optional AnalyticsType event_type,
  6: optional base.Integer value,
  7: optional base.Timestamp timestamp
}

/** The server's running total of one kind of event on one object. */
struct AnalyticsAggregate {
  1: optional base.ID changeset_id,
  2: optional base.ID target_id,
  3: optional AnalyticsType event_type,
  4: optional base.Integer value,
  5: optional base.Timestamp timestamp
}

/** Map display hint sent with downloads; the app reads none of its fields yet. */
struct MarkerShowZoom {
}
