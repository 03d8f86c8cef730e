package com.torveria.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * Class that works with the MD5 hash of the current installed apk and
 * the last version downloaded.
 */
class HashHandler {
	private static SharedPreferences settings = PushLink.context.getSharedPreferences("pushLink.cfg", Context.MODE_PRIVATE);
	
	/**
	 * Hash of the application that is currently installed.
	 */
	protected static String installedHash = getLastInstalledHash();
	
	/**
	 * For a given input stream, it returns an hexadecimal hash-code (32 digits).
	 * The stream is closed afterwards.
	 * 
	 * @param in
	 * @return MD5 hash-code
	 * @throws Throwable
	 */
	public static String md5(InputStream in) throws Throwable {
		try {
		     byte[] buffer = new byte[1024];
		     MessageDigest digest = MessageDigest.getInstance("MD5");
		     int numRead = 0;
		     while (numRead != -1) {
		          numRead = in.read(buffer);
		          if (numRead > 0) {
		               digest.update(buffer, 0, numRead);
		          }
		     }
		     byte [] md5Bytes = digest.digest();
		     return convertHashToString(md5Bytes);
		 
		} finally {
		     if (in != null) {
		          try { in.close(); } catch (Exception e) {}
		     }
		}
	}
	
	private static String convertHashToString(byte[] md5Bytes) {
		String returnVal = "";
		for (int i = 0; i < md5Bytes.length; i++) {
			returnVal += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		
		return returnVal;
	}

	/**
	 * Keeps in file the last downloaded hash.
	 * 
	 * @param hash
	 */
	protected static void setLastDownloadHash(String hash) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PushLink.context.getPackageName() + "_ld", hash);
		editor.commit();
	}
	
	/**
	 * Gets the hash of the last version downloaded.
	 * 
	 * @return Returns an empty String when no version has been downloaded.
	 */
	protected static String getLastDownloadHash() {
		return settings.getString(PushLink.context.getPackageName() + "_ld", "");
	}

	private static String getLastInstalledHash() {
		String hash = "";
		FileInputStream fis = null;
		
		try {
			ApplicationInfo ai = getApplicationInfo(PushLink.context.getPackageName());
			if (ai != null) {
				fis = new FileInputStream(ai.sourceDir);
				hash = md5(fis);
			}

		} catch (Throwable t) {
			throw new RuntimeException(t);

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ioe) {}
			}
		}
		
		return hash;
	}
	
	private static ApplicationInfo getApplicationInfo(String packageName) {
		List<ApplicationInfo> infos = PushLink.context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		if(infos !=null) {
			for (ApplicationInfo info : infos) {
				if (info.packageName.equals(packageName)) {
					return info;
				}
			}
		}
		
		return null;
	}
}
