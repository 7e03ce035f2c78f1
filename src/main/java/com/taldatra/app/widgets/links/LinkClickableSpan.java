/*
 * A span that links to a point, track or town by id, drawn according to the background it sits on.
 * On a non-focusable view, a click outside edit mode posts an EventDetailReload on EventBus for
 * the matching detail type. On a focusable view, a click instead looks up the point's name on a
 * background thread and posts it as an EventCrouton. The getters expose the constructor values
 * unchanged.
 */
package com.taldatra.app.widgets.links;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventDetailReload;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;

import de.keyboardsurfer.android.widget.crouton.Style;

import org.greenrobot.eventbus.EventBus;

public class LinkClickableSpan extends ClickableSpan {


    /**
     * All three fields are final, so a span's target and colour are fixed at construction.
     */
    private final long mId;
    private final FilterableOfferTypeEnum mTargetType;
    private final BgColor mBgColor;

    public enum BgColor {
        LIGHT_BACKGROUND,
        DARK_BACKGROUND
    }

    public LinkClickableSpan(long id, FilterableOfferTypeEnum mTargetType, BgColor bgColor) {
        this.mId = id;
        this.mTargetType = mTargetType;
        this.mBgColor = bgColor;
    }

    /**
     * Defaults to LIGHT_BACKGROUND.
     */
    public LinkClickableSpan(long id, FilterableOfferTypeEnum mTargetType) {
        this.mId = id;
        this.mTargetType = mTargetType;
        this.mBgColor = BgColor.LIGHT_BACKGROUND;
    }


    /**
     * super is not called, so ClickableSpan's link colour and underline are not applied. On a
     * light background only the colour changes and underlining is left as the paint already has
     * it. A dark background gets yellow, underlined text.
     */
    @Override
    public void updateDrawState(TextPaint ds) {

        if (mBgColor == BgColor.LIGHT_BACKGROUND) {
            ds.setColor(Color.BLUE);
        }
        else if (mBgColor == BgColor.DARK_BACKGROUND) {
            ds.setColor(Color.YELLOW);
            ds.setUnderlineText(true);
        }
    }

    public void onClick(View view) {

        if (!view.isFocusable()) {

            // The edit state is read from default shared preferences, falling back to NOT_EDITING.
            // Any other state makes the click do nothing.
            EditState editState = EditState.findByValue(SP.getDef().getInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING));

            if (editState == EditState.NOT_EDITING) {
                // The POINTS event uses the longer constructor with two extra Double optionals. A
                // target type other than the three handled posts nothing.
                if (mTargetType == FilterableOfferTypeEnum.POINTS) {
                    EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.POINT,
                            EventDetailReload.Type.LINK, null, null, Optional.<Double>absent(), Optional.<Double>absent(),
                            null, null, null, null,  mId, Optional.<Integer>absent(), Optional.<Integer>absent(),
                            true, true));
                } else if (mTargetType == FilterableOfferTypeEnum.TRACKS) {
                    EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.TRACK,
                            EventDetailReload.Type.LINK, null, null, null, null,  mId, Optional.<Integer>absent(), Optional.<Integer>absent(), true, true));
                } else if (mTargetType == FilterableOfferTypeEnum.TOWNS) {
                    EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.TOWN,
                            EventDetailReload.Type.LINK, null, null, null, null,  mId, Optional.<Integer>absent(), Optional.<Integer>absent(), true, true));
                }
            }
        } else {


            // The content query runs off the UI thread, in the USERINPUT_DB_WRITER group.
            ThreadPoolAsyncTask<Void, Void, Void> task = new ThreadPoolAsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... args) {




                    // mId is a long, so the concatenated SQL holds only digits. In SQLite, a bare
                    // column next to MAX takes its value from the row holding that maximum, so
                    // name comes from the highest version.
                    String sql = "SELECT name, MAX(version) FROM points WHERE id="
                            + mId;

                    Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon()
                            .appendQueryParameter("rawquery", sql).build();


                    // try-with-resources closes the cursor on every path and accepts a null
                    // cursor.
                    try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri,  null, null, null, null)) {

                        if (c != null && !c.isClosed()) {

                             if (c.moveToFirst()) {

                                 String name =
                                        c.getString(c.getColumnIndexOrThrow("name"));

                                // Posted from the background thread; which thread a subscriber
                                // runs on depends on its EventBus ThreadMode.
                                EventBus.getDefault().post(new EventCrouton("Link to " + name , Style.INFO));
                            }
                        }
                    }
                    return null;
                }
            };

            task.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER);




        }

    }

    /**
     * Returns the target id given to the constructor.
     */
    public long getId_2() {
        return mId;
    }

    public FilterableOfferTypeEnum getTargetType() {
        return mTargetType;
    }

    public BgColor getBgColor() {
        return mBgColor;
    }


}
