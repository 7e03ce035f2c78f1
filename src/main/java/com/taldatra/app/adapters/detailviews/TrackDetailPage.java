/*
 * Shows and edits one track inside the bottom-sheet pager, adding the track layout, hints, name
 * limit and preset rows to the shared detail page base. setUI fills the title, rich-text
 * description and tag rows from a FullTrackDetail, but only while this page's adapter position
 * still holds that detail's id. getSaveTargetTask goes the other way: it gathers the edited fields
 * into a track, validates it and compares it with the loaded one, returning a SaveTrackTask, or
 * null after handling the error.
 */
package com.taldatra.app.adapters.detailviews;

import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetData;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetPagerAdapterWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetViewPagerWithLoading;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.asynctasks.SaveTargetTask;
import com.taldatra.app.asynctasks.SaveTrackTask;
import com.taldatra.app.asynctasks.SaveTrackTaskInput;
import com.taldatra.app.loaders.BaseFullDetail;
import com.taldatra.app.loaders.FullTrackDetail;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventRefreshVersionsPopup;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.Validator;
import com.taldatra.app.widgets.links.SpanStringConverter;
import com.taldatra.hamp.error.HAMPErrorCode;
import com.taldatra.hamp.error.HAMPUserException;
import com.taldatra.hamp.type.Track;
import com.onegravity.rteditor.api.format.RTFormat;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class TrackDetailPage
    extends MyBottomSheetPageBase
{

  // */*************************************************************************/*
  // */* Constructors */*
  // */*************************************************************************/*

  public TrackDetailPage(final LayoutInflater inflater,
                         final BottomSheetViewPagerWithLoading viewPager,
                         final int pageId)
  {
    super(inflater, viewPager, pageId);
  }

  // */*************************************************************************/*
  // */* Protected methods. Maybe overridden by derived classes. */*
  // */*************************************************************************/*

  @Override
  @LayoutRes
  public int layoutRes()
  {
    return R.layout.track_detail_pager_content;
  }

  @Override
  protected int getNameMaxLength()
  {
    // Maximum track name length for this page type, 240.
    return 240;
  }

  @Override
  public SaveTargetTask getSaveTargetTask()
  {
    try
    {
      Track trackToSave;
      // With no loaded detail, or no track in it, a new empty track is built and the no-change
      // check below is skipped.
      if ((getBaseFullDetail() == null)
          || (((FullTrackDetail) getBaseFullDetail())
                    .getTrack() == null))
      {
        trackToSave = new Track();
      }
      else
      {
        // Edits go onto the object deepCopy returns, not the loaded track, which the equality
        // check below still compares against.
        trackToSave = ((FullTrackDetail) getBaseFullDetail())
                          .getTrack()
                          .deepCopy();
      }

      // The name is trimmed before validation, so surrounding spaces do not count toward the
      // length limits; the description is read from the rich-text editor as HTML.
      trackToSave.setName(mTitle.getText().toString().trim());
      trackToSave.setDescription(mRTEditText.getText(RTFormat.HTML));
      // Ensures a tag set exists so saveContents has a set to work on.
      if (!trackToSave.isSetTags())
      {
        trackToSave.setTags(new HashSet<>());
      }
      mPresetView.saveContents(trackToSave.getTags());

      // Validation runs before the no-change comparison; its errors land in the catch blocks
      // below.
      Validator.validateTrack(trackToSave);
      if ((getBaseFullDetail() != null)
          && (((FullTrackDetail) getBaseFullDetail()).getTrack()
                  != null))
      {
        // An unchanged track raises PUT_WITH_NO_CHANGE, so it leaves through the same catch path
        // and no task is created.
        if (Validator
                .tracksEqual(((FullTrackDetail) getBaseFullDetail()).getTrack(),
                             trackToSave))
        { throw new HAMPUserException(HAMPErrorCode.PUT_WITH_NO_CHANGE); }
      }

      final SaveTrackTaskInput saveViewTaskInput =
          new SaveTrackTaskInput(this, trackToSave);
      return new SaveTrackTask(saveViewTaskInput);
    } catch (final HAMPUserException ex)
    {
      // error cases

      if (ex.getErrorCode() == HAMPErrorCode.PUT_WITH_NO_CHANGE)
      {
        // No-change case: close the keyboard, clear any overridden version and return null without
        // an alert.
        Keyboard.close(getActivity());
        setOverriddenVersion(Optional.absent());
        return null;
      } else
      {
        // Each known pair of error code and field (DATA_REQUIRED, LEN_TOO_SHORT, LEN_TOO_LONG or
        // BAD_DATA_FORMAT on the name or description) gets its own alert text; any other exception
        // shows its own string.
        if ((ex.getErrorCode() == HAMPErrorCode.DATA_REQUIRED)
            && ex.getParameter().equals("Track.name"))
        {
          EventBus.getDefault()
                  .post(
                      new EventCrouton("Please enter a track name ...",
                                       Style.ALERT));
        } else
        {
          if ((ex.getErrorCode() == HAMPErrorCode.DATA_REQUIRED)
              && ex.getParameter().equals("Track.description"))
          {
            EventBus.getDefault()
                    .post(
                        new EventCrouton("Please enter a track description ...",
                                         Style.ALERT));
          } else
          {
            if ((ex.getErrorCode() == HAMPErrorCode.LEN_TOO_SHORT)
                && ex.getParameter().equals("Track.name"))
            {
              EventBus.getDefault()
                      .post(
                          new EventCrouton("Track name is too short ...",
                                           Style.ALERT));
            } else
            {
              if ((ex.getErrorCode() == HAMPErrorCode.LEN_TOO_LONG)
                  && ex.getParameter().equals("Track.name"))
              {
                EventBus.getDefault()
                        .post(
                            new EventCrouton("Track name is too long ...",
                                             Style.ALERT));
              } else
              {
                if ((ex.getErrorCode() == HAMPErrorCode.BAD_DATA_FORMAT)
                    && ex.getParameter().equals("Track.name"))
                {
                  EventBus.getDefault()
                          .post(
                              new EventCrouton("Track name is malformed ...",
                                               Style.ALERT));
                } else
                {
                  if ((ex.getErrorCode() == HAMPErrorCode.LEN_TOO_SHORT)
                      && ex.getParameter().equals("Track.description"))
                  {
                    EventBus.getDefault()
                            .post(
                                new EventCrouton("Description is too short ...",
                                                 Style.ALERT));
                  } else
                  {
                    if ((ex.getErrorCode() == HAMPErrorCode.LEN_TOO_LONG)
                        && ex.getParameter().equals("Track.description"))
                    {
                      EventBus.getDefault()
                              .post(
                                  new EventCrouton("Description is too long ...",
                                                   Style.ALERT));
                    } else
                    {
                      if ((ex.getErrorCode() == HAMPErrorCode.BAD_DATA_FORMAT)
                          && ex.getParameter().equals("Track.description"))
                      {
                        EventBus.getDefault()
                                .post(
                                    new EventCrouton("Description is malformed ...",
                                                     Style.ALERT));
                      } else
                      {
                        EventBus.getDefault()
                                .post(
                                    new EventCrouton(ex.toString(),
                                                     Style.ALERT));
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    } catch (IllegalArgumentException e)
    {
      // Argument errors show the exception message and pass 5000 as an extra argument, which the
      // other alerts do not.
      EventBus.getDefault()
              .post(
                  new EventCrouton(e.getMessage(), Style.ALERT, 5000));
    }
    // Every error path ends here, so callers get null whenever no save task was built.
    return null;
  }

  @Override
  public DetailTypeEnum getPageType()
  {
    return DetailTypeEnum.TRACK;
  }

  @StringRes
  @Override
  public int getTitleHintId()
  {
    return R.string.detail_track_title_hint;
  }

  @StringRes
  @Override
  public int getDescriptionHintId()
  {
    return R.string.detail_track_description_hint;
  }

  @Override
  protected void initializeUI()
  {
    super.initializeUI();

    // Preset rows are set up only when the layout provides the preset view.
    if (mPresetView != null)
    {
      mPresetView.loadTrackPresets();
      mPresetView.setRowLayoutResource(R.layout.smart_edit_row_program_point);
    }

    // The page leaves setup in the NOT_EDITING state.
    setMyEditMode(EditState.NOT_EDITING);
  }

  @Override
  public void setMyEditMode(EditState editState)
  {
    super.setMyEditMode(editState);
  }

  @Override
  public void setUILoading()
  {
    super.setUILoading();
  }

  @Override
  public void setUIFromTransition(final ScreenTransition st)
  {
    super.setUIFromTransition(st);

    // A present target id of 0 clears the page after the base class has applied the transition; an
    // absent id leaves it as the base set it.
    if (st.target_id().isPresent()
        && st.target_id().get().longValue() == 0L)
    {
      // write an empty UI
      setUICleared();
    }
  }

  @Override
  public void setUICleared()
  {
    super.setUICleared();
  }

  @Override
  public void setUI(final BottomSheetData bottomSheetData)
  {
    super.setUI(bottomSheetData);

    final BaseFullDetail baseFullDetail = (BaseFullDetail) bottomSheetData;
    // Null data, a missing target or a target without a wrapped object all clear the page instead
    // of displaying anything.
    if (baseFullDetail == null)
    {
      setUICleared();
    } else
    {
      if (baseFullDetail.getTarget() == null)
      {
        setUICleared();
      }
      else
      {
        if (baseFullDetail.getTarget().getWrappedObject() == null)
        {
          setUICleared();
        }
        else
        {
          final BottomSheetPagerAdapterWithLoading adp = (BottomSheetPagerAdapterWithLoading) mViewPagerRef.get()
                                                                                .getAdapter();
          // Data is shown only if there is no adapter or the adapter still has this detail's id at
          // this page's position. A position past the end yields Long.MAX_VALUE, so data for a
          // page that moved or was removed is dropped.
          if ((adp == null)
              || (adp.getIdAtPosition(mPosition) == baseFullDetail.getId()))
          {
            // Assumes data delivered to a track page is a FullTrackDetail.
            final Track track =
                ((FullTrackDetail) baseFullDetail).getTrack();
            // display the data
            if (mTitle != null) mTitle.setText(track.getName());
            if (mRTEditText != null)
            {
              // An empty description opens rich editing on empty text, HTML opens rich editing
              // with the text as is, and plain text is converted to spans and set directly.
              String trackDescription = track.getDescription();
              if (TextUtils.isEmpty(trackDescription))
              {
                mRTEditText.setRichTextEditing(true, "");
              } else if (TextUtils.isHTML(trackDescription)) // don't try on an
              // empty string!
              {
                mRTEditText.setRichTextEditing(true, trackDescription);
              } else
              {
                mRTEditText.setText(SpanStringConverter.stringToSpanned(track.getDescription()));
              }
            }

            if (mPresetView != null) {
              // The preset rows get the pager's full track and town lists before loadRows fills
              // them from the track's tags; the pager is cast to MyBottomSheetViewPager to reach
              // them.
              mPresetView.setAllTracks(((MyBottomSheetViewPager)mViewPagerRef.get()).getAllTracks());
              mPresetView.setAllTowns(((MyBottomSheetViewPager)mViewPagerRef.get()).getAllTowns());
              mPresetView.loadRows(track.getTags());
            }

            // After displaying, posts the shown id so listeners for EventRefreshVersionsPopup can
            // refresh.
            EventBus.getDefault()
                    .post(new EventRefreshVersionsPopup(displayedId()));
          }
        }
      }
    }
  }
}
