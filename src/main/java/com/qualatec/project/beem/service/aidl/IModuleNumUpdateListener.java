/*
 * Defines a one-method Binder contract for passing an id and a number, both as strings. The Stub
 * decodes the call and invokes updateWithNewNum on itself. The Proxy sends the two strings in that
 * order and blocks until the reply arrives.
 */
package com.qualatec.project.beem.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IModuleNumUpdateListener extends IInterface {

    /**
     * Both values travel as strings, so no numeric parsing or range checking happens in the Binder
     * layer.
     */
    void updateWithNewNum(String id, String num) throws RemoteException;

    public static abstract class Stub extends Binder implements IModuleNumUpdateListener {
        private static final String DESCRIPTOR = "com.qualatec.project.beem.service.aidl.IModuleNumUpdateListener";
        static final int TRANSACTION_updateWithNewNum = 1;

        public Stub() {
            this.attachInterface(this, "com.qualatec.project.beem.service.aidl.IModuleNumUpdateListener");
        }

        /**
         * This returns null for a null binder, the local Stub in the same process, and a Proxy
         * otherwise.
         */
        public static IModuleNumUpdateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.qualatec.project.beem.service.aidl.IModuleNumUpdateListener");
                return iin != null && iin instanceof IModuleNumUpdateListener ? (IModuleNumUpdateListener) iin : new IModuleNumUpdateListener.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_updateWithNewNum:
                    data.enforceInterface("com.qualatec.project.beem.service.aidl.IModuleNumUpdateListener");
                    // The id is read before the number because the Proxy writes modulename first
                    // and newnum second.
                    String _id = data.readString();
                    String _num = data.readString();
                    this.updateWithNewNum(_id, _num);
                    // The reply carries only the no-exception header, since the method returns
                    // nothing.
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.qualatec.project.beem.service.aidl.IModuleNumUpdateListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IModuleNumUpdateListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.qualatec.project.beem.service.aidl.IModuleNumUpdateListener";
            }

            /**
             * Writes the token and then the two strings, sends them with a blocking transact, and
             * rethrows any exception reported back. Both parcels are recycled whether or not the
             * call succeeds.
             */
            public void updateWithNewNum(String modulename, String newnum) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.qualatec.project.beem.service.aidl.IModuleNumUpdateListener");
                    _data.writeString(modulename);
                    _data.writeString(newnum);
                    // Flags 0 makes this a two-way call, so it waits for updateWithNewNum to
                    // return on the receiving side.
                    this.mRemote.transact(Stub.TRANSACTION_updateWithNewNum, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
