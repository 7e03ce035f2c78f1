/*
 * Picks a thumbnail drawable for a track, either by name prefix or by id range, loading it through
 * the application instance; a null result means nothing matched.
 */
package com.taldatra.app.adapters.lists;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;

public class TracksAdapter{

    /**
     * Prefixes are checked in the order CA, OR, WA and are case-sensitive, so a name such as "ca1"
     * or "NV1" gives null; name must not be null.
     */
    public static Drawable getIconForTrack(String name) {
        Drawable ret = null;
        if(name.startsWith("CA")){
            ret = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ca_state2_thumb);
        }else if(name.startsWith("OR")){
            ret = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.or_state2_thumb);
        }else if(name.startsWith("WA")){
            ret = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.wa_state2_thumb);
        }
        return ret;
    }

    public static Drawable getIconForTrack(long track_id) {
        Drawable ret = null;
        // Ranges are contiguous and inclusive at the top: every id up to 163176, including zero
        // and negatives, gives ca_state2_thumb, 163177 to 199150 gives or_state2_thumb, 199151 to
        // 238306 gives wa_state2_thumb, and anything larger returns null.
        if(track_id<=163176){
            ret = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ca_state2_thumb);
        }else if(track_id>163176 && track_id<=199150){
            ret = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.or_state2_thumb);
        }else if(track_id>199150 && track_id<=238306){
            ret = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.wa_state2_thumb);
        }
        return ret;
    }


}
