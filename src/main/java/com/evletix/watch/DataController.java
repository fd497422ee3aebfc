package com.evletix.watch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the watch host. The descriptor string and code 1 must match on both sides,
 * or calls fail enforceInterface or reach the wrong method.
 */
public interface DataController extends IInterface {
    int getCount() throws RemoteException;

    static abstract class Stub extends Binder implements DataController {

        /**
         * Client side: getCount packs the call into a blocking transact on the remote binder and
         * unpacks the reply.
         */
        static class Proxy implements DataController {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final int getCount() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.evletix.watch.DataController");
                    this.remote.transact(1, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }

        /**
         * Registers this object as the local implementation, so asInterface in the same process
         * returns it directly.
         */
        public Stub() {
            attachInterface(this, "com.evletix.watch.DataController");
        }

        public static DataController asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.evletix.watch.DataController");
            // A binder from another process gets a Proxy. A same-process object is used as-is.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof DataController)) ? new Proxy(binder) : (DataController) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    parcel.enforceInterface("com.evletix.watch.DataController");
                    int count = getCount();
                    reply.writeNoException();
                    reply.writeInt(count);
                    return true;
                // Descriptor queries are answered without a token check.
                case IBinder.INTERFACE_TRANSACTION /*1598968902*/:
                    reply.writeString("com.evletix.watch.DataController");
                    return true;
                default:
                    return super.onTransact(code, parcel, reply, flags);
            }
        }
    }
}
