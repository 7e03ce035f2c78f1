/*
 * Turns the rows of a feed cursor into clickable cards in a RecyclerView, with an optional loading
 * card before and after the rows, chosen from the wrapped cursor's offset, limit and available
 * count. On bind, setCardFromCursor copies one row's columns into the holder's reusable
 * FeedCursorCard, and setCardText builds the text: the user's name in bold, a sentence describing
 * the event with an inline icon, and a footer giving the age and location. The card is stored as
 * the view's tag, so a click opens a popup menu whose items depend on the event type. Each menu
 * choice posts EventBus events carrying the card's ids, coordinates and keys. The activity passed
 * to the constructor is kept in a static field, which the static text builder needs for resources
 * and image spans.
 */
package com.taldatra.app.adapters.lists;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.MenuRes;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.taldatra.app.R;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.filtering.FilteredCursorWrapper;
import com.taldatra.app.filtering.FilteredCursorWrapperWCount;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.AttributeName;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EventType;
import com.taldatra.app.util.Events.EventDetailReload;
import com.taldatra.app.util.Events.EventDetailUserReloadUser;
import com.taldatra.app.util.Events.EventScrollListAndShow;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.Events.EventShowOnElevProfile;
import com.taldatra.app.util.Events.EventShowOnMap;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.Utils;
import com.taldatra.app.util.format.MileageFormatter;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.widgets.treecards.junctions.FeedThumbnail;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

public class LeaderboardAdapter extends BaseRecyclerCursorAdapter {

    /**
     * The two view types this adapter produces; onCreateViewHolder throws for any other value, and
     * getItemViewType returns only these.
     */
    public static final int TYPE_LOADING = Integer.MIN_VALUE + 1;
    public static final int TYPE_REGULAR = Integer.MIN_VALUE + 2;

    /**
     * Static so that the static setCardText can reach resources and build ImageSpans; it is set by
     * the constructor, so setCardText must not run before an adapter has been constructed.
     */
    private static Activity mActivityContext = null;
    /**
     * Filled from the default display in the constructor; shared by every instance because it is
     * static.
     */
    private static final DisplayMetrics dm = new DisplayMetrics();
    /**
     * One span instance, attached to the bold name at the start of every card text built by
     * setCardText.
     */
    private static final StyleSpan BOLD_STYLE = new StyleSpan(Typeface.BOLD);
    /**
     * Reused buffer that Strings.prettyMsecAge fills with the age text; setCardText copies it into
     * a new footer right after filling it, so its contents only need to last for one call.
     */
    private static final StringBuilder prettyAgeSB = new StringBuilder();

    /**
     * Non-null only while a popup is showing; cardClicked opens a new menu only when this is null,
     * and the dismiss listener clears it.
     */
    private PopupMenu mPopupMenu = null;


    /**
     * Plain holder for the values of one cursor row, filled by setCardFromCursor on each bind and
     * read again by the menu handlers after a click.
     */
    private static class FeedCursorCard{
        EventType eventtype;
        long user_id;
        long point_id;
        long resource_id;
        int late6;
        int lone6;
        String ks;
        String vs;
        String displayname;
        CharSequence title;
        CharSequence mainmiles;
        /**
         * Built by setCardText: the bold display name followed by the event sentence, with an
         * ImageSpan in place of the '*' marker.
         */
        SpannableStringBuilder text;
        /**
         * Age text with two leading spaces, plus " at <mileage>" when the row has coordinates and
         * the preference allows it.
         */
        StringBuilder footer;
        /**
         * Drawable resource from getFooterIcon; it is 0 for event types that switch does not list.
         */
        int footerIcon;
    }

    /**
     * Caches the card's views plus one FeedCursorCard and one FeedThumbnail per holder, so binding
     * reuses them instead of allocating new ones per row.
     */
    public static class FeedCardViewHolder extends RecyclerView.ViewHolder {
        private final CardView mCardView;
        private final TextView mTitleView;
        private final TextView mFooterView;
        private final ImageView mThumbnailView;
        private final FeedCursorCard mFeedCursorCard;
        private final FeedThumbnail mFeedThumbnail;

        public FeedCardViewHolder(View v) {
            super(v);
            mCardView = (CardView) v.findViewById(R.id.card_view);
            mTitleView = (TextView) v.findViewById(R.id.card_header_inner_simple_title);
            mFooterView = (TextView) v.findViewById(R.id.card_header_inner_footer);
            mThumbnailView = (ImageView) v.findViewById(R.id.card_thumbnail_image);
            // This card object is what the card view carries as its tag after binding, so a click
            // always reads the values of the row last bound to this holder.
            mFeedCursorCard = new FeedCursorCard();
            mFeedThumbnail = new FeedThumbnail();

        }

        CardView getCardView() { return mCardView; }

        FeedCursorCard getFeedCursorCard() { return mFeedCursorCard; }

        TextView getTitleView() { return mTitleView; }

        TextView getFooterView() { return mFooterView; }

        ImageView getThumbnailView() { return mThumbnailView; }

        FeedThumbnail getFeedThumbnail() { return mFeedThumbnail; }

    }


