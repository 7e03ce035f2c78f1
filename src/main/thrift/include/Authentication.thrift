/**
 * HAMP protocol version (com.taldatra.hamp.authentication.AuthenticationConstants, which the app
 * already holds). Only included, never generated.
 */
namespace java com.taldatra.hamp.authentication

const i16 HAMP_VERSION_MAJOR = 1
const i16 HAMP_VERSION_MINOR = 1
