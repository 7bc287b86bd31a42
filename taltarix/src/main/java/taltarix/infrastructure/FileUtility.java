/*
 * Resolves app directories and opens text files for reading, using the Activity passed at
 * construction. The Icon, GameList, item-collection and Game directory getters each return the
 * same app-specific external Downloads path. OpenFile returns a BufferedReader or null, and the
 * caller should later pass that reader to CloseFile, which accepts null.
 */
package taltarix.infrastructure;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class FileUtility 
{
	public FileUtility(Activity pkCurrentActivity)
	{
		m_pkActivity = pkCurrentActivity;
	}
	
	//取得Download的目錄
    public String GetPublicDownloadDirectory()
    {
    	// A missing activity is logged and reported as null rather than thrown.
    	if(m_pkActivity == null)
    	{
    		android.util.Log.e("[FileUtility]", "GetPublicDownloadDirectory() Error, Activity == null");
    		return null;
    	}
    	
    	File sdpath = m_pkActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    	return sdpath.getAbsolutePath();
    }
    
  //取得Cache的目錄
    public String GetCacheDirectory()
    {
    	// Unlike the other getters this has no activity check, so the object must have been built
    	// with a non-null Activity.
    	File sdpath = m_pkActivity.getCacheDir();
    	return sdpath.getAbsolutePath();
    }
    
    
  //取得Icon抓取的目錄
    public String GetIconDownloadDirectory()
    {
    	return GetPublicDownloadDirectory();    	
    }
    
  //取得GameList抓取的目錄
    public String GetGameListDownloadDirectory()
    {
    	return GetPublicDownloadDirectory();
    }    
    
    public String GetGameItemCollectionLocalDir()
    {
    	return GetPublicDownloadDirectory();
    }    
    
  //取得Game抓取的目錄
    public String GetGameDownloadDirectory()
    {
    	return GetPublicDownloadDirectory();
    }

    
    public boolean IsFileExist(String szFileFullPath)
    {   
    	// The check itself does not use the activity, but a null activity still makes the answer
    	// false.
    	if(m_pkActivity == null)
    	{
    		android.util.Log.e("[FileUtility]", "IsFileExist() Error, Activity == null");
    		return false;
    	}
    	
    	File pkFile = new File(szFileFullPath);
    	if(pkFile.exists()) return true;
    	
	    return false;
    }
    
    public BufferedReader OpenFile(String szFileFullPath) 
    {   
    	if(m_pkActivity == null)
    	{
    		android.util.Log.e("[FileUtility]", "OpenFile() " + szFileFullPath + " Error, Activity == null");
    		return null;
    	}
	    
    	File pkFile = new File(szFileFullPath);
    	// A missing path is logged and gives null; an exception while opening also gives null but
    	// is not logged.
    	if(pkFile.exists() == false)
    	{
    		android.util.Log.e("[FileUtility]", "OpenFile() getFileStreamPath failed, " + szFileFullPath);
    		return null;
    	}
	    
	    BufferedReader pkReader = null;
	    try
	    {		   
	    	pkReader = new BufferedReader(new FileReader(pkFile)); 
	    }
	    catch(Exception e) 
	    {
	    	pkReader = null;
	    }
		
	    return pkReader;
    }
    
    public void CloseFile(BufferedReader pkBufferedReader)
    {
    	// Close failures are swallowed, so closing never throws to the caller.
    	try
	    {
		    if(pkBufferedReader != null)
		    {
		    	pkBufferedReader.close();
		    }
	    }
	    catch(Exception e)
	    {
	    }	    
    }
    
    
    
    Activity      m_pkActivity = null;
}
