/*
 * Plain mutable holder for one download: identifiers, version number, byte counts, checksum and
 * progress, all starting empty or zero.
 */
package taltarix.game.downloadservice;

public class DownloadItem
{
	public String		m_szGameID = "";
	public String		m_szAPKName = "";
	public int			m_iVersionNo = 0;
	public long			m_lDownloadBytes = 0;
	public long			m_lTotalBytes = 0;
	public long			m_lCheckSum = 0;
	public int			m_iProgress = 0;

}
