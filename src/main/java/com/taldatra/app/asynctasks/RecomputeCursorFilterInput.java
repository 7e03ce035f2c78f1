/*
 * Carries the list fragment that RecomputeCursorFilterTask filters; both phases of the task read
 * it, and a queued rerun reuses the same input object.
 */
package com.taldatra.app.asynctasks;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.taldatra.app.fragments.SimpleRecyclerViewFragment;

public class RecomputeCursorFilterInput {
  @NonNull
  private final SimpleRecyclerViewFragment<Cursor> mSrvf;

  public RecomputeCursorFilterInput(@NonNull final SimpleRecyclerViewFragment<Cursor> srvf) {
    mSrvf = srvf;
  }
  
  @NonNull
  public SimpleRecyclerViewFragment<Cursor> getSrvf() {
    return mSrvf;
  }
}
