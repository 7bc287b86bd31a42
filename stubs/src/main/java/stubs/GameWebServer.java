/*
 * Every path goes through one handler that reads the body, picks a reply by path and sends 404
 * when the reply is null, whether from an unknown path, a missing file or a RuntimeException such
 * as a bad number in the query. An empty reply, as after an upload, goes out as 200 with no body.
 * The server binds only the loopback address; port 0 lets the system pick one, which GetBaseURL
 * reports. Data files are read anew for each request, so edits to the folder show at once.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

/**
 * Replacement for the game's web server, which can't be had here. It serves a data folder:
 * gamecollection/, gamelist/ and gameicon/ as they lie; versions.properties (game ID = version)
 * for check_version.aspx; games/GAME_ID, the file dlgame.aspx hands out behind its 28-byte
 * header. Voice files posted to postfile.asp are kept in an upload folder and dl.asp gives them
 * back. Alone: java -cp stubs/target/classes stubs.GameWebServer DATA_FOLDER [PORT]
 */
public class GameWebServer
{
	public GameWebServer(File pkDataDir, File pkUploadDir, int iPort) throws IOException
	{
		m_pkDataDir = pkDataDir;
		m_pkUploadDir = pkUploadDir;
		m_pkUploadDir.mkdirs();
		m_pkServer = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		m_pkServer.createContext("/", this::Handle);
		m_pkServer.start();
	}

	public String GetBaseURL()
	{
		return "http://127.0.0.1:" + m_pkServer.getAddress().getPort();
	}

	public void Stop()
	{
		m_pkServer.stop(0);
	}

	private void Handle(HttpExchange pkExchange) throws IOException
	{
		String szPath = pkExchange.getRequestURI().getPath();
		Map<String, String> mapQuery = ParseQuery(pkExchange.getRequestURI().getRawQuery());
		byte[] arbtBody = pkExchange.getRequestBody().readAllBytes();
		byte[] arbtReply = null;
		try
		{
			if (szPath.startsWith("/gamecollection/") || szPath.startsWith("/gamelist/") || szPath.startsWith("/gameicon/"))
			{
				arbtReply = ReadFile(new File(m_pkDataDir, szPath.substring(1)));
			}
			else if (szPath.equals("/check_version.aspx"))
			{
				Integer iVersion = GetVersion(mapQuery.get("gameid"));
				arbtReply = (null == iVersion) ? null : String.valueOf(iVersion).getBytes(StandardCharsets.US_ASCII);
			}
			else if (szPath.equals("/dlgame.aspx"))
			{
				arbtReply = DownloadGame(mapQuery.get("gameid"), mapQuery.get("ver"), mapQuery.get("range"));
			}
			else if (szPath.equals("/postfile.asp"))
			{
				arbtReply = KeepUpload(pkExchange.getRequestHeaders().getFirst("Content-Type"), arbtBody);
			}
			else if (szPath.equals("/dl.asp"))
			{
				arbtReply = ReadFile(new File(m_pkUploadDir, mapQuery.getOrDefault("file", "")));
			}
		}
		catch (RuntimeException e)
		{
			arbtReply = null;
		}

		if (null == arbtReply)
		{
			pkExchange.sendResponseHeaders(404, -1);
		}
		else
		{
			pkExchange.sendResponseHeaders(200, arbtReply.length == 0 ? -1 : arbtReply.length);
			OutputStream pkOut = pkExchange.getResponseBody();
			pkOut.write(arbtReply);
			pkOut.close();
		}
		pkExchange.close();
	}

	private Integer GetVersion(String szGameID) throws IOException
	{
		Properties pkVersions = new Properties();
		byte[] arbtVersions = ReadFile(new File(m_pkDataDir, "versions.properties"));
		if (null == szGameID || null == arbtVersions)
			return null;
		pkVersions.load(new java.io.ByteArrayInputStream(arbtVersions));
		String szVersion = pkVersions.getProperty(szGameID);
		return (null == szVersion) ? null : Integer.valueOf(szVersion.trim());
	}

