package com.taldatra.app.asynctasks;

import android.database.Cursor;
import android.support.annotation.Nullable;

/**
 * Result of a refilter; the cursor may be null.
 */
public class RecomputeCursorFilterResult {
  @Nullable
  private final Cursor mCursor;
  /**
   * False means nothing was computed and the result must not be applied; a null cursor with true
   * is not produced here.
   */
  private final boolean mSuccess;   // so i can know whether or not cursor is null on purpose  
  
  public RecomputeCursorFilterResult(@Nullable final Cursor cursor, final boolean success) {
    mCursor = cursor;
    mSuccess = success;
  }

  @Nullable
  public Cursor getCursor() {
    return mCursor;
  }
  
  public boolean getSuccess() {
    return mSuccess;
  }
}
