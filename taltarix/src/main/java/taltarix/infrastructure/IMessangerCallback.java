/*
 * Receives each message number and payload that Messanger dispatches through its Handler.
 */
package taltarix.infrastructure;

public interface IMessangerCallback 
{
	public void OnMessage(int iMessageNo, Object pkObj);
}
