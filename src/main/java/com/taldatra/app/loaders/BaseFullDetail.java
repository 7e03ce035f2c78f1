/*
 * Holds the data a bottom-sheet detail page shows: versions, photos and comments cursors, an
 * altitude gain/loss summary and an optional view count, all passed in once through the
 * constructor. Subclasses supply the mileages and the target. Only the photos cursor can be
 * swapped later, through setPhotosCursor.
 */
package com.taldatra.app.loaders;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetDataWithLoading;

import com.google.common.base.Optional;
import com.taldatra.hamp.type.Mileage;

import java.util.Set;

/**
 * Base Full Detail for Bottom Sheet Item Detail Pages
 */

public abstract class BaseFullDetail implements BottomSheetDataWithLoading
{
    @Nullable
    private final Cursor mVersionsCursor;
    /**
     * Unlike the other fields this is not final, so getPhotosCursor may return a different cursor
     * after setPhotosCursor runs.
     */
    @Nullable
    private Cursor mPhotosCursor;
    @Nullable
    private final Cursor mCommentsCursor;
    @Nullable
    private final AltitudeDiff mAltitudeDiff;
    /**
     * Absence is expressed through Optional rather than null, so callers check isPresent instead
     * of null.
     */
    @NonNull
    private final Optional<Pair<Integer, Long>> mNumberOfViews;
    public BaseFullDetail(@Nullable Cursor versionsCursor, @Nullable Cursor photosCursor,
                          @Nullable Cursor commentsCursor,
                          @Nullable AltitudeDiff altitudeDiff,
                          @NonNull Optional<Pair<Integer, Long>> numberOfViews)
    {
        super();
        mVersionsCursor = versionsCursor;
        mPhotosCursor = photosCursor;
        mCommentsCursor = commentsCursor;
        mAltitudeDiff = altitudeDiff;
        mNumberOfViews = numberOfViews;
    }

    @Nullable
    public abstract Set<Mileage> getMileages();

    @Nullable
    public Cursor getVersionsCursor()
    {
        return mVersionsCursor;
    }

    @Nullable
    public Cursor getPhotosCursor()
    {
        return mPhotosCursor;
    }

    @Nullable
    public Cursor getCommentsCursor()
    {
        return mCommentsCursor;
    }
    
    @Nullable
    public AltitudeDiff getAltitudeDiff() {
    	return mAltitudeDiff;
    }

    @NonNull
    public Optional<Pair<Integer, Long>> getNumberOfViews()
    {
        return mNumberOfViews;
    }

    /**
     * Only the reference is replaced; the previous cursor is not closed here.
     */
    public void setPhotosCursor(Cursor cursor)
    {
        mPhotosCursor = cursor;
    }

    @Nullable
    public abstract Resourcesable getTarget();

}
