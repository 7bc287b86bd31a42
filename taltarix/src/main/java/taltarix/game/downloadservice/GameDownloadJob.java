/*
 * Downloads one game's APK over HTTP, resuming from the byte count kept in the shared
 * DownloadItem. StartDownload builds the request URL and opens the input stream, and Process must
 * then be called repeatedly, each call doing a single read. Each response begins with a 28-byte
 * big-endian header (an int version, then total, downloaded and checksum longs) that may arrive
 * split across reads. Once the header is complete, it updates the item and opens the APK file, and
 * every later byte is appended to that file. Progress is written to the item as 0..100, or -1 on
 * any failure, and Stop closes the streams.
 */
package taltarix.game.downloadservice;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GameDownloadJob 
{	
	public String m_szGameID = null;
	/**
	 * Shared with the owner: progress, byte counts and version live here, not in this job.
	 */
	public DownloadItem m_pkItem = null;
			
	/**
	 * 4-byte version plus three 8-byte longs: 4 + 8 + 8 + 8 = 28.
	 */
	private static final int DOWNLOAD_HEADER_SIZE = 28;
	
	private HttpURLConnection m_pkConnection = null;
	private FileOutputStream m_pkOutputStream = null;
	private InputStream m_pkInputStream = null;
	private Context m_pkContext = null;
	private String m_szAPKName = null;
	private String m_szURL = null;	   
	
	/**
	 * Reused for every read; a single read fills at most this many bytes.
	 */
	private byte[] m_arbtbuffer = new byte[102400];
	
	byte[] m_arbtDownloadHeader = new byte[DOWNLOAD_HEADER_SIZE];
	/**
	 * Counts header bytes gathered so far, 0..28; 28 means the header is parsed and the output
	 * stream is open.
	 */
	int m_iHeaderReaded = 0;
	
	public String m_szTestFilePos = "";
	/**
	 * Holds the message of the last StartDownload failure.
	 */
	public String m_szException = "";
	
	public GameDownloadJob(Context pkContext, DownloadItem pkItem)
	{				
		m_pkContext = pkContext;		
		m_szGameID = pkItem.m_szGameID;		
		m_szAPKName = pkItem.m_szAPKName;
		// Only the game id goes in here; range and version are appended per attempt in
		// StartDownload.
		m_szURL = GameCenterConfig.GetServerURL()+"/dlgame.aspx?gameid="+m_szGameID;
		m_pkItem = pkItem;
	}

	public boolean StartDownload()
	{				
		boolean bSucceed = true;
		
		try
	   	{
			URL pkURL = null;
			String szURL;
			
			m_pkItem.m_iProgress = 0;
			szURL = m_szURL;
      		// Each new connection's response carries its own header, so collection restarts from
      		// zero.
      		m_iHeaderReaded = 0;
      	
			// The version is sent only when earlier bytes exist; a fresh start sends just range=0.
			if (0 != m_pkItem.m_lDownloadBytes) {
				szURL = szURL + "&ver="+Integer.toString(m_pkItem.m_iVersionNo);
			}

			szURL = szURL + "&range="+Long.toString(m_pkItem.m_lDownloadBytes);						
						    	
			Log.e("[GameDownloadJob]", "start downloading game: "+szURL);
			
			pkURL = new URL(szURL);		      
			m_pkConnection = (HttpURLConnection)pkURL.openConnection();		
			m_pkConnection.setRequestMethod("GET");
			m_pkConnection.setDoOutput(false);		
			m_pkConnection.connect();
			m_pkInputStream = m_pkConnection.getInputStream();	
	   		
	   	}
	   	catch (Exception ex) 
	   	{
	   		// -1 tells GetProgress callers the attempt failed; Stop releases anything already
	   		// opened.
	   		m_pkItem.m_iProgress = -1;		
			Log.e("GameDownloadJob", "Download Error! " + ex.getMessage());		
			Stop();
	   		m_szException = ex.getMessage();
	   		bSucceed = false;
	   	}
		
		return bSucceed;
	}
	
	public void Process() {
		
		try {
			int iTempProgress = 0;

			int iActualReadSize = 0;
			int iBufferOffset = 0;
			int iBufferReadSize = 0;
				
			if ( -1 == (iActualReadSize = m_pkInputStream.read(m_arbtbuffer))) {
				// the server closed the stream before the whole file arrived
				m_pkItem.m_iProgress = -1;
				Stop();
				return;
			}
			
			if (iActualReadSize > 0) {

				Log.e("GameDownloadJob", "Receive bytes:"+ Integer.toString(iActualReadSize));				
				
				// Three cases: header already done, header completed by this read, or header still
				// partial.
				if ( DOWNLOAD_HEADER_SIZE == m_iHeaderReaded ){
					// 纯内容读取
					iBufferOffset = 0;
					iBufferReadSize = iActualReadSize;
				}
				else if ( m_iHeaderReaded + iActualReadSize >= DOWNLOAD_HEADER_SIZE){
					// 刚好读到内容的头
					Log.e("GameDownloadJob", "Read Final Header");
					
					// 建立内容起始位
					iBufferOffset = DOWNLOAD_HEADER_SIZE - m_iHeaderReaded;
					// Content bytes that follow the header in this read. Example: 10 header bytes
					// held, 100 read: offset 18, content 10+100-28 = 82.
					iBufferReadSize = m_iHeaderReaded + iActualReadSize - DOWNLOAD_HEADER_SIZE;
					
					// 读取包头信息
					System.arraycopy(m_arbtbuffer, 0, m_arbtDownloadHeader, m_iHeaderReaded, DOWNLOAD_HEADER_SIZE - m_iHeaderReaded);
					m_iHeaderReaded = DOWNLOAD_HEADER_SIZE;
					
					int iVersionNo = ByteArrayToInt(m_arbtDownloadHeader, 0);
					Log.e("GameDownloadJob", "Extract Header(VersionNo):"+ Integer.toString(iVersionNo));
					
					long lTotalBytes = ByteArrayToLong(m_arbtDownloadHeader, 4);
					Log.e("GameDownloadJob", "Extract Header(TotalBytes):"+ Long.toString(lTotalBytes));
					
					long lDownloadBytes = ByteArrayToLong(m_arbtDownloadHeader, 12);
					Log.e("GameDownloadJob", "Extract Header(DLBytes):"+ Long.toString(lDownloadBytes));
					
					long lCheckSum = ByteArrayToLong(m_arbtDownloadHeader, 20);			
					Log.e("GameDownloadJob", "Extract Header(Checksum):"+ Long.toString(lCheckSum));
				
					// The header's downloaded count replaces the item's, so later content is
					// counted on top of the server's value.
					m_pkItem.m_iVersionNo = iVersionNo;
					m_pkItem.m_lTotalBytes = lTotalBytes;
					m_pkItem.m_lDownloadBytes = lDownloadBytes;	
					m_pkItem.m_lCheckSum = lCheckSum;
					
					Log.e("GameDownloadJob", "Prepare Output File:"+m_pkContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + m_szAPKName + ".apk");
	
					// The file is named after the APK name, in the app's external Downloads
					// directory.
					File pkOutputfile = new File(m_pkContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), m_szAPKName + ".apk");
											
					Log.e("GameDownloadJob", "Open Output File:"+m_pkContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + m_szAPKName + ".apk");
					
					// A zero offset means a fresh start, so the old file is truncated; otherwise
					// new bytes are appended.
					if (0 == lDownloadBytes) {
									
						// 从头开始下载, 则删除之前的文件
						if (pkOutputfile.exists())
							pkOutputfile.delete();
						
						m_pkOutputStream = new FileOutputStream(pkOutputfile, false);				
					}
					else {							
						// 不是从头开始下载, 则继续写文件
						m_pkOutputStream = new FileOutputStream(pkOutputfile, true);
					}				
				}
				else {
					Log.e("GameDownloadJob", "Header not yet read");
					
					// The whole read went into the header, so nothing is written this time.
					iBufferOffset = 0;
					iBufferReadSize = 0;
					
					// a package of 28 bytes Header maybe sliced
					System.arraycopy(m_arbtbuffer, 0, m_arbtDownloadHeader, m_iHeaderReaded, iActualReadSize);
					m_iHeaderReaded += iActualReadSize;
				}
								
				// Zero when the read held only header bytes.
				if (iBufferReadSize>0) {
					m_pkOutputStream.write(m_arbtbuffer, iBufferOffset, iBufferReadSize);				
					m_pkItem.m_lDownloadBytes += iBufferReadSize;
				}
			}
				
			// Total stays 0 until a header is parsed; this also avoids dividing by zero.
			if (0==m_pkItem.m_lTotalBytes) {
				iTempProgress = 0;
			}
			else {
				// Example: 500 of 2000 bytes gives 500 * 100.0 / 2000 = 25.
				iTempProgress = (int)(m_pkItem.m_lDownloadBytes * 100.0f / m_pkItem.m_lTotalBytes);
				
				// Progress is capped at 100, and the file is flushed and closed at completion.
				if (iTempProgress >= 100) {				
					iTempProgress = 100;
						
					m_pkOutputStream.flush();
					m_pkOutputStream.close();
				}
			}
				
			m_pkItem.m_iProgress = iTempProgress;
		}
		catch (Exception ex) {
			// Any I/O error marks failure and closes both streams.
			m_pkItem.m_iProgress = -1;		
			Stop();
		}		
	}
	
	public int GetProgress() {
		return m_pkItem.m_iProgress;
	}
	
	public void Stop() {
		// Each stream is nulled after closing, so a repeated call skips it; close errors are
		// swallowed.
		try {
			
			if (m_pkOutputStream != null) {
				m_pkOutputStream.close();					
				m_pkOutputStream = null;
			}
			
			if (m_pkInputStream != null) {
				m_pkInputStream.close();					
				m_pkInputStream = null;
			}					
		}
		catch (Exception ex) {			
		}
	}
	
	private static int ByteArrayToInt(byte[] b, int iOffset) 
	{	
		// Big-endian; & 0xFF stops sign extension. Example: 00 00 01 02 gives 258.
		return  (b[0+iOffset] & 0xFF) << 24 |
				(b[1+iOffset] & 0xFF) << 16 |
				(b[2+iOffset] & 0xFF) << 8 |
				 b[3+iOffset] & 0xFF;
	}
	
	private static long ByteArrayToLong(byte[] b, int iOffset) 
	{
		// The position starts at iOffset, so getLong reads b[iOffset..iOffset+7] most significant
		// byte first.
		ByteBuffer buffer = ByteBuffer.wrap(b, iOffset, 8);
		buffer.order(ByteOrder.BIG_ENDIAN); 
		return buffer.getLong();
	}
}
