/*
 * Each call replaces the kept address.
 */
package molo.network;

/**
 * Stand-in for the maker's network client, which can't be had here: it keeps the server address
 * it is told to use and calls nothing.
 */
public class WClient
{
	public static void 強制使用分流(String szAddress, int iPort)
	{
		m_szAddress = szAddress;
		m_iPort = iPort;
	}

	private static String m_szAddress = "";
	private static int m_iPort = 0;
}
