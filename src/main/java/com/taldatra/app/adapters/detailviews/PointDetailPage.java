/*
 * Backs one page of a bottom-sheet pager that shows and edits a single point: its name, rich-text
 * description, elevation, coordinates, attribute tokens, selector memberships and preset rows.
 * Data arrives through setUI, which receives a loaded FullPointDetail, or through
 * setUIFromTransition, which receives values carried by a screen transition. Both fill inherited
 * fields such as mAttributes as well as the coordinate views, and setUICleared resets them when
 * there is no point. setMyEditMode swaps read-only views for editors, and on the first entry into
 * object editing it inflates the token completion view from a ViewStub. getSaveTargetTask reads
 * the editors back into a copy of the loaded point, validates it and returns a SavePointTask; if
 * anything fails it posts an alert crouton and returns null. A new location can also be picked on
 * the map through a contextual action mode, which toggles shared preferences and the map
 * fragment's action mode.
 */
package com.taldatra.app.adapters.detailviews;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.util.Log;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetData;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetPagerAdapterWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetViewPagerWithLoading;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.backstack.OptionalKnownDetailData;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.adapters.autocomplete.AttributeRecyclerViewAdapter;
import com.taldatra.app.adapters.autocomplete.TypeAttributeCompletionViewAdapter;
import com.taldatra.app.asynctasks.SavePointTask;
import com.taldatra.app.asynctasks.SavePointTaskInput;
import com.taldatra.app.asynctasks.SaveTargetTask;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.autocomplete.AttributeTokenView;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.loaders.BaseFullDetail;
import com.taldatra.app.loaders.FullPointDetail;
import com.taldatra.app.mileagecalc.LatLngE6;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Coordinates;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventRefreshVersionsPopup;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.Events.EventShowOnMap;
import com.taldatra.app.util.Exceptions.CoordinateFormatException;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.Validator;
import com.taldatra.app.util.format.ElevationFormatter;
import com.taldatra.app.widgets.MultiSpinner;
import com.taldatra.app.widgets.MultiSpinnerObject;
import com.taldatra.app.widgets.infosnippet.InfoSnippetCapacity;
import com.taldatra.app.widgets.infosnippet.InfoSnippetNextObjectRoad;
import com.taldatra.app.widgets.infosnippet.InfoSnippetNextObjectShelter;
import com.taldatra.app.widgets.infosnippet.InfoSnippetNextObjectWater;
import com.taldatra.app.widgets.infosnippet.InfoSnippetParkingArea;
import com.taldatra.app.widgets.links.SpanStringConverter;
import com.taldatra.hamp.error.HAMPErrorCode;
import com.taldatra.hamp.error.HAMPUserException;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Selector;
import com.taldatra.hamp.type.Tag;
import com.onegravity.rteditor.api.format.RTFormat;
import com.tokenautocomplete.TokenCompleteTextView;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;

/**
 * Most views and data used here, such as mTitle, mRTEditText, mAttributes, mPresetView,
 * mSelectorsMultiSpinner and mAttributeRecyclerView, are inherited from MyBottomSheetPageBase;
 * this class adds only the coordinate views, the pick icon and the token view.
 */
public class PointDetailPage extends MyBottomSheetPageBase {

    /**
     * Shown only while editing. Its tag under R.id.LLE6 holds the LatLngE6 that was last loaded,
     * and getSaveTargetTask compares that tag with the current text to decide whether the
     * coordinates changed.
     */
    private EditText mEditCoordinates;

    /**
     * Read-only counterpart shown outside edit mode; setUI and setUIFromTransition write the same
     * formatted string into this view and into the editor.
     */
    private TextView mTvCoordinates;

    /**
     * Visible in edit mode and on a cleared page; clicking it starts the map location-picking
     * action mode.
     */
    private ImageView mIconPickOnMap;

    /**
     * Stub that holds the token completion view. After inflate() it no longer has a parent, and
     * setMyEditMode uses that to tell whether the stub is already inflated.
     */
    private ViewStub mVs;
    /**
     * Stays null until the first switch to EDITING_OBJECT inflates the stub, which is why the
     * clearing, filling and saving code checks it for null.
     */
    private AttributeTokenView mCompletionView;

    public PointDetailPage(LayoutInflater layoutInflater, BottomSheetViewPagerWithLoading viewPagerRef,
            int position) {

        super(layoutInflater, viewPagerRef, position);

    }

    @LayoutRes
    @Override
    public int layoutRes() {

        return R.layout.point_detail_pager_content;
    }

