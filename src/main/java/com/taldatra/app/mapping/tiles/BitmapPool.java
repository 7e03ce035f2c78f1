/*
 * Keeps one shared set of reuse pools for square ARGB_8888 bitmaps, BitmapFactory.Options, output
 * streams and decoder scratch buffers. Every method that touches a deque holds the instance's
 * lock. Each get method pops from the front of its deque, or creates a new object when the deque
 * is empty. Each return method pushes back onto the front, so the most recently returned object is
 * reused first. Pools are trimmed only during a get, by dropping from the tail (the oldest
 * returns) until at most MAX_SIZE remain. Options handed out carry a pooled scratch buffer, and
 * the storage variant also carries a pooled bitmap, so they must come back through the matching
 * return method for those to be pooled again.
 */
package com.taldatra.app.mapping.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * A pool of reusable <code>Bitmap</code>, <code>BitmapFactory.Options</code>,
 * <code>ByteArrayOutputStream</code> and temp storage instances.
 */
public class BitmapPool {

	private static final int MAX_SIZE = 50;
	/**
	 * Used only as the initial capacity of each deque; the cap on pool size is MAX_SIZE.
	 */
	private static final int TARGET_SIZE = 50;
	private static final int BAOS_INIT_SIZE_BYTES = 2048;

	private static final BitmapPool INSTANCE = new BitmapPool();

	private final Deque<Bitmap> bitmapPoolThumbs = new ArrayDeque<Bitmap>(TARGET_SIZE);
	private final Deque<Bitmap> bitmapPoolSmall = new ArrayDeque<Bitmap>(TARGET_SIZE);
	private final Deque<Bitmap> bitmapPoolLarge = new ArrayDeque<Bitmap>(TARGET_SIZE);
	private final Deque<ByteArrayOutputStream> streamPool = new ArrayDeque<ByteArrayOutputStream>(TARGET_SIZE);
	private final Deque<BitmapFactory.Options> optionsPool = new ArrayDeque<BitmapFactory.Options>(TARGET_SIZE);
	private final Deque<byte[]> tempStoragePool = new ArrayDeque<byte[]>(TARGET_SIZE);

	private BitmapPool() { }

	public static BitmapPool getInstance() {
		return INSTANCE;
	}

	/**
	 * Get Options object from pool if available.  No recycled bitmap will be
	 * provided.
	 *
	 * @return Options for use with {@link BitmapFactory#decodeByteArray}
	 */
	synchronized BitmapFactory.Options getOptions() {
		// When the pool is empty, a fresh Options is added and then popped straight away below, so
		// a get never leaves the pool larger.
		if (optionsPool.isEmpty()) {
			optionsPool.add(new BitmapFactory.Options());
		} else {
			// keep the pool within limits.
			while (optionsPool.size() > MAX_SIZE) {
				optionsPool.removeLast();
			}
		}
		BitmapFactory.Options ret = optionsPool.pop();
		// Scratch buffer for the decoder; it comes from tempStoragePool and is handed back by
		// either return method.
		ret.inTempStorage = getTempStorage(16384);
		return ret;
	}

	/**
	 * Get Options object from pool if available.
	 *
	 * @param size size to use for recycled bitmap.
	 * @return Options for use with {@link BitmapFactory#decodeByteArray}
	 */
	synchronized BitmapFactory.Options getOptionsWithStorage(int size) {
		if (optionsPool.isEmpty()) {
			optionsPool.add(new BitmapFactory.Options());
		} else {
			// keep the pool within limits.
			while (optionsPool.size() > MAX_SIZE) {
				optionsPool.removeLast();
			}
		}
		BitmapFactory.Options ret = optionsPool.pop();
		// The returned Options decodes into a pooled size×size bitmap from getBitmap; for example,
		// size 256 draws from the 256 pool.
		ret.inBitmap = getBitmap(size);
		ret.inTempStorage = getTempStorage(16384);
		return ret;
	}

	synchronized void returnOptions(BitmapFactory.Options options) {
		returnTempStorage(options.inTempStorage);
		options.inBitmap = null;
		options.inTempStorage = null;
		// The contains check keeps an Options that is returned twice from appearing twice in the
		// pool, where it could be handed to two callers at once.
		if (!optionsPool.contains(options)) {
			optionsPool.push(options);
		}
	}

	/**
	 * Expects Options from getOptionsWithStorage, whose inBitmap is set. That bitmap is pushed
	 * back where getBitmap can hand it out again, so call this only after the decoded bitmap is no
	 * longer in use.
	 */
	synchronized void returnOptionsWithStorage(BitmapFactory.Options options) {
		returnBitmap(options.inBitmap);
		returnTempStorage(options.inTempStorage);
		options.inBitmap = null;
		options.inTempStorage = null;
		if (!optionsPool.contains(options)) {
			optionsPool.push(options);
		}
	}

