/*
 * Shows, edits and saves one town in a bottom-sheet pager page, on top of the base page's title,
 * rich-text description and preset view. setUI fills the fields from a loaded FullTownDetail's
 * relation tags (name, description, late6/lone6 coordinates, eleme2 elevation, preset rows) and
 * then rebuilds the list of the town's contents. setUIFromTransition can show coordinates from
 * transition data before the full detail loads. setMyEditMode switches between read-only and
 * editable coordinates, and while editing it lets the user pick a location from the map's centre
 * marker through an action mode that shares state with the map through default shared preferences
 * and EventBus events. getSaveTargetTask turns the edited fields into tags on the town relation,
 * validates them and returns a save task, or returns null after posting an alert.
 */
package com.taldatra.app.adapters.detailviews;

import android.app.FragmentManager;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetData;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetPagerAdapterWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetViewPagerWithLoading;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.activity.backstack.OptionalKnownDetailData;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.asynctasks.SaveTargetTask;
import com.taldatra.app.asynctasks.SaveTownTask;
import com.taldatra.app.asynctasks.SaveTownTaskInput;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.loaders.BaseFullDetail;
import com.taldatra.app.loaders.FullTownDetail;
import com.taldatra.app.mileagecalc.LatLngE6;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Coordinates;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventRefreshVersionsPopup;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.Events.EventShowOnMap;
import com.taldatra.app.util.Exceptions.CoordinateFormatException;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.Validator;
import com.taldatra.app.widgets.links.LinkClickableSpan;
import com.taldatra.app.widgets.links.SpanStringConverter;
import com.taldatra.hamp.error.HAMPErrorCode;
import com.taldatra.hamp.error.HAMPUserException;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.onegravity.rteditor.api.format.RTFormat;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;

/**
 * The loaded data is read through getBaseFullDetail() and cast to FullTownDetail in several
 * places, so whenever it is not null it must be of that type.
 */
public class TownDetailPage extends MyBottomSheetPageBase {
	/**
	 * Receives one generated row per town-content entry; resortTownContents empties and rebuilds
	 * it, and setUILoading empties it.
	 */
	private LinearLayout mTownContentsContainer;

	/**
	 * Shown only in EDITING_OBJECT mode; its R.id.LLE6 tag keeps the LatLngE6 last loaded, which
	 * getSaveTargetTask compares with the current text to decide whether the coordinates changed.
	 */
	private EditText mEditCoordinates;
	/**
	 * Read-only coordinate text, set to the same string as mEditCoordinates whenever coordinates
	 * are loaded.
	 */
	private TextView mTvCoordinates;
	/**
	 * Starts the map location-picking action mode; visible while editing and after setUICleared.
	 */
	private ImageView mIconPickOnMap;
    
    /**
     * Only forwards to the base page; the view fields stay null until initializeUI looks them up.
     */
    public TownDetailPage(LayoutInflater inflater,
			BottomSheetViewPagerWithLoading viewPager, int position) {
		super(inflater, viewPager, position);
		
	}


	@Override
	@LayoutRes
    public int layoutRes() {
        // The layout must contain townContentsView, toggle_sort_contents, editCoordinates,
        // tvCoordinates and iconPickOnMap, because initializeUI looks them up and casts them
        // without null checks.
        return R.layout.town_detail_pager_content;
    }

	@Override
	protected int getNameMaxLength() {
		return 27;
	}


