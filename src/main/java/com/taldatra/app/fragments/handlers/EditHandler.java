/*
 * Drives the edit toolbar and edit mode for a screen implementing EditHandlingFragment, either the
 * map screen with its selected bottom-sheet page or the wiki screen. setAllowDeletes reads the
 * selected target's versions cursor and shared preferences to set the two delete flags.
 * onPrepareOptionsMenu combines those flags with the edit state, the viewed version and any
 * running save to show or hide toolbar items. setEditMode switches editing on or off, animates the
 * tick button and refreshes the menu, while save starts the page's save task and keeps it so later
 * menu passes can hide edit and save actions while it runs.
 */
package com.taldatra.app.fragments.handlers;

import android.animation.Animator;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.adapters.detailviews.MyAPIIf;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.asynctasks.SaveTargetTask;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.fragments.WikiFragment;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.PrivilegeManager;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.widgets.TouchStealingFrameLayout;
import com.taldatra.hamp.type.PrivilegeType;

import java.util.ArrayList;

public class EditHandler {
    /**
     * The host screen; its concrete type decides which branches below run.
     */
    private final EditHandlingFragment mEhf;
    /**
     * The save actions follow one rule, so they are kept together and shown or hidden as a group.
     */
    private static final ArrayList<Integer> sAllSaveMenuItems = new ArrayList<Integer>() {{
        add(R.id.action_save_help);
        add(R.id.action_save_wiki);
    }};
    /**
     * Last task started through save(); it stays set after finishing and counts as saving only
     * while it runs for the active target id.
     */
    private SaveTargetTask mSaveTargetTask = null;
    /**
     * Set only by setAllowDeletes and read by onPrepareOptionsMenu; both stay false until a
     * versions cursor has been read.
     */
    private boolean mAllowDeleteObject = false, mAllowDeleteVersion = false;

    public EditHandler(EditHandlingFragment ehf) {
        mEhf = ehf;
    }

