/*
 * Single-method callback that LoginActivity implements with an empty body.
 */
package taltarix.login;

public interface ILoginCallback 
{
	public void OnLoginComplete();						//最後登入作業完成時使用
}
