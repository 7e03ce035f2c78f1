/*
 * Holds a Selector and a cursor over its versions, both nullable, as one immutable value; it
 * closes neither of them.
 */
package com.taldatra.app.loaders;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.taldatra.hamp.type.Selector;

public class FullSelectorDetail {
  @Nullable private final Selector mSelector;
  @Nullable private final Cursor mVersionsCursor;

  public FullSelectorDetail(@Nullable Selector selector, @Nullable Cursor versionsCursor) {
    mSelector = selector;
    mVersionsCursor = versionsCursor;
  }

  @Nullable public Selector getSelector() {
    return mSelector;
  }

  @Nullable public Cursor getVersionsCursor() {
    return mVersionsCursor;
  }
}