    public void onPrepareOptionsMenu() {
        // Refreshes the delete flags first so the visibility checks below use the current
        // selection's versions.
        setAllowDeletes();
        final Toolbar merged_toolbar = (Toolbar) mEhf.getFragment().getView().findViewById(R.id.merged_toolbar);
        if (merged_toolbar != null) {
            final Menu menu = merged_toolbar.getMenu();
            final EditState editState = mEhf.getEditState();
            // True only while a report is being edited.
            final boolean allowEditComment = (editState == EditState.EDITING_REPORT) ? true : false;

            final MenuItem midv = menu.findItem(R.id.action_delete_object_version);
            if (midv != null) {
                // Deleting a version is offered only when the flag allows it and nothing is being
                // edited.
                if (mAllowDeleteVersion && editState == EditState.NOT_EDITING && allowEditComment == false) {
                    midv.setVisible(true);
                } else {
                    midv.setVisible(false);
                }
            }

            if (mEhf instanceof GoogleMapFragment) {
                final MenuItem midp = menu.findItem(R.id.action_delete_point);
                final MenuItem midw = menu.findItem(R.id.action_delete_town);
                final MenuItem midt = menu.findItem(R.id.action_delete_track);
                // Falls back to POINT when there is no API or no selected page, so only the point
                // delete item can appear then.
                DetailTypeEnum detailType = DetailTypeEnum.POINT;
                final MyAPIIf api = mEhf.getApi();
                if (api != null) {
                    final MyBottomSheetPageBase page = (MyBottomSheetPageBase) api.getSelectedPage();
                    if (page != null) {
                        detailType = page.getPageType();
                    }
                }
                // Only the delete item matching the page type can become visible and the other two
                // are hidden. Example: a TOWN page with the flag set and nothing being edited
                // shows only the town item.
                if (detailType == DetailTypeEnum.POINT) {
                    if (midp != null) {
                        if (mAllowDeleteObject && editState == EditState.NOT_EDITING && allowEditComment == false) {
                            midp.setVisible(true);
                        } else {
                            midp.setVisible(false);
                        }
                    }
                    if (midw != null) midw.setVisible(false);
                    if (midt != null) midt.setVisible(false);
                } else if (detailType == DetailTypeEnum.TOWN) {
                    if (midw != null) {
                        if (mAllowDeleteObject && editState == EditState.NOT_EDITING && allowEditComment == false) {
                            midw.setVisible(true);
                        } else {
                            midw.setVisible(false);
                        }
                    }
                    if (midp != null) midp.setVisible(false);
                    if (midt != null) midt.setVisible(false);
                } else if (detailType == DetailTypeEnum.TRACK) {
                    if (midt != null) {
                        if (mAllowDeleteObject && editState == EditState.NOT_EDITING && allowEditComment == false) {
                            midt.setVisible(true);
                        } else {
                            midt.setVisible(false);
                        }
                    }
                    if (midp != null) midp.setVisible(false);
                    if (midw != null) midw.setVisible(false);
                }
            }
            boolean isThisTargetSaving = isCurrentlySavingTarget();
            mEhf.isCurrentlyLoadingTarget();

            // Assumed to be the newest version unless the screen shows an older one: on the map an
            // overridden version is present, and on the wiki the stored active version is above 0.
            boolean isLastVersion = true;
            if (mEhf instanceof GoogleMapFragment) {
                final MyAPIIf api = mEhf.getApi();
                if (api != null) {
                    final Optional<Long> overriddenVersion = api.getSelectedOverriddenVersion();
                    if (overriddenVersion.isPresent()) {
                        isLastVersion = false;
                    }
                }
            } else if (mEhf instanceof WikiFragment) {
                final long override_version = SP.getDef().getLong("DETAIL_SELECTOR_ACTIVE_VERSION", 0);
                if (override_version > 0) {
                    isLastVersion = false;
                }
            }

            final MenuItem mie = menu.findItem(R.id.action_edit);
            if (mie != null) {
                // Hidden by default, then shown only for the newest version, while this target is
                // not saving and nothing is being edited.
                mie.setEnabled(false).setVisible(false);

                if (isLastVersion && !isThisTargetSaving) {
                    if (editState == EditState.NOT_EDITING) {
                        mie.setEnabled(true).setVisible(true);
                    }
                }
            }

            for (int id : sAllSaveMenuItems) {
                final MenuItem mis = menu.findItem(id);
                if (mis != null) {
                    // Save actions are the reverse of edit: available only while an object is
                    // being edited and its save is not running.
                    if (editState == EditState.EDITING_OBJECT && !isThisTargetSaving) {
                        mis.setEnabled(true).setVisible(true);
                    } else {
                        mis.setEnabled(false).setVisible(false);
                    }
                }
            }

            final MenuItem miv = menu.findItem(R.id.action_versions);
            if (miv != null) {
                // Version history is offered only when nothing is being edited.
                if (editState == EditState.NOT_EDITING && allowEditComment == false) {
                    miv.setEnabled(true).setVisible(true);
                } else {
                    miv.setEnabled(false).setVisible(false);
                }
            }

            final MenuItem miu = menu.findItem(R.id.action_undo);
            if (miu != null) {
                // Undo mirrors the versions item: hidden when idle, shown in every editing state,
                // object or report.
                if (editState == EditState.NOT_EDITING && allowEditComment == false) {
                    miu.setEnabled(false).setVisible(false);
                } else {
                    miu.setEnabled(true).setVisible(true);
                }
            }
        }
    }

    /**
     * Works for map screens only and needs an API, a selected page, its full detail and a versions
     * cursor. If any of these is missing, and always for the wiki screen, the delete flags keep
     * their previous values.
     */
    public void setAllowDeletes() {
        if (mEhf instanceof GoogleMapFragment) {
            // Without an api there is no selected page.
            final MyAPIIf api = mEhf.getApi();
            final MyBottomSheetPageBase page = api == null ? null : (MyBottomSheetPageBase) api.getSelectedPage();
            if (page != null && page.getBaseFullDetail() != null) {
                final Cursor versionsCursor = page.getBaseFullDetail().getVersionsCursor();
                if (versionsCursor != null) {
                    setAllowDeletes(versionsCursor);
                }
            }
        } else if (mEhf instanceof WikiFragment) {
        }
    }

