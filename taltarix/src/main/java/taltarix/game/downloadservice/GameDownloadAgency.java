/*
 * Relays game downloads between the UI and a download service over Binder. Start stores the game
 * list and binds: first by action string, then by class if that fails. On connection the list is
 * sent with m_pkDownloadCallback, and the service returns a callback ID that Stop later uses.
 * Service callbacks arrive on binder threads; each one wraps its arguments in a new EventData and
 * posts it to a Handler, which calls IGameDownloadAgencyCallback on the constructing thread. Job
 * methods forward to the service only while it is bound and do nothing or return false otherwise.
 */
package taltarix.game.downloadservice;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

public class GameDownloadAgency
{
    /**
     * Carries callback arguments across the Handler. For first-data events, m_szGameID holds the
     * whole game-state string rather than a single game ID.
     */
    class EventData
    {
        public String m_szGameID;
        public String m_szAPKName;
        public int m_iProgress;
    }

    // This class should run in UI Thread, otherwise the callback may fail
    public GameDownloadAgency(Context pkContext, IGameDownloadAgencyCallback pkCallback)
    {
        // Init member variables
        m_pkContext = pkContext;
        m_pkCallback = pkCallback;

        // Create message handler
        m_pkMsgHandler = new Handler()
        {
            // A Handler created without a Looper argument attaches to the constructing thread's
            // Looper, so every callback below is delivered there.
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                ProcessMessage(msg);
            }
        };
    }

    /**
     * The list is stored before binding because onServiceConnected sends it only once the
     * connection arrives.
     */
    public void Start(String szGameList)
    {
        m_szGameList = szGameList;

        boolean bRet = false;
        if(!bRet)
        {
            // Records which path is in use: false while the service is tried by action string,
            // true once the local class fallback is taken.
            m_bStartLocally = false;
            Toast.makeText(m_pkContext, "Run Remote Service", Toast.LENGTH_SHORT).show();

            // try access remote service
            Intent pkStartIntent = new Intent("taltarix.game.downloadservice.GameDownloadService");
            Log.e("Bind", "Start Remote Service");
            m_pkContext.startService(pkStartIntent);

            Intent pkBindIntent = new Intent("taltarix.game.downloadservice.GameDownloadService");
            // Flags 0 omit BIND_AUTO_CREATE, so the startService call above must run first for the
            // bind to connect.
            bRet = m_pkContext.bindService(pkBindIntent, serviceConnection, 0);

            if (!bRet)
            {
                Log.e("GameDownloadAgency", "Can't bind remote Service");
            }
            else
            {
                // Service binded
                m_bCallBind = true;
            }
        }
        // Reached only when the bind by action string failed; the service class in this package is
        // then started and bound instead.
        if(!bRet)
        {
            m_bStartLocally = true;
            Toast.makeText(m_pkContext, "Run Local Service", Toast.LENGTH_SHORT).show();

            // try access local service
            Intent pkStartIntent = new Intent(m_pkContext, taltarix.game.downloadservice.GameDownloadService.class);
            Log.e("Bind", "Start Local Service");
            m_pkContext.startService(pkStartIntent);

            Intent pkBindIntent = new Intent(m_pkContext, taltarix.game.downloadservice.GameDownloadService.class);
            boolean bBoundLocally = m_pkContext.bindService(pkBindIntent, serviceConnection, 0);

            if (!bBoundLocally)
            {
                Log.e("GameDownloadAgency", "Can't bind local Service");
            }
            else
            {
                // Service binded
                m_bCallBind = true;
            }
        }
    }

    /**
     * First asks the service to stop sending to the ID received at connect, then unbinds only if a
     * bind succeeded, since unbindService throws on a connection that was never bound.
     */
    public void Stop()
    {
        // A RemoteException is swallowed so that unbinding still happens.
        try
        {
            // Check
            if(m_pkDownloadService != null)
            {
                m_pkDownloadService.StopReceivingData(m_iCallbackID);
            }
        }
        catch(RemoteException e)
        {
        }

        // Check
        if(m_bCallBind)
        {
            // Stop connect to service
            m_pkContext.unbindService(serviceConnection);

            // Reset
            m_bCallBind = false;
        }
    }

    public void Destroy()
    {
    }

    /**
     * Returns false if no connection exists yet or the call throws; otherwise it returns the
     * service's own answer.
     */
    public boolean AddDownloadJob(String szGameID, String szAPKName)
    {
        // Check
        if(m_pkDownloadService == null)
        {
            return false;
        }

        boolean bSucceed = false;
        try
        {
            bSucceed = m_pkDownloadService.AddDownloadJob(szGameID, szAPKName);
        }
        catch(RemoteException e)
        {
            e.printStackTrace();

            bSucceed = false;
        }

        return bSucceed;
    }

    /**
     * Silently does nothing before the service connects.
     */
    public void CancelDownloadJob(String szGameID)
    {
        // Check
        if(m_pkDownloadService == null)
        {
            return;
        }

        try
        {
            m_pkDownloadService.CancelDownloadJob(szGameID);
        }
        catch(RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Like CancelDownloadJob, this is ignored until the service connects.
     */
    public void InstallGame(String szGameID, String szAPKName)
    {
        // Check
        if(m_pkDownloadService == null)
        {
            return;
        }

        try
        {
            m_pkDownloadService.Install(szGameID, szAPKName);
        }
        catch(RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Scans every running service for an exact class-name match with the given string.
     */
    private boolean IsServiceRunning()
    {
        ActivityManager manager = (ActivityManager) m_pkContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if ("focus.game.downloadservice.GameDownloadService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private String m_szGameList = "";

    private Handler m_pkMsgHandler = null;

    private Context m_pkContext = null;
    private boolean m_bStartLocally = true; // Else connect to remote service
    private IDownloadService m_pkDownloadService = null;
    private IGameDownloadAgencyCallback m_pkCallback = null;

    private boolean m_bCallBind = false;
    private int m_iCallbackID = 0;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Runs on the main thread after a successful bind; from here on the job methods stop
            // returning early.
            m_pkDownloadService = IDownloadService.Stub.asInterface(service);
            Log.v("Service A", "DownloadService Connected");

            // Now we can start the service
            try
            {
                Log.e("Sending Game List to Service: ", m_szGameList);
                // The returned ID is what Stop passes to StopReceivingData; if this call throws,
                // the ID stays at its previous value, which is 0 initially.
                m_iCallbackID = m_pkDownloadService.StartReceivingData(m_szGameList, m_pkDownloadCallback);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Nulling the proxy makes AddDownloadJob return false and makes Cancel and Install do
            // nothing until the service reconnects.
            m_pkDownloadService = null;
        }

    };

    /**
     * Runs on binder threads, so it never calls m_pkCallback directly. A fresh EventData for each
     * message keeps queued events from sharing state.
     */
    private IDownloadServiceCallback m_pkDownloadCallback = new IDownloadServiceCallback.Stub()
    {

        @Override
        public void OnFirstDataReceived(String szAllGameState)
        {
            Message msg = new Message();
            msg.what = GameDownloadAgency.EVENT_FIRST_DATA_RECEIVED;

            EventData pkEvent = new EventData();
            pkEvent.m_szGameID = szAllGameState;
            msg.obj = pkEvent;

            m_pkMsgHandler.sendMessage(msg);

        }

        @Override
        public void OnProgressChange(String szGameID, int iProgress)
        {
            Log.e("ServiceA", "Downloadcallback : " +szGameID + " " + Integer.toString(iProgress));

            Message msg = new Message();
            msg.what = GameDownloadAgency.EVENT_PROGRESS_CHANGE;

            EventData pkEvent = new EventData();
            pkEvent.m_szGameID = szGameID;
            pkEvent.m_iProgress = iProgress;

            msg.obj = pkEvent;

            m_pkMsgHandler.sendMessage(msg);

        }

        @Override
        public void OnDownloadFailed(String szGameID) throws RemoteException
        {
            Message msg = new Message();
            msg.what = GameDownloadAgency.EVENT_DOWNLOAD_FAILED;

            EventData pkEvent = new EventData();
            pkEvent.m_szGameID = szGameID;

            msg.obj = pkEvent;

            m_pkMsgHandler.sendMessage(msg);

        }

        @Override
        public void OnDownloadSucceed(String szGameID) throws RemoteException
        {
            Message msg = new Message();
            msg.what = GameDownloadAgency.EVENT_DOWNLOAD_SUCCEED;

            EventData pkEvent = new EventData();
            pkEvent.m_szGameID = szGameID;

            msg.obj = pkEvent;

            m_pkMsgHandler.sendMessage(msg);

        }

    };

    /**
     * These codes are both the Message.what values posted above and the cases handled in
     * ProcessMessage.
     */
    public static final int EVENT_FIRST_DATA_RECEIVED = 1;
    public static final int EVENT_DOWNLOAD_SUCCEED = 2;
    public static final int EVENT_DOWNLOAD_FAILED = 3;
    public static final int EVENT_PROGRESS_CHANGE = 4;

    /**
     * Casts msg.obj without a check; this relies on every message posted to this handler carrying
     * an EventData.
     */
    private void ProcessMessage(Message msg)
    {
        // Get data
        EventData pkEventData = (EventData) msg.obj;

        switch (msg.what)
        {
        // Process first data received
        case (EVENT_FIRST_DATA_RECEIVED):
        {
            // This passes the whole game-state string received at first contact, not a single game
            // ID.
            m_pkCallback.OnFirstDataReceived(pkEventData.m_szGameID);

            break;
        }

        // Process download succeed
        case (EVENT_DOWNLOAD_SUCCEED):
        {
            m_pkCallback.OnDownloadSucceed(pkEventData.m_szGameID);

            break;
        }

        // Process download failed
        case (EVENT_DOWNLOAD_FAILED):
        {
            m_pkCallback.OnDownloadFailed(pkEventData.m_szGameID);

            break;
        }

        // Process progress change
        case (EVENT_PROGRESS_CHANGE):
        {
            m_pkCallback.OnProgressChange(pkEventData.m_szGameID, pkEventData.m_iProgress);

            break;
        }

        // Unknown codes are ignored.
        default:
        {
            break;
        }
        }

    }


}
