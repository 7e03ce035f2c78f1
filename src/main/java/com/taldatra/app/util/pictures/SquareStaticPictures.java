/*
 * Decodes image byte arrays into bitmaps and caches them in an LRU cache keyed by content, so
 * equal arrays share one decoded bitmap. getInstance() must run first to create the cache.
 */
package com.taldatra.app.util.pictures;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.google.common.hash.Hashing;

public final class SquareStaticPictures
{
	private static SquareStaticPictures sInstance = null;
	
	private static LruCache<Long, Bitmap> sCache;
	
	public static SquareStaticPictures getInstance()
	{
		if( sInstance == null )
		{
			sInstance = new SquareStaticPictures();
			
			final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024); // kb
	        	
			// Use 1/32nd of the available memory for this memory cache.
			final int cacheSize = maxMemory / 32;
		
			sCache = new LruCache<Long, Bitmap>(cacheSize)
			{
				@Override
				protected int sizeOf( Long key, Bitmap bitmap )
				{
	                return bitmap.getByteCount() / 1024; // kb
	            }
	        };
		}
	
		return sInstance;
	}
	
	private SquareStaticPictures()
	{
	}

	public Bitmap getBitmap( byte [] b )
	{
		Bitmap bmp = null;

		// Null input returns null without touching the cache.
		if( b != null )
		{
			// asLong() takes the first 8 bytes of the 16-byte MD5 digest, so the key depends on
			// the array's content and not on its identity.
			Long key = Hashing.md5().hashBytes(b).asLong();
			bmp =  sCache.get( key );
			if( bmp == null )
			{
				bmp = BitmapFactory.decodeByteArray( b, 0, b.length );
				// LruCache rejects null values, so undecodable data is not cached
				if( bmp != null )
				{
					sCache.put( key, bmp );
					bmp = sCache.get( key );
				}
			}
		}

		return bmp;
	}

}
