/*
 * Defines four download notifications carried over Binder between processes. Stub is the receiving
 * side: onTransact matches a transaction code, checks the interface token, reads the arguments and
 * calls the matching method. Proxy is the sending side: it writes the token and arguments into a
 * Parcel, makes a blocking transact call and rethrows any exception the remote side reported.
 * asInterface picks between them, returning the local object in the same process and a Proxy
 * otherwise. Proxy's write order and Stub's read order must match for every method.
 */
package taltarix.game.downloadservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadServiceCallback extends IInterface 
{
	public void OnFirstDataReceived(String szAllGamesState) throws android.os.RemoteException;
	public void OnProgressChange(String szGameID, int iProgress) throws android.os.RemoteException;
	public void OnDownloadFailed(String szGameID) throws android.os.RemoteException;
	public void OnDownloadSucceed(String szGameID) throws android.os.RemoteException;
	
	public abstract static class Stub extends Binder implements IDownloadServiceCallback 
	{
		/**
		 * Both sides must use this exact string; Proxy writes it as the interface token, and Stub
		 * checks it with enforceInterface.
		 */
		private static final String DESCRIPTOR = "taltarix.game.downloadservice.IDownloadServiceCallback";
		
		public Stub()
		{
			// Registering here lets queryLocalInterface return this object to callers in the same
			// process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		// Cast an IBinder object into an IDownloadServiceCallback interface, 
		// generating a proxy if needed.
		public static IDownloadServiceCallback asInterface(IBinder obj)
		{
			// A null binder yields null rather than a Proxy.
			if ((obj == null)) 
			{
				return null;
			}
			// When the binder lives in this process, calls go straight to the object without
			// parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)&&(iin instanceof IDownloadServiceCallback))) 
			{
				return ((IDownloadServiceCallback) iin);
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
        			// Answers a descriptor query with the interface name.
        			reply.writeString(DESCRIPTOR);
        			return true;
	        	}
	        	case TRANSACTION_OnFirstDataReceived ://第一包数据返回
	        	{	        		
	        		// Rejects a parcel whose token does not match DESCRIPTOR, before any argument
	        		// is read.
	        		data.enforceInterface(DESCRIPTOR);
	        		String szAllGamesState = data.readString();
	        		this.OnFirstDataReceived(szAllGamesState);
	        		// Marks success so the caller's readException returns normally.
	        		reply.writeNoException();
	        		return true;
	        	}
	        	case TRANSACTION_OnProgressChange ://通知游戏的下载进度有变化
	        	{	        		
	        		data.enforceInterface(DESCRIPTOR);
	        		String szGameID = data.readString();
	        		// Read after the string, mirroring the order in Proxy.OnProgressChange.
	        		int iProgress = data.readInt();
	        		this.OnProgressChange(szGameID, iProgress);
	        		reply.writeNoException();
	        		return true;
	        	}
	        	case TRANSACTION_OnDownloadFailed ://通知游戏下载失败
	        	{	        		
	        		data.enforceInterface(DESCRIPTOR);
	        		String szGameID = data.readString();
	        		this.OnDownloadFailed(szGameID);
	        		reply.writeNoException();
	        		return true;
	        	}
	        	case TRANSACTION_OnDownloadSucceed ://通知游戏下载成功
	        	{	        		
	        		data.enforceInterface(DESCRIPTOR);
	        		String szGameID = data.readString();
	        		this.OnDownloadSucceed(szGameID);
	        		reply.writeNoException();
	        		return true;
	        	}
	        }
	        // Unknown codes fall back to Binder's default handling.
	        return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IDownloadServiceCallback 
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
			public void OnFirstDataReceived(String szAllGamesState) throws RemoteException 
			{
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try 
	            {
	            	_data.writeInterfaceToken(DESCRIPTOR);	            	
                	_data.writeString(szAllGamesState);	                
                    // Flags 0 makes this a two-way call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_OnFirstDataReceived, _data, _reply, 0);
                    // Rethrows an exception recorded by the remote side.
                    _reply.readException();
	            } 
	            finally 
	            {
	                // Recycling in finally returns both parcels to the pool, even when transact
	                // throws.
	                _reply.recycle();
	                _data.recycle();
	            }
			}
			@Override
			public void OnProgressChange(String szGameID, int iProgress) throws android.os.RemoteException  
			{
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try 
	            {
	            	_data.writeInterfaceToken(DESCRIPTOR);
                	_data.writeString(szGameID);	                
	                // Written after the id to match the Stub's read order.
	                _data.writeInt(iProgress);
                    mRemote.transact(Stub.TRANSACTION_OnProgressChange, _data, _reply, 0);
                    _reply.readException();
	            } 
	            finally 
	            {
	                _reply.recycle();
	                _data.recycle();
	            }
			}
			
			@Override
			public void OnDownloadFailed(String szGameID) throws android.os.RemoteException  
			{
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try 
	            {
	            	_data.writeInterfaceToken(DESCRIPTOR);
                	_data.writeString(szGameID);	                
                    mRemote.transact(Stub.TRANSACTION_OnDownloadFailed, _data, _reply, 0);
                    _reply.readException();
	            } 
	            finally 
	            {
	                _reply.recycle();
	                _data.recycle();
	            }
			}
			
			@Override
			public void OnDownloadSucceed(String szGameID) throws android.os.RemoteException  
			{
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try 
	            {
	            	_data.writeInterfaceToken(DESCRIPTOR);
                	_data.writeString(szGameID);	                
                    mRemote.transact(Stub.TRANSACTION_OnDownloadSucceed, _data, _reply, 0);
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
		 * Codes are consecutive from FIRST_CALL_TRANSACTION; reordering them changes which method
		 * a code reaches on the other side.
		 */
		static final int TRANSACTION_OnFirstDataReceived = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_OnProgressChange = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_OnDownloadFailed = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_OnDownloadSucceed = (IBinder.FIRST_CALL_TRANSACTION + 3);		
	}
}
