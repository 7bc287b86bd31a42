/*
 * Runs one HTTP GET or form-encoded POST on its own thread. The response body is either collected
 * as text or streamed into a local file, depending on the mode. The list-taking constructor
 * URL-encodes its pairs into a body string, which run writes before reading the response. While
 * reading, run posts progress percentages and then a success or failure code to a Handler, which
 * turns them into callback calls on the thread that constructed the object. Callers start the
 * thread, may poll IsStop and IsSucceed, and read GetTextContent once IsStop is true.
 */
package taltarix.infrastructure;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AsyncHTTPDownloader extends Thread {
	/**
	 * Codes carried in Message.what from the worker thread to m_pkMsgHandler; PROGRESS messages
	 * also carry the percentage in arg1.
	 */
	public static final int	DOWNLOAD_SUCCEEDED	= 0;
	public static final int DOWNLOAD_FAILED		= -1;
	public static final int DOWNLOAD_PROGRESS	= 1;
	
	/**
	 * TEXT_MODE keeps the body in memory for GetTextContent; every other value, NONE included,
	 * takes the file branch and writes to m_szLocalFilePath.
	 */
	public enum EMode {
		NONE,
		TEXT_MODE,
		BINARY_DOWNLOAD,
	}
	
	/**
	 * Destination for non-text modes; run deletes it when the download is stopped or throws.
	 */
	public String			m_szLocalFilePath 	= "";

	/**
	 * GET form: m_bPost stays false, so no body is sent. iTimeOut is applied in milliseconds to
	 * both the connect and read timeouts, where 0 means no limit.
	 */
	public AsyncHTTPDownloader(String szURL, 
			    				String szLocalFilePath, 
			    				IHTTPDownloaderCallback pkCallback,
			    				int	iTag,
			    				EMode eMode,
			    				int iTimeOut) {
		super("");
		
		m_iReadTimeOut			= iTimeOut;
		m_szURL					= szURL;
		m_szLocalFilePath 		= szLocalFilePath;
		m_pkCallback 			= pkCallback;
		m_iTag 					= iTag;
		m_eMode 				= eMode;
		m_szTextContent 		= "";
		m_bPost 				= false;
	}	

	/**
	 * POST form: listPostValue must have at least as many entries as listPostKey, because values
	 * are looked up by the key's index.
	 */
	public AsyncHTTPDownloader(String szURL, 
								String szLocalFilePath, 
								IHTTPDownloaderCallback pkCallback,
								int	iTag,
								EMode eMode,								
								int iTimeOut,
								List<String> listPostKey, 
			    				List<String> listPostValue ) {
		super("");
		
		m_iReadTimeOut			= iTimeOut;
		m_szURL					= szURL;
		m_szLocalFilePath 		= szLocalFilePath;
		m_pkCallback 			= pkCallback;
		m_iTag		 			= iTag;
		m_eMode		 			= eMode;
		m_szTextContent 		= "";
		m_bPost 				= true;
		m_szPostParams			= "";
		
		int iCount = listPostKey.size();
		
		nameValuePairs = new ArrayList<NameValuePair>(iCount);
		
		for (int iKey = 0 ; iKey < iCount; iKey++) {
			String	szKey = listPostKey.get(iKey);	
			String	szValue = listPostValue.get(iKey);
			
			// The first pair gets no leading separator, so keys ["a","b c"] with values
			// ["1","x&y"] encode to "a=1&b+c=x%26y".
			if (iKey == 0) {
				try {	
	        		m_szPostParams = m_szPostParams + URLEncoder.encode(szKey, "UTF-8") + "=" + URLEncoder.encode(szValue, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				try {
	        		m_szPostParams = m_szPostParams + "&" + URLEncoder.encode(szKey, "UTF-8") + "=" + URLEncoder.encode(szValue, "UTF-8");	
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}			
			}
			// The raw, unencoded pair is kept in the list next to the encoded string.
			nameValuePairs.add(new BasicNameValuePair(szKey, szValue));
		}
	}	
	
	List<NameValuePair> nameValuePairs = null;
	
	/**
	 * Follows the same request, read and report sequence as run, but sends a different User-agent
	 * and a keep-alive header on POST, and in text mode decodes each chunk into m_szTextContent as
	 * it arrives.
	 */
	private void doPost() {
		URL url = null;
		HttpURLConnection conn = null;
		int		iFileSize = 0;
		int		iTotalBytesReaded = 0;
	    File outFile = null;
		FileOutputStream fileStream = null;
		int iLastProgress = -1;
		try
		{
			url = new URL(m_szURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			
	        // 設定timeout的時間
	        conn.setConnectTimeout( m_iReadTimeOut );
	        // Read timeout
	        conn.setReadTimeout( m_iReadTimeOut );			
			
			if (m_bPost) {
				conn.setDoInput(true);
		        conn.setDoOutput(true);
		        
		        conn.setRequestMethod("POST");		        	        
		        
		        conn.setRequestProperty("User-agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        conn.setRequestProperty("charset", "utf-8");
		        conn.setRequestProperty("Connection", "keep-alive");
		        
		        OutputStream os = conn.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(m_szPostParams);
		        writer
		                .flush();
		        writer
		                .close();
		        os.close();
			} else {
		        conn.setRequestMethod("GET");		        	        
			}

			conn.connect();
			iFileSize = conn.getContentLength();
			if (iFileSize == 0) {
				iFileSize = -1;
			}
			

			BufferedInputStream		inStream = new BufferedInputStream( conn.getInputStream() );
			BufferedOutputStream 	outStream;
			
			if (EMode.TEXT_MODE == m_eMode) {
		        byte[] contents = new byte[1024];
		        int bytesRead=0;

		        while( (bytesRead = inStream.read(contents)) != -1){ 
		        	m_szTextContent += new String(contents, 0, bytesRead);
		        	
		        	iTotalBytesReaded += bytesRead;
		        	int iProgress = iTotalBytesReaded * 100 / iFileSize;
		        	if (iProgress != iLastProgress) {
		        		iLastProgress = iProgress;

		        		Message msgObj = new Message();
		        		msgObj.what = DOWNLOAD_PROGRESS;
		        		msgObj.arg1 = iProgress;
		        		m_pkMsgHandler.sendMessage(msgObj);    			        		
		        	}		        	
		        }				
				
			} else {
				outFile = new File(m_szLocalFilePath);
				fileStream = new FileOutputStream(outFile);
				outStream = new BufferedOutputStream(fileStream, m_iMaxBufferSize);
				
	            byte[] data = new byte[m_iMaxBufferSize];  
	            int bytesRead = 0;  
	            while (m_bShouldStop == false && (bytesRead = inStream.read(data, 0, data.length)) >= 0) {  
	                outStream.write(data, 0, bytesRead);
	                
	                iTotalBytesReaded += bytesRead;
	                int iProgress = iTotalBytesReaded * 100 / iFileSize;
	                if (iProgress != iLastProgress) {
	                	iLastProgress = iProgress;
	                	
	                	Message msgObj = new Message();
	                	msgObj.what = DOWNLOAD_PROGRESS;
	                	msgObj.arg1 = iProgress;
	                	m_pkMsgHandler.sendMessage(msgObj);	                			                	                
	                }                
	            }				
				
				
				outStream.close();
				fileStream.close();
			}
			
	        inStream.close();

	        if (m_bShouldStop && outFile != null)
	        {
	        	outFile.delete();
	        } else {
	        	m_bSucceed = true;
	        }		
		} catch (Exception ex) {
			Log.e("[AsyncHTTPDownloader]", "下載發生Exception: " + m_szURL);		
		} finally {
	        if (conn != null)
	        {
	            conn.disconnect();
	        }			
		}
        m_bIsStop = true;
        
        if (m_bShouldStop == false) {
    		Message msgObj = new Message();
    	    if (m_bSucceed ) {
    	    	msgObj.what = DOWNLOAD_SUCCEEDED;
    	    	Log.e("[AsyncHTTPDownloader]", "下載成功: " + m_szURL);
    	    } else {
    	    	msgObj.what = DOWNLOAD_FAILED;
    	    	Log.e("[AsyncHTTPDownloader]", "下載失敗: " + m_szURL);
    	    }
    	    m_pkMsgHandler.sendMessage(msgObj);     	
        }
	}
	
	/**
	 * Whether the request succeeds or throws an Exception, run sets m_bIsStop and then, unless
	 * Stop was requested, posts one final DOWNLOAD_SUCCEEDED or DOWNLOAD_FAILED message after any
	 * progress messages.
	 */
	public void run()
	{
		URL url = null;
		HttpURLConnection conn = null;
		int		iFileSize = 0;
		int		iTotalBytesReaded = 0;
	    File outFile = null;
		FileOutputStream fileStream = null;
		int iLastProgress = -1;
		try
		{
			url = new URL(m_szURL);
			conn = (HttpURLConnection) url.openConnection();
			// Caching is off so every run reaches the server instead of a stored response.
			conn.setUseCaches(false);
			
	        // 設定timeout的時間
	        conn.setConnectTimeout( m_iReadTimeOut );
	        // Read timeout
	        conn.setReadTimeout( m_iReadTimeOut );			
			
			if (m_bPost) {
				conn.setDoInput(true);
		        conn.setDoOutput(true);
		        
		        conn.setRequestMethod("POST");		        	        
		        
		        conn.setRequestProperty("User-agent", "Mozilla/5.0 (compatible; MSIE 6.0; Windows NT 5.1)");
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        conn.setRequestProperty("charset", "utf-8");
		        
		        OutputStream os = conn.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(m_szPostParams);
		        writer
		                .flush();
		        writer
		                .close();
		        os.close();
			} else {
		        conn.setRequestMethod("GET");		        	        
			}

			conn.connect();
			// getContentLength gives -1 when the server sends no length, and 0 is turned into -1
			// as well, so the progress division never divides by zero. With -1 as the divisor, the
			// reported value is the negated byte count times 100; for example, 2048 bytes read
			// reports -204800.
			iFileSize = conn.getContentLength();
			if (iFileSize == 0) {
				iFileSize = -1;
			}
			

			// An HTTP error status makes getInputStream throw, so such responses end in the catch
			// block and are reported as DOWNLOAD_FAILED.
			BufferedInputStream		inStream = new BufferedInputStream( conn.getInputStream() );
			BufferedOutputStream 	outStream;
			
			// Text mode reads to the end and never checks m_bShouldStop. The bytes are decoded
			// once at the end, so a character split between two reads stays whole.
			if (EMode.TEXT_MODE == m_eMode) {
		        byte[] contents = new byte[1024];
		        int bytesRead=0;
		        ByteArrayOutputStream textBytes = new ByteArrayOutputStream();

		        while( (bytesRead = inStream.read(contents)) != -1){ 
		        	textBytes.write(contents, 0, bytesRead);
		        	
		        	iTotalBytesReaded += bytesRead;
		        	// Long arithmetic keeps bytes*100 within range: 512 of 2048 bytes gives 25,
		        	// while 30,000,000 bytes times 100 would pass the int limit. A message is sent
		        	// only when the percentage changes, so a known length yields one message per
		        	// whole percent step.
		        	int iProgress = (int)(iTotalBytesReaded * 100L / iFileSize);
		        	if (iProgress != iLastProgress) {
		        		iLastProgress = iProgress;

		        		Message msgObj = new Message();
		        		msgObj.what = DOWNLOAD_PROGRESS;
		        		msgObj.arg1 = iProgress;
		        		m_pkMsgHandler.sendMessage(msgObj);    			        		
		        	}		        	
		        }				
		        // toString decodes the collected bytes with the platform default charset.
		        m_szTextContent = textBytes.toString();
				
			} else {
				// FileOutputStream creates the file, or truncates an existing one, before any byte
				// is read.
				outFile = new File(m_szLocalFilePath);
				fileStream = new FileOutputStream(outFile);
				outStream = new BufferedOutputStream(fileStream, m_iMaxBufferSize);
				
	            byte[] data = new byte[m_iMaxBufferSize];  
	            int bytesRead = 0;  
	            // Stop is checked before each read, so cancellation takes effect after at most one
	            // more chunk of m_iMaxBufferSize bytes. A read blocked on the network still waits
	            // for the read timeout.
	            while (m_bShouldStop == false && (bytesRead = inStream.read(data, 0, data.length)) >= 0) {  
	                outStream.write(data, 0, bytesRead);
	                
	                iTotalBytesReaded += bytesRead;
	                int iProgress = (int)(iTotalBytesReaded * 100L / iFileSize);
	                if (iProgress != iLastProgress) {
	                	iLastProgress = iProgress;
	                	
	                	Message msgObj = new Message();
	                	msgObj.what = DOWNLOAD_PROGRESS;
	                	msgObj.arg1 = iProgress;
	                	m_pkMsgHandler.sendMessage(msgObj);	                			                	                
	                }                
	            }				
				
				
				outStream.close();
				fileStream.close();
			}
			
	        inStream.close();

	        // Only the file branch sets outFile, so a stopped text download still counts as
	        // succeeded here. A stopped file download deletes the partial file and leaves
	        // m_bSucceed false.
	        if (m_bShouldStop && outFile != null)
	        {
	        	outFile.delete();
	        } else {
	        	m_bSucceed = true;
	        }		
		} catch (Exception ex) {
			Log.e("[AsyncHTTPDownloader]", "下載發生Exception: " + m_szURL);		
			// A failed binary download leaves no partial file that would pass for a whole one.
			if (outFile != null)
			{
				// The stream is closed before the delete so the file handle is released first.
				try
				{
					if (fileStream != null) fileStream.close();
				}
				catch (Exception e)
				{
				}
				outFile.delete();
			}
		} finally {
	        if (conn != null)
	        {
	            conn.disconnect();
	        }			
		}
        // This volatile write comes before the final message is posted, so the callback already
        // sees IsStop() return true.
        m_bIsStop = true;
        
        // After Stop, no final message is posted and the caller learns of the end only by polling
        // IsStop. Progress messages that are already queued are still delivered.
        if (m_bShouldStop == false) {
    		Message msgObj = new Message();
    	    if (m_bSucceed ) {
    	    	msgObj.what = DOWNLOAD_SUCCEEDED;
    	    	Log.e("[AsyncHTTPDownloader]", "下載成功: " + m_szURL);
    	    } else {
    	    	msgObj.what = DOWNLOAD_FAILED;
    	    	Log.e("[AsyncHTTPDownloader]", "下載失敗: " + m_szURL);
    	    }
    	    m_pkMsgHandler.sendMessage(msgObj);     	
        }

	}
	
	/**
	 * Only sets a flag; the worker notices it between file-mode reads and before sending the final
	 * message.
	 */
	public void Stop()
	{
		m_bShouldStop = true;
	}
	
	public boolean IsStop()
	{
		return m_bIsStop;
	}
	
	public boolean IsSucceed()
	{
		return m_bSucceed;
	}
	
	/**
	 * Returns an empty string until a text-mode run has finished. The field is not volatile, but
	 * it is written before m_bIsStop, so read it after IsStop returns true.
	 */
	public String GetTextContent()
	{
		return m_szTextContent;
	}
	
	/**
	 * The Handler is created during construction and binds to the constructing thread's Looper.
	 * That thread must have a Looper, and the callbacks run on it. Messages are dropped when the
	 * callback is null.
	 */
	Handler m_pkMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
	         // process incoming messages here
			if (m_pkCallback == null) return;
			if (msg.what == DOWNLOAD_SUCCEEDED) {
				m_pkCallback.OnHttpDownloadFinish(m_iTag, AsyncHTTPDownloader.DOWNLOAD_SUCCEEDED);
			} else if (AsyncHTTPDownloader.DOWNLOAD_FAILED == msg.what) {
				m_pkCallback.OnHttpDownloadFinish(m_iTag, AsyncHTTPDownloader.DOWNLOAD_FAILED);
			} else if (AsyncHTTPDownloader.DOWNLOAD_PROGRESS == msg.what) {
				m_pkCallback.OnProgressChanged(m_iTag, msg.arg1);
			}
	    }
	};
	
	private String		m_szURL 					= "";
	/**
	 * Used both as the BufferedOutputStream capacity and as the read chunk size, in bytes.
	 */
	private		int		m_iMaxBufferSize 		= 11000;
	private int			m_iTag					= 0;
	private EMode		m_eMode					= EMode.NONE;
	private String		m_szTextContent			= null;
	
	/**
	 * These flags are shared between the caller's thread and the worker, hence volatile.
	 */
	private volatile boolean	m_bShouldStop 			= false;
	private	volatile boolean	m_bIsStop 				= false;
	private volatile boolean	m_bSucceed 				= false;
	private IHTTPDownloaderCallback	m_pkCallback = null;
	private int			m_iReadTimeOut			= 0;
	private boolean		m_bPost					= false;
	private String		m_szPostParams			= "";
	
}