    /**
     * Takes the cursor's first row as the newest version, derives both delete flags from the rows,
     * and stores in preferences whether the active version is the newest. A null or closed cursor
     * clears both flags. An empty cursor only stores true for is-last-version and leaves the flags
     * as they were. The row loop leaves the cursor moved off its first row.
     */
    public void setAllowDeletes(@Nullable final Cursor versionsCursor) {

        Log.e("e", "Calling setAllowDeletes");
        if (versionsCursor != null && !versionsCursor.isClosed()) {
            if (versionsCursor.getCount() > 0) {
                // Reset before the checks so version delete is granted only by the newest-version
                // test below.
                mAllowDeleteVersion = false;

                versionsCursor.moveToFirst();
                final long last_target_id = versionsCursor.getLong(versionsCursor.getColumnIndexOrThrow("id"));
                final long last_target_version = versionsCursor.getLong(versionsCursor.getColumnIndexOrThrow("version"));
                final long last_target_committime = versionsCursor.getLong(versionsCursor.getColumnIndexOrThrow("committime"));
                final long last_target_user_id = versionsCursor.getLong(versionsCursor.getColumnIndexOrThrow("user_id"));

                // A stored active version of 0 means no older version is selected. Otherwise the
                // active id and version must both equal the first row to count as newest. Any
                // other case stores false here, and the next check stores true for the newest
                // case.
                if (SP.getDef().getLong(mEhf.getSPActiveVersion(), 0) == 0) {
                    // Then we are the most recent version
                } else if (last_target_id == SP.getDef().getLong(mEhf.getSPActiveId(), 0) &&
                        last_target_version == SP.getDef().getLong(mEhf.getSPActiveVersion(), 0))
                {
                    // Then we are the most recent version
                } else {
                    // We are not the most recent version
                    SP.getDef().edit().putBoolean(mEhf.getSPActiveIsLastVersion(), false).apply();
                }
                if (SP.getDef().getLong(mEhf.getSPActiveVersion(), 0) == 0 ||
                        (last_target_id == SP.getDef().getLong(mEhf.getSPActiveId(), 0) &&
                                last_target_version == SP.getDef().getLong(mEhf.getSPActiveVersion(), 0)))
                {
                    SP.getDef().edit().putBoolean(mEhf.getSPActiveIsLastVersion(), true).apply();
                    mAllowDeleteVersion = true;
                }

                if (last_target_committime > 0) {
                    // Then this target is committed and we don't allow deleting it
                    mAllowDeleteVersion = false;
                }
                mAllowDeleteObject = false;
                // Object delete needs every version to be written by the current user, whose id
                // comes from the id preference, defaulting to Constants.DEFAULT_ME_ID. Example:
                // rows by users 7, 7 and 9 with current id 7 fail at row 2, while a single row by
                // 7 passes without looping.
                if (last_target_user_id == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)) {
                    mAllowDeleteObject = true;
                    // Starts at 1 because row 0 was already checked above.
                    for (int i = 1; i < versionsCursor.getCount(); i++) {
                        versionsCursor.moveToPosition(i);
                        if (versionsCursor.getLong(versionsCursor.getColumnIndexOrThrow("user_id")) != SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)) {
                            mAllowDeleteObject = false;
                            break;
                        }
                    }
                }
                // A delete privilege for the selected page type grants object delete even when
                // other users wrote versions; without an API the ownership result stands.
                if (mEhf.getApi() != null) {
                    if (mEhf.getApi().getSelectedPageType() == DetailTypeEnum.POINT) {
                        if (PrivilegeManager.getInstance().havePrivilege(PrivilegeType.DELETE_POINT)) {
                            mAllowDeleteObject = true;
                        }
                    }
                    if (mEhf.getApi().getSelectedPageType() == DetailTypeEnum.TOWN) {
                        if (PrivilegeManager.getInstance().havePrivilege(PrivilegeType.DELETE_TOWN)) {
                            mAllowDeleteObject = true;
                        }
                    }
                    if (mEhf.getApi().getSelectedPageType() == DetailTypeEnum.TRACK) {
                        if (PrivilegeManager.getInstance().havePrivilege(PrivilegeType.DELETE_TRACK)) {
                            mAllowDeleteObject = true;
                        }
                    }
                }
            } else {
                SP.getDef().edit().putBoolean(mEhf.getSPActiveIsLastVersion(), true).apply();
            }
            Log.e("e", "Figured mAllowDeleteObject=" + mAllowDeleteObject);
        } else {
            mAllowDeleteObject = false;
            mAllowDeleteVersion = false;
        }
    }

    public void setSaveTargetTask(SaveTargetTask saveTargetTask) {
        mSaveTargetTask = saveTargetTask;
    }

    public void setEditMode() {
        final EditState editState = mEhf.getEditState();
        // The edit UI shows only for an object edit of the newest version with no save running for
        // it. Report editing shows no edit UI but still drives the tick button below.
        boolean showEditUI = (editState == EditState.EDITING_OBJECT) ? true : false;

        if (isCurrentlySavingTarget())
            showEditUI = false;
        if (!mEhf.getIsLastVersion())
            showEditUI = false;

        if (mEhf instanceof GoogleMapFragment) {
            final MyAPIIf api = mEhf.getApi();
            if (api != null) {
                final MyBottomSheetPageBase page = (MyBottomSheetPageBase) api.getSelectedPage();
                if (page != null) {
                    // The map page receives the raw edit state rather than showEditUI, so the
                    // saving and newest-version checks above do not reach it.
                    page.setMyEditMode(editState);
                }
            }
        } else if (mEhf instanceof WikiFragment) {
            final WikiFragment wikiFragment = (WikiFragment) mEhf.getFragment();
            wikiFragment.setMyEditMode(showEditUI);
        } else {
            // Only the two known screen types are handled; any other implementer fails here.
            throw new IllegalStateException("");
        }

        // Without a view, none of the touch, button or menu updates run, including the menu
        // refresh at the end.
        if (mEhf.getFragment().getView() != null) {
            if (showEditUI) {
                final View fl = mEhf.getFragment().getView().findViewById(R.id.image);
                if (fl != null && fl instanceof TouchStealingFrameLayout) {
                    ((TouchStealingFrameLayout) fl).stealTouches(true);
                }
            } else {
                final View fl = mEhf.getFragment().getView().findViewById(R.id.image);
                if (fl != null && fl instanceof TouchStealingFrameLayout) {
                    ((TouchStealingFrameLayout) fl).stealTouches(false);
                }
            }

            // Report editing switches the button into tick mode if it is not there yet, then
            // focuses the active comment card when the animation ends. Any other state switches
            // tick mode off, then clears focus and closes the keyboard. The isTickMode checks stop
            // a repeated call from toggling the button back.
            if (editState == EditState.EDITING_REPORT) {
                if (mEhf.getTickPlusDrawable() != null && mEhf.getTickPlusDrawable().isTickMode() == false) {
                    mEhf.getTickPlusDrawable().toggle(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (mEhf.getCommentsAdapter() != null) {
                                mEhf.getCommentsAdapter().focusOnActiveCard();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            } else {
                if (mEhf.getTickPlusDrawable() != null && mEhf.getTickPlusDrawable().isTickMode()) {
                    mEhf.getTickPlusDrawable().toggle(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Each link in the chain is checked because the fragment, its activity
                            // or the focused view may be gone by the time the animation ends.
                            if (mEhf != null &&
                                    mEhf.getFragment() != null &&
                                    mEhf.getFragment().getActivity() != null &&
                                    mEhf.getFragment().getActivity().getWindow() != null && mEhf.getFragment().getActivity().getWindow().getCurrentFocus() != null) {
                                mEhf.getFragment().getActivity().getWindow().getCurrentFocus().clearFocus();
                            }
                            Keyboard.close(mEhf.getFragment().getActivity());
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            }
            // Menu visibility depends on the edit state just applied, so it is recomputed last.
            onPrepareOptionsMenu();
        }
    }

    /**
     * A finished task, or one for another target, does not count. The target is matched against
     * the active id stored in preferences, which is 0 when none is stored.
     */
    public boolean isCurrentlySavingTarget() {
        if (mSaveTargetTask != null) {
            if (SP.getDef().getLong(mEhf.getSPActiveId(), 0) == mSaveTargetTask.getTargetId() &&
                    mSaveTargetTask.isRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * On the map the task comes from the selected page, and a missing task returns before the
     * keyboard is closed. On the wiki a missing task still closes the keyboard.
     */
    public void save() {
        SaveTargetTask saveTargetTask = null;
        if (mEhf instanceof GoogleMapFragment) {
            final MyBottomSheetPageBase page = (MyBottomSheetPageBase) mEhf.getApi().getSelectedPage();
            saveTargetTask = page.getSaveTargetTask();
            if (saveTargetTask == null) return;
        } else if (mEhf instanceof WikiFragment) {
            saveTargetTask = ((WikiFragment) mEhf).getSaveTargetTask();
        }

        Keyboard.close(mEhf.getFragment().getActivity());

        // Runs the task on the USERINPUT_DB_WRITER thread group, then records it so
        // isCurrentlySavingTarget and the next menu pass see it running; the cast needs the task
        // to be a ThreadPoolAsyncTask.
        if (saveTargetTask != null) {
            ((ThreadPoolAsyncTask) saveTargetTask).executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER, new Void[0]);
            setSaveTargetTask(saveTargetTask);
        }
    }
}
