/*
 * Defines a Binder IPC contract for looking up contacts, group names, group sizes and the contact
 * at a position within a group. The nested Stub is the receiving side: a subclass implements the
 * eight query methods, and onTransact decodes each incoming call by its transaction code, invokes
 * the matching method on itself and writes the result into the reply. The nested Proxy is the
 * calling side: it writes the interface token and arguments into a parcel, sends it with transact
 * and rebuilds the result from the reply. Both sides must agree on the codes, the argument order
 * and the 0/1 null markers used for single Contact results.
 */
package com.qualatec.project.beem.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.DefaultContactGroupBeen;

import java.util.List;

public interface IDefaultContact extends IInterface {

    /**
     * Over Binder a null result is sent as a 0 marker, so a remote caller receives null rather
     * than an exception when nothing matches.
     */
    Contact getContact(String jid) throws RemoteException;

    List<Contact> getContactList() throws RemoteException;

    List<String> getGroupsNames() throws RemoteException;

    List<DefaultContactGroupBeen> getFirstGroupsNames() throws RemoteException;

    /**
     * The group name is passed through unchanged, and the list comes back as
     * DefaultContactGroupBeen items rebuilt from the reply.
     */
    List<DefaultContactGroupBeen> getSecondGroupsNames(String firstGroupName) throws RemoteException;

    List<DefaultContactGroupBeen> getDefaultContactGroup() throws RemoteException;

    int getGroupRosterNum(String groupName) throws RemoteException;

    /**
     * Neither the Stub nor the Proxy checks childPosition against the group size, so any range
     * check is left to the implementation.
     */
    Contact getGroupContact(String groupName, int childPosition) throws RemoteException;

    /**
     * A service subclasses Stub, implements the query methods and returns the Stub as its binder,
     * and onTransact routes remote calls to those methods.
     */
    public static abstract class Stub extends Binder implements IDefaultContact {
        private static final String DESCRIPTOR = "com.qualatec.project.beem.service.aidl.IDefaultContact";
        /**
         * Each code is shared by the onTransact switch and the matching Proxy call, so renumbering
         * one side without the other sends a call to the wrong method.
         */
        static final int TRANSACTION_getContact = 1;
        static final int TRANSACTION_getContactList = 2;
        static final int TRANSACTION_getGroupsNames = 3;
        static final int TRANSACTION_getFirstGroupsNames = 4;
        static final int TRANSACTION_getSecondGroupsNames = 5;
        static final int TRANSACTION_getDefaultContactGroup = 6;
        static final int TRANSACTION_getGroupRosterNum = 7;
        static final int TRANSACTION_getGroupContact = 8;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in the same
            // process return it directly.
            this.attachInterface(this, "com.qualatec.project.beem.service.aidl.IDefaultContact");
        }