	/**
	 * Returns a SaveTownTask for the edited town, or null on every failure path: a save with no
	 * change returns null quietly, while validation, argument and coordinate-format errors post an
	 * alert crouton first.
	 */
	@Override
	public SaveTargetTask getSaveTargetTask() {
		try {
			Relation townToSave;
			// A new town, with no loaded detail or no loaded relation, starts from an empty
			// Relation; an existing one is edited through its deepCopy(), and the loaded relation
			// is still read afterwards by the townsEqual check.
			if (getBaseFullDetail() == null || ((FullTownDetail) getBaseFullDetail()).getTown() == null) {
				townToSave = new Relation();
			} else {
				townToSave = ((FullTownDetail) getBaseFullDetail()).getTown().deepCopy();
			}

			// The tag set has to exist before overwriteTag writes name, description and type into
			// it.
			if (townToSave.getTags() == null) {
				townToSave.setTags(new HashSet<>());
				}

			// The name is trimmed, the description is stored as HTML from the rich-text editor,
			// and type is set to "town" on each save.
			TagUtils.overwriteTag(townToSave.getTags(), "name", mTitle.getText().toString().trim());
            TagUtils.overwriteTag(townToSave.getTags(), "description", mRTEditText.getText(RTFormat.HTML));
            TagUtils.overwriteTag(townToSave.getTags(), "type", "town");

			if(!townToSave.isSetTags()) {
				townToSave.setTags(new HashSet<>());
			}
			// Preset rows are written into the same tag set after the fixed name, description and
			// type tags.
			mPresetView.saveContents(townToSave.getTags());

			// Passed to the task input; it stays false when the page has no coordinate field, and
			// in that case late6/lone6 are not touched.
			boolean coordsChanged = false;
			if (mEditCoordinates != null) {
				String currentCoordinates = mEditCoordinates.getText().toString();
				LatLngE6 latLngE6 = (LatLngE6) mEditCoordinates.getTag(R.id.LLE6);
				// With no stored LatLngE6 the coordinates were never loaded, so whatever text is
				// there counts as new.
				if (latLngE6 == null) {
					coordsChanged = true;
				} else {
					// Comparing text with text means untouched coordinates keep their original
					// late6/lone6 tags instead of being parsed and scaled again.
					String loadedCoordinates = Coordinates.convertLatLngToString(latLngE6);
					if (!loadedCoordinates.equals(currentCoordinates)) {
						coordsChanged = true;
					}
				}

				// a town with id zero has not been saved yet, so its coordinates always count as changed
				if (townToSave.getId() == 0) {
					coordsChanged = true;
				}
				
				if (coordsChanged) {
					// Degrees become integer micro-degrees, and the int cast truncates toward
					// zero: latitude 47.1234567 gives 47123456, and -122.5000009 gives -122500000.
					LatLng latlng = Coordinates.convertStringToLatLng(currentCoordinates);
					int newLate6 = (int) (latlng.latitude * 1E6);
					int newLone6 = (int) (latlng.longitude * 1E6);
					TagUtils.overwriteTag(townToSave.getTags(), "late6", String.valueOf(newLate6));
					TagUtils.overwriteTag(townToSave.getTags(), "lone6", String.valueOf(newLone6));
				}
			}

			// validate what to save
			Validator.validateTown(townToSave);
			
			// save
			// did it actually change?
			if (getBaseFullDetail() != null && ((FullTownDetail) getBaseFullDetail()).getTown() != null && Validator.townsEqual(((FullTownDetail) getBaseFullDetail()).getTown(), townToSave)) {
				// An unchanged town is signalled with the same exception type as validation
				// errors, so it goes through the same catch path and is handled there as a no-op.
				throw new HAMPUserException(HAMPErrorCode.PUT_WITH_NO_CHANGE);
			}
			
			// The task input carries this page, the edited relation and whether late6/lone6 were
			// rewritten.
			SaveTownTaskInput saveTownTaskInput = new SaveTownTaskInput(this, townToSave, coordsChanged);
			return new SaveTownTask(saveTownTaskInput);

		} catch (HAMPUserException e) {
			// The no-change case closes the keyboard, resets the overridden version to absent and
			// returns null without posting any alert.
			if (e.getErrorCode() == HAMPErrorCode.PUT_WITH_NO_CHANGE) {
				// if this is not closed on propagation to dialog removal, reopening of the edit form won't allow the keyboard to popup until the user clicks the edit text
				Keyboard.close(getActivity());
				setOverriddenVersion(Optional.<Long>absent());

				return null;
			} else

				if (e.getErrorCode() == HAMPErrorCode.DATA_REQUIRED && e.getParameter().equals("Point.tags")) {
					// Each known pair of error code and parameter gets a fixed message; any other
					// HAMPUserException falls through to an alert showing its toString().
					EventBus.getDefault().post(new EventCrouton("Please enter what's here ...", Style.ALERT));
				} else if (e.getErrorCode() == HAMPErrorCode.DATA_REQUIRED && (e.getParameter().equals("Town.late6") || e.getParameter().equals("Town.lone6"))) {
					EventBus.getDefault().post(new EventCrouton("Please enter coordinates ...", Style.ALERT));
				} else if (e.getErrorCode() == HAMPErrorCode.DATA_REQUIRED && e.getParameter().equals("Point.name")) {
					EventBus.getDefault().post(new EventCrouton("Please enter a point name ...", Style.ALERT));
				} else if (e.getErrorCode() == HAMPErrorCode.DATA_REQUIRED && e.getParameter().equals("Point.description")) {
					EventBus.getDefault().post(new EventCrouton("Please enter a point description ...", Style.ALERT));
				} else if (e.getErrorCode() == HAMPErrorCode.LEN_TOO_SHORT && e.getParameter().equals("Point.name")) {
					EventBus.getDefault().post(new EventCrouton("Point name is too short ...", Style.ALERT));
				} else if (e.getErrorCode() == HAMPErrorCode.LEN_TOO_LONG && e.getParameter().equals("Point.name")) {
					EventBus.getDefault().post(new EventCrouton("Point name is too long ...", Style.ALERT));
				} else if (e.getErrorCode() == HAMPErrorCode.BAD_DATA_FORMAT && e.getParameter().equals("Point.name")) {
					EventBus.getDefault().post(new EventCrouton("Point name is malformed ...", Style.ALERT));
				} else if (e.getErrorCode() == HAMPErrorCode.LEN_TOO_SHORT && e.getParameter().equals("Point.description")) {
					EventBus.getDefault().post(new EventCrouton("Description is too short ...", Style.ALERT));
				} else if (e.getErrorCode() == HAMPErrorCode.LEN_TOO_LONG && e.getParameter().equals("Point.description")) {
					EventBus.getDefault().post(new EventCrouton("Description is too long ...", Style.ALERT));
				} else if (e.getErrorCode() == HAMPErrorCode.BAD_DATA_FORMAT && e.getParameter().equals("Point.description")) {
					EventBus.getDefault().post(new EventCrouton("Description is malformed ...", Style.ALERT));
				} else {
				EventBus.getDefault().post(new EventCrouton(e.toString(), Style.ALERT));
			}
		} catch (IllegalArgumentException | CoordinateFormatException e) {
			// Coordinate-format and argument errors, from parsing or validation, show their own
			// message text.
			EventBus.getDefault().post(new EventCrouton(e.getMessage(), Style.ALERT, 5000));
		}

		// Reached only after an alert has been posted.
		return null;
	}

