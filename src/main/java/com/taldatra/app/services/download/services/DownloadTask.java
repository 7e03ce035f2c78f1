/*
 * Downloads or deletes the map tiles of one selector and SKU as a background task. doInBackground
 * checks the network, fetches a JSON tile list from the tile host and fills a shared queue of
 * z/y/x tiles. For each overlay layer named in the post data it refills that queue, then either
 * feeds tiles to a 20-thread pool in small batches or deletes them one by one.
 * HookThreadPoolExecutor updates the atomic counters, calls publish for throttled progress, and
 * can requeue tiles or interrupt the task. Every exit goes through onPost, which reports to the
 * listener unless the task was interrupted.
 */
package com.taldatra.app.services.download.services;

import android.accounts.NetworkErrorException;
import android.database.SQLException;
import android.util.Log;

import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.loaders.OfflineOverlayLayer;
import com.taldatra.app.mapping.tiles.CustomCombinedProvider;
import com.taldatra.app.mapping.tiles.OfflineMapLayer;
import com.taldatra.app.services.download.error.CorruptedDataException;
import com.taldatra.app.services.download.error.LogInToWifiException;
import com.taldatra.app.services.download.error.NetworkTimeoutException;
import com.taldatra.app.services.download.error.NoMemoryException;
import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventPurchaseComplete;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DownloadTask extends ThreadPoolAsyncTask<Void, Long, Void> {
    private static final String TAG = "DownloadTask";
    private static final boolean DEBUG = true;
    /**
     * Minimum gap between unforced progress reports; publish compares it against a timestamp
     * shared by all tasks.
     */
    private static final long PROGRESS_PUBLISH_INTERVAL_MSEC = 3000;
    private static final int TARGET_QUEUE_SIZE_MAX = 30;
    private static final int TARGET_QUEUE_SIZE_MIN = 20;

    /**
     * One client shared by every task; it follows redirects so that a redirected 200 can be
     * spotted through priorResponse, and connect and read each time out after 15 seconds.
     */
    private static final OkHttpClient sOkHttpClient = new OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool())
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * Static, so the 3-second progress throttle applies across all DownloadTask instances rather
     * than per task.
     */
    private static long sLastPublishProgressTime = 0;

    private final ExecutorService mExecutorService;
    /**
     * Tiles waiting to be submitted or deleted; it is concurrent because pool threads add retries
     * through retryTile while doInBackground polls it.
     */
    private final ConcurrentLinkedQueue<TileZYX> queue = new ConcurrentLinkedQueue<>();
    private final long mSelectorId;
    private final long mMapId;
    private final String mSku;
    /**
     * 0 selects the download path and list.json, 1 the delete path and listdelete.json.
     */
    private final int mDownloadOrDelete;
    private boolean mIsPurchased = false;
    private final String mPost;
    /**
     * These counters hold the tile total for the whole run, the processed tiles, and the tiles
     * whose callable returned true; the last two are incremented from pool threads in
     * HookThreadPoolExecutor.
     */
    public AtomicLong mTotalCount = new AtomicLong(0);

    public AtomicLong mProcessedCount = new AtomicLong(0);

    public AtomicLong mDownloadedCount = new AtomicLong(0);

    private final DownloadTaskListener mListener;
    private final int mStatus;

    /**
     * Start of the current run, reset in doInBackground; the free-user pacing divides the time
     * since then by mDownloadedCount.
     */
    private long mDownload_start_ts = System.currentTimeMillis();
    /**
     * Set before failing returns and by the pool on fatal tile errors; onPost treats any non-null
     * value as failure.
     */
    public Throwable mError = null;
    /**
     * Set by interrupt and onCancelled; the loops check it to stop, and onPost then stays silent.
     */
    private AtomicBoolean mInterrupt = new AtomicBoolean(false);

    @Override
    public final String toString() {
        return "selectorid=" + mSelectorId + " " +
                "mapid=" + mMapId + " " +
                "sku=" + mSku +  " " +
                "dod=" + mDownloadOrDelete + " " +
                "status=" + mStatus + " " +
                "post=" + mPost
                ;
    }

    DownloadTask(long selectorId, long mapId, String sku, int downloadordelete, boolean isPurchased, String post, int status, DownloadTaskListener listener) {
        mSelectorId = selectorId;
        mMapId = mapId;
        mSku = sku;
        mDownloadOrDelete = downloadordelete;
        mIsPurchased = isPurchased;
        mPost = post;
        mListener = listener;
        mStatus = status;
        // The pool keeps a reference to this task so its afterExecute can update counters, publish
        // progress and requeue tiles.
        mExecutorService =  new HookThreadPoolExecutor(20, this);
    }

    DownloadTask(long selectorId, long mapId, String sku, int downloadordelete, boolean isPurchased, String post, int status) throws MalformedURLException {
        this(selectorId, mapId, sku, downloadordelete, isPurchased, post, status,null /*listener*/);
    }

    public long getSelectorId(){
        return mSelectorId;
    }

    public long getMapId(){
        return mMapId;
    }

    public String getSku(){
        return mSku;
    }

    public int getDownloadOrDelete(){ return mDownloadOrDelete; }

    public boolean getIsPurchased(){ return mIsPurchased; }

    public String getPost() { return mPost; }

    public int getStatusInt() { return mStatus; }

    public DownloadTaskListener getListener() {
        return mListener;
    }

    public long getProcessedCount() {
        return mProcessedCount.get();
    }

    public long getTotalCount() {
        return mTotalCount.get();
    }
    /**
     * Percentage of processed tiles, e.g. 50 of 200 gives 25.0; a zero total returns 0.0 instead
     * of dividing by zero.
     */
    public double getDownloadedPercent() {
        return mTotalCount.get() > 0 ? (100.0 * mProcessedCount.get() / mTotalCount.get()) : 0.0;
    }

    /**
     * Takes coordinates in the callable's r, c, z order, which doInBackground fills with x, y, z,
     * so the tile is rebuilt as TileZYX(z, y, x); the download loop picks it up on a later pass
     * while it is still running for that layer.
     */
    public void retryTile(int r, int c, int z) {
        queue.add(new TileZYX(z, c, r));
    }

    /**
     * Only raises the flag; the running loop notices it on its next check and shuts the pool down.
     */
    public void interrupt() {
        mInterrupt.set(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Only downloads need a sync network; deletion proceeds without one.
        NetworkUtils.SyncNetworkAvailability syncNetworkAvailability = NetworkUtils.isSyncNetworkConnected();
        if (mDownloadOrDelete==0
                && (syncNetworkAvailability==NetworkUtils.SyncNetworkAvailability.NONE
                 || syncNetworkAvailability==NetworkUtils.SyncNetworkAvailability.NO_WIFI)) {
            mError = new NetworkErrorException("Sync Network Not Available");
            return onPost(-1L);
        }

        // total number of tiles to download stored in mTotalCount
        mTotalCount.set(0);
        // Counters start from zero so that progress and pacing describe this run alone.
        mProcessedCount.set(0);
        mDownloadedCount.set(0);
        mDownload_start_ts = System.currentTimeMillis();
        // Forced so the listener gets an initial zero report regardless of the shared 3-second
        // throttle.
        publish(true);

        // Free downloads are paced to 0.6 tiles per second, about 1.667 seconds per tile.
        final double TARGET_TILES_PER_SECOND = 0.6;


        OfflineMapLayer oml = null;
        try {
            // The post string is parsed as a JSON object; without a valid offlinemaplayer entry,
            // oml stays null and no layer is processed later.
            JSONObject jo = (JSONObject) new JSONTokener(mPost).nextValue();
            if (jo.has("offlinemaplayer")) {
                String jsonString = jo.getString("offlinemaplayer");
                oml = new OfflineMapLayer().fromJson(jsonString);
            }
        } catch (JSONException ex) {
            // no offline map layer in the post data
        }

        // get tile list remotely
        {
            String json = "";
            String url = "";

            // The list URL is built from the configured tile host, the selector id and the SKU.
            if (mDownloadOrDelete==0) { // DOWNLOAD
                url = SP.getDef().getString(Constants.TILE_HOST, "https://api.tileservice.example") + "/tilelist/" + mSelectorId + "/" + mSku + "/list.json";
            } else if (mDownloadOrDelete==1) {
                url = SP.getDef().getString(Constants.TILE_HOST, "https://api.tileservice.example") + "/tilelist/" + mSelectorId + "/" + mSku + "/listdelete.json";
            }
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Referer", "http://android.tileservice.example/")
                    .build();
            try {
                Response response = sOkHttpClient.newCall(request).execute();
                int code = response.code();
                // A 200 that arrived only after a redirect is taken as a Wi-Fi login page, so the
                // body is discarded and the task fails with a sign-in alert.
                if (code == 200 && response.priorResponse() != null) {
                    // We got a 200 only after a redirect. We are on wifi behind a
                    // wifi breakout, and we need to auth before using the Internet.


                    // notify
                    EventBus.getDefault().post(new EventCrouton("Sign in to Wifi?", Style.ALERT));
                    response.body().close();
                    mError = new Throwable("Sign in to Wifi?");
                    return onPost(-1L);
                } // otherwise the connection works normal
                if (code != 200) {
                    // Server returned an error.
                    response.body().close();

                    mError = new Throwable("Bad server response.");
                    return onPost(-1L);
                } else {
                    // try-with-resources closes both the stream and the body after reading.
                    try (ResponseBody body = response.body();
                         InputStream is = body.byteStream();
                    ) {
                        try {
                            // A read failure ends the task with an error.
                            json = IOUtils.toString(is, Charset.defaultCharset());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            mError = ex;
                            return onPost(-1L);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                mError = e;
                return onPost(-1L);
            }

            try {
                // The expected shape is an object keyed by zoom, each holding an object keyed by y
                // whose values are arrays of x; e.g. {"12":{"1500":[2200,2201]}} queues two tiles
                // at zoom 12, and zoom entries that are not objects are skipped.
                JSONObject jo = new JSONObject(json);
                for (Iterator it = jo.keys(); it.hasNext(); ) {
                    String z = (String) it.next();
                    int zint = Integer.parseInt(z);
                    if (jo.get(z) instanceof JSONObject) {
                        for (Iterator it2 = ((JSONObject) jo.get(z)).keys(); it2.hasNext(); ) {
                            String y = (String) it2.next();
                            int yint = Integer.parseInt(y);
                            JSONArray xa = ((JSONObject) jo.get(z)).getJSONArray(y);
                            for (int k = 0; k < xa.length(); k++) {
                                int xint = xa.getInt(k);
                                queue.add(new TileZYX(zint, yint, xint));
                            }
                        }
                    }
                }
            } catch (JSONException ie) {
                // A malformed list stops parsing but keeps the tiles already queued, and the task
                // goes on with them.
                ie.printStackTrace();
            }
        }

        // Provisional total equal to the tile list size; it is replaced below when overlay layers
        // exist.
        mTotalCount.set(queue.size());
        Log.e("e", "Total count=" + mTotalCount);

        // One shared queue serves all overlay layers; it is refilled from the tile list before
        // each layer runs.
        final List<TileZYX> tiles = new ArrayList<>(queue);
        // Counts every callable handed to the pool across all layers; it is not reset per layer,
        // so it stays comparable with the pool's lifetime completed-task count.
        long submitted = 0;
        if (oml != null && oml.getOfflineOverlayLayers() != null) {
            // Every layer runs the whole list, so the total counts each tile once per layer.
            mTotalCount.set((long) tiles.size() * oml.getOfflineOverlayLayers().size());
            for (OfflineOverlayLayer offlineOverlayLayer : oml.getOfflineOverlayLayers()) {
                queue.clear();
                queue.addAll(tiles);

                CustomCombinedProvider p = null;
                try {
                    // Each overlay layer gets its own tile provider; a database failure ends the
                    // whole task.
                    p = MainActivity.getMapTileProvider(offlineOverlayLayer);
                } catch (SQLException e) {
                    EventBus.getDefault().post(new EventCrouton("Database error: " + e.toString(), Style.ALERT));
                    mError = e;
                    return onPost(-1L);
                }
                if (mDownloadOrDelete == 0) { // DOWNLOAD
                    // Runs until every submitted callable has completed and the tile queue is
                    // empty, so tiles put back by retryTile keep the loop alive.
                    while (((ThreadPoolExecutor) mExecutorService).getCompletedTaskCount() < submitted || queue.peek() != null) {

                        // Backlog of callables waiting in the pool's own queue, not the tile
                        // queue.
                        int queue_size = ((ThreadPoolExecutor) mExecutorService).getQueue().size();
                        Log.e("e", "QUEUE SIZE " + queue_size);

                        // throttle free downloads to the target tile rate
                        if (!mIsPurchased && mDownloadedCount.get() > 0) {
                            // Sleeps long enough to bring the average back to the target. For
                            // example, 10 tiles in 5000 ms is 0.5 s per tile, so it sleeps 10
                            // times (1.667 − 0.5), about 11.67 s, after which 16.67 s over 10
                            // tiles equals the target. Nothing sleeps before the first counted
                            // download.
                            long elapsed_millis = System.currentTimeMillis() - mDownload_start_ts;
                            double actual_seconds_per_tile = (1 * .001 * elapsed_millis) / mDownloadedCount.get();
                            double target_seconds_per_tile = 1.0 / TARGET_TILES_PER_SECOND;

                            long sleeptimeMillis = 0;
                            if (actual_seconds_per_tile < target_seconds_per_tile) {
                                double sleeptimeSeconds = mDownloadedCount.get() * (target_seconds_per_tile - actual_seconds_per_tile);
                                sleeptimeMillis = (long) (sleeptimeSeconds * 1000);
                            }
                            if (sleeptimeMillis>0) {
                                try {
                                    Log.e("e", "received " + mDownloadedCount + " Sleeping " + sleeptimeMillis);
                                    Thread.sleep(sleeptimeMillis);
                                } catch (InterruptedException e) {
                                    // An interrupted sleep is only logged; the loop carries on.
                                    e.printStackTrace();
                                }
                            }
                        }

                        int target_queue_size_min = 20;
                        int target_queue_size_max = 30;
                        // Free users get one tile at a time before anything is processed and after
                        // any counted download: the backlog must be empty, then exactly one tile
                        // is submitted. Otherwise the queue refills to 30 whenever fewer than 20
                        // wait, e.g. a backlog of 5 adds 25 tiles.
                        if (!mIsPurchased && (mProcessedCount.get()==0 || mDownloadedCount.get()>0)) {
                            target_queue_size_min = 1;
                            target_queue_size_max = 1;
                        }
                        // The tile queue is refilled only when the pool backlog drops below the
                        // minimum and tiles remain; otherwise the loop waits 500 ms before checking again.
                        if (queue_size < target_queue_size_min && queue.peek() != null) {
                            int nAddToQueue = target_queue_size_max - queue_size;
                            while (queue.peek() != null && nAddToQueue-- > 0) {
                                TileZYX tilezyx = queue.poll();
                                int z = tilezyx.z;
                                int y = tilezyx.y;
                                int x = tilezyx.x;

                                // x, y, z map onto the callable's r, c, z, which retryTile relies
                                // on when rebuilding a tile.
                                Process512TileCallable callable = new Process512TileCallable(p, x, y, z);
                                mExecutorService.submit(callable);
                                submitted++;
                            }
                        } else {
                            try {
                                Log.e("e", "Sleeping 500");
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // The loop exits once the tile queue is empty and every submitted task
                        // has completed.
                        if (!NetworkUtils.isSyncNetworkConnectedThrottled()) {
                            mError = new NetworkErrorException("Sync Network Not Available");
                            mExecutorService.shutdownNow();
                            return onPost(-1L);
                        }
                        // An interrupt from the caller or from the pool stops the pool and exits;
                        // onPost then reports nothing.
                        if (mInterrupt.get()) {
                            mExecutorService.shutdownNow();
                            return onPost(-1L);
                        }
                    }
                } else if (mDownloadOrDelete == 1) { // DELETE
                    // Deletion runs sequentially on this thread without the pool and does not
                    // touch the progress counters.
                    while (queue.peek() != null) {
                        TileZYX tilezyx = queue.poll();
                        int z = tilezyx.z;
                        int y = tilezyx.y;
                        int x = tilezyx.x;
                        p.deleteTileNoOp(x, y, z);
                        if (mInterrupt.get()) {
                            mExecutorService.shutdownNow();
                            return onPost(-1L);
                        }
                    }
                }
            }
        }

        // Reached after every layer completes, or straight away when the post data named no
        // overlay layers.
        return onPost(1L);
    }

    /**
     * Calls updateProgress at most once every 3 seconds across all tasks unless forced; it is
     * called from pool threads through afterExecute as well as from doInBackground.
     */
    public void publish(boolean force) {
        long now = System.currentTimeMillis();
        if (force || (now - sLastPublishProgressTime) >= PROGRESS_PUBLISH_INTERVAL_MSEC) {
            sLastPublishProgressTime = now;
            if (mListener != null) {
                Log.e("e", "UPDATING LISTENER WITH PROGRESS " + mProcessedCount.get() + " / " + mTotalCount.get());
                mListener.updateProgress(this);
            } else {
                Log.e("e", "LISTENER NULL");
            }
        }
    }

    protected Void onPost(Long result) {
        // Interrupted tasks skip both callbacks. Otherwise a -1 result or a recorded error goes to
        // errorDownload, and anything else goes to finishDownload.
        if (!mInterrupt.get()) {
            // notify
            if (result == -1 || mError != null) {
                Log.e("onPost", "Download or delete failed!");
                if (mError!=null) {
                    Log.e(TAG, "Download or delete failed." + mError.getMessage());
                }
                if (mListener != null) {
                    mListener.errorDownload(this, mError);
                }

            } else {
                // Successful download
                if (mListener!=null) {
                    mListener.finishDownload(this);
                }
            }
        }
        return null;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Raising the flag lets the running loop stop on its next check and keeps onPost from
        // notifying the listener.
        mInterrupt.set(true);
    }

    @Subscribe(sticky = false)
    public void onEvent(EventPurchaseComplete ev) {
        // A purchase of this task's SKU lifts the free-user pacing and single-tile batching on the
        // loop's next pass.
        if (mSku!=null && mSku.equals(ev.getSku())) {
            mIsPurchased = true;
        }
    }

    /**
     * One tile fetch run on the pool; r and c carry the x and y from the tile list, and the
     * Boolean result is what afterExecute counts.
     */
    class Process512TileCallable implements Callable<Boolean> {
        private final CustomCombinedProvider tileProvider;
        private final int r, c, z;

        public int getR() {
            return r;
        }

        public int getC() {
            return c;
        }

        public int getZ() {
            return z;
        }

        Process512TileCallable(CustomCombinedProvider tileProvider, int r, int c, int z) {
            this.tileProvider = tileProvider;
            this.r = r;
            this.c = c;
            this.z = z;
        }

        @Override
        public Boolean call() throws NoMemoryException, LogInToWifiException, NetworkTimeoutException, CorruptedDataException, IOException{
            Log.e("e", "getting tile " + r + "," + c + "," + z);
            // A true result is counted as downloaded by afterExecute and so enters the pacing
            // rate; exceptions surface there through the Future.
            return tileProvider.getTileNoOp(r, c, z);
        }
    }

    /**
     * Tile coordinates in zoom, y, x order, as read from the tile list.
     */
    private class TileZYX {
        int z, y, x;
        public TileZYX(int z, int y, int x) {
            this.z = z; this.y = y; this.x = x;
        }
    }
}
