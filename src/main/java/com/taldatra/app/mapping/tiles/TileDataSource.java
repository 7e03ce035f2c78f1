/*
 * Fetches, stitches, caches and serves 512-pixel map tiles for one URL pattern. Storage is chosen
 * by the map maintenance state: NOT_PERFORMED keeps tiles in an SQLite "tiles" table, COMPLETED
 * keeps them as files under maps/<fn>_tiles/zoom/row/column, and any other state reads from both
 * while new saves go to files. Sources with 256-pixel tiles are fetched as four child tiles at the
 * next zoom. A shared thread pool and OkHttp client fetch these four at once, and the results are
 * drawn onto one pooled 512 bitmap. Finished tiles are saved on a background writer, and
 * moveAllTilesToFileSystem moves stored rows into the file layout.
 */
package com.taldatra.app.mapping.tiles;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.common.base.Optional;
import com.taldatra.app.database.MySQLiteHelperTiles;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.loaders.UrlPattern;
import com.taldatra.app.services.download.error.CorruptedDataException;
import com.taldatra.app.services.download.error.LogInToWifiException;
import com.taldatra.app.services.download.error.NetworkTimeoutException;
import com.taldatra.app.services.download.error.NoMemoryException;
import com.taldatra.app.util.Enums;
import com.taldatra.app.util.Enums.MapMaintenanceState;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

class TileDataSource {
    /**
     * Used by moveAllTilesToFileSystem to remove a row once it has been written out as a file. The
     * arguments bind zoom, row and column, in that order.
     */
    private static final String DELETE_TILE_SQL = "DELETE FROM tiles WHERE " + "zoom_level=? AND tile_row=? AND tile_column=? ";

    /**
     * Has no ORDER BY, so it returns an arbitrary row. Each moved row is deleted, so repeated
     * calls walk the table until it is empty.
     */
    private static final String SELECT_NEXT_TILE_SQL = "SELECT zoom_level, tile_row, tile_column, tile_data FROM tiles LIMIT 1";

    private static final String[] TILE_DATA_PROJ = {"tile_data"};

    /**
     * Selecting only length(tile_data) lets the existence check tell a present, non-empty tile
     * from a missing one without loading the blob.
     */
    private static final String[] LEN_TILE_PROJ = {"length(tile_data)"};

    /**
     * 450 MiB. saveTileThisThread returns without saving when free space on the map mount is below
     * this. downloadAndSave512Tile instead uses its own 500 MiB limit and throws
     * NoMemoryException.
     */
    private static final long MIN_SPACE_BYTES = 450 * 1024 * 1024;

    /**
     * Null when the state read at construction is COMPLETED. In that case open() never runs and
     * mDatabase stays null, so every database access here sits behind a state check.
     */
    private final MySQLiteHelperTiles mDbHelper;

    private final UrlPattern mUrlPattern;

    /**
     * A pattern maximum of 99 becomes 16. Requests at or above this zoom are served from the
     * stored tile at mMaxZoom256 - 1, so the deepest stored level is one below this value.
     */
    private final int mMaxZoom256;

    private final int mMinZoom256;

    /**
     * Chooses database, files or both for every read, write and delete. The preference listener
     * overwrites it whenever MAP_MAINTENANCE_STATE changes, so the state can differ between two
     * calls.
     */
    private MapMaintenanceState mMapMaintenanceState;

    /**
     * Held in a field because SharedPreferences keeps only a weak reference to registered
     * listeners. Without this field the listener could be garbage collected and stop tracking
     * state changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSPListener;

    /**
     * Opened once by open() and shared by queries on caller threads, by moveAllTilesToFileSystem
     * and by the background save tasks.
     */
    private SQLiteDatabase mDatabase;

    private final static int JPEG_COMPRESSION = 90;

    /**
     * Process-wide pool of bitmaps, decode options and byte streams. Each object taken from it is
     * handed back on every exit path of the methods below, including the error paths.
     */
    private final static BitmapPool bitmapPool = BitmapPool.getInstance();

    /**
     * Opaque background for a stitched 512 tile when the pattern alpha is 255. Quadrants that
     * return no data show this colour under the "NO DATA" text.
     */
    private final static int whiteColor = Color.argb(255, 255, 255, 255);

    /**
     * Background for a stitched tile when the pattern alpha is anything other than 255.
     */
    private final static int greyColor = Color.argb(255, 176, 176, 176);

    /**
     * Static and lazily built by the first constructor. It is shared by every instance and by
     * GetTileCallable, which reads it directly.
     */
    private static OkHttpClient sOkHttpClient = null;

    /**
     * Fixed pool of 40 threads shared by all instances. Each 256-pixel request submits four
     * callables to it, and each 512-pixel display request submits one.
     */
    private final static ExecutorService sExecutor = Executors.newFixedThreadPool(40);

    /**
     * Builds the client only once. It follows redirects, including between HTTP and HTTPS, and
     * uses 15 second connect and read timeouts. Redirects matter because the download code treats
     * any 200 response that has a prior response as a Wi-Fi sign-in page.
     */
    private static void createOkHttpClient() {
        if (sOkHttpClient == null) {
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequests(20);
            dispatcher.setMaxRequestsPerHost(20);
            sOkHttpClient = new OkHttpClient.Builder()
                    .followRedirects(true).followSslRedirects(true).connectTimeout(15, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool()).readTimeout(15, TimeUnit.SECONDS).dispatcher(dispatcher)
                    .build();
        }
    }

