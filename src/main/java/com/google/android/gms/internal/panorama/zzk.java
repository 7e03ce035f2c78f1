/*
 * Operation enqueued by loadPanoramaInfoAndGrantAccess. It stores the uri, and when it runs it
 * passes the uri to zzi.zza with a zzn wrapping this operation and no client input.
 */
package com.google.android.gms.internal.panorama;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;

final class zzk extends zzm {
	private final Uri zzf;

	zzk(zzi panoramaApiImpl, GoogleApiClient googleApiClient, Uri uri) {
		super(googleApiClient);
		this.zzf = uri;
	}

	@Override
	protected final void zza(Context context, zzg zzg) throws RemoteException {
		zzi.zza(context, zzg, new zzn(this), this.zzf, null);
	}
}
