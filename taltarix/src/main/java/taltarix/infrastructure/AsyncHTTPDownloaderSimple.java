/*
 * Streams a URL's content into a local file on its own thread, then posts a single completion
 * message to a Handler bound to the main Looper. The Handler calls OnDone with 1 on success and 0
 * otherwise. Stop cancels between reads and deletes the partial file, and the run is then reported
 * as a failure.
 */
package taltarix.infrastructure;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncHTTPDownloaderSimple extends Thread {
	/**
	 * These are message codes only: the callback receives 1 or 0 instead, so the value 2 never
	 * reaches it.
	 */
	public static final int DOWNLOAD_SUCCEEDED = 1;
	public static final int DOWNLOAD_FAILED	   = 2;
	
	public AsyncHTTPDownloaderSimple(String szURL, String szLocalFilePath, IHTTPDownloaderSimpleCallback pkCallback)
	{
		super("");
		m_szURL = szURL;
		m_szLocalFilePath = szLocalFilePath;
		m_pkCallback = pkCallback;
	}
	
	public void run()
	{
		URL			pkURL = null;
		URLConnection pkURLConn = null;
		BufferedInputStream inStream = null;
		BufferedOutputStream outStream = null;
		
	    File outFile = null;
		FileOutputStream fileStream = null;

		try
		{
			pkURL = new URL(m_szURL);
			pkURLConn	= pkURL.openConnection();
			// No connect or read timeout is set here, so both use the connection's defaults.
			pkURLConn.setUseCaches(false);
			pkURLConn.connect();
			
			inStream = new BufferedInputStream(pkURLConn.getInputStream());
			outFile  = new File(m_szLocalFilePath);
			fileStream  = new FileOutputStream(outFile);
			outStream = new BufferedOutputStream(fileStream, m_iMaxBufferSize);
			
            byte[] data = new byte[m_iMaxBufferSize];  
            int bytesRead = 0;  
            while (m_bShouldStop == false && (bytesRead = inStream.read(data, 0, data.length)) >= 0) {  
                outStream.write(data, 0, bytesRead); 
            }
            
	        outStream.close();
	        fileStream.close();
	        inStream.close();
	        
	        // A stop leaves m_bSucceed false, so the final message becomes OnDone(0).
	        if (m_bShouldStop)
	        {
	        	outFile.delete();
	        }
	        else
	        {
	        	this.m_bSucceed = true;
	        }
		}
		catch (Exception ex)
		{
			// Any exception closes the streams that were opened and deletes the file, so a failed
			// download leaves no partial file behind.
			try
			{
				if (fileStream != null) fileStream.close();
				if (inStream != null) inStream.close();
			}
			catch (Exception e)
			{
			}
			if (outFile != null) outFile.delete();
		}
		// Written before the message is sent, so OnDone already sees IsStop() return true.
		this.m_bIsStop = true;
		
		Message msgObj = new Message();
	    if (this.m_bSucceed ) { 
	    	msgObj.what = DOWNLOAD_SUCCEEDED;
	    } else {
	    	msgObj.what = DOWNLOAD_FAILED;
	    }
	    m_pkMsgHandler.sendMessage(msgObj);
		
	}
	
	public void Stop()
	{
		this.m_bShouldStop = true;
	}
	
	public boolean IsStop()
	{
		return this.m_bIsStop;
	}
	
	public boolean IsSucceed()
	{
		return this.m_bSucceed;
	}

	/**
	 * Bound to the main Looper, so OnDone runs on the UI thread whichever thread built the object.
	 */
	Handler m_pkMsgHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
	         // process incoming messages here
			if (m_pkCallback == null) return;
			if (DOWNLOAD_SUCCEEDED == msg.what) {
				m_pkCallback.OnDone(1);
			} else {
				m_pkCallback.OnDone(0);
			}
	    }
	};
	
	
	private String		m_szURL 					= "";
	private	String			m_szLocalFilePath 	= "";
	private		int		m_iMaxBufferSize 		= 11000;
	private		volatile boolean	m_bShouldStop 			= false;
	private	volatile boolean	m_bIsStop 				= false;
	private volatile boolean	m_bSucceed 				= false;
	private IHTTPDownloaderSimpleCallback	m_pkCallback = null;
	
}
