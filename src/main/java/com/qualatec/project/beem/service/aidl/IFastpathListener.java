/*
 * Defines a two-method Binder contract whose calls carry two strings each and return only a
 * success-or-exception status. The Stub decodes each incoming call by its transaction code and
 * invokes the matching method on itself. The Proxy writes the token and both strings in the same
 * order and then waits for the reply. asInterface chooses between the local object and a Proxy.
 */
package com.qualatec.project.beem.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFastpathListener extends IInterface {

    void onQueueStatus(String time, String position) throws RemoteException;

    void onInviteWebChatConference(String conferenceJID, String workgroupJID) throws RemoteException;

    /**
     * The receiving object subclasses Stub and implements the two callbacks, and calls reach it
     * through onTransact.
     */
    public static abstract class Stub extends Binder implements IFastpathListener {
        private static final String DESCRIPTOR = "com.qualatec.project.beem.service.aidl.IFastpathListener";
        /**
         * The codes of the calls: onTransact answers them, and the Proxy below passes them to transact.
         */
        static final int TRANSACTION_onQueueStatus = 1;
        static final int TRANSACTION_onInviteWebChatConference = 2;

        public Stub() {
            this.attachInterface(this, "com.qualatec.project.beem.service.aidl.IFastpathListener");
        }

        /**
         * This returns null for a null binder, the local Stub when the binder is in this process,
         * and a Proxy otherwise.
         */
        public static IFastpathListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.qualatec.project.beem.service.aidl.IFastpathListener");
                return iin != null && iin instanceof IFastpathListener ? (IFastpathListener) iin : new IFastpathListener.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Unknown codes go to Binder's default handling, while the two callback codes and the
         * interface query return true.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onQueueStatus:
                    // A parcel whose leading token names another interface is rejected here,
                    // before any string is read.
                    data.enforceInterface("com.qualatec.project.beem.service.aidl.IFastpathListener");
                    // The two strings are read in the order the Proxy wrote them, time first and
                    // then position, so swapping them would swap the values.
                    String _time = data.readString();
                    String _position = data.readString();
                    this.onQueueStatus(_time, _position);
                    // There is no return payload, so the reply holds only the no-exception header
                    // that the Proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onInviteWebChatConference:
                    data.enforceInterface("com.qualatec.project.beem.service.aidl.IFastpathListener");
                    String _conferenceJid = data.readString();
                    String _workgroupJid = data.readString();
                    this.onInviteWebChatConference(_conferenceJid, _workgroupJid);
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.qualatec.project.beem.service.aidl.IFastpathListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The calling side for a binder in another process: each method writes its arguments,
         * sends them through mRemote.transact and then checks the reply for an exception.
         */
        private static class Proxy implements IFastpathListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.qualatec.project.beem.service.aidl.IFastpathListener";
            }

            public void onQueueStatus(String time, String position) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.qualatec.project.beem.service.aidl.IFastpathListener");
                    _data.writeString(time);
                    _data.writeString(position);
                    // Flags 0 makes this call block until the receiving side finishes
                    // onQueueStatus.
                    this.mRemote.transact(Stub.TRANSACTION_onQueueStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onInviteWebChatConference(String conferenceJID, String workgroupJID) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.qualatec.project.beem.service.aidl.IFastpathListener");
                    _data.writeString(conferenceJID);
                    _data.writeString(workgroupJID);
                    this.mRemote.transact(Stub.TRANSACTION_onInviteWebChatConference, _data, _reply, 0);
                    // Any exception that the receiving side wrote into the reply is rethrown here.
                    // Both parcels are then recycled in the finally block.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
