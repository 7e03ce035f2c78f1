/*
 * Binds the rows of a feed cursor to card views in a RecyclerView, turning each row's event type
 * and columns into a styled sentence, a footer with age and location, and a small thumbnail. The
 * cursor is a FilteredCursorWrapperWCount window over a larger result. When that window starts
 * after zero, an extra loading card comes before the data rows, and when it ends before the
 * available count, one comes after them, so adapter positions run one ahead of cursor positions
 * whenever the header is shown. onBindViewHolder locks the underlying cursor, moves it, and copies
 * the row into the holder's FeedCursorCard through setCardFromCursor and setCardText, then stores
 * that card as the CardView tag. A click or long click reads the tag back to build a popup menu
 * whose choices are posted as EventBus events. Stable ids are int hashes of identifying columns
 * from getHashCode, and findPosition searches rows by the same hash.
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
import android.text.style.DynamicDrawableSpan;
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
import com.taldatra.app.asynctasks.SaveThanksTask;
import com.taldatra.app.filtering.FilteredCursorWrapper;
import com.taldatra.app.filtering.FilteredCursorWrapperWCount;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.AttributeName;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EventType;
import com.taldatra.app.util.Events.EventCrouton;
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
import com.taldatra.hamp.type.VoteType;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

public class FeedAdapter extends BaseRecyclerCursorAdapter {
	/**
	 * onCreateViewHolder accepts only these two view types and throws IllegalStateException for
	 * any other value returned by getItemViewType.
	 */
	public static final int TYPE_LOADING = Integer.MIN_VALUE + 1;
	public static final int TYPE_REGULAR = Integer.MIN_VALUE + 2;

	/**
	 * Static, so every instance and the static setCardText share it, and each constructor call
	 * overwrites it with its activity. setCardText uses it for string resources and to build
	 * ImageSpans, so an adapter must be constructed before any card text is built.
	 */
	private static Activity mActivityContext = null;
	private PopupMenu mPopupMenu = null;
	/**
	 * Filled with the default display's metrics by the constructor and shared by all instances.
	 */
	private static final DisplayMetrics dm = new DisplayMetrics();
	/**
	 * One bold span object is reused for the display name of every card.
	 */
	private static final StyleSpan BOLD_STYLE = new StyleSpan(Typeface.BOLD);
	/**
	 * Shared scratch buffer that Strings.prettyMsecAge writes the age text into; setCardText
	 * copies its contents into the footer right away, so it only holds meaningful text between
	 * those two steps.
	 */
	private static final StringBuilder prettyAgeSB = new StringBuilder();

	public FeedAdapter(Activity activity_context, SimpleRecyclerViewFragment<Cursor> binder) {
		super(activity_context, binder);
		mActivityContext = activity_context;
		mActivityContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	/**
	 * Snapshot of one cursor row, owned by a single view holder and overwritten on each bind. The
	 * same object is set as the CardView tag, so menu handlers read these values after the cursor
	 * has moved on to other rows.
	 */
	private static class FeedCursorCard {
		SpannableStringBuilder text;
		StringBuilder footer;
		@DrawableRes int footerIcon;
		CharSequence title;
		CharSequence mainmiles;
		long user_id;
		long point_id;
		long resource_id;
		int late6;
		int lone6;
		String ks;
		String vs;
		EventType eventtype;
		String displayname;
	}

	/**
	 * Looks up the card's child views once and creates one FeedCursorCard and one FeedThumbnail
	 * per holder, which are reused for every row the holder shows.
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
			mCardView       = (CardView) v.findViewById(R.id.card_view);
			mTitleView      = (TextView) v.findViewById(R.id.card_header_inner_simple_title);
			mFooterView     = (TextView) v.findViewById(R.id.card_header_inner_footer);
			mThumbnailView  = (ImageView) v.findViewById(R.id.card_thumbnail_image);

			mFeedCursorCard = new FeedCursorCard();
			mFeedThumbnail  = new FeedThumbnail();
		}

		CardView getCardView() {
			return mCardView;
		}

		FeedCursorCard getFeedCursorCard() { return mFeedCursorCard; }

		TextView getTitleView() {
			return mTitleView;
		}

		TextView getFooterView() {
			return mFooterView;
		}

		ImageView getThumbnailView() {
			return mThumbnailView;
		}

		FeedThumbnail getFeedThumbnail() {
			return mFeedThumbnail;
		}
	}

	@Override
	public FeedCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		FeedCardViewHolder vh = null;
		if (viewType == TYPE_LOADING) {
			final CardView v = (CardView) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.card_feed_list_cursor_layout_loadingonly, parent, false);
			vh = new FeedCardViewHolder(v);
		} else if (viewType == TYPE_REGULAR) {
			final CardView cv = (CardView) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.card_feed_list_cursor_layout, parent, false);


			cv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					cardClicked(v);
					// Returning false leaves the long press unconsumed, so the click listener may
					// also fire on release; the mPopupMenu guard in cardClicked keeps that second
					// call from opening another menu.
					return false;
				}
			});
			cv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cardClicked(v);
				}
			});
			vh = new FeedCardViewHolder(cv);
		} else {
			throw new IllegalStateException();
		}

		return vh;
	}

	//return an extra row for loading
	@Override
	public int getItemCount() {
		int count = 0;
		if (mCursor != null && ! mCursor.isClosed()) {
			count = mCursor.getCount();

			count += showLoadingHeader() ? 1 : 0;
			count += showLoadingFooter() ? 1 : 0;
		}
		return count;
	}

	public boolean showLoadingHeader() {
		// Casts without checking, so mCursor must be a non-null FilteredCursorWrapperWCount. The
		// header shows whenever rows before the current window exist, e.g. an input offset of 100.
		return (((FilteredCursorWrapperWCount)mCursor).getInputOffset() > 0);
	}

	public boolean showLoadingFooter() {
		// The footer shows when rows remain past the window. For example, offset 100 plus limit 50
		// is 150, which is below an available count of 180, so it is true; with 150 available it
		// is false.
		return (((FilteredCursorWrapperWCount)mCursor).getInputOffset() + ((FilteredCursorWrapperWCount)mCursor).getInputLimit()
				< ((FilteredCursorWrapperWCount)mCursor).getAvailableCount());
	}

	@Override
	public int getItemViewType(int pos) {
		// Both flags are read once per call. Example with 50 cursor rows and both loaders:
		// position 0 and position 51 are loading, and positions 1 to 50 are regular. Without the
		// header, the footer sits at position 50.
		final boolean loading_header_shown = showLoadingHeader();
		final boolean loading_footer_shown = showLoadingFooter();

		if ((pos == 0 && loading_header_shown)
				|| (loading_footer_shown && (loading_header_shown ?
				pos == (mCursor.getCount() + 1) : pos == mCursor.getCount())))
		{
			return TYPE_LOADING;
		}
		return TYPE_REGULAR;
	}

	/**
	 * Returns a hash of the row's identifying columns, or -1 for loading rows and invalid positions.
	 */
	@Override
	public long getItemId(int pos) {
		long ret = -1;
		// Returns -1 for positions outside the adapter range and for a null or closed cursor.
		if (mCursor != null && ! mCursor.isClosed() && pos >= 0 && pos < getItemCount()) {
			// The footer is checked first. With both loaders, the footer is the last position and
			// the header is position 0, and neither reaches the cursor.
			if (showLoadingFooter() && pos == getItemCount() - 1) {
				return ret;
			} else if (showLoadingHeader() && pos == 0) {
				return ret;
			} else {
				if (showLoadingHeader()) {
					// Converts the adapter position to a cursor position; without this every row
					// would be read one place too late.
					pos--;
				}
				Cursor unwrappedCursor = mCursor;
				if (mCursor instanceof FilteredCursorWrapper) {
					unwrappedCursor = ((FilteredCursorWrapper) mCursor).getWrappedCursor();
				}
				// The lock is taken on the underlying cursor rather than on the wrapper. Moving
				// the position and reading the columns happen inside it, so code that locks the
				// same object cannot move the shared cursor in between.
				synchronized (unwrappedCursor) {
					mCursor.moveToPosition(pos);
					final EventType eventtype = EventType.findByValue(mCursor.getInt(
							mCursor.getColumnIndexOrThrow("eventtype")));
					// Crumb rows are identified by their newvalue column, used as a time, together
					// with the user id. All other rows are identified by point_id, resource_id and
					// _id. The int hash is widened to long, so two different rows can share an id.
					if (eventtype == EventType.USERCRUMB) {
						final long tm = mCursor.getLong(mCursor.getColumnIndexOrThrow("newvalue"));
						final long user_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("user_id"));
						ret = getHashCode(tm, eventtype.convert(), user_id);
					} else {
						final long rec_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("point_id"));
						final long mediarec_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("resource_id"));
						final long changeset_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
						ret = getHashCode(rec_id, eventtype.convert(), mediarec_id, changeset_id);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Folds each long into an int by XOR-ing its high and low halves, then combines the values
	 * with the multiplier 37 starting from 17; int overflow wraps silently. Example (5, 3, 7):
	 * 37*17+5 = 634, 37*634+3 = 23461, 37*23461+7 = 868064. Argument order changes the result.
	 */
	public static int getHashCode(long bigLong1, int int2, long bigLong3) {
		int result = 17;
		int intValue1 = (int) (bigLong1 ^ (bigLong1 >>> 32));
		result = 37 * result + intValue1;
		result = 37 * result + int2;
		int intValue3 = (int) (bigLong3 ^ (bigLong3 >>> 32));
		result = 37 * result + intValue3;
		return result;
	}
	/**
	 * Same chain as the three-argument form with one more folded long, so a row hashed with four
	 * values only matches a three-value hash by coincidence.
	 */
	public static int getHashCode(long bigLong1, int int2, long bigLong3, long bigLong4) {
		int result = 17;
		int intValue1 = (int) (bigLong1 ^ (bigLong1 >>> 32));
		result = 37 * result + intValue1;
		result = 37 * result + int2;
		int intValue3 = (int) (bigLong3 ^ (bigLong3 >>> 32));
		result = 37 * result + intValue3;
		int intValue4 = (int) (bigLong4 ^ (bigLong4 >>> 32));
		result = 37 * result + intValue4;
		return result;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
		// The view type is stored on the item view under VIEW_TYPE_TAG before anything else, so
		// loading cards are tagged too but receive no other binding.
		if (mCursor != null && ! mCursor.isClosed() && pos >= 0 && pos < getItemCount()) {
			((FeedCardViewHolder)vh).itemView.setTag(R.id.VIEW_TYPE_TAG, vh.getItemViewType());
			if (vh.getItemViewType() != TYPE_LOADING) {
				if (showLoadingHeader()) {
					// Same adapter-to-cursor shift as in getItemId.
					pos--;
				}
				Cursor unwrappedCursor = mCursor;
				if (mCursor instanceof FilteredCursorWrapper) {
					unwrappedCursor = ((FilteredCursorWrapper) mCursor).getWrappedCursor();
				}
				synchronized (unwrappedCursor) {
					// Moving the cursor, reading the row and building the text all stay inside the
					// lock, because setCardFromCursor reads from the cursor's current position.
					mCursor.moveToPosition(pos);
					FeedCursorCard c = ((FeedCardViewHolder)vh).getFeedCursorCard();
					setCardFromCursor(c, mCursor);

					TextView tv1 = ((FeedCardViewHolder)vh).getTitleView();
					TextView tv2 = ((FeedCardViewHolder)vh).getFooterView();

					tv1.setText(c.text);
					tv2.setText(c.footer);
					//set the icon with size
					Drawable footer_icon_drawable = tv2.getContext().getResources().getDrawable(c.footerIcon);
					// The icon is scaled to 17 dp in pixels, e.g. density 2.0 gives 34 by 34
					// pixels, and is placed to the left of the footer text.
					float density = tv2.getContext().getResources().getDisplayMetrics().density;
					footer_icon_drawable.setBounds(0, 0, (int)(17 * density), (int)(17 * density));
					tv2.setCompoundDrawables(footer_icon_drawable, null, null, null);

					ImageView iv = ((FeedCardViewHolder) vh).getThumbnailView();
					((FeedCardViewHolder) vh).getFeedThumbnail().loadImage(iv, c.user_id);
					//set properties
					CardView cv = ((FeedCardViewHolder) vh).getCardView();
					// cardClicked reads this tag back. It is the holder's reused FeedCursorCard,
					// so it always reflects the row bound most recently.
					cv.setTag(c); // whole card

				}
			}
		}
	}

	/**
	 * Maps the chosen menu item to an action for the row captured in c, and always returns true so
	 * the click counts as handled. Item ids not listed here do nothing.
	 */
	private boolean doOnMenuItemClicked(FeedCursorCard c, MenuItem mi) {
		if (mi.getItemId() == R.id.action_thank) {
			EventBus.getDefault().post(new EventCrouton("Thanks! We'll let " + c.displayname + " know!", Style.CONFIRM));
			// Records a helpful vote for the row's user and point, timestamped now, on the
			// user-input database writer thread group; the confirmation crouton is posted first,
			// without waiting for the write.
			SaveThanksTask savethanks_task = new SaveThanksTask(VoteType.VOTE_HELPFUL, c.user_id, c.point_id, 0, System.currentTimeMillis());
			savethanks_task.executeOnThreadGroup( com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER, new Void[0]);
		} else if (mi.getItemId() == R.id.action_photo) {
			// Only the three photo event types map to a detail type and any other type throws.
			// enableDisableMenuItems shows the photo item only for POINTPHOTO.
			final DetailTypeEnum datatype;
			if (c.eventtype == EventType.POINTPHOTO) {
				datatype = DetailTypeEnum.POINT;
			} else if (c.eventtype == EventType.TOWNPHOTO) {
				datatype = DetailTypeEnum.TOWN;
			} else if (c.eventtype == EventType.TRACKPHOTO) {
				datatype = DetailTypeEnum.TRACK;
			} else {
				throw new IllegalStateException("");
			}
			// The detail id, version 0 and type are written to the default preferences before the
			// reload and show-fragment events are posted, which puts them in place before either
			// event is sent.
			SP.getDef().edit()
					.putLong("DETAIL_ID", c.resource_id)
					.putLong("DETAIL_VERSION", 0)
					.putInt("DETAIL_TYPE", datatype).apply();
			EventBus.getDefault().post(new EventDetailReload(datatype, EventDetailReload.Type.REGULAR, c.title,
					null, c.ks, c.vs, c.point_id, Optional.<String>absent(), Optional.of(true), false, false));
			EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR, 13, Optional.absent(), Optional.absent(), null, Optional.of(0)));
		} else if (mi.getItemId() == R.id.action_user) {
			EventBus.getDefault().post(new EventDetailUserReloadUser(c.user_id, c.displayname, Optional.of(c.late6), Optional.of(c.lone6)));
		} else if (mi.getItemId() == R.id.action_point) {
			EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.POINT, EventDetailReload.Type.REGULAR, c.title,
					null, Optional.of(c.late6), Optional.of(c.lone6), c.mainmiles, c.ks, c.vs, null, c.point_id, Optional.<String>absent(), Optional.of(true), true, true));
		} else if (mi.getItemId() == R.id.action_town) {
			EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.TOWN, EventDetailReload.Type.REGULAR, c.title, null,
					c.ks, c.vs, c.point_id, Optional.<String>absent(), Optional.of(true), true, true));
		} else if (mi.getItemId() == R.id.action_track) {
			EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.TRACK, EventDetailReload.Type.REGULAR, c.title, null,
					c.ks, c.vs, c.point_id, Optional.<String>absent(), Optional.of(true), true, true));
		} else if (mi.getItemId() == R.id.action_browse) {
			EventBus.getDefault().post(new EventScrollListAndShow(1, c.point_id, Optional.absent()));
		} else if (mi.getItemId() == R.id.action_map) {
			// Sticky posts stay with EventBus, so a map subscriber that registers later still
			// receives the request. Event types outside the track, point and town groups post
			// nothing.
			if (c.eventtype == EventType.TRACKNEW || c.eventtype == EventType.TRACKPHOTO ||
					c.eventtype == EventType.TRACKREPORT || c.eventtype == EventType.TRACKUPDATE) {
				EventBus.getDefault().postSticky(new EventShowOnMap(EventShowOnMap.Type.REGULAR, c.late6, c.lone6, c.point_id, Optional.<String>absent(), DetailTypeEnum.TRACK));
			} else if (c.eventtype == EventType.POINTNEW || c.eventtype == EventType.POINTPHOTO ||
					c.eventtype == EventType.POINTREPORT || c.eventtype == EventType.POINTUPDATE) {
				EventBus.getDefault().postSticky(new EventShowOnMap(EventShowOnMap.Type.REGULAR, c.late6, c.lone6, c.point_id, Optional.<String>absent(), DetailTypeEnum.POINT));
			} else if (c.eventtype == EventType.TOWNNEW || c.eventtype == EventType.TOWNPHOTO ||
					c.eventtype == EventType.TOWNREPORT || c.eventtype == EventType.TOWNUPDATE) {
				EventBus.getDefault().postSticky(new EventShowOnMap(EventShowOnMap.Type.REGULAR, c.late6, c.lone6, c.point_id, Optional.<String>absent(), DetailTypeEnum.TOWN));
			}
		} else if (mi.getItemId() == R.id.action_elev_profile) {
			EventBus.getDefault().postSticky(new EventShowOnElevProfile(c.point_id, Optional.<String>absent(), false));
		}
		return true;
	}

	/**
	 * Ignores cards whose tag is still null because they have not been bound. It also ignores
	 * clicks while a menu is open: mPopupMenu stays non-null until the dismiss listener clears it.
	 */
	private void cardClicked(final View cv) {
		FeedCursorCard vh_tag = (FeedCursorCard) cv.getTag();
		if (vh_tag != null && mPopupMenu == null) {
			// The row is captured as c for the item-click callback, so the menu acts on the card
			// that was clicked even if the view is later rebound.
			final FeedCursorCard c = (FeedCursorCard) cv.getTag();
			mPopupMenu = new PopupMenu(mActivityContext, cv);
			mPopupMenu.inflate(getPopupMenuResource(c.eventtype, c.user_id));
			enableDisableMenuItems(mPopupMenu, c);
			Utils.setPopupIconsEnabled(mPopupMenu);

			mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem mi) {
					return doOnMenuItemClicked(c, mi);
				}
			});
			mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu menu) {
					mPopupMenu = null;
				}
			});
			mPopupMenu.show();
		}
	}

	/**
	 * Every non-crumb event uses popup_feed. A crumb uses the crumb menu, or its variant with
	 * delete when the crumb's user id equals the stored "id" preference (Constants.DEFAULT_ME_ID
	 * when unset).
	 */
	private @MenuRes int getPopupMenuResource(EventType eventType, long user_id) {
		int popupMenuRes = R.menu.popup_feed;
		if (eventType == EventType.USERCRUMB) {
			popupMenuRes = R.menu.popup_feed_crumb;
			if (user_id == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)) {
				popupMenuRes = R.menu.popup_feed_crumb_w_delete;
			}
		}
		return popupMenuRes;
	}
	/**
	 * Visits every item of the inflated menu and sets its visibility from the event type; items
	 * not matched below are always shown. The thank title is built by string concatenation, so a
	 * null display name appears as "null".
	 */
	private void enableDisableMenuItems(PopupMenu popupMenu, FeedCursorCard c) {
		final EventType eventtype = c.eventtype;
		for (int i = 0; i < popupMenu.getMenu().size(); i++) {
			MenuItem mi = popupMenu.getMenu().getItem(i);
			if (mi.getItemId() == R.id.action_thank) {
				// Thanking is hidden for user joins, user profile updates and crumbs, and shown
				// for every other type.
				if (eventtype == EventType.USERNEW || eventtype == EventType.USERUPDATE || eventtype == EventType.USERCRUMB) {
					mi.setVisible(false);
				} else {
					mi.setVisible(true);
					mi.setTitle("Thank " + c.displayname + "!");
				}
			}
			else if (mi.getItemId() == R.id.action_photo) {
				if (eventtype == EventType.POINTPHOTO) {
					mi.setVisible(true);
				} else {
					mi.setVisible(false);
				}
			}
			else if (mi.getItemId() == R.id.action_point) {
				if (eventtype == EventType.POINTNEW ||
						eventtype == EventType.POINTUPDATE ||
						eventtype == EventType.POINTPHOTO ||
						eventtype == EventType.POINTREPORT ||
						eventtype == EventType.USERPOINTCONFIRM) {
					mi.setVisible(true);
				} else {
					mi.setVisible(false);
				}
			}
			else if (mi.getItemId() == R.id.action_town) {
				if (eventtype == EventType.TOWNNEW ||
						eventtype == EventType.TOWNUPDATE ||
						eventtype == EventType.TOWNPHOTO ||
						eventtype == EventType.TOWNREPORT ||
						eventtype == EventType.USERTOWNCONFIRM) {
					mi.setVisible(true);
				} else {
					mi.setVisible(false);
				}
			}
			else if (mi.getItemId() == R.id.action_track) {
				if (eventtype == EventType.TRACKNEW ||
						eventtype == EventType.TRACKUPDATE ||
						eventtype == EventType.TRACKPHOTO ||
						eventtype == EventType.TRACKREPORT ||
						eventtype == EventType.USERTRACKCONFIRM) {
					mi.setVisible(true);
				} else {
					mi.setVisible(false);
				}
			}
			else if (mi.getItemId() == R.id.action_browse || mi.getItemId() == R.id.action_map || mi.getItemId() == R.id.action_elev_profile) {
				// Browse, map and elevation-profile items are hidden only for user joins and
				// profile updates; crumbs keep them.
				if (eventtype == EventType.USERNEW || eventtype == EventType.USERUPDATE) {
					mi.setVisible(false);
				} else {
					mi.setVisible(true);
				}
			}
			else {
				mi.setVisible(true);
			}
		}
	}

	/**
	 * Looks up the small icon resource for the keyword and value pair and asks Attributes for its
	 * bitmap at size 17, the size used for the town and track icons as well.
	 */
	private static Bitmap getSingleIconBitmapSmall(String ks, String vs) {
		int res_id = Attributes.getInstance().getSingleIconResourceSmall(ks, vs);
		Bitmap bmp = Attributes.getInstance().getBitmap(res_id, 17);
		return bmp;
	}

	/**
	 * Event types without a case here return 0.
	 */
	private static @DrawableRes int getFooterIcon(EventType eventtype) {
		int res_id;
		switch (eventtype) {
			case POINTNEW:
			case TOWNNEW:		res_id = R.drawable.ic_add_location_grey600_24dp; break;
			case POINTUPDATE:
			case TOWNUPDATE:	res_id = R.drawable.ic_spellcheck_grey600_24dp; break;
			case POINTPHOTO:
			case TOWNPHOTO:		res_id = R.drawable.ic_add_a_photo_grey600_24dp; break;
			case POINTREPORT:
			case TOWNREPORT:	res_id = R.drawable.ic_comment_grey600_24dp; break;

			case TRACKNEW:		res_id = R.drawable.ic_trending_up_grey600_24dp; break;
			case TRACKPHOTO:	res_id = R.drawable.ic_add_a_photo_grey600_24dp; break;
			case TRACKUPDATE:	res_id = R.drawable.ic_spellcheck_grey600_24dp; break;
			case TRACKREPORT:	res_id = R.drawable.ic_comment_grey600_24dp; break;

			case USERNEW:		res_id = R.drawable.ic_person_add_grey600_24dp; break;
			case USERUPDATE:	res_id = R.drawable.ic_contact_mail_grey600_24dp; break;
			case USERPOINTCONFIRM:
			case USERTRACKCONFIRM:
			case USERTOWNCONFIRM: res_id = R.drawable.ic_check_grey600_18dp; break;
			case USERCRUMB:		res_id = R.drawable.ic_person_pin_grey600_24dp; break;

			default:			res_id = 0;
		}
		return res_id;
	}

	/**
	 * Builds the card's footer and title text from the cursor's current row; keyword and value
	 * only choose the point icon. It uses the static activity context and the shared age buffer.
	 */
	public static void setCardText(FeedCursorCard feedcard, Cursor c, String keyword, String value) {
		final EventType eventtype = EventType.findByValue(c.getInt(c.getColumnIndexOrThrow("eventtype")));

		long tm = 0L;
		if (!c.isNull(c.getColumnIndexOrThrow("tm"))) {
			tm = c.getLong(c.getColumnIndexOrThrow("tm"));
		}
		// A null tm column and a stored 0 both fall back to committime.
		if (tm == 0L) {
			tm = c.getLong(c.getColumnIndexOrThrow("committime"));
		}
		// The age is the current time minus tm in milliseconds. The not_uploaded string is handed
		// to the formatter together with it.
		Strings.prettyMsecAge(prettyAgeSB, System.currentTimeMillis() - tm, mActivityContext.getResources().getString(R.string.not_uploaded));

		feedcard.footerIcon = getFooterIcon(eventtype);
		feedcard.footer = new StringBuilder().append("  " + prettyAgeSB);
		// Location is appended only when both coordinate columns are non-null, the row is not a
		// crumb (crumbs put the location in the title instead), and SHOW_LOCATION_FOOTER_ON_FEED
		// is on, which is its default.
		if (!c.isNull(c.getColumnIndexOrThrow("late6")) && !c.isNull(c.getColumnIndexOrThrow("lone6"))
				&& (eventtype != EventType.USERCRUMB) && SP.getDef().getBoolean("SHOW_LOCATION_FOOTER_ON_FEED", true)) {
			feedcard.footer.append(" at " + MileageFormatter.getInstance().toString(c, "Trail", 0.1, 2));
		}

		final SpannableStringBuilder record_title_ssb = new SpannableStringBuilder();
		String displayname = c.getString(c.getColumnIndexOrThrow("displayname"));
		// A null or empty display name becomes an empty string, which leaves the bold span empty.
		if (TextUtils.isEmpty(displayname)) {
			displayname = "";
		}
		record_title_ssb.append(displayname);
		// INCLUSIVE_EXCLUSIVE makes the bold span stop at the end of the name, so the action text
		// appended after it stays regular.
		record_title_ssb.setSpan(BOLD_STYLE, 0, record_title_ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		String recordname = c.getString(c.getColumnIndexOrThrow("recordname"));
		if (TextUtils.isEmpty(recordname)) {
			recordname = "";
		}
		String attributename = c.getString(c.getColumnIndexOrThrow("attributename"));
		String oldvalue = c.getString(c.getColumnIndexOrThrow("oldvalue"));

		if (eventtype == EventType.USERNEW) {
			String action = " joined TaldaTra";
			record_title_ssb.append(action);
		} else if (eventtype == EventType.USERUPDATE) {
			String action;

			// The reversed, case-insensitive comparator lists attribute names from Z to A, and
			// names differing only in case share one entry.
			SortedMap<String, String> attributenames_and_oldvalues = new TreeMap<>(new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return -lhs.compareToIgnoreCase(rhs);
				}
			});

			List<String> attributenames = new ArrayList<>();
			if (attributename != null) {
				// Each separated piece must be an integer id known to AttributeName; a non-numeric
				// piece throws NumberFormatException.
				List<String> result = Splitter.on(Constants.RECORD_SEPARATOR_STRING).trimResults().splitToList(attributename);
				for (String strDbId: result) {
					attributenames.add(AttributeName.findByValue(Integer.parseInt(strDbId)).toString());
				}
			}

			List<String> oldvalues = new ArrayList<>();
			if (oldvalue != null) {
				oldvalues = Splitter.on(Constants.RECORD_SEPARATOR_STRING).trimResults().splitToList(oldvalue);
			}

			// Names and old values are paired by index up to the shorter list. For a repeated name
			// the first value stays, since Guava's Splitter never yields null elements.
			for (int i = 0, size = Math.min(attributenames.size(), oldvalues.size()); i < size; i++) {
				if (!attributenames_and_oldvalues.containsKey(attributenames.get(i))) {
					attributenames_and_oldvalues.put(attributenames.get(i), oldvalues.get(i));
				} else {
					if (oldvalues.get(i) == null) {
						attributenames_and_oldvalues.put(attributenames.get(i), oldvalues.get(i));
					}
				}
			}

			String gender = c.getString(c.getColumnIndexOrThrow("gender"));
			String possessive = "his/her";
			// "male" gives "his", "female" gives "her", and any other value or null gives
			// "his/her".
			if (TextUtils.equals(gender, "male")) {
				possessive = "his";
			} else if (TextUtils.equals(gender, "female")) {
				possessive = "her";
			}
			action = " changed " + possessive + " ";
			int i = 0;
			// Joins the entries with commas and a final " and ", and shows the old value only for
			// an entry named "name". Example in descending order photo, name (old value Old), bio:
			// " changed his photo, name (from Old) and bio".
			for (Map.Entry<String, String> e: attributenames_and_oldvalues.entrySet()) {
				if ("name".equalsIgnoreCase(e.getKey())) {
					action += e.getKey() + " (from " + e.getValue() + ")";
				} else {
					action += e.getKey();
				}
				if (i < attributenames_and_oldvalues.size() - 2) {
					action += ", ";
				} else if (i < attributenames_and_oldvalues.size() - 1) {
					action += " and ";
				}
				i++;
			}
			record_title_ssb.append(action);
		} else if (eventtype == EventType.USERCRUMB) {
			// Crumbs carry their location in the title rather than in the footer.
			record_title_ssb.append(" was at " + MileageFormatter.getInstance().toString(c, "Trail", 0.1, 2));
		} else if (eventtype == EventType.POINTNEW || eventtype == EventType.TOWNNEW || eventtype == EventType.TRACKNEW) {
			String action;

			Bitmap bmp = null;
			if (eventtype == EventType.POINTNEW) {
				bmp = getSingleIconBitmapSmall(keyword, value);
			} else if (eventtype == EventType.TOWNNEW) {
				bmp = Attributes.getInstance().getBitmap(R.drawable.ic_store_grey600_24dp , 17);
			} else if (eventtype == EventType.TRACKNEW) {
				bmp = Attributes.getInstance().getBitmap(R.drawable.ic_trending_up_grey600_24dp , 17);
			}
			// The trailing asterisk is a placeholder that the ImageSpan below replaces with the
			// record's icon.
			action = " created new *";
			record_title_ssb.append(action);
			// length minus one is the index of the asterisk just appended, taken before the record
			// name is added. The same pattern is used for every record event below.
			int start = record_title_ssb.length() - 1;
			record_title_ssb.append(" " + recordname);

			ImageSpan imagespan = new ImageSpan(mActivityContext, bmp, DynamicDrawableSpan.ALIGN_BOTTOM);
			record_title_ssb.setSpan(imagespan, start, start + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		} else if (eventtype == EventType.POINTPHOTO || eventtype == EventType.TOWNPHOTO || eventtype == EventType.TRACKPHOTO) {
			String action;

			Bitmap bmp = null;
			if (eventtype == EventType.POINTPHOTO) {
				bmp = getSingleIconBitmapSmall(keyword, value);
			} else if (eventtype == EventType.TOWNPHOTO) {
				bmp = Attributes.getInstance().getBitmap(R.drawable.ic_store_grey600_24dp , 17);
			} else if (eventtype == EventType.TRACKPHOTO) {
				bmp = Attributes.getInstance().getBitmap(R.drawable.ic_trending_up_grey600_24dp , 17);
			}
			int eventcount = c.getInt(c.getColumnIndexOrThrow("eventcount"));
			// Counts of 0 or 1 give the singular text; 3 gives " added 3 photos of *".
			if (eventcount <= 1) {
				action = " added a photo of *";
				record_title_ssb.append(action);
			} else {
				action = " added " + eventcount + " photos of *";
				record_title_ssb.append(action);
			}
			int start = record_title_ssb.length() - 1;
			ImageSpan imagespan = new ImageSpan(mActivityContext, bmp, DynamicDrawableSpan.ALIGN_BOTTOM);

			record_title_ssb.append(" " + recordname);
			record_title_ssb.setSpan(imagespan, start, start + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		} else if (eventtype == EventType.POINTUPDATE || eventtype == EventType.TOWNUPDATE || eventtype == EventType.TRACKUPDATE) {
			String action;

			Bitmap bmp = null;
			if (eventtype == EventType.POINTUPDATE) {
				bmp = getSingleIconBitmapSmall(keyword, value);
			} else if (eventtype == EventType.TOWNUPDATE) {
				bmp = Attributes.getInstance().getBitmap(R.drawable.ic_store_grey600_24dp , 17);
			} else if (eventtype == EventType.TRACKUPDATE) {
				bmp = Attributes.getInstance().getBitmap(R.drawable.ic_trending_up_grey600_24dp , 17);
			}
			action = "";
			// Unlike the user-update branch, this comparator sorts names A to Z, ignoring case.
			SortedMap<String, String> attributenames_and_oldvalues = new TreeMap<>(new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareToIgnoreCase(rhs);
				}
			});

			List<String> attributenames = new ArrayList<>();
			// An empty name list or an empty old-value list becomes a single empty entry, which
			// keeps the size comparison below meaningful for blank columns.
			if (! TextUtils.isEmpty(attributename)) {
				List<String> result = Splitter.on(Constants.RECORD_SEPARATOR_STRING).trimResults().splitToList(attributename);
				for (String strDbId : result) {
					attributenames.add(AttributeName.findByValue(Integer.parseInt(strDbId)).toString());
				}
			} else {
				attributenames.add("");
			}

			List<String> oldvalues = new ArrayList<>();
			if (! TextUtils.isEmpty(oldvalue)) {
				oldvalues = Splitter.on(Constants.RECORD_SEPARATOR_STRING).trimResults().splitToList(oldvalue);
			} else {
				oldvalues.add("");
			}

			// When the counts differ, nothing is paired; the map stays empty and the text reduces
			// to " for *" plus the record name.
			if (attributenames.size() == oldvalues.size()) {
				for (int i = 0, size = attributenames.size(); i < size; i++) {
					if (!attributenames_and_oldvalues.containsKey(attributenames.get(i))) {
						// Description and coordinates get a non-empty placeholder value, so they
						// are always reported as updated and never as added.
						if (AttributeName.POINT_DESCRIPTION.toString().equals(attributenames.get(i))
								|| AttributeName.POINT_COORDINATES.toString().equals(attributenames.get(i))) {
							attributenames_and_oldvalues.put(attributenames.get(i), "dummyoldvalue");
						} else {
							attributenames_and_oldvalues.put(attributenames.get(i), oldvalues.get(i));
						}
					} else {
						if (oldvalues.get(i) == null) {
							attributenames_and_oldvalues.put(attributenames.get(i), oldvalues.get(i));
						}
					}
				}
			}

			int n_added = 0;
			int n_updated = 0;
			// An empty old value counts as added and a non-empty one counts as updated.
			for (Map.Entry<String, String> entry: attributenames_and_oldvalues.entrySet()) {
				if (TextUtils.isEmpty(entry.getValue())) {
					n_added++;
				} else {
					n_updated++;
				}
			}
			if (n_added > 0) {
				String article;
				String first_attributename = "";
				for (Map.Entry<String, String> e: attributenames_and_oldvalues.entrySet()) {
					if (TextUtils.isEmpty(e.getValue())) {
						first_attributename = e.getKey();
						break;
					}
				}
				// Hours and coordinates get no article, names starting with a vowel get "an ", and
				// all others get "a ". Only this first name is lowercased.
				if (first_attributename.equalsIgnoreCase(AttributeName.POINT_HOURS.toString())
						|| first_attributename.equalsIgnoreCase(AttributeName.POINT_COORDINATES.toString()))
				{
					article = "";
				} else if (first_attributename.toLowerCase().startsWith("a")
						|| first_attributename.toLowerCase().startsWith("e")
						|| first_attributename.toLowerCase().startsWith("i")
						|| first_attributename.toLowerCase().startsWith("o")
						|| first_attributename.toLowerCase().startsWith("u"))
				{
					article = "an ";
				} else {
					article = "a ";
				}
				action = " added " + article + first_attributename.toLowerCase();

				// the first added attribute is already named, so counting starts at 1
				int i = 1;
				for (Map.Entry<String, String> e: attributenames_and_oldvalues.entrySet()) {
					if (TextUtils.isEmpty(e.getValue())) {
						if (! e.getKey().equals(first_attributename)) {
							if (i < n_added - 1) {
								action += ", " + e.getKey();
							} else {
								action += " and " + e.getKey();
							}
							i++;
						}
					}
				}
			}
			if (n_updated > 0) {
				// Two or more added names take a comma before "and updated". One takes a plain "
				// and ". None replaces action, which is still empty at that point.
				if (n_added >= 2) {
					action += ", and updated the ";
				} else if (n_added > 0) {
					action += " and updated the ";
				} else {
					action = " updated the ";
				}
				// Updated names are joined the same way as user updates, e.g. two names x and y
				// give "x and y", and three give "x, y and z".
				int i = 0;
				for (Map.Entry<String, String> e: attributenames_and_oldvalues.entrySet()) {
					if (! TextUtils.isEmpty(e.getValue())) {
						action += e.getKey();
						if (i < n_updated - 2) {
							action += ", ";
						} else if (i < n_updated - 1) {
							action += " and ";
						}
						i++;
					}
				}
			}
			// The asterisk after "for" becomes the record icon through the same ImageSpan pattern
			// as the other record events.
			action += " for *";
			record_title_ssb.append(action);
			int start = record_title_ssb.length() - 1;
			record_title_ssb.append(" " + recordname);

			ImageSpan imagespan = new ImageSpan(mActivityContext, bmp, DynamicDrawableSpan.ALIGN_BOTTOM);
			record_title_ssb.setSpan(imagespan, start, start + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		} else if (eventtype == EventType.POINTREPORT || eventtype == EventType.TOWNREPORT || eventtype == EventType.TRACKREPORT) {
			String action;
			Bitmap bmp = null;
			if (eventtype == EventType.POINTREPORT) {
				bmp = getSingleIconBitmapSmall(keyword, value);
			} else if (eventtype == EventType.TOWNREPORT) {
				bmp = Attributes.getInstance().getBitmap(R.drawable.ic_store_grey600_24dp , 17);
			} else if (eventtype == EventType.TRACKREPORT) {
				bmp = Attributes.getInstance().getBitmap(R.drawable.ic_trending_up_grey600_24dp , 17);
			}
			action = " reported on *";
			record_title_ssb.append(action);
			int start = record_title_ssb.length() - 1;
			record_title_ssb.append(" " + recordname);

			ImageSpan imagespan = new ImageSpan(mActivityContext, bmp, DynamicDrawableSpan.ALIGN_BOTTOM);
			record_title_ssb.setSpan(imagespan, start, start + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		} else if (eventtype == EventType.USERPOINTCONFIRM || eventtype == EventType.USERTOWNCONFIRM || eventtype == EventType.USERTRACKCONFIRM) {
			String action;
			Bitmap bmp = null;
			if (eventtype == EventType.USERPOINTCONFIRM) {
				bmp = getSingleIconBitmapSmall(keyword, value);
			} else if (eventtype == EventType.USERTOWNCONFIRM) {
				bmp = Attributes.getInstance().getBitmap(R.drawable.ic_store_grey600_24dp , 17);
			} else if (eventtype == EventType.USERTRACKCONFIRM) {
				bmp = Attributes.getInstance().getBitmap(R.drawable.ic_trending_up_grey600_24dp , 17);
			}
			action = " confirmed a report on *";
			record_title_ssb.append(action);
			int start = record_title_ssb.length() - 1;
			record_title_ssb.append(" " + recordname);

			ImageSpan imagespan = new ImageSpan(mActivityContext, bmp, DynamicDrawableSpan.ALIGN_BOTTOM);
			record_title_ssb.setSpan(imagespan, start, start + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		// Replaced on every call, so a card never keeps text from an earlier row.
		feedcard.text = record_title_ssb;
	}

	/**
	 * Reads every field from the cursor's current row, so the cursor must already be positioned;
	 * onBindViewHolder calls it inside the cursor lock. The ks and vs columns also serve as the
	 * keyword and value for the point icon in setCardText.
	 */
	private void setCardFromCursor(FeedCursorCard c, Cursor cursor) {
		//set properties on card object
		c.eventtype = EventType.findByValue(cursor.getInt(cursor.getColumnIndexOrThrow("eventtype")));
		c.user_id = cursor.getLong(cursor.getColumnIndexOrThrow("user_id"));
		c.point_id = cursor.getLong(cursor.getColumnIndexOrThrow("point_id"));
		c.resource_id = cursor.getLong(cursor.getColumnIndexOrThrow("resource_id"));
		c.late6 = cursor.getInt(cursor.getColumnIndexOrThrow("late6"));
		c.lone6 = cursor.getInt(cursor.getColumnIndexOrThrow("lone6"));
		c.title = cursor.getString(cursor.getColumnIndexOrThrow("recordname"));
		// The mileage text is computed here from the whole cursor row and stored for the point
		// detail event in doOnMenuItemClicked.
		c.mainmiles = MileageFormatter.getInstance().toString(cursor, "Trail", 0.1, 2);
		c.ks = cursor.getString(cursor.getColumnIndexOrThrow("ks"));
		c.vs = cursor.getString(cursor.getColumnIndexOrThrow("vs"));
		c.displayname = cursor.getString(cursor.getColumnIndexOrThrow("displayname"));

		setCardText(c, cursor, c.ks, c.vs);
	}

	/**
	 * Uses the three-value hash, the same form getItemId computes for crumb rows from time, event
	 * type value and user id. It returns the adapter position i of the first match, or absent when
	 * the cursor is null or closed or no row matches.
	 */
	public Optional<Integer> findPosition(long bigLong, int int2, long bigLong3) {
		// access main adapter cursor
		if (mCursor != null && !mCursor.isClosed()) {
			int hashcode = getHashCode(bigLong, int2, bigLong3);
			for (int i = 0; i < mCursor.getCount(); i++) {
				//test if matches the specified record_id and eventtype
				int tmpval = (int) getItemId(i);
				if (tmpval == hashcode) {
					return Optional.of(i);
				}
			}
			return Optional.<Integer>absent();
		}
		return Optional.<Integer>absent();
	}
}
