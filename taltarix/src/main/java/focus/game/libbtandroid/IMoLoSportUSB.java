/*
 * Binder interface between a client and the bike service. A client passes the IBinder it got from
 * binding to Stub.asInterface: in the service's own process that yields the service object itself,
 * elsewhere a Proxy that writes the interface token and arguments into a Parcel, transacts with a
 * numbered code and reads the reply. On the service side Stub.onTransact checks the token, reads
 * the arguments in the order the Proxy wrote them, calls the implementation and writes the status
 * and result. Subscribe also carries the caller's IUSBServiceEventHandler binder so the service
 * can call back.
 */
package focus.game.libbtandroid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMoLoSportUSB extends IInterface 
{
	/**
	 * The handler travels as a binder; a null handler arrives on the service side as null, since
	 * asInterface returns null for a null binder.
	 */
	public void Subscribe(String szPackageName, IUSBServiceEventHandler pkHandler) throws android.os.RemoteException;
	public void CancelSubscribe(String szPackageName) throws android.os.RemoteException;
	public int GetTurnValue(String szPackageName) throws android.os.RemoteException;
	public int GetSpeedValue(String szPackageName) throws android.os.RemoteException;
	public int GetButtonState(String szPackageName) throws android.os.RemoteException;
	/**
	 * Unlike the others it takes no package name, so its call carries only the interface token.
	 */
	public String GetBikeID() throws android.os.RemoteException;
	
	public abstract static class Stub extends Binder implements IMoLoSportUSB 
	{
		/**
		 * Written as the first item of every call and checked by enforceInterface; both sides must
		 * use the same string.
		 */
		private static final String DESCRIPTOR = "focus.game.libbtandroid.IMoLoSportUSB";
		
		public Stub()
		{
			// Registers this object under the descriptor so queryLocalInterface finds it and
			// asInterface returns it directly, without a Proxy, inside the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		// Cast an IBinder object into an IMoLoSportUSB interface, 
		// generating a proxy if needed.
		public static IMoLoSportUSB asInterface(IBinder obj)
		{
			if ((obj == null)) 
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)&&(iin instanceof IMoLoSportUSB))) 
			{
				return ((IMoLoSportUSB) iin);
			}
			return new Proxy(obj);
		}
		@Override
		public IBinder asBinder() 
		{
			return this;
		}
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException 
		{
			switch (code)
			{
        		case INTERFACE_TRANSACTION:
        		{
        			// Answers a descriptor query; no token is checked for it.
        			reply.writeString(DESCRIPTOR);
        			return true;
	        	}
	        	case TRANSACTION_Subscribe :
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		String szPackageName = data.readString();
	        		this.Subscribe(szPackageName, IUSBServiceEventHandler.Stub.asInterface(data.readStrongBinder()));
	        		reply.writeNoException();
	        		return true;
	        	}
	        	case TRANSACTION_CancelSubscribe :
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		this.CancelSubscribe(data.readString());
	        		reply.writeNoException();
	        		return true;
	        	}
	        	case TRANSACTION_GetTurnValue :
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		int iValue = this.GetTurnValue(data.readString());
	        		reply.writeNoException();
	        		reply.writeInt(iValue);
	        		return true;
	        	}
	        	case TRANSACTION_GetSpeedValue :
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		int iValue = this.GetSpeedValue(data.readString());
	        		reply.writeNoException();
	        		reply.writeInt(iValue);
	        		return true;
	        	}
	        	case TRANSACTION_GetButtonState :
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		int iValue = this.GetButtonState(data.readString());
	        		reply.writeNoException();
	        		reply.writeInt(iValue);
	        		return true;
	        	}
	        	case TRANSACTION_GetBikeID :
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		String szBikeID = this.GetBikeID();
	        		reply.writeNoException();
	        		reply.writeString(szBikeID);
	        		return true;
	        	}
	        }
	        // Codes not handled here fall to Binder's own handling.
	        return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IMoLoSportUSB 
		{
			private IBinder mRemote;
			Proxy(IBinder remote) 
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() 
			{
				return mRemote;
			}
			
			public String getInterfaceDescriptor() 
			{
		        return DESCRIPTOR;
		    }

			@Override
			public void Subscribe(String szPackageName, IUSBServiceEventHandler pkHandler) throws RemoteException 
			{
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try 
	            {
	            	_data.writeInterfaceToken(DESCRIPTOR);
                	_data.writeString(szPackageName);
                	_data.writeStrongBinder((pkHandler != null) ? pkHandler.asBinder() : null);
                    // Flag 0 makes a two-way call: the thread blocks until the service has
                    // answered.
                    mRemote.transact(Stub.TRANSACTION_Subscribe, _data, _reply, 0);
                    // Rethrows an exception the service side recorded in the reply;
                    // writeNoException there marks success.
                    _reply.readException();
	            } 
	            finally 
	            {
	                // Both parcels go back to the pool even when the call throws.
	                _reply.recycle();
	                _data.recycle();
	            }
			}
			
			@Override
			public void CancelSubscribe(String szPackageName) throws RemoteException 
			{
				Call(Stub.TRANSACTION_CancelSubscribe, szPackageName).recycle();
			}
			
			@Override
			public int GetTurnValue(String szPackageName) throws RemoteException 
			{
				return ReadInt(Call(Stub.TRANSACTION_GetTurnValue, szPackageName));
			}
			
			@Override
			public int GetSpeedValue(String szPackageName) throws RemoteException 
			{
				return ReadInt(Call(Stub.TRANSACTION_GetSpeedValue, szPackageName));
			}
			
			@Override
			public int GetButtonState(String szPackageName) throws RemoteException 
			{
				return ReadInt(Call(Stub.TRANSACTION_GetButtonState, szPackageName));
			}
			
			@Override
			public String GetBikeID() throws RemoteException 
			{
				// A null name makes Call write only the token, matching onTransact, which reads no
				// string for this code.
				Parcel _reply = Call(Stub.TRANSACTION_GetBikeID, null);
				try 
				{
					return _reply.readString();
				}
				finally 
				{
					_reply.recycle();
				}
			}
			
			// Sends one call with an optional package name; the caller reads and recycles the reply.
			private Parcel Call(int iCode, String szPackageName) throws RemoteException 
			{
				// If the call throws RemoteException the reply is recycled here before rethrowing;
				// the request parcel is recycled in every case.
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try 
	            {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	            	if (szPackageName != null)
	            		_data.writeString(szPackageName);
                    mRemote.transact(iCode, _data, _reply, 0);
                    _reply.readException();
                    return _reply;
	            } 
	            catch (RemoteException e)
	            {
	            	_reply.recycle();
	            	throw e;
	            }
	            finally 
	            {
	                _data.recycle();
	            }
			}
			
			/**
			 * Reads the single int result and recycles the reply even if the read throws.
			 */
			private int ReadInt(Parcel _reply)
			{
				try 
				{
					return _reply.readInt();
				}
				finally 
				{
					_reply.recycle();
				}
			}
		}
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in declaration order; client and service must
		 * share this numbering, since reordering would make one side run another method.
		 */
		static final int TRANSACTION_Subscribe = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_CancelSubscribe = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_GetTurnValue = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_GetSpeedValue = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_GetButtonState = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_GetBikeID = (IBinder.FIRST_CALL_TRANSACTION + 5);
	}
}
