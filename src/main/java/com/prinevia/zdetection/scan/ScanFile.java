/*
 * Represents an APK on disk as a File that lazily computes and caches its package name, content
 * hash, label and list status. The hash, package name and list getters run under the object's
 * lock. The hash and package name are recomputed while empty, and each list flag is computed only
 * once. getHash returns null when the file cannot be read.
 */
package com.prinevia.zdetection.scan;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.AppWhitelist;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.PackageUtils;
import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zdetection.utils.ZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import nl.qbusict.cupboard.CupboardFactory;

class ScanFile extends File {
	private String fileHash;
	private String packageName;
	private String appLabel;
	private Boolean whitelisted = null;
	private Boolean blacklisted = null;

	ScanFile(String path) {
		super(path);
	}
	
	private static void log(String msg) {
		ZLog.i("ScanFile: " + msg);
	}
	
	/**
	 * Streams the file through an MD5 digest in 8192-byte chunks and returns it hex-encoded. Any
	 * error is logged and yields null, and the stream is closed either way.
	 */
	private String computeMd5( String path )
	{
		InputStream is = null;

		try {
			is = new BufferedInputStream(new FileInputStream(path));

		    byte[] buffer = new byte[8192];

	    	MessageDigest mdigest = MessageDigest.getInstance("MD5");
		    
		  	int length = 0;
		   	// read returns -1 at end of file, and that final call skips the update.
		   	while (length != -1) {
	    		length = is.read(buffer);
	    		if (length > 0)
	    			mdigest.update(buffer, 0, length);
	    	}

		 	return Sha256.convertToHex(mdigest.digest());

		} catch (Exception e) {
			ZLog.errorException("Error reading MD5 for app " + path, e );
		} finally {
		    try {
		      if (is != null) is.close();
		    } catch (Exception e) {}
		}
		
		return null;
	}
	
	String getLabel() {


		// Uses the installed package's label, falls back to the package name if the lookup fails,
		// and uses the file name when the package is not installed.
		if (TextUtils.isEmpty(appLabel))
		{
			if (PackageUtils.isPackageInstalled(getPackageName()))
			{

				try {
					
					ApplicationInfo appInfo = 
							ZDetectionInternal.getAppContext().getPackageManager().getApplicationInfo( getPackageName(), 0);
			    
				    appLabel = appInfo.loadLabel(ZDetectionInternal.getAppContext().getPackageManager()).toString();
				} catch (Exception e) {
					log("getLabel() Exception: " + e);
					appLabel = packageName;
				}
			}
			else
			{
				appLabel = this.getName();
			}
		}


		return appLabel;
	}


	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		synchronized (this) {
			if( TextUtils.isEmpty(packageName) )
				packageName = PackageUtils.getPackageNameFromApk(this.getPath() );
		    
		    return packageName;
		}
	}

	public String getHash() {
		synchronized (this) {
			// A null result from computeMd5 leaves the field empty, so later calls retry the read.
			if( TextUtils.isEmpty(fileHash) )
			{
				fileHash = computeMd5(this.getPath());
			}
			return fileHash;
		}
	}

	boolean isBlackListed() {
		synchronized (this) {
			log("isBlackListed(" + getPackageName() + ")");
			
			if (blacklisted == null) {
				
				log("\tLookup in native (" + this.getPath() + ")");

				blacklisted = ZDetectionInternal.isAppBlackListed(this.getPath());

			}
			
			log("\tisBlackListed=" + blacklisted);
			
			return blacklisted;
		}
	}
	
	boolean isWhiteListed() {
		synchronized (this) {

			log("isWhiteListed(" + getPackageName() + ")");
			
			if (whitelisted == null) {
				
		
				log("\tLookup in native (" + this.getPath() + ")");

				// The file is whitelisted if the provider has a row for the package or the native
				// path check agrees. The native check runs only when no row is found.
				whitelisted =	CupboardFactory.cupboard().withContext(ZDetectionInternal.getAppContext()).get(
						ZDetectionProvider.getContentUriWhitelistApp(ZDetectionInternal.getAppContext()).buildUpon().appendPath(getPackageName()).build(),
						AppWhitelist.class) != null || ZDetectionInternal.isAppWhiteListed(this.getPath());

			}
			
			log("\tisWhiteListed=" + whitelisted);
			
			return whitelisted;
		}
	}
	
	@Override
	public String toString() {
		return "ScanFile: " + this.getName();
	}
}
