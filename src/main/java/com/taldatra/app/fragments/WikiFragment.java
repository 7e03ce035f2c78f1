/*
 * Shows and edits one wiki text, stored as a resource with mime "taldatra/selector_wiki" inside a
 * Selector that a FullSelectorDetailLoader supplies. onActivityCreated starts the loader, builds
 * the rich text editor with its link handlers, and creates the version and edit handlers plus a
 * preference listener. Load results arrive in onLoadFinishedAfterDrawerClose, which keeps only the
 * one whose id matches the "SELECTED_TRAIL" preference and fills the editor. getSaveTargetTask
 * turns the editor HTML back into a Selector to save. Active id, version, last-version flag and
 * edit state all live in default SharedPreferences, and changing them restarts the loader or
 * refreshes edit mode.
 */
package com.taldatra.app.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.detailviews.MyAPIIf;
import com.taldatra.app.adapters.lists.CommentsAdapter;
import com.taldatra.app.asynctasks.SaveSelectorTask;
import com.taldatra.app.asynctasks.SaveSelectorTaskInput;
import com.taldatra.app.fragments.dialogs.ItemPickerDialog;
import com.taldatra.app.fragments.handlers.EditHandler;
import com.taldatra.app.fragments.handlers.EditHandlingFragment;
import com.taldatra.app.fragments.handlers.VersionsHandler;
import com.taldatra.app.fragments.handlers.VersionsHandlingFragment;
import com.taldatra.app.hampclientwrappers.SelectorWrapper;
import com.taldatra.app.loaders.FullSelectorDetail;
import com.taldatra.app.loaders.FullSelectorDetailLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;
import com.taldatra.app.util.Validator;
import com.taldatra.app.widgets.AppLinkClinkHandlerImpl;
import com.taldatra.app.widgets.TickPlusDrawable;
import com.taldatra.hamp.error.HAMPErrorCode;
import com.taldatra.hamp.error.HAMPUserException;
import com.taldatra.hamp.type.Data;
import com.taldatra.hamp.type.IdVersion;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Selector;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.RTToolbar;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.RTProxyImpl;
import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.spans.HttpLinkSpan;
import com.onegravity.rteditor.utils.HttpLinkClickHandler;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Displays wiki page
 */
