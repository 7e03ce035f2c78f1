/**
 * HAMP protocol: what Authentication.createUser returns (com.taldatra.hamp.type). Kept apart from
 * hamp_types.thrift because it holds a Response, which include/Types.thrift declares.
 */
namespace java com.taldatra.hamp.type

include "include/Types.thrift"
include "include/base.thrift"

/**
 * The token for later DataStore calls and when it expires, and the user as stored (response.user,
 * with response.changeset).
 */
struct AuthenticationResult {
  1: optional string authenticationToken,
  2: optional base.Timestamp expiration,
  3: optional Types.Response response
}
