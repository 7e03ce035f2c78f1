/*
 * Shows an editable list of key/value tag rows, where each row's key is chosen from a preset list
 * that one of the load*Presets methods puts in mPreSetTags. Rows are inflated into mContainerView,
 * and replaceInputType gives each row an input widget based on its key: plain text, token
 * autocomplete, single or multi spinner, date picker, color picker or file picker. loadRows fills
 * the rows from a tag collection and sets aside tags the user may not see. getContents and
 * saveContents read the rows back as Tag values, encoding each value according to its key. Values
 * pass between loadRow, the widget listeners and getContents through view tags on each row, and
 * mEditState, set by setEditMode, decides which widgets are visible and focusable.
 */
package com.taldatra.app.widgets.preset;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.autocomplete.ItemCompletionViewAdapter;
import com.taldatra.app.adapters.autocomplete.TrackCompletionViewAdapter;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.autocomplete.ItemTokenView;
import com.taldatra.app.fragments.dialogs.ColorPickerDialog;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventDetailReload;
import com.taldatra.app.util.PreSetTag;
import com.taldatra.app.util.PrivilegeManager;
import com.taldatra.app.widgets.BetterSpinner;
import com.taldatra.app.widgets.MultiSpinner;
import com.taldatra.app.widgets.MultiSpinnerObject;
import com.taldatra.hamp.type.PrivilegeType;
import com.taldatra.hamp.type.Tag;
import com.tokenautocomplete.TokenCompleteTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Rows are created in two ways: loadRows inflates and fills them from tags, and the add button
 * inflates one empty row at a time.
 */
public class PresetView extends FrameLayout
{
  private LinearLayout mContainerView; //< This is where we'll add our individual rows we inflate.
  /**
   * Hidden while an empty row exists or no more presets can be added. Shown again by setEditMode,
   * by the delete button and by setAddRemoveButtonsRowFilled once haveEmptyRowOrMaxLimitHit is
   * false.
   */
  private Button mAddButton;

  /**
   * Only stored and returned by getAdapter; rows are built from mPreSetTags, not from this
   * adapter.
   */
  private ListAdapter mAdapter;
  /**
   * setVisibilities attaches this to each row in NOT_EDITING state, so rows inflated or re-styled
   * before it is set get whatever value it held at that time.
   */
  private OnClickListener mOnRowClickListener;
  /**
   * onSaveInstanceState puts only the superclass state into it; row contents are not part of it.
   */
  private SavedState mSavedState;
  /**
   * Used to inflate rows and cast to Activity for the token adapters, the fragment manager and the
   * color dialog, so it must be an Activity whenever those keys are edited.
   */
  private Context mActivityContext;

  /**
   * Null until a load*Presets method runs; the offer methods and saveContents iterate it without a
   * null check, so it must be loaded before rows are inflated or saved. Its order is the display
   * order used by isBefore.
   */
  protected PreSetTag[] mPreSetTags;
  /**
   * Value lists for the spinner keys, loaded once in the constructor and chosen per key by
   * getSpinnerTypeTagsForKey.
   */
  protected SpinnerTypeTag[] mTrackTypeTags;
  protected SpinnerTypeTag[] mCampfireTypeTags;
  protected SpinnerTypeTag[] mYesNoTags;
  protected SpinnerTypeTag[] mToiletTypeTags;
  protected SpinnerTypeTag[] mFoodStorageTypeTags;
  protected SpinnerTypeTag[] mAgencyTypeTags;
  protected SpinnerTypeTag[] mAccessTypeTags;
  protected SpinnerTypeTag[] mStockRestraintTypeTags;

  /** This is the row layout you'd like us to inflate for each preset item */
  @LayoutRes
  protected int mRowLayoutResource;

  /**
   * The one row currently acting as the empty "add" row; setAddRemoveButtonsRowAdded removes any
   * other row that held this role.
   */
  @Nullable
  private View mExclusiveEmptyView;

  /**
   * Tags from the last loadRows call whose preset needs a see-privilege the user lacks;
   * saveContents adds them back unchanged so they are not lost. Cleared by loadRows and clear.
   */
  private List<Tag> mInvisibleTags = new ArrayList<Tag>();

  /**
   * Read when rows are configured, so setEditMode should come before loadRows or after it, since
   * setEditMode re-applies visibilities to every existing row.
   */
  private EditState mEditState = EditState.NOT_EDITING;

  /** True while loadRow sets up a row, so replaceInputType keeps the tokens loadRow has added */
  private boolean mLoadingRow = false;

  /** Used to give a list of items for selection in the token autocomplete views */
  private Map<Long, Item> mAllTracks;
  /**
   * Keys are the ids stored comma-separated in "ta" values; when null, "ta" rows get no token
   * adapter or listeners.
   */
  private Map<Long, Item> mAllTowns;

  /**
   * Delegates through the three-argument constructor, so all construction goes through one path.
   */
  public PresetView(Context context) {
    this(context, null);
  }

