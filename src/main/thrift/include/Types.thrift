/**
 * HAMP protocol: Response and TypesConstants (com.taldatra.hamp.type), which the app already
 * holds. Only included, never generated.
 */
namespace java com.taldatra.hamp.type

include "../hamp_types.thrift"
include "base.thrift"

/**
 * What a DataStore call returns: the stored or changed object, its changeset and, after an
 * upload, proxyidmap (proxy id -> server id for the object and everything inside it).
 */
struct Response {
  1: optional base.Timestamp deleted,
  2: optional hamp_types.Changeset changeset,
  3: optional map<base.Long, base.Long> proxyidmap,
  4: optional hamp_types.User user,
  5: optional hamp_types.Point point,
  6: optional hamp_types.Track track,
  7: optional hamp_types.Relation relation,
  8: optional hamp_types.Selector selector,
  9: optional hamp_types.Datastatus datastatus,
  10: optional set<hamp_types.AnalyticsAggregate> analyticsAggregateSet,
  11: optional set<hamp_types.Notification> notificationSet,
  12: optional set<hamp_types.Contest> contestSet,
  13: optional set<hamp_types.MarkerShowZoom> markerShowZooms
}

/** Privilege grants applied when no explicit setting exists. */
const map<hamp_types.PrivilegeType, bool> DEFAULT_PRIVILEGES = {
  hamp_types.PrivilegeType.EDIT_POINT_NAME: true,
  hamp_types.PrivilegeType.NEW_POINT: true,
  hamp_types.PrivilegeType.POINT_ADD_TO_SELECTOR_LIST: false,
  hamp_types.PrivilegeType.EDIT_TOWN_DESCRIPTION: true,
  hamp_types.PrivilegeType.EDIT_POINT_DESCRIPTION: true,
  hamp_types.PrivilegeType.EDIT_POINT_COORDINATES: true,
  hamp_types.PrivilegeType.DELETE_TOWN: false,
  hamp_types.PrivilegeType.EDIT_TOWN_NAME: false,
  hamp_types.PrivilegeType.NEW_TOWN: false,
  hamp_types.PrivilegeType.EDIT_POINT_ATTRIBUTES: true,
  hamp_types.PrivilegeType.EDIT_TOWN_COORDINATES: false,
  hamp_types.PrivilegeType.EDIT_TOWN_SIZE: false,
  hamp_types.PrivilegeType.EDIT_POINT_PRESETS: true,
  hamp_types.PrivilegeType.POINT_DELETE_FROM_SELECTOR_LIST: false,
  hamp_types.PrivilegeType.DELETE_POINT: false,
  hamp_types.PrivilegeType.EDIT_TRACK_POINTS: false,
  hamp_types.PrivilegeType.TRACK_ADD_TO_SELECTOR_LIST: false,
  hamp_types.PrivilegeType.TOWN_DELETE_FROM_SELECTOR_LIST: false,
  hamp_types.PrivilegeType.TRACK_DELETE_FROM_SELECTOR_LIST: false,
  hamp_types.PrivilegeType.NEW_PHOTO: true,
  hamp_types.PrivilegeType.DELETE_PHOTO: false,
  hamp_types.PrivilegeType.EDIT_PHOTO_BYTES: false,
  hamp_types.PrivilegeType.EDIT_TRACK_DESCRIPTION: true,
  hamp_types.PrivilegeType.EDIT_TRACK_NAME: false,
  hamp_types.PrivilegeType.EDIT_TOWN_PRESETS: true,
  hamp_types.PrivilegeType.EDIT_PHOTO_METADATA: false,
  hamp_types.PrivilegeType.TOWN_ADD_TO_SELECTOR_LIST: false,
  hamp_types.PrivilegeType.NEW_TRACK: false,
  hamp_types.PrivilegeType.EDIT_TOWN_PRIORITY: false,
  hamp_types.PrivilegeType.DELETE_TRACK: false,
  hamp_types.PrivilegeType.EDIT_TRACK_TAGS: false,
  hamp_types.PrivilegeType.FLAG_PHOTO: true,
  hamp_types.PrivilegeType.EDIT_SELECTOR_TAGS: false,
  hamp_types.PrivilegeType.EDIT_USER_PRIVILEGES: false,
  hamp_types.PrivilegeType.NEW_SELECTOR: false,
  hamp_types.PrivilegeType.EDIT_SELECTOR_PREVIEW_PATH: false,
  hamp_types.PrivilegeType.STAR_PHOTO: true,
  hamp_types.PrivilegeType.EDIT_SELECTOR_WIKI: true,
  hamp_types.PrivilegeType.EDIT_COMMENT: false,
  hamp_types.PrivilegeType.DELETE_COMMENT: false,
  hamp_types.PrivilegeType.DELETE_SELECTOR: false,
  hamp_types.PrivilegeType.NEW_COMMENT: true,
  hamp_types.PrivilegeType.FLAG_COMMENT: true,
  hamp_types.PrivilegeType.EDIT_SELECTOR_NAME: false
}

