/*
 * Runs an Android bound service that queues game APK downloads, works through them one at a time
 * on a background thread, and reports their state to remote callbacks. Binder calls from clients
 * only add entries, under each list's own lock, to shared lists: pending callback registrations,
 * the download queue and cancel requests. The worker thread drains those lists on every loop pass,
 * and the head of the download queue is always the job in progress. Finished-file checksums and
 * unfinished jobs are written to private text files when the worker exits and reloaded in
 * onCreate. The service stops itself once it has no jobs and no clients.
 */
package taltarix.game.downloadservice;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * All queue state lives in list fields shared by binder threads and the worker thread, and each
 * list is guarded by synchronizing on the list object itself.
 */
public class GameDownloadService extends Service{
	public GameDownloadService(){
		
	}
	 /**
	  * Every client gets the same stub instance, so all clients share one queue and one callback
	  * list.
	  */
	 public IBinder onBind(Intent intent) {
	        Log.e("DownloadService", "[a2]Binded ");
	        return m_pkServiceBinder;
	 }
	 
	 /**
	  * START_NOT_STICKY tells the system not to recreate the service after killing it; unfinished
	  * work reaches the next onCreate through the persisted job file instead.
	  */
	 public int onStartCommand(Intent intent, int flags, int startId){		 
		 Log.e("GameDownloadServce", "onStartCommand()");
		 return START_NOT_STICKY;
	 }
	 
	 /**
	  * These methods run on binder threads, so each one only checks its input and appends to a
	  * locked list; the worker loop does all the real work.
	  */
	 private final IDownloadService.Stub m_pkServiceBinder = new IDownloadService.Stub() {
	        // Returns the ID the client later passes to StopReceivingData. The callback only
	        // becomes active once the worker's ProcessAddCallback moves it into the callback list
	        // and sends the first status string.
	        public int StartReceivingData(String szGameList, IDownloadServiceCallback pkCallback){
	        	int iCallbackID = 0;
	        	synchronized(m_listWaitAddCallbackInitData){
	        		CallbackInfo pkCallbackInfo = new CallbackInfo();
		        	pkCallbackInfo.m_pkCallback = pkCallback;
		            // Math.random() is in [0,1), so the ID is an int from 1 to 40000000 and 0 is
		            // never handed out.
		            iCallbackID = (int)(Math.random()*40000000 + 1);
		        	pkCallbackInfo.m_iCallbackID = iCallbackID;

		        	CallbackInitData pkCallbackInitData= new CallbackInitData();
		        	pkCallbackInitData.m_pkCallbackInfo = pkCallbackInfo;
		        	pkCallbackInitData.m_szGameList = szGameList;
		        	
		        	m_listWaitAddCallbackInitData.add(pkCallbackInitData);
		            Log.v("DownloadService", "Receive Callback Interface");	        		
	        	}
	        	
	        	return iCallbackID;
	        }
	        
	        // Removes the first active callback with this ID and every still-pending registration
	        // with it, so a client that stops before its registration was processed never receives
	        // the first-data call.
	        public void StopReceivingData(int iCallbackID){           
	            synchronized(m_listCallback){
	            	CallbackInfo pkInfo = null;
	            	int iCount = m_listCallback.size();
	            	for(int i=0;i<iCount;i++){
	            		pkInfo = m_listCallback.get(i);
	            		if( pkInfo.m_iCallbackID == iCallbackID){
	            			m_listCallback.remove(i);
	            			Log.v("DownloadService", "StopReceivingData(), remove callback, index=" + Integer.toString(i));
	            			break;
	            		}
	            	}
	            }
	            synchronized(m_listWaitAddCallbackInitData){
	            	// Iterates backwards so that removing an element does not shift the indexes
	            	// still to be visited.
	            	for(int i=m_listWaitAddCallbackInitData.size()-1;i>=0;i--){
	            		if( m_listWaitAddCallbackInitData.get(i).m_pkCallbackInfo.m_iCallbackID == iCallbackID)
	            			m_listWaitAddCallbackInitData.remove(i);
	            	}
	            }
	            Log.v("DownloadService", "Stop Receiving Data");
	        }
		    // Opens the system package installer on szAPKName.apk in the app's external Downloads
		    // folder, where downloads are checked by CanInstall; the game ID is passed along as an
		    // extra.
		    public void Install(String szGameID,String szAPKName){
		    	if( szGameID == null || szAPKName == null )
		    		return;
		    	if( szGameID.length() > 100 || szAPKName.length() > 100)
		    		return;
		    	
		    	Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setDataAndType(Uri.fromFile(new File(m_pkService.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),szAPKName + ".apk")),  
				        "application/vnd.android.package-archive");
				// A Service is not an Activity, and starting an activity from such a context
				// requires FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("GameID", szGameID);
				m_pkService.startActivity(intent); 
		    }
		    
