/*
 * Callbacks through which BikeDeviceBTBuilder reports adapter support, enable state, last-device
 * and chosen-device connection outcomes, and discovery results; OnError receives ERR_NO_SUPPORT
 * when there is no adapter.
 */
package taltarix.bike.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface IDeviceBTBuilderCallback {
	 
	   public final static int ERR_NO_SUPPORT = 9001;
	 
	   public void OnError(int iErrCode);
	   
	   public void OnNeedEnableBT();

	   public void OnEnableBTDenied();
	   public void OnEnableBTGranted();
	  
	   public void OnConnectLastDeviceSucceed();	  
	   public void OnConnectLastDeviceFailed();	     
	   
	    public void OnDeviceFound(BluetoothDevice pkDevice);
	    public void OnSearchFinished();
	   
	   public void OnConnectDeviceSucceed();	  
	   public void OnConnectDeviceFailed();	   
}
