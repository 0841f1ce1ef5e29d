/*
 * Stand-in for the binder interface of the htc music player's playback service, as its aidl
 * would generate it; only isPlaying, the one call this app makes (see README, "Stand-ins").
 */
package com.htc.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Carries the isPlaying call across a binder. asInterface returns the object itself when it lives
 * in this process, or else a proxy that writes the descriptor, sends FIRST_CALL_TRANSACTION and
 * reads back an exception status and an int. Stub.onTransact answers that code by calling
 * isPlaying.
 */
public interface IMediaPlaybackService extends IInterface {

    boolean isPlaying() throws RemoteException;

    public static abstract class Stub extends Binder implements IMediaPlaybackService {

        private static final String DESCRIPTOR = "com.htc.music.IMediaPlaybackService";
        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * The local service itself, or a proxy that asks the remote one.
         */
        public static IMediaPlaybackService asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMediaPlaybackService) {
                return (IMediaPlaybackService) local;
            }
            return new IMediaPlaybackService() {
                public IBinder asBinder() {
                    return obj;
                }

                public boolean isPlaying() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        obj.transact(TRANSACTION_isPlaying, data, reply, 0);
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            };
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_isPlaying) {
                data.enforceInterface(DESCRIPTOR);
                boolean playing = isPlaying();
                reply.writeNoException();
                reply.writeInt(playing ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
