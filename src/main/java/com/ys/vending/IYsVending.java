/*
 * Exposes a vending-service contract over Android Binder IPC. Callers turn an IBinder into an
 * IYsVending with Stub.asInterface, which returns either the in-process Stub or a Proxy. The Proxy
 * packs each call into a Parcel, interface token first, sends it with a numeric transaction code,
 * and reads back any exception and result. On the service side, Stub.onTransact reads the same
 * fields in the same order and dispatches to the abstract methods a concrete subclass supplies. A
 * single process-wide fallback, set through setDefaultImpl, serves Proxy calls whose transact
 * returns false; Default is a no-op implementation.
 */
package com.ys.vending;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Each method maps to one transaction code in Stub. Map arguments travel as untyped Parcel maps,
 * so their keys and values must be types Parcel.writeMap can write. Listeners travel as binders.
 */
public interface IYsVending extends IInterface {
    int init(Map map) throws RemoteException;

    void registerListener(IOnVendingListener iOnVendingListener) throws RemoteException;

    void unregisterListener(IOnVendingListener iOnVendingListener) throws RemoteException;

    /**
     * ship, doSomething and doPay return nothing directly; apart from an exception, the only
     * channel back to the caller is the listener passed with them.
     */
    void ship(Map map, IOnResultListener iOnResultListener) throws RemoteException;

    void doSomething(Map map, IOnResultListener iOnResultListener) throws RemoteException;

    void doPay(Map map, IOnResultListener iOnResultListener) throws RemoteException;

    int sendMessage(Map map) throws RemoteException;

    /**
     * get is the only method whose reply carries a map; the Proxy reads it with readHashMap, so a
     * caller receives a HashMap or null.
     */
    Map get(Map map) throws RemoteException;

    void deInit() throws RemoteException;

    /**
     * Stub is the service-side base: a concrete subclass implements the nine interface methods,
     * and the Binder machinery routes incoming transactions to them through onTransact.
     */
    public static abstract class Stub extends Binder implements IYsVending {
        /**
         * These codes must stay in step with the literal cases in onTransact and with the literal
         * codes each Proxy method sends; changing one side alone makes calls land on the wrong
         * method.
         */
        static final int TRANSACTION_deInit = 9;
        static final int TRANSACTION_doPay = 6;
        static final int TRANSACTION_doSomething = 5;
        static final int TRANSACTION_get = 8;
        static final int TRANSACTION_init = 1;
        static final int TRANSACTION_registerListener = 2;
        static final int TRANSACTION_sendMessage = 7;
        static final int TRANSACTION_ship = 4;
        static final int TRANSACTION_unregisterListener = 3;
        /**
         * Written first in every request and checked by enforceInterface, so a parcel meant for
         * another interface is rejected before any argument is read.
         */
        private static final String DESCRIPTOR = "com.ys.vending.IYsVending";