	/**
	 * Header: int version, long total length, long offset of this reply (the asked range, or 0
	 * when the asked version is not the current one), long CRC32 of the whole file.
	 */
	private byte[] DownloadGame(String szGameID, String szVersion, String szRange) throws IOException
	{
		Integer iCurrentVersion = GetVersion(szGameID);
		byte[] arbtGame = (null == szGameID) ? null : ReadFile(new File(new File(m_pkDataDir, "games"), szGameID));
		if (null == arbtGame)
			return null;

		int iVersion = (null == iCurrentVersion) ? 0 : iCurrentVersion;
		long lOffset = (null == szRange) ? 0 : Long.parseLong(szRange);
		if (null != szVersion && Integer.parseInt(szVersion) != iVersion)
			lOffset = 0;
		lOffset = Math.max(0, Math.min(lOffset, arbtGame.length));

		CRC32 pkCRC = new CRC32();
		pkCRC.update(arbtGame);
		ByteBuffer pkReply = ByteBuffer.allocate(28 + arbtGame.length - (int)lOffset);
		pkReply.putInt(iVersion).putLong(arbtGame.length).putLong(lOffset).putLong(pkCRC.getValue());
		pkReply.put(arbtGame, (int)lOffset, arbtGame.length - (int)lOffset);
		return pkReply.array();
	}

	/**
	 * Keeps the multipart field FILE1 under its file name; null (404) when there is none.
	 */
	private byte[] KeepUpload(String szContentType, byte[] arbtBody) throws IOException
	{
		int iBoundary = (null == szContentType) ? -1 : szContentType.indexOf("boundary=");
		if (iBoundary < 0)
			return null;
		String szDelimiter = "--" + szContentType.substring(iBoundary + "boundary=".length()).trim();
		// ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
		String szBody = new String(arbtBody, StandardCharsets.ISO_8859_1);
		for (String szPart : szBody.split(java.util.regex.Pattern.quote(szDelimiter)))
		{
			int iHeaderEnd = szPart.indexOf("\r\n\r\n");
			if (iHeaderEnd < 0 || !szPart.substring(0, iHeaderEnd).contains("name=\"FILE1\""))
				continue;
			String szHeaders = szPart.substring(0, iHeaderEnd);
			int iName = szHeaders.indexOf("filename=\"") + "filename=\"".length();
			String szFileName = new File(szHeaders.substring(iName, szHeaders.indexOf('"', iName))).getName();
			String szContent = szPart.substring(iHeaderEnd + 4, szPart.lastIndexOf("\r\n"));
			Files.write(new File(m_pkUploadDir, szFileName).toPath(), szContent.getBytes(StandardCharsets.ISO_8859_1));
			return new byte[0];
		}
		return null;
	}

	private static byte[] ReadFile(File pkFile) throws IOException
	{
		return pkFile.isFile() ? Files.readAllBytes(pkFile.toPath()) : null;
	}

	private static Map<String, String> ParseQuery(String szQuery)
	{
		Map<String, String> mapQuery = new HashMap<String, String>();
		if (null == szQuery)
			return mapQuery;
		for (String szPair : szQuery.split("&"))
		{
			int iEqual = szPair.indexOf('=');
			if (iEqual > 0)
				mapQuery.put(URLDecoder.decode(szPair.substring(0, iEqual), StandardCharsets.UTF_8),
						URLDecoder.decode(szPair.substring(iEqual + 1), StandardCharsets.UTF_8));
		}
		return mapQuery;
	}

	public static void main(String[] args) throws IOException
	{
		File pkUploadDir = Files.createTempDirectory("taltarix-uploads").toFile();
		GameWebServer pkServer = new GameWebServer(new File(args[0]), pkUploadDir, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Serving " + args[0] + " at " + pkServer.GetBaseURL() + ", uploads in " + pkUploadDir);
	}

	private final File m_pkDataDir;
	private final File m_pkUploadDir;
	private final HttpServer m_pkServer;
}
