/*
 * Binder interface to the game download service. A client obtains it with Stub.asInterface on the
 * service binder, then calls StartReceivingData with a game list and a callback binder, keeping
 * the returned ID to hand to StopReceivingData later; AddDownloadJob, CancelDownloadJob and
 * Install act on one game by ID. Each Proxy method writes the interface token and its arguments,
 * makes a blocking transact and reads the exception status and any result; Stub.onTransact reads
 * the same values in the same order, calls the service's implementation and writes the answer
 * back. Booleans cross the binder as an int.
 */
package taltarix.game.downloadservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadService extends IInterface 
{
	/**
	 * The returned ID is the handle StopReceivingData takes to end that subscription.
	 */
	public int StartReceivingData(String szGameList, IDownloadServiceCallback pkCallback) throws android.os.RemoteException;
	public void StopReceivingData(int iCallbackID) throws android.os.RemoteException;
	public boolean AddDownloadJob(String szGameID, String szAPKName) throws android.os.RemoteException;
	public void CancelDownloadJob(String szGameID) throws android.os.RemoteException;
	public void Install(String szGameID, String szAPKName) throws android.os.RemoteException;
	
	public abstract static class Stub extends Binder implements IDownloadService 
	{
		/**
		 * Written first in every request and checked by enforceInterface; if client and service
		 * copies differ, every call fails.
		 */
		private static final String DESCRIPTOR = "taltarix.game.downloadservice.IDownloadService";
		
		public Stub()
		{
			// Lets asInterface return this object directly, with no Proxy, when client and service
			// share a process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		// Cast an IBinder object into an IDownloadService interface, 
		// generating a proxy if needed.
		public static IDownloadService asInterface(IBinder obj)
		{
			if ((obj == null)) 
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof check keeps a local object of another type registered under this
			// descriptor from being cast.
			if (((iin != null)&&(iin instanceof IDownloadService))) 
			{
				return ((IDownloadService) iin);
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
	        	case TRANSACTION_StartReceivingData ://开始接收游戏状态
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		String szGameList = data.readString();
	        		// The callback binder comes after the list, as Proxy writes them; a null
	        		// binder becomes a null callback.
	        		IDownloadServiceCallback pkCallback = IDownloadServiceCallback.Stub.asInterface(data.readStrongBinder());
	        		int iCallbackID = this.StartReceivingData(szGameList, pkCallback);
	        		reply.writeNoException();
	        		// Written after the status, the order Proxy reads them in.
	        		reply.writeInt(iCallbackID);
	        		return true;
	        	}
	        	case TRANSACTION_StopReceivingData ://停止接收
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		int iCallbackID = data.readInt();
	        		this.StopReceivingData(iCallbackID);
	        		reply.writeNoException();
	        		return true;
	        	}
	        	case TRANSACTION_AddDownloadJob ://加入下载任务
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		String szGameID = data.readString();
	        		String szAPKName = data.readString();
	        		boolean bSucceed = this.AddDownloadJob(szGameID, szAPKName);
	        		reply.writeNoException();
	        		// true goes out as 1 and false as 0.
	        		reply.writeInt(bSucceed ? 1 : 0);
	        		return true;
	        	}
	        	case TRANSACTION_CancelDownloadJob ://取消下载任务
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		String szGameID = data.readString();
	        		this.CancelDownloadJob(szGameID);
	        		reply.writeNoException();
	        		return true;
	        	}
	        	case TRANSACTION_Install ://安装游戏
	        	{
	        		data.enforceInterface(DESCRIPTOR);
	        		String szGameID = data.readString();
	        		String szAPKName = data.readString();
	        		this.Install(szGameID, szAPKName);
	        		reply.writeNoException();
	        		return true;
	        	}
	        }
	        // Codes not handled above go to Binder's default handling.
	        return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IDownloadService 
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
			public int StartReceivingData(String szGameList, IDownloadServiceCallback pkCallback) throws RemoteException 
			{
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try 
	            {
	            	_data.writeInterfaceToken(DESCRIPTOR);
                	_data.writeString(szGameList);
                	// Sending the callback as a binder lets the service call back into this
                	// process; null is sent as a null binder.
                	_data.writeStrongBinder((pkCallback != null) ? pkCallback.asBinder() : null);
                    // Flag 0 is a two-way call, so this blocks until the service replies.
                    mRemote.transact(Stub.TRANSACTION_StartReceivingData, _data, _reply, 0);
                    // A failure raised in the service is rethrown here before any result is read.
                    _reply.readException();
                    return _reply.readInt();
	            } 
	            finally 
	            {
	                // Recycled in finally so both parcels return to the pool even when the call
	                // throws.
	                _reply.recycle();
	                _data.recycle();
	            }
			}
			
			@Override
			public void StopReceivingData(int iCallbackID) throws RemoteException 
			{
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try 
	            {
	            	_data.writeInterfaceToken(DESCRIPTOR);
                	_data.writeInt(iCallbackID);
                    mRemote.transact(Stub.TRANSACTION_StopReceivingData, _data, _reply, 0);
                    _reply.readException();
	            } 
	            finally 
	            {
	                _reply.recycle();
	                _data.recycle();
	            }
			}
			
			@Override
			public boolean AddDownloadJob(String szGameID, String szAPKName) throws RemoteException 
			{
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try 
	            {
	            	_data.writeInterfaceToken(DESCRIPTOR);
                	_data.writeString(szGameID);
                	_data.writeString(szAPKName);
                    mRemote.transact(Stub.TRANSACTION_AddDownloadJob, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true.
                    return (0 != _reply.readInt());
	            } 
	            finally 
	            {
	                _reply.recycle();
	                _data.recycle();
	            }
			}
			
			@Override
			public void CancelDownloadJob(String szGameID) throws RemoteException 
			{
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try 
	            {
	            	_data.writeInterfaceToken(DESCRIPTOR);
                	_data.writeString(szGameID);
                    mRemote.transact(Stub.TRANSACTION_CancelDownloadJob, _data, _reply, 0);
                    _reply.readException();
	            } 
	            finally 
	            {
	                _reply.recycle();
	                _data.recycle();
	            }
			}
			
			@Override
			public void Install(String szGameID, String szAPKName) throws RemoteException 
			{
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try 
	            {
	            	_data.writeInterfaceToken(DESCRIPTOR);
                	_data.writeString(szGameID);
                	// Same order, game ID then APK name, as onTransact reads them.
                	_data.writeString(szAPKName);
                    mRemote.transact(Stub.TRANSACTION_Install, _data, _reply, 0);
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
		 * Numbered from FIRST_CALL_TRANSACTION in declaration order; client and service must be
		 * built with the same list, or a code would run another method.
		 */
		static final int TRANSACTION_StartReceivingData = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_StopReceivingData = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_AddDownloadJob = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_CancelDownloadJob = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_Install = (IBinder.FIRST_CALL_TRANSACTION + 4);
	}
}
