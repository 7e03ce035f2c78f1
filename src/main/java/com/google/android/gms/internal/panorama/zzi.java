/*
 * Implements PanoramaApi by enqueueing zzj and zzk operations on the GoogleApiClient. The static
 * helpers grant and revoke URI permission around a service call.
 */
package com.google.android.gms.internal.panorama;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.panorama.PanoramaApi;

public final class zzi implements PanoramaApi {
	/**
	 * Revokes with the same mode flag that the grant below uses.
	 */
	static void zza(Context context, Uri uri) {
		context.revokeUriPermission(uri, 1);
	}

	/**
	 * The com.google.android.gms package gets permission on uri before the service call. If the
	 * call throws a RemoteException or RuntimeException, the permission is revoked and the
	 * exception is rethrown, so a failed call does not keep the grant.
	 */
	static void zza(Context context, zzg service, zze callbacks, Uri uri, Bundle clientInput) throws RemoteException {
		context.grantUriPermission("com.google.android.gms", uri, 1);
		zzl wrapper = new zzl(context, uri, callbacks);
		try {
			service.zza(wrapper, uri, null, true);
		} catch (RemoteException remoteException) {
			context.revokeUriPermission(uri, 1);
			throw remoteException;
		} catch (RuntimeException runtimeException) {
			context.revokeUriPermission(uri, 1);
			throw runtimeException;
		}
	}

	@Override
	public final PendingResult<PanoramaResult> loadPanoramaInfo(GoogleApiClient googleApiClient, Uri uri) {
		return googleApiClient.enqueue(new zzj(this, googleApiClient, uri));
	}

	@Override
	public final PendingResult<PanoramaResult> loadPanoramaInfoAndGrantAccess(GoogleApiClient googleApiClient, Uri uri) {
		return googleApiClient.enqueue(new zzk(this, googleApiClient, uri));
	}
}