	/**
	 * Runs only from synchronized methods of this class, so it is always under the instance's
	 * lock. It takes the last buffer in pool order whose length is strictly greater than
	 * minSizeBytes, or else allocates max(16384, minSizeBytes) bytes; for example, a request for
	 * 1000 with an empty pool yields 16384 bytes.
	 */
	private byte[] getTempStorage(int minSizeBytes) {
		final byte[] ret;
		if (tempStoragePool.isEmpty()) {
			ret = new byte[Math.max(16384, minSizeBytes)];
		} else {
			byte[] t = null;
			for (byte[] tmp : tempStoragePool) {
				// must be large enough first.
				if (tmp.length > minSizeBytes) {
					t = tmp;
				}
			}
			if (t == null) {
				t = new byte[Math.max(16384, minSizeBytes)];
			}
			ret = t;
			// Trimming skips the buffer just chosen, so the caller's buffer is never the one
			// removed.
			if (tempStoragePool.size() > MAX_SIZE) {
				Iterator<byte[]> it = tempStoragePool.iterator();
				while (it.hasNext() && tempStoragePool.size() > MAX_SIZE) {
					byte[] b = it.next();
					if (b != ret) {
						it.remove();
					}
				}
			}
		}
		return ret;
	}

	private synchronized void returnTempStorage(byte[] tempStorage) {
		if (!tempStoragePool.contains(tempStorage)) {
			tempStoragePool.push(tempStorage);
		}
	}

	synchronized ByteArrayOutputStream getStream() {
		ByteArrayOutputStream stream;
		if (streamPool.isEmpty()) {
			stream = new ByteArrayOutputStream(BAOS_INIT_SIZE_BYTES);
		} else {
			// keep the pool within limits.
			while (streamPool.size() > MAX_SIZE) {
				streamPool.removeLast();
			}
			stream = streamPool.pop();
		}
		return stream;
	}

	synchronized void returnStream(ByteArrayOutputStream stream) {
		// reset empties the content but keeps the grown internal array, so a reused stream can
		// take earlier-sized writes without reallocating.
		stream.reset();
		streamPool.push(stream);
	}

	/**
	 * Sizes 256 and 512 have their own pools, so any pooled entry there fits. Every other size
	 * shares the thumbnail pool, which must be searched for a bitmap whose width and height both
	 * equal size. A miss in any branch creates a new size×size ARGB_8888 bitmap.
	 */
	public synchronized Bitmap getBitmap(final int size) {
		Bitmap ret;
		if (size == 256) {
			if (bitmapPoolSmall.isEmpty()) {
				ret = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			} else {
				while (bitmapPoolSmall.size() > MAX_SIZE) {
					bitmapPoolSmall.removeLast();
				}
				ret = bitmapPoolSmall.pop();
			}
		} else if (size == 512) {
			if (bitmapPoolLarge.isEmpty()) {
				ret = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
			} else {
				while (bitmapPoolLarge.size() > MAX_SIZE) {
					bitmapPoolLarge.removeLast();
				}
				ret = bitmapPoolLarge.pop();
			}
		} else if (bitmapPoolThumbs.isEmpty()) {
			ret = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		} else {
			ret = null;
			// While trimming the oldest thumbnails, a removed one of the right size is kept as the
			// result; if several match, the last one removed wins and the others are dropped.
			while (bitmapPoolThumbs.size() > MAX_SIZE) {
				Bitmap b = bitmapPoolThumbs.removeLast();
				// must be of correct size
				if (b.getWidth() == size && b.getHeight() == size) {
					ret = b;
				}
			}
			if (ret == null) {
				// search the remaining pooled thumbnails
				for (Bitmap b : bitmapPoolThumbs) {
					// must be of correct size
					if (b.getWidth() == size && b.getHeight() == size) {
						ret = b;
						bitmapPoolThumbs.removeFirstOccurrence(ret);
						break;
					}
				}
			}
			if (ret == null) {
				ret = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			}
		}
		return ret;
	}

	/**
	 * Routes by width alone: 256 goes to the small pool, 512 to the large pool, anything else to
	 * thumbnails. The contains checks keep a bitmap returned twice from being pooled twice.
	 */
	synchronized void returnBitmap(Bitmap bitmap) {
		if (bitmap.getWidth() == 256) {
			if (!bitmapPoolSmall.contains(bitmap)) {
				bitmapPoolSmall.push(bitmap);
			}
		} else if (bitmap.getWidth() == 512) {
			if (!bitmapPoolLarge.contains(bitmap)) {
				bitmapPoolLarge.push(bitmap);
			}
		} else if (!bitmapPoolThumbs.contains(bitmap)) {
				bitmapPoolThumbs.push(bitmap);
		}
	}
}
