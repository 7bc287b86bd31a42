/*
 * Register captures the current hooker; changing it later doesn't redirect an event already
 * posted.
 */
package molo.client;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the maker's client of its game server, which can't be had here. Register answers
 * through the hooker on the main thread: registered when both IDs are given, net dead when one is
 * empty.
 */
public class GameWClient
{
	public static void SetEventHooker(IGameWClientEventHooker pkHooker)
	{
		m_pkHooker = pkHooker;
	}

	public static void Register(String szAppID, String szSimID)
	{
		final IGameWClientEventHooker pkHooker = m_pkHooker;
		final boolean bRegistered = null != szAppID && !szAppID.isEmpty() && null != szSimID && !szSimID.isEmpty();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (null != pkHooker)
				{
					pkHooker.DoHook(new NetEvent(bRegistered ? NetEvent.ENetEventID.eNE_RegisterSucceed : NetEvent.ENetEventID.eNE_NetDead));
				}
			}
		});
	}

	private static IGameWClientEventHooker m_pkHooker = null;
}