	@Override
	public DetailTypeEnum getPageType() {
		return DetailTypeEnum.TOWN;
	}

	@Override
	public
	@StringRes
	int getTitleHintId() {
		return R.string.detail_town_title_hint;
	}

	@Override
	public
	@StringRes
	int getDescriptionHintId() {
		return R.string.detail_town_description_hint;
	}

    @Override
    protected void initializeUI() {
        super.initializeUI();

		mTownContentsContainer = (LinearLayout) mInflatedView.findViewById(R.id.townContentsView);

		final SwitchCompat toggle = (SwitchCompat) mInflatedView.findViewById(R.id.toggle_sort_contents);
		// The sorting mode is stored as an int: 0 groups rows by attribute and any other value
		// lists rows by point; the switch is checked for any value above 0.
		int townContentsSorting = SP.getDef().getInt("TOWN_CONTENTS_SORTING", Constants.DEFAULT_TOWN_CONTENTS_SORTING);
		toggle.setChecked(townContentsSorting > 0);
		toggle.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference is written before resorting because resortTownContents reads the
				// mode from preferences, not from the switch.
				SP.getDef().edit().putInt("TOWN_CONTENTS_SORTING", isChecked ? 1 : 0).apply();
				resortTownContents();
			}
		} );

		mEditCoordinates = (EditText) mInflatedView.findViewById(R.id.editCoordinates);
		mTvCoordinates = (TextView) mInflatedView.findViewById(R.id.tvCoordinates);
		mIconPickOnMap = (ImageView) mInflatedView.findViewById(R.id.iconPickOnMap);

		// The preset view loads town presets and draws its rows with the program-point row layout.
		if (mPresetView != null) {
			mPresetView.loadTownPresets();
			mPresetView.setRowLayoutResource(R.layout.smart_edit_row_program_point);
		}
        
		// The page starts read-only, so coordinates show as plain text until editing begins.
		setMyEditMode(EditState.NOT_EDITING);
    }

	/**
	 * EDITING_OBJECT shows the editable coordinates and the pick icon and attaches a fresh click
	 * handler to the icon on each call; any other state shows only the read-only text, so the view
	 * fields from initializeUI must already be set.
	 */
	@Override
	public void setMyEditMode(EditState editState) {
		super.setMyEditMode(editState);

        if ( editState == EditState.EDITING_OBJECT ) {
			mEditCoordinates.setVisibility(View.VISIBLE);
			mTvCoordinates.setVisibility(View.GONE);
            mIconPickOnMap.setVisibility(View.VISIBLE);
			mIconPickOnMap.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Keyboard.close(v);
                    
					// clear the current focus before starting the location picking action mode
					GoogleMapFragment gmf = (GoogleMapFragment) getActivity().getFragmentManager().findFragmentByTag(String.valueOf(0));
                    // Every lookup in this picker finds the map fragment under the tag "0" and
                    // uses it without a null check.
                    View focused = gmf.getActivity().getWindow().getCurrentFocus();
                    if (focused != null) focused.clearFocus();

					// The action mode lasts until the user selects or dismisses it;
					// onDestroyActionMode runs exit() in both cases, so the map state is restored
					// even when nothing is picked.
					v.startActionMode(new ActionMode.Callback() {
                        
                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            }
                            // Returning false means the menu is not changed after creation.
                            return false;
                        }
                        
                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            }
                            exit();
                        }
                        
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            // Sets the centre-marker and CAB-mode preferences, moves the map to
                            // the town when it has coordinates, and turns map action mode on in
                            // every branch; returning true lets the action mode start.
                            mode.setTitle("Select New Location");
                            MenuInflater inflater = mode.getMenuInflater();
                            inflater.inflate(R.menu.cab_pickloc, menu);
                            
							SP.getDef().edit().putBoolean("MAP_SHOW_CENTER_MARKER", true).apply();
							SP.getDef().edit().putInt("ACTIVE_CAB_MODE", Constants.CAB_MODE_MAP_PICKLOC).apply();

							// Without a loaded target wrapping an object, both coordinates are
							// absent and the map is left where it is.
							boolean hasTarget = getBaseFullDetail() != null && getBaseFullDetail().getTarget() != null && getBaseFullDetail().getTarget().getWrappedObject() != null;
							Optional<Integer> late6 = hasTarget ? TagUtils.getIntByKey( ((Relation) getBaseFullDetail().getTarget().getWrappedObject()).getTags(), "late6") : Optional.<Integer>absent();
                            Optional<Integer> lone6 = hasTarget ? TagUtils.getIntByKey( ((Relation) getBaseFullDetail().getTarget().getWrappedObject()).getTags(), "lone6") : Optional.<Integer>absent();
                            if (getBaseFullDetail() != null && getBaseFullDetail().getTarget() != null && getBaseFullDetail().getTarget().getWrappedObject() != null && late6.isPresent() && lone6.isPresent()) {
                                // A zero on either axis counts as no location, so only
                                // both-nonzero coordinates, for example 47123456 and -122500000,
                                // move the map.
                                if (late6.get() != 0 && lone6.get() != 0) {
									// The event takes DETAIL_ID and DETAIL_VERSION from
									// preferences; a stored version of 0 is passed as absent, and
									// any other value as present.
									EventBus.getDefault().post(new EventShowOnMap(EventShowOnMap.Type.CAB, late6.get(), lone6.get(), SP.getDef().getLong("DETAIL_ID", 0), SP.getDef().getLong("DETAIL_VERSION", 0) != 0 ? Optional.of(SP.getDef().getLong("DETAIL_VERSION", 0)) : Optional.<Long> absent(), DetailTypeEnum.TOWN));
                                    GoogleMapFragment gmf = (GoogleMapFragment) getActivity().getFragmentManager().findFragmentByTag(String.valueOf(0));
                                    gmf.getApi().setActionMode(true);
                                } else {
                                    GoogleMapFragment gmf = (GoogleMapFragment) getActivity().getFragmentManager().findFragmentByTag(String.valueOf(0));
                                    gmf.getApi().setActionMode(true);
                                }
                            } else {
                                GoogleMapFragment gmf = (GoogleMapFragment) getActivity().getFragmentManager().findFragmentByTag(String.valueOf(0));
                                gmf.getApi().setActionMode(true);
                            }
                            
                            return true;
                        }
                        
                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            // Only menu_select acts, and the method returns false for every item,
                            // selected or not.
                            int itemId = item.getItemId();
                            if (itemId == R.id.menu_select) {
								FragmentManager fm = getActivity().getFragmentManager();
								GoogleMapFragment gmf = (GoogleMapFragment) fm.findFragmentByTag( String.valueOf(0) );
								MyAPI api = gmf.getApi();
                                LatLng ll = api.getCenterMarkerLatLng();
                                if (ll != null && mEditCoordinates != null) {
                                    // The picked point is only written into the text field; the
                                    // tags change later, when getSaveTargetTask finds the text
                                    // different from the stored LatLngE6.
                                    mEditCoordinates.setText(Coordinates.convertLatLngToString(ll));
                                }

								exit();
                                // Ending the mode also calls onDestroyActionMode, so exit() runs
                                // again from there.
                                mode.finish();
                                api.setActionMode(false);
                            }
                            return false;
                            
                        }

	                    // Undoes onCreateActionMode: map action mode off, centre marker preference
	                    // false, CAB mode none, then a RESTORE show-fragment event.
	                    public void exit() {
		                    GoogleMapFragment gmf = (GoogleMapFragment) getActivity().getFragmentManager().findFragmentByTag(String.valueOf(0));
		                    MyAPI api = gmf.getApi();
		                    api.setActionMode(false);
		                    SP.getDef().edit().putBoolean("MAP_SHOW_CENTER_MARKER", false).apply();
		                    SP.getDef().edit().putInt("ACTIVE_CAB_MODE", Constants.CAB_MODE_NONE).apply();
		                    EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.RESTORE, 0, Optional.absent(), Optional.absent(), null, Optional.absent()));
	                    }
                    });
                }
            });

		} else {
			// Outside editing, only the read-only coordinate text is shown.
			mEditCoordinates.setVisibility(View.GONE);
			mTvCoordinates.setVisibility(View.VISIBLE);
			mIconPickOnMap.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Empties the coordinate texts and the content rows, so the previous town's values are not
	 * shown while the next one loads.
	 */
	@Override
	public void setUILoading() {
		super.setUILoading();

		mTvCoordinates.setText("");
		mEditCoordinates.setText("");
		mTownContentsContainer.removeAllViews();
	}

	

	/**
	 * A target id of 0 clears the page for a new town, and coordinates known from the transition
	 * are shown before the full detail arrives; a zero on either axis is skipped.
	 */
	@Override
	public void setUIFromTransition(ScreenTransition transition) {
		super.setUIFromTransition(transition);
		
        if (transition.target_id().isPresent() && transition.target_id().get() == 0) {
            setUICleared();
        }
		
		OptionalKnownDetailData data = transition.optionalKnownDetailData();
		if (data != null && data.late6 != 0 && data.lone6 != 0) {    
			String coordinates = Coordinates.convertLatLngToString(data.late6, data.lone6);
            mTvCoordinates.setText(coordinates);
            mEditCoordinates.setText(coordinates);
            // store units for later use (ie: skip reconversion since it's lossy)
            mEditCoordinates.setTag(R.id.LLE6, new LatLngE6(data.late6, data.lone6) ); // helpful to detect if they have changed because the user will be editing and just numbers is not precise enough
            // Both views are redrawn after their text and tag change.
            mEditCoordinates.invalidate();
            mTvCoordinates.invalidate();
		}
	}

	/**
	 * Shows the location and pick icons on top of the base page's clearing, including outside edit
	 * mode.
	 */
	@Override
	public void setUICleared() {
	    super.setUICleared();
		mIconLocation.setVisibility(View.VISIBLE);
		mIconPickOnMap.setVisibility(View.VISIBLE);
	}



	/**
	 * A missing detail, target or wrapped object clears the page; otherwise the fields are filled
	 * from the town relation's tags.
	 */
	@Override
	public void setUI(BottomSheetData bottomSheetData) {
		super.setUI(bottomSheetData);

        BaseFullDetail baseFullDetail = (BaseFullDetail) bottomSheetData;

        if (baseFullDetail == null) {
            setUICleared();
        } else {
            if (baseFullDetail.getTarget() == null) {
                setUICleared();
            } else {
                if (baseFullDetail.getTarget().getWrappedObject() == null) {
                    setUICleared();
                } else {
                    // A null adapter skips the position check and the page is filled.
                    BottomSheetPagerAdapterWithLoading adp = (BottomSheetPagerAdapterWithLoading) mViewPagerRef.get().getAdapter();
                    // only fill the page if it still shows the loaded detail
                    if (adp == null || adp.getIdAtPosition(mPosition) == baseFullDetail.getId()) {
                        Relation town = ((FullTownDetail) baseFullDetail).getTown();
                        
                        if (mTitle != null) {
                            Optional<String> townName = TagUtils.getStringByKey(town.getTags(),"name");
                            // A missing name tag shows an empty title.
                            mTitle.setText(townName.isPresent() ? townName.get() : "");
                        }
                        

						if (mRTEditText != null) {
							Optional<String> townDescription = TagUtils.getStringByKey(town.getTags(), "description");
							// A missing or empty description opens empty rich-text editing; HTML
							// is edited as rich text; any other text is converted to spans.
							if (townDescription.isPresent() && !TextUtils.isEmpty(townDescription.get())) {
                                if (TextUtils.isHTML(townDescription.get())) {
                                    mRTEditText.setRichTextEditing(true, townDescription.get() );
                                } else {
                                    mRTEditText.setText(SpanStringConverter.stringToSpanned(townDescription.get()));
                            }

							} else {
                                mRTEditText.setRichTextEditing(true, "");
                            }
						}
						
						Optional<Integer> late6 = TagUtils.getIntByKey(town.getTags(), "late6");
                        Optional<Integer> lone6 = TagUtils.getIntByKey(town.getTags(), "lone6");
						Optional<Integer> eleme2 = TagUtils.getIntByKey(town.getTags(), "eleme2");



                        // Coordinates are shown only when both tags exist, and the LatLngE6 stored
                        // here is the one getSaveTargetTask later compares with the text.
                        if (late6.isPresent() && lone6.isPresent()) {
                            String coordinates = Coordinates.convertLatLngToString(late6.get(), lone6.get());
                            mTvCoordinates.setText(coordinates);
                            mEditCoordinates.setText(coordinates);
                            mEditCoordinates.setTag(R.id.LLE6, new LatLngE6(late6.get(), lone6.get()));
                        }

                        if (eleme2.isPresent()) {
                            // Coordinates.eleme2ToFeet converts the eleme2 value into the
                            // elevation text.
                            String elev = Coordinates.eleme2ToFeet(eleme2.get());
							mElevation.setText(elev);
						}

                        if (mPresetView != null) {
                            // The preset view gets every track and town from the pager, cast to
                            // MyBottomSheetViewPager, before it loads its rows from the tags.
                            mPresetView.setAllTracks(((MyBottomSheetViewPager) mViewPagerRef.get()).getAllTracks());
                            mPresetView.setAllTowns(((MyBottomSheetViewPager) mViewPagerRef.get()).getAllTowns());
							mPresetView.loadRows(town.getTags());
                        }

						// resortTownContents reads its data from getBaseFullDetail(), not from the
						// argument passed here.
						resortTownContents();

						// Tells the versions popup which id is now displayed.
						EventBus.getDefault().post(new EventRefreshVersionsPopup(displayedId()));				
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the content rows in the mode stored under TOWN_CONTENTS_SORTING; with no detail or
	 * no contents map it only empties the container.
	 */
	private void resortTownContents() {
		if (getBaseFullDetail() != null && ((FullTownDetail)getBaseFullDetail()).getTownContents() != null) {
			mTownContentsContainer.removeAllViews();

			TreeMap<Attribute, List<Point>> townContents = ((FullTownDetail)getBaseFullDetail()).getTownContents();

			int townContentsSorting = SP.getDef().getInt("TOWN_CONTENTS_SORTING", Constants.DEFAULT_TOWN_CONTENTS_SORTING);

			// Orders points by name ignoring case, then by id: "Bakery" with id 9 sorts after
			// "bakery" with id 4 instead of being treated as equal.
			Comparator<Point> comparatorPointAlpha = new Comparator<Point>() {
				@Override
				public int compare(Point lhs, Point rhs) {
					int byName = String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
					return byName != 0 ? byName : Long.compare(lhs.getId(), rhs.getId());
			}
			};

			// Compares attributes by name only, so two attributes whose names differ only in case
			// count as one entry in a point's set.
			Comparator<Attribute> comparatorAttributeAlpha = new Comparator<Attribute> () {
				@Override
				public int compare(Attribute lhs, Attribute rhs) {
					return String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
				}
			};

			// Attribute mode: one row per shown attribute, in the map's key order, with the
			// attribute's icon and its points as comma-separated links.
			if (townContentsSorting == 0) {
				for(Map.Entry<Attribute, List<Point>> e : townContents.entrySet()) {
					final Attribute  attribute = e.getKey();
					if (!Attributes.getInstance().isTownDoNotShow(attribute)) {
						int start, end;
						
						SpannableStringBuilder ssb = new SpannableStringBuilder();
						for(Point p : townContents.get(attribute)) {
							// The span offsets follow the builder's length: after "Bakery" (0 to
							// 6) the separator makes the length 8, so "Inn" links 8 to 11.
							if(ssb.length() != 0) ssb.append(", ");
                            start = ssb.length();
                            end = start + p.getName().length();
							ssb.append(p.getName());
							ssb.setSpan(new LinkClickableSpan(p.getId(), FilterableOfferTypeEnum.POINTS), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						TextView tv = new TextView(getActivity());
						tv.setMovementMethod(LinkMovementMethod.getInstance());
						tv.setFocusable(false);
						tv.setFocusableInTouchMode(false);
						
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						// dp values are converted to pixels: at density 2.0 this gives a 32 px
						// side margin and 8 px top and bottom padding.
						int marginLeftRight = (int) (16 * MainActivity.sDensity);
						int paddingTopBottom = (int) (4 * MainActivity.sDensity);
						lp.setMargins(marginLeftRight, 0, marginLeftRight, 0);
						tv.setPadding(0, paddingTopBottom, 0, paddingTopBottom);
						tv.setText(ssb);
						tv.setTag(R.id.PRESET_CONTENT_TAG, true);
						
						int iconRes = attribute.getIconResourceSmall();
						
						tv.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
						// The gap between icon and text is half the side margin.
						tv.setCompoundDrawablePadding(marginLeftRight / 2);
						
						// A touch on the icon image shows the name of the attribute.
						tv.setOnTouchListener( new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								boolean consumed;
								
								// An ACTION_UP whose raw x is at or left of the view's left edge
								// plus the icon width counts as a touch on the icon; other touches
								// are not consumed, so the link movement method still handles
								// them.
								if (event.getAction() == MotionEvent.ACTION_UP && event.getRawX() <= (tv.getLeft() + tv.getCompoundDrawables()[0].getBounds().width())) {
									EventBus.getDefault().post( new EventCrouton(attribute.getName(), Style.INFO) );
									consumed = true;
								} else {
									consumed = false;
								}
								return consumed;
							} } );
						
						mTownContentsContainer.addView(tv, lp);
					}
					
				}
				
			} else {
				// Point mode: points are keyed by case-insensitive name, then by id, so two
				// distinct points with the same name apart from case keep separate rows.
				final SortedMap <Point, SortedSet<Attribute>> sortedPoints = new TreeMap <> (comparatorPointAlpha);
				// Point mode turns attribute-to-points into point-to-sorted-attributes, so a point
				// listed under several attributes gets a single row.
				for(Map.Entry<Attribute, List<Point>> e : townContents.entrySet()) {
                    for(Point p: e.getValue()) {
						// containsKey uses the comparator, so points with the same name and id
						// share a row even when they are different objects.
						if(!sortedPoints.containsKey(p)) {
							sortedPoints.put(p, new TreeSet <Attribute> (comparatorAttributeAlpha));
						}
						sortedPoints.get(p).add(e.getKey());
					}
				}
				for (Point p: sortedPoints.keySet()) {
					int start, end;
					
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					start = 0;
                    end = p.getName().length();
					ssb.append(p.getName());
					ssb.setSpan(new LinkClickableSpan(p.getId(), FilterableOfferTypeEnum.POINTS), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.append(": ");
					
					for (Attribute attribute : sortedPoints.get(p)) {
						if (!Attributes.getInstance().isTownDoNotShow(attribute)) {
							// Each shown attribute appends " *", and the "*" is drawn as the
							// attribute's icon: after "Inn: " (5 chars) the builder is 7 long and
							// the icon covers index 6.
							ssb.append(" *");
							start = ssb.length() - 1;
							end = ssb.length();
							int iconRes = attribute.getIconResourceSmall();
							ssb.setSpan(new ImageSpan(MyApplication.getInstance(), iconRes, ImageSpan.ALIGN_BOTTOM), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						}
						
					}
					
					TextView tv = new TextView(getActivity());
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					tv.setFocusable(false);
					tv.setFocusableInTouchMode(false);
					tv.setText(ssb);
					
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					int marginLeftRight = (int) (16 * MainActivity.sDensity);
					int paddingTopBottom = (int) (4 * MainActivity.sDensity);
					// Point rows get only start and end margins.
					lp.setMarginStart(marginLeftRight);
					lp.setMarginEnd(marginLeftRight);
					mTownContentsContainer.addView(tv, lp);
				}
			}
		} else {
			mTownContentsContainer.removeAllViews();
		}
	}


}
