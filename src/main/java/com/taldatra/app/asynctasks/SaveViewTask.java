/*
 * Saves a point on a worker thread by writing it directly into the master provider's SQLite
 * database inside a transaction. When the point's coordinates changed, its mileages for the
 * currently selected trail are recomputed and swapped in first. Before the work starts, the
 * preferences are set to the not-editing state. Nothing happens on the UI thread afterwards, so
 * callers get only the returned result.
 */
package com.taldatra.app.asynctasks;

import android.content.ContentProviderClient;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.mileagecalc.LatLngE6;
import com.taldatra.app.mileagecalc.MileageCalculator;
import com.taldatra.app.mileagecalc.MileageCalculator.IncludeTracks;
import com.taldatra.app.mileagecalc.MileageCalculator.MileageCalculatorResult;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Point;

import java.util.Iterator;
import java.util.List;

public class SaveViewTask extends ThreadPoolAsyncTask<Void, Void, SaveViewTaskResult> implements SaveTargetTask
{
	@NonNull
	private final SaveViewTaskInput mInput;
	
	@NonNull public SaveViewTaskInput getInput()
	{
		return mInput;
	}

	public SaveViewTask(@NonNull SaveViewTaskInput input)
	{
		mInput = input;
	}
	
	@Override public boolean isRunning()
	{
		return getStatus() == Status.PENDING || getStatus() == Status.RUNNING;
	}
	
	@Override public long getTargetId()
	{
		return mInput.getPoint().getId();
	}
	
	@Override protected void onPreExecute()
	{
	  // TODO: Set ui to temporarily disabled state.
		// Set the state. Set up view as it will be after we save the edit.
		SP.getDef()
		.edit()
		.putInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING)
		.apply();
	}
	
	@Override protected void onPostExecute(@NonNull SaveViewTaskResult result)
	{
	}
	
	@Override @NonNull protected SaveViewTaskResult doInBackground(Void... inputs)
	{
		final SaveViewTaskInput input = mInput;
		try
		{
			// With unchanged coordinates, the point's existing mileages are saved as they are.
			if(input.coordsChanged())
			{
				// Replace the point's mileages for the selected trail with freshly computed ones.
				final long selector_id = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);
				final Optional<MileageCalculator> mileageCalculator = MileageCalculator.getInstance(selector_id);
				// If no calculator exists for the selected trail, the mileages are left untouched
				// and the point is still saved.
				if(mileageCalculator.isPresent())
				{
					final List<MileageCalculatorResult> miles = mileageCalculator.get().computeMileage(new LatLngE6(input.getPoint().getLate6(), input.getPoint().getLone6()), IncludeTracks.WITH_EXTRA_TRACKS_INCLUDE_MAIN);
					// Only entries for the selected trail are removed. For example, with mileages
					// for selectors 5 and 7 and trail 5 selected, the entries for 5 are dropped,
					// the new results are appended, and those for 7 stay.
					if(input.getPoint().getMileagesSize() > 0)
					{
						final Iterator<Mileage> it = input.getPoint().getMileagesIterator();
						while(it.hasNext())
						{
							final Mileage mi = it.next();
							if(mi.getSelector_id() == selector_id) it.remove();
						}
					}
					for(final MileageCalculatorResult mi : miles)
					{
						input.getPoint().addToMileages(mi.getMileage());
					}
				}
			}
			
			// This relies on the provider running in this process, so that getLocalContentProvider
			// yields the MasterProvider instance and its database can be used directly.
			final ContentProviderClient masterProviderClient = MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER);
			final MasterProvider masterProvider = (MasterProvider)masterProviderClient.getLocalContentProvider();
			final SQLiteDatabase db = masterProvider.getDatabase();
			// The transaction is marked successful only after the write. endTransaction in the
			// finally block commits in that case and rolls back if the write throws.
			db.beginTransactionNonExclusive();
			try
			{
				final PointWrapper wrapper = new PointWrapper(input.getPoint());
				final Point writtenPoint = wrapper.write(db, WriteParams.USER_META_ONLY);

				db.setTransactionSuccessful();

				// The finally block still runs after this return, which commits the transaction
				// before the result leaves the method.
				return new SaveViewTaskResult(writtenPoint, writtenPoint.getId(), writtenPoint.getVersion(), true);
			}
			finally { db.endTransaction(); }
		}
		catch(ClassNotFoundException e)
		{
			// Other exception types propagate; this one leads to the failure result below.
			e.printStackTrace();
		}
		
		return new SaveViewTaskResult(null, input.getPoint().getId(), input.getPoint().getVersion(), false);
	}
}