  public PresetView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Loads every spinner value list once, then inflates the layout; no preset tags are loaded here,
   * which callers do with a load*Presets method.
   */
  public PresetView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    mActivityContext = context;
    mTrackTypeTags = SpinnerTypeTag.loadTrackTypeTags();
    mToiletTypeTags = SpinnerTypeTag.loadToiletTypeTags();
    mCampfireTypeTags = SpinnerTypeTag.loadCampfireTypeTags();
    mYesNoTags = SpinnerTypeTag.loadYesNoTags();
    mFoodStorageTypeTags = SpinnerTypeTag.loadFoodStorageTypeTags();
    mStockRestraintTypeTags = SpinnerTypeTag.loadStockRestraintTypeTags();
    mAgencyTypeTags = SpinnerTypeTag.loadAgencyTypeTags();
    mAccessTypeTags = SpinnerTypeTag.loadAccessTypeTags();
    // Runs last so the inflated layout can rely on the fields set above.
    initiateView();
  }

  /** Returns all preset tags the user has the privilege to see */
  public List<PreSetTag> getAllVisiblePresetTagsToOffer() {
    List<PreSetTag> ret = new ArrayList<PreSetTag>();
    for (PreSetTag preSetTag : mPreSetTags) {
      // A see-privilege of 0 means no privilege is needed; any other value is mapped to a
      // PrivilegeType and checked with PrivilegeManager.
      if ((preSetTag.getPrivilegeTypeToSee() == 0) ||
          PrivilegeManager.getInstance().havePrivilege(PrivilegeType.findByValue(preSetTag.getPrivilegeTypeToSee()))) {
        ret.add(preSetTag);
      }
    }
    return ret;
  }

  /** Returns all preset tags the user has the privilege to see and to edit */
  public List<PreSetTag> getAllVisibleAndEditablePresetTagsToOffer() {
    List<PreSetTag> ret = new ArrayList<PreSetTag>();
    for (PreSetTag preSetTag : mPreSetTags) {
      // Both checks must pass: a see-privilege of 0 or held, and an edit-privilege of 0 or held.
      if ((preSetTag.getPrivilegeTypeToSee() == 0 ||
          PrivilegeManager.getInstance().havePrivilege(PrivilegeType.findByValue(preSetTag.getPrivilegeTypeToSee()))) &&
          (preSetTag.getPrivilegeTypeToEdit() == 0 ||
              PrivilegeManager.getInstance().havePrivilege(PrivilegeType.findByValue(preSetTag.getPrivilegeTypeToEdit())))) {
        ret.add(preSetTag);
      }
    }
    return ret;
  }

  /**
   * Returns the preset tags the user may edit and that have not yet reached their maximum number of rows
   */
  public List<PreSetTag> getPresetTagsToOffer() {
    // Counts come from what the rows hold now, read through getContents, so a text row left empty
    // does not count while a spinner row always does.
    List<Tag> existingList = getContents();
    List<PreSetTag> ret = new ArrayList<PreSetTag>();
    for (PreSetTag preSetTag : mPreSetTags) {
      if (preSetTag.getPrivilegeTypeToEdit() == 0 ||
          PrivilegeManager.getInstance().havePrivilege(PrivilegeType.findByValue(preSetTag.getPrivilegeTypeToEdit()))) {
        // check to see if we are limited to the number of this type of Tag -- if so, we cannot add this row again
        int maxRowsOfThisType = preSetTag.getMaxRowsOfThisType();
        int existingRowsOfThisType = 0;
        for (Tag tag : existingList) {
          if (preSetTag.getKey().equals(tag.getK())) {
            existingRowsOfThisType++;
          }
        }
        // With a maximum of 1 and one row already holding that key, existingRowsOfThisType is 1, 1
        // < 1 fails and the preset is no longer offered.
        if (existingRowsOfThisType < maxRowsOfThisType) {
          ret.add(preSetTag);
        }
      }
    }
    return ret;
  }

  /**
   * Each load method replaces mPreSetTags wholesale; rows already inflated keep their old adapters
   * until they are reloaded.
   */
  public void loadPoiPresets() {
    mPreSetTags = PreSetTag.loadPreSetTagsPoints();
  }

  public void loadTownPresets() {
    mPreSetTags = PreSetTag.loadPreSetTagsTowns();
  }

  public void loadTrackPresets() {
    mPreSetTags = PreSetTag.loadPreSetTagsTracks();
  }

  public void loadPhotoMetaPresets() {
    mPreSetTags = PreSetTag.loadPreSetTagsPhotoMeta();
  }

  public void loadSelectorPresets() {
    mPreSetTags = PreSetTag.loadPreSetTagsSelector();
  }

  private void initiateView() {

    // Attaches the inflated layout directly to this FrameLayout, so the findViewById calls below
    // search it.
    LayoutInflater.from(mActivityContext).inflate(R.layout.preset_view, this, true);

    mContainerView = (LinearLayout) findViewById(R.id.presetLL);

    mAddButton = (Button) findViewById(R.id.btnAddNewItem);
    mAddButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      // A null key appends the new empty row at the end of the container.
      inflateEditRowProgramatically(null);
      // Hiding the button keeps the user to one empty row at a time until that row is filled or
      // deleted.
      mAddButton.setVisibility(GONE);
      }
    });
  }

  /** We take a collection of Tags and add any that the user can edit or have been hidden from view due
   * to their priv level. We do this in place -- i.e, we are adding and editing the collection passed in to avoid
   * complexities with mixing and matching of Tags
   */
  public void saveContents(Collection<Tag> tags) {
    // Edits the caller's collection in place; a null collection is returned untouched.
    if (tags != null) {
      // remove any tags that we can potentially edit -- the content the user has entered is added back below
      Iterator<Tag> it = tags.iterator();
      while (it.hasNext()) {
        Tag tag = it.next();
        boolean presetable = false;
        // Matching runs against every preset whatever the privilege, so tags the user may not see
        // are removed here too and come back from mInvisibleTags below.
        for (PreSetTag pt : mPreSetTags) {
          if (pt.getKey().equals(tag.getK())) {
            presetable = true;
            break;
          }
        }
        if (presetable) {
          // The iterator's remove is used so the collection can shrink safely while it is being
          // walked.
          it.remove();
        }
      }
    } else {
      return;
    }

    // Get current entered Tags and put them in the collection passed in
    List<Tag> returnedTags = getContents();
    for (Tag tag: returnedTags) {
      tags.add(tag);
    }

    // Put back all the Tags that were filtered out because the user didn't have the privilege to see them
    for (Tag tag : this.mInvisibleTags) {
      tags.add(tag);
    }
  }

  /**
   * Builds one Tag per row from whichever widget suits the row's selected preset key, in container
   * order.
   */
  public List<Tag> getContents() {
    List<Tag> ret = new ArrayList<Tag>();
    for (int i = 0; i < mContainerView.getChildCount(); i++) {
      View rowView = mContainerView.getChildAt(i);
      if (rowView != null) {

        EditText inputView = (EditText) rowView.findViewById(R.id.et);
        ItemTokenView etTokenView = (ItemTokenView) rowView.findViewById(R.id.etTokenView);
        BetterSpinner spinnerValue = (BetterSpinner) rowView.findViewById(R.id.spinnerValue);
        MultiSpinner spinnerMultiValue = (MultiSpinner) rowView.findViewById(R.id.spinnerMultiValue);
        BetterSpinner spinnerCategory = (BetterSpinner) rowView.findViewById(R.id.spinnerCategory);

        // Rows without a category spinner or text field are skipped, so the row layout must
        // contain both.
        if (spinnerCategory == null || inputView == null) {
          continue;
        }
        // The key comes from the category spinner's selection, not from the PRESET_CONTENT_TAG
        // view tag.
        PreSetTag t = (PreSetTag) spinnerCategory.getSelectedItem();

        if (t == null) {
          continue;
        }

        // if there is no text in this row, then we skip
        if ("filename".equals(t.getKey()) || isSpinnerType(t.getKey()) || isMultiSpinnerType(t.getKey()) || "color".equals(t.getKey())
            || !TextUtils.isEmpty(inputView.getText().toString()) || etTokenView.getCurrentTokens().size() != 0) {
          String sanitizedVal = "";
          // Token ids are joined with commas, so tokens with ids 12 and 40 give "12,40", the form
          // loadRow splits back apart.
          if ("jx".equals(t.getKey()) || "ta".equals(t.getKey())) {
            List<Item> tokens = etTokenView.getCurrentTokens();
            for (int j = 0; j < tokens.size(); j++) {
              Item item = tokens.get(j);
              if (j!= 0) {
                sanitizedVal += ",";
              }
              sanitizedVal += String.valueOf(item.getId());
            }
          } else if ("color".equals(t.getKey())) {
            // The Integer is put there by loadRow or by the color picker listener; with no color
            // chosen the value stays empty.
            Object tag = rowView.getTag(R.id.TRACK_COLOR_TAG);
            if (tag != null) {
              int newColor = ((Integer) tag).intValue();
              sanitizedVal = String.valueOf(newColor);
            }
          } else if (isDateType(t.getKey())) {
            // Reads the date back from the text field in the same "MMMM dd, yyyy" pattern and
            // default locale that loadRow and the picker write; the value is the milliseconds
            // since the epoch as a string. Unparseable text leaves an empty value.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
            try {
              Date date = dateFormat.parse(inputView.getText().toString());
              sanitizedVal = String.valueOf(date.getTime());
            } catch (ParseException e) {
            }
          } else if ("filename".equals(t.getKey())) {
            // holds a Uri when picked, or the stored string when loaded
            Object tag = rowView.getTag(R.id.TRACK_URI_TAG);
            if (tag != null) {
              sanitizedVal = tag.toString();
            }
          } else if (isSpinnerType(t.getKey())) {
            // Reads the encoding of the value spinner's current selection, or an empty string when
            // nothing is selected.
            SpinnerTypeTag spinnerTypeTag = ((SpinnerTypeTag) spinnerValue.getSelectedItem());
            if (spinnerTypeTag != null) {
              sanitizedVal = spinnerTypeTag.getEncoding();
            }
          } else if (isMultiSpinnerType(t.getKey())) {
            sanitizedVal = "";
            // Encodings are joined with commas and no spaces, for example A and B give "A,B".
            List<MultiSpinnerObject> items = spinnerMultiValue.getAllSelectedItems();
            if (!items.isEmpty()) {
              for (int j = 0;j < items.size(); j++) {
                sanitizedVal += items.get(j).getEncoding();
                if (j != items.size() - 1) {
                  sanitizedVal += ",";
                }
              }
            }
          } else {
            sanitizedVal = inputView.getText().toString();
            // Each run of control characters and line or paragraph separators becomes a single
            // space, so "one\n\ntwo" is stored as "one two".
            sanitizedVal = sanitizedVal.replaceAll("[\\p{Cc}\\p{Zl}\\p{Zp}]+", " ");
          }
          Log.e("e", "Saving tag k=" + t.getKey() + " v=" + inputView.getText().toString() + " sanitized=" + sanitizedVal);
          // Every returned tag is marked not deleted.
          Tag tag = new Tag().setK(t.getKey()).setV(sanitizedVal).setDeleted(0L);
          ret.add(tag);
        }
      }
    }
    return ret;
  }

  public void setOnRowClickListener(OnClickListener onClickListener) {
    mOnRowClickListener = onClickListener;
  }

  /**
   * Must be set before any row is inflated, because inflateEditRowProgramatically inflates this
   * resource.
   */
  public void setRowLayoutResource(@LayoutRes int rowLayoutResource) {
    mRowLayoutResource = rowLayoutResource;
  }

  /**
   * Also drops the stashed hidden tags, so a saveContents call after clear no longer restores
   * them.
   */
  public void clear() {
    mContainerView.removeAllViews();
    if (mInvisibleTags != null) {
      mInvisibleTags.clear();
    }
  }

  public void setAdapter(ListAdapter adapter) {
    mAdapter = adapter;
  }

  public ListAdapter getAdapter() {
    return mAdapter;
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    mSavedState = new SavedState(superState);
    return mSavedState;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    if (!(state instanceof SavedState)) {
      super.onRestoreInstanceState(state);
    } else {
      mSavedState = (SavedState) state;
      if (mSavedState.isSearchOpen) {
      }
      super.onRestoreInstanceState(mSavedState.getSuperState());
    }
  }

  /**
   * Must be set before "jx" rows are loaded; loadRow and replaceInputType skip token work for "jx"
   * when this is null.
   */
  public void setAllTracks(Map<Long, Item> allTracks) {
    mAllTracks = allTracks;
  }

  public void setAllTowns(Map<Long, Item> allTowns) {
    mAllTowns = allTowns;
  }

  /**
   * Orders tags by their key's position in mPreSetTags: -1 when a comes earlier, 0 for equal keys,
   * otherwise 1. Equal keys keep their input order because Collections.sort is stable.
   */
  private class PresetOrderComparator implements Comparator<Tag> {
    @Override
    public int compare(Tag a, Tag b) {
      return (isBefore(a.getK(), b.getK()) ? -1 : (a.getK().equals(b.getK()) ? 0 : 1));
    }
  }

  /**
   * Reuses inflated rows where it can: surplus rows are removed, missing ones are inflated, then
   * each row is refilled in preset order. When mPreSetTags is null, nothing beyond clearing
   * mInvisibleTags happens.
   */
  public void loadRows(@Nullable Collection<Tag> tags) {
    List<Tag> cleanTags = new ArrayList<Tag>();
    this.mInvisibleTags.clear();
    if (mPreSetTags != null) {
    // keep only non-empty tags that have a preset; stash those the user may not see
    if (tags != null) {
      for (Tag tag : tags) {
        // Tags with an empty value are dropped and get no row.
        if (!TextUtils.isEmpty(tag.getV())) {
          boolean presetable = false;
          for (int i = 0; i < mPreSetTags.length; i++) {
            if (mPreSetTags[i].getKey().equals(tag.getK())) {
              // A preset that needs an unheld see-privilege moves its tag into mInvisibleTags;
              // tags with no matching preset are dropped entirely.
              if (mPreSetTags[i].getPrivilegeTypeToSee() != 0 &&
                !PrivilegeManager.getInstance().havePrivilege(PrivilegeType.findByValue(mPreSetTags[i].getPrivilegeTypeToSee()))) {
                // stash this for later reconstitution
                this.mInvisibleTags.add(tag);
              } else {
                presetable = true;
              }
              break;
            }
          }
          if (presetable) {
            cleanTags.add(tag);
          }
        }
      }
    }

    // we want to use the order set in mPreSetTags
    Collections.sort(cleanTags, new PresetOrderComparator());

    // step 1: remove excess rows we inflated that we no longer need
    int wantedRows = cleanTags.size();
    // Removing from the end keeps the indexes of the rows that remain valid while the loop runs.
    for (int i = mContainerView.getChildCount() - 1; i >= wantedRows; i--) {
      View rowView = mContainerView.getChildAt(i);
      if (rowView != null) {
        mContainerView.removeView(rowView);
      }
    }

    // step 2: inflate any rows that we need to reach that size and then set correct layout and populate with Presets
    int curInflatedRows = mContainerView.getChildCount();
    // New rows are appended empty and then overwritten by loadRow below.
    for (int i = curInflatedRows; i < wantedRows; i++) {
      // inflate a new row
      inflateEditRowProgramatically(null);
    }

    // now update all the rows to match what is passed in
    int pos=0;
    // Position i in cleanTags maps to child i, which holds because the container now has exactly
    // cleanTags.size() rows.
    for (Tag tag : cleanTags) {
      loadRow(tag, pos++);
    }
  }
  }

  /** Loads a Tag object into the row with specified position */
  private void loadRow(Tag tag, int pos) {
    View rowView = mContainerView.getChildAt(pos);
    rowView.setTag(R.id.PRESET_CONTENT_TAG, tag);

    // force adapter for spinner to regenerate
    BetterSpinner spinnerCategory = (BetterSpinner) rowView.findViewById(R.id.spinnerCategory);
    List<PreSetTag> allVisiblePresetTags = getAllVisiblePresetTagsToOffer();
    ((PresetDropDownSpinnerAdapter) spinnerCategory.getAdapter()).setPreSetTagsToOffer(allVisiblePresetTags);
    int spinnerPos = -1;
    for (int i = 0; i < allVisiblePresetTags.size(); i++) {
      if (allVisiblePresetTags.get(i).getKey().equals(tag.getK())) {
        spinnerPos = i;
        break;
      }
    }
    if (spinnerPos >= 0) {
      spinnerCategory.programmaticallySetPosition(spinnerPos, true);
      Log.e("e", "Setting spinner to pos " + spinnerPos);
    }

    // A "jx" value must be comma-separated longs, or Long.parseLong throws; ids with no entry in
    // mAllTracks are skipped.
    if ("jx".equals(tag.getK())) {
      if (mAllTracks != null) {
        ItemTokenView etTokenView = (ItemTokenView) rowView.findViewById(R.id.etTokenView);
        etTokenView.clearAllTokens();
        String[] ids = tag.getV().split(",");
        if (ids != null && ids.length > 0) {
          for (int i = 0; i < ids.length; i++) {
            String idString = ids[i];
            long id = Long.parseLong(idString);
            Item item = mAllTracks.get(id);
            if (item != null) {
              etTokenView.addObject(item);
              // Text goes after each found token except the one at the last index, so "5,9" with
              // both ids known gives token 5, "and ", then token 9.
              if (i < ids.length - 1) {
                etTokenView.appendText("and ");
              }
            }
          }
        }
      }
    } else if ("ta".equals(tag.getK())) {
      if (mAllTowns != null) {
        ItemTokenView etTokenView = (ItemTokenView) rowView.findViewById(R.id.etTokenView);
        etTokenView.clearAllTokens();
        String[] ids = tag.getV().split(",");
        if (ids != null && ids.length > 0) {
          for (int i = 0; i < ids.length; i++) {
            String idString = ids[i];
            long id = Long.parseLong(idString);
            Item item = mAllTowns.get(id);
            if (item != null) {
              etTokenView.addObject(item);
              if (i < ids.length - 2) {
              } else if (i < ids.length - 1) {
              }
            }
          }
        }
      }
    } else if ("color".equals(tag.getK())) {
      // The value must be a decimal int; it becomes the Integer that getContents reads back.
      Integer color = Integer.parseInt(tag.getV());
      rowView.setTag(R.id.TRACK_COLOR_TAG, color);
    } else if (isDateType(tag.getK())) {
      EditText et = (EditText) rowView.findViewById(R.id.et);
      String dateFormatted = null;
      try {
        // A numeric value is treated as epoch milliseconds and formatted; anything else is shown
        // as is. UNIXTIME is set only on success, so the date picker otherwise opens at today.
        long time = Long.parseLong(tag.getV());
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        dateFormatted = sdf.format(new Date(time));
        rowView.setTag(R.id.UNIXTIME, time);
      } catch (NumberFormatException e) {
        dateFormatted = tag.getV();
      }
      et.setText(dateFormatted);
    } else if ("filename".equals(tag.getK())) {
      // Stored as the raw string; processPickedFile later puts a Uri object in the same slot, and
      // getContents turns either into text.
      rowView.setTag(R.id.TRACK_URI_TAG, tag.getV());
    } else if (isSpinnerType(tag.getK())) {
      // Stashed so replaceInputType can preselect the matching spinner entry or check the matching
      // multi-spinner items.
      rowView.setTag(R.id.SPINNER_VALUES_TAG, tag.getV());
    } else if (isMultiSpinnerType(tag.getK())) {
      rowView.setTag(R.id.SPINNER_VALUES_TAG, tag.getV());
    } else {
      // normal text
      EditText et = (EditText) rowView.findViewById(R.id.et);
      et.setText(tag.getV());
    }

    ImageView icon = (ImageView) rowView.findViewById(R.id.iconCategory);
    // Icon and name come from the visible preset matched above; clicking the icon posts the name
    // as a crouton event.
    icon.setImageResource(allVisiblePresetTags.get(spinnerPos).getIcon());
    icon.setTag(allVisiblePresetTags.get(spinnerPos).getName());
    icon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String name = (String) v.getTag();
        EventBus.getDefault().post(new EventCrouton(name, Style.INFO));
      }
    });

    TextView tv = (TextView) rowView.findViewById(R.id.tv);
    if ("addr:full".equals(tag.getK())) {
      Paint measurePaint = new Paint(tv.getPaint());
      float textWidth = measurePaint.measureText(tag.getV());
      // Available width is the screen width in dp less 78 dp, converted to pixels; at 360 dp and
      // density 2 that is 564 px.
      final float viewWidth = (MainActivity.sConfiguration.screenWidthDp - 62 - 16) * MainActivity.sDensity;
      if (textWidth > viewWidth) {
        // When the text is too wide, the final ", <letters>, <CAPS> <digits>" segment is moved
        // onto its own line; text without that ending is left unchanged.
        String splitString = tag.getV().replaceAll(", *([A-Za-z ]+, [A-Z]+ [0-9]+)$", System.getProperty("line.separator") + "$1");
        tv.setText(splitString);
      } else {
        tv.setText(tag.getV());
      }
    } else if ("color".equals(tag.getK())) {
      SpannableStringBuilder ssb = new SpannableStringBuilder("Track color");
      ssb.setSpan(
      new ForegroundColorSpan(Integer.parseInt(tag.getV())),
      0,
      ssb.length(),
      Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      tv.setText(ssb);
    } else if ("filename".equals(tag.getK())) {
      // Returns null for schemes other than content and file, leaving the text view empty.
      tv.setText(fileUriToDisplayName(Uri.parse(tag.getV())));
    } else if (isDateType(tag.getK())) {
      String dateFormatted = null;
      try {
        long time = Long.parseLong(tag.getV());
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        dateFormatted = sdf.format(new Date(time));
      } catch (NumberFormatException e) {
        dateFormatted = tag.getV();
      }
      tv.setText(dateFormatted);
    } else if (isSpinnerType(tag.getK())) {
      // Shows the name whose encoding equals the value; with no match the text view keeps its
      // previous text.
      SpinnerTypeTag[] spinnerTypeTags = getSpinnerTypeTagsForKey(tag.getK());
      for (SpinnerTypeTag stt : spinnerTypeTags) {
        if (stt.getEncoding().equals(tag.getV())) {
          tv.setText(stt.getName());
          break;
        }
      }
    } else if (isMultiSpinnerType(tag.getK())) {
      String tvText = "";
      // Names are listed in the order of the value list array, not the stored order, so a stored
      // "B, A" displays as "A, B" when A comes first in the array.
      List<String> splitVs = Splitter.on(",").trimResults().splitToList(tag.getV());
      SpinnerTypeTag[] spinnerTypeTags = getSpinnerTypeTagsForKey(tag.getK());
      for (SpinnerTypeTag stt : spinnerTypeTags) {
        if (splitVs.contains(stt.getEncoding())) {
          if (! com.taldatra.app.util.TextUtils.isEmpty(tvText)) {
            tvText += ", ";
          }
          tvText += stt.getName();
        }
      }
      tv.setText(tvText);
    } else if ("ce".equals(tag.getK())) {
      tv.setText("No fires above " + tag.getV() + "ft");
    } else {
      tv.setText(tag.getV());
    }

    // set proper visiblities -- if we have a value to display, show the category icon, otherwise show the
    // category spinner
    if (! TextUtils.isEmpty(tag.getV())) {
      spinnerCategory.setVisibility(View.GONE);
      icon.setVisibility(View.VISIBLE);
    } else {
      spinnerCategory.setVisibility(View.VISIBLE);
      icon.setVisibility(View.GONE);
    }

    // Set around replaceInputType so it keeps the tokens added above; finally resets the flag even
    // when configuration throws.
    mLoadingRow = true;
    try {
      replaceInputType(allVisiblePresetTags.get(spinnerPos), rowView, mEditState == EditState.EDITING_OBJECT ? true : false);
    } finally {
      mLoadingRow = false;
    }
  }

  /**
   * Inflates a row, wires its category spinner, icon and delete button, and inserts it at the
   * position for key (null appends at the end). Returns the added row.
   */
  public View inflateEditRowProgramatically(String key) {
    final View rowView = LayoutInflater.from(mActivityContext).inflate(mRowLayoutResource, null);

    final View deleteButton = rowView.findViewById(R.id.buttonDelete);

    final BetterSpinner spinner = (BetterSpinner) rowView.findViewById(R.id.spinnerCategory);

    // Offers only presets the user may edit that are still below their maximum row count.
    final PresetDropDownSpinnerAdapter adapter = new PresetDropDownSpinnerAdapter(mActivityContext, spinner, getPresetTagsToOffer());
    spinner.setAdapter(adapter);

    // With nothing left to offer no position is set, and the icon below is cleared.
    if (adapter.getCount() > 0) {
      spinner.programmaticallySetPosition(0);
    }

    spinner.setOnItemSelectedListener(new BetterSpinner.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id, boolean userSelected) {
        // Guards against stale positions, since setPreSetTagsToOffer can shrink the adapter's list
        // after the spinner has selected.
        if (position < adapter.getCount()) {
          // Choosing a new category reconfigures the whole row for that key, which also resets its
          // content tag to an empty value.
          replaceInputType(adapter.getItem(position), rowView, mEditState == EditState.EDITING_OBJECT ? true : false);
          ImageView icon = (ImageView) rowView.findViewById(R.id.iconCategory);
          icon.setImageResource(adapter.getItem(position).getIcon());
          icon.setTag(adapter.getItem(position).getName());
          icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              String name = (String) v.getTag();
              EventBus.getDefault().post(new EventCrouton(name, Style.INFO));
            }
          });
          if (isSpinnerType(adapter.getItem(position).getKey()) ||
              isMultiSpinnerType(adapter.getItem(position).getKey())) {
            // spinner-valued rows count as filled as soon as their category is selected
            setAddRemoveButtonsRowFilled(rowView);
          }
        }
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // set the icon taken from the PreSetTag of the spinner's currently selected item
    ImageView icon = (ImageView) rowView.findViewById(R.id.iconCategory);
    // Only a position inside the adapter's range selects an icon.
    if (spinner.getSelectedItemPosition() >= 0 && spinner.getSelectedItemPosition() < adapter.getCount()) {
      icon.setImageResource(adapter.getItem(spinner.getSelectedItemPosition()).getIcon());

      // clicking the icon announces what this row is for with a crouton
      icon.setTag(adapter.getItem(spinner.getSelectedItemPosition()).getName());
      icon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String name = (String) v.getTag();
          EventBus.getDefault().post(new EventCrouton(name, Style.INFO));
        }
      });
    } else {
      icon.setImageResource(0);
    }

    // Removes the row that is the button's parent, so the delete button must be a direct child of
    // the row's root view.
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mContainerView.removeView((View) view.getParent());
        if (! haveEmptyRowOrMaxLimitHit()) {
          // now we show the add button again
          mAddButton.setVisibility(VISIBLE);
        }
        // A freed key can be offered again, so empty rows get their category lists rebuilt.
        updateAnyEmptyRowSpinnerCategories();
      }
    });
    // Visibilities are applied before insertion, using the key that was passed in (null for new
    // rows).
    setVisibilities(rowView, mEditState, key);
    mContainerView.addView(rowView, inflationPositionForTag(mContainerView, key));
    return rowView;
  }

  /**
   * Each empty row gets a fresh list of offerable presets and keeps its selection when that key is
   * still present, or falls back to position 0. Every child must be a PresetRowView with a
   * selected category.
   */
  private void updateAnyEmptyRowSpinnerCategories() {
    // loop through our list of PresetRowView and for any that are empty, get their spinnerCategories and force regeneration
    for (int i = 0; i < mContainerView.getChildCount(); i++) {
      PresetRowView rowView = (PresetRowView) mContainerView.getChildAt(i);
      if (rowView.isEmpty()) {
        BetterSpinner spinnerCategory = (BetterSpinner) rowView.findViewById(R.id.spinnerCategory);
        PresetDropDownSpinnerAdapter adp = (PresetDropDownSpinnerAdapter) spinnerCategory.getAdapter();
        PreSetTag selected = (PreSetTag) spinnerCategory.getSelectedItem();
        // Computed per row because the offer list depends on what the other rows currently hold.
        List<PreSetTag> newPreSetTags = getPresetTagsToOffer();
        adp.setPreSetTagsToOffer(newPreSetTags);
        boolean adapterSet = false;
        int size = newPreSetTags.size();
        for (int j = 0; j < size; j++) {
          PreSetTag p = newPreSetTags.get(j);
          if (p.getKey().equals(selected.getKey())) {
            spinnerCategory.programmaticallySetPosition(j);
            adapterSet = true;
            break;
          }
        }
        if (! adapterSet) {
          // if we didn't get a match to what was before because that item is now depleted and
          // has been flushed, choose the zeroeth item
          spinnerCategory.programmaticallySetPosition(0);
        }
      }
    }
  }

  /** Configures the row's input widgets, listeners and focus for the given preset */
  private void replaceInputType(PreSetTag preSetTag, final View rowView, boolean editable) {
    int inputType = preSetTag.getInputType();
    String inputHint = preSetTag.getHint();
    final String key = preSetTag.getKey();

    // inflationPositionForTag and setEditMode read the key from this tag, so every configured row
    // carries one.
    rowView.setTag(R.id.PRESET_CONTENT_TAG, new Tag().setK(key).setV("").setDeleted(0L));
    rowView.setTag(R.id.PRESET_TAG, preSetTag);

    final EditText et = (EditText) rowView.findViewById(R.id.et);
    final ItemTokenView etTokenView = (ItemTokenView) rowView.findViewById(R.id.etTokenView);
    final BetterSpinner spinnerValue = (BetterSpinner) rowView.findViewById(R.id.spinnerValue);
    final MultiSpinner spinnerMultiValue = (MultiSpinner) rowView.findViewById(R.id.spinnerMultiValue);
    final TextView tv = (TextView) rowView.findViewById(R.id.tv);

    et.setHint(inputHint);
    if (inputType == 987) {
      // Our special code for when we need to have a numbers and '-' sets
      et.setInputType(InputType.TYPE_CLASS_NUMBER);
      et.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
    } else {
      et.setInputType(inputType);
    }

    etTokenView.setHint(inputHint);

    if ("jx".equals(key)) {
      if (mAllTracks != null) {
        // Both token keys use the same completion adapter class, fed with the values of the
        // matching id map.
        final ItemCompletionViewAdapter hadp = new TrackCompletionViewAdapter((Activity) mActivityContext,
            R.layout.track_listitem, Lists.newArrayList(mAllTracks.values()), etTokenView);

        etTokenView.performBestGuess(false);

        // Tapping a token while the field is unfocused posts a detail reload event for that
        // track's id.
        etTokenView.setUnfocusedTokenClickListener(new TokenCompleteTextView.UnfocusedTokenClickListener() {
          @Override
          public void onClick(View anchor, Object token) {
            EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.TRACK, EventDetailReload.Type.REGULAR,
            null, null, null, null, ((Item) token).getId(), Optional.absent(), Optional.absent(), true, true));
          }
        });

        // Reacts only while the field has focus, so tokens added from code while it is unfocused
        // leave the buttons unchanged.
        etTokenView.setTokenListener(new TokenCompleteTextView.TokenListener() {
          @Override
          public void onTokenAdded(Object token) {
            if (etTokenView.isFocused()) {
              // With no tokens the row becomes the single empty "add" row; with tokens it counts
              // as filled.
              if (etTokenView.getCurrentTokens().size() == 0) {
                setAddRemoveButtonsRowAdded(rowView);
              } else {
                setAddRemoveButtonsRowFilled(rowView);
              }
              rowView.setTag(R.id.PRESET_CONTENT_TAG, new Tag().setK(key).setV("").setDeleted(0L));
            }
          }
          @Override
          public void onTokenRemoved(Object token) {
            if (etTokenView.isFocused()) {
              if (etTokenView.getCurrentTokens().size() == 0) {
                setAddRemoveButtonsRowAdded(rowView);
              } else {
                setAddRemoveButtonsRowFilled(rowView);
              }
              rowView.setTag(R.id.PRESET_CONTENT_TAG, new Tag().setK(key).setV("").setDeleted(0L));
            }
          }
        });

        etTokenView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        etTokenView.setOnClickListener(etTokenView);
        // Duplicate tokens are refused, so an id appears at most once in the saved comma list.
        etTokenView.allowDuplicates(false);
        etTokenView.allowCollapse(false);
        etTokenView.setPrefix("");
        etTokenView.setDropDownAnchor(R.id.crouton_anchor);
        etTokenView.setAdapter(hadp);
        // A user-driven category change starts with no tokens, while tokens added by loadRow
        // survive.
        if (!mLoadingRow) {
          etTokenView.clearAllTokens();
        }
      }
    } else if ("ta".equals(key)) {
      if (mAllTowns != null) {
        final ItemCompletionViewAdapter hadp = new TrackCompletionViewAdapter((Activity) mActivityContext,
        R.layout.track_listitem, Lists.newArrayList(mAllTowns.values()), etTokenView);

        etTokenView.performBestGuess(false);

        etTokenView.setUnfocusedTokenClickListener(new TokenCompleteTextView.UnfocusedTokenClickListener() {
          @Override
          public void onClick(View anchor, Object token) {
            // Posts a town detail reload only when the token field does not have focus.
            if (! etTokenView.isFocused()) {
              EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.TOWN, EventDetailReload.Type.REGULAR,
              null, null, null, null, ((Item) token).getId(), Optional.absent(), Optional.absent(), true, true));
            }
          }
        });

        etTokenView.setTokenListener(new TokenCompleteTextView.TokenListener() {
          @Override
          public void onTokenAdded(Object token) {
            if (etTokenView.isFocused()) {
              if (etTokenView.getCurrentTokens().size() == 0) {
                setAddRemoveButtonsRowAdded(rowView);
              } else {
                setAddRemoveButtonsRowFilled(rowView);
              }
              rowView.setTag(R.id.PRESET_CONTENT_TAG, new Tag().setK(key).setV("").setDeleted(0L));
            }
          }
          @Override
          public void onTokenRemoved(Object token) {
            if (etTokenView.isFocused()) {
              if (etTokenView.getCurrentTokens().size() == 0) {
                setAddRemoveButtonsRowAdded(rowView);
              } else {
                setAddRemoveButtonsRowFilled(rowView);
              }
              rowView.setTag(R.id.PRESET_CONTENT_TAG, new Tag().setK(key).setV("").setDeleted(0L));
            }
          }
        });

        etTokenView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        etTokenView.setOnClickListener(etTokenView);
        etTokenView.allowDuplicates(false);
        etTokenView.allowCollapse(false);
        etTokenView.setPrefix("");
        etTokenView.setDropDownAnchor(R.id.crouton_anchor);
        etTokenView.setAdapter(hadp);
        if (!mLoadingRow) {
          etTokenView.clearAllTokens();
        }
      }
    } else if (isSpinnerType(key)) {
      // Set by loadRow; null for a freshly added row, which then gets no preselection.
      final String tag = (String) rowView.getTag(R.id.SPINNER_VALUES_TAG);

      // we need to get the right Object[] passed in and a layout we want to populate from the Object[]
      SpinnerTypeTag[] spinnerTypeTags = getSpinnerTypeTagsForKey(key);
      PresetValueSpinnerAdapter adapter = new PresetValueSpinnerAdapter(mActivityContext,
      spinnerValue, spinnerTypeTags);
      spinnerValue.setAdapter(adapter);
      // after the adapter is established, if we have set tag value to match, set pointer into spinner
      if (adapter.getCount() > 0) {
        // Assumes adapter positions follow the array order, so index i selects spinnerTypeTags[i].
        for (int i = 0; i < spinnerTypeTags.length; i++) {
          if (tag != null && spinnerTypeTags[i].getEncoding().equals(tag)) {
            spinnerValue.setSelection(i);
            break;
          }
        }
      }
      spinnerValue.setOnItemSelectedListener(new BetterSpinner.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id, boolean userSelected) {
          // Shows the chosen name and stores its encoding, while getContents reads the spinner's
          // selection directly.
          SpinnerTypeTag stt = (SpinnerTypeTag) spinnerValue.getAdapter().getItem(position);
          tv.setText(stt.getName());
          rowView.setTag(R.id.SPINNER_VALUES_TAG, stt.getEncoding());
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    } else if (isMultiSpinnerType(key)) {
      final SpinnerTypeTag[] spinnerTypeTags = getSpinnerTypeTagsForKey(key);
      String tags = (String) rowView.getTag(R.id.SPINNER_VALUES_TAG);

      // Parallel to spinnerTypeTags: entry i is checked when its encoding appears in the stored
      // comma list.
      boolean[] isChecked = new boolean[spinnerTypeTags.length];
      List<String> splitVs = new ArrayList<String>();
      if (tags != null) {
      splitVs = Splitter.on(",").trimResults().splitToList(tags);
    }
      for (int i = 0; i < spinnerTypeTags.length; i++) {
        if (splitVs.contains(spinnerTypeTags[i].getEncoding())) {
          isChecked[i] = true;
        } else {
          isChecked[i] = false;
        }
      }

      // Rebuilds the stored value as encodings joined by "," and the display text as names joined
      // by ", ", for example A and B give "A,B" and "nameA, nameB".
      MultiSpinner.MultiSpinnerListener msl = new MultiSpinner.MultiSpinnerListener() {
      public void onItemsSelected(boolean[] selected) {
        String newTag = "";
        String sanitizedVal = "";
        List<MultiSpinnerObject> items = spinnerMultiValue.getAllSelectedItems();
        if (! items.isEmpty()) {
          for (int j = 0;j < items.size(); j++) {
            newTag += items.get(j).getEncoding();
            sanitizedVal += items.get(j).getName();
            if (j != items.size() - 1) {
              newTag += ",";
              sanitizedVal += ", ";
            }
          }
        }
        tv.setText(sanitizedVal);
        rowView.setTag(R.id.SPINNER_VALUES_TAG, newTag);
      }
    };

      spinnerMultiValue.setRowLayout(R.layout.multi_spinner_row_tracksegment);
      spinnerMultiValue.setItems(spinnerTypeTags, isChecked, "Select all that apply ...", msl);
    } else {
      // Plain text rows in edit mode mirror the field into tv and mark the row as empty or filled
      // on each change.
      if (editable) {
        // tv mirrors what is in edit textfield
        et.addTextChangedListener(new TextWatcher() {
          @Override public void afterTextChanged(Editable s) {
            tv.setText(s.toString());
            if (s.toString().isEmpty()) {
              setAddRemoveButtonsRowAdded(rowView);
            } else {
              setAddRemoveButtonsRowFilled(rowView);
            }
            rowView.setTag(R.id.PRESET_CONTENT_TAG, new Tag().setK(key).setV("").setDeleted(0L));
          }

          @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
          }
        });
      }
    }

    // Token rows also watch raw text so typing into an empty field updates the row's empty/filled
    // state.
    if ("jx".equals(key) || "ta".equals(key)) {
      // add listener to edit text so we can adjust counts of rows
      etTokenView.addTextChangedListener(new TextWatcher() {
        @Override public void afterTextChanged(Editable s) {
          Log.e("e", "After text changed");
          if ( etTokenView.isFocused() ) {
            if (s.toString().isEmpty()) {
              setAddRemoveButtonsRowAdded(rowView);
            } else {
              setAddRemoveButtonsRowFilled(rowView);
            }
            rowView.setTag(R.id.PRESET_CONTENT_TAG, new Tag().setK(key).setV("").setDeleted(0L));
          }
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
      });
    }

    // Outside edit mode nothing in the row takes focus; in edit mode only the widget that suits
    // the key is focusable.
    if (editable == false) {
      // not editing, so none of the fields may take focus
      etTokenView.setFocusable(false);
      etTokenView.setFocusableInTouchMode(false);
      et.setFocusable(false);
      et.setFocusableInTouchMode(false);
      spinnerValue.setFocusable(false);
      spinnerValue.setFocusableInTouchMode(false);
      spinnerMultiValue.setFocusable(false);
      spinnerMultiValue.setFocusableInTouchMode(false);
    } else if ("jx".equals(key) || "ta".equals(key)) {
      // for etTokens, we need to set focussable True
      etTokenView.setFocusable(true);
      etTokenView.setFocusableInTouchMode(true);
      spinnerValue.setFocusable(false);
      spinnerValue.setFocusableInTouchMode(false);
      spinnerMultiValue.setFocusable(false);
      spinnerMultiValue.setFocusableInTouchMode(false);
      et.setFocusable(false);
      et.setFocusableInTouchMode(false);
    } else if (isDateType(key) || "color".equals(key)) {
      // nothing is editable for now, the data value is set by actions below
      etTokenView.setFocusable(false);
      etTokenView.setFocusableInTouchMode(false);
      spinnerValue.setFocusable(false);
      spinnerValue.setFocusableInTouchMode(false);
      spinnerMultiValue.setFocusable(false);
      spinnerMultiValue.setFocusableInTouchMode(false);
      et.setFocusable(false);
      et.setFocusableInTouchMode(false);
    } else if (isSpinnerType(key)) {
      etTokenView.setFocusable(false);
      etTokenView.setFocusableInTouchMode(false);
      spinnerValue.setFocusable(true);
      spinnerValue.setFocusableInTouchMode(true);
      spinnerMultiValue.setFocusable(false);
      spinnerMultiValue.setFocusableInTouchMode(false);
      et.setFocusable(false);
      et.setFocusableInTouchMode(false);
    } else if (isMultiSpinnerType(key)) {
      etTokenView.setFocusable(false);
      etTokenView.setFocusableInTouchMode(false);
      spinnerValue.setFocusable(false);
      spinnerValue.setFocusableInTouchMode(false);
      spinnerMultiValue.setFocusable(true);
      spinnerMultiValue.setFocusableInTouchMode(true);
      et.setFocusable(false);
      et.setFocusableInTouchMode(false);
    } else {
      et.setFocusable(true);
      et.setFocusableInTouchMode(true);
      etTokenView.setFocusable(false);
      etTokenView.setFocusableInTouchMode(false);
      spinnerValue.setFocusable(false);
      spinnerValue.setFocusableInTouchMode(false);
      spinnerMultiValue.setFocusable(false);
      spinnerMultiValue.setFocusableInTouchMode(false);
    }

    // Re-applies visibilities from the editable flag rather than from mEditState.
    setVisibilities(rowView, editable ? EditState.EDITING_OBJECT : EditState.NOT_EDITING, key);

    if (editable == true) {
      // finally set up all the on click listeners for the elements in here only if we are in edit mode
      if (isDateType(key)) {
        // date rows are set through a date picker dialog
        tv.setTextColor(getResources().getColor(R.color.Black));
        tv.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Calendar now = Calendar.getInstance();
            // The picker starts at the stored time when there is one, otherwise at today.
            if (rowView.getTag(R.id.UNIXTIME) != null) {
              long unixtime = (long) rowView.getTag(R.id.UNIXTIME);
              now.setTimeInMillis(unixtime);
            }
            DatePickerDialog dpd = DatePickerDialog.newInstance(
            new DatePickerDialog.OnDateSetListener() {
              @Override
              public void onDateSet(DatePickerDialog view, int year, int monthOfYear,
                  int dayOfMonth) {
                Calendar date = Calendar.getInstance();
                // Calendar.set changes only the date fields, so the stored milliseconds keep the
                // current time of day; monthOfYear is zero-based as Calendar expects.
                date.set(year, monthOfYear, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
                tv.setText("" + sdf.format(date.getTime()));
                // The field gets the same text so getContents can parse the date back from it.
                et.setText("" + sdf.format(date.getTime()));
                tv.setTextColor(getResources().getColor(R.color.Black));
                rowView.setTag(R.id.UNIXTIME, date.getTimeInMillis());
              }
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
            now.get(Calendar.DAY_OF_MONTH));
            FragmentManager fm = ((Activity) mActivityContext).getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // An earlier dialog under the same tag is removed in the same transaction, so only one
            // picker is showing.
            Fragment prev = fm.findFragmentByTag("Datepickerdialog");
            if (prev != null) {
              ft.remove(prev);
            }
            dpd.show(ft, "Datepickerdialog");
          }
        });
      } else if ("color".equals(key)) {
        // set text color to grey and hint text to prompt user with text that makes sense for track color
        tv.setText("Enter color ...");
        tv.setTextColor(getResources().getColor(R.color.Gray));
        tv.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            ColorPickerDialog.showDialog((Activity) mActivityContext, new ColorPickerDialog.OnColorSelectedListener() {
              @Override
              public void onColorSelected(int newColor) {
                // The Integer stored here is what getContents saves; the row is then marked
                // filled.
                rowView.setTag(R.id.TRACK_COLOR_TAG, newColor);
                SpannableStringBuilder ssb = new SpannableStringBuilder("Track color");
                ssb.setSpan(
                new ForegroundColorSpan(newColor),
                0,
                ssb.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                tv.setText(ssb);
                setAddRemoveButtonsRowFilled(rowView);
              }
            });
          }
        });
      } else if ("filename".equals(key)) {
        // set text color to grey and hint text to prompt user to select a file
        tv.setText("Select file ...");
        tv.setTextColor(getResources().getColor(R.color.Gray));
        tv.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The chosen file comes back through the host activity to processPickedFile.
            showGpxFilePicker();
          }
        });
      } else if ("jx".equals(key) || "ta".equals(key)) {
        // In edit mode focus goes to the widget that takes input for this key.
        etTokenView.requestFocus();
      } else if (isSpinnerType(key)) {
        spinnerValue.requestFocus();
      } else {
        et.requestFocus();
      }
    }
  }

  /**
   * Shows and hides the row's widgets for the edit state and key. NOT_EDITING shows read-only
   * views and the row click listener, and EDITING_OBJECT shows the input widget and the delete
   * button.
   */
  private void setVisibilities(final View rowView, EditState editState, String key) {
    Spinner spinner = (Spinner)rowView.findViewById(R.id.spinnerCategory);
    final ImageView icon = (ImageView)rowView.findViewById(R.id.iconCategory);
    final EditText et = (EditText) rowView.findViewById(R.id.et);
    final ItemTokenView etTokenView = (ItemTokenView) rowView.findViewById(R.id.etTokenView);
    Spinner spinnerValue =(Spinner)rowView.findViewById(R.id.spinnerValue);
    Spinner spinnerMultiValue =(MultiSpinner) rowView.findViewById(R.id.spinnerMultiValue);
    final TextView tv = (TextView)rowView.findViewById(R.id.tv);
    ImageView trashIcon = (ImageView)rowView.findViewById(R.id.buttonDelete);

    if (editState == EditState.NOT_EDITING) {
      // The same ImageView is wired as the delete button in inflateEditRowProgramatically, so
      // hiding it disables deletion.
      trashIcon.setVisibility(GONE);
      rowView.setOnClickListener(mOnRowClickListener);

      spinner.setVisibility(View.GONE);
      icon.setVisibility(View.VISIBLE);

      // Token rows stay as tokens when not editing, but cannot take focus.
      if ("jx".equals(key) || "ta".equals(key)) {
        tv.setVisibility(View.GONE);
        et.setVisibility(View.GONE);
        spinnerValue.setVisibility(GONE);
        spinnerMultiValue.setVisibility(GONE);
        etTokenView.setVisibility(View.VISIBLE);
        etTokenView.setFocusable(false);
        etTokenView.setFocusableInTouchMode(false);
      }
      else if (isDateType(key) || "color".equals(key)) {
        tv.setVisibility(View.VISIBLE);
        et.setVisibility(View.GONE);
        etTokenView.setVisibility(View.GONE);
        spinnerValue.setVisibility(GONE);
        spinnerMultiValue.setVisibility(GONE);
      } else if (isSpinnerType(key)) {
        spinnerValue.setVisibility(GONE);
        spinnerMultiValue.setVisibility(GONE);
        tv.setVisibility(View.VISIBLE);
        et.setVisibility(View.GONE);
        etTokenView.setVisibility(View.GONE);
      } else if (isMultiSpinnerType(key)) {
        spinnerValue.setVisibility(GONE);
        spinnerMultiValue.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
        et.setVisibility(View.GONE);
        etTokenView.setVisibility(View.GONE);
      } else {
        et.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
        et.setFocusable(false);
        et.setFocusableInTouchMode(false);
        etTokenView.setVisibility(View.GONE);
        etTokenView.setFocusable(false);
        etTokenView.setFocusableInTouchMode(false);
        spinnerValue.setVisibility(GONE);
        spinnerMultiValue.setVisibility(GONE);
      }
    } else if (editState == EditState.EDITING_OBJECT){
      trashIcon.setVisibility(VISIBLE);
      rowView.setOnClickListener(null);

      if ("jx".equals(key) || "ta".equals(key)) {
        icon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            etTokenView.requestFocus();
          }
        });
        tv.setVisibility(View.GONE);
        et.setVisibility(View.GONE);
        spinnerValue.setVisibility(GONE);
        spinnerMultiValue.setVisibility(GONE);
        etTokenView.setVisibility(View.VISIBLE);
        etTokenView.setFocusable(true);
        etTokenView.setFocusableInTouchMode(true);
      } else if (isDateType(key) || "color".equals(key) || "filename".equals(key)) {
        icon.setOnClickListener(null);
        tv.setVisibility(View.VISIBLE);
        et.setVisibility(View.GONE);
        etTokenView.setVisibility(View.GONE);
        spinnerValue.setVisibility(GONE);
        spinnerMultiValue.setVisibility(GONE);
      } else if (isSpinnerType(key)) {
        spinnerValue.setVisibility(VISIBLE);
        spinnerMultiValue.setVisibility(GONE);
        tv.setVisibility(View.GONE);
        et.setVisibility(View.GONE);
        etTokenView.setVisibility(View.GONE);
      } else if (isMultiSpinnerType(key)) {
        spinnerValue.setVisibility(GONE);
        spinnerMultiValue.setVisibility(VISIBLE);
        tv.setVisibility(View.GONE);
        et.setVisibility(View.GONE);
        etTokenView.setVisibility(View.GONE);
      } else {
        icon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            et.requestFocus();
          }
        });
        et.setVisibility(View.VISIBLE);
        tv.setVisibility(View.GONE);
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        etTokenView.setVisibility(View.GONE);
        etTokenView.setFocusable(false);
        etTokenView.setFocusableInTouchMode(false);
        // Adds another watcher each time this runs for a plain text row, keeping tv in sync with
        // the field.
        et.addTextChangedListener(new TextWatcher() {
          @Override public void afterTextChanged(Editable s) {
            tv.setText(s.toString());
          }

          @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
          }
        });

      }
      // Every row must be a PresetRowView; its isEmpty decides whether the category spinner or the
      // fixed icon is shown.
      boolean haveText = !((PresetRowView)rowView).isEmpty();
      if (haveText) {
        spinner.setVisibility(View.GONE);
        icon.setVisibility(View.VISIBLE);
      } else {
        spinner.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Makes this row the single empty "add" row: any other empty row is removed, the add button is
   * hidden and the category spinner returns with a fresh offer list.
   */
  private void setAddRemoveButtonsRowAdded(final View rowView) {
    Log.e("e", "setAddRemoveButtonsRowAdded");
    final View deleteButton = rowView.findViewById(R.id.buttonDelete);

    // remove the previous exclusiveEmptyView as we only need 1 empty row at a time for an "add"
    if (mExclusiveEmptyView != null && mExclusiveEmptyView != rowView) {
      mContainerView.removeView(mExclusiveEmptyView);
    }
    mExclusiveEmptyView = rowView;

    deleteButton.setVisibility(View.VISIBLE);
    mAddButton.setVisibility(View.GONE);

    View spinnerCategory = rowView.findViewById(R.id.spinnerCategory);
    spinnerCategory.setVisibility(View.VISIBLE);

    ((PresetDropDownSpinnerAdapter) ((Spinner)spinnerCategory).getAdapter()).setPreSetTagsToOffer(getPresetTagsToOffer());

    View icon = rowView.findViewById(R.id.iconCategory);
    icon.setVisibility(View.GONE);
  }

  /**
   * Clears the empty-row role for this row and swaps the category spinner for the icon; in edit
   * mode it shows the delete button and, when allowed, the add button.
   */
  private void setAddRemoveButtonsRowFilled(final View rowView) {
    final View deleteButton = rowView.findViewById(R.id.buttonDelete);

    if (mExclusiveEmptyView == rowView) {
      // this row is being filled, so clear out this mExclusiveEmptyView as this is the row now
      mExclusiveEmptyView = null;
    }

    // show add button if there is no empty row and the max limit isn't hit
    if (mEditState == EditState.EDITING_OBJECT) {
      if (! haveEmptyRowOrMaxLimitHit()) {
        mAddButton.setVisibility(View.VISIBLE);
      }
    }

    if (mEditState == EditState.EDITING_OBJECT) {
      deleteButton.setVisibility(View.VISIBLE);
    }

    View spinnerCategory = rowView.findViewById(R.id.spinnerCategory);
    spinnerCategory.setVisibility(View.GONE);

    View icon = rowView.findViewById(R.id.iconCategory);
    icon.setVisibility(View.VISIBLE);
  }

  /** Returns true if there is an empty row or no more presets can be added */
  private boolean haveEmptyRowOrMaxLimitHit() {
    boolean result = true;
    List<PreSetTag> presetTagsToOffer = getPresetTagsToOffer();

    if (presetTagsToOffer.isEmpty()) {
      // we have added all the possible usable Presets
    } else {
      // loop through all the rows and check for an empty cell -- if no empty, we will show the add button
      for (int i=0; i < mContainerView.getChildCount(); i++) {
        // Stops at the first empty row, since one is enough to keep the add button hidden.
        PresetRowView rowView = (PresetRowView) mContainerView.getChildAt(i);
        if (rowView.isEmpty()) {
          return result;
        }
      }
      // if we got here, no empty rows were found, hence an add button is necessary
      result = false;
    }
    return result;
  }

  /** Returns the correct position to inflate a row that matches key (can be null if a new row is to be opened);
   * keeps order per the order of mPreSetTags with additional constraints that new empty entries appear at the
   * end of the list */
  private int inflationPositionForTag(LinearLayout containerView, String key) {

    if (containerView.getChildCount() ==0) {
      return 0;
    }

    if (key == null) {
      return containerView.getChildCount();
    }

    for (int i=0; i < containerView.getChildCount(); i++) {
      View v = containerView.getChildAt(i);
      Tag thisTag = (Tag)v.getTag(R.id.PRESET_CONTENT_TAG);
      if (isBefore(key, thisTag.getK())) {
        return i;
      }
    }
    return containerView.getChildCount();
  }

  /**
   * Compares the two keys' indexes in mPreSetTags; a null or unknown key makes the result false,
   * so unknown keys never sort before anything.
   */
  private boolean isBefore(String akey, String bkey) {
    boolean result = false;
    if (akey != null && bkey != null) {
      List<String> allowedEncodings = new ArrayList<String>();
      // The key list is rebuilt on each call from the current mPreSetTags.
      for (PreSetTag preset : mPreSetTags) {
        allowedEncodings.add(preset.getKey());
      }
      int indexa = allowedEncodings.indexOf(akey);
      int indexb = allowedEncodings.indexOf(bkey);
      if (indexa >= 0 && indexb >= 0) {
        if (indexa < indexb) {
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Stores the state used when rows are configured later, switches the add button and re-applies
   * visibilities to every row using each row's stored key.
   */
  public void setEditMode(EditState editState) {
    mEditState = editState;
    if (editState == EditState.EDITING_OBJECT) {
      mAddButton.setVisibility(View.VISIBLE);
    } else {
      mAddButton.setVisibility(View.GONE);
    }
    for (int i = 0; i < mContainerView.getChildCount(); i++) {
      View rowView = mContainerView.getChildAt(i);
      if (rowView != null) {
        // extract the key
        Tag tag = (Tag) rowView.getTag(R.id.PRESET_CONTENT_TAG);
        setVisibilities(rowView, editState, tag != null ?  tag.getK() : null);
      }
    }
  }

  /**
   * Asks for any MIME type through a chooser; with no Activity found in the context chain nothing
   * is launched.
   */
  public void showGpxFilePicker() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_GET_CONTENT);
    intent.setTypeAndNormalize("*/*");
    Intent chooserIntent = Intent.createChooser(intent, "Select File");

    Activity activity = getActivity();
    if (activity != null) {
      // The request code is the one the hosting activity must match in order to send the
      // result to processPickedFile.
      activity.startActivityForResult(chooserIntent, Constants.DETAIL_TRACK_FILE_REQUEST_CODE);
    }
  }

  /**
   * Walks the ContextWrapper chain until an Activity is found; returns null when the chain ends
   * without one.
   */
  private Activity getActivity() {
    Context context = getContext();
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  /**
   * content URIs get the provider's display name through the content resolver, file URIs get the
   * last path segment of the URI string, and any other scheme or a null URI gives null.
   */
  private String fileUriToDisplayName(Uri uri) {
    File myFile;
    String displayName = null;

    if (uri != null) {
      String uriString = uri.toString();

      if (uriString.startsWith("content://")) {
        Cursor cursor = null;
        try {
          cursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null);
          // Uses only the first row of the query result; the cursor is always closed in finally.
          if (cursor != null && cursor.moveToFirst()) {
            displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      } else if (uriString.startsWith("file://")) {
        myFile = new File(uriString);
        displayName = myFile.getName();
      }
    }
    return displayName;
  }

  /**
   * Applies the picked file to every row whose selected category is "filename", storing the Uri
   * object and marking the row filled; a null uri does nothing.
   */
  public void processPickedFile(Uri uri) {
    if (uri != null) {
      String displayName = fileUriToDisplayName(uri);

      for (int i = 0; i < mContainerView.getChildCount(); i++) {
        View rowView = mContainerView.getChildAt(i);
        if (rowView != null) {
          TextView tv = (TextView) rowView.findViewById(R.id.tv);
          BetterSpinner spinnerCategory = (BetterSpinner) rowView.findViewById(R.id.spinnerCategory);

          if (spinnerCategory != null && tv != null) {
            PreSetTag t = (PreSetTag) spinnerCategory.getSelectedItem();
            if (t != null) {
              if ("filename".equals(t.getKey())) {
                tv.setText(displayName);
                rowView.setTag(R.id.TRACK_URI_TAG, uri);
                setAddRemoveButtonsRowFilled(rowView);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Single-choice value keys, shown with spinnerValue and stored as one encoding.
   */
  private boolean isSpinnerType(String key) {
    return "track_type".equals(key) || "cf".equals(key) || "cd".equals(key);
  }

  /**
   * Multi-choice value keys, shown with spinnerMultiValue and stored as comma-joined encodings.
   */
  private boolean isMultiSpinnerType(String key) {
    return "fs".equals(key) || "tt".equals(key) || "ma".equals(key) || "ac".equals(key) || "sr".equals(key);
  }

  private boolean isDateType(String key) {
    return "meta:date".equals(key);
  }

  /**
   * Any key not listed falls back to the yes/no list.
   */
  private SpinnerTypeTag[] getSpinnerTypeTagsForKey(String key) {
    if ("track_type".equals(key)) {
      return mTrackTypeTags;
    } else if ("tt".equals(key)) {
      return mToiletTypeTags;
    } else if ("cf".equals(key)) {
      return mCampfireTypeTags;
    } else if ("cd".equals(key)) {
      return mYesNoTags;
    } else if ("fs".equals(key)) {
      return mFoodStorageTypeTags;
    } else if ("ma".equals(key)) {
      return mAgencyTypeTags;
    } else if ("ac".equals(key)) {
      return mAccessTypeTags;
    } else if ("sr".equals(key)) {
      return mStockRestraintTypeTags;
    } else {
      return mYesNoTags;
    }
  }

  /**
   * Parcel layout is the super state, then query as a string, then isSearchOpen as an int; the
   * reading constructor and writeToParcel must keep this order.
   */
  static class SavedState extends BaseSavedState {
    String query;
    boolean isSearchOpen;

    SavedState(Parcelable superState) {
      super(superState);
    }

    private SavedState(Parcel in) {
      super(in);
      query = in.readString();
      // Written as 1 for true and 0 for false, so any other int reads as false.
      isSearchOpen = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeString(query);
      out.writeInt(isSearchOpen ? 1 : 0);
    }

    /**
     * Required by Parcelable so the framework can rebuild SavedState from a Parcel.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
