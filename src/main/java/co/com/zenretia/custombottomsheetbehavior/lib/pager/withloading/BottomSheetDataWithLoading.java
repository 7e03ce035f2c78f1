/*
 * Returned by a page's background load; the page compares getId with the id now at its position,
 * and the map view reads the location to move the camera.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetData;

/**
 * Page data loaded in the background for one object: its id, to check it still belongs to the
 * page when it arrives, and where it lies, so the map can show it.
 */
public interface BottomSheetDataWithLoading extends BottomSheetData {

    /**
     * POINT data lies at (getLate6, getLone6); BOX data covers an area and has no single point.
     */
    enum LocationType {
        POINT, BOX
    }

    long getId();

    LocationType getLocationType();

    /**
     * showBottomSheetDataLocation divides both values by 1e6 to make a LatLng, latitude first.
     */
    int getLate6();

    int getLone6();
}