        /**
         * A null binder gives null. A binder in the same process gives the Stub itself, so calls
         * are plain Java calls with no parceling. Any other binder is wrapped in a Proxy that
         * marshals every call.
         */
        public static IDefaultContact asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.qualatec.project.beem.service.aidl.IDefaultContact");
                return iin != null && iin instanceof IDefaultContact ? (IDefaultContact) iin : new IDefaultContact.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for the eight query codes and the interface query, and hands any other code
         * to Binder.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared by the getContact and getGroupContact cases, which both send back a single
            // optional Contact.
            Contact _result;
            List _resultList;
            switch (code) {
                case TRANSACTION_getContact:
                    // Checks the token the Proxy wrote first, so a parcel meant for another
                    // interface is rejected with a SecurityException before any argument is read.
                    data.enforceInterface("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    String jid = data.readString();
                    _result = this.getContact(jid);
                    // The no-exception header must come before the payload, because the Proxy
                    // calls readException first and reads the result only after it.
                    reply.writeNoException();
                    // A null contact is sent as a single int 0, while a contact is sent as 1
                    // followed by its fields. The Proxy reads the marker and calls Contact.CREATOR
                    // only when it is non-zero.
                    if (_result != null) {
                        reply.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return
                        // value rather than an argument.
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_getContactList:
                    data.enforceInterface("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    _resultList = this.getContactList();
                    reply.writeNoException();
                    // writeTypedList writes the count and then each element, and a null list is
                    // written as -1, which createTypedArrayList on the Proxy turns back into null.
                    reply.writeTypedList(_resultList);
                    return true;
                case TRANSACTION_getGroupsNames:
                    data.enforceInterface("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    List<String> _groupNames = this.getGroupsNames();
                    reply.writeNoException();
                    // A string list is sent with its count first, so an empty list reaches the
                    // caller as an empty list rather than null.
                    reply.writeStringList(_groupNames);
                    return true;
                case TRANSACTION_getFirstGroupsNames:
                    data.enforceInterface("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    _resultList = this.getFirstGroupsNames();
                    reply.writeNoException();
                    reply.writeTypedList(_resultList);
                    return true;
                case TRANSACTION_getSecondGroupsNames:
                    data.enforceInterface("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    String firstGroupName = data.readString();
                    _resultList = this.getSecondGroupsNames(firstGroupName);
                    reply.writeNoException();
                    reply.writeTypedList(_resultList);
                    return true;
                case TRANSACTION_getDefaultContactGroup:
                    data.enforceInterface("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    _resultList = this.getDefaultContactGroup();
                    reply.writeNoException();
                    reply.writeTypedList(_resultList);
                    return true;
                case TRANSACTION_getGroupRosterNum:
                    data.enforceInterface("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    String rosterGroupName = data.readString();
                    // The count is written as a bare int with no marker, so the caller always gets
                    // a number.
                    int _rosterNum = this.getGroupRosterNum(rosterGroupName);
                    reply.writeNoException();
                    reply.writeInt(_rosterNum);
                    return true;
                case TRANSACTION_getGroupContact:
                    data.enforceInterface("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    String contactGroupName = data.readString();
                    // The int is read after the string because the Proxy writes the group name
                    // first. For example, getGroupContact("Friends", 2) arrives here as "Friends"
                    // and then 2.
                    int childPosition = data.readInt();
                    _result = this.getGroupContact(contactGroupName, childPosition);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                // Answers the framework's descriptor query with the interface name, so the caller
                // can see which interface this binder serves.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The Proxy is the calling side for a binder in another process, and every call it makes
         * goes through mRemote.transact.
         */
        private static class Proxy implements IDefaultContact {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.qualatec.project.beem.service.aidl.IDefaultContact";
            }

            public Contact getContact(String jid) throws RemoteException {
                // Both parcels come from the platform pool and are recycled in the finally block,
                // including when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                Contact _result;
                try {
                    _data.writeInterfaceToken("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    _data.writeString(jid);
                    // Flags 0 makes this a two-way call, so it blocks until the remote onTransact
                    // has written the reply.
                    this.mRemote.transact(Stub.TRANSACTION_getContact, _data, _reply, 0);
                    // This rethrows an exception that the remote side reported in the reply, and
                    // otherwise consumes the no-exception header so the payload read starts in the
                    // right place.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = Contact.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public List<Contact> getContactList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<Contact> _result;
                try {
                    _data.writeInterfaceToken("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    this.mRemote.transact(Stub.TRANSACTION_getContactList, _data, _reply, 0);
                    _reply.readException();
                    // This rebuilds a new ArrayList of Contact from the count and elements, and
                    // gives null if the remote side sent a null list.
                    _result = _reply.createTypedArrayList(Contact.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public List<String> getGroupsNames() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<String> _result;
                try {
                    _data.writeInterfaceToken("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    this.mRemote.transact(Stub.TRANSACTION_getGroupsNames, _data, _reply, 0);
                    _reply.readException();
                    // The list is rebuilt from the count and strings that writeStringList wrote on
                    // the Stub side.
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public List<DefaultContactGroupBeen> getFirstGroupsNames() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<DefaultContactGroupBeen> _result;
                try {
                    _data.writeInterfaceToken("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    this.mRemote.transact(Stub.TRANSACTION_getFirstGroupsNames, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(DefaultContactGroupBeen.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public List<DefaultContactGroupBeen> getSecondGroupsNames(String firstgroupname) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<DefaultContactGroupBeen> _result;
                try {
                    _data.writeInterfaceToken("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    // The single string argument is the only payload after the token, which
                    // matches the one readString in the Stub case.
                    _data.writeString(firstgroupname);
                    this.mRemote.transact(Stub.TRANSACTION_getSecondGroupsNames, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(DefaultContactGroupBeen.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public List<DefaultContactGroupBeen> getDefaultContactGroup() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<DefaultContactGroupBeen> _result;
                try {
                    _data.writeInterfaceToken("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    this.mRemote.transact(Stub.TRANSACTION_getDefaultContactGroup, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(DefaultContactGroupBeen.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public int getGroupRosterNum(String group) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    _data.writeString(group);
                    this.mRemote.transact(Stub.TRANSACTION_getGroupRosterNum, _data, _reply, 0);
                    _reply.readException();
                    // The count is read directly because the Stub writes it with no null marker.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public Contact getGroupContact(String groupname, int position) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                Contact _result;
                try {
                    _data.writeInterfaceToken("com.qualatec.project.beem.service.aidl.IDefaultContact");
                    _data.writeString(groupname);
                    // The position goes after the name because the Stub reads the string first and
                    // then the int, and swapping the two writes would corrupt both values.
                    _data.writeInt(position);
                    this.mRemote.transact(Stub.TRANSACTION_getGroupContact, _data, _reply, 0);
                    _reply.readException();
                    // This mirrors the Stub's 0/1 marker: 0 gives null and any other value reads a
                    // Contact.
                    if (0 != _reply.readInt()) {
                        _result = Contact.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
