/*
 * Shows offline map rows from a cursor as an expandable two-level list. Rows are grouped by sku
 * into MapRegion parents, and each row becomes a MapChild that carries a SyncCard with its
 * download state and a layer built from the row's tags. setCursor merges the groups into the
 * shared mMapRegionList in place and then notifies the base adapter. Tapping a child opens a popup
 * whose items depend on the card's status: download and delete insert a row into the Downloads
 * provider and start DownloadService, while cancel sends the service an intent directly. Padlock
 * and space-used taps start a purchase through IabHandler. EventBus registration follows the
 * RecyclerView's window attachment, so the cancel-all event is handled only while the list is
 * attached.
 */
package com.taldatra.app.adapters.offlinemaps;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapterIf;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.intro.IabActivity;
import com.taldatra.app.intro.IabHandler;
import com.taldatra.app.loaders.OfflineOverlayLayer;
import com.taldatra.app.loaders.UrlPattern;
import com.taldatra.app.mapping.tiles.OfflineMapLayer;
import com.taldatra.app.services.download.services.DownloadConstants;
import com.taldatra.app.services.download.services.DownloadService;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Events.EventCancelAllMapDownloads;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@link RecyclerView.Adapter} controls the display of the given Offline Map data to send to the RecyclerView.
 */

public class ExpandableOfflineTilesAdapter extends ExpandableRecyclerAdapter<MapRegion, MapChild, MapRegionViewHolder, MapChildViewHolder> implements BaseRecyclerCursorAdapterIf {

    /**
     * Used as the context for the popup menu.
     */
    private final Activity mActivity;
    /**
     * Filled with the default display's metrics in the constructor.
     */
    private final DisplayMetrics dm = new DisplayMetrics();
    /**
     * Sole parent view type; isParentViewType tests against it, so no child view type may equal 1,
     * which is why getChildViewType adds an offset of 3.
     */
    private final int PARENT_NORMAL = 1;
    private final SimpleRecyclerViewFragment<Cursor> mSimpleRecyclerViewFragment;

