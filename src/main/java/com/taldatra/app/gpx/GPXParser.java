/*
 * Reads a GPX XML document into a Gpx value holding waypoints and tracks, either from a file or
 * from a URI opened through the application's content resolver. Both entry points build a DOM and
 * then share one parsing pass. That pass turns coordinates into integer microdegrees and
 * elevations into whole centimetres. Each track point also gets a zlfo value, the lowest zoom from
 * 5 to 21 at which it is drawn. It is chosen from the point's pixel distance to previously kept
 * points, so sparser zooms keep fewer points.
 */
package com.taldatra.app.gpx;

import android.net.Uri;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.gpx.domain.Gpx;
import com.taldatra.app.gpx.domain.Track;
import com.taldatra.app.gpx.domain.TrackPoint;
import com.taldatra.app.gpx.domain.TrackSegment;
import com.taldatra.app.gpx.domain.Waypoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no instance fields, so one instance can parse several documents in turn.
 */
public class GPXParser {
    // We don't use namespaces
    static final String TAG_WAYPOINT = "wpt";
    static final String TAG_TRACK = "trk";
    static final String TAG_GPX = "gpx";
    /**
     * Names of waypoints and tracks are read from elements with this tag.
     */
    static final String TAG_NAME = "label_text";
    static final String TAG_DESCRIPTION = "desc";
    static final String TAG_TYPE = "type";
    static final String TAG_TIME = "time";
    static final String TAG_SEGMENT = "trkseg";
    static final String TAG_POINT = "trkpt";
    static final String TAG_LAT = "lat";
    static final String TAG_LON = "lon";
    static final String TAG_ELEVATION = "ele";

    static final String ns = null;