    /**
     * @return the maximum length of the name field for this view
     */
    @Override
    public int getNameMaxLength() {

        return 27;
    }

    /**
     * @return The async task that saves the point, or null if there is nothing to save or the input is invalid
     */

    @Override
    public SaveTargetTask getSaveTargetTask() {

        // Assemble the point that we want to save
        try {

            // Edits go onto deepCopy() of the loaded point rather than onto the loaded instance,
            // because the loaded point is compared with this result further down. When nothing is
            // loaded, a new Point is used, and its id is 0.
            Point pointToSave = null;

            if ((getBaseFullDetail() != null) && (((FullPointDetail) getBaseFullDetail()).getPoint() != null)) {
                pointToSave = ((FullPointDetail) getBaseFullDetail()).getPoint().deepCopy();
            } else {
                pointToSave = new Point();
            }

            // Name
            pointToSave.setName(mTitle.getText().toString().trim());

            // The description is read back from the rich-text editor as HTML.
            pointToSave.setDescription(mRTEditText.getText(RTFormat.HTML));

            // Coordinates Changed?
            boolean coordinatesChanged = false;
            // The coordinates count as changed when the editor has no LatLngE6 tag, when its text
            // differs from the tag formatted by the same converter, or when the point is new. For
            // example, an existing point whose text still equals the formatted tag keeps the
            // copy's stored late6/lone6, and its text is never parsed.
            if (mEditCoordinates != null) {
                String currentCoordinates = mEditCoordinates.getText().toString();
                LatLngE6 loadedLatLngE6 = (LatLngE6) mEditCoordinates.getTag(R.id.LLE6);
                if (loadedLatLngE6 == null) {

                    coordinatesChanged = true;

                } else {
                    String loadedCoordinates = Coordinates.convertLatLngToString(loadedLatLngE6);
                    if (!loadedCoordinates.equals(currentCoordinates)) {
                        coordinatesChanged = true;
                    }
                }

                // A new point (id 0) has no stored coordinates to keep, so its text is always
                // parsed.
                if (pointToSave.getId() == 0) {
                    coordinatesChanged = true;
                }

                // Coordinates
                if (coordinatesChanged) {
                    // Parsing can throw CoordinateFormatException or IllegalArgumentException,
                    // which are caught at the end. The int cast truncates toward zero: a latitude
                    // of 47.1234567 × 1E6 = 47123456.7 is stored as 47123456.
                    LatLng latLng = Coordinates.convertStringToLatLng(currentCoordinates);
                    int late6 = (int) (latLng.latitude * 1E6);
                    int lone6 = (int) (latLng.longitude * 1E6);
                    pointToSave.setLate6(late6);
                    pointToSave.setLone6(lone6);
                }
            }

            // Tags
            Attributes.getInstance().removeAttributesFromTags(pointToSave.getTags());
            // Attribute-derived tags are stripped from the copy just above and rebuilt here from
            // the current tokens. Each rebuilt tag has deleted set to 0, and its value comes from
            // the token's Boolean: true takes getVPositive and false takes getVNegative. An empty
            // token list raises DATA_REQUIRED for Point.tags, which the catch below shows as the
            // "what's here" alert.
            if (mCompletionView != null) {
                List<Pair<Attribute, Boolean>> tkns = mCompletionView.getCurrentTokens();
                Log.e("e", "TOKENS: " + tkns);
                if (tkns.isEmpty()) {
                    throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("Point.tags");
                }
                for (Pair<Attribute, Boolean> attr : tkns) {
                    Tag tag = new Tag().setK(attr.first.getK()).setDeleted(0);
                    if (attr.second) {
                        tag.setV(attr.first.getVPositive());
                    } else {
                        tag.setV(attr.first.getVNegative());
                    }
                    pointToSave.addToTags(tag);
                }
            }


            // Multi Spinner Selectors
            pointToSave.setSelector_ids(new HashSet<>());
            // The selector ids are rebuilt from scratch: the set is replaced just above, then each
            // checked spinner item's encoding is parsed with Long.parseLong. A non-numeric
            // encoding throws NumberFormatException, which is an IllegalArgumentException and so
            // lands in the last catch.
            List<MultiSpinnerObject> items = mSelectorsMultiSpinner.getAllSelectedItems();
            if (!items.isEmpty()) {
                for (int j = 0; j < items.size(); j++) {
                    pointToSave.addToSelector_ids(Long.parseLong(items.get(j).getEncoding()));
                }
            }

            // Make sure the tags are set
            if (!pointToSave.isSetTags()) {
                // Ensures a non-null tag set before the preset editor writes into it and before
                // validation runs.
                pointToSave.setTags(new HashSet<Tag>());
            }

            // Preset View
            if (mPresetView != null) {
                // Hands the point's tag set to the preset editor so it can save its row values
                // into it.
                mPresetView.saveContents(pointToSave.getTags());
            }

            // Validate
            Validator.validatePoint(pointToSave);

            // Did anything change?
            if ((getBaseFullDetail() == null) || (((FullPointDetail) getBaseFullDetail()).getPoint() == null) ||
                    !Validator.pointsEqual(((FullPointDetail) getBaseFullDetail()).getPoint(), pointToSave)) {
            } else {
                // Only an unchanged existing point reaches this throw. The catch below treats it
                // as the end of editing, not as an error. Any failure in validatePoint just above
                // also jumps straight to the catch and skips the attribute refresh and the task
                // creation.
                throw new HAMPUserException(HAMPErrorCode.PUT_WITH_NO_CHANGE);
            }

            // Update attributes with the validated tags
            mAttributes = Attributes.getInstance().getAlphaSortedAttributeSetForTags(pointToSave.getTags());
            // The read-only attribute list is rebuilt from the validated tags before the task is
            // returned, so it reflects the tags about to be saved.
            refreshRecyclerViewWithNewAttributes();

            // Create Task input and save task
            final SavePointTaskInput saveViewTaskInput = new SavePointTaskInput(this, pointToSave,
                    coordinatesChanged);
            // The coordinatesChanged flag is passed to the task along with the point.
            return new SavePointTask(saveViewTaskInput);

        } catch (HAMPUserException e) {
            // A save with no changes ends editing quietly: the keyboard is closed,
            // DETAIL_EDIT_STATE is stored as NOT_EDITING and the overridden version is cleared. No
            // crouton is shown.
            if (e.getErrorCode() == HAMPErrorCode.PUT_WITH_NO_CHANGE) {

                Keyboard.close(getActivity());
                SP.getDef().edit().putInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING).apply();
                setOverriddenVersion(Optional.<Long>absent());

            } else if ((e.getErrorCode() == HAMPErrorCode.DATA_REQUIRED) &&
                    (e.getParameter().equals("Point.tags"))) {
                EventBus.getDefault().post(new EventCrouton("Please enter what's here ...", Style.ALERT));
            } else if ((e.getErrorCode() == HAMPErrorCode.DATA_REQUIRED) && (e.getParameter().equals
                    ("Point.late6") || (e.getParameter().equals("Point.lone6")))) {
                // A missing latitude and a missing longitude produce the same message.
                EventBus.getDefault().post(new EventCrouton("Please enter coordinates ...", Style.ALERT));
            } else if ((e.getErrorCode() == HAMPErrorCode.DATA_REQUIRED) &&
                    (e.getParameter().equals("Point.name"))) {
                EventBus.getDefault().post(new EventCrouton("Please enter a point name ...", Style.ALERT));
            } else if ((e.getErrorCode() == HAMPErrorCode.DATA_REQUIRED) &&
                    (e.getParameter().equals("Point.description"))) {
                EventBus.getDefault().post(new EventCrouton("Please enter a point description ...", Style
                        .ALERT));
            } else if ((e.getErrorCode() == HAMPErrorCode.LEN_TOO_SHORT) &&
                    (e.getParameter().equals("Point.name"))) {
                EventBus.getDefault().post(new EventCrouton("Point name is too short ...", Style.ALERT));
            } else if ((e.getErrorCode() == HAMPErrorCode.LEN_TOO_LONG) &&
                    (e.getParameter().equals("Point.name"))) {
                EventBus.getDefault().post(new EventCrouton("Point name is too long ...", Style.ALERT));
            } else if ((e.getErrorCode() == HAMPErrorCode.BAD_DATA_FORMAT) &&
                    (e.getParameter().equals("Point.name"))) {
                EventBus.getDefault().post(new EventCrouton("Point name is malformed ...", Style.ALERT));
            } else if ((e.getErrorCode() == HAMPErrorCode.LEN_TOO_SHORT) &&
                    (e.getParameter().equals("Point.description"))) {
                EventBus.getDefault().post(new EventCrouton("Description is too short ...", Style.ALERT));
            } else if ((e.getErrorCode() == HAMPErrorCode.LEN_TOO_LONG) &&
                    (e.getParameter().equals("Point.description"))) {
                EventBus.getDefault().post(new EventCrouton("Description is too long ...", Style.ALERT));
            } else if ((e.getErrorCode() == HAMPErrorCode.BAD_DATA_FORMAT) &&
                    (e.getParameter().equals("Point.description"))) {
                EventBus.getDefault().post(new EventCrouton("Description is malformed ...", Style.ALERT));
            } else {
                // Any other pair of error code and parameter is shown through the exception's
                // toString, for example a Point.tags error other than DATA_REQUIRED.
                EventBus.getDefault().post(new EventCrouton(e.toString(), Style.ALERT));
            }

        } catch (CoordinateFormatException | IllegalArgumentException e) {
            // Coordinate parse errors, and other IllegalArgumentExceptions such as a selector
            // encoding that fails Long.parseLong, are shown with the exception's own message.
            EventBus.getDefault().post(new EventCrouton(e.getMessage(), Style.ALERT, 5000));
        }

