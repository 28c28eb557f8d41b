/*
 * Carries one callback, a Map, from one process to another. A service holding the listener's
 * IBinder gets a Proxy from asInterface. Proxy.OnResult writes the token and the map and sends
 * transaction 1 without the one-way flag, so the caller blocks until the remote OnResult returns.
 * On the receiving side, Stub.onTransact checks the token, rebuilds the map, and calls the app's
 * OnResult implementation.
 */
package com.ys.vending;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * The app's copy of the YS service's callback contract, written by hand beside IYsVending in the
 * same AIDL form: one call, OnResult(map), carried as transaction 1.
 */
public interface IOnResultListener extends IInterface {
    void OnResult(Map map) throws RemoteException;

    public static abstract class Stub extends Binder implements IOnResultListener {
        static final int TRANSACTION_OnResult = 1;
        private static final String DESCRIPTOR = "com.ys.vending.IOnResultListener";

        public Stub() {
            // Lets asInterface return this object directly when caller and listener share a
            // process, so no parcel is built.
            attachInterface(this, DESCRIPTOR);
        }

        public static IOnResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            // Any binder that is not a local IOnResultListener is treated as remote and wrapped in
            // a Proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IOnResultListener)) {
                return new Proxy(obj);
            }
            return (IOnResultListener) queryLocalInterface;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_OnResult:
                    // IOnVendingListener uses the same transaction code 1 but a different
                    // descriptor, so a parcel built for that listener is rejected here.
                    data.enforceInterface(DESCRIPTOR);
                    // Map values are rebuilt with this class's loader; readHashMap returns a
                    // HashMap whatever map type was sent.
                    OnResult(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IOnResultListener {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void OnResult(Map map) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // writeMap throws a RuntimeException for any key or value a Parcel cannot
                    // marshal, before anything is sent.
                    data.writeMap(map);
                    this.mRemote.transact(TRANSACTION_OnResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