    protected Cursor mCursor;
    private final IabHandler mIabHandler;
    /**
     * The same list reference given to the super constructor; setCursor adds, updates and removes
     * regions in it directly and then calls notifyParentDataSetChanged so the base adapter
     * rebuilds its rows from it.
     */
    private List<MapRegion> mMapRegionList;
    private LayoutInflater mInflater;
    /**
     * Non-null only while a popup is open; showPopupMenu checks it so a second tap cannot stack
     * another menu, and the dismiss listener resets it.
     */
    private PopupMenu mPopupMenu = null;
    private View mToolTipView = null;
    /**
     * Records the parent positions whose holders were expanded when last bound; updated in
     * onBindParentViewHolder.
     */
    Set<Integer> expandedParents = new HashSet<>();
    /**
     * Registers on attach and unregisters on detach, so the adapter receives bus events only while
     * its RecyclerView is in a window.
     */
    private final View.OnAttachStateChangeListener mBusAttachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            registerBus();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            unregisterBus();
        }
    };

    /**
     * The activity must be an IabActivity, since the cast for its IabHandler throws
     * ClassCastException otherwise.
     */
    public ExpandableOfflineTilesAdapter(Activity activityContext, @NonNull List<MapRegion> mapRegionList, SimpleRecyclerViewFragment simpleRecyclerViewFragment) {
        super(mapRegionList);
        mActivity = activityContext;
        mIabHandler = ((IabActivity) activityContext).getIabHandler();
        mMapRegionList = mapRegionList;
        mInflater = LayoutInflater.from(activityContext);
        mSimpleRecyclerViewFragment = simpleRecyclerViewFragment;
        setHasStableIds(false);
        // Only onChanged is overridden, so the fragment re-checks its empty state after full data
        // changes such as notifyParentDataSetChanged, not after range notifications.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mSimpleRecyclerViewFragment.checkAdapterIsEmpty();
            }
        });
        activityContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The adapter registers itself with the default EventBus to receive
        // EventCancelAllMapDownloads while its RecyclerView is attached to a window.
        setExpandCollapseListener(new ExpandCollapseListener() {
            @Override
            public void onParentExpanded(final int parentPosition) {
                // Gives accordion behaviour: expanding one parent schedules a collapse of every
                // other parent 200 ms later on the UI handler. With three regions, expanding index
                // 1 posts collapses for 0 and 2.
                for(int i = 0; i < mMapRegionList.size(); i++) {
                    if(i != parentPosition) {
                        // The loop index is copied to a final local because the anonymous Runnable
                        // can only capture effectively final variables.
                        final int j = i;
                        MainActivity.sUiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                collapseParent(j);
                            }
                        }, 200);
                    }
                }
            }

            @Override
            public void onParentCollapsed(int parentPosition) {

            }
        });
    }

    @Override
    public void setCursor(Cursor cursor) {
        if (cursor != null) {

            // Holds the skus in order of first appearance in the cursor, not sorted; contains()
            // keeps each sku once.
            List<String> sorted_skus = new ArrayList<>();
            Map<String, List<MapChild>> sku_to_children = new HashMap<>();
            Map<String, String> sku_to_title = new HashMap<>();
            Map<String, String> sku_to_subtitle = new HashMap<>();

            // A closed or empty cursor skips the loop, leaving sorted_skus empty, so the removal
            // pass below drops every existing region.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a
                    // column, which aborts the whole merge.
                    String sku = cursor.getString(cursor.getColumnIndexOrThrow("sku"));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    String subtitle = cursor.getString(cursor.getColumnIndexOrThrow("description"));

                    if(!sorted_skus.contains(sku)) {
                        sorted_skus.add(sku);
                    }

                    SyncCard card = getCardFromCursor(cursor);
                    // Purchase state is looked up per row from IabHandler, so each card reflects
                    // the sku's state at the time of this call.
                    if (mIabHandler.isSkuPurchased(sku)) {
                        card.isPurchased = true;
                    } else {
                        card.isPurchased = false;
                    }
                    card.sku = sku;
                    if (card.isPurchased) {
                        card.spaceUsed = "(This download is full-speed unlimited.)";
                    } else {
                        card.spaceUsed = "(This download is free but speed-limited. Tap to unlock unlimited full-speed map downloads.)";
                    }
                    // Each cursor row becomes one child under its sku, in cursor order.
                    MapChild child = new MapChild(card, card.resourceId, card.resourceVersion, card.text1, card.text2, card.spaceUsed);
                    if(!sku_to_children.containsKey(sku)) {
                        sku_to_children.put(sku, new ArrayList<MapChild>());
                    }
                    sku_to_children.get(sku).add(child);
                    // Title and subtitle are overwritten per row, so the last row seen for a sku
                    // sets the region's text.
                    sku_to_title.put(sku, title);
                    sku_to_subtitle.put(sku, subtitle);
                } while (cursor.moveToNext());
            }

            // Existing regions keep their object and position and only get new text and children;
            // unseen skus are appended. Example: list [A, B] and cursor skus [B, C] give [A, B, C]
            // here, then the removal pass leaves [B, C].
            for(String sku : sorted_skus) {
                boolean exists = false;
                for(MapRegion existingMapRegion : mMapRegionList) {
                    if (existingMapRegion.getSku().equals(sku)) {
                        existingMapRegion.setTitle(sku_to_title.get(sku));
                        existingMapRegion.setSubTitle(sku_to_subtitle.get(sku));
                        existingMapRegion.setChildren(sku_to_children.get(sku));
                        exists = true;
                        break;
                    }
                }
                if(!exists) {
                    MapRegion mapRegion = new MapRegion(sku, sku_to_title.get(sku), sku_to_subtitle.get(sku), sku_to_children.get(sku));
                    mMapRegionList.add(mapRegion);
                }
            }

            // REMOVE MapRegions no longer in the list by SKU
            for (Iterator<MapRegion> iterator = mMapRegionList.iterator(); iterator.hasNext(); ) {
                MapRegion existingMapRegion = iterator.next();
                boolean remove = true;
                for(String sku : sorted_skus) {
                    if (existingMapRegion.getSku().equals(sku)) {
                        remove = false;
                        break;
                    }
                }
                if(remove) {
                    iterator.remove();
                }
            }

        } else {
            // Clearing the pool as well as the list stops holders bound to removed regions from
            // being reused.
            mMapRegionList.clear();
            if (mSimpleRecyclerViewFragment != null &&
                    mSimpleRecyclerViewFragment.getRecyclerView() != null &&
                    mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool() != null) {
                mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool().clear();
            }
        }
        // The true argument asks the library to keep the expanded state of parents while it
        // rebuilds the flattened rows.
        notifyParentDataSetChanged(true);
    }

    /**
     * Maps a menu item id to an action; returns true only for the three handled ids, so other
     * items are not consumed.
     */
    private boolean doOnMenuItemClicked(SyncCard card, MenuItem item) {
        boolean ret = false;
        final int i = item.getItemId();
        if (i == R.id.action_download) {
            performAction(card, ActionType.Download);
            ret = true;
        } else if (i == R.id.action_delete) {
            performAction(card, ActionType.Delete);
            ret = true;
        } else if (i == R.id.action_cancel) {
            performAction(card, ActionType.Cancel);
            ret = true;
        }
        return ret;
    }

    /**
     * Cancel sends DownloadService an intent with type 4 and the map, sku and selected-trail id,
     * without touching the provider. Download and delete instead insert a Downloads row carrying
     * the serialized layer and then start the service with type 2. The selector id comes from the
     * SELECTED_TRAIL preference, defaulting to 3.
     */
    private void performAction(SyncCard sc, ActionType actionType) {
        if(actionType == ActionType.Cancel) {
            Intent downloadIntent = new Intent(MyApplication.getInstance(), DownloadService.class);
            downloadIntent.putExtra("type", 4);
            downloadIntent.putExtra("selector_id", SP.getDef().getLong("SELECTED_TRAIL", 3L));
            downloadIntent.putExtra("map_id", sc.id);
            downloadIntent.putExtra("sku", sc.sku);
            MyApplication.getInstance().startService(downloadIntent);
        } else {
            long selector_id = SP.getDef().getLong("SELECTED_TRAIL", 3L);
            JSONObject jo = new JSONObject();
            try {
                // If toJson throws, the error is only printed and the row is stored with an empty
                // JSON object in post.
                jo.put("offlinemaplayer", sc.oml.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ContentValues cv = new ContentValues();
            cv.put("selector_id", selector_id);
            cv.put("map_id", sc.id);
            cv.put("sku", sc.sku);
            // Stored as 0 for Download and 1 for Delete, the same coding read back into
            // SyncCard.downloadordelete.
            cv.put("downloadordelete", actionType == ActionType.Download ? 0 : 1);
            // Purchase state is read again at action time rather than taken from the possibly
            // stale card.
            cv.put("is_purchased", mIabHandler.isSkuPurchased(sc.sku));
            cv.put("post", jo.toString());
            cv.put("status", 190);
            Uri uri = MasterContract.Downloads.CONTENT_URI;
            ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
            ContentProviderOperation.Builder cpo =
                    ContentProviderOperation.newInsert(uri)
                            .withValues(cv);
            oplist.add(cpo.build());
            try {
                // The insert runs synchronously on the calling thread, so the row is written
                // before the service intent is sent; a failure is only printed and the service is
                // still started.
                Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
            } catch (RemoteException | OperationApplicationException | SQLException e) {
                e.printStackTrace();
            }
            Intent downloadIntent = new Intent(MyApplication.getInstance(), DownloadService.class);
            downloadIntent.putExtra("type", 2);
            MyApplication.getInstance().startService(downloadIntent);
        }
    }

    /**
     * A card counts as busy for any status other than stopped by app, success, wiped all or 0.
     * When busy, only Cancel is shown, titled by downloadordelete; otherwise Download and Delete
     * are shown. Unknown item ids are always visible. Example: a pending card shows only Cancel.
     */
    private void enableDisableMenuItems(SyncCard sc, PopupMenu popupMenu) {
        boolean downloading = (sc.downloadstatus != DownloadConstants.STATUS_STOPPED_BY_APP
                && sc.downloadstatus != DownloadConstants.STATUS_SUCCESS
                && sc.downloadstatus != DownloadConstants.STATUS_WIPED_ALL
                && sc.downloadstatus != 0
        );
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem mi = popupMenu.getMenu().getItem(i);
            if (mi.getItemId() == R.id.action_download) {
                mi.setVisible(!downloading);
            } else if (mi.getItemId() == R.id.action_cancel) {
                mi.setVisible(downloading);
                if (sc.downloadordelete == Constants.DOWNLOAD) {
                    mi.setTitle("Cancel download");
                } else if (sc.downloadordelete == Constants.DELETE) {
                    mi.setTitle("Cancel delete");
                }
            } else if (mi.getItemId() == R.id.action_delete) {
                mi.setVisible(!downloading);
            } else {
                mi.setVisible(true);
            }
        }
    }

    /**
     * Does nothing while a popup is open. Item visibility is computed once, from the card as it
     * was when the menu was created.
     */
    private void showPopupMenu(final SyncCard card, View view) {
        if(mPopupMenu == null) {
            mPopupMenu = new PopupMenu(mActivity, view);
            mPopupMenu.inflate(R.menu.popup_offline_tiles_click);
            enableDisableMenuItems(card, mPopupMenu);
            Utils.setPopupIconsEnabled(mPopupMenu);
            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return doOnMenuItemClicked(card, item);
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
     * Builds a SyncCard from the current row: the download counters, a status line in text2, and
     * an OfflineMapLayer parsed from the tag key and value columns.
     */
    private SyncCard getCardFromCursor(Cursor cursor) {
        SyncCard card = new SyncCard();
        card.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        card.resourceId = cursor.getLong(cursor.getColumnIndexOrThrow("resource_id"));
        card.resourceVersion = cursor.getLong(cursor.getColumnIndexOrThrow("resource_version"));
        card.downloadstatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        card.downloadedcount = cursor.getLong(cursor.getColumnIndexOrThrow("downloadedcount"));
        card.totalcount = cursor.getLong(cursor.getColumnIndexOrThrow("totalcount"));
        card.percentprogress = cursor.getDouble(cursor.getColumnIndexOrThrow("percent"));
        card.speedbytespersec = cursor.getInt(cursor.getColumnIndexOrThrow("speed"));
        card.downloadordelete = cursor.getInt(cursor.getColumnIndexOrThrow("downloadordelete"));
        card.text1 = cursor.getString(cursor.getColumnIndexOrThrow("longname"));
        String statusString = "";
        if (card.downloadstatus == DownloadConstants.STATUS_RUNNING) {
            if(card.downloadordelete == Constants.DOWNLOAD) {
                statusString = "Downloading";
            } else if(card.downloadordelete == Constants.DELETE) {
                statusString = "Deleting";
            }
        }
        // Success shows Downloaded or Deleted; every other status, including running, takes its
        // text from DownloadConstants.statusToString.
        if (card.downloadstatus == DownloadConstants.STATUS_SUCCESS) {
            if(card.downloadordelete == Constants.DOWNLOAD) {
                statusString = "Downloaded";
            } else if(card.downloadordelete == Constants.DELETE) {
                statusString = "Deleted";
            }
        } else {
            statusString = DownloadConstants.statusToString(card.downloadstatus);
        }
        // Example: 120 of 240 done at 49.9 percent after success gives "Downloaded: 120/240
        // (49%)", because the int cast truncates.
        card.text2 = statusString + ": " + card.downloadedcount + "/" + card.totalcount + " (" + (int) card.percentprogress + "%)";
        // Status 0 shows no text, pending shows a queued message, preparing shows a preparing
        // message, and wiped all shows the status string without counts, replacing the line built
        // above.
        if (card.downloadstatus == 0) {
            card.text2 = "";
        } else if (card.downloadstatus == DownloadConstants.STATUS_PENDING) {
            if(card.downloadordelete == Constants.DOWNLOAD) {
                card.text2 = "Download queued ...";
            } else if(card.downloadordelete == Constants.DELETE) {
                card.text2 = "Delete queued ...";
            }
        }

        if (card.downloadstatus == DownloadConstants.STATUS_PREPARING) {
            if(card.downloadordelete == Constants.DOWNLOAD) {
                card.text2 = "Preparing download ...";
            } else if(card.downloadordelete == Constants.DELETE) {
                card.text2 = "Preparing delete ...";
            }
        } else if (card.downloadstatus == DownloadConstants.STATUS_WIPED_ALL) {
            card.text2 = DownloadConstants.statusToString(card.downloadstatus);
        }

        String title = cursor.getString(cursor.getColumnIndexOrThrow("shortname"));
        // Defaults used unless the tags carry minZoom or maxZoom entries.
        int minZoom = 5;
        int maxZoom = 15;

        // Tag keys and values are parallel lists separated by the unit separator character
        Map<Integer, OfflineOverlayLayer> offlineOverlayLayers = new HashMap<Integer, OfflineOverlayLayer>();
        String ks = cursor.getString(cursor.getColumnIndexOrThrow("tagsk"));
        String vs = cursor.getString(cursor.getColumnIndexOrThrow("tagsv"));
        // The separators may have whitespace around them; unequal key and value counts throw
        // IllegalStateException, which aborts setCursor for the whole cursor.
        String[] keys_l = ks.split("\\s*\u001F\\s*");
        String[] values_l = vs.split("\\s*\u001F\\s*");
        if (keys_l.length != values_l.length) {
            throw new IllegalStateException("ks and vs length does not match! keys_l=" + Arrays.toString(keys_l) + " values_l=" + Arrays.toString(values_l));
        }
        for (int i = 0; i < keys_l.length; i++) {
            if ("minZoom".equals(keys_l[i])) {
                // The value must be a plain integer, or Integer.parseInt throws
                // NumberFormatException.
                minZoom = Integer.parseInt(values_l[i]);
            } else if ("maxZoom".equals(keys_l[i])) {
                maxZoom = Integer.parseInt(values_l[i]);
            } else if (keys_l[i].matches("zIndex\\:([0-9]+)&url\\:([0-9]+)(\\<\\=?)z(\\<\\=?)([0-9]+)&fn\\:([a-zA-Z0-9_]+)&alpha\\:([0-9]+)&size\\:([0-9]+)")) {
                Pattern p = Pattern.compile("zIndex\\:([0-9]+)&url\\:([0-9]+)(\\<\\=?)z(\\<\\=?)([0-9]+)&fn\\:([a-zA-Z0-9_]+)&alpha\\:([0-9]+)&size\\:([0-9]+)");
                Matcher m = p.matcher(keys_l[i]);
                if (m.find()) {
                    // Integer.decode reads a number with a leading zero as octal, so "010" gives 8
                    // and "08" throws NumberFormatException.
                    int zIndex = Integer.decode(m.group(1));
                    int pminZoom = Integer.decode(m.group(2));
                    boolean isMinZoomInclusive = m.group(3).equals("<=");
                    boolean isMaxZoomInclusive = m.group(4).equals("<=");
                    int pmaxZoom = Integer.decode(m.group(5));
                    String fn = m.group(6);
                    int alpha = Integer.decode(m.group(7));
                    int size = Integer.decode(m.group(8));
                    String baseUrl = values_l[i];
                    // Patterns that share a z-index go into the set of a single
                    // OfflineOverlayLayer.
                    if (!offlineOverlayLayers.containsKey(zIndex)) {
                        offlineOverlayLayers.put(zIndex, new OfflineOverlayLayer(zIndex, new HashSet<UrlPattern>()));
                    }
                    offlineOverlayLayers.get(zIndex).getUrlPatternSet().add(new UrlPattern(pminZoom, isMinZoomInclusive, pmaxZoom, isMaxZoomInclusive, fn, alpha, size, baseUrl));
                }
            } else if (keys_l[i].matches("url\\:([0-9]+)(\\<\\=?)z(\\<\\=?)([0-9]+)")) {
                Pattern p = Pattern.compile("url\\:([0-9]+)(\\<\\=?)z(\\<\\=?)([0-9]+)");
                Matcher m = p.matcher(keys_l[i]);
                if (m.find()) {
                    int zIndex = 0;
                    int alpha = 255;
                    int size = 256;
                    String fn = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                    int pminZoom = Integer.decode(m.group(1));
                    boolean isMinZoomInclusive = m.group(2).equals("<=");
                    boolean isMaxZoomInclusive = m.group(3).equals("<=");
                    int pmaxZoom = Integer.decode(m.group(4));
                    String baseUrl = values_l[i];
                    if (!offlineOverlayLayers.containsKey(zIndex)) {
                        offlineOverlayLayers.put(zIndex, new OfflineOverlayLayer(zIndex, new HashSet<UrlPattern>()));
                    }
                    offlineOverlayLayers.get(zIndex).getUrlPatternSet().add(new UrlPattern(pminZoom, isMinZoomInclusive, pmaxZoom, isMaxZoomInclusive, fn, alpha, size, baseUrl));
                }
            }
        }
        // The overlay layers are passed in HashMap value order, not sorted by z-index.
        card.oml = new OfflineMapLayer(card.id, minZoom, maxZoom, null, title, offlineOverlayLayers.values(), false);
        return card;
    }

    /**
     * Applies the batch on this thread and then starts the service; only RemoteException and
     * OperationApplicationException are caught here.
     */
    private void showToolTip(final CharSequence estSize, final Intent downloadIntent, final ArrayList<ContentProviderOperation> oplist) {
        try {
            Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
        MyApplication.getInstance().startService(downloadIntent);
    }

    /**
     * Snapshot of one cursor row: download progress, purchase state, the sku, the parsed layer and
     * the display strings. The click handlers read it back from the child view's tag.
     */
    static public class SyncCard {
        long id;
        long resourceId;
        long resourceVersion;
        int downloadstatus;
        long downloadedcount;
        long totalcount;
        double percentprogress;
        OfflineMapLayer oml;
        int speedbytespersec;
        String text1;
        String text2;
        String spaceUsed;
        /**
         * Compared with Constants.DOWNLOAD and Constants.DELETE when choosing labels.
         */
        int downloadordelete; // 0 = download, 1 = delete
        boolean isPurchased = false;
        String sku;

        public SyncCard() {

        }
    }

    private enum ActionType {
        Download,
        Delete,
        Cancel
    }

    @Override
    @NonNull
    @UiThread
    public MapRegionViewHolder onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the view itself.
        View parentView = mInflater.inflate(R.layout.card_offline_tile_parent, parentViewGroup, false);
        return new MapRegionViewHolder(parentView);
    }

    @Override
    @NonNull
    @UiThread
    public MapChildViewHolder onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType) {
        // Click and long click both open the card's popup; a view without a SyncCard tag does
        // nothing.
        View cardView = mInflater.inflate(R.layout.card_sync_list_cursor_layout, childViewGroup, false);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SyncCard syncCard = (SyncCard) view.getTag();
                if(syncCard != null) {
                    showPopupMenu(syncCard, view);
                }
            }
        });
        cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                SyncCard syncCard = (SyncCard) view.getTag();
                if(syncCard != null) {
                    showPopupMenu(syncCard, view);
                }
                // Returning true consumes the long press, so a click is not also delivered.
                return true;
            }
        });
        return new MapChildViewHolder(cardView);
    }

    @Override
    @UiThread
    public void onBindParentViewHolder(@NonNull MapRegionViewHolder mapRegionViewHolder, int parentPosition, @NonNull final MapRegion mapRegion) {
        // Records whether this position's holder is currently expanded.
        if(mapRegionViewHolder.isExpanded()) {
            expandedParents.add(parentPosition);
        } else {
            expandedParents.remove(parentPosition);
        }

        if(parentPosition == 1) {
            Log.e("e","1");
        }
        mapRegionViewHolder.bind(mapRegion);

        ImageView padlock = mapRegionViewHolder.getPadlockImageView();
        // A purchased sku shows the free icon, otherwise the padlock; the icon is chosen on every
        // bind because holders are recycled.
        if(mIabHandler.isSkuPurchased(mapRegion.getSku())) {
            padlock.setImageResource(R.drawable.free_invoice);
        } else {
            padlock.setImageResource(R.drawable.ic_padlock_24dp);
        }

        // The listener is replaced on each bind so it captures this region's sku rather than one
        // from an earlier binding.
        padlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIabHandler.attemptSkuPurchase(mapRegion.getSku());
            }
        });
    }

    @Override
    @UiThread
    public void onBindChildViewHolder(@NonNull MapChildViewHolder mapChildViewHolder, int parentPosition, int childPosition, @NonNull final MapChild mapChild) {
        // The space-used text of every child also starts the purchase flow for that child's sku.
        mapChildViewHolder.bind(mapChild);

        View spaceUsed = mapChildViewHolder.getTextViewSpaceUsed();
        spaceUsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncCard card = mapChild.getSyncCard();
                mIabHandler.attemptSkuPurchase(card.sku);
            }
        });

    }

    @Override
    public int getParentViewType(int parentPosition) {
        // Every parent uses the same view type.
        return PARENT_NORMAL;
    }

    @Override
    public int getChildViewType(int parentPosition, int childPosition) {
        // Distinct view type per child, offset past the parent view type
        return (mMapRegionList.size() * parentPosition) + 3 + childPosition;
    }

    @Override
    public boolean isParentViewType(int viewType) {
        return viewType == PARENT_NORMAL;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnAttachStateChangeListener(mBusAttachListener);
        if (recyclerView.getWindowToken() != null) {
            registerBus();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Removing the listener before unregistering stops a later attach from registering an
        // adapter that is no longer in use.
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnAttachStateChangeListener(mBusAttachListener);
        unregisterBus();
    }

    private void registerBus() {
        // The check is needed because EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterBus() {
        // The check makes this safe to reach from both the detach listener and
        // onDetachedFromRecyclerView.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * With the default thread mode, this runs on whatever thread posts the event.
     */
    @Subscribe(sticky=false)
    public void onEvent(EventCancelAllMapDownloads ev) {
        // Sends one cancel intent per child of every region, with the same extras as a single
        // Cancel action; a finished map has nothing to cancel.
        for(MapRegion mapRegion : mMapRegionList) {
            for(MapChild child : mapRegion.getChildList()) {
                SyncCard sc = child.getSyncCard();
                if (sc.downloadstatus == DownloadConstants.STATUS_SUCCESS) continue;
                Intent downloadIntent = new Intent(MyApplication.getInstance(), DownloadService.class);
                downloadIntent.putExtra("type", 4);
                downloadIntent.putExtra("selector_id", SP.getDef().getLong("SELECTED_TRAIL", 3L));
                downloadIntent.putExtra("map_id", sc.id);
                downloadIntent.putExtra("sku", sc.sku);
                MyApplication.getInstance().startService(downloadIntent);
            }
        }
    }

}
