/*
 * Builds a device identifier and keeps static member details. The identifier comes from
 * concatenating telephony, build, Android ID, Wi-Fi and Bluetooth values behind a fixed prefix,
 * then hashing the result to an uppercase MD5 hex string. The member details are the nickname, app
 * id, SIM id and social-network type. They are process-wide, start empty or NONE, and change only
 * through the setters.
 */
package taltarix.infrastructure;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MemberInfo {

	public enum ESNSType
	{		
		
		NONE,
		FACEBOOK,
		MOLO
	}
	
	public static String GetUniqueID(Context pkContext)
	{
		TelephonyManager pkTelephonyManager = (TelephonyManager)pkContext.getSystemService(Context.TELEPHONY_SERVICE);			        
		
		// FixNull turns each missing value into an empty string, so the concatenation never
		// contains the text null.
		String szIMEI = FixNull(pkTelephonyManager.getDeviceId());
		
		 String szDevIDShort = FixNull(Build.BOARD) + 
		             FixNull(Build.BRAND) + 
		             FixNull(Build.CPU_ABI) + 
		             FixNull(Build.DEVICE) + 
		             FixNull(Build.DISPLAY) + 
		             FixNull(Build.ID) + 
		             FixNull(Build.MANUFACTURER) + 
		             FixNull(Build.MODEL) + 
		             FixNull(Build.PRODUCT) + 
		             FixNull(Build.TAGS) + 
		             FixNull(Build.SERIAL) + 
		             FixNull(Build.USER); 		 
		
		String szAndroidID = FixNull(android.provider.Settings.Secure.getString(pkContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
		
		
		
		WifiManager pkWifiManager = (WifiManager)pkContext.getSystemService(Context.WIFI_SERVICE);
		String szWifiMacAddr = FixNull(pkWifiManager.getConnectionInfo().getMacAddress());
		String szBTMAC = "";
		BluetoothAdapter pkBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without a Bluetooth adapter contributes an empty Bluetooth part instead of
		// failing.
		if(pkBluetoothAdapter != null)
		{
		    szBTMAC =  FixNull(pkBluetoothAdapter.getAddress());		    		    
		}
		
		// a compilation of several phone ids, hashed into a single device id
	    String szMacID = ("rewre") + szWifiMacAddr + szBTMAC + szAndroidID + szIMEI + szDevIDShort;	    
	    Log.e("[MemberInfo]", "GetUniqueID: source collected");
	    
	    szMacID = ConvertToMD5Str(szMacID);
	    Log.e("[MemberInfo]", "GetUniqueID_MD5: computed");
	    
	    return szMacID;
	}
	
	public static void SetNickName(String szNickName)
	{
		m_szNickName = szNickName;
	}
	
	public static String GetNickName()
	{
		return m_szNickName;
	}
	
	/**
	 * Replaces all three identity values together, because no setter exists for any one of them
	 * alone.
	 */
	public static void SetMemberID(ESNSType eSNSType, String szAppID, String szSimID)
	{
		m_szAppID = szAppID;
		m_szSimID = szSimID;
		m_eSNSType = eSNSType;
	}
	
	public static String GetAppID()
	{
		return m_szAppID;
	}
	
	public static String GetSimID()
	{
		return m_szSimID;
	}
	
	public static ESNSType GetSNSType()
	{
		return m_eSNSType;
	}	
	
	private static String FixNull(String szStr)
	{
		if(szStr == null) return "";
		
		return szStr;
	}
	
	/**
	 * Returns the input unhashed if MD5 is unavailable; otherwise the 16-byte digest becomes 32
	 * hex characters.
	 */
	private static String ConvertToMD5Str(String szMacID)
	{		
		MessageDigest pkDigest = null;
		try
		{
		    pkDigest = MessageDigest.getInstance("MD5");
		}
		catch(NoSuchAlgorithmException e)
		{		    
		    return szMacID;
		}
		
		pkDigest.update(szMacID.getBytes(), 0, szMacID.length());
		byte[] arbtMD5 = pkDigest.digest();
		
		String szMD5 = new String();
		int iDigit;		
		for(int i=0; i<arbtMD5.length; i++)
		{   
            // if it is negative, let's make it positive   
            iDigit = arbtMD5[i];                            
            // Java bytes are signed, so adding 256 maps them to 0..255. Values up to 15 get a
            // leading zero so each byte yields two digits: byte -1 becomes 255 and ff, and byte 10
            // becomes 0a.
            if(iDigit<0) iDigit = 256 + iDigit;
            if(iDigit <=0x0f) szMD5 += ("0");
                      
            // then convert the integer to the hex representation
            szMD5 += (Integer.toHexString(iDigit));   
        }
		// Uppercasing turns those examples into FF and 0A.
		szMD5 = szMD5.toUpperCase();
		
		return szMD5;
	}
	
	
	
	private static String m_szAppID = "";  
	private static String m_szSimID = "";
	private static String m_szNickName = "";
	private static ESNSType m_eSNSType = ESNSType.NONE;
	
}
