package com.github.kr328.clash.service.remote;

import android.os.IBinder;
import android.os.IInterface;

import com.github.kr328.clash.core.model.FetchStatus;

public interface IFetchObserver extends IInterface {
    void updateStatus(FetchStatus status);

    // Only the binder-side delegate is handed out as a binder.
    @Override
    default IBinder asBinder() {
        return (IBinder) this;
    }
}
