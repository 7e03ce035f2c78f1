/**
 * HAMP protocol: sign-in (com.taldatra.hamp.authentication.Authentication, port 8085).
 */
namespace java com.taldatra.hamp.authentication

include "include/Authentication.thrift"
include "hamp_types.thrift"
include "hamp_auth_result.thrift"
include "hamp_errors.thrift"

/** Sign-in: trades a Google ID token for a HAMP authentication token. */
service Authentication {
  /**
   * Signs a user in with a Google ID token, creating the user from the given profile on the first
   * call (later calls return the stored user). The result carries the authentication token that
   * the DataStore calls take.
   */
  hamp_auth_result.AuthenticationResult createUser(1: string googleIdToken, 2: hamp_types.User user)
    throws (1: hamp_errors.HAMPUserException userException,
            2: hamp_errors.HAMPSystemException systemException,
            3: hamp_errors.HAMPNotFoundException notFoundException)
}
