/*
 * Binder interface for the events the bike service sends back to a subscriber. The subscriber
 * implements Stub and hands it over in IMoLoSportUSB.Subscribe; the service turns the received
 * binder into this interface with asInterface and calls it, through a Proxy when the subscriber
 * lives in another process. The calls carry no arguments, only the interface token, and return
 * nothing but the exception status.
 */
package focus.game.libbtandroid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUSBServiceEventHandler extends IInterface 
{
	public void OnConnectSucceed() throws android.os.RemoteException;
	public void OnConnectFailed() throws android.os.RemoteException;
	public void OnDetached() throws android.os.RemoteException;
	
	public abstract static class Stub extends Binder implements IUSBServiceEventHandler 
	{
		private static final String DESCRIPTOR = "focus.game.libbtandroid.IUSBServiceEventHandler";
		
		public Stub()
		{
			// As in the service interface, lets asInterface hand back this object directly within
			// one process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		// Cast an IBinder object into an IUSBServiceEventHandler interface, 
		// generating a proxy if needed.
		public static IUSBServiceEventHandler asInterface(IBinder obj)
		{
			if ((obj == null)) 
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)&&(iin instanceof IUSBServiceEventHandler))) 
			{
				return ((IUSBServiceEventHandler) iin);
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
        			reply.writeString(DESCRIPTOR);
        			return true;
	        	}
	        	case TRANSACTION_OnConnectSucceed :
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		this.OnConnectSucceed();
	        		reply.writeNoException();
	        		return true;
	        	}
	        	case TRANSACTION_OnConnectFailed :
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		this.OnConnectFailed();
	        		reply.writeNoException();
	        		return true;
	        	}
	        	case TRANSACTION_OnDetached :
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		this.OnDetached();
	        		reply.writeNoException();
	        		return true;
	        	}
	        }
	        // Unknown codes go to Binder's default handling.
	        return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IUSBServiceEventHandler 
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
			public void OnConnectSucceed() throws RemoteException 
			{
				Call(Stub.TRANSACTION_OnConnectSucceed);
			}
			
			@Override
			public void OnConnectFailed() throws RemoteException 
			{
				Call(Stub.TRANSACTION_OnConnectFailed);
			}
			
			@Override
			public void OnDetached() throws RemoteException 
			{
				Call(Stub.TRANSACTION_OnDetached);
			}
			
			/**
			 * A blocking two-way call; the service's calling thread waits until the subscriber's
			 * method returns, and a failure in it comes back as an exception from readException.
			 */
			private void Call(int iCode) throws RemoteException 
			{
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try 
	            {
	            	_data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(iCode, _data, _reply, 0);
                    _reply.readException();
	            } 
	            finally 
	            {
	                _reply.recycle();
	                _data.recycle();
	            }
			}
		}
		/**
		 * Must stay in this order on both sides; the numbers are what identifies each event.
		 */
		static final int TRANSACTION_OnConnectSucceed = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_OnConnectFailed = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_OnDetached = (IBinder.FIRST_CALL_TRANSACTION + 2);
	}
}
