/*
 * Turns profile pictures into square bitmaps that show a circle with transparent corners, and
 * caches them by user id in an LRU cache sized from the heap limit. getInstance() must run first,
 * because it creates the cache, the anti-aliased paint and both circular default pictures, and
 * every other method reads these static fields. getCircleCenterCrop() looks in the cache first. On
 * a miss it decodes either an "image" blob for the matching stored id or a preview file found by a
 * raw SQL query through the content provider, rotating the file by its EXIF orientation. It then
 * crops the picture with circularizeInPlace() and caches the result, falling back to a default
 * picture.
 */
package com.taldatra.app.util.pictures;

import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.mapping.tiles.BitmapPool;
import com.taldatra.app.util.ExifUtil;
import com.taldatra.app.util.SP;

import java.io.File;

public final class ProfilePictures
{
    /**
     * Chooses which default a lookup falls back to: THUMB gives the small default and FULL the
     * large one.
     */
    public static enum Size
    {
        THUMB, FULL
    };

    private static ProfilePictures sInstance = null;
	
	/**
	 * Built once in getInstance() and null until then; getDefault() returns them exactly as
	 * stored.
	 */
	private static Bitmap DEFAULT_PROFILE_PICTURE_SMALL;
	private static Bitmap DEFAULT_PROFILE_PICTURE_LARGE;
	
	/**
	 * Keyed by user id alone and sized in kilobytes through sizeOf(). It holds cropped pictures
	 * and also the defaults stored for ids that have no picture.
	 */
	private static LruCache<Long, Bitmap> sRoundProfilePhotoCache;
	
	/**
	 * One Paint shared by every circle; circularizeInPlace() replaces its shader on each call.
	 */
	private static Paint paint;
	
	/**
	 * The constructor sets inMutable, and getInstance() runs it before decoding the defaults, so
	 * those decodes give mutable bitmaps.
	 */
	private static final BitmapFactory.Options sOptionsMutable = new BitmapFactory.Options();
	
	private ProfilePictures()
	{
		sOptionsMutable.inMutable = true;
	}
	
