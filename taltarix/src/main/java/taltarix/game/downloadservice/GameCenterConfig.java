/*
 * Supplies the server URL, letting the taltarix.server.url system property override the built-in
 * default.
 */
package taltarix.game.downloadservice;

public class GameCenterConfig
{
	public GameCenterConfig()
	{
		
	}
	
	static public String GetServerURL()
	{
		// The property is read on each call, so setting it later changes the next result.
		return System.getProperty("taltarix.server.url", m_szServerURL);
	}

	private static String m_szServerURL = "http://203.0.113.10:15890/letsgobiking";
	
}
