/*
 * Defines a five-call Binder interface and its plumbing: Stub is the base a service extends to
 * receive calls, and Proxy forwards calls to a remote binder. Each Proxy method writes the
 * interface token, sends a numbered transaction, checks the reply for a remote exception, then
 * reads its result. onTransact mirrors this by checking the token, calling the local method, and
 * writing no-exception before the result. The numbers must agree on both sides: 1 getData, 2
 * getName, 3 refresh, 4 getCount, 5 getLabel.
 */
package com.jx.launcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DataController extends IInterface {
    byte[] getData() throws RemoteException;

    String getLabel() throws RemoteException;

    String getName() throws RemoteException;

    int getCount() throws RemoteException;

    void refresh() throws RemoteException;

    /**
     * Leaves the five data methods abstract, so a concrete subclass supplies them.
     */
    static abstract class Stub extends Binder implements DataController {

        static class Proxy implements DataController {
            /**
             * Binder handle of the remote object; every call goes through its transact.
             */
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final byte[] getData() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.jx.launcher.DataController");
                    // Flags 0 makes this a two-way call that blocks until the reply parcel is
                    // filled.
                    this.remote.transact(1, parcel, reply, 0);
                    // Must run before reading the result: it rethrows an exception the remote side
                    // recorded, and the no-exception marker written by onTransact precedes the
                    // payload.
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    // Recycled in finally so both pooled parcels are released even when transact
                    // or readException throws.
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final String getName() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.jx.launcher.DataController");
                    this.remote.transact(2, parcel, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void refresh() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.jx.launcher.DataController");
                    // No result is read, but the reply still carries the exception status, so the
                    // call waits for it.
                    this.remote.transact(3, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int getCount() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.jx.launcher.DataController");
                    this.remote.transact(4, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final String getLabel() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.jx.launcher.DataController");
                    this.remote.transact(5, parcel, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor, which lets asInterface find it through
            // queryLocalInterface in the same process.
            attachInterface(this, "com.jx.launcher.DataController");
        }

        public static DataController asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.jx.launcher.DataController");
            // A local object of this type is returned directly, skipping parceling; anything else,
            // such as a binder from another process, is wrapped in a Proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof DataController)) ? new Proxy(binder) : (DataController) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Throws SecurityException when the token written by the caller names a
                    // different interface.
                    parcel.enforceInterface("com.jx.launcher.DataController");
                    byte[] data = getData();
                    reply.writeNoException();
                    // writeByteArray also encodes null, which createByteArray on the Proxy side
                    // turns back into null.
                    reply.writeByteArray(data);
                    return true;
                case 2:
                    parcel.enforceInterface("com.jx.launcher.DataController");
                    String name = getName();
                    reply.writeNoException();
                    reply.writeString(name);
                    return true;
                case 3:
                    parcel.enforceInterface("com.jx.launcher.DataController");
                    refresh();
                    reply.writeNoException();
                    return true;
                case 4:
                    parcel.enforceInterface("com.jx.launcher.DataController");
                    int count = getCount();
                    reply.writeNoException();
                    reply.writeInt(count);
                    return true;
                case 5:
                    parcel.enforceInterface("com.jx.launcher.DataController");
                    String label = getLabel();
                    reply.writeNoException();
                    reply.writeString(label);
                    return true;
                // Answers the framework's descriptor query without a token check.
                case IBinder.INTERFACE_TRANSACTION /*1598968902*/:
                    reply.writeString("com.jx.launcher.DataController");
                    return true;
                default:
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, parcel, reply, flags);
            }
        }
    }
}