/** Lower-case phrases for each privilege, to follow a lead-in such as "You may not". */
const map<hamp_types.PrivilegeType, string> PRIVILEGE_TYPE_TO_SHORT_STRING = {
  hamp_types.PrivilegeType.NEW_POINT: "add points",
  hamp_types.PrivilegeType.DELETE_POINT: "delete points",
  hamp_types.PrivilegeType.EDIT_POINT_NAME: "edit point names",
  hamp_types.PrivilegeType.EDIT_POINT_DESCRIPTION: "edit point descriptions",
  hamp_types.PrivilegeType.EDIT_POINT_ATTRIBUTES: "edit point attributes",
  hamp_types.PrivilegeType.EDIT_TOWN_PRIORITY: "edit town priority",
  hamp_types.PrivilegeType.NEW_TOWN: "add towns",
  hamp_types.PrivilegeType.DELETE_TOWN: "delete towns",
  hamp_types.PrivilegeType.EDIT_TOWN_NAME: "edit town names",
  hamp_types.PrivilegeType.EDIT_TOWN_PRESETS: "edit town information",
  hamp_types.PrivilegeType.TOWN_ADD_TO_SELECTOR_LIST: "add towns to other trails",
  hamp_types.PrivilegeType.TOWN_DELETE_FROM_SELECTOR_LIST: "delete towns from other trails",
  hamp_types.PrivilegeType.EDIT_POINT_PRESETS: "edit point information",
  hamp_types.PrivilegeType.NEW_TRACK: "add tracks",
  hamp_types.PrivilegeType.EDIT_TOWN_SIZE: "edit town size",
  hamp_types.PrivilegeType.POINT_DELETE_FROM_SELECTOR_LIST: "delete points from other trails",
  hamp_types.PrivilegeType.DELETE_TRACK: "delete tracks",
  hamp_types.PrivilegeType.EDIT_POINT_COORDINATES: "edit coordinates",
  hamp_types.PrivilegeType.EDIT_TOWN_DESCRIPTION: "edit town descriptions",
  hamp_types.PrivilegeType.EDIT_TOWN_COORDINATES: "edit town coordinates",
  hamp_types.PrivilegeType.POINT_ADD_TO_SELECTOR_LIST: "add points to other trails",
  hamp_types.PrivilegeType.EDIT_TRACK_TAGS: "edit track tags",
  hamp_types.PrivilegeType.EDIT_PHOTO_BYTES: "edit photo contents",
  hamp_types.PrivilegeType.TRACK_DELETE_FROM_SELECTOR_LIST: "delete track from other trails",
  hamp_types.PrivilegeType.EDIT_COMMENT: "edit comments",
  hamp_types.PrivilegeType.TRACK_ADD_TO_SELECTOR_LIST: "add track to other trails",
  hamp_types.PrivilegeType.DELETE_PHOTO: "delete photos",
  hamp_types.PrivilegeType.EDIT_TRACK_POINTS: "edit trackpoints",
  hamp_types.PrivilegeType.DELETE_COMMENT: "delete comments",
  hamp_types.PrivilegeType.FLAG_COMMENT: "flag comments",
  hamp_types.PrivilegeType.EDIT_PHOTO_METADATA: "edit photo descriptions",
  hamp_types.PrivilegeType.STAR_PHOTO: "star photos",
  hamp_types.PrivilegeType.FLAG_PHOTO: "flag photos",
  hamp_types.PrivilegeType.EDIT_TRACK_NAME: "edit track names",
  hamp_types.PrivilegeType.NEW_COMMENT: "add comments",
  hamp_types.PrivilegeType.EDIT_TRACK_DESCRIPTION: "edit track descriptions",
  hamp_types.PrivilegeType.NEW_PHOTO: "add photos",
  hamp_types.PrivilegeType.NEW_SELECTOR: "add trails",
  hamp_types.PrivilegeType.EDIT_SELECTOR_TAGS: "edit trail tags",
  hamp_types.PrivilegeType.EDIT_SELECTOR_NAME: "edit trail names",
  hamp_types.PrivilegeType.DELETE_SELECTOR: "delete trails",
  hamp_types.PrivilegeType.EDIT_SELECTOR_WIKI: "edit wikis",
  hamp_types.PrivilegeType.EDIT_SELECTOR_PREVIEW_PATH: "edit trail previews"
}