    private Document getDocument(File file) throws XmlPullParserException, IOException, ParserConfigurationException, SAXException {

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Where the parser supports this feature, a document containing a DOCTYPE declaration
            // fails to parse with an exception. The catch covers only setFeature, so parse errors
            // still propagate to the caller.
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // Parser does not support the feature; it does not resolve external entities either
        }
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        return docBuilder.parse(file);
    }
    private Document getDocument(Uri uri) throws XmlPullParserException, IOException, ParserConfigurationException, SAXException {

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // Parser does not support the feature; it does not resolve external entities either
        }
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        // Any scheme the content resolver can open is accepted; a URI it cannot open makes
        // openInputStream throw before parsing starts.
        InputStream is = MyApplication.getInstance().getContentResolver().openInputStream(uri);
        return docBuilder.parse(is);
    }



    public Gpx parse(File file) throws XmlPullParserException, IOException, ParserConfigurationException, SAXException {

        Document doc = getDocument( file);
        return parseDocument(doc);
    }
    public Gpx parse(Uri uri) throws XmlPullParserException, IOException, ParserConfigurationException, SAXException {

        Document doc = getDocument( uri);
        return parseDocument(doc);
    }

    private Gpx parseDocument(Document doc) {

        List<Waypoint> waypoints = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();


        // Merges adjacent text nodes and drops empty ones before any values are read.
        doc.getDocumentElement().normalize();

        // getElementsByTagName matches at any depth and returns elements in document order, so the
        // order of waypoints in the result follows the file.
        NodeList listOfWaypoints = doc.getElementsByTagName(TAG_WAYPOINT);
        int totalWaypoints = listOfWaypoints.getLength();

        for(int s=0; s< listOfWaypoints.getLength(); s++) {
            Node firstWaypointNode = listOfWaypoints.item(s);
            if(firstWaypointNode.getNodeType() == Node.ELEMENT_NODE){
                Element firstWaypointElement = (Element)firstWaypointNode;

                NamedNodeMap attributes = firstWaypointNode.getAttributes();

                // Set the Waypoint Latitude and Longitude
                Node lat = attributes.getNamedItem(TAG_LAT);
                // lat and lon are required. A missing attribute makes getNamedItem return null and
                // this call throw NullPointerException. A non-numeric value throws
                // NumberFormatException. Either way the whole parse is aborted.
                double latDbl = Double.parseDouble(lat.getNodeValue());
                // Rounded to the nearest microdegree: 47.1234567 becomes 47123456.7 and is stored
                // as 47123457. ±180 degrees is ±180000000, which fits an int.
                int late6 = (int)Math.round(latDbl * 1e6);

                Node lon = attributes.getNamedItem(TAG_LON);
                double lonDbl = Double.parseDouble(lon.getNodeValue());
                int lone6 = (int)Math.round(lonDbl * 1e6);

                // Set the Waypoint Name
                String waypointName = "";
                // Searches all descendants, so the first match at any depth wins; with no match
                // the name stays an empty string, not null.
                NodeList waypointNames = firstWaypointElement.getElementsByTagName(TAG_NAME);
                if (waypointNames.getLength() > 0) {
                    waypointName = waypointNames.item(0).getTextContent();
                }

                // Set the Waypoint Description
                String waypointDesc = "";
                NodeList waypointDescs = firstWaypointElement.getElementsByTagName(TAG_DESCRIPTION);
                if (waypointDescs.getLength() > 0) {
                    waypointDesc = waypointDescs.item(0).getTextContent();
                }

                // set the Waypoint Type
                String waypointType = "";
                NodeList waypointTypes = firstWaypointElement.getElementsByTagName(TAG_TYPE);
                if(waypointTypes.getLength() > 0) {
                    waypointType = waypointTypes.item(0).getTextContent();
                }

                Waypoint waypoint = new Waypoint.Builder()
                        .setName(waypointName)
                        .setDesc(waypointDesc)
                        .setType(waypointType)
                        .setLate6(late6)
                        .setLone6(lone6)
                        .build();
                waypoints.add(waypoint);
            }
        }





        NodeList listOfTracks = doc.getElementsByTagName(TAG_TRACK);
        int totalTracks = listOfTracks.getLength();

        for (int s=0; s < listOfTracks.getLength(); s++) {
            Node firstTrackNode = listOfTracks.item(s);
            if(firstTrackNode.getNodeType() == Node.ELEMENT_NODE){
                Element firstTrackElement = (Element)firstTrackNode;

                // Set the Track Name
                String trackName = "";
                NodeList trackNames = firstTrackElement.getElementsByTagName(TAG_NAME);
                if (trackNames.getLength() > 0) {
                    trackName = trackNames.item(0).getTextContent();
                }

                // Set the Track Description
                String trackDesc = "";
                NodeList trackDescs = firstTrackElement.getElementsByTagName(TAG_DESCRIPTION);
                if (trackDescs.getLength() > 0) {
                    trackDesc = trackDescs.item(0).getTextContent();
                }

                // Set the Track segments
                List<TrackSegment> trackSegments = new ArrayList<>();
                // Counts every trkseg below the track. Only a track with exactly one segment is
                // built and added, so tracks with zero or several segments do not appear in the
                // result.
                NodeList trackSegmentList = firstTrackElement.getElementsByTagName(TAG_SEGMENT);
                if (trackSegmentList.getLength() == 1) {
                    Node firstTrackSegment = trackSegmentList.item(0);
                    if (firstTrackSegment.getNodeType() == Node.ELEMENT_NODE) {
                        NodeList segmentPointList = ((Element)firstTrackSegment).getElementsByTagName(TAG_POINT);
                        int size = segmentPointList.getLength();

                        List<TrackPoint> trackPoints = new ArrayList<>(size);
                        for (int k=0; k < size; k ++) {
                            Node firstSegmentPoint = segmentPointList.item(k);
                            NamedNodeMap attributes = firstSegmentPoint.getAttributes();

                            // Set the TrackPoint Latitude and Longitude
                            double latDbl = Double.parseDouble(attributes.getNamedItem(TAG_LAT).getNodeValue());
                            int late6 = (int) Math.round(latDbl * 1e6);

                            double lonDbl = Double.parseDouble(attributes.getNamedItem(TAG_LON).getNodeValue());
                            int lone6 = (int) Math.round(lonDbl * 1e6);

                            // Set the TrackPoint elevation
                            int eleme2 = 0;
                            if (firstSegmentPoint.getNodeType() == Node.ELEMENT_NODE) {
                                Element firstSegmentPointElement = (Element) firstSegmentPoint;
                                NodeList elevs = firstSegmentPointElement.getElementsByTagName(TAG_ELEVATION);
                                if (elevs.getLength() > 0) {
                                    // Metres become centimetres by truncation toward zero: 123.456
                                    // m gives 12345 and -0.009 m gives 0. A point without ele
                                    // keeps 0.
                                    eleme2 = (int)(Double.parseDouble(elevs.item(0).getTextContent())*100);
                                }
                            }


                            TrackPoint trackPoint = new TrackPoint.Builder()
                                    .setLate6(late6)
                                    .setLone6(lone6)
                                    .setEleme2(eleme2)
                                    .build();
                            trackPoints.add(trackPoint);
                        }
                        // Give each point the lowest zoom level at which it lies more than 5 px
                        // from the last kept point; endpoints are kept at every zoom, all points at zoom 21
                        for (int zoom = 5; zoom <= 21; zoom++) {
                            // The anchor is the last point kept at this zoom. It restarts for each
                            // zoom and is set by point 0 before any distance is measured, so the
                            // initial 0,0 never enters a distance.
                            int last_added_late6 = 0;
                            int last_added_lone6 = 0;
                            for (int k = 0; k < size; k++) {
                                int late6 = trackPoints.get(k).getLate6();
                                int lone6 = trackPoints.get(k).getLone6();
                                int eleme2 = trackPoints.get(k).getEleme2();
                                int existing_zlfo = trackPoints.get(k).getZlfo();
                                // Endpoints, and every point at zoom 21, always become the anchor.
                                // They take this zoom only if no lower zoom set one, so the first
                                // and last points get 5 and every point ends with a value.
                                if (k == 0 || k == size - 1 || zoom == 21) {
                                    last_added_late6 = late6;
                                    last_added_lone6 = lone6;
                                    // A negative zlfo is treated as unassigned; once a point has a
                                    // zoom, later passes never overwrite it.
                                    if (existing_zlfo < 0) {
                                        trackPoints.set(k, new TrackPoint.Builder()
                                                .setLate6(late6)
                                                .setLone6(lone6)
                                                .setEleme2(eleme2)
                                                .setZlfo(zoom)
                                                .build()
                                        );
                                    }
                                } else if (existing_zlfo >= 0) {
                                    // A point assigned at a lower zoom is also shown at this one,
                                    // so it becomes the anchor without being measured.
                                    last_added_late6 = late6;
                                    last_added_lone6 = lone6;
                                } else {
                                    // Example at the equator: take a point 0.01 degree (10000
                                    // microdegrees) east of the same anchor. Zoom 9 gives 7.111e-7
                                    // × 512 × 10000 ≈ 3.64 px, not kept. Zoom 10 gives ≈ 7.28 px,
                                    // above 5, so the point gets zlfo 10.
                                    double distpx = distanceInPixels(zoom, late6, lone6, last_added_late6, last_added_lone6);
                                    if (distpx > 5) {
                                        last_added_late6 = late6;
                                        last_added_lone6 = lone6;
                                        if (existing_zlfo < 0) {
                                            trackPoints.set(k, new TrackPoint.Builder()
                                                    .setLate6(late6)
                                                    .setLone6(lone6)
                                                    .setEleme2(eleme2)
                                                    .setZlfo(zoom)
                                                    .build()
                                            );
                                        }
                                    }
                                }
                            }
                        }
                        

                        TrackSegment trackSegment = new TrackSegment.Builder()
                                .setTrackPoints(trackPoints)
                                .build();
                        trackSegments.add(trackSegment);
                    }
                    // Name and description come from the first matching element anywhere below
                    // trk, which may sit inside its points.
                    Track track = new Track.Builder()
                            .setTrackName(trackName)
                            .setTrackDesc(trackDesc)
                            .setTrackSegments(trackSegments)
                            .build();
                    tracks.add(track);
                    System.out.println("Got track:" + track);
                }
            }
        }




        // Waypoints and tracks stay in document order.
        Gpx gpx = new Gpx.Builder()
                .setWaypoints(waypoints)
                .setTracks(tracks)
                .build();
        return gpx;
    }

    /**
     * Approximates on-screen distance at a zoom. The latitude difference is divided by the cosine
     * of the larger absolute latitude of the two points, with 6.2831853 / 360 converting degrees
     * to radians. At 60 degrees, cos is 0.5, so a north–south gap counts double. At zoom 0 one
     * degree of longitude is 256/360 px.
     */
    private double distanceInPixels(int zoom, int lat1e6, int lon1e6, int lat2e6, int lon2e6) {
        double lat = Math.max(Math.abs(lat1e6), Math.abs(lat2e6))/1000000.0;
        // 256 px per 360 degrees at zoom 0, with coordinates in microdegrees
        double dist_px = 7.111111111111111e-07 * (Math.pow(2, zoom) * Math.sqrt(Math.pow(lon1e6 - lon2e6, 2) +
                Math.pow(lat1e6 - lat2e6, 2) / Math.pow(Math.cos(6.2831853 * lat / 360), 2)));
        return dist_px;
    }
}
