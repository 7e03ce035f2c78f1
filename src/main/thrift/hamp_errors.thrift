/**
 * HAMP protocol: the errors a HAMP call throws (com.taldatra.hamp.error).
 */
namespace java com.taldatra.hamp.error

/** Why the server (or the app's own Validator, before sending) refused a change. */
enum HAMPErrorCode {
  BAD_DATA_FORMAT = 1,
  DATA_REQUIRED = 2,
  LEN_TOO_LONG = 3,
  LEN_TOO_SHORT = 4,
  PERMISSION_DENIED = 5,
  PUT_WITH_NO_CHANGE = 6
}

/** The request was wrong; parameter names the offending field, e.g. "Point.name". */
exception HAMPUserException {
  1: required HAMPErrorCode errorCode,
  2: optional string parameter
}

/** An object the request names does not exist: key is the kind of id, identifier its value. */
exception HAMPNotFoundException {
  1: optional string message,
  2: optional string key,
  3: optional string identifier
}

/** The server failed; message says how. */
exception HAMPSystemException {
  1: optional string message
}
