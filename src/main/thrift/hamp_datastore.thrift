/**
 * HAMP protocol: the data store the sync talks to (com.taldatra.hamp.datastore.DataStore, port
 * 8082). Every call takes the authentication token from Authentication.createUser; downloads
 * also accept an empty token, for a reader who has not signed in.
 */
namespace java com.taldatra.hamp.datastore

include "include/base.thrift"
include "include/Types.thrift"
include "hamp_types.thrift"
include "hamp_errors.thrift"

/** Uploads what the app changed and downloads what changed on the server, for the sync. */
service DataStore {
  /**
   * Uploads: each stores one object the app changed (new objects and their new resources, path
   * points and crumbs carry negative proxy ids) in a new changeset, and returns the stored object
   * in the matching Response field with its changeset and proxyidmap (proxy id -> server id).
   * Resources, path points and crumbs already uploaded may come without their data: the stored
   * data stays. A missing or expired token throws HAMPUserException PERMISSION_DENIED; a change
   * the server refuses, another HAMPUserException.
   */
  Types.Response putPoint(1: string authenticationToken, 2: hamp_types.Point point)
    throws (1: hamp_errors.HAMPUserException userException,
            2: hamp_errors.HAMPSystemException systemException,
            3: hamp_errors.HAMPNotFoundException notFoundException)

  /** Uploads a town (a relation). */
  Types.Response putRelation(1: string authenticationToken, 2: hamp_types.Relation relation)
    throws (1: hamp_errors.HAMPUserException userException,
            2: hamp_errors.HAMPSystemException systemException,
            3: hamp_errors.HAMPNotFoundException notFoundException)

  /** Uploads a track with its path. */
  Types.Response putTrack(1: string authenticationToken, 2: hamp_types.Track track)
    throws (1: hamp_errors.HAMPUserException userException,
            2: hamp_errors.HAMPSystemException systemException,
            3: hamp_errors.HAMPNotFoundException notFoundException)

  /** Uploads a selector (trail) with its wiki resources. */
  Types.Response putSelector(1: string authenticationToken, 2: hamp_types.Selector selector)
    throws (1: hamp_errors.HAMPUserException userException,
            2: hamp_errors.HAMPSystemException systemException,
            3: hamp_errors.HAMPNotFoundException notFoundException)

  /** Uploads the signed-in user with photos, votes and location histories (crumbs). */
  Types.Response putUser(1: string authenticationToken, 2: hamp_types.User user)
    throws (1: hamp_errors.HAMPUserException userException,
            2: hamp_errors.HAMPSystemException systemException,
            3: hamp_errors.HAMPNotFoundException notFoundException)

  /** Uploads recorded analytics events; the server adds them to its aggregates. */
  void putAnalytics(1: string authenticationToken, 2: list<hamp_types.AnalyticsSubmit> analytics)
    throws (1: hamp_errors.HAMPUserException userException,
            2: hamp_errors.HAMPSystemException systemException)

  /**
   * Downloads the selectors (trails) changed after since_changeset_id, one per Response with its
   * changeset, oldest changeset first.
   */
  list<Types.Response> getSelectors(1: string authenticationToken, 2: base.ID since_changeset_id)
    throws (1: hamp_errors.HAMPUserException userException,
            2: hamp_errors.HAMPSystemException systemException)

  /**
   * Downloads what changed in one datatype of a selector after since_changeset_id: at most
   * max_count Responses, oldest changeset first, each with one object (point, relation, track or
   * user; deleted ones carry their deleted time) and its changeset. The last Response also carries
   * the Datastatus of that datatype (max_changeset_id: newest changeset sent; recordsavailable:
   * records still waiting) and the selector's analyticsAggregateSet, notificationSet, contestSet
   * and markerShowZooms.
   */
  list<Types.Response> getChanges(1: string authenticationToken, 2: base.ID selector_id,
                                  3: hamp_types.Datatype datatype, 4: base.ID since_changeset_id,
                                  5: i32 max_count)
    throws (1: hamp_errors.HAMPUserException userException,
            2: hamp_errors.HAMPSystemException systemException,
            3: hamp_errors.HAMPNotFoundException notFoundException)
}