    /**
     * The state is read before storage is opened: the database file maps/<fn> under the mount root
     * is opened only when the state is not COMPLETED. open() can throw SQLException, and that
     * propagates to the caller.
     */
    TileDataSource(Context context, UrlPattern urlPattern) throws SQLException {
        createOkHttpClient();
        mMapMaintenanceState = Enums.MapMaintenanceState
                .findByValue(SP.getDef().getInt("MAP_MAINTENANCE_STATE", Enums.MapMaintenanceState.NOT_PERFORMED.convert()));
        if (mMapMaintenanceState != Enums.MapMaintenanceState.COMPLETED) {
            String mapDir = Mounts.getRoot();
            String mapDirFilePath = mapDir + "/maps/" + urlPattern.getFn();
            mDbHelper = new MySQLiteHelperTiles(context, mapDirFilePath);
            open();
        } else {
            mDbHelper = null;
        }
        mUrlPattern = urlPattern;
        if (urlPattern.getMaxZoom() == 99) {
            mMaxZoom256 = 16;
        } else {
            mMaxZoom256 = urlPattern.getMaxZoom();
        }
        mMinZoom256 = urlPattern.getMinZoom();
        // Only the MAP_MAINTENANCE_STATE key is acted on. The listener re-reads the value, with
        // NOT_PERFORMED as the default, just as the constructor does.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String s) {
                if (s.equals("MAP_MAINTENANCE_STATE")) {
                    mMapMaintenanceState = Enums.MapMaintenanceState
                            .findByValue(SP.getDef().getInt("MAP_MAINTENANCE_STATE", Enums.MapMaintenanceState.NOT_PERFORMED.convert()));
                }
            }
        };
        SP.getDef().registerOnSharedPreferenceChangeListener(mSPListener);
    }

    /**
     * Write-ahead logging is turned on for both the helper and the opened database. This lets the
     * background writer insert tiles while queries on other threads read from the same database.
     */
    private void open() throws SQLException {
        mDbHelper.setWriteAheadLoggingEnabled(true);
        mDatabase = mDbHelper.getWritableDatabase();
        mDatabase.enableWriteAheadLogging();
        mDbHelper.setWriteAheadLoggingEnabled(true);
    }

    private void close() {
        mDbHelper.close();
    }

    private SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Blocks until every future has finished, whether it succeeded or failed. Callers use this
     * before returning pooled options, so no worker still holds options it is decoding into. An
     * interrupt does not stop the wait: the same future is waited on again, and the thread's
     * interrupt flag is set again at the end.
     */
    private void waitForAll(List<Future<Optional<Result>>> list) {
        boolean interrupted = false;
        for (Future<Optional<Result>> f : list) {
            while (true) {
                try {
                    f.get();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                } catch (ExecutionException e) {
                    break;
                }
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    // ----------------------------------------------------------------------
    // COMPRESSION METHODS
    // ----------------------------------------------------------------------

    private byte[] compressToBytes(Bitmap bm) {
        // Encodes to PNG into a pooled stream and copies the bytes out with toByteArray. The copy
        // is why the stream can go back to the pool before the array is used.
        ByteArrayOutputStream stream = bitmapPool.getStream();
        bm.compress(Bitmap.CompressFormat.PNG, JPEG_COMPRESSION, stream);
        byte[] ret = stream.toByteArray();
        bitmapPool.returnStream(stream);
        return ret;
    }

    /**
     * BLOCKING... Deletes ALL the existing tiles...
     */

    public final void deleteAllTiles() {
        // In intermediate states both stores may hold tiles, so both the table and the tiles
        // directory are cleared. The directory removal ignores errors.
        if (mMapMaintenanceState != Enums.MapMaintenanceState.COMPLETED) {
            getDatabase().execSQL("DELETE FROM tiles");
        }
        if (mMapMaintenanceState != Enums.MapMaintenanceState.NOT_PERFORMED) {
            String mapDir = Mounts.getRoot();
            String tilesDirPath = mapDir + "/maps/" + mUrlPattern.getFn() + "_tiles/";
            File f = new File(tilesDirPath);
            FileUtils.deleteQuietly(f);
        }
    }

    /**
     * Takes a Google-style y and stores it flipped as 2^zoom - y - 1. For example, zoom 3 and y 2
     * give row 8 - 2 - 1 = 5, for both the row delete and the file path zoom/row/x.
     */
    public final void deleteTileNoOp(int x, int y, int zoom) {
        if (mMapMaintenanceState != Enums.MapMaintenanceState.COMPLETED) {
            getDatabase().delete("tiles", "zoom_level=? AND tile_column=? AND tile_row=?",
                    new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf((int) Math.pow(2, zoom) - y - 1)});
        }
        if (mMapMaintenanceState != Enums.MapMaintenanceState.NOT_PERFORMED) {
            String mapDir = Mounts.getRoot();
            String tilesDirPath = mapDir + "/maps/" + mUrlPattern.getFn() + "_tiles/" + zoom + "/" + (int) (Math.pow(2, zoom) - y - 1) + "/" + x;
            File f = new File(tilesDirPath);
            f.delete();
        }
    }

    // exists - 512 downloaded tile and not the stretched blow up
    private boolean does512TileExist(int x, int y, int z) {
        if (mMapMaintenanceState != Enums.MapMaintenanceState.COMPLETED) {
            try (Cursor cursor = getDatabase().query("tiles", LEN_TILE_PROJ,
                    "zoom_level='" + z + "' AND " + "tile_column='" + x + "' AND tile_row='"
                            + (int) ((Math.pow(2, z) - y - 1)) + "'",
                    null, null, null, null)) {
                // On an empty result, moveToFirst leaves the cursor after the last row, so the
                // isAfterLast check skips the read.
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    int val = cursor.getInt(0);
                    if (val > 0) {
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (mMapMaintenanceState != Enums.MapMaintenanceState.NOT_PERFORMED) {
            String mapDir = Mounts.getRoot();
            String tilesDirPath = mapDir + "/maps/" + mUrlPattern.getFn() + "_tiles/" + z + "/" + (int) (Math.pow(2, z) - y - 1) + "/" + x;
            File f = new File(tilesDirPath);
            if (f.exists()) {
                return true;
            }
        }
        return false;
    }

    // No-op... Doesn't return actual data... For download

    final boolean getTileNoOp(int xIn, int yIn, int zoomIn) throws LogInToWifiException, NetworkTimeoutException, CorruptedDataException, NoMemoryException {

        int x;
        int y;
        int zoom;

        if (zoomIn < mMaxZoom256) {
            x = xIn;
            y = yIn;
            zoom = zoomIn;
        } else {
            x = (int) ((xIn) / (Math.pow(2, ((zoomIn) - mMaxZoom256 + 1))));
            y = (int) ((yIn) / (Math.pow(2, ((zoomIn) - mMaxZoom256 + 1))));
            zoom = mMaxZoom256 - 1;
        }

        // The existence check uses the requested coordinates as given, not the mapped x, y and
        // zoom.
        if (does512TileExist(xIn, yIn, zoomIn)) {
            return false;
        }

        // A 512 source writes straight to storage. Any IOException from the request or the copy is
        // reported as a network timeout. A non-200 answer is only logged, so this path still
        // returns true.
        if (mUrlPattern.getSize() == 512) {
            try {
                downloadAndSave512Tile(mUrlPattern, x, y, zoom);
            } catch (IOException ex) {
                throw new NetworkTimeoutException();
            }
        } else if (mUrlPattern.getSize() == 256) {
            // The background fill makes any quadrant that yields no tile show a plain colour under
            // its "NO DATA" label.
            Bitmap mBmpBig = bitmapPool.getBitmap(512);
            if (mUrlPattern.getAlpha() == 255) {
                mBmpBig.setHasAlpha(false);
                mBmpBig.eraseColor(whiteColor);
            } else {
                mBmpBig.setHasAlpha(false);
                mBmpBig.eraseColor(greyColor);
            }

            Canvas canvas = new Canvas(mBmpBig);

            // Each worker gets its own options object because the four decodes run at the same
            // time.
            BitmapFactory.Options options11 = bitmapPool.getOptionsWithStorage(mUrlPattern.getSize());
            BitmapFactory.Options options12 = bitmapPool.getOptionsWithStorage(mUrlPattern.getSize());
            BitmapFactory.Options options21 = bitmapPool.getOptionsWithStorage(mUrlPattern.getSize());
            BitmapFactory.Options options22 = bitmapPool.getOptionsWithStorage(mUrlPattern.getSize());

            List<Future<Optional<Result>>> list = new ArrayList<>();

            // The four children at zoom + 1 are laid out as 11 top-left, 12 top-right, 21
            // bottom-left and 22 bottom-right. For example, parent (250, 300) at zoom 15 has
            // children x 500/501 and y 600/601 at zoom 16.
            Callable<Optional<Result>> worker11 = new GetTileCallable(mUrlPattern, x * 2, y * 2, zoom + 1, options11);
            Callable<Optional<Result>> worker12 = new GetTileCallable(mUrlPattern, x * 2 + 1, y * 2, zoom + 1, options12);
            Callable<Optional<Result>> worker21 = new GetTileCallable(mUrlPattern, x * 2, y * 2 + 1, zoom + 1, options21);
            Callable<Optional<Result>> worker22 = new GetTileCallable(mUrlPattern, x * 2 + 1, y * 2 + 1, zoom + 1, options22);

            list.add(sExecutor.submit(worker11));
            list.add(sExecutor.submit(worker12));
            list.add(sExecutor.submit(worker21));
            list.add(sExecutor.submit(worker22));

            Optional<Result> tile11 = Optional.absent();
            Optional<Result> tile12 = Optional.absent();
            Optional<Result> tile21 = Optional.absent();
            Optional<Result> tile22 = Optional.absent();

            try {
                // The futures are awaited in order. The first worker that threw ends this block
                // with an ExecutionException, and the later quadrants are then collected by
                // waitForAll.
                if (list.get(0) != null && list.get(0).get() != null) tile11 = list.get(0).get();
                if (list.get(1) != null && list.get(1).get() != null) tile12 = list.get(1).get();
                if (list.get(2) != null && list.get(2).get() != null) tile21 = list.get(2).get();
                if (list.get(3) != null && list.get(3).get() != null) tile22 = list.get(3).get();

                Log.e("e", "ALL TILES READY FOR x=" + x + " y=" + y + " zoom=" + zoom);

                // A missing quadrant means the server answered with something other than 200. The
                // label is drawn about 30 pixels in from the quadrant's left edge and 125 pixels
                // down, and the other quadrants use offsets of 286 and 381.
                if (tile11.isPresent()) {
                    canvas.drawBitmap(tile11.get().bitmap, 0, 0, null);
                } else {
                    Paint p = new Paint();
                    p.setStyle(Paint.Style.STROKE);
                    p.setTextSize(40);
                    canvas.drawText("NO DATA", 30, 125, p);
                }
                // Each options object goes back only after its bitmap has been drawn onto the
                // canvas.
                bitmapPool.returnOptionsWithStorage(options11);
                if (tile12.isPresent()) {
                    canvas.drawBitmap(tile12.get().bitmap, 256, 0, null);
                } else {
                    Paint p = new Paint();
                    p.setStyle(Paint.Style.STROKE);
                    p.setTextSize(40);
                    canvas.drawText("NO DATA", 286, 125, p);
                }
                bitmapPool.returnOptionsWithStorage(options12);
                if (tile21.isPresent()) {
                    canvas.drawBitmap(tile21.get().bitmap, 0, 256, null);
                } else {
                    Paint p = new Paint();
                    p.setStyle(Paint.Style.STROKE);
                    p.setTextSize(40);
                    canvas.drawText("NO DATA", 30, 381, p);
                }
                bitmapPool.returnOptionsWithStorage(options21);
                if (tile22.isPresent()) {
                    canvas.drawBitmap(tile22.get().bitmap, 256, 256, null);
                } else {
                    Paint p = new Paint();
                    p.setStyle(Paint.Style.STROKE);
                    p.setTextSize(40);
                    canvas.drawText("NO DATA", 286, 381, p);
                }
                bitmapPool.returnOptionsWithStorage(options22);

            } catch (InterruptedException e) {
                e.printStackTrace();
                waitForAll(list);
                bitmapPool.returnOptionsWithStorage(options11);
                bitmapPool.returnOptionsWithStorage(options12);
                bitmapPool.returnOptionsWithStorage(options21);
                bitmapPool.returnOptionsWithStorage(options22);
                bitmapPool.returnBitmap(mBmpBig);
                Thread.currentThread().interrupt();
                throw new NetworkTimeoutException();
            } catch (ExecutionException e) {
                // The worker's exception arrives wrapped, so its cause is rethrown as the download
                // error type. Every pooled options object and the big bitmap are returned before
                // throwing. Any other cause is reported as a network timeout.
                Throwable t = e.getCause();
                waitForAll(list);
                if (t instanceof LogInToWifiException) {
                    bitmapPool.returnOptionsWithStorage(options11);
                    bitmapPool.returnOptionsWithStorage(options12);
                    bitmapPool.returnOptionsWithStorage(options21);
                    bitmapPool.returnOptionsWithStorage(options22);
                    bitmapPool.returnBitmap(mBmpBig);
                    throw new LogInToWifiException();
                } else if (t instanceof NetworkTimeoutException) {
                    bitmapPool.returnOptionsWithStorage(options11);
                    bitmapPool.returnOptionsWithStorage(options12);
                    bitmapPool.returnOptionsWithStorage(options21);
                    bitmapPool.returnOptionsWithStorage(options22);
                    bitmapPool.returnBitmap(mBmpBig);
                    throw new NetworkTimeoutException();
                } else if (t instanceof CorruptedDataException) {
                    bitmapPool.returnOptionsWithStorage(options11);
                    bitmapPool.returnOptionsWithStorage(options12);
                    bitmapPool.returnOptionsWithStorage(options21);
                    bitmapPool.returnOptionsWithStorage(options22);
                    bitmapPool.returnBitmap(mBmpBig);
                    throw new CorruptedDataException();
                } else {
                    bitmapPool.returnOptionsWithStorage(options11);
                    bitmapPool.returnOptionsWithStorage(options12);
                    bitmapPool.returnOptionsWithStorage(options21);
                    bitmapPool.returnOptionsWithStorage(options22);
                    bitmapPool.returnBitmap(mBmpBig);
                    throw new NetworkTimeoutException();
                }
            }

            // The stitched bitmap is returned to the pool only after compressToBytes has copied
            // its pixels into the tile bytes. The save is queued with the mapped coordinates.
            Tile tile = new Tile(512, 512, compressToBytes(mBmpBig));
            saveTileAsync(x, y, zoom, tile);

            bitmapPool.returnBitmap(mBmpBig);
        }

        Log.e("e", "getTile x=" + x + " y=" + y + " z=" + zoom + " ALL GOOD");

        return true;
    }



    /**
     * Downloads the 512 tile that covers the requested tile, saves it asynchronously and,
     * when the requested tile is a blow up, crops the matching part out of it.
     *
     * @param xIn Google standard x
     * @param yIn Google standard y (in the drawing mode)
     * @param zoomIn standard intended drawing zoom level as part of TileProvider
     * @param cachedZoom zoom level at which the tile is downloaded and stored
     * @return the square tile, or null if it could not be downloaded
     */
    public Tile download512TileSaveAsyncAndBlowUp(int xIn, int yIn, int zoomIn, int cachedZoom) {
        // The factor is 2^(zoomIn - cachedZoom): zoomIn 17 with cachedZoom 15 gives 4. zoomIn must
        // be at least cachedZoom, because a smaller value casts the factor to 0 and the integer
        // divisions below then throw ArithmeticException.
        int blowUpFactor = (int) Math.pow(2, (zoomIn - cachedZoom));
        Tile tile = null;

        // Coordinates of the 512 tile (at or above mMaxZoom256 the tile of zoom mMaxZoom256 - 1 is used)
        int x512;
        int y512;
        int zoom512;
        // Below the max zoom, the 512 tile is simply the cached-zoom parent. For example, xIn 1001
        // with factor 4 gives x512 = 250.
        if (cachedZoom < mMaxZoom256) {
            x512 = xIn / blowUpFactor;
            y512 = yIn / blowUpFactor;
            zoom512 = cachedZoom;
        } else {
            // At or above the max zoom, the parent is divided down again to zoom mMaxZoom256 - 1.
            // For example, with mMaxZoom256 16, zoomIn 18, cachedZoom 17 and xIn 4005: factor 2
            // gives 2002, divided by 2^(17-16+1) = 4 gives 500 at zoom 15.
            x512 = (int) (((xIn) / blowUpFactor) / (Math.pow(2, ((cachedZoom) - mMaxZoom256 + 1))));
            y512 = (int) (((yIn) / blowUpFactor) / (Math.pow(2, ((cachedZoom) - mMaxZoom256 + 1))));
            zoom512 = mMaxZoom256 - 1;
        }

        Bitmap mBmpBig = bitmapPool.getBitmap(512);
        if (mUrlPattern.getAlpha() == 255) {
            mBmpBig.setHasAlpha(false);
            mBmpBig.eraseColor(whiteColor);
        } else {
            mBmpBig.setHasAlpha(false);
            mBmpBig.eraseColor(greyColor);
        }

        Canvas canvas = new Canvas(mBmpBig);

        // A 512 source is fetched by a single worker, and its body is kept as raw bytes rather
        // than decoded.
        if (mUrlPattern.getSize() == 512) {
            BitmapFactory.Options options = bitmapPool.getOptionsWithStorage(mUrlPattern.getSize());
            Callable<Optional<Result>> worker = new GetTileCallable(mUrlPattern, x512, y512, zoom512, options);
            Future<Optional<Result>> res = sExecutor.submit(worker);
            Optional<Result> result = Optional.absent();
            try {
                // A failure or interrupt while waiting returns null after the options and the
                // bitmap go back to the pool. No download error type is thrown from this method.
                if (res.get() != null) {
                    result = res.get();
                }
            } catch (ExecutionException | InterruptedException e) {
                Log.e("e", "getTileException: " + e);
                bitmapPool.returnOptionsWithStorage(options);
                bitmapPool.returnBitmap(mBmpBig);
                return null;
            }

            // The raw downloaded bytes become both the saved tile and the result returned when no
            // crop is needed.
            if (result.isPresent()) {
                tile = new Tile(512, 512, result.get().pngbytes);
                saveTileAsync(x512, y512, zoom512, tile);
                bitmapPool.returnOptionsWithStorage(options);
            } else {
                bitmapPool.returnOptionsWithStorage(options);
                bitmapPool.returnBitmap(mBmpBig);
                return null;
            }

            Log.e("e","getTile x=" + x512 + " y=" + y512 + " z=" + zoom512 + " ALL GOOD");

            // With no blow-up below the max zoom, the method falls through to the final return
            // with the full 512 tile. The pooled bitmap was not drawn on in that case.
            if (blowUpFactor == 1 && cachedZoom < mMaxZoom256) {
                bitmapPool.returnBitmap(mBmpBig);
                Log.e("e", "getTile x=" + x512 + " y=" + y512 + " z=" + zoom512 + " returning tile");
                // return out if blowUpFactor == 1
            } else {
                // scaleFactor is 2^(zoomIn - zoom512) and the cut side is 512 /
                // scaleFactor. For example, with zoomIn 17 and mMaxZoom256 16, scaleFactor is 4. A
                // request at x = 1001 over x512 = 250 gives xPos = 1, so the crop starts at pixel
                // 128 and is 128 wide.
                int scaleFactor = (int) Math.pow(2, zoomIn - zoom512);
                int xPos = xIn - x512 * scaleFactor;
                int yPos = yIn - y512 * scaleFactor;
                try {
                    // A decode error is swallowed, so the crop below then comes from the plain
                    // background fill.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(result.get().pngbytes, 0, result.get().pngbytes.length);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                } catch (Throwable t) {

                }
                // The crop is taken from the pooled bitmap. It is compressed into new bytes before
                // that bitmap goes back to the pool.
                Bitmap cropbm = Bitmap.createBitmap(mBmpBig,
                        xPos * 512 / scaleFactor,
                        yPos * 512 / scaleFactor,
                        512 / scaleFactor,
                        512 / scaleFactor);
                Tile tileZoomed = new Tile(512 / scaleFactor, 512 / scaleFactor, compressToBytes(cropbm));
                bitmapPool.returnBitmap(mBmpBig);
                return tileZoomed;
            }
        } else if (mUrlPattern.getSize() == 256) {

            // Stitching follows the same steps as in getTileNoOp. Here, though, any worker failure
            // or interrupt makes the method return null instead of throwing.
            BitmapFactory.Options options11 = bitmapPool.getOptionsWithStorage(mUrlPattern.getSize());
            BitmapFactory.Options options12 = bitmapPool.getOptionsWithStorage(mUrlPattern.getSize());
            BitmapFactory.Options options21 = bitmapPool.getOptionsWithStorage(mUrlPattern.getSize());
            BitmapFactory.Options options22 = bitmapPool.getOptionsWithStorage(mUrlPattern.getSize());

            List<Future<Optional<Result>>> list = new ArrayList<>();

            Callable<Optional<Result>> worker11 = new GetTileCallable(mUrlPattern, x512 * 2, y512 * 2, zoom512 + 1, options11);
            Callable<Optional<Result>> worker12 = new GetTileCallable(mUrlPattern, x512 * 2 + 1, y512 * 2, zoom512 + 1, options12);
            Callable<Optional<Result>> worker21 = new GetTileCallable(mUrlPattern, x512 * 2, y512 * 2 + 1, zoom512 + 1, options21);
            Callable<Optional<Result>> worker22 = new GetTileCallable(mUrlPattern, x512 * 2 + 1, y512 * 2 + 1, zoom512 + 1, options22);

            list.add(sExecutor.submit(worker11));
            list.add(sExecutor.submit(worker12));
            list.add(sExecutor.submit(worker21));
            list.add(sExecutor.submit(worker22));

            Optional<Result> tile11 = Optional.absent();
            Optional<Result> tile12 = Optional.absent();
            Optional<Result> tile21 = Optional.absent();
            Optional<Result> tile22 = Optional.absent();

            try {
                if (list.get(0) != null && list.get(0).get() != null) tile11 = list.get(0).get();
                if (list.get(1) != null && list.get(1).get() != null) tile12 = list.get(1).get();
                if (list.get(2) != null && list.get(2).get() != null) tile21 = list.get(2).get();
                if (list.get(3) != null && list.get(3).get() != null) tile22 = list.get(3).get();

                Log.e("e", "ALL TILES READY FOR x=" + x512 + " y=" + y512 + " zoom=" + zoom512);

                if (tile11.isPresent()) {
                    canvas.drawBitmap(tile11.get().bitmap, 0, 0, null);
                } else {
                    Paint p = new Paint();
                    p.setStyle(Paint.Style.STROKE);
                    p.setTextSize(40);
                    canvas.drawText("NO DATA", 30, 125, p);
                }
                bitmapPool.returnOptionsWithStorage(options11);
                if (tile12.isPresent()) {
                    canvas.drawBitmap(tile12.get().bitmap, 256, 0, null);
                } else {
                    Paint p = new Paint();
                    p.setStyle(Paint.Style.STROKE);
                    p.setTextSize(40);
                    canvas.drawText("NO DATA", 286, 125, p);
                }
                bitmapPool.returnOptionsWithStorage(options12);
                if (tile21.isPresent()) {
                    canvas.drawBitmap(tile21.get().bitmap, 0, 256, null);
                } else {
                    Paint p = new Paint();
                    p.setStyle(Paint.Style.STROKE);
                    p.setTextSize(40);
                    canvas.drawText("NO DATA", 30, 381, p);
                }
                bitmapPool.returnOptionsWithStorage(options21);
                if (tile22.isPresent()) {
                    canvas.drawBitmap(tile22.get().bitmap, 256, 256, null);
                } else {
                    Paint p = new Paint();
                    p.setStyle(Paint.Style.STROKE);
                    p.setTextSize(40);
                    canvas.drawText("NO DATA", 286, 381, p);
                }
                bitmapPool.returnOptionsWithStorage(options22);

            } catch (ExecutionException | InterruptedException e) {
                waitForAll(list);
                Log.e("e", "getTileException: " + e);
                bitmapPool.returnOptionsWithStorage(options11);
                bitmapPool.returnOptionsWithStorage(options12);
                bitmapPool.returnOptionsWithStorage(options21);
                bitmapPool.returnOptionsWithStorage(options22);
                bitmapPool.returnBitmap(mBmpBig);
                return null;
            }

            // COMPRESSION
            ByteArrayOutputStream stream = bitmapPool.getStream();
            // The full stitched 512 tile is saved, even when only a cropped part of it is
            // returned.
            tile = new Tile(512, 512, compressToBytes(mBmpBig));
            saveTileAsync(x512, y512, zoom512, tile);

            // When blowing up, the requested part is cropped out of the 512 tile
            Log.e("e","getTile x=" + x512 + " y=" + y512 + " z=" + zoom512 + " ALL GOOD");

            // Here the no-crop test uses zoomIn, where the 512 branch uses cachedZoom. With factor
            // 1 below the max zoom, the full tile is returned by the final statement.
            if (blowUpFactor == 1 && zoomIn < mMaxZoom256) {
                bitmapPool.returnBitmap(mBmpBig);
                bitmapPool.returnStream(stream);
                Log.e("e", "getTile x=" + x512 + " y=" + y512 + " z=" + zoom512 + " returning tile");
                // return out if blowUpFactor == 1
            } else {
                // For example, zoomIn 16, zoom512 15 and xIn 501 over x512 250 give scaleFactor 2
                // and xPos 1. The crop then starts at x pixel 256 and is 256 wide.
                int scaleFactor = (int) Math.pow(2, zoomIn - zoom512);
                int xPos = xIn - x512 * scaleFactor;
                int yPos = yIn - y512 * scaleFactor;


                Bitmap cropbm = Bitmap.createBitmap(mBmpBig, xPos * 512 / scaleFactor, yPos * 512 / scaleFactor, 512 / scaleFactor,
                        512 / scaleFactor);


                tile = new Tile(512 / scaleFactor, 512 / scaleFactor, compressToBytes(cropbm));
                bitmapPool.returnBitmap(mBmpBig);
                bitmapPool.returnStream(stream);
                return tile;
            }
        }
        // Null if the pattern size is neither 512 nor 256.
        return tile;
    }

    /**
     * Runs on the writer thread. Below 450 MiB free, the tile is dropped without any error. Only
     * the NOT_PERFORMED state inserts into the database; every other state writes a file.
     */
    private void saveTileThisThread(int x, int y, int zoom, Tile tile) {
        String mapDir = Mounts.getRoot();
        if (Mounts.getBytesAvailableOnMount(mapDir) < MIN_SPACE_BYTES) {
            return;
        }
        if (mMapMaintenanceState == Enums.MapMaintenanceState.NOT_PERFORMED) {
            ContentValues values = new ContentValues();
            values.put("zoom_level", zoom);
            values.put("tile_column", x);
            // The row is flipped from the Google-style y as 2^zoom - y - 1, so that rows here
            // match the row numbers used by reads, deletes and the file paths.
            values.put("tile_row", (int) (Math.pow(2, zoom) - y - 1));
            values.put("tile_data", tile.data);
            getDatabase().insert("tiles", null, values);
        } else {
            String tilesDirPath = mapDir + "/maps/" + mUrlPattern.getFn() + "_tiles/" + zoom + "/" + (int) (Math.pow(2, zoom) - y - 1);
            File f = new File(tilesDirPath);
            // Creates the zoom/row directories on first use, so the column file can be opened
            // below.
            f.mkdirs();
            String tilesDirFilePath = tilesDirPath + "/" + x;
            try {
                FileOutputStream fos = new FileOutputStream(tilesDirFilePath);
                fos.write(tile.data);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues the save on the TILE_DB_WRITER thread group and returns at once. If the task is
     * rejected, the tile is simply not stored, but callers still get the tile they were returned.
     */
    private void saveTileAsync(int x, int y, int zoom, final Tile tile) {
        final class SaveTile extends ThreadPoolAsyncTask<TileData, Void, Void> {
            @Override
            protected Void doInBackground(TileData... tileData) {
                TileData data = tileData[0];
                saveTileThisThread(data.x, data.y, data.zoom, data.tile);
                return null;
            }
        }
        SaveTile st = new SaveTile();
        TileData data = new TileData();
        data.zoom = zoom;
        data.x = x;
        data.y = y;
        data.tile = tile;
        try {
            st.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.TILE_DB_WRITER, data);
        } catch (RejectedExecutionException e) {
        }
    }

    /**
     * Downloads a 512 tile and stores it... Doesn't return actual data... For download
     */

    private void downloadAndSave512Tile(UrlPattern urlPattern, int x, int y, int zoom)
            throws LogInToWifiException, NetworkTimeoutException, CorruptedDataException, IOException, NoMemoryException {
        Log.e("e", "In Call x=" + x + " y=" + y + " z=" + zoom);
        URL url = urlPattern.getUrl(x, y, zoom);
        Log.e("e", "Getting url " + url);
        // The request has no Connection: Close header and carries a fixed Referer.
        Request request = new Request.Builder().url(url).addHeader("Referer", "http://android.example").build();
        Response response = sOkHttpClient.newCall(request).execute();
        // A 200 that has a prior response was reached through a redirect. It is treated as a Wi-Fi
        // sign-in page, and the body is closed before the exception is thrown.
        if (response.code() == 200 && response.priorResponse() != null) {
            Log.e("e", "SIGN IN TO WIFI FOR x=" + x + " y=" + y + " z=" + zoom);
            response.body().close();
            throw new LogInToWifiException("Sign in to WiFi?");
        } else if (response.code() != 200) {
            Log.e("e", "BAD RESPONSE (" + response.code() + ") FOR x=" + x + " y=" + y + " z=" + zoom);
            response.body().close();
        } else if (urlPattern.getSize() == 512) {
            // Try-with-resources closes both the stream and the body on every exit, including the
            // NoMemoryException thrown inside.
            try (ResponseBody body = response.body(); InputStream is = body.byteStream()) {
                String mapDir = Mounts.getRoot();
                // The free-space check runs after the response has arrived. The limit here is 500
                // MiB, stricter than the 450 MiB used by the async saver.
                if (Mounts.getBytesAvailableOnMount(mapDir) < 500 * 1024 * 1024) {
                    throw new NoMemoryException("No storage space left.");
                }
                // Only NOT_PERFORMED goes to the table; every other state streams the body
                // straight into the zoom/row/column file.
                if (mMapMaintenanceState != Enums.MapMaintenanceState.NOT_PERFORMED) {
                    String tilesDirPath = mapDir + "/maps/" + mUrlPattern.getFn() + "_tiles/" + zoom + "/" + (int) (Math.pow(2, zoom) - y - 1);
                    File f = new File(tilesDirPath);
                    f.mkdirs();
                    String tilesDirFilePath = tilesDirPath + "/" + x;
                    try {
                        FileOutputStream fos = new FileOutputStream(tilesDirFilePath);
                        IOUtils.copy(is, fos);
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put("zoom_level", zoom);
                    values.put("tile_column", x);
                    values.put("tile_row", (int) (Math.pow(2, zoom) - y - 1));
                    values.put("tile_data", IOUtils.toByteArray(is));
                    getDatabase().insert("tiles", null, values);
                }
            }
        } else {
            // Only 512-sized patterns reach this method from getTileNoOp, so any other size is
            // rejected.
            throw new IllegalStateException("Unsupported");
        }
    }

    /**
     * BLOCKING... Use a background task
     */
    public final boolean moveAllTilesToFileSystem() {
        String mapDir = Mounts.getRoot();
        moveLoop:
        while (true) {
            int zoom_level;
            int tile_row;
            int tile_column;
            try {
                boolean worked;
                // reads the next tile and writes it; a failed write stops the move
                do {
                    worked = false;
                    zoom_level = 0;
                    tile_row = 0;
                    tile_column = 0;
                    try (Cursor cursor = getDatabase().rawQuery(SELECT_NEXT_TILE_SQL, null)) {
                        if (cursor != null) {
                            // An empty table ends the outer loop and moves on to the cleanup that
                            // deletes the database files.
                            if (cursor.getCount() == 0) {
                                break moveLoop;
                            }
                            if (cursor.moveToFirst()) {
                                zoom_level = cursor.getInt(0);
                                tile_row = cursor.getInt(1);
                                tile_column = cursor.getInt(2);
                                byte[] tile_data = cursor.getBlob(3);
                                String tilesDirPath = mapDir + "/maps/" + mUrlPattern.getFn() + "_tiles/" + zoom_level + "/" + tile_row;
                                File f = new File(tilesDirPath);
                                f.mkdirs();
                                try {
                                    FileOutputStream fos = new FileOutputStream(tilesDirPath + "/" + tile_column);
                                    fos.write(tile_data);
                                    fos.close();
                                    worked = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        }
                    }
                } while (!worked);
            } catch (Exception e) {
                Log.e("e", e.toString());
                return false;
            }
            try {
                // The row is deleted only after its file is written. An interruption between the
                // two therefore leaves the tile in both stores rather than losing it.
                getDatabase().execSQL(DELETE_TILE_SQL, new String[]{String.valueOf(zoom_level), String.valueOf(tile_row), String.valueOf(tile_column)});
                long space = Mounts.getBytesAvailableOnMount(mapDir);
                // Below 50 MiB free, VACUUM rebuilds the database so that space freed by deleted
                // rows goes back to the file system.
                if (space < 50 * 1024 * 1024) {
                    getDatabase().execSQL("VACUUM");
                }
            } catch (Exception e) {
                return false;
            }
        }
        try {
            // The helper is closed before its main, -shm and -wal files are deleted. Errors here
            // are only logged, and the method still returns true.
            if (mDbHelper != null) mDbHelper.close();
            String filepath = getDatabase().getPath();
            (new File(filepath)).delete();
            (new File(filepath + "-shm")).delete();
            (new File(filepath + "-wal")).delete();
        } catch (Exception e) {
            Log.e("e", e.toString());
        }
        return true;
    }

    /**
     * get Tile with blowup
     *
     * @param xIn  reference x
     * @param yIn  reference y
     * @param zoomIn standard zoom provided to getTile
     * @param cachedZoom zoom level at which the tile is stored
     * @return the blowup tile, or null if it is not stored
     */

    public Tile getTileWithBlowupOrNull(int xIn, int yIn, int zoomIn, int cachedZoom) {
        // Example: zoomIn 17, cachedZoom 15, xIn 1001, yIn 2002 give factor 4, column 250 and row
        // 2^15 - 500 - 1 = 32267. The crop offsets are rectX = (1001 - 1000) * 512 / 4 = 128 and
        // rectY = 256, and the result is a 128-pixel tile.
        int blowUpFactor = (int) Math.pow(2, zoomIn - cachedZoom);
        int col = xIn / blowUpFactor;
        int row = (int) Math.pow(2, cachedZoom) - yIn / blowUpFactor - 1;
        // The database is tried first. In an intermediate state a miss there falls through to the
        // file store, and null is returned only when neither store holds the tile.
        if (mMapMaintenanceState != Enums.MapMaintenanceState.COMPLETED) {
            String sql = "SELECT tile_data FROM tiles WHERE zoom_level=" + cachedZoom + " AND " + "tile_column" + "=" + col +
                    " AND " + "tile_row" + "=" + row;
            try (Cursor cursor = getDatabase().rawQuery(sql, new String[]{})) {
                if (cursor.moveToFirst()) {
                    byte[] b = cursor.getBlob(0);
                    if (b.length > 0) {
                        if (blowUpFactor == 1) {
                            // The stored blob is copied into a new array before it is wrapped in
                            // the Tile.
                            byte[] ba = new byte[b.length];
                            System.arraycopy(b, 0, ba, 0, b.length);
                            return new Tile(512, 512, ba);
                        } else {
                            int rectX = (xIn - (xIn / blowUpFactor) * blowUpFactor) * 512 / blowUpFactor;
                            int rectY = (yIn - (yIn / blowUpFactor) * blowUpFactor) * 512 / blowUpFactor;
                            // decoding fails if the stored tile is corrupted
                            BitmapFactory.Options options = bitmapPool.getOptions();

                            try {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, null);

                                // The crop size is 512 / factor, which assumes the stored tile is
                                // 512 pixels. A decode that yields null makes createBitmap throw,
                                // and that is caught below.
                                Bitmap cropbm = Bitmap.createBitmap(bitmap, rectX, rectY, 512 / blowUpFactor, 512 / blowUpFactor);
                                Tile tileZoomed = new Tile(512 / blowUpFactor, 512 / blowUpFactor, compressToBytes(cropbm));
                                bitmapPool.returnOptions(options);
                                return tileZoomed;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // The file store uses the same flipped row and column as the database, in the path
        // cachedZoom/row/column.
        if (mMapMaintenanceState != Enums.MapMaintenanceState.NOT_PERFORMED) {
            String mapDir = Mounts.getRoot();
            String thisTileFolderPath = mapDir + "/maps/" + mUrlPattern.getFn() + "_tiles/" + cachedZoom + "/" + row + "/" + col;
            File f = new File(thisTileFolderPath);
            if (f.exists()) {
                try {
                    // An empty file is treated like a missing tile.
                    byte[] b = FileUtils.readFileToByteArray(f);
                    if (b.length > 0) {
                        if (blowUpFactor == 1) {
                            return new Tile(512, 512, b);
                        } else {
                            int rectX = (xIn - (xIn / blowUpFactor) * blowUpFactor) * 512 / blowUpFactor;
                            int rectY = (yIn - (yIn / blowUpFactor) * blowUpFactor) * 512 / blowUpFactor;
                            // decoding fails if the stored tile is corrupted
                            BitmapFactory.Options options = bitmapPool.getOptions();
                            try {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, null);
                                Bitmap cropbm = Bitmap.createBitmap(bitmap, rectX, rectY, 512 / blowUpFactor, 512 / blowUpFactor);
                                Tile tileZoomed = new Tile(512 / blowUpFactor, 512 / blowUpFactor, compressToBytes(cropbm));
                                bitmapPool.returnOptions(options);
                                return tileZoomed;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no store holds the tile, or when decoding or cropping failed in each store
        // that was tried.
        return null;
    }

    /**
     * Tile waiting to be saved asynchronously
     */
    private class TileData {
        Tile tile;
        int zoom;
        int x;
        int y;
    }

    /**
     * Fetches one tile for the stitching and display paths. A 200 reached through a redirect
     * raises LogInToWifiException, and any other non-200 status gives absent. A 256 body is
     * decoded into a bitmap with the supplied options; a 512 body is kept as raw bytes.
     */
    private class GetTileCallable implements Callable<Optional<Result>> {

        private final UrlPattern urlPattern;
        private final int x, y, zoom;
        private final BitmapFactory.Options options;

        GetTileCallable(UrlPattern urlPattern, int x, int y, int zoom, BitmapFactory.Options options) {
            this.urlPattern = urlPattern;
            this.x = x;
            this.y = y;
            this.zoom = zoom;
            this.options = options;
        }

        @Override
        public Optional<Result> call() throws LogInToWifiException, NetworkTimeoutException, CorruptedDataException, IOException {

            Log.e("e", "In Call x=" + x + " y=" + y + " z=" + zoom);
            URL url = urlPattern.getUrl(x, y, zoom);
            Log.e("e", "Getting url " + url);
            // Connection: Close asks the server to drop the connection after each response.
            Request request = new Request.Builder().url(url).addHeader("Connection", "Close").build();
            Response response = TileDataSource.sOkHttpClient.newCall(request).execute();

            if (response.code() == 200 && response.priorResponse() != null) {
                Log.e("e", "SIGN IN TO WIFI FOR x=" + x + " y=" + y + " z=" + zoom);
                response.body().close();
                throw new LogInToWifiException("Sign in to WiFi?");
            } else if (response.code() != 200) {
                Log.e("e", "BAD RESPONSE (" + response.code() + ") FOR x=" + x + " y=" + y + " z=" + zoom);
                response.body().close();
                return Optional.absent();
            } else {
                if (urlPattern.getSize() == 256) {
                    try (ResponseBody body = response.body(); InputStream is = body.byteStream()) {
                        Bitmap bitmap = null;
                        // try to decode if not fail IT'S BAD

                        try {
                            // Every decode error is caught. Only a socket-timeout cause becomes
                            // NetworkTimeoutException; any other error leaves bitmap null, which
                            // is then reported as corrupted data.
                            bitmap = BitmapFactory.decodeStream(is, null, options);
                        } catch (Throwable t) {
                            if (t.getCause() instanceof SocketTimeoutException) {
                                throw new NetworkTimeoutException();
                            }
                        }

                        // A null bitmap, from a decode error or from bytes that are not an image,
                        // ends the call with CorruptedDataException. That reaches the caller
                        // wrapped in an ExecutionException.
                        if (bitmap == null) {
                            Log.e("e", "CORRUPTED TILE FOR " + response.code() + " x=" + x + " y=" + y + " z=" + zoom);
                            throw new CorruptedDataException("Corrupted tile - Network problem?");
                        } else {
                            Result result = new Result();
                            result.bitmap = bitmap;
                            result.options = options;
                            return Optional.of(result);
                        }
                    }
                } else if (urlPattern.getSize() == 512) {
                    // Reading the whole body here can throw IOException, which also reaches the
                    // caller wrapped in an ExecutionException.
                    try (ResponseBody body = response.body(); InputStream is = body.byteStream()) {
                        Result result = new Result();
                        result.pngbytes = org.apache.commons.io.IOUtils.toByteArray(is);
                        result.options = options;
                        return Optional.of(result);
                    }
                } else {
                    // A size other than 256 or 512 yields absent, so that quadrant is drawn as "NO
                    // DATA".
                    return Optional.absent();
                }
            }
        }
    }

    /**
     * bitmap is set only for 256 sources and pngbytes only for 512 sources. options refers to the
     * pooled object the caller hands back.
     */
    private class Result {
        public Bitmap bitmap;
        public byte[] pngbytes;
        public BitmapFactory.Options options;
    }
}
