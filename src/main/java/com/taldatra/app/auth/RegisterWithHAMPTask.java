/*
 * Registers a user with the HAMP authentication server on a background thread, then puts the
 * user's own marker on the map. doInBackground downloads the account picture and re-encodes it as
 * JPEG, builds a User with device tags, and calls createUser with the account token. It stores the
 * returned token, expiry, profile and id in SP and writes the returned user and changeset through
 * a content-provider batch. onPostExecute reads those SP values back to replace the placeholder
 * marker and then calls the fragment's success. Every failure path posts a crouton event and hides
 * the progress dialog on the UI thread.
 */
package com.taldatra.app.auth;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.util.Log;

import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.fragments.ProgressBarFragmentIf;
import com.taldatra.app.hampclientwrappers.ChangesetWrapper;
import com.taldatra.app.hampclientwrappers.HAMPAuthHelper;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.hampclientwrappers.WriteType;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Enums.DistanceUnits;
import com.taldatra.app.util.EnvironmentInfoUtil;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.app.util.format.Strings;
import com.taldatra.hamp.authentication.Authentication;
import com.taldatra.hamp.error.HAMPNotFoundException;
import com.taldatra.hamp.error.HAMPSystemException;
import com.taldatra.hamp.error.HAMPUserException;
import com.taldatra.hamp.type.AuthenticationResult;
import com.taldatra.hamp.type.Data;
import com.taldatra.hamp.type.Datatype;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.User;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;
import org.greenrobot.eventbus.EventBus;

@SuppressLint("TrulyRandom")
public class RegisterWithHAMPTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {
    /**
     * Supplies the activity for environment tags and UI-thread posting, and receives the
     * hideProgressDialog and success calls; doInBackground reads its activity off the UI thread.
     */
    private final ProgressBarFragmentIf mFrag;
    private final AccountDetails mAccountDetails;

