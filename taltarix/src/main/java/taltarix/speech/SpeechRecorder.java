/*
 * Records microphone audio into a new file under the given folder using MediaRecorder. Start names
 * the file with 40 random lowercase letters plus ".amr" and configures the recorder in the order
 * MediaRecorder requires: source, format, encoder, output file, then prepare and start. A failed
 * prepare or start is only logged, so callers still get the path even when no audio was written.
 */
package taltarix.speech;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.util.Random;

public class SpeechRecorder
{
	public void Start(String szLocalFolder)
	{
		m_szFullPath = szLocalFolder;
		m_szFullPath += "/";
		m_szFullPath += GenRandomString(40);
		m_szFullPath += ".amr";
		m_pkRecordFile = new File(m_szFullPath);
		
		m_pkMediaRecorder = new MediaRecorder();
		m_pkMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		m_pkMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		m_pkMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		m_pkMediaRecorder.setOutputFile(m_pkRecordFile.getAbsolutePath());
		
		try
		{
			m_pkMediaRecorder.prepare();
			m_pkMediaRecorder.start();
			Log.i("Start Recording", "");
		}
		catch(Exception e)
		{
			Log.i("Recording failed", "");
		}
	}
	
	public void Stop()
	{
		if(m_pkMediaRecorder != null)
		{
			try
			{
				// stop throws when no valid audio was captured, for example right after start. The
				// catch still releases the recorder so the microphone is freed.
				m_pkMediaRecorder.stop();        
				m_pkMediaRecorder.release();  
				m_pkMediaRecorder = null;
			}
			catch(Exception e)
			{
				Log.i(e.getMessage(), "");
				m_pkMediaRecorder.release();
				m_pkMediaRecorder = null;
			}
		}
	}
	
	public String GetFileFullPath()
	{
		return m_szFullPath;
	}
	
	private static String GenRandomString(int iLength)
	{
		char tempChar;
		Random generator = new Random(); 
		StringBuilder randomStringBuilder = new StringBuilder();
		
		for (int i = 0; i < iLength; i++)
		{
			// nextInt(26) gives 0 to 25, so adding 'a' yields 'a' to 'z'. With 26^40 possible
			// names, two recordings in one folder are very unlikely to collide.
			tempChar = (char) (generator.nextInt(26) + 'a');
			randomStringBuilder.append(tempChar);
		}
		
		return randomStringBuilder.toString();
	}
	
	private File m_pkRecordFile = null;
	private MediaRecorder m_pkMediaRecorder = null;
	private String m_szFullPath = "";
}
