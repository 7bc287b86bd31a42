/*
 * Carries nothing but the event ID.
 */
package molo.client;

/**
 * Stand-in for the maker's game-server client, which can't be had here: the event that
 * GameWClient hands its hooker.
 */
public class NetEvent
{
	public enum ENetEventID
	{
		eNE_RegisterSucceed,
		eNE_NetDead,
	}

	public NetEvent(ENetEventID eEventID)
	{
		m_eEventID = eEventID;
	}

	public ENetEventID m_eEventID;
}
