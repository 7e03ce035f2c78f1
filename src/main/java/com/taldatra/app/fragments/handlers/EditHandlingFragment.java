/*
 * Lists what EditHandler needs from the screen it serves: the fragment and its activity, the edit
 * state and version, the tick button, the comments adapter, the preference keys for the active
 * target and the map API.
 */
package com.taldatra.app.fragments.handlers;

import android.app.Activity;
import android.app.Fragment;

import com.google.common.base.Optional;
import com.taldatra.app.adapters.detailviews.MyAPIIf;
import com.taldatra.app.adapters.lists.CommentsAdapter;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.widgets.TickPlusDrawable;
import com.taldatra.hamp.type.IdVersion;

public interface EditHandlingFragment {
    Fragment getFragment();
    EditState getEditState();
    Optional<IdVersion> getIdVersion(Optional<Object> caller);
    boolean getIsLastVersion();
    TickPlusDrawable getTickPlusDrawable();
    EditHandler getEditHandler();
    CommentsAdapter getCommentsAdapter();
    /**
     * These return preference key names, which EditHandler uses to read the active id and version
     * and to write the is-last-version flag.
     */
    String getSPActiveId();
    String getSPActiveVersion();
    String getSPActiveIsLastVersion();
    String getSPEditState();
    boolean isCurrentlyLoadingTarget();
    Activity getActivity();
    MyAPIIf getApi();
    void onTurnEditModeOn();
    void undoSave(final long optVersion, DetailTypeEnum maybeDetailType);
    void restartLoader();
}
