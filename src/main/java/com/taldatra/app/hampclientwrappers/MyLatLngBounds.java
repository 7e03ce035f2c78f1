package com.taldatra.app.hampclientwrappers;

/**
 * Coordinates are integer degrees times 1e6. For example, 45.5 degrees is stored as 45500000.
 */
public final class MyLatLngBounds
{
     /**
     * Latitude of the southwest corner of the bounds.
     */
    public final int southwestlate6;
     /**
     * Longitude of the southwest corner of the bounds.
     */
    public final int southwestlone6;
     /**
     * Latitude of the northeast corner of the bounds.
     */
    public final int northeastlate6;
     /**
     * Longitude of the northeast corner of the bounds.
     */
    public final int northeastlone6;


    /**
     * Construct Bounds for a rectangle defined by the southwest and northeast corners
     * (corners on the diagonal).
     *
     * @param swlate6 latitude of the southwest corner of the bounds.
     * @param swlone6 longitude of the southwest corner of the bounds.
     * @param nelate6 latitude of the northeast corner of the bounds.
     * @param nelone6 longitude of the northeast corner of the bounds.
     */
    MyLatLngBounds(int swlate6, int swlone6, int nelate6, int nelone6) {
        southwestlate6 = swlate6;
        southwestlone6 = swlone6;

        northeastlate6 = nelate6;
        northeastlone6 = nelone6;
    }


    /**
     * A builder made with no include() calls builds inverted bounds: latitude MAX to MIN,
     * longitude MAX to MIN.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder {

        private int latmin = Integer.MAX_VALUE;
        private int latmax = Integer.MIN_VALUE;
        private int lonsw = Integer.MAX_VALUE;
        private int lonne = Integer.MIN_VALUE;


        // if lonne<lonsw then region encloses the antimeridian between (antimeridian to lonne) and (lonsw to antimeridian)
        // else region is a single rectangle from (lonsw to lonne)
        private boolean isLonInBounds(double lon)
        {
            if (lonsw <= lonne)
            {
                return ((lonsw <= lon) && (lon <= lonne));
            }
            else
            {
                return ((lonsw <= lon) || (lon <= lonne));
            }
        }


        public Builder include(int late6, int lone6) {

            latmin = Math.min(latmin, late6);
            latmax = Math.max(latmax, late6);

            // MAX_VALUE marks "no point yet", so the first point pins both longitude edges to
            // itself.
            if (lonsw == Integer.MAX_VALUE)
            {
                lonsw = lonne = lone6;
            }
            else
            {
                // An out-of-range point moves the west edge if it lies below lonsw, otherwise the
                // east edge. The box never wraps past the antimeridian on its own; a wrapped range
                // arises only when lonsw is set above lonne.
                if (!isLonInBounds(lone6))
                {
                    if (lonsw <= lonne)
                    {
                        if (lone6 < lonsw)
                        {
                            // Expand bounds
                            lonsw = lone6;
                        }
                        else
                        {
                            // Expand bounds
                            lonne = lone6;
                        }
                    }
                    else
                    {
                        // Expand bounds that enclose the antimeridian
                        if (lone6 < lonsw)
                        {
                            lonsw = lone6;
                        }
                        else
                        {
                            lonne = lone6;
                        }
                    }
                }
            }

            return this;
        }

        public MyLatLngBounds build() {
            return new MyLatLngBounds(latmin, lonsw, latmax, lonne);
        }
    }
}
