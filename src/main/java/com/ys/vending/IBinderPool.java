/*
 * Carries one call, queryBinder(int) returning an IBinder, across processes. Stub.asInterface
 * returns the local object when the binder lives in this process and otherwise wraps it in a
 * Proxy. Proxy.queryBinder writes the descriptor token and the code, then sends transaction 1. The
 * remote Stub.onTransact checks the token, calls its own queryBinder, and writes a no-exception
 * header followed by the binder. Proxy and Stub must read and write in that same order.
 */
package com.ys.vending;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The app's copy of the YS service's binder pool contract, written by hand beside IYsVending in
 * the same AIDL form: queryBinder(code) hands out the service's interfaces (1 = IYsVending).
 */
public interface IBinderPool extends IInterface {
    IBinder queryBinder(int binderCode) throws RemoteException;

    public static abstract class Stub extends Binder implements IBinderPool {
        static final int TRANSACTION_queryBinder = 1;
        private static final String DESCRIPTOR = "com.ys.vending.IBinderPool";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns it in
            // the same process and asInterface skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IBinderPool asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A null result means the binder belongs to another process, so every call goes
            // through a Proxy and parcels.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IBinderPool)) {
                return new Proxy(obj);
            }
            return (IBinderPool) queryLocalInterface;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_queryBinder:
                    // Throws SecurityException when the caller's token is not this descriptor,
                    // before the code is read.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder binder = queryBinder(data.readInt());
                    reply.writeNoException();
                    reply.writeStrongBinder(binder);
                    return true;
                // Answers with the descriptor alone; nothing is read from data and no exception
                // header is written.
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

        private static class Proxy implements IBinderPool {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public IBinder queryBinder(int binderCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(binderCode);
                    this.mRemote.transact(TRANSACTION_queryBinder, data, reply, 0);
                    // Rethrows an exception the remote side wrote, before the binder is read; the
                    // finally block recycles both parcels either way.
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
