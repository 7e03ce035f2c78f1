/*
 * Turns a click on an app link inside rich text into a detail-reload request posted on the default
 * EventBus. The span carries a pair of an id and a numeric type. The type is resolved through
 * FilterableOfferTypeEnum and picks the detail kind, while the id is passed through unchanged. Any
 * reaction to the click happens in subscribers to the event; this class only posts.
 */
package com.taldatra.app.widgets;

import com.google.common.base.Optional;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Events.EventDetailReload;
import com.onegravity.rteditor.spans.AppLinkSpan;
import com.onegravity.rteditor.utils.AppLinkClickHandler;

import org.greenrobot.eventbus.EventBus;

public class AppLinkClinkHandlerImpl implements AppLinkClickHandler {

    @Override
    public void handleAppLinkClick(AppLinkSpan spannableObject) {
        // Nothing is posted when the span has no value, or when either half of the pair is null.
        if (spannableObject.getValue() != null) {
            Long id = spannableObject.getValue().first;
            Integer type = spannableObject.getValue().second;
            if (id != null && type != null) {
                // Points, towns and tracks are the only handled kinds; any other resolved type
                // leaves every branch false, so the click does nothing.
                FilterableOfferTypeEnum filterableOfferTypeEnum = FilterableOfferTypeEnum.findByValue(type);
                if (filterableOfferTypeEnum == FilterableOfferTypeEnum.POINTS) {
                    // The three posts differ only in the DetailTypeEnum argument. The id sits in
                    // the eleventh position and every other argument is fixed, so a change to the
                    // event's constructor must be made in all three.
                    EventBus.getDefault().post(new EventDetailReload(
                            DetailTypeEnum.POINT,
                            EventDetailReload.Type.LINK,
                            null,
                            null,
                            Optional.absent(),
                            Optional.absent(),
                            null,
                            null,
                            null,
                            null,
                            id,
                            Optional.absent(),
                            Optional.absent(),
                            true,
                            true
                    ));
                } else if (filterableOfferTypeEnum == FilterableOfferTypeEnum.TOWNS) {
                    EventBus.getDefault().post(new EventDetailReload(
                            DetailTypeEnum.TOWN,
                            EventDetailReload.Type.LINK,
                            null,
                            null,
                            Optional.absent(),
                            Optional.absent(),
                            null,
                            null,
                            null,
                            null,
                            id,
                            Optional.absent(),
                            Optional.absent(),
                            true,
                            true
                    ));
                } else if (filterableOfferTypeEnum == FilterableOfferTypeEnum.TRACKS) {
                    EventBus.getDefault().post(new EventDetailReload(
                            DetailTypeEnum.TRACK,
                            EventDetailReload.Type.LINK,
                            null,
                            null,
                            Optional.absent(),
                            Optional.absent(),
                            null,
                            null,
                            null,
                            null,
                            id,
                            Optional.absent(),
                            Optional.absent(),
                            true,
                            true
                    ));
                }
            }
        }
    }
}