        /**
         * Registering this object under the descriptor lets queryLocalInterface find it, which is
         * what lets asInterface skip the Proxy for callers in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. When the binder is a local Stub, the object itself is
         * returned, so calls run directly with no parceling. Otherwise a new Proxy wraps the
         * remote binder on each call.
         */
        public static IYsVending asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check covers a local object registered under this descriptor that
            // does not implement the interface; such an object is treated like a remote one and
            // wrapped in a Proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IYsVending)) {
                return new Proxy(obj);
            }
            return (IYsVending) queryLocalInterface;
        }

        /**
         * Each case reads arguments in exactly the order the matching Proxy method wrote them and
         * calls the implementation. It then writes writeNoException before any result, so the
         * Proxy's readException finds a clean header. This method does not catch exceptions thrown
         * by the implementation.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // The map is rebuilt with this class's class loader, so any custom Parcelable
                    // values inside it must be loadable from that loader.
                    int init = init(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeInt(init);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    registerListener(com.ys.vending.IOnVendingListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterListener(com.ys.vending.IOnVendingListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    // The listener is read after the map, mirroring the Proxy's write order, and
                    // is rebuilt from the strong binder the caller wrote.
                    ship(data.readHashMap(getClass().getClassLoader()), com.ys.vending.IOnResultListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    doSomething(data.readHashMap(getClass().getClassLoader()), com.ys.vending.IOnResultListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    doPay(data.readHashMap(getClass().getClassLoader()), com.ys.vending.IOnResultListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    int sendMessage = sendMessage(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeInt(sendMessage);
                    return true;
                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    Map map = get(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    // The result is written even when null; writeMap marks a null map, so the
                    // Proxy's readHashMap returns null.
                    reply.writeMap(map);
                    return true;
                case 9:
                    data.enforceInterface(DESCRIPTOR);
                    deInit();
                    reply.writeNoException();
                    return true;
                // This code is answered without enforceInterface and only returns the descriptor
                // string, which lets a client ask which interface the binder serves.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed go to Binder's own handling, which returns false for codes
                    // it does not know. The Proxy treats false as its cue to try the default
                    // implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Proxy runs in the client process and holds only the remote binder, with no per-call
         * state.
         */
        private static class Proxy implements IYsVending {
            /**
             * Static and shared by every Proxy in the process; setDefaultImpl sets it at most
             * once, and nothing here clears it.
             */
            public static IYsVending sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public int init(Map map) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeMap(map);
                    // A call falls back to the default implementation only when transact returns
                    // false and a default is set. In every other case the reply is read, and
                    // readException rethrows any exception the service wrote. For example, with no
                    // default set and transact returning false, the reply is still read.
                    if (this.mRemote.transact(1, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        // The int follows the exception header, matching the writeInt after
                        // writeNoException in onTransact.
                        return reply.readInt();
                    }
                    return getDefaultImpl().init(map);
                } finally {
                    // Parcels come from a shared pool, so both are recycled in finally even when
                    // the call throws; neither may be touched afterwards.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerListener(IOnVendingListener iOnVendingListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null listener is written as a null binder rather than failing, so the
                    // service side receives a null listener.
                    data.writeStrongBinder(iOnVendingListener != null ? iOnVendingListener.asBinder() : null);
                    if (this.mRemote.transact(2, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        getDefaultImpl().registerListener(iOnVendingListener);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterListener(IOnVendingListener iOnVendingListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(iOnVendingListener != null ? iOnVendingListener.asBinder() : null);
                    if (this.mRemote.transact(3, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        getDefaultImpl().unregisterListener(iOnVendingListener);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void ship(Map map, IOnResultListener iOnResultListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeMap(map);
                    // The map is written before the listener, and onTransact reads them in that
                    // order; changing the order on only one side corrupts the call.
                    data.writeStrongBinder(iOnResultListener != null ? iOnResultListener.asBinder() : null);
                    if (this.mRemote.transact(4, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        getDefaultImpl().ship(map, iOnResultListener);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void doSomething(Map map, IOnResultListener iOnResultListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeMap(map);
                    data.writeStrongBinder(iOnResultListener != null ? iOnResultListener.asBinder() : null);
                    if (this.mRemote.transact(5, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        getDefaultImpl().doSomething(map, iOnResultListener);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void doPay(Map map, IOnResultListener iOnResultListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeMap(map);
                    data.writeStrongBinder(iOnResultListener != null ? iOnResultListener.asBinder() : null);
                    if (this.mRemote.transact(6, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        getDefaultImpl().doPay(map, iOnResultListener);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int sendMessage(Map map) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeMap(map);
                    if (this.mRemote.transact(7, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }
                    return getDefaultImpl().sendMessage(map);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Map get(Map map) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeMap(map);
                    if (this.mRemote.transact(8, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        // The Proxy's own class loader resolves values in the returned map,
                        // mirroring how the Stub reads incoming maps.
                        return reply.readHashMap(getClass().getClassLoader());
                    }
                    return getDefaultImpl().get(map);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void deInit() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // deInit sends only the interface token; no arguments follow and no result is
                    // read beyond the exception header.
                    if (this.mRemote.transact(9, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        getDefaultImpl().deInit();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * The already-set check comes first, so any call after a successful one throws
         * IllegalStateException, even with a null argument. While unset, a null argument returns
         * false and changes nothing. For example, setDefaultImpl(a) returns true, then
         * setDefaultImpl(b) throws.
         */
        public static boolean setDefaultImpl(IYsVending iYsVending) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iYsVending == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = iYsVending;
                return true;
            }
        }

        /**
         * Returns null until setDefaultImpl has succeeded once.
         */
        public static IYsVending getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Default does nothing: the int methods return 0, get returns null, and the listener and
     * action methods return without effect. It can be installed with setDefaultImpl to give Proxy
     * calls a harmless fallback.
     */
    public static class Default implements IYsVending {
        public int init(Map ysMap) throws RemoteException {
            return 0;
        }

        public void registerListener(IOnVendingListener iOnVendingListener) throws RemoteException {

        }

        public void unregisterListener(IOnVendingListener iOnVendingListener) throws RemoteException {

        }

        public void ship(Map ysMap, IOnResultListener iOnResultListener) throws RemoteException {

        }

        public void doSomething(Map ysMap, IOnResultListener iOnResultListener) throws RemoteException {

        }

        public void doPay(Map ysMap, IOnResultListener iOnResultListener) throws RemoteException {

        }

        public int sendMessage(Map ysMap) throws RemoteException {
            return 0;
        }

        public Map get(Map ysMap) throws RemoteException {
            return null;
        }

        public void deInit() throws RemoteException {
        }

        /**
         * Returns null because Default is backed by no binder, so it has nothing to hand across a
         * process boundary.
         */
        public IBinder asBinder() {
            return null;
        }
    }
}