public class WikiFragment
        extends DelayedEventFragment<FullSelectorDetail>
        implements VersionsHandlingFragment, EditHandlingFragment
{
    /**
     * Editor parts, all set up in onActivityCreated; mRTEditText is where
     * onLoadFinishedAfterDrawerClose writes the wiki HTML and getSaveTargetTask reads it back, so
     * neither may run before setup.
     */
    private RTEditText mRTEditText = null;
    private RTToolbar mRTToolbar = null;
    private RTApi mRTApi = null;
    private RTManager mRTManager = null;

    /**
     * Stays true until a load result for the selected selector has been shown;
     * onLoadFinishedAfterDrawerClose sets it false.
     */
    protected boolean mIsReset = true;
    /**
     * Last accepted load result; null until the first complete one arrives. It is also stored when
     * the view is gone, but with its versions cursor already closed.
     */
    @Nullable
    protected FullSelectorDetail    mFullSelectorDetail   = null;

    /**
     * Both handlers are created in onActivityCreated with this fragment, so their getters return
     * null before then.
     */
    private VersionsHandler mVersionsHandler;
    private EditHandler mEditHandler;

    /**
     * This fragment has no comments list, tick drawable or detail API, so these interface methods
     * return null.
     */
    @Override
    public CommentsAdapter getCommentsAdapter() { return null; }

    @Override
    public TickPlusDrawable getTickPlusDrawable() { return null; }

    @Override
    public Fragment getFragment() { return this; }

    @Override
    public VersionsHandler getVersionsHandler() { return mVersionsHandler; }

    @Override
    public EditHandler getEditHandler() { return mEditHandler; }

    @Override
    public MyAPIIf getApi() { return null; }

    /**
     * Rebuilds the merged toolbar: menu from menuResourceId, title, and a back arrow that forwards
     * to the activity's back handling. Returns quietly when there is no view or no toolbar in it.
     */
    @Override
    public void prepareActionBar()
    {
        if (getView() == null) {
            return;
        }
        android.support.v7.widget.Toolbar toolbar =
                (android.support.v7.widget.Toolbar) getView().findViewById(R.id.merged_toolbar);

        if (toolbar == null) {
            return;
        }

        // Clearing first keeps repeated calls from stacking a second copy of every menu item.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuResourceId());
        toolbar.setTitle(titleResourceId());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });

        // Set an OnMenuItemClickListener to handle menu item clicks
        // Handle item selection
        toolbar.setOnMenuItemClickListener(
                new android.support.v7.widget.Toolbar.OnMenuItemClickListener()
        {
            // Wiki actions are forwarded to the host activity, so the host must be a MainActivity
            // or the cast fails. action_delete_wiki_version is reported as handled without a call;
            // any other id returns false so it can be handled elsewhere.
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int id = item.getItemId();

                if (id == R.id.action_edit_wiki) {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.onClickActionEditWiki(item);
                }
                else if (id == R.id.action_save_wiki) {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.onClickActionSaveWiki(item);
                }
                else if (id == R.id.action_undo_wiki) {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.onClickActionUndoWiki(item);
                }
                else if (id == R.id.action_versions) {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.onClickActionVersions(item);
                }
                else if (id == R.id.action_delete_wiki_version) {
                    return true;
                }
                else {
                    return false;
                }
                return true;
            }
        }
        );
    }




    /**
     * Builds the save task from the editor contents. It copies the loaded selector, or starts a
     * new one, and puts the editor HTML into its wiki resource. It then validates the result and
     * wraps it in a SaveSelectorTask. Returns null when nothing changed, after leaving edit mode,
     * or when validation fails, after posting an alert, so callers must treat null as nothing to
     * save.
     */
    public SaveSelectorTask getSaveTargetTask()
    {
        try {
            Selector selectorToSave;
            if (mFullSelectorDetail != null && mFullSelectorDetail.getSelector() != null) {
                // A deep copy leaves the loaded selector untouched, which the selectorsEqual check
                // below relies on as its "before" state.
                selectorToSave = mFullSelectorDetail.getSelector().deepCopy();
            }
            else {
                selectorToSave = new Selector();
            }

            // The HTML is encoded with the platform default charset, the same one new String(b)
            // uses when loading. The size is therefore a byte count: on UTF-8, "é" counts as 2.
            String s = mRTEditText.getText(RTFormat.HTML);
            byte[] b = s.getBytes();
            // The MD5 of the exact body bytes is stored as the body hash next to the body.
            byte[] hash = Utils.computeMD5(b);

            Data newData = new Data()
                    .setBody(s.getBytes())
                    .setBodyHash(hash)
                    .setSize(b.length);

            boolean updated = false;

            // Every resource with the wiki mime gets the new data, since the loop does not stop at
            // the first. Its version goes up by one only when an old body exists and differs:
            // version 4 with edited text becomes 5, while identical text or a missing old body
            // keeps it.
            if (selectorToSave.isSetResources()) {
                for (Iterator<Resource> it = selectorToSave.getResourcesIterator(); it.hasNext(); ) {
                    Resource res = it.next();
                    if ("taldatra/selector_wiki".equals(res.getMime())) {
                        if (res.getFull() != null && !Arrays.equals(res.getFull().getBody(), newData.getBody())) {
                            res.setVersion(res.getVersion()+1L);
                        }
                        // Silently update this data
                        res.setFull(newData);
                        updated = true;
                    }
                }
            }
            // With no wiki resource yet, a new one is added carrying only the mime and the data.
            if (!updated) {
                Resource res = new Resource()
                        .setMime("taldatra/selector_wiki")
                        .setFull(newData);
                selectorToSave.addToResources(res);
            }

            // Validation problems surface as HAMPUserException and are turned into user messages
            // in the catch below.
            Validator.validateSelector(selectorToSave);

            // An unchanged selector is routed through the same exception path, so that "no change"
            // ends editing instead of creating a save task.
            if (mFullSelectorDetail != null && mFullSelectorDetail.getSelector() != null &&
                    Validator.selectorsEqual(mFullSelectorDetail.getSelector(), selectorToSave)) {
                throw new HAMPUserException(HAMPErrorCode.PUT_WITH_NO_CHANGE);
            }

            SaveSelectorTaskInput saveSelectorTaskInput = new SaveSelectorTaskInput(this, selectorToSave);

            return new SaveSelectorTask(saveSelectorTaskInput);
        }
        catch (HAMPUserException e) {
            // No change: close the keyboard, point back at the most recent version (absent becomes
            // 0) marked as last, and return null.
            if (e.getErrorCode() == HAMPErrorCode.PUT_WITH_NO_CHANGE) {
                Keyboard.close(getActivity());
                resetVersion(Optional.<Long>absent(), Optional.of(true), false);
                return null;
            }
            else if (e.getErrorCode() == HAMPErrorCode.DATA_REQUIRED &&
                    e.getParameter().equals("Selector.shortname")) {
                // Each branch pairs an error code with the field named by getParameter; codes or
                // fields not listed fall through to the last branch, which shows the exception
                // text.
                EventBus.getDefault().post(new EventCrouton("Please enter a name ...", Style.ALERT));
            }
            else if (e.getErrorCode() == HAMPErrorCode.DATA_REQUIRED &&
                    (e.getParameter().equals("Point.late6") || e.getParameter().equals("Selector.longname"))) {
                EventBus.getDefault().post(new EventCrouton("Please enter a name ...", Style.ALERT));
            }
            else if (e.getErrorCode() == HAMPErrorCode.LEN_TOO_SHORT &&
                    e.getParameter().equals("Selector.shortname")) {
                EventBus.getDefault().post(new EventCrouton("Name is too short ...", Style.ALERT));
            }
            else if (e.getErrorCode() == HAMPErrorCode.LEN_TOO_LONG &&
                    e.getParameter().equals("Selector.shortname")) {
                EventBus.getDefault().post(new EventCrouton("Name is too long ...", Style.ALERT));
            }
            else if (e.getErrorCode() == HAMPErrorCode.LEN_TOO_SHORT &&
                    e.getParameter().equals("Selector.longname")) {
                EventBus.getDefault().post(new EventCrouton("Name is too short ...", Style.ALERT));
            }
            else if (e.getErrorCode() == HAMPErrorCode.LEN_TOO_LONG &&
                    e.getParameter().equals("Selector.longname")) {
                EventBus.getDefault().post(new EventCrouton("Name is too long ...", Style.ALERT));
            }
            else if (e.getErrorCode() == HAMPErrorCode.BAD_DATA_FORMAT &&
                    e.getParameter().equals("Selector.shortname")) {
                EventBus.getDefault().post(new EventCrouton("Name is malformed ...", Style.ALERT));
            }
            else if (e.getErrorCode() == HAMPErrorCode.BAD_DATA_FORMAT &&
                    e.getParameter().equals("Selector.longname")) {
                EventBus.getDefault().post(new EventCrouton("Name is malformed ...", Style.ALERT));
            }
            else {
                EventBus.getDefault().post(new EventCrouton(e.toString(), Style.ALERT));
            }
        }
        catch (IllegalArgumentException e) {
            // Argument errors thrown while building or validating the selector are shown with
            // their own message.
            EventBus.getDefault().post(new EventCrouton(e.getMessage(), Style.ALERT, 5000));
        }

        // Both error paths end here without a task.
        return null;
    }

    /**
     * Table name handed to the version handling code.
     */
    @Override
    public String getCanonicalTableName() { return "selectors"; }

    @Nullable
    @Override
    public Cursor getVersionsCursor() {
        // Null until a load result is stored, so callers must handle a missing cursor.
        return (mFullSelectorDetail != null) ? mFullSelectorDetail.getVersionsCursor() : null;
    }

    /**
     * Deletes one stored version: reads the selector at that id and version, queues its delete
     * operations, and applies them on the calling thread. Returns false when nothing was read or
     * no operation was queued.
     */
    @Override
    public boolean performDeleteVersion(long id, long version) throws RemoteException, OperationApplicationException
    {
        boolean success = false;
        ArrayList<ContentProviderOperation> oplist = new ArrayList<>();

        Selector s = new SelectorWrapper().read(id, Optional.of(version), true, true);

        if (s != null) {
            SelectorWrapper w = new SelectorWrapper(s);
            w.deleteSelector(oplist);
        }

        // An empty batch is never applied.
        if (oplist.size() > 0) {
            success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
        }
        return success;
    }

    @Override
    public int titleResourceId() { return R.string.title_fragment_wiki; }

    @Override
    public int layoutResourceId() {
        return R.layout.wiki;
    }

    @Override
    public int menuResourceId() {
        return R.menu.wiki;
    }

    @Override
    public int fragmentLevel() { return 1; }

    @Override
    public int fragmentNumber() {
        return 6;
    }

    /**
     * The wiki is available without logging in.
     */
    @Override
    public boolean loggedInUsersOnly() { return false; }

    /**
     * The base class inflates layoutResourceId, so R.layout.wiki must contain the toolbar and
     * editor views looked up later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The order matters: the loader starts first, then the editor and handlers are built, and the
     * action bar is prepared only after getView is usable. super runs last, once mSPListener and
     * both handlers are set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getLoaderManager().initLoader(getLoaderId(), null, this);

        mRTApi = new RTApi(
                MyApplication.getInstance(),
                new RTProxyImpl(getActivity()),
                new RTMediaFactoryImpl(
                        MyApplication.getInstance(), true
                )
        );

        // Passing savedInstanceState lets RTManager restore what onSaveInstanceState stored in the
        // same bundle.
        mRTManager = new RTManager(mRTApi, savedInstanceState);

        // register toolbar.  These are the format buttons at the top of the screen.
        ViewGroup toolbarContainer = (ViewGroup) getView().findViewById(R.id.rte_toolbar_container);
        mRTToolbar = (RTToolbar) getView().findViewById(R.id.rte_toolbar);
        // The format toolbar is optional in the layout and is registered only when found.
        if (mRTToolbar != null) {
            mRTManager.registerToolbar(toolbarContainer, mRTToolbar);
        }

        mRTEditText = (RTEditText) getView().findViewById(R.id.edit_text);
        mRTManager.setHttpLinkClickHandler(new HttpLinkClickHandler() {
            @Override
            public void handleHttpLinkClick(HttpLinkSpan httpLinkSpan) {
                String url = httpLinkSpan.getValue();
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        mRTManager.setAppLinkClickHandler(new AppLinkClinkHandlerImpl());
        mRTManager.setAppLinkPicker(new RTManager.AppLinkPicker()
        {
            @Override
            public void launch(RTManager.LinkPickerCallback linkPickerCallback)
            {
                // Any earlier picker with the same tag is removed so only one shows. Adding to the
                // back stack lets Back dismiss it.
                FragmentManager fm = getActivity().getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("dialog_pickpoint");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Only points, towns and tracks can be picked as link targets.
                Set<FilterableOfferTypeEnum> allowedTypes = new HashSet<FilterableOfferTypeEnum>();
                allowedTypes.add(FilterableOfferTypeEnum.POINTS);
                allowedTypes.add(FilterableOfferTypeEnum.TOWNS);
                allowedTypes.add(FilterableOfferTypeEnum.TRACKS);
                ItemPickerDialog dialog =
                        new ItemPickerDialog(allowedTypes, "Pick an item to link to:", linkPickerCallback, true);

                // Create and show the dialog.
                try {
                    // show throws IllegalStateException once the activity has saved its state; the
                    // catch below absorbs that.
                    dialog.show(ft, "dialog_pickpoint");
                }
                catch (IllegalStateException e) {
                    // The dialog can't be shown in the current state; simply don't show the link picker.
                }
            }
        });

        // register rich text editor
        mRTManager.registerEditor(mRTEditText, true);

        mVersionsHandler = new VersionsHandler(this);
        mEditHandler = new EditHandler(this);
        // Reacts to preference keys. A new "SELECTED_TRAIL" resets the active version to 0 and
        // reloads. A new active version only reloads. An edit state change re-applies edit mode
        // through the handler.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                if (key.equals("SELECTED_TRAIL")) {
                    SP.getDef()
                            .edit()
                        .putLong("DETAIL_SELECTOR_ACTIVE_VERSION", 0L)
                        .apply();

                    restartLoader();
                }
                else if (key.equals("DETAIL_SELECTOR_ACTIVE_VERSION")) {
                    restartLoader();
                }
                else if (key.equals("DETAIL_SELECTOR_EDIT_STATE")) {
                    mEditHandler.setEditMode();
                }
            }
        };

        // Runs here because getView only becomes available after onCreateView.
        prepareActionBar();
        super.onActivityCreated(savedInstanceState);
    }

    /* Loader stuff */
    @Override
    public void restartLoader()
    {
        // The loader might not be available still or anymore. If this is the case simply ignore this call.
        try {
            // onContentChanged makes the existing loader reload, instead of creating a new one; lm
            // and the loader may be missing early or late in the lifecycle.
            LoaderManager lm = getLoaderManager();
            if (lm != null) {
                Loader lod = lm.getLoader(getLoaderId());
                if (lod != null) {
                    lod.onContentChanged();
                }
            }
        } catch (IllegalStateException e) {
            // Loader pointed to by the id is not there anymore. Do nothing here.
        }
    }

    /**
     * Shared by initLoader and restartLoader so both address the same loader.
     */
    public int getLoaderId() { return Constants.LOADER_WIKI; }

    @Nullable
    @Override
    public Loader<FullSelectorDetail> onCreateLoader(int id, @Nullable Bundle args)
    {
        // No loader is created while the fragment is detached.
        return (getActivity() != null) ? new FullSelectorDetailLoader(getActivity()) : null;
    }

    public boolean isReset() { return mIsReset; }
    public void setIsReset(boolean isReset) { mIsReset = isReset; }

    /**
     * Closes only the versions cursor; used when a result arrives with no view to show it.
     */
    private void closeAllCursors(FullSelectorDetail fullSelectorDetail)
    {
        if (fullSelectorDetail != null) {
            if (fullSelectorDetail.getVersionsCursor() != null) {
                fullSelectorDetail.getVersionsCursor().close();
            }
        }
    }

    @Override
    public EditState getEditState()
    {
        // Reads the stored edit state, falling back to NOT_EDITING when the key is unset.
        EditState editState = EditState.findByValue(SP.getDef().getInt(
                getSPEditState(),
                EditState.NOT_EDITING.convert()
        ));

        return editState;
    }

    @Override
    public boolean getIsLastVersion()
    {
        // False when the flag has never been written.
        return SP.getDef().getBoolean(getSPActiveIsLastVersion(), false);
    }

    /**
     * Called with a load result once the drawer has closed. It ignores incomplete results and
     * results for a selector other than the one selected. Otherwise it stores the detail, wires
     * the versions cursor and edit mode, loads the wiki HTML into the editor, and refreshes the
     * menu.
     */
    @Override
    protected void onLoadFinishedAfterDrawerClose(
            Loader<FullSelectorDetail> loader,
            FullSelectorDetail fullSelectorDetail
    ) {
        // Focus is cleared first so no field keeps focus while content is replaced.
        if (getActivity() != null &&
                getActivity().getWindow() != null &&
                getActivity().getWindow().getCurrentFocus() != null) {
            getActivity().getWindow().getCurrentFocus().clearFocus();
        }

        // Incomplete results are dropped and the previous detail stays in place.
        if (fullSelectorDetail == null ||
                fullSelectorDetail.getSelector() == null ||
                fullSelectorDetail.getVersionsCursor() == null) {
            return;
        }

        // Without a view there is nothing to display, so the detail is kept but its cursor closed
        // at once.
        if (getView() == null) {
            mFullSelectorDetail = fullSelectorDetail;
            closeAllCursors(fullSelectorDetail);
            return;
        }

        /*
         * Can have multiple loaders running at one time, so must do another verification that
         * this data is for the point displayed.
         */

        long loadedId = fullSelectorDetail.getSelector().getId();
        // Example: if "SELECTED_TRAIL" is 12 but this result is for selector 7, it is a late
        // result from an earlier selection and is dropped.
        long selectedSelector = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);
        if (loadedId != selectedSelector) {
            return;
        }

        setIsReset(false);
        mFullSelectorDetail = fullSelectorDetail;

        // The versions cursor goes to the handler, and edit mode is re-applied from the stored
        // edit state.
        mVersionsHandler.setVersionsCursor(mFullSelectorDetail.getVersionsCursor());
        Keyboard.close(getActivity());
        mEditHandler.setEditMode();

        mEditHandler.setAllowDeletes(fullSelectorDetail.getVersionsCursor());
        // Only the first wiki resource with a body fills the editor; the bytes are decoded with
        // the default charset used when saving.
        boolean haveText = false;
        if (fullSelectorDetail.getSelector().isSetResources()) {
            for (Iterator<Resource> it = fullSelectorDetail.getSelector().getResourcesIterator(); it.hasNext(); ) {
                Resource res = it.next();
                if ("taldatra/selector_wiki".equals(res.getMime())) {
                    if (res.isSetFull() && res.getFull().isSetBody()) {
                        byte[] b = res.getFull().getBody();
                        String s = new String(b);
                        mRTEditText.setRichTextEditing(true, s);
                        haveText = true;
                        break;
                    }
                }
            }
        }
        // Without wiki text the editor is emptied, so the previous selector's text cannot remain
        // on screen.
        if (!haveText) {
            mRTEditText.setRichTextEditing(true, "");
        }

        // Triggers onPrepareOptionsMenu so the menu matches the new detail.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<FullSelectorDetail> loader) { }

    @Override
    protected void saveState() { }

    @Override
    protected void resumeState() { }


    /**
     * Switches the editor between read-only and editable, opening the keyboard only when editing
     * starts.
     */
    public void setMyEditMode(boolean showEditUI)
    {
        if (showEditUI) {
            Utils.setReadOnly(mRTEditText, false);
            Keyboard.open(mRTEditText);
        }
        else {
            Utils.setReadOnly(mRTEditText, true);
        }
    }

    @Override
    public void onTurnEditModeOn() { }

    /**
     * Preference keys shared with the handlers; the listener and onLoadFinishedAfterDrawerClose
     * use the same literal strings, so they must stay in sync.
     */
    @Override
    public String getSPActiveId() { return "SELECTED_TRAIL"; }
    @Override
    public String getSPActiveVersion() { return "DETAIL_SELECTOR_ACTIVE_VERSION"; }
    @Override
    public String getSPActiveIsLastVersion() {
        return "DETAIL_SELECTOR_ACTIVE_ISLASTVERSION";
    }
    @Override
    public String getSPEditState() {
        return "DETAIL_SELECTOR_EDIT_STATE";
    }

    /**
     * Writes the active version (absent means 0) and always resets the edit state to NOT_EDITING.
     * The last-version flag is written only when given. It then reloads and, when attached,
     * refreshes the menu.
     */
    public void resetVersion(@NonNull Optional<Long> version, @NonNull Optional<Boolean> isLastVersion,
                             boolean resetActivePhoto)
    {
        SP.Editor e = SP.getDef()
                .edit()
                .putLong(getSPActiveVersion(), version.isPresent() ? version.get() : 0L)
                .putInt(getSPEditState(), EditState.NOT_EDITING);
        if (isLastVersion.isPresent()) {
            e.putBoolean(getSPActiveIsLastVersion(), isLastVersion.get());
        }
        e.apply();
        restartLoader();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public Optional<IdVersion> getIdVersion(Optional<Object> object)
    {
        throw new IllegalStateException("Not implemented.");
    }

    /**
     * True while no detail is stored or its id differs from the active id preference, which falls
     * back to 3 when unset.
     */
    @Override
    public boolean isCurrentlyLoadingTarget()
    {
        long activeID = SP.getDef().getLong(getSPActiveId(), 3L);
        return (mFullSelectorDetail == null ||
                mFullSelectorDetail.getSelector() == null ||
                mFullSelectorDetail.getSelector().getId() != activeID);
    }

    /**
     * Reads the latest version of the selector, queues deletion of it if dirty, applies that on
     * this thread, then returns to the most recent version. Nothing is reset when the read finds
     * no selector, and database errors are only printed.
     */
    @Override
    public void undoSave(long object_id, DetailTypeEnum type)
    {
        try {
            ArrayList<ContentProviderOperation> oplist = new ArrayList<>();

            Selector s = new SelectorWrapper().read(object_id, Optional.<Long>absent(), true, true);

            if (s != null) {
                SelectorWrapper selectorwrapper = new SelectorWrapper(s);

                selectorwrapper.deleteIfDirty(oplist);
                Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);

                resetVersion(
                        Optional.<Long>absent(), // go to the most recent
                        Optional.of(true),
                        false
                );
            }
        }
        catch (RemoteException | OperationApplicationException | SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The edit handler updates the menu first, even when there is no view.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        mEditHandler.onPrepareOptionsMenu();

        if (getView() == null) {
            return;
        }

        android.support.v7.widget.Toolbar merged_toolbar =
                (android.support.v7.widget.Toolbar) getView().findViewById(R.id.merged_toolbar);

        if (merged_toolbar != null) {
            // This listener replaces the one set in prepareActionBar and handles the same wiki
            // actions.
            merged_toolbar.setOnMenuItemClickListener(
                    new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Handle item selection
                            int id = item.getItemId();

                            // This listener matches R.id.action_edit for editing, whereas the
                            // prepareActionBar listener matched R.id.action_edit_wiki; both call
                            // onClickActionEditWiki.
                            if (id == R.id.action_edit) {
                                MainActivity ma = (MainActivity) getActivity();
                                ma.onClickActionEditWiki(item);
                                return true;
                            }
                            else if (id == R.id.action_save_wiki) {
                                MainActivity ma = (MainActivity) getActivity();
                                ma.onClickActionSaveWiki(item);
                                return true;
                            }
                            else if (id == R.id.action_undo_wiki) {
                                MainActivity ma = (MainActivity) getActivity();
                                ma.onClickActionUndoWiki(item);
                                return true;
                            }
                            else if (id == R.id.action_versions) {
                                MainActivity ma = (MainActivity) getActivity();
                                ma.onClickActionVersions(item);
                                return true;
                            }
                            else if (id == R.id.action_delete_wiki_version) {
                                return true;
                            }
                            return false;
                        }
                    }
            );
        }
    }

    /**
     * Both getters need a stored detail with a selector; with none they throw
     * NullPointerException.
     */
    public long getTargetId() { return mFullSelectorDetail.getSelector().getId(); }

    public long getTargetVersion() { return mFullSelectorDetail.getSelector().getVersion(); }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The editor state goes into the bundle that onActivityCreated later passes to the
        // RTManager constructor.
        mRTManager.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the editor manager after the fragment's own teardown.
        mRTManager.onDestroy(false);
    }
}
