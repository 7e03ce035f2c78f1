/*
 * Writes small GPX documents to temp files in the app cache and runs them through GPXParser,
 * checking both the points it returns and the inputs it refuses. Each test builds a fresh parser.
 * file() wraps a track fragment in a gpx root, so only the track markup differs between cases.
 */
package com.taldatra.app.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.taldatra.app.AppTest;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.gpx.domain.Gpx;
import com.taldatra.app.gpx.domain.TrackPoint;

import org.junit.Test;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.List;

/** A GPX file picked for a new track is read into its points, as SaveTrackTask reads it. */
public class GPXParserTest extends AppTest {

	/**
	 * Four points: the first two lie about a metre apart, the third has no ele, and the last is
	 * the far end. The track name is never asserted.
	 */
	private static final String TRACK = "<trk><name>Ridge cutoff</name><trkseg>"
			+ "<trkpt lat=\"43.8200004\" lon=\"-121.62\"><ele>1250.456</ele></trkpt>"
			+ "<trkpt lat=\"43.8200100\" lon=\"-121.6200100\"><ele>1251</ele></trkpt>"
			+ "<trkpt lat=\"43.9\" lon=\"-121.58\"></trkpt>"
			+ "<trkpt lat=\"44.0\" lon=\"-121.5\"><ele>1680</ele></trkpt>"
			+ "</trkseg></trk>";

	@Test
	public void gpxTrackIsReadWithItsPointsElevationsAndZoomLevels() throws Exception {
		Gpx gpx = new GPXParser().parse(Uri.fromFile(file(TRACK)));
		assertEquals(1, gpx.getTracks().size());
		List<TrackPoint> pts = gpx.getTracks().get(0).getTrackSegments().get(0).getTrackPoints();
		assertEquals(4, pts.size());
		// microdegrees rounded, elevation in whole centimetres, none without an ele
		assertEquals(43820000, pts.get(0).getLate6());
		assertEquals(-121620000, pts.get(0).getLone6());
		assertEquals(125045, pts.get(0).getEleme2());
		assertEquals(0, pts.get(2).getEleme2());
		// the ends show from the widest zoom on; a point a metre from the last shown one only
		// close in; every point gets a zoom
		assertEquals(5, pts.get(0).getZlfo());
		assertEquals(5, pts.get(3).getZlfo());
		assertTrue(pts.get(1).getZlfo() >= 17 && pts.get(1).getZlfo() <= 21);
		assertTrue(pts.get(2).getZlfo() >= 5 && pts.get(2).getZlfo() < pts.get(1).getZlfo());
	}

	@Test
	public void gpxFilesTheTrackSaveCannotUseGiveNoTrackOrAnError() throws Exception {
		// a track in two segments is left out
		Gpx gpx = new GPXParser().parse(file(TRACK.replace("<trkpt lat=\"43.9\"", "</trkseg><trkseg><trkpt lat=\"43.9\"")));
		// Splitting before the third point gives one track with two segments, and the parser
		// returns no track at all for it.
		assertEquals(0, gpx.getTracks().size());
		try {
			// The point's trkpt is never closed, so the XML itself is malformed and parsing throws
			// instead of returning a Gpx.
			new GPXParser().parse(file("<trk><trkseg><trkpt lat=\"43.9\" lon=\"-121.58\"></trkseg></trk>"));
			fail("broken XML read");
		} catch (SAXException expected) {
			// SaveTrackTask reports this as a parse error
		}
	}

	private static File file(String body) throws Exception {
		File f = File.createTempFile("track", ".gpx", MyApplication.getInstance().getCacheDir());
		try (Writer out = new FileWriter(f)) {
			out.write("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\">" + body + "</gpx>");
		}
		return f;
	}
}
