/*
 * Shows an EventCrouton as a card-styled Crouton in the given activity. ALERT events are first
 * reported to the analytics tracker as non-fatal exceptions, and any attached exception is
 * printed. Throttled events are dropped while an equal one was shown recently, using static state
 * shared by all calls. The style picks the card colour, icon and text colour, and the anchor view
 * depends on the "ACTIVE_FRAGMENT" preference and on which views the activity holds. Existing
 * croutons are cancelled before the new one shows, and the event is then removed from the default
 * EventBus's sticky events.
 */
package com.taldatra.app.util;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.taldatra.app.R;
import com.taldatra.app.activity.FragmentSwitchingActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.util.Events.EventCrouton;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.greenrobot.eventbus.EventBus;

public final class CroutonUtil
{
    /**
     * Only the most recent throttled event is remembered, so two different throttled events that
     * alternate are each shown every time.
     */
    private static EventCrouton mThrottledEventShown = null;
    private static long mLastThrottledEventShownTime;

    public static void showCrouton (final Activity activity, final EventCrouton event)
    {
        if (event.getStyle() == Style.ALERT)
        {
            final Tracker tracker = MyApplication.getInstance().getDefaultTracker();
            tracker.send (
                new HitBuilders.ExceptionBuilder()
                    .setDescription (event.getText() +
                        ((event.getException() != null) ? event.getException().toString() : ""))
                    .setFatal (false)
                    .build());
        }

        if (event.getException() != null)
        {
            event.getException().printStackTrace();
        }

        if (event.getThrottled())
        {
            long now = System.currentTimeMillis();

            if (mThrottledEventShown != null && event.equals (mThrottledEventShown))
            {
                // The window is 3,000,000 ms, that is 50 minutes, measured from when the equal
                // event was last shown. A suppressed call does not reset the time.
                if (now - mLastThrottledEventShownTime < 3000000)
                {
                    return;
                }
                else
                {
                    mThrottledEventShown = event;
                    mLastThrottledEventShownTime = now;
                }
            }
            else
            {
                mThrottledEventShown = event;
                mLastThrottledEventShownTime = now;
            }
        }

        // The defaults match the ALERT branch, so a style other than the three checked still gets
        // the alert look.
        int background = R.color.crouton_card_background_color_alert;
        int icon = R.drawable.ic_clear_white_24dp;
        int color = R.color.White;

        // Select style
        if (event.getStyle() == Style.INFO)
        {
            background = R.color.crouton_card_background_color_info;
            icon = R.drawable.ic_lightbulb_outline_black_24dp;
            color = R.color.Black;
        }
        else if (event.getStyle() == Style.CONFIRM)
        {
            background = R.color.crouton_card_background_color_confirm;
            icon = R.drawable.ic_done_black_24dp;
            color = R.color.Black;
        }
        else if (event.getStyle() == Style.ALERT)
        {
            background = R.color.crouton_card_background_color_alert;
            icon = R.drawable.ic_clear_white_24dp;
            color = R.color.White;
        }

        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        final View v = mInflater.inflate (R.layout.card_crouton, null);
        CardView cardView = (CardView) v.findViewById (R.id.card_crouton_id);
        cardView.setCardBackgroundColor (activity.getResources ().getColor (background));
        ImageView imageView = (ImageView) v.findViewById (R.id.card_thumbnail_image);
        imageView.setImageResource (icon);
        TextView textView = (TextView) v.findViewById (R.id.card_text);
        Spannable spannable = new SpannableStringBuilder (event.getText ());
        // The span covers the whole text, so the chosen colour applies to every character.
        spannable.setSpan (new ForegroundColorSpan (activity.getResources ().getColor (color)), 0, event.getText ().length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText (spannable);

        // Default crouton anchor
        int anchorId = R.id.crouton_anchor;

        // The map and user-detail fragments have fixed anchors. Otherwise the checks below run in
        // order and the last match wins: the order anchor beats listContainer, which beats the
        // photo-detail anchor. The order anchor also needs a fragment tagged with the fragment
        // number as text.
        int activeFragment = SP.getDef ().getInt ("ACTIVE_FRAGMENT", Constants.DEFAULT_FRAGMENT);
        if (activeFragment == FragmentSwitchingActivity.CASE_MAP)
        {
            anchorId = R.id.crouton_anchor_map;
        }
        else if (activeFragment == FragmentSwitchingActivity.CASE_DETAIL_USER)
        {
            anchorId = R.id.crouton_anchor_detail_user;
        }
        else
        {

            if ((activity.findViewById (R.id.crouton_anchor_photo_detail) != null))
            {
                anchorId = R.id.crouton_anchor_photo_detail;
            }

            if ((activity.findViewById (R.id.listContainer) != null))
            {
                anchorId = R.id.listContainer;
            }

            if ((activity.getFragmentManager ().findFragmentByTag (String.valueOf (activeFragment)) != null) &&
                    activity.findViewById (R.id.crouton_anchor_order) != null)
            {
                anchorId = R.id.crouton_anchor_order;
            }
        }

        // Remove all active croutons before adding another
        Crouton.cancelAllCroutons ();
        // The card view is attached under anchorId rather than at the activity's default position.
        final Crouton crouton = Crouton.make (activity, v, anchorId);
        // A duration carried by the event overrides the default duration from resources.
        if (event.getDurationMsec ().isPresent ())
        {
            crouton.setConfiguration (new Configuration.Builder ().setDuration (event.getDurationMsec ().get ()).build ());
        }
        else
        {
            crouton.setConfiguration (new Configuration.Builder ().setDuration (activity.getResources ().getInteger (R.integer.crouton_duration_default_msec)).build ());
        }
        crouton.show ();

        // Remove from the event bus
        EventBus.getDefault ().removeStickyEvent (event);
    }
}
