/*
 * Binder base that attaches itself under the descriptor it is given and routes incoming calls.
 * Codes above 16777215 are offered to Binder's own handling, and other codes must carry the
 * matching interface token. Any call left unhandled goes to dispatchTransaction, which subclasses
 * override.
 */
package com.google.android.gms.internal.panorama;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zzb extends Binder implements IInterface {
	private static zzd zzc_2 = null;

	protected zzb(String descriptor) {
		attachInterface(this, descriptor);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// This default handles nothing, so onTransact reports every such code as unhandled.
		return false;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		boolean handled;
		// codes above the user range are offered to Binder first
		if (code > 16777215) {
			handled = super.onTransact(code, data, reply, flags);
		} else {
			data.enforceInterface(getInterfaceDescriptor());
			handled = false;
		}
		if (handled) {
			return true;
		}
		return dispatchTransaction(code, data, reply, flags);
	}
}