    public RegisterWithHAMPTask(ProgressBarFragmentIf frag, AccountDetails accountDetails) {
        mFrag = frag;
        mAccountDetails = accountDetails;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // On false nothing happens here, because the background path has already hidden the dialog
        // and, for caught exceptions, posted a message.
        if (success) {
            if (MainActivity.sMarkerContainer != null) {
                // Removes the marker with id -1 and adds one keyed by the "id" that doInBackground
                // has just stored; both steps are skipped when there is no marker container, but
                // success still runs.
                MainActivity.sMarkerContainer.removeMarker(-1L);
                long newmeid = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);
                long positionTime = SP.getDef().getLong("LAST_ME_LOCATION_TIME", 0L);
                // 1609.34 is the number of metres in a mile, so a stored accuracy of 1609.34
                // becomes 1.0 before prettyDistance formats it in the selected unit.
                float positionAccuracy = SP.getDef().getFloat("LAST_ME_LOCATION_ACCURACY", 0.0f) / 1609.34f;
                String title = SP.getDef().getString("displayname", "Me");
                String snippet = Strings.prettyMsecAge(System.currentTimeMillis() - positionTime, "never") + " +- " + Strings.prettyDistance(positionAccuracy, DistanceUnits.findByValue(SP.getDef().getInt("SELECTED_DISTANCE", Constants.DEFAULT_DISTANCE.intValue())));
                MarkerOptions mo = new MarkerOptions()
                        .datatype(Datatype.USER)
                        .position(new LatLng(1E-6 * SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0),
                                1E-6 * SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0)))
                        .title(title)
                        .snippet(snippet)
                        .visible(true).alpha(0.9f)
                        .optionalId(newmeid)
                        .mapPriority(Optional.absent())
                        .isTown(false)
                        .parents(Optional.absent())
                        .children(Optional.absent());
                // Anchors the marker at its bottom centre, so the icon's lower tip sits on the
                // position.
                mo.anchor(0.5f, 1.0f);
                mo.clusterGroup(-1L);
                mo.positionTime(positionTime);
                mo.positionAccuracy(positionAccuracy);
                MainActivity.sMarkerContainer.addMarker(mo);
            }
            mFrag.success();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean b;
        // With no account details there is nothing to register, so the task hides the dialog and
        // reports failure without posting a message.
        if (mAccountDetails == null) {
            stopProgressDialog();
            b = false;
        } else {
            try {
                Set<Resource> images = new HashSet<Resource>();
                Log.e("e", "Fetching picture from url: " + mAccountDetails.getPictureUrl());
                if (mAccountDetails.getPictureUrl() != null) {
                    // decodeStream returns null when the downloaded bytes are not a decodable
                    // image, and registration then continues with an empty resource set; a failed
                    // connection throws IOException instead, which is caught below.
                    Bitmap bm = BitmapFactory.decodeStream(new URL(mAccountDetails.getPictureUrl()).openConnection().getInputStream());
                    if (bm == null) {
                        Log.e("e", "Failed to get picture from url: " + mAccountDetails.getPictureUrl());
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Re-encodes the bitmap as JPEG at quality 90 so that the body matches the
                        // "image/jpeg" mime type; the MD5 hash is computed over these same bytes.
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                        byte[] b1 = baos.toByteArray();
                        Data data = new Data().setBody(b1).setBodyHash(Utils.computeMD5(b1));
                        Resource res = new Resource().setMime("image/jpeg").setFull(data);
                        images.add(res);
                    }
                }

                // The returned tag set is extended in place; the registration_id tag is added only
                // when a non-empty id is stored.
                Set<Tag> privateTags = EnvironmentInfoUtil.getEnvironmentInfoTags(mFrag.getActivity());

                if (!TextUtils.isEmpty(SP.getDef().getString("registration_id", ""))) {
                    privateTags.add(new Tag().setK("private:registration_id").setV(SP.getDef().getString("registration_id", "")));
                }

                User user = new User()
                        .setDisplayname(mAccountDetails.getName())
                        .setTags(privateTags)
                        .setResources(images)
                        .setGender(mAccountDetails.getGender());

                // init runs before any client is requested; then either a null helper or a null
                // auth client stops the task with the same "No response from server" message.
                HAMPAuthHelper.getInstance().init();
                if (HAMPAuthHelper.getInstance() == null) {
                    stopProgressDialog();
                    EventBus.getDefault().post(new EventCrouton("No response from server", Style.ALERT));
                    return false;
                }
                Authentication.Client hac = HAMPAuthHelper.getInstance().getAuthClient();
                if (hac == null) {
                    EventBus.getDefault().post(new EventCrouton("No response from server", Style.ALERT));
                    stopProgressDialog();
                    return false;
                }
                // Exchanges the sign-in token for a HAMP authentication token; server-side
                // rejections arrive as the HAMP and Thrift exceptions caught below.
                AuthenticationResult authRes = hac.createUser(mAccountDetails.getToken(), user);
                String token = authRes.getAuthenticationToken();
                long tokenExpiration = authRes.getExpiration();
                // These keys are the ones onPostExecute reads back; "id" in particular becomes the
                // id of the new marker.
                SP.Editor e1 = SP.getDef().edit()
                        .putString("authenticationToken", token)
                        .putLong("tokenExpiration", tokenExpiration)
                        .putString("displayname", authRes.getResponse().getUser().getDisplayname())
                        .putString("gender", authRes.getResponse().getUser().getGender())
                        .putLong("id", authRes.getResponse().getUser().getId())
                        .putPrivilegeTypeMap(authRes.getResponse().getUser().getPrivilege_map())
                        ;
                // Only the full body of the first returned resource is kept as the "image" blob; a
                // user with no resources stores no image.
                if (authRes.getResponse().getUser() != null && authRes.getResponse().getUser().getResourcesSize() > 0) {
                    e1.putBlob("image", authRes.getResponse().getUser().getResourcesIterator().next().getFull().getBody());
                }
                // The log line that follows reads "id" straight back, so the edits are committed
                // before it runs.
                e1.commit();
                Log.e("e", "ME_ID=" + SP.getDef().getLong("id", 0L));
                ArrayList<ContentProviderOperation> oplist = new ArrayList<ContentProviderOperation>();
                // The write is tagged as a sync-adapter write that results from an upload, without
                // forcing resources to be rewritten.
                WriteParams wp = WriteParams.builder().writeType(WriteType.SYNC_ADAPTER).forceWriteResources(false).isResultOfUpload(true).build();
                new UserWrapper(authRes.getResponse().getUser()).write(oplist, wp);
                new ChangesetWrapper(authRes.getResponse().getChangeset()).write(oplist, wp);
                // True is returned only when the batch applies; a false result falls through to
                // the shared failure exit below without posting a message.
                if (Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD)) {
                    stopProgressDialog();
                    // A stored active detail user id of -1 is replaced with the new user's id; any
                    // other value is left unchanged.
                    if (SP.getDef().getLong("DETAIL_USER_ACTIVE_ID", 0L) == -1L) {
                        SP.getDef().edit().putLong("DETAIL_USER_ACTIVE_ID", authRes.getResponse().getUser().getId()).apply();
                    }
                    return true;
                }
            } catch (MalformedURLException e) {
                EventBus.getDefault().post(new EventCrouton(e.toString(), Style.ALERT));
                e.printStackTrace();
                stopProgressDialog();
            } catch (HAMPUserException e) {
                EventBus.getDefault().post(new EventCrouton(e.getErrorCode() + " " + e.getParameter(), Style.ALERT));
                e.printStackTrace();
                stopProgressDialog();
            } catch (HAMPSystemException e) {
                EventBus.getDefault().post(new EventCrouton(e.toString(), Style.ALERT));
                e.printStackTrace();
                stopProgressDialog();
            } catch (HAMPNotFoundException e) {
                EventBus.getDefault().post(new EventCrouton(e.getMessage() + " " + e.getKey() + " " + e.getIdentifier(), Style.ALERT));
                e.printStackTrace();
                stopProgressDialog();
            } catch (TTransportException e) {
                EventBus.getDefault().post(new EventCrouton("Unable to reach server ...", Style.ALERT));
                e.printStackTrace();
                stopProgressDialog();
            } catch (RemoteException | OperationApplicationException e) {
            	EventBus.getDefault().post(new EventCrouton(e.toString(), Style.ALERT));
                e.printStackTrace();
                stopProgressDialog();
            } catch (TException e) {
                EventBus.getDefault().post(new EventCrouton("Network timeout...", Style.ALERT));
                e.printStackTrace();
                stopProgressDialog();
            } catch (IOException e) {
                EventBus.getDefault().post(new EventCrouton(e.toString(), Style.ALERT));
                e.printStackTrace();
                stopProgressDialog();
            }
            // Every caught exception and a failed batch reach this exit, which hides the dialog
            // again and returns false.
            stopProgressDialog();
            b = false;
        }
        return b;
    }

    /**
     * Posts hideProgressDialog to the UI thread and does nothing when the fragment or its activity
     * is null, so it can be called from the background thread.
     */
    private void stopProgressDialog() {
        if (mFrag != null && mFrag.getActivity() != null) {
            mFrag.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFrag.hideProgressDialog();
                }
            });
        }
    }
}
