/*
 * Registers an account with the login server and reports the outcome through the network client's
 * event hook. Register caches the AppID and SimID, shows the waiting UI, and starts a worker
 * thread. That thread installs this agent as GameWClient's event hooker and calls
 * GameWClient.Register. Results come back through DoHook: success posts a message to the
 * Messanger, and a dead network shows the failed UI. Stop interrupts and joins the worker, then
 * removes all register UI, and ReRegister runs Stop before Register again.
 */
package taltarix.login;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import molo.client.GameWClient;
import molo.client.IGameWClientEventHooker;
import molo.client.NetEvent;

import taltarix.infrastructure.Messanger;
import taltarix.infrastructure.UIUtility;

public class RegisterAgent implements IGameWClientEventHooker
{
	// 登入狀態
	private enum ELoginState
	{
		eNone,
		eAuthenticating,
		eSucceed,
		eFailed,
	};

	public RegisterAgent(Messanger pkMessanger)
	{
		// Inside the anonymous Runnable, this refers to the Runnable, so the outer instance is
		// kept here for SetEventHooker.
		m_pkTheAgent = this;
		
		// 緩存主Activity
		m_pkMainActivity = UIUtility.GetMainActivity();
		
		m_pkMessanger = pkMessanger;
		
		// 緩存RootLayout
		m_pkRootLayout = UIUtility.GetRootView();
		
		// MoLoSports介面
		m_pkRegisterUI = new TaltaRixRegisterUI(m_pkRootLayout, this);
	}

	// 開始註冊MoLoSports帳號
	public void Register(String szAppID, String szSimID)
	{
		Log.v("[RegisterAgent]", "Start Registering");

		// Cached so that ReRegister can repeat the request with the same values.
		m_szAppID = szAppID;
		m_szSimID = szSimID;
		
		// 顯示等待UI
		m_pkRegisterUI.DisplayWaitingUI();
		
		// 開始向Server註冊
		ProcessRegister();
	}

	// 重新註冊MoLoSports帳號
	public void ReRegister()
	{
		// 停止目前流程
		Stop();

		// Stop has removed all register UI, and Register shows the waiting UI again.
		Log.v("[RegisterAgent]", "Start Re-Registering");
		
		// 重新註冊
		Register(m_szAppID, m_szSimID);
	}

	// 強制設定註冊狀態
	public void SetFlag(short sFlag)
	{
		// Only SetFlag writes this value; GetFlag widens it to int.
		m_sFlag = sFlag;
	}

	// 取得註冊狀態
	public int GetFlag()
	{
		return m_sFlag;
	}

	// 停止註冊UI
	public void Stop()
	{
		Log.v("[RegisterAgent]", "Stop");

		// 關閉執行緒
		if (null != m_pkWorkerThread)
		{		
			try
			{
				// join makes the caller wait until the old worker ends; if the caller itself is
				// interrupted, the trace is printed and the reference is still cleared.
				m_pkWorkerThread.interrupt();
				m_pkWorkerThread.join();
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			m_pkWorkerThread = null;
		}

		// 移除所有顯示的MoLoSports相關UI
		m_pkRegisterUI.RemoveAllUI();
	}

	// 向MoLoSports Login Server發出註冊請求
	private void ProcessRegister()
	{
		Log.v("[RegisterAgent]", "開始向MoLoSports Login Server註冊社群帳號");

		// 登入狀態設為none
		m_eLoginState = ELoginState.eNone;

		// 如果先前有Login執行緒，將執行緒中斷
		if (null != m_pkWorkerThread)
		{
			try
			{
				m_pkWorkerThread.interrupt();
				m_pkWorkerThread.join();
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			m_pkWorkerThread = null;
		}

		// 開啟新的Login執行緒
		m_pkWorkerThread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				// 狀態正確才開始註冊
				if (ELoginState.eNone == m_eLoginState)
				{
					//　設定事件聽取
					GameWClient.SetEventHooker(m_pkTheAgent);
					
					// 向MoLoSports註冊申請身份ID
					m_eLoginState = ELoginState.eAuthenticating;
					
					// 這邊系統註冊使用AppID 與SimID.
					GameWClient.Register(m_szAppID, m_szSimID);
				}
			}
		});
		m_pkWorkerThread.start();
	}

	@Override
	public boolean DoHook(NetEvent pkEvent)
	{
		// Only the two cases below set true; every other event returns false.
		boolean bHandled = false;

		switch (pkEvent.m_eEventID)
		{
			// 註冊成功
			case eNE_RegisterSucceed:
			{
				Log.v("[RegisterAgent]", "收到註冊成功訊息，轉發OnRegisterComplete");
				if (null != m_pkMessanger)
				{
					// Posts message 6 with no payload; this is skipped when the agent was built
					// with a null Messanger.
					m_pkMessanger.PostMessage(6, null);
				}
				bHandled = true;
			}
			break;

			// 網路斷線
			case eNE_NetDead:
			{
				Log.v("[RegisterAgent]", "收到網路斷線訊息，顯示UI");
				m_pkRegisterUI.DisplayRegisterFailedUI();
				bHandled = true;
			}
			break;

			default:
				break;
		}

		return bHandled;
	}

	// 註冊畫面UI
	private TaltaRixRegisterUI m_pkRegisterUI = null;

	// agent
	private RegisterAgent m_pkTheAgent = null;
	
	// 登入狀態
	private ELoginState m_eLoginState = ELoginState.eNone;
	
	// 主Activity
	private Activity m_pkMainActivity = null;
	
	private Messanger m_pkMessanger = null;
	
	// 根UI Layout
	private ViewGroup m_pkRootLayout = null;

	// 與Login Server互動的執行緒
	private Thread m_pkWorkerThread = null;

	// 停止旗標
	private boolean m_bStopFlag = false;
	
	// 註冊資訊暫存
	private short m_sFlag = 0;
	/**
	 * Empty until Register runs, so a ReRegister before that sends empty strings.
	 */
	private String m_szAppID = "";
	private String m_szSimID = "";
}
