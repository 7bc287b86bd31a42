/*
 * Uploads one local file as a multipart/form-data POST on its own thread. run writes the body by
 * hand: a boundary line, part headers naming field FILE1 with the upload name, the raw file bytes,
 * then the closing boundary. It then reads the response code and marks success only for HTTP 200.
 * Stop is checked before the body, between chunks and before the response. There is no callback,
 * so callers poll IsStop and IsSucceed.
 */
package taltarix.infrastructure;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AsyncHTTPUploader extends Thread {
	public AsyncHTTPUploader(String szURL, String szLocalFilePath, String szUploadFileName)
	{
		super("");
		m_szURL = szURL;
		m_szLocalFilePath = szLocalFilePath;
		m_szUploadFileName = szUploadFileName;
	}

	public void run ()
	{
		FileInputStream pkFileInputStream = null; 
		try
		{	
			File fd = new File(m_szLocalFilePath);
			// Taken before the file is opened; a missing file gives 0 here and then makes
			// FileInputStream throw.
			long nFileSize = fd.length();
			pkFileInputStream = new FileInputStream(fd);
				
		        // Create an URL object to represent the location of a resource on the network
	        URL         url = new URL(m_szURL);
		    
	        // Create a new connection to url
	        m_pkHTTPConnection = (HttpURLConnection)(url.openConnection());
	        
	        // Use this connection to send request and get response
	        m_pkHTTPConnection.setDoInput(true);              // 允許從遠端伺服器輸入數據
	        m_pkHTTPConnection.setDoOutput(true);             // 允許輸出數據
	        m_pkHTTPConnection.setUseCaches(false);           // 不使用快取
	        
	        // Indicate that this is a POST request
	        m_pkHTTPConnection.setRequestMethod("POST");
	        m_pkHTTPConnection.setRequestProperty("Connection", "Keep-Alive");
	        // Body lines below start parts with "--" plus this boundary and end with "--" plus
	        // boundary plus "--", as the multipart format requires.
	        m_pkHTTPConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + m_szBoundary);
	        
	        if (false == m_bShouldStop )
	        {
				// 使用DataOutputStream來傳資料
				m_pkOutputStream = new DataOutputStream(m_pkHTTPConnection.getOutputStream());
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("SIZE", String.valueOf(nFileSize)));
				params.add(new BasicNameValuePair("NAME", m_szUploadFileName));
				
				m_pkOutputStream.writeBytes(m_szTwoHyphens + m_szBoundary + m_szLineEnd);
				// Declares field FILE1 with m_szUploadFileName as the file name; the blank line
				// written afterwards ends the part headers.
				m_pkOutputStream.writeBytes("Content-Disposition: form-data; name=\"FILE1\"; filename=\"" + m_szUploadFileName +"\" " + m_szLineEnd);
				m_pkOutputStream.writeBytes("Content-Type: application/octet-stream" + m_szLineEnd);
				m_pkOutputStream.writeBytes("Content-Transfer-Encoding: binary" + m_szLineEnd);
				m_pkOutputStream.writeBytes(m_szLineEnd);
				
				if (false == m_bShouldStop )
		        {
		            // 每次最多讀 m_iMaxBufferSize 個位元組
		            int bytesAvailable = pkFileInputStream.available();
		            // The buffer is sized from the first available() value, capped at 11000. A
		            // 25,000-byte file is sent in chunks of 11000, 11000 and 3000 bytes. A
		            // 500-byte file gets a 500-byte buffer.
		            int bufferSize = Math.min(bytesAvailable, m_iMaxBufferSize);
		            byte[] arbtBuffer = new byte[bufferSize];

		            // 讀一段寫到 arbtBuffer 去
		            int bytesRead = pkFileInputStream.read(arbtBuffer, 0, bufferSize);

		            // The loop ends when a read returns 0, which happens once available() reports
		            // nothing left and the length asked for is 0, or returns -1, or when Stop is
		            // set.
		            while (bytesRead > 0 && false == m_bShouldStop)
		            {
		                // 將 arbtBuffer 寫到 os 物件去
		                m_pkOutputStream.write(arbtBuffer, 0, bytesRead);
		                bytesAvailable = pkFileInputStream.available();
		                bufferSize = Math.min(bytesAvailable, m_iMaxBufferSize);
		                // 繼續將資料讀到 arbyte裡頭去
		                bytesRead = pkFileInputStream.read(arbtBuffer, 0, bufferSize);
		            }
		            
		            // 寫CrLf
		            m_pkOutputStream.writeBytes(m_szLineEnd);
		            // 表示連接結束
		            m_pkOutputStream.writeBytes(m_szTwoHyphens + m_szBoundary + m_szTwoHyphens + m_szLineEnd);
		            
		            if (false == m_bShouldStop )
			        {
			            // Get the response code
				        int responseCode = m_pkHTTPConnection.getResponseCode();
				        // Header field 0 is the HTTP status line, logged under the tag "voice".
				        String szServerResponseMessage = m_pkHTTPConnection.getHeaderField(0);
				        Log.v("voice", szServerResponseMessage);
				        if (HttpURLConnection.HTTP_OK == responseCode)
				        {
				        	this.m_bSucceed = true;
				        }
			        }
		        }
	        }

			// This cleanup runs whenever no exception occurred, including after Stop or a non-200
			// reply, so the local file is deleted in each of those cases.
			if (pkFileInputStream != null)
			{
				pkFileInputStream.close(); pkFileInputStream = null; 
			}
			if (m_pkOutputStream != null)
			{
				m_pkOutputStream.flush();
			}
			if (m_pkOutputStream != null)
			{
				m_pkOutputStream.close(); m_pkOutputStream = null; 
			}
			if (fd != null)
			{
				fd.delete(); fd = null;
			}
		} catch (Exception ex) {
			// On an exception the streams are closed but the local file is kept, and m_bSucceed
			// stays false.
			Log.v("MyDBG", "upload failed.", ex); 
			try
			{
				if (pkFileInputStream != null) pkFileInputStream.close();
				if (m_pkOutputStream != null) m_pkOutputStream.close();
			}
			catch (Exception e)
			{
			}
		} finally {
			// The connection is disconnected on both the normal path and the exception path.
			if (m_pkHTTPConnection != null) m_pkHTTPConnection.disconnect();
		}

		this.m_bIsStop = true;
	}
	
	public boolean HasError()
	{
		return this.m_bHasError;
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
	
	
	private	boolean			m_bHasError = false;
	private	volatile boolean	m_bShouldStop 		= false;
	private volatile boolean	m_bIsStop 			= false;
	private String			m_szURL 			= "";
	private String			m_szLocalFilePath 	= "";
	private String			m_szUploadFileName  = "";
	private HttpURLConnection m_pkHTTPConnection = null;
	private DataOutputStream	m_pkOutputStream = null;
	private String			m_szBoundary		= "==========";
	private String			m_szLineEnd			= "\r\n";
	private String			m_szTwoHyphens		= "--";
	private	int				m_iMaxBufferSize 	= 11000;
	private volatile boolean	m_bSucceed 			= false;

}
