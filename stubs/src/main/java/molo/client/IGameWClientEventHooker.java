/*
 * GameWClient ignores the returned value.
 */
package molo.client;

/**
 * Stand-in for the maker's game-server client, which can't be had here: receives GameWClient's
 * events; returns true when it handled one.
 */
public interface IGameWClientEventHooker
{
	public boolean DoHook(NetEvent pkEvent);
}
