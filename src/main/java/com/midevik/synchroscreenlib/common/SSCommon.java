/*
 * Process-wide singleton holding settings shared across the library: log tag, logging switch,
 * customer and configuration ids, a UUID and a start-request flag. It also offers file cleanup on
 * external storage and checks that the device has a network and a microphone before work starts.
 * Channel names are looked up through ConfigurationData, so its sid list must be set before
 * getChannelName is called.
 */
package com.midevik.synchroscreenlib.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

/** Classe commune contenant des parametres necessaires dans tous le code SYNCHROSCREEN
 */
public class SSCommon 
{
	/*-------------------------------------------------------------------*
	 * ATTRIBUTS								   						 *
	 *-------------------------------------------------------------------*/
	/*   TAG */
	/** Tag pour SYNCHROSCREEN*/
	public  String			SYNCHROSCREEN = null;
	/** instance du singleton	*/
	private static SSCommon INSTANCE = null;
	/*   AUTRES */
	/** Customer ID  */
	private String 			mCustomerId = null;
	/** ConfigId  */
	private String 			mConfigurationId = null;
	
	/** mUseLogs  */
	private boolean			mUseLogs;
	
	/** mStartAsked  */
	private boolean			mStartAsked;
	
	/**
	 * Only stored and returned here; initValues leaves it unchanged.
	 */
	private	String			mUUID;
	
	/**
	 * Created lazily on the first call; later calls return the same object, so its state outlives
	 * initValues.
	 */
	public static SSCommon getInstance()
	{
		if(null == INSTANCE)
		{
			INSTANCE = new SSCommon();
		}
		return INSTANCE;
	}
	
	/*-------------------------------------------------------------------*
	 * METHODE INITIALISATION 			   								 *
	 *-------------------------------------------------------------------*/
	/**Initialisation des parametres communs
	 */
	public void initValues()
	{
		// Only the two ids are reset; tag, logging switch, UUID and the start flag keep their
		// values.
		this.mCustomerId = null;
		this.mConfigurationId = null;
	}

	/*-------------------------------------------------------------------*
	 * GETTERS/SETTERS 																 *
	 *-------------------------------------------------------------------*/
	/**method returning if we need to use logs or not
	 * @return this.mUseLogs
	 */
	public boolean isUseLogs() 
	{
		return mUseLogs;
	}

	/**method to set mUseLogs
	 * @param useLogs
	 */
	public void setUseLogs(boolean useLogs) 
	{
		this.mUseLogs = useLogs;
	}
	
	/**
	 * Depth-first deletion: children are removed before their directory, because File.delete fails
	 * on a directory that is not empty. listFiles returns null on an I/O error, so that case is
	 * skipped rather than iterated.
	 */
	public void removeFileWithName(File file)
	{
		        if (file.isDirectory())
		        {
		                File[] contents = file.listFiles();
		                if (contents != null) 
		                {
		                        for (File f : contents)
		                        {
		                        	removeFileWithName(f);
		                        }
		                }
		        }
		        file.delete();
	}
	
	/**
	 * Deletes only entries directly in the external storage root whose names end with ext;
	 * subfolders are not searched. With ext ".wav", "a.wav" is deleted but "music/a.wav" is not.
	 */
	public void removeFilesWithExt(String ext){
            GenericExtFilter filter = new GenericExtFilter(ext);
            File storage = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            String[] list = storage.list(filter);

            if(list == null || list.length==0)
                return;

            for( String file : list )
            {
            	
               String path = new StringBuffer(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator).append(file).toString();
                File toDelete = new File(path); 
            	toDelete.delete();
            }
	}
	
	/** class overwritting accept method to select files accordingly to a specific extension **/
	
	private class GenericExtFilter implements FilenameFilter 
	{
        private String ext;

        public GenericExtFilter(String ext) {
            this.ext = ext;
        }

        /**
         * Suffix match is case-sensitive: ".wav" does not match "A.WAV".
         */
        public boolean accept(File dir, String name) {
            return (name.endsWith(ext));
        }
    }
	
	public String getUUID()
	{
		return this.mUUID;
	}
	
	public void setUUID(String uuid)
	{
		this.mUUID = uuid;
	}

	/**
	 * Returns null until setTag has been called, and every Log call in the library uses this value
	 * as its tag.
	 */
	public String getTag()
	{
		return SYNCHROSCREEN;
	}
	
	public void setTag(String tag)
	{
		SYNCHROSCREEN = tag;
	}
	
	public String getChannelName(int channelId) 
	{
		// SparseArray.get returns null for an unknown channel id; a null sid list throws instead.
		return ConfigurationData.getInstance().getSidList().get(channelId);
	}

	/**
	 * Same field as setUseLogs and isUseLogs, so either pair of accessors may be used.
	 */
	public void setLogUse(boolean isUseLog)
	{
		this.mUseLogs = isUseLog;
	}
	
	public boolean getLogUse()
	{
		return this.mUseLogs;
	}
	
	public boolean checkConditions(Context context)
	{
		// Both checks always run before the result is combined, so each missing condition is
		// logged on its own.
		boolean netWorkCondition = isNetworkAvailable(context);
		if(!netWorkCondition && getInstance().getLogUse())
		{
			Log.e(getInstance().getTag(), "Network unavailable");
		}
		
		boolean microCondition = isMicrophoneAvailable(context);
		if(!microCondition && getInstance().getLogUse())
		{
			Log.e(getInstance().getTag(), "Microphone unavailable");
		}
		
		return netWorkCondition && microCondition;
	}
	
	public boolean isNetworkAvailable(Context context) 
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when no default network exists, and the null test must
	    // come first.
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // if no network is available networkInfo will be null otherwise check if we are connected
	    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) 
	    {
	        return true;
	    }
	    return false;
	} 

	public boolean isMicrophoneAvailable(Context context) 
	{
		PackageManager pm = context.getPackageManager();
		// Reports whether the hardware feature exists, not whether the app holds the record
		// permission or the microphone is free.
		return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}
	
	public String getCustomerId() 
	{
		return mCustomerId;
	}

	public String getConfigurationId() 
	{
		return mConfigurationId;
	}
	
	public void setCustomerId(String customerId)
	{
		this.mCustomerId = customerId;
	}
	
	public void setConfigurationId(String configId)
	{
		this.mConfigurationId = configId;
	}

	public void setStartAsked(boolean start)
	{
		this.mStartAsked = start;
	}
	
	public boolean isStartAsked()
	{
		return this.mStartAsked;
	}
}
