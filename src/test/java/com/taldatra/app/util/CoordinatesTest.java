/*
 * Checks both directions of the Coordinates text conversion. For each of the three formats chosen
 * through the SELECTED_COORDINATES preference, three places given in millionths of a degree must
 * print exactly as expected and read back within one millionth. Two typed forms must also be
 * accepted, and malformed or out-of-range text must throw CoordinateFormatException with the exact
 * message the pages show.
 */
package com.taldatra.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.android.gms.maps.model.LatLng;
import com.taldatra.app.AppTest;
import com.taldatra.app.util.Exceptions.CoordinateFormatException;

import org.junit.Test;

/** Coordinates as the point and town pages show them and read them back. */
public class CoordinatesTest extends AppTest {

	@Test
	public void coordinatesShownInEachFormatParseBackToTheSamePlace() throws Exception {
		// the seeded junction, a place whose minutes lie on a float boundary, and one just south
		// and west of 0/0
		int[][] places = {{44000000, -121500000}, {53400000, -52682235}, {-500000, -996000}};
		// Rows follow the format number: decimal degrees, then degrees:minutes, then
		// degrees:minutes:seconds. Worked for -52682235: 52.682235 degrees, 0.682235 × 60 =
		// 40.9341 minutes, and 0.9341 × 60 = 56.046 seconds. A zero degree part keeps its minus
		// sign, and only the seconds form pads it to two digits.
		String[][] shown = {
				{"44.000000 -121.500000", "53.400000 -52.682235", "-0.500000 -0.996000"},
				{"44:00.00000 -121:30.00000", "53:24.00000 -52:40.93410", "-0:30.00000 -0:59.76000"},
				{"44:00:00.0000 -121:30:00.0000", "53:24:00.0000 -52:40:56.0460", "-00:30:00.0000 -00:59:45.6000"}};
		for (int format = 0; format <= 2; format++) {
			// commit writes synchronously, so the chosen format is in place before the conversions
			// below read it.
			SP.getDef().edit().putInt("SELECTED_COORDINATES", format).commit();
			for (int i = 0; i < places.length; i++) {
				String s = Coordinates.convertLatLngToString(places[i][0], places[i][1]);
				assertEquals(shown[format][i], s);
				LatLng back = Coordinates.convertStringToLatLng(s);
				// One millionth of tolerance allows for the trip through doubles, and the shown
				// text becomes the failure message.
				assertEquals(s, places[i][0], back.latitude * 1e6, 1);
				assertEquals(s, places[i][1], back.longitude * 1e6, 1);
			}
		}
		// typed forms: degrees with minutes, and a comma after the latitude
		assertEquals(new LatLng(43.5, -121.25), Coordinates.convertStringToLatLng("43:30 -121:15"));
		assertEquals(new LatLng(43.5, -121.25), Coordinates.convertStringToLatLng("43.5, -121.25"));
	}

	@Test
	public void badCoordinatesAreRejectedWithTheReason() {
		SP.getDef().edit().putInt("SELECTED_COORDINATES", 0).commit();
		assertRejected("", "Please enter coordinates...");
		assertRejected("43.5  -121.25", "Coordinate format invalid. Please use DD.DDDDDD DD.DDDDDD");
		assertRejected("91 0", "Latitude must be -90..90");
		assertRejected("0 -181", "Longitude must be -180..180");
		assertRejected("43:60 0", "Coordinate minutes must be 0..60: 43:60 is invalid");
		assertRejected("12.5:30 0", "Invalid coordinate: 12.5:30");
	}

	private static void assertRejected(String typed, String reason) {
		try {
			Coordinates.convertStringToLatLng(typed);
			fail("accepted " + typed);
		} catch (CoordinateFormatException e) {
			assertEquals(reason, e.getMessage());
		}
	}
}
