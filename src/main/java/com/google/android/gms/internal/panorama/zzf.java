/*
 * Callback stub for the descriptor passed below. Only transaction code 1 is handled: it reads an
 * int, a Bundle-typed value, another int and an Intent-typed value, in that order, passes them to
 * zza and writes a no-exception reply.
 */
package com.google.android.gms.internal.panorama;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zzf extends zzb implements zze {
	public zzf() {
		super("com.google.android.gms.panorama.internal.IPanoramaCallbacks");
	}

	@Override
	protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != 1) {
			return false;
		}
		zza(data.readInt(), zzc.zza(data, Bundle.CREATOR), data.readInt(), zzc.zza(data, Intent.CREATOR));
		reply.writeNoException();
		return true;
	}
}