    /**
     * Stores the activity in the static field and reads the display metrics into the shared dm
     * before any binding happens.
     */
    public LeaderboardAdapter(Activity activityContext, SimpleRecyclerViewFragment<Cursor> simpleRecyclerViewFragment) {
        super(activityContext, simpleRecyclerViewFragment);
        mActivityContext = activityContext;
        mActivityContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    /**
     * Reads the FeedCursorCard that onBindViewHolder put on the card view; the tag is null until
     * the card has been bound, and then the click does nothing.
     */
    private void cardClicked(View v) {
        FeedCursorCard feedCursorCard = (FeedCursorCard) v.getTag();

        if (feedCursorCard != null) {
            // Only one popup at a time; further clicks are ignored until the dismiss listener sets
            // the field back to null.
            if (mPopupMenu == null) {
                mPopupMenu = new PopupMenu(mActivityContext, v);
                // The menu resource must be inflated before enableDisableMenuItems, which walks
                // the inflated items and hides those that do not fit this event type.
                mPopupMenu.inflate(getPopupMenuResource(feedCursorCard.eventtype, feedCursorCard.user_id));
                enableDisableMenuItems(mPopupMenu, feedCursorCard.eventtype);
                Utils.setPopupIconsEnabled(mPopupMenu);
                mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The listener holds the card object, not a copy of its values, so it acts
                        // on whatever that card object holds when the item is chosen.
                        return doOnMenuItemClicked(feedCursorCard, item);
                    }
                });
                mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        // prevent opening multiple popupmenu on the fast consecutive clicks
                        mPopupMenu = null;
                    }
                });
                // Shows the menu anchored to the clicked card view.
                mPopupMenu.show();
            }
        }
    }

    @Override
    public FeedCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        FeedCardViewHolder holder;

        // Loading rows use a layout without click listeners; only regular cards open the popup
        // menu.
        if(viewType == TYPE_LOADING) {
            CardView cardView = (CardView) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_feed_list_cursor_layout_loadingonly, viewGroup, false);
            holder = new FeedCardViewHolder(cardView);
        } else
        if(viewType == TYPE_REGULAR) {
            CardView cardView = (CardView) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_leaderboard, viewGroup, false);
            // Returning false leaves the long press unconsumed, so a normal click may follow; the
            // null check on mPopupMenu in cardClicked keeps that second call from opening another
            // menu.
            cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    cardClicked(v);
                    return false;
                }
            });
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cardClicked(v);
                }
            });
            holder = new FeedCardViewHolder(cardView);
        } else {
            // Reached for any view type other than the two constants, which getItemViewType never
            // returns.
            throw new IllegalStateException();
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        // Zero when there is no cursor or it is closed; otherwise it adds the loading rows to the
        // row count. For example, with offset 20, limit 50 and 100 available, both loading rows
        // show and 30 rows give 32 items.
        int itemcount = 0;
        if (mCursor != null
                && ! mCursor.isClosed() ) {

            int countCursor = mCursor.getCount();
            // item loading at the beginning
            int countStartLoading = showLoadingHeader() ? 1 : 0;
            // item loading at the end
            int countEndLoading = showLoadingFooter() ? 1 : 0;

            itemcount = (countStartLoading + countCursor + countEndLoading);
        }
        return itemcount;
    }


    /**
     * True when the window of rows starts after the first available row, so rows exist above it;
     * the cast requires mCursor to be a FilteredCursorWrapperWCount.
     */
    public boolean showLoadingHeader(){
        return ((FilteredCursorWrapperWCount)mCursor).getInputOffset() > 0;
    }

    /**
     * True when offset plus limit is below the available count. For example, offset 0, limit 50
     * and 100 available gives 50 < 100, so a loading footer follows the rows.
     */
    public boolean showLoadingFooter(){
        return ((FilteredCursorWrapperWCount)mCursor).getInputOffset() + ((FilteredCursorWrapperWCount)mCursor).getInputLimit()
                < ((FilteredCursorWrapperWCount)mCursor).getAvailableCount();
    }

    /**
     * Needs a non-null cursor. Position 0 is the loading header when there is one, and the footer
     * sits just past the last row, at the row count plus one when a header shifts everything down.
     */
    @Override
    public int getItemViewType(int position) {
        boolean hasReachedTop = ! showLoadingHeader();
        boolean hasReachedBottom = ! showLoadingFooter();

        boolean isLoadingHeader = !hasReachedTop && position == 0;
        // With 30 rows and a header, the footer is at position 31; without a header it is at
        // position 30.
        boolean isLoadingFooter = !hasReachedBottom && position == mCursor.getCount() + (hasReachedTop ? 0 : 1);

        return isLoadingHeader || isLoadingFooter ? TYPE_LOADING : TYPE_REGULAR;
    }

    @Override
    public long getItemId(int position) {
        // -1 is returned for a missing or closed cursor, for positions out of range, and for both
        // loading rows, so those rows share one id.
        long hash = -1;

        if (mCursor == null
                || mCursor.isClosed()
                || position < 0
                || position >= getItemCount()
                || (showLoadingFooter() && position == (getItemCount() - 1))
                || (showLoadingHeader() && position == 0) )
            return hash;

        // Turns an adapter position into a cursor row index by skipping the header row.
        if (showLoadingHeader())
            position--;

        // Locks the wrapped cursor when there is one, so the move and the column reads below
        // happen under the same lock as any other code that locks that cursor object.
        Cursor cursor = mCursor;
        if ( mCursor instanceof FilteredCursorWrapper) {
            cursor = ((FilteredCursorWrapper) mCursor).getWrappedCursor();
        }

        synchronized( cursor )
        {
            mCursor.moveToPosition(position);

            EventType eventtype = EventType.findByValue(mCursor.getInt(mCursor.getColumnIndexOrThrow("eventtype")));
            // Crumb rows are identified by their newvalue column, event type and user; every other
            // row uses _id, event type, user and committime.
            if(eventtype == EventType.USERCRUMB){
                long updated = mCursor.getLong(mCursor.getColumnIndexOrThrow("newvalue"));
                long user_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("user_id"));
                hash = getHashCode(updated, eventtype.convert(), user_id);
            }else {
                long _id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
                long user_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("user_id"));
                long committime = mCursor.getLong(mCursor.getColumnIndexOrThrow("committime"));
                hash = getHashCode(_id, eventtype.convert(), user_id, committime);
            }
        }

        return hash;
    }

    /**
     * Folds each long into an int by XOR-ing its high and low halves, then combines the values
     * with the 17/37 scheme. For example, id 5, type 2 and user 3 give 17*37+5=634, 634*37+2=23460
     * and 23460*37+3=868023.
     */
    public static int getHashCode(final long id, final int eventtype, final long user_id)
    {
        int hash = 17;
        hash = hash * 37 + (int)(id ^ (id >>> 32));
        hash = hash * 37 + eventtype;
        hash = hash * 37 + (int)(user_id ^ (user_id >>> 32));
        return hash;
    }

    /**
     * Same scheme as the three-value overload with one more step for the fourth value, so the
     * result depends on all four and on their order.
     */
    public static int getHashCode(final long id, final int eventtype, final long user_id, final long changeset_id)
    {
        int hash = 17;
        hash = hash * 37 + (int)(id ^ (id >>> 32));
        hash = hash * 37 + eventtype;
        hash = hash * 37 + (int)(user_id ^ (user_id >>> 32));
        hash = hash * 37 + (int)(changeset_id ^ (changeset_id >>> 32));
        return hash;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        // Same guard as getItemId; a missing cursor or a stale position leaves the view as it was.
        if (mCursor == null
                || mCursor.isClosed()
                || pos < 0
                || pos >= getItemCount() )
            return;

        ((FeedCardViewHolder) viewHolder).itemView.setTag(R.id.VIEW_TYPE_TAG, viewHolder.getItemViewType());

        // Loading cards have nothing to bind beyond the view type tag set above.
        if(viewHolder.getItemViewType() != TYPE_LOADING) {
            int position = pos;

            // Subtracts one from the adapter position when a loading header occupies position 0.
            if (showLoadingHeader())
                position--;

            Cursor cursor = mCursor;
            if ( mCursor instanceof FilteredCursorWrapper) {
                cursor = ((FilteredCursorWrapper) mCursor).getWrappedCursor();
            }
            // The cursor position is shared state, so the move, the reads in setCardFromCursor and
            // the use of the card all stay inside this lock.
            synchronized( cursor )
            {
                mCursor.moveToPosition(position);
                FeedCursorCard feedCursorCard = ((FeedCardViewHolder) viewHolder).getFeedCursorCard();

                // Fills the holder's card from the current row, including its text and footer
                // built by setCardText.
                setCardFromCursor(feedCursorCard, mCursor);

                TextView tv = ((FeedCardViewHolder) viewHolder).getTitleView();
                TextView ftv = ((FeedCardViewHolder) viewHolder).getFooterView();

                tv.setText(feedCursorCard.text);
                ftv.setText(feedCursorCard.footer);

                Drawable footer_icon_drawable = ftv.getContext().getResources().getDrawable(feedCursorCard.footerIcon);
                // The icon is sized to 17dp in pixels; at density 2.0 that gives 34 by 34 pixels,
                // drawn to the left of the footer text.
                float scale = ftv.getContext().getResources().getDisplayMetrics().density;
                footer_icon_drawable.setBounds(0, 0, (int)(17*scale), (int)(17*scale));
                ftv.setCompoundDrawables(footer_icon_drawable, null, null, null);
                ImageView iv = ((FeedCardViewHolder) viewHolder).getThumbnailView();
                FeedThumbnail mFeedThumbnail = ((FeedCardViewHolder) viewHolder).getFeedThumbnail();
                // Loads the user's image into the thumbnail through the holder's own
                // FeedThumbnail.
                mFeedThumbnail.loadImage(iv, feedCursorCard.user_id);

                CardView cardView = ((FeedCardViewHolder) viewHolder).getCardView();
                // Sets the tag last, after the card holds this row's values, because cardClicked
                // reads it.
                cardView.setTag(feedCursorCard);
            }
        }
    }

    /**
     * Dispatches a chosen menu item to EventBus posts built from the card's values, and always
     * returns true, so the item counts as handled.
     */
    private boolean doOnMenuItemClicked(FeedCursorCard card, MenuItem item) {

        if ( item.getItemId() == R.id.action_photo ) {

            // The photo action maps the photo event types to a detail type; any other event type
            // reaching here throws.
            DetailTypeEnum detailType;
            EventType eventtype = card.eventtype;

            if (eventtype == EventType.POINTPHOTO) {
                detailType =  DetailTypeEnum.POINT;
            } else
            if (eventtype == EventType.TOWNPHOTO) {
                detailType =  DetailTypeEnum.TOWN;
            } else
            if (eventtype == EventType.TRACKPHOTO) {
                detailType =  DetailTypeEnum.TRACK;
            } else
            {
                throw new IllegalStateException("");
            }
            // Writes the resource id, version 0 and the detail type to the default preferences
            // before posting the reload and show-fragment events, so both are posted after the
            // values are saved.
            SP.getDef().edit()
                    .putLong("DETAIL_ID", card.resource_id)
                    .putLong("DETAIL_VERSION", 0)
                    .putInt("DETAIL_TYPE", detailType)
                    .apply();
            EventBus.getDefault().post(new EventDetailReload(detailType, EventDetailReload.Type.REGULAR,
                    card.title, null, card.ks, card.vs,
                    card.point_id, Optional.absent(), Optional.<Boolean>of(true), false, false));
            EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR, 13, Optional.absent(), Optional.absent(), null, Optional.of(0)));

        } else
        if( item.getItemId() == R.id.action_user ) {

            // Opens the user's detail, passing the row's coordinates as well.
            EventBus.getDefault().post(new EventDetailUserReloadUser(card.user_id, card.displayname, Optional.of(card.late6), Optional.of(card.lone6)));

        } else if (item.getItemId() == R.id.action_point) {
            EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.POINT, EventDetailReload.Type.REGULAR,
                    card.title, null, Optional.of(card.late6), Optional.of(card.lone6), card.mainmiles,
                    card.ks, card.vs, null, card.point_id, Optional.absent(),
                    Optional.<Boolean>of(true), true, true));

        } else
        if( item.getItemId() == R.id.action_town ) {

            EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.TOWN, EventDetailReload.Type.REGULAR,
                    card.title, null, card.ks, card.vs,
                    card.point_id, Optional.absent(), Optional.<Boolean>of(true), true, true));

        } else
        if( item.getItemId() == R.id.action_track ) {

            EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.TRACK, EventDetailReload.Type.REGULAR,
                    card.title, null, card.ks, card.vs,
                    card.point_id, Optional.absent(), Optional.<Boolean>of(true), true, true));

        } else if ( item.getItemId() == R.id.action_browse) {

            // Scrolls the list to the card's point id.
            EventBus.getDefault().post(new EventScrollListAndShow(1,
                                                                  card.point_id,
                                                                  Optional.absent()));

        } else if (item.getItemId() == R.id.action_map) {

            // Picks the detail type for the map from the event type's group; for the user event
            // types no map event is posted.
            if(        card.eventtype == EventType.TRACKNEW
                    || card.eventtype == EventType.TRACKPHOTO
                    || card.eventtype == EventType.TRACKREPORT
                    || card.eventtype == EventType.TRACKUPDATE ) {
                // A sticky post keeps the event for subscribers that register after it is sent.
                EventBus.getDefault().postSticky(new EventShowOnMap(EventShowOnMap.Type.REGULAR, card.late6, card.lone6, card.point_id, Optional.absent(), DetailTypeEnum.TRACK));
            } else
            if(        card.eventtype == EventType.POINTNEW
                    || card.eventtype == EventType.POINTPHOTO
                    || card.eventtype == EventType.POINTREPORT
                    || card.eventtype == EventType.POINTUPDATE ) {
                EventBus.getDefault().postSticky(new EventShowOnMap(EventShowOnMap.Type.REGULAR, card.late6, card.lone6, card.point_id, Optional.absent(), DetailTypeEnum.POINT));
            } else
            if(        card.eventtype == EventType.TOWNNEW
                    || card.eventtype == EventType.TOWNPHOTO
                    || card.eventtype == EventType.TOWNREPORT
                    || card.eventtype == EventType.TOWNUPDATE ) {
                EventBus.getDefault().postSticky(new EventShowOnMap(EventShowOnMap.Type.REGULAR, card.late6, card.lone6, card.point_id, Optional.absent(), DetailTypeEnum.TOWN));
            }

        } else
        if(item.getItemId() == R.id.action_elev_profile) {
            // Sticky, like the map events, with the card's point id.
            EventBus.getDefault().postSticky(new EventShowOnElevProfile(card.point_id, Optional.absent(), false));

        }

        return true;
    }


    /**
     * Chooses the base feed menu, the crumb menu for crumb events, or the crumb menu with a delete
     * entry when the crumb belongs to the user whose id is stored in the default preferences.
     */
    @MenuRes
    private int getPopupMenuResource(EventType eventType, long userId) {
        int popupmenuresource;

        popupmenuresource = R.menu.popup_feed;

        if (eventType == EventType.USERCRUMB) {
            popupmenuresource = R.menu.popup_feed_crumb;
            // Compares against the "id" preference, falling back to Constants.DEFAULT_ME_ID when
            // none is stored.
            if(userId == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)) {
                popupmenuresource = R.menu.popup_feed_crumb_w_delete;
            }
        }

        return popupmenuresource;
    }


    /**
     * Goes through every inflated item and sets its visibility from the event type, so the same
     * menu resource can serve all event types.
     */
    private void enableDisableMenuItems(PopupMenu popupMenu, EventType eventType)
    {
        for( int i = 0; i < popupMenu.getMenu().size(); i++ )
        {
            MenuItem mi = popupMenu.getMenu().getItem(i);

            // The photo entry shows only for point photo events.
            if (mi.getItemId() ==  R.id.action_photo)
            {
                if ( eventType == EventType.POINTPHOTO )
                {
                    mi.setVisible(true);
                }
                else
                {
                    mi.setVisible(false);
                }
            }

            else if (mi.getItemId() ==  R.id.action_point)
            {
                if ( eventType == EventType.POINTNEW
                        || eventType == EventType.POINTUPDATE
                        || eventType == EventType.POINTPHOTO
                        || eventType == EventType.POINTREPORT
                        || eventType == EventType.USERPOINTCONFIRM
                        )
                {
                    mi.setVisible(true);
                }
                else
                {
                    mi.setVisible(false);
                }
            }

            else if (mi.getItemId() ==  R.id.action_town)
            {
                if ( eventType == EventType.TOWNNEW
                        || eventType == EventType.TOWNUPDATE
                        || eventType == EventType.TOWNPHOTO
                        || eventType == EventType.TOWNREPORT
                        || eventType == EventType.USERTOWNCONFIRM
                        )
                {
                    mi.setVisible(true);
                }
                else
                {
                    mi.setVisible(false);
                }
            }

            else if (mi.getItemId() ==  R.id.action_track)
            {
                if ( eventType == EventType.TRACKNEW
                        || eventType == EventType.TRACKUPDATE
                        || eventType == EventType.TRACKPHOTO
                        || eventType == EventType.TRACKREPORT
                        || eventType == EventType.USERTRACKCONFIRM
                        )
                {
                    mi.setVisible(true);
                }
                else
                {
                    mi.setVisible(false);
                }
            }

            else if (mi.getItemId() ==  R.id.action_browse
                    || mi.getItemId() ==  R.id.action_map
                    || mi.getItemId() ==  R.id.action_elev_profile ) {
                if ( eventType == EventType.USERNEW
                        || eventType == EventType.USERUPDATE
                        )
                {
                    mi.setVisible(false);
                }
                else
                {
                    mi.setVisible(true);
                }
            } else {
                // Any item not matched above is always visible.
                mi.setVisible(true);
            }
        }
    }


    /**
     * Looks up the small icon resource for the ks/vs pair and loads it as a 17-unit bitmap, the
     * same size used for the town and track icons.
     */
    private static Bitmap getSingleIconBitmapSmall(String ks, String vs) {
        int res = Attributes.getInstance().getSingleIconResourceSmall(ks, vs);
        Bitmap bmp = Attributes.getInstance().getBitmap(res, 17);
        return bmp;
    }


    /**
     * Maps each event type to its footer drawable; types not listed keep 0.
     */
    @DrawableRes
    private static int getFooterIcon(EventType eventType) {
        int drawableRes = 0;

        switch (eventType) {
            case USERNEW:
                drawableRes = R.drawable.ic_person_add_grey600_24dp;
                break;
            case USERUPDATE:
                drawableRes = R.drawable.ic_contact_mail_grey600_24dp;
                break;
            case USERCRUMB:
                drawableRes = R.drawable.ic_person_pin_grey600_24dp;
                break;
            case POINTNEW:
            case TOWNNEW:
                drawableRes = R.drawable.ic_add_location_grey600_24dp;
                break;
            case TRACKNEW:
                drawableRes = R.drawable.ic_trending_up_grey600_24dp;
                break;
            case POINTUPDATE:
            case TOWNUPDATE:
            case TRACKUPDATE:
                drawableRes = R.drawable.ic_spellcheck_grey600_24dp;
                break;
            case POINTPHOTO:
            case TOWNPHOTO:
            case TRACKPHOTO:
                drawableRes = R.drawable.ic_add_a_photo_grey600_24dp;
                break;
            case POINTREPORT:
            case TOWNREPORT:
            case TRACKREPORT:
                drawableRes = R.drawable.ic_comment_grey600_24dp;
                break;
            case USERPOINTCONFIRM:
            case USERTOWNCONFIRM:
            case USERTRACKCONFIRM:
                drawableRes = R.drawable.ic_check_grey600_18dp;
                break;
        }

        return  drawableRes;
    }


    /**
     * Reads the event type, timestamps, names and attribute columns from the cursor's current row
     * and sets card.footerIcon, card.footer and card.text. It needs the static activity field to
     * have been set by the constructor.
     */
    public static void setCardText(FeedCursorCard card, Cursor cursor, String ks, String vs) {

        EventType eventtype = EventType.findByValue(cursor.getInt(cursor.getColumnIndexOrThrow("eventtype")));

        // Uses the tm column, falling back to committime when tm is null or 0.
        long tm = 0L;
        if(!cursor.isNull(cursor.getColumnIndexOrThrow("tm")))
            tm = cursor.getLong(cursor.getColumnIndexOrThrow("tm"));
        if(tm == 0L)
            tm = cursor.getLong(cursor.getColumnIndexOrThrow("committime"));

        // Fills the shared age buffer from the elapsed milliseconds, passing the not-uploaded
        // string for prettyMsecAge to use.
        Strings.prettyMsecAge( prettyAgeSB, ( System.currentTimeMillis() - tm ), mActivityContext.getResources().getString(R.string.not_uploaded) );

        card.footerIcon = getFooterIcon(eventtype);
        card.footer = new StringBuilder().append("  " + prettyAgeSB);
        // The location is added only when both coordinate columns are non-null, the event is not a
        // crumb (its sentence already gives the place), and the footer preference is true or
        // unset.
        if(!cursor.isNull(cursor.getColumnIndexOrThrow("late6"))
                && !cursor.isNull(cursor.getColumnIndexOrThrow("lone6"))
                && eventtype != EventType.USERCRUMB
                && SP.getDef().getBoolean("SHOW_LOCATION_FOOTER_ON_FEED", true)) {
            card.footer.append(" at " + MileageFormatter.getInstance().toString(cursor, "Trail", 0.1, 2));
        }

        SpannableStringBuilder text = new SpannableStringBuilder();

        String dn = cursor.getString(cursor.getColumnIndexOrThrow("displayname"));
        // Empty or null names become "", so the bold span may cover zero characters.
        if (TextUtils.isEmpty(dn))
            dn = "";
        text.append(dn);
        // Bolds exactly the name appended so far; everything appended later stays regular.
        text.setSpan(BOLD_STYLE, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        String recordname = cursor.getString(cursor.getColumnIndexOrThrow("recordname"));
        if ( TextUtils.isEmpty(recordname) )
            recordname = "";
        String attributename = cursor.getString(cursor.getColumnIndexOrThrow("attributename"));
        String oldvalue = cursor.getString(cursor.getColumnIndexOrThrow("oldvalue"));

        if (eventtype == EventType.USERNEW) {
            String action = " joined TaldaTra";
            text.append(action);
        }

        else if (eventtype == EventType.USERUPDATE) {
            // Reverse case-insensitive order, so the changed attributes are listed from Z to A.
            // Keys that differ only in case fall together.
            final SortedMap<String, String> attributenames_and_oldvalues = new TreeMap<String, String>(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return - lhs.compareToIgnoreCase(rhs);
                }
            });

            List<String> attributenames = new ArrayList<>();
            if ( attributename != null ) {
                // attributename holds numeric attribute codes joined by the record separator; each
                // code is turned into its AttributeName text, and a code that does not parse as an
                // integer throws.
                List<String> strList = Splitter.on(Constants.RECORD_SEPARATOR_STRING).trimResults().splitToList(attributename);
                for (String s : strList) {
                    attributenames.add( AttributeName.findByValue(Integer.parseInt(s)).toString() );
                }
            }

            List<String> oldvalues = new ArrayList<>();
            if ( oldvalue != null ) {
                oldvalues = Splitter.on(Constants.RECORD_SEPARATOR_STRING).trimResults().splitToList(oldvalue);
            }

            // Pairs names with old values only up to the shorter list, so any extra entries are
            // dropped.
            int size = Math.min(attributenames.size(), oldvalues.size());

            for (int i = 0; i < size; i++) {

                // The first old value seen for a name is kept, and a later duplicate replaces it
                // only when that value is null.
                if (!attributenames_and_oldvalues.containsKey(attributenames.get(i)))
                {
                    attributenames_and_oldvalues.put(attributenames.get(i), oldvalues.get(i));
                }
                else
                {
                    if (oldvalues.get(i) == null)
                    {
                        attributenames_and_oldvalues.put(attributenames.get(i), oldvalues.get(i));
                    }
                }
            }

            String gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
            // The possessive falls back to "his/her" when gender is neither "male" nor "female".
            String possessive = "his/her";
            if (TextUtils.equals(gender, "male"))
                possessive = "his";
            else if (TextUtils.equals(gender, "female"))
                possessive = "her";
            String action = " changed "+ possessive +" ";
            int j = 0;
            for (Map.Entry<String, String> e : attributenames_and_oldvalues.entrySet()) {
                // Only the name attribute shows its old value, as "name (from X)"; other
                // attributes are listed by name alone.
                if ("name".equalsIgnoreCase(e.getKey())) {
                    action += e.getKey() + " (from " + e.getValue()+")";
                } else {
                    action += e.getKey();
                }
                // Three entries give "A, B and C": a comma after each but the last two, and " and
                // " before the last.
                if (j < attributenames_and_oldvalues.size() - 2) {
                    action += ", ";
                } else
                if (j < attributenames_and_oldvalues.size() - 1) {
                    action += " and ";
                }
                j++;
            }
            text.append(action);
        }

        else if (eventtype == EventType.USERCRUMB) {
            // hiker was at ...
            text.append(" was at " + MileageFormatter.getInstance().toString(cursor, "Trail", 0.1, 2) );
        }

        else if (eventtype == EventType.POINTNEW
                || eventtype == EventType.TOWNNEW
                || eventtype == EventType.TRACKNEW) {
            Bitmap bmp = null;
            if (eventtype == EventType.POINTNEW) {
                bmp = getSingleIconBitmapSmall(ks, vs);
            } else
            if (eventtype == EventType.TOWNNEW) {
                bmp = Attributes.getInstance().getBitmap(R.drawable.ic_store_grey600_24dp, 17);
            } else
            if (eventtype == EventType.TRACKNEW) {
                bmp = Attributes.getInstance().getBitmap(R.drawable.ic_trending_up_grey600_24dp, 17);
            }

            // the trailing '*' is replaced by the icon span
            String action = " created new *";
            text.append(action);
            int start = text.length() - 1;
            text.append(" " + recordname);
            ImageSpan imagespan = new ImageSpan(mActivityContext, bmp, ImageSpan.ALIGN_BOTTOM);
            text.setSpan(imagespan, start, start + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        else if (eventtype == EventType.POINTPHOTO
                || eventtype == EventType.TOWNPHOTO
                || eventtype == EventType.TRACKPHOTO) {

            Bitmap bmp = null;
            if (eventtype == EventType.POINTPHOTO) {
                bmp = getSingleIconBitmapSmall(ks, vs);
            } else
                if (eventtype == EventType.TOWNPHOTO) {
                    bmp = Attributes.getInstance().getBitmap(R.drawable.ic_store_grey600_24dp, 17);
                } else
                    if (eventtype == EventType.TRACKPHOTO) {
                        bmp = Attributes.getInstance().getBitmap(R.drawable.ic_trending_up_grey600_24dp, 17);
                    }

            // Photos grouped into one row are counted in eventcount, which switches the sentence
            // to the plural form.
            int eventcount = cursor.getInt(cursor.getColumnIndexOrThrow("eventcount"));
            String action = " added a photo of *";

            if (eventcount > 1)
            {
                action = " added " + eventcount + " photos of *";
            }

            text.append(action);
            int start = text.length() - 1;
            // The span is created before the record name is appended, but it is placed at the
            // start index recorded earlier, so the order does not change which character it
            // covers.
            ImageSpan imagespan = new ImageSpan(mActivityContext, bmp, ImageSpan.ALIGN_BOTTOM);
            text.append(" " + recordname);
            text.setSpan(imagespan, start, start + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        else if (eventtype == EventType.POINTUPDATE
                || eventtype == EventType.TOWNUPDATE
                || eventtype == EventType.TRACKUPDATE) {

            Bitmap bmp = null;
            if (eventtype == EventType.POINTUPDATE) {
                bmp = getSingleIconBitmapSmall(ks, vs);
            } else
            if (eventtype == EventType.TOWNUPDATE) {
                bmp = Attributes.getInstance().getBitmap(R.drawable.ic_store_grey600_24dp, 17);
            } else
            if (eventtype == EventType.TRACKUPDATE) {
                bmp = Attributes.getInstance().getBitmap(R.drawable.ic_trending_up_grey600_24dp, 17);
            }

            String action = "";
            // Ascending case-insensitive order here, so added and updated attributes are listed
            // from A to Z.
            final SortedMap<String, String> attributenames_and_oldvalues = new TreeMap<String, String>(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }
            });
            List<String> attributenames = new ArrayList<>();
            // An empty or null column becomes a single "" entry, so that one empty name and one
            // empty old value still pair up below.
            if ( !TextUtils.isEmpty(attributename) ) {
                List<String> strList = Splitter.on(Constants.RECORD_SEPARATOR_STRING).trimResults().splitToList(attributename);
                for (String s : strList) {
                    attributenames.add(AttributeName.findByValue(Integer.parseInt(s)).toString());
                }
            }
            else {
                attributenames.add("");
            }

            List<String> oldvalues = new ArrayList<>();
            if ( !TextUtils.isEmpty(oldvalue) ) {
                oldvalues = Splitter.on(Constants.RECORD_SEPARATOR_STRING).trimResults().splitToList(oldvalue);
            }
            else {
                oldvalues.add("");
            }
            // Names and old values are paired only when both lists have the same length; otherwise
            // the map stays empty and the sentence is just " for *" followed by the record name.
            if (attributenames.size() == oldvalues.size()) {
                for (int i = 0, size = attributenames.size(); i < size; i++) {

                    if (!attributenames_and_oldvalues.containsKey(attributenames.get(i))) {
                        // Description and coordinate changes get a placeholder old value, so they
                        // always count as updated rather than added and never show their real old
                        // value.
                        if(!AttributeName.POINT_DESCRIPTION.toString().equals(attributenames.get(i))
                                && !AttributeName.POINT_COORDINATES.toString().equals(attributenames.get(i))) {
                            attributenames_and_oldvalues.put(attributenames.get(i), oldvalues.get(i));
                        }
                        else
                        {
                            attributenames_and_oldvalues.put(attributenames.get(i), "dummyoldvalue");
                        }
                    } else {
                        if (oldvalues.get(i) == null) {
                            attributenames_and_oldvalues.put(attributenames.get(i), oldvalues.get(i));
                        }
                    }
                }
            }

            // An entry with an empty old value counts as added; one with a non-empty value counts
            // as updated.
            int n_added = 0;
            int n_updated = 0;

            for (Map.Entry<String, String> entry : attributenames_and_oldvalues.entrySet()) {
                if (TextUtils.isEmpty(entry.getValue())) {
                    n_added++;
                } else {
                    n_updated++;
                }
            }

            if (n_added > 0) {

                String first_attributename = "";
                for (Map.Entry<String, String> e : attributenames_and_oldvalues.entrySet()) {
                    if (TextUtils.isEmpty(e.getValue())) {
                        first_attributename = e.getKey();
                        break;
                    }
                }
                // The first added name gets "a ", "an " before a vowel, or no article for the
                // hours and coordinates names.
                String article = "a ";
                if (first_attributename.equalsIgnoreCase(AttributeName.POINT_HOURS.toString())
                        || first_attributename.equalsIgnoreCase(AttributeName.POINT_COORDINATES.toString())) {
                    article = "";
                } else if (first_attributename.toLowerCase().startsWith("a")
                            || first_attributename.toLowerCase().startsWith("e")
                            || first_attributename.toLowerCase().startsWith("i")
                            || first_attributename.toLowerCase().startsWith("o")
                            || first_attributename.toLowerCase().startsWith("u")) {
                    article = "an ";
                }
                // Only the first added name is lowercased here; the names appended after it keep
                // their case.
                action = " added " + article + first_attributename.toLowerCase();

                // k starts at 1 because the first name is already written. With three added names
                // the result is "first, B and C"; with two it is "first and B".
                int k = 1;
                for (Map.Entry<String, String> e : attributenames_and_oldvalues.entrySet()) {
                    if (TextUtils.isEmpty(e.getValue()) && !e.getKey().equals(first_attributename)) {
                        if (k < n_added - 1) {
                            action += ", " + e.getKey();
                            k++;
                        } else {
                            action += " and " + e.getKey();
                            k++;
                        }
                    }
                }
            }

            if (n_updated > 0) {
                // Two or more added names are joined to the updates with ", and"; a single added
                // name with " and"; with nothing added, the updated part makes up the whole
                // sentence.
                if (n_added >= 2) {
                    action += ", and updated the ";
                } else
                    if (n_added > 0) {
                        action += " and updated the ";
                    } else {
                        action = " updated the ";
                    }

                // Joins the updated names the same way as the USERUPDATE list: three names give
                // "A, B and C".
                int k = 0;
                for (Map.Entry<String, String> e : attributenames_and_oldvalues.entrySet()) {
                    if (!TextUtils.isEmpty(e.getValue())) {
                        action += e.getKey();
                        if (k < n_updated - 2) {
                            action += ", ";
                        } else if (k < n_updated - 1) {
                            action += " and ";
                        }
                        k++;
                    }
                }
            }

            // The trailing '*' marks where the icon goes, and the record name follows it after a
            // space.
            action += " for *";
            text.append(action);
            int start = text.length() - 1;
            text.append(" " + recordname);
            ImageSpan imagespan = new ImageSpan(mActivityContext, bmp, ImageSpan.ALIGN_BOTTOM);
            text.setSpan(imagespan, start, start + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        else if (eventtype == EventType.POINTREPORT
                || eventtype == EventType.TOWNREPORT
                || eventtype == EventType.TRACKREPORT) {

            Bitmap bmp = null;
            if (eventtype == EventType.POINTREPORT) {
                bmp = getSingleIconBitmapSmall(ks, vs);
            } else
            if (eventtype == EventType.TOWNREPORT) {
                bmp = Attributes.getInstance().getBitmap(R.drawable.ic_store_grey600_24dp, 17);
            } else
            if (eventtype == EventType.TRACKREPORT) {
                bmp = Attributes.getInstance().getBitmap(R.drawable.ic_trending_up_grey600_24dp, 17);
            }

            // Report and confirmation sentences use the same '*' marker and icon span as the other
            // place events.
            String action = " reported on *";
            text.append(action);
            int start = text.length() - 1;
            text.append(" " + recordname);
            ImageSpan imagespan = new ImageSpan(mActivityContext, bmp, ImageSpan.ALIGN_BOTTOM);
            text.setSpan(imagespan, start, start + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        else if (eventtype == EventType.USERPOINTCONFIRM
                || eventtype == EventType.USERTOWNCONFIRM
                || eventtype == EventType.USERTRACKCONFIRM) {

            Bitmap bmp = null;
            if (eventtype == EventType.USERPOINTCONFIRM) {
                bmp = getSingleIconBitmapSmall(ks, vs);
            } else
            if (eventtype == EventType.USERTOWNCONFIRM) {
                bmp = Attributes.getInstance().getBitmap(R.drawable.ic_store_grey600_24dp, 17);
            } else
            if (eventtype == EventType.USERTRACKCONFIRM) {
                bmp = Attributes.getInstance().getBitmap(R.drawable.ic_trending_up_grey600_24dp, 17);
            }

            String action = " confirmed a report on *";
            text.append(action);
            int start = text.length() - 1;
            text.append(" " + recordname);
            ImageSpan imagespan = new ImageSpan(mActivityContext, bmp, ImageSpan.ALIGN_BOTTOM);
            text.setSpan(imagespan, start, start + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // Replaces any earlier text on the reused card; for event types matched by no branch, only
        // the bold name remains.
        card.text = text;
    }


    /**
     * Copies every column the menu handlers need into the card, then builds the text from the same
     * row, so the cursor must stay on that row until setCardText returns.
     */
    private void setCardFromCursor(FeedCursorCard card, Cursor cursor) {
        card.eventtype = EventType.findByValue(cursor.getInt(cursor.getColumnIndexOrThrow("eventtype")));
        card.user_id = cursor.getLong(cursor.getColumnIndexOrThrow("user_id"));
        card.point_id = cursor.getLong(cursor.getColumnIndexOrThrow("point_id"));
        card.resource_id = cursor.getLong(cursor.getColumnIndexOrThrow("resource_id"));
        // Coordinates are read as ints; null coordinate columns are read here too, while
        // setCardText checks them for null before using them.
        card.late6 = cursor.getInt(cursor.getColumnIndexOrThrow("late6"));
        card.lone6 = cursor.getInt(cursor.getColumnIndexOrThrow("lone6"));
        card.title = cursor.getString(cursor.getColumnIndexOrThrow("recordname"));
        // The mileage text computed here is what the point menu action passes to
        // EventDetailReload.
        card.mainmiles = MileageFormatter.getInstance().toString(cursor, "Trail", 0.1, 2);
        card.ks = cursor.getString(cursor.getColumnIndexOrThrow("ks"));
        card.vs = cursor.getString(cursor.getColumnIndexOrThrow("vs"));
        card.displayname = cursor.getString(cursor.getColumnIndexOrThrow("displayname"));

        setCardText(card, cursor, card.ks, card.vs);
    }

}
