/*
 * Reverse-geocodes a latitude and longitude in the background with the platform Geocoder and
 * stores up to two address strings plus a timestamp in default preferences. doInBackground reads
 * params[0] as latitude and params[1] as longitude and asks for one result; onPostExecute then
 * saves the pair under the LAST_ME_ADDRESS keys.
 */
package com.taldatra.app.services.location;

import android.location.Address;
import android.location.Geocoder;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;

import java.io.IOException;
import java.util.ArrayList;

class GeoCoder extends ThreadPoolAsyncTask<Double,Void,String[]> {

    @Override
    protected String[] doInBackground(Double... params) {
        String addStr1="";
        String addStr2="";
        // Needs at least two params, or indexing throws.
        double lat=params[0], lon=params[1];
        Geocoder gCoder=new Geocoder(MyApplication.getInstance());
        ArrayList<Address> addresses=null;
        try {
            // An IOException leaves addresses null, so both strings stay empty.
            addresses=(ArrayList) gCoder.getFromLocation(lat,lon,1);
        } catch (IOException e) {e.printStackTrace();}
        if (null!=addresses&&addresses.size()>0) {
            Address address = addresses.get(0);
            addStr1=address.getPremises();//prefer the premises, fall back to address lines
            if (null==addStr1) {
                addStr1=address.getAddressLine(0);
                // The second address line is only used when the first is non-null; otherwise
                // addStr1 may be null and addStr2 stays empty.
                if (null!=addStr1&&null!=address.getAddressLine(1)) addStr2=address.getAddressLine(1);
            }

        }
        return new String[]{addStr1,addStr2};
    }
    @Override
    protected void onPostExecute(String[] addStr) {
        final String addStr1=addStr[0];
        final String addStr2=addStr[1];
        SP.Editor e=SP.getDef().edit();
        e.putString("LAST_ME_ADDRESS1",addStr1);
        e.putString("LAST_ME_ADDRESS2",addStr2);
        // The time is written even when the lookup found nothing, so empty results are stored with
        // a fresh timestamp.
        e.putLong("LAST_ME_ADDRESS_TIME",System.currentTimeMillis());
        e.apply();
    }
}