	        // Returns false only for null or over-100-character arguments. A game ID that is
	        // already queued returns true without adding a second entry, so repeated requests do
	        // not duplicate work.
	        public boolean AddDownloadJob(String szGameID,String szAPKName)throws RemoteException{
	        	if(szGameID == null||szAPKName == null)
	        		return false;
		    	if( szGameID.length() > 100 || szAPKName.length() > 100)
		    		return false;
		        
		        synchronized(m_listDownloadGame){            	
		            for (DownloadItem pkItem : m_listDownloadGame) {
		            	if( pkItem.m_szGameID.equals(szGameID))
		            		return true;
		            }
		            DownloadItem pkItem = new DownloadItem();
		            pkItem.m_szGameID = szGameID;
		            pkItem.m_szAPKName = szAPKName;
		            
		        	m_listDownloadGame.add(pkItem);
		        }
		        return true;
	        }
		    
	        // Only records the request; on its next pass the worker removes matching queue entries
	        // and stops the running job if it matches.
	        public void CancelDownloadJob(String szGameID) throws RemoteException{
	        	if( szGameID == null)
	        		return;
		    	if( szGameID.length() > 100 )
		    		return ;
		        
		        
		        synchronized(m_listCancelDownload){
		        	m_listCancelDownload.add(szGameID);
		        }
		        return;    	
	        }
	      };
	    
	    /**
	     * Restores persisted state before starting the worker, so the first loop pass already sees
	     * the reloaded jobs.
	     */
	    public void onCreate() {
	        super.onCreate();
			m_pkService = this;
			m_listDownloadGame = new ArrayList<DownloadItem>();
			m_mapChecksumInfo = new HashMap<String, Long>();
			m_listCancelDownload = new ArrayList<String>();
	        Log.e("GameDownloadService", "******** service onStart() ******");

	        LoadChecksumInfo();
	        // If the job file was read, it is deleted, because the worker rewrites it from the
	        // queue on exit; if it could not be read, ClearDownloadFolder runs instead.
	        boolean bReadSucceed = LoadDownloadJob();
	        if( bReadSucceed == false)
	        	ClearDownloadFolder();
	        else
	        	DeleteDownloadJobFile();
	        
	    	m_pkWorkingThread = new Thread(new Runnable(){

	    		// eNone means no job is running; eDownloading means pkDownloadJob is non-null and
	    		// wraps the queue head.
	    		private EDownloadState m_eState = EDownloadState.eNone;

				@Override
				public void run() {
					GameDownloadJob pkDownloadJob = null;
					int iLastProgress = -1;
					while(!m_bStopThread){
						try {
							// The first pass sleeps the initial 10000 ms, so the idle exit check
							// below is first reached only after that delay.
							Thread.sleep(m_iSleepTime);
						} catch (InterruptedException e) {
						}
						// Only one pending registration is handled per pass.
						ProcessAddCallback();
						// Cancels are applied before a job is picked, so a cancelled queue entry
						// is never started. A true result means the running job itself was
						// cancelled and must be stopped here.
						if( ProcessCancelDownload(pkDownloadJob))
						{
							pkDownloadJob.Stop();
							pkDownloadJob = null;
							m_eState = EDownloadState.eNone;
						}
						m_iLoopCount += 1;
						if( EDownloadState.eNone == m_eState ){
							pkDownloadJob = GetNewDownloadJob();
							if( pkDownloadJob != null ){
								// When the start fails, the queue head (this job's item) is
								// dropped and clients get a failure message, so the next pass
								// moves on to the following game.
								if( false == pkDownloadJob.StartDownload()){
									synchronized(m_listDownloadGame){   
										m_listDownloadGame.remove(0);
									}
									SendDownloadFailedMsg(pkDownloadJob.m_szGameID);
									pkDownloadJob.Stop();
									pkDownloadJob = null;
									m_eState = EDownloadState.eNone;
								}
								else{
									m_eState = EDownloadState.eDownloading;
									iLastProgress = -1;
								}
								// Sleep time is 50 ms while a job is active. While idle it grows
								// by 50 and is capped at 100: from the initial 10000, the first
								// idle pass gives 10050, which the cap turns into 100.
								m_iSleepTime = 50;
							}
							else{
								m_iSleepTime += 50;
								if(m_iSleepTime > 100 )
									m_iSleepTime = 100;
							}
						}
						else if( EDownloadState.eDownloading == m_eState){
							// Process advances the job by one step per pass. GetProgress then
							// gives -1 for failure, 0 to 99 while running and 100 when done.
							pkDownloadJob.Process();
							int iProgress = pkDownloadJob.GetProgress();
							if( -1 == iProgress){
								synchronized(m_listDownloadGame){   
									m_listDownloadGame.remove(0);
								}
								SendDownloadFailedMsg(pkDownloadJob.m_szGameID);
								pkDownloadJob.Stop();
								pkDownloadJob = null;
								m_eState = EDownloadState.eNone;
							}
							else if( iProgress < 100 ){
								// A progress message goes out only when the percentage changes, so
								// a slow download does not send the same value to clients every 50
								// ms.
								if( iLastProgress != iProgress){
									iLastProgress = iProgress;
									SendProgressChangeMsg(pkDownloadJob.m_szGameID,pkDownloadJob.GetProgress());
								}
							}
							else if( iProgress == 100 ){
								synchronized(m_listDownloadGame){   
									m_listDownloadGame.remove(0);
								}
								// Records the item's checksum under its APK name; CanInstall later
								// compares the downloaded file against this entry.
								m_mapChecksumInfo.put(pkDownloadJob.m_pkItem.m_szAPKName, new Long(pkDownloadJob.m_pkItem.m_lCheckSum));
								SendDownloadSucceedMsg(pkDownloadJob.m_szGameID);
								pkDownloadJob.Stop();
								pkDownloadJob = null;
								m_eState = EDownloadState.eNone;
							}
						}
						
						// The loop ends when there is no queued job, no active client and no
						// pending registration. Clients whose callbacks threw are pruned by the
						// Send methods, so they do not count here.
						if( 0 == m_listDownloadGame.size() && 0 == m_listCallback.size() && 0 == m_listWaitAddCallbackInitData.size()){
							break;
						}
					}
					// An unfinished job is stopped on shutdown, but its item stays in the queue,
					// so SaveDownloadJob below persists it.
					if( pkDownloadJob != null){
						pkDownloadJob.Stop();
						pkDownloadJob = null;
					}
					SaveChecksumInfo();
					SaveDownloadJob();
			        Log.v("DownloadService", "******** Exit Working Thread Loop *********");	
					// stopSelf leads to onDestroy, whose join then waits only for this run method
					// to return.
					m_pkService.stopSelf();
				}});	
	    	m_pkWorkingThread.start();
	    }

	    /**
	     * Sets the stop flag and waits for the worker, so the checksum and job files are written
	     * before ClearDownloadFolder runs.
	     */
	    public void onDestroy() {
	        super.onDestroy();
			m_bStopThread = true;
	        Log.v("DownloadService", "******** Service destroy *********");
	        try{
		        if( m_pkWorkingThread != null )
		        	m_pkWorkingThread.join();
	        }
	        catch(InterruptedException ie){		        	
	        }
	        ClearDownloadFolder();
	    }
	    
	    /**
	     * Reads Checksum.txt from app-private storage, one "apkName,checksum" pair per line, and
	     * replaces the in-memory map with its contents; a missing file leaves the map empty.
	     */
	    private void LoadChecksumInfo(){
	        Log.e("GameDownloadService", "LoadChecksumInfo()");
			m_mapChecksumInfo.clear();
			String szFileName = "Checksum.txt";			
			FileInputStream fp = null;
			try {
				fp = this.openFileInput(szFileName);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return;
			}
			BufferedReader pkBufferReader = new BufferedReader(new InputStreamReader(fp));
			try{
				String szLine = null;
				String [] arszToken = null;
				while((szLine = pkBufferReader.readLine()) != null){
					arszToken = szLine.split(",");
					m_mapChecksumInfo.put(arszToken[0], Long.parseLong(arszToken[1]));
					Log.e("GameDownloadService", "load Checksum: " + arszToken[0] + " " + arszToken[1]);
				}
				pkBufferReader.close();
			}
			catch(IOException e){
				e.printStackTrace();
			}
			
			try {
				fp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    /**
	     * Writes the map back as newline-joined "apkName,checksum" lines, the format
	     * LoadChecksumInfo parses.
	     */
	    private void SaveChecksumInfo(){
	        Log.e("GameDownloadService", "SaveChecksumInfo()");
			String szFileName = "Checksum.txt";			
			FileOutputStream fp = null;
			try {
				fp = this.openFileOutput(szFileName,MODE_PRIVATE);				
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return;
			}
			
			String szData = null;

			Iterator<Map.Entry<String,Long>> it = m_mapChecksumInfo.entrySet().iterator();
		    
		    while (it.hasNext()) {
		        Map.Entry<String,Long> pairs = it.next();
		        
		        if( null == szData )
					szData = pairs.getKey() + "," + pairs.getValue().toString();
				else
					szData += "\n" + pairs.getKey() + "," + pairs.getValue().toString();

				Log.e("GameDownloadService", "Checksum: " + pairs.getKey().toString() + " " + pairs.getValue().toString());				
		        // Each entry is removed as it is written, so the map is empty after saving; an
		        // empty map truncates the file to zero bytes.
		        it.remove();
		    }
			try {
				if( null != szData)
					fp.write(szData.getBytes());
				fp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}		
	    }
	    
	    /**
	     * Writes each queued job as one line of six comma-separated fields: game ID, APK name,
	     * version number, downloaded bytes, total bytes and checksum, e.g.
	     * "g1,pk1,3,2048,10000,123". An empty queue produces an empty file.
	     */
	    private boolean SaveDownloadJob(){ 

			String szFileName = "UnfinishedJob.txt";			
			FileOutputStream fp = null;
			try {
				fp = this.openFileOutput(szFileName,MODE_PRIVATE);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return false;
			}
			
			int iJobCount = m_listDownloadGame.size();
			DownloadItem pkItem = null;
			String szData = "";
			for(int i=0;i<iJobCount;i++)
			{
				if( i > 0 )
					szData += "\n";
				pkItem = m_listDownloadGame.get(i);
				szData += pkItem.m_szGameID + ",";
				szData += pkItem.m_szAPKName + ",";
				szData += Integer.toString(pkItem.m_iVersionNo) + ",";
				szData += Long.toString(pkItem.m_lDownloadBytes) + ",";
				szData += Long.toString(pkItem.m_lTotalBytes) + ",";
				szData += Long.toString(pkItem.m_lCheckSum);
			}
			Log.v("GameDownloadService", "Save Job: " + szData );
			try {
				fp.write(szData.getBytes());
				fp.close();

				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}				
		}

	    /**
	     * Rebuilds the queue from UnfinishedJob.txt in the field order SaveDownloadJob writes.
	     * Returns false if the file is missing or if reading or closing it fails.
	     */
	    private boolean LoadDownloadJob(){
	    	
	    	m_listDownloadGame.clear();
	        Log.e("GameDownloadService", "******** loadDownloadJob ******");

			String szFileName = "UnfinishedJob.txt";			
			FileInputStream fp = null;
			try {
				fp = this.openFileInput(szFileName);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return false;
			}
			BufferedReader pkBufferReader = new BufferedReader(new InputStreamReader(fp));
			try{
				String szLine = null;
				String [] arszToken = null;
				DownloadItem pkItem = null;
				while((szLine = pkBufferReader.readLine()) != null){
					arszToken = szLine.split(",");
					pkItem = new DownloadItem();
					pkItem.m_szGameID = arszToken[0];
					pkItem.m_szAPKName = arszToken[1];
					pkItem.m_iVersionNo = Integer.parseInt(arszToken[2]);
					pkItem.m_lDownloadBytes = Long.parseLong(arszToken[3]);
					pkItem.m_lTotalBytes = Long.parseLong(arszToken[4]);
					pkItem.m_lCheckSum = Long.parseLong(arszToken[5]);
					Log.v("GameDownloadService", "************Load Job: " + szLine );
					Log.v("GameDownloadService", "************DownloadBytes: " + Long.toString(pkItem.m_lDownloadBytes ) );
					m_listDownloadGame.add(pkItem);
				}
				pkBufferReader.close();
			}
			catch(IOException e){
				e.printStackTrace();
				return false;
			}
			
			try {
				fp.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
	    }
	    
	    private void ClearDownloadFolder(){
	    }
	    
	    /**
	     * Deletes the job file from app-private storage, the same folder that openFileOutput
	     * writes to.
	     */
	    private void DeleteDownloadJobFile(){
	    	File dir = getFilesDir();
	    	File file = new File(dir,"UnfinishedJob.txt");
	    	boolean bDeleted = file.delete();
	    	if( bDeleted )
	    		Log.e("GameDownloadService", "delete UnfinishedJob.txt succeed");
	    	else
	    		Log.e("GameDownloadService", "delete UnfinishedJob.txt failed");
	    }

	    /**
	     * Removes every queued entry whose game ID was requested for cancel, then clears the
	     * request list. Returns true only when a cancelled ID matches the running job; with no
	     * running job, the current ID is the empty string.
	     */
	    private boolean ProcessCancelDownload(GameDownloadJob pkCurrentJob){
	    	boolean bShouldDeleteCurrentJob = false;
	    	String szCurrentGameID = "";	    	
	    	if( pkCurrentJob != null )
	    		szCurrentGameID = pkCurrentJob.m_szGameID;
	            		
	    	synchronized(m_listCancelDownload){
	    		int iCount = m_listCancelDownload.size();
	    		String szGameID = null;
	    		for( int i=0;i<iCount;i++ ){
	    			szGameID = m_listCancelDownload.get(i);
	    			synchronized(m_listDownloadGame){
	    				// the list may have shrunk while handling earlier cancels
	    				int iDLGameCount = m_listDownloadGame.size();
	    				for(int j=iDLGameCount -1;j >=0 ;j--){
	    					if( m_listDownloadGame.get(j).m_szGameID.equals(szGameID))
	    						m_listDownloadGame.remove(j);
	    				}
	    			}
	    			if( szGameID.equals(szCurrentGameID))
	    				bShouldDeleteCurrentJob = true;
	    		}
	    		m_listCancelDownload.clear();
	    	}	
	    	return bShouldDeleteCurrentJob;
	    }
	    
		/**
		 * Takes the oldest pending registration, answers it with the state of each requested game
		 * and activates its callback.
		 */
		private void ProcessAddCallback(){
			CallbackInitData pkInitData = null;
        	synchronized(m_listWaitAddCallbackInitData)  		
        	{
				int iCount = m_listWaitAddCallbackInitData.size();
				if( iCount > 0 ){
					pkInitData  = m_listWaitAddCallbackInitData.get(0);
					m_listWaitAddCallbackInitData.remove(0);
				}		
        	}
			
			if( null == pkInitData )
			{
				return;
			}
			
			String szGameStateStr = "";
			if( pkInitData.m_szGameList != null ){
				Log.v("GameDownloadService", "(ProcessAddCallback)GameList:" + pkInitData.m_szGameList );
				// The list holds ';'-separated entries whose first two comma fields are the game
				// ID (used as a package name) and the APK name; entries with fewer fields are
				// skipped. Each game gets a code: -2 if installed, the item's m_iProgress if
				// queued, -3 if a checksum-matching download exists, and -4 otherwise. For
				// example, "a,pa;b,pb" with a installed and b neither queued nor downloaded gives
				// "a,-2;b,-4;".
				String [] arszGameInfo = pkInitData.m_szGameList.split(";");
				String [] arszDetail = null;
				for( String szGameInfo : arszGameInfo){
					arszDetail = szGameInfo.split(",");									
					if( arszDetail.length < 2)
						continue;
					szGameStateStr += arszDetail[0];
					if( IsInstalled(arszDetail[0]))
						szGameStateStr += ",-2;";				
					else
					{
						DownloadItem pkItem = FindItem(arszDetail[0]);
						if( pkItem != null ){
							szGameStateStr += "," +  Integer.toString(pkItem.m_iProgress) + ";";
						}
						else
						{
							if( CanInstall(arszDetail[1]))
							{
								szGameStateStr += ",-3;";
							}
							else
							{
								szGameStateStr += ",-4;";
							}
						}
					}
				}
			}
        	
			synchronized(m_listCallback){
				int iCount = m_listCallback.size();
				CallbackInfo pkInfo = null;
				boolean bFound = false;
				for( int i=0;i<iCount;i++)
				{
					pkInfo = m_listCallback.get(i);
					// An ID that is already active is not added twice, but the first-data call
					// below is still made.
					if( pkInfo.m_iCallbackID == pkInitData.m_pkCallbackInfo.m_iCallbackID){
						bFound = true;
						break;
					}
				}
				if( bFound == false)
					m_listCallback.add(pkInitData.m_pkCallbackInfo);
			}
			try {
				// Called outside the callback-list lock. A RemoteException here is only logged,
				// and the callback stays registered.
				pkInitData.m_pkCallbackInfo.m_pkCallback.OnFirstDataReceived(szGameStateStr);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}
		
	    /**
	     * The package counts as installed exactly when getPackageInfo does not throw
	     * NameNotFoundException.
	     */
	    private boolean IsInstalled(String szGameID){
	    	
	    	PackageManager pm = this.getPackageManager();
	    	boolean bInstalled;
	    	try {
	    	    pm.getPackageInfo(szGameID, PackageManager.GET_ACTIVITIES);
	    	    bInstalled = true;
	    	} catch (PackageManager.NameNotFoundException e) {
	    	    bInstalled = false;
	    	}
	    	if (bInstalled)
	    	    Log.e("[GameDownloadService]","IsGameInstalled() :" + szGameID + " true");
	    	else{
	    		Log.e("[GameDownloadService]","IsGameInstalled() :" + szGameID + " false");
	    	}
	    	
	    	return bInstalled;
	    }
		
		/**
		 * True only when szAPKName.apk exists in external Downloads, a checksum is known for that
		 * APK name, and the file's CRC32 matches that checksum.
		 */
		private boolean CanInstall(String szAPKName)
		{
			if( szAPKName == null)
				return false;
			if( szAPKName.length() > 100)
				return false;
			
			File pkInputFile = new File(m_pkService.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),szAPKName + ".apk");
			if( pkInputFile.exists())
			{
				// Check CheckSum
				if( false == m_mapChecksumInfo.containsKey(szAPKName)){
					Log.e("GameDownloadService", "CanInstall() = false, No Checksum info: " + m_pkService.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +szAPKName + ".apk");
					return false;				
				}			
							
				try {
					FileInputStream pkStream =  new FileInputStream(pkInputFile);
					// The whole file is read into one array and hashed with a single update call.
					byte [] arbtContent = new byte[(int)pkInputFile.length()];
					pkStream.read(arbtContent);
					pkStream.close();
					CRC32 pkCRC = new CRC32();
					pkCRC.update(arbtContent);
					long lFileChecksum = pkCRC.getValue();
					long lServerChecksum = m_mapChecksumInfo.get(szAPKName).longValue();
					// CRC32.getValue is always in 0 to 2^32-1, but a stored value may be a
					// sign-extended 32-bit int. Masking maps, for example, -1 to 4294967295, so
					// either form matches.
					if( lFileChecksum == lServerChecksum || lFileChecksum == (lServerChecksum & 0xFFFFFFFFL))
					{
						return true;
					}
					else{
						Log.e("GameDownloadService","Different Checksum:" + Long.toString(lFileChecksum) + " " + Long.toString(lServerChecksum) );	        								
						Log.e("GameDownloadService","Different Checksum:" + Long.toString(lFileChecksum) + " " + Long.toString(~lServerChecksum+1) );
						return false;
					}
					
				} catch (FileNotFoundException e) {
					return false;
				} catch (IOException e) {
					return false;
				}	
			}
			
			Log.e("GameDownloadService","CanInstall() = false: " + m_pkService.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + szAPKName + ".apk");
			return false;			
		}
		
		/**
		 * Linear search of the queue for the first item with this game ID; returns null if the ID
		 * is null or not queued.
		 */
		private DownloadItem FindItem(String szGameID){
			if( szGameID == null)
				return null;
			
			synchronized(m_listDownloadGame){
				for (DownloadItem pkItem : m_listDownloadGame) {
					if(pkItem.m_szGameID.equals(szGameID))
						return pkItem;
				}
			}
			
			return null;
		}

		/**
		 * Notifies every active client. A client whose call throws RemoteException is removed
		 * through the iterator, so the loop continues without a ConcurrentModificationException.
		 */
		private void SendDownloadSucceedMsg(String szGameID){
			synchronized(m_listCallback){
				for(Iterator<CallbackInfo> it = m_listCallback.iterator(); it.hasNext();){
					try {
						it.next().m_pkCallback.OnDownloadSucceed(szGameID);
					} catch (RemoteException e) {
						it.remove();
						Log.e("DownloadService", "SendDownloadSucceedMsg exception: "+ e.getMessage());
					}
				}
			}			
		}
		
		/**
		 * Uses the same pruning of failing clients as the success message.
		 */
		private void SendDownloadFailedMsg(String szGameID){
			synchronized(m_listCallback){
				for(Iterator<CallbackInfo> it = m_listCallback.iterator(); it.hasNext();){
					try {
						it.next().m_pkCallback.OnDownloadFailed(szGameID);
					} catch (RemoteException e) {
						it.remove();
						Log.e("DownloadService", "SendDownloadFailedMsg exception");
					}
				}
			}			
		}
		/**
		 * Uses the same pruning of failing clients as the success message.
		 */
		private void SendProgressChangeMsg(String szGameID,int iProgress){
			synchronized(m_listCallback){
				for(Iterator<CallbackInfo> it = m_listCallback.iterator(); it.hasNext();){
					try {
						it.next().m_pkCallback.OnProgressChange(szGameID,iProgress);
					} catch (RemoteException e) {
						it.remove();
						Log.e("DownloadService", "SendProgressChangeMsg exception");
					}
				}
			}			
		}
		
		/**
		 * Wraps the queue head in a new job without removing it; the item leaves the queue only
		 * when the worker sees success, failure or a cancel.
		 */
		private GameDownloadJob GetNewDownloadJob(){
			boolean bHasGame = true;
			synchronized(m_listDownloadGame){   
				if( m_listDownloadGame.size() <= 0 )
					bHasGame = false;
			}
			if( bHasGame == false)
				return null;

			DownloadItem pkItem = null;
			synchronized(m_listDownloadGame){   
				pkItem = m_listDownloadGame.get(0);
			}
			return new GameDownloadJob(this,pkItem);
		}
		
    	/**
    	 * Pairs a client's callback with the ID returned by StartReceivingData.
    	 */
    	class CallbackInfo{
    		public IDownloadServiceCallback m_pkCallback = null;
    		public int m_iCallbackID = 0;
    	}
    	/**
    	 * A registration waiting for the worker, together with the game list to report in the
    	 * first status reply.
    	 */
    	class CallbackInitData{
    		CallbackInfo m_pkCallbackInfo = null;
    		public String m_szGameList = null;
    	}
		private ArrayList<CallbackInitData> m_listWaitAddCallbackInitData = new ArrayList<CallbackInitData>();
    	public enum EDownloadState{eNone,eDownloading};
		/**
		 * Worker sleep in milliseconds: 10000 only for the first pass, then between 50 and 100.
		 */
		private int m_iSleepTime = 10000;
		/**
		 * volatile because onDestroy writes it on the main thread while the worker thread reads
		 * it.
		 */
		private volatile boolean m_bStopThread = false;
		private int m_iLoopCount = 0;
		/**
		 * Set to this in onCreate; the binder stub and CanInstall use it as the Context.
		 */
		public GameDownloadService m_pkService = null;
		/**
		 * The download queue, where index 0 is the job in progress.
		 */
		private ArrayList<DownloadItem> m_listDownloadGame = null;
		private ArrayList<CallbackInfo> m_listCallback = new ArrayList<CallbackInfo>();     

		/**
		 * Maps an APK name to the checksum of its fully downloaded file; loaded at start and saved
		 * when the worker exits.
		 */
		private HashMap<String,Long> m_mapChecksumInfo = null;
		
		private Thread m_pkWorkingThread = null;
		private ArrayList<String> m_listCancelDownload = null;
};