        // Reached only after one of the catch blocks; the successful path returns from inside the
        // try.
        return null;
    }

    /**
     * @return The type of detail that this page shows
     */
    @Override
    public DetailTypeEnum getPageType() {

        return DetailTypeEnum.POINT;
    }

    /**
     * Override here to display short hint for title for point page
     *
     * @return R.string.<title>
     */
    @StringRes
    @Override
    public int getTitleHintId() {

        return R.string.detail_poi_title_hint;
    }

    /**
     * Override Here to display a hint for the description for this page
     *
     * @return R.string.<description>
     */
    @StringRes
    @Override
    public int getDescriptionHintId() {

        return R.string.detail_poi_description_hint;
    }

    /**
     * Finds the point specific views and sets up presets and info snippets
     */
    @Override
    protected void initializeUI() {

        // Runs before the lookups below, which read mInflatedView and inherited members such as
        // mPresetView and mInfoSnippetManager.
        super.initializeUI();
        mEditCoordinates = (EditText) mInflatedView.findViewById(R.id.editCoordinates);
        mTvCoordinates = (TextView) mInflatedView.findViewById(R.id.tvCoordinates);
        mIconPickOnMap = (ImageView) mInflatedView.findViewById(R.id.iconPickOnMap);
        // Only the stub is looked up here; the completion view inside it does not exist until
        // setMyEditMode inflates it.
        mVs = (ViewStub) mInflatedView.findViewById(R.id.stubTypeIconsSearchView);

        if (mPresetView != null) {
            // Loads the point-specific presets and row layout into the shared preset editor.
            mPresetView.loadPoiPresets();
            mPresetView.setRowLayoutResource(R.layout.smart_edit_row_program_point);
        }

        if (mInfoSnippetManager != null) {
            // Registers five point-related info snippets in this order.
            mInfoSnippetManager.addInfoSnippet(new InfoSnippetCapacity());
            mInfoSnippetManager.addInfoSnippet(new InfoSnippetParkingArea());
            mInfoSnippetManager.addInfoSnippet(new InfoSnippetNextObjectRoad());
            mInfoSnippetManager.addInfoSnippet(new InfoSnippetNextObjectShelter());
            mInfoSnippetManager.addInfoSnippet(new InfoSnippetNextObjectWater());
        }

        // The page starts read-only, which also hides the coordinate editor and the pick icon.
        setMyEditMode(EditState.NOT_EDITING);
    }

    /**
     * Override here since coordinates text view is replaced by an edittext
     *
     * @param editState What state to set the bottom sheet in
     */
    @Override
    public void setMyEditMode(EditState editState) {

        // The base class handles the shared views first; this override then toggles the
        // point-specific ones.
        super.setMyEditMode(editState);

        if (editState == EditState.EDITING_OBJECT) {
            // Type Icons
            if (mVs != null && mVs.getParent() != null) {
                mVs.inflate();
                mCompletionView = (AttributeTokenView) mInflatedView.findViewById(R.id.typeIconsSearchView);
                // The adapter offers every attribute/Boolean pair from the Attributes list as a
                // suggestion.
                List<Pair<Attribute, Boolean>> alist = Attributes.getInstance().getAttributeList();
                mCompletionAdapter = new TypeAttributeCompletionViewAdapter(getActivity(),
                        R.layout.attribute_listitem, alist, mCompletionView);
                mCompletionView.setAdapter(mCompletionAdapter);
                // Seeds the tokens from the attributes currently shown; the "What's here?" hint is
                // set only when there are none.
                for (Pair<Attribute, Boolean> attr : mAttributes) {
                    mCompletionView.addObject(attr);
                }
                if (mAttributes.size() == 0) {
                    mCompletionView.setHint("What's here?");
                }
            }
            // Token Completion
            mCompletionView.performBestGuess(false);
            mCompletionView.setTokenListener(mCompletionView);
            mCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
            mCompletionView.setOnClickListener(mCompletionView);
            mCompletionView.allowDuplicates(false);
            mCompletionView.allowCollapse(false);
            mCompletionView.setPrefix("");

            // Attribute and type completion views
            mAttributeRecyclerView.setVisibility(View.GONE);
            mCompletionView.setVisibility(View.VISIBLE);
            mEditCoordinates.setVisibility(View.VISIBLE);
            mTvCoordinates.setVisibility(View.GONE);
            mIconPickOnMap.setVisibility(View.VISIBLE);
            // A click closes the keyboard, clears focus in the map's activity window and starts a
            // contextual action mode for choosing a new location on the map.
            mIconPickOnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Keyboard.close(v);

                    // The map fragment is looked up under the tag "0" in the activity's fragment
                    // manager, and each callback below repeats the same lookup.
                    final GoogleMapFragment gmf = (GoogleMapFragment) getActivity()
                            .getFragmentManager().findFragmentByTag(String.valueOf(0));

                    // Clear the existing focus
                    View focused = gmf.getActivity().getWindow().getCurrentFocus();
                    if (focused != null) focused.clearFocus();

                    v.startActionMode(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                            // Creating the mode turns on the map's center marker and records
                            // CAB_MODE_MAP_PICKLOC as the active CAB mode in shared preferences;
                            // exit() reverses both.
                            mode.setTitle("Select New Location");

                            MenuInflater inflater = mode.getMenuInflater();
                            inflater.inflate(R.menu.cab_pickloc, menu);

                            SP.getDef().edit().putBoolean("MAP_SHOW_CENTER_MARKER", true)
                                    .apply();
                            SP.getDef().edit().putInt("ACTIVE_CAB_MODE", Constants.CAB_MODE_MAP_PICKLOC).apply();

                            // When the loaded point has non-zero late6 and lone6, the map is first
                            // moved to it with an EventShowOnMap that carries DETAIL_ID and
                            // DETAIL_VERSION from preferences; a stored version of 0 becomes
                            // absent. If either coordinate is 0, the map is not moved.
                            if ((getBaseFullDetail() != null) && (getBaseFullDetail().getTarget()
                                    != null)
                                    && (getBaseFullDetail().getTarget().getWrappedObject() != null)
                                    && (((Point) getBaseFullDetail().getTarget().getWrappedObject())
                                    .getLate6() != 0)
                                    && (((Point) getBaseFullDetail().getTarget().getWrappedObject())
                                    .getLone6() != 0)) {

                                // If we have an existing location for this object, show it while
                                // selecting
                                EventBus.getDefault().post(new EventShowOnMap(
                                        EventShowOnMap.Type.CAB,
                                        ((Point) getBaseFullDetail().getTarget().getWrappedObject())
                                                .getLate6(),
                                        ((Point) getBaseFullDetail().getTarget().getWrappedObject())
                                                .getLone6(),
                                        SP.getDef().getLong("DETAIL_ID", 0),
                                        SP.getDef().getLong("DETAIL_VERSION", 0) != 0 ?
                                                Optional.of(SP.getDef().getLong("DETAIL_VERSION", 0)) : Optional
                                                .<Long>absent(), DetailTypeEnum.POINT));

                                final GoogleMapFragment gmf = (GoogleMapFragment) getActivity
                                        ().getFragmentManager().findFragmentByTag(String.valueOf(0));

                                // Both branches end by switching the map API into action mode.
                                gmf.getApi().setActionMode(true);

                            } else {
                                final GoogleMapFragment gmf = (GoogleMapFragment) getActivity
                                        ().getFragmentManager().findFragmentByTag(String.valueOf(0));

                                gmf.getApi().setActionMode(true);
                            }

                            // Returning true lets the action mode start.
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            }

                            // Returning false reports that the menu was not changed.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                            int i = item.getItemId();
                            // Only the select item is handled. The map's center marker position is
                            // formatted into the coordinate editor, and the editor's LLE6 tag is
                            // left as it was. The new text therefore differs from the tag, and the
                            // next save parses it.
                            if (i == R.id.menu_select) {

                                final FragmentManager fm = getActivity().getFragmentManager();
                                final GoogleMapFragment gmf = (GoogleMapFragment) fm.findFragmentByTag
                                        (String.valueOf(0));
                                final MyAPI api = gmf.getApi();
                                final LatLng ll = api.getCenterMarkerLatLng();
                                if ((ll != null) && (mEditCoordinates != null)) {
                                    mEditCoordinates
                                            .setText(Coordinates.convertLatLngToString(ll));
                                }

                                // exit() runs here, and it runs again from onDestroyActionMode
                                // once finish() destroys the mode, so its steps are repeated on
                                // this path.
                                exit();
                                mode.finish(); // Action picked, so close the CAB
                                api.setActionMode(false);
                                return false;

                            } else {
                                return false;
                            }
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES
                                    .LOLLIPOP) {
                            }

                            // Also covers leaving the mode without selecting, so the map state is
                            // restored either way.
                            exit();
                        }

                        /**
                         *  Common cleanup when leaving the CAB
                         */
                        public void exit() {

                            // Shared cleanup: turns off the map's action mode, hides the center
                            // marker, resets ACTIVE_CAB_MODE to CAB_MODE_NONE and posts a RESTORE
                            // EventShowFragment for the map.
                            final GoogleMapFragment gmf = (GoogleMapFragment) getActivity()
                                    .getFragmentManager().findFragmentByTag(String.valueOf(0));
                            final MyAPI api = gmf.getApi();
                            api.setActionMode(false);

                            SP.getDef().edit().putBoolean("MAP_SHOW_CENTER_MARKER", false)
                                    .apply();
                            SP.getDef().edit().putInt("ACTIVE_CAB_MODE", Constants.CAB_MODE_NONE).apply();

                            // Restore the map
                            EventBus.getDefault()
                                    .post(new EventShowFragment(EventShowFragment.Type.RESTORE, 0,
                                            Optional.absent(), Optional.absent(),
                                            null, Optional.absent()));
                        }
                    });
                }
            });
        } else {
            // Read-only mode: the token view keeps its tokens but loses focus and is hidden, and
            // only the formatted coordinate text stays visible.
            mAttributeRecyclerView.setVisibility(View.VISIBLE);
            if (mCompletionView != null) {
                mCompletionView.clearFocus();
                mCompletionView.setVisibility(View.GONE);
            }
            mEditCoordinates.setVisibility(View.GONE);
            mTvCoordinates.setVisibility(View.VISIBLE);
            mIconPickOnMap.setVisibility(View.GONE);
        }
    }

    /**
     * Convenience method to set UI elements to the loading state
     */
    @Override
    public void setUILoading() {

        // Blanks both coordinate views on top of the base loading state.
        super.setUILoading();

        mTvCoordinates.setText("");
        mEditCoordinates.setText("");
    }

    /**
     * @param screenTransition The transition to show; a target id of 0 clears the page
     */
    @Override
    public void setUIFromTransition(ScreenTransition screenTransition) {

        // The base class runs first. A present target id of 0 then clears the page before the
        // carried data is applied, so attributes or coordinates in the transition still appear on
        // the cleared page.
        super.setUIFromTransition(screenTransition);

        if (screenTransition.target_id().isPresent() && screenTransition.target_id().get() == 0) {
            setUICleared();
        }

        // Set coordinates
        OptionalKnownDetailData xtra = screenTransition.optionalKnownDetailData();
        if (xtra != null) {

            // Attributes
            if (xtra.attributeSet != null) {
                mAttributes = xtra.attributeSet;
                refreshRecyclerViewWithNewAttributes();
            }

            // Coordinates
            if ((xtra.late6 != 0) && (xtra.lone6 != 0)) {
                mLate6FromTransition = xtra.late6;
                mLone6FromTransition = xtra.lone6;
                String coords = Coordinates.convertLatLngToString(xtra.late6, xtra.lone6);
                mTvCoordinates.setText(coords);
                mEditCoordinates.setText(coords);
                mEditCoordinates.setTag(R.id.LLE6, new LatLngE6(xtra.late6, xtra.lone6));
                mTvCoordinates.invalidate();
                mEditCoordinates.invalidate();
            }
        }
    }

    /**
     * Builds a new adapter over mAttributes instead of updating the old one. It only replaces an
     * adapter that is already installed; while the recycler view has none, nothing happens.
     */
    private void refreshRecyclerViewWithNewAttributes() {

        if ((mAttributeRecyclerView != null) && (mAttributeRecyclerView.getAdapter() != null)) {
            mAttributeAdapter = new AttributeRecyclerViewAdapter(getActivity(), mAttributes);
            mAttributeAdapter.setHasStableIds(true);
            mAttributeRecyclerView.setAdapter(mAttributeAdapter);
            mAttributeRecyclerView.setItemAnimator(null); // Allow for just updating part of the view
            mAttributeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the page: attributes, completion tokens and selectors are reset
     */
    @Override
    public void setUICleared() {

        // Clearing shows the location and pick icons and empties the attributes and the completion
        // tokens.
        super.setUICleared();

        // Default icon
        mIconLocation.setVisibility(View.VISIBLE);
        mIconPickOnMap.setVisibility(View.VISIBLE);

        // Attributes
        mAttributes = new TreeSet<Pair<Attribute, Boolean>>();
        refreshRecyclerViewWithNewAttributes();

        // Attribute Completion
        if (mCompletionView != null) {
            // The current tokens are read first and then removed one at a time.
            List<Pair<Attribute, Boolean>> attributeList = mCompletionView.getCurrentTokens();
            for (Pair<Attribute, Boolean> p : attributeList) {
                mCompletionView.removeObject(p);
            }
        }

        // Selector MultiSpinner
        List<Selector> allSelectors = ((MyBottomSheetViewPager) mViewPagerRef.get()).getAllSelectors
                ();
        // The selectors come with the page order, which may arrive after a page's first data.
        if (allSelectors == null) {
            // A null list becomes an empty one, which gives zero spinner rows and empty arrays.
            allSelectors = Collections.emptyList();
        }
        SelectorMultiSpinnerObject[] msos = new SelectorMultiSpinnerObject[allSelectors.size()];
        boolean[] checks = new boolean[allSelectors.size()];
        // On a cleared page, only the selector whose id matches the SELECTED_TRAIL preference
        // (default DEFAULT_SELECTOR_ID) is pre-checked. For example, selectors with ids 3, 7 and 9
        // and a stored 7 give checks {false, true, false}.
        long selectorId = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);
        for (int i = 0; i < allSelectors.size(); i++) {
            Selector s = allSelectors.get(i);
            // Spinner objects and check flags share the index i with allSelectors.
            msos[i] = new SelectorMultiSpinnerObject(s.getLongname(), s.getId());
            checks[i] = selectorId == s.getId();
        }
        mSelectorsMultiSpinner.setRowLayout(R.layout.multi_spinner_row_tracksegment);
        // The selection listener does nothing; the chosen selectors are read from the spinner when
        // saving.
        mSelectorsMultiSpinner.setItems(msos, checks, "None selected...", new MultiSpinner.MultiSpinnerListener() {
            @Override
            public void onItemsSelected(boolean[] selected) {

            }
        });

        // The summary text view shows the spinner's collapsed text.
        mSelectorsTv.setText(mSelectorsMultiSpinner.getCollapsedText());

    }

    /**
     * Fills the page from the loaded point detail, or clears it if there is no point
     *
     * @param f is the loaded detail data to show
     */
    @Override
    public void setUI(BottomSheetData f) {

        Log.e("e", "SET UI START");

        super.setUI(f);

        Log.e("e", "SET UI DONE SUPER");

        // A null detail, a detail without a target, or a target without a wrapped object all clear
        // the page.
        final BaseFullDetail baseFullDetail = (BaseFullDetail) f;

        if ((baseFullDetail == null) || (baseFullDetail.getTarget() == null)) {
            setUICleared();
        } else if (baseFullDetail.getTarget().getWrappedObject() == null) {
            setUICleared();

        } else {
            BottomSheetPagerAdapterWithLoading adp = (BottomSheetPagerAdapterWithLoading) mViewPagerRef.get()
                    .getAdapter();
            // Data is applied only when there is no adapter or when this page's position still
            // maps to the detail's id. Data that arrives after the position has moved to another
            // item is ignored.
            if ((adp == null) || (adp.getIdAtPosition(mPosition) == (baseFullDetail.getId()))) {

                /* Point */
                final Point point = ((FullPointDetail) baseFullDetail).getPoint();
                if (mTitle != null) {
                    mTitle.setText(point.getName());
                }

                // Descriptions take three paths: empty text gives an empty rich-text editor, HTML
                // is loaded into rich-text editing, and any other text is converted to spans and
                // set directly.
                if (mRTEditText != null) {
                    if (TextUtils.isEmpty(point.getDescription())) {
                        mRTEditText.setRichTextEditing(true, "");
                    } else if (TextUtils.isHTML(point.getDescription())) {
                        mRTEditText.setRichTextEditing(true, point.getDescription());
                    } else {
                        mRTEditText.setText(SpanStringConverter.stringToSpanned(point.getDescription()));
                    }
                }

                mElevation.setText(ElevationFormatter.getInstance().prettyElevation(point.getEleme2()));

                int late6 = point.getLate6();
                int lone6 = point.getLone6();
                // Both views get the same string, and the editor is tagged with the raw values.
                // The transition fields are also updated so that they match the loaded point.
                String coordinates = Coordinates.convertLatLngToString(late6, lone6);
                mTvCoordinates.setText(coordinates);
                mEditCoordinates.setText(coordinates);
                mEditCoordinates.setTag(R.id.LLE6, new LatLngE6(late6, lone6)); // Track whether the
                // setText is setting the same things
                mLate6FromTransition = late6;
                mLone6FromTransition = lone6;

                // Selector MultiSpinner
                final List<Selector> allSelectors = ((MyBottomSheetViewPager) mViewPagerRef.get())
                        .getAllSelectors();
                // With no selector list yet, the empty arrays still reset the spinner.
                SelectorMultiSpinnerObject[] msos = new SelectorMultiSpinnerObject[0];
                boolean[] checks = new boolean[0];
                if (allSelectors != null) {
                    msos = new SelectorMultiSpinnerObject[allSelectors.size()];
                    checks = new boolean[allSelectors.size()];
                    for (int i = 0; i < allSelectors.size(); i++) {
                        Selector s = allSelectors.get(i);
                        msos[i] = new SelectorMultiSpinnerObject(s.getLongname(), s.getId());
                        // Here the checks come from the point's own selector ids, unlike
                        // setUICleared, which uses the SELECTED_TRAIL preference.
                        checks[i] = point.getSelector_ids().contains(s.getId());
                    }
                }

                mSelectorsMultiSpinner.setRowLayout(R.layout.multi_spinner_row_tracksegment);
                mSelectorsMultiSpinner.setItems(msos, checks, "None selected...", new MultiSpinner.MultiSpinnerListener() {
                    @Override
                    public void onItemsSelected(boolean[] selected) {

                    }
                });

                mSelectorsTv.setText(mSelectorsMultiSpinner.getCollapsedText());

                // Preset View
                Log.e("e", "SET UI SETTING PRESETS");
                // The presets are cleared and given the pager's track and town lists before rows
                // are loaded from the point's tags.
                if (mPresetView != null) {
                    mPresetView.clear();
                    mPresetView.setAllTracks(((MyBottomSheetViewPager) mViewPagerRef.get()).getAllTracks());
                    mPresetView.setAllTowns(((MyBottomSheetViewPager) mViewPagerRef.get()).getAllTowns());
                    mPresetView.loadRows(point.getTags());
                }
                Log.e("e", "SET UI DONE SETTING PRESETS");

                // The alphabetically sorted attribute set derived from the tags drives both the
                // read-only list and the completion tokens below.
                mAttributes =
                        Attributes.getInstance().getAlphaSortedAttributeSetForTags(point.getTags());

                // Performs the same adapter rebuild as refreshRecyclerViewWithNewAttributes,
                // written out inline.
                if ((mAttributeRecyclerView != null) && (mAttributeRecyclerView.getAdapter() != null)) {
                    mAttributeAdapter = new AttributeRecyclerViewAdapter(getActivity(), mAttributes);
                    mAttributeAdapter.setHasStableIds(true);
                    mAttributeRecyclerView.setAdapter(mAttributeAdapter);
                    mAttributeRecyclerView.setItemAnimator(null); // Allow for just updating part of the view
                    mAttributeAdapter.notifyDataSetChanged();
                }

                // Replace the completion tokens with this point's attributes

                if (mCompletionView != null) {
                    List<Pair<Attribute, Boolean>> attributeList = mCompletionView.getCurrentTokens();
                    for (Pair<Attribute, Boolean> p : attributeList) {
                        mCompletionView.removeObject(p);
                    }
                    for (Pair<Attribute, Boolean> a : mAttributes) {
                        mCompletionView.addObject(a);
                    }
                }

                // Versions Pop-Up
                EventBus.getDefault().post(new EventRefreshVersionsPopup(displayedId()));

                Log.e("e","SET UI END");
            }
        }
    }

    /**
     * Walks the ContextWrapper chain that starts at the pager's context until it finds an
     * Activity. Returns null if the pager reference is null or empty, or if the chain ends without
     * an Activity.
     */
    private Activity getActivityForPage() {

        if ((mViewPagerRef == null) || (mViewPagerRef.get() == null)) {
            return null;
        }
        Context context = mViewPagerRef.get().getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // Each step unwraps one layer, and a context that is not a wrapper ends the loop.
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
