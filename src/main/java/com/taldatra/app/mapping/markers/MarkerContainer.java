/*
 * Coordinates the loading of map markers and fans marker changes out to registered
 * MarkerLoaderClient objects. loadAsync starts a MarkerLoader task on the map-marker thread group
 * with the current clients. A busy flag decides whether a request runs now or is recorded as
 * queued. nuke clears that flag, and abandonAndRestart chooses between recording a nuke and
 * running nuke then loadAsync. Starting and abandoning each post an EventLoaderStatus with true or
 * false. A sync-adapter reload event triggers another load, and addMarker draws a profile-picture
 * icon for the current user before handing the options to clients.
 */
package com.taldatra.app.mapping.markers;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.Log;

import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.loaders.MarkerLoaderClient;
import com.taldatra.app.util.Events.EventLoaderStatus;
import com.taldatra.app.util.Events.EventReloadPointsUponSyncAdapter;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.pictures.ProfilePictures;
import com.taldatra.app.widgets.map.MyMapViewWithLoading;
import com.taldatra.hamp.type.Datatype;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MarkerContainer {
  private MarkerLoader mLoader = null;
  /**
   * Set when a loader starts and cleared only by nuke; while it is true, loadAsync records a
   * reload instead of starting another loader.
   */
  boolean mIsBusy = false;
  /**
   * Recorded requests: mQueueReload is set by loadAsync while busy, and mQueueNuke by
   * abandonAndRestart while a loader is still running.
   */
  boolean mQueueReload = false;
  boolean mQueueNuke = false;
  private final Activity mActivity;
  /**
   * A concurrent queue lets the loops below walk the clients while others are added or removed,
   * without ConcurrentModificationException.
   */
  private Collection<MarkerLoaderClient> mMarkerLoaderClients = new ConcurrentLinkedQueue<MarkerLoaderClient>();


  public MarkerContainer(Activity activity) {
    this.mActivity = activity;

    // If registration fails the error is only logged, and onEvent is then never delivered to this
    // container.
    try {
      EventBus.getDefault().register(this);
    } catch (EventBusException e) {
      Log.e("e", "EventBusException " + e.toString());
      e.printStackTrace();
    }
  }

  public Activity getActivity() {
    return mActivity;
  }

  public void addMarkerLoaderClient(MarkerLoaderClient client) {
    if (!mMarkerLoaderClients.contains(client)) {
      mMarkerLoaderClients.add(client);
    }
  }

  public void removeMarkerLoaderClient(MarkerLoaderClient client) {
    mMarkerLoaderClients.remove(client);
  }

  public Collection<MarkerLoaderClient> getMarkerLoaderClients() {
    return mMarkerLoaderClients;
  }

  public void abandonAndRestart() {
    // If we need to queue, we are already busy
    if (mLoader != null && mLoader.getStatus() != AsyncTask.Status.FINISHED) {
      mQueueNuke = true;
    } else {
      nuke();
      loadAsync();
    }
  }

  /**
   * Only the flag is cleared and a false status posted; the running MarkerLoader itself is not
   * cancelled here.
   */
  public void nuke() {
    // abandon current run
    mIsBusy = false;
    EventBus.getDefault().post(new EventLoaderStatus(Constants.LOADER_MAP_MARKERS, false));
  }

  public void loadAsync() {
    // When LOAD_FROM_NETWORK is true, nothing is started or queued.
    if (!MyMapViewWithLoading.LOAD_FROM_NETWORK) {
      if (mIsBusy) {
        // If we need to queue, we are already busy
        Log.e("e", "QUEING RELOAD");
        mQueueReload = true;
      } else {
        Log.e("e", "Loading Markers For Map");
        mLoader = new MarkerLoader(this);
        // Clients are copied onto this loader at start, so one added later is not seen by this
        // run.
        for (MarkerLoaderClient mlc : mMarkerLoaderClients) {
          mLoader.addLoaderClient(mlc);
        }
        mLoader.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.MAP_MARKER_LOADER);
        Log.e("e", "EXECUTING ASYNC");
        mIsBusy = true;
        EventBus.getDefault().post(new EventLoaderStatus(Constants.LOADER_MAP_MARKERS, true));
      }
    }
  }

  public void removeMarker(long id) {
    for (MarkerLoaderClient mlc : mMarkerLoaderClients) {
      if (mlc != null) {
        mlc.removeMarker(id);
      }
    }
  }

  public void addMarker(MarkerOptions mo) {
    // Custom marker with the profile picture for the current user
    if (mo.getDatatype() == Datatype.USER &&
        mo.getOptionalId() == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)) {
      Resources r = mActivity.getResources();
      float scale = r.getDisplayMetrics().density;
      // Sizes scale with display density: at density 2.0 the base is 75 by 100 pixels and the
      // picture 64 by 64, drawn 5.5 pixels in from the top-left corner.
      Bitmap bmp = Bitmap.createBitmap((int) (37.5 * scale), (int) (50 * scale), Bitmap.Config.ARGB_8888);

      Canvas canvas = new Canvas(bmp);
      Bitmap markerBase = BitmapFactory.decodeResource(
          r,
          R.drawable.map_marker_user_base2);
      canvas.drawBitmap(markerBase, 0, 0, null);

      Bitmap image = null;
      byte[] imageBytes = SP.getDef().getBlob("image", null);
      if (imageBytes != null) {
        image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,
            ProfilePictures.getInstance().getOptionsMutable());
      }
      image = ProfilePictures.getInstance().circularizeInPlace(image);
      Bitmap scaledImage = Bitmap.createScaledBitmap(image, (int) (32 * scale), (int) (32 * scale), false);
      canvas.drawBitmap(scaledImage, 2.75f * scale, 2.75f * scale, null);

      // The maps library must be initialised before BitmapDescriptorFactory is used.
      MapsInitializer.initialize(MyApplication.getInstance());

      BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bmp);
      mo.icon(bitmapDescriptor);
      // Sizes go back to dp with truncation: 75 pixels at density 2.0 gives 37.5, stored as 37.
      mo.iconWidthDp((int) (bmp.getWidth() / scale));
      mo.iconHeightDp((int) (bmp.getHeight() / scale));
    }

    // Every non-null client receives the same options object, including any icon set above.
    for (MarkerLoaderClient mlc : mMarkerLoaderClients) {
      if (mlc != null) {
        mlc.addMarker(mo);
      }
    }
  }

  public void updateMarkerId(long oldId, long newId) {
    for (MarkerLoaderClient mlc : mMarkerLoaderClients) {
      if (mlc != null) {
        mlc.updateMarkerId(oldId, newId);
      }
    }
  }

  /**
   * Runs on the main thread and reloads through the shared MainActivity.sMarkerContainer, but only
   * when this container has at least one client.
   */
  @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
  public void onEvent(EventReloadPointsUponSyncAdapter ev) {
    Log.e("e", "EventReloadPointsUponSyncAdapter");
    if (mMarkerLoaderClients.size() == 0) {
      Log.e("e", "No clients!");
    } else {
      MainActivity.sMarkerContainer.loadAsync();
    }
  }
}
