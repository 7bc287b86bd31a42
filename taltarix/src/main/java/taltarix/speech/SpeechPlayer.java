/*
 * Plays one local audio file through a MediaPlayer created with the object and deletes the file
 * when playback completes. The completion listener, Stop and a failed setup all release the player
 * and raise m_bIsDone, so IsDone turns true however playback ends.
 */
package taltarix.speech;

import android.media.MediaPlayer;

import java.io.File;

public class SpeechPlayer
{
	public void Playback(String szFileFullPath)
	{
		m_szFileFullPath = szFileFullPath;
		
	    try 
	    {
		    if(m_pkMediaPlayer.isPlaying())
		        	m_pkMediaPlayer.stop();
		        // reset returns the player to idle so that setDataSource is allowed, and prepare
		        // loads the file synchronously before start.
		        m_pkMediaPlayer.reset();
		        m_pkMediaPlayer.setDataSource(szFileFullPath);
		        m_pkMediaPlayer.prepare();
		        m_pkMediaPlayer.start();
		        m_pkMediaPlayer.setVolume(1.0f, 1.0f);

		         // The listener reads m_szFileFullPath, stored at the top of Playback, to delete
		         // the file that was just played.
		         m_pkMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		         {
		             public void onCompletion(MediaPlayer mp) 
		             {
		            	 File fd = new File(m_szFileFullPath);
		            	 if(null != fd)
		            	 {
		            		fd.delete();
		            		fd = null; 	 
		            	 }
		        
		            	 mp.release();
		            	 m_pkMediaPlayer = null;
		            	 m_bIsDone = true;
		             }
		         });
	       	}
	        catch (Exception e) 
	        {
	       		e.printStackTrace();
	       		m_pkMediaPlayer.release();
	       		m_pkMediaPlayer = null;
	       		m_bIsDone = true;
	        }
	}
	
	public void Stop()
	{
		if(m_pkMediaPlayer == null)
			return;
		
		m_pkMediaPlayer.stop();
		m_pkMediaPlayer.release();
		m_pkMediaPlayer = null;
		m_bIsDone = true;
	}
	
	public boolean IsDone()
	{
		return m_bIsDone;
	}
	
	
	private MediaPlayer m_pkMediaPlayer = new MediaPlayer();
	private boolean m_bIsDone = false;
	private String m_szFileFullPath = "";
}
