/*
 * Receives fetch-status updates over Binder and hands each one to a wrapped IFetchObserver.
 * onTransact handles only the first call transaction: it checks the interface token, decodes a
 * FetchStatus from the parcel with ParcelDecoder, forwards it through updateStatus, and writes a
 * no-exception reply.
 */
package com.github.kr328.clash.service.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.github.kr328.clash.core.model.FetchStatus;

public final class IFetchObserverDelegate extends Binder implements IFetchObserver {
    public final IFetchObserver delegate;

    public IFetchObserverDelegate(IFetchObserver delegate) {
        this.delegate = delegate;
    }

    @Override // android.os.IInterface
    public final String getInterfaceDescriptor() {
        // This descriptor must match the token checked in onTransact, so the two strings have to
        // change together.
        return "com.github.kr328.clash.service.remote.IFetchObserver";
    }

    @Override // com.github.kr328.clash.service.remote.IFetchObserver
    public final void updateStatus(FetchStatus status) {
        this.delegate.updateStatus(status);
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only the first call transaction carries a status update; every other code goes to the
        // base Binder handling.
        if (code != IBinder.FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // A transaction without a reply parcel is not handled, and false is returned before any
        // data is read.
        if (reply == null) {
            return false;
        }
        data.enforceInterface("com.github.kr328.clash.service.remote.IFetchObserver");
        updateStatus(FetchStatus.Companion.serializer().deserialize(new ParcelDecoder(data)));
        reply.writeNoException();
        return true;
    }
}
