/*
 * Defines a Binder IPC contract with three calls: start cycling, ask whether cycling is active,
 * and hand over a photo path with its timestamp. A service extends the abstract Stub, whose
 * onTransact unpacks each incoming Parcel by transaction code and runs the matching method.
 * Clients get an ICyclingConnection through asInterface, which returns the Stub object itself when
 * it lives in the caller's process and otherwise wraps the binder in Proxy. Proxy writes the
 * interface token and arguments into a Parcel, sends it with transact and rethrows any remote
 * exception through readException. Both sides must agree on the transaction codes and on argument
 * order.
 */
package com.talletia.service;

public interface ICyclingConnection extends android.os.IInterface {
	
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			com.talletia.service.ICyclingConnection {
		/**
		 * Each Proxy call writes this token and each onTransact case checks it with
		 * enforceInterface; it is also the key for queryLocalInterface, so a mismatch between
		 * client and service makes every call fail the token check.
		 */
		private static final java.lang.String DESCRIPTOR = "com.talletia.service.ICyclingConnection";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.talletia.service.ICyclingConnection
		 * interface, generating a proxy if needed.
		 */
		public static com.talletia.service.ICyclingConnection asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// queryLocalInterface gives a result only for a Stub attached under DESCRIPTOR in this
			// process, so calls then run directly without any Parcel marshalling.
			if (((iin != null) && (iin instanceof com.talletia.service.ICyclingConnection))) {
				return ((com.talletia.service.ICyclingConnection) iin);
			}
			return new com.talletia.service.ICyclingConnection.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			// The descriptor query is answered without enforceInterface, since the caller is
			// asking which interface this binder implements.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_startCycling: {
				data.enforceInterface(DESCRIPTOR);
				this.startCycling();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_checkCyclingState: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.checkCyclingState();
				reply.writeNoException();
				// The boolean travels as an int, 1 or 0; Proxy turns any non-zero value back into
				// true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_addPhoto: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				// Arguments are read in the same order the Proxy writes them: path, then timestamp.
				_arg0 = data.readString();
				long _arg1;
				_arg1 = data.readLong();
				this.addPhoto(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				com.talletia.service.ICyclingConnection {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void startCycling() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_startCycling, _data,
							_reply, 0);
					// readException rethrows an exception the Stub side wrote in place of
					// writeNoException, so a remote failure surfaces here as a local throw.
					_reply.readException();
				} finally {
					// The finally block recycles both Parcels even when transact throws
					// RemoteException; flags 0 makes the call two-way, blocking until the Stub
					// replies.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean checkCyclingState() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_checkCyclingState,
							_data, _reply, 0);
					_reply.readException();
					// Results are read only after readException, matching the order onTransact
					// writes them: the no-exception marker first, then the int.
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void addPhoto(java.lang.String path, long timestamp)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(path);
					_data.writeLong(timestamp);
					mRemote.transact(Stub.TRANSACTION_addPhoto, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION (0, 1, 2), so client and service builds
		 * must use the same numbering or calls reach the wrong method.
		 */
		static final int TRANSACTION_startCycling = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_checkCyclingState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_addPhoto = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
	}

	public void startCycling() throws android.os.RemoteException;

	public boolean checkCyclingState() throws android.os.RemoteException;

	public void addPhoto(java.lang.String path, long timestamp)
			throws android.os.RemoteException;
}
