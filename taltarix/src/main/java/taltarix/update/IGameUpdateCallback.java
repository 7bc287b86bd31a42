/*
 * Declares two notifications: one for a successful update and one for a failed update.
 */
package taltarix.update;

public interface IGameUpdateCallback 
{
	void OnUpdateSucceed();
	void OnUpdateFailed();
}
