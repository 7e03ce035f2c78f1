/*
 * Saves a track on a worker thread and then refreshes the UI that shows it. If the track carries a
 * "filename" tag, the GPX file at that URI is first parsed into a new path with cumulative
 * mileages, and that path replaces the track's own. The track is then turned into a batch of
 * content provider operations, which are applied on the same thread. Before the work starts, the
 * default preferences are set to the not-editing state. After a successful save, the same
 * preferences are read and updated to decide whether the displayed detail page should reload.
 */
package com.taldatra.app.asynctasks;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.gpx.GPXParser;
import com.taldatra.app.gpx.domain.Gpx;
import com.taldatra.app.gpx.domain.TrackPoint;
import com.taldatra.app.gpx.domain.TrackSegment;
import com.taldatra.app.hampclientwrappers.TrackWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.mileagecalc.MileageCalculator;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventReloadFeed;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Path;
import com.taldatra.hamp.type.PathPoint;
import com.taldatra.hamp.type.Track;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.greenrobot.eventbus.EventBus;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class SaveTrackTask extends ThreadPoolAsyncTask<Void, Void, SaveTrackTaskResult> implements SaveTargetTask
{
	private EditState mPriorEditState = EditState.NOT_EDITING;
    
	@NonNull
	private final SaveTrackTaskInput mInput;
	
	@NonNull public SaveTrackTaskInput getInput()
	{
		return mInput;
	}
	
	public SaveTrackTask(@NonNull SaveTrackTaskInput input)
	{
		mInput = input;
	}
	
	/**
	 * True while the task is queued or running, and false once it has finished.
	 */
	@Override public boolean isRunning()
	{
		return getStatus() == Status.PENDING || getStatus() == Status.RUNNING;
	}

	/**
	 * This is the input track's id, which for a new record can differ from the id the stored
	 * record gets.
	 */
	@Override public long getTargetId()
	{
		return mInput.getTrack().getId();
	}
	
	@Override protected void onPreExecute()
	{
		final EditState state = EditState.NOT_EDITING;
		// Set the state. Set up view as it will be after we save the edit.
		SP.getDef()
		.edit()
		.putInt("DETAIL_EDIT_STATE", state)
		.apply();
	}
	
	/**
	 * Runs on the UI thread with the result of doInBackground; a failed save changes nothing on
	 * screen.
	 */
	@Override protected void onPostExecute(@NonNull SaveTrackTaskResult result)
	{
		if(!result.saveSucceeded()) return;
		
		if(result.saveSucceeded())
		{
			// id number may be different for saved new record.
			
			boolean isEdit = false;
			// The page may be null. In that case no snackbar or page reload happens, and only the
			// feed reload event is posted.
			if(mInput.getPage() != null)
			{
				if(result.getTrack() != null)
          if(mInput.getPage().displayedId() == result.getTrack().getId())
          {
          	// A nonzero stored DETAIL_ID means the page showed an existing record, so the save
          	// counts as an edit; the default of 0 means a new point.
          	if(SP.getDef().getLong("DETAIL_ID", 0) != 0) isEdit = true;

          	MainActivity.getSnackbarHandler().showSnackBar(isEdit ? "Thank you! Edit saved." : "Thank you! New point saved.", result.getTrack().getId());

            // If we are receiving the version right after the displayed one, reset these
            // controller variables, since the items in them may no longer be valid;
            // as well as tell the page to reload.
            if(SP.getDef().getLong("DETAIL_VERSION", 0) == 0 || SP.getDef().getLong("DETAIL_VERSION", 0) == result.getTrack().getVersion() - 1)
            {
              SP.getDef()
              .edit()
              .putLong("DETAIL_ID", result.getTrack().getId())
              .putLong("DETAIL_VERSION", result.getTrack().getVersion())
              .putBoolean("DETAIL_ISLASTVERSION", true)
              .apply();

              
              // onPreExecute set NOT_EDITING, so a different value here means the user re-entered
              // edit mode during the save, and the page is not reloaded under them.
              if(SP.getDef().getInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING) == EditState.NOT_EDITING.convert())
              {
              	// Clearing the override makes the reload show the version just saved rather than a
              	// pinned one.
              	mInput.getPage().setOverriddenVersion(Optional.<Long>absent());

                mInput.getPage().reload();
                
              }
            }
          }
			}

			// Posted after every successful save, whether or not a page is attached.
			EventBus.getDefault().post(new EventReloadFeed());
		}
	}
	
	/**
	 * Returns null after posting an alert when the file has no track, has more than one track, or
	 * fails to parse. Otherwise it returns a track whose path holds every point of every segment
	 * in order.
	 */
	private Track parseGpxData(Uri uri)
	{
		Log.e("e", "parsing "+uri);
  	// Parse the GPX file into a track.
		final GPXParser parser = new GPXParser();
		Track track;
  	try
  	{
	    final Gpx gpx = parser.parse(uri);
	    
	    if(gpx.getTracks() == null || gpx.getTracks().isEmpty()) {EventBus.getDefault().post(new EventCrouton("No GPX tracks found in file.", Style.ALERT)); return null;}
	    if(gpx.getTracks().size() > 1) {EventBus.getDefault().post(new EventCrouton("GPX file must contain only one track.", Style.ALERT)); return null;}
	    
	    final com.taldatra.app.gpx.domain.Track gpxTrack = gpx.getTracks().get(0);
	    
	    track = new Track().setId(0).setVersion(1).setPath(new Path().setId(0).setVersion(1));
	    
	    // NaN marks "no previous point", so the first point gets mileage 0 and each later point
	    // adds its distance from the one before.
	    double lastMileage = Double.NaN;
	    int lastlat6e = 0;
	    int lastlng6e = 0;
	   
	  	for(final TrackSegment ts : gpxTrack.getTrackSegments())
	  	{
	  		for(final TrackPoint tp : ts.getTrackPoints())
	  		{
		  		final int lat6e = tp.getLate6();
		  		final int lng6e = tp.getLone6();
		  		final int ele = tp.getEleme2();
		  		final int fom = tp.getZlfo();

		  		double mileage;
		  		
		  		if(Double.isNaN(lastMileage))
		  		{
		  			lastMileage = 0;
		  		}
		  		else
		  		{
		  			// The previous coordinates are not reset between segments, so the gap from one
		  			// segment's last point to the next segment's first point is counted too.
		  			lastMileage += MileageCalculator.distanceMilesSpherical(lastlat6e, lastlng6e, lat6e, lng6e);
		  		}
		  		lastlat6e = lat6e;
		  		lastlng6e = lng6e;
		  		
		  		mileage = lastMileage;

	      	final PathPoint pt = new PathPoint()
	      		.setId(0)
	      		.setVersion(1)
	      		.setLate6(lat6e)
	      		.setLone6(lng6e)
	      		.setEleme2(ele)
	      		.setMainlinemileagee5((int)(100000 * mileage))
	      		.setZlfo(fom);
	      	track.getPath().addToPathpoints(pt);
	  		}
	  	}

	    EventBus.getDefault().post(new EventCrouton("Parsed track with " + track.getPath().getPathpointsSize() + " points.", Style.CONFIRM));
	    Log.e("e", "parsed track points=" + track.getPath().getPathpointsSize());
  	}
  	catch(XmlPullParserException | IOException | ParserConfigurationException | SAXException e)
  	{
  		EventBus.getDefault().post(new EventCrouton("Error parsing GPX: " + e, Style.ALERT));
      return null;
  	}
  	
  	return track;
	}
	
	
	/**
	 * Returns a failed result carrying the input's id and version when GPX parsing fails, the
	 * batch reports failure, or applying it throws.
	 */
	@Override @NonNull protected SaveTrackTaskResult doInBackground(Void... inputs)
	{
		final SaveTrackTaskInput input = mInput;

		try
		{
			{
				// The tag value is treated as a URI string for the GPX file to import.
				final Optional<String> filenameOpt = TagUtils.getStringByKey(input.getTrack().getTags(), "filename");
				if(filenameOpt.isPresent())
				{
					EventBus.getDefault().post(new EventCrouton("Saving track ...", Style.INFO));

					final Track parsedTrack = parseGpxData(Uri.parse(filenameOpt.get()));
					// If parsing fails, nothing is written.
					if(parsedTrack == null) return new SaveTrackTaskResult(null, input.getTrack().getId(), input.getTrack().getVersion(), false);

					input.getTrack().setPath(parsedTrack.getPath());

					// The tag is removed before writing, so the saved track no longer carries it.
					TagUtils.removeTag(input.getTrack().getTags(), "filename");
				}
			}

			final ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
			final Track item;
			{
				final TrackWrapper wrapper = new TrackWrapper(input.getTrack());
				// The wrapper appends its operations to oplist and returns the track that they
				// store.
				item = wrapper.write(oplist, WriteParams.USER_META_ONLY);
			}
			// The batch is applied synchronously on this worker thread; a false result falls
			// through to the failure result below.
			final boolean success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
			if(success)
			{
				// The id and version come from the written item, so a new record reports its
				// stored id.
				return new SaveTrackTaskResult(item, item.getId(), item.getVersion(), true);
			}
		}
		catch(OperationApplicationException | RemoteException e)
		{
			e.printStackTrace();
		}

		// TODO: would prefer to have Optional<Track> here.
		return new SaveTrackTaskResult(null, input.getTrack().getId(), input.getTrack().getVersion(), false);
	}
}
