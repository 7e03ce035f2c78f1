/**
 * HAMP protocol: location sharing options (com.taldatra.hamp.constants.ConstantsConstants, which
 * the app already holds). Only included, never generated.
 */
namespace java com.taldatra.hamp.constants

const string DEFAULT_LOCATION_SHARING_FREQUENCY = "Ten Minutes"
const string DEFAULT_LOCATION_SHARING_DELAY = "No Delay"
const string DEFAULT_LOCATION_SHARING_ACCURACY = "Full Accuracy"
const bool DEFAULT_LOCATION_SHARING_ONOFF = false

const string SELECTED_LOCATION_SHARING_FREQUENCY = "SELECTED_LOCATION_SHARING_FREQUENCY"
const string SELECTED_LOCATION_SHARING_DELAY = "SELECTED_LOCATION_SHARING_DELAY"
const string SELECTED_LOCATION_SHARING_ACCURACY = "SELECTED_LOCATION_SHARING_ACCURACY"
const string SELECTED_LOCATION_SHARING_ONOFF = "SELECTED_LOCATION_SHARING_ONOFF"

const string ALLOWED_LOCATION_SHARING_FREQUENCY_TENMINUTES = "Ten Minutes"
const string ALLOWED_LOCATION_SHARING_FREQUENCY_ONEHOUR = "One Hour"
const string ALLOWED_LOCATION_SHARING_FREQUENCY_SIXHOURS = "Six Hours"
const string ALLOWED_LOCATION_SHARING_FREQUENCY_ONEDAY = "One Day"
const list<string> ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES = ["Ten Minutes", "One Hour", "Six Hours", "One Day"]
/** Parallel to the frequency labels: 10 minutes, 1 hour, 6 hours, 1 day in milliseconds. */
const list<i64> ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES_MSEC = [600000, 3600000, 21600000, 86400000]

const string ALLOWED_LOCATION_SHARING_DELAY_NODELAY = "No Delay"
const string ALLOWED_LOCATION_SHARING_DELAY_ONEHOUR = "One Hour"
const string ALLOWED_LOCATION_SHARING_DELAY_TILL9AM = "Till 9am"
const string ALLOWED_LOCATION_SHARING_DELAY_24HRS = "24 Hours"
const list<string> ALLOWED_LOCATION_SHARING_DELAY_VALUES = ["No Delay", "One Hour", "Till 9am", "24 Hours"]

const string ALLOWED_LOCATION_SHARING_ACCURACY_FULL = "Full Accuracy"
const string ALLOWED_LOCATION_SHARING_ACCURACY_100YDS = "100 yds"
const string ALLOWED_LOCATION_SHARING_ACCURACY_500YDS = "500 yds"
const string ALLOWED_LOCATION_SHARING_ACCURACY_1MILE = "1 mile"
const list<string> ALLOWED_LOCATION_SHARING_ACCURACY_VALUES = ["Full Accuracy", "100 yds", "500 yds", "1 mile"]
