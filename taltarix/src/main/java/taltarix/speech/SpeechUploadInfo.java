/*
 * Result of one finished recording upload, filled by SpeechTaskManager.Update.
 */
package taltarix.speech;

public class SpeechUploadInfo
{
	public boolean m_bValid = false;
	public String m_szServerURL = "";
	public String m_szFileName = "";
	public String m_szAttachInfo = "";
}