	public static ProfilePictures getInstance()
	{
		if( sInstance == null )
		{
			sInstance = new ProfilePictures();
			
			final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024); // kb
	        	
			// Use 1/32nd of the available memory for this memory cache.
			final int cacheSize = maxMemory / 32;
		
			sRoundProfilePhotoCache = new LruCache<Long, Bitmap>(cacheSize)
			{
				@Override
				protected int sizeOf( Long key, Bitmap bitmap )
				{
	                return bitmap.getByteCount() / 1024; // kb
	            }
	        };

			setUpPaint();
		
			DEFAULT_PROFILE_PICTURE_SMALL = BitmapFactory.decodeResource( MyApplication.getInstance().getResources(),
							com.taldatra.app.R.drawable.default_profile_picture_small, sOptionsMutable );
			// Each raw decode is replaced by its circular form, which is the same object on API 19
			// and up and a new bitmap below that.
			DEFAULT_PROFILE_PICTURE_SMALL = sInstance.circularizeInPlace( DEFAULT_PROFILE_PICTURE_SMALL );
			
			DEFAULT_PROFILE_PICTURE_LARGE = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(),
							com.taldatra.app.R.drawable.default_profile_picture_large, sOptionsMutable );
			DEFAULT_PROFILE_PICTURE_LARGE = sInstance.circularizeInPlace( DEFAULT_PROFILE_PICTURE_LARGE );
		}
	
		return sInstance;
	}

	private static void setUpPaint()
	{
		paint  = new Paint();
		paint.setAntiAlias( true );
	}

    /**
     * Dropping the entry makes the next getCircleCenterCrop() for this id rebuild the picture from
     * its source.
     */
    public void evictIdFromCache( long id )
    {
        sRoundProfilePhotoCache.remove( id );
    }

    /**
     * Get the default profile circle picture for <code>size</code>
     *
     * @param size Size request - full or thumb?
     * @return <code>Bitmap</code> of the default circular profile icon
     */
    public static Bitmap getDefault( Size size )
    {
        // Before getInstance() has run, both fields are still null, so this returns null.
        return size == Size.FULL ? DEFAULT_PROFILE_PICTURE_LARGE : DEFAULT_PROFILE_PICTURE_SMALL;
    }

    /**
     * Turn a bitmap into a circle. The <code>Bitmap</code> <code>in</code> is
     * modified to become the circle. For this reason DO NOT recycle() the
     * bitmap if the return value of this method is to be used.
     *
     * @param in  The <code>Bitmap</code> to be circularized.
     * @return    <code>Bitmap</code> that is now a circle.
     *            It is likely that <code>in</code> has been modified.
     */
    public Bitmap circularizeInPlace( @Nullable Bitmap in )
    {
        // A null input gives the small default whatever size the caller wants.
        if( in == null )
        {
            return DEFAULT_PROFILE_PICTURE_SMALL;
        }
        else
        {
            // The radius is half the shorter side, rounded down: a 200x300 input gives radius 100
            // and a 201x201 input also gives 100, so the output is 200x200.
            final int radius = Math.min( in.getWidth(), in.getHeight() ) / 2;

            Bitmap srcBitmap;

            // Non-square input is first center-cropped into a radius*2 square bitmap from
            // BitmapPool; square input is used as the shader source directly.
            if( in.getWidth() != in.getHeight() )
            {
                int left;
                int right;
                int top;
                int bottom;

                // Portrait input keeps the full width and the middle band of the height, so
                // 200x300 gives left 0, top 50, right 200, bottom 250. Landscape input mirrors
                // this across the width.
                if( in.getWidth() < in.getHeight() )
                {
                    left = 0;
                    right = radius * 2;
                    top = in.getHeight() / 2 - radius;
                    bottom = in.getHeight() / 2 + radius;
                }
                else
                {
                    left = in.getWidth() / 2 - radius;
                    right = in.getWidth() / 2 + radius;
                    top = 0;
                    bottom = radius * 2;
                }

                srcBitmap = BitmapPool.getInstance().getBitmap( radius * 2 );
                final Canvas c = new Canvas( srcBitmap );
                final Rect inRect  = new Rect( left, top, right, bottom );
                final Rect outRect = new Rect( 0, 0, radius * 2, radius * 2 );
                // Both rects measure radius*2 on each side, so this draw only copies the centered
                // square without scaling.
                c.drawBitmap( in, inRect, outRect, null );
            }
            else
                srcBitmap = in;

            final Bitmap helperBitmap = BitmapPool.getInstance().getBitmap( radius * 2 );

            // Clearing to transparent first means that only the drawn circle holds pixels and the
            // corners stay empty.
            helperBitmap.setHasAlpha( true );
            helperBitmap.eraseColor(
                    MyApplication.getInstance().getResources().getColor(
                            R.color.transparent ) );

            // With CLAMP edges, drawCircle centered at (radius, radius) paints only the pixels
            // inside the circle, sampled from srcBitmap at the same coordinates.
            final BitmapShader shader = new BitmapShader( srcBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP );
            paint.setShader( shader );
            Canvas c = new Canvas( helperBitmap );
            c.drawCircle( radius, radius, radius, paint );

            // The circle is drawn into helperBitmap before in is touched because, for square
            // input, srcBitmap is in itself, and reshaping or clearing it earlier would wipe the
            // shader's source. On API 19 and up, reconfigure() reshapes the same object and needs
            // it to be mutable; older versions get a new bitmap instead.
            if( Build.VERSION.SDK_INT >= 19 )
                in.reconfigure( radius * 2, radius * 2, Bitmap.Config.ARGB_8888 );
            else
                in = Bitmap.createBitmap( radius * 2, radius * 2, Bitmap.Config.ARGB_8888 );

            // Clearing in keeps the corners outside the circle transparent once helperBitmap is
            // drawn over it.
            in.setHasAlpha( true );
            in.eraseColor( MyApplication.getInstance().getResources().getColor( R.color.transparent ) );

            c = new Canvas( in );

            c.drawBitmap( helperBitmap, 0, 0, null );

            return in;
        }
    }

    /**
     * Quick call to the cache
     *
     * @param       id The id of the user to see if is in the cache.
     * @param   size Size request - full or thumb?
     * @return  The <code>Bitmap</code> for the id if exists in the cache
     *          <b>or</b> <code>null</code>.
     */
    public Bitmap getCachedOrNull( long id, Size size )
    {
        // The size argument is not read, because the lookup uses the id alone.
        Bitmap bmp = sRoundProfilePhotoCache.get( id );
        return bmp != null ? bmp : null;
    }

    /**
     * This returns the shared object itself, so any change a caller makes also affects later
     * decodes in this class.
     */
    public BitmapFactory.Options getOptionsMutable()
    {
        return sOptionsMutable;
    }

	/**
	 * Get an already made circle picture if it already exists,
	 * otherwise go ahead and make it.
	 *
	 * The returned picture is square but will appear a perfect circle.
	 *
	 * @param 	id The id of the user to get a profile picture of.
	 * @param	size Size request - full or thumb?
	 * @return 	<code>Bitmap</code> which is square but contains a circle or a 
	 * 			default profile picture.
	 */
	public Bitmap getCircleCenterCrop( long id, Size size )
	{
		// A cache hit is returned at once, even when the stored entry is a default picture.
		Bitmap bmp = sRoundProfilePhotoCache.get( id);

		if( bmp == null )
		{
			// When id equals the value SP.getDef() gives for key "id" (default -1), the picture
			// comes from the "image" blob there and not from the database.
			if( id == SP.getDef().getLong( "id", -1 ) )
			{
				byte [] data = SP.getDef().getBlob("image", null );
				if( data != null )
				{
                    Bitmap me = BitmapFactory.decodeByteArray( data, 0, data.length, sOptionsMutable );

                    if( me != null )
                    {
                        me = circularizeInPlace( me );
                        sRoundProfilePhotoCache.put( id, me );
                        return me;
                    }
				}

                // If the blob is missing or cannot be decoded, the default for the requested size
                // is cached under this id. Later calls for this id then get that same bitmap,
                // whatever size they pass.
                if( size == ProfilePictures.Size.THUMB )
                {
                    sRoundProfilePhotoCache.put( id, DEFAULT_PROFILE_PICTURE_SMALL );
                    return DEFAULT_PROFILE_PICTURE_SMALL;
                }
                else
                {
                    sRoundProfilePhotoCache.put( id, DEFAULT_PROFILE_PICTURE_LARGE );
                    return DEFAULT_PROFILE_PICTURE_LARGE;
                }

			}
            else
			{
				// For each resource that resource_map links to this user's highest version in
				// users, the query selects the resource id, its highest version and its
				// exif:orientation tag. Only the first row is used.
				String sql =
						"SELECT r.id id, MAX(r.version) version, " +
                        "(SELECT v FROM tags WHERE target_id=r.id AND target_version=r.version AND k='exif:orientation') orientation " +
                        "FROM resource_map rm " +
						"LEFT JOIN resources r ON " +
                        "(r.id = rm.resource_id AND r.version=rm.resource_version) " +
						"WHERE rm.target_id=" + id + " AND rm.target_version=(SELECT MAX(version) from users WHERE id="+id+") " +
						"GROUP BY r.id";
				// The SQL travels as the "rawquery" query parameter on the provider's base URI
				// rather than through selection arguments.
				Uri uri = 	MasterContract.BASE_CONTENT_URI.buildUpon()
						.appendQueryParameter("rawquery", sql).build();
					
				Cursor cursor = null;
				try
				{
					cursor = MyApplication.getInstance().getContentResolver().query( uri, null, null, null, null);
					if( cursor != null && cursor.moveToFirst() )
					{
						long res_id = cursor.getLong( cursor.getColumnIndexOrThrow("id") );
						long res_version = cursor.getLong( cursor.getColumnIndexOrThrow("version") );
                        int theta = 0;

                        int dex_orientation = cursor.getColumnIndexOrThrow( "orientation" );
                        if( !cursor.isNull( dex_orientation ) )
                            theta = cursor.getInt( dex_orientation );

                        // Preview files are found under Mounts.getRoot() at
                        // resources_preview/<id>.<version>.hb, so resource 42 at version 3 is read
                        // from 42.3.hb.
                        String root = Mounts.getRoot();
						
						File path = new File( root,"/resources_preview/");
						File filename = new File(path, res_id + "." + res_version + ".hb");
						
						// These are fresh options with ARGB_8888 and mutable set, so an unrotated
						// decode can be reshaped in place by circularizeInPlace().
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						options.inMutable = true;

                        bmp = BitmapFactory.decodeFile( filename.toString(), options );
                        // Only a positive orientation value causes a rotation. ExifUtil turns the
                        // tag value into degrees, and createBitmap with that matrix returns a
                        // filtered rotated copy, with width and height swapped for quarter turns.
                        if( bmp != null && theta > 0 )
                        {
                            float degrees = ExifUtil.getRotationDegrees( theta );

                            Matrix m = new Matrix();
                            m.postRotate( degrees );

                            Bitmap rotated = Bitmap.createBitmap(
                                    bmp,
                                    0,
                                    0,
                                    bmp.getWidth(),
                                    bmp.getHeight(),
                                    m,
                                    true
                            );

                            bmp = rotated;
                        }
					}
				}
				catch (SQLException mSqlException) {
				}
				finally
				{
					// The finally block closes the cursor even when a column lookup throws.
					if (cursor != null)
						cursor.close();
				}

                // Circle crop
                if( bmp != null )
                {
                    bmp = circularizeInPlace( bmp );
                    if( bmp != null )
                    {
                        // Caching the cropped picture under the user id lets later calls skip both
                        // the query and the file decode.
                        sRoundProfilePhotoCache.put( id, bmp );
                        bmp = sRoundProfilePhotoCache.get( id );
                    }
                    else
                    {
                        if( size == ProfilePictures.Size.THUMB )
                        {
                            if( DEFAULT_PROFILE_PICTURE_SMALL != null )
                                sRoundProfilePhotoCache.put( id, DEFAULT_PROFILE_PICTURE_SMALL );

                            bmp = DEFAULT_PROFILE_PICTURE_SMALL;
                        }
                        else
                        {
                            if( DEFAULT_PROFILE_PICTURE_LARGE != null )
                                sRoundProfilePhotoCache.put( id, DEFAULT_PROFILE_PICTURE_LARGE );

                            bmp = DEFAULT_PROFILE_PICTURE_LARGE;
                        }
                    }

                }
                else
                {
                    // No matching row, no readable preview file, or an SQLException all lead here.
                    // The default for the requested size is cached under this id, and the null
                    // checks matter because LruCache rejects null values.
                    if( size == ProfilePictures.Size.THUMB )
                    {
                        if( DEFAULT_PROFILE_PICTURE_SMALL != null )
                            sRoundProfilePhotoCache.put( id, DEFAULT_PROFILE_PICTURE_SMALL );

                        bmp = DEFAULT_PROFILE_PICTURE_SMALL;
                    }
                    else
                    {
                        if( DEFAULT_PROFILE_PICTURE_LARGE != null )
                            sRoundProfilePhotoCache.put( id, DEFAULT_PROFILE_PICTURE_LARGE );

                        bmp = DEFAULT_PROFILE_PICTURE_LARGE;
                    }
                }
			}
		}

		return bmp;
	}
}
